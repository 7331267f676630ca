// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.NoiseGeneratorSettings): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Terrain settings of a noise generator: build range, sea level, default block and fluid. */
public final class NoiseGeneratorSettings {
    /** Reads a settings id (overworld-like defaults) or an object with sea_level and noise {min_y, height}. */
    public static final Codec<Holder<NoiseGeneratorSettings>> f_64431_ = new Codec<>() {
        @Override public <T> DataResult<Holder<NoiseGeneratorSettings>> parse(DynamicOps<T> ops, T input) {
            // Any id gives these overworld values here; Minecraft looks the id up in its registry.
            if (ops.getStringValue(input).result().isPresent()) return DataResult.success(Holder.m_205709_(new NoiseGeneratorSettings(-64, 384, 63)));
            return ops.getMap(input).map(m -> {
                int sea = number(ops, m, "sea_level", 63);
                T noise = m.get("noise");
                Map<String, T> n = noise == null ? Map.of() : ops.getMap(noise).result().orElse(Map.of());
                return Holder.m_205709_(new NoiseGeneratorSettings(number(ops, n, "min_y", -64), number(ops, n, "height", 384), sea));
            });
        }
        private <T> int number(DynamicOps<T> ops, Map<String, T> m, String key, int def) {
            T v = m.get(key);
            return v == null ? def : ops.getNumberValue(v).result().map(Number::intValue).orElse(def);
        }
        @Override public String toString() { return "NoiseGeneratorSettings"; }
    };

    private final int minY, height, seaLevel;

    public NoiseGeneratorSettings(int minY, int height, int seaLevel) { this.minY = minY; this.height = height; this.seaLevel = seaLevel; }

    public int minY() { return minY; }
    public int height() { return height; }
    public int seaLevel() { return seaLevel; }
    public BlockState defaultBlock() { return Blocks.f_50069_.m_49966_(); }
    public BlockState defaultFluid() { return Blocks.f_49990_.m_49966_(); }
}
