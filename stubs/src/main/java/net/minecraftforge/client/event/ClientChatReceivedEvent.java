// Stand-in for Forge 47 (net.minecraftforge.client.event.ClientChatReceivedEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.event;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ClientChatReceivedEvent extends Event {
    private Component message;
    private final UUID sender;

    public ClientChatReceivedEvent(Component message, UUID sender) { this.message = message; this.sender = sender; }

    public Component getMessage() { return message; }
    public void setMessage(Component m) { message = m; }
    public UUID getSender() { return sender; }
    /**
     * Always false in this base class, whereas Forge tests whether the sender is the nil UUID.
     */
    public boolean isSystem() { return false; }

    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) { super(message, new UUID(0L, 0L)); this.overlay = overlay; }

        public boolean isOverlay() { return overlay; }
        @Override public boolean isSystem() { return true; }
    }
}
