// Stand-in for Forge 47 (net.minecraftforge.common.capabilities.CapabilityManager): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out one Capability per type name, whether asked for before or after registration. */
public final class CapabilityManager {
    private static final Map<String, Capability<?>> PROVIDERS = new ConcurrentHashMap<>();

    private CapabilityManager() {}

    public static <T> Capability<T> get(CapabilityToken<T> type) { return get(type.getType()); }

    @SuppressWarnings("unchecked")
    static <T> Capability<T> get(String realName) {
        return (Capability<T>) PROVIDERS.computeIfAbsent(realName.intern(), Capability::new);
    }
}
