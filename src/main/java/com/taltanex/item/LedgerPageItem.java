/*
 * Defines a page item whose only data is a text string kept in its tag and shown as gray italic
 * tooltip lines. create writes the text, text reads it back, and wrap splits it into lines of
 * about 34 characters for the tooltip. observation builds a pool of sentences from whatever the
 * ledger has enough data for, including a census of the most opened container, and returns one of
 * them at random.
 */
package com.taltanex.item;

import com.taltanex.core.ModItems;
import com.taltanex.director.Notes;
import com.taltanex.director.Progress;
import com.taltanex.ledger.PlayerLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A PAGE OF THE LEDGER torn out. It carries one line of text, shown
 * word-wrapped in its tooltip.
 */
public class LedgerPageItem extends Item {
    public LedgerPageItem(Properties props) { super(props); }

    public static ItemStack create(String text) {
        ItemStack stack = new ItemStack(ModItems.LEDGER_PAGE.get());
        stack.m_41784_().m_128359_("Text", text);
        return stack;
    }

    public static String text(ItemStack stack) {
        // A stack with no tag yields an empty string, which the tooltip treats as nothing to show.
        return stack.m_41782_() ? stack.m_41783_().m_128461_("Text") : "";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        String text = text(stack);
        if (!text.isEmpty()) {
            for (String line : wrap(text, 34)) {
                tip.add(Component.m_237113_(line).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
    }

    /**
     * Greedy word wrap: a word joins the current line unless it plus one space would exceed width.
     * Example, width 7, text "aaa bbb ccc": "bbb" needs 3 + 3 + 1 = 7, so it joins, giving "aaa
     * bbb"; "ccc" would need 11, so it starts a new line. A single word longer than width stays
     * whole on its own line, and empty text returns an empty list.
     */
    public static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // The line.length() > 0 test keeps an empty line from being emitted ahead of an
            // over-long first word.
            if (line.length() + word.length() + 1 > width && line.length() > 0) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /** One fact the ledger supports, picked at random; a fixed line when
     *  there is none. */
    public static String observation(ServerPlayer player, PlayerLedger ledger) {
        // Each branch below adds a line only when its ledger data passes a threshold, so the pool
        // holds from zero to seven lines.
        List<String> pool = new ArrayList<>();
        if (ledger.sleepTimes.size() >= 3) {
            pool.add("Subject sleeps at about " + Notes.clock(ledger.sleepTimes.mode(1000)[0]) + ".");
        }
        BlockPos chest = ledger.mostOpenedContainer();
        // This branch needs the position loaded and a container block entity there; otherwise it
        // adds nothing.
        if (chest != null && player.m_284548_().m_46749_(chest)
                && player.m_284548_().m_7702_(chest) instanceof Container con) {
            Map<String, Integer> counts = new HashMap<>();
            for (int i = 0; i < con.m_6643_(); i++) {
                ItemStack stk = con.m_8020_(i);
                // Counts are summed per display name across slots, so two stacks of 64 under one
                // name give 128; ledger pages are left out of the census.
                if (!stk.m_41619_() && !stk.m_150930_(ModItems.LEDGER_PAGE.get())) {
                    counts.merge(stk.m_41786_().getString(), stk.m_41613_(), Integer::sum);
                }
            }
            // The name with the highest count wins; equal counts are settled by the HashMap's
            // iteration order.
            counts.entrySet().stream().max(Map.Entry.comparingByValue()).ifPresent(e ->
                    pool.add("Subject keeps " + e.getValue() + " " + e.getKey() + " in this chest."
                            + " Opened " + ledger.containerOpens.get(chest.m_121878_()) + " times."));
        }
        if (ledger.torchSpacing.size() >= 3) {
            pool.add("Underground, subject places a torch every " + ledger.torchSpacing.mode(1)[0] + " blocks.");
        }
        if (ledger.placed > 50) {
            List<String> top = ledger.topPalette(2);
            if (!top.isEmpty()) {
                pool.add("Subject has placed " + ledger.placed + " blocks."
                        + " Mostly " + Progress.blockName(top.get(0)) + ".");
            }
        }
        if (ledger.lookBacks > 3) {
            pool.add("Subject has looked behind itself " + ledger.lookBacks + " times when nothing was there.");
        }
        if (!ledger.deaths.isEmpty()) {
            pool.add("Subject has died " + ledger.deaths.size() + " times." + " Last time it was carrying more than it needed.");
        }
        if (ledger.refuge != null) {
            pool.add("Subject spends most of its time at " + ledger.refuge.m_123341_() + " " + ledger.refuge.m_123342_()
                    + " " + ledger.refuge.m_123343_() + ".");
        }
        if (pool.isEmpty()) return "Subject is difficult to read. NOTED.";
        // Each pool entry is equally likely, drawn with the player's own random source.
        return pool.get(player.m_217043_().m_188503_(pool.size()));
    }

}
