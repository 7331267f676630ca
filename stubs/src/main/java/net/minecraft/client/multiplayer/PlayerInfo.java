// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.PlayerInfo): the game is not served here; written from the mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

/** One tab-list entry: profile, game mode, latency and display name; skins are the default ones. */
public class PlayerInfo {
    private final GameProfile profile;
    private final boolean enforcesSecureChat;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) { this.profile = profile; this.enforcesSecureChat = enforcesSecureChat; }

    public GameProfile m_105312_() { return profile; }
    public GameType m_105325_() { return gameMode; }
    protected void m_105317_(GameType mode) { gameMode = mode; }
    public int m_105330_() { return latency; }
    protected void m_105313_(int ms) { latency = ms; }
    public Component m_105342_() { return tabListDisplayName; }
    public void m_105323_(Component name) { tabListDisplayName = name; }
    public ResourceLocation m_105337_() { return DefaultPlayerSkin.m_118627_(profile.getId()); }
    public String m_105336_() { return DefaultPlayerSkin.m_118629_(profile.getId()); }
    public ResourceLocation m_105338_() { return null; }
    public ResourceLocation m_105339_() { return null; }
}
