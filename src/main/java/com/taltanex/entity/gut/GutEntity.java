/*
 * A wall-dwelling mob that stays invisible while it travels between wall spots near its owner,
 * then surfaces and bites players in reach. trySpawn or adopt picks the first wall spot, and
 * findSpot and spotAt judge candidate spots. Each server tick, m_8024_ moves through the actor
 * states, with under, surfaced, goUnder and pickNext sharing the spot, next, from and travel
 * fields. Watching players freeze it in HELD, and a player's hit makes it sink and move further
 * away. Only the spot and the time since it was last watched are saved, so a loaded entity starts
 * underground and travels back to its saved spot.
 */
package com.taltanex.entity.gut;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * A mouth that lives in walls. It travels unseen under the floor, surfaces at a wall spot near its owner,
 * holds still while watched, and bites players who come within reach of the mouth.
 */
public class GutEntity extends UsActor {
    /**
     * Actor states read through actorState(). The usual cycle is UNDER, SURFACE, IDLE or HELD,
     * then OPEN, BITE, SWALLOW and back to IDLE, or SINK and back to UNDER.
     */
    public static final int UNDER = 0;
    public static final int SURFACE = 1;
    public static final int IDLE = 2;
    public static final int HELD = 3;
    public static final int OPEN = 4;
    public static final int BITE = 5;
    public static final int SWALLOW = 6;
    public static final int SINK = 7;

    private static final int BLEND = 6;
    /**
     * Durations in ticks, compared against stateTicks for the state of the same name.
     */
    private static final int SURFACE_T = 66;
    private static final int SINK_T = 54;
    private static final int OPEN_T = 46;
    /**
     * Compared with == rather than >=, so the catch runs exactly once per bite, at tick 9 of the
     * 34.
     */
    private static final int SNAP = 9;          //tick of the bite at which the catch is checked
    private static final int BITE_T = 34;
    private static final int SWALLOW_T = 50;

    //where the mouth sits relative to the wall face: outward and up
    private static final double MOUTH_OUT = 0.95;
    /**
     * Together with MOUTH_OUT this gives the mouth point at(0.95, 1.0), used for the reach test,
     * the bite distance and the spawn distance.
     */
    private static final double MOUTH_UP = 1.0;

    //how much further out than the mouth the bite reaches
    private static final double LUNGE = 0.9;
    /**
     * REACH is the box distance from the mouth that starts a bite. CATCH is the box distance from
     * the lunge point, 1.85 out from the wall, that actually catches.
     */
    private static final double REACH = 2.4;
    private static final double CATCH = 1.6;

    /**
     * Used as the search radius when counting an owner's guts and as the despawn distance.
     * Compared squared, so 9216.
     */
    private static final double LEASH = 96.0;
    private static final int FORGOTTEN = 6000;      //five minutes unseen and it is removed
    /**
     * In pickNext, travel ticks = 30 + distance / 2.5 * 20, so a 10 block move takes 30 + 80 = 110
     * ticks.
     */
    private static final double BURROW = 2.5;       //blocks per second

    /**
     * air is the open block in front of the wall, and out points from the wall towards it. wall()
     * is the centre of the shared face at floor height. For air (10,64,5) and out EAST, that gives
     * (10, 64, 5.5).
     */
    private record Spot(BlockPos air, Direction out) {
        Vec3 wall() {
            return new Vec3(air.m_123341_() + 0.5 - out.m_122429_() * 0.5, air.m_123342_(), air.m_123343_() + 0.5 - out.m_122431_() * 0.5);
        }

        /**
         * Offsets from that face point along out and straight up.
         */
        Vec3 at(double outward, double up) {
            return wall().m_82520_(out.m_122429_() * outward, up, out.m_122431_() * outward);
        }
    }

    /**
     * The wall it currently lives in. If this is null after the first ticks, the entity is
     * discarded.
     */
    @Nullable
    private Spot spot;

    @Nullable
    private Spot next;              //where it is walking to, underground
    @Nullable
    private Vec3 from;              //where the walking started, used to place the travel sounds
    /**
     * travel counts down to zero while it is underground. travelTotal keeps the start value, so
     * the progress along the route can be computed.
     */
    private int travel;
    private int travelTotal;
    private int waited;             //checks spent at the next spot while it was watched

    /**
     * Taken from the spot's outward direction and locked again every tick, so it always faces out
     * of the wall.
     */
    private float yaw;
    /**
     * Grows by 4 per check, because surfaced only checks every fourth tick.
     */
    private int unseen;
    /**
     * The tick of the last watched check. It is saved as an age and rebuilt as a negative tick on
     * load.
     */
    private int lastSeen;

    private int patience = 120;     //ticks unseen before the next move, rolled again each time
    private int cooldown;           //rest after a bite
    private boolean startled;       //hurt by a player, so leave
    /**
     * Chooses the wider 9 to 16 block ring in pickNext. It is cleared when the entity surfaces
     * again or sinks from patience.
     */
    private boolean flee;
    private boolean noted;          //the ledger entry is a once thing

    /**
     * Sets no physics and no gravity, so it can sit against and inside wall blocks.
     */
    public GutEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        f_19794_ = true;
        m_20242_(true);
    }

    /**
     * 60 health, zero speed so it never walks, follow range 32, and full knockback resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /**
     * Maximum number of guts per owner, checked in trySpawn.
     */
    public static int wanted() {
        return 1;
    }

    /**
     * Left empty, so no goals run. All behaviour comes from m_8024_.
     */
    protected void m_8099_() {
    }

    @Override
    protected String animPrefix() {
        return "gut";
    }

    @Override
    protected float maxBodyTurn() {
        return 360F;
    }

    /**
     * The box is grown by 1.8 on the horizontal axes and 0.6 vertically.
     */
    @Override
    public AABB m_6921_() {
        return m_20191_().m_82377_(1.8, 0.6, 1.8);
    }

    /**
     * IDLE has no case and falls through to the default idle loop.
     */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case UNDER -> loop("under");
            case SURFACE -> thenLoop("surface", "idle");
            case HELD -> loop("held");
            case OPEN -> hold("open");
            case BITE -> hold("bite");  //the snap happens early, the hold just lets it land
            case SWALLOW -> thenLoop("swallow", "idle");
            case SINK -> thenLoop("sink", "under");
            default -> loop("idle");
        };
    }

    /**
     * Only damage carrying this tag reaches super. Everything else is refused, but a hit from a
     * player on the server sets startled, which makes it sink and flee.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        if (!m_9236_().m_5776_() && source.m_7639_() instanceof Player) startled = true;
        return false;
    }

    /**
     * Only pickable while surfaced and visible.
     */
    @Override
    public boolean m_6087_() {
        return actorState() != UNDER && !m_20145_();
    }

    public boolean m_6094_() {
        return false;
    }

    protected void m_7324_(Entity other) {
    }

    public boolean m_6063_() {
        return false;
    }

    /**
     * It takes no fall damage. The neighbouring overrides also turn off pushing and step sounds.
     */
    public boolean m_142535_(float distance, float mult, DamageSource source) {
        return false;
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    /** true if a gut was spawned for the owner. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        if (level.m_6443_(GutEntity.class, owner.m_20191_().m_82400_(LEASH),
                e -> owner.m_20148_().equals(e.ownerId())).size() >= wanted()) return false;

        // hidden=true means the spot must be out of the owner's sight, 16 to 40 blocks away.
        Spot s = findSpot(level, owner, r, 16, 40, true, null);
        if (s == null) return false;

        GutEntity e = ModEntities.GUT.get().m_20615_(level);
        if (e == null) return false;
        e.place(s);
        e.setOwner(owner);
        e.m_6518_(level, level.m_6436_(s.air()), MobSpawnType.EVENT, null, null);
        e.lockYaw(e.yaw);
        e.setActorState(UNDER);
        e.m_6842_(true);
        e.next = s;
        e.from = s.wall();
        e.travel = e.travelTotal = 40 + r.m_188503_(80);
        level.m_7967_(e);
        return true;
    }

    @Nullable
    private static Spot findSpot(ServerLevel level, ServerPlayer p, RandomSource r, double near, double far,
                                 boolean hidden, @Nullable GutEntity self) {
        // The look vector is flattened to the ground plane. The heading uses atan2(z, x) to match
        // the cos/sin offsets below. If the player looks straight up or down, the heading is
        // random.
        Vec3 look = p.m_20252_(1F).m_82542_(1, 0, 1);
        double ahead = look.m_82556_() < 1.0E-4 ? r.m_188500_() * Math.PI * 2 : Math.atan2(look.f_82481_, look.f_82479_);
        int py = Mth.m_14107_(p.m_20186_());
        for (int attempt = 0; attempt < 6; attempt++) {
            //when it does not have to be hidden, it mostly picks a direction behind the player
            double angle = hidden || r.m_188501_() >= 0.7F
                    ? r.m_188500_() * Math.PI * 2
                    : ahead + Math.PI + r.m_188583_() * 0.9;
            double dist = near + r.m_188500_() * (far - near);
            int cx = Mth.m_14107_(p.m_20185_() + Math.cos(angle) * dist);
            int cz = Mth.m_14107_(p.m_20189_() + Math.sin(angle) * dist);
            //a 3x3 of columns around that point, heights alternating around the player's feet
            int ox = r.m_188503_(3), oz = r.m_188503_(3);
            for (int i = 0; i < 9; i++) {
                // A random start corner varies which column is tried first. With ox=2 and i=0, the
                // x offset is (2+0)%3-1 = 1.
                int x = cx + (ox + i % 3) % 3 - 1, z = cz + (oz + i / 3) % 3 - 1;
                for (int k = 0; k < 5; k++) {
                    // For k = 0..4, dy is 0, -1, 1, -2, 2: the player's foot height first, then
                    // alternating further out.
                    int dy = (k & 1) == 0 ? k / 2 : -(k + 1) / 2;
                    BlockPos air = new BlockPos(x, py + dy, z);
                    if (!level.m_46749_(air) || !open(level, air)) continue;
                    // The four wall directions are tried from a random start. (d0 + j) & 3 wraps
                    // them around.
                    int d0 = r.m_188503_(4);
                    for (int j = 0; j < 4; j++) {
                        Spot s = spotAt(level, air, Direction.m_122407_(d0 + j & 3));
                        if (s == null) continue;
                        Vec3 mouth = s.at(MOUTH_OUT, MOUTH_UP);
                        double distance = mouth.m_82554_(p.m_20182_());
                        // Distance is measured from the mouth point, with 2 blocks of slack on the
                        // far side.
                        if (distance < near || distance > far + 2) continue;
                        // Hidden mode needs the spot hidden. Otherwise, any spot the player can
                        // currently see is skipped.
                        if (hidden ? !hiddenFrom(level, p, s) : inViewOf(level, p, s)) continue;
                        // self is excluded, so a gut that is moving on is not blocked by its own
                        // presence.
                        if (!crowded(level, s, self)) return s;
                    }
                }
            }
        }
        return null;
    }

    /** an open column three high in front of a solid wall three high, with solid blocks behind and beside it. */
    @Nullable
    private static Spot spotAt(ServerLevel level, BlockPos air, Direction toWall) {
        // All three blocks of the air column must be open, and all three wall blocks must be full.
        for (int i = 0; i < 3; i++) if (!open(level, air.m_6630_(i))) return null;
        BlockPos wall = air.m_121945_(toWall);
        if (!level.m_46749_(wall)) return null;
        for (int i = 0; i < 3; i++) if (!full(level, wall.m_6630_(i))) return null;
        // At least 2 of the 3 blocks behind the wall must be full.
        int deep = 0;
        for (int i = 0; i < 3; i++) if (full(level, wall.m_121945_(toWall).m_6630_(i))) deep++;
        if (deep < 2) return null;  //the wall needs something behind it
        // side is the clockwise neighbour. Together with its opposite, that is 6 flanking blocks,
        // and at least 4 must be full.
        Direction side = toWall.m_122427_();
        int rock = 0;
        for (int i = 0; i < 3; i++) {
            if (full(level, wall.m_121945_(side).m_6630_(i))) rock++;
            if (full(level, wall.m_121945_(side.m_122424_()).m_6630_(i))) rock++;
        }
        // The stored direction points out of the wall, the reverse of toWall.
        return rock >= 4 ? new Spot(air.m_7949_(), toWall.m_122424_()) : null;
    }

    private static boolean full(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60838_(level, pos);
    }

    /**
     * Open means no collision shape and no fluid.
     */
    private static boolean open(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_6425_(pos).m_76178_();
    }

    /**
     * Busy if any other living gut is within 5 blocks of the air block's box.
     */
    private static boolean crowded(ServerLevel level, Spot s, @Nullable GutEntity self) {
        return !level.m_6443_(GutEntity.class, new AABB(s.air()).m_82400_(5),
                e -> e != self && e.m_6084_()).isEmpty();
    }

    /**
     * A visual ray that ignores fluids. It counts as clear only if it hits nothing.
     */
    private static boolean clear(ServerLevel level, Entity from, Vec3 start, Vec3 end) {
        return level.m_45547_(new ClipContext(start, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, from))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Hidden only when both the body point and the crown point are blocked from the eye.
     */
    private static boolean hiddenFrom(ServerLevel level, ServerPlayer p, Spot s) {
        Vec3 eye = p.m_146892_();
        return !clear(level, p, eye, s.at(0.7, 1.2)) && !clear(level, p, eye, s.at(0.5, 2.3));
    }

    private static boolean inViewOf(ServerLevel level, ServerPlayer p, Spot s) {
        Vec3 eye = p.m_146892_();
        Vec3 at = s.at(0.7, 1.4);
        // A dot product below 0.4 means the spot is more than about 66° off the look direction, so
        // it is not in view even with a clear line.
        if (p.m_20252_(1F).m_82526_(at.m_82546_(eye).m_82541_()) < 0.4) return false;
        return clear(level, p, eye, at) || clear(level, p, eye, s.at(0.5, 2.3));
    }

    /**
     * Moves the entity onto the wall face and faces it along out.
     */
    private void place(Spot s) {
        spot = s;
        yaw = s.out().m_122435_();
        Vec3 w = s.wall();
        m_7678_(w.f_82479_, w.f_82480_, w.f_82481_, yaw, 0);
        lockYaw(yaw);
    }

    private boolean watched(ServerLevel level, Spot s) {
        Sets.Info info = Sets.of(level.m_46472_());
        // The sight range is the set's far value + 8, clamped to 16..48, or 40 when there is no
        // set info. For example, far 20 gives 28.
        double sight = info == null ? 40.0 : Mth.m_14036_(info.far + 8.0F, 16.0F, 48.0F);
        Vec3 body = s.at(0.7, 1.4);
        Vec3 crown = s.at(0.5, 2.3);    //the top of the head
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || !p.m_6084_()) continue;
            Vec3 eye = p.m_146892_();
            if (eye.m_82557_(body) > sight * sight) continue;
            Vec3 look = p.m_20252_(1F);
            // Counts as looking if either point is within about 44° (dot 0.72) of the look vector.
            // It then also needs a clear ray to either point.
            if (look.m_82526_(body.m_82546_(eye).m_82541_()) < 0.72 && look.m_82526_(crown.m_82546_(eye).m_82541_()) < 0.72) continue;
            if (clear(level, p, eye, body) || clear(level, p, eye, crown)) return true;
        }
        return false;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;

        // adopt only runs in the first 5 ticks, for entities that arrived without an owner or
        // spot.
        if (f_19797_ < 5 && (spot == null || ownerId() == null)) adopt(level);
        ServerPlayer owner = ownerPlayer();
        if (owner == null || owner.m_9236_() != level || !owner.m_6084_() || spot == null
                || owner.m_20238_(spot.wall()) > LEASH * LEASH) {
            m_146870_();  //no owner nearby or no wall to live in
            return;
        }
        // Motion is zeroed every tick, so nothing moves it off the wall.
        m_20256_(Vec3.f_82478_);
        lockYaw(yaw);
        if (cooldown > 0) cooldown--;

        int s = actorState();
        // A hit only acts in the calm visible states. In any other state, the flag is cleared
        // below, so a hit during a bite, a swallow, sinking or travel is dropped.
        if (startled && (s == IDLE || s == HELD || s == OPEN || s == SURFACE)) {
            startled = false;
            flee = true;
            setActorState(SINK);
            return;
        }
        startled = false;

        switch (s) {
            case UNDER -> under(level, owner);
            case SURFACE -> {
                if (stateTicks >= SURFACE_T) setActorState(IDLE);
            }
            case OPEN -> {
                if (stateTicks >= OPEN_T) setActorState(BITE);
            }
            case BITE -> {
                if (stateTicks == SNAP) {
                    snap(level);
                } else if (stateTicks >= BITE_T) {
                    setActorState(SWALLOW);
                }
            }
            case SWALLOW -> {
                if (stateTicks >= SWALLOW_T) {
                    setActorState(IDLE);
                    cooldown = 50;
                    // After a bite it rests 50 ticks and gets a short 60 to 139 tick patience.
                    patience = 60 + f_19796_.m_188503_(80);
                }
            }
            case SINK -> {
                if (stateTicks >= SINK_T) goUnder(level, owner);
            }
            default -> surfaced(level, owner);  //IDLE and HELD both
        }
    }

    private void surfaced(ServerLevel level, ServerPlayer owner) {
        // Looks for a victim every other tick, and only after the cooldown. Watch checks run every
        // fourth tick.
        if (cooldown <= 0 && (f_19797_ & 1) == 0 && victim(level) != null) {
            setActorState(OPEN);
            return;
        }
        if (f_19797_ % 4 != 0) return;

        if (watched(level, spot)) {
            // 576 is 24 squared, so the ledger note is written only if the owner is within 24
            // blocks while it is watched.
            if (!noted && owner.m_20280_(this) < 576.0) {
                noted = true;
                Notes.writeQuietly(owner, LedgerData.of(owner),
                        "There was a mouth in the wall. Subject watched it until it stopped moving.");
            }
            unseen = 0;
            lastSeen = f_19797_;
            setActorState(HELD);    //held still for as long as it is watched
            return;
        }
        unseen += 4;
        // A HELD mouth returns to IDLE after 20 unseen ticks.
        if (actorState() == HELD && unseen >= 20) setActorState(IDLE);

        // Only checked while unwatched, because any watched check resets lastSeen.
        if (f_19797_ - lastSeen > FORGOTTEN) {
            m_146870_();
            return;
        }
        if (unseen >= patience) {
            //while the owner stands right at the mouth it waits longer instead of sinking
            if (spot.at(MOUTH_OUT, MOUTH_UP).m_82557_(owner.m_20182_()) < 30.25) {
                patience += 40;
            } else {
                flee = false;
                setActorState(SINK);
            }
        }
    }

    /**
     * Travel starts from the wall it is leaving. If pickNext finds nothing, next stays null and
     * under retries.
     */
    private void goUnder(ServerLevel level, ServerPlayer owner) {
        m_6842_(true);
        setActorState(UNDER);
        from = spot.wall();
        next = null;
        waited = 0;
        pickNext(level, owner);
    }

    private void pickNext(ServerLevel level, ServerPlayer owner) {
        double dist = spot.wall().m_82554_(owner.m_20182_());
        double near = flee ? 9.0 : 4.5;
        // A normal move uses 4.5 to 0.6 times the owner's distance, clamped to 8..14. An owner 20
        // blocks away gives 4.5 to 12. A flee uses 9 to 16.
        double far = flee ? 16.0 : Mth.m_14008_(dist * 0.6, 8.0, 14.0);
        Spot s = findSpot(level, owner, f_19796_, near, far, false, this);
        if (s == null) return;  //nothing suitable yet, tried again from under()
        next = s;
        travelTotal = travel = 30 + (int) (s.wall().m_82554_(from) / BURROW * 20);
    }

    private void under(ServerLevel level, ServerPlayer owner) {
        if (next == null) {
            if (stateTicks % 20 == 10) pickNext(level, owner);
            return;     //no destination yet, look again once a second
        }
        if (travel > 0) {
            travel--;
            // While it travels, a sound plays every 24 ticks at the point along from→next matching
            // its progress, 1.2 above the floor.
            if (travel % 24 == 12 && from != null) {
                double progress = 1.0 - travel / (double) Math.max(1, travelTotal);
                Vec3 at = from.m_165921_(next.wall(), progress);
                level.m_6263_(null, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, ModSounds.get("gut.move"),
                        SoundSource.HOSTILE, 1.0F, 0.85F + f_19796_.m_188501_() * 0.2F);
            }
            return;
        }
        //arrived. do not surface while someone is looking at the spot.
        if (stateTicks % 5 != 0) return;
        // The target spot is rechecked every 5 ticks on arrival, with toWall rebuilt as the
        // reverse of out. It may wait through up to 41 watched checks, about 200 ticks, before
        // giving up.
        if (waited <= 40 && spotAt(level, next.air(), next.out().m_122424_()) != null) {
            if (watched(level, next)) {
                waited++;
                return;
            }
            place(next);
            next = null;
            m_6842_(false);
            setActorState(SURFACE);
            unseen = 0;
            flee = false;
            // A fresh surface gets 80 to 199 unseen ticks of patience before it sinks.
            patience = 80 + f_19796_.m_188503_(120);
            return;
        }
        //the spot is no longer usable or it waited too long: start over from here
        from = next.wall();
        next = null;
        waited = 0;
    }

    /** finds an owner and a wall spot right after spawning without them. */
    private void adopt(ServerLevel level) {
        // Takes the nearest non-spectator player within 48 blocks as owner.
        if (ownerId() == null) {
            Player p = level.m_45930_(this, 48);
            if (p != null && !p.m_5833_()) setOwner(p);
        }
        if (spot != null) return;
        BlockPos at = m_20183_();
        search:
        for (int k = 0; k < 9 && spot == null; k++) {
            BlockPos air = at.m_7918_(k % 3 - 1, 0, k / 3 - 1);
            if (!open(level, air)) continue;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                Spot s = spotAt(level, air, dir);
                if (s == null) continue;
                place(s);
                setActorState(SURFACE);
                break search;
            }
        }
    }

    @Nullable
    private ServerPlayer victim(ServerLevel level) {
        Vec3 mouth = spot.at(MOUTH_OUT, MOUTH_UP);
        for (ServerPlayer p : level.m_6907_()) {
            // Pre-filter at 5 blocks (25 squared). Then the player's box must be within REACH of
            // the mouth, with a clear line from the mouth to the eye.
            if (!catchable(p) || p.m_20238_(mouth) > 25.0) continue;
            if (boxDistance(p.m_20191_(), mouth) > REACH) continue;
            if (!hasClearLine(mouth, p.m_146892_())) continue;
            return p;
        }
        return null;
    }

    private void snap(ServerLevel level) {
        // The lunge point is 1.85 out from the wall face. Every catchable player whose box is
        // within 1.6 of it is caught.
        Vec3 lunge = spot.at(MOUTH_OUT + LUNGE, MOUTH_UP);
        for (ServerPlayer p : level.m_6907_()) {
            if (!catchable(p) || boxDistance(p.m_20191_(), lunge) > CATCH) continue;
            Jumpscare.caught(p, this);
            if (m_213877_()) return;    //the catch may have removed it
        }
    }

    private static boolean catchable(ServerPlayer p) {
        // Living players who are not in creative mode, not spectators and not mid-transfer.
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
    }

    /**
     * Distance from the point to the nearest point of the box, or 0 inside it. For a box spanning
     * x 0..1 and a point at x 2.5 (y and z inside), the result is 1.5.
     */
    private static double boxDistance(AABB b, Vec3 v) {
        double dx = v.f_82479_ - Mth.m_14008_(v.f_82479_, b.f_82288_, b.f_82291_);
        double dy = v.f_82480_ - Mth.m_14008_(v.f_82480_, b.f_82289_, b.f_82292_);
        double dz = v.f_82481_ - Mth.m_14008_(v.f_82481_, b.f_82290_, b.f_82293_);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (spot != null) {
            // The anchor is saved as a packed long, and the direction as its 2D data value.
            tag.m_128356_("Anchor", spot.air().m_121878_());
            tag.m_128405_("Out", spot.out().m_122416_());
        }
        tag.m_128405_("LastSeenAgo", f_19797_ - lastSeen);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Anchor")) {
            spot = new Spot(BlockPos.m_122022_(tag.m_128454_("Anchor")), Direction.m_122407_(tag.m_128451_("Out")));
            yaw = spot.out().m_122435_();
        }
        // The saved age becomes a negative tick, so FORGOTTEN keeps counting across the reload.
        lastSeen = -tag.m_128451_("LastSeenAgo");
        //always loads underground and surfaces again at its saved spot
        setActorState(UNDER);
        m_6842_(true);
        if (spot != null) {
            // It travels 40 ticks back to its own spot, so it surfaces only once that spot is
            // unwatched and still valid.
            next = spot;
            from = spot.wall();
            travelTotal = 40;
            travel = 40;
        }
    }
}
