/*
 * Adds the string stored under "Tag" in the stack's data to its tooltip, split by
 * LedgerPageItem.wrap with 30 and shown in dark grey.
 */
package com.taltanex.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Shows the stake's stored label in its tooltip. */
public class SurveyStakeItem extends Item {
    public SurveyStakeItem(Properties props) { super(props); }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // Stacks with no data, or with no "Tag" entry, show no extra lines.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("Tag")) {
            for (String line : LedgerPageItem.wrap(stack.m_41783_().m_128461_("Tag"), 30))
                tip.add(Component.m_237113_(line).m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
