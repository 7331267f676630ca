package com.taltanex.dread;

import com.taltanex.Taltanex;
import com.taltanex.dread.client.DreadClientPackets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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

/**
 * The thin Dread transport. Two directions, four messages:
 * <ul>
 *   <li><b>{@link State} (server to client):</b> the player's whole {@link DreadState} snapshot, sent when it changes materially.</li>
 *   <li><b>{@link Cue} (server to client):</b> a one-shot typed cue. The server names a rendered element by id and hands raw
 *       numbers/string; the client decides what they mean.</li>
 *   <li><b>{@link Report} (client to server):</b> a client signal (e.g. {@code phonecall.answer}) routed to a registered
 *       server-side hand, so all game logic stays authoritative.</li>
 *   <li><b>{@link PrefsMsg} (client to server):</b> the player's Dread preferences.</li>
 * </ul>
 * Element payloads stay deliberately small and generically-typed; workstreams read them by well-known index.
 */
public final class DreadNet {

    private static final String VERSION = "1";
    /**
     * Both sides must report the same version string or the channel rejects the connection.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            Taltanex.id("dread"), () -> VERSION, VERSION::equals, VERSION::equals);

    /** Server-side hand for a client report, registered by the workstream that owns the signal. */
    public interface ReportHandler { void handle(ServerPlayer player, float[] args, String text); }

    /**
     * Concurrent because reports are registered during module init and read by handlers.
     */
    private static final Map<String, ReportHandler> REPORTS = new ConcurrentHashMap<>();

    /** Player-reported experience: the meta dial and per-workstream toggles. */
    private record Prefs(int meta, Map<String, Boolean> flags) {}

    /**
     * Held in memory only and cleared on logout, so a player has default prefs until the client
     * reports again.
     */
    private static final Map<UUID, Prefs> PREFS = new ConcurrentHashMap<>();

    /** Hard cap on the float args of one message. */
    private static final int MAX_ARGS = 16;

    private DreadNet() {}

    static void register() {
        // Ids follow registration order, so both sides must register the four messages in this
        // same order.
        int id = 0;
        CHANNEL.messageBuilder(State.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(State::write).decoder(State::read).consumerMainThread(State::handle).add();
        CHANNEL.messageBuilder(Cue.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Cue::write).decoder(Cue::read).consumerMainThread(Cue::handle).add();
        CHANNEL.messageBuilder(Report.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Report::write).decoder(Report::read).consumerMainThread(Report::handle).add();
        CHANNEL.messageBuilder(PrefsMsg.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PrefsMsg::write).decoder(PrefsMsg::read).consumerMainThread(PrefsMsg::handle).add();
    }

    // server API

    /** Sends a one-shot cue {@code element} to {@code player} with numeric {@code args} and no text. */
    public static void cue(final ServerPlayer player, final String element, final float... args) {
        cue(player, element, "", args);
    }

    /** Sends a one-shot cue {@code element} with numeric {@code args} and an optional {@code text} param. */
    public static void cue(final ServerPlayer player, final String element, final String text, final float... args) {
        to(player, new Cue(element, text == null ? "" : text, args == null ? new float[0] : args));
    }

    /** Registers the server-side hand for a client report of {@code element} (e.g. {@code "phonecall.answer"}). */
    public static void onReport(final String element, final ReportHandler handler) {
        REPORTS.put(element, handler);
    }

    // prefs: the player-authored layer on top of the world's gates.

    /** True when {@code clientKey} should flow to {@code player}: on unless the player turned it,
     *  or its workstream's {@code .enabled} switch, off. */
    public static boolean pref(final ServerPlayer player, final String clientKey) {
        var p = PREFS.get(player.m_20148_());
        if (p == null) return true; // no prefs reported yet: allow
        int dot = clientKey.indexOf('.');
        // workstream switch: default ON, off only when explicitly off
        if (dot > 0 && !p.flags.getOrDefault(clientKey.substring(0, dot) + ".enabled", true)) return false;
        // fine toggle: default ON, respected ONLY when explicitly off.
        return p.flags.getOrDefault(clientKey, true);
    }

    /** True ONLY when the player explicitly enabled {@code prefKey}.
     *  Unlike {@link #pref}, an absent choice means OFF. */
    static boolean prefExplicit(final ServerPlayer player, final String prefKey) {
        var p = PREFS.get(player.m_20148_());
        return p != null && p.flags.getOrDefault(prefKey, false);
    }

    public static int metaIntensity(final ServerPlayer player) {
        var p = PREFS.get(player.m_20148_());
        // Without reported prefs the meta dial is 1; reported values are clamped to 0..2.
        return p == null ? 1 : p.meta;
    }

    static void forget(final UUID id) {
        PREFS.remove(id);
    }

    static void state(final ServerPlayer player, final DreadState state) {
        to(player, new State(state.dread, state.act, state.readiness, state.tension, state.day,
                state.flags(), state.threat == null ? 0 : state.threat.f_82479_, state.threat == null ? 0 : state.threat.f_82480_,
                state.threat == null ? 0 : state.threat.f_82481_, state.placeKey));
    }

    private static void to(final ServerPlayer player, final Object msg) {
        // a player without a live connection yet gets nothing; drop the message rather than NPE.
        if (player.f_8906_ != null) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    // client API

    /** Reports {@code element} to the server with numeric {@code args} and an optional {@code text} param. */
    public static void report(final String element, final String text, final float... args) {
        CHANNEL.sendToServer(new Report(element, text == null ? "" : text, args == null ? new float[0] : args));
    }

    /** Reports the player's Dread preferences to the server (meta dial + workstream toggles). */
    public static void prefs(final int meta, final Map<String, Boolean> flags) {
        CHANNEL.sendToServer(new PrefsMsg(meta, flags));
    }

    // wire: a tiny generic float array helper (length + raw floats).

    private static void writeArgs(final FriendlyByteBuf buf, final float[] args) {
        // Extra args beyond 16 are silently dropped on write; the reader rejects any count above
        // 16.
        int n = Math.min(MAX_ARGS, args.length); // hard cap: no big array to blow the handler thread.
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.writeFloat(args[i]);
    }

    private static float[] readArgs(final FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // Throwing rejects a malformed packet before allocating an array sized by the sender.
        if (n < 0 || n > MAX_ARGS) throw new IllegalArgumentException("too many dread args: " + n);
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = buf.readFloat();
        return a;
    }

    // messages

    /** Dread state snapshot, server to client. */
    public record State(float dread, int act, float readiness, float tension, int day, int flags,
                        double tx, double ty, double tz, String placeKey) {

        void write(final FriendlyByteBuf buf) {
            buf.writeFloat(dread);
            // Act is written as one byte, so only values up to 127 survive; the core keeps it in
            // 0..4.
            buf.writeByte(act);
            buf.writeFloat(readiness);
            buf.writeFloat(tension);
            buf.m_130130_(day);
            buf.m_130130_(flags);
            buf.writeDouble(tx);
            buf.writeDouble(ty);
            buf.writeDouble(tz);
            // Place keys longer than 64 chars fail to encode, and the reader uses the same limit.
            buf.m_130072_(placeKey, 64);
        }

        static State read(final FriendlyByteBuf buf) {
            return new State(buf.readFloat(), buf.readByte(), buf.readFloat(), buf.readFloat(), buf.m_130242_(),
                    buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130136_(64));
        }

        void handle(final Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DreadClientPackets
                    .state(dread, act, readiness, tension, day, flags, tx, ty, tz, placeKey));
        }
    }

    /** A one-shot typed cue, server to client: element id + a text param + direct numeric args. */
    public record Cue(String id, String text, float[] args) {

        void write(final FriendlyByteBuf buf) {
            buf.m_130072_(id, 64);
            buf.m_130072_(text, 8192); // text params: generous cap
            DreadNet.writeArgs(buf, args);
        }

        static Cue read(final FriendlyByteBuf buf) {
            return new Cue(buf.m_130136_(64), buf.m_130136_(8192), DreadNet.readArgs(buf));
        }

        void handle(final Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DreadClientPackets
                    .cue(id, text, args));
        }
    }

    /** A client signal, client to server, routed to the {@link #onReport registered} handler for {@code id}. */
    public record Report(String id, String text, float[] args) {

        void write(final FriendlyByteBuf buf) {
            buf.m_130072_(id, 64);
            buf.m_130072_(text, 1024); // bounded text
            DreadNet.writeArgs(buf, args);
        }

        static Report read(final FriendlyByteBuf buf) {
            return new Report(buf.m_130136_(64), buf.m_130136_(1024), DreadNet.readArgs(buf));
        }

        void handle(final Supplier<NetworkEvent.Context> ctx) {
            var sender = ctx.get().getSender();
            ReportHandler h = REPORTS.get(id);
            // Reports from no sender or for an unregistered id are dropped silently.
            if (sender == null || h == null) return;
            // a handler fault must NOT escape into the network handling: log and drop.
            try {
                h.handle(sender, args, text);
            } catch (RuntimeException e) {
                Taltanex.LOGGER.warn("Dread report {} failed", id, e);
            }
        }
    }

    /** The player's Dread preferences, client to server: meta dial + up to 256 toggles (bounded sizes). */
    public record PrefsMsg(int meta, Map<String, Boolean> flags) {

        void write(final FriendlyByteBuf buf) {
            // Meta goes as a signed byte; the server clamps it to 0..2 on receipt.
            buf.writeByte(meta);
            int n = Math.min(256, flags.size()); // bounded, matching the reader's cap
            buf.m_130130_(n);
            int i = 0;
            for (var e : flags.entrySet()) {
                // Entries past 256 are left out, in map iteration order, so which ones go is not
                // fixed.
                if (i++ >= n) break;
                buf.m_130072_(e.getKey(), 128);
                buf.writeBoolean(e.getValue());
            }
        }

        static PrefsMsg read(final FriendlyByteBuf buf) {
            int meta = buf.readByte();
            int n = buf.m_130242_();
            // The same 256 cap as the writer; a larger count rejects the packet.
            if (n < 0 || n > 256) throw new IllegalArgumentException("too many dread prefs: " + n);
            var m = new HashMap<String, Boolean>();
            for (int i = 0; i < n; i++) m.put(buf.m_130136_(128), buf.readBoolean());
            return new PrefsMsg(meta, m);
        }

        void handle(final Supplier<NetworkEvent.Context> ctx) {
            var sender = ctx.get().getSender();
            if (sender == null) return;
            // The map is copied so later changes to the decoded one cannot affect stored prefs.
            PREFS.put(sender.m_20148_(), new Prefs(Math.max(0, Math.min(2, meta)), Map.copyOf(flags)));
        }
    }
}
