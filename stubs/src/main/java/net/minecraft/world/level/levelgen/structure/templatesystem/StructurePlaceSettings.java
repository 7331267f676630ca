// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Mirror;

/** How a template is placed: mirror and whether entities are left out. */
public class StructurePlaceSettings {
    /**
     * No rotation here; only the mirror is read.
     */
    private Mirror mirror = Mirror.NONE;
    private boolean ignoreEntities, finalizeEntities;

    public StructurePlaceSettings m_74377_(Mirror m) { mirror = m; return this; }
    public StructurePlaceSettings m_74392_(boolean ignore) { ignoreEntities = ignore; return this; }
    public StructurePlaceSettings m_74402_(boolean finalize) { finalizeEntities = finalize; return this; }
    public Mirror m_74401_() { return mirror; }
}
