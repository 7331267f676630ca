package com.taltanex.entity.leading_lady;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Leading Lady. She sings on a stage near her owner until her line runs out. If the
 * owner sat still in the seats watching, the house applauds and she takes a bow; otherwise
 * she steps down and walks after them.
 */
public class LeadingLadyEntity extends UsActor {

    // States.
    public static final int PERFORM   = 0;
    public static final int FINAL     = 1;
    public static final int BOW       = 2;
    public static final int STEP_DOWN = 3;
    public static final int ADVANCE   = 4;
    public static final int REACH     = 5;
    public static final int RETURN    = 6;

    private static final int FINAL_TICKS = 80;
    private static final int NOTE_AT = 17;
    private static final int BOW_TICKS = 112;

    private static final int STEP_DOWN_TICKS = 56;
    private static final int STRIKE_AT = 22;
    private static final int REACH_TICKS = 34;

    private static final double HEAR = 40;
    private static final double REACH_DIST = 2.3;
    /** How close the owner must still be when her reach lands. */
    private static final double GRASP = 3.4;

    /** Ticks of attentive audience needed for applause. */
    private static final int APPLAUSE = 30;
    private static final int STILL = 10;

    /** Advance speed when she first steps down. */
    private static final double SLOW = 0.9;
    /** Advance speed once the crescendo is reached. */
    private static final double FAST = 1.15;
    private static final int CRESCENDO = 240;

    private static final float DAMAGE = 7;

    private BlockPos mark = BlockPos.f_121853_;
    private float markYaw;
    private int line;
    /** How much singing it takes to reach the final note. */
    private int lineLength = 600;
    private int unseen;
    private int lostSight;
    private int failedPaths;
    /** Ticks of audience attention built up toward applause. */
    private int clapping;
    /** How many ticks the owner has stood still. */
    private int stillTicks;

    private boolean seated;
    private boolean seesYou;
    @Nullable private Vec3 lastSeenAt;
    /** Ticks until her next approach sound while advancing. */
    private int nextHum = 60;

    public LeadingLadyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "leading_lady"; }

    @Override
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() {
                // While she stands on her mark, her body keeps the mark's facing.
                if (!onMarkState(actorState())) super.m_8121_();
            }
        };
    }

    /** The states in which she stands on her mark. */
    private static boolean onMarkState(int state) {
        return state == PERFORM || state == FINAL || state == BOW;
    }

    /** Her head follows the owner in every state but the bow. */
    public static boolean tracksHead(int state) {
        return state != BOW;
    }

    /** How far her body may turn per tick in each state. */
    @Override
    protected float maxBodyTurn() {
        return switch (actorState()) {
            case STEP_DOWN -> 3f;
            case ADVANCE, RETURN -> 5f;
            case REACH -> 8f;
            default -> 2f;
        };
    }

    public int m_8085_() { return 80; }

    /** Walking pace in blocks per second, used to time the walk animations. */
    @Override
    protected double strideBlocksPerSecond() {
        return switch (actorState()) {
            case ADVANCE, RETURN -> 3.5;
            default -> 0;
        };
    }

    @Override protected double renderReach() { return 96; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        RawAnimation turn = switch (actorState()) {
            case ADVANCE -> {
                state.getController().setAnimationSpeed(gaitSpeed());
                yield loop("walk");
            }
            case RETURN -> {
                state.getController().setAnimationSpeed(gaitSpeed());
                yield loop("walk_off");
            }
            case STEP_DOWN -> thenLoop("step_down", "walk");
            case REACH -> hold("reach");
            case FINAL -> hold("final_note");
            case BOW -> hold("bow");
            default -> loop("sing");
        };
        return turn;
    }

    // ---- Invulnerability, with one exception. --------------------------------------------

    @Override
    public boolean m_6673_(DamageSource source) {
        // Only damage in the bypass-invulnerability tag can reach her; for every other source this
        // returns true.
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    @Override public boolean m_6094_() { return false; }

    /** She takes no damage. Her owner striking her mid-song ends her line early. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage that bypasses invulnerability goes through the normal path, so only that kind can
        // hurt or kill her.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        if (source.m_7639_() instanceof ServerPlayer player
                && player.m_20148_().equals(ownerId())) {
            if (actorState() == PERFORM) {
                // Striking her while she sings jumps the line to its end, so the next tick moves
                // her to the final note; Math.max keeps a line already past its length from being
                // shortened.
                line = Math.max(line, lineLength);
            }
        }
        // Every other hit is absorbed, whoever struck and whatever the state.
        return false;
    }

    // ---- Finding her. ---------------------------------------------------------------------

    /** She performs for one audience at a time. */
    public static int wanted() { return 1; }

    /** Places her on a stage near the owner, out of their view. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        if (owner.m_5833_()) {
            return false;
        }
        // Only one per owner nearby.
        if (!level.m_6443_(LeadingLadyEntity.class, owner.m_20191_().m_82400_(112),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) {
            return false;
        }

        Spot spot = findSpot(level, owner, random, 16, HEAR);
        if (spot == null) {
            return false;
        }
        LeadingLadyEntity lady = ModEntities.LEADING_LADY.get().m_20615_(level);
        if (lady == null) {
            return false;
        }
        lady.m_7678_(spot.at().m_123341_() + 0.5, spot.at().m_123342_(), spot.at().m_123343_() + 0.5,
                spot.yaw(), 0.0F);
        lady.lockYaw(spot.yaw());
        lady.mark = spot.at();
        lady.markYaw = spot.yaw();
        lady.setOwner(owner);
        lady.m_6518_(level, level.m_6436_(spot.at()), MobSpawnType.EVENT, null, null);
        lady.setActorState(PERFORM);
        lady.newLine(random);
        level.m_7967_(lady);
        return true;
    }

    /**
     * A mark on the stage and which way is front.
     *
     * @param at       the block she stands in, with stage boards beneath it
     * @param yaw      her facing there, toward the nearest edge of the boards
     */
    private record Spot(BlockPos at, float yaw) {}

    /**
     * Picks a spot on the stage between near and far blocks from the player, out of their
     * view and away from other Leading Ladies, preferring marks about four blocks from an
     * edge. Returns null if nothing fits.
     */
    @Nullable
    private static Spot findSpot(ServerLevel level, ServerPlayer player, RandomSource random,
                                 double near, double far) {
        Block planks = stageBlock(level);
        if (planks == null) {
            return null;
        }

        Spot best = null;
        int bestScore = -1;

        for (int attempt = 0; attempt < 40; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2;
            double dist = near + random.m_188500_() * (far - near);
            BlockPos at = boardsNear(level, planks,
                    Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist), player.m_146904_(),
                    Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist));
            if (at == null || inView(level, player, at)) {
                continue;
            }
            // No mark within 24 blocks of any Leading Lady, whoever owns her.
            if (!level.m_45976_(LeadingLadyEntity.class, new AABB(at).m_82400_(24)).isEmpty()) {
                continue;
            }

            Direction front = null;
            int open = 99;
            for (Direction side : Direction.Plane.HORIZONTAL) {
                int bare = edgeOf(level, planks, at, side);
                if (bare < open) {
                    open = bare;
                    front = side;
                }
            }
            // Marks with no drop within two to seven blocks are skipped, so she always has a
            // short, walkable way down off the front.
            if (front == null || open < 2 || open > 7) {
                continue;
            }

            // Marks four blocks from an edge score 10 plus up to 2; each block off four costs 3,
            // so 3 or 5 scores 7 to 9 and 2 or 6 scores 4 to 6.
            int score = 10 - Math.abs(open - 4) * 3 + random.m_188503_(3);
            if (score > bestScore) {
                best = new Spot(at, front.m_122435_());
                bestScore = score;
            }
            // Good enough after a fair number of tries.
            if (bestScore >= 9 && attempt >= 10) {
                return best;
            }
        }
        return best;
    }

    /** The set's stage block, or null when there is no set generator. */
    @Nullable
    private static Block stageBlock(ServerLevel level) {
        var set = Sets.generator(level);
        return set == null ? null : set.spec.block("stage", Blocks.f_50745_.m_49966_()).m_60734_();
    }

    /** Boards under a column, searched at and around the given height. */
    @Nullable
    private static BlockPos boardsNear(ServerLevel level, Block planks, int x, int aroundY, int z) {
        // Heights are tried nearest first, alternating up and down, then skipping to six above and
        // below.
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4, 6, -6}) {
            BlockPos at = new BlockPos(x, aroundY + dy, z);
            if (Transfer.standable(level, at) && level.m_8055_(at.m_7495_()).m_60713_(planks)
                    && clear(level, at.m_6630_(2))) {
                return at;
            }
        }
        return null;
    }

    /**
     * Walking out from her mark, how many blocks until the boards drop away into open air;
     * 99 if the way is blocked, unloaded, or no edge is within reach.
     */
    private static int edgeOf(ServerLevel level, Block planks, BlockPos at, Direction d) {
        for (int k = 1; k <= 9; k++) {
            BlockPos step = at.m_5484_(d, k);
            if (!level.m_46749_(step) || !clear(level, step) || !clear(level, step.m_7494_())) {
                return 99;
            }
            BlockState under = level.m_8055_(step.m_7495_());
            if (!under.m_60713_(planks)) {
                // The first step off the boards counts as an edge only when the block under it is
                // open air; a step onto some other solid block returns 99 and that side is not
                // used as her front.
                return clear(level, step.m_7495_()) ? k : 99;
            }
        }
        return 99;
    }

    private static boolean clear(ServerLevel level, BlockPos pos) {
        return level.m_46749_(pos) && level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private static boolean inView(ServerLevel level, ServerPlayer player, BlockPos at) {
        Vec3 eye = player.m_146892_();
        Vec3 feet = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1.5, at.m_123343_() + 0.5);
        Vec3 head = feet.m_82520_(0, 1.3, 0);
        boolean sees = clearLine(level, player, eye, feet) || clearLine(level, player, eye, head);
        if (!sees) {
            return false;
        }
        Vec3 to = feet.m_82546_(eye).m_82541_();
        // Visible means a clear ray to her feet or head and either a facing dot above -0.2, which
        // takes in nearly everything up to slightly behind the player, or within 24 blocks
        // whatever the facing.
        return player.m_20252_(1.0F).m_82526_(to) > -0.2 || eye.m_82554_(feet) < 24;
    }

    private static boolean clearLine(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE,
                player)).m_6662_() == HitResult.Type.MISS;
    }

    private void newLine(RandomSource random) {
        line = 0;
        // Line length falls in 520 to 819, since the random bound of 300 is exclusive.
        lineLength = 520 + random.m_188503_(300);
    }

    // ---- The show. ------------------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ServerPlayer player = ownerPlayer();
        // She is removed when the owner is gone, in another level, or more than 112 blocks away;
        // squared distance is compared against 112 squared.
        if (player == null || player.m_9236_() != level || m_20280_(player) > 112 * 112d) {
            // With no owner at all she survives her first 40 ticks, leaving time for the owner to
            // resolve after spawning or loading.
            if (player != null || f_19797_ > 40) {
                m_146870_();
            }
            return;
        }

        SetGenerator set = Sets.generator(level);
        // Below the layout's fall limit, or without a set generator, she is removed.
        if (set == null || m_20186_() < set.layout.fallLimit()) {
            m_146870_();
            return;
        }

        int state = actorState();
        watch(level, player);

        // Despawn after five minutes unseen while she is still performing.
        if (f_19797_ % 20 == 0) {
            // Checked once a second, so each unseen check adds 20 ticks; 6000 ticks is five
            // minutes at 20 ticks per second.
            unseen = seenBy(player, HEAR + 24, 0.5) ? 0 : unseen + 20;
            if (state == PERFORM && unseen > 6000) {
                m_146870_();
                return;
            }
        }

        switch (state) {
            case PERFORM -> perform(level, player);
            case FINAL -> finalNote(level, player);
            case BOW -> bow(level, player);
            case STEP_DOWN -> stepDown(level, player);
            case ADVANCE -> advance(level, player);
            case REACH -> reach(level, player);
            case RETURN -> walkOff(level, player);
            default -> setActorState(PERFORM);
        }
    }

    /**
     * Tracks whether the owner is standing still, visible to her and in the seats,
     * and turns her head toward them.
     */
    private void watch(ServerLevel level, ServerPlayer player) {
        Vec3 now = player.m_20182_();
        if (lastSeenAt != null) {
            double dx = now.f_82479_ - lastSeenAt.f_82479_;
            double dz = now.f_82481_ - lastSeenAt.f_82481_;
            // Still means under 0.02 blocks of horizontal movement, since 0.0004 is 0.02 squared,
            // and under 0.05 vertically since the last tick; any larger move resets the count to
            // 0.
            stillTicks = dx * dx + dz * dz < 0.0004 && Math.abs(now.f_82480_ - lastSeenAt.f_82480_) < 0.05
                    ? stillTicks + 1 : 0;
        }
        lastSeenAt = now;

        // Line-of-sight raycasts run every fifth tick and the seat check every fourth, so seesYou
        // and seated can lag the owner by a few ticks.
        if (f_19797_ % 5 == 0) {
            seesYou = !player.m_20145_()
                    && m_20280_(player) < 48 * 48
                    && hasClearLine(m_146892_(), player.m_146892_());
        }

        if (f_19797_ % 4 == 0) {
            seated = inTheSeats(level, player);
        }

        if (seesYou && tracksHead(actorState())) {
            m_21563_().m_24960_(player, 3.0F, 3.0F);
        }
    }

    /** Your audience. Seated, still, and with your eyes on her. */
    private boolean audience(ServerPlayer player) {
        if (!seesYou || !seated || stillTicks < STILL) {
            return false;
        }
        // The aim point is two blocks above her feet, near her head; a dot product above 0.5 means
        // the owner looks within about 60 degrees of it.
        Vec3 to = m_20182_().m_82520_(0, 2, 0).m_82546_(player.m_146892_()).m_82541_();
        return player.m_20252_(1.0F).m_82526_(to) > 0.5;
    }

    /**
     * Are you in the audience: on a seat, standing on one, or right beside one.
     *
     * The seat is the set's "seat" block; without a set generator any stairs count.
     */
    private static boolean inTheSeats(ServerLevel level, ServerPlayer player) {
        SetGenerator set = Sets.generator(level);
        Block seat = set == null ? null
                : set.spec.block("seat", Blocks.f_50270_.m_49966_()).m_60734_();
        BlockPos feet = player.m_20183_();

        if (isSeat(level, feet, seat) || isSeat(level, feet.m_7495_(), seat)) {
            return true;
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (isSeat(level, feet.m_121945_(d), seat)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSeat(ServerLevel level, BlockPos pos, @Nullable Block seat) {
        BlockState state = level.m_8055_(pos);
        return seat != null ? state.m_60713_(seat) : state.m_60734_() instanceof StairBlock;
    }

    /** Are you on the stage boards, within ten blocks of her. */
    private boolean onHerStage(ServerLevel level, ServerPlayer player) {
        Block planks = stageBlock(level);
        return planks != null && level.m_8055_(player.m_20183_().m_7495_()).m_60713_(planks)
                && m_20280_(player) < 100;
    }

    // ---- PERFORM: the song. --------------------------------------------------------------

    private void perform(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        holdMark(2);

        // The line runs faster the less the owner behaves like an audience.
        if (seesYou && m_20280_(player) < 40 * 40 && !player.m_5833_()) {
            // Standing on her stage counts eight per tick; a seated, still, watching audience one;
            // merely still two; anything else three. A 600-tick line thus lasts 600 ticks for a
            // perfect audience but 75 for someone on the stage.
            if (onHerStage(level, player)) {
                line += 8;
            } else if (audience(player)) {
                line += 1;
            } else if (stillTicks >= STILL) {
                line += 2;
            } else {
                line += 3;
            }
        }

        if (line >= lineLength) {
            clapping = 0;
            setActorState(FINAL);
            return;
        }

        // Long unseen and far away: move to a fresh mark nearer the owner.
        if (stateTicks % 100 == 50 && unseen > 900 && m_20280_(player) > 44 * 44) {
            relocate(level, player);
        }
    }

    // ---- FINAL: the last note. -----------------------------------------------------------

    private void finalNote(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        holdMark(2);

        if (stateTicks == NOTE_AT) {
            cue(level, "leading_lady.final_note", 4.0F);
        }

        // Builds by one each tick you are an audience, drains by two otherwise.
        clapping = audience(player) ? clapping + 1 : Math.max(0, clapping - 2);

        if (stateTicks < FINAL_TICKS) {
            return;
        }

        // Applause needs 30 counted ticks by the end of the 80-tick final note; since misses drain
        // two each, the audience must watch for most of the note.
        if (clapping >= APPLAUSE) {
            applause(level, player);
            return;
        }

        PlayerLedger ledger = LedgerData.of(player);
        if (ledger.observe("leading_lady", "stepped_down")) {
            Notes.writeQuietly(player, ledger, "The Leading Lady came to the end of her line and nobody clapped. She came down off the stage.");
        }
        setActorState(STEP_DOWN);
    }

    /** The house applauds and she takes her bow. */
    private void applause(ServerLevel level, ServerPlayer player) {
        clapping = 0;
        m_21573_().m_26573_();

        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                ModSounds.get("leading_lady.applause"), SoundSource.HOSTILE, 1.6F,
                0.97F + f_19796_.m_188501_() * 0.06F);

        PlayerLedger ledger = LedgerData.of(player);
        if (ledger.observe("leading_lady", "applause")) {
            Notes.writeQuietly(player, ledger, "Subject sat with the house, still, and watched. The house applauded. The Leading Lady took her bow.");
        }
        setActorState(BOW);
    }

    // ---- BOW, step down, advance, reach. -------------------------------------------------

    private void bow(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        if (atMark()) {
            holdMark(2);
        }
        if (stateTicks < BOW_TICKS) {
            return;
        }
        newLine(f_19796_);
        failedPaths = 0;
        // If she was moved off her mark during the bow she walks back before singing again.
        setActorState(atMark() ? PERFORM : RETURN);
    }

    private void stepDown(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        faceTowards(player.m_20182_(), 3);

        clapping = audience(player) ? clapping + 1 : Math.max(0, clapping - 2);
        // Applause can still stop her during the step-down and the advance, using the same count
        // carried from the final note.
        if (clapping >= APPLAUSE) {
            applause(level, player);
            return;
        }

        if (stateTicks >= STEP_DOWN_TICKS) {
            lostSight = 0;
            failedPaths = 0;
            // The first approach sound comes sooner than the rest.
            nextHum = 20;
            setActorState(ADVANCE);
        }
    }

    private void advance(ServerLevel level, ServerPlayer player) {
        faceTowards(player.m_20182_(), 5);

        if (!catchable(player)) {
            goBack();
            return;
        }

        // After 900 ticks of advancing, 45 seconds, she gives up and walks back.
        if (stateTicks > 900) {
            goBack();
            return;
        }

        clapping = audience(player) ? clapping + 1 : Math.max(0, clapping - 2);
        if (clapping >= APPLAUSE) {
            applause(level, player);
            return;
        }

        // Speeds up from SLOW to FAST over the crescendo.
        double ramp = Math.min(1.0, stateTicks / (double) CRESCENDO);
        double gait = SLOW + (FAST - SLOW) * ramp;

        // A fresh path to the owner is asked for every ten ticks; in between only the speed is
        // updated. Six failed path requests in a row send her back.
        if (stateTicks % 10 == 0) {
            if (m_21573_().m_5624_(player, gait)) {
                failedPaths = 0;
            } else if (++failedPaths >= 6) {
                goBack();
                return;
            }
        } else {
            m_21573_().m_26517_(gait);
        }

        if (--nextHum <= 0) {
            cue(level, "leading_lady.approach", 2.5F);
            nextHum = 70 + f_19796_.m_188503_(30);
        }

        // Five seconds without sight of the owner and she gives up.
        lostSight = seesYou ? 0 : lostSight + 1;
        if (lostSight >= 100) {
            goBack();
            return;
        }

        if (m_20270_(player) < REACH_DIST && seesYou) {
            m_21573_().m_26573_();
            setActorState(REACH);
        }
    }

    private void reach(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        faceTowards(player.m_20182_(), 8);

        // The catch is tried only on exactly tick 22 of the reach; if the owner has moved beyond
        // 3.4 blocks or out of sight then, the reach misses.
        if (stateTicks == STRIKE_AT && catchable(player)
                && m_20270_(player) < GRASP
                && hasClearLine(m_146892_(), player.m_146892_())) {
            // While the owner is being transferred she neither catches nor leaves REACH this tick,
            // yet the reach still times out at tick 34.
            if (Transfer.isTransferring(player)) {
                return;
            }
            cue(level, "leading_lady.catch", 2.5F);
            PlayerLedger ledger = LedgerData.of(player);
            Notes.writeQuietly(player, ledger, "The Leading Lady reached the subject before the applause did.");
            UsDamage.hurt(player, UsDamage.UPSTAGED, DAMAGE, this);
            Jumpscare.caught(player, this);
            // Spent after one catch.
            m_146870_();
            return;
        }

        if (stateTicks >= REACH_TICKS) {
            failedPaths = 0;
            setActorState(ADVANCE);
            // Resume the advance partway into its speed ramp.
            stateTicks = 120;
        }
    }

    private void walkOff(ServerLevel level, ServerPlayer player) {
        if (atMark()) {
            m_21573_().m_26573_();
            newLine(f_19796_);
            setActorState(PERFORM);
            return;
        }
        if (stateTicks % 20 == 0) {
            if (m_21573_().m_26519_(mark.m_123341_() + 0.5, mark.m_123342_(), mark.m_123343_() + 0.5, 0.75)) {
                failedPaths = 0;
            } else {
                failedPaths++;
            }
        }
        // Stuck means five failed path requests or 600 ticks on the way; she then warps to her
        // mark only once the owner is not looking, and keeps trying each tick until then.
        if (failedPaths >= 5 || stateTicks > 600) {
            // Stuck on the way back: jump to the mark while the owner isn't looking.
            if (!seenBy(player, 64, 0.3)) {
                m_21573_().m_26573_();
                m_7678_(mark.m_123341_() + 0.5, mark.m_123342_(), mark.m_123343_() + 0.5, markYaw, 0.0F);
                lockYaw(markYaw);
                newLine(f_19796_);
                setActorState(PERFORM);
            }
        }
    }

    private void goBack() {
        m_21573_().m_26573_();
        clapping = 0;
        failedPaths = 0;
        setActorState(RETURN);
    }

    /** Moves her to a fresh mark 16 to 34 blocks from the owner, out of their view. */
    private void relocate(ServerLevel level, ServerPlayer player) {
        Spot spot = findSpot(level, player, f_19796_, 16, 34);
        if (spot == null) {
            return;
        }
        m_7678_(spot.at().m_123341_() + 0.5, spot.at().m_123342_(), spot.at().m_123343_() + 0.5, spot.yaw(), 0.0F);
        lockYaw(spot.yaw());
        mark = spot.at();
        markYaw = spot.yaw();
        newLine(f_19796_);
    }

    private boolean atMark() {
        double dx = m_20185_() - (mark.m_123341_() + 0.5);
        double dz = m_20189_() - (mark.m_123343_() + 0.5);
        // At mark means within one block horizontally of the mark's centre and 1.5 vertically.
        return dx * dx + dz * dz < 1.0 && Math.abs(m_20186_() - mark.m_123342_()) < 1.5;
    }

    /** Turns her toward her mark's facing by at most maxDegrees per tick. */
    private void holdMark(float maxDegrees) {
        float yaw = Mth.m_14148_(this.m_146908_(), markYaw, maxDegrees);
        m_146922_(yaw);
        this.f_20883_ = yaw;
    }

    /** Plays one of her sounds from just above her head. */
    private void cue(ServerLevel level, String asset, float volume) {
        level.m_6263_(null, m_20185_(), m_20186_() + 2.4, m_20189_(),
                ModSounds.get(asset), SoundSource.HOSTILE, volume,
                0.98F + f_19796_.m_188501_() * 0.04F);
    }

    /** Creative and spectator players can't be caught. */
    private static boolean catchable(ServerPlayer player) {
        return !player.m_7500_() && !player.m_5833_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("MarkX", mark.m_123341_());
        tag.m_128405_("MarkY", mark.m_123342_());
        tag.m_128405_("MarkZ", mark.m_123343_());
        tag.m_128350_("MarkYaw", markYaw);
        tag.m_128405_("Line", line);
        tag.m_128405_("LineLength", lineLength);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without saved mark coordinates she treats the block she stands in as her mark, and her
        // current yaw as its facing.
        mark = tag.m_128441_("MarkX") ? new BlockPos(tag.m_128451_("MarkX"), tag.m_128451_("MarkY"), tag.m_128451_("MarkZ")) : m_20183_();
        markYaw = tag.m_128441_("MarkYaw") ? tag.m_128457_("MarkYaw") : m_146908_();
        line = tag.m_128451_("Line");
        // A saved length below 200, including a missing tag read as 0, is raised to 200 so a
        // loaded performance never ends almost at once.
        lineLength = Math.max(200, tag.m_128451_("LineLength"));
        // Only the song survives a reload as it stands; any other saved state resumes as a walk
        // back to the mark, since the step-down, advance and reach timings are not saved.
        if (actorState() != PERFORM) {
            // Saved mid-act: send her back to her mark.
            setActorState(RETURN);
        }
    }
}
