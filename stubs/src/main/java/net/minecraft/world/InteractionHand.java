// Stand-in for Minecraft 1.20.1 (net.minecraft.world.InteractionHand): the game is not served here; written from the mod's calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
