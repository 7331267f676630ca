// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.DeathScreen): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Both buttons work at once, where Minecraft enables them after 20 ticks; hardcore still offers
 * respawn instead of spectate, and leaving asks no confirmation.
 */
public class DeathScreen extends Screen {
    private final Component f_95906_;
    private final boolean f_95907_;

    public DeathScreen(Component cause, boolean hardcore) {
        super(Component.m_237115_(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.f_95906_ = cause;
        this.f_95907_ = hardcore;
    }

    @Override protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("deathScreen.respawn"), b -> {
            if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_7583_();
            f_96541_.m_91152_(null);
        }).m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("deathScreen.titleScreen"), b -> f_96541_.leaveLevel())
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 96, 200, 20).m_253136_());
    }

    @Override public boolean m_6913_() { return false; }
    @Override public boolean m_7043_() { return false; }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0x60500000, 0xA0803030);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 30, 0xFFFFFF);
        if (f_95906_ != null) g.m_280653_(f_96547_, f_95906_, f_96543_ / 2, 85, 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }
}
