// Stand-in for Forge 47 (net.minecraftforge.fml.event.IModBusEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml.event;

/** Marks events fired on a mod's own bus rather than the game bus. */
public interface IModBusEvent {}
