package com.taltanex.dread;

import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Durable run memory for the dread layer: per-player {@link CompoundTag} bags inside the existing
 * {@link PlayerLedger}, keyed by workstream (e.g. {@code "phonecall"}), so they persist with the ledger.
 *
 * <p><b>Forward compat:</b> bags are pure key + CompoundTag; a bag that is absent is simply created empty
 * on first access.
 */
public final class DreadMemory {

    private DreadMemory() {}

    /**
     * The named workstream's persistent bag in {@code player}'s ledger, created on first access.  Mutate it in place,
     * then call {@link #dirty}.
     */
    public static CompoundTag of(final ServerPlayer player, final String key) {
        PlayerLedger ledger = LedgerData.of(player);
        // Type 10 is a compound tag; a key holding any other type is replaced by an empty bag.
        if (!ledger.dread.m_128425_(key, 10)) ledger.dread.m_128365_(key, new CompoundTag());
        return ledger.dread.m_128469_(key);
    }

    /** Marks the ledger dirty after a {@link #of} mutation: the ONLY hook a workstream needs to persist memory. */
    public static void dirty(final ServerPlayer player) {
        // Marks the whole ledger saved data dirty, so the change is written at the next world
        // save.
        LedgerData.get(player.f_8924_).m_77762_();
    }

    /** Drops the whole dread namespace and marks the ledger dirty. */
    static void wipe(final ServerPlayer player) {
        // Replaces the tag, so any bag obtained earlier from of no longer belongs to the ledger.
        LedgerData.of(player).dread = new CompoundTag();
        dirty(player);
    }
}
