// Stand-in for Minecraft 1.20.1 (net.minecraft.world.food.FoodData): the game is not served here; written from the mod's calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;

    public int m_38702_() { return foodLevel; }
    /**
     * Clamped to 0-20 here; Minecraft stores it unclamped.
     */
    public void m_38705_(int food) { this.foodLevel = Math.max(0, Math.min(20, food)); }
    public float m_38722_() { return saturationLevel; }
    public void m_150378_(float saturation) { this.saturationLevel = saturation; }
    public void m_38707_(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2f, foodLevel);
    }
}
