package com.taltanex.entity.butcher;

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

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Butcher. He works in place until he notices his owner, then hunts him,
 * throws a chained hook that pulls a hooked player in, and catches a player
 * who gets within reach.
 *
 * <p><strong>Behaviours</strong> (one per {@link #actorState}):
 *
 * <ul>
 *   <li><b>0 Work</b> — standing at his spawn point, slowly turning to his work facing.</li>
 *   <li><b>1 Notice</b> — stands still, turns to face the player, then starts hunting.</li>
 *   <li><b>2 Hunt</b> — paths to the player.</li>
 *   <li><b>3 Drag</b> — hunting with a wall on his right, sparking along it.</li>
 *   <li><b>4 Wind-up</b> — the throw tell; the aim locks shortly before the throw.</li>
 *   <li><b>5 Throw</b> — the hook in flight.</li>
 *   <li><b>6 Pull</b> — the hooked player is pulled toward him.</li>
 *   <li><b>7 Reel</b> — the hook is drawn back to his hand.</li>
 *   <li><b>8 Recover</b> — a short pause before hunting again.</li>
 *   <li><b>9 Caught</b> — the catch; if the player is still in reach it lands.</li>
 * </ul>
 */
public class ButcherEntity extends UsActor {
    // ---- Actor states ----------------------------------------------------
    /** {@value} — standing at his spawn point, turning to his work facing. */
    public static final int WORK = 0;
    /** {@value} — stand-and-stare, then hunting. */
    public static final int NOTICE = 1;
    /** {@value} — walking after the player. */
    public static final int HUNT = 2;
    /** {@value} — hunting with a wall on his right. */
    public static final int DRAG = 3;
    /** {@value} — the throw wind-up; aim locks near its end. */
    public static final int WINDUP = 4;
    /** {@value} — the hook in flight. */
    public static final int THROW = 5;
    /** {@value} — the hook is in the player; pulling him in. */
    public static final int PULL = 6;
    /** {@value} — drawing the hook back to his hand. */
    public static final int REEL = 7;
    /** {@value} — short pause after a throw. */
    public static final int RECOVER = 8;
    /** {@value} — the catch on a fixed clock. */
    public static final int CATCH = 9;

    // ---- Movement / combat ------------------------------------------------
    private static final double WALK = 1.0;
    /** Wind-up ticks before the throw. */
    private static final int WIND_TICKS = 32;
    /** Tick of the wind-up at which the throw target locks. */
    private static final int AIM_AT = 29;
    private static final double THROW_MIN = 5.0;
    private static final double THROW_MAX = 18.0;
    /** Hook travel, blocks/tick. */
    private static final double HOOK_SPEED = 1.3;
    /** Hook retraction speed, blocks/tick. */
    private static final double HOOK_BACK = 1.5;
    /** Distance at which he starts a catch. */
    private static final double REACH = 2.6;
    /** Ticks from starting a catch until it lands. */
    private static final int CATCH_TICKS = 13;
    /** Horizontal pull speed on a hooked player, blocks/tick. */
    private static final double PULL_SPEED = 0.62;
    /** Stop pulling once the player is this close horizontally. */
    private static final double PULL_STOP = 3.2;
    /** Maximum ticks of pulling. */
    private static final int PULL_MAX = 36;

    // ---- Particles (built once) ------------------------------------------
    private static final DustParticleOptions LINK =
            new DustParticleOptions(new Vector3f(0.28f, 0.28f, 0.31f), 0.8f);
    private static final DustParticleOptions HOOK =
            new DustParticleOptions(new Vector3f(0.58f, 0.55f, 0.52f), 1.7f);
    private static final DustParticleOptions RIME =
            new DustParticleOptions(new Vector3f(0.86f, 0.93f, 1.0f), 0.7f);

    // ---- Persistent-ish ----------------------------------------------------
    /** The yaw he turns to while working. */
    private float workYaw;
    /** Tick after which he stops working and notices; set lazily when negative.
     *  Survives save/load. */
    private int workUntil = -1;
    /** Ticks until the next work hum. */
    private int humIn = 60;

    // ---- Live -----------------------------------------------------------------
    private int cooldown;
    private int catchIn;
    private int lastSeen;
    private int failedPaths;
    private boolean hookedOnce;
    /** Throw target locked late in the wind-up. */
    @Nullable private Vec3 aim;
    @Nullable private Vec3 hookPos;
    private Vec3 hookVel = Vec3.f_82478_;
    private double hookTravel;

    public ButcherEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Steps up full blocks.
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, WALK * 0.19)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // Keeps him afloat in water.
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    // ---- UsActor rig -----------------------------------------------------

    @Override
    protected String animPrefix() {
        return "butcher";
    }

    @Override
    protected float maxBodyTurn() {
        // Degrees per tick: slow while working, fastest during a catch.
        return switch (actorState()) {
            case NOTICE, WORK -> 2f;
            case CATCH -> 8f;
            case WINDUP, PULL -> 4f;
            default -> 3.5f;
        };
    }

    @Override
    protected float maxHeadTurn() {
        return 4f;
    }

    @Override
    protected int headLagTicks() {
        return 4;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 2.1;
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> s) {
        int st = actorState();
        return switch (st) {
            case WORK -> loop("work");
            case NOTICE -> thenLoop("notice", "idle");
            case WINDUP -> hold("windup");
            case THROW -> hold("throw");
            case CATCH -> hold("grab");
            case REEL, PULL -> loop("reel");
            case RECOVER -> thenLoop("recover", "idle");
            default -> {
                if (movingHorizontally()) {
                    s.getController().setAnimationSpeed(gaitSpeed());
                    yield st == DRAG ? loop("drag") : loop("walk");
                }
                yield loop("idle");
            }
        };
    }

    // ---- Damage ------------------------------------------------------------

    /**
     * Only damage that bypasses invulnerability hurts him. A hit from his owner
     * while he is working makes him notice.
     */
    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        // Only damage tagged as bypassing invulnerability reaches the normal hurt logic.
        // Everything else returns false and deals nothing.
        if (src.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(src, amount);
        }
        // The owner's hit only changes state while he works. In any other state it is ignored.
        if (src.m_7639_() instanceof ServerPlayer p && p.m_20148_().equals(ownerId())
                && actorState() == WORK) {
            setActorState(NOTICE);
        }
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    // ---- Spawning ------------------------------------------------------------------

    /** Always exactly one. */
    public static int wanted() {
        return 1;
    }

    /**
     * Spawns him 16 to 40 blocks from the player on open floor, facing a nearby
     * wall if there is one. Never duplicates for an owner; never spawns in the
     * player's view.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource rng) {
        if (player.m_5833_()) {
            return false;
        }
        // Any Butcher with this owner within 128 blocks of the player blocks a new spawn.
        if (!level.m_6443_(ButcherEntity.class, player.m_20191_().m_82400_(128),
                e -> player.m_20148_().equals(e.ownerId())).isEmpty()) {
            return false;
        }
        // The create call may return null, and then there is no spawn.
        ButcherEntity b = ModEntities.BUTCHER.get().m_20615_(level);
        if (b == null) {
            return false;
        }
        Vec3 eye = player.m_146892_();
        // Up to 24 random tries at 16 to 40 blocks out. When all of them fail, nothing spawns.
        for (int attempt = 0; attempt < 24; attempt++) {
            double ang = rng.m_188500_() * Math.PI * 2;
            double dist = 16 + rng.m_188500_() * 24;
            BlockPos base = floorNear(level,
                    Mth.m_14107_(player.m_20185_() + Math.cos(ang) * dist),
                    player.m_146904_(),
                    Mth.m_14107_(player.m_20189_() + Math.sin(ang) * dist));
            if (base == null) {
                continue;
            }
            Vec3 at = Vec3.m_82539_(base);
            // He is placed before the checks so the collision test and the view test use his body
            // at that spot. The yaw is set only once the spot passes.
            b.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            if (!level.m_45786_(b) || inView(level, player, eye, at)) {
                continue;
            }
            float yaw = workFacing(level, base, rng);
            b.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
            b.lockYaw(yaw);
            b.workYaw = yaw;
            b.setOwner(player);
            b.m_6518_(level, level.m_6436_(base), MobSpawnType.EVENT, null, null);
            b.setActorState(WORK);
            b.lastSeen = 0;
            // Notices on his own after 600–1499 ticks even if never heard or seen.
            b.workUntil = 600 + rng.m_188503_(900);
            level.m_7967_(b);
            return true;
        }
        return false;
    }

    @Nullable
    private static BlockPos floorNear(ServerLevel level, int x, int y, int z) {
        // Tries the player's own height first, then alternates up and down to ±3, so the nearest
        // floor wins.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            BlockPos floor = new BlockPos(x, y + dy, z);
            // The floor must be standable, and the block two above it must have no collision
            // shape.
            if (Transfer.standable(level, floor)
                    && level.m_8055_(floor.m_6630_(2)).m_60812_(level, floor.m_6630_(2)).m_83281_()) {
                return floor;
            }
        }
        return null;
    }

    private static boolean inView(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 c) {
        // Samples his feet, middle and head height. Any one unobstructed line from the player's
        // eye counts as in view.
        for (double h : new double[]{0.4, 1.4, 2.6}) {
            Vec3 p = c.m_82520_(0, h, 0);
            if (level.m_45547_(new ClipContext(eye, p, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player))
                    .m_6662_() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /** Face a wall within two blocks if there is one, else a random direction. */
    private static float workFacing(ServerLevel level, BlockPos at, RandomSource rng) {
        Direction start = Direction.m_122407_(rng.m_188503_(4));
        for (int i = 0; i < 4; i++) {
            // "& 3" wraps the four horizontal directions. The random start picks which wall wins
            // when there are several.
            Direction d = Direction.m_122407_((start.m_122416_() + i) & 3);
            for (int step = 1; step <= 2; step++) {
                // Checks one block above floor level, one and two steps out.
                BlockPos wall = at.m_5484_(d, step).m_7494_();
                if (!level.m_8055_(wall).m_60812_(level, wall).m_83281_()) {
                    return d.m_122435_();
                }
            }
        }
        return start.m_122435_();
    }

    // ---- Brain --------------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer p = ownerPlayer();
        // Compares squared distance against 96 * 96, avoiding a square root.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 96.0 * 96.0) {
            // Owner gone, in another level or too far away.
            if (p != null || f_19797_ > 40) {
                m_146870_();
            }
            return;
        }
        // Gone once he has fallen below the set.
        SetGenerator g = Sets.generator(level);
        if (g != null && m_20186_() < g.layout.fallLimit()) {
            m_146870_();
            return;
        }
        // Sets the notice deadline lazily when it is negative, giving 600–1499 ticks. The save
        // data stores -1 when the key is absent.
        if (workUntil < 0) {
            workUntil = 600 + f_19796_.m_188503_(900);
        }
        int st = actorState();

        // Patience: despawn if the player has not seen him for too long.
        if (f_19797_ % 20 == 0) {
            if (seenBy(p, 64.0, 0.5)) {
                lastSeen = f_19797_;
            }
            int gap = f_19797_ - lastSeen;
            // Checked every 20 ticks. A working Butcher goes after 4800 unseen ticks, or after
            // only 400 unseen once he has lived 18000 ticks. In any other state he goes after
            // 9600.
            if ((st == WORK && (gap > 4800
                    || (f_19797_ > 18000 && gap > 400)))
                    || gap > 9600) {
                m_146870_();
                return;
            }
        }

        if (cooldown > 0) {
            cooldown--;
        }
        switch (st) {
            case WORK -> work(level, p);
            case NOTICE -> notice(p);
            case HUNT, DRAG -> hunt(level, p);
            case WINDUP -> windup(level, p);
            case THROW -> flight(level, p);
            case PULL -> pull(level, p);
            case REEL -> reel(level);
            case RECOVER -> {
                m_21573_().m_26573_();
                faceTowards(p.m_20182_(), 2.0f);
                // After 30 ticks he hunts again, with 120–219 ticks before the next throw is
                // allowed.
                if (stateTicks >= 30) {
                    cooldown = 120 + f_19796_.m_188503_(100);
                    setActorState(HUNT);
                }
            }
            case CATCH -> caught(p);
            default -> setActorState(HUNT);
        }
    }

    /** Working: slow turns, the hum, and listening and watching for the player. */
    private void work(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        // Turn slowly to the work facing.
        m_146922_(Mth.m_14148_(m_146908_(), workYaw, 2f));
        // The body yaw is kept equal to the turned yaw so the body does not lag behind while
        // working.
        f_20883_ = m_146908_();

        if (--humIn <= 0) {
            humIn = 220 + f_19796_.m_188503_(220);
            level.m_6263_(null, m_20185_(), m_20186_() + 2.4, m_20189_(),
                    ModSounds.get("butcher.hum"), SoundSource.HOSTILE, 1.3f,
                    0.96f + f_19796_.m_188501_() * 0.08f);
        }

        // Listening and watching run every 5 ticks. A spectator never triggers the notice, but the
        // workUntil deadline still applies.
        if (f_19797_ % 5 == 0 && !p.m_5833_()) {
            double d = m_20270_(p);
            // Heard: closer than 6, or sprinting without sneaking inside 14.
            boolean heard = d < 6.0 || (d < 14.0 && p.m_20142_() && !p.m_6144_());
            // Stared at: the player looks at him from inside 28 with a clear line.
            boolean stare = d < 28.0 && seenBy(p, 28.0, 0.9) && canSeePlayer(p, 28.0);
            if (heard || stare || f_19797_ > workUntil) {
                setActorState(NOTICE);
            }
        }
    }

    /** The notice beat: stand still, turn to the player, then hunt. */
    private void notice(ServerPlayer p) {
        m_21573_().m_26573_();
        if (stateTicks > 18) {
            faceTowards(p.m_20182_(), 2.5f);
            f_20885_ = f_20883_;
        }
        if (stateTicks >= 52) {
            // Short delay before the first throw.
            cooldown = Math.max(cooldown, 60);
            failedPaths = 0;
            setActorState(HUNT);
        }
    }

    private void hunt(ServerLevel level, ServerPlayer p) {
        boolean canCatch = catchable(p);
        double d = m_20270_(p);
        // Repaths every 10 ticks, or sooner once the current path is done. Only repaths that fail
        // to start count toward failedPaths.
        if (f_19797_ % 10 == 0 || m_21573_().m_26571_()) {
            // A player in creative or spectator within 5 blocks is not approached.
            if (!canCatch && d < 5.0) {
                m_21573_().m_26573_(); // don't close in on a player who can't be caught
            } else if (m_21573_().m_5624_(p, WALK)) {
                failedPaths = 0;
            } else {
                failedPaths++;
            }
        }
        // Drag while moving with a wall on his right.
        int intended = movingHorizontally() && shelfOnRight() ? DRAG : HUNT;
        // HUNT and DRAG switch only on every fifth tick, which keeps the animation from flickering
        // at wall ends.
        if (f_19797_ % 5 == 0 && intended != actorState()) {
            setActorState(intended);
        }
        if (actorState() == DRAG && movingHorizontally() && f_19797_ % 3 == 0) {
            // Sparks where his right hand drags along the wall.
            Vec3 spark = m_20182_().m_82549_(right().m_82490_(1.25)).m_82520_(0, 0.35, 0);
            level.m_8767_(ParticleTypes.f_175821_,
                    spark.f_82479_, spark.f_82480_, spark.f_82481_, 2, 0.08, 0.12, 0.08, 0.02);
            level.m_8767_(ParticleTypes.f_123797_,
                    spark.f_82479_, spark.f_82480_, spark.f_82481_, 1, 0.05, 0.05, 0.05, 0.1);
        }
        if (!canCatch) {
            return;
        }
        double dy = Math.abs(p.m_20186_() - m_20186_());
        // Starting a catch needs under 2.6 blocks, under 2 blocks of height difference and a clear
        // eye line. It lands later with looser limits of 3.3 and 2.5, so a small step back does
        // not escape it.
        if (d < REACH && dy < 2.0 && hasClearLine(m_146892_(), p.m_146892_())) {
            // A catch in reach ignores the throw cooldown.
            m_21573_().m_26573_();
            catchIn = CATCH_TICKS;
            setActorState(CATCH);
        } else if (cooldown <= 0 && f_19797_ % 4 == 0 && d >= THROW_MIN && d <= THROW_MAX
                && dy < 4.0
                && hasClearLine(hand(), chest(p)) && hasClearLine(m_146892_(), p.m_146892_())) {
            m_21573_().m_26573_();
            // Clears any aim left over from an earlier throw, so the lock is taken fresh at
            // AIM_AT.
            aim = null;
            setActorState(WINDUP);
        }
    }

    private void windup(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 4f);
        f_20885_ = f_20883_;
        // The aim locks at tick 29 of 32, leaving the player 3 ticks to sidestep. If the lock
        // never happened, the current chest is used.
        if (stateTicks == AIM_AT) {
            aim = chest(p);
        }
        if (stateTicks < WIND_TICKS) {
            return;
        }
        Vec3 from = hand();
        Vec3 to = aim != null ? aim : chest(p);
        if (catchable(p) && hasClearLine(from, to)) {
            hookPos = from;
            // The direction is normalised, so the hook always moves 1.3 blocks per tick whatever
            // the distance.
            hookVel = to.m_82546_(from).m_82541_().m_82490_(HOOK_SPEED);
            hookTravel = 0;
            setActorState(THROW);
        } else {
            // Target not catchable or the line is blocked: no throw, back to hunting.
            level.m_6263_(null, m_20185_(), m_20186_() + 2, m_20189_(),
                    ModSounds.get("butcher.chains"), SoundSource.HOSTILE, 1.0f, 0.9f);
            cooldown = 50;
            // A throw cancelled at the end of the wind-up only waits 50 ticks before the next try.
            setActorState(HUNT);
        }
    }

    /** The hook in flight. */
    private void flight(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        if (hookPos == null) {
            setActorState(RECOVER);
            return;
        }
        // Raycast this tick's step against blocks, then against the player's box.
        Vec3 from = hookPos;
        Vec3 to = from.m_82549_(hookVel);
        BlockHitResult wall = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean blocked = wall.m_6662_() != HitResult.Type.MISS;
        // The step ends at the wall when there is one, so the player test below cannot hook
        // through a block.
        Vec3 end = blocked ? wall.m_82450_() : to;
        // The player's box is grown by 0.3 and tested against this tick's segment, so a fast hook
        // cannot skip past him between ticks.
        Optional<Vec3> entered = catchable(p)
                ? p.m_20191_().m_82400_(0.3).m_82371_(from, end) : Optional.empty();
        if (entered.isPresent()) {
            hooked(level, p, entered.get());
            return;
        }
        hookPos = end;
        hookTravel += from.m_82554_(end);
        // Chain + a glint at the tip so the flight reads at a glance.
        drawChain(level, hand(), end, 0.12);
        level.m_8767_(ParticleTypes.f_123797_, end.f_82479_, end.f_82480_, end.f_82481_,
                1, 0.02, 0.02, 0.02, 0.0);
        if (blocked) {
            // Hit a wall: clank and reel the hook back.
            level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
                    ModSounds.get("butcher.clank"), SoundSource.HOSTILE, 1.4f, 0.9f + f_19796_.m_188501_() * 0.2f);
            level.m_8767_(ParticleTypes.f_175821_, end.f_82479_, end.f_82480_, end.f_82481_,
                    8, 0.15, 0.15, 0.15, 0.04);
            level.m_8767_(RIME, end.f_82479_, end.f_82480_, end.f_82481_,
                    6, 0.2, 0.2, 0.2, 0.0);
            setActorState(REEL);
        } else if (hookTravel >= THROW_MAX + 2.0 || stateTicks > 30) {
            // Missed: reel the hook back.
            setActorState(REEL);
        }
    }

    /** The hook holds: the player is hurt, chilled, and the pull begins. */
    private void hooked(ServerLevel level, ServerPlayer p, Vec3 point) {
        hookPos = point;
        UsDamage.hurt(p, UsDamage.HOOKED, 4.0f, this);
        // Freeze the player close to the full freeze threshold.
        p.m_146917_(Math.max(p.m_146888_(), p.m_146891_() - 8));
        level.m_6263_(null, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
                ModSounds.get("butcher.hook"), SoundSource.HOSTILE, 1.5f, 0.95f + f_19796_.m_188501_() * 0.1f);
        level.m_8767_(ParticleTypes.f_123798_, point.f_82479_, point.f_82480_, point.f_82481_,
                3, 0.1, 0.1, 0.1, 0.1);
        // hookedOnce is saved, so the note is written at most once per Butcher, even across
        // reloads.
        if (!hookedOnce) {
            hookedOnce = true;
            Notes.writeQuietly(p, LedgerData.of(p),
                    "Subject was hooked in Cold Storage and hauled in like stock.");
        }
        setActorState(PULL);
    }

    /** Pull the hooked player toward his hand until close, snagged or out of time. */
    private void pull(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 6f);
        f_20885_ = f_20883_;
        Vec3 from = hand();
        Vec3 to = chest(p);
        hookPos = to;

        double hx = from.f_82479_ - to.f_82479_;
        double hz = from.f_82481_ - to.f_82481_;
        double horiz = Math.sqrt(hx * hx + hz * hz);
        // The first two ticks of the pull skip the line check, so the pull is not cut off the
        // moment the hook lands.
        boolean fouled = stateTicks > 2 && !hasClearLine(from, to);
        if (!catchable(p) || stateTicks > PULL_MAX || horiz < PULL_STOP || fouled) {
            if (fouled) {
                level.m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_,
                        ModSounds.get("butcher.clank"), SoundSource.HOSTILE, 1.2f, 1.2f);
            }
            setActorState(REEL);
            return;
        }
        if (f_19797_ % 2 == 0) {
            drawChain(level, from, to, 0.0);
        }
        // Pull in pulses (6 of every 12 ticks), with a small lift when on the ground.
        if (stateTicks % 12 < 6 && horiz > 1e-3) {
            // Scales the horizontal offset so the push is exactly PULL_SPEED long. For example, hx
            // 3 and hz 4 give horiz 5, s 0.124 and a velocity of (0.372, 0.496), which has length
            // 0.62.
            double s = PULL_SPEED / horiz;
            Vec3 v = p.m_20184_();
            // Keeps any upward speed the player already has. Adds a 0.16 lift only while on the
            // ground, so an airborne player is not pushed further up.
            p.m_20334_(hx * s, Math.max(v.f_82480_, p.m_20096_() ? 0.16 : 0.0), hz * s);
            p.f_19864_ = true;
        }
    }

    /** Draw the hook back to his hand. */
    private void reel(ServerLevel level) {
        m_21573_().m_26573_();
        Vec3 from = hand();
        if (hookPos == null) {
            setActorState(RECOVER);
            return;
        }
        Vec3 rel = from.m_82546_(hookPos);
        double len = rel.m_82553_();
        // Ends within 1.4 blocks of the hand, or after 40 ticks, whichever comes first.
        if (len < 1.4 || stateTicks > 40) {
            hookPos = null;
            setActorState(RECOVER);
            return;
        }
        // Each tick the hook moves 1.5 blocks toward the hand. For example, at 6 blocks out the
        // fraction is 0.25. The min(1.0, …) caps the step so it never carries the hook past the
        // hand when it is closer than 1.5.
        hookPos = hookPos.m_82549_(rel.m_82490_(Math.min(1.0, HOOK_BACK / len)));
        if (f_19797_ % 2 == 0) {
            drawChain(level, from, hookPos, 0.25);
        }
    }

    /**
     * The catch. After {@link #CATCH_TICKS} ticks it lands if the player is still
     * catchable, in reach and not transferring; the jumpscare plays and he is
     * removed. Otherwise he goes back to hunting.
     */
    private void caught(ServerPlayer p) {
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 8f);
        f_20885_ = f_20883_;
        // The countdown starts at CATCH_TICKS when the catch begins in hunt().
        if (--catchIn > 0) {
            return;
        }
        if (catchable(p) && m_20270_(p) < 3.3
                && Math.abs(p.m_20186_() - m_20186_()) < 2.5
                && !Transfer.isTransferring(p)) {
            Jumpscare.caught(p, this);
            m_146870_();
            return;
        }
        // Missed: back to hunting.
        cooldown = Math.max(cooldown, 30);
        setActorState(HUNT);
    }

    // ---- Particles ---------------------------------------------------------------

    /** A dotted iron line, hand → point. {@code sag} dips the midpoint downward. */
    private void drawChain(ServerLevel level, Vec3 from, Vec3 to, double sag) {
        Vec3 span = to.m_82546_(from);
        double len = span.m_82553_();
        // One dot per 0.45 blocks, capped at 40. For example, a 9-block span gives 20 segments and
        // 19 link dots. Under 0.9 blocks no links are drawn, only the hook mark.
        int segs = Math.min(40, (int) (len / 0.45));
        for (int i = 1; i < segs; i++) {
            double t = i / (double) segs;
            Vec3 q = from.m_82549_(span.m_82490_(t));
            // The sag peaks at the midpoint and scales with length. For example, sag 0.25 over 8
            // blocks drops the middle link by 0.2.
            double drop = Math.sin(Math.PI * t) * sag * len * 0.1;
            level.m_8767_(LINK, q.f_82479_, q.f_82480_ - drop, q.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_8767_(HOOK, to.f_82479_, to.f_82480_, to.f_82481_, 2, 0.04, 0.04, 0.04, 0);
    }

    // ---- Aim helpers -----------------------------------------------------------

    private Vec3 forward() {
        return Vec3.m_82498_(0.0F, m_146908_());
    }

    private Vec3 right() {
        // At yaw 0 this gives (-1, 0, 0), at right angles to the forward vector.
        double a = Math.toRadians(m_146908_());
        return new Vec3(-Math.cos(a), 0.0, -Math.sin(a));
    }

    /** Throwing hand: high up, in front and to the right. */
    private Vec3 hand() {
        // 2.15 up, 1.3 forward and 0.6 to the right of his feet. Both the hook and the chain start
        // here.
        return m_20182_().m_82520_(0, 2.15, 0).m_82549_(forward().m_82490_(1.3)).m_82549_(right().m_82490_(0.6));
    }

    private static Vec3 chest(ServerPlayer p) {
        // 60% of the player's height. For a 1.8-tall player that is 1.08 above the feet.
        return p.m_20182_().m_82520_(0, p.m_20206_() * 0.6, 0);
    }

    // ---- Territory ---------------------------------------------------------------

    /** True when both sampled blocks to his right have collision. */
    private boolean shelfOnRight() {
        // Samples 1.6 blocks to his right at two heights. An empty shape at either height means
        // there is no shelf.
        Vec3 r = m_20182_().m_82549_(right().m_82490_(1.6));
        for (double h : new double[]{0.5, 1.5}) {
            BlockPos at = BlockPos.m_274561_(r.f_82479_, m_20186_() + h, r.f_82481_);
            if (m_9236_().m_8055_(at).m_60812_(m_9236_(), at).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    // ---- Client tick --------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().m_5776_()) {
            return;
        }
        // Three puffs in front of the head every 64 ticks.
        int gap = 64;
        // Offsetting by the entity id spreads the puffs of several Butchers across the 64-tick
        // cycle so they don't breathe in step.
        int phase = (f_19797_ + m_19879_() * 7) % gap;
        if (phase == 0 || phase == 3 || phase == 6) {
            Vec3 hand = m_20182_().m_82549_(Vec3.m_82498_(0, f_20885_).m_82490_(0.95))
                    .m_82520_(0, 2.35, 0);
            m_9236_().m_7106_(ParticleTypes.f_123796_, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                    Vec3.m_82498_(0, f_20885_).f_82479_ * 0.035 + (f_19796_.m_188500_() - 0.5) * 0.01,
                    0.006,
                    Vec3.m_82498_(0, f_20885_).f_82481_ * 0.035 + (f_19796_.m_188500_() - 0.5) * 0.01);
        }
        // Now and then a particle drifts down from one shoulder.
        if (f_19796_.m_188503_(18) == 0) {
            double dx = (f_19796_.m_188499_() ? 1 : -1) * 0.6;
            double ang = Math.toRadians(f_20883_);
            m_9236_().m_7106_(ParticleTypes.f_175821_,
                    m_20185_() + Math.cos(ang) * dx, m_20186_() + 2.6,
                    m_20189_() + Math.sin(ang) * dx, 0, -0.03, 0);
        }
    }

    // ---- Persistence ----------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag t) {
        super.m_7380_(t);
        t.m_128350_("WorkYaw", workYaw);
        t.m_128405_("WorkUntil", workUntil);
        t.m_128379_("Hooked", hookedOnce);
    }

    @Override
    public void m_7378_(CompoundTag t) {
        super.m_7378_(t);
        workYaw = t.m_128457_("WorkYaw");
        // An absent key gives -1, so the brain picks a new deadline.
        workUntil = t.m_128441_("WorkUntil") ? t.m_128451_("WorkUntil") : -1;
        hookedOnce = t.m_128471_("Hooked");
        int st = actorState();
        // Only WORK, HUNT and DRAG are kept across a reload. Every other state, NOTICE included,
        // becomes HUNT with no hook out.
        if (st != WORK && st != HUNT && st != DRAG) {
            // Mid-action states don't survive a reload; resume hunting.
            hookPos = null;
            setActorState(HUNT);
        }
        // The unseen gap counts from tick 0 again after loading.
        lastSeen = 0;
    }
}
