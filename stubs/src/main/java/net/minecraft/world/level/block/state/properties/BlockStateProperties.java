// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties.BlockStateProperties): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty f_61366_ = BooleanProperty.m_61465_("up");
    public static final BooleanProperty f_61367_ = BooleanProperty.m_61465_("down");
    public static final BooleanProperty f_61368_ = BooleanProperty.m_61465_("north");
    public static final BooleanProperty f_61369_ = BooleanProperty.m_61465_("east");
    public static final BooleanProperty f_61370_ = BooleanProperty.m_61465_("south");
    public static final BooleanProperty f_61371_ = BooleanProperty.m_61465_("west");
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");
    public static final BooleanProperty f_61435_ = BooleanProperty.m_61465_("hanging");
    public static final BooleanProperty f_61386_ = BooleanProperty.m_61465_("attached");
    public static final BooleanProperty f_61441_ = BooleanProperty.m_61465_("in_wall");
    public static final BooleanProperty f_61391_ = BooleanProperty.m_61465_("occupied");
    public static final BooleanProperty f_61442_ = BooleanProperty.m_61465_("has_book");
    public static final BooleanProperty f_61444_ = BooleanProperty.m_61465_("persistent");
    public static final BooleanProperty f_61360_ = BooleanProperty.m_61465_("signal_fire");
    public static final DirectionProperty f_61372_ = DirectionProperty.m_61549_("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    public static final DirectionProperty f_61374_ = DirectionProperty.m_61549_("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final DirectionProperty f_155999_ = DirectionProperty.m_61549_("vertical_direction", Direction.UP, Direction.DOWN);
    public static final EnumProperty<Direction.Axis> f_61365_ = EnumProperty.m_61587_("axis", Direction.Axis.class);
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
    public static final EnumProperty<Half> f_61402_ = EnumProperty.m_61587_("half", Half.class);
    public static final EnumProperty<DoorHingeSide> f_61394_ = EnumProperty.m_61587_("hinge", DoorHingeSide.class);
    public static final EnumProperty<BedPart> f_61390_ = EnumProperty.m_61587_("part", BedPart.class);
    public static final EnumProperty<SlabType> f_61397_ = EnumProperty.m_61587_("type", SlabType.class);
    public static final EnumProperty<StairsShape> f_61398_ = EnumProperty.m_61587_("shape", StairsShape.class);
    public static final EnumProperty<RailShape> f_61403_ = EnumProperty.m_61587_("shape", RailShape.class);
    public static final EnumProperty<BellAttachType> f_61387_ = EnumProperty.m_61587_("attachment", BellAttachType.class);
    public static final EnumProperty<BambooLeaves> f_61404_ = EnumProperty.m_61587_("leaves", BambooLeaves.class);
    public static final EnumProperty<DripstoneThickness> f_154818_ = EnumProperty.m_61587_("thickness", DripstoneThickness.class);
    /**
     * This property takes only the sixteen values of this stub's enum, whereas in the game it also
     * has the mob-head instruments.
     */
    public static final EnumProperty<NoteBlockInstrument> f_61399_ = EnumProperty.m_61587_("instrument", NoteBlockInstrument.class);
    public static final IntegerProperty f_61417_ = IntegerProperty.m_61631_("layers", 1, 8);
    public static final IntegerProperty f_155994_ = IntegerProperty.m_61631_("candles", 1, 4);
    public static final IntegerProperty f_61409_ = IntegerProperty.m_61631_("age", 0, 7);
    public static final IntegerProperty f_61422_ = IntegerProperty.m_61631_("level", 0, 15);
    public static final IntegerProperty f_61418_ = IntegerProperty.m_61631_("level", 1, 3);
}
