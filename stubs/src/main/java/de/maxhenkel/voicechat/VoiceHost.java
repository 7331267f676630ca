// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat, the voice chat mod's server side): the mod is not served here; a plain host for its plug-ins, started by the launcher.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The voice chat mod as the player has it installed: it finds the @ForgeVoicechatPlugin classes, calls initialize and
 * registerEvents, fires server started / stopped, hands microphone frames to the plug-ins, and makes entity audio
 * channels that record the frames they are sent. Its "Opus" codec passes 16-bit PCM through (little-endian bytes).
 * Audio players are paced by server ticks: each tick is 50 ms of audio, 2.5 frames of 20 ms. The wire is not rebuilt:
 * a channel reports what it played as one line ("[voice] ...") when its player stops.
 */
public final class VoiceHost {
    public static final String MOD_ID = "voicechat";
    /** 48 kHz, 20 ms frames. */
    public static final int FRAME = 960;
    /** The test tone the console's `speak` sends: a sine of this pitch (Hz) and amplitude. */
    public static final double TONE_HZ = 440, TONE_AMPLITUDE = 8000;

    private final List<VoicechatPlugin> plugins = new ArrayList<>();
    private final Map<Class<?>, List<Consumer<Event>>> listeners = new LinkedHashMap<>();
    private final List<Channel> channels = Collections.synchronizedList(new ArrayList<>());
    private final List<Player> playing = new ArrayList<>();
    private final Api api = new Api();
    private MinecraftServer server;
    private boolean ticking;

    private static VoiceHost loaded;

    private VoiceHost() {}

    /** The loaded host, or null when the voice chat mod is not loaded. */
    public static VoiceHost get() { return loaded; }

    /** Loads the mod: it joins the ModList, then every plug-in class under root is made, initialized and asked for its events. */
    public static VoiceHost load(Path root) throws Exception {
        ModList.get().add(new ModContainer(MOD_ID, "2.4.0"));
        VoiceHost host = new VoiceHost();
        for (Class<?> c : net.minecraft.client.main.Main.classesNaming(root, ForgeVoicechatPlugin.class)) {
            if (!c.isAnnotationPresent(ForgeVoicechatPlugin.class) || !VoicechatPlugin.class.isAssignableFrom(c)) continue;
            VoicechatPlugin plugin = (VoicechatPlugin) c.getDeclaredConstructor().newInstance();
            plugin.initialize(host.api);
            plugin.registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
                @Override @SuppressWarnings("unchecked")
                public <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent) {
                    host.listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(e -> onEvent.accept((T) e));
                }
            });
            host.plugins.add(plugin);
            System.out.println("[voice] plug-in " + plugin.getPluginId() + " loaded");
        }
        loaded = host;
        return host;
    }


    /** The voice server starts with the game's server: players are paced from its ticks, then the plug-ins hear of it. */
    public void serverStarted(MinecraftServer server) {
        this.server = server;
        if (!ticking) {
            ticking = true;
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, this::tick);
        }
        fire(VoicechatServerStartedEvent.class, (VoicechatServerStartedEvent) () -> api);
    }

    /** The voice server stops: every audio player stops, then the plug-ins hear of it. */
    public void serverStopped() {
        for (Player p : new ArrayList<>(playing)) p.stopPlaying();
        fire(VoicechatServerStoppedEvent.class, (VoicechatServerStoppedEvent) () -> api);
        server = null;
    }

    /** The player's microphone sent one 20 ms frame of PCM: the client encodes it, the server fires MicrophonePacketEvent. */
    public void microphone(ServerPlayer player, short[] pcm) {
        byte[] opus = Codec.bytes(pcm);
        VoicechatConnection connection = () -> new PlayerRef(player);
        MicrophonePacket packet = () -> opus;
        fire(MicrophonePacketEvent.class, new MicrophonePacketEvent() {
            @Override public VoicechatConnection getSenderConnection() { return connection; }
            @Override public MicrophonePacket getPacket() { return packet; }
            @Override public VoicechatServerApi getVoicechat() { return api; }
        });
    }

    /** Frame i of the test tone (phase-continuous across frames). */
    public static short[] testTone(int i) {
        short[] pcm = new short[FRAME];
        for (int k = 0; k < FRAME; k++) pcm[k] = (short) Math.round(TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * (i * (long) FRAME + k) / 48000.0));
        return pcm;
    }

    /** The decoder's part: a frame's bytes back to 16-bit PCM. */
    public static short[] pcm(byte[] b) {
        short[] s = new short[b.length / 2];
        // An odd trailing byte is dropped; the real decoder expects Opus packets, not raw PCM.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        return s;
    }

    /** Every entity audio channel made so far, in order. */
    public List<Channel> channels() { synchronized (channels) { return new ArrayList<>(channels); } }

    private <T extends Event> void fire(Class<T> type, T event) {
        for (var e : listeners.entrySet()) if (e.getKey().isAssignableFrom(type)) e.getValue().forEach(l -> l.accept(event));
    }

    private void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        for (Player p : new ArrayList<>(playing)) p.tick();
    }

    // ---- the server api

    private final class Api implements VoicechatServerApi {
        @Override public OpusEncoder createEncoder() { return new Codec(); }
        @Override public OpusDecoder createDecoder() { return new Codec(); }

        @Override public de.maxhenkel.voicechat.api.Entity fromEntity(Object entity) {
            if (entity instanceof ServerPlayer p) return new PlayerRef(p);
            if (entity instanceof Entity e) return new EntityRef(e);
            throw new IllegalArgumentException("not an entity: " + entity);
        }

        @Override public EntityAudioChannel createEntityAudioChannel(UUID channelId, de.maxhenkel.voicechat.api.Entity entity) {
            Entity e = entity instanceof EntityRef r ? r.entity() : entity instanceof PlayerRef p ? p.player() : null;
            if (e == null) return null;
            Channel c = new Channel(channelId, e);
            channels.add(c);
            return c;
        }

        @Override public AudioPlayer createAudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> audio) {
            // Only this stub's entity channels work; the real API also plays into static and
            // locational channels, which here throw ClassCastException.
            return new Player((Channel) channel, encoder, audio);
        }
    }

    private record EntityRef(Entity entity) implements de.maxhenkel.voicechat.api.Entity {
        @Override public UUID getUuid() { return entity.m_20148_(); }
    }

    private record PlayerRef(ServerPlayer player) implements de.maxhenkel.voicechat.api.ServerPlayer {
        @Override public UUID getUuid() { return player.m_20148_(); }
    }

    /** A channel heard from its entity: it keeps every frame it is sent, and how many reached each player (by name). */
    public final class Channel implements EntityAudioChannel {
        private final UUID id;
        private final Entity entity;
        private final List<byte[]> frames = new ArrayList<>();
        private final Map<String, Integer> heard = new LinkedHashMap<>();
        private Predicate<de.maxhenkel.voicechat.api.ServerPlayer> filter = p -> true;
        private float distance = 48;

        Channel(UUID id, Entity entity) { this.id = id; this.entity = entity; }

        @Override public void setDistance(float distance) { this.distance = distance; }
        @Override public void setFilter(Predicate<de.maxhenkel.voicechat.api.ServerPlayer> filter) { this.filter = filter; }

        /** Kept, and counted for each player of the entity's level within the distance that passes the filter. */
        @Override public synchronized void send(byte[] opusData) {
            frames.add(opusData);
            if (server == null) return;
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (p.m_9236_() != entity.m_9236_() || p.m_20182_().m_82554_(entity.m_20182_()) > distance || !filter.test(new PlayerRef(p))) continue;
                heard.merge(p.m_36316_().getName(), 1, Integer::sum);
            }
        }

        public UUID id() { return id; }
        public Entity entity() { return entity; }
        public float distance() { return distance; }
        public synchronized List<byte[]> frames() { return new ArrayList<>(frames); }
        public synchronized Map<String, Integer> heard() { return new LinkedHashMap<>(heard); }
    }

    /** Pulls 20 ms of PCM from the supplier per 20 ms of server time, encodes it and sends it, until null or stopped. */
    private final class Player implements AudioPlayer {
        private final Channel channel;
        private final OpusEncoder encoder;
        private final Supplier<short[]> audio;
        private Runnable onStopped;
        private boolean started, stopped;
        private int owedMs;

        Player(Channel channel, OpusEncoder encoder, Supplier<short[]> audio) {
            this.channel = channel;
            this.encoder = encoder;
            this.audio = audio;
        }

        @Override public void startPlaying() {
            if (started || stopped) return;
            started = true;
            playing.add(this);
        }

        void tick() {
            // The real mod sends a frame every 20 ms on its own thread; here each 50 ms tick pays
            // out what is owed, so ticks send 2, 3, 2, 3 frames (50 leaves 10, 60 leaves 0).
            for (owedMs += 50; owedMs >= 20 && !stopped; owedMs -= 20) {
                short[] pcm = audio.get();
                if (pcm == null) { stopPlaying(); return; }
                channel.send(encoder.encode(pcm));
            }
        }

        @Override public void stopPlaying() {
            if (stopped) return;
            stopped = true;
            playing.remove(this);
            Entity e = channel.entity();
            System.out.println(String.format(Locale.ROOT, "[voice] %s id %d at %.1f %.1f %.1f: %d frames played, heard by %s",
                    BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()), e.m_19879_(), e.m_20185_(), e.m_20186_(), e.m_20189_(),
                    channel.frames().size(), channel.heard().isEmpty() ? "nobody" : channel.heard()));
            if (onStopped != null) onStopped.run();
        }

        @Override public boolean isStopped() { return stopped; }
        @Override public void setOnStopped(Runnable onStopped) { this.onStopped = onStopped; }
    }

    /** The "Opus" codec: 16-bit PCM as little-endian bytes, both ways; unusable once closed. */
    private static final class Codec implements OpusEncoder, OpusDecoder {
        private boolean closed;

        static byte[] bytes(short[] pcm) {
            byte[] b = new byte[pcm.length * 2];
            // A 960-sample frame becomes 1920 bytes here, not a compressed Opus packet as the real
            // encoder makes.
            for (int i = 0; i < pcm.length; i++) { b[2 * i] = (byte) pcm[i]; b[2 * i + 1] = (byte) (pcm[i] >> 8); }
            return b;
        }

        @Override public byte[] encode(short[] rawAudio) { open(); return bytes(rawAudio); }
        @Override public short[] decode(byte[] encodedAudio) { open(); return pcm(encodedAudio); }
        @Override public void resetState() { open(); }
        @Override public void close() { closed = true; }

        private void open() { if (closed) throw new IllegalStateException("codec closed"); }
    }
}
