/*
 * Removes itself when a player right-clicks it holding one specific item, after playing a sound
 * and passing itself to StandInEntity.onMarkCut. Its UUID and index are persisted to NBT under
 * "StandIn" and "Index", and clients spawn it through the Forge spawning packet. It has no synced
 * data and registers no animation controllers.
 */
package com.taltanex.entity.misc;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

// Tape mark tied to a stand-in; cutting it notifies the stand-in (StandInEntity.onMarkCut).
public class TapeMarkEntity extends Entity implements GeoEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public UUID standIn;   // NBT
    public int index;      // NBT

    public TapeMarkEntity(EntityType<?> type, Level world) { super(type, world); }

    @Override protected void m_8097_() {}

    @Override public boolean m_6087_() { return true; }   // right-click to cut

    // Right-click while holding the cutting item: on the server, play the cut sound, notify the
    // stand-in and remove the mark. Any other item passes.
    @Override
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        // Only the stack in the interacting hand is checked, so a matching item in the other hand
        // does not count; PASS lets the game try the other hand or other interactions.
        if (!player.m_21120_(hand).m_150930_(net.minecraft.world.item.Items.f_42574_)) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        // Sound, notification and removal run on the server alone, so onMarkCut is called once
        // rather than on both sides.
        if (!this.m_9236_().m_5776_()) {
            this.m_9236_().m_5594_(null, this.m_20183_(),
                    net.minecraft.sounds.SoundEvents.f_12344_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.3F);
            // The callback runs before the mark is discarded, so it receives the mark with its
            // standIn and index still set.
            com.taltanex.entity.stand_in.StandInEntity.onMarkCut(this);
            this.m_146870_();
        }
        // Both sides report success, with the kind of success depending on whether this is the
        // client.
        return net.minecraft.world.InteractionResult.m_19078_(this.m_9236_().m_5776_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A tag without "StandIn" leaves standIn null, and a missing "Index" reads as 0.
        if (tag.m_128403_("StandIn")) standIn = tag.m_128342_("StandIn");
        index = tag.m_128451_("Index");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // A null standIn is not written, so the mark reloads with standIn still null.
        if (standIn != null) tag.m_128362_("StandIn", standIn);
        tag.m_128405_("Index", index);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
