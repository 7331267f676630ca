// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Camera): the game is not served here; written from the mod's calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/** The eye: follows an entity's eye position and rotation. */
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private float xRot, yRot;

    public void m_90575_(Entity e, float partialTick) {
        this.entity = e;
        this.xRot = e.m_5686_(partialTick);
        this.yRot = e.m_5675_(partialTick);
        this.position = e.m_20299_(partialTick);
    }

    public Vec3 m_90583_() { return position; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public Entity m_90592_() { return entity; }

    /** The fluid the eye is in. */
    public FogType m_167685_() {
        if (entity == null) return FogType.NONE;
        Fluid f = entity.m_9236_().m_6425_(BlockPos.m_274446_(position)).m_76152_();
        // Unlike the game, powder snow and the fluid's surface height are ignored.
        if (f == Fluids.f_76193_ || f == Fluids.f_76192_) return FogType.WATER;
        if (f == Fluids.f_76195_ || f == Fluids.f_76194_) return FogType.LAVA;
        return FogType.NONE;
    }
}
