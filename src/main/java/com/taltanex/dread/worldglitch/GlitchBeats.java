/*
 * Registers seven beats with DreadBeats. Each beat is a Beat with a dread range, act, weight,
 * cooldown or daily limit, a named requirement, an optional place, a gate and a fire action; the
 * fire action sends a DreadNet cue carrying a float array. The gates use the static helpers below,
 * which read the player, the level and the DreadState. lightsNear keeps per-player counts in a
 * shared static map that forget clears by UUID. phantomCount and phantomKind turn the band into
 * the phantom cue's parameters.
 */
package com.taltanex.dread.worldglitch;

import com.taltanex.dread.Band;
import com.taltanex.dread.Beat;
import com.taltanex.dread.DreadBeats;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadState;
import com.taltanex.dread.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The seven world-glitch beats and the checks that gate them. */
public final class GlitchBeats {
    /**
     * These values travel as the second float of the phantom cue. KIND_SIGN through KIND_FLOWERS
     * are single kinds, and KIND_MIXED is what phantomKind returns for bands that are neither
     * DREAD nor at or below UNEASE.
     */
    public static final int KIND_SIGN = 0;
    public static final int KIND_TAPE = 1;
    public static final int KIND_TORCH = 2;
    public static final int KIND_FLOWERS = 3;
    public static final int KIND_MIXED = 4;
    /**
     * Sky kinds start at 1 and are sent as the first float of the sky cue; skies builds its
     * candidate list from them.
     */
    public static final int SKY_SUN = 1;
    public static final int SKY_GREY = 2;
    public static final int SKY_STARS = 3;

    private GlitchBeats() {
    }

    /**
     * The chains are only built here, so no beat of this module exists until this runs;
     * Module.init calls it once.
     */
    static void register() {
        // 1. LIGHTS GOING OUT — needs at least four lamps nearby in the dark or at night.
        DreadBeats.register(Beat.of("worldglitch.lights").from(0.40f).act(2).weight(1.0).cooldown(9000)
                .needs("worldglitch.lightsFail").where(Place.OVERWORLD)
                .when((p, s) -> (s.dark || s.night) && footing(p) && lightsNear(p) >= 4)
                .fire((p, s) -> DreadNet.cue(p, "worldglitch.lights",
                        new float[]{8f + 8f * s.dread, 400 + p.m_217043_().m_188503_(1401)})));

        // 2. PHANTOM BLOCKS — count and kind grow with the band.
        DreadBeats.register(Beat.of("worldglitch.phantom").from(0.30f).until(0.80f).act(1).weight(0.8).cooldown(6000)
                .needs("worldglitch.phantomBlocks").when((p, s) -> footing(p) && !s.pursued)
                .fire((p, s) -> DreadNet.cue(p, "worldglitch.phantom",
                        new float[]{phantomCount(s.band), phantomKind(p.m_217043_(), s.band)})));

        // 3. MISSING CHUNKS — more columns at collapse.
        DreadBeats.register(Beat.of("worldglitch.void").from(0.55f).act(2).weight(0.6).cooldown(9000)
                .needs("worldglitch.missingChunks")
                .when((p, s) -> s.band.ordinal() >= Band.DREAD.ordinal() && !s.underground)
                .fire((p, s) -> {
                    RandomSource r = p.m_217043_();
                    // Only COLLAPSE adds random extra columns; every other band that passes the
                    // DREAD gate gets a single column.
                    int cols = s.band == Band.COLLAPSE ? 2 + r.m_188503_(2) : 1;
                    DreadNet.cue(p, "worldglitch.void", new float[]{48 + r.m_188503_(49), 100 + r.m_188503_(301), cols});
                }));

        // 4. THE SKY — one wrong sky picked from those that fit the current time.
        DreadBeats.register(Beat.of("worldglitch.sky").from(0.60f).act(2).weight(0.5).cooldown(24000)
                .needs("worldglitch.wrongSky").where(Place.OVERWORLD)
                .when((p, s) -> s.band.ordinal() >= Band.DREAD.ordinal() && !s.underground && !skies(p, s).isEmpty())
                .fire((p, s) -> {
                    // The random index needs a non-empty list; the gate above requires the same
                    // skies list to be non-empty.
                    List<Integer> k = skies(p, s);
                    int kind = k.get(p.m_217043_().m_188503_(k.size()));
                    int ticks = kind == SKY_SUN ? 200 : kind == SKY_GREY ? 300 : 400;
                    DreadNet.cue(p, "worldglitch.sky", new float[]{kind, ticks});
                }));

        // 5. TIME SLIPS — lost hours; never actually moves the server clock.
        DreadBeats.register(Beat.of("worldglitch.time").from(0.65f).act(3).weight(0.4).cooldown(18000)
                .needs("worldglitch.timeSlips").where(Place.OVERWORLD).when((p, s) -> !s.underground)
                .fire((p, s) -> {
                    RandomSource r = p.m_217043_();
                    // The slip goes backwards when the float draw falls below 0.35 and forwards
                    // otherwise; the delta only rides in the cue.
                    int delta = (3000 + r.m_188503_(3001)) * (r.m_188501_() < 0.35f ? -1 : 1);
                    DreadNet.cue(p, "worldglitch.time", new float[]{delta, 40 + r.m_188503_(81)});
                }));

        // 6. THE DUPLICATE HOUSE — based on the player's home. Once a day.
        DreadBeats.register(Beat.of("worldglitch.house").from(0.60f).act(3).weight(0.5).perDay(1)
                .needs("worldglitch.duplicateHouse").where(Place.OVERWORLD).when(GlitchBeats::homeInSight)
                .fire((p, s) -> {
                    // homeInSight already rejected a null home, but s.home is read again here, so
                    // the null check is kept.
                    BlockPos h = s.home;
                    if (h != null) {
                        DreadNet.cue(p, "worldglitch.house", new float[]{h.m_123341_(), h.m_123342_(), h.m_123343_(),
                                2400f, s.band == Band.COLLAPSE ? 1f : 0f});
                    }
                }));

        // 7. STARING MOBS — needs at least two passive mobs nearby.
        DreadBeats.register(Beat.of("worldglitch.stare").from(0.35f).act(1).weight(0.7).cooldown(6000)
                .needs("worldglitch.staringMobs").when((p, s) -> passiveNear(p) >= 2)
                .fire((p, s) -> DreadNet.cue(p, "worldglitch.stare",
                        new float[]{60 + p.m_217043_().m_188503_(61), s.band.ordinal() >= Band.TERROR.ordinal() ? 1f : 0f})));
    }

    /**
     * This switch expression has no default, so adding a Band constant stops compilation until a
     * case for it is added here.
     */
    static int phantomCount(Band b) {
        return switch (b) {
            case CALM, UNEASE -> 1;
            case DREAD -> 2;
            case TERROR -> 4;
            case COLLAPSE -> 6;
        };
    }

    /**
     * Bands at or below UNEASE get a torch or flowers from a boolean draw, and DREAD draws a
     * single kind. Every other band falls through to KIND_MIXED.
     */
    static int phantomKind(RandomSource r, Band b) {
        if (b.ordinal() <= Band.UNEASE.ordinal()) {
            return r.m_188499_() ? KIND_TORCH : KIND_FLOWERS;
        }
        if (b == Band.DREAD) {
            return r.m_188503_(4);  // any single kind, the sign included
        }
        return KIND_MIXED;
    }

    /** The skies this beat may offer — the sun needs terror, grey needs midday, stars need daytime. */
    static List<Integer> skies(ServerPlayer p, DreadState s) {
        // The capacity matches the three skies that can be added.
        List<Integer> out = new ArrayList<>(3);
        ServerLevel level = p.m_284548_();
        // When this level check holds, the list stays empty, so the sky beat's gate fails.
        if (level.m_46471_()) {
            return out;
        }
        // This is the time within a 24000-tick day. For example, a clock of 30000 gives t = 6000,
        // which is daytime and inside 4500–7500, so grey and stars both qualify, and the sun does
        // too at TERROR or above.
        long t = level.m_46468_() % 24000L;
        // The daytime window wraps past the end of the day: it is t below 12300 or above 23700.
        boolean day = t < 12300L || t > 23700L;
        if (s.band.ordinal() >= Band.TERROR.ordinal()) {
            out.add(SKY_SUN);
        }
        if (t >= 4500L && t <= 7500L) {
            out.add(SKY_GREY);
        }
        if (day) {
            out.add(SKY_STARS);
        }
        return out;
    }

    /** Somewhere real to stand: not in water or lava, not gliding, not falling far, not mounted. */
    static boolean footing(ServerPlayer p) {
        return !p.m_20069_() && !p.m_20077_() && !p.m_21255_()
                && (p.m_20096_() || p.f_19789_ < 3.0F) && !p.m_20159_();
    }

    /**
     * Maps a player UUID to {tick stored, lamp count}. Entries are dropped per player by forget,
     * which MoonNights calls on logout, or all at once when the map grows past 256.
     */
    private static final Map<UUID, long[]> LIGHTS = new HashMap<>();

    /** Lamps within 16 blocks sideways, 6 below and 8 above; cached per player for 200 ticks. */
    static int lightsNear(ServerPlayer p) {
        long now = p.f_8924_.m_129783_().m_46467_();
        long[] c = LIGHTS.get(p.m_20148_());
        // A cached count is reused for under 200 ticks. For example, with a stamp of 1000, a call
        // at 1150 reuses it and a call at 1200 rescans. The now >= c[0] test discards a stamp that
        // lies ahead of the current time.
        if (c != null && now - c[0] < 200 && now >= c[0]) {
            return (int) c[1];
        }
        ServerLevel level = p.m_284548_();
        BlockPos o = p.m_20183_();
        int n = 0;
        // The box spans 33 × 15 × 33 = 16335 positions, and a position is only tested when
        // m_46749_ holds for it.
        for (BlockPos b : BlockPos.m_121940_(o.m_7918_(-16, -6, -16), o.m_7918_(16, 8, 16))) {
            // The scan stops at 12, so a stored 12 means twelve or more.
            if (level.m_46749_(b) && isLamp(level.m_8055_(b)) && ++n >= 12) {
                break;                  // the beat needs 4; past 12 the exact count is noise
            }
        }
        // Clearing drops every player's entry, so the others rescan on their next call.
        if (LIGHTS.size() > 256) {
            LIGHTS.clear();
        }
        LIGHTS.put(p.m_20148_(), new long[]{now, n});
        return n;
    }

    static void forget(UUID id) {
        LIGHTS.remove(id);
    }

    /**
     * Public; the lights beat counts positions whose state is one of these six blocks.
     */
    public static boolean isLamp(BlockState s) {
        return s.m_60713_(Blocks.f_50081_)
                || s.m_60713_(Blocks.f_50082_)
                || s.m_60713_(Blocks.f_50139_)
                || s.m_60713_(Blocks.f_50140_)
                || s.m_60713_(Blocks.f_50681_)
                || s.m_60713_(Blocks.f_50682_);
    }

    /**
     * The home is at least 60 blocks away, yet its chunk is loaded and inside the server's
     * view distance, with the player above ground and not pursued.
     */
    static boolean homeInSight(ServerPlayer p, DreadState s) {
        BlockPos h = s.home;
        if (h == null || s.place != Place.OVERWORLD || s.underground || s.pursued) {
            return false;
        }
        // Comparing squared distance with 3600 avoids a square root: a home 59 blocks away fails
        // and one 60 blocks away passes.
        if (p.m_20238_(Vec3.m_82512_(h)) < 60.0 * 60.0) {
            return false;
        }
        int view = p.f_8924_.m_6846_().m_11312_();
        // The chunk distance is the larger of the x and z chunk gaps, with >> 4 mapping blocks to
        // chunks; for example, a block x of 1000 lands in chunk 62.
        int dc = Math.max(Math.abs((h.m_123341_() >> 4) - p.m_146902_().f_45578_),
                Math.abs((h.m_123343_() >> 4) - p.m_146902_().f_45579_));
        // view - 1 keeps the home at least one chunk inside the value read from m_11312_.
        return dc <= view - 1 && p.m_284548_().m_46749_(h);
    }

    /** Passive creatures within 32 blocks. */
    static int passiveNear(ServerPlayer p) {
        // The search box is the player's bounding box grown by 32 on every side, and each Mob
        // found must pass passive.
        return p.m_284548_().m_6443_(Mob.class, p.m_20191_().m_82400_(32.0), GlitchBeats::passive).size();
    }

    public static boolean passive(Entity e) {
        // Only Mob instances for which m_6084_ holds are considered.
        if (!(e instanceof Mob m) || !m.m_6084_()) {
            return false;
        }
        ResourceLocation k = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
        // The namespace of the entity type's registry key is compared, so every entity type this
        // mod registers is excluded whatever its class.
        if ("taltanex".equals(k.m_135827_())) {
            return false;   // this mod's own entities never count
        }
        // The order matters here: NeutralMob is tested before Enemy, so a mob that is both counts
        // as passive. After the Enemy test, only the listed families pass.
        if (m instanceof NeutralMob) {
            return true;
        }
        if (m instanceof Enemy) {
            return false;
        }
        return m instanceof Animal || m instanceof AbstractVillager || m instanceof WaterAnimal
                || m instanceof AmbientCreature
                || m instanceof AbstractGolem;
    }
}
