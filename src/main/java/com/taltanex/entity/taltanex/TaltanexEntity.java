/*
 * Drives a hostile figure tied to one owning player, moved by a per-tick server handler that
 * switches on six integer states. The static schedule runs from outside, every 40 ticks per
 * player, and may spawn one peering at a window at night or walking a day-old stretch of the
 * player's recorded trail; spawnHunter and startEviction put it straight into the fight and bed
 * states. Each server tick clears velocity, updates seen and unseen counters, and calls the
 * current state's handler, which moves the entity by setting its position directly. Player hits
 * become freezes, duels, or scaled damage, depending on the state and on whether the tactic is
 * new. The owner's meta state is set when a visit spawns and cleared on leaving, on the death
 * handler and on removal.
 */
package com.taltanex.entity.taltanex;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.director.Director;
import com.taltanex.director.Eviction;
import com.taltanex.director.Notes;
import com.taltanex.director.Progress;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.ledger.Tactic;
import com.taltanex.world.ModWorld;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Taltanex. One entity with six states: peer, route, hold, hunt, duel
 * and occupy.
 */
public class TaltanexEntity extends UsActor {

    /**
     * State values stored through actorState(); tick dispatches on them, and OCCUPY is the only
     * state that survives the owner's absence.
     */
    public static final int PEER = 0;
    public static final int ROUTE = 1;
    public static final int HOLD = 2;
    public static final int HUNT = 3;
    public static final int DUEL = 4;
    public static final int OCCUPY = 5;

    /**
     * Default 0 is registered in the synced-data setup below; setOwner overwrites it from the
     * owner's ledger.
     */
    private static final EntityDataAccessor<Float> READINESS =
            SynchedEntityData.m_135353_(TaltanexEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Names passed to action(); actions() hands this list to the superclass.
     */
    private static final String[] ACTIONS = {"forgotten_line", "swipe_left", "swipe_right", "slam", "turn_snap"};

    /**
     * Speeds are blocks per second; drift divides by 20, so WALK moves 0.155 and CREEP 0.085
     * blocks per tick. REACH is the horizontal distance inside which a wind-up may begin.
     */
    private static final double WALK = 3.1;
    private static final double CREEP = 1.7;
    private static final double REACH = 5.2;

    /** Ticks from wind-up to contact, so the damage lines up with the action. */
    private static final int SWIPE_CONTACT = 15;
    /**
     * windUp sets windup to 24 and fight counts it down by one per tick, so the slam lands 24
     * ticks after it starts, against 15 for a swipe.
     */
    private static final int SLAM_CONTACT = 24;

    /** State to return to after a timed hold, or -1. */
    private int resumeState = -1;
    /**
     * Counts down only while resumeState is 0 or more; an untimed hold ignores it.
     */
    private int holdTicks;

    /**
     * Consecutive ticks seen or unseen; each resets the other to 0, and neither changes while
     * stunned or while the owner is absent.
     */
    private int seenFor;
    private int unseenFor;

    /** Ordered route samples and the index being walked to. */
    private final List<BlockPos> route = new ArrayList<>();
    /**
     * Advances when within about 0.77 blocks of the sample; jumping it to route.size() abandons
     * the route.
     */
    private int routeIndex;

    /** The window it peers through, or the bed it occupies. */
    @Nullable
    private BlockPos anchor;

    /**
     * windup is -1 when no strike is pending; slamming picks the strike branch; cooldown ticks
     * down every tick, even while stunned.
     */
    private int windup = -1;
    private boolean slamming;
    private int cooldown;

    /** Ticks of stun left after being surprised by a new tactic. */
    private int stunned;

    /**
     * Tactics that already earned the tripled hit from this entity, so a repeat counts as known;
     * this class's save method does not write it.
     */
    private final Set<Tactic> seenTactics = EnumSet.noneOf(Tactic.class);

    /**
     * Sword until setOwner replaces it with the owner's favourite tactic; only the axe changes
     * damage in strike.
     */
    private Tactic weapon = Tactic.MELEE_SWORD;
    private boolean shield;

    public TaltanexEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Base attribute values; the first one listed is raised to 120 when a duel starts.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22281_, 8.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(READINESS, 0f);
    }

    /** Synced readiness, copied from the owner's ledger. */
    public float readiness() {
        return f_19804_.m_135370_(READINESS);
    }

    @Override
    protected void m_8099_() {
        // No goals: movement is driven directly from the server tick.
    }

    @Override protected String animPrefix() { return "taltanex"; }
    @Override protected String[] actions() { return ACTIONS; }
    /**
     * Turns faster while fighting, 4.5 per tick against 2 otherwise.
     */
    @Override protected float maxBodyTurn() { return actorState() == HUNT || actorState() == DUEL ? 4.5f : 2f; }
    @Override protected float maxHeadTurn() { return 2.5f; }
    @Override protected int headLagTicks() { return 6; }
    @Override protected double strideBlocksPerSecond() { return WALK; }
    @Override protected double renderReach() { return 192; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> s) {
        // OCCUPY, PEER and HOLD show a fixed pose even if moving; ROUTE, HUNT and DUEL fall
        // through to walk, at gait speed, or idle.
        int m = actorState();

        if (m == OCCUPY) return loop("occupy");
        if (m == PEER) return loop("peer");
        if (m == HOLD) return hold("hold_pose");

        if (movingHorizontally()) {
            s.getController().setAnimationSpeed(gaitSpeed());
            return loop("walk");
        }
        return loop("idle");
    }

    // ---- Like every actor, it takes no part in the physical world ----

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity other) {
    }

    @Override
    public boolean m_142535_(float dist, float mult, DamageSource src) {
        return false;
    }

    // ---- Conjuring ----

    @Override
    public void setOwner(@Nullable Player owner) {
        super.setOwner(owner);
        // Ledger work runs only for a server player; other owners are stored by the superclass
        // alone.
        if (owner instanceof ServerPlayer sp) {
            PlayerLedger l = LedgerData.of(sp);
            f_19804_.m_135381_(READINESS, l.readiness);
            weapon = l.favouriteTactic();
            // Uses the same threshold of 5 that the damage handler uses to call a tactic known.
            shield = l.tactics[Tactic.SHIELD.ordinal()] >= 5;

            // Bow, crossbow and axe tactics get matching items; every other tactic, sword
            // included, gets the default item.
            ItemStack main = switch (weapon) {
                case RANGED_BOW -> new ItemStack(Items.f_42411_);
                case RANGED_CROSSBOW -> new ItemStack(Items.f_42717_);
                case MELEE_AXE -> new ItemStack(Items.f_42386_);
                default -> new ItemStack(Items.f_42383_);
            };
            m_8061_(EquipmentSlot.MAINHAND, main);

            // Nothing it carries or wears drops.
            for (EquipmentSlot s : EquipmentSlot.values()) m_21409_(s, 0f);
        }
    }

    // ---- Server-side: deciding when to be here at all ----

    /**
     * Decide whether to conjure a stand-in near this player. Acts every 40
     * ticks while the player has a refuge and has not been evicted.
     */
    public static void schedule(ServerPlayer sp, PlayerLedger l, int act) {
        // Leaves early without a refuge, after eviction, or on any tick not divisible by 40. The
        // act argument is not read.
        ServerLevel level = sp.m_284548_();
        if (l.refuge == null || l.evicted || sp.f_19797_ % 40 != 0) return;

        // Only one per player at a time.
        if (!level.m_6443_(TaltanexEntity.class,
                sp.m_20191_().m_82400_(192),
                u -> sp.m_20148_().equals(u.ownerId())).isEmpty()) return;

        // Example: a day time of 37000 gives day 1 and t 13000, the first tick of the window visit
        // range.
        long day = level.m_46468_() / 24000L;
        long t = level.m_46468_() % 24000L;

        // Night-time visit at a window, at most once per day.
        if (t >= 13000 && t <= 18000 && !l.hasObserved("taltanex_window", Long.toString(day))) {
            // A 1-in-6 chance per check. The day is marked only if a spawn succeeds, so a failed
            // attempt can retry later the same night.
            if (sp.m_217043_().m_188503_(6) == 0 && atWindow(level, sp, l)) {
                l.observe("taltanex_window", Long.toString(day));
            }
        }

        // Walk along the player's old route, at most once every two days.
        if (t >= 10500 && t <= 13500 && !l.hasObserved("taltanex_route", Long.toString(day / 2))) {
            // A 1-in-20 chance per check, marked only on success.
            if (sp.m_217043_().m_188503_(20) == 0 && onRoute(level, sp, l)) {
                l.observe("taltanex_route", Long.toString(day / 2));
            }
        }
    }

    private static boolean isWindow(BlockState s) {
        return s.m_204336_(Tags.Blocks.GLASS)
                || s.m_204336_(Tags.Blocks.GLASS_PANES);
    }

    /** Places a peering taltanex outside a window near the refuge, while the player is indoors there. */
    private static boolean atWindow(ServerLevel level, ServerPlayer sp, PlayerLedger l) {
        // Requires the player within 14 blocks of the refuge (squared distance 196).
        if (sp.m_20183_().m_123331_(l.refuge) > 14 * 14) return false;
        if (level.m_45527_(sp.m_20183_().m_7494_())) return false;

        List<BlockPos> windows = new ArrayList<>();
        // Scans a 25 by 10 by 25 box around the refuge, 6250 positions, for glass blocks or panes.
        for (BlockPos p : BlockPos.m_121940_(l.refuge.m_7918_(-12, -3, -12), l.refuge.m_7918_(12, 6, 12))) {
            if (isWindow(level.m_8055_(p))) windows.add(p.m_7949_());
        }
        if (windows.isEmpty()) return false;

        sp.m_146892_();
        // Up to 12 random picks, repeats allowed. Each tries all four horizontal sides; a side
        // needs an empty block in front that passes the sky check, and ground 3 blocks out within
        // 4 of the glass height (glass at 70: ground 66 passes, 65 fails).
        for (int tries = 0; tries < 12; tries++) {
            BlockPos w = windows.get(sp.m_217043_().m_188503_(windows.size()));
            for (Direction out : Direction.Plane.HORIZONTAL) {
                BlockPos front = w.m_121945_(out);
                if (!level.m_8055_(front).m_60795_() || !level.m_45527_(front)) continue;

                // Three blocks out from the glass.
                BlockPos foot = w.m_5484_(out, 3);
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, foot.m_123341_(), foot.m_123343_());
                if (Math.abs(y - w.m_123342_()) > 4) continue;

                TaltanexEntity u = ModEntities.TALTANEX.get().m_20615_(level);
                if (u == null) return false;
                u.m_7678_(foot.m_123341_() + 0.5, y, foot.m_123343_() + 0.5, 0, 0);
                // Faces the opposite of out, back toward the glass.
                u.lockYaw(out.m_122424_().m_122435_());
                // The position is set before this check, so a candidate that would be visible is
                // dropped without being added, and the next side is tried.
                if (u.seenBy(sp, 128, 0.5)) continue;   // never appear while watched

                u.setOwner(sp);
                // peer aims its gaze past this window.
                u.anchor = w;
                u.m_6518_(level, level.m_6436_(foot), MobSpawnType.EVENT, null, null);
                u.setActorState(PEER);
                level.m_7967_(u);

                Net.metaState(sp, true, l.observations);
                return true;
            }
        }
        return false;
    }

    /**
     * A rehearsal that has somewhere to be. It can only be where the player
     * has been: the route comes from the trail recorded in the ledger.
     */
    private static boolean onRoute(ServerLevel level, ServerPlayer sp, PlayerLedger l) {
        // Example: now 100000 asks for trail samples between 76000 and 77800; fewer than 30
        // samples cancels the walk.
        long now = level.m_46467_();
        // A 1800-tick stretch of the trail from one day ago.
        List<long[]> samples = l.trailBetween(now - 24000L, now - 24000L + 1800L);
        if (samples.size() < 30) return false;

        // Each sample's first long is a packed block position, and the first sample is where the
        // walk starts.
        BlockPos start = BlockPos.m_122022_(samples.get(0)[0]);
        // With a sight range of 80, only starts 48 to 80 blocks away qualify.
        double d = Math.sqrt(sp.m_20183_().m_123331_(start));
        // Not too close, and not beyond what the player can see.
        if (d < 48 || d > Math.min(110, Net.sightRange(sp))) return false;

        TaltanexEntity u = ModEntities.TALTANEX.get().m_20615_(level);
        if (u == null) return false;
        // Stands on the heightmap top of the start column, not the recorded height.
        u.m_7678_(start.m_123341_() + 0.5, ground(level, start.m_123341_() + 0.5, start.m_123343_() + 0.5),
                start.m_123343_() + 0.5, 0, 0);
        if (u.seenBy(sp, 160, 0.5)) return false;

        u.setOwner(sp);
        // Copies every sample in trail order; route walks them by index.
        for (long[] s : samples) u.route.add(BlockPos.m_122022_(s[0]));
        u.m_6518_(level, level.m_6436_(start), MobSpawnType.EVENT, null, null);
        u.setActorState(ROUTE);
        level.m_7967_(u);

        Net.metaState(sp, true, l.observations);
        return true;
    }

    /** Spawns one already hunting the owner at the given position. */
    public static TaltanexEntity spawnHunter(ServerLevel level, ServerPlayer owner, Vec3 at) {
        // Skips the time, sight and once-per-player checks that schedule applies; the caller gets
        // the entity back.
        TaltanexEntity u = ModEntities.TALTANEX.get().m_20615_(level);
        u.setOwner(owner);
        u.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        u.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at)), MobSpawnType.EVENT, null, null);
        u.setActorState(HUNT);
        level.m_7967_(u);
        return u;
    }

    /** Takes over the given bed. */
    public void startEviction(BlockPos bed) {
        // occupy pins the entity to this position each tick until the owner comes within 6 blocks.
        this.anchor = bed;
        setActorState(OCCUPY);
    }

    private static double ground(ServerLevel level, double x, double z) {
        // Floors the coordinates to a column and returns its heightmap top.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(x), Mth.m_14107_(z));
    }

    // ---- Movement ----

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Position is set directly each tick; no physics drift.
        m_20256_(Vec3.f_82478_);

        // Off the server only the superclass step and the velocity reset run.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // Offline owners, or owners in another level, despawn it once it is over 100 ticks old,
        // unless it is occupying.
        if (p == null || p.m_9236_() != level) {
            // An eviction outlives the owner's absence.
            if (actorState() != OCCUPY && f_19797_ > 100) m_146870_();
            return;
        }

        if (cooldown > 0) cooldown--;
        // A stun skips sight counters and the state handler entirely; the damage handler that sets
        // it also clears any pending wind-up.
        if (stunned > 0) {
            stunned--;
            return;
        }

        boolean seen = seenBy(p, 160, 0.6);
        seenFor = seen ? seenFor + 1 : 0;
        unseenFor = seen ? 0 : unseenFor + 1;

        // Creaks every 70 ticks from 6 blocks above its feet, pitch 0.85 to 1.05; silent while
        // holding.
        if (f_19797_ % 70 == 0 && actorState() != HOLD) {
            level.m_6263_(null, m_20185_(), m_20186_() + 6, m_20189_(), ModSounds.get("taltanex.creak"),
                    SoundSource.HOSTILE, 1.2f, 0.85f + f_19796_.m_188501_() * 0.2f);
        }

        switch (actorState()) {
            case PEER -> peer(level, p);
            case ROUTE -> route(level, p);
            case HOLD -> hold(level, p);
            case HUNT, DUEL -> fight(level, p);
            case OCCUPY -> occupy(level, p);
            default -> {
            }
        }
    }

    /**
     * Step horizontally toward a point at the given speed, following either
     * the target's height or the ground, and turn to face it.
     */
    private void drift(Vec3 target, double blocksPerSec, boolean flying) {
        double dx = target.f_82479_ - m_20185_();
        double dz = target.f_82481_ - m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Capping the step at d stops overshoot: at WALK the step is 0.155, but with 0.1 left it
        // moves exactly 0.1. The 1.0e-4 guard avoids dividing by zero.
        double step = Math.min(d, blocksPerSec / 20.0);

        double nx = m_20185_() + (d > 1.0e-4 ? dx / d * step : 0);
        double nz = m_20189_() + (d > 1.0e-4 ? dz / d * step : 0);
        double ny;
        // Flying changes height by at most 0.15 per tick toward the target; ground mode by at most
        // 0.35.
        if (flying) {
            ny = m_20186_() + Mth.m_14008_(target.f_82480_ - m_20186_(), -0.15, 0.15);
        } else {
            // Follow the ground, limited per tick so it never snaps.
            ny = m_20186_() + Mth.m_14008_(ground((ServerLevel) m_9236_(), nx, nz) - m_20186_(), -0.35, 0.35);
        }
        m_6034_(nx, ny, nz);
        // Turning stops within 0.3 blocks so it does not spin on arrival.
        if (d > 0.3) faceTowards(target, maxBodyTurn());
    }

    // ---- States ----

    /** Stands still, watching. */
    private void peer(ServerLevel level, ServerPlayer p) {
        // Looks at a point 4 blocks beyond the anchor, on the line from itself through the window.
        if (anchor != null) m_21563_().m_24964_(Vec3.m_82512_(anchor).m_82549_(Vec3.m_82512_(anchor)
                .m_82546_(m_20182_()).m_82541_().m_82490_(4)));

        long t = level.m_46468_() % 24000L;
        boolean stared = seenBy(p, 96, 0.97);

        // Stared at long enough, or approached too closely: freeze.
        if ((stared && seenFor > 40) || p.m_20270_(this) < 7) {
            resumeState = -1;
            setActorState(HOLD);
            level.m_5594_(null, m_20183_(), ModSounds.get("taltanex.notice"),
                    SoundSource.HOSTILE, 1.2f, 0.8f);
            Director.noticed(p);
            return;
        }

        // Before day time 19000 it keeps peering even when unwatched.
        if (t > 19000 && unseenFor > 20) leave(p);
    }

    /** Walk the recorded route. */
    private void route(ServerLevel level, ServerPlayer p) {
        // After 61 watched ticks it holds for 100 ticks, then resumes at the same index.
        if (seenFor > 60) {
            resumeState = ROUTE;
            holdTicks = 100;
            setActorState(HOLD);
            Director.noticed(p);
            return;
        }

        // A finished or abandoned route waits until it has been unseen for over 20 ticks.
        if (routeIndex >= route.size()) {
            if (unseenFor > 20) leave(p);
            return;
        }

        // If the route no longer works, notice rather than grind into a wall.
        BlockPos next = route.get(routeIndex);
        // A sample failing all three block checks ends the route by moving the index to the end,
        // and is reported as a novelty.
        BlockState floor = level.m_8055_(next);
        if (!floor.m_60812_(level, next).m_83281_()
                && !floor.m_60713_(Blocks.f_50125_)
                && !floor.m_204336_(BlockTags.f_13035_)) {
            routeIndex = route.size();
            Progress.novelty(p, LedgerData.of(p), "route");
            return;
        }

        Vec3 target = Vec3.m_82539_(next);
        double dx = target.f_82479_ - m_20185_();
        double dz = target.f_82481_ - m_20189_();
        // 0.6 squared horizontal distance is about 0.77 blocks.
        if (dx * dx + dz * dz < 0.6) {
            routeIndex++;
        } else {
            drift(target, WALK, false);
        }
    }

    /**
     * Frozen, watching the player. Resumes after a timed pause, or leaves once
     * unwatched and far enough away.
     */
    private void hold(ServerLevel level, ServerPlayer p) {
        m_21563_().m_24960_(p, 2.0f, 2.0f);
        // A timed hold returns to resumeState once holdTicks reaches 0; an untimed one leaves only
        // when unseen for over 60 ticks and over 10 blocks away.
        if (resumeState >= 0) {
            if (--holdTicks <= 0) {
                setActorState(resumeState);
                resumeState = -1;
            }
            return;
        }
        if (unseenFor > 60 && m_20270_(p) > 10) leave(p);
    }

    /** Clears the owner's meta state and goes. */
    private void leave(ServerPlayer p) {
        Net.metaState(p, false, LedgerData.of(p).observations);
        m_146870_();
    }

    /** Stays on its anchor until the owner comes close, then turns and duels. */
    private void occupy(ServerLevel level, ServerPlayer p) {
        if (anchor != null) {
            // Re-pinned every tick at the anchor's centre, half a block down, so nothing can move
            // it off the bed.
            m_6034_(anchor.m_123341_() + 0.5, anchor.m_123342_() - 0.5, anchor.m_123343_() + 0.5);
            m_21563_().m_24960_(p, 1.5f, 1.5f);
        }

        // Creative and spectator players are ignored.
        double dx = p.m_20185_() - m_20185_();
        double dz = p.m_20189_() - m_20189_();
        // 36 is a 6-block horizontal radius; an offset of 4 and 4 gives 32 and starts the duel.
        // Cooldown 40 delays the first wind-up by 40 ticks.
        if (dx * dx + dz * dz < 36 && !p.m_7500_() && !p.m_5833_()) {
            setActorState(DUEL);
            m_21051_(Attributes.f_22276_).m_22100_(120);
            m_21153_(120);
            cooldown = 40;
            action("turn_snap");
            level.m_5594_(null, m_20183_(), ModSounds.get("taltanex.forget"),
                    SoundSource.HOSTILE, 1.6f, 0.6f);
            Director.sting(p);
        }
    }

    /** Hunt and duel: close in, wind up, strike. */
    private void fight(ServerLevel level, ServerPlayer p) {
        // Creative, spectator and dead players pause the fight without changing state.
        if (p.m_7500_() || p.m_5833_() || !p.m_6084_()) return;

        // In the rehearsal level it flies straight at the player's full position; elsewhere it
        // aims at its own height and follows the ground.
        boolean indoors = level.m_46472_() == ModWorld.REHEARSAL;

        Vec3 chest = m_20182_().m_82520_(0, 3.0, 0);
        double dx = p.m_20185_() - m_20185_();
        double dz = p.m_20189_() - m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);

        // While a strike is pending it only turns, slower for a slam, and strikes when the count
        // reaches 0.
        if (windup >= 0) {
            // Keep turning toward the player during the wind-up.
            faceTowards(p.m_20182_(), slamming ? 1.5f : 3.0f);
            if (--windup == 0) {
                strike(level, p);
                windup = -1;
            }
            return;
        }

        m_21563_().m_24960_(p, 4f, 4f);

        // Swing only at what it can see, or at point-blank range.
        boolean sees = d < 3.0 || hasClearLine(p.m_146892_(), chest)
                || hasClearLine(p.m_146892_(), m_20182_().m_82520_(0, 1.0, 0));
        boolean canHit = sees && d < REACH && Math.abs(p.m_20186_() - m_20186_()) < 5;

        // Only swing when roughly facing the player.
        if (canHit && cooldown <= 0) {
            // fwd comes from body yaw; the dot product is the cosine of the bearing, so above 0.2
            // is within about 78 degrees.
            Vec3 fwd = Vec3.m_82498_(0, f_20883_);
            double facing = fwd.m_82526_(new Vec3(dx, 0, dz).m_82541_());
            if (facing > 0.2) {
                windUp(level, p, fwd, d);
                return;
            }
        }

        // Stops closing at 2.6 blocks and only turns; unseen outside a duel it creeps.
        if (d > 2.6) {
            // Through walls on purpose.
            drift(indoors ? p.m_20182_() : new Vec3(p.m_20185_(), m_20186_(), p.m_20189_()),
                    sees || actorState() == DUEL ? WALK : CREEP, indoors);
        } else {
            faceTowards(p.m_20182_(), maxBodyTurn());
        }
    }

    private void windUp(ServerLevel level, ServerPlayer p, Vec3 fwd, double d) {
        // Slams only within 4.2 blocks, on a 1-in-3 roll. Otherwise the sign of the cross product
        // picks the swipe: fwd (0, 0, 1) with the player offset by x 1, z 0 gives -1, so
        // swipe_right.
        slamming = d < 4.2 && f_19796_.m_188503_(3) == 0;
        if (slamming) {
            action("slam");
            windup = SLAM_CONTACT;
        } else {
            boolean left = fwd.f_82479_ * (p.m_20189_() - m_20189_()) - fwd.f_82481_ * (p.m_20185_() - m_20185_()) > 0;
            action(left ? "swipe_left" : "swipe_right");
            windup = SWIPE_CONTACT;
        }
    }

    /**
     * Uses body facing at contact time, which may differ from the wind-up, since fight keeps
     * turning.
     */
    private void strike(ServerLevel level, ServerPlayer p) {
        Vec3 fwd = Vec3.m_82498_(0, f_20883_);
        boolean axe = weapon == Tactic.MELEE_AXE;

        if (slamming) {
            // The slam lands 3.2 blocks ahead; the player takes 13, or 15 with an axe, if within
            // 3.2 horizontally and 3 vertically of that point.
            Vec3 at = m_20182_().m_82549_(fwd.m_82490_(3.2));
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.get("taltanex.slam"),
                    SoundSource.HOSTILE, 2.0f, 0.9f + f_19796_.m_188501_() * 0.1f);

            // Looks like it breaks the floor. It doesn't.
            BlockState under = level.m_8055_(BlockPos.m_274446_(at).m_7495_());
            if (!under.m_60795_()) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                        at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 60, 1.4, 0.1, 1.4, 0.15);
            }

            double hx = p.m_20185_() - at.f_82479_;
            double hz = p.m_20189_() - at.f_82481_;
            if (hx * hx + hz * hz < 3.2 * 3.2 && Math.abs(p.m_20186_() - at.f_82480_) < 3) {
                UsDamage.hurt(p, UsDamage.OUTPERFORMED, axe ? 15 : 13, this);
                p.m_5997_(0.0, 0.55, 0.0);
                p.f_19864_ = true;
            }
            // Cooldown 50 after a slam, 30 after a swipe, counted from contact.
            cooldown = 50;
            return;
        }

        level.m_6263_(null, m_20185_(), m_20186_() + 3, m_20189_(), ModSounds.get("taltanex.swipe"),
                SoundSource.HOSTILE, 1.6f, 0.9f + f_19796_.m_188501_() * 0.15f);

        double dx = p.m_20185_() - m_20185_();
        double dz = p.m_20189_() - m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Swipe reach 5.8 exceeds REACH 5.2, so a player who steps back during the 15-tick wind-up
        // can still be hit; above -0.1 excludes only positions behind it.
        if (d < 5.8 && Math.abs(p.m_20186_() - m_20186_()) < 5
                && fwd.m_82526_(new Vec3(dx, 0, dz).m_82541_()) > -0.1) {
            // 8 damage, 10 with an axe, then a horizontal push of 1.1 away from it and a lift of
            // 0.35.
            UsDamage.hurt(p, UsDamage.OUTPERFORMED, axe ? 10 : 8, this);
            Vec3 away = new Vec3(dx, 0, dz).m_82541_();
            p.m_5997_(away.f_82479_ * 1.1, 0.35, away.f_82481_ * 1.1);
            p.f_19864_ = true;
        }
        cooldown = 30;
    }

    // ---- The thing it notices ----

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        // Only player attackers in HUNT or DUEL reach the scaling. Tactic.of gets true when the
        // direct entity is not the player, such as a projectile.
        if (src.m_7639_() instanceof ServerPlayer p
                && (actorState() == HUNT || actorState() == DUEL)) {
            ItemStack held = p.m_21205_();
            Tactic t = Tactic.of(held, src.m_7640_() != p);
            PlayerLedger l = LedgerData.of(p);

            // Known means the ledger counts 5 or more uses, or this entity has already been
            // surprised by it.
            boolean known = l.tactics[t.ordinal()] >= 5 || seenTactics.contains(t);

            // A shield blunts direct melee hits from the front.
            if (shield && !t.ranged() && src.m_7640_() == p) {
                Vec3 toAttacker = p.m_20182_().m_82546_(m_20182_()).m_82541_();
                // Example: 6 damage from a known melee tactic in front of the shield becomes 6 ×
                // 0.3 × 0.5 = 0.9; a new unshielded tactic deals 18, then the same tactic counts
                // as known.
                if (m_20252_(1.0f).m_82526_(toAttacker) > 0.3) amount *= 0.3f;
            }

            if (known) {
                amount *= 0.5f;
            } else {
                amount *= 3.0f;
                seenTactics.add(t);
                // 56 ticks of stun, with any pending strike cancelled.
                stunned = 56;
                windup = -1;
                action("forgotten_line");
                Notes.writeQuietly(p, l, "Subject did something new (" + Progress.describe(t)
                        + "). The performance stalled.");
            }
        } else if (src.m_7639_() instanceof ServerPlayer p && actorState() == OCCUPY) {
            // Struck while occupying: rise and duel.
            anchor = anchor == null ? m_20183_() : anchor;
            m_6034_(m_20185_(), m_20186_() + 0.5, m_20189_());
            setActorState(DUEL);
            m_21051_(Attributes.f_22276_).m_22100_(120);
            m_21153_(120);
            action("turn_snap");
            Director.sting(p);
            return false;
        } else if (src.m_7639_() instanceof ServerPlayer) {
            // Outside a fight, a player's hit only makes it freeze.
            setActorState(HOLD);
            resumeState = -1;
            return false;
        }
        return super.m_6469_(src, amount);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // With an owner present, a duel ending resolves the eviction, any other state writes a
        // note, and both clear the meta state.
        super.m_6667_(source);
        if (!(m_9236_() instanceof ServerLevel)) return;
        ServerPlayer p = ownerPlayer();
        if (p != null) {
            if (actorState() == DUEL) {
                // Beaten while duelling over the bed: the eviction is resolved.
                Eviction.resolve(p);
            } else {
                Notes.writeQuietly(p, LedgerData.of(p), "The performance was stopped. It will be better next time.");
            }
            Net.metaState(p, false, LedgerData.of(p).observations);
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Any removal clears the owner's meta state.
        ServerPlayer p = ownerPlayer();
        // Runs on the server before the superclass removal, so despawns and leave() also clear the
        // meta state.
        if (p != null && !m_9236_().m_5776_()) Net.metaState(p, false, LedgerData.of(p).observations);
        super.m_142687_(reason);
    }

    // ---- Persistence ----

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only the anchor is written, as a packed long. A reloaded route walker has an empty
        // route, so index 0 counts as finished and it leaves once unseen.
        super.m_7380_(tag);
        if (anchor != null) tag.m_128356_("Anchor", anchor.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Anchor")) anchor = BlockPos.m_122022_(tag.m_128454_("Anchor"));
    }
}
