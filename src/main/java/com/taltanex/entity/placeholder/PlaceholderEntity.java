/*
 * Server-side behaviour for an actor bound to one owner player. On every even tick it records the
 * owner's grounded positions into a ring buffer and checks whether the owner sees it. While seen
 * it flickers a block or so aside; after a short unseen run it teleports to an older trail point,
 * and each hop shortens how far back that point is. A hop that lands within reach of an owner who
 * has not moved enters REACH, and a grasp after the wind-up plays the jumpscare and removes the
 * entity. It removes itself when the owner is gone or far, when it falls below the layout's fall
 * limit, or when no sighting has occurred for about three minutes.
 */
package com.taltanex.entity.placeholder;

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
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Stands far off on the white and, while unseen, hops along its owner's
 * trail some time behind them. When the owner stands still too long it lands
 * close by and reaches; a catch plays a jumpscare.
 */
public class PlaceholderEntity extends UsActor {

    /**
     * State codes passed to setActorState. mainAnimation maps each one to an animation, and the
     * tick switch handles IDLE and WATCHED together in its default branch.
     */
    public static final int IDLE = 0;
    public static final int WATCHED = 1;
    public static final int ARRIVE = 2;
    public static final int REACH = 3;
    public static final int MISSED = 4;

    private static final String[] ACTIONS = {"glitch"};

    @Override protected String animPrefix() { return "placeholder"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return actorState() == REACH ? 8f : 2f; }
    @Override protected double renderReach() { return 128.0; } // it watches from very far off
    @Override protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case WATCHED -> loop("watch");
            case ARRIVE -> thenLoop("arrive", "idle");
            case REACH -> hold("reach");
            case MISSED -> thenLoop("missed", "idle");
            default -> loop("idle");
        };
    }

    private static final DustParticleOptions DYE =
            new DustParticleOptions(new Vector3f(0.86f, 0.08f, 0.86f), 1.1f);
    private static final DustParticleOptions INK =
            new DustParticleOptions(new Vector3f(0.05f, 0.04f, 0.06f), 1.1f);
    /**
     * Search order for a landing height: the same level first, then alternating up and down by up
     * to 3 blocks.
     */
    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3};

    private static final int SAMPLE = 2;             // trail every 2 ticks
    private static final int HISTORY = 200;          // ~20 s of trail
    private static final double SIGHT = 96.0;        // it looks from very far away
    private static final double CONE = 0.45;         // focused view cone
    private static final double LEASH = 112.0;       // leash and spawn-check radius
    /**
     * unseenRun grows by SAMPLE every other tick, so BLINK 6 means three unseen checks in a row.
     */
    private static final int BLINK = 6;              // ~0.3 s of must-be-unseen to hop
    private static final int HOP_REST = 50;          // no twice within 2.5 s
    private static final int ARRIVE_TICKS = 40;
    private static final int MISSED_TICKS = 64;
    private static final int DELAY_START = 110;      // ~5.5 s behind at first
    private static final int DELAY_MIN = 50;         // hard floor behind
    private static final int DELAY_MAX = 150;        // ceiling behind
    private static final double NEAREST = 1.8;       // never closer than this
    private static final double REACH_FROM = 3.0;    // reaches when it lands within this
    private static final double ESCAPE = 3.4;
    private static final double GRASP = 2.6;
    private static final int WIND_UP = 30;
    private static final int FORGOTTEN = 20 * 180;   // ~3 min of being ignored
    private static final int UNMET = 20 * 20;        // no hops for 20 s before it is first seen

    /**
     * Ring buffer of owner positions. trailHead is the next slot to write, so the newest sample
     * sits at trailHead - 1, and trailCount stops at HISTORY once the buffer wraps.
     */
    private final Vec3[] trail = new Vec3[HISTORY];
    private int trailHead, trailCount;
    private int delay = DELAY_START;
    private boolean seenOnce, seenNow;
    /**
     * unseenRun counts ticks since the owner last saw it; lastSeen is the tick of the latest
     * sighting.
     */
    private int unseenRun, lastSeen;
    /**
     * lastHop starts at -1000 so HOP_REST never blocks the first hop. nextFlicker and nextHum are
     * countdowns, and orphanTicks counts ticks without a valid owner.
     */
    private int lastHop = -1000, nextFlicker = 120, nextHum = 60, orphanTicks;

    public PlaceholderEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() { return 1; }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    /**
     * Only damage whose source is in DamageTypeTags.f_268738_ reaches the parent; everything else
     * deals nothing. On the server, a player's hit outside REACH plays just the glitch action and
     * a flicker sound.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        if (!this.m_9236_().m_5776_() && source.m_7639_() instanceof ServerPlayer
                && actorState() != REACH) {
            action("glitch");
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 1.3, this.m_20189_(),
                    ModSounds.get("placeholder.flicker"), SoundSource.HOSTILE, 0.8f,
                    0.8f + this.f_19796_.m_188501_() * 0.2f);
        }
        return false;
    }

    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity other) {}
    @Override protected void m_7355_(BlockPos pos, BlockState state) {}

    /**
     * Fails when owner.m_5833_() holds, when the level has no set generator, or when one of these
     * already belongs to this owner within LEASH. Otherwise it tries up to 24 random points, keeps
     * the first whose ground is within 6 blocks of the owner's height and that visible() reports
     * unseen, and spawns there facing the owner.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        if (owner.m_5833_() || Sets.generator(level) == null) return false;
        if (!level.m_6443_(PlaceholderEntity.class, owner.m_20191_().m_82400_(LEASH),
                pe -> owner.m_20148_().equals(pe.ownerId())).isEmpty()) return false;
        Vec3 eye = owner.m_146892_();
        Vec3 look = owner.m_20252_(1f);
        for (int i = 0; i < 24; i++) {
            double angle = random.m_188500_() * Math.PI * 2;
            // Candidates lie on a ring 24 to 40 blocks from the owner.
            double dist = 24 + random.m_188500_() * 16;
            int px = Mth.m_14107_(owner.m_20185_() + Math.cos(angle) * dist);
            int py = Mth.m_14107_(owner.m_20186_());
            int pz = Mth.m_14107_(owner.m_20189_() + Math.sin(angle) * dist);
            BlockPos floor = ground(level, px, py, pz);
            if (floor == null || Math.abs(floor.m_123342_() - owner.m_20186_()) > 6) continue;
            Vec3 spot = Vec3.m_82539_(floor);
            if (!visible(level, owner, eye, look, spot)) {
                PlaceholderEntity pe = ModEntities.PLACEHOLDER.get().m_20615_(level);
                if (pe == null) return false;
                float yaw = yawTo(spot, owner.m_20182_());
                pe.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0f);
                pe.lockYaw(yaw);
                pe.setOwner(owner);
                pe.m_6518_(level, level.m_6436_(floor), MobSpawnType.EVENT, null, null);
                pe.setActorState(IDLE);
                level.m_7967_(pe);
                return true;
            }
        }
        return false;
    }

    /**
     * Each server tick checks the owner and leash, halts pathing and horizontal motion, samples
     * the trail and sight on even ticks, then dispatches on the state.
     */
    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        if (p == null || p.m_9236_() != level || this.m_20280_(p) > LEASH * LEASH) {
            // More than 40 consecutive ticks without the owner in this level within LEASH removes
            // it. A single valid tick resets the count.
            if (++orphanTicks > 40) this.m_146870_();
            return;
        }
        orphanTicks = 0;
        SetGenerator gen = Sets.generator(level);
        if (gen == null || this.m_20186_() < gen.layout.fallLimit()) { this.m_146870_(); return; }
        this.m_21573_().m_26573_();
        // Horizontal velocity is zeroed and vertical is kept, so it moves only by teleporting but
        // can still fall.
        this.m_20256_(this.m_20184_().m_82542_(0, 1, 0));

        if (f_19797_ % 2 == 0) record(p);
        if (f_19797_ % 2 == 0) look(p);
        // lastSeen starts at 0, so one that is never seen is removed once f_19797_ passes
        // FORGOTTEN. Odd ticks reuse the last sampled seenNow.
        if (seenNow) lastSeen = f_19797_;
        else if (f_19797_ - lastSeen > FORGOTTEN) { this.m_146870_(); return; }

        hum(level, p);

        switch (actorState()) {
            // ARRIVE and MISSED each last a fixed number of ticks, then drop to WATCHED or IDLE
            // depending on current sight.
            case ARRIVE -> { if (stateTicks >= ARRIVE_TICKS) setActorState(seenNow ? WATCHED : IDLE); }
            case REACH -> reach(level, p);
            case MISSED -> { if (stateTicks >= MISSED_TICKS) setActorState(seenNow ? WATCHED : IDLE); }
            default -> {
                if (seenNow) {
                    if (actorState() != WATCHED) setActorState(WATCHED);
                    watched(level, p);
                } else {
                    if (actorState() == WATCHED) setActorState(IDLE);
                    unseen(level, p);
                }
            }
        }
    }

    private void look(ServerPlayer p) {
        boolean wasSeen = seenNow;
        seenNow = !p.m_5833_() && seenBy(p, SIGHT, CONE);
        // look runs once per SAMPLE ticks, so unseenRun advances by SAMPLE to stay in ticks.
        unseenRun = seenNow ? 0 : unseenRun + SAMPLE;
        // The note is written on the first sighting only. seenOnce is saved, so a reload does not
        // repeat it.
        if (seenNow && !wasSeen && !seenOnce) {
            seenOnce = true;
            Notes.writeQuietly(p, LedgerData.of(p),
                    "Something stood far off on the white, not yet finished.");
        }
    }

    private void record(ServerPlayer p) {
        Vec3 sample;
        if (p.m_20096_()) sample = p.m_20182_();
        else if (trailCount > 0) sample = trail[Math.floorMod(trailHead - 1, HISTORY)];
        else return; // first air ticks are skipped, not replicated
        trail[trailHead] = sample;
        trailHead = (trailHead + 1) % HISTORY;
        trailCount = Math.min(HISTORY, trailCount + 1);
    }

    /** The recorded trail position from about {@code ticks} ago. */
    @Nullable
    private Vec3 trailAt(int ticks) {
        if (trailCount == 0) return null;
        // ticks / SAMPLE counts samples back from the newest, limited to what is recorded.
        // trailAt(110) with 200 samples reads 55 back; with only 10 samples it reads the oldest.
        int back = Mth.m_14045_(ticks / SAMPLE, 0, trailCount - 1);
        return trail[Math.floorMod(trailHead - 1 - back, HISTORY)];
    }

    // ── watched: small flickers while in view ──

    private void watched(ServerLevel level, ServerPlayer p) {
        // The countdown only runs while watched() is being called, that is, while seen in IDLE or
        // WATCHED.
        if (--nextFlicker > 0) return;
        // The next flicker comes 100 to 239 ticks later.
        nextFlicker = 100 + this.f_19796_.m_188503_(140);
        double dist = this.m_20270_(p);
        if (dist < 5) return;
        // Mostly steps toward the player, sometimes to one side.
        Vec3 toward = p.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // 70% of flickers head straight at the owner; the rest turn 90 degrees to either side.
        double angle = Math.atan2(toward.f_82481_, toward.f_82479_)
                + (this.f_19796_.m_188501_() < 0.7f ? 0 : (this.f_19796_.m_188499_() ? 1 : -1)) * Math.PI / 2;
        BlockPos np = ground(level, Mth.m_14107_(this.m_20185_() + Math.cos(angle) * 1.2),
                Mth.m_14107_(this.m_20186_()), Mth.m_14107_(this.m_20189_() + Math.sin(angle) * 1.2));
        // It skips the flicker when there is no ground, when the spot is its own block, or when
        // another Placeholder stands there.
        if (np == null || np.equals(this.m_20183_()) || occupied(level, np)) return;
        Vec3 spot = Vec3.m_82539_(np);
        // A little static, then space again -- in the same frame.
        puff(level, this.m_20182_());
        this.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, this.m_146908_(), 0f);
        lockYaw(this.m_146908_());
        action("glitch");
        level.m_6263_(null, spot.f_82479_, spot.f_82480_ + 1.3, spot.f_82481_,
                ModSounds.get("placeholder.flicker"), SoundSource.HOSTILE, 0.7f,
                0.9f + this.f_19796_.m_188501_() * 0.2f);
    }

    // ── unobserved: follow the recorded trail, or approach ──

    private void unseen(ServerLevel level, ServerPlayer p) {
        // A hop needs at least BLINK unseen ticks and HOP_REST since the last hop. Before its
        // first sighting, it also waits until f_19797_ reaches UNMET.
        if (unseenRun < BLINK || f_19797_ - lastHop < HOP_REST) return;
        if (!seenOnce && f_19797_ < UNMET) return;
        Vec3 target = trailAt(delay);
        if (target == null) return;
        // The delayed trail point is where the player still stands: take an
        // older point far enough away, or a spot two blocks behind them, and
        // reach if it lands close enough.
        Vec3 feet = p.m_20182_();
        boolean displayFromStillness = false;
        // A delayed point within NEAREST horizontally and 2.5 vertically of the owner's feet means
        // the owner has not left it, so a replacement is chosen.
        if (flat(target, feet) < NEAREST && Math.abs(target.f_82480_ - feet.f_82480_) < 2.5) {
            target = null;
            // Walks further back in time from delay, one sample at a time, and takes the first
            // point at least NEAREST from the feet.
            for (int ticks = delay; ticks < trailCount * SAMPLE; ticks += SAMPLE) {
                Vec3 old = trailAt(ticks);
                if (old != null && flat(old, feet) >= NEAREST) { target = old; break; }
            }
            // Fallback: two blocks behind the owner, against the horizontal look direction.
            if (target == null) target = feet.m_82546_(p.m_20252_(1f).m_82542_(1, 0, 1).m_82541_().m_82490_(2));
            // The hop becomes a reach only when this replacement lies within REACH_FROM blocks
            // horizontally.
            displayFromStillness = flat(target, feet) <= REACH_FROM;
        }
        BlockPos np = ground(level, Mth.m_14107_(target.f_82479_), Mth.m_14107_(target.f_82480_ + 0.2),
                Mth.m_14107_(target.f_82481_));
        // Setting lastHop to HOP_REST - 10 ticks in the past makes the next attempt come 10 ticks
        // later.
        if (np == null || occupied(level, np)) { lastHop = f_19797_ - HOP_REST + 10; return; }
        Vec3 spot = Vec3.m_82539_(np);
        // A spot less than one block away is not worth a hop, unless it leads to a reach.
        if (spot.m_82557_(this.m_20182_()) < 1 && !displayFromStillness) return;
        // Never hop into the player's view; retry shortly.
        if (visible(level, p, p.m_146892_(), p.m_20252_(1f), spot)) {
            lastHop = f_19797_ - HOP_REST + 10;
            return;
        }
        puff(level, this.m_20182_());
        float yaw = yawTo(spot, feet);
        this.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0f);
        lockYaw(yaw);
        lastHop = f_19797_;
        // Each hop closes the gap a little.
        delay = Math.max(DELAY_MIN, delay - 6);
        double dist = flat(spot, feet);
        level.m_6263_(null, spot.f_82479_, spot.f_82480_ + 1.3, spot.f_82481_,
                ModSounds.get("placeholder.flicker"), SoundSource.HOSTILE,
                dist < 10 ? 1f : 0.55f, 0.85f + this.f_19796_.m_188501_() * 0.3f);
        // When the owner passes m_7500_() or m_5833_(), a close landing becomes ARRIVE, not REACH.
        if (displayFromStillness && !p.m_7500_() && !p.m_5833_()) {
            setActorState(REACH);
            level.m_6263_(null, spot.f_82479_, spot.f_82480_ + 1.6, spot.f_82481_,
                    ModSounds.get("placeholder.reach"), SoundSource.HOSTILE, 1.4f, 1f);
        }
        else setActorState(ARRIVE);
    }

    // ── reach: punishes standing still ──

    private void reach(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), 8f);
        this.f_20885_ = this.f_20883_;
        // The owner escapes by moving beyond ESCAPE horizontally or 2.5 vertically. After WIND_UP
        // ticks, within GRASP is a catch, and anything between GRASP and ESCAPE is a miss.
        double dist = flat(this.m_20182_(), p.m_20182_());
        if (p.m_7500_() || p.m_5833_() || dist > ESCAPE
                || Math.abs(p.m_20186_() - this.m_20186_()) > 2.5) {
            missed(level);
            return;
        }
        // Dye particles every 6 ticks during the wind-up and the reach.
        if (stateTicks % 6 == 0)
            level.m_8767_(DYE, this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_(), 2, 0.3, 0.5, 0.3, 0);
        if (stateTicks < WIND_UP) return;
        if (dist <= GRASP) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_(),
                    ModSounds.get("placeholder.catch"), SoundSource.HOSTILE, 1.6f, 1f);
            level.m_8767_(DYE, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 30, 0.4, 0.7, 0.4, 0);
            level.m_8767_(INK, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 30, 0.4, 0.7, 0.4, 0);
            Notes.writeQuietly(p, LedgerData.of(p),
                    "Subject stood still too long. The Placeholder stood in for them.");
            Jumpscare.caught(p, this);
            this.m_146870_();
        } else missed(level);
    }

    private void missed(ServerLevel level) {
        setActorState(MISSED);
        lastHop = f_19797_;
        // lastHop = now makes the next hop wait the full HOP_REST. The delay grows by 40 up to
        // DELAY_MAX, so 50 becomes 90.
        delay = Math.min(DELAY_MAX, delay + 40);
        level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.3, this.m_20189_(),
                ModSounds.get("placeholder.flicker"), SoundSource.HOSTILE, 0.8f, 0.7f);
    }

    // ── hum: louder the closer the player is ──

    private void hum(ServerLevel level, ServerPlayer p) {
        if (--nextHum > 0) return;
        // The hum plays every 60 to 109 ticks, and only within 24 blocks.
        nextHum = 60 + this.f_19796_.m_188503_(50);
        double dist = this.m_20270_(p);
        if (dist > 24) return;
        // Volume runs linearly from 1.0 at distance 0 to 0.25 at 24; 12 blocks gives 0.625.
        float vol = (float) (0.25 + 0.75 * (1 - dist / 24));
        level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_(),
                ModSounds.get("placeholder.hum"), SoundSource.HOSTILE, vol,
                0.95f + this.f_19796_.m_188501_() * 0.1f);
    }

    private void puff(ServerLevel level, Vec3 at) {
        level.m_8767_(DYE, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, 10, 0.25, 0.6, 0.25, 0);
        level.m_8767_(INK, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, 10, 0.25, 0.6, 0.25, 0);
    }

    private static boolean visible(ServerLevel level, ServerPlayer p, Vec3 eye, Vec3 look, Vec3 spot) {
        // Tests two heights above the spot. A height is skipped when it is almost at the eye or
        // when the look comparison falls below 0.3; otherwise a clip from the eye that returns
        // MISS counts as seen. Fluids do not block the view.
        for (double h : new double[]{1.3, 2.3}) {
            Vec3 feet = spot.m_82520_(0, h, 0);
            Vec3 to = feet.m_82546_(eye);
            double len = to.m_82553_();
            // outside a cone somewhat wider than the sight cone
            if (len < 1.0e-3 || look.m_82526_(to.m_82490_(1 / len)) < 0.30000000000000004) continue;
            if (level.m_45547_(new ClipContext(eye, feet, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    private boolean occupied(ServerLevel level, BlockPos pos) {
        // Counts only other Placeholders whose boxes touch the block box widened by 0.4 across and
        // 1 vertically.
        return !level.m_6443_(PlaceholderEntity.class, new AABB(pos).m_82377_(0.4, 1, 0.4),
                pe -> pe != this).isEmpty();
    }

    // ── shared geometry ──

    @Nullable
    private static BlockPos ground(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Returns the first height in DY order that Transfer.standable accepts and whose block at
        // pos.m_6630_(2) passes the shape check. Null when none of the seven does.
        for (int dy : DY) {
            pos.m_122178_(x, y + dy, z);
            if (Transfer.standable(level, pos)
                    && level.m_8055_(pos.m_6630_(2)).m_60812_(level, pos.m_6630_(2)).m_83281_())
                return pos.m_7949_();
        }
        return null;
    }

    /**
     * Horizontal distance only; height is ignored.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static float yawTo(Vec3 spot, Vec3 at) {
        // Converts the angle from spot toward at into degrees (57.2958 ≈ 180/π), minus 90 to match
        // entity yaw.
        return (float) (Mth.m_14136_(at.f_82481_ - spot.f_82481_, at.f_82479_ - spot.f_82479_) * 57.2957763671875) - 90f;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only Delay and SeenOnce are saved; the trail and the timers start fresh after a load.
        tag.m_128405_("Delay", delay);
        tag.m_128379_("SeenOnce", seenOnce);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A stored delay is kept within DELAY_MIN to DELAY_MAX; without the key, DELAY_START
        // stays.
        if (tag.m_128441_("Delay")) delay = Mth.m_14045_(tag.m_128451_("Delay"), DELAY_MIN, DELAY_MAX);
        seenOnce = tag.m_128471_("SeenOnce");
        // Any loaded state other than WATCHED becomes IDLE, so a reload in the middle of REACH
        // never resumes a grasp.
        if (actorState() != WATCHED) setActorState(IDLE);
    }
}
