package com.taltanex.dread;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only snapshot of everything a beat is allowed to condition on: the
 * dread index and its band, the current act, day number, place, and the
 * environment flags.
 *
 * <p>{@code placeKey} is {@code overworld}, {@code set:<id>} or
 * {@code margin:<id>}; see {@link Place#ofKey}. {@code threatDist} is
 * {@link Double#MAX_VALUE} whenever {@code threat} is null.
 */
public final class DreadState {
    public final float dread;
    public final float readiness;
    public final float tension;
    public final int act;
    public final int day;
    public final Band band;
    public final Place place;
    public final String placeKey;

    public final boolean night, dark, underground, pursued, watched, respite;
    public final @Nullable Vec3 threat;
    public final double threatDist;
    public final @Nullable BlockPos home;
    public final long gameTime;

    public static final int F_NIGHT = 1, F_DARK = 2, F_UNDERGROUND = 4,
        F_PURSUED = 8, F_WATCHED = 16, F_RESPITE = 32, F_HAS_THREAT = 64;

    public DreadState(float dread, float readiness, float tension, int act, int day,
                      Place place, String placeKey,
                      boolean night, boolean dark, boolean underground,
                      boolean pursued, boolean watched, boolean respite,
                      @Nullable Vec3 threat, double threatDist,
                      @Nullable BlockPos home, long gameTime) {
        this.dread = dread;
        this.readiness = readiness;
        this.tension = tension;
        this.act = act;
        this.day = day;
        // The band is always derived from dread, never passed in, so the two cannot disagree.
        this.band = Band.of(dread);
        this.place = place;
        this.placeKey = placeKey;
        this.night = night;
        this.dark = dark;
        this.underground = underground;
        this.pursued = pursued;
        this.watched = watched;
        this.respite = respite;
        this.threat = threat;
        // threatDist is forced to MAX_VALUE with no threat, whatever the caller passed.
        this.threatDist = threat == null ? Double.MAX_VALUE : threatDist;
        this.home = home;
        this.gameTime = gameTime;
    }

    /** The empty state: no dread, no flags, no threat. */
    public static final DreadState NONE = new DreadState(0, 0, 0, 0, 0, Place.OTHER, "other",
        false, false, false, false, false, false, null, Double.MAX_VALUE, null, 0L);

    /** A copy with adjusted dread. */
    DreadState withDread(float d) {
        // Band is recomputed from the new dread; all other fields are carried over as is.
        return new DreadState(d, readiness, tension, act, day, place, placeKey,
            night, dark, underground, pursued, watched, respite, threat, threatDist,
            home, gameTime);
    }

    /** This state's flags packed as {@code F_*} bits. */
    public int flags() {
        int f = 0;
        if (night) f |= F_NIGHT;
        if (dark) f |= F_DARK;
        if (underground) f |= F_UNDERGROUND;
        if (pursued) f |= F_PURSUED;
        if (watched) f |= F_WATCHED;
        if (respite) f |= F_RESPITE;
        // F_HAS_THREAT follows threat being present; there is no field for it, so NONE packs to 0.
        if (threat != null) f |= F_HAS_THREAT;
        return f;
    }

    @Override
    public String toString() {
        // Readiness prints with no decimals, tension and dread with two.
        return String.format("dread %.2f (%s) act %d readiness %.0f tension %.2f day %d at %s%s%s%s%s%s%s",
            dread, band, act, readiness, tension, day, placeKey,
            night ? " night" : "", dark ? " dark" : "", underground ? " underground" : "",
            pursued ? " PURSUED" : "", watched ? " watched" : "", respite ? " respite" : "");
    }
}
