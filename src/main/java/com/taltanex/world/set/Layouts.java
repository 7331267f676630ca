/*
 * Maps layout names to a factory and a flag, filled once by the static block and open to more
 * entries through reg. bare looks a name up and applies its factory to a spec, falling back to the
 * plane entry. level and exists query the same map without that fallback. forDistrict derives a
 * child spec for one district kind, which a caller can then hand to bare with that kind as the
 * name.
 */
package com.taltanex.world.set;

import com.taltanex.world.set.layout.ArcadeHallsLayout;
import com.taltanex.world.set.layout.AtticLayout;
import com.taltanex.world.set.layout.AuditoriumRowsLayout;
import com.taltanex.world.set.layout.BallroomLayout;
import com.taltanex.world.set.layout.BoilerRoomLayout;
import com.taltanex.world.set.layout.CaveLayout;
import com.taltanex.world.set.layout.ColdStorageLayout;
import com.taltanex.world.set.layout.CornRowsLayout;
import com.taltanex.world.set.layout.CorridorLayout;
import com.taltanex.world.set.layout.CryptLayout;
import com.taltanex.world.set.layout.CubiclesLayout;
import com.taltanex.world.set.layout.CulDeSacLayout;
import com.taltanex.world.set.layout.CurtainMazeLayout;
import com.taltanex.world.set.layout.DeepEndLayout;
import com.taltanex.world.set.layout.DiningRoomsLayout;
import com.taltanex.world.set.layout.DollhouseRoomsLayout;
import com.taltanex.world.set.layout.ElevatorLobbyLayout;
import com.taltanex.world.set.layout.FieldLayout;
import com.taltanex.world.set.layout.FloodStreetLayout;
import com.taltanex.world.set.layout.FloodedLayout;
import com.taltanex.world.set.layout.FlyLinesLayout;
import com.taltanex.world.set.layout.ForestLayout;
import com.taltanex.world.set.layout.GlasshouseLayout;
import com.taltanex.world.set.layout.GreenRoomLayout;
import com.taltanex.world.set.layout.GreyTerracesLayout;
import com.taltanex.world.set.layout.GrottoLayout;
import com.taltanex.world.set.layout.HotelFloorsLayout;
import com.taltanex.world.set.layout.HouseLayout;
import com.taltanex.world.set.layout.LampMarshLayout;
import com.taltanex.world.set.layout.LobbyLayout;
import com.taltanex.world.set.layout.LongHallLayout;
import com.taltanex.world.set.layout.MazeLayout;
import com.taltanex.world.set.layout.MirrorRoomsLayout;
import com.taltanex.world.set.layout.MotelRoomsLayout;
import com.taltanex.world.set.layout.NightGardenLayout;
import com.taltanex.world.set.layout.NurseryRoomsLayout;
import com.taltanex.world.set.layout.OfficeLayout;
import com.taltanex.world.set.layout.OrchardRowsLayout;
import com.taltanex.world.set.layout.OssuaryLayout;
import com.taltanex.world.set.layout.PipeworkLayout;
import com.taltanex.world.set.layout.PlaneLayout;
import com.taltanex.world.set.layout.PoolLayout;
import com.taltanex.world.set.layout.PropWarehouseLayout;
import com.taltanex.world.set.layout.RedFieldLayout;
import com.taltanex.world.set.layout.SchoolLayout;
import com.taltanex.world.set.layout.SewerLayout;
import com.taltanex.world.set.layout.SnowFieldLayout;
import com.taltanex.world.set.layout.StacksLayout;
import com.taltanex.world.set.layout.StairwellsLayout;
import com.taltanex.world.set.layout.StandingStonesLayout;
import com.taltanex.world.set.layout.StaticGridLayout;
import com.taltanex.world.set.layout.SuburbLayout;
import com.taltanex.world.set.layout.TheGodsLayout;
import com.taltanex.world.set.layout.TheaterLayout;
import com.taltanex.world.set.layout.TopiaryGardenLayout;
import com.taltanex.world.set.layout.TrapRoomLayout;
import com.taltanex.world.set.layout.WaitingRowsLayout;
import com.taltanex.world.set.layout.WalkwayLayout;
import com.taltanex.world.set.layout.WarrenLayout;
import com.taltanex.world.set.layout.WaxHallsLayout;
import com.taltanex.world.set.layout.WhiteWoodLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The layout registry: every layout by name, with its factory and its {@code level} flag. Unknown names
 * fall back to {@code plane}.
 */
public final class Layouts {
    /** A registered layout: its name, how to build it from a spec, and its {@code level} flag. */
    public record Entry(String name, Function<SetSpec, Layout> make, boolean level) {}
    /**
     * Insertion order is kept, so names() lists layouts in the order of the static block;
     * registering a name that is already present replaces its entry but keeps its original
     * position.
     */
    private static final Map<String, Entry> ALL = new LinkedHashMap<>();

    static {
        // The third argument is the level flag; only pools, walkways, theater, caves, deep_end,
        // grey_terraces and the_gods register false. The plane entry must stay registered, because
        // bare falls back to it for every unknown name.
        reg("maze", MazeLayout::new, true);
        reg("house", HouseLayout::new, true);
        reg("office", OfficeLayout::new, true);
        reg("corridors", CorridorLayout::new, true);
        reg("long_hall", LongHallLayout::new, true);
        reg("pools", PoolLayout::new, false);
        reg("walkways", WalkwayLayout::new, false);
        reg("field", FieldLayout::new, true);
        reg("forest", ForestLayout::new, true);
        reg("suburb", SuburbLayout::new, true);
        reg("theater", TheaterLayout::new, false);
        reg("caves", CaveLayout::new, false);
        reg("stacks", StacksLayout::new, true);
        reg("flooded", FloodedLayout::new, true);
        reg("plane", PlaneLayout::new, true);
        reg("arcade_halls", ArcadeHallsLayout::new, true);
        reg("attic", AtticLayout::new, true);
        reg("auditorium_rows", AuditoriumRowsLayout::new, true);
        reg("ballroom", BallroomLayout::new, true);
        reg("boiler_room", BoilerRoomLayout::new, true);
        reg("cold_storage", ColdStorageLayout::new, true);
        reg("corn_rows", CornRowsLayout::new, true);
        reg("crypt", CryptLayout::new, true);
        reg("cubicles", CubiclesLayout::new, true);
        reg("cul_de_sac", CulDeSacLayout::new, true);
        reg("curtain_maze", CurtainMazeLayout::new, true);
        reg("deep_end", DeepEndLayout::new, false);
        reg("dining_rooms", DiningRoomsLayout::new, true);
        reg("dollhouse_rooms", DollhouseRoomsLayout::new, true);
        reg("elevator_lobby", ElevatorLobbyLayout::new, true);
        reg("flood_street", FloodStreetLayout::new, true);
        reg("fly_lines", FlyLinesLayout::new, true);
        reg("glasshouse", GlasshouseLayout::new, true);
        reg("green_room", GreenRoomLayout::new, true);
        reg("grey_terraces", GreyTerracesLayout::new, false);
        reg("grotto", GrottoLayout::new, true);
        reg("hotel_floors", HotelFloorsLayout::new, true);
        reg("lamp_marsh", LampMarshLayout::new, true);
        reg("lobby", LobbyLayout::new, true);
        reg("mirror_rooms", MirrorRoomsLayout::new, true);
        reg("motel_rooms", MotelRoomsLayout::new, true);
        reg("night_garden", NightGardenLayout::new, true);
        reg("nursery_rooms", NurseryRoomsLayout::new, true);
        reg("orchard_rows", OrchardRowsLayout::new, true);
        reg("ossuary", OssuaryLayout::new, true);
        reg("pipework", PipeworkLayout::new, true);
        reg("prop_warehouse", PropWarehouseLayout::new, true);
        reg("red_field", RedFieldLayout::new, true);
        reg("school", SchoolLayout::new, true);
        reg("sewer", SewerLayout::new, true);
        reg("snow_field", SnowFieldLayout::new, true);
        reg("stairwells", StairwellsLayout::new, true);
        reg("standing_stones", StandingStonesLayout::new, true);
        reg("static_grid", StaticGridLayout::new, true);
        reg("the_gods", TheGodsLayout::new, false);
        reg("topiary_garden", TopiaryGardenLayout::new, true);
        reg("trap_room", TrapRoomLayout::new, true);
        reg("waiting_rows", WaitingRowsLayout::new, true);
        reg("warren", WarrenLayout::new, true);
        reg("wax_halls", WaxHallsLayout::new, true);
        reg("white_wood", WhiteWoodLayout::new, true);
    }

    private Layouts() {}

    /**
     * Being public, this can add layouts after class load or replace a built-in one of the same
     * name.
     */
    public static void reg(String name, Function<SetSpec, Layout> make, boolean level) {
        ALL.put(name, new Entry(name, make, level));
    }

    public static Layout bare(String name, SetSpec spec) {
        Entry e = ALL.get(name);
        // Each call applies the factory again, and these constructor references build a new Layout
        // every time. If neither the name nor plane is registered, the lookup yields null and this
        // line throws NullPointerException.
        return (e != null ? e : ALL.get("plane")).make().apply(spec);
    }

    /** The {@code level} flag of the named layout; false for unknown names. */
    public static boolean level(String name) {
        Entry e = ALL.get(name);
        // Unlike bare there is no plane fallback here, so an unknown name answers false even
        // though bare would build a plane layout, whose flag is true.
        return e != null && e.level();
    }

    public static boolean exists(String name) {
        // Lets a caller tell whether bare will build the named layout or silently substitute
        // plane.
        return ALL.containsKey(name);
    }

    public static List<String> names() {
        // A fresh copy, so editing the returned list does not change the registry.
        return new ArrayList<>(ALL.keySet());
    }

    /** The sub-spec for one district: same id and palette, the district's own kind. The {@code index} and
     *  {@code residents} params carry over, params prefixed with the kind pass through without the prefix,
     *  and the salt is derived from the parent's salt and the kind. */
    static SetSpec forDistrict(SetSpec spec, String kind) {
        // Only index, residents, the kind-prefixed params and salt reach the child; every other
        // parent param is dropped.
        Map<String, String> p = new HashMap<>();
        for (String k : new String[]{"index", "residents"}) {
            if (spec.params().containsKey(k)) p.put(k, spec.params().get(k));
        }
        // Params written as "<kind>.<key>" reach this district as "<key>".
        String prefix = kind + ".";
        // This runs after the carry-over, so a prefixed key wins: with kind maze, a parent holding
        // index=2 and maze.index=7 gives the child index=7. A prefixed salt key is overwritten on
        // the next line.
        spec.params().forEach((key, v) -> { if (key.startsWith(prefix)) p.put(key.substring(prefix.length()), v); });
        // With parent salt 5 and kind maze this is 155 plus "maze".hashCode(); String.hashCode is
        // fixed by the Java spec, so the result is repeatable, and long overflow just wraps. Two
        // districts of the same kind under one parent get the same salt.
        p.put("salt", Long.toString(spec.salt() * 31L + kind.hashCode()));   // this district's own generation
        return new SetSpec(spec.id(), kind, p, spec.palette());
    }
}
