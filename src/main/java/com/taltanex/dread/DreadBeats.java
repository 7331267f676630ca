package com.taltanex.dread;

import com.taltanex.Taltanex;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** The registry of beats, addressable by id and kept in registration order. */
public final class DreadBeats {

    private static final Map<String, Beat> BEATS = new LinkedHashMap<>();

    private DreadBeats() {
    }

    /** Duplicate ids replace the earlier beat, with a warning. */
    public static synchronized void register(Beat b) {
        // A beat with no action is refused outright; the other gates may stay null.
        if (b.fire == null) {
            throw new IllegalArgumentException("beat " + b.id + " has nothing to fire");
        }
        if (BEATS.put(b.id, b) != null) {
            Taltanex.LOGGER.warn("Dread beat {} registered twice; the later one wins", b.id);
        }
    }

    @Nullable
    public static Beat get(String id) {
        return BEATS.get(id);
    }

    public static Collection<Beat> all() {
        // This is a live read-only view, not a copy, so beats registered later show up in it.
        return Collections.unmodifiableCollection(BEATS.values());
    }
}
