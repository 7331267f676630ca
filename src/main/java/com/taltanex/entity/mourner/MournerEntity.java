/*
 * Runs the Mourner: a per-owner apparition that `schedule` places near one player at night, at
 * most once per in-game day, then moves through a tick-driven state machine. `schedule` picks one
 * of three spawn routines. `spawnGrave` places her near a past death, `spawnWindow` places her
 * beside the owner's bed, and `spawnFoot` places her at the bed's foot. Each routine builds her
 * with `create` and adds her only after her state is set. In the tick, GRAVE and WINDOW lead to
 * WALK, then LAY, then GRIEVE; WINDOW can also lead to FOOT. GRIEVE and a stalled WALK can record
 * a later foot visit in the static `HOME_DUE` map, which `schedule` reads on later calls.
 */
package com.taltanex.entity.mourner;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A figure in black that keeps vigil where the owner died, appears beside the owner's
 * bed at night, walks toward the owner once noticed, and later follows them home to
 * stand at the foot of their bed.
 */
public class MournerEntity extends UsActor {
    /**
     * Values passed to `setActorState`. GRAVE and WINDOW are the states she is created in by the
     * grave and window routines; FOOT is set by `spawnFoot` or reached from WINDOW.
     */
    public static final int GRAVE = 0, WINDOW = 1, WALK = 2, LAY = 3, GRIEVE = 4, FOOT = 5;

    /**
     * Tick marks within the LAY state, read against `stateTicks`. She stops turning at tick 56
     * (`LAY_TOUCH` − 10), strikes at tick 81, and switches to GRIEVE at tick 112.
     */
    private static final int LAY_TOUCH = 66, LAY_SNAP = 81, LAY_END = 112;
    /**
     * Walking pace in blocks per second, used by `headHome` to turn a distance into a delay.
     */
    private static final double PACE = 0.75;
    /**
     * Shared by every Mourner in every level. It maps an owner's UUID to the game time when a foot
     * visit becomes due. It lives only in this static map; the save methods below do not write it.
     */
    private static final Map<UUID, Long> HOME_DUE = new HashMap<>();

    /**
     * Head block of the owner's bed; set only by the window and foot spawns and saved under "Bed".
     */
    @Nullable private BlockPos bed;
    /**
     * Where she stands in FOOT. It may stay null after a window spawn, and a null value keeps
     * WINDOW from switching to FOOT.
     */
    @Nullable private BlockPos footSpot;
    /**
     * Ticks of being watched, added in steps of 5 and never reset.
     */
    private int seen;
    /**
     * Ticks since she was last watched; reset to 0 by any sighting.
     */
    private int unseen;
    /**
     * Latches true on the first sighting, which switches WINDOW between its two ways of leaving.
     */
    private boolean wasSeen;
    /**
     * Keeps the "saw her at the window" note to a single write.
     */
    private boolean noted;
    /**
     * Consecutive daytime ticks; drops to 0 at night.
     */
    private int dayTicks;
    /**
     * Ticks of pursuit without progress, grown in steps of 100 by `walk`.
     */
    private int stuck;
    /**
     * Distance at the previous progress sample; -1 means no sample has been taken yet.
     */
    private double lastDist = -1;

    public MournerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22284_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.1132)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() { return 1; }

    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "mourner"; }
    /**
     * She turns her body faster while laying the wreath.
     */
    @Override protected float maxBodyTurn() { return actorState() == LAY ? 3F : 1.6F; }
    @Override protected float maxHeadTurn() { return 2.5F; }
    @Override protected int headLagTicks() { return 8; }
    @Override protected double strideBlocksPerSecond() { return 0.75; }
    @Override protected double renderReach() { return 128; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // `&&` binds tighter than `||`, so the walk branch covers WALK, or FOOT only while moving.
        // For example, FOOT standing still falls through to "vigil", and only a stationary WALK
        // reaches "idle".
        int s = actorState();
        if (s == LAY || s == GRIEVE) return thenLoop("lay", "grieve");
        if (s == WALK || s == FOOT && movingHorizontally()) {
            if (movingHorizontally()) {
                state.getController().setAnimationSpeed(gaitSpeed());
                return loop("walk");
            }
            return loop("idle");
        }
        return loop("vigil");
    }

    public static void schedule(ServerPlayer p, PlayerLedger l, int act) {
        // Runs on one tick in 60 for each player, only from act 1 up, and skips players who fail
        // either of the two checks that also define `fair` in the tick.
        if (act < 1 || p.f_19797_ % 60 != 0 || p.m_7500_() || p.m_5833_()) return;
        ServerLevel level = p.m_284548_();
        // Only the level whose key is `Level.f_46428_` is handled.
        if (level.m_46472_() != Level.f_46428_) return;
        // `t` is the time of day from 0 to 23999 and `day` is the day index. Night is strictly
        // between 12800 and 23000, so t = 13000 counts as night and t = 23000 does not.
        long t = level.m_46468_() % 24000;
        long day = level.m_46468_() / 24000;
        long now = level.m_46467_();
        boolean night = t > 12800 && t < 23000;

        // If the owner already has a Mourner within 192 blocks, nothing happens, not even a
        // pending home visit, so each owner has at most one nearby.
        if (!level.m_6443_(MournerEntity.class, p.m_20191_().m_82400_(192),
                e -> p.m_20148_().equals(e.ownerId())).isEmpty()) return;

        // A pending visit is dropped below act 3 or once it is more than a full day overdue.
        // Otherwise it is tried once due and at night, and is cleared only when `spawnFoot`
        // succeeds. Either way the call returns, so no other spawn happens while a visit is
        // pending.
        Long due = HOME_DUE.get(p.m_20148_());
        if (due != null) {
            if (act < 3 || (now - due) > 24000) HOME_DUE.remove(p.m_20148_());
            else if (now >= due && night && spawnFoot(p, l)) HOME_DUE.remove(p.m_20148_());
            return;
        }
        // The ledger key is the day index, and both spawns record it only on success, so each
        // night yields at most one appearance.
        if (!night || l.hasObserved("mourner", Long.toString(day))) return;

        RandomSource r = p.m_217043_();
        // From act 2 the window spawn gets a 1-in-5 roll first. If that roll fails or the spawn
        // fails, the grave spawn gets its own 1-in-6 roll.
        if (act >= 2 && r.m_188503_(5) == 0 && spawnWindow(p, l)) {
            l.observe("mourner", Long.toString(day));
            return;
        }
        if (r.m_188503_(6) == 0 && spawnGrave(p, l)) l.observe("mourner", Long.toString(day));
    }

    /** Places her near the closest recorded death in this dimension, 20 to 64 blocks away. */
    private static boolean spawnGrave(ServerPlayer p, PlayerLedger l) {
        ServerLevel level = p.m_284548_();
        String dim = level.m_46472_().m_135782_().toString();
        PlayerLedger.Death best = null;
        double bestD = Double.MAX_VALUE;
        // Distance is horizontal only, measured to the block centre, and Y is ignored. Deaths with
        // no position or from another dimension are skipped. The closest death in the 20 to 64
        // block ring wins.
        for (PlayerLedger.Death d : l.deaths) {
            if (d.pos == null || !dim.equals(d.dim)) continue;
            double dx = d.pos.m_123341_() + 0.5 - p.m_20185_();
            double dz = d.pos.m_123343_() + 0.5 - p.m_20189_();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h < 20 || h > 64) continue;
            if (h < bestD) { bestD = h; best = d; }
        }
        if (best == null) return false;
        if (!level.m_46749_(best.pos)) return false;
        // Searches up to 2 blocks out on X and Z and 3 blocks up or down from the death position.
        BlockPos spot = standNear(level, best.pos, 2, 3);
        if (spot == null) return false;

        MournerEntity e = create(level, p, spot, p.m_217043_().m_188501_() * 360F);
        // She is abandoned before being added if the owner would already see her (range 160,
        // threshold 0.3), so she never appears in view.
        if (e == null || e.seenBy(p, 160, 0.3)) return false;
        e.setActorState(GRAVE);
        level.m_7967_(e);
        Notes.writeQuietly(p, l, "Someone in black kept vigil at " + spot.m_123341_() + ", " + spot.m_123342_()
                + ", " + spot.m_123343_() + ", where subject died.");
        return true;
    }

    /**
     * While the owner is outdoors, places her beside their bed where the owner can only
     * see her through something see-through, such as a window.
     */
    private static boolean spawnWindow(ServerPlayer p, PlayerLedger l) {
        ServerLevel level = p.m_284548_();
        // The owner must be awake and outdoors, going by `m_45527_` on the block above them.
        if (p.m_5803_() || !level.m_45527_(p.m_20183_().m_7494_())) return false;
        BlockPos[] b = bedEnds(level, l.bed);
        if (b == null) return false;
        BlockPos head = b[0], foot = b[1];
        double dx = head.m_123341_() + 0.5 - p.m_20185_(), dz = head.m_123343_() + 0.5 - p.m_20189_();
        double h = Math.sqrt(dx * dx + dz * dz);
        // Horizontal distance from the bed head must be between 6 and 40 blocks.
        if (h < 6 || h > 40) return false;

        Direction f = level.m_8055_(head).m_61143_(BedBlock.f_54117_);
        // Candidates, in order of preference: left and right of the head, left and right of the
        // foot, then past the foot.
        BlockPos[] spots = {head.m_121945_(f.m_122427_()), head.m_121945_(f.m_122428_()),
                foot.m_121945_(f.m_122427_()), foot.m_121945_(f.m_122428_()),
                foot.m_121945_(f.m_122424_())};
        Vec3 eye = p.m_146892_();
        for (BlockPos s : spots) {
            // The spot must fit her and must not be open to the sky, so she stands indoors.
            if (!fits(level, s) || level.m_45527_(s)) continue;
            Vec3 face = Vec3.m_82539_(s).m_82520_(0, 2.1, 0);
            // The sightline must pass visually but be blocked by a collider, e.g. glass.
            if (!clear(level, eye, face, ClipContext.Block.VISUAL, p)) continue;
            if (clear(level, eye, face, ClipContext.Block.COLLIDER, p)) continue;
            // `atan2` of the offset to the player, times 180/π to give degrees, minus 90 to give
            // an entity yaw that faces the owner.
            float yaw = (float) (Mth.m_14136_(p.m_20189_() - (s.m_123343_() + 0.5), p.m_20185_() - (s.m_123341_() + 0.5))
                    * 57.2957763671875) - 90F;
            MournerEntity e = create(level, p, s, yaw);
            if (e == null || e.seenBy(p, 64, 0.3)) continue;
            e.bed = head;
            // This may be null; `window` then walks toward the owner instead of switching to FOOT.
            e.footSpot = footSpot(level, head, foot, f);
            e.setActorState(WINDOW);
            level.m_7967_(e);
            Notes.writeQuietly(p, l, "Someone stood beside subject's bed. Subject was outside.");
            return true;
        }
        return false;
    }

    /** Places her at the foot of the owner's bed when the owner is within 64 blocks of it. */
    private static boolean spawnFoot(ServerPlayer p, PlayerLedger l) {
        ServerLevel level = p.m_284548_();
        BlockPos[] b = bedEnds(level, l.bed);
        // Squared distance compared against 64², which means a 64-block radius from the bed head.
        if (b == null || p.m_20183_().m_123331_(b[0]) > 64 * 64) return false;
        Direction f = level.m_8055_(b[0]).m_61143_(BedBlock.f_54117_);
        BlockPos spot = footSpot(level, b[0], b[1], f);
        if (spot == null) return false;

        // She is created facing the same way as the bed.
        MournerEntity e = create(level, p, spot, f.m_122435_());
        if (e == null || e.seenBy(p, 64, 0.3)) return false;
        e.bed = b[0];
        e.footSpot = spot;
        e.setActorState(FOOT);
        level.m_7967_(e);
        Notes.writeQuietly(p, l, "She followed subject home. She is at the foot of the bed.");
        return true;
    }

    @Nullable
    private static MournerEntity create(ServerLevel level, ServerPlayer owner, BlockPos at, float yaw) {
        // Returns null if the entity type yields no instance. Callers set her state and bed fields
        // before adding her to the level.
        MournerEntity e = ModEntities.MOURNER.get().m_20615_(level);
        if (e == null) return null;
        e.setOwner(owner);
        // Centred on the block horizontally, with her feet at the block's Y.
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0F);
        e.lockYaw(yaw);
        e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        return e;
    }

    /** Head and foot of the bed at the given position, whichever half it points to. */
    @Nullable
    private static BlockPos[] bedEnds(ServerLevel level, @Nullable BlockPos bed) {
        if (bed == null || !level.m_46749_(bed)) return null;
        BlockState s = level.m_8055_(bed);
        if (!(s.m_60734_() instanceof BedBlock)) return null;
        Direction f = s.m_61143_(BedBlock.f_54117_);
        // The bed property faces toward the head, so from the foot half the head is one step along
        // `f`. The foot is one step back the other way. For example, a foot at (0,64,0) with `f`
        // pointing north gives head (0,64,-1) and foot (0,64,0).
        BlockPos head = s.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? bed : bed.m_121945_(f);
        return new BlockPos[]{head, head.m_121945_(f.m_122424_())};
    }

    /** A place past the foot end of the bed first, then either side of the foot. */
    @Nullable
    private static BlockPos footSpot(ServerLevel level, BlockPos head, BlockPos foot, Direction f) {
        // Tried in order: past the foot end, then the foot's two sides. The first one that fits
        // wins.
        BlockPos[] tries = {foot.m_121945_(f.m_122424_()), foot.m_121945_(f.m_122427_()),
                foot.m_121945_(f.m_122428_())};
        for (BlockPos s : tries) if (fits(level, s)) return s;
        return null;
    }

    /** Standable per Transfer, with nothing to collide with two blocks up. */
    private static boolean fits(ServerLevel level, BlockPos s) {
        return Transfer.standable(level, s) && level.m_8055_(s.m_6630_(2))
                .m_60812_(level, s.m_6630_(2)).m_83281_();
    }

    /** The nearest place she can stand: her mark, or close enough to it. */
    @Nullable
    private static BlockPos standNear(ServerLevel level, BlockPos at, int r, int dy) {
        if (fits(level, at)) return at;
        // Returns the first block that fits in scan order: Y from -dy upward, then X, then Z. This
        // is not sorted by distance.
        for (int y = -dy; y <= dy; y++)
            for (int x = -r; x <= r; x++)
                for (int z = -r; z <= r; z++) {
                    BlockPos s = at.m_7918_(x, y, z);
                    if (fits(level, s)) return s;
                }
        return null;
    }

    private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, ClipContext.Block mode, Player p) {
        // True only when the ray hits nothing under the given block mode, with fluids ignored.
        return level.m_45547_(new ClipContext(from, to, mode, ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // If the owner is gone or in another level, she lingers until her 40th tick and then
        // leaves.
        if (p == null || p.m_9236_() != level) {
            if (f_19797_ > 40) m_146870_();
            return;
        }

        // Sight is checked every 5 ticks (range 96, threshold 0.5), so `seen` and `unseen` count
        // ticks. A spectating owner never counts as seeing her.
        if (f_19797_ % 5 == 0) {
            if (!p.m_5833_() && seenBy(p, 96, 0.5)) { seen += 5; unseen = 0; wasSeen = true; }
            else unseen += 5;
        }

        int s = actorState();
        double d = m_20270_(p);
        boolean fair = !p.m_7500_() && !p.m_5833_();
        long t = level.m_46468_() % 24000;
        // Daytime here is after 23300 or before 12300. Between 12300 and 12800 she neither counts
        // as daytime nor can be scheduled.
        boolean day = t > 23300 || t < 12300;
        dayTicks = day ? dayTicks + 1 : 0;

        // By day she leaves once unwatched or after half a minute, unless mid-lay.
        if (day && s != LAY && (unseen >= 20 || dayTicks > 600)) { m_146870_(); return; }
        // She leaves on any of these: the owner is not fair and she has been unwatched for 40
        // ticks; she has lived past 36000 ticks; or, outside FOOT, the owner is over 128 blocks
        // away or she has been unwatched for over 6000 ticks. FOOT skips the distance rules
        // because `foot` applies its own bed-distance limit.
        if ((!fair && unseen >= 40) || f_19797_ > 36000 || (s != FOOT && (d > 128 || unseen > 6000))) {
            m_146870_();
            return;
        }

        switch (s) {
            case GRAVE -> {
                m_21573_().m_26573_();
                // She starts walking after being watched for 30 ticks in total, or once a fair
                // owner comes within 10 blocks.
                if (fair && (seen >= 30 || d < 10)) startWalk(level, p);
            }
            case WINDOW -> window(level, p, d, fair);
            case WALK -> walk(level, p, d, fair);
            case LAY -> lay(level, p, d, fair);
            case GRIEVE -> {
                m_21573_().m_26573_();
                // GRIEVE ends after 40 unwatched ticks or 2400 ticks in the state. The home visit
                // is scheduled before she leaves.
                if (unseen >= 40 || stateTicks > 2400) { headHome(level, p); m_146870_(); }
            }
            case FOOT -> foot(level, p, d);
        }
    }

    private void startWalk(ServerLevel level, ServerPlayer p) {
        setActorState(WALK);
        // Resetting `lastDist` to -1 makes the first progress sample only record a distance and
        // never count as stuck.
        stuck = 0;
        lastDist = -1;
        level.m_5594_(null, m_20183_(), ModSounds.get("mourner.toll"), SoundSource.HOSTILE, 2.5F, 1F);
        Notes.writeQuietly(p, LedgerData.of(p), "She began to walk toward subject.");
    }

    /** Stands beside the bed watching the owner; comes for them once they get close. */
    private void window(ServerLevel level, ServerPlayer p, double d, boolean fair) {
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 1.2F);
        m_21563_().m_24960_(p, 2.0F, 2.0F);
        // The note needs 40 watched ticks, meaning at least eight sightings.
        if (seen >= 40 && !noted) {
            noted = true;
            Notes.writeQuietly(p, LedgerData.of(p), "Subject saw her at the window.");
        }
        if (fair && d < 6) {
            // At act 3 or higher, with a foot spot known, a close owner sends her to the bed's
            // foot instead of toward them.
            if (LedgerData.of(p).act >= 3 && footSpot != null) setActorState(FOOT);
            else startWalk(level, p);
            return;
        }
        // Once seen, she leaves after 60 unwatched ticks. If never seen, she leaves after 2400
        // ticks alive.
        if (wasSeen && unseen >= 60 || !wasSeen && f_19797_ > 2400) m_146870_();
    }

    private void walk(ServerLevel level, ServerPlayer p, double d, boolean fair) {
        m_21563_().m_24960_(p, 2.0F, 2.0F);
        // She re-paths to the owner every 20 ticks and tolls at state ticks 200, 600, 1000 and so
        // on.
        if (stateTicks % 20 == 0) m_21573_().m_5624_(p, 1.0);
        if (stateTicks % 400 == 200) level.m_5594_(null, m_20183_(), ModSounds.get("mourner.toll"),
                SoundSource.HOSTILE, 2.5F, 1F);

        // Close enough on the same level: she stops and lays the wreath.
        if (fair && d < 2.1 && Math.abs(p.m_20186_() - m_20186_()) < 1.5) {
            m_21573_().m_26573_();
            faceTowards(p.m_20182_(), 360F);
            setActorState(LAY);
            return;
        }

        // Unwatched while the owner sleeps or is back near their bed: she heads home instead.
        PlayerLedger l = LedgerData.of(p);
        BlockPos[] b = bedEnds(level, l.bed);
        // The value 400 is 20² and means the owner is within 20 blocks of the bed head while she
        // is more than 24 blocks from the owner. Only act 3 or higher, with a valid bed,
        // qualifies.
        if (l.act >= 3 && b != null && unseen > 60
                && (p.m_5803_() || p.m_20183_().m_123331_(b[0]) < 400 && d > 24)) {
            headHome(level, p); m_146870_(); return;
        }
        // Every five seconds, check whether the gap has closed by at least half a block.
        if (stateTicks % 100 == 0) {
            // A sample counts as stuck unless the distance fell by at least 0.5. For example, last
            // = 30 and now = 29.7 adds 100, while now = 29.0 resets to 0. Six stuck samples in a
            // row reach 600.
            stuck = lastDist >= 0 && d > lastDist - 0.5 ? stuck + 100 : 0;
            lastDist = d;
        }
        if (stuck >= 600 && unseen > 100) {
            // The value 576 is 24², and the visit is due 200 ticks from now. Away from home she
            // holds out until `stuck` reaches 1200, twelve stuck samples, and then leaves without
            // scheduling anything.
            if (l.act >= 3 && b != null && p.m_20183_().m_123331_(b[0]) < 576)
                // Stuck near the owner's home: she reappears at the bed shortly.
                HOME_DUE.put(p.m_20148_(), level.m_46467_() + 200);
            else if (stuck < 1200) return;
            m_146870_();
        }
    }

    /** Kneels before the owner; at the snap tick, strikes them if they are still close. */
    private void lay(ServerLevel level, ServerPlayer p, double d, boolean fair) {
        m_21573_().m_26573_();
        // Keeps only vertical motion, so she cannot slide while kneeling.
        m_20256_(m_20184_().m_82542_(0, 1, 0));
        if (stateTicks < LAY_TOUCH - 10) faceTowards(p.m_20182_(), 3F);
        // Fires on exactly one tick. The sound always plays; louder if `Director.sting` returns
        // true. The effects and strike apply only if the owner is fair and within 3.6 blocks.
        if (stateTicks == LAY_SNAP) {
            boolean loud = Director.sting(p);
            level.m_5594_(null, m_20183_(), ModSounds.get("mourner.sting"), SoundSource.HOSTILE,
                    loud ? 1.6F : 0.6F, 1F);
            if (fair && d < 3.6) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 140, 1, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 220, 0, false, true));
                Jumpscare.strike(p, this, UsDamage.MOURNED, 3F);
                Notes.write(p, LedgerData.of(p), "A wreath was laid at subject's feet. Subject was still alive.");
            }
        }
        if (stateTicks >= LAY_END) setActorState(GRIEVE);
    }

    /** Walks to the foot of the owner's bed and stands facing it; wakes the owner if they sleep there. */
    private void foot(ServerLevel level, ServerPlayer p, double d) {
        // She leaves if either position is missing, the owner is more than 96 blocks from the bed,
        // or the bed block is no longer a bed.
        if (bed == null || footSpot == null || p.m_20183_().m_123331_(bed) > 96 * 96
                || bedEnds(level, bed) == null) { m_146870_(); return; }
        Vec3 spot = Vec3.m_82539_(footSpot);
        // A squared distance above 0.3, about 0.55 blocks, means she has not yet reached the spot.
        if (m_20182_().m_82557_(spot) > 0.3) {
            if (stateTicks % 20 == 0) m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.0);
            // Could not walk there in time: put her on the spot directly.
            if (stateTicks > 400) {
                m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, m_146908_(), 0.0F);
                m_21573_().m_26573_();
            }
            return;
        }
        m_21573_().m_26573_();
        faceTowards(Vec3.m_82512_(bed), 2.0F);
        // The hymn plays every 260 ticks, starting at state tick 40, only while the owner is
        // within 20 blocks.
        if (stateTicks % 260 == 40 && d < 20) level.m_5594_(null, m_20183_(), ModSounds.get("mourner.hymn"),
                SoundSource.HOSTILE, 0.8F, 1F);
        // Only a sleeping owner whose sleeping position is within 3 blocks (9 squared) of this bed
        // is woken.
        if (p.m_5803_() && p.m_21257_().map(b -> b.m_123331_(bed) < 9)
                .orElse(false)) {
            p.m_6145_(true, true);
            level.m_5594_(null, p.m_20183_(), ModSounds.get("mourner.sting"), SoundSource.HOSTILE,
                    Director.sting(p) ? 1.2F : 0.5F, 0.9F);
            Notes.write(p, LedgerData.of(p), "Subject woke. She was at the foot of the bed.");
        }
    }

    /** Schedules her return at the owner's bed after the time it would take to walk there. */
    private void headHome(ServerLevel level, ServerPlayer p) {
        PlayerLedger l = LedgerData.of(p);
        BlockPos[] b = bedEnds(level, l.bed);
        // Nothing is scheduled below act 3 or without a valid bed.
        if (l.act < 3 || b == null) return;
        double dist = Math.sqrt(m_20183_().m_123331_(b[0]));
        // Delay in ticks is distance ÷ `PACE` × 20. For example, 30 blocks gives 30 / 0.75 × 20 =
        // 800 ticks.
        HOME_DUE.put(p.m_20148_(), level.m_46467_() + (long) (dist / PACE * 20));
    }

    /** Whether she is alive, belongs to the given player, and stands within six blocks of the bed. */
    public boolean keepsVigilOver(Player p, BlockPos bedPos) {
        // The value 36 is 6², the squared distance from her block to the bed position.
        return m_6084_() && p.m_20148_().equals(ownerId()) && m_20183_().m_123331_(bedPos) < 36;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean r = super.m_6469_(source, amount);
        // Hit by a player: she sobs, and if the owner struck her while she stood still, she starts walking.
        if (r && m_6084_() && m_9236_() instanceof ServerLevel level
                && source.m_7639_() instanceof ServerPlayer p) {
            level.m_5594_(null, m_20183_(), ModSounds.get("mourner.sob"), SoundSource.HOSTILE,
                    1.0F, 0.9F);
            int s = actorState();
            if ((s == GRAVE || s == WINDOW) && p.m_20148_().equals(ownerId())) startWalk(level, p);
        }
        return r;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Positions are stored as packed longs. Keys left unwritten leave the fields null after
        // loading.
        if (bed != null) tag.m_128356_("Bed", bed.m_121878_());
        if (footSpot != null) tag.m_128356_("FootSpot", footSpot.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Bed")) bed = BlockPos.m_122022_(tag.m_128454_("Bed"));
        if (tag.m_128441_("FootSpot")) footSpot = BlockPos.m_122022_(tag.m_128454_("FootSpot"));
    }
}
