// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.object.PlayState): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.object;

/** What an animation predicate answers: keep playing, or stop. */
public enum PlayState { CONTINUE, STOP }
