// Stand-in for Forge 47 (net.minecraftforge.fml.config.ConfigTracker): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Keeps every registered config; opens each TOML file (creating it with defaults), fixes bad values, fires events. */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new ArrayList<>();

    synchronized void trackConfig(ModConfig config) {
        for (ModConfig c : configs)
            if (c.getFileName().equals(config.getFileName()))
                throw new IllegalStateException("Two configs use the file " + config.getFileName());
        configs.add(config);
    }

    public synchronized List<ModConfig> configs() { return new ArrayList<>(configs); }

    /** Loads every config of the type from configDir/<fileName>; fires ModConfigEvent.Loading on the owner's bus. */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig c : configs()) {
            if (c.getType() != type) continue;
            open(c, configDir);
            c.getContainer().postEvent(new ModConfigEvent.Loading(c));
        }
    }

    /** Re-reads one config's file (after it was edited) and fires ModConfigEvent.Reloading. */
    public void reload(ModConfig c) {
        if (c.getFullPath() == null) throw new IllegalStateException("Config " + c.getFileName() + " was never loaded");
        open(c, c.getFullPath().getParent());
        c.getContainer().postEvent(new ModConfigEvent.Reloading(c));
    }

    private static void open(ModConfig c, Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Path file = dir.resolve(c.getFileName());
        // Forge also watches this file and reloads it when it changes; this stub does not, so
        // edits take effect only through reload().
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        data.load();
        if (!c.getSpec().isCorrect(data)) {
            c.getSpec().correct(data);
            data.save();
        }
        c.setConfigData(data, file);
    }
}
