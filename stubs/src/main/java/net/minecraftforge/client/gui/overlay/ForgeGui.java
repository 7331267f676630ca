// Stand-in for Forge 47 (net.minecraftforge.client.gui.overlay.ForgeGui): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/** The HUD: draws the vanilla overlays and then the registered ones, each inside its Pre/Post events. */
public class ForgeGui extends Gui {
    /** Overlays in draw order: the vanilla ones, then those added through RegisterGuiOverlaysEvent. */
    public static final List<NamedGuiOverlay> OVERLAYS = new ArrayList<>();
    static { for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) OVERLAYS.add(v.type()); }

    public int leftHeight = 39;
    public int rightHeight = 39;

    public ForgeGui(Minecraft mc) { super(mc); }

    public net.minecraft.client.gui.Font getFont() { return f_92986_.f_91062_; }

    /**
     * Unlike Forge, which draws the full vanilla HUD, only the debug text, action bar, title, chat
     * and player list put anything on screen here, all as plain text, and an overlay whose pose
     * carries a translation also prints a line to standard output.
     */
    public void m_280421_(GuiGraphics g, float partialTick) {
        int w = f_92986_.m_91268_().m_85445_(), h = f_92986_.m_91268_().m_85446_();
        leftHeight = rightHeight = 39;
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(f_92986_.m_91268_(), g, partialTick))) return;
        for (NamedGuiOverlay o : List.copyOf(OVERLAYS)) {
            if (f_92986_.f_91066_.f_92062_ && o.id().m_135827_().equals("minecraft") && !o.id().m_135815_().equals("chat_panel")) continue;
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(f_92986_.m_91268_(), g, partialTick, o))) continue;
            // Icons draw nothing here, so a part a listener moved off its place is printed.
            org.joml.Matrix4f at = g.m_280168_().m_85850_().m_252922_();
            if (at.m30() != 0 || at.m31() != 0) System.out.println(String.format(java.util.Locale.ROOT, "[overlay] %s drawn moved %.1f,%.1f", o.id(), at.m30(), at.m31()));
            o.overlay().render(this, g, partialTick, w, h);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(f_92986_.m_91268_(), g, partialTick, o));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(f_92986_.m_91268_(), g, partialTick));
    }

    // vanilla parts that draw text
    void chat(GuiGraphics g) { m_93076_().m_280165_(g, f_92989_, 0, 0); }
    void actionBar(GuiGraphics g, int w, int h) { if (f_92990_ != null && f_92991_ > 0) g.m_280653_(getFont(), f_92990_, w / 2, h - 68, 0xFFFFFF); }
    void title(GuiGraphics g, int w, int h) {
        if (f_93012_ <= 0 || f_93000_ == null) return;
        g.m_280653_(getFont(), f_93000_, w / 2, h / 2 - 30, 0xFFFFFF);
        if (f_93001_ != null) g.m_280653_(getFont(), f_93001_, w / 2, h / 2, 0xFFFFFF);
    }
    void playerList(GuiGraphics g, int w) {
        if (!f_92986_.f_91066_.f_92099_.m_90857_() || f_92986_.m_91403_() == null) return;
        int y = 10;
        for (var info : f_92986_.m_91403_().m_246170_()) {
            net.minecraft.network.chat.Component name = info.m_105342_();
            g.m_280488_(getFont(), name != null ? name.getString() : info.m_105312_().getName(), w / 2 - 50, y, 0xFFFFFF);
            y += 9;
        }
    }
    void debug(GuiGraphics g, float pt, int w) {
        if (!f_92986_.f_91066_.f_92063_) return;
        ArrayList<String> left = new ArrayList<>(), right = new ArrayList<>();
        // The debug lines are a fixed version string plus position and facing, far fewer than the
        // game's debug screen shows.
        left.add("Minecraft 1.20.1 (1.20.1/vanilla)");
        var p = f_92986_.f_91074_;
        if (p != null) {
            left.add(String.format(java.util.Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", p.m_20185_(), p.m_20186_(), p.m_20189_()));
            left.add("Facing: " + p.m_6350_().m_7912_());
        }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.CustomizeGuiOverlayEvent.DebugText(f_92986_.m_91268_(), g, pt, left, right));
        int y = 2;
        for (String s : left) { g.m_280488_(getFont(), s, 2, y, 0xE0E0E0); y += 9; }
        y = 2;
        for (String s : right) { g.m_280488_(getFont(), s, w - 2 - getFont().m_92895_(s), y, 0xE0E0E0); y += 9; }
    }
}
