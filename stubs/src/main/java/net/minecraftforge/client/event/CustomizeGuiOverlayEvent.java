// Stand-in for Forge 47 (net.minecraftforge.client.event.CustomizeGuiOverlayEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

/**
 * Only DebugText exists here; Forge also has the BossEventProgress and Chat subclasses.
 */
public abstract class CustomizeGuiOverlayEvent extends Event {
    private final Window window;
    private final GuiGraphics guiGraphics;
    private final float partialTick;

    protected CustomizeGuiOverlayEvent(Window window, GuiGraphics g, float partialTick) { this.window = window; this.guiGraphics = g; this.partialTick = partialTick; }

    public Window getWindow() { return window; }
    public GuiGraphics getGuiGraphics() { return guiGraphics; }
    public float getPartialTick() { return partialTick; }

    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final ArrayList<String> left, right;

        public DebugText(Window w, GuiGraphics g, float pt, ArrayList<String> left, ArrayList<String> right) { super(w, g, pt); this.left = left; this.right = right; }

        public ArrayList<String> getLeft() { return left; }
        public ArrayList<String> getRight() { return right; }
    }
}
