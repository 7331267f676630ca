/*
 * Places small block arrangements near a player in the second half of each overworld day, at spots
 * the player cannot currently see. schedule is the periodic gate and dress does the work: it picks
 * a kind, tries up to 30 random spots from spot, asks build for Pieces dropped onto the local
 * surface, checks them with fits, and then place sets the blocks, fills signs and lecterns, and
 * logs each change in RestorationLog. PlayerLedger is the shared state: it supplies the refuge,
 * act and read lore, and holds the per-day mark that allows one success per day.
 */
package com.taltanex.director;

import com.taltanex.core.UsConfig;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.lore.Lore;
import com.taltanex.lore.LoreBooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Small structured figments placed on natural ground out of the player's view:
 * seats facing home, a door without a wall, a bed outside, a grave, a far-off
 * light, a ring of signs, a lit path, a lectern with something to read, or a
 * taped mark.
 */
public final class SetDressing {
    /**
     * Ledger key under which the day number of a successful placement is observed, so schedule
     * allows at most one success per day.
     */
    private static final String KEY = "dressing";

    /**
     * One block to place, or two when pos2 and state2 are set (door halves, bed foot and head);
     * sign holds up to four lines for a sign entity, and paper is a lore document id to put on a
     * lectern.
     */
    private record Piece(BlockPos pos, BlockState state,
                         @Nullable BlockPos pos2, @Nullable BlockState state2,
                         @Nullable String[] sign, @Nullable String paper) {
        /**
         * Shorthand for every piece except the lectern, leaving paper null.
         */
        Piece(BlockPos pos, BlockState state, @Nullable BlockPos pos2,
              @Nullable BlockState state2, @Nullable String[] sign) {
            this(pos, state, pos2, state2, sign, null);
        }
    }

    private SetDressing() {}

    /**
     * Runs only when the player's tick count is a multiple of 200, in the overworld. The day is
     * marked observed only after dress succeeds, so a failed or skipped roll is retried at the
     * next 200-tick check the same day.
     */
    public static void schedule(ServerPlayer player, PlayerLedger ledger, int act) {
        ServerLevel level = player.m_284548_();
        if (player.f_19797_ % 200 != 0 || level.m_46472_() != Level.f_46428_) return;

        long day = level.m_46468_() / 24000L;
        long time = level.m_46468_() % 24000L;
        // time is the position within a 24000-long day, so nothing happens in its first half; day
        // itself keys the once-per-day mark.
        if (time < 12000L || ledger.hasObserved(KEY, Long.toString(day))) return;
        // From act 3 on, each check passes 25% of the time instead of 12%.
        float chance = act >= 3 ? 0.25F : 0.12F;
        if (player.m_217043_().m_188501_() > chance) return;
        if (dress(player, ledger, -1)) ledger.observe(KEY, Long.toString(day));
    }

    /**
     * forced picks the kind (0 to 8) directly; any negative value rolls one. Returns true only
     * when a whole arrangement was placed.
     */
    public static boolean dress(ServerPlayer player, PlayerLedger ledger, int forced) {
        if (!UsConfig.SET_DRESSING.get()) {
            return false;
        }

        ServerLevel level = player.m_284548_();
        RandomSource random = level.f_46441_;
        // Kind 7 has no case of its own in build and falls to the taped mark.
        int kind = forced >= 0 ? forced : random.m_188503_(9);
        // Kind 8 needs an unread paper; a forced kind fails instead of falling back.
        if (kind == 8 && paperFor(player, ledger) == null) {
            if (forced >= 0) return false;
            // Rerolls among kinds 0 to 7 only, so the lectern is never retried here.
            kind = random.m_188503_(8);
        }

        // Each of the 30 attempts draws a fresh spot; a null spot, an empty build or a failed fit
        // just moves to the next attempt.
        for (int attempt = 0; attempt < 30; attempt++) {
            BlockPos origin = spot(level, player, random, ledger);
            if (origin == null) continue;
            // Seats and the lit path face the refuge when one is known; every other kind faces the
            // player's current position.
            BlockPos homePos = ledger.refuge != null && (kind == 0 || kind == 6)
                ? ledger.refuge
                : player.m_20183_();
            Direction facing = facing(origin, homePos);
            List<Piece> pieces = build(kind, origin, facing, player, ledger, random);
            if (pieces.isEmpty() || !fits(level, pieces)) continue;
            place(level, player, pieces);
            Notes.writeQuietly(player, ledger, switch (kind) {
                case 0 -> "Set out seats for an audience. Facing the subject's house.";
                case 1 -> "Hung a door where there is no wall.";
                case 2 -> "Made up the subject's bed outside.";
                case 3 -> "Dug the subject a grave. Not used yet.";
                case 4 -> "Put up a light where the subject would see it from far off.";
                case 5 -> "Left the subject some lines.";
                case 6 -> "Lit the way home. The subject's way.";
                case 8 -> "Left the subject something to read. Out in the open, on a stand.";
                default -> "Taped a mark. The subject will stand on it.";
            });
            return true;
        }
        return false;
    }

    /**
     * Picks a random point 24 to 56 blocks from the player at any angle and takes the heightmap
     * top there. Returns null when that position is unloaded, the block under it is not natural
     * ground, it holds fluid, it lies within 14 blocks of the refuge, or the player could see it.
     */
    @Nullable
    private static BlockPos spot(ServerLevel level, ServerPlayer player, RandomSource random, PlayerLedger ledger) {
        double angle = random.m_188500_() * Math.PI * 2;
        double distance = 24 + random.m_188500_() * 32;
        int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * distance);
        int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * distance);
        BlockPos top = level.m_5452_(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        if (!level.m_46749_(top)
            || !natural(level.m_8055_(top.m_7495_()))
            || !level.m_6425_(top).m_76178_()) return null;
        // Compares squared distances, so 14 * 14 = 196 means a 14-block radius.
        if (ledger.refuge != null && top.m_123331_(ledger.refuge) < 14 * 14) return null;
        Vec3 eyes = Vec3.m_82512_(top).m_82520_(0, 1, 0);
        Vec3 toTop = eyes.m_82546_(player.m_146892_()).m_82541_();
        // Counts as seen only when the target is within the view cone and the ray is clear; a dot
        // product above 0.3 is roughly within 72 degrees of the look direction. A block in the way
        // of the ray hides the spot even when it is straight ahead.
        boolean seen = player.m_20252_(1).m_82526_(toTop) > 0.3
            && level.m_45547_(new ClipContext(
                player.m_146892_(), eyes,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                player)).m_6662_() == HitResult.Type.MISS;
        return seen ? null : top;
    }

    /**
     * Ground counts as natural when it is in one of three block tags or is one of two specific
     * blocks; spot and fits both use this test.
     */
    private static boolean natural(BlockState ground) {
        return ground.m_204336_(BlockTags.f_144274_) || ground.m_204336_(BlockTags.f_13029_)
            || ground.m_60713_(Blocks.f_49994_) || ground.m_60713_(Blocks.f_50127_)
            || ground.m_204336_(BlockTags.f_198156_);
    }

    /**
     * The vertical part is zero, so the nearest direction is horizontal: from origin (0, 64, 0) to
     * home (10, 64, -3) the x difference of 10 outweighs the z difference of -3.
     */
    private static Direction facing(BlockPos origin, BlockPos home) {
        return Direction.m_122372_(home.m_123341_() - origin.m_123341_(), 0.0F,
            home.m_123343_() - origin.m_123343_());
    }

    /**
     * Runs on positions after build has dropped them to the surface. Every position must be loaded
     * and air.
     */
    private static boolean fits(ServerLevel level, List<Piece> pieces) {
        for (Piece piece : pieces) {
            for (BlockPos pos : piece.pos2 == null ? List.of(piece.pos) : List.of(piece.pos, piece.pos2)) {
                if (!level.m_46749_(pos) || !level.m_8055_(pos).m_60795_()) return false;
            }
            // A bed's two parts share a height and both need support; a door's upper half rests on
            // its lower half, so only pos is checked.
            List<BlockPos> bases = piece.pos2 != null && piece.pos2.m_123342_() == piece.pos.m_123342_()
                ? List.of(piece.pos, piece.pos2) : List.of(piece.pos);
            for (BlockPos pos : bases) {
                BlockPos below = pos.m_7495_();
                // A block is supported by another piece directly beneath it, which lets columns
                // and door frames stack, or by natural ground.
                if (!pieces.stream().anyMatch(p -> p.pos.equals(below) || below.equals(p.pos2))
                    && !natural(level.m_8055_(below))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void place(ServerLevel level, ServerPlayer player, List<Piece> pieces) {
        // upperFirst orders the pieces highest first; it is used only for recording edits, while
        // blocks are set in build order.
        RestorationLog log = RestorationLog.get(player.f_8924_);
        List<Piece> upperFirst = new ArrayList<>(pieces);
        upperFirst.sort((a, b) -> Integer.compare(b.pos.m_123342_(), a.pos.m_123342_()));
        for (Piece piece : pieces) {
            if (piece.pos2 != null) {
                // Flag 18 sends the change to clients without shape updates, so the first half of
                // a two-block piece is not removed before its partner exists; the partner then
                // uses the usual flag 3.
                level.m_7731_(piece.pos, piece.state, 18);
                level.m_7731_(piece.pos2, piece.state2, 3);
            } else {
                level.m_7731_(piece.pos, piece.state, 3);
            }
            if (piece.paper != null) {
                LoreBooks.putOnLectern(level, piece.pos, LoreBooks.book(piece.paper));
            }
            // Only up to four lines are written; extra lines are ignored and missing ones stay
            // empty.
            if (piece.sign != null && level.m_7702_(piece.pos) instanceof SignBlockEntity sign) {
                SignText text = new SignText();
                for (int i = 0; i < Math.min(4, piece.sign.length); i++) {
                    text = text.m_276913_(i, Component.m_237113_(piece.sign[i]));
                }
                sign.m_276956_(text, true);
                sign.m_277031_(true);
                sign.m_6596_();
                // Passes the unchanged state as both old and new so the sign's text update goes
                // out to clients.
                level.m_7260_(piece.pos, piece.state, piece.state, 3);
            }
        }
        for (Piece piece : upperFirst) {
            // Each edit records air as the before state and whatever is now at the position as the
            // after state; the second half is added to the same edit.
            RestorationLog.Edit edit = log.record(level, player.m_20148_(), piece.pos,
                Blocks.f_50016_.m_49966_(), level.m_8055_(piece.pos));
            if (piece.pos2 != null) {
                edit.pos2 = piece.pos2.m_7949_();
                edit.before2 = Blocks.f_50016_.m_49966_();
                edit.after2 = level.m_8055_(piece.pos2);
            }
        }
    }

    /**
     * Builds a standing sign at pos turned to face readerPos. 57.2957763671875 is 180 over pi,
     * giving degrees; with the reader 5 blocks along +z, atan2(-0, -5) is 180 degrees, plus 180 is
     * 360, which is rotation segment 0.
     */
    private static Piece sign(BlockPos pos, BlockPos readerPos, String... lines) {
        double dx = pos.m_123341_() - readerPos.m_123341_();
        double dz = pos.m_123343_() - readerPos.m_123343_();
        float yaw = (float) (Mth.m_14136_(-dx, dz) * 57.2957763671875);
        BlockState state = Blocks.f_50153_.m_49966_()
            .m_61124_(StandingSignBlock.f_56987_, RotationSegment.m_246374_(yaw + 180.0F));
        return new Piece(pos, state, null, null, lines);
    }

    private static Piece one(BlockPos pos, BlockState state) {
        return new Piece(pos, state, null, null, null);
    }

    /**
     * Lays the pattern out around origin at origin's height, with facing as forward and side as
     * the perpendicular; front is a point 12 blocks ahead, used as the reader position for several
     * signs.
     */
    private static List<Piece> build(int kind, BlockPos origin, Direction facing,
                                     ServerPlayer player, PlayerLedger ledger, RandomSource random) {
        String name = player.m_36316_().getName();
        String upper = name.toUpperCase(Locale.ROOT);
        long absoluteDay = player.m_284548_().m_46468_() / 24000L + 1;
        Direction side = facing.m_122427_();
        BlockPos front = origin.m_5484_(facing, 12);
        List<Piece> out = new ArrayList<>();
        switch (kind) {
            case 0 -> {
                // Three rows, 0, 2 and 4 blocks back, each five seats wide, give 15 stairs; the
                // sign 2 blocks ahead is turned toward a point 8 blocks ahead.
                for (int row = 0; row < 3; row++) {
                    for (int col = -2; col <= 2; col++) {
                        BlockPos pos = origin.m_5484_(facing.m_122424_(), row * 2).m_5484_(side, col);
                        out.add(one(pos, Blocks.f_50373_.m_49966_()
                            .m_61124_(StairBlock.f_56841_, facing.m_122424_())));
                    }
                }
                out.add(sign(origin.m_5484_(facing, 2), origin.m_5484_(facing, 8),
                    "RESERVED", "", upper, ""));
            }
            case 1 -> {
                // Two three-block pillars on either side of origin plus a lintel two above origin
                // frame a door placed at origin with its upper half one block up.
                for (int y = 0; y < 3; y++) {
                    out.add(one(origin.m_121945_(side).m_6630_(y), Blocks.f_50004_.m_49966_()));
                    out.add(one(origin.m_121945_(side.m_122424_()).m_6630_(y), Blocks.f_50004_.m_49966_()));
                }
                out.add(one(origin.m_6630_(2), Blocks.f_50004_.m_49966_()));
                BlockState lower = Blocks.f_50488_.m_49966_()
                    .m_61124_(DoorBlock.f_52726_, facing.m_122424_())
                    .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
                BlockState upperHalf = Blocks.f_50488_.m_49966_()
                    .m_61124_(DoorBlock.f_52726_, facing.m_122424_())
                    .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER);
                out.add(new Piece(origin, lower, origin.m_7494_(), upperHalf, null));
            }
            case 2 -> {
                // Foot at origin and head one block forward; the sign stands two blocks to the
                // side.
                BlockState bed = Blocks.f_50028_.m_49966_()
                    .m_61124_(BedBlock.f_54117_, facing)
                    .m_61124_(BedBlock.f_49440_, BedPart.FOOT);
                BlockPos head = origin.m_121945_(facing);
                out.add(new Piece(origin, bed, head,
                    bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), null));
                out.add(sign(origin.m_5484_(side, 2), front,
                    upper + ",", "YOU CAN SLEEP", "HERE NOW", ""));
            }
            case 3 -> {
                out.add(one(origin, Blocks.f_50546_.m_49966_()));
                out.add(one(origin.m_121945_(facing.m_122424_()),
                    Blocks.f_50546_.m_49966_()));
                out.add(sign(origin.m_121945_(facing), front,
                    "HERE LIES", upper, "UNDERSTUDIED", "DAY " + absoluteDay));
                out.add(one(origin.m_121945_(facing).m_121945_(side), Blocks.f_50070_.m_49966_()));
            }
            case 4 -> {
                // Column height 10 to 17; every fourth block (y = 3, 7, 11, 15) uses the second
                // block type, and the light sits on top.
                int height = 10 + random.m_188503_(8);
                for (int y = 0; y < height; y++) {
                    out.add(one(origin.m_6630_(y), (y % 4 == 3
                        ? Blocks.f_50079_ : Blocks.f_50652_).m_49966_()));
                }
                out.add(one(origin.m_6630_(height), Blocks.f_50139_.m_49966_()));
            }
            case 5 -> {
                String[][] panels = {
                    {"YOU LEFT", "THE DOOR", "OPEN", ""},
                    {"I KNOW", "THE WAY", "TO YOUR BED", ""},
                    {"YOUR LINES", "ARE MINE", "NOW", ""},
                    {"DAY " + absoluteDay, "", "ALMOST", "READY"},
                    {"DONT", "TURN", "AROUND", ""},
                    {upper, "", "PLACES", "PLEASE"}
                };
                // Six signs at 60-degree steps, 3.5 blocks out and floored, all turned toward
                // origin. Flooring makes the ring uneven: offsets are (3, 0), (1, 3), (-2, 3),
                // (-4, 0), (-2, -4), (1, -4).
                for (int i = 0; i < panels.length; i++) {
                    double angle = i * Math.PI / 3;
                    BlockPos pos = origin.m_7918_(
                        Mth.m_14107_(Math.cos(angle) * 3.5),
                        0,
                        Mth.m_14107_(Math.sin(angle) * 3.5));
                    out.add(sign(pos, origin, panels[i]));
                }
            }
            case 6 -> {
                // Eight blocks every 3 blocks forward (0 to 21), ending in a sign at 24 that faces
                // back toward origin and uses the name as given rather than upper-cased.
                for (int i = 0; i < 8; i++) {
                    out.add(one(origin.m_5484_(facing, i * 3), Blocks.f_50081_.m_49966_()));
                }
                out.add(sign(origin.m_5484_(facing, 24), origin,
                    "ALMOST", "HOME", "", name));
            }
            case 8 -> {
                // Returns an empty list if no paper is left, which dress treats as a failed
                // attempt.
                Lore.Doc doc = paperFor(player, ledger);
                if (doc == null) return List.of();
                BlockState lectern = Blocks.f_50624_.m_49966_()
                    .m_61124_(LecternBlock.f_54465_, facing)
                    .m_61124_(LecternBlock.f_54467_, true);
                out.add(new Piece(origin, lectern, null, null, null, doc.id()));
            }
            default -> {
                // Two diagonals of five blocks crossing at origin; the i != 0 check keeps the
                // centre from being added twice, so nine blocks in all.
                for (int i = -2; i <= 2; i++) {
                    out.add(one(origin.m_5484_(facing, i).m_5484_(side, i),
                        Blocks.f_50336_.m_49966_()));
                    if (i != 0) {
                        out.add(one(origin.m_5484_(facing, i).m_5484_(side, -i),
                            Blocks.f_50336_.m_49966_()));
                    }
                }
                out.add(sign(origin.m_5484_(facing, 3), front,
                    upper + ":", "STAND", "HERE", ""));
            }
        }
        // Drop every piece onto the local surface; give up if the ground is too uneven.
        List<Piece> ground = new ArrayList<>();
        // Each piece keeps its height above origin (dy) but is moved to its own column's surface.
        // With origin at y 64, a lintel at dy 2 over a column whose surface is 65 lands at 67. Any
        // column more than one block above or below origin drops the whole arrangement.
        ServerLevel level = player.m_284548_();
        for (Piece piece : out) {
            BlockPos base = piece.pos;
            int dy = piece.pos.m_123342_() - origin.m_123342_();
            int surfaceY = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base).m_123342_();
            if (Math.abs(surfaceY - origin.m_123342_()) > 1) return List.of();
            BlockPos pos = new BlockPos(base.m_123341_(), surfaceY + dy, base.m_123343_());
            // The second half moves by the same amount as the first, keeping the pair together.
            BlockPos pos2 = piece.pos2 == null ? null
                : piece.pos2.m_7918_(0, pos.m_123342_() - base.m_123342_(), 0);
            ground.add(new Piece(pos, piece.state, pos2, piece.state2, piece.sign, piece.paper));
        }
        return ground;
    }

    /**
     * An unread overworld lore document for the player, picked with a seed from
     * the day and the player's id, or null when lore density is off or nothing is left.
     */
    @Nullable
    private static Lore.Doc paperFor(ServerPlayer player, PlayerLedger ledger) {
        // dress checks for a paper and build picks it again; both use a seed from the day number
        // and the player's id, so the two calls get the same inputs.
        if (Lore.density() <= 0) return null;
        ServerLevel level = player.m_284548_();
        long seed = Lore.seed(level.m_46468_() / 24000L,
            player.m_20148_().getLeastSignificantBits(), 888405L);
        // An act below 1 is treated as act 1.
        return Lore.pickUnread(Lore.overworld(Math.max(1, ledger.act)),
            ledger.loreRead, seed);
    }
}
