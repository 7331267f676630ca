// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.ClientPacketListener): the game is not served here; written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.util.RandomSource;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

/** The client's side of the connection: the player list and incoming chat (the wire itself is not kept). */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final Set<PlayerInfo> listedPlayers = new LinkedHashSet<>();

    public ClientPacketListener(Minecraft mc) { this.minecraft = mc; }

    public PlayerInfo m_104949_(UUID id) { return playerInfoMap.get(id); }
    public Collection<PlayerInfo> m_246170_() { return listedPlayers; }

    /** A player joined the tab list. */
    public PlayerInfo addPlayer(GameProfile profile) {
        // Entries are made with secure chat not enforced; the game passes the flag the server
        // sent.
        PlayerInfo info = playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile, false));
        listedPlayers.add(info);
        return info;
    }
    public void removePlayer(UUID id) { PlayerInfo i = playerInfoMap.remove(id); if (i != null) listedPlayers.remove(i); }

    /** A system message from the server: Forge's event may change or cancel it, then it goes to chat (or the action bar). */
    @Override public void m_213990_(ClientboundSystemChatPacket packet) {
        ClientChatReceivedEvent.System ev = new ClientChatReceivedEvent.System(packet.content(), packet.overlay());
        if (MinecraftForge.EVENT_BUS.post(ev) || ev.getMessage() == null) return;
        if (packet.overlay()) minecraft.f_91065_.m_93063_(ev.getMessage(), false);
        else minecraft.f_91065_.m_93076_().m_93785_(ev.getMessage());
    }

    /** A sound the server plays near this player. */
    @Override public void m_5582_(ClientboundSoundPacket p) {
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(p.m_263229_().m_203334_(), p.m_11913_(), p.m_11920_(), p.m_11921_(),
                RandomSource.m_216335_(p.m_237848_()), p.m_11917_(), p.m_11918_(), p.m_11919_()));
    }
    @Override public void m_6176_(ClientboundStopSoundPacket p) { minecraft.m_91106_().m_120386_(p.m_133002_(), p.m_133003_()); }

    /** A chat message from a player. */
    public void playerChat(UUID sender, Component message) {
        ClientChatReceivedEvent ev = new ClientChatReceivedEvent(message, sender);
        if (MinecraftForge.EVENT_BUS.post(ev) || ev.getMessage() == null) return;
        minecraft.f_91065_.m_93076_().m_93785_(ev.getMessage());
    }
}
