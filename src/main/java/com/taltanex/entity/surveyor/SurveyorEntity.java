package com.taltanex.entity.surveyor;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.core.UsConfig;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.director.Progress;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.entity.misc.SurveyStakeEntity;
import com.taltanex.ledger.ChunkSafety;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.RefugeCapture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Surveyor. By day it may appear at a distance from the player's refuge, stand facing it for a
 * while, and then walk away from the player. At night it walks in to plant survey stakes at the four
 * corners of the refuge; each stake carries one fact measured about the player. Once all four are
 * planted the refuge is captured. Pulling a stake, or hitting the Surveyor, makes it hunt the player.
 * If the owner comes close, or is fairly close and looking at it, it folds and stays still.
 */
public class SurveyorEntity extends UsActor {

    public static final int SIGHT = 0;       // stands away from the refuge and watches it
    public static final int WALK_AWAY = 1;   // walks away from the owner, then despawns
    public static final int FOLDED = 2;
    public static final int PLANT_WALK = 3;  // walking in to plant a stake
    public static final int PLANTING = 4;
    public static final int HUNT = 5;
    public static final int UNFOLD = 6;

    private static final String[] ACTIONS = {"unfold", "plant", "lunge"};

    @Nullable private BlockPos goal;
    @Nullable private Vec3 sightTarget;
    private int lifetime = 1200;
    private int lungeTimer = -1;
    private int cooldown;
    private int lostSight;
    /** Which corner we're trying to stake (0-3). */
    private int plantCorner = -1;

    public SurveyorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.25f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.18)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 0.9);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "surveyor"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return actorState() == HUNT ? 7f : 2.5f; }

    @Override protected double strideBlocksPerSecond() {
        return actorState() == HUNT ? 7.0 : 2.0;
    }

    @Override protected double renderReach() {
        return 220.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        if (s == FOLDED) return hold("fold");
        if (s == SIGHT) return loop("sight");
        if (s == PLANTING) return loop("stand");
        if (movingHorizontally()) {
            state.getController().setAnimationSpeed(gaitSpeed());
            return loop(s == HUNT ? "hunt" : "walk");
        }
        return loop("stand");
    }

    /** Sometimes it comes to watch the refuge by day; sometimes it comes to plant a stake at night. */
    public static void schedule(ServerPlayer p, PlayerLedger l, int act) {
        ServerLevel level = p.m_284548_();
        // Nothing is scheduled without a refuge, or once the survey is done and all four stakes
        // stand.
        if (l.refuge == null || (l.surveyComplete && l.stakes >= 4)) return;
        long t = level.m_46468_() % 24000L;
        List<SurveyorEntity> mine = level.m_6443_(SurveyorEntity.class, p.m_20191_().m_82400_(256),
                s -> p.m_20148_().equals(s.ownerId()));
        // Any existing Surveyor owned by this player within 256 blocks blocks both kinds of visit.
        if (!mine.isEmpty()) return; // one at a time

        // The day index is the observation key, so each kind of visit happens at most once per
        // in-game day; the night window falls in the same day index as the preceding daytime.
        long day = level.m_46468_() / 24000L;
        // sighting during the day, at most once per day
        if (t > 1000 && t < 11000 && !l.hasObserved("surveyor_sight", Long.toString(day))
                && p.m_217043_().m_188503_(90) == 0 && spawnSighting(p, l)) {
            l.observe("surveyor_sight", Long.toString(day));
        }
        // staking at night, at most once per night, while the player sleeps or is away from the refuge
        if (t > 13500 && t < 22500 && l.stakes < 4 && !l.hasObserved("surveyor_plant", Long.toString(day))
                && ((p.m_5803_() || p.m_20183_().m_123331_(l.refuge) > 48 * 48)
                && p.m_217043_().m_188503_(6) == 0)
                && spawnPlanter(p, l)) {
            l.observe("surveyor_plant", Long.toString(day));
        }
    }

    /** Spawn it STANDING at a distance from the refuge looking at it — then it walks away. */
    private static boolean spawnSighting(ServerPlayer p, PlayerLedger l) {
        ServerLevel level = p.m_284548_();
        int max = Math.min(UsConfig.SIGHTING_MAX.get(), Net.sightRange(p));
        // Keeps the ring at least 8 blocks wide; with max 40 and configured min 50, min becomes
        // 32.
        int min = Math.min(UsConfig.SIGHTING_MIN.get(), max - 8);
        BlockPos best = null;
        int bestY = Integer.MIN_VALUE;
        // Of 24 random points on the ring around the refuge, the highest valid one wins, so it
        // tends to stand on high ground.
        for (int i = 0; i < 24; i++) {
            double a = p.m_217043_().m_188500_() * Math.PI * 2;
            double d = min + p.m_217043_().m_188500_() * (max - min);
            int x = Mth.m_14107_(l.refuge.m_123341_() + Math.cos(a) * d);
            int z = Mth.m_14107_(l.refuge.m_123343_() + Math.sin(a) * d);
            // Unloaded columns are skipped so sampling never loads chunks.
            if (!level.m_46749_(new BlockPos(x, 0, z))) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos at = new BlockPos(x, y, z);
            // It needs a solid floor and air three blocks up for its height.
            if (!level.m_8055_(at.m_7495_()).m_280296_() || !level.m_8055_(at.m_6630_(3)).m_60795_()) continue;
            // Distance is from the player, not the refuge, so it never appears within min of the
            // player.
            if (p.m_20238_(Vec3.m_82512_(at)) < min * min) continue; // too close to the player
            if (y > bestY) { bestY = y; best = at; }
        }
        if (best == null) return false;
        SurveyorEntity s = create(level, p, best);
        if (s == null) return false;
        s.sightTarget = Vec3.m_82512_(l.refuge);
        // It watches for 600 to 1199 ticks.
        s.lifetime = 600 + p.m_217043_().m_188503_(600);
        s.setActorState(SIGHT);
        level.m_7967_(s);
        return true;
    }

    private static boolean spawnPlanter(ServerPlayer p, PlayerLedger l) {
        ServerLevel level = p.m_284548_();
        int corner = nextCorner(level, p, l);
        if (corner < 0) return false;
        BlockPos spot = stakeSpot(level, l.refuge, corner);
        if (spot == null) return false;
        // spawn further out along the same diagonal, stakes must be walked in
        Direction a = (corner % 2 == 0) ? Direction.EAST : Direction.WEST;
        Direction b = (corner < 2) ? Direction.SOUTH : Direction.NORTH;
        BlockPos from = spot.m_5484_(a, 14).m_5484_(b, 14);
        from = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, from);
        SurveyorEntity s = create(level, p, from);
        if (s == null) return false;
        s.goal = spot;
        s.plantCorner = corner;
        s.lifetime = 2400;
        s.setActorState(PLANT_WALK);
        level.m_7967_(s);
        return true;
    }

    @Nullable
    private static SurveyorEntity create(ServerLevel level, ServerPlayer owner, BlockPos at) {
        SurveyorEntity s = ModEntities.SURVEYOR.get().m_20615_(level);
        if (s == null) return null;
        s.setOwner(owner);
        s.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, owner.m_217043_().m_188501_() * 360f, 0f);
        s.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        return s;
    }

    /** First corner without a stake. 0 = SE, 1 = SW, 2 = NE, 3 = NW. */
    private static int nextCorner(ServerLevel level, ServerPlayer p, PlayerLedger l) {
        // Only this player's stakes within 48 blocks of the refuge count, so a stake moved further
        // off frees its corner again.
        Set<Integer> have = new HashSet<>();
        for (SurveyStakeEntity e : level.m_6443_(SurveyStakeEntity.class,
                new AABB(l.refuge).m_82400_(48), e -> p.m_20148_().equals(e.owner))) have.add(e.corner);
        for (int c = 0; c < 4; c++) if (!have.contains(c)) return c;
        return -1;
    }

    /**
     * Where a stake would go for a corner: the first spot 10 to 18 blocks out along the corner's
     * diagonal that stands on solid ground under open sky and not on a player-placed block.
     */
    @Nullable
    public static BlockPos stakeSpot(ServerLevel level, BlockPos refuge, int corner) {
        int sx = (corner % 2 == 0) ? 1 : -1;
        int sz = (corner < 2) ? 1 : -1;
        // Tries 10, 12, 14, 16, 18 blocks out on both axes; if none qualifies the corner gets no
        // visit that night.
        for (int d = 10; d <= 18; d += 2) {
            BlockPos column = refuge.m_7918_(sx * d, 0, sz * d);
            if (!level.m_46749_(column)) continue;
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // The block beneath must not be player-placed, so stakes stay off the player's own
            // builds.
            if (level.m_8055_(top.m_7495_()).m_280296_() && level.m_45527_(top)
                    && !ChunkSafety.isPlayerPlaced(level, top.m_7495_())) return top;
        }
        return null;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer owner = ownerPlayer();
        // Without its owner in this level it lingers for the first 100 ticks and is removed after
        // that.
        if (owner == null || owner.m_9236_() != level) { if (f_19797_ > 100) m_146870_(); return; }
        if (cooldown > 0) cooldown--;

        int s = actorState();
        double dist = this.m_20270_(owner);
        boolean ownerSees = seenBy(owner, 160.0, 0.6);
        // unless hunting or already folded, it folds when the owner is close, or fairly close and looking
        if (s != HUNT && s != FOLDED && s != UNFOLD && (dist < 24
                || (dist < 32 && ownerSees))) {
            fold();
            return;
        }

        switch (s) {
            case SIGHT -> sight(level, owner);
            case WALK_AWAY -> walkAway(owner, ownerSees);
            case FOLDED -> folded(level, owner, dist);
            case PLANT_WALK -> plantWalk(level, owner);
            case PLANTING -> planting(level, owner);
            case HUNT -> hunt(level, owner, dist);
            case UNFOLD -> {
                this.m_21573_().m_26573_();
                // Unfolding holds still for about 32 ticks to play out before chasing.
                if (stateTicks > 32) setActorState(HUNT);
            }
            default -> { }
        }
    }

    // ---- the sighting: it stands still and watches the refuge ----

    private void sight(ServerLevel level, ServerPlayer owner) {
        this.m_21573_().m_26573_();
        if (sightTarget != null) {
            faceTowards(sightTarget, 1.5f);
            this.m_21563_().m_24950_(sightTarget.f_82479_, sightTarget.f_82480_, sightTarget.f_82481_, 3f, 3f);
        }
        if (stateTicks % 120 == 30) {
            level.m_5594_(null, this.m_20183_(), ModSounds.get("surveyor.sight"), SoundSource.HOSTILE,
                    1.2f, 0.9f + this.f_19796_.m_188501_() * 0.2f);
        }
        if (stateTicks > lifetime) {
            setActorState(WALK_AWAY);
            // walk 40 blocks away from the owner, horizontally
            Vec3 away = this.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1, 0, 1).m_82541_()
                    .m_82490_(40).m_82549_(this.m_20182_());
            this.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
        }
    }

    private void walkAway(ServerPlayer owner, boolean seen) {
        // once the current path is done, keep walking away from the owner
        if (stateTicks % 40 == 0 && this.m_21573_().m_26571_()) {
            Vec3 away = this.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1, 0, 1).m_82541_()
                    .m_82490_(32).m_82549_(this.m_20182_());
            this.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
        }
        // Removed when out of the owner's view after 100 ticks, or after 1600 ticks regardless.
        if ((!seen && stateTicks > 100) || stateTicks > 1600) m_146870_(); // gone once unseen, or after a long walk
    }

    private void fold() {
        this.m_21573_().m_26573_();
        setActorState(FOLDED);
        this.m_9236_().m_5594_(null, this.m_20183_(), ModSounds.get("surveyor.fold"), SoundSource.HOSTILE, 1f, 0.9f);
    }

    private void folded(ServerLevel level, ServerPlayer owner, double dist) {
        this.m_21573_().m_26573_();
        // Horizontal motion is zeroed each tick so it cannot be pushed while folded; vertical
        // motion is kept so it still falls.
        this.m_20256_(m_20184_().m_82542_(0, 1, 0));
        long t = level.m_46468_() % 24000L;
        // leaves at dawn, or once the owner has been far away for a while
        if (t < 200 || (dist > 96 && stateTicks > 400)) m_146870_();
    }

    // ---- planting: walk to the spot and set the stake ----

    private void plantWalk(ServerLevel level, ServerPlayer owner) {
        if (goal == null) { m_146870_(); return; }
        if (stateTicks % 30 == 0) {
            this.m_21573_().m_26519_(goal.m_123341_() + .5, goal.m_123342_(), goal.m_123343_() + .5, 1.0);
        }
        // Planting starts within 2 blocks of the spot's centre (4 squared).
        if (this.m_20238_(Vec3.m_82539_(goal)) < 4.0) {
            this.m_21573_().m_26573_();
            setActorState(PLANTING);
            action("plant");
        }
        // If it has not arrived in 2400 ticks it is removed without planting.
        if (stateTicks > lifetime) m_146870_();
    }

    private void planting(ServerLevel level, ServerPlayer owner) {
        this.m_21573_().m_26573_();
        // Sounds at 34 and 46 and the stake at tick 50 are timed against the plant action started
        // on entering PLANTING; each fires once because stateTicks passes each value only once.
        if (stateTicks == 34 || stateTicks == 46) {
            level.m_5594_(null, this.m_20183_(), ModSounds.get("surveyor.plant"), SoundSource.HOSTILE, 1.4f, 0.85f);
        }
        if (stateTicks == 50) {
            PlayerLedger l = LedgerData.of(owner);
            SurveyStakeEntity stake = ModEntities.SURVEY_STAKE.get().m_20615_(level);
            // If no stake entity can be made, no stake is counted and the Surveyor still walks
            // away at tick 80.
            if (stake != null && goal != null) {
                stake.owner = owner.m_20148_();
                stake.corner = plantCorner;
                stake.setTagText(TagFacts.measure(level, owner, l));
                stake.m_7678_(goal.m_123341_() + .5, goal.m_123342_(), goal.m_123343_() + .5,
                        this.f_19796_.m_188501_() * 360f, 0f);
                level.m_7967_(stake);
                // Clamped at 4 so repeated plants cannot push the count past the four corners.
                l.stakes = Math.min(4, l.stakes + 1);
                // surveyComplete is set before capture so a later fourth stake, after one is
                // pulled and replanted, does not capture or reward again.
                if (l.stakes >= 4 && !l.surveyComplete) {
                    l.surveyComplete = true;
                    RefugeCapture.capture(owner, l);
                    Progress.addReadiness(owner, l, 2);
                    Notes.write(owner, l, "Survey complete. Four corners. The copy can be built now.");
                } else {
                    Notes.writeQuietly(owner, l, "Stake planted. " + stake.tagText());
                }
                // The ledger is changed in place, so the saved data is marked dirty to be written.
                LedgerData.get(owner.f_8924_).m_77762_();
            }
        }
        if (stateTicks > 80) {
            // done: walk away
            setActorState(WALK_AWAY);
            // Zero lifetime has no effect in WALK_AWAY, which ends by sight and its own 1600-tick
            // cap.
            lifetime = 0;
        }
    }

    /** A stake was pulled: one stake and some readiness are lost, and a Surveyor that can see the player starts hunting. */
    public static void onStakePulled(ServerPlayer p, SurveyStakeEntity stake) {
        PlayerLedger l = LedgerData.of(p);
        // Floored at 0; surveyComplete is left set, so pulling stakes does not undo a finished
        // capture.
        l.stakes = Math.max(0, l.stakes - 1);
        Progress.addReadiness(p, l, -3);
        Notes.writeQuietly(p, l, "Subject pulled a stake. The next one will be closer.");
        ServerLevel level = p.m_284548_();
        // Any Surveyor in range may answer, not only this player's; the first that can see the
        // player and is not already hunting takes the player as owner and hunts, and only one is
        // started.
        for (SurveyorEntity s : level.m_45976_(SurveyorEntity.class, p.m_20191_().m_82400_(96))) {
            if (s.canSeePlayer(p, 96.0) && s.actorState() != HUNT) {
                s.setOwner(p);
                s.startHunt(p);
                return;
            }
        }
    }

    private void startHunt(ServerPlayer p) {
        setActorState(UNFOLD);
        action("unfold");
        lostSight = 0;
        this.m_6710_(p);
        Director.sting(p);
    }

    private void hunt(ServerLevel level, ServerPlayer p, double dist) {
        boolean sees = canSeePlayer(p, 96.0);
        lostSight = sees ? 0 : lostSight + 1;
        // The hunt ends after 1200 ticks, or after 200 straight ticks without sight, or when the
        // player is in creative or spectator mode.
        if (stateTicks > 1200 || lostSight > 200 || p.m_7500_() || p.m_5833_()) {
            this.m_6710_(null);
            fold();
            return;
        }
        this.m_21563_().m_24960_(p, 10, 10);
        // While a lunge winds up it stands still facing the player for 16 ticks, then hits only if
        // still within 3.6 blocks; stepping back in time avoids the damage.
        if (lungeTimer >= 0) {
            this.m_21573_().m_26573_();
            faceTowards(p.m_20182_(), 4f);
            lungeTimer--;
            if (lungeTimer == 0) {
                if (this.m_20270_(p) < 3.6) {
                    level.m_5594_(null, this.m_20183_(), ModSounds.get("surveyor.lunge"), SoundSource.HOSTILE, 1.6f, 1f);
                    if (UsDamage.hurt(p, UsDamage.MEASURED, 8f, this)) {
                        var push = p.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(0.6);
                        p.m_5997_(push.f_82479_, 0.25, push.f_82481_);
                        // Marks the player's velocity changed so the knockback is sent to the
                        // client.
                        p.f_19864_ = true;
                    }
                }
                lungeTimer = -1;
                // 40 ticks must pass after a lunge before the next can start.
                cooldown = 40;
            }
            return;
        }
        // The wind-up starts inside 3 blocks but the hit reaches 3.6, giving a little slack for
        // the player drifting away.
        if (dist < 3.0 && cooldown <= 0) {
            lungeTimer = 16;
            action("lunge");
            level.m_5594_(null, this.m_20183_(), ModSounds.get("surveyor.lunge_warn"), SoundSource.HOSTILE, 1.4f, 1.0f);
            return;
        }
        // Repathing every 8 ticks, not every tick, keeps pathfinding cost down while following the
        // player.
        if (stateTicks % 8 == 0) this.m_21573_().m_5624_(p, 1.9);
    }

    // being hit by a player starts the hunt, like pulling a stake
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean r = super.m_6469_(source, amount);
        // Only a hit that lands, from a player, on a living Surveyor not already hunting starts
        // the hunt; a folded one unfolds.
        if (r && source.m_7639_() instanceof ServerPlayer p && actorState() != HUNT && m_6084_()) {
            setOwner(p);
            startHunt(p);
        }
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // TAG FACTS. One fact about the player per stake, drawn from what the ledger has recorded.
    // ------------------------------------------------------------------------------------------
    public static final class TagFacts {

        private TagFacts() { }

        public static String measure(ServerLevel level, ServerPlayer p, PlayerLedger l) {
            List<String> facts = new ArrayList<>();
            if (l.bed != null) {
                int steps = bedToDoor(level, l.bed);
                if (steps > 0) facts.add("BED TO DOOR: " + steps + " BLOCKS. CERTAIN.");
            }
            if (l.certain.contains("bedtime")) {
                facts.add("SLEEPS AT " + Notes.clock(l.sleepTimes.mode(1000)[0]) + ". CERTAIN.");
            }
            if (l.torchSpacing.certain(1)) {
                facts.add("TORCHES EVERY " + l.torchSpacing.mode(1)[0] + " BLOCKS. CERTAIN.");
            }
            if (l.lookBacks > 5) facts.add("LOOKS BEHIND ITSELF. " + l.lookBacks + " TIMES.");
            if (!l.deaths.isEmpty()) facts.add("STOPPED " + l.deaths.size() + " TIMES.");
            // With no recorded facts every stake gets the same fallback line.
            if (facts.isEmpty()) return "SUBJECT IS DIFFICULT TO READ.";
            // Bed-to-door is only ever added first, so when it exists the first stake always
            // carries it; later stakes pick a fact at random and may repeat one.
            if (l.stakes == 0 && facts.get(0).startsWith("BED TO DOOR")) return facts.get(0); // the first stake gets bed-to-door
            return facts.get(p.m_217043_().m_188503_(facts.size()));
        }

        /** Walkable path length from the bed to the nearest door within 64 blocks. -1 if none is found. */
        public static int bedToDoor(ServerLevel level, BlockPos bed) {
            ArrayDeque<long[]> q = new ArrayDeque<>();
            Set<Long> seen = new HashSet<>();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos s = bed.m_121945_(d);
                // Starting tiles count as one step; a bed with no walkable neighbour yields -1
                // without searching.
                if (walkable(level, s)) { q.add(new long[] { s.m_121878_(), 1 }); seen.add(s.m_121878_()); }
            }
            // Breadth-first walk from the four tiles beside the bed; the seen-set cap of 6000
            // bounds the search, so a large open area gives -1 rather than a long scan.
            while (!q.isEmpty() && seen.size() < 6000) {
                long[] cur = q.poll();
                BlockPos pos = BlockPos.m_122022_(cur[0]);
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    // steps may go up or down one block
                    for (int dy = -1; dy <= 1; dy++) {
                        BlockPos n = pos.m_121945_(d).m_6630_(dy);
                        // Distance is Manhattan in all three axes from the bed, so climbing uses
                        // up the 64-block budget as well.
                        if (n.m_123333_(bed) > 64 || seen.contains(n.m_121878_())) continue;
                        BlockState st = level.m_8055_(n);
                        // A door is counted before the walkable test, so the returned length
                        // includes the step onto the door block: a door right beside a starting
                        // tile gives 2.
                        if (st.m_60734_() instanceof DoorBlock) return (int) cur[1] + 1;
                        if (walkable(level, n)) {
                            seen.add(n.m_121878_());
                            q.add(new long[] { n.m_121878_(), cur[1] + 1 });
                            // Only the first walkable height per direction is queued, trying one
                            // below, level, then one above, so a drop is preferred over a step up
                            // from the same tile.
                            break;
                        }
                    }
                }
            }
            return -1;
        }

        /** Two-tall empty column over a floor. */
        private static boolean walkable(ServerLevel level, BlockPos pos) {
            return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                    && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                    && !level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_();
        }
    }
}
