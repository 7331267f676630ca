/*
 * Relays noises a player makes to that player's own librarians. The subscriber methods react to
 * Forge interaction, placement and chat events, choose a radius for each kind of noise, and pass
 * it to noise. Noises of some kinds are first passed through hushed, which caps them when the
 * player sneaks. Noise then finds the player's live librarians nearby and calls hear on each one.
 */
package com.taltanex.entity.librarian;

import com.taltanex.world.set.Sets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Librarian's ears: noises a player makes on a set (using doors, chests,
 * lecterns, buttons and the like, hitting or placing blocks, chatting) are
 * carried to that player's librarians. Sneaking shrinks some of these noises.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LibrarianHush {

    private LibrarianHush() {
    }

    /** Carry a noise toward the player's librarians. */
    public static void noise(Player player, float radius) {
        // Noise only counts for a ServerPlayer whose m_5833_() is false and whose level passes
        // Sets.isSet; any other player is ignored.
        if (!(player instanceof ServerPlayer sp) || sp.m_5833_() || !Sets.isSet(sp.m_9236_())) return;
        Vec3 at = sp.m_20182_();
        // The filter keeps only entities passing m_6084_() whose ownerId() equals this player's
        // m_20148_(), so other players' librarians in the 48-grown box hear nothing.
        for (LibrarianEntity l : sp.m_284548_().m_6443_(LibrarianEntity.class,
                sp.m_20191_().m_82400_(48), e -> e.m_6084_() && sp.m_20148_().equals(e.ownerId()))) {
            l.hear(sp, at, radius);
        }
    }

    /** A sneaking player only makes a small noise. */
    private static float hushed(Player player, float radius) {
        // When either m_6144_() or m_6047_() is true, any radius becomes 6; for example a door's
        // 26 drops to 6.
        return !player.m_6144_() && !player.m_6047_() ? radius : 6;
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        Block block = event.getLevel().m_8055_(event.getPos()).m_60734_();
        // Doors, trapdoors, gates, chests, barrels and lecterns can be hushed; buttons, levers,
        // bells and note blocks always sound at 26; any other block makes no noise.
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock
                || block instanceof ChestBlock || block instanceof BarrelBlock || block instanceof LecternBlock) {
            noise(event.getEntity(), hushed(event.getEntity(), 26));
        } else if (block instanceof ButtonBlock || block instanceof LeverBlock || block instanceof BellBlock
                || block instanceof NoteBlock) {
            noise(event.getEntity(), 26);
        }
    }

    /**
     * Because receiveCanceled is set, the hit still makes noise after another handler cancels it.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void knock(PlayerInteractEvent.LeftClickBlock event) {
        if (!event.getLevel().m_5776_()) noise(event.getEntity(), 22);
    }

    @SubscribeEvent(receiveCanceled = true)
    public static void place(BlockEvent.EntityPlaceEvent event) {
        // Only players' placements count; other placing entities are ignored.
        if (event.getEntity() instanceof Player p && !event.getLevel().m_5776_()) {
            noise(p, hushed(p, 18));
        }
    }

    @SubscribeEvent
    public static void speak(ServerChatEvent event) {
        ServerPlayer sp = event.getPlayer();
        // Chat is the loudest noise at 40, and it is handed to the execute method of f_8924_
        // rather than run inside the handler.
        sp.f_8924_.execute(() -> noise(sp, 40));
    }
}
