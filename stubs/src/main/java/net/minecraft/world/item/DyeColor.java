// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.DyeColor): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    WHITE(0), ORANGE(1), MAGENTA(2), LIGHT_BLUE(3), YELLOW(4), LIME(5),
    PINK(6), GRAY(7), LIGHT_GRAY(8), CYAN(9), PURPLE(10), BLUE(11),
    BROWN(12), GREEN(13), RED(14), BLACK(15);

    private final int id;
    DyeColor(int id) { this.id = id; }

    public String m_41065_() { return name().toLowerCase(Locale.ROOT); }
    @Override public String m_7912_() { return m_41065_(); }
}
