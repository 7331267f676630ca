// Stand-in for Forge 47 (net.minecraftforge.client.model.data.ModelData): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.model.data;

import java.util.HashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<String, Object> properties;

    private ModelData(Map<String, Object> properties) { this.properties = properties; }

    public Object get(String key) { return properties.get(key); }
    public ModelData with(String key, Object value) { Map<String, Object> m = new HashMap<>(properties); m.put(key, value); return new ModelData(m); }
}
