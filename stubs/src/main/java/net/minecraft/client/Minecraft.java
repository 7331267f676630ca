// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Minecraft): the game is not served here; written from the mod's calls.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;

/** The one client: player, level, screen, options, window, font, sound and GUI parts; rendering draws nothing. */
public class Minecraft {
    /**
     * The client singleton: joining, respawning and leaving swap its connection, level and player
     * and post Forge's network events; key, mouse and interact calls route input to key mappings,
     * the open screen and Forge's input events; m_91398_ ticks the world and renderFrame returns
     * the text a frame would draw. Work handed in from other threads waits in a queue that each
     * tick drains before anything else ticks.
     */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final File f_91069_;
    public final Options f_91066_;
    public final Font f_91062_ = new Font();
    public final Gui f_91065_;
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public MultiPlayerGameMode f_91072_;
    public Screen f_91080_;
    public Overlay f_91081_;
    public Entity f_91076_;
    public HitResult f_91077_;
    private final Window window;
    private final User user;
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager;
    private final ToastComponent toasts;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockRenderDispatcher blockRenderDispatcher = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager;
    private final RenderTarget mainTarget;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private ClientPacketListener connection;
    private IntegratedServer server;
    private boolean pause, windowActive = true, running = true, deathShown;
    private float frameTime;
    private int mouseX, mouseY;

    public Minecraft(File gameDirectory, User user, ResourceManager resources) {
        instance = this;
        this.f_91069_ = gameDirectory;
        this.user = user;
        this.resourceManager = resources;
        this.f_91066_ = new Options(this, gameDirectory);
        this.window = new Window(854, 480, "Minecraft* 1.20.1");
        this.mainTarget = new TextureTarget(window.m_85441_(), window.m_85442_(), true, f_91002_);
        this.f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);
        this.toasts = new ToastComponent(this);
        this.musicManager = new MusicManager(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this);
        this.f_91063_ = new GameRenderer(this);
        this.f_91060_ = new LevelRenderer(this);
    }

    public static Minecraft m_91087_() { return instance; }

    public Window m_91268_() { return window; }
    public User m_91094_() { return user; }
    public SoundManager m_91106_() { return soundManager; }
    public MusicManager m_91397_() { return musicManager; }
    public ToastComponent m_91300_() { return toasts; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public BlockRenderDispatcher m_91289_() { return blockRenderDispatcher; }
    public TextureManager m_91097_() { return textureManager; }
    public ResourceManager m_91098_() { return resourceManager; }
    public RenderTarget m_91385_() { return mainTarget; }
    public ClientPacketListener m_91403_() { return connection; }
    public IntegratedServer m_91092_() { return server; }
    public boolean m_91090_() { return server != null; }
    public Overlay m_91265_() { return f_91081_; }
    public boolean m_91104_() { return pause; }
    public boolean m_91302_() { return windowActive; }
    public float m_91296_() { return frameTime; }
    public Entity m_91288_() { return f_91074_; }

    public void setSingleplayerServer(IntegratedServer s) { this.server = s; }

    /** The client registrations a mod gets at start, posted on its mod bus: HUD overlays, entity renderers, sky effects, block colours. */
    public void loadClientRegistrations(IEventBus modBus, String namespace) {
        modBus.post(new RegisterGuiOverlaysEvent(ForgeGui.OVERLAYS, namespace));
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        entityRenderDispatcher.registerRenderers(renderers.providers());
        modBus.post(new RegisterDimensionSpecialEffectsEvent(DimensionSpecialEffects.EFFECTS));
        modBus.post(new RegisterColorHandlersEvent.Block(blockColors));
    }

    /** Joining a world: the connection, game mode, level and player are set, the player enters the level, Forge's LoggingIn fires. */
    public void joinLevel(ClientPacketListener connection, MultiPlayerGameMode gameMode, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.f_91072_ = gameMode;
        this.f_91073_ = level;
        this.f_91074_ = player;
        player.f_108618_ = new net.minecraft.client.player.KeyboardInput(f_91066_);
        connection.addPlayer(player.m_36316_());
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
        m_91152_(null);
        m_91341_();
    }

    /** The player moved to another level (or respawned): a new LocalPlayer replaces the old one; Forge's Clone fires. */
    public void respawnInto(ClientLevel level, LocalPlayer player) {
        LocalPlayer old = f_91074_;
        if (f_91073_ != null && old != null) f_91073_.removeEntity(old);
        f_91073_ = level;
        f_91074_ = player;
        player.f_108618_ = new net.minecraft.client.player.KeyboardInput(f_91066_);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(f_91072_, old, player));
        if (f_91080_ instanceof net.minecraft.client.gui.screens.DeathScreen) m_91152_(null);
    }

    /** Leaving the world: Forge's LoggingOut fires, everything is dropped, the title screen opens. */
    public void leaveLevel() {
        if (connection == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91072_, f_91074_));
        soundManager.m_120405_();
        connection = null; f_91072_ = null; f_91073_ = null; f_91074_ = null; server = null;
        m_91152_(null);
        m_91341_();
    }
    public void setWindowActive(boolean active) { this.windowActive = active; }
    public boolean isRunning() { return running; }
    public void m_91395_() { running = false; }

    public void m_91341_() { window.m_85422_(m_91270_()); }
    /** RETURN injections into createTitle (m_91270_), which Mixin would weave in; nothing is woven here, so the launcher adds them (Main.applyMixins). */
    public static final List<java.util.function.Consumer<org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<String>>> TITLE_RETURN_HOOKS = new ArrayList<>();
    private String m_91270_() {
        StringBuilder b = new StringBuilder("Minecraft* 1.20.1");
        if (connection != null) b.append(" - ").append(server != null ? "Singleplayer" : "Multiplayer");
        var cir = new org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<String>("createTitle", true, b.toString());
        for (var hook : TITLE_RETURN_HOOKS) { hook.accept(cir); if (cir.isCancelled()) break; }
        return cir.getReturnValue();
    }

    /** Opens a screen (null closes; with no level the title screen opens), firing Forge's Opening/Closing events. */
    public void m_91152_(Screen screen) {
        // A dead player always gets the death screen here when a screen closes, unlike Minecraft,
        // which respawns the player at once when the death screen is turned off.
        if (screen == null && f_91073_ == null) screen = new net.minecraft.client.gui.screens.TitleScreen();
        else if (screen == null && f_91074_ != null && f_91074_.m_21224_()) screen = new net.minecraft.client.gui.screens.DeathScreen(null, f_91073_.m_6106_().m_5466_());
        Screen old = f_91080_;
        if (screen != null && screen != old) {
            ScreenEvent.Opening ev = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(ev)) return;
            screen = ev.getNewScreen();
        }
        if (screen == old) return;
        if (old != null) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
            System.out.println("[screen] close " + old.getClass().getSimpleName());
        }
        f_91080_ = screen;
        if (screen != null) {
            System.out.println("[screen] open " + screen.getClass().getSimpleName() + " \"" + (screen.m_96636_() != null ? screen.m_96636_().getString() : "") + "\"");
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
        // Pause is worked out only here, when the screen changes, and ignores overlays and whether
        // the world is open to LAN; Minecraft recomputes it every frame from both.
        pause = screen != null && screen.m_7043_() && server != null;
    }

    /** A key from the window (GLFW codes): key mappings, then the open screen, then Forge's InputEvent.Key. */
    public void keyPress(int key, int scanCode, int action, int modifiers) {
        KeyMapping.press(key, action != org.lwjgl.glfw.GLFW.GLFW_RELEASE);
        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS) {
            if (f_91080_ != null) f_91080_.m_7933_(key, scanCode, modifiers);
            else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && f_91073_ != null) m_91152_(new net.minecraft.client.gui.screens.PauseScreen(true));
            else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_F3) f_91066_.f_92063_ = !f_91066_.f_92063_;
            else if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_9 && f_91074_ != null) {
                // A hotbar key selects that slot; the server's player is told, as the carried-item packet would.
                f_91074_.m_150109_().f_35977_ = key - org.lwjgl.glfw.GLFW.GLFW_KEY_1;
                var sp = server == null ? null : server.m_6846_().m_11259_(f_91074_.m_20148_());
                if (sp != null) sp.m_150109_().f_35977_ = f_91074_.m_150109_().f_35977_;
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    /** A click on the open screen at GUI coordinates. */
    public void mouseClick(double x, double y, int button) { mouseMove(x, y); if (f_91080_ != null) f_91080_.m_6375_(x, y, button); }
    /** The pointer moved to GUI coordinates (screens see it when they render: hover). */
    public void mouseMove(double x, double y) { mouseX = (int) x; mouseY = (int) y; }
    public int mouseX() { return mouseX; }
    public int mouseY() { return mouseY; }

    /** The attack (true) or use key was pressed in the world; false when a Forge listener cancelled it. */
    public boolean interact(boolean attack) {
        InputEvent.InteractionKeyMappingTriggered ev = new InputEvent.InteractionKeyMappingTriggered(attack ? 0 : 1,
                attack ? f_91066_.f_92096_ : f_91066_.f_92095_, net.minecraft.world.InteractionHand.MAIN_HAND);
        return !MinecraftForge.EVENT_BUS.post(ev);
    }

    public void execute(Runnable r) {
        if (m_18695_()) r.run(); else tasks.add(r);
    }
    public boolean m_18695_() { return Thread.currentThread() == thread; }
    /** Runs the tasks queued from other threads. */
    public void runAllTasks() { Runnable r; while ((r = tasks.poll()) != null) r.run(); }

    /** One client tick (20 per second): screen, level, player, sounds. */
    public void m_91398_() {
        ForgeEventFactory.onPreClientTick();
        runAllTasks();
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91074_ != null && f_91074_.f_108618_ != null) f_91074_.f_108618_.m_214106_(f_91074_.m_6047_(), 0.3F);
        if (!pause && f_91073_ != null) {
            f_91073_.tick();
            if (f_91074_ != null) f_91073_.m_104784_(f_91074_.m_146903_(), f_91074_.m_146904_(), f_91074_.m_146907_());
        }
        if (f_91074_ != null && f_91074_.m_21224_() != deathShown) {
            deathShown = !deathShown;
            if (deathShown) m_91152_(new net.minecraft.client.gui.screens.DeathScreen(null, f_91073_.m_6106_().m_5466_()));
        }
        f_91065_.m_193832_(pause);
        soundManager.m_120389_(pause);
        ForgeEventFactory.onPostClientTick();
    }

    /** One frame: draws the HUD (Forge overlays with their events) and the open screen; returns the texts drawn. */
    public List<GuiGraphics.Text> renderFrame(float partialTick) {
        frameTime = partialTick;
        if (f_91073_ != null) f_91073_.readEntityPackets();
        GuiGraphics g = new GuiGraphics(this, renderBuffers.m_110104_());
        f_91063_.renderGui(g, partialTick);
        return new ArrayList<>(g.texts());
    }
}
