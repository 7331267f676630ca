package com.taltanex.entity.valve;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Pressure Valve: a wall-dwelling stalker that writes its own position instead of pathing.
 * <ul>
 *   <li><b>SEEP</b> — hidden, it creeps after the player through the walls, knocking, leaking
 *       steam from the wall faces and now and then whistling.</li>
 *   <li><b>EMERGE</b> — it comes out of a wall 5-11 blocks from the player, the wall steaming
 *       behind it.</li>
 *   <li><b>STALK</b> — it turns toward the player and slides forward, faster while unwatched, and
 *       sinks back into a wall once it has lost them.</li>
 *   <li><b>BUILD → VENT</b> — in reach and facing the player, it builds pressure and vents a cone
 *       of steam: the core catches, the fringe scalds. A hit early in the build makes it vent
 *       harmlessly (RELIEF).</li>
 *   <li><b>CLUTCH</b> — up close it grabs; still in reach and in front when it snaps, the player is
 *       caught.</li>
 * </ul>
 * It has no goals and no navigation.
 */
public class ValveEntity extends UsActor {

    /**
     * Any state value without a case of its own runs seep() in the AI.
     */
    public static final int SEEP = 0;
    public static final int EMERGE = 1;
    public static final int STALK = 2;
    public static final int BUILD = 3;
    public static final int VENT = 4;
    public static final int SPENT = 5;
    public static final int CLUTCH = 6;
    public static final int SINK = 7;
    public static final int RELIEF = 8;

    private static final String[] ACTIONS = {"flinch"};

    /** Per-tick steps while seeping, and while stalking watched / unwatched. */
    private static final double SEEP_STEP = 0.11;
    private static final double STALK_STEP = 0.04;
    private static final double STALK_STEP_UNSEEN = 0.06;
    /** Vent start range, core / fringe reach, and their cone cosines. */
    private static final double VENT_START = 4.4;
    private static final double VENT_CORE = 4.8;
    private static final double VENT_FRINGE = 6.2;
    /**
     * CORE_COS 0.85 allows about 32 degrees off the vent line, and FRINGE_COS 0.62 about 52.
     * Reaches are measured in 3D from the mouth, while VENT_START is a flat distance from the body
     * centre.
     */
    private static final double CORE_COS = 0.85;
    private static final double FRINGE_COS = 0.62;
    /**
     * A player within 1.7 when the grab starts must be past 2.2 by the snap to escape.
     */
    private static final double CLUTCH_START = 1.7;
    private static final double CLUTCH_REACH = 2.2;
    private static final int LEAD = 6;
    /**
     * Wall steam stops 22 ticks before EMERGE ends.
     */
    private static final int EMERGE_TICKS = 58;
    private static final int BUILD_TICKS = 50;
    /**
     * BUILD turns toward the player for 40 ticks, then holds the locked line for the last 10
     * before the vent opens.
     */
    private static final int BUILD_LOCK = 40;
    private static final int VENT_JET = 5;
    /**
     * Hit tests run on even ticks 8 to 22, eight tests in all, inside the 30-tick VENT. The jet
     * shows from VENT_JET to tick 21.
     */
    private static final int VENT_HIT_FROM = 8;
    private static final int VENT_HIT_TO = 22;
    private static final int VENT_TICKS = 30;
    private static final int SPENT_TICKS = 58;
    /**
     * Turning stops at tick 19, so the grab's direction is fixed for four ticks before the snap.
     */
    private static final int CLUTCH_SNAP = 23;
    private static final int CLUTCH_TICKS = 32;
    private static final int SINK_TICKS = 50;
    private static final int RELIEF_TICKS = 42;
    private static final double MOUTH_UP = 1.35;
    private static final double MOUTH_FWD = 0.85;
    private static final double STACK_UP = 2.6;
    private static final double STACK_SIDE = 0.28;
    private static final double STACK_BACK = -0.12;

    /** Vertical anchor: the floor plane it stands on. */
    private int floorY = Integer.MIN_VALUE; // set lazily from the current Y
    /** Refreshed every 4 ticks: whether the owner sees us, and whether we have a line to the owner. */
    private boolean seen;
    private boolean sees;
    /** Ticks since the owner last saw us. */
    private int unseenTicks;
    /** Ticks in STALK since we last had a line of sight. */
    private int lostTicks;
    /** Ticks the body spent intersecting wall geometry. */
    private int inWall;
    /** Server cooldowns. */
    private int emergeRest = 60;
    /**
     * These count down once per AI tick, before the state runs, so a value set this tick first
     * drops on the next.
     */
    private int ventRest;
    private int clutchRest;
    private int flinchRest;
    /** Ambience clocks. */
    private int knockIn = 40;
    private int hissIn = 70;
    private int whistleIn = 600;
    /** The vent line and whether the player was already scalded this pass. */
    private float ventYaw;
    private Vec3 ventDir = Vec3.f_82478_;
    private boolean scalded;
    /** The wall face we're coming out of or going into (EMERGE and SINK). */
    @Nullable private Direction wall;
    /** SINK: where we walked from, and the floor cell we walk to. */
    @Nullable private Vec3 sinkFrom;
    @Nullable private Vec3 sinkTo;

    /** Synced-state mirror for the client's particle rates. -1 = not yet known. */
    private int clientState = -1;
    private int clientAge;

    public ValveEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22279_, 0.117)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /** How many may follow one owner at a time. */
    public static int wanted() {
        // trySpawn refuses once this many Valves with the same owner exist within 96 blocks of
        // them.
        return 1;
    }

    @Override
    protected void m_8099_() {
        // No goals — movement is this class's own.
    }

    @Override
    protected String animPrefix() {
        return "valve";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    /** The AI owns facing here; the rig's limit only has to keep the body following it. Vent
     *  builds turn slowly. */
    @Override
    protected float maxBodyTurn() {
        return switch (actorState()) {
            case STALK -> 4.0f;
            case BUILD -> 3.0f;
            case CLUTCH -> 6.0f;
            default -> 30.0f;
        };
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 0.8;
    }

    @Override
    protected double renderReach() {
        return 80.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> st) {
        return switch (actorState()) {
            case EMERGE -> hold("emerge");
            case STALK -> {
                if (movingHorizontally()) {
                    st.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("walk");
                }
                yield loop("idle");
            }
            case BUILD -> hold("build");
            case VENT -> hold("vent");
            case SPENT -> hold("spent");
            case CLUTCH -> hold("clutch");
            case SINK, SEEP -> hold("sink");
            case RELIEF -> hold("relief");
            default -> loop("idle");
        };
    }

    // ---- movement and collisions are the AI's alone ----

    @Override
    public void m_7023_(Vec3 motion) {
        // Position is ours, written by the AI (and by loaded NBT).
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity other) {
        // Push nothing.
    }

    @Override
    protected void m_7324_(Entity other) {
        // never
    }

    @Override
    protected void m_6138_() {
        // never
    }

    @Override
    public boolean m_5830_() {
        return false;
    }

    @Override
    public boolean m_142535_(float dist, float mult, DamageSource src) {
        return false;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    // ---- being hit: a clang and a flinch; a hit early in BUILD makes it vent harmlessly ----

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Invulnerability-bypassing damage and creative players hurt it normally.
        if (source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_7639_() instanceof Player pl
                && pl.m_150110_().f_35937_) {
            // This test reads as the bypass tag OR (attacker is a Player AND that flag), since &&
            // binds tighter than ||.
            return super.m_6469_(source, amount);
        }
        // Only player-caused hits on the server reach the reaction. Any other source ends at the
        // final return and deals nothing.
        if (!m_9236_().m_5776_() && !m_20145_() && m_9236_() instanceof ServerLevel sl
                && source.m_7639_() instanceof Player) {
            // Hit during the build: it vents early through the stack and is spent.
            if (actorState() == BUILD && stateTicks < BUILD_LOCK) {
                setActorState(RELIEF);
                // Relief holds off the next vent for 200 ticks, against 160 after a full vent.
                ventRest = 200;
                sl.m_6263_(null, m_20185_(), m_20186_() + 2.6, m_20189_(),
                        ModSounds.get("valve.relief"), SoundSource.HOSTILE, 1.6F,
                        0.95F + f_19796_.m_188501_() * 0.1F);
                // s takes only -1 and +1, one puff from each side of the stack.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 top = bodyPoint(STACK_UP, 0.12, STACK_SIDE * s);
                    sl.m_8767_(ParticleTypes.f_123796_, top.f_82479_, top.f_82480_, top.f_82481_,
                            14, 0.1, 0.25, 0.1, 0.12);
                }
                return false;
            }
            // Everything else is a clang and no damage.
            if (flinchRest <= 0) {
                // One clang per 30 ticks however often it is hit.
                flinchRest = 30;
                action("flinch");
                sl.m_6263_(null, m_20185_(), m_20186_() + 1.8, m_20189_(),
                        ModSounds.get("valve.clang"), SoundSource.HOSTILE, 1.1F,
                        0.85F + f_19796_.m_188501_() * 0.2F);
            }
            return false;
        }
        return false;
    }

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82377_(2.0, 0.5, 2.0);
    }

    // ---- geometry ----

    /** Horizontal facing vector from a yaw (+Z at yaw 0). */
    private Vec3 forward(float yaw) {
        float r = yaw * 0.017453292F;
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). 0.017453292 is pi / 180.
        return new Vec3(-Mth.m_14031_(r), 0.0, Mth.m_14089_(r));
    }

    /** A point on the body rig: up/forward/left relative to body yaw. */
    private Vec3 bodyPoint(double up, double fwd, double left) {
        Vec3 f = forward(this.f_20883_);
        // The left axis is (f.z, -f.x), so at yaw 0 a positive left moves toward +X.
        return new Vec3(m_20185_() + f.f_82479_ * fwd + f.f_82481_ * left, m_20186_() + up,
                m_20189_() + f.f_82481_ * fwd - f.f_82479_ * left);
    }

    /** The vent outlet at the front of the body. */
    private Vec3 mouth() {
        return bodyPoint(MOUTH_UP, MOUTH_FWD, 0.0);
    }

    // ---- client: steam rates per state ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            int s = actorState();
            // clientAge restarts on every synced state change, so on the client it tracks time in
            // the current state.
            if (s != clientState) {
                clientState = s;
                clientAge = 0;
            } else {
                clientAge++;
            }
            if (!m_20145_()) {
                steam(s);
            }
        }
    }

    /** Client-only steam and smoke from the stack, the body and the mouth. */
    private void steam(int s) {
        RandomSource r = f_19796_;
        // Stack puffs speed up as the build goes on.
        int every = switch (s) {
            // Puffs come every 4 ticks for the first 12 ticks of BUILD, then every 3, then every
            // 2, and every tick from age 36. The floor of 1 keeps the modulo below from dividing
            // by zero.
            case BUILD -> Math.max(1, 4 - clientAge / 12);
            case VENT -> 1;
            case SPENT, RELIEF -> 2;
            default -> 7;
        };
        if (f_19797_ % every == 0) {
            Vec3 top = bodyPoint(STACK_UP, 0.12, STACK_SIDE * (r.m_188499_() ? 1 : -1));
            double lift = s == SPENT ? 0.07 : 0.035;
            m_9236_().m_7106_(ParticleTypes.f_123796_, top.f_82479_, top.f_82480_, top.f_82481_,
                    (r.m_188500_() - 0.5) * 0.02, lift + r.m_188500_() * 0.02,
                    (r.m_188500_() - 0.5) * 0.02);
        }
        // The pressure tremor: a faint rattle along the body while building.
        if (s == BUILD && f_19797_ % 2 == 0) {
            double up = 0.6 + r.m_188500_() * 1.8;
            double side = (r.m_188500_() - 0.5) * 1.0;
            Vec3 j = bodyPoint(up, (r.m_188500_() - 0.3) * 0.5, side);
            m_9236_().m_7106_(ParticleTypes.f_123759_, j.f_82479_, j.f_82480_, j.f_82481_,
                    side * 0.06, 0.02, 0.0);
        }
        // The mouth glows late in the build and while venting.
        if (s == BUILD && clientAge > 20 || s == VENT) {
            Vec3 m = mouth();
            m_9236_().m_7106_(ParticleTypes.f_123762_, m.f_82479_, m.f_82480_, m.f_82481_, 0.0, 0.01, 0.0);
        }
        // A drip from the front of the body every 11 ticks.
        if (f_19797_ % 11 == 0) {
            Vec3 m = bodyPoint(1.72, 0.66, (r.m_188500_() - 0.5) * 0.15);
            m_9236_().m_7106_(ParticleTypes.f_123804_, m.f_82479_, m.f_82480_, m.f_82481_, 0.0, 0.0, 0.0);
        }
    }

    // ---- wall tests ----

    private static boolean solid(Level level, BlockPos p) {
        return level.m_46749_(p) && level.m_8055_(p).m_60838_(level, p);
    }

    /** Air it can pass through: no collision shape, no fluid. */
    private static boolean open(Level level, BlockPos p) {
        return level.m_46749_(p)
                && level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_6425_(p).m_76178_();
    }

    private static boolean copper(Level level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        // Any block whose id contains "copper" counts, by a plain substring test.
        return BuiltInRegistries.f_256975_.m_7981_(s.m_60734_())
                .m_135815_().contains("copper");
    }

    /** Two solid cells vertically — a wall. */
    private static boolean wallAt(Level level, BlockPos p) {
        return solid(level, p) && solid(level, p.m_7494_());
    }

    /** A cell it can stand in: standable, with the cell two above open as well. */
    private static boolean roomAt(ServerLevel level, BlockPos p) {
        return Transfer.standable(level, p) && open(level, p.m_6630_(2));
    }

    /** Is my own body cell inside wall geometry right now? */
    private boolean bodyInWall() {
        BlockPos p = BlockPos.m_274561_(m_20185_(), m_20186_() + 0.5, m_20189_());
        return solid(m_9236_(), p) || solid(m_9236_(), p.m_7494_());
    }

    // ---- spawning ----

    /**
     * Tries to hide a Valve inside solid wall 16-40 blocks from the owner, on the owner's floor
     * level, sunk and waiting in SEEP.
     *
     * @return whether one was spawned
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_() || !Sets.isSet(level)) {
            return false;
        }
        // The box reaches 96 blocks each way, the same distance at which the AI removes a Valve
        // from its owner.
        if (level.m_6443_(ValveEntity.class, owner.m_20191_().m_82400_(96.0),
                e -> owner.m_20148_().equals(e.ownerId())).size() >= wanted()) {
            return false;
        }
        // A wall cell whose four neighbours are wall too, with random retries.
        int fy = owner.m_146904_();
        // Up to 32 random tries at 16-40 blocks flat, all at the owner's block Y.
        for (int i = 0; i < 32; i++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            double d = 16.0 + r.m_188500_() * 24.0;
            BlockPos p = BlockPos.m_274561_(owner.m_20185_() + Math.cos(a) * d, fy,
                    owner.m_20189_() + Math.sin(a) * d);
            if (!wallAt(level, p)) {
                continue;
            }
            // All four horizontal neighbours must also be two-high wall, so the spawn cell is
            // enclosed on every side.
            boolean buried = true;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                if (!wallAt(level, p.m_121945_(dir))) {
                    buried = false;
                    break;
                }
            }
            if (!buried) {
                continue;
            }
            ValveEntity e = ModEntities.VALVE.get().m_20615_(level);
            if (e == null) {
                // A failed create gives up outright instead of trying another spot.
                return false;
            }
            e.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, r.m_188501_() * 360.0f, 0.0f);
            e.lockYaw(e.m_146908_());
            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(p),
                    MobSpawnType.EVENT, null, null);
            e.m_6842_(true);
            e.floorY = p.m_123342_();
            // The first emergence waits 80-199 ticks.
            e.emergeRest = 80 + r.m_188503_(120);
            e.setActorState(SEEP);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    // ---- AI ----

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_() && p.m_6084_();
    }

    /** Horizontal distance to an entity. */
    private double flatDistance(Entity p) {
        // Y is ignored here; the vertical gap is checked separately where it matters.
        double dx = p.m_20185_() - m_20185_();
        double dz = p.m_20189_() - m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer p = ownerPlayer();
        // This compares squared distance. Leaving the owner's level or losing the owner removes it
        // too.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 96.0 * 96.0) {
            this.m_146870_();
            return;
        }
        if (floorY == Integer.MIN_VALUE) {
            // The 0.001 nudge keeps a Y stored a hair under a whole block, such as 63.9999, on the
            // block above it.
            floorY = Mth.m_14107_(m_20186_() + 0.001);
        }
        // This return comes before the cooldowns below, so they stop counting down while the owner
        // is transferring.
        if (Transfer.isTransferring(p)) {
            return;
        }
        // One seen-check every 4 ticks serves the whole posture decision.
        if (f_19797_ % 4 == 0) {
            seen = !m_20145_() && !p.m_5833_()
                    && seenBy(p, 48.0, 0.55);
            sees = !m_20145_() && hasClearLine(m_146892_(), p.m_146892_());
            // Grows by 4 per refresh, so it keeps pace with real ticks.
            unseenTicks = seen ? 0 : unseenTicks + 4;
        }
        // Long unseen and far off, or old and still sunk while unseen: despawn.
        if (unseenTicks > 4800 && flatDistance(p) > 24.0
                || f_19797_ > 24000 && !seen && actorState() == SEEP) {
            // 4800 ticks is four minutes unseen at 20 ticks a second, and 24000 is twenty minutes
            // of age.
            this.m_146870_();
            return;
        }
        if (emergeRest > 0) {
            emergeRest--;
        }
        if (ventRest > 0) {
            ventRest--;
        }
        if (clutchRest > 0) {
            clutchRest--;
        }
        if (flinchRest > 0) {
            flinchRest--;
        }
        switch (actorState()) {
            case EMERGE -> emerge(level, p);
            case STALK -> stalk(level, p);
            case BUILD -> build(level, p);
            case VENT -> vent(level, p);
            case SPENT -> spent(level);
            case CLUTCH -> clutch(level, p);
            case SINK -> sink(level);
            case RELIEF -> {
                if (stateTicks >= RELIEF_TICKS) {
                    startSink(level, 300 + f_19796_.m_188503_(200));
                }
            }
            // SEEP and any unlisted state run seep().
            default -> seep(level, p);
        }
        f_20885_ = f_20883_;
    }

    // ---- SEEP: hidden in the walls, creeping after the player ----

    private void seep(ServerLevel level, ServerPlayer p) {
        if (!m_20145_()) {
            m_6842_(true);
        }
        double d = flatDistance(p);
        // The step is capped at d - 7.5, so it closes to 7.5 blocks flat and no nearer: at d =
        // 7.55 it moves 0.05. The guard also keeps the vector it normalises from being zero.
        if (d > 7.5) {
            Vec3 to = new Vec3(p.m_20185_() - m_20185_(), 0.0, p.m_20189_() - m_20189_()).m_82541_()
                    .m_82490_(Math.min(SEEP_STEP, d - 7.5));
            // Y follows the player's block Y on every step, and floorY follows with it.
            m_6034_(m_20185_() + to.f_82479_, p.m_146904_(), m_20189_() + to.f_82481_);
            floorY = p.m_146904_();
        }
        if (d < 28.0) {
            // Knocks and leaks while within earshot.
            if (--knockIn <= 0) {
                knockIn = 50 + f_19796_.m_188503_(50);
                level.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), ModSounds.get("valve.knock"),
                        SoundSource.HOSTILE, 1.3F, 0.8F + f_19796_.m_188501_() * 0.25F);
            }
            if (f_19797_ % 8 == 0) {
                leak(level, 1 + f_19796_.m_188503_(2), 0.05);
            }
        }
        // The whistle plays at any distance, every 700-1399 ticks.
        if (--whistleIn <= 0) {
            whistleIn = 700 + f_19796_.m_188503_(700);
            level.m_6263_(null, m_20185_(), m_20186_() + 2.0, m_20189_(), ModSounds.get("valve.whistle"),
                    SoundSource.HOSTILE, 3.0F, 0.85F + f_19796_.m_188501_() * 0.1F);
        }
        // Emergence is searched at most every 10 ticks, and only within 16 blocks flat.
        if (emergeRest <= 0 && d < 16.0 && f_19797_ % 10 == 0 && catchable(p)) {
            Spot s = findEmergence(level, p, f_19796_);
            if (s != null) {
                startEmerge(level, s);
            }
        }
    }

    /** Steam seeping out of the open wall faces around the body, if the body is inside a wall. */
    private void leak(ServerLevel level, int count, double speed) {
        BlockPos at = BlockPos.m_274561_(m_20185_(), m_20186_() + 1.0, m_20189_());
        // Only a body inside a solid block emits. The probe starts one block above the feet.
        if (!solid(level, at)) {
            return;
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Probe outward up to two cells for the nearest open face in this direction.
            for (int k = 1; k <= 2; k++) {
                BlockPos face = at.m_5484_(dir, k);
                if (open(level, face)) {
                    Vec3 c = Vec3.m_82512_(face).m_82492_(
                            dir.m_122429_() * 0.48, 0.3 - f_19796_.m_188500_() * 0.9,
                            dir.m_122431_() * 0.48);
                    for (int i = 0; i < count; i++) {
                        level.m_8767_(ParticleTypes.f_123796_, c.f_82479_, c.f_82480_, c.f_82481_,
                                0, dir.m_122429_() * 0.6, 0.15, dir.m_122431_() * 0.6, speed);
                    }
                    // The hiss clock moves only when an open face is found, once per face, so it
                    // can drop by up to four per call.
                    if (--hissIn <= 0) {
                        hissIn = 60 + f_19796_.m_188503_(60);
                        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, ModSounds.get("valve.seep"),
                                SoundSource.HOSTILE, 0.9F, 0.9F + f_19796_.m_188501_() * 0.2F);
                    }
                    break;
                }
                // A cell that is neither open nor solid ends the probe on that side without steam.
                if (!solid(level, face)) {
                    break;
                }
            }
        }
    }

    private record Spot(BlockPos floor, Direction wall, int score) {}

    /**
     * Picks a standable floor cell 5-11 blocks from the player with a wall beside it, at least
     * 4.5 blocks off. Spots with a clear line to the player's eyes score two, copper near the
     * wall scores one; the best of up to six candidates wins.
     */
    @Nullable
    private static Spot findEmergence(ServerLevel level, ServerPlayer p, RandomSource r) {
        List<Spot> found = new ArrayList<>();
        // At most 28 random angles, stopping once six spots are found.
        for (int i = 0; i < 28 && found.size() < 6; i++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            double d = 5.0 + r.m_188500_() * 6.0;
            // Heights are tried level, then one up, then one down. The first standable one settles
            // this angle whether or not it has a wall, because of the break at the end.
            for (int dy : new int[] {0, 1, -1}) {
                BlockPos c = BlockPos.m_274561_(
                        p.m_20185_() + Math.cos(a) * d, p.m_146904_() + dy,
                        p.m_20189_() + Math.sin(a) * d);
                if (!roomAt(level, c)) {
                    continue;
                }
                Vec3 mid = Vec3.m_82539_(c);
                // Measured in 3D from the cell to the player's feet. An angle this close is
                // dropped.
                if (mid.m_82554_(p.m_20182_()) < 4.5) {
                    break;
                }
                // A random first side keeps the choice of wall from favouring one direction. Only
                // the first wall side found is kept.
                int start = r.m_188503_(4);
                for (int k = 0; k < 4; k++) {
                    Direction dir = Direction.m_122407_((start + k) & 3);
                    BlockPos w = c.m_121945_(dir);
                    if (!wallAt(level, w)) {
                        continue;
                    }
                    int score = 0;
                    // Clear line from head height to the player's eyes.
                    if (level.m_45547_(new ClipContext(mid.m_82520_(0, 1.6, 0), p.m_146892_(),
                            ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p)).m_6662_()
                            == HitResult.Type.MISS) {
                        score += 2;
                    }
                    // Copper above the cell or above the wall.
                    if (copper(level, c.m_6630_(3)) || copper(level, c.m_6630_(4))
                            || copper(level, w.m_6630_(2)) || copper(level, w.m_6630_(3))) {
                        score += 1;
                    }
                    found.add(new Spot(c, dir, score));
                    break;
                }
                break;
            }
        }
        Spot best = null;
        for (Spot s : found) {
            // Strict > keeps the earliest spot among equal scores. The best possible score is 3.
            if (best == null || s.score > best.score) {
                best = s;
            }
        }
        return best;
    }

    private void startEmerge(ServerLevel level, Spot s) {
        // It stands with its back to the wall, facing out.
        Direction out = s.wall.m_122424_();
        m_7678_(s.floor.m_123341_() + 0.5, s.floor.m_123342_(), s.floor.m_123343_() + 0.5, out.m_122435_(), 0.0f);
        lockYaw(out.m_122435_());
        floorY = s.floor.m_123342_();
        wall = s.wall;
        // These are reset so leftovers from the last stalk or vent can't cut the new one short.
        inWall = 0;
        lostTicks = 0;
        scalded = false;
        m_6842_(false);
        setActorState(EMERGE);
        Vec3 face = wallFace(s.floor, s.wall);
        level.m_6263_(null, face.f_82479_, face.f_82480_ + 1.0, face.f_82481_, ModSounds.get("valve.emerge"),
                SoundSource.HOSTILE, 1.6F, 0.9F + f_19796_.m_188501_() * 0.15F);
        level.m_8767_(ParticleTypes.f_123796_, face.f_82479_, face.f_82480_ + 1.2, face.f_82481_,
                24, 0.3, 0.8, 0.3, 0.06);
    }

    /** The wall plane beside a floor cell, at floor height. */
    private static Vec3 wallFace(BlockPos floor, Direction wall) {
        return Vec3.m_82539_(floor).m_82520_(wall.m_122429_() * 0.5, 0.0, wall.m_122431_() * 0.5);
    }

    // ---- EMERGE: out of the wall, then the stalk starts ----

    private void emerge(ServerLevel level, ServerPlayer p) {
        lockYaw(m_146908_()); // it does not turn while coming through
        int t = stateTicks;
        if (wall != null && t < EMERGE_TICKS - 22 && t % 2 == 0) {
            Vec3 face = wallFace(BlockPos.m_274561_(m_20185_(), floorY, m_20189_()), wall);
            Vec3 out = Vec3.m_82528_(wall.m_122424_().m_122436_());
            for (int i = 0; i < 3; i++) {
                // The spread runs along the wall face, using (out.z, -out.x), which is
                // perpendicular to out.
                double side = (f_19796_.m_188500_() - 0.5) * 0.9;
                level.m_8767_(ParticleTypes.f_123796_,
                        face.f_82479_ + out.f_82481_ * side, face.f_82480_ + 0.3 + f_19796_.m_188500_() * 2.2,
                        face.f_82481_ - out.f_82479_ * side, 0, out.f_82479_, 0.1, out.f_82481_, 0.18);
            }
        }
        if (t >= EMERGE_TICKS) {
            // At least 20 ticks pass before the first vent can start.
            ventRest = Math.max(ventRest, 20);
            setActorState(STALK);
        }
    }

    // ---- STALK: slide toward the player until in reach ----

    private void stalk(ServerLevel level, ServerPlayer p) {
        double d = flatDistance(p);
        double dy = Math.abs(p.m_20186_() - m_20186_());
        // This counts every tick without a line, but sees only updates every 4 ticks.
        lostTicks = sees ? 0 : lostTicks + 1;
        // It gives up after 160 ticks without a line, beyond 22 blocks flat or 3 vertical, or once
        // the player can't be caught.
        if (!catchable(p) || lostTicks > 160 || d > 22.0 || dy > 3.0) {
            startSink(level, 120 + f_19796_.m_188503_(120));
            return;
        }
        float want = yawTo(p.m_20182_());
        float off = Math.abs(Mth.m_14177_(want - this.f_20883_));
        // Clutch when close, vent when in range with a line and facing the player.
        if (clutchRest <= 0 && d < CLUTCH_START && dy < 1.8) {
            setActorState(CLUTCH);
            level.m_6263_(null, m_20185_(), m_20186_() + 1.6, m_20189_(), ModSounds.get("valve.grip"),
                    SoundSource.HOSTILE, 1.2F, 0.9F + f_19796_.m_188501_() * 0.15F);
            return;
        }
        if (ventRest <= 0 && d <= VENT_START && dy < 2.2 && sees && off < 35.0f) {
            scalded = false;
            setActorState(BUILD);
            Vec3 m = mouth();
            level.m_6263_(null, m.f_82479_, m.f_82480_, m.f_82481_, ModSounds.get("valve.build"),
                    SoundSource.HOSTILE, 1.5F, 1.0F);
            return;
        }
        // Turn toward the player and step forward once roughly facing them.
        faceTowards(p.m_20182_(), 4.0f);
        // It steps only within 50 degrees of the player and beyond 1.2 blocks, at 0.04 a tick
        // watched or 0.06 unwatched, that is 0.8 or 1.2 blocks a second. Y stays on floorY.
        if (off < 50.0f && d > 1.2) {
            Vec3 f = forward(this.f_20883_).m_82490_(seen ? STALK_STEP : STALK_STEP_UNSEEN);
            m_6034_(m_20185_() + f.f_82479_, floorY, m_20189_() + f.f_82481_);
        }
        // Stuck in a wall too long: go back to seeping; meanwhile it leaks.
        if (bodyInWall()) {
            // More than 16 ticks in a row inside a wall send it back to SEEP. Until then it leaks
            // every fourth tick.
            if (++inWall > 16) {
                emergeRest = 60 + f_19796_.m_188503_(60);
                m_6842_(true);
                setActorState(SEEP);
            } else if (inWall % 4 == 0) {
                leak(level, 2, 0.08);
            }
        } else {
            inWall = 0;
        }
    }

    /** Yaw (degrees) that faces the given point. */
    private float yawTo(Vec3 target) {
        // This matches forward(): a target straight along +Z gives atan2 of 90 degrees, minus 90,
        // so yaw 0.
        return (float) (Mth.m_14136_(target.f_82481_ - m_20189_(), target.f_82479_ - m_20185_()) * 57.2957763671875)
                - 90.0F;
    }

    // ---- BUILD: aim for two seconds, then the vent opens ----

    private void build(ServerLevel level, ServerPlayer p) {
        int t = stateTicks;
        // The line is fixed once, at BUILD_LOCK. A player who moves off it during the last 10
        // ticks of the build and the first 8 of the vent escapes.
        if (t < BUILD_LOCK) {
            faceTowards(p.m_20182_(), 2.5f);
        } else if (t == BUILD_LOCK) {
            ventYaw = this.f_20883_;
            lockYaw(ventYaw);
            // Aim the line at the player's chest height; the yaw stays locked.
            Vec3 m = mouth();
            Vec3 f = forward(ventYaw);
            Vec3 chest = p.m_20182_().m_82520_(0.0, p.m_20206_() * 0.6, 0.0);
            // The horizontal spread is floored at 1, so a player right under the mouth can't
            // produce a huge slope.
            double h = Math.max(1.0, Math.sqrt((chest.f_82479_ - m.f_82479_) * (chest.f_82479_ - m.f_82479_)
                    + (chest.f_82481_ - m.f_82481_) * (chest.f_82481_ - m.f_82481_)));
            // Slope is clamped to -0.5..0.25 before normalising. A chest 1.2 below the mouth at 3
            // blocks gives -0.4, kept as is; one 2 below at 2 blocks gives -1, clamped to -0.5.
            double slope = Mth.m_14008_((chest.f_82480_ - m.f_82480_) / h, -0.5, 0.25);
            ventDir = new Vec3(f.f_82479_, slope, f.f_82481_).m_82541_();
        } else {
            lockYaw(ventYaw);
        }
        // More drips from the mouth as the build goes on.
        if (t % 6 == 0) {
            Vec3 m = mouth();
            // The particle count rises with t: 1 at t = 0, 2 at 15, 4 at 45.
            level.m_8767_(ParticleTypes.f_123804_, m.f_82479_, m.f_82480_ - 0.1, m.f_82481_,
                    1 + t / 15, 0.12, 0.02, 0.12, 0.0);
        }
        if (t >= BUILD_TICKS) {
            setActorState(VENT);
            Vec3 m = mouth();
            level.m_6263_(null, m.f_82479_, m.f_82480_, m.f_82481_, ModSounds.get("valve.vent"),
                    SoundSource.HOSTILE, 2.2F, 0.95F + f_19796_.m_188501_() * 0.1F);
        }
    }

    // ---- VENT: the line holds; stand in the cone, get caught or scalded ----

    private void vent(ServerLevel level, ServerPlayer p) {
        lockYaw(ventYaw);
        int t = stateTicks;
        Vec3 m = mouth();
        // Jet particles along the vent line, with smoke further out.
        if (t >= VENT_JET && t <= 21) {
            for (int i = 0; i < 10; i++) {
                Vec3 j = ventDir.m_82520_((f_19796_.m_188500_() - 0.5) * 0.35,
                        (f_19796_.m_188500_() - 0.5) * 0.25, (f_19796_.m_188500_() - 0.5) * 0.35);
                level.m_8767_(ParticleTypes.f_123796_, m.f_82479_, m.f_82480_, m.f_82481_,
                        0, j.f_82479_, j.f_82480_, j.f_82481_, 0.55 + f_19796_.m_188500_() * 0.45);
            }
            if (t % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123759_,
                        m.f_82479_ + ventDir.f_82479_ * 2.5, m.f_82480_ + ventDir.f_82480_ * 2.5,
                        m.f_82481_ + ventDir.f_82481_ * 2.5,
                        6, 0.6, 0.4, 0.6, 0.05);
            }
        }
        // Cone test every other tick: the core catches, the fringe scalds once per vent.
        if (t >= VENT_HIT_FROM && t <= VENT_HIT_TO && t % 2 == 0 && catchable(p)) {
            Vec3 target = p.m_20182_().m_82520_(0.0, p.m_20206_() * 0.55, 0.0);
            Vec3 rel = target.m_82546_(m);
            double dist = rel.m_82553_();
            // The tiny-distance guard avoids dividing by zero and counts an overlapping player as
            // dead centre.
            double cos = dist < 0.001 ? 1.0 : rel.m_82490_(1.0 / dist).m_82526_(ventDir);
            boolean clear = hasClearLine(m, target);
            // The core is tested first, so a player in it is caught and never scalded. Catching
            // returns before the state can advance.
            if (clear && dist <= VENT_CORE && cos >= CORE_COS) {
                Jumpscare.caught(p, this);
                return;
            } else if (clear && !scalded && dist <= VENT_FRINGE && cos >= FRINGE_COS) {
                // This limits the fringe hit to once per vent. It is cleared on entering BUILD and
                // on emerging.
                scalded = true;
                UsDamage.hurt(p, UsDamage.SCALDED, 4.0f, this);
                // The push follows the vent line at 0.7 of its horizontal part, with a fixed 0.18
                // lift.
                p.m_5997_(ventDir.f_82479_ * 0.7, 0.18, ventDir.f_82481_ * 0.7);
                p.f_19864_ = true;
                Notes.writeQuietly(p, LedgerData.of(p),
                        "Subject stood too near the pipes.");
            }
        }
        if (t >= VENT_TICKS) {
            setActorState(SPENT);
            level.m_6263_(null, m.f_82479_, m.f_82480_, m.f_82481_, ModSounds.get("valve.sigh"),
                    SoundSource.HOSTILE, 1.2F, 0.9F + f_19796_.m_188501_() * 0.1F);
        }
    }

    // ---- SPENT: cooling down, then sinking away ----

    private void spent(ServerLevel level) {
        lockYaw(ventYaw);
        if (stateTicks % 5 == 0) {
            Vec3 m = mouth();
            level.m_8767_(ParticleTypes.f_123804_, m.f_82479_, m.f_82480_ - 0.15, m.f_82481_,
                    2, 0.1, 0.02, 0.1, 0.0);
        }
        if (stateTicks >= SPENT_TICKS) {
            ventRest = 160;
            startSink(level, 200 + f_19796_.m_188503_(160));
        }
    }

    // ---- CLUTCH: a grab that snaps shut once ----

    private void clutch(ServerLevel level, ServerPlayer p) {
        int t = stateTicks;
        if (t < 19) {
            faceTowards(p.m_20182_(), 6.0f);
        }
        // The == makes the snap a single check at tick 23. A player who is out of reach at that
        // tick is never caught by this grab.
        if (t == CLUTCH_SNAP && catchable(p)) {
            Vec3 to = new Vec3(p.m_20185_() - m_20185_(), 0.0, p.m_20189_() - m_20189_());
            double d = to.m_82553_();
            // A player within 0.6 counts as in front at any angle. Otherwise the dot product must
            // exceed 0.3, about 73 degrees either side of facing.
            boolean front = d < 0.6 || to.m_82490_(1.0 / d).m_82526_(forward(this.f_20883_)) > 0.3;
            if (d <= CLUTCH_REACH && front && Math.abs(p.m_20186_() - m_20186_()) < 2.0) {
                Jumpscare.caught(p, this);
                return;
            }
        }
        if (t >= CLUTCH_TICKS) {
            // Another grab waits 50 ticks. ventRest is left as it was.
            clutchRest = 50;
            setActorState(STALK);
        }
    }

    // ---- SINK: walk into the nearest wall and fade ----

    private void startSink(ServerLevel level, int rest) {
        emergeRest = rest;
        BlockPos floor = BlockPos.m_274561_(m_20185_(), floorY, m_20189_());
        // Walk into a wall next to the current cell or a standable neighbour, preferring the
        // wall behind its facing.
        Direction back = Direction.m_122364_(this.f_20883_).m_122424_();
        Direction pick = null;
        BlockPos stand = null;
        // This holds the current floor cell first, then each standable horizontal neighbour.
        List<BlockPos> cells = new ArrayList<>();
        cells.add(floor);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (roomAt(level, floor.m_121945_(dir))) {
                cells.add(floor.m_121945_(dir));
            }
        }
        // Cells are tried in order, the current one first, and the first cell with any wall beside
        // it wins. On that cell the wall behind the facing beats the others, which are taken in
        // horizontal-plane order.
        for (BlockPos c : cells) {
            if (wallAt(level, c.m_121945_(back))) {
                pick = back;
            } else {
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    if (wallAt(level, c.m_121945_(dir))) {
                        pick = dir;
                        break;
                    }
                }
            }
            if (pick != null) {
                stand = c;
                break;
            }
        }
        // With no wall near, it drops to SEEP where it stands. seep() then carries it along
        // without requiring it to be inside a wall.
        if (pick == null) {
            // No wall nearby: a burst of steam and it vanishes where it stands.
            level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 1.3, m_20189_(),
                    40, 0.5, 0.9, 0.5, 0.05);
            level.m_6263_(null, m_20185_(), m_20186_() + 1.5, m_20189_(), ModSounds.get("valve.sigh"),
                    SoundSource.HOSTILE, 1.0F, 0.7F);
            m_6842_(true);
            setActorState(SEEP);
            return;
        }
        wall = pick;
        sinkFrom = m_20182_();
        floorY = stand.m_123342_();
        // Y snaps to the chosen floor at once. X and Z move during the walk in sink().
        m_6034_(sinkFrom.f_82479_, floorY, sinkFrom.f_82481_);
        float yaw = pick.m_122424_().m_122435_(); // back to the wall while walking it in
        lockYaw(yaw);
        // ventYaw doubles as the held facing during SINK, because sink() locks to it every tick.
        // The vent aim it held is no longer needed once a vent or relief has ended.
        ventYaw = yaw;
        sinkTo = Vec3.m_82539_(stand);
        setActorState(SINK);
        level.m_6263_(null, m_20185_(), m_20186_() + 1.2, m_20189_(), ModSounds.get("valve.emerge"),
                SoundSource.HOSTILE, 1.0F, 0.7F + f_19796_.m_188501_() * 0.1F);
    }

    private void sink(ServerLevel level) {
        lockYaw(ventYaw);
        int t = stateTicks;
        // A straight walk over ticks 0-6: t / 6.0 runs from 0 to 1.0, ending on the centre of the
        // stand cell.
        if (t <= 6 && sinkFrom != null && sinkTo != null) {
            Vec3 at = sinkFrom.m_165921_(sinkTo, t / 6.0);
            m_6034_(at.f_82479_, floorY, at.f_82481_);
        }
        if (wall != null && t > 10 && t < SINK_TICKS - 10 && t % 3 == 0) {
            Vec3 face = wallFace(BlockPos.m_274561_(m_20185_(), floorY, m_20189_()), wall);
            level.m_8767_(ParticleTypes.f_123796_, face.f_82479_,
                    face.f_82480_ + 0.4 + f_19796_.m_188500_() * 1.8,
                    face.f_82481_, 2, 0.25, 0.3, 0.25, 0.02);
        }
        if (t >= SINK_TICKS) {
            m_6842_(true);
            if (wall != null) {
                // Back inside the wall, one cell in.
                BlockPos in = BlockPos.m_274561_(m_20185_(), floorY, m_20189_()).m_121945_(wall);
                // After the 6-tick walk the body stands on the chosen cell, so one step toward
                // wall lands in the cell that wallAt() approved.
                m_6034_(in.m_123341_() + 0.5, floorY, in.m_123343_() + 0.5);
            }
            sinkFrom = null;
            sinkTo = null;
            setActorState(SEEP);
        }
    }

    // ---- persistence ----

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only FloorY and EmergeRest persist. Cooldowns, clocks and sink points start fresh.
        tag.m_128405_("FloorY", floorY);
        tag.m_128405_("EmergeRest", emergeRest);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing FloorY leaves the unset marker, so the next AI tick derives it from the loaded
        // Y.
        floorY = tag.m_128441_("FloorY") ? tag.m_128451_("FloorY") : Integer.MIN_VALUE;
        emergeRest = tag.m_128451_("EmergeRest");
        setActorState(SEEP); // a reload always starts sunk in the wall
        m_6842_(true);
    }
}
