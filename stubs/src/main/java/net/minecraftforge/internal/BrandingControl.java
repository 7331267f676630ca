// Stand-in for Forge 47 (net.minecraftforge.internal.BrandingControl): Forge is not served here; written from the mod's calls.
package net.minecraftforge.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** The version lines shown in a corner of the title screen. */
public class BrandingControl {
    /**
     * Fixed here; Forge computes them.
     */
    private static final List<String> brandings = new ArrayList<>(List.of("Forge 47.2.0", "Minecraft 1.20.1"));

    public static void forEachLine(boolean includeMC, boolean reverse, BiConsumer<Integer, String> lineConsumer) {
        List<String> lines = includeMC ? brandings : brandings.subList(0, brandings.size() - 1);
        for (int i = 0; i < lines.size(); i++) lineConsumer.accept(i, lines.get(reverse ? lines.size() - 1 - i : i));
    }
}
