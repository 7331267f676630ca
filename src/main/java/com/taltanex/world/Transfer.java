package com.taltanex.world;

import com.taltanex.core.Net;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Montage travel: blackout, hold the player, teleport, land on a safe spot. */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Transfer {

    public static final int SHORT = 0;
    /** A longer journey: ~6s in the dark instead of ~1.2–2s. */
    public static final int LONG = 1;
    /** Rare variant, also picked at random for any transfer. */
    public static final int SECOND_STEPS = 2;

    private static final TicketType<ChunkPos> TICKET = TicketType.m_9465_(
            "taltanex_transfer", Comparator.comparingLong(ChunkPos::m_45588_), 200);

    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private static final class Pending {
        final ServerLevel to;
        final Vec3 target;
        final float yaw;
        final Vec3 hold;
        final int black;
        @Nullable
        final Consumer<ServerPlayer> arrived;
        int ticks;

        Pending(ServerLevel to, Vec3 target, float yaw, Vec3 hold, int black, @Nullable Consumer<ServerPlayer> arrived) {
            this.to = to;
            this.target = target;
            this.yaw = yaw;
            this.hold = hold;
            this.black = black;
            this.arrived = arrived;
        }
    }

    private Transfer() {}

    public static boolean isTransferring(ServerPlayer p) { return PENDING.containsKey(p.m_20148_()); }

    /** Begin a transfer. {@code arrived} fires server-side after the landing. */
    public static void send(ServerPlayer p, ServerLevel to, BlockPos target, float yaw, int variant,
                            @Nullable Consumer<ServerPlayer> arrived) {
        if (isTransferring(p)) return; // no double transfer
        boolean journey = variant == LONG;
        // Short transfers hold 24 to 39 ticks, about 1.2 to 2 seconds; LONG holds 120 ticks.
        int black = journey ? 120 : 24 + p.m_217043_().m_188503_(16);
        // Rare laugh: a one-in-twelve switch to the short-cut variant.
        if (p.m_217043_().m_188503_(12) == 0) variant = SECOND_STEPS;
        // Ticket the destination chunk so the far side loads while she waits in the dark.
        ChunkPos cp = new ChunkPos(target);
        // Level 3 ticket on the target chunk; tick() never removes it, so it lasts until its own
        // timeout.
        to.m_7726_().m_8387_(TICKET, cp, 3, cp);
        // The hold point is her position when the transfer starts, not the target.
        PENDING.put(p.m_20148_(), new Pending(to, Vec3.m_82539_(target), yaw, p.m_20182_(), black, arrived));
        // Screen mode 2 for SECOND_STEPS, 1 for a journey, otherwise 0.
        Net.dark(p, 0, variant == SECOND_STEPS ? 2 : journey ? 1 : 0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase of each tick advances transfers, once per tick.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> e = it.next();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            Pending t = e.getValue();
            // A player who left is dropped without a teleport or callback.
            if (p == null) { it.remove(); continue; } // disconnected mid-transfer: abandon
            t.ticks++;
            if (t.ticks < t.black) {
                // Hold her where she stood while the screen is dark.
                p.m_20256_(Vec3.f_82478_);
                // Every 5 ticks she is snapped back to the hold point, keeping her own view
                // angles.
                if (t.ticks % 5 == 0) p.f_8906_.m_9774_(t.hold.f_82479_, t.hold.f_82480_, t.hold.f_82481_, p.m_146908_(), p.m_146909_());
                continue;
            }
            BlockPos want = BlockPos.m_274446_(t.target);
            // A sky-high target is resolved against the destination's heightmap once it's loaded.
            if (want.m_123342_() >= 300) {
                // After the blackout, it waits up to 60 more ticks for the chunk to load.
                if (!t.to.m_46749_(want.m_175288_(64)) && t.ticks < t.black + 60) continue; // loading — wait
                want = t.to.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, want.m_175288_(64));
            }
            BlockPos safe = safeSpot(t.to, want);
            // Falls back once 60 ticks after the blackout have passed without standable ground.
            if (safe == null && t.ticks < t.black + 60) continue; // hold her until land exists
            // An unresolved sky target lands at Y 100, otherwise at the raw target.
            if (safe == null) safe = want.m_123342_() >= 300 ? want.m_175288_(100) : want;
            // Removed before the teleport so protect() and isTransferring stop seeing her before
            // the callback runs.
            it.remove();
            p.m_8127_();
            // Clears fall distance so the landing does no fall damage.
            p.f_19789_ = 0;
            p.m_8999_(t.to, safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5, t.yaw, 0);
            // A short blindness after the lights come back.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 1, false, false));
            Net.dark(p, 2, 0);
            if (t.arrived != null) t.arrived.accept(p);
        }
    }

    /** While transferring she's invulnerable. */
    @SubscribeEvent
    public static void protect(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && isTransferring(p)) event.setCanceled(true);
    }

    /** The nearest standable spot around a column: rings of growing radius, probing up then
     *  down. Returns null while the column isn't loaded or nothing is found. */
    @Nullable
    public static BlockPos safeSpot(ServerLevel level, BlockPos want) {
        if (!level.m_46749_(want)) return null;
        // Rings go outward by Chebyshev radius; at each height offset up is tried before down.
        for (int r = 0; r <= 6; r++) for (int dy = 0; dy <= 24; dy++) for (int sign = 1; sign >= -1; sign -= 2) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Only the ring's border is probed; inner squares were covered at smaller radii.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                BlockPos p = want.m_7918_(dx, dy * sign, dz);
                if (standable(level, p)) return p;
            }
            // At dy 0 up and down are the same probe, so the down pass is skipped.
            if (dy == 0) break; // dy 0 needs only one probe
        }
        return null;
    }

    /** Somewhere to stand: loaded, sturdy block under, no collision at feet and head, both dry. */
    public static boolean standable(ServerLevel level, BlockPos p) {
        if (!level.m_46749_(p)) return false;
        BlockState below = level.m_8055_(p.m_7495_());
        return below.m_60783_(level, p.m_7495_(), Direction.UP)
            && level.m_8055_(p).m_60812_(level, p).m_83281_()
            && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()
            && level.m_6425_(p).m_76178_() && level.m_6425_(p.m_7494_()).m_76178_();
    }
}
