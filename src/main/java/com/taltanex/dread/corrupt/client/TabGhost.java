/*
 * Adds one invented player to the client's tab list and, while it is there, posts chat lines in
 * its name every so often. join replaces any current ghost and schedules the first line, tick says
 * a line once the scheduled tick is reached and sets the next one, and leave takes the entry out
 * again. The static ghost and nextSay fields are shared by all three calls, so only one ghost
 * exists at a time.
 */
package com.taltanex.dread.corrupt.client;

import com.mojang.authlib.GameProfile;
import com.taltanex.dread.client.DreadClient;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

/**
 * A fake player entry in the tab list that now and then says a line in chat
 * on its own schedule.
 */
final class TabGhost {

    private static final String[] LINES = {
            "hello?", "who is this", "i can see your house from here", "why is the door open",
            "dont turn around", "i know my lines now", "you're standing in my place", "%s",
            "%s?", "it's my turn", "what day is it", "you left the light on",
            "say something", "i'm right behind you", "places please", "can you hear me",
    };

    /**
     * Null whenever no ghost is listed; tick does nothing while it is null.
     */
    @Nullable private static Ghost ghost;
    private static long nextSay;

    private TabGhost() {}

    static void join(String name) {
        // Clearing first keeps at most one ghost listed.
        leave();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null || mc.f_91074_ == null) return;
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("taltanex:" + name).getBytes(StandardCharsets.UTF_8)), name);
        Ghost g = new Ghost(profile, mc.m_91403_().m_104949_(mc.f_91074_.m_20148_()));
        try {
            // If adding throws, ghost stays null, so tick and leave have nothing to act on.
            mc.m_91403_().m_246170_().add(g);
            ghost = g;
            // First line comes 400 to 1799 ticks after joining.
            nextSay = CorruptClient.ticks + 400L + CorruptClient.RNG.m_188503_(1400);
        } catch (RuntimeException ignored) {
        }
    }

    static void leave() {
        // Cleared before removal so a failing remove still leaves no ghost behind.
        Ghost g = ghost;
        ghost = null;
        Minecraft mc = Minecraft.m_91087_();
        if (g != null && mc.m_91403_() != null) {
            try {
                mc.m_91403_().m_246170_().remove(g);
            } catch (RuntimeException ignored) {
            }
        }
    }

    static void tick() {
        Ghost g = ghost;
        Minecraft mc = Minecraft.m_91087_();
        if (g == null || mc.f_91074_ == null || CorruptClient.ticks < nextSay) return;
        // Rescheduled before the intensity check, so quiet spells still advance the schedule by
        // 900 to 3299 ticks.
        nextSay = CorruptClient.ticks + 900L + CorruptClient.RNG.m_188503_(2400);
        if (DreadClient.metaIntensity() < 1) return;   // silent at the lowest intensity
        String line = LINES[CorruptClient.RNG.m_188503_(LINES.length)];
        // The %s lines are filled with the local player's name in lower case.
        if (line.contains("%s")) line = String.format(line, mc.f_91074_.m_36316_().getName().toLowerCase(Locale.ROOT));
        mc.f_91065_.m_93076_().m_93785_(Component.m_237110_("chat.type.text",
                Component.m_237113_(g.m_105312_().getName()), line));
    }

    /** Borrows the local player's skin and model, or falls back to the default skin. */
    private static final class Ghost extends PlayerInfo {
        @Nullable private final PlayerInfo mine;
        Ghost(GameProfile profile, @Nullable PlayerInfo mine) {
            super(profile, false);
            this.mine = mine;
            m_105317_(GameType.SURVIVAL);
            // One above the local player's entry value, or 1 when the local entry was not found.
            m_105313_(mine != null ? mine.m_105330_() + 1 : 1);
            m_105323_(Component.m_237113_(profile.getName()).m_130940_(ChatFormatting.WHITE));
        }
        @Override public ResourceLocation m_105337_() {
            // Without the local entry, the skin is derived from the ghost's own UUID.
            return mine != null ? mine.m_105337_() : DefaultPlayerSkin.m_118627_(m_105312_().getId());
        }
        @Override public String m_105336_() {
            return mine != null ? mine.m_105336_() : "default";
        }
    }
}
