// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.Level): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * A level: chunks of block states (unset cells are air), block entities, a list of entities, time and weather.
 * A level without a chunk generator gives each new chunk a flat floor (by default, in the overworld, stone up to
 * y 63); {@link #setFloor} changes it before chunks are made.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final LevelTicks<Block> blockTicks = new LevelTicks<>();
    protected long gameTime, dayTime;
    protected float rainLevel, thunderLevel;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(net.minecraft.world.damagesource.DamageTypes.dataRegistry()));
    private final DamageSources damageSources = new DamageSources(registryAccess);
    private int floorTop = Integer.MIN_VALUE;
    private Supplier<BlockState> floor;

    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.f_46443_ = clientSide;
        if (dimension == f_46428_) setFloor(63, () -> Blocks.f_50069_.m_49966_());
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(name));
    }

    /** Sets the flat floor new chunks get (every y from the bottom up to topY), or none when state is null. */
    public void setFloor(int topY, Supplier<BlockState> state) { floorTop = topY; floor = state; }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public DimensionType m_6042_() { return dimensionType; }
    @Override public boolean m_5776_() { return f_46443_; }
    @Override public int m_141928_() { return dimensionType.f_156648_(); }
    @Override public int m_141937_() { return dimensionType.f_156647_(); }
    @Override public MinecraftServer m_7654_() { return null; }
    @Override public RandomSource m_213780_() { return f_46441_; }
    public Difficulty m_46791_() { return difficulty; }
    public void setDifficulty(Difficulty d) { difficulty = d; }
    public int m_5736_() { return 63; }
    public RegistryAccess m_9598_() { return registryAccess; }
    public DamageSources m_269111_() { return damageSources; }

    // ---- chunks

    protected static long chunkKey(int cx, int cz) { return ChunkPos.m_45589_(cx, cz); }

    /** The chunk, made (and filled) on first use, then finished (decorated, for generated levels). */
    @Override public LevelChunk m_6325_(int cx, int cz) {
        LevelChunk c = rawChunk(cx, cz);
        finishChunk(c);
        return c;
    }
    /** The chunk with its base blocks (floor, or generated terrain), not yet finished. */
    public LevelChunk rawChunk(int cx, int cz) {
        long k = chunkKey(cx, cz);
        LevelChunk c = chunks.get(k);
        if (c == null) {
            c = new LevelChunk(this, new ChunkPos(cx, cz));
            chunks.put(k, c);
            fillNewChunk(c);
        }
        return c;
    }
    /** Run on every full chunk lookup: the first time, the chunk is finished (see ServerLevel) and its load event fired. */
    protected void finishChunk(LevelChunk c) {
        if (c.finished()) return;
        c.markFinished();
        decorate(c);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(c, this, true));
    }
    /** Hook for generated levels: decorates a chunk once. */
    protected void decorate(LevelChunk c) {}
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    @Override public ChunkAccess m_46865_(BlockPos pos) { return m_46745_(pos); }
    /** Whether the chunk holding pos exists yet (this never makes it). */
    public boolean m_46749_(BlockPos pos) { return chunks.containsKey(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4)); }
    @Override public boolean m_46805_(BlockPos pos) { return m_46749_(pos); }
    @Override public boolean m_7232_(int cx, int cz) { return chunks.containsKey(chunkKey(cx, cz)); }
    public List<LevelChunk> loadedChunks() { return new ArrayList<>(chunks.values()); }

    /** Hook for a new chunk: lays the flat floor, if the level has one. */
    protected void fillNewChunk(LevelChunk c) {
        if (floor == null || floorTop < m_141937_()) return;
        BlockState s = floor.get();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x0 = c.m_7697_().m_45604_(), z0 = c.m_7697_().m_45605_();
        // A floor that gives no light goes straight into the sections (a fresh chunk has no heightmap tops cached yet):
        // loading out to the view distance makes hundreds of these.
        boolean lit = s.m_60791_() > 0;
        for (int y = m_141937_(); y <= Math.min(floorTop, m_151558_() - 1); y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    if (lit) c.m_6978_(m.m_122178_(x0 + x, y, z0 + z), s, false);
                    else c.m_183278_(c.m_151564_(y)).m_62986_(x, y & 15, z, s);
        c.m_8092_(true);
    }

    // ---- blocks

    @Override public BlockState m_8055_(BlockPos pos) {
        // Out of build height this stub gives the f_50016_ default state, where the game gives
        // void air.
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        return m_46745_(pos).m_8055_(pos);
    }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return m_151570_(pos) ? null : m_46745_(pos).m_7702_(pos); }


    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        boolean moving = (flags & 64) != 0;
        LevelChunk chunk = m_46745_(pos);
        BlockState old = chunk.m_8055_(pos);
        if (old == state) return false;
        if (old.m_60734_() != state.m_60734_()) old.m_60734_().m_6810_(old, this, pos, state, moving);
        setInChunk(chunk, pos, state);
        if (old.m_60734_() != state.m_60734_()) state.m_60734_().m_6807_(state, this, pos, old, moving);
        m_7260_(pos, old, state, flags);
        if ((flags & 1) != 0) m_46672_(pos, old.m_60734_());
        if ((flags & 16) == 0 && shapeDepth < 512) updateNeighbourShapes(pos, state, flags);
        return true;
    }
    private int shapeDepth;

    /** Each neighbour is asked to reshape itself against the changed block (doors drop their other half this way). */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        shapeDepth++;
        try {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.m_121945_(d);
                if (m_151570_(n)) continue;
                BlockState ns = m_8055_(n);
                BlockState nn = ns.m_60728_(d.m_122424_(), state, this, n, pos);
                // Only flag 32 is cleared here, so a reshaped neighbour also notifies its
                // neighbours; the game clears flags 1 and 32.
                if (nn != ns) m_7731_(n, nn, flags & ~32);
            }
        } finally {
            shapeDepth--;
        }
    }
    /** Stores a state in a chunk and keeps the block entity in step: a new block's entity is made, an old one dropped. */
    public BlockState setInChunk(ChunkAccess chunk, BlockPos pos, BlockState state) {
        BlockState old = chunk.m_6978_(pos, state, false);
        BlockEntity be = chunk.m_7702_(pos);
        if (old.m_60734_() != state.m_60734_() || be == null) {
            if (be != null) { be.m_7651_(); chunk.m_8114_(pos); }
            if (state.m_60734_() instanceof EntityBlock eb) {
                BlockEntity nbe = eb.m_142194_(pos, state);
                if (nbe != null) { nbe.m_142339_(this); chunk.m_142169_(nbe); }
            }
        } else {
            be.m_155250_(state);
        }
        return old;
    }
    @Override public boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3 | (moving ? 64 : 0));
    }

    /** Tells the six neighbours of pos that the block there changed. */
    public void m_46672_(BlockPos pos, Block from) {
        // Neighbours are told in Direction.values() order, with no NeighborNotifyEvent; the game
        // goes west, east, down, up, north, south and fires that event first.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            if (m_151570_(n)) continue;
            BlockState s = m_8055_(n);
            s.m_60734_().m_6861_(s, this, n, from, pos, false);
        }
    }
    /**
     * This stub notifies all six neighbours; the game's form walks the four horizontal sides,
     * looking for comparators.
     */
    public void m_6289_(BlockPos pos, Block block) { m_46672_(pos, block); }
    /** Sends a block change to clients: there is no network here. */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}

    /**
     * Delays below 1 become 1 in this stub; the game adds the delay as given.
     */
    @Override public void m_186460_(BlockPos pos, Block block, int delay) { blockTicks.schedule(pos, block, gameTime + Math.max(1, delay)); }

    /** Whether the box is free of block collision shapes (entities do not count). */
    public boolean m_45756_(Entity e, AABB box) {
        // The game also counts hard-collision entities such as boats and, for an entity, the world
        // border.
        int x0 = (int) Math.floor(box.f_82288_), y0 = (int) Math.floor(box.f_82289_), z0 = (int) Math.floor(box.f_82290_);
        int x1 = (int) Math.ceil(box.f_82291_), y1 = (int) Math.ceil(box.f_82292_), z1 = (int) Math.ceil(box.f_82293_);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = x0 - 1; x <= x1; x++)
            for (int y = y0 - 1; y <= y1; y++)
                for (int z = z0 - 1; z <= z1; z++) {
                    m.m_122178_(x, y, z);
                    BlockState s = m_8055_(m);
                    if (s.m_60795_()) continue;
                    for (AABB b : s.m_60812_(this, m).m_83299_())
                        if (b.m_82386_(x, y, z).m_82381_(box)) return false;
                }
        return true;
    }
    public boolean m_45786_(Entity e) { return m_45756_(e, e.m_20191_()); }
    public boolean m_45772_(AABB box) { return m_45756_(null, box); }

    // ---- heights and light

    @Override public int m_6924_(Heightmap.Types type, int x, int z) { return m_6325_(x >> 4, z >> 4).m_6005_(type).m_64242_(x & 15, z & 15); }

    @Override public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            if (!dimensionType.f_223549_()) return 0;
            return m_45527_(pos) ? 15 : 0;
        }
        // Block light is emission minus Manhattan distance, and nothing blocks it; the game
        // spreads light through its light engine, where opaque blocks stop it.
        int best = 0, px = pos.m_123341_(), py = pos.m_123342_(), pz = pos.m_123343_();
        for (int cx = (px - 15) >> 4; cx <= (px + 15) >> 4; cx++)
            for (int cz = (pz - 15) >> 4; cz <= (pz + 15) >> 4; cz++) {
                LevelChunk c = chunks.get(chunkKey(cx, cz));
                if (c == null) continue;
                for (BlockPos l : c.lightSources()) {
                    int v = c.m_8055_(l).m_60791_() - l.m_123333_(pos);
                    if (v > best) best = v;
                }
            }
        return Math.min(15, best);
    }
    /** How much the sky light is dimmed now (0 at noon, 11 at night; rain and thunder add). */
    @Override public int m_7445_() {
        double c = Math.cos(m_46942_(1.0F) * Math.PI * 2);
        double light = Math.max(0, Math.min(1, c * 2 + 0.5));
        light *= 1 - rainLevel * 5 / 16.0;
        light *= 1 - thunderLevel * 5 / 16.0;
        return (int) ((1 - light) * 11);
    }

    /**
     * Every position is plains in this stub; the game looks up the stored biome.
     */
    @Override public Holder<Biome> m_204166_(BlockPos pos) { return Biome.plains(); }

    // ---- time and weather

    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    @Override public long m_8044_() { return dayTime; }
    public void setGameTime(long t) { gameTime = t; }
    public void setDayTime(long t) { dayTime = t; }
    /** Fraction of the day, 0 at noon, 0.5 at midnight. */
    public float m_46942_(float partial) {
        // Linear in day time here, and the dimension's fixed time is ignored; the game bends the
        // fraction toward a cosine curve.
        double d = ((dayTime % 24000L + 24000L) % 24000L) / 24000.0 - 0.25;
        if (d < 0) d += 1;
        return (float) d;
    }
    public int m_46941_() { return (int) ((dayTime / 24000L % 8L + 8L) % 8L); }
    public float m_46722_(float partial) { return rainLevel; }
    public float m_46661_(float partial) { return thunderLevel * rainLevel; }
    public boolean m_46471_() { return rainLevel > 0.2F; }

    // ---- entities

    @Override public boolean m_7967_(Entity e) {
        if (e.m_213877_() || entities.contains(e)) return false;
        entities.add(e);
        return true;
    }
    public List<Entity> allEntities() { return new ArrayList<>(entities); }
    public void removeEntity(Entity e) { if (entities.remove(e)) onEntityRemoved(e); }
    /** Hook: an entity left this level's list. */
    protected void onEntityRemoved(Entity e) {}
    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities))
            if (cls.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }
    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities))
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.m_213877_()) out.add(p);
        return out;
    }
    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    public Player m_5788_(double x, double y, double z, double range, Predicate<Entity> filter) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.m_20275_(x, y, z);
            if ((range < 0 || d < range * range) && d < bestD) { bestD = d; best = p; }
        }
        return best;
    }
    /**
     * Spectators can be found here; the game's form leaves them out.
     */
    public Player m_45930_(Entity from, double range) { return m_5788_(from.m_20185_(), from.m_20186_(), from.m_20189_(), range, null); }

    /** Ticks every entity (despawn check, old position, tick count, tick; removed ones are dropped) and every ticking block entity. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_()) continue;
            e.m_6043_();
            if (e.m_213877_()) continue;
            e.m_146867_();
            e.f_19797_++;
            e.m_8119_();
        }
        entities.removeIf(e -> { if (!e.m_213877_()) return false; onEntityRemoved(e); return true; });
        for (LevelChunk c : new ArrayList<>(chunks.values())) c.tickBlockEntities();
    }

    // ---- effects: played and drawn by clients; there is no client connection here

    @Override public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_262808_(except, x, y, z, holderOf(sound), source, volume, pitch, f_46441_.m_188505_());
    }
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}
    @Override public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    /** Fires PlayLevelSoundEvent.AtPosition (listeners may cancel or change it), then hands the sound to {@link #emitSound}. */
    public void m_262808_(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        PlayLevelSoundEvent.AtPosition e = ForgeEventFactory.onPlaySoundAtPosition(this, x, y, z, sound, source, volume, pitch);
        if (e.isCanceled() || e.getSound() == null) return;
        emitSound(except, x, y, z, e.getSound(), e.getSource(), e.getNewVolume(), e.getNewPitch(), seed);
    }
    /** Where a level sound goes: a server would send it to nearby clients (no wire here); a client level plays it. */
    protected void emitSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}

    private static Holder<SoundEvent> holderOf(SoundEvent sound) {
        Holder<SoundEvent> h = BuiltInRegistries.f_256894_.m_263177_(sound);
        if (h.m_203543_().isPresent()) return h;
        ResourceKey<SoundEvent> key = ResourceKey.m_135785_(Registries.f_256840_, sound.m_11660_());
        return new Holder<>() {
            @Override public SoundEvent m_203334_() { return sound; }
            @Override public java.util.Optional<ResourceKey<SoundEvent>> m_203543_() { return java.util.Optional.of(key); }
            @Override public boolean m_203656_(net.minecraft.tags.TagKey<SoundEvent> tag) { return false; }
        };
    }
    /** Block-breaking cracks are drawn by clients. */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {}

    @Override public void close() {}
}
