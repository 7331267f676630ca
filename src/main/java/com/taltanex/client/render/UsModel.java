package com.taltanex.client.render;

import com.taltanex.Taltanex;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Shared GeckoLib model.
 *
 * <p>Resolves geometry, animation and texture from the mod's resource paths, sways any bone
 * named {@code tnd_*} (tendril) procedurally, and makes any bone named {@code str_*} cancel
 * the rotation of its parents so it hangs straight.
 */
public class UsModel<T extends GeoAnimatable> extends GeoModel<T> {

    private static final float DEG = 0.017453292F;

    protected final ResourceLocation geo, anim, tex;

    private float swayDeg = 4F, swaySpeed = 1F;

    // Per-tendril [phase0, phase1, amp, speed], cached by bone name.
    private final Map<String, float[]> tendrils = new HashMap<>();

    // Scratch for plumb(), allocated once rather than per bone per frame.
    private final Quaternionf q = new Quaternionf(),
                              local = new Quaternionf();
    private final Vector3f euler = new Vector3f();

    public UsModel(String id) {
        // A single id is used for the geometry, animation and texture paths alike.
        this(id, id, id);
    }

    public UsModel(String geoId, String animId, String texId) {
        this.geo = Taltanex.id("geo/entity/" + geoId + ".geo.json");
        this.anim = Taltanex.id("animations/entity/" + animId + ".animation.json");
        this.tex = Taltanex.id("textures/entity/" + texId + ".png");
    }

    /**
     * Sets the tendril sway amplitude in degrees and its speed. Generic so that a model built
     * with a diamond in a renderer factory still takes the renderer's entity type.
     */
    @SuppressWarnings("unchecked")
    public <E extends T> UsModel<E> sway(float degrees, float speed) {
        this.swayDeg = degrees;
        this.swaySpeed = speed;
        return (UsModel<E>) this;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) { return geo; }

    @Override
    public ResourceLocation getTextureResource(T animatable) { return tex; }

    @Override
    public ResourceLocation getAnimationResource(T animatable) { return anim; }

    @Override
    public void setCustomAnimations(T animal, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(animal, instanceId, state);

        // Animation ticks converted to seconds, then scaled by the sway speed.
        float t = ((float) state.getAnimationTick() / 20F) * swaySpeed;
        // Sways harder while moving.
        float moving = 1F + 1.6F * Math.min(1F, Math.abs(state.getLimbSwingAmount()));
        // Only the low 10 bits of the instance id are used, so phases repeat every 1024 instances.
        float seed = (instanceId & 1023) * 0.37F; // per-instance phase offset

        for (CoreGeoBone core : getAnimationProcessor().getRegisteredBones()) {
            String name = core.getName();
            if (name.startsWith("tnd_")) {
                // Parameters are cached per name, and are shared between all instances of this
                // model.
                float[] s = tendrils.computeIfAbsent(name, UsModel::tendril);
                float amp = swayDeg * DEG * s[2] * moving;
                float wave = t * s[3] + s[0] + seed;
                core.setRotX(core.getRotX() + amp * (float) Math.sin(wave));
                core.setRotZ(core.getRotZ() + amp * 0.7F * (float) Math.cos(wave * 0.83F + s[1]));
            }
        }

        // String bones cancel their parents' rotation so they hang straight.
        for (CoreGeoBone core : getAnimationProcessor().getRegisteredBones()) {
            if (core.getName().startsWith("str_") && core instanceof GeoBone bone) {
                plumb(bone);
            }
        }
    }

    /**
     * Sets this bone's rotation to the inverse of its ancestors' combined rotation, so it keeps
     * the model's base orientation however the parents are turned.
     */
    private void plumb(GeoBone bone) {
        q.identity();
        // Rotations are composed from the nearest parent out to the root, each on the left.
        for (GeoBone p = bone.getParent(); p != null; p = p.getParent()) {
            local.rotationZYX(p.getRotZ(), p.getRotY(), p.getRotX());
            // Multiplies into q, writing the result back into q.
            local.mul(q, q);
        }
        // The conjugate of a unit quaternion is its inverse.
        q.conjugate().getEulerAnglesZYX(euler);
        bone.setRotX(euler.x);
        bone.setRotY(euler.y);
        bone.setRotZ(euler.z);
    }

    /** Sway parameters from a tendril bone's name and its trailing depth number. */
    private static float[] tendril(String name) {
        // A name without a valid number gets depth 1.
        int cut = name.lastIndexOf('_'), order = 1;
        // Requiring cut above 3 makes the underscore of the "tnd_" prefix itself never count as a
        // depth separator.
        if (cut > 3) {
            try {
                order = Integer.parseInt(name.substring(cut + 1));
            } catch (NumberFormatException ignored) {
                // A non-number suffix stays part of the hashed name.
                cut = name.length();
            }
        }
        // Hash the name without the depth number, so all segments of one tendril share it.
        int h = name.substring(0, Math.max(4, cut)).hashCode();
        // Two 16-bit halves of the hash give two independent phases in 0..2π.
        float p0 = ((h & 0xFFFF) / 65535F) * 6.2832F;
        float p1 = (((h >>> 16) & 0xFFFF) / 65535F) * 6.2832F;
        // Speed factor between 0.55 and 0.9.
        float f = 0.55F + 0.35F * (((h >>> 8) & 0xFF) / 255F);
        // The phases advance down the tendril so the wave travels along it.
        return new float[]{ p0 - order * 0.55F, p1, 0.35F + 0.3F * order, f };
    }
}
