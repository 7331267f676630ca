package com.taltanex.dread.prompter;

import com.taltanex.dread.Beat;
import com.taltanex.dread.DreadBeats;
import com.taltanex.dread.DreadNet;

import net.minecraft.server.level.ServerPlayer;

/**
 * The prompter's four beats: idle, direction, prediction and the fourth-wall line. What it knows
 * about the player comes from {@link Watcher} and {@link Session}.
 */
final class PrompterBeats {

    private PrompterBeats() {}

    static void register() {
        // ---- Idle ----------------------------------------------------------------------------

        /* After twenty seconds of standing still, outside a chase. Needs prompter.chatVoice. */
        DreadBeats.register(Beat.of("prompter.idle").act(1).from(0.15f)
                .cooldown(3600).needs("prompter.chatVoice")
                .when((p, s) -> Watcher.idleTicks(p) >= 400 && !s.pursued)
                .fire(Script::idle));

        // ---- Direction -----------------------------------------------------------------------
        /* Up to four a day, only when chat voice or captions are on and a direction applies. */
        DreadBeats.register(Beat.of("prompter.direction").act(2).from(0.4f).weight(0.7)
                .cooldown(7200).perDay(4)
                .when((p, s) -> PrompterBeats.voiced(p) && Script.anyDirection(p))
                .fire(Script::direction));

        // ---- Prediction ----------------------------------------------------------------------
        /* Exclusive for 140 ticks; not while a prediction is already running or while asleep.
           Needs prompter.captions. */
        DreadBeats.register(Beat.of("prompter.predict").act(3).from(0.65f)
                .cooldown(9000).needs("prompter.captions").exclusive(140)
                .when((p, s) -> !Watcher.predicting(p) && !p.m_5803_())
                .fire(Script::predict));

        // ---- Fourth wall ---------------------------------------------------------------------
        /* Once a day, meta, outside a chase. Needs prompter.fourthWall. */
        DreadBeats.register(Beat.of("prompter.fourth").act(3).from(0.7f).perDay(1)
                .cooldown(6000).meta().needs("prompter.fourthWall")
                .when((p, s) -> !s.pursued)
                .fire(Script::fourth));
    }

    /** Whether the player has either of the prompter's voices switched on. */
    private static boolean voiced(ServerPlayer p) {
        // Either voice is enough; the direction beat fires while only one of chat voice or
        // captions is on.
        return DreadNet.pref(p, "prompter.chatVoice") || DreadNet.pref(p, "prompter.captions");
    }
}
