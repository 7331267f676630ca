package com.taltanex.entity.listener;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * THE LISTENER. Spawns hidden in the rock near a player who made a loud
 * noise underground, then reacts only to sound: it rises when it hears
 * something, drifts toward the source, stops to listen, and lunges if the
 * next sound comes from within reach. It leaves once its owner spends too
 * long above ground, or after its lifetime runs out.
 */
public class ListenerEntity extends UsActor {

    public static final int GROUND = 0;
    public static final int WANDER = 1;
    public static final int DRIFT = 2;
    public static final int LISTEN = 3;
    public static final int LUNGE = 4;
    public static final int RECOVER = 5;
    public static final int LEAVE = 6;
    /** Climbing out of the rock — faces the noise. */
    public static final int RISE = 7;
    /** Lost the sound — paused before wandering or settling again. */
    public static final int LOST = 8;

    /** Animation cues it can trigger. */
    private static final String[] ACTIONS = { "hear", "lunge", "lost", "rise" };

    /** Ticks before it leaves (~5 minutes). */
    private static final int MAX_LIFE = 6000;
    /** A noise counts as heard for this long after it is made. */
    private static final int WIND = 10;
    /** Ticks of listening before a heard sound can trigger a lunge. */
    private static final int GRACE = 16;
    /** Close enough to stop drifting and listen. */
    private static final double LISTEN_AT = 6.5;
    /** Farthest sound it will lunge at. */
    private static final double LUNGE_REACH = 9.5;
    private static final double LUNGE_SPEED = 0.85;

    /** Player UUID → earliest game time for the next spawn. */
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    @Nullable private Vec3 noisePos;     // where it last heard something
    private long heardUpTo;              // newest noise already reacted to
    private long noiseAt;
    private int life;
    private int listenFor;               // listen-state duration
    private int lastHearAnim = -200;     // cue throttle
    private int surfaceTicks;            // time the owner spends off-cave
    @Nullable private Vec3 lungeAt;      // target of the current lunge
    @Nullable private Vec3 lungeDir;
    private int flight;
    private boolean struck;              // one real hit per lunge
    private boolean seenCache;           // last seenBy() result

    public ListenerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);            // steps up full blocks
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
            .m_22268_(Attributes.f_22276_, 60.0D)
            .m_22268_(Attributes.f_22284_, 6.0D)
            .m_22268_(Attributes.f_22279_, 0.2D)
            .m_22268_(Attributes.f_22277_, 48.0D)
            .m_22268_(Attributes.f_22278_, 0.8D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this)); // keeps it afloat in water
    }

    // ---------------------------------------------------------------
    // STATE-DRIVEN ANIMATION
    // ---------------------------------------------------------------

    @Override
    protected String animPrefix() {
        return "listener";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    /** Fast turn while lunging, barely any while listening, slow otherwise. */
    @Override
    protected float maxBodyTurn() {
        int s = actorState();
        return s == LUNGE ? 14.0F : s == LISTEN ? 1.5F : 3.0F;
    }

    /** Head swings at the sound before the slow bulk follows. */
    @Override
    protected int headLagTicks() {
        return 4;
    }

    /** Scales the walk clip to its slow gait. */
    @Override
    protected double strideBlocksPerSecond() {
        return 0.7;
    }

    /** Long reach: it stays rendered from far away. */
    @Override
    protected double renderReach() {
        return 96.0;
    }

    /** GROUND settles then holds; LISTEN plays its intro then loops;
     *  walking states use the walk clip scaled to the gait. */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        if (s == GROUND) return thenLoop("settle", "ground");
        if (s == LISTEN) return thenLoop("listen_in", "listen");
        if ((s == WANDER || s == DRIFT || s == LEAVE) && movingHorizontally()) {
            state.getController().setAnimationSpeed(gaitSpeed());
            return loop("walk");
        }
        return loop("idle");
    }

    public static int wanted() {
        return 1;
    }

    // ---------------------------------------------------------------
    // SPAWNING — only ever near a loud underground noise
    // ---------------------------------------------------------------

    public static void schedule(ServerPlayer p, PlayerLedger l, int act) {
        if (act < 1) return;
        if (p.f_19797_ % 60 != 0) return;
        if (p.m_7500_() || p.m_5833_()) return;
        ServerLevel level = p.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return;
        // It is born in the rock: requires an actually-buried target
        if (!underground(level, p.m_20183_())) return;
        long now = level.m_46467_();
        Long next = NEXT.get(p.m_20148_());
        if (next != null && now < next) return;

        // Needs a recent, loud noise from this player
        ListenerNoise.Noise n = ListenerNoise.last(p.m_20148_());
        // The noise must be at most 100 ticks old and have a radius of at least 16.
        if (n == null || now - n.time() > 100 || n.radius() < 16.0F) return;

        // Chance by act: 1 in 24 / 14 / 8
        int odds = act >= 3 ? 8 : act == 2 ? 14 : 24;
        if (p.m_217043_().m_188503_(odds) != 0) return;

        // Only one Listener per owner within 128 blocks.
        if (!level.m_6443_(ListenerEntity.class, p.m_20191_().m_82400_(128),
                e -> p.m_20148_().equals(e.ownerId())).isEmpty()) return;

        BlockPos at = hiddenSpot(level, p);
        if (at == null) return;

        ListenerEntity e = ModEntities.LISTENER.get().m_20615_(level);
        if (e == null) return;
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
            p.m_217043_().m_188501_() * 360.0F, 0.0F);
        // The position is tested before the entity joins the level; if the player would see it,
        // the spawn is dropped and the cooldown is not set.
        if (e.seenBy(p, 128, 0.3)) return;   // never in view when it rises

        e.setOwner(p);
        e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        // Noises made before the spawn are marked as already heard, so it does not rise at once
        // for the noise that spawned it.
        e.heardUpTo = now;               // judge the current racket, not stale ones
        e.setActorState(GROUND);
        level.m_7967_(e);

        // Next spawn is one to two lifetimes away: MAX_LIFE plus a random 0..MAX_LIFE-1 ticks.
        NEXT.put(p.m_20148_(), now + MAX_LIFE + p.m_217043_().m_188503_(MAX_LIFE));

        Notes.writeQuietly(p, l, "Something in the rock heard subject digging. It is listening for the next sound.");
    }

    /** No sky above, and either deep or well below the surface. */
    public static boolean underground(ServerLevel level, BlockPos pos) {
        if (level.m_45527_(pos)) return false;
        // Below y 50 always counts; higher up, the spot must be more than 12 blocks under the
        // surface heightmap.
        return pos.m_123342_() < 50
            || pos.m_123342_() < level.m_6924_(
                Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_()) - 12;
    }

    /** Random standable underground spot 16-28 blocks from the player, out of their line of sight. */
    @Nullable
    private static BlockPos hiddenSpot(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        for (int i = 0; i < 28; i++) {
            double a = p.m_217043_().m_188500_() * Math.PI * 2;
            // Distance is 16 up to 28 blocks; height is the player's y plus a random -6..+6.
            double d = 16 + p.m_217043_().m_188500_() * 12;
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * d);
            int y0 = Mth.m_14107_(p.m_20186_()) + p.m_217043_().m_188503_(13) - 6;   // ±6 around the player
            // Unloaded columns are skipped.
            if (!level.m_46749_(new BlockPos(x, y0, z))) continue;
            // The search starts 4 blocks above the sampled height and checks 12 blocks downward.
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, y0 + 4, z);
            BlockPos floor = null;
            for (int k = 0; k < 12; k++) {      // descend to the first standable spot with headroom
                if (fits(level, m)) {
                    floor = m.m_7949_();
                    break;
                }
                m.m_122173_(Direction.DOWN);
            }
            if (floor == null || !underground(level, floor)) continue;
            // Only spots the player cannot see
            Vec3 mid = Vec3.m_82539_(floor).m_82520_(0, 1.2, 0);
            // A sightline that reaches the point 1.2 blocks above the floor without hitting a
            // block means the player could see it, so that spot is rejected.
            if (level.m_45547_(new ClipContext(eye, mid,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS) continue;
            return floor;
        }
        return null;
    }

    private static boolean fits(ServerLevel level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // Needs two empty, fluid-free blocks and a sturdy top face below that carries the block
        // tag.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
            && level.m_6425_(pos).m_76178_()                     // no fluid
            && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
            && level.m_8055_(below).m_204336_(BlockTags.f_13061_)
            && level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    // ---------------------------------------------------------------
    // HEARING — margins through the noise ledger
    // ---------------------------------------------------------------

    /** @param margin how clearly it heard it (radius*mul - distance) */
    private record Heard(Vec3 pos, @Nullable ServerPlayer who, double margin) {}

    /**
     * The clearest new sound made within the window; a player standing
     * right next to it is always heard.
     */
    @Nullable
    private Heard hear(ServerLevel level, long now) {
        Heard best = null;
        long newest = heardUpTo;
        // Hears farther while settled in the rock
        double gain = actorState() == GROUND ? 1.5 : 1.0;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || p.m_7500_() || p.m_20280_(this) > 64 * 64) continue;
            // A player within 1.6 blocks is heard with no noise at all, except while it is lunging
            // or recovering, so contact does not restart an attack.
            if (p.m_20280_(this) < 1.6 * 1.6 && actorState() != LUNGE && actorState() != RECOVER) {
                return new Heard(p.m_20182_(), p, 99);
            }
            ListenerNoise.Noise n = ListenerNoise.last(p.m_20148_());
            // Only noises newer than the last one reacted to, no more than WIND ticks old and in
            // this dimension count, so each noise triggers at most once.
            if (n == null || n.time() <= heardUpTo || now - n.time() > WIND
                    || n.dim() != level.m_46472_()) continue;
            // Margin is the noise radius, boosted 1.5x while grounded, minus the distance; a
            // radius-10 noise 12 blocks away is heard only from GROUND, with margin 3.
            double margin = n.radius() * gain - n.pos().m_82554_(m_20182_());
            // Every in-window noise advances heardUpTo, even one too faint to hear, so it is not
            // judged again later.
            newest = Math.max(newest, n.time());
            if (margin >= 0 && (best == null || margin > best.margin())) best = new Heard(n.pos(), p, margin);
        }
        heardUpTo = newest;
        return best;
    }

    /** Record a hearing; the hear cue plays only for a new spot, throttled. */
    private void noted(Heard h, long now) {
        // A spot more than 6 blocks (36 squared) from the last one counts as new for the hear cue.
        boolean far = noisePos == null || noisePos.m_82557_(h.pos()) > 36;
        noisePos = h.pos();
        noiseAt = now;
        // The cue is held back at least 80 ticks between plays and skipped while still in or
        // climbing out of the rock.
        if (far && f_19797_ - lastHearAnim > 80 && actorState() != GROUND && actorState() != RISE) {
            lastHearAnim = f_19797_;
            action("hear");
        }
    }

    // ---------------------------------------------------------------
    // ACT
    // ---------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        ListenerNoise.wake(now);
        life++;
        ServerPlayer owner = ownerPlayer();
        if (owner == null || owner.m_9236_() != level) {
            // A missing owner removes it only after 40 ticks.
            if (f_19797_ > 40) m_146870_();
            return;
        }
        if (m_20280_(owner) > 96.0 * 96.0) { m_146870_(); return; }

        // Sight is checked every 10 ticks and cached for leave().
        if (f_19797_ % 10 == 0) seenCache = seenBy(owner, 64, 0.5);
        // It leaves for good if the owner spends too long off-cave
        surfaceTicks = f_19797_ % 20 == 0
            ? underground(level, owner.m_20183_()) ? 0 : surfaceTicks + 20
            : surfaceTicks;
        int s = actorState();
        // A lunge is never cut short by leaving; the check runs again once it has moved to
        // RECOVER.
        if (s != LEAVE && s != LUNGE && (life > MAX_LIFE || surfaceTicks > 300
                || owner.m_7500_() || owner.m_5833_())) {
            setActorState(LEAVE);
            return;
        }

        // Hearing is checked every other tick, but every tick while lunging so steering stays
        // current.
        Heard h = (f_19797_ % 2 == 0 || s == LUNGE) ? hear(level, now) : null;
        switch (s) {
            case GROUND -> ground(level, h, now);
            case WANDER -> wander(level, h, now);
            case DRIFT -> drift(level, h, now);
            case LISTEN -> listen(level, h, now);
            case LUNGE -> lunge(level, h, now);
            case RECOVER -> {
                m_21573_().m_26573_();
                m_20256_(m_20184_().m_82542_(0.5, 1.0, 0.5));
                if (h != null) { noisePos = h.pos(); noiseAt = now; }
                // After 36 ticks of recovery it listens again, with noisePos kept up to date
                // meanwhile.
                if (stateTicks > 36) startListening(level);
            }
            case LEAVE -> leave(owner);
            case RISE -> {
                m_21573_().m_26573_();
                if (noisePos != null) faceTowards(noisePos, 1.5F);
                if (h != null) noted(h, now);
                // The climb takes 54 ticks; it drifts if it knows where the sound came from,
                // otherwise it wanders.
                if (stateTicks > 54) setActorState(noisePos != null ? DRIFT : WANDER);
            }
            case LOST -> {
                m_21573_().m_26573_();
                if (h != null) {
                    noted(h, now);
                    setActorState(DRIFT);
                } else if (stateTicks > 60) {
                    noisePos = null;
                    // One in three lost trails end in wandering, the rest in settling back into
                    // the rock.
                    setActorState(f_19796_.m_188503_(3) == 0 ? WANDER : GROUND);
                }
            }
            default -> { }
        }
    }

    // ---- GROUND: settled in the stone, waiting for the next sound ----

    private void ground(ServerLevel level, @Nullable Heard h, long now) {
        m_21573_().m_26573_();
        if (h != null) {
            noted(h, now);
            setActorState(RISE);
            action("rise");
            return;
        }
        // After a long quiet spell it climbs out anyway
        if (stateTicks > 1600) setActorState(WANDER);
    }

    // ---- WANDER: slow roaming while nothing is heard ----

    private void wander(ServerLevel level, @Nullable Heard h, long now) {
        if (h != null) { noted(h, now); setActorState(DRIFT); return; }
        // A new wander target is picked only at tick 20 of each 120-tick cycle, and only when
        // idle.
        if (stateTicks % 120 == 20 && m_21573_().m_26571_()) {
            Vec3 to = LandRandomPos.m_148488_(this, 8, 3);
            if (to != null) m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 0.55);
        }
        hum(level);
        if (stateTicks > 900) setActorState(GROUND);
    }

    // ---- DRIFT: toward the last sound; creep if it still hears you ----

    private void drift(ServerLevel level, @Nullable Heard h, long now) {
        if (h != null) noted(h, now);
        // A trail with no new sound for 1200 ticks is given up.
        if (noisePos == null || now - noiseAt > 1200) {
            setActorState(LOST);
            action("lost");
            return;
        }
        double d = m_20182_().m_82554_(noisePos);
        // It also stops to listen once it has drifted 60 ticks, has no path left and is within 12
        // blocks.
        if (d < LISTEN_AT || (stateTicks > 60 && m_21573_().m_26571_() && d < 12.0)) {
            startListening(level);
            return;
        }
        if (stateTicks % 20 == 0 || m_21573_().m_26571_()) {
            double speed = d > 20 ? 0.8 : 0.65;
            // If no path can be made after 100 ticks of drifting, it stands off and listens
            // instead.
            if (!m_21573_().m_26519_(noisePos.f_82479_, noisePos.f_82480_, noisePos.f_82481_, speed)
                    && stateTicks > 100) {
                startListening(level);   // can't reach it: stand off
            }
        }
        hum(level);
    }

    // ---- LISTEN: stop, rotate, breathe it in. If you closed the distance it lunges ----

    private void startListening(ServerLevel level) {
        m_21573_().m_26573_();
        setActorState(LISTEN);
        // Listening lasts 90 to 129 ticks before it counts the sound as lost.
        listenFor = 90 + f_19796_.m_188503_(40);
        level.m_5594_(null, m_20183_(), ModSounds.get("listener.inhale"),
            SoundSource.HOSTILE, 1.4F, 0.95F + f_19796_.m_188501_() * 0.1F);
    }

    private void listen(ServerLevel level, @Nullable Heard h, long now) {
        m_21573_().m_26573_();
        // Horizontal motion is cancelled but gravity is kept.
        m_20256_(m_20184_().m_82542_(0, 1.0, 0));
        if (noisePos != null) {
            faceTowards(noisePos, 2.0F);
            m_21563_().m_24950_(noisePos.f_82479_, noisePos.f_82480_ + 1, noisePos.f_82481_, 2.0F, 2.0F);
        }
        // Sounds heard within the first GRACE ticks only update the target; after that, a sound
        // within LUNGE_REACH starts a lunge and a farther one sends it drifting again.
        if (h != null && stateTicks > GRACE) {
            if (h.pos().m_82554_(m_20182_()) <= LUNGE_REACH) {
                startLunge(level, h);
                return;
            }
            noted(h, now);      // too far to lunge; drift again
            setActorState(DRIFT);
            return;
        }
        if (h != null) noted(h, now);
        if (stateTicks > listenFor) {
            setActorState(LOST);
            action("lost");
        }
    }

    private void startLunge(ServerLevel level, Heard h) {
        m_21573_().m_26573_();
        lungeAt = h.pos();
        noisePos = h.pos();
        lungeDir = null;
        struck = false;
        setActorState(LUNGE);
        action("lunge");
        level.m_5594_(null, m_20183_(), ModSounds.get("listener.shriek"),
            SoundSource.HOSTILE, 1.8F, 0.95F + f_19796_.m_188501_() * 0.1F);
        if (h.who() != null) Director.sting(h.who());
    }

    // ---- LUNGE: commit, track a sidestepper, one hit, recover ----

    private void lunge(ServerLevel level, @Nullable Heard h, long now) {
        int t = stateTicks;
        if (lungeAt == null) { setActorState(RECOVER); return; }
        if (t < 10) {
            // Tell + commit: the shriek already fired on entry
            m_21573_().m_26573_();
            // During the first 10 ticks the target can still shift to a newer sound within reach
            // plus two blocks; after that the path is fixed.
            if (h != null && h.pos().m_82554_(m_20182_()) <= LUNGE_REACH + 2) lungeAt = h.pos();
            faceTowards(lungeAt, 14.0F);
            m_20256_(m_20184_().m_82542_(0, 1.0, 0));
            return;
        }
        if (t == 10) {
            Vec3 to = lungeAt.m_82546_(m_20182_()).m_82542_(1, 0, 1);
            double d = to.m_82553_();
            // A target straight above or below leaves no horizontal direction, so it falls back to
            // the current facing instead of dividing by a near-zero length.
            lungeDir = d < 0.001 ? Vec3.m_82498_(0, m_146908_()) : to.m_82490_(1.0 / d);
            // Flight lasts one tick per LUNGE_SPEED of distance plus one, clamped to 3..13 ticks;
            // a target 6 blocks away gives ceil(6/0.85)+1 = 9 ticks.
            flight = Mth.m_14045_(Mth.m_14165_(d / LUNGE_SPEED) + 1, 3, 13);
            m_20334_(lungeDir.f_82479_ * LUNGE_SPEED, 0.24, lungeDir.f_82481_ * LUNGE_SPEED);
            // atan2 of z over x in degrees, minus 90, turns the lunge direction into the entity's
            // yaw so the body faces where it flies.
            lockYaw((float) (Mth.m_14136_(lungeDir.f_82481_, lungeDir.f_82479_) * 57.2957763671875) - 90.0F);
            return;
        }
        // The lunge ends after its flight time, after one hit or wall, or if the direction was
        // never set, for example after a reload.
        if (lungeDir == null || t > 10 + flight || struck) {
            setActorState(RECOVER);
            return;
        }
        // Steer slightly toward the latest sound so a sidestep is tracked.
        if (h != null) {
            Vec3 want = h.pos().m_82546_(m_20182_()).m_82542_(1, 0, 1);
            if (want.m_82556_() > 0.001) {
                want = want.m_82541_();
                // Blends three quarters of the old direction with one quarter of the new sound
                // each tick, so a sidestep bends the path without a sharp turn.
                lungeDir = lungeDir.m_82490_(0.75).m_82549_(want.m_82490_(0.25)).m_82541_();
            }
        }
        m_20334_(lungeDir.f_82479_ * LUNGE_SPEED, m_20184_().f_82480_, lungeDir.f_82481_ * LUNGE_SPEED);
        AABB reach = m_20191_().m_82369_(m_20184_()).m_82400_(0.45);
        for (ServerPlayer p : level.m_6443_(ServerPlayer.class, reach,
                q -> !q.m_7500_() && !q.m_5833_() && q.m_6084_())) {
            level.m_5594_(null, m_20183_(), ModSounds.get("listener.strike"),
                SoundSource.HOSTILE, 1.6F, 0.9F + f_19796_.m_188501_() * 0.15F);
            if (Jumpscare.strike(p, this, UsDamage.HEARD, 9f)) {
                p.m_5997_(lungeDir.f_82479_ * 0.9, 0.35, lungeDir.f_82481_ * 0.9);
                p.f_19864_ = true;
                Notes.writeQuietly(p, LedgerData.of(p), "Subject made a sound. It was heard.");
            }
            // Set even when the strike call returns false, so one lunge never tries a second
            // player.
            struck = true;
            m_20256_(m_20184_().m_82542_(0.2, 1.0, 0.2));
            break;
        }
        // A collision on the very first flight tick is ignored, so starting against a wall does
        // not end the lunge before it moves.
        if (f_19862_ && t > 11) {   // hit a wall: the lunge ends
            level.m_5594_(null, m_20183_(), ModSounds.get("listener.strike"),
                SoundSource.HOSTILE, 0.8F, 0.7F);
            struck = true;
        }
    }

    // ---- LEAVE: walk away from the owner, vanish once unseen ----

    private void leave(ServerPlayer owner) {
        if (stateTicks % 40 == 0) {
            Vec3 away = m_20182_().m_82546_(owner.m_20182_()).m_82542_(1, 0, 1);
            away = away.m_82556_() < 0.001 ? new Vec3(1, 0, 0) : away.m_82541_();
            Vec3 to = m_20182_().m_82549_(away.m_82490_(16.0));
            m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 0.65);
        }
        // Vanishes once unseen after 40 ticks, or after 600 ticks regardless.
        if (!seenCache && stateTicks > 40 || stateTicks > 600) m_146870_();
    }

    /** Occasional low hum while it moves. */
    private void hum(ServerLevel level) {
        if (f_19797_ % 220 == 37) {
            level.m_5594_(null, m_20183_(), ModSounds.get("listener.hum"),
                SoundSource.HOSTILE, 1.0F, 0.9F + f_19796_.m_188501_() * 0.2F);
        }
    }

    // ---------------------------------------------------------------
    // REACTIVE
    // ---------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean r = super.m_6469_(source, amount);
        // Being hit by a player gives away their position, unless it is lunging or leaving
        if (r && m_6084_() && !m_9236_().m_5776_()
                && source.m_7639_() instanceof ServerPlayer p && m_9236_() instanceof ServerLevel level) {
            int s = actorState();
            if (s == LUNGE || s == LEAVE) return r;
            Heard h = new Heard(p.m_20182_(), p, 99);
            // An attacker within lunge reach is lunged at right away, skipping the listening grace
            // period.
            if (p.m_20270_(this) <= LUNGE_REACH) startLunge(level, h);
            else { noted(h, level.m_46467_()); setActorState(DRIFT); }
        }
        return r;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Life", life);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        life = tag.m_128451_("Life");
        // Only life is saved, not lunge or noise data, so any state that depends on them restarts
        // at GROUND after loading.
        if (actorState() == LUNGE || actorState() == RECOVER || actorState() == LISTEN || actorState() == RISE)
            setActorState(GROUND);   // no half-spent lunges, no mid-climb gaps
    }
}
