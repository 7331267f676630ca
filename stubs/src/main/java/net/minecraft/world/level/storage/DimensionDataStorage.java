// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.DimensionDataStorage): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name: kept in memory, read from and written to &lt;dir&gt;/&lt;name&gt;.dat. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData d = cache.get(name);
        if (d == null && dataFolder != null && file(name).exists()) {
            try {
                d = load.apply(NbtIo.m_128937_(file(name)).m_128469_("data"));
            } catch (IOException e) {
                // A read failure throws here, while the game logs the error and returns null.
                throw new UncheckedIOException(e);
            }
            cache.put(name, d);
        }
        return (T) d;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T d = m_164858_(load, name);
        if (d == null) {
            d = create.get();
            m_164855_(name, d);
        }
        return d;
    }

    public void m_164855_(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry. */
    public void m_78151_() {
        if (dataFolder == null) return;
        cache.forEach((name, d) -> d.m_77757_(file(name)));
    }
}
