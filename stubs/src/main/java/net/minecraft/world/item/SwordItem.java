// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.SwordItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

/**
 * Extends Item here; the game's SwordItem is a TieredItem.
 */
public class SwordItem extends Item {
    private final float attackDamage;

    /** attackDamage: what the sword adds to its wielder's attack damage in the main hand (its tier's bonus included). */
    public SwordItem(float attackDamage, Item.Properties props) { super(props); this.attackDamage = attackDamage; }
    public float m_43299_() { return attackDamage; }
}
