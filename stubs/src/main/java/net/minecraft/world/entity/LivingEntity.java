// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.LivingEntity): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    protected boolean f_20890_;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private float speed;
    private BlockPos sleepingPos;
    private boolean usingItem;

    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public int f_20916_, f_20919_;
    public float f_20900_, f_20901_, f_20902_;
    protected boolean f_20899_;
    public boolean f_20911_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
        this.f_20883_ = this.f_20885_ = m_146908_();
    }

    @Override protected void m_8097_() {}

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21183_() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // attributes and health
    public AttributeMap m_21204_() { return attributes; }
    public AttributeInstance m_21051_(Attribute a) { return attributes.m_22146_(a); }
    public double m_21133_(Attribute a) { return attributes.m_22181_(a); }
    public double m_21172_(Attribute a) { return attributes.m_22185_(a); }
    public float m_21223_() { return health; }
    public void m_21153_(float h) { this.health = Math.max(0f, Math.min(h, m_21233_())); }
    /**
     * With no maximum-health attribute this stub gives 20, where the game looks the attribute up
     * and fails when it is missing.
     */
    public float m_21233_() { return attributes.m_22171_(Attributes.f_22276_) ? (float) m_21133_(Attributes.f_22276_) : 20f; }
    public void m_5634_(float amount) { if (health > 0) m_21153_(health + amount); }
    public boolean m_21224_() { return health <= 0f; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0f; }

    private float absorption;
    public float m_6103_() { return absorption; }
    public void m_7911_(float amount) { absorption = Math.max(0f, amount); }

    /** Pushes away from (dx, dz) by strength, less by the knockback resistance. */
    public void m_147240_(double strength, double dx, double dz) {
        // This stub fires no knockback event. When the direction is zero it leaves the velocity
        // unchanged, where the game still halves the horizontal speed.
        double resist = m_21204_().m_22171_(Attributes.f_22278_) ? m_21133_(Attributes.f_22278_) : 0.0;
        strength *= 1.0 - resist;
        if (strength <= 0) return;
        f_19812_ = true;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-5) return;
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_ / 2 - dx / len * strength, m_20096_() ? Math.min(0.4, v.f_82480_ / 2 + strength) : v.f_82480_, v.f_82481_ / 2 - dz / len * strength);
    }

    /** Suffocation in walls, burning and drowning, each as the game deals it. */
    @Override
    public void m_6075_() {
        super.m_6075_();
        if (m_9236_().f_46443_ || !m_6084_()) return;
        if (m_5830_()) m_6469_(m_269291_().m_269318_(), 1f);
        if (m_6060_() && m_20094_() % 20 == 0) m_6469_(m_269291_().m_269387_(), 1f);
        // This stub does not check the Water Breathing effect, which in the game stops drowning.
        if (m_5842_() && !m_6040_()) {
            m_20301_(m_20146_() - 1);
            if (m_20146_() <= -20) { m_20301_(0); m_6469_(m_269291_().m_269063_(), 2f); }
        } else if (m_20146_() < 300) {
            m_20301_(Math.min(m_20146_() + 4, 300));
        }
    }

    // effects
    public boolean m_7292_(MobEffectInstance inst) { return m_147207_(inst, null); }
    /**
     * This stub always returns true and fires no effect events. The game returns whether the
     * effect was added or changed, and lets Forge events refuse it.
     */
    public boolean m_147207_(MobEffectInstance inst, Entity source) {
        MobEffectInstance old = effects.get(inst.m_19544_());
        if (old == null) effects.put(inst.m_19544_(), new MobEffectInstance(inst));
        else old.m_19558_(inst);
        return true;
    }
    public boolean m_21023_(MobEffect e) { return effects.containsKey(e); }
    public MobEffectInstance m_21124_(MobEffect e) { return effects.get(e); }
    public boolean m_21195_(MobEffect e) { return effects.remove(e) != null; }
    public boolean m_21219_() { boolean any = !effects.isEmpty(); effects.clear(); return any; }
    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }
    protected void m_21217_() {
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) if (!it.next().m_19552_(this, () -> {})) it.remove();
    }

    // equipment
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public void m_21190_(InteractionHand hand) {}
    public void m_21011_(InteractionHand hand, boolean sync) { f_20911_ = true; }
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    public boolean m_6117_() { return usingItem; }
    public ItemStack m_21211_() { return useItem; }
    public int m_21212_() { return useItemRemaining; }
    /** Starts using the held item for its use duration; each tick fires LivingEntityUseItemEvent.Tick. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || usingItem) return;
        useItem = stack; useItemRemaining = stack.m_41779_(); usingItem = true;
    }
    public void m_5810_() { usingItem = false; useItem = ItemStack.f_41583_; useItemRemaining = 0; }
    protected void m_21329_() {
        if (!usingItem) return;
        useItemRemaining = ForgeEventFactory.onItemUseTick(this, useItem, useItemRemaining);
        if (useItemRemaining > 0) useItemRemaining--;
        // When the count runs out this stub only stops, where the game finishes the use and puts
        // the result stack in the hand.
        if (useItemRemaining <= 0) m_5810_();
    }

    // rotation
    @Override public float m_6080_() { return f_20885_; }
    @Override public float m_5675_(float partial) { return partial == 1f ? f_20885_ : f_20886_ + (f_20885_ - f_20886_) * partial; }
    @Override public void m_5616_(float r) { f_20885_ = r; }
    @Override public void m_5618_(float r) { f_20883_ = r; }
    protected float m_5632_(float targetYaw, float amount) {
        float d = wrap(targetYaw - f_20883_);
        f_20883_ += d * 0.3f;
        float head = wrap(m_146908_() - f_20883_);
        if (Math.abs(head) > 50f) f_20883_ += head - Math.signum(head) * 50f;
        return amount;
    }
    static float wrap(float a) { a %= 360f; if (a >= 180f) a -= 360f; if (a < -180f) a += 360f; return a; }

    // combat
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity e) { lastHurtByMob = e; lastHurtByMobTimestamp = f_19797_; }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    public LivingEntity m_21214_() { return lastHurtMob; }
    public int m_21215_() { return lastHurtMobTimestamp; }
    public void m_21335_(Entity e) { if (e instanceof LivingEntity l) lastHurtMob = l; lastHurtMobTimestamp = f_19797_; }
    /**
     * This stub only compares levels and eye distance, while the game also casts a ray and sees
     * nothing through blocks.
     */
    public boolean m_142582_(Entity e) {
        return e.m_9236_() == m_9236_() && m_146892_().m_82554_(e.m_146892_()) < 128.0;
    }

    /** Hurts the entity as the game does: LivingAttackEvent, then LivingHurtEvent and LivingDamageEvent (each may cancel or change the amount), then death. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || f_20890_ || health <= 0f) return false;
        if (!ForgeHooks.onLivingAttack(this, source, amount)) return false;
        // During invulnerability the game still lets a bigger hit through for the difference over
        // the last hit, while this stub refuses every hit then.
        if (f_19802_ > 10) return false;
        f_19802_ = 20;
        f_20916_ = 10;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            m_6703_(attacker);
            attacker.m_21335_(this);
        }
        m_6475_(source, amount);
        if (health <= 0f) {
            SoundEvent death = m_5592_();
            if (death != null) m_5496_(death, 1f, 1f);
            m_6667_(source);
        } else {
            SoundEvent hurt = m_7975_(source);
            if (hurt != null) m_5496_(hurt, 1f, 1f);
        }
        return true;
    }
    protected void m_6475_(DamageSource source, float amount) {
        amount = ForgeHooks.onLivingHurt(this, source, amount);
        if (amount <= 0f) return;
        // This stub applies no armor or enchantment protection, which the game applies before
        // absorption.
        float afterAbsorb = Math.max(amount - absorption, 0f);
        m_7911_(absorption - (amount - afterAbsorb));
        amount = ForgeHooks.onLivingDamage(this, source, afterAbsorb);
        if (amount <= 0f) return;
        m_21153_(health - amount);
    }
    public void m_6667_(DamageSource source) {
        if (f_20890_ || m_213877_()) return;
        if (ForgeHooks.onLivingDeath(this, source)) return;
        f_20890_ = true;
        // Looting is always 0 here, and no loot table or experience is dropped, unlike the game.
        m_7472_(source, 0, source.m_7639_() instanceof net.minecraft.world.entity.player.Player);
    }
    /** The /kill of a living thing: health to zero and death, whatever its invulnerability. */
    @Override
    public void m_6074_() {
        if (f_20890_ || m_213877_()) return;
        m_21153_(0f);
        m_6667_(m_269291_().m_269264_());
        if (!f_20890_) m_21153_(1f);
    }
    protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) {}
    protected SoundEvent m_7975_(DamageSource source) { return null; }
    protected SoundEvent m_5592_() { return null; }
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        float[] fall = ForgeHooks.onLivingFall(this, distance, multiplier);
        if (fall == null) return false;
        // The game also takes Jump Boost levels off the distance, and this stub does not.
        int dmg = (int) Math.ceil((fall[0] - 3f) * fall[1]);
        if (dmg <= 0) return false;
        m_6469_(source, dmg);
        return true;
    }

    // sleeping
    public Optional<BlockPos> m_21257_() { return Optional.ofNullable(sleepingPos); }
    public boolean m_5803_() { return sleepingPos != null; }
    public void m_5802_(BlockPos pos) { sleepingPos = pos; m_20124_(Pose.SLEEPING); m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.6875, pos.m_123343_() + 0.5); }
    public void m_5796_() { sleepingPos = null; m_20124_(Pose.STANDING); }

    // movement
    public boolean m_6147_() { return false; }
    public boolean m_6040_() { return false; }
    protected boolean m_6129_() { return true; }
    public boolean m_21255_() { return false; }
    public float m_6113_() { return speed; }
    public void m_7910_(float s) { speed = s; }
    public void m_6862_(boolean jumping) { f_20899_ = jumping; }
    protected float m_6118_() { return 0.42f; }
    protected void m_6135_() {
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_, m_6118_(), v.f_82481_);
        f_19812_ = true;
    }

    public void m_7023_(Vec3 input) {
        // On the ground the speed is scaled for the friction of an ordinary block (0.6), in the air it is the small flying speed.
        double speedNow = m_20096_() ? m_6113_() * (0.216 / (0.546 * 0.546 * 0.546)) : 0.02;
        if (input.m_82556_() > 1.0E-7) {
            Vec3 in = input.m_82556_() > 1 ? input.m_82541_() : input;
            double sin = Math.sin(m_146908_() * Math.PI / 180.0), cos = Math.cos(m_146908_() * Math.PI / 180.0);
            double mx = (in.f_82479_ * cos - in.f_82481_ * sin) * speedNow, mz = (in.f_82481_ * cos + in.f_82479_ * sin) * speedNow;
            m_20256_(m_20184_().m_82520_(mx, 0, mz));
        }
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 v = m_20184_();
        double vy = v.f_82480_;
        boolean fluid = m_6129_() && (m_20069_() || m_20077_());
        if (!m_20068_()) vy = fluid ? vy * 0.8 - 0.02 : (vy - 0.08) * 0.98;
        if (m_6147_()) vy = f_19862_ || f_20899_ ? 0.2 : Math.max(vy, -0.15);
        // The game takes friction from the block under the entity, while this stub uses the
        // ordinary block's value on any ground.
        double friction = m_20096_() ? 0.546 : fluid ? 0.8 : 0.91;
        m_20334_(v.f_82479_ * friction, vy, v.f_82481_ * friction);
        m_267651_(false);
    }

    /** Advances the limb swing from how far the entity moved this tick. */
    public void m_267651_(boolean includeHeight) {
        double dx = m_20185_() - f_19854_, dy = includeHeight ? m_20186_() - f_19855_ : 0.0, dz = m_20189_() - f_19856_;
        f_267362_.m_267566_((float) Math.min(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0, 1.0), 0.4f);
    }

    public void m_8107_() {
        if (!m_9236_().f_46443_ && !m_21224_()) m_6140_();
        if (f_20899_ && m_20096_()) m_6135_();
        f_20900_ *= 0.98f; f_20902_ *= 0.98f;
        if (m_20159_()) {
            m_20256_(Vec3.f_82478_);
            m_20202_().m_7332_(this);
        } else {
            m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
        }
        m_6138_();
    }
    protected void m_6140_() {}
    protected void m_6138_() {
        for (Entity e : m_9236_().m_6249_(this, m_20191_(), Entity::m_6094_)) m_7324_(e);
    }
    protected void m_7324_(Entity e) { e.m_7334_(this); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_; f_20886_ = f_20885_;
        if (f_20916_ > 0) f_20916_--;
        f_20911_ = false;
        m_21217_();
        m_21329_();
        if (!m_213877_()) m_8107_();
        m_5632_(m_146908_(), 0f);
        if (m_21224_()) {
            f_20919_++;
            if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
        }
    }

    /**
     * Only health is saved here, while the game also saves effects, attributes, hurt and death
     * times and more.
     */
    @Override
    public void m_7380_(CompoundTag tag) { tag.m_128350_("Health", health); }
    @Override
    public void m_7378_(CompoundTag tag) { if (tag.m_128441_("Health")) health = tag.m_128457_("Health"); }
}
