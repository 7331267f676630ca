// Stand-in for Forge 47 (net.minecraftforge.fml.ModList): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The mods loaded in this process (the mod itself, plus any the launcher declares present). */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    public synchronized void add(ModContainer container) { mods.put(container.getModId(), container); }

    public synchronized boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public synchronized List<ModContainer> getMods() { return new ArrayList<>(mods.values()); }
}
