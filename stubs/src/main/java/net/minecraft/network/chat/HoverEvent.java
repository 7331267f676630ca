// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.HoverEvent): the game is not served here; written from the mod's calls.
package net.minecraft.network.chat;

/**
 * No equals override here, unlike the game, so hover events compare by identity.
 */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> a) { return action == a ? (T) value : null; }
    @Override public String toString() { return "HoverEvent{action=" + action + ", value=" + value + "}"; }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;
        public Action(String name) { this.name = name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
