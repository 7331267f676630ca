/*
 * Runs a server-side crowd extra that stays frozen while any nearby player watches it, creeps
 * toward its owning player while unwatched, and catches that owner once close enough. trySpawn
 * places one or two extras in a short line at a spot 16 to 40 blocks from the player that the
 * player cannot see. Each server tick re-rates how the extra is watched through watched(), then
 * hands off to catching, standStill or unwatched, switching between the STILL, MOVE, BREATHE and
 * CATCH states. The pose id is synced to clients for the held animation, and the static WALLA map
 * throttles one murmur sound across all extras of the same owner.
 */
package com.taltanex.entity.extra;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Background crowd extras. Each one holds a frozen pose while any player is looking at it,
 * creeps toward its owner while unwatched, and catches the owner when it gets close enough.
 */
public class ExtraEntity extends UsActor {

    /**
     * Actor states read and set through actorState/setActorState; CATCH takes priority in the
     * tick, while BREATHE is the only state with a looping animation rather than a held pose.
     */
    public static final int STILL = 0, MOVE = 1, BREATHE = 2, CATCH = 3;
    /**
     * A pose id indexes this array; mainAnimation plays "pose_" plus the name, so pose 6 holds
     * "pose_crumple".
     */
    public static final String[] POSES = {"stand", "wave", "point", "lean", "bow", "reach", "crumple"};

    /** Poses to choose from by distance to the owner: far, middle, near. */
    private static final int[][] TIERS = { {0, 1, 2}, {3, 2, 4}, {5, 6, 4} };
    /**
     * Trigger names used with action(); "step" and "catch" are also stopped on the "action"
     * controller when a step or catch is cut short.
     */
    private static final String[] ACTIONS = {"step", "catch"};

    /**
     * Pose id synced to clients so every viewer renders the same held pose; it is registered with
     * the default 0 ("stand").
     */
    private static final EntityDataAccessor<Integer> POSE_ID =
            SynchedEntityData.m_135353_(ExtraEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Any view other than UNSEEN freezes the extra, but only SEEN refreshes lastSeen.
     */
    private static final int UNSEEN = 0, NEARLY = 1, SEEN = 2;
    /**
     * Thresholds on the dot product of a player's look vector with the unit direction to the
     * extra: above 0.20 is seen, between -0.20 and 0.20 only nearly seen, and below -0.20 is
     * ignored.
     */
    private static final double SEEN_CONE = 0.20, NEARLY_CONE = -0.20;
    /**
     * A catch starts when the distance is under this and the vertical gap is under 2 blocks.
     */
    private static final double REACH = 1.6;
    /**
     * Ticks between starting a catch and resolving it; being SEEN during this window cancels the
     * catch.
     */
    private static final int WIND_UP = 14;
    /**
     * 2400 ticks, two minutes at 20 ticks per second.
     */
    private static final int FORGOTTEN = 20 * 120;     // not seen for this many ticks: removed

    /**
     * Compared against squared distance, so the cutoff is 6400.
     */
    private static final double LEASH = 80.0;
    /**
     * Shared by every extra and keyed by owner UUID, holding the game time before which no extra
     * of that owner may play the murmur sound.
     */
    private static final Map<UUID, Long> WALLA = new HashMap<>();

    private int view = UNSEEN;
    /**
     * The owner's best dot product toward this extra, reset to -1 on each check so an owner
     * outside the watch radius counts as looking away.
     */
    private double gaze = -1;
    private int lastSeen;          // tick it was last fully seen
    /**
     * Countdown of wind-up ticks left in a catch.
     */
    private int catchIn;
    /**
     * Tick before which no new step animation may trigger; stepUntil is the tick at which the
     * running step animation counts as finished, or 0 if none.
     */
    private int nextStep;
    private int stepUntil;
    /**
     * Counted down only on unwatched ticks; a pose change needs it at or below zero.
     */
    private int poseCooldown = 40;
    /**
     * Yaw held while STILL, captured when the extra freezes and saved with the entity.
     */
    private float stillYaw;

    public ExtraEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /** The number of extras kept around each owner. */
    public static int wanted() {
        // Acts both as the cap on extras per player and as the limit on how many trySpawn adds.
        return 2;
    }

    @Override
    protected void m_8099_() {
        // no goals; behaviour is driven from the custom server tick
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(POSE_ID, 0);
    }

    public int poseId() {
        return this.f_19804_.m_135370_(POSE_ID);
    }

    public void setPoseId(int pose) {
        // Out-of-range ids are clamped, so 9 becomes 6 and -1 becomes 0.
        this.f_19804_.m_135381_(POSE_ID, Mth.m_14045_(pose, 0, POSES.length - 1));
    }

    @Override
    protected String animPrefix() {
        return "extra";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        // a held pose does not turn its body
        return this.actorState() == STILL ? 0.0F : 6.0F;
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // Every state except BREATHE shows the held pose, clamped again for safety against stale
        // synced values.
        if (this.actorState() == BREATHE) return loop("breathe");
        return hold("pose_" + POSES[Mth.m_14045_(this.poseId(), 0, POSES.length - 1)]);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage carrying this tag goes through normally; any other damage is refused, and a hit
        // caused by a player only plays a thud on the server.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        if (!this.m_9236_().m_5776_() && source.m_7639_() instanceof Player) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                    ModSounds.get("extra.thud"), SoundSource.HOSTILE, 0.8F,
                    0.9F + this.f_19796_.m_188501_() * 0.2F);
        }
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity e) {
    }

    @Override
    protected void m_7355_(BlockPos p, BlockState s) {
    }

    // ---- spawning: place extras out of the owner's sight ----

    public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource rand) {
        // Owners for whom m_5833_ is true get no extras.
        if (player.m_5833_()) return false;
        // Counts this player's extras within 96 blocks of the player's bounding box.
        List<ExtraEntity> mine = level.m_6443_(ExtraEntity.class, player.m_20191_().m_82400_(96.0),
                e -> player.m_20148_().equals(e.ownerId()));
        if (mine.size() >= wanted()) return false;

        // Adds 1 or 2, never more than the free slots and never fewer than 1; with wanted 2 and
        // one existing extra, min(1 or 2, 1) gives 1.
        int count = Math.max(1, Math.min(1 + rand.m_188503_(2), wanted() - mine.size()));
        // Up to 20 anchor tries on a ring 16 to 40 blocks out; each anchor must have standable
        // ground within six blocks and be hidden.
        for (int pass = 0; pass < 20; pass++) {
            double a = rand.m_188500_() * Math.PI * 2;
            double r = 16 + rand.m_188500_() * 24;
            BlockPos around = floorNear(level, BlockPos.m_274561_(
                    player.m_20185_() + Math.cos(a) * r, player.m_20186_(), player.m_20189_() + Math.sin(a) * r));
            if (around == null || !hidden(level, player, around)) continue;

            // lay the group out in a line across the direction to the player
            Vec3 inward = player.m_20182_().m_82546_(Vec3.m_82539_(around)).m_82542_(1, 0, 1).m_82541_();
            // Inward rotated 90 degrees in the horizontal plane, giving the axis along which the
            // line of extras is laid out.
            Vec3 side = new Vec3(-inward.f_82481_, 0, inward.f_82479_);
            int placed = 0;
            for (int i = 0; i < count; i++) {
                // Up to six placement tries per member before moving on to the next one.
                for (int k = 0; k < 6; k++) {
                    // Members sit 1.7 blocks apart, centred on the anchor (for two, offsets -0.85
                    // and +0.85) with Gaussian jitter; odd-indexed members are pulled 0.8 to 1.7
                    // blocks farther from the player.
                    double off = (i - (count - 1) / 2.0) * 1.7 + (rand.m_188583_() * 0.35);
                    double pull = (i % 2) * (0.8 + rand.m_188500_() * 0.9);
                    Vec3 want = Vec3.m_82539_(around)
                            .m_82549_(side.m_82490_(off)).m_82546_(inward.m_82490_(pull));
                    BlockPos at = floorNear(level, BlockPos.m_274561_(want.f_82479_, around.m_123342_(), want.f_82481_));
                    if (at == null || !hidden(level, player, at) || crowded(level, at)) continue;
                    ExtraEntity e = ModEntities.EXTRA.get().m_20615_(level);
                    // If entity creation fails, report success only if an earlier member was
                    // already placed.
                    if (e == null) return placed > 0;
                    // Faces the player, plus Gaussian jitter scaled by 8 degrees.
                    float yaw = yawToward(Vec3.m_82539_(at), player.m_20182_()) + (float) rand.m_188583_() * 8;
                    e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0);
                    e.setOwner(player);
                    e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
                    // New extras start in a far-tier pose.
                    e.setPoseId(TIERS[0][rand.m_188503_(TIERS[0].length)]);
                    e.lockYaw(yaw);
                    e.stillYaw = yaw;
                    e.setActorState(STILL);
                    level.m_7967_(e);
                    placed++;
                    break;
                }
            }
            // One placed member ends the search; otherwise the next anchor is tried.
            if (placed > 0) return true;
        }
        return false;
    }

    /** Nearest standable spot, searching alternately up and down by up to six blocks. */
    @Nullable
    private static BlockPos floorNear(ServerLevel level, BlockPos start) {
        for (int i = 0; i <= 12; i++) {
            // Tries offsets 0, -1, +1, -2, +2 and so on up to -6 and +6, so nearer floors win and
            // downward wins ties.
            BlockPos p = start.m_7918_(0, (i & 1) == 0 ? i / 2 : -(i + 1) / 2, 0);
            if (Transfer.standable(level, p)) return p;
        }
        return null;
    }

    /** At least 14 blocks away, and either behind the player's view or blocked from their sight. */
    private static boolean hidden(ServerLevel level, ServerPlayer player, BlockPos at) {
        Vec3 eye = player.m_146892_();
        Vec3 mid = Vec3.m_82539_(at).m_82520_(0, 1.0, 0);
        Vec3 head = mid.m_82520_(0, 0.85, 0);
        // Closer than 14 blocks (squared 196) is never hidden.
        if (eye.m_82557_(mid) < 14 * 14) return false;
        // A dot below -0.1 puts the spot a little over 90 degrees off the look direction, which
        // counts as hidden without a ray test.
        if (player.m_20252_(1).m_82526_(mid.m_82546_(eye).m_82541_()) < -0.1) return true;
        // Otherwise both the body ray and the head ray must be blocked.
        return !clear(level, player, eye, mid) && !clear(level, player, eye, head);
    }

    private static boolean clear(ServerLevel level, Entity from, Vec3 a, Vec3 b) {
        // Ray against visual block shapes with fluids ignored; MISS means nothing is in the way.
        return level.m_45547_(new ClipContext(a, b, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, from)).m_6662_()
                == HitResult.Type.MISS;
    }

    private static boolean crowded(ServerLevel level, BlockPos at) {
        // The block box widened 0.7 horizontally and 1 vertically, so extras are not stacked on
        // top of each other.
        return !level.m_45976_(ExtraEntity.class, new AABB(at).m_82377_(0.7, 1.0, 0.7)).isEmpty();
    }

    /** Yaw that faces from one point toward another. */
    private static float yawToward(Vec3 at, Vec3 to) {
        // atan2 of dz and dx in degrees minus 90 gives Minecraft yaw; a target straight toward +Z
        // gives atan2(1, 0) = 90, so yaw 0.
        return (float) (Mth.m_14136_(to.f_82481_ - at.f_82481_, to.f_82479_ - at.f_82479_) * (float) (180.0 / Math.PI)) - 90.0F;
    }

    /**
     * SEEN if a player in range looks at it with a clear line of sight, NEARLY if it is only at the edge
     * of their view, UNSEEN otherwise. Also records how directly the owner is looking at it.
     */
    private int watched(ServerLevel level, ServerPlayer owner) {
        Sets.Info set = Sets.of(level.m_46472_());
        // Watch radius is the set's far value plus 6, clamped to 24..96, or 64 with no set; far 10
        // gives 16, raised to 24.
        double radius = set == null ? 64 : Mth.m_14036_(set.far + 6, 24, 96);
        Vec3 feet = this.m_20182_().m_82520_(0, 0.3, 0);
        Vec3 waist = this.m_20182_().m_82520_(0, this.m_20206_() * 0.55, 0);
        Vec3 head = this.m_20182_().m_82520_(0, this.m_20206_() * 0.92, 0);
        int verdict = UNSEEN;
        gaze = -1;
        // Every living player in range counts, so anyone, not only the owner, can freeze the
        // extra.
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || !p.m_6084_()) continue;
            Vec3 eye = p.m_146892_();
            if (eye.m_82557_(waist) > radius * radius) continue;
            Vec3 look = p.m_20252_(1);
            // The best of the feet, waist and head dots, so seeing any part of the body counts.
            double dot = Math.max(toward(eye, feet, look), Math.max(toward(eye, waist, look), toward(eye, head, look)));
            // Recorded before the cone and line checks, so an owner looking toward it through a
            // wall still sets gaze.
            if (p == owner) gaze = dot;
            if (dot < NEARLY_CONE) continue;
            if (!hasClearLine(eye, waist) && !hasClearLine(eye, head) && !hasClearLine(eye, feet)) continue;
            // Returns on the first SEEN player, so gaze keeps whatever value was recorded up to
            // that point.
            if (dot > SEEN_CONE) return SEEN;
            verdict = NEARLY;
        }
        return verdict;
    }

    private static double toward(Vec3 eye, Vec3 point, Vec3 look) {
        Vec3 d = point.m_82546_(eye);
        double len = d.m_82553_();
        // An eye within 0.001 of the point counts as looking straight at it rather than dividing
        // by near zero.
        return len < 1.0E-3 ? 1.0 : look.m_82526_(d.m_82490_(1.0 / len));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer owner = this.ownerPlayer();
        if (owner == null || owner.m_9236_() != level || this.m_20280_(owner) > LEASH * LEASH) {
            this.m_146870_();       // removed once its owner is gone or too far away
            return;
        }

        double range = this.m_20270_(owner);
        // Rechecked every tick within 24 blocks, every 2 ticks within 48 and every 5 beyond; in
        // between the last verdict stands.
        if (this.f_19797_ % (range < 24 ? 1 : range < 48 ? 2 : 5) == 0) this.view = this.watched(level, owner);
        // removed after going unseen for too long
        if (this.view == SEEN) this.lastSeen = this.f_19797_;
        else if (this.f_19797_ - this.lastSeen > FORGOTTEN) {
            this.m_146870_();
            return;
        }
        // Clears the step window once it has run out so standStill has nothing to cut.
        if (this.stepUntil > 0 && this.f_19797_ >= this.stepUntil) this.stepUntil = 0;

        // CATCH is checked before the view because catching handles being seen itself.
        if (this.actorState() == CATCH) {
            this.catching(owner, range);
        } else if (this.view != UNSEEN) {
            this.standStill();
        } else {
            this.unwatched(level, owner, range);
        }
    }

    private void standStill() {
        // The yaw is captured only on entering STILL, so later ticks hold the same facing.
        if (this.actorState() != STILL) {
            this.stillYaw = this.m_146908_();
            this.setActorState(STILL);
        }
        // cut a running step animation so the held pose shows at once
        if (this.stepUntil > 0) {
            this.stopTriggeredAnimation("action", "step");
            this.stepUntil = 0;
        }
        // Stops the path, keeps only vertical motion so gravity still applies, and zeroes speed
        // and movement fields so the frozen body does not drift.
        this.m_21573_().m_26573_();
        this.m_20256_(this.m_20184_().m_82542_(0, 1.0, 0));
        this.m_7910_(0);
        this.f_20900_ = 0;
        this.f_20902_ = 0;
        this.lockYaw(this.stillYaw);
    }

    private void unwatched(ServerLevel level, ServerPlayer owner, double dist) {
        boolean clear = !owner.m_7500_() && !owner.m_5833_();
        // Distance tier: over 18 blocks is far, over 8 middle, otherwise near; at 12 blocks the
        // middle tier {3, 2, 4} is used.
        int wanted = dist > 18 ? 0 : dist > 8 ? 1 : 2;
        // The pose changes only when the current one is outside the wanted tier; poses 2 and 4
        // each sit in two tiers and can carry over.
        if (--this.poseCooldown <= 0 && !inTier(this.poseId(), wanted)) {
            this.setPoseId(TIERS[wanted][this.f_19796_.m_188503_(TIERS[wanted].length)]);
            this.poseCooldown = 40 + this.f_19796_.m_188503_(60);
            level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                    ModSounds.get("extra.creak"), SoundSource.HOSTILE, 0.55F,
                    0.85F + this.f_19796_.m_188501_() * 0.3F);
        }

        // Only a catchable owner (neither flag set) within REACH and under 2 blocks vertically
        // starts a catch.
        if (clear && dist < REACH && Math.abs(owner.m_20186_() - this.m_20186_()) < 2) {
            this.startCatch(level, owner);
            return;
        }
        // an owner who can't be caught: stop close by instead of pushing into them
        if (!clear && dist < 3.0) {
            this.idle();
            return;
        }
        // repath every 10 ticks, or when starting to move or when the path has ended
        if (this.stateTicks % 10 == 0 || this.actorState() != MOVE || this.m_21573_().m_26571_()) {
            // Id times 2.399 radians, wrapped to a full turn, gives each extra its own angle
            // around the owner; the offset grows to at most 2 blocks, so at distance 10 it is 1.2
            // and within 5 it is 0.
            double spin = (this.m_19879_() * 2.399) % (Math.PI * 2);
            double ease = dist > 5 ? Math.min(2.0, dist * 0.12) : 0;
            double speed = dist > 20 ? 1.3 : dist > 7 ? 1.0 : 0.75;
            // If no path can be made, the extra stops and idles.
            if (!this.m_21573_().m_26519_(owner.m_20185_() + Math.cos(spin) * ease,
                    owner.m_20186_(), owner.m_20189_() + Math.sin(spin) * ease, speed)) {
                this.idle();
                return;
            }
        }
        this.setActorState(MOVE);
        // Triggers a step animation at most every 24 ticks, only while actually moving
        // horizontally.
        if (this.f_19797_ >= this.nextStep && this.movingHorizontally()) {
            this.action("step");
            this.stepUntil = this.f_19797_ + 24;
            this.nextStep = this.f_19797_ + 24;
        }
        long now = level.m_46467_();
        // With a 1-in-50 chance per tick once the owner's window has passed, plays a murmur and
        // blocks all that owner's extras for another 160 to 399 ticks.
        if (now >= WALLA.getOrDefault(owner.m_20148_(), 0L) && this.f_19796_.m_188503_(50) == 0) {
            WALLA.put(owner.m_20148_(), now + 160 + this.f_19796_.m_188503_(240));
            level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_(),
                    ModSounds.get("extra.walla"), SoundSource.HOSTILE, 0.9F,
                    0.9F + this.f_19796_.m_188501_() * 0.2F);
        }
    }

    private void idle() {
        this.m_21573_().m_26573_();
        // Breathes when the owner looks well away (gaze under -0.5, including -1 out of range) and
        // holds a pose otherwise.
        this.setActorState(this.gaze < -0.5 ? BREATHE : STILL);
        if (this.actorState() == STILL) this.stillYaw = this.m_146908_();
    }

    private static boolean inTier(int pose, int tier) {
        for (int p : TIERS[tier]) {
            if (p == pose) return true;
        }
        return false;
    }

    private void startCatch(ServerLevel level, ServerPlayer owner) {
        this.m_21573_().m_26573_();
        // Turns fully toward the owner at once before the wind-up starts.
        this.faceTowards(owner.m_20182_(), 360);
        this.setActorState(CATCH);
        this.catchIn = WIND_UP;
        this.action("catch");
        level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                ModSounds.get("extra.fold"), SoundSource.HOSTILE, 1.3F,
                0.95F + this.f_19796_.m_188501_() * 0.1F);
    }

    private void catching(ServerPlayer owner, double dist) {
        if (this.view == SEEN) {
            this.stopTriggeredAnimation("action", "catch");
            // Stays in place, and the 60-tick cooldown keeps the current pose for a while once it
            // goes unwatched again.
            this.stillYaw = this.m_146908_();      // seen mid-windup: settle where it stood
            this.poseCooldown = 60;
            // Set to STILL before standStill so that call keeps the yaw just stored instead of
            // capturing it again.
            this.setActorState(STILL);
            this.standStill();
            return;
        }
        this.m_21573_().m_26573_();
        // During the wind-up it turns at most 12 degrees per tick to follow the owner.
        this.faceTowards(owner.m_20182_(), 12);
        // catchIn starts at 14, so the catch resolves on the 14th unseen catching tick.
        if (--this.catchIn > 0) return;
        // Uses a looser 2.5-block range than REACH; an owner who got away sends the extra back to
        // MOVE to chase again.
        if (dist < 2.5 && Math.abs(owner.m_20186_() - this.m_20186_()) < 2.5
                && !owner.m_7500_() && !owner.m_5833_()) {
            Jumpscare.caught(owner, this);
        } else {
            this.setActorState(MOVE);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("ExtraPose", this.poseId());
        tag.m_128350_("StillYaw", this.stillYaw);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The stored pose goes through the clamp in setPoseId.
        this.setPoseId(tag.m_128451_("ExtraPose"));
        this.stillYaw = tag.m_128457_("StillYaw");
        this.lastSeen = 0;     // the tick counter starts over after loading
    }
}
