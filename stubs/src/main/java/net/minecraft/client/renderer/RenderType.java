// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.RenderType): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

/** A named render type (with its texture, if any); the same name and texture give the same instance. */
public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final ResourceLocation texture;

    /**
     * Unlike the game's constructor, this one takes no buffer size, sorting flags or setup and
     * clear actions, so a type here carries only its name, format, mode and texture.
     */
    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        super(name);
        this.format = format; this.mode = mode; this.texture = texture;
    }

    private static RenderType of(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        return TYPES.computeIfAbsent(texture == null ? name : name + "[" + texture + "]", k -> new RenderType(name, format, mode, texture));
    }

    public VertexFormat m_110508_() { return format; }
    public VertexFormat.Mode m_173186_() { return mode; }
    public ResourceLocation texture() { return texture; }

    public static RenderType m_110451_() { return of("solid", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, null); }
    public static RenderType m_110458_(ResourceLocation tex) { return of("entity_cutout_no_cull", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, tex); }
    public static RenderType m_110473_(ResourceLocation tex) { return of("entity_translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, tex); }
    public static RenderType m_234338_(ResourceLocation tex) { return of("entity_translucent_emissive", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, tex); }
    public static RenderType m_110502_() { return of("lightning", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, null); }
    public static RenderType m_110504_() { return of("lines", DefaultVertexFormat.f_85815_, VertexFormat.Mode.LINES, null); }
    public static RenderType m_269166_() { return of("debug_filled_box", DefaultVertexFormat.f_85815_, VertexFormat.Mode.TRIANGLE_STRIP, null); }
}
