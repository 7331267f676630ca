// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.SpawnGroupData): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {}
