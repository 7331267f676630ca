package com.taltanex.dread.prompter.client;

import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadFiles;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Files the prompter leaves behind: call sheets, the programme and second notes. Everything
 * goes through {@link DreadFiles}, and each kind only where {@code prompter.callSheets} /
 * {@code prompter.programme} / {@code prompter.secondNotes} allow.
 */
final class Paperwork {
    static final int CALL_SHEET = 0;   // one file per day
    static final int PROGRAMME = 1;    // rewritten each time; announced only the first time
    static final int NOTES = 2;        // appended to a per-world, per-player log

    private Paperwork() {}

    /** @param body the file contents; for {@link #NOTES}, newline-separated lines */
    static void handle(int kind, int day, String body) {
        // A null or empty body writes no file and plays no sound.
        if (body == null || body.isEmpty() || DreadClient.metaIntensity() < 1) return; // no files below meta intensity 1

        switch (kind) {
            case CALL_SHEET -> {
                // Negative days are clamped to 0, so the name never holds a minus sign.
                if (DreadClient.allowed("prompter.callSheets")
                        && DreadFiles.write("callsheets/call_sheet_day" + Math.max(0, day) + ".txt", body))
                    PrompterClient.ui("dread.prompter.page", 0.95f, 0.12f);
            }
            case PROGRAMME -> {
                if (!DreadClient.allowed("prompter.programme")) return;
                // Checked before writing, since after the write the file always exists and "first"
                // would be lost.
                var first = !DreadFiles.exists("programme.html");
                if (DreadFiles.write("programme.html", body) && first) {
                    PrompterClient.ui("dread.prompter.page", 0.9f, 0.4f);
                    PrompterClient.deliver(PrompterClient.CHAT,
                            Component.m_237115_("dread.prompter.paper.printed"));
                }
            }
            case NOTES -> {
                if (!DreadClient.allowed("prompter.secondNotes")) return;
                var path = "notes/" + fileStem() + ".taltanex.txt";
                // The header goes in only when the log is first made, so it opens the file once.
                if (!DreadFiles.exists(path)) DreadFiles.append(path, "Second notes. Not the ones you keep.");
                // Lines are appended one by one in the order given.
                for (var rec : body.split("\n")) // non-blank lines are appended, the log is never rewritten
                    if (!rec.isBlank()) DreadFiles.append(path, rec);
            }
        }
    }

    /**
     * A filename-safe stem for the subject (world + player), so each world and player keeps
     * its own notes.
     */
    private static String fileStem() {
        var mc = Minecraft.m_91087_();
        // With no integrated server, as on a remote server, every world is filed under "server".
        var world = mc.m_91092_() != null ? mc.m_91092_().m_129910_().m_5462_() : "server";
        var player = mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : "subject";
        var s = (world + "-" + player).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_.-]", "_").replaceAll("\\.{2,}", "_");
        // A leading dot becomes _, so the file is not hidden.
        if (s.startsWith(".")) s = "_" + s.substring(1);
        return s.length() > 80 ? s.substring(0, 80) : s;
    }
}
