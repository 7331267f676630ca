// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.Rarity): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

public enum Rarity {
    COMMON(ChatFormatting.WHITE), UNCOMMON(ChatFormatting.YELLOW), RARE(ChatFormatting.AQUA), EPIC(ChatFormatting.LIGHT_PURPLE);

    public final ChatFormatting f_43028_;
    Rarity(ChatFormatting color) { this.f_43028_ = color; }
}
