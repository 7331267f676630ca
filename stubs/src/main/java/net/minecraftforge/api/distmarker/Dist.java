// Stand-in for Forge 47 (net.minecraftforge.api.distmarker.Dist): Forge is not served here; written from the mod's calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
