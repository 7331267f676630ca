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
    private Vec3 slideFrom = Vec3.f_82478_, slideTo = Vec3.f_82478_;
    private int mine, serving, nextCall = 400, unseen, lostSight, openAt = 80, atHatch;

    public NextEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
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
    @Override public boolean m_6094_() { return false; }
    /**
     * While noPhysics is set (in the wall or walking through one) it neither pushes nor is pushed,
     * so the scripted setPos slides are not disturbed.
     */
    @Override public void m_7334_(Entity e) { if (!f_19794_) super.m_7334_(e); }
    @Override public boolean m_5830_() { return !f_19794_ && super.m_5830_(); }
    /**
     * Skipping travel while noPhysics is set keeps navigation and gravity from moving it during a
     * scripted slide.
     */
    @Override public void m_7023_(Vec3 v) { if (f_19794_) return; super.m_7023_(v); }
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // Hitting it while it waits in its hatch moves the queue up to just before the owner's
        // ticket and shuts the hatch.
        if (!this.m_9236_().m_5776_() && source.m_7639_() instanceof ServerPlayer pl
                && pl.m_20148_().equals(ownerId()) && hatchState() && actorState() != CALL
                && serving < mine - 1) {
            // With serving one below mine, the next advance of the queue (in about 3 seconds)
            // reaches the owner's number and calls it.
            serving = mine - 1;
            nextCall = 60;
            pl.m_5661_(Component.m_237113_("No pushing in.")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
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
        if (owner.m_5833_()) return false;
        // At most one per owner within 96 blocks, which is also the range at which it discards
        // itself.
        if (!level.m_6443_(NextEntity.class, owner.m_20191_().m_82400_(96),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;
        Hatch h = findHatch(level, owner, r, 16, 40, true);
        if (h == null) return false;
        NextEntity e = ModEntities.NEXT.get().m_20615_(level);
        if (e == null) return false;
        e.setOwner(owner);
        e.enter(h);
        e.m_6518_(level, level.m_6436_(h.wall), MobSpawnType.EVENT, null, null);
        e.mine = 20 + r.m_188503_(70);
        // Example: mine 50 gives serving 45 or 46, so four or five queue advances, roughly 20 to
        // 40 seconds, before the call.
        e.serving = e.mine - 4 - r.m_188503_(2);   // it is nearly your turn
        e.nextCall = 300 + r.m_188503_(160);
        level.m_7967_(e);
        tannoy(level, owner, "next.tannoy", 1f);
        owner.m_5661_(Component.m_237113_("Your ticket: ")
                .m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(Component.m_237113_(Integer.toString(e.mine)).m_130940_(ChatFormatting.GRAY)), true);
        Notes.writeQuietly(owner, LedgerData.of(owner), "Subject was given ticket " + e.mine + ". Now serving " + e.serving + ".");
        return true;
    }

    private record Hatch(BlockPos wall, Direction facing) {}

    /** Finds a solid wall near the player, mostly in the direction they look, with room to step
     * out in front of it and, if asked, out of the player's sight. */
    @Nullable
    private static Hatch findHatch(ServerLevel level, ServerPlayer p, RandomSource r, double dmin, double dmax, boolean behindOnly) {
        Vec3 fwd = p.m_20252_(1f).m_82542_(1, 0, 1);
        // When the player looks straight up or down there is no horizontal heading, so a random
        // one is used.
        double base = fwd.m_82556_() < 1.0E-4 ? r.m_188500_() * Math.PI * 2
                : Math.atan2(fwd.f_82481_, fwd.f_82479_);
        for (int i = 0; i < 24; i++) {
            // 65% of tries are within about ±97° (±1.7 rad) of the view direction; the rest are in
            // any direction.
            double a = r.m_188501_() < 0.65f
                    ? base + (r.m_188500_() - 0.5) * 3.4
                    : r.m_188500_() * Math.PI * 2;
            double d = dmin + r.m_188500_() * (dmax - dmin);
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * d), z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * d);
            BlockPos floor = null;
            // Probe the player's level and one above and below for a standable spot.
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos candidate = new BlockPos(x, Mth.m_14107_(p.m_20186_()) + dy, z);
                if (Transfer.standable(level, candidate)) { floor = candidate; break; }
            }
            if (floor == null) continue;
            int first = r.m_188503_(4);
            // Each of the four horizontal directions is tried from a random start; the first
            // column not clear at foot and head height within five blocks is the only candidate
            // wall in that direction.
            for (int k = 0; k < 4; k++) { // first blocked column within five steps is the wall
                Direction step = Direction.m_122407_((first + k) & 3);
                BlockPos b = floor;
                for (int n = 1; n <= 5; n++) {
                    b = b.m_121945_(step);
                    if (clear(level, b) && clear(level, b.m_7494_())) continue;
                    Direction f = step.m_122424_();
                    Vec3 toP = p.m_20182_().m_82546_(Vec3.m_82539_(b));
                    // the player must be more than two blocks out in front of the wall
                    if (toP.f_82479_ * f.m_122429_() + toP.f_82481_ * f.m_122431_() > 2.0 && hatchWall(level, b, f)
                            && (!behindOnly || !windowSeen(p, b, f, 72, 0.50))) return new Hatch(b, f);
                    break;
                }
            }
        }
        return null;
    }

    /** A 3 wide, 4 tall solid face with a standable, open spot in front of it. */
    private static boolean hatchWall(ServerLevel level, BlockPos w, Direction f) {
        Direction lat = f.m_122427_();
        for (int i = -1; i <= 1; i++) {
            for (int h = 0; h <= 3; h++) {
                BlockPos b = w.m_5484_(lat, i).m_6630_(h);
                // Unloaded chunks count as failure so the search never loads chunks.
                if (!level.m_46805_(b)
                        || !level.m_8055_(b).m_60804_(level, b)) return false;
            }
        }
        // The front spot needs room for a 4-block-tall body: standable floor plus clear third and
        // fourth blocks, with the side columns clear at heights 1 and 2.
        BlockPos front = w.m_121945_(f);
        if (!Transfer.standable(level, front) || !clear(level, front.m_6630_(2))
                || !clear(level, front.m_6630_(3))) return false;
        for (int i = -1; i <= 1; i += 2) {
            for (int h = 1; h <= 2; h++) {
                if (!clear(level, front.m_5484_(lat, i).m_6630_(h))) return false;
            }
        }
        return true;
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_46805_(p) && level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_6425_(p).m_76178_();
    }

    /** The hatch opening: just in front of the wall face, 2.2 blocks above the wall block. */
    private static Vec3 window(BlockPos w, Direction f) {
        return new Vec3(w.m_123341_() + 0.5 + f.m_122429_() * 0.85,
                w.m_123342_() + 2.2,
                w.m_123343_() + 0.5 + f.m_122431_() * 0.85);
    }

    /** Looking at the hatch with a clear line to it, its top or its bottom. */
    private static boolean windowSeen(Player p, BlockPos w, Direction f, double maxDist, double minDot) {
        Vec3 eye = p.m_146892_();
        Vec3 a = window(w, f);
        Vec3 to = a.m_82546_(eye);
        double d = to.m_82553_();
        // Below 1.0E-3 the direction cannot be normalised without dividing by near zero.
        if (d > maxDist || d < 1.0E-3) return false;
        if (p.m_20252_(1f).m_82526_(to.m_82490_(1.0 / d)) < minDot) return false;
        // Three rays (the opening, 0.8 above, 0.7 below) so a partly blocked view still counts as
        // seen.
        return line(p, eye, a) || line(p, eye, a.m_82520_(0, 0.80, 0))
                || line(p, eye, a.m_82520_(0, -0.70, 0));
    }

    private static boolean line(Player p, Vec3 from, Vec3 to) {
        return p.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    // --- state ---

    private void enter(Hatch h) {
        wall = h.wall;
        facing = h.facing;
        inWall = true;
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        float yaw = h.facing.m_122435_();
        // It stands inside the wall block itself; noPhysics and no gravity keep it from being
        // pushed out or suffocating.
        this.m_7678_(h.wall.m_123341_() + 0.5, h.wall.m_123342_(), h.wall.m_123343_() + 0.5, yaw, 0f);
        lockYaw(yaw);
        unseen = 0;
        atHatch = 0;
        openAt = 50 + this.f_19796_.m_188503_(90);
        setActorState(WAIT);
    }

    private void leaveWall() {
        inWall = false;
        this.f_19794_ = false;
        this.m_20242_(false);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Only in the first few ticks and only without an owner, to adopt the nearest player
        // within 32 blocks.
        if (ownerId() == null && f_19797_ < 5) {
            Player guess = level.m_45930_(this, 32);
            if (guess != null) setOwner(guess);
        }
        ServerPlayer p = ownerPlayer();
        // Any loss of the owner discards it rather than leaving it idle.
        if (p == null || p.m_213877_() || p.m_9236_() != level || this.m_20280_(p) > 96 * 96) {
            this.m_146870_();
            return;
        }
        // mine 0 means no ticket was set, as after a spawn outside trySpawn; serving starts four
        // numbers short.
        if (mine == 0) { // no ticket yet
            mine = 20 + this.f_19796_.m_188503_(70);
            serving = mine - 4;
        }
        if (!inWall && hatchState()) setActorState(LOST);   // hatch states need a wall

        if (f_19797_ % 4 == 0) watch(p);
        // Forgetting never interrupts a chase or a reach.
        if (unseen > FORGET && actorState() != COLLECT && actorState() != REACH) {
            this.m_146870_(); // forgotten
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
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        if (wall != null) {
            float yaw = facing.m_122435_();
            // Held back to the wall block every tick so nothing drifts it out of the hatch.
            this.m_6034_(wall.m_123341_() + 0.5, wall.m_123342_(), wall.m_123343_() + 0.5);
            lockYaw(yaw);
        }
    }

    private void atWindow(ServerLevel level, ServerPlayer p) {
        hold();
        atHatch++;
        int s = actorState();
        double near = window(wall, facing).m_82554_(p.m_146892_());

        // The hatch opens after a while when the player is in range and shuts when they come close.
        if (s == WAIT && stateTicks >= openAt && near < 30) setActorState(OPEN);
        else if (s == OPEN && near < 2.6) setActorState(SHUT);
        else if (s == SHUT && stateTicks >= 100 && near > 4) setActorState(WAIT);

        // The queue advances on its own timer.
        if (--nextCall <= 0) {
            serving++;
            nextCall = 320 + this.f_19796_.m_188503_(160);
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
        if (restless && f_19797_ % 20 == 0) {
            // Floored at 0 so a stale serving above mine cannot make the search range negative.
            // Example: 2 left gives 12 + 8 = 20 blocks; 0 left gives 12, clamped up to 14; 5 or
            // more left give 32 and up, clamped to 30.
            int left = java.lang.Math.max(0, mine - serving);
            double dmax = Mth.m_14045_(12 + left * 4, 14, 30); // closer as your number comes up
            Hatch h = findHatch(level, p, this.f_19796_, 8, dmax, true);
            if (h != null) enter(h);
            else atHatch = 200; // no hatch found - try again shortly
        }
    }

    private void called(ServerLevel level, ServerPlayer p) {
        tannoy(level, p, "next.called", 1.2f);
        board(p, true);
        Notes.writeQuietly(p, LedgerData.of(p), "Number " + mine + " was called.");
        double near = window(wall, facing).m_82554_(p.m_146892_());
        // A call heard from far off or right under the hatch moves to a closer hidden hatch first,
        // but only when it is out of sight.
        if ((near > 24 || near < 4) && unseen >= 20) {
            Hatch h = findHatch(level, p, this.f_19796_, 8, 20, true);
            if (h != null) enter(h);
        }
        setActorState(CALL);
    }

    private void calling(ServerLevel level, ServerPlayer p) {
        hold();
        if (stateTicks >= CALL_TICKS) {
            // front is the same block the hatch search checked, but the world may have changed
            // since, so it is checked again.
            BlockPos front = wall.m_121945_(facing);
            if (!Transfer.standable(level, front)) { // needs a floor to step out onto
                setActorState(LOST);
                return;
            }
            slideFrom = this.m_20182_();
            slideTo = Vec3.m_82539_(front);
            setActorState(EMERGE);
        }
    }

    private void emerging(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        int t = stateTicks;
        if (t == 6 && wall != null) { // the hatch bursts open
            Vec3 w = window(wall, facing);
            BlockState plaster = level.m_8055_(wall);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, plaster),
                    w.f_82479_, w.f_82480_, w.f_82481_, 46, .55, .6, .15, .08);
            level.m_8767_(ParticleTypes.f_123759_, w.f_82479_, w.f_82480_, w.f_82481_, 10, .4, .4, .1, .01);
        }
        // Slides out of the wall along a smoothstep curve.
        if (t >= SLIDE_FROM) {
            // Example: tick 44 gives u = 16/32 = 0.5, smoothed to 0.5; tick 36 gives 0.25,
            // smoothed to about 0.16, so it starts and ends slowly.
            float u = Mth.m_14036_((t - SLIDE_FROM) / (float) (SLIDE_TO - SLIDE_FROM), 0f, 1f);
            u = u * u * (3 - 2 * u);
            Vec3 at = slideFrom.m_165921_(slideTo, u);
            this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            lockYaw(facing.m_122435_());
        }
        if (t == 38 && wall != null) { // dust at the foot of the wall as it steps out
            Vec3 w = Vec3.m_82512_(wall.m_121945_(facing)).m_82520_(0, .5, 0);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, level.m_8055_(wall)),
                    w.f_82479_ - facing.m_122429_() * .45, w.f_82480_, w.f_82481_ - facing.m_122431_() * .45, 30, .35, 1.2, .35, .05);
        }
        if (t >= EMERGE_TICKS) {
            this.m_6034_(slideTo.f_82479_, slideTo.f_82480_, slideTo.f_82481_);
            leaveWall();
            lostSight = 0;
            setActorState(COLLECT);
        }
    }

    private void collecting(ServerLevel level, ServerPlayer p) {
        double d = flatDist(p);
        boolean watched = unseen == 0;
        if (f_19797_ % 5 == 0) {
            // lostSight counts ticks in steps of 5; over 400 is 20 seconds without sight.
            lostSight = canSeePlayer(p, 40) ? 0 : lostSight + 5;
        }
        // 2400 ticks caps a chase at two minutes.
        if (lostSight > 400 || d > 40 || stateTicks > 2400) {
            giveUp(level, p);
            return;
        }
        if (d <= REACH_START && java.lang.Math.abs(p.m_20186_() - this.m_20186_()) < 2
                && hasClearLine(this.m_146892_(), p.m_146892_()) && catchable(p)) {
            startReach(p);
            return;
        }
        // repath every half second, or when the current path is finished
        if (stateTicks % 10 == 0 || this.m_21573_().m_26571_()) {
            // Slower while watched, full speed while unseen.
            this.m_21573_().m_5624_(p, watched ? WATCHED : UNWATCHED);
        }
        // Only when pathing has failed, the player is 3 to 24 blocks away and it has been unseen
        // for about 2 seconds.
        if (stateTicks % 20 == 0 && unseen >= 40 && d > 3 && d < 24
                && (this.m_21573_().m_26571_() || this.m_21573_().m_26570_() == null
                || !this.m_21573_().m_26570_().m_77403_())) {
            tryThrough(level, p);
        }
    }

    /** When the path to the player is blocked, walks through a one-block wall toward them if
     * there is standing room on the other side. */
    private void tryThrough(ServerLevel level, ServerPlayer p) {
        double dx = p.m_20185_() - this.m_20185_(), dz = p.m_20189_() - this.m_20189_();
        Direction dir = java.lang.Math.abs(dx) > java.lang.Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos feet = this.m_20183_();
        // a is the wall column; b, two blocks along, is where it comes out.
        BlockPos a = feet.m_121945_(dir), b = a.m_121945_(dir);
        // The next column must be solid all the way up its body.
        for (int h = 0; h <= 2; h++)
            if (clear(level, a.m_6630_(h))) return;
        if (!Transfer.standable(level, b) || !clear(level, b.m_6630_(2)) || !clear(level, b.m_6630_(3)))
            return;
        this.m_21573_().m_26573_();
        slideFrom = this.m_20182_();
        slideTo = Vec3.m_82539_(b);
        facing = dir;
        this.f_19794_ = true;
        this.m_20242_(true);
        lockYaw(dir.m_122435_());
        level.m_5594_(null, a, ModSounds.get("next.wall"), SoundSource.HOSTILE, 1f,
                0.9f + this.f_19796_.m_188501_() * 0.15f);
        setActorState(THROUGH);
    }

    /** Slides through the wall block and resumes collecting on the other side. */
    private void through(ServerLevel level, ServerPlayer p) {
        this.m_20256_(Vec3.f_82478_);
        float u = Mth.m_14036_(stateTicks / (float) THROUGH_TICKS, 0f, 1f);
        Vec3 at = slideFrom.m_165921_(slideTo, u);
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        lockYaw(facing.m_122435_());
        if (stateTicks % 8 == 4) { // plaster dust as it passes
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                    level.m_8055_(net.minecraft.core.BlockPos.m_274446_(at).m_121945_(facing))),
                    at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, 8, .3, .8, .3, .05);
        }
        if (stateTicks >= THROUGH_TICKS) {
            this.m_6034_(slideTo.f_82479_, slideTo.f_82480_, slideTo.f_82481_);
            leaveWall();
            setActorState(COLLECT);
        }
    }

    private void startReach(ServerPlayer p) {
        this.m_21573_().m_26573_();
        lockYaw(yawTo(this.m_20182_(), p.m_20182_())); // face the player before reaching
        setActorState(REACH);
    }

    private void reaching(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        int t = stateTicks;
        faceTowards(p.m_20182_(), t < STRIKE_FROM ? 3f : 1f);
        double d = flatDist(p);
        // The lunge starts one tick before the catch window so the step forward lands before the
        // first tick that can catch; each step is at most 0.3 and never closes below 1.4 blocks.
        if (t >= STRIKE_FROM - 1 && t < STRIKE_TO - 1 && d > 1.4) { // lunge toward the player
            Vec3 to = new Vec3(p.m_20185_() - this.m_20185_(), 0, p.m_20189_() - this.m_20189_())
                    .m_82541_().m_82490_(java.lang.Math.min(0.3, d - 1.4));
            this.m_6034_(this.m_20185_() + to.f_82479_, this.m_20186_(), this.m_20189_() + to.f_82481_);
        }
        // REACH_HIT exceeds REACH_START so a player who stepped back slightly during the wind-up
        // can still be caught.
        if (t >= STRIKE_FROM && t <= STRIKE_TO
                && flatDist(p) <= REACH_HIT && java.lang.Math.abs(p.m_20186_() - this.m_20186_()) < 2.2
                && hasClearLine(this.m_146892_(), p.m_146892_()) && catchable(p)) {
            collected(level, p);
            return;
        }
        if (t >= REACH_TICKS) setActorState(COLLECT);
    }

    private void collected(ServerLevel level, ServerPlayer p) {
        Notes.writeQuietly(p, LedgerData.of(p), "Number " + mine + " was collected from the queue. Back to the top.");
        Jumpscare.caught(p, this);
        // caught() may already have removed it.
        if (!m_213877_()) this.m_146870_();
    }

    /** Lost the player: announce it, issue a new ticket a few numbers ahead and wait. */
    private void giveUp(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        tannoy(level, p, "next.lost", 1f);
        p.m_5661_(Component.m_237113_("Ticket " + mine + " has left the queue.")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
        Notes.writeQuietly(p, LedgerData.of(p), "Number " + mine + " did not come to the window. A new ticket was issued.");
        // The new ticket is three to five numbers past what is being served, so the next call
        // comes after three to five queue advances.
        mine = serving + 3 + this.f_19796_.m_188503_(3);
        nextCall = 400 + this.f_19796_.m_188503_(200);
        setActorState(LOST);
    }

    private void lost(ServerLevel level, ServerPlayer p) {
        // While still in a wall its position is already held by noPhysics, so only a free-standing
        // one needs navigation stopped.
        if (!inWall) this.m_21573_().m_26573_(); // stands still, no seeking
        if (stateTicks > 80 && unseen >= 40 && f_19797_ % 10 == 0) {
            // Once unwatched, go back into a hidden hatch and show the ticket again.
            Hatch h = findHatch(level, p, this.f_19796_, 12, 30, true);
            if (h != null) {
                enter(h);
                p.m_5661_(Component.m_237113_("Your ticket: ")
                        .m_130940_(ChatFormatting.DARK_GRAY)
                        .m_7220_(Component.m_237113_(Integer.toString(mine)).m_130940_(ChatFormatting.GRAY)), true);
                return;
            }
        }
        if (stateTicks > 1200) { // ~1 minute without a hatch
            this.m_146870_();
        }
    }

    // --- voice ---

    /** Plays a sound a few blocks above the player, like an overhead speaker. */
    private static void tannoy(ServerLevel level, ServerPlayer p, String sound, float volume) {
        level.m_6263_(null, p.m_20185_(), p.m_20186_() + 3.5, p.m_20189_(),
                ModSounds.get(sound), SoundSource.HOSTILE, volume, 1f);
    }

    private void board(ServerPlayer p, boolean yours) {
        Component now = Component.m_237113_("Now serving ").m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(Component.m_237113_(Integer.toString(serving))
                        .m_130940_(yours ? ChatFormatting.DARK_RED : ChatFormatting.GRAY));
        Component tail = yours
                ? Component.m_237113_("   That is you.").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)
                : Component.m_237113_("   \u00b7   your ticket ").m_130940_(ChatFormatting.DARK_GRAY)
                        .m_7220_(Component.m_237113_(Integer.toString(mine)).m_130940_(ChatFormatting.GRAY));
        p.m_5661_(Component.m_237119_().m_7220_(now).m_7220_(tail), true);
    }

    // --- helpers ---

    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                && !Transfer.isTransferring(p);
    }

    private double flatDist(net.minecraft.world.entity.Entity e) {
        double dx = e.m_20185_() - this.m_20185_(), dz = e.m_20189_() - this.m_20189_();
        return java.lang.Math.sqrt(dx * dx + dz * dz);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // 57.295776 converts radians to degrees; the -90 turns an atan2 angle measured from +X
        // into a yaw where 0 faces +Z, as Minecraft uses.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.295776f) - 90f;
    }

    // --- persistence ---

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Mine", mine);
        tag.m_128405_("Serving", serving);
        tag.m_128405_("NextCall", nextCall);
        tag.m_128379_("InWall", inWall);
        // Facing is stored as its horizontal index (0 to 3), matching Direction.from2DDataValue on
        // load.
        tag.m_128405_("Facing", facing.m_122416_());
        if (wall != null) {
            tag.m_128405_("WallX", wall.m_123341_());
            tag.m_128405_("WallY", wall.m_123342_());
            tag.m_128405_("WallZ", wall.m_123343_());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        mine = tag.m_128451_("Mine");
        serving = tag.m_128451_("Serving");
        // Missing key falls back to the field's initial 400 ticks rather than 0, which would
        // advance the queue on the first tick.
        nextCall = tag.m_128441_("NextCall") ? tag.m_128451_("NextCall") : 400;
        facing = Direction.m_122407_(tag.m_128451_("Facing"));
        wall = tag.m_128441_("WallX") ? new BlockPos(tag.m_128451_("WallX"), tag.m_128451_("WallY"),
                tag.m_128451_("WallZ")) : null;
        // Without a saved wall position it cannot be in a wall, since hatch logic, hold() and
        // window() all dereference wall.
        inWall = tag.m_128471_("InWall") && wall != null;
        // Saved mid-slide? Don't strand it half-in, half-out - snap to a settled state.
        int s = actorState();
        if (inWall && (s == WAIT || s == OPEN || s == SHUT || s == CALL)) {
            this.f_19794_ = true;
            this.m_20242_(true);
            // nextCall 20 with the state reset to WAIT means the queue advances again about a
            // second after load; because serving already equals mine, called() fires again at
            // once.
            if (s == CALL) nextCall = 20; // an interrupted call is repeated shortly
            setActorState(WAIT);
        } else if (s == EMERGE && wall != null) {
            Vec3 out = Vec3.m_82539_(wall.m_121945_(facing));
            this.m_6034_(out.f_82479_, out.f_82480_, out.f_82481_);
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
