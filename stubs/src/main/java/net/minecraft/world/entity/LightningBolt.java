// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.LightningBolt): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** A bolt that lives a few ticks, burns and hurts what stands by it, then goes. */
public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }
    public void m_20879_(ServerPlayer cause) { this.cause = cause; }
    public ServerPlayer m_20873_() { return cause; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (life == 2 && !m_9236_().f_46443_) {
            if (!visualOnly) {
                // Unlike the game, hits skip the struck entity's own lightning handler, and no
                // fire blocks or thunder are made.
                for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(3.0, 3.0, 3.0), Entity::m_6084_)) {
                    e.m_7311_(Math.max(e.m_20094_(), 160));
                    e.m_6469_(m_269291_().m_269548_(), 5f);
                }
            }
        }
        if (--life < 0) m_146870_();
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
}
