// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.Entity): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements net.minecraft.commands.CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Pose pose = Pose.STANDING;
    private float maxUpStep = 0.6f;
    private int ticksFrozen;
    private Component customName;
    private boolean customNameVisible;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public int f_19797_;
    public boolean f_19794_;
    public int f_19802_;
    public boolean f_19864_;
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean f_19863_;
    public float f_19789_;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = Mth.m_216261_(f_19796_);
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0, 0, 0);
        this.eyeHeight = m_6431_(Pose.STANDING, dimensions);
    }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    public Level m_9236_() { return level; }
    public void m_284535_(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public String m_20149_() { return uuid.toString(); }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public RandomSource m_217043_() { return f_19796_; }
    public DamageSources m_269291_() { return level.m_269111_(); }

    // position and rotation
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public int m_146903_() { return Mth.m_14107_(x); }
    public int m_146904_() { return Mth.m_14107_(y); }
    public int m_146907_() { return Mth.m_14107_(z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_20183_()); }
    public net.minecraft.core.Direction m_6350_() { return net.minecraft.core.Direction.m_122364_(yRot); }
    public BlockPos m_20097_() { return BlockPos.m_274561_(x, y - 0.2, z); }
    public Vec3 m_20318_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19790_, x), Mth.m_14139_(partial, f_19791_, y), Mth.m_14139_(partial, f_19792_, z));
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.bb = dimensions.m_20393_(x, y, z);
    }
    public void m_20219_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot);
        f_19859_ = yRot; f_19860_ = xRot;
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public float m_146909_() { return xRot; }
    /**
     * This clamps pitch to -90..90, whereas the game's setter stores any finite value unchanged.
     */
    public void m_146926_(float xRot) { this.xRot = Mth.m_14036_(xRot, -90f, 90f); }
    public float m_6080_() { return 0f; }
    public float m_5686_(float partial) { return partial == 1f ? xRot : f_19860_ + (xRot - f_19860_) * partial; }
    public float m_5675_(float partial) { return partial == 1f ? yRot : f_19859_ + (yRot - f_19859_) * partial; }
    public void m_5616_(float yHeadRot) {}
    public void m_5618_(float yBodyRot) {}

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { this.deltaMovement = v; }
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void m_5997_(double x, double y, double z) { this.deltaMovement = deltaMovement.m_82520_(x, y, z); this.f_19812_ = true; }

    public Vec3 m_20154_() { return m_20252_(1f); }
    public Vec3 m_20252_(float partial) { return Vec3.m_82498_(m_5686_(partial), m_5675_(partial)); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public Vec3 m_20299_(float partial) { return new Vec3(Mth.m_14139_(partial, f_19854_, x), Mth.m_14139_(partial, f_19855_, y) + eyeHeight, Mth.m_14139_(partial, f_19856_, z)); }
    public double m_20188_() { return y + eyeHeight; }
    public float m_20192_() { return eyeHeight; }
    public Vec3 m_7371_(float partial) { return m_20299_(partial); }

    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { this.maxUpStep = step; }

    // size
    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }
    protected float m_6431_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85f; }
    public void m_6210_() {
        this.dimensions = m_6972_(pose);
        this.eyeHeight = m_6431_(pose, dimensions);
        this.bb = dimensions.m_20393_(x, y, z);
    }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public AABB m_20191_() { return bb; }
    public void m_20011_(AABB bb) { this.bb = bb; }
    public AABB m_6921_() { return bb.m_82400_(0.5); }
    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose pose) { this.pose = pose; m_6210_(); }

    // distances
    public double m_20275_(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; }
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }

    // flags
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    /**
     * This reads the pose; the game's check reads the synced swimming flag and uses the pose only
     * for visual swimming.
     */
    public boolean m_6069_() { return pose == Pose.SWIMMING; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }
    /**
     * Crouching follows the shift key here, where the game checks for the crouching pose.
     */
    public boolean m_6047_() { return shiftKeyDown; }
    public int m_20094_() { return remainingFireTicks; }
    public void m_7311_(int ticks) { this.remainingFireTicks = ticks; }
    public boolean m_6060_() { return remainingFireTicks > 0 && !m_5825_(); }
    public boolean m_5825_() { return type.m_20672_(); }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { this.airSupply = air; }
    /**
     * Only the fluid in the block at the feet counts; the game tracks fluid contact over the whole
     * box each tick.
     */
    public boolean m_20069_() { return fluidAt(false); }
    public boolean m_20077_() { return fluidAt(true); }
    private boolean fluidAt(boolean lava) {
        if (level == null) return false;
        BlockState s = level.m_8055_(m_20183_());
        return !s.m_60819_().m_76178_() && (lava == s.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_));
    }
    /**
     * Any fluid at eye level counts here, lava included; the game's underwater test is for water
     * only.
     */
    public boolean m_5842_() {
        return level != null && !level.m_6425_(BlockPos.m_274561_(x, m_20188_(), z)).m_76178_();
    }
    public int m_146888_() { return ticksFrozen; }
    public void m_146917_(int ticks) { this.ticksFrozen = ticks; }
    public int m_146891_() { return 140; }
    /** True when the eyes are inside a full, solid block. */
    public boolean m_5830_() {
        // This tests only the block at the eye point; the game checks a small box around the eyes
        // for suffocating blocks.
        if (f_19794_ || level == null) return false;
        BlockPos eye = BlockPos.m_274561_(x, m_20188_(), z);
        return level.m_8055_(eye).m_60838_(level, eye);
    }
    public boolean m_6109_() { return level == null || !level.f_46443_; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_6063_() { return true; }
    public boolean m_6783_(double distSqr) { double d = bb.m_82309_() * 64.0; return distSqr < d * d; }

    // tags and persistent data
    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // names
    public Component m_7755_() { return customName != null ? customName : Component.m_237115_(type.m_20675_()); }
    public Component m_5446_() { return m_7755_(); }
    public boolean m_8077_() { return customName != null; }
    public boolean m_20151_() { return customNameVisible; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }
    public boolean m_6052_() { return customNameVisible && customName != null; }
    public Component m_7770_() { return customName; }
    public void m_6593_(Component name) { this.customName = name; }

    // riding
    public Entity m_20202_() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    public List<Entity> m_20197_() { return passengers; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public boolean m_20329_(Entity v) { return m_7998_(v, false); }
    /**
     * The force flag is ignored, and none of the game's checks on whether either entity may ride
     * or take the rider are made.
     */
    public boolean m_7998_(Entity v, boolean force) {
        if (v == this || vehicle == v) return false;
        m_8127_();
        vehicle = v; v.passengers.add(this);
        v.m_7332_(this);
        return true;
    }
    /** Puts a passenger on this vehicle: at its riding height, three quarters up. */
    public void m_7332_(Entity passenger) {
        if (!passengers.contains(passenger)) return;
        passenger.m_6034_(x, y + m_6048_() + passenger.m_6049_(), z);
    }
    public double m_6048_() { return dimensions.f_20378_ * 0.75; }
    public double m_6049_() { return 0.0; }
    public void m_8127_() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void m_20153_() { for (Entity p : new ArrayList<>(passengers)) p.m_8127_(); }

    // removal
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }
    /**
     * This dismounts the entity from its own vehicle for every reason, whereas the game does so
     * only for reasons that destroy the entity.
     */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        m_20153_(); m_8127_();
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public boolean m_6084_() { return !m_213877_(); }

    // damage
    public boolean m_6673_(DamageSource source) {
        // The game also ignores invulnerability for creative-mode players' damage and makes
        // fire-immune entities immune to fire; neither check is made here.
        return m_213877_() || invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }
    /**
     * This returns true whenever the entity is not invulnerable, but the game's base method marks
     * the entity hurt and always returns false.
     */
    public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source); }
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    protected void m_7840_(double dy, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            if (f_19789_ > 0 && state != null) state.m_60734_().m_142072_(level, state, pos, this, f_19789_);
            f_19789_ = 0;
        } else if (dy < 0) f_19789_ -= (float) dy;
    }

    // sounds
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) level.m_6263_(null, x, y, z, sound, m_5720_(), volume, pitch);
    }
    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    /** A step on the block at pos (move calls it each time the walked distance passes the next step): the block's step sound at 0.15 of its volume. */
    protected void m_7355_(BlockPos pos, BlockState state) {
        // The game skips liquids and may take the sound from the block above, such as snow; only
        // the given block is used here.
        net.minecraft.world.level.block.SoundType t = state.getSoundType(level, pos, this);
        m_5496_(t.m_56776_(), t.m_56773_() * 0.15F, t.m_56774_());
    }

    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    // pushing
    public void m_7334_(Entity other) {
        // This skips the game's checks for noPhysics, for riding the same vehicle and for entities
        // carrying passengers.
        double dx = other.x - x, dz = other.z - z, d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx = dx / d / Math.max(d, 1) * 0.05; dz = dz / d / Math.max(d, 1) * 0.05;
        if (m_6094_()) m_5997_(-dx, 0, -dz);
        if (other.m_6094_()) other.m_5997_(dx, 0, dz);
    }

    // movement
    /** Moves by the given offset, stopped by the collision shapes of blocks: steps up low ledges, lands on tops, bumps ceilings and walls. */
    public void m_6478_(MoverType type, Vec3 by) {
        // Unlike the game, which collides the whole bounding box with every nearby shape, this
        // probes single block columns. It checks under the centre for vertical moves, then at the
        // leading edge for x and after that z.
        if (f_19794_ || level == null) { m_6034_(x + by.f_82479_, y + by.f_82480_, z + by.f_82481_); return; }
        double dx = by.f_82479_, dy = by.f_82480_, dz = by.f_82481_;
        double ny = y;
        f_19862_ = false; f_19863_ = false;
        if (dy < 0) {
            double ground = groundBetween(x, y, y + dy, z);
            if (ground > Double.NEGATIVE_INFINITY) { ny = ground; f_19863_ = true; } else ny = y + dy;
        } else if (dy > 0) {
            double head = y + m_20206_();
            if (blockedAt(x, head + dy, z)) { f_19863_ = true; } else ny = y + dy;
        }
        double nx = x, nz = z;
        if (dx != 0) { double stepped = stepTo(x + dx, ny, z, dx, 0); if (Double.isNaN(stepped)) f_19862_ = true; else { nx = x + dx; ny = stepped; } }
        if (dz != 0) { double stepped = stepTo(nx, ny, z + dz, 0, dz); if (Double.isNaN(stepped)) f_19862_ = true; else { nz = z + dz; ny = stepped; } }
        double ox = x, oy = y, oz = z;
        m_6034_(nx, ny, nz);
        onGround = dy < 0 && f_19863_ || dy <= 0 && groundBetween(nx, ny + 1e-4, ny - 1e-3, nz) > Double.NEGATIVE_INFINITY;
        BlockPos below = m_20097_();
        BlockState belowState = level.m_8055_(below);
        m_7840_(ny - oy, onGround, belowState, below);
        if (onGround && (nx != ox || nz != oz)) {
            walkDist += (float) Math.sqrt((nx - ox) * (nx - ox) + (nz - oz) * (nz - oz)) * 0.6f;
            if (walkDist > nextStep) { nextStep = walkDist + 1f; if (!belowState.m_60795_()) m_7355_(below, belowState); }
        }
        Vec3 v = deltaMovement;
        // Any vertical collision sets vertical speed to zero here; the game lets the block landed
        // on decide, so slime and beds bounce.
        deltaMovement = new Vec3(f_19862_ && dx != 0 && nx == ox ? 0 : v.f_82479_, f_19863_ ? 0 : v.f_82480_, f_19862_ && dz != 0 && nz == oz ? 0 : v.f_82481_);
    }
    private double walkDist, nextStep = 1f;

    private double topAt(int bx, int by, int bz) {
        BlockPos p = new BlockPos(bx, by, bz);
        net.minecraft.world.phys.shapes.VoxelShape shape = level.m_8055_(p).m_60812_(level, p);
        return shape.m_83281_() ? Double.NEGATIVE_INFINITY : by + shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
    }
    /** The highest block top at (px, pz) between fromY (inclusive) and toY, or -infinity. */
    private double groundBetween(double px, double fromY, double toY, double pz) {
        int bx = Mth.m_14107_(px), bz = Mth.m_14107_(pz);
        for (int by = Mth.m_14107_(fromY); by >= Mth.m_14107_(toY) - 1; by--) {
            double top = topAt(bx, by, bz);
            if (top <= fromY + 1e-7 && top >= toY - 1e-7) return top;
        }
        return Double.NEGATIVE_INFINITY;
    }
    private boolean blockedAt(double px, double py, double pz) {
        return topAt(Mth.m_14107_(px), Mth.m_14107_(py), Mth.m_14107_(pz)) > Double.NEGATIVE_INFINITY;
    }
    /** The feet height after moving to (px, py, pz), stepping up at most maxUpStep, or NaN when a wall is in the way. */
    private double stepTo(double px, double py, double pz, double dx, double dz) {
        float half = m_20205_() / 2f;
        double ex = px + Math.signum(dx) * half, ez = pz + Math.signum(dz) * half;
        int bx = Mth.m_14107_(ex), bz = Mth.m_14107_(ez);
        double feet = py;
        int feetBlock = Mth.m_14107_(py + 1e-4);
        double top = topAt(bx, feetBlock, bz);
        if (top > py + 1e-4) {
            if (top - py > maxUpStep) return Double.NaN;
            feet = top;
        }
        for (int by = Mth.m_14107_(feet + 1e-4); by < feet + Math.max(m_20206_(), 0.1); by++) {
            if (by == feetBlock && top <= feet + 1e-4) continue;
            if (topAt(bx, by, bz) > feet + 1e-4) return Double.NaN;
        }
        return feet;
    }
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z); m_146922_(yRot); m_146926_(xRot);
    }

    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() { return null; }

    public void m_6043_() {}

    // ticking
    public void m_8119_() { m_6075_(); }
    public void m_6075_() {
        f_19859_ = yRot; f_19860_ = xRot;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (f_19802_ > 0) f_19802_--;
        // Burning only counts down here and deals no damage, and the floor is fixed at -128 and
        // kills. The game discards the entity below its level's minimum build height minus 64.
        if (y < -128) m_6074_();
    }
    /** Remembers this tick's starting position and rotation (for interpolation and movement checks). */
    public void m_146867_() {
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
    }

    // saving
    public CompoundTag m_20240_(CompoundTag tag) {
        // The game also saves air, fire ticks, custom name, frozen ticks, passengers and other
        // fields, none of which are written here.
        ListTag pos = new ListTag();
        pos.add(net.minecraft.nbt.DoubleTag.m_128500_(x)); pos.add(net.minecraft.nbt.DoubleTag.m_128500_(y)); pos.add(net.minecraft.nbt.DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(net.minecraft.nbt.DoubleTag.m_128500_(deltaMovement.f_82479_)); motion.add(net.minecraft.nbt.DoubleTag.m_128500_(deltaMovement.f_82480_)); motion.add(net.minecraft.nbt.DoubleTag.m_128500_(deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Silent", silent);
        tag.m_128362_("UUID", uuid);
        if (!tags.isEmpty()) {
            ListTag t = new ListTag();
            for (String s : tags) t.add(net.minecraft.nbt.StringTag.m_129297_(s));
            tag.m_128365_("Tags", t);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        ListTag motion = tag.m_128437_("Motion", 6);
        // The game sets any loaded motion component larger than 10 to 0; no such check runs here.
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        f_19789_ = tag.m_128457_("FallDistance");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        noGravity = tag.m_128471_("NoGravity");
        silent = tag.m_128471_("Silent");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        tags.clear();
        ListTag t = tag.m_128437_("Tags", 8);
        for (int i = 0; i < t.size(); i++) tags.add(t.m_128778_(i));
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
        m_7378_(tag);
    }

    // commands
    @Override public void m_213846_(Component message) {}
    @Override public boolean m_6999_() { return false; }
    @Override public boolean m_7028_() { return false; }
    @Override public boolean m_6102_() { return false; }
    protected int m_8088_() { return 0; }
    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(this, m_20182_(),
                level instanceof net.minecraft.server.level.ServerLevel sl ? sl : null, m_8088_(), m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
