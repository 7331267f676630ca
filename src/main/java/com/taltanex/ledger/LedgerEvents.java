/*
 * Turns Forge game events into a per-player ledger of habits: logins, periodic movement samples,
 * block placement and breaking, sleeping, right-clicks, hits dealt and deaths. Each handler keeps
 * to server-side players, fetches the ledger through LedgerData.of and updates counters, bounded
 * samples or first-seen positions. Several handlers also require the dimension Level.f_46428_.
 * Chunks get ChunkSafety data, which is initialised once on load and marked on every player
 * placement. Two static maps keyed by player UUID carry look-back state between ticks, and
 * Progress is called when a habit breaks or a player dies.
 */
package com.taltanex.ledger;

import com.taltanex.director.Progress;
import com.taltanex.world.DeathCapture;
import com.taltanex.world.Margin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LedgerEvents {

    private LedgerEvents() {
    }

    @SubscribeEvent
    public static void attachChunk(AttachCapabilitiesEvent<LevelChunk> event) {
        ChunkSafety.attach(event);
    }

    @SubscribeEvent
    public static void chunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // The initialised flag makes this run once per chunk's attached data, so later reloads
        // keep the first preexisting verdict. A chunk counts as preexisting only when m_6319_() is
        // above zero and the event does not report it as newly generated.
        ChunkSafety s = ChunkSafety.of(chunk);
        if (s != null && !s.initialised) {
            s.initialised = true;
            s.preexisting = chunk.m_6319_() > 0L && !event.isNewChunk();
            chunk.m_8092_(true); // persist the bitset
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        PlayerLedger l = LedgerData.of(p);
        // Counts every login, while firstDay and dayOneSpawn are each set only on the first login
        // that finds them unset.
        l.sessions++;
        if (l.firstDay < 0) {
            // Integer division by 24000, the tick length of a day, gives a day number; for example
            // 50000 gives day 2.
            l.firstDay = p.m_284548_().m_46468_() / 24000L;
        }
        if (l.dayOneSpawn == null) {
            l.dayOneSpawn = p.m_20183_();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p) || p.m_5833_()) {
            return;
        }
        trackLookBack(p); // every tick: one cheap yaw buffer
        // The rest runs once per 20 ticks of the counter f_19797_ and only in Level.f_46428_,
        // which is why playTicks grows by 20 at a time.
        if (p.f_19797_ % 20 != 0 || p.m_9236_().m_46472_() != Level.f_46428_) {
            return;
        }
        PlayerLedger l = LedgerData.of(p);
        ServerLevel level = p.m_284548_();
        l.playTicks += 20;
        l.addTrail(p.m_20183_(), level.m_46467_(), Tactic.of(p.m_21205_(), false));

        long time = level.m_46468_() % 24000L;
        // Time of day is taken modulo 24000 and must lie strictly between 13000 and 23000. For
        // example 14000 qualifies but 13000 does not, and the position is stored only once.
        if (l.firstNight == null && time > 13000 && time < 23000) {
            l.firstNight = p.m_20183_();
        }
        if (l.firstCave == null && underground(level, p.m_20183_())) {
            l.firstCave = p.m_20183_();
        }
        // Because 600 is a multiple of 20, this runs on every thirtieth pass of the 20-tick block
        // above.
        if (p.f_19797_ % 600 == 0) {
            updateRefuge(level, p, l);
        }
    }

    /**
     * Needs both a failed m_45527_ test and a height more than 6 below the heightmap column top.
     * With a top of 70, y must be 63 or lower.
     */
    public static boolean underground(ServerLevel level, BlockPos pos) {
        return !level.m_45527_(pos)
                && pos.m_123342_() < level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_()) - 6;
    }

    // Refuge: where the player keeps sheltering. Cell weights decay each update and the bed
    // takes precedence when it lies near the strongest cell.
    private static final double REFUGE_DECAY = Math.pow(0.5, 1.0 / 2400); // per 600-tick update

    private static void updateRefuge(ServerLevel level, ServerPlayer p, PlayerLedger l) {
        // Decay runs before the new credit is added, and cells that fall below 0.05 are dropped so
        // the map holds only live cells.
        l.refugeWeights.replaceAll((k, v) -> (float) (v * REFUGE_DECAY));
        l.refugeWeights.values().removeIf(v -> v < 0.05f);
        BlockPos pos = p.m_20183_(); // shelter credit: enclosed = roofed within 6 AND walled horizontally
        if (enclosed(level, pos)) {
            // Arithmetic shifts group blocks into 8 by 4 by 8 cells, and also floor negative
            // coordinates. For example x = -1 gives cell -1, which covers x -8 to -1.
            long cell = BlockPos.m_121882_(pos.m_123341_() >> 3, pos.m_123342_() >> 2, pos.m_123343_() >> 3); // coarse cell id
            l.refugeWeights.merge(cell, 1f, Float::sum);
        }
        // A merge adds at most one key per update, so removing the single weakest entry keeps the
        // map at no more than 256 cells.
        if (l.refugeWeights.size() > 256) {
            long worst = l.refugeWeights.entrySet().stream().min(Map.Entry.comparingByValue())
                    .get().getKey();
            l.refugeWeights.remove(worst);
        }
        l.refugeWeights.entrySet().stream().max(Map.Entry.comparingByValue()).ifPresent(e -> {
            if (e.getValue() < 3f) {
                return; // not yet seen dwelling here
            }
            BlockPos c = BlockPos.m_122022_(e.getKey());
            // Unpacks the strongest cell and shifts it back to block space, placing the anchor at
            // the cell's horizontal centre and one block above its floor. For example cell (2, 16,
            // -1) gives (20, 65, -4).
            BlockPos a = new BlockPos((c.m_123341_() << 3) + 4, (c.m_123342_() << 2) + 1, (c.m_123343_() << 3) + 4);
            // The bed counts as near when its squared distance to the anchor is below 400, about
            // 20 blocks.
            l.refuge = (l.bed != null && l.bed.m_123331_(a) < 400) ? l.bed : a; // bed wins when nearby
        });
    }

    public static boolean enclosed(ServerLevel level, BlockPos pos) {
        boolean roof = false;
        // Finds a roof by scanning 2 to 6 blocks above the position and stops at the first block
        // that fails m_60795_.
        for (int y = 2; y <= 6 && !roof; y++) {
            roof = !level.m_8055_(pos.m_6630_(y)).m_60795_();
        }
        if (!roof) {
            return false;
        }
        int closed = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Each horizontal direction counts as one wall if any of the 8 blocks out, at foot or
            // head height, fails m_60795_. The break stops a side from counting twice.
            for (int i = 1; i <= 8; i++) {
                if (!level.m_8055_(pos.m_5484_(d, i)).m_60795_()
                        || !level.m_8055_(pos.m_5484_(d, i).m_7494_()).m_60795_()) {
                    closed++;
                    break;
                }
            }
        }
        return closed >= 3; // at least three walled sides
    }

    // Look-back: turning to look behind without cause, debounced 30 ticks.
    private static final Map<UUID, float[]> YAW_HISTORY = new HashMap<>();
    private static final Map<UUID, Long> LAST_LOOKBACK = new HashMap<>();

    private static void trackLookBack(ServerPlayer p) {
        // A ring of 8 yaw samples indexed by the tick counter modulo 8. The slot is read before
        // being overwritten, so old holds the yaw from 8 ticks earlier.
        float[] h = YAW_HISTORY.computeIfAbsent(p.m_20148_(), k -> new float[8]);
        int i = p.f_19797_ % 8;
        float old = h[i];
        h[i] = p.m_146908_();
        // The buffer is still updated before these exits, so it stays current while the counter is
        // below 40 or within 100 ticks of either m_21215_() or m_21213_().
        if (p.f_19797_ < 40 || p.m_21215_() > p.f_19797_ - 100
                || p.m_21213_() > p.f_19797_ - 100) {
            return; // recent combat context — excluded entirely
        }
        // Folds the yaw change into the range -180 to 180 before taking its size, so the turn
        // across the wrap comes out small. For example new 170 and old -170 gives a difference of
        // 340, which becomes |200 - 180| = 20.
        float diff = Math.abs(((p.m_146908_() - old) % 360 + 540) % 360 - 180);
        if (diff > 135) {
            long now = p.m_9236_().m_46467_();
            Long last = LAST_LOOKBACK.get(p.m_20148_());
            // Debounce is measured in game time, so at most one look-back is counted per 30 ticks.
            if (last != null && now - last < 30) {
                return;
            }
            if (!p.m_9236_().m_45976_(Monster.class,
                    p.m_20191_().m_82400_(16)).isEmpty()) {
                return; // mobs nearby explain it
            }
            LAST_LOOKBACK.put(p.m_20148_(), now);
            LedgerData.of(p).lookBacks++;
        }
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        BlockPos pos = event.getPos();
        // Chunk marking runs for any server player placing in any dimension, before the ledger
        // filters below.
        ChunkSafety s = ChunkSafety.of(level.m_46745_(pos));
        if (s != null) {
            s.markPlaced(pos);
            level.m_46745_(pos).m_8092_(true); // bitset must survive unrelated saves
        }
        if (level.m_46472_() != Level.f_46428_ || Margin.isMargin(level)) {
            return;
        }
        PlayerLedger l = LedgerData.of(p);
        BlockState state = event.getPlacedBlock();
        l.placed++;
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        l.palette.merge(id, 1, Integer::sum);
        // Eviction runs after the merge, so a newly seen block with count 1 can be the one removed
        // when the palette already holds 64 others; ties pick any minimum.
        if (l.palette.size() > 64) {
            String least = l.palette.entrySet().stream().min(Map.Entry.comparingByValue())
                    .get().getKey();
            l.palette.remove(least);
        }
        // observe is called on every placement, but novelty only fires once more than 200 blocks
        // have been placed.
        if (l.observe("block", id) && l.placed > 200) {
            Progress.novelty(p, l, "building");
        }
        // Torch discipline: cave torch spacing
        if ((state.m_60734_() instanceof TorchBlock || state.m_60734_() instanceof WallTorchBlock)
                && underground(level, pos)) {
            if (l.lastCaveTorch != null) {
                // Rounded straight-line distance from the previous cave torch. Only 2 to 24 is
                // recorded, but the last-torch position moves on every cave torch, even when the
                // gap is out of range.
                int d = (int) Math.round(Math.sqrt(l.lastCaveTorch.m_123331_(pos)));
                if (d >= 2 && d <= 24) {
                    l.torchSpacing.add(d);
                }
            }
            l.lastCaveTorch = pos.m_7949_();
        }
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer p)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        BlockPos pos = event.getPos();
        PlayerLedger l = LedgerData.of(p);
        // Ore positions are stored as packed longs, and once 256 are held further ores are simply
        // not recorded.
        if (event.getState().m_204336_(Tags.Blocks.ORES) && l.oresTaken.size() < 256) {
            l.oresTaken.add(pos.m_121878_());
        }
        // Tunnel shape is sampled only when the m_188503_(4) draw returns zero.
        if (underground(level, pos) && level.f_46441_.m_188503_(4) == 0) {
            Direction facing = p.m_6350_();
            l.bearing[facing.m_122416_()]++;
            int h = 1;
            // h ends between 1 and 5, counting up while the block h above the broken one passes
            // m_60795_. It is stored as at least 2.
            while (h < 5 && level.m_8055_(pos.m_6630_(h)).m_60795_()) {
                h++;
            }
            int w = 1;
            Direction side = facing.m_122427_();
            // Probes up to 2 blocks on each side along facing.m_122427_() and stops at the first
            // blocked one, so w runs 1 to 5 and is stored capped at 3. For example 1 open on one
            // side and 2 on the other gives 4, stored as 3.
            for (int s = -1; s <= 1; s += 2) {
                for (int i = 1; i <= 2 && level.m_8055_(pos.m_5484_(side, i * s)).m_60795_(); i++) {
                    w++;
                }
            }
            l.tunnelHeight.add(Math.max(2, h));
            l.tunnelWidth.add(Math.min(3, w));
            // Branch spacing: distance between successive parallel runs
            if (l.lastBranchStart != null) {
                // Measures the offset across the facing direction: facing along X compares z,
                // otherwise x.
                int along = Math.abs(facing.m_122434_() == Direction.Axis.X
                        ? pos.m_123343_() - l.lastBranchStart.m_123343_()
                        : pos.m_123341_() - l.lastBranchStart.m_123341_());
                // An offset outside 2 to 8 records nothing and leaves the branch start where it
                // was, so only plausible parallel runs move it.
                if (along >= 2 && along <= 8 && facing.m_122434_() != Direction.Axis.Y) {
                    l.branchSpacing.add(along);
                    l.lastBranchStart = pos.m_7949_();
                }
            } else {
                l.lastBranchStart = pos.m_7949_();
            }
        }
    }

    @SubscribeEvent
    public static void sleep(PlayerSleepInBedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_9236_().m_46472_() != Level.f_46428_) {
            return;
        }
        PlayerLedger l = LedgerData.of(p);
        l.bed = event.getPos().m_7949_();
        int t = (int) (p.m_9236_().m_46468_() % 24000L);
        // The deviation test runs before the new time is added, so tonight's time cannot shift the
        // mode it is compared with. It needs at least 5 earlier samples and a gap over 2000 from
        // mode(1000)[0].
        if (l.sleepTimes.size() >= 5 && Math.abs(l.sleepTimes.mode(1000)[0] - t) > 2000) {
            Progress.novelty(p, l, "bedtime");
        }
        l.sleepTimes.add(t);
    }

    @SubscribeEvent
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_9236_().m_46472_() != Level.f_46428_) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState state = p.m_9236_().m_8055_(pos);
        PlayerLedger l = LedgerData.of(p);
        // Only right-clicks on the block Blocks.f_50091_ record the time of day into craftTimes.
        if (state.m_60713_(Blocks.f_50091_)) {
            l.craftTimes.add((int) (p.m_9236_().m_46468_() % 24000L));
        }
        BlockEntity be = p.m_9236_().m_7702_(pos);
        if (be instanceof Container) {
            l.containerOpens.merge(pos.m_121878_(), 1, Integer::sum);
            // Keeps the 16 most-opened container positions; as with the palette, a position just
            // added with count 1 may be the one evicted.
            if (l.containerOpens.size() > 16) {
                long least = l.containerOpens.entrySet().stream().min(Map.Entry.comparingByValue())
                        .get().getKey();
                l.containerOpens.remove(least);
            }
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Credits only hits whose causing entity is a server player, and skips damage that player
        // deals to themself.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p) || event.getEntity() == p) {
            return;
        }
        // The second flag is true when the source's m_7640_() is not the player, unlike the tick
        // sampling, which always passes false.
        Tactic t = Tactic.of(p.m_21205_(), event.getSource().m_7640_() != p);
        PlayerLedger l = LedgerData.of(p);
        l.tactics[t.ordinal()]++;
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        PlayerLedger l = LedgerData.of(p);
        PlayerLedger.Death d = new PlayerLedger.Death();
        d.pos = p.m_20183_();
        d.dim = p.m_9236_().m_46472_().m_135782_().toString();
        d.gameTime = p.m_9236_().m_46467_();
        d.cause = event.getSource().m_19385_();
        d.killer = event.getSource().m_7639_() == null ? "" : BuiltInRegistries.f_256780_
                .m_7981_(event.getSource().m_7639_().m_6095_()).toString();
        int n = Math.min(30, l.trailSize);
        d.lastTrail = new long[n];
        // Copies at most the last 30 trail entries in the reverse of trailAt order, so trailAt(0)
        // lands in the final slot.
        for (int i = 0; i < n; i++) {
            d.lastTrail[n - 1 - i] = l.trailAt(i).m_121878_();
        }
        l.deaths.add(d);
        // Drops from the front, the earliest added, so at most 8 deaths are kept.
        while (l.deaths.size() > 8) {
            l.deaths.remove(0);
        }
        // Deaths in any dimension are stored in the list, but firstDeath and DeathCapture only use
        // deaths in Level.f_46428_. Progress.onDeath runs for every player death.
        if (l.firstDeath == null && p.m_9236_().m_46472_() == Level.f_46428_) {
            l.firstDeath = d.pos;
        }
        if (p.m_9236_().m_46472_() == Level.f_46428_) {
            DeathCapture.capture(p.m_284548_(), p, d.pos);
        }
        Progress.onDeath(p, l, event.getSource());
    }

    public static boolean isPlayer(Player p) {
        return p instanceof ServerPlayer;
    }
}
