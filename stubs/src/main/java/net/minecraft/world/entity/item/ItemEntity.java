// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.item.ItemEntity): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A stack lying in the world: falls, ages out after its lifespan, and is picked up by a player who touches it. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        m_32045_(stack);
    }

    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { this.item = stack; }
    public void m_32010_(int delay) { this.pickupDelay = delay; }
    public void m_32062_() { this.pickupDelay = 10; }
    public void m_32061_() { this.pickupDelay = 0; }
    public boolean m_32063_() { return pickupDelay > 0; }
    public int m_32059_() { return age; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (item.m_41619_()) { m_146870_(); return; }
        // Every positive delay counts down here, while the game leaves 32767 (never pick up)
        // untouched.
        if (pickupDelay > 0) pickupDelay--;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        Vec3 v = m_20184_();
        // Ground friction is fixed at that of an ordinary block here, whereas the game uses the
        // friction of the block beneath, such as ice.
        double f = m_20096_() ? 0.588 : 0.98;
        m_20334_(v.f_82479_ * f, v.f_82480_ * 0.98, v.f_82481_ * f);
        if (m_9236_().f_46443_) return;
        // Unlike the game, an age of -32768 does not stop despawning here, and Forge's item-expire
        // event, which can extend the lifespan, is not fired.
        if (++age >= lifespan) { m_146870_(); return; }
        // Nearby equal stacks are never merged here, unlike the game.
        if (pickupDelay == 0) {
            for (Player p : m_9236_().m_45976_(Player.class, m_20191_().m_82400_(1.0))) {
                m_6123_(p);
                if (m_213877_()) break;
            }
        }
    }

    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0 || !player.m_6084_()) return;
        if (player.m_150109_().m_36054_(item)) {
            if (item.m_41619_()) m_146870_();
        }
    }

    @Override protected void m_8097_() {}

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Lifespan")) lifespan = tag.m_128451_("Lifespan");
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) m_146870_();
    }
}
