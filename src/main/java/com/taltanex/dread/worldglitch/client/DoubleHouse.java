package com.taltanex.dread.worldglitch.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.Tags;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * A copy of a house near a given position, drawn from a client-side snapshot on
 * the ground some distance ahead of the player.
 *
 * <p>Nothing in the world changes; the copy is cached block models rendered at
 * another spot. When lit, its windows glow and a dark figure stands in the
 * doorway. A hum loops from the copy while it stands.</p>
 */
public final class DoubleHouse {

    private DoubleHouse() {}

    /** The footprint, in blocks. Nine wide, nine deep, seven tall. */
    static final int W = 9, H = 7;

    /** The snapshot, indexed [dy][dz][dx], y ascending from the floor. */
    @Nullable private static BlockState[] snap;

    /** Where the windows are, for throwing warm light out into the dark. */
    private static boolean[] glass;

    @Nullable private static BlockPos anchor;
    @Nullable private static ClientLevel level;
    private static int ticks;
    private static int light;
    private static int refresh;
    private static boolean lit, seen;

    /** The figure in the doorway, relative to the anchor. */
    private static float figX, figY, figZ;

    @Nullable private static Hum hum;

    static void cue(float[] args, String payload) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        if (!DreadClient.allowed("worldglitch.duplicateHouse")
                || level == null || player == null || anchor != null) return;
        if (args == null || args.length < 3) return;

        BlockPos src = BlockPos.m_274561_(args[0], args[1], args[2]);
        if (!level.m_46749_(src)) return;

        final double SEEN_FROM = 60.0;
        // The source must be at least 60 blocks from the player, or the player could see the
        // original and the copy together.
        if (player.m_20182_().m_82554_(Vec3.m_82512_(src)) < SEEN_FROM) return;

        // Starts one block below the source and centred on it, so with W = 9 the source sits at dx
        // = dz = 4 and dy = 1 is the source's own level.
        BlockPos nw = src.m_7918_(-(W / 2), -1, -(W / 2));
        BlockState[] all = new BlockState[W * H * W];
        boolean[] win = new boolean[all.length];
        boolean ok = false;
        for (int dy = 0; dy < H; dy++)
            for (int dz = 0; dz < W; dz++)
                for (int dx = 0; dx < W; dx++) {
                    BlockState s = level.m_8055_(nw.m_7918_(dx, dy, dz));
                    int i = idx(dx, dy, dz);
                    // Invisible blocks such as air are stored as null so that render and the
                    // sealed check skip them.
                    all[i] = s.m_60799_() == RenderShape.INVISIBLE ? null : s;
                    win[i] = s.m_204336_(Tags.Blocks.GLASS) || s.m_204336_(Tags.Blocks.GLASS_PANES);
                    // Only blocks above the bottom layer count, so a copy that is nothing but
                    // floor is never shown.
                    if (dy > 0 && all[i] != null) ok = true;
                }
        // Nothing stands on the floor here, so no copy is made and nothing is cached.
        if (!ok) return;

        // A block boxed in on all six sides by occluding blocks can never be seen,
        // so it is left out of what is drawn. Neighbours are checked on the
        // untrimmed copy.
        BlockState[] cells = all.clone();
        // Only interior cells are tested, so every neighbour index stays inside the array; blocks
        // on the outer shell are always kept.
        for (int dy = 1; dy < H - 1; dy++)
            for (int dz = 1; dz < W - 1; dz++)
                for (int dx = 1; dx < W - 1; dx++) {
                    if (cells[idx(dx, dy, dz)] == null) continue;
                    // Neighbours are read from the untrimmed clone, so removing one sealed block
                    // never exposes another in the same pass.
                    boolean sealed = solid(cells, dx + 1, dy, dz) && solid(cells, dx - 1, dy, dz)
                            && solid(cells, dx, dy + 1, dz) && solid(cells, dx, dy - 1, dz)
                            && solid(cells, dx, dy, dz + 1) && solid(cells, dx, dy, dz - 1);
                    if (sealed) all[idx(dx, dy, dz)] = null;
                }

        BlockPos at = place(mc, level, player, src);
        if (at == null) return;

        snap = all;
        glass = win;
        anchor = at;
        DoubleHouse.level = level;
        // Lifetime in ticks is taken from args[3]. It defaults to 2400 (two minutes at 20 ticks a
        // second) and is clamped to 200..4800.
        ticks = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 3, 40 * 60), 200, 40 * 120);
        lit = WorldGlitchClient.arg(args, 4, 0) > 0.5f;
        seen = false;
        refresh = 0;
        // Light is sampled two blocks up at the centre of the copy's own spot, not at the source,
        // so the copy matches the light around it.
        light = LevelRenderer.m_109541_(level, at.m_7918_(W / 2, 2, W / 2));

        // Runs after anchor is set, because the fallback placement in figure reads centre().
        figure(all, player);

        SoundEvent sound = WorldGlitchClient.sound("house_hum");
        if (sound != null) {
            hum = new Hum(sound, centre());
            mc.m_91106_().m_120367_(hum);
        }
    }

    private static boolean solid(BlockState[] all, int x, int y, int z) {
        BlockState s = all[idx(x, y, z)];
        return s != null && s.m_60815_();
    }

    static int idx(int x, int y, int z) {
        // Layout is [dy][dz][dx]. For example, (x=1, y=2, z=3) gives (2*9+3)*9+1 = 190, and the
        // top corner (8,6,8) gives 566, the last of 567 cells.
        return (y * W + z) * W + x;
    }

    /** A spot on the ground roughly ahead of the player, well away from the player and the home. */
    @Nullable
    private static BlockPos place(Minecraft mc, ClientLevel level, LocalPlayer player, BlockPos home) {
        // The distance is a little inside the render distance in blocks, but never less than 64.
        // At 12 chunks this is 12*16-24 = 168.
        int dist = Math.max(64, mc.f_91066_.m_193772_() * 16 - 24);
        float yaw = player.m_146908_();
        for (int tries = 0; tries < 12; tries++) {
            // Each retry moves 4 blocks nearer. Once d falls below 64 the search stops, so the
            // copy never lands close to the player.
            double d = Math.min(dist, 90 + WorldGlitchClient.rand() * 30) - tries * 4;
            if (d < 64) break;
            // Aims within plus or minus 10 degrees of the player's facing. The sin and cos signs
            // follow the game's yaw convention, where 0 faces +Z.
            float a = yaw + (WorldGlitchClient.rand() - 0.5f) * 20f;
            int x = Mth.m_14107_(player.m_20185_() - Mth.m_14031_(a * 0.017453292F) * d);
            int z = Mth.m_14107_(player.m_20189_() + Mth.m_14089_(a * 0.017453292F) * d);
            // Skips columns whose chunk is not loaded on the client, because their heightmap
            // cannot be read.
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (ground <= level.m_141937_() + 1) continue;
            BlockPos at = new BlockPos(x - W / 2, ground - 1, z - W / 2);
            // 900 is 30 squared, so the copy's corner is kept at least 30 blocks from the source.
            if (at.m_123331_(home) < 900) continue;
            return at;
        }
        return null;
    }

    /** Puts the figure in front of the snapshot's door, or outside the face nearest the player. */
    private static void figure(BlockState[] all, LocalPlayer player) {
        for (int dz = 0; dz < W; dz++)
            for (int dx = 0; dx < W; dx++)
                for (int dy = 1; dy < H - 1; dy++) {
                    BlockState s = all[idx(dx, dy, dz)];
                    if (s == null || !(s.m_60734_() instanceof DoorBlock)) continue;
                    // Only the lower half of a door is used, so the figure stands on the floor
                    // rather than a block higher.
                    if (s.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER)
                        continue;
                    // An open door gives UP, which has no horizontal step, so the figure stands in
                    // the door cell itself. A closed door puts it one block out along FACING.
                    Direction face = s.m_61143_(DoorBlock.f_52727_) ? Direction.UP : s.m_61143_(DoorBlock.f_52726_);
                    figX = dx + 0.5f + (face.m_122434_().m_122479_() ? face.m_122429_() : 0);
                    figY = dy;
                    figZ = dz + 0.5f + (face.m_122434_().m_122479_() ? face.m_122431_() : 0);
                    return;
                }
        // No door to be found: it stands in front of whichever face the player approaches.
        Vec3 c = centre();
        double fx = player.m_20185_() - c.f_82479_, fz = player.m_20189_() - c.f_82481_;
        if (Math.abs(fx) > Math.abs(fz)) { figX = fx > 0 ? W + 0.5f : -0.5f; figZ = W / 2 + 0.5f; }
        else { figX = W / 2 + 0.5f; figZ = fz > 0 ? W + 0.5f : -0.5f; }
        figY = 1;
    }

    static Vec3 centre() {
        BlockPos a = anchor;
        return a == null ? Vec3.f_82478_ : new Vec3(a.m_123341_() + W / 2f, a.m_123342_() + 2, a.m_123343_() + W / 2f);
    }

    // ---- ticking ------------------------------------------------------------------

    static void tick(Minecraft mc) {
        // anchor is null whenever no copy is showing, which is the only time cue will start a new
        // one.
        if (anchor == null) return;
        LocalPlayer player = mc.f_91074_;
        // Changing dimension or world drops the copy, because the snapshot belongs to the old
        // level.
        if (mc.f_91073_ != level) { reset(); return; }

        Vec3 at = centre();
        double dx = player.m_20185_() - at.f_82479_, dz = player.m_20189_() - at.f_82481_;
        ticks--;

        // It goes when the player comes within 40 blocks, or once its time is up and
        // it is not being looked at; being watched keeps it up to 30 seconds longer.
        boolean seen = WorldGlitchClient.inView(player, at, 0.97);
        // Lingers at most 600 ticks past zero while being watched. Coming within 40 blocks
        // horizontally always ends it at once.
        if (dx * dx + dz * dz < 40 * 40 || (ticks <= 0 && !seen) || ticks < -(20 * 30)) {
            reset();
            return;
        }
        if (!DoubleHouse.seen && seen) {
            DoubleHouse.seen = true;
            DreadClient.report("worldglitch.house_seen");
        }
        // Light is resampled every 40 ticks, so the copy follows day and night around it.
        if (++refresh % 40 == 0) light = LevelRenderer.m_109541_(level, anchor.m_7918_(W / 2, 2, W / 2));
    }

    // ---- rendering ----------------------------------------------------------------

    static void render(RenderLevelStageEvent e) {
        // Fields are copied into locals so that a reset during the frame cannot null them partway
        // through drawing.
        BlockPos anchor = DoubleHouse.anchor;
        BlockState[] all = snap;
        boolean[] win = glass;
        if (anchor == null || all == null || win == null) return;

        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack pose = e.getPoseStack();
        BlockRenderDispatcher renderer = mc.m_91289_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        pose.m_85836_();
        pose.m_85837_(anchor.m_123341_() - cam.f_82479_, anchor.m_123342_() - cam.f_82480_, anchor.m_123343_() - cam.f_82481_);
        try {
            // The shell, lit with the light sampled inside the copy; lit windows
            // are drawn full bright.
            for (int dy = 0; dy < H; dy++)
                for (int dz = 0; dz < W; dz++)
                    for (int dx = 0; dx < W; dx++) {
                        int i = idx(dx, dy, dz);
                        BlockState s = all[i];
                        if (s == null) continue;
                        pose.m_85836_();
                        pose.m_252880_(dx, dy, dz);
                        try {
                            renderer.renderSingleBlock(s, pose, buffers,
                                    lit && win[i] ? LightTexture.f_173040_ : light,
                                    OverlayTexture.f_118083_, ModelData.EMPTY, null);
                        } catch (RuntimeException ex) {
                            all[i] = null; // a block model that will not render is simply gone
                        }
                        pose.m_85849_();
                    }
            // The block batch is flushed before the glow, so the translucent boxes are drawn over
            // finished geometry.
            buffers.m_109911_();

            if (lit) {
                Matrix4f m = pose.m_85850_().m_252922_();
                VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());
                for (int dy = 0; dy < H; dy++)
                    for (int dz = 0; dz < W; dz++)
                        for (int dx = 0; dx < W; dx++)
                            if (win[idx(dx, dy, dz)])
                                WorldGlitchClient.box(glow, m, dx + 0.08f, dy + 0.08f, dz + 0.08f,
                                        dx + 0.92f, dy + 0.92f, dz + 0.92f, 1.0f, 0.74f, 0.38f, 0.55f);
                buffers.m_109912_(RenderType.m_110502_());

                // The figure: a dark body and head standing in the doorway.
                VertexConsumer fig = buffers.m_6299_(RenderType.m_269166_());
                float x = figX, y = figY, z = figZ;
                WorldGlitchClient.box(fig, m, x - 0.25f, y, z - 0.16f, x + 0.25f, y + 1.38f, z + 0.16f,
                        0.010f, 0.010f, 0.015f, 1.0f);
                WorldGlitchClient.box(fig, m, x - 0.21f, y + 1.42f, z - 0.21f, x + 0.21f, y + 1.84f, z + 0.21f,
                        0.010f, 0.010f, 0.015f, 1.0f);
                buffers.m_109912_(RenderType.m_269166_());
            }
        } finally {
            // Pops the outer push even if drawing throws, which keeps the pose stack balanced for
            // the rest of the frame.
            pose.m_85849_();
        }
    }

    // ---- lifecycle ----------------------------------------------------------------

    static void reset() {
        anchor = null;
        snap = null;
        glass = null;
        level = null;
        // Clearing hum makes the sound's own tick see hum != this and stop on its next tick.
        hum = null;
        ticks = 0;
    }

    /** The house's voice: a looping hum at the copy's centre that stops once the house is gone. */
    static final class Hum extends AbstractTickableSoundInstance {
        Hum(SoundEvent sound, Vec3 at) {
            super(sound, SoundSource.AMBIENT, SoundInstance.m_235150_());
            f_119575_ = at.f_82479_; f_119576_ = at.f_82480_; f_119577_ = at.f_82481_;
            f_119578_ = true;
            f_119579_ = 0;
            f_119573_ = 0.9f;
            f_119580_ = SoundInstance.Attenuation.LINEAR;
        }
        @Override public void m_7788_() {
            // Also stops a hum left over from an earlier copy once a newer copy has replaced it.
            if (hum != this || anchor == null) m_119609_();
        }
    }
}
