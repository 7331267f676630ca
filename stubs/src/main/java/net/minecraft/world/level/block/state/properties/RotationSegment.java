// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties.RotationSegment): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class RotationSegment {
    public static int m_246374_(float yaw) { return Math.floorMod(Math.round(yaw * 16.0F / 360.0F), 16); }
    public static int m_245225_(Direction d) { return d.m_122434_() == Direction.Axis.Y ? 0 : d.m_122416_() * 4; }
}
