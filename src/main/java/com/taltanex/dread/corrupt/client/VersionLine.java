package com.taltanex.dread.corrupt.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.fml.ModList;

/**
 * A small version line in the bottom-right corner of the screen.
 *
 * Before any act it shows the version and day, during an act also the act number.
 * At COLLAPSE it shows the mod name instead, which is now and then replaced by a
 * misspelled name for one second.
 */
public final class VersionLine {
    private VersionLine() {}

    private static String version;
    private static long nameAt = -1, nextName = -1;
    private static String wrongName = "";

    private static String version() {
        if (version == null) {
            try {
                // The lookup result is cached, so the version is read once per session.
                version = ModList.get().getModContainerById("taltanex")
                        .map(c -> c.getModInfo().getVersion().toString()).orElse("0.1.2-beta");
            } catch (RuntimeException e) {
                version = "0.1.2-beta";
            }
        }
        return version;
    }

    /** Schedules the misspelled name every 2400-4800 ticks while at COLLAPSE. */
    static void tick() {
        long now = CorruptClient.ticks;
        // Dropping below COLLAPSE clears the schedule, so a return starts a fresh delay.
        if (!CorruptClient.atLeast(Band.COLLAPSE)) { nextName = -1; return; }
        // The first swap after entering COLLAPSE comes 2400 to 4799 ticks later.
        if (nextName < 0) nextName = now + 2400 + CorruptClient.RNG.m_188503_(2400);
        if (now >= nextName) {
            wrongName = CorruptClient.misspelled(CorruptClient.name());
            nameAt = now;
            nextName = now + 2400 + CorruptClient.RNG.m_188503_(2400);
        }
    }

    static void paint(GuiGraphics g, float partial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        // Hidden when no player is loaded or the GUI is hidden.
        if (mc.f_91074_ == null || mc.f_91066_.f_92063_) return;
        if (DreadClient.metaIntensity() <= 0 || !DreadClient.allowed("corrupt.versionLine")) return;

        String text;
        if (CorruptClient.atLeast(Band.COLLAPSE)) {
            // the misspelled name shows for 20 ticks after each swap
            boolean buckled = nameAt >= 0 && CorruptClient.ticks - nameAt < 20;
            text = I18n.m_118938_("dread.corrupt.versionline.performance",
                    buckled ? wrongName : "Taltanex");
        } else if (DreadClient.act() <= 0) {
            // Days are shown counting from one.
            text = I18n.m_118938_("dread.corrupt.versionline.rehearsal", version(), DreadClient.day() + 1);
        } else {
            text = I18n.m_118938_("dread.corrupt.versionline.act",
                    version(), DreadClient.day() + 1, DreadClient.act());
        }

        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_85841_(0.5f, 0.5f, 1f);   // drawn at half size, so coordinates are doubled
        int tw = mc.f_91062_.m_92895_(text);
        // 9 is the font's line height
        g.m_280056_(mc.f_91062_, text, 2 * w - tw - 4, 2 * h - 9 - 3, 0x80FFFFFF, false);
        pose.m_85849_();
    }
}
