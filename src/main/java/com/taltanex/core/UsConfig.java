/*
 * Declares every tunable value of the mod as a typed handle on one of two Forge config specs,
 * built once in a static initializer. Server values fall into the pacing, danger, world_safety,
 * margin, sets, entities and lore sections, and client values into meta, visuals and audio. Each
 * handle is returned by a builder define call and is how other code reads the current value. All
 * handles are set before SERVER_SPEC and CLIENT_SPEC are built, and all of this finishes when the
 * class is first initialized.
 */
package com.taltanex.core;

import net.minecraftforge.common.ForgeConfigSpec;

/** Server config: pacing, danger, safety, sets. Client config: optional sensations. */
public final class UsConfig {
    /**
     * Only static handles live here, so the class is never instantiated.
     */
    private UsConfig() {}

    // ---- server ----
    public static final ForgeConfigSpec SERVER_SPEC;
    public static ForgeConfigSpec.DoubleValue PACE;
    /**
     * Each act threshold is checked on its own against 0 to 200. The defaults 3, 6 and 9 rise in
     * order, but nothing here ties one threshold to another.
     */
    public static ForgeConfigSpec.IntValue ACT1_DAY, ACT2_DAY, ACT3_DAY;
    public static ForgeConfigSpec.DoubleValue READINESS_RATE;
    public static ForgeConfigSpec.DoubleValue DEADLINESS;
    public static ForgeConfigSpec.BooleanValue EVICTION, VISITOR_WRAP, JUMPSCARE_KILLS;
    public static ForgeConfigSpec.DoubleValue JUMPSCARE_SECONDS;
    public static ForgeConfigSpec.IntValue PROTECTED_RADIUS;
    public static ForgeConfigSpec.BooleanValue BUILDER_SAFE, DRIFT;
    public static ForgeConfigSpec.BooleanValue MARGIN;
    public static ForgeConfigSpec.DoubleValue SLEEP_TO_HUB;
    public static ForgeConfigSpec.BooleanValue EXITS_ANYWHERE;
    public static ForgeConfigSpec.IntValue EXIT_EVERY;
    public static ForgeConfigSpec.DoubleValue SET_EXIT_DISTANCE;
    /**
     * The two sighting bounds have separate ranges, 16 to 256 and 24 to 512, and are not checked
     * against each other in this spec.
     */
    public static ForgeConfigSpec.IntValue SIGHTING_MIN, SIGHTING_MAX;
    public static ForgeConfigSpec.BooleanValue SETS, SETS_LOCKED, FLICKER;
    public static ForgeConfigSpec.IntValue SETS_PER_TRIP;
    public static ForgeConfigSpec.DoubleValue RESIDENTS;
    // per-entity toggles
    public static ForgeConfigSpec.BooleanValue TALTANEX, YESTERDAY, SURVEYOR, STAND_IN, RECORDERS,
            WICK, VISITOR, TRAVELER, TRAPPER_CHASE, VOICE_ECHO, SET_DRESSING, CRITIC,
            MOURNER, TENANT, CHOIR, MOTH, DIGGER, BELLMAN, PRAM, SILHOUETTE, LISTENER;
    public static ForgeConfigSpec.DoubleValue TRAPPER_SPEED;
    public static ForgeConfigSpec.DoubleValue SET_ROOMS, SET_PROPS;
    public static ForgeConfigSpec.DoubleValue LORE_DENSITY;
    public static ForgeConfigSpec.BooleanValue WELCOME_BOOK;

    // ---- client ----
    public static final ForgeConfigSpec CLIENT_SPEC;
    public static ForgeConfigSpec.BooleanValue META_TITLE, META_PAUSE, META_LIVE_NOTES, META_NOTES_FILE, META_DEATH_SCREEN;
    /**
     * The only meta flag that defaults to false. Its comment describes it as a record that the
     * notice was shown, not as a preference.
     */
    public static ForgeConfigSpec.BooleanValue DISCLOSED;
    /**
     * Every client visual and audio flag defaults to true except gentleStings, so sudden sounds
     * keep full volume unless the player opts in.
     */
    public static ForgeConfigSpec.BooleanValue DESATURATE, SOOT, GENTLE_STINGS, JUMPSCARES, SET_TINT, SET_MUSIC;

    static {
        // Each push opens a named section and its matching pop closes it, so a value's full path
        // is section plus key, for example pacing.pace.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("pacing");
        // The three arguments after the key are default, minimum and maximum. Pace starts at 1.0
        // and may run from 0.25 to 4.0.
        PACE = b.comment("How fast the haunting deepens. 2 = twice as fast, 0.5 = half as fast.")
                .defineInRange("pace", 1.0, 0.25, 4.0);
        // The act day counts are stated at pace 1. Each of these counts is a whole number of
        // in-game days.
        ACT1_DAY = b.comment("In-game days played on this world before you are noticed (Act 1), at pace 1.")
                .defineInRange("act1Day", 3, 0, 200);
        ACT2_DAY = b.comment("...before you are studied (Act 2).").defineInRange("act2Day", 6, 0, 200);
        ACT3_DAY = b.comment("...before you can be taken (Act 3).").defineInRange("act3Day", 9, 0, 200);
        // This is a multiplier from 0.1 to 5.0, separate from pace.
        READINESS_RATE = b.comment("How quickly it learns you (Readiness gain multiplier).")
                .defineInRange("readinessRate", 1.0, 0.1, 5.0);
        b.pop();

        b.push("danger");
        // A value of 0.0 is within range, so damage from its things can be scaled to nothing.
        DEADLINESS = b.comment("Multiplier on all damage its things deal.").defineInRange("deadliness", 1.0, 0.0, 3.0);
        EVICTION = b.comment("At full Readiness it takes your bed, and you have to take it back.")
                .define("eviction", true);
        VISITOR_WRAP = b.comment("Opening the last door unprepared lets the Visitor wrap you.")
                .define("visitorWrap", true);
        JUMPSCARE_KILLS = b.comment("The newer things in the world and every Set's keeper kill you with a jumpscare when they get you (off: they only hurt you, or send you back to your mark).")
                .define("jumpscareKills", true);
        // At the default of 2.5 seconds, a hit that does not kill shows half of that, 1.25
        // seconds, according to the comment.
        JUMPSCARE_SECONDS = b.comment("How long a jumpscare holds you, face and scream, before the cut to black (a hit that does not kill shows half of it).")
                .defineInRange("jumpscareSeconds", 2.5, 0.5, 6.0);
        b.pop();

        b.push("world_safety");
        // The radius is in blocks, from 8 to 512, with a default of 48.
        PROTECTED_RADIUS = b.comment("Near beds, your refuge and world spawn it only makes small, logged, reversible changes.")
                .defineInRange("protectedRadius", 48, 8, 512);
        // builderSafe and drift are stored as two independent booleans. The spec itself does not
        // switch drift off when builderSafe is on.
        BUILDER_SAFE = b.comment("Never change any block you placed (turns Drift off entirely).")
                .define("builderSafe", false);
        DRIFT = b.comment("Allow small wrong changes to things you look at often (always logged and reversible).")
                .define("drift", true);
        b.pop();

        b.push("margin");
        MARGIN = b.comment("Allow it to take you into its own places.").define("enabled", true);
        // This is a probability. At the default of 0.5, about half of all sleeps go to the
        // backlot.
        SLEEP_TO_HUB = b.comment("Chance that sleeping in a bed takes you to the backlot instead of skipping the night (0 = never, 1 = always).")
                .defineInRange("sleepToHub", 0.5, 0.0, 1.0);
        EXITS_ANYWHERE = b.comment("In its places (not the first place), a real way out turns up near you every so often when there is none close by.")
                .define("exitsAnywhere", true);
        // The file key is exitSeconds even though the field is named EXIT_EVERY, so edits to the
        // config file must use exitSeconds.
        EXIT_EVERY = b.comment("Seconds between those doors turning up.").defineInRange("exitSeconds", 30, 5, 3600);
        // This is a share, not a distance. At the default of 0.4, the usual 150 to 260 blocks
        // becomes 60 to 104 blocks.
        SET_EXIT_DISTANCE = b.comment("How far a Set's own real door is from your mark, as a share of its usual 150-260 blocks.")
                .defineInRange("setExitDistance", 0.4, 0.1, 1.0);
        SIGHTING_MIN = b.comment("Closest distance for far sightings.").defineInRange("sightingMin", 48, 16, 256);
        SIGHTING_MAX = b.comment("Farthest distance for far sightings (always clamped to your view distance).")
                .defineInRange("sightingMax", 96, 24, 512);
        b.pop();

        b.push("sets");
        // This key is enabled, the same as the margin toggle, but the two stay distinct as
        // margin.enabled and sets.enabled.
        SETS = b.comment("The fifty Sets: endless places, each with one real way out and many painted doors.")
                .define("enabled", true);
        // A value of 0 is allowed, and the upper bound of 50 matches the number of Sets described
        // in the comment.
        SETS_PER_TRIP = b.comment("How many Sets each trip through its places passes through.")
                .defineInRange("setsPerTrip", 3, 0, 50);
        SETS_LOCKED = b.comment("The scenery of a Set cannot be broken, built on, pearled or flown over.")
                .define("locked", true);
        FLICKER = b.comment("Failing fluorescent lamps flicker (turn off if flashing light bothers you).")
                .define("flickeringLights", true);
        RESIDENTS = b.comment("How many things live in each Set (multiplier).")
                .defineInRange("residents", 1.0, 0.0, 3.0);
        b.pop();

        b.push("entities");
        // The toggles without a comment call are written to the file with no explanatory text.
        TALTANEX = b.define("taltanex", true);
        YESTERDAY = b.define("yesterday", true);
        SURVEYOR = b.define("surveyor", true);
        STAND_IN = b.define("standIn", true);
        RECORDERS = b.define("recorders", true);
        WICK = b.define("wick", true);
        VISITOR = b.define("visitor", true);
        TRAVELER = b.comment("The Traveler: the only way into its places.")
                .define("traveler", true);
        TRAPPER_CHASE = b.comment("The Trapper climbs out of its trap door when you come near and hunts you over the ceiling, walls and floor (off: it stays in its opening).")
                .define("trapperChase", true);
        // Each string passed to comment becomes its own comment line. The default of 7.8 sits
        // above the 7.1 sprint-jump figure quoted there, which is why escape needs Speed.
        TRAPPER_SPEED = b.comment("How fast the Trapper crawls when it hunts, in blocks a second. Sprinting is about 5.6 and sprint-jumping about 7.1;",
                        "with a Speed potion you can get away (Speed I sprint-jumping, or Speed II), without one you can't.")
                .defineInRange("trapperSpeed", 7.8, 2.0, 20.0);
        VOICE_ECHO = b.comment("With Simple Voice Chat installed: Yesterday says what you said a day ago, and the Recorder birds repeat your words.",
                        "Your voice is only kept in memory (never saved), for about a day of game time, and only you hear it played back.")
                .define("voiceEcho", true);
        SET_DRESSING = b.comment("From act 2, it builds scenery in your world while you are away: seats facing your house, a door with no house,",
                        "your bed outside, a grave with your name, a pillar, signs. Only on bare natural ground, never touching your blocks;",
                        "it goes away by itself if you never see it, and /taltanex restore takes it all down.")
                .define("setDressing", true);
        // The value is a chance for each 52x52 patch from 0 to 1. At 0.55, slightly more than half
        // of all patches get a room. Areas that have already been generated are not affected by a
        // change.
        SET_ROOMS = b.comment("How often a furnished room (16 kinds: a dining room, a nursery, a ward, a chapel, a morgue...) turns up in the Sets,",
                        "as the chance for each 52x52 patch. 0 for none. Only affects places that have not been generated yet.")
                .defineInRange("setRooms", 0.55, 0.0, 1.0);
        // This is a multiplier from 0 to 3, where 0 removes props entirely.
        SET_PROPS = b.comment("How many creepy props (cobwebs, candles, skulls, notes, figures...) are left about in every one of its places. 0 for none.")
                .defineInRange("setProps", 1.0, 0.0, 3.0);
        CRITIC = b.define("critic", true);
        MOURNER = b.define("mourner", true);
        TENANT = b.define("tenant", true);
        CHOIR = b.define("choir", true);
        MOTH = b.define("moth", true);
        DIGGER = b.define("digger", true);
        BELLMAN = b.define("bellman", true);
        PRAM = b.define("pram", true);
        SILHOUETTE = b.define("silhouette", true);
        LISTENER = b.define("listener", true);
        b.pop();

        b.push("lore");
        // Three strings give three comment lines. Already generated places keep their papers,
        // while papers placed at run time use the current value.
        LORE_DENSITY = b.comment("How often the production's papers (scripts, letters, diaries, programmes, notes) are left about in its places",
                        "and in your world, as a multiplier. 0 for none. Places already generated keep what they have; papers left out at run time",
                        "use the current value.")
                .defineInRange("loreDensity", 1.0, 0.0, 3.0);
        WELCOME_BOOK = b.comment("Give each player a book the first time they join a world.")
                .define("welcomeBook", true);
        b.pop();
        // Any define made after this line would not be part of SERVER_SPEC.
        SERVER_SPEC = b.build();

        // A fresh builder keeps client keys in a spec of their own, separate from the server
        // values.
        ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();
        c.push("meta");
        META_TITLE = c.comment("The window title can change while something is performing you.").define("windowTitle", true);
        META_PAUSE = c.comment("The pause menu can show who else is here.").define("pauseMenu", true);
        META_LIVE_NOTES = c.comment("The Field Notes can write while you are reading them.").define("liveNotes", true);
        META_NOTES_FILE = c.comment("Keep a plain-text copy of your Field Notes in .minecraft/taltanex/notes.").define("notesFile", true);
        META_DEATH_SCREEN = c.comment("The death screen can show how much it has observed.").define("deathScreen", true);
        // This flag defaults to false, and the comment describes it as set once the notice has
        // been shown.
        DISCLOSED = c.comment("Set once the first-launch notice has been shown.").define("disclosed", false);
        c.pop();
        c.push("visuals");
        DESATURATE = c.comment("Drain the colour in its places (skipped automatically under shaderpacks).").define("desaturate", true);
        SOOT = c.comment("Soot closing in at the screen edges when Wick catches you.").define("soot", true);
        JUMPSCARES = c.comment("A burst of static on screen when something in a Set catches you (off: plain fade to black).")
                .define("jumpscares", true);
        SET_TINT = c.comment("Each Set's own colour grade over the screen.").define("setTint", true);
        c.pop();
        c.push("audio");
        GENTLE_STINGS = c.comment("Make sudden sounds quieter.").define("gentleStings", false);
        SET_MUSIC = c.comment("Each Set plays its own music.").define("setMusic", true);
        c.pop();
        // Final and built once, after every client handle has been defined.
        CLIENT_SPEC = c.build();
    }
}
