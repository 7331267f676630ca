package com.taltanex.entity.moth;

import com.taltanex.block.SpentTorchBlock;
import com.taltanex.block.StillLanternBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.director.RestorationLog;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Margin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Moth. A large night flyer drawn to the subject's light.
 *
 * Outdoors with a light in hand, it circles and dives at the light. Indoors it
 * clings to a lit window or settles on the roof and waits. Torches under the
 * open sky are put out, either on the way past or by landing on them. Badly
 * hurt, or at daybreak, it leaves.
 *
 * Server-authoritative; the brain runs in {@link #m_8024_()}.
 */
public class MothEntity extends UsActor {

    // ---- states (server) -----------------------------------------------

    public static final int ARRIVE = 0;
    public static final int LOITER = 1;
    /** Circling close over a player holding a light, deciding when to dive. */
    public static final int CIRCLE = 2;
    /** Hangs still, facing the player, just before the dive. */
    public static final int TELL = 3;
    public static final int DIVE = 4;
    public static final int RECOVER = 5;
    /** Flying to a spot to land on (a window, a torch, a roof). */
    public static final int APPROACH = 6;
    /** Clinging to glass at a window, waiting to be seen. */
    public static final int WINDOW = 7;
    /** Seen at the window; stares back. */
    public static final int STARE = 8;
    /** On the roof, waiting. */
    public static final int ROOF = 9;
    /** Pressed onto a torch it has found, about to put it out. */
    public static final int SMOTHER = 10;
    public static final int LEAVE = 11;

    /** One-shot actions: "snap" when seen at the window, "peel" when it leaves a perch. */
    private static final String[] ACTIONS = {"snap", "peel"};

    // ---- cadence -------------------------------------------------------

    /** How long it holds in TELL before it dives. */
    private static final int TELL_TICKS = 34;

    /** Dives before it gives up and leaves. */
    private static final int MAX_DIVES = 4;

    /** Torches it puts out before it stops looking for more. */
    private static final int MAX_SNUFFS = 8;

    private static final int LIFETIME = 12_000;

    private static final double CRUISE = 0.16;
    private static final double DIVE_SPEED = 0.62;

    // ---- state ---------------------------------------------------------

    private int act = 1;
    private int dives;
    private int snuffs;
    /** Ticks until it will press the light again. */
    private int cooldown;
    private int idleTicks;
    private int unlit;

    /**
     * How many ticks in a row it has, or has not, been seen by its player.
     */
    private int seenFor;
    private int unseenFor;
    private float theta;
    private int spin = 1;
    @Nullable private Vec3 spot;
    @Nullable private Vec3 staging;
    @Nullable private Vec3 diveDir;
    @Nullable private Vec3 diveAt;

    /** The block it settled on, where it has one. Cleared on take-off. */
    @Nullable private BlockPos landing;

    /** The state it lands INTO, and the face it has, once APPROACH reaches its spot. */
    private int landingKind = -1;
    private float landingYaw;

    /** After it has been stared away from a window it will not look for one for a while. */
    private long windowAgainAt;

    public MothEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 36.0)
                .m_22268_(Attributes.f_22284_, 2.0).m_22268_(Attributes.f_22279_, 0.2)
                .m_22268_(Attributes.f_22280_, 0.2).m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }

    // ---- anchor: at most one -------------------------------------------

    public static int wanted() {
        return 1;
    }

    /** No goals; the brain is ticked by hand. */
    @Override
    protected void m_8099_() {
    }

    // ---- animation -----------------------------------------------------

    @Override
    protected String animPrefix() {
        return "moth";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    /** Turns faster while diving. */
    @Override
    protected float maxBodyTurn() {
        return actorState() == DIVE ? 9.0f : 5.0f;
    }

    /** Visible from far off. */
    @Override
    protected double renderReach() {
        return 128.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        double dx = this.m_20185_() - this.f_19854_;
        double dz = this.m_20189_() - this.f_19856_;
        return switch (actorState()) {
            case TELL -> hold("tell");
            case DIVE -> loop("dive");
            case WINDOW -> loop("cling");
            case STARE -> loop("stare");
            case ROOF -> loop("perch");
            case SMOTHER -> loop("smother");
            default -> {
                if (dx * dx + dz * dz < 0.004) {
                    yield loop("hover");
                }
                yield loop("fly");
            }
        };
    }

    // ---- movement: flight only, everywhere ------------------------------

    @Override
    public void m_7023_(Vec3 input) {
        if (this.m_6109_()) {
            this.m_6478_(MoverType.SELF, this.m_20184_());
        }
        this.m_267651_(false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On the client the body slews toward the head at its own rate.
        if (this.m_9236_().m_5776_()) {
            this.f_20883_ = Mth.m_14148_(this.f_20883_, this.f_20885_, 6.0f);
        }
    }

    @Override
    public boolean m_142535_(float distance, float mult, DamageSource source) {
        return false;
    }

    @Override
    protected void m_7840_(double dy, boolean onGround, BlockState state, BlockPos pos) {
    }

    // ---- not pushable, no collisions, no climbing ------------------------

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity other) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6147_() {
        return false;
    }

    @Override
    public AABB m_6921_() {
        return this.m_20191_().m_82377_(3.2, 2.6, 3.2);
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.get("moth.hurt");
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.get("moth.death");
    }

    /**
     * Immune to a few damage types. A hit knocks it off any perch, and once
     * badly hurt it leaves.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268576_)) {
            return false;
        }
        boolean hit = super.m_6469_(source, amount);
        if (hit && this.m_6084_() && !this.m_9236_().m_5776_()) {
            int state = actorState();
            if (state == STARE || state == WINDOW || state == ROOF || state == SMOTHER) {
                action("peel");
                takeOff();
                cooldown = 200;
                setActorState(LOITER);
            }
            if (this.m_21223_() < this.m_21233_() * 0.35f) {
                setActorState(LEAVE);
            }
        }
        return hit;
    }

    // ---- the light ------------------------------------------------------

    /**
     * What the moth counts as a light: a block item in either hand whose
     * default state gives off light. A player holding a still lantern never
     * counts.
     */
    public static boolean holdsLight(Player player) {
        if (StillLanternBlock.held(player)) {
            return false;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_41619_()) {
                continue;
            }
            if (stack.m_41720_() instanceof BlockItem bi && bi.m_40614_().m_49966_().m_60791_() > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean outdoors(ServerLevel level, Player player) {
        return level.m_45527_(BlockPos.m_274446_(player.m_146892_()));
    }

    /**
     * Whether the player draws the moth at all: a held light, or standing in
     * block light of 8 or more.
     */
    private static boolean drawn(ServerLevel level, ServerPlayer player) {
        if (holdsLight(player)) {
            return true;
        }
        return level.m_45517_(LightLayer.BLOCK, BlockPos.m_274446_(player.m_146892_())) >= 8;
    }

    private static boolean night(Level level) {
        long time = level.m_46468_() % 24_000L;
        return time > 13_000L && time < 22_800L;
    }

    // ---- scheduling -----------------------------------------------------

    /**
     * At most one per player and one a night, in the overworld. It spawns
     * behind the player, some way out and above, where it is not seen.
     */
    public static void schedule(ServerPlayer player, PlayerLedger ledger, int act) {
        if (act < 1 || player.f_19797_ % 80 != 0 || player.m_7500_() || player.m_5833_()) {
            return;
        }
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) {
            return;
        }
        // The 13_300 to 21_500 window sits inside night() (13_000 to 22_800). A fresh spawn
        // therefore has at least about 1_300 ticks before daybreak sends it off.
        long time = level.m_46468_() % 24_000L;
        // The ledger key is the day number, so a spawn is recorded once per night. An earlier
        // night's entry never blocks tonight.
        long day = level.m_46468_() / 24_000L;
        if (time < 13_300L || time > 21_500L || ledger.hasObserved("moth", Long.toString(day))) {
            return;
        }
        if (!drawn(level, player)) {
            return;
        }
        if (player.m_217043_().m_188503_(Math.max(6, 26 - act * 4)) != 0) {
            return;
        }
        // Only moths owned by this player are counted, within 192 blocks. Other players' moths do
        // not block a spawn.
        if (!level.m_6443_(MothEntity.class, player.m_20191_().m_82400_(192.0),
                moth -> player.m_20148_().equals(moth.ownerId())).isEmpty()) {
            return;
        }
        // Adding 180 gives the direction behind the player. The random spread is up to 80 degrees
        // either side. The extra PI/2 turns the yaw convention into the angle used by cos for x
        // and sin for z.
        float back = player.m_146908_() + 180.0f;
        for (int i = 0; i < 16; i++) {
            double angle = Math.toRadians(back + (player.m_217043_().m_188500_() - 0.5) * 160.0)
                    + Math.PI / 2.0;
            // The spawn distance runs from 40 to 56 blocks.
            double dist = 40.0 + player.m_217043_().m_188500_() * 16.0;
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
            BlockPos column = new BlockPos(x, 0, z);
            if (!level.m_46749_(column)) {
                continue;
            }
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // The spawn height is at least 10 above the terrain at that column, and 14 to 21
            // blocks above the player's feet, whichever is higher.
            int y = Math.max(ground + 10,
                    Mth.m_14107_(player.m_20186_()) + 14 + player.m_217043_().m_188503_(8));
            BlockPos at = new BlockPos(x, y, z);
            if (!level.m_8055_(at).m_60795_() || !level.m_8055_(at.m_7494_()).m_60795_()) {
                continue;
            }
            MothEntity mob = ModEntities.MOTH.get().m_20615_(level);
            // If the entity cannot be created, the whole attempt ends rather than trying other
            // spots.
            if (mob == null) {
                return;
            }
            mob.m_7678_(x + 0.5, y, z + 0.5, 0.0f, 0.0f);
            // A candidate the player can already see, or one that does not fit in the level, is
            // skipped. Up to 16 spots are tried, and none may succeed.
            if (mob.seenBy(player, 160.0, 0.5) || !level.m_45786_(mob)) {
                continue;
            }
            mob.setOwner(player);
            mob.act = act;
            mob.spin = player.m_217043_().m_188499_() ? 1 : -1;
            // Faces the player at spawn, so it arrives looking in.
            mob.lockYaw(yawOf(player.m_20185_() - mob.m_20185_(), player.m_20189_() - mob.m_20189_()));
            mob.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            mob.setActorState(ARRIVE);
            level.m_7967_(mob);
            // The night is marked only after a moth is actually added. Failed placement leaves the
            // night open for a later roll.
            ledger.observe("moth", Long.toString(day));
            Notes.writeQuietly(player, ledger,
                    "Something large came to the subject's light. " + Math.round(dist)
                            + " blocks out, and above.");
            return;
        }
    }

    // ---- the tick -------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = ownerPlayer();
        // A missing owner, another dimension, or more than 160 blocks away ends the moth. The
        // first 40 ticks are exempt, so a just-spawned moth is not removed before its owner
        // resolves.
        if (player == null || player.m_9236_() != level || this.m_20280_(player) > 160.0 * 160.0) {
            if (this.f_19797_ > 40) {
                this.m_146870_();
            }
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        int state = actorState();
        // In WINDOW and STARE "seen" means the player is looking right at it. In LEAVE it is the
        // wider seenBy check out to 64 blocks.
        boolean seen = state == WINDOW || state == STARE ? watching(player)
                : state == LEAVE && seenBy(player, 64.0, 0.7);
        seenFor = seen ? seenFor + 1 : 0;
        unseenFor = seen ? 0 : unseenFor + 1;
        // Leaves at daybreak, or once its time is up.
        if (state != LEAVE && (!night(level) || this.f_19797_ > LIFETIME)) {
            if (state == WINDOW || state == STARE || state == ROOF || state == SMOTHER) {
                action("peel");
            }
            takeOff();
            setActorState(LEAVE);
            return;
        }
        // Uses the current act from the ledger, not the one given at spawn. A later act unlocks
        // dives mid-night.
        if (this.f_19797_ % 400 == 0) {
            act = LedgerData.of(player).act;
        }
        switch (state) {
            case ARRIVE -> arrive(level, player);
            case LOITER -> loiter(level, player);
            case CIRCLE -> circle(level, player);
            case TELL -> tell(level, player);
            case DIVE -> dive(level, player);
            case RECOVER -> recover(level, player);
            case APPROACH -> approach(level, player);
            case WINDOW, STARE -> window(level, player, seen);
            case ROOF -> roof(level, player);
            case SMOTHER -> smother(level, player);
            case LEAVE -> leave(level, player, seen);
            default -> setActorState(LOITER);
        }
        if (this.f_19797_ % 8 == 0 && (state == ARRIVE || state == LOITER || state == CIRCLE
                || state == RECOVER || state == LEAVE || state == APPROACH)) {
            level.m_8767_(ParticleTypes.f_123790_, this.m_20185_(), this.m_20186_() + 0.7,
                    this.m_20189_(), 2, 1.4, 0.3, 1.4, 0.0);
        }
        // Put torches out in passing, except while diving or leaving.
        if (this.f_19797_ % 20 == 7 && state != DIVE && state != LEAVE) {
            snuffTouching(level, player);
        }
    }

    // ---- the brain ------------------------------------------------------

    /** Comes in high over the player, then decides what to do. */
    private void arrive(ServerLevel level, ServerPlayer player) {
        Vec3 over = player.m_20182_().m_82520_(0.0, 16.0, 0.0);
        steer(over, CRUISE, 0.04);
        faceVelocity(4.0f);
        keepAboveGround(level, 6);
        // It decides once within 28 blocks horizontally of the player, or after 600 ticks if it
        // never gets there.
        if (horizontalDistanceTo(player) < 28.0 || stateTicks > 600) {
            decide(level, player);
        }
    }

    /**
     * Holding: a wide slow orbit around the player. Decides again every two
     * seconds once off cooldown, and leaves if it idles too long.
     */
    private void loiter(ServerLevel level, ServerPlayer player) {
        arc(level, player.m_20182_(), 18.0, 13.0, CRUISE);
        idleTicks++;
        if (stateTicks % 40 == 0 && cooldown <= 0) {
            decide(level, player);
        }
        // idleTicks is reset only by startCircle and land(). A moth that keeps deciding back into
        // LOITER leaves after 1_600 ticks in total.
        if (idleTicks > 1_600) {
            setActorState(LEAVE);
        }
    }

    /** An orbit whose radius and height slowly breathe. */
    private void arc(ServerLevel level, Vec3 centre, double radius, double height, double speed) {
        // The radius breathes by up to 18 percent: 18 swings between about 14.8 and 21.2.
        double scaled = radius * (1.0 + 0.18 * Math.sin(theta * 0.37));
        // Dividing by the radius keeps the speed along the ring near "speed", whatever the radius.
        // spin sets the direction.
        theta += (float) spin * (float) (speed / scaled);
        // The target is led 0.45 radians ahead along the ring, so it is chased around the circle
        // rather than toward the centre.
        double ahead = theta + spin * 0.45;
        Vec3 target = centre.m_82520_(
                Math.cos(ahead) * scaled,
                height + 1.6 * Math.sin(theta * 0.7),
                Math.sin(ahead) * scaled);
        steer(target, speed, 0.035);
        faceVelocity(3.5f);
        keepAboveGround(level, 5);
    }

    /** Where it goes NEXT: circle a light outdoors, a window or roof indoors, else a torch. */
    private void decide(ServerLevel level, ServerPlayer player) {
        // Clearing landing, spot and f_19794_ here means any later land() starts from nothing. It
        // also means approach() begins on the staging leg.
        landing = null;
        spot = null;
        this.f_19794_ = false;
        boolean out = outdoors(level, player);
        // Outdoors with a light but at act 1 or out of dives, it only loiters; it does not go
        // looking for a window or torch.
        if (out && holdsLight(player) && !player.m_7500_() && !player.m_5833_()) {
            if (act >= 2 && dives < MAX_DIVES) {
                startCircle(player);
                return;
            }
            setActorState(LOITER);
            return;
        }
        if (!out) {
            // A window is skipped until windowAgainAt passes. Only then is the roof tried.
            if (level.m_46467_() >= windowAgainAt && findWindow(level, player)) {
                return;
            }
            if (findRoof(level, player)) {
                return;
            }
        }
        if (snuffs < MAX_SNUFFS && findTorch(level, player)) {
            return;
        }
        // This avoids resetting stateTicks when it is already loitering. Otherwise loiter's
        // every-40-ticks check would keep restarting.
        if (actorState() != LOITER) {
            setActorState(LOITER);
        }
    }

    private void startCircle(ServerPlayer player) {
        // Starts the ring angle at its current bearing from the player, so circling picks up where
        // it is instead of jumping.
        theta = (float) Math.atan2(this.m_20189_() - player.m_20189_(),
                this.m_20185_() - player.m_20185_());
        // The first dive waits 140 to 199 ticks and later ones 100 to 159. A longer cooldown
        // already running is kept.
        cooldown = Math.max(cooldown, dives == 0 ? 140 : 100) + f_19796_.m_188503_(60);
        unlit = 0;
        idleTicks = 0;
        setActorState(CIRCLE);
    }

    /**
     * Circling tight over the player's head. Backs off if the light is gone
     * for three seconds; otherwise, off cooldown and above the player, it
     * shrieks and goes into TELL.
     */
    private void circle(ServerLevel level, ServerPlayer player) {
        arc(level, player.m_20182_(), 8.0, 7.5, 0.15);
        boolean lit = holdsLight(player) && outdoors(level, player)
                && !player.m_7500_() && !player.m_5833_();
        unlit = lit ? 0 : unlit + 1;
        if (unlit > 60) {
            cooldown = 80;
            setActorState(LOITER);
            return;
        }
        // A dive needs all of these: off cooldown, within 22 blocks, line of sight within 24, and
        // more than 3 blocks above the player.
        if (lit && cooldown <= 0 && this.m_20270_(player) < 22.0f && canSeePlayer(player, 24.0)
                && this.m_20186_() > player.m_20186_() + 3.0) {
            setActorState(TELL);
            level.m_5594_(null, this.m_20183_(), ModSounds.get("moth.shriek"),
                    SoundSource.HOSTILE, 2.2f, 0.95f + f_19796_.m_188501_() * 0.1f);
        }
    }

    /** Hangs still facing the player, then dives at where the player stood. */
    private void tell(ServerLevel level, ServerPlayer player) {
        // Speed decays by 14 percent a tick, plus a tiny vertical bob, so it hangs almost still.
        this.m_20256_(this.m_20184_().m_82490_(0.86).m_82520_(0.0, 0.004 * Math.sin(stateTicks * 0.3), 0.0));
        faceTowardsYaw(yawOf(player.m_20185_() - this.m_20185_(), player.m_20189_() - this.m_20189_()), 8.0f);
        if (!holdsLight(player) || !outdoors(level, player)
                || player.m_7500_() || player.m_5833_()) {
            // The light went out under it: back to circling.
            cooldown = 100;
            setActorState(CIRCLE);
            return;
        }
        if (stateTicks >= TELL_TICKS) {
            // The aim is fixed at the player's position plus 0.9, which is used as the mark for
            // "passed".
            diveAt = player.m_20182_().m_82520_(0.0, 0.9, 0.0);
            // The moth is aimed from 0.45 above its origin.
            diveDir = diveAt.m_82546_(this.m_20182_().m_82520_(0.0, 0.45, 0.0)).m_82541_();
            dives++;
            setActorState(DIVE);
            level.m_5594_(null, this.m_20183_(), ModSounds.get("moth.dive"),
                    SoundSource.HOSTILE, 2.0f, 1.0f);
        }
    }

    /**
     * The stoop. Aim follows the player only slowly; the dive ends on a hit,
     * on passing the mark, when the light is gone, on a collision, or after
     * 45 ticks.
     */
    private void dive(ServerLevel level, ServerPlayer player) {
        if (diveDir == null || diveAt == null) {
            setActorState(RECOVER);
            return;
        }
        Vec3 want = player.m_20182_().m_82520_(0.0, 0.9, 0.0)
                .m_82546_(this.m_20182_().m_82520_(0.0, 0.45, 0.0)).m_82541_();
        // Each tick the direction moves 4.5 percent of the way toward the player's current spot,
        // then is renormalised. The player can sidestep a committed dive.
        diveDir = diveDir.m_82549_(want.m_82546_(diveDir).m_82490_(0.045)).m_82541_();
        this.m_20256_(diveDir.m_82490_(DIVE_SPEED));
        faceTowardsYaw(yawOf(diveDir.f_82479_, diveDir.f_82481_), 9.0f);
        if (stateTicks % 2 == 0) {
            level.m_8767_(ParticleTypes.f_123790_, this.m_20185_(), this.m_20186_() + 0.5,
                    this.m_20189_(), 4, 0.8, 0.3, 0.8, 0.01);
        }
        boolean stillLit = holdsLight(player);
        // The moth's box is grown by 0.45 on each side before testing overlap with the player.
        var hit = this.m_20191_().m_82400_(0.45).m_82381_(player.m_20191_());
        if (hit && stillLit) {
            strike(level, player);
            endDive();
            return;
        }
        Vec3 toMark = diveAt.m_82546_(this.m_20182_());
        // "Passed" means the mark lies more than 1.5 blocks behind along the dive direction.
        boolean passed = toMark.m_82526_(diveDir) < -1.5;
        // Any one of these ends the dive without a strike, and each still counts as a dive.
        if (!stillLit || passed || stateTicks > 45 || this.f_19862_ || this.m_20096_()) {
            endDive();
        }
    }

    /** The hit: damage and knockback, torches in hand burn out, and a note is written. */
    private void strike(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.get("moth.hit"), SoundSource.HOSTILE,
                1.8f, 0.9f + f_19796_.m_188501_() * 0.2f);
        // Creative or spectator players only hear it; no damage, no knockback, no torch swap and
        // no note.
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        Director.sting(player);
        if (Jumpscare.strike(player, this, UsDamage.LIGHTS_OUT, 6.0f)) {
            // Knockback is horizontal only, at 0.7 along the dive, with a fixed 0.2 lift. With no
            // dive direction it pushes straight up.
            Vec3 push = diveDir == null ? Vec3.f_82478_
                    : diveDir.m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.7);
            player.m_5997_(push.f_82479_, 0.2, push.f_82481_);
            // The push is applied on the server and must be sent to the client.
            player.f_19864_ = true;
        }
        // Torches in hand become spent torches.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.m_21120_(hand);
            if (held.m_150930_(Items.f_42000_) || held.m_150930_(Items.f_42053_)) {
                ItemStack spent = SpentTorchBlock.spentItem();
                // Keeps the full stack count when swapping in spent torches.
                spent.m_41764_(held.m_41613_());
                player.m_21008_(hand, spent);
            }
        }
        level.m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 1.2,
                player.m_20189_(), 12, 0.3, 0.3, 0.3, 0.02);
        level.m_8767_(ParticleTypes.f_123790_, player.m_20185_(), player.m_20186_() + 1.2,
                player.m_20189_(), 30, 0.8, 0.6, 0.8, 0.02);
        PlayerLedger ledger = LedgerData.of(player);
        Notes.writeQuietly(player, ledger,
                "Subject carried a light out under the sky. It came down on the light.");
    }

    private void endDive() {
        diveDir = null;
        // Waits 120 to 199 ticks before circling can dive again.
        cooldown = 120 + f_19796_.m_188503_(80);
        setActorState(RECOVER);
    }

    /** Pulling up, away from the player, then back to the ring or leaving. */
    private void recover(ServerLevel level, ServerPlayer player) {
        Vec3 away = this.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // Directly above the player the horizontal vector is near zero. A fixed +x direction
        // avoids normalising nothing.
        away = away.m_82556_() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : away.m_82541_();
        // The target is 10 blocks out from the player and 9 up.
        steer(player.m_20182_().m_82549_(away.m_82490_(10.0)).m_82520_(0.0, 9.0, 0.0), 0.13, 0.05);
        faceVelocity(5.0f);
        keepAboveGround(level, 4);
        if (stateTicks > 70) {
            // The fourth dive ends the visit, whatever the light.
            if (dives >= MAX_DIVES) {
                setActorState(LEAVE);
            } else if (holdsLight(player) && outdoors(level, player)) {
                startCircle(player);
            } else {
                decide(level, player);
            }
        }
    }

    // ---- going somewhere to land ----------------------------------------

    /**
     * Flies to the staging point first, then, without collisions, slowly in
     * to the spot itself, turning to the landing face. On arrival it snaps
     * into place and enters the landing state.
     */
    private void approach(ServerLevel level, ServerPlayer player) {
        if (spot == null || staging == null) {
            decide(level, player);
            return;
        }
        double toStage = this.m_20182_().m_82554_(staging);
        // Once the final leg starts, f_19794_ stays true and keeps it on that leg even if it
        // drifts past 1.6 from staging.
        boolean finalLeg = toStage < 1.6 || this.f_19794_;
        if (!finalLeg) {
            steer(staging, CRUISE, 0.05);
            faceVelocity(5.0f);
        } else {
            this.f_19794_ = true;
            steer(spot, 0.07, 0.08);
            faceTowardsYaw(landingYaw, 5.0f);
            // Within 0.2 blocks it snaps exactly onto the spot, stops, and enters landingKind.
            if (this.m_20182_().m_82554_(spot) < 0.2) {
                this.m_20256_(Vec3.f_82478_);
                this.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                lockYaw(landingYaw);
                setActorState(landingKind);
                if (landingKind == WINDOW) {
                    level.m_5594_(null, this.m_20183_(), ModSounds.get("moth.glass"),
                            SoundSource.HOSTILE, 1.2f, 0.8f);
                }
                return;
            }
        }
        // A sideways collision on the staging leg adds lift to climb over the obstacle.
        if (this.f_19862_ && !this.f_19794_) {
            this.m_20256_(this.m_20184_().m_82520_(0.0, 0.06, 0.0));
        }
        // Gives up after 500 ticks and decides again.
        if (stateTicks > 500) {
            decide(level, player);
        }
    }

    /** Picks a spot to settle on and starts the approach to it. */
    private void land(int kind, Vec3 at, Vec3 stagingPoint, float yaw, @Nullable BlockPos what) {
        landingKind = kind;
        spot = at;
        staging = stagingPoint;
        landingYaw = yaw;
        landing = what;
        idleTicks = 0;
        setActorState(APPROACH);
    }

    /** Held at its spot, turning slowly toward its landing yaw. */
    private void stayPut() {
        this.m_20256_(Vec3.f_82478_);
        // Re-snaps only when it has drifted more than 0.05 blocks (0.0025 squared).
        if (spot != null && this.m_20182_().m_82557_(spot) > 0.0025) {
            this.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        }
        faceTowardsYaw(landingYaw, 4.0f);
    }

    private void takeOff() {
        this.f_19794_ = false;
        landing = null;
        spot = null;
        // A small backward push against its landing yaw, plus a little lift, moves it off the
        // perch.
        Vec3 back = Vec3.m_82498_(0.0f, landingYaw).m_82490_(-0.12);
        this.m_20334_(back.f_82479_, 0.1, back.f_82481_);
    }

    // ---- the window -----------------------------------------------------

    /**
     * The nearest glass near the player with open sky on one side and a lit,
     * non-solid space on the other, where the player is on the inside.
     */
    private boolean findWindow(ServerLevel level, ServerPlayer player) {
        BlockPos eye = BlockPos.m_274446_(player.m_146892_());
        BlockPos best = null;
        Direction bestOut = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The search covers a 15 by 15 box, from 2 below to 3 above the eyes. The closest glass by
        // squared distance wins, and a tie keeps the first found.
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                for (int dy = -2; dy <= 3; dy++) {
                    cursor.m_122178_(eye.m_123341_() + dx, eye.m_123342_() + dy, eye.m_123343_() + dz);
                    BlockState found = level.m_8055_(cursor);
                    if (!isGlass(found)) {
                        continue;
                    }
                    for (Direction out : Direction.Plane.HORIZONTAL) {
                        BlockPos outside = cursor.m_121945_(out);
                        BlockPos inside = cursor.m_121945_(out.m_122424_());
                        if (!level.m_8055_(outside).m_60795_()
                                || !level.m_8055_(outside.m_7494_()).m_60795_()) {
                            continue;
                        }
                        if (!level.m_45527_(outside.m_7494_())) {
                            continue; // the outside must be under open sky
                        }
                        // The inside must be non-solid with block light of at least 7.
                        if (level.m_8055_(inside).m_60804_(level, inside)
                                || level.m_45517_(LightLayer.BLOCK, inside) < 7) {
                            continue; // the inside must be open and lit
                        }
                        // ...and the player must be nearer the inside than the outside.
                        if (inside.m_123331_(eye) >= outside.m_123331_(eye)) {
                            continue;
                        }
                        double dist = cursor.m_123331_(eye);
                        if (dist < bestD) {
                            bestD = dist;
                            best = cursor.m_7949_();
                            bestOut = out;
                        }
                    }
                }
            }
        }
        if (best == null) {
            return false;
        }
        // It hangs just outside the glass, closer in for a pane.
        boolean pane = level.m_8055_(best).m_60734_() instanceof IronBarsBlock;
        Vec3 normal = new Vec3(bestOut.m_122429_(), 0.0, bestOut.m_122431_());
        Vec3 centre = Vec3.m_82512_(best);
        // It hangs 1.0 from the block centre for full glass and 0.57 for a pane. The 1.6 drop puts
        // its face (1.6 up) level with the glass centre.
        Vec3 at = centre.m_82549_(normal.m_82490_((pane ? 0.07 : 0.5) + 0.5))
                .m_82520_(0.0, -1.6, 0.0);
        // It faces back in through the glass.
        float yaw = yawOf(-normal.f_82479_, -normal.f_82481_);
        // The staging point is 3.5 blocks farther out and 2 up.
        land(WINDOW, at, at.m_82549_(normal.m_82490_(3.5)).m_82520_(0.0, 2.0, 0.0), yaw, best);
        return true;
    }

    /** Glass blocks and glass panes, by tag. */
    private static boolean isGlass(BlockState state) {
        return state.m_204336_(Tags.Blocks.GLASS)
                || state.m_204336_(Tags.Blocks.GLASS_PANES);
    }

    private void window(ServerLevel level, ServerPlayer player, boolean seen) {
        stayPut();
        BlockPos glass = landing;
        if (glass == null || !isGlass(level.m_8055_(glass))) {
            leaveWindow(level, player);
            return;
        }
        var inside = BlockPos.m_274446_(Vec3.m_82512_(glass)
                .m_82549_(Vec3.m_82498_(0.0f, landingYaw)));
        // Block light of 6 either inside or in the glass keeps it here. It is looser than the 7
        // needed to pick the window.
        boolean lit = level.m_45517_(LightLayer.BLOCK, inside) >= 6
                || level.m_45517_(LightLayer.BLOCK, glass) >= 6;
        if (!lit || outdoors(level, player) || player.m_20183_().m_123331_(glass) > 16.0 * 16.0
                || stateTicks > 2_400) {
            leaveWindow(level, player);
            return;
        }
        if (actorState() == WINDOW) {
            // Looked at steadily for a few ticks: it stares back.
            if (seen && seenFor >= 3) {
                setActorState(STARE);
                action("snap");
                level.m_5594_(null, this.m_20183_(), ModSounds.get("moth.breath"),
                        SoundSource.HOSTILE, 0.9f, 0.9f);
                Notes.writeQuietly(player, LedgerData.of(player), "Subject saw it at the window.");
            }
            return;
        }
        // Stared at long enough, it leaves and avoids windows for a while;
        // left alone long enough, it goes back to clinging.
        if (seenFor > 160) {
            windowAgainAt = level.m_46467_() + 900L;
            leaveWindow(level, player);
        } else if (unseenFor > 200) {
            setActorState(WINDOW); // back to steady, wait to be seen again
        }
    }

    /** Whether the player, within 24 blocks, is looking right at its body. */
    private boolean watching(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 face = this.m_20182_().m_82520_(0.0, 1.6, 0.0);
        double dist = eye.m_82554_(face);
        // Dividing by the distance, floored at 1e-3, normalises the vector without dividing by
        // zero. A dot product above 0.82 is within about 35 degrees of the view direction.
        return dist < 24.0 && player.m_20252_(1.0f).m_82526_(
                face.m_82546_(eye).m_82490_(1.0 / Math.max(dist, 1.0e-3))) > 0.82;
    }

    private void leaveWindow(ServerLevel level, ServerPlayer player) {
        action("peel");
        takeOff();
        level.m_5594_(null, this.m_20183_(), ModSounds.get("moth.wing"),
                SoundSource.HOSTILE, 1.2f, 0.9f);
        cooldown = 60;
        setActorState(LOITER);
    }

    // ---- the roof -------------------------------------------------------

    /**
     * The top of a solid roof over the player, at most 14 blocks above the
     * player's eyes; the first try is straight overhead.
     */
    private boolean findRoof(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < 6; i++) {
            // The first try is straight overhead. The other five are within 2 blocks on x and z.
            int x = Mth.m_14107_(player.m_20185_()) + (i == 0 ? 0 : f_19796_.m_188503_(5) - 2);
            int z = Mth.m_14107_(player.m_20189_()) + (i == 0 ? 0 : f_19796_.m_188503_(5) - 2);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // The heightmap gives the first free cell above the top block. That cell must be more
            // than 1 and at most 14 blocks above the eyes.
            if (y <= player.m_20188_() + 1.0 || y - player.m_20188_() > 14.0) {
                continue; // no roof over the head here, or too high
            }
            BlockPos top = new BlockPos(x, y, z);
            if (!level.m_8055_(top.m_7495_()).m_60783_(level, top.m_7495_(), Direction.UP)
                    || !level.m_8055_(top).m_60795_()) {
                continue; // nothing solid to sit on, or no room on top
            }
            Vec3 at = Vec3.m_82539_(top);
            float yaw = f_19796_.m_188501_() * 360.0f;
            land(ROOF, at, at.m_82520_(0.0, 4.0, 0.0), yaw, top);
            return true;
        }
        return false;
    }

    /** Sitting up there, turning a little now and then, and sometimes trying a window instead. */
    private void roof(ServerLevel level, ServerPlayer player) {
        stayPut();
        // Distance falls back to its own position when landing is null. The perch is given up
        // after 3_000 ticks, or if the player is outdoors or more than 20 blocks off.
        if (outdoors(level, player) || player.m_20183_().m_123331_(landing == null ? this.m_20183_() : landing)
                > 20.0 * 20.0 || stateTicks > 3_000) {
            action("peel");
            takeOff();
            cooldown = 40;
            setActorState(LOITER);
            return;
        }
        // Every 260 ticks it skitters and turns by up to 35 degrees either way.
        if (stateTicks > 0 && stateTicks % 260 == 0) {
            level.m_5594_(null, this.m_20183_(), ModSounds.get("moth.skitter"),
                    SoundSource.HOSTILE, 1.3f, 0.9f + f_19796_.m_188501_() * 0.2f);
            landingYaw += (f_19796_.m_188501_() - 0.5f) * 70.0f;
        }
        if (stateTicks % 200 == 100 && level.m_46467_() >= windowAgainAt
                && f_19796_.m_188503_(3) == 0 && findWindow(level, player)) {
            f_19794_ = false;
        }
    }

    // ---- the torch ------------------------------------------------------

    /**
     * The nearest torch near the player under open sky that a still lantern
     * does not protect.
     */
    private boolean findTorch(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The search covers 25 by 25 around the player's feet, from 3 below to 5 above. Only plain
        // and wall torches count.
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                for (int dy = -3; dy <= 5; dy++) {
                    cursor.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                    BlockState found = level.m_8055_(cursor);
                    if (!found.m_60713_(Blocks.f_50081_) && !found.m_60713_(Blocks.f_50082_)) {
                        continue;
                    }
                    if (!level.m_45527_(cursor)) {
                        continue; // only torches under open sky
                    }
                    if (StillLanternBlock.protectedHere(level, cursor)) {
                        continue;
                    }
                    double dist = cursor.m_123331_(origin);
                    if (dist < bestD) {
                        bestD = dist;
                        best = cursor.m_7949_();
                    }
                }
            }
        }
        if (best == null) {
            return false;
        }
        // It sits 0.05 above the torch's bottom centre.
        Vec3 at = Vec3.m_82539_(best).m_82520_(0.0, 0.05, 0.0);
        land(SMOTHER, at, at.m_82520_(0.0, 4.0, 0.0),
                yawOf(player.m_20185_() - at.f_82479_, player.m_20189_() - at.f_82481_), best);
        return true;
    }

    /** Pressed onto the flame for a couple of seconds, then the torch is put out. */
    private void smother(ServerLevel level, ServerPlayer player) {
        stayPut();
        BlockPos torch = landing;
        if (torch == null || !isTorch(level.m_8055_(torch))) {
            takeOff();
            setActorState(LOITER);
            return;
        }
        // The check is for exactly tick 50, so the torch goes out once. If the torch disappears
        // first, it just takes off.
        if (stateTicks == 50) {
            snuff(level, player, torch);
            takeOff();
            cooldown = 40;
            setActorState(LOITER);
        }
    }

    private static boolean isTorch(BlockState state) {
        return state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50082_);
    }

    /**
     * Puts out the first unprotected torch right around its body, one per
     * call, until it has put out its limit.
     */
    private void snuffTouching(ServerLevel level, ServerPlayer player) {
        if (snuffs >= MAX_SNUFFS) {
            return;
        }
        BlockPos origin = this.m_20183_();
        // It checks a 3 by 3 column from its feet up to 2 above. At most one torch goes out per
        // call, and calls come every 20 ticks.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-1, 0, -1), origin.m_7918_(1, 2, 1))) {
            if (isTorch(level.m_8055_(pos)) && !StillLanternBlock.protectedHere(level, pos)) {
                snuff(level, player, pos.m_7949_());
                return;
            }
        }
    }

    /**
     * Swaps one torch for its spent form, with sound and smoke. Outside the
     * margin the change is recorded in the restoration log.
     */
    private void snuff(ServerLevel level, ServerPlayer player, BlockPos torch) {
        BlockState current = level.m_8055_(torch);
        if (!isTorch(current)) {
            return;
        }
        // A wall torch keeps its facing in the spent form.
        BlockState spent = current.m_60713_(Blocks.f_50082_)
                ? ModBlocks.SPENT_WALL_TORCH.get().m_49966_().m_61124_(
                        WallTorchBlock.f_58119_, current.m_61143_(WallTorchBlock.f_58119_))
                : ModBlocks.SPENT_TORCH.get().m_49966_();
        // The log records the old and new state before the block changes. Inside the margin
        // nothing is recorded.
        if (!Margin.isMargin(level)) {
            RestorationLog.get(level.m_7654_())
                    .record(level, player.m_20148_(), torch, current, spent);
        }
        level.m_7731_(torch, spent, 3);
        level.m_5594_(null, torch, ModSounds.get("moth.snuff"), SoundSource.HOSTILE,
                1.1f, 0.9f + f_19796_.m_188501_() * 0.2f);
        level.m_8767_(ParticleTypes.f_123762_, torch.m_123341_() + 0.5, torch.m_123342_() + 0.7,
                torch.m_123343_() + 0.5, 6, 0.1, 0.1, 0.1, 0.01);
        // Counts toward MAX_SNUFFS only when a torch was actually swapped.
        snuffs++;
    }

    // ---- leaving ---------------------------------------------------------

    /** Up and away from the player; discarded once unseen and far enough, or after a minute. */
    private void leave(ServerLevel level, ServerPlayer player, boolean seen) {
        this.f_19794_ = false;
        Vec3 away = this.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        away = away.m_82556_() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : away.m_82541_();
        steer(this.m_20182_().m_82549_(away.m_82490_(12.0)).m_82520_(0.0, 4.0, 0.0), 0.2, 0.04);
        faceVelocity(4.0f);
        // It is discarded after 40 unseen ticks, once either 200 ticks have passed or it is over
        // 64 blocks away. It is always discarded after 1_200 ticks.
        if ((unseenFor > 40 && (stateTicks > 200 || this.m_20270_(player) > 64.0f))
                || stateTicks > 1_200) {
            this.m_146870_();
        }
    }

    // ---- flight, shared --------------------------------------------------

    /** Accelerate toward a target at a capped speed, slowing near it. */
    private void steer(Vec3 target, double speed, double accel) {
        Vec3 to = target.m_82546_(this.m_20182_());
        double dist = to.m_82553_();
        // Speed toward the target is capped at min(speed, 0.2*dist). At cruise speed of 0.16 it
        // starts slowing within 0.8 blocks. accel is the fraction of the gap closed per tick.
        Vec3 want = dist < 1.0e-4 ? Vec3.f_82478_
                : to.m_82490_(Math.min(speed, dist * 0.2) / dist);
        Vec3 v = this.m_20184_();
        this.m_20256_(v.m_82549_(want.m_82546_(v).m_82490_(accel)));
    }

    private void keepAboveGround(ServerLevel level, int clearance) {
        // This runs only every 10th tick, so each lift is a single small nudge.
        if ((this.f_19797_ % 10) != 0) {
            return;
        }
        int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                Mth.m_14107_(this.m_20185_()), Mth.m_14107_(this.m_20189_()));
        if (this.m_20186_() < ground + clearance) {
            this.m_20256_(this.m_20184_().m_82520_(0.0, 0.05, 0.0));
        }
        if (this.f_19862_) {
            this.m_20256_(this.m_20184_().m_82520_(0.0, 0.08, 0.0));
        }
    }

    private void faceVelocity(float max) {
        Vec3 v = this.m_20184_();
        // Horizontal speeds under 0.03 leave the facing unchanged, so a hover does not jitter.
        if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 9.0e-4) {
            faceTowardsYaw(yawOf(v.f_82479_, v.f_82481_), max);
        }
    }

    private void faceTowardsYaw(float yaw, float max) {
        float y = Mth.m_14148_(this.m_146908_(), yaw, max);
        this.m_146922_(y);
        // Body and head are set with the yaw, so all three turn together.
        this.f_20883_ = y;
        this.f_20885_ = y;
    }

    private double horizontalDistanceTo(Entity other) {
        double dx = other.m_20185_() - this.m_20185_();
        double dz = other.m_20189_() - this.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static float yawOf(double dx, double dz) {
        // Converts radians to degrees, with 0 facing +z: dx=0, dz=1 gives 90-90=0.
        return (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0f;
    }

    // ---- persistence -----------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Dives", dives);
        tag.m_128405_("Snuffs", snuffs);
        // Only counters and act are saved. landing, spot and the perch are lost on reload.
        tag.m_128405_("Act", act);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        dives = tag.m_128451_("Dives");
        snuffs = tag.m_128451_("Snuffs");
        // Act is floored at 1, so a missing tag still allows the moth to act.
        act = Math.max(1, tag.m_128451_("Act"));
        // Always resumes in LOITER, since a saved perch or dive could not be restored.
        setActorState(LOITER);
    }
}
