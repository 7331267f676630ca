// Stand-in for GeckoLib 4 (software.bernie.geckolib.model.GeoModel): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

/**
 * Names the geometry, texture and animation resources of an animatable and runs its controllers each
 * frame. The geo file's bones (no geometry is baked) and the animation file's names are read once through
 * the game's resources; as GeckoLib does, a frame throws when either file is missing.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, Map<String, GeoBone>> MODELS = new HashMap<>();
    private static final Map<ResourceLocation, Set<String>> ANIMATIONS = new HashMap<>();

    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private Map<String, GeoBone> model;

    public abstract ResourceLocation getModelResource(T animatable);
    public abstract ResourceLocation getTextureResource(T animatable);
    public abstract ResourceLocation getAnimationResource(T animatable);

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    /** Called after the controllers ran, to adjust bones by hand. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {}

    /**
     * One frame: takes the bones of the model's geo file, sets the state's clock, runs the animatable's
     * controllers (a controller that plays needs the animation file), then {@link #setCustomAnimations}.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        ResourceLocation geo = getModelResource(animatable);
        // Kept across resource reloads; GeckoLib rebuilds its model cache on every reload.
        Map<String, GeoBone> bones = MODELS.computeIfAbsent(geo, id -> read(id, GeoModel::bones));
        if (bones == null) throw new RuntimeException(geo + ": Unable to find model");
        if (bones != model) {
            processor.setActiveModel(bones.values());
            model = bones;
        }
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double tick = animatable.getTick(animatable) + animationState.getPartialTick();
        animationState.setAnimationTick(tick);
        processor.tickAnimation(animatable, manager, tick, animationState);
        ResourceLocation anim = getAnimationResource(animatable);
        boolean playing = manager.getAnimationControllers().values().stream()
                .anyMatch(c -> c.getAnimationState() != AnimationController.State.STOPPED);
        if (playing && ANIMATIONS.computeIfAbsent(anim, id -> read(id, file -> file.getAsJsonObject("animations").keySet())) == null)
            throw new RuntimeException(anim + ": Unable to find animation.");
        setCustomAnimations(animatable, instanceId, animationState);
    }

    /** The bones of a geo file by name, each under its parent (listed before it, as the files list them). */
    private static Map<String, GeoBone> bones(JsonObject file) {
        Map<String, GeoBone> bones = new LinkedHashMap<>();
        for (JsonElement e : file.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
            JsonObject b = e.getAsJsonObject();
            String name = b.get("name").getAsString();
            bones.put(name, new GeoBone(b.has("parent") ? bones.get(b.get("parent").getAsString()) : null, name));
        }
        return bones;
    }

    /** Reads a JSON resource of the game's resources, or null when there is none. */
    private static <R> R read(ResourceLocation id, Function<JsonObject, R> parse) {
        Resource resource = Minecraft.m_91087_().m_91098_().m_213713_(id).orElse(null);
        if (resource == null) return null;
        try (Reader in = resource.m_215508_()) {
            return parse.apply(JsonParser.parseReader(in).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
