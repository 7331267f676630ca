// Stand-in for Forge 47 (net.minecraftforge.forgespi.language.IModInfo): Forge is not served here; written from the mod's calls.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();
}
