package com.taltanex.ledger;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;

/** How the player fights, classified from the held item. */
public enum Tactic {
    MELEE_SWORD, MELEE_AXE, MELEE_OTHER, RANGED_BOW, RANGED_CROSSBOW,
    TRIDENT, SHIELD, PILLAR, POTION;

    /** Classify a held item by its item class; anything unrecognised falls back on
     *  {@code ranged}. */
    public static Tactic of(ItemStack held, boolean ranged) {
        // Order matters only for an item that matches more than one of these classes; the first
        // check that matches decides.
        if (held.m_41720_() instanceof SwordItem) return MELEE_SWORD;
        if (held.m_41720_() instanceof AxeItem) return MELEE_AXE;
        if (held.m_41720_() instanceof BowItem) return RANGED_BOW;
        if (held.m_41720_() instanceof CrossbowItem) return RANGED_CROSSBOW;
        if (held.m_41720_() instanceof TridentItem) return TRIDENT;
        if (held.m_41720_() instanceof ShieldItem) return SHIELD;
        if (held.m_41720_() instanceof ThrowablePotionItem) return POTION;
        // An unmatched item becomes RANGED_BOW or MELEE_OTHER, depending on what the caller passes
        // in. PILLAR is never returned from here.
        return ranged ? RANGED_BOW : MELEE_OTHER;
    }
    /** True for tactics used at range. */
    public boolean ranged() {
        // TRIDENT counts as ranged even though the item is melee-capable.
        return this == RANGED_BOW || this == RANGED_CROSSBOW || this == TRIDENT || this == POTION;
    }
}
