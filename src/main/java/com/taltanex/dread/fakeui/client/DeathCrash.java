package com.taltanex.dread.fakeui.client;

import com.taltanex.client.JumpscareClient;
import com.taltanex.dread.client.DreadClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shortly after a fatal jumpscare, the death screen may be replaced by a fake crash report naming the player.
 * Gated by "fakeui.fakeCrash" and a meta intensity of at least 1, fires with a 35% chance, and always leads
 * back to the real death screen.
 */
@Mod.EventBusSubscriber(modid = "taltanex", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DeathCrash {

    private DeathCrash() {
    }

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening e) {
        if (!(e.getNewScreen() instanceof DeathScreen death)) {
            return;
        }
        // Without this check, handing back from the report would open a DeathScreen again and
        // could roll another fake.
        if (e.getCurrentScreen() instanceof Report) {
            return; // the fake is handing back to the real death screen
        }
        // The window is 4000 ms from the end of the jumpscare kill; a death any later opens the
        // real screen untouched.
        if (Util.m_137550_() - JumpscareClient.killEndedAt > 4000 || !DreadClient.allowed("fakeui.fakeCrash")) {
            return; // only right after a jumpscare kill, and only when the channel is allowed
        }
        if (DreadClient.metaIntensity() < 1) {
            return; // never at meta intensity 0
        }
        // The roll passes when the next float is at most 0.35, so roughly 35% of eligible deaths
        // get the fake; with no level the real death screen always stays.
        if (Minecraft.m_91087_().f_91073_ != null && !(Minecraft.m_91087_().f_91073_.f_46441_.m_188501_() > 0.35f)) {
            e.setNewScreen(new Report(death));
        }
    }

    /** The fake report itself. Any key or click, or it running out, returns to the real death screen. */
    static final class Report extends Screen {
        /**
         * 120 ticks is six seconds at 20 ticks a second, well before the 8000 ms render cap.
         */
        private static final int LIFE = 120; // ticks before it hands back by itself
        private final Screen after;
        private final long openedAt = Util.m_137550_();
        private final String[] lines;
        private int age;
        private boolean gone;

        Report(Screen after) {
            super(Component.m_237113_("Minecraft Crash Report"));
            this.after = after;
            Minecraft mc = Minecraft.m_91087_();
            String name = mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : "Player";
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            lines = new String[] {
                "---- Minecraft Crash Report ----",
                "// " + name + " is not available.",
                "",
                "Time: " + time,
                "Description: Ticking player",
                "",
                "java.lang.IllegalStateException: Role already filled: " + name,
                "\tat com.taltanex.stage.Casting.replace(Casting.java:1)",
                "\tat com.taltanex.stage.Lead.exit(Lead.java:0)",
                "\tat com.taltanex.stage.Taltanex.goOn(Taltanex.java:-1)",
                "\tat net.minecraft.server.level.ServerPlayer.die(ServerPlayer.java)",
                "",
                "-- Player being ticked --",
                "Details:",
                "\tEntity Name: " + name + " (taltanex)",
                "\tEntity's Exact location: behind you",
                "",
                "The game crashed whilst ticking player",
                "Error: java.lang.IllegalStateException: Role already filled: " + name,
            };
        }

        @Override
        public boolean m_7043_() {
            // Escape closes nothing directly here; leaving goes through back() instead.
            return false;
        }

        @Override
        public boolean m_6913_() {
            return true; // the vanilla close path, so this never strands you
        }

        @Override
        public void m_7379_() {
            back();
        }

        @Override
        public boolean m_7933_(int key, int scan, int mods) {
            back();
            return true;
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            back();
            return true;
        }

        @Override
        public void m_86600_() {
            if (++age >= LIFE) {
                back();
            }
        }

        /**
         * Keys, clicks, ticks and the time cap can all call this, so the flag makes sure the
         * screen is switched only once.
         */
        private void back() {
            if (gone) {
                return;
            }
            gone = true;
            Minecraft.m_91087_().m_91152_(after);
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
            // Cannot strand the player: absolute time cap on top of everything else.
            if (!gone && Util.m_137550_() - openedAt > 8000) {
                // Deferred to the client's task queue so the screen is not switched during its own
                // render pass.
                Minecraft.m_91087_().execute(this::back);
            }

            g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0C0C0C);
            // Typed out one line every two ticks from the first frame: at age 10 six lines show,
            // and all 19 show from age 36.
            int typed = Math.min(lines.length, 1 + age / 2);
            for (int i = 0; i < typed; i++) {
                String line = lines[i].replace("\t", "    ");
                int colour = i == 0 ? 0xFFFF5555 : line.startsWith("    at") ? 0xFF9A9A9A : 0xFFE0E0E0;
                g.m_280056_(f_96547_, line, 12, 12 + i * 11, colour, false);
            }
            // The cursor toggles every 10 ticks, visible while age / 10 is even, and sits just
            // below the last typed line.
            if (age > 60 && (age / 10) % 2 == 0) { // blinking cursor once the report is typed out
                g.m_280056_(f_96547_, "_", 12, 12 + typed * 11, 0xFFE0E0E0, false);
            }
        }
    }
}
