// Stand-in for Forge 47 (net.minecraftforge.client.event.EntityRenderersEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> providers;

        public RegisterRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) { this.providers = providers; }
        public RegisterRenderers() { this(new LinkedHashMap<>()); }

        /**
         * Providers go into this event's own map, read back through providers(); Forge hands them
         * to the vanilla renderer registry and has no such getter.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) { providers.put(type, provider); }
        public Map<EntityType<?>, EntityRendererProvider<?>> providers() { return providers; }
    }
}
