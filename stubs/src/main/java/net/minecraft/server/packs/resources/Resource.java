// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.Resource): the game is not served here; written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One file of a resource pack: opened on demand. */
public class Resource {
    /** Opens the file's bytes. */
    public interface Opener { InputStream open() throws IOException; }

    private final Opener opener;

    public Resource(Opener opener) { this.opener = opener; }

    public InputStream m_215507_() throws IOException { return opener.open(); }
    public BufferedReader m_215508_() throws IOException { return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8)); }
}
