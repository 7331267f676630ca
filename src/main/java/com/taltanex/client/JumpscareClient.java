package com.taltanex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.taltanex.Taltanex;
import com.taltanex.core.ModSounds;
import com.taltanex.core.UsConfig;
import com.taltanex.dread.DreadSafe;
import com.taltanex.dread.client.DreadLayers;
import com.taltanex.entity.UsActor;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Client side of a jumpscare: a puppet copy of the scaring entity drawn huge
 * over a black screen, with jitter, lunges, a chromatic split, negative
 * flashes and noise, then a short blackout at the end. Photosensitive mode
 * drops the jitter and replaces the strobe and noise with calm static; Gentle
 * stings plays a single soft sting instead of the layered one.
 */
public final class JumpscareClient {

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    @Nullable
    private static LivingEntity puppet;
    /**
     * -1 means no scarer has been set yet. start() replaces it with the id of the entity that
     * scared the player.
     */
    private static int target = -1;
    private static int ticks;
    private static int total;
    private static int black; // last part renders as pure blackout
    private static boolean kill;
    /** When the last lethal scare ended. */
    public static long killEndedAt;
    // this frame's damage parameters
    private static int jx;
    private static int jy;
    private static float lunge = 1;
    private static float split;
    private static boolean negative;
    private static boolean held;

    private JumpscareClient() {
    }

    public static boolean active() {
        return ticks > 0;
    }

    public static void start(String path, int targetId, int duration, boolean death) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(Taltanex.id(path));
        // A type that is not a LivingEntity leaves puppet null, and the overlay then shows only
        // black.
        puppet = type.m_20615_(mc.f_91073_) instanceof LivingEntity living ? living : null;
        if (puppet instanceof UsActor actor) {
            // mark the copy as a display-only puppet
            actor.scarePuppet = true;
        }
        target = targetId;
        // The scare lasts at least 6 ticks, and the blackout is a fifth of it with a minimum of 3.
        // For example, a duration of 40 gives a black value of 8, so the face shows from tick 40
        // down to tick 9.
        total = Math.max(6, duration);
        ticks = total;
        black = Math.max(3, total / 5);
        kill = death;
        lunge = 1;
        split = 0;
        held = false;
        negative = false;
        // silence everything else
        mc.m_91106_().m_120405_();

        // the entity's own jumpscare sound if it has one, else the generic one
        SoundEvent scream = ForgeRegistries.SOUND_EVENTS.getValue(Taltanex.id(path + ".jumpscare"));
        if (scream == null) scream = ModSounds.get("set.caught");
        // A lethal scare gets a pitch between 0.94 and 1.0. A non-lethal scare always uses 1.04.
        float pitch = death ? 0.94F + RANDOM.m_188501_() * 0.06F : 1.04F;
        if (UsConfig.GENTLE_STINGS.get()) {
            // reduced sensation: one soft layer without the harsh immediate hit,
            // and never a pitched-down climax
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(scream, pitch, 0.45F));
            // Gentle stings returns before the hit and the extra layers, so the blackout never
            // cuts this sound.
            return;
        }
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.get("jumpscare.hit"), 1, 1));
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(scream, pitch, 1));
        // A second copy, detuned very slightly, thickens the scream.
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(scream, pitch * 0.997F, 1));
        if (death) {
            // and the climax drops an octave
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(scream, pitch * 0.5F, 1));
        }
    }

    /**
     * Advances the scare by one tick: rolls this frame's jitter, lunge, split
     * and negative flash, and turns the player's view toward the scarer.
     */
    public static void tick() {
        if (ticks <= 0) return;
        ticks--;
        Minecraft mc = Minecraft.m_91087_();
        if (puppet != null) puppet.f_19797_++; // the puppet's own idle animation
        boolean photosensitive = DreadSafe.photosensitive;
        // effects grow as the scare goes on
        int age = total - ticks;
        // Photosensitive mode fixes the jitter at 3 px. Otherwise it grows from about 10 px to 36
        // px as age goes from 1 to total.
        float intensity = photosensitive ? 3 : 10 + 26F * age / total;
        // a held frame keeps the previous offset half the time
        if (!held || !(RANDOM.m_188501_() < 0.5F)) {
            jx = (int) ((RANDOM.m_188501_() * 2 - 1) * intensity);
            jy = (int) ((RANDOM.m_188501_() * 2 - 1) * intensity * 0.7F);
        }
        held = !photosensitive && RANDOM.m_188501_() < 0.25F;
        // There is an 18% chance of a lunge scaled 1.45 to 1.85. Otherwise the scale wobbles
        // between 1.00 and 1.04.
        lunge = photosensitive ? 1 : RANDOM.m_188501_() < 0.18F ? 1.45F + RANDOM.m_188501_() * 0.4F : 1 + 0.04F * RANDOM.m_188501_();
        split = photosensitive ? 0 : 4 + RANDOM.m_188501_() * (8 + 20F * age / total);
        // No negative flash happens in the first two ticks.
        negative = !photosensitive && age > 2 && RANDOM.m_188501_() < 0.12F;
        // If the scarer is gone or unloaded, the view is not turned.
        Entity runner = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(target);
        if (runner != null && mc.f_91074_ != null) {
            // turn the player's view toward the real entity
            Vec3 d = runner.m_146892_().m_82546_(mc.f_91074_.m_146892_());
            // Subtracting 90 converts the angle into Minecraft yaw. Pitch is negated because
            // looking up is a negative pitch.
            float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * (180F / (float) Math.PI)) - 90;
            float pitch = (float) -(Mth.m_14136_(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))
                    * (180F / (float) Math.PI));
            // The view turns by at most 60 degrees of yaw and 45 of pitch per tick, so it swings
            // over rather than snapping.
            mc.f_91074_.m_146922_(Mth.m_14148_(mc.f_91074_.m_146908_(), yaw, 60));
            mc.f_91074_.m_146926_(Mth.m_14121_(mc.f_91074_.m_146909_(), pitch, 45));
        }
        // This is true exactly once, on the tick the blackout starts.
        if (ticks == black && !UsConfig.GENTLE_STINGS.get()) {
            mc.m_91106_().m_120405_(); // cut the sound as the blackout begins
        }
        if (ticks == 0) {
            puppet = null;
            if (kill) killEndedAt = Util.m_137550_();
            // A lethal scare hands on 14 ticks, any other scare 8.
            SetsClient.scareTicks = kill ? 14 : 8;
        }
    }

    public static void overlay(ForgeGui gui, GuiGraphics g, float partial, int w, int h) {
        if (ticks <= 0) return;
        g.m_280509_(0, 0, w, h, 0xFF000000);
        // the last stretch of the scare stays pure black
        if (!UsConfig.JUMPSCARES.get() || ticks <= black || puppet == null) return;
        boolean photosensitive = DreadSafe.photosensitive;
        // The height is floored at 1.2 and capped at 2.6 so very small or very tall mobs fill a
        // similar share of the screen. For example, h=480, scale 1.75 and height 1.95 give a size
        // of 430.
        float height = Math.max(1.2F, puppet.m_20206_());
        float eye = puppet.m_20192_();
        // the zoom: large, pushed further on a lunge
        float scale = (photosensitive ? 1.5F : 1.75F) * lunge;
        int size = (int) (h * scale / Math.min(height, 2.6F));
        int x = w / 2 + jx;
        // The entity is drawn from its feet, so shifting down by about the eye height puts the
        // eyes near the middle of the screen.
        int y = (int) (h * 0.5F + eye * size * 0.95F) + jy;
        // the face smash: chromatic split, or the whole portrait gone negative
        if (negative) {
            g.m_280509_(0, 0, w, h, 0xFFE8E8E8);
            face(g, x, y, size, 0, 0, 0);
        } else {
            // Outside photosensitive mode split is at least 4, so this only skips the split when
            // it is 0.
            if (split > 0.5F) {
                face(g, x - (int) split, y, size, 1, 0.1F, 0.1F);
                face(g, x + (int) split, y + (int) (split * 0.3F), size, 0.1F, 0.9F, 1);
            }
            face(g, x, y, size, 1, 1, 1);
        }
        // calm static and a fade to black instead of the strobe and noise
        if (photosensitive) {
            DreadLayers.calmStatic(g, w, h, 0x900000, 0.2F);
            // Over the last 4 ticks before the blackout, ticks-black-partial falls from 4 to 0, so
            // the alpha rises from 0 to 255.
            int alpha = (int) (255 * Mth.m_14036_(1 - (ticks - black - partial) / 4, 0, 1));
            g.m_280509_(0, 0, w, h, (alpha << 24));
            return;
        }
        // (1) red strobe
        g.m_280509_(0, 0, w, h, ((60 + RANDOM.m_188503_(60)) << 24) | 0x900000);
        // (2) scanlines
        for (int sy = 0; sy < h; sy += 3) {
            g.m_280509_(0, sy, w, sy + 1, 0x50000000);
        }
        // (3) torn bands
        for (int i = 0; i < 3 + RANDOM.m_188503_(4); i++) {
            int ty = RANDOM.m_188503_(Math.max(1, h));
            int th = 2 + RANDOM.m_188503_(Math.max(1, h / 14));
            int tv = RANDOM.m_188503_(80);
            g.m_280509_(0, ty, w, ty + th, 0xA0000000 | (tv << 16) | (tv << 8) | tv);
        }
        // (4) confetti
        for (int i = 0; i < 160; i++) {
            int px = RANDOM.m_188503_(Math.max(1, w));
            int py = RANDOM.m_188503_(Math.max(1, h));
            int v = RANDOM.m_188503_(255);
            g.m_280509_(px, py, px + 1 + RANDOM.m_188503_(18), py + 1 + RANDOM.m_188503_(2),
                    0xD0000000 | (v << 16) | (v << 8) | v);
        }
    }

    private static void face(GuiGraphics g, int x, int y, int size, float r, float gr, float b) {
        LivingEntity shown = puppet;
        if (shown == null) return;
        // turn the whole puppet to face the viewer, then restore it afterwards
        float bodyO = shown.f_20883_;
        float bodyR = shown.m_146908_();
        float pitch = shown.m_146909_();
        float headO = shown.f_20885_;
        float headR = shown.f_20886_;
        shown.f_20883_ = 180;
        shown.m_146922_(180);
        shown.m_146926_(-8);
        shown.f_20885_ = 180;
        shown.f_20886_ = 180;
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        // -0.13962634 rad is -8 degrees, matching the puppet's -8 pitch.
        Quaternionf camera = new Quaternionf().rotateX(-0.13962634F);
        pose.mul(camera);
        RenderSystem.setShaderColor(r, gr, b, 1);
        try {
            InventoryScreen.m_280432_(g, x, y, size, pose, camera, shown);
        } catch (RuntimeException ignored) {
            // a failed render just skips the face
        } finally {
            // Resetting here keeps the tint from leaking into the rest of the HUD, even when the
            // render throws.
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
        shown.f_20883_ = bodyO;
        shown.m_146922_(bodyR);
        shown.m_146926_(pitch);
        shown.f_20885_ = headO;
        shown.f_20886_ = headR;
    }
}
