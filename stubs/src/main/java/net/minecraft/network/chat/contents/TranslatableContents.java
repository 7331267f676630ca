// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.contents.TranslatableContents): the game is not served here; written from the mod's calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key, fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String m_237508_() { return key; }
    public String m_264577_() { return fallback; }
    public Object[] m_237523_() { return args; }

    @Override public String text() {
        String pattern = fallback != null ? Language.m_128107_().m_118919_(key, fallback) : Language.m_128107_().m_6834_(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0, next = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            String type = m.group(2);
            if ("%".equals(type)) { out.append('%'); continue; }
            // Other specifiers are copied as text here, where the game rejects the template and
            // shows the pattern unformatted.
            if (!"s".equals(type)) { out.append(m.group()); continue; }
            int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index outside args drops the placeholder here, where the game shows the pattern
            // unformatted.
            if (idx >= 0 && idx < args.length) out.append(args[idx] instanceof Component c ? c.getString() : String.valueOf(args[idx]));
        }
        return out.append(pattern.substring(last)).toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
