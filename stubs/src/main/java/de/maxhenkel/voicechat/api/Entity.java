// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.Entity): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

/** A game entity as the voice chat API sees it. */
public interface Entity {
    UUID getUuid();
}
