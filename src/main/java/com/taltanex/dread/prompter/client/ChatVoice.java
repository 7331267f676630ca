package com.taltanex.dread.prompter.client;

import com.taltanex.dread.client.DreadClient;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The prompter's voice in the local chat: its own lines, and echoes of the player's words.
 */
final class ChatVoice {
    private ChatVoice() {}

    /** The line in gray italics; from act 2 on, signed with the prompter's prefix. */
    static void say(Component line) {
        var mc = Minecraft.m_91087_();
        // With no local player there is no chat to write to, so the line is dropped.
        if (mc.f_91074_ == null) return;
        var msg = line.m_6881_().m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        // The DARK_GRAY prefix goes in front of the gray italic line; before act 2 the line stands
        // alone.
        if (DreadClient.act() >= 2) // signed
            msg = Component.m_237119_()
                    .m_7220_(Component.m_237115_("dread.prompter.prefix").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(msg);
        mc.f_91065_.m_93076_().m_240964_(msg, null, null);
    }

    /**
     * The text as an ordinary chat message from the player — under their name, or under
     * {@code dread.prompter.you} if {@code prompter.useName} is off; {@code again} appends a marker.
     */
    static void echo(String text, boolean again) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || text == null || text.isBlank()) return;
        var name = DreadClient.allowed("prompter.useName")
                ? Component.m_237113_(mc.f_91074_.m_36316_().getName())
                : Component.m_237115_("dread.prompter.you");
        var said = Component.m_237113_(text);
        // Appended to said, so the marker sits inside the message text after the words.
        if (again) said.m_7220_(Component.m_237115_("dread.prompter.echo.again"));
        // Uses the vanilla chat.type.text format, so the echo looks like an ordinary player
        // message.
        mc.f_91065_.m_93076_().m_240964_(Component.m_237110_("chat.type.text", name, said), null, null);
    }
}
