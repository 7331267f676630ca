package com.taltanex.entity.test_card;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Test Card. It sits in or beside a TV set, charges while the player is
 * around, and then swells and jumps to another set or standable spot nearer
 * to them. Close enough, it stalks and reaches for the player.
 *
 * <p>Its states:
 * <ul>
 *   <li>0 SCREEN - in place, facing the player, charging.</li>
 *   <li>1 STARE - the player is staring at it; charging slowly.</li>
 *   <li>2 SWELL - winding up before the jump.</li>
 *   <li>3 GONE - hidden for a moment after the jump.</li>
 *   <li>4 ARRIVE - just arrived at its new spot.</li>
 *   <li>5 STALK - walking toward the player.</li>
 *   <li>6 REACH - reaching for the player, needs a clear line.</li>
 *   <li>7 LOWER - lowering again after a missed reach.</li>
 * </ul>
 *
 * <p>A catch is handed to {@code Jumpscare.caught}. It can only be hurt by
 * damage that bypasses invulnerability or by a creative player; a hit from its
 * owner otherwise sends it away.
 */
public class TestCardEntity extends UsActor {

    public static final int SCREEN = 0, STARE = 1, SWELL = 2, GONE = 3,
            ARRIVE = 4, STALK = 5, REACH = 6, LOWER = 7;

    /** Distance at which it starts stalking. */
    private static final double STALK_FROM = 7.5;
    /** Reach only from here, and only with a clear line - else it keeps stalking. */
    private static final double REACH_FROM = 2.3;
    /** The catch connects within this distance. */
    private static final double CATCH_REACH = 2.9;
    /** Never jump closer to the player than this. */
    private static final double MIN_GAP = 4.0;
    /** Ticks spent swelling, then hidden, before arriving. */
    private static final int SWELL_TICKS = 40;
    private static final int GONE_TICKS = 4;
    /** Tick of the reach at which the catch lands. */
    private static final int CATCH_AT = 34;

    /** Stalk speeds; slower while the player stares at it. */
    private static final double WALK = 1.0, WALK_WATCHED = 0.75;

    /** Ground offsets for the landing column, nearest first. */
    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3};

    // --- the set blocks it has taken, put back when it leaves them ---
    private final List<BlockPos> hiddenAt = new ArrayList<>();
    private final List<BlockState> hiddenWas = new ArrayList<>();

    /** Chosen when the swell starts, used when the jump fires. */
    @Nullable private BlockPos nextSpot;
    private boolean nextIsTv;

    /** Charge toward the next jump. */
    private double charge;
    private int chargeNeed = 200;
    /** Stare counters, in ticks. */
    private int stareRun;
    private int unstareRun;
    private boolean straight;
    private int lastSeen;

    public TestCardEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.15)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    // ---------------- renderer contract (shared helpers in UsActor) ----------------

    @Override protected String animPrefix() { return "test_card"; }

    @Override protected float maxBodyTurn() {
        int st = actorState();
        return (st == STALK || st == REACH) ? 5f : 1.5f;
    }

    @Override protected int headLagTicks() { return 4; }
    @Override protected double strideBlocksPerSecond() { return 1.14; }
    @Override protected double renderReach() { return 96.0; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> st) {
        switch (actorState()) {
            case STARE:    return thenLoop("stare_in", "stare");
            case SWELL, GONE: return hold("swell");
            case ARRIVE:   return thenLoop("arrive", "idle");
            case STALK:
                if (movingHorizontally()) {
                    st.getController().setAnimationSpeed(gaitSpeed());
                    return loop("walk");
                }
                return loop("idle");
            case REACH:    return hold("reach");
            case LOWER:    return thenLoop("lower", "idle");
            case SCREEN:
            default:       return loop("idle");
        }
    }

    /** Wider culling box so the model isn't clipped. */
    @Override
    public AABB m_6921_() {
        return m_20191_().m_82377_(2.4, 1.2, 2.4);
    }

    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity entity) { /* not pushed by others */ }

    // ---------------- events ----------------

    public static int wanted() { return 1; }

    /** Spawns one for the owner 16-40 blocks out, out of their view. Refuses if they already have one nearby. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_() || Sets.generator(level) == null) return false;
        if (!level.m_6443_(TestCardEntity.class, owner.m_20191_().m_82400_(96),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;

        TestCardEntity e = ModEntities.TEST_CARD.get().m_20615_(level);
        if (e == null) return false;

        List<BlockPos> tvs = sets(level, owner.m_20182_(), 16, 40);
        // The loop makes at most 14 attempts. The first up to 10 pick a random existing set, and
        // then it falls back to random ground 16 to 40 blocks out. With no sets found, only 6
        // ground attempts are made.
        for (int i = 0; i < 14 && i < tvs.size() + 6; i++) {
            boolean pick = i < tvs.size() && i < 10;
            BlockPos at;
            if (pick) {
                at = tvs.get(r.m_188503_(tvs.size())); // an existing set is better than a blank wall
            } else {
                double a = r.m_188500_() * Math.PI * 2, d = 16 + r.m_188500_() * 24;
                at = floor(level, owner.m_20185_() + Math.cos(a) * d,
                        owner.m_20186_(), owner.m_20189_() + Math.sin(a) * d);
            }
            if (at == null) continue;
            Vec3 centre = Vec3.m_82539_(at);
            // never where the player is looking - arrive out of view
            Vec3 look = owner.m_20252_(1);
            // A dot product above 0.25 means the spot is within about 75 degrees of the view
            // direction, so that spot is rejected.
            if (look.m_82526_(centre.m_82520_(0, 1.6, 0).m_82546_(owner.m_146892_())
                    .m_82541_()) > 0.25) continue;

            float yaw = yawTo(centre, owner.m_20182_());
            e.m_7678_(centre.f_82479_, centre.f_82480_, centre.f_82481_, yaw, 0);
            e.lockYaw(yaw);
            if (pick) e.takeSet(level, at);
            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            e.chargeNeed = 160 + r.m_188503_(100);
            e.setActorState(ARRIVE);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        SetGenerator gen = Sets.generator(level);
        // The distance is compared as a square, so the limit is 100 blocks.
        if (p == null || p.m_9236_() != level || gen == null || m_20280_(p) > 100.0 * 100.0
                || m_20186_() < gen.layout.fallLimit()) {
            m_146870_();
            return;
        }
        // long unseen, or simply too old -> remove itself
        if ((f_19797_ - lastSeen > 6000 && f_19797_ > 9000) || f_19797_ > 36000) {
            m_146870_();
            return;
        }
        if (Transfer.isTransferring(p)) return; // wait out the player's transfer

        // moved off the set we took -> put it back
        if (!hiddenAt.isEmpty() && horizontalDistTo(Vec3.m_82539_(hiddenAt.get(0))) > 1.3) restoreSet(level);

        // track whether the player is staring straight at it
        if (f_19797_ % 2 == 0) watch(p);

        // note when the player last had it in view
        if (f_19797_ % 10 == 0 && !p.m_5833_() && seenBy(p, 60, 0.55)) lastSeen = f_19797_;

        double d = m_20270_(p);
        switch (actorState()) {
            case SCREEN, ARRIVE -> onAir(level, p, d);
            case STARE -> stare(level, p, d);
            case SWELL -> {
                m_21573_().m_26573_();
                if (stateTicks >= SWELL_TICKS) jump(level, p);
            }
            case GONE -> {
                m_21573_().m_26573_();
                if (stateTicks >= GONE_TICKS) {
                    m_6842_(false);
                    setActorState(ARRIVE);
                }
            }
            case STALK -> stalk(level, p, d);
            case REACH -> reach(level, p, d);
            case LOWER -> {
                m_21573_().m_26573_();
                faceTowards(p.m_20182_(), 1.5f);
                if (stateTicks >= 52) {
                    if (d <= 9.0) setActorState(STALK);
                    else offAir(0.5);
                }
            }
            default -> setActorState(SCREEN);
        }
        // Setting the head yaw to the body yaw every tick keeps the head from turning on its own.
        this.f_20885_ = this.f_20883_;
    }

    /** Tracks a held stare; a long one puts an effect on the player. */
    private void watch(ServerPlayer p) {
        int st = actorState();
        straight = !p.m_5833_() && st != GONE && !m_20145_()
                && seenBy(p, 44, 0.965);
        // watch runs every other tick, so the counters grow by 2 per call. A stare is reset only
        // after more than 6 ticks of looking away, which lets short glances off keep it going.
        if (straight) { stareRun += 2; unstareRun = 0; } else { unstareRun += 2; if (unstareRun > 6) stareRun = 0; }
        // stareRun grows in steps of 2, so this effect is reapplied every 10 ticks of a held
        // stare, starting from tick 10.
        if (straight && stareRun >= 8 && stareRun % 10 == 0 && !p.m_7500_())
            p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 90, 0, false, false));
    }

    private void onAir(ServerLevel level, ServerPlayer p, double d) {
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 1.2f);
        charge += straight ? 0.35 : 1.0; // charges slower while watched
        // STARE needs at least 6 ticks of straight looking, that is, three watch calls in a row.
        if (straight && stareRun >= 6) { setActorState(STARE); return; }
        if (d <= STALK_FROM && stateTicks > 50 && !p.m_5833_()) { setActorState(STALK); return; }
        if (charge >= chargeNeed) swell(level, p, d, false);
    }

    private void stare(ServerLevel level, ServerPlayer p, double d) {
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 0.8f);
        charge += 0.35; // slow charge while stared at
        // unstareRun must reach 20, which is 10 watch calls without a straight look.
        if (unstareRun >= 20) { setActorState(SCREEN); return; } // you looked away
        if (d <= STALK_FROM && stateTicks > 40) { setActorState(STALK); return; }
        if (charge >= chargeNeed) swell(level, p, d, false);
    }

    /** Pick the next spot and start swelling; refund part of the charge if none is found. */
    private void swell(ServerLevel level, ServerPlayer p, double d, boolean away) {
        BlockPos at = away ? pickAway(level, p) : pickNearer(level, p, d);
        if (at == null) {
            // With no spot found and the player within 14 blocks it stalks. Otherwise it keeps 60%
            // of the charge, so it tries again soon instead of starting from zero.
            if (!away && d < 14) setActorState(STALK); // close, no spot: stalk
            else charge = chargeNeed * 0.6;            // nowhere good: refund partially
            return;
        }
        nextSpot = at;
        m_21573_().m_26573_();
        setActorState(SWELL);
        if (d > 20) p.m_6330_(ModSounds.get("test_card.swell"), SoundSource.HOSTILE, 0.35f, 1f);
    }

    /** SWELL fired: teleport to the chosen spot, restore our old set, take the new one. */
    private void jump(ServerLevel level, ServerPlayer p) {
        BlockPos at = nextSpot;
        // A spot chosen at the start of the swell can change during the 40 ticks of swelling. It
        // is checked again with the same test that chose it, a set check or a ground check, before
        // the jump.
        boolean ok = at != null && (nextIsTv
                ? isSet(level, at) : Transfer.standable(level, at) && clearAbove(level, at));
        // nextIsTv is set inside pickNearer, so the tv flag read below always matches the spot
        // returned from this call.
        if (!ok) at = pickNearer(level, p, m_20270_(p)); // spot no longer usable: pick again
        nextSpot = null;
        if (at == null) {
            setActorState(ARRIVE);
            charge = chargeNeed * 0.5;
            return;
        }
        boolean tv = nextIsTv;
        level.m_6263_(null, m_20185_(), m_20186_() + 2.6, m_20189_(),
                ModSounds.get("test_card.surge"), SoundSource.HOSTILE, 1.4f, 0.95f + f_19796_.m_188501_() * 0.1f);
        // The entity is made invisible before the restore, so the phantom check in restoreSet does
        // not skip the cell it is still standing in.
        m_6842_(true);          // begone
        // The old set has to be restored before the entity moves away. If restoreSet ran after the
        // move, the check against standing in the cell would pass, but takeSet would already have
        // replaced the lists.
        restoreSet(level);      // our old TV switches back on
        Vec3 c = Vec3.m_82539_(at);
        m_21573_().m_26573_();
        if (tv) takeSet(level, at);
        float yaw = yawTo(c, p.m_20182_());
        m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, yaw, 0);
        lockYaw(yaw);
        p.m_6330_(ModSounds.get("test_card.surge"), SoundSource.HOSTILE, 0.55f, 0.9f + f_19796_.m_188501_() * 0.1f);
        charge = 0;
        chargeNeed = 150 + f_19796_.m_188503_(110);
        setActorState(GONE);
    }

    private void offAir(double keep) {
        m_21573_().m_26573_();
        charge = chargeNeed * keep;
        setActorState(SCREEN);
    }

    private void stalk(ServerLevel level, ServerPlayer p, double d) {
        faceTowards(p.m_20182_(), 5f);
        if (p.m_5833_() || d > 13.0 || stateTicks > 500) { offAir(0.5); return; }
        if (d <= REACH_FROM && hasClearLine(m_146892_(), p.m_146892_())) {
            m_21573_().m_26573_();
            setActorState(REACH);
            return;
        }
        if (stateTicks % 10 == 0 || m_21573_().m_26571_())
            m_21573_().m_5624_(p, straight ? WALK_WATCHED : WALK);
    }

    private void reach(ServerLevel level, ServerPlayer p, double d) {
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 3f);
        if (stateTicks < CATCH_AT) return;
        // line must STILL hold - cover between the two of you cancels it
        if (d <= CATCH_REACH && !p.m_7500_() && !p.m_5833_() && hasClearLine(m_146892_(), p.m_146892_())) {
            p.m_6330_(ModSounds.get("test_card.surge"), SoundSource.HOSTILE, 1.0f, 0.8f);
            // record the catch in the ledger and hand off to the jumpscare
            Notes.writeQuietly(p, LedgerData.of(p),
                    "The Test Card reached the subject. Subject was retuned.");
            Jumpscare.caught(p, this);
            // Spent after one catch.
            m_146870_();
            return;
        }
        setActorState(LOWER);
    }

    // ---------------- choosing where to go ----------------

    /** A spot closer to the player: a set if one fits, else standable ground. */
    @Nullable
    private BlockPos pickNearer(ServerLevel level, ServerPlayer p, double d) {
        // The band is 45% to 72% of the current distance, but never closer than MIN_GAP. For
        // example, at d = 20 the band is 9 to 14.4. At d = 6 it is 4 to 5.5; since hi is below 8,
        // no set is searched and only ground is tried.
        double lo = Math.max(MIN_GAP, d * 0.45);
        double hi = Math.max(lo + 1.5, d * 0.72);
        if (hi >= 8) {
            List<BlockPos> tvs = sets(level, p.m_20182_(), lo, hi);
            tvs.removeIf(b -> !hiddenAt.isEmpty() && b.equals(hiddenAt.get(0))); // where it just left
            if (!tvs.isEmpty()) {
                nextIsTv = true;
                return tvs.get(f_19796_.m_188503_(tvs.size()));
            }
        }
        // fallback: anywhere standable at that distance, on the side it's already on
        double base = Math.atan2(m_20189_() - p.m_20189_(), m_20185_() - p.m_20185_());
        for (int i = 0; i < 16; i++) {
            // The angle spread is plus or minus 1 radian, about 57 degrees, around the side of the
            // player the entity is already on.
            double a = base + (f_19796_.m_188500_() - 0.5) * 2.0, r = lo + f_19796_.m_188500_() * (hi - lo);
            BlockPos at = floor(level, p.m_20185_() + Math.cos(a) * r, p.m_20186_(), p.m_20189_() + Math.sin(a) * r);
            if (at != null) { nextIsTv = false; return at; }
        }
        return null;
    }

    /** A spot well away from the player: a set if there is one, else standable ground. */
    @Nullable
    private BlockPos pickAway(ServerLevel level, ServerPlayer p) {
        List<BlockPos> tvs = sets(level, p.m_20182_(), 16, 28);
        if (!tvs.isEmpty()) {
            nextIsTv = true;
            return tvs.get(f_19796_.m_188503_(tvs.size()));
        }
        for (int i = 0; i < 16; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2, r = 16 + f_19796_.m_188500_() * 12;
            BlockPos at = floor(level, p.m_20185_() + Math.cos(a) * r, p.m_20186_(), p.m_20189_() + Math.sin(a) * r);
            if (at != null) { nextIsTv = false; return at; }
        }
        return null;
    }

    /**
     * Every intact set whose grid cell centre lies between {@code lo} and
     * {@code hi} blocks from {@code from}.
     */
    private static List<BlockPos> sets(ServerLevel level, Vec3 from, double lo, double hi) {
        List<BlockPos> out = new ArrayList<>();
        SetGenerator gen = Sets.generator(level);
        if (gen == null || !gen.spec.b("tv")) return out;
        // The grid size is at least 2, so floorDiv never divides by zero and half is at least 1.
        int grid = Math.max(2, gen.spec.i("grid", 8));
        int half = grid / 2, y = 65;
        // floorDiv keeps the cell indices correct for negative coordinates. Each cell's candidate
        // is its centre column at y = 65.
        int cx0 = Math.floorDiv(Mth.m_14107_(from.f_82479_ - hi), grid);
        int cx1 = Math.floorDiv(Mth.m_14107_(from.f_82479_ + hi), grid);
        int cz0 = Math.floorDiv(Mth.m_14107_(from.f_82481_ - hi), grid);
        int cz1 = Math.floorDiv(Mth.m_14107_(from.f_82481_ + hi), grid);
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            int x = cx * grid + half, z = cz * grid + half;
            double dx = x + 0.5 - from.f_82479_, dz = z + 0.5 - from.f_82481_;
            double dd = Math.sqrt(dx * dx + dz * dz);
            if (dd < lo || dd > hi) continue;
            BlockPos b = new BlockPos(x, y, z);
            if (isSet(level, b)) out.add(b);
        }
        return out;
    }

    /** The set's two blocks still in place, on a sturdy block below. */
    private static boolean isSet(ServerLevel level, BlockPos b) {
        return level.m_46749_(b) && level.m_8055_(b).m_60713_(Blocks.f_50505_)
                && level.m_8055_(b.m_7494_()).m_60713_(Blocks.f_50386_)
                && level.m_8055_(b.m_7495_()).m_60783_(level, b.m_7495_(), Direction.UP);
    }

    private static boolean partOfSet(BlockState s) {
        return s.m_60713_(Blocks.f_50505_) || s.m_60713_(Blocks.f_50386_) || s.m_60713_(Blocks.f_50207_);
    }

    /** A standable pad near the column's floor, with the block two above clear. */
    @Nullable
    private static BlockPos floor(ServerLevel level, double x, double y, double z) {
        int bx = Mth.m_14107_(x), by = Mth.m_14107_(y), bz = Mth.m_14107_(z);
        for (int dy : DY) {
            BlockPos b = new BlockPos(bx, by + dy, bz);
            if (Transfer.standable(level, b) && clearAbove(level, b)) return b;
        }
        return null;
    }

    private static boolean clearAbove(ServerLevel level, BlockPos b) {
        BlockPos top = b.m_6630_(2);
        return level.m_8055_(top).m_60812_(level, top).m_83281_();
    }

    // ---------------- the set: take it when we materialise, restore when we go ----------------

    /** Replace the set's blocks from {@code base} upward with air, remembering them. */
    private void takeSet(ServerLevel level, BlockPos base) {
        // Any set already held is given back first, so the entity holds at most one set at a time.
        restoreSet(level);
        // At most four blocks are taken, stopping at the first block that is not part of a set.
        // hiddenAt and hiddenWas stay index-aligned.
        for (int i = 0; i < 4; i++) {
            BlockPos b = base.m_6630_(i);
            BlockState s = level.m_8055_(b);
            if (!partOfSet(s)) break; // walk up until the set ends
            hiddenAt.add(b.m_7949_());
            hiddenWas.add(s);
        }
        // The blocks are removed from the top down so that a lower block is never cleared while a
        // block above it that may need support is still in place.
        for (int i = hiddenAt.size() - 1; i >= 0; --i)
            level.m_7731_(hiddenAt.get(i), Blocks.f_50016_.m_49966_(), 3);
    }

    /** Put our set back - as much of it as we took that is still safe. */
    private void restoreSet(ServerLevel level) {
        for (int i = 0; i < hiddenAt.size(); i++) {
            BlockPos b = hiddenAt.get(i);
            // unloaded or built over -> leave it; never rebuild around another body
            if (!level.m_46749_(b) || !level.m_8055_(b).m_60795_()) continue;
            AABB box = new AABB(b);
            if (!level.m_6443_(LivingEntity.class, box, e -> e != this && e.m_6084_()).isEmpty()) continue;
            // don't rebuild the set around ourselves while we're still visibly standing in it
            if (m_20191_().m_82381_(box) && m_6084_() && !m_213877_() && !m_20145_()) continue;
            level.m_7731_(b, hiddenWas.get(i), 3);
        }
        // The lists are cleared even for the cells that were skipped, so a skipped block is gone
        // for good and is never retried.
        hiddenAt.clear();
        hiddenWas.clear();
    }

    /**
     * Blocks are restored here only when the removal is permanent. An entity that is merely
     * unloaded keeps its list and writes it to its save instead.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // removed for good (not just unloaded) -> put the set back
        if (reason.m_146965_() && m_9236_() instanceof ServerLevel level && !hiddenAt.isEmpty()) {
            // snapshot and clear first so nothing is restored twice
            List<BlockPos> at = new ArrayList<>(hiddenAt);
            // The lists are copied and cleared before any block is placed, so the block placement
            // cannot lead to a second restore of the same blocks.
            List<BlockState> was = new ArrayList<>(hiddenWas);
            hiddenAt.clear();
            hiddenWas.clear();
            for (int i = 0; i < at.size(); i++) {
                BlockPos b = at.get(i);
                if (!level.m_46749_(b) || !level.m_8055_(b).m_60795_()) continue;
                // Unlike restoreSet, this checks only for living players in the cell and skips the
                // check on the entity itself, which is being removed.
                if (!level.m_6443_(Player.class, new AABB(b), LivingEntity::m_6084_).isEmpty()) continue;
                level.m_7731_(b, was.get(i), 3);
            }
        }
        super.m_142687_(reason);
    }

    // ---------------- harm ----------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // creative players can hurt it; anyone else cannot
        if (source.m_7639_() instanceof Player pl && pl.m_150110_().f_35937_)
            return super.m_6469_(source, amount);
        int st = actorState();
        // a hit from its owner sends it away
        if (m_9236_() instanceof ServerLevel level && source.m_7639_() instanceof ServerPlayer sp
                && sp.m_20148_().equals(ownerId()) && st != SWELL && st != GONE && st != REACH)
            swell(level, sp, m_20270_(sp), true);
        return false;
    }

    @Override
    public boolean m_142535_(float dist, float mult, DamageSource source) {
        return false; // takes no fall damage
    }

    // ---------------- tiny geometry ----------------

    private double horizontalDistTo(Vec3 v) {
        double dx = v.f_82479_ - m_20185_(), dz = v.f_82481_ - m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The constant converts radians to degrees. Subtracting 90 matches the game's yaw, where 0
     * faces positive z.
     */
    private static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)
                * 57.2957763671875) - 90;
    }

    // ---------------- persistence ----------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag list = new ListTag();
        for (int i = 0; i < hiddenAt.size(); i++) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Pos", hiddenAt.get(i).m_121878_());
            BlockState s = hiddenWas.get(i);
            // Each taken block is saved as a packed position plus a one-byte kind. Block
            // properties are not kept, so a restored block after a reload comes back in its
            // default state.
            t.m_128344_("K", (byte) (s.m_60713_(Blocks.f_50386_) ? 1 : s.m_60713_(Blocks.f_50207_) ? 2 : 0));
            list.add(t);
        }
        tag.m_128365_("Hidden", list);
        tag.m_128405_("ChargeNeed", chargeNeed);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        hiddenAt.clear();
        hiddenWas.clear();
        // Only the block kind is kept, not its full state: 1 and 2 read back as the two matching
        // kinds and anything else reads back as the base kind, each in its default state.
        for (Tag raw : tag.m_128437_("Hidden", 10)) {
            CompoundTag t = (CompoundTag) raw;
            hiddenAt.add(BlockPos.m_122022_(t.m_128454_("Pos")));
            int k = t.m_128445_("K");
            hiddenWas.add(k == 1 ? Blocks.f_50386_.m_49966_()
                    : k == 2 ? Blocks.f_50207_.m_49966_() : Blocks.f_50505_.m_49966_());
        }
        // The floor of 100 keeps a stored value that is zero, negative or very small from making
        // the next swell fire almost at once after a load.
        if (tag.m_128441_("ChargeNeed")) chargeNeed = Math.max(100, tag.m_128451_("ChargeNeed"));
        // reset transient state on load
        m_6842_(false);
        nextSpot = null;
        int st = actorState();
        // Any mid-jump or mid-reach state resets to SCREEN on load, because nextSpot and the state
        // tick counts are not saved.
        if (st != SCREEN && st != ARRIVE) setActorState(SCREEN);
        lastSeen = 0;
    }
}
