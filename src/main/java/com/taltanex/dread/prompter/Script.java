package com.taltanex.dread.prompter;

import com.taltanex.director.Notes;
import com.taltanex.director.Progress;
import com.taltanex.dread.DreadConfig;
import com.taltanex.dread.DreadCore;
import com.taltanex.dread.DreadMemory;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadScheduler;
import com.taltanex.dread.DreadState;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.ledger.Tactic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Builds and sends the Prompter's lines and paper props: stage directions,
 * predictions, chat echoes, the "previously" recap, call sheets, second notes
 * and the programme.
 *
 * <p>Every line is a lang KEY plus string arguments.
 */
final class Script {

    private Script() {}

    static final int CHAT = 0, CAPTION = 1, TITLE = 2;

    private static final String PREFIX = "dread.prompter.";

    // === GATES ===============================================================

    static boolean on() {
        try {
            return DreadConfig.ENABLED.get() && DreadConfig.allows("prompter")
                    && DreadConfig.INTENSITY.get() > 0;
        } catch (IllegalStateException e) {
            // Config values read before the config loads throw IllegalStateException, so the
            // Prompter stays silent until then.
            return false;
        }
    }

    // === ADDRESSING ==========================================================

    /** How the Prompter names the player in a line: "@you", "@taltanex", or their name. */
    static String who(ServerPlayer p, DreadState s) {
        if (!DreadNet.pref(p, "prompter.useName")) return "@you";
        // "@taltanex" needs both meta intensity of at least 2 and act II or later.
        if (DreadNet.metaIntensity(p) >= 2 && s.act >= 2) return "@taltanex";
        return p.m_36316_().getName();
    }

    /** How the Prompter addresses the player on paper: their name, or "You" if names are off. */
    static String paperName(ServerPlayer p) {
        return DreadNet.pref(p, "prompter.useName") ? p.m_36316_().getName() : "You";
    }

    /**
     * Resolves a preferred style against the prompter's channel toggles, falling
     * back across channels so a line is DELIVERED whenever any channel is allowed.
     * Returns -1 only if BOTH chat and captions are off -- callers must not consume
     * session/memory state when that is the case.
     */
    static int route(ServerPlayer p, int style) {
        boolean chat = DreadNet.pref(p, "prompter.chatVoice");
        boolean cap = DreadNet.pref(p, "prompter.captions");
        // With CHAT preferred, the fallback is CAPTION. Any other style is sent as is if captions
        // are on, and otherwise falls back to CHAT.
        if (style == CHAT) return chat ? CHAT : cap ? CAPTION : -1;
        return cap ? style : chat ? CHAT : -1;
    }

    static String clean(Object a) {
        // The pipe and tilde are the payload delimiters. Removing them stops user text from adding
        // extra arguments or parts.
        return String.valueOf(a).replace("|", "").replace("~", "");
    }

    /**
     * Sends one keyed line. The arguments are cleaned of the payload delimiters
     * ({@code |} separates args, {@code ~} joins a line's parts).
     * @return whether it was sent on any channel.
     */
    static boolean say(ServerPlayer p, int style, int delay, String key, Object... args) {
        // route gives -1 when both channels are off, and nothing is counted in that case.
        int st = route(p, style);
        if (st < 0) return false;
        StringBuilder b = new StringBuilder(key);
        for (Object a : args) b.append('|').append(clean(a));
        DreadNet.cue(p, "prompter.line", b.toString(),
                new float[] {st, Math.max(0, delay)});
        CompoundTag m = Session.mem(p);
        // The "lines" tally goes up only for lines that were sent, since a -1 route returns
        // earlier.
        m.m_128405_("lines", m.m_128451_("lines") + 1);
        DreadMemory.dirty(p);
        return true;
    }

    // === ACT 0-1: dead air, then direction ===================================

    /** Dead-air line, chosen by act. */
    static void idle(ServerPlayer p, DreadState s) {
        if (s.act <= 1) {
            say(p, CHAT, 0, PREFIX + "idle.0");
        } else if (s.act == 2) {
            String said = Watcher.lastChat(p);
            // Their last chat line, or else one of their habits in their voice.
            String line = said != null ? said : habitLine(LedgerData.of(p));
            // Chat text is cut to 40 characters. The habit lines are shorter than this.
            if (line.length() > 40) line = line.substring(0, 40);
            say(p, CHAT, 0, PREFIX + "idle.1", line);
        } else {
            say(p, CHAT, 0, PREFIX + "idle.2");
        }
    }

    /** A line in the player's voice, drawn from one of their habits. */
    private static String habitLine(PlayerLedger l) {
        if (l.certain.contains("bedtime") && l.sleepTimes.size() > 0) {
            // mode(1000) buckets sleep times by 1000; the first element is the most common bucket.
            return "I sleep at " + Notes.clock(l.sleepTimes.mode(1000)[0]);
        }
        if (l.lookBacks > 3) return "I keep looking behind me";
        BlockPos c = l.mostOpenedContainer();
        if (c != null) return "Everything's in the chest at " + c.m_123341_() + ", " + c.m_123343_();
        if (l.oresTaken.size() > 10) return "I'll just dig a little longer";
        return "I'm fine here";
    }

    /** One stage direction, fitted to the latest incident. */
    static void direction(ServerPlayer p, DreadState s) {
        Watcher.Context c = Watcher.fresh(p, 100);
        if (c == null) return;
        RandomSource r = p.m_217043_();
        CompoundTag m = Session.mem(p);
        String base = PREFIX + "dir." + c.kind();
        // The choice is a coin flip between the base key and its ".1" alternate.
        String key = r.m_188499_() ? base : base + ".1";        // authored alternate, if any
        // Stops the same key twice in a row by flipping to the other variant. The ".1" key is sent
        // whether or not a translation exists for it.
        if (key.equals(m.m_128461_("lastDir"))) key = key.equals(base) ? base + ".1" : base;
        m.m_128359_("lastDir", key);
        // Background conditions are voiced only once.
        if (ambient(c.kind())) m.m_128379_("ambientDir", true);

        // Act III leans toward captions; earlier acts lean toward chat.
        int style = s.act >= 3 ? (r.m_188501_() < 0.7F ? CAPTION : CHAT)
                                : (r.m_188501_() < 0.6F ? CHAT : CAPTION);
        String name = who(p, s);
        if (c.kind().equals("biome")) say(p, style, 0, key, name, c.arg());
        else say(p, style, 0, key, name);

        // Act III: sometimes a second caption claims the line as their own.
        if (s.act >= 3 && r.m_188501_() < 0.45F) {
            // The delay is 70 to 109 ticks. The own-line index is 0 to 2.
            say(p, CAPTION, 70 + r.m_188503_(40), PREFIX + "dir.own." + r.m_188503_(3), name);
        }
    }

    /** Whether {@link #direction} has anything it is willing to say about this player right now. */
    static boolean anyDirection(ServerPlayer p) {
        Watcher.Context c = Watcher.fresh(p, 100);
        if (c == null) return false;
        // Ambient conditions persist; voice them once.
        if (ambient(c.kind())) return !Session.mem(p).m_128471_("ambientDir");
        // Only high-priority incidents (and biomes) are voiced.
        if (c.prio() < 2 && !c.kind().equals("biome")) return false;
        // A kind not in DIRECTIONS gets no line, even at high priority.
        for (String d : DIRECTIONS) if (d.equals(c.kind())) return true;
        return false;
    }

    /** Incident kinds that describe a background CONDITION rather than something that happened. */
    private static boolean ambient(String kind) {
        return kind.equals("dark") || kind.equals("torch");
    }

    private static final String[] DIRECTIONS = {
            "chest", "mine", "dark", "hurt", "sleep", "sky", "torch", "lowhp", "biome"};

    // === PREDICTIONS =========================================================

    /** Tells the player to turn around, then watches whether they do. */
    static void predict(ServerPlayer p, DreadState s) {
        // If no channel accepts the caption, no prediction starts, so a prediction is never
        // watched when the player was not told.
        if (!say(p, CAPTION, 0, PREFIX + "predict.turn", who(p, s))) return;
        Watcher.startPrediction(p);
        // The cue delay is 30 to 54 ticks.
        DreadNet.cue(p, "prompter.behind", new float[] {30 + p.m_217043_().m_188503_(25)});
    }

    /** Resolves a prediction: whether the player turned around. */
    static void predictionMet(ServerPlayer p, boolean turned) {
        if (!on()) return;
        DreadState s = DreadCore.state(p);
        CompoundTag m = Session.mem(p);
        if (turned) {
            say(p, CAPTION, 20, PREFIX + "predict.good");
            m.m_128405_("predOk", m.m_128451_("predOk") + 1);
        } else {
            say(p, CAPTION, 10, PREFIX + "predict.noted", who(p, s));
            m.m_128405_("predNo", m.m_128451_("predNo") + 1);
            // A missed prediction raises dread slightly.
            DreadCore.spike(p, 0.05F);
        }
        DreadMemory.dirty(p);
    }

    /**
     * A fourth-wall caption: a plain line, the hours played, or the player's usual
     * logout time, avoiding the previous pick when there is a choice.
     */
    static void fourth(ServerPlayer p, DreadState s) {
        PlayerLedger l = LedgerData.of(p);
        CompoundTag m = Session.mem(p);
        // 72000 ticks is one hour at 20 ticks per second. For example, 150000 ticks gives 2 hours.
        int hours = (int) (l.playTicks / 72000L);
        String out = Session.usualLogout(p);
        List<Integer> can = new ArrayList<>();
        can.add(0);
        if (hours >= 2) can.add(1);
        if (out != null) can.add(2);
        // Removes the previous pick by value, not by index. If it is not present, nothing is
        // removed. Option 0 is always present, so the list never ends up empty.
        if (can.size() > 1) can.remove(Integer.valueOf(m.m_128451_("fourthLast")));
        int pick = can.get(p.m_217043_().m_188503_(can.size()));
        // The pick is saved before sending, so a dropped caption still counts as the last choice.
        m.m_128405_("fourthLast", pick);
        DreadMemory.dirty(p);
        switch (pick) {
            case 1 -> say(p, CAPTION, 0, PREFIX + "fourth.1", hours);
            case 2 -> say(p, CAPTION, 0, PREFIX + "fourth.2", out);
            default -> say(p, CAPTION, 0, PREFIX + "fourth.0");
        }
    }

    // === ECHO ================================================================

    /** Called when the player sends a chat message; sometimes, from act II, the line comes back changed. */
    static void maybeEcho(ServerPlayer p, String msg) {
        if (!on() || !DreadNet.pref(p, "prompter.chatEcho")) return;
        DreadState s = DreadCore.state(p);
        if (s.act < 2 || p.m_217043_().m_188501_() >= 0.3F) return;
        CompoundTag m = Session.mem(p);
        long now = Watcher.now(p);
        // echoAt reads as 0 when absent, so the first echo is never held back. 2400 ticks at 20
        // ticks per second is two minutes.
        if (now < m.m_128454_("echoAt")) return;                       // at most one per 2 min
        // The cooldown is set before the delayed send, so an echo that is later dropped by a pref
        // change still uses up the two minutes.
        m.m_128356_("echoAt", now + 2400L);
        DreadMemory.dirty(p);
        String[] alt = alter(msg, p.m_217043_());
        boolean again = alt[1] != null;
        // m_188503_(601) gives 0 to 600, so the delay falls between 200 and 800 ticks, 10 to 40
        // seconds.
        DreadScheduler.later(p, 200 + p.m_217043_().m_188503_(601), sp -> {
            // Settings are checked again at send time because the player may have turned echo off
            // during the 200 to 800 tick delay.
            if (!on() || !DreadNet.pref(sp, "prompter.chatEcho")) return;
            DreadNet.cue(sp, "prompter.echo", alt[0],
                    new float[] {0, again ? 1 : 0});
        });
    }

    /** Changes one word: a negation, a subject swap, or a verb swap -- meaning flips, shape kept. */
    private static final String[][] SWAPS = {
            {"going", "staying"}, {"home", "here"}, {"leave", "stay"},
            {"leaving", "staying"}, {"i", "we"}, {"no", "yes"},
            {"me", "them"}, {"alone", "together"}, {"my", "our"},
            {"bye", "again"}};

    private static final java.util.regex.Pattern WORD =
            java.util.regex.Pattern.compile("[A-Za-z']+");

    /**
     * @return {altered message, tag}. tag is "again" when no word could be swapped
     * and the message comes back unchanged, otherwise null.
     */
    static String[] alter(String msg, RandomSource r) {
        // Collect every eligible swap position.
        java.util.regex.Matcher mt = WORD.matcher(msg);
        List<int[]> hits = new ArrayList<>();   // {start, end, swapIndex}
        while (mt.find()) {
            String w = mt.group().toLowerCase(java.util.Locale.ROOT);
            for (int i = 0; i < SWAPS.length; i++) {
                // A word can match more than one SWAPS row, and every match is recorded, so a word
                // with more rows is more likely to be picked.
                if (SWAPS[i][0].equals(w)) hits.add(new int[] {mt.start(), mt.end(), i});
            }
        }
        // When no word matches, the message is returned unchanged with the "again" tag, and the
        // client is told it is a repeat.
        if (hits.isEmpty()) return new String[] {msg, "again"};
        // Exactly one hit is replaced. Its start and end offsets index into the original msg,
        // which is not changed before this point.
        int[] h = hits.get(r.m_188503_(hits.size()));
        String orig = msg.substring(h[0], h[1]);
        String rep = SWAPS[h[2]][1];
        // Match the original case: "NO" -> "YES", "Going" -> "Staying".
        boolean sentenceStart = h[0] == 0
                || msg.substring(0, h[0]).stripTrailing().matches(".*[.!?]$");
        // Length above 1 is needed because a single capital letter, such as "I", equals its
        // uppercase form and would otherwise turn "I" into "WE".
        if (orig.length() > 1 && orig.equals(orig.toUpperCase(java.util.Locale.ROOT))) {
            rep = rep.toUpperCase(java.util.Locale.ROOT);
        } else if (Character.isUpperCase(orig.charAt(0))
                && (!orig.equals("I") || sentenceStart)) {
            // "I" is always uppercase, so it only capitalises the swap at a sentence start.
            rep = Character.toUpperCase(rep.charAt(0)) + rep.substring(1);
        }
        // Text outside the match, including punctuation, is kept exactly. "NO way" becomes "YES
        // way".
        return new String[] {msg.substring(0, h[0]) + rep + msg.substring(h[1]), null};
    }

    // === ACT II: Previously ==================================================

    /**
     * The "previously" recap of the last session, with one false line from act II.
     * Returns false when the floor is claimed or a chase is running; true otherwise.
     */
    static boolean previously(ServerPlayer p, DreadState s) {
        if (!on() || s.act < 1 || !DreadNet.pref(p, "prompter.previously")
                || route(p, CAPTION) < 0) {
            // Returning true means the caller is finished and need not retry. Only a claimed floor
            // or a chase returns false.
            return true;
        }
        if (DreadScheduler.claimed(p) || s.pursued) return false;
        List<CompoundTag> last = Session.last(p);
        // Under two entries is too little to recap, and the entries are kept for a later session.
        if (last.size() < 2) return true;     // nothing worth a header
        String name = who(p, s);
        List<String> lines = new ArrayList<>();
        for (CompoundTag e : last) {
            String l = recap(e, name);
            // Collecting stops at three real lines, and null recaps are skipped.
            if (l != null && lines.size() < 3) lines.add(l);
        }
        RandomSource r = p.m_217043_();
        if (s.act >= 2) {
            // One false line: replaces the third when the recap is full.
            String lie = PREFIX + "previously.false." + r.m_188503_(3) + "~" + clean(name);
            // At act II and later, a full recap still shows three real or false lines, plus an
            // optional chase line.
            if (lines.size() >= 3) lines.set(2, lie); else lines.add(lie);
        }
        if (Session.leftDuringChase(p)) lines.add(PREFIX + "previously.chase");
        if (lines.isEmpty()) return true;
        StringBuilder b = new StringBuilder(PREFIX + "previously.header");
        for (String l : lines) b.append('|').append(l);
        // Hold the floor while the recap plays.
        DreadScheduler.claim(p, 160 + lines.size() * 120);
        DreadNet.cue(p, "prompter.previously", b.toString(), new float[] {0});
        // Entries are forgotten only after a send, so a blocked recap can be tried again.
        Session.forgetLast(p);
        return true;
    }

    /** One recap line, or null to skip. {@code clean} runs on user-derived parts. */
    @Nullable
    private static String recap(CompoundTag e, String name) {
        String n = clean(name);
        String arg = e.m_128461_("a"), k = e.m_128461_("k");
        int count = e.m_128451_("n");
        return switch (k) {
            case "sighting" -> PREFIX + "previously.sighting~" + n + "~" + times(count);
            case "death" -> PREFIX + "previously.death~" + n;
            case "mine" -> {
                String[] parts = arg.split("~");
                // If no "~when" part is given, the time defaults to dusk. A "#" prefix marks a
                // part as a key.
                String when = parts.length > 1 ? parts[1] : "dusk";
                yield PREFIX + "previously.mine~" + n + "~#" + clean(parts[0])
                        + "~#" + PREFIX + "time." + when;
            }
            case "chest" -> PREFIX + "previously.chest~" + n + "~" + times(count);
            case "build" -> PREFIX + "previously.build~" + n + "~" + count;
            case "sleep" -> PREFIX + "previously.sleep~" + n;
            case "logout" -> {
                String[] parts = arg.split("~");
                yield PREFIX + "previously.logout~" + n + "~" + clean(parts[0]);
            }
            default -> null;
        };
    }

    // === TIME OF DAY =========================================================

    /** Time-of-day phase name. Boundaries: 1000/11500/13800/23000 day-ticks. */
    static String phase(long dayTime) {
        // floorMod keeps negative or multi-day times in 0 to 23999.
        long t = Math.floorMod(dayTime, 24000L);
        // Outside [1000, 23000), which includes the wrap past midnight, the phase is dawn. For
        // example, 23500 or 500 is dawn.
        if (t < 23000L && t >= 1000L) {
            return t < 11500L ? "noon" : t < 13800L ? "dusk" : "night";
        }
        return "dawn";
    }

    // === CALL SHEETS + SECOND NOTES ==========================================

    /**
     * Dawn: snapshot the day's counters, then send the call sheet (once per day)
     * and, from act II, the second notes diffed against the previous snapshot.
     * Both are slightly delayed.
     */
    static void dawn(ServerPlayer p, DreadState s, long calDay) {
        PlayerLedger l = LedgerData.of(p);
        CompoundTag m = Session.mem(p);
        // The snapshot is read before it is overwritten, so the second notes compare yesterday
        // with today. On the first dawn it is empty.
        CompoundTag prev = m.m_128469_("snap");
        CompoundTag now = snapshot(l, m);
        // The snapshot is taken even when the Prompter is off, so counts stay current for when it
        // is turned on.
        m.m_128365_("snap", now);
        DreadMemory.dirty(p);
        if (!on() || DreadNet.metaIntensity(p) < 1) return;
        // One call sheet per day.
        if (s.act >= 1 && DreadNet.pref(p, "prompter.callSheets")
                && m.m_128454_("sheetDay") != calDay + 1) {
            m.m_128356_("sheetDay", calDay + 1);
            String body = callSheet(p, s, l);
            // body and s.day are captured now, so the sheet shows the state at dawn even though it
            // is sent 40 ticks later.
            DreadScheduler.later(p, 40, sp ->
                    DreadNet.cue(sp, "prompter.paper", body, new float[] {0, s.day}));
        }
        // No second notes are sent on the first dawn, since an empty prev would show the whole
        // history as one day.
        if (s.act >= 2 && DreadNet.pref(p, "prompter.secondNotes") && !prev.m_128456_()) {
            String body = secondNotes(p, s, l, prev, now);
            DreadScheduler.later(p, 80, sp ->
                    DreadNet.cue(sp, "prompter.paper", body, new float[] {2, s.day}));
        }
    }

    /** Counters the second notes diff between dawns. */
    private static CompoundTag snapshot(PlayerLedger l, CompoundTag m) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("look", l.lookBacks);
        t.m_128405_("deaths", l.deaths.size());
        t.m_128405_("ores", l.oresTaken.size());
        t.m_128405_("placed", l.placed);
        t.m_128405_("chests", Session.chestOpens(l));
        t.m_128405_("seen", Session.sightings(l));
        // Prediction tallies come from session memory.
        t.m_128405_("predOk", m.m_128451_("predOk"));
        t.m_128405_("predNo", m.m_128451_("predNo"));
        return t;
    }

    /** Sends the programme once, when the floor is free and no chase is running. */
    static void programmeOnce(ServerPlayer p, DreadState s) {
        CompoundTag m = Session.mem(p);
        if (m.m_128471_("programme") || !on() || DreadNet.metaIntensity(p) < 1
                || !DreadNet.pref(p, "prompter.programme")) return;
        if (DreadScheduler.claimed(p) || s.pursued) return;
        // The flag is set before sending, so the programme goes out at most once even if it is
        // never seen.
        m.m_128379_("programme", true);
        DreadMemory.dirty(p);
        DreadNet.cue(p, "prompter.paper", programme(p, s, LedgerData.of(p)),
                new float[] {1, s.day});
    }

    /** The call sheet: cast, scenes rehearsed, call time and a note; the lead is struck through from act III. */
    static String callSheet(ServerPlayer p, DreadState s, PlayerLedger l) {
        String name = paperName(p), world = shortName(p.f_8924_.m_129910_().m_5462_());
        String lead = name + " (lead)";
        // Act III strikes out the lead in both the call sheet and the programme.
        if (s.act >= 3) lead = strike(lead);
        String out = Session.usualLogout(p);
        StringBuilder b = new StringBuilder();
        final String nl = "\n";
        b.append("CALL SHEET").append(nl);
        b.append("Production: ").append(world).append(nl);
        b.append("Rehearsal day ").append(s.day).append(nl).append(nl);
        b.append("CAST").append(nl);
        b.append("  ").append(lead).append(nl);
        b.append("  ").append(name).append(" (taltanex, ready ")
                .append(Math.round(s.readiness)).append("%)").append(nl).append(nl);
        b.append("SCENES REHEARSED").append(nl);
        List<String> habits = habits(l);
        if (habits.isEmpty()) b.append("  (none yet. Keep going.)").append(nl);
        for (int i = 0; i < habits.size(); i++) b.append("  ").append(i + 1).append(". ").append(habits.get(i)).append(nl);
        b.append(nl).append("CALL TIME").append(nl);
        b.append("  ").append(out != null ? out + ". You always leave around then."
                : "Whenever you arrive. We are already here.").append(nl).append(nl);
        b.append("NOTES").append(nl);
        // Act 0 and act 3 or higher use the default note.
        b.append("  ").append(switch (Math.min(3, s.act)) {
            case 1 -> "Quiet on set. The lead has not noticed the second chair.";
            case 2 -> "The lead is slipping. Taltanex to stay off book and in costume.";
            default -> "The lead will not be needed after tonight.";
        }).append(nl);
        return b.toString();
    }

    /** Ledger fields -> habit lines, the three weightiest first. */
    private static List<String> habits(PlayerLedger l) {
        record H(int n, String line) {}
        List<H> hs = new ArrayList<>();
        // trailSize / 60 is shown as minutes, and that same figure is the weight.
        if (l.trailSize > 0) hs.add(new H(l.trailSize / 60, "The walk (" + l.trailSize / 60 + " minutes on record)"));
        var c = l.mostOpenedContainer();
        if (c != null) {
            int n = l.containerOpens.getOrDefault(c.m_121878_(), 0);
            hs.add(new H(n * 3, "The chest at " + c.m_123341_() + ", " + c.m_123342_()
                    + ", " + c.m_123343_() + " (opened " + n + " times)"));
        }
        if (!l.oresTaken.isEmpty()) hs.add(new H(l.oresTaken.size() * 2, "Mining (" + l.oresTaken.size() + " ore taken)"));
        if (l.placed > 0) {
            List<String> pal = l.topPalette(1);
            hs.add(new H(l.placed / 4, "Building (" + l.placed + " blocks"
                    + (pal.isEmpty() ? "" : ", mostly " + Progress.blockName(pal.get(0))) + ")"));
        }
        if (l.lookBacks > 0) hs.add(new H(l.lookBacks * 4, "Looking behind (" + l.lookBacks + " times)"));
        if (!l.deaths.isEmpty()) hs.add(new H(l.deaths.size() * 10, "Dying (" + l.deaths.size() + " times)"));
        if (l.sleepTimes.size() > 0) hs.add(new H(l.sleepTimes.size() * 8,
                "Going to bed at " + Notes.clock(l.sleepTimes.mode(1000)[0])));
        // Weights set the order: deaths ×10, sleeps ×8, look-backs ×4, chest opens ×3, ores ×2,
        // trail minutes, blocks placed / 4. A stable sort keeps ties in insertion order.
        hs.sort(java.util.Comparator.comparingInt(H::n).reversed());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Math.min(3, hs.size()); i++) out.add(hs.get(i).line());
        return out;
    }

    /** Combining strikethrough after each character. */
    static String strike(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) b.append(ch).append('\u0336');
        return b.toString();
    }

    /** The programme: an HTML playbill built from the ledger. */
    static String programme(ServerPlayer p, DreadState s, PlayerLedger l) {
        // Every player- or world-derived string is escaped before it goes into the HTML.
        String name = esc(paperName(p)), world = esc(shortName(p.f_8924_.m_129910_().m_5462_()));
        int hours = (int) (l.playTicks / 72000L);

        List<String> bio = new ArrayList<>();
        bio.add(name + " has spent " + s.day + " days and " + hours + (hours == 1 ? " hour" : " hours") + " in " + world + ".");
        if (l.placed > 0) {
            List<String> pal = l.topPalette(2);
            bio.add("Credits include " + l.placed + " blocks placed"
                    + (pal.isEmpty() ? "" : ", chiefly " + esc(String.join(" and ", pal.stream().map(Progress::blockName).toList()))) + ".");
        }
        if (!l.oresTaken.isEmpty()) bio.add("Has taken " + l.oresTaken.size() + " ore from the ground, and put none of it back.");
        // The favourite tactic is named only if some tactic count is above zero.
        int total = 0; for (int t : l.tactics) total += t;
        if (total > 0) {
            Tactic fav = l.favouriteTactic();
            bio.add("Fights with " + esc(Progress.describe(fav)) + ".");
        }
        if (!l.deaths.isEmpty()) bio.add("Has died " + times(l.deaths.size()) + " on this stage.");
        if (l.lookBacks > 0) bio.add("Looks behind itself. " + Character.toUpperCase(
                times(l.lookBacks).charAt(0)) + times(l.lookBacks).substring(1) + ", by our count.");
        bio.add("This is " + name + "'s final season.");

        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"utf-8\"><title>Programme</title>\n<style>\n");
        b.append("body{background:#14110f;color:#e8e0d0;font-family:Georgia,'Times New Roman',serif;margin:0;padding:40px 16px}\n");
        b.append(".page{max-width:560px;margin:0 auto;border:1px solid #6b5a3e;padding:36px 32px;background:#1c1814}\n");
        b.append("h1{font-size:30px;letter-spacing:6px;text-align:center;margin:0 0 4px;font-weight:normal}\n");
        b.append(".sub{text-align:center;font-style:italic;color:#a8987c;margin-bottom:28px}\n");
        b.append("h2{font-size:13px;letter-spacing:4px;color:#a8987c;border-bottom:1px solid #3b3226;padding-bottom:4px;margin-top:28px;font-weight:normal}\n");
        b.append("table{width:100%;border-collapse:collapse}td{padding:4px 0}td.r{text-align:right;font-style:italic;color:#c9bca2}\n");
        b.append("p{line-height:1.5}.foot{margin-top:32px;font-size:12px;color:#7d705a;text-align:center}\n");
        b.append(".x{text-decoration:line-through;color:#7d705a}\n</style></head><body><div class=\"page\">\n");
        b.append("<h1>TALTANEX</h1>\n<div class=\"sub\">a rehearsal in ").append(world).append("</div>\n");
        b.append("<h2>CAST</h2>\n<table>\n");
        b.append("<tr><td").append(s.act >= 3 ? " class=\"x\"" : "").append(">").append(name)
                .append("</td><td class=\"r\">the lead</td></tr>\n");
        b.append("<tr><td>").append(name).append("</td><td class=\"r\">the taltanex</td></tr>\n");
        b.append("<tr><td>The Prompter</td><td class=\"r\">in the wings</td></tr>\n</table>\n");
        b.append("<p><i>Taltanex for ").append(name).append(": ").append(name).append("</i></p>\n");
        b.append("<h2>ABOUT THE LEAD</h2>\n");
        for (String line : bio) b.append("<p>").append(line).append("</p>\n");
        b.append("<h2>A NOTE FROM THE COMPANY</h2>\n<p>At some performances the role of ")
                .append(name).append(" will be played by ").append(name).append(". The management regrets it cannot say which.</p>\n");
        b.append("<p>Readiness at time of printing: ").append(Math.round(s.readiness)).append("%.</p>\n");
        b.append("<div class=\"foot\">Please remain seated. The performance continues after you leave.</div>\n");
        b.append("</div></body></html>\n");
        return b.toString();
    }

    private static String shortName(String s) {
        return s.length() > 48 ? s.substring(0, 48) : s;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Day's-diff lines from counter snapshots. */
    static String secondNotes(ServerPlayer p, DreadState s, PlayerLedger l, CompoundTag before, CompoundTag after) {
        RandomSource r = p.m_217043_();
        // Label with the day the diff covers: the one before the current day.
        int day = Math.max(0, s.day - 1);
        String d = "Day " + day + ". ";
        List<String> facts = new ArrayList<>();
        int look = after.m_128451_("look") - before.m_128451_("look");
        int died = after.m_128451_("deaths") - before.m_128451_("deaths");
        int ores = after.m_128451_("ores") - before.m_128451_("ores");
        int placed = after.m_128451_("placed") - before.m_128451_("placed");
        int chests = after.m_128451_("chests") - before.m_128451_("chests");
        int seen = after.m_128451_("seen") - before.m_128451_("seen");
        int ok = after.m_128451_("predOk") - before.m_128451_("predOk");
        int no = after.m_128451_("predNo") - before.m_128451_("predNo");
        if (look > 0) facts.add(d + "You looked back " + times(look) + ". I didn't.");
        if (died > 0) facts.add(d + "You died " + times(died) + ". I kept the places.");
        if (ores > 0) facts.add(d + "You took " + count(ores) + " ore out of the ground. I know where each one was.");
        if (placed > 0) facts.add(d + "You placed " + count(placed) + (placed == 1 ? " block" : " blocks")
                + ". I'd have put them a little to the left.");
        if (chests > 0) facts.add(d + "You opened your chests " + times(chests) + ". I know what's in them.");
        if (seen > 0) facts.add(d + "You saw us " + times(seen) + ". We were there more often than that.");
        if (ok > 0) facts.add(d + "I said you would turn around. You did.");
        if (no > 0) facts.add(d + "I said you would turn around. You didn't. That is the only difference left.");
        // The shuffle is seeded from the player's RandomSource so it follows that stream.
        Collections.shuffle(facts, new Random(r.m_188505_()));
        // At most two facts are chosen. If none apply, the filler line is used.
        List<String> out = new ArrayList<>(facts.subList(0, Math.min(2, facts.size())));
        if (out.isEmpty()) out.add(d + "You did nothing I couldn't do.");
        // From act III or readiness 80, one knowing line is added.
        if (s.act >= 3 || s.readiness >= 80) {
            out.add(d + switch (r.m_188503_(4)) {
                case 0 -> "I'm nearly off book.";
                case 1 -> "Tomorrow I'll do the walk to the chest. You can watch.";
                case 2 -> "Nobody noticed when I stood where you stand.";
                default -> "You're getting easier to play.";
            });
        }
        return String.join("\n", out);
    }

    /** "once", "twice", "three times" -- small counts read better spelled out. */
    static String times(int n) {
        // Zero gives "no times" through count. times(3) gives "three times".
        if (n == 1) return "once";
        if (n == 2) return "twice";
        return count(n) + " times";
    }

    /** The counted vocabulary, spelled out up to twelve. */
    private static final String[] SMALL = {"no", "one", "two", "three", "four", "five",
            "six", "seven", "eight", "nine", "ten", "eleven", "twelve"};

    static String count(int n) {
        return n >= 0 && n < SMALL.length ? SMALL[n] : Integer.toString(n);
    }
}
