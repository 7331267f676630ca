// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.WrittenBookItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** A signed book: title, author and pages (JSON text components) in the stack's tag. */
public class WrittenBookItem extends Item {
    private static final int TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;
    private static final int MAX_TITLE = 32, MAX_PAGE_CHARS = 32767;

    public WrittenBookItem(Item.Properties props) { super(props); }

    /** The tag holds a pages list, a title of at most 32 characters and an author. */
    public static boolean m_43471_(CompoundTag tag) {
        if (tag == null || !tag.m_128425_("pages", TAG_LIST)) return false;
        ListTag pages = tag.m_128437_("pages", TAG_STRING);
        for (int i = 0; i < pages.size(); i++) if (pages.m_128778_(i).length() > MAX_PAGE_CHARS) return false;
        if (!tag.m_128425_("title", TAG_STRING)) return false;
        return tag.m_128461_("title").length() <= MAX_TITLE && tag.m_128425_("author", TAG_STRING);
    }

    public static int m_43477_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("pages", TAG_STRING).size() : 0;
    }

    /** Resolves the pages once (marks the tag resolved); false when already resolved, invalid, or a page grows too long. */
    public static boolean m_43461_(ItemStack stack, CommandSourceStack source, Player player) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || tag.m_128471_("resolved")) return false;
        tag.m_128379_("resolved", true);
        if (!m_43471_(tag)) return false;
        ListTag pages = tag.m_128437_("pages", TAG_STRING);
        for (int i = 0; i < pages.size(); i++) {
            String raw = pages.m_128778_(i);
            Component c;
            // Pages are only re-serialized here. The game also resolves their selector, score and
            // NBT parts for the source, and does the same for filtered_pages.
            try { c = Component.Serializer.m_130701_(raw); } catch (RuntimeException e) { c = null; }
            if (c == null) c = Component.m_237113_(raw);
            String json = Component.Serializer.m_130703_(c);
            if (json.length() > MAX_PAGE_CHARS) return false;
            pages.set(i, StringTag.m_129297_(json));
        }
        tag.m_128365_("pages", pages);
        return true;
    }
}
