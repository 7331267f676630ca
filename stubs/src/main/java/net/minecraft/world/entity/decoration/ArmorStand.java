// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.decoration.ArmorStand): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean noBasePlate;
    private boolean small;
    private boolean showArms;
    private Rotations headPose = new Rotations(0f, 0f, 0f);
    private Rotations leftArmPose = new Rotations(-10f, 0f, -10f);
    private Rotations rightArmPose = new Rotations(-15f, 0f, 10f);

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    public boolean m_31677_() { return marker; }
    public void m_31681_(boolean marker) { this.marker = marker; m_6210_(); }
    /** A marker stand has no size; a small one is half size. */
    @Override
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose pose) {
        if (marker) return net.minecraft.world.entity.EntityDimensions.m_20398_(0f, 0f);
        net.minecraft.world.entity.EntityDimensions d = super.m_6972_(pose);
        return small ? d.m_20388_(0.5f) : d;
    }
    public boolean m_31674_() { return noBasePlate; }
    public boolean m_31666_() { return small; }
    public boolean m_31671_() { return showArms; }
    public Rotations m_31680_() { return headPose; }
    public void m_31597_(Rotations r) { headPose = r; }
    public Rotations m_31685_() { return leftArmPose; }
    public void m_31623_(Rotations r) { leftArmPose = r; }
    public Rotations m_31689_() { return rightArmPose; }
    public void m_31628_(Rotations r) { rightArmPose = r; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6087_() { return !marker; }

    /**
     * Head and arm poses are neither written here nor read back below, and disabled slots are not
     * saved, unlike the game, which stores the poses in a Pose compound and also keeps
     * DisabledSlots.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Invisible", m_20145_());
        tag.m_128379_("Small", small);
        tag.m_128379_("ShowArms", showArms);
        tag.m_128379_("NoBasePlate", noBasePlate);
        if (marker) tag.m_128379_("Marker", true);
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_6842_(tag.m_128471_("Invisible"));
        small = tag.m_128471_("Small");
        showArms = tag.m_128471_("ShowArms");
        noBasePlate = tag.m_128471_("NoBasePlate");
        marker = tag.m_128471_("Marker");
        if (marker) m_20242_(true);
        m_6210_();
    }
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 input) { if (!marker) super.m_7023_(input); }
}
