// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.TextureManager): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void m_118495_(ResourceLocation id, AbstractTexture tex) { AbstractTexture old = byPath.put(id, tex); if (old != null && old != tex) old.close(); }
    public AbstractTexture m_118506_(ResourceLocation id) { return byPath.get(id); }
}
