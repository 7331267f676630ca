// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.ServerLevelAccessor): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();
}
