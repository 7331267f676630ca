// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.LevelRenderer): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

/** The level pass: fires each Forge render stage and hands every visible entity to its renderer (nothing is drawn). */
public class LevelRenderer {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft mc) { this.minecraft = mc; }

    /** Packed light at a position: block light in the low half, sky light in the high half. */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        // Reads stored light only; the game gives emissive blocks full brightness and raises block
        // light to the state's own emission.
        if (level instanceof LevelReader r) return LightTexture.m_109885_(r.m_45517_(LightLayer.BLOCK, pos), r.m_45517_(LightLayer.SKY, pos));
        // Other getters get block 0 and sky 15, while the game reads both from any getter.
        return LightTexture.m_109885_(0, 15);
    }

    public static void m_109646_(PoseStack pose, VertexConsumer lines, AABB box, float r, float g, float b, float a) {
        m_109608_(pose, lines, box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_, r, g, b, a);
    }

    /** The twelve edges of a box as line vertices. */
    public static void m_109608_(PoseStack pose, VertexConsumer lines, double x0, double y0, double z0, double x1, double y1, double z1, float r, float g, float b, float a) {
        Matrix4f m = pose.m_85850_().m_252922_();
        double[][] c = {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}, {x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}};
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges) for (int i : e) {
            // Every vertex gets the normal (0, 1, 0); the game gives each edge a normal along its
            // own direction.
            lines.m_252986_(m, (float) c[i][0], (float) c[i][1], (float) c[i][2]).m_85950_(r, g, b, a).m_252939_(pose.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
        }
    }

    public void m_109599_(PoseStack pose, float partialTick, int renderTick, Camera camera) {
        Matrix4f projection = new Matrix4f();
        Vec3 cam = camera.m_90583_();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(pose, partialTick, cam);
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, pose, projection, renderTick, partialTick, camera));
        }
        minecraft.m_91269_().m_110104_().m_109911_();
    }

    private void renderEntities(PoseStack pose, float partialTick, Vec3 cam) {
        var dispatcher = minecraft.m_91290_();
        for (Entity e : minecraft.f_91073_.allEntities()) {
            if (e == minecraft.m_91288_() || e.m_20145_()) continue;
            dispatcher.m_114384_(e, e.m_20185_() - cam.f_82479_, e.m_20186_() - cam.f_82480_, e.m_20189_() - cam.f_82481_,
                    e.m_146908_(), partialTick, pose, minecraft.m_91269_().m_110104_(), dispatcher.m_114394_(e, partialTick));
        }
    }
}
