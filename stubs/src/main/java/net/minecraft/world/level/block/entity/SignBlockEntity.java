// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.SignBlockEntity): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText(), backText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58924_, pos, state); }

    public SignText m_277142_(boolean front) { return front ? frontText : backText; }
    public SignText m_277157_() { return frontText; }
    public SignText m_277159_() { return backText; }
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
    public boolean m_277118_() { return waxed; }
}
