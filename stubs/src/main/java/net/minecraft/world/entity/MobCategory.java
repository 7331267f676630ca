// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.MobCategory): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * The game has further categories that this stub leaves out.
     */
    MONSTER("monster", 70), CREATURE("creature", 10), AMBIENT("ambient", 15), WATER_CREATURE("water_creature", 5), MISC("misc", -1);

    private final String name;
    private final int max;

    MobCategory(String name, int max) { this.name = name; this.max = max; }

    public String m_21607_() { return name; }
    public int m_21608_() { return max; }
}
