// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.MapColor): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.material;

/** A map colour: its index and RGB value. */
public final class MapColor {
    /**
     * Only the colours created below fill this table, so other ids stay null; the game defines a
     * colour for most of its 64 ids.
     */
    private static final MapColor[] BY_ID = new MapColor[64];

    public static final MapColor f_283808_ = new MapColor(0, 0x000000);
    public static final MapColor f_283824_ = new MapColor(1, 0x7FB238);
    public static final MapColor f_283761_ = new MapColor(2, 0xF7E9A3);
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);
    public static final MapColor f_283811_ = new MapColor(8, 0xFFFFFF);
    public static final MapColor f_283762_ = new MapColor(10, 0x976D4D);
    public static final MapColor f_283947_ = new MapColor(11, 0x707070);
    public static final MapColor f_283864_ = new MapColor(12, 0x4040FF);
    public static final MapColor f_283825_ = new MapColor(13, 0x8F7748);
    public static final MapColor f_283942_ = new MapColor(14, 0xFFFCF5);
    public static final MapColor f_283765_ = new MapColor(20, 0xF27FA5);
    public static final MapColor f_283927_ = new MapColor(21, 0x4C4C4C);
    public static final MapColor f_283869_ = new MapColor(17, 0x6699D8);
    public static final MapColor f_283832_ = new MapColor(18, 0xE5E533);
    public static final MapColor f_283784_ = new MapColor(28, 0x993333);
    public static final MapColor f_283748_ = new MapColor(24, 0x7F3FB2);
    public static final MapColor f_283818_ = new MapColor(29, 0x191919);
    public static final MapColor f_283875_ = new MapColor(59, 0x646464);

    public final int f_283805_;
    public final int f_283871_;

    private MapColor(int id, int col) {
        f_283805_ = id; f_283871_ = col;
        BY_ID[id] = this;
    }

}
