package com.taltanex.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltanex.Taltanex;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Run speeds in blocks per second, keyed by animation prefix, read from {@code runs.json}.
 */
public final class Runs {

    /**
     * Filled once in the static block; stays empty when the file is absent or unreadable.
     */
    private static final Map<String, Double> BPS = new HashMap<>();

    static {
        // A missing resource is skipped silently, while a malformed file or non-numeric value is
        // logged; values stored before the failure remain.
        try (InputStream in = Runs.class.getResourceAsStream("/assets/taltanex/runs.json")) {
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet())
                    BPS.put(e.getKey(), e.getValue().getAsDouble());
            }
        } catch (Exception e) {
            Taltanex.LOGGER.error("Could not read the run table", e);
        }
    }

    private Runs() {}

    /** Blocks-per-second for a {@link com.taltanex.entity.UsActor#animPrefix()}; {@code 0} means it does not run. */
    public static double bps(String prefix) {
        // Unknown prefixes give 0, which disables run-cycle switching in UsActor.animation.
        return BPS.getOrDefault(prefix, 0.0);
    }
}
