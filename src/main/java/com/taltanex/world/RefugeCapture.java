package com.taltanex.world;

import com.taltanex.Taltanex;
import com.taltanex.ledger.PlayerLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jetbrains.annotations.Nullable;

/**
 * Stores a 1:1 copy of the player's refuge, the box around their bed (or refuge point),
 * as a StructureTemplate in the overworld's template manager.
 */
public final class RefugeCapture {

    public static final Vec3i SIZE = new Vec3i(33, 24, 33); // the box captured around the bed

    private RefugeCapture() {}

    public static ResourceLocation idFor(ServerPlayer player) {
        return Taltanex.id("refuge/" + player.m_20148_());
    }

    public static void capture(ServerPlayer player, PlayerLedger ledger) {
        ServerLevel level = player.f_8924_.m_129783_();
        // The bed wins over the refuge point; with neither, nothing is captured and the flag stays
        // unchanged.
        BlockPos centre = ledger.bed != null ? ledger.bed : ledger.refuge;
        if (centre == null) {
            return;
        }
        // The box is centred on x and z but starts six blocks below the centre, so the bed sits at
        // (16, 6, 16) of a 33 x 24 x 33 box; bedOffset must keep the same numbers.
        BlockPos origin = centre.m_7918_(-SIZE.m_123341_() / 2, -6, -SIZE.m_123343_() / 2);
        StructureTemplateManager mgr = level.m_215082_();
        StructureTemplate t = mgr.m_230359_(idFor(player));
        // Structure void blocks are left out of the copy, so those spots do not overwrite the
        // target when placed.
        t.m_163802_(level, origin, SIZE, false, Blocks.f_50454_);
        // Saving writes the template out under the player's id; the ledger flag is set only after
        // it.
        mgr.m_230416_(idFor(player));
        ledger.refugeCaptured = true;
    }

    /** The stored refuge, or null if none has been captured. */
    @Nullable
    public static StructureTemplate load(ServerPlayer player) {
        StructureTemplateManager mgr = player.f_8924_.m_129783_().m_215082_();
        return mgr.m_230407_(idFor(player)).orElse(null);
    }

    /** Where the bed block sits inside the stored template. */
    public static BlockPos bedOffset() {
        // Mirrors the origin offset in capture: half the width, six up, half the depth.
        return new BlockPos(SIZE.m_123341_() / 2, 6, SIZE.m_123343_() / 2);
    }

    public static boolean isBed(BlockState state) {
        return state.m_60734_() instanceof BedBlock;
    }

    public static boolean overworld(Level level) {
        return level.m_46472_() == Level.f_46428_;
    }
}
