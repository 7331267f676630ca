package com.taltanex.entity.lifeguard;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Lifeguard. Sits on a tall chair beside a pool near its owner, whistles
 * warnings when the player comes close to the water, and goes into the water
 * after a player who swims in it.
 */
public class LifeguardEntity extends UsActor {

    // --- actor states --------------------------------------------------------

    /** Seated, looking ahead. */
    public static final int PERCH = 0;
    /** Seated, watching the player. */
    public static final int WATCH = 1;
    /** Seated, whistling a warning. Returns to {@link #WATCH}. */
    public static final int WHISTLE_PERCH = 2;
    /** Climbing down from the chair. */
    public static final int DESCEND = 3;
    /** Climbing back to the seat. */
    public static final int ASCEND = 4;
    /** Diving from the chair into the pool. */
    public static final int DIVE_CHAIR = 5;
    /** Standing off the chair. */
    public static final int STAND = 6;
    /** Standing, whistling a warning. */
    public static final int WHISTLE = 7;
    /** Shoving the player. */
    public static final int SHOVE = 8;
    /** Diving in from the pool edge. */
    public static final int DIVE = 9;
    /** Swimming toward the player. */
    public static final int SWIM = 10;
    /** Reaching for the player in the water. */
    public static final int GRAB = 11;
    /** Standing or wading on the pool floor. */
    public static final int TREAD = 12;
    /** Reaching from the water for a player on the deck. */
    public static final int GRAB_EDGE = 13;
    /** Climbing out of the pool. */
    public static final int CLIMB_OUT = 14;

    /** The empty chair left behind while he is off it. */
    public static final int EMPTY = 20;

    // --- internal goal slot (server-only) ----------------------------------

    private static final int GOAL_NONE = 0;
    private static final int GOAL_POOL = 1;
    private static final int GOAL_STALK = 2;
    private static final int GOAL_CHAIR = 3;

    /** Height offsets tried around the player's level when looking for a chair spot. */
    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3};

    // animation lengths in ticks for each one-shot.
    private static final int WHISTLE_PERCH_T = 56;
    private static final int DESCEND_T = 76;
    private static final int ASCEND_T = 76;
    private static final int WHISTLE_T = 52;
    private static final int SHOVE_T = 38;
    private static final int GRAB_T = 38;
    private static final int GRAB_EDGE_T = 44;
    private static final int DIVE_T = 48;
    private static final int DIVE_CHAIR_T = 56;
    private static final int CLIMB_T = 64;

    /** Ticks of each movement animation during which he travels along his path. */
    private static final int DIVE_FROM = 20, DIVE_TO = 32;
    private static final int CHAIR_FROM = 28, CHAIR_TO = 40;
    private static final int CLIMB_FROM = 16, CLIMB_TO = 48;

    /** Head height seated on the chair, measured from his feet. */
    private static final double SEATED_EYE = 4.0;
    /** How far his head sits behind the chair position. */
    private static final double SEATED_BACK = 1.1;
    // walking speeds. the stalk ramps from SLOW up to RUN over RAMP ticks.
    private static final double SLOW = 0.7;
    private static final double HURRY = 0.95;
    private static final double RUN = 3.0;
    private static final int RAMP = 220;

    // the swim: speed eases in up to this, per tick.
    private static final double SWIM_MAX = 0.3;
    /** Wading step per tick. */
    private static final double WADE = 0.05;

    // --- server-only ---------------------------------------------------------

    /** Where the chair stands. */
    private Vec3 chairPos = Vec3.f_82478_;
    private float chairYaw;
    private boolean hasChair;
    private int goal = GOAL_NONE;
    private int goalTicks;
    private int pending = -1;
    private int pendingTicks;

    // warning and cooldown counters.
    private int warnings;
    private int lastWarning = -10_000;
    private int whistleCd;
    private int shoveCd;
    private int edgeCd;
    private int lastSeen;
    private int scanTick;

    // what he knows of the player, refreshed every few ticks.
    private boolean seen;
    private boolean pInPool;
    private boolean pNearWater;

    // the pool he is in: where the water tops out, where the floor is.
    private int surfaceY;
    private int bottomY;
    // the straight line a dive or climb follows.
    private Vec3 pathFrom = Vec3.f_82478_;
    private Vec3 pathTo = Vec3.f_82478_;
    private double swimSpeed;

    /** Deck tile to dive from while the player is in the pool. */
    @Nullable
    private BlockPos edgeStand;
    @Nullable
    private Direction edgeDir;
    private int edgeAge = 1000;
    // where he climbs out of the pool.
    @Nullable
    private BlockPos climbWater;
    @Nullable
    private Direction climbDir;

    private int farTicks;
    private int dripTicks;
    private int keeperGone;
    private int unseenWalk;

    public LifeguardEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
        // he never paths through water and avoids its border.
        this.m_21441_(BlockPathTypes.WATER, -1.0F);
        this.m_21441_(BlockPathTypes.WATER_BORDER, 4.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.2)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // no vanilla goals; everything he does is decided per tick.
    }

    @Override
    protected String animPrefix() {
        return "lifeguard";
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    // --- what the model shows ------------------------------------------------

    /** Whether the chair model is visible: while he is seated, climbing on or
     *  off it, and for the empty chair. */
    public static boolean showsChair(int s) {
        return s == PERCH || s == WATCH || s == WHISTLE_PERCH
                || s == DESCEND || s == ASCEND || s == EMPTY;
    }

    /** Whether his body is visible; the empty chair has none. */
    public static boolean showsBody(int s) {
        return s != EMPTY;
    }

    /** Whether the head follows the player. */
    public static boolean tracksHead(int s) {
        return s == PERCH || s == WATCH || s == WHISTLE_PERCH
                || s == STAND || s == WHISTLE || s == TREAD;
    }

    private static boolean seated(int s) {
        return s == PERCH || s == WATCH || s == WHISTLE_PERCH
                || s == DESCEND || s == ASCEND;
    }

    private static boolean wet(int s) {
        return s == DIVE || s == DIVE_CHAIR || s == SWIM || s == GRAB
                || s == TREAD || s == GRAB_EDGE || s == CLIMB_OUT;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case PERCH        -> this.loop("perch");
            case WATCH        -> this.loop("perch_watch");
            case WHISTLE_PERCH -> this.hold("whistle_perch");
            case DESCEND      -> this.hold("descend");
            case ASCEND       -> this.hold("ascend");
            case DIVE_CHAIR   -> this.hold("dive_chair");
            case WHISTLE      -> this.hold("whistle");
            case SHOVE        -> this.hold("shove");
            case DIVE         -> this.hold("dive");
            case GRAB         -> this.hold("grab");
            case GRAB_EDGE    -> this.hold("grab_edge");
            case CLIMB_OUT    -> this.hold("climb_out");
            case EMPTY        -> this.loop("empty");
            case SWIM -> {
                state.getController().setAnimationSpeed(gaitSpeed());
                yield this.loop("swim");
            }
            case TREAD -> {
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield this.loop("wade");
                }
                yield this.loop("tread");
            }
            default -> {
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield this.loop("walk");
                }
                yield this.loop("stand");
            }
        };
    }

    @Override
    protected double strideBlocksPerSecond() {
        return switch (actorState()) {
            case SWIM -> 5.0;
            case TREAD -> 0.81;
            default -> 1.1;
        };
    }

    @Override
    protected float maxBodyTurn() {
        // the swim and grab turn fast to keep up with the aim.
        return switch (actorState()) {
            case SWIM, GRAB -> 10.0F;
            case TREAD -> 3.0F;
            default -> 4.0F;
        };
    }

    @Override
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() {
                // only while standing does the body turn on its own; otherwise
                // it is held to his yaw and only the head turns.
                if (actorState() == STAND) {
                    super.m_8121_();
                } else {
                    f_20883_ = LifeguardEntity.this.m_146908_();
                }
            }
        };
    }

    // --- physics and shape ---------------------------------------------------

    @Override
    public AABB m_6921_() {
        // grown to cover the chair and the model below and around him.
        return m_20191_().m_82377_(2.6, 1.6, 2.6).m_82363_(0, -2.0, 0);
    }

    @Override
    public void m_7023_(Vec3 input) {
        // wet, seated or empty, the AI places him directly; only standing does he walk.
        if (wet(actorState()) || actorState() == EMPTY || seated(actorState())) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        super.m_7023_(input);
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity other) {
        // not pushed by others.
    }

    @Override
    protected void m_6138_() {
        // pushes nothing.
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage types in this tag still go through the normal path; all other damage is ignored.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // Only the owner hitting him while standing, with no pending state and the shove off
        // cooldown, starts a shove.
        if (!m_9236_().m_5776_() && actorState() == STAND && pending < 0
                && source.m_7639_() instanceof ServerPlayer sp
                && sp.m_20148_().equals(ownerId()) && shoveCd <= 0) {
            // the owner hitting him while he stands gets shoved.
            enter(SHOVE);
        }
        return false;
    }

    // --- place ----------------------------------------------------------------

    public static int wanted() {
        return 1;
    }

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        // Only one lifeguard per owner within 128 blocks; any found stops this spawn.
        if (!level.m_6443_(LifeguardEntity.class, owner.m_20191_().m_82400_(128), e1 -> owner.m_20148_().equals(e1.ownerId())).isEmpty())
            return false;

        // random spots 16 to 40 blocks from the player.
        for (int i = 0; i < 30; i++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            double d = 16.0 + r.m_188500_() * 24.0;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            for (int dy : DY) {
                // DY tries the player's level first and then 1, 2, 3 above and below in turn, so
                // spots level with the player are preferred.
                BlockPos s = new BlockPos(x, Mth.m_14107_(owner.m_20186_()) + dy, z);
                if (!Transfer.standable(level, s)) continue;
                // the chair must face pool water.
                Direction face = chairFacing(level, s, r);
                if (face == null) continue;
                Vec3 c = Vec3.m_82539_(s);
                // the player must not see him appear, neither his head nor his body.
                Vec3 back = Vec3.m_82528_(face.m_122436_()).m_82490_(-SEATED_BACK);
                // Both his seated head height and a point 1.5 above the base must be out of view,
                // so neither the top nor the lower body of the chair pops in where the player is
                // looking.
                if (spotSeen(level, owner, c.m_82549_(back).m_82520_(0, SEATED_EYE, 0))
                        || spotSeen(level, owner, c.m_82549_(back).m_82520_(0, 1.5, 0)))
                    continue;

                LifeguardEntity e = ModEntities.LIFEGUARD.get().m_20615_(level);
                // m_20615_ may return null, and the whole attempt ends then rather than trying
                // more spots.
                if (e == null) return false;
                float yaw = face.m_122435_();
                e.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, yaw, 0);
                e.lockYaw(yaw);
                e.chairPos = c;
                e.chairYaw = yaw;
                e.hasChair = true;
                e.setOwner(owner);
                e.m_6518_(level, level.m_6436_(s), MobSpawnType.EVENT, null, null);
                e.setActorState(PERCH);
                e.lastSeen = 0;
                level.m_7967_(e);
                return true;
            }
        }
        return false;
    }

    /** The chair's facing: a horizontal direction with pool water one and two
     *  blocks out, and clear, solid-floored room behind for the chair. */
    @Nullable
    private static Direction chairFacing(ServerLevel level, BlockPos s, RandomSource r) {
        // The start direction is random so that with water on several sides the facing is not
        // always the same one.
        int start = r.m_188503_(4);
        for (int k = 0; k < 4; k++) {
            // Masking with 3 wraps the index back into 0..3 as k walks round the four horizontal
            // directions.
            Direction d = Direction.m_122407_((start + k) & 3);
            if (!poolWater(level, s.m_121945_(d).m_7495_())) continue;
            if (!poolWater(level, s.m_5484_(d, 2).m_7495_())) continue;
            // room behind for the chair.
            Direction b = d.m_122424_();
            // The chair needs five clear cells at his own spot and one behind, and four two
            // behind, matching the space the chair model fills.
            if (!clear(level, s, 5)) continue;
            if (!clear(level, s.m_121945_(b), 5)) continue;
            if (!clear(level, s.m_5484_(b, 2), 4)) continue;
            // solid under both cells behind.
            if (!solidBelow(level, s.m_121945_(b))) continue;
            if (!solidBelow(level, s.m_5484_(b, 2))) continue;
            return d;
        }
        return null;
    }

    /** No collision and no fluid in the {@code h} cells upward from {@code p}. */
    private static boolean clear(ServerLevel level, BlockPos p, int h) {
        for (int i = 0; i < h; i++) {
            BlockPos q = p.m_6630_(i);
            if (!level.m_46749_(q)) return false;
            if (!level.m_8055_(q).m_60812_(level, q).m_83281_()) return false;
            if (!level.m_6425_(q).m_76178_()) return false;
        }
        return true;
    }

    private static boolean solidBelow(ServerLevel level, BlockPos p) {
        return level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP);
    }

    /** Whether the player can see the spot: within 64 blocks, roughly in front of
     *  them and with a clear line. */
    private static boolean spotSeen(ServerLevel level, ServerPlayer p, Vec3 spot) {
        Vec3 eye = p.m_146892_();
        // Spots further than 64 blocks away are never counted as seen, whatever the line.
        if (eye.m_82554_(spot) > 64.0) return false;
        // 0.45 is the cosine of roughly 63 degrees, so spots further than that from the view
        // direction count as unseen.
        if (p.m_20252_(1.0F).m_82526_(spot.m_82546_(eye).m_82541_()) < 0.45) return false;
        return level.m_45547_(new ClipContext(eye, spot, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    // --- pool geometry ---------------------------------------------------------

    private static boolean water(Level l, BlockPos p) {
        return l.m_46749_(p) && l.m_8055_(p).m_60713_(Blocks.f_49990_);
    }

    /** Water with more water above or below it: at least two deep. */
    private static boolean poolWater(Level l, BlockPos p) {
        // A single water block counts only with water directly above or below, so a one-deep
        // puddle never qualifies.
        return water(l, p) && (water(l, p.m_7495_()) || water(l, p.m_7494_()));
    }

    /** Whether the player is in water at least two deep, probed 0.3 above their feet. */
    public static boolean inPool(Player p) {
        Level l = p.m_9236_();
        BlockPos b = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() + 0.3, p.m_20189_());
        return water(l, b) && (water(l, b.m_7495_()) || water(l, b.m_7494_()));
    }

    /** Whether there is water at least two deep within {@code r} blocks around
     *  the player's feet. */
    private static boolean nearWater(Player p, int r) {
        Level l = p.m_9236_();
        int fy = Mth.m_14107_(p.m_20186_() + 0.2);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) for (int dy = -1; dy <= 0; dy++) {
            m.m_122178_(Mth.m_14107_(p.m_20185_()) + dx, fy + dy, Mth.m_14107_(p.m_20189_()) + dz);
            // Each probe needs water in the cell and in the one below, the same two-deep rule as
            // poolWater.
            if (water(l, m) && water(l, m.m_7495_())) return true;
        }
        return false;
    }

    private static int surfaceOf(Level l, BlockPos w) {
        BlockPos.MutableBlockPos m = w.m_122032_();
        // Climbs at most 12 blocks; a taller column reports a surface 12 above the start.
        for (int i = 0; i < 12 && water(l, m.m_7494_()); i++) m.m_122184_(0, 1, 0);
        return m.m_123342_();
    }

    private static int bottomOf(Level l, BlockPos w) {
        BlockPos.MutableBlockPos m = w.m_122032_();
        // Descends at most 12 blocks, the same cap as surfaceOf.
        for (int i = 0; i < 12 && water(l, m.m_7495_()); i++) m.m_122184_(0, -1, 0);
        return m.m_123342_();
    }

    /** Water all along a straight line between two points at the surface:
     *  the same pool, not two pools separated by deck. */
    private static boolean samePool(Level l, Vec3 a, Vec3 b, int surface) {
        double dx = b.f_82479_ - a.f_82479_, dz = b.f_82481_ - a.f_82481_;
        // Samples every half block along the line, at least one step, so a single block of deck
        // between two pools is still hit; a 3.2 block gap gives n = 7 and eight probes counting
        // both ends.
        int n = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) * 2.0));
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            // All probes sit at surface + 0.5, the water block at the surface height, so one
            // shallower patch along the line also counts as a break.
            if (!water(l, BlockPos.m_274561_(a.f_82479_ + dx * u, surface + 0.5, a.f_82481_ + dz * u))) return false;
        }
        return true;
    }

    /** Water at his centre and at all four corners of his body. */
    private boolean swimmable(double x, double y, double z) {
        Level l = m_9236_();
        BlockPos s = BlockPos.m_274561_(x, y + 0.5, z);
        return water(l, s)
                && water(l, BlockPos.m_274561_(x + 0.45, y + 0.5, z + 0.45))
                && water(l, BlockPos.m_274561_(x - 0.45, y + 0.5, z + 0.45))
                && water(l, BlockPos.m_274561_(x + 0.45, y + 0.5, z - 0.45))
                && water(l, BlockPos.m_274561_(x - 0.45, y + 0.5, z - 0.45));
    }

    /** Remembers the surface and floor heights of the pool around {@code w}. */
    private void learnPool(BlockPos w) {
        surfaceY = surfaceOf(m_9236_(), w);
        bottomY = bottomOf(m_9236_(), w);
    }

    /** Picks the deck tile to dive from: standable and clear, with pool water one
     *  and two blocks out that belongs to the player's pool. Scores favour tiles
     *  near him and water near the player. Returns whether one was found. */
    private boolean findEdge(ServerLevel level, ServerPlayer p) {
        BlockPos pw = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() + 0.3, p.m_20189_());
        int surf = surfaceOf(level, pw);
        Vec3 inPool = new Vec3(p.m_20185_(), surf + 0.5, p.m_20189_());

        BlockPos best = null;
        Direction bestDir = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++) {
            m.m_122178_(pw.m_123341_() + dx, surf + 1, pw.m_123343_() + dz);
            if (!Transfer.standable(level, m)) continue;
            if (!clear(level, m, 4)) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos w2 = m.m_5484_(d, 2).m_7495_();
                if (!poolWater(level, m.m_121945_(d).m_7495_())) continue;
                if (!poolWater(level, w2)) continue;
                if (!samePool(level, Vec3.m_82512_(w2), inPool, surf)) continue;
                // Distance from him counts fully and distance of the water to the player counts at
                // 0.4, so a near edge wins unless a farther one puts him much closer to the
                // player.
                double score = Vec3.m_82539_(m).m_82554_(m_20182_())
                        + 0.4 * Vec3.m_82512_(w2).m_82554_(inPool);
                if (score < bestScore) {
                    bestScore = score;
                    // The mutable position is copied into an immutable one, since m is moved on
                    // the next loop pass.
                    best = m.m_7949_();
                    bestDir = d;
                }
            }
        }
        edgeStand = best;
        edgeDir = bestDir;
        // edgeAge restarts at zero even when nothing was found, so standTick searches again after
        // 40 more ticks.
        edgeAge = 0;
        return best != null;
    }

    /** Picks where to climb out: a water column of this pool next to a dry,
     *  standable and clear rim, scored by closeness of the rim to {@code toward}
     *  and of the column to him. Returns whether one was found. */
    private boolean findClimb(ServerLevel level, Vec3 toward) {
        BlockPos here = BlockPos.m_274561_(m_20185_(), surfaceY + 0.5, m_20189_());
        Vec3 surf = new Vec3(m_20185_(), surfaceY + 0.5, m_20189_());
        BlockPos best = null;
        Direction bestDir = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            m.m_122178_(here.m_123341_() + dx, surfaceY, here.m_123343_() + dz);
            if (!poolWater(level, m)) continue;
            if (!samePool(level, Vec3.m_82512_(m), surf, surfaceY)) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos rim = m.m_121945_(d);
                if (water(level, rim) || !Transfer.standable(level, rim.m_7494_())) continue;
                if (!clear(level, rim.m_7494_(), 4)) continue;
                // Closeness of the rim to the target counts fully and distance of the column from
                // him at half weight.
                double score = Vec3.m_82512_(rim).m_82554_(toward)
                        + 0.5 * Vec3.m_82512_(m).m_82554_(surf);
                if (score < bestScore) {
                    bestScore = score;
                    // the floor of the water column he climbs from.
                    best = new BlockPos(m.m_123341_(), bottomY, m.m_123343_());
                    bestDir = d;
                }
            }
        }
        climbWater = best;
        climbDir = bestDir;
        return best != null;
    }

    // --- perception ------------------------------------------------------------

    /** Where his head is, for line-of-sight checks: up on the chair, forward
     *  while swimming, or at standing height. */
    private Vec3 headPos() {
        int s = actorState();
        Vec3 f = Vec3.m_82498_(0, m_146908_());
        // Seated, the head is SEATED_EYE up and SEATED_BACK behind his facing, the same spot
        // trySpawn checks.
        if (seated(s)) return m_20182_().m_82520_(0, SEATED_EYE, 0).m_82546_(f.m_82490_(SEATED_BACK));
        if (s == SWIM || s == GRAB) return m_20182_().m_82520_(0, 0.5, 0).m_82549_(f.m_82490_(1.4));
        return m_20182_().m_82520_(0, 3.0, 0);
    }

    private boolean canSee(ServerPlayer p, double maxDist) {
        Vec3 h = headPos();
        return p.m_146892_().m_82554_(h) < maxDist && hasClearLine(h, p.m_146892_());
    }

    /** Players in creative or spectator mode are never hurt or caught. */
    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    private void lookAt(ServerPlayer p, float speed) {
        // seated, his head is higher than his eye height, so lower the target to match.
        double drop = seated(actorState()) ? SEATED_EYE - m_20192_() : 0.0;
        m_21563_().m_24950_(p.m_20185_(), p.m_20188_() - drop, p.m_20189_(),
                speed, 20.0F);
    }

    /** Looks straight ahead along his facing. */
    private void lookFront(float speed) {
        Vec3 f = Vec3.m_82498_(0, m_146908_());
        m_21563_().m_24950_(m_20185_() + f.f_82479_ * 8, m_20188_(), m_20189_() + f.f_82481_ * 8,
                speed, 10.0F);
    }

    private boolean headCentered() {
        // head turned less than 6 degrees from the body.
        return Math.abs(Mth.m_14177_(f_20885_ - f_20883_)) < 6.0F;
    }

    private void sound(String name, double y, float volume) {
        m_9236_().m_6263_(null, m_20185_(), m_20186_() + y, m_20189_(),
                ModSounds.get("lifeguard." + name), SoundSource.HOSTILE, volume,
                0.96F + f_19796_.m_188501_() * 0.08F);
    }

    // --- the brain ---------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;

        // without an owner in the first ticks, adopt the nearest player.
        if (ownerId() == null && f_19797_ < 5) {
            Player near = level.m_45930_(this, 48);
            if (near != null) setOwner(near);
        }

        ServerPlayer p = ownerPlayer();
        // He is removed when his owner is gone, in another level or over 96 blocks away; squared
        // distance avoids a square root.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 96.0 * 96.0) {
            m_146870_();
            return;
        }

        // below the set's fall limit he is removed.
        SetGenerator g = Sets.generator(level);
        if (g != null && m_20186_() < g.layout.fallLimit()) {
            m_146870_();
            return;
        }

        int s = actorState();

        if (s == EMPTY) { emptyChair(level); return; }

        // in the water or on the chair he is placed directly: no collision in
        // the water and no gravity in either.
        boolean wetNow = wet(s);
        // No clipping in water lets the AI place him freely through the pool.
        this.f_19794_ = wetNow;
        this.m_20242_(wetNow || seated(s));

        // --- cooldowns ---
        if (whistleCd > 0) whistleCd--;
        if (shoveCd > 0) shoveCd--;
        if (edgeCd > 0) edgeCd--;
        edgeAge++;
        // The warning count resets after 1200 ticks, a minute, with no new warning.
        if (f_19797_ - lastWarning > 1200) warnings = 0;

        // --- one scan for everything the beats read ---
        if (--scanTick <= 0) {
            scanTick = 5;
            seen = canSee(p, 48.0);
            pInPool = inPool(p);
            // near the water: within two blocks, or four while sprinting.
            pNearWater = !pInPool && (nearWater(p, 2) || (p.m_20142_() && nearWater(p, 4)));
            // lastSeen updates when he sees the player or the player sees him.
            if (seen || seenBy(p, 48.0, 0.55)) lastSeen = f_19797_;
        }

        // long out of contact with the player while idle: leave with the chair.
        if (f_19797_ - lastSeen > 6000 && (s == PERCH || s == WATCH || s == STAND)) {
            discardAll(level);
            return;
        }

        // dripping after climbing out.
        if (dripTicks > 0 && --dripTicks % 3 == 0) {
            level.m_8767_(ParticleTypes.f_123803_, m_20185_(),
                    m_20186_() + 0.4 + f_19796_.m_188500_() * 2.6, m_20189_(),
                    1, 0.25, 0.3, 0.25, 0);
        }

        // --- pending state: stop and face front before entering it ---
        if (pending >= 0) {
            m_21573_().m_26573_();
            lookFront(4.0F);
            // The wait ends when the head is centred or after 30 ticks; callers set pendingTicks
            // to 30 to enter on the next tick, 20 or 22 for a shorter wait, and 0 for the full
            // wait.
            if (++pendingTicks > 30 || headCentered()) {
                int next = pending;
                pending = -1;
                enter(next);
            }
            // While a state is pending no other behaviour runs this tick.
            return;
        }

        switch (s) {
            case PERCH, WATCH -> perchTick(level, p);

            case WHISTLE_PERCH -> {
                lookAt(p, 2.0F);
                if (stateTicks == 16) sound("whistle", 4.0, 1.0F);
                if (stateTicks >= WHISTLE_PERCH_T) setActorState(WATCH);
            }

            case DESCEND -> {
                if (stateTicks == 4) sound("creak", 2.5, 0.9F);
                if (stateTicks >= DESCEND_T) {
                    // he leaves the empty chair behind.
                    spawnEmptyChair(level, p);
                    setActorState(STAND);
                }
            }

            default -> {
                switch (s) {
                    case ASCEND -> { if (stateTicks >= ASCEND_T) setActorState(PERCH); }
                    case DIVE_CHAIR -> diveTick(level, p, CHAIR_FROM, CHAIR_TO,
                            6, SHOVE_T, DIVE_CHAIR_T);
                    case STAND -> standTick(level, p);
                    case WHISTLE -> {
                        lookAt(p, 3.0F);
                        faceTowards(p.m_20182_(), 3.0F);
                        if (stateTicks == 15) sound("whistle", 2.8, 1.0F);
                        if (stateTicks >= WHISTLE_T) setActorState(STAND);
                    }
                    case SHOVE -> shoveTick(level, p);
                    case DIVE -> diveTick(level, p, DIVE_FROM, DIVE_TO, 5,
                            GRAB_T - 7, DIVE_T);

                    // --- in the water ---
                    case SWIM -> swimTick(level, p);
                    case GRAB -> grabTick(level, p);
                    case TREAD -> treadTick(level, p);
                    case GRAB_EDGE -> grabEdgeTick(level, p);
                    case CLIMB_OUT -> climbTick(level, p);
                }
            }
        }
    }

    private void enter(int s) {
        goalTicks = 0;
        switch (s) {
            case DIVE_CHAIR -> {
                // diving from the chair leaves it empty behind him.
                if (m_9236_() instanceof ServerLevel sl) spawnEmptyChair(sl, ownerPlayer());
                // The dive runs two blocks ahead along his current facing, the same two blocks
                // chairFacing and perchTick checked for pool water.
                startDive(m_20182_(), Direction.m_122364_(m_146908_()));
            }
            case DIVE -> startDive(m_20182_(), Direction.m_122364_(m_146908_()));
            default -> {}
        }
        setActorState(s);
    }

    private void warn(boolean seatedNow) {
        // Next whistle after 140 to 199 ticks.
        whistleCd = 140 + f_19796_.m_188503_(60);
        warnings++;
        lastWarning = f_19797_;
        pending = seatedNow ? WHISTLE_PERCH : WHISTLE;
        pendingTicks = 30;
    }

    private void perchTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        // 40 * 40 is compared to a squared distance, so fairCall means seen within 40 blocks.
        boolean fairCall = seen && m_20280_(p) < 40 * 40;

        if (fairCall) {
            lookAt(p, 2.2F);
            if (actorState() != WATCH) setActorState(WATCH);
        } else {
            lookFront(1.5F);
            // Returns to PERCH only after 100 ticks in WATCH with the head back in line.
            if (actorState() == WATCH && stateTicks > 100 && headCentered())
                setActorState(PERCH);
        }

        // the player is in a pool: dive straight from the chair if the water in
        // front of it is the same pool, otherwise climb down and walk there.
        if (pInPool) {
            // The dive target is two blocks ahead along the chair's facing, one below, as
            // chairFacing required.
            BlockPos front = BlockPos.m_274446_(m_20182_()).m_5484_(Direction.m_122364_(chairYaw), 2).m_7495_();
            if (poolWater(level, front)) {
                int surf = surfaceOf(level, front);
                if (samePool(level, Vec3.m_82512_(front),
                        new Vec3(p.m_20185_(), surf + 0.5, p.m_20189_()), surf)) {
                    pending = DIVE_CHAIR;
                    pendingTicks = 0;
                    return;
                }
            }
            goal = GOAL_POOL;
            pending = DESCEND;
            pendingTicks = 0;
            return;
        }

        if (pNearWater && seen && whistleCd <= 0 && stateTicks > 20) {
            if (warnings < 3) {
                // up to three warnings; they reset after a minute without one.
                warn(true);
            } else {
                // warnings ignored: climb down and go after the player.
                goal = GOAL_STALK;
                pending = DESCEND;
                pendingTicks = 0;
            }
        }
    }

    // --- chair handoff ------------------------------------------------------------

    private void spawnEmptyChair(ServerLevel level, @Nullable ServerPlayer p) {
        // only a guard that owns a chair leaves one behind.
        if (!hasChair) return;
        LifeguardEntity e = ModEntities.LIFEGUARD.get().m_20615_(level);
        if (e == null) return;
        e.m_7678_(chairPos.f_82479_, chairPos.f_82480_, chairPos.f_82481_, chairYaw, 0);
        e.lockYaw(chairYaw);
        e.chairPos = chairPos;
        e.chairYaw = chairYaw;
        e.setOwner(p);
        e.setActorState(EMPTY);
        level.m_7967_(e);
    }

    private void takeChairBack(ServerLevel level) {
        for (LifeguardEntity e : level.m_6443_(LifeguardEntity.class,
                new AABB(chairPos, chairPos).m_82400_(2.0),
                e1 -> e1 != this && e1.actorState() == EMPTY
                        && Objects.equals(e1.ownerId(), ownerId()))) {
            e.m_146870_();
        }
    }

    // removes him along with his empty chair.
    private void discardAll(ServerLevel level) {
        if (hasChair) takeChairBack(level);
        m_146870_();
    }

    // the empty chair removes itself once no guard of the same owner has been
    // nearby for about ten seconds, checked every two seconds.
    private void emptyChair(ServerLevel level) {
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        // Runs one tick in 40, so keeperGone grows by 40 each check and hits 200 after five checks
        // without a keeper.
        if (f_19797_ % 40 != 0) return;
        boolean keeper = !level.m_6443_(LifeguardEntity.class,
                m_20191_().m_82400_(96.0),
                e -> e != this && e.actorState() != EMPTY
                        && Objects.equals(e.ownerId(), ownerId())).isEmpty();
        keeperGone = keeper ? 0 : keeperGone + 40;
        if (keeperGone >= 200) m_146870_();
    }

    // standing off the chair: go after a player in the pool, shove or warn one
    // nearby, stalk after ignored warnings, otherwise walk back to the chair.
    private void standTick(ServerLevel level, ServerPlayer p) {
        goalTicks++;
        if (seen) lookAt(p, 3.0F);
        boolean unseen = f_19797_ - lastSeen > 6;
        // how long he has been walking without being seen.
        unseenWalk = unseen ? unseenWalk + 1 : 0;

        if (pInPool) {
            goal = GOAL_POOL;
            if (edgeAge > 40 || edgeStand == null) findEdge(level, p);
            if (edgeStand == null) {
                walkTo(p.m_20182_(), SLOW);
                return;
            }
            Vec3 c = Vec3.m_82539_(edgeStand);
            // Horizontal distance only, so a height difference between him and the edge tile does
            // not keep him walking.
            double flat = Math.sqrt(Mth.m_144952_(c.f_82479_ - m_20185_()) + Mth.m_144952_(c.f_82481_ - m_20189_()));
            // unseen for a while and still far off: jump to the edge and dive.
            if (unseenWalk > 60 && flat > 4.0) {
                m_21573_().m_26573_();
                // edgeDir is set together with edgeStand by findEdge, so it is not null once
                // edgeStand is.
                m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, edgeDir.m_122435_(), 0);
                lockYaw(edgeDir.m_122435_());
                enter(DIVE);
                return;
            }
            if (flat < 0.6) {
                m_21573_().m_26573_();
                m_6034_(c.f_82479_, c.f_82480_, c.f_82481_);
                float want = edgeDir.m_122435_();
                m_146922_(Mth.m_14148_(m_146908_(), want, 4.0F));
                // The dive waits until his yaw is within 4 degrees of the edge facing; the 4
                // degree turn step above makes that reachable in one step.
                if (Math.abs(Mth.m_14177_(m_146908_() - want)) < 4.0F) {
                    lockYaw(want);
                    pending = DIVE;
                    // pendingTicks starts at 20, so the stop-and-face wait before the dive lasts
                    // at most 11 ticks before it enters anyway.
                    pendingTicks = 20;
                }
            } else {
                walkTo(c, HURRY);
            }
            return;
        }
        // Once the player has left the pool, the pool goal turns into going back to the chair.
        if (goal == GOAL_POOL) goal = GOAL_CHAIR;

        double d = m_20270_(p);
        // The shove needs the player within 2.3 blocks, seen, catchable and off cooldown; at 2.3
        // to 2.8 the hit in shoveTick can still land.
        if (d < 2.3 && catchable(p) && shoveCd <= 0 && seen) {
            m_21573_().m_26573_();
            pending = SHOVE;
            pendingTicks = 30;
            return;
        }

        if (pNearWater && seen && whistleCd <= 0 && d < 32) {
            m_21573_().m_26573_();
            warn(false);
            return;
        }

        if (goal == GOAL_STALK) {
            // he gives up after 700 ticks or once the player is over 40 blocks away.
            if (goalTicks > 700 || d > 40) { goal = GOAL_CHAIR; return; }
            if (d > 3.2) {
                // speed ramps from SLOW up to RUN over RAMP ticks.
                double t = Math.min(1.0, goalTicks / (double) RAMP);
                // The ramp is quadratic, so early ticks stay slow: at goalTicks 110 t is 0.5 and
                // speed is 0.7 + 2.3 * 0.25 = 1.275, reaching RUN 3.0 at RAMP 220 and staying
                // there.
                double speed = SLOW + (RUN - SLOW) * t * t;
                walkTo(p.m_20182_(), speed);
                // The speed is set again after walkTo because walkTo only repaths every 20 ticks
                // or when idle, and the ramp must reach the current path every tick.
                m_21573_().m_26517_(speed);
            } else {
                m_21573_().m_26573_();
                faceTowards(p.m_20182_(), 2.5F);
            }
            return;
        }

        goal = GOAL_CHAIR;
        Vec3 c = chairPos;
        double flat = Math.sqrt(Mth.m_144952_(c.f_82479_ - m_20185_()) + Mth.m_144952_(c.f_82481_ - m_20189_()));
        // unseen for a while, and the chair is not in view: jump back onto it.
        if (unseenWalk > 80 && flat > 3.0
                && !spotSeen(level, p, c.m_82520_(0, 2.0, 0))) {
            // The empty chair is removed before he appears on it, so the two never show at once.
            takeChairBack(level);
            m_21573_().m_26573_();
            m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, chairYaw, 0);
            lockYaw(chairYaw);
            goal = GOAL_NONE;
            setActorState(PERCH);
            return;
        }
        if (flat < 0.6) {
            m_21573_().m_26573_();
            m_6034_(c.f_82479_, c.f_82480_, c.f_82481_);
            m_146922_(Mth.m_14148_(m_146908_(), chairYaw, 4.0F));
            // The climb up starts only once his yaw is within 4 degrees of the chair's and his
            // head is back in line with his body.
            if (Math.abs(Mth.m_14177_(m_146908_() - chairYaw)) < 4.0F && headCentered()) {
                lockYaw(chairYaw);
                takeChairBack(level);
                goal = GOAL_NONE;
                setActorState(ASCEND);
            } else {
                lookFront(4.0F);
            }
        } else {
            walkTo(c, SLOW);
        }
    }

    private void walkTo(Vec3 c, double speed) {
        // A new path is asked for on ticks 1, 21, 41 and so on of goalTicks, or once the old one
        // is done, not every tick.
        if (goalTicks % 20 == 1 || m_21573_().m_26571_())
            m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, speed);
    }

    // the shove: hurts and knocks back a player close in front of him.
    private void shoveTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        // He turns toward the player only in the first 14 ticks; after that a turn speed of 0
        // holds his aim for the hit on tick 17.
        faceTowards(p.m_20182_(), stateTicks < 14 ? 5.0F : 0.0F);
        lookAt(p, 4.0F);
        if (stateTicks == 17) {
            sound("shove", 2.0, 1.0F);
            Vec3 f = Vec3.m_82498_(0, m_146908_());
            Vec3 to = p.m_20182_().m_82546_(m_20182_());
            // The hit needs the player within 2.8 blocks and in front, a cosine above 0.3, about
            // 73 degrees either side of his facing.
            if (catchable(p) && to.m_82553_() < 2.8 && to.m_82542_(1, 0, 1).m_82541_().m_82526_(f) > 0.3) {
                UsDamage.hurt(p, UsDamage.OUT_OF_DEPTH, 4.0F, this);
                // Knockback takes the direction from the player toward him, which pushes the
                // player away from him.
                p.m_147240_(1.3, m_20185_() - p.m_20185_(), m_20189_() - p.m_20189_());
                p.f_19864_ = true; // tell the client the velocity arrived
            }
        }
        if (stateTicks >= SHOVE_T) {
            shoveCd = 80; // 4 seconds of quiet after.
            setActorState(STAND);
        }
    }

    // --- the dives ----------------------------------------------------------------

    /** Sets up a dive into the water two blocks ahead: learns that pool and aims
     *  for just above its floor. */
    private void startDive(Vec3 from, Direction d) {
        BlockPos w2 = BlockPos.m_274446_(from).m_5484_(d, 2).m_7495_();
        learnPool(w2);
        pathFrom = from;
        // Aims 0.3 above the floor of the water two blocks ahead, centred on that block.
        pathTo = new Vec3(w2.m_123341_() + 0.5, bottomY + 0.3,
                w2.m_123343_() + 0.5);
        swimSpeed = 0.12;
    }

    /** Places him along the straight path between ticks {@code from} and
     *  {@code to} of the current state, eased in and out. */
    private void alongPath(int from, int to) {
        // Progress through the movement window, clamped to 0..1 so ticks before from hold him at
        // pathFrom and ticks after to hold him at pathTo; with DIVE_FROM 20 and DIVE_TO 32, tick
        // 26 gives 0.5, and smoothstep leaves 0.5 unchanged.
        double u = Mth.m_14008_((double) (stateTicks - from) / (to - from), 0.0, 1.0);
        // Smoothstep keeps the start and end speed at zero; u 0.25 becomes 0.15625 and u 0.75
        // becomes 0.84375.
        u = u * u * (3.0 - 2.0 * u); // smoothstep
        Vec3 at = pathFrom.m_82549_(pathTo.m_82546_(pathFrom).m_82490_(u));
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    private void diveTick(ServerLevel level, ServerPlayer p, int from, int to,
                          int whistleAt, int splashAt, int end) {
        m_21573_().m_26573_();
        alongPath(from, to);

        if (stateTicks == whistleAt)
            sound("whistle_long", actorState() == DIVE_CHAIR ? 4.0 : 2.8, 1.0F);
        if (stateTicks == splashAt) {
            Vec3 c = new Vec3(pathTo.f_82479_, surfaceY + 1.0, pathTo.f_82481_);
            level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, ModSounds.get("lifeguard.dive"),
                    SoundSource.HOSTILE, 1.0F, 0.95F + f_19796_.m_188501_() * 0.1F);
            level.m_8767_(ParticleTypes.f_123769_, c.f_82479_, c.f_82480_, c.f_82481_,
                    60, 0.7, 0.1, 0.7, 0.3);
            level.m_8767_(ParticleTypes.f_123795_, c.f_82479_, c.f_82480_ - 1.0, c.f_82481_,
                    30, 0.6, 0.6, 0.6, 0.05);
        }
        if (stateTicks >= end) {
            m_6034_(pathTo.f_82479_, pathTo.f_82480_, pathTo.f_82481_);
            setActorState(SWIM);
        }
    }

    private void swimTick(ServerLevel level, ServerPlayer p) {
        Vec3 here = m_20182_();
        boolean same = pInPool && samePool(level,
                new Vec3(m_20185_(), surfaceY + 0.5, m_20189_()),
                new Vec3(p.m_20185_(), surfaceY + 0.5, p.m_20189_()),
                surfaceY);

        // swims after a player in his pool for at most 600 ticks.
        if (same && stateTicks <= 600) {
            Vec3 f = Vec3.m_82498_(0, m_146908_());
            Vec3 reachPoint = here.m_82520_(0, 0.5, 0).m_82549_(f.m_82490_(1.0));
            if (reachPoint.m_82554_(p.m_20182_().m_82520_(0, 0.4, 0)) < 2.3
                    && catchable(p)) {
                sound("grab", 0.5, 1.0F);
                setActorState(GRAB);
                return;
            }

            // aim a little below the player, kept between the floor and the surface.
            double ty = Mth.m_14008_(p.m_20186_() - 0.6, bottomY + 0.25, surfaceY - 0.9);
            Vec3 target = new Vec3(p.m_20185_(), ty, p.m_20189_());
            faceTowards(target, 9.0F);

            // Swim speed eases in by 0.02 per tick up to SWIM_MAX 0.3; starting from a dive's 0.12
            // it takes 9 ticks to reach full speed.
            swimSpeed = Math.min(SWIM_MAX, swimSpeed + 0.02);
            Vec3 to = target.m_82546_(here);
            double dist = to.m_82553_();
            if (dist > 0.05) {
                // The step is capped at the remaining distance so he never overshoots the target.
                Vec3 step = to.m_82490_(Math.min(swimSpeed, dist) / dist);
                if (!tryMove(here.m_82549_(step))) {
                    // blocked: slide along one axis, else slow down.
                    if (!tryMove(here.m_82520_(step.f_82479_, 0, 0)))
                        if (!tryMove(here.m_82520_(0, 0, step.f_82481_))) swimSpeed *= 0.6;
                }
            }
            if (f_19797_ % 3 == 0)
                level.m_8767_(ParticleTypes.f_123795_, m_20185_(), m_20186_() + 0.6,
                        m_20189_(), 2, 0.4, 0.15, 0.4, 0.02);
            return;
        }
        swimSpeed = 0;
        setActorState(TREAD);
    }

    /** Moves to {@code to} if his whole body would be in water there. */
    private boolean tryMove(Vec3 to) {
        if (!swimmable(to.f_82479_, to.f_82480_, to.f_82481_)) return false;
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        return true;
    }

    private void grabTick(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), stateTicks < 10 ? 6.0F : 0.0F);
        if (stateTicks == 14) {
            Vec3 f = Vec3.m_82498_(0, m_146908_());
            Vec3 reachPoint = m_20182_().m_82520_(0, 0.6, 0).m_82549_(f.m_82490_(1.2));
            level.m_8767_(ParticleTypes.f_123795_, reachPoint.f_82479_, reachPoint.f_82480_, reachPoint.f_82481_,
                    24, 0.6, 0.4, 0.6, 0.1);
            if (catchable(p)
                    && reachPoint.m_82554_(p.m_20182_().m_82520_(0, 0.4, 0)) < 2.6
                    && inPool(p)) {
                caught(level, p);
                return;
            }
        }
        if (stateTicks >= GRAB_T) {
            // missed: swim again if the player is still in the pool.
            swimSpeed = 0.05;
            // The 0.05 swim speed after a miss starts slower than a dive's 0.12.
            setActorState(pInPool ? SWIM : TREAD);
        }
    }

    private void caught(ServerLevel level, ServerPlayer p) {
        Notes.writeQuietly(p, LedgerData.of(p),
                "Subject went into the water at Lane Seven. The Lifeguard went in after them.");
        UsDamage.hurt(p, UsDamage.OUT_OF_DEPTH, 4.0F, this);
        if (p.m_6084_()) Jumpscare.caught(p, this);
    }

    // on the pool floor: swim again if the player is back in his pool, grab at
    // a player on the deck right above, otherwise wade after them or head for a
    // place to climb out.
    private void treadTick(ServerLevel level, ServerPlayer p) {
        goalTicks++;
        lookAt(p, 2.0F);
        // Sinks 0.06 a tick toward the floor and never below it.
        if (m_20186_() > bottomY + 0.01)
            m_6034_(m_20185_(), Math.max(bottomY, m_20186_() - 0.06), m_20189_());

        boolean same = pInPool && samePool(level,
                new Vec3(m_20185_(), surfaceY + 0.5, m_20189_()),
                new Vec3(p.m_20185_(), surfaceY + 0.5, p.m_20189_()),
                surfaceY);
        if (same) {
            climbWater = null;
            swimSpeed = 0.06;
            pending = SWIM;
            pendingTicks = 22;
            return;
        }

        double flat = Math.sqrt(Mth.m_144952_(p.m_20185_() - m_20185_())
                + Mth.m_144952_(p.m_20189_() - m_20189_()));

        // the player stands on the deck just above him.
        if (flat < 2 && p.m_20186_() > surfaceY + 0.8 && p.m_20186_() < surfaceY + 2.6
                && catchable(p) && edgeCd <= 0 && seen) {
            pending = GRAB_EDGE;
            pendingTicks = 30;
            return;
        }

        // counts ticks while the player is far off or away from the water.
        farTicks = (flat > 14 || (!pNearWater && !pInPool)) ? farTicks + 1 : 0;

        // leave the pool when the player is in another one, has been away long
        // enough, or he has been in here too long.
        boolean leave = pInPool || farTicks > 300 || goalTicks > 1800;
        if (leave) {
            // The climb spot is searched again every 100 ticks, since the player may have moved
            // since the last search.
            if (climbWater == null || goalTicks % 100 == 0)
                findClimb(level, pInPool ? p.m_20182_() : chairPos);
            if (climbWater != null) {
                Vec3 c = Vec3.m_82539_(climbWater);
                if (wadeTo(c)) {
                    float want = climbDir.m_122435_();
                    m_146922_(Mth.m_14148_(m_146908_(), want, 3.0F));
                    if (Math.abs(Mth.m_14177_(m_146908_() - want)) < 3.0F) {
                        lockYaw(want);
                        // the climb ends on the deck tile above the rim.
                        BlockPos deck = climbWater.m_121945_(climbDir).m_175288_(surfaceY + 1);
                        pathFrom = c;
                        pathTo = Vec3.m_82539_(deck);
                        pending = CLIMB_OUT;
                        pendingTicks = 0;
                    }
                }
                return;
            }
        }

        wadeTo(new Vec3(p.m_20185_(), bottomY, p.m_20189_()));
    }

    /** One wade step toward {@code c} along the floor; true once there. */
    private boolean wadeTo(Vec3 c) {
        Vec3 to = new Vec3(c.f_82479_ - m_20185_(), 0, c.f_82481_ - m_20189_());
        double d = to.m_82553_();
        // Within 0.12 blocks horizontally counts as arrived; the height of c is ignored and he
        // stays on bottomY.
        if (d < 0.12) return true;

        faceTowards(c, 3.0F);

        // Each wade step is at most WADE 0.05 blocks, so crossing 6 blocks takes 120 ticks.
        Vec3 step = to.m_82490_(Math.min(WADE, d) / d);
        Vec3 here = new Vec3(m_20185_(), bottomY, m_20189_());
        if (!tryMove(here.m_82549_(step))) {
            if (!tryMove(here.m_82520_(step.f_82479_, 0, 0))) tryMove(here.m_82520_(0, 0, step.f_82481_));
        }
        return false;
    }

    private void grabEdgeTick(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), stateTicks < 12 ? 5.0F : 0.0F);
        if (stateTicks == 1) {
            sound("surface", 2.6, 1.0F);
            level.m_8767_(ParticleTypes.f_123769_, m_20185_(), surfaceY + 1.0, m_20189_(),
                    50, 0.8, 0.1, 0.8, 0.3);
        }
        if (stateTicks == 17) sound("grab", 3.0, 1.0F);
        if (stateTicks == 18) {
            double flat = Math.sqrt(Mth.m_144952_(p.m_20185_() - m_20185_())
                    + Mth.m_144952_(p.m_20189_() - m_20189_()));
            // The catch allows 2.5 blocks and up to 2.8 above the surface, a little wider than the
            // range that started the grab.
            if (catchable(p) && flat < 2.5 && p.m_20186_() < surfaceY + 2.8) {
                caught(level, p);
                return;
            }
        }
        if (stateTicks >= GRAB_EDGE_T) {
            // edgeCd 120 keeps him from grabbing at the deck again for six seconds.
            edgeCd = 120;
            setActorState(TREAD);
        }
    }

    private void climbTick(ServerLevel level, ServerPlayer p) {
        alongPath(CLIMB_FROM, CLIMB_TO);
        if (stateTicks == 10) {
            sound("surface", 2.5, 1.0F);
            level.m_8767_(ParticleTypes.f_123769_, pathFrom.f_82479_, surfaceY + 1.0, pathFrom.f_82481_,
                    40, 0.6, 0.1, 0.6, 0.25);
        }
        if (stateTicks >= CLIMB_T) {
            m_6034_(pathTo.f_82479_, pathTo.f_82480_, pathTo.f_82481_);
            // Collision and gravity are restored here because the climb ends out of the water,
            // before the next tick's wet check.
            f_19794_ = false;
            m_20242_(false);
            dripTicks = 500;
            climbWater = null;
            goal = pInPool ? GOAL_POOL : GOAL_CHAIR;
            // Setting edgeAge over 40 makes standTick look for a new edge on its next run.
            edgeAge = 1000;                      // forces a fresh edge search
            setActorState(STAND);
        }
    }

    // --- save -------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128347_("ChairX", chairPos.f_82479_);
        tag.m_128347_("ChairY", chairPos.f_82480_);
        tag.m_128347_("ChairZ", chairPos.f_82481_);
        tag.m_128350_("ChairYaw", chairYaw);
        tag.m_128379_("HasChair", hasChair);
        tag.m_128405_("Warnings", warnings);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        chairPos = new Vec3(tag.m_128459_("ChairX"), tag.m_128459_("ChairY"), tag.m_128459_("ChairZ"));
        chairYaw = tag.m_128457_("ChairYaw");
        hasChair = tag.m_128471_("HasChair");
        warnings = tag.m_128451_("Warnings");
        // lastSeen is reset to 0 after loading so the contact timeout counts from the world's tick
        // counter rather than a saved value.
        lastSeen = 0;
        int s = actorState();
        // states in progress resume from a settled one: seated ones as PERCH,
        // standing ones as STAND, wet ones as TREAD if he is still in water.
        if (s == DESCEND || s == ASCEND || s == WATCH || s == WHISTLE_PERCH) {
            setActorState(PERCH);
        } else if (s == WHISTLE || s == SHOVE) {
            setActorState(STAND);
        } else if (wet(s)) {
            BlockPos b = m_20183_();
            // He resumes in water only if his block or the one above is water; the surface and
            // floor are learned again from it.
            if (water(m_9236_(), b) || water(m_9236_(), b.m_7494_())) {
                learnPool(water(m_9236_(), b) ? b : b.m_7494_());
                setActorState(TREAD);
            } else {
                setActorState(STAND);
            }
        }
    }

}
