// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.object.Color): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.object;

/** An ARGB colour packed in an int. */
public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofARGB(int a, int r, int g, int b) {
        return new Color(((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
    }

    /** From components in 0..1. */
    public static Color ofRGBA(float r, float g, float b, float a) {
        return ofARGB(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }
}
