// Stand-in for Forge 47 (net.minecraftforge.network.NetworkDirection): Forge is not served here; written from the mod's calls.
package net.minecraftforge.network;

/** Which way a message travels. */
public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
