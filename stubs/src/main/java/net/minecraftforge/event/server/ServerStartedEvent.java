// Stand-in for Forge 47 (net.minecraftforge.event.server.ServerStartedEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) { super(server); }
}
