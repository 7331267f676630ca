// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A captured box of blocks (with block entity data) that can be placed again, saved and loaded as NBT. */
public class StructureTemplate {
    private final List<Entry> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.f_123288_;

    private record Entry(BlockPos pos, BlockState state, CompoundTag nbt) {}


    /** Captures the box at origin of the given size; blocks of toIgnore are left out. Entities are not kept. */
    public void m_163802_(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) return;
        blocks.clear();
        this.size = size;
        for (int x = 0; x < size.m_123341_(); x++)
            for (int y = 0; y < size.m_123342_(); y++)
                for (int z = 0; z < size.m_123343_(); z++) {
                    BlockPos at = origin.m_7918_(x, y, z);
                    BlockState s = level.m_8055_(at);
                    if (toIgnore != null && s.m_60713_(toIgnore)) continue;
                    BlockEntity be = level.m_7702_(at);
                    blocks.add(new Entry(new BlockPos(x, y, z), s, be == null ? null : be.m_187482_()));
                }
    }

    /** Where a template-relative position lands, mirrored about the pivot (template-relative). */
    private static BlockPos transform(BlockPos p, StructurePlaceSettings s, BlockPos pivot) {
        int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
        // Only mirroring is applied; the game's template also rotates about the pivot.
        if (s.m_74401_() == Mirror.LEFT_RIGHT) z = 2 * pivot.m_123343_() - z;
        else if (s.m_74401_() == Mirror.FRONT_BACK) x = 2 * pivot.m_123341_() - x;
        return new BlockPos(x, y, z);
    }

    /** Places the blocks at pos; returns false when the template is empty. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BlockPos rel = pivot.m_121996_(pos);
        for (Entry e : blocks) {
            BlockPos at = pos.m_121955_(transform(e.pos(), settings, rel));
            // Each state is set directly, with no processors, bounding box or shape updates as in
            // the game's placement.
            level.m_7731_(at, e.state().m_60715_(settings.m_74401_()), flags);
            if (e.nbt() != null) {
                BlockEntity be = level.m_7702_(at);
                // Loads the saved data without first writing the target x, y and z into it; the
                // game's template writes them first.
                if (be != null) be.m_142466_(e.nbt().m_6426_());
            }
        }
        return true;
    }

    public CompoundTag m_74618_(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag list = new ListTag();
        for (Entry e : blocks) {
            int i = palette.indexOf(e.state());
            if (i < 0) { i = palette.size(); palette.add(e.state()); }
            CompoundTag b = new CompoundTag();
            b.m_128365_("pos", ints(e.pos().m_123341_(), e.pos().m_123342_(), e.pos().m_123343_()));
            b.m_128405_("state", i);
            if (e.nbt() != null) b.m_128365_("nbt", e.nbt());
            list.add(b);
        }
        ListTag pal = new ListTag();
        for (BlockState s : palette) pal.add(NbtUtils.m_129202_(s));
        tag.m_128365_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128365_("palette", pal);
        tag.m_128365_("blocks", list);
        // Entities are always written as an empty list and no data version is added, unlike the
        // game's template.
        tag.m_128365_("entities", new ListTag());
        return tag;
    }

    public void m_74638_(HolderGetter<Block> lookup, CompoundTag tag) {
        blocks.clear();
        ListTag sz = tag.m_128437_("size", 3);
        size = new Vec3i(sz.m_128763_(0), sz.m_128763_(1), sz.m_128763_(2));
        ListTag pal = tag.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < pal.size(); i++) palette.add(NbtUtils.m_247651_(lookup, pal.m_128728_(i)));
        ListTag list = tag.m_128437_("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            ListTag p = b.m_128437_("pos", 3);
            int si = b.m_128451_("state");
            if (si < 0 || si >= palette.size()) continue;
            blocks.add(new Entry(new BlockPos(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)), palette.get(si),
                    b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
        }
    }

    private static ListTag ints(int... v) {
        ListTag l = new ListTag();
        for (int i : v) l.add(IntTag.m_128679_(i));
        return l;
    }
}
