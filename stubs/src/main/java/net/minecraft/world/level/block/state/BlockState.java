// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.BlockState): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** Reads {"Name": "minecraft:stone", "Properties": {"facing": "north"}} or a plain id string "minecraft:stone". */
    public static final Codec<BlockState> f_61039_ = new Codec<>() {
        @Override public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            DataResult<String> plain = ops.getStringValue(input);
            // A bare id string is also accepted here and gives the block's default state, whereas
            // the game's codec reads only the map form, keyed on its Name entry.
            if (plain.result().isPresent()) return fromNames(plain.result().get(), Map.of());
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (map.result().isEmpty()) return DataResult.error(() -> "Not a block state: " + input);
            Map<String, T> m = map.result().get();
            T nameEl = m.get("Name");
            Optional<String> name = nameEl == null ? Optional.empty() : ops.getStringValue(nameEl).result();
            if (name.isEmpty()) return DataResult.error(() -> "Block state without a Name: " + input);
            Map<String, String> props = new LinkedHashMap<>();
            T propsEl = m.get("Properties");
            if (propsEl != null) {
                Optional<Map<String, T>> pm = ops.getMap(propsEl).result();
                if (pm.isEmpty()) return DataResult.error(() -> "Properties is not a map: " + propsEl);
                for (Map.Entry<String, T> e : pm.get().entrySet()) {
                    Optional<String> v = ops.getStringValue(e.getValue()).result();
                    if (v.isEmpty()) return DataResult.error(() -> "Property " + e.getKey() + " is not a string");
                    props.put(e.getKey(), v.get());
                }
            }
            return fromNames(name.get(), props);
        }
    };

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }
    @Override protected BlockState m_7160_() { return this; }

    private static DataResult<BlockState> fromNames(String id, Map<String, String> props) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Block block = rl == null ? null : BuiltInRegistries.f_256975_.m_6612_(rl).orElse(null);
        if (block == null) return DataResult.error(() -> "Unknown block: " + id);
        BlockState state = block.m_49966_();
        for (Map.Entry<String, String> e : props.entrySet()) {
            Property<?> p = block.m_49965_().m_61081_(e.getKey());
            if (p == null) return DataResult.error(() -> id + " has no property " + e.getKey());
            BlockState next = with(state, p, e.getValue());
            if (next == null) return DataResult.error(() -> "Bad value " + e.getValue() + " for " + e.getKey() + " of " + id);
            state = next;
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value) {
        return p.m_6215_(value).map(v -> s.m_61124_(p, v)).orElse(null);
    }
}
