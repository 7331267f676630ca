// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.SpawnEggItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Used on a block, spawns its entity type there (a mob gets its spawn setup as from an egg). */
public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int backgroundColor, highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(props);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** Colour of layer 0 (background) or 1 (spots). */
    public int m_43211_(int layer) { return layer == 0 ? backgroundColor : highlightColor; }

    /** The type to spawn: EntityTag.id of the stack's tag when present, else the egg's own type. */
    public EntityType<?> m_43228_(CompoundTag tag) {
        if (tag != null && tag.m_128441_("EntityTag")) {
            CompoundTag et = tag.m_128469_("EntityTag");
            ResourceLocation id = et.m_128441_("id") ? ResourceLocation.m_135820_(et.m_128461_("id")) : null;
            if (id != null && BuiltInRegistries.f_256780_.m_7804_(id)) return BuiltInRegistries.f_256780_.m_7745_(id);
        }
        return defaultType;
    }

    @Override public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        BlockPos clicked = ctx.m_8083_();
        // Unlike the game, a spawner is not retyped here. The game sets a clicked spawner's entity
        // to the egg's type and uses the egg up instead of spawning.
        BlockPos at = level.m_8055_(clicked).m_60812_(level, clicked).m_83281_() ? clicked : clicked.m_121945_(ctx.m_43719_());
        ItemStack stack = ctx.m_43722_();
        EntityType<?> type = m_43228_(stack.m_41783_());
        Entity e = type == null ? null : type.m_20615_(level);
        if (e == null) return InteractionResult.FAIL;
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        if (e instanceof Mob mob) mob.m_6518_(server, server.m_6436_(at), MobSpawnType.SPAWN_EGG, null, null);
        if (stack.m_41788_()) e.m_6593_(stack.m_41786_());
        level.m_7967_(e);
        Player player = ctx.m_43723_();
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
