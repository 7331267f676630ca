package com.taltanex.entity.reflection;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Reflection: a copy of the player that lives in the Glasshouse glass.
 *
 * <p>It follows the player's movement a short delay behind, mirrored across the nearest glass wall,
 * and only relocates where the player cannot see it. When the player stands still close to the
 * glass it presses against the pane and taps. When the player lingers in a glass corner it cracks
 * the pillar, steps out of the glass and catches the player if they are still within reach; a hit
 * from the owner while it is out sends it back into the glass.
 */
public class ReflectionEntity extends UsActor {

    // ---- states --------------------------------------------------------------------------------
    public static final int LURK = 0;
    public static final int MIRROR = 1;
    public static final int HALT = 2;
    public static final int PRESS = 3;
    public static final int CORNER = 4;
    public static final int STEP_OUT = 5;
    public static final int OUT = 6;
    public static final int STEP_IN = 7;
    public static final int CAUGHT = 8;

    private static final String[] ACTIONS = {"tap"};

    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3};

    // ---- tuning --------------------------------------------------------------------------------
    private static final int DELAY = 12;               // ticks behind the player's own tape
    private static final int HISTORY = 32;             // ring buffer
    private static final int LINGER = 16;              // ticks in the corner window before it issues
    private static final int WINDUP = 50;              // ticks of cracking before the lunge
    private static final int LUNGE_FROM = 5;           // first tick of the lunge
    private static final int LUNGE_TO = 11;            // last lunge tick, earliest tick a reach can land
    private static final int OUT_FOR = 40;             // ticks held in the open before retreating
    private static final int STEP_IN_FOR = 40;         // ticks of the slow return walk
    private static final double REACH = 2.7;           // player farther than this from the pillar heals it
    private static final double GRAB = 1.6;            // catch radius on the lunge's last tick
    private static final double TOUCH = 1.15;          // catch radius afterwards
    private static final double WALK_BPS = 2.02;       // forward stride speed
    private static final double BACK_BPS = 1.14;       // backward stride speed
    private static final double MAX_BPS = 6.5;         // speed cap while mirroring

    // ---- per-instance runtime ------------------------------------------------------------------
    private final Vec3[] pos = new Vec3[HISTORY];
    private final float[] yaw = new float[HISTORY];
    private int samples;                      // samples recorded so far

    private int plane;                       // 0 = none; 1 = an X plane; 2 = a Z plane
    private double planeC;                     // the plane's coordinate on its axis
    private int noPlane;                     // ticks without a plane
    private Vec3 overstep = Vec3.f_82478_;             // offset carried past the mirrored spot when the player stops
    private int still;                     // ticks the player has stood still
    private int lastSeen;                    // tick the player last saw it
    private int nextTap = 100;
    private int nextRing = 200;

    // the corner sequence
    private int linger;
    private int cornerCooldown = 200;         // post-heal recovery
    private @Nullable BlockPos pillar;              // the corner pillar that cracks
    private Vec3 image = Vec3.f_82478_;               // the spot behind the pillar it returns to
    private Vec3 from = Vec3.f_82478_, to = Vec3.f_82478_; // the lerp endpoints

    public ReflectionEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // No goals: the state machine drives all behaviour.
    }

    @Override
    protected String animPrefix() {
        return "reflection";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 12f;
    }

    /** True when the horizontal motion runs against the body's facing. */
    private boolean walkingBack() {
        double fx = this.m_20185_() - this.f_19854_, fz = this.m_20189_() - this.f_19856_;
        float yr = this.f_20883_ * 0.017453292F;
        return fx * -Mth.m_14031_(yr) + fz * Mth.m_14089_(yr) < -0.001;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return walkingBack() ? BACK_BPS : WALK_BPS;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> st) {
        int s = actorState();
        switch (s) {
            case CORNER:
                return thenLoop("corner_in", "corner");
            case STEP_OUT:
            case OUT:
            case CAUGHT:
                return hold("step_out");
            case STEP_IN:
                return thenLoop("step_in", "idle");
            default:
                break;
        }
        if (movingHorizontally()) {
            st.getController().setAnimationSpeed(gaitSpeed());
            return walkingBack() ? loop("walk_back") : loop("walk");
        }
        if (s == PRESS) return loop("press");
        if (s == HALT) return thenLoop("halt", "idle");
        return loop("idle");
    }

    /** At most one at a time. */
    public static int wanted() {
        return 1;
    }

    // ---- spawning ------------------------------------------------------------------------------

    /** Places one against Glasshouse glass near the player, where the player cannot see it. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource r) {
        if (player.m_5833_()) return false;
        Sets.Info info = Sets.of(level.m_46472_());
        if (info == null || !"glasshouse".equals(info.id)) return false;
        if (!level.m_6443_(ReflectionEntity.class,
                player.m_20191_().m_82400_(96), e -> player.m_20148_().equals(e.ownerId())).isEmpty()) return false;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1f);
        for (int i = 0; i < 24; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            double dist = 16 + r.m_188500_() * 24;
            BlockPos at = ground(level, Mth.m_14107_(player.m_20185_() + Math.cos(ang) * dist),
                    Mth.m_14107_(player.m_20186_()), Mth.m_14107_(player.m_20189_() + Math.sin(ang) * dist));
            if (at == null || !againstGlass(level, at)) continue;
            Vec3 feet = Vec3.m_82539_(at);
            Vec3 look2eye = feet.m_82520_(0, 1.2, 0);
            // Skips spots roughly ahead of the player's gaze, where the look-direction dot is
            // above 0.2.
            if (look.m_82526_(look2eye.m_82546_(eye).m_82541_()) > 0.2) continue;
            HitResult clear = level.m_45547_(new ClipContext(eye, look2eye,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // only where something blocks the player's line of sight
            if (clear.m_6662_() == HitResult.Type.MISS) continue;
            ReflectionEntity mob = ModEntities.REFLECTION.get().m_20615_(level);
            if (mob == null) return false;
            float faceYaw = yawTo(feet, player.m_20182_());
            mob.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, faceYaw, 0);
            mob.lockYaw(faceYaw);
            mob.setOwner(player);
            mob.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            mob.setActorState(LURK);
            level.m_7967_(mob);
            level.m_6263_(null, feet.f_82479_, feet.f_82480_ + 1.2, feet.f_82481_,
                    ModSounds.get("reflection.appear"), SoundSource.HOSTILE, 0.9f, 1.0f);
            return true;
        }
        return false;
    }

    // ---- the think -----------------------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // An ownerless instance adopts the nearest player within 40 blocks during its first 5
        // ticks. After that the owner check below discards it.
        if (ownerId() == null && this.f_19797_ < 5) {
            Player near = level.m_45930_(this, 40);
            if (near != null) setOwner(near);
        }
        ServerPlayer player = ownerPlayer();
        SetGenerator g = Sets.generator(level);
        // It is discarded when the owner is gone, in another level, over 72 blocks away, or below
        // the layout's fall limit.
        if (player == null || player.m_9236_() != level || g == null
                || this.m_20280_(player) > 72.0 * 72.0
                || this.m_20186_() < g.layout.fallLimit()) { this.m_146870_(); return; }
        // Visibility is sampled every 10 ticks. Unseen for 3600 ticks, or for 200 once past tick
        // 24000, it is discarded.
        if (this.f_19797_ % 10 == 0 && seenBy(player, 48, 0.5)) lastSeen = this.f_19797_;
        int unseen = this.f_19797_ - lastSeen;
        if (unseen > 3600 || (this.f_19797_ > 24000 && unseen > 200)) { this.m_146870_(); return; }

        record(player);
        if (cornerCooldown > 0) cornerCooldown--;

        switch (actorState()) {
            case LURK -> lurkTick(level, player);
            case MIRROR, HALT, PRESS -> mirrorTick(level, player);
            case CORNER -> cornerTick(level, player);
            case STEP_OUT -> stepOutTick(level, player);
            case OUT -> outTick(level, player);
            case STEP_IN -> stepInTick(level, player);
            case CAUGHT -> caughtTick(level, player);
            default -> setActorState(LURK);
        }
    }

    private void record(ServerPlayer player) {
        // The slot is tick count mod HISTORY. The deepest read is DELAY + 2 = 14 ticks back, which
        // stays inside the 32 slots. Raising DELAY past 30 would read overwritten slots.
        int i = this.f_19797_ % HISTORY;
        pos[i] = player.m_20182_();
        yaw[i] = player.m_146908_();
        samples++;
    }

    /** Ring-buffer read {@code ticks} old, clamped to what exists. */
    private int ago(int ticks) {
        // Clamps to the oldest sample that exists, so reads never touch unwritten slots. With
        // samples = 5 and ticks = 12, back = 4. With samples = 0, back = 0, which reads the
        // current tick's slot.
        int back = Math.min(ticks, Math.max(0, samples - 1));
        return Math.floorMod(this.f_19797_ - back, HISTORY);
    }

    // ---- LURK ----------------------------------------------------------------------------------

    private void lurkTick(ServerLevel level, ServerPlayer player) {
        stand();
        faceTowards(player.m_20182_(), 3f);
        this.f_20885_ = this.f_20883_;
        // It tries to relocate only every 10 ticks.
        if (this.f_19797_ % 10 != 0) return;
        Vec3 at = pos[ago(DELAY)];
        if (!findPlane(level, at)) return;
        Vec3 m = mirror(at);
        // It only moves when the player sees neither the target spot nor itself.
        if (inView(player, m) || inView(player, m_20182_())) return;
        shift(level, m, mirrorYaw(yaw[ago(DELAY)]));
        setActorState(MIRROR);
    }

    // ---- MIRROR / HALT / PRESS: the build-up ---------------------------------------------------

    private void mirrorTick(ServerLevel level, ServerPlayer player) {
        int now = ago(0), late = ago(DELAY), before = ago(DELAY + 2);
        Vec3 at = pos[late];
        Vec3 live = pos[now];

        double liveSpeed = live.m_82546_(pos[ago(1)]).m_165924_();
        // This is movement over two ticks, halved to a per-tick speed, so one jittery sample does
        // not read as a stop.
        double lateSpeed = pos[late].m_82546_(pos[before]).m_165924_() / 2.0;
        still = liveSpeed < 0.01 ? still + 1 : 0;

        // A failed search every 5 ticks adds 5, so about four straight misses (over 20) make it
        // give up and stand.
        if (this.f_19797_ % 5 == 0 && !findPlane(level, at)) noPlane += 5;
        else if (plane != 0) noPlane = 0;
        if (plane == 0 || noPlane > 20) {
            // No usable plane: stand and watch the player.
            stand();
            faceTowards(player.m_20182_(), 3f);
            this.f_20885_ = this.f_20883_;
            if (actorState() != MIRROR) setActorState(MIRROR);
            return;
        }

        // The corner window takes precedence over every other state, HALT included.
        if (cornerCheck(level, player)) return;

        Vec3 m = mirror(at);
        int s = actorState();
        // These are reference comparisons against the shared zero vector. Every reset assigns that
        // exact constant (lines 322, 416, 729) rather than a new zero vector, or these checks
        // would stop matching.
        if (lateSpeed < 0.004 && s == MIRROR && overstep == Vec3.f_82478_) {
            // The delayed tape has stopped: carry its own motion a little past the mirrored spot.
            Vec3 v = this.m_20184_().m_82542_(1, 0, 1);
            if (v.m_82553_() > 0.05) {
                Vec3 o = v.m_82541_().m_82490_(0.85);
                if (Transfer.standable(level, BlockPos.m_274446_(m.m_82549_(o)))) overstep = o;
            }
        } else if (lateSpeed > 0.02) {
            // Shrinks the overstep by 15% each tick while the tape moves. Once its squared length
            // drops under 0.004 it is replaced by the zero constant, so the == checks see it as
            // gone.
            overstep = overstep.m_82556_() < 0.004 ? Vec3.f_82478_ : overstep.m_82490_(0.85);
        }

        if (s == PRESS) {
            // Pressing lasts only while the player keeps still.
            if (still == 0) { setActorState(MIRROR); return; }
            pressTick(player);
            return;
        }

        Vec3 goal = m.m_82549_(overstep);
        double far = goal.m_82546_(m_20182_()).m_165924_();
        if (far > 3.5) {
            // Too far to walk: jump over only while neither spot is in the player's view.
            if (this.f_19797_ % 5 == 0 && !inView(player, goal) && !inView(player, m_20182_())) {
                shift(level, goal, mirrorYaw(yaw[late]));
            } else {
                stand();
            }
            faceTowards(player.m_20182_(), 4f);
            this.f_20885_ = this.f_20883_;
            return;
        }

        walkTo(goal, MAX_BPS);
        float ry = mirrorYaw(yaw[late]);
        this.m_146922_(ry);
        this.f_20883_ = ry;
        this.f_20885_ = ry;

        // HALT: it has arrived at the overstep spot; back to MIRROR once the overstep is gone.
        if (s == MIRROR && overstep != Vec3.f_82478_ && far < 0.15) {
            setActorState(HALT);
        } else if (s == HALT && overstep == Vec3.f_82478_ && far > 0.3) {
            setActorState(MIRROR);
        }

        // PRESS: the player has stood still near the plane for a while.
        if (still > 80 && far < 0.4 && distToPlane(live) < 2.3) {
            setActorState(PRESS);
        }

        if (--nextRing <= 0) {
            nextRing = 240 + f_19796_.m_188503_(260);
            // The ring timer runs down regardless, so a ring that comes due while the player moves
            // is skipped, not delayed.
            if (still > 20) { // only while the player stands still
                level.m_6263_(null, m_20185_(), m_20186_() + 1.4, m_20189_(),
                        ModSounds.get("reflection.ring"), SoundSource.HOSTILE,
                        0.55f, 0.94f + f_19796_.m_188501_() * 0.12f);
            }
        }
    }

    /** Stands just off the plane opposite the player, faces the pane and taps now and then. */
    private void pressTick(ServerPlayer player) {
        Vec3 m = mirror(player.m_20182_());
        double off = plane == 1 ? m.f_82479_ - planeC : m.f_82481_ - planeC; // which side of the pane we are on
        // Stays 0.95 off the pane on the mirrored side. A player exactly on the plane gives signum
        // 0, which puts the goal in the pane.
        double want = Math.signum(off) * 0.95;
        Vec3 goal = plane == 1
                ? new Vec3(planeC + want, m.f_82480_, m.f_82481_)
                : new Vec3(m.f_82479_, m.f_82480_, planeC + want);
        walkTo(goal, 1.2);
        float ry = plane == 1 ? (want > 0 ? 90 : -90) : (want > 0 ? 180 : 0);
        this.m_146922_(Mth.m_14148_(this.m_146908_(), ry, 4f));
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();
        if (--nextTap <= 0) {
            nextTap = 90 + f_19796_.m_188503_(120);
            action("tap");
        }
    }

    // ---- the corner window ---------------------------------------------------------------------

    /**
     * Once the player has stood in a glass corner for {@link #LINGER} ticks, it takes up the spot
     * mirrored through the corner pillar and starts the corner sequence.
     */
    private boolean cornerCheck(ServerLevel level, ServerPlayer player) {
        if (this.f_19797_ % 4 != 0) return false;
        BlockPos pil = cornerCooldown > 0 ? null : cornerAt(level, player);

        // Checks run every 4th tick, so linger grows by 4 per check. LINGER = 16 needs four
        // consecutive corner checks. Any miss, or an active cooldown, resets it to 0.
        linger = pil == null ? 0 : linger + 4;
        if (pil == null || linger < LINGER) return false;

        // The player's position mirrored through the pillar centre, at least 0.85 off it on each axis.
        double cx = pil.m_123341_() + 0.5, cz = pil.m_123343_() + 0.5;
        double ix = 2 * cx - player.m_20185_(), iz = 2 * cz - player.m_20189_();
        // Pushes the image at least 0.85 from the pillar centre on each axis. With cx = 10.5 and
        // player x = 10.2, the raw ix is 10.8 (0.3 off), which becomes 11.35. A player exactly on
        // the centre line gives copySign of +0, so the image lands on the positive side.
        ix = cx + Math.copySign(Math.max(0.85, Math.abs(ix - cx)), ix - cx);
        iz = cz + Math.copySign(Math.max(0.85, Math.abs(iz - cz)), iz - cz);

        pillar = pil;
        this.image = new Vec3(ix, pil.m_123342_(), iz);
        float r = yawTo(this.image, new Vec3(cx, pil.m_123342_(), cz));
        shift(level, this.image, r);
        overstep = Vec3.f_82478_;
        linger = 0;
        setActorState(CORNER);
        return true;
    }

    /** A corner pillar diagonal to the player, with glass on both adjacent sides and standable ground beyond. */
    private static @Nullable BlockPos cornerAt(ServerLevel level, ServerPlayer player) {
        BlockPos feet = player.m_20183_();
        for (int dx = -1; dx <= 1; dx += 2)
            for (int dz = -1; dz <= 1; dz += 2) {
                BlockPos pil = feet.m_7918_(dx, 0, dz);                     // the corner pillar
                if (!glassColumn(level, feet.m_7918_(dx, 0, 0))) continue;   // the x neighbour
                if (!glassColumn(level, feet.m_7918_(0, 0, dz))) continue;   // the z neighbour
                // The cell two blocks diagonally out must be standable so the lunge has somewhere
                // to land.
                if (!Transfer.standable(level, feet.m_7918_(2 * dx, 0, 2 * dz))) continue; // a way out
                return pil;
            }
        return null;
    }

    // ---- CORNER: windup and lunge --------------------------------------------------------------

    private void cornerTick(ServerLevel level, ServerPlayer player) {
        stand();
        if (pillar == null) { setActorState(MIRROR); return; }
        Vec3 c = Vec3.m_82539_(pillar);
        lockYaw(Mth.m_14148_(this.m_146908_(), yawTo(m_20182_(), c), 6f));
        int t = stateTicks;
        // Maps the windup onto crack stages 0..9. At t = 25 the stage is 25*10/50 = 5. At t >= 45
        // the stage is 9.
        int stage = Mth.m_14045_(t * 10 / WINDUP, 0, 9);
        if (t % 5 == 0) cracks(level, stage);
        if (t == 14 || t == 28 || t == 40) { // three audible crack steps, growing louder
            // k is 0.35, 0.7 and 1.0 at the three steps. Volume rises from 0.91 to 1.3 while pitch
            // falls from 1.03 to 0.8. The burst goes from 9 to 16 particles.
            float k = t / 40.0f;
            level.m_6263_(null, c.f_82479_, c.f_82480_ + 1.2, c.f_82481_,
                    ModSounds.get("reflection.crack"), SoundSource.HOSTILE, 0.7f + 0.6f * k, 1.15f - 0.35f * k);
            glassBurst(level, c.m_82520_(0, 1, 0), 6 + (int) (10 * k));
        }

        // The player leaving reach of the pillar heals it and calls the sequence off.
        if (t % 4 == 0 && player.m_20182_().m_82546_(c).m_165924_() > REACH) {
            level.m_6263_(null, c.f_82479_, c.f_82480_ + 1.2, c.f_82481_,
                    ModSounds.get("reflection.heal"), SoundSource.HOSTILE, 0.9f, 1.0f);
            cracks(level, -1);
            cornerCooldown = 120;
            setActorState(MIRROR);
            return;
        }

        if (t >= WINDUP) { // the lunge out of the glass toward the player
            this.from = m_20182_();
            Vec3 dir = player.m_20182_().m_82546_(this.from).m_82542_(1, 0, 1);
            double len = dir.m_82553_();
            Vec3 n = len < 0.001 ? c.m_82546_(this.from).m_82542_(1, 0, 1).m_82541_()
                    : dir.m_82490_(1 / len);
            // The lunge stops 0.7 short of the player, clamped to 1.2..3.2 blocks. A player 5 away
            // gives 3.2; a player 1 away still gives 1.2. If the player stands on its spot, it
            // lunges toward the pillar instead.
            this.to = from.m_82549_(n.m_82490_(Mth.m_14008_(len - 0.7, 1.2, 3.2)));
            // Both flags set here stay on through STEP_OUT, OUT and STEP_IN. They are cleared only
            // at the end of STEP_IN and on load.
            this.m_20242_(true);
            this.f_19794_ = true;
            glassBurst(level, c.m_82520_(0, 1, 0), 24);
            setActorState(STEP_OUT);
        }
    }

    private void stepOutTick(ServerLevel level, ServerPlayer player) {
        int t = stateTicks;
        m_20256_(Vec3.f_82478_);
        if (t >= LUNGE_FROM && t <= LUNGE_TO) {
            // u runs 0 at tick 5 to 1 at tick 11. Its cubic ease-out covers most of the distance
            // early: u = 0.5 becomes 0.875.
            double u = (t - LUNGE_FROM) / (double) (LUNGE_TO - LUNGE_FROM);
            u = 1 - (1 - u) * (1 - u) * (1 - u); // ease out - fast off the glass
            Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(u));
            this.m_6034_(at.f_82479_, this.from.f_82480_, at.f_82481_); // keep the starting height
        }
        lockYaw(Mth.m_14148_(this.m_146908_(), yawTo(m_20182_(), player.m_20182_()), 10f));

        // Tick 11 is LUNGE_TO, the final lunge frame, and only that frame uses the wider GRAB
        // radius. Every later tick uses TOUCH. Ticks before 11 never catch.
        if (t >= 11 && reaches(player, t == LUNGE_TO ? GRAB : TOUCH)) {
            catchYou(level, player);
            return;
        }
        // Without a catch, STEP_OUT holds 15 ticks after the lunge ends and then goes to OUT.
        if (t >= 26) setActorState(OUT);
    }

    private void outTick(ServerLevel level, ServerPlayer player) {
        m_20256_(Vec3.f_82478_);
        lockYaw(Mth.m_14148_(this.m_146908_(), yawTo(m_20182_(), player.m_20182_()), 3f));
        if (reaches(player, TOUCH)) { catchYou(level, player); return; }
        if (stateTicks >= OUT_FOR) goBack();
    }

    private void goBack() {
        this.from = m_20182_();
        this.to = this.image;
        setActorState(STEP_IN);
    }

    private void stepInTick(ServerLevel level, ServerPlayer player) {
        int t = stateTicks;
        m_20256_(Vec3.f_82478_);
        // The walk back waits 6 ticks, eases in and out over 30 ticks (t = 6 gives 0, t = 36 gives
        // 1), then holds for 4 ticks until STEP_IN_FOR.
        double u = Mth.m_14008_((t - 6) / 30.0, 0, 1);
        u = u * u * (3 - 2 * u); // ease in-out
        Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(u));
        this.m_6034_(at.f_82479_, this.from.f_82480_, at.f_82481_);
        lockYaw(Mth.m_14148_(this.m_146908_(), yawTo(m_20182_(), player.m_20182_()), 3f));

        if (t >= STEP_IN_FOR) {
            this.m_20242_(false);
            this.f_19794_ = false;
            cracks(level, -1); // the pillar is whole again
            // This cooldown is longer than the 120 after a heal, so it cannot re-enter the corner
            // right after returning.
            cornerCooldown = 240;
            setActorState(MIRROR);
        }
    }

    /** Whether a player in survival or adventure is within {@code r} horizontally and near in height. */
    private boolean reaches(ServerPlayer player, double r) {
        if (player.m_7500_() || player.m_5833_()) return false;
        return player.m_20182_().m_82546_(m_20182_()).m_165924_() < r
                && Math.abs(player.m_20186_() - m_20186_()) < 1.6;
    }

    private void catchYou(ServerLevel level, ServerPlayer player) {
        lockYaw(yawTo(m_20182_(), player.m_20182_()));
        setActorState(CAUGHT);
    }

    private void caughtTick(ServerLevel level, ServerPlayer player) {
        m_20256_(Vec3.f_82478_);
        // Holds the caught pose for 6 ticks before acting. It is then discarded, so this runs
        // once.
        if (stateTicks < 6) return;
        cracks(level, -1);
        Notes.writeQuietly(player, LedgerData.of(player),
                "Subject stood too long in a corner of the Glasshouse. Their reflection stepped out.");
        if (!player.m_7500_() && !player.m_5833_()) Jumpscare.caught(player, this);
        if (this.m_6084_()) this.m_146870_();
    }

    // ---- the plane -----------------------------------------------------------------------------

    /**
     * Looks up to three blocks out on each horizontal side of {@code at} for a two-high glass wall
     * whose mirrored spot is standable, crossing only collision-free cells on the way. The nearest
     * one becomes the current plane; the current plane is slightly preferred. Returns whether one
     * was found.
     */
    private boolean findPlane(ServerLevel level, Vec3 at) {
        BlockPos feet = BlockPos.m_274446_(at);
        int bestP = 0;
        // Starts above any reachable distance (at most 3.5), so any valid wall wins. bestP = 0 on
        // exit means no plane, and mirror() then treats the plane as a Z plane at planeC = 0.
        double bestC = 0, bestD = 9;

        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int k = 1; k <= 3; k++) {
                BlockPos w = feet.m_5484_(d, k);
                BlockState lo = level.m_8055_(w);
                BlockState hi = level.m_8055_(w.m_7494_());

                if (!glass(lo) || !glass(hi)) {
                    if (lo.m_60812_(level, w).m_83281_()
                            && hi.m_60812_(level, w.m_7494_()).m_83281_()) continue;
                    break; // something solid that is not glass
                }

                boolean xAxis = d.m_122434_() == Direction.Axis.X;
                double c = xAxis ? w.m_123341_() + 0.5 : w.m_123343_() + 0.5; // plane on the cell's centre
                int p = xAxis ? 1 : 2;
                Vec3 m = xAxis ? new Vec3(2 * c - at.f_82479_, at.f_82480_, at.f_82481_)
                               : new Vec3(at.f_82479_, at.f_82480_, 2 * c - at.f_82481_);

                if (!Transfer.standable(level, BlockPos.m_274446_(m)))
                    break; // nowhere to stand on the other side

                double dist = Math.abs((xAxis ? at.f_82479_ : at.f_82481_) - c);
                // The current plane gets a 0.6-block bonus, so a slightly nearer wall does not
                // make the image flip between planes.
                if (p == plane && Math.abs(c - planeC) < 0.01) dist -= 0.6; // sticky origin
                if (dist < bestD) { bestD = dist; bestP = p; bestC = c; }
                // Only the first glass wall in each direction counts. Glass farther out behind it
                // is never considered.
                break;
            }
        }
        plane = bestP;
        planeC = bestC;
        return bestP != 0;
    }

    private Vec3 mirror(Vec3 v) {
        return plane == 1
                ? new Vec3(2 * planeC - v.f_82479_, v.f_82480_, v.f_82481_)
                : new Vec3(v.f_82479_, v.f_82480_, 2 * planeC - v.f_82481_);
    }

    /** The player's yaw reflected across the plane. */
    private float mirrorYaw(float playerYaw) {
        // X-plane reflection negates yaw. Z-plane reflection maps yaw to 180 - yaw: a player
        // facing 0 gives 180.
        return plane == 1 ? -playerYaw : 180 - playerYaw;
    }

    private double distToPlane(Vec3 v) {
        return Math.abs(plane == 1 ? v.f_82479_ - planeC : v.f_82481_ - planeC);
    }

    // ---- geometry ------------------------------------------------------------------------------

    private static boolean glass(BlockState s) {
        return s.m_204336_(Tags.Blocks.GLASS) || s.m_60734_() instanceof AbstractGlassBlock;
    }

    private static boolean glassColumn(ServerLevel level, BlockPos p) {
        return glass(level.m_8055_(p)) && glass(level.m_8055_(p.m_7494_()));
    }

    /** Whether a two-high glass column stands on some horizontal side of {@code at}. */
    private static boolean againstGlass(ServerLevel level, BlockPos at) {
        for (Direction d : Direction.Plane.HORIZONTAL) if (glassColumn(level, at.m_121945_(d))) return true;
        return false;
    }

    /** Shows crack progress on the pillar: the upper block at {@code stage}, the lower two stages behind. */
    private void cracks(ServerLevel level, int stage) {
        if (pillar == null) return;
        level.m_6801_(this.m_19879_(), pillar.m_7494_(), stage);
        // The lower block uses a different breaker id (-id - 1) so both crack overlays can show at
        // once. It trails the upper block by two stages, never below 0. Stage -1 clears both.
        level.m_6801_(-this.m_19879_() - 1, pillar, stage < 0 ? -1 : Math.max(0, stage - 2));
    }

    private void glassBurst(ServerLevel level, Vec3 at, int n) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50058_.m_49966_()),
                at.f_82479_, at.f_82480_, at.f_82481_, n, 0.3, 0.5, 0.3, 0.05);
    }

    // ---- movement ------------------------------------------------------------------------------

    /** Direct walk toward {@code t}, without the pathfinder, slowing down as it gets close. */
    private void walkTo(Vec3 t, double maxBps) {
        double dx = t.f_82479_ - m_20185_(), dz = t.f_82481_ - m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 0.03) { stand(); return; }
        // The speed cap is maxBps/20 per tick, further limited to 35% of the remaining distance.
        // At d = 0.1 the step is 0.035, which avoids overshooting the goal.
        double v = Math.min(maxBps / 20.0, d * 0.35); // ease to a stop rather than oscillate
        m_20334_(dx / d * v, m_20184_().f_82480_, dz / d * v);
    }

    private void stand() {
        this.m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
    }

    /** Teleports in one tick, with a glass burst where it was and a sound where it lands. */
    private void shift(ServerLevel level, Vec3 t, float ry) {
        glassBurst(level, m_20182_().m_82520_(0, 1, 0), 8);
        this.m_7678_(t.f_82479_, t.f_82480_, t.f_82481_, ry, 0);
        lockYaw(ry);
        m_20256_(Vec3.f_82478_);
        level.m_6263_(null, t.f_82479_, t.f_82480_ + 1.2, t.f_82481_,
                ModSounds.get("reflection.shift"), SoundSource.HOSTILE, 0.7f, 0.95f + f_19796_.m_188501_() * 0.1f);
    }

    private static boolean inView(ServerPlayer player, Vec3 foot) {
        Vec3 eye = player.m_146892_();
        Vec3 to = foot.m_82520_(0, 1.2, 0).m_82546_(eye);
        double d = to.m_82553_();
        // Beyond 48 blocks a spot never counts as seen. Within 2.5 it always does. In between it
        // counts when it is within the view cone with dot > 0.45.
        if (d >= 48) return false;
        if (d < 2.5) return true;
        return player.m_20252_(1f).m_82526_(to.m_82490_(1 / d)) > 0.45;
    }

    /** Searches up to three blocks up and down for a standable spot. */
    private static @Nullable BlockPos ground(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy : DY) {
            m.m_122178_(x, y + dy, z);
            if (Transfer.standable(level, m)) return m.m_7949_();
        }
        return null;
    }

    /** Face {@code to} from {@code from}, as a yaw (mob yaw, not a render offset). */
    private static float yawTo(Vec3 from, Vec3 to) {
        // Converts to the mob yaw convention. A target straight along +Z gives atan2(1, 0) = 90
        // degrees, minus 90, which is yaw 0.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90f;
    }

    // ---- combat / damage -----------------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage with this bypass tag reaches the normal handling. Every other hit is
        // swallowed and returns false, so it takes no damage from it.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        int s = actorState();
        // Only the owner's hit while it is stepping out or out sends it back. Hits in other states
        // do nothing.
        if ((s == STEP_OUT || s == OUT) && source.m_7639_() instanceof ServerPlayer sp
                && sp.m_20148_().equals(ownerId()) && this.m_9236_() instanceof ServerLevel sl) {
            // The owner's hit sends it back into the glass early.
            sl.m_6263_(null, m_20185_(), m_20186_() + 1.2, m_20189_(),
                    ModSounds.get("reflection.crack"), SoundSource.HOSTILE, 1.2f, 1.3f);
            glassBurst(sl, m_20182_().m_82520_(0, 1.2, 0), 12);
            goBack();
        }
        return false;
    }

    @Override public boolean m_142535_(float distance, float mult, DamageSource source) { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity entity) { }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Clears both crack overlays so the pillar does not keep showing damage after removal.
        if (this.m_9236_() instanceof ServerLevel sl) cracks(sl, -1);
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("CornerCooldown", cornerCooldown);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // After a reload it starts over from LURK with at least the full corner cooldown.
        cornerCooldown = Math.max(200, tag.m_128451_("CornerCooldown"));
        this.m_20242_(false);
        this.f_19794_ = false;
        pillar = null;
        overstep = Vec3.f_82478_;
        setActorState(LURK);
        lastSeen = 0;
    }
}
