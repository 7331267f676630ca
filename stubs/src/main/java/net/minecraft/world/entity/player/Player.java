// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Player): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class Player extends LivingEntity {
    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE(null), NOT_POSSIBLE_NOW("block.minecraft.bed.no_sleep"), TOO_FAR_AWAY("block.minecraft.bed.too_far_away"),
        OBSTRUCTED("block.minecraft.bed.obstructed"), OTHER_PROBLEM(null), NOT_SAFE("block.minecraft.bed.not_safe");

        private final String messageKey;

        BedSleepingProblem(String messageKey) { this.messageKey = messageKey; }

        public Component m_36423_() { return messageKey == null ? null : Component.m_237115_(messageKey); }
    }

    protected static final EntityDataAccessor<Byte> f_36089_ = SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135027_);

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData f_36097_ = new FoodData();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    private int sleepCounter;
    private boolean fallFlying;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.m_20084_(profile.getId());
        this.gameProfile = profile;
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0f);
    }

    public static AttributeSupplier.Builder m_36340_() {
        // Luck and Forge's block and entity reach attributes are not registered here, unlike the
        // game.
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22283_);
    }

    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(f_36089_, (byte) 0); }

    public abstract boolean m_5833_();
    public abstract boolean m_7500_();

    public net.minecraft.world.item.ItemCooldowns m_36335_() { return cooldowns; }
    /** A player's head turns with the view. */
    @Override public void m_146922_(float yRot) { super.m_146922_(yRot); f_20885_ = yRot; }

    public void m_6915_() { f_36096_ = f_36095_; }
    @Override public double m_6049_() { return -0.35; }

    /** Creative and spectator players (invulnerable abilities) take only damage that bypasses invulnerability. */
    @Override
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        // Unlike the game, drowning, fall, fire and freezing damage are not made harmless here
        // when their game rule is off.
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }

    /** A melee hit: the attack damage attribute and what the held weapon adds, as player-attack damage, with a little knockback. */
    public void m_5706_(net.minecraft.world.entity.Entity target) {
        // The game reads the weapon bonus through the attack damage attribute's modifiers and
        // scales by attack charge, critical hits, enchantments and sweeping, none of which happen
        // here; it also adds knockback only for sprinting or the Knockback enchantment, while this
        // stub always adds 0.5.
        if (!target.m_6087_() && !(target instanceof LivingEntity)) return;
        net.minecraft.world.item.Item held = m_21205_().m_41720_();
        float dmg = (float) m_21133_(Attributes.f_22281_) + (held instanceof net.minecraft.world.item.SwordItem s ? s.m_43299_()
                : held instanceof net.minecraft.world.item.AxeItem a ? a.m_40338_() : 0);
        if (target.m_6469_(m_269291_().m_269075_(this), dmg)) {
            if (target instanceof LivingEntity l) {
                double yaw = Math.toRadians(m_146908_());
                l.m_147240_(0.5, Math.sin(yaw), -Math.cos(yaw));
            }
            m_21335_(target);
        }
    }

    /** Right-click on an entity: the entity's own interaction. */
    public net.minecraft.world.InteractionResult m_36157_(net.minecraft.world.entity.Entity target, net.minecraft.world.InteractionHand hand) {
        // The game also fires Forge's entity-interact event and, when the entity passes, tries the
        // held item's use on a living target; here only the entity's answer counts.
        if (m_5833_()) return net.minecraft.world.InteractionResult.PASS;
        return target.m_6096_(this, hand);
    }
    public boolean m_36341_() { return m_6144_(); }
    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return f_36097_; }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    @Override public SoundSource m_5720_() { return SoundSource.PLAYERS; }
    /** The main hand is the selected hotbar slot of the inventory, so both the hand and the slot see one stack. */
    @Override public ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        // Off hand and armour come from the entity's own slots here, not from this inventory's
        // armour and off-hand lists as in the game, so the two can disagree.
        return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? inventory.m_36056_() : super.m_6844_(slot);
    }
    @Override public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) inventory.m_6836_(inventory.f_35977_, stack); else super.m_8061_(slot, stack);
    }

    public void m_5661_(Component message, boolean actionBar) {}
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        // The stack leaves with the item entity's small random motion and no Forge toss event,
        // whereas the game throws it along the view and lets an ItemTossEvent listener cancel it.
        ItemEntity e = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        e.m_32010_(40);
        m_9236_().m_7967_(e);
        return e;
    }

    public int m_36318_() { return sleepCounter; }

    /** Lies down in the bed at pos unless a PlayerSleepInBedEvent listener objects. */
    public com.mojang.datafixers.util.Either<BedSleepingProblem, net.minecraft.util.Unit> m_7720_(BlockPos pos) {
        BedSleepingProblem problem = ForgeEventFactory.onPlayerSleepInBed(this, java.util.Optional.of(pos));
        if (problem != null) return com.mojang.datafixers.util.Either.left(problem);
        m_5802_(pos);
        sleepCounter = 0;
        return com.mojang.datafixers.util.Either.right(net.minecraft.util.Unit.INSTANCE);
    }
    public void m_6145_(boolean wakeImmediately, boolean updateLevel) {
        ForgeEventFactory.onPlayerWakeup(this, wakeImmediately, updateLevel);
        m_5796_();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    @Override public boolean m_21255_() { return fallFlying; }
    public void m_36320_() { fallFlying = true; }
    public void m_36321_() { fallFlying = false; }

    @Override
    public void m_8119_() {
        ForgeEventFactory.onPlayerPreTick(this);
        // Unlike the game, a sleeper is not woken here when the time no longer allows sleep, food
        // does not tick, and an open menu that is no longer valid is not closed.
        if (m_5803_()) { if (sleepCounter < 100) sleepCounter++; }
        else if (sleepCounter > 0 && ++sleepCounter >= 110) sleepCounter = 0;
        super.m_8119_();
        inventory.m_36068_();
        cooldowns.m_41518_();
        ForgeEventFactory.onPlayerPostTick(this);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128376_("SleepTimer", (short) sleepCounter);
        tag.m_128405_("foodLevel", f_36097_.m_38702_());
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        sleepCounter = tag.m_128448_("SleepTimer");
        if (tag.m_128441_("foodLevel")) f_36097_.m_38705_(tag.m_128451_("foodLevel"));
    }
}
