package com.taltanex.entity.silhouette;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Silhouette.
 *
 * Around sunset it stands on the subject's horizon, on a fixed bearing from the refuge. Each evening it is
 * seen it stands nearer; seen edge-on up close it vanishes and stands further off again. Past the last step
 * it stands at the refuge door, and once taken in there the subject's own shadow misbehaves that night.
 * From act 3 it may instead appear near the subject, step off its brace and mirror the subject's movement.
 */
public class SilhouetteEntity extends UsActor {

    public static final int PROPPED = 0;
    public static final int STEP_OFF = 1;
    public static final int MIRROR = 2;
    public static final int NOTICE = 3;
    public static final int STALK = 4;
    public static final int STRIKE = 5;
    public static final int CURTAIN = 6;     // settles, then goes once unwatched

    private static final double BASE_SPEED = 0.25;

    /** Horizon distance from the refuge per step; past the last step it stands at the door. */
    private static final double[] STEPS = { 112, 86, 64, 46, 32, 20, 11 };
    /** Strike reach, less one block. */
    private static final double TAKE_HS = 1.3;
    /** Ticks the subject must stand still while mirrored before it notices them. */
    private static final int FREEZE_TICKS = 40;

    // ---- ledger keys ----
    private static final String K_STEPS = "silhouette_steps";    // observed set: one token per step nearer
    private static final String K_EVE = "silhouette_eve";        // day numbers already used for an appearance
    private static final String K_REST = "silhouette_rest";      // set, single token: day before which it will not start
    private static final String K_SHADOW = "silhouette_shadow";  // day numbers on which the shadow is out

    // ---- owner registry: one live silhouette per owner ----
    private static final Map<UUID, SilhouetteEntity> LIVE = new HashMap<>();
    private static final Map<UUID, Shadow> SHADOWS = new HashMap<>();

    private static final DustParticleOptions INK = new DustParticleOptions(new Vector3f(0.012f, 0.012f, 0.016f), 1.7f);

    // ---- life state ----
    private boolean walker;     // placed near the player; steps off its brace when watched
    private boolean atDoor;     // placed at the refuge door
    private boolean seenOnce;   // subject caught sight of it
    private boolean seenNow;    // cached eye test, refreshed every 4 ticks
    private long day = -1;      // day it was placed
    private int seenTicks;      // consecutive ticks watched
    private int unseenTicks;    // consecutive ticks unwatched
    private int orphanTicks;    // consecutive ticks without a reachable owner

    // ---- transient state ----
    @Nullable private Vec3 mirrorAt;       // point on the mirror plane during MIRROR
    @Nullable private Vec3 mirrorNormal;   // unit vector from the player toward it
    @Nullable private Vec3 lastOwnerPos;
    @Nullable private Vec3 stillAnchor;    // where the player last moved on from
    private double ownerSpeed;
    private int stillTicks;
    private int navUntil;                   // pathfind instead of gliding until this tick
    private int progressAt;
    private double progressDist = Double.MAX_VALUE;  // distance to the mirror target at the last progress check

    public SilhouetteEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.1f);
        // A strafe keeps the speed that glide has just set, where the plain move control resets it to a quarter.
        f_21342_ = new MoveControl(this) {
            @Override
            public void m_24988_(float forward, float strafe) {
                double speed = f_24978_;
                super.m_24988_(forward, strafe);
                f_24978_ = speed;
            }
        };
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22279_, BASE_SPEED)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "silhouette"; }

    /** Turns slowly while propped, faster otherwise. */
    @Override protected float maxBodyTurn() { return actorState() == PROPPED ? 3.0f : 14.0f; }

    @Override protected double strideBlocksPerSecond() { return 2.2; }

    @Override protected double renderReach() { return 256.0; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case PROPPED -> loop("stand");
            case STEP_OFF -> hold("step_off");
            case NOTICE -> hold("notice");
            case STRIKE -> hold("strike");
            default -> {
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("walk");
                }
                yield loop("still");
            }
        };
    }

    public boolean m_6094_() {
        return false;
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.get("silhouette.creak");
    }

    protected SoundEvent m_5592_() {
        return ModSounds.get("silhouette.fall");
    }

    // ---- ledger reads -----------------------------------------------------

    private static int steps(PlayerLedger l) {
        Set<String> s = l.observed.get(K_STEPS);
        return s == null ? 0 : s.size();
    }

    private static void stepNearer(PlayerLedger l) {
        // Tokens are "1", "2", …, so the set's size is the step count. This only holds while
        // tokens are added and removed strictly from the top, which is why stepBack removes the
        // token equal to the size.
        l.observe(K_STEPS, Integer.toString(steps(l) + 1));
    }

    /** Undoes the latest step nearer. */
    private static void stepBack(PlayerLedger l) {
        Set<String> s = l.observed.get(K_STEPS);
        if (s != null && !s.isEmpty()) {
            // Removing Integer.toString(size) drops the newest token. With {"1","2","3"} it
            // removes "3", leaving a count of 2.
            s.remove(Integer.toString(s.size()));
        }
    }

    private static long restUntil(PlayerLedger l) {
        Set<String> s = l.observed.get(K_REST);
        if (s == null || s.isEmpty()) {
            return -1;
        }
        try {
            // Only one token is expected; any token that does not parse means no rest day.
            return Long.parseLong(s.iterator().next());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- placement --------------------------------------------------------

    /** Fixed per-player direction, derived from the UUID. */
    private static double bearing(UUID id) {
        // Only the low 16 bits of the UUID are used, mapped to 0..2π. For example, 0x4000 gives
        // 0.25 of a turn, π/2, which is +Z (south).
        return (id.getLeastSignificantBits() & 0xFFFFL) / 65536.0 * Math.PI * 2.0;
    }

    @Nullable
    private static SilhouetteEntity live(ServerPlayer p) {
        SilhouetteEntity e = LIVE.get(p.m_20148_());
        if (e == null || e.m_213877_() || !e.m_6084_()) {
            LIVE.remove(p.m_20148_());
            return null;
        }
        return e;
    }

    // ---- escalation scheduler --------------------------------------------

    /**
     * Runs the shadow and places this evening's appearance, if any.
     */
    public static void schedule(ServerPlayer p, PlayerLedger l, int act) {
        if (p.m_7500_() || p.m_5833_()) {
            return;
        }
        ServerLevel level = p.m_284548_();
        if (level.m_46472_() != Level.f_46428_) {
            return;                        // overworld only
        }
        long dayTime = level.m_46468_();
        long day = dayTime / 24000L;
        long t = dayTime % 24000L;
        shadow(p, l, level, day, t);

        // At most one appearance per evening, checked every 3 seconds around sunset.
        if (act < 1 || (p.f_19797_ % 60) != 0 || t < 11600 || t > 13100) {
            return;
        }
        // Each check asks whether the evening is used, whether the subject is resting (the rest
        // day is reached when day equals the stored value), and whether a live one already exists.
        // Any of these ends the check.
        if (l.hasObserved(K_EVE, Long.toString(day)) || day < restUntil(l) || live(p) != null) {
            return;
        }

        // From act 3 it appears near the player instead, on about half of the evenings.
        boolean walker = act >= 3;
        // A skipped walker evening is still marked as used, so the coin is tossed only once per
        // evening and not every 3 seconds.
        if (walker && p.m_217043_().m_188503_(2) == 0) {
            l.observe(K_EVE, Long.toString(day));
            return;
        }
        // Walkers ignore the refuge. The other kinds need the refuge's chunk loaded, because
        // horizonSpot and doorSpot read l.refuge directly.
        if (!walker && (l.refuge == null || !level.m_46749_(l.refuge))) {
            return;          // the horizon and door versions need a loaded refuge
        }

        int step = steps(l);
        // Once the steps are used up, a horizon appearance turns into the door appearance. With 7
        // steps, that happens on the eighth seen evening.
        boolean door = (!walker && step >= STEPS.length);
        BlockPos at = walker ? walkerSpot(level, p)
                : door ? doorSpot(level, p, l)
                : horizonSpot(level, p, l, step);
        if (at == null) {
            return;
        }
        SilhouetteEntity e = ModEntities.SILHOUETTE.get().m_20615_(level);
        if (e == null) {
            return;
        }
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        e.faceTowards(p.m_20182_(), 360f);   // facing the subject
        // The yaw is locked after it turns to face the subject. This turn comes before the sight
        // test, so edge-on tests later use this facing.
        e.lockYaw(e.m_146908_());

        // Never appear while being watched.
        if (e.seenBy(p, 256.0, 0.30)) {
            e.m_146870_();
            return;
        }

        e.setOwner(p);
        e.walker = walker;
        e.atDoor = door;
        e.day = day;
        e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        e.setActorState(PROPPED);
        level.m_7967_(e);
        // It is registered before the evening is marked, so live() in the next check sees it and
        // no second one is placed.
        LIVE.put(p.m_20148_(), e);
        l.observe(K_EVE, Long.toString(day));
        if (door) {
            Notes.writeQuietly(p, l, "Sunset. The outline was put out at subject's door.");
        }
    }

    /** On the subject's bearing from the refuge at this step's distance: the highest of several tries. */
    @Nullable
    private static BlockPos horizonSpot(ServerLevel level, ServerPlayer p, PlayerLedger l, int step) {
        // Distance is capped 8 blocks inside the subject's sight range, so a far step is pulled in
        // for a subject with a short range and stays visible.
        double d = Math.min(STEPS[step], Net.sightRange(p) - 8);
        double base = bearing(p.m_20148_());
        BlockPos best = null;
        for (int i = 0; i < 14; i++) {
            // The first try lies exactly on the bearing; the other 13 spread it by up to about
            // ±0.35 radians (±20°).
            double a = base + (i == 0 ? 0 : (p.m_217043_().m_188500_() - 0.5) * 0.7);
            // The distance is jittered by ±2 blocks, so a step of 46 picks spots between 44 and 48
            // blocks out.
            double dd = d + (p.m_217043_().m_188500_() - 0.5) * 4.0;
            BlockPos at = standable(level, Mth.m_14107_(l.refuge.m_123341_() + Math.cos(a) * dd),
                    Mth.m_14107_(l.refuge.m_123343_() + Math.sin(a) * dd));
            // never within 16 blocks of the subject
            if (at == null || p.m_20238_(Vec3.m_82512_(at)) < 256.0) {
                continue;
            }
            // Ties keep the earlier try; if every try fails or lands within 16 blocks of the
            // subject the result is null and no appearance is placed this check.
            if (best == null || at.m_123342_() > best.m_123342_()) {
                best = at;          // prefer the highest
            }
        }
        return best;
    }

    /** Two blocks out from the refuge's nearest door, or else beside the refuge. */
    @Nullable
    private static BlockPos doorSpot(ServerLevel level, ServerPlayer p, PlayerLedger l) {
        BlockPos refuge = l.refuge;
        BlockPos door = null;
        double bestD = Double.MAX_VALUE;
        // Searches a 17×7×17 box around the refuge for the lower half of a door, taking the one
        // nearest the refuge.
        for (BlockPos pos : BlockPos.m_121940_(refuge.m_7918_(-8, -3, -8), refuge.m_7918_(8, 3, 8))) {
            BlockState s = level.m_8055_(pos);
            if (s.m_60734_() instanceof DoorBlock && s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                double d = pos.m_123331_(refuge);
                if (d < bestD) {
                    bestD = d;
                    door = pos.m_7949_();
                }
            }
        }
        if (door != null) {
            Direction f = level.m_8055_(door).m_61143_(DoorBlock.f_52726_);
            // the door's facing side first, then the other
            for (Direction out : new Direction[] { f, f.m_122424_() }) {
                BlockPos at = door.m_5484_(out, 2);
                // Each candidate needs open sky, three clear blocks of headroom, and a non-empty
                // collision shape below it to stand on.
                if (level.m_45527_(at) && clear(level, at) && !level.m_8055_(at.m_7495_()).m_60812_(level, at.m_7495_()).m_83281_()) {
                    return at;
                }
            }
        }
        // no usable door: stand near the refuge on the subject's bearing
        double a = bearing(p.m_20148_());
        // The fallback stands 4 blocks out along the subject's bearing and may still be null if
        // that column is not standable.
        return standable(level, Mth.m_14107_(refuge.m_123341_() + Math.cos(a) * 4),
                Mth.m_14107_(refuge.m_123343_() + Math.sin(a) * 4));
    }

    /** 24 to 36 blocks from the subject, within 10 blocks of its height. */
    @Nullable
    private static BlockPos walkerSpot(ServerLevel level, ServerPlayer p) {
        for (int i = 0; i < 12; i++) {
            double a = p.m_217043_().m_188500_() * Math.PI * 2.0;
            double d = 24 + p.m_217043_().m_188500_() * 12;
            BlockPos at = standable(level, Mth.m_14107_(p.m_20185_() + Math.cos(a) * d),
                    Mth.m_14107_(p.m_20189_() + Math.sin(a) * d));
            // Compares block Y with the player's feet Y. Spots on cliffs or in pits more than 9
            // blocks away vertically are rejected.
            if (at != null && Math.abs(at.m_123342_() - p.m_20186_()) < 10) {
                return at;
            }
        }
        return null;
    }

    /** A spot it can actually stand: sturdy footing, no fluid, open sky, three blocks of headroom. */
    @Nullable
    private static BlockPos standable(ServerLevel level, int x, int z) {
        BlockPos column = new BlockPos(x, 0, z);
        // Placement must not load chunks, so unloaded columns are simply skipped.
        if (!level.m_46749_(column)) {
            return null;
        }
        // Leaves are ignored by this heightmap, so it can stand under a canopy only if the sky
        // test below still passes.
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        if (!level.m_8055_(top.m_7495_()).m_280296_() || !level.m_6425_(top).m_76178_() || !level.m_45527_(top)
                || !clear(level, top)) {
            return null;
        }
        return top;
    }

    private static boolean clear(ServerLevel level, BlockPos at) {
        for (int i = 0; i < 3; i++) {
            // Checks the block and the two above it, so the entity always has three empty
            // collision shapes.
            if (!level.m_8055_(at.m_6630_(i)).m_60812_(level, at.m_6630_(i)).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    // ---- life -------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer p = ownerPlayer();
        // 48400 is 220 squared, so the owner counts as unreachable beyond 220 blocks, in another
        // dimension, or in spectator or creative. It discards itself after 100 such ticks, about 5
        // seconds.
        if (p == null || p.m_9236_() != level || p.m_5833_() || p.m_7500_() || m_20280_(p) > 48400) {
            if (++orphanTicks > 100) {
                m_146870_();
            }
            return;
        }
        orphanTicks = 0;
        // This re-claims the registry after a reload, when LIVE starts out empty. If another live
        // instance already holds it, this one yields.
        SilhouetteEntity cur = LIVE.get(p.m_20148_());
        if (cur != this) {
            if (cur != null && !cur.m_213877_() && cur.m_6084_()) {
                m_146870_();                // one per owner
                return;
            }
            LIVE.put(p.m_20148_(), this);
        }

        // The eye test is refreshed every 4 ticks; the cached answer is used in between.
        if (f_19797_ % 4 == 0) {
            // The propped and mirror logic read seenNow every tick, so detection can lag by up to
            // 3 ticks.
            seenNow = seenBy(p, 192.0, 0.55);
        }
        trackOwner(p);
        long t = level.m_46468_() % 24000L;

        switch (actorState()) {
            case PROPPED -> propped(level, p, t);
            case STEP_OFF -> {
                halt();
                if (stateTicks >= 88) {   // ~4.4s
                    mirrorFrom(p, 0);
                }
            }
            case MIRROR -> mirror(level, p, t);
            case NOTICE -> notice(p);
            case STALK -> stalk(p);
            case STRIKE -> strike(level, p);
            case CURTAIN -> {
                // Settle, then vanish once unwatched; after 30 seconds it goes regardless.
                halt();
                if ((!seenNow && stateTicks > 20) || stateTicks > 600) {
                    m_146870_();
                }
            }
            default -> {
            }
        }
    }

    private void trackOwner(ServerPlayer p) {
        Vec3 now = p.m_20182_();
        if (lastOwnerPos != null) {
            double v = Math.sqrt(now.m_82546_(lastOwnerPos).m_165925_()) * 20.0;
            // A smoothed horizontal speed in blocks per second, with each step capped at 12. It
            // uses 70% old and 30% new, so a sudden sprint reaches most of its speed in about 4
            // ticks.
            ownerSpeed = ownerSpeed * 0.7 + Math.min(v, 12.0) * 0.3;
        }
        lastOwnerPos = now;
        // The player must move more than 0.35 blocks horizontally from the anchor to reset it.
        // Smaller shuffles still count as standing still.
        if (stillAnchor == null || now.m_82546_(stillAnchor).m_165925_() > 0.35 * 0.35) {
            stillAnchor = now;
            // The still count is cleared to 0 but a negative grace from mirrorFrom is kept, so
            // moving does not cancel the grace.
            stillTicks = Math.min(stillTicks, 0);
        }
        stillTicks++;
    }

    /**
     * Frozen while watched: seen edge-on from within 64 blocks it is gone, and a walker steps off its brace
     * after two seconds watched within 72 blocks. Unwatched, it turns toward the subject and leaves in time.
     */
    private void propped(ServerLevel level, ServerPlayer p, long t) {
        halt();
        // Horizontal motion is zeroed every tick so that knockback or pushing cannot shift a
        // propped figure, while gravity still works.
        m_20256_(m_20184_().m_82542_(0, 1, 0));   // keep only vertical motion
        double dist = m_20270_(p);

        if (seenNow) {
            seenTicks++;
            unseenTicks = 0;
            if (!seenOnce) {
                seenOnce = true;
                if (!walker) {
                    Notes.writeQuietly(p, LedgerData.of(p), atDoor
                            ? "Subject saw the outline at its door."
                            : "Subject saw its outline on the skyline at sunset. " + Math.round(dist) + " blocks.");
                }
            }
            // Seen edge-on from near enough, there is nothing there.
            if (dist < 64 && edgeOn(p)) {
                gone(level, p, true);
                return;
            }
            // The walker only steps off after 40 ticks of seeing in a row. Any unseen tick resets
            // seenTicks to 0.
            if (walker && seenTicks >= 40 && dist < 72) {
                setActorState(STEP_OFF);
                Director.sting(p);
                Notes.write(p, LedgerData.of(p), "It stepped off its brace.");
            }
            return;
        }

        unseenTicks++;
        seenTicks = 0;
        faceTowards(p.m_20182_(), 3.0f);
        f_20885_ = m_146908_();

        // After a second unwatched it leaves: at the door once it was seen, elsewhere once dark and either
        // seen or late. Regardless, it leaves after 9000 ticks.
        boolean dark = t > 13600 || t < 11000;
        // f_19797_ is the entity's own tick count, so the 9000-tick cap runs from the time it
        // spawned and is reset on reload.
        if (f_19797_ > 9000
                || (unseenTicks > 20
                && (atDoor && seenOnce || dark && (seenOnce || t > 14500 || t < 11000)))) {
            gone(level, p, false);
        }
    }

    /** The subject stands nearly in the plane it faces along, so it is seen edge-on. */
    private boolean edgeOn(Player p) {
        Vec3 face = Vec3.m_82498_(0, m_146908_());   // unit vector of its XZ facing
        Vec3 to = new Vec3(p.m_20185_() - m_20185_(), 0, p.m_20189_() - m_20189_());
        if (to.m_82556_() < 1e-4) {
            return false;
        }
        // 0.17 is about sin 10°, so the subject must be within about 10° of the plane of its
        // facing.
        return Math.abs(face.m_82526_(to.m_82541_())) < 0.17;   // within ~10° of the silhouette plane
    }

    /**
     * Ends tonight's appearance. For a horizon or door one: a step back if refused, the shadow if at the door,
     * a step nearer if it was seen.
     */
    private void gone(ServerLevel level, ServerPlayer p, boolean refused) {
        PlayerLedger l = LedgerData.of(p);
        if (!walker) {
            // Stepping back is checked before the door, so coming edge-on at the door undoes the
            // last step instead of arriving.
            if (refused) {
                stepBack(l);
                level.m_5594_(null, m_20183_(), ModSounds.get("silhouette.gone"), SoundSource.HOSTILE, 0.8f, 1.0f);
                Notes.writeQuietly(p, l, "Subject came round to the side of it. There was nothing there. It will stand further off tomorrow.");
            } else if (atDoor) {
                arrive(p, l);
            } else if (seenOnce) {
                stepNearer(l);
            }
            // Never seen: no change.
        }
        m_146870_();
    }

    private void arrive(ServerPlayer p, PlayerLedger l) {
        long d = day >= 0 ? day : p.m_284548_().m_46468_() / 24000L;
        l.observe(K_SHADOW, Long.toString(d));
        // Clearing the steps sends the next horizon appearance back to the furthest distance, 112.
        l.observed.remove(K_STEPS);       // start again from the furthest step
        Set<String> rest = new HashSet<>();
        // A rest of 4 days means nothing appears again until day d+4. The shadow runs only on day
        // d itself.
        rest.add(Long.toString(d + 4));   // rests until four days on
        l.observed.put(K_REST, rest);
        Notes.write(p, l, "The outline reached the door and was taken in. Subject will not need it tonight; subject has one.");
    }

    /** Hit by its owner while propped, it goes without taking damage. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (actorState() == PROPPED && !m_9236_().m_5776_() && source.m_7639_() instanceof ServerPlayer p
                && p.m_20148_().equals(ownerId())) {
            // Being struck counts as seen, so a horizon figure steps nearer and a door figure
            // arrives, in the same way as being seen.
            seenOnce = true;   // counts as seen even if it was not looked at
            m_9236_().m_5594_(null, m_20183_(), ModSounds.get("silhouette.paper"), SoundSource.HOSTILE, 0.9f, 0.8f);
            gone((ServerLevel) m_9236_(), p, false);
            // Returning false leaves health untouched, and the entity is already discarded by
            // gone.
            return false;
        }
        return super.m_6469_(source, amount);
    }

    /** Notes its death for the owner. */
    @Override
    public void m_6667_(DamageSource source) {
        ServerPlayer p = ownerPlayer();
        if (p != null && !m_9236_().m_5776_()) {
            Notes.writeQuietly(p, LedgerData.of(p), "Subject broke its outline. It will be cut again.");
        }
        super.m_6667_(source);
    }

    // ---- MIRROR -----------------------------------------------------------

    /** Starts mirroring across a plane halfway along the current line from the player to it. */
    private void mirrorFrom(ServerPlayer p, double minGap) {
        Vec3 me = m_20182_();
        Vec3 you = p.m_20182_();
        Vec3 n = new Vec3(me.f_82479_ - you.f_82479_, 0, me.f_82481_ - you.f_82481_);
        if (n.m_82556_() < 1e-3) {
            n = Vec3.m_82498_(0, p.m_146908_());
        }
        n = n.m_82541_();
        // minGap lets a strike restart from at least 9 blocks even when the player is closer.
        double gap = Math.max(minGap, Math.sqrt(me.m_82546_(you).m_165925_()));
        mirrorNormal = n;
        // The plane sits halfway, so the mirror image of the player across it is the silhouette's
        // current spot and the first target causes no jump.
        mirrorAt = you.m_82549_(n.m_82490_(gap / 2.0));
        stillAnchor = you;   // still-time is measured from here
        stillTicks = -40;    // ...with a 40-tick grace before it counts toward FREEZE_TICKS
        progressDist = Double.MAX_VALUE;
        setActorState(MIRROR);
    }

    /**
     * It walks to the player's mirror image across a plane that creeps toward the player, and notices the
     * player once they stand still near it with a clear line between them.
     */
    private void mirror(ServerLevel level, ServerPlayer p, long t) {
        // Gone by day, or once the player sleeps.
        if (t < 12000 || t > 23200 || p.m_5803_()) {
            setActorState(CURTAIN);
            return;
        }
        if (mirrorAt == null || mirrorNormal == null) {
            // lost its track (e.g. reloaded) — start again from here
            mirrorFrom(p, 0);
            return;
        }
        Vec3 you = p.m_20182_();
        Vec3 n = mirrorNormal;
        // The gap is the signed distance from the player along the fixed normal. If the player
        // walks past the plane it goes negative and is clamped back to 1.4.
        double gap = mirrorAt.m_82546_(you).m_82526_(n);
        // The plane creeps closer, faster while unwatched and while far off, down to 1.4 blocks.
        double creep = (seenNow ? 0.003 : 0.012) * (gap > 20 ? 3 : 1);
        gap = Math.max(1.4, gap - creep);
        mirrorAt = you.m_82549_(n.m_82490_(gap));

        // The target is the player's reflection, twice the gap along the normal, so the two stay
        // 2.8 blocks apart at the closest.
        Vec3 target = you.m_82549_(n.m_82490_(2.0 * gap));

        faceTowards(you, 14f);
        f_20885_ = m_146908_();

        double d = Math.sqrt(target.m_82546_(m_20182_()).m_165925_());
        if (f_19797_ < navUntil) {
            // Recently stuck: pathfind toward the target for a while.
            if (f_19797_ % 10 == 0) {
                m_21573_().m_26519_(target.f_82479_, you.f_82480_, target.f_82481_,
                        speedFor(Math.min(6.5, ownerSpeed + 2.5)));
            }
        } else {
            // Otherwise steer straight at the target.
            double want = Mth.m_14008_(ownerSpeed + d * 1.6, 0, 7.0);
            glide(target.f_82479_, target.f_82481_, want, Math.min(1.0, d));
        }

        // Every two seconds: if still far off and it gained less than a block, pathfind for two seconds.
        if (f_19797_ - progressAt >= 40) {
            // If it is more than 4 blocks off and gained less than 1 block since the last check,
            // it switches to pathfinding for 40 ticks.
            if (d > 4 && d > progressDist - 1.0) {
                navUntil = f_19797_ + 40;
            }
            progressDist = d;
            progressAt = f_19797_;
        }

        // Notices the player once they stand still within 40 blocks with a clear line between them.
        if (stillTicks >= FREEZE_TICKS && m_20270_(p) < 40
                && hasClearLine(m_146892_(), p.m_146892_())) {
            halt();
            setActorState(NOTICE);
            level.m_5594_(null, m_20183_(), ModSounds.get("silhouette.creak"), SoundSource.HOSTILE, 0.7f, 0.8f);
        }
    }

    private boolean ownerMovedOn() {
        // A move resets stillTicks to 0 and it is then incremented once, so a value below 2 means
        // the player moved this tick or the one before.
        return stillTicks < 2;
    }

    // ---- NOTICE / STALK / STRIKE -----------------------------------------

    private void notice(ServerPlayer p) {
        halt();
        faceTowards(p.m_20182_(), 6f);
        if (ownerMovedOn()) {
            // The player moved: back to mirroring.
            mirrorFrom(p, 0);
            return;
        }
        if (stateTicks >= 36) {
            setActorState(STALK);
        }
    }

    private void stalk(ServerPlayer p) {
        if (ownerMovedOn() || stateTicks > 400) {
            m_21573_().m_26573_();
            mirrorFrom(p, 0);   // gives up and mirrors again
            return;
        }
        double flat = Math.sqrt(p.m_20182_().m_82546_(m_20182_()).m_165925_());
        if (flat <= TAKE_HS + 1.0 && Math.abs(p.m_20186_() - m_20186_()) < 1.6) {
            m_21573_().m_26573_();
            halt();
            faceTowards(p.m_20182_(), 360f);
            lockYaw(m_146908_());    // face the player for the strike
            setActorState(STRIKE);
            return;
        }
        if (stateTicks % 10 == 0) {
            m_21573_().m_5624_(p, speedFor(2.8));
        }
    }

    /**
     * Slams down at tick 24, hitting the player if they stand in the strip in front of it, then resumes
     * mirroring at tick 68.
     */
    private void strike(ServerLevel level, ServerPlayer p) {
        halt();
        if (stateTicks < 12) {
            faceTowards(p.m_20182_(), 4f);    // aims only during the first 12 ticks
        }
        if (stateTicks == 24) {
            // The yaw is in degrees and this converts it to radians. This is Minecraft's yaw
            // convention, so forward is (-sin, cos) and side is perpendicular to it.
            float yaw = m_146908_() * 0.017453292f;
            Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
            Vec3 side = new Vec3(Mth.m_14089_(yaw), 0, Mth.m_14031_(yaw));
            Vec3 rel = p.m_20182_().m_82546_(m_20182_());
            double along = rel.m_82526_(fwd);
            double across = Math.abs(rel.m_82526_(side));

            // The slam.
            BlockState ground = level.m_8055_(m_20183_().m_7495_());
            Vec3 mid = m_20182_().m_82549_(fwd.m_82490_(1.3));
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                    mid.f_82479_, m_20186_() + 0.1, mid.f_82481_, 40, 0.5, 0.05, 0.9, 0.12);

            // Hits only within the strip ahead, and not creative or spectator players.
            if (along > -0.2 && along < 2.7 && across < 0.9 && Math.abs(rel.f_82480_) < 1.6
                    && !p.m_7500_() && !p.m_5833_()
                    && Jumpscare.strike(p, this, UsDamage.FLATTENED, 9.0f)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3, false, false));
                Notes.write(p, LedgerData.of(p), "Subject stood still. Its outline came down on it.");
            }
        }
        if (stateTicks >= 68) {
            mirrorFrom(p, 9.0);   // mirror again from at least 9 blocks off
        }
    }

    // ---- movement ----------------------------------------------------------

    /** Movement speed modifier for the given speed in blocks per second. */
    private static double speedFor(double blocksPerSecond) {
        // This is the inverse of a speed curve of squared modifier times BASE_SPEED times 58.5.
        // For example, 2.8 blocks a second gives sqrt(2.8/58.5)/0.25, about 0.875.
        return Math.sqrt(Math.max(0, blocksPerSecond) / 58.5) / BASE_SPEED;
    }

    /**
     * Steers straight at the target through the move control, as forward and strafe input relative to its
     * yaw, scaled by the throttle.
     */
    private void glide(double tx, double tz, double blocksPerSecond, double throttle) {
        double dx = tx - m_20185_();
        double dz = tz - m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 0.2 || blocksPerSecond < 0.1) {
            halt();
            return;
        }
        float yaw = m_146908_() * 0.017453292f;
        double sin = Mth.m_14031_(yaw);
        double cos = Mth.m_14089_(yaw);
        double nx = dx / d * throttle;
        double nz = dz / d * throttle;
        m_21566_().m_6849_(tx, m_20186_(), tz, speedFor(blocksPerSecond));
        // The world direction is rotated into the entity's frame, giving strafe and forward inputs
        // for its current yaw.
        m_21566_().m_24988_((float) (-nx * sin + nz * cos), (float) (nx * cos + nz * sin));
    }

    private void halt() {
        if (!m_21573_().m_26571_()) {
            m_21573_().m_26573_();
        }
        m_7910_(0f);
        m_21564_(0f);
        m_21570_(0f);
    }

    // ---- the shadow -------------------------------------------------------

    /**
     * Recent positions of the subject, so the shadow trails a little behind, and how long the subject
     * has stood still.
     */
    private static final class Shadow {
        final double[] x = new double[48];
        final double[] z = new double[48];
        final long[] time = new long[48];
        int head;
        int size;
        long lastEmit;
        long stillSince = -1;
        double lastX;
        double lastZ;

        void push(Vec3 p, long now) {
            x[head] = p.f_82479_;
            z[head] = p.f_82481_;
            time[head] = now;
            // A 48-entry ring buffer. At one push per tick this holds about 2.4 seconds of
            // positions.
            head = (head + 1) % 48;
            size = Math.min(48, size + 1);
            // The still clock restarts once the subject is more than 0.3 blocks horizontally from
            // where it last restarted. Vertical motion does not count.
            if (stillSince < 0 || (p.f_82479_ - lastX) * (p.f_82479_ - lastX)
                    + (p.f_82481_ - lastZ) * (p.f_82481_ - lastZ) > 0.09) {
                stillSince = now;
                lastX = p.f_82479_;
                lastZ = p.f_82481_;
            }
        }

        /**
         * Returns the newest position no later than the given time. If every entry is newer, it
         * falls back to the oldest one kept.
         */
        double[] at(long when) {
            for (int i = 0; i < size; i++) {
                int k = Math.floorMod(head - 1 - i, 48);
                if (time[k] <= when) {
                    return new double[] { x[k], z[k] };
                }
            }
            int k = Math.floorMod(head - size, 48);
            return new double[] { x[k], z[k] };
        }
    }

    private static void shadow(ServerPlayer p, PlayerLedger l, ServerLevel level, long day, long t) {
        if (t < 12500 || !l.hasObserved(K_SHADOW, Long.toString(day))) {   // before dusk, or not a shadow day
            // Entries are removed per subject whenever it is not a shadow night or it is before
            // 12500.
            if (!SHADOWS.isEmpty()) {
                SHADOWS.remove(p.m_20148_());
            }
            return;
        }
        long now = level.m_46467_();
        Shadow s = SHADOWS.computeIfAbsent(p.m_20148_(), k -> new Shadow());
        s.push(p.m_20182_(), now);
        // Positions are recorded every tick, but particles are drawn only every third game tick.
        if (now - s.lastEmit < 3) {
            return;
        }
        s.lastEmit = now;

        // Only while on the ground, out of water, awake and not riding.
        if (!p.m_20096_() || p.m_20069_() || p.m_5803_() || p.m_20159_()) {
            return;
        }
        if (!l.hasObserved("silhouette_shadow_noted", Long.toString(day))) {
            // Noted once per night.
            l.observe("silhouette_shadow_noted", Long.toString(day));
            Notes.write(p, l, "Subject's shadow was longer than subject tonight, and fell toward the "
                    + compass(bearing(p.m_20148_())) + ", where there was no light.");
        }

        if (p.m_217043_().m_188503_(70) == 0) {
            p.m_6330_(ModSounds.get("silhouette.shadow"), SoundSource.HOSTILE, 0.45f,
                    0.9f + p.m_217043_().m_188501_() * 0.15f);
        }
        double a = bearing(p.m_20148_());
        double fx = Math.cos(a);
        double fz = Math.sin(a);
        double sx = -fz;
        double sz = fx;
        // The shadow is anchored 24 ticks back so that it trails behind moving feet.
        double[] foot = s.at(now - 24);            // the feet, about a second ago
        double y = p.m_20186_() + 0.07;
        // 0 until the subject has stood still for 3 seconds, rising to 1 over the next 4.
        double raise = Mth.m_14008_((now - s.stillSince - 60) / 80.0, 0, 1);

        // The body: a long strip along the bearing, widest in the middle.
        double len = 2.5;
        for (double u = 0.1; u < len; u += 0.2) {
            double[] widths = u < 0.95 ? new double[] { -0.14, 0.14 } : (u < 1.9 ? new double[] { -0.22, 0, 0.22 } : new double[] { -0.20, 0.20 });
            for (double w : widths) {
                ink(level, p, foot[0] + fx * u + sx * w, y, foot[1] + fz * u + sz * w);
            }
        }

        // Two arms from 1.85 blocks out, hanging back along the body and lifting outward
        // the longer the subject stands still.
        double phi = 0.18 + raise * 1.35;
        for (int side = -1; side <= 1; side += 2) {
            double ox = foot[0] + fx * 1.85 + sx * 0.32 * side;
            double oz = foot[1] + fz * 1.85 + sz * 0.32 * side;
            double dx = -fx * Math.cos(phi) + sx * side * Math.sin(phi);
            double dz = -fz * Math.cos(phi) + sz * side * Math.sin(phi);
            for (double u = 0.1; u < 1.1; u += 0.2) {
                ink(level, p, ox + dx * u, y, oz + dz * u);
            }
        }
    }

    /** Sent to the subject only. */
    private static void ink(ServerLevel level, ServerPlayer p, double x, double y, double z) {
        // Only the subject receives these particles; other players do not see the shadow.
        level.m_8624_(p, INK, false, x, y, z, 1, 0.03, 0.0, 0.03, 0.0);
    }

    private static String compass(double a) {
        double x = Math.cos(a);
        double z = Math.sin(a);
        // Chooses the dominant axis. Ties go to the north-or-south answer.
        if (Math.abs(x) > Math.abs(z)) {
            return x > 0 ? "east" : "west";
        }
        return z > 0 ? "south" : "north";
    }

    // ---- persistence ------------------------------------------------------

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Deregister only if this instance is still the registered one.
        UUID o = ownerId();
        // This check stops a yielding duplicate from deregistering the instance that kept the
        // slot.
        if (o != null && LIVE.get(o) == this) {
            LIVE.remove(o);
        }
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Walker", walker);
        tag.m_128379_("AtDoor", atDoor);
        tag.m_128379_("SeenOnce", seenOnce);
        tag.m_128356_("Day", day);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        walker = tag.m_128471_("Walker");
        atDoor = tag.m_128471_("AtDoor");
        seenOnce = tag.m_128471_("SeenOnce");
        // Older tags without a Day fall back to -1, and arrive then uses the current day.
        day = tag.m_128441_("Day") ? tag.m_128454_("Day") : -1;
    }
}
