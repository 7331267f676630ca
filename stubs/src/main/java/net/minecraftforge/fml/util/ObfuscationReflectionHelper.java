// Stand-in for Forge 47 (net.minecraftforge.fml.util.ObfuscationReflectionHelper): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/** Reflection on game members by their SRG names; the stand-in game declares its members under those names. */
public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {}

    /** The declared field of that name, made accessible; throws UnableToFindFieldException when absent. */
    public static <T> Field findField(Class<? super T> clazz, String fieldName) {
        try {
            // Unlike Forge, the name is not remapped before lookup.
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception e) { super(e); }
    }
}
