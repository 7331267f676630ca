package com.taltanex.world.hub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.taltanex.Taltanex;
import com.taltanex.core.ModBlocks;
import com.taltanex.lore.Lore;
import com.taltanex.world.set.Hash;
import com.taltanex.world.set.Layouts;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.Sets;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jetbrains.annotations.Nullable;

/**
 * A landmark is one vignette drawn around a backlot site's door, chosen by the archetype of the
 * site's Set and built from that Set's palette.
 */
public final class Landmarks {

    private Landmarks() {}

    /** Built landmarks by site; the key also records whether lore is enabled. */
    private static final Map<Long, Plan.Built> BUILT = new ConcurrentHashMap<>();

    /** Every Set document's {@code generator.spec}, keyed by id. Read once. */
    private static volatile Map<String, SetSpec> specs;

    public static @Nullable SetSpec spec(String id) {
        Map<String, SetSpec> m = specs;
        // Double-checked lazy load. The field is volatile so that a thread reading a non-null map
        // sees it fully built. The load runs at most once per class load, and the map is never
        // written again afterwards.
        if (m == null) synchronized (Landmarks.class) {
            if (specs == null) specs = load();
            m = specs;
        }
        return m.get(id);
    }

    private static Map<String, SetSpec> load() {
        Map<String, SetSpec> m = new HashMap<>();
        for (String id : Sets.ids()) {
            try (InputStream in = Landmarks.class
                    .getResourceAsStream("/data/taltanex/dimension/set_" + id + ".json")) {
                // A Set id with no bundled document is skipped silently, so spec() returns null
                // for it and the site is drawn as the default plane.
                if (in == null) continue;
                JsonObject root = JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A spec that fails the codec is dropped without a log; only an exception (missing
                // "generator", JSON that is not an object, an IO error) gets logged. Either way
                // the Set falls back to null.
                SetSpec.CODEC.parse(JsonOps.INSTANCE,
                                root.getAsJsonObject("generator").get("spec"))
                        .result().ifPresent(s -> m.put(id, s));
            } catch (Exception e) {
                Taltanex.LOGGER.error("Backlot: cannot read the Set {}", id, e);
            }
        }
        return m;
    }

    /** The archetype a lot is made from, or {@code plane} when there is no spec. */
    public static String kind(Backlot.Site s) {
        SetSpec spec = s.set() == null ? null : spec(s.set());
        return spec == null ? "plane" : spec.archetype();
    }

    /** Drops every built landmark. */
    public static void forget() { BUILT.clear(); }

    /** The landmark of one site, or null if the site has no Set. Depends only on seed and site. */
    public static @Nullable Plan.Built get(long seed, Backlot.Site s) {
        if (s.set() == null) return null;
        // Lore on and lore off hash to different keys (salt 77 or 78), so changing the lore
        // density later never reuses a landmark built under the other setting.
        long key = Hash.mix(seed, s.ci(), s.cj(), Lore.density() > 0 ? 77 : 78);
        Plan.Built b = BUILT.get(key);
        if (b != null) return b;
        // A crude bound on memory: past 2048 entries the whole cache is dropped, not trimmed. A
        // landmark depends only on seed and site, so anything dropped is simply drawn again the
        // same way.
        if (BUILT.size() > 2048) BUILT.clear();
        // Two threads that miss together may both draw and put. That is harmless because draw is
        // deterministic for a given seed and site, so the later put stores an equal plan.
        b = draw(seed, s);
        BUILT.put(key, b);
        return b;
    }

    /** The nearest site, if {@code pos} is in the two blocks of its door; otherwise null. */
    public static @Nullable Backlot.Site doorAt(long seed, BlockPos pos) {
        Backlot.Site s = Backlot.nearest(seed, pos.m_123341_(), pos.m_123343_());
        Plan.Built b = s == null ? null : get(seed, s);
        if (b == null) return null;
        BlockPos d = b.door();
        return d.m_123341_() == pos.m_123341_() && d.m_123343_() == pos.m_123343_()
                && (pos.m_123342_() == d.m_123342_() || pos.m_123342_() == d.m_123342_() + 1) ? s : null;
    }

    /** Where this site's door is, or the site's centre if it has no landmark. */
    public static BlockPos doorOf(long seed, Backlot.Site s) {
        Plan.Built b = get(seed, s);
        return b == null ? s.centre() : b.door();
    }

    // ── One table per archetype ──────────────────────────────────────────────

    private static Plan.Built draw(long seed, Backlot.Site site) {
        SetSpec spec = spec(site.set());
        Plan plan = new Plan();
        // Pal and Stagecraft are seeded from the same hash (salt 5), so their noise agrees for a
        // given site. Changing the salt here reshuffles every existing landmark's random details.
        Pal pal = new Pal(spec, Hash.mix(seed, site.ci(), site.cj(), 5));
        Stagecraft craft = new Stagecraft(plan, spec, Hash.mix(seed, site.ci(), site.cj(), 5));
        // Set ids starting with "@" always go to MarginLandmarks, even if a spec exists. Otherwise
        // the layout gets the first chance to draw, and the archetype table below runs only if it
        // declines by returning false, or if there is no spec.
        if (site.set().startsWith("@")) MarginLandmarks.draw(craft, site.set());
        else if (spec == null || !Layouts.bare(spec.archetype(), spec).landmark(craft)) {
            // When spec is null the switch has to be given "plane" explicitly, because
            // spec.archetype() would throw. "plane" has no case, so it falls to the plinth.
            switch (spec == null ? "plane" : spec.archetype()) {
            case "maze"      -> hedge(plan, pal);
            case "pools"     -> poolHouse(plan, pal, site.set());
            case "theater"   -> theatre(plan, pal);
            case "suburb"    -> houseFront(plan, pal);
            case "office"    -> reception(plan, pal);
            case "stacks"    -> kiosk(plan, pal);
            case "caves"     -> mound(plan, pal);
            case "field"     -> fieldGate(plan, pal);
            case "forest"    -> deadRing(plan, pal);
            case "walkways"  -> scaffold(plan, pal);
            case "corridors" -> doorway(plan, pal);
            case "long_hall" -> shed(plan, pal);
            case "house"     -> fragment(plan, pal);
            case "flooded"   -> sunkenStair(plan, pal);
            default          -> plinth(plan, pal);
            }
        }
        // The spike mark, in the floor under the block in front of the door, if that floor is full.
        int fa = plan.doorA, fy = plan.doorY - 1, fb = plan.doorB + 1;
        BlockState under = plan.get(fa, fy, fb);
        // Only a full-collision floor block is replaced. Air, water or carpet under the step is
        // left alone, so the mark never floats or punches a hole.
        if (under.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_))
            plan.put(fa, fy, fb, ModBlocks.SPIKE_MARK.get().m_49966_());
        // One wooden step to one side of the door, on the first free spot further out.
        int side = Hash.unit(seed, site.ci(), site.cj(), 15) < 0.5 ? 1 : -1;
        // Probes b = fb+8 through fb+14, three blocks to the chosen side, and takes the first spot
        // whose layers -1, 0 and 1 are all empty. If none is free, no step is placed.
        for (int cb = fb + 8; cb <= fb + 14; cb++) {
            int ca = fa + 3 * side;
            if (plan.has(ca, 0, cb) || plan.has(ca, 1, cb) || plan.has(ca, -1, cb)) continue;
            plan.put(ca, 0, cb, stairs(block("minecraft:spruce_planks"), Direction.SOUTH,
                    block("minecraft:spruce_stairs")));
            break;
        }
        // Runs after the step so the lore paper treats the step as an obstacle. It also runs
        // before build, so it is part of the cached plan, which is why lore state is part of the
        // cache key.
        programme(plan, site.set(), side);
        return plan.build(site);
    }

    /** Places the Set's programme, or a lore document picked for it, on free ground near the door. */
    private static void programme(Plan plan, String set, int side) {
        if (Lore.density() <= 0) return;
        Lore.Doc doc = Lore.programme(set);
        if (doc == null) doc = Lore.pick(
                Lore.buildingScope(set), Hash.mix(set.hashCode(), 0, 0, 16));
        if (doc == null) return;
        int[] e = plan.extent();
        // Searches outward, from 3 to 9 blocks sideways, trying rows just in front of the door
        // first, then the door row, then further out. The first fit wins. The bounds check keeps
        // the paper within two blocks of the plan's extent.
        for (int off = 3; off <= 9; off++) {
            for (int db : new int[]{1, 2, 0, 3, 4, 5, 6}) {
                for (int s : new int[]{side, -side}) {  // the door's side first, then the other
                    int la = plan.doorA + s * off, lb = plan.doorB + db;
                    if (la < e[0] - 2 || la > e[1] + 2 || lb < e[2] - 2 || lb > e[3] + 2) continue;
                    // The cell toward the door must also be clear, so the paper, which faces back
                    // toward the door, has open space in front of it. Example: with s = 1 at la =
                    // 5, column 4 is checked too, and the paper faces WEST.
                    if (!lawn(plan, la, lb) || !lawn(plan, la - s, lb)) continue;
                    plan.paper(la, 0, lb, s > 0 ? Direction.WEST : Direction.EAST, doc.id());
                    return;
                }
            }
        }
    }

    private static boolean lawn(Plan plan, int a, int b) {
        // Free means nothing planned from the floor layer (-1) up to y = 2, so the spot is a bare
        // patch of ground with headroom.
        return !plan.has(a, 0, b) && !plan.has(a, 1, b) && !plan.has(a, -1, b) && !plan.has(a, 2, b);
    }

    // ── Palette reads ────────────────────────────────────────────────────────
    //
    // Materials come from the Set the site was drawn from.

    /** The Set's blocks for each role in this landmark, plus a per-site noise. */
    private static final class Pal {
        final SetSpec spec;
        final long h;
        Pal(@Nullable SetSpec spec, long h) { this.spec = spec; this.h = h; }

        /** The Set's block for a role, {@code def} if it did not name one. Not checked. */
        BlockState raw(String role, BlockState def) { return spec == null ? def : spec.block(role, def); }

        /** The Set's block if it is a full block that neither falls nor has a block entity, else {@code def}. */
        BlockState solid(String role, BlockState def) {
            BlockState s = raw(role, def);
            // Blocks with block entities are excluded because a plan only stores states. Falling
            // blocks are excluded so walls and ceilings cannot collapse once placed. Any rejection
            // returns def unchanged, not a leafy version of it.
            return full(s) && !(s.m_60734_() instanceof FallingBlock)
                    && !s.m_155947_() ? leafy(s) : def;
        }

        /** Like {@link #solid}, but falling blocks are allowed. */
        BlockState ground(String role, BlockState def) {
            BlockState s = raw(role, def);
            // Floors may be sand or gravel: resting on the ground, they have nothing to fall into.
            return full(s) && !s.m_155947_() ? leafy(s) : def;
        }

        double unit(int a, int b, int c) { return Hash.unit(h, a, b, c); }
    }

    /** A non-air block without fluid and with a full collision shape. */
    static boolean full(BlockState s) {
        // Collision is tested against an empty world at the origin, so blocks whose shape depends
        // on neighbours are judged in isolation.
        return !s.m_60795_() && s.m_60819_().m_76178_()
                && s.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    /** Leaves are made persistent so they do not decay. */
    private static BlockState leafy(BlockState s) {
        return s.m_61138_(LeavesBlock.f_54419_)
                ? s.m_61124_(LeavesBlock.f_54419_, true) : s;
    }

    private static BlockState block(String id) {
        return BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id)).m_49966_();
    }

    private static @Nullable Block find(String ns, String path) {
        ResourceLocation id = ResourceLocation.m_214293_(ns, path);
        return id == null ? null : BuiltInRegistries.f_256975_.m_6612_(id).orElse(null);
    }

    /** The {@code shape} block of a material, by name: oak_planks → oak_stairs, dark_oak_log →
     *  dark_oak_fence, red_wool → red_carpet. Null if there is no such block. */
    private static @Nullable Block shaped(BlockState base, String shape) {
        var id = BuiltInRegistries.f_256975_.m_7981_(base.m_60734_());
        // Only "stripped_" is removed, so a stripped log maps to the plain material's shapes, for
        // example stripped_oak_log to oak_fence.
        String tall = id.m_135815_().replace("stripped_", "");
        // Tried in order, and the first existing block wins. Example: stone_bricks gives
        // stone_brick_stairs, and red_wool with "carpet" gives red_carpet. The last try simply
        // appends the shape, as in stone to stone_stairs.
        String[] tries = {
            tall.replace("_planks", "_" + shape),
            tall.replace("_log", "_" + shape),
            tall.replace("_wood", "_" + shape),
            tall.replace("_stem", "_" + shape),
            tall.replace("_bricks", "_brick_" + shape),
            tall.replace("_tiles", "_tile_" + shape),
            tall.replace("_block", "_" + shape),
            tall.replace("_wool", "_" + shape),
            tall.replace("_fence", "_" + shape),
            tall + "_" + shape,
        };
        for (String t : tries) {
            // Skips a try the replace did not change, because that would look up the base itself.
            if (t.equals(id.m_135815_())) continue;
            Block b = find(id.m_135827_(), t);
            // A modded material also tries vanilla under the same path. The result may therefore
            // be a minecraft block of a similar name.
            if (b == null && !id.m_135827_().equals("minecraft")) b = find("minecraft", t);
            if (b != null && b != base.m_60734_()) return b;
        }
        return null;
    }

    /** A bottom-half stair of {@code base}'s material facing {@code facing}, or {@code def}. */
    private static BlockState stairs(BlockState base, Direction facing, BlockState def) {
        // A stair base is reused as is, so only its facing and half are set.
        Block s = base.m_60734_() instanceof StairBlock ? base.m_60734_() : shaped(base, "stairs");
        BlockState st = s instanceof StairBlock ? s.m_49966_() : def;
        // def may not be a stair (callers pass a full block such as r or tr). Then it is returned
        // with no properties set.
        return st.m_61138_(StairBlock.f_56841_)
                ? st.m_61124_(StairBlock.f_56841_, facing).m_61124_(StairBlock.f_56842_, Half.BOTTOM) : st;
    }

    /** A slab of {@code base}'s material, top or bottom, or {@code def}. */
    private static BlockState slab(BlockState base, boolean top, BlockState def) {
        Block s = shaped(base, "slab");
        BlockState st = s instanceof SlabBlock ? s.m_49966_() : def;
        return st.m_61138_(SlabBlock.f_56353_)
                ? st.m_61124_(SlabBlock.f_56353_, top ? SlabType.TOP : SlabType.BOTTOM) : st;
    }

    /** {@code base} if it is a fence, else the fence of its material, or {@code def}. */
    private static BlockState fence(BlockState base, BlockState def) {
        if (base.m_60734_() instanceof FenceBlock) return base.m_60734_().m_49966_();
        Block s = shaped(base, "fence");
        return s instanceof FenceBlock ? s.m_49966_() : def;
    }

    private static BlockState log(BlockState base, Direction.Axis axis) {
        return base.m_61138_(RotatedPillarBlock.f_55923_) ? base.m_61124_(RotatedPillarBlock.f_55923_, axis) : base;
    }

    private static BlockState facing(BlockState s, Direction d) {
        if (s.m_61138_(HorizontalDirectionalBlock.f_54117_)) return s.m_61124_(HorizontalDirectionalBlock.f_54117_, d);
        return s;
    }

    private static boolean isLantern(BlockState s) { return s.m_60734_() instanceof LanternBlock; }

    /** The Set's light as a hanging lantern, or a plain lantern if the Set's light is not one. */
    private static BlockState hanging(Pal pal) {
        BlockState l = pal.raw("light", Blocks.f_50681_.m_49966_());
        if (!isLantern(l)) l = Blocks.f_50681_.m_49966_();
        // Hanging is set true and waterlogged set false, so a lantern placed under water in a plan
        // does not carry water.
        return l.m_61124_(LanternBlock.f_153459_, true).m_61124_(LanternBlock.f_153460_, false);
    }

    private static BlockState standing(Pal pal) {
        return hanging(pal).m_61124_(LanternBlock.f_153459_, false);
    }

    /** The Set's light as a full block, lit if it is a redstone lamp; null if it is not one. */
    private static @Nullable BlockState lampBlock(Pal pal) {
        BlockState l = pal.raw("light", Blocks.f_50016_.m_49966_());
        // Block-entity lights are refused because a plan holds bare states. A null result makes
        // callers skip the lamp or use a lantern instead.
        if (!full(l) || l.m_155947_()) return null;
        if (l.m_61138_(RedstoneLampBlock.f_55654_)) l = l.m_61124_(RedstoneLampBlock.f_55654_, true);
        return l;
    }

    /** Places a two-high door facing {@code f} with the given hinge; nothing if {@code d} is not a door. */
    private static void door(Plan plan, int a, int y, int b, BlockState d, Direction f, boolean right) {
        if (!(d.m_60734_() instanceof DoorBlock)) return;
        BlockState s = d.m_61124_(DoorBlock.f_52726_, f)
                .m_61124_(DoorBlock.f_52728_, right ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
        plan.put(a, y, b, s.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        plan.put(a, y + 1, b, s.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
    }

    // ── The hedge ────────────────────────────────────────────────────────────

    private static void hedge(Plan plan, Pal pal) {
        BlockState w = pal.solid("wall", block("minecraft:dark_oak_leaves")
                .m_61124_(LeavesBlock.f_54419_, true));
        BlockState f = pal.ground("floor", block("minecraft:gravel"));
        BlockState f2 = pal.ground("floor2", f);

        // The entrance arch.
        plan.fill(-6, 0, -1, 6,  3, 0, w);     // shoulders
        plan.fill(-3, 4, -1, 3,  4, 1, w);
        plan.fill(-1, 5, -1, 1,  5, 1, w);     // the crown
        plan.fill(-2, 0, 1, -2,  3, 1, w);     // jambs
        plan.fill( 2, 0, 1,  2,  3, 1, w);
        plan.fill(-2, 3, 1,  2,  3, 1, w);     // lintel
        // plan.door marks where the site's door goes. doorAt and doorOf read that position from
        // the built plan, so each table must call it exactly once.
        plan.door(0, 0, 0);

        // The maze behind the arch, gravel under foot.
        plan.fill(-6, 0, -2, -6, 2, -9, w);
        plan.fill(6, 0, -2, 6, 2, -9, w);
        plan.fill(-6, 0, -9, -2, 2, -9, w);
        plan.fill(2, 0, -9, 6, 2, -9, w);
        plan.fill(-3, 0, -5, 3, 2, -5, w);    // an interior wall
        plan.fill(-5, -1, -8, 5, -1, -2, f);
        for (int b = 1; b <= 12; b++)
            for (int a = -1; a <= 1; a++) plan.put(a, -1, b, pal.unit(a, b, 1) < 0.25 ? f2 : f);

        // Two topiary pieces, one each side of the path.
        for (int s = -1; s <= 1; s += 2) {
            int a = 4 * s, b = 4;
            plan.put(a, 0, b, w);
            plan.fill(a - 1, 1, b, a + 1, 1, b, w);
            plan.fill(a, 1, b - 1, a, 1, b + 1, w);
            plan.fill(a - 1, 2, b - 1, a + 1, 2, b + 1, w);
            plan.fill(a - 1, 3, b, a + 1, 3, b, w);
            plan.fill(a, 3, b - 1, a, 3, b + 1, w);
            plan.put(a, 4, b, w);
            plan.put(a, -1, b, f);
        }

        // Lantern posts either side of the arch.
        for (int s = -1; s <= 1; s += 2) {
            plan.fill(2 * s, 0, 3, 2 * s, 1, 3, block("minecraft:dark_oak_fence"));
            plan.put(2 * s, 2, 3, standing(pal));
        }
    }

    // ── The pool house ───────────────────────────────────────────────────────

    private static void poolHouse(Plan plan, Pal pal, String id) {
        BlockState t = pal.solid("wall", ModBlocks.POOL_TILE.get().m_49966_());
        BlockState fl = pal.ground("floor", t);
        BlockState c = pal.solid("ceiling", block("minecraft:white_concrete"));
        BlockState pil = pal.solid("pillar", t);
        // Chosen by the substring in the Set id, not by any field of the spec.
        boolean dry = id.contains("drained");       // drained Sets get an empty pool

        // The front, the door in the middle, a window each side.
        plan.fill(-5, 0, -7, 5,  3, 0, t);
        plan.clear(-4, 0, -6, 4,  2, -1);
        plan.fill(-4, -1, -6, 4,  -1, -1, fl);
        plan.fill(-6, 4, -8, 6,  4, 1, c);
        for (int a : new int[]{-5, 5}) for (int b : new int[]{0, -7}) plan.fill(a, 0, b, a, 3, b, pil);
        BlockState pane = block("minecraft:glass_pane");
        plan.fill(-3, 1, 0, -2, 2, 0, pane);
        plan.fill( 2, 1, 0,  3, 2, 0, pane);

        BlockState lamp = lampBlock(pal);
        if (lamp != null) {
            plan.put(-5, 3, 1, lamp);
            plan.put(5, 3, 1, lamp);
        }
        plan.door(0, 0, 0);

        // The walk out front, and the pool beside it with a ladder.
        plan.fill(-1, -1, 1, 1, -1, 10, fl);
        BlockState carpet = pal.raw("carpet", Blocks.f_50016_.m_49966_());
        if (!carpet.m_60795_()) plan.fill(0, 0, 2, 0, 0, 10, carpet);

        plan.fill(2, -4, 2, 9, -1, 10, t);                                      // the pool shell
        plan.fill(3, -3, 3, 8, -1, 9, dry ? Blocks.f_50016_.m_49966_()
                                          : Blocks.f_49990_.m_49966_());        // water, or air when drained
        var ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.WEST);
        // The ladder is waterlogged only when the pool is full, so no stray water source sits in a
        // drained pool.
        for (int y = -3; y <= -1; y++) plan.put(8, y, 6, ladder.m_61124_(LadderBlock.f_54338_, !dry));

        // A dark patch on the pool floor.
        plan.fill(5, -4, 4, 6, -4, 8, block("minecraft:black_concrete"));
    }

    // ── The theatre ──────────────────────────────────────────────────────────

    private static void theatre(Plan plan, Pal pal) {
        BlockState w = pal.solid("wall", block("minecraft:dark_oak_planks"));
        BlockState c = pal.solid("ceiling", block("minecraft:black_concrete"));
        BlockState cu = pal.solid("curtain", block("minecraft:red_wool"));
        BlockState st = pal.solid("stage", ModBlocks.STAGE_FLOOR.get().m_49966_());
        BlockState dark = block("minecraft:redstone_lamp").m_61124_(RedstoneLampBlock.f_55654_, false);

        plan.fill(-7, 0, 0, 7,  7, 0, w);
        plan.fill(-4, 8, 0, 4,  8, 0, w);
        plan.fill(-2, 9, 0, 2,  9, 0, w);
        for (int a : new int[]{-7, -3, 3, 7}) plan.fill(a, 0, 1, a, 3, 1, st);

        plan.fill(-6, 1, 0, -5,  2, 0, cu);     // curtains
        plan.fill(5, 1, 0, 6,  2, 0, cu);
        plan.fill(-2, 0, 0, -1, 2, 0, c);
        plan.fill(1, 0, 0, 2, 2, 0, c);

        plan.door(0, 0, 0);
        plan.fill(-6, 4, 1, 6, 4, 3, c);               // the marquee
        for (int a = -6; a <= 6; a++) {
            plan.put(a, 4, 3, (a & 1) == 0 ? dark : c);
            plan.put(a, 5, 3, a == -6 || a == 6 ? dark : cu);
            plan.put(a, 6, 3, (a & 1) == 0 ? dark : c);
        }

        // Braces behind the facade.
        BlockState brace = fence(w, block("minecraft:dark_oak_fence"));
        for (int a : new int[]{-6, -2, 2, 6}) {
            plan.fill(a, 0, -1, a, 6, -1, brace);
            plan.put(a, 0, -2, c);
        }

        // The runner is the carpet of the curtain's material, red_carpet if there is none.
        BlockState carpet = carpetOf(cu);
        // Runner down the centre, posts and seats beside it.
        for (int b = 2; b <= 9; b++) plan.put(0, 0, b, carpet);
        BlockState post = block("minecraft:dark_oak_fence");
        for (int b = 4; b <= 8; b += 2) {
            plan.put(-2, 0, b, post);
            plan.put(2, 0, b, post);
        }
        BlockState seat = stairs(pal.raw("seat", block("minecraft:dark_oak_stairs")), Direction.SOUTH,
                block("minecraft:dark_oak_stairs"));
        for (int b = 11; b <= 13; b += 2)
            for (int a = 2; a <= 5; a++) {
                plan.put(a, 0, b, seat);
                plan.put(-a, 0, b, seat);
            }
    }

    private static BlockState carpetOf(BlockState wool) {
        Block c = shaped(wool, "carpet");
        return c != null ? c.m_49966_() : block("minecraft:red_carpet");
    }

    // ── The suburb: a house front, its porch and yard, and the road ─────────

    private static void houseFront(Plan plan, Pal pal) {
        BlockState w = pal.solid("wall", block("minecraft:white_terracotta"));
        BlockState r = pal.solid("roof", block("minecraft:dark_oak_planks"));
        BlockState tr = pal.solid("trim", block("minecraft:spruce_planks"));
        BlockState g = pal.raw("glass", block("minecraft:glass_pane"));
        BlockState road = pal.ground("floor", block("minecraft:gray_concrete"));
        BlockState path = pal.ground("floor2", block("minecraft:gray_concrete"));
        BlockState lawn = pal.ground("ground", block("minecraft:grass_block"));
        // Glass must be a full block or a pane or bars; anything else becomes a plain glass pane.
        if (!full(g) && !(g.m_60734_() instanceof IronBarsBlock))
            g = block("minecraft:glass_pane");

        plan.fill(-5, 0, 0, 5,  3, 0, w);
        plan.fill(-5, 0, 0, -5,  3, 0, tr);     // quoins
        plan.fill( 5, 0, 0, 5,  3, 0, tr);
        // Each layer narrows by one. At i = 0 it is y = 4 with stairs at a = ±5; at i = 5 the
        // half-width is 0 and a single roof block caps the ridge at y = 9.
        for (int i = 0; i <= 5; i++) {          // the roof rises to the ridge
            int y = 4 + i, half = 5 - i;
            if (half > 0) plan.fill(-(half - 1), y, 0, half - 1, y, 0, w);
            for (int b = -1; b <= 1; b++) {
                if (half > 0) {
                    plan.put(-half, y, b, stairs(r, Direction.EAST, r));
                    plan.put(half, y, b, stairs(r, Direction.WEST, r));
                } else plan.put(0, y, b, r);
            }
        }
        plan.fill(-4, 3, -1, 4, 3, -1, tr);     // the band under the eaves
        plan.fill(-3, 1, 0, -2,  2, 0, g);      // a window each side of the door
        plan.fill( 2, 1, 0,  3,  2, 0, g);
        plan.fill( 0, 5, 0, 0,  6, 0, g);      // the gable window

        plan.door(0, 0, 0);

        // The porch: a roof on two posts, and a lantern.
        plan.fill(-2, 3, 1, 2,  3, 2, tr);
        BlockState post = fence(tr, block("minecraft:spruce_fence"));
        plan.fill(-2, 0, 2, -2,  2, 2, post);
        plan.fill( 2, 0, 2,  2,  2, 2, post);
        plan.put(-1, 2, 2, hanging(pal));

        for (int a : new int[]{-4, -1, 1, 4}) {
            plan.fill(a, 0, -1, a, 2, -1, post);
            plan.put(a, 0, -2, tr);
        }

        // The lawn, unless the Set's ground is plain grass.
        if (!lawn.m_60713_(Blocks.f_50440_)) plan.fill(-6, -1, 1, 6, -1, 7, lawn);
        // The path out to the gate.
        plan.fill(-1, -1, 3, 1, -1, 9, path);
        // The picket fence, the road with its centre line, and a barrel on a post.
        BlockState picket = block("minecraft:birch_fence");
        for (int a = 2; a <= 6; a++) {
            plan.put(a, 0, 8, picket);
            plan.put(-a, 0, 8, picket);
        }
        plan.fill(-12, -1, 10, 12, -1, 13, road);
        BlockState line = block("minecraft:white_concrete");
        for (int a = -12; a <= 12; a++)
            if (Math.floorMod(a, 4) < 2) plan.put(a, -1, 12, line);
        plan.put(-4, 0, 9, block("minecraft:dark_oak_fence"));
        plan.put(-4, 1, 9, facing(block("minecraft:barrel"), Direction.SOUTH));
    }

    // ── The office reception ─────────────────────────────────────────────────

    private static void reception(Plan plan, Pal pal) {
        BlockState fl = pal.ground("floor", ModBlocks.OFFICE_CARPET.get().m_49966_());
        BlockState w = pal.solid("wall", block("minecraft:light_gray_concrete"));
        BlockState c = pal.solid("ceiling", ModBlocks.CEILING_TILE.get().m_49966_());
        BlockState pil = pal.solid("pillar", block("minecraft:smooth_sandstone"));
        BlockState acc = pal.raw("accent", block("minecraft:spruce_stairs"));

        plan.fill(-6, -1, 0, 6,  -1, 6, fl);
        plan.fill(-6, 0, 0, 6,  3, 0, w);
        plan.fill(-6, 4, 0, 6,  4, 6, c);
        plan.fill(-6, 0, 6, -6,  3, 6, pil);
        plan.fill(6, 0, 6, 6,  3, 6, pil);
        plan.fill(-6, 0, 1, -6,  3, 1, pil);
        plan.fill(6, 0, 1, 6,  3, 1, pil);

        BlockState lamp = lampBlock(pal);
        if (lamp != null) {
            for (int a = -3; a <= 3; a += 6) plan.put(a, 4, 3, lamp);
        }

        plan.door(0, 0, 0);

        // The reception desk with a mannequin behind it, and a row of waiting chairs.
        BlockState desk = pil;
        plan.fill(2, 0, 3, 5,  0, 3, desk);
        plan.put(2, 0, 2, desk);
        plan.put(4, 0, 2, ModBlocks.MANNEQUIN.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.SOUTH));

        BlockState chair = stairs(acc, Direction.SOUTH, block("minecraft:spruce_stairs"));
        for (int a = -5; a <= -2; a++) plan.put(a, 0, 4, chair);
        plan.put(-5, 0, 2, block("minecraft:potted_fern"));
    }

    // ── The kiosk: shelving round a small room ───────────────────────────────

    private static void kiosk(Plan plan, Pal pal) {
        BlockState fl = pal.ground("floor", block("minecraft:spruce_planks"));
        BlockState w = pal.solid("wall", block("minecraft:spruce_planks"));
        BlockState c = pal.solid("ceiling", block("minecraft:dark_oak_planks"));
        BlockState sh = pal.raw("shelf", block("minecraft:bookshelf"));
        if (!full(sh)) sh = block("minecraft:bookshelf");

        plan.fill(-3, 0, -5, 3,  2, 0, w);
        plan.clear(-2, 0, -4, 2,  2, -1);
        plan.fill(-2, -1, -4, 2,  -1, -1, fl);
        plan.fill(-3, 0, 0, -1,  2, 0, sh);    // the front and sides are shelving
        plan.fill(1, 0, 0, 3,  2, 0, sh);
        plan.fill(-3, 0, -4, -3,  2, -1, sh);
        plan.fill(3, 0, -4, 3,  2, -1, sh);
        plan.fill(-4, 3, -6, 4,  3, 1, c);
        plan.fill(-3, 4, -5, 3,  4, 0, c);
        plan.put(-3, 2, 1, hanging(pal));
        plan.put(3, 2, 1, hanging(pal));

        plan.door(0, 0, 0);
        // Low shelf rows on both sides, one gap on the east row.
        for (int s = -1; s <= 1; s += 2)
            for (int b = -5; b <= 3; b++) {
                // Leaves one gap at b = -1 in the east row only.
                if (b == -1 && s > 0) continue;
                plan.fill(7 * s, 0, b, 7 * s, 1, b, sh);
            }
        plan.fill(-1, -1, 1, 1,  -1, 6, fl);
    }

    // ── The cave mound ───────────────────────────────────────────────────────

    private static void mound(Plan plan, Pal pal) {
        BlockState w = pal.solid("wall", block("minecraft:stone"));
        BlockState fl = pal.ground("floor", block("minecraft:cobblestone"));
        BlockState acc = pal.solid("accent", w);

        // A noisy hill centred behind the door, with accent blocks scattered through it.
        for (int a = -8; a <= 8; a++)
        for (int b = -13; b <= 3; b++) {
            // Distance from a centre at b = -5, squeezed along b. Example: at a = 0, b = -5, d =
            // 0, so the height is about 6.2 plus noise, capped at 7 layers.
            double d = (a * a) / 1.0 + (b + 5) * (b + 5) * 0.8;
            int h = (int) Math.floor(6.2 - d / 11.0 + pal.unit(a, b, 3) * 1.1);
            for (int y = 0; y < Math.min(h, 7); y++) plan.put(a, y, b, pal.unit(a, b, 10 + y) < 0.14 ? acc : w);
            // Only columns with a hill above them get a floor block.
            if (h > 0) plan.put(a, -1, b, w);
        }

        // The cave mouth.
        plan.clear(-1, 0, -1, 1, 2, 4);
        plan.clear(0, 3, -1, 0,  3, 1);
        // The back wall the door stands in.
        plan.fill(-1, 0, -2, 1,  3, -2, w);
        plan.fill(-1, -1, -1, 1,  -1, 4, fl);

        // A wider, higher opening at the front.
        for (int b = 2; b <= 4; b++) plan.clear(-2, 3, b, 2,  6, b);

        // The door stands at b = -2, inside the back wall filled just above. That wall has to be
        // filled before this call.
        plan.door(0, 0, -2);

        BlockState lamp = lampBlock(pal);
        if (lamp != null) {
            plan.put(-2, 1, 0, lamp);
            plan.put(2, 1, 0, lamp);
        }
    }

    // ── The field gate: a fenced crop field, a gate and a scarecrow ─────────

    private static void fieldGate(Plan plan, Pal pal) {
        BlockState fl = pal.ground("floor", block("minecraft:grass_block"));
        BlockState crop = pal.raw("crop", block("minecraft:wheat"));
        BlockState pole = pal.raw("pole", block("minecraft:spruce_fence"));
        if (!(pole.m_60734_() instanceof FenceBlock)) pole = block("minecraft:spruce_fence");
        // Gate posts from the log of the fence's wood.
        Block logB = shaped(pole, "log");
        if (logB == null) logB = shaped(pole, "stem");
        BlockState post = logB != null ? logB.m_49966_() : block("minecraft:spruce_log");
        // Farmland goes under only real crops. Other crop blocks sit on the Set's floor.
        boolean wheat = crop.m_60734_() instanceof CropBlock;
        if (crop.m_60734_() instanceof CropBlock cb)
            crop = cb.m_52289_(cb.m_7419_());     // fully grown

        // The field: crop rows on farmland, with a furrow every third column.
        for (int a = -9; a <= 9; a++)
            for (int b = -12; b <= -2; b++) {
                boolean furrow = Math.floorMod(a, 3) == 0;
                if (wheat) plan.put(a, -1, b, furrow ? block("minecraft:coarse_dirt")
                        : Blocks.f_50093_.m_49966_()
                                .m_61124_(FarmBlock.f_53243_, 7));
                else plan.put(a, -1, b, fl);
                if (!furrow && pal.unit(a, b, 4) < 0.88) plan.put(a, 0, b, crop);
            }
        // The fence round the field, open at the gate.
        for (int a = -10; a <= 10; a++)
            if (Math.abs(a) > 1) plan.put(a, 0, 0, pole);
        plan.fill(-10, 0, -12, -10, 0, -1, pole);
        plan.fill(10, 0, -12, 10, 0, -1, pole);
        // Two posts and a beam, with a lantern on each post.
        plan.fill(-1, 0, 0, -1,  2, 0, log(post, Direction.Axis.Y));
        plan.fill(1, 0, 0, 1,  2, 0, log(post, Direction.Axis.Y));
        plan.put(0, 2, 0, log(post, Direction.Axis.X));
        plan.put(-1, 3, 0, standing(pal));
        plan.put(1, 3, 0, standing(pal));
        plan.door(0, 0, 0);

        // A scarecrow in the field.
        int sa = 4, sb = -6;
        plan.put(sa, -1, sb, block("minecraft:coarse_dirt"));
        plan.put(sa,  0, sb, pole);   // the post
        plan.put(sa,  1, sb, block("minecraft:hay_block"));        // body
        plan.put(sa - 1,  1, sb, pole); plan.put(sa + 1,  1, sb, pole);    // arms out
        plan.put(sa, 2, sb, block("minecraft:carved_pumpkin").m_61124_(CarvedPumpkinBlock.f_51367_, Direction.SOUTH)); // head
        // Clear the crop round its post.
        for (int y = 0; y <= 1; y++) for (int a = sa - 1; a <= sa + 1; a++) {
            // Only y = 0 acts, clearing the crop either side of the post. Together with the two
            // lines below this frees the four neighbours of the post.
            if (y == 0 && a != sa) plan.put(a, 0, sb, Blocks.f_50016_.m_49966_());
        }
        plan.put(sa, 0, sb - 1, Blocks.f_50016_.m_49966_());
        plan.put(sa, 0, sb + 1, Blocks.f_50016_.m_49966_());

        // The path out from the gate.
        for (int b = 2; b <= 8; b++) plan.put(0, -1, b, block("minecraft:dirt_path"));
    }

    // ── The dead ring: a circle of bare trunks ──────────────────────────────

    private static void deadRing(Plan plan, Pal pal) {
        BlockState fl = pal.ground("floor", block("minecraft:coarse_dirt"));
        BlockState f2 = pal.ground("floor2", fl);
        BlockState lg = pal.raw("log", block("minecraft:oak_log"));
        if (!lg.m_61138_(RotatedPillarBlock.f_55923_)) lg = block("minecraft:oak_log");
        int cb = 3; // the ring's centre along b

        // The cleared ground, a ragged disc.
        for (int a = -9; a <= 9; a++)
            for (int b = cb - 9; b <= cb + 9; b++) {
                // A ragged radius: the squared-distance limit varies from 80 down to 67 with
                // noise.
                if (a * a + (b - cb) * (b - cb) > 80 - (int) (pal.unit(a, b, 6) * 14)) continue;
                plan.put(a, -1, b, pal.unit(a, b, 7) < 0.2 ? f2 : fl);
            }

        // Eight trunks round the rim, of varying height, each with a branch or two.
        for (int i = 0; i < 8; i++) {
            // Offset by half a step so no trunk lands on an axis. Example: i = 0 gives an angle of
            // π/8, so a = 3 and b = cb + 6.
            double ang = (i + 0.5) * Math.PI / 4;
            int a = (int) Math.round(Math.sin(ang) * 7);
            int b = cb + (int) Math.round(Math.cos(ang) * 7);
            int h = 4 + (int) (pal.unit(i, 0, 8) * 3);
            plan.fill(a, 0, b, a, h - 1, b, log(lg, Direction.Axis.Y));
            plan.put(a, -1, b, fl);
            // A branch pointing away from the centre.
            Direction out = Math.abs(a) > Math.abs(b - cb) ? (a > 0 ? Direction.EAST : Direction.WEST)
                    : (b > cb ? Direction.SOUTH : Direction.NORTH);
            int by = h - 2, bx = a + out.m_122429_(), bz = b + out.m_122431_();
            plan.put(bx, by, bz, log(lg, out.m_122434_()));
            if (pal.unit(i, 1, 8) < 0.6) plan.put(bx, by + 1, bz, log(lg, Direction.Axis.Y));
            Direction side = out.m_122427_();
            if (pal.unit(i, 2, 8) < 0.5) plan.put(a + side.m_122429_(), h - 3, b + side.m_122431_(), log(lg, side.m_122434_()));
        }

        // A bench inside the ring.
        BlockState bench = stairs(lg, Direction.SOUTH, block("minecraft:oak_stairs"));
        plan.fill(-1, 0, cb + 3, 1, 0, cb + 3, bench);

        plan.door(0, 0, cb - 5);
    }

    // ── The scaffold: a tower of landings with a ladder and a hoist ─────────

    private static void scaffold(Plan plan, Pal pal) {
        BlockState fl = pal.solid("floor", block("minecraft:spruce_planks"));
        BlockState rail = pal.raw("rail", block("minecraft:spruce_fence"));
        BlockState hang = pal.raw("hang", block("minecraft:chain"));
        if (!hang.m_60713_(Blocks.f_50184_)) hang = block("minecraft:chain");
        boolean rails = rail.m_60734_() instanceof FenceBlock || rail.m_60734_() instanceof IronBarsBlock;

        // The corner posts and a middle post at the back.
        int b0 = -5, b1 = -1;
        for (int a : new int[]{-2, 2})
            for (int b : new int[]{b0, b1}) plan.fill(a, 0, b, a,  13, b, fl);
        plan.fill(0, 0, b0, 0,  12, b0, fl);
        // Three landings, railed round their edges where there are rails.
        for (int y = 4; y <= 12; y += 4) {
            plan.fill(-2, y, b0, 2, y, b1, fl);
            if (rails) for (int a = -2; a <= 2; a++)
                for (int b = b0; b <= b1; b++) {
                    boolean edge = a == -2 || a == 2 || b == b0 || b == b1;
                    boolean leg = (Math.abs(a) == 2) && (b == b0 || b == b1);
                    // Skips the corner legs, the back middle where the ladder comes up, and at the
                    // top the front middle where the beam leaves.
                    if (edge && !leg && !(a == 0 && b == b0) && !(y == 12 && a == 0 && b == b1))
                        plan.put(a, y + 1, b, rail);
                }
        }
        // The ladder up the back.
        var ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.NORTH);
        plan.fill(0, 0, b0 - 1, 0, 12, b0 - 1, ladder);
        // A beam running forward from the top landing.
        plan.fill(0, 12, b1 + 1, 0, 12, 6, fl);
        if (rails) for (int b = b1 + 1; b <= 6; b++) { plan.put(-1, 13, b, rail); plan.put(1, 13, b, rail); }

        // The hoist: a chain and a lantern at the end of the beam.
        plan.put(0, 11, 6, hang);
        plan.put(0, 10, 6, hanging(pal));
        plan.door(0, 0, b1);
        plan.fill(-1, -1, b1 + 1, 1, -1, 4, fl);
    }

    // ── The plinth: the default landmark ─────────────────────────────────────

    private static void plinth(Plan plan, Pal pal) {
        BlockState fl = pal.solid("floor", block("minecraft:white_concrete"));
        BlockState line = pal.solid("line", block("minecraft:light_gray_concrete"));
        BlockState acc = pal.solid("accent", fl);
        // A separate accent is only used when it differs from the floor; otherwise the line block
        // stands in.
        if (acc.equals(fl)) acc = line;

        // A stepped plinth with a frame for the raised door.
        plan.fill(-3, 0, -2, 3,  0, 4, fl);
        plan.fill(-2, 1, -1, 2,  1, 2, fl);
        for (int a = -4; a <= 4; a++)
            for (int b = -3; b <= 5; b++)
                if (Math.abs(a) == 4 || b == -3 || b == 5) plan.put(a, -1, b, line);     // the border frame
        plan.fill(-1, 2, 0, -1,  4, 0, acc);
        plan.fill(1, 2, 0, 1,  4, 0, acc);
        plan.put(0, 4, 0, acc);
        // The door is raised onto the plinth top at y = 2.
        plan.door(0, 2, 0);

        // A line running out from the front, with a tick every four blocks.
        for (int b = 6; b <= 22; b++) plan.put(0, -1, b, line);
        for (int b = 10; b <= 22; b += 4) { plan.put(-1, -1, b, line); plan.put(1, -1, b, line); }
    }

    // ── The sunken stair: a flooded pit under a porch ───────────────────────

    private static void sunkenStair(Plan plan, Pal pal) {
        BlockState fl = pal.solid("floor", block("minecraft:smooth_stone"));
        BlockState w = pal.solid("wall", block("minecraft:gray_concrete"));
        BlockState pil = pal.solid("pillar", w);

        // The pit, with steps up at the front.
        plan.fill(-2, -4, -2, 2,  -1, 5, w);
        plan.clear(-1, -3, -1, 1,  -1, 5);
        plan.fill(-1, -4, -1, 1,  -4, 2, fl);
        plan.fill(-1, -2, 4, 1,  -2, 5, fl);
        plan.fill(-1, -3, 3, 1,  -3, 3, fl);
        // Clears the top step's head space at the mouth of the pit, so the stairs can be climbed
        // out.
        plan.fill(-1, -1, 5, 1,  -1, 5, Blocks.f_50016_.m_49966_());
        plan.fill(-1, -2, 5, 1,  -2, 5, fl);
        plan.fill(-1, -3, 4, 1,  -3, 5, fl);

        // Water at the bottom, in front of the door.
        plan.fill(-1, -3, -1, 1,  -3, 2, Blocks.f_49990_.m_49966_());

        // The door sits down in the pit at y = -3, the same level as the water filled just above.
        plan.door(0, -3, -1);     // down in the pit

        // The porch round the pit: a low wall, corner pillars and fence posts.
        for (int b = -2; b <= 5; b++) {
            plan.put(-2, 0, b, w);
            plan.put(2, 0, b, w);
        }
        plan.fill(-2, 0, -2, 2,  0, -2, w);
        for (int a : new int[]{-2, 2})
            for (int b : new int[]{-2, 5})
                plan.fill(a, 0, b, a,  1, b, pil);
        BlockState post = fence(pil, block("minecraft:spruce_fence"));
        for (int a : new int[]{-2, 2})
            for (int b : new int[]{-2, 5})
                plan.fill(a, 2, b, a,  3, b, post);
        // The roof: a slab eave round a solid middle.
        BlockState roof = slab(pil, false, block("minecraft:smooth_stone_slab"));
        plan.fill(-3, 4, -3, 3,  4, 6, roof);
        plan.fill(-2, 4, -2, 2,  4, 5, pil);
        plan.put(0, 3, 0, hanging(pal));

        BlockState lamp = lampBlock(pal);
        if (lamp != null) plan.put(0, -1, -2, lamp);

        // Patches of mud on free ground around it.
        for (int a = -4; a <= 4; a++)
            for (int b = -4; b <= 8; b++) {
                // Leaves anything the pit or porch already set in the floor layer.
                if (plan.has(a, -1, b)) continue;
                if (pal.unit(a, b, 9) < 0.3) plan.put(a, -1, b, block("minecraft:mud"));
            }
    }

    // ── The doorway: a walled court with three doors in its front ───────────

    private static void doorway(Plan plan, Pal pal) {
        BlockState fl = pal.ground("floor", block("minecraft:smooth_stone"));
        BlockState f2 = pal.ground("floor2", fl);
        BlockState w = pal.solid("wall", block("minecraft:white_terracotta"));
        BlockState c = pal.solid("ceiling", ModBlocks.CEILING_TILE.get().m_49966_());
        BlockState vd = pal.raw("door", block("minecraft:oak_door"));

        plan.fill(-7, 0, -7, 7,  4, 0, w);
        plan.clear(-6, 0, -6, 6,  3, -1);
        for (int a = -6; a <= 6; a++)                       // a checkered floor
            for (int b = -6; b <= -1; b++) plan.put(a, -1, b, (a + b & 1) == 0 ? fl : f2);
        plan.fill(-7, 5, -7, 7,  5, 0, c);
        for (int a = -7; a <= 7; a++) {
            plan.put(a, 6, 0, w);
            plan.put(a, 6, -7, w);
        }
        plan.fill(-7, 6, -7, -7,  6, 0, w);
        plan.fill(7, 6, -7, 7,  6, 0, w);

        // Windows in the front wall.
        BlockState pane = block("minecraft:glass_pane");
        for (int a : new int[]{-6, -5, 5, 6})
            plan.fill(a, 1, 0, a,  3, 0, pane);
        plan.fill(-2, 2, 0, -2,  3, 0, pane);
        plan.fill(2, 2, 0, 2,  3, 0, pane);

        // The real door in the centre, a decoy door either side.
        door(plan, -4, 0, 0, vd, Direction.SOUTH, false);
        door(plan, 4, 0, 0, vd, Direction.SOUTH, true);
        plan.door(0, 0, 0);

        plan.fill(-1, 3, 1, 1,  3, 2, c);
        BlockState lamp = lampBlock(pal);
        if (lamp != null) plan.put(0, 3, 2, lamp);
        else plan.put(0, 2, 2, hanging(pal));

        plan.fill(-1, -1, 1, 1,  -1, 8, f2);
    }

    // ── The shed: a long hall under a pitched roof ──────────────────────────

    private static void shed(Plan plan, Pal pal) {
        BlockState fl = pal.ground("floor", block("minecraft:red_wool"));
        BlockState f2 = pal.ground("floor2", block("minecraft:dark_oak_planks"));
        BlockState w = pal.solid("wall", ModBlocks.WALLPAPER_DAMASK.get().m_49966_());
        BlockState tr = pal.solid("trim", block("minecraft:dark_oak_planks"));
        int len = 22;

        // A narrow hall running back from the door.
        plan.fill(-2, 0, -len, 2,  3, 0, w);
        plan.clear(-1, 0, -len + 1, 1,  3, -1);

        for (int b = -len + 1; b <= -1; b++) {            // central runner, planks either side
            plan.put(0, -1, b, fl);
            plan.put(-1, -1, b, f2);
            plan.put(1, -1, b, f2);
        }

        // Trim posts every four blocks.
        for (int b = -len; b <= 0; b += 4)
            for (int a : new int[]{-2, 2}) plan.fill(a, 0, b, a,  3, b, tr);
        plan.fill(-2, 0, -len, 2,  0, -len, tr);

        // The pitched roof.
        for (int b = -len - 1; b <= 1; b++) {
            plan.put(-2, 4, b, stairs(tr, Direction.EAST, tr));
            plan.put(2, 4, b, stairs(tr, Direction.WEST, tr));
            plan.fill(-1, 4, b, 1,  4, b, tr);
            plan.put(-1, 5, b, stairs(tr, Direction.EAST, tr));
            plan.put(1, 5, b, stairs(tr, Direction.WEST, tr));
            plan.put(0, 5, b, tr);
        }
        plan.put(0, 3, 1, hanging(pal));

        plan.door(0, 0, 0);
        plan.fill(0, -1, 1, 0,  -1, 6, f2);
    }

    // ── The fragment: a broken wall of a house with its door ────────────────

    private static void fragment(Plan plan, Pal pal) {
        BlockState fl = pal.ground("floor", block("minecraft:oak_planks"));
        BlockState w = pal.solid("wall", ModBlocks.WALLPAPER_ROSE.get().m_49966_());
        BlockState w2 = pal.solid("wall2", w);
        BlockState tr = pal.raw("trim", block("minecraft:stripped_oak_log"));
        if (!full(tr)) tr = block("minecraft:stripped_oak_log");
        BlockState f2 = pal.raw("floor2", Blocks.f_50016_.m_49966_());

        for (int a = -5; a <= 5; a++)
            for (int b = 0; b <= 5; b++) {
                // Rows past b = 3 thin out. Example: at b = 4 the floor is kept where the noise is
                // below 0.35, at b = 5 below 0.15.
                if (b <= 3 || pal.unit(a, b, 11) < 0.55 - (b - 3) * 0.2)      // the floor frays out toward the front
                plan.put(a, -1, b, fl);
            }
        if (f2.m_60734_() instanceof CarpetBlock) plan.fill(-2, 0, 2, 2,  0, 3, f2);

        for (int a = -5; a <= 5; a++) {
            int h = Math.abs(a) <= 2 ? 4 : 2 + (int) (pal.unit(a, 0, 12) * 3);           // full height round the door, ragged further out
            // End columns are capped at 2 high so the wall slopes off at the edges.
            if (Math.abs(a) == 5) h = Math.min(h, 2);
            plan.put(a, 0, 0, log(tr, Direction.Axis.X));
            for (int y = 1; y <= h; y++)
                plan.put(a, y, 0, y >= 3 ? w2 : w);           // the second wall block from y = 3 up
            plan.put(a, -1, 0, fl);
        }
        plan.fill(-1, 0, 0, -1,  2, 0, log(tr, Direction.Axis.Y));   // the jambs
        plan.fill(1, 0, 0, 1,  2, 0, log(tr, Direction.Axis.Y));
        plan.put(0, 2, 0, log(tr, Direction.Axis.X));               // the lintel

        plan.door(0, 0, 0);
        BlockState table = fence(fl, block("minecraft:oak_fence"));
        plan.put(3, 0, 1, table);
        plan.put(3, 1, 1, standing(pal));
        plan.put(-3, 0, 2, stairs(fl, Direction.SOUTH, block("minecraft:oak_stairs")));
    }
}
