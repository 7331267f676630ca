// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.ClientLevel): the game is not served here; written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The client's copy of a level: blocks and entities as any level, plus day time, sky effects and sky flashes. */
public class ClientLevel extends Level {
    public static class ClientLevelData {
        private final boolean hardcore;
        private long gameTime, dayTime;
        private ClientLevel level;

        public ClientLevelData(boolean hardcore) { this.hardcore = hardcore; }

        public boolean m_5466_() { return hardcore; }
        public long m_6792_() { return dayTime; }
        public void m_104849_(long t) { gameTime = t; if (level != null) level.setGameTime(t); }
        public void m_104863_(long t) { dayTime = t; if (level != null) level.setDayTime(t); }
    }

    private final ClientLevelData clientLevelData;
    private final ResourceLocation effectsId;
    private final ClientPacketListener connection;
    private int skyFlashTime;
    /** In the integrated game the client copy shows the server's level: its chunks and entities. */
    private Level source;
    private final Map<BlockPos, BlockState> predicted = new HashMap<>();
    private final List<Entity> clientOnly = new ArrayList<>();

    public ClientLevel(ClientPacketListener connection, ClientLevelData data, ResourceKey<Level> dimension, DimensionType type, ResourceLocation effectsId) {
        super(dimension, type, true);
        this.connection = connection;
        this.clientLevelData = data;
        this.effectsId = effectsId;
        data.level = this;
        setDayTime(data.dayTime);
        setGameTime(data.gameTime);
    }

    public ClientLevelData m_6106_() { return clientLevelData; }
    public DimensionSpecialEffects m_104583_() { return DimensionSpecialEffects.m_108876_(effectsId); }
    public ClientPacketListener connection() { return connection; }

    public int m_104819_() { return skyFlashTime; }
    public void m_104783_(int t) { skyFlashTime = t; }

    public float m_104805_(float partialTick) {
        float f = m_46942_(partialTick);
        float g = 1.0F - ((float) Math.cos(f * Math.PI * 2) * 2.0F + 0.2F);
        g = 1.0F - Math.max(0, Math.min(1, g));
        g *= 1.0F - m_46722_(partialTick) * 5.0F / 16.0F;
        g *= 1.0F - m_46661_(partialTick) * 5.0F / 16.0F;
        return g * 0.8F + 0.2F;
    }

    public float m_104811_(float partialTick) {
        float f = m_46942_(partialTick);
        float g = 1.0F - ((float) Math.cos(f * Math.PI * 2) * 2.0F + 0.25F);
        g = Math.max(0, Math.min(1, g));
        return g * g * 0.5F;
    }

    /**
     * Shows a server level: blocks are read from its chunks (client-side block changes stay here until
     * cleared), its entities are listed here next to the client's own, and its time is taken every second.
     */
    public void mirror(Level server) { this.source = server; predicted.clear(); syncFromSource(true); }
    public Level source() { return source; }

    @Override public LevelChunk m_6325_(int cx, int cz) { return source != null ? source.m_6325_(cx, cz) : super.m_6325_(cx, cz); }
    @Override public boolean m_7232_(int cx, int cz) { return source != null ? source.m_7232_(cx, cz) : super.m_7232_(cx, cz); }
    @Override public boolean m_46749_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState p = predicted.isEmpty() ? null : predicted.get(pos);
        return p != null ? p : super.m_8055_(pos);
    }
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (source == null) return super.m_7731_(pos, state, flags);
        BlockPos at = pos.m_7949_();
        if (m_8055_(at) == state) return false;
        if (source.m_8055_(at) == state) predicted.remove(at); else predicted.put(at, state);
        // Only this copy shows the change (nothing is drawn here), so it is printed.
        System.out.println("[client-block] " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_() + " "
                + net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()) + (predicted.containsKey(at) ? "" : " (as the server has it)"));
        return true;
    }
    @Override public boolean m_7967_(Entity e) {
        if (!super.m_7967_(e)) return false;
        if (!clientOnly.contains(e)) clientOnly.add(e);
        return true;
    }
    @Override public void removeEntity(Entity e) { clientOnly.remove(e); super.removeEntity(e); }

    /** A sound played on the client level: heard unless it was played for (and by) the local player's own prediction. */
    @Override protected void emitSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || except != null && except == mc.f_91074_) return;
        mc.m_91106_().m_120367_(new SimpleSoundInstance(sound.m_203334_(), source, volume, pitch, RandomSource.m_216335_(seed), x, y, z));
    }
    /**
     * The delayed flag is ignored here; the game delays a far sound by its distance when it is
     * set.
     */
    @Override public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) mc.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.m_216335_(f_46441_.m_188505_()), x, y, z));
    }

    /** Before each frame the client reads its packets: the entities the server added or removed since its last tick show. */
    public void readEntityPackets() { syncFromSource(false); }

    private void syncFromSource(boolean time) {
        if (source == null) return;
        if (time) { clientLevelData.m_104849_(source.m_46467_()); clientLevelData.m_104863_(source.m_46468_()); }
        java.util.Set<java.util.UUID> own = new java.util.HashSet<>();
        for (Entity e : clientOnly) own.add(e.m_20148_());
        entities.clear();
        for (Entity e : source.allEntities()) if (!own.contains(e.m_20148_())) entities.add(e);
        entities.addAll(clientOnly);
    }

    /** Display ticks around the player, as the game does each client tick: random nearby blocks animate (particles, buzz sounds). */
    public void m_104784_(int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 667; i++) {
            animateAt(x, y, z, 16, pos);
            animateAt(x, y, z, 32, pos);
        }
    }
    private void animateAt(int x, int y, int z, int r, BlockPos.MutableBlockPos pos) {
        pos.m_122178_(x + f_46441_.m_188503_(r) - f_46441_.m_188503_(r), y + f_46441_.m_188503_(r) - f_46441_.m_188503_(r), z + f_46441_.m_188503_(r) - f_46441_.m_188503_(r));
        if (!m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return;
        BlockState state = m_8055_(pos);
        // Only the block animates here; the game also animates fluids and their drips and adds
        // biome ambient particles.
        if (!state.m_60795_()) state.m_60734_().m_214162_(state, this, pos, f_46441_);
    }

    /** One client tick: time moves on (re-read from the server every 20 ticks), sky flashes fade, the client's entities tick. */
    public void tick() {
        clientLevelData.m_104849_(clientLevelData.gameTime + 1);
        // Day time always advances here; the game advances it only while the daylight cycle game
        // rule is on.
        clientLevelData.m_104863_(clientLevelData.dayTime + 1);
        if (skyFlashTime > 0) skyFlashTime--;
        if (source == null) { tickEntities(); return; }
        for (Entity e : new ArrayList<>(clientOnly)) {
            if (e.m_213877_()) { clientOnly.remove(e); continue; }
            e.m_146867_();
            e.f_19797_++;
            // the local player stands where its server twin stands (the server moves it here)
            Player twin = e instanceof Player p ? source.m_46003_(p.m_20148_()) : null;
            if (twin != null && twin != e) {
                Player p = (Player) e;
                // while the input moves it, the client walks its own player and the server twin takes where it went
                // (the move packet); otherwise the client copy also takes the twin's motion
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null && e == mc.f_91074_ && mc.f_91074_.f_108618_ != null && mc.f_91074_.f_108618_.m_108575_().m_165912_() > 0) {
                    p.m_8107_();
                    // the move packet: the server moves its player by the same offset (its steps play on the server), then puts it where the client is
                    twin.m_6478_(net.minecraft.world.entity.MoverType.PLAYER, new net.minecraft.world.phys.Vec3(p.m_20185_() - twin.m_20185_(), p.m_20186_() - twin.m_20186_(), p.m_20189_() - twin.m_20189_()));
                    twin.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
                } else p.m_20256_(twin.m_20184_());
                p.m_7678_(twin.m_20185_(), twin.m_20186_(), twin.m_20189_(), twin.m_146908_(), twin.m_146909_());
                p.m_5616_(twin.f_20885_);
                p.m_21153_(twin.m_21223_());
                p.f_20916_ = twin.f_20916_;
                for (EquipmentSlot slot : EquipmentSlot.values())
                    if (p.m_6844_(slot) != twin.m_6844_(slot)) p.m_8061_(slot, twin.m_6844_(slot));
            } else e.m_8119_();
        }
        syncFromSource(clientLevelData.gameTime % 20 == 0);
    }
}
