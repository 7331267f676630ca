package com.taltanex.client;

import com.taltanex.Taltanex;
import com.taltanex.core.ModSounds;
import com.taltanex.core.UsConfig;
import com.taltanex.dread.DreadSafe;
import com.taltanex.dread.client.DreadLayers;
import com.taltanex.world.set.Sets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** Client side of set worlds: sky effects, fog, tint overlay, jump scares and music. */
public final class SetsClient {

    private SetsClient() {}

    /** The set the player is currently in, looked up by the level's dimension, or null. */
    @Nullable
    public static Sets.Info here() {
        // Null before a world is loaded, as on the title screen, so every caller below must treat
        // null as "not in a set".
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? null : Sets.of(level.m_46472_());
    }

    /**
     * 0xRRGGBB to channels in 0..1; for example 0x336699 gives (0.2, 0.4, 0.6). Any alpha byte
     * above bit 23 is ignored.
     */
    static Vec3 rgb(int c) { // 0xRRGGBB -> rgb in 0..1
        return new Vec3(((c >> 16) & 0xFF) / 255.0, ((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0);
    }

    /** Registers one special-effects entry per set, with a normal sky only where the set has skylight. */
    public static void effects(RegisterDimensionSpecialEffectsEvent event) {
        // The ids registered here have to match the "set_" effect ids the set dimensions point at,
        // or those dimensions get the default effects.
        for (String id : Sets.ids()) {
            Sets.Info info = Sets.get(id);
            DimensionSpecialEffects.SkyType sky = info.skylight ? DimensionSpecialEffects.SkyType.NORMAL
                    : DimensionSpecialEffects.SkyType.NONE;
            // NaN cloud height = "no clouds".
            event.register(Taltanex.id("set_" + id),
                new MarginEffects(Float.NaN, false, sky, false, false, rgb(info.fog)));
        }
    }

    /** Pulls the fog in to the set's own distance. */
    public static boolean fog(ViewportEvent.RenderFog event) {
        Sets.Info info = here();
        if (info == null) return false;
        // Near plane at 8% of the far distance, so a far of 64 starts the fog at 5.12 blocks.
        event.setNearPlaneDistance(info.far * 0.08F);
        event.setFarPlaneDistance(info.far);
        // Cancelling is what makes the distances set here take effect in place of the vanilla fog.
        event.setCanceled(true);
        return true;
    }

    /** Colours the fog with the set's fog colour. */
    public static boolean fogColour(ViewportEvent.ComputeFogColor event) {
        Sets.Info info = here();
        if (info == null) return false;
        Vec3 t = rgb(info.fog);
        event.setRed((float) t.f_82479_);
        event.setGreen((float) t.f_82480_);
        event.setBlue((float) t.f_82481_);
        return true;
    }

    /** Tinted overlay with a darkened edge, drawn when set tint is enabled. */
    public static void tint(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        Sets.Info info = here();
        // A zero alpha draws nothing, so the pass is skipped altogether.
        if (info == null || !UsConfig.SET_TINT.get() || info.tint[3] <= 0F) return;
        // Each tint channel is expected in 0..1; a value above 1 would spill into the next byte of
        // the packed colour.
        int a = (int) (info.tint[3] * 255), r = (int) (info.tint[0] * 255),
            gr = (int) (info.tint[1] * 255), b = (int) (info.tint[2] * 255);
        g.m_280509_(0, 0, w, h, (a << 24) | (r << 16) | (gr << 8) | b);
        // Concentric bands, darker toward the edge.
        int bands = 10;
        for (int i = 0; i < bands; i++) {
            // Insets run over the outer third of the shorter side; with w=1920, h=1080 and 10
            // bands they step by 36 pixels.
            int inset = i * Math.min(w, h) / (bands * 3);
            // Band 0 has alpha 60 and each later band 6 less, so the outer edge is darkest.
            int alpha = (int) (60 * (1F - (float) i / bands)) << 24;
            g.m_280509_(0, inset, w, inset + 4, alpha);
            g.m_280509_(0, h - inset - 4, w, h - inset, alpha);
            g.m_280509_(inset, 0, inset + 4, h, alpha);
            g.m_280509_(w - inset - 4, 0, w - inset, h, alpha);
        }
    }

    // --- jump scares -----------------------------------------------------------------------

    /** Ticks left of the jump-scare overlay. */
    public static int scareTicks;

    /** Starts the scare overlay and plays the caught sting. */
    public static void caught() {
        // Ten client ticks, counted down in tick().
        scareTicks = 10;
        Minecraft mc = Minecraft.m_91087_();
        // There is no local player before the world is loaded, and then only the overlay is
        // started.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(ModSounds.get("set.caught"),
                    UsConfig.GENTLE_STINGS.get() ? 0.4F : 1.0F, 1.0F);
        }
    }

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** Full-screen static plus a dark horizontal tear; plain black when jump scares are off. */
    public static void scare(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        // The overlay is only drawn while scareTicks is positive, even when jump scares are off.
        if (scareTicks <= 0) return;
        if (!UsConfig.JUMPSCARES.get()) {
            g.m_280509_(0, 0, w, h, 0xFF000000);
            return;
        }
        // Photosensitive players get calm static instead.
        if (DreadSafe.photosensitive) {
            DreadLayers.calmStatic(g, w, h, 0, 0.2F);
            return;
        }
        // Grid of grey cells, re-rolled every frame.
        int cell = Math.max(6, Math.max(w, h) / 120);
        // The cells are batched into one flush rather than drawn one by one.
        g.m_286007_(() -> {
            for (int y = 0; y < h; y += cell) {
                for (int x = 0; x < w; x += cell) {
                    // Grey stays below 200 so the static never reaches full white.
                    int v = RANDOM.m_188503_(200);
                    g.m_280509_(x, y, x + cell, y + cell, 0xFF000000 | (v << 16) | (v << 8) | v);
                }
            }
        });
        // The tear jumps 23 rows per game tick and wraps at h; without a world it stays at the
        // top.
        int tear = (int) (((Minecraft.m_91087_().f_91073_ == null ? 0L
                : Minecraft.m_91087_().f_91073_.m_46467_() * 23L) % h));
        g.m_280509_(0, tear, w, tear + 10, 0xC0000000);
    }

    // --- music -----------------------------------------------------------------------------

    @Nullable private static Music playing;

    /** Ticks until the set track is looked up again. */
    private static int retryIn;

    /** Keeps the set track playing while in a set, fading it out when leaving. */
    public static void tick() {
        // The scare overlay counts down here, whether or not a set is loaded.
        if (scareTicks > 0) scareTicks--;
        Minecraft mc = Minecraft.m_91087_();
        Sets.Info info = here();
        String want = info != null && UsConfig.SET_MUSIC.get() ? info.id : null;
        // Leaving the set, or turning music off, fades the track out rather than cutting it; want
        // being null covers both cases.
        if (playing != null && !playing.set.equals(want)) playing.fadeOut();
        // A stopped, faded or no longer active track is dropped so that a new one can start.
        if (playing != null && (playing.m_7801_() || playing.gone() || !mc.m_91106_().m_120403_(playing))) {
            playing = null;
        }
        if (want == null) return;
        // Keep vanilla music from playing over the set track.
        mc.m_91397_().m_120186_();
        if (playing != null) return;
        // Lookups are throttled so a set without a music sound does not query the registry on
        // every tick.
        if (retryIn > 0) { retryIn--; return; }
        SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(Taltanex.id("set.music." + want));
        if (event != null) { playing = new Music(event, want); mc.m_91106_().m_120367_(playing); }
        // The 40-tick wait is also set after a successful start, so a track that stops straight
        // away is only retried after it.
        retryIn = 40;
    }

    /** Looping, non-attenuated set track that fades in and out. */
    static final class Music extends AbstractTickableSoundInstance {
        final String set;
        private float level;
        private boolean leaving;

        Music(SoundEvent event, String set) {
            // A fresh random source each time, so the sound's variant choice is not tied to a
            // shared seed.
            super(event, SoundSource.MUSIC, SoundInstance.m_235150_());
            this.set = set;
            // Looping with no delay between repeats, and relative to the listener.
            this.f_119578_ = true; this.f_119579_ = 0; this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            // Starts almost silent; m_7788_ then fades it up.
            this.f_119573_ = 0.001F;
        }

        void fadeOut() { leaving = true; }
        boolean gone() { return leaving && level <= 0.01F; }

        @Override public boolean m_7784_() { return true; }

        @Override public void m_7788_() {
            // Fades in by 0.01 per tick (100 ticks) and out twice as fast (50 ticks).
            level = leaving ? Math.max(0, level - 0.02F) : Math.min(1, level + 0.01F);
            // Kept just above silence while fading.
            this.f_119573_ = Math.max(0.001F, level * 0.9F);
            // Stopped only once fully faded; gone() already counts it as finished at 0.01.
            if (leaving && level <= 0) this.m_119609_();
        }
    }

    /** True for the mod's set music sound ids. */
    public static boolean isSetMusic(@Nullable ResourceLocation id) {
        // Only ids in this mod's namespace are matched; the prefix matches the one tick() builds
        // sound ids from.
        return id != null && id.m_135827_().equals("taltanex") && id.m_135815_().startsWith("set.music.");
    }
}
