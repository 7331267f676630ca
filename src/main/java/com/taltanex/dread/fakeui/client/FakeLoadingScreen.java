package com.taltanex.dread.fakeui.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * A fake terrain-loading screen. The percentage creeps up and stalls at
 * 97; in the late variant it sometimes falls back, and after a third of
 * its life an extra line naming the taltanex appears.
 */
public class FakeLoadingScreen extends FakeUiClient.FakeScreen {

    /** Upper bound handed to the base screen, in ticks. */
    static final int CAP = 100;

    /** Whether the late-phase behaviour is on. */
    private final boolean late;
    private final String name;

    /**
     * Target percentage moved by ticks; shown eases toward it in paint so the number glides.
     */
    private float progress;
    private float shown;
    private final RandomSource rand = RandomSource.m_216327_();

    public FakeLoadingScreen(int ticks, boolean late, String name) {
        super(Component.m_237115_("dread.fakeui.loading.terrain"), FakeUiClient.K_LOADING, ticks, CAP);
        this.late = late;
        this.name = name;
    }

    @Override
    void ticked() {
        // creeps up, stalls at 97, and when late sometimes drops back
        if (rand.m_188503_(3) != 0) progress += rand.m_188501_() * 6f;
        // Past 97 it clamps to 97, or in the late variant about one time in six drops to 40–60.
        if (progress > 97f) progress = late && rand.m_188503_(6) == 0
                ? 40f + rand.m_188501_() * 20f : 97f;
    }

    @Override
    void paint(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280039_(g);
        // Eases 30% of the remaining gap per frame, so the speed depends on frame rate, not ticks.
        shown += (progress - shown) * 0.3f;

        int y = this.f_96544_ / 2 - 50;
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y, 0xFFFFFF);
        g.m_280137_(this.f_96547_, Math.round(shown) + "%", this.f_96543_ / 2, y + 20, 0xA0A0A0);

        // the late line, once a third of the life has passed
        if (late && age > life / 3)
            g.m_280653_(this.f_96547_,
                    Component.m_237110_("dread.fakeui.loading.late", name), this.f_96543_ / 2, y + 40, 0x8A8A8A);
    }

    @Override
    void closed(boolean clicked) {
        FakeUiClient.fade(FakeUiClient.DIRT_DARK, 10);
    }
}
