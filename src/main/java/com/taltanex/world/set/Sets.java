package com.taltanex.world.set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltanex.Taltanex;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** The set realms, read once from {@code sets.json} in the jar. */
public final class Sets {

    /** One realm, as described by its entry in {@code sets.json}. */
    public static final class Info {
        public final String id;
        /** The realm's {@code index} from the table. */
        public final int index;
        /** Fog and sky colours. */
        public final int fog, sky;
        public final float far;
        /** Four tint values, in table order. */
        public final float[] tint;
        public final boolean skylight;
        public final String music;
        public final ResourceKey<Level> key;

        /**
         * Every field is required: a missing key or a tint array shorter than four entries throws,
         * which the loader catches.
         */
        Info(String id, JsonObject o) {
            this.id = id;
            this.index = o.get("index").getAsInt();
            this.fog = o.get("fog").getAsInt();
            this.sky = o.get("sky").getAsInt();
            this.far = o.get("far").getAsFloat();
            JsonArray t = o.getAsJsonArray("tint");
            this.tint = new float[]{t.get(0).getAsFloat(), t.get(1).getAsFloat(), t.get(2).getAsFloat(), t.get(3).getAsFloat()};
            this.skylight = o.get("skylight").getAsBoolean();
            this.music = o.get("music").getAsString();
            // The level key is the mod id path "set_" plus the table key, so two tables sharing an
            // id would map to the same level.
            this.key = ResourceKey.m_135785_(Registries.f_256858_, Taltanex.id("set_" + id));
        }
    }

    /**
     * Linked so ids() and byIndex() follow the table's order.
     */
    private static final Map<String, Info> BY_ID = new LinkedHashMap<>();
    private static final Map<ResourceKey<Level>, Info> BY_KEY = new HashMap<>();

    static {
        // A missing resource leaves both maps empty, so every lookup returns null and ids() is
        // empty; the class still loads.
        try (InputStream in = Sets.class.getResourceAsStream("/assets/taltanex/sets.json")) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A repeated key in the table keeps only the last value, since later puts replace
                // earlier ones.
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    Info i = new Info(e.getKey(), e.getValue().getAsJsonObject());
                    BY_ID.put(i.id, i);
                    BY_KEY.put(i.key, i);
                }
            }
        } catch (Exception e) {
            Taltanex.LOGGER.error("Could not read the Set table", e);
        }
    }

    private Sets() {
    }

    /** The realm names, in table order. */
    public static List<String> ids() {
        // A snapshot copy: later changes to the map would not show in a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(BY_ID.keySet()));
    }

    public static @Nullable Info get(String id) {
        return BY_ID.get(id);
    }

    public static @Nullable Info of(@Nullable ResourceKey<Level> key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** The first realm whose table {@code index} matches, or {@code null}. */
    public static @Nullable Info byIndex(int index) {
        for (Info i : BY_ID.values())
            if (i.index == index) return i;
        return null;
    }

    /** Whether this level is one of our sets. */
    public static boolean isSet(@Nullable Level level) {
        return level != null && BY_KEY.containsKey(level.m_46472_());
    }

    /** The set generator backing this level, or {@code null} when its generator is not a set generator. */
    public static @Nullable SetGenerator generator(ServerLevel level) {
        // Null for any level whose chunk generator is some other type, including sets whose
        // generator was replaced.
        return level.m_7726_().m_8481_() instanceof SetGenerator g ? g : null;
    }
}
