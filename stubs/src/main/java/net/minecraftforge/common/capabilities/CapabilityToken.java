// Stand-in for Forge 47 (net.minecraftforge.common.capabilities.CapabilityToken): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclassed anonymously (new CapabilityToken<X>(){}) so the capability type X can be read back. */
public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type sup = getClass().getGenericSuperclass();
        if (!(sup instanceof ParameterizedType pt))
            throw new IllegalStateException("CapabilityToken must be subclassed with a type argument");
        return pt.getActualTypeArguments()[0].getTypeName();
    }

    @Override public String toString() { return "CapabilityToken[" + getType() + "]"; }
}
