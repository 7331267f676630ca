// Stand-in for Minecraft 1.20.1 (net.minecraft.world.DifficultyInstance): the game is not served here; written from the mod's calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        // Unlike the game, inhabited time and moon brightness are ignored.
        float d = base == Difficulty.PEACEFUL ? 0f : 0.75f + Math.min(1f, Math.max(0f, (levelTime - 72000f) / 1440000f)) * 0.25f;
        this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0f : base.m_19028_() * d;
    }

    public Difficulty m_19048_() { return base; }
    public float m_19056_() { return effectiveDifficulty; }
}
