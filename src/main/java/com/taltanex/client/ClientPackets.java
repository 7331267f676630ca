package com.taltanex.client;

import com.taltanex.core.ModSounds;
import com.taltanex.core.UsConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * Applies the client payloads to {@link ClientState}, the notes screen and {@link SetsClient}.
 */
public final class ClientPackets {
    private ClientPackets() {}

    public static void dark(int phase, int variant) {
        Minecraft mc = Minecraft.m_91087_();
        // Phase 0 starts the close (client phase 1); phase 2 starts the open. Any other phase
        // changes nothing.
        if (phase == 0) {
            ClientState.darkPhase = 1;
            ClientState.darkTicks = 0;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    ModSounds.get("dark.corridor"), 1.0F, variant == 1 ? 0.6F : 0.9F));
            if (variant == 2) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        ModSounds.get("dark.second_steps"), 1.0F, 0.7F));
            }
        } else if (phase == 2) {
            ClientState.darkPhase = 2;
            ClientState.darkTicks = 0;
        }
    }

    /** Sets the soot countdown ({@code ticks}) and its starting length. */
    public static void soot(int ticks) {
        ClientState.soot = ticks;
        // Kept at least 1 so a zero countdown never leaves a zero divisor.
        ClientState.sootMax = Math.max(1, ticks);
    }

    public static void meta(boolean performing, int observations) {
        // Compared before overwriting so the title is refreshed only when performing actually
        // flips.
        boolean changed = ClientState.performing != performing;
        ClientState.performing = performing;
        ClientState.observations = observations;
        if (changed) {
            // Refresh the title now, not on the next resize.
            Minecraft.m_91087_().m_91341_();
        }
    }

    public static void noteLine(String line) {
        ClientState.liveLines.add(line);
        // If the Field Notes are open, the line is added to them as well.
        if (Minecraft.m_91087_().f_91080_ instanceof NotesScreen screen) {
            screen.append(line);
        }
        // The line is also appended to the notes file; NotesFile skips it when the config is off.
        NotesFile.append(line);
    }

    public static void chalk(long[] outlines, long[] footprints) {
        // An empty send keeps what an earlier one left.
        if (outlines.length > 0 || footprints.length > 0) {
            ClientState.chalk = outlines;
            ClientState.footprints = footprints;
        }
    }

    public static void hotbar(List<ItemStack> items, int ticks) {
        ClientState.hotbar = items;
        ClientState.hotbarTicks = ticks;
    }

    public static void wayHome(BlockPos pos, boolean active) {
        ClientState.wayHome = pos;
        ClientState.wayHomeActive = active;
    }

    public static void book(int kind, List<String> lines) {
        Minecraft.m_91087_().m_91152_(new NotesScreen(kind, lines));
        // A plain-text copy of the notes, only when the config allows it.
        if (kind == 0 && UsConfig.META_NOTES_FILE.get()) {
            NotesFile.write(lines);
        }
    }

    public static void seals(long[] sealed, long[] cracked) {
        ClientState.sealed = sealed;
        ClientState.cracked = cracked;
    }

    public static void scare(int kind) {
        SetsClient.caught();
    }
}
