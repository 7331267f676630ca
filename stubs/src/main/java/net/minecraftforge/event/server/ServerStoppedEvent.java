// Stand-in for Forge 47 (net.minecraftforge.event.server.ServerStoppedEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
