// Stand-in for Forge 47 (net.minecraftforge.event.ForgeEventFactory): Forge is not served here; written from the mod's calls.
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.level.BlockEvent;

import java.util.List;
import java.util.Optional;

/** Where the game fires Forge's events: the game stand-ins call these at the matching moments. */
public final class ForgeEventFactory {
    private ForgeEventFactory() {}

    private static <E extends net.minecraftforge.eventbus.api.Event> E post(E e) {
        MinecraftForge.EVENT_BUS.post(e);
        return e;
    }

    // ticks
    public static void onPreServerTick(MinecraftServer server) { post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server)); }
    public static void onPostServerTick(MinecraftServer server) { post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server)); }
    public static void onPreClientTick() { post(new TickEvent.ClientTickEvent(TickEvent.Phase.START)); }
    public static void onPostClientTick() { post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)); }
    public static void onPlayerPreTick(Player player) { post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player)); }
    public static void onPlayerPostTick(Player player) { post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player)); }

    // player connection and travel
    public static void firePlayerLoggedIn(Player player) { post(new PlayerEvent.PlayerLoggedInEvent(player)); }
    public static void firePlayerLoggedOut(Player player) { post(new PlayerEvent.PlayerLoggedOutEvent(player)); }
    public static void firePlayerRespawnEvent(Player player, boolean endConquered) { post(new PlayerEvent.PlayerRespawnEvent(player, endConquered)); }

    public static void firePlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) {
        post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, to));
    }

    /** Null lets the player sleep; otherwise the problem a listener set. */
    public static Player.BedSleepingProblem onPlayerSleepInBed(Player player, Optional<BlockPos> pos) {
        return post(new PlayerSleepInBedEvent(player, pos)).getResultStatus();
    }

    public static void onPlayerWakeup(Player player, boolean wakeImmediately, boolean updateLevel) {
        post(new PlayerWakeUpEvent(player, wakeImmediately, updateLevel));
    }

    // items
    /** The remaining use ticks a listener set, or -1 when it canceled the use. */
    public static int onItemUseTick(LivingEntity entity, ItemStack item, int duration) {
        LivingEntityUseItemEvent.Tick e = post(new LivingEntityUseItemEvent.Tick(entity, item, duration));
        return e.isCanceled() ? -1 : e.getDuration();
    }

    /** The fired event: canceled means no fill/empty happens. */
    public static FillBucketEvent onBucketUse(Player player, Level level, ItemStack bucket, HitResult target) {
        // Returns the posted event itself. Forge's onBucketUse turns the event into an
        // InteractionResultHolder: a failure when canceled, or the filled bucket when a listener
        // allowed it. Callers of this stub must read the event's cancel state and result
        // themselves.
        return post(new FillBucketEvent(player, bucket, level, target));
    }

    public static ItemTooltipEvent onItemTooltip(ItemStack stack, Player player, List<Component> lines, TooltipFlag flags) {
        return post(new ItemTooltipEvent(stack, player, lines, flags));
    }

    // teleports
    public static EntityTeleportEvent.EnderPearl onEnderPearlLand(ServerPlayer player, double x, double y, double z) {
        return post(new EntityTeleportEvent.EnderPearl(player, x, y, z));
    }

    public static EntityTeleportEvent.ChorusFruit onChorusFruitTeleport(LivingEntity entity, double x, double y, double z) {
        return post(new EntityTeleportEvent.ChorusFruit(entity, x, y, z));
    }

    // blocks
    /** True when a listener canceled the placement (the caller then takes the block back). */
    public static boolean onBlockPlace(Entity entity, LevelAccessor level, BlockPos pos, BlockState placedAgainst) {
        return post(new BlockEvent.EntityPlaceEvent(level, pos, level.m_8055_(pos), placedAgainst, entity)).isCanceled();
    }

    // sounds
    public static PlayLevelSoundEvent.AtPosition onPlaySoundAtPosition(Level level, double x, double y, double z,
            Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        return post(new PlayLevelSoundEvent.AtPosition(level, new Vec3(x, y, z), sound, source, volume, pitch));
    }

    // commands
    public static void onCommandRegister(CommandDispatcher<CommandSourceStack> dispatcher) { post(new RegisterCommandsEvent(dispatcher)); }
}
