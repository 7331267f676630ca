/*
 * A hide-and-seek figure tied to one owning player. trySpawn places it out of the owner's line of
 * sight in COUNT. After that, m_8024_ drives a state machine through HIDE, a pose for the current
 * goal (PEEK_L/PEEK_R, CROUCH or STARE) and the reactions DUCK and FOUND. nextGoal picks each new
 * goal from rounds, hideAfter and stared. hideAgain is the only way back into HIDE, and it resets
 * the per-move fields that hideTick, pickTarget and arrive share. Being touched or hit by the
 * owner leads to CAUGHT, then vanish, which calls showTheWay to lay marker blocks toward the set's
 * exit.
 */
package com.taltanex.entity.seeker;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetDirector;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Seeker. It counts, then hides from its owner: peeking out from cover and
 * ducking back when watched, staring from behind the player, or crouching out
 * of sight until found. Touching it makes it shriek and vanish, laying a short
 * trail toward the exit.
 */
public class SeekerEntity extends UsActor {

    /**
     * These are passed to setActorState and read back through actorState(). HIDE, DUCK and STARE
     * have no case of their own in mainAnimation and fall to its default branch.
     */
    public static final int COUNT = 0, HIDE = 1, PEEK_L = 2, PEEK_R = 3, DUCK = 4, CROUCH = 5, FOUND = 6, STARE = 7, CAUGHT = 8;

    /**
     * Held in goal and saved as the int "Goal", so renumbering these changes how saved Seekers
     * reload.
     */
    private static final int GO_PEEK = 0, GO_CROUCH = 1, GO_STARE = 2;

    /**
     * Names passed to action(). duck uses the first two according to side, and giggle uses the
     * third.
     */
    private static final String[] ACTIONS = {"duck_left", "duck_right", "giggle"};

    /**
     * Offsets tried in this order by ground and lightSpot: the same level first, then one up, one
     * down and so on out to four. The first match is therefore the nearest in height, preferring
     * above on ties.
     */
    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3, 4, -4};

    // Path speeds: hurrying, and sneaking.
    private static final double SCAMPER = 0.85, CREEP = 0.34;

    // Sideways and vertical offset of its eyes when leaning out of cover.
    private static final double LEAN = 0.55, LEAN_Y = 1.2;

    /**
     * Block picked by pickTarget for the current goal. It is null while HIDE is still searching,
     * and it is never saved.
     */
    @Nullable private BlockPos target;
    private int goal = GO_PEEK;
    /**
     * +1 or -1. Its sign picks PEEK_L or PEEK_R, the duck animation and the direction of the lean
     * offset.
     */
    private int side = 1;
    /**
     * Completed peek or stare rounds, compared with hideAfter in nextGoal. Crouching never adds to
     * it.
     */
    private int rounds;
    /**
     * -1 means not picked yet. m_8024_ fills it on the first tick, and loading restores -1 when
     * the tag is absent.
     */
    private int hideAfter = -1;
    /**
     * stared stops nextGoal from choosing a second stare, urgent forces SCAMPER speed, and
     * whispered allows one close giggle per stare.
     */
    private boolean stared, urgent, whispered;
    /**
     * seenTicks and unseenRun grow by the check interval (2 and 3), so they count ticks rather
     * than checks.
     */
    private int fails, seenTicks, lastSeen, unseenRun;
    private int nextGiggle = 60;

    public SeekerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /**
     * Only a FloatGoal is registered. All other movement is driven directly from m_8024_.
     */
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "seeker"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return 6f; }
    @Override protected int headLagTicks() { return 3; }

    /**
     * Horizontal distance between the current position and f_19854_/f_19856_, times 20. For
     * example, a move of 0.1 blocks gives 2.0, which is above the 1.4 threshold used by both
     * stride and animation.
     */
    private double speedBps() {
        double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
        return Math.sqrt(dx * dx + dz * dz) * 20.0;
    }

    @Override
    protected double strideBlocksPerSecond() {
        // Uses the same 1.4 threshold as the scamper/creep choice in mainAnimation, so changing
        // one without the other desyncs stride from clip.
        return speedBps() > 1.4 ? 2.4 : 0.35;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        return switch (s) {
            case COUNT -> loop("count");
            case PEEK_L -> thenLoop("peek_in_left", "peek_left");
            case PEEK_R -> thenLoop("peek_in_right", "peek_right");
            case CROUCH -> loop("crouch");
            case FOUND -> thenLoop("found", "found_idle");
            case CAUGHT -> hold("caught");
            default -> {
                // Only HIDE and STARE get walking clips, played at gaitSpeed(). DUCK, and HIDE or
                // STARE while standing still, play idle or stare.
                if (movingHorizontally() && (s == HIDE || s == STARE)) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield speedBps() > 1.4 ? loop("scamper") : loop("creep");
                }
                yield s == STARE ? loop("stare") : loop("idle");
            }
        };
    }

    // --- Spawning -----------------------------------------------------------

    public static int wanted() {
        return 1;
    }

    /** Spawns a Seeker hidden from the owner, unless one of theirs is already nearby. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        // One Seeker per owner within a 96-block inflation of the owner's box. A match on ownerId
        // is enough to refuse.
        if (!level.m_6443_(SeekerEntity.class, owner.m_20191_().m_82400_(96.0),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;
        SeekerEntity e = ModEntities.SEEKER.get().m_20615_(level);
        if (e == null) return false;
        Vec3 eye = owner.m_146892_();
        // Up to 20 random tries on a ring 12 to 28 blocks from the owner. Each try snaps to
        // standable ground within four blocks of the owner's height.
        for (int i = 0; i < 20; i++) {
            double a = r.m_188500_() * Math.PI * 2, d = 12 + r.m_188500_() * 16;
            BlockPos at = ground(level, Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d),
                    Mth.m_14107_(owner.m_20186_()), Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d));
            if (at == null) continue;
            Vec3 c = Vec3.m_82539_(at);
            e.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, 0, 0);
            // Kept only when both test heights, 0.6 and 1.3 above the block centre, lack a clear
            // line from the owner's eye.
            if (!e.hidden(eye, c, 0.6, 1.3)) continue;
            // Faces away from the player while it counts.
            float away = yawTo(c, owner.m_20182_()) + 180f;
            e.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, away, 0);
            e.lockYaw(away);
            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            e.setActorState(COUNT);
            level.m_7967_(e);
            level.m_6263_(null, c.f_82479_, c.f_82480_ + 1, c.f_82481_, ModSounds.get("seeker.count"), SoundSource.HOSTILE, 1.1f, 1f);
            return true;
        }
        // Every try failed; the created entity was never added to the level.
        return false;
    }

    // --- AI -----------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Everything below runs only on the server side.
        if (!(m_9236_() instanceof ServerLevel level)) return;

        // A Seeker with no owner in its first 5 ticks adopts the nearest player within 32 blocks.
        if (ownerId() == null && f_19797_ < 5) {
            Player near = level.m_45930_(this, 32.0);
            if (near != null) setOwner(near);
        }
        ServerPlayer p = ownerPlayer();
        // Compared squared: beyond 80 blocks (6400) from its owner, or in another level, it is
        // removed.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 80 * 80) { m_146870_(); return; }

        SetGenerator g = Sets.generator(level);
        // Below the set layout's fall limit it is removed, as it is when no owner exists.
        if (g != null && m_20186_() < g.layout.fallLimit()) { m_146870_(); return; }

        // Gone if unseen for too long, or if it has been around long and the
        // player is not looking for it.
        int unseen = f_19797_ - lastSeen;
        // For example, 4800 ticks unseen always removes it. Once f_19797_ passes 12000, a gap of
        // just over 200 ticks does.
        if (unseen > 240 * 20 || (f_19797_ > 600 * 20 && unseen > 200)) { m_146870_(); return; }

        // Rounds of peeking before it switches to crouching, picked once.
        if (hideAfter < 0) hideAfter = 2 + f_19796_.m_188503_(3);

        int s = actorState();
        // Checked before the touch test so a caught Seeker is not caught again. It waits 22 state
        // ticks for the shriek animation, then vanishes.
        if (s == CAUGHT) {
            m_21573_().m_26573_();
            if (stateTicks >= 22) vanish(level, p);
            return;
        }

        // Close enough to touch. A shriek, not an attack.
        if (!p.m_5833_() && m_20191_().m_82400_(0.3).m_82381_(p.m_20191_())) {
            caught(level, p);
            return;
        }

        switch (s) {
            case COUNT -> {
                m_21573_().m_26573_();
                // During the count it only updates lastSeen every fourth tick, so the unseen
                // timeout at the top does not run out while it counts.
                if (f_19797_ % 4 == 0 && seenBy(p, 48, 0.8)) lastSeen = f_19797_;
                // After 130 state ticks it announces itself and starts hiding with urgent set, so
                // the first move is at SCAMPER speed.
                if (stateTicks >= 130) {
                    level.m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(),
                            ModSounds.get("seeker.ready"), SoundSource.HOSTILE, 1.2f, 1f);
                    hideAgain(GO_PEEK, true);
                }
            }
            case HIDE -> hideTick(level, p);
            case PEEK_L, PEEK_R -> peekTick(level, p);
            case DUCK -> {
                // DUCK lasts 12 state ticks. It then counts a finished round and lets nextGoal
                // choose what comes next.
                if (stateTicks >= 12) { rounds++; hideAgain(nextGoal(), true); }
            }
            case CROUCH -> crouchTick(level, p);
            case FOUND -> foundTick(level, p);
            case STARE -> stareTick(level, p);
        }
    }

    /**
     * Order matters. Crouching wins once rounds reaches hideAfter, and staring needs at least one
     * round, no earlier stare and a draw under 0.35. For example, with hideAfter 3, rounds 0
     * peeks, rounds 1 and 2 peek or maybe stare, and rounds 3 crouches.
     */
    private int nextGoal() {
        if (rounds >= hideAfter) return GO_CROUCH;
        if (!stared && rounds >= 1 && f_19796_.m_188501_() < 0.35f) return GO_STARE;
        return GO_PEEK;
    }

    /**
     * Clears target and the fail and unseen counters, so hideTick searches afresh and the
     * skip-ahead needs new unseen time.
     */
    private void hideAgain(int goal, boolean urgent) {
        this.goal = goal;
        this.urgent = urgent;
        this.target = null;
        this.fails = 0;
        this.unseenRun = 0;
        setActorState(HIDE);
    }

    /** Picks a spot for the current goal and moves there, slowing down once unwatched. */
    private void hideTick(ServerLevel level, ServerPlayer p) {
        if (target == null) {
            // Searches only every 10 state ticks, since each pickTarget call makes up to 14 tries.
            if (stateTicks % 10 == 0 && !pickTarget(level, p)) {
                // No spot found repeatedly: swap between peeking and staring.
                if (++fails > 6) { goal = goal == GO_STARE ? GO_PEEK : GO_STARE; fails = 0; }
            }
            // If no target has been found after 600 state ticks in HIDE, the Seeker removes
            // itself.
            if (stateTicks > 600) m_146870_();
            return;
        }
        Vec3 c = Vec3.m_82539_(target);
        double dx = c.f_82479_ - m_20185_(), dz = c.f_82481_ - m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);

        if (f_19797_ % 3 == 0) {
            boolean seen = seenBy(p, 48, 0.55);
            // unseenRun adds 3 per unseen check and resets on any sighting. Just over 20, after 7
            // clear checks, urgent drops and the pace falls to CREEP unless the spot is more than
            // 8 blocks away.
            unseenRun = seen ? 0 : unseenRun + 3;
            if (seen) lastSeen = f_19797_;
            else if (unseenRun > 20) urgent = false;
        }

        // Within 0.6 blocks horizontally it counts as there.
        if (dist < 0.6) { arrive(level, p); return; }

        // Unseen long enough and the spot still works: jump straight to it
        // instead of walking there.
        if (unseenRun >= 30 && dist > 3 && stillGood(level, p, c)) {
            m_21573_().m_26573_();
            m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, m_146908_(), 0);
            arrive(level, p);
            return;
        }

        // Repaths every 10 state ticks or when m_26571_ reports true. SCAMPER is used while urgent
        // or more than 8 blocks off.
        if (stateTicks % 10 == 0 || m_21573_().m_26571_())
            m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, urgent || dist > 8 ? SCAMPER : CREEP);
        if (stateTicks > 400) target = null;   // try somewhere else
    }

    /**
     * A lighter recheck than pickTarget. A stare spot only needs to stay out of the view centre
     * (alignment under 0.2), and a peek spot only needs cover, because arrive tests the lean-out
     * side itself.
     */
    private boolean stillGood(ServerLevel level, ServerPlayer p, Vec3 c) {
        Vec3 eye = p.m_146892_();
        if (goal == GO_STARE) return p.m_20252_(1f).m_82526_(c.m_82520_(0, 0.8, 0).m_82546_(eye).m_82541_()) < 0.2;
        return goal == GO_CROUCH ? hidden(eye, c, 0.35, 0.8) : hidden(eye, c, 0.6, 1.3);
    }

    /** Reached the spot: settle into the pose for the current goal. */
    private void arrive(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        Vec3 c = Vec3.m_82539_(target);
        Vec3 eye = p.m_146892_();
        float toward = yawTo(c, p.m_20182_());

        switch (goal) {
            case GO_CROUCH -> {
                m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, toward + 180f, 0);   // back to the player
                lockYaw(toward + 180f);
                nextGiggle = 80 + f_19796_.m_188503_(80);
                setActorState(CROUCH);
            }
            case GO_STARE -> {
                m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, toward, 0);
                lockYaw(toward);
                seenTicks = 0;
                whispered = false;
                setActorState(STARE);
            }
            default -> {
                // Rechecked at arrival because the player may have moved since the spot was
                // picked.
                int s = peekSide(eye, c, toward);
                if (s == 0) {
                    // Nowhere to lean out. Crouch here instead if low enough
                    // cover hides it, otherwise find another spot.
                    if (hidden(eye, c, 0.35, 0.8)) { goal = GO_CROUCH; arrive(level, p); }
                    else target = null;
                    return;
                }
                side = s;
                m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, toward, 0);
                lockYaw(toward);
                seenTicks = 0;
                nextGiggle = 40 + f_19796_.m_188503_(60);
                // A positive side leans along left(toward), which the code treats as the left
                // peek.
                setActorState(s > 0 ? PEEK_L : PEEK_R);
            }
        }
    }

    /** Leaning out of cover; ducks back once it has been watched for a moment. */
    private void peekTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();

        // Where its eyes are while leaning out.
        Vec3 c = m_20182_();
        float toward = m_146908_();
        // Body position plus LEAN (0.55) sideways in side's direction and LEAN_Y (1.2) up.
        Vec3 lean = c.m_82549_(left(toward).m_82490_(side * LEAN)).m_82520_(0, LEAN_Y, 0);

        if (f_19797_ % 2 == 0) {
            // Seen if the player looks at the lean point within 48 blocks with alignment of at
            // least 0.94, or if seenBy passes with its own 0.9 threshold.
            boolean seen = looksAt(p, lean, 48, 0.94) || seenBy(p, 48, 0.9);
            if (seen) { lastSeen = f_19797_; seenTicks += 2; }
            else seenTicks = 0;
            // Four seen checks in a row (8 ticks) make it duck; one unseen check resets the count.
            if (seenTicks >= 8) { duck(level); return; }
        }

        // Every second: duck if the cover no longer hides it, and relocate if
        // the player is far away or it has peeked here too long.
        if (f_19797_ % 20 == 0) {
            Vec3 eye = p.m_146892_();
            // Uses the body position with the standing heights 0.6 and 1.3, the same test used
            // when the spot was chosen.
            if (!hidden(eye, c, 0.6, 1.3)) { duck(level); return; }
            // Relocating this way is not urgent and does not count a round.
            if (m_20280_(p) > 34 * 34 || stateTicks > 45 * 20) { hideAgain(GO_PEEK, false); return; }
        }

        // nextGiggle counts down every tick, but no giggle plays in the first 2 seconds of a peek.
        if (--nextGiggle <= 0 && stateTicks > 2 * 20) {
            nextGiggle = 70 + f_19796_.m_188503_(90);
            giggle(level, 1f);
        }
    }

    private void duck(ServerLevel level) {
        action(side > 0 ? "duck_left" : "duck_right");
        level.m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(),
                ModSounds.get("seeker.duck"), SoundSource.HOSTILE, 1f, 0.95f + f_19796_.m_188501_() * 0.1f);
        setActorState(DUCK);
    }

    /** Crouching out of sight until looked at; relocates if the player wanders off or it waits too long. */
    private void crouchTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();

        if (f_19797_ % 4 == 0) {
            Vec3 c = m_20182_();
            // Two points, at 0.45 and 0.8 above its feet, with a 40-block range and alignment of
            // at least 0.8. Either one being looked at counts as found.
            if (looksAt(p, c.m_82520_(0, 0.45, 0), 40, 0.8) || looksAt(p, c.m_82520_(0, 0.8, 0), 40, 0.8)) {
                lastSeen = f_19797_;
                level.m_6263_(null, m_20185_(), m_20186_() + 0.8, m_20189_(),
                        ModSounds.get("seeker.found"), SoundSource.HOSTILE, 0.9f, 1f);
                setActorState(FOUND);
                return;
            }
        }
        // Keeps GO_CROUCH and never calls nextGoal, so once crouching begins it only cycles
        // between crouching and FOUND.
        if (f_19797_ % 20 == 0 && (m_20280_(p) > 36 * 36 || stateTicks > 120 * 20)) {
            hideAgain(GO_CROUCH, false);
            return;
        }
        if (--nextGiggle <= 0) {
            nextGiggle = 80 + f_19796_.m_188503_(80);
            giggle(level, 0.75f);
        }
    }

    /** Spotted while crouching: slowly turns its back to the player and waits. */
    private void foundTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        float away = yawTo(m_20182_(), p.m_20182_()) + 180f;
        // Moves yaw toward away, with 1.5 as the step bound, so the turn is spread over many
        // ticks.
        m_146922_(Mth.m_14148_(m_146908_(), away, 1.5f));
        f_20883_ = m_146908_();
        f_20885_ = m_146908_();

        if (f_19797_ % 10 == 0) {
            if (seenBy(p, 40, 0.5)) lastSeen = f_19797_;
            // Hides again once the player walks away; disappears if left alone long enough.
            if (m_20280_(p) > 26 * 26) hideAgain(GO_CROUCH, false);
            else if (stateTicks > 80 * 20 && f_19797_ - lastSeen > 100) m_146870_();
        }
    }

    /** Staring from behind the player, creeping closer while not looked at. */
    private void stareTick(ServerLevel level, ServerPlayer p) {
        // Keeps facing the player.
        faceTowards(p.m_20182_(), 4f);
        f_20885_ = f_20883_;

        if (f_19797_ % 2 == 0) {
            // While watched it stands still. seenTicks reaches 14 after seven seen checks in a
            // row, which ends the stare for good because stared is set.
            if (seenBy(p, 32, 0.8)) {
                lastSeen = f_19797_;
                m_21573_().m_26573_();
                if ((seenTicks += 2) >= 14) {
                    giggle(level, 1f);
                    stared = true;
                    rounds++;
                    hideAgain(nextGoal(), true);
                }
                return;
            }
            seenTicks = 0;
        }

        // A glance away is all it takes to close in a little more.
        double d = m_20270_(p);
        // Fires once per 50 state ticks, at offset 25, and only more than 2.6 blocks out. The step
        // is min(1.6, d - 2.2) along the flat direction to the player; for example, at d = 3.0 it
        // moves 0.8 and ends about 2.2 away.
        if (stateTicks % 50 == 25 && d > 2.6) {
            Vec3 to = p.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
            Vec3 step = m_20182_().m_82549_(to.m_82490_(Math.min(1.6, d - 2.2)));
            Vec3 eye = p.m_146892_();
            // The step is taken only if its point stays outside the view centre, alignment under
            // 0.3.
            if (p.m_20252_(1f).m_82526_(step.m_82520_(0, 0.8, 0).m_82546_(eye).m_82541_()) < 0.3)
                m_21573_().m_26519_(step.f_82479_, step.f_82480_, step.f_82481_, CREEP);
        }

        // Once per stare: within 2.8 blocks and unseen for more than 100 ticks.
        if (d <= 2.8 && !whispered && f_19797_ - lastSeen > 100) {
            whispered = true;
            giggle(level, 0.6f);   // quieter at close range
        }
        // Gives up after a minute, or when the player gets far away.
        if (stateTicks > 60 * 20 || d > 20) hideAgain(GO_PEEK, false);
    }

    private void giggle(ServerLevel level, float volume) {
        action("giggle");
        level.m_6263_(null, m_20185_(), m_20186_() + 1.1, m_20189_(),
                ModSounds.get("seeker.giggle"), SoundSource.HOSTILE, volume, 0.94f + f_19796_.m_188501_() * 0.12f);
    }

    /** Touched or hit by its owner: shrieks, then vanishes once the animation plays out. */
    private void caught(ServerLevel level, ServerPlayer p) {
        // Called from both touch and damage. The CAUGHT branch at the top of m_8024_ then takes
        // over on later ticks.
        m_21573_().m_26573_();
        float toward = yawTo(m_20182_(), p.m_20182_());
        lockYaw(toward);
        setActorState(CAUGHT);
        level.m_6263_(null, m_20185_(), m_20186_() + 1.1, m_20189_(),
                ModSounds.get("seeker.shriek"), SoundSource.HOSTILE, 1.6f, 1f);
    }

    // --- Damage -------------------------------------------------------------
    // Only damage that bypasses invulnerability hurts it. A hit from its owner
    // counts as catching it; everything else is ignored.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_))
            return super.m_6469_(source, amount);
        // The CAUGHT check stops repeat hits from calling caught again and replaying the shriek.
        if (source.m_7639_() instanceof ServerPlayer sp && sp.m_20148_().equals(ownerId())
                && actorState() != CAUGHT && m_9236_() instanceof ServerLevel sl)
            caught(sl, sp);
        return false;
    }

    public boolean m_6094_() { return false; }

    // --- Vanishing ----------------------------------------------------------

    private void vanish(ServerLevel level, ServerPlayer p) {
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42516_)),
                m_20185_(), m_20186_() + 1.0, m_20189_(), 36, 0.25, 0.45, 0.25, 0.12);
        level.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + 0.7, m_20189_(), 14, 0.25, 0.5, 0.25, 0.02);
        level.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(),
                ModSounds.get("seeker.vanish"), SoundSource.HOSTILE, 1f, 1f);
        // Markers and sound come first, then the owner's ledger note. m_146870_ runs last.
        showTheWay(level, p);
        Notes.writeQuietly(p, LedgerData.of(p), "Subject found the Seeker. It showed them the way.");
        m_146870_();
    }

    /** Lays a short trail of marker blocks toward the set's exit. */
    private void showTheWay(ServerLevel level, ServerPlayer p) {
        SetGenerator g = Sets.generator(level);
        Vec3 from = m_20182_();
        // Without a generator it still plays the guide sound at the Seeker's spot, so vanishing
        // always has an audible cue.
        if (g == null) {
            // No set here, so no exit to point at: only the guide sound.
            level.m_6263_(null, from.f_82479_, from.f_82480_ + 1, from.f_82481_,
                    ModSounds.get("seeker.guide"), SoundSource.AMBIENT, 1f, 1f);
            return;
        }
        // The exit belongs to the lot of the player's current visit.
        BlockPos exit = g.exit(SetDirector.visit(p).lot);
        double dx = exit.m_123341_() + 0.5 - from.f_82479_, dz = exit.m_123343_() + 0.5 - from.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Within 2 blocks of the exit no blocks are placed; the guide sound plays at the exit
        // instead.
        if (len < 2) {
            level.m_6263_(null, exit.m_123341_() + 0.5, exit.m_123342_() + 1, exit.m_123343_() + 0.5,
                    ModSounds.get("seeker.guide"), SoundSource.AMBIENT, 1.2f, 1f);
            return;
        }
        dx /= len; dz /= len;

        // The marker must give off light and must not be waterlogged.
        BlockState mark = g.spec.block("trail", Blocks.f_50081_.m_49966_());
        // The spec's "trail" block falls back to the default marker when it emits no light or is
        // waterlogged.
        if (mark.m_60791_() <= 0
                || mark.m_61138_(BlockStateProperties.f_61362_) && mark.m_61143_(BlockStateProperties.f_61362_))
            mark = Blocks.f_50081_.m_49966_();
        for (int i = 1; i <= 3; i++) {
            // Targets 3.5, 7 and 10.5 blocks out, capped at len - 1. For len 5 that gives 3.5, 4
            // and 4, so two markers may aim at the same point.
            double d = Math.min(len - 1, 3.5 * i);
            BlockPos at = lightSpot(level, from.f_82479_ + dx * d, from.f_82480_, from.f_82481_ + dz * d, mark);
            if (at != null) {
                // A solid marker replaces the floor block; anything else is placed on top of it.
                if (Layout.solid(mark)) level.m_7731_(at.m_7495_(), mark, 3);
                else level.m_7731_(at, mark, 3);
                level.m_8767_(ParticleTypes.f_123810_, at.m_123341_() + 0.5, at.m_123342_() + 0.6, at.m_123343_() + 0.5,
                        6, 0.15, 0.2, 0.15, 0.01);
            }
        }
        // The guide sound plays at most 14 blocks along the trail direction.
        double far = Math.min(len, 14);
        level.m_6263_(null, from.f_82479_ + dx * far, from.f_82480_ + 1.2, from.f_82481_ + dz * far,
                ModSounds.get("seeker.guide"), SoundSource.AMBIENT, 1.4f, 1f);
    }

    /** Nearest loaded, standable air spot within two blocks sideways where the marker can stay. */
    @Nullable
    private static BlockPos lightSpot(ServerLevel level, double x, double y, double z, BlockState mark) {
        // Coordinates are floored to block positions before searching.
        int bx = Mth.m_14107_(x), by = Mth.m_14107_(y), bz = Mth.m_14107_(z);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int r = 0; r <= 2; r++)
            for (int ox = -r; ox <= r; ox++)
                for (int oz = -r; oz <= r; oz++) {
                    // Only the outer edge of each square ring is tested, so radius 0, then the 8
                    // cells of radius 1, then the 16 of radius 2. Nearer columns always win.
                    if (Math.max(Math.abs(ox), Math.abs(oz)) != r) continue;
                    for (int dy : DY) {
                        m.m_122178_(bx + ox, by + dy, bz + oz);
                        // A spot needs a loaded, air block that is standable and where the marker
                        // can survive (m_60710_).
                        if (level.m_46749_(m) && level.m_8055_(m).m_60795_()
                                && Transfer.standable(level, m) && mark.m_60710_(level, m))
                            return m.m_7949_();
                    }
                }
        return null;
    }

    // --- Locating ------------------------------------------------------------

    /** Choose a target for the current goal; false if there is nowhere for one. */
    private boolean pickTarget(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        // The look direction is flattened. When the player looks almost straight up or down, a
        // random facing is used instead.
        Vec3 look = p.m_20252_(1f).m_82542_(1, 0, 1);
        double facing = look.m_82556_() < 1.0e-4 ? f_19796_.m_188500_() * Math.PI * 2
                : Math.atan2(look.f_82481_, look.f_82479_);

        // Fourteen tries per call. hideTick counts a failed call toward switching goals.
        for (int i = 0; i < 14; i++) {
            double a, d;
            switch (goal) {
                // Crouch: any direction, 7 to 18 blocks. Stare: behind the player within about
                // ±0.6 radians, 3 to 5.5 blocks. Peek: ahead within ±1.2 radians, 6 to 16 blocks.
                case GO_CROUCH -> { a = f_19796_.m_188500_() * Math.PI * 2; d = 7 + f_19796_.m_188500_() * 11; }
                case GO_STARE -> { a = facing + Math.PI + (f_19796_.m_188500_() - 0.5) * 1.2; d = 3 + f_19796_.m_188500_() * 2.5; }
                default -> { a = facing + (f_19796_.m_188500_() - 0.5) * 2.4; d = 6 + f_19796_.m_188500_() * 10; }
            }
            BlockPos at = ground(level, Mth.m_14107_(p.m_20185_() + Math.cos(a) * d),
                    Mth.m_14107_(p.m_20186_()), Mth.m_14107_(p.m_20189_() + Math.sin(a) * d));
            if (at == null) continue;
            // Spots too close to the player's own block are rejected whatever the goal.
            if (at.m_123331_(p.m_20183_()) < 9) continue;
            Vec3 c = Vec3.m_82539_(at);

            switch (goal) {
                case GO_CROUCH -> { if (!hidden(eye, c, 0.35, 0.8)) continue; }
                case GO_STARE -> {
                    // In plain sight, but outside the player's view.
                    if (!hasClearLine(eye, c.m_82520_(0, 1, 0))) continue;
                    // An alignment above 0.2 means the spot sits too near the centre of the
                    // player's view.
                    if (p.m_20252_(1f).m_82526_(c.m_82520_(0, 0.8, 0).m_82546_(eye).m_82541_()) > 0.2) continue;
                }
                // A peek spot needs both standing-height cover and at least one side to lean out
                // to.
                default -> { if (!hidden(eye, c, 0.6, 1.3) || peekSide(eye, c, yawTo(c, p.m_20182_())) == 0) continue; }
            }
            target = at;
            return true;
        }
        return false;
    }

    /** Side it can lean out to into open space and be in the player's line of sight; 0 if neither. */
    private int peekSide(Vec3 eye, Vec3 c, float toward) {
        Vec3 l = left(toward);
        // The side tried first is random, so neither side is favoured when both work.
        int first = f_19796_.m_188499_() ? 1 : -1;
        for (int s : new int[]{first, -first}) {
            Vec3 lean = c.m_82549_(l.m_82490_(s * LEAN)).m_82520_(0, LEAN_Y, 0);
            BlockPos lb = BlockPos.m_274446_(lean);
            // The lean point must lie in a block with an empty collision shape and have a clear
            // line to the player's eye.
            if (!m_9236_().m_8055_(lb).m_60812_(m_9236_(), lb).m_83281_() || !hasClearLine(eye, lean)) continue;
            return s;
        }
        return 0;
    }

    private boolean hidden(Vec3 eye, Vec3 c, double low, double high) {
        // Both heights must be blocked. The pair 0.6/1.3 covers a standing body and 0.35/0.8 a
        // crouching one.
        return !hasClearLine(eye, c.m_82520_(0, low, 0)) && !hasClearLine(eye, c.m_82520_(0, high, 0));
    }

    private boolean looksAt(ServerPlayer p, Vec3 point, double maxDist, double cone) {
        Vec3 eye = p.m_146892_();
        Vec3 to = point.m_82546_(eye);
        double d = to.m_82553_();
        // The minimum distance avoids dividing by a near-zero length when normalising.
        if (d > maxDist || d < 1.0e-3) return false;
        return p.m_20252_(1f).m_82526_(to.m_82490_(1 / d)) >= cone && hasClearLine(eye, point);
    }

    @Nullable
    private static BlockPos ground(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // For example, with y = 64 it tries 64, 65, 63, 66, 62 and so on down to 60, returning the
        // first standable block.
        for (int dy : DY) {
            m.m_122178_(x, y + dy, z);
            if (Transfer.standable(level, m)) return m.m_7949_();
        }
        return null;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // The resulting yaw faces from toward to. Callers add 180 to face away.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90f;
    }

    private static Vec3 left(float yaw) {
        double r = Math.toRadians(yaw);
        // A horizontal unit vector (cos yaw, 0, sin yaw), scaled by side * LEAN for the lean
        // point.
        return new Vec3(Math.cos(r), 0, Math.sin(r));
    }

    // --- Data ----------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only rounds, hideAfter, stared and goal are saved. Target, timers and per-move counters
        // start fresh on load.
        super.m_7380_(tag);
        tag.m_128405_("Rounds", rounds);
        tag.m_128405_("HideAfter", hideAfter);
        tag.m_128379_("Stared", stared);
        tag.m_128405_("Goal", goal);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        rounds = tag.m_128451_("Rounds");
        // A missing tag restores -1, so hideAfter is drawn again on the next tick.
        hideAfter = tag.m_128441_("HideAfter") ? tag.m_128451_("HideAfter") : -1;
        stared = tag.m_128471_("Stared");
        goal = tag.m_128451_("Goal");
        // The target is not saved, so a Seeker reloaded mid-move or mid-pose
        // hides again for its goal.
        int s = actorState();
        if (s == PEEK_L || s == PEEK_R || s == DUCK || s == STARE || s == HIDE) hideAgain(goal, false);
        lastSeen = 0;
    }
}
