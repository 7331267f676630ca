// Stand-in for Forge 47 (net.minecraftforge.eventbus.api.EventPriority): Forge is not served here; written from the mod's calls.
package net.minecraftforge.eventbus.api;

/** Listener order: HIGHEST runs first, LOWEST last. */
public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
