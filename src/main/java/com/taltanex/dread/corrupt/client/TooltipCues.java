package com.taltanex.dread.corrupt.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BedItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Item tooltip corruption: an extra cue line under the item, and item names
 * that are claimed as "yours" or someone else's, or briefly get two letters swapped.
 *
 * All rolls happen once per look, so the tooltip stays stable while it is read.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TooltipCues {
    private TooltipCues() {}

    private static Item lookItem = null;
    private static long lookStart;
    private static long lookSeen;
    private static boolean cue, late, drift, yours, owned;
    /** Position seed for the letter swap, and the delay (ms into the look) before it shows. */
    private static int driftAt, driftFrom;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tooltip(ItemTooltipEvent e) {
        if (e.getEntity() == null || e.getToolTip().isEmpty()) return;
        ItemStack s = e.getItemStack();
        // Empty stacks and bands below UNEASE leave the tooltip untouched.
        if (s.m_41619_() || !CorruptClient.atLeast(Band.UNEASE)) return;
        boolean cues = DreadClient.allowed("corrupt.tooltipCues");
        boolean drifts = DreadClient.allowed("corrupt.itemNameDrift");
        if (!cues && !drifts) return;

        long now = Util.m_137550_();
        // a new look starts on a different item or after a short gap in hovering
        if (s.m_41720_() != lookItem || now - lookSeen > 250) newLook(s, now);
        lookSeen = now;

        List<Component> lines = e.getToolTip();
        if (cues && cue) {
            String key = cueKey(s);
            lines.add(Component.m_237110_(key + (late ? ".late" : ""), cueNumber(s))
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        if (!drifts) return;

        Component nameLine = lines.get(0);
        Style style = nameLine.m_7383_();
        String name = nameLine.getString();
        String out = name;
        // ownership rewrites come first; the letter swap can still apply on top
        if (owned) out = Component.m_237110_("dread.corrupt.owned", CorruptClient.name(), name).getString();
        else if (yours) out = Component.m_237110_("dread.corrupt.your", name).getString();
        long dwell = now - lookStart;
        if (drift && dwell >= driftFrom && dwell < driftFrom + 1000) out = swap(out, driftAt);
        // An unchanged name keeps the original component and its sibling formatting.
        if (out.equals(name)) return;
        // The rebuilt line keeps only the top-level style of the old name line.
        lines.set(0, Component.m_237113_(out).m_6270_(style));
    }

    private static void newLook(ItemStack s, long now) {
        lookItem = s.m_41720_();
        lookStart = now;
        RandomSource r = CorruptClient.RNG;
        Band band = CorruptClient.band();
        boolean boosted = CorruptClient.boosted();
        int cuePct = switch (band) {
            case UNEASE -> 12;
            case DREAD -> 25;
            case TERROR -> 40;
            case COLLAPSE -> 60;
            default -> 0;
        };
        // Boosting adds 25 points, so at COLLAPSE a boosted look shows the cue 85% of the time.
        cue = r.m_188503_(100) < cuePct + (boosted ? 25 : 0);
        late = cue && CorruptClient.atLeast(Band.TERROR) && r.m_188503_(3) == 0;
        int driftPct = switch (band) {
            case DREAD -> 8;
            case TERROR -> 18;
            case COLLAPSE -> 30;
            default -> 0;
        };
        // The 30-point boost applies only from DREAD up, so a boosted UNEASE look still never
        // drifts.
        drift = r.m_188503_(100) < driftPct + (band.ordinal() >= Band.DREAD.ordinal() && boosted ? 30 : 0);
        // The swap shows between 300 and 1799 ms into the look and lasts one second.
        driftFrom = 300 + r.m_188503_(1500);
        driftAt = r.m_188503_(64);
        owned = CorruptClient.atLeast(Band.COLLAPSE) && r.m_188503_(100) < 6;
        // Owned and yours never both hold; owned is rolled first and wins.
        yours = !owned && CorruptClient.atLeast(Band.TERROR) && r.m_188503_(100) < (band == Band.COLLAPSE ? 22 : 12);
    }

    /**
     * Transpose the first adjacent pair of differing letters found from {@code seed}
     * onward, wrapping around. Only one swap is made.
     */
    private static String swap(String s, int seed) {
        // Strings shorter than three characters are left as they are.
        if (s.length() < 3) return s;
        for (int k = 0; k < s.length(); k++) {
            // Indexes run modulo length minus one, so i + 1 stays in range for any seed.
            int i = (seed + k) % (s.length() - 1);
            char a = s.charAt(i), b = s.charAt(i + 1);
            if (Character.isLetter(a) && Character.isLetter(b) && a != b)
                return s.substring(0, i) + b + a + s.substring(i + 2);
        }
        return s;
    }

    private static String cueKey(ItemStack s) {
        Item it = s.m_41720_();
        if (it instanceof PickaxeItem) return "dread.corrupt.cue.pickaxe";
        if (it instanceof SwordItem) return "dread.corrupt.cue.sword";
        if (it instanceof BedItem) return "dread.corrupt.cue.bed";
        if (it instanceof BlockItem bi) {
            if (bi.m_40614_() instanceof TorchBlock) return "dread.corrupt.cue.torch";
            if (bi.m_40614_() instanceof DoorBlock || bi.m_40614_() instanceof TrapDoorBlock)
                return "dread.corrupt.cue.door";
        }
        if (s.m_41614_()) return "dread.corrupt.cue.food";
        return "dread.corrupt.cue.generic";
    }

    /** A stable number from 1 to 97 derived from the item's registry id. */
    private static int cueNumber(ItemStack s) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        // A missing registry id hashes "?", so every unregistered item gets the same number.
        return 1 + Math.floorMod((id == null ? "?" : id.toString()).hashCode() * 31 + 7, 97);
    }
}
