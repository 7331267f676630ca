// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Enemy): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.monster;

public interface Enemy {}
