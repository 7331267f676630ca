/*
 * Runs a night-time actor tied to one player, in two parts: a static scheduler called with a
 * player and their ledger, and tick logic on each spawned entity. schedule rolls once per night
 * key whether he walks, may place him on a round, and tolls a bell at the player. Each toll and
 * the roll are recorded as ledger observations under that night key. After three tolls, come
 * either turns an existing Bellman toward the player or places a new one. The entity then moves
 * through COME, READ, RAISE, RING and LOWER, and either repeats COME or ends in LEAVE, with WAIT
 * used while the owner sleeps.
 */
package com.taltanex.entity.bellman;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.entity.surveyor.SurveyorEntity;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Bellman: a night-time actor bound to one player. He may walk a round between the subject's
 * home and a far point, tolls a distant bell at them, and after three tolls comes to the subject,
 * reads a fact about them aloud and rings his bell at close range.
 */
public class BellmanEntity extends UsActor {

    /** Actor states. */
    public static final int ROUND = 0, COME = 1, READ = 2, RAISE = 3, RING = 4, LOWER = 5, LEAVE = 6, WAIT = 7;

    /**
     * Action names given to the base class through actions(); round plays the only one, "notice".
     */
    private static final String[] ACTIONS = {"notice"};

    /** Game time of the next allowed toll, per player. */
    private static final Map<UUID, Long> NEXT_TOLL = new HashMap<>();

    /**
     * Durations in ticks of READ, RAISE, RING and LOWER, compared against stateTicks; STRIKE_AT is
     * the tick inside RING when strike runs, so the bell sounds 10 ticks into the 46-tick ring.
     */
    private static final int READ_TICKS = 146, RAISE_TICKS = 80, STRIKE_AT = 10, RING_TICKS = 46, LOWER_TICKS = 66;
    /**
     * Bands in blocks around the bell: within NEAR a player gets the full strike, and between NEAR
     * and FAR light damage; strike searches a box grown by 14 to cover FAR.
     */
    private static final double NEAR = 7.0, FAR = 14.0;
    /**
     * After this many strikes, LOWER ends in LEAVE even if the owner was never within reach.
     */
    private static final int MAX_READINGS = 3;

    /**
     * Ends of the pacing route, set only by pace and kept in the saved tag; round leaves when
     * either is null, as for a Bellman placed by come.
     */
    @Nullable private BlockPos routeA;
    @Nullable private BlockPos routeB;
    /**
     * Which route end round heads for; flipped on each arrival.
     */
    private boolean towardB = true;
    /**
     * Ticks left to rest at a route end before turning back.
     */
    private int pause;
    /**
     * Strikes so far, raised at the start of strike and checked against MAX_READINGS in LOWER.
     */
    private int readings;
    /**
     * True when the owner was within NEAR during a strike; cleared before each RING, so LOWER
     * judges only the latest strike.
     */
    private boolean struck;
    /**
     * Result of seenBy refreshed every 10 ticks in the tick method and reused by round and LEAVE
     * between refreshes.
     */
    private boolean seenCache;
    /**
     * Ticks until round may play notice again; set to 600 each time it plays.
     */
    private int noticeCooldown;
    /**
     * Keeps the WAIT note to one per entity; it is never cleared, so a later sleep writes no
     * second note.
     */
    private boolean sleptNoted;

    public BellmanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.1F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.155D)
                .m_22268_(Attributes.f_22277_, 96.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /** How many Bellmen the world should hold. */
    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {
        // FloatGoal is the only goal added here; walking is driven from the tick code through the
        // navigation instead.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() {
        return "bellman";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 2.5F;
    }

    @Override
    protected float maxHeadTurn() {
        return 4.0F;
    }

    @Override
    protected int headLagTicks() {
        return 6;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 1.39;
    }

    @Override
    protected double renderReach() {
        return 192.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> anim) {
        // READ through LOWER hold their named pose. Every other state, including ROUND, COME, WAIT
        // and LEAVE, loops walk at gaitSpeed while moving horizontally, else idle.
        return switch (actorState()) {
            case READ -> hold("read");
            case RAISE -> hold("raise");
            case RING -> hold("ring");
            case LOWER -> hold("lower");
            default -> {
                if (movingHorizontally()) {
                    anim.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("walk");
                }
                yield loop("idle");
            }
        };
    }

    /**
     * Runs every 60 ticks per player from level 2 on: decides whether he walks this night,
     * places him on a round, tolls the bell and, after three tolls, sends him to the subject.
     */
    public static void schedule(ServerPlayer player, PlayerLedger ledger, int level) {
        // Works only on runs where the player's f_19797_ is a multiple of 60, from level 2 up, and
        // skips players for whom m_7500_ or m_5833_ holds, the same checks the tick method uses.
        if (level < 2 || player.f_19797_ % 60 != 0 || player.m_7500_() || player.m_5833_()) {
            return;
        }
        ServerLevel world = player.m_284548_();
        // Only the level equal to Level.f_46428_ gets a Bellman.
        if (world.m_46472_() != Level.f_46428_) {
            return;
        }
        long now = world.m_46468_();
        // Time within a 24000-tick day; only 12300 to 22400 counts. For example, now 36500 gives
        // day 12500, which passes.
        long day = now % 24000L;
        if (day < 12300 || day > 22400) {
            return;
        }
        // The night key is the day index, so every run in one night's window shares it; now 36500
        // gives "1".
        String nightKey = Long.toString(now / 24000L);
        // The walk is rolled once per night key: bellman_night is marked first, so a failed roll
        // is not tried again that night.
        if (!ledger.hasObserved("bellman_night", nightKey)) {
            ledger.observe("bellman_night", nightKey);
            // The chance is 0.2 plus readiness/200, with the added part capped at 0.45; readiness
            // 40 gives 0.2 + 0.2 = 0.4, and the most is 0.65.
            float roll = 0.2F + Math.min(0.45F, ledger.readiness / 200.0F);
            if (player.m_217043_().m_188501_() < roll) {
                ledger.observe("bellman_walks", nightKey);
            }
        }
        // bellman_came is recorded only when come succeeds, so a failed placement is tried again
        // 60 ticks later.
        if (!ledger.hasObserved("bellman_walks", nightKey) || ledger.hasObserved("bellman_came", nightKey)) {
            return;
        }
        BellmanEntity spawned = find(world, player);
        int heard = tollsHeard(ledger, nightKey);
        // With three tolls recorded this night, he is sent to the subject instead of tolling
        // again.
        if (heard >= 3) {
            come(world, player, ledger, spawned, nightKey);
            return;
        }
        // With no Bellman yet and before day 21000, a random check with bound 4 may place one on a
        // round.
        if (spawned == null && day < 21000 && player.m_217043_().m_188503_(4) == 0) {
            pace(world, player, ledger);
        }
        // Tolls: the first soon after the schedule starts, later ones some minutes apart; a stale entry restarts it.
        if (player.m_5803_()) {
            return;
        }
        long tick = world.m_46467_();
        var bellRoom = NEXT_TOLL.get(player.m_20148_());
        // A missing entry, or one more than 12000 ticks old, sets the first due time 200 ticks
        // ahead plus a random part bounded by 600; nothing tolls on this run.
        if (bellRoom == null || bellRoom < tick - 12000) {
            NEXT_TOLL.put(player.m_20148_(), tick + 200 + player.m_217043_().m_188503_(600));
            return;
        }
        // Once due, the random check uses bound 3 before the first toll and 24 after it, so later
        // tolls come less often per 60-tick run.
        if (tick >= bellRoom && player.m_217043_().m_188503_(heard == 0 ? 3 : 24) == 0) {
            toll(player);
            // Toll keys are night/1, night/2 and night/3, which tollsHeard counts; the next due
            // time is at least 1800 ticks later.
            ledger.observe("bellman_toll", nightKey + "/" + (heard + 1));
            NEXT_TOLL.put(player.m_20148_(), tick + 1800 + player.m_217043_().m_188503_(1200));
            if (heard == 0) {
                Notes.writeQuietly(player, ledger, "A bell, far off. Subject turned the wrong way.");
            } else if (heard == 2) {
                Notes.writeQuietly(player, ledger, "Subject heard the bell a third time.");
            }
        }
    }

    /**
     * Counts which of the three numbered toll keys exist for the night; schedule writes them in
     * order, so the count equals the highest number written.
     */
    private static int tollsHeard(PlayerLedger ledger, String nightKey) {
        int n = 0;
        for (int i = 1; i <= 3; i++) {
            if (ledger.hasObserved("bellman_toll", nightKey + "/" + i)) {
                n++;
            }
        }
        return n;
    }

    /** A toll only this player hears, 40 to 52 blocks away, roughly behind where they look. */
    private static void toll(ServerPlayer player) {
        // Flattened look direction; when it is nearly zero, a fixed +z vector gives atan2 a usable
        // direction.
        Vec3 look = player.m_20252_(1.0F).m_82542_(1, 0, 1);
        if (look.m_82556_() < 1.0E-4) {
            look = new Vec3(0, 0, 1);
        }
        // Negating both parts points the angle opposite the look, with a spread of ±0.6 radians; a
        // look along +x gives a base angle of π.
        double angle = Math.atan2(-look.f_82481_, -look.f_82479_)
                + (player.m_217043_().m_188500_() - 0.5) * 1.2;
        double dist = 40 + player.m_217043_().m_188500_() * 12;
        double x = player.m_20185_() + Math.cos(angle) * dist;
        double z = player.m_20189_() + Math.sin(angle) * dist;
        // The packet goes only to this player's connection, 6 blocks above m_20188_, so others
        // nearby hear nothing.
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
                Holder.m_205709_(ModSounds.get("bellman.toll")),
                SoundSource.HOSTILE, x, player.m_20188_() + 6, z,
                1.0F, 0.95F + player.m_217043_().m_188501_() * 0.08F, player.m_217043_().m_188505_()));
    }

    @Nullable
    private static BellmanEntity find(ServerLevel level, ServerPlayer player) {
        // Searches a box grown by 256 around the player for Bellmen whose ownerId matches,
        // returning the first or null.
        List<BellmanEntity> found = level.m_6443_(BellmanEntity.class,
                player.m_20191_().m_82400_(256),
                e -> player.m_20148_().equals(e.ownerId()));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Puts him on a round between home and a far point: the bed if it lies apart from the refuge,
     * else a point of the subject's trail 40 to 96 blocks from home.
     */
    private static void pace(ServerLevel level, ServerPlayer player, PlayerLedger ledger) {
        // Home prefers the refuge over the bed; nothing is placed when the player is over 150
        // blocks from home, compared as squared distances.
        BlockPos home = ledger.refuge != null ? ledger.refuge : ledger.bed;
        if (home == null || player.m_20183_().m_123331_(home) > 150 * 150) {
            return;
        }
        BlockPos farEnd = null;
        // A bed more than 24 blocks from the refuge becomes the far end.
        if (ledger.bed != null && ledger.refuge != null && ledger.bed.m_123331_(ledger.refuge) > 24 * 24) {
            farEnd = ledger.bed;
        } else {
            // Otherwise every 20th trail point is checked, up to 180 checks, for the first one
            // lying 40 to 96 blocks from home horizontally; dx 50 and dz 30 give 3400, between
            // 1600 and 9216.
            for (int i = 0, scanned = 0; i < ledger.trailSize && scanned < 180; i += 20, scanned++) {
                BlockPos t = ledger.trailAt(i);
                double dx = t.m_123341_() - home.m_123341_();
                double dz = t.m_123343_() - home.m_123343_();
                double d = dx * dx + dz * dz;
                if (d > 40 * 40 && d < 96 * 96) {
                    farEnd = t;
                    break;
                }
            }
        }
        if (farEnd == null) {
            return;
        }
        // Up to eight tries at a point 20% to 80% of the way from home to the far end; if all
        // fail, no Bellman is placed this run.
        for (int attempt = 0; attempt < 8; attempt++) {
            double t = 0.2 + player.m_217043_().m_188500_() * 0.6;
            int x = Mth.m_14107_(Mth.m_14139_(t, home.m_123341_(), farEnd.m_123341_()));
            int z = Mth.m_14107_(Mth.m_14139_(t, home.m_123343_(), farEnd.m_123343_()));
            if (!level.m_46749_(new BlockPos(x, 0, z))) {
                continue;
            }
            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            // roomy needs a spot that Transfer.standable accepts and an empty collision shape two
            // blocks above it.
            if (!roomy(level, ground)) {
                continue;
            }
            // The spot must also lie 24 to 160 blocks from the player.
            if (player.m_20183_().m_123331_(ground) < 24 * 24 || player.m_20183_().m_123331_(ground) > 160 * 160) {
                continue;
            }
            BellmanEntity actor = place(level, player, ground);
            if (actor != null) {
                // Route, direction and ROUND are set before m_7967_ adds him, so his first tick
                // already has a route.
                actor.routeA = home.m_7949_();
                actor.routeB = farEnd.m_7949_();
                actor.towardB = player.m_217043_().m_188499_();
                actor.setActorState(ROUND);
                level.m_7967_(actor);
                return;
            }
        }
    }

    /** Sends the walking Bellman to the subject, or places a new one behind them. */
    private static void come(ServerLevel level, ServerPlayer player, PlayerLedger ledger,
            @Nullable BellmanEntity mine, String nightKey) {
        // An existing Bellman under 72 blocks away is turned toward the player; a farther one is
        // removed and a new one is placed.
        if (mine != null && mine.m_20270_(player) < 72) {
            mine.beginCome();
            ledger.observe("bellman_came", nightKey);
            Notes.writeQuietly(player, ledger, "The Bellman left his round and came toward subject.");
            return;
        }
        if (mine != null) {
            // Too far away to send: a fresh one is placed instead.
            mine.m_146870_();
        }
        Vec3 toward = player.m_20252_(1.0F).m_82542_(1, 0, 1);
        if (toward.m_82556_() < 1.0E-4) {
            toward = new Vec3(0, 0, 1);
        }
        // Angle opposite the look; each of up to 20 tries spreads ±1.2 radians around it at 28 to
        // 40 blocks.
        double behindLook = Math.atan2(-toward.f_82481_, -toward.f_82479_);
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = behindLook + (player.m_217043_().m_188500_() - 0.5) * 2.4;
            double dist = 28 + player.m_217043_().m_188500_() * 12;
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
            if (!level.m_46749_(new BlockPos(x, 0, z))) {
                continue;
            }
            BlockPos foot = null;
            // Scans from 6 above to 10 below the player's height for the first roomy spot, so he
            // appears near the player's level rather than only at the surface.
            for (int dy = 6; dy >= -10; dy--) {
                BlockPos c = new BlockPos(x, player.m_146904_() + dy, z);
                if (roomy(level, c)) {
                    foot = c;
                    break;
                }
            }
            if (foot == null) {
                continue;
            }
            BellmanEntity actor = place(level, player, foot);
            if (actor != null) {
                actor.beginCome();
                level.m_7967_(actor);
                ledger.observe("bellman_came", nightKey);
                // The note rounds the sampled distance, so 33.6 becomes 34.
                Notes.writeQuietly(player, ledger, "The Bellman came toward subject. " + Math.round(dist) + " blocks.");
                return;
            }
        }
    }

    @Nullable
    private static BellmanEntity place(ServerLevel level, ServerPlayer player, BlockPos ground) {
        // When m_20615_ gives null, nothing is placed and the caller moves on.
        BellmanEntity actor = ModEntities.BELLMAN.get().m_20615_(level);
        if (actor == null) {
            return null;
        }
        actor.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5,
                player.m_217043_().m_188501_() * 360, 0);
        // The spot is rejected when seenBy(player, 160, 0.55) holds, and the caller tries another
        // point.
        if (actor.seenBy(player, 160, 0.55)) {
            return null;
        }
        // Sets owner, facing and m_6518_ only; adding him to the level is left to the caller.
        actor.setOwner(player);
        actor.faceTowards(player.m_20182_(), 360);
        actor.m_6518_(level, level.m_6436_(ground), MobSpawnType.EVENT, null, null);
        return actor;
    }

    private static boolean roomy(ServerLevel level, BlockPos ground) {
        return Transfer.standable(level, ground) && level.m_8055_(ground.m_6630_(2)).m_60812_(level, ground.m_6630_(2)).m_83281_();
    }

    private void beginCome() {
        // Stops the current path so COME starts fresh.
        this.m_21573_().m_26573_();
        setActorState(COME);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel world)) {
            return;
        }
        ServerPlayer player = ownerPlayer();
        // With the owner missing or in another level, he only waits during his first 100 ticks and
        // is removed after that.
        if (player == null || player.m_9236_() != world) {
            if (f_19797_ > 100) {
                this.m_146870_(); // owner gone or in another level
            }
            return;
        }
        // Removed outright beyond 200 blocks, compared as squared distances.
        if (m_20280_(player) > 200 * 200) {
            this.m_146870_();
            return;
        }
        if (noticeCooldown > 0) {
            noticeCooldown--;
        }
        if (f_19797_ % 10 == 0) {
            seenCache = seenBy(player, 96, 0.8);
        }
        // Night here runs from 12000 to 23300, wider than schedule's 12300 to 22400, so a Bellman
        // placed in that window is not sent off at once.
        boolean night = world.m_46468_() % 24000L >= 12000 && world.m_46468_() % 24000L < 23300;
        int state = actorState();
        // Outside the night, or for creative/spectator owners, he leaves unless already leaving or ringing.
        boolean busy = state == LEAVE || state == RING;
        if (!busy && (!night || player.m_7500_() || player.m_5833_() || f_19797_ > 30000)) {
            leave();
            return;
        }
        double dist = m_20270_(player);
        switch (state) {
            case ROUND -> round(player, dist);
            case COME -> come(player, dist);
            case READ -> {
                hold(player);
                // The fact is shown once, 40 ticks into READ, and only while the owner is under 32
                // blocks away.
                if (stateTicks == 40 && dist < 32) {
                    proclaim(world, player);
                }
                if (stateTicks >= READ_TICKS) {
                    setActorState(RAISE);
                }
            }
            case RAISE -> {
                hold(player);
                if (stateTicks >= RAISE_TICKS) {
                    // struck is cleared before each RING so that LOWER sees only this strike's
                    // result.
                    struck = false;
                    setActorState(RING);
                }
            }
            case RING -> {
                this.m_21573_().m_26573_();
                // stateTicks equals STRIKE_AT on one tick only, so strike runs once per RING.
                if (stateTicks == STRIKE_AT) {
                    strike(world, player);
                }
                if (stateTicks >= RING_TICKS) {
                    setActorState(LOWER);
                }
            }
            case LOWER -> {
                hold(player);
                if (stateTicks >= LOWER_TICKS) {
                    // If the owner was reached or three readings are done, he leaves; otherwise
                    // COME starts the read-and-ring cycle again.
                    if (struck || readings >= MAX_READINGS) {
                        leave();
                    } else {
                        setActorState(COME); // the owner was out of reach: come at them again
                    }
                }
            }
            case LEAVE -> {
                if (stateTicks % 40 == 0) {
                    // Every 40 ticks he paths to a point 24 blocks straight away from the owner on
                    // the horizontal plane.
                    Vec3 away = this.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(24).m_82549_(this.m_20182_());
                    this.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 0.9);
                }
                // The && binds first: he is removed once unseen after 60 ticks, or after 1200
                // ticks regardless.
                if (!seenCache && stateTicks > 60 || stateTicks > 1200) {
                    this.m_146870_();
                }
            }
            case WAIT -> {
                // The owner is asleep: stand still until they wake.
                this.m_21573_().m_26573_();
                this.faceTowards(player.m_20182_(), 2);
                if (!sleptNoted) {
                    sleptNoted = true;
                    Notes.writeQuietly(player, LedgerData.of(player), "Subject slept. The Bellman waited by the bed.");
                }
                // Back to COME once m_5803_ no longer holds and more than 40 ticks have passed in
                // WAIT.
                if (!player.m_5803_() && stateTicks > 40) {
                    setActorState(COME);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Stops and turns body and head toward the owner; READ, RAISE and LOWER call it every tick.
     */
    private void hold(ServerPlayer player) {
        this.m_21573_().m_26573_();
        this.faceTowards(player.m_20182_(), 2);
        this.m_21563_().m_24960_(player, 4, 4);
    }

    private void round(ServerPlayer player, double dist) {
        if (routeA == null || routeB == null) {
            leave();
            return;
        }
        // Watched within 64 blocks, he stops and faces the owner; notice plays at most every 600
        // ticks and only under 48 blocks.
        if (seenCache && dist < 64) {
            // Watched by the owner: stop and look back.
            this.m_21573_().m_26573_();
            this.faceTowards(player.m_20182_(), 1.5F);
            this.m_21563_().m_24960_(player, 3, 3);
            if (noticeCooldown <= 0 && dist < 48) {
                noticeCooldown = 600;
                action("notice");
            }
            return;
        }
        if (pause > 0) {
            pause--;
            return;
        }
        BlockPos goal = towardB ? routeB : routeA;
        Vec3 g = Vec3.m_82539_(goal);
        Vec3 flat = g.m_82546_(this.m_20182_()).m_82542_(1, 0, 1);
        // Within 3 blocks horizontally of the goal (squared length under 9), he flips direction
        // and rests 80 ticks plus a random part bounded by 120.
        if (flat.m_82556_() < 9) {
            towardB = !towardB;
            pause = 80 + this.f_19796_.m_188503_(120); // rest at the end of the route before turning back
            this.m_21573_().m_26573_();
            return;
        }
        // Repaths every 40 ticks, or when m_26571_ holds, at speed 0.85.
        if (stateTicks % 40 == 0 || this.m_21573_().m_26571_()) {
            walkToward(g, 0.85);
        }
    }

    private void come(ServerPlayer player, double dist) {
        // This check comes first, so a sleeping owner moves COME to WAIT before any reading can
        // start.
        if (player.m_5803_()) {
            // Owner asleep: wait for them to wake.
            this.m_21573_().m_26573_();
            setActorState(WAIT);
            return;
        }
        this.m_21563_().m_24960_(player, 4, 4);
        // Reading starts under 4 blocks with a clear line between eye points, or under 9 blocks
        // after 40 ticks once m_26571_ holds.
        if (dist < 4 && hasClearLine(this.m_146892_(), player.m_146892_())
                || dist < 9 && stateTicks > 40 && this.m_21573_().m_26571_()) {
            this.m_21573_().m_26573_();
            setActorState(READ);
            return;
        }
        if (stateTicks % 10 == 0) {
            // Repaths every 10 ticks, at 1.3 beyond 40 blocks and 1 nearer.
            walkToward(player.m_20182_(), dist > 40 ? 1.3 : 1);
        }
    }

    /**
     * Walks toward a point. Beyond 40 blocks he heads for a point 32 blocks along the way instead,
     * at its surface height if that is within 24 blocks of his own, else at his own height.
     */
    private void walkToward(Vec3 target, double speed) {
        Vec3 there = target.m_82546_(this.m_20182_());
        // For a target 100 blocks east, the step is 32 blocks east of him; a surface at y 70 with
        // him at 60 aims at 70, but at y 90 he keeps 60. If the column fails m_46749_, he paths
        // straight to the target.
        if (there.m_82542_(1, 0, 1).m_82553_() > 40) {
            Vec3 step = this.m_20182_().m_82549_(there.m_82542_(1, 0, 1).m_82541_().m_82490_(32));
            BlockPos ground = BlockPos.m_274561_(step.f_82479_, 0, step.f_82481_);
            if (m_9236_().m_46749_(ground)) {
                BlockPos top = m_9236_().m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ground);
                int aimY = Math.abs(top.m_123342_() - this.m_146904_()) < 24 ? top.m_123342_() : this.m_146904_();
                this.m_21573_().m_26519_(step.f_82479_, aimY, step.f_82481_, speed);
                return;
            }
        }
        this.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
    }

    /** Shows the subject one fact about themselves in the action bar. */
    private void proclaim(ServerLevel level, ServerPlayer player) {
        // The fact comes from SurveyorEntity.TagFacts.measure for the owner, wrapped in curly
        // quotes and styled gray and italic.
        String fact = SurveyorEntity.TagFacts.measure(
                level, player, LedgerData.of(player));
        player.m_5661_(Component.m_237113_("\u201cHear ye. " + fact + "\u201d")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /** Rings the bell: hurts and disorients nearby players and records whether the owner was in reach. */
    private void strike(ServerLevel level, ServerPlayer owner) {
        // readings counts every strike, even one that hits nobody.
        readings++;
        level.m_6263_(null, this.m_20185_(), this.m_20188_(), this.m_20189_(),
                ModSounds.get("bellman.ring"),
                SoundSource.HOSTILE, 2.0F, 1.0F);
        // Players in a box grown by 14 are split by distance into the NEAR and FAR bands; those in
        // box corners beyond FAR get nothing.
        for (ServerPlayer player : level.m_45976_(ServerPlayer.class,
                this.m_20191_().m_82400_(14))) {
            if (player.m_7500_() || player.m_5833_()) {
                continue;
            }
            double d = m_20270_(player);
            if (d <= NEAR) {
                Jumpscare.strike(player, this, UsDamage.CRIED, 4);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 220, 0, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 30, 0, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false));
                // Only the owner sets struck; other players near the bell do not.
                if (player == owner) {
                    struck = true;
                }
            } else if (d <= FAR) {
                // Farther out: light damage and a shorter effect.
                UsDamage.hurt(player, UsDamage.CRIED, 1.5F, this);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 120, 0, false, false));
            }
        }
        PlayerLedger l = LedgerData.of(owner);
        // The sting and a note happen either way; Notes.write is used only when the owner was
        // struck, and writeQuietly otherwise.
        Director.sting(owner);
        if (struck) {
            Notes.write(owner, l, "Subject was read aloud. NOTED.");
        } else {
            Notes.writeQuietly(owner, l, "The Bellman rang. Subject was not there to hear it.");
        }
    }

    private void leave() {
        // Returns early if already in LEAVE, so repeated calls keep the current LEAVE run going.
        if (actorState() == LEAVE) {
            return;
        }
        this.m_21573_().m_26573_();
        setActorState(LEAVE);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only a hurt that lands, from the owner, while alive and on ROUND turns him toward them;
        // bellman_came is recorded for the current night key so schedule does not send him as
        // well.
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && m_6084_() && actorState() == ROUND
                && source.m_7639_() instanceof ServerPlayer p
                && p.m_20148_().equals(ownerId())) {
            PlayerLedger l = LedgerData.of(p);
            l.observe("bellman_came", Long.toString(p.m_284548_().m_46468_() / 24000L));
            beginCome();
        }
        return hurt;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (routeA != null) {
            // Route ends are stored as longs from m_121878_ and only when set; loading reads them
            // back with m_122022_.
            tag.m_128356_("RouteA", routeA.m_121878_());
        }
        if (routeB != null) {
            tag.m_128356_("RouteB", routeB.m_121878_());
        }
        tag.m_128379_("TowardB", towardB);
        tag.m_128405_("Readings", readings);
        tag.m_128379_("Struck", struck);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing route keys load as null, which makes round leave. pause, noticeCooldown and
        // sleptNoted are not restored and start fresh.
        routeA = tag.m_128441_("RouteA") ? BlockPos.m_122022_(tag.m_128454_("RouteA")) : null;
        routeB = tag.m_128441_("RouteB") ? BlockPos.m_122022_(tag.m_128454_("RouteB")) : null;
        towardB = tag.m_128471_("TowardB");
        readings = tag.m_128451_("Readings");
        struck = tag.m_128471_("Struck");
    }
}
