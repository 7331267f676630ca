package com.taltanex.dread;

import com.taltanex.Taltanex;
import com.taltanex.core.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Dread's own SoundEvent registry — every cue named {@code dread.<key>.<x>}.
 *
 * <p>Names not registered here are looked up in {@link ModSounds}.
 */
public final class DreadSounds {

    static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.f_256840_, "taltanex");

    private static final Map<String, RegistryObject<SoundEvent>> BY_NAME = new HashMap<>();

    private DreadSounds() {}

    /** Register a dread sound; name MUST start with {@code dread.}. */
    public static RegistryObject<SoundEvent> add(String name) {
        // The prefix is enforced so get and has only ever map names starting dread.
        if (!name.startsWith("dread.")) {
            throw new IllegalArgumentException("dread sounds are named dread.<key>.<x>: " + name);
        }
        // Repeat registration of a name returns the same object rather than registering twice.
        return BY_NAME.computeIfAbsent(name,
                n -> SOUNDS.register(n, () -> SoundEvent.m_262824_(Taltanex.id(n))));
    }

    /** Look up a registered dread sound by key, else fall back to {@link ModSounds}. */
    public static SoundEvent get(String name) {
        RegistryObject<SoundEvent> ro = BY_NAME.get(name);
        // Unknown names fall through to ModSounds, so get can return a sound has reports absent.
        return ro != null ? ro.get() : ModSounds.get(name);
    }

    public static boolean has(String name) {
        return BY_NAME.containsKey(name);
    }
}
