// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.BufferUploader): the game is not served here; written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static int drawn;

    /** Draws nothing; prints what would be drawn (only the mod's own immediate draws come here). */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        drawn += buffer.vertices().size();
        System.out.println("[upload] " + buffer.vertices().size() + " vertices, " + com.mojang.blaze3d.systems.RenderSystem.state());
    }
}
