// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.Font): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is 6 pixels wide (5 plus spacing), lines are 9 high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public Font() {}

    public int m_92895_(String s) { return s == null ? 0 : s.codePointCount(0, s.length()) * CHAR_WIDTH; }
    public int m_92852_(FormattedText t) { return m_92895_(t.getString()); }

    /** Splits at spaces (or mid-word when one word is too long) into lines no wider than maxWidth. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Unlike the game, which keeps each part's style, every line here is plain text.
        for (String line : wrap(text.getString(), maxWidth)) out.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        return out;
    }

    static List<String> wrap(String s, int maxWidth) {
        int per = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> out = new ArrayList<>();
        for (String para : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.length() > per) {
                    if (line.length() > 0) { out.add(line.toString()); line.setLength(0); }
                    out.add(word.substring(0, per));
                    word = word.substring(per);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > per) { out.add(line.toString()); line.setLength(0); }
                else if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            out.add(line.toString());
        }
        return out;
    }
}
