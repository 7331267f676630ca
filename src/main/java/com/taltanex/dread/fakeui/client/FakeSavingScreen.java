package com.taltanex.dread.fakeui.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A fake "Saving world" screen. In the late variant it shows an extra
 * line naming the taltanex, and muffled steps pass behind the player
 * while it is up.
 */
public class FakeSavingScreen extends FakeUiClient.FakeScreen {

    /** Upper bound handed to the base screen, in ticks. */
    static final int CAP = 6 * 20;

    private final boolean late;
    private final String name;
    @Nullable
    private Passing steps;

    public FakeSavingScreen(int ticks, boolean late, String name) {
        super(Component.m_237115_(late ? "dread.fakeui.saving.late" : "dread.fakeui.saving.title"),
                FakeUiClient.K_SAVING, ticks, CAP);
        this.late = late;
        this.name = name;
    }

    @Override
    protected void m_7856_() {
        // start the passing steps once, on the first init
        if (steps == null && age == 0) {
            SoundEvent ev = FakeUiClient.sound("steps_muffled");
            if (ev != null) {
                steps = new Passing(ev);
                Minecraft.m_91087_().m_91106_().m_120367_(steps);
            }
        }
    }

    @Override
    void paint(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280039_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 70, 0xFFFFFF);

        // the extra line, after a short while of showing only the title
        if (late && age > 12)
            g.m_280653_(this.f_96547_,
                    Component.m_237110_("dread.fakeui.saving.chunks", name),
                    this.f_96543_ / 2, 90, 0xA0A0A0);
    }

    @Override
    void cleanup() {
        // cut the steps short only when no level is loaded
        if (steps != null && Minecraft.m_91087_().f_91073_ == null) steps.end();
    }

    @Override
    void closed(boolean clicked) {
        FakeUiClient.fade(FakeUiClient.DIRT_DARK, 10);
    }

    /**
     * Footsteps that walk a fixed line behind the player, from one side to
     * the other, and then stop.
     */
    static final class Passing extends AbstractTickableSoundInstance {
        /**
         * Ticks taken to cross; the sound lingers 10 more ticks at the far end before stopping.
         */
        private static final int SPAN = 80;
        private int t;

        Passing(SoundEvent ev) {
            super(ev, SoundSource.MASTER, SoundInstance.m_235150_());
            this.f_119573_ = 0.9f;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            // Positioned in the world rather than relative to the listener, so it can move behind
            // the player.
            this.f_119582_ = false;
            place();
        }

        private void place() {
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            // Without a player the sound keeps its last position, or its initial one if never
            // placed.
            if (p == null) return;
            // across and behind the player
            float yaw = (float) Math.toRadians(p.m_146908_());
            // Forward vector from yaw in Minecraft's convention, where yaw 0 faces +Z.
            Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
            // Sideways offset runs from -7 to +7 blocks over SPAN ticks, e.g. tick 40 of 80 is 0,
            // straight behind.
            double k = -7 + 14 * Math.min(1.0, t / (double) SPAN);
            // raised to head height
            Vec3 at = p.m_20182_()
                    .m_82549_(fwd.m_82490_(-2.5)).m_82549_(right.m_82490_(k)).m_82520_(0, 1.0, 0);
            f_119575_ = at.f_82479_;
            f_119576_ = at.f_82480_;
            f_119577_ = at.f_82481_;
        }

        @Override
        public void m_7788_() {
            t++;
            if (Minecraft.m_91087_().f_91074_ == null || t > SPAN + 10) {
                this.m_119609_();   // it stops. that is the whole moment
                return;
            }
            place();
        }

        /** Stops the steps where they stand. */
        void end() {
            this.m_119609_();
        }
    }
}
