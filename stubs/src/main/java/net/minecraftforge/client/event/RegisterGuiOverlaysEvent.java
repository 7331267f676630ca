// Stand-in for Forge 47 (net.minecraftforge.client.event.RegisterGuiOverlaysEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Collects overlays in draw order; ids are namespaced with the registering mod's id. */
public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final List<NamedGuiOverlay> overlays;
    private final String namespace;

    public RegisterGuiOverlaysEvent(List<NamedGuiOverlay> overlays, String namespace) { this.overlays = overlays; this.namespace = namespace; }

    /**
     * Duplicate ids are appended here; Forge throws on them.
     */
    public void registerAboveAll(String id, IGuiOverlay overlay) { overlays.add(new NamedGuiOverlay(new ResourceLocation(namespace, id), overlay)); }
}
