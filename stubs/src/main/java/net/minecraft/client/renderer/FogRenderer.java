// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.FogRenderer): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }
}
