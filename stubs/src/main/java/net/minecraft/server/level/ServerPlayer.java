// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerPlayer): the game is not served here; written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** The server's player. Messages, titles and sounds meant for this player are printed, one line each. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private int permissionLevel = 4;
    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public net.minecraft.stats.ServerStatsCounter m_8951_() { return stats; }
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
    public boolean m_143403_(GameType mode) { return f_8941_.m_143473_(mode); }

    @Override protected int m_8088_() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }

    @Override public void m_213846_(Component message) { System.out.println("[chat] " + message.getString()); }
    @Override public void m_5661_(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
    @Override public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("[sound] " + sound.m_11660_());
    }

    public BlockPos m_8961_() { return respawnPosition; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean message) {
        this.respawnDimension = dimension; this.respawnPosition = pos;
    }

    public void m_8999_(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        if (to != m_9236_()) {
            ServerLevel from = m_284548_();
            from.m_143261_(this, RemovalReason.CHANGED_DIMENSION);
            m_284535_(to);
            m_7678_(x, y, z, yRot, xRot);
            to.m_8817_(this);
            System.out.println("[dimension] " + to.m_46472_().m_135782_());
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
    }
}
