package com.taltanex.dread.signal.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;

/**
 * Shakes the hotbar, health, food and crosshair by a few pixels: for as long as a beat asked, plus rare
 * short ambient shakes in COLLAPSE.
 *
 * <p>Each part is moved by pushing the pose before it renders and popping it after.</p>
 *
 * <p>From TERROR the crosshair leans toward the nearest of the mod's entities. COLLAPSE also now and then
 * covers one heart for a second.</p>
 */
final class HudJitter {
    /** Hard ceiling on an arranged shake, in ticks. */
    static final int CAP = 200;

    /** Vanilla's GUI icon sheet, for the heart. */
    private static final ResourceLocation ICONS = new ResourceLocation("textures/gui/icons.png");
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static final VanillaGuiOverlay[] PARTS = {
            VanillaGuiOverlay.HOTBAR,
            VanillaGuiOverlay.PLAYER_HEALTH,
            VanillaGuiOverlay.FOOD_LEVEL,
            VanillaGuiOverlay.CROSSHAIR,
    };

    /**
     * Per-part offsets, indexed like PARTS.
     */
    private static final int[] OX = new int[PARTS.length];
    private static final int[] OY = new int[PARTS.length];
    /**
     * Tracks which parts pushed a pose, so post pops only what pre pushed.
     */
    private static final boolean[] PUSHED = new boolean[PARTS.length];

    private static int ticks, px, ambient, depth;

    /** Crosshair lean toward the nearest target, eased so it settles rather than lurches. */
    private static float leanX, leanY, leanXO, leanYO;
    private static int leanTarget = -1, heartTicks, heartLeft, heartTop;
    private static long nextHeart;

    private HudJitter() {}

    static void start(int ticks, int px) {
        if (!DreadClient.allowed("signal.hudJitter")) return;
        HudJitter.ticks = Mth.m_14045_(ticks, 10, CAP);
        HudJitter.px = Mth.m_14045_(px, 1, 3);
        reroll(HudJitter.px);
    }

    private static int amplitude() {
        // A directed shake wins; an ambient shake is always 1 pixel.
        return ticks > 0 ? px : ambient > 0 ? 1 : 0;
    }

    private static void reroll(int amp) {
        for (var i = 0; i < OX.length; i++) {
            if (amp <= 0) {
                OX[i] = OY[i] = 0;
            } else {
                // The horizontal offset is never zero while shaking: 1..amp in either direction;
                // the vertical one spans -amp..amp.
                OX[i] = (1 + RANDOM.m_188503_(amp)) * (RANDOM.m_188499_() ? 1 : -1);
                OY[i] = RANDOM.m_188503_(amp * 2 + 1) - amp;
            }
        }
    }

    static void tick() {
        var mc = Minecraft.m_91087_();
        var clock = SignalClient.clock();
        var allowed = DreadClient.allowed("signal.hudJitter");
        var safe = DreadClient.safe();
        var band = DreadClient.band();
        if (!allowed) {
            // disabled: drop everything.
            reset();
            return;
        }
        if (ticks > 0) ticks--;
        if (ambient > 0) ambient--;

        // COLLAPSE adds a rare short shake of its own, only when nothing directed is running.
        if (band == Band.COLLAPSE && ambient == 0 && ticks == 0 && clock % 20 == 0
                && RANDOM.m_188501_() < 0.15f) ambient = safe ? 10 : 6;

        // Re-roll every few ticks, slower when safe; at zero amplitude this clears the offsets.
        var amp = amplitude();
        if (clock % (safe ? 10 : 2) == 0 || amp == 0) reroll(amp);

        leanXO = leanX;
        leanYO = leanY;
        float tx = 0, ty = 0;
        if (band.ordinal() >= Band.TERROR.ordinal() && mc.f_91074_ != null && mc.f_91073_ != null) {
            if (clock % 10 == 0) leanTarget = nearest();
            var target = leanTarget < 0 ? null : mc.f_91073_.m_6815_(leanTarget);
            if (target != null && target.m_6084_() && !target.m_20145_()) {
                var to = target.m_20191_().m_82399_().m_82546_(mc.f_91074_.m_146892_());
                var dist = to.m_82553_();
                // Converts radians to degrees; the 90 offset aligns atan2 with the game's yaw.
                var yaw = (float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * 57.2957763671875) - 90f;
                var pitch = (float) -(Mth.m_14136_(to.f_82480_,
                        Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)) * 57.2957763671875);
                var dy = Mth.m_14177_(yaw - mc.f_91074_.m_146908_());
                var dp = pitch - mc.f_91074_.m_146909_();
                var len = Mth.m_14116_(dy * dy + dp * dp);
                if (len > 0.5f) {
                    // Worked number: at 24 blocks the pull is 6 × 0.5 = 3 pixels for a wide angle;
                    // distance never drops it below 35%.
                    var pull = 6f * Mth.m_14036_(1f - (float) dist / 48f, 0.35f, 1f)
                            * Mth.m_14036_(len / 20f, 0.2f, 1f);
                    tx = dy / len * pull;
                    ty = dp / len * pull;
                }
            } else leanTarget = -1;
        }
        // Eases 8% of the way each tick, so the lean settles over many ticks.
        leanX += (tx - leanX) * 0.08f;
        leanY += (ty - leanY) * 0.08f;

        if (heartTicks > 0) heartTicks--;
        if (band == Band.COLLAPSE) {
            // The first heart comes 2400 to 12000 ticks after entering COLLAPSE, later ones every
            // 12000 to 14400.
            if (nextHeart == 0L) nextHeart = clock + 2400L + RANDOM.m_188503_(9600);
            else if (clock >= nextHeart) {
                heartTicks = 20;
                nextHeart = clock + 12000L + RANDOM.m_188503_(2400);
            }
        }
    }

    /** The id of the nearest living, visible entity of this mod within 48 blocks, or -1. */
    private static int nearest() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return -1;
        var box = mc.f_91074_.m_20191_().m_82400_(48);
        Entity best = null;
        var bd = Double.MAX_VALUE;
        for (var e : mc.f_91073_.m_6249_(mc.f_91074_, box, e -> e.m_6084_() && !e.m_20145_()
                && "taltanex".equals(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135827_()))) {
            var d = e.m_20280_(mc.f_91074_);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best == null ? -1 : best.m_19879_();
    }

    private static int part(RenderGuiOverlayEvent e) {
        var id = e.getOverlay().id();
        for (var i = 0; i < PARTS.length; i++) if (PARTS[i].id().equals(id)) return i;
        return -1;
    }

    static void pre(RenderGuiOverlayEvent.Pre e) {
        var i = part(e);
        // A part already pushed this frame is not pushed again.
        if (i < 0 || PUSHED[i]) return;
        var mc = Minecraft.m_91087_();
        var pt = e.getPartialTick();
        var x = (float) OX[i];
        var y = (float) OY[i];
        if (PARTS[i] == VanillaGuiOverlay.CROSSHAIR) {
            x += Mth.m_14179_(pt, leanXO, leanX);
            y += Mth.m_14179_(pt, leanYO, leanY);
        }
        if (PARTS[i] == VanillaGuiOverlay.PLAYER_HEALTH && mc.f_91065_ instanceof ForgeGui gui) {
            // Placement copies the vanilla health row: 91 pixels left of centre and leftHeight up
            // from the bottom.
            heartLeft = e.getWindow().m_85445_() / 2 - 91;
            heartTop = e.getWindow().m_85446_() - gui.leftHeight;
        }
        // A still part skips push and pop entirely, unless the heart still has to be drawn.
        if (x == 0f && y == 0f && !(PARTS[i] == VanillaGuiOverlay.PLAYER_HEALTH && heartTicks > 0)) return;

        var g = e.getGuiGraphics();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        PUSHED[i] = true;
        // Depth counts unpopped pushes for endFrame.
        depth++;
    }

    static void post(RenderGuiOverlayEvent.Post e) {
        var i = part(e);
        if (i < 0 || !PUSHED[i]) return;
        var g = e.getGuiGraphics();
        // the missed heart is drawn inside the health part's pose.
        if (PARTS[i] == VanillaGuiOverlay.PLAYER_HEALTH && heartTicks > 0) oneShort(g);
        g.m_280168_().m_85849_();
        PUSHED[i] = false;
        depth--;
    }

    /** Pops whatever is still pushed, in case an overlay never got its post. */
    static void endFrame(GuiGraphics g) {
        while (depth > 0) {
            g.m_280168_().m_85849_();
            depth--;
        }
        // Clears flags so next frame's pre can push again.
        Arrays.fill(PUSHED, false);
    }

    /** Covers the last filled heart with the empty heart sprite. */
    private static void oneShort(GuiGraphics g) {
        var mc = Minecraft.m_91087_();
        var p = mc.f_91074_;
        if (p == null || mc.f_91072_ == null || !mc.f_91072_.m_105205_()) return;
        var health = p.m_21223_();
        // skip layouts this simple placement does not match: extra max health, absorption, low health,
        // or the effect that shifts the hearts.
        if (p.m_21233_() > 20 || p.m_6103_() > 0 || health <= 4 || p.m_21023_(MobEffects.f_19605_)) return;
        var shown = Mth.m_14167_(health);
        // Worked number: health 13 shows 13 half-hearts, so the last filled heart is index 6.
        var idx = (shown - 1) / 2;
        // Hardcore worlds use the sprite row 45 down.
        var v = mc.f_91073_ != null && mc.f_91073_.m_6106_().m_5466_() ? 45 : 0;
        var x = heartLeft + idx * 8;
        g.m_280218_(ICONS, x, heartTop, 16, v, 9, 9);
        g.m_280218_(ICONS, x, heartTop, 16, v, 9, 9);
    }

    static void reset() {
        ticks = ambient = 0;
        leanX = leanY = leanXO = leanYO = 0f;
        leanTarget = -1;
        heartTicks = 0;
        reroll(0);
    }
}
