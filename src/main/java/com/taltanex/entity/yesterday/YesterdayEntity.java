/*
 * Spawns a ghostly replay of the player's own route from one in-game day earlier and walks it tick
 * by tick. schedule checks the clock, the distance from the refuge and a once-per-day ledger mark,
 * pulls yesterday's trail samples, and hands them to spawn, which places the entity at the first
 * sample and attaches a voice echo. Each server tick then moves it between consecutive samples,
 * switching to WAIT when the owner stands on the next sample and back to WALK once they leave. It
 * removes itself at the path's end unless in TAKE, near dawn while walking, or when its owner is
 * gone, and removing it stops the echo.
 */
package com.taltanex.entity.yesterday;

import com.taltanex.compat.voice.VoiceEcho;
import com.taltanex.core.ModEntities;
import com.taltanex.core.Net;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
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
 * YESTERDAY — scripted and intangible. Replays your path from a day ago,
 * at its pace, around the same time of day: at 3:00am it walks it again.
 */
public class YesterdayEntity extends UsActor {
    /**
     * Values for the inherited actor state; schedule spawns in WALK, and the tick only moves from
     * WALK to WAIT and back.
     */
    public static final int WALK = 0;
    public static final int WAIT = 1;     // blocked: stands there instead of walking through
    public static final int TAKE = 2;     // loops the path instead of leaving at its end
    public static final int FROZEN = 3;   // stands still and does nothing

    /**
     * Points decoded from the trail; index is the start of the segment being walked and progress
     * the fraction along it, advanced 0.05 per tick.
     */
    private final List<Vec3> path = new ArrayList<>();
    private int index;
    private double progress;
    /**
     * Consecutive ticks the owner has stood on the next sample while it walks; reset whenever they
     * step off or it resumes walking.
     */
    private int blockedFor;
    /**
     * Keeps the hotbar reveal to one showing per entity, even if it is blocked again later.
     */
    private boolean hotbarShown;
    /**
     * Handle from VoiceEcho.replayDayAgo; null until schedule sets it, and passed to
     * VoiceEcho.stop on removal.
     */
    @Nullable
    private Object voice;

    public YesterdayEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 20.0).m_22268_(Attributes.f_22279_, 0.2);
    }

    @Override protected void m_8099_() {}
    @Override protected String animPrefix() { return "yesterday"; }
    @Override protected float maxBodyTurn()   { return 5f; }
    @Override protected int   headLagTicks()  { return 3; }
    @Override protected double strideBlocksPerSecond() { return 4.3; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        // Blocked and frozen states play holds, not looped gaits.
        if (s == WAIT) return hold("turn_wait");
        if (s == FROZEN) return hold("hold_pose");
        if (movingHorizontally()) {
            state.getController().setAnimationSpeed(gaitSpeed());
            return loop("walk");
        }
        return loop("idle");
    }

    // Intangible: cannot be pushed or targeted.
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6087_() { return false; }

    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }

    /**
     * Between ticks 21000 and 21600 of the day, within 128 blocks of the
     * refuge, replays the trail recorded a day earlier. Tried at most once a day.
     */
    public static void schedule(ServerPlayer player, PlayerLedger ledger, int kind) {
        ServerLevel level = player.m_284548_();
        // Example: at day time 50,500, day is 2 and timeOfDay is 2,500, which is outside the
        // 21,000 to 21,600 window, so nothing happens.
        long timeOfDay = level.m_46468_() % 24000L;
        long day = level.m_46468_() / 24000L;
        if (timeOfDay < 21000L || timeOfDay > 21600L || ledger.refuge == null) return;
        if (ledger.hasObserved("yesterday", Long.toString(day))) return; // once a day
        // Only every 20th value of the player's tick counter gets past here, so inside the window
        // the remaining checks run about once a second.
        if (player.f_19797_ % 20 != 0) return;
        // Compared squared: 128 * 128 is 16,384.
        if (player.m_20183_().m_123331_(ledger.refuge) > 128 * 128) return;
        // Takes samples from 300 ticks before this same moment yesterday to 2,400 ticks after it,
        // a 2,700-tick span.
        List<long[]> trail = ledger.trailBetween(level.m_46467_() - 24000L - 300, level.m_46467_() - 24000L + 2400);
        // The day is marked before the size check, so a trail of fewer than 20 samples still uses
        // up that day's attempt.
        ledger.observe("yesterday", Long.toString(day));
        if (trail.size() < 20) return;

        List<Vec3> path = new ArrayList<>();
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        for (long[] sample : trail) {
            // The first value of each sample is read as a packed block position and the second as
            // a time; the earliest and latest times bound what the voice echo replays.
            path.add(Vec3.m_82539_(BlockPos.m_122022_(sample[0])));
            first = Math.min(first, sample[1]);
            last = Math.max(last, sample[1]);
        }
        YesterdayEntity yesterday = spawn(level, player, path, WALK);
        yesterday.voice = VoiceEcho.replayDayAgo(yesterday, player, first, last);
        Director.noticed(player);
    }

    /**
     * path must hold at least one point, since its first point sets the spawn position; the points
     * are copied into the entity's own list, and the state is set before the entity is added to
     * the level.
     */
    public static YesterdayEntity spawn(ServerLevel level, ServerPlayer player, List<Vec3> path, int initialState) {
        YesterdayEntity y = ModEntities.YESTERDAY.get().m_20615_(level);
        y.setOwner(player);
        Vec3 start = path.get(0);
        y.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0f, 0f);
        y.path.addAll(path);
        y.m_6518_(level, level.m_6436_(BlockPos.m_274446_(start)),
                MobSpawnType.EVENT, null, null);
        y.setActorState(initialState);
        level.m_7967_(y);
        return y;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer player = ownerPlayer();
        // With no owner in this level or no path, it is discarded only once its own tick count
        // passes 40; before that it just skips the tick.
        if (player == null || player.m_9236_() != level || path.isEmpty()) {
            if (f_19797_ > 40) m_146870_();
            return;
        }
        int state = actorState();
        if (state == FROZEN) return;

        if (state == WAIT) {
            // Turns to watch you.
            m_21563_().m_24960_(player, 2f, 2f);
            faceTowards(player.m_20182_(), 1.5f);
            // Shown once, when the inherited stateTicks reaches exactly 200 in WAIT; hotbarShown
            // is set even when the recorded hotbar is empty, so there is no later retry.
            if (stateTicks == 200 && !hotbarShown) {
                PlayerLedger ledger = LedgerData.of(player);
                if (!ledger.hotbarYesterday.isEmpty()) {
                    Net.hotbar(player, ledger.hotbarYesterday, 200);
                    Notes.writeQuietly(player, ledger, "Subject stood in yesterday's way. Shown what it carried.");
                }
                hotbarShown = true;
            }
            // Once the player steps away, it walks on.
            if (player.m_20270_(this) > 2.5) {
                this.blockedFor = 0;
                setActorState(state == WAIT ? WALK : state);
            }
            return;
        }

        // Standing on its next sample for more than a second makes it wait.
        {
            Vec3 next = path.get(Math.min(this.index + 1, path.size() - 1));
            // Only WALK can become blocked, so a TAKE replay walks on regardless; with the owner
            // within 1.2 blocks of the next sample, the 21st tick in a row switches to WAIT.
            if (player.m_20182_().m_82554_(next) < 1.2 && state == WALK) {
                this.blockedFor++;
                if (this.blockedFor > 20) { setActorState(WAIT); return; }
            } else this.blockedFor = 0;
        }

        // Advances one trail sample every 20 ticks.
        progress += 0.05;
        if (progress >= 1.0) {
            progress -= 1.0;
            index++;
            // With 20 samples the end comes when index reaches 19, after 19 segments of 20 ticks
            // each, 380 ticks in all; TAKE teleports back to the first sample instead of leaving.
            if (index >= path.size() - 1) {
                if (state == TAKE) { index = 0; Vec3 first = path.get(0); m_6034_(first.f_82479_, first.f_82480_, first.f_82481_); }
                else { m_146870_(); return; }
            }
        }
        // A gap of more than 8 blocks between samples is jumped instead of interpolated.
        Vec3 a = path.get(index), b = path.get(Math.min(index + 1, path.size() - 1));
        // Setting progress to 1.0 makes the next tick's 0.05 step cross 1.0, so the following
        // segment starts right after the jump.
        if (a.m_82554_(b) > 8.0) { m_6034_(b.f_82479_, b.f_82480_, b.f_82481_); progress = 1.0; return; }
        double s = Mth.m_14008_(progress, 0.0, 1.0);
        Vec3 at = a.m_165921_(b, s);
        Vec3 facing = b.m_82546_(a);
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Turning is skipped on a near-zero segment, where the difference gives no usable heading.
        if (facing.m_165925_() > 1.0E-4) faceTowards(at.m_82549_(facing), 6f);

        // A walking Yesterday leaves around dawn.
        long night = level.m_46468_() % 24000L;
        // Day times above 23,500 or below 500 count as dawn; a TAKE replay never leaves this way.
        if (state == WALK && (night > 23500 || night < 500)) { m_146870_(); return; }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        VoiceEcho.stop(voice); // discarding must silence the echo too
        voice = null;
        super.m_142687_(reason);
    }

    @Override
    protected void m_7840_(double fallDistance, boolean onGround, BlockState state, BlockPos pos) {}

}
