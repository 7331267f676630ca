// Stand-in for DataFixerUpper (com.mojang.serialization.Codec): the library is not served here; written from the mod's calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Turns a value of some data format (through its DynamicOps) into an A. Only decoding is provided here. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        @Override public String toString() { return "String"; }
    };

    /** A map with any keys (read through {@code keyCodec} from their text) and values of one codec. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getKey()));
                        if (k.error().isPresent()) return DataResult.error(() -> "Bad key " + e.getKey() + ": " + k.error().get().message());
                        DataResult<V> v = elementCodec.parse(ops, e.getValue());
                        if (v.error().isPresent()) return DataResult.error(() -> "Bad value at " + e.getKey() + ": " + v.error().get().message());
                        out.put(k.result().orElseThrow(), v.result().orElse(null));
                    }
                    return DataResult.success(out);
                });
            }
            @Override public String toString() { return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]"; }
        };
    }

    /** This codec as the value of one named map entry, which must be present. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return self.parse(ops, value);
            }
            @Override public String toString() { return "Field[" + name + ": " + self + "]"; }
        };
    }
}
