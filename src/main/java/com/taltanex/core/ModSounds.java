/*
 * Registers the mod's custom sound events and gives other code a lookup from a string id to the
 * created SoundEvent. A static initializer queues one deferred entry per id from three sources.
 * The first is the fixed NAMES list. The second is one "<creature>.jumpscare" id per creature plus
 * a shared "jumpscare.hit". The third is one "set.music.<set id>" per id that Sets.ids() returns
 * when the class is initialized. Each queued RegistryObject is also stored in the name map that
 * get reads. SOUNDS has to be attached to the mod event bus before the entries are created, and
 * get only yields a sound after that.
 */
package com.taltanex.core;

import com.taltanex.Taltanex;
import com.taltanex.world.set.Sets;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** All custom sounds, each registered as a variable-range {@link SoundEvent}. */
public final class ModSounds {
    /**
     * Deferred register for sound events in the "taltanex" namespace. Entries are queued here
     * and created when the register is attached to the mod event bus, so lookups through get only
     * resolve after registration has run.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.f_256840_, "taltanex");
    /** Registered sounds keyed by their id (without the namespace). */
    private static final Map<String, RegistryObject<SoundEvent>> BY_NAME = new HashMap<>();
    /**
     * Sound ids in "<group>.<sound>" form, used unchanged as both the registry path and the map
     * key, so callers pass exactly these strings to get. The array holds only part of what is
     * registered: jumpscare sounds, the hit sound and set music tracks are added in the static
     * block and never appear here, so iterating NAMES does not visit every registered sound. The
     * array is read once, during class initialization, so reassigning one of its public slots
     * later changes nothing about what is registered.
     */
    public static final String[] NAMES = {
            "taltanex.step", "taltanex.breath", "taltanex.forget", "taltanex.notice",
            "taltanex.creak", "taltanex.swipe", "taltanex.slam", "yesterday.step",
            "surveyor.step", "surveyor.sight", "surveyor.fold",
            "surveyor.plant", "surveyor.tape", "surveyor.lunge_warn", "surveyor.lunge",
            "stand_in.creak", "stand_in.click", "stand_in.scratch", "stand_in.strike",
            "recorder.call", "recorder.rustle", "recorder.wings",
            "wick.snuff", "wick.step", "wick.drip", "wick.cone", "wick.breath",
            "wick.reach_warn", "wick.strike",
            "visitor.knock_wood_small", "visitor.knock_wood_medium", "visitor.knock_wood_large",
            "visitor.knock_metal_small", "visitor.knock_metal_medium", "visitor.knock_metal_large",
            "visitor.knock_stone_small", "visitor.knock_stone_medium", "visitor.knock_stone_large",
            "visitor.hanger", "visitor.cloth", "visitor.smother",
            "first_morning.tone", "rehearsal.tone", "seam.tone", "stillframe.tone",
            "dark.corridor", "dark.second_steps",
            "stage_door.hum", "stage_door.appear",
            "traveler.step", "traveler.trunk", "traveler.latch", "traveler.voices", "traveler.grab",
            "infill.knock", "infill.crack", "infill.drag",
            "drench.drip", "drench.rush",
            "draft.step", "draft.touch",
            "greybox.tone", "notes.write", "stake.tag", "stillframe.flash", "stillframe.shatter",
            "eviction.scrape", "scene.complete",
            "set.lamp_buzz", "set.lamp_tick", "set.painted_door", "set.caught",
            "set.far_door", "set.far_steps", "set.whisper", "set.knock", "set.breath", "set.drop",
            "auteur.places", "auteur.action", "auteur.cut", "auteur.inhale", "auteur.step", "auteur.creak",
            "auteur.page", "auteur.mutter", "auteur.tick",
            "banister.creak", "banister.breath", "banister.tick", "banister.emerge", "banister.retract",
            "banister.hum", "banister.snap", "banister.caught",
            "bellhop.squeak", "bellhop.step", "bellhop.tap", "bellhop.hum", "bellhop.lid", "bellhop.slam",
            "bellhop.bell", "bellhop.scrape",
            "bellman.toll", "bellman.ring", "bellman.read", "bellman.raise", "bellman.step", "bellman.clapper",
            "bellman.breath", "bellman.jaw",
            "birch_woman.creak", "birch_woman.knots", "birch_woman.step", "birch_woman.reach",
            "birch_woman.snap", "birch_woman.breath", "birch_woman.knock",
            "butcher.breath", "butcher.chop", "butcher.sniff", "butcher.step", "butcher.scrape",
            "butcher.whirl", "butcher.throw", "butcher.reel", "butcher.chains", "butcher.grab",
            "butcher.hook", "butcher.clank", "butcher.hum",
            "charcoal.crackle", "charcoal.shift", "charcoal.step", "charcoal.breath", "charcoal.flare",
            "charcoal.embrace", "charcoal.crumble", "charcoal.snap",
            "choir.chord_1", "choir.chord_2", "choir.chord_3", "choir.chord_4", "choir.breath",
            "choir.inhale", "choir.discord", "choir.silence", "choir.robe",
            "climber.step", "climber.drag", "climber.creak", "climber.breath", "climber.rear",
            "climber.reach", "climber.grab",
            "concierge.bell", "concierge.ready", "concierge.lean", "concierge.neck", "concierge.grab",
            "concierge.step", "concierge.keys", "concierge.show", "concierge.breath", "concierge.caught",
            "conductor.tap", "conductor.swell", "conductor.downbeat", "conductor.mark",
            "conductor.come", "conductor.catch", "conductor.crack", "conductor.breath",
            "conductor.rustle", "conductor.step",
            "critic.scribble", "critic.tut", "critic.tap", "critic.step", "critic.inhale",
            "critic.strike", "critic.close", "critic.vanish",
            "dance_captain.five", "dance_captain.six", "dance_captain.seven", "dance_captain.eight",
            "dance_captain.and", "dance_captain.hold", "dance_captain.snap", "dance_captain.tap",
            "dance_captain.creak", "dance_captain.breath", "dance_captain.leap", "dance_captain.land",
            "dance_captain.catch",
            "deep_end.tap", "deep_end.breath", "deep_end.drip", "deep_end.grip", "deep_end.lunge",
            "deep_end.scrape", "deep_end.sink", "deep_end.rise", "deep_end.drag",
            "digger.dig", "digger.crack", "digger.scratch", "digger.breach", "digger.sink",
            "digger.clutch", "digger.drag", "digger.breath", "digger.lamp", "digger.crawl",
            "digger.rear",
            "drain.breath", "drain.gurgle", "drain.wade", "drain.pull", "drain.catch", "drain.notice",
            "drain.clang", "drain.pour",
            "dripper.drip", "dripper.trickle", "dripper.step", "dripper.creak", "dripper.sink",
            "dripper.rise", "dripper.bubble", "dripper.reach", "dripper.splash",
            "flyman.creak", "flyman.breath", "flyman.slide", "flyman.haul", "flyman.windup",
            "flyman.whoosh", "flyman.shove", "flyman.strain", "flyman.cut", "flyman.sandbag", "flyman.cue",
            "gallery_god.mutter", "gallery_god.step", "gallery_god.rustle", "gallery_god.peel",
            "gallery_god.creak", "gallery_god.wrench", "gallery_god.grunt", "gallery_god.breath",
            "gallery_god.release", "gallery_god.crash", "gallery_god.laugh", "gallery_god.whistle",
            "grandmother.needles", "grandmother.tap", "grandmother.creak", "grandmother.sit_down",
            "grandmother.sit_down_hard", "grandmother.rise", "grandmother.step", "grandmother.reach",
            "grandmother.there",
            "groundskeeper.snip", "groundskeeper.step", "groundskeeper.lantern", "groundskeeper.breath",
            "groundskeeper.notice", "groundskeeper.lunge", "groundskeeper.clip",
            "gut.breathe", "gut.pulse", "gut.surface", "gut.sink", "gut.open", "gut.bite", "gut.swallow",
            "gut.move",
            "hall_monitor.step", "hall_monitor.scribble", "hall_monitor.breath", "hall_monitor.tap",
            "hall_monitor.notice", "hall_monitor.whistle", "hall_monitor.whistle_short",
            "hall_monitor.catch", "hall_monitor.tear",
            "husk.step", "husk.push", "husk.settle", "husk.crackle", "husk.breath", "husk.rise",
            "husk.part", "husk.grab", "husk.catch", "husk.burn",
            "janitor.whistle", "janitor.notice", "janitor.squeak", "janitor.mop", "janitor.wring",
            "janitor.wet_step", "janitor.step", "janitor.tip", "janitor.slap", "janitor.snuff", "janitor.drip",
            "lamp_keeper.breath", "lamp_keeper.creak", "lamp_keeper.wade", "lamp_keeper.tend",
            "lamp_keeper.hum", "lamp_keeper.douse", "lamp_keeper.grab", "lamp_keeper.relight",
            "lamp_keeper.flinch", "lamp_keeper.notice",
            "leading_lady.sing", "leading_lady.breath", "leading_lady.final_note", "leading_lady.applause",
            "leading_lady.bow", "leading_lady.cutoff", "leading_lady.step_down", "leading_lady.step",
            "leading_lady.approach", "leading_lady.reach", "leading_lady.catch",
            "librarian.shush", "librarian.shush_hard", "librarian.stamp", "librarian.cart",
            "librarian.cart_fast", "librarian.catch", "librarian.breath", "librarian.step",
            "librarian.page", "librarian.tsk",
            "lifeguard.whistle", "lifeguard.whistle_long", "lifeguard.creak", "lifeguard.step",
            "lifeguard.dive", "lifeguard.swim", "lifeguard.surface", "lifeguard.grab", "lifeguard.breath",
            "lifeguard.shove",
            "listener.inhale", "listener.shriek", "listener.strike", "listener.step", "listener.hum",
            "listener.creak", "listener.hear", "listener.exhale",
            "lodger.step", "lodger.breath", "lodger.snuff", "lodger.grab", "lodger.match",
            "lodger.hum", "lodger.handle", "lodger.knock",
            "makeup_artist.flicker", "makeup_artist.dab", "makeup_artist.hum", "makeup_artist.glance",
            "makeup_artist.breath", "makeup_artist.step", "makeup_artist.brush", "makeup_artist.puff",
            "mascot.flicker", "mascot.out", "mascot.servo", "mascot.step", "mascot.jingle",
            "mascot.hug", "mascot.squeak", "mascot.tickets",
            "moth.wing", "moth.flutter", "moth.glass", "moth.shriek", "moth.dive", "moth.hit",
            "moth.snuff", "moth.skitter", "moth.breath", "moth.hurt", "moth.death",
            "mourner.step", "mourner.sob", "mourner.breath", "mourner.sting", "mourner.toll",
            "mourner.lay", "mourner.hymn",
            "neighbour.hello", "neighbour.shake", "neighbour.hose", "neighbour.laugh",
            "neighbour.whistle", "neighbour.step", "neighbour.drip",
            "next.tannoy", "next.called", "next.lost", "next.slide", "next.slam", "next.tear",
            "next.stamp", "next.bell", "next.breath", "next.step", "next.creak",
            "next.wall", "next.whisper", "next.punch",
            "night_nurse.squeak", "night_nurse.step", "night_nurse.breath", "night_nurse.keys",
            "night_nurse.click", "night_nurse.notice", "night_nurse.brake", "night_nurse.lunge",
            "night_nurse.hush", "night_nurse.unlock",
            "ossuary.click", "ossuary.scrape", "ossuary.whistle", "ossuary.notice", "ossuary.rattle",
            "ossuary.swing", "ossuary.collapse", "ossuary.gather", "ossuary.catch",
            "owner.grab", "owner.knock", "owner.press", "owner.reach", "owner.shift", "owner.blink",
            "owner.breath", "owner.giggle", "owner.withdraw", "owner.hum",
            "paperboy.bell", "paperboy.swish", "paperboy.chain", "paperboy.freewheel", "paperboy.rustle",
            "paperboy.throw", "paperboy.slap", "paperboy.brake", "paperboy.breath", "paperboy.hurt", "paperboy.death",
            "picker.creak", "picker.rustle", "picker.step", "picker.tap", "picker.breath", "picker.sack",
            "picker.ladder", "picker.hook_warn", "picker.hook", "picker.caught", "picker.notice",
            "placeholder.flicker", "placeholder.hum", "placeholder.reach", "placeholder.catch",
            "placeholder.settle", "placeholder.creak",
            "poppy_bride.hum", "poppy_bride.rustle", "poppy_bride.drag", "poppy_bride.breath",
            "poppy_bride.veil", "poppy_bride.reveal", "poppy_bride.embrace", "poppy_bride.scatter",
            "pram.cry", "pram.roll", "pram.creak", "pram.bell", "pram.hush", "pram.lunge",
            "pram.grab", "pram.drag", "pram.hurt", "pram.death",
            "prop_master.tick", "prop_master.tock", "prop_master.wind", "prop_master.step",
            "prop_master.creak", "prop_master.settle", "prop_master.reach", "prop_master.hook",
            "prop_master.caught", "prop_master.knock",
            "reflection.step", "reflection.ring", "reflection.breath", "reflection.tap", "reflection.strain",
            "reflection.crack", "reflection.step_out", "reflection.heal", "reflection.shift", "reflection.appear",
            "rocking_horse.rock", "rocking_horse.creak", "rocking_horse.stop", "rocking_horse.whinny",
            "rocking_horse.catch", "rocking_horse.giggle", "rocking_horse.bell",
            "room_service.knock", "room_service.call", "room_service.lift", "room_service.grab",
            "room_service.lid", "room_service.step", "room_service.rattle", "room_service.breath", "room_service.tap",
            "sandbag.creak", "sandbag.run", "sandbag.strain", "sandbag.twitch", "sandbag.release",
            "sandbag.thud", "sandbag.breathe", "sandbag.reel", "sandbag.sift",
            "silhouette.creak", "silhouette.paper", "silhouette.clamp", "silhouette.fold", "silhouette.step",
            "silhouette.lean", "silhouette.fall", "silhouette.gone", "silhouette.shadow",
            "snow_angel.crunch", "snow_angel.breath", "snow_angel.rise", "snow_angel.crack",
            "snow_angel.sweep", "snow_angel.reach", "snow_angel.close",
            "tenant.step", "tenant.breath", "tenant.creak", "tenant.turn", "tenant.door",
            "tenant.hum", "tenant.close", "tenant.reach_warn", "tenant.strike",
            "test_card.hum", "test_card.static", "test_card.tone", "test_card.swell", "test_card.surge",
            "test_card.arrive", "test_card.step", "test_card.reach", "test_card.click",
            "thresher.step", "thresher.rustle", "thresher.drag", "thresher.hone", "thresher.breath",
            "thresher.hum", "thresher.notice", "thresher.windup", "thresher.swing", "thresher.reap",
            "topiary.rustle", "topiary.snip", "topiary.creak", "topiary.reach", "topiary.catch",
            "topiary.breath", "topiary.settle",
            "trapper.hatch", "trapper.creak", "trapper.unfold", "trapper.slap", "trapper.drag",
            "trapper.breath", "trapper.tick", "trapper.notice", "trapper.grab", "trapper.recoil",
            "valve.breath", "valve.step", "valve.knock", "valve.seep", "valve.emerge", "valve.build",
            "valve.vent", "valve.sigh", "valve.grip", "valve.clang", "valve.relief", "valve.whistle",
            "vendor.melody", "vendor.bell", "vendor.wheels", "vendor.step", "vendor.lid", "vendor.hum",
            "vendor.sting", "vendor.crunch", "vendor.grab",
            "waxwork.drip", "waxwork.step", "waxwork.creak", "waxwork.reach", "waxwork.melt",
            "waxwork.recast", "waxwork.flame", "waxwork.dent", "waxwork.sigh",
            "extra.step", "extra.creak", "extra.walla", "extra.fold", "extra.catch", "extra.thud",
            "usher.step", "usher.hum", "usher.tick", "usher.creak", "usher.fix", "usher.catch",
            "stagehand.step", "stagehand.flat_creak", "stagehand.breath", "stagehand.cue",
            "stagehand.freeze", "stagehand.shove_warn", "stagehand.shove", "stagehand.vanish",
            "stagehand.flat_set", "stagehand.flat_strike",
            "audience.clap", "audience.rise", "audience.sit", "audience.hush", "audience.step",
            "audience.reach", "audience.grab", "audience.cough",
            "rigging.step", "rigging.skitter", "rigging.creak", "rigging.drop", "rigging.taut",
            "rigging.breath", "rigging.click", "rigging.haul", "rigging.sift",
            "wader.drip", "wader.bubble", "wader.sink", "wader.surface", "wader.wade", "wader.gurgle",
            "wader.grab", "wader.drag",
            "host.step", "host.rattle", "host.bag", "host.hum", "host.crash", "host.lunge",
            "effigy.rustle", "effigy.creak", "effigy.lift", "effigy.thud", "effigy.caught", "effigy.near",
            "reacher.tap", "reacher.breath", "reacher.creak", "reacher.slide", "reacher.step",
            "reacher.tense", "reacher.lash", "reacher.grab",
            "seeker.count", "seeker.ready", "seeker.giggle", "seeker.step", "seeker.breath",
            "seeker.rustle", "seeker.duck", "seeker.found", "seeker.shriek", "seeker.vanish", "seeker.guide"
    };

    static {
        // Runs once, when ModSounds is first initialized, which is no later than the first read of
        // SOUNDS to attach it to the bus, so every entry is queued before the register fires. It
        // has to stay below the field declarations, since static initializers run in source order
        // and SOUNDS, BY_NAME and NAMES would still be null if it came first. Ids must be unique
        // across the three loops and the hit sound, because BY_NAME.put keeps only the last
        // RegistryObject for a repeated key.
        for (String n : NAMES) {
            // The supplier holds on to n and only runs when the registry fires. Because each loop
            // pass has its own n, every event gets its own id, for example "taltanex.step" turns
            // into the resource id built by Taltanex.id("taltanex.step").
            BY_NAME.put(n, SOUNDS.register(n, () -> SoundEvent.m_262824_(Taltanex.id(n))));
        }
        // One "<creature>.jumpscare" sound per creature.
        for (String id : new String[]{
                "taltanex", "yesterday", "surveyor", "stand_in", "recorder", "wick", "visitor",
                "traveler", "infill", "drench", "draft", "extra", "usher", "stagehand", "audience",
                "rigging", "wader", "host", "effigy", "reacher", "seeker",
                "critic", "mourner", "tenant", "choir", "moth", "digger", "bellman", "pram", "silhouette",
                "listener", "next", "trapper", "topiary", "lodger", "drain", "lifeguard",
                "conductor", "bellhop", "neighbour", "thresher", "charcoal", "librarian", "placeholder",
                "flyman", "gut", "night_nurse", "reflection", "dance_captain", "rocking_horse", "husk",
                "prop_master",
                "birch_woman", "deep_end", "banister", "janitor", "vendor", "poppy_bride", "ossuary",
                "dripper", "sandbag", "room_service", "hall_monitor", "leading_lady", "lamp_keeper", "test_card",
                "grandmother", "groundskeeper", "butcher", "climber", "snow_angel", "waxwork", "makeup_artist",
                "gallery_god", "mascot", "owner", "concierge", "picker", "valve", "paperboy", "auteur"
        }) {
            // Built fresh in each pass so the lambda below captures that pass's value; for the id
            // "wick" the registry path and the map key are both "wick.jumpscare". This list is
            // separate from NAMES, so a creature only gets a jumpscare sound if its prefix is
            // listed here too, written exactly as in its NAMES entries so both kinds of sound
            // share one group.
            String n = id + ".jumpscare";
            // Same pattern as the NAMES loop: the map key and the registered path come from the
            // same n, so get("wick.jumpscare") returns the entry registered here once the register
            // has fired.
            BY_NAME.put(n, SOUNDS.register(n, () -> SoundEvent.m_262824_(Taltanex.id(n))));
        }
        // A single sound shared by all creatures rather than one per creature. The id string
        // appears three times on this line: as the map key, the registry path and the argument to
        // Taltanex.id. All three must stay identical, otherwise get would hand back a sound under
        // a name that differs from its registered id.
        BY_NAME.put("jumpscare.hit", SOUNDS.register("jumpscare.hit", () -> SoundEvent.m_262824_(Taltanex.id("jumpscare.hit"))));
        // One music track per set id.
        for (String id : Sets.ids()) {
            // Sets.ids() is read only here, during class initialization, so a set becomes a music
            // sound only if its id is known at that moment; a set id X yields the key and path
            // "set.music.X". The "set.music." prefix keeps these keys apart from the "set.*"
            // effect sounds in NAMES, none of which start with "set.music.". An empty result from
            // Sets.ids() simply registers no music tracks.
            String n = "set.music." + id;
            // Each set id gets its own RegistryObject; callers look a track up with
            // get("set.music." + id), building the same string this loop built.
            BY_NAME.put(n, SOUNDS.register(n, () -> SoundEvent.m_262824_(Taltanex.id(n))));
        }
    }

    /** The registered SoundEvent for a sound id ("taltanex.step"); throws on an unknown id. */
    public static net.minecraft.sounds.SoundEvent get(String name) {
        // A plain map lookup by the full id without the namespace, so "taltanex:taltanex.step"
        // would not be found while "taltanex.step" is. The map is filled only by the static
        // initializer, which has completed before any caller can reach this method, and nothing
        // adds to it afterwards.
        RegistryObject<net.minecraft.sounds.SoundEvent> ro = BY_NAME.get(name);
        // An unknown name fails at once, with the name in the message, instead of handing a null
        // back to the caller. This covers misspellings as well as set music ids for sets that
        // Sets.ids() did not return during initialization.
        if (ro == null) throw new IllegalArgumentException("unknown sound " + name);
        // Resolves the deferred entry to the created SoundEvent. For a known name this only has a
        // value once the register has fired, so calls made earlier, for instance from another
        // class's static initializer, reach the RegistryObject before it holds anything.
        return ro.get();
    }

    /**
     * Private and empty: the class only carries static registrations and lookups and is never
     * instantiated.
     */
    private ModSounds() {}
}
