package com.taltanex.world;

import com.taltanex.Taltanex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Saves the area around where a player died as a structure template.
 */
public final class DeathCapture {
    /** The captured region: 25 wide, 16 tall, 25 deep. */
    public static final Vec3i SIZE = new Vec3i(25, 16, 25);

    private DeathCapture() {}

    /** One capture per player. Dying again writes over it. */
    public static ResourceLocation idFor(ServerPlayer p) {
        return Taltanex.id("death/" + p.m_20148_());
    }

    /** The template's corner, centred horizontally on the death spot and five blocks below it. */
    public static BlockPos originFor(BlockPos death) {
        // With SIZE 25 by 25, the halves are -12, so the span runs from death-12 to death+12 and
        // the spot sits in the middle column.
        return death.m_7918_(-SIZE.m_123341_() / 2, -5, -SIZE.m_123343_() / 2);
    }

    /**
     * Reads the blocks into the template and saves it at once, so a later capture for the same
     * player replaces the file on disk.
     */
    public static void capture(ServerLevel level, ServerPlayer p, BlockPos death) {
        StructureTemplateManager mgr = level.m_215082_();
        StructureTemplate template = mgr.m_230359_(idFor(p));
        // Structure void blocks are left out of the capture, so those cells do not overwrite the
        // world when it is placed.
        template.m_163802_(level, originFor(death), SIZE, false, Blocks.f_50454_);
        mgr.m_230416_(idFor(p));
    }
}
