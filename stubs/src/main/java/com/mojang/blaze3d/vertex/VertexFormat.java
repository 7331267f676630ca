// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexFormat): the game is not served here; written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);
        public final int f_166946_;
        Mode(int n) { f_166946_ = n; }
    }

    private final String name;
    /**
     * Holds only a name, no elements, and toString gives that name.
     */
    public VertexFormat(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
