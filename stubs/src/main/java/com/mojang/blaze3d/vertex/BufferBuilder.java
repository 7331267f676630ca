// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.BufferBuilder): the game is not served here; written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Keeps the vertices it is given (position and colour); nothing is uploaded. */
public class BufferBuilder implements VertexConsumer {
    public record Vertex(double x, double y, double z, int color) {}

    public static final class RenderedBuffer {
        private final List<Vertex> vertices;
        private final VertexFormat.Mode mode;
        RenderedBuffer(List<Vertex> v, VertexFormat.Mode mode) { this.vertices = v; this.mode = mode; }
        public List<Vertex> vertices() { return vertices; }
        public VertexFormat.Mode mode() { return mode; }
        public void m_231200_() { vertices.clear(); }
    }

    private List<Vertex> vertices = new ArrayList<>();
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private double x, y, z;
    private int color = -1;

    /**
     * Capacity is ignored; vertices go to a growing list, not a native buffer.
     */
    public BufferBuilder(int capacity) {}

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; this.format = format; building = true; vertices = new ArrayList<>(); }
    public boolean m_85732_() { return building; }
    public RenderedBuffer m_231175_() { building = false; RenderedBuffer r = new RenderedBuffer(vertices, mode); vertices = new ArrayList<>(); return r; }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { color = a << 24 | r << 16 | g << 8 | b; return this; }
    /**
     * This and the next three drop their values here; the game writes texture, overlay, light and
     * normal data.
     */
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices.add(new Vertex(x, y, z, color)); color = -1; }
}
