// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.PostChain): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

/** A post chain read from its JSON (the game's own minecraft: chains are plain files in the stand-ins' resources):
 *  its named targets and one PostPass per pass; a missing file throws, as in the game. */
public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final ResourceLocation name;
    private final List<PostPass> passes = new ArrayList<>();
    private int width, height;
    private float time;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation name) throws IOException {
        this.screenTarget = screenTarget; this.name = name;
        this.width = screenTarget.f_83915_; this.height = screenTarget.f_83916_;
        JsonObject root;
        try (Reader r = resources.m_215593_(name).m_215508_()) {
            root = GsonHelper.m_13859_(r);
        }
        Map<String, RenderTarget> targets = new HashMap<>();
        targets.put("minecraft:main", screenTarget);
        for (JsonElement e : GsonHelper.m_13832_(root, "targets", new JsonArray()))
            targets.put(GsonHelper.m_13805_(e, "target"), new TextureTarget(width, height, true, false));
        for (JsonElement e : GsonHelper.m_13933_(root, "passes")) {
            JsonObject pass = GsonHelper.m_13918_(e, "pass");
            RenderTarget in = targets.get(GsonHelper.m_13906_(pass, "intarget")), out = targets.get(GsonHelper.m_13906_(pass, "outtarget"));
            if (in == null || out == null) throw new IOException("unknown target in " + name);
            passes.add(new PostPass(resources, GsonHelper.m_13906_(pass, "name"), in, out));
        }
    }

    /**
     * Only stores the size; the game also resizes the chain's targets and passes.
     */
    public void m_110025_(int w, int h) { width = w; height = h; }
    /** Runs every pass in order, each printing its program. */
    public void m_110023_(float partialTick) {
        // Time only grows here; the game wraps it below 20.
        time += partialTick;
        for (PostPass p : passes) p.m_110065_(time / 20F);
    }
    @Override public void close() { for (PostPass p : passes) p.close(); passes.clear(); }
}
