// Stand-in for Minecraft 1.20.1 (net.minecraft.world.effect.MobEffectCategory): the game is not served here; written from the mod's calls.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
