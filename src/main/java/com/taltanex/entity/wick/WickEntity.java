/*
 * Spawns and runs a server-side stalker that finds the player's torches underground, snuffs them
 * one by one from the farthest inward, then chases and strikes once the player stands in darkness.
 * The schedule method rolls for a spawn every 100 ticks and records a per-day observation in the
 * player's ledger only when spawnBehindTorchLine succeeds. Each AI tick, the state field picks a
 * handler: snuffing rescans the torch line and moves to APPROACH when it runs out, approach moves
 * to STRIKE within reach, and strike returns to APPROACH with a cooldown. A still lantern sends
 * any active state to RECOIL, then WAIT, then LEAVE, and the entity only despawns while the player
 * is not looking at it.
 */
package com.taltanex.entity.wick;

import com.taltanex.block.SpentTorchBlock;
import com.taltanex.block.StillLanternBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.director.RestorationLog;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.entity.recorder.Recordings;
import com.taltanex.ledger.ChunkSafety;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.LedgerEvents;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Margin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/** Wick: follows a player underground along their torch line, snuffing torches from the far end,
 *  then closes in to strike in the dark. Leaves once the player isn't looking. */
public class WickEntity extends UsActor {

    /**
     * State ids for actorState(). ARRIVE is 0, which mainAnimation tests as the literal 0.
     */
    public static final int ARRIVE = 0, SNUFF = 1, STRIKE = 2, RECOIL = 3, WAIT = 4, LEAVE = 5, APPROACH = 6;
    /**
     * Animation action names. Each name passed to action() below is one of these.
     */
    private static final String[] ACTIONS = {"snuff", "reach", "recoil"};
    /**
     * Set at spawn as the inverse of requirePlaced, so later torch scans use the same filter the
     * spawn used.
     */
    private boolean anyTorch; // any torch counts, not only player-placed ones
    @Nullable private Vec3 lastPlayerPos;
    /**
     * strikeIn starts at -1 and is only meaningful once approach sets it to 10. cooldown gates new
     * strikes and drops by one each tick.
     */
    private int sinceSnuff, strikeIn = -1, cooldown;
    /**
     * Lifespan in ticks. It is decremented in m_8024_ only when the owner is present and in the
     * same level, because of short-circuiting.
     */
    private int life = 2400;

    public WickEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 50.0).m_22268_(Attributes.f_22279_, 0.12)
                .m_22268_(Attributes.f_22277_, 40.0).m_22268_(Attributes.f_22278_, 0.6);
    }

    @Override protected void m_8099_() {
        // Only a float goal is registered. All other movement is driven directly through the
        // navigator in m_8024_.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "wick"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return 2f; }
    @Override protected int headLagTicks() { return 6; }
    @Override protected double strideBlocksPerSecond() { return 0.55; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        if (s == WAIT) return loop("wait_edge");
        if (movingHorizontally()) { state.getController().setAnimationSpeed(gaitSpeed()); return loop("walk"); }
        // State 0 is ARRIVE, so a freshly spawned Wick that is standing still plays the listen
        // loop.
        return s == 0 ? loop("listen") : loop("idle");
    }

    // ---- scheduling ----

    public static void schedule(ServerPlayer p, PlayerLedger l, int act) {
        ServerLevel level = p.m_284548_();
        // Runs only on ticks divisible by 100 and only while the player counts as underground.
        if (p.f_19797_ % 100 != 0 || !LedgerEvents.underground(level, p.m_20183_())) return;
        // Skips the spawn if a Wick owned by this player already exists within 96 blocks.
        if (!level.m_6443_(WickEntity.class, p.m_20191_().m_82400_(96),
                w -> p.m_20148_().equals(w.ownerId())).isEmpty()) return;
        // Day index from level time. For example, time 50000 gives day 2, and that day is the
        // observation key.
        long day = level.m_46468_() / 24000L;
        if (l.hasObserved("wick", Long.toString(day))) return;
        // One chance in 40 per eligible check.
        if (p.m_217043_().m_188503_(40) != 0) return;
        // The day is marked only on success, so a failed placement can retry later the same day.
        if (spawnBehindTorchLine(level, p, true) != null) l.observe("wick", Long.toString(day));
    }

    /** A Wick placed near the far end of the player's torch line, or null. {@code requirePlaced}
     *  limits the line to torches the player placed. */
    @Nullable
    public static WickEntity spawnBehindTorchLine(ServerLevel level, ServerPlayer p, boolean requirePlaced) {
        List<BlockPos> line = torchLine(level, p, requirePlaced);
        // line is sorted farthest-first, so get(0) below is the torch farthest from the player.
        if (line.size() < 4) return null; // too few torches to make a line
        // Near the torch farthest from the player, in darkness, unseen.
        BlockPos far = line.get(0);
        BlockPos spot = darkSpotNear(level, far, p);
        if (spot == null) return null;
        // The entity factory may return null, and the spawn is abandoned in that case.
        WickEntity w = ModEntities.WICK.get().m_20615_(level);
        if (w == null) return null;
        w.setOwner(p);
        w.anyTorch = !requirePlaced;
        w.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
        w.faceTowards(p.m_20182_(), 360f);
        w.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
        w.setActorState(ARRIVE);
        level.m_7967_(w);
        return w;
    }

    private static List<BlockPos> torchLine(ServerLevel level, ServerPlayer p, boolean requirePlaced) {
        List<BlockPos> out = new ArrayList<>();
        BlockPos c = p.m_20183_();
        // Scans an 81×81×21 box centred on the player for the two torch block types.
        for (BlockPos pos : BlockPos.m_121940_(c.m_7918_(-40, -10, -40), c.m_7918_(40, 10, 40))) {
            BlockState s = level.m_8055_(pos);
            if (!s.m_60713_(Blocks.f_50081_) && !s.m_60713_(Blocks.f_50082_)) continue;
            if (requirePlaced && !ChunkSafety.isPlayerPlaced(level, pos)) continue;
            // Stored as its own copy because the box iteration reuses one mutable position.
            out.add(pos.m_7949_());
        }
        // Sorts by squared distance in descending order: index 0 is the farthest torch and the
        // last index is the nearest.
        out.sort((a, b) -> -Double.compare(a.m_123331_(c), b.m_123331_(c)));
        return out;
    }

    @Nullable
    private static BlockPos darkSpotNear(ServerLevel level, BlockPos near, ServerPlayer p) {
        for (int i = 0; i < 24; i++) {
            // Up to 24 random tries within ±4 blocks horizontally and ±1 vertically of the torch.
            BlockPos at = near.m_7918_(level.f_46441_.m_188503_(9) - 4, level.f_46441_.m_188503_(3) - 1, level.f_46441_.m_188503_(9) - 4);
            // Needs three free blocks stacked from at upward and a floor block below that passes
            // the state check.
            if (!level.m_8055_(at).m_60795_() || !level.m_8055_(at.m_7494_()).m_60795_()
                    || !level.m_8055_(at.m_6630_(2)).m_60795_() || !level.m_8055_(at.m_7495_()).m_280296_()) continue;
            if (level.m_45517_(LightLayer.BLOCK, at) > 7) continue; // between torches, not ON one
            if (visibleFrom(level, p, at)) continue;
            return at;
        }
        return null;
    }

    private static boolean visibleFrom(ServerLevel level, ServerPlayer p, BlockPos at) {
        Vec3 eye = p.m_146892_();
        // Aims at the centre of the block above the spot, about the body height of a standing
        // Wick.
        Vec3 target = Vec3.m_82512_(at.m_7494_());
        // A MISS means no visual block shape lies between the player's eye and the target, so the
        // spot counts as visible.
        return level.m_45547_(new ClipContext(eye, target, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    // ---- behaviour ----

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // Leaves when the owner is gone, in another level, or the lifespan is spent. It also
        // leaves when, outside the Margin, the player has not been underground and the current
        // state is older than 200 ticks. The && binds before the ||.
        if (p == null || p.m_9236_() != level || --life <= 0
                || !(Margin.isMargin(level) || LedgerEvents.underground(level, p.m_20183_())) && stateTicks > 200) {
            // The run has moved on: he goes as soon as he's unobserved.
            if (p == null || !seenBy(p, 64, 0.5)) m_146870_();
            return;
        }
        if (cooldown > 0) cooldown--;
        m_21563_().m_24960_(p, 3f, 3f);

        // A still lantern nearby, or one held close by the player, drives him back.
        int s = actorState();
        // Skipped in RECOIL, WAIT and LEAVE so the lantern does not restart the recoil every tick.
        if (s != RECOIL && s != WAIT && s != LEAVE
                && (StillLanternBlock.protectedHere(level, m_20183_())
                || StillLanternBlock.held(p) && m_20270_(p) < 7)) {
            m_21573_().m_26573_(); setActorState(RECOIL); action("recoil"); return;
        }

        switch (s) {
            case ARRIVE, SNUFF -> snuffing(level, p);
            case APPROACH -> approach(level, p);
            case STRIKE -> strike(level, p);
            case RECOIL -> {
                // Target point 4 blocks further from the player on the horizontal plane. For
                // example, Wick at x=10 and player at x=0 with equal z gives x=14.
                Vec3 back = m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(4).m_82549_(m_20182_());
                m_21573_().m_26519_(back.f_82479_, back.f_82480_, back.f_82481_, 0.8);
                // About one second of backing off before it holds still at a distance.
                if (stateTicks > 20) setActorState(WAIT);
            }
            case WAIT -> {
                m_21573_().m_26573_();
                faceTowards(p.m_20182_(), 2f);
                // 600 ticks is 30 seconds.
                if (stateTicks > 600) setActorState(LEAVE); // after a long wait he leaves
            }
            case LEAVE -> {
                // Uses a 0.4 seen threshold, stricter than the 0.5 used when the run moves on.
                if (!seenBy(p, 64, 0.4)) m_146870_();
            }
            default -> {}
        }
    }

    /** Follow the last stretch of unsnuffed torches, leaving darkness behind him. */
    private void snuffing(ServerLevel level, ServerPlayer p) {
        // Turns ARRIVE into SNUFF on the first tick, so both cases share this handler.
        setActorState(SNUFF);
        sinceSnuff++;
        Vec3 now = p.m_20182_();
        // Moved more than 0.6 blocks, since 0.36 is squared, compared with the sample taken 10
        // ticks earlier. The comparison runs before the sample is refreshed on the same tick.
        boolean stepped = lastPlayerPos != null && now.m_82557_(lastPlayerPos) > 0.36;
        if (this.f_19797_ % 10 == 0) lastPlayerPos = now;

        // Drift toward the player's last recorded noise.
        Recordings.Noise noise = Recordings.LAST_NOISE.get(p.m_20148_());
        // Only noises under 100 ticks old are followed, and only when the navigator check on this
        // line passes.
        if (noise != null && level.m_46467_() - noise.time() < 100 && m_21573_().m_26571_())
            m_21573_().m_26519_(noise.pos().m_123341_(), noise.pos().m_123342_(), noise.pos().m_123343_(), 0.8);

        // Combined with the next check, a snuff on tick T is followed by sinceSnuff 10 at T+10,
        // which is under 12. The next snuff can come no sooner than T+20.
        if (!stepped || sinceSnuff < 12) return; // one torch per real step
        if (this.f_19797_ % 10 != 0) return;    // at most every ten ticks
        List<BlockPos> line = torchLine(level, p, !anyTorch);
        // Closes in if no torches remain, or if a single torch remains more than 12 blocks from
        // the player.
        if (line.isEmpty() || line.get(line.size() - 1).m_123331_(p.m_20183_()) > 12 * 12 && line.size() <= 1) {
            setActorState(APPROACH); // the line runs out: close for the strike
            return;
        }
        // Always snuffs the farthest torch, so darkness advances toward the player.
        BlockPos torch = line.get(0);
        snuff(level, p, torch);
        sinceSnuff = 0;
        if (line.size() == 1) setActorState(APPROACH);
    }

    private void snuff(ServerLevel level, ServerPlayer p, BlockPos torch) {
        // Relocate beside the torch only while the player isn't looking.
        BlockPos spot = darkSpotNear(level, torch, p);
        // Teleports beside the torch only when the player's seen test at 0.3 fails.
        if (spot != null && !seenBy(p, 64, 0.3))
            m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, m_146908_(), 0);
        faceTowards(Vec3.m_82512_(torch), 360f);
        action("snuff");
        BlockState s = level.m_8055_(torch);
        // A wall torch keeps its facing on the spent wall variant; every other match becomes the
        // standing spent torch.
        BlockState spent = s.m_60713_(Blocks.f_50082_)
                ? ModBlocks.SPENT_WALL_TORCH.get().m_49966_().m_61124_(WallTorchBlock.f_58119_, s.m_61143_(WallTorchBlock.f_58119_))
                : ModBlocks.SPENT_TORCH.get().m_49966_();
        // Outside the Margin, the original state is logged before replacement so it can be
        // restored later.
        if (!Margin.isMargin(level))
            RestorationLog.get(level.m_7654_()).record(level, p.m_20148_(), torch, s, spent);
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(torch, spent, 3);
        // Pitch is randomised between 0.9 and 1.1.
        level.m_5594_(null, torch, ModSounds.get("wick.snuff"), SoundSource.HOSTILE, 1.1f, 0.9f + f_19796_.m_188501_() * 0.2f);
    }

    /** Torches all spent — he looks for the player himself, and strikes the moment he's close and dark. */
    private void approach(ServerLevel level, ServerPlayer p) {
        // Dark means a light value of 3 or less at the player's eye position.
        boolean dark = level.m_46803_(BlockPos.m_274446_(p.m_146892_())) <= 3;
        // Faster in the dark, slower in light; he only reaches for the player in the dark.
        if (stateTicks % 20 == 0)
            m_21573_().m_5624_(p, dark ? 1.0 : 0.6);
        // Triggers at under 2.5 blocks, while the hit itself allows under 3, so a small step back
        // does not void the strike.
        if (dark && m_20270_(p) < 2.5 && cooldown <= 0 && !StillLanternBlock.held(p)) {
            m_21573_().m_26573_();
            setActorState(STRIKE);
            // Gives a 10-tick wind-up before strike() resolves.
            strikeIn = 10;
            action("reach");
            level.m_5594_(null, m_20183_(), ModSounds.get("wick.reach_warn"), SoundSource.HOSTILE, 1.2f, 1f);
        }
        // Lit again with torches in range: back to snuffing.
        if (!dark && stateTicks > 200 && torchLine(level, p, !anyTorch).size() > 0) setActorState(SNUFF);
    }

    private void strike(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), 6f);
        // Counts 10 down to 0, so the hit resolves on the tenth STRIKE tick.
        if (--strikeIn > 0) return;
        // The sting only lands if the player is still in reach and holds no still lantern.
        if (m_20270_(p) < 3 && !StillLanternBlock.held(p)) {
            Director.sting(p);
            level.m_5594_(null, m_20183_(), ModSounds.get("wick.strike"), SoundSource.HOSTILE, 1.4f, 1f);
            UsDamage.hurt(p, UsDamage.SNUFFED, 7, this);
            // Held torches and lanterns burn out too.
            for (InteractionHand h : InteractionHand.values()) {
                ItemStack held = p.m_21120_(h);
                // Checks both hands against four light items.
                if (held.m_150930_(Items.f_42000_) || held.m_150930_(Items.f_42778_) || held.m_150930_(Items.f_42779_) || held.m_150930_(Items.f_42053_)) {
                    ItemStack spent = SpentTorchBlock.spentItem();
                    // The first and fourth item types keep their full stack count. The other two
                    // are replaced by a single spent item.
                    spent.m_41764_(held.m_150930_(Items.f_42000_) || held.m_150930_(Items.f_42053_) ? held.m_41613_() : 1);
                    p.m_21008_(h, spent);
                }
            }
            Net.soot(p, 120);
            PlayerLedger l = LedgerData.of(p);
            Notes.writeQuietly(p, l, "Subject was in the dark again.");
        }
        // Set whether or not the hit landed, so the next strike waits at least 60 ticks.
        cooldown = 60;
        setActorState(APPROACH); // back to the chase
    }
}
