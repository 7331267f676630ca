// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.ClientLevel): the game is not served here; written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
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

    /** One client tick: time moves on, sky flashes fade, entities tick. */
    public void tick() {
        clientLevelData.m_104849_(clientLevelData.gameTime + 1);
        clientLevelData.m_104863_(clientLevelData.dayTime + 1);
        if (skyFlashTime > 0) skyFlashTime--;
        tickEntities();
    }
}
