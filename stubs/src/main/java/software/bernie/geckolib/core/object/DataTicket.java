// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.object.DataTicket): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.object;

/** A typed key for extra data handed to models through an AnimationState. */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    /**
     * Keys compare by identity here; GeckoLib compares id and type.
     */
    @Override public String toString() { return "DataTicket[" + id + "]"; }
}
