package com.taltanex.dread.corrupt.client;

import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.resources.language.I18n;

/**
 * Cycles the window title through corrupt lines while dread is high, using
 * setTitleOverride, and hands the title back after a calm spell.
 */
public final class TitleCycle {

    /**
     * Key under which this class holds the title override; passing null under it hands the title
     * back.
     */
    private static final String OWNER = "corrupt";

    private static boolean active;
    private static long calmSince = -1;
    private static int shown = -1;

    private TitleCycle() {}

    static void tick() {
        long now = CorruptClient.ticks;
        boolean want = DreadClient.flag(8)
                && DreadClient.dread() >= 0.6f && DreadClient.metaIntensity() > 0
                && DreadClient.allowed("corrupt.windowTitle");
        if (want) {
            calmSince = -1L;
            // Advances one step every 60 ticks, cycling through 0, 1 and 2.
            int step = (int)((now / 60L) % 3);
            // The override is only replaced when the step changes, not on every tick.
            if (!active || step != shown) {
                active = true;
                shown = step;
                // Copied into locals so the supplier keeps this step and name even after the
                // fields change.
                final int s = step;
                final String name = CorruptClient.name();
                DreadClient.setTitleOverride(OWNER, () -> s == 2
                        ? I18n.m_118938_("dread.corrupt.title.2", name)
                        : I18n.m_118938_("dread.corrupt.title." + s));
            }
            return;
        }
        if (!active) return;
        // 5s of quiet before the real title returns.
        if (calmSince < 0) calmSince = now;
        // 100 ticks of calm are needed; any renewed want in between restarts the count.
        if (now - calmSince >= 100) reset();
    }

    static void reset() {
        // Only clears an override this class set, so an inactive reset leaves the title alone.
        if (active) DreadClient.setTitleOverride(OWNER, null);
        active = false;
        shown = -1;
        calmSince = -1;
    }
}
