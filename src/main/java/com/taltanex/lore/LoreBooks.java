package com.taltanex.lore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Making the books, onto furniture. This is the one class in the lore layer
 * that knows about blocks: it turns {@link Lore.Doc}s into written books and
 * puts them on lecterns, in chests and in barrels.
 */
public final class LoreBooks {
    /** Custom-data key: which document a written book is. */
    public static final String TAG = "taltanex_lore";

    private LoreBooks() {}

    // ------------------------------------------------------------------
    // One book
    // ------------------------------------------------------------------

    /** The document as a written book: title and author stamped, resolved, generation 0. */
    public static ItemStack book(Lore.Doc d) {
        ItemStack s = new ItemStack(Items.f_42615_);
        CompoundTag t = s.m_41784_();
        // Only this tag marks a book as a mod lore book; idOf reads it back.
        t.m_128359_("title", d.title());
        t.m_128359_("author", d.author());
        t.m_128379_("resolved", true);
        t.m_128405_("generation", 0);
        ListTag pages = new ListTag();
        for (String p : d.pages()) {
            // each page as a literal text component, printed as written
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(p))));
        }
        t.m_128365_("pages", pages);
        CompoundTag lore = new CompoundTag();
        lore.m_128359_("id", d.id());
        t.m_128365_(TAG, lore);
        return s;
    }

    /** By id: {@link ItemStack#EMPTY} for an unknown id. */
    public static ItemStack book(String id) {
        Lore.Doc d = Lore.get(id);
        return d == null ? ItemStack.f_41583_ : book(d);
    }

    // ------------------------------------------------------------------
    // Reading a book back
    // ------------------------------------------------------------------

    /** The document id a written book carries, or null if it is not a lore book. */
    @Nullable
    public static String idOf(@Nullable ItemStack s) {
        // Only written books with a tag qualify; any other item, or an empty stack, gives null.
        if (s == null || s.m_41619_() || !s.m_150930_(Items.f_42615_) || !s.m_41782_()) return null;
        CompoundTag t = s.m_41783_();
        // Checking the type first means a TAG entry of some other type reads as "not lore" and
        // does not throw.
        if (t == null || !t.m_128425_(TAG, 10)) return null;   // 10: compound tag
        String id = t.m_128469_(TAG).m_128461_("id");
        // An empty id means the compound had no id.
        return id.isEmpty() ? null : id;
    }

    @Nullable
    public static Lore.Doc docOf(@Nullable ItemStack s) {
        String id = idOf(s);
        return id == null ? null : Lore.get(id);
    }

    public static boolean isLore(@Nullable ItemStack s) {
        return idOf(s) != null;
    }

    // ------------------------------------------------------------------
    // Furniture
    // ------------------------------------------------------------------

    /**
     * Sets a lectern facing the given horizontal direction (north otherwise)
     * and lays the book on it. An empty book leaves the lectern bare and
     * counts as success.
     */
    public static boolean lectern(LevelAccessor level, BlockPos pos, Direction facing, ItemStack book) {
        BlockState st = Blocks.f_50624_.m_49966_()
                .m_61124_(LecternBlock.f_54465_, facing.m_122434_().m_122479_() ? facing : Direction.NORTH)
                .m_61124_(LecternBlock.f_54467_, !book.m_41619_());
        // Flag 2 sends the change to clients without notifying neighbouring blocks.
        level.m_7731_(pos, st, 2);
        // The has-book property was set above, so putOnLectern only adds the item for a non-empty
        // book.
        return book.m_41619_() || putOnLectern(level, pos, book);
    }

    /**
     * Lays a copy of the book on an existing lectern, marking it as holding a
     * book. False if the block is not a lectern, the book is empty, or there
     * is no lectern block entity.
     */
    public static boolean putOnLectern(LevelAccessor level, BlockPos pos, ItemStack book) {
        BlockState st = level.m_8055_(pos);
        if (!st.m_60713_(Blocks.f_50624_) || book.m_41619_()) return false;
        if (!st.m_61143_(LecternBlock.f_54467_)) {
            level.m_7731_(pos, st.m_61124_(LecternBlock.f_54467_, true), 2);
        }
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof LecternBlockEntity lb) {
            // A copy is placed, so the caller's stack is never shared with the lectern.
            lb.m_59536_(book.m_41777_());
            return true;
        }
        return false;
    }

    /**
     * Sets a chest facing the given horizontal direction (north otherwise) and
     * fills it. Returns whether every given book found a slot.
     */
    public static boolean chest(LevelAccessor level, BlockPos pos, Direction facing, long seed, ItemStack... books) {
        Direction f = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        level.m_7731_(pos, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, f), 2);
        // Empty or null books are skipped without being counted, so passing one makes this false
        // even when every real book was placed.
        return putIn(level, pos, seed, books) == books.length;
    }

    /** Sets a barrel facing the given direction and fills it. Returns whether every given book found a slot. */
    public static boolean barrel(LevelAccessor level, BlockPos pos, Direction facing, long seed, ItemStack... books) {
        // A barrel takes any of the six facings as given, unlike the chest and lectern.
        level.m_7731_(pos, Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, facing), 2);
        return putIn(level, pos, seed, books) == books.length;
    }

    /**
     * Places copies of the books into free slots of a container already there,
     * each starting from a seed-derived slot. Returns how many were placed.
     */
    public static int putIn(LevelAccessor level, BlockPos pos, long seed, ItemStack... books) {
        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof Container c)) return 0;
        int size = c.m_6643_();
        if (size <= 0) return 0;
        int put = 0;
        long s = seed;
        for (ItemStack b : books) {
            if (b == null || b.m_41619_()) continue;
            // The seed advances once per placed book, so each book starts from its own slot and
            // the result is repeatable for the same seed.
            s = Lore.mix(s);
            int i = (int) Math.floorMod(s, (long) size);
            for (int k = 0; k < size; k++) {
                // The slot scan wraps from the start slot; a book is dropped only when every slot
                // is full.
                int slot = (i + k) % size;
                if (c.m_8020_(slot).m_41619_()) {
                    c.m_6836_(slot, b.m_41777_());
                    put++;
                    break;
                }
            }
        }
        return put;
    }
}
