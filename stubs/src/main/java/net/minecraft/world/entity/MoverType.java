// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.MoverType): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
