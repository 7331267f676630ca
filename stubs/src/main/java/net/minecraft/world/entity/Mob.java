// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.Mob): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

import java.util.EnumMap;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    private final BodyRotationControl bodyRotationControl;
    protected int f_21364_;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private final EnumMap<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.bodyRotationControl = m_7560_();
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {}
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }
    protected BodyRotationControl m_7560_() { return new BodyRotationControl(this); }

    public PathNavigation m_21573_() { return f_21344_; }
    public LookControl m_21563_() { return f_21365_; }
    public MoveControl m_21566_() { return f_21342_; }
    public JumpControl m_21569_() { return f_21343_; }

    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity target) { this.target = target; }

    public void m_21530_() { persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }
    public boolean m_6785_(double distSqr) { return true; }
    /** The despawn step: enemies go on peaceful; mobs that need no persistence go when no player is within 128 blocks. */
    @Override
    public void m_6043_() {
        if (m_9236_().m_46791_() == net.minecraft.world.Difficulty.PEACEFUL && this instanceof net.minecraft.world.entity.monster.Enemy) { m_146870_(); return; }
        // The game despawns by the category's distance, asks Forge first, and also despawns idle
        // mobs at random past 32 blocks. This stub uses only a fixed 128.
        if (persistenceRequired || m_21532_()) return;
        net.minecraft.world.entity.player.Player p = m_9236_().m_45930_(this, -1.0);
        if (p != null && m_20280_(p) > 128.0 * 128.0 && m_6785_(m_20280_(p))) m_146870_();
    }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public boolean m_21525_() { return noAi; }

    public int m_8085_() { return 40; }
    public int m_8132_() { return 10; }

    public float m_21439_(BlockPathTypes t) { return pathfindingMalus.getOrDefault(t, t.m_77124_()); }
    public void m_21441_(BlockPathTypes t, float malus) { pathfindingMalus.put(t, malus); }

    @Override public void m_7910_(float speed) { super.m_7910_(speed); m_21564_(speed); }
    public void m_21564_(float zza) { f_20902_ = zza; }
    public void m_21567_(float yya) { f_20901_ = yya; }
    public void m_21570_(float xxa) { f_20900_ = xxa; }

    protected SoundEvent m_7515_() { return null; }
    public int m_8100_() { return 80; }

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        return data;
    }

    public boolean m_7327_(Entity target) {
        // The game adds enchantment damage, knockback and fire to the hit, while this stub deals
        // only the attack-damage attribute, or 0 without it.
        float dmg = m_21204_().m_22171_(Attributes.f_22281_) ? (float) m_21133_(Attributes.f_22281_) : 0f;
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), dmg);
        if (hit) m_21335_(target);
        return hit;
    }

    @Override
    protected final void m_6140_() {
        if (noAi) return;
        // The game runs full goal ticks only on alternate ticks, while this stub runs them every
        // tick.
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
    }
    protected void m_8024_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The game rolls the ambient sound each tick with a chance that grows, while this stub
        // tries every m_8100_ ticks at one in four.
        if (!m_9236_().f_46443_ && m_6084_() && f_19797_ % m_8100_() == 0) {
            SoundEvent s = m_7515_();
            if (s != null && f_19796_.m_188503_(4) == 0) m_5496_(s, 1f, 1f);
        }
    }

    @Override
    protected float m_5632_(float targetYaw, float amount) { bodyRotationControl.m_8121_(); return amount; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
