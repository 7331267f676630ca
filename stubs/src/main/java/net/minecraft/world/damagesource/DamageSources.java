// Stand-in for Minecraft 1.20.1 (net.minecraft.world.damagesource.DamageSources): the game is not served here; written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the common damage sources, taking their types from the level's damage type registry. */
public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    /** The registered holder of the type; a type missing from the registry is made here so damage still works. */
    public Holder<DamageType> holder(ResourceKey<DamageType> key) {
        Registry<DamageType> reg = registries == null ? null : registries.<DamageType>m_6632_(Registries.f_268580_).orElse(null);
        if (reg != null) {
            Holder.Reference<DamageType> ref = reg.m_203636_(key).orElse(null);
            if (ref != null) return ref;
        }
        DamageType made = new DamageType(key.m_135782_().m_135815_(), 0.1f);
        return new Holder<>() {
            @Override public DamageType m_203334_() { return made; }
            @Override public java.util.Optional<ResourceKey<DamageType>> m_203543_() { return java.util.Optional.of(key); }
            @Override public boolean m_203656_(net.minecraft.tags.TagKey<DamageType> tag) { return false; }
        };
    }

    public DamageSource m_269079_(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource m_268998_(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(holder(key), direct, causing); }

    public DamageSource m_269264_() { return m_269079_(DamageTypes.f_268433_); }
    public DamageSource m_268989_() { return m_269079_(DamageTypes.f_268671_); }
    public DamageSource m_269548_() { return m_269079_(DamageTypes.f_268450_); }
    public DamageSource m_269387_() { return m_269079_(DamageTypes.f_268468_); }
    public DamageSource m_269063_() { return m_269079_(DamageTypes.f_268722_); }
    public DamageSource m_269318_() { return m_269079_(DamageTypes.f_268612_); }
    public DamageSource m_269333_(LivingEntity mob) { return m_268998_(DamageTypes.f_268464_, mob, mob); }
    public DamageSource m_269075_(Player player) { return m_268998_(DamageTypes.f_268566_, player, player); }
}
