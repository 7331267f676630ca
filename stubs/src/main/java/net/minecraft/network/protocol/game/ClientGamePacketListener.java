// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ClientGamePacketListener): the game is not served here; written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void m_5582_(ClientboundSoundPacket packet);
    void m_6176_(ClientboundStopSoundPacket packet);
    /** A system (or action bar) message; the client listener overrides this to show it. */
    default void m_213990_(ClientboundSystemChatPacket packet) {}
}
