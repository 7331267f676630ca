package com.taltanex.client;

import com.taltanex.core.UsConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Field Notes mirrored to a text file in the game directory under
 * taltanex/notes/, one file per world and player.
 */
public final class NotesFile {

    private NotesFile() {
    }

    private static Path file() {
        Minecraft mc = Minecraft.m_91087_();
        // On a remote server every world shares the name "server".
        String world = mc.m_91092_() != null ? mc.m_91092_().m_129910_().m_5462_() : "server";
        String player = mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : "subject";
        // Any character other than a letter, digit, _, . or - becomes _. For example, "My
        // World-Alex" becomes "My_World-Alex", and distinct names can map to one file.
        String name = (world + "-" + player).replaceAll("[^A-Za-z0-9_.-]", "_");
        return mc.f_91069_.toPath().resolve("taltanex").resolve("notes").resolve(name + ".txt");
    }

    /** Replaces the whole file with these lines. */
    public static void write(List<String> lines) {
        if (!enabled()) return;
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            // The file is created or truncated, then rewritten in full.
            Files.write(f, lines, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /** Adds one line to the end of the file. */
    public static void append(String paragraph) {
        if (!enabled()) return;
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            // One line is added, ended with the platform line separator. The file is created on
            // first use.
            Files.writeString(f, paragraph + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    private static boolean enabled() {
        try {
            return UsConfig.META_NOTES_FILE.get();
        } catch (IllegalStateException spec) {
            return false; // config not loaded yet
        }
    }
}
