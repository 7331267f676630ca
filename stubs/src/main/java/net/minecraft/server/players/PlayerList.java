// Stand-in for Minecraft 1.20.1 (net.minecraft.server.players.PlayerList): the game is not served here; written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.event.ForgeEventFactory;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10, simulationDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Puts a player on the server: gives it a connection, adds it to its level, loads the chunks round it, fires the logged-in event. */
    public void addPlayer(ServerPlayer p) {
        addPlayerQuietly(p);
        p.m_284548_().loadAround(p);
        ForgeEventFactory.firePlayerLoggedIn(p);
    }
    public void removePlayer(ServerPlayer p) {
        ForgeEventFactory.firePlayerLoggedOut(p);
        players.remove(p);
        p.m_9236_().removeEntity(p);
    }

    /**
     * Respawns a player as the game does: a new ServerPlayer with the same profile in the respawn level (the
     * player's respawn point, else the overworld spawn) takes the old one's place, data and connection.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean endConquered) {
        ServerLevel level = server.m_129880_(old.m_8963_());
        // This stub uses the stored point as it is; Minecraft first checks that the bed or anchor
        // is still there, else falls back to world spawn.
        BlockPos at = old.m_8961_();
        if (level == null || at == null) {
            level = server.m_129783_();
            at = level.m_220360_();
        }
        players.remove(old);
        old.m_9236_().removeEntity(old);
        ServerPlayer p = new ServerPlayer(server, level, old.m_36316_());
        p.m_20084_(old.m_20148_());
        p.m_9015_(old, endConquered);
        p.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.m_220361_(), 0.0F);
        p.f_8906_ = old.f_8906_;
        if (p.f_8906_ != null) p.f_8906_.f_9743_ = p;
        addPlayerQuietly(p);
        ForgeEventFactory.firePlayerRespawnEvent(p, endConquered);
        return p;
    }
    private void addPlayerQuietly(ServerPlayer p) {
        if (p.f_8906_ == null) p.f_8906_ = new ServerGamePacketListenerImpl(server, p);
        players.add(p);
        p.m_9236_().m_7967_(p);
    }

    public List<ServerPlayer> m_11314_() { return players; }
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    public int m_11312_() { return viewDistance; }
    public int m_184213_() { return simulationDistance; }
}
