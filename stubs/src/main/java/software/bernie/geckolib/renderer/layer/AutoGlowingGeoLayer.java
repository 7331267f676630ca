// Stand-in for GeckoLib 4 (software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.renderer.layer;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Draws the model's "_glowmask" texture at full brightness (nothing is drawn here). */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) { super(renderer); }
}
