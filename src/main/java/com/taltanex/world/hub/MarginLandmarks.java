package com.taltanex.world.hub;

import com.taltanex.core.ModBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;

/**
 * The margin landmarks: their ids, titles and how each one is drawn with a {@link Stagecraft}.
 */
public final class MarginLandmarks {

    private MarginLandmarks() { }

    /** The landmark ids; each starts with '@'. */
    public static final String[] IDS = {"@rehearsal", "@seam", "@stillframe", "@greybox"};

    /** The id without its leading '@'. */
    static String place(String id) { return id.substring(1); }

    /**
     * Any id not listed, including unknown ones, gets the greybox title, just as draw() falls back
     * to the greybox.
     */
    public static String title(String id) {
        return switch (id) {
            case "@rehearsal" -> "The Rehearsal";
            case "@seam" -> "The Seam";
            case "@stillframe" -> "The Stillframe";
            default -> "The Greybox";
        };
    }

    /** Draws the landmark with the given id; unknown ids get the greybox. */
    static void draw(Stagecraft c, String id) {
        switch (id) {
            case "@rehearsal" -> cottage(c);
            case "@seam" -> mineMouth(c);
            case "@stillframe" -> stillframe(c);
            default -> greybox(c);
        }
    }

    /** @rehearsal. A small cottage, low and lit from inside. */
    private static void cottage(Stagecraft c) {
        BlockState wall = Blocks.f_50705_.m_49966_();
        BlockState trim = Blocks.f_50010_.m_49966_();
        BlockState roof = Blocks.f_50373_.m_49966_();
        BlockState roofTop = Blocks.f_50745_.m_49966_();
        // The front is the shell's z = 0 face, where the door and the windows go.
        c.box(-4, 0, -6, 4, 4, 0, wall);
        for (int y = 0; y <= 4; y++) { c.put(-4, y, 0, trim); c.put(4, y, 0, trim); }
        for (int dx : new int[]{-2, 2}) {
            c.put(dx, 2, 0, Blocks.f_50185_.m_49966_());
            c.put(dx, 3, -1, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
        // A gabled roof of stairs.
        for (int i = 0; i <= 4; i++) {
            for (int dz = -7; dz <= 1; dz++) {
                // Each step in i moves the stairs one block in and one up, so the two slopes meet
                // at x = 0 and y = 9, capped at y = 10.
                c.put(-5 + i, 5 + i, dz, Stagecraft.stairs(roof, Direction.EAST, false));
                c.put(5 - i, 5 + i, dz, Stagecraft.stairs(roof, Direction.WEST, false));
            }
        }
        for (int dz = -7; dz <= 1; dz++) c.put(0, 10, dz, roofTop);
        // The gable over the front, with a window, then the door.
        c.fill(-3, 5, 0, 3, 8, 0, wall);
        c.put(0, 7, 0, Blocks.f_50185_.m_49966_());
        // The door comes last so the trim, wall and gable fills do not cover it.
        c.door(0, 0, 0);
    }

    /** @seam. A cut in the side of a hill with rails running out of it. */
    private static void mineMouth(Stagecraft c) {
        // The hill, highest at its middle.
        for (int px = -6; px <= 6; px++) for (int pz = -9; pz <= 0; pz++) {
            // h falls by one every two blocks out from the hill's centre at pz = -4: h = 5 there
            // and 2 at px = 6.
            int h = 5 - Math.max(Math.abs(px), Math.abs(pz + 4)) / 2;
            for (int y = 0; y <= h; y++) {
                c.put(px, y, pz, y == h ? Blocks.f_50440_.m_49966_()
                        : y > h - 2 ? Blocks.f_50493_.m_49966_() : Blocks.f_50069_.m_49966_());
            }
        }
        // The passage: three wide, three high.
        c.clear(-1, 0, -6, 1, 2, 0);
        // Posts and a beam every three blocks.
        for (int b = -6; b <= 0; b += 3) {
            c.put(-1, 0, b, Blocks.f_50132_.m_49966_()); c.put(-1, 1, b, Blocks.f_50132_.m_49966_());
            c.put(1, 0, b, Blocks.f_50132_.m_49966_()); c.put(1, 1, b, Blocks.f_50132_.m_49966_());
            c.fill(-1, 2, b, 1, 2, b, Blocks.f_50705_.m_49966_());
        }
        // Tracks out of it.
        for (int b = -5; b <= 4; b++) {
            c.put(0, 0, b, Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.NORTH_SOUTH));
        }
        // A torch inside the passage.
        c.put(-1, 1, -2, Blocks.f_50082_.m_49966_()
                .m_61124_(WallTorchBlock.f_58119_, Direction.EAST));
        // Stone closes the back of the passage.
        c.fill(-1, 0, -7, 1, 2, -7, Blocks.f_50069_.m_49966_());
        c.door(0, 0, -6);
        // This clears whatever the door placement put at z = -5, keeping the rail there free.
        c.put(0, 0, -5, Blocks.f_50016_.m_49966_());
    }

    /** @stillframe. A frame on a platform, with blocks hanging in the air around it. */
    private static void stillframe(Stagecraft c) {
        BlockState frame = Blocks.f_152555_.m_49966_();
        c.fill(-2, -1, -1, 2, -1, 1, Blocks.f_152551_.m_49966_());  // an apron to stand on
        c.fill(-2, 0, 0, 2, 4, 0, frame);
        // The inside is cleared before the fill, so the 3x3 pane replaces the frame blocks rather
        // than leaving any.
        c.clear(-1, 0, 0, 1, 2, 0);
        c.fill(-1, 0, 0, 1, 2, 0, Blocks.f_152498_.m_49966_());
        c.put(0, 5, 0, Blocks.f_152587_.m_49966_());
        c.put(0, 6, 0, Blocks.f_152587_.m_49966_());
        // Blocks scattered around the frame at positions fixed by the stagecraft's range.
        for (int i = 0; i < 26; i++) {
            // The offsets 0, 50 and 100 give x, z and y separate inputs to range(), so the three
            // coordinates do not track each other.
            int x = c.range(i, -7, 7), z = c.range(i + 50, -7, 7), y = c.range(i + 100, 1, 7);
            if (Math.abs(x) <= 2 && Math.abs(z) <= 1) continue;  // not over the apron
            BlockState b = switch (i % 4) {
                case 0 -> Blocks.f_50652_.m_49966_();
                case 1 -> Blocks.f_49994_.m_49966_();
                case 2 -> Blocks.f_50493_.m_49966_();
                default -> Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            };
            c.put(x, y, z, b);
        }
        c.door(0, 0, 1);
        // A step in front of the door and a lantern beside it.
        c.fill(-1, -1, 2, 1, -1, 2, Blocks.f_152551_.m_49966_());
        c.put(2, 0, 2, Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
    }

    /** @greybox. A closed grey block with a door and a small room behind it. */
    private static void greybox(Stagecraft c) {
        BlockState grey = ModBlocks.GREYBOX.get().m_49966_();
        // The room is cleared after the solid fill; the floor slab at y = -1 extends one block
        // past the walls on every side.
        c.fill(-4, 0, -8, 4, 8, 0, grey);
        c.clear(-1, 0, -2, 1, 2, -1);
        c.fill(-5, -1, -9, 5, -1, 1, grey);
        c.door(0, 0, 0);
        // This opens the block between the door at z = 0 and the room behind it, which starts at z
        // = -1.
        c.clear(0, 0, -1, 0, 1, -1);
    }
}
