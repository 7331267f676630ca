/*
 * Runs a water-bound stalker as a state machine kept in actorState. It creeps toward its owner
 * over surface water, rises, watches, sinks again, or grabs a player in reach. Each server tick
 * m_8024_ checks the owner, distance and water first, refreshes the sight flags, then hands off to
 * under, surfaced or grab, or to the inline rise and sink branches. The fields travelled and goal
 * carry over between states: under adds to travelled, and the sink and grab endings reset it and
 * draw a new goal. trySpawn places a new instance on unseen water 12 to 30 blocks from the player,
 * already in UNDER.
 */
package com.taltanex.entity.wader;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Wader. <i>Under</i> it creeps across surface water toward its owner while unseen, then rises
 * once it has travelled far enough or is close. <i>Surfaced</i> it watches the player until it is
 * looked at, hit, or left unwatched too long, then sinks again. A player within reach gets grabbed.
 */
public class WaderEntity extends UsActor {

    /**
     * State codes passed to setActorState; GRAB and GRAB_NEAR share the grab handler but close at
     * different ticks (12 and 17) and play different clips.
     */
    public static final int UNDER = 0, RISING = 1, SURFACED = 2, SINKING = 3, GRAB = 4, GRAB_NEAR = 5;

    /**
     * Added to a water block's y wherever it is placed (spawn, step, jump), and findWater tests
     * visibility 0.3 above this height.
     */
    private static final double SURFACE = 0.8888888888888888;  // height above the water block it sits at
    /**
     * Each successful step adds this to travelled, so a goal of 3 needs 36 steps and a goal of 7
     * needs 83.
     */
    private static final double CREEP = 0.085;                 // slow creep per tick
    /**
     * RISE_TICKS and SINK_TICKS are compared with stateTicks, GRAB_TICKS with grabTicks.
     */
    private static final int RISE_TICKS = 72, SINK_TICKS = 68, GRAB_TICKS = 52;

    /**
     * looked uses the tight check (0.82 within 40), and watched is also true under the looser one
     * (0.55 within 48).
     */
    private boolean looked, watched;                // look/watched are updated every other tick
    /**
     * lookedTicks counts consecutive looked ticks while surfaced, unseenTicks counts consecutive
     * unwatched ticks, and blockedTicks counts failed steps while under.
     */
    private int lookedTicks, unseenTicks, blockedTicks;
    private double travelled;
    /**
     * The default 4.0 holds only until trySpawn draws a value of 3 to 7.
     */
    private double goal = 4.0;
    /**
     * grabTicks counts from startGrab; restTicks is the number of ticks under skips before doing
     * anything.
     */
    private int grabTicks, restTicks;

    public WaderEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        f_19794_ = true;
        m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.1)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /** One at a time. */
    public static int wanted() { return 1; }

    protected void m_8099_() {}

    @Override protected String animPrefix() { return "wader"; }
    @Override protected float maxBodyTurn() { return 1.5F; }
    @Override protected double renderReach() { return 96.0; }

    /**
     * Maps each state to a clip name; any state not listed, UNDER included, falls to the looping
     * under clip.
     */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case RISING -> hold("rise");
            case SURFACED -> loop("surface");
            case SINKING -> hold("sink");
            case GRAB -> hold("grab");
            case GRAB_NEAR -> hold("grab_near");
            default -> loop("under");
        };
    }

    @Override
    public AABB m_6921_() { return m_20191_().m_82377_(2.0, 0.6, 2.0).m_82363_(0.0, -4.0, 0.0); }

    // Moved only by its own AI.
    @Override public void m_7023_(Vec3 input) {}

    public boolean m_6040_() { return true; }
    public boolean m_6063_() { return false; }
    public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity other) {}
    protected void m_6138_() {}

    /**
     * Only sources carrying the tag reach the normal handling; every other hit returns false. When
     * m_5776_ is false, a hit while rising or surfaced forces SINKING. Hits while under, sinking
     * or grabbing change nothing.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        if (!m_9236_().m_5776_() && (actorState() == SURFACED || actorState() == RISING)) {
            setActorState(SINKING);     // being hit just sends it back under
        }
        return false;
    }

    // -- water helpers ------------------------------------------------------------------------------------------

    /** A loaded water block with no fluid and nothing solid directly above it. */
    public static boolean surfaceWater(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos) || !level.m_8055_(pos).m_60713_(Blocks.f_49990_)) return false;
        BlockPos up = pos.m_7494_();
        return level.m_6425_(up).m_76178_() && level.m_8055_(up).m_60812_(level, up).m_83281_();
    }

    /** The first surface water found scanning the column down from {@code up} to {@code -down}. */
    @Nullable
    private static BlockPos surfaceNear(ServerLevel level, BlockPos column, int up, int down) {
        // Scans top-down so the highest qualifying block wins; both ends are inclusive, so (6, 10)
        // tests 17 blocks and (1, 1) tests 3.
        for (int dy = up; dy >= -down; dy--) {
            BlockPos p = column.m_7918_(0, dy, 0);
            if (surfaceWater(level, p)) return p;
        }
        return null;
    }

    /**
     * Applies three checks in rising cost: eye distance, then the cone, then a block ray that
     * ignores fluids and must miss. With cone 0.5 the spot has to lie within about 60 degrees of
     * the vector from m_20252_.
     */
    private static boolean spotSeen(ServerLevel level, ServerPlayer p, Vec3 spot, double maxDist, double cone) {
        Vec3 eye = p.m_146892_();
        if (eye.m_82554_(spot) > maxDist) return false;
        if (p.m_20252_(1.0F).m_82526_(spot.m_82546_(eye).m_82541_()) < cone) return false;
        return level.m_45547_(new ClipContext(eye, spot, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Each try picks a random angle and a distance in [minD, maxD) around the player at the
     * player's own y, then searches that column 6 up and 10 down. It returns null after tries
     * misses. Example: minD 12, maxD 30 and a draw of 0.5 give a column 21 blocks out.
     */
    @Nullable
    private static BlockPos findWater(ServerLevel level, ServerPlayer p, double minD, double maxD, RandomSource r, int tries) {
        for (int i = 0; i < tries; i++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            double d = minD + r.m_188500_() * (maxD - minD);
            BlockPos column = BlockPos.m_274561_(p.m_20185_() + Math.cos(a) * d, p.m_20186_(), p.m_20189_() + Math.sin(a) * d);
            BlockPos s = surfaceNear(level, column, 6, 10);
            if (s == null) continue;
            // Don't appear on a surface the player can see.
            Vec3 spot = new Vec3(s.m_123341_() + 0.5, s.m_123342_() + SURFACE + 0.3, s.m_123343_() + 0.5);
            if (spotSeen(level, p, spot, 64, 0.5)) continue;
            return s;
        }
        return null;
    }

    /**
     * Returns false when no unseen water turns up in 24 tries or the entity cannot be created;
     * goal is drawn as 3 plus 0 to 4.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        BlockPos at = findWater(level, owner, 12, 30, r, 24);
        if (at == null) return false;
        WaderEntity e = ModEntities.WADER.get().m_20615_(level);
        if (e == null) return false;
        // Centred on the water block, so x and z end in .5.
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_() + SURFACE, at.m_123343_() + 0.5, 0, 0);
        e.faceTowards(owner.m_20182_(), 360.0F); // born already facing the player
        e.lockYaw(e.m_146908_());
        e.setOwner(owner);
        e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        // Starting in UNDER means it creeps first; under will not rise before stateTicks passes
        // 60.
        e.setActorState(UNDER);
        e.goal = 3.0 + r.m_188503_(5);
        level.m_7967_(e);
        return true;
    }

    // -- AI ---------------------------------------------------------------------------------------------------------

    private static boolean catchable(ServerPlayer p) { return !p.m_7500_() && !p.m_5833_(); }

    /**
     * Horizontal distance only; withinReach adds the separate rule that heights differ by under 2.
     */
    private double flatDistance(ServerPlayer p) {
        double dx = p.m_20185_() - m_20185_(), dz = p.m_20189_() - m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean withinReach(ServerPlayer p, double reach) {
        return flatDistance(p) < reach && Math.abs(p.m_20186_() - m_20186_()) < 2.0;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // Compares squared distance with 6400, which is 80 blocks.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 80 * 80) { m_146870_(); return; }
        // Checked only every 20 ticks, so water that disappears under it is noticed within 20
        // ticks.
        if (f_19797_ % 20 == 0 && !surfaceWater(level, m_20183_())) { m_146870_(); return; }   // water's gone — stop

        m_20256_(Vec3.f_82478_);

        // The sight checks run every other tick.
        if (f_19797_ % 2 == 0) {
            looked = seenBy(p, 40, 0.82);
            watched = looked || seenBy(p, 48, 0.55);       // wider, looser check
        }
        // Runs every tick, so on odd ticks it reuses the flag from the last refresh.
        unseenTicks = watched ? 0 : unseenTicks + 1;
        // Ends after 4800 unwatched ticks in a row, or on any unwatched tick once f_19797_ passes
        // 24000.
        if (unseenTicks > 4800 || (f_19797_ > 24000 && !watched)) { m_146870_(); return; }

        switch (actorState()) {
            case UNDER -> under(level, p);
            case RISING -> {
                faceTowards(p.m_20182_(), 1.2F);
                // Splash particles at tick 30 of the 72-tick rise.
                if (stateTicks == 30) {
                    level.m_8767_(ParticleTypes.f_123772_, m_20185_(), m_20186_() + 0.05, m_20189_(), 6, 0.35, 0, 0.35, 0.0);
                }
                // lookedTicks is cleared so looks during the rise do not count toward sinking.
                if (stateTicks >= RISE_TICKS) { lookedTicks = 0; setActorState(SURFACED); }
            }
            case SURFACED -> surfaced(level, p);
            case SINKING -> {
                // After sinking, a fresh goal of 3 to 7 and 20 rest ticks come before it creeps
                // again.
                if (stateTicks >= SINK_TICKS) {
                    travelled = 0;
                    goal = 3.0 + f_19796_.m_188503_(5);
                    restTicks = 20;
                    setActorState(UNDER);
                }
            }
            case GRAB, GRAB_NEAR -> grab(level, p);
        }
    }

    /**
     * Checks run in priority order: grab, then sink, then sound. A grab here needs the player
     * within 1.2 and not looking.
     */
    private void surfaced(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), 1.2F);
        lookedTicks = looked ? lookedTicks + 1 : 0;
        if (withinReach(p, 1.2) && catchable(p) && !looked) {
            startGrab(level, GRAB_NEAR);
        } else if (lookedTicks >= 12 || Math.min(unseenTicks, stateTicks) > 120) {
            setActorState(SINKING);                                    // seen, or unwatched too long — go under
        } else if (flatDistance(p) < 10 && stateTicks % 140 == 40) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.get("wader.gurgle"),
                    SoundSource.HOSTILE, 0.7F, 0.9F + f_19796_.m_188501_() * 0.15F);
        }
    }

    /**
     * The grab check comes before the watched check, so a player in reach is grabbed even while
     * watching it.
     */
    private void under(ServerLevel level, ServerPlayer p) {
        if (restTicks > 0) { restTicks--; return; }
        double d = flatDistance(p);
        if (withinReach(p, 1.2) && catchable(p)) {
            startGrab(level, GRAB);
            return;
        }
        if (watched) return;                                            // hold position while it's seen
        // Rising needs more than 60 ticks in UNDER and a player beyond 2.2, plus either the goal
        // reached or the player within 3.5. Example: after 61 ticks with the player 3 blocks away
        // it rises even with travelled at 0. At 2 blocks it keeps creeping until a grab.
        if (stateTicks > 60 && d > 2.2 && (travelled >= goal || d < 3.5)) {
            setActorState(RISING);                                      // close, or travelled far enough — surface
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.get("wader.bubble"),
                    SoundSource.HOSTILE, 0.6F, 0.8F);
            return;
        }
        faceTowards(p.m_20182_(), 3.0F);
        if (stepToward(level, p.m_20182_(), CREEP)) {
            travelled += CREEP;
            blockedTicks = 0;
            // Bubbles only on ticks where f_19797_ is a multiple of 5.
            if (f_19797_ % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123816_, m_20185_(), m_20186_() + 0.02, m_20189_(), 2, 0.15, 0, 0.15, 0.0);
            }
            if (f_19797_ % 34 == 0) {
                level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.get("wader.wade"),
                        SoundSource.HOSTILE, 0.55F, 0.85F + f_19796_.m_188501_() * 0.2F);
            }
        } else if (++blockedTicks % 80 == 0) {
            // Boxed in — jump to unseen water nearer the player.
            double near = Mth.m_14008_(d - 12, 3, 20);
            // Searches a ring from clamp(d - 12, 3, 20) out to max(near + 1, d - 1.5). Example: d
            // = 20 gives 8 to 18.5, and d = 5 gives 3 to 4. A search runs only every 80 blocked
            // ticks.
            BlockPos to = findWater(level, p, near, Math.max(near + 1, d - 1.5), f_19796_, 12);
            if (to != null) {
                m_6034_(to.m_123341_() + 0.5, to.m_123342_() + SURFACE, to.m_123343_() + 0.5);
                // Setting travelled to goal lets the next unwatched tick rise, provided stateTicks
                // is past 60 and the player is beyond 2.2.
                travelled = goal;
                blockedTicks = 0;
            } else if (blockedTicks > 600) {
                m_146870_();                                            // stuck too long — give up
            }
        }
    }

    /** One step toward the target over surface water, falling back to a single-axis step. */
    private boolean stepToward(ServerLevel level, Vec3 target, double step) {
        // Tries the direct step first, then an x-only step, then a z-only step. An axis is tried
        // only if its unit component exceeds 0.2. Example: a direction of (0.6, 0.8) first tries
        // (0.051, 0.068), then 0.085 along x.
        double dx = target.f_82479_ - m_20185_(), dz = target.f_82481_ - m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.05) return false;
        double ux = dx / len, uz = dz / len;
        return tryMove(level, m_20185_() + ux * step, m_20189_() + uz * step, ux, uz)
                || (Math.abs(ux) > 0.2 && tryMove(level, m_20185_() + Math.signum(ux) * step, m_20189_(), Math.signum(ux), 0))
                || (Math.abs(uz) > 0.2 && tryMove(level, m_20185_(), m_20189_() + Math.signum(uz) * step, 0, Math.signum(uz)));
    }

    /**
     * Searching one block above and below the floored y lets a step go up or down a block of
     * water.
     */
    private boolean tryMove(ServerLevel level, double x, double z, double ux, double uz) {
        int y = Mth.m_14107_(m_20186_());
        BlockPos centre = surfaceNear(level, BlockPos.m_274561_(x, y, z), 1, 1);
        if (centre == null) return false;
        // Look a little ahead so it doesn't step onto the bank.
        BlockPos edge = BlockPos.m_274561_(x + ux * 0.4, centre.m_123342_(), z + uz * 0.4);
        // Skipped when the point 0.4 ahead falls in the same block as the target.
        if (!edge.equals(centre) && !surfaceWater(level, edge)) return false;
        m_6034_(x, centre.m_123342_() + SURFACE, z);
        return true;
    }

    // -- grab ------------------------------------------------------------------------------------------------------

    private void startGrab(ServerLevel level, int state) {
        // Reset here so the close tick and the 52-tick ending count from this call.
        grabTicks = 0;
        setActorState(state);
        level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 0.1, m_20189_(), 40, 0.6, 0.1, 0.6, 0.2);
    }

    private void grab(ServerLevel level, ServerPlayer p) {
        grabTicks++;
        faceTowards(p.m_20182_(), 8.0F);
        // The grab starts at a reach of 1.2 but closes only if the player is still within 2.2, so
        // stepping farther away before the close tick avoids it. The return skips the rest of the
        // handler on that tick.
        int closes = actorState() == GRAB_NEAR ? 17 : 12;
        if (grabTicks == closes && withinReach(p, 2.2) && catchable(p)) {
            Jumpscare.caught(p, this);
            return;
        }
        // Splash 8 ticks after the close tick, at tick 20 or 25.
        if (grabTicks == closes + 8) {
            level.m_8767_(ParticleTypes.f_123772_, m_20185_(), m_20186_() + 0.05, m_20189_(), 12, 0.5, 0, 0.5, 0.0);
        }
        // Ends the grab with a goal of 3 to 6 and 60 rest ticks in UNDER.
        if (grabTicks >= GRAB_TICKS) {
            travelled = 0;
            goal = 3.0 + f_19796_.m_188503_(4);
            restTicks = 60;                 // pause, then resume
            setActorState(UNDER);
        }
    }
}
