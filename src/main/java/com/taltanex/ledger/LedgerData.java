/*
 * Keeps a PlayerLedger per player UUID in the overworld's saved data under "taltanex_ledger". get
 * loads or creates that data and stamps the install time whenever it is found unset. of finds or
 * creates a player's ledger and refreshes its stored name. save and load nest each ledger under
 * its UUID string inside "Ledgers".
 */
package com.taltanex.ledger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data on the overworld holding every player's ledger. On first use it
 * also stamps the game time as the installation time.
 */
public final class LedgerData extends SavedData {
    private static final String NAME = "taltanex_ledger";

    private final Map<UUID, PlayerLedger> ledgers = new HashMap<>();
    /**
     * -1 means not yet stamped; load restores -1 when "Installed" is absent.
     */
    public long installedAt = -1;

    public static LedgerData get(MinecraftServer server) {
        LedgerData d = server.m_129783_().m_8895_()
                .m_164861_(LedgerData::load, LedgerData::new, NAME);
        // Stamped with the overworld's m_46467_, then m_77762_ is called so the stamp is saved.
        if (d.installedAt < 0) {
            d.installedAt = server.m_129783_().m_46467_();
            d.m_77762_();
        }
        return d;
    }

    public static PlayerLedger of(ServerPlayer p) {
        LedgerData d = get(p.f_8924_);
        PlayerLedger ledger = d.ledgers.computeIfAbsent(p.m_20148_(), PlayerLedger::new);
        // The name is refreshed and m_77762_ called on every call, even when nothing else changed.
        ledger.name = p.m_36316_().getName();
        d.m_77762_();
        return ledger;
    }

    /** Without creating one; null if the player has no ledger. */
    public PlayerLedger get(UUID id) {
        return ledgers.get(id);
    }

    /**
     * A view of the map's values, not a copy; ChunkSafety.nearProtected iterates it.
     */
    public Collection<PlayerLedger> all() { return ledgers.values(); }

    private static LedgerData load(CompoundTag tag) {
        LedgerData d = new LedgerData();
        d.installedAt = tag.m_128441_("Installed") ? tag.m_128454_("Installed") : -1;
        CompoundTag ls = tag.m_128469_("Ledgers");
        for (String k : ls.m_128431_()) {
            // UUID.fromString throws IllegalArgumentException on a malformed key, which ends the
            // load.
            UUID id = UUID.fromString(k);
            d.ledgers.put(id, PlayerLedger.load(id, ls.m_128469_(k)));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("Installed", installedAt);
        CompoundTag ls = new CompoundTag();
        ledgers.forEach((id, ledger) -> ls.m_128365_(id.toString(), ledger.save()));
        tag.m_128365_("Ledgers", ls);
        return tag;
    }
}
