// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.MultiBufferSource): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109898_(BufferBuilder builder) { return new BufferSource(builder, new HashMap<>()); }

    /** Hands out one builder per render type; ending a batch drops what was built (nothing is drawn). */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;

        protected BufferSource(BufferBuilder fallback, Map<RenderType, BufferBuilder> fixed) { this.f_109904_ = fallback; this.f_109905_ = fixed; }

        @Override public VertexConsumer m_6299_(RenderType type) {
            // Each render type gets its own builder; the game shares the fallback builder between
            // types that have no fixed one.
            BufferBuilder b = f_109905_.computeIfAbsent(type, t -> new BufferBuilder(256));
            if (!b.m_85732_()) b.m_166779_(type.m_173186_(), type.m_110508_());
            return b;
        }
        public void m_109911_() { for (RenderType t : f_109905_.keySet()) m_109912_(t); }
        public void m_109912_(RenderType type) {
            BufferBuilder b = f_109905_.get(type);
            if (b == null || !b.m_85732_()) return;
            // Draws nothing; a batch that got vertices is printed with its type (and texture).
            int n = b.m_231175_().vertices().size();
            if (n > 0) System.out.println("[batch] " + n + " vertices, " + type + (type.texture() != null ? " " + type.texture() : ""));
        }
    }
}
