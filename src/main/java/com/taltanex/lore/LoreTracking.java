package com.taltanex.lore;

import com.taltanex.Taltanex;
import com.taltanex.core.ModItems;
import com.taltanex.director.Notes;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Files lore documents as players read them. There are two ways in:
 *
 *   - using the book in your hand;
 *   - using a lectern that holds the book.
 *
 * Both resolve to a document id through LoreBooks.idOf and end up in record.
 *
 * Events run on both logical sides, so everything here checks for a server player.
 */
@Mod.EventBusSubscriber(modid = "taltanex")
public final class LoreTracking {

    private LoreTracking() {
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        Taltanex.LOGGER.info("Lore: {}", Lore.summary());
    }

    /**
     * Holding the book and using it. Runs at low priority and skips cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        // Client-side events and events cancelled by higher-priority handlers file nothing.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) return;
        String id = LoreBooks.idOf(event.getItemStack());
        if (id != null) record(p, id);
    }

    /**
     * Right-clicking a lectern that holds a book. Runs at low priority and skips cancelled
     * events.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) return;
        // Checks the block first, so the block entity is only looked up at a lectern.
        if (!event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50624_)) return;
        if (!(event.getLevel().m_7702_(event.getPos()) instanceof LecternBlockEntity lectern)) return;
        // An empty lectern has no book to read and files nothing.
        if (!lectern.m_59567_()) return;
        String id = LoreBooks.idOf(lectern.m_59566_());
        if (id != null) record(p, id);
    }

    /**
     * Put one document in the ledger. The single writer of PlayerLedger.loreRead: both roads in
     * go through it.
     *
     * @return true if this read newly filled the record.
     */
    public static boolean record(ServerPlayer p, String id) {
        // Ids that Lore does not know are never stored, so loreRead only gains known documents.
        if (Lore.get(id) == null) return false;
        var l = LedgerData.of(p);
        // Taken before the add, so it is true only when this read is the player's very first
        // filing.
        boolean first = l.loreRead.isEmpty();
        // A duplicate read changes nothing: no save mark, no message and no prompt copy check.
        if (!l.loreRead.add(id)) return false;
        // The ledger is changed in place; marking the saved data dirty is what gets the change
        // written out.
        LedgerData.get(p.f_8924_).m_77762_();

        p.m_5661_(Component
                        .m_237113_("Filed. (" + filed(l) + " of " + Lore.size() + ")")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                true);

        Notes.scratch(p);

        // A player without a prompt copy gets one: on the first filing, and otherwise when the
        // "promptCopy" observation for today is new.
        if (!hasPromptCopy(p)) {
            // Overworld day counted from 0 (24000 ticks each), so each day gets its own
            // "promptCopy" observation.
            String day = Long.toString(p.f_8924_.m_129783_().m_46468_() / 24000L);
            // On the first filing, observe is still called so the day is marked, but the book is
            // given whether or not that observation was new.
            if (first || l.observe("promptCopy", day)) {
                if (first) l.observe("promptCopy", day);
                var copy = new ItemStack(ModItems.PROMPT_COPY.get());
                // If the inventory cannot take the copy, it is dropped at the player instead.
                if (!p.m_150109_().m_36054_(copy)) p.m_36176_(copy, false);
                p.m_213846_(Component
                        .m_237113_(first
                                ? "Someone has started a prompt copy in your name. Whatever you read goes into it."
                                : "Someone has made the prompt copy out again in your name. Nothing you filed is missing from it.")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        }
        return true;
    }

    public static int filed(PlayerLedger l) {
        int n = 0;
        // Counts only ids Lore still knows, so the total shown can be lower than loreRead's size.
        for (String id : l.loreRead) if (Lore.get(id) != null) n++;
        return n;
    }

    /** What is filed, as the documents themselves, in the ledger's order. */
    public static List<Lore.Doc> filedDocs(PlayerLedger l) {
        var out = new ArrayList<Lore.Doc>(l.loreRead.size());
        for (String id : l.loreRead) {
            var d = Lore.get(id);
            if (d != null) out.add(d);
        }
        return out;
    }

    public static boolean hasPromptCopy(ServerPlayer p) {
        var inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(ModItems.PROMPT_COPY.get())) return true;
        }
        return false;
    }
}
