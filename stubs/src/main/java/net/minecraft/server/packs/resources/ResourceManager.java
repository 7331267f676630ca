// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.ResourceManager): the game is not served here; written from the mod's calls.
package net.minecraft.server.packs.resources;

/** Resource packs' files by id; no packs are loaded here. */
public interface ResourceManager {
}
