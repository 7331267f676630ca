package com.taltanex.entity;

import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The shared base for every Taltanex actor: an optional owning player, a synced state, GeckoLib animations
 * named by prefix, turn-rate limits, and sighting and hunt checks.
 * Subclasses supply only their {@link #animPrefix}, default animation, and any overrides.
 */
public abstract class UsActor extends PathfinderMob implements GeoEntity {

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(UsActor.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.m_135353_(UsActor.class, EntityDataSerializers.f_135028_);

    /**
     * Shared across all actors; keys include the kind and prefix so different actors with the same
     * animation name do not collide.
     */
    private static final Map<String, RawAnimation> ANIMS = new HashMap<>();

    /** Ground speed in blocks per second above which a gait switches to the run cycle, and below which it
     *  switches back. */
    private static final double RUN_FROM = 3.2;
    /**
     * RUN_UNTIL is lower than RUN_FROM so a speed hovering near one threshold does not flip the
     * gait every frame.
     */
    private static final double RUN_UNTIL = 2.6;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Ring buffer of body yaw indexed by tick count mod 16, so head lag only works for up to 15
     * ticks.
     */
    private final float[] bodyYawHistory = new float[16];

    /** Ticks since the state last changed. */
    protected int stateTicks;

    /** Consecutive sighting checks in which each player has been looking at this actor, and when each last counted. */
    private final Map<UUID, Integer> seenRun = new HashMap<>();
    private final Map<UUID, Long> sightedAt = new HashMap<>();
    /**
     * Minimum ticks between two counted sightings of this actor by the same player.
     */
    private static final long SIGHTING_GAP = 600;

    protected UsActor(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // This actor gives no experience when killed.
        this.f_21364_ = 0;
    }

    /** e.g. {@code "critic"} → {@code animation.taltanex.critic}. */
    protected abstract String animPrefix();
    /** The default (non-action) animation for the current {@link #actorState()}. */
    protected abstract RawAnimation mainAnimation(AnimationState<UsActor> state);

    /** The scare loop while puppet-held, otherwise the given animation. */
    protected final RawAnimation scareOr(RawAnimation normal) {
        // Same key as animation uses for the puppet scare, so both return the cached loop.
        return scarePuppet ? loop("jumpscare") : normal;
    }

    /** Names of the triggerable action animations. */
    protected String[] actions() { return new String[0]; }

    /** Max degrees per tick the body may turn. */
    protected float maxBodyTurn() { return 4f; }
    /** Max degrees per tick the head may turn while lagging behind the body. */
    protected float maxHeadTurn() { return 6f; }

    /** Ticks the head's turn lags behind the body's, via the body's own yaw history. Zero turns the lag off. */
    protected int headLagTicks() { return 0; }

    /** Stride speed in blocks per second the walk cycle is drawn for. Zero = no retiming. */
    protected double strideBlocksPerSecond() { return 0; }

    /**
     * How far away this actor is rendered, in blocks. Also scales the reach of sighting checks, which is
     * clamped to 32–96.
     */
    protected double renderReach() { return 64; }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(STATE, 0);
    }

    @Nullable
    public UUID ownerId() { return this.f_19804_.m_135370_(OWNER).orElse(null); }

    public void setOwner(@Nullable Player player) {
        this.f_19804_.m_135381_(OWNER, player == null ? Optional.empty() : Optional.of(player.m_20148_()));
    }

    @Nullable
    public ServerPlayer ownerPlayer() {
        UUID id = ownerId();
        if (id != null && this.m_9236_() instanceof ServerLevel sl) {
            return sl.m_7654_().m_6846_().m_11259_(id);
        }
        return null;
    }

    public int actorState() { return this.f_19804_.m_135370_(STATE); }
    public void setActorState(int s) {
        // stateTicks resets only on an actual change; setting the same state again keeps the
        // count.
        if (this.f_19804_.m_135370_(STATE) != s) this.stateTicks = 0;
        this.f_19804_.m_135381_(STATE, s);
    }

    // ----- animation helpers -----

    protected RawAnimation loop(String name) {
        // Cached by prefix and name, so repeated calls each frame reuse one RawAnimation.
        String key = "loop:" + animPrefix() + name;
        return ANIMS.computeIfAbsent(key, k ->
                RawAnimation.begin().thenLoop("animation.taltanex." + animPrefix() + "." + name));
    }

    /** Play once and hold the last frame (e.g. a grip that has latched on). */
    protected RawAnimation hold(String name) {
        String key = "hold:" + animPrefix() + name;
        return ANIMS.computeIfAbsent(key, k ->
                RawAnimation.begin().thenPlayAndHold("animation.taltanex." + animPrefix() + "." + name));
    }

    protected RawAnimation once(String name) {
        String key = "once:" + animPrefix() + name;
        return ANIMS.computeIfAbsent(key, k ->
                RawAnimation.begin().thenPlay("animation.taltanex." + animPrefix() + "." + name));
    }

    /** Play {@code first} once, then settle into {@code then} on loop. */
    protected RawAnimation thenLoop(String first, String then) {
        String key = "seq:" + animPrefix() + first + ">" + then;
        return ANIMS.computeIfAbsent(key, k -> RawAnimation.begin()
                .thenPlay("animation.taltanex." + animPrefix() + "." + first)
                .thenLoop("animation.taltanex." + animPrefix() + "." + then));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The main controller resets its playback speed every frame; animation() may raise it for the run cycle.
        AnimationController<UsActor> main = new AnimationController<>(this, "main", 6,
                state -> {
                    // Reset first so a run-cycle speed set on a previous frame does not carry into
                    // a non-running animation.
                    state.getController().setAnimationSpeed(1.0);
                    return state.setAndContinue(animation(state));
                });
        /* Play the sounds baked into the animation keyframes. */
        main.setSoundKeyframeHandler(e -> playKeyframeSound(e.getKeyframeData().getSound()));
        controllers.add(main);

        // This controller plays nothing of its own; it only runs animations fired through
        // triggerAnim.
        AnimationController<UsActor> action = new AnimationController<>(this, "action", 0,
                state -> PlayState.STOP);
        for (String anim : actions()) action.triggerableAnim(anim, once(anim));
        action.setSoundKeyframeHandler(e -> playKeyframeSound(e.getKeyframeData().getSound()));
        controllers.add(action);
    }

    /** Play a {@code sounds.json} id locally at the actor's eyes; nothing while the actor is invisible. */
    private void playKeyframeSound(String id) {
        // An id that does not parse or names no registered sound plays nothing.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        SoundEvent sound = key == null ? null
                : ForgeRegistries.SOUND_EVENTS.getValue(key);
        if (sound == null || this.m_20145_()) return;
        this.m_9236_().m_7785_(this.m_20185_(), this.m_20188_(), this.m_20189_(), sound,
                SoundSource.HOSTILE, 1.0f, 0.97f + this.f_19796_.m_188501_() * 0.06f, false);
    }

    /** Set while this actor plays a jumpscare: it shows only the scare animation and is not counted as sighted. */
    public boolean scarePuppet;

    /** Resolve the main controller animation: puppet scare > running gait > the definition's {@link #mainAnimation}. */
    protected final RawAnimation animation(AnimationState<UsActor> state) {
        if (scarePuppet) return loop("jumpscare");

        RawAnimation anim = mainAnimation(state);
        double nominal = Runs.bps(animPrefix());
        List<RawAnimation.Stage> stages = anim.getAnimationStages();
        // Only single-stage animations of actors with a run speed can switch to the run cycle;
        // anything else clears the running flag.
        if (nominal <= 0.0 || stages.size() != 1) { running = false; return anim; }
        String name = stages.get(0).animationName();

        double v = groundSpeed();
        // Only the animation's last name segment is checked against GAITS; the threshold depends
        // on whether it was already running.
        running = GAITS.contains(name.substring(name.lastIndexOf('.') + 1)) && v > (running ? RUN_UNTIL : RUN_FROM);
        if (!running) return anim;
        // At a run speed of 5 blocks per second, moving at 7.5 plays the run at 1.5x; the rate is
        // held within 0.5 to 2.0.
        state.getController().setAnimationSpeed(Mth.m_14008_(v / nominal, 0.5, 2.0));
        return loop("run");
    }

    private boolean running;

    /** Horizontal speed over the last tick, in blocks per second. */
    protected double groundSpeed() {
        double dx = this.m_20185_() - this.f_19854_, dz = this.m_20189_() - this.f_19856_;
        // Displacement per tick times 20 ticks gives blocks per second; 0.25 blocks in a tick is
        // 5.
        return Math.sqrt(dx * dx + dz * dz) * 20.0;
    }

    private static final Set<String> GAITS = Set.of(
            "walk", "stalk", "hunt", "chase", "come", "stride", "travel",
            "creep", "hurry", "follow", "pace", "lurch");

    /** Fire a triggerable action animation (e.g. "grin", "gurgle"). */
    public void action(String name) { this.triggerAnim("action", name); }

    /** Playback rate for the walk cycle: ground speed over the stride speed, clamped to 0.2–2.5; 1.0 when no
     *  stride is set. */
    protected double gaitSpeed() {
        double stride = strideBlocksPerSecond();
        if (stride <= 0) return 1.0;
        double dx = this.m_20185_() - this.f_19854_, dz = this.m_20189_() - this.f_19856_;
        double v = Math.sqrt(dx * dx + dz * dz) * 20.0;
        // With a 4 blocks-per-second stride, moving at 2 plays the walk at 0.5x.
        return Mth.m_14008_(v / stride, 0.2, 2.5);
    }

    /** Whether the actor moved horizontally over the last tick. */
    protected boolean movingHorizontally() {
        double dx = this.m_20185_() - this.f_19854_, dz = this.m_20189_() - this.f_19856_;
        // Squared horizontal step above 1e-5, about 0.003 blocks a tick.
        return dx * dx + dz * dz > 1e-5;
    }

    // ----- animation clock + facing -----

    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

    @Override
    public void m_8119_() {
        float prevBody = this.f_20883_;
        float prevYaw = this.m_146908_();
        super.m_8119_();

        // Rate-limit the turn regardless of what vanilla just did.
        float maxB = maxBodyTurn();
        // Body and facing are capped after vanilla's turn, so the facing may turn 1.5 times as
        // fast as the body.
        this.f_20883_ = Mth.m_14148_(prevBody, this.f_20883_, maxB);
        this.m_146922_(Mth.m_14148_(prevYaw, this.m_146908_(), maxB * 1.5f));

        int lag = headLagTicks();
        bodyYawHistory[(int) (this.f_19797_ & 15)] = this.f_20883_;
        if (lag > 0) {
            // Reads the body yaw from lag ticks ago; the mask keeps the index in the 16-slot ring
            // even when the difference is negative.
            float lagged = bodyYawHistory[(int) ((this.f_19797_ - lag) & 15)];
            float wantHead = this.f_20885_;
            // The head keeps its wanted offset from the body but applies it to the lagged body
            // yaw, turning at most maxHeadTurn a tick.
            float base = Mth.m_14148_(this.f_20886_, lagged + Mth.m_14177_(wantHead - this.f_20883_), maxHeadTurn());
            this.f_20885_ = base;
        }
        this.stateTicks++;
        /* Once a second, count the players looking at this actor. */
        if (!this.m_9236_().m_5776_() && this.f_19797_ % 20 == 0) countSightings();
    }

    /** Snap facing and body yaw to one value, with no interpolation tail. Use for figures that meet a gaze
     *  and must not be caught mid-turn. */
    public void lockYaw(float yaw) {
        this.m_146922_(yaw);
        // Previous-tick values are set too so the client draws no interpolation from the old yaw.
        this.f_19859_ = yaw;
        this.f_20883_ = yaw;
        this.f_20884_ = yaw;
        this.f_20885_ = yaw;
        this.f_20886_ = yaw;
    }

    /** Turn toward a point in the horizontal plane by at most {@code maxDeg} a tick. */
    public void faceTowards(Vec3 target, float maxDeg) {
        double dx = target.f_82479_ - this.m_20185_(), dz = target.f_82481_ - this.m_20189_();
        // Converts atan2 radians to degrees and offsets by 90 to match Minecraft yaw, where 0
        // faces +Z.
        float want = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90f;
        this.m_146922_(Mth.m_14148_(this.m_146908_(), want, maxDeg));
        this.f_20883_ = Mth.m_14148_(this.f_20883_, want, maxDeg);
    }

    // ----- presence / line of sight -----

    /** Render within {@link #renderReach()} blocks. */
    @Override
    public boolean m_6783_(double distance) {
        double r = renderReach();
        // Compared against the squared distance, so a reach of 64 accepts distances up to 4096.
        return distance < r * r;
    }

    /** Culling box: the hitbox grown by 60% of its larger dimension. */
    @Override
    public AABB m_6921_() {
        return this.m_20191_().m_82400_(Math.max(this.m_20205_(), this.m_20206_()) * 0.6);
    }

    /** Never despawns for distance. */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    /** Removed on peaceful difficulty. */
    @Override
    public void m_6043_() {
        // Checked by the game's despawn step; on peaceful the actor is discarded.
        if (this.m_9236_().m_46791_() == Difficulty.PEACEFUL) this.m_146870_();
    }

    @Override
    public boolean m_21532_() { return true; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        UUID owner = ownerId();
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("ActorState", actorState());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Writes the owner directly instead of through setOwner, which takes a Player.
        if (tag.m_128403_("Owner")) this.f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("Owner")));
        // A missing ActorState reads as 0, the default state.
        setActorState(tag.m_128451_("ActorState"));
    }

    /* ===== Witness: be seen, and keep score of being seen ===== */

    /** Counts as watching only while visible. */
    public boolean countsAsWatching() { return !this.m_20145_(); }

    /** Whether the player is looking at this actor: within range, within the view cone (a cosine), and with a
     *  clear line to its middle or its top. */
    public boolean seenBy(Player p, double maxDist, double cosHalfFov) {
        Vec3 eye = p.m_146892_();
        // Aims at 60% of the height, then tries 95% so an actor whose middle is hidden can still
        // be seen over cover.
        Vec3 mid = this.m_20182_().m_82520_(0, this.m_20206_() * 0.6, 0);
        double dist = eye.m_82554_(mid);
        if (dist > maxDist) return false;
        Vec3 look = p.m_20252_(1f);
        Vec3 to = mid.m_82546_(eye).m_82541_();
        // A dot product below the cosine puts the actor outside the cone; 0.8 used by
        // countSightings is roughly a 37-degree half-angle.
        if (look.m_82526_(to) < cosHalfFov) return false;
        return hasClearLine(eye, mid) || hasClearLine(eye, this.m_20182_().m_82520_(0, this.m_20206_() * 0.95, 0));
    }

    /** Basic raycast: is there an unobstructed block-face line from {@code eye} to {@code target}? */
    public boolean hasClearLine(Vec3 eye, Vec3 target) {
        return this.m_9236_().m_45547_(new ClipContext(eye, target, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /** Whether this actor has a clear line to the player's eyes within range. */
    public boolean canSeePlayer(Player player, double maxDistance) {
        if (player.m_20270_(this) > maxDistance) return false;
        return hasClearLine(this.m_146892_(), player.m_146892_());
    }

    /** Count this actor's sighting of each player who looks at it for two consecutive checks. */
    private void countSightings() {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        // Invisible or scare-puppet actors reset all runs, so no sighting is counted for them.
        if (this.m_20145_() || this.scarePuppet) { seenRun.clear(); return; }
        // With the default reach of 64, sighting range is 48 blocks.
        double reach = Math.max(32, Math.min(96, renderReach() * 0.75));
        long now = sl.m_46467_();
        Set<UUID> looking = new HashSet<>();
        for (ServerPlayer p : sl.m_6907_()) {
            if (!p.m_5833_() && seenBy(p, reach, 0.8)) {
                UUID who = p.m_20148_();
                looking.add(who);
                // Runs keep rising past two while the player keeps looking, so one continuous look
                // counts once.
                if (seenRun.merge(who, 1, Integer::sum) != 2) continue; //only the check where the run reaches two
                Long last = sightedAt.get(who);
                if (last != null && now - last < SIGHTING_GAP) continue; //at most one sighting per gap
                sightedAt.put(who, now);
                PlayerLedger l = LedgerData.of(p);
                String id = BuiltInRegistries.f_256780_.m_7981_(this.m_6095_()).m_135815_();
                l.sightings.merge(id, 1, Integer::sum);
            }
        }
        // Players not looking this check lose their run; sightedAt is kept to enforce the gap.
        seenRun.keySet().retainAll(looking); //broke line of sight; the next glance starts the count again
    }

    /* ===== Hunt: is this thing paying attention specifically to you? ===== */

    private double huntLast = -1;
    /**
     * Very negative start times make the first reading sample at once and leave closingUntil
     * already past.
     */
    private long huntAt = -4611686018427387904L;
    private long closingUntil = -4611686018427387904L;
    @Nullable
    private UUID huntWho;

    /**
     * Is this actor closing on THIS player right now?
     *
     * <p>Only for a visible, living actor in the player's level, unowned or owned by that player, within 32 blocks.
     * At most once a second it samples whether it approached faster than 1.5 blocks per second since the last
     * sample, or is moving toward the player within 24 blocks; either holds the answer true for 60 ticks.
     * Readings reset when asked about a different player.
     */
    public boolean hunting(ServerPlayer p) {
        UUID o = ownerId();
        if (this.m_20145_() || !this.m_6084_() || (o != null && !o.equals(p.m_20148_())) || p.m_9236_() != this.m_9236_())
            return false;
        /* The player changed since the last reading: forget the previous player's readings. */
        if (!p.m_20148_().equals(huntWho)) {
            huntWho = p.m_20148_();
            huntLast = -1;
            closingUntil = -4611686018427387904L;
        }
        double d = this.m_20270_(p);
        // Out of range clears the distance reading so an old sample cannot count as closing later.
        if (d > 32) { huntLast = -1; return false; }
        long now = this.m_9236_().m_46467_();
        long gap = now - huntAt;
        if (gap >= 20) {
            // Closing requires a previous sample no more than 100 ticks old and a drop faster than
            // 1.5 blocks per second; over 40 ticks that is more than 3 blocks.
            boolean closed = huntLast >= 0 && gap <= 100 && (huntLast - d) > 1.5 * gap / 20.0;
            /* Or its horizontal motion points toward the player. */
            Vec3 to = p.m_20182_().m_82546_(this.m_20182_());
            Vec3 mv = this.m_20184_();
            boolean bearing = d < 24 && to.m_165925_() > 1e-4
                    && (mv.f_82479_ * to.f_82479_ + mv.f_82481_ * to.f_82481_) / Math.sqrt(to.m_165925_()) > 0.12;
            // Either test extends the answer to 60 ticks from now, so it stays true between
            // samples.
            if (closed || bearing) closingUntil = now + 60;
            huntLast = d;
            huntAt = now;
        }
        return now < closingUntil;
    }

}
