// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.EntityRenderDispatcher): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Renderers by entity type (built from the registered providers); players get the player renderer. */
public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private PlayerRenderer defaultPlayer, slimPlayer;
    private EntityRenderer<Entity> fallback;
    /** Living entities without a registered renderer still draw as living ones (render-living events fire, as for every mob in the game). */
    private EntityRenderer<net.minecraft.world.entity.LivingEntity> livingFallback;

    public EntityRenderDispatcher(Minecraft mc) { this.minecraft = mc; }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this);
    }

    /** Builds a renderer from each provider (what the game does on resource reload). */
    public void registerRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context ctx = context();
        Map<EntityType<?>, EntityRenderer<?>> built = new HashMap<>(renderers);   // each mod's registrations add to the others
        providers.forEach((type, p) -> built.put(type, p.m_174009_(ctx)));
        renderers = built;
        defaultPlayer = new PlayerRenderer(ctx, false);
        slimPlayer = new PlayerRenderer(ctx, true);
        fallback = new EntityRenderer<>(ctx) { @Override public ResourceLocation m_5478_(Entity e) { return null; } };
        livingFallback = new LivingEntityRenderer<net.minecraft.world.entity.LivingEntity, net.minecraft.client.model.EntityModel<net.minecraft.world.entity.LivingEntity>>(ctx, null, 0.5F) {
            @Override public ResourceLocation m_5478_(net.minecraft.world.entity.LivingEntity e) { return null; }
        };
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (defaultPlayer == null) registerRenderers(Map.of());
        if (entity instanceof AbstractClientPlayer p) return (EntityRenderer<? super T>) ("slim".equals(p.m_108564_()) ? slimPlayer : defaultPlayer);
        EntityRenderer<?> r = renderers.get(entity.m_6095_());
        // An unregistered type gets a fallback here; the game returns null.
        return (EntityRenderer<? super T>) (r != null ? r : entity instanceof net.minecraft.world.entity.LivingEntity ? livingFallback : fallback);
    }

    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        // The renderer is not asked, unlike the game, so a burning entity is not lit full.
        return LevelRenderer.m_109541_(entity.m_9236_(), BlockPos.m_274446_(entity.m_20299_(partialTick)));
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> r = m_114382_(entity);
        // Drawing shows nothing here, so an entity drawn although its level does not hold it (a client-side figure) is printed.
        if (entity.m_9236_() == null || !entity.m_9236_().allEntities().contains(entity))
            System.out.println(String.format(java.util.Locale.ROOT, "[render] %s %s at %.1f %.1f %.1f", entity.getClass().getSimpleName(),
                    net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()), entity.m_20185_(), entity.m_20186_(), entity.m_20189_()));
        pose.m_85836_();
        // The game adds the renderer's render offset here; this stub does not.
        pose.m_85837_(x, y, z);
        r.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

}
