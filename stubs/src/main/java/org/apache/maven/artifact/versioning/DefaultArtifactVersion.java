// Stand-in for Maven artifact 3.8 (org.apache.maven.artifact.versioning.DefaultArtifactVersion), as Forge 47 exposes mod versions: not served with Forge here; written from the mod's calls.
package org.apache.maven.artifact.versioning;

/** A version string split into major.minor.incremental; toString gives the string back unchanged. */
public class DefaultArtifactVersion implements ArtifactVersion {
    private final String version;
    private final int[] parts = new int[3];

    public DefaultArtifactVersion(String version) {
        this.version = version;
        String head = version.split("[-+]", 2)[0];
        String[] nums = head.split("\\.");
        for (int i = 0; i < Math.min(3, nums.length); i++) {
            try { parts[i] = Integer.parseInt(nums[i]); } catch (NumberFormatException e) { break; }
        }
    }

    @Override public int getMajorVersion() { return parts[0]; }
    @Override public int getMinorVersion() { return parts[1]; }
    @Override public int getIncrementalVersion() { return parts[2]; }

    @Override
    public int compareTo(ArtifactVersion o) {
        int c = Integer.compare(getMajorVersion(), o.getMajorVersion());
        if (c == 0) c = Integer.compare(getMinorVersion(), o.getMinorVersion());
        if (c == 0) c = Integer.compare(getIncrementalVersion(), o.getIncrementalVersion());
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof DefaultArtifactVersion d && d.version.equals(version); }
    @Override public int hashCode() { return version.hashCode(); }
    @Override public String toString() { return version; }
}
