package com.taltanex.dread.worldglitch.client;

import com.taltanex.Taltanex;
import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only phantom blocks: temporary block changes on the local level, journaled with
 * the state they replaced and put back when they expire, when the player comes close, when
 * their reveal flags say so, or when the player interacts with them. The staging helpers
 * that place signs, carpets, torches and flowers live here too.
 */
public final class PhantomBlocks {

    private PhantomBlocks() {}

    /** Flag bits for {@link #set}. */
    public static final int SHY = 1;       // reverts when it is near the player and out of view
    public static final int GAZE = 2;      // reverts after about 100 ticks of being looked at

    private static final int MAX = 128;    // journal cap
    private static final int NEAR = 6;     // a phantom this close to the player reverts
    private static final int TOUCH = 6;
    private static final int FLAGS = 18;

    static final class Entry {
        final ClientLevel level;
        final BlockPos pos;
        final BlockState original;
        BlockState phantom;
        int ttl;
        final int flags;
        final String owner;
        int gaze;

        Entry(
            ClientLevel level, BlockPos pos, BlockState original, BlockState phantom,
            int ttl, int flags, String owner
        ) {
            this.level = level;
            this.pos = pos;
            this.original = original;
            this.phantom = phantom;
            this.ttl = ttl;
            this.flags = flags;
            this.owner = owner;
        }
    }

    private static final Map<BlockPos, Entry> JOURNAL = new LinkedHashMap<>();

    /** Whether a phantom is journaled at this position. */
    public static boolean has(BlockPos pos) {
        return JOURNAL.containsKey(pos);
    }

    /**
     * Places a client-side phantom block. The replaced and the new state must both be air or
     * one of the allowed kinds, without fluid, and the replaced one without a block entity.
     * Never within {@link #NEAR} blocks of the player, and capped at {@link #MAX} cells.
     */
    public static boolean set(BlockPos pos, BlockState state, int ttl) {
        return set(pos, state, ttl, 0, "phantom");
    }

    /** As {@link #set(BlockPos, BlockState, int)} with reveal {@code flags} and an
     *  {@code owner} recorded in the journal. */
    public static boolean set(BlockPos pos, BlockState state, int ttl, int flags, String owner) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalPlayer pl = mc.f_91074_;
        if (level == null || pl == null || ttl <= 0) return false;
        pos = pos.m_7949_();
        if (!level.m_46749_(pos) || !WorldGlitchClient.steady(pl)) return false;
        // Distance is squared, so 36 is NEAR squared: nothing is placed within 6 blocks of the
        // player's feet.
        if (pos.m_203193_(pl.m_20182_()) < 36D) return false; // never at the feet
        Entry old = JOURNAL.get(pos);
        BlockState cur = level.m_8055_(pos);
        // Rewriting an existing phantom is allowed only while the cell still holds the state we
        // last put there; any other state means the level changed it, and the journal must not
        // claim it.
        if (old != null && cur != old.phantom) return false; // something real happened there
        // On a rewrite the first replaced state is kept, so a later restore always returns the
        // cell to what stood there before any phantom.
        BlockState original = old != null ? old.original : cur;
        // Block entities are refused for the replaced state because restoring only puts back the
        // block state, and any data held by the entity would be lost.
        if (cur == state || !allowed(original) || !allowed(state) || original.m_155947_()) return false;
        if (!original.m_60819_().m_76178_() || !state.m_60819_().m_76178_()) return false;
        // The cap counts cells, not calls: rewriting a journaled cell is still allowed when the
        // journal is full.
        if (old == null && JOURNAL.size() >= MAX) return false;
        if (!apply(level, pos, state)) return false;
        // The state is read back after the write because the level may adjust it on placement, and
        // later checks compare by identity against exactly this stored state.
        BlockState now = level.m_8055_(pos);
        if (old != null) {
            old.phantom = now;
            // Time to live is capped at 12000 ticks, for example a requested 20000 becomes 12000.
            old.ttl = Math.min(ttl, 12_000);
        } else {
            JOURNAL.put(pos, new Entry(level, pos, original, now, Math.min(ttl, 12_000), flags, owner));
        }
        return true;
    }

    /**
     * Interacting with a phantom block puts the original back and swallows the input.
     */
    @Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Touch {
        private Touch() {}

        @SubscribeEvent
        public static void reach(InputEvent.InteractionKeyMappingTriggered e) {
            Minecraft mc = Minecraft.m_91087_();
            if (!(mc.f_91077_ instanceof BlockHitResult hit)
                || hit.m_6662_() != HitResult.Type.BLOCK) return;
            // The entry is removed before restoring, so a second trigger on the same cell finds
            // nothing and the input passes through.
            Entry entry = JOURNAL.remove(hit.m_82425_());
            if (entry == null) return;
            restore(entry);
            // Cancelling the event swallows the click, so the player neither swings nor interacts
            // with the cell this tick.
            e.setSwingHand(false);
            e.setCanceled(true);
        }
    }

    /** Number of journaled phantoms recorded under {@code owner}. */
    static int count(String owner) {
        int n = 0;
        for (Entry e : JOURNAL.values()) {
            if (e.owner.equals(owner)) n++;
        }
        return n;
    }

    /** States a phantom may replace or become. */
    static boolean allowed(BlockState s) {
        // Air is always allowed, so a phantom can appear in empty space and restore back to it.
        if (s.m_60795_()) return true;
        Block b = s.m_60734_();
        // Redstone torches are excluded before the torch check because they are a subclass of
        // TorchBlock.
        if (b instanceof RedstoneTorchBlock) return false;
        return b instanceof TorchBlock || b instanceof LanternBlock || b instanceof FlowerBlock
            || b instanceof CarpetBlock
            || b instanceof StandingSignBlock || b instanceof WallSignBlock;
    }

    /**
     * Any runtime exception from the level write counts as a refusal, so callers only ever see
     * true or false.
     */
    private static boolean apply(ClientLevel level, BlockPos pos, BlockState state) {
        try {
            return level.m_7731_(pos, state, FLAGS);
        } catch (RuntimeException e) {
            // A refused state just leaves the cell alone.
            Taltanex.LOGGER.warn("Dread: phantom block at {} refused", pos, e);
            return false;
        }
    }

    // --- tick housekeeping --------------------------------------------------------------

    static void tick(Minecraft mc) {
        if (JOURNAL.isEmpty()) return;
        ClientLevel level = mc.f_91073_;
        LocalPlayer pl = mc.f_91074_;
        // This assumes a player is present whenever the journal is non-empty; the journal is only
        // filled through set, which requires one.
        Vec3 at = pl.m_20182_();
        Iterator<Entry> it = JOURNAL.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // Identity comparison: any state other than the exact one we placed means the cell was
            // changed by the level or the server, so the entry is dropped without restoring, to
            // avoid overwriting a real change.
            if (e.level != level || level.m_8055_(e.pos) != e.phantom) {
                it.remove(); // changed or gone right under us — stop tracking, never revert
                continue;
            }
            Vec3 c = Vec3.m_82512_(e.pos);
            double d2 = c.m_82557_(at);
            // The time to live counts down every tick, even for phantoms that revert here for
            // being near.
            boolean back = --e.ttl <= 0 || d2 < NEAR * (double) NEAR;
            // A shy phantom reverts once it is within 8 blocks and out of view; a gaze
            // phantom reverts after about 100 ticks of being looked at, decaying when not.
            if (!back && (e.flags & SHY) != 0 && d2 < 64D && !WorldGlitchClient.inView(pl, c, 0.45D)) back = true;
            if (!back && (e.flags & GAZE) != 0) {
                // The 0.992 threshold is much tighter than the shy check's 0.45, so only a
                // near-direct look counts; looking away takes 2 from the count per tick, so the
                // 100 ticks need a mostly steady gaze.
                if (WorldGlitchClient.inView(pl, c, 0.992D)) back = ++e.gaze >= 100;
                else e.gaze = Math.max(0, e.gaze - 2);
            }
            if (back) {
                restore(e);
                it.remove();
            }
        }
    }

    private static void restore(Entry e) {
        // The restore is skipped when the cell no longer holds our state, so a real change is
        // never overwritten.
        if (e.level.m_8055_(e.pos) == e.phantom) apply(e.level, e.pos, e.original);
    }

    /** Reverts every phantom on the current level that still holds ours, then forgets all. */
    static void reset() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        for (Entry e : JOURNAL.values()) {
            // Entries from another level are forgotten without being touched, since writing into a
            // level no longer shown would be meaningless.
            if (e.level == level) restore(e);
        }
        JOURNAL.clear();
    }

    // --- tricks ---------------------------------------------------------------------------

    /**
     * Stages one to six scenes near the player, by kind: 0 a wall sign, 1 carpet marks,
     * 2 a torch in the dark, 3 a line of flowers, 4 random kinds.
     */
    static void cue(float[] args, String text) {
        Minecraft mc = Minecraft.m_91087_();
        if (!DreadClient.allowed("worldglitch.phantomBlocks")
            || mc.f_91073_ == null || mc.f_91074_ == null || !WorldGlitchClient.steady(mc.f_91074_)) return;
        int count = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 0, 1F), 1F, 6F);
        int kind = (int) WorldGlitchClient.arg(args, 1, 4F);
        int last = -1;
        for (int i = 0; i < count; i++) {
            // The range 0 to 3 covers the four staged kinds; a kind outside 0 to 3 falls to
            // flowers in stage.
            int k = kind == 4 ? WorldGlitchClient.between(0, 3) : kind; // random: never the same kind twice in a row
            if (kind == 4) {
                while (k == last) k = WorldGlitchClient.between(0, 3);
            }
            // A failed scene falls back to flowers once; a failed flower scene is not retried.
            if (!stage(mc, k) && k != 3) stage(mc, 3); // fall back to the flowers
            last = k;
        }
    }

    private static boolean stage(Minecraft mc, int kind) {
        return switch (kind) {
            case 0 -> sign(mc);
            case 1 -> tape(mc);
            case 2 -> torch(mc);
            default -> flowers(mc);
        };
    }

    private static int life() {
        return WorldGlitchClient.between(1200, 4800); // 1–4 minutes
    }

    /** A free floor cell 12 to 30 blocks behind the player and out of view; with
     *  {@code dark}, also without block light and with little sky light. */
    @Nullable private static BlockPos spot(Minecraft mc, boolean dark) {
        LocalPlayer p = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        for (int tries = 0; tries < 40; tries++) {
            // The yaw points behind the player plus or minus 100 degrees, and the distance runs
            // from 12 to 30 blocks.
            float yaw = p.m_146908_() + 180F + (WorldGlitchClient.rand() - 0.5F) * 200F;
            double d = 12 + WorldGlitchClient.rand() * 18;
            // 0.017453292 converts degrees to radians; x uses minus sine and z plus cosine to
            // match the game's facing direction.
            int x = Mth.m_14107_(p.m_20185_() - Mth.m_14031_(yaw * 0.017453292F) * d);
            int z = Mth.m_14107_(p.m_20189_() + Mth.m_14089_(yaw * 0.017453292F) * d);
            int y0 = Mth.m_14107_(p.m_20186_());
            // The scan goes from 4 above to 6 below the feet and stops at the first usable floor;
            // a visible or too-bright floor ends this try rather than looking further down.
            for (int dy = 4; dy >= -6; dy--) {
                BlockPos b = new BlockPos(x, y0 + dy, z);
                if (!level.m_46749_(b)) break;
                if (!floor(level, b)) continue;
                if (WorldGlitchClient.inView(p, Vec3.m_82512_(b), 0.5D)) break;
                if (dark && (level.m_45517_(LightLayer.BLOCK, b) > 0
                    || level.m_45517_(LightLayer.SKY, b) > 3)) break;
                return b;
            }
        }
        return null;
    }

    private static boolean floor(ClientLevel level, BlockPos b) {
        BlockState here = level.m_8055_(b);
        return here.m_60795_()
            && level.m_8055_(b.m_7494_()).m_60795_()
            && level.m_6425_(b).m_76178_()
            && level.m_8055_(b.m_7495_()).m_60783_(level, b.m_7495_(), Direction.UP)
            && !has(b);
    }

    // --- staging helpers -------------------------------------------------------------

    /** Wall-mounted sign at eye level, text written client-side. */
    private static boolean sign(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        for (int tries = 0; tries < 6; tries++) {
            BlockPos b = spot(mc, false);
            if (b == null) return false;
            BlockPos eye = b.m_7494_();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos wall = eye.m_121945_(d);
                // The wall needs a sturdy face toward the sign, and the cell opposite must be air
                // so the sign is not tucked into a corner.
                if (!level.m_8055_(wall).m_60783_(level, wall, d.m_122424_())
                    || !level.m_8055_(eye.m_121945_(d.m_122424_())).m_60795_()) continue;
                BlockState s = Blocks.f_50163_.m_49966_()
                    .m_61124_(WallSignBlock.f_58064_, d.m_122424_());
                // A refused placement ends the attempt rather than trying other sides or spots.
                if (!set(eye, s, life(), SHY, "staging")) return false;
                write(level, eye, Component.m_237115_("dread.worldglitch.sign.places"));
                return true;
            }
        }
        return false;
    }

    /** Carpet in an X on the floor around a spot; at terror or worse a standing sign two
     *  blocks off turns to face the player. */
    private static boolean tape(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        for (int tries = 0; tries < 8; tries++) {
            BlockPos b = spot(mc, false);
            if (b == null) return false;
            BlockPos[] ring = {
                b, b.m_7918_(1, 0, 1), b.m_7918_(-1, 0, -1), b.m_7918_(1, 0, -1), b.m_7918_(-1, 0, 1)
            };
            boolean ok = true;
            // All five cells of the X must be free floor before any carpet is placed, so no
            // partial X is attempted on bad ground.
            for (BlockPos q : ring) ok &= floor(level, q);
            if (!ok) continue;
            int ttl = life();
            int placed = 0;
            for (BlockPos q : ring) {
                if (set(q, Blocks.f_50351_.m_49966_(), ttl, SHY, "staging")) placed++;
            }
            // The scene counts as staged if at least one carpet went down.
            if (placed == 0) return false;
            if (DreadClient.band().ordinal() >= Band.TERROR.ordinal()) {
                LocalPlayer p = mc.f_91074_;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos q = b.m_5484_(d, 2);
                    if (!floor(level, q)) continue;
                    double dx = q.m_123341_() + 0.5D - p.m_20185_();
                    double dz = q.m_123343_() + 0.5D - p.m_20189_();
                    // atan2 result times 57.29... converts radians to degrees; minus 90 aligns it
                    // with the game's yaw, where 0 faces south.
                    float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90F;
                    BlockState s = Blocks.f_50153_.m_49966_()
                        .m_61124_(StandingSignBlock.f_56987_, RotationSegment.m_246374_(yaw + 180F));
                    if (set(q, s, ttl, SHY, "staging")) {
                        write(level, q, Component.m_237115_("dread.worldglitch.sign.mark"));
                    }
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /** A torch in a dark pocket. */
    private static boolean torch(Minecraft mc) {
        BlockPos b = spot(mc, true);
        return b != null && set(b, Blocks.f_50081_.m_49966_(), life(), SHY, "staging");
    }

    /** Up to four flowers in a line from a spot toward the player. */
    private static boolean flowers(Minecraft mc) {
        BlockPos b = spot(mc, false);
        if (b == null) return false;
        LocalPlayer p = mc.f_91074_;
        Direction toward = Direction.m_122366_(
            p.m_20185_() - b.m_123341_(), 0D, p.m_20189_() - b.m_123343_());
        int ttl = life();
        int placed = 0;
        for (int i = 0; i < 4; i++) {
            BlockPos q = b.m_5484_(toward, i);
            if (!floor(mc.f_91073_, q)) break;
            // Each flower further along lives 40 ticks less, for example 2000, 1960, 1920 and
            // 1880, so the line vanishes from one end.
            if (set(q, Blocks.f_50071_.m_49966_(), ttl - i * 40, SHY, "staging")) placed++;
        }
        return placed > 0;
    }

    /** Writes the line onto both sides of a sign the client just placed. */
    private static void write(ClientLevel level, BlockPos pos, Component line) {
        // Writing is skipped when the block entity is not a sign, for example when placement was
        // refused.
        if (!(level.m_7702_(pos) instanceof SignBlockEntity sign)) return;
        boolean glow = DreadClient.band().ordinal() >= Band.TERROR.ordinal();
        SignText text = new SignText()
            .m_276913_(1, line)
            .m_276901_(glow ? DyeColor.WHITE : DyeColor.BLACK)
            .m_277132_(glow);
        // The same text goes on both sides, front and back, so it reads from either direction.
        sign.m_276956_(text, true);
        sign.m_276956_(text, false);
    }

    /** Positions of the live phantoms recorded under {@code owner}. */
    static List<BlockPos> owned(String owner) {
        List<BlockPos> out = new ArrayList<>();
        for (Entry e : JOURNAL.values()) {
            if (e.owner.equals(owner)) out.add(e.pos);
        }
        return out;
    }
}
