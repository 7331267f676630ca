// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.Fluid): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid kind: empty, water or lava, source or flowing. */
public class Fluid {
    private final String name;
    private final boolean source;
    private Fluid sourceForm, flowingForm;
    private final FluidState defaultState;

    Fluid(String name, boolean source) {
        this.name = name; this.source = source;
        this.defaultState = new FluidState(this, source ? 8 : 7);
    }

    static void pair(Fluid src, Fluid flowing) {
        src.sourceForm = flowing.sourceForm = src;
        src.flowingForm = flowing.flowingForm = flowing;
    }

    public FluidState m_76145_() { return defaultState; }
    boolean isSource() { return source; }
    boolean isEmpty() { return sourceForm == null; }
    BlockState legacyBlock() {
        if (isEmpty()) return Blocks.f_50016_.m_49966_();
        return this == Fluids.f_76193_ || this == Fluids.f_76192_ ? Blocks.f_49990_.m_49966_() : Blocks.f_49991_.m_49966_();
    }
    @Override public String toString() { return name; }
}
