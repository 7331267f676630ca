package com.taltanex.dread.client;

import com.taltanex.Taltanex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Routes an incoming one-shot cue to the handler registered for its id. */
public final class DreadCues {
  /** A one-shot handler. {@code args} is the numbered payload, {@code text} the string one. */
  public interface Handler {
    void run(float[] args, String text);
  }

  /**
   * Concurrent so handlers can register while cues arrive on another thread.
   */
  private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

  private DreadCues() {}

  /**
   * Handles every future cue fired with {@code cueId}, replacing any earlier handler for the same
   * id.
   *
   * @param cueId the cue id this handler answers
   * @param h the handler run with the cue's float and string payloads
   */
  public static void on(String cueId, Handler h) {
    HANDLERS.put(cueId, h);
  }

  /** Whether any handler is registered for {@code cueId}. */
  public static boolean has(String cueId) {
    return HANDLERS.containsKey(cueId);
  }

  /**
   * Routes one incoming cue; a handler that throws is logged.
   *
   * @param id the cue id, as carried on the wire
   * @param args the numbered float payload
   * @param text the cue's string payload
   */
  static void dispatch(String id, float[] args, String text) {
    Handler h = HANDLERS.get(id);
    // A cue with no handler is dropped without a log.
    if (h == null) return;
    try {
      h.run(args, text);
    } catch (RuntimeException e) {
      // The failure is logged and the handler stays registered.
      Taltanex.LOGGER.warn("Dread: cue {} failed", id, e);
    }
  }
}
