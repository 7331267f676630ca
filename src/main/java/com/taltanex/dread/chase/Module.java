package com.taltanex.dread.chase;

import com.taltanex.dread.Beat;
import com.taltanex.dread.DreadBeats;
import com.taltanex.dread.DreadSounds;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Chase — the music of the pursuit. The presence module owns the fact ({@code pursued});
 * this module only scores it.
 */
public final class Module {
  public static final String[] SOUNDS = {
      "pulse", "ostinato", "drums", "heartbeat", "breath_run", "ring", "release",
      // the ChaseBeats sting
      "sting_start",
  };

  private Module() {}

  public static void init(IEventBus modBus) {
    for (String s : SOUNDS) DreadSounds.add("dread.chase." + s);
    // Sting once on pursuit onset: act 1 and up, loud, needs chase music.
    DreadBeats.register(Beat.of("chase.sting")
        .from(0f).act(1).weight(10.0).cooldown(ChaseBeats.STING_GAP).loud()
        .needs("chase.chaseMusic")
        .when((p, s) -> s.pursued && ChaseBeats.justStarted(p))
        .fire(ChaseBeats::sting));

    // Registers the turn report handler that adds spikes.
    ChaseBeats.init();
  }
}
