// Stand-in for Minecraft 1.20.1 (net.minecraft.client.resources.DefaultPlayerSkin): the game is not served here; written from the mod's calls.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");

    public static ResourceLocation m_118626_() { return STEVE; }
    /**
     * Only Steve or Alex here; the game picks among more default skins.
     */
    public static ResourceLocation m_118627_(UUID id) { return isSlim(id) ? ALEX : STEVE; }
    public static String m_118629_(UUID id) { return isSlim(id) ? "slim" : "default"; }
    private static boolean isSlim(UUID id) { return (id.hashCode() & 1) == 1; }
}
