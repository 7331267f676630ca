package com.taltanex.entity.usher;

import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.world.StageTarget;
import com.taltanex.world.Transfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Usher: stands at a post, points toward a painted stage door or an open
 * corridor, sweeps, and stalks the owner once they stay in his light too long.
 */
public class UsherEntity extends UsActor {

    // state ---------------------------------------------------------------
    public static final int POST = 0;
    public static final int POINT = 1;
    public static final int SWEEP = 2;
    public static final int FIX = 3;
    public static final int STALK = 4;
    public static final int CATCH = 5;
    public static final int LOST = 6;
    public static final int STARE = 7;

    // Height of his lamp above his feet.
    private static final double LAMP_Y = 2.65;
    private static final double LIGHT_RANGE = 30.0;
    private static final double LIGHT_CONE = 0.86;       // cone, COSINE — ~31deg
    private static final int FIX_AT = 20;                // stare to lock on (1s)
    private static final int STALK_AT = 44;              // stare to start following

    private static final double STALK_SPEED = 1.13;

    @Nullable private Vec3 pointAt;
    @Nullable private Vec3 sweepAt;
    private int hold;                                    // ticks the owner has stood in his light
    private int lostSight;
    private int phase;
    private int catchIn = -1;
    private int cooldown;
    private int unseen;
    private int failedPaths;

    public UsherEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() { return 2; }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() { return "usher"; }

    @Override
    protected float maxBodyTurn() {
        return switch (actorState()) {
            case STALK, CATCH, FIX, STARE -> 8.0F;
            default -> 1.5F;
        };
    }

    @Override
    protected double strideBlocksPerSecond() { return 4.6; }

    @Override
    protected double renderReach() { return 96.0; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case POINT -> thenLoop("point", "pointing");
            case SWEEP -> thenLoop("lower", "idle");
            case FIX, STARE -> hold("fix");
            case STALK -> { state.getController().setAnimationSpeed(gaitSpeed()); yield loop("stalk"); }
            case CATCH -> hold("catch");
            case LOST -> thenLoop("lost", "idle");
            default -> loop("idle");
        };
    }

    // Only damage carrying this tag can reach him.
    @Override
    public boolean m_6673_(DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    @Override
    public boolean m_6094_() { return false; }

    // spawning ------------------------------------------------------------

    /** Tries to place him out of the owner's view, in a spot open on several sides. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        // A spot at middling range, out of view, with open runs in at least two directions.
        BlockPos best = null; int bestScore = -1;
        // Fourteen random samples at 20 to 40 blocks; once three or more sides are open after the
        // fifth sample, searching stops early.
        for (int i = 0; i < 14; i++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            double d = 20 + r.m_188500_() * 20;
            BlockPos at = floorNear(level, Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d),
                    owner.m_146904_(), Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d));
            if (at == null || inView(level, owner, at)) continue;
            int open = openSides(level, at);
            if (open < 2) continue;
            // Rejects any spot within 16 blocks of another Usher so two never share a post.
            if (!level.m_45976_(UsherEntity.class, new AABB(at).m_82400_(16)).isEmpty()) continue;
            // Open sides dominate the score; the random 0..5 only breaks ties between spots with
            // equal openness.
            int score = open * 10 + r.m_188503_(6);
            if (score > bestScore) { best = at; bestScore = score; }
            // This early exit only happens after scoring, so best is never null here.
            if (open >= 3 && i >= 4) break;       // a good long stretch — take it
        }
        if (best == null) return false;
        UsherEntity u = ModEntities.USHER.get().m_20615_(level);
        if (u == null) return false;
        u.m_7678_(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5, 0.0F, 0.0F);
        u.setOwner(owner);
        u.pointAt = u.findPaintedDoor(level);
        // openCorridor always returns a point, so pointAt is non-null before it is used to face
        // him.
        if (u.pointAt == null) u.pointAt = u.openCorridor(level, null);
        // Start out facing the point.
        double dx0 = u.pointAt.f_82479_ - u.m_20185_(), dz0 = u.pointAt.f_82481_ - u.m_20189_();
        u.lockYaw((float) (Mth.m_14136_(dz0, dx0) * 57.2957763671875) - 90.0F);
        u.m_6518_(level, level.m_6436_(best), MobSpawnType.EVENT, null, null);
        u.setActorState(POST);
        u.phase = 40 + r.m_188503_(160);
        level.m_7967_(u);
        return true;
    }

    private static @Nullable BlockPos floorNear(ServerLevel level, int x, int y, int z) {
        // nearest heights first, alternating up and down
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4, 6, -6}) {
            BlockPos p = new BlockPos(x, y + dy, z);
            // Needs a standable floor plus free space two blocks up for his height.
            if (Transfer.standable(level, p) && clear(level, p.m_6630_(2))) return p;
        }
        return null;
    }

    /** True if {@code p} could see him standing at {@code at}. */
    private static boolean inView(ServerLevel level, ServerPlayer p, BlockPos at) {
        Vec3 eye = p.m_146892_();
        // Check his body and head height, not his feet.
        Vec3 mid = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1.5, at.m_123343_() + 0.5);
        Vec3 top = mid.m_82520_(0, 1.2, 0);
        boolean line = clearLine(level, p, eye, mid) || clearLine(level, p, eye, top);
        if (!line) return false;
        // Roughly in front of them, or close by, counts as seen.
        Vec3 to = mid.m_82546_(eye).m_82541_();
        // Dot above -0.2 covers anything not well behind the player; under 26 blocks anything on a
        // clear line counts as seen regardless of facing.
        return p.m_20252_(1.0F).m_82526_(to) > -0.2 || eye.m_82554_(mid) < 26;
    }

    /** Nothing visual blocks the line between the two points. */
    private static boolean clearLine(ServerLevel level, ServerPlayer p, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /**
     * How far a three-block-high corridor runs from {@code from} in {@code d}:
     * up to {@code max}, stopping before the first blocked or unloaded block.
     */
    private static int openRun(ServerLevel level, BlockPos from, Direction d, int max) {
        for (int k = 1; k <= max; k++) {
            BlockPos q = from.m_5484_(d, k);
            // An unloaded block ends the run like a wall, so corridors never reach into unloaded
            // chunks.
            if (!level.m_46749_(q) || !clear(level, q) || !clear(level, q.m_7494_())
                    || !clear(level, q.m_6630_(2))) return k - 1;
        }
        return max;
    }

    private static int openSides(ServerLevel level, BlockPos at) {
        int n = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) if (openRun(level, at, d, 4) >= 3) n++;
        return n;
    }

    private static boolean paintedDoor(BlockState s) {
        return s.m_60713_((Block) ModBlocks.STAGE_DOOR.get()) && s.m_61143_(StageDoorBlock.TARGET) == StageTarget.BACK;
    }

    /** The nearest painted stage door (lower half) within 40 blocks and 4 blocks up or down, if any. */
    private @Nullable Vec3 findPaintedDoor(ServerLevel level) {
        BlockPos c = m_20183_();
        int r = 40, y0 = c.m_123342_() - 4, y1 = c.m_123342_() + 4;
        // Starting bestD at 40 squared keeps doors beyond 40 blocks out even at the corners of the
        // chunk scan.
        BlockPos best = null; double bestD = (double) r * r;
        for (int cx = (c.m_123341_() - r) >> 4; cx <= (c.m_123341_() + r) >> 4; cx++)
            for (int cz = (c.m_123343_() - r) >> 4; cz <= (c.m_123343_() + r) >> 4; cz++) {
                LevelChunk ch = level.m_7726_().m_7131_(cx, cz);
                // Only chunks already loaded are searched; the lookup does not load new ones.
                if (ch == null) continue;
                // Only the sections the height band touches, skipping those that cannot hold a door.
                for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) {
                    int idx = ch.m_151566_(sy);
                    if (idx < 0 || idx >= ch.m_151559_()) continue;
                    LevelChunkSection sec = ch.m_183278_(idx);
                    // The palette check skips any section with no painted door before the
                    // per-block loop.
                    if (sec.m_188008_() || !sec.m_63002_(UsherEntity::paintedDoor)) continue;
                    // Clamps the section's 16 rows to the band of 4 above and below him; y & 15
                    // turns a world height into the row within the section.
                    int ya = Math.max(y0, sy << 4), yb = Math.min(y1, (sy << 4) + 15);
                    for (int y = ya; y <= yb; y++)
                        for (int x = 0; x < 16; x++)
                            for (int z = 0; z < 16; z++) {
                                BlockState s = sec.m_62982_(x, y & 15, z);
                                if (!paintedDoor(s) || s.m_61143_(StageDoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
                                BlockPos p = new BlockPos((cx << 4) + x, y, (cz << 4) + z);
                                double d = p.m_123331_(c); if (d < bestD) { bestD = d; best = p; }
                            }
                }
            }
        return best == null ? null : Vec3.m_82539_(best);
    }

    /** A point down an OPEN horizontal corridor — not just a free block. */
    private Vec3 openCorridor(ServerLevel level, @Nullable Vec3 not) {
        List<Direction> open = new ArrayList<>();
        // Directions with at least four clear blocks, avoiding the point given as {@code not}.
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (openRun(level, m_20183_(), d, 6) >= 4) open.add(d);
        // Filtering only when more than one direction is open means a lone corridor is kept even
        // if it equals not.
        if (not != null && open.size() > 1)
            open.removeIf(d -> Vec3.m_82539_(m_20183_())
                    .m_82520_(d.m_122429_() * 8, 0, d.m_122431_() * 8).m_82557_(not) < 4);
        // With nothing open a random horizontal direction is used, so a point is always returned.
        Direction d = open.isEmpty() ? Direction.m_122407_(f_19796_.m_188503_(4))
                : open.get(f_19796_.m_188503_(open.size()));
        return Vec3.m_82539_(m_20183_()).m_82520_(d.m_122429_() * 8, 0, d.m_122431_() * 8);
    }

    // brain ---------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // He despawns if the owner is off-level or beyond 80 blocks; compared squared to skip a
        // square root. A missing owner is only tolerated for his first 40 ticks.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 80.0 * 80.0) {
            if (p != null || f_19797_ > 40) m_146870_();
            return;
        }

        int s = actorState();
        boolean calm = s == POST || s == POINT || s == SWEEP || s == LOST;
        // While calm, he leaves once he has gone unseen for long enough.
        if (f_19797_ % 20 == 0) {
            // Sampled every 20 ticks, so unseen advances by 20: 3600 is three minutes unseen, and
            // after 12000 ticks alive only 200 ticks unseen is enough to leave.
            unseen = seenBy(p, 64.0, 0.5) ? 0 : unseen + 20;
            // Only the calm states may vanish this way, never while fixing, stalking, catching or
            // staring.
            if (calm && (unseen > 3600 || f_19797_ > 12000 && unseen > 200)) { m_146870_(); return; }
        }

        if (cooldown > 0) cooldown--;

        // Watch runs every 4 ticks, which is why watch and fix add 4 to hold: FIX_AT 20 is about
        // one second, STALK_AT 44 about 2.2 seconds of standing in the light.
        if (calm && cooldown <= 0 && !p.m_5833_() && f_19797_ % 4 == 0) watch(level, p);
        // While a player stands in his light he turns toward them slowly, except once fixed, where
        // fix does the turning.
        if (calm && hold > 0 && actorState() != FIX) turnTo(p.m_20182_(), 1.5F);

        switch (actorState()) {
            case POST -> post(level);
            case POINT -> {
                m_21573_().m_26573_();
                // He keeps pointing while someone stands in his light; phase only counts down when
                // hold is zero.
                if (hold == 0 && --phase <= 0) { setActorState(SWEEP); phase = 300 + f_19796_.m_188503_(240); sweepAt = null; }
            }
            case SWEEP -> sweep(level);
            case FIX -> fix(level, p);
            case STALK -> stalk(level, p);
            case CATCH -> caught(level, p);
            case LOST -> {
                m_21573_().m_26573_();
                // After 80 ticks lost he clears his target so post looks for a door or corridor
                // anew.
                if (stateTicks > 80) { pointAt = null; phase = 60 + f_19796_.m_188503_(100); setActorState(POST); }
            }
            case STARE -> {
                m_21573_().m_26573_();
                turnTo(p.m_20182_(), 8.0F);
                // A staring player who walks beyond 6 blocks or turns spectator is let go with the
                // usual cooldown.
                if (m_20270_(p) > 6 || p.m_5833_()) loseThem();
                else if (catchable(p)) setActorState(STALK);       // they became catchable again: follow
            }
            default -> {}
        }
    }

    private void post(ServerLevel level) {
        m_21573_().m_26573_();
        // A null pointAt is refilled here, first with the nearest painted door, then with any open
        // corridor, so turnTo below never gets null.
        if (pointAt == null) { pointAt = findPaintedDoor(level); if (pointAt == null) pointAt = openCorridor(level, null); }
        if (hold > 0) return;                     // someone is in his light: wait
        boolean facing = turnTo(pointAt, 1.2F);
        // He starts to POINT once he faces it and his wait has run out.
        if (facing && --phase <= 0) { setActorState(POINT); phase = 500 + f_19796_.m_188503_(300); }
    }

    private void sweep(ServerLevel level) {
        m_21573_().m_26573_();
        if (hold > 0) return;                     // someone is in his light: wait
        // After the lowering animation, turn down another open corridor.
        if (stateTicks > 80) {
            // Passing pointAt steers the sweep away from the corridor he just pointed down, when
            // more than one is open.
            if (sweepAt == null) sweepAt = openCorridor(level, pointAt);
            turnTo(sweepAt, 1.0F);
        }
        // Returning to POST clears pointAt, so the next post picks a target again.
        if (--phase <= 0) { pointAt = null; phase = 40 + f_19796_.m_188503_(80); setActorState(POST); }
    }

    // watch / fix / stalk --------------------------------------------------

    /** In his light: nearer than {@link #LIGHT_RANGE}, inside the cone, and with a clear line from the lamp. */
    private boolean inLight(ServerPlayer p) {
        Vec3 lamp = m_20182_().m_82520_(0, LAMP_Y, 0);
        Vec3 eye = p.m_146892_();
        double dist = lamp.m_82554_(eye);
        if (dist > LIGHT_RANGE || p.m_5833_() || p.m_20145_()) return false;
        Vec3 look = Vec3.m_82498_(0f, m_146908_());
        Vec3 to = eye.m_82546_(lamp);
        Vec3 flat = new Vec3(to.f_82479_, 0, to.f_82481_);
        // Eye straight above or below the lamp has no horizontal direction to normalise; that case
        // counts as in the light without the cone or line check.
        if (flat.m_82556_() < 1.0e-4) return true;
        // The cone is compared as a cosine on the flat plane, so height never lifts a player out
        // of it; 0.86 keeps roughly 31 degrees either side of his facing.
        return look.m_82526_(flat.m_82541_()) >= LIGHT_CONE && hasClearLine(lamp, eye);
    }

    private void watch(ServerLevel level, ServerPlayer p) {
        // Leaving the light resets hold entirely; there is no partial credit for earlier seconds.
        if (!inLight(p)) { hold = 0; return; }        // stepping out of the lamp is all it takes
        hold += 4;
        if (hold >= FIX_AT) {
            m_21573_().m_26573_();
            setActorState(FIX);
            level.m_6263_(null, m_20185_(), m_20186_() + LAMP_Y, m_20189_(),
                    ModSounds.get("usher.fix"), SoundSource.HOSTILE, 1.6F,
                    0.95F + f_19796_.m_188501_() * 0.1F);
        }
    }

    private void fix(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        turnTo(p.m_20182_(), 4.0F);
        if (f_19797_ % 4 != 0) return;
        // Losing him while fixed goes through loseThem, which also starts the 100-tick cooldown
        // before watch runs again.
        if (!inLight(p)) { hold = 0; loseThem(); return; }   // step out of the light — unlocked
        hold += 4;
        if (hold >= STALK_AT) {
            lostSight = 0; failedPaths = 0;
            // Creative players reach STARE instead of STALK and are never caught.
            setActorState(catchable(p) ? STALK : STARE);
        }
    }

    private void stalk(ServerLevel level, ServerPlayer p) {
        turnTo(p.m_20182_(), 8.0F);
        if (stateTicks % 10 == 0) {
            // Path requests are sent every 10 ticks; four failures in a row, about 40 ticks, end
            // the stalk.
            if (m_21573_().m_5624_(p, STALK_SPEED)) failedPaths = 0;
            else if (++failedPaths >= 4) { loseThem(); return; }   // only after several failed path attempts
        }
        if (f_19797_ % 4 == 0) {
            // He can see you: close, clear line from the lamp, and not invisible.
            // Out of sight for 60 ticks and he gives up.
            boolean sees = m_20270_(p) < 40 && hasClearLine(m_20182_().m_82520_(0, LAMP_Y, 0), p.m_146892_()) && !p.m_20145_();
            lostSight = sees ? 0 : lostSight + 4;
            // lostSight grows by 4 per check, so 60 is 15 checks, about three seconds out of
            // sight.
            if (lostSight >= 60 || p.m_5833_()) { loseThem(); return; }
        }
        double d = m_20270_(p);
        if (!catchable(p)) {
            // Creative players are only stared at.
            if (d < 3) setActorState(STARE);
            return;
        }
        // Catch starts under 1.9 blocks but caught accepts up to 3.2 after the 12-tick beat,
        // giving the player that much room to have moved.
        if (d < 1.9) {
            m_21573_().m_26573_();
            setActorState(CATCH);
            catchIn = 12;
            level.m_6263_(null, m_20185_(), m_20186_() + LAMP_Y, m_20189_(),
                    ModSounds.get("usher.catch"), SoundSource.HOSTILE, 1.8F, 1.0F);
        }
    }

    private void caught(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        turnTo(p.m_20182_(), 10.0F);
        if (--catchIn > 0) return;                // the drag beat
        // A player already in a transfer is not caught twice; he returns to STALK with a fresh
        // path count.
        if (catchable(p) && m_20270_(p) < 3.2 && !Transfer.isTransferring(p)) {
            Jumpscare.caught(p, this);
            m_146870_();
        } else {
            // Out of reach, or already being transferred — keep following.
            failedPaths = 0;
            setActorState(STALK);
        }
    }

    private void loseThem() {
        m_21573_().m_26573_();
        hold = 0;
        cooldown = 100;
        setActorState(LOST);
    }

    /** Neither creative nor spectator. */
    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    /** Turns body and head toward {@code at}; true once he is within 3 degrees of facing it. */
    private boolean turnTo(Vec3 at, float maxDeg) {
        faceTowards(at, maxDeg);
        // Head yaw is forced onto body yaw so the lamp and the cone in inLight follow the body,
        // not a head turned aside.
        f_20885_ = f_20883_;
        double dx = at.f_82479_ - m_20185_();
        double dz = at.f_82481_ - m_20189_();
        // Same yaw formula as at spawn: atan2 gives radians from +X, times 180/pi for degrees,
        // minus 90 because yaw 0 faces +Z.
        float want = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
        // Yaw wraps, so the difference is folded into -180..180 first; otherwise 359 against 1
        // degree would never count as facing.
        return Math.abs(Mth.m_14177_(want - m_146908_())) < 3.0F;
    }

}
