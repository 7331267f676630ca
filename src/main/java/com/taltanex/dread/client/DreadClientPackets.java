package com.taltanex.dread.client;

import com.taltanex.dread.Place;

import net.minecraft.world.phys.Vec3;

/**
 * The client end of the dread protocol: writes the synced state into {@link DreadClient} and hands
 * cues to {@link DreadCues}.
 */
public final class DreadClientPackets {
  private DreadClientPackets() {}

  /** A state snapshot from the server. */
  public static void state(
      float dread,
      int act,
      float readiness,
      float tension,
      int day,
      int flags,
      double tx,
      double ty,
      double tz,
      String placeKey) {
    // Dread is the target; DreadClient.tick eases toward it.
    DreadClient.serverDread = dread;
    DreadClient.act = act;
    DreadClient.readiness = readiness;
    DreadClient.tension = tension;
    DreadClient.day = day;
    DreadClient.flags = flags;
    // Always set, even when unused; DreadClient.threat() only returns it while flag 64 is set.
    DreadClient.threat = new Vec3(tx, ty, tz);
    // Place.ofKey runs only when the key changes.
    if (!placeKey.equals(DreadClient.placeKey)) {
      DreadClient.placeKey = placeKey;
      DreadClient.place = Place.ofKey(placeKey);
    }
  }

  /** A one-shot cue. {@code core.allows} is reserved: it sets the server's workstream switches. */
  public static void cue(String id, String text, float[] args) {
    if (id.equals("core.allows")) {
      // Stops at the shorter of the two, so a short payload leaves later workstreams unchanged and
      // extra values are ignored.
      for (int i = 0; i < DreadClient.SERVER_ALLOWS.length && i < args.length; i++) {
        // A value of 0.5 or more counts as allowed.
        DreadClient.SERVER_ALLOWS[i] = args[i] >= 0.5f;
      }
      return;
    }
    DreadCues.dispatch(id, args, text);
  }
}
