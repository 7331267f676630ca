// Stand-in for Forge 47 (net.minecraftforge.event.server.ServerAboutToStartEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) { super(server); }
}
