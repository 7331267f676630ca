// Stand-in for GeckoLib 4 (software.bernie.geckolib.cache.object.GeoBone): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** A model bone with its parent and children; each frame it starts again from the base pose. */
public class GeoBone implements CoreGeoBone {
    @Nullable private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float rotX, rotY, rotZ, posX, posY, posZ, scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;

    public GeoBone(@Nullable GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
        if (parent != null) parent.children.add(this);
    }

    @Override public String getName() { return name; }
    @Override @Nullable public GeoBone getParent() { return parent; }

    @Override public float getRotX() { return rotX; }
    @Override public float getRotY() { return rotY; }
    @Override public float getRotZ() { return rotZ; }
    @Override public void setRotX(float value) { rotX = value; }
    @Override public void setRotY(float value) { rotY = value; }
    @Override public void setRotZ(float value) { rotZ = value; }

    @Override public float getPosX() { return posX; }
    @Override public float getPosY() { return posY; }
    @Override public float getPosZ() { return posZ; }
    @Override public void setPosX(float value) { posX = value; }
    @Override public void setPosY(float value) { posY = value; }
    @Override public void setPosZ(float value) { posZ = value; }

    @Override public float getScaleX() { return scaleX; }
    @Override public float getScaleY() { return scaleY; }
    @Override public float getScaleZ() { return scaleZ; }
    @Override public void setScaleX(float value) { scaleX = value; }
    @Override public void setScaleY(float value) { scaleY = value; }
    @Override public void setScaleZ(float value) { scaleZ = value; }

    @Override public boolean isHidden() { return hidden; }
    @Override public void setHidden(boolean hidden) { this.hidden = hidden; }

    @Override
    public void setChildrenHidden(boolean hideChildren) {
        for (GeoBone child : children) {
            child.setHidden(hideChildren);
            child.setChildrenHidden(hideChildren);
        }
    }

    /**
     * This stub puts every bone back to zero rotation and position, unit scale and shown, whatever
     * the geo file gave it; GeckoLib instead restores the bone's initial snapshot, so rotation
     * baked into the model survives each frame's reset.
     */
    @Override
    public void resetToInitialPose() {
        rotX = rotY = rotZ = 0;
        posX = posY = posZ = 0;
        scaleX = scaleY = scaleZ = 1;
        hidden = false;
    }
}
