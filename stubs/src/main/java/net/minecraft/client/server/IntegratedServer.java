// Stand-in for Minecraft 1.20.1 (net.minecraft.client.server.IntegratedServer): the game is not served here; written from the mod's calls.
package net.minecraft.client.server;

import java.io.File;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(File directory, String levelName) { super(directory, levelName); }
}
