// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player.AbstractClientPlayer): the game is not served here; written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    private PlayerInfo playerInfo;
    public final ClientLevel f_108545_;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts the player at BlockPos.f_121853_ with angle zero, while the game starts it at the
        // level's shared spawn position and angle.
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108545_ = level;
    }

    protected PlayerInfo m_108558_() {
        if (playerInfo == null && Minecraft.m_91087_() != null && Minecraft.m_91087_().m_91403_() != null)
            playerInfo = Minecraft.m_91087_().m_91403_().m_104949_(m_20148_());
        return playerInfo;
    }

    @Override public boolean m_5833_() { PlayerInfo i = m_108558_(); return i != null && i.m_105325_() == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { PlayerInfo i = m_108558_(); return i != null && i.m_105325_() == GameType.CREATIVE; }

    public ResourceLocation m_108560_() { PlayerInfo i = m_108558_(); return i == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : i.m_105337_(); }
    public String m_108564_() { PlayerInfo i = m_108558_(); return i == null ? DefaultPlayerSkin.m_118629_(m_20148_()) : i.m_105336_(); }
    public ResourceLocation m_108561_() { PlayerInfo i = m_108558_(); return i == null ? null : i.m_105338_(); }
    public ResourceLocation m_108563_() { PlayerInfo i = m_108558_(); return i == null ? null : i.m_105339_(); }
}
