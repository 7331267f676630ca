// Stand-in for Forge 47 (net.minecraftforge.fml.ModContainer): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;


/** One loaded mod: its id, version and own event bus. */
public class ModContainer {
    private final String modId;
    private final IModInfo info;
    private final IEventBus eventBus = new EventBus();

    public ModContainer(String modId, String version) {
        this.modId = modId;
        ArtifactVersion v = new DefaultArtifactVersion(version);
        this.info = new IModInfo() {
            @Override public ArtifactVersion getVersion() { return v; }
        };
    }

    public String getModId() { return modId; }
    public IModInfo getModInfo() { return info; }
    public IEventBus getEventBus() { return eventBus; }

    /** Posts an event on this mod's own bus. */
    public boolean postEvent(Event e) { return eventBus.post(e); }
}
