// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.systems.RenderSystem): the game is not served here; written from the mod's calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static boolean blend, depthTest = true, cull = true, depthMask = true;
    private static ShaderInstance shader;
    private static final ResourceLocation[] shaderTextures = new ResourceLocation[12];

    public static void setShaderColor(float r, float g, float b, float a) { shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a; }
    public static void setShader(Supplier<ShaderInstance> s) { shader = s.get(); }
    public static void setShaderTexture(int unit, ResourceLocation tex) { shaderTextures[unit] = tex; }
    /**
     * The GL id is ignored here, so state() never reports it; the game binds it to that unit.
     */
    public static void setShaderTexture(int unit, int glId) {}
    public static void defaultBlendFunc() {}
    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor s, com.mojang.blaze3d.platform.GlStateManager.DestFactor d,
                                         com.mojang.blaze3d.platform.GlStateManager.SourceFactor sa, com.mojang.blaze3d.platform.GlStateManager.DestFactor da) {}
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void depthMask(boolean m) { depthMask = m; }
    /**
     * Checks nothing here; the game throws when called off the render thread.
     */
    public static void assertOnRenderThread() {}
    /** The state a draw would use now (shader, its first texture, colour alpha), for the stand-in's draw line. */
    public static String state() {
        return "shader " + shader + (shaderTextures[0] != null && shader != null && shader.toString().contains("tex") ? ", texture " + shaderTextures[0] : "")
                + String.format(java.util.Locale.ROOT, ", alpha %.2f", shaderColor[3]);
    }
}
