// Stand-in for Forge 47 (net.minecraftforge.common.capabilities.ICapabilityProviderImpl): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common.capabilities;

/** A capability provider that is itself a game object (the B of CapabilityProvider<B>). */
public interface ICapabilityProviderImpl<B extends ICapabilityProviderImpl<B>> extends ICapabilityProvider {}
