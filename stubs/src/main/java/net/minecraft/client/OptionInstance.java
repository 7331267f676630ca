// Stand-in for Minecraft 1.20.1 (net.minecraft.client.OptionInstance): the game is not served here; written from the mod's calls.
package net.minecraft.client;

import java.util.function.Consumer;

public final class OptionInstance<T> {
    private final String caption;
    private T value;
    private final Consumer<T> onChange;

    public OptionInstance(String caption, T initial, Consumer<T> onChange) { this.caption = caption; this.value = initial; this.onChange = onChange; }

    public T m_231551_() { return value; }
    /**
     * Unlike the game, the value is not checked against the option's allowed range.
     */
    public void m_231514_(T v) { if (!v.equals(value)) { value = v; onChange.accept(v); } }
    @Override public String toString() { return caption; }
}
