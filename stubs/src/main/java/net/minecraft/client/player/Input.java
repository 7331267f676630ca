// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player.Input): the game is not served here; written from the mod's calls.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

public class Input {
    public float f_108566_, f_108567_;
    public boolean f_108568_, f_108569_, f_108570_, f_108571_, f_108572_, f_108573_;

    public void m_214106_(boolean slow, float slowFactor) {}
    public Vec2 m_108575_() { return new Vec2(f_108566_, f_108567_); }
}
