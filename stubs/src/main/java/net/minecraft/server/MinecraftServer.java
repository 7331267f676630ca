// Stand-in for Minecraft 1.20.1 (net.minecraft.server.MinecraftServer): the game is not served here; written from the mod's calls.
package net.minecraft.server;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The server: its levels (by dimension key), players, commands, tick counter and run folder. */
public class MinecraftServer implements CommandSource, Executor {
    private final File directory;
    private final String levelName;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList players = new PlayerList(this);
    private final Commands commands = new Commands();
    private final StructureTemplateManager templates;
    private final List<String> log = new ArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(File directory, String levelName) {
        this.directory = directory;
        this.levelName = levelName;
        this.templates = new StructureTemplateManager(new File(directory, "world/generated"));
    }

    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }
    public PlayerList m_6846_() { return players; }
    public Commands m_129892_() { return commands; }
    public StructureTemplateManager m_236738_() { return templates; }
    public int m_129921_() { return tickCount; }
    public File m_6237_() { return directory; }
    public WorldData m_129910_() { return () -> levelName; }

    public CommandSourceStack m_129893_() {
        ServerLevel o = m_129783_();
        Vec3 at = o == null ? Vec3.f_82478_ : Vec3.m_82539_(o.m_220360_());
        return new CommandSourceStack(this, at, o, 4, "Server", Component.m_237113_("Server"), this, null);
    }

    /** Starts the server: lifecycle events (about to start, starting, started) and command registration. */
    public void start() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        ForgeEventFactory.onCommandRegister(commands.m_82094_());
        ServerLifecycleHooks.handleServerStarting(this);
        ServerLifecycleHooks.handleServerStarted(this);
    }

    /** Stops the server: players log out, data is saved, lifecycle events (stopping, stopped). */
    public void stop() {
        ServerLifecycleHooks.handleServerStopping(this);
        for (var p : new ArrayList<>(players.m_11314_())) players.removePlayer(p);
        saveAll();
        ServerLifecycleHooks.handleServerStopped(this);
    }

    /** Queues a task for the server thread; it runs at the start of the next tick. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: queued tasks run, every level ticks; data is saved every 6000 ticks (5 minutes). */
    public void m_5705_(BooleanSupplier hasTime) {
        ForgeEventFactory.onPreServerTick(this);
        // Every task waits for this loop here, even one queued from the server thread, which the
        // game would run at once.
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        tickCount++;
        for (ServerLevel l : m_129785_()) l.m_8793_(hasTime);
        if (tickCount % 6000 == 0) saveAll();
        ForgeEventFactory.onPostServerTick(this);
    }

    /** Saves every level's data. */
    public void saveAll() {
        for (ServerLevel l : m_129785_()) l.save();
    }

    /** Text the server printed (command feedback sent to the server itself). */
    public List<String> printed() { return log; }

    @Override public void m_213846_(Component message) {
        log.add(message.getString());
        System.out.println("[server] " + message.getString());
    }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }
}
