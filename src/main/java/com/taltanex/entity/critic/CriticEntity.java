package com.taltanex.entity.critic;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Critic — a GeckoLib actor riding on {@code UsActor}.
 *
 * <p>Before act 3 it stands far off around dusk and watches the player; a long stare or walking
 * up to it makes it leave. From act 3 on it stalks the player at night from behind and strikes
 * when left unwatched at close range. Either way it writes a review into the player's notes when
 * it goes. Both forms share the class; {@link #act} decides the performance.
 */
public class CriticEntity extends UsActor {

    // postures, stored in the actor state
    public static final int WATCH = 0;
    public static final int REGARD = 1;
    /** The closing walk toward the player. */
    public static final int CREEP = 2;
    /** Standing still while the player looks at it. */
    public static final int POSE = 3;
    /** Winding up for the strike. */
    public static final int RAISE = 4;
    /** The swing. */
    public static final int STRIKE = 5;
    public static final int LEAVING = 6;

    /** One-shot action clips. */
    private static final String[] ACTIONS = {"notice", "strike", "close"};

    // walk animation stride, in blocks per second
    private static final double WALK_STRIDE = 0.63;

    @Nullable private CriticReview.Snapshot snap;
    /** Below 3 it watches, from 3 on it stalks. */
    private int act;
    private String night = "";
    /** Ticks before it leaves on its own. */
    private int lifetime = 1600;
    /** Dot of the player's look toward the body, or -1 when it cannot be seen. Updated every other tick. */
    private double gaze = -1;
    private int seenTicks;
    private int unseenTicks;
    private int stared;
    private int nearUnseen;
    private int raiseTimer;
    private int strikeIn = -1;
    private boolean noticed;
    private boolean reviewed;
    private boolean struck;

    public CriticEntity(final EntityType<? extends PathfinderMob> t, final Level level) {
        super(t, level);
        m_274367_(1.1F); // step height
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.105)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    // ======================= AI =======================

    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    // ======================= the rig =======================

    @Override protected String animPrefix() { return "critic"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return actorState() == RAISE || actorState() == STRIKE ? 6.0F : 2.5F; }
    @Override protected int headLagTicks() { return 6; } // the eyes arrive a breath late
    @Override protected double strideBlocksPerSecond() { return WALK_STRIDE; }
    @Override protected double renderReach() { return 160.0; }

    /** Cannot be pushed. */
    @Override public boolean m_6094_() { return false; }
    // ======================= animations =======================

    @Override
    protected RawAnimation mainAnimation(final AnimationState<UsActor> a) {
        final int s = actorState();
        if (s == WATCH) return loop("idle");
        // raise and swing hold the raised pose
        if (s == RAISE || s == STRIKE) return hold("raise");
        if (s == CREEP && movingHorizontally()) { a.getController().setAnimationSpeed(gaitSpeed()); return loop("walk"); }
        return loop("regard");
    }

    // ======================= scheduling =======================

    /** Checked periodically per player; spawns at most one Critic per owner, and each kind at most
     *  once per day. Its review is written when it leaves. */
    public static void schedule(final ServerPlayer p, final PlayerLedger led, final int act) {
        // Runs only every 60th player tick, and never for creative, spectating or sleeping
        // players; act 0 spawns nothing.
        if (act < 1 || p.f_19797_ % 60 != 0 || p.m_7500_() || p.m_5833_() || p.m_5803_()) return;
        final ServerLevel level = p.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return; // Overworld only
        // t is the time of day in 0..23999 and day counts whole days, so a world time of 50000
        // gives day 2 and t 2000; the day number keys the once-per-day records.
        final long t = level.m_46468_() % 24000L, day = level.m_46468_() / 24000L;
        final String key = Long.toString(day);

        if (act >= 3) {
            // the stalker: night window, once per day
            if (t < 13000L || t > 22000L
                    || led.hasObserved("critic_stalk", key)
                    || p.m_217043_().m_188503_(20) != 0) return;
        } else {
            // the watcher: dusk window, once per day
            if (t < 11500L || t > 13200L
                    || led.hasObserved("critic", key)
                    || p.m_217043_().m_188503_(12) != 0) return;
            // a seeded per-day roll; a miss uses up the day
            final float sparePass = act >= 2 ? 0.65f : 0.4f;
            // The roll is seeded from the day and the player's id, so every check on the same day
            // gives the same result; a miss marks the day observed and no more rolls happen until
            // the next day.
            if (new Random(day * 31L + p.m_20148_().getLeastSignificantBits())
                    .nextFloat() > sparePass) {
                led.observe("critic", key);
                return;
            }
        }

        // one alive at a time per owner
        if (!level.m_6443_(CriticEntity.class, p.m_20191_().m_82400_(192.0),
                e -> p.m_20148_().equals(e.ownerId())).isEmpty()) return;

        // The day is recorded only when a Critic was actually placed, so a failed search lets a
        // later check in the same window try again.
        final boolean ok = act >= 3 ? spawnStalker(level, p, led, key) : spawnWatcher(level, p, led);
        if (ok) led.observe(act >= 3 ? "critic_stalk" : "critic", key);
    }

    /** Loaded, dry, standing on a solid top face, with three blocks of empty space from the given
     *  position up. */
    private static boolean tallEnough(final ServerLevel level, final BlockPos pos) {
        if (!level.m_46749_(pos) || !level.m_6425_(pos).m_76178_()) return false;
        final BlockPos below = pos.m_7495_();
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) return false;
        for (int h = 0; h < 3; h++)
            if (!level.m_8055_(pos.m_6630_(h)).m_60812_(level, pos.m_6630_(h)).m_83281_()) return false;
        return true;
    }

    /** Whether the point lies roughly in front of the player's view, or within a block of the eyes. */
    private static boolean inView(final ServerPlayer p, final Vec3 at) {
        final Vec3 to = at.m_82546_(p.m_146892_());
        return to.m_82556_() < 1.0 || p.m_20252_(1.0F).m_82526_(to.m_82541_()) > 0.3;
    }

    /** The watcher: a surface spot between 24 and 96 blocks out, within sight range and out of the
     *  player's view; of twenty random tries, higher ground and a clear line to the player's eyes
     *  score best. */
    private static boolean spawnWatcher(final ServerLevel level, final ServerPlayer p, final PlayerLedger led) {
        final int hi = Math.min(96, Net.sightRange(p));
        // lo stays 16 below hi and at most 48; a sight range under 40 makes lo fall below 24, and
        // no watcher is spawned.
        final int lo = Math.min(48, hi - 16);
        if (lo < 24) return false;
        BlockPos best = null; double bestScore = -1E9;
        for (int i = 0; i < 20; i++) {
            final double a = p.m_217043_().m_188500_() * Math.PI * 2;
            final double d = lo + p.m_217043_().m_188500_() * (hi - lo);
            final int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * d);
            final int z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * d);
            final BlockPos col = new BlockPos(x, 0, z);
            if (!level.m_46749_(col)) continue;
            final BlockPos topper = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col);
            if (!tallEnough(level, topper)) continue;
            final Vec3 head = Vec3.m_82539_(topper).m_82520_(0, 2.6, 0);
            if (inView(p, head)) continue; // never appears where the player is looking
            // Height above the player counts for the spot, with up to 3 of random jitter so equal
            // heights don't always favour the first try.
            final double cost = topper.m_123342_() - p.m_20186_() + p.m_217043_().m_188500_() * 3.0;
            final boolean unobstructed = level.m_45547_(new ClipContext(head,
                    p.m_146892_(), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
            // A clear line adds 14, so a visible spot wins over one up to about 14 blocks higher
            // that is hidden.
            final double score = cost + (unobstructed ? 14 : 0);
            if (score > bestScore) { bestScore = score; best = topper; }
        }
        if (best == null) return false;
        final CriticEntity c = create(level, p, led, best, 1);
        if (c == null) return false;
        c.lifetime = 1200 + p.m_217043_().m_188503_(1200);
        c.setActorState(WATCH);
        level.m_7967_(c);
        return true;
    }

    /** The stalker: placed behind the player, closer with every night it has already stalked. */
    private static boolean spawnStalker(final ServerLevel level, final ServerPlayer p, final PlayerLedger led,
                                        final String key) {
        // the distance tightens as the nights accumulate
        final Set<String> nights = led.observed.get("critic_nights");
        final int n = nights == null ? 0 : nights.size();
        // Each recorded night takes 8 blocks off, down to a floor of 12, plus up to 6 at random:
        // 46 to 52 on the first night, 30 to 36 after two, 12 to 18 from five on.
        final double r = Math.max(12, 46 - 8 * n) + p.m_217043_().m_188500_() * 6;
        final BlockPos spot = behind(level, p, r, 10);
        if (spot == null) return false;
        final CriticEntity c = create(level, p, led, spot, 3);
        if (c == null) return false;
        c.night = key;
        c.lifetime = 3600;
        c.setActorState(CREEP);
        level.m_7967_(c);
        Notes.writeQuietly(p, led, "The Critic has moved its seat. " + Math.round(r) + " blocks.");
        return true;
    }

    /** A standing spot about {@code r} blocks behind the player, within a 140° cone, searched up
     *  and down by at most {@code climb} blocks, and out of the player's view. */
    @Nullable
    private static BlockPos behind(final ServerLevel level, final ServerPlayer p,
                                   final double r, final int climb) {
        // Reversing x and z gives the horizontal direction behind the player; looking straight up
        // or down leaves almost nothing, so +x is used then.
        Vec3 back = p.m_20252_(1.0F).m_82542_(-1, 0, -1);
        if (back.m_82556_() < 1.0E-4) back = new Vec3(1, 0, 0);
        back = back.m_82541_();
        for (int i = 0; i < 16; i++) {
            // A random angle within ±70° of straight behind, applied as a rotation in the x/z
            // plane.
            final double spread = (p.m_217043_().m_188500_() - 0.5) * Math.toRadians(140);
            final Vec3 dir = new Vec3(back.f_82479_ * Math.cos(spread) - back.f_82481_ * Math.sin(spread),
                    0, back.f_82479_ * Math.sin(spread) + back.f_82481_ * Math.cos(spread));
            // The distance varies between 0.85 and 1.15 times r.
            final double d = r * (0.85 + p.m_217043_().m_188500_() * 0.3);
            final int x = Mth.m_14107_(p.m_20185_() + dir.f_82479_ * d);
            final int z = Mth.m_14107_(p.m_20189_() + dir.f_82481_ * d);
            final BlockPos col = new BlockPos(x, p.m_146904_(), z);
            if (!level.m_46749_(col)) continue;
            BlockPos spot = null;
            // column walk: each height tried above, then below
            for (int h = 0; h <= climb && spot == null; h++)
                for (final int sgn : new int[]{1, -1}) {
                    // At each offset the spot above is tried before the one below, so with equal
                    // footing the higher spot wins.
                    final BlockPos at = col.m_6630_(h * sgn);
                    if (!tallEnough(level, at)) continue;
                    spot = at;
                    break;
                }
            if (spot == null) continue;
            // Spots that turn out to be in view are thrown away and the next try is made; after 16
            // misses no spot is returned.
            if (!inView(p, Vec3.m_82539_(spot).m_82520_(0, 1.6, 0))) return spot;
        }
        return null;
    }

    @Nullable
    private static CriticEntity create(final ServerLevel level, final ServerPlayer p, final PlayerLedger led,
                                       final BlockPos spot, final int act) {
        final CriticEntity c = ModEntities.CRITIC.get().m_20615_(level);
        if (c == null) return null;
        // Centred on the block; the yaw is then turned toward the player and locked.
        c.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
        c.faceTowards(p.m_20182_(), 360F);
        c.lockYaw(c.m_146908_());
        c.setOwner(p);
        c.act = act;
        // The review is built from the player's state at spawn, not when the Critic leaves.
        c.snap = CriticReview.take(p, led); // snapshot taken at spawn
        c.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
        return c;
    }

    // ======================= tick =======================

    /** Dot of the player's look vector toward the mid-body; -1 when further than 200 blocks, or
     *  when neither the mid-body nor the head has a clear line to the player's eyes. */
    private double gazeOf(final ServerPlayer p) {
        final Vec3 eye = p.m_146892_();
        final Vec3 mid = m_20182_().m_82520_(0, m_20206_() * 0.6, 0);
        // Compares squared distances, so 200 blocks becomes 40000.
        if (eye.m_82557_(mid) > 200.0 * 200.0) return -1;
        final double dot = p.m_20252_(1.0F).m_82526_(mid.m_82546_(eye).m_82541_());
        if (dot < 0.45) return dot; // far off the line of sight, no need for the line checks
        // Either the mid-body or the head showing is enough; if both are blocked, -1 counts as
        // unseen.
        return hasClearLine(eye, mid) || hasClearLine(eye, m_20182_().m_82520_(0, m_20206_() * 0.95, 0))
                ? dot : -1;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        final ServerPlayer p = ownerPlayer();
        // A missing snapshot, a missing, spectating or elsewhere owner, or a distance over 192
        // removes the Critic with no review written.
        if (this.snap == null || p == null || p.m_9236_() != level || p.m_5833_() || m_20280_(p) > 192 * 192.0) {
            m_146870_(); // owner gone, elsewhere or far away
            return;
        }
        // Refreshed only on even ticks; between refreshes the last value stands.
        if ((f_19797_ & 1) == 0) gaze = gazeOf(p);
        final double dist = m_20270_(p);
        final long t = level.m_46468_() % 24000L;
        final int s = actorState();
        m_21563_().m_24960_(p, 3F, 3F);
        // leaving and striking always play out
        if (s != LEAVING && s != STRIKE) {
            // The lifetime is not enforced during a windup, which is given up to 1200 extra ticks
            // before being cut off.
            final boolean over = f_19797_ > lifetime && s != RAISE || f_19797_ > lifetime + 1200;
            // The stalker keeps to 12500..23000 of the day and the watcher to 11000..14600;
            // outside these it leaves, as it does when the owner is in creative.
            final boolean daylight = act >= 3 ? t < 12500L || t > 23000L : t < 11000L || t > 14600L;
            if (p.m_7500_() || over || daylight) {
                leave();
                return;
            }
        }

        if (act >= 3) stalk(level, p, dist, s);
        else watch(level, p, dist, s);
        // Uses the state read at the start of the tick, so a Critic that just began leaving runs
        // this the next tick.
        if (s == LEAVING) leaving(level, p);
    }

    /** The watcher stands still facing the player, notices a sustained look, and leaves on a long
     *  stare or when the player comes within 32 blocks. */
    private void watch(final ServerLevel level, final ServerPlayer p, final double dist, final int s) {
        if (s != WATCH && s != REGARD) return;
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 1.2F);
        // Seen needs a dot of 0.86 or more and a stare needs 0.985, a much tighter cone around the
        // player's aim.
        final boolean seen = gaze >= 0.86, looking = gaze >= 0.985;
        seenTicks = seen ? seenTicks + 1 : 0;
        unseenTicks = seen ? 0 : unseenTicks + 1;
        // A stare decays by one per tick instead of resetting, so short glances away don't undo
        // it.
        stared = looking ? stared + 1 : Math.max(0, stared - 1);
        if (s == WATCH && seenTicks >= 6) {
            setActorState(REGARD);
            action("notice");
            if (!noticed) { noticed = true;
                level.m_5594_(null, m_20183_(), ModSounds.get("critic.tut"), SoundSource.HOSTILE, 1.2F, 1.0F); }
        } else if (s == REGARD && unseenTicks > 80) {
            setActorState(WATCH);
        }
        // Coming within 32 blocks ends the watch at once, whatever the player is looking at.
        if (stared >= 30 || dist < 32) leave();
    }

    /** The stalker closes in only while unseen and freezes into a pose when looked at. Left
     *  unwatched within reach it raises and strikes; a long steady stare makes it leave. */
    private void stalk(final ServerLevel level, final ServerPlayer p, final double dist, final int s) {
        // The stalker counts as seen from a dot of 0.5, a wider cone than the watcher's.
        final boolean seen = gaze >= 0.5;
        stared = gaze >= 0.9 ? stared + 1 : Math.max(0, stared - 1);
        // 60 ticks of steady staring sends it away, except once it is already leaving or swinging.
        if (s != LEAVING && s != STRIKE && stared >= 60) { leave(); return; }
        switch (s) {
            case CREEP:
                if (seen) {
                    m_21573_().m_26573_();
                    setActorState(POSE);
                    unseenTicks = 0;
                } else if (dist < 4) {
                    // within reach: stand still and build up to the strike while unwatched
                    m_21573_().m_26573_();
                    faceTowards(p.m_20182_(), 6F);
                    // The sound plays once, at exactly the 16th unwatched tick, as a warning
                    // before the windup at 30.
                    if (++nearUnseen == 16)
                        level.m_5594_(null, m_20183_(), ModSounds.get("critic.scribble"), SoundSource.HOSTILE, 1.3F, 0.9F);
                    if (nearUnseen >= 30) { // ~1.5s unwatched at close range
                        setActorState(RAISE);
                        raiseTimer = 0;
                        level.m_5594_(null, m_20183_(), ModSounds.get("critic.inhale"), SoundSource.HOSTILE, 1.4F, 1.0F);
                    }
                } else {
                    // Moving off again drains the close-range count two per tick.
                    nearUnseen = Math.max(0, nearUnseen - 2);
                    if (stateTicks % 20 == 0) m_21573_().m_5624_(p, 1.0); // re-path every second
                    if (stateTicks % 140 == 70)
                        level.m_5594_(null, m_20183_(), ModSounds.get("critic.scribble"),
                                SoundSource.HOSTILE, 0.7F, 0.95F + f_19796_.m_188501_() * 0.1F);
                    // when the path has run out and the player is still far, jump closer behind them
                    if (stateTicks % 100 == 99 && m_21573_().m_26571_() && dist > 7)
                        hop(level, p, Math.max(5.5, dist * 0.6));
                }
                break;
            case POSE:
                m_21573_().m_26573_();
                faceTowards(p.m_20182_(), 2F);
                unseenTicks = seen ? 0 : unseenTicks + 1;
                if (unseenTicks >= 8) setActorState(CREEP);
                break;
            case RAISE:
                m_21573_().m_26573_();
                faceTowards(p.m_20182_(), 6F);
                // Backing off past 6.5 blocks cancels the windup and clears the close-range count.
                if (dist > 6.5) {
                    nearUnseen = 0;
                    setActorState(CREEP);
                    return;
                }
                // Being watched caps the windup at 10, so 20 more unwatched ticks are needed
                // before the strike.
                if (seen) { raiseTimer = Math.min(raiseTimer, 10); break; } // being watched holds the windup back
                // Strikes only once 30 windup ticks have passed and the player is within 4.5;
                // otherwise the windup keeps counting.
                if (++raiseTimer >= 30 && dist < 4.5) strike(level, p);
                break;
            case STRIKE:
                m_21573_().m_26573_();
                faceTowards(p.m_20182_(), 8F);
                // The blow is checked again on landing: the player must still be within 4.8 and
                // not in creative or spectating.
                if (strikeIn > 0 && --strikeIn == 0 // the blow lands a few ticks into the swing
                        && m_20270_(p) < 4.8 && !p.m_7500_() && !p.m_5833_()) {
                    if (Jumpscare.strike(p, this, UsDamage.PANNED, 7.0F)) {
                        struck = true;
                        final Vec3 k = p.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(0.35);
                        // Setting the flag makes the velocity change reach the player's client.
                        p.m_5997_(k.f_82479_, 0.12, k.f_82481_); // knockback away from the Critic
                        p.f_19864_ = true;
                        level.m_8767_(ParticleTypes.f_123765_,
                                p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 12, 0.25, 0.3, 0.25, 0.02);
                    }
                }
                // After the swing the Critic always vanishes, whether the blow landed or not.
                if (stateTicks > 22) vanish(level, p, true);
                break;
        }
    }

    /** Starts the swing; the blow lands three ticks later (see {@link #stalk}). */
    private void strike(final ServerLevel level, final ServerPlayer p) {
        setActorState(STRIKE);
        strikeIn = 3;
        action("strike");
        level.m_5594_(null, m_20183_(), ModSounds.get("critic.strike"), SoundSource.HOSTILE, 1.5F, 1.0F);
    }

    /** Moves to a new spot behind the player at about the given distance, only while not looked at. */
    private void hop(final ServerLevel level, final ServerPlayer p, final double d) {
        // Stays put when the player's look is even loosely toward it.
        if (gaze >= 0.3) return;
        final BlockPos spot = behind(level, p, d, 4);
        if (spot == null) return;
        m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, m_146908_(), 0);
        faceTowards(p.m_20182_(), 360F);
        lockYaw(m_146908_());
    }

    /** Starts the exit. */
    private void leave() {
        // Repeated calls don't restart the exit clip.
        if (actorState() == LEAVING) return;
        m_21573_().m_26573_();
        setActorState(LEAVING);
        action("close");
    }

    /** The exit: vanishes quietly once the player looks away, or in view if they keep watching. */
    private void leaving(final ServerLevel level, final ServerPlayer p) {
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 1.5F);
        // Never vanishes before 34 ticks; it goes quietly once unwatched, or visibly at 64.
        if (stateTicks > 34 && gaze < 0.5) vanish(level, p, false);
        else if (stateTicks > 64) vanish(level, p, true);
    }

    /** Removes the Critic, with particles when seen, and writes its review. */
    private void vanish(final ServerLevel level, final ServerPlayer p, final boolean seen) {
        if (seen) level.m_8767_(ParticleTypes.f_123790_,
                    m_20185_(), m_20186_() + 1.5, m_20189_(), 70, 0.45, 0.9, 0.45, 0.02);
        level.m_5594_(null, m_20183_(), ModSounds.get("critic.vanish"), SoundSource.HOSTILE, seen ? 1.2F : 0.7F, 1.0F);
        // Review is guarded, so a review written earlier as thwarted stops this one.
        review(p, false);
        m_146870_();
    }

    /** The review — written exactly once per Critic. */
    private void review(final ServerPlayer p, final boolean thwarted) {
        // The flag keeps a hit followed by vanishing from writing two reviews.
        if (reviewed || snap == null) return;
        reviewed = true;
        final PlayerLedger led = LedgerData.of(p);
        Notes.writeQuietly(p, led,
                CriticReview.write(p, led, snap, act, struck, thwarted));
        Notes.scratch(p);
        if (act >= 3 && !night.isEmpty())
            led.observe("critic_nights", night); // counted by the next stalker
        LedgerData.get(p.f_8924_).m_77762_();
    }

    // ======================= the cheap exits =======================

    /** A player's hit makes it write its review and vanish (except mid-swing); only sources that
     *  bypass invulnerability deal damage. */
    @Override
    public boolean m_6469_(final DamageSource source, final float amt) {
        // On the client and for sources that bypass invulnerability, normal damage applies.
        if (this.m_9236_().m_5776_() || source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amt);
        final Entity attacker = source.m_7639_();
        if (attacker instanceof Player && this.m_9236_() instanceof ServerLevel level && ownerPlayer() != null) {
            final ServerPlayer p = ownerPlayer();
            // During the swing a hit does nothing, so the strike always plays out.
            if (actorState() != STRIKE) {
                review(p, true);
                vanish(level, p, true);
            }
        }
        // Otherwise every hit is cancelled and deals no damage.
        return false;
    }

    /**
     * Sources with no causing entity are ignored unless they bypass invulnerability.
     */
    @Override public boolean m_6673_(final DamageSource s) { return !s.m_269533_(DamageTypeTags.f_268738_) && s.m_7639_() == null || super.m_6673_(s); }
    /**
     * Takes no fall damage.
     */
    @Override public boolean m_142535_(final float d, final float m, final DamageSource s) { return false; }
}
