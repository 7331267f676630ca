/*
 * Builds a pillared lobby hall by overriding PillarHall's floor, pillar, ceiling and bay hooks,
 * and builds a separate entrance room through Stagecraft in landmark. Floor and pillar blocks
 * depend only on coordinates. Each bay's contents come from seeded draws keyed on the bay indices,
 * so a given bay always gets the same contents.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The lobby: a pillared hall with a checkered floor and a lamp over the centre of every bay.
 */
public class LobbyLayout extends PillarHall {

    public static final String KIND = "lobby";
    public static final boolean LEVEL = true;

    /**
     * Each row is four lines of text for one poster note; bay chooses the row with a seeded range
     * draw over the valid indices.
     */
    private static final String[][] POSTERS = {
        {"NOW SHOWING", "", "THE", "TALTANEX"},
        {"TONIGHT", "", "SOLD OUT", ""},
        {"STARRING", "", "YOU", ""},
        {"FINAL", "PERFORMANCE", "", ""},
        {"PLEASE WAIT", "", "", ""},
    };

    private final BlockState marble = pal("floor", Blocks.f_50281_.m_49966_());
    /**
     * Unlike the other blocks, this one ignores the palette, so only one checker colour can be
     * changed.
     */
    private final BlockState marble2 = Blocks.f_50387_.m_49966_();
    private final BlockState pillar = pal("pillar", Blocks.f_50283_.m_49966_());
    private final BlockState ceiling = pal("ceiling", Blocks.f_50472_.m_49966_());

    public LobbyLayout(SetSpec spec) {
        super(spec, 11, 7, 2);
    }

    @Override protected BlockState floor(int x, int z) {
        // Parity of x + z gives the checkerboard; for example (3, 4) sums to 7, is odd, and takes
        // marble2.
        return mod(x + z, 2) == 0 ? marble : marble2;
    }

    @Override protected BlockState pillar(int x, int y, int z) {
        // Only the top pillar block, at y = 64 + height, gets the cap block; all lower blocks use
        // the palette pillar.
        return y == 64 + height ? Blocks.f_50074_.m_49966_() : pillar;
    }

    @Override protected BlockState ceiling(int x, int z) { return ceiling; }

    @Override
    protected void bay(Deco d, int bx, int bz, int x0, int z0, int size) {
        // Bay centre; with x0 = 0 and size 11, cx = 5.
        int cx = x0 + size / 2;
        int cz = z0 + size / 2;
        d.lamp(cx, 64 + height + 1, cz, Blocks.f_50141_.m_49966_());
        // A single draw picks one of five outcomes: below 0.3 a row, 0.3–0.5 chairs, 0.5–0.65 one
        // centre block, 0.65–0.75 a two-high row, and otherwise nothing.
        double r = unit(bx, bz, 2);
        if (r < 0.3) {
            // Runs from 1 to size - 2, and every third position (i % 3 == 1) takes the first
            // block; with size 11 those are i = 1, 4 and 7.
            for (int i = 1; i < size - 1; i++) {
                d.set(x0 + i, 65, cz, i % 3 == 1
                        ? Blocks.f_152587_.m_49966_()
                        : Blocks.f_50350_.m_49966_());
            }
        } else if (r < 0.5) {
            for (int i = 2; i < size - 2; i++) {
                d.set(x0 + i, 65, cz, Bits.chair(Blocks.f_50373_, Direction.SOUTH));
            }
            // A separate draw (salt 3), so the sitter does not depend on r; x0 + 3 falls on one of
            // the chairs.
            if (unit(bx, bz, 3) < 0.3) Bits.sitter(d, x0 + 3, 65, cz, Direction.SOUTH);
        } else if (r < 0.65) {
            d.set(cx, 65, cz, Blocks.f_50231_.m_49966_());
        } else if (r < 0.75) {
            for (int i = 2; i < size - 2; i++) {
                d.set(x0 + i, 65, cz, Blocks.f_50745_.m_49966_());
                d.set(x0 + i, 66, cz, Blocks.f_50183_.m_49966_());
            }
        }

        // Poster on the x0 - 1 line, just west of the bay, at an independent 35% chance.
        if (unit(bx, bz, 4) < 0.35) {
            Props.note(d, x0 - 1, 66, z0, Direction.SOUTH,
                    POSTERS[range(bx, bz, 5, 0, POSTERS.length - 1)]);
        }
    }

    /** An enclosed entrance room with a counter, a row of lights and a doorway. */
    @Override
    public boolean landmark(Stagecraft s) {
        BlockState wallState = Blocks.f_50472_.m_49966_();
        // The room spans -6..6 in x and -6..0 in z, so the door at the origin sits in its z = 0
        // face.
        s.box(-6, 0, -6, 6, 6, 0, wallState);
        // Counter block
        s.fill(-6, 4, 1, 6, 6, 3, Blocks.f_50505_.m_49966_());
        // Alternating row beneath it
        for (int a = -6; a <= 6; a++) {
            // Java's % gives -1 for odd negatives, which is not 0, so the alternation stays even
            // across a = 0.
            s.put(a, 3, 3, a % 2 == 0
                    ? Blocks.f_50141_.m_49966_()
                    : Blocks.f_50074_.m_49966_());
        }
        s.fill(-4, 5, 4, 4, 5, 4, Blocks.f_50542_.m_49966_());
        // Strip below the doorway.
        s.fill(-1, -1, 1, 1, -1, 6, Blocks.f_50108_.m_49966_());
        s.door(0, 0, 0);
        return true;
    }
}
