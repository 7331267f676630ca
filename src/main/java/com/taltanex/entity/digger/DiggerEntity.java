/*
 * Runs a scripted underground creature bound to one owning player, in one of two modes held in the
 * cave flag. In house mode it trails beneath the player, makes digging noises, shows its hands
 * through the floor and grabs at the ankles. In cave mode it tunnels through rock, surfaces,
 * crawls, stares and lunges. schedule rolls an encounter from the player's tick and spawns through
 * create, which sets the fresh flag that every tick requires. Each server tick updates the seen
 * and unseen counters and then dispatches on actorState and stateTicks, while grabAt, hits and
 * cooldown are shared between the step methods and m_6469_.
 */
package com.taltanex.entity.digger;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.ChunkSafety;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

public class DiggerEntity extends UsActor {
    /**
     * State ids kept by setActorState. 0 to 4 belong to house mode and 5 to 11 to cave mode;
     * listen can move a creature from LISTEN into the cave states.
     */
    public static final int LISTEN = 0, HANDS = 1, ANKLE = 2, ANKLE_HOLD = 3, ANKLE_SINK = 4;
    public static final int HIDDEN = 5, EMERGE = 6, CRAWL = 7, STARE = 8, GRAB = 9, CLUTCH = 10, SUBMERGE = 11;

    /**
     * Durations in ticks, compared against stateTicks. For example, a HANDS rise gets debris at
     * ticks 11, 20 and 100 (HANDS_SINK) and returns to listening at 140.
     */
    private static final int HANDS_TICKS = 140, HANDS_SINK = 100, ANKLE_CLOSE = 32, HOLD_TICKS = 40;
    private static final int ANKLE_SINK_TICKS = 48, EMERGE_TICKS = 72, SUBMERGE_TICKS = 60;
    private static final int GRAB_CLOSE = 25, GRAB_TICKS = 34;

    /**
     * Distances in blocks per tick for burrow: BURROW while hidden, CREEP while crawling and seen,
     * CREEP_UNSEEN while crawling unseen. At 20 ticks a second, BURROW covers 1.8 blocks.
     */
    private static final double CREEP = 0.0375, CREEP_UNSEEN = 0.065, BURROW = 0.09;

    /**
     * Only create sets fresh, so any instance built some other way fails the check in m_8024_ and
     * calls m_146870_ on its first tick. Once done is true, the next end of a sink or submerge
     * removes the creature instead of resetting it.
     */
    private boolean fresh, cave, done;
    /**
     * beatIn counts down to the next listen beat. hits counts player hits since the last grab
     * started, and lookedTicks and unseenTicks are run lengths of the seen test. cooldown drops by
     * one every tick.
     */
    private int beatIn = 60, digs, teases, grabs, hits, wounds, lookedTicks, unseenTicks, aboveTicks, cooldown;
    /**
     * Point the player is pulled toward while held. toListen clears it, and ankle, hold and CLUTCH
     * fall back to a sinking state when it is null.
     */
    @Nullable
    private Vec3 grabAt;

    public DiggerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Moves through blocks and ignores gravity.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 50.0)
                .m_22268_(Attributes.f_22284_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.11)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() { return 1; }

    protected void m_8099_() { }
    @Override protected String animPrefix() { return "digger"; }
    /**
     * The wider turn rate during GRAB lets the lunge keep tracking the player until the hands
     * close.
     */
    @Override protected float maxBodyTurn() { return actorState() == GRAB ? 6.0F : 2.5F; }
    @Override protected double strideBlocksPerSecond() { return 0.75; }
    @Override protected double renderReach() { return 80.0; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // LISTEN has no case, so it plays "buried" through default. hold and loop separate
        // one-shot clips from repeating ones.
        return switch (actorState()) {
            case HANDS -> hold("hands_rise");
            case ANKLE -> hold("ankle_grab");
            case ANKLE_HOLD -> loop("ankle_hold");
            case ANKLE_SINK -> hold("ankle_sink");
            case HIDDEN -> loop("hidden");
            case EMERGE -> hold("emerge");
            case CRAWL -> {
                // The crawl clip is sped to gaitSpeed only while moving, so a creature stopped
                // within 1.6 blocks plays idle instead.
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("crawl");
                }
                yield loop("idle");
            }
            case STARE -> loop("stare");
            case GRAB -> hold("grab");
            case CLUTCH -> loop("clutch");
            case SUBMERGE -> hold("submerge");
            default -> loop("buried");
        };
    }

    @Override public AABB m_6921_() { return m_20191_().m_82377_(3.0, 1.5, 3.0).m_82363_(0.0, -4.5, 0.0); }

    /** Lifts the light sample up out of solid blocks, at most three. */
    @Override
    public Vec3 m_7371_(float partialTicks) {
        // Climbs at most three blocks while the sampled block is solid. A fourth solid block in a
        // row leaves the sample inside it.
        BlockPos at = BlockPos.m_274446_(super.m_7371_(partialTicks));
        for (int i = 0; i < 3 && m_9236_().m_8055_(at).m_60804_(m_9236_(), at); i++) {
            at = at.m_7494_();
        }
        return Vec3.m_82512_(at);
    }

    @Override public void m_7023_(Vec3 input) { }
    public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity other) { }
    protected void m_6138_() { }
    public boolean m_6040_() { return true; }
    public boolean m_6063_() { return false; }
    public boolean m_5825_() { return true; }

    /** Rolls every 80 ticks whether to start an encounter for this player, at most one per day. */
    public static void schedule(ServerPlayer p, PlayerLedger l, int act) {
        // All of these gates return before any world lookup, so the roll runs at most once every
        // 80 player ticks.
        if (act < 2 || p.f_19797_ % 80 != 0 || p.m_7500_() || p.m_5833_() || !p.m_6084_()) return;
        ServerLevel level = p.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return;
        // Day index and time of day. For example, a game time of 50000 gives day 2 and t 2000.
        long day = level.m_46468_() / 24000L, t = level.m_46468_() % 24000L;
        // The day is marked only after a successful spawn, so a failed roll or failed placement
        // retries at the next 80-tick check.
        if (l.hasObserved("digger", Long.toString(day))) return;
        // A player never gets a second creature while one they own is within 128 blocks.
        if (!level.m_6443_(DiggerEntity.class, p.m_20191_().m_82400_(128.0),
                e -> p.m_20148_().equals(e.ownerId())).isEmpty()) return;
        boolean below = underground(level, p);
        if (!below) {
            BlockPos home = home(l);
            // Above ground the roll needs a home, a time between 13000 and 22500, and m_123331_
            // from home no more than 1600.
            if (home == null || t < 13000L || t > 22500L || home.m_123331_(p.m_20183_()) > 1600.0) return;
        }
        // For example, readiness 0 gives odds of 1 in 50 and readiness 40 gives 1 in 30. Readiness
        // 76 or more hits the floor of 12.
        int odds = Math.max(12, 50 - (int) (l.readiness / 2.0F));
        if (p.m_217043_().m_188503_(odds) != 0) return;
        DiggerEntity e = below ? spawnInRock(level, p) : spawnUnder(level, p);
        if (e == null) return;
        l.observe("digger", Long.toString(day));
        Notes.writeQuietly(p, l, below
                ? "Something with a lamp is coming through the rock toward subject."
                : "Something is working under the floor of subject's house.");
    }

    @Nullable
    private static BlockPos home(PlayerLedger l) {
        // refuge is preferred over bed, and the result is null when neither is set.
        return l.refuge != null ? l.refuge : l.bed;
    }

    private static boolean underground(ServerLevel level, ServerPlayer p) {
        BlockPos at = p.m_20183_();
        // For example, with the WORLD_SURFACE height at 70, the player must be below y 62 and also
        // fail the m_45527_ test.
        return !level.m_45527_(at)
                && at.m_123342_() < level.m_6924_(Heightmap.Types.WORLD_SURFACE, at.m_123341_(), at.m_123343_()) - 8;
    }

    @Nullable
    private static DiggerEntity create(ServerLevel level, ServerPlayer p, Vec3 at) {
        DiggerEntity e = ModEntities.DIGGER.get().m_20615_(level);
        // A null from the entity type passes up, and both spawn methods then return null, so
        // schedule marks nothing.
        if (e == null) return null;
        e.setOwner(p);
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, p.m_217043_().m_188501_() * 360.0F, 0.0F);
        e.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at)), MobSpawnType.EVENT, null, null);
        e.fresh = true;
        return e;
    }

    @Nullable
    private static DiggerEntity spawnUnder(ServerLevel level, ServerPlayer p) {
        // Starts three blocks below the player with its first beat 60 to 139 ticks away.
        DiggerEntity e = create(level, p, p.m_20182_().m_82492_(0.0, 3.0, 0.0));
        if (e == null) return null;
        e.cave = false;
        e.m_6842_(true);
        e.setActorState(LISTEN);
        e.beatIn = 60 + p.m_217043_().m_188503_(80);
        level.m_7967_(e);
        return e;
    }

    @Nullable
    private static DiggerEntity spawnInRock(ServerLevel level, ServerPlayer p) {
        // Twenty attempts in a ring 14 to 22 blocks out. If none finds rock there is no spawn, and
        // the day stays unmarked.
        BlockPos at = rockNear(level, p, 14.0, 22.0, 20);
        if (at == null) return null;
        DiggerEntity e = create(level, p, Vec3.m_82539_(at));
        if (e == null) return null;
        e.cave = true;
        e.setActorState(HIDDEN);
        e.faceTowards(p.m_20182_(), 360.0F);
        level.m_7967_(e);
        return e;
    }

    /** Two stacked solid blocks at a random spot in a ring around the player. */
    @Nullable
    private static BlockPos rockNear(ServerLevel level, ServerPlayer p, double minD, double maxD, int tries) {
        for (int i = 0; i < tries; i++) {
            // Angle and distance are drawn uniformly, and height is the player's y minus one plus
            // 0 to 2, so it lands one below to one above the player. It returns null after tries
            // misses.
            double a = p.m_217043_().m_188500_() * Math.PI * 2.0;
            double d = minD + p.m_217043_().m_188500_() * (maxD - minD);
            BlockPos pos = BlockPos.m_274561_(p.m_20185_() + Math.cos(a) * d,
                    p.m_20186_() - 1.0 + p.m_217043_().m_188503_(3), p.m_20189_() + Math.sin(a) * d);
            if (level.m_46749_(pos) && level.m_8055_(pos).m_60804_(level, pos)
                    && level.m_8055_(pos.m_7494_()).m_60804_(level, pos.m_7494_())) {
                return pos;
            }
        }
        return null;
    }

    private static boolean diggable(ServerLevel level, BlockPos ground) {
        // Blocks that ChunkSafety reports as player-placed are never diggable. The other blocks
        // must carry one of the two tags and pass m_60783_ for the upper face.
        if (!level.m_46749_(ground) || ChunkSafety.isPlayerPlaced(level, ground)) return false;
        BlockState s = level.m_8055_(ground);
        return (s.m_204336_(BlockTags.f_144283_) || s.m_204336_(BlockTags.f_13061_))
                && s.m_60783_(level, ground, Direction.UP);
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        // Both the block's m_60812_ test and its fluid test must pass for the spot to count.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_6425_(pos).m_76178_();
    }

    /** The nearest standable height in a column, searched outward from y0, below before above. */
    private static double floorAt(ServerLevel level, double x, double z, double y0, int range) {
        // With range 3 the offsets are tried in the order 0, -1, +1, -2, +2, -3, +3. The k == 0
        // break stops offset 0 from being tested twice. The result is a block y, or NaN, which
        // every caller checks with isNaN.
        BlockPos base = BlockPos.m_274561_(x, y0, z);
        for (int k = 0; k <= range; k++) {
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                BlockPos pos = base.m_6630_(sgn * k);
                BlockPos below = pos.m_7495_();
                if (level.m_46749_(pos) && open(level, pos) && level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
                    return pos.m_123342_();
                }
                if (k == 0) break;
            }
        }
        return Double.NaN;
    }

    // --- effects -----------------------------------------------------------------

    private void crumble(ServerLevel level, Vec3 at, int count, double spread) {
        // Samples the block half a block below the point, and air there yields no particles.
        BlockPos ground = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_);
        BlockState s = level.m_8055_(ground);
        if (s.m_60795_()) return;
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, s),
                at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, count, spread, 0.05, spread, 0.12);
    }

    private void sound(ServerLevel level, Vec3 at, String name, float vol) {
        // Pitch is spread between 0.9 and 1.1 on each call.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.get(name), SoundSource.HOSTILE,
                vol, 0.9F + f_19796_.m_188501_() * 0.2F);
    }

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_() && p.m_6084_();
    }

    private void root(ServerPlayer p, Vec3 at) {
        // The effect lasts only 10 ticks, so callers reapply root every tick of a hold.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 6, false, false));
        // The pull is horizontal only. Within 0.2 blocks (0.04 squared) velocity is zeroed;
        // otherwise it is 35% of the offset, so 1 block away gives 0.35.
        Vec3 pull = at.m_82546_(p.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        p.m_20256_(pull.m_82556_() > 0.04 ? pull.m_82490_(0.35) : Vec3.f_82478_);
        p.f_19864_ = true;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // Removed when not fresh, when the owner is gone or in another level, or when farther than
        // 72 blocks (5184 squared).
        if (!fresh || p == null || p.m_9236_() != level || m_20280_(p) > 72.0 * 72.0) { m_146870_(); return; }
        m_20256_(Vec3.f_82478_);
        if (cooldown > 0) cooldown--;
        // seenBy runs on even ticks only. Odd ticks carry the last result forward through
        // lookedTicks.
        boolean seen = f_19797_ % 2 == 0 ? seenBy(p, 40.0, 0.85) : lookedTicks > 0;
        lookedTicks = seen ? lookedTicks + 1 : 0;
        unseenTicks = seen ? 0 : unseenTicks + 1;
        // The timeout is unseen for 4800 ticks or alive for 12000. The done check stops leave from
        // running again.
        if ((unseenTicks > 4800 || f_19797_ > 12000) && !done) { leave(); }
        if (cave) caveStep(level, p); else houseStep(level, p);
    }

    private void leave() {
        done = true;
        int s = actorState();
        // Where nothing is visible yet, or the creature is under 5 ticks old, it calls m_146870_
        // at once instead of playing an exit.
        if (s == LISTEN || s == HIDDEN || f_19797_ < 5) { m_146870_(); return; }
        if (cave) {
            if (s != SUBMERGE) setActorState(SUBMERGE);
        } else if (s != ANKLE_SINK && s != HANDS) {
            setActorState(ANKLE_SINK);
        }
    }

    // --- house: hands and ankles --------------------------------------------------

    private void houseStep(ServerLevel level, ServerPlayer p) {
        switch (actorState()) {
            case LISTEN -> listen(level, p);
            case HANDS -> rise(level, p);
            case ANKLE -> ankle(level, p);
            case ANKLE_HOLD -> hold(level, p);
            case ANKLE_SINK -> {
                if (stateTicks == 12) crumble(level, m_20182_(), 10, 0.4);
                // Ends the encounter after two ankle grabs, counted at grab start, or once done.
                // Otherwise it goes back to listening.
                if (stateTicks >= ANKLE_SINK_TICKS) {
                    if (done || grabs >= 2) m_146870_();
                    else toListen();
                }
            }
            // Any cave state reaching house mode is turned back into LISTEN.
            default -> toListen();
        }
    }

    private void toListen() {
        m_6842_(true);
        setActorState(LISTEN);
        grabAt = null;
        hits = 0;
        // Later beats come 120 to 279 ticks apart, slower than the first beat set by spawnUnder.
        beatIn = 120 + f_19796_.m_188503_(160);
    }

    private void listen(ServerLevel level, ServerPlayer p) {
        if (done) { m_146870_(); return; }
        // Trail three blocks beneath the player.
        if (f_19797_ % 10 == 0) {
            // Repositions only every 10 ticks, so it lags a moving player.
            m_6034_(p.m_20185_(), p.m_20186_() - 3.0, p.m_20189_());
        }

        // Each tick the player is underground it tries to switch to cave mode. aboveTicks is reset
        // so caveStep does not count stale ticks; with no rock found it simply retries next tick.
        if (underground(level, p)) {
            aboveTicks = 0;
            BlockPos rock = rockNear(level, p, 10.0, 16.0, 12);
            if (rock != null) {
                cave = true;
                m_6842_(false);
                m_6034_(rock.m_123341_() + 0.5, rock.m_123342_(), rock.m_123343_() + 0.5);
                setActorState(HIDDEN);
            }
            return;
        }

        BlockPos home = home(LedgerData.of(p));
        long t = level.m_46468_() % 24000L;
        // The window is wider than schedule's: 12500 to 23200 and m_123331_ up to 4096. Outside it
        // the creature calls m_146870_.
        if (home == null || home.m_123331_(p.m_20183_()) > 4096.0 || t < 12500L || t > 23200L) {
            m_146870_();
            return;
        }
        if (--beatIn > 0) return;
        // The next beat comes 100 to 259 ticks later.
        beatIn = 100 + f_19796_.m_188503_(160);

        // The first few beats only dig; after that it may show its hands or go for the ankles.
        if (digs < 3 || p.m_5803_() || f_19796_.m_188503_(3) == 0) {
            dig(level, p);
            return;
        }
        // The limit 1 + nextInt(2) is redrawn each beat, so a second tease passes only half the
        // time and a third never does. A failed placement falls through to the ankle attempt.
        if (teases < 1 + f_19796_.m_188503_(2) && tease(level, p)) return;
        if (cooldown <= 0 && !p.m_5803_()) tryAnkle(level, p);
        else dig(level, p);
    }

    /** One sound out of the floor and maybe a trickle of dirt - evidence, not contact. */
    private void dig(ServerLevel level, ServerPlayer p) {
        digs++;
        // The sound comes from 0.5 to 2.5 blocks out horizontally and 2.5 blocks below the player.
        double a = f_19796_.m_188500_() * Math.PI * 2.0, r = 0.5 + f_19796_.m_188500_() * 2.0;
        Vec3 at = new Vec3(p.m_20185_() + Math.cos(a) * r, p.m_20186_() - 2.5, p.m_20189_() + Math.sin(a) * r);
        BlockPos ground = p.m_20183_().m_7495_();
        // A player-placed floor only gets scratched at.
        if (ChunkSafety.isPlayerPlaced(level, ground)) {
            sound(level, at, "digger.scratch", 0.9F);
            return;
        }
        sound(level, at, "digger.dig", 1.0F);
        // The crack and floor debris come only on even dig counts, so every other dig.
        if (digs % 2 == 0) {
            sound(level, p.m_20182_(), "digger.crack", 0.8F);
            crumble(level, p.m_20182_(), 10, 0.35);
        }
    }

    /**
     * Shows its hands through diggable ground three to six blocks from the player.
     * The frequency check lives in the caller.
     */
    private boolean tease(ServerLevel level, ServerPlayer p) {
        for (int i = 0; i < 16; i++) {
            // Up to 16 spots, 3 to 6 blocks out, with the floor searched within 3 of the player's
            // height.
            double a = f_19796_.m_188500_() * Math.PI * 2.0, d = 3.0 + f_19796_.m_188500_() * 3.0;
            double x = p.m_20185_() + Math.cos(a) * d, z = p.m_20189_() + Math.sin(a) * d;
            double y = floorAt(level, x, z, p.m_20186_(), 3);
            if (Double.isNaN(y)) continue;
            BlockPos spot = BlockPos.m_274561_(x, y, z);
            // Needs diggable ground under the spot and open space above it, or that spot is
            // skipped.
            if (!diggable(level, spot.m_7495_()) || !open(level, spot.m_7494_())) continue;
            teases++;
            m_6034_(spot.m_123341_() + 0.5, y, spot.m_123343_() + 0.5);
            faceTowards(p.m_20182_(), 360.0F);
            // lockYaw keeps the facing fixed on the player for the whole rise.
            lockYaw(m_146908_());
            m_6842_(false);
            setActorState(HANDS);
            sound(level, m_20182_(), "digger.crack", 0.9F);
            return true;
        }
        return false;
    }

    /** If the player stands on diggable ground, come up at their ankles; otherwise only scratch. */
    private void tryAnkle(ServerLevel level, ServerPlayer p) {
        // Reads the block 0.2 below the feet, so a player standing on a block's top surface checks
        // that block.
        BlockPos ground = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.2, p.m_20189_());
        boolean standing = p.m_20096_() && !p.m_20069_()
                && diggable(level, ground) && open(level, ground.m_7494_());
        if (!standing) {
            sound(level, p.m_20182_().m_82492_(0.0, 1.5, 0.0), "digger.scratch", 1.1F);
            // The note is written only when the floor is player-placed, not for other undiggable
            // ground.
            if (ChunkSafety.isPlayerPlaced(level, ground)) {
                Notes.writeQuietly(p, LedgerData.of(p), "It could not get through the floor. Subject built well.");
            }
            return;
        }
        // When Director.sting refuses, the beat becomes a plain dig.
        if (!Director.sting(p)) {
            dig(level, p);
            return;
        }
        // grabAt is the player's x and z one above the ground block. grabs counts the attempt even
        // if it later misses.
        grabAt = new Vec3(p.m_20185_(), ground.m_123342_() + 1, p.m_20189_());
        m_6034_(grabAt.f_82479_, grabAt.f_82480_, grabAt.f_82481_);
        lockYaw(p.m_146908_());
        m_6842_(false);
        setActorState(ANKLE);
        grabs++;
        sound(level, grabAt, "digger.crack", 1.3F);
        crumble(level, grabAt, 20, 0.45);
    }

    private void rise(ServerLevel level, ServerPlayer p) {
        if (stateTicks == 11 || stateTicks == 20) crumble(level, m_20182_(), 14, 0.5);
        if (stateTicks == HANDS_SINK) crumble(level, m_20182_(), 8, 0.4);
        if (stateTicks >= HANDS_TICKS) {
            toListen();
        }
    }

    private void ankle(ServerLevel level, ServerPlayer p) {
        if (grabAt == null) { setActorState(ANKLE_SINK); return; }
        // Two hands showing at the crack before they close.
        Vec3 side = Vec3.m_82498_(0.0F, m_146908_() + 90.0F).m_82490_(0.62);
        if (stateTicks == 8 || stateTicks == 16) {
            crumble(level, grabAt.m_82549_(side), 8, 0.15);
            crumble(level, grabAt.m_82546_(side), 8, 0.15);
        }
        if (stateTicks < ANKLE_CLOSE) return;
        double dx = p.m_20185_() - grabAt.f_82479_, dz = p.m_20189_() - grabAt.f_82481_;
        // At tick 32 the player must be within 0.9 blocks horizontally (0.81 squared) and 1 block
        // vertically. A miss sets a 600-tick cooldown before tryAnkle can run again.
        if (!catchable(p) || dx * dx + dz * dz >= 0.81 || Math.abs(p.m_20186_() - grabAt.f_82480_) >= 1.0) {
            cooldown = 600;
            setActorState(ANKLE_SINK);
            return;
        }
        setActorState(ANKLE_HOLD);
        // hits restarts here so only hits during the hold count toward escape.
        hits = 0;
        root(p, grabAt);
        Jumpscare.strike(p, this, UsDamage.TRAPPED, 3.0F);
        Notes.write(p, LedgerData.of(p), "Subject was held by the ankles from under the ground.");
    }

    private void hold(ServerLevel level, ServerPlayer p) {
        if (grabAt == null || !catchable(p)) { setActorState(ANKLE_SINK); return; }
        root(p, grabAt);
        // Damage lands once, at tick 20 of the hold.
        if (stateTicks == 20) {
            sound(level, m_20182_(), "digger.drag", 1.2F);
            crumble(level, m_20182_(), 12, 0.3);
            UsDamage.hurt(p, UsDamage.TRAPPED, 2.0F, this);
        }
        // Two hits on the hands free the player before the hold runs out.
        if (stateTicks >= HOLD_TICKS || hits >= 2) {
            if (hits >= 2) Notes.writeQuietly(p, LedgerData.of(p), "Subject kicked itself free of the hands.");
            setActorState(ANKLE_SINK);
        }
    }

    // --- cave: hands that climb ---------------------------------------------------

    private void caveStep(ServerLevel level, ServerPlayer p) {
        // If the player stays out of the underground test for over 400 ticks, the creature leaves.
        aboveTicks = underground(level, p) ? 0 : aboveTicks + 1;
        if (aboveTicks > 400 && !done) { leave(); }
        double dx = p.m_20185_() - m_20185_(), dz = p.m_20189_() - m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        int s = actorState();
        switch (s) {
            case HIDDEN -> hidden(level, p, flat);
            case EMERGE -> {
                faceTowards(p.m_20182_(), 2.0F);
                if (stateTicks == 4 || stateTicks == 22) {
                    // Debris 1.6 blocks ahead of its facing, where the hands break through.
                    crumble(level, m_20182_().m_82549_(Vec3.m_82498_(0.0F, m_146908_()).m_82490_(1.6)), 16, 0.6);
                }
                if (stateTicks == 40) crumble(level, m_20182_(), 20, 0.7);
                if (stateTicks >= EMERGE_TICKS) setActorState(STARE);
            }
            case CRAWL -> crawl(level, p, flat);
            case STARE -> {
                faceTowards(p.m_20182_(), 1.5F);
                m_21563_().m_24960_(p, 3.0F, 3.0F);
                // Stared at for more than 160 ticks, it submerges.
                if (lookedTicks > 160) { setActorState(SUBMERGE); return; }
                // The && binds before the ||, so it crawls after 40 unseen ticks in STARE, or
                // after 200 ticks regardless.
                if (inReach(p, 2.6) && cooldown <= 0 && catchable(p)) startGrab(level);
                else if (lookedTicks == 0 && stateTicks > 40 || stateTicks > 200) setActorState(CRAWL);
            }
            case GRAB -> grab(level, p);
            case CLUTCH -> {
                if (grabAt == null || !catchable(p)) { setActorState(SUBMERGE); return; }
                root(p, grabAt);
                if (stateTicks == 20) {
                    sound(level, p.m_20182_(), "digger.drag", 1.2F);
                    UsDamage.hurt(p, UsDamage.TRAPPED, 2.0F, this);
                }
                // After the hold, or two hits, it lets go and leaves for good.
                if (stateTicks >= HOLD_TICKS || hits >= 2) {
                    done = true;
                    setActorState(SUBMERGE);
                }
            }
            case SUBMERGE -> {
                if (stateTicks == 6) crumble(level, m_20182_(), 18, 0.7);
                if (stateTicks >= SUBMERGE_TICKS) {
                    // Once done, the end of a submerge removes it. Otherwise it moves to rock 12
                    // to 18 blocks out, or stays put if none is found, and waits 100 ticks before
                    // surfacing again.
                    if (done) { m_146870_(); return; }
                    BlockPos rock = rockNear(level, p, 12.0, 18.0, 12);
                    if (rock != null) m_6034_(rock.m_123341_() + 0.5, rock.m_123342_(), rock.m_123343_() + 0.5);
                    cooldown = 100;
                    setActorState(HIDDEN);
                }
            }
            default -> setActorState(HIDDEN);
        }
    }

    private boolean inReach(ServerPlayer p, double reach) {
        Vec3 fwd = Vec3.m_82498_(0.0F, m_146908_());
        Vec3 to = p.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
        double d = to.m_82553_();
        // The player must be within reach horizontally and under 1.5 blocks vertically. Beyond 0.8
        // blocks the player must also be in front, with a dot product above 0.3, about 72 degrees
        // either side of its facing. The d < 0.8 test short-circuits, so d is never zero in the
        // division.
        return d < reach && Math.abs(p.m_20186_() - m_20186_()) < 1.5
                && (d < 0.8 || fwd.m_82526_(to.m_82490_(1.0 / d)) > 0.3);
    }

    private void hidden(ServerLevel level, ServerPlayer p, double flat) {
        if (done) { m_146870_(); return; }
        faceTowards(p.m_20182_(), 6.0F);
        // It surfaces only within 9 blocks and after cooldown, using a floor within 3 of the
        // player's height at its own x and z over diggable ground.
        if (flat < 9.0 && cooldown <= 0) {
            // Close enough: surface through the floor where it is.
            double y = floorAt(level, m_20185_(), m_20189_(), p.m_20186_(), 3);
            if (!Double.isNaN(y) && diggable(level, BlockPos.m_274561_(m_20185_(), y - 1.0, m_20189_()))) {
                m_6034_(m_20185_(), y, m_20189_());
                faceTowards(p.m_20182_(), 360.0F);
                setActorState(EMERGE);
                sound(level, m_20182_(), "digger.crack", 1.1F);
                return;
            }
        }
        // Between 3.5 and 9 blocks, with surfacing blocked, it keeps burrowing. Within 3.5 it
        // holds still until the 300-tick relocation.
        if (flat > 3.5) burrow(level, p, BURROW);
        else if (stateTicks > 300) {
            // Too long at close range without surfacing: move off through the rock.
            BlockPos rock = rockNear(level, p, 6.0, 10.0, 12);
            if (rock != null) m_6034_(rock.m_123341_() + 0.5, rock.m_123342_(), rock.m_123343_() + 0.5);
            // Resetting stateTicks starts the 300-tick wait over at the new spot.
            stateTicks = 0;
        }
        if (f_19797_ % 40 == 0) sound(level, m_20182_(), "digger.dig", 0.9F);
    }

    /** Tunnel toward the player, easing toward the floor height ahead. */
    private void burrow(ServerLevel level, ServerPlayer p, double step) {
        Vec3 to = p.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // Skips when almost directly below or above the player, where normalising the offset would
        // be unreliable.
        if (to.m_82556_() < 1.0E-4) return;
        Vec3 d = to.m_82541_().m_82490_(step);
        double nx = m_20185_() + d.f_82479_, nz = m_20189_() + d.f_82481_;
        double fy = floorAt(level, nx, nz, m_20186_(), 2);
        double ty = Double.isNaN(fy) ? p.m_20186_() : fy;
        // Vertical movement is capped at 0.12 per tick. For example, a floor 3 blocks above takes
        // 25 ticks to reach. With no floor within 2 blocks it eases toward the player's y instead.
        double ny = m_20186_() + Mth.m_14008_(ty - m_20186_(), -0.12, 0.12);
        m_6034_(nx, ny, nz);
    }

    private void crawl(ServerLevel level, ServerPlayer p, double flat) {
        m_21563_().m_24960_(p, 4.0F, 4.0F);
        faceTowards(p.m_20182_(), 2.5F);
        // Looked at for more than 30 ticks, it freezes into STARE.
        if (lookedTicks > 30) { setActorState(STARE); return; }
        if (inReach(p, 2.4) && cooldown <= 0 && catchable(p)) { startGrab(level); return; }
        // It stops advancing within 1.6 blocks and moves slower while seen.
        if (flat > 1.6) burrow(level, p, lookedTicks > 0 ? CREEP : CREEP_UNSEEN);
        // Digging noise and debris while its head is inside a block.
        if (f_19797_ % 30 == 0) {
            BlockPos head = BlockPos.m_274561_(m_20185_(), m_20186_() + 0.5, m_20189_());
            if (level.m_8055_(head).m_60804_(level, head)) {
                sound(level, m_20182_(), "digger.dig", 0.8F);
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, level.m_8055_(head)),
                        m_20185_(), m_20186_() + 0.6, m_20189_(), 6, 0.4, 0.3, 0.4, 0.05);
            }
        }
    }

    private void startGrab(ServerLevel level) {
        m_21573_().m_26573_();
        setActorState(GRAB);
        // hits restarts so CLUTCH counts only hits taken from this grab on.
        hits = 0;
    }

    private void grab(ServerLevel level, ServerPlayer p) {
        // It keeps turning toward the player until shortly before the hands come down.
        if (stateTicks < GRAB_CLOSE - 4) faceTowards(p.m_20182_(), 6.0F);
        if (stateTicks == GRAB_CLOSE) {
            // The hands land 2.2 blocks ahead. The player must be within 1.3 blocks of that point
            // horizontally and 1.5 vertically.
            Vec3 hands = m_20182_().m_82549_(Vec3.m_82498_(0.0F, m_146908_()).m_82490_(2.2));
            crumble(level, hands, 14, 0.5);
            if (catchable(p) && p.m_20182_().m_82546_(hands).m_82542_(1.0, 0.0, 1.0).m_82553_() < 1.3
                    && Math.abs(p.m_20186_() - m_20186_()) < 1.5) {
                grabAt = p.m_20182_();
                setActorState(CLUTCH);
                root(p, grabAt);
                // Unlike tryAnkle, the result of Director.sting is not checked here.
                Director.sting(p);
                Jumpscare.strike(p, this, UsDamage.TRAPPED, 4.0F);
                Notes.write(p, LedgerData.of(p), "Subject was taken by the ankles in the dark.");
                return;
            }
        }
        // A miss returns to STARE at tick 44 with an 80-tick cooldown.
        if (stateTicks >= 44) {
            cooldown = 80;
            setActorState(STARE);
        }
    }

    // --- damage -------------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Sources with that tag skip every rule below.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // When m_5776_ holds, or the attacker is not a Player, hits are refused.
        if (m_9236_().m_5776_() || !(source.m_7639_() instanceof Player)) return false;
        int s = actorState();
        // While buried, sinking or m_20145_ holds, it cannot be hit, and hits does not grow.
        if (s == LISTEN || s == HIDDEN || s == SUBMERGE || s == ANKLE_SINK || m_20145_()) return false;
        hits++;
        // For example, with 5 health a 4-point blow takes no health; it sets done and leaves
        // instead.
        if (amount >= m_21223_() - 1.0F) {
            // A blow that would kill it drives it off instead.
            wounds = 99;
            leave();
            return false;
        }
        boolean r = super.m_6469_(source, amount);
        if (!r) return false;
        wounds++;
        // A hit on rising hands or a closing ankle grab drops it away. In cave mode the third
        // wound makes that submerge the last, while a CLUTCH ends after two hits.
        if (s == HANDS || s == ANKLE) {
            setActorState(ANKLE_SINK);
        } else if (cave && (s == CRAWL || s == STARE || s == EMERGE || s == GRAB)) {
            if (wounds >= 3) done = true;
            setActorState(SUBMERGE);
        } else if (s == CLUTCH && hits >= 2) {
            setActorState(SUBMERGE);
        }
        return true;
    }
}
