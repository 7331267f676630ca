// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerLevel): the game is not served here; written from the mod's calls.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A level on the server. With a chunk generator, each new chunk is filled by it (structures, terrain, surface,
 * carvers) and, the first time the chunk is used as a whole, decorated once its neighbours have terrain;
 * without one, new chunks get the level's flat floor.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ChunkGenerator generator;
    private final ServerChunkCache chunkSource;
    private final StructureManager structures = new StructureManager(this);
    private final RandomState randomState;
    private final BiomeManager biomes;
    private final DimensionDataStorage dataStorage;
    private BlockPos spawn = new BlockPos(0, 64, 0);
    private float spawnAngle;
    private int weatherTime, clearTime;
    private boolean raining, thundering;
    private int loadRadius = -1;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator, long seed) {
        super(dimension, type, false);
        this.server = server;
        this.seed = seed;
        this.generator = generator;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.randomState = RandomState.forSeed(seed);
        this.biomes = generator == null ? null : new BiomeManager(generator.m_62218_());
        File root = server == null ? null : new File(server.m_6237_(), "world");
        if (root != null && dimension != f_46428_)
            root = new File(root, "dimensions/" + dimension.m_135782_().m_135827_() + "/" + dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(root == null ? null : new File(root, "data"));
        if (generator != null) setFloor(Integer.MIN_VALUE, null);
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public ServerLevel m_6018_() { return this; }
    @Override public long m_7328_() { return seed; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public StructureTemplateManager m_215082_() { return server.m_236738_(); }
    @Override public int m_5736_() { return generator == null ? super.m_5736_() : generator.m_6337_(); }
    @Override public Holder<Biome> m_204166_(BlockPos pos) { return biomes == null ? super.m_204166_(pos) : biomes.m_204214_(pos); }

    public BlockPos m_220360_() { return spawn; }
    public float m_220361_() { return spawnAngle; }
    public void m_8733_(BlockPos pos, float angle) { spawn = pos.m_7949_(); spawnAngle = angle; }
    public void m_8615_(long time) { dayTime = time; }
    public LevelTicks<Block> m_183326_() { return blockTicks; }

    public DifficultyInstance m_6436_(BlockPos pos) {
        long inhabited = m_46749_(pos) ? m_46745_(pos).m_6319_() : 0;
        return new DifficultyInstance(m_46791_(), dayTime, inhabited, moonBrightness());
    }
    private float moonBrightness() {
        int phase = m_46941_();
        return new float[] {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[phase];
    }

    /** Sets the weather: clear for clearTime ticks, or raining (and maybe thundering) for weatherTime ticks. */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearTime = clearTime;
        this.weatherTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /** Takes a player (or other entity) out of this level at once, e.g. when it changes dimension. */
    public void m_143261_(Entity e, Entity.RemovalReason reason) { removeEntity(e); }
    /** Adds a player arriving from another dimension. */
    public void m_8817_(ServerPlayer p) { m_7967_(p); }

    /** Adds the entity; a non-player one a player's client would track is reported on the console ("[spawn] ..."). */
    @Override public boolean m_7967_(Entity e) {
        if (!super.m_7967_(e)) return false;
        report("spawn", e);
        return true;
    }
    @Override protected void onEntityRemoved(Entity e) { report("remove", e); }

    private void report(String what, Entity e) {
        if (e instanceof Player) return;
        // As the game tracks entities: within the type's tracking range (chunks), capped by the view distance less one chunk,
        // measured flat (x and z).
        int view = server == null ? 10 : server.m_6846_().m_11312_();
        double r = Math.min(e.m_6095_().m_7552_(), view - 1) * 16.0;
        boolean near = false;
        for (Player p : m_6907_()) {
            double dx = p.m_20185_() - e.m_20185_(), dz = p.m_20189_() - e.m_20189_();
            if (dx * dx + dz * dz <= r * r) { near = true; break; }
        }
        if (!near) return;
        System.out.println(String.format(java.util.Locale.ROOT, "[%s] %s at %.1f %.1f %.1f", what,
                net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()), e.m_20185_(), e.m_20186_(), e.m_20189_()));
    }

    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> m_6907_() { return (List<ServerPlayer>) (List<?>) super.m_6907_(); }

    /** Particles are drawn by clients; returns how many players (within 32 blocks) would be sent them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int n = 0;
        // Only counts here, printing and sending nothing, unlike the per-player overload.
        for (Player p : m_6907_()) if (p.m_20275_(x, y, z) < 32 * 32) n++;
        return n;
    }

    /** Particles for one player: true when the player is close enough (32 blocks, 512 when forced) to be sent them. */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        if (player.m_9236_() != this) return false;
        double r = force ? 512 : 32;
        // Measured from the player's exact position; the game measures from the centre of the
        // player's block.
        if (player.m_20275_(x, y, z) >= r * r) return false;
        // The player sees them: one line per call.
        System.out.println(String.format(java.util.Locale.ROOT, "[particle] %s x%d at %.1f %.1f %.1f",
                net.minecraft.core.registries.BuiltInRegistries.f_257034_.m_7981_(particle.m_6012_()), count, x, y, z));
        return true;
    }

    public Entity m_8791_(java.util.UUID id) {
        if (id == null) return null;
        for (Entity e : entities) if (id.equals(e.m_20148_())) return e;
        return null;
    }

    /** Whether pos is under open sky (the mod reads this as its "open sky" test). */
    public boolean m_8802_(BlockPos pos) { return m_45527_(pos); }

    /** Sends a level sound to every other player in range (the packet goes through the player's connection). */
    @Override protected void emitSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch, long seed) {
        double range = sound.m_203334_().m_215668_(volume);
        for (ServerPlayer p : m_6907_()) {
            if (p == except || p.f_8906_ == null || p.m_20275_(x, y, z) > range * range) continue;
            p.f_8906_.m_9829_(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, seed));
        }
    }

    // ---- chunk generation

    /** The chunk if it was already made, or null. */
    public LevelChunk chunkIfMade(int cx, int cz) { return chunks.get(chunkKey(cx, cz)); }

    @Override protected void fillNewChunk(LevelChunk c) {
        if (generator == null) { super.fillNewChunk(c); return; }
        WorldGenRegion region = new WorldGenRegion(this, c);
        generator.m_255037_(null, new ChunkGeneratorStructureState(seed), structures, c, m_215082_());
        generator.m_213974_(Runnable::run, Blender.m_190153_(), randomState, structures, c).join();
        generator.m_214194_(region, structures, randomState, c);
        generator.m_213679_(region, seed, randomState, biomes, structures, c, GenerationStep.Carving.AIR);
    }

    @Override protected void decorate(LevelChunk c) {
        if (generator == null) return;
        int cx = c.m_7697_().f_45578_, cz = c.m_7697_().f_45579_;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) rawChunk(cx + dx, cz + dz);
        WorldGenRegion region = new WorldGenRegion(this, c);
        generator.m_213609_(region, c, structures);
        generator.m_6929_(region);
    }

    // ---- ticking

    /** How many chunks around each player are kept made (loaded) every tick (3 gives 7x7); by default the server's view distance on flat-floor levels. */
    public void setLoadRadius(int chunks) { loadRadius = Math.max(0, chunks); }

    /** Makes the chunks round the player (each tick, and when the player joins). */
    public void loadAround(Player p) {
        // Flat-floor levels load out to the view distance, as the game does; generated levels keep 7x7 here (generating is slow).
        int radius = loadRadius >= 0 ? loadRadius : server == null || generator != null ? 3 : server.m_6846_().m_11312_();
        int pcx = p.m_146903_() >> 4, pcz = p.m_146907_() >> 4;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) m_6325_(pcx + dx, pcz + dz);
    }

    /** One server tick: a slept-through night, time, weather, due block ticks, chunks around players, entities and block entities, chunk tickets. */
    public void m_8793_(BooleanSupplier hasTime) {
        // Once every player here has slept 100 ticks, the day (shared by all levels) moves to the next morning and the
        // sleepers wake after a full night.
        if (!m_6907_().isEmpty() && m_6907_().stream().allMatch(p -> p.m_5803_() && p.m_36318_() >= 100)) {
            // The game skips the night only when its daylight rule is on, and also ends rain on
            // waking; this does neither.
            long morning = dayTime + 24000L - dayTime % 24000L;
            for (ServerLevel l : server.m_129785_()) l.m_8615_(morning);
            for (Player p : m_6907_()) p.m_6145_(false, false);
        }
        gameTime++;
        dayTime++;
        tickWeather();
        for (LevelTicks.Scheduled<Block> t : blockTicks.takeDue(gameTime)) {
            BlockState s = m_8055_(t.pos());
            if (s.m_60713_(t.type())) s.m_60734_().m_213897_(s, this, t.pos(), f_46441_);
        }
        randomTicks();
        for (Player p : m_6907_()) {
            loadAround(p);
            LevelChunk c = chunkIfMade(p.m_146903_() >> 4, p.m_146907_() >> 4);
            // Once per player, on its own chunk only; the game adds one tick to every chunk it
            // ticks near players.
            c.m_6141_(c.m_6319_() + 1);
        }
        tickEntities();
        chunkSource.m_201698_(hasTime, true);
    }

    /** Three random positions per non-empty section of each chunk near a player get a random tick if their block takes them. */
    private void randomTicks() {
        java.util.Set<LevelChunk> near = new java.util.HashSet<>();
        // A 9x9 square here; the game random-ticks chunks within 128 blocks of a player.
        for (Player p : m_6907_())
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++) {
                    LevelChunk c = chunkIfMade((p.m_146903_() >> 4) + dx, (p.m_146907_() >> 4) + dz);
                    if (c != null) near.add(c);
                }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (LevelChunk c : near)
            for (int si = 0; si < c.m_151559_(); si++) {
                if (c.m_183278_(si).m_188008_()) continue;
                int by = (si + c.m_151560_()) << 4;
                // Three is the game's default random tick speed, a game rule there; fluids get no
                // random ticks here.
                for (int k = 0; k < 3; k++) {
                    m.m_122178_(c.m_7697_().m_45604_() + f_46441_.m_188503_(16), by + f_46441_.m_188503_(16), c.m_7697_().m_45605_() + f_46441_.m_188503_(16));
                    BlockState s = c.m_8055_(m);
                    if (s.m_60823_()) s.m_222972_(this, m.m_7949_(), f_46441_);
                }
            }
    }

    private void tickWeather() {
        if (clearTime > 0) {
            clearTime--;
            raining = thundering = false;
        } else if (weatherTime > 0 && --weatherTime == 0) {
            raining = thundering = false;
        }
        rainLevel = Math.max(0, Math.min(1, rainLevel + (raining ? 0.01F : -0.01F)));
        thunderLevel = Math.max(0, Math.min(1, thunderLevel + (thundering ? 0.01F : -0.01F)));
    }

    /** Saves the level's data storage. */
    public void save() { dataStorage.m_78151_(); }

    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
