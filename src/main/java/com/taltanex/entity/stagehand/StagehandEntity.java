package com.taltanex.entity.stagehand;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.UsActor;
import com.taltanex.world.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A stagehand that walks a lane across the player's view. When noticed it freezes, then backs away out of sight,
 * hides, and later crosses again somewhere else. If the player comes too close or hits it, it shoves the player aside
 * and vanishes.
 */
public class StagehandEntity extends UsActor {

    public static final int CROSS = 0, FREEZE_L = 1, FREEZE_R = 2, BACK_L = 3, BACK_R = 4, LURK = 5, SHOVE = 6, GONE = 7;

    private static final double WALK = 0.034999999999999996, BACK = 0.0225;   // block/tick: a calm pace, a touch slower backing out

    private Vec3 heading = new Vec3(0, 0, 1);                  // the direction it walks: along the lane it found
    private @Nullable Vec3 crossTo;                            // the far end of the current lane
    private double crossLeft;                                  // blocks of this crossing left to walk
    private int crossings;                                     // crossings this cycle (placements; 3 and it stops coming)
    private int noticeIn = -1;                                 // mid-crossing: ticks until it reacts to being seen
    private int freezeFor;                                     // ticks left in the freeze
    private int unseen;                                        // ticks since the player looked at it (120s -> it leaves)
    private int hiddenFor;                                     // ticks hidden from the player (8-18s -> it crosses somewhere else)
    private boolean seen;                                      // refreshed every four ticks: is it in the player's view?
    private int shoveIn = -1;                                  // ticks to the contact frame of the shove
    private Vec3 shoveDir = Vec3.f_82478_;
    private int vanishIn = -1;

    public StagehandEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.11)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /** Always one. */
    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {
        // No attack goals: it moves by its own code and only needs to float.
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() {
        return "stagehand";
    }

    @Override
    protected float maxBodyTurn() {
        return 3f;
    }

    /** Slower when backing out of view than when crossing. */
    @Override
    protected double strideBlocksPerSecond() {
        int s = actorState();
        return (s == BACK_L || s == BACK_R) ? 0.45 : 0.7;
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        return switch (s) {
            case FREEZE_L -> hold("freeze_left");
            case FREEZE_R -> hold("freeze_right");
            case BACK_L, BACK_R -> {
                if (!movingHorizontally()) {
                    yield hold(s == BACK_L ? "freeze_left" : "freeze_right");
                }
                state.getController().setAnimationSpeed(gaitSpeed());
                yield loop(s == BACK_L ? "back_left" : "back_right");
            }
            case LURK, GONE -> loop("lurk");
            case SHOVE -> hold("shove");
            default -> {
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("walk");
                }
                yield loop("idle");
            }
        };
    }

    // ---------- spawning ----------

    /** Creates one for the owner and places it on a crossing lane; false if no lane was found. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        StagehandEntity e = ModEntities.STAGEHAND.get().m_20615_(level);
        if (e == null) return false;
        e.setOwner(owner);
        return e.placeForCrossing(level, owner, r, 16) && level.m_7967_(e);
    }

    /** Finds a floor spot 24-40 blocks from the player that the player cannot see, with a walkable lane of at least
     *  five blocks running across the player's line of sight, moves there and starts a crossing. */
    private boolean placeForCrossing(ServerLevel level, ServerPlayer p, RandomSource r, int tries) {
        Vec3 eye = p.m_146892_();
        for (int i = 0; i < tries; i++) {
            // The first tries * 2 / 3 attempts use integer division: with 16 tries, attempts 0-9
            // stay within 75 degrees of the player's facing and 10-15 may point anywhere.
            float yaw = p.m_146908_() + (i < tries * 2 / 3
                    ? (r.m_188501_() - 0.5f) * 150f                   // two tries in three: within 75 degrees of where the player faces
                    : r.m_188501_() * 360f);                          // the rest: any direction
            double d = 24 + r.m_188503_(17);                          // 24-40 blocks out
            double rad = Math.toRadians(yaw);
            // Yaw 0 looks along +z, so the offset is -sin on x and +cos on z, which puts the spot
            // d blocks along the yaw direction.
            int x = Mth.m_14107_(p.m_20185_() - Math.sin(rad) * d);
            int z = Mth.m_14107_(p.m_20189_() + Math.cos(rad) * d);
            BlockPos spot = floorNear(level, new BlockPos(x, p.m_146904_(), z), 5);
            if (spot == null) continue;
            Vec3 at = Vec3.m_82539_(spot);
            if (hasClearLine(eye, at.m_82520_(0, 1.2, 0)) || hasClearLine(eye, at.m_82520_(0, 3.0, 0))) continue; // the start must be hidden
            // March both perpendiculars of the direction toward the player and pick a lane.
            Direction toward = Direction.m_122366_(p.m_20185_() - at.f_82479_, 0, p.m_20189_() - at.f_82481_);
            // A flat horizontal vector should never resolve to up or down; this guard keeps the
            // perpendicular lanes below horizontal.
            if (toward.m_122434_() == Direction.Axis.Y) continue;
            Direction best = null;
            int bestScore = -1;
            int bestLen = 0;
            for (Direction dir : new Direction[]{toward.m_122427_(), toward.m_122428_()}) {
                // A lane needs at least five blocks of floor; among those, more points in the player's view win,
                // then the longer lane.
                int len = 0;
                int score = 0;
                BlockPos c = spot;
                for (int k = 1; k <= 12; k++) {
                    c = floorNear(level, c.m_121945_(dir), 1);
                    if (c == null) break;
                    len = k;
                    // Visibility is sampled only every third step, so a 12-block lane scores
                    // between 0 and 4.
                    if ((k % 3 == 0) && hasClearLine(eye, Vec3.m_82539_(c).m_82520_(0, 1.5, 0))) score++;
                }
                // Ties on score go to the longer lane, and the first direction checked wins a full
                // tie because the comparison is strict.
                if (len >= 5 && (score > bestScore || (score == bestScore && len > bestLen))) {
                    best = dir;
                    bestScore = score;
                    bestLen = len;
                }
            }
            if (best == null) continue;
            // A lane the player cannot see any of is only taken in the last few tries.
            if (bestScore == 0 && i < tries - 4) continue;
            heading = new Vec3(best.m_122429_(), 0, best.m_122431_());
            // The remaining distance is exactly the measured lane length; crossing subtracts WALK
            // each tick until it reaches zero or the floor runs out.
            crossLeft = bestLen;
            crossTo = at.m_82549_(heading.m_82490_(bestLen));
            // atan2(z, x) in degrees minus 90 turns the lane direction into a Minecraft yaw; a
            // heading of (0,0,1) gives 90 - 90 = 0, facing south.
            float face = (float) (Mth.m_14136_(heading.f_82481_, heading.f_82479_) * 57.2957763671875) - 90f;
            m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, face, 0);
            lockYaw(face);
            // Finalizing only runs on an entity that has not ticked yet, so a placement after
            // spawning keeps its earlier spawn setup.
            if (f_19797_ == 0) m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
            // Every successful placement counts, the first one included, so lurking stops it after
            // the third.
            crossings++;
            noticeIn = -1;
            setActorState(CROSS);
            return true;
        }
        return false;
    }

    @Nullable
    private static BlockPos floorNear(ServerLevel level, BlockPos c, int reach) {
        for (int dy = 0; dy <= reach; dy++) {
            // At each height, up is checked before down, so a step up of a given size beats a drop
            // of the same size.
            if (Transfer.standable(level, c.m_6630_(dy))) return c.m_6630_(dy);
            if (dy > 0 && Transfer.standable(level, c.m_6625_(dy))) return c.m_6625_(dy);
        }
        return null;
    }

    // ---------- the behaviour cycle ----------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // Leaving the owner's level or going past 80 blocks removes it at once; squared distances
        // avoid a square root.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 80 * 80) {
            m_146870_();
            return;
        }
        int s = actorState();
        if (s == SHOVE) {
            shoving(level, p);
            return;
        }
        // the eyes: refreshed every four ticks
        if ((f_19797_ % 4) == 0) seen = noticedBy(p);
        // seen is recomputed only every fourth tick but unseen counts every tick, so 2400 ticks is
        // 120s without being seen.
        unseen = seen ? 0 : unseen + 1;
        // 9600 ticks is an eight-minute lifetime, and even then it only leaves while nobody is
        // looking.
        if (unseen > 2400 || (f_19797_ > 9600 && !seen)) {          // unwatched too long, or out of time while unseen
            m_146870_();
            return;
        }
        // Within 2 blocks (4 squared) it shoves, in any state except GONE. That state watches from
        // close behind the player and must not shove.
        if (!p.m_5833_() && m_20280_(p) < 4.0 && s != GONE) {
            beginShove(level, p);
            return;
        }
        switch (s) {
            case CROSS -> crossing(level, p);
            case FREEZE_L, FREEZE_R -> {
                halt();
                if (--freezeFor <= 0) setActorState(s == FREEZE_L ? BACK_L : BACK_R);
            }
            case BACK_L, BACK_R -> backing(level, p);
            case LURK -> lurking(level, p);
            case GONE -> {
                halt();
                if (stateTicks > 80 && !seen) m_146870_();           // not watched behind the player: leave
            }
            default -> {
            }
        }
    }

    private void crossing(ServerLevel level, ServerPlayer p) {
        // noticeIn stays at -1 until it is seen; once armed, the countdown keeps going even if the
        // player looks away.
        if (seen && noticeIn < 0) noticeIn = 22 + f_19796_.m_188503_(24);   // 1.1-2.3s before it reacts to being seen
        // The check runs before walking, so the tick it freezes it takes no step.
        if (noticeIn >= 0 && --noticeIn == 0) {
            freeze(p);
            return;
        }
        faceTowards(m_20182_().m_82549_(heading), 3f);
        if (crossTo == null || crossLeft <= 0 || !walk(level, heading, WALK)) {
            halt();                                                  // the lane ended: hide
            setActorState(LURK);
            return;
        }
        crossLeft -= WALK;
    }

    private void freeze(ServerPlayer p) {
        halt();
        Vec3 to = p.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
        // The sign of the 2D cross product of the lane heading and the vector to the player tells
        // which side the player stands on; a positive value picks the left-hand freeze.
        boolean left = to.f_82479_ * heading.f_82481_ - to.f_82481_ * heading.f_82479_ > 0;   // which side of the lane the player is on
        freezeFor = 70 + f_19796_.m_188503_(40);                     // 3.5-5.5s
        setActorState(left ? FREEZE_L : FREEZE_R);
    }

    private void backing(ServerLevel level, ServerPlayer p) {
        // Hide once it has been out of sight for a moment, or after 20s of backing.
        if (!seen && unseen > 30 || stateTicks > 400) {
            halt();
            hiddenFor = 0;
            setActorState(LURK);
            return;
        }
        // Backing runs the lane in reverse; at a dead end it holds still, and only slips into
        // hiding once it is out of view.
        if (!walk(level, heading.m_82490_(-1), BACK)) {
            halt();
            if (!seen) setActorState(LURK);
        }
    }

    private void lurking(ServerLevel level, ServerPlayer p) {
        halt();
        hiddenFor++;
        if (seen) {
            // spotted while hiding: turn 60 degrees off the direction to the player and freeze again
            Vec3 to = p.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
            // The new heading is the direction to the player turned 60 degrees, so a later
            // crossing or backing moves off that line.
            heading = to.m_82524_((float) Math.toRadians(60));
            lockYaw((float) (Mth.m_14136_(heading.f_82481_, heading.f_82479_) * 57.2957763671875) - 90f);
            freeze(p);
            return;
        }
        // Choices come only on ticks where hiddenFor is 20, 60, 100 and so on: once every 40
        // ticks.
        if (hiddenFor % 40 != 20) return;
        boolean canPlay = !p.m_7500_() && !p.m_5833_();
        // The reappearance check only starts past 60 hidden ticks, is a one-in-three chance, and
        // never happens for creative or spectator players.
        if (canPlay && hiddenFor > 60 && f_19796_.m_188503_(3) == 0) {
            // Now and then it reappears behind the player and stands watching.
            BlockPos behind = StageFlats.setBehind(level, p);
            if (behind != null) {
                Vec3 at = Vec3.m_82539_(behind);
                m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, m_146908_(), 0);
                faceTowards(p.m_20182_(), 360f);
                setActorState(GONE);
                return;
            }
        }
        // A new random bound is drawn at each 40-tick check, so the wait to recross varies from
        // check to check instead of being one fixed roll.
        if (hiddenFor > 160 + f_19796_.m_188503_(200)) {             // 8-18s hidden: cross again elsewhere
            if (crossings >= 3) {
                m_146870_();                                         // three crossings: done
                return;
            }
            // Placement moves the entity before it can fail partway, so the old position is saved
            // to restore it afterward.
            Vec3 was = m_20182_();
            if (!placeForCrossing(level, p, f_19796_, 8)) {
                // no lane found: put it back where it was
                m_7678_(was.f_82479_, was.f_82480_, was.f_82481_, m_146908_(), 0);
            }
            // The counter resets even when no lane is found, so the next attempt waits a full hide
            // again.
            hiddenFor = 0;
        }
    }

    private boolean walk(ServerLevel level, Vec3 dir, double speed) {
        // It probes 0.55 blocks ahead at just above foot height, letting floorNear accept a
        // one-block step either way.
        Vec3 ahead = m_20182_().m_82549_(dir.m_82490_(0.55));
        BlockPos c = BlockPos.m_274561_(ahead.f_82479_, m_20186_() + 0.1, ahead.f_82481_);
        if (floorNear(level, c, 1) == null) return false;            // no floor ahead: the end of its lane
        // Vertical velocity is kept so gravity and floating still apply while it is pushed
        // horizontally.
        m_20334_(dir.f_82479_ * speed, m_20184_().f_82480_, dir.f_82481_ * speed);
        return true;
    }

    private void halt() {
        m_20334_(0, m_20184_().f_82480_, 0);
        m_21573_().m_26573_();
    }

    /** Whether the player is looking at it: within 64 blocks, inside the view cone, and with a clear line to its body,
     *  its head, or the space just above and behind it. */
    private boolean noticedBy(ServerPlayer p) {
        if (p.m_5833_()) return false;
        Vec3 eye = p.m_146892_();
        Vec3 mid = m_20182_().m_82520_(0, m_20206_() * 0.6, 0);
        if (eye.m_82557_(mid) > 64 * 64) return false;
        // A dot product of 0.55 between the look vector and the direction to the body is a cone of
        // roughly 57 degrees off centre.
        if (p.m_20252_(1).m_82526_(mid.m_82546_(eye).m_82541_()) < 0.55) return false; // the view cone
        return hasClearLine(eye, mid) || hasClearLine(eye, m_20182_().m_82520_(0, m_20206_() * 0.95, 0))
                || hasClearLine(eye, m_20182_().m_82549_(heading.m_82490_(-0.3)).m_82520_(0, 3.0, 0));
    }

    // ---------- the shove ----------

    private void beginShove(ServerLevel level, ServerPlayer p) {
        halt();
        faceTowards(p.m_20182_(), 360f);
        lockYaw(m_146908_());
        shoveDir = p.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // The push lands 10 ticks after the shove starts, to line up with the contact frame of the
        // animation.
        shoveIn = 10;
        setActorState(SHOVE);
    }

    private void shoving(ServerLevel level, ServerPlayer p) {
        if (shoveIn > 0) {
            halt();
            if (--shoveIn == 0) {
                // contact: push the player mostly sideways, a little along the shove and up
                if (!p.m_5833_() && m_20280_(p) < 3.2 * 3.2) {
                    Vec3 side = new Vec3(-shoveDir.f_82481_, 0, shoveDir.f_82479_); // perpendicular to the shove,
                    // Of the two perpendiculars, the one with a positive dot product toward the
                    // player is used, so the player is knocked further along their own side.
                    if (side.m_82526_(p.m_20182_().m_82546_(m_20182_())) < 0) side = side.m_82490_(-1); // toward the player's side
                    Vec3 push = side.m_82490_(0.75).m_82549_(shoveDir.m_82490_(0.3)).m_82520_(0, 0.28, 0);
                    p.m_20256_(p.m_20184_().m_82549_(push));
                    p.f_19864_ = true;                               // send the new velocity to the client
                }
                // After contact it passes through blocks without gravity, sliding 0.32 blocks a
                // tick for 9 ticks before it vanishes.
                f_19794_ = true;
                m_20242_(true);
                vanishIn = 9;
            }
            return;
        }
        // slide on through along the shove, then vanish
        Vec3 next = m_20182_().m_82549_(shoveDir.m_82490_(0.32));
        m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        m_20256_(Vec3.f_82478_);
        if (--vanishIn <= 0) {
            level.m_8767_(ParticleTypes.f_123765_, m_20185_(), m_20186_() + 1.2, m_20189_(), 28, 0.35, 0.8, 0.35, 0.02);
            level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.0, m_20189_(), 10, 0.3, 0.7, 0.3, 0.01);
            level.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), ModSounds.get("stagehand.vanish"), SoundSource.HOSTILE, 1.0f, 1.0f);
            m_146870_();
        }
    }

    // ---------- damage ----------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage that bypasses invulnerability, such as the void or commands, still goes through
        // normally.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // Only a player as the attacker triggers the shove; other sources are ignored and do no
        // damage.
        if (!m_9236_().m_5776_() && m_9236_() instanceof ServerLevel sl && source.m_7639_() instanceof ServerPlayer p) {
            // A shove already under way or the GONE watcher ignores further hits instead of
            // restarting the shove.
            if (actorState() == SHOVE || actorState() == GONE) return false;
            // ordinary harm from a player: it answers with the shove instead of taking damage
            beginShove(sl, p);
        }
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
        // pushes nothing
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;                                                // no fall damage
    }
}
