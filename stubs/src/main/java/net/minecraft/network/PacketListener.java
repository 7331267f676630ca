// Stand-in for Minecraft 1.20.1 (net.minecraft.network.PacketListener): the game is not served here; written from the mod's calls.
package net.minecraft.network;

/**
 * Empty here; the game's interface declares connection callbacks.
 */
public interface PacketListener {
}
