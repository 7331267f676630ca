/*
 * Drives a mob tied to one owner player through a patrol, warning and pursuit state machine.
 * trySpawn places her at a hidden spot with the longest open aisle. Each server tick checks that
 * the owner is still nearby, decays old strikes, turns the owner's movement into noise through
 * listen and hear, and then dispatches on the current state. Counted noises move her from patrol
 * to a shush, a hard shush and then a rise, which leads into hunt, search and catch. The strikes,
 * lastStrike and heard fields are shared between hear and the state handlers, and the save tag
 * keeps strikes and the patrol direction.
 */
package com.taltanex.entity.librarian;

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
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A librarian patrolling an aisle of the Stacks. Noise from her owner earns
 * strikes: the first two get a shush, the third makes her rise and hunt.
 */
public class LibrarianEntity extends UsActor {

    /**
     * State codes passed to setActorState and read back through actorState(); SHELVE, RESHELVE and
     * NOTICE count as calm, which lets strikes decay and lets her leave when unwatched.
     */
    public static final int SHELVE = 0;
    public static final int RESHELVE = 1;
    public static final int NOTICE = 2;
    public static final int SHUSH = 3;
    public static final int SHUSH_HARD = 4;
    public static final int RISE = 5;
    public static final int HUNT = 6;
    public static final int SEARCH = 7;
    public static final int CATCH = 8;

    /**
     * Radii in blocks for calls to hear, which drops any noise farther than the radius from her;
     * listen uses SPRINT, JUMP and LAND.
     */
    public static final float SPRINT = 24.0F;
    public static final float JUMP = 20.0F;
    public static final float LAND = 22.0F;
    public static final float DOOR = 26.0F;
    public static final float KNOCK = 22.0F;
    public static final float PLACE = 18.0F;
    public static final float SPEAK = 40.0F;
    /** Hearing radius for a player's hit. */
    public static final float STRUCK = 64.0F;
    public static final float HUSHED = 6.0F;

    /**
     * WALK and CHASE are the speeds given to path requests; the *_LEN values are tick counts
     * compared against stateTicks; FORGIVE is how many ticks without a counted noise it takes
     * before one strike decays.
     */
    private static final double WALK = 0.468;
    private static final double CHASE = 1.17;
    private static final int BREATH = 60;
    private static final int FORGIVE = 900;
    private static final int SHUSH_LEN = 100;
    private static final int HARD_LEN = 130;
    private static final int RISE_LEN = 68;
    private static final int NOTICE_LEN = 90;
    private static final int RESHELVE_LEN = 140;
    private static final int SEARCH_LEN = 180;

    /**
     * A catch starts within CATCH_REACH, is judged once at tick CATCH_AT of the lunge within
     * CATCH_HOLD, and the lunge ends at CATCH_LEN; EYE is the height offset used for sight lines
     * and voiced sounds.
     */
    private static final int CATCH_LEN = 32;
    private static final int CATCH_AT = 14;
    private static final double CATCH_REACH = 2.6;
    private static final double CATCH_HOLD = 3.2;
    private static final double EYE = 2.35;

    private int strikes;
    /**
     * Starting far below zero lets a noise at tick 0 already pass the 60-tick spate check in hear.
     */
    private int lastStrike = -10000;
    /**
     * Last point where the owner was heard or seen; rise, shush and hunt turn and path toward it.
     */
    @Nullable private Vec3 heard;

    /**
     * alongX picks the patrol axis and dir (+1 or -1) the way along it; goal is the current
     * waypoint; walkTicks counts ticks spent on that goal; wait is a pause countdown; nextCart
     * counts down to the next cart rattle.
     */
    private boolean alongX = true;
    private int dir = 1;
    @Nullable private BlockPos goal;
    private int walkTicks;
    private int wait = 40;
    private int nextCart = 60;

    /**
     * lookTicks grows in steps of 5 while she is stared at; unseen grows in steps of 20 while she
     * is unwatched; failedPaths and lostTicks bound the hunt; lastPos, wasOnGround and peakY hold
     * the owner's previous tick for listen.
     */
    private int lookTicks;
    private int noticeCool = 200;
    private int unseen;
    private int failedPaths;
    private int lostTicks;
    @Nullable private Vec3 lastPos;
    private boolean wasOnGround = true;
    private double peakY;

    public LibrarianEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    /**
     * Starts from the base pathfinder-mob attribute set and overrides four values for this entity
     * type.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8099_() {
        // FloatGoal is her only goal; every other behaviour comes from the state switch in the
        // server tick.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() { return "librarian"; }

    @Override
    protected float maxBodyTurn() {
        // The turn limit rises with urgency: 2.5 degrees while calm or warning, 5 rising, 9
        // hunting, 14 catching.
        return switch (actorState()) {
            case RISE -> 5.0F;
            case HUNT -> 9.0F;
            case CATCH -> 14.0F;
            default -> 2.5F;
        };
    }

    // ---- replication ----

    @Override
    protected double strideBlocksPerSecond() {
        return actorState() == HUNT ? 5.0 : 0.8;
    }

    @Override
    protected double renderReach() {
        return 80.0;
    }

    // ---- animation ----

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // Warning and calm one-shot states play once and then idle, RISE and CATCH hold their
        // clip, and SEARCH loops; SHELVE, HUNT and any other state fall to the default branch.
        int s = actorState();
        switch (s) {
            case RESHELVE: return thenLoop("reshelve", "idle");
            case NOTICE:   return thenLoop("notice", "idle");
            case SHUSH:    return thenLoop("shush", "idle");
            case SHUSH_HARD: return thenLoop("shush_hard", "idle");
            case RISE:     return hold("rise");
            case SEARCH:   return loop("search");
            case CATCH:    return hold("catch");
            default: {
                // A moving librarian plays walk or hunt at a speed scaled to her gait; a standing
                // hunter uses the search loop so she looks around while stopped.
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    return s == HUNT ? loop("hunt") : loop("walk");
                }
                return s == HUNT ? loop("search") : loop("idle");
            }
        }
    }

    // ---- damage ----

    @Override
    public boolean m_6673_(DamageSource source) {
        // Returns true for every source without the tag, so only tagged sources reach the parent's
        // check.
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // only damage that bypasses invulnerability gets through; a player's hit
        // is heard as noise instead
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // On the server, a player's hit becomes a STRUCK-radius noise at the player's own
        // position; hear then ignores anyone but the owner. Returning false applies nothing.
        if (source.m_7639_() instanceof ServerPlayer player && !m_9236_().m_5776_()) {
            hear(player, player.m_20182_(), STRUCK);
        }
        return false;
    }

    @Override
    public boolean m_6094_() { return false; }

    // ---- spawn ----

    public static int wanted() {
        // One librarian is wanted; trySpawn also refuses a second one for the same owner within 96
        // blocks.
        return 1;
    }

    /**
     * Places a librarian 16 to 40 blocks from the owner, out of their sight, where
     * there is an open aisle of at least 6 blocks to patrol.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        if (owner.m_5833_()) return false;
        // Any librarian in the 96-block box around the owner whose owner id matches blocks a new
        // spawn.
        if (!level.m_6443_(LibrarianEntity.class, owner.m_20191_().m_82400_(96.0),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;
        // try 16 spots and keep the one with the longest aisle
        BlockPos best = null;
        boolean bestX = true;
        int bestDir = 1;
        int bestScore = -1;
        // Each try picks a random bearing at 16 to 40 blocks, finds a floor, and rejects spots the
        // owner can see. The score is run*4 plus 0 to 7 of noise, so aisles differing by two or
        // more blocks never swap order: a run of 10 scores 40 to 47 and a run of 12 scores 48 to
        // 55.
        for (int i = 0; i < 16; i++) {
            double a = random.m_188500_() * Math.PI * 2.0;
            double d = 16.0 + random.m_188500_() * 24.0;
            BlockPos at = floorNear(level, Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d),
                    owner.m_146904_(), Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d));
            if (at == null || inView(level, owner, at)) continue;
            int e = openRun(level, at, Direction.EAST, 8);
            int w = openRun(level, at, Direction.WEST, 8);
            int n = openRun(level, at, Direction.NORTH, 8);
            int s = openRun(level, at, Direction.SOUTH, 8);
            // Ties go to the X axis. dir points to the longer side; for example e=5 and w=2 gives
            // dir 1, facing east.
            boolean x = e + w >= n + s;
            int run = x ? e + w : n + s;
            if (run < 6) continue;
            int score = run * 4 + random.m_188503_(8);
            if (score > bestScore) {
                best = at;
                bestScore = score;
                bestX = x;
                bestDir = x ? (e >= w ? 1 : -1) : (s >= n ? 1 : -1);
            }
        }
        if (best == null) return false;
        // A null result from creating the entity ends the attempt with no spawn.
        LibrarianEntity librarian = ModEntities.LIBRARIAN.get().m_20615_(level);
        if (librarian == null) return false;
        librarian.alongX = bestX;
        librarian.dir = bestDir;
        float yaw = librarian.aisleYaw();
        librarian.m_7678_(best.m_123341_() + 0.5, best.m_123342_(),
                best.m_123343_() + 0.5, yaw, 0.0F);
        librarian.lockYaw(yaw);   // keep the spawn facing down the aisle
        librarian.setOwner(owner);
        librarian.m_6518_(level, level.m_6436_(best), MobSpawnType.EVENT, null, null);
        librarian.setActorState(SHELVE);
        // The first walk starts 60 to 159 ticks after she appears.
        librarian.wait = 60 + random.m_188503_(100);
        level.m_7967_(librarian);
        return true;
    }

    @Nullable
    private static BlockPos floorNear(ServerLevel level, int x, int y, int z) {
        // Heights are tried nearest first, upward before downward at each distance, up to 4 blocks
        // either way; a spot also needs the clearance block two above it to be clear.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
            BlockPos p = new BlockPos(x, y + dy, z);
            if (Transfer.standable(level, p) && clear(level, p.m_6630_(2))) return p;
        }
        return null;
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        // True when the block state's shape at p reports empty.
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /** How many standable open blocks they can walk from here, to 'max'. */
    private static int openRun(ServerLevel level, BlockPos from, Direction d, int max) {
        // Counts consecutive good blocks and stops at the first unloaded, unstandable or blocked
        // one. For example, a failure at k=4 returns 3, and if all pass it returns max.
        for (int k = 1; k <= max; k++) {
            BlockPos q = from.m_5484_(d, k);
            if (!level.m_46749_(q) || !Transfer.standable(level, q)
                    || !clear(level, q.m_6630_(2))) return k - 1;
        }
        return max;
    }

    private static boolean inView(ServerLevel level, ServerPlayer player, BlockPos at) {
        Vec3 eye = player.m_146892_();
        Vec3 mid = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1.4, at.m_123343_() + 0.5);
        Vec3 top = mid.m_82520_(0, 1.1, 0);
        // A spot is hidden when neither the body point (1.4 up) nor the head point (2.5 up) has a
        // clear line from the owner's eyes.
        if (!line(level, player, eye, mid) && !line(level, player, eye, top)) return false;
        // With a clear line, the spot counts as in view unless it is well behind the owner's look
        // (dot product of -0.3 or less) and at least 24 blocks away.
        return player.m_20252_(1.0F).m_82526_(mid.m_82546_(eye).m_82541_()) > -0.3
                || eye.m_82554_(mid) < 24.0;
    }

    private static boolean line(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
        // True when a visual-shape ray between the points hits no block; fluids are ignored.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    /** Face down the aisle they are walking. */
    private float aisleYaw() {
        double dx = alongX ? dir : 0;
        double dz = alongX ? 0 : dir;
        // atan2 gives radians, and the constant converts them to degrees. East (dx=1) gives -90,
        // west gives 90, and south (dz=1) gives 0.
        return (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
    }

    // ---- perception ----

    public void hear(ServerPlayer player, Vec3 at, float radius) {
        // Only noise made on the server by the owner, who must also pass the m_5833_ check,
        // counts, and only within the radius, compared as squared distance.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (player.m_5833_() || !player.m_20148_().equals(ownerId())) return;
        if (at.m_82557_(m_20182_()) > radius * (double) radius) return;

        int s = actorState();
        // Noise is ignored during the rise and the catch.
        if (s == RISE || s == CATCH) return;

        // During a pursuit, noise only updates the target and resets lostTicks, pulling a search
        // back into a hunt; it never adds strikes.
        if (s == HUNT || s == SEARCH) {
            heard = at;
            lostTicks = 0;
            if (s == SEARCH) {
                failedPaths = 0;
                setActorState(HUNT);
            }
            return;
        }

        // lastStrike only moves when a noise counts, so the window does not stretch. A noise at
        // tick 100 counts, one at 150 is dropped, and one at 161 counts.
        if (f_19797_ - lastStrike < 60) return;   // a spate is one noise
        lastStrike = f_19797_;
        heard = at;
        strikes++;
        // Pathing stops and the patrol goal is dropped so the warning starts where she stands.
        m_21573_().m_26573_();
        goal = null;
        // The first strike gives SHUSH, the second SHUSH_HARD, and the third or any later one
        // RISE.
        if (strikes >= 3) {
            setActorState(RISE);
            Notes.writeQuietly(player, LedgerData.of(player),
                    "Subject could not keep quiet in the Stacks. She came for them.");
        } else {
            setActorState(strikes == 2 ? SHUSH_HARD : SHUSH);
        }
    }

    /** Turns the owner's sprinting, jumping and hard landings into noise. */
    private void listen(ServerPlayer player) {
        Vec3 now = player.m_20182_();
        boolean ground = player.m_20096_();

        // The first call only records a position; riding or failing the m_5833_ check also skips
        // detection, but the position is still recorded below.
        if (lastPos != null && !player.m_20159_() && !player.m_5833_()) {
            boolean hushed = player.m_6144_() || player.m_6047_();
            double dx = now.f_82479_ - lastPos.f_82479_;
            double dz = now.f_82481_ - lastPos.f_82481_;
            // Horizontal distance moved since last tick; the 0.16 threshold is 3.2 blocks per
            // second at 20 ticks per second.
            double perTick = Math.sqrt(dx * dx + dz * dz);

            // peakY restarts at the current height on the first airborne tick, then tracks the
            // maximum, so a landing is measured from the top of that fall.
            if (!ground) peakY = wasOnGround ? now.f_82480_ : Math.max(peakY, now.f_82480_);

            // At most one noise per tick, in order sprint, jump, landing. The hushed checks
            // suppress sprint and jump noise but not a landing from more than 2.5 blocks.
            if (!hushed && ground && player.m_20142_() && perTick > 0.16) {
                hear(player, now, SPRINT);
            } else if (!hushed && wasOnGround && !ground
                    && now.f_82480_ - lastPos.f_82480_ > 0.2
                    && !player.m_6147_() && !player.m_20069_()) {
                hear(player, now, JUMP);
            } else if (!wasOnGround && ground && peakY - now.f_82480_ > 2.5
                    && !player.m_20069_()) {
                hear(player, now, LAND);
            }
        }

        // Updated on every call, including skipped ones, so the next comparison never spans a gap.
        lastPos = now;
        wasOnGround = ground;
    }

    // ---- the shift ----

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer player = ownerPlayer();
        // She is removed when the owner is on another level, more than 96 blocks away, or the
        // level is not a set; a null owner is kept only through her first 40 ticks.
        if (player == null || player.m_9236_() != level
                || m_20280_(player) > 96.0 * 96.0 || !Sets.isSet(level)) {
            if (player != null || f_19797_ > 40) m_146870_();
            return;
        }

        SetGenerator gen = Sets.generator(level);
        // Falling below the layout's fall limit removes her.
        if (gen != null && m_20186_() < gen.layout.fallLimit()) {
            m_146870_();
            return;
        }

        int s = actorState();
        boolean calm = s == SHELVE || s == RESHELVE || s == NOTICE;

        if (f_19797_ % 20 == 0) {
            // The 6000-tick limit is five minutes at 20 ticks per second; after 12000 ticks alive,
            // only 400 unwatched ticks are needed.
            unseen = seenBy(player, 64.0, 0.5) ? 0 : unseen + 20;
            // a calm librarian without strikes leaves once she has gone unwatched long enough
            if (calm && strikes == 0
                    && (unseen > 6000 || (f_19797_ > 12000 && unseen > 400))) {
                m_146870_();
                return;
            }
        }

        // listen can change state through hear before the switch; the switch re-reads
        // actorState(), so it acts on the new state rather than s.
        listen(player);

        // Decay only happens while calm. Setting lastStrike 60 back lets an immediate noise count,
        // and the next decay comes 840 ticks later: a strike at 1000 decays at 1901, and the next
        // one decays at 2742.
        if (strikes > 0 && f_19797_ - lastStrike > FORGIVE && calm) {
            strikes--;
            lastStrike = f_19797_ - 60;
        }
        if (noticeCool > 0) noticeCool--;

        switch (actorState()) {
            case SHELVE -> shelve(level, player);
            case RESHELVE -> {
                // Reshelving and noticing hold her in place until their length runs out, then she
                // returns to patrol.
                m_21573_().m_26573_();
                if (stateTicks >= RESHELVE_LEN) setActorState(SHELVE);
            }
            case NOTICE -> {
                m_21573_().m_26573_();
                turnTo(player.m_20182_(), 1.5F);
                if (stateTicks >= NOTICE_LEN) setActorState(SHELVE);
            }
            case SHUSH, SHUSH_HARD -> shush(level, player);
            case RISE -> rise(level, player);
            case HUNT -> hunt(level, player);
            case SEARCH -> search(level, player);
            case CATCH -> lunge(level, player);
            default -> { }
        }
    }

    /** Patrol the aisle in runs, turning back at its ends and pausing between
     *  runs; being stared at up close makes her stop and notice. */
    private void shelve(ServerLevel level, ServerPlayer player) {
        // Stare checks run every 5 ticks off cooldown, and any miss resets the count, so NOTICE
        // needs 10 checks in a row, 50 ticks of close, direct watching.
        if (f_19797_ % 5 == 0 && noticeCool <= 0) {
            lookTicks = seenBy(player, 20.0, 0.93) ? lookTicks + 5 : 0;
            if (lookTicks >= 50) {
                lookTicks = 0;
                noticeCool = 900;
                m_21573_().m_26573_();
                setActorState(NOTICE);
                return;
            }
        }

        // A pause halts pathing every tick until it runs out.
        if (wait > 0) {
            wait--;
            m_21573_().m_26573_();
            return;
        }

        if (goal == null) {
            goal = nextGoal(level);
            walkTicks = 0;
            // No goal means the aisle ended: she turns, reorients one time in three, and waits 50
            // ticks.
            if (goal == null) {
                dir = -dir;   // reached an end: turn around and wait a while
                if (f_19796_.m_188503_(3) == 0) reorient(level);
                wait = 50;
                return;
            }
        }

        Vec3 centre = Vec3.m_82539_(goal);
        double dx = centre.f_82479_ - m_20185_();
        double dz = centre.f_82481_ - m_20189_();
        // Arrival is within 1 block horizontally; after 600 ticks she gives up. Either way she
        // pauses 60 to 199 ticks, with a 40% chance of reshelving.
        if (dx * dx + dz * dz < 1.0 || ++walkTicks > 600) {
            m_21573_().m_26573_();
            goal = null;
            // arrived or gave up: pause, sometimes to reshelve
            wait = 60 + f_19796_.m_188503_(140);
            if (f_19796_.m_188501_() < 0.4F) setActorState(RESHELVE);
            return;
        }
        // Between re-path ticks (walkTicks 1, 21, 41, and so on) she keeps a path that is still
        // running. On those ticks, or once the path has finished, a new request is made, and a
        // failed request sends her back down the aisle.
        if ((walkTicks % 20 != 1 && !m_21573_().m_26571_())
                || m_21573_().m_26519_(centre.f_82479_, centre.f_82480_, centre.f_82481_, WALK)) {
            // the cart rattles now and then while she walks
            if (movingHorizontally() && --nextCart <= 0) {
                // Rattles come every 50 to 99 ticks of actual movement.
                nextCart = 50 + f_19796_.m_188503_(50);
                level.m_6263_(null, m_20185_(), m_20186_() + 0.8, m_20189_(),
                        ModSounds.get("librarian.cart"), SoundSource.HOSTILE,
                        0.9F, 0.92F + f_19796_.m_188501_() * 0.12F);
            }
            return;
        }
        goal = null;
        dir = -dir;   // blocked: turn back
        wait = 30;
    }

    /** The next point down the aisle, up to 5 to 14 blocks on, or null when
     *  fewer than 3 blocks are open. */
    @Nullable
    private BlockPos nextGoal(ServerLevel level) {
        Direction facing = alongX ? (dir > 0 ? Direction.EAST : Direction.WEST)
                : (dir > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos from = m_20183_();
        // Standing on an unstandable block, she snaps to a nearby floor first; if none is found,
        // the aisle is treated as ended.
        if (!Transfer.standable(level, from)) from = floorNear(level, from.m_123341_(),
                from.m_123342_(), from.m_123343_());
        if (from == null) return null;
        // For example, a wanted 9 with only 2 open blocks returns null, while 7 open blocks
        // returns the point 7 blocks on.
        int want = 5 + f_19796_.m_188503_(10);
        int run = openRun(level, from, facing, want);
        if (run < 3) return null;
        return from.m_5484_(facing, run);
    }

    /** Pick a patrol axis, usually the one with more open floor, and face the
     *  longer side of it. */
    private void reorient(ServerLevel level) {
        BlockPos at = m_20183_();
        int e = openRun(level, at, Direction.EAST, 6);
        int w = openRun(level, at, Direction.WEST, 6);
        int n = openRun(level, at, Direction.NORTH, 6);
        int s = openRun(level, at, Direction.SOUTH, 6);
        // Three times in four she takes the axis with more open floor (ties favour X), otherwise
        // the other one. With fewer than 4 open blocks on the chosen axis, nothing changes.
        boolean x = (e + w >= n + s) ? f_19796_.m_188503_(4) != 0 : f_19796_.m_188503_(4) == 0;
        if (x && e + w >= 4) {
            alongX = true;
            dir = e >= w ? 1 : -1;
        } else if (!x && n + s >= 4) {
            alongX = false;
            dir = s >= n ? 1 : -1;
        }
    }

    // ---- the warning ----

    private void shush(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        boolean hard = actorState() == SHUSH_HARD;
        // Each shush turns her toward the noise, faster for the hard one; the sound plays once at
        // tick 24, or tick 32 for the hard shush.
        if (heard != null) turnTo(heard, hard ? 3.0F : 2.0F);

        if (stateTicks == (hard ? 32 : 24)) {
            level.m_6263_(null, m_20185_(), m_20186_() + EYE, m_20189_(),
                    ModSounds.get(hard ? "librarian.shush_hard" : "librarian.shush"),
                    SoundSource.HOSTILE, hard ? 3.0F : 2.5F, 0.96F + f_19796_.m_188501_() * 0.08F);
        }

        int len = hard ? HARD_LEN : SHUSH_LEN;
        if (stateTicks >= len) {
            // After the warning she pauses 40 to 99 ticks before patrolling again.
            wait = 40 + f_19796_.m_188503_(60);
            setActorState(SHELVE);
        }
    }

    // ---- the warrant ----

    private void rise(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        turnTo(heard != null ? heard : player.m_20182_(), 5.0F);

        if (stateTicks == 44) {
            // The stamp sounds at tick 44, 0.8 blocks ahead along her yaw and 1 block up, with a
            // small puff of particles.
            Vec3 top = m_20182_().m_82549_(Vec3.m_82498_(0, m_146908_()).m_82490_(0.8))
                    .m_82520_(0, 1.0, 0);
            level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_,
                    ModSounds.get("librarian.stamp"), SoundSource.HOSTILE, 3.0F,
                    0.9F + f_19796_.m_188501_() * 0.1F);
            level.m_8767_(ParticleTypes.f_123759_, top.f_82479_, top.f_82480_, top.f_82481_,
                    8, 0.3, 0.05, 0.3, 0.01);
        }
        if (stateTicks >= RISE_LEN) {
            failedPaths = 0;
            lostTicks = 0;
            // If nothing was heard, the hunt starts from the owner's current position.
            if (heard == null) heard = player.m_20182_();
            setActorState(HUNT);
        }
    }

    // ---- the hunt ----

    private boolean perceives(ServerPlayer player) {
        if (player.m_5833_() || player.m_20145_()) return false;
        double d = m_20270_(player);
        // Nothing past 18 blocks is seen; between 6 and 18 blocks, an owner passing either hushed
        // check is missed; otherwise a clear line from her eye height is needed.
        if (d > 18.0) return false;
        if (d > 6.0 && (player.m_6144_() || player.m_6047_())) return false;
        return hasClearLine(m_20182_().m_82520_(0, EYE, 0), player.m_146892_());
    }

    private void hunt(ServerLevel level, ServerPlayer player) {
        // Checks run every 4 ticks, so lostTicks grows by 4 for each miss.
        if (f_19797_ % 4 == 0) {
            if (perceives(player)) {
                heard = player.m_20182_();
                lostTicks = 0;
            } else {
                lostTicks += 4;
            }
        }
        if (heard == null) heard = player.m_20182_();
        turnTo(heard, 9.0F);

        double d = m_20270_(player);
        // A catch needs the owner within 2.6 blocks and seen on the last check; an owner who fails
        // catchable makes her search instead.
        if (d < CATCH_REACH && lostTicks == 0) {
            if (catchable(player)) {
                m_21573_().m_26573_();
                setActorState(CATCH);
            } else {
                toSearch();
            }
            return;
        }
        // Paths are requested every 8 ticks or when the last one finishes; 4 failed requests in a
        // row end the hunt.
        if (stateTicks % 8 == 0 || m_21573_().m_26571_()) {
            if (m_21573_().m_26519_(heard.f_82479_, heard.f_82480_, heard.f_82481_, CHASE)) {
                failedPaths = 0;
            } else if (++failedPaths >= 4) {
                toSearch();
                return;
            }
        }
        double hx = heard.f_82479_ - m_20185_();
        double hz = heard.f_82481_ - m_20189_();
        // She gives up after reaching the last heard point (within about 1.41 blocks) with the
        // owner lost, after 900 ticks of hunting, or after 400 lost ticks, which is 100 missed
        // checks.
        if ((hx * hx + hz * hz < 2.0 && lostTicks > 0)
                || stateTicks > 900 || lostTicks > 400) {
            toSearch();
            return;
        }

        // The fast cart sounds every 12 ticks while she moves.
        if (movingHorizontally() && stateTicks % 12 == 0) {
            level.m_6263_(null, m_20185_(), m_20186_() + 0.8, m_20189_(),
                    ModSounds.get("librarian.cart_fast"), SoundSource.HOSTILE,
                    2.0F, 0.95F + f_19796_.m_188501_() * 0.1F);
        }
    }

    private void toSearch() {
        m_21573_().m_26573_();
        setActorState(SEARCH);
    }

    private void search(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        // A search holds her still; only a sighting within 10 blocks resumes the hunt.
        if (f_19797_ % 4 == 0 && perceives(player) && m_20270_(player) < 10.0F) {
            heard = player.m_20182_();
            failedPaths = 0;
            lostTicks = 0;
            setActorState(HUNT);
            return;
        }
        if (stateTicks >= SEARCH_LEN) {
            // With one strike kept and the forgive clock restarted, the next counted noise gives a
            // hard shush and the one after that a rise.
            strikes = 1;   // she gives up but keeps one strike in mind
            lastStrike = f_19797_;
            goal = null;
            wait = 40;
            reorient(level);
            setActorState(SHELVE);
        }
    }

    // ---- the catch ----

    private void lunge(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        turnTo(player.m_20182_(), 14.0F);

        // short burst of horizontal velocity toward the player
        if (stateTicks >= 2 && stateTicks <= 8) {
            // On ticks 2 to 8 she is pushed 0.24 blocks per tick toward the owner horizontally,
            // keeping her vertical speed; a near-zero vector is skipped so it is never normalised.
            Vec3 to = player.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
            if (to.m_82556_() > 1.0E-4) {
                to = to.m_82541_().m_82490_(0.24);
                m_20334_(to.f_82479_, m_20184_().f_82480_, to.f_82481_);
            }
        }

        if (stateTicks == 6) {
            level.m_6263_(null, m_20185_(), m_20186_() + EYE, m_20189_(),
                    ModSounds.get("librarian.catch"), SoundSource.HOSTILE,
                    2.2F, 1.0F);
        }

        // The catch is judged only at tick 14. On success Jumpscare.caught runs and she is
        // removed; on failure she returns to hunting at tick 32.
        if (stateTicks == CATCH_AT) {
            if (catchable(player) && m_20270_(player) < CATCH_HOLD
                    && !Transfer.isTransferring(player)
                    && hasClearLine(m_20182_().m_82520_(0, EYE, 0), player.m_146892_())) {
                Jumpscare.caught(player, this);
                m_146870_();
                return;
            }
        }
        if (stateTicks >= CATCH_LEN) {
            failedPaths = 0;
            heard = player.m_20182_();
            setActorState(HUNT);
        }
    }

    private static boolean catchable(ServerPlayer player) {
        // True only when both checks on the player are false.
        return !player.m_7500_() && !player.m_5833_();
    }

    private void turnTo(Vec3 at, float maxDeg) {
        faceTowards(at, maxDeg);
        // After the turn, f_20883_ is copied into f_20885_ so both match.
        this.f_20885_ = this.f_20883_;
    }

    // ---- sync ----

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only strikes and the patrol axis and direction are written here; the rest of her state
        // goes through the parent's save.
        tag.m_128405_("Strikes", strikes);
        tag.m_128379_("AlongX", alongX);
        tag.m_128405_("Dir", dir);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Strikes are capped at 2 on load, so a reload never starts at the rise threshold. A
        // missing AlongX defaults to true, and dir is forced to +1 or -1.
        strikes = Math.min(2, tag.m_128451_("Strikes"));
        alongX = !tag.m_128441_("AlongX") || tag.m_128471_("AlongX");
        dir = tag.m_128451_("Dir") < 0 ? -1 : 1;
        // on reload she goes back to patrolling, or searches if she was after someone
        int s = actorState();
        // HUNT, CATCH and RISE become SEARCH; every other non-patrol state, including SEARCH
        // itself, becomes SHELVE.
        if (s != SHELVE) setActorState(s == HUNT || s == CATCH || s == RISE ? SEARCH : SHELVE);
        // the tick count starts over after loading
        lastStrike = 0;
    }
}
