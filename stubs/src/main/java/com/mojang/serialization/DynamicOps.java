// Stand-in for DataFixerUpper (com.mojang.serialization.DynamicOps): the library is not served here; written from the mod's calls.
package com.mojang.serialization;

import java.util.Map;

/** How to read values of one data format, e.g. JSON trees. */
public interface DynamicOps<T> {
    T createString(String value);

    DataResult<String> getStringValue(T input);
    DataResult<Number> getNumberValue(T input);
    /** The entries of a map value, keys as text, in their order. */
    DataResult<Map<String, T>> getMap(T input);
}
