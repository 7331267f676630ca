// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.BlockBehaviour): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared block behaviour: the properties a block is built with and the hooks the game calls on it. */
public abstract class BlockBehaviour {
    protected final Properties f_60439_;
    protected final boolean f_60443_;

    public BlockBehaviour(Properties props) {
        this.f_60439_ = props;
        this.f_60443_ = props.hasCollision;
    }

    // ---- hooks a block overrides; the level and the player actions call them through the state ----
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {}
    /** The level drops an old block's entity itself when the block changes. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {}
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moving) {}
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }
    public boolean m_6724_(BlockState state) { return f_60439_.randomTicks; }
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }
    public boolean m_6864_(BlockState state, BlockPlaceContext ctx) { return f_60439_.replaceable && (ctx.m_43722_().m_41619_() || !ctx.m_43722_().m_150930_(state.m_60734_().m_5456_())); }
    /** Turns the state: every direction-valued property turns with the rotation, an axis swaps X and Z on quarter turns,
     *  and a 16-step "rotation" property (signs, skulls) advances four steps per quarter turn. */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // The game's base rotate returns the state unchanged and leaves turning to each block's
        // override. This stub turns direction, horizontal axis and 16-step rotation properties for
        // every block, so under CLOCKWISE_90 a rotation of 5 becomes (5 + 4) % 16 = 9.
        if (rotation == Rotation.NONE) return state;
        int quarters = rotation.ordinal();
        BlockState s = state;
        for (Property<?> p : state.m_61148_().keySet()) s = turned(s, p, v -> {
            if (v instanceof Direction d) return rotation.m_55954_(d);
            if (v instanceof Direction.Axis a && quarters % 2 == 1 && a != Direction.Axis.Y) return a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
            if (v instanceof Integer i && p.m_61708_().equals("rotation") && p.m_6908_().size() == 16) return (i + quarters * 4) % 16;
            return v;
        });
        return s;
    }

    /** Mirrors the state: direction-valued properties flip across the mirror plane, a 16-step rotation mirrors too. */
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The game's base mirror also returns the state unchanged, whereas here every block's
        // direction and 16-step rotation properties are flipped.
        if (mirror == Mirror.NONE) return state;
        BlockState s = state;
        for (Property<?> p : state.m_61148_().keySet()) s = turned(s, p, v -> {
            if (v instanceof Direction d) return mirror.m_54848_(d);
            if (v instanceof Integer i && p.m_61708_().equals("rotation") && p.m_6908_().size() == 16)
                return mirror == Mirror.LEFT_RIGHT ? (16 - i) % 16 : (24 - i) % 16;
            return v;
        });
        return s;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState turned(BlockState s, Property<T> p, java.util.function.UnaryOperator<Object> f) {
        Object v = f.apply(s.m_61143_(p));
        return p.m_6908_().contains(v) ? s.m_61124_(p, (T) v) : s;
    }

    /** An entity landed on this block after falling; the plain block hurts it as a fall. */
    public void m_142072_(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
        entity.m_142535_(fallDistance, 1.0F, entity.m_269291_().m_268989_());
    }
    public RenderShape m_7514_(BlockState state) { return f_60439_.isAir ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    /** Outline shape: a full cube, nothing for air. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_60439_.isAir ? Shapes.m_83040_() : Shapes.m_83144_(); }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return f_60443_ ? state.m_60651_(level, pos, ctx) : Shapes.m_83040_();
    }
    /** Visual shape, the one sight is clipped against: the collision shape (see-through blocks leave it empty). */
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return m_5939_(state, level, pos, ctx); }
    public FluidState m_5888_(BlockState state) {
        // Here any block whose state carries f_61362_ set true reports that fluid. The game's base
        // always reports the empty fluid state and leaves per-property fluids to each block's
        // override.
        boolean wet = state.m_61138_(BlockStateProperties.f_61362_) && state.m_61143_(BlockStateProperties.f_61362_);
        return wet ? Fluids.f_76193_.m_76145_() : Fluids.f_76191_.m_76145_();
    }

    // ---- how a block is built ----
    public static class Properties {
        MapColor mapColor = MapColor.f_283808_;
        boolean hasCollision = true;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float destroyTime, explosionResistance;
        boolean randomTicks, canOcclude = true, isAir, replaceable, noLoot, liquid, spawnParticlesOnBreak = true;
        PushReaction pushReaction = PushReaction.NORMAL;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        Supplier<? extends Block> lootFrom;

        private Properties() {}

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_284180_(MapColor c) { mapColor = c; return this; }
        public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; }
        public Properties m_60955_() { canOcclude = false; return this; }
        public Properties m_60918_(SoundType s) { soundType = s; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties m_60913_(float destroy, float resistance) { destroyTime = destroy; explosionResistance = Math.max(0, resistance); return this; }
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }
        public Properties m_60966_() { return m_60978_(0.0F); }
        public Properties m_60977_() { randomTicks = true; return this; }
        public Properties m_60996_() { isAir = true; return this; }
        public Properties m_278166_(PushReaction r) { pushReaction = r; return this; }
        public Properties m_280658_(NoteBlockInstrument i) { instrument = i; return this; }
        public Properties m_222994_() { spawnParticlesOnBreak = false; return this; }
        public Properties m_60993_() { noLoot = true; return this; }
        public Properties m_280170_() { replaceable = true; return this; }
        public Properties m_278183_() { liquid = true; return this; }
        public Properties lootFrom(Supplier<? extends Block> block) { lootFrom = block; return this; }
    }

    // ---- the state of a block: its property values, with the block's behaviour applied to them ----
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        protected abstract BlockState m_7160_();

        public Block m_60734_() { return f_61112_; }
        public boolean m_60713_(Block b) { return f_61112_ == b; }
        public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.m_263177_(f_61112_).m_203656_(tag); }
        public boolean m_60795_() { return f_61112_.f_60439_.isAir; }
        public boolean m_155947_() { return f_61112_ instanceof EntityBlock; }
        public boolean m_60815_() { return f_61112_.f_60439_.canOcclude; }
        /** Solid as the game judges it: a collision shape whose bounds are on average at least 0.7 wide, or a full block tall. */
        public boolean m_280296_() {
            if (m_60795_() || f_61112_.f_60439_.liquid || !f_61112_.f_60443_) return false;
            VoxelShape shape = m_60812_(null, BlockPos.f_121853_);
            if (shape.m_83281_()) return false;
            AABB b = shape.m_83215_();
            double avg = ((b.f_82291_ - b.f_82288_) + (b.f_82292_ - b.f_82289_) + (b.f_82293_ - b.f_82290_)) / 3.0;
            // The game compares the average size with 0.7291666865348816 rather than 0.7, and its
            // Properties can force this result on or off.
            return avg >= 0.7 || b.f_82292_ - b.f_82289_ >= 1.0;
        }
        public boolean m_278721_() { return f_61112_.f_60439_.liquid; }
        public boolean m_60629_(BlockPlaceContext ctx) { return f_61112_.m_6864_(m_7160_(), ctx); }
        public int m_60791_() { return f_61112_.f_60439_.lightEmission.applyAsInt(m_7160_()); }
        public MapColor m_284242_(BlockGetter level, BlockPos pos) { return f_61112_.f_60439_.mapColor; }
        public SoundType m_60827_() { return f_61112_.f_60439_.soundType; }
        /** Forge's position-aware sound type (plain: the block's own). */
        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return m_60827_(); }
        public boolean m_60823_() { return f_61112_.m_6724_(m_7160_()); }
        public RenderShape m_60799_() { return f_61112_.m_7514_(m_7160_()); }
        public FluidState m_60819_() { return f_61112_.m_5888_(m_7160_()); }
        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return m_60651_(level, pos, CollisionContext.m_82749_()); }
        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_61112_.m_5940_(m_7160_(), level, pos, ctx); }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82749_()); }
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_61112_.m_5939_(m_7160_(), level, pos, ctx); }
        public VoxelShape m_60771_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_61112_.m_7952_(m_7160_(), level, pos, ctx); }
        /** A face is sturdy when one box of the collision shape covers that whole face. */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction dir) {
            // Here a face counts as sturdy only when a single box covers it. The game projects the
            // whole support shape onto the face, so several boxes that together fill it also
            // count.
            for (AABB b : m_60812_(level, pos).m_83299_()) {
                boolean coversX = b.f_82288_ <= 0 && b.f_82291_ >= 1, coversY = b.f_82289_ <= 0 && b.f_82292_ >= 1, coversZ = b.f_82290_ <= 0 && b.f_82293_ >= 1;
                boolean ok = switch (dir) {
                    case DOWN -> b.f_82289_ <= 0 && coversX && coversZ;
                    case UP -> b.f_82292_ >= 1 && coversX && coversZ;
                    case NORTH -> b.f_82290_ <= 0 && coversX && coversY;
                    case SOUTH -> b.f_82293_ >= 1 && coversX && coversY;
                    case WEST -> b.f_82288_ <= 0 && coversY && coversZ;
                    case EAST -> b.f_82291_ >= 1 && coversY && coversZ;
                };
                if (ok) return true;
            }
            return false;
        }
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return m_60815_() && isFullCube(m_60808_(level, pos)); }
        /**
         * This is the same as the solid-render test, so a block built without occlusion never
         * conducts. The game's default asks whether the collision shape is a full block, and
         * Properties may replace that test.
         */
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return m_60838_(level, pos); }
        /**
         * An identity test, so only the shared full-cube instance counts. The game compares shapes
         * by content, so an equal cube built separately also counts as full.
         */
        private static boolean isFullCube(VoxelShape s) { return s == Shapes.m_83144_(); }
        public boolean m_60710_(LevelReader level, BlockPos pos) { return f_61112_.m_7898_(m_7160_(), level, pos); }
        public BlockState m_60717_(Rotation rotation) { return f_61112_.m_6843_(m_7160_(), rotation); }
        public BlockState m_60715_(Mirror mirror) { return f_61112_.m_6943_(m_7160_(), mirror); }

        // the game's calls into the block
        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return f_61112_.m_6227_(m_7160_(), level, hit.m_82425_(), player, hand, hit);
        }
        public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) { f_61112_.m_213898_(m_7160_(), level, pos, random); }
        public BlockState m_60728_(Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return f_61112_.m_7417_(m_7160_(), dir, neighbor, level, pos, neighborPos);
        }
    }
}
