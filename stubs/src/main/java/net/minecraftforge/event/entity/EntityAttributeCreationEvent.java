// Stand-in for Forge 47 (net.minecraftforge.event.entity.EntityAttributeCreationEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Fired on the mod bus once entity types exist; listeners give each living type its attribute set. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) { this.map = map; }

    public EntityAttributeCreationEvent() { this(new LinkedHashMap<>()); }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        // Only entries put into this map count as duplicates; Forge also throws for types with
        // vanilla defaults.
        if (this.map.containsKey(entity)) throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        this.map.put(entity, map);
    }

    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributes() { return Collections.unmodifiableMap(map); }
}
