/*
 * Runs a luggage-carrying actor that stays locked to one straight lane and slides along it toward
 * a single owner player. trySpawn picks an unseen hallway spot near the owner and faces the
 * bellhop toward them. Each server AI tick then steps through WAIT, WALK, OPEN and PACK, using the
 * owner's distance ahead along the lane and sideways from it. A player caught at the slam is hurt
 * and sent through Jumpscare. A player who stands just beside the lane is tipped once and logged.
 * Direction, lane and the tipped flag are saved so a reloaded bellhop keeps its line.
 */
package com.taltanex.entity.bellhop;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

public class BellhopEntity extends UsActor {

    public static final int WAIT = 0, WALK = 1, OPEN = 2, PACK = 3;

    /**
     * All distances are in blocks along the lane. SPEED is how far the bellhop moves each tick,
     * OPEN_AT is how far ahead the owner can be for the lid to open, and REACH is the packing
     * range.
     */
    private static final double SPEED = 0.09, OPEN_AT = 7.5, REACH = 1.9;
    private static final double HALF_HALL = 1.5;
    private static final int SLAM_AT = 15, PACK_TICKS = 54;

    private int dirX, dirZ;
    private double lane;
    private boolean hasLane;
    private int waitFor = 60, unseen;
    private boolean tipped;

    public BellhopEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
            .m_22268_(Attributes.f_22276_, 200.0D)
            .m_22268_(Attributes.f_22279_, 0.175D)
            .m_22268_(Attributes.f_22277_, 48.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    public static int wanted() { return 1; }

    @Override protected void m_8099_() {}

    @Override protected String animPrefix() { return "bellhop"; }
    @Override protected String[] actions() { return new String[]{ "ring", "tip" }; }
    @Override protected float maxBodyTurn() { return 0.5F; }
    @Override protected double strideBlocksPerSecond() { return 1.8D; }
    @Override protected double renderReach() { return 96.0D; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case WALK -> { state.getController().setAnimationSpeed(gaitSpeed()); yield loop("walk"); }
            case OPEN -> { state.getController().setAnimationSpeed(gaitSpeed()); yield loop("walk_open"); }
            case PACK -> hold("pack");
            default -> loop("idle");
        };
    }

    /**
     * Returns true for any source lacking the DamageTypeTags tag; only tagged sources are passed
     * on to the parent check.
     */
    @Override public boolean m_6673_(DamageSource s) { return !s.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(s); }
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity entity) {}

    @Override
    public void m_8119_() {
        // f_19794_ is held true only for the duration of the parent tick and is reset afterward.
        f_19794_ = true;
        super.m_8119_();
        f_19794_ = false;
        // The head and body yaw fields are copied from the entity yaw, so the model never turns
        // its body independently of the lane direction.
        f_20885_ = f_20883_ = m_146908_();
        f_20886_ = f_20884_ = f_19859_;
    }

    /**
     * Worked values: dirX = 1 gives 0 - 90 = -90; dirX = -1 gives 180 - 90 = 90; dirZ = 1 gives 90
     * - 90 = 0.
     */
    private float travelYaw() { return (float)(Mth.m_14136_(dirZ, dirX) * 57.2957763671875D) - 90f; }

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        if (owner.m_5833_()) return false;
        int lot = 65536;
        // The hall's Z is the nearest multiple of 65536. For example, Z 130000 rounds to 131072,
        // which is 1072 away and more than 6, so spawning is refused.
        int hallZ = Math.round((float) owner.m_146907_() / lot) * lot;
        if (Math.abs(owner.m_146907_() - hallZ) > 6) return false;
        int y = 65;
        if (!level.m_45976_(BellhopEntity.class, owner.m_20191_().m_82400_(96.0D)).isEmpty()) return false;

        // "behind" is the X sign opposite the owner's look direction. Candidates at i = 2, 5 and 8
        // try the other side; all ten sit 16 to 40 blocks along X.
        int behind = owner.m_20154_().f_82479_ > 0 ? -1 : 1;
        BlockPos best = null;
        int bestSide = 0;
        int bestScore = -1;
        for (int i = 0; i < 10; i++) {
            int side = (i % 3 == 2) ? -behind : behind;
            int dist = 16 + random.m_188503_(25);
            BlockPos spot = new BlockPos(Mth.m_14107_(owner.m_20185_()) + side * dist, y, hallZ);
            if (!hallAt(level, spot) || inView(level, owner, spot)) continue;
            // A behind spot scores at least 4 and a front spot at most 4. Ties keep the earlier
            // candidate, because the comparison is strict.
            int score = (side == behind ? 4 : 0) + (level.m_46803_(spot) < 8 ? 2 : 0) + random.m_188503_(3);
            if (score > bestScore) { best = spot; bestSide = side; bestScore = score; }
        }
        if (best == null) return false;

        BellhopEntity bellhop = ModEntities.BELLHOP.get().m_20615_(level);
        if (bellhop == null) return false;
        // The spot lies at side·dist from the owner, so moving in the direction -side heads back
        // toward them.
        bellhop.dirX = -bestSide; bellhop.dirZ = 0;
        bellhop.lane = hallZ + 0.5D; bellhop.hasLane = true;
        bellhop.m_7678_(best.m_123341_() + 0.5D, best.m_123342_(), hallZ + 0.5D, bellhop.travelYaw(), 0);
        bellhop.lockYaw(bellhop.travelYaw());
        bellhop.setOwner(owner);
        bellhop.m_6518_(level, level.m_6436_(best), MobSpawnType.EVENT, null, null);
        bellhop.setActorState(WAIT);
        bellhop.waitFor = 40 + random.m_188503_(80);
        level.m_7967_(bellhop);
        return true;
    }

    /**
     * Requires the spot to be loaded and standable, two blocks up to be clear, and both Z
     * neighbours and the blocks above them to be clear.
     */
    private static boolean hallAt(ServerLevel level, BlockPos at) {
        if (!level.m_46749_(at) || !Transfer.standable(level, at)) return false;
        if (!clear(level, at.m_6630_(2))) return false;
        return clear(level, at.m_122012_()) && clear(level, at.m_122019_())
            && clear(level, at.m_122012_().m_7494_()) && clear(level, at.m_122019_().m_7494_());
    }

    private static boolean clear(ServerLevel level, BlockPos pos) { return level.m_8055_(pos).m_60812_(level, pos).m_83281_(); }

    private static boolean inView(ServerLevel level, ServerPlayer player, BlockPos at) {
        Vec3 eye = player.m_146892_();
        // Sight is tested against a point 1.4 above the centre of the spot.
        Vec3 mid = new Vec3(at.m_123341_() + 0.5D, at.m_123342_() + 1.4D, at.m_123343_() + 0.5D);
        // Any visual block hit counts as not in view. A clear line still needs a look dot of at
        // least 0.2, plus either a distance under 26 or block light of 8 or more.
        if (level.m_45547_(new ClipContext(eye, mid, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player))
            .m_6662_() != HitResult.Type.MISS) return false;
        double dist = eye.m_82554_(mid);
        double dot = player.m_20252_(1f).m_82526_(mid.m_82546_(eye).m_82541_());
        if (dot < 0.2D) return false;
        return dist < 26.0D || level.m_46803_(at) >= 8;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer owner = ownerPlayer();
        // During the first 40 ticks, an ownerless bellhop adopts the nearest non-spectator player
        // within 48 blocks.
        if (owner == null && ownerId() == null && f_19797_ < 40) {
            Player near = level.m_45930_(this, 48.0D);
            if (near instanceof ServerPlayer sp && !sp.m_5833_()) { setOwner(sp); owner = sp; }
        }
        if (owner == null || owner.m_9236_() != level || m_20280_(owner) > 96.0D * 96.0D) {
            // If the owner is missing, in another level, or beyond 96 blocks, the entity is
            // removed. The exception is a bellhop that never had an owner, which keeps waiting
            // through its first 40 ticks.
            if (owner != null || f_19797_ > 40) m_146870_();
            return;
        }
        if (!hasLane) takeLine(owner);
        // Velocity is zeroed every tick; position changes only through advance.
        m_20256_(Vec3.f_82478_);
        lockYaw(travelYaw());
        if (f_19797_ % 20 == 0) {
            // unseen adds up the ticks without being seen, counted in 20-tick steps. Removal comes
            // after 9600 ticks, or after 3600 ticks once unseen passes 400.
            unseen = seenBy(owner, 64.0, 0.5) ? 0 : unseen + 20;
            if (f_19797_ > 9600 || (f_19797_ > 3600 && unseen > 400)) { m_146870_(); return; }
        }

        // ahead is the owner's offset projected onto the travel direction. side is the owner's
        // distance from the lane line, not from the bellhop itself.
        double ahead = (owner.m_20185_() - m_20185_()) * dirX + (owner.m_20189_() - m_20189_()) * dirZ;
        double side = Math.abs(dirX != 0 ? owner.m_20189_() - lane : owner.m_20185_() - lane);
        boolean inHall = side < HALF_HALL && Math.abs(owner.m_20186_() - m_20186_()) < 2.5;
        if (ahead < -40) { m_146870_(); return; }

        switch (actorState()) {
            case WAIT -> {
                // Rings exactly at waitFor, then starts walking 30 ticks later.
                if (stateTicks == waitFor) action("ring");
                if (stateTicks >= waitFor + 30) setActorState(WALK);
            }
            case WALK -> {
                advance(level);
                // The lid opens when the owner is in the hall and between 1 block behind and
                // OPEN_AT ahead.
                if (catchable(owner) && inHall && ahead > -1.0D && ahead < OPEN_AT) {
                    setActorState(OPEN);
                    action("ring");
                    level.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(),
                        ModSounds.get("bellhop.lid"), SoundSource.HOSTILE, 1.2F, 0.9F + f_19796_.m_188501_() * 0.1F);
                }
                greet(owner, side, ahead);
            }
            case OPEN -> {
                advance(level);
                if (catchable(owner) && inHall && ahead > -1.2D && ahead < REACH) {
                    setActorState(PACK);
                    return;
                }
                // After 20 ticks, the bellhop falls back to WALK once the owner leaves the hall or
                // the -1.5 to OPEN_AT+2 window.
                if (stateTicks > 20 && (!inHall || !catchable(owner) || ahead > OPEN_AT + 2.0D || ahead < -1.5D)) setActorState(WALK);
                greet(owner, side, ahead);
            }
            case PACK -> {
                if (stateTicks == SLAM_AT) {
                    level.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(),
                        ModSounds.get("bellhop.slam"), SoundSource.HOSTILE, 1.6F, 1.0F);
                    // The catch is checked only on the slam tick, with a window slightly wider
                    // than REACH. A miss returns to WALK at PACK_TICKS.
                    if (catchable(owner) && inHall && ahead > -1.4D && ahead < REACH + 0.9D
                        && !Transfer.isTransferring(owner)) { packed(level, owner); return; }
                }
                if (stateTicks >= PACK_TICKS) setActorState(WALK);
            }
            default -> {}
        }
    }

    private void takeLine(ServerPlayer player) {
        double dx = player.m_20185_() - m_20185_(), dz = player.m_20189_() - m_20189_();
        // The axis with the larger offset to the player becomes the travel axis. The lane is the
        // current coordinate on the other axis.
        if (Math.abs(dx) >= Math.abs(dz)) { dirX = dx >= 0 ? 1 : -1; dirZ = 0; lane = m_20189_(); }
        else { dirX = 0; dirZ = dz >= 0 ? 1 : -1; lane = m_20185_(); }
        hasLane = true;
        lockYaw(travelYaw());
    }

    private void advance(ServerLevel level) {
        double x = m_20185_() + dirX * SPEED, z = m_20189_() + dirZ * SPEED;
        if (dirX != 0) z = lane; else x = lane;
        double y = m_20186_();
        // Every 5 ticks the height is adjusted: step up one block if the feet are blocked and the
        // two blocks above are clear (not while Sets.isSet), or step down one block if the feet
        // and the block below are clear but two below is solid.
        if (f_19797_ % 5 == 0) {
            BlockPos feet = BlockPos.m_274561_(x, y + 0.1, z);
            if (!clear(level, feet) && clear(level, feet.m_7494_()) && clear(level, feet.m_6630_(2)) && !Sets.isSet(level)) y = feet.m_123342_() + 1;
            else if (clear(level, feet) && clear(level, feet.m_7495_()) && !clear(level, feet.m_6625_(2))) y = feet.m_123342_() - 1;
            if (Sets.isSet(level)) clearLane(level);
        }
        m_6034_(x, y, z);
    }

    private void clearLane(ServerLevel level) {
        // Probes 1.8 blocks ahead and 0.2 above the feet.
        BlockPos ahead = BlockPos.m_274561_(m_20185_() + dirX * 1.8, m_20186_() + 0.2, m_20189_() + dirZ * 1.8);
        BlockState state = level.m_8055_(ahead);
        if (!(state.m_60734_() instanceof StairBlock)) return;
        for (int sgn : new int[]{1, -1}) {
            // (dirZ, 0, dirX) is perpendicular to travel. The stair is moved to the first side, +1
            // before -1, that is air and standable, then the original is removed.
            BlockPos to = ahead.m_7918_(dirZ * sgn, 0, dirX * sgn);
            if (level.m_8055_(to).m_60795_() && Transfer.standable(level, to)) {
                level.m_7731_(to, state, 3);
                level.m_7471_(ahead, false);
                level.m_5594_(null, ahead, ModSounds.get("bellhop.scrape"), SoundSource.BLOCKS, 1.0F, 0.9F + f_19796_.m_188501_() * 0.15F);
                return;
            }
        }
    }

    private void greet(ServerPlayer player, double side, double ahead) {
        if (tipped || player.m_5833_()) return;
        // Only fires when the owner stands between 1.5 and 5 blocks off the lane, within 1.5 along
        // it and within 2.5 vertically. tipped makes the greeting happen once per bellhop.
        if (side < HALF_HALL || side > 5.0D || Math.abs(ahead) > HALF_HALL) return;
        if (Math.abs(player.m_20186_() - m_20186_()) > 2.5D) return;
        tipped = true;
        action("tip");
        PlayerLedger ledger = LedgerData.of(player);
        if (ledger.observe("bellhop", "stood_aside")) Notes.writeQuietly(player, ledger, "Subject stood aside for the luggage. It was thanked.");
    }

    private void packed(ServerLevel level, ServerPlayer player) {
        UsDamage.hurt(player, UsDamage.PACKED, 3.0f, this);
        PlayerLedger ledger = LedgerData.of(player);
        Notes.writeQuietly(player, ledger, "Subject was packed and sent down to the start.");
        // Without a set generator, the bellhop removes itself instead of starting a jumpscare.
        if (Sets.generator(level) != null) Jumpscare.caught(player, this);
        else m_146870_();
    }

    private static boolean catchable(ServerPlayer player) { return !player.m_7500_() && !player.m_5833_(); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("DirX", dirX);
        tag.m_128405_("DirZ", dirZ);
        tag.m_128347_("Lane", lane);
        tag.m_128379_("HasLane", hasLane);
        tag.m_128379_("Tipped", tipped);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        dirX = tag.m_128451_("DirX");
        dirZ = tag.m_128451_("DirZ");
        lane = tag.m_128459_("Lane");
        // A saved lane with a zero direction is treated as missing, so takeLine recomputes the
        // direction on the next tick.
        hasLane = tag.m_128471_("HasLane") && (dirX != 0 || dirZ != 0);
        tipped = tag.m_128471_("Tipped");
    }

    @Override
    public AABB m_6921_() { return m_20191_().m_82377_(HALF_HALL, 0.5D, HALF_HALL); }
}
