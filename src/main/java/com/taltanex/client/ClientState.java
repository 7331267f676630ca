package com.taltanex.client;

import com.taltanex.core.UsConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * Presentation state mirrored from the server; written by the payload handlers.
 */
public final class ClientState {

    // --- Performance state, so the client knows when a performance is running. ---
    public static boolean performing;

    /** Observation count sent by the server. */
    public static int observations;

    // --- The dark-room fade ----------------------------------------
    // 0 off / 1 closing / 2 opening.
    public static int darkPhase;
    /**
     * Ticks since the current phase began; darkness() measures against FADE_OUT or FADE_IN.
     */
    public static int darkTicks;
    public static final int FADE_OUT = 12;
    public static final int FADE_IN = 24;

    /** Soot ticks left. */
    public static int soot;
    /**
     * Starts at 1 so ratios against sootMax never divide by zero before the first soot packet.
     */
    public static int sootMax = 1;
    /** Chalk outlines, packed as longs. */
    public static long[] chalk = new long[0];

    /** Chalk footprints, packed as longs. */
    public static long[] footprints = new long[0];
    /** Items for the hotbar strip. */
    public static List<ItemStack> hotbar = new ArrayList<>();

    /** Ticks left on the hotbar strip. */
    public static int hotbarTicks;

    /** "Way Home" target position. */
    public static BlockPos wayHome;

    public static boolean wayHomeActive;

    /** Sealed and cracked seals, packed as longs. */
    public static long[] sealed = new long[0];

    public static long[] cracked = new long[0];

    /** Field Notes lines received during play. */
    public static final List<String> liveLines = new ArrayList<>();

    private ClientState() {}

    /** Whether the window title should read ({@code (2 players)}) — off when {@code metaTitle} is off. */
    public static boolean titleShowsSecondPlayer() {
        try {
            return performing && UsConfig.META_TITLE.get();
        } catch (IllegalStateException notLoaded) {
            return false; // config not loaded yet
        }
    }

    /** How dark the screen is right now, from the fade phase and the partial tick. */
    public static float darkness(float partialTick) {
        return switch (darkPhase) {
            // Closing reaches full dark after 12 ticks; at 6 ticks it is 0.5.
            case 1 -> Math.min(1F, (darkTicks + partialTick) / FADE_OUT);   // closing
            // Opening takes 24 ticks back to clear; at 6 ticks darkness is 0.75.
            case 2 -> Math.max(0F, 1F - (darkTicks + partialTick) / FADE_IN); // opening
            default -> 0F;
        };
    }
}
