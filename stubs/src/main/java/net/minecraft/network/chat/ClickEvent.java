// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.ClickEvent): the game is not served here; written from the mod's calls.
package net.minecraft.network.chat;

import java.util.Locale;

/**
 * Identity equality, unlike the game's value-based equals.
 */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) { this.action = action; this.value = value; }

    public Action m_130622_() { return action; }
    public String m_130623_() { return value; }
    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;
        public String m_130649_() { return name().toLowerCase(Locale.ROOT); }
    }
}
