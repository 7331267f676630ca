package com.taltanex.entity.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Every noise a player makes, found out by watching a stock event, never by editing one:
 * a block breaking, a left click, a placement, a door, eating or drinking, a tick spent
 * moving, a fall. Each lands as one number, a noise radius in blocks, remembered as the
 * player's last noise.
 *
 * A quieter noise arriving within a few ticks of a louder one in the same dimension is
 * dropped; the louder one is kept.
 */
@Mod.EventBusSubscriber(
    modid = "taltanex",
    bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class ListenerNoise {

    /** Radii in blocks. */
    public static final float DIG = 24f;
    public static final float KNOCK = 16f;
    public static final float PLACE = 18f;
    public static final float DOOR = 26f;
    public static final float EAT = 14f;
    public static final float SPRINT = 18f;
    public static final float STEP = 7f;
    public static final float LAND = 14f;
    public static final float SWIM = 9f;

    public record Noise(ResourceKey<Level> dim, Vec3 pos, float radius, long time) {}

    private static final Map<UUID, Noise> LAST = new HashMap<>();
    private static final Map<UUID, Vec3> STRIDE = new HashMap<>();
    /** Movement noise is only tracked up to this game time; extended by {@link #wake}. */
    private static long awakeUntil = -1L;

    private ListenerNoise() {}

    public static void wake(long now) {
        // Overwrites rather than extends: the window always ends 60 ticks after the latest call.
        awakeUntil = now + 60L;
    }

    @Nullable
    public static Noise last(UUID player) {
        return LAST.get(player);
    }

    public static void make(Player player, float radius) {
        // Only server players count; the two further checks make some players silent.
        if (!(player instanceof ServerPlayer sp) || sp.m_7500_() || sp.m_5833_()) return;

        long now = sp.m_284548_().m_46467_();
        Noise old = LAST.get(sp.m_20148_());
        // A quieter noise within 6 ticks of a louder one in the same dimension is dropped; an
        // equal or louder one replaces it. So a 24 dig at tick 100 blocks a 7 step at tick 105,
        // but not at tick 106.
        if (old != null && now - old.time() < 6 && old.radius() > radius
            && old.dim() == sp.m_9236_().m_46472_()) {
            return;
        }

        LAST.put(sp.m_20148_(), new Noise(sp.m_9236_().m_46472_(), sp.m_20182_(), radius, now));
    }

    private static float hushed(Player player, float radius) {
        // Halves the radius when the check is true, e.g. a door at 26 becomes 13.
        return player.m_6144_() ? radius * 0.5f : radius;
    }

    @SubscribeEvent
    public static void dig(BlockEvent.BreakEvent event) {
        if (event.getPlayer() == null || event.getLevel().m_5776_()) return;
        make(event.getPlayer(), DIG);
    }

    /** Left click on a block: the noise of a swing, whether or not the block takes it. */
    @SubscribeEvent
    public static void knock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        make(event.getEntity(), KNOCK);
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof Player player) || event.getLevel().m_5776_()) return;
        make(player, hushed(player, PLACE));
    }

    /** Doors, trap doors, gates. */
    @SubscribeEvent
    public static void door(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        Block block = event.getLevel().m_8055_(event.getPos()).m_60734_();
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock
            || block instanceof FenceGateBlock) {
            make(event.getEntity(), hushed(event.getEntity(), DOOR));
        }
    }

    @SubscribeEvent
    public static void eat(LivingEntityUseItemEvent.Tick event) {
        // Fires on every 6th tick of the use, so a long meal keeps refreshing the noise at the
        // same pace as the 6-tick window in make.
        if (!(event.getEntity() instanceof ServerPlayer sp) || event.getDuration() % 6 != 0) return;
        UseAnim anim = event.getItem().m_41780_();
        if (anim == UseAnim.EAT || anim == UseAnim.DRINK) {
            make(sp, hushed(sp, EAT));
        }
    }

    @SubscribeEvent
    public static void land(LivingFallEvent event) {
        // Falls of 3 blocks or less make no noise.
        if (!(event.getEntity() instanceof ServerPlayer sp) || event.getDistance() <= 3f) return;
        make(sp, LAND);
    }

    @SubscribeEvent
    public static void move(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Sampling every 4 ticks is why the distance below is divided by 4.0.
        if (!(event.player instanceof ServerPlayer sp) || sp.f_19797_ % 4 != 0) return;

        // Outside the wake window the stored position is discarded. The first sample after waking
        // then has nothing to compare with and makes no noise, instead of measuring a jump from a
        // position left long ago.
        if (sp.m_284548_().m_46467_() > awakeUntil) {
            STRIDE.remove(sp.m_20148_());
            return;
        }

        Vec3 now = sp.m_20182_();
        // put returns the previous sample and stores the current one in the same call.
        Vec3 was = STRIDE.put(sp.m_20148_(), now);
        if (was == null || sp.m_6144_() || sp.m_6047_() || sp.m_20159_()) return;

        double dx = now.f_82479_ - was.f_82479_;
        double dz = now.f_82481_ - was.f_82481_;
        // Horizontal speed only, so vertical motion alone counts for nothing. For example, 0.6
        // blocks in 4 ticks gives 0.15 per tick, which is enough for the sprint branch.
        double perTick = Math.sqrt(dx * dx + dz * dz) / 4.0;

        // Order matters: the swim test wins over sprint, and sprint over step, so each sample
        // makes at most one noise.
        if (sp.m_6069_() || (sp.m_20069_() && perTick > 0.04)) {
            make(sp, SWIM);
        } else if (sp.m_20142_() && perTick > 0.12) {
            make(sp, SPRINT);
        } else if (perTick > 0.07 && sp.m_20096_()) {
            make(sp, STEP);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are keyed by player, so entries are removed here or they would outlive the
        // session.
        LAST.remove(event.getEntity().m_20148_());
        STRIDE.remove(event.getEntity().m_20148_());
    }
}
