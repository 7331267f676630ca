// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerPlayerGameMode): the game is not served here; written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A server player's game mode. */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType mode = GameType.SURVIVAL, previous;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public GameType m_9290_() { return mode; }
    public GameType m_9293_() { return previous; }
    public boolean m_9294_() { return mode.m_46408_(); }
    public boolean m_9295_() { return mode.m_46407_(); }
    /** Changes the mode; false when it already was that mode. */
    public boolean m_143473_(GameType m) {
        if (m == mode) return false;
        previous = mode;
        mode = m;
        return true;
    }
}
