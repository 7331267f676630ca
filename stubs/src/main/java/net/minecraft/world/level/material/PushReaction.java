// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.PushReaction): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY }
