// Stand-in for Maven artifact 3.8 (org.apache.maven.artifact.versioning.ArtifactVersion), as Forge 47 exposes mod versions: not served with Forge here; written from the mod's calls.
package org.apache.maven.artifact.versioning;

/** A mod's version; toString gives the version string. */
public interface ArtifactVersion {}
