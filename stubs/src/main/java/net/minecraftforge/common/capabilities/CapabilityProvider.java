// Stand-in for Forge 47 (net.minecraftforge.common.capabilities.CapabilityProvider): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the game objects that carry capabilities. Gathering fires AttachCapabilitiesEvent for the base class on
 * the game bus and keeps what listeners attach; lookups ask each attached provider in turn.
 */
public abstract class CapabilityProvider<B extends ICapabilityProviderImpl<B>> implements ICapabilityProviderImpl<B> {
    private final Class<B> baseClass;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();
    private boolean gathered;

    protected CapabilityProvider(Class<B> baseClass) { this.baseClass = baseClass; }

    void gatherCapabilities(B owner) {
        if (gathered) return;
        gathered = true;
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, owner);
        MinecraftForge.EVENT_BUS.post(event);
        caps.putAll(event.getCapabilities());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        for (ICapabilityProvider p : caps.values()) {
            LazyOptional<T> r = p.getCapability(cap, side);
            if (r.isPresent()) return r;
        }
        return LazyOptional.empty();
    }

    /**
     * For game objects that already extend another class (LevelChunk extends ChunkAccess): hold one of these in a
     * field, call initInternal() once the object exists, and delegate getCapability to it.
     */
    public static class AsField<B extends ICapabilityProviderImpl<B>> extends CapabilityProvider<B> {
        private final B owner;

        public AsField(Class<B> baseClass, B owner) {
            super(baseClass);
            this.owner = owner;
        }

        /** Fires AttachCapabilitiesEvent for the owner (once). */
        public void initInternal() { gatherCapabilities(owner); }
    }
}
