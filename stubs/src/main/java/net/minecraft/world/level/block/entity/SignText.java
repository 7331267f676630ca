// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.SignText): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** The four lines of one side of a sign, with colour and glow; immutable, each setter returns a copy. */
public class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean glowing;

    public SignText() { this(new Component[]{Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()}, DyeColor.BLACK, false); }

    public SignText(Component[] messages, DyeColor color, boolean glowing) { this.messages = messages; this.color = color; this.glowing = glowing; }

    /**
     * filtered is ignored; the game returns its separate filtered lines when it is true.
     */
    public Component m_276945_(int line, boolean filtered) { return messages[line]; }
    public SignText m_276913_(int line, Component text) {
        Component[] m = Arrays.copyOf(messages, messages.length);
        m[line] = text;
        return new SignText(m, color, glowing);
    }
    public DyeColor m_276773_() { return color; }
    public SignText m_276901_(DyeColor c) { return c == color ? this : new SignText(messages, c, glowing); }
    public boolean m_276736_() { return glowing; }
    public SignText m_277132_(boolean g) { return g == glowing ? this : new SignText(messages, color, g); }
}
