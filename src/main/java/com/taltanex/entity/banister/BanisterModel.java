/*
 * Poses the banister's geckolib bones each frame. The head gets clamped look angles added on top
 * of its animation. A "lean" bone tilts toward the entity's anchor point. A chain of twenty neck
 * bones bends along two slowly drifting wave shapes. The anchor direction is measured from a joint
 * near the entity's interpolated position and turned into the body's yaw frame; its length sets
 * both how far the wave spreads and how strong it is.
 */
package com.taltanex.entity.banister;

import com.taltanex.client.render.UsModel;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;

public class BanisterModel extends UsModel<BanisterEntity> {

    private static final int SEGS = 20;
    private static final float SEG = 6f;
    private static final float JY = 0.8375f;
    private static final float JZ = 1f / 16f;

    private static final String[] NECK = new String[SEGS];
    static {
        for (int k=0;k<SEGS;k++) NECK[k] = "neck_"+k;
    }

    public BanisterModel() { super("banister"); sway(3.5f, .45f); }

    @Override
    public void setCustomAnimations(BanisterEntity entity, long id, AnimationState<BanisterEntity> st) {
        super.setCustomAnimations(entity, id, st);
        float pt = st.getPartialTick();
        int state = entity.actorState();

        CoreGeoBone head = getAnimationProcessor().getBone("head");
        EntityModelData d = st.getData(DataTickets.ENTITY_MODEL_DATA);
        // Head look is skipped in state 7. Yaw is clamped to ±70° and pitch to -80..55° before the
        // degree-to-radian factor is applied.
        if (head != null && d != null && state != 7) {
            head.setRotY(head.getRotY() + Mth.m_14036_(d.netHeadYaw(), -70f, 70f) * 0.017453292f);
            head.setRotX(head.getRotX() + Mth.m_14036_(d.headPitch(), -80f, 55f) * 0.017453292f);
        }

        float yaw = Mth.m_14189_(pt, entity.f_20884_, entity.f_20883_) * 0.017453292f;
        float cs = Mth.m_14089_(yaw), sn = Mth.m_14031_(yaw);
        Vec3 at = entity.m_20318_(pt);
        // The joint sits JY above the interpolated position and JZ along the horizontal direction
        // (sin yaw, -cos yaw).
        double jx = at.f_82479_ + JZ * sn, jy = at.f_82480_ + JY, jz = at.f_82481_ - JZ * cs;

        // These defaults point straight up with length 0.25. They are kept in state 0, when the
        // anchor is within 0.05 of the joint, or when the anchor is not above the joint.
        float dx = 0f, dy = 1f, dz = 0f, dist = 0.25f;
        if (state != 0) {
            Vec3 a = entity.anchor();
            double ax = a.f_82479_ - jx, ay = a.f_82480_ - jy, az = a.f_82481_ - jz;
            double m = Math.sqrt(ax*ax + ay*ay + az*az);
            if (m > .05 && ay > 0) {
                // Rotates the unit vector by the yaw, so the lean is relative to the body rather
                // than to the world axes.
                dx = (float)((ax*cs + az*sn) / m);
                dy = (float)(ay / m);
                dz = (float)((ax*sn - az*cs) / m);
                dist = (float) m;
            }
        }

        CoreGeoBone lean = getAnimationProcessor().getBone("lean");
        if (lean != null) {
            // For the default vector (0, 1, 0), both pitch and roll come out as zero, leaving the
            // lean bone upright.
            float pitch = (float) Math.asin(Mth.m_14036_(-dz, -1f, 1f));
            float roll  = (float) Mth.m_14136_(dx, dy);
            lean.setRotX(-pitch);
            lean.setRotY(0f);
            lean.setRotZ(roll);
        }

        float amp = switch (state) {
            case 1 -> .3f;
            case 6 -> .4f;
            case 5 -> .25f;
            case 7 -> 0f;
            default -> 1f;
        };
        float t = (entity.f_19797_ + pt) / 20f;
        bow(dist * 16f, t, amp);
    }

    private void bow(float dist, float t, float amp) {
        // dist arrives in pixels (blocks times 16) and is floored at 4. Strength k is min(5,
        // 0.07·dist)·amp; for example, 2 blocks gives 32 px and k = 2.24 at full amp.
        dist = Math.max(4f, dist);
        float k = Math.min(5f, dist * .07f) * amp;
        float o1 = 6.2831855f * t / 7f;
        float o2 = 6.2831855f * t / 11f;
        float prPitch = 0f, prRoll = 0f;
        for (int i=0;i<SEGS;i++) {
            // Each segment is sampled at its 6-px midpoint, capped at dist, so segments past the
            // length all sample frac = 1.
            float pos  = Math.min((i + .5f) * SEG, dist);
            float frac = pos / dist;
            // s1 and s2 are the slopes of a half-wave and a full-wave sine over the length. The
            // two phase clocks repeat every 7 and 11 seconds, so the sway rarely repeats exactly.
            float s1 = Mth.m_14089_(3.1415927f * frac) * 3.1415927f / dist;
            float s2 = Mth.m_14089_(6.2831855f * frac) * 6.2831855f / dist;
            float sx = k * (s1 * Mth.m_14031_(o1) + .45f * s2 * Mth.m_14031_(o2 + 1.3f));
            float sz = k * (s1 * Mth.m_14031_(o2 * 1.3f + .7f) + .45f * s2 * Mth.m_14031_(o1 * .8f + 2.1f));
            float pitch = (float) Math.atan(-sz);
            float roll  = (float) Math.atan(sx);
            CoreGeoBone seg = getAnimationProcessor().getBone(NECK[i]);
            if (seg != null) {
                // Bones are nested, so each one receives only the change from the previous
                // segment's angle; the chain then accumulates the absolute slope.
                seg.setRotX(-(pitch - prPitch));
                seg.setRotY(0f);
                seg.setRotZ(roll - prRoll);
            }
            prPitch = pitch;
            prRoll  = roll;
        }
    }
}
