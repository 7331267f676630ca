// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.animatable.model.CoreGeoBone): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.animatable.model;

/** A named model bone with rotation (radians), position and scale that animations and models change. */
public interface CoreGeoBone {
    String getName();
    CoreGeoBone getParent();

    float getRotX();
    float getRotY();
    float getRotZ();
    void setRotX(float value);
    void setRotY(float value);
    void setRotZ(float value);

    float getPosX();
    float getPosY();
    float getPosZ();
    void setPosX(float value);
    void setPosY(float value);
    void setPosZ(float value);

    float getScaleX();
    float getScaleY();
    float getScaleZ();
    void setScaleX(float value);
    void setScaleY(float value);
    void setScaleZ(float value);

    boolean isHidden();
    void setHidden(boolean hidden);

    /** Hides (or shows again) every bone below this one, leaving this bone as it is. */
    void setChildrenHidden(boolean hideChildren);

    /** Puts rotation, position, scale and visibility back to the base pose. */
    void resetToInitialPose();
}
