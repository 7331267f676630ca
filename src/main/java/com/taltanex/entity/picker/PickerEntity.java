package com.taltanex.entity.picker;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Picker. It perches at the foot of a tree trunk, turns to watch a player who passes close by,
 * drops down to stalk them on the ground, hooks them when it gets close, and climbs another tree when
 * it is watched too long or loses them. While perched it also strikes at a player standing underneath.
 */
public class PickerEntity extends UsActor {

    /**
     * State ids are stored through actorState and saved with the entity, so changing a number
     * changes how saved Pickers load.
     */
    public static final int PERCH = 0, WATCH_L = 1, WATCH_R = 2, DESCEND = 3, STALK = 4, ASCEND = 5, HOOK = 6, HOOK_HIGH = 7;

    /** Beyond this distance from its owner it despawns. */
    private static final double FAR = 128.0;
    /** Players farther than this from the marks are not checked for sight. */
    private static final double SIGHT = 64.0;
    /** View-direction dot a mark must reach to count as looked at; also the hook's front arc. */
    private static final double CONE = 0.45;
    /**
     * Horizontal distance within which a watched player who has gone unseen for 30 ticks makes it
     * drop down.
     */
    private static final double PASSED = 18.0;
    /**
     * Larger than HOOK_FROM (2.9), so a player who backs off by up to 0.6 blocks during the
     * wind-up is still hit.
     */
    private static final double HOOK_HITS = 3.5;
    private static final double CREEP = 1.0;
    private static final double HURRY = 1.25;

    // how far it slides per tick when lining up on a tree foot, in blocks
    private static final double SLIDE = 0.055;
    /**
     * 56 ticks is how long the turn clip runs before the watch loop.
     */
    private static final int TURN_TIME = 56;      // 2.8s at 20tps

    public PickerEntity(EntityType<? extends PathfinderMob> t, Level level) {
        super(t, level);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
            .m_22268_(Attributes.f_22276_, 80.0)
            .m_22268_(Attributes.f_22279_, 0.137)
            .m_22268_(Attributes.f_22277_, 64.0)
            .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() { return 1; }

    @Override protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "picker"; }

    @Override protected float maxBodyTurn() { return actorState() == HOOK ? 6.0F : 3.5F; }

    @Override protected double strideBlocksPerSecond() { return 1.1; }
    @Override protected double renderReach() { return 96.0; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        var main = new AnimationController<UsActor>(this, "main", 10, st -> {
            st.getController().setAnimationSpeed(1.0);
            return st.setAndContinue(animation(st));
        });
        main.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        c.add(main);
    }

    /** Plays a sound keyframe from the animation, raised to the head height of the current pose. */
    private void keyframeSound(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        SoundEvent sound = rl == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(rl);
        if (sound == null || m_20145_()) return;
        // 3.6 matches the perched head height and 2.2 the standing one, matching the perch and
        // ground marks.
        m_9236_().m_7785_(m_20185_(), m_20186_() + (perched(actorState()) ? 3.6 : 2.2), m_20189_(), sound,
            SoundSource.HOSTILE, 1.0F, 0.95F + f_19796_.m_188501_() * 0.1F, false);
    }

    /** One clip per state; the walk loop is sped up to the current gait while stalking. */
    @Override protected RawAnimation mainAnimation(AnimationState<UsActor> st) {
        return switch (actorState()) {
            // It turns to look at you, then it watches.
            case WATCH_L  -> thenLoop("turn_l", "watch_l");
            case WATCH_R  -> thenLoop("turn_r", "watch_r");
            case DESCEND  -> hold("descend");
            case STALK    -> {
                if (movingHorizontally()) {
                    st.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("walk");
                }
                yield loop("idle");
            }
            case ASCEND   -> hold("ascend");
            case HOOK      -> hold("hook");
            case HOOK_HIGH -> hold("hook_high");
            default       -> loop("perch");
        };
    }

    /** States in which it is up the tree (or climbing up or down it). */
    private static boolean perched(int s) {
        return s == PERCH || s == WATCH_L || s == WATCH_R || s == HOOK_HIGH
                || s == DESCEND || s == ASCEND;
    }

    /** While perched, body and head yaw are locked to the entity's yaw. */
    @Override public void m_8119_() {
        super.m_8119_();
        if (perched(actorState())) f_20885_ = f_20883_ = m_146908_();
    }

    /** Immune to everything except damage that bypasses invulnerability. */
    @Override public boolean m_6673_(DamageSource source) {
        // The predicate is inverted: any source without the bypass tag is treated as invulnerable.
        // Tagged sources fall back to the normal check.
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    @Override public boolean m_6094_() { return false; }

    /** Other entities cannot push it. */
    @Override public void m_7334_(Entity other) {}

    @Override public boolean m_6063_() { return false; }

    @Nullable
    @Override protected SoundEvent m_7515_() { return null; }

    /**
     * Places a Picker for {@code owner} on a tree 16 to 40 blocks away whose perch nobody is looking at.
     * Does nothing if the owner is a spectator or already has a Picker nearby.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        if (!level.m_6443_(PickerEntity.class,
                owner.m_20191_().m_82400_(FAR),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;

        for (int attempt = 0; attempt < 10; attempt++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            // 19 to 37 blocks from the owner. The tree can sit up to 3 blocks sideways from this
            // point, so the 16 to 40 check below is applied to the real foot.
            double d = 19 + r.m_188500_() * 18.0;
            BlockPos c = BlockPos.m_274561_(owner.m_20185_() + Math.cos(a) * d, owner.m_20186_(), owner.m_20189_() + Math.sin(a) * d);
            // The vertical search is ±3 around the owner's block Y, so trees on much higher or
            // lower ground are never picked.
            var s = treeNear(level, c, 3, owner.m_146904_(), r);
            if (s == null) continue;
            Vec3 at = Vec3.m_82539_(s.foot());
            // not in the player's face, and not too far away.
            double hd = horizontal(at, owner.m_20182_());
            if (hd < 16 || hd > 40) continue;
            // never where someone is looking.
            if (watchedAt(level, perchMarks(at, s.facing().m_122435_()))) continue;
            PickerEntity e = ModEntities.PICKER.get().m_20615_(level);
            // The entity type can fail to create one; the attempt then ends without trying the
            // other spots.
            if (e == null) return false;
            float yaw = s.facing().m_122435_();
            e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
            e.lockYaw(yaw);
            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(s.foot()), MobSpawnType.EVENT, null, null);
            e.setActorState(PERCH);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    /** A perch: the standable cell two blocks out from a trunk, and the facing back toward the trunk. */
    private record Spot(BlockPos foot, Direction facing) {}

    /**
     * Collects perches around trunk bottoms near {@code c} (a log with no log below and a log three
     * above) and picks one at random; null if there is none.
     */
    @Nullable
    private static Spot treeNear(ServerLevel level, BlockPos c, int r, int refY, RandomSource rnd) {
        List<Spot> found = new ArrayList<>();
        var m = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++)
        for (int dz = -r; dz <= r; dz++)
        for (int dy = -3; dy <= 3; dy++) {
            m.m_122178_(c.m_123341_() + dx, refY + dy, c.m_123343_() + dz);
            // A trunk bottom is a log with no log below it and a log three above it, so a single
            // stray log block never counts. Chunks that are not loaded are skipped.
            if (!level.m_46749_(m) || !log(level, m) || log(level, m.m_7495_()) || !log(level, m.m_6630_(3))) continue;
            BlockPos base = m.m_7949_();
            // one pass per compass direction, from a random start
            int start = rnd.m_188503_(4);
            for (int k = 0; k < 4; k++) {
                // The + is evaluated before the &, so this is (start + k) & 3: four directions
                // starting at a random one and wrapping, for example start 2 gives 2, 3, 0, 1.
                Direction d = Direction.m_122407_(start + k & 3);
                BlockPos foot = base.m_5484_(d, 2);
                if (!Transfer.standable(level, foot) || !clear(level, foot, 3)) continue;
                // The cell between the foot and the trunk must be open four blocks high, because
                // the climb pose leans into it.
                if (!clear(level, base.m_121945_(d), 4)) continue;
                // The facing is reversed so that, standing on the foot, it looks back at the
                // trunk.
                found.add(new Spot(foot, d.m_122424_()));
            }
            // one trunk bottom per column is enough
            break;
        }
        return found.isEmpty() ? null : found.get(rnd.m_188503_(found.size()));
    }

    private static boolean log(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_204336_(BlockTags.f_13106_);
    }

    /** True if {@code blocks} cells from {@code p} upward have no collision. */
    private static boolean clear(ServerLevel level, BlockPos p, int blocks) {
        for (int i = 0; i < blocks; i++) {
            BlockPos q = p.m_6630_(i);
            if (!level.m_8055_(q).m_60812_(level, q).m_83281_()) return false;
        }
        return true;
    }

    // =========================================================================================
    // the hunt (server tick)
    // =========================================================================================

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = this.ownerPlayer();
        if (p == null || p.m_213877_() || p.m_9236_() != level || this.m_20280_(p) > FAR * FAR) {
            this.m_146870_();
            return;
        }

        int s = actorState();

        // ---- observation: is anyone looking at it, checked every 4 ticks ----
        if (this.f_19797_ % 4 == 0) {
            this.seen = watchedAt(level, perched(s) ? perchMarks(this.m_20182_(), this.m_146908_())
                                                    : groundMarks(this.m_20182_()));
            // TRAIL_EVERY (40) is a multiple of 4, so its own modulo check still fires on these
            // ticks.
            trackTravel(p);   // see trackTravel: this is how it learns where to be waiting
        }
        this.unseenFor = this.seen ? 0 : this.unseenFor + 1;
        this.seenFor = this.seen ? this.seenFor + 1 : 0;

        // unseen for too long while idle: it gives up and leaves.
        if (this.unseenFor > FORGET && (s == PERCH || s == STALK)) {
            this.m_146870_();
            return;
        }

        this.played++;
        if (this.hookCooldown > 0) this.hookCooldown--;
        if (this.hopIn > 0) this.hopIn--;

        // perched or hooking: stop pathing and drop horizontal motion.
        if (perched(s) || s == HOOK) { this.m_21573_().m_26573_(); this.m_20334_(0, this.m_20184_().f_82480_, 0); }

        switch (s) {
            case WATCH_L, WATCH_R -> watching(level, p);
            // CLIMB_TIME is 224 ticks (11.2 s) and has to match the length of the descend and
            // ascend clips.
            case DESCEND -> { if (this.played >= CLIMB_TIME) { land(); } }
            case STALK   -> stalking(level, p);
            case ASCEND  -> { if (this.played >= CLIMB_TIME) { setState(PERCH); this.hookCooldown = 40; } }
            case HOOK    -> hooking(p);
            case HOOK_HIGH -> hookingHigh(p);
            default      -> perching(level, p);
        }
    }

    /**
     * Every state change resets played, which the state timers measure from.
     */
    private void setState(int s) { setActorState(s); this.played = 0; }

    // =========================================================================================
    // perching
    // =========================================================================================

    /**
     * Perched: strikes at a player underneath it, turns to watch a player who comes close and is in
     * sight, and, left unseen long enough with the player far away, hops to another tree.
     */
    private void perching(ServerLevel level, ServerPlayer p) {
        double d = horizontal(this.m_20182_(), p.m_20182_());

        // The strike from above is tested before noticing, so a player right underneath is hit
        // instead of watched.
        if (this.f_19797_ % 4 == 0 && catchable(p) && this.hookCooldown <= 0 && underneath(p, HIGH_FROM)) {
            startHigh();
            return;
        }

        if (this.f_19797_ % 10 == 0 && d < NOTICE && canSee(level, p)) {
            setState(sideOf(p) > 0 ? WATCH_L : WATCH_R);
            // reported once per ledger entry
            PlayerLedger l = LedgerData.of(p);
            if (l.observe("picker", "watched")) {
                Notes.writeQuietly(p, l,
                        "Subject walked under a tree. Whoever was up the ladder turned round to watch them go.");
                LedgerData.get(p.f_8924_).m_77762_();
            }
            return;
        }

        // 240 ticks (12 s) unseen, with the player more than 26 blocks away, before it moves to
        // another tree.
        if (!this.seen && this.unseenFor > 240 && d > 26.0 && this.hopIn <= 0) {
            hop(level, p);
        }
    }

    /**
     * Watching from its tree: strikes at a player underneath. Once the turn has played it drops down
     * when the player is close and it has gone unseen a while, or when the player gets far away;
     * otherwise it turns to keep the player on the side it is watching.
     */
    private void watching(ServerLevel level, ServerPlayer p) {
        double d = horizontal(this.m_20182_(), p.m_20182_());

        if (this.f_19797_ % 4 == 0 && catchable(p) && this.hookCooldown <= 0 && underneath(p, HIGH_FROM)) {
            startHigh();
            return;
        }

        if (this.played < TURN_TIME) return;   // still turning to look at you
        // && binds tighter than ||. It drops when the player is within PASSED and it has gone
        // unseen for 30 ticks, or when the player is beyond 22 blocks, which is past NOTICE so it
        // follows them down.
        if (catchable(p) && (d < PASSED && this.unseenFor >= 30 || d > 22.0)) {
            setState(DESCEND);
            return;
        }
        if (!catchable(p) && d > 22.0) { setState(PERCH); return; }

        int want = sideOf(p) > 0 ? WATCH_L : WATCH_R;
        // The 0.5 margin and the 160-tick hold stop it flipping sides while the player is nearly
        // straight ahead or behind.
        if (want != actorState() && this.played > 160 && Math.abs(sideOf(p)) > 0.5) {
            setState(want);
        }
    }

    // ground.

    private void land() {
        setState(STALK);
        this.stalkTicks = 0;
        this.treeFoot = null;
        this.hookCooldown = 20;
    }

    /**
     * On the ground: hooks the player when close, otherwise follows them, hops away when far and
     * unseen, and heads for a tree to climb when it is watched, loses the player or has stalked too long.
     */
    private void stalking(ServerLevel level, ServerPlayer p) {
        this.stalkTicks++;
        double d = horizontal(this.m_20182_(), p.m_20182_());
        double dy = p.m_20186_() - this.m_20186_();

        if (catchable(p) && d <= HOOK_FROM && Math.abs(dy) < 2.0 && this.hookCooldown <= 0
                && hasClearLine(this.m_20182_().m_82520_(0, 2.2, 0), p.m_146892_())) {
            this.m_21573_().m_26573_();  // an in-progress path would otherwise carry velocity through the pose
            this.treeFoot = null;
            setState(HOOK);
            this.struck = false;
            return;
        }

        if (this.treeFoot != null) { goingUp(level, p); return; }

        if (d > 30.0 && this.unseenFor > 200 && this.hopIn <= 0 && hop(level, p)) return;

        // && binds tighter than ||. Being watched for more than 80 ticks only counts while the
        // player is over 8 blocks away. 1200 ticks is one minute on the ground.
        boolean goUp = !catchable(p)
            || this.seenFor > 80 && d > 8.0
            || d > 34.0
            || this.stalkTicks > 1200;
        // treeRetry only counts down while goUp holds, so the search runs at most every 40 ticks.
        if (goUp && --this.treeRetry <= 0) {
            this.treeRetry = 40;
            // look for a tree a little way toward the player
            Vec3 toward = this.m_20182_().m_82549_(p.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(Math.min(4.0, d * 0.5)));
            var s = treeNear(level, BlockPos.m_274446_(toward), 5, this.m_146904_(), this.f_19796_);
            if (s != null) {
                this.treeFoot = s.foot(); this.treeFacing = s.facing(); this.treeTicks = 0;
                return;
            }
        }

        // The path is refreshed every 10 ticks or once it finishes. It speeds up after 60 unseen
        // ticks.
        if (this.f_19797_ % 10 == 0 || this.m_21573_().m_26571_()) this.m_21573_().m_5624_(p, this.unseenFor > 60 ? HURRY : CREEP);
        if (d < 6.0) faceTowards(p.m_20182_(), 4);
    }

    // =========================================================================================
    // ground, heading back up: walk to the chosen tree foot, line up and climb.
    // =========================================================================================

    /** The perch it is walking to; null when it is not heading for a tree. */
    @Nullable private BlockPos treeFoot;
    /** The facing it must take at {@link #treeFoot}, toward the trunk. */
    private Direction treeFacing = Direction.NORTH;
    private int treeTicks;

    /**
     * Walks to {@link #treeFoot}, slides onto it, turns to face the trunk and starts climbing if the
     * spot is still valid. Gives up after 500 ticks or if the spot has changed.
     */
    private void goingUp(ServerLevel level, ServerPlayer p) {
        BlockPos foot = this.treeFoot;
        // 500 ticks is 25 s to reach and line up on the foot before it goes back to stalking.
        if (foot == null || ++this.treeTicks > 500) { this.treeFoot = null; return; }
        Vec3 at = Vec3.m_82539_(foot);
        double d = horizontal(this.m_20182_(), at);
        if (d > 1.4) {
            if (this.f_19797_ % 10 == 0 || this.m_21573_().m_26571_()) {
                this.m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, CREEP);
            }
            return;
        }
        this.m_21573_().m_26573_();
        // The step is capped at the remaining distance, so it never overshoots. From 1.4 blocks at
        // SLIDE it takes about 26 ticks.
        if (d > 0.04) {
            Vec3 step = new Vec3(at.f_82479_ - this.m_20185_(), 0, at.f_82481_ - this.m_20189_()).m_82541_()
                .m_82490_(Math.min(SLIDE, d));
            this.m_6034_(this.m_20185_() + step.f_82479_, this.m_20186_(), this.m_20189_() + step.f_82481_);
            faceTowards(at, 5.0F);
            return;
        }
        // on the spot: pivot to face the trunk, then climb
        float yaw = this.treeFacing.m_122435_();
        float off = Mth.m_14177_(yaw - this.m_146908_());
        // Turns at most 5 degrees per tick, so a 180 degree turn takes 36 ticks before climbing.
        if (Math.abs(off) > 4.0F) {
            this.m_146922_(this.m_146908_() + Mth.m_14036_(off, -5.0F, 5.0F));
            this.f_20883_ = this.m_146908_();
            return;
        }
        // The foot was chosen 2 blocks out from the trunk, so stepping 2 along the facing lands
        // back on that trunk log.
        BlockPos trunk = foot.m_5484_(this.treeFacing, 2);
        // The blocks are checked again because they may have changed during the walk. On failure
        // it only clears treeFoot and searches again later.
        if (log(level, trunk) && Transfer.standable(level, foot) && clear(level, foot.m_121945_(this.treeFacing), 4)) {
            this.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
            this.lockYaw(yaw);
            this.treeFoot = null;
            setState(ASCEND);
            return;
        }
        this.treeFoot = null;
    }

    private static final double NOTICE = 14.0;
    private static final double HOOK_FROM = 2.9;
    private static final double HIGH_FROM = 3.2;
    /**
     * Likewise larger than HIGH_FROM (3.2) by 0.5 blocks.
     */
    private static final double HIGH_HITS = 3.7;

    private int treeRetry;
    private static final int CLIMB_TIME = 224, HOOK_TIME = 56;
    /** 5 minutes unseen. */
    private static final int FORGET = 20 * 5 * 60;
    private int played, unseenFor, seenFor, stalkTicks;
    private int hopIn = 200;
    private int hookCooldown;

    /** Whether a player was looking at it at the last check. */
    private boolean seen;

    /** The player's position at the last travel sample, and the last clear direction they moved in. */
    @Nullable private Vec3 lastTrail;
    private Vec3 travel = Vec3.f_82478_;

    private static final int STRIKE_AT = 31;

    /** Whether the current hook has already tried to land. */
    private boolean struck;

    /** Ground hook: faces the player, then lands once if they are still close, in front and in sight. */
    private void hooking(ServerPlayer p) {
        // It tracks the player for 22 ticks and then commits to its aim, so a player can sidestep
        // out of the arc before STRIKE_AT.
        if (this.played < 22) faceTowards(p.m_20182_(), 6.0F);
        this.f_20885_ = this.m_146908_();
        if (!this.struck && this.played >= STRIKE_AT) {
            this.struck = true;
            Vec3 rel = new Vec3(p.m_20185_() - this.m_20185_(), 0, p.m_20189_() - this.m_20189_());
            double d = rel.m_82553_();
            // A player standing almost exactly on it counts as in front.
            double front = d < 1.0E-3 ? 1.0 : forward(this.m_146908_()).m_82526_(rel.m_82490_(1.0 / d));
            if (catchable(p) && d <= HOOK_HITS && front > CONE && Math.abs(p.m_20186_() - this.m_20186_()) < 2.5
                    && hasClearLine(this.m_20182_().m_82520_(0, 2.0, 0), p.m_146892_())) {
                caught(p);
                return;
            }
        }
        // HOOK_TIME is 56 ticks. The cooldown stops it hooking again straight away.
        if (this.played >= HOOK_TIME) { setState(STALK); this.hookCooldown = 50; }
    }

    private void startHigh() {
        setState(HOOK_HIGH);
        this.struck = false;
    }

    /** High strike from the tree: lands once, only if the player is still underneath. */
    private void hookingHigh(ServerPlayer p) {
        if (!this.struck && this.played >= STRIKE_AT) {
            this.struck = true;
            if (catchable(p) && underneath(p, HIGH_HITS)) {
                caught(p);
                return;
            }
            // stepped out from under it during the telegraph -> the swing lands on nothing.
        }
        if (this.played >= HOOK_TIME) { setState(PERCH); this.hookCooldown = 60; }
    }

    /**
     * Whether the player is within {@code within} blocks horizontally, inside the vertical band, and
     * either right on top of it or not in front of it.
     */
    private boolean underneath(ServerPlayer p, double within) {
        Vec3 rel = new Vec3(p.m_20185_() - this.m_20185_(), 0, p.m_20189_() - this.m_20189_());
        double d = rel.m_82553_();
        double dy = p.m_20186_() - this.m_20186_();
        if (d > within || dy < -2.0 || dy > 2.5) return false;   // horizontal reach + vertical band
        // A dot below 0.3 means the player is beside or behind it, which is under the perch since
        // it faces the trunk. Within 0.6 blocks, direction is ignored.
        return d < 0.6 || forward(this.m_146908_()).m_82526_(rel.m_82490_(1.0 / d)) < 0.3;
    }

    /** A landed hook: sound, damage, and the jumpscare if the player survived. */
    private void caught(ServerPlayer p) {
        this.m_9236_().m_6263_(null, p.m_20185_(), p.m_20188_(), p.m_20189_(),
            ModSounds.get("picker.caught"), SoundSource.HOSTILE, 1.0F, 1.0F);
        UsDamage.hurt(p, UsDamage.PICKED, 4.0f, this);
        if (p.m_6084_()) Jumpscare.caught(p, this);
    }

    /**
     * Moves to an unwatched tree ahead of where the player has been heading. Never hops while seen.
     * Returns whether it moved.
     */
    private boolean hop(ServerLevel level, ServerPlayer p) {
        // The delay of 200 to 399 ticks is reset even when the hop fails or it is being watched,
        // so failed tries are spaced out too.
        this.hopIn = 200 + this.f_19796_.m_188503_(200);

        if (this.seen) return false;

        // If no travel has been recorded, the player's view direction flattened onto the ground is
        // used instead.
        Vec3 dir = this.travel.m_82556_() > 1.0E-3
            ? this.travel.m_82541_()
            : p.m_20252_(1.0F).m_82542_(1, 0, 1).m_82541_();
        for (int i = 0; i < 6; i++) {
            double a = (this.f_19796_.m_188500_() - 0.5) * 1.8; // about ±52 degrees off the travel direction
            double dist = 14.0 + this.f_19796_.m_188500_() * 10.0;
            // This is a standard 2D rotation of dir by angle a.
            double cx = dir.f_82479_ * Math.cos(a) - dir.f_82481_ * Math.sin(a);
            double cz = dir.f_82479_ * Math.sin(a) + dir.f_82481_ * Math.cos(a);
            BlockPos c = BlockPos.m_274561_(
                p.m_20185_() + cx * dist, p.m_20186_(), p.m_20189_() + cz * dist);
            var s = treeNear(level, c, 3, p.m_146904_(), this.f_19796_);
            if (s == null) continue;

            Vec3 at = Vec3.m_82539_(s.foot());
            // It never lands closer than 12 blocks to the player.
            if (horizontal(at, p.m_20182_()) < 12.0) continue;
            if (watchedAt(level, perchMarks(at, s.facing().m_122435_()))) continue;

            float yaw = s.facing().m_122435_();
            this.m_21573_().m_26573_();
            this.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
            this.lockYaw(yaw);
            this.treeFoot = null;
            setState(PERCH);
            return true;
        }
        return false;
    }

    /** Sampled every 40 ticks = 2 seconds. */
    private static final int TRAIL_EVERY = 40;
    /** Records the direction the player has been moving in, ignoring moves of 2 blocks or less. */
    private void trackTravel(ServerPlayer p) {
        if (this.f_19797_ % TRAIL_EVERY != 0) return;
        Vec3 now = p.m_20182_();
        if (this.lastTrail != null) {
            Vec3 moved = new Vec3(
                now.f_82479_ - this.lastTrail.f_82479_, 0, now.f_82481_ - this.lastTrail.f_82481_);
            // The squared length is compared with 4, so only moves of more than 2 blocks per 40
            // ticks replace travel. Standing still keeps the last direction.
            if (moved.m_82556_() > 4.0) this.travel = moved;
        }
        this.lastTrail = now;
    }

    /** >0 when the player is to its left. Picks which way the watch turn goes. */
    private double sideOf(ServerPlayer p) {
        double r = Math.toRadians(this.m_146908_());
        // This is the vector 90 degrees from forward(yaw), which this code treats as its left
        // side.
        Vec3 left = new Vec3(Math.cos(r), 0, Math.sin(r));
        Vec3 rel = new Vec3(p.m_20185_() - this.m_20185_(), 0, p.m_20189_() - this.m_20189_());
        double d = rel.m_82553_();
        return d < 1.0E-3 ? 0.0 : left.m_82526_(rel.m_82490_(1.0 / d));
    }

    /** One ray from its perched eye to the player's eyes. */
    private boolean canSee(ServerLevel level, ServerPlayer p) {
        // Index 3 is the perch "eye" mark. It is used even though the ray is only cast from a
        // perched state.
        Vec3 head = perchMarks(this.m_20182_(), this.m_146908_())[3];
        return level.m_45547_(new ClipContext(
            head, p.m_146892_(), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, this))
            .m_6662_() == HitResult.Type.MISS;
    }

    /** A player it may hurt: alive, not creative, not spectating, not mid-transfer. */
    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
    }

    /** The Picker's facing, flattened to the ground plane. */
    private static Vec3 forward(float yaw) {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * Whether any non-spectator player within {@link #SIGHT} blocks has one of the marks inside their
     * view cone with a clear line to it.
     */
    private static boolean watchedAt(ServerLevel level, Vec3[] mm) {
        for (ServerPlayer pl : level.m_6907_()) {
            if (pl.m_5833_()) continue;

            Vec3 eye = pl.m_146892_();
            // Only the first mark is used for the range test, to skip faraway players cheaply.
            if (eye.m_82557_(mm[0]) > SIGHT * SIGHT) continue;
            Vec3 view = pl.m_20252_(1.0F);
            for (Vec3 m : mm) {
                Vec3 to = m.m_82546_(eye);
                double len = to.m_82553_();
                // A mark at the eye itself skips the cone test and goes straight to the ray.
                if (len > 1.0E-3 && view.m_82526_(to.m_82490_(1.0 / len)) < CONE) continue;
                if (level.m_45547_(new ClipContext(
                        eye, m, ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, pl))
                        .m_6662_() == HitResult.Type.MISS) return true;
            }
        }
        return false;
    }

    /** Sight probe points for the perched pose, leaning along {@code yaw}. */
    private static Vec3[] perchMarks(Vec3 foot, float yaw) {
        Vec3 f = forward(yaw);
        return new Vec3[] {
            foot.m_82549_(f.m_82490_(0.40)).m_82520_(0, 1.4, 0),   // base
            foot.m_82549_(f.m_82490_(0.40)).m_82520_(0, 2.4, 0),   // body
            foot.m_82549_(f.m_82490_(0.60)).m_82520_(0, 3.2, 0),   // head
            foot.m_82549_(f.m_82490_(0.85)).m_82520_(0, 3.9, 0),   // eye
            foot.m_82549_(f.m_82490_(1.40)).m_82520_(0, 4.2, 0),   // reaching hand
        };
    }

    /** Sight probe points for the standing pose, straight up from its feet. */
    private static Vec3[] groundMarks(Vec3 at) {
        return new Vec3[] {
            at.m_82520_(0, 0.5, 0), at.m_82520_(0, 1.4, 0), at.m_82520_(0, 2.3, 0), at.m_82520_(0, 3.2, 0),
        };
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // =========================================================================================
    // State that must survive a chunk reload
    // =========================================================================================

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Played", this.played);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // played is saved so the state timers pick up where they stopped.
        this.played = tag.m_128451_("Played");
        // transient states are not resumed: tree states go back to perching, ground ones to stalking.
        switch (actorState()) {
            // Climbing and strike states drop their timing on load. played is not reset here, so a
            // loaded timer carries over into the new state.
            case WATCH_L, WATCH_R, ASCEND, HOOK_HIGH -> setActorState(PERCH);

            case DESCEND, HOOK -> setActorState(STALK);
            default -> {}
        }
    }
}
