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

/** The server's player. Messages and sounds meant for this player go to its client; with no client attached they are printed, one line each. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    /**
     * Every player starts at permission level 4 in this stub; Minecraft takes the level from the
     * server's operator list.
     */
    private int permissionLevel = 4;
    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        updateAbilities();
    }

    public net.minecraft.stats.ServerStatsCounter m_8951_() { return stats; }
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
    /** Changes the game mode and the abilities that come with it. */
    public boolean m_143403_(GameType mode) {
        if (!f_8941_.m_143473_(mode)) return false;
        updateAbilities();
        return true;
    }
    private void updateAbilities() {
        GameType mode = f_8941_.m_9290_();
        m_150110_().f_35937_ = mode == GameType.CREATIVE;
        m_150110_().f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        if (mode == GameType.SPECTATOR) m_150110_().f_35935_ = true;
    }

    @Override protected int m_8088_() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }

    @Override public void m_213846_(Component message) { m_5661_(message, false); }
    /** Its own step goes out as Player.playSound sends it: to everyone but this player (its client plays its own step). */
    @Override protected void m_7355_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.level.block.SoundType t = state.getSoundType(m_9236_(), pos, this);
        m_9236_().m_6263_(this, m_20185_(), m_20186_(), m_20189_(), t.m_56776_(), m_5720_(), t.m_56773_() * 0.15F, t.m_56774_());
    }
    /** Shows a message in chat or on the action bar: printed, and sent to the player's client when one is connected. */
    @Override public void m_5661_(Component message, boolean actionBar) {
        if (f_8906_ != null) f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSystemChatPacket(message, actionBar));
        if (f_8906_ == null || !f_8906_.hasClient()) System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }
    /** A sound only this player hears, at the player. */
    @Override public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (f_8906_ == null || !f_8906_.hasClient())
            System.out.println(String.format(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f", sound.m_11660_(), m_20185_(), m_20186_(), m_20189_()));
        if (f_8906_ != null) f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                net.minecraft.core.Holder.m_205709_(sound), source, m_20185_(), m_20186_(), m_20189_(), volume, pitch, f_19796_.m_188505_()));
    }

    private int containerCounter;

    /** Opens the provider's menu as the player's current container, fires PlayerContainerEvent.Open and prints the screen. */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        f_36096_ = menu;
        System.out.println("[screen] open " + menu.getClass().getSimpleName() + " \"" + provider.m_5446_().getString() + "\"");
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
        return java.util.OptionalInt.of(containerCounter);
    }

    /** Closes the open container, back to the inventory menu. */
    @Override
    public void m_6915_() {
        if (f_36096_ == f_36095_) return;
        net.minecraft.world.inventory.AbstractContainerMenu menu = f_36096_;
        menu.m_6877_(this);
        f_36096_ = f_36095_;
        System.out.println("[screen] close " + menu.getClass().getSimpleName());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Close(this, menu));
    }

    /** Dies as a player: the death message goes to chat. */
    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        boolean was = f_20890_;
        super.m_6667_(source);
        // The death message goes only to this player's chat in this stub; Minecraft broadcasts it
        // to the players when the showDeathMessages rule is on.
        if (!was && f_20890_) m_213846_(source.m_6157_(this));
    }

    /** Sleeping as the server checks it: the Forge event first, then night, distance and nearby monsters; a refusal shows on the action bar. */
    @Override
    public com.mojang.datafixers.util.Either<BedSleepingProblem, net.minecraft.util.Unit> m_7720_(BlockPos pos) {
        com.mojang.datafixers.util.Either<BedSleepingProblem, net.minecraft.util.Unit> result;
        BedSleepingProblem problem = net.minecraftforge.event.ForgeEventFactory.onPlayerSleepInBed(this, java.util.Optional.of(pos));
        if (problem == null && m_9236_().m_46468_() % 24000L < 12542L) problem = BedSleepingProblem.NOT_POSSIBLE_NOW;
        if (problem == null && m_20275_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5) > 3.0 * 3.0 + 1.0) problem = BedSleepingProblem.TOO_FAR_AWAY;
        if (problem == null && !m_7500_() && !m_9236_().m_6443_(net.minecraft.world.entity.monster.Monster.class,
                new net.minecraft.world.phys.AABB(pos).m_82377_(8.0, 5.0, 8.0), m -> true).isEmpty()) problem = BedSleepingProblem.NOT_SAFE;
        if (problem != null) {
            Component msg = problem.m_36423_();
            if (msg != null) m_5661_(msg, true);
            return com.mojang.datafixers.util.Either.left(problem);
        }
        m_5802_(pos);
        return com.mojang.datafixers.util.Either.right(net.minecraft.util.Unit.INSTANCE);
    }

    /** Takes over what a respawned (or returning) player keeps from the old one, then fires PlayerEvent.Clone. */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        if (keepEverything) {
            m_150109_().m_36006_(old.m_150109_());
            m_21153_(old.m_21223_());
            f_36097_ = old.f_36097_;
        }
        m_19880_().addAll(old.m_19880_());
        net.minecraft.nbt.CompoundTag persisted = old.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128456_()) getPersistentData().m_128365_("PlayerPersisted", persisted.m_6426_());
        this.respawnPosition = old.respawnPosition;
        this.respawnDimension = old.respawnDimension;
        this.permissionLevel = old.permissionLevel;
        f_8941_.m_143473_(old.f_8941_.m_9290_());
        updateAbilities();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, old, !keepEverything));
    }

    public BlockPos m_8961_() { return respawnPosition; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    /**
     * This stub ignores angle, forced and message; Minecraft also stores the angle and the forced
     * flag, and tells the player when message is set.
     */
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
            System.out.println("[dim] " + to.m_46472_().m_135782_());
            net.minecraftforge.event.ForgeEventFactory.firePlayerChangedDimensionEvent(this, from.m_46472_(), to.m_46472_());
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
        System.out.println(String.format(java.util.Locale.ROOT, "[pos] %.1f %.1f %.1f", m_20185_(), m_20186_(), m_20189_()));
    }

    /** A teleport within the level (the /tp of a player). */
    @Override
    public void m_6021_(double x, double y, double z) {
        super.m_6021_(x, y, z);
        System.out.println(String.format(java.util.Locale.ROOT, "[pos] %.1f %.1f %.1f", m_20185_(), m_20186_(), m_20189_()));
    }
}
