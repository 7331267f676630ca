/*
 * Defines one Forge SimpleChannel and the twelve record messages carried on it, each with a write,
 * a static read and a handle method wired up in register. Server code calls static helpers such as
 * dark or jumpscare, which wrap their arguments in a record and hand it to the private to method
 * for delivery to a single player. On arrival, each client handler runs on the main thread and
 * forwards the record's fields to client-side code. The one client-to-server message, View, fills
 * the shared VIEW_DISTANCE map, which sightRange later reads to turn a reported view distance into
 * a block radius. register must run before these messages are sent, since the channel only knows
 * the types added there.
 */
package com.taltanex.core;

import com.taltanex.Taltanex;
import com.taltanex.client.ClientPackets;
import com.taltanex.client.JumpscareClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Packet channel of the mod. Effects are sent server-to-client and executed on the client;
 *  the client only reports its view distance back to the server. */
public final class Net {

    /**
     * Both sides report this string and accept only an exact match, so changing it makes peers
     * holding a different value refuse the channel.
     */
    private static final String VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            Taltanex.id("main"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals);

    /**
     * Never instantiated; every member is static.
     */
    private Net() {}

    /**
     * Discriminator ids follow registration order from 0, so Dark gets 0, View 7 and Face 11.
     * Peers must register the same types in the same order, and inserting a message anywhere but
     * the end shifts every later id.
     */
    public static void register() {
        int id = 0;
        // consumerMainThread runs each handle on the game's main thread rather than the network
        // thread, so handlers can work on game state directly.
        CHANNEL.messageBuilder(Dark.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Dark::write).decoder(Dark::read).consumerMainThread(Dark::handle).add();
        CHANNEL.messageBuilder(Soot.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Soot::write).decoder(Soot::read).consumerMainThread(Soot::handle).add();
        CHANNEL.messageBuilder(Meta.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Meta::write).decoder(Meta::read).consumerMainThread(Meta::handle).add();
        CHANNEL.messageBuilder(NoteLine.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NoteLine::write).decoder(NoteLine::read).consumerMainThread(NoteLine::handle).add();
        CHANNEL.messageBuilder(Chalk.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Chalk::write).decoder(Chalk::read).consumerMainThread(Chalk::handle).add();
        CHANNEL.messageBuilder(Hotbar.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Hotbar::write).decoder(Hotbar::read).consumerMainThread(Hotbar::handle).add();
        CHANNEL.messageBuilder(WayHome.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WayHome::write).decoder(WayHome::read).consumerMainThread(WayHome::handle).add();

        // The only PLAY_TO_SERVER registration, so its handler runs on the server with the sending
        // player in the context.
        CHANNEL.messageBuilder(View.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(View::write).decoder(View::read).consumerMainThread(View::handle).add();

        CHANNEL.messageBuilder(Book.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Book::write).decoder(Book::read).consumerMainThread(Book::handle).add();
        CHANNEL.messageBuilder(Seals.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Seals::write).decoder(Seals::read).consumerMainThread(Seals::handle).add();
        CHANNEL.messageBuilder(Scare.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Scare::write).decoder(Scare::read).consumerMainThread(Scare::handle).add();
        CHANNEL.messageBuilder(Face.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Face::write).decoder(Face::read).consumerMainThread(Face::handle).add();
    }

    /** Start a jumpscare on a client. */
    public static void jumpscare(ServerPlayer p, java.lang.String type, int entity, int ticks, boolean kill) {
        to(p, new Face(type, entity, ticks, kill));
    }

    /**
     * Its fields are written in the same order that read consumes them: the type string, then
     * entity, ticks and the kill flag.
     */
    public record Face(java.lang.String type, int entity, int ticks, boolean kill) {
        /**
         * The string limit of 64 also appears in read, and changing one without the other makes
         * the two ends disagree.
         */
        void write(FriendlyByteBuf buf) { buf.m_130072_(type, 64); buf.m_130130_(entity); buf.m_130130_(ticks); buf.writeBoolean(kill); }
        static Face read(FriendlyByteBuf buf) { return new Face(buf.m_130136_(64), buf.m_130242_(), buf.m_130242_(), buf.readBoolean()); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            // The nested supplier defers any reference to client classes until the CLIENT dist
            // check passes, so JumpscareClient is not loaded on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JumpscareClient.start(type, entity, ticks, kill));
        }
    }

    /**
     * Always sends kind 0, although the record itself can carry any kind.
     */
    public static void scare(ServerPlayer p) { to(p, new Scare(0)); }
    public record Scare(int kind) {
        void write(FriendlyByteBuf buf) { buf.m_130130_(kind); }
        static Scare read(FriendlyByteBuf buf) { return new Scare(buf.m_130242_()); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.scare(kind));
        }
    }

    public static void book(ServerPlayer p, int kind, java.util.List<java.lang.String> lines) {
        to(p, new Book(kind, lines));
    }

    public static void seals(ServerPlayer p, long[] sealed, long[] cracked) {
        to(p, new Seals(sealed, cracked));
    }

    public record Book(int kind, java.util.List<java.lang.String> lines) {
        void write(FriendlyByteBuf buf) {
            // The list size goes first so that read knows how many strings follow.
            buf.m_130130_(kind); buf.m_130130_(lines.size());
            // Each line is cut to its first 2048 characters before writing, so a long line is
            // truncated instead of exceeding the 2048 limit that read also uses.
            for (java.lang.String s : lines) buf.m_130072_(s.length() > 2048 ? s.substring(0, 2048) : s, 2048);
        }
        static Book read(FriendlyByteBuf buf) {
            // An empty list arrives as n = 0 and yields an empty ArrayList.
            int kind = buf.m_130242_(); int n = buf.m_130242_();
            java.util.List<java.lang.String> l = new java.util.ArrayList<>();
            for (int i = 0; i < n; i++) l.add(buf.m_130136_(2048));
            return new Book(kind, l);
        }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.book(kind, lines));
        }
    }

    public record Seals(long[] sealed, long[] cracked) {
        /**
         * Sealed goes first, then cracked, and read takes them back in that same order.
         */
        void write(FriendlyByteBuf buf) { buf.m_130091_(sealed); buf.m_130091_(cracked); }
        static Seals read(FriendlyByteBuf buf) {
            return new Seals(buf.m_130105_(new long[0]), buf.m_130105_(new long[0]));
        }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.seals(sealed, cracked));
        }
    }

    public static void dark(ServerPlayer p, int phase, int variant) {
        to(p, new Dark(phase, variant));
    }

    public static void soot(ServerPlayer p, int ticks) { to(p, new Soot(ticks)); }

    public static void metaState(ServerPlayer p, boolean performing, int observations) {
        to(p, new Meta(performing, observations));
    }

    public static void notesLine(ServerPlayer p, java.lang.String line) { to(p, new NoteLine(line)); }

    public static void chalk(ServerPlayer p, long[] outlines, long[] footprints) {
        to(p, new Chalk(outlines, footprints));
    }

    public static void hotbar(ServerPlayer p, java.util.List<net.minecraft.world.item.ItemStack> items, int ticks) {
        to(p, new Hotbar(items, ticks));
    }

    public static void wayHome(ServerPlayer p, net.minecraft.core.BlockPos pos, boolean active) {
        to(p, new WayHome(pos, active));
    }

    /**
     * Runs on the client, which may send any value, because clamping happens only when the server
     * handles the message.
     */
    public static void viewDistance(int chunks) { CHANNEL.sendToServer(new View(chunks)); }

    private static void to(ServerPlayer p, Object msg) {
        // Targets exactly one player, and every server-to-client helper above routes through here.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
    }

    public record Dark(int phase, int variant) {
        void write(FriendlyByteBuf buf) { buf.m_130130_(phase); buf.m_130130_(variant); }
        static Dark read(FriendlyByteBuf buf) { return new Dark(buf.m_130242_(), buf.m_130242_()); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.dark(phase, variant));
        }
    }

    public record Soot(int ticks) {
        void write(FriendlyByteBuf buf) { buf.m_130130_(ticks); }
        static Soot read(FriendlyByteBuf buf) { return new Soot(buf.m_130242_()); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.soot(ticks));
        }
    }

    public record Meta(boolean performing, int observations) {
        /**
         * The boolean precedes the count on the wire, matching the order in read.
         */
        void write(FriendlyByteBuf buf) { buf.writeBoolean(performing); buf.m_130130_(observations); }
        static Meta read(FriendlyByteBuf buf) { return new Meta(buf.readBoolean(), buf.m_130242_()); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.meta(performing, observations));
        }
    }

    public record NoteLine(java.lang.String line) {
        /**
         * Both ends use the same 1024 limit for the note line.
         */
        void write(FriendlyByteBuf buf) { buf.m_130072_(line, 1024); }
        static NoteLine read(FriendlyByteBuf buf) { return new NoteLine(buf.m_130136_(1024)); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.noteLine(line));
        }
    }

    public record Chalk(long[] outlines, long[] footprints) {
        /**
         * Same layout as Seals: outlines first, then footprints.
         */
        void write(FriendlyByteBuf buf) { buf.m_130091_(outlines); buf.m_130091_(footprints); }
        static Chalk read(FriendlyByteBuf buf) {
            return new Chalk(buf.m_130105_(new long[0]), buf.m_130105_(new long[0]));
        }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.chalk(outlines, footprints));
        }
    }

    public record Hotbar(java.util.List<net.minecraft.world.item.ItemStack> items, int ticks) {
        void write(FriendlyByteBuf buf) {
            // The layout is count, then each stack, then ticks, so read must take all n stacks
            // before ticks or ticks would be read from the wrong bytes.
            buf.m_130130_(items.size());
            for (net.minecraft.world.item.ItemStack s : items) buf.m_130055_(s);
            buf.m_130130_(ticks);
        }
        static Hotbar read(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            java.util.List<net.minecraft.world.item.ItemStack> l = new java.util.ArrayList<>();
            for (int i = 0; i < n; i++) l.add(buf.m_130267_());
            return new Hotbar(l, buf.m_130242_());
        }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.hotbar(items, ticks));
        }
    }

    public record WayHome(net.minecraft.core.BlockPos pos, boolean active) {
        /**
         * The position precedes the flag, matching read.
         */
        void write(FriendlyByteBuf buf) { buf.m_130064_(pos); buf.writeBoolean(active); }
        static WayHome read(FriendlyByteBuf buf) { return new WayHome(buf.m_130135_(), buf.readBoolean()); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.wayHome(pos, active));
        }
    }

    // ---- client -> server -------------------------------------------------
    /** Each player's reported view distance in chunks, clamped to 2..32. Used by sightRange. */
    public static final java.util.Map<java.util.UUID, Integer> VIEW_DISTANCE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Carries the client's view distance in chunks, and its handler is the only writer of
     * VIEW_DISTANCE.
     */
    public record View(int chunks) {
        void write(FriendlyByteBuf buf) { buf.m_130130_(chunks); }
        static View read(FriendlyByteBuf buf) { return new View(buf.m_130242_()); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            // The sender is the player that sent the message to the server, and when it is null
            // nothing is stored.
            net.minecraft.server.level.ServerPlayer p = ctx.get().getSender();
            // Clamps the value to 2..32, so a report of 40 stores 32 and a report of 0 or less
            // stores 2. It is keyed by the player's UUID, and a later report overwrites an earlier
            // one.
            if (p != null) VIEW_DISTANCE.put(p.m_20148_(), Math.max(2, Math.min(32, chunks)));
        }
    }

    /** Block radius for this player: the smaller of view and simulation distance in chunks,
     *  minus one chunk, and never less than 24 blocks. */
    public static int sightRange(net.minecraft.server.level.ServerPlayer p) {
        // A player who never reported falls back to 8 chunks.
        int view = VIEW_DISTANCE.getOrDefault(p.m_20148_(), 8);
        // This bound comes from the player's server, and whenever it is smaller than the reported
        // view it limits the range instead.
        int sim = p.f_8924_.m_6846_().m_184213_();
        // For example, view 8 and a bound of 12 give min 8, and 8 * 16 - 16 = 112 blocks; a view
        // of 2 gives 16, which the floor raises to 24.
        return Math.max(24, Math.min(view, sim) * 16 - 16);
    }

}
