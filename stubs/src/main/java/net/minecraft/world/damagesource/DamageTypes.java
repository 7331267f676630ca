// Stand-in for Minecraft 1.20.1 (net.minecraft.world.damagesource.DamageTypes): the game is not served here; written from the mod's calls.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    private DamageTypes() {}

    public static final ResourceKey<DamageType> f_268612_ = key("in_wall");
    public static final ResourceKey<DamageType> f_268671_ = key("fall");
    public static final ResourceKey<DamageType> f_268576_ = key("cramming");
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire");
    public static final ResourceKey<DamageType> f_268722_ = key("drown");
    public static final ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    public static final ResourceKey<DamageType> f_268433_ = key("generic");
    public static final ResourceKey<DamageType> f_268464_ = key("mob_attack");
    public static final ResourceKey<DamageType> f_268566_ = key("player_attack");

    private static ResourceKey<DamageType> key(String id) { return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(id)); }

    private static MappedRegistry<DamageType> data;

    /** The data packs' damage types: every data/<ns>/damage_type/<id>.json on the class path (message_id, exhaustion), read once. */
    public static synchronized Registry<DamageType> dataRegistry() {
        // The game's DamageTypes has no such method; there, damage types come from the registry
        // that the server loads with its data packs.
        if (data != null) return data;
        data = new MappedRegistry<>(Registries.f_268580_);
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            for (URL u : Collections.list((cl != null ? cl : DamageTypes.class.getClassLoader()).getResources("data"))) {
                Path root;
                if (u.getProtocol().equals("jar")) {
                    String jar = u.toString().substring(4, u.toString().indexOf("!/"));
                    FileSystem fs;
                    try { fs = FileSystems.newFileSystem(Paths.get(new URI(jar)), (ClassLoader) null); }
                    catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(new URI("jar:" + jar)); }
                    root = fs.getPath("/data");
                } else root = Paths.get(u.toURI());
                try (Stream<Path> files = Files.walk(root, 3)) {
                    for (Path f : (Iterable<Path>) files.filter(f -> f.getNameCount() >= 2 && f.getParent().getFileName().toString().equals("damage_type")
                            && f.toString().endsWith(".json"))::iterator) {
                        String ns = f.getParent().getParent().getFileName().toString().replace("/", "");
                        JsonObject j = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                        // Only files directly under damage_type are read, because the walk stops
                        // at depth 3. A missing exhaustion becomes 0.1 and scaling is not read,
                        // whereas the game's codec requires both.
                        data.register(new ResourceLocation(ns, f.getFileName().toString().replaceAll("\\.json$", "")),
                                new DamageType(j.get("message_id").getAsString(), j.has("exhaustion") ? j.get("exhaustion").getAsFloat() : 0.1f));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("damage types: " + e, e);
        }
        return data;
    }
}
