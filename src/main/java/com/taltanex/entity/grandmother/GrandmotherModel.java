/*
 * Layers a look-at turn on the Grandmother model: after the parent's animation runs, the entity's
 * head yaw and pitch are limited, converted to radians and shared out between the neck and head
 * bones.
 */
package com.taltanex.entity.grandmother;

import com.taltanex.client.render.UsModel;

import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Model of the Grandmother, with a gentle sway and a head that follows
 * where she looks.
 */
public class GrandmotherModel extends UsModel<GrandmotherEntity>
{
  public GrandmotherModel()
  {
    super("grandmother");

    sway(3f, 0.55f);
  }

  @Override
  public void setCustomAnimations(GrandmotherEntity animatable, long instanceId, AnimationState<GrandmotherEntity> animationState)
  {
    super.setCustomAnimations(animatable, instanceId, animationState);

    final EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
    if (data == null) return;

    // Look direction in radians, shared between neck and head.
    final float yaw = Mth.m_14036_(Mth.m_14177_(data.netHeadYaw()), -150f, 150f) * 0.017453292F;
    final float pitch = Mth.m_14036_(data.headPitch(), -35f, 35f) * 0.017453292F;

    // The neck takes a fifth of the yaw and a quarter of the pitch, and the head takes the rest,
    // so 100 degrees of yaw turns the neck 20 and the head 80.
    turn("neck", yaw * 0.2f, pitch * 0.25f);
    turn("head", yaw * 0.8f, pitch * 0.75f);
  }

  private void turn(String name, float yaw, float pitch)
  {
    final CoreGeoBone bone = getAnimationProcessor().getBone(name);
    if (bone == null) return;

    // Added to the bone's current rotation, so the turn stacks on the animated pose.
    bone.setRotY(bone.getRotY() + yaw);
    bone.setRotX(bone.getRotX() + pitch);
  }
}
