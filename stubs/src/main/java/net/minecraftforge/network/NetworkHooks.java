// Stand-in for Forge 47 (net.minecraftforge.network.NetworkHooks): Forge is not served here; written from the mod's calls.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public final class NetworkHooks {
    private NetworkHooks() {}

    /** The packet that tells clients a (modded) entity appeared: its numeric id, UUID and position. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity);
    }

    private static final class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final Entity entity;

        SpawnEntity(Entity entity) { this.entity = entity; }

        @Override
        public void m_5779_(FriendlyByteBuf buf) {
            // Forge also writes the entity type, rotation, velocity and any extra spawn data.
            buf.m_130130_(entity.m_19879_());
            buf.writeLong(entity.m_20148_().getMostSignificantBits());
            buf.writeLong(entity.m_20148_().getLeastSignificantBits());
            buf.writeDouble(entity.m_20185_());
            buf.writeDouble(entity.m_20186_());
            buf.writeDouble(entity.m_20189_());
        }

        /** The in-process client shares the server's entities, so there is nothing to add on arrival. */
        @Override
        public void m_5797_(ClientGamePacketListener listener) {}
    }
}
