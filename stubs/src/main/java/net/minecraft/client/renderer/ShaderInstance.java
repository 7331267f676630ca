// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.ShaderInstance): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    private final String name;

    public ShaderInstance(String name) { this.name = name; }
    @Override public String toString() { return name; }

    @Override public void close() {}
}
