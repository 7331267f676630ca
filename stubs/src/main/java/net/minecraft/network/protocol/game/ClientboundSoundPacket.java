// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ClientboundSoundPacket): the game is not served here; written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    /**
     * The game stores each coordinate as an int count of eighths of a block, so its getters return
     * multiples of 0.125; this stub keeps exact doubles.
     */
    private final double x, y, z;
    private final float volume, pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) {
        this.sound = sound; this.source = source; this.x = x; this.y = y; this.z = z;
        this.volume = volume; this.pitch = pitch; this.seed = seed;
    }

    public ClientboundSoundPacket(FriendlyByteBuf buf) {
        this(Holder.m_205709_(SoundEvent.m_262824_(buf.m_130281_())), buf.m_130066_(SoundSource.class),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readLong());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130085_(sound.m_203334_().m_11660_());
        buf.m_130068_(source);
        buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z);
        buf.writeFloat(volume); buf.writeFloat(pitch); buf.writeLong(seed);
    }
    @Override public void m_5797_(ClientGamePacketListener l) { l.m_5582_(this); }

    public Holder<SoundEvent> m_263229_() { return sound; }
    public SoundSource m_11913_() { return source; }
    public double m_11917_() { return x; }
    public double m_11918_() { return y; }
    public double m_11919_() { return z; }
    public float m_11920_() { return volume; }
    public float m_11921_() { return pitch; }
    public long m_237848_() { return seed; }
}
