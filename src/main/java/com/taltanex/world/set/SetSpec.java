/*
 * Holds one stage set's spec, and the codec reads and writes all four record fields. The typed
 * getters read the string parameters again on each call. A missing or unparsable value gives the
 * caller's default, and a missing palette role gives a default block state.
 */
package com.taltanex.world.set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The spec of a stage set: its id, its archetype, string parameters and a
 * palette of block states keyed by material role.
 */
public record SetSpec(String id, String archetype,
                      Map<String, String> params,
                      Map<String, BlockState> palette) {
    public static final Codec<SetSpec> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("id").forGetter(SetSpec::id),
        Codec.STRING.fieldOf("archetype").forGetter(SetSpec::archetype),
        Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("params").forGetter(SetSpec::params),
        Codec.unboundedMap(Codec.STRING, BlockState.f_61039_).fieldOf("palette").forGetter(SetSpec::palette))
        .apply(i, SetSpec::new));

    /**
     * Parses as a double and rounds, so "2.6" gives 3 and "150" gives 150; text that is not a
     * number falls back to def.
     */
    public int i(String key, int def) {
        String v = params.get(key);
        if (v == null) return def;
        try { return (int) Math.round(Double.parseDouble(v)); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Same fallback as i, without rounding.
     */
    public double d(String key, double def) {
        String v = params.get(key);
        if (v == null) return def;
        try { return Double.parseDouble(v); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Only the exact lowercase string "true" counts; "TRUE" or an absent key give false.
     */
    public boolean b(String key) { return "true".equals(params.get(key)); }

    public String s(String key, String def) { return params.getOrDefault(key, def); }

    public BlockState block(String role, BlockState def) { return palette.getOrDefault(role, def); }

    /**
     * A missing role reads as air.
     */
    public BlockState block(String role) {
        return palette.getOrDefault(role, Blocks.f_50016_.m_49966_());
    }

    /**
     * A role that is present can still count as absent when its state passes m_60795_.
     */
    public boolean has(String role) {
        return palette.containsKey(role) && !palette.get(role).m_60795_();
    }

    /** The set's numeric salt; 0 when absent. */
    public long salt() { return Long.parseLong(params.getOrDefault("salt", "0")); }

    /** The set's index parameter; 0 when absent. */
    public int index() { return i("index", 0); }

    /** The comma-separated residents parameter as a list; empty when absent. */
    public List<String> residents() {
        // An empty value gives an empty list, not a list holding one empty string; split keeps
        // spaces, so "a, b" yields "a" and " b".
        String r = params.getOrDefault("residents", "");
        return r.isEmpty() ? List.of() : Arrays.asList(r.split(","));
    }
}
