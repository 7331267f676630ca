// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.GameRenderer): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import com.mojang.blaze3d.shaders.FogShape;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;

/** One frame: camera and viewport events, the level pass, then HUD, screen and toasts into one GuiGraphics. */
public class GameRenderer {
    private static final ShaderInstance POSITION = new ShaderInstance("position");
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private float fov = 70, fogRed, fogGreen, fogBlue, fogNear, fogFar;
    private float cameraYaw, cameraPitch, cameraRoll;
    private int renderTick;

    public GameRenderer(Minecraft mc) { this.minecraft = mc; }

    public static ShaderInstance m_172808_() { return POSITION; }
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
    public static ShaderInstance m_172817_() { return POSITION_TEX; }

    public Camera m_109153_() { return mainCamera; }

    /** What the last frame's viewport events settled on (the launcher may print it). */
    public String viewState() {
        return String.format(java.util.Locale.ROOT, "fov %.1f, fog rgb %.2f/%.2f/%.2f from %.1f to %.1f, camera yaw %.1f pitch %.1f roll %.1f",
                fov, fogRed, fogGreen, fogBlue, fogNear, fogFar, cameraYaw, cameraPitch, cameraRoll);
    }

    /** What the crosshair points at: the nearest entity or block within reach (4.5 blocks). */
    private void pick(Entity eye, float partialTick) {
        // Reach is a fixed 4.5 for blocks and entities alike; the game takes the pick range from
        // the game mode and, outside creative, drops entity hits beyond three blocks.
        double reach = 4.5;
        Vec3 from = eye.m_20299_(partialTick), look = eye.m_20252_(partialTick);
        Vec3 to = from.m_82520_(look.f_82479_ * reach, look.f_82480_ * reach, look.f_82481_ * reach);
        HitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, eye));
        double best = hit.m_82450_().m_82557_(from);
        Entity picked = null;
        Vec3 pickedAt = null;
        // Living entities count even when not pickable, and spectators are not left out; the game
        // keeps only pickable entities that are not spectators.
        for (Entity e : minecraft.f_91073_.m_6249_(eye, eye.m_20191_().m_82369_(look.m_82490_(reach)).m_82400_(1.0), e -> e instanceof LivingEntity || e.m_6087_())) {
            Optional<Vec3> at = e.m_20191_().m_82371_(from, to);
            // Uses the raw bounding box, while the game widens each box by the entity's pick
            // radius first.
            if (at.isPresent() && at.get().m_82557_(from) < best) { best = at.get().m_82557_(from); picked = e; pickedAt = at.get(); }
        }
        minecraft.f_91076_ = picked;
        minecraft.f_91077_ = picked != null ? new EntityHitResult(picked, pickedAt) : hit;
    }

    public void renderGui(GuiGraphics g, float partialTick) {
        renderTick++;
        Entity eye = minecraft.m_91288_();
        if (minecraft.f_91073_ != null && eye != null) {
            mainCamera.m_90575_(eye, partialTick);
            pick(eye, partialTick);
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(this, mainCamera, partialTick, mainCamera.m_90590_(), mainCamera.m_90589_(), 0);
            MinecraftForge.EVENT_BUS.post(angles);
            cameraYaw = angles.getYaw(); cameraPitch = angles.getPitch(); cameraRoll = angles.getRoll();
            ViewportEvent.ComputeFov fovEvent = new ViewportEvent.ComputeFov(this, mainCamera, partialTick, minecraft.f_91066_.m_231837_().m_231551_(), true);
            MinecraftForge.EVENT_BUS.post(fovEvent);
            fov = (float) fovEvent.getFOV();
            // The fog starts from one fixed colour, where the game blends biome fog colours around
            // the camera.
            Vec3 fog = minecraft.f_91073_.m_104583_().m_5927_(new Vec3(0.75, 0.85, 1.0), minecraft.f_91073_.m_104805_(partialTick));
            ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(mainCamera, partialTick, (float) fog.f_82479_, (float) fog.f_82480_, (float) fog.f_82481_);
            MinecraftForge.EVENT_BUS.post(color);
            fogRed = color.getRed(); fogGreen = color.getGreen(); fogBlue = color.getBlue();
            float far = minecraft.f_91066_.m_193772_() * 16.0F;
            for (FogRenderer.FogMode mode : FogRenderer.FogMode.values()) {
                float near = mode == FogRenderer.FogMode.FOG_SKY ? 0.0F : far - Math.min(Math.max(far / 10.0F, 4.0F), 64.0F);
                ViewportEvent.RenderFog fogEvent = new ViewportEvent.RenderFog(mode, mainCamera.m_167685_(), mainCamera, partialTick, Math.max(0, near), far, FogShape.SPHERE);
                MinecraftForge.EVENT_BUS.post(fogEvent);
                if (mode == FogRenderer.FogMode.FOG_TERRAIN) { fogNear = fogEvent.getNearPlaneDistance(); fogFar = fogEvent.getFarPlaneDistance(); }
                // Fog draws nothing here: terrain fog a listener moved is printed.
                if (mode == FogRenderer.FogMode.FOG_TERRAIN && (fogNear != Math.max(0, near) || fogFar != far))
                    System.out.println(String.format(java.util.Locale.ROOT, "[fog] terrain %.1f..%.1f (unset %.1f..%.1f)", fogNear, fogFar, Math.max(0, near), far));
            }
            minecraft.f_91060_.m_109599_(new PoseStack(), partialTick, renderTick, mainCamera);
        }
        Screen screen = minecraft.f_91080_;
        if (minecraft.f_91073_ != null && minecraft.f_91065_ instanceof ForgeGui gui) gui.m_280421_(g, partialTick);
        if (screen != null) {
            int mx = minecraft.mouseX(), my = minecraft.mouseY();
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, mx, my, partialTick))) {
                screen.m_88315_(g, mx, my, partialTick);
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, mx, my, partialTick));
            }
        }
        minecraft.m_91300_().m_280523_(g);
    }
}
