package com.taltanex.dread.client;

import com.taltanex.Taltanex;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.RandomSource;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Screen layers for overlay painters. Registering a painter says which layer it belongs to and
 * gives a z for ordering within it.
 *
 * <p>A painter that throws while painting is switched off for the rest of the session.
 */
public final class DreadLayers {
  public enum Layer {
    UNDER,
    HUD,
    /** Still drawn while the GUI is hidden. */
    TOP
  }

  /** Painter callback. */
  public interface Painter {
    void paint(GuiGraphics g, float partial, int w, int h);
  }

  private record Entry(int z, Painter p) {}

  private static final Map<Layer, List<Entry>> LAYERS = new EnumMap<>(Layer.class);
  /**
   * Entries stay for the rest of the session and are never cleared by a reset.
   */
  private static final Set<Painter> BROKEN = new HashSet<>();
  // Reseeded on every draw from the world time, so the grain only changes every few ticks.
  private static final RandomSource GRAIN = RandomSource.m_216327_();

  static {
    for (Layer l : Layer.values()) LAYERS.put(l, new ArrayList<>());
  }

  private DreadLayers() {}

  /**
   * This registers a painter, then orders it within its layer by z, higher on top. Stable across
   * identical z, in registration order.
   */
  public static synchronized void add(Layer layer, int z, Painter p) {
    // Builds a sorted copy and swaps it in, so render never sees a list half-sorted.
    List<Entry> l = new ArrayList<>(LAYERS.get(layer));
    l.add(new Entry(z, p));
    // List.sort is stable, so equal z keep registration order, and the list is painted low to
    // high.
    l.sort((a, b) -> Integer.compare(a.z, b.z));
    LAYERS.put(layer, l);
  }

  /** Paints one layer, if there is a world and the layer is not hidden with the GUI. */
  public static void render(
      Layer layer,
      ForgeGui gui,
      GuiGraphics g,
      float partial,
      int w,
      int h) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    // Hidden GUI suppresses every layer except TOP.
    if (layer != Layer.TOP && mc.f_91066_.f_92062_) return;
    for (Entry e : LAYERS.get(layer)) {
      if (BROKEN.contains(e.p)) continue;
      try {
        e.p.paint(g, partial, w, h);
      } catch (RuntimeException ex) {
        BROKEN.add(e.p);
        Taltanex.LOGGER.warn(
            "Dread: a {} painter failed and was switched off", layer, ex);
      }
    }
  }

  /**
   * A faint static field: a tint wash in {@code rgb} plus sparse grain. {@code alpha} is clamped
   * to 0..0.2. The grain advances only with the world time.
   */
  public static void calmStatic(
      GuiGraphics g, int w, int h, int rgb, float alpha) {
    Minecraft mc = Minecraft.m_91087_();
    // For example an alpha of 0.1 gives shade 25; anything above 0.2 gives 51.
    int shade = (int) (Math.min(0.2f, Math.max(0f, alpha)) * 255f);
    // Tint wash first.
    g.m_280509_(0, 0, w, h, (shade << 24) | (rgb & 0xFFFFFF));

    // Grain: about one cell in four gets a grey square at half the wash's alpha.
    long step = (mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_()) / 7L;
    // The same step always gives the same seed, so the grain holds still for seven ticks at a
    // time.
    GRAIN.m_188584_(step * 341873128712L);
    // Cells are at least 8 pixels, growing past that on screens wider or taller than 640.
    int cell = Math.max(8, Math.max(w, h) / 80);
    // At least 1, so grain is never fully transparent while this is called.
    int grainAlpha = Math.max(1, shade / 2);
    for (int y = 0; y < h; y += cell) {
      for (int x = 0; x < w; x += cell) {
        if (GRAIN.m_188503_(4) == 0) {
          // Grey levels from 40 to 159.
          int value = 40 + GRAIN.m_188503_(120);
          g.m_280509_(
              x,
              y,
              x + cell,
              y + cell,
              (grainAlpha << 24) | (value << 16) | (value << 8) | value);
        }
      }
    }
  }
}
