// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.CommandSource): the game is not served here; written from the mod's calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command source's feedback goes (a player, the server console...). */
public interface CommandSource {
    /** A source that hears nothing. */
    CommandSource f_80164_ = new CommandSource() {
        @Override public void m_213846_(Component message) {}
        @Override public boolean m_6999_() { return false; }
        @Override public boolean m_7028_() { return false; }
        @Override public boolean m_6102_() { return false; }
    };

    /** sendSystemMessage */
    void m_213846_(Component message);
    /** acceptsSuccess */
    boolean m_6999_();
    /** acceptsFailure */
    boolean m_7028_();
    /** shouldInformAdmins */
    boolean m_6102_();
}
