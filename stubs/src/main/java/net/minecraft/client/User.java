// Stand-in for Minecraft 1.20.1 (net.minecraft.client.User): the game is not served here; written from the mod's calls.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String m_92546_() { return name; }
}
