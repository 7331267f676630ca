package com.taltanex.entity.draft;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.UsActor;
import com.taltanex.world.Transfer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * DRAFT — a crowd of standing figures that never walk on their own. Each time their owner
 * covers a full block, every figure steps toward them; one that reaches the player stings,
 * hurts and slows them, then is thrown back.
 */
public class DraftEntity extends UsActor {
    private static final String[] ACTIONS = {"step_l", "step_r", "touch"};

    /** Last known position and leftover walked distance of each owner, by player UUID. */
    private static final java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3> LAST = new java.util.HashMap<>();
    private static final java.util.Map<java.util.UUID, Double> WALKED = new java.util.HashMap<>();

    private int cooldown;
    private boolean leftFoot;

    public DraftEntity(EntityType<? extends PathfinderMob> t, Level l) {
        super(t, l);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        // Movement speed is zero, so nothing but step() and the throw-back moves a figure.
        return PathfinderMob.m_21552_()
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, 16.0)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, 0.0)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_, 0.8);
    }

    @Override protected void m_8099_() {}

    @Override protected String animPrefix() { return "draft"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return 0; }
    @Override protected RawAnimation mainAnimation(software.bernie.geckolib.core.animation.AnimationState<UsActor> s) { return loop("stand"); }

    /** Rooted in place; position is only changed by step(). */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 v) { super.m_7023_(net.minecraft.world.phys.Vec3.f_82478_); }

    /** Spawns the crowd 18 to 34 blocks around the player. */
    public static void spawnCrowd(ServerLevel level, ServerPlayer player, int count) {
        int spawned = 0;
        // Up to four tries per wanted figure, so spots that cannot be stood on may leave the crowd
        // smaller than count.
        for (int i = 0; i < count * 4 && spawned < count; i++) {
            double ang = level.f_46441_.m_188500_() * Math.PI * 2;
            double dist = 18 + level.f_46441_.m_188500_() * 16;
            net.minecraft.core.BlockPos c = net.minecraft.core.BlockPos.m_274561_(
                    player.m_20185_() + Math.cos(ang) * dist, 0, player.m_20189_() + Math.sin(ang) * dist);
            // Loads the chunk first so the heightmap below gives a real surface height.
            level.m_46865_(c);
            c = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c);
            if (!Transfer.standable(level, c)) continue;

            DraftEntity e = ModEntities.DRAFT.get().m_20615_(level);
            // If the type cannot be created, no figure will be, so the loop stops early; LAST and
            // WALKED are then not reset.
            if (e == null) return;
            e.setOwner(player);
            e.m_7678_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5, 0, 0);
            e.faceTowards(player.m_20182_(), 360.0f);
            e.m_6518_(level, level.m_6436_(c), net.minecraft.world.entity.MobSpawnType.EVENT, null, null);
            level.m_7967_(e);
            spawned++;
        }
        // The owner's walked distance starts over at zero, so the new crowd does not step at once.
        LAST.put(player.m_20148_(), player.m_20182_());
        WALKED.put(player.m_20148_(), 0.0);
    }

    /** Moves this player's crowd one step for every full block the player has walked. */
    public static void tickCrowd(ServerLevel level, ServerPlayer player) {
        var last = LAST.getOrDefault(player.m_20148_(), player.m_20182_());
        double moved = player.m_20182_().m_82546_(last).m_165924_();
        LAST.put(player.m_20148_(), player.m_20182_());

        // LAST is already updated before this return, so a teleport or long jump is dropped
        // entirely instead of being counted on the next call. Calls come once a second
        // (Margin.tickPlayer), in which a walk covers about 4.3 blocks and a sprint about 5.6.
        if (player.m_6047_() || moved > 10) return; // sneaking, or a jump too large to count as walking
        double walked = WALKED.getOrDefault(player.m_20148_(), 0.0) + moved;
        int steps = 0;
        // Whole blocks become steps and the remainder carries over, so two calls of 0.6 give one
        // step at the second call with 0.2 left.
        while (walked >= 1.0) { walked -= 1.0; steps++; }
        WALKED.put(player.m_20148_(), walked);
        if (steps == 0) return;

        // Only figures within 96 blocks of their owner step; ones farther away stay put.
        java.util.List<DraftEntity> mine = level.m_6443_(DraftEntity.class, player.m_20191_().m_82400_(96.0),
                d -> player.m_20148_().equals(d.ownerId()));

        // Occasionally refill the crowd when too few remain.
        if (mine.size() < 4 && level.f_46441_.m_188503_(40) == 0) spawnCrowd(level, player, 4);

        for (DraftEntity d : mine) d.step(level, player, steps);
        // Volume grows with crowd size, 0.3 plus 0.1 per figure, capped at 1.4.
        level.m_5594_(null, player.m_20183_(), ModSounds.get("draft.step"), SoundSource.HOSTILE,
                Math.min(1.4f, 0.3f + mine.size() * 0.1f), 0.9f + level.f_46441_.m_188501_() * 0.2f);
    }

    private void step(ServerLevel level, ServerPlayer player, int steps) {
        net.minecraft.world.phys.Vec3 toP = player.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
        double dist = toP.m_82553_();
        // A figure standing almost on the player has no usable direction to turn or move in.
        if (dist < 0.1) return;

        // Close in, but stop 0.8 blocks short of the player.
        double keep = 0.8;
        // Each step covers at most 0.9 blocks, and the figure never gets closer than 0.8; when
        // dist is 0.8 or less, advance is zero or negative and the figure only turns.
        double advance = Math.min(dist - keep, 0.9 * steps);
        if (advance > 0) {
            net.minecraft.world.phys.Vec3 np = m_20182_().m_82549_(toP.m_82541_().m_82490_(advance));
            int ny = level.m_6924_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.m_14107_(np.f_82479_), net.minecraft.util.Mth.m_14107_(np.f_82481_));
            // A move to ground more than about four blocks above or below is skipped, so the
            // figure waits at cliffs and walls instead of climbing them.
            if (Math.abs(ny - m_20186_()) <= 4.1) m_7678_(np.f_82479_, ny, np.f_82481_, m_146908_(), 0);
        }

        // The factor converts radians to degrees; the negated x makes the yaw face the player.
        lockYaw((float) (net.minecraft.util.Mth.m_14136_(-toP.f_82479_, toP.f_82481_) * 57.2957763671875));
        leftFoot = !leftFoot;
        action(leftFoot ? "step_l" : "step_r");

        // Cooldown counts steps rather than ticks: after a sting this figure skips three steps'
        // worth of stings, and it only drops on steps that do not sting.
        if (cooldown <= 0 && m_20270_(player) < 1.5 && !player.m_7500_() && !player.m_5833_()) {
            action("touch");
            com.taltanex.director.Director.sting(player);
            level.m_5594_(null, m_20183_(), ModSounds.get("draft.touch"), SoundSource.HOSTILE, 1.2f, 1.0f);
            com.taltanex.entity.UsDamage.hurt(player, com.taltanex.entity.UsDamage.DRAFTED, 3.0f, this);
            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_, 60, 1, false, false));
            // The throw-back uses the same horizontal direction flipped, landing 7 blocks out on
            // top of the ground there with no height check.
            cooldown = 3;
            // Thrown back 7 blocks, away from the player.
            net.minecraft.world.phys.Vec3 back = m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1)
                    .m_82541_().m_82490_(7).m_82549_(m_20182_());
            int by = level.m_6924_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.m_14107_(back.f_82479_), net.minecraft.util.Mth.m_14107_(back.f_82481_));
            m_7678_(back.f_82479_, by, back.f_82481_, m_146908_(), 0);
        } else if (cooldown > 0) cooldown--;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Despawns once its owner is gone.
        if (f_19797_ > 100 && ownerPlayer() == null) m_146870_();
    }
}
