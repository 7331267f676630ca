package com.taltanex.dread;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * A dread beat: one thing the system may fire, with the conditions under which it is allowed.
 * <p>
 * Built fluently. Ids take the form {@code <key>.<name>}; the part before the dot is the beat's workstream.
 */
public final class Beat {

    final String id;
    final String workstream;

    float minDread = 0f;
    /**
     * The default ceiling sits just above 1 so that a dread of exactly 1.0 still fits under an
     * exclusive upper bound.
     */
    float maxDread = 1.01f;
    int minAct = 0;

    double weight = 1.0;
    int cooldown;
    int perDay;
    boolean loud;
    boolean meta;
    int exclusive;

    final Set<Place> places = EnumSet.noneOf(Place.class);

    @Nullable String needs;
    @Nullable BiPredicate<ServerPlayer, DreadState> when;
    @Nullable BiConsumer<ServerPlayer, DreadState> fire;

    /**
     * The id needs a non-empty part before the first dot and at least one character after it.
     * "fog.drift" gives workstream "fog", while ".x", "x." and "x" are rejected. Later dots stay
     * in the name.
     */
    private Beat(String id) {
        int dot = id.indexOf('.');
        if (dot <= 0 || dot == id.length() - 1) {
            throw new IllegalArgumentException("beat id must be <key>.<name>: " + id);
        }
        this.id = id;
        this.workstream = id.substring(0, dot);
    }

    public static Beat of(String id) {
        return new Beat(id);
    }

    public Beat from(float minDread) {
        this.minDread = minDread;
        return this;
    }

    public Beat until(float maxDread) {
        this.maxDread = maxDread;
        return this;
    }

    /** Earliest act this becomes available in. */
    public Beat act(int minAct) {
        this.minAct = minAct;
        return this;
    }

    /**
     * Negative weights clamp to zero; a zero weight leaves the beat registered but never drawn by
     * weight.
     */
    public Beat weight(double w) {
        this.weight = Math.max(0.0, w);
        return this;
    }

    /** Cooldown in ticks; clamped to at least zero. */
    public Beat cooldown(int ticks) {
        this.cooldown = Math.max(0, ticks);
        return this;
    }

    /** Cap on occurrences per calendar day; clamped to at least zero. */
    public Beat perDay(int n) {
        this.perDay = Math.max(0, n);
        return this;
    }

    public Beat loud() {
        this.loud = true;
        return this;
    }

    public Beat meta() {
        this.meta = true;
        return this;
    }

    /** Exclusive hold time in ticks; clamped to at least zero. */
    public Beat exclusive(int holdTicks) {
        this.exclusive = Math.max(0, holdTicks);
        return this;
    }

    /**
     * Places add up over repeated calls and duplicates collapse. An empty set means no place was
     * given.
     */
    public Beat where(Place... places) {
        this.places.addAll(List.of(places));
        return this;
    }

    /**
     * Only the last call's key is kept; each gate setter replaces the one before rather than
     * combining with it.
     */
    public Beat needs(String clientKey) {
        this.needs = clientKey;
        return this;
    }

    /** Additional gate tested against the player and their dread state. */
    public Beat when(BiPredicate<ServerPlayer, DreadState> test) {
        this.when = test;
        return this;
    }

    public Beat fire(BiConsumer<ServerPlayer, DreadState> action) {
        this.fire = action;
        return this;
    }

    public String id() {
        return id;
    }

    public String workstream() {
        return workstream;
    }

    public boolean isLoud() {
        return loud;
    }

    public boolean isMeta() {
        return meta;
    }

    @Nullable
    public String clientKey() {
        return needs;
    }

    @Override
    public String toString() {
        return id + " [" + minDread + ".." + maxDread + ", act " + minAct + (loud ? ", loud" : "") + (meta ? ", meta" : "")
                + (exclusive > 0 ? ", exclusive " + exclusive : "") + (places.isEmpty() ? "" : ", " + places) + "]";
    }
}
