// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.attributes.RangedAttribute): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min;
    private final double max;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        // Unlike Minecraft's, this does not check that min ≤ default ≤ max.
        super(descriptionId, defaultValue);
        this.min = min; this.max = max;
    }

    public double m_148278_() { return min; }
    public double m_148280_() { return max; }
    @Override public double m_6740_(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }
}
