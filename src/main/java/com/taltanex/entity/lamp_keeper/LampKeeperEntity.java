package com.taltanex.entity.lamp_keeper;

import com.taltanex.block.GhostLightBlockEntity;
import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.set.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Lamp-Keeper. It wades shallow water between lantern posts, carrying a light and tending the
 * lanterns it finds. When its owner lingers nearby it may lead them toward the dark, douse its lamp,
 * stalk and try to grab them, then relight and give up.
 */
public class LampKeeperEntity extends UsActor {

    // ---- States. ----

    /** Wades between posts. */
    public static final int WADE = 0;
    /** Stands at a post and tends its lantern. One-shot. */
    public static final int TEND = 1;
    /** Stands, lantern carried, watching the subject. */
    public static final int IDLE = 2;
    /** Leads the subject toward a dark spot. */
    public static final int LEAD = 3;
    /** Stands and beckons the subject to come closer. */
    public static final int BECKON = 4;
    /** Turns to the subject and puts its lamp out. One-shot. */
    public static final int DOUSE = 5;
    /** Walks after the subject with the lamp out. */
    public static final int STALK = 6;
    /** The lunge and grab. One-shot. */
    public static final int GRAB = 7;
    /** Relights the lamp, then gives up. One-shot. */
    public static final int RELIGHT = 8;

    // ---- Timings, in ticks. ----

    private static final int TEND_T    = 160;  // 8.0s
    private static final int DOUSE_T   = 92;   // 4.6s; the lamp goes out at DOUSE_OUT
    private static final int DOUSE_OUT = 46;
    private static final int GRAB_T    = 36;   // 1.8s
    private static final int GRAB_LUNGE = 11;  // the lunge begins
    private static final int GRAB_CLOSE = 17;  // the grab is checked
    private static final int RELIGHT_T = 92;   // 4.6s
    private static final int RELIGHT_ON = 48;  // the light comes back on

    // ---- Pace. ----

    private static final double WADE_STEP   = 0.040625; // 0.8125 blocks/sec
    private static final double STALK_STEP  = 0.075;    // 1.5 blocks/sec
    private static final double TEND_REACH  = 1.125;    // how far from a post it stands to tend it
    private static final double REACH       = 2.4;      // grab range
    private static final double SAFE        = 6.5;      // a subject this close to a post is safe
    private static final double DARK        = 11.0;     // nearest post farther than this reads as "the deep dark"
    private static final int    LIGHT_LEVEL = 12;       // the carried lamp's glow
    /** Steering offsets from the direct heading, in degrees, tried in order. */
    private static final double[] STEER = {0, 35, -35, 70, -70, 110, -110};

    // ---- Runtime memory. ----

    /** Lampposts in range, rescanned every 100 ticks. */
    private final List<BlockPos> posts = new ArrayList<>();
    /** Recently tended posts, skipped when choosing the next one; at most four. */
    private final ArrayDeque<BlockPos> tended = new ArrayDeque<>();

    private @Nullable BlockPos post;       // the post being walked to or tended
    private @Nullable Vec3 goal;           // the current waypoint
    private @Nullable BlockPos litPos;     // the light block it currently carries, so it can clear it

    private boolean lit = true;            // false while doused
    private int idleFor = 40;              // ticks left to stand idle
    private int stuck;                     // failed steps in a row
    /**
     * At spawn this keeps it from luring for the first 200 ticks.
     */
    private int cooldown = 200;            // ticks before it may lure again
    private int lured;                     // ticks the subject spent following
    private int leadTicks;                 // the hard cap on a whole lead
    private int grabs;                     // lunges spent this hunt
    private int lastLooked  = -10_000;     // last tick the subject had it in sight
    private int lastNotice  = -10_000;     // last tick of a flinch or notice
    private int unseen;                    // consecutive ticks not in the subject's sight
    private boolean looked, noted;

    public LampKeeperEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Movement is done by hand, so no physics and no gravity.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.12)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() { return 1; }

    /** No goals. */
    protected void m_8099_() {}

    @Override
    protected String animPrefix() { return "lamp_keeper"; }

    @Override
    protected String[] actions() { return new String[]{ "flinch", "notice" }; }

    /** Turns slowly, except while dousing or grabbing. */
    @Override
    protected float maxBodyTurn() {
        // These are degrees per tick: 6 while dousing or grabbing, 3 otherwise.
        return this.actorState() == DOUSE || this.actorState() == GRAB ? 6.0F : 3.0F;
    }

    @Override
    protected double strideBlocksPerSecond() {
        // These values match WADE_STEP and STALK_STEP times 20 ticks a second.
        return this.actorState() == STALK ? 1.5 : 0.8125;
    }

    @Override
    protected double renderReach() { return 96.0; }

    // ---- Animation. ----

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (this.actorState()) {
            case WADE -> this.movingHorizontally() ? this.loop("wade") : this.loop("idle");
            case TEND -> this.hold("tend");
            case LEAD -> this.movingHorizontally() ? this.loop("wade") : this.loop("idle");
            case BECKON -> this.loop("beckon");
            case DOUSE -> this.hold("douse");
            case STALK -> this.loop("stalk");
            case GRAB -> this.hold("grab");
            case RELIGHT -> this.hold("relight");
            default -> this.loop("idle");
        };
    }

    // ----------------------------------------------------------------- Physics.

    /** A culling box inflated to cover the whole model. */
    @Override
    public AABB m_6921_() {
        // The visible box extends 2.6 blocks out horizontally and 1.6 blocks up and down beyond
        // the hitbox.
        return this.m_20191_().m_82377_(2.6, 1.6, 2.6);
    }

    @Override
    public void m_7023_(Vec3 input) {}

    public boolean m_6040_() { return true; }
    public boolean m_6063_() { return false; }
    public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity other) {}

    protected void m_6138_() {}

    /**
     * Only damage that bypasses invulnerability gets through. Any other hit makes a lit keeper
     * flinch and step away from the attacker, at most once every 30 ticks.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // Only the server reacts, and not while dousing or unlit, so a hit cannot interrupt the
        // hunt; lastNotice is shared with the notice gesture, so a flinch also delays the next
        // notice.
        if (!this.m_9236_().m_5776_() && this.lit && this.actorState() != DOUSE
                && this.f_19797_ - this.lastNotice > 30) {
            this.lastNotice = this.f_19797_;
            this.action("flinch");
            if (source.m_7639_() != null) {
                // The horizontal direction from the attacker to the keeper; a zero vector
                // (attacker straight above or below) is skipped because it cannot be normalised.
                Vec3 away = this.m_20182_().m_82546_(source.m_7639_().m_20182_()).m_82542_(1, 0, 1);
                if (away.m_82556_() > 0.0001 && this.m_9236_() instanceof ServerLevel sl) {
                    this.stepToward(sl, this.m_20182_().m_82549_(away.m_82541_()), 0.4);
                }
            }
        }
        // All other damage is refused, so only damage that bypasses invulnerability can ever hurt
        // it.
        return false;
    }

    // --------------------------------------------------------------- Geometry helpers.

    /**
     * A wading cell: water with no collision, sturdy ground below, and open air with no fluid above.
     */
    public static boolean wadeable(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        // The cell must hold water and have an empty collision shape, its floor must be sturdy on
        // top, and the cell above must hold no fluid and have an empty collision shape.
        if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_) && level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
            BlockPos below = pos.m_7495_();
            BlockPos up = pos.m_7494_();
            return level.m_8055_(below).m_60783_(level, below, Direction.UP)
                    && level.m_6425_(up).m_76178_() && level.m_8055_(up).m_60812_(level, up).m_83281_();
        }
        return false;
    }

    /**
     * The nearest wadeable cell in a column, checking each distance above before below, up to
     * {@code up} blocks up and {@code down} blocks down.
     */
    private static @Nullable BlockPos floorNear(ServerLevel level, BlockPos column, int up, int down) {
        // Distances are tried in increasing order, above before below at each one, so with up=3
        // and down=3 the order is 0, +1, -1, +2, -2, +3, -3.
        for (int dy = 0; dy <= Math.max(up, down); dy++) {
            if (dy <= up && wadeable(level, column.m_6630_(dy))) return column.m_6630_(dy);
            if (dy > 0 && dy <= down && wadeable(level, column.m_6625_(dy))) return column.m_6625_(dy);
        }
        return null;
    }

    /** A lantern 3 or 4 blocks above the given position, if any. */
    private static @Nullable BlockPos lampAbove(ServerLevel level, int x, int y, int z) {
        for (int dy = 3; dy <= 4; dy++) {
            BlockPos p = new BlockPos(x, y + dy, z);
            if (isLamp(level.m_8055_(p))) return p;
        }
        return null;
    }

    private static boolean isLamp(BlockState s) {
        return s.m_60734_() instanceof LanternBlock;
    }

    /** Whether the player is facing the spot within 72 blocks and has a clear line of sight to it. */
    private static boolean spotSeen(ServerLevel level, ServerPlayer p, Vec3 spot) {
        Vec3 eye = p.m_146892_();
        if (eye.m_82554_(spot) > 72.0) return false;
        // 0.45 is the minimum dot product between the view vector and the direction to the spot,
        // so the spot must lie within about 63 degrees of where the player looks.
        if (p.m_20252_(1.0F).m_82526_(spot.m_82546_(eye).m_82541_()) < 0.45) return false;
        return level.m_45547_(new ClipContext(eye, spot, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p))
                .m_6662_() == HitResult.Type.MISS;
    }

    // ----------------------------------------------------------------- Arrival.

    /**
     * Spawns a keeper for the owner on an unseen wading cell 16-40 blocks away, preferring one with a
     * lantern nearby. Fails if the owner already has one.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_() || !Sets.isSet(level)) return false;
        // One keeper per player at a time.
        if (!level.m_6443_(LampKeeperEntity.class, owner.m_20191_().m_82400_(96),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;

        // The first unseen footing is kept as a fallback in case no footing has a lamp near it.
        BlockPos fallbackFoot = null;
        BlockPos at = null;
        // At most 28 random columns are tried; the loop stops at the first footing that also has a
        // lantern post near it.
        for (int i = 0; i < 28 && at == null; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double d = 16 + r.m_188500_() * 24;          // 16-40 from the subject
            BlockPos column = BlockPos.m_274561_(owner.m_20185_() + Math.cos(a) * d,
                    owner.m_20186_(), owner.m_20189_() + Math.sin(a) * d);
            BlockPos s = floorNear(level, column, 3, 3);
            if (s == null) continue;
            Vec3 mid = Vec3.m_82539_(s).m_82520_(0, 1.4, 0);
            // Must be unseen at both body and head height.
            if (spotSeen(level, owner, mid) || spotSeen(level, owner, mid.m_82520_(0, 1.3, 0))) continue;
            if (fallbackFoot == null) fallbackFoot = s;
            // Look for a lamp within 5 columns of the footing.
            for (int k = 0; k < 10 && at == null; k++) {
                // An offset of 0 to 10 minus 5 gives -5..5, an 11 by 11 square around the footing.
                int x = s.m_123341_() + r.m_188503_(11) - 5;
                int z = s.m_123343_() + r.m_188503_(11) - 5;
                if (lampAbove(level, x, s.m_123342_(), z) != null) at = s;
            }
        }
        // Without any lantern near a sampled footing, the first unseen footing is used; without
        // even that, nothing is spawned.
        if (at == null) at = fallbackFoot;
        if (at == null) return false;

        LampKeeperEntity e = ModEntities.LAMP_KEEPER.get().m_20615_(level);
        if (e == null) return false;
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, r.m_188501_() * 360, 0);
        // The yaw is locked to the random spawn facing so the keeper does not snap round on its
        // first tick.
        e.lockYaw(e.m_146908_());
        e.setOwner(owner);
        e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        e.setActorState(IDLE);
        e.idleFor = 20 + r.m_188503_(60);
        level.m_7967_(e);
        return true;
    }

    // ----------------------------------------------------------------- Tick.

    private void scanPosts(ServerLevel level) {
        posts.clear();
        BlockPos c = this.m_20183_();
        // Scans a 65 by 65 column square around the keeper at its own Y, looking for lanterns 3 or
        // 4 blocks above; unloaded columns are skipped.
        for (int x = -32; x <= 32; x++) for (int z = -32; z <= 32; z++) {
            int bx = c.m_123341_() + x, bz = c.m_123343_() + z;
            if (!level.m_46749_(new BlockPos(bx, c.m_123342_(), bz))) continue;
            BlockPos lamp = lampAbove(level, bx, c.m_123342_(), bz);
            if (lamp == null) continue;
            posts.add(lamp);
        }
    }

    private double nearestPost(Vec3 at) {
        double best = Double.MAX_VALUE;
        for (BlockPos b : posts) {
            double dx = b.m_123341_() + 0.5 - at.f_82479_, dz = b.m_123343_() + 0.5 - at.f_82481_;
            best = Math.min(best, dx * dx + dz * dz);
        }
        // With no posts known this returns the square root of Double.MAX_VALUE, so every spot
        // counts as deep dark and no subject counts as safe by distance.
        return Math.sqrt(best);
    }

    private boolean safe(ServerLevel level, ServerPlayer p) {
        // Safe means within 6.5 blocks of a post, or near a ghost light.
        return nearestPost(p.m_20182_()) < SAFE || GhostLightBlockEntity.isSafe(level, p.m_20183_());
    }

    private boolean deepDark(ServerPlayer p) { return nearestPost(p.m_20182_()) > DARK; }

    /** Where the carried lantern sits: in front of the body, closer while tending. */
    private BlockPos lanternBlock() {
        // 0.017453292 converts degrees to radians. With yaw 0 the forward offset lies along +Z, so
        // the lantern sits 1.9 blocks ahead (0.8 while tending) and 1.7 up.
        float yaw = this.f_20883_ * 0.017453292F;
        double fwd = this.actorState() == TEND ? 0.8 : 1.9;
        return BlockPos.m_274561_(
                this.m_20185_() - Mth.m_14031_(yaw) * fwd,
                this.m_20186_() + 1.7,
                this.m_20189_() + Mth.m_14089_(yaw) * fwd);
    }

    /** Moves the light block to where the lantern hangs, or clears it while unlit. */
    private void carryLight(ServerLevel level) {
        if (!this.lit) { clearLight(level); return; }
        BlockPos at = lanternBlock();
        // litPos is stored as an immutable copy, so comparing it with a freshly computed position
        // means the light block is only moved when the lantern crosses into a new block.
        if (at.equals(litPos)) return;                        // hasn't crossed a block since last placing
        clearLight(level);
        // The light is only placed into air, so the carried lamp never overwrites a real block; on
        // such ticks litPos stays null and nothing is cleared later.
        if (!level.m_46749_(at) || !level.m_8055_(at).m_60795_()) return;
        level.m_7731_(at, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, LIGHT_LEVEL), 3);
        litPos = at.m_7949_();
    }

    private void clearLight(ServerLevel level) {
        // The block is only removed if it is still a light block, so anything placed over it since
        // is left alone.
        if (litPos != null && level.m_46749_(litPos)
                && level.m_8055_(litPos).m_60713_(Blocks.f_152480_)) {
            level.m_7731_(litPos, Blocks.f_50016_.m_49966_(), 3);
        }
        litPos = null;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clear the placed light however it is removed.
        if (this.m_9236_() instanceof ServerLevel sl) {
            this.clearLight(sl);
        }
        super.m_142687_(reason);
    }

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    /** The horizontal distance to a point. */
    private double flatDistance(Vec3 v) {
        double dx = v.f_82479_ - this.m_20185_(), dz = v.f_82481_ - this.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;

        ServerPlayer p = this.ownerPlayer();
        // It is removed when the owner is gone, in another level, more than 96 blocks away, or the
        // level is no longer a set.
        if (p == null || p.m_9236_() != level || this.m_20280_(p) > 96.0 * 96.0 || !Sets.isSet(level)) {
            this.m_146870_();
            return;
        }

        // Velocity is zeroed every tick because all movement comes from tryMove setting the
        // position directly.
        this.m_20256_(Vec3.f_82478_);

        // The scan runs on tick 1, 101, 201 and so on, so posts are known from the first tick
        // after spawning.
        if (this.f_19797_ % 100 == 1) scanPosts(level);

        // Every 40 ticks: gone if there is no wading cell under or next to it.
        if (this.f_19797_ % 40 == 0 && !wadeable(level, this.m_20183_()) && floorNear(level, this.m_20183_(), 1, 1) == null) {
            this.m_146870_();
            return;
        }

        if (this.f_19797_ % 2 == 0) {
            // Sight is sampled every second tick, so unseen counts up by one each tick in between
            // but only resets on those samples.
            this.looked = seenBy(p, 40.0, 0.6);
            if (this.looked) this.lastLooked = this.f_19797_;
        }
        // unseen is counted in ticks, so 6000 is five minutes and 200 is ten seconds.
        this.unseen = this.looked ? 0 : this.unseen + 1;
        // Never despawns while dousing, stalking or grabbing.
        boolean busy = this.actorState() == DOUSE || this.actorState() == STALK || this.actorState() == GRAB;
        // Despawn is ruled out while busy so a hunt is never cut short; otherwise it leaves after
        // 6000 ticks unseen, or after 200 unseen ticks once its age passes 36000.
        if (!busy && (this.unseen > 6000 || this.f_19797_ > 36000 && this.unseen > 200)) {
            this.m_146870_();
            return;
        }
        if (this.cooldown > 0) this.cooldown--;

        if (this.f_19797_ % 5 == 0) carryLight(level);

        if (this.lit && this.f_19797_ % 40 == 0) {
            BlockPos l = lanternBlock();
            level.m_8767_(ParticleTypes.f_123762_,
                    l.m_123341_() + 0.5, l.m_123342_() + 0.9, l.m_123343_() + 0.5,
                    1, 0.02, 0.05, 0.02, 0.005);
        }

        double d = flatDistance(p.m_20182_());
        // A lit keeper seen within 12 blocks gives a "notice" gesture, at most every 600 ticks.
        if (this.lit && this.looked && d < 12 && this.f_19797_ - this.lastNotice > 600
                && this.actorState() != DOUSE) {
            this.lastNotice = this.f_19797_;
            this.action("notice");
        }

        switch (this.actorState()) {
            case WADE -> wade(level, p);
            case TEND -> tend(level, p);
            case LEAD -> lead(level, p);
            case BECKON -> beckon(level, p);
            case DOUSE -> douse(level, p);
            case STALK -> stalk(level, p);
            case GRAB -> grab(level, p);
            case RELIGHT -> relight(level, p);
            default -> idle(level, p);
        }
    }

    // ----------------------------------------------------------------- Lure check.

    /**
     * Starts a lead when off cooldown, the subject is catchable, 4-22 blocks away, has seen it in the
     * last 200 ticks, and a dark spot is in reach.
     */
    private boolean tryLure(ServerLevel level, ServerPlayer p) {
        double d = flatDistance(p.m_20182_());
        // Closer than 4 blocks counts as too close to start a lure, as does farther than 22.
        if (cooldown > 0 || !catchable(p) || d < 4.0) return false;
        if (d > 22.0) return false;
        // The subject must have looked at it within the last 200 ticks, so it never starts leading
        // someone who has not noticed it.
        if (f_19797_ - lastLooked > 200) return false;

        // The first target lies 10-18 blocks away; later targets during the lead use 8-16.
        Vec3 spot = darkSpot(level, p, 10, 18);
        if (spot == null) return false;
        this.goal = spot; this.lured = 0; this.leadTicks = 0; this.post = null;
        this.setActorState(LEAD);
        return true;
    }

    // ----------------------------------------------------------------- Idle / wade / tend.

    private void idle(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), looked ? 1.2F : 0);
        if (tryLure(level, p)) return;
        if (--idleFor <= 0) setActorState(WADE);
    }

    private void wade(ServerLevel level, ServerPlayer p) {
        if (tryLure(level, p)) return;

        if (goal == null) {
            post = choosePost(level);
            goal = post != null ? standBy(level, post) : wander(level);
            if (goal == null) {
                // nowhere to go: stand a while
                post = null;
                idleFor = 60;
                setActorState(IDLE);
                return;
            }
        }

        if (flatDistance(goal) < 0.3) {
            // Arrived. At a post, turn to the lamp and tend once facing it; otherwise stand a while.
            if (post != null) {
                Vec3 lamp = Vec3.m_82539_(post);
                faceTowards(lamp, 3.0F);
                // The yaw the body needs to face the lamp: atan2 in radians times 57.2957763671875
                // gives degrees, and 90 is subtracted to match the entity yaw convention, where 0
                // faces +Z.
                float want = (float) (Mth.m_14136_(lamp.f_82481_ - this.m_20189_(), lamp.f_82479_ - this.m_20185_()) * 57.2957763671875) - 90;
                // Tending starts only once the body is within 4 degrees of facing the lamp; until
                // then it keeps turning at up to 3 degrees a tick.
                if (Math.abs(Mth.m_14177_(want - this.f_20883_)) < 4) {
                    this.lockYaw(want);
                    setActorState(TEND);
                }
            } else {
                goal = null;
                idleFor = 60 + f_19796_.m_188503_(100);
                setActorState(IDLE);
            }
            return;
        }

        if (!walk(level, goal, WADE_STEP)) {
            goal = null; // can't reach it, find another
            post = null;
        }
    }

    /** Tends the post, then remembers it and goes idle. */
    private void tend(ServerLevel level, ServerPlayer p) {
        // The spark particles at the lamp fall on two fixed ticks of the 160-tick tend animation.
        if (this.stateTicks == 66 || this.stateTicks == 90) {
            Vec3 l = this.post != null ? Vec3.m_82512_(this.post) : this.m_20182_().m_82520_(0, 4, 0);
            level.m_8767_(ParticleTypes.f_175834_,
                    l.f_82479_, l.f_82480_ + 0.1, l.f_82481_, 2, 0.05, 0.05, 0.05, 0.002);
        }
        if (this.stateTicks >= TEND_T) {
            if (this.post != null) {
                this.tended.addLast(this.post);
                // Only the last four tended posts are skipped, so older posts can be chosen again.
                if (this.tended.size() > 4) this.tended.removeFirst();
            }
            this.post = null;
            this.goal = null;
            this.idleFor = 40 + f_19796_.m_188503_(80);
            setActorState(IDLE);
        }
    }

    // ----------------------------------------------------------------- Waypoints.

    private @Nullable BlockPos choosePost(ServerLevel level) {
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (BlockPos b : posts) {
            if (tended.contains(b)) continue;
            double dd = flatDistance(Vec3.m_82539_(b));
            // Posts closer than 3 or farther than 34 blocks are ignored.
            if (dd < 3.0 || dd > 34.0) continue;
            // Up to 8 blocks of random noise is added, so a post up to 8 blocks farther can beat
            // the nearest one.
            double score = dd + f_19796_.m_188500_() * 8; // nearest first, with a little shuffle
            if (score < bestD) { bestD = score; best = b; }
        }
        return best;
    }

    /**
     * A standing spot {@link #TEND_REACH} from the post, trying the side facing the keeper first,
     * then the sides, then the far side. None when no side has footing.
     */
    private @Nullable Vec3 standBy(ServerLevel level, BlockPos lamp) {
        Vec3 base = Vec3.m_82539_(lamp);
        Vec3 from = this.m_20182_().m_82546_(base).m_82542_(1, 0, 1);
        // The side of the post facing the keeper is tried first, then the two sides next to it,
        // then the far side.
        Direction first = Direction.m_122372_((float) from.f_82479_, 0, (float) from.f_82481_);
        for (Direction dir : new Direction[]{ first, first.m_122427_(), first.m_122428_(), first.m_122424_() }) {
            Vec3 at = new Vec3(base.f_82479_ + dir.m_122429_() * TEND_REACH, this.m_20186_(),
                    base.f_82481_ + dir.m_122431_() * TEND_REACH);
            BlockPos floor = floorNear(level, BlockPos.m_274446_(at), 1, 1);
            if (floor != null) return new Vec3(at.f_82479_, floor.m_123342_(), at.f_82481_);
        }
        return null;
    }

    /** A random wading cell 8-18 blocks away. */
    private @Nullable Vec3 wander(ServerLevel level) {
        for (int i = 0; i < 10; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2;
            double d = 8 + f_19796_.m_188500_() * 10;
            BlockPos f = floorNear(level, BlockPos.m_274561_(this.m_20185_() + Math.cos(a) * d,
                    this.m_20186_(), this.m_20189_() + Math.sin(a) * d), 1, 1);
            if (f != null) return Vec3.m_82539_(f);
        }
        return null;
    }

    /**
     * The wading cell farthest from any post among samples fanned out away from the player, or null
     * if none is more than 8 blocks from a post.
     */
    private @Nullable Vec3 darkSpot(ServerLevel level, ServerPlayer p, double minD, double maxD) {
        Vec3 away = this.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1);
        double base = away.m_82556_() > 1e-4
                ? Math.atan2(away.f_82481_, away.f_82479_)
                : f_19796_.m_188500_() * Math.PI * 2;
        Vec3 best = null; double bestDark = -1;
        for (int i = 0; i < 14; i++) {
            // Angles are spread about 81 degrees either side of the direction away from the
            // player.
            double a = base + (f_19796_.m_188500_() - 0.5) * Math.PI * 0.9; // fan out from "away"
            double d = minD + f_19796_.m_188500_() * (maxD - minD);
            BlockPos f = floorNear(level, BlockPos.m_274561_(this.m_20185_() + Math.cos(a) * d,
                    this.m_20186_(), this.m_20189_() + Math.sin(a) * d), 1, 1);
            if (f == null) continue;
            Vec3 v = Vec3.m_82539_(f);
            double dark = nearestPost(v);
            if (dark > bestDark) { bestDark = dark; best = v; }
        }
        // Even the best sample is rejected unless it lies more than 8 blocks from every post.
        return bestDark > 8.0 ? best : null;
    }

    /** Whether the player is close enough to count as following. */
    private boolean following(ServerPlayer p) {
        return flatDistance(p.m_20182_()) < 14 && Math.abs(p.m_20186_() - this.m_20186_()) < 3;
    }

    /** Whether a lead should turn into a douse: the subject is unsafe, in the deep dark and close enough. */
    private boolean timeToTurn(ServerLevel level, ServerPlayer p) {
        double d = flatDistance(p.m_20182_());
        // The keeper itself must also be at least 7.5 blocks from any post before it turns.
        return catchable(p) && !safe(level, p) && nearestPost(this.m_20182_()) >= 7.5
                && deepDark(p) && (this.lured >= 160 && d < 10    // followed a while
                        || this.lured >= 60 && d < 4);            // right on its heels
    }

    // ----------------------------------------------------------------- Lead.

    /** Walks toward dark spots while the subject follows; beckons when they fall behind. */
    private void lead(ServerLevel level, ServerPlayer p) {
        this.leadTicks++;
        if (following(p)) this.lured++;

        if (timeToTurn(level, p)) { startDouse(level, p); return; }

        double d = flatDistance(p.m_20182_());
        // A lead is abandoned after 1400 ticks, beyond 30 blocks, or when the subject cannot be
        // caught, with a 900-tick rest before the next lure.
        if (this.leadTicks > 1400 || d > 30 || !catchable(p)) { giveUp(900); return; }
        // The first 40 ticks of a lead are exempt from falling back to beckoning, so a subject
        // starting 15-22 away is not sent straight to beckon.
        if (d > 15 && this.leadTicks > 40) {
            setActorState(BECKON);
            return;
        }

        if (goal == null || flatDistance(goal) < 0.6) {
            goal = darkSpot(level, p, 8, 16);
            if (goal == null) { setActorState(BECKON); return; } // no dark spot in reach, beckon instead
        }
        if (!walk(level, goal, WADE_STEP)) goal = null;
    }

    private void beckon(ServerLevel level, ServerPlayer p) {
        if (following(p)) this.lured++;
        faceTowards(p.m_20182_(), 2.0F);
        if (timeToTurn(level, p)) { startDouse(level, p); return; }
        double d = flatDistance(p.m_20182_());
        if (this.stateTicks > 500 || d > 30 || !catchable(p)) { giveUp(1200); return; }
        // It waits at least 60 ticks before leading again, and stays beckoning if no dark spot is
        // found.
        if (d < 9 && this.stateTicks > 60) {                          // came close enough: lead again
            goal = darkSpot(level, p, 8, 16);
            if (goal != null) setActorState(LEAD);
        }
    }

    private void giveUp(int rest) {
        cooldown = rest; goal = null; post = null; lured = 0; idleFor = 40;
        setActorState(IDLE);
    }

    // ----------------------------------------------------------------- Douse, stalk, grab, relight.

    private void startDouse(ServerLevel level, ServerPlayer p) {
        grabs = 0;
        noted = false;
        setActorState(DOUSE);
    }

    /** Turns to the subject and puts the lamp out, writing a ledger note once. */
    private void douse(ServerLevel level, ServerPlayer p) {
        // Turning stops at tick 50, after the lamp has gone out at tick 46, so the douse animation
        // finishes in place.
        if (this.stateTicks < 50) faceTowards(p.m_20182_(), 6.0F);
        if (this.stateTicks == DOUSE_OUT) {
            this.lit = false;
            clearLight(level);
            float yaw = this.f_20883_ * 0.017453292F;
            level.m_8767_(ParticleTypes.f_123762_, this.m_20185_() - Mth.m_14031_(yaw) * 0.6, this.m_20186_() + 2.9,
                    this.m_20189_() + Mth.m_14089_(yaw) * 0.6, 8, 0.08, 0.15, 0.08, 0.01);
            // noted is reset only by startDouse, so each hunt writes at most one ledger note.
            if (!noted) {
                noted = true;
                Notes.writeQuietly(p, LedgerData.of(p), "Subject followed a lamp out into the water. The lamp went out.");
            }
        }
        if (this.stateTicks >= DOUSE_T) setActorState(STALK);
    }

    private void stalk(ServerLevel level, ServerPlayer p) {
        double d = flatDistance(p.m_20182_());
        // Gives up when the subject is safe, uncatchable, too far, or after 400 ticks.
        if (!catchable(p) || safe(level, p) || this.stateTicks > 400 || d > 22.0) {
            setActorState(RELIGHT);
            return;
        }
        faceTowards(p.m_20182_(), 5.0F);
        // The grab starts only within 2.4 blocks horizontally and 2 blocks vertically.
        if (d < REACH && Math.abs(p.m_20186_() - this.m_20186_()) < 2) {
            setActorState(GRAB);
            return;
        }
        walk(level, p.m_20182_(), STALK_STEP);
        if (this.stateTicks % 60 == 20) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.get("lamp_keeper.breath"), SoundSource.HOSTILE, 0.8F, 0.8F + f_19796_.m_188501_() * 0.1F);
        }
    }

    private void grab(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), this.stateTicks < GRAB_LUNGE ? 6.0F : 2.0F);
        // The lunge runs from tick 11 up to tick 16 at 0.17 blocks a tick, stopping once within 1
        // block.
        if (this.stateTicks >= GRAB_LUNGE && this.stateTicks < GRAB_CLOSE
                && flatDistance(p.m_20182_()) > 1.0) {
            walk(level, p.m_20182_(), 0.17); // the lunge
        }
        if (this.stateTicks == GRAB_CLOSE) {
            double d = flatDistance(p.m_20182_());
            // Re-check range and safety at the moment of the grab.
            if (d < REACH && Math.abs(p.m_20186_() - this.m_20186_()) < 2
                    && catchable(p) && !safe(level, p)) {
                Jumpscare.caught(p, this);
                return;
            }
        }
        if (this.stateTicks >= GRAB_T) {
            this.grabs++;
            // A missed grab gets at most one more stalk, then it relights.
            if (this.grabs < 2 && catchable(p) && !safe(level, p) && flatDistance(p.m_20182_()) < 10) {
                setActorState(STALK);
            } else {
                setActorState(RELIGHT);
            }
        }
    }

    /** Relights the lamp, then gives up for a while. */
    private void relight(ServerLevel level, ServerPlayer p) {
        if (this.stateTicks == RELIGHT_ON) {
            this.lit = true;
            float yaw = this.f_20883_ * 0.017453292F;
            level.m_8767_(ParticleTypes.f_123744_, this.m_20185_() - Mth.m_14031_(yaw) * 1.3, this.m_20186_() + 1.9,
                    this.m_20189_() + Mth.m_14089_(yaw) * 1.3, 3, 0.05, 0.05, 0.05, 0.01);
        }
        if (this.stateTicks >= RELIGHT_T) giveUp(1200);
    }

    // ----------------------------------------------------------------- Locomotion.

    /** One step toward the target. False once it has been stuck for 60 steps. */
    private boolean walk(ServerLevel level, Vec3 target, double step) {
        if (stepToward(level, target, step)) {
            stuck = 0;
            return true;
        }
        // Each failed step adds to stuck, and walk reports failure once stuck reaches 60; any
        // successful step resets it.
        return ++stuck < 60;
    }

    private boolean stepToward(ServerLevel level, Vec3 target, double step) {
        double dx = target.f_82479_ - this.m_20185_(), dz = target.f_82481_ - this.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Within 0.05 blocks it counts as a failed step, so waiting on a spot it has already
        // reached still adds to stuck.
        if (len < 0.05) return false;
        // The step is clamped to the remaining distance so the keeper never overshoots the target.
        step = Math.min(step, len); // never step past the target
        double base = Math.atan2(dz, dx);
        // Steering offsets are tried in order, direct heading first, so the path bends only as far
        // as footing requires.
        for (double off : STEER) {
            double a = base + Math.toRadians(off);
            double ux = Math.cos(a), uz = Math.sin(a);
            if (tryMove(level, this.m_20185_() + ux * step, this.m_20189_() + uz * step, ux, uz)) {
                faceTowards(this.m_20182_().m_82520_(ux, 0, uz), 3.0F);
                return true;
            }
        }
        return false;
    }

    /** Moves only where there is footing, and the cell just ahead is wadeable too. */
    private boolean tryMove(ServerLevel level, double x, double z, double ux, double uz) {
        // The footing is searched 1 block up and down from just above the current height, so the
        // keeper can climb or drop one block per step.
        BlockPos centre = floorNear(level, BlockPos.m_274561_(x, this.m_20186_() + 0.1, z), 1, 1);
        if (centre == null) return false;
        BlockPos edge = BlockPos.m_274561_(x + ux * 0.45, centre.m_123342_(), z + uz * 0.45);
        // The point 0.45 blocks ahead must also be wadeable when it lies in another cell, so it
        // cannot stand right against a cell it cannot enter.
        if (!edge.equals(centre) && !wadeable(level, edge)) return false;
        this.m_6034_(x, centre.m_123342_(), z); // Y follows the footing
        return true;
    }

    // ----------------------------------------------------------------- Persistence.

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saving litPos lets a reloaded keeper find and remove the light block it left in the
        // world.
        if (litPos != null) tag.m_128365_("LitPos", NbtUtils.m_129224_(litPos));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A reloaded keeper starts lit and idle; the saved light position lets it clear the old block.
        if (tag.m_128441_("LitPos")) litPos = NbtUtils.m_129239_(tag.m_128469_("LitPos"));
        lit = true;
        setActorState(IDLE);
    }
}
