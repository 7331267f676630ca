// Stand-in for Forge 47 (net.minecraftforge.network.simple.SimpleChannel): Forge is not served here; written from the mod's calls.
package net.minecraftforge.network.simple;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A message channel. Each message class is registered with an id, an encoder and a decoder. Sending writes the id and
 * the message into bytes; the receiving side (in this same process) reads the id, decodes a fresh message from the
 * bytes and hands it to that side's handler. The wire itself is not rebuilt.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Registration<?>> byId = new HashMap<>();
    private final Map<Class<?>, Registration<?>> byClass = new HashMap<>();

    /** The server-side player of the client in this process (by default the server's first player). */
    private static Supplier<ServerPlayer> localServerPlayer = SimpleChannel::firstPlayer;
    /** Which server players have their client in this process (by default just that one). */
    private static Predicate<ServerPlayer> localClient = p -> p != null && p == localServerPlayer.get();

    private static ServerPlayer firstPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        return players.isEmpty() ? null : players.get(0);
    }

    private record Registration<M>(int id, Class<M> type, Optional<NetworkDirection> direction,
                                   BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation getName() { return name; }

    /** Both ends of the in-process connection run this same build, so each must accept the channel's version. */
    public boolean isConnectionAccepted() { return clientAccepted.test(version) && serverAccepted.test(version); }

    public static void setLocalConnection(Predicate<ServerPlayer> isLocalClient, Supplier<ServerPlayer> serverSidePlayer) {
        localClient = isLocalClient;
        localServerPlayer = serverSidePlayer;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message id out of range: " + index);
        if (byId.containsKey(index)) throw new IllegalArgumentException("Message id " + index + " used twice on " + name);
        if (byClass.containsKey(messageType)) throw new IllegalArgumentException(messageType + " registered twice on " + name);
        Registration<M> r = new Registration<>(index, messageType, direction, encoder, decoder, messageConsumer);
        byId.put(index, r);
        byClass.put(messageType, r);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.of(direction));
    }

    /** Client to server: delivered to the server side as sent by the local client's player. */
    public <M> void sendToServer(M message) {
        // Forge sends this to whatever server the client joined; this stub reaches only one in
        // this process.
        ServerPlayer sender = localServerPlayer.get();
        if (sender == null) return;                    // no server in this process to receive it
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer p : target.players()) {
            // Forge sends to every target player; this stub delivers only to the in-process client
            // and drops the rest.
            if (FMLEnvironment.dist != Dist.CLIENT || !localClient.test(p)) continue;   // no client here to receive it
            deliver(message, target.getDirection(), null);
        }
    }

    /** Encodes the message to bytes, decodes a new one from them and runs the receiving side's handler. */
    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        // Forge checks versions once at connection and disconnects; this stub drops each message
        // silently.
        if (!isConnectionAccepted()) return;
        Registration<M> out = (Registration<M>) byClass.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(encode(out, message).array());   // only the bytes cross over
        int id = buf.m_130242_();
        Registration<Object> in = (Registration<Object>) byId.get(id);
        if (in == null) throw new IllegalStateException("Received unknown message id " + id + " on " + name);
        if (in.direction().isPresent() && in.direction().get() != direction)
            throw new IllegalStateException("Message " + in.type().getSimpleName() + " received going the wrong way: " + direction);
        Object decoded = in.decoder().apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        // The handler runs at once on the sending thread; Forge runs it on the receiving network
        // thread.
        in.handler().accept(decoded, () -> ctx);
    }

    private <M> FriendlyByteBuf encode(Registration<M> r, M message) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(r.id());
        r.encoder().accept(message, buf);
        return buf;
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        /** Handler run on the main thread. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (m, ctx) -> ctx.get().enqueueWork(() -> handler.accept(m, ctx));
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || consumer == null)
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            channel.registerMessage(id, type, encoder, decoder, consumer, direction);
        }
    }
}
