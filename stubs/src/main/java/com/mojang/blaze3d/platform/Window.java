// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.Window): the game is not served here; written from the mod's calls.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width, height;
    private String title;
    private double guiScale = 2;

    public Window(int width, int height, String title) { this.width = width; this.height = height; this.title = title; }

    public void m_85422_(String title) {
        // Prints a [title-bar] line on change; the game sets the real window title.
        if (!title.equals(this.title)) System.out.println("[title-bar] " + title);
        this.title = title;
    }
    public String title() { return title; }
    public int m_85441_() { return width; }
    public int m_85442_() { return height; }
    public int m_85445_() { return (int) Math.ceil(width / guiScale); }
    public int m_85446_() { return (int) Math.ceil(height / guiScale); }
    public void resize(int w, int h) { width = w; height = h; }
}
