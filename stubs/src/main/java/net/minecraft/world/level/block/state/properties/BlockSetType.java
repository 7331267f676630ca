// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties.BlockSetType): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The material set of a door or trapdoor: whether a hand opens it, and its open/close sounds. */
public final class BlockSetType {
    private final String name;
    private final boolean canOpenByHand;
    private final SoundEvent doorOpen, doorClose;

    /**
     * The game's record also carries trapdoor, plate and button sounds.
     */
    public BlockSetType(String name, boolean canOpenByHand, String doorSoundPrefix) {
        this.name = name;
        this.canOpenByHand = canOpenByHand;
        this.doorOpen = SoundEvent.m_262824_(new ResourceLocation("minecraft", doorSoundPrefix + ".open"));
        this.doorClose = SoundEvent.m_262824_(new ResourceLocation("minecraft", doorSoundPrefix + ".close"));
    }

    public String name() { return name; }
    public boolean f_278463_() { return canOpenByHand; }
    public SoundEvent doorOpen() { return doorOpen; }
    public SoundEvent doorClose() { return doorClose; }
}
