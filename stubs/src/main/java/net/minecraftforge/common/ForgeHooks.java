// Stand-in for Forge 47 (net.minecraftforge.common.ForgeHooks): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** Where the game asks Forge's listeners before acting: the game stand-ins call these. */
public final class ForgeHooks {
    private ForgeHooks() {}

    // living entities
    /** False when a listener canceled the attack. */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource src, float amount) {
        // This fires for players too. Forge skips the event for a Player and lets the attack go
        // on.
        return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, src, amount));
    }

    /** The amount after listeners; 0 when canceled. */
    public static float onLivingHurt(LivingEntity entity, DamageSource src, float amount) {
        LivingHurtEvent e = new LivingHurtEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(e) ? 0 : e.getAmount();
    }

    /** The amount after listeners; 0 when canceled. */
    public static float onLivingDamage(LivingEntity entity, DamageSource src, float amount) {
        LivingDamageEvent e = new LivingDamageEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(e) ? 0 : e.getAmount();
    }

    /** True when a listener canceled the death (the entity lives on). */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource src) {
        return MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity, src));
    }

    /** {distance, damage multiplier} after listeners, or null when the fall was canceled. */
    public static float[] onLivingFall(LivingEntity entity, float distance, float damageMultiplier) {
        LivingFallEvent e = new LivingFallEvent(entity, distance, damageMultiplier);
        return MinecraftForge.EVENT_BUS.post(e) ? null : new float[]{e.getDistance(), e.getDamageMultiplier()};
    }

    // interaction
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock e = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        MinecraftForge.EVENT_BUS.post(e);
        return e;
    }

    /** Null to go on with the item's own use; otherwise the result a canceling listener chose. */
    public static InteractionResult onItemRightClick(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem e = new PlayerInteractEvent.RightClickItem(player, hand);
        return MinecraftForge.EVENT_BUS.post(e) ? e.getCancellationResult() : null;
    }

    public static PlayerInteractEvent.LeftClickBlock onLeftClickBlock(Player player, BlockPos pos, Direction face) {
        PlayerInteractEvent.LeftClickBlock e = new PlayerInteractEvent.LeftClickBlock(player, pos, face);
        MinecraftForge.EVENT_BUS.post(e);
        return e;
    }

    // blocks
    /** 0 to go on breaking, or -1 when a listener canceled the break. */
    public static int onBlockBreakEvent(Level level, ServerPlayer player, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        BlockEvent.BreakEvent e = new BlockEvent.BreakEvent(level, pos, state, player);
        // Forge returns the experience to drop when the break is not canceled; this stub always
        // gives 0.
        return MinecraftForge.EVENT_BUS.post(e) ? -1 : 0;
    }

    /** True when the farmland may be trampled. */
    public static boolean onFarmlandTrample(Level level, BlockPos pos, BlockState state, float fallDistance, Entity entity) {
        return !MinecraftForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(level, pos, state, fallDistance, entity));
    }

    // chat
    /** The message to broadcast, or null when a listener canceled it. */
    public static Component onServerChatSubmittedEvent(ServerPlayer player, String rawText, Component message) {
        ServerChatEvent e = new ServerChatEvent(player, rawText, message);
        return MinecraftForge.EVENT_BUS.post(e) ? null : e.getMessage();
    }
}
