package com.taltanex.dread;

/** Which kind of world a player is in, as read from a place key. */
public enum Place {
    OVERWORLD,
    MARGIN,
    SET,
    OTHER;

    /** Parse a placeKey: {@code overworld}, {@code margin:<id>} or
     *  {@code set:<id>}; anything else, or null, is {@link #OTHER}. */
    public static Place ofKey(String placeKey) {
        // Matching is case-sensitive and prefix-only, so margin: with an empty id still counts as
        // MARGIN.
        if (placeKey == null) return OTHER;
        if (placeKey.equals("overworld")) return OVERWORLD;
        if (placeKey.startsWith("margin:")) return MARGIN;
        if (placeKey.startsWith("set:")) return SET;
        return OTHER;
    }
}
