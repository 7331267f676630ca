// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player.LocalPlayer): the game is not served here; written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** The client's own player: reads movement from the keyboard input. */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    public final ClientPacketListener f_108617_;
    public Input f_108618_;

    public LocalPlayer(Minecraft mc, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = mc;
        this.f_108617_ = connection;
    }

    /** Asks the server to respawn this player (the launcher sets how the integrated server does it). */
    public static Runnable respawnHandler;

    /**
     * Does nothing while no handler is set; the game always sends its respawn request to the
     * server.
     */
    public void m_7583_() { if (respawnHandler != null) respawnHandler.run(); }

    /** The client's own movement: the speed attribute and the input's impulses drive the player (as Player.aiStep and serverAiStep do), then it moves. */
    @Override public void m_8107_() {
        m_7910_((float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_));
        if (f_108618_ != null) { f_20900_ = f_108618_.f_108566_; f_20902_ = f_108618_.f_108567_; }
        super.m_8107_();
    }
}
