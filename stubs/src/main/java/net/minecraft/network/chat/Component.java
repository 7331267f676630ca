// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.Component): the game is not served here; written from the mod's calls.
package net.minecraft.network.chat;

import com.google.gson.*;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style m_7383_();
    ComponentContents m_214077_();
    List<Component> m_7360_();

    @Override default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().text());
        for (Component c : m_7360_()) b.append(c.getString());
        return b.toString();
    }
    /**
     * Copies siblings recursively, unlike the game, whose copy puts the same sibling components
     * into a new list.
     */
    default MutableComponent m_6881_() {
        MutableComponent c = MutableComponent.m_237204_(m_214077_()).m_6270_(m_7383_());
        for (Component s : m_7360_()) c.m_7220_(s.m_6881_());
        return c;
    }
    /** The characters with their effective styles, in order. */
    default FormattedCharSequence m_7532_() { return visual(this, Style.f_131099_); }
    private static FormattedCharSequence visual(Component c, Style parent) {
        Style s = c.m_7383_().m_131146_(parent);
        List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        parts.add(FormattedCharSequence.m_13714_(c.m_214077_().text(), s));
        for (Component sib : c.m_7360_()) parts.add(visual(sib, s));
        return FormattedCharSequence.m_13722_(parts);
    }

    static MutableComponent m_237113_(String text) { return MutableComponent.m_237204_(new LiteralContents(text)); }
    static MutableComponent m_237115_(String key) { return MutableComponent.m_237204_(new TranslatableContents(key, null, null)); }
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.m_237204_(new TranslatableContents(key, null, args)); }
    static MutableComponent m_237119_() { return MutableComponent.m_237204_(ComponentContents.f_237124_); }

    /** Components to and from the game's chat JSON. */
    class Serializer {
        private Serializer() {}

        public static String m_130703_(Component c) { return toTree(c).toString(); }
        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            try { return fromTree(JsonParser.parseString(json)); }
            catch (JsonParseException | IllegalStateException e) { throw new JsonParseException("Bad text component: " + e.getMessage(), e); }
        }

        static JsonElement toTree(Component c) {
            JsonObject o = new JsonObject();
            Style s = c.m_7383_();
            if (s.color != null) o.addProperty("color", s.color.m_131274_());
            if (s.bold != null) o.addProperty("bold", s.bold);
            if (s.italic != null) o.addProperty("italic", s.italic);
            if (s.underlined != null) o.addProperty("underlined", s.underlined);
            if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
            if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
            if (s.insertion != null) o.addProperty("insertion", s.insertion);
            if (s.font != null) o.addProperty("font", s.font.toString());
            if (s.clickEvent != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.clickEvent.m_130622_().m_130649_());
                e.addProperty("value", s.clickEvent.m_130623_());
                o.add("clickEvent", e);
            }
            // Only show_text hover events are written; item and entity hovers are dropped, unlike
            // the game.
            if (s.hoverEvent != null && s.hoverEvent.m_130823_(HoverEvent.Action.f_130831_) != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", "show_text");
                e.add("contents", toTree(s.hoverEvent.m_130823_(HoverEvent.Action.f_130831_)));
                o.add("hoverEvent", e);
            }
            ComponentContents cc = c.m_214077_();
            // Any contents other than translatable are written as plain text, unlike the game,
            // which keeps score, selector, keybind and nbt forms.
            if (cc instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.m_237523_()) with.add(a instanceof Component ac ? toTree(ac) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            } else o.addProperty("text", cc.text());
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.m_7360_()) extra.add(toTree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        static MutableComponent fromTree(JsonElement e) {
            if (e == null || e.isJsonNull()) return null;
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement x : e.getAsJsonArray()) {
                    MutableComponent c = fromTree(x);
                    if (out == null) out = c; else out.m_7220_(c);
                }
                return out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            // An object with neither text nor translate fails here, whereas the game also reads
            // score, selector, keybind and nbt.
            if (o.has("text")) c = m_237113_(o.get("text").getAsString());
            else if (o.has("translate")) {
                Object[] args = null;
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        MutableComponent a = fromTree(with.get(i));
                        args[i] = a != null && a.m_214077_() instanceof LiteralContents l && a.m_7360_().isEmpty() && a.m_7383_().m_131179_() ? l.text() : a;
                    }
                }
                c = MutableComponent.m_237204_(new TranslatableContents(o.get("translate").getAsString(),
                        o.has("fallback") ? o.get("fallback").getAsString() : null, args));
            } else throw new JsonParseException("Don't know how to turn " + e + " into a Component");
            Style s = Style.f_131099_;
            if (o.has("color")) s = s.m_131148_(TextColor.m_131268_(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.m_178524_(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.m_131138_(o.get("insertion").getAsString());
            if (o.has("font")) s = s.m_131150_(new ResourceLocation(o.get("font").getAsString()));
            // Accepts open_file, which the game drops when reading JSON, and a missing value
            // throws here.
            if (o.has("clickEvent")) {
                JsonObject ce = o.getAsJsonObject("clickEvent");
                String name = ce.get("action").getAsString();
                for (ClickEvent.Action a : ClickEvent.Action.values())
                    if (a.m_130649_().equals(name)) s = s.m_131142_(new ClickEvent(a, ce.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject he = o.getAsJsonObject("hoverEvent");
                if ("show_text".equals(he.get("action").getAsString()))
                    s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromTree(he.has("contents") ? he.get("contents") : he.get("value"))));
            }
            c.m_6270_(s);
            // An empty extra array is accepted here, where the game rejects it.
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromTree(x));
            return c;
        }
    }
}
