// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Options): the game is not served here; written from the mod's calls.
package net.minecraft.client;

import java.io.File;
import org.lwjgl.glfw.GLFW;

/**
 * Client settings with fixed default keys; only showSubtitles is loaded, and option change
 * callbacks do nothing.
 */
public class Options {
    public boolean f_92062_;
    public boolean f_92063_;
    public double notificationDisplayTime = 1.0;
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, "key.categories.multiplayer");
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12, v -> {});
    private final OptionInstance<Boolean> showSubtitles = new OptionInstance<>("options.showSubtitles", false, v -> {});
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70, v -> {});
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5, v -> {});
    private final File dir;

    public Options(Minecraft mc, File dir) {
        this.dir = dir;
        // The run folder's options.txt ("key:value" lines, as the game saves them); only showSubtitles is read here.
        try { if (java.nio.file.Files.readAllLines(new File(dir, "options.txt").toPath()).contains("showSubtitles:true")) showSubtitles.m_231514_(true); }
        catch (java.io.IOException none) {}
    }

    public OptionInstance<Integer> m_231984_() { return renderDistance; }
    public OptionInstance<Boolean> m_231825_() { return showSubtitles; }
    public OptionInstance<Integer> m_231837_() { return fov; }
    public int m_193772_() { return renderDistance.m_231551_(); }
    /**
     * The argument is ignored, so 0.5 opacity gives 0x7F000000, while Minecraft by default uses
     * the argument here.
     */
    public int m_92170_(float defaultOpacity) { return (int) (textBackgroundOpacity.m_231551_() * 255.0) << 24; }
}
