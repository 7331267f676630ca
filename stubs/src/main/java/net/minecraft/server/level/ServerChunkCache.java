// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerChunkCache): the game is not served here; written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

/** A server level's chunk source: its generator, the chunks made so far, and region tickets that keep chunks made. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }

    public ChunkGenerator m_8481_() { return generator; }

    /** The chunk if it is already made; null otherwise (never makes one). */
    public LevelChunk m_7131_(int cx, int cz) { return level.chunkIfMade(cx, cz); }

    /** Adds a ticket and makes the chunks within its radius. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.add(new Ticket<>(type, pos, radius, value, level.m_46467_()));
        // Made at once here; the game loads ticketed chunks over later ticks.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) level.m_6325_(pos.f_45578_ + dx, pos.f_45579_ + dz);
    }
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.removeIf(t -> t.type == type && t.pos.equals(pos) && t.radius == radius && java.util.Objects.equals(t.value, value));
    }
    public int ticketCount() { return tickets.size(); }

    /** Drops tickets whose lifespan has run out. */
    public void m_201698_(BooleanSupplier hasTime, boolean tickChunks) {
        long now = level.m_46467_();
        // Only tickets expire here, unlike the game's chunk tick.
        tickets.removeIf(t -> t.type.m_9470_() > 0 && now - t.since >= t.type.m_9470_());
    }

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value, long since) {}
}
