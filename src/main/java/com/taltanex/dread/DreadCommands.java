/*
 * Builds the "dread" command subtree and hangs it on a supplied root, with every branch acting on
 * the ServerPlayer taken from the command source. Branches pin or release the dread level, spike
 * it, force or list beats, send a client cue, hold off new beats, make the next beat due, or wipe
 * memory. All work is handed to DreadCore, DreadScheduler, DreadBeats, DreadMemory and DreadNet,
 * and several branches reply with the same status line. Running bare "dread" shows that status.
 */
package com.taltanex.dread;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Operator commands under {@code dread}. */
public final class DreadCommands {

    private DreadCommands() {
    }

    /**
     * Returns the root it was given, with the subtree added, so the caller can keep chaining. No
     * branch checks permissions itself.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register(LiteralArgumentBuilder<CommandSourceStack> root) {
        return root.then(Commands.m_82127_("dread")
                .executes(DreadCommands::status)
                .then(Commands.m_82127_("level")
                        .then(Commands.m_82127_("clear").executes(c -> {
                            // Any negative override releases the pin. The status line reports
                            // PINNED only while the override is at least zero.
                            DreadCore.override(c.getSource().m_81375_(), -1f);
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "Dread follows the subject again."), false);
                            return 1;
                        }))
                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0f, 1f)).executes(c -> {
                            // The argument type limits the value to 0..1, so Band.of always gets a
                            // value in range. For example, 0.5 falls in DREAD because 0.35 <= 0.5
                            // < 0.60.
                            float v = FloatArgumentType.getFloat(c, "value");
                            DreadCore.override(c.getSource().m_81375_(), v);
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "Dread pinned at " + v + " (" + Band.of(v) + "). /taltanex dread level clear to release."), false);
                            return 1;
                        })))
                .then(Commands.m_82127_("spike")
                        .then(Commands.m_82129_("amount", FloatArgumentType.floatArg(-1f, 1f)).executes(c -> {
                            // The amount may be negative to lower dread. Afterwards the status
                            // line is sent, so the operator sees the result, and its return value
                            // becomes the command's result.
                            DreadCore.spike(c.getSource().m_81375_(), FloatArgumentType.getFloat(c, "amount"));
                            return status(c);
                        })))
                .then(Commands.m_82127_("beat")
                        .then(Commands.m_82129_("beat", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                        DreadBeats.all().stream().map(Beat::id), b))
                                .executes(c -> {
                                    String id = StringArgumentType.getString(c, "beat");
                                    // force returns false both for an unknown id and for a beat
                                    // that failed. The reply tells these apart by looking the id
                                    // up again in DreadBeats.
                                    boolean ok = DreadScheduler.force(c.getSource().m_81375_(), id);
                                    if (ok) {
                                        c.getSource().m_288197_(() -> Component.m_237113_(
                                                "Beat " + id + " fired."), false);
                                    } else {
                                        c.getSource().m_81352_(Component.m_237113_(
                                                DreadBeats.get(id) == null ? "No beat called " + id : "Beat " + id + " failed (see log)."));
                                    }
                                    // A result of 1 on success and 0 on failure lets command
                                    // chains detect the failure.
                                    return ok ? 1 : 0;
                                })))
                .then(Commands.m_82127_("beats").executes(DreadCommands::beats))
                .then(Commands.m_82127_("cue")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(c -> cue(c, ""))
                                .then(Commands.m_82129_("rest", StringArgumentType.greedyString()).executes(c -> cue(c, StringArgumentType.getString(c, "rest"))))))
                .then(Commands.m_82127_("quiet")
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 36000)).executes(c -> {
                            // Seconds are turned into the ticks DreadScheduler.quiet takes at 20
                            // per second, so 30 s becomes 600. The upper bound of 36000 s gives
                            // 720000, which fits easily in an int.
                            int s = IntegerArgumentType.getInteger(c, "seconds");
                            DreadScheduler.quiet(c.getSource().m_81375_(), s * 20);
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "Nothing new for " + s + " s."), false);
                            return 1;
                        })))
                .then(Commands.m_82127_("next").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    DreadCore.Live v = DreadCore.live(p);
                    // Making the beat due now is not enough on its own, so loginAt is also moved
                    // back to at least 900 before now. Math.min keeps an earlier loginAt rather
                    // than moving it forward.
                    v.nextBeatAt = DreadCore.now(p);
                    v.loginAt = Math.min(v.loginAt, DreadCore.now(p) - 900L);
                    c.getSource().m_288197_(() -> Component.m_237113_("The next beat is due now."), false);
                    return 1;
                }))
                .then(Commands.m_82127_("forget").executes(c -> {
                    DreadMemory.wipe(c.getSource().m_81375_());
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "Dread memory cleared (cooldowns, daily counts, workstream notes)."), false);
                    return 1;
                })));
    }

    private static int status(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        DreadState s = DreadCore.state(p);
        DreadCore.Live v = DreadCore.live(p);
        // nextBeatIn is divided by 20 with integer division, so 59 becomes 2 s. The suffixes
        // appear only when the player is pinned or when the scheduler reports the stage as
        // claimed.
        String extra = String.format(" | target %.2f, heat %.2f, next beat in %ds%s%s",
                v.target, v.heat, DreadScheduler.nextBeatIn(p) / 20L,
                v.override >= 0 ? ", PINNED" : "", DreadScheduler.claimed(p) ? ", stage claimed" : "");
        c.getSource().m_288197_(() -> Component.m_237113_(s + extra), false);
        return 1;
    }

    private static int beats(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        DreadCore.Live v = DreadCore.live(p);
        DreadState s = v.state;
        // now and day are read once, so every beat is judged against the same moment. The lists
        // keep the registration order of DreadBeats.
        long now = DreadCore.now(p);
        long day = DreadScheduler.calendarDay(p);
        List<String> ok = new ArrayList<>();
        List<String> no = new ArrayList<>();
        for (Beat b : DreadBeats.all()) {
            (DreadScheduler.eligible(p, v, b, s, now, day) ? ok : no).add(b.id);
        }
        c.getSource().m_288197_(() -> Component.m_237113_(
                DreadBeats.all().size() + " beats. Eligible now: " + ok + "\nNot now: " + no), false);
        return 1;
    }

    private static int cue(CommandContext<CommandSourceStack> c, String rest) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        String id = StringArgumentType.getString(c, "id");
        // Leading tokens that parse as floats (at most 16) become arguments; everything from the first non-number on is text.
        List<Float> args = new ArrayList<>();
        // A blank rest yields no parts, so the cue goes out with no numbers and empty text.
        // Otherwise runs of whitespace separate the tokens.
        String[] parts = rest.isBlank() ? new String[0] : rest.trim().split("\\s+");
        int i = 0;
        // A 17th leading number is not parsed and becomes text. For example, "0.5 2 hello 3" gives
        // args [0.5, 2.0] and text "hello 3". Float.parseFloat also accepts tokens such as NaN or
        // Infinity as numbers.
        while (i < parts.length && args.size() < 16) {
            try {
                args.add(Float.parseFloat(parts[i]));
                i++;
            } catch (NumberFormatException notNumber) {
                break;
            }
        }
        String text = String.join(" ", Arrays.copyOfRange(parts, i, parts.length));
        // The boxed list is unpacked into the primitive float array that DreadNet.cue takes.
        float[] values = new float[args.size()];
        for (int k = 0; k < values.length; k++) {
            values[k] = args.get(k);
        }
        DreadNet.cue(p, id, text, values);
        // The reply echoes the parsed numbers and the quoted text, so a mistyped argument shows up
        // in chat.
        c.getSource().m_288197_(() -> Component.m_237113_(
                "Cue " + id + " " + args + (text.isEmpty() ? "" : " \"" + text + "\"")), false);
        return 1;
    }
}
