package com.taltanex.entity.next;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A queue-ticket stalker. It waits behind a hatch in a wall, hands its owner a ticket number and
 * calls out the numbers being served over a tannoy. When the owner's number comes up it climbs out
 * of the wall and comes to collect them; if it loses them it issues a new ticket and hides again.
 */
public class NextEntity extends UsActor {

    // Actor state indices.
    public static final int WAIT = 0, OPEN = 1, SHUT = 2, CALL = 3, EMERGE = 4, COLLECT = 5,
            REACH = 6, LOST = 7, THROUGH = 8;

    private static final double WATCHED = 0.72, UNWATCHED = 1.0; // seek speed scale
    private static final double REACH_START = 2.4, REACH_HIT = 2.9; // horizontal range, blocks
    private static final int CALL_TICKS = 112;   // call length before it climbs out
    private static final int EMERGE_TICKS = 68;  // full emerge length
    private static final int SLIDE_FROM = 28;    // emerge tick the slide out starts
    private static final int SLIDE_TO = 60;      // emerge tick the slide out ends
    private static final int REACH_TICKS = 38;   // full reach length
    private static final int STRIKE_FROM = 21;   // first reach tick that can catch
    private static final int STRIKE_TO = 26;     // last reach tick that can catch
    // Length of a walk through a wall block when the path is blocked.
    private static final int THROUGH_TICKS = 40;
    private static final int FORGET = 6000;      // 5 min unwatched = forgotten

    @Nullable private BlockPos wall;      // wall block the hatch sits in
    private Direction facing = Direction.NORTH; // direction the hatch opens into
    private boolean inWall;
    private Vec3 slideFrom = Vec3.ZERO, slideTo = Vec3.ZERO;
    private int mine, serving, nextCall = 400, unseen, lostSight, openAt = 80, atHatch;

    public NextEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setMaxUpStep(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    // --- UsActor contract ---
    @Override protected String animPrefix() { return "next"; }
    @Override protected float maxBodyTurn() { return 4f; }
    @Override protected int headLagTicks() { return 4; }
    @Override protected double strideBlocksPerSecond() { return 2.39; }
    @Override protected double renderReach() { return 80.0; }
    @Override protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case WAIT -> loop("hatch_idle");
            case OPEN -> thenLoop("hatch_open", "hatch_wait");
            case SHUT -> hold("hatch_close");
            case CALL -> thenLoop("call", "beckon");
            case EMERGE -> hold("emerge"); // the root slide carries it out
            case REACH -> hold("collect");
            case LOST -> thenLoop("lost", "idle");
            default -> {
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("walk");
                }
                yield loop("idle");
            }
        };
    }

    private boolean hatchState() {
        int s = actorState();
        return s == WAIT || s == OPEN || s == SHUT || s == CALL;
    }

    // --- physics: while passing through walls it ignores pushes, suffocation and movement ---
    @Override public boolean isPushable() { return false; }
    /**
     * While noPhysics is set (in the wall or walking through one) it neither pushes nor is pushed,
     * so the scripted setPos slides are not disturbed.
     */
    @Override public void push(Entity e) { if (!noPhysics) super.push(e); }
    @Override public boolean isInWall() { return !noPhysics && super.isInWall(); }
    /**
     * Skipping travel while noPhysics is set keeps navigation and gravity from moving it during a
     * scripted slide.
     */
    @Override public void travel(Vec3 v) { if (noPhysics) return; super.travel(v); }
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        // Hitting it while it waits in its hatch moves the queue up to just before the owner's
        // ticket and shuts the hatch.
        if (!this.level().isClientSide() && source.getEntity() instanceof ServerPlayer pl
                && pl.getUUID().equals(ownerId()) && hatchState() && actorState() != CALL
                && serving < mine - 1) {
            // With serving one below mine, the next advance of the queue (in about 3 seconds)
            // reaches the owner's number and calls it.
            serving = mine - 1;
            nextCall = 60;
            pl.displayClientMessage(Component.literal("No pushing in.")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
            setActorState(SHUT);
        }
        // Every damage source other than BYPASSES_INVULNERABILITY is swallowed, so players cannot
        // kill it in normal play.
        return false;
    }

    @Override
    public boolean seenBy(Player player, double maxDist, double minDot) {
        // In the wall only its hatch can be seen.
        if (inWall && wall != null) return windowSeen(player, wall, facing, maxDist, minDot);
        return super.seenBy(player, maxDist, minDot);
    }

    // --- spawn ---

    /** Places it in a hidden hatch near the owner and hands out a ticket. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.isSpectator()) return false;
        // At most one per owner within 96 blocks, which is also the range at which it discards
        // itself.
        if (!level.getEntitiesOfClass(NextEntity.class, owner.getBoundingBox().inflate(96),
                e -> owner.getUUID().equals(e.ownerId())).isEmpty()) return false;
        Hatch h = findHatch(level, owner, r, 16, 40, true);
        if (h == null) return false;
        NextEntity e = ModEntities.NEXT.get().create(level);
        if (e == null) return false;
        e.setOwner(owner);
        e.enter(h);
        e.finalizeSpawn(level, level.getCurrentDifficultyAt(h.wall), MobSpawnType.EVENT, null, null);
        e.mine = 20 + r.nextInt(70);
        // Example: mine 50 gives serving 45 or 46, so four or five queue advances, roughly 20 to
        // 40 seconds, before the call.
        e.serving = e.mine - 4 - r.nextInt(2);   // it is nearly your turn
        e.nextCall = 300 + r.nextInt(160);
        level.addFreshEntity(e);
        tannoy(level, owner, "next.tannoy", 1f);
        owner.displayClientMessage(Component.literal("Your ticket: ")
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(Integer.toString(e.mine)).withStyle(ChatFormatting.GRAY)), true);
        Notes.writeQuietly(owner, LedgerData.of(owner), "Subject was given ticket " + e.mine + ". Now serving " + e.serving + ".");
        return true;
    }

    private record Hatch(BlockPos wall, Direction facing) {}

    /** Finds a solid wall near the player, mostly in the direction they look, with room to step
     * out in front of it and, if asked, out of the player's sight. */
    @Nullable
    private static Hatch findHatch(ServerLevel level, ServerPlayer p, RandomSource r, double dmin, double dmax, boolean behindOnly) {
        Vec3 fwd = p.getViewVector(1f).multiply(1, 0, 1);
        // When the player looks straight up or down there is no horizontal heading, so a random
        // one is used.
        double base = fwd.lengthSqr() < 1.0E-4 ? r.nextDouble() * Math.PI * 2
                : Math.atan2(fwd.z, fwd.x);
        for (int i = 0; i < 24; i++) {
            // 65% of tries are within about ±97° (±1.7 rad) of the view direction; the rest are in
            // any direction.
            double a = r.nextFloat() < 0.65f
                    ? base + (r.nextDouble() - 0.5) * 3.4
                    : r.nextDouble() * Math.PI * 2;
            double d = dmin + r.nextDouble() * (dmax - dmin);
            int x = Mth.floor(p.getX() + Math.cos(a) * d), z = Mth.floor(p.getZ() + Math.sin(a) * d);
            BlockPos floor = null;
            // Probe the player's level and one above and below for a standable spot.
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos candidate = new BlockPos(x, Mth.floor(p.getY()) + dy, z);
                if (Transfer.standable(level, candidate)) { floor = candidate; break; }
            }
            if (floor == null) continue;
            int first = r.nextInt(4);
            // Each of the four horizontal directions is tried from a random start; the first
            // column not clear at foot and head height within five blocks is the only candidate
            // wall in that direction.
            for (int k = 0; k < 4; k++) { // first blocked column within five steps is the wall
                Direction step = Direction.from2DDataValue((first + k) & 3);
                BlockPos b = floor;
                for (int n = 1; n <= 5; n++) {
                    b = b.relative(step);
                    if (clear(level, b) && clear(level, b.above())) continue;
                    Direction f = step.getOpposite();
                    Vec3 toP = p.position().subtract(Vec3.atBottomCenterOf(b));
                    // the player must be more than two blocks out in front of the wall
                    if (toP.x * f.getStepX() + toP.z * f.getStepZ() > 2.0 && hatchWall(level, b, f)
                            && (!behindOnly || !windowSeen(p, b, f, 72, 0.50))) return new Hatch(b, f);
                    break;
                }
            }
        }
        return null;
    }

    /** A 3 wide, 4 tall solid face with a standable, open spot in front of it. */
    private static boolean hatchWall(ServerLevel level, BlockPos w, Direction f) {
        Direction lat = f.getClockWise();
        for (int i = -1; i <= 1; i++) {
            for (int h = 0; h <= 3; h++) {
                BlockPos b = w.relative(lat, i).above(h);
                // Unloaded chunks count as failure so the search never loads chunks.
                if (!level.hasChunkAt(b)
                        || !level.getBlockState(b).isSolidRender(level, b)) return false;
            }
        }
        // The front spot needs room for a 4-block-tall body: standable floor plus clear third and
        // fourth blocks, with the side columns clear at heights 1 and 2.
        BlockPos front = w.relative(f);
        if (!Transfer.standable(level, front) || !clear(level, front.above(2))
                || !clear(level, front.above(3))) return false;
        for (int i = -1; i <= 1; i += 2) {
            for (int h = 1; h <= 2; h++) {
                if (!clear(level, front.relative(lat, i).above(h))) return false;
            }
        }
        return true;
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.hasChunkAt(p) && level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getFluidState(p).isEmpty();
    }

    /** The hatch opening: just in front of the wall face, 2.2 blocks above the wall block. */
    private static Vec3 window(BlockPos w, Direction f) {
        return new Vec3(w.getX() + 0.5 + f.getStepX() * 0.85,
                w.getY() + 2.2,
                w.getZ() + 0.5 + f.getStepZ() * 0.85);
    }

    /** Looking at the hatch with a clear line to it, its top or its bottom. */
    private static boolean windowSeen(Player p, BlockPos w, Direction f, double maxDist, double minDot) {
        Vec3 eye = p.getEyePosition();
        Vec3 a = window(w, f);
        Vec3 to = a.subtract(eye);
        double d = to.length();
        // Below 1.0E-3 the direction cannot be normalised without dividing by near zero.
        if (d > maxDist || d < 1.0E-3) return false;
        if (p.getViewVector(1f).dot(to.scale(1.0 / d)) < minDot) return false;
        // Three rays (the opening, 0.8 above, 0.7 below) so a partly blocked view still counts as
        // seen.
        return line(p, eye, a) || line(p, eye, a.add(0, 0.80, 0))
                || line(p, eye, a.add(0, -0.70, 0));
    }

    private static boolean line(Player p, Vec3 from, Vec3 to) {
        return p.level().clip(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS;
    }

    // --- state ---

    private void enter(Hatch h) {
        wall = h.wall;
        facing = h.facing;
        inWall = true;
        this.noPhysics = true;
        this.setNoGravity(true);
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        float yaw = h.facing.toYRot();
        // It stands inside the wall block itself; noPhysics and no gravity keep it from being
        // pushed out or suffocating.
        this.moveTo(h.wall.getX() + 0.5, h.wall.getY(), h.wall.getZ() + 0.5, yaw, 0f);
        lockYaw(yaw);
        unseen = 0;
        atHatch = 0;
        openAt = 50 + this.random.nextInt(90);
        setActorState(WAIT);
    }

    private void leaveWall() {
        inWall = false;
        this.noPhysics = false;
        this.setNoGravity(false);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) return;
        // Only in the first few ticks and only without an owner, to adopt the nearest player
        // within 32 blocks.
        if (ownerId() == null && tickCount < 5) {
            Player guess = level.getNearestPlayer(this, 32);
            if (guess != null) setOwner(guess);
        }
        ServerPlayer p = ownerPlayer();
        // Any loss of the owner discards it rather than leaving it idle.
        if (p == null || p.isRemoved() || p.level() != level || this.distanceToSqr(p) > 96 * 96) {
            this.discard();
            return;
        }
        // mine 0 means no ticket was set, as after a spawn outside trySpawn; serving starts four
        // numbers short.
        if (mine == 0) { // no ticket yet
            mine = 20 + this.random.nextInt(70);
            serving = mine - 4;
        }
        if (!inWall && hatchState()) setActorState(LOST);   // hatch states need a wall

        if (tickCount % 4 == 0) watch(p);
        // Forgetting never interrupts a chase or a reach.
        if (unseen > FORGET && actorState() != COLLECT && actorState() != REACH) {
            this.discard(); // forgotten
            return;
        }

        switch (actorState()) {
            case WAIT, OPEN, SHUT -> atWindow(level, p);
            case CALL -> calling(level, p);
            case EMERGE -> emerging(level, p);
            case COLLECT -> collecting(level, p);
            case REACH -> reaching(level, p);
            case LOST -> lost(level, p);
            case THROUGH -> through(level, p);
            default -> {}
        }
    }

    private void watch(ServerPlayer p) {
        unseen = seenBy(p, 64, 0.55) ? 0 : unseen + 4;
    }

    private void hold() {
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        if (wall != null) {
            float yaw = facing.toYRot();
            // Held back to the wall block every tick so nothing drifts it out of the hatch.
            this.setPos(wall.getX() + 0.5, wall.getY(), wall.getZ() + 0.5);
            lockYaw(yaw);
        }
    }

    private void atWindow(ServerLevel level, ServerPlayer p) {
        hold();
        atHatch++;
        int s = actorState();
        double near = window(wall, facing).distanceTo(p.getEyePosition());

        // The hatch opens after a while when the player is in range and shuts when they come close.
        if (s == WAIT && stateTicks >= openAt && near < 30) setActorState(OPEN);
        else if (s == OPEN && near < 2.6) setActorState(SHUT);
        else if (s == SHUT && stateTicks >= 100 && near > 4) setActorState(WAIT);

        // The queue advances on its own timer.
        if (--nextCall <= 0) {
            serving++;
            nextCall = 320 + this.random.nextInt(160);
            // Clamping at mine means serving never overshoots the ticket, so the "That is you."
            // board always shows the owner's own number.
            if (serving >= mine) {
                serving = mine;
                called(level, p);
                return;
            }
            tannoy(level, p, "next.tannoy", 1f);
            board(p, false);
        }

        // Move to another hidden hatch when it has waited long or the player is far away.
        boolean restless = (atHatch >= 300 && unseen >= 60) || (near > 30 && unseen >= 40);
        if (restless && tickCount % 20 == 0) {
            // Floored at 0 so a stale serving above mine cannot make the search range negative.
            // Example: 2 left gives 12 + 8 = 20 blocks; 0 left gives 12, clamped up to 14; 5 or
            // more left give 32 and up, clamped to 30.
            int left = java.lang.Math.max(0, mine - serving);
            double dmax = Mth.clamp(12 + left * 4, 14, 30); // closer as your number comes up
            Hatch h = findHatch(level, p, this.random, 8, dmax, true);
            if (h != null) enter(h);
            else atHatch = 200; // no hatch found - try again shortly
        }
    }

    private void called(ServerLevel level, ServerPlayer p) {
        tannoy(level, p, "next.called", 1.2f);
        board(p, true);
        Notes.writeQuietly(p, LedgerData.of(p), "Number " + mine + " was called.");
        double near = window(wall, facing).distanceTo(p.getEyePosition());
        // A call heard from far off or right under the hatch moves to a closer hidden hatch first,
        // but only when it is out of sight.
        if ((near > 24 || near < 4) && unseen >= 20) {
            Hatch h = findHatch(level, p, this.random, 8, 20, true);
            if (h != null) enter(h);
        }
        setActorState(CALL);
    }

    private void calling(ServerLevel level, ServerPlayer p) {
        hold();
        if (stateTicks >= CALL_TICKS) {
            // front is the same block the hatch search checked, but the world may have changed
            // since, so it is checked again.
            BlockPos front = wall.relative(facing);
            if (!Transfer.standable(level, front)) { // needs a floor to step out onto
                setActorState(LOST);
                return;
            }
            slideFrom = this.position();
            slideTo = Vec3.atBottomCenterOf(front);
            setActorState(EMERGE);
        }
    }

    private void emerging(ServerLevel level, ServerPlayer p) {
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        int t = stateTicks;
        if (t == 6 && wall != null) { // the hatch bursts open
            Vec3 w = window(wall, facing);
            BlockState plaster = level.getBlockState(wall);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, plaster),
                    w.x, w.y, w.z, 46, .55, .6, .15, .08);
            level.sendParticles(ParticleTypes.POOF, w.x, w.y, w.z, 10, .4, .4, .1, .01);
        }
        // Slides out of the wall along a smoothstep curve.
        if (t >= SLIDE_FROM) {
            // Example: tick 44 gives u = 16/32 = 0.5, smoothed to 0.5; tick 36 gives 0.25,
            // smoothed to about 0.16, so it starts and ends slowly.
            float u = Mth.clamp((t - SLIDE_FROM) / (float) (SLIDE_TO - SLIDE_FROM), 0f, 1f);
            u = u * u * (3 - 2 * u);
            Vec3 at = slideFrom.lerp(slideTo, u);
            this.setPos(at.x, at.y, at.z);
            lockYaw(facing.toYRot());
        }
        if (t == 38 && wall != null) { // dust at the foot of the wall as it steps out
            Vec3 w = Vec3.atCenterOf(wall.relative(facing)).add(0, .5, 0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(wall)),
                    w.x - facing.getStepX() * .45, w.y, w.z - facing.getStepZ() * .45, 30, .35, 1.2, .35, .05);
        }
        if (t >= EMERGE_TICKS) {
            this.setPos(slideTo.x, slideTo.y, slideTo.z);
            leaveWall();
            lostSight = 0;
            setActorState(COLLECT);
        }
    }

    private void collecting(ServerLevel level, ServerPlayer p) {
        double d = flatDist(p);
        boolean watched = unseen == 0;
        if (tickCount % 5 == 0) {
            // lostSight counts ticks in steps of 5; over 400 is 20 seconds without sight.
            lostSight = canSeePlayer(p, 40) ? 0 : lostSight + 5;
        }
        // 2400 ticks caps a chase at two minutes.
        if (lostSight > 400 || d > 40 || stateTicks > 2400) {
            giveUp(level, p);
            return;
        }
        if (d <= REACH_START && java.lang.Math.abs(p.getY() - this.getY()) < 2
                && hasClearLine(this.getEyePosition(), p.getEyePosition()) && catchable(p)) {
            startReach(p);
            return;
        }
        // repath every half second, or when the current path is finished
        if (stateTicks % 10 == 0 || this.getNavigation().isDone()) {
            // Slower while watched, full speed while unseen.
            this.getNavigation().moveTo(p, watched ? WATCHED : UNWATCHED);
        }
        // Only when pathing has failed, the player is 3 to 24 blocks away and it has been unseen
        // for about 2 seconds.
        if (stateTicks % 20 == 0 && unseen >= 40 && d > 3 && d < 24
                && (this.getNavigation().isDone() || this.getNavigation().getPath() == null
                || !this.getNavigation().getPath().canReach())) {
            tryThrough(level, p);
        }
    }

    /** When the path to the player is blocked, walks through a one-block wall toward them if
     * there is standing room on the other side. */
    private void tryThrough(ServerLevel level, ServerPlayer p) {
        double dx = p.getX() - this.getX(), dz = p.getZ() - this.getZ();
        Direction dir = java.lang.Math.abs(dx) > java.lang.Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos feet = this.blockPosition();
        // a is the wall column; b, two blocks along, is where it comes out.
        BlockPos a = feet.relative(dir), b = a.relative(dir);
        // The next column must be solid all the way up its body.
        for (int h = 0; h <= 2; h++)
            if (clear(level, a.above(h))) return;
        if (!Transfer.standable(level, b) || !clear(level, b.above(2)) || !clear(level, b.above(3)))
            return;
        this.getNavigation().stop();
        slideFrom = this.position();
        slideTo = Vec3.atBottomCenterOf(b);
        facing = dir;
        this.noPhysics = true;
        this.setNoGravity(true);
        lockYaw(dir.toYRot());
        level.playSound(null, a, ModSounds.get("next.wall"), SoundSource.HOSTILE, 1f,
                0.9f + this.random.nextFloat() * 0.15f);
        setActorState(THROUGH);
    }

    /** Slides through the wall block and resumes collecting on the other side. */
    private void through(ServerLevel level, ServerPlayer p) {
        this.setDeltaMovement(Vec3.ZERO);
        float u = Mth.clamp(stateTicks / (float) THROUGH_TICKS, 0f, 1f);
        Vec3 at = slideFrom.lerp(slideTo, u);
        this.setPos(at.x, at.y, at.z);
        lockYaw(facing.toYRot());
        if (stateTicks % 8 == 4) { // plaster dust as it passes
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    level.getBlockState(net.minecraft.core.BlockPos.containing(at).relative(facing))),
                    at.x, at.y + 1.2, at.z, 8, .3, .8, .3, .05);
        }
        if (stateTicks >= THROUGH_TICKS) {
            this.setPos(slideTo.x, slideTo.y, slideTo.z);
            leaveWall();
            setActorState(COLLECT);
        }
    }

    private void startReach(ServerPlayer p) {
        this.getNavigation().stop();
        lockYaw(yawTo(this.position(), p.position())); // face the player before reaching
        setActorState(REACH);
    }

    private void reaching(ServerLevel level, ServerPlayer p) {
        this.getNavigation().stop();
        int t = stateTicks;
        faceTowards(p.position(), t < STRIKE_FROM ? 3f : 1f);
        double d = flatDist(p);
        // The lunge starts one tick before the catch window so the step forward lands before the
        // first tick that can catch; each step is at most 0.3 and never closes below 1.4 blocks.
        if (t >= STRIKE_FROM - 1 && t < STRIKE_TO - 1 && d > 1.4) { // lunge toward the player
            Vec3 to = new Vec3(p.getX() - this.getX(), 0, p.getZ() - this.getZ())
                    .normalize().scale(java.lang.Math.min(0.3, d - 1.4));
            this.setPos(this.getX() + to.x, this.getY(), this.getZ() + to.z);
        }
        // REACH_HIT exceeds REACH_START so a player who stepped back slightly during the wind-up
        // can still be caught.
        if (t >= STRIKE_FROM && t <= STRIKE_TO
                && flatDist(p) <= REACH_HIT && java.lang.Math.abs(p.getY() - this.getY()) < 2.2
                && hasClearLine(this.getEyePosition(), p.getEyePosition()) && catchable(p)) {
            collected(level, p);
            return;
        }
        if (t >= REACH_TICKS) setActorState(COLLECT);
    }

    private void collected(ServerLevel level, ServerPlayer p) {
        Notes.writeQuietly(p, LedgerData.of(p), "Number " + mine + " was collected from the queue. Back to the top.");
        Jumpscare.caught(p, this);
        // caught() may already have removed it.
        if (!isRemoved()) this.discard();
    }

    /** Lost the player: announce it, issue a new ticket a few numbers ahead and wait. */
    private void giveUp(ServerLevel level, ServerPlayer p) {
        this.getNavigation().stop();
        tannoy(level, p, "next.lost", 1f);
        p.displayClientMessage(Component.literal("Ticket " + mine + " has left the queue.")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
        Notes.writeQuietly(p, LedgerData.of(p), "Number " + mine + " did not come to the window. A new ticket was issued.");
        // The new ticket is three to five numbers past what is being served, so the next call
        // comes after three to five queue advances.
        mine = serving + 3 + this.random.nextInt(3);
        nextCall = 400 + this.random.nextInt(200);
        setActorState(LOST);
    }

    private void lost(ServerLevel level, ServerPlayer p) {
        // While still in a wall its position is already held by noPhysics, so only a free-standing
        // one needs navigation stopped.
        if (!inWall) this.getNavigation().stop(); // stands still, no seeking
        if (stateTicks > 80 && unseen >= 40 && tickCount % 10 == 0) {
            // Once unwatched, go back into a hidden hatch and show the ticket again.
            Hatch h = findHatch(level, p, this.random, 12, 30, true);
            if (h != null) {
                enter(h);
                p.displayClientMessage(Component.literal("Your ticket: ")
                        .withStyle(ChatFormatting.DARK_GRAY)
                        .append(Component.literal(Integer.toString(mine)).withStyle(ChatFormatting.GRAY)), true);
                return;
            }
        }
        if (stateTicks > 1200) { // ~1 minute without a hatch
            this.discard();
        }
    }

    // --- voice ---

    /** Plays a sound a few blocks above the player, like an overhead speaker. */
    private static void tannoy(ServerLevel level, ServerPlayer p, String sound, float volume) {
        level.playSound(null, p.getX(), p.getY() + 3.5, p.getZ(),
                ModSounds.get(sound), SoundSource.HOSTILE, volume, 1f);
    }

    private void board(ServerPlayer p, boolean yours) {
        Component now = Component.literal("Now serving ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(Integer.toString(serving))
                        .withStyle(yours ? ChatFormatting.DARK_RED : ChatFormatting.GRAY));
        Component tail = yours
                ? Component.literal("   That is you.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)
                : Component.literal("   \u00b7   your ticket ").withStyle(ChatFormatting.DARK_GRAY)
                        .append(Component.literal(Integer.toString(mine)).withStyle(ChatFormatting.GRAY));
        p.displayClientMessage(Component.empty().append(now).append(tail), true);
    }

    // --- helpers ---

    private static boolean catchable(ServerPlayer p) {
        return p.isAlive() && !p.isCreative() && !p.isSpectator()
                && !Transfer.isTransferring(p);
    }

    private double flatDist(net.minecraft.world.entity.Entity e) {
        double dx = e.getX() - this.getX(), dz = e.getZ() - this.getZ();
        return java.lang.Math.sqrt(dx * dx + dz * dz);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // 57.295776 converts radians to degrees; the -90 turns an atan2 angle measured from +X
        // into a yaw where 0 faces +Z, as Minecraft uses.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 57.295776f) - 90f;
    }

    // --- persistence ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Mine", mine);
        tag.putInt("Serving", serving);
        tag.putInt("NextCall", nextCall);
        tag.putBoolean("InWall", inWall);
        // Facing is stored as its horizontal index (0 to 3), matching Direction.from2DDataValue on
        // load.
        tag.putInt("Facing", facing.get2DDataValue());
        if (wall != null) {
            tag.putInt("WallX", wall.getX());
            tag.putInt("WallY", wall.getY());
            tag.putInt("WallZ", wall.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        mine = tag.getInt("Mine");
        serving = tag.getInt("Serving");
        // Missing key falls back to the field's initial 400 ticks rather than 0, which would
        // advance the queue on the first tick.
        nextCall = tag.contains("NextCall") ? tag.getInt("NextCall") : 400;
        facing = Direction.from2DDataValue(tag.getInt("Facing"));
        wall = tag.contains("WallX") ? new BlockPos(tag.getInt("WallX"), tag.getInt("WallY"),
                tag.getInt("WallZ")) : null;
        // Without a saved wall position it cannot be in a wall, since hatch logic, hold() and
        // window() all dereference wall.
        inWall = tag.getBoolean("InWall") && wall != null;
        // Saved mid-slide? Don't strand it half-in, half-out - snap to a settled state.
        int s = actorState();
        if (inWall && (s == WAIT || s == OPEN || s == SHUT || s == CALL)) {
            this.noPhysics = true;
            this.setNoGravity(true);
            // nextCall 20 with the state reset to WAIT means the queue advances again about a
            // second after load; because serving already equals mine, called() fires again at
            // once.
            if (s == CALL) nextCall = 20; // an interrupted call is repeated shortly
            setActorState(WAIT);
        } else if (s == EMERGE && wall != null) {
            Vec3 out = Vec3.atBottomCenterOf(wall.relative(facing));
            this.setPos(out.x, out.y, out.z);
            leaveWall();
            setActorState(COLLECT);
        } else if (s == THROUGH || s == REACH) {
            leaveWall();
            setActorState(s == THROUGH ? LOST : COLLECT);
        } else {
            leaveWall();
        }
    }
}
