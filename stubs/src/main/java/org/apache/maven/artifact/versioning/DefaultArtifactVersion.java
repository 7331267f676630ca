// Stand-in for Maven artifact 3.8 (org.apache.maven.artifact.versioning.DefaultArtifactVersion), as Forge 47 exposes mod versions: not served with Forge here; written from the mod's calls.
package org.apache.maven.artifact.versioning;

public class DefaultArtifactVersion implements ArtifactVersion {
    private final String version;

    public DefaultArtifactVersion(String version) { this.version = version; }

    @Override public boolean equals(Object o) { return o instanceof DefaultArtifactVersion d && d.version.equals(version); }
    @Override public int hashCode() { return version.hashCode(); }
    @Override public String toString() { return version; }
}
