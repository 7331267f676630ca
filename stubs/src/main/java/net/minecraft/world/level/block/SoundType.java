// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.SoundType): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes when broken, stepped on, placed, hit and fallen on. */
public class SoundType {
    public static final SoundType f_56736_ = of("wood");
    public static final SoundType f_56742_ = of("stone");
    /**
     * Pitch 1.0 here, where the game's metal sound type uses 1.5.
     */
    public static final SoundType f_56743_ = of("metal");
    public static final SoundType f_56744_ = of("glass");
    public static final SoundType f_56745_ = of("wool");
    public static final SoundType f_56746_ = of("sand");
    public static final SoundType f_56740_ = of("grass");
    public static final SoundType f_56739_ = of("gravel");
    public static final SoundType f_56747_ = of("snow");
    public static final SoundType f_56762_ = of("lantern");
    public static final SoundType f_154659_ = of("candle");

    private final float volume, pitch;
    /**
     * Hit and fall sounds are stored but have no getters here, unlike the game's class.
     */
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume; this.pitch = pitch;
        this.breakSound = breakSound; this.stepSound = stepSound; this.placeSound = placeSound; this.hitSound = hitSound; this.fallSound = fallSound;
    }

    private static SoundType of(String material) {
        return new SoundType(1.0F, 1.0F, ev(material, "break"), ev(material, "step"), ev(material, "place"), ev(material, "hit"), ev(material, "fall"));
    }
    private static SoundEvent ev(String material, String what) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + material + "." + what)); }

    public float m_56773_() { return volume; }
    public float m_56774_() { return pitch; }
    public SoundEvent m_56775_() { return breakSound; }
    public SoundEvent m_56776_() { return stepSound; }
    public SoundEvent m_56777_() { return placeSound; }
}
