// Stand-in for Minecraft 1.20.1 (net.minecraft.util.FormattedCharSequence): the game is not served here; written from the mod's calls.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    boolean m_13731_(FormattedCharSink sink);

    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
    static FormattedCharSequence m_13722_(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) if (!p.m_13731_(sink)) return false;
            return true;
        };
    }
    /** The plain text this sequence spells (what a stand-in font records). */
    static String plain(FormattedCharSequence seq) {
        StringBuilder b = new StringBuilder();
        seq.m_13731_((i, s, cp) -> { b.appendCodePoint(cp); return true; });
        return b.toString();
    }
}
