package com.taltanex.item;

import com.taltanex.core.Net;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * FIELD NOTES — opens a book of the notes the ledger has kept on the player,
 * or a single fixed line when there are none yet.
 */
public class FieldNotesItem extends Item {
    public FieldNotesItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            PlayerLedger ledger = LedgerData.of(sp);
            // A copy, so the added fallback line never goes into the ledger's notes.
            List<String> notes = new ArrayList<>(ledger.notes.values());
            if (notes.isEmpty()) {
                notes.add("Subject is difficult to read. NOTED.");
            }
            // Book kind 0 is these notes; PromptBookItem uses 1.
            Net.book(sp, 0, notes);
        }
        // Success on the client and consume on the server; the stack is never used up.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }
}
