package com.taltanex.entity.snow_angel;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A body lying in the snow field, at the end of a trail of footprints.
 * <p>
 * It lies still until its owner walks close or stands staring at it, then
 * sits up. If the player is right in front of it, it clutches them; otherwise
 * it stands, follows through the snow (slowly while watched, faster while
 * not) and reaches for them. When the player gets away it lies back down,
 * and while unseen and far off it moves to a new spot further along the
 * player's path, leaving fresh footprints that lead to it.
 */
public class SnowAngelEntity extends UsActor {

    // ===== State machine (UsActor.state) =====

    public static final int LIE = 0;          // waiting in the drift
    public static final int SIT_UP = 1;       // you walked too close
    public static final int STAND_UP = 2;     // gets to its feet
    public static final int WALK = 3;         // follows you through the snow
    public static final int REACH = 4;        // arms out
    public static final int RELEASE = 5;      // lets go, walks on
    public static final int LIE_DOWN = 6;     // you got away; lies back down
    public static final int CLUTCH = 7;       // it grabs you and holds you

    // ===== Tunables =====

    /** Set this entity belongs to. */
    private static final String SET = "snow_field";

    /** The distance that wakes it. Walking this close is the trigger. */
    private static final double WAKE = 7.5;
    /** Close enough to count as "you stopped and looked at it". */
    private static final double STARE = 14.0;
    /** Ticks of staring within {@link #STARE} that wake it without walking up (~2.5s). */
    private static final int STARE_TIME = 50;
    /** Clutch only when you are basically in front of it. */
    private static final double CLUTCH_FROM = 2.6;
    private static final double CLUTCH_HITS = 3.2;
    private static final int CLUTCH_AT = 19;
    private static final int CLUTCH_TIME = 60;
    private static final double REACH_FROM = 2.4;
    private static final double REACH_HITS = 3.1;
    private static final int STRIKE_AT = 23;
    private static final int REACH_TIME = 44;

    private static final int SIT_UP_TIME = 84;
    private static final int SIT_LINGER = 26;
    private static final int STAND_UP_TIME = 92;
    private static final int RELEASE_TIME = 52;
    private static final int LIE_DOWN_TIME = 92;

    /** Movement while being looked at. */
    private static final double WATCHED_SPEED = 0.04;
    /** Movement while it is not being looked at. */
    private static final double UNWATCHED_SPEED = 0.115;
    /** Blocks per second one walk cycle covers, so the gait matches the body's movement. */
    private static final double STRIDE = 0.625;
    /** If you get this far away, it gives up and lies down again. */
    private static final double GIVE_UP = 22.0;
    /** Range of the one-per-owner check, and how far the owner may get before it goes. */
    private static final double FAR = 96.0;

    /** How many ticks it lies unwatched before it goes. */
    private static final int FORGET = 9600;

    /** Most impressions it will keep standing at once. The oldest are undone. */
    private static final int MAX_PRINTS = 72;

    // ===== Runtime =====

    private boolean watched;
    /** Ticks you have been close and staring at it. */
    private int stareFor;
    private int unseenFor;
    private int played;
    private int reachCooldown;
    private int relocateIn = 200;
    /** Consecutive ticks lying unseen. Once it passes {@link #FORGET}, it goes. */
    private int idleFor;
    private boolean struck;
    private int shapeState = -1;
    /** Distance walked since the last impression, so prints are a stride apart. */
    private double printTravel;

    /** The player's last three positions (x, z), sampled once a second, as a ring. */
    private final double[] trail = new double[6];
    private int trailAt = -1;

    /**
     * The impressions it has put in the snow, as {packed block pos, original
     * layers}, so they can be smoothed over.
     */
    private final List<long[]> prints = new ArrayList<>();

    public SnowAngelEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 64.0)
                // Full knockback resistance. You do not get to push it.
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /** One at a time. */
    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {}   // we own movement

    @Override protected String animPrefix() { return "snow_angel"; }

    @Override protected double strideBlocksPerSecond() { return STRIDE; }
    @Override protected float maxBodyTurn() { return 3F; }

    @Override protected double renderReach() { return 80.0; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> s) {
        int st = actorState();
        if (st == WALK && movingHorizontally()) {
            // Run the gait by how fast the body really moves, so the feet do
            // not skate along the floor.
            s.getController().setAnimationSpeed(gaitSpeed());
            return loop("walk");
        }
        return switch (st) {
            case SIT_UP -> thenLoop("sit_up", "sit");
            case STAND_UP -> thenLoop("stand_up", "idle");
            case WALK -> loop("idle");   // standing still
            case REACH -> hold("reach");
            case RELEASE -> thenLoop("release", "idle");
            case LIE_DOWN -> thenLoop("lie_down", "lie");
            case CLUTCH -> thenLoop("clutch", "sit");
            case LIE -> loop("lie");
            default -> loop("lie");
        };
    }

    // ===== Geometry. Lying = long and low; sitting = shorter than standing. =====

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (actorState()) {
            case LIE -> EntityDimensions.m_20395_(1.4F, 0.45F);
            case SIT_UP, CLUTCH -> EntityDimensions.m_20395_(1.0F, 1.4F);
            default -> super.m_6972_(pose);
        };
    }

    @Override
    public AABB m_6921_() {
        // Culling box: wider than the body and always reaching up to standing
        // height, so the animated arms are not culled early.
        return m_20191_().m_82377_(2.0, 0.6, 2.0).m_82363_(0.0, 2.6 - m_20206_(), 0.0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Recompute dimensions only when the state that drives them changed.
        int st = actorState();
        // The size is refreshed only on state change, since every state that changes the size goes
        // through actorState.
        if (st != shapeState) {
            shapeState = st;
            m_6210_();
        }
    }

    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity other) {}
    @Override protected void m_6138_() {}
    @Override public boolean m_6063_() { return false; }   // physics is ours, not vanilla's
    @Override public void m_7023_(Vec3 input) {}
    @Override public boolean m_142535_(float dist, float mult, DamageSource source) { return false; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability, or a hit from a creative
        // player, goes through. Anything else just makes it crunch, and wakes
        // it if a player hit it while it was lying down.
        if (source.m_269533_(DamageTypeTags.f_268738_)
                || (source.m_7639_() instanceof Player pl && pl.m_150110_().f_35937_)) {
            return super.m_6469_(source, amount);
        }

        // The shared hurt timer limits the crunch cue to once every 10 ticks. A wake from a hit
        // happens only inside that window.
        if (m_9236_() instanceof ServerLevel sl && this.f_19802_ <= 0) {
            this.f_19802_ = 10;
            m_5496_(sound("crunch"), 0.9F, 0.8F + f_19796_.m_188501_() * 0.2F);
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                            Blocks.f_50127_.m_49966_()),
                    m_20185_(), m_20186_() + m_20206_() * 0.5, m_20189_(), 14, 0.3, 0.3, 0.3, 0.05);

            if (actorState() == LIE && source.m_7639_() instanceof ServerPlayer) {
                setState(SIT_UP);
            }
        }
        // Returning false tells callers no damage was taken.
        return false;   // the cue plays, it does not help
    }

    @Nullable
    @Override protected SoundEvent m_7515_() { return null; }

    private static SoundEvent sound(String id) {
        return ModSounds.get("snow_angel." + id);
    }

    // ===== Spawning =====

    /**
     * Try to put it in front of the player, lying in the snow.
     * <p>
     * Spawns in front, not behind, so the player walks toward it.
     *
     * @return true if one was spawned; false if none could be placed or one
     *         already exists for this player
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource random) {
        if (player.m_5833_() || !isSnowField(level)) return false;

        AABB area = player.m_20191_().m_82400_(FAR);
        // At most one per owner within FAR. An angel further away than that discards itself
        // anyway.
        if (!level.m_6443_(SnowAngelEntity.class, area,
                other -> player.m_20148_().equals(other.ownerId())).isEmpty()) {
            return false;   // already one
        }

        // 16-40 blocks ahead, inside a cone around where the player is looking.
        Vec3 look = player.m_20252_(1.0F).m_82542_(1, 0, 1);
        // When looking straight up or down the flat look vector is near zero, so a fixed heading
        // stands in.
        if (look.m_82556_() < 1.0E-4) look = new Vec3(0, 0, 1);
        Vec3 ahead = look.m_82541_();
        Vec3 at = lyingSpot(level, player, ahead, 16.0, 40.0, 1.1, random, 40);
        if (at == null) return false;

        SnowAngelEntity angel = ModEntities.SNOW_ANGEL.get().m_20615_(level);
        if (angel == null) return false;

        // Lying on the ground, roughly facing the player.
        float faceYaw = yawTo(at, player.m_20182_()) + (random.m_188501_() - 0.5F) * 30;
        angel.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, faceYaw, 0);
        angel.lockYaw(faceYaw);
        angel.setOwner(player);
        angel.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at)), MobSpawnType.EVENT, null, null);
        angel.setActorState(LIE);
        level.m_7967_(angel);

        // A trail of footprints from the player's direction that ends at it.
        angel.walkPrints(level, player, at);
        return true;
    }

    private static boolean isSnowField(ServerLevel level) {
        Sets.Info info = Sets.of(level.m_46472_());
        return info != null && SET.equals(info.id);
    }

    /**
     * Find a spot to lie: a snowy bed in a cone around {@code ahead}, between
     * {@code minD} and {@code maxD} from the player, that no player can
     * currently see.
     */
    @Nullable
    private static Vec3 lyingSpot(ServerLevel level, ServerPlayer player, Vec3 ahead,
                                   double minD, double maxD, double spread, RandomSource random, int tries) {
        double baseYaw = Math.atan2(ahead.f_82481_, ahead.f_82479_);
        for (int i = 0; i < tries; i++) {
            double ang = baseYaw + (random.m_188500_() * 2 - 1) * spread;
            double d = minD + random.m_188500_() * (maxD - minD);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(ang) * d);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(ang) * d);

            BlockPos bed = null;
            // Heights are tried nearest first around the player's feet level, up to three blocks
            // either way, so the closest bed to that height wins.
            for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3}) {
                BlockPos c = new BlockPos(x, Mth.m_14107_(player.m_20186_()) + dy, z);
                if (bed(level, c) && snowy(level, c)) { bed = c; break; }
            }
            if (bed == null) continue;

            Vec3 spot = new Vec3(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5);
            // Still far enough away, even after ground snapping.
            if (horizontal(spot, player.m_20182_()) < minD * 0.9) continue;

            // Nobody may see it appear.
            if (seenAt(level, spot)) continue;
            return spot;
        }
        return null;
    }

    /**
     * A spot it can lie in: sturdy floor below, at most three layers of snow
     * or an empty block here, two open blocks above, and no fluid.
     */
    private static boolean bed(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockPos below = pos.m_7495_();
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) return false;

        BlockState state = level.m_8055_(pos);
        boolean snow = state.m_60713_(Blocks.f_50125_)
                && state.m_61143_(BlockStateProperties.f_61417_) <= 3;
        // Otherwise the block itself has to be empty.
        if (!snow && !state.m_60812_(level, pos).m_83281_()) return false;
        // Room for the body above.
        for (int up = 1; up <= 2; up++) {
            BlockPos overhead = pos.m_6630_(up);
            if (!level.m_8055_(overhead).m_60812_(level, overhead).m_83281_()) return false;
        }
        // A bed must also hold no fluid, so waterlogged positions are rejected.
        return level.m_6425_(pos).m_76178_();
    }

    private static boolean snowy(ServerLevel level, BlockPos pos) {
        int drifted = 0;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (level.m_8055_(pos.m_7918_(x, 0, z)).m_60713_(Blocks.f_50125_)) drifted++;
            }
        }
        // A drift, not a single flake.
        return drifted >= 7 && level.m_8055_(pos).m_60713_(Blocks.f_50125_);
    }

    // ===== The rule =====

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Velocity is cleared every tick, so only the position set by wade or relocate ever moves
        // the body.
        m_20256_(Vec3.f_82478_);   // we own movement; nothing pushes it
        if (!(m_9236_() instanceof ServerLevel level)) return;

        ServerPlayer player = ownerPlayer();
        // The entity discards itself when the owner is gone, in another level, or further than FAR
        // (96 blocks). The comparison uses squared distance, so FAR is squared to match.
        if (player == null || player.m_213877_() || player.m_9236_() != level
                || m_20280_(player) > FAR * FAR) {
            m_146870_();
            return;
        }

        // Every four ticks: is the owner looking its way, and are they close
        // and looking almost straight at it?
        if ((f_19797_ & 3) == 0) {
            watched = seenBy(player, 48, 0.55);
            boolean stared = watched && seenBy(player, STARE, 0.95);
            // The check runs every fourth tick, so STARE_TIME of 50 is reached after 13
            // consecutive positive checks (52 ticks). One check that is not a stare resets the
            // count to zero.
            stareFor = stared ? stareFor + 4 : 0;   // checked every 4 ticks, so count 4 per check
        }

        // Unlike the stare count, unseenFor counts every tick, using the watched value from the
        // last check.
        if (watched) unseenFor = 0; else unseenFor++;

        // Note where you are, once a second, for the heading used when it relocates.
        if ((f_19797_ % 20) == 0) noteHeading(player);

        // played counts ticks since the last setState. Every timed threshold compares against it.
        played++;
        if (reachCooldown > 0) reachCooldown--;
        if (relocateIn > 0) relocateIn--;

        double d = horizontal(m_20182_(), player.m_20182_());

        switch (actorState()) {
            case LIE -> lying(level, player, d);
            case SIT_UP -> sittingUp(level, player, d);
            case STAND_UP -> {
                // It sheds snow as it gets up.
                shed(level, played > 10 && played < 70);
                if (played >= STAND_UP_TIME) setState(WALK);
            }
            case WALK -> walking(level, player, d);
            case REACH -> reaching(player, d);
            // After a reach it waits 30 ticks before it can reach again.
            case RELEASE -> { if (played >= RELEASE_TIME) { reachCooldown = 30; setState(WALK); } }
            // Lying down sets relocateIn to 80, so it can move again after 4 seconds unseen.
            case LIE_DOWN -> { if (played >= LIE_DOWN_TIME) { setState(LIE); relocateIn = 80; } }
            case CLUTCH -> clutching(player, d);
            default -> lying(level, player, d);
        }
    }

    private void setState(int state) {
        setActorState(state);
        played = 0;
    }

    /** Lying still until you come close or stare at it. */
    private void lying(ServerLevel level, ServerPlayer player, double d) {
        boolean close = d < WAKE || stareFor >= STARE_TIME;
        // The wake also needs the player to be catchable, so creative or spectator players never
        // wake it by walking close or staring.
        if (close && catchable(player)) {
            setState(SIT_UP);
            idleFor = 0;
            m_5496_(sound("rise"), 1.0F, 0.9F + f_19796_.m_188501_() * 0.1F);

            PlayerLedger ledger = LedgerData.of(player);
            // The ledger note and save happen only when observe reports this sighting as new.
            if (ledger.observe("snow_angel", "sat_up")) {
                Notes.writeQuietly(player, ledger,
                        "Subject followed the footprints to the end. Something was lying there.");
                LedgerData.get(player.f_8924_).m_77762_();
            }
            return;
        }

        if (watched) idleFor = 0; else idleFor++;

        // Lay unwatched for too long: it goes.
        if (idleFor > FORGET) { m_146870_(); return; }

        // Unseen for a while and far off: lie down somewhere else along the
        // player's path.
        if (!watched && unseenFor > 100 && relocateIn <= 0 && d > GIVE_UP) {
            relocate(level, player);
        }
    }

    /** Sitting up; clutches you if you are right in front of it, otherwise stands. */
    private void sittingUp(ServerLevel level, ServerPlayer player, double d) {
        shed(level, played > 8 && played < SIT_UP_TIME - 24);
        // Turn toward the player late in the uncoil.
        if (played > 50) faceTowards(player.m_20182_(), 1.2F);
        // Once up, if you are still in front of it, it grabs you.
        if (played >= SIT_LINGER + 22 && d < CLUTCH_FROM && catchable(player)
                && Math.abs(player.m_20186_() - m_20186_()) < 2.0) {
            faceTowards(player.m_20182_(), 30F);
            setState(CLUTCH);
            struck = false;
            return;
        }
        // Did not reach you. It gets up and comes after you.
        if (played >= SIT_UP_TIME + SIT_LINGER) setState(STAND_UP);
    }

    /** It grabs at you once; a hit in range catches you. */
    private void clutching(ServerPlayer player, double d) {
        // struck makes the grab resolve only once per clutch. A miss leaves the state to run out
        // at CLUTCH_TIME.
        if (!struck && played >= CLUTCH_AT) {
            struck = true;
            if (catchable(player) && d < CLUTCH_HITS
                    && Math.abs(player.m_20186_() - m_20186_()) < 2.5) {
                caught(player);
                return;
            }
        }
        // It missed. It gets up and follows.
        if (played >= CLUTCH_TIME) setState(STAND_UP);
    }

    /** Up and following; lies down again when you get away. */
    private void walking(ServerLevel level, ServerPlayer player, double d) {
        // It gives up when the player cannot be caught, is beyond 22 blocks, or has not seen it
        // for 12 seconds while more than 12 blocks away.
        if (!catchable(player) || d > GIVE_UP || (unseenFor > 240 && d > 12)) {
            setState(LIE_DOWN);
            return;
        }

        // Within reach and at about the same height: reach for you.
        if (d < REACH_FROM && Math.abs(player.m_20186_() - m_20186_()) < 2.0 && reachCooldown <= 0) {
            faceTowards(player.m_20182_(), 30F);
            setState(REACH);
            struck = false;
            return;
        }

        // Slow while you are looking at it, faster while you are not.
        double speed = watched ? WATCHED_SPEED : UNWATCHED_SPEED;
        wade(level, player, speed);

        if ((f_19797_ % 70) == 0) {
            level.m_8767_(ParticleTypes.f_175821_, m_20185_(), m_20186_() + 2.2, m_20189_(),
                    6, 0.12, 0.08, 0.12, 0.01);
        }
    }

    /** The reach; a hit in range catches you. */
    private void reaching(ServerPlayer player, double d) {
        if (!struck && played >= STRIKE_AT) {
            struck = true;
            if (catchable(player) && d < REACH_HITS
                    && Math.abs(player.m_20186_() - m_20186_()) < 2.5) {
                caught(player);
                return;
            }
        }
        if (played >= REACH_TIME) setState(RELEASE);
    }

    /** It got hold of you: note it in the ledger, hurt, and jumpscare. */
    private void caught(ServerPlayer player) {
        PlayerLedger ledger = LedgerData.of(player);
        Notes.writeQuietly(player, ledger,
                "Subject was held in the snow, briefly, by something that had been lying there.");
        LedgerData.get(player.f_8924_).m_77762_();

        UsDamage.hurt(player, UsDamage.IMPRINTED, 8.0F, this);
        // The jumpscare plays only if the player survived the hit.
        if (player.m_6084_()) {
            Jumpscare.caught(player, this);
        }
    }

    // ===== Movement =====

    /**
     * Step toward the player without pathfinding. Tries the straight line
     * first, then directions turned further and further off it, and takes the
     * first step that lands on a bed and is free of collisions.
     */
    private void wade(ServerLevel level, ServerPlayer player, double speed) {
        Vec3 to = new Vec3(player.m_20185_() - m_20185_(), 0, player.m_20189_() - m_20189_());
        double len = to.m_82553_();
        if (len < 1.0E-3) return;

        // It stops ~1.3 blocks short of the player.
        double step = Math.min(speed, Math.max(0, len - 1.3));
        if (step <= 0) return;
        Vec3 dir = to.m_82490_(1 / len);

        // The candidate angles are in radians, alternating sides: straight, then about ±29°, ±57°
        // and ±86°. Directions that would go backward are never tried.
        for (double ang : new double[] {0, 0.5, -0.5, 1.0, -1.0, 1.5, -1.5}) {
            Vec3 d = new Vec3(
                    dir.f_82479_ * Math.cos(ang) - dir.f_82481_ * Math.sin(ang),
                    0,
                    dir.f_82479_ * Math.sin(ang) + dir.f_82481_ * Math.cos(ang));

            Vec3 next = m_20182_().m_82549_(d.m_82490_(step));
            Integer y = footing(level, next);
            if (y == null) continue;

            // Do not walk the body into solid blocks.
            AABB box = m_20191_().m_82386_(
                    next.f_82479_ - m_20185_(), y - m_20186_() + 0.3, next.f_82481_ - m_20189_())
                    .m_82406_(0.05);
            if (!level.m_45756_(this, box)) continue;

            // The body moves 35% of the way toward the new footing height each step, so a
            // one-block change is eased over several ticks instead of snapping.
            m_6034_(next.f_82479_, Mth.m_14139_(0.35, m_20186_(), y), next.f_82481_);
            faceTowards(player.m_20182_(), 3.0F);

            // An impression in the snow about every 1.1 blocks walked.
            printTravel += step;
            // The counter resets to zero rather than subtracting 1.1, so prints are at least 1.1
            // blocks apart. At the unwatched speed of 0.115 that is one print about every 10
            // ticks.
            if (printTravel > 1.1) {
                printTravel = 0;
                press(level, BlockPos.m_274561_(next.f_82479_, y + 0.1, next.f_82481_));
            }
            return;
        }
    }

    /** The y a foot would stand at, within a step above or below, or null. */
    @Nullable
    private Integer footing(ServerLevel level, Vec3 at) {
        // The probe starts 0.2 above the current feet, so a block the body is already standing in
        // is tried first. Only one step up or down is allowed.
        BlockPos feet = BlockPos.m_274561_(at.f_82479_, m_20186_() + 0.2, at.f_82481_);
        for (int dy : new int[] {0, 1, -1}) {
            BlockPos c = feet.m_7918_(0, dy, 0);
            if (bed(level, c)) return c.m_123342_();
        }
        return null;
    }

    /** Lie down somewhere else ahead of the player, with a fresh trail leading to it. */
    private void relocate(ServerLevel level, ServerPlayer player) {
        relocateIn = 240 + f_19796_.m_188503_(200);
        Vec3 ahead = heading(player);
        Vec3 at = lyingSpot(level, player, ahead, 24.0, 36.0, 0.6, f_19796_, 14);
        if (at == null) return;

        smoothOver(level);
        float faceYaw = yawTo(at, player.m_20182_()) + (f_19796_.m_188501_() - 0.5F) * 30;
        m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, faceYaw, 0);
        lockYaw(faceYaw);
        unseenFor = 0;
        walkPrints(level, player, at);
    }

    /** Record the player's position in the three-slot ring. */
    private void noteHeading(ServerPlayer player) {
        // The ring index keeps growing and wraps with % 3. After the fourth sample (trailAt = 3)
        // the sample is written to slot 0, overwriting the oldest one.
        int slot = ++trailAt % 3;
        trail[slot * 2] = player.m_20185_();
        trail[slot * 2 + 1] = player.m_20189_();
    }

    /**
     * The direction the player is travelling, from the oldest recorded
     * position to now; falls back to where they are looking when they have
     * barely moved.
     */
    private Vec3 heading(ServerPlayer player) {
        // With fewer than three samples the ring still holds zeros, so the trail is not trusted.
        if (trailAt >= 2) {
            // Once three samples exist, (trailAt + 1) % 3 is the slot written longest ago. For
            // example, at trailAt = 4 the newest sample is in slot 1 and the oldest in slot 2,
            // which is about two seconds back.
            int old = (trailAt + 1) % 3;
            Vec3 moved = new Vec3(player.m_20185_() - trail[old * 2], 0,
                    player.m_20189_() - trail[old * 2 + 1]);
            // The player must have moved more than 1.5 blocks since the oldest sample. Below that,
            // the direction of travel is mostly jitter, so the look direction is used instead.
            if (moved.m_82556_() > 1.5 * 1.5) {
                return moved.m_82541_();
            }
        }
        Vec3 look = player.m_20252_(1.0F).m_82542_(1, 0, 1);
        return look.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : look.m_82541_();
    }

    // ===== Footprints =====

    /**
     * Press a zig-zag line of footprints along the last stretch of the way
     * from the player to {@code to}, skipping nearby ones that someone can see.
     */
    private void walkPrints(ServerLevel level, ServerPlayer player, Vec3 to) {
        Vec3 flat = new Vec3(to.f_82479_ - player.m_20185_(), 0, to.f_82481_ - player.m_20189_());
        double len = flat.m_82553_();
        // No trail is made when the spot is under 8 blocks away, because the 6-block start and the
        // 1.6-block stop would leave almost nothing.
        if (len < 8) return;
        Vec3 dir = flat.m_82490_(1 / len);
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        // Only the last 16 blocks, and never closer than 6 to the player.
        double from = Math.max(6, len - 16);
        int n = 0;
        for (double s = from; s < len - 1.6; s += 1.4, n++) {
            Vec3 at = player.m_20182_().m_82549_(dir.m_82490_(s))
                    .m_82549_(side.m_82490_(((n % 2 == 0) ? 0.42 : -0.42) + Math.sin(s * 0.7) * 0.25));

            // Close to the player, do not press prints someone can see appear.
            if (s < 12 && seenAt(level, at)) continue;

            // The probe uses the spot's height, not the player's, so the footing search starts at
            // the ground where the trail ends.
            Integer y = footing(level, new Vec3(at.f_82479_, to.f_82480_, at.f_82481_));
            if (y == null) continue;
            press(level, BlockPos.m_274561_(at.f_82479_, y + 0.1, at.f_82481_));
        }
    }

    private void press(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(Blocks.f_50125_)) return;
        int layers = state.m_61143_(BlockStateProperties.f_61417_);
        // A print removes one layer, so a single layer is left alone; pressing it would take the
        // snow block away entirely.
        if (layers < 2) return;
        // Keep at most MAX_PRINTS; the oldest is restored to make room.
        if (prints.size() >= MAX_PRINTS) restore(level, prints.remove(0));
        prints.add(new long[] {pos.m_121878_(), layers});
        level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61417_, layers - 1), 2);
    }

    private void restore(ServerLevel level, long[] print) {
        BlockPos pos = BlockPos.m_122022_(print[0]);
        // Restoring skips unloaded positions rather than loading chunks, so a print there is
        // dropped without being smoothed.
        if (!level.m_46749_(pos)) return;
        BlockState state = level.m_8055_(pos);
        // The layers are put back only if the block is still snow. If something replaced it, the
        // print is dropped.
        if (state.m_60713_(Blocks.f_50125_)) {
            level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61417_,
                    (int) Mth.m_14036_(print[1], 1, 8)), 2);
        }
    }

    private void smoothOver(ServerLevel level) {
        for (long[] p : prints) restore(level, p);
        prints.clear();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Only removals that destroy the entity smooth over its prints. Unloading keeps them,
        // since the list is saved and reloaded.
        if (reason.m_146965_() && m_9236_() instanceof ServerLevel level) {
            smoothOver(level); // never leave the snow disturbed when this is destroyed
        }
        super.m_142687_(reason);
    }

    // ===== Effects =====

    /** Shed a little snow off the body. */
    private void shed(ServerLevel level, boolean now) {
        if (!now || (f_19797_ % 3) != 0) return;
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50127_.m_49966_()),
                m_20185_(), m_20186_() + 0.4 + f_19796_.m_188500_() * 1.2, m_20189_(),
                4, 0.6, 0.25, 0.6, 0.02);
    }

    // ===== Helpers =====

    private static boolean catchable(ServerPlayer player) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && !Transfer.isTransferring(player);
    }

    /**
     * Whether any non-spectator player within 30 blocks is looking toward
     * this spot with a clear line of sight to it.
     */
    private static boolean seenAt(ServerLevel level, Vec3 at) {
        // Aim a little above the ground, at the body.
        Vec3 height = at.m_82520_(0, 0.35, 0);
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;

            Vec3 eye = p.m_146892_();
            double dist = eye.m_82554_(height);
            if (dist > 30) continue;
            Vec3 to = height.m_82546_(eye).m_82490_(1 / Math.max(dist, 1.0E-3));

            // Not looking that way.
            if (p.m_20252_(1.0F).m_82526_(to) < 0.35) continue;

            // Only a clear visual line counts as seen; fluids do not block it.
            if (level.m_45547_(new ClipContext(eye, height,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)
                * (180F / (float) Math.PI)) - 90F;
    }

    // ===== Persistence =====

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Played", played);
        tag.m_128405_("IdleFor", idleFor);
        ListTag list = new ListTag();
        for (long[] p : prints) {
            CompoundTag pt = new CompoundTag();
            pt.m_128356_("Pos", p[0]);
            pt.m_128405_("Layers", (int) p[1]);
            list.add(pt);
        }
        tag.m_128365_("Prints", list);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        played = tag.m_128451_("Played");
        idleFor = tag.m_128451_("IdleFor");
        prints.clear();
        // Tag type 10 is compound, so entries of any other type are not returned by this read.
        ListTag list = tag.m_128437_("Prints", 10);   // 10 = compound tags
        for (int i = 0; i < list.size(); i++) {
            CompoundTag pt = list.m_128728_(i);
            prints.add(new long[] {pt.m_128454_("Pos"), pt.m_128451_("Layers")});
        }
        // An action that was interrupted by saving resumes from a settled
        // state instead of partway through.
        int st = actorState();
        if (st == REACH || st == RELEASE || st == STAND_UP) setActorState(WALK);
        else if (st == CLUTCH) setActorState(SIT_UP);
        else if (st == LIE_DOWN) setActorState(LIE);
    }
}
