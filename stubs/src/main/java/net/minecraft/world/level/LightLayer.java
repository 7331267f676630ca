// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.LightLayer): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
