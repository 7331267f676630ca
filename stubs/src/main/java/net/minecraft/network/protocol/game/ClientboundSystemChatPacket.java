// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ClientboundSystemChatPacket): the game is not served here; written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    public ClientboundSystemChatPacket(FriendlyByteBuf buf) {
        this(Component.Serializer.m_130701_(buf.m_130277_()), buf.readBoolean());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130070_(Component.Serializer.m_130703_(content));
        buf.writeBoolean(overlay);
    }
    @Override public void m_5797_(ClientGamePacketListener l) { l.m_213990_(this); }
}
