/*
 * Runs an owner-bound mob that creeps toward its owner only while no player has it in view. Every
 * second server tick look() scans all players with a view-cone test and then unobstructed rays,
 * caching whether she is watched and how strongly the owner stares. The server step uses that
 * cache to raise a synced veil value, switching to REVEAL at 1.0, or lets the veil sink while she
 * drifts. trySpawn and drift both use findSpot, which picks ground away from the owner's facing
 * that no player currently sees. The client side only interpolates the synced veil and emits petal
 * particles.
 */
package com.taltanex.entity.poppy_bride;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Poppy Bride: a veiled figure that drifts toward her owner while unwatched and
 * freezes while anyone looks at her. The owner's stare within 40 blocks lifts her veil;
 * when it is fully lifted she reveals herself, and if she gets close she embraces.
 * Everything is server-authoritative per the model in {@code UsActor}.
 */
public class PoppyBrideEntity extends UsActor {

    /**
     * Actor state values passed to setActorState. mainAnimation, petals and the server step branch
     * on them, and WAIT falls to the default idle loop.
     */
    public static final int WAIT = 0;
    public static final int DRIFT = 1;
    public static final int STILL = 2;
    public static final int REVEAL = 3;
    public static final int EMBRACE = 4;

    /** Veil openness, 0 (closed) to 1 (fully lifted). Synced so the veil model tracks it. */
    private static final EntityDataAccessor<Float> VEIL = SynchedEntityData.m_135353_(
            PoppyBrideEntity.class, EntityDataSerializers.f_135029_);

    /**
     * The only action name this actor passes to action(); the damage handler triggers it.
     */
    private static final String[] ACTIONS = {"flinch"};

    /** Full-rate stare length that lifts the veil from fully closed to fully open, ticks. */
    private static final int STARE_TICKS = 80;
    /** Stare weight when she is only near the edge of the owner's view. */
    private static final float LOWER_RATE = 0.5f;

    /**
     * Largest eye-to-body distance at which a player counts as watching, and the distance limit
     * for the reveal catch.
     */
    private static final double SIGHT = 64.0;
    /**
     * Inside STARE_NEAR the owner's stare has full distance weight. Between STARE_NEAR and
     * STARE_FAR the weight falls linearly to zero, so at 34 blocks it is 1 - 6/12 = 0.5.
     * STARE_NEAR also limits where the hum is played.
     */
    private static final double STARE_NEAR = 28.0;
    private static final double STARE_FAR = 40.0;
    /**
     * Both values are cosines of the angle from the viewer's look direction: 0.85 is about 32
     * degrees, 0.55 about 57 degrees.
     */
    private static final double CENTRE = 0.85; // dot product: stare counts at full rate
    private static final double EDGE = 0.55;   // dot product: still reads as watched

    /**
     * EMBRACE_RANGE starts an embrace. HOLD_RANGE is the looser distance tested on the catch tick,
     * so a player who steps back slightly during the windup can still be caught.
     */
    private static final double EMBRACE_RANGE = 1.9;
    private static final double HOLD_RANGE = 2.7; // the embrace still catches within this range
    /**
     * Exact stateTicks values on which REVEAL and EMBRACE try their catch. The tests use ==, so
     * only that one tick count can trigger it.
     */
    private static final int REVEAL_CATCH = 16;
    private static final int EMBRACE_CATCH = 15;

    /** Ticks the bride may go unseen before she is removed while far from her owner. */
    private static final int UNSEEN_LIFE = 3600;

    /**
     * Client-side previous and current veil samples, shifted each tick so veil(pt) can interpolate
     * between them.
     */
    private float veilO;
    private float veilC;

    /** Per-tick server cache, recomputed in the visibility pass and read in the AI step. */
    private boolean watched;
    /**
     * Owner stare weight from 0 to 1, set by look(). While watched, the step adds stareRate /
     * STARE_TICKS to the veil every tick, so a full-rate stare opens a closed veil in 80 ticks and
     * a 0.5 rate takes 160.
     */
    private double stareRate;

    /**
     * Counters: unseenFor counts consecutive unwatched steps, waitFor the WAIT pause, resumeIn the
     * delay before STILL resumes drifting, repathIn the ticks until the next path request, humIn
     * the ticks until the next hum, relocateCooldown the ticks until drift may move her again.
     */
    private int unseenFor;
    private int waitFor = 100;
    private int resumeIn;
    private int repathIn;
    private int humIn = 200;
    private int relocateCooldown = 400;
    /** Veil openness quarter last voiced, so the veil sound plays once per quarter. */
    private int lastQuarter;
    /**
     * Set on the owner's first stare, so this instance writes the ledger note at most once.
     */
    private boolean noted;

    public PoppyBrideEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.16) // a slow creep
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /**
     * Returns a constant 1; trySpawn separately refuses a second bride for the same owner within
     * 128 blocks.
     */
    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers VEIL starting at 0, so a new bride begins fully veiled.
        f_19804_.m_135372_(VEIL, 0.0f);
    }

    @Override
    protected void m_8099_() {}

    @Override
    protected String animPrefix() {
        return "poppy_bride";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 2.5f;
    }

    @Override
    protected float maxHeadTurn() {
        return 3.0f;
    }

    @Override
    protected int headLagTicks() {
        return 6;
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // WAIT has no case of its own and plays the idle loop.
        return switch (actorState()) {
            // While drifting she plays the drift loop only when actually moving.
            case DRIFT -> movingHorizontally() ? loop("drift") : loop("stare");
            case STILL -> loop("stare");
            case REVEAL -> hold("reveal");
            case EMBRACE -> hold("embrace");
            default -> loop("idle");
        };
    }

    /** Veil openness 0..1 (client-interpolatable). */
    public float veil() {
        return f_19804_.m_135370_(VEIL);
    }

    public float veil(float pt) {
        // Interpolates between the last two client samples by pt: 0.5 between 0.2 and 0.4 gives
        // 0.3.
        return Mth.m_14179_(pt, veilO, veilC);
    }

    private void setVeil(float v) {
        // Clamping to 0..1 keeps the stare increment and the unwatched decrement from pushing the
        // synced value out of range.
        f_19804_.m_135381_(VEIL, Mth.m_14036_(v, 0.0f, 1.0f));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            // Current moves to previous before the synced value is read, so veil(pt) always spans
            // the last two ticks.
            veilO = veilC;
            veilC = veil();
            petals();
        }
    }

    /**
     * Client-side petal particles trailing behind her: every tick during the reveal,
     * more often while moving, sparse while standing.
     */
    private void petals() {
        int s = actorState();
        boolean moving = movingHorizontally();
        int every = s == REVEAL ? 1 : moving ? 3 : 10; // ticks between effect batches
        if (f_19797_ % every != 0) {
            return;
        }
        // The offset runs opposite her body yaw. For yaw 0 this gives (0, -1) in x and z, pointing
        // toward negative z.
        double yaw = Math.toRadians(f_20883_);
        double bx = Math.sin(yaw);
        double bz = -Math.cos(yaw);
        // While moving, petals start 0.5 to 1.4 blocks back; while standing, within 0.6. Each axis
        // also gets up to 0.45 of sideways jitter.
        double back = moving ? 0.5 + f_19796_.m_188500_() * 0.9 : f_19796_.m_188500_() * 0.6;
        double x = m_20185_() + bx * back + (f_19796_.m_188500_() - 0.5) * 0.9;
        double z = m_20189_() + bz * back + (f_19796_.m_188500_() - 0.5) * 0.9;
        double y = m_20186_() + 0.2 + f_19796_.m_188500_() * (s == REVEAL ? 2.2 : 1.3);
        m_9236_().m_7106_(new BlockParticleOption(
                ParticleTypes.f_123814_, Blocks.f_50573_.m_49966_()), x, y, z, 0.0, 0.0, 0.0);
        // The second particle kind comes with one batch in two during REVEAL and one in five
        // otherwise, and gets a small random drift.
        if (f_19796_.m_188503_(s == REVEAL ? 2 : 5) == 0) {
            m_9236_().m_7106_(new ItemParticleOption(
                    ParticleTypes.f_123752_, new ItemStack(Items.f_41940_)),
                    x, y, z, (f_19796_.m_188500_() - 0.5) * 0.03, 0.01, (f_19796_.m_188500_() - 0.5) * 0.03);
        }
    }

    // She cannot be pushed.
    @Override
    public boolean m_6094_() {
        return false;
    }

    // No entity push in either direction.
    @Override
    public void m_7334_(Entity other) {}

    // She pushes nothing aside.
    @Override
    protected void m_6138_() {}

    @Override
    public boolean m_6063_() {
        return false;
    }

    // No fall damage.
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Only invulnerability-bypassing damage hurts her; any other hit just makes her
     * flinch and shed petals, at most once every 12 ticks.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // f_19802_ serves as a 12-tick cooldown. The flinch and petal burst happen only in a
        // ServerLevel and only once that counter has run down to zero. Either way, the hit reports
        // false.
        if (!m_9236_().m_5776_() && f_19802_ <= 0 && m_9236_() instanceof ServerLevel sl) {
            f_19802_ = 12;
            action("flinch");
            sl.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_41940_)),
                    m_20185_(), m_20186_() + 1.2, m_20189_(), 14, 0.35, 0.5, 0.35, 0.06);
        }
        return false;
    }

    @Nullable
    protected SoundEvent m_7515_() {
        return null; // silence — the hum is voiced on her own timer
    }

    /** Spawns her behind the owner, somewhere no player is looking. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_() || Transfer.isTransferring(owner)) {
            return false;
        }
        // One Poppy Bride per player.
        if (!level.m_6443_(PoppyBrideEntity.class, owner.m_20191_().m_82400_(128.0),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) {
            return false;
        }
        // Searches 16 to 40 blocks out with 18 tries. A null means every try was unstandable,
        // lacked open space, or was in some player's view, and nothing spawns.
        BlockPos spot = findSpot(level, owner, r, 16.0, 40.0, 18);
        if (spot == null) {
            return false;
        }
        PoppyBrideEntity e = ModEntities.POPPY_BRIDE.get().m_20615_(level);
        if (e == null) {
            return false;
        }
        Vec3 at = Vec3.m_82539_(spot);
        // yawTo aims her at the owner, and that same yaw is passed to lockYaw.
        float yaw = yawTo(at, owner.m_20182_());
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0f);
        e.lockYaw(yaw);
        e.setOwner(owner);
        e.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
        e.setActorState(WAIT);
        e.waitFor = 80 + r.m_188503_(140); // a pause before she starts to move
        level.m_7967_(e);
        return true;
    }

    @Nullable
    private static BlockPos findSpot(ServerLevel level, ServerPlayer p, RandomSource r,
            double min, double max, int tries) {
        // The owner's look vector is flattened to the horizontal plane. atan2 of its negation
        // gives the angle pointing away from where the owner faces. A near-vertical gaze
        // (horizontal length squared under 1e-4) falls back to a random angle.
        Vec3 look = p.m_20252_(1.0f).m_82542_(1.0, 0.0, 1.0);
        double away = look.m_82556_() < 1e-4 ? r.m_188500_() * Math.PI * 2.0
                : Math.atan2(-look.f_82481_, -look.f_82479_);
        for (int i = 0; i < tries; i++) {
            // The first half of the tries spread ±1.2 radians around that angle and the rest ±2.1,
            // so the search widens only after the tight cone fails. With 18 tries, tries 0 to 8
            // use the narrow spread. The distance is drawn uniformly from min up to max.
            double a = away + (r.m_188500_() - 0.5) * (i < tries / 2 ? 2.4 : 4.2);
            double d = min + r.m_188500_() * (max - min);
            Vec3 want = p.m_20182_().m_82520_(Math.cos(a) * d, 0.0, Math.sin(a) * d);
            // ground scans this column relative to the owner's floored height.
            BlockPos spot = ground(level, BlockPos.m_274446_(want), Mth.m_14107_(p.m_20186_()));
            if (spot == null || !openSky(level, spot)) {
                continue;
            }
            Vec3 at = Vec3.m_82539_(spot);
            // Rejects spots that any player currently has in view for a 2.4-tall body.
            if (!watchedAt(level, at, 2.4)) {
                return spot;
            }
        }
        return null;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer p = ownerPlayer();
        // Removes her when the owner is missing, in another level, or more than 96 blocks away
        // (compared squared, 9216).
        if (p == null || p.m_9236_() != level || m_20280_(p) > 96.0 * 96.0) {
            m_146870_();
            return;
        }
        // Visibility is rescanned every second tick. Between scans, watched and stareRate keep
        // their last values.
        if (f_19797_ % 2 == 0) {
            look(level, p);
        }
        unseenFor = watched ? 0 : unseenFor + 1;
        // Unwatched for three minutes and far from her owner: remove her.
        if (unseenFor > UNSEEN_LIFE && m_20280_(p) > 40.0 * 40.0) {
            m_146870_();
            return;
        }
        if (relocateCooldown > 0) {
            relocateCooldown--;
        }
        int s = actorState();
        double d = m_20270_(p);

        // REVEAL holds her in place, facing the owner. On tick REVEAL_CATCH a catchable owner
        // within SIGHT is caught. After 80 ticks the veil drops to 0.55 and lastQuarter becomes 2
        // to match (0.55 × 4 = 2.2), so the next voiced quarter is 3.
        if (s == REVEAL) {
            standStill();
            faceTowards(p.m_20182_(), 4.0f);
            if (stateTicks == REVEAL_CATCH && catchable(p) && d < SIGHT) {
                Jumpscare.caught(p, this);
                return;
            }
            if (stateTicks > 80) { // after the reveal the veil drops partway again
                setVeil(0.55f);
                lastQuarter = 2;
                setActorState(STILL);
            }
            return;
        }
        // EMBRACE catches only on tick EMBRACE_CATCH and only within HOLD_RANGE. Past 40 ticks she
        // goes straight back to DRIFT, not through WAIT.
        if (s == EMBRACE) {
            standStill();
            faceTowards(p.m_20182_(), 8.0f);
            if (stateTicks == EMBRACE_CATCH && catchable(p) && d < HOLD_RANGE) {
                Jumpscare.caught(p, this);
                return;
            }
            if (stateTicks > 40) {
                setActorState(DRIFT);
            }
            return;
        }

        // Close enough or touching: embrace.
        if (catchable(p) && (d < EMBRACE_RANGE || m_20191_().m_82400_(0.3).m_82381_(p.m_20191_()))) {
            embrace(p);
            return;
        }

        // Any player's view freezes her, but only the owner's stare (stareRate above 0) moves the
        // veil. resumeIn is re-rolled to 12–21 on every watched step, so its countdown starts only
        // after she leaves all views.
        if (watched) {
            standStill();
            faceTowards(p.m_20182_(), 1.5f);
            if (s != STILL) {
                setActorState(STILL);
            }
            resumeIn = 12 + f_19796_.m_188503_(10);
            if (stareRate > 0.0) {
                if (!noted) {
                    noted = true;
                    Notes.writeQuietly(p, LedgerData.of(p), "Subject looked at the bride. She began to lift her veil.");
                }
                float v = veil() + (float) (stareRate / STARE_TICKS);
                // q is the quarter of openness reached, capped below 4: v = 0.6 gives 2, and 1.0
                // is held at 0.999, giving 3. A sound plays only when q exceeds the highest
                // quarter voiced so far, at pitch 0.8 + 0.12q.
                int q = (int) (Math.min(v, 0.999f) * 4.0f);
                if (q > lastQuarter) {
                    level.m_6263_(null, m_20185_(), m_20186_() + 2.2, m_20189_(),
                            ModSounds.get("poppy_bride.veil"), SoundSource.HOSTILE, 1.0f, 0.8f + 0.12f * q);
                }
                lastQuarter = Math.max(lastQuarter, q);
                // v may exceed 1 here; REVEAL is entered with the veil set to exactly 1.
                if (v >= 1.0f) {
                    setVeil(1.0f);
                    setActorState(REVEAL);
                    return;
                }
                setVeil(v);
            }
            return;
        }

        // Unwatched: the veil closes again.
        float v = veil();
        if (v > 0.0f) {
            v = Math.max(0.0f, v - 0.00625f); // ~8s to fully close
            setVeil(v);
            // Lowers lastQuarter as the veil closes, so quarters can be voiced again when it
            // reopens. At v = 0.4 it drops to 1.
            lastQuarter = Math.min(lastQuarter, (int) (v * 4.0f));
        }
        if (s == WAIT) {
            // WAIT ends when the pause runs out or the owner comes within 20 blocks. The decrement
            // comes before the test, so a waitFor of 1 ends on the next step. The switch to DRIFT
            // falls through to drift() on that same step.
            if (--waitFor > 0 && d > 20.0) {
                standStill();
                return;
            }
            setActorState(DRIFT);
        }
        // STILL waits out resumeIn, which counts from the last watched step. Resetting repathIn to
        // 0 makes drift request a path in the same call.
        if (s == STILL) {
            if (--resumeIn > 0) {
                return;
            }
            setActorState(DRIFT);
            repathIn = 0;
        }
        drift(level, p, d);
    }

    private void drift(ServerLevel level, ServerPlayer p, double d) {
        // Too far away: relocate to a spot behind the owner.
        if (d > 48.0 && relocateCooldown <= 0) {
            // The cooldown is set before the search. A failed search therefore waits another 600
            // ticks, and drifting continues below as usual.
            relocateCooldown = 600;
            BlockPos spot = findSpot(level, p, f_19796_, 20.0, 30.0, 10);
            if (spot != null) {
                Vec3 at = Vec3.m_82539_(spot);
                m_21573_().m_26573_();
                float yaw = yawTo(at, p.m_20182_());
                m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0f);
                lockYaw(yaw);
                setActorState(WAIT);
                // Relocation pause of 40–99 ticks in WAIT before she moves again.
                waitFor = 40 + f_19796_.m_188503_(60);
                return;
            }
        }
        if (--repathIn <= 0) {
            repathIn = 10;
            // Speed modifier is 1.25 beyond 24 blocks, 0.85 under 8 and otherwise 1.0. A path is
            // requested every 10 ticks.
            double mod = d > 24.0 ? 1.25 : (d < 8.0 ? 0.85 : 1.0);
            // Fall back to steering straight at the player when no path is found.
            if (!m_21573_().m_5624_(p, mod)) {
                m_21566_().m_6849_(p.m_20185_(), p.m_20186_(), p.m_20189_(), mod);
            }
        }
        // The hum, only heard within stare range.
        if (--humIn <= 0) {
            // The timer resets to 160–319 ticks whether or not the owner is close enough to hear.
            humIn = 160 + f_19796_.m_188503_(160);
            if (d < STARE_NEAR) {
                level.m_6263_(null, m_20185_(), m_20186_() + 2.0, m_20189_(),
                        ModSounds.get("poppy_bride.hum"), SoundSource.HOSTILE, 1.0f, 0.94f + f_19796_.m_188501_() * 0.08f);
            }
        }
    }

    /**
     * Turns her to face the player exactly on this tick, setting both yaw values, before EMBRACE
     * begins.
     */
    private void embrace(ServerPlayer p) {
        standStill();
        float yaw = yawTo(m_20182_(), p.m_20182_());
        m_146922_(yaw);
        f_20883_ = yaw;
        setActorState(EMBRACE);
    }

    private void standStill() {
        m_21573_().m_26573_();
        m_21564_(0.0f);
        m_7910_(0.0f);
        // Zeroes horizontal velocity but keeps the vertical part, so she still falls while frozen.
        m_20256_(m_20184_().m_82542_(0.0, 1.0, 0.0));
    }

    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
    }

    /** Checks whether any player can see her and how fast the owner's stare lifts the veil. */
    private void look(ServerLevel level, ServerPlayer owner) {
        boolean any = false;
        double rate = 0.0;
        // Samples three points on her body (0.4 up, 60% and 92% of her height). Distance is
        // measured to the middle point.
        double h = m_20206_();
        Vec3 base = m_20182_();
        double[] heights = {0.4, h * 0.6, h * 0.92};
        for (ServerPlayer pl : level.m_6907_()) {
            if (pl.m_5833_()) {
                continue;
            }
            Vec3 eye = pl.m_146892_();
            double dist = eye.m_82554_(base.m_82520_(0.0, heights[1], 0.0));
            if (dist > SIGHT) {
                continue;
            }
            Vec3 view = pl.m_20252_(1.0f);
            // dot keeps the best alignment over the three points. A point within 1e-3 of the eye
            // counts as dead centre.
            double dot = -1.0;
            for (double y : heights) {
                Vec3 to = base.m_82520_(0.0, y, 0.0).m_82546_(eye);
                double len = to.m_82553_();
                dot = Math.max(dot, len < 1.0e-3 ? 1.0 : view.m_82526_(to.m_82490_(1.0 / len)));
            }
            // The cone test comes before the ray casts, so players facing away cost no ray casts.
            // One clear ray among the three heights is enough.
            if (dot < EDGE) {
                continue;
            }
            boolean seen = false;
            for (double y : heights) {
                if (clear(level, eye, base.m_82520_(0.0, y, 0.0), pl)) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                continue;
            }
            any = true;
            // Only the owner within STARE_FAR sets rate. At 31 blocks with dot 0.9 it is 1 × (1 -
            // 3/12) = 0.75; with dot 0.7 it is 0.375. A non-owner viewer makes her watched but
            // leaves rate at 0.
            if (pl == owner && dist <= STARE_FAR) {
                double near = dist <= STARE_NEAR ? 1.0 : 1.0 - (dist - STARE_NEAR) / (STARE_FAR - STARE_NEAR);
                rate = (dot >= CENTRE ? 1.0 : LOWER_RATE) * near;
            }
        }
        watched = any;
        stareRate = rate;
    }

    /** Whether any player within sight range is looking at this spot with a clear line. */
    private static boolean watchedAt(ServerLevel level, Vec3 at, double height) {
        // Uses a wider cone than look(): a dot of 0.3, about 73 degrees. Any one of the three
        // points in the cone plus any one clear ray counts as watched.
        for (ServerPlayer pl : level.m_6907_()) {
            if (pl.m_5833_()) {
                continue;
            }
            Vec3 eye = pl.m_146892_();
            if (eye.m_82557_(at) > SIGHT * SIGHT) {
                continue;
            }
            Vec3 view = pl.m_20252_(1.0f);
            double[] hs = {height * 0.15, height * 0.6, height * 0.95};
            boolean inCone = false;
            for (double y : hs) {
                Vec3 to = at.m_82520_(0.0, y, 0.0).m_82546_(eye);
                double len = to.m_82553_();
                if (len < 1.0e-3 || view.m_82526_(to.m_82490_(1.0 / len)) >= 0.3) {
                    inCone = true;
                    break;
                }
            }
            if (!inCone) {
                continue;
            }
            for (double y : hs) {
                if (clear(level, eye, at.m_82520_(0.0, y, 0.0), pl)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Player viewer) {
        // Casts against visual block shapes and ignores fluids, so water between the viewer and
        // her does not hide her.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, viewer)).m_6662_() == HitResult.Type.MISS;
    }

    /** First standable spot with headroom, searching down from six blocks above yHint. */
    @Nullable
    private static BlockPos ground(ServerLevel level, BlockPos column, int yHint) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans 17 positions, from yHint + 6 down to yHint - 10, and returns the highest one that
        // is standable with headroom.
        for (int dy = 6; dy >= -10; dy--) {
            m.m_122178_(column.m_123341_(), yHint + dy, column.m_123343_());
            if (Transfer.standable(level, m) && headroom(level, m, 3)) {
                return m.m_7949_();
            }
        }
        return null;
    }

    private static boolean headroom(ServerLevel level, BlockPos pos, int blocks) {
        // Starts at i = 2, so it checks offsets 2 through blocks - 1 above pos. headroom(m, 3)
        // tests only the block two up; headroom(pos, 6) tests offsets 2 to 5.
        for (int i = 2; i < blocks; i++) {
            BlockPos up = pos.m_6630_(i);
            if (!level.m_8055_(up).m_60812_(level, up).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    private static boolean openSky(ServerLevel level, BlockPos pos) {
        // Needs offsets 2–5 above pos to pass the shape test and the block six up to pass its own
        // state check. Each of the four horizontal neighbours, and the block above each, must pass
        // the shape test too.
        if (headroom(level, pos, 6) && level.m_8055_(pos.m_6630_(6)).m_60795_()) {
            for (BlockPos q : new BlockPos[] {pos.m_122012_(), pos.m_122019_(), pos.m_122029_(), pos.m_122024_()}) {
                if (!level.m_8055_(q).m_60812_(level, q).m_83281_()
                        || !level.m_8055_(q.m_7494_()).m_60812_(level, q.m_7494_()).m_83281_()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // atan2 of dz and dx, converted to degrees, minus 90. A target due +z (dx 0, dz 1) gives
        // 90 - 90 = 0.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)
                * (180.0F / (float) Math.PI)) - 90.0f;
    }
}
