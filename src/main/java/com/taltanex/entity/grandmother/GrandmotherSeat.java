package com.taltanex.entity.grandmother;

import java.util.List;

import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sitting down for dinner on Sunday. In the Sunday set, right-clicking a
 * bottom-half stair with clear space above it, using the main hand, seats
 * the player there on an invisible armour stand.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrandmotherSeat
{
  // Id of the set in which chairs can be sat on.
  public static final String SET = "sunday";
  // Tag on the invisible seat armour stands, so they can be told
  // apart from every other armour stand in the land.
  public static final String TAG = "taltanex.seat";

  private GrandmotherSeat()
  {
  }

  /**
   * Whether this player is at table on a chair.
   */
  public static boolean seated(Player player)
  {
    final Entity vehicle = player.m_20202_();
    // The tag tells a chair apart from any other vehicle, including ordinary armour stands.
    return vehicle != null && vehicle.m_19880_().contains(TAG);
  }

  // Only in the Sunday house.
  private static boolean dinner(Level level)
  {
    final Sets.Info set = Sets.of(level.m_46472_());

    return set != null && SET.equals(set.id);
  }

  private static boolean chair(BlockState state)
  {
    // Upside-down stairs are not chairs. This same test removes a seat whose stair was broken or
    // flipped.
    return state.m_60734_() instanceof StairBlock && state.m_61143_(StairBlock.f_56842_) == Half.BOTTOM;
  }

  @SubscribeEvent
  public static void use(PlayerInteractEvent.RightClickBlock event)
  {
    final Player player = event.getEntity();
    final Level level = event.getLevel();

    // The event fires once per hand, so only the main hand's click counts. This gives one seat
    // attempt per click.
    if (event.getHand() != InteractionHand.MAIN_HAND) return;

    // No sitting while sneaking, spectating or already riding something.
    if (player.m_6144_() || player.m_5833_() || player.m_20159_())
      return;

    if (!dinner(level))
      return;

    final BlockPos pos = event.getPos();
    final BlockState state = level.m_8055_(pos);
    if (!chair(state))
      return;

    // Clear overhead, and close at hand.
    if (!level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_())
      return;
    // 12.25 is 3.5 squared, so the player must be within 3.5 blocks of the stair's centre.
    if (player.m_20238_(Vec3.m_82512_(pos)) > 12.25D)
      return;

    // The click is cancelled on both client and server so the stair does nothing else. Only the
    // server spawns the seat.
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.SUCCESS);

    if (player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel)
      sit(serverPlayer, serverLevel, pos, state.m_61143_(StairBlock.f_56841_));
  }

  private static void sit(ServerPlayer player, ServerLevel level, BlockPos pos, Direction facing)
  {
    // Seat over the lower step, slightly above the bottom of the block.
    final Vec3 at = Vec3.m_82539_(pos)
      .m_82520_(-facing.m_122429_() * 0.2D, 0.2D, -facing.m_122431_() * 0.2D);

    // One seat per chair.
    final List<ArmorStand> already = level.m_6443_(
      ArmorStand.class, new AABB(pos).m_82400_(0.1D),
      s -> s.m_19880_().contains(TAG));
    // Clicking a chair that already has a seat does nothing, so no second stand is stacked on it.
    if (!already.isEmpty())
      return;

    final ArmorStand seat = new ArmorStand(EntityType.f_20529_, level)
    {
      {
        final CompoundTag nbt = new CompoundTag();
        nbt.m_128379_("Marker", true);
        nbt.m_128379_("Invisible", true);
        nbt.m_128379_("NoBasePlate", true);
        m_7378_(nbt);
      }

      @Override
      public void m_8119_()
      {
        super.m_8119_();
        // Removal runs only on the server, and the client follows the server.
        if (m_9236_().m_5776_()) return;

        // Remove the seat once nobody rides it (after a short grace
        // period) or the chair is gone.
        if (((m_20197_().isEmpty() && f_19797_ > 2)
            || !GrandmotherSeat.chair(m_9236_().m_8055_(pos))))
          m_146870_();
      }

      public boolean m_142391_()
      {
        return false;
      }

      @Override
      public boolean m_6469_(DamageSource source, float amount)
      {
        return false;
      }
    };

    seat.m_20242_(true);
    seat.m_20331_(true);
    seat.m_20225_(true);
    seat.m_20049_(TAG);

    // Face away from the back of the stair.
    seat.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, facing.m_122424_().m_122435_(), 0f);

    // If mounting fails after spawning, the stand is discarded so no empty seat is left behind.
    if (level.m_7967_(seat) && !player.m_7998_(seat, true))
      seat.m_146870_();
  }
}
