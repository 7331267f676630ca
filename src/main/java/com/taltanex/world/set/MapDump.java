/*
 * Writes pictures and JSON counts for generated sets, the backlot around the arrival and theatre
 * lore lecterns, once the server has started and only if the marker file exists. Each area is
 * copied into a Grid, a palette-indexed snapshot of states and light for heights 48 to 104. Its
 * classify step must run before passable, occupiable or a flood read it. A breadth-first flood
 * from a standing spot marks the walkable cells, and that seen array drives the reach counts, the
 * top and side pictures and a ray-marched eye-level renderer. checkSite compares backlot landmarks
 * block by block with their plans.
 */
package com.taltanex.world.set;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltanex.Taltanex;
import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.lore.LoreBooks;
import com.taltanex.world.Margin;
import com.taltanex.world.ModWorld;
import com.taltanex.world.StageTarget;
import com.taltanex.world.hub.Backlot;
import com.taltanex.world.hub.Landmarks;
import com.taltanex.world.hub.Plan;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Inspects what a set makes in the chunks around its marks, and the backlot the public reach the
 * sets from, as counts and pictures.
 *
 * <p>Asked for through a marker file: a file called {@code taltanex_mapdump} in the server's
 * directory, whose lines name what to read, with an optional {@code lot=N} (0 if not given).
 * {@code hub} reads the backlot, {@code seam} and {@code greybox} read the lore lecterns of those
 * theatres, and set ids read those sets. With no names, the hub and every set are read. The
 * pictures and the JSON counts are written to {@code mapdump/} beside the marker.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MapDump {

    /**
     * Inclusive bottom and top of the height band copied into every Grid. Cells above or below it
     * are outside the grid, and the ray marcher ends a ray once it leaves this band.
     */
    private static final int Y0 = 48;
    private static final int Y1 = 104;
    private static final int HY = 57;     // the height of the band read, Y0 to Y1
    /**
     * Chunks of margin added on every side of the chunk span between start and exit in dump.
     */
    private static final int PAD = 4;
    /**
     * Least chunk radius around the start chunk, so even an exit right beside the start gives at
     * least 13 by 13 chunks, 208 blocks a side.
     */
    private static final int MIN_R = 6;
    /**
     * Used by fill and by the section image size, turning each block of a side slice into an S by
     * S square; the 57 levels make a slice 228 pixels tall.
     */
    private static final int S = 4;       // pixels per block in the side views
    /**
     * loadGrid rounds the square out to whole chunks, so the backlot grid can be a little wider
     * than 401 blocks. Three quarters of it, 150 blocks, is also the far distance of the arrival
     * views.
     */
    private static final int HUB_R = 200; // blocks around the arrival
    /**
     * Fog colour of every backlot render.
     */
    private static final int HUB_FOG = 0xCCCFCC;

    private MapDump() {
    }

    /**
     * Runs the whole dump inside the server-started event handler, so the handler returns only
     * after every requested report and picture has been written.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // The server's run directory, which holds both the marker and the mapdump output folder.
        File dir = server.m_6237_();
        File marker = new File(dir, "taltanex_mapdump");
        // Without the marker nothing at all is read or written.
        if (!marker.exists()) return;
        // Set before any image or font is made, so AWT can draw on a machine with no display.
        System.setProperty("java.awt.headless", "true");
        Path out = dir.toPath().resolve("mapdump");

        List<String> only = new ArrayList<>();
        // Lot passed to the set generator's start and exit. It stays 0 unless a lot= line gives
        // another.
        int lot = 0;
        try {
            Files.createDirectories(out);
            // Each line is trimmed. A lot= line sets the lot, and the last one wins; a value that
            // is not an integer throws here, and the catch below then ends the whole run. Every
            // other non-blank line becomes a name.
            for (String line : Files.readAllLines(marker.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().startsWith("lot=")) lot = Integer.parseInt(line.trim().substring(4));
                else if (!line.isBlank()) only.add(line.trim());
            }
        } catch (Exception e) {
            // If the output folder cannot be made or the marker cannot be read, nothing is dumped.
            Taltanex.LOGGER.error("mapdump: cannot prepare", e);
            return;
        }

        // the hub is read when named, or when nothing is named
        boolean named = only.remove("hub");
        // remove takes out one occurrence, so a name given twice leaves a copy in the list, which
        // then still filters the set loop. With no names at all, hub is true and named stays
        // false, so every set is read afterwards too.
        boolean hub = named || only.isEmpty();
        if (hub) {
            try {
                long t0 = System.currentTimeMillis();
                // Each section below has its own catch of Throwable, so a failure is logged and
                // the next section still runs.
                JsonObject r = dumpHub(server, out);
                Files.writeString(out.resolve("hub.json"),
                        new GsonBuilder().setPrettyPrinting().create().toJson(r));
                Taltanex.LOGGER.info("mapdump: hub done in {} ms: {}",
                        System.currentTimeMillis() - t0, r.get("verdict").getAsString());
            } catch (Throwable e) {
                Taltanex.LOGGER.error("mapdump: hub failed", e);
            }
        }

        // naming a theatre reads the lore lecterns in the chunks around its origin
        for (String place : new String[]{"seam", "greybox"}) {
            // One occurrence of each theatre name is removed here, as with hub, so it does not
            // filter the sets.
            if (!only.remove(place)) continue;
            named = true;
            try {
                // Radius 12 reads the 25 by 25 chunks round chunk 0,0. A level that is not loaded
                // makes dumpPapers throw, and that is logged here.
                JsonObject r = dumpPapers(server.m_129880_(Margin.keyOf(place)), 12);
                Files.writeString(out.resolve(place + ".json"),
                        new GsonBuilder().setPrettyPrinting().create().toJson(r));
                Taltanex.LOGGER.info("mapdump: {} has {} lore lecterns in {} chunks",
                        place, r.get("loreLecterns").getAsInt(), r.get("chunks").getAsInt());
            } catch (Throwable e) {
                Taltanex.LOGGER.error("mapdump: {} failed", place, e);
            }
        }
        // Stops when only the hub or theatres were named, and then no _all.json is written. For
        // example, a marker holding just seam writes seam.json and returns; one holding hub and a
        // set id goes on to that set alone.
        if (named && only.isEmpty()) return;

        // Summary of every set that dumped without throwing, written as _all.json.
        JsonArray all = new JsonArray();
        for (String id : Sets.ids()) {
            // An empty list means every set id, in Sets.ids order.
            if (!only.isEmpty() && !only.contains(id)) continue;
            Sets.Info info = Sets.get(id);
            // A missing info, an unloaded level or a level without a generator all end in the same
            // warning and skip.
            ServerLevel level = info == null ? null : server.m_129880_(info.key);
            SetGenerator g = level == null ? null : Sets.generator(level);
            if (g == null) {
                Taltanex.LOGGER.warn("mapdump: {} is not loaded", id);
                continue;
            }
            long t0 = System.currentTimeMillis();
            try {
                JsonObject r = dump(level, g, out, lot);
                // Time in ms for dump alone; the logged figure also counts writing the JSON.
                r.addProperty("ms", System.currentTimeMillis() - t0);
                all.add(r);
                Files.writeString(out.resolve(id + ".json"),
                        new GsonBuilder().setPrettyPrinting().create().toJson(r));
                Taltanex.LOGGER.info("mapdump: {} done in {} ms: {}",
                        id, System.currentTimeMillis() - t0, r.get("verdict").getAsString());
            } catch (Throwable e) {
                Taltanex.LOGGER.error("mapdump: {} failed", id, e);
            }
            // tick the chunk source a few times before the next set
            for (int i = 0; i < 8; i++) level.m_7726_().m_201698_(() -> true, false);
        }
        // Written even when no set succeeded, as an empty array.
        try {
            Files.writeString(out.resolve("_all.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(all));
        } catch (Exception e) {
            Taltanex.LOGGER.error("mapdump: summary", e);
        }
    }

    // ------------------------------------------------------------------ the reading

    /** Everything in an area, decoded once. */
    private static final class Grid {
        /**
         * Corner and size in blocks. Both callers pass chunk-aligned corners and sizes that are
         * multiples of 16, so w >> 4 and d >> 4 count chunks.
         */
        final int x0, z0, w, d;
        /**
         * Palette index of each cell in the band, laid out by at. The index is a short, so at most
         * 32768 distinct states fit.
         */
        final short[] ids;
        final List<BlockState> palette = new ArrayList<>();
        /**
         * Inverse of palette. Callers must put air at index 0 before filling, because id and get
         * treat anything outside the grid as index 0 and plain air.
         */
        final Map<BlockState, Short> index = new HashMap<>();
        /**
         * Block and sky light, 0 to 15, per cell, in the same layout as ids.
         */
        final byte[] light, sky;
        /**
         * Flags per palette index, filled by classify; they are null until it runs.
         */
        boolean[] pass, support, climb, water, door;

        /**
         * Allocates one entry per cell of the band. A 13 by 13 chunk area, 208 by 208 blocks,
         * gives 208 * 208 * 57 = 2,466,048 cells for each of ids, light and sky.
         */
        Grid(int x0, int z0, int w, int d) {
            this.x0 = x0;
            this.z0 = z0;
            this.w = w;
            this.d = d;
            this.ids = new short[w * d * (Y1 - Y0 + 1)];
            this.light = new byte[ids.length];
            this.sky = new byte[ids.length];
        }

        /**
         * x runs fastest, then z, then y. With x0 = z0 = 0 and w = d = 32, cell (5, 50, 3) is ((50
         * - 48) * 32 + 3) * 32 + 5 = 2149. There is no bounds check, so callers test in first.
         */
        int at(int x, int y, int z) {
            return ((y - Y0) * d + (z - z0)) * w + (x - x0);
        }

        boolean in(int x, int y, int z) {
            return x >= x0 && z >= z0 && x < x0 + w && z < z0 + d && y >= Y0 && y <= Y1;
        }

        /**
         * Outside the grid reads as plain air.
         */
        BlockState get(int x, int y, int z) {
            return in(x, y, z) ? palette.get(ids[at(x, y, z)]) : Blocks.f_50016_.m_49966_();
        }

        /**
         * Outside the grid gives 0, the air slot, so the flag arrays answer for air there.
         */
        short id(int x, int y, int z) {
            return in(x, y, z) ? ids[at(x, y, z)] : 0;
        }

        /** Work the states out once, by their shapes and tags. */
        void classify() {
            int n = palette.size();
            pass = new boolean[n];
            support = new boolean[n];
            climb = new boolean[n];
            water = new boolean[n];
            door = new boolean[n];
            for (int i = 0; i < n; i++) {
                BlockState s = palette.get(i);
                // The collision shape is taken at the origin with an empty getter, so it depends
                // on the state alone and not on its neighbours.
                VoxelShape shape = s.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
                // Collision no higher than 0.2 of a block counts as empty, so a carpet, a
                // sixteenth of a block high, can be walked through.
                boolean empty = shape.m_83281_() || shape.m_83297_(Direction.Axis.Y) <= 0.2;
                // Doors count only when their block-set type lets them be opened by hand; every
                // fence gate counts.
                boolean openable = s.m_60734_() instanceof DoorBlock db && db.m_278711_().f_278463_()
                        || s.m_60734_() instanceof FenceGateBlock;
                door[i] = openable;
                water[i] = s.m_60819_().m_192917_(Fluids.f_76193_);
                // Water counts as climbable, so the flood can rise through it one cell at a time.
                climb[i] = s.m_204336_(BlockTags.f_13082_) || water[i];
                // Openable blocks and climbables count as passable whatever their shape.
                pass[i] = empty || openable || s.m_204336_(BlockTags.f_13082_);
                // Anything with collision that is not openable can be stood on. A carpet is thus
                // both passable and support, while a closed door is passable but never support.
                support[i] = !shape.m_83281_() && !openable;
            }
        }

        /**
         * Outside the grid is open, so the edges of the area and the space above the band do not
         * block head room.
         */
        boolean passable(int x, int y, int z) {
            return !in(x, y, z) || pass[id(x, y, z)];
        }

        /**
         * A cell is occupiable when it lies in the grid above the bottom level, its feet and head
         * are passable, and either the block below supports or the feet are in a climbable or
         * water. For example, air at 65 and 66 over stone at 64 is occupiable at 65; over air it
         * is not, unless the feet are in a climbable.
         */
        boolean occupiable(int x, int y, int z) {
            if (!in(x, y, z) || y - 1 < Y0) return false;
            short f = id(x, y, z);
            if (!pass[f] || !passable(x, y + 1, z)) return false;
            return support[id(x, y - 1, z)] || climb[f];
        }
    }

    /**
     * Reads one set's area for one lot and floods what a player can reach from the start. It
     * counts doors, trail, beds, lights and lore against that reach, writes five pictures and
     * returns the counts with a verdict. Image and file errors are thrown, and started logs them
     * per set.
     */
    private static JsonObject dump(ServerLevel level, SetGenerator g, Path out, int lot)
            throws Exception {
        SetSpec spec = g.spec;
        BlockPos start = g.start(lot);
        BlockPos exit = g.exit(lot);

        // Chunk span covering start and exit. >> 4 floors, so negative coordinates land in the
        // right chunk.
        int cx0 = Math.min(start.m_123341_(), exit.m_123341_()) >> 4;
        int cx1 = Math.max(start.m_123341_(), exit.m_123341_()) >> 4;
        int cz0 = Math.min(start.m_123343_(), exit.m_123343_()) >> 4;
        int cz1 = Math.max(start.m_123343_(), exit.m_123343_()) >> 4;
        // Widened by PAD and to at least MIN_R chunks round the start. Start x 100 (chunk 6) and
        // exit x 300 (chunk 18) give cx0 = min(2, 0) = 0 and cx1 = max(22, 12) = 22: 23 chunks, or
        // 368 blocks.
        cx0 = Math.min(cx0 - PAD, (start.m_123341_() >> 4) - MIN_R);
        cx1 = Math.max(cx1 + PAD, (start.m_123341_() >> 4) + MIN_R);
        cz0 = Math.min(cz0 - PAD, (start.m_123343_() >> 4) - MIN_R);
        cz1 = Math.max(cz1 + PAD, (start.m_123343_() >> 4) + MIN_R);

        Grid gr = new Grid(cx0 << 4, cz0 << 4, (cx1 - cx0 + 1) << 4, (cz1 - cz0 + 1) << 4);
        // Air goes in slot 0 first, as Grid requires.
        gr.palette.add(Blocks.f_50016_.m_49966_());
        gr.index.put(gr.palette.get(0), (short) 0);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            // Fetches each chunk from the level, loading it if need be, then copies the band
            // column by column.
            LevelChunk c = level.m_6325_(cx, cz);
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) for (int y = Y0; y <= Y1; y++) {
                int x = (cx << 4) + lx, z = (cz << 4) + lz;
                m.m_122178_(x, y, z);
                BlockState s = c.m_8055_(m);
                // A new state gets the next palette index; a repeated state reuses its index.
                Short k = gr.index.get(s);
                if (k == null) {
                    k = (short) gr.palette.size();
                    gr.palette.add(s);
                    gr.index.put(s, k);
                }
                int a = gr.at(x, y, z);
                gr.ids[a] = k;
                // Light is read per cell from the level, not from the chunk.
                gr.light[a] = (byte) level.m_45517_(LightLayer.BLOCK, m);
                gr.sky[a] = (byte) level.m_45517_(LightLayer.SKY, m);
            }
        }
        // Must come before the first occupiable call below.
        gr.classify();

        // is the start somewhere you can stand? If not, flood from the nearest spot that is.
        BlockPos from0 = start;
        // Tries the start, then the 3 by 3 columns round it at offsets 0, +1, -1, +2, -2, taking
        // the first occupiable cell in that order. If none is found, from stays the start, the
        // queue stays empty and nothing is reached.
        boolean startOk = gr.occupiable(start.m_123341_(), start.m_123342_(), start.m_123343_());
        if (!startOk) outer:
        for (int dy : new int[]{0, 1, -1, 2, -2}) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (gr.occupiable(start.m_123341_() + dx, start.m_123342_() + dy, start.m_123343_() + dz)) {
                from0 = new BlockPos(start.m_123341_() + dx, start.m_123342_() + dy, start.m_123343_() + dz);
                break outer;
            }
        }
        BlockPos from = from0;

        // seen marks reached cells. top keeps, for each column, the reached height shown by the
        // top view; MIN_VALUE means the column was not reached.
        boolean[] seen = new boolean[gr.ids.length];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        int[] top = new int[gr.w * gr.d];
        Arrays.fill(top, Integer.MIN_VALUE);
        int cells = 0, columns = 0;
        boolean edge = false;
        // The seed is marked before it is queued, as visit does for every later cell, so no cell
        // is queued twice.
        if (gr.occupiable(from.m_123341_(), from.m_123342_(), from.m_123343_())) {
            seen[gr.at(from.m_123341_(), from.m_123342_(), from.m_123343_())] = true;
            q.add(new int[]{from.m_123341_(), from.m_123342_(), from.m_123343_()});
        }
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!q.isEmpty()) {
            int[] c = q.poll();
            int x = c[0], y = c[1], z = c[2];
            // Each cell is counted once, when it is dequeued. columns counts a column the first
            // time any of its cells is reached.
            cells++;
            int ti = (z - gr.z0) * gr.w + (x - gr.x0);
            if (top[ti] == Integer.MIN_VALUE) columns++;
            // Keeps the height nearest the flood's starting height, and the lower one on a tie.
            // From y 64, a column reached at 66 and then at 62 keeps 62, since both are two away.
            if (top[ti] == Integer.MIN_VALUE
                    || Math.abs(y - from.m_123342_()) < Math.abs(top[ti] - from.m_123342_())
                    || (Math.abs(y - from.m_123342_()) == Math.abs(top[ti] - from.m_123342_()) && y < top[ti]))
                top[ti] = y;
            // Reaching any border column of the grid sets edge, which the verdict reads as not
            // boxed in.
            if (x == gr.x0 || z == gr.z0 || x == gr.x0 + gr.w - 1 || z == gr.z0 + gr.d - 1) edge = true;

            short f = gr.id(x, y, z);
            // Rises one level only from a climbable or water cell.
            if (gr.climb[f] && gr.occupiable(x, y + 1, z)) visit(gr, seen, q, x, y + 1, z);
            // Goes down one where the cell below is occupiable. That needs the block below to be
            // passable itself, as a climbable, water or a thin block is.
            if (gr.occupiable(x, y - 1, z)) visit(gr, seen, q, x, y - 1, z);
            for (int[] o : dirs) {
                int nx = x + o[0], nz = z + o[1];
                // Tries sideways at the same level first. Otherwise it steps up onto the
                // neighbour's next level when the cell two above the current feet is open. Failing
                // that, when the neighbour is open at feet and head, it drops up to three levels
                // to the first occupiable cell and stops at the first solid block.
                if (gr.occupiable(nx, y, nz)) visit(gr, seen, q, nx, y, nz);
                else if (gr.passable(x, y + 2, z) && gr.occupiable(nx, y + 1, nz))
                    visit(gr, seen, q, nx, y + 1, nz);        // step up, given head room
                else if (gr.passable(nx, y, nz) && gr.passable(nx, y + 1, nz)) {
                    for (int dy = 1; dy <= 3; dy++) {
                        if (gr.occupiable(nx, y - dy, nz)) { visit(gr, seen, q, nx, y - dy, nz); break; }
                        if (!gr.passable(nx, y - dy, nz)) break;
                    }
                }
            }
        }

        // --- what is in the area, and whether it can be reached ---
        BlockState trail = spec.block("trail", Blocks.f_50081_.m_49966_());
        Block trailBlock = trail.m_60734_();
        int painted = 0, paintedReach = 0, paintedBroken = 0, trailN = 0, trailReach = 0, lights = 0,
                brokenBeds = 0, brokenDoors = 0, realDoors = 0;
        // Column positions only, used for the markers on the top views.
        List<int[]> paintedAt = new ArrayList<>(), trailAt = new ArrayList<>();
        boolean exitPlaced = false, exitReach = false;
        // otherExits lists real doors away from the exit. broken collects problem descriptions and
        // is trimmed later.
        JsonArray otherExits = new JsonArray(), broken = new JsonArray();
        // Lore counts for this set, fed by look as the scan meets block entities.
        Reading papers = new Reading();

        // One pass over every cell of the grid, with y outermost.
        for (int y = Y0; y <= Y1; y++) for (int z = gr.z0; z < gr.z0 + gr.d; z++)
            for (int x = gr.x0; x < gr.x0 + gr.w; x++) {
                BlockState s = gr.get(x, y, z);
                if (s.m_60795_()) continue;
                // Any state with light emission above zero counts as a light source.
                if (s.m_60791_() > 0) lights++;

                // Lectern and container contents are read from the level's block entity at this
                // position.
                if (s.m_155947_()) papers.look(level, gr, seen, x, y, z);

                if (s.m_60713_(ModBlocks.STAGE_DOOR.get())) {
                    // An upper half only checks that a stage door is below it and is then skipped,
                    // so each door is counted once, by its lower half.
                    if (s.m_61143_(StageDoorBlock.HALF) != DoubleBlockHalf.LOWER) {
                        if (!gr.get(x, y - 1, z).m_60713_(ModBlocks.STAGE_DOOR.get())) {
                            paintedBroken++;
                            broken.add("orphan door top " + x + "," + y + "," + z);
                        }
                        continue;
                    }
                    // A lower half is whole when a stage door sits above it.
                    boolean whole = gr.get(x, y + 1, z).m_60713_(ModBlocks.STAGE_DOOR.get());
                    // A door counts as reached when any of the 12 cells on its four sides, from
                    // one level below to one above, was flooded.
                    boolean reach = reachableBeside(gr, seen, x, y, z);
                    // A BACK target marks a painted door; any other target is a real door.
                    if (s.m_61143_(StageDoorBlock.TARGET) == StageTarget.BACK) {
                        painted++;
                        paintedAt.add(new int[]{x, z});
                        if (reach) paintedReach++;
                        // a painted door needs both halves and somewhere to stand in front of it
                        if (!whole || blockedFront(gr, x, y, z, s)) {
                            paintedBroken++;
                            broken.add((whole ? "blocked door " : "half door ") + x + "," + y + "," + z);
                        }
                    } else {
                        realDoors++;
                        // Only a real door at exactly the exit position sets the exit flags. Real
                        // doors anywhere else are listed by position.
                        if (x == exit.m_123341_() && y == exit.m_123342_() && z == exit.m_123343_()) {
                            exitPlaced = whole;
                            exitReach = reach;
                        } else otherExits.add(x + "," + y + "," + z);
                    }
                    continue;
                }

                // A trail block also counts as reached when its own cell was flooded, which
                // happens when the trail block is itself passable, such as a thin layer.
                if (s.m_60713_(trailBlock)) {
                    trailN++;
                    trailAt.add(new int[]{x, z});
                    // reached from beside it, from above it, or on it
                    if (reachableBeside(gr, seen, x, y, z)
                            || (gr.in(x, y + 1, z) && seen[gr.at(x, y + 1, z)])
                            || seen[gr.at(x, y, z)]) trailReach++;
                }
                // Checks each foot half: a bed block must lie one step in the foot's facing
                // direction.
                if (s.m_60734_() instanceof BedBlock && s.m_61143_(BedBlock.f_49440_) == BedPart.FOOT) {
                    Direction f = s.m_61143_(BedBlock.f_54117_);
                    if (!(gr.get(x + f.m_122429_(), y, z + f.m_122431_()).m_60734_() instanceof BedBlock)) {
                        brokenBeds++;
                        broken.add("half bed " + x + "," + y + "," + z);
                    }
                }
                // A vanilla door's lower half with no door above is counted as broken, and the
                // message names what is there instead.
                if (s.m_60734_() instanceof DoorBlock
                        && s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                        && !(gr.get(x, y + 1, z).m_60734_() instanceof DoorBlock)) {
                    brokenDoors++;
                    broken.add("half door " + x + "," + y + "," + z + " under "
                            + gr.get(x, y + 1, z));
                }
            }

        // --- how much of the reachable space is lit, and how brightly ---
        int lit = 0, bright = 0;
        // The light figures below sum over flooded cells only.
        long lightSum = 0;
        for (int i = 0; i < seen.length; i++) if (seen[i]) {
            int l = gr.light[i];
            lightSum += l;
            if (l > 0) lit++;
            if (l >= 7) bright++;
        }

        // --- top views ---
        String id = spec.id();
        // Three top views: the whole grid at 2 pixels a block, 81 by 81 blocks round the start at
        // 6, and 41 by 41 round the exit at 8.
        topDown(gr, seen, top, start, exit, paintedAt, trailAt, gr.x0, gr.z0, gr.w, gr.d, 2,
                out.resolve(id + "_top.png"));
        topDown(gr, seen, top, start, exit, paintedAt, trailAt, start.m_123341_() - 40, start.m_123343_() - 40,
                81, 81, 6, out.resolve(id + "_start.png"));
        topDown(gr, seen, top, start, exit, paintedAt, trailAt, exit.m_123341_() - 20, exit.m_123343_() - 20,
                41, 41, 8, out.resolve(id + "_exit.png"));
        section(gr, seen, start, exit, out.resolve(id + "_side.png"));
        // eye-level views, which show what the top and side views cannot
        views(level, gr, seen, start, exit, out.resolve(id + "_view.png"));

        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("archetype", spec.archetype());
        r.addProperty("start", start.m_123344_());
        r.addProperty("startStandable", startOk);
        r.addProperty("exit", exit.m_123344_());
        // Straight-line distance, truncated to whole blocks. Start and exit 30 apart in x and 40
        // in z at one height give 50.
        r.addProperty("exitDistance", (int) Math.sqrt(start.m_123331_(exit)));
        r.addProperty("exitDoorPlaced", exitPlaced);
        r.addProperty("exitReachable", exitReach);
        // Counts every real door lower half other than the exit, subtracting one only when a whole
        // exit door was found.
        r.addProperty("otherRealDoors", realDoors - (exitPlaced ? 1 : 0));
        r.add("otherRealDoorsAt", otherExits);
        r.addProperty("reachableCells", cells);
        r.addProperty("reachableColumns", columns);
        // Every column of the grid, for comparison with reachableColumns.
        r.addProperty("areaColumns", gr.w * gr.d);
        r.addProperty("reachedEdge", edge);
        r.addProperty("paintedDoors", painted);
        r.addProperty("paintedReachable", paintedReach);
        r.addProperty("paintedBroken", paintedBroken);
        r.addProperty("trail", trailN);
        r.addProperty("trailReachable", trailReach);
        r.addProperty("lightSources", lights);
        // Shares are percentages of flooded cells, and 0 when nothing was reached. With 200 cells,
        // 150 lit and 40 at light 7 or more, litShare is 75 and brightShare is 20. A light sum of
        // 1234 gives meanLight round(61.7) / 10 = 6.2.
        r.addProperty("litShare", cells == 0 ? 0 : Math.round(100.0 * lit / cells));
        r.addProperty("brightShare", cells == 0 ? 0 : Math.round(100.0 * bright / cells));
        r.addProperty("meanLight", cells == 0 ? 0 : Math.round(10.0 * lightSum / cells) / 10.0);
        r.addProperty("brokenBeds", brokenBeds);
        r.addProperty("brokenDoors", brokenDoors);
        // The chunk count comes from the grid size, 16 blocks each way per chunk.
        papers.report(r, (gr.w >> 4) * (gr.d >> 4));
        while (broken.size() > 12) broken.remove(broken.size() - 1);
        r.add("broken", broken);
        // Block state counts across the whole grid at the start's floor, feet and head heights.
        r.add("atFloor", histogram(gr, start.m_123342_() - 1));
        r.add("atFeet", histogram(gr, start.m_123342_()));
        r.add("atHead", histogram(gr, start.m_123342_() + 1));

        // Any entry makes the verdict those entries joined with semicolons; with none it is ok.
        List<String> bad = new ArrayList<>();
        if (!startOk) bad.add("start not standable");
        if (!exitPlaced) bad.add("no exit door");
        if (!exitReach) bad.add("exit not reached");
        if (!edge) bad.add("start is boxed in");
        if (paintedBroken > 0) bad.add(paintedBroken + " broken painted doors");
        if (brokenBeds + brokenDoors > 0) bad.add("broken beds/doors");
        r.addProperty("verdict", bad.isEmpty() ? "ok" : String.join("; ", bad));
        return r;
    }

    /** Counts of the lore books found on lecterns and in containers. */
    private static final class Reading {
        /**
         * Lore lecterns, how many of them are reached, how many are beside a door, lecterns
         * without a lore book, containers holding lore books, and the books in those containers.
         */
        int lecterns, reachable, byDoor, bare, containers, books;
        /**
         * Text lines for the report; each list is kept to 24 entries.
         */
        final JsonArray at = new JsonArray(), astray = new JsonArray();
        /**
         * Reused for every block entity lookup instead of making a new position per call.
         */
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        /**
         * Sorts one block entity position. A lectern is always counted, as lore or bare. A
         * container is counted only if it holds a lore book.
         */
        void look(ServerLevel level, Grid gr, boolean[] seen, int x, int y, int z) {
            BlockEntity be = level.m_7702_(m.m_122178_(x, y, z));
            if (be instanceof LecternBlockEntity lb) {
                String id = LoreBooks.idOf(lb.m_59566_());
                // A lectern whose book gives no lore id counts as bare and nothing more.
                if (id == null) { bare++; return; }
                lecterns++;
                boolean reach = reachableBeside(gr, seen, x, y, z);
                boolean door = false;
                // Beside a door means a stage door or a vanilla door on any of the four sides, at
                // the lectern's level or one above.
                for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                    for (int dy = 0; dy <= 1; dy++) {
                        BlockState n = gr.get(x + o[0], y + dy, z + o[1]);
                        door |= n.m_60713_(ModBlocks.STAGE_DOOR.get())
                                || n.m_60734_() instanceof DoorBlock;
                    }
                if (reach) reachable++;
                if (door) byDoor++;
                String line = x + "," + y + "," + z + " " + id
                        + (reach ? "" : " (out of reach)") + (door ? " (by a door)" : "");
                // Each line reads x,y,z and the lore id, followed by the out of reach and by a
                // door notes where they apply.
                if (at.size() < 24) at.add(line);
                // lecterns out of reach or beside a door are listed with what surrounds them
                if ((!reach || door) && astray.size() < 24)
                    astray.add(line + " " + around(gr, x, y, z));
                return;
            }
            // containers still holding a loot table are skipped; books placed in containers are counted
            if (be instanceof Container) {
                // The items come from the block entity's saved tag, not from the live container.
                CompoundTag t = be.m_187482_();
                if (t.m_128441_("LootTable")) return;
                int n = 0;
                String first = null;
                // Type 10 asks for the list's compound entries, one per stored stack.
                for (Tag e : t.m_128437_("Items", 10)) {
                    String id = LoreBooks.idOf(ItemStack.m_41712_((CompoundTag) e));
                    if (id != null) { n++; if (first == null) first = id; }
                }
                if (n > 0) {
                    containers++;
                    books += n;
                    // Names the first book and how many more follow, where +2 means three books,
                    // then the container block's registry path.
                    if (at.size() < 24) at.add(x + "," + y + "," + z + " " + first
                            + (n > 1 ? " +" + (n - 1) : "") + " in a "
                            + BuiltInRegistries.f_256975_.m_7981_(be.m_58900_().m_60734_()).m_135815_());
                }
            }
        }

        /**
         * Writes the counts under fixed keys; the caller supplies chunks. With 169 chunks and 12
         * lore lecterns, chunksPerLoreLectern is round(140.83) / 10 = 14.1; with no lore lecterns
         * it is 0.
         */
        void report(JsonObject r, int chunks) {
            r.addProperty("loreLecterns", lecterns);
            r.addProperty("loreLecternsReachable", reachable);
            r.addProperty("loreLecternsByDoor", byDoor);
            r.addProperty("lecternsBare", bare);
            r.addProperty("loreContainers", containers);
            r.addProperty("loreBooksInContainers", books);
            r.addProperty("chunks", chunks);
            r.addProperty("chunksPerLoreLectern", lecterns == 0 ? 0
                    : Math.round(10.0 * chunks / lecterns) / 10.0);
            r.add("loreAt", at);
            r.add("loreAstray", astray);
        }

        // which sides have standing room, and what is underneath
        private static String around(Grid gr, int x, int y, int z) {
            StringBuilder b = new StringBuilder("[");
            for (int[] o : new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}})
                b.append(gr.occupiable(x + o[0], y, z + o[1]) ? '.' : '#');
            BlockState under = gr.get(x, y - 1, z);
            return b.append("] on ")
                    .append(BuiltInRegistries.f_256975_.m_7981_(under.m_60734_()).m_135815_())
                    .toString();
        }
    }

    /** The lore lecterns in the chunks around a theatre's origin. */
    private static JsonObject dumpPapers(@Nullable ServerLevel level, int r) {
        // A theatre level that is not loaded is an error, which started logs.
        if (level == null) throw new IllegalStateException("not loaded");
        int lecterns = 0, fronted = 0, bare = 0;
        JsonArray at = new JsonArray();
        // Works on the live level rather than a Grid, visiting each block entity of the (2r + 1)
        // squared chunks centred on chunk 0,0.
        for (int cx = -r; cx <= r; cx++) for (int cz = -r; cz <= r; cz++) {
            LevelChunk c = level.m_6325_(cx, cz);
            for (BlockEntity be : List.copyOf(c.m_62954_().values())) {
                if (!(be instanceof LecternBlockEntity lb)) continue;
                String id = LoreBooks.idOf(lb.m_59566_());
                if (id == null) { bare++; continue; }
                lecterns++;
                BlockPos p = be.m_58899_();
                // The front is the block one step in the lectern's facing direction.
                Direction f = be.m_58900_().m_61143_(LecternBlock.f_54465_);
                BlockPos front = p.m_121945_(f);
                // is there room to stand in front of it
                boolean stand = level.m_8055_(front).m_60795_()
                        && level.m_8055_(front.m_7494_()).m_60795_()
                        && !level.m_8055_(front.m_7495_()).m_60812_(level, front.m_7495_()).m_83281_();
                if (stand) fronted++;
                // Only the first 40 lore lecterns are listed, though all of them are counted.
                if (at.size() < 40) at.add(p.m_123344_() + " " + id + " facing "
                        + f.m_122433_() + (stand ? "" : " (nowhere to stand)"));
            }
        }
        JsonObject o = new JsonObject();
        // With r = 12 this is 625.
        o.addProperty("chunks", (2 * r + 1) * (2 * r + 1));
        o.addProperty("loreLecterns", lecterns);
        o.addProperty("loreLecternsWithRoomInFront", fronted);
        o.addProperty("lecternsBare", bare);
        o.add("loreAt", at);
        return o;
    }

    /**
     * Reads the lore in a whole grid the way dump's scan does; the backlot uses it because it has
     * no full scan of its own.
     */
    private static Reading readAll(ServerLevel level, Grid gr, boolean[] seen) {
        Reading rd = new Reading();
        // only look where a block entity can be
        boolean[] has = new boolean[gr.palette.size()];
        // Worked out once per palette index, so the block-entity test costs one array lookup per
        // cell.
        for (int i = 0; i < has.length; i++) has[i] = gr.palette.get(i).m_155947_();
        for (int y = Y0; y <= Y1; y++) for (int z = gr.z0; z < gr.z0 + gr.d; z++)
            for (int x = gr.x0; x < gr.x0 + gr.w; x++)
                if (has[gr.ids[gr.at(x, y, z)]]) rd.look(level, gr, seen, x, y, z);
        return rd;
    }

    /**
     * Counts block states in one horizontal layer of the grid and keeps the 14 most common.
     */
    private static JsonObject histogram(Grid gr, int y) {
        Map<String, Integer> n = new HashMap<>();
        for (int z = gr.z0; z < gr.z0 + gr.d; z++) for (int x = gr.x0; x < gr.x0 + gr.w; x++) {
            // The key is a state's text without the Block{ and } wrapper, with its properties
            // kept, so stairs facing different ways are separate keys.
            String key = gr.get(x, y, z).toString().replace("Block{", "").replace("}", "");
            n.merge(key, 1, Integer::sum);
        }
        JsonObject o = new JsonObject();
        // Sorted by count, highest first. Equal counts keep the HashMap's iteration order.
        n.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(14)
                .forEach(e -> o.addProperty(e.getKey(), e.getValue()));
        return o;
    }

    /**
     * Queues a cell only the first time it is seen. Marking before queueing keeps each cell in the
     * queue at most once.
     */
    private static void visit(Grid gr, boolean[] seen, ArrayDeque<int[]> q, int x, int y, int z) {
        int a = gr.at(x, y, z);
        if (!seen[a]) {
            seen[a] = true;
            q.add(new int[]{x, y, z});
        }
    }

    /**
     * True when any of the 12 cells on the four sides of a block, from one level below to one
     * above, was flooded. Cells outside the grid do not count.
     */
    private static boolean reachableBeside(Grid gr, boolean[] seen, int x, int y, int z) {
        for (int dy = -1; dy <= 1; dy++)
            for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                if (gr.in(x + o[0], y + dy, z + o[1]) && seen[gr.at(x + o[0], y + dy, z + o[1])])
                    return true;
        return false;
    }

    /** Whether there is nowhere to stand in front of the door, at its level or one below. */
    private static boolean blockedFront(Grid gr, int x, int y, int z, BlockState s) {
        Direction f = s.m_61143_(StageDoorBlock.f_54117_);
        if (!gr.in(x + f.m_122429_(), y, z + f.m_122431_())) return false;
        return !gr.occupiable(x + f.m_122429_(), y, z + f.m_122431_())
                && !gr.occupiable(x + f.m_122429_(), y - 1, z + f.m_122431_());
    }

    // ------------------------------------------------------------------ the pictures

    /** A block's colour in the pictures. */
    private static int colour(Grid gr, BlockState s, int x, int y, int z) {
        // Air is black and water a fixed blue. States with no map colour are pale yellow if they
        // emit light and pale blue otherwise; all others use their map colour, taken with an empty
        // getter.
        if (s.m_60795_()) return 0x000000;
        if (s.m_60819_().m_192917_(Fluids.f_76193_)) return 0x2A4A8A;
        MapColor mc = s.m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        if (mc == MapColor.f_283808_) return s.m_60791_() > 0 ? 0xFFD890 : 0x8AB0C0;
        return mc.f_283871_;
    }

    /**
     * Multiplies each channel by k and caps it at 255, so 0x808080 at k = 1.5 gives 0xC0C0C0.
     */
    private static int scale(int c, double k) {
        int r = (int) Math.min(255, ((c >> 16) & 0xff) * k);
        int g = (int) Math.min(255, ((c >> 8) & 0xff) * k);
        int b = (int) Math.min(255, (c & 0xff) * k);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Paints a window of aw by ad blocks from corner ax, az at sc pixels a block, using the
     * flood's per-column heights, then marks trail, painted doors, start and exit.
     */
    private static void topDown(Grid gr, boolean[] seen, int[] top, BlockPos start, BlockPos exit,
                                 List<int[]> painted, List<int[]> trail,
                                 int ax, int az, int aw, int ad, int sc, Path file) throws Exception {
        BufferedImage img = new BufferedImage(aw * sc, ad * sc, BufferedImage.TYPE_INT_RGB);
        int sy = start.m_123342_();
        for (int z = az; z < az + ad; z++) for (int x = ax; x < ax + aw; x++) {
            int c;
            // Columns outside the grid are black.
            if (!gr.in(x, Y0, z)) c = 0;
            else if (top[(z - gr.z0) * gr.w + (x - gr.x0)] != Integer.MIN_VALUE) {
                int y = top[(z - gr.z0) * gr.w + (x - gr.x0)];
                BlockState feet = gr.get(x, y, z);
                // colour by what is at the feet, or by the floor under them when the feet are
                // in air, water or the one block passed over
                boolean wet = gr.water[gr.id(x, y, z)];
                BlockState floor = (feet.m_60795_() || wet
                        || feet.m_60713_(Blocks.f_152480_)) ? gr.get(x, y - 1, z) : feet;
                // Brightness comes from the feet cell's block light and runs from 0.4 at light 0
                // to 1.0 at light 15.
                int l = gr.light[gr.at(x, y, z)];
                c = scale(colour(gr, floor, x, y - 1, z), 0.4 + 0.6 * l / 15.0);
                if (wet) c = mix(c, 0x3060C0, 0.35);
                // Reached heights more than one above the start are lightened, and those more than
                // one below are darkened, so floors on other levels stand apart.
                if (y > sy + 1) c = mix(c, 0xffffff, 0.2);
                else if (y < sy - 1) c = mix(c, 0x000000, 0.35);
            } else {
                // An unreached column shows a solid block at head height dimly. Otherwise it shows
                // the floor under the start's feet height very dark, with every third diagonal
                // striped dark red, and black where that floor is air. Java's remainder is
                // negative for negative sums, so only exact multiples of three get the stripe.
                BlockState head = gr.get(x, sy + 1, z);
                if (!head.m_60795_() && !head.m_60713_(Blocks.f_152480_))
                    c = scale(colour(gr, head, x, sy + 1, z), 0.3);
                else {
                    BlockState fl = gr.get(x, sy - 1, z);
                    c = fl.m_60795_() ? 0 : ((((x + z) % 3) == 0) ? 0x401018 : scale(colour(gr, fl, x, sy - 1, z), 0.15));
                }
            }
            fillAt(img, x - ax, z - az, c, sc);
        }
        // Marker radius in blocks: 0 for close-ups at 6 or 8 pixels a block, 1 at smaller scales,
        // and doubled for start and exit.
        int r = sc >= 6 ? 0 : 1;
        // Trail is drawn first, so doors, start and exit are painted over it.
        for (int[] t : trail) dotAt(img, t[0] - ax, t[1] - az, 0xFFE020, sc, 0);
        for (int[] p : painted) dotAt(img, p[0] - ax, p[1] - az, 0xFF20FF, sc, r);
        dotAt(img, start.m_123341_() - ax, start.m_123343_() - az, 0x20FF40, sc, r * 2);
        dotAt(img, exit.m_123341_() - ax, exit.m_123343_() - az, 0xFF2020, sc, r * 2);
        ImageIO.write(img, "png", file.toFile());
    }

    /**
     * Blends a toward b by t per channel, clamped to 0..255. Moving 0x808080 0.35 of the way
     * toward black gives 0x535353.
     */
    private static int mix(int a, int b, double t) {
        int r = (int) (((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = (int) (((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = (int) ((a & 0xff) * (1 - t) + (b & 0xff) * t);
        return (Math.min(255, Math.max(0, r)) << 16) | (Math.min(255, Math.max(0, g)) << 8)
                | Math.min(255, Math.max(0, bl));
    }

    /**
     * Paints one block as an sc by sc square and drops any pixel that falls outside the image.
     */
    private static void fillAt(BufferedImage img, int bx, int by, int c, int sc) {
        for (int i = 0; i < sc; i++) for (int j = 0; j < sc; j++) {
            int px = bx * sc + i, py = by * sc + j;
            if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight()) img.setRGB(px, py, c);
        }
    }

    /**
     * r is in blocks, so r = 1 fills 3 by 3 blocks.
     */
    private static void dotAt(BufferedImage img, int bx, int by, int c, int sc, int r) {
        for (int i = -r; i <= r; i++) for (int j = -r; j <= r; j++) fillAt(img, bx + i, by + j, c, sc);
    }

    /**
     * Three views stacked: from the start toward the exit, from the reachable spot nearest the
     * middle toward the exit, and from in front of the exit door looking back at it.
     */
    private static void views(ServerLevel level, Grid gr, boolean[] seen, BlockPos start, BlockPos exit, Path file)
            throws Exception {
        // Fog colour and far distance come from the level's set info; they are 0 and 48 when the
        // level has none.
        Sets.Info info = Sets.of(level.m_46472_());
        int fog = info == null ? 0 : info.fog;
        float far = info == null ? 48f : info.far;
        // Ambient light of the dimension type. The time is the type's fixed time, or 6000 when it
        // has none.
        float ambient = level.m_6042_().f_63838_();
        long time = level.m_6042_().f_63854_().orElse(6000L);
        // sky light counts fully by day and a little by night
        double skyK = !level.m_6042_().f_223549_() ? 0
                : (time % 24000L < 12500L ? 1.0 : 0.22);

        // Three panels of 400 by 225 pixels, stacked top to bottom.
        int W = 400, H = 225;
        BufferedImage img = new BufferedImage(W, H * 3, BufferedImage.TYPE_INT_RGB);

        // The eye sits at the centre of the start block, 1.62 above its feet, turned toward the
        // exit; atan2 of z over x gives yaw 0 facing +x.
        double sx = start.m_123341_() + 0.5, sz = start.m_123343_() + 0.5;
        double yaw = Math.atan2(exit.m_123343_() - start.m_123343_(), exit.m_123341_() - start.m_123341_());
        render(gr, img, 0, W, H, sx, start.m_123342_() + 1.62, sz, yaw, fog, far, ambient, skyK);

        // The second viewpoint is the flooded cell nearest the start-exit midpoint, with height
        // differences from the start weighted four times. If nothing was flooded, the middle panel
        // stays black.
        double mx = (start.m_123341_() + exit.m_123341_()) / 2.0, mz = (start.m_123343_() + exit.m_123343_()) / 2.0;
        int[] best = null;
        double bd = Double.MAX_VALUE;
        for (int y = Y0; y <= Y1; y++) for (int z = gr.z0; z < gr.z0 + gr.d; z++)
            for (int x = gr.x0; x < gr.x0 + gr.w; x++) {
                if (!seen[gr.at(x, y, z)]) continue;
                double dd = (x - mx) * (x - mx) + (z - mz) * (z - mz)
                        + (y - start.m_123342_()) * (y - start.m_123342_()) * 4;
                if (dd < bd) { bd = dd; best = new int[]{x, y, z}; }
            }
        if (best != null) {
            render(gr, img, H, W, H, best[0] + 0.5, best[1] + 1.62, best[2] + 0.5,
                    Math.atan2(exit.m_123343_() - best[2], exit.m_123341_() - best[0]), fog, far, ambient, skyK);
        }

        // from up to five blocks in front of the exit door, looking back at it
        BlockState door = gr.get(exit.m_123341_(), exit.m_123342_(), exit.m_123343_());
        double ex = exit.m_123341_() + 0.5, ez = exit.m_123343_() + 0.5;
        // Only when the state at the exit has a facing; otherwise the bottom panel stays black.
        // The camera moves out up to five blocks while feet and head stay passable, so it stops
        // short of a wall.
        if (door.m_61138_(StageDoorBlock.f_54117_)) {
            Direction f = door.m_61143_(StageDoorBlock.f_54117_);
            double cx = ex, cz = ez;
            for (int k = 1; k <= 5; k++) {
                int tx = exit.m_123341_() + f.m_122429_() * k, tz = exit.m_123343_() + f.m_122431_() * k;
                if (!gr.passable(tx, exit.m_123342_(), tz) || !gr.passable(tx, exit.m_123342_() + 1, tz)) break;
                cx = tx + 0.5;
                cz = tz + 0.5;
            }
            render(gr, img, H * 2, W, H, cx, exit.m_123342_() + 1.62, cz,
                    Math.atan2(ez - cz, ex - cx), fog, far, ambient, skyK);
        }
        ImageIO.write(img, "png", file.toFile());
    }

    /** One ray per pixel, marched through the block grid. */
    private static void render(Grid gr, BufferedImage img, int oy, int W, int H,
                                double ex, double ey, double ez, double yaw, int fog, float far,
                                float ambient, double skyK) {
        // Forward is (cos yaw, sin yaw) in x and z, and right is (-sin, cos). At yaw 0 this faces
        // east with south on the right. The pitch tips every ray slightly down.
        double fx = Math.cos(yaw), fz = Math.sin(yaw), pitch = -0.08;
        double rx = -fz, rz = fx;
        // tan of 35 degrees, about 0.70, gives a 70 degree vertical field; u is widened by W / H
        // for the horizontal.
        double t = Math.tan(Math.toRadians(70) / 2);
        // Rays stop a little past the fog's far distance and never beyond 96 blocks; far 48 gives
        // 59.2.
        double maxD = Math.min(96, far * 1.15 + 4);
        for (int py = 0; py < H; py++) for (int px = 0; px < W; px++) {
            // Pixel centres map to -1..1 across and 1..-1 down before scaling.
            double u = (2.0 * (px + 0.5) / W - 1) * t * W / H;
            double v = (1 - 2.0 * (py + 0.5) / H) * t + pitch;
            double dx = fx + rx * u, dy = v, dz = fz + rz * u;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            img.setRGB(px, oy + py, cast(gr, ex, ey, ez, dx / len, dy / len, dz / len, maxD, fog, far, ambient, skyK));
        }
    }

    /**
     * Marches a unit ray cell by cell through the grid and returns the shaded colour of the first
     * surface hit, or fog when nothing is hit within maxD.
     */
    private static int cast(Grid gr, double ox, double oy, double oz, double dx, double dy, double dz,
                             double maxD, int fog, float far, float ambient, double skyK) {
        // Voxel walk: for each axis, tdx is the ray length per whole cell and tmx the length to
        // the next cell boundary. The smallest of tmx, tmy and tmz decides which neighbour comes
        // next.
        int x = (int) Math.floor(ox), y = (int) Math.floor(oy), z = (int) Math.floor(oz);
        int stx = dx > 0 ? 1 : -1, sty = dy > 0 ? 1 : -1, stz = dz > 0 ? 1 : -1;
        // A zero direction component gives an infinite step, so the walk moves along the other
        // axes.
        double tdx = Math.abs(1 / dx), tdy = Math.abs(1 / dy), tdz = Math.abs(1 / dz);
        double tmx = (dx > 0 ? x + 1 - ox : ox - x) * tdx;
        double tmy = (dy > 0 ? y + 1 - oy : oy - y) * tdy;
        double tmz = (dz > 0 ? z + 1 - oz : oz - z) * tdz;
        // tEnter is the ray length at which the current cell was entered, and axis is the axis
        // crossed to enter it; together they give the face that was hit.
        double tEnter = 0;
        double water = 0;
        int axis = 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        Vec3 eye = new Vec3(ox, oy, oz);
        while (tEnter < maxD) {
            if (gr.in(x, y, z)) {
                short id = gr.id(x, y, z);
                BlockState s = gr.palette.get(id);
                // Each water cell adds 0.12 of blue tint, up to 0.7, and the ray goes on through
                // it.
                if (gr.water[id] && s.m_60734_() instanceof LiquidBlock) {
                    water = Math.min(0.7, water + 0.12);
                } else if (!s.m_60795_()) {
                    VoxelShape shape = s.m_60808_(EmptyBlockGetter.INSTANCE, m.m_122178_(x, y, z));
                    // a full cube is hit where the ray enters it; anything else is clipped
                    // against its boxes
                    if (!shape.m_83281_()) {
                        double tExit = Math.min(tmx, Math.min(tmy, tmz));
                        // A shape that is the shared full-cube instance takes the fast path. Any
                        // other shape, including a full cube built another way, is clipped box by
                        // box.
                        if (shape == Shapes.m_83144_()) {
                            // A cell entered while stepping +x was hit on its west face, and
                            // likewise for the other axes and signs.
                            Direction face = axis == 0 ? (stx > 0 ? Direction.WEST : Direction.EAST)
                                    : axis == 1 ? (sty > 0 ? Direction.DOWN : Direction.UP)
                                    : (stz > 0 ? Direction.NORTH : Direction.SOUTH);
                            Vec3 at = new Vec3(ox + dx * tEnter, oy + dy * tEnter, oz + dz * tEnter);
                            return shadeHit(gr, s, new BlockHitResult(at, face, m.m_7949_(), false),
                                    x, y, z, eye, fog, far, ambient, skyK, water);
                        }
                        // start a little early and end a little late so faces on the block's
                        // boundary are not missed
                        Vec3 a = new Vec3(ox + dx * (tEnter - 0.05), oy + dy * (tEnter - 0.05), oz + dz * (tEnter - 0.05));
                        Vec3 b = new Vec3(ox + dx * (tExit + 0.01), oy + dy * (tExit + 0.01), oz + dz * (tExit + 0.01));
                        // Clips against the shape's boxes, offset to this block. Null means the
                        // ray passes through the shape's empty parts, and the march continues.
                        BlockHitResult hit = AABB.m_82342_(shape.m_83299_(), a, b, m.m_7949_());
                        if (hit != null) return shadeHit(gr, s, hit, x, y, z, eye, fog, far, ambient, skyK, water);
                    }
                }
            } else if (y < Y0 || y > Y1) break;
            // Steps to the next cell across whichever axis boundary is nearest.
            if (tmx < tmy && tmx < tmz) { tEnter = tmx; tmx += tdx; x += stx; axis = 0; }
            else if (tmy < tmz) { tEnter = tmy; tmy += tdy; y += sty; axis = 1; }
            else { tEnter = tmz; tmz += tdz; z += stz; axis = 2; }
        }
        return mix(fog, 0x2050A0, water);    // nothing hit: fog, tinted by any water passed through
    }

    /**
     * Colours a hit from the block's colour, a fixed shade per face direction, grain and edge
     * darkening, the light beside the face, any water passed through, and fog by distance.
     */
    private static int shadeHit(Grid gr, BlockState s, BlockHitResult hit, int x, int y, int z,
                                 Vec3 eye, int fog, float far, float ambient, double skyK,
                                 double water) {
        Direction n = hit.m_82434_();
        Vec3 hl = hit.m_82450_();
        double dist = hl.m_82554_(eye);
        int c = colour(gr, s, x, y, z);
        // Top faces are full, bottoms half, north and south 0.8, east and west 0.66.
        double face = switch (n) {
            case UP -> 1.00; case DOWN -> 0.50; case NORTH, SOUTH -> 0.80; default -> 0.66;
        };
        // grain so big faces do not read as paint sheets; joins so a wall is not one rectangle
        face *= 0.94 + 0.12 * Hash.unit(7L, x, y, z);
        // fu and fv are the two coordinates lying in the face's plane. When their fractional part
        // is within 0.05 of a block edge the face is darkened by 0.82, drawing seams between
        // blocks.
        double fu = n.m_122434_() == Direction.Axis.X ? hl.f_82481_ : hl.f_82479_;
        double fv = n.m_122434_() == Direction.Axis.Y ? hl.f_82481_ : hl.f_82480_;
        fu -= Math.floor(fu);
        fv -= Math.floor(fv);
        if (fu < 0.05 || fu > 0.95 || fv < 0.05 || fv > 0.95) face *= 0.82;
        // light from the block the face looks into
        double bright;
        if (s.m_60791_() > 0) bright = 1.1;    // light sources glow
        else {
            // The light is read from the cell the face looks into. Outside the grid that means no
            // block light and full sky light.
            int nx = x + n.m_122429_(), ny = y + n.m_122430_(), nz = z + n.m_122431_();
            int bl = gr.in(nx, ny, nz) ? gr.light[gr.at(nx, ny, nz)] : 0;
            int sl = gr.in(nx, ny, nz) ? gr.sky[gr.at(nx, ny, nz)] : 15;
            if (gr.in(x, y, z) && !s.m_60815_()) {    // a block that does not occlude has its own light
                bl = Math.max(bl, gr.light[gr.at(x, y, z)]);
                sl = Math.max(sl, gr.sky[gr.at(x, y, z)]);
            }
            // Sky light is weighted by skyK before the larger of the two is taken.
            double l = Math.max(bl, sl * skyK);
            double f = l / 15.0;                       // the light curve, square-ish
            // f / (4 - 3f) maps 0 to 0 and 1 to 1 and stays low in between: light 7.5 gives f 0.5
            // and 0.2, so with ambient 0 bright is 0.24. Ambient lifts the dark end, and the total
            // is capped at 1.
            bright = Math.min(1.0, 0.04 + (f / (4 - 3 * f)) + ambient * (1 - f / (4 - 3 * f)));
        }
        c = scale(c, face * bright);
        c = mix(c, 0x2050A0, water);
        // fog from 8% of the far distance, full at the far distance
        double fg = Math.max(0, Math.min(1, (dist - far * 0.08) / (far - far * 0.08)));
        // With far 48, fog starts at 3.84 blocks and is full at 48; a hit 26 blocks away gets
        // about half fog.
        return mix(c, fog, fg);
    }

    private static void section(Grid gr, boolean[] seen, BlockPos start, BlockPos exit, Path file)
            throws Exception {
        // a slice along the line from the start toward the exit, beginning 12 blocks behind the start
        double dx = exit.m_123341_() - start.m_123341_(), dz = exit.m_123343_() - start.m_123343_();
        // At least 1, so start and exit in one column do not divide by zero; every sample along
        // the line then lands on the start column.
        double len = Math.max(1, Math.sqrt(dx * dx + dz * dz));
        // One sample per block along the line, at most 150; an exit 100 blocks away gives 124.
        int n = Math.min(150, (int) len + 24);
        int across = 70;
        // One strip per sample, a 4-strip gap, then the cross slice; the height is the 57-level
        // band.
        BufferedImage img = new BufferedImage((n + across + 4) * S, (Y1 - Y0 + 1) * S, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < n; i++) {
            // Sample i sits i - 12 blocks from the start along the unit direction, rounded to the
            // nearest block.
            int x = (int) Math.round(start.m_123341_() - 12 * dx / len + i * dx / len);
            int z = (int) Math.round(start.m_123343_() - 12 * dz / len + i * dz / len);
            column(gr, seen, img, i, x, z);
        }
        // and a slice across that line, through the start
        for (int i = 0; i < across; i++) {
            // The cross slice runs along (-dz, dx) / len, from 35 blocks on one side of the start
            // to 34 on the other.
            column(gr, seen, img, n + 4 + i,
                    start.m_123341_() - (int) Math.round((i - across / 2) * dz / len),
                    start.m_123343_() + (int) Math.round((i - across / 2) * dx / len));
        }
        ImageIO.write(img, "png", file.toFile());
    }

    /**
     * Draws one vertical strip of the band, for block column x, z, at strip index px.
     */
    private static void column(Grid gr, boolean[] seen, BufferedImage img, int px, int x, int z) {
        for (int y = Y0; y <= Y1; y++) {
            // Higher blocks are drawn nearer the top of the image.
            int py = Y1 - y;
            int c;
            if (!gr.in(x, y, z)) c = 0x101010;
            else {
                BlockState s = gr.get(x, y, z);
                c = colour(gr, s, x, y, z);
                // Flooded air is dull green, and flooded blocks are darkened then shifted toward
                // green. After scaling by 0.6 the green channel is at most 0x99, so adding 0x3000
                // cannot carry into red.
                if (seen[gr.at(x, y, z)]) c = s.m_60795_() ? 0x406040 : scale(c, 0.6) + 0x003000;
                else if (s.m_60791_() > 0) c = 0xFFFFA0;
            }
            fill(img, px, py, c, 1);
        }
    }

    /**
     * Paints one block of a side slice as an S by S square and drops any pixel outside the image.
     */
    private static void fill(BufferedImage img, int bx, int by, int c, int r) {
        for (int i = 0; i < S; i++) for (int j = 0; j < S; j++) {
            int px = bx * S + i, py = by * S + j;
            if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight()) img.setRGB(px, py, c);
        }
    }

    /**
     * Fills a square of (2r + 1) by (2r + 1) blocks at side-slice scale.
     */
    private static void dot(BufferedImage img, int bx, int by, int c, int r) {
        for (int i = -r; i <= r; i++) for (int j = -r; j <= r; j++) fill(img, bx + i, by + j, c, 0);
    }

    // ------------------------------------------------------------------ the public backlot

    /**
     * The backlot around the arrival: whether the arrival can be stood on, whether the landmarks
     * near it can be entered and stand as planned, and a gallery of the landmark for every set.
     */
    private static JsonObject dumpHub(MinecraftServer server, Path out) throws Exception {
        // The backlot is the level under ModWorld.FIRST_MORNING; if it is not loaded, started logs
        // the exception.
        ServerLevel level = server.m_129880_(ModWorld.FIRST_MORNING);
        if (level == null) throw new IllegalStateException("the backlot is not loaded");
        // The arrival comes from the level's seed and the overworld's shared spawn x and z,
        // through Backlot.arrival.
        long seed = level.m_7328_();
        BlockPos spawn = server.m_129783_().m_220360_();
        BlockPos arrival = Backlot.arrival(seed, spawn.m_123341_(), spawn.m_123343_());
        // HUB_R blocks each way, rounded out to whole chunks. Arrival x 0 spans chunks -13 to 12,
        // 416 blocks, so the grid holds 416 * 416 * 57 cells, about 9.9 million per array.
        Grid gr = loadGrid(level, arrival.m_123341_() - HUB_R, arrival.m_123343_() - HUB_R,
                arrival.m_123341_() + HUB_R, arrival.m_123343_() + HUB_R);
        // The flood starts at the arrival even when it is not standable; in that case nothing is
        // flooded.
        boolean arrivalOk = gr.occupiable(arrival.m_123341_(), arrival.m_123342_(), arrival.m_123343_());
        boolean[] seen = flood(gr, arrival);

        List<String> bad = new ArrayList<>();
        if (!arrivalOk) bad.add("arrival not standable");

        // Lore on lecterns and in containers across the whole backlot grid.
        Reading lawn = readAll(level, gr, seen);

        // can anyone get inside the landmarks near the arrival? Only landmarks wholly inside the
        // area are checked.
        List<Backlot.Site> sites = new ArrayList<>();
        // The grid edges are turned into Backlot cell indices, and one extra cell is scanned on
        // each side.
        int t0 = Backlot.treeIndex(gr.x0), t1 = Backlot.treeIndex(gr.x0 + gr.w);
        int u0 = Backlot.treeIndex(gr.z0), u1 = Backlot.treeIndex(gr.z0 + gr.d);
        for (int ci = Backlot.cellOf(t0) - 1; ci <= Backlot.cellOf(t1) + 1; ci++)
            for (int cj = Backlot.cellOf(u0) - 1; cj <= Backlot.cellOf(u1) + 1; cj++) {
                Backlot.Site s = Backlot.site(seed, ci, cj);
                Plan.Built b = Landmarks.get(seed, s);
                // A site is kept only when its landmark, plus two blocks all round, lies inside
                // the grid.
                if (b != null && b.minX() - 2 >= gr.x0 && b.maxX() + 2 < gr.x0 + gr.w
                        && b.minZ() - 2 >= gr.z0 && b.maxZ() + 2 < gr.z0 + gr.d) sites.add(s);
            }
        // Sites are ordered by squared distance from their centre to the arrival, nearest first.
        sites.sort(Comparator.comparingDouble(s -> s.centre().m_123331_(arrival)));

        JsonArray near = new JsonArray();
        Set<String> nearSets = new TreeSet<>();
        int real = 0;
        for (Backlot.Site s : sites) {
            // A failing landmark adds near and its set to the verdict.
            JsonObject o = checkSite(level, seed, s, gr, seen);
            near.add(o);
            nearSets.add(s.set());
            if (s.real()) real++;
            if (!o.get("ok").getAsBoolean()) bad.add("near " + s.set());
        }

        // a top view of the area, and four views out from the arrival
        topHub(gr, seen, sites, seed, arrival, gr.x0, gr.z0, gr.w, gr.d, 2, true,
                out.resolve("hub_top.png"));
        // Four 360 by 200 views in a 2 by 2 sheet: east top left, south top right, west bottom
        // left, north bottom right. Each is turned 0.3 radians off its axis, with fog full at 150
        // blocks, no ambient light and full sky light.
        int W = 360, H = 200;
        BufferedImage around = new BufferedImage(W * 2, H * 2, BufferedImage.TYPE_INT_RGB);
        for (int k = 0; k < 4; k++) {
            BufferedImage v = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
            render(gr, v, 0, W, H, arrival.m_123341_() + 0.5, arrival.m_123342_() + 1.62, arrival.m_123343_() + 0.5,
                    k * Math.PI / 2 + 0.3, HUB_FOG, HUB_R * 0.75f, 0, 1.0);
            Graphics2D g = around.createGraphics();
            g.drawImage(v, (k % 2) * W, (k / 2) * H, null);
            label(g, "from the arrival, " + new String[]{"east", "south", "west", "north"}[k],
                    (k % 2) * W + 4, (k / 2) * H + 14);
            g.dispose();
        }
        ImageIO.write(around, "png", out.resolve("hub_arrival.png").toFile());

        // the nearest landmark of every set: a top tile, a view toward its door from out front,
        // and a view back at the door from just in front of it
        JsonArray gallery = new JsonArray();
        // Sheets of 16 sets in 4 columns; 20 sets give one sheet of 4 rows and a second of 1 row.
        // Each top tile is 64 blocks at 4 pixels, 256 pixels square, and each views cell holds two
        // 360 by 200 renders stacked.
        List<String> ids = Sets.ids();
        int per = 16, cols = 4, cw = 64, sc = 4;
        for (int sheet = 0; sheet * per < ids.size(); sheet++) {
            int n = Math.min(per, ids.size() - sheet * per);
            int rows = (n + cols - 1) / cols;
            BufferedImage tops = new BufferedImage(cols * cw * sc, rows * cw * sc, BufferedImage.TYPE_INT_RGB);
            BufferedImage views = new BufferedImage(cols * W, rows * H * 2, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < n; i++) {
                String id = ids.get(sheet * per + i);
                // A set with no site within 12 rings of cells, or whose site has no building, is
                // noted in the verdict and skipped.
                Backlot.Site s = siteFor(seed, id);
                if (s == null) { bad.add("no way in to " + id); continue; }
                Plan.Built b = Landmarks.get(seed, s);
                if (b == null) { bad.add("no building for " + id); continue; }
                // A 64 block square round the site, widened to whole chunks.
                Grid lg = loadGrid(level, s.x() - cw / 2, s.z() - cw / 2, s.x() + cw / 2, s.z() + cw / 2);
                // flood from the farthest standable spot in front of the door, 30 to 8 blocks out
                BlockPos d = b.door();
                Direction f = s.facing();
                BlockPos from = null;
                // Tries 30 blocks out first and steps in to 8, at the fixed height 65; the first
                // occupiable spot wins. With none, an all-false seen array is used and the door
                // reads as unreached.
                for (int k = 30; k >= 8 && from == null; k--) {
                    int fx = d.m_123341_() + f.m_122429_() * k, fz = d.m_123343_() + f.m_122431_() * k;
                    if (lg.occupiable(fx, 65, fz)) from = new BlockPos(fx, 65, fz);
                }
                boolean[] ls = from == null ? new boolean[lg.ids.length] : flood(lg, from);
                JsonObject o = checkSite(level, seed, s, lg, ls);
                gallery.add(o);
                if (!o.get("ok").getAsBoolean()) bad.add(id);

                String name = id + " / " + Landmarks.kind(s) + (s.real() ? "" : " (painted)");
                // topHub draws the tile to a file, which is read back into the sheet and then
                // deleted; every landmark reuses the same file name.
                Path tmp = out.resolve("_crop.png");
                topHub(lg, ls, List.of(s), seed, arrival, s.x() - cw / 2, s.z() - cw / 2, cw, cw,
                        sc, false, tmp);
                BufferedImage crop = ImageIO.read(tmp.toFile());
                Files.deleteIfExists(tmp);
                Graphics2D g = tops.createGraphics();
                g.drawImage(crop, (i % cols) * cw * sc, (i / cols) * cw * sc, null);
                label(g, name, (i % cols) * cw * sc + 4, (i / cols) * cw * sc + 14);
                g.dispose();

                // 20 blocks out in front of the door and 7 to the side, looking at it
                double ex = d.m_123341_() + 0.5 + f.m_122429_() * 20 + f.m_122427_().m_122429_() * 7;
                double ez = d.m_123343_() + 0.5 + f.m_122431_() * 20 + f.m_122427_().m_122431_() * 7;
                BufferedImage v = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
                render(lg, v, 0, W, H, ex, 66.62, ez,
                        Math.atan2(d.m_123343_() + 0.5 - ez, d.m_123341_() + 0.5 - ex),
                        HUB_FOG, 150f, 0, 1.0);
                // and from up to five blocks in front of the door, looking back at it
                BufferedImage v2 = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
                double cx = d.m_123341_() + 0.5, cz = d.m_123343_() + 0.5;
                // The same walk out as in views: up to five blocks while feet and head stay
                // passable.
                for (int k = 1; k <= 5; k++) {
                    int tx = d.m_123341_() + f.m_122429_() * k, tz = d.m_123343_() + f.m_122431_() * k;
                    if (!lg.passable(tx, d.m_123342_(), tz) || !lg.passable(tx, d.m_123342_() + 1, tz)) break;
                    cx = tx + 0.5; cz = tz + 0.5;
                }
                render(lg, v2, 0, W, H, cx, d.m_123342_() + 1.62, cz,
                        Math.atan2(d.m_123343_() + 0.5 - cz, d.m_123341_() + 0.5 - cx),
                        HUB_FOG, 150f, 0, 1.0);
                g = views.createGraphics();
                // The outer view goes in the top half of the cell and the close view below it.
                g.drawImage(v, (i % cols) * W, (i / cols) * H * 2, null);
                g.drawImage(v2, (i % cols) * W, (i / cols) * H * 2 + H, null);
                label(g, name, (i % cols) * W + 4, (i / cols) * H * 2 + 14);
                g.dispose();
                // tick the chunk source before the next landmark
                for (int k = 0; k < 8; k++) level.m_7726_().m_201698_(() -> true, false);
            }
            // One top sheet and one view sheet are written per group of 16 sets.
            ImageIO.write(tops, "png", out.resolve("hub_gallery_top_" + sheet + ".png").toFile());
            ImageIO.write(views, "png", out.resolve("hub_gallery_view_" + sheet + ".png").toFile());
        }

        JsonObject r = new JsonObject();
        r.addProperty("arrival", arrival.m_123344_());
        r.addProperty("arrivalStandable", arrivalOk);
        r.addProperty("nearWaysIn", near.size());
        r.addProperty("nearReal", real);
        r.addProperty("nearDistinctSets", nearSets.size());
        lawn.report(r, (gr.w >> 4) * (gr.d >> 4));
        r.add("near", near);
        r.add("gallery", gallery);
        r.addProperty("verdict", bad.isEmpty() ? "ok" : String.join("; ", bad));
        return r;
    }

    @Nullable
    private static Backlot.Site siteFor(long seed, String id) {
        // Searches rings of cells round cell 0,0 by Chebyshev distance, up to 12 out. Within a
        // ring it takes the first site of the set in ci then cj order. At most 625 cells are
        // looked at, and null means none matched.
        Backlot.Site best = null;
        for (int r = 0; r <= 12 && best == null; r++)
            for (int ci = -r; ci <= r; ci++) for (int cj = -r; cj <= r; cj++) {
                if (Math.max(Math.abs(ci), Math.abs(cj)) != r) continue;
                if (id.equals(Backlot.site(seed, ci, cj).set()) && best == null)
                    best = Backlot.site(seed, ci, cj);
            }
        return best;
    }

    /**
     * Copies a block area into a Grid the same way dump does. It rounds out to whole chunks, seeds
     * air at slot 0 and classifies before returning, so the result is ready for flood and
     * occupiable.
     */
    private static Grid loadGrid(ServerLevel level, int ax, int az, int bx, int bz) {
        // Corners are inclusive block coordinates; ax -200 and bx 200 give chunks -13 to 12.
        int cx0 = ax >> 4, cx1 = bx >> 4, cz0 = az >> 4, cz1 = bz >> 4;
        Grid gr = new Grid(cx0 << 4, cz0 << 4, (cx1 - cx0 + 1) << 4, (cz1 - cz0 + 1) << 4);
        gr.palette.add(Blocks.f_50016_.m_49966_());
        gr.index.put(gr.palette.get(0), (short) 0);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            LevelChunk c = level.m_6325_(cx, cz);
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) for (int y = Y0; y <= Y1; y++) {
                int x = (cx << 4) + lx, z = (cz << 4) + lz;
                m.m_122178_(x, y, z);
                BlockState s = c.m_8055_(m);
                Short k = gr.index.get(s);
                if (k == null) {
                    k = (short) gr.palette.size();
                    gr.palette.add(s);
                    gr.index.put(s, k);
                }
                int a = gr.at(x, y, z);
                gr.ids[a] = k;
                gr.light[a] = (byte) level.m_45517_(LightLayer.BLOCK, m);
                gr.sky[a] = (byte) level.m_45517_(LightLayer.SKY, m);
            }
        }
        gr.classify();
        return gr;
    }

    /** What a player can walk to from here, flooded the same way {@link #dump} floods. */
    private static boolean[] flood(Grid gr, BlockPos from) {
        // Makes the same moves as dump's flood, without the per-column heights, the cell count or
        // the edge check. A start that is not occupiable gives all false.
        boolean[] seen = new boolean[gr.ids.length];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        if (gr.occupiable(from.m_123341_(), from.m_123342_(), from.m_123343_())) {
            seen[gr.at(from.m_123341_(), from.m_123342_(), from.m_123343_())] = true;
            q.add(new int[]{from.m_123341_(), from.m_123342_(), from.m_123343_()});
        }
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!q.isEmpty()) {
            int[] c = q.poll();
            int x = c[0], y = c[1], z = c[2];
            short f = gr.id(x, y, z);
            if (gr.climb[f] && gr.occupiable(x, y + 1, z)) visit(gr, seen, q, x, y + 1, z);
            if (gr.occupiable(x, y - 1, z)) visit(gr, seen, q, x, y - 1, z);
            for (int[] o : dirs) {
                int nx = x + o[0], nz = z + o[1];
                if (gr.occupiable(nx, y, nz)) visit(gr, seen, q, nx, y, nz);
                else if (gr.passable(x, y + 2, z) && gr.occupiable(nx, y + 1, nz)) visit(gr, seen, q, nx, y + 1, nz);
                else if (gr.passable(nx, y, nz) && gr.passable(nx, y + 1, nz)) {
                    for (int dy = 1; dy <= 3; dy++) {
                        if (gr.occupiable(nx, y - dy, nz)) { visit(gr, seen, q, nx, y - dy, nz); break; }
                        if (!gr.passable(nx, y - dy, nz)) break;
                    }
                }
            }
        }
        return seen;
    }

    /**
     * Checks one landmark against its plan and the level: the door, the standing room before it,
     * whether the flood reached there, the spike mark, plan mismatches, blocks that cannot
     * survive, stray tree blocks, floating blocks and the planned lore lecterns. b is used without
     * a null test, and both callers pass only sites whose landmark exists.
     */
    private static JsonObject checkSite(ServerLevel level, long seed, Backlot.Site s, Grid gr, boolean[] seen) {
        Plan.Built b = Landmarks.get(seed, s);
        JsonObject o = new JsonObject();
        String kind = Landmarks.kind(s);
        o.addProperty("set", s.set());
        o.addProperty("kind", kind);
        o.addProperty("real", s.real());
        o.addProperty("site", s.x() + "," + s.z());
        o.addProperty("facing", s.facing().m_122433_());
        o.addProperty("size", b.maxX() - b.minX() + 1 + "x" + (b.maxZ() - b.minZ() + 1));
        // offCentre is the larger axis distance from the site to the footprint's floored centre.
        // minX 10 and maxX 21 give centre 15, one block from a site at x 16.
        int off = Math.max(Math.abs(Math.floorDiv(b.minX() + b.maxX(), 2) - s.x()),
                Math.abs(Math.floorDiv(b.minZ() + b.maxZ(), 2) - s.z()));
        o.addProperty("offCentre", off);

        BlockPos d = b.door();
        o.addProperty("door", d.m_123344_());
        // The door checks read the live level, so they work even outside the grid.
        BlockState lo = level.m_8055_(d);
        BlockState hi = level.m_8055_(d.m_7494_());
        // Whole means stage door halves in both blocks, the lower one marked lower, facing the
        // site's way, and targeting NEXT on a real site or BACK on a painted one.
        boolean whole = lo.m_60713_(ModBlocks.STAGE_DOOR.get()) && hi.m_60713_(ModBlocks.STAGE_DOOR.get())
                && lo.m_61143_(StageDoorBlock.HALF) == DoubleBlockHalf.LOWER
                && lo.m_61143_(StageDoorBlock.TARGET)
                    == (s.real() ? StageTarget.NEXT : StageTarget.BACK)
                && lo.m_61143_(StageDoorBlock.f_54117_) == s.facing();
        Direction f = s.facing();
        int fx = d.m_123341_() + f.m_122429_(), fz = d.m_123343_() + f.m_122431_();
        // Standing room and reach are tested in the grid, one block out at door level; outside the
        // grid both are false.
        boolean front = gr.occupiable(fx, d.m_123342_(), fz);
        boolean reach = gr.in(fx, d.m_123342_(), fz) && seen[gr.at(fx, d.m_123342_(), fz)];
        o.addProperty("doorWhole", whole);
        o.addProperty("doorStandable", front);
        o.addProperty("doorReachable", reach);

        // a spike mark in front of the door, under air or liquid
        BlockPos mk = d.m_7495_().m_121945_(f);
        BlockState over = level.m_8055_(mk.m_7494_());
        boolean marked = level.m_8055_(mk).m_60713_(ModBlocks.SPIKE_MARK.get())
                && (over.m_60795_() || over.m_60734_() instanceof LiquidBlock);
        o.addProperty("marked", marked);

        // does the landmark stand as planned?
        int wrong = 0, popped = 0, trees = 0;
        JsonArray detail = new JsonArray();
        for (Map.Entry<Long, BlockState> e : b.blocks().entrySet()) {
            BlockPos p = BlockPos.m_122022_(e.getKey());
            BlockState want = e.getValue();
            BlockState have = level.m_8055_(p);
            // A cell counts as wrong when the states differ and are not both air, so plan air
            // against cave air is not counted.
            if (!have.equals(want) && (!want.m_60795_() || !have.m_60795_())) {
                wrong++;
                // detail is shared: mismatches add lines only while it holds fewer than 6,
                // cannot-stay lines fewer than 10, floating lines fewer than 12. Earlier kinds can
                // therefore crowd out later ones.
                if (detail.size() < 6)
                    detail.add("want " + want + " have " + have + " at " + p.m_123344_());
            }
            // blocks that cannot survive where they are
            if (!have.m_60795_() && !have.m_60710_(level, p)) {
                popped++;
                if (detail.size() < 10)
                    detail.add("cannot stay: " + have + " at " + p.m_123344_());
            }
        }
        // logs and leaves in or just around the landmark that are not part of it
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans the footprint plus one block round it, at heights 65 to 80, for logs and leaves
        // that the plan does not place.
        for (int x = b.minX() - 1; x <= b.maxX() + 1; x++)
            for (int z = b.minZ() - 1; z <= b.maxZ() + 1; z++)
                for (int y = 65; y <= 80; y++) {
                    BlockState h = level.m_8055_(m.m_122178_(x, y, z));
                    if ((h.m_204336_(BlockTags.f_13106_) || h.m_204336_(BlockTags.f_13035_))
                            && !b.blocks().containsKey(m.m_121878_())) trees++;
                }

        // blocks above y 65 with nothing on any side of them
        int floating = 0;
        for (Map.Entry<Long, BlockState> e : b.blocks().entrySet()) {
            BlockPos p = BlockPos.m_122022_(e.getKey());
            BlockState have = level.m_8055_(p);
            // Only non-air plan blocks above 65 are tested. A block is floating when all six of
            // its neighbours are air.
            if (have.m_60795_() || p.m_123342_() <= 65) continue;
            boolean held = false;
            for (Direction dir : Direction.values())
                if (!level.m_8055_(p.m_121945_(dir)).m_60795_()) { held = true; break; }
            if (!held) {
                floating++;
                if (detail.size() < 12) detail.add("floating: " + have + " at " + p.m_123344_());
            }
        }
        o.addProperty("mismatched", wrong);
        o.addProperty("popped", popped);
        o.addProperty("floating", floating);
        o.addProperty("treeBlocksInside", trees);
        o.add("detail", detail);

        // the lore lecterns as planned, against what is there and whether it can be reached
        boolean papers = true;
        JsonArray programme = new JsonArray();
        // Every planned lectern must hold its planned book and be reached from beside it; papers
        // stays true when none are planned.
        for (Plan.Lectern l : b.lecterns()) {
            String have = level.m_7702_(l.pos()) instanceof LecternBlockEntity lb
                    ? LoreBooks.idOf(lb.m_59566_()) : null;
            boolean near = reachableBeside(gr, seen, l.pos().m_123341_(), l.pos().m_123342_(), l.pos().m_123343_());
            papers &= l.id().equals(have) && near;
            programme.add(l.pos().m_123344_() + " " + l.id()
                    + (l.id().equals(have) ? "" : " MISSING (has " + have + ")")
                    + (near ? "" : " (out of reach)"));
        }
        o.add("programme", programme);
        // ok also needs the footprint to be at most one block off centre.
        o.addProperty("ok", whole && front && reach && marked && wrong == 0 && popped == 0
                && trees == 0 && floating == 0 && off <= 1 && papers);
        return o;
    }

    /**
     * Draws white bold text over a black copy shifted one pixel right and down, so it reads on
     * light and dark ground.
     */
    private static void label(Graphics2D g, String text, int x, int y) {
        g.setFont(new Font("SansSerif", Font.BOLD, 12));
        g.setColor(Color.BLACK);
        g.drawString(text, x + 1, y + 1);
        g.setColor(Color.WHITE);
        g.drawString(text, x, y);
    }

    /**
     * A top view shaded by the height of the highest block, with each landmark's door marked and,
     * with labels, its outline and set name.
     */
    private static void topHub(Grid gr, boolean[] seen, List<Backlot.Site> sites, long seed, BlockPos arrival,
                               int ax, int az, int aw, int ad, int sc, boolean labels, Path file) throws Exception {
        // Colours each column by its highest block that is neither air nor the one excluded block,
        // searching down from Y1. A column with no such block stays black.
        BufferedImage img = new BufferedImage(aw * sc, ad * sc, BufferedImage.TYPE_INT_RGB);
        for (int z = az; z < az + ad; z++) for (int x = ax; x < ax + aw; x++) {
            int c = 0;
            if (gr.in(x, Y0, z)) for (int y = Y1; y >= Y0; y--) {
                BlockState s = gr.get(x, y, z);
                if (s.m_60795_() || s.m_60713_(Blocks.f_152480_)) continue;
                // Brightness is 0.8 at height 64 and rises 0.04 per level, clamped to 0.35 to 1.3;
                // height 70 gives 1.04.
                c = scale(colour(gr, s, x, y, z), Math.max(0.35, Math.min(1.3, 0.8 + (y - 64) * 0.04)));
                // ground at y 64 that is not walked on from above is tinted
                if (y == 64 && !seen[gr.at(x, 65, z)]
                        && s.m_60713_(Blocks.f_50440_)) c = mix(c, 0x400010, 0.5);
                break;
            }
            fillAt(img, x - ax, z - az, c, sc);
        }
        Graphics2D g = img.createGraphics();
        for (Backlot.Site s : sites) {
            Plan.Built b = Landmarks.get(seed, s);
            if (b == null) continue;
            BlockPos d = b.door();
            // Door dots are green for real sites and magenta for painted ones: one block at 4 or
            // more pixels a block, 5 by 5 blocks below that.
            dotAt(img, d.m_123341_() - ax, d.m_123343_() - az, s.real() ? 0x20FF40 : 0xFF20FF, sc, sc >= 4 ? 0 : 2);
            if (!labels) continue;
            // With labels, the footprint is outlined in yellow and the set name is written under
            // it.
            g.setColor(new Color(0xffff00));
            g.drawRect((b.minX() - ax) * sc, (b.minZ() - az) * sc,
                    (b.maxX() - b.minX() + 1) * sc, (b.maxZ() - b.minZ() + 1) * sc);
            label(g, s.set(), (s.x() - ax) * sc - 20, (b.maxZ() - az) * sc + 14);
        }
        g.dispose();
        // The arrival is drawn last, in cyan, so it sits on top of everything else.
        dotAt(img, arrival.m_123341_() - ax, arrival.m_123343_() - az, 0x20E0FF, sc, sc >= 4 ? 1 : 3);
        ImageIO.write(img, "png", file.toFile());
    }
}
