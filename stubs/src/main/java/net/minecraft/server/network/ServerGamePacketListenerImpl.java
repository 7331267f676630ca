// Stand-in for Minecraft 1.20.1 (net.minecraft.server.network.ServerGamePacketListenerImpl): the game is not served here; written from the mod's calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's server-side connection. There is no wire: packets sent are kept in a list and, when a client
 * listener is attached in the same process, handed to it.
 */
public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private PacketListener client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    /** Moves the player (the client would be told; the console shows "[pos] x y z"). */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
        System.out.println(String.format(java.util.Locale.ROOT, "[pos] %.1f %.1f %.1f", f_9743_.m_20185_(), f_9743_.m_20186_(), f_9743_.m_20189_()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
        if (client != null) ((Packet) packet).m_5797_(client);
    }

    public List<Packet<?>> sentPackets() { return sent; }
    public void attachClient(PacketListener listener) { client = listener; }
    public boolean hasClient() { return client != null; }
}
