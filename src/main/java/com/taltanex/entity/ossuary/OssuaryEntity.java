package com.taltanex.entity.ossuary;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.world.Transfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The ossuary: a bone creature tied to one player. It waits rooted until roused, then walks
 * toward its owner one block axis at a time, can come apart and reform on the far side of a
 * wall, and strikes from close range.
 *
 * <h3>States</h3>
 *
 * <ul>
 *   <li><b>tend</b> — rooted until the player is heard, seen, or near for long enough.
 *   <li><b>watch</b> — turns toward the player before moving.
 *   <li><b>rake</b> — walks toward the player along block axes.
 *   <li><b>reach</b> — close and in view: a timed strike.
 *   <li><b>collapse</b> — comes apart, with sound and particles where it will reform.
 *   <li><b>reform</b> — rises again at the new spot and goes back to watching.
 * </ul>
 *
 * <p>Player hits stagger it; the fourth one makes it come apart where it stands.
 */
public class OssuaryEntity extends UsActor {

    public static final int TEND = 0, WATCH = 1, RAKE = 2, REACH = 3,
            COLLAPSE = 4, REFORM = 5;

    private static final String[] ACTIONS = {"notice"};

    /** Walking speed while raking. */
    private static final double SPEED = 0.07;

    private static final double HEAR = 8, SEE = 24, ROUSE = 48;
    /** A reach starts inside REACH_FROM; the strike lands inside REACH_HITS. */
    private static final double REACH_FROM = 2.7, REACH_HITS = 3.4;
    /** Leash distance to its owner, and the range within which it may pass through walls. */
    private static final double FAR = 96, THROUGH = 22;

    private static final int STRIKE_AT = 26;
    private static final int REACH_LEN = 52;
    private static final int COLLAPSE_LEN = 56;
    private static final int REFORM_LEN = 68;

    private static final int THROUGH_REST = 220;
    private static final int FORGET = 6000;

    /** The axis direction the rake currently walks along. */
    @Nullable
    private Direction heading;

    @Nullable
    private Vec3 phaseTo;
    private int decideIn, watchFor;

    private int phaseRest = 100, reachRest;

    private int unseenFor;
    private int hits;
    private int stagger;
    private boolean struck;

    public OssuaryEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22279_, 0.16).m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {
        // No goals; all behaviour runs from the tick.
    }

    @Override
    protected String animPrefix() {
        return "ossuary";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 6.0F;
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        var main = new software.bernie.geckolib.core.animation.AnimationController<UsActor>(this, "main", 10,
                state -> {
                    state.getController().setAnimationSpeed(1.0);
                    return state.setAndContinue(animation(state));
                });
        main.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(main);

        var action = new software.bernie.geckolib.core.animation.AnimationController<UsActor>(this,
                "action", 0, state -> software.bernie.geckolib.core.object.PlayState.STOP);
        for (String name : actions()) {
            action.triggerableAnim(name, once(name));
        }
        action.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(action);
    }

    private void keyframeSound(String id) {
        var key = net.minecraft.resources.ResourceLocation.m_135820_(id);
        SoundEvent sound = key == null ? null : net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS.getValue(key);
        if (sound != null && !m_20145_()) {
            m_9236_().m_7785_(m_20185_(), m_20188_(), m_20189_(), sound,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.94F + f_19796_.m_188501_() * 0.12F, false);
        }
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case WATCH -> loop("watch");
            case RAKE -> loop("walk");
            case REACH -> hold("reach");
            case COLLAPSE -> hold("collapse");
            case REFORM -> thenLoop("reform", "watch");
            default -> loop("idle");
        };
    }

    // ----- Not pushed, no fall damage, no ambient sound. ---------------------

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(net.minecraft.world.entity.Entity entity) {
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_142535_(float distance, float mult, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    /**
     * Only damage that bypasses invulnerability gets through. Anything else rattles it, and
     * a player's hit rouses, staggers or finally collapses it.
     */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Damage tagged to bypass invulnerability goes through the normal path, so it can still be
        // killed by it. All other damage always returns false and never lowers health.
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // A 10-tick cooldown after each handled hit, so multiple hits in one swing count as one
        // toward the four-hit collapse.
        if (!(m_9236_() instanceof ServerLevel serverLevel) || f_19802_ > 0) {
            return false;
        }
        f_19802_ = 10;

        m_5496_(ModSounds.get("ossuary.rattle"), 0.7F, 1.15F + f_19796_.m_188501_() * 0.2F);
        serverLevel.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.f_123794_,
                net.minecraft.world.level.block.Blocks.f_50453_.m_49966_()),
                m_20185_(), m_20186_() + 1.6, m_20189_(), 8, 0.3, 0.5, 0.3, 0.05);

        if (source.m_7639_() instanceof net.minecraft.world.entity.player.Player) {
            switch (actorState()) {
                case TEND -> rouse(serverLevel);
                case WATCH, RAKE -> {
                    // The fourth hit makes it come apart where it stands; earlier ones stagger it.
                    if (++hits >= 4) {
                        hits = 0;
                        fallApart(serverLevel, m_20182_());
                    } else {
                        // Stagger counts down only inside raking. A stagger set while watching
                        // carries into the next rake.
                        stagger = 14;
                    }
                }
                default -> {
                }
            }
        }
        return false;
    }

    // ----- Spawning. ---------------------------------------------------------

    /**
     * Tries to place one beside a wall, out of the owner's sight. Fails if the owner is a
     * spectator, already has one nearby, or no spot fits.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) {
            return false;
        }
        // At most one per owner within 128 blocks. A second ossuary is not spawned while one is
        // near.
        if (!level.m_6443_(OssuaryEntity.class, owner.m_20191_().m_82400_(128),
                candidate -> owner.m_20148_().equals(candidate.ownerId())).isEmpty()) {
            return false;
        }

        // Random points on a ring 16 to 40 blocks out; the first thirty tries want a bone-block wall.
        for (int attempt = 0; attempt < 40; attempt++) {
            // The last ten tries accept any solid two-high wall.
            boolean boneOnly = attempt < 30;
            double angle = r.m_188500_() * Math.PI * 2;
            double dist = 16 + r.m_188500_() * 24;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(angle) * dist);

            // Footing within a few blocks of the player's height, with headroom.
            BlockPos at = null;
            int base = Mth.m_14107_(owner.m_20186_());
            // The nearest heights are tried first, alternating above and below.
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                BlockPos candidate = new BlockPos(x, base + dy, z);
                if (Transfer.standable(level, candidate)
                        && open(level, candidate.m_6630_(2))) {
                    at = candidate;
                    break;
                }
            }
            if (at == null) {
                continue;
            }
            // It stands next to a two-high wall, facing it.
            Direction face = null;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                if (hedge(level, at.m_121945_(dir), boneOnly)) {
                    face = dir;
                    break;
                }
            }
            if (face == null) {
                continue;
            }

            Vec3 spot = Vec3.m_82539_(at);
            // Not too close, and not where the player can see it.
            if (horizontal(spot, owner.m_20182_()) < 16) {
                continue;
            }
            if (!visibleFrom(level, owner, spot)) {
                OssuaryEntity ossuary = ModEntities.OSSUARY.get().m_20615_(level);
                // If creation fails it gives up without further attempts.
                if (ossuary == null) {
                    return false;
                }
                float yaw = face.m_122435_();
                ossuary.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
                // It faces the wall it spawned against, so the player finds it turned away.
                ossuary.lockYaw(yaw);
                ossuary.setOwner(owner);
                ossuary.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
                ossuary.setActorState(TEND);
                level.m_7967_(ossuary);
                return true;
            }
        }
        return false;
    }

    /** Two solid blocks stacked; with {@code boneOnly}, the lower one must be a bone block. */
    private static boolean hedge(ServerLevel level, BlockPos p, boolean boneOnly) {
        if (!solid(level, p) || !solid(level, p.m_7494_())) {
            return false;
        }
        BlockState blockState = level.m_8055_(p);
        return !boneOnly || blockState.m_60713_(net.minecraft.world.level.block.Blocks.f_50453_);
    }

    private static boolean solid(ServerLevel level, BlockPos p) {
        return !level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    private static boolean open(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    private static boolean visibleFrom(ServerLevel level, ServerPlayer player, Vec3 at) {
        // Checked at several heights, not just one.
        Vec3 eye = player.m_146892_();
        // Rays go to three heights so that a wall hiding only its feet or head still counts as
        // seen. Any one clear ray makes it visible.
        for (double height : new double[]{0.4, 1.4, 2.6}) {
            Vec3 mid = at.m_82520_(0, height, 0);
            if (level.m_45547_(new net.minecraft.world.level.ClipContext(eye, mid,
                    net.minecraft.world.level.ClipContext.Block.VISUAL,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player))
                    .m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    // ----- Tick. -------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ServerPlayer p = ownerPlayer();
        // It is removed rather than kept waiting if the owner is gone, dead or in another level,
        // or more than 96 blocks away (squared distance compared with 96 * 96, matching FAR).
        if (p == null || p.m_213877_() || p.m_9236_() != level || m_20280_(p) > 96 * 96) {
            m_146870_();
            return;
        }

        // The sight check runs once a second, so unseenFor grows 20 at a time. FORGET of 6000 is
        // five minutes of ticks.
        if (f_19797_ % 20 == 0) {
            if (seenBy(p, 48.0, 0.55)) {
                unseenFor = 0;
            } else {
                unseenFor += 20;
            }

            // Unseen for long enough and not mid-action: it goes away.
            if (unseenFor > FORGET
                    && (actorState() == TEND || actorState() == WATCH || actorState() == RAKE)) {
                m_146870_();
                return;
            }
        }

        if (phaseRest > 0) {
            phaseRest--;
        }
        if (reachRest > 0) {
            reachRest--;
        }

        // Horizontal motion is cleared every tick except during an unstaggered rake, so only the
        // rake moves it. Knockback and drift are stopped at the next tick.
        if (actorState() != RAKE || stagger > 0) {
            halt();
        }

        switch (actorState()) {
            case TEND -> tending(level, p);
            case WATCH -> watching(level, p);
            case RAKE -> raking(level, p);
            case REACH -> reaching(level, p);
            case COLLAPSE -> collapsing(level, p);
            case REFORM -> reforming(level, p);
            default -> tending(level, p);
        }
    }

    /** Stops horizontal motion, keeping the vertical. */
    private void halt() {
        Vec3 v = m_20184_();
        m_20334_(0, v.f_82480_, 0);
    }

    /** Rooted until the player is heard, seen, or has been near for long enough. */
    private void tending(ServerLevel level, ServerPlayer p) {
        // Checked only every tenth tick, so tending may overrun 1200 ticks by up to 9.
        if (!catchable(p) || f_19797_ % 10 != 0) {
            return;
        }
        double d = m_20270_(p);
        // && binds tighter than ||, so this means: near enough to hear, or within SEE and in
        // sight, or tending for over 1200 ticks and within ROUSE.
        if (d < HEAR || d < SEE && canSeePlayer(p, SEE)
                || stateTicks > 1200 && d < ROUSE) {
            rouse(level);
        }
    }

    /** Wakes and starts watching. */
    private void rouse(ServerLevel level) {
        setActorState(WATCH);
        // It watches 50 ticks after being roused, 80 after losing a catchable player mid-rake, 24
        // after a reach, 16 after a reform and 20 after loading.
        watchFor = 50;
        action("notice");
    }

    /**
     * Turns toward the player; reaches if close enough, otherwise starts raking once the
     * watch time is up.
     */
    private void watching(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), 3.0F);
        if (!catchable(p)) {
            return;
        }

        if (closeEnough(p)) {
            startReach(level, p);
            return;
        }
        if (stateTicks >= watchFor) {
            heading = null;
            decideIn = 0;
            setActorState(RAKE);
        }
    }

    /** Close, about level, in view, and the reach rested. */
    private boolean closeEnough(ServerPlayer p) {
        // The reach is allowed inside REACH_FROM (2.7), but the hit lands out to REACH_HITS (3.4),
        // so a player backing off a little is still caught.
        return reachRest <= 0
                && horizontal(m_20182_(), p.m_20182_()) < REACH_FROM
                && Math.abs(p.m_20186_() - m_20186_()) < 2
                && canSeePlayer(p, 4.2);
    }

    // ----- Rake: walks along one block axis at a time. -----------------------

    /**
     * Walks toward the player along a chosen axis heading, re-deciding on a timer or when
     * blocked.
     */
    private void raking(ServerLevel level, ServerPlayer p) {
        if (!catchable(p)) {
            setActorState(WATCH);
            // An uncatchable player (dead, creative, spectator or transferring) sends it back to
            // watching, with no rake.
            watchFor = 80;
            return;
        }
        if (stagger > 0) {
            stagger--;
            return;
        }

        if (closeEnough(p)) {
            startReach(level, p);
            return;
        }

        // Re-decide when there is no heading or the timer runs out.
        if (heading == null || --decideIn <= 0) {
            decide(level, p);
        }

        // The state is checked again because decide may have started a collapse.
        if (actorState() == RAKE && heading != null) {
            float want = heading.m_122435_();
            float yaw = Mth.m_14148_(m_146908_(), want, 6.0F);
            m_146922_(yaw);
            f_20883_ = yaw;
            f_20885_ = yaw;

            // Finish turning before moving.
            if (Math.abs(Mth.m_14177_(want - yaw)) > 8) {
                halt();
                return;
            }
            // Blocked ahead: stop and pick again.
            if (!clearAhead(heading, 0.5)) {
                halt();
                decide(level, p);
                return;
            }

            Vec3 v = m_20184_();
            m_20334_(heading.m_122429_() * SPEED, v.f_82480_, heading.m_122431_() * SPEED);

            // Drawn level with the player on this axis while still off to the side: re-decide.
            double dx = p.m_20185_() - m_20185_(), dz = p.m_20189_() - m_20189_();
            // Along is the signed progress still left on the heading's axis. Across is the offset
            // on the other axis, and its sign does not matter.
            double along = heading.m_122429_() * dx + heading.m_122431_() * dz;
            double across = heading.m_122434_() == Direction.Axis.X ? dz : dx;
            // If the player is behind or level on this axis (along < 0.4) but still more than 1.2
            // blocks off to the side, this axis has nothing left to give. Forcing decideIn to 1
            // makes the next tick pick the other axis.
            if (along < 0.4 && Math.abs(across) > 1.2) {
                decideIn = Math.min(decideIn, 1);
            }
            return;
        }

        halt();
    }

    /** Picks the next axis heading from the offset to the player. */
    private void decide(ServerLevel level, ServerPlayer p) {
        // The default timer applies to the axis picks above. The fallback paths below set their
        // own.
        decideIn = 60;

        double dx = p.m_20185_() - m_20185_(), dz = p.m_20189_() - m_20189_();
        Direction ex = dx > 0 ? Direction.EAST : Direction.WEST;
        Direction ez = dz > 0 ? Direction.SOUTH : Direction.NORTH;
        boolean xFirst = Math.abs(dx) >= Math.abs(dz);
        Direction first = xFirst ? ex : ez;
        Direction second = xFirst ? ez : ex;
        double firstAmt = Math.max(Math.abs(dx), Math.abs(dz));
        double secondAmt = Math.min(Math.abs(dx), Math.abs(dz));

        // The axis with the larger gap first, then the other.
        if (firstAmt > 0.8 && clearAhead(first, 1.0)) {
            heading = first;
            return;
        }
        if (secondAmt > 0.8 && clearAhead(second, 1.0)) {
            heading = second;
            return;
        }

        // Walled off: pass through the wall if that brings it closer.
        if (phaseRest <= 0 && horizontal(m_20182_(), p.m_20182_()) < THROUGH) {
            Vec3 to = through(level, first, p);
            if (to == null && secondAmt > 0.8) {
                to = through(level, second, p);
            }
            if (to != null) {
                fallApart(level, to);
                return;
            }
        }

        // Otherwise any open way, turning back only if nothing else is open.
        Direction back = heading == null ? null : heading.m_122424_();
        List<Direction> ways = new ArrayList<>();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (dir != back && clearAhead(dir, 1.0)) {
                ways.add(dir);
            }
        }
        if (ways.isEmpty() && back != null && clearAhead(back, 1.0)) {
            ways.add(back);
        }
        if (ways.isEmpty()) {
            // Nowhere open: stand and decide again shortly.
            heading = null;
            decideIn = 20;
            return;
        }
        // The way starts as a random open one. In 70% of calls it is replaced by the way with the
        // largest dot product toward the player. The strict > keeps the first way on a tie.
        Direction best = ways.get(f_19796_.m_188503_(ways.size()));
        // Most of the time take the way that heads most toward the player.
        if (f_19796_.m_188501_() < 0.7F) {
            double score = -1e9;
            for (Direction dir : ways) {
                double dot = dir.m_122429_() * dx + dir.m_122431_() * dz;
                if (dot > score) {
                    score = dot;
                    best = dir;
                }
            }
        }
        heading = best;
        // After a normal pick it keeps the heading for 40 to 99 ticks before deciding again.
        decideIn = 40 + f_19796_.m_188503_(60);
    }

    /** Whether the hitbox, moved {@code dist} blocks toward {@code dir}, is free of collisions. */
    private boolean clearAhead(Direction dir, double dist) {
        net.minecraft.world.phys.AABB box = m_20191_().m_82386_(
                dir.m_122429_() * dist, 0.05, dir.m_122431_() * dist);
        return m_9236_().m_45756_(this, box);
    }

    /**
     * A stand point two or three blocks through a two-high wall on {@code dir}, if it is at
     * least a block and a half nearer the player.
     */
    @Nullable
    private Vec3 through(ServerLevel level, Direction dir, ServerPlayer p) {
        BlockPos at = m_20183_();
        BlockPos wall = at.m_121945_(dir);
        if (!solid(level, wall) || !solid(level, wall.m_7494_())) {
            return null; // Not a two-high wall.
        }
        // Spots two and three blocks out, with footing up to one block above or below.
        for (int k = 2; k <= 3; k++) {
            BlockPos c = at.m_5484_(dir, k);
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos standOn = c.m_6630_(dy);
                if (Transfer.standable(level, standOn) && open(level, standOn.m_6630_(2))) {
                    Vec3 v = Vec3.m_82539_(standOn);
                    // A spot through the wall is only worth it if it saves at least 1.5 blocks of
                    // horizontal distance. Otherwise it returns null at once and does not look
                    // farther along.
                    return horizontal(v, p.m_20182_()) < horizontal(m_20182_(), p.m_20182_()) - 1.5
                            ? v : null;
                }
            }
            // If column k is not solid but has no footing, it gives up. A solid column lets the
            // search go on to k = 3, for a wall that is two thick.
            if (!solid(level, c)) {
                return null; // An open gap with no footing.
            }
        }
        return null;
    }

    /** Comes apart, to reform at {@code to}. */
    private void fallApart(ServerLevel level, Vec3 to) {
        phaseTo = to;
        heading = null;
        setActorState(COLLAPSE);
        halt();
    }

    private void collapsing(ServerLevel level, ServerPlayer p) {
        // With no target set, it reforms where it stands, which is the case for the fourth-hit
        // collapse.
        Vec3 to = phaseTo == null ? m_20182_() : phaseTo;

        // The sound plays once on tick 18. Particles follow every 4 ticks until COLLAPSE_LEN.
        if (stateTicks == 18) {
            // Sound and particles at the spot where it will reform.
            level.m_6263_(null, to.f_82479_, to.f_82480_ + 0.3, to.f_82481_,
                    ModSounds.get("ossuary.gather"), net.minecraft.sounds.SoundSource.HOSTILE,
                    1.0F, 0.92F + f_19796_.m_188501_() * 0.12F);
        }
        if (stateTicks > 18 && stateTicks % 4 == 0) {
            level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.f_123794_,
                    net.minecraft.world.level.block.Blocks.f_50453_.m_49966_()),
                    to.f_82479_, to.f_82480_ + 0.15, to.f_82481_, 3, 0.35, 0.05, 0.35, 0.02);
        }

        if (stateTicks < COLLAPSE_LEN) {
            return;
        }

        // The yaw comes from atan2 of the z and x offsets, turned to degrees, less 90 so that it
        // matches the heading convention used by lookX and lookZ. For example, a player due south
        // (+z) gives 90 degrees from atan2 and a yaw of 0.
        float yaw = (float) (Mth.m_14136_(p.m_20189_() - to.f_82481_, p.m_20185_() - to.f_82479_)
                * 57.2957763671875) - 90.0F;
        m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, yaw, 0);
        lockYaw(yaw);
        // Fall distance is cleared so that the jump to a new spot does not count as a fall.
        f_19789_ = 0;
        phaseTo = null;
        // Set on every reform, including one in place after four hits.
        phaseRest = THROUGH_REST;
        setActorState(REFORM);
    }

    /** Rises again at the new spot, then goes back to watching. */
    private void reforming(ServerLevel level, ServerPlayer p) {
        // Turns toward the player only near the end of the reform.
        if (stateTicks > REFORM_LEN - 22) {
            faceTowards(p.m_20182_(), 2.0F);
        }

        // Bone dust while it gathers.
        if (stateTicks < 40 && stateTicks % 5 == 0) {
            level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.f_123794_,
                    net.minecraft.world.level.block.Blocks.f_50453_.m_49966_()),
                    m_20185_(), m_20186_() + 0.3, m_20189_(), 2, 0.4, 0.1, 0.4, 0.02);
        }
        if (stateTicks >= REFORM_LEN) {
            setActorState(WATCH);
            watchFor = 16; // already looking at you.
        }
    }

    // ----- The reach. --------------------------------------------------------

    private void startReach(ServerLevel level, ServerPlayer p) {
        float yaw = (float) (Mth.m_14136_(p.m_20189_() - m_20189_(), p.m_20185_() - m_20185_())
                * 57.2957763671875) - 90.0F;
        lockYaw(yaw);
        struck = false;
        setActorState(REACH);
    }

    private void reaching(ServerLevel level, ServerPlayer p) {
        // It stops turning 12 ticks before the strike, so the swing direction is fixed and can be
        // dodged sideways.
        if (stateTicks < STRIKE_AT - 12) {
            faceTowards(p.m_20182_(), 2.0F);
        }

        // The struck flag makes the strike land at most once per reach, even if stateTicks passes
        // STRIKE_AT over several ticks.
        if (!struck && stateTicks >= STRIKE_AT) {
            struck = true;
            level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.f_123794_,
                    net.minecraft.world.level.block.Blocks.f_152497_.m_49966_()),
                    m_20185_() + lookX(2.6), m_20186_() + 0.1, m_20189_() + lookZ(2.6),
                    10, 0.5, 0.05, 0.5, 0.05);

            if (catchable(p) && inSwing(p)) {
                level.m_6263_(null, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
                        ModSounds.get("ossuary.catch"), net.minecraft.sounds.SoundSource.HOSTILE,
                        1.0F, 1.0F);
                UsDamage.hurt(p, UsDamage.RAKED, 5.0F, this);
                if (p.m_6084_()) {
                    Jumpscare.caught(p, this);
                }
                // On a hit it returns early. The reach still ends on a later tick at REACH_LEN.
                return;
            }
        }

        if (stateTicks >= REACH_LEN) {
            // A 40-tick rest before the next reach can start.
            reachRest = 40;
            setActorState(WATCH);
            watchFor = 24; // not tireless.
        }
    }

    /** The player still in front of it, and still close enough. */
    private boolean inSwing(ServerPlayer p) {
        Vec3 to = new Vec3(p.m_20185_() - m_20185_(), 0, p.m_20189_() - m_20189_());
        double dist = to.m_82553_();
        if (dist > REACH_HITS || Math.abs(p.m_20186_() - m_20186_()) > 2.2) {
            return false;
        }
        // A sweep does not catch things behind it.
        if (dist > 0.8) {
            // This is the cosine of the angle between its facing and the player. Below 0.45 (about
            // 63 degrees either side) the swing misses. Within 0.8 blocks the angle is skipped,
            // because a tiny offset gives an unstable direction.
            double dot = (to.f_82479_ * lookX(1) + to.f_82481_ * lookZ(1)) / dist;
            if (dot < 0.45) {
                return false;
            }
        }
        // And not through a wall.
        return hasClearLine(m_146892_(), p.m_146892_())
                || hasClearLine(m_20182_().m_82520_(0, 0.6, 0), p.m_20182_().m_82520_(0, 0.6, 0));
    }

    private double lookX(double dist) {
        // A yaw of 0 looks toward +z, so x is the negated sine and z is the cosine. At a yaw of
        // 90, lookX(1) is -1 and lookZ(1) is 0.
        return -Mth.m_14031_(m_146908_() * 0.017453292F) * dist;
    }

    private double lookZ(double dist) {
        return Mth.m_14089_(m_146908_() * 0.017453292F) * dist;
    }

    // ----- Plumbing. ---------------------------------------------------------

    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
    }

    private static double horizontal(Vec3 from, Vec3 to) {
        double dx = from.f_82479_ - to.f_82479_, dz = from.f_82481_ - to.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("UnseenFor", unseenFor);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        unseenFor = tag.m_128451_("UnseenFor");
        // Mid-action states are not resumed after loading; it comes back watching.
        int s = actorState();
        // Only unseenFor is saved here. Phase target, strike flag and timers are not, so
        // mid-action states are reset to watching.
        if (s == REACH || s == COLLAPSE || s == REFORM) {
            setActorState(WATCH);
            watchFor = 20;
        }
    }
}
