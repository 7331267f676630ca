// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Abilities): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;
}
