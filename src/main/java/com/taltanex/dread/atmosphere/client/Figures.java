package com.taltanex.dread.atmosphere.client;

import com.mojang.authlib.GameProfile;
import com.taltanex.Taltanex;
import com.taltanex.dread.client.DreadClient;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The distant figure. A client-only player model, either a silhouette or a
 * copy of the player's own skin, placed sixty to eighty degrees off the
 * player's facing and turned to look at them. It goes away when looked at,
 * approached, or when its time runs out.
 *
 * It is a {@link RemotePlayer} that is never added to the level; it is drawn
 * by hand after the entities. State is dropped when the level changes, and a
 * figure that fails to draw switches figures off for the session.
 */
@Mod.EventBusSubscriber(modid = "taltanex", value = Dist.CLIENT)
public final class Figures {

    static final ResourceLocation SILHOUETTE =
            Taltanex.id("textures/dread/atmosphere/silhouette.png");

    private static final RandomSource RNG = RandomSource.m_216327_();

    // --- state ---

    @Nullable private static Puppet puppet;
    private static int age;
    private static int life;
    private static double spawnDist;
    private static boolean pinned;
    private static boolean broken;

    private Figures() {
    }

    /**
     * A client-only player model that is drawn by hand and never added to the
     * level.
     */
    static final class Puppet extends RemotePlayer {

        /** A standing silhouette instead of a copy of the player's own skin. */
        final boolean silhouette;

        Puppet(ClientLevel level, GameProfile profile, boolean silhouette) {
            super(level, profile);
            this.silhouette = silhouette;
            f_19794_ = true; // no collision
            if (!silhouette) {
                // show every skin layer
                m_20088_().m_135381_(f_36089_, (byte) 127);
            }
        }

        @Override
        public ResourceLocation m_108560_() {
            return silhouette ? SILHOUETTE : super.m_108560_();
        }

        @Override
        public String m_108564_() {
            return silhouette ? "default" : super.m_108564_();
        }

        @Nullable
        @Override
        public ResourceLocation m_108561_() {
            return silhouette ? null : super.m_108561_();
        }

        @Nullable
        @Override
        public ResourceLocation m_108563_() {
            return silhouette ? null : super.m_108563_();
        }

        @Override
        public boolean m_5833_() {
            return false;
        }

        @Override
        public boolean m_7500_() {
            return false;
        }
    }

    // --- directed ---

    /** Arguments: silhouette (0|1), min distance, max distance, ticks, hold item (0|1). */
    static void cue(float[] args, String text) {
        // Only one figure at a time, and never while the follower is out; a cue that arrives then
        // is dropped, not queued.
        if (!AtmosClient.onStage() || !DreadClient.allowed("atmosphere.distantFigures")
                || puppet != null || Follower.active()) {
            return;
        }
        boolean silhouette = AtmosClient.arg(args, 0, 1.0F) >= 0.5F;
        // Standoff is at least six blocks, and depth never less than standoff, so the distance
        // range is never inverted.
        float standoff = Math.max(6.0F, AtmosClient.arg(args, 1, 90.0F));
        float depth = Math.max(standoff, AtmosClient.arg(args, 2, 120.0F));
        // Ticks are clamped to 40..2400; a non-numeric or negative argument still yields two
        // seconds at least.
        int life = Mth.m_14045_((int) AtmosClient.arg(args, 3, 600.0F), 40, 20 * 120); // two minute cap
        boolean prop = AtmosClient.arg(args, 4, 0.0F) >= 0.5F;

        Vec3 at = null;
        // Near figures try a doorway or window first; when none is found, or the cue is far, open
        // ground is searched.
        if (standoff < 25.0F) {
            at = opening(standoff, depth); // doorway, then window, before open ground
        }
        if (at == null) {
            at = outdoors(standoff, depth);
        }
        if (at == null) {
            return; // nowhere fits
        }
        show(silhouette, at, life, prop, false);
    }

    // --- lifecycle ---

    static boolean showing() {
        return puppet != null;
    }

    /**
     * Spawns one, replacing any figure already present.
     */
    static boolean show(boolean silhouette, Vec3 at, int ticks, boolean prop, boolean pin) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return false;
        }

        // Any figure already shown is dropped first, so callers never need to clear it before
        // showing a new one.
        clear();

        // A silhouette gets a fresh random identity so it never borrows the player's skin;
        // otherwise it wears the player's own profile.
        GameProfile profile = silhouette
                ? new GameProfile(UUID.randomUUID(), "Taltanex")
                : mc.f_91074_.m_36316_();
        Puppet p;
        // Building the entity can fail on a bad profile or level; that only cancels this figure,
        // unlike a draw failure.
        try {
            p = new Puppet(mc.f_91073_, profile, silhouette);
        } catch (RuntimeException e) {
            Taltanex.LOGGER.warn("Dread: could not make a figure", e);
            return false;
        }
        float yaw = facing(at, mc.f_91074_.m_146892_());
        p.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        // Old and current positions match, so the first frame does not interpolate in from the
        // origin.
        p.f_19854_ = p.f_19790_ = at.f_82479_;
        p.f_19855_ = p.f_19791_ = at.f_82480_;
        p.f_19856_ = p.f_19792_ = at.f_82481_;
        // Body, head and their previous values all start at the same yaw, so the model does not
        // visibly turn on its first frame.
        p.f_19859_ = yaw;
        p.f_20884_ = yaw;
        p.f_20883_ = yaw;
        p.f_20886_ = yaw;
        p.f_20885_ = yaw;
        p.f_19860_ = 0.0F; // nothing to interpolate between

        if (prop) {
            // A copy of whatever the player is holding.
            p.m_8061_(EquipmentSlot.MAINHAND, mc.f_91074_.m_21205_().m_41777_());
        }

        puppet = p;
        age = 0;
        life = ticks;
        pinned = pin;
        // The starting distance is kept because an unpinned figure goes once the player closes to
        // half of it.
        spawnDist = mc.f_91074_.m_20182_().m_82554_(at);
        return true;
    }

    /**
     * Life and spawnDist are left stale; they are only read while a puppet exists, and show()
     * resets both.
     */
    static void clear() {
        puppet = null;
        age = 0;
        pinned = false;
    }

    /**
     * Sends the figure out, optionally with a sound from where it stood.
     */
    static void vanish(boolean sound) {
        Puppet p = puppet;
        // The figure is cleared before the sound plays, so showing() is already false when the
        // sound starts.
        clear();
        if (p != null && sound && Minecraft.m_91087_().f_91074_ != null) {
            AtmosClient.play("dread.atmosphere.figure_gone",
                    AtmosClient.toward(p.m_20182_().m_82520_(0.0, 1.0, 0.0), 6.0),
                    0.35F, 0.9F + RNG.m_188501_() * 0.2F);
        }
    }

    /** Age in ticks. */
    static int age() {
        return age;
    }

    /** How far off the player's gaze the figure is, in degrees. */
    static float offAxis() {
        // With no figure the result is 180, which reads as fully out of view to every check below.
        return puppet == null ? 180.0F
                : AtmosClient.offAxis(puppet.m_146892_());
    }

    static double distance() {
        Minecraft mc = Minecraft.m_91087_();
        // MAX_VALUE means no figure or no player, so any nearness test against it fails.
        return puppet == null || mc.f_91074_ == null ? Double.MAX_VALUE
                : mc.f_91074_.m_20182_().m_82554_(puppet.m_20182_());
    }

    // --- behaviour ---

    /**
     * Runs every client tick: turns the figure toward the player and decides
     * when it goes.
     */
    static void tick() {
        Puppet p = puppet;
        Minecraft mc = Minecraft.m_91087_();
        if (p == null) {
            return;
        }
        // Dropped when the player is gone or the level changed.
        if (mc.f_91074_ == null || p.m_9236_() != mc.f_91073_) {
            clear();
            return;
        }

        age++;
        Vec3 eye = mc.f_91074_.m_146892_();

        // Turn the head slowly toward the player, within sixty degrees of the body.
        p.f_20886_ = p.f_20885_;
        p.f_19860_ = p.m_146909_();
        float want = facing(p.m_20182_(), eye);
        // Head yaw target is the direction to the player, clamped to 60 degrees either side of the
        // body, which itself never turns.
        float headTarget = Mth.m_14036_(Mth.m_14177_(want - p.f_20883_), -60.0F, 60.0F) + p.f_20883_;
        // At most 1.5 degrees per tick, so a full 60 degree turn takes 40 ticks.
        p.f_20885_ = Mth.m_14148_(p.f_20885_, headTarget, 1.5F);
        // Tilt the head toward the player's eyes, within forty degrees.
        Vec3 d = eye.m_82546_(p.m_146892_());
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // Pitch is negated because looking up is negative; it is clamped to 40 degrees and moves
        // one degree per tick.
        p.m_146926_(Mth.m_14148_(p.m_146909_(), Mth.m_14036_(pitch, -40.0F, 40.0F), 1.0F));

        double dist = distance();
        if (pinned) {
            // A pinned figure goes only when approached, expired, or left unwatched.
            if (dist < 6.0) {
                vanish(true);
            } else if (age >= life || (age > 20 && offAxis() > 75.0F)) {
                vanish(false);
            }
            return;
        }
        if (age >= life) {
            // An expired figure only makes a sound if it leaves out of view, more than 60 degrees
            // off the gaze.
            vanish(offAxis() > 60.0F);
        } else if ((age > 2 && offAxis() < 20.0F) || dist < spawnDist * 0.5) {
            // Looked at after it settled, or walked halfway toward it.
            vanish(true);
        }
    }

    static float facing(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        // Minecraft yaw: zero faces +Z and yaw grows toward -X, hence atan2(-dx, dz). A target one
        // block east gives -90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    // --- rendering ---

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || puppet == null || broken) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Puppet p = puppet;
        if (mc.f_91073_ == null || p.m_9236_() != mc.f_91073_) {
            return;
        }
        Vec3 cam = e.getCamera().m_90583_();
        float pt = e.getPartialTick();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        EntityRenderDispatcher disp = mc.m_91290_();
        try {
            // A silhouette draws at full brightness.
            int light = p.silhouette ? 0xF000F0 : disp.m_114394_(p, pt);
            // The position is camera-relative, since the pose stack at this stage is already at
            // the camera.
            disp.m_114384_(p, p.m_20185_() - cam.f_82479_,
                    p.m_20186_() - cam.f_82480_, p.m_20189_() - cam.f_82481_,
                    p.m_146908_(), pt, e.getPoseStack(), buf, light);
            // The batch is ended here because this draw happens outside the normal entity pass.
            buf.m_109911_();
        } catch (RuntimeException ex) {
            // Turn figures off for good rather than fail every frame.
            broken = true;
            // Setting broken stops every later cue from drawing; nothing in this class ever resets
            // it.
            clear();
            Taltanex.LOGGER.warn("Dread: figures could not be drawn and were switched off", ex);
        }
    }

    /** No nameplate. */
    @SubscribeEvent
    public static void nameTag(RenderNameTagEvent e) {
        if (e.getEntity() instanceof Puppet) {
            e.setResult(Event.Result.DENY);
        }
    }

    // --- placement ---

    /**
     * A dry, open spot on the surface to one side of the player, with room for
     * a body and sky above. Far figures favour ridges, middling ones stand
     * near trees.
     */
    @Nullable
    static Vec3 outdoors(float min, float max) {
        Minecraft mc = Minecraft.m_91087_();
        Player pl = mc.f_91074_;
        Level level = mc.f_91073_;

        // Keep it inside both the render distance and the fog.
        float reach = Math.min(mc.f_91066_.m_193772_() * 16.0F - 12.0F,
                FogCreep.lastFar * 0.9F);
        if (max > reach) {
            max = reach;
            // When max is cut down, min is cut to at most 70% of it, so a range is left to sample.
            // With max 60, min becomes 42 or less.
            min = Math.min(min, max * 0.7F);
        }
        if (max < 10.0F) {
            return null;
        }

        // These bands use min after any clamp, so a shrunk view can turn a ridge search into a
        // tree or plain one.
        boolean ridge = min >= 85.0F;
        boolean trees = min >= 45.0F && min < 85.0F;
        Vec3 best = null;
        double bestScore = -1e9;
        // Twenty-eight random samples; the best score wins, and the random term breaks ties among
        // plain spots.
        for (int i = 0; i < 28; i++) {
            // Sixty to eighty degrees to either side of where the player faces.
            float yaw = pl.m_146908_() + (RNG.m_188499_() ? 1 : -1) * (60.0F + RNG.m_188501_() * 20.0F);
            float dist = min + RNG.m_188501_() * (max - min);
            // The same yaw convention as facing(): sin and cos of yaw in radians give the forward
            // direction.
            double x = pl.m_20185_() - Mth.m_14031_(yaw * 0.017453292F) * dist;
            double z = pl.m_20189_() + Mth.m_14089_(yaw * 0.017453292F) * dist;

            BlockPos col = BlockPos.m_274561_(x, pl.m_20186_(), z);
            if (!level.m_46749_(col)) {
                continue; // unloaded ground is not ground
            }
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, col.m_123341_(), col.m_123343_());
            BlockPos at = new BlockPos(col.m_123341_(), top, col.m_123343_());
            BlockState under = level.m_8055_(at.m_7495_());
            if (!under.m_60819_().m_76178_()
                    || under.m_204336_(BlockTags.f_13035_)
                    || !level.m_8055_(at).m_60795_()
                    || !level.m_8055_(at.m_7494_()).m_60795_()
                    || !level.m_45527_(at.m_7494_())) {
                continue; // over water, over leaves, or with nowhere to put a head
            }

            double score = RNG.m_188500_() * 2.0;
            if (ridge) {
                int around = 0;
                for (int[] o : new int[][] { {5, 0}, {-5, 0}, {0, 5}, {0, -5} }) {
                    around += level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                            col.m_123341_() + o[0], col.m_123343_() + o[1]);
                }
                // Ridge score favours ground above the player and above the mean height five
                // blocks out on each side.
                score += (top - pl.m_20186_()) * 0.6 + (top - around / 4.0) * 2.0;
            } else if (trees) {
                score += leafy(level, col) * 3.0;
            }
            if (score > bestScore) {
                bestScore = score;
                best = new Vec3(col.m_123341_() + 0.5, top, col.m_123343_() + 0.5);
            }
        }
        return best;
    }

    private static int leafy(Level level, BlockPos col) {
        int n = 0;
        // Samples a 4 by 4 grid at odd offsets from -3 to 3, so the result is 0..16 leaf-topped
        // columns.
        for (int dx = -3; dx <= 3; dx += 2) {
            for (int dz = -3; dz <= 3; dz += 2) {
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        col.m_123341_() + dx, col.m_123343_() + dz);
                if (level.m_8055_(new BlockPos(col.m_123341_() + dx, top - 1,
                        col.m_123343_() + dz)).m_204336_(BlockTags.f_13035_)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The nearest doorway or window to one side of the player, within the
     * given distances, or null if there is none.
     */
    @Nullable
    static Vec3 opening(float min, float max) {
        Minecraft mc = Minecraft.m_91087_();
        Player pl = mc.f_91074_;
        Level level = mc.f_91073_;
        int baseY = pl.m_146904_();

        // Search the sides of the view, a random side first, then the other.
        int side = RNG.m_188499_() ? 1 : -1;
        for (int s = 0; s < 2; s++) {
            // Angles 60, 65, ..., 80 at every whole-block distance; the first hit is returned, so
            // nearer angles and distances win.
            for (float off = 60.0F; off <= 80.0F; off += 5.0F) {
                float yaw = pl.m_146908_() + side * off;
                for (float dist = min; dist <= max; dist += 1.0F) {
                    double x = pl.m_20185_() - Mth.m_14031_(yaw * 0.017453292F) * dist;
                    double z = pl.m_20189_() + Mth.m_14089_(yaw * 0.017453292F) * dist;
                    // Only around the player's own height.
                    for (int dy = 3; dy >= -4; dy--) {
                        BlockPos p = BlockPos.m_274561_(x, baseY + dy, z);
                        if (!level.m_46749_(p)) {
                            break;
                        }
                        Vec3 found = doorway(level, p);
                        if (found == null) {
                            found = window(level, p, pl.m_20182_());
                        }
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
            side = -side;
        }
        return null;
    }

    private static boolean solid(Level level, BlockPos p) {
        BlockState state = level.m_8055_(p);
        // Both opaque and a full collision face count as solid, so glass panes and slabs do not
        // make a wall.
        return !state.m_60795_() && state.m_60838_(level, p);
    }

    private static boolean empty(Level level, BlockPos p) {
        // Empty means no collision shape and no fluid, so tall grass counts as room.
        return level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_6425_(p).m_76178_();
    }

    /** Solid blocks on both sides along either horizontal axis. */
    private static boolean walled(Level level, BlockPos p) {
        return solid(level, p.m_122029_()) && solid(level, p.m_122024_())
                || solid(level, p.m_122012_()) && solid(level, p.m_122019_());
    }

    /** Two blocks of open space with a floor, a lintel and walls to either side. */
    @Nullable
    private static Vec3 doorway(Level level, BlockPos p) {
        if (empty(level, p) && empty(level, p.m_7494_())
                && solid(level, p.m_7495_()) && solid(level, p.m_6630_(2))
                && walled(level, p) && walled(level, p.m_7494_())) {
            // The spot is the block centre, X/Z + 0.5; Y stays at the block bottom.
            return Vec3.m_82539_(p);
        }
        return null;
    }

    /**
     * A one-block gap with wall above, below and to either side. The figure
     * stands on the far side of it, one block down, so its head shows in the
     * gap.
     */
    @Nullable
    private static Vec3 window(Level level, BlockPos p, Vec3 from) {
        if (empty(level, p) && solid(level, p.m_7495_()) && solid(level, p.m_7494_())
                && walled(level, p)) {
            // Step away from the player along whichever axis is longer.
            Vec3 d = Vec3.m_82512_(p).m_82546_(from);
            // The step follows the dominant horizontal axis away from the player, so the figure
            // sits behind the gap, not beside it.
            BlockPos q = Math.abs(d.f_82479_) > Math.abs(d.f_82481_)
                    ? p.m_121945_(d.f_82479_ > 0.0 ? Direction.EAST : Direction.WEST)
                    : p.m_121945_(d.f_82481_ > 0.0 ? Direction.SOUTH : Direction.NORTH);
            BlockPos feet = q.m_7495_();
            if (empty(level, feet) && empty(level, q) && solid(level, feet.m_7495_())) {
                return Vec3.m_82539_(feet);
            }
        }
        return null;
    }

    /**
     * Standing room near {@code (x, z)}: first searched from a little above
     * {@code refY} down to well below it, then on the surface of the column,
     * unless that is over fluid.
     */
    @Nullable
    static Vec3 groundNear(double x, double z, int refY) {
        Level level = Minecraft.m_91087_().f_91073_;
        BlockPos col = BlockPos.m_274561_(x, refY, z);
        if (level == null || !level.m_46749_(col)) {
            return null;
        }
        // Scans from six above refY to ten below and takes the first spot with two open blocks
        // over a solid one.
        for (int dy = 6; dy >= -10; dy--) {
            BlockPos p = col.m_175288_(refY + dy);
            if (empty(level, p) && empty(level, p.m_7494_()) && solid(level, p.m_7495_())) {
                return Vec3.m_82539_(p);
            }
        }
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, col.m_123341_(), col.m_123343_());
        BlockPos p = col.m_175288_(top);
        // The surface fallback rejects a standing spot whose block below holds fluid, and needs
        // head room too.
        if (!level.m_6425_(p.m_7495_()).m_76178_()
                || !empty(level, p) || !empty(level, p.m_7494_())) {
            return null;
        }
        return Vec3.m_82539_(p);
    }
}
