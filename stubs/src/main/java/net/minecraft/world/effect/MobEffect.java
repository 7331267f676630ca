// Stand-in for Minecraft 1.20.1 (net.minecraft.world.effect.MobEffect): the game is not served here; written from the mod's calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final String name;

    /**
     * Every subclass here gets the id effect.minecraft.effect; the game builds it from the
     * registered name.
     */
    protected MobEffect(MobEffectCategory category, int color) { this(category, color, "effect"); }
    MobEffect(MobEffectCategory category, int color, String name) { this.category = category; this.color = color; this.name = name; }

    public MobEffectCategory m_19483_() { return category; }
    public int m_19484_() { return color; }
    public String m_19481_() { return "effect.minecraft." + name; }

    @Override public String toString() { return m_19481_(); }
}
