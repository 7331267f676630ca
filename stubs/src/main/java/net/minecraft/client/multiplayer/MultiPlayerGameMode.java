// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.MultiPlayerGameMode): the game is not served here; written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft mc) { this.minecraft = mc; }

    /**
     * Only the mode is stored here; the game also updates the local player's abilities from it.
     */
    public void m_105279_(GameType mode) { localPlayerMode = mode; }
    public boolean m_105205_() { return localPlayerMode.m_46408_(); }
}
