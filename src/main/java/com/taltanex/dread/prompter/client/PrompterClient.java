package com.taltanex.dread.prompter.client;

import com.taltanex.Taltanex;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadCues;
import com.taltanex.dread.client.DreadLayers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The prompter's delivery on the cues channel ({@link DreadCues}): it receives the script's
 * cues, gates them against the player's settings, schedules them by ticks, and hands each
 * line to the surface that fits it — the chat, the captions, or the title card.
 *
 * <p>A missing sound is skipped, and a delayed line that fails is logged rather than
 * crashing the game.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PrompterClient {
    // delivery styles
    static final int CHAT = 0, CAPTION = 1, TITLE = 2;

    private static final RandomSource RNG = RandomSource.m_216327_();

    private static final class Pending {
        int ticks;
        final Runnable run;
        Pending(int ticks, Runnable run) { this.ticks = ticks; this.run = run; }
    }

    private static final List<Pending> PENDING = new ArrayList<>();

    private PrompterClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        DreadCues.on("prompter.line", PrompterClient::line);
        DreadCues.on("prompter.echo", (a, t) -> {
            if (DreadClient.allowed("prompter.chatEcho"))
                later(arg(a, 0), () -> ChatVoice.echo(t, arg(a, 1) >= 1));
        });
        DreadCues.on("prompter.previously", PrompterClient::previously);
        DreadCues.on("prompter.paper", (a, t) -> Paperwork.handle(arg(a, 0), arg(a, 1), t));
        DreadCues.on("prompter.behind", (a, t) -> {
            if (DreadClient.allowed("prompter.captions")) later(arg(a, 0), PrompterClient::behind);
        });
        // the title card draws above the captions
        DreadLayers.add(DreadLayers.Layer.HUD, 30, Captions::paint);
        DreadLayers.add(DreadLayers.Layer.HUD, 31, TitleCard::paint);
        DreadClient.onTick(PrompterClient::tick);
        DreadClient.onReset(PrompterClient::reset);
    }

    private static void line(float[] a, String t) {
        if (t == null || t.isEmpty()) return;
        // The -1 limit keeps trailing empty args, so the number of format args matches what was
        // sent.
        var parts = t.split("\\|", -1); // key|arg|arg…
        var style = arg(a, 0);
        var c = build(parts[0], parts, 1);
        later(arg(a, 1), () -> deliver(style, c));
    }

    private static void previously(float[] a, String t) {
        if (t == null || t.isEmpty()) return;
        var lines = t.split("\\|");
        // Read now, not when the line is due, so the card and its captions come from the same
        // setting.
        var card = DreadClient.allowed("prompter.captions");
        later(arg(a, 0), () -> {
            if (card) deliver(TITLE, Component.m_237115_(lines[0]));
            for (var i = 1; i < lines.length; i++) {
                var parts = lines[i].split("~", -1);
                var c = build(parts[0], parts, 1);
                // With the card all captions are queued at 70 ticks and then typed one after
                // another by Captions; without it they are spaced 20 ticks apart.
                later(card ? 70 : 20 * i, () -> deliver(CAPTION, c)); // after the card's hold
            }
        });
    }

    static Component build(String key, String[] parts, int from) {
        var mc = Minecraft.m_91087_();
        var self = mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : null;
        // Only an exact match of the player's name is swapped.
        var hideName = !DreadClient.allowed("prompter.useName"); // with names off, the player's own name reads as "you"
        // a line that addresses the player switches to the `key.you` translation when it exists
        var you = false;
        // Clamped to 0 so a from past the end gives no args instead of a negative array size.
        var out = new Object[Math.max(0, parts.length - from)];
        for (var i = from; i < parts.length; i++) {
            var a = parts[i];
            Object o;
            // && binds tighter than ||: "@you" always matches, and the player's own name matches
            // only when hideName is set.
            if (a.equals("@you") || hideName && a.equals(self)) {
                you = true;
                o = Component.m_237115_("dread.prompter.you");
            } else if (a.equals("@taltanex")) {
                o = Component.m_237115_("dread.prompter.taltanex");
            } else if (a.startsWith("#") && a.length() > 1) {
                o = Component.m_237115_(a.substring(1)); // i18n: a translated part
            } else {
                o = a;
            }
            out[i - from] = o;
        }
        // Falls back to the plain key when no .you translation exists, so the line is never shown
        // as a raw key.
        var k = you && Language.m_128107_().m_6722_(key + ".you") ? key + ".you" : key;
        return Component.m_237110_(k, out);
    }

    static void deliver(int style, Component c) {
        var chat = DreadClient.allowed("prompter.chatVoice");
        var cap = DreadClient.allowed("prompter.captions");
        // a surface that is switched off falls back to the other one; with both off the line is dropped
        if ((style == CHAT && chat) || (style != CHAT && !cap && chat)) ChatVoice.say(c);
        else if (style == TITLE && cap) TitleCard.show(c);
        else if (cap) Captions.queue(c);
    }

    /** Run {@code r} after {@code ticks} game ticks (0 or less: immediately). */
    static void later(int ticks, Runnable r) {
        if (ticks <= 0) r.run();
        else if (PENDING.size() < 32) PENDING.add(new Pending(ticks, r)); // bounded: extra lines are dropped
    }

    private static void tick() {
        if (!PENDING.isEmpty()) {
            // Due runnables are collected first and run after the loop, so one that calls later()
            // cannot change PENDING while it is being iterated.
            var due = new ArrayList<Runnable>();
            for (var it = PENDING.iterator(); it.hasNext(); ) {
                var p = it.next();
                // Each entry counts down once per tick; ticks = 3 runs on the third tick after it
                // was queued.
                if (--p.ticks <= 0) { due.add(p.run); it.remove(); }
            }
            for (var r : due) {
                try { r.run(); }
                catch (RuntimeException ex) { // a failing line is logged, never a crash
                    Taltanex.LOGGER.warn("Prompter: a line failed", ex);
                }
            }
        }
        Captions.tick();
        TitleCard.tick();
    }

    private static void reset() {
        PENDING.clear();
        Captions.clear();
        TitleCard.clear();
    }

    static int arg(float[] a, int i) {
        // Missing args read as 0, so a short array means "now" and the CHAT style.
        return a == null || i >= a.length ? 0 : Math.round(a[i]);
    }

    /* ── sounds ──────── */

    /** A UI sound by name, skipped if it isn't registered. */
    static void ui(String name, float pitch, float volume) {
        var ev = sound(name);
        if (ev != null)
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, volume));
    }

    /** A quiet whisper, relative to the listener and a little to one side. */
    static void whisper(float volume) {
        var ev = sound("dread.prompter.whisper");
        if (ev == null) return;
        var side = RNG.m_188499_() ? 0.7 : -0.7; // a little off-centre
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(
                ev.m_11660_(), SoundSource.AMBIENT, volume,
                0.95f + RNG.m_188501_() * 0.1f, RNG, false, 0,
                SoundInstance.Attenuation.LINEAR, side, 0.0, 0.3, true));
    }

    /** A whisper placed in the world 2.5 blocks behind the player's eyes. */
    private static void behind() {
        var mc = Minecraft.m_91087_();
        var ev = sound("dread.prompter.whisper");
        if (ev == null || mc.f_91074_ == null) return;
        var look = mc.f_91074_.m_20154_();
        var flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (flat.m_82556_() < 1.0E-4) flat = new Vec3(0, 0, 1); // looking straight up or down: any way is behind
        // Eye position minus the flat look vector scaled to 2.5, so the sound stays level with the
        // eyes.
        var at = mc.f_91074_.m_146892_().m_82546_(flat.m_82541_().m_82490_(2.5));
        mc.m_91106_().m_120367_(new SimpleSoundInstance(
                ev, SoundSource.AMBIENT, 0.55f, 0.85f, RNG, at.f_82479_, at.f_82480_, at.f_82481_));
    }

    /** A registered custom sound, or {@code null} if it isn't registered. */
    private static @org.jetbrains.annotations.Nullable SoundEvent sound(String name) {
        try { return DreadSounds.get(name); }
        catch (RuntimeException missing) { return null; }
    }
}
