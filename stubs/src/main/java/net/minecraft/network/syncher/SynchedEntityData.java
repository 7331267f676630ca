// Stand-in for Minecraft 1.20.1 (net.minecraft.network.syncher.SynchedEntityData): the game is not served here; written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

/** An entity's synced values: ids handed out per class hierarchy, values kept per entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(owner)) id = ID_POOL.get(owner) + 1;
        else {
            int parent = 0;
            for (Class<?> c = owner.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass())
                if (ID_POOL.containsKey(c)) { parent = ID_POOL.get(c) + 1; break; }
            id = parent;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_POOL.put(owner, id);
        return serializer.m_135021_(id);
    }

    /**
     * The game also rejects ids above 254 and unregistered serializers; this stub checks only for
     * duplicates.
     */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        items.put(key.m_135015_(), new DataItem<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> i = (DataItem<T>) items.get(key.m_135015_());
        if (i == null) throw new IllegalArgumentException("Unknown data value " + key.m_135015_() + " for " + entity.getClass().getSimpleName());
        return i;
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) { return item(key).value; }

    /**
     * Only stores the value; the game, on a change, also marks it dirty for syncing and notifies
     * the entity.
     */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { item(key).value = value; }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
    }
}
