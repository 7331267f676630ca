/*
 * Runs one vendor actor per player on the server: trySpawn places him out of the player's view,
 * and each tick the brain checks that the owner is still near, tracks the owner's running speed,
 * plays the melody and passes control to the tick method for the current actor state. WANDER leads
 * to WATCH or OFFER, and any of the three leads to CHASE when the owner runs in view. CHASE turns
 * to REACH when his hand point nears the player and to WATCH when heat runs out, and OFFER or a
 * catch made outside a set ends in LEAVE, which ends with his removal. Heat, shared by chase,
 * reach and the melody, grows while the owner keeps running in view. Speeds are kept in blocks per
 * second and turned into navigation modifiers by mod().
 */
package com.taltanex.entity.vendor;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Vendor: an ice-cream man who appears out of the player's sight, plays his melody while he
 * wanders the streets, holds an offer out to an empty-handed player and chases one who runs.
 */
public class VendorEntity extends UsActor {

    /** Actor states. */
    public static final int WANDER = 0, WATCH = 1, OFFER = 2, CHASE = 3, REACH = 4, LEAVE = 5;
    /**
     * Named one-shot actions; the brain triggers ring from watch and chase, and flinch from the
     * owner's hits.
     */
    private static final String[] ACTIONS = {"ring", "flinch"};

    /**
     * Vertical offsets ground() tries in order, nearest first and upward before downward, covering
     * four blocks either side of the given height.
     */
    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3, 4, -4};
    /**
     * mod() divides by BASE, so a modifier times BASE always equals sqrt(bps / 58.5) whatever BASE
     * is.
     */
    private static final double BASE = 0.2;
    /**
     * Walking pace in blocks per second, used by wander, leave and as the floor of chase speed.
     */
    private static final double WALK_BPS = 1.12;
    /**
     * Stride rate reported for animation once he moves faster than 2 blocks per second.
     */
    private static final double HURRY_BPS = 3.49;
    /**
     * Melody interval at pitch 1; melody() divides it by pitch, so a higher tune also repeats
     * sooner.
     */
    private static final int MELODY_TICKS = 96;
    /** The offer beat, in state ticks; the offer ends at {@link #OFFER_END}. */
    private static final int OFFER_BEAT = 125;
    /**
     * At 20 ticks per second the offer lasts about 9.3 seconds; the melody stays silent in offer
     * from tick 3 until then.
     */
    private static final int OFFER_END = 186;
    /** The reach: a catch is possible from REACH_FROM to REACH_TO, and the reach ends at REACH_END. */
    private static final int REACH_FROM = 25, REACH_TO = 31, REACH_END = 42;
    /**
     * The hand point sits 1.35 blocks ahead along his yaw and 1.8 up from his feet; handTo()
     * measures from there.
     */
    private static final double HAND_AHEAD = 1.35, HAND_UP = 1.8;

    /**
     * Current wander destination; null makes the next 20-tick step call pickStreet(), and it is
     * cleared when reached, on chase and on leaving watch.
     */
    @Nullable private BlockPos target;
    /**
     * Chase intensity from 0 to 1; it sets chase speed and melody pitch and tempo, and is dropped
     * to 0 when a chase ends and on load.
     */
    private float heat;
    /**
     * Entity tick of the last passing seenBy check, sampled every 10 ticks; the brain removes him
     * when it grows stale.
     */
    private int lastSeen;
    /**
     * Entity tick before which no melody plays; startChase and the end of an offer pull it
     * forward.
     */
    private int nextMelody;
    /**
     * How long watch lasts before returning to wander; each entry into watch draws a new random
     * span.
     */
    private int watchFor = 160;
    /**
     * Ticks left before another reach; counted down each brain tick and set to 30 when a reach
     * ends.
     */
    private int reachCooldown;
    /**
     * Countdown to the next bell, advanced only on watch ticks within 8 blocks of the owner.
     */
    private int nextRing = 200;
    /**
     * Set once a catch happens; from then on the melody never plays.
     */
    private boolean caught;

    /**
     * Owner position from the previous brain tick; NaN means no sample yet, so trackRun skips the
     * first speed reading.
     */
    private double lastPx = Double.NaN, lastPz;
    /**
     * Smoothed owner horizontal speed in blocks per second, updated by trackRun.
     */
    private double runSpeed;

    public VendorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    /**
     * One attribute is set to BASE, the value mod() divides by.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                        .m_22268_(Attributes.f_22276_, 40.0)
                        .m_22268_(Attributes.f_22279_, BASE)
                        .m_22268_(Attributes.f_22277_, 64.0)
                        .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // Only a float goal is registered; all other movement comes from navigation calls in the
        // state tick methods.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "vendor"; }
    @Override protected String[] actions() { return ACTIONS; }
    /**
     * He turns faster during chase and reach, 7 rather than 3, so he can keep facing a fleeing
     * player.
     */
    @Override protected float maxBodyTurn() {
        int s = actorState();
        return s == CHASE || s == REACH ? 7.0F : 3.0F;
    }
    @Override protected int headLagTicks() { return 4; }
    @Override protected double renderReach() { return 96.0; }

    private double speedBps() {
        // Horizontal distance from the previous-tick coordinates times 20 ticks per second; 0.1
        // blocks in one tick reads as 2 blocks per second.
        double dx = this.m_20185_() - this.f_19854_, dz = this.m_20189_() - this.f_19856_;
        return Math.sqrt(dx * dx + dz * dz) * 20.0;
    }
    /**
     * Above 2 blocks per second the stride uses the hurry rate, matching the hurry loop picked in
     * mainAnimation.
     */
    @Override protected double strideBlocksPerSecond() { return speedBps() > 2.0 ? HURRY_BPS : WALK_BPS; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // Offer and reach hold their pose; every other state picks a gait loop only while moving.
        return switch (actorState()) {
            case OFFER -> hold("offer");
            case REACH -> hold("reach");
            case WATCH -> loop("watch");
            default -> {
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    // Chase always uses the hurry loop while moving, even below 2 blocks per
                    // second.
                    boolean hurry = actorState() == CHASE || speedBps() > 2.0;
                    yield loop(hurry ? "hurry" : "push");
                }
                // Standing still mid-chase shows the watch loop rather than idle.
                yield actorState() == CHASE ? loop("watch") : loop("idle");
            }
        };
    }

    /**
     * Turns blocks per second into a navigation speed modifier: walking 1.12 gives sqrt(1.12 /
     * 58.5) / 0.2, about 0.69, and a full-heat chase at 6.32 gives about 1.64.
     */
    private static double mod(double bps) { return Math.sqrt(bps / 58.5) / BASE; }

    /** One vendor at a time: it is an event, not a crowd. */
    public static int wanted() { return 1; }

    // =====================================================================
    // Spawn placement - behind the player or out of their sight
    // =====================================================================

    /** Places the vendor 16-40 blocks from the player under open sky, behind the player or
     *  hidden from their eyes, preferring a street. Fails if the player already has a vendor
     *  nearby. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource rng) {
        if (player.m_5833_()) return false;
        // One vendor per owner: any vendor carrying this owner's id inside the owner's box grown
        // by 128 blocks blocks the spawn.
        if (!level.m_6443_(VendorEntity.class, player.m_20191_().m_82400_(128),
                v -> player.m_20148_().equals(v.ownerId())).isEmpty()) return false;
        SetGenerator gen = Sets.generator(level);
        Vec3 eye = player.m_146892_();
        Vec3 back = player.m_20252_(1.0F);
        BlockPos spot = null; // the first fitting street spot wins
        BlockPos open = null; // the first fitting spot off the street
        // Up to 24 random tries at any angle, 16 to 40 blocks out, ending early at the first
        // street spot.
        for (int i = 0; i < 24 && spot == null; i++) {
            double ang = rng.m_188500_() * Math.PI * 2;
            double dist = 16 + rng.m_188500_() * 24;
            // ground() searches only four blocks up and down from the player's own height, so
            // spots on a very different level are skipped.
            BlockPos at = ground(level, Mth.m_14107_(player.m_20185_() + Math.cos(ang) * dist), Mth.m_14107_(player.m_20186_()),
                    Mth.m_14107_(player.m_20189_() + Math.sin(ang) * dist));
            // A spot needs a clear 3x3 footprint and open sky from three blocks above it.
            if (at == null || !roomy(level, at) || !openSky(level, at.m_6630_(3))) continue;
            Vec3 body = Vec3.m_82539_(at);
            // Dot product of back with the unit direction from the eye to a point 1.5 above the
            // spot; below 0.2 means more than about 78 degrees off that vector.
            boolean atBack = back.m_82526_(body.m_82520_(0, 1.5, 0).m_82546_(eye).m_82541_()) < 0.2;
            boolean hidden = !clear(level, player, eye, body.m_82520_(0, 1, 0))
                    && !clear(level, player, eye, body.m_82520_(0, 2.8, 0)); // both chest and head height blocked
            // Either test is enough; a street spot wins at once, otherwise the first off-street
            // spot is kept.
            if (atBack || hidden) {
                if (street(level, gen, at)) spot = at;
                else if (open == null) open = at;
            }
        }
        // Without a street spot in the 24 tries, the first off-street spot is used.
        if (spot == null) spot = open;
        if (spot == null) return false;
        VendorEntity v = ModEntities.VENDOR.get().m_20615_(level);
        // Spawning fails quietly if the entity type cannot create an instance.
        if (v == null) return false;
        Vec3 fp = Vec3.m_82539_(spot);
        // He is placed facing the player, and the same yaw goes to lockYaw.
        float yaw = yawTo(fp, player.m_20182_());
        v.m_7678_(fp.f_82479_, fp.f_82480_, fp.f_82481_, yaw, 0);
        v.lockYaw(yaw);
        // The owner set here is what the brain, the spawn guard and hit handling compare against.
        v.setOwner(player);
        v.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
        v.setActorState(WANDER);
        level.m_7967_(v);
        Notes.writeQuietly(player, LedgerData.of(player),
                "An ice-cream tune, a few streets over. There is no van on this street. There never was.");
        return true;
    }

    // =====================================================================
    // Brain - server side, per tick
    // =====================================================================

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Everything below runs only on a server level.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer player = ownerPlayer();
        // He is removed when the owner is gone, in another level or over 96 blocks away; comparing
        // squared distance avoids a square root.
        if (player == null || player.m_9236_() != level || m_20280_(player) > 96.0 * 96.0) { m_146870_(); return; }
        SetGenerator gen = Sets.generator(level);
        // Inside a set he is also removed once below the layout's fall limit.
        if (gen != null && m_20186_() < gen.layout.fallLimit()) { m_146870_(); return; }
        // Speed tracking runs every tick before the state code, so running() reads a current
        // average.
        trackRun(player);
        if (f_19797_ % 10 == 0 && seenBy(player, 64.0, 0.5)) lastSeen = f_19797_;
        int s = actorState();
        int unseen = f_19797_ - lastSeen;
        // long unseen: he goes. A vendor mid-chase or mid-reach is exempt
        if (s != CHASE && s != REACH && (unseen > 3600 || (f_19797_ > 12000 && unseen > 200))) {
            m_146870_();
            return;
        }
        // The cooldown counts down in every state, not only chase.
        if (reachCooldown > 0) reachCooldown--;
        // When any of the three owner checks fails, open is false and chase and reach fall back to
        // watch.
        boolean open = !player.m_7500_() && !player.m_5833_() && player.m_6084_();
        // running is true only when open is, so every chase started from it also respects those
        // checks.
        boolean running = open && running(player);
        // The melody reads the state before the state tick runs, so a change made this tick alters
        // its pitch only from the next tick.
        melody(level, player);
        switch (s) {
            // Wander, watch and offer receive running in their parameter named open.
            case WANDER -> wanderTick(level, player, gen, running);
            case WATCH -> watchTick(level, player, running);
            case OFFER -> offerTick(level, player, running);
            case CHASE -> chaseTick(level, player, open, running);
            case REACH -> reachTick(level, player, open);
            case LEAVE -> leaveTick(level, player);
            default -> {}
        }
    }

    private void trackRun(ServerPlayer player) {
        if (!Double.isNaN(lastPx)) {
            double dx = player.m_20185_() - lastPx, dz = player.m_20189_() - lastPz;
            // Per-tick horizontal step times 20, capped at 20 blocks per second so a single large
            // jump cannot spike the average.
            double bps = Math.min(20.0, Math.sqrt(dx * dx + dz * dz) * 20.0);
            // Exponential average with weight 0.2: starting from 0 at a steady 5.6 blocks per
            // second, it passes the 4.9 running threshold after 10 ticks.
            runSpeed = runSpeed * 0.8 + bps * 0.2;
        }
        lastPx = player.m_20185_();
        lastPz = player.m_20189_();
    }

    private boolean running(ServerPlayer player) {
        // These three owner conditions rule out running whatever the speed.
        if (player.m_20159_() || player.m_21255_() || player.m_150110_().f_35935_) return false;
        // Either the owner flag checked first or a smoothed speed above 4.9 counts as running.
        return player.m_20142_() || runSpeed > 4.9;
    }

    /** Empty-handed means both hands. */
    private static boolean emptyHanded(Player player) {
        return player.m_21205_().m_41619_() && player.m_21206_().m_41619_();
    }

    // =====================================================================
    // The melody - plays from the vendor, faster and higher with heat while he chases.
    // Stops while he offers.
    // =====================================================================

    private void melody(ServerLevel level, ServerPlayer player) {
        int s = actorState();
        // During an offer the tune is silent from state tick 3 to 185; ticks 0 to 2 still let a
        // due note play.
        if (s == OFFER && stateTicks > 2 && stateTicks < OFFER_END) return;
        if (caught || f_19797_ < nextMelody) return;
        // Pitch rises with heat only in chase and reach: heat 1 gives 1.45.
        float pitch = s == CHASE || s == REACH ? 1.0F + heat * 0.45F : 1.0F;
        level.m_6263_(null, m_20185_(), m_20186_() + 1.6, m_20189_(), ModSounds.get("vendor.melody"),
                SoundSource.HOSTILE, 4.0F, pitch);
        // The next play is MELODY_TICKS over pitch, rounded up: 96 ticks at pitch 1, 67 at pitch
        // 1.45.
        nextMelody = f_19797_ + Mth.m_14167_(MELODY_TICKS / pitch);
    }

    // =====================================================================
    // Wander - street to street near the player, until he notices them
    // =====================================================================

    private void wanderTick(ServerLevel level, ServerPlayer player, @Nullable SetGenerator gen, boolean open) {
        double d = m_20270_(player);
        // open holds the running flag here; a runner within 28 blocks he can see starts a chase
        // with heat at least 0.27.
        if (open && d < 28 && canSeePlayer(player, 28)) { startChase(0.27F); return; }
        if (offerable(player, d)) { startOffer(); return; }
        // Watch starts at once inside 2.6 blocks; otherwise, after 100 ticks of wandering and
        // within 12 blocks, a 1-in-8 roll every 20 ticks plus sight decides.
        if (d < 2.6 || (stateTicks > 100 && d < 12 && f_19797_ % 20 == 0
                && f_19796_.m_188503_(8) == 0 && canSeePlayer(player, 12))) {
            // too close, or he noticed the player: stop and watch
            this.m_21573_().m_26573_();
            // Watch lasts 140 to 319 ticks.
            watchFor = 140 + f_19796_.m_188503_(180);
            setActorState(WATCH);
            return;
        }
        // Path work happens only every 20 state ticks.
        if (stateTicks % 20 != 0) return;
        // A new street is picked when none is set, when navigation reports done, or every 400
        // ticks.
        if (target == null || this.m_21573_().m_26571_() || stateTicks % 400 == 0) {
            target = pickStreet(level, gen, player);
        }
        if (target != null) {
            Vec3 tp = Vec3.m_82539_(target);
            // Within about 1.58 blocks (2.5 squared) the target counts as reached and is cleared,
            // so the next 20-tick step picks another.
            if (m_20238_(tp) < 2.5) target = null;
            else this.m_21573_().m_26519_(tp.f_82479_, tp.f_82480_, tp.f_82481_, mod(WALK_BPS));
        }
    }

    // =====================================================================
    // Watch - the bell rings close by, then again
    // =====================================================================

    private void watchTick(ServerLevel level, ServerPlayer player, boolean open) {
        // Navigation is stopped every tick so he stays put while watching.
        this.m_21573_().m_26573_();
        faceTowards(player.m_20182_(), 2f);
        double d = m_20270_(player);
        // open is the running flag here too, as in wander.
        if (open && d < 28 && canSeePlayer(player, 28)) { startChase(0.27f); return; }
        if (offerable(player, d)) { startOffer(); return; }
        // After a ring the countdown resets to 160 to 319 close-range ticks.
        if (d < 8 && --nextRing <= 0) {
            nextRing = 160 + f_19796_.m_188503_(160);
            action("ring");
        }
        // Watch ends after watchFor ticks, but not while the owner stands within 2.8 blocks.
        if (stateTicks > watchFor && d > 2.8) { target = null; setActorState(WANDER); }
    }

    /** The offer is for an empty-handed player within arm's reach, at about his height and
     *  not running. */
    private boolean offerable(ServerPlayer player, double d) {
        // Every condition must hold: under 4 blocks, the owner check, both hands empty, not
        // running, less than 2 blocks of height difference and in sight within 5.
        return d < 4 && !player.m_5833_() && emptyHanded(player)
                && !running(player) && Math.abs(player.m_20186_() - this.m_20186_()) < 2 && canSeePlayer(player, 5);
    }

    // =====================================================================
    // Offer - he stands and holds it out; running breaks it into a chase
    // =====================================================================

    private void startOffer() {
        // Stopping navigation first leaves him standing for the offer pose.
        this.m_21573_().m_26573_();
        setActorState(OFFER);
    }

    private void offerTick(ServerLevel level, ServerPlayer player, boolean open) {
        this.m_21573_().m_26573_();
        // He turns toward the owner only until the beat, then holds his heading.
        if (stateTicks < OFFER_BEAT) faceTowards(player.m_20182_(), 3);
        // Running breaks the offer into a chase with heat at least 0.45, but only before tick 119;
        // after that running is ignored.
        if (open && stateTicks < OFFER_BEAT - 6) { startChase(0.45f); return; }
        // The sting fires on tick 125 exactly, and only if the owner is within 6 blocks.
        if (stateTicks == OFFER_BEAT && m_20270_(player) < 6) Director.sting(player);
        if (stateTicks >= OFFER_END) {
            Notes.writeQuietly(player, LedgerData.of(player),
                    "Subject was offered an ice cream. Subject did not take it. It was not for them.");
            nextMelody = f_19797_; // the melody resumes at once
            setActorState(LEAVE);
        }
    }

    // =====================================================================
    // Chase - heat rises while the player runs in view and fades otherwise
    // =====================================================================

    private void startChase(float floor) {
        // Heat never drops on entry: a chase begun at heat 0.6 keeps 0.6 even with floor 0.27.
        heat = Math.max(heat, floor);
        target = null;
        action("ring");
        // The melody becomes due within 10 ticks, or stays sooner if it already was.
        nextMelody = Math.min(nextMelody, f_19797_ + 10);
        setActorState(CHASE);
    }

    /**
     * Heat 0 gives 1.12, heat 0.27 about 2.52 and heat 1 gives 6.32 blocks per second.
     */
    private double chaseBps() { return WALK_BPS + heat * 5.2; }

    private void chaseTick(ServerLevel level, ServerPlayer player, boolean open, boolean running) {
        double d = m_20270_(player);
        // Within 10 blocks he always counts as seeing; farther out only the 5-tick sight check
        // counts, so heat can rise there at most one tick in five.
        boolean visible = d < 10 || (f_19797_ % 5 == 0 && canSeePlayer(player, 40));
        // Heat rises 0.0025 a tick: from 0.27 to 1 takes about 292 rising ticks.
        if (open && running && visible) heat = Math.min(1f, heat + 0.0025f);
        else heat -= stateTicks > 1800 ? 0.02f : 0.006f; // after 90 seconds of chase, heat fades faster
        // At 0.006 a tick, heat 0.27 is gone in 45 ticks; that or a failed owner check ends the
        // chase in watch for 100 to 199 ticks.
        if (heat <= 0f || !open) {
            heat = 0f;
            this.m_21573_().m_26573_();
            watchFor = 100 + f_19796_.m_188503_(100);
            setActorState(WATCH);
            return;
        }
        // A full path to the player is rebuilt every 5 ticks; in between only the speed is updated
        // as heat changes.
        if (stateTicks % 5 == 0) this.m_21573_().m_5624_(player, mod(chaseBps()));
        else this.m_21573_().m_26517_(mod(chaseBps()));
        // A reach starts once the hand point is within 1.7 blocks and the cooldown has run out.
        if (open && reachCooldown == 0 && handTo(player) < 1.7) setActorState(REACH);
    }

    // =====================================================================
    // Reach - his hand goes out; touching the player in the window catches them
    // =====================================================================

    private void reachTick(ServerLevel level, ServerPlayer player, boolean open) {
        faceTowards(player.m_20182_(), 6);
        // He keeps closing in at 55 percent of chase speed while the arm is out.
        if (stateTicks % 5 == 0) this.m_21573_().m_5624_(player, mod(chaseBps()) * 0.55);
        // Only ticks 25 to 31 can catch, and only with the hand within 0.9 of the player's box.
        if (open && stateTicks >= REACH_FROM && stateTicks <= REACH_TO && handTo(player) < 0.9) {
            catchSubject(level, player);
            return;
        }
        if (stateTicks >= REACH_END) {
            reachCooldown = 30; // 1.5s before he can reach again
            // The next reach can start no sooner than 30 ticks after this one ends; a failed owner
            // check sends him to watch instead of chase.
            setActorState(open ? CHASE : WATCH);
        }
    }

    /** Where his hand is: ahead of him, up at head height. */
    private Vec3 handPoint() {
        // Pitch 0 keeps the direction horizontal, so the hand stays 1.8 up wherever he looks.
        Vec3 look = Vec3.m_82498_(0, m_146908_());
        return m_20182_().m_82549_(look.m_82490_(HAND_AHEAD)).m_82520_(0, HAND_UP, 0);
    }

    private double handTo(Player player) {
        Vec3 hand = handPoint();
        AABB box = player.m_20191_();
        // Clamping the hand to the player's box gives the nearest box point; the distance is 0
        // when the hand is inside the box.
        double cx = Mth.m_14008_(hand.f_82479_, box.f_82288_, box.f_82291_);
        double cy = Mth.m_14008_(hand.f_82480_, box.f_82289_, box.f_82292_);
        double cz = Mth.m_14008_(hand.f_82481_, box.f_82290_, box.f_82293_);
        return hand.m_82554_(new Vec3(cx, cy, cz));
    }

    private void catchSubject(ServerLevel level, ServerPlayer player) {
        // caught is set first, so the melody stops whichever branch follows.
        caught = true;
        this.m_21573_().m_26573_();
        Notes.writeQuietly(player, LedgerData.of(player), "Subject ran from the Vendor. The Vendor caught up.");
        // In a set, with the owner passing both checks, the jumpscare takes over and the state is
        // left unchanged; otherwise he deals 6 damage and leaves.
        if (Sets.generator(level) != null && !player.m_7500_() && !player.m_5833_()) {
            Jumpscare.caught(player, this);
        } else {
            UsDamage.hurt(player, UsDamage.OUTPERFORMED, 6, this);
            setActorState(LEAVE);
        }
    }

    // =====================================================================
    // Leave - he walks away from the player and goes once out of sight
    // =====================================================================

    private void leaveTick(ServerLevel level, ServerPlayer player) {
        // Every 40 ticks he paths 20 blocks straight away from the player on the horizontal plane.
        if (stateTicks % 40 == 0) {
            Vec3 away = this.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1);
            // When he stands on the player's column the away vector is near zero, so his facing is
            // used instead of normalising it.
            away = away.m_82556_() < 1.0E-4 ? Vec3.m_82498_(0, m_146908_()) : away.m_82541_();
            Vec3 dest = m_20182_().m_82549_(away.m_82490_(20));
            this.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, mod(WALK_BPS));
        }
        // After 100 ticks he goes on a 20-tick check once the player is over 24 blocks away and no
        // longer sees him; after 1200 ticks he goes regardless.
        if ((stateTicks > 100 && stateTicks % 20 == 0 && m_20270_(player) > 24
                && !seenBy(player, 96, 0.3)) || stateTicks > 1200) m_146870_();
    }

    // =====================================================================
    // Hits - only damage that bypasses invulnerability hurts him; the owner's hits make him
    // flinch and give chase
    // =====================================================================

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only such damage takes the normal path; every other source returns false below.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // Only hits on the server side whose attacker is the owner get a reaction.
        if (!m_9236_().m_5776_() && source.m_7639_() instanceof ServerPlayer who
                && who.m_20148_().equals(ownerId())) {
            action("flinch");
            int s = actorState();
            // A hit starts a chase with heat at least 0.5 only from wander, watch or leave; offer,
            // chase and reach are left as they are.
            if (!who.m_7500_() && !who.m_5833_() && (s == WANDER || s == WATCH || s == LEAVE)) startChase(0.5f);
        }
        return false;
    }

    // =====================================================================
    // Physics - not pushable, no fall damage, silent steps
    // =====================================================================

    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity other) {}
    @Override public boolean m_142535_(float distance, float mult, DamageSource source) { return false; }
    @Override protected void m_7355_(BlockPos pos, BlockState state) {}

    // =====================================================================
    // Movement - picks street spots near the player
    // =====================================================================

    @Nullable
    private BlockPos pickStreet(ServerLevel level, @Nullable SetGenerator gen, ServerPlayer player) {
        // Street spots win; otherwise the first roomy off-street spot of the 12 tries is returned,
        // or null if none was roomy.
        BlockPos fallback = null;
        for (int i = 0; i < 12; i++) {
            double ang = f_19796_.m_188500_() * Math.PI * 2;
            // Targets lie 6 to 16 blocks from the player, closer than spawn spots.
            double dist = 6 + f_19796_.m_188500_() * 10;
            BlockPos at = ground(level, Mth.m_14107_(player.m_20185_() + Math.cos(ang) * dist),
                    Mth.m_14107_(player.m_20186_()), Mth.m_14107_(player.m_20189_() + Math.sin(ang) * dist));
            if (at == null || !roomy(level, at)) continue;
            if (street(level, gen, at)) return at;
            if (fallback == null) fallback = at;
        }
        return fallback;
    }

    /** Street = the set's floor blocks under the spot, or a fixed set of paving blocks outside
     *  a set. */
    private static boolean street(ServerLevel level, @Nullable SetGenerator gen, BlockPos at) {
        BlockState under = level.m_8055_(at.m_7495_());
        if (gen == null) return under.m_60713_(Blocks.f_152481_) || under.m_60713_(Blocks.f_50497_)
                || under.m_60713_(Blocks.f_50498_);
        // Inside a set, the spec's floor and floor2 blocks count, with fixed defaults where the
        // spec lacks them, plus one fixed block.
        return under.m_60713_(gen.spec.block("floor", Blocks.f_50497_.m_49966_()).m_60734_())
            || under.m_60713_(gen.spec.block("floor2", Blocks.f_50498_.m_49966_()).m_60734_())
            || under.m_60713_(Blocks.f_50542_);
    }

    /** Open to the sky above p; in a set the cap every column gets at Layout.CEILING counts as the sky. */
    private static boolean openSky(ServerLevel level, BlockPos p) {
        if (!Sets.isSet(level)) return level.m_45527_(p);
        // Every block from p up to just below Layout.CEILING must have an empty collision shape.
        for (BlockPos q = p; q.m_123342_() < Layout.CEILING; q = q.m_7494_())
            if (!level.m_8055_(q).m_60812_(level, q).m_83281_()) return false;
        return true;
    }

    private static boolean roomy(ServerLevel level, BlockPos at) {
        // Checks the 3x3 square at foot level and the single centre block two above.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos q = at.m_7918_(x, 0, z);
            if (!level.m_8055_(q).m_60812_(level, q).m_83281_()) return false;
        }
        return level.m_8055_(at.m_6630_(2)).m_60812_(level, at.m_6630_(2)).m_83281_();
    }

    @Nullable
    private static BlockPos ground(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy : DY) {
            m.m_122178_(x, y + dy, z);
            // The mutable position is reused across tries, so the hit is returned as an immutable
            // copy.
            if (Transfer.standable(level, m)) return m.m_7949_();
        }
        return null;
    }

    private static boolean clear(ServerLevel level, Entity by, Vec3 from, Vec3 to) {
        // Uses visual block shapes and ignores fluids; only a miss counts as a clear line.
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, by));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_, dz = to.f_82481_ - from.f_82481_;
        // Degrees from atan2 minus 90: a target due +z gives atan2(1, 0) = 90, so yaw 0, and one
        // due +x gives -90.
        return (float) (Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90F;
    }

    // =====================================================================
    // Persistence - heat is written, but a loaded vendor starts calm and wandering
    // =====================================================================

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Heat is saved even though loading resets it to 0.
        tag.m_128350_("Heat", heat);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        heat = 0f;
        int s = actorState();
        // A loaded vendor always starts at heat 0, and every state other than wander and leave
        // falls back to wander.
        if (s == CHASE || s == REACH || s == OFFER || s == WATCH) setActorState(WANDER);
        // lastSeen is reset, so the unseen span counts from tick 0 after loading.
        lastSeen = 0;
    }
}
