package com.taltanex.entity.prop_master;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * THE PROP MASTER. A posed prop that only spawns in the "prop_store" set,
 * standing against a shelf out of its owner's sight. It waits posed,
 * wakes, stalks its owner in lurching beats, and reaches for them when
 * close. Hits cannot hurt it; they only make it knock back and wake
 * sooner.
 */
public class PropMasterEntity extends UsActor {

    // MODE MACHINE
    public static final int POSED = 0;
    public static final int WAKE = 1;
    public static final int STALK = 2;
    public static final int REACH = 3;
    public static final int SETTLE = 4;

    /**
     * These names are the action tracks passed to action().
     */
    private static final String[] ACTIONS = {"reach", "knock"};

    // Vertical offsets tried when looking for floor: nearest first.
    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3, 4, -4};

    private static final int BEAT = 20;     // ticks per lurch beat
    private static final int WAKE_TICKS = 30;
    private static final int HOOK_TICK = 17;
    private static final int REACH_TICKS = 36;
    private static final double LUNGE = 1.25;  // navigation speed during the lunge
                                               // part of a beat
    private static final double CREEP = 0.4;   // navigation speed for the rest
                                               // of the beat
    private static final double REACH_START = 2.6;
    private static final double REACH_HIT = 3.1;

    // STATE
    private int still = -1;   // ticks until it next wakes
    private int cycles;       // rests taken; each one shortens the next
    private int beat;         // ticks into the current stalk
    private int tocksLeft;    // tocks left before the stalk settles
    private int lastSeen;     // last tick its owner was seen looking at it
    private int lastKnock = -200;
    private boolean noted;    // note written at most once per entity

    public PropMasterEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
            .m_22268_(Attributes.f_22276_, 40.0D)
            .m_22268_(Attributes.f_22279_, 0.25D)
            .m_22268_(Attributes.f_22277_, 48.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8099_() {
        // Its only goal is floating; all movement is driven from the tick.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "prop_master"; }
    @Override protected String[] actions() { return ACTIONS; }

    // Body may only turn while stalking or reaching; posed it stays square.
    @Override
    protected float maxBodyTurn() {
        return switch (actorState()) {
            case STALK -> 5.0F;
            case REACH -> 9.0F;
            default -> 0.0F;
        };
    }

    // ===== ANIMATION (controller via UsActor; only the MAIN track) =====

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> st) {
        return switch (actorState()) {
            case WAKE -> hold("wake");         // holds its last pose
            case STALK -> loop("lurch");
            case REACH -> loop("brace");
            case SETTLE -> thenLoop("settle", "idle");
            default -> loop("idle");
        };
    }

    // ===== THE SPAWNER =====

    public static int wanted() { return 1; }

    /**
     * Spawns one for the owner in the "prop_store" set, out of their
     * sight next to a shelf. Returns false when the owner is a
     * spectator, one already exists nearby, or no spot was found.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner,
            RandomSource r) {
        if (owner.m_5833_()) return false;
        Sets.Info set = Sets.of(level.m_46472_());
        if (set == null || !"prop_store".equals(set.id)) return false;
        // Only one per owner within a 96-block box around them.
        if (!level.m_6443_(PropMasterEntity.class,
                owner.m_20191_().m_82400_(96.0),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;

        PropMasterEntity e = ModEntities.PROP_MASTER.get().m_20615_(level);
        if (e == null) return false;
        BlockPos at = e.findMark(level, owner, r, 16.0, 40.0);
        if (at == null) return false; // no hidden spot this time — try later
        e.setOwner(owner);
        e.m_6518_(level, level.m_6436_(at),
            MobSpawnType.EVENT, null, null);
        e.setActorState(POSED);
        // Initial countdown of 200 to 319 ticks before the first wake.
        e.still = 200 + r.m_188503_(120);
        e.lastSeen = 0;
        level.m_7967_(e);
        return true;
    }

    /**
     * A standable spot between `minDist` and `maxDist` from the owner,
     * beside a shelf, that the owner has no clear line to at either
     * eye height. Moves this entity there (facing away from the shelf)
     * while testing.
     */
    @Nullable
    private BlockPos findMark(ServerLevel level, ServerPlayer owner,
            RandomSource r, double minDist, double maxDist) {
        Vec3 eye = owner.m_146892_();
        for (int i = 0; i < 24; i++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            double d = minDist + r.m_188500_() * (maxDist - minDist);
            int bx = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int bz = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            // The floor search starts at the owner's feet height and tries up to four blocks above
            // and below.
            BlockPos at = ground(level, bx, Mth.m_14107_(owner.m_20186_()), bz);
            if (at == null) continue;
            Direction shelf = shelfBeside(level, at);
            if (shelf == null) continue; // nothing to stand against
            Vec3 c = Vec3.m_82539_(at);
            // The yaw is the opposite of the shelf side, so it faces away from the shelf.
            float yaw = shelf.m_122424_().m_122435_();
            this.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, yaw, 0f);
            // Hidden at both heights, and the body fits there.
            if (!hasClearLine(eye, c.m_82520_(0, 0.8, 0))
                    && !hasClearLine(eye, c.m_82520_(0, 2.6, 0))
                    && level.m_45786_(this)) {
                lockYaw(yaw);
                return at;
            }
        }
        return null;
    }

    /** Column probe: the first standable floor with headroom clear above. */
    @Nullable
    private static BlockPos ground(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int d : DY) {
            m.m_122178_(x, y + d, z);
            if (!Transfer.standable(level, m)) continue;
            // Both blocks two and three above the floor must have no collision shape.
            if (clear(level, m.m_6630_(2)) && clear(level, m.m_6630_(3)))
                return m.m_7949_();
        }
        return null;
    }

    /** No collision shape at this block. */
    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /** The first horizontal side with two solid blocks above floor level — its shelf. */
    @Nullable
    private static Direction shelfBeside(ServerLevel level, BlockPos at) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos s = at.m_7494_().m_121945_(d);
            // A side counts as a shelf only if both blocks stacked above floor level there are
            // solid.
            if (!clear(level, s) && !clear(level, s.m_7494_())) return d;
        }
        return null;
    }

    // ===== THE TICK =====

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Only during its first 5 ticks does an ownerless actor claim the nearest player within 40
        // blocks. Later it is removed on the owner check below.
        if (ownerId() == null && this.f_19797_ < 5) {
            Player near = level.m_45930_(this, 40.0);
            if (near != null) setOwner(near);
        }
        ServerPlayer p = ownerPlayer();
        // 9216 is 96 squared, so the actor is removed once its owner is more than 96 blocks away,
        // in another level, or gone.
        if (p == null || p.m_9236_() != level
                || this.m_20280_(p) > 9216.0) {
            this.m_146870_();
            return;
        }
        SetGenerator g = Sets.generator(level);
        if (g != null && this.m_20186_() < g.layout.fallLimit()) {
            this.m_146870_(); // fell out of the set
            return;
        }

        // Owner looking at it: remember when; seeing it move while
        // stalking or reaching writes a note, once.
        if (this.f_19797_ % 10 == 0 && !p.m_5833_()
                && seenBy(p, 48.0, 0.6)) {
            lastSeen = this.f_19797_;
            if (!noted && (actorState() == STALK || actorState() == REACH)) {
                noted = true;
                Notes.writeQuietly(p, LedgerData.of(p),
                    "Subject saw a prop move between the ticks.");
            }
        }

        // Unseen for too long (much shorter once it is old): gone.
        int unseen = this.f_19797_ - lastSeen;
        // After 6000 unseen ticks it always goes. Once it has lived past 24000 ticks, 400 unseen
        // ticks are enough.
        if (unseen > 6000 || (this.f_19797_ > 24000 && unseen > 400)) {
            this.m_146870_();
            return;
        }

        // -1 marks an unset countdown, for example after loading a tag without "Still". It is
        // replaced by 200 to 319 ticks.
        if (still < 0) still = 200 + this.f_19796_.m_188503_(120);

        switch (actorState()) {
            case WAKE -> wakeTick(level, p);
            case STALK -> stalkTick(level, p);
            case REACH -> reachTick(level, p);
            default -> postedTick(level, p); // POSED + SETTLE
        }
    }

    /** Posed: stands still and ticks; counts down to waking. */
    private void postedTick(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        if (this.f_19797_ % 20 == 0)
            sound(level, "prop_master.tick", 0.55F, 1.0F);
        if (p.m_5833_()) return;
        if (--still <= 0) wake(level, p);
    }

    private void wake(ServerLevel level, ServerPlayer p) {
        // Far away and unseen for a while: try to move to a new hidden
        // spot closer in; if none is found, stay where it was.
        if (this.m_20280_(p) > 1296.0
                && this.f_19797_ - lastSeen > 100) {
            BlockPos was = this.m_20183_();
            // findMark teleports this entity while it tests candidates. On success it is left on
            // the new spot with its yaw locked. On failure it is put back on the centre of the
            // block it started in.
            if (findMark(level, p, this.f_19796_, 14.0, 26.0) == null) {
                this.m_7678_(was.m_123341_() + 0.5, was.m_123342_(), was.m_123343_() + 0.5,
                    this.m_146908_(), 0f);
            }
        }
        setActorState(WAKE);
        sound(level, "prop_master.wind", 1.0F, 1.0F);
    }

    private void wakeTick(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        int t = stateTicks;
        // Four ticks on the wind-up, each a little louder and higher than the last.
        if (t == 8 || t == 16 || t == 22 || t == 27)
            sound(level, "prop_master.tick", 0.7F + t * 0.02F, 1.0F + t * 0.012F);
        if (t < WAKE_TICKS) return;
        beat = 0;
        // Stalk length grows with rests taken. With 0 or 1 cycles there are 4 tocks. With 8 or
        // more cycles the extra is capped at 4, giving 8 tocks.
        tocksLeft = 4 + Math.min(4, cycles / 2);
        setActorState(STALK);
        tock(level);
    }

    /** The lurch: fast for the first part of each beat, slow for the rest. */
    private void stalkTick(ServerLevel level, ServerPlayer p) {
        // When the stalk settles on this tick, nothing else here runs.
        if (beat(level)) return; // it settled
        int phase = beat % BEAT;
        // The bonus is capped at six cycles, so the lunge speed tops out at 1.25 + 0.18 = 1.43.
        double lunge = LUNGE + 0.03 * Math.min(cycles, 6); // a little faster every cycle
        // Phases 0 to 7 of each 20-tick beat lunge, and phases 8 to 19 creep.
        this.m_21573_().m_26517_(phase < 8 ? lunge : CREEP);
        if (p.m_5833_()) {
            this.m_21573_().m_26573_();
            return;
        }
        // Repaths only at phases 0 and 10, so the path target updates twice per beat.
        if (phase % 10 == 0)
            this.m_21573_().m_5624_(p, phase < 8 ? lunge : CREEP);
        // The reach is attempted only on even ticks.
        if (this.f_19797_ % 2 == 0
                && this.m_20270_(p) <= REACH_START
                && canSeePlayer(p, 4.1)) {
            this.m_21573_().m_26573_();
            setActorState(REACH);
            action("reach");
        }
    }

    /** The reach: stops, turns toward the owner, and hooks on HOOK_TICK. */
    private void reachTick(ServerLevel level, ServerPlayer p) {
        // The beat keeps counting while reaching, so tocks and the stalk budget run on through a
        // reach.
        beat(level);
        this.m_21573_().m_26573_();
        int t = stateTicks;
        // It only turns for the first 14 ticks, so the facing checked at HOOK_TICK was fixed three
        // ticks earlier.
        if (t < 14) faceTowards(p.m_20182_(), 9f);
        if (t == HOOK_TICK && !p.m_5833_() && hooked(p)) {
            caught(level, p);
            return;
        }
        if (t >= REACH_TICKS) {
            // Goes back to stalking with the beat counter where it left off, not reset.
            if (tocksLeft > 0) setActorState(STALK);
            else rest(level);
        }
    }

    /** True if the reach landed — distance, facing cone, and a line of sight. */
    private boolean hooked(ServerPlayer p) {
        if (this.m_20270_(p) > REACH_HIT) return false;
        Vec3 to = p.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1);
        // A near-zero horizontal offset cannot be normalized. When the owner is almost directly
        // above or below, the facing cone check is skipped.
        if (to.m_82556_() > 1.0e-4) {
            Vec3 facing = Vec3.m_82498_(0f, this.m_146908_());
            // A dot product of 0.25 allows roughly 75 degrees either side of its facing.
            if (facing.m_82526_(to.m_82541_()) < 0.25) return false;
        }
        // Both lines start 1.8 blocks above its feet. The reach lands if either the owner's eyes
        // or their mid-body at 0.9 is visible.
        return hasClearLine(this.m_20182_().m_82520_(0, 1.8, 0), p.m_146892_())
            || hasClearLine(this.m_20182_().m_82520_(0, 1.8, 0),
                            p.m_20182_().m_82520_(0, 0.9, 0));
    }

    /** Advances the beat; tocks on each full beat. True iff the stalk settled now. */
    private boolean beat(ServerLevel level) {
        beat++;
        if (beat % BEAT != 0) return false;
        // During REACH the count can reach zero without settling here. reachTick then rests at
        // REACH_TICKS because tocksLeft is no longer positive.
        if (--tocksLeft <= 0 && actorState() == STALK) {
            rest(level);
            return true;
        }
        if (tocksLeft > 0) tock(level);
        return false;
    }

    private void tock(ServerLevel level) {
        sound(level, "prop_master.tock",
            1.0F, 0.97F + this.f_19796_.m_188501_() * 0.06F);
    }

    /** Settles back into a pose. Each rest is shorter than the last,
     *  down to a floor of 140 ticks plus a random extra. */
    private void rest(ServerLevel level) {
        this.m_21573_().m_26573_();
        cycles++;
        // The base rest shrinks 20 ticks per cycle until it hits 140. One cycle gives 280 plus 0
        // to 79 ticks; eight or more cycles give 140 plus 0 to 79.
        still = Math.max(140, 300 - 20 * cycles) + this.f_19796_.m_188503_(80);
        setActorState(SETTLE);
    }

    /** The reach connected: particles always, the rest only for survival players. */
    private void caught(ServerLevel level, ServerPlayer p) {
        sound(level, "prop_master.caught", 1.0F, 1.0F);
        level.m_8767_(ParticleTypes.f_123762_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
            16, 0.25, 0.5, 0.25, 0.01);
        // Spectators were already excluded by the caller, but creative players stop here.
        if (!p.f_8941_.m_9294_()) return;
        Notes.writeQuietly(p, LedgerData.of(p),
            "Subject was collected by the Prop Master and returned to stock.");
        // Without a set generator it rests right away. Inside a set it stays in REACH and later
        // returns to STALK or rests.
        if (Sets.generator(level) == null) {
            // Outside a generated set: heavier damage, then it settles.
            UsDamage.hurt(p, UsDamage.PACKED, 10.0F, this);
            rest(level);
            return;
        }
        // Inside a set: lighter damage and the jumpscare.
        UsDamage.hurt(p, UsDamage.PACKED, 4.0F, this);
        Jumpscare.caught(p, this);
    }

    private void sound(ServerLevel level, String name, float vol, float pitch) {
        // Sounds play 2 blocks above its feet.
        level.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
            ModSounds.get(name), SoundSource.HOSTILE, vol, pitch);
    }

    // ===== RULES =====

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage with this tag is the only kind passed to normal handling.
        if (source.m_269533_(DamageTypeTags.f_268738_))
            return super.m_6469_(source, amount);
        // Player hits do no damage; at most once a second it knocks back.
        if (source.m_7639_() instanceof ServerPlayer sp
                && this.m_9236_() instanceof ServerLevel sl
                && this.f_19797_ - lastKnock > 20) {
            lastKnock = this.f_19797_;
            action("knock");
            sound(sl, "prop_master.knock", 1.0F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
            int s = actorState();
            if ((s == POSED || s == SETTLE) && sp.m_20148_().equals(ownerId()))
                still = Math.min(still, 40); // its owner hitting it wakes it soon
        }
        // Always false, so no damage source other than the tagged bypass ever hurts it.
        return false;
    }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    protected void m_7324_(Entity e) { }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Still", still);
        tag.m_128405_("Cycles", cycles);
        tag.m_128379_("Noted", noted);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        still = tag.m_128441_("Still") ? tag.m_128451_("Still") : -1;
        cycles = tag.m_128451_("Cycles");
        noted = tag.m_128471_("Noted");
        // Always back to posed after loading
        if (actorState() != POSED) setActorState(POSED);
        // lastSeen restarts at 0, so the unseen timer is measured against the entity's tick count
        // from then on.
        lastSeen = 0;
    }
}
