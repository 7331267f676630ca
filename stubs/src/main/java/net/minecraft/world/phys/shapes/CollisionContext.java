// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.shapes.CollisionContext): the game is not served here; written from the mod's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who is asking for a collision shape; the empty context has no entity. */
public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    Entity entity();

    static CollisionContext m_82749_() { return EMPTY; }
    static CollisionContext m_82750_(Entity e) { return () -> e; }
}
