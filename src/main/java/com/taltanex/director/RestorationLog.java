package com.taltanex.director;

import com.taltanex.lore.LoreBooks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A saved log of block edits, each with the state before and after, so that
 * they can be reverted later.
 */
public final class RestorationLog extends SavedData {
    private static final String NAME = "taltanex_restoration";

    public static final class Edit {
        public ResourceKey<Level> dim;
        public BlockPos pos;
        public BlockState before, after;
        public long time;
        public UUID owner;
        public boolean noticed;
        // An optional second block changed with the same edit, reverted with it.
        public BlockPos pos2;
        public BlockState before2, after2;
    }

    public final List<Edit> edits = new ArrayList<>();

    /**
     * Stored in the overworld's data storage, so one log covers every dimension.
     */
    public static RestorationLog get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
            .m_164861_(RestorationLog::load, RestorationLog::new, NAME);
    }

    public Edit record(ServerLevel lvl, UUID owner, BlockPos pos, BlockState before, BlockState after) {
        Edit e = new Edit();
        e.dim = lvl.m_46472_();
        // Immutable copy, so a reused mutable position cannot change the stored key.
        e.pos = pos.m_7949_();
        e.before = before;
        e.after = after;
        e.time = lvl.m_46467_();
        e.owner = owner;
        edits.add(e);
        m_77762_();
        return e;
    }

    /** Puts one edit back. Returns false only when its level is missing or
     * not loaded; an edit changed since is dropped without being reverted. */
    public static boolean revert(MinecraftServer server, Edit e) {
        ServerLevel lvl = server.m_129880_(e.dim);
        // A false return keeps the edit in the log for a later try.
        if (lvl == null || !lvl.m_46749_(e.pos)) return false;
        BlockState cur = lvl.m_8055_(e.pos);
        // A lectern still counts as the recorded one while it faces the same way.
        boolean lecternPair = e.after.m_60713_(Blocks.f_50624_) && cur.m_60713_(Blocks.f_50624_)
            && cur.m_61143_(LecternBlock.f_54465_) == e.after.m_61143_(LecternBlock.f_54465_);
        // True here drops the edit from the log without changing the block.
        if (!lecternPair && !cur.equals(e.after)) return true; // edited since: leave it
        if (lecternPair && lvl.m_7702_(e.pos) instanceof LecternBlockEntity le) {
            // A book that is not lore stays where it is.
            if (le.m_59567_() && !LoreBooks.isLore(le.m_59566_())) return true;
            // Clears the lectern contents before updating its book-related state so the two do not
            // disagree.
            le.m_6211_();
            lvl.m_7731_(e.pos, cur.m_61124_(LecternBlock.f_54467_, false)
                .m_61124_(LecternBlock.f_54466_, false), 18);
        }
        if (e.pos2 != null) {
            // Both blocks go back only if the second one is still as recorded.
            if (lvl.m_8055_(e.pos2).equals(e.after2)) {
                lvl.m_7731_(e.pos2, Blocks.f_50016_.m_49966_(), 18);
                lvl.m_7731_(e.pos, e.before, 18);
                // Only this last write and the neighbour update notify neighbours; the earlier
                // writes use flag 18.
                lvl.m_7731_(e.pos2, e.before2, 3);
                lvl.m_6289_(e.pos, e.before.m_60734_());
                return true;
            }
            return true; // changed since: leave it
        }
        lvl.m_7731_(e.pos, e.before, 3);
        return true;
    }

    /** Revert every edit matching a predicate; drop those from the log and
     * return how many there were. */
    public int revertWhere(MinecraftServer server, Predicate<Edit> pred) {
        int n = 0;
        for (Iterator<Edit> it = edits.iterator(); it.hasNext(); ) {
            Edit e = it.next();
            // Short-circuit: revert runs only for matching edits, and an unloaded edit stays
            // logged.
            if (pred.test(e) && revert(server, e)) { it.remove(); n++; }
        }
        // Marks the data dirty only when something was removed.
        if (n > 0) m_77762_();
        return n;
    }

    private static RestorationLog load(CompoundTag tag) {
        RestorationLog log = new RestorationLog();
        // Type 10 is a compound tag; entries of any other type are skipped.
        for (Tag raw : tag.m_128437_("Edits", 10)) {
            CompoundTag t = (CompoundTag) raw;
            Edit e = new Edit();
            e.dim = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(t.m_128461_("Dim")));
            e.pos = BlockPos.m_122022_(t.m_128454_("Pos"));
            e.before = NbtUtils.m_247651_(
                BuiltInRegistries.f_256975_.m_255303_(),t.m_128469_("Before"));
            e.after = NbtUtils.m_247651_(
                BuiltInRegistries.f_256975_.m_255303_(),t.m_128469_("After"));
            e.time = t.m_128454_("Time");
            e.owner = t.m_128342_("Owner");
            e.noticed = t.m_128471_("Noticed");
            // The second block is read only when Pos2 was saved, so single-block edits keep a null
            // pos2.
            if (t.m_128441_("Pos2")) {
                e.pos2 = BlockPos.m_122022_(t.m_128454_("Pos2"));
                e.before2 = NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(),t.m_128469_("Before2"));
                e.after2 = NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(),t.m_128469_("After2"));
            }
            log.edits.add(e);
        }
        return log;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Edit e : edits) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Dim", e.dim.m_135782_().toString());
            // Positions are stored packed into one long and unpacked on load.
            t.m_128356_("Pos", e.pos.m_121878_());
            t.m_128365_("Before", NbtUtils.m_129202_(e.before));
            t.m_128365_("After", NbtUtils.m_129202_(e.after));
            t.m_128356_("Time", e.time);
            t.m_128362_("Owner", e.owner);
            t.m_128379_("Noticed", e.noticed);
            if (e.pos2 != null) {
                t.m_128356_("Pos2", e.pos2.m_121878_());
                t.m_128365_("Before2", NbtUtils.m_129202_(e.before2));
                t.m_128365_("After2", NbtUtils.m_129202_(e.after2));
            }
            list.add(t);
        }
        tag.m_128365_("Edits", list);
        return tag;
    }
}
