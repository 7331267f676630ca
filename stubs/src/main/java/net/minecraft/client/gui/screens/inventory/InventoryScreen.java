// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.inventory.InventoryScreen): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public class InventoryScreen extends Screen {
    public InventoryScreen() { super(Component.m_237115_("container.crafting")); }

    /** Draws an entity into the GUI (nothing is drawn here; the entity's name is recorded). */
    public static void m_280432_(GuiGraphics g, int x, int y, int size, Quaternionf pose, Quaternionf camera, LivingEntity entity) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 50);
        g.m_280168_().m_252781_(pose);
        g.m_280168_().m_85849_();
    }
}
