package com.taltanex.entity.misc;

import com.taltanex.core.ModItems;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.surveyor.SurveyorEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

// Placed survey stake with a looping flutter animation. A player hitting it gets the stake item
// back (carrying its text) and the Surveyor is told the stake was pulled.
public class SurveyStakeEntity extends Entity implements GeoEntity {

    /**
     * Registered against this class, so the accessor id is tied to SurveyStakeEntity's synced data
     * layout; it must stay static and be registered exactly once.
     */
    private static final EntityDataAccessor<String> TAG = SynchedEntityData.m_135353_(
            SurveyStakeEntity.class, EntityDataSerializers.f_135030_);
    // Synced text; saved under "Tag" in NBT and copied onto the returned item.
    public String tagText() { return this.f_19804_.m_135370_(TAG); }
    public void setTagText(String s) {
        // Set on the server so the value reaches tracking clients through synced entity data.
        this.f_19804_.m_135381_(TAG, s);
    }

    private static final RawAnimation FLUTTER = RawAnimation.begin()
            .thenLoop("animation.taltanex.survey_stake.flutter");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public UUID owner;
    public int corner;

    public SurveyStakeEntity(EntityType<?> type, Level world) { super(type, world); }

    /**
     * Defaults to the empty string, so a stake that never got text still saves and returns a "Tag"
     * entry.
     */
    @Override protected void m_8097_() { this.f_19804_.m_135372_(TAG, ""); }

    @Override public boolean m_6087_() { return true; }   // targetable so it can be hit

    // Server side only: a hit from a player returns the stake item (or drops it if the inventory
    // is full), plays the tag sound, notifies the Surveyor and removes the stake. Other damage
    // does nothing.
    @Override public boolean m_6469_(DamageSource src, float amount) {
        // The removed check keeps a second hit in the same tick from handing out a second item.
        if (!this.m_9236_().m_5776_() && !this.m_213877_()) {
            if (src.m_7639_() instanceof ServerPlayer p) {
                ItemStack item = new ItemStack(ModItems.SURVEY_STAKE.get());
                item.m_41784_().m_128359_("Tag", this.tagText());
                // The stack is built fresh each hit, so the drop fallback only runs when adding to
                // the inventory fails.
                if (!p.m_150109_().m_36054_(item)) {
                    p.m_36176_(item, false);
                }
                this.m_9236_().m_5594_(null, this.m_20183_(), ModSounds.get("stake.tag"),
                        SoundSource.BLOCKS, 0.8F, 0.8F);
                // Called before removal, so the Surveyor still sees this stake's owner and corner.
                SurveyorEntity.onStakePulled(p, this);
                this.m_146870_();
            }
            // Non-player damage is swallowed: the stake stays put but the hit still counts as
            // handled.
            return true;
        }
        // Client side also reports the hit as handled and leaves all the work to the server.
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing "Tag" key reads back as empty text rather than null.
        this.setTagText(tag.m_128461_("Tag"));
        // Owner is optional; without the key it keeps its current value, which is null for a new
        // entity.
        if (tag.m_128403_("Owner")) owner = tag.m_128342_("Owner");
        // A missing "Corner" key reads as 0.
        corner = tag.m_128451_("Corner");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("Tag", this.tagText());
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("Corner", corner);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0,
                s -> s.setAndContinue(FLUTTER)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
