package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Birou open-space: boxe cu paravane joase, deschise pe o latură, cu birou şi scaun; lămpi care
 * uneori pâlpâie, uneori un coş sau o siluetă.
 */
public class CubiclesLayout extends PillarHall {

    public static final String KIND = "cubicles";
    public static final boolean LEVEL = true;

    private final BlockState carpet = pal("floor", Blocks.f_50101_.m_49966_());
    private final BlockState partition = Blocks.f_50102_.m_49966_();
    private final BlockState ceiling = pal("ceiling", Blocks.f_50542_.m_49966_());
    private final BlockState light = pal("light", Blocks.f_50386_.m_49966_());
    private final BlockState pillar = pal("pillar", Blocks.f_50470_.m_49966_());

    public CubiclesLayout(SetSpec s) { super(s, 9, 4, 1); }

    @Override protected BlockState floor(int x, int z) { return carpet; }
    @Override protected BlockState fill() { return Blocks.f_50069_.m_49966_(); }
    @Override protected BlockState pillar(int x, int y, int z) { return pillar; }
    @Override protected BlockState ceiling(int x, int z) { return ceiling; }

    @Override protected void bay(Deco d, int mx, int mz, int ox, int oz, int step) {
        // About 60% of bays get a lamp, and a quarter of those flicker.
        if (unit(mx, mz, 2L) < 0.6) // nu toate boxele au lampă
            d.lamp(ox + step / 2, 64 + height + 1, oz + step / 2,
                    unit(mx, mz, 3L) < 0.25 ? Layout.flicker() : light); // uneori pâlpâie
        if (unit(mx, mz, 1L) < 0.15) return; // golf fără boxă
        // The open side is hashed from mx and mz, so it stays stable for the same bay.
        Direction out = horizontal(mx * 13L + mz); // latura deschisă a boxei
        int x1 = ox + step - 2, z1 = oz + step - 2;
        for (int x = ox + 1; x <= x1; x++) for (int z = oz + 1; z <= z1; z++) {
            // The partition is the ring just inside the bay, from ox+1 to ox+step-2, leaving a
            // one-block aisle on the far sides.
            boolean edge = x == ox + 1 || x == x1 || z == oz + 1 || z == z1;
            boolean gap = (out == Direction.WEST && x == ox + 1) || (out == Direction.EAST && x == x1)
                    || (out == Direction.NORTH && z == oz + 1) || (out == Direction.SOUTH && z == z1);
            if (edge && !gap) d.set(x, 65, z, partition);
        }
        // biroul în spate, scaunul în faţa lui
        Direction back = out.m_122424_();
        // With step 9, the centre is offset by ox+3 and oz+3.
        int cx = ox + step / 2 - 1, cz = oz + step / 2 - 1;
        int tabX = cx + back.m_122429_() * 1, tabZ = cz + back.m_122431_() * 1;
        d.set(tabX, 65, tabZ, Blocks.f_50741_.m_49966_());
        d.set(tabX, 66, tabZ, unit(mx, mz, 4L) < 0.35 ? Blocks.f_50386_.m_49966_()
                : Blocks.f_50505_.m_49966_());
        d.set(cx, 65, cz, Deco.stairs(Blocks.f_50269_.m_49966_(), out, false)); // scaunul
        // The figure faces back, toward the desk, and the bin is placed only when there is no
        // figure.
        if (unit(mx, mz, 5L) < 0.04) // rar, o siluetă pe scaun
            Props.figure(d, cx, 65, cz, back.m_122435_(), d.random);
        else if (unit(mx, mz, 6L) < 0.2) // coşul
            d.set(cx + out.m_122429_(), 65, cz + out.m_122431_(), Blocks.f_50276_.m_49966_());
    }

    /**
     * Reper la spawn: o boxă cu birou, lampă şi scaun, cu uşa în peretele din spate.
     */
    @Override public boolean landmark(Stagecraft st) {
        BlockState wall = Blocks.f_50102_.m_49966_();
        st.fill(-3, -1, -6, 3, -1, 0, Blocks.f_50101_.m_49966_());
        // The back wall spans x from -3 to 3 at z = -6; the flanks run from z = -6 to z = -1.
        st.fill(-3, 0, -6, 3, 1, -6, wall); // fundul şi flancurile-s pereţi, faţa-i golă
        st.fill(-3, 0, -6, -3, 1, -1, wall);
        st.fill(3, 0, -6, 3, 1, -1, wall);
        st.put(-2, 0, -5, Blocks.f_50741_.m_49966_());
        st.put(-2, 1, -5, Blocks.f_50386_.m_49966_());
        st.put(-2, 0, -4, Stagecraft.stairs(
                Blocks.f_50269_.m_49966_(), Direction.SOUTH, false));
        // This re-fills part of the back wall four blocks high so that a door can be cut into it.
        st.fill(-2, 0, -6, 2, 3, -6, wall); // peretele cu uşa
        st.door(0, 0, -6);
        st.put(-2, 0, -2, Blocks.f_50276_.m_49966_());
        return true;
    }
}
