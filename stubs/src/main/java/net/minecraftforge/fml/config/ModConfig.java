// Stand-in for Forge 47 (net.minecraftforge.fml.config.ModConfig): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;

import java.nio.file.Path;

/** One registered config: its type, spec, owning mod and TOML file name. */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;
    private final ModContainer container;
    private Path fullPath;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
        this.container = container;
        ConfigTracker.INSTANCE.trackConfig(this);
    }

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container) {
        this(type, spec, container, String.format("%s-%s.toml", container.getModId(), type.extension()));
    }

    public Type getType() { return type; }
    public String getFileName() { return fileName; }
    public ForgeConfigSpec getSpec() { return spec; }
    public ModContainer getContainer() { return container; }
    public Path getFullPath() { return fullPath; }

    void setConfigData(CommentedConfig data, Path path) {
        this.fullPath = path;
        spec.setConfig(data);
    }
}
