// Stand-in for Minecraft 1.20.1 (net.minecraft.util.GsonHelper): the game is not served here; written from the mod's calls.
package net.minecraft.util;

import com.google.gson.*;
import java.io.Reader;

public final class GsonHelper {
    private GsonHelper() {}

    /**
     * Gson's JsonParser reads leniently; the game's GsonHelper parses strictly, so malformed JSON
     * may load here.
     */
    public static JsonObject m_13859_(Reader r) {
        JsonElement e = JsonParser.parseReader(r);
        if (!e.isJsonObject()) throw new JsonParseException("Expected a JSON object, got " + e);
        return e.getAsJsonObject();
    }
    public static String m_13906_(JsonObject o, String key) {
        if (!o.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
        return m_13805_(o.get(key), key);
    }
    public static String m_13805_(JsonElement e, String name) {
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + e);
    }
    public static JsonObject m_13918_(JsonElement e, String name) {
        if (e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + e);
    }
    public static JsonArray m_13933_(JsonObject o, String key) {
        if (!o.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonArray");
        JsonElement e = o.get(key);
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + e);
    }
    public static JsonArray m_13832_(JsonObject o, String key, JsonArray fallback) { return o.has(key) ? m_13933_(o, key) : fallback; }
}
