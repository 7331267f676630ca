package com.taltanex.dread.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

/** One shared render buffer for effect overlays, so the common path allocates nothing. */
public final class DrawBuffer {
  /**
   * Sized at 8192 to start; every overlay draw reuses this one builder, so callers must finish or
   * abandon before the next begin.
   */
  private static final BufferBuilder BUFFER = new BufferBuilder(8192);

  private DrawBuffer() {}

  public static BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
    // Clears any draw a previous caller left half-built, so a begin never fails because the
    // builder is still building.
    abandon();
    BUFFER.m_166779_(mode, format);
    return BUFFER;
  }

  /** Discards any unfinished vertices, leaving the builder ready for the next begin. */
  public static void abandon() {
    // Only a builder that is mid-draw has vertices to discard.
    if (!BUFFER.m_85732_()) return;
    try {
      BUFFER.m_231175_().m_231200_();
    } catch (RuntimeException ignored) {
      // Nothing left worth keeping from a half-built draw.
    }
  }
}
