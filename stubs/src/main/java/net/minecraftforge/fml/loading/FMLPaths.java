// Stand-in for Forge 47 (net.minecraftforge.fml.loading.FMLPaths): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** The run folder and the folders under it; the launcher may move the game dir before loading. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDir = Paths.get(".").toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return relative.isEmpty() ? gameDir : gameDir.resolve(relative); }

    public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }
}
