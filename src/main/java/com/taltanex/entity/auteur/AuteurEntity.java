/*
 * Runs a server-side stalker mob that is bound to one player and drives a small tick-counted state
 * machine from its AI step. Spawning and relocation both pick a floor spot that the player cannot
 * currently see, scored toward stage blocks and toward the exit. While calm, it follows the owner;
 * each tick it counts down a timer that alternates a "places" call (which freezes the owner's
 * other actors by disabling their AI and tagging them) with an "action" call (which undoes that).
 * Close contact starts a cue, and the cue ends in a cut that can damage and catch the player.
 * Every frozen actor is released on removal, and straggling tagged actors are swept on spawn and
 * after a load.
 */
package com.taltanex.entity.auteur;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetDirector;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Auteur: an owner-bound actor that spawns out of the player's view,
 * follows at a distance, periodically calls "places" to freeze the owner's
 * other actors and "action" to release them, and winds up a "cut" that hurts
 * and catches the player when they get too close.
 */
public class AuteurEntity extends UsActor {

    // ── states ──────────────────────────────────────────────────────────
    public static final int WATCH = 0;     // standing still, facing the player
    /**
     * State ids are stored through setActorState and compared against stateTicks thresholds below;
     * the values only need to be distinct.
     */
    public static final int STRIDE = 1;    // walking toward the player
    public static final int PLACES = 2;    // called places: the cast freezes
    public static final int ACTION = 3;    // called action: the cast is released
    public static final int CUE = 4;       // winding up a cut
    public static final int CUT = 5;       // the cut lands, then a rest

    /**
     * Entity tag that marks an actor frozen by places; it lets actors be found and released even
     * when the held list has been lost.
     */
    private static final String HELD = "auteur_places";

    /**
     * Speed modifier passed to navigation when walking toward the owner, not an absolute speed.
     */
    private static final double STRIDE_MOD = 0.65;
    /**
     * Inside this distance he stops and only turns to face the player.
     */
    private static final double STAND_OFF = 6.0;
    /**
     * Distance for starting a cue on his own; it is tighter than CUT_REACH, so a player who backs
     * off a little during the cue can still be caught.
     */
    private static final double CUE_RANGE = 7.5;
    /**
     * Also limits the wind-up caused by the owner striking him.
     */
    private static final double CUT_REACH = 9.0;
    /**
     * Half-width added to the player's bounding box on every side to find actors to freeze.
     */
    private static final double CAST_RANGE = 56.0;
    /**
     * Numbers on this line and the next four are stateTicks values: the tick inside a state at
     * which a sound or effect fires, or at which the state ends.
     */
    private static final int PLACES_CALL = 30, PLACES_TICKS = 72;
    private static final int ACTION_CALL = 22, ACTION_GO = 28, ACTION_TICKS = 64;
    private static final int CUE_TICKS = 46;
    private static final int CUT_LANDS = 4, CUT_TICKS = 60;
    private static final int CUT_REST = 160;

    /** Actors frozen by places, released on action or when he is removed. */
    private final List<UUID> held = new ArrayList<>();

    private boolean placesHeld;
    /**
     * Countdown in ticks to the next places or action call; it is decremented only while calm, and
     * trySpawn replaces the starting value.
     */
    private int nextCall = 360;
    /**
     * Ticks left before another cue is allowed after a cut; set to CUT_REST when a cut ends
     * without a catch.
     */
    private int cutRest;
    /**
     * Ticks since the owner last saw him, sampled once a second in steps of 20.
     */
    private int unseen;
    /**
     * Ticks since the last relocation attempt, whether or not that attempt found a spot.
     */
    private int sinceRelocate;
    /**
     * Consecutive once-a-second path requests that failed; cleared on success and on relocation.
     */
    private int failedPaths;
    /**
     * Whether the ledger note for places has been written; it is persisted so the note appears
     * once per entity.
     */
    private boolean noted;
    /**
     * When true, the next AI step frees tagged actors near the owner; it starts true and is set
     * again on load.
     */
    private boolean sweep = true;

    public AuteurEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 300.0D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    // ── presentation ────────────────────────────────────────────────────

    @Override
    protected String animPrefix() {
        return "auteur";
    }

    @Override
    protected String[] actions() {
        return new String[]{"notice"};
    }

    @Override
    protected float maxBodyTurn() {
        return switch (actorState()) {
            case CUE -> 4f;
            case STRIDE -> 3f;
            default -> 2f;
        };
    }

    @Override
    protected float maxHeadTurn() {
        return 3f;
    }

    @Override
    protected int headLagTicks() {
        return 6;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 1.2;
    }

    @Override
    protected double renderReach() {
        return 128.0;
    }

    /**
     * Eye height is 92% of the entity height, used for sight lines and head placement.
     */
    @Override
    protected float m_6431_(Pose pose, EntityDimensions dims) {
        return dims.f_20378_ * 0.92f;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case PLACES -> thenLoop("places", "idle");
            case ACTION -> thenLoop("action", "idle");
            case CUE -> hold("cue");
            case CUT -> thenLoop("cut", "idle");
            default -> {
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("stride");
                }
                yield loop("idle");
            }
        };
    }

    // ── damage ──────────────────────────────────────────────────────────

    /** Only damage carrying the bypass tag can reach him. */
    @Override
    public boolean m_6673_(DamageSource source) {
        // Returns true (invulnerable) for any source without the tag; tagged sources fall through
        // to the normal invulnerability rules.
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_142535_(float distance, float mult, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Tagged damage takes the normal hurt path; all other damage is absorbed, and false is
        // returned.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // The owner hitting him up close makes him wind up a cut.
        if (source.m_7639_() instanceof ServerPlayer sp && sp.m_20148_().equals(ownerId())
                && calm(actorState()) && cutRest <= 0 && m_20270_(sp) < CUT_REACH && catchable(sp)) {
            // Only the owner, hitting from within 9 blocks while he is calm and off cooldown, can
            // provoke a cue this way.
            windUp();
        }
        return false;
    }

    private static boolean calm(int s) {
        return s == WATCH || s == STRIDE;
    }

    // ── spawning ────────────────────────────────────────────────────────

    /** One auteur per player. */
    public static int wanted() {
        return 1;
    }

    /**
     * Spawns at most one per owner: it returns false for a spectator, when an auteur owned by this
     * player already exists within 128 blocks, or when no unseen spot is found.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) {
            return false;
        }
        if (!level.m_6443_(AuteurEntity.class, owner.m_20191_().m_82400_(128.0),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) {
            return false;
        }
        // Clears any freeze left over from an earlier auteur before the new one can call places.
        releaseStragglers(level, owner);
        EntityType<AuteurEntity> type = ModEntities.AUTEUR.get();
        // The ring is 16 to 40 blocks from the player.
        BlockPos at = findSpot(level, owner, r, type, 16.0, 40.0);
        if (at == null) {
            return false;
        }
        AuteurEntity e = type.m_20615_(level);
        if (e == null) {
            return false;
        }
        Vec3 center = Vec3.m_82539_(at);
        // Faces the new entity toward the player, and lockYaw keeps that facing.
        float yaw = yawTo(center, owner.m_20182_());
        e.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, yaw, 0f);
        e.lockYaw(yaw);
        e.setOwner(owner);
        e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        e.setActorState(WATCH);
        // The first call comes 300 to 499 ticks after spawning.
        e.nextCall = 300 + r.m_188503_(200);
        level.m_7967_(e);
        return true;
    }

    /** Frees any actors near the player still frozen by an earlier places call. */
    private static void releaseStragglers(ServerLevel level, ServerPlayer owner) {
        for (UsActor a : level.m_6443_(UsActor.class, owner.m_20191_().m_82400_(96.0),
                e -> e.m_19880_().contains(HELD))) {
            a.m_21557_(false);
            a.m_20137_(HELD);
        }
    }

    /**
     * Tries 28 random points on a ring and keeps the highest-scoring one that is standable and out
     * of view. Scores are a random 0–3, plus 30 on a stage block, plus 10 if the point is more
     * than 4 blocks closer to the exit than the player is. For example, 2 + 30 + 10 = 42 meets the
     * 40 threshold, so the search stops once at least 11 tries have run.
     */
    @Nullable
    private static BlockPos findSpot(ServerLevel level, ServerPlayer player, RandomSource r,
                                     EntityType<AuteurEntity> type, double minD, double maxD) {
        SetGenerator gen = Sets.generator(level);
        BlockState stage = gen == null ? null : gen.spec.block("stage");
        BlockPos exit = gen == null ? null : gen.exit(SetDirector.visit(player).lot);
        // The 0 used when there is no exit is never read, because the exit bonus also checks for
        // null.
        double toExit = exit == null ? 0 : Math.sqrt(player.m_20183_().m_123331_(exit));
        BlockPos best = null;
        int bestScore = -1;
        for (int i = 0; i < 28; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            double dist = minD + r.m_188500_() * (maxD - minD);
            BlockPos at = floorNear(level, type,
                    Mth.m_14107_(player.m_20185_() + Math.cos(ang) * dist), player.m_146904_(),
                    Mth.m_14107_(player.m_20189_() + Math.sin(ang) * dist));
            if (at == null || inView(level, player, at)) {
                continue;
            }
            int score = r.m_188503_(4);
            if (stage != null && !stage.m_60795_() && level.m_8055_(at.m_7495_()).m_60713_(stage.m_60734_())) {
                score += 30;
            }
            // Prefer spots closer to the exit than the player is.
            if (exit != null && Math.sqrt(at.m_123331_(exit)) < toExit - 4) {
                score += 10;
            }
            if (score > bestScore) {
                bestScore = score;
                best = at;
            }
            if (bestScore >= 40 && i >= 10) {
                break;
            }
        }
        return best;
    }

    @Nullable
    private static BlockPos floorNear(ServerLevel level, EntityType<AuteurEntity> type,
                                      int x, int y, int z) {
        // Probe several heights for a standable block with room for the entity's collider.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4, 6, -6}) {
            BlockPos pos = new BlockPos(x, y + dy, z);
            if (Transfer.standable(level, pos)
                    && level.m_45772_(type.m_20585_(pos.m_123341_() + 0.5,
                            pos.m_123342_(), pos.m_123343_() + 0.5))) {
                return pos;
            }
        }
        return null;
    }

    /**
     * The spot counts as hidden if all three heights along the body are blocked. Otherwise it is
     * in view when the player faces within the dot-product threshold of its upper body or stands
     * within 24 blocks. So an unblocked spot 30 blocks directly behind the player (dot of -1) is
     * still usable.
     */
    private static boolean inView(ServerLevel level, ServerPlayer player, BlockPos at) {
        Vec3 eye = player.m_146892_();
        Vec3 base = Vec3.m_82539_(at);
        boolean clear = false;
        for (double h : new double[]{1.4, 3.0, 4.6}) {
            if (clearLine(level, player, eye, base.m_82520_(0, h, 0))) {
                clear = true;
                break;
            }
        }
        if (!clear) {
            return false;
        }
        Vec3 to = base.m_82520_(0, 3, 0).m_82546_(eye).m_82541_();
        return player.m_20252_(1f).m_82526_(to) > -0.2 || eye.m_82554_(base) < 24;
    }

    /** Block-only line-of-sight check. */
    private static boolean clearLine(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    // ── mind ────────────────────────────────────────────────────────────

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer p = ownerPlayer();
        // The owner is missing, in another level, or more than 112 blocks away (the check squares
        // the distance).
        if (p == null || p.m_9236_() != level || m_20280_(p) > 112.0 * 112.0) {
            // A missing owner is tolerated for the first 40 ticks, so an entity that has just
            // loaded is not discarded before its owner resolves.
            if (p != null || f_19797_ > 40) {
                this.m_146870_();
            }
            return;
        }
        SetGenerator gen = Sets.generator(level);
        // Falling below the layout's fall limit, or having no set generator, removes him.
        if (gen == null || m_20186_() < gen.layout.fallLimit()) {
            this.m_146870_();
            return;
        }
        if (sweep) {
            sweep = false;
            releaseStragglers(level, p);
        }
        int s = actorState();
        if (cutRest > 0) {
            cutRest--;
        }
        sinceRelocate++;

        // Once a second, sight, despawn and relocation are evaluated.
        if (f_19797_ % 20 == 0) {
            boolean seen = seenBy(p, 96.0, 0.5);
            // Being spotted again after a long while unseen sometimes plays a notice and a tick.
            if (seen && unseen >= 200 && calm(s) && m_20280_(p) < 40.0 * 40.0 && f_19796_.m_188499_()) {
                action("notice");
                cue(level, "auteur.tick", 1f);
            }
            // unseen grows by 20 for each second in which he is not seen, so 6000 means five
            // minutes unseen.
            unseen = seen ? 0 : unseen + 20;

            // Despawn after a long time unseen, or sooner once he has been around for a long time.
            if (calm(s) && (unseen > 6000 || (f_19797_ > 24000 && unseen > 400))) {
                this.m_146870_();
                return;
            }
            // Move to a new spot when far and unseen, or when pathing keeps failing.
            if (calm(s) && sinceRelocate > 200
                    && ((unseen >= 300 && m_20280_(p) > 30.0 * 30.0)
                    || (failedPaths >= 4 && unseen >= 100))) {
                // relocate resets sinceRelocate even when it fails, so retries are at least 200
                // ticks apart.
                relocate(level, p);
            }
        }
        // Keep freezing the cast while places is held.
        if (placesHeld && f_19797_ % 20 == 10) {
            // This runs at tick 10 of each second so it is offset from the once-a-second checks
            // above; it also freezes actors that wander into range later.
            hold(level, p);
        }

        switch (s) {
            case WATCH, STRIDE -> direct(level, p);
            case PLACES -> places(level, p);
            case ACTION -> callAction(level, p);
            case CUE -> cueing(level, p);
            case CUT -> cutting(level, p);
        }
    }

    /**
     * Handles both calm states. A cue takes priority, then a due call, then standing still, then
     * walking. The state shown is WATCH whenever navigation is done.
     */
    private void direct(ServerLevel level, ServerPlayer player) {
        this.m_21563_().m_24960_(player, 2.0f, 30.0f);
        double d = m_20270_(player);
        // A close, visible player in his line of sight triggers a cut.
        if (cutRest <= 0 && f_19797_ % 5 == 0 && d < CUE_RANGE && catchable(player)
                && !player.m_20145_() && hasClearLine(this.m_146892_(), player.m_146892_())) {
            windUp();
            return;
        }
        // nextCall keeps counting below zero while the player is far, so the call fires as soon as
        // they come within 48 blocks. A held places always leads to action, regardless of
        // distance.
        if (--nextCall <= 0 && (d < 48.0 || placesHeld)) {
            m_21573_().m_26573_();
            setActorState(placesHeld ? ACTION : PLACES);
            return;
        }
        // While places is held he stays put, so he never approaches during the freeze.
        if (placesHeld || d < STAND_OFF || player.m_5833_()) {
            m_21573_().m_26573_();
            faceTowards(player.m_20182_(), 1.5f);
            setActorState(WATCH);
            return;
        }
        if (f_19797_ % 20 == 0) {
            // Path requests are issued once a second rather than every tick; a false return counts
            // as a failure toward relocation.
            if (this.m_21573_().m_5624_(player, STRIDE_MOD)) {
                failedPaths = 0;
            } else {
                failedPaths++;
            }
        }
        setActorState(this.m_21573_().m_26571_() ? WATCH : STRIDE);
    }

    /**
     * At tick 30 the cast is frozen. At tick 72 he returns to WATCH with 160 to 259 ticks before
     * the action call.
     */
    private void places(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        faceTowards(player.m_20182_(), 2.0f);
        int s = stateTicks;
        if (s == PLACES_CALL) {
            cue(level, "auteur.places", 5f);
            placesHeld = true;
            hold(level, player);
            if (!noted) {
                noted = true;
                Notes.writeQuietly(player, LedgerData.of(player),
                        "The Director called places. The whole cast stood still. So did the subject, for a moment.");
            }
        }
        if (s >= PLACES_TICKS) {
            nextCall = 160 + f_19796_.m_188503_(100);
            setActorState(WATCH);
        }
    }

    /**
     * The release lands at tick 28, just after the call at tick 22. The state ends at tick 64 with
     * a longer gap of 480 to 739 ticks before the next places.
     */
    private void callAction(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        faceTowards(player.m_20182_(), 2.0f);
        int s = stateTicks;
        if (s == ACTION_CALL) {
            cue(level, "auteur.action", 5f);
        }
        if (s == ACTION_GO) {
            placesHeld = false;
            release(level);
        }
        if (s >= ACTION_TICKS) {
            nextCall = 480 + f_19796_.m_188503_(260);
            setActorState(WATCH);
        }
    }

    private void windUp() {
        m_21573_().m_26573_();
        if (m_9236_() instanceof ServerLevel level) {
            cue(level, "auteur.inhale", 2.5f);
        }
        setActorState(CUE);
    }

    private void cueing(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        faceTowards(player.m_20182_(), 4.0f);
        // Copies the body yaw onto the head so the head does not turn on its own during the
        // wind-up.
        this.f_20885_ = this.f_20883_;
        if (stateTicks >= CUE_TICKS) {
            cue(level, "auteur.cut", 5f);
            setActorState(CUT);
        }
    }

    /**
     * The catch is checked only at tick 4. A catch discards him, and the removal override then
     * frees the cast. If there is no catch, a mutter plays at tick 30 and he rests from tick 60.
     */
    private void cutting(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        int s = stateTicks;
        if (s == CUT_LANDS) {
            // The cut catches the player if still within reach and in sight.
            if (catchable(player) && !Transfer.isTransferring(player)
                    && m_20270_(player) < CUT_REACH && !player.m_20145_()
                    && hasClearLine(this.m_146892_(), player.m_146892_())) {
                Notes.writeQuietly(player, LedgerData.of(player),
                        "The Director called cut on the subject. From the top.");
                UsDamage.hurt(player, UsDamage.WRAPPED, 5f, this);
                Jumpscare.caught(player, this);
                this.m_146870_();
                return;
            }
        }
        if (s == CUT_LANDS + 26) {
            cue(level, "auteur.mutter", 1.5f);
        }
        if (s >= CUT_TICKS) {
            cutRest = CUT_REST;
            setActorState(WATCH);
        }
    }

    private void relocate(ServerLevel level, ServerPlayer player) {
        sinceRelocate = 0;
        // Uses a tighter ring of 18 to 32 blocks than spawning does.
        BlockPos at = findSpot(level, player, f_19796_, ModEntities.AUTEUR.get(), 18.0, 32.0);
        if (at == null) {
            return;
        }
        m_21573_().m_26573_();
        Vec3 center = Vec3.m_82539_(at);
        float yaw = yawTo(center, player.m_20182_());
        this.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, yaw, 0f);
        lockYaw(yaw);
        failedPaths = 0;
        setActorState(WATCH);
    }

    // ── the cast ────────────────────────────────────────────────────────

    /** Freezes the owner's other living, AI-driven actors within cast range. */
    private void hold(ServerLevel level, ServerPlayer player) {
        // An actor matches only if it is alive, has the same owner, is not an auteur, and still
        // has its AI enabled, so actors that are already frozen are not added again by the
        // repeated calls.
        java.util.UUID owner = player.m_20148_();
        for (UsActor a : level.m_6443_(UsActor.class, player.m_20191_().m_82400_(CAST_RANGE),
                e -> e != this && !(e instanceof AuteurEntity) && e.m_6084_()
                        && owner.equals(e.ownerId()) && !e.m_21525_())) {
            a.m_21573_().m_26573_();
            a.m_20256_(Vec3.f_82478_);
            a.m_21557_(true);
            a.m_20049_(HELD);
            // The list may gain the same UUID on separate holds; release copes because it checks
            // the tag before undoing it.
            held.add(a.m_20148_());
        }
    }

    private void release(ServerLevel level) {
        for (java.util.UUID id : held) {
            // Only actors still carrying the tag are unfrozen, so actors freed some other way, or
            // listed twice, are left alone.
            if (level.m_8791_(id) instanceof Mob m && m.m_19880_().contains(HELD)) {
                m.m_21557_(false);
                m.m_20137_(HELD);
            }
        }
        held.clear();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Freeing on every removal path keeps a discard, despawn or catch from leaving the cast
        // frozen.
        if (m_9236_() instanceof ServerLevel level) {
            release(level);
        }
        super.m_142687_(reason);
    }

    private void cue(ServerLevel level, String key, float gain) {
        // The sound plays at 90% of his height, with a pitch randomly spread between 0.98 and
        // 1.02.
        level.m_6263_(null, m_20185_(), m_20186_() + m_20206_() * 0.9, m_20189_(),
                ModSounds.get(key), SoundSource.HOSTILE, gain, 0.98f + f_19796_.m_188501_() * 0.04f);
    }

    private static boolean catchable(ServerPlayer player) {
        return !player.m_7500_() && !player.m_5833_();
    }

    /**
     * Converts atan2 from radians to degrees and subtracts 90 to match entity yaw. For example, a
     * target straight along +z gives atan2(1, 0) = 90°, then 90 − 90 = 0.
     */
    private static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)
                * 57.2957763671875D) - 90f;
    }

    // ── persistence ─────────────────────────────────────────────────────

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the noted flag is saved; timers, state and the held list are rebuilt on load.
        tag.m_128379_("Noted", noted);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        noted = tag.m_128471_("Noted");
        // Loading resets the take; actors left frozen are freed by the sweep.
        placesHeld = false;
        // The held list is empty after a load, so tagged actors are found again by the sweep near
        // the owner.
        sweep = true;
        nextCall = 300;
        if (actorState() != WATCH) {
            setActorState(WATCH);
        }
    }
}
