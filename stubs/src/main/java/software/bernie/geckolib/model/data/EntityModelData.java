// Stand-in for GeckoLib 4 (software.bernie.geckolib.model.data.EntityModelData): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.model.data;

/** Per-frame entity facts a model may use: sitting, child, head yaw relative to the body and head pitch (degrees). */
public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {}
