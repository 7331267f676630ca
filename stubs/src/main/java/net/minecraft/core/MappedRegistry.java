// Stand-in for Minecraft 1.20.1 (net.minecraft.core.MappedRegistry): the game is not served here; written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry keeping ids, keys, numeric ids and tags of its values; an optional default id answers unknown lookups. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNum = new ArrayList<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
    private final ResourceLocation defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public Holder.Reference<T> register(ResourceKey<T> k, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(this, k, value);
        // Registering an id a second time replaces the old entry and keeps its numeric id; the
        // game's registry throws IllegalStateException on a duplicate key or value, and on any
        // registration once it is frozen.
        Holder.Reference<T> old = byId.put(k.m_135782_(), ref);
        if (old != null) { byValue.remove(old.m_203334_()); byNum.set(byNum.indexOf(old.m_203334_()), value); }
        else byNum.add(value);
        byValue.put(value, ref);
        return ref;
    }

    public Holder.Reference<T> register(ResourceLocation id, T value) { return register(ResourceKey.m_135785_(key, id), value); }

    /** Puts values into a tag (the data packs' job in the game). */
    @SafeVarargs
    public final void addToTag(TagKey<T> tag, T... values) {
        List<Holder<T>> list = tags.computeIfAbsent(tag, t -> new ArrayList<>());
        for (T v : values) { Holder.Reference<T> r = byValue.get(v); if (r != null && !list.contains(r)) { list.add(r); r.tags.add(tag); } }
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null && r.tags.contains(tag);
    }

    private static void boot() { net.minecraft.core.registries.BuiltInRegistries.bootstrap(); }

    private T fallback() { return defaultId == null ? null : Optional.ofNullable(byId.get(defaultId)).map(Holder.Reference::m_203334_).orElse(null); }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    @Override public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().m_135782_() : defaultId;
    }
    @Override public Optional<ResourceKey<T>> m_7854_(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public T m_7745_(ResourceLocation id) { boot();
        Holder.Reference<T> r = id == null ? null : byId.get(id);
        return r != null ? r.m_203334_() : fallback();
    }
    @Override public Optional<T> m_6612_(ResourceLocation id) { boot(); return Optional.ofNullable(byId.get(id)).map(Holder.Reference::m_203334_); }
    @Override public T m_6246_(ResourceKey<T> k) { return k == null ? fallback() : m_7745_(k.m_135782_()); }
    /**
     * An unknown value gives -1 here even when a default id is set, whereas the game's defaulted
     * registry answers with the default value's numeric id.
     */
    @Override public int m_7447_(T value) { return byNum.indexOf(value); }
    @Override public T m_7942_(int id) { boot(); return id >= 0 && id < byNum.size() ? byNum.get(id) : fallback(); }
    @Override public int m_13562_() { boot(); return byNum.size(); }
    @Override public boolean m_7804_(ResourceLocation id) { boot(); return byId.containsKey(id); }
    @Override public Set<ResourceLocation> m_6566_() { boot(); return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) { boot(); return Optional.ofNullable(byId.get(k.m_135782_())); }
    @Override public Holder<T> m_263177_(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.m_205709_(value);
    }
    @Override public Iterable<Holder<T>> m_206058_(TagKey<T> tag) { boot(); return List.copyOf(tags.getOrDefault(tag, List.of())); }
    @Override public HolderLookup<T> m_255303_() { return this::m_203636_; }
    @Override public Iterator<T> iterator() { boot(); return Collections.unmodifiableList(byNum).iterator(); }
    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
