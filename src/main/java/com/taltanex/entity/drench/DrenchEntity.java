/*
 * Spawns and drives a stationary actor that belongs to one player. spawnNear tries random ground
 * spots in a ring around a position and places one facing the owner. Callers invoke onFlash for a
 * player: every DrenchEntity within 80 blocks whose ownerId matches that player takes one step
 * toward them, drips a warning when near and strikes when very close, then jumps back. The
 * per-tick update keeps it still, sheds drip particles and removes it once its owner cannot be
 * found.
 */
package com.taltanex.entity.drench;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.world.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/** A stationary actor bound to its owner. Each Flash it lurches toward the owner;
 *  at close range it drowns them, then pulls back about ten blocks. Despawns
 *  once its owner is gone. */
public class DrenchEntity extends UsActor {

    public static final int STILL = 0, REACH = 1;
    /**
     * The only action name, the same one onFlash plays with action("lurch").
     */
    private static final String[] ACTIONS = {"lurch"};

    public DrenchEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override protected void m_8099_() { /* moves from outside the AI */ }

    @Override protected String animPrefix() { return "drench"; }
    @Override protected String[] actions() { return ACTIONS; }
    /**
     * Zero body turn leaves facing to the yaw that onFlash sets with lockYaw.
     */
    @Override protected float maxBodyTurn() { return 0f; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return loop("hang");
    }

    public boolean m_6094_() { return false; }

    /** Never moves on its own. */
    @Override public void m_7023_(Vec3 input) { }

    // ---- spawn: 20-28 blocks out, on standable ground ----------------------

    public static void spawnNear(ServerLevel level, ServerPlayer who, BlockPos near) {
        // Up to 16 random columns are tried; if none is standable, nothing spawns and nothing is
        // reported.
        for (int t = 0; t < 16; t++) {
            double ang = level.f_46441_.m_188500_() * Math.PI * 2;
            // The distance is 20 plus a random fraction of 8, so from 20 up to just under 28
            // blocks.
            double dist = 20 + level.f_46441_.m_188500_() * 8;
            BlockPos col = BlockPos.m_274561_(near.m_123341_() + Math.cos(ang) * dist, 0,
                    near.m_123343_() + Math.sin(ang) * dist);
            level.m_46865_(col);
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col);
            if (!Transfer.standable(level, top)) continue;
            DrenchEntity e = ModEntities.DRENCH.get().m_20615_(level);
            // A null entity ends the attempt outright instead of trying another column.
            if (e == null) return;
            e.setOwner(who);
            // Adding 0.5 to x and z centres the actor on the chosen block.
            e.m_7678_(top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5, 0f, 0f);
            e.faceTowards(who.m_20182_(), 360f);
            e.m_6518_(level, level.m_6436_(top), MobSpawnType.EVENT, null, null);
            level.m_7967_(e);
            return;
        }
    }

    // ---- Flash: step toward the owner, strike at close range ---------------

    public static void onFlash(ServerLevel level, ServerPlayer who) {
        // Only drenches inside an 80-block box around the player and owned by that player's id are
        // moved, so each owner's drenches answer only their own Flash.
        for (DrenchEntity de : level.m_6443_(DrenchEntity.class,
                who.m_20191_().m_82400_(80), x -> who.m_20148_().equals(x.ownerId()))) {
            // Multiplying by (1, 0, 1) drops the height difference, so stride and facing are
            // horizontal only.
            Vec3 toward = who.m_20182_().m_82546_(de.m_20182_()).m_82542_(1, 0, 1);
            double dist = toward.m_82553_();
            // The stride stops about 0.9 blocks short of the player and is capped at 2 to 3
            // blocks: at 10 blocks it moves the cap, at 2.5 it moves 1.6, and under 0.9 it stays
            // put.
            double stride = Mth.m_14008_(dist - 0.9, 0, 2.0 + de.f_19796_.m_188500_());
            Vec3 step = de.m_20182_().m_82549_(toward.m_82541_().m_82490_(stride));
            BlockPos dry = Transfer.safeSpot(level, BlockPos.m_274446_(step));
            // With no safe spot the drench keeps its position but still turns, lurches and may
            // strike.
            if (dry != null) de.m_7678_(step.f_82479_, dry.m_123342_(), step.f_82481_,
                    (float) (Mth.m_14136_(-toward.f_82479_, toward.f_82481_) * 57.2957763671875), 0f);
            de.lockYaw((float) (Mth.m_14136_(-toward.f_82479_, toward.f_82481_) * 57.2957763671875));
            de.action("lurch");
            level.m_8767_(ParticleTypes.f_123804_, de.m_20185_(), de.m_20186_() + 1.0, de.m_20189_(), 30, 0.3, 0.9, 0.3, 0);
            // Distance is taken after the step, so a lurch that closes the gap can strike in the
            // same Flash.
            double dn = de.m_20270_(who);
            // Between 1.7 and 4.6 blocks only the drip sound plays; under 1.7 the strike branch
            // runs instead.
            if (dn < 4.6 && dn >= 1.7) {
                level.m_5594_(null, de.m_20183_(), ModSounds.get("drench.drip"), SoundSource.HOSTILE, 1.6f, 0.8f);
            }
            // close enough to strike
            if (dn < 1.7 && !who.m_7500_() && !who.m_5833_()) {
                Director.sting(who);
                level.m_5594_(null, who.m_20183_(), ModSounds.get("drench.rush"), SoundSource.HOSTILE, 1.6f, 1.0f);
                who.m_20301_(-10);
                level.m_8767_(ParticleTypes.f_123795_, who.m_20185_(), who.m_20188_(), who.m_20189_(), 40, 0.3, 0.3, 0.3, 0.05);
                // Deals 6 damage of the DROWNED_DRY kind with this drench as the source.
                UsDamage.hurt(who, UsDamage.DROWNED_DRY, 6f, de);
                // pull back about ten blocks, away from the player
                Vec3 away = de.m_20182_().m_82546_(who.m_20182_()).m_82542_(1, 0, 1)
                        .m_82541_().m_82490_(10).m_82549_(de.m_20182_());
                // If no safe spot exists behind it, the drench stays beside the player and can
                // strike again on the next Flash.
                BlockPos back = Transfer.safeSpot(level, BlockPos.m_274446_(away));
                // The retreat keeps the current yaw, so it still faces the player after jumping
                // back.
                if (back != null) de.m_7678_(back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5, de.m_146908_(), 0f);
            }
        }
    }

    // ---- tick: hold still, occasional drips --------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        m_20256_(Vec3.f_82478_);
        // Drips appear only on the server and only every third tick.
        if (f_19797_ % 3 == 0 && m_9236_() instanceof ServerLevel sl) {
            // drip water along the body
            sl.m_8767_(ParticleTypes.f_123803_,
                    m_20185_(), m_20186_() + 0.2 + f_19796_.m_188500_() * 1.6, m_20189_(), 1, 0.25, 0.1, 0.25, 0);
        }
        // Once the counter passes 100 ticks, the drench is removed whenever its owner lookup
        // returns null, so during its first 100 ticks a missing owner does not remove it.
        if (f_19797_ > 100 && ownerPlayer() == null) m_146870_();
    }
}
