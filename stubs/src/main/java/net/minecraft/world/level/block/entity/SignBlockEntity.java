// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.SignBlockEntity): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText(), backText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }

    public SignText m_277142_(boolean front) { return front ? frontText : backText; }
    /**
     * Always reports a change. The game's sign returns false and skips the update when handed the
     * very text it already holds.
     */
    public boolean m_276956_(SignText text, boolean front) {
        if (front) frontText = text; else backText = text;
        m_6596_();
        return true;
    }
    public boolean m_277031_(boolean w) {
        if (waxed == w) return false;
        waxed = w;
        m_6596_();
        return true;
    }

    /**
     * Writes only plain lines, colour and glow, whereas the game's sign text may also carry a
     * separate list of filtered lines.
     */
    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("front_text", save(frontText));
        tag.m_128365_("back_text", save(backText));
        tag.m_128379_("is_waxed", waxed);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("front_text")) frontText = load(tag.m_128469_("front_text"));
        if (tag.m_128441_("back_text")) backText = load(tag.m_128469_("back_text"));
        waxed = tag.m_128471_("is_waxed");
    }

    private static CompoundTag save(SignText text) {
        CompoundTag t = new CompoundTag();
        ListTag lines = new ListTag();
        for (int i = 0; i < 4; i++) lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(text.m_276945_(i, false))));
        t.m_128365_("messages", lines);
        t.m_128359_("color", text.m_276773_().m_41065_());
        t.m_128379_("has_glowing_text", text.m_276736_());
        return t;
    }

    private static SignText load(CompoundTag t) {
        SignText text = new SignText();
        ListTag lines = t.m_128437_("messages", 8);
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            Component c = Component.Serializer.m_130701_(lines.m_128778_(i));
            if (c != null) text = text.m_276913_(i, c);
        }
        DyeColor color = DyeColor.BLACK;
        for (DyeColor d : DyeColor.values()) if (d.m_41065_().equals(t.m_128461_("color"))) color = d;
        return text.m_276901_(color).m_277132_(t.m_128471_("has_glowing_text"));
    }
}
