// Stand-in for Minecraft 1.20.1 (net.minecraft.client.resources.language.I18n): the game is not served here; written from the mod's calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static String m_118938_(String key, Object... args) {
        String pattern = Language.m_128107_() == null ? key : Language.m_128107_().m_6834_(key);
        try { return String.format(pattern, args); } catch (java.util.IllegalFormatException e) { return "Format error: " + pattern; }
    }
}
