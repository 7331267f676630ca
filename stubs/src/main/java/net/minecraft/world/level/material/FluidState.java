// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.FluidState): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) { this.type = type; this.amount = amount; }

    public Fluid m_76152_() { return type; }
    public boolean m_76178_() { return type.isEmpty(); }
    public boolean m_76170_() { return !m_76178_() && type.isSource(); }
    public int m_76186_() { return m_76178_() ? 0 : amount; }
    public float m_76182_() { return m_76186_() / 9.0F; }
    public boolean m_192917_(Fluid f) { return type == f; }
    /** Fluid tags here: water (water, flowing water) and lava (lava, flowing lava). */
    public boolean m_205070_(TagKey<Fluid> tag) {
        if (tag.equals(FluidTags.f_13131_)) return type == Fluids.f_76193_ || type == Fluids.f_76192_;
        if (tag.equals(FluidTags.f_13132_)) return type == Fluids.f_76195_ || type == Fluids.f_76194_;
        return false;
    }
    /**
     * Default block state only; Minecraft also sets its level from the amount.
     */
    public BlockState m_76188_() { return type.legacyBlock(); }
    @Override public String toString() { return type + "(" + amount + ")"; }
}
