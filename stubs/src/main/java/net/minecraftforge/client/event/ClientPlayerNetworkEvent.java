// Stand-in for Forge 47 (net.minecraftforge.client.event.ClientPlayerNetworkEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    private final MultiPlayerGameMode multiPlayerGameMode;
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(MultiPlayerGameMode gameMode, LocalPlayer player) { this.multiPlayerGameMode = gameMode; this.player = player; }

    public LocalPlayer getPlayer() { return player; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode gm, LocalPlayer p) { super(gm, p); }
    }
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode gm, LocalPlayer p) { super(gm, p); }
    }
    public static class Clone extends ClientPlayerNetworkEvent {
        /**
         * The old player is stored but has no getter here, unlike Forge's Clone, which offers
         * getOldPlayer and getNewPlayer.
         */
        private final LocalPlayer oldPlayer;
        public Clone(MultiPlayerGameMode gm, LocalPlayer oldPlayer, LocalPlayer newPlayer) { super(gm, newPlayer); this.oldPlayer = oldPlayer; }
    }
}
