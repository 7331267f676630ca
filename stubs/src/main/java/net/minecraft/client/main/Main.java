// Stand-in for the game's start (net.minecraft.client.main.Main): loads the @Mod as Forge would, starts an integrated server with one player, then runs console lines from standard input.
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The host's part of an integrated single-player game, and no more: Forge's mod loading, the server with the
 * overworld and the mod's dimensions, one player (level 4) on both sides, and a console. What the player sees or
 * hears is what the stand-ins print (captured from System.out, one line each, with a short prefix).
 */
public final class Main {
    private static final PrintStream REAL_OUT = System.out;
    private static volatile Consumer<String> sink = REAL_OUT::println;
    private static final List<String> captured = Collections.synchronizedList(new ArrayList<>());
    private static Main game;

    private record Dim(DimensionType type, ResourceLocation effects) {}

    private final Path run;
    private final Map<ResourceKey<Level>, Dim> dims = new LinkedHashMap<>();
    private final Map<Path, Long> files = new HashMap<>();
    private Minecraft mc;
    private IntegratedServer server;
    private ServerPlayer player;
    private de.maxhenkel.voicechat.VoiceHost voice;

    private Main(Path run) { this.run = run.toAbsolutePath().normalize(); }

    /**
     * Minecraft's own main parses command-line options and hands control to the game's window
     * loop; here the only argument is the run folder (run when absent), each standard-input line
     * is one console line for run, and end of input stops the game and exits the JVM.
     */
    public static void main(String[] args) throws Exception {
        Main g = start(Paths.get(args.length > 0 ? args[0] : "run"), REAL_OUT::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) g.run(line);
        g.stop();
        System.exit(0);
    }

    /** Starts the game once per JVM in the given run folder (a later call only changes the sink); output goes to sink. */
    public static synchronized Main start(Path runDir, Consumer<String> out) {
        sink = out;
        if (game != null) return game;
        // From here on, every System.out line of any class is split by LineOut into the sink and
        // the current console line's output, whereas the game wraps System.out only to log each
        // line.
        System.setOut(new PrintStream(new LineOut(), true, StandardCharsets.UTF_8));
        game = new Main(runDir);
        game.boot();
        return game;
    }

    /** Runs one console line; its output lines are printed to the sink and returned. */
    public synchronized List<String> run(String line) {
        captured.clear();
        if (!line.isBlank()) sink.accept("> " + line.trim());
        String[] a = line.trim().split("\\s+");
        try {
            if (!line.isBlank()) verb(line.trim(), a);
        } catch (Throwable t) {
            System.out.println("[error] " + line.trim() + ": " + t);
        }
        scanFiles(true);
        return new ArrayList<>(captured);
    }

    // ---- start

    private void boot() {
        try {
            Files.createDirectories(run);
            scanFiles(false);
            FMLPaths.setGameDir(run);
            FMLEnvironment.dist = Dist.CLIENT;
            BuiltInRegistries.bootstrap();
            mc = new Minecraft(run.toFile(), new User("Player"), ResourceManager.classpath("assets"));
            Path root = modRoot();
            loadLanguage(root);
            Class<?> modClass = findModClass(root);
            String modId = modClass.getAnnotation(Mod.class).value();
            // Forge finds every mod file and loads them in dependency order; here only the first
            // @Mod class found under the mod root is loaded, besides the voice chat mod loaded
            // next.
            ModContainer mod = ModLoader.loadMod(modClass, modVersion(root, modId));
            voice = de.maxhenkel.voicechat.VoiceHost.load(root); // the voice chat mod the player has installed: in ModList, its plug-ins found
            ModLoader.fireRegisterEvents();
            ModLoader.fireEntityAttributeCreation();
            ModLoader.loadConfigs();
            ModLoader.runSetup();
            for (ModContainer c : ModList.get().getMods()) mc.loadClientRegistrations(c.getEventBus(), c.getModId());
            applyMixins(root, modId);
            startServer(root, modId);
            voice.serverStarted(server);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, PlayerEvent.PlayerChangedDimensionEvent.class,
                    e -> { if (e.getEntity() == player) follow(); });
            LocalPlayer.respawnHandler = this::respawn;
            login();
            StringBuilder regs = new StringBuilder();
            for (var r : BuiltInRegistries.f_257047_) {
                long n = r.m_6566_().stream().filter(id -> id.m_135827_().equals(modId)).count();
                if (n > 0) regs.append(regs.length() == 0 ? "" : ", ").append(n).append(' ').append(r.m_123023_().m_135782_().m_135815_());
            }
            System.out.println("[start] " + modId + " " + mod.getModInfo().getVersion() + " loaded (" + regs + "); "
                    + dims.size() + " levels; Player at " + pos(player.m_20182_()));
            scanFiles(true);
        } catch (Exception e) {
            throw new IllegalStateException("start failed", e);
        }
    }

    /**
     * Mixin's part, for the only kind of injection the mod makes: nothing is woven here, so each client mixin of the
     * configs the manifest names (MixinConfigs; in a folder with no manifest, <modId>.mixins.json) whose @Inject at
     * RETURN maps through the refmap to Minecraft.m_91270_ (createTitle) is run from Minecraft.TITLE_RETURN_HOOKS,
     * on an instance of a copy of the mixin class with its abstract flag cleared.
     */
    private static void applyMixins(Path root, String modId) throws Exception {
        Path mf = root.resolve("META-INF/MANIFEST.MF");
        String names = Files.exists(mf) ? new java.util.jar.Manifest(Files.newInputStream(mf)).getMainAttributes().getValue("MixinConfigs") : null;
        for (String name : (names != null ? names : modId + ".mixins.json").split(",")) {
            JsonObject cfg = JsonParser.parseString(Files.readString(root.resolve(name.trim()))).getAsJsonObject();
            JsonObject refmap = cfg.has("refmap") ? JsonParser.parseString(Files.readString(root.resolve(cfg.get("refmap").getAsString())))
                    .getAsJsonObject().getAsJsonObject("mappings") : new JsonObject();
            if (!cfg.has("client")) continue;
            for (var e : cfg.getAsJsonArray("client")) {
                String cls = cfg.get("package").getAsString() + "." + e.getAsString();
                JsonObject refs = refmap.has(cls.replace('.', '/')) ? refmap.getAsJsonObject(cls.replace('.', '/')) : new JsonObject();
                Class<?> mixin = Class.forName(cls, false, Thread.currentThread().getContextClassLoader()), copy = null;
                for (java.lang.reflect.Method m : mixin.getDeclaredMethods()) {
                    var inj = m.getAnnotation(org.spongepowered.asm.mixin.injection.Inject.class);
                    if (inj == null || inj.at().length == 0 || !inj.at()[0].value().equals("RETURN")) continue;
                    for (String target : inj.method()) {
                        String ref = refs.has(target) ? refs.get(target).getAsString() : target;
                        if (!ref.equals("Lnet/minecraft/client/Minecraft;m_91270_()Ljava/lang/String;")) continue;
                        if (copy == null) copy = concreteCopy(mixin);
                        Object self = copy.getDeclaredConstructor().newInstance();
                        java.lang.reflect.Method h = copy.getDeclaredMethod(m.getName(), m.getParameterTypes());
                        h.setAccessible(true);
                        Minecraft.TITLE_RETURN_HOOKS.add(cir -> {
                            try { h.invoke(self, cir); } catch (ReflectiveOperationException x) { throw new IllegalStateException(x); }
                        });
                    }
                }
            }
        }
    }

    /** The mixin class as a plain class: its bytes with ACC_ABSTRACT cleared, defined beside the mod's classes. */
    private static Class<?> concreteCopy(Class<?> c) throws Exception {
        byte[] b;
        try (var in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class")) { b = in.readAllBytes(); }
        // Mixin never uses a mixin class on its own but copies its members into the target; here
        // the class file is patched instead. The walk follows the class-file format: the pool
        // count sits at bytes 8 and 9, entries start at byte 10, a tag 1 entry carries a two-byte
        // length, and tags 5 and 6 take eight bytes and two slots. So p ends on access_flags,
        // whose first byte holds ACC_ABSTRACT (0x0400) as 0x04.
        int p = 10, n = ((b[8] & 0xff) << 8) | (b[9] & 0xff);
        for (int i = 1; i < n; i++) {
            switch (b[p++]) {
                case 1 -> p += 2 + (((b[p] & 0xff) << 8) | (b[p + 1] & 0xff));
                case 5, 6 -> { p += 8; i++; }
                case 3, 4, 9, 10, 11, 12, 17, 18 -> p += 4;
                case 15 -> p += 3;
                default -> p += 2;
            }
        }
        b[p] &= ~0x04;
        var loader = new ClassLoader(c.getClassLoader()) { Class<?> define() { return defineClass(c.getName(), b, 0, b.length); } };
        return loader.define();
    }

    /** The folder or jar holding META-INF/mods.toml, as Forge finds mod files. */
    private static Path modRoot() throws Exception {
        URL u = Thread.currentThread().getContextClassLoader().getResource("META-INF/mods.toml");
        if (u == null) throw new IllegalStateException("no META-INF/mods.toml on the class path");
        if (u.getProtocol().equals("jar")) {
            String jar = u.toString().substring(4, u.toString().indexOf("!/"));
            return FileSystems.newFileSystem(Paths.get(new java.net.URI(jar)), (ClassLoader) null).getPath("/");
        }
        return Paths.get(u.toURI()).getParent().getParent();
    }

    /** The resource reload's part that matters here: the game's own en_us.json, then every assets/<ns>/lang/en_us.json the mod ships, go into the language table. */
    private static void loadLanguage(Path root) throws Exception {
        if (!(net.minecraft.locale.Language.m_128107_() instanceof net.minecraft.locale.Language.Table table)) return;
        try (java.io.Reader game = new java.io.InputStreamReader(Main.class.getResourceAsStream("/assets/minecraft/lang/en_us.json"), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(game).getAsJsonObject().entrySet().forEach(e -> table.entries().put(e.getKey(), e.getValue().getAsString()));
        }
        if (!Files.isDirectory(root.resolve("assets"))) return;
        try (Stream<Path> s = Files.list(root.resolve("assets"))) {
            for (Path lang : (Iterable<Path>) s.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile)::iterator)
                JsonParser.parseString(Files.readString(lang)).getAsJsonObject().entrySet()
                        .forEach(e -> table.entries().put(e.getKey(), e.getValue().getAsString()));
        }
    }

    /** The class under root annotated with @Mod (found by its annotation in the class files, then checked loaded). */
    private static Class<?> findModClass(Path root) throws Exception {
        for (Class<?> c : classesNaming(root, Mod.class))
            if (c.isAnnotationPresent(Mod.class)) return c;
        throw new IllegalStateException("no @Mod class under " + root);
    }

    /** The classes under root whose class files name the type (an annotation, say), loaded uninitialized, in path order. */
    public static List<Class<?>> classesNaming(Path root, Class<?> type) throws Exception {
        byte[] mark = ("L" + type.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                if (!contains(Files.readAllBytes(p), mark)) continue;
                String name = root.relativize(p).toString().replace('\\', '/').replace('/', '.').replaceAll("\\.class$", "");
                found.add(Class.forName(name, false, Thread.currentThread().getContextClassLoader()));
            }
        }
        return found;
    }

    private static boolean contains(byte[] data, byte[] mark) {
        outer:
        for (int i = 0; i <= data.length - mark.length; i++) {
            for (int j = 0; j < mark.length; j++) if (data[i + j] != mark[j]) continue outer;
            return true;
        }
        return false;
    }

    private static String modVersion(Path root, String modId) throws Exception {
        var toml = new com.electronwill.nightconfig.toml.TomlParser().parse(Files.newBufferedReader(root.resolve("META-INF/mods.toml")));
        List<com.electronwill.nightconfig.core.Config> mods = toml.get("mods");
        // Forge fills ${file.jarVersion} from the jar manifest's Implementation-Version; here the
        // text is returned exactly as written, and 0 when no [[mods]] entry has this modId.
        for (var m : mods) if (modId.equals(m.get("modId"))) return m.get("version");
        return "0";
    }

    /** The overworld, then one level per data/<modid>/dimension/*.json with the generator its JSON names (the mod's codec). */
    private void startServer(Path root, String modId) throws Exception {
        server = new IntegratedServer(run.toFile(), "world");
        // The seed is the mod id's hashCode, so every run with the same mod builds the same
        // levels; Minecraft takes the seed from the world settings or picks a random one.
        long seed = modId.hashCode();
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_, DimensionType.overworldLike(), null, seed);
        overworld.m_8733_(new BlockPos(0, 64, 0), 0);
        server.addLevel(overworld);
        dims.put(Level.f_46428_, new Dim(DimensionType.overworldLike(), new ResourceLocation("overworld")));
        Path dir = root.resolve("data/" + modId + "/dimension");
        List<Path> jsons;
        try (Stream<Path> s = Files.list(dir)) { jsons = s.filter(p -> p.toString().endsWith(".json")).sorted().toList(); }
        for (Path p : jsons) {
            String id = p.getFileName().toString().replaceAll("\\.json$", "");
            JsonObject json = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            JsonObject gen = json.getAsJsonObject("generator");
            var codec = BuiltInRegistries.f_256914_.m_7745_(new ResourceLocation(gen.get("type").getAsString()));
            if (codec == null) throw new IllegalStateException(id + ": no chunk generator codec " + gen.get("type"));
            var parsed = codec.parse(JsonOps.INSTANCE, gen);
            ChunkGenerator generator = parsed.result().orElseThrow(() -> new IllegalStateException(id + ": " + parsed.error().get().message()));
            ResourceLocation typeId = new ResourceLocation(json.get("type").getAsString());
            JsonObject t = JsonParser.parseString(Files.readString(root.resolve("data/" + typeId.m_135827_() + "/dimension_type/"
                    + typeId.m_135815_() + ".json"))).getAsJsonObject();
            // Only these five fields and effects are read, and only from the mod's own data
            // folder; the game decodes the whole dimension type with its codec and also knows the
            // built-in types.
            DimensionType type = new DimensionType(t.has("fixed_time") ? OptionalLong.of(t.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                    t.get("has_skylight").getAsBoolean(), t.get("min_y").getAsInt(), t.get("height").getAsInt(), t.get("ambient_light").getAsFloat());
            ResourceKey<Level> key = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(modId, id));
            server.addLevel(new ServerLevel(server, key, type, generator, seed));
            dims.put(key, new Dim(type, new ResourceLocation(t.has("effects") ? t.get("effects").getAsString() : "overworld")));
        }
        server.start();
    }

    /** The player joins: the client gets its level and LocalPlayer (LoggingIn), then the server places it (PlayerLoggedIn). */
    private void login() {
        if (player == null) {
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
            player = new ServerPlayer(server, server.m_129783_(), profile);
            player.m_7678_(0.5, 64, 0.5, 0, 0);
            player.setPermissionLevel(4);
        }
        UUID id = player.m_20148_();
        mc.setSingleplayerServer(server);
        // While the client is in a world its packets reach this server player, also during LoggingIn: the real server has
        // placed the player before the client handles its login, and handles what the client sends after that.
        SimpleChannel.setLocalConnection(p -> p != null && p.m_20148_().equals(id), () -> mc.f_91074_ != null ? player : null);
        ClientPacketListener conn = new ClientPacketListener(mc);
        if (player.f_8906_ == null) player.f_8906_ = new ServerGamePacketListenerImpl(server, player);
        if ((Object) conn instanceof PacketListener l) player.f_8906_.attachClient(l);
        ClientLevel level = clientLevel(player.m_284548_(), conn);
        mc.joinLevel(conn, new MultiPlayerGameMode(mc), level, localPlayer(level, conn));
        server.m_6846_().addPlayer(player);
    }

    private ClientLevel clientLevel(ServerLevel level, ClientPacketListener conn) {
        Dim d = dims.get(level.m_46472_());
        ClientLevel c = new ClientLevel(conn, new ClientLevel.ClientLevelData(false), level.m_46472_(), d.type(), d.effects());
        c.mirror(level);
        return c;
    }

    private LocalPlayer localPlayer(ClientLevel level, ClientPacketListener conn) {
        LocalPlayer p = new LocalPlayer(mc, level, conn, player.m_36316_());
        mirror(p);
        return p;
    }

    /** The client copy of the player starts where the server's is (its ClientLevel keeps it in step each tick), as packets would tell it. */
    private void mirror(LocalPlayer p) {
        p.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        p.m_21153_(player.m_21223_());
    }

    /** The server player is in another level now: the client gets a new level and LocalPlayer for it. */
    private void follow() {
        ClientPacketListener conn = mc.m_91403_();
        ClientLevel level = clientLevel(player.m_284548_(), conn);
        mc.respawnInto(level, localPlayer(level, conn));
    }

    /** The client asked to respawn: the server's player list makes the new player, the client follows it. */
    private void respawn() {
        if (!player.m_21224_()) return;
        player = server.m_6846_().m_11236_(player, false);
        follow();
    }

    public void stop() {
        if (mc.m_91403_() != null) mc.leaveLevel();
        voice.serverStopped();
        server.stop();
        scanFiles(true);
    }

    // ---- console

    private void verb(String line, String[] a) throws Exception {
        ServerLevel level = player.m_284548_();
        switch (a[0]) {
            case "tick" -> { for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) tick(); }
            case "frame" -> { for (GuiGraphics.Text t : mc.renderFrame(0F)) System.out.println("[draw] " + t); }
            case "say" -> {
                String text = line.substring(3).trim();
                Component msg = ForgeHooks.onServerChatSubmittedEvent(player, text, Component.m_237113_(text));
                if (msg != null) mc.m_91403_().playerChat(player.m_20148_(), Component.m_237113_("<Player> ").m_7220_(msg));
            }
            case "use" -> { if (mc.interact(false)) player.f_8941_.m_6261_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND); }
            case "useon" -> { if (mc.interact(false)) player.f_8941_.m_7179_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND, hit(a)); }
            case "hit" -> { if (mc.interact(true)) ForgeHooks.onLeftClickBlock(player, at(a, 1), Direction.UP); }
            case "break" -> player.f_8941_.m_9280_(at(a, 1));
            case "place" -> {
                BlockPos pos = at(a, 1);
                BlockState state = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(a[4])).m_49966_(), old = level.m_8055_(pos);
                level.m_7731_(pos, state, 3);
                if (ForgeEventFactory.onBlockPlace(player, level, pos, level.m_8055_(pos.m_7495_()))) level.m_7731_(pos, old, 3);
            }
            case "attack" -> {
                Entity e = a[1].contains("-") ? level.m_8791_(UUID.fromString(a[1])) : level.m_6815_(Integer.parseInt(a[1]));
                if (e == null) System.out.println("[error] no entity " + a[1]);
                else if (mc.interact(true)) player.m_5706_(e);
            }
            case "sleep" -> player.m_7720_(at(a, 1));
            case "wake" -> player.m_6145_(false, true);
            case "walk" -> {   // walk <dx> <dz> [ticks]: faces along (dx, dz) and holds the forward key until that far from the start (at most [ticks], 200)
                double far = Math.hypot(d(a[1]), d(a[2])), x0 = player.m_20185_(), z0 = player.m_20189_();
                // Yaw uses Minecraft's convention, with 0 facing +z and 90 facing -x: walk 3 4
                // faces about -36.9 degrees and stops 5 blocks from the start, or after 200 ticks.
                float yaw = (float) Math.toDegrees(Math.atan2(-d(a[1]), d(a[2])));
                player.m_146922_(yaw); player.m_5616_(yaw); mirror(mc.f_91074_);
                mc.keyPress(org.lwjgl.glfw.GLFW.GLFW_KEY_W, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                for (int t = a.length > 3 ? Integer.parseInt(a[3]) : 200; t > 0 && Math.hypot(player.m_20185_() - x0, player.m_20189_() - z0) < far; t--) tick();
                mc.keyPress(org.lwjgl.glfw.GLFW.GLFW_KEY_W, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            }
            case "sprint" -> player.m_6858_(a.length < 2 || !a[1].equals("off"));   // sprint key held (on) or let go (off)
            case "die" -> { player.f_19802_ = 0; player.m_6469_(player.m_269291_().m_269264_(), Float.MAX_VALUE); }
            case "respawn" -> mc.f_91074_.m_7583_();
            case "fall" -> player.m_142535_(Float.parseFloat(a[1]), 1F, player.m_269291_().m_268989_());
            case "fill" -> {
                BlockHitResult hit = hit(a);
                if (!ForgeEventFactory.onBucketUse(player, level, player.m_21205_(), hit).isCanceled()
                        && level.m_8055_(hit.m_82425_()).m_60713_(Blocks.f_49990_)) level.m_7731_(hit.m_82425_(), Blocks.f_50016_.m_49966_(), 3);
            }
            case "pearl" -> {
                EntityTeleportEvent.EnderPearl e = ForgeEventFactory.onEnderPearlLand(player, d(a[1]), d(a[2]), d(a[3]));
                if (!e.isCanceled()) {
                    player.m_8999_(level, e.getTargetX(), e.getTargetY(), e.getTargetZ(), player.m_146908_(), player.m_146909_());
                    player.m_6469_(player.m_269291_().m_268989_(), 5F);
                }
            }
            case "chorus" -> {
                double x = player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 16, z = player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 16;
                EntityTeleportEvent.ChorusFruit e = ForgeEventFactory.onChorusFruitTeleport(player, x, player.m_20186_(), z);
                if (!e.isCanceled()) player.m_8999_(level, e.getTargetX(), e.getTargetY(), e.getTargetZ(), player.m_146908_(), player.m_146909_());
            }
            case "open" -> {
                if (!(level.m_7702_(at(a, 1)) instanceof MenuProvider menu)) System.out.println("[error] no container at " + at(a, 1));
                else if (!ForgeHooks.onRightClickBlock(player, InteractionHand.MAIN_HAND, at(a, 1), hit(a)).isCanceled()) player.m_5893_(menu);
            }
            case "trample" -> { BlockPos pos = at(a, 1); BlockState s = level.m_8055_(pos); s.m_60734_().m_142072_(level, s, pos, player, 1.5F); }
            case "key" -> press(keyCode(a[1]));
            case "click" -> {   // clicks the open screen's button with this label
                String label = line.substring(line.indexOf(' ') + 1).trim();
                if (mc.f_91080_ == null) throw new IllegalStateException("no screen open");
                var b = mc.f_91080_.m_6702_().stream()
                        .filter(w -> w instanceof net.minecraft.client.gui.components.Button bt && bt.m_6035_().getString().equals(label))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no button " + label));
                ((net.minecraft.client.gui.components.Button) b).m_5716_(0, 0);
            }
            case "f3" -> press(org.lwjgl.glfw.GLFW.GLFW_KEY_F3);
            case "screen" -> mc.m_91152_(switch (a[1]) {
                case "pause" -> new PauseScreen(true);
                case "title" -> new TitleScreen();
                case "death" -> new DeathScreen(Component.m_237113_("Player died"), false);
                case "inventory" -> new InventoryScreen();
                default -> null;
            });
            case "tooltip" -> {
                for (Component c : player.m_21205_().m_41651_(mc.f_91074_, TooltipFlag.f_256752_)) System.out.println("[tooltip] " + c.getString());
            }
            case "logout" -> { mc.leaveLevel(); server.m_6846_().removePlayer(player); }
            case "login" -> login();
            case "summon" -> {
                var type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(a[1]));
                Entity e = type.isPresent() ? type.get().m_20615_(level) : null;
                if (e == null) { System.out.println("[error] cannot summon " + a[1]); return; }
                Vec3 at = a.length > 4 ? new Vec3(d(a[2]), d(a[3]), d(a[4])) : player.m_20182_();
                e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                if (level.m_7967_(e)) System.out.println("[summon] " + a[1] + " id " + e.m_19879_() + " uuid " + e.m_20148_());
            }
            case "tp" -> player.f_8906_.m_9774_(d(a[1]), d(a[2]), d(a[3]), a.length > 5 ? (float) d(a[4]) : player.m_146908_(), a.length > 5 ? (float) d(a[5]) : player.m_146909_());
            case "dim" -> {
                ServerLevel to = server.m_129880_(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(a[1])));
                if (to == null) System.out.println("[error] no level " + a[1]);
                else player.m_8999_(to, 0.5, to.m_220360_().m_123342_(), 0.5, player.m_146908_(), player.m_146909_());
            }
            case "give" -> player.m_150109_().m_36054_(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(a[1])),
                    a.length > 2 ? Integer.parseInt(a[2]) : 1));
            case "time" -> { for (ServerLevel l : server.m_129785_()) l.m_8615_(Long.parseLong(a[1])); }
            case "speak" -> { // the test tone into the player's microphone, one 20 ms frame at a time, while the game runs in real time
                // a[1] is seconds of sound, giving 50 frames of 20 ms each per second, with a tick
                // due every 50 ms; unlike other verbs, both follow wall-clock time from t0. For 1
                // second, frames go out at 0, 20, …, 980 ms and 20 ticks at 0, 50, …, 950 ms, and
                // each tick runs before the first frame not earlier than it. The last loop runs
                // any ticks still due before frames * 20 ms.
                long t0 = System.nanoTime(), frames = Math.round(Double.parseDouble(a[1]) * 50), ticks = 0;
                for (int i = 0; i < frames; i++) {
                    for (; ticks * 50 <= i * 20L; ticks++) { waitUntil(t0, ticks * 50); tick(); }
                    waitUntil(t0, i * 20L);
                    voice.microphone(player, de.maxhenkel.voicechat.VoiceHost.testTone(i));
                }
                for (; ticks * 50 < frames * 20; ticks++) { waitUntil(t0, ticks * 50); tick(); }
            }
            default -> {
                if (!line.startsWith("/")) { System.out.println("[error] unknown verb " + a[0]); return; }
                server.m_129892_().m_230957_(player.m_20203_(), line);
            }
        }
        // Packets would keep the client copy of the player in step; here its position, rotation
        // and health are copied from the server player after each verb. A verb that returns early
        // or throws skips this copy.
        if (mc.f_91074_ != null) mirror(mc.f_91074_);
    }

    /** One game tick: the server (its levels, their entities and the player), then the client. */
    private static void waitUntil(long t0, long ms) throws InterruptedException {
        long ahead = t0 + ms * 1_000_000L - System.nanoTime();
        if (ahead > 0) Thread.sleep(ahead / 1_000_000L, (int) (ahead % 1_000_000L));
    }

    /**
     * Minecraft ticks by itself 20 times a second, with the integrated server on a thread of its
     * own; here a tick happens only when a verb calls this, server first and then client, on the
     * console thread. Game time therefore stands still between console lines.
     */
    private void tick() {
        server.m_5705_(() -> true);
        mc.m_91398_();
    }

    private void press(int key) {
        mc.keyPress(key, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
        mc.keyPress(key, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
    }

    /** A GLFW key code by name: a letter, a digit, f1..f25, or escape/enter/tab/space/backspace/up/down/left/right/shift/ctrl. */
    private static int keyCode(String name) {
        String n = name.toLowerCase();
        if (n.matches("[a-z]")) return org.lwjgl.glfw.GLFW.GLFW_KEY_A + n.charAt(0) - 'a';
        if (n.matches("[0-9]")) return org.lwjgl.glfw.GLFW.GLFW_KEY_0 + n.charAt(0) - '0';
        if (n.matches("f([1-9]|1[0-9]|2[0-5])")) return org.lwjgl.glfw.GLFW.GLFW_KEY_F1 + Integer.parseInt(n.substring(1)) - 1;
        return switch (n) {
            case "escape", "esc" -> org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
            case "tab" -> org.lwjgl.glfw.GLFW.GLFW_KEY_TAB;
            case "space" -> org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE;
            case "backspace" -> org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE;
            case "up" -> org.lwjgl.glfw.GLFW.GLFW_KEY_UP;
            case "down" -> org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN;
            case "left" -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT;
            case "right" -> org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT;
            case "shift" -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT;
            case "ctrl" -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL;
            case "page_up" -> org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP;
            case "page_down" -> org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN;
            case "home" -> org.lwjgl.glfw.GLFW.GLFW_KEY_HOME;
            case "end" -> org.lwjgl.glfw.GLFW.GLFW_KEY_END;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static BlockPos at(String[] a, int i) { return BlockPos.m_274561_(d(a[i]), d(a[i + 1]), d(a[i + 2])); }
    private static BlockHitResult hit(String[] a) { BlockPos p = at(a, 1); return new BlockHitResult(Vec3.m_82512_(p), Direction.UP, p, false); }
    private static String pos(Vec3 v) { return String.format("%.1f %.1f %.1f", v.f_82479_, v.f_82480_, v.f_82481_); }

    /** Files written in the run folder since the last look (the mod writes them with java.nio, so they are looked for). */
    private void scanFiles(boolean report) {
        if (!Files.isDirectory(run)) return;
        try (Stream<Path> s = Files.walk(run)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                long stamp = Files.getLastModifiedTime(p).toMillis() * 31 + Files.size(p);
                Long old = files.put(p, stamp);
                if (report && (old == null || old != stamp)) System.out.println("[file] " + run.relativize(p));
            }
        } catch (java.io.IOException ignored) {
            // a file that vanished while looking is not reported
        }
    }

    /** System.out as the player's screen: each printed line goes to the sink and to the current line's output. */
    private static final class LineOut extends OutputStream {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        /**
         * Bytes collect until a newline and are decoded together as UTF-8, so a multi-byte
         * character written one byte at a time stays whole; carriage returns are dropped, so CRLF
         * and LF endings give the same line.
         */
        @Override public synchronized void write(int b) {
            if (b != '\n') { buf.write(b); return; }
            String line = buf.toString(StandardCharsets.UTF_8).replace("\r", "");
            buf.reset();
            captured.add(line);
            sink.accept(line);
        }
    }
}
