// Stand-in for Minecraft 1.20.1 (net.minecraft.server.players.PlayerList): the game is not served here; written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.event.ForgeEventFactory;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10, simulationDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Puts a player on the server: gives it a connection, adds it to its level, fires the logged-in event. */
    public void addPlayer(ServerPlayer p) {
        if (p.f_8906_ == null) p.f_8906_ = new ServerGamePacketListenerImpl(server, p);
        players.add(p);
        p.m_9236_().m_7967_(p);
        ForgeEventFactory.firePlayerLoggedIn(p);
    }
    public void removePlayer(ServerPlayer p) {
        ForgeEventFactory.firePlayerLoggedOut(p);
        players.remove(p);
        p.m_9236_().removeEntity(p);
    }

    public List<ServerPlayer> m_11314_() { return players; }
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    public int m_11312_() { return viewDistance; }
    public int m_184213_() { return simulationDistance; }
}
