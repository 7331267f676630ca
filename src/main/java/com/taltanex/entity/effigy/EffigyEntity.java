package com.taltanex.entity.effigy;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.world.Transfer;

import java.util.List;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A still figure that appears around its owner and only moves while nobody
 * is looking: it hops closer, sometimes right behind the player, and grabs
 * them on contact. Left unseen for too long, it goes away.
 */
public class EffigyEntity extends UsActor {

    /**
     * Phases, kept in the high bits of the actor state; the low two bits hold
     * the variant.
     */
    public static final int HANG = 0;   // idle
    public static final int LIFT = 1;   // rising into a look once the player is close
    public static final int WATCH = 2;  // watching the player
    public static final int CATCH = 3;  // grabbing the player

    /** Animation suffixes: head centred, turned left, turned right. */
    private static final String[] VARIANTS = {"c", "l", "r"};
    /** Yaw offset of each variant's head, so the head ends up facing the player. */
    private static final float[] HEAD_TURN = {0f, 38f, -38f};
    /** One-shot animations played through {@code action}. */
    private static final String[] ACTIONS = {"settle", "caught"};

    /** Sight cone, as a dot-product floor. */
    private static final double CONE = 0.3;
    /** Range within which a player can see an effigy. */
    private static final double SIGHT = 96.0;
    /** Within this range a hanging effigy lifts. */
    private static final double LIFT_RANGE = 6.0;
    /** Hysteresis: relax only once it is well out of posing range again. */
    private static final double DROP_RANGE = 8.5;
    /** Within this range, hops may go behind the player. */
    private static final double BEHIND_RANGE = 7.0;
    /** Closest a hop toward the player lands, and the reach of a delayed grab from behind. */
    private static final double CLOSEST_HOP = 3.2;
    /** Ticks unseen before it despawns (two minutes). */
    private static final int UNSEEN_LIFE = 2400;

    /** How many effigies one player may have at a time. */
    public static int wanted() {
        return 3;
    }

    private boolean seen;
    private int unseenFor;

    private int hopIn = 60;
    private int behindIn = -1;
    private int behindCooldown = 160;
    /** Ticks until a grab lands; -1 when none is pending. */
    private int catchIn = -1;

    public EffigyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    protected void m_8099_() {}

    @Override
    protected String animPrefix() {
        return "effigy";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 180f;
    }

    @Override
    protected double renderReach() {
        return 128.0;
    }

    // ---- pose, encoded in the actor state ------------------------------------

    private int phase() {
        // The low two bits hold the variant, so the phase is the rest shifted down; setPhase packs
        // them the same way.
        return actorState() >> 2;
    }

    private int variant() {
        // Two bits can hold 3, which has no entry in VARIANTS, so the index is clamped to stay
        // within the array.
        return Mth.m_14045_(actorState() & 3, 0, VARIANTS.length - 1);
    }

    private void setPhase(int phase, int variant) {
        // The variant is not masked here, so callers must pass a value from 0 to 2 or it would
        // spill into the phase bits.
        setActorState((phase << 2) | variant);
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> anim) {
        String v = VARIANTS[variant()];
        return switch (phase()) {
            case LIFT -> thenLoop("lift_" + v, "watch_" + v);
            case WATCH, CATCH -> loop("watch_" + v);
            default -> loop("hang_" + v);
        };
    }

    // ---- tick ----------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Body and head stay locked to the entity's yaw.
        float y = m_146908_();
        f_20883_ = y;
        f_20884_ = y;
        f_20885_ = y;
        f_20886_ = y;
    }

    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity e) {}

    protected void m_6138_() {}

    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability gets through; anything
        // else just makes it rustle.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        if (!m_9236_().m_5776_() && f_19802_ <= 0) {
            f_19802_ = 10;
            m_5496_(ModSounds.get("effigy.rustle"), 0.8f, 0.8f + f_19796_.m_188501_() * 0.2f);
        }
        return false;
    }

    @Nullable
    protected SoundEvent m_7515_() {
        return null;
    }

    // ---- spawning -------------------------------------------------------------

    /**
     * Places an effigy on open ground around the player, away from them, clear
     * of other effigies and out of every player's sight. Returns whether one
     * was placed.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource rng) {
        if (player.m_5833_()) return false;
        List<EffigyEntity> mine = level.m_6443_(EffigyEntity.class,
                player.m_20191_().m_82400_(SIGHT),
                e -> player.m_20148_().equals(e.ownerId()));
        if (mine.size() >= wanted()) return false;

        for (int attempt = 0; attempt < 12; attempt++) {
            // Usually placed near one of the player's existing effigies.
            Vec3 want;
            if (!mine.isEmpty() && rng.m_188501_() < 0.75f) {
                EffigyEntity near = mine.get(rng.m_188503_(mine.size()));
                double a = rng.m_188500_() * Math.PI * 2;
                // 3.5 to 8 blocks from the chosen effigy, before the 18 to 56 block check from the
                // player.
                double d = 3.5 + rng.m_188500_() * 4.5;
                want = near.m_20182_().m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);
                // Keep it between 18 and 56 blocks from the player.
                double dp = horizontal(want, player.m_20182_());
                if (dp < 18 || dp > 56) continue;
            } else {
                double a = rng.m_188500_() * Math.PI * 2;
                // With no effigies yet, or one time in four, it lands 24 to 48 blocks from the
                // player.
                double d = 24 + rng.m_188500_() * 24;
                want = player.m_20182_().m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);
            }

            BlockPos column = BlockPos.m_274446_(want);
            // Ground is searched around the player's feet height, not the spot's, so spawns stay
            // within 6 above or 10 below the player.
            BlockPos ground = ground(level, column, Mth.m_14107_(player.m_20186_()));
            if (ground == null || !openSky(level, ground)) continue;
            Vec3 at = Vec3.m_82539_(ground);

            // No overlapping another effigy, and no appearing in plain sight.
            if (crowded(level, at, null)
                    || watchedAt(level, at, 3.25)) continue;

            EffigyEntity e = ModEntities.EFFIGY.get().m_20615_(level);
            if (e == null) return false;
            // Face the player, offset by the variant's head turn so the head
            // is the part looking at them.
            int v = rng.m_188503_(VARIANTS.length);
            float yaw = yawTo(at, player.m_20182_()) - HEAD_TURN[v];
            e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
            e.lockYaw(yaw);
            e.setOwner(player);
            e.m_6518_(level, level.m_6436_(ground),
                    MobSpawnType.EVENT, null, null);
            e.setPhase(HANG, v);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    // ---- AI (server) ---------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // Velocity is zeroed every tick, so the effigy only ever moves by the teleports in
        // relocate.
        m_20256_(Vec3.f_82478_);

        ServerPlayer p = ownerPlayer();
        // 6400 is the squared distance, so the effigy is removed once its owner is more than 80
        // blocks away, in another level, or gone.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 6400.0) { m_146870_(); return; }

        // Visibility is rechecked every other tick.
        if (f_19797_ % 2 == 0) seen = watchedAt(level, m_20182_(), m_20206_());
        // Between rechecks the previous result stands, so the count of unseen ticks still rises by
        // one each tick.
        unseenFor = seen ? 0 : unseenFor + 1;
        // Any single tick of being seen resets the count, so only 2400 unbroken unseen ticks end
        // it.
        if (unseenFor > UNSEEN_LIFE) { m_146870_(); return; }
        if (behindCooldown > 0) behindCooldown--;

        double d = m_20270_(p);
        int phase = phase();

        if (phase == CATCH) {
            // The grab lands when the countdown runs out, if the player is
            // still within reach.
            if (catchIn > 0 && --catchIn == 0
                    && catchable(p)
                    && d < 2.7) Jumpscare.caught(p, this);
            // Back to watching once the catch has played out.
            if (stateTicks > 70) setPhase(WATCH, 0);
            // While catching, nothing else runs: no touch grab, no hops and no phase changes until
            // it returns to watching.
            return;
        }

        // Touching the player grabs them.
        if (catchable(p)
                && m_20191_().m_82377_(0.35, 0, 0.35).m_82381_(p.m_20191_())) {
            grab(p);
            return;
        }

        // After a hop behind the player: being spotted calls it off, otherwise
        // it grabs once the wait runs out.
        if (behindIn > 0) {
            // Being spotted during the wait cancels it with a cooldown of 200 ticks, longer than
            // the 120 given when the player simply moved off.
            if (seen) {
                behindIn = -1;
                behindCooldown = 200;
            } else if (--behindIn == 0) {
                behindIn = -1;
                if (catchable(p) && d < CLOSEST_HOP) grab(p);
                else behindCooldown = 120;
            }
            // This return holds the effigy still for the whole wait, with no phase changes or hops
            // until behindIn ends.
            return;
        }

        // Lift when the player comes close; hang again once they are farther
        // off and not looking.
        if (phase == HANG && d < LIFT_RANGE) setPhase(LIFT, variant());
        else if ((phase == LIFT || phase == WATCH) && d > DROP_RANGE && !seen) setPhase(HANG, variant());

        if (seen) {
            // Math.max only raises the timer, so being watched pushes the next hop at least 20 to
            // 49 ticks away without shortening a longer wait.
            hopIn = Math.max(hopIn, 20 + f_19796_.m_188503_(30)); // watched: hold still
            return;
        }

        // Unseen, it hops every two to five and a half seconds.
        if (--hopIn > 0) return;
        // 40 to 109 ticks, about two to five and a half seconds.
        hopIn = 40 + f_19796_.m_188503_(70);

        // A hop behind is tried first when close and off cooldown; if no spot behind is found it
        // falls back to hopping closer.
        if (d < BEHIND_RANGE && behindCooldown <= 0 && catchable(p) && hopBehind(level, p)) return;
        hopCloser(level, p, d);
    }

    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
    }

    private void grab(ServerPlayer p) {
        float yaw = yawTo(m_20182_(), p.m_20182_());
        m_146922_(yaw);
        lockYaw(yaw);
        setPhase(CATCH, 0);
        behindIn = -1;
        // Ticks until the grab lands.
        catchIn = 12;
        action("caught");
    }

    /** Hops toward the player: a big step when far, a small one when near. */
    private void hopCloser(ServerLevel level, ServerPlayer p, double d) {
        Vec3 pp = p.m_20182_();
        Vec3 out = m_20182_().m_82546_(pp).m_82542_(1, 0, 1);
        // With the player directly above or below there is no horizontal direction to hop along,
        // so it stays.
        if (out.m_82556_() < 1.0e-4) return;
        out = out.m_82541_();

        // A quarter of the distance, kept between 2.5 and 7; for example at 20 blocks the step is
        // 5 and the target distance 15.
        double step = Mth.m_14008_(d * 0.25, 2.5, 7.0);
        double want = Math.max(CLOSEST_HOP, d - step);
        // Near CLOSEST_HOP the step shrinks to nothing; a hop that would gain less than half a
        // block is skipped.
        if (want >= d - 0.5) return; // already about as close as it gets

        for (int i = 0; i < 6; i++) {
            // Nearly straight toward the player first, wider angles later.
            double a = (f_19796_.m_188500_() - 0.5) * (i < 3 ? 0.6 : 1.2);
            Vec3 dir = new Vec3(
                    out.f_82479_ * Math.cos(a) - out.f_82481_ * Math.sin(a),
                    0,
                    out.f_82479_ * Math.sin(a) + out.f_82481_ * Math.cos(a));
            // The landing is measured out from the player, not from the effigy, so it sits about
            // want to want plus 1.5 blocks from them.
            Vec3 target = pp.m_82549_(dir.m_82490_(want + f_19796_.m_188500_() * 1.5));
            BlockPos ground = ground(level, BlockPos.m_274446_(target), Mth.m_14107_(m_20186_()));
            if (ground == null) continue;
            Vec3 at = Vec3.m_82539_(ground);
            if (horizontal(at, pp) < 3.0) continue; // never right on top of them
            if (crowded(level, at, this) || watchedAt(level, at, m_20206_())) continue;
            // Landing near the player, it is already watching them.
            relocate(level, at, p, horizontal(at, pp) < 6.0 ? WATCH : HANG, f_19796_.m_188503_(VARIANTS.length));
            return;
        }
    }

    /** Hops to a spot just behind the player, out of their view. */
    private boolean hopBehind(ServerLevel level, ServerPlayer p) {
        Vec3 look = p.m_20252_(1f).m_82542_(1, 0, 1);
        if (look.m_82556_() < 1.0e-4) return false;
        look = look.m_82541_();

        for (int i = 0; i < 4; i++) {
            double a = (f_19796_.m_188500_() - 0.5) * 0.9;
            // This rotates the reversed look direction by up to 0.45 radians, giving a spot
            // roughly behind the player.
            Vec3 back = new Vec3(
                    -look.f_82479_ * Math.cos(a) + look.f_82481_ * Math.sin(a),
                    0,
                    -look.f_82481_ * Math.cos(a) - look.f_82479_ * Math.sin(a));
            Vec3 target = p.m_20182_().m_82549_(back.m_82490_(1.9 + f_19796_.m_188500_() * 0.4));
            BlockPos ground = ground(level, BlockPos.m_274446_(target), Mth.m_14107_(p.m_20186_()));
            if (ground == null) continue;
            Vec3 at = Vec3.m_82539_(ground);
            double dp = horizontal(at, p.m_20182_());
            // Between 1.3 and 2.8 blocks from the player, uncrowded and unseen.
            if (dp < 1.3 || dp > 2.8 || crowded(level, at, this) || watchedAt(level, at, m_20206_())) continue;
            relocate(level, at, p, WATCH, 0); // turned toward them
            // The grab from behind follows 50 ticks later unless the player spots it first.
            behindIn = 50;
            level.m_6263_(null, at.f_82479_, at.f_82480_ + 1.5, at.f_82481_, ModSounds.get("effigy.near"),
                    SoundSource.HOSTILE, 0.9f, 0.95f + f_19796_.m_188501_() * 0.1f);
            return true;
        }
        return false;
    }

    private void relocate(ServerLevel level, Vec3 at, ServerPlayer p, int phase, int v) {
        // Subtracting the head turn makes the variant's head, not the body, face the player.
        float yaw = yawTo(at, p.m_20182_()) - HEAD_TURN[v];
        m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        lockYaw(yaw);
        setPhase(phase, v);
        // Each relocation plays the settle animation so the teleport reads as a hop.
        action("settle");
    }

    // ---- geometry ------------------------------------------------------------

    /**
     * Whether any non-spectator player within {@link #SIGHT} has the spot in
     * their view cone and a clear line of sight to it.
     */
    private static boolean watchedAt(ServerLevel level, Vec3 at, double height) {
        for (ServerPlayer pl : level.m_6907_()) {
            if (pl.m_5833_()) continue;
            Vec3 eye = pl.m_146892_();
            // Squared distances are compared, avoiding a square root for every player.
            if (eye.m_82557_(at) > SIGHT * SIGHT) continue;
            Vec3 view = pl.m_20252_(1f);

            // Three points up the body: seen if any lies in the cone and any
            // has an unobstructed line from the eye.
            Vec3[] marks = {
                    at.m_82520_(0, height * 0.15, 0),
                    at.m_82520_(0, height * 0.6, 0),
                    at.m_82520_(0, height * 0.95, 0)
            };
            boolean inCone = false;
            for (Vec3 m : marks) {
                Vec3 to = m.m_82546_(eye);
                double len = to.m_82553_();
                // An eye almost inside a mark has no direction, so it counts as in view.
                if (len < 1.0e-3 || view.m_82526_(to.m_82490_(1 / len)) >= CONE) { inCone = true; break; }
            }
            if (!inCone) continue;
            // The cone and the line of sight may be met by different marks; one mark in the cone
            // and another unblocked still counts as seen.
            for (Vec3 m : marks) if (clear(level, eye, m, pl)) return true;
        }
        return false;
    }

    private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Player viewer) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, viewer))
                .m_6662_() == HitResult.Type.MISS;
    }

    /** First standable spot with headroom, scanning from 6 above the hint down to 10 below. */
    @Nullable
    private static BlockPos ground(ServerLevel level, BlockPos column, int yHint) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scanning top down returns the highest standable spot within the 17-block window.
        for (int dy = 6; dy >= -10; dy--) {
            m.m_122178_(column.m_123341_(), yHint + dy, column.m_123343_());
            // The mutable position is reused, so an immutable copy is returned.
            if (Transfer.standable(level, m) && headroom(level, m, 4)) return m.m_7949_();
        }
        return null;
    }

    /** No collision in the blocks from two above {@code pos} up to {@code blocks - 1} above. */
    private static boolean headroom(ServerLevel level, BlockPos pos, int blocks) {
        // The count starts at 2, so the block right above pos is not checked; with blocks 4 only
        // offsets 2 and 3 are tested.
        for (int i = 2; i < blocks; i++) {
            BlockPos up = pos.m_6630_(i);
            if (!level.m_8055_(up).m_60812_(level, up).m_83281_()) return false;
        }
        return true;
    }

    /** Clear for eight blocks above, with air at the eighth. */
    private static boolean openSky(ServerLevel level, BlockPos pos) {
        // headroom checks up to offset 7, and the block at offset 8 must be air.
        return headroom(level, pos, 8) && level.m_8055_(pos.m_6630_(8)).m_60795_();
    }

    private static boolean crowded(ServerLevel level, Vec3 at, @Nullable EffigyEntity self) {
        return !level.m_6443_(EffigyEntity.class,
                new AABB(at, at).m_82377_(2.5, 3.0, 2.5),
                e -> e != self).isEmpty();
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Minecraft yaw pointing {@code from} at {@code to}; pitch ignored. */
    private static float yawTo(Vec3 from, Vec3 to) {
        // Atan2 of dz over dx gives the angle from the x axis in radians; times 180 over pi and
        // minus 90 turns it into Minecraft yaw, where 0 faces positive z.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90F;
    }
}
