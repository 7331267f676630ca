// Stand-in for Minecraft 1.20.1 (net.minecraft.client.KeyMapping): the game is not served here; written from the mod's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int key;
    private boolean down;

    public KeyMapping(String name, int key, String category) { this.name = name; this.key = key; ALL.add(this); }

    public boolean m_90857_() { return down; }
    @Override public String toString() { return name; }

    /** A key press or release from the window, routed to every mapping bound to that key. */
    public static void press(int keysym, boolean down) {
        for (KeyMapping k : ALL) if (k.key == keysym) k.down = down;
    }
}
