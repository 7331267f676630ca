/*
 * Builds two Forge config specs in one static initializer: a common spec with server-wide limits
 * and a per-family allow switch, and a client spec with accessibility options, a master switch per
 * family and a toggle per effect. While the specs are built, the boolean handles are also stored
 * in three string-keyed maps (ALLOW, MASTER, CLIENT_BOOLS), so callers can look a setting up by
 * name instead of by field. Each reader wraps get() in a catch for IllegalStateException, which
 * Forge throws when a value is read before its config has loaded. In that case it returns a fixed
 * fallback, and the fallbacks differ by reader.
 */
package com.taltanex.dread;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The taltanex's dread system: server-wide limits and per-player client toggles.
 */
public final class DreadConfig {

    /**
     * Server-wide settings. Client-only keys live in {@link #CLIENT_SPEC}.
     */
    public static final ForgeConfigSpec COMMON_SPEC;
    /**
     * Built from the second builder. It holds the client "dread" group plus one top-level group
     * per family, so client keys look like "signal.tearing" rather than "dread.signal.tearing".
     */
    public static final ForgeConfigSpec CLIENT_SPEC;

    /**
     * The families of effects. Each has a server allow switch and a client master
     * switch under the same key.
     */
    public static final String[] WORKSTREAMS = {
            "fakeui", "corrupt", "signal", "worldglitch",
            "audio", "atmosphere", "chase", "prompter"
    };

    /**
     * Read through enabled(), which gives false until the common config has loaded.
     */
    public static ForgeConfigSpec.BooleanValue ENABLED;
    /**
     * Range 0 to 2, default 1.0. Read through intensity(), which gives 1.0 until loaded.
     */
    public static ForgeConfigSpec.DoubleValue INTENSITY;
    /**
     * Seconds, range 5 to 3600 (60 * 60), default 45. Read it with getInt(MIN_SPACING, fallback)
     * so an unloaded config does not throw.
     */
    public static ForgeConfigSpec.IntValue MIN_SPACING;
    /**
     * Seconds, range 10 to 7200 (120 * 60), default 420.
     */
    public static ForgeConfigSpec.IntValue MAX_SPACING;
    /**
     * Range 0 to 60 per hour, default 4. With 0 the setting itself allows no loud events.
     */
    public static ForgeConfigSpec.IntValue MAX_LOUD_PER_HOUR;
    /**
     * Default true. Read it with getBool so an unloaded config does not throw.
     */
    public static ForgeConfigSpec.BooleanValue QUIET_DAYS;

    /** Server version of each master kill switch, keyed like {@link #WORKSTREAMS}. */
    private static final Map<String, ForgeConfigSpec.BooleanValue> ALLOW = new LinkedHashMap<>();

    /**
     * Defaults off. It is also entered into CLIENT_BOOLS as "dread.photosensitiveSafe", so
     * client() and clientBools() can reach it by path.
     */
    public static ForgeConfigSpec.BooleanValue PHOTOSENSITIVE_SAFE;
    /**
     * An int in 0 to 2, default 1. It is not in CLIENT_BOOLS, so client() and known() cannot see
     * it; read the field directly, for example through getInt.
     */
    public static ForgeConfigSpec.IntValue META_INTENSITY;
    /**
     * Defaults off. It is registered as "dread.reduceCameraMotion".
     */
    public static ForgeConfigSpec.BooleanValue REDUCE_CAMERA_MOTION;
    /**
     * An int in 0 to 100, starting at 0. It is not in any lookup map.
     */
    public static ForgeConfigSpec.IntValue DISCLOSED_REVISION;

    /** Every client boolean toggle, keyed by its dotted path. */
    private static final Map<String, ForgeConfigSpec.BooleanValue> CLIENT_BOOLS = new LinkedHashMap<>();

    /** Each family's client master switch, keyed like {@link #WORKSTREAMS}. */
    private static final Map<String, ForgeConfigSpec.BooleanValue> MASTER = new LinkedHashMap<>();

    // One master per workstream, and sub-toggles per effect; all default on.
    public static ForgeConfigSpec.BooleanValue FAKEUI_FAKE_DISCONNECT;
    /**
     * Each of these effect fields is assigned through bool(), so it defaults on and is also
     * reachable as "<family>.<name>", for example "fakeui.fakeCrash".
     */
    public static ForgeConfigSpec.BooleanValue FAKEUI_FAKE_CRASH;
    public static ForgeConfigSpec.BooleanValue FAKEUI_FAKE_SAVING;
    public static ForgeConfigSpec.BooleanValue FAKEUI_FAKE_LOADING;
    public static ForgeConfigSpec.BooleanValue FAKEUI_ERROR_BOXES;
    public static ForgeConfigSpec.BooleanValue FAKEUI_FAKE_TOASTS;

    public static ForgeConfigSpec.BooleanValue CORRUPT_CHAT_ERRORS;
    public static ForgeConfigSpec.BooleanValue CORRUPT_FAKE_JOINS;
    public static ForgeConfigSpec.BooleanValue CORRUPT_TOOLTIP_CUES;
    public static ForgeConfigSpec.BooleanValue CORRUPT_ITEM_NAME_DRIFT;
    public static ForgeConfigSpec.BooleanValue CORRUPT_SUBTITLE_LIES;
    public static ForgeConfigSpec.BooleanValue CORRUPT_DEBUG_SCREEN;
    public static ForgeConfigSpec.BooleanValue CORRUPT_TITLE_SCREEN;
    public static ForgeConfigSpec.BooleanValue CORRUPT_PAUSE_MENU;
    public static ForgeConfigSpec.BooleanValue CORRUPT_VERSION_LINE;
    public static ForgeConfigSpec.BooleanValue CORRUPT_WINDOW_TITLE;

    public static ForgeConfigSpec.BooleanValue SIGNAL_CHROMATIC;
    public static ForgeConfigSpec.BooleanValue SIGNAL_TEARING;
    public static ForgeConfigSpec.BooleanValue SIGNAL_TAPE_MODE;
    public static ForgeConfigSpec.BooleanValue SIGNAL_FREEZE_FRAME;
    public static ForgeConfigSpec.BooleanValue SIGNAL_BLACKOUTS;
    public static ForgeConfigSpec.BooleanValue SIGNAL_HUD_JITTER;
    public static ForgeConfigSpec.BooleanValue SIGNAL_SCREEN_ECHO;

    public static ForgeConfigSpec.BooleanValue WORLDGLITCH_PHANTOM_BLOCKS;
    public static ForgeConfigSpec.BooleanValue WORLDGLITCH_LIGHTS_FAIL;
    public static ForgeConfigSpec.BooleanValue WORLDGLITCH_MISSING_CHUNKS;
    public static ForgeConfigSpec.BooleanValue WORLDGLITCH_WRONG_SKY;
    public static ForgeConfigSpec.BooleanValue WORLDGLITCH_TIME_SLIPS;
    public static ForgeConfigSpec.BooleanValue WORLDGLITCH_DUPLICATE_HOUSE;
    public static ForgeConfigSpec.BooleanValue WORLDGLITCH_STARING_MOBS;

    public static ForgeConfigSpec.BooleanValue AUDIO_SILENCE_CUE;
    public static ForgeConfigSpec.BooleanValue AUDIO_ECHO_STEPS;
    public static ForgeConfigSpec.BooleanValue AUDIO_DROPOUTS;
    public static ForgeConfigSpec.BooleanValue AUDIO_REVERSED_AMBIENCE;
    public static ForgeConfigSpec.BooleanValue AUDIO_CLOSE_SOUNDS;
    public static ForgeConfigSpec.BooleanValue AUDIO_DRONE_BED;
    public static ForgeConfigSpec.BooleanValue AUDIO_MARGIN_TONES;

    public static ForgeConfigSpec.BooleanValue ATMOSPHERE_FOG_CREEP;
    public static ForgeConfigSpec.BooleanValue ATMOSPHERE_DARK_CREEP;
    public static ForgeConfigSpec.BooleanValue ATMOSPHERE_COLOUR_GRADE;
    public static ForgeConfigSpec.BooleanValue ATMOSPHERE_DISTANT_FIGURES;
    public static ForgeConfigSpec.BooleanValue ATMOSPHERE_FOLLOWED;
    public static ForgeConfigSpec.BooleanValue ATMOSPHERE_AUDIENCE_EYES;

    /**
     * The only non-boolean value in the family groups. Its file path is atmosphere.fogStrength,
     * range 0 to 1, default 1.0, and it is absent from CLIENT_BOOLS.
     */
    public static ForgeConfigSpec.DoubleValue ATMOSPHERE_FOG_STRENGTH;

    public static ForgeConfigSpec.BooleanValue CHASE_VIGNETTE;
    public static ForgeConfigSpec.BooleanValue CHASE_FOV_NARROW;
    public static ForgeConfigSpec.BooleanValue CHASE_CAMERA_SHAKE;
    public static ForgeConfigSpec.BooleanValue CHASE_CHASE_MUSIC;
    public static ForgeConfigSpec.BooleanValue CHASE_HEARTBEAT;
    public static ForgeConfigSpec.BooleanValue CHASE_TINNITUS;

    public static ForgeConfigSpec.BooleanValue PROMPTER_CHAT_VOICE;
    public static ForgeConfigSpec.BooleanValue PROMPTER_CAPTIONS;
    public static ForgeConfigSpec.BooleanValue PROMPTER_USE_NAME;
    public static ForgeConfigSpec.BooleanValue PROMPTER_CHAT_ECHO;
    public static ForgeConfigSpec.BooleanValue PROMPTER_PREVIOUSLY;
    public static ForgeConfigSpec.BooleanValue PROMPTER_FOURTH_WALL;
    public static ForgeConfigSpec.BooleanValue PROMPTER_CALL_SHEETS;
    public static ForgeConfigSpec.BooleanValue PROMPTER_PROGRAMME;
    public static ForgeConfigSpec.BooleanValue PROMPTER_SECOND_NOTES;

    static {
        // --- server side: how hard the system is allowed to push -------------
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Every common key nests under "dread", giving paths such as dread.enabled and
        // dread.allow.chase.
        b.push("dread");
        ENABLED = b.comment("The dread system: a slow rise of wrongness on top of the haunting. Off: none of it happens.")
                .define("enabled", true);
        // defineInRange fixes the accepted bounds in the spec, so values outside 0 to 2 are not
        // valid for this key.
        INTENSITY = b.comment("How hard it pushes. 0.5 = half, 2 = twice as often and as high.")
                .defineInRange("intensity", 1.0D, 0.0D, 2.0D);
        MIN_SPACING = b.comment("Shortest gap between dread events, in seconds, at the worst of it.")
                .defineInRange("minSpacingSeconds", 45, 5, 60 * 60);
        MAX_SPACING = b.comment("Longest gap between dread events, in seconds, when calm.")
                .defineInRange("maxSpacingSeconds", 420, 10, 120 * 60);
        MAX_LOUD_PER_HOUR = b.comment("Loud dread events per hour at most, on top of the haunting's own limit.")
                .defineInRange("maxLoudPerHour", 4, 0, 60);
        QUIET_DAYS = b.comment("From Act 3, some days are left entirely quiet, so the next one lands harder.")
                .define("quietDays", true);
        // Opens dread.allow. The loop below defines one boolean per WORKSTREAMS entry, default
        // true, in array order. ALLOW is keyed by the bare family name ("chase"), not by the full
        // path.
        b.comment("A server owner can forbid any family of effects here, for every player.").push("allow");
        for (String k : WORKSTREAMS) {
            ALLOW.put(k, b.define(k, true));
        }
        // The first pop closes "allow" and the second closes "dread". Both must come before
        // build() so the builder is back at the root.
        b.pop();
        b.pop();
        // The common spec is finished here. Its fields are only handles, and they read real values
        // once Forge has loaded the common file.
        COMMON_SPEC = b.build();

        // --- client side: what a player personally allows --------------------
        ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();
        // A fresh builder, so client keys never mix with common ones. This "dread" group is popped
        // at the c.pop() after DISCLOSED_REVISION, which is why the families below sit beside it
        // and not inside it.
        c.push("dread");
        PHOTOSENSITIVE_SAFE = c.comment("No flashing or flicker: every cut becomes a slow fade, static becomes a still grain.")
                .define("photosensitiveSafe", false);
        // Added to CLIENT_BOOLS by hand because it is defined directly rather than through bool().
        // The map key must spell the file path that push("dread") plus the name produce.
        CLIENT_BOOLS.put("dread.photosensitiveSafe", PHOTOSENSITIVE_SAFE);
        // The comment text gives the three levels: 0 turns off fake system screens and files, 1 is
        // normal, 2 is harsher.
        META_INTENSITY = c.comment("Fourth-wall effects. 0 = no fake system screens, no files, no lines about the game; 1 = normal; 2 = more, and harsher.")
                .defineInRange("metaIntensity", 1, 0, 2);
        REDUCE_CAMERA_MOTION = c.comment("No camera shake, sway or field-of-view changes.")
                .define("reduceCameraMotion", false);
        CLIENT_BOOLS.put("dread.reduceCameraMotion", REDUCE_CAMERA_MOTION);
        // Starts at 0 and is capped at 100.
        DISCLOSED_REVISION = c.comment("Set once the notice about these effects has been shown.")
                .defineInRange("disclosedRevision", 0, 0, 100);
        c.pop();

        // Every family group follows the same steps: push the family name, define its "enabled"
        // master through bool() and also store it in MASTER, define the effect toggles, then pop.
        // The key passed to bool() must equal the pushed group name, because bool() builds the map
        // path from its arguments and not from the builder's real path.
        c.comment("Fake system screens that always close themselves.").push("fakeui");
        // The master lands in two maps: MASTER under "fakeui" for clientMaster(), and CLIENT_BOOLS
        // under "fakeui.enabled" for client().
        MASTER.put("fakeui", bool(c, "fakeui", "enabled", "All fake system screens, error boxes and toasts."));
        FAKEUI_FAKE_DISCONNECT = bool(c, "fakeui", "fakeDisconnect", "A fake 'connection lost' screen that returns you to the world.");
        FAKEUI_FAKE_CRASH = bool(c, "fakeui", "fakeCrash", "A fake crash report screen that closes itself; the game never actually stops.");
        FAKEUI_FAKE_SAVING = bool(c, "fakeui", "fakeSaving", "A fake 'saving world' overlay; nothing is saved or changed.");
        FAKEUI_FAKE_LOADING = bool(c, "fakeui", "fakeLoading", "A fake loading or terrain screen for a few seconds.");
        FAKEUI_ERROR_BOXES = bool(c, "fakeui", "errorBoxes", "Small fake error dialogs, a 'Not Responding' wash and black panels drawn inside the game window.");
        FAKEUI_FAKE_TOASTS = bool(c, "fakeui", "fakeToasts", "Toast notifications that should not be there.");
        c.pop();

        c.comment("Display-only text and interface corruption.").push("corrupt");
        MASTER.put("corrupt", bool(c, "corrupt", "enabled", "All wrong text: chat, tooltips, subtitles, F3, menus, window title."));
        CORRUPT_CHAT_ERRORS = bool(c, "corrupt", "chatErrors", "Fake log-style error lines in your own chat window (only you see them).");
        CORRUPT_FAKE_JOINS = bool(c, "corrupt", "fakeJoins", "Fake 'joined/left the game' lines in your own chat window (only you see them).");
        CORRUPT_TOOLTIP_CUES = bool(c, "corrupt", "tooltipCues", "Item tooltips can carry an extra 'CUE' line.");
        CORRUPT_ITEM_NAME_DRIFT = bool(c, "corrupt", "itemNameDrift", "Item names in tooltips can read wrong for a moment (display only).");
        CORRUPT_SUBTITLE_LIES = bool(c, "corrupt", "subtitleLies", "Subtitles for sounds that are not playing (silent carriers).");
        CORRUPT_DEBUG_SCREEN = bool(c, "corrupt", "debugScreen", "The F3 screen can show lines that are not true.");
        CORRUPT_TITLE_SCREEN = bool(c, "corrupt", "titleScreen", "The title screen splash, version string and Quit label can change (Quit still quits).");
        CORRUPT_PAUSE_MENU = bool(c, "corrupt", "pauseMenu", "The pause menu can change (every button still works). Also needs the haunting's pause meta.");
        CORRUPT_VERSION_LINE = bool(c, "corrupt", "versionLine", "A tiny version/rehearsal line in the bottom-right corner.");
        CORRUPT_WINDOW_TITLE = bool(c, "corrupt", "windowTitle", "The window title can change during chases (restored after).");
        c.pop();

        c.comment("Picture faults.").push("signal");
        MASTER.put("signal", bool(c, "signal", "enabled", "All picture faults: colour split, tearing, tape, freeze-frame, blackouts, HUD jitter, echo."));
        SIGNAL_CHROMATIC = bool(c, "signal", "chromatic", "Colour fringes at the screen edges.");
        SIGNAL_TEARING = bool(c, "signal", "tearing", "Horizontal tearing of the picture.");
        SIGNAL_TAPE_MODE = bool(c, "signal", "tapeMode", "A worn videotape look.");
        SIGNAL_FREEZE_FRAME = bool(c, "signal", "freezeFrame", "The picture can freeze for a moment.");
        SIGNAL_BLACKOUTS = bool(c, "signal", "blackouts", "Short fades to black.");
        SIGNAL_HUD_JITTER = bool(c, "signal", "hudJitter", "The HUD can slip and shake.");
        SIGNAL_SCREEN_ECHO = bool(c, "signal", "screenEcho", "A ghost of an earlier frame over the picture.");
        c.pop();

        c.comment("Client-only world glitches that revert.").push("worldglitch");
        MASTER.put("worldglitch", bool(c, "worldglitch", "enabled", "All client-only world glitches (nothing is ever saved)."));
        WORLDGLITCH_PHANTOM_BLOCKS = bool(c, "worldglitch", "phantomBlocks", "Blocks that are not really there (only on your screen, never saved).");
        WORLDGLITCH_LIGHTS_FAIL = bool(c, "worldglitch", "lightsFail", "Lights going out on your screen for a moment.");
        WORLDGLITCH_MISSING_CHUNKS = bool(c, "worldglitch", "missingChunks", "Pieces of the world missing on your screen for a moment.");
        WORLDGLITCH_WRONG_SKY = bool(c, "worldglitch", "wrongSky", "The sky shows the wrong time or colour (also the moon that watches).");
        WORLDGLITCH_TIME_SLIPS = bool(c, "worldglitch", "timeSlips", "The time of day jumps on your screen and slips back.");
        WORLDGLITCH_DUPLICATE_HOUSE = bool(c, "worldglitch", "duplicateHouse", "Your house, seen somewhere it should not be (only on your screen).");
        WORLDGLITCH_STARING_MOBS = bool(c, "worldglitch", "staringMobs", "Animals that all turn to look at you.");
        c.pop();

        c.comment("Sound tricks that always restore.").push("audio");
        MASTER.put("audio", bool(c, "audio", "enabled", "All sound tricks: silences, echoes, dropouts, close sounds, drones."));
        AUDIO_SILENCE_CUE = bool(c, "audio", "silenceCue", "All sound muting for a moment, then coming back.");
        AUDIO_ECHO_STEPS = bool(c, "audio", "echoSteps", "Your own footsteps, one step late.");
        AUDIO_DROPOUTS = bool(c, "audio", "dropouts", "Sound dropping out briefly.");
        AUDIO_REVERSED_AMBIENCE = bool(c, "audio", "reversedAmbience", "Ambient sounds played backwards.");
        AUDIO_CLOSE_SOUNDS = bool(c, "audio", "closeSounds", "Sounds right behind you, and a door far away at home.");
        AUDIO_DRONE_BED = bool(c, "audio", "droneBed", "A low drone under everything at high dread.");
        AUDIO_MARGIN_TONES = bool(c, "audio", "marginTones", "Tones from the other places, heard at home.");
        c.pop();

        c.comment("Fog, darkness and colour.").push("atmosphere");
        MASTER.put("atmosphere", bool(c, "atmosphere", "enabled", "All fog, darkness, colour and figures at the edge of sight."));
        ATMOSPHERE_FOG_CREEP = bool(c, "atmosphere", "fogCreep", "Fog drawing in as things get worse.");
        ATMOSPHERE_DARK_CREEP = bool(c, "atmosphere", "darkCreep", "Dark screen edges and dimmer late nights; the centre is never darkened much.");
        ATMOSPHERE_COLOUR_GRADE = bool(c, "atmosphere", "colourGrade", "A faint cold colour wash at high dread.");
        ATMOSPHERE_DISTANT_FIGURES = bool(c, "atmosphere", "distantFigures", "Figures at the edge of sight (only on your screen).");
        ATMOSPHERE_FOLLOWED = bool(c, "atmosphere", "followed", "The feeling of being followed.");
        ATMOSPHERE_AUDIENCE_EYES = bool(c, "atmosphere", "audienceEyes", "Rows of eyes in the dark (they only fade, never blink, in photosensitive-safe mode).");
        // Defined directly on the builder, so no map records it; its full path comes only from the
        // pushed "atmosphere" group.
        ATMOSPHERE_FOG_STRENGTH = c.comment("How thick the creeping fog may get, 0 to 1.")
                .defineInRange("fogStrength", 1.0D, 0.0D, 1.0D);
        c.pop();

        c.comment("Effects while something is after you.").push("chase");
        MASTER.put("chase", bool(c, "chase", "enabled", "All chase presentation: vignette, field of view, shake, music, heartbeat, ringing."));
        CHASE_VIGNETTE = bool(c, "chase", "vignette", "Dark screen edges while pursued.");
        CHASE_FOV_NARROW = bool(c, "chase", "fovNarrow", "Field of view narrows while pursued (less with reduceCameraMotion).");
        CHASE_CAMERA_SHAKE = bool(c, "chase", "cameraShake", "Camera jolts on the pursuer's footsteps and hits; off with reduceCameraMotion.");
        CHASE_CHASE_MUSIC = bool(c, "chase", "chaseMusic", "Layered chase music, the start sting and the release.");
        CHASE_HEARTBEAT = bool(c, "chase", "heartbeat", "Heartbeat when watched or something is near, and panting while running from it.");
        CHASE_TINNITUS = bool(c, "chase", "tinnitus", "A quiet ringing when something is behind you.");
        c.pop();

        c.comment("Fourth-wall lines and files.").push("prompter");
        MASTER.put("prompter", bool(c, "prompter", "enabled", "The Prompter: lines, captions, recaps and the files it writes."));
        PROMPTER_CHAT_VOICE = bool(c, "prompter", "chatVoice", "Lines in chat from something that is not a player (only you see them).");
        PROMPTER_CAPTIONS = bool(c, "prompter", "captions", "On-screen captions and title cards.");
        PROMPTER_USE_NAME = bool(c, "prompter", "useName", "Lines can use your player name (Minecraft username only). Off: 'you'.");
        PROMPTER_CHAT_ECHO = bool(c, "prompter", "chatEcho", "An echo of your own chat, shown only to you.");
        PROMPTER_PREVIOUSLY = bool(c, "prompter", "previously", "A 'previously on' recap when you join.");
        PROMPTER_FOURTH_WALL = bool(c, "prompter", "fourthWall", "Lines that talk about the game itself.");
        PROMPTER_CALL_SHEETS = bool(c, "prompter", "callSheets", "Call sheets written to .minecraft/taltanex/callsheets.");
        PROMPTER_PROGRAMME = bool(c, "prompter", "programme", "A theatre programme written to .minecraft/taltanex/programme.html.");
        PROMPTER_SECOND_NOTES = bool(c, "prompter", "secondNotes", "A second set of notes in .minecraft/taltanex/notes.");
        c.pop();

        // Built once every family group has been popped, so the builder is back at its root.
        CLIENT_SPEC = c.build();
    }

    /** Define a client boolean that defaults on, and record it in CLIENT_BOOLS as "key.name". */
    private static ForgeConfigSpec.BooleanValue bool(ForgeConfigSpec.Builder c, String key, String name, String comment) {
        // Defines the key relative to whatever path is pushed at that moment, with default true.
        // Every effect toggle and family master therefore starts on.
        ForgeConfigSpec.BooleanValue v = c.comment(comment).define(name, true);
        // The map key is built from the arguments alone. bool(c, "chase", "heartbeat", ...) stores
        // "chase.heartbeat". A repeated key would replace the earlier handle in the LinkedHashMap
        // but keep the earlier key's place in the order.
        CLIENT_BOOLS.put(key + "." + name, v);
        return v;
    }

    /**
     * No instances. All state is static and is filled once during class initialisation.
     */
    private DreadConfig() {
    }

    /**
     * Whether a family is allowed on this server. Unknown families and an
     * unloaded config count as allowed.
     */
    public static boolean allows(String workstreamKey) {
        // A family missing from ALLOW returns true straight away. allows("unknown") is true, and
        // so is any typo.
        ForgeConfigSpec.BooleanValue v = ALLOW.get(workstreamKey);
        if (v == null) {
            return true;
        }
        try {
            // get() throws IllegalStateException if the common config has not loaded yet. The
            // catch then treats the family as allowed, matching the default value in the spec.
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    /**
     * A client toggle, by its dotted path. Unknown paths and an unloaded config
     * read as off.
     */
    public static boolean client(String path) {
        // Paths need the group prefix. client("signal.tearing") finds the toggle, but
        // client("tearing") returns false. The failure cases lean to off, the opposite of allows()
        // and clientMaster().
        ForgeConfigSpec.BooleanValue v = CLIENT_BOOLS.get(path);
        if (v == null) {
            return false;
        }
        try {
            // A family master can also be read here, as client("chase.enabled"), and then an
            // unloaded config yields false. clientMaster("chase") yields true in the same state.
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    /** Every known client toggle, read-only. */
    public static Map<String, ForgeConfigSpec.BooleanValue> clientBools() {
        // A read-only view of the live map, not a copy. It iterates in insertion order: the two
        // dread booleans first, then each family's "enabled" and its toggles.
        return Collections.unmodifiableMap(CLIENT_BOOLS);
    }

    /**
     * The client master switch of a family. Unknown families and an unloaded
     * config count as on.
     */
    public static boolean clientMaster(String workstreamKey) {
        // Looks up MASTER by bare family name, such as "audio", not by "audio.enabled".
        ForgeConfigSpec.BooleanValue v = MASTER.get(workstreamKey);
        if (v == null) {
            return true;
        }
        try {
            // If the client config has not loaded, the catch returns true, the same as the
            // "enabled" default in the spec.
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    /** Whether a client toggle exists at this dotted path. */
    public static boolean known(String path) {
        // Only boolean toggles count. known("dread.metaIntensity") and
        // known("atmosphere.fogStrength") are false even though both keys exist in the client
        // spec.
        return CLIENT_BOOLS.containsKey(path);
    }

    /**
     * Package-private, unlike the lookups above. An unloaded common config reads as disabled, so
     * nothing runs before the server values are known.
     */
    static boolean enabled() {
        try {
            return ENABLED.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    /**
     * Narrows the stored double to float. An unloaded config gives 1.0, the same as the spec
     * default.
     */
    static float intensity() {
        try {
            return INTENSITY.get().floatValue();
        } catch (IllegalStateException notLoaded) {
            return 1.0F;
        }
    }

    /**
     * A general guard for any IntValue, from either spec. The caller picks the fallback, for
     * example getInt(MAX_SPACING, 420) to mirror the default.
     */
    static int getInt(ForgeConfigSpec.IntValue v, int fallback) {
        try {
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return fallback;
        }
    }

    /**
     * Same guard for booleans. Use it for fields that have no map lookup, such as QUIET_DAYS, when
     * the caller wants its own fallback.
     */
    static boolean getBool(ForgeConfigSpec.BooleanValue v, boolean fallback) {
        try {
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return fallback;
        }
    }

}
