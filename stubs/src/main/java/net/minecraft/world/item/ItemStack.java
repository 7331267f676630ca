// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ItemStack): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.ForgeEventFactory;

/** A stack of one item: count, NBT tag (damage, display name and the item's own data). */
public final class ItemStack {
    private static final int TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;
    public static final ItemStack f_41583_ = new ItemStack((Item) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        if (this.item != null && this.item.m_41465_()) m_41721_(m_41773_());
    }

    public static ItemStack m_41712_(CompoundTag nbt) {
        Item it = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(nbt.m_128461_("id")));
        ItemStack s = new ItemStack(it, nbt.m_128445_("Count"));
        if (nbt.m_128425_("tag", TAG_COMPOUND)) s.tag = nbt.m_128469_("tag").m_6426_();
        return s;
    }

    public CompoundTag m_41739_(CompoundTag nbt) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        nbt.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        nbt.m_128344_("Count", (byte) count);
        if (tag != null) nbt.m_128365_("tag", tag.m_6426_());
        return nbt;
    }

    public boolean m_41619_() { return item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public boolean m_150930_(Item i) { return m_41720_() == i; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int c) { count = c; }
    public void m_41769_(int n) { count += n; }
    public void m_41774_(int n) { count -= n; }
    public int m_41741_() { return m_41720_().m_41459_(); }
    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }
    public ItemStack m_41620_(int n) {
        int k = Math.min(n, m_41613_());
        ItemStack s = m_255036_(k);
        m_41774_(k);
        return s;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack s = new ItemStack(item, count);
        if (tag != null) s.tag = tag.m_6426_();
        return s;
    }
    public ItemStack m_255036_(int c) {
        if (m_41619_()) return f_41583_;
        ItemStack s = m_41777_();
        s.m_41764_(c);
        return s;
    }

    // ---- NBT ----
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, TAG_COMPOUND) ? tag.m_128469_(key) : null; }
    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, TAG_COMPOUND)) return tag.m_128469_(key);
        CompoundTag t = new CompoundTag();
        m_41700_(key, t);
        return t;
    }
    public void m_41700_(String key, Tag value) { m_41784_().m_128365_(key, value); }

    // ---- damage ----
    public boolean m_41763_() { return !m_41619_() && item.m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); }
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public void m_41721_(int d) { m_41784_().m_128405_("Damage", Math.max(0, d)); }
    public int m_41776_() { return m_41720_().m_41462_(); }
    /** Adds damage; true when the stack broke. */
    public boolean m_220157_(int amount, RandomSource random, ServerPlayer player) {
        // The random source and player go unused: the game lets Unbreaking cancel part of the
        // damage through the random source and fires the durability-changed advancement trigger
        // for the player.
        if (!m_41763_() || amount <= 0) return false;
        int d = m_41773_() + amount;
        m_41721_(d);
        return d >= m_41776_();
    }
    public <T extends LivingEntity> void m_41622_(int amount, T user, Consumer<T> onBroken) {
        if (user.m_9236_().m_5776_() || !m_41763_()) return;
        if (user instanceof net.minecraft.world.entity.player.Player p && p.m_150110_().f_35937_) return;
        if (m_220157_(amount, user.m_217043_(), user instanceof ServerPlayer sp ? sp : null)) {
            onBroken.accept(user);
            // The game also awards the player the item-broken statistic here.
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ---- names ----
    public boolean m_41788_() { CompoundTag d = m_41737_("display"); return d != null && d.m_128425_("Name", TAG_STRING); }
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        // Nothing catches a Name that fails to parse; the game catches it, removes the Name and
        // falls back to the item's name.
        if (display != null && display.m_128425_("Name", TAG_STRING)) {
            Component c = Component.Serializer.m_130701_(display.m_128461_("Name"));
            if (c != null) return c;
        }
        return m_41720_().m_7626_(this);
    }
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name != null) display.m_128359_("Name", Component.Serializer.m_130703_(name));
        else display.m_128473_("Name");
        return this;
    }
    public boolean m_41793_() { return tag != null && tag.m_128425_("Enchantments", TAG_LIST) && !tag.m_128437_("Enchantments", TAG_COMPOUND).isEmpty(); }
    /** Whether the stack can be eaten (no food item is registered here, so this follows the item). */
    public boolean m_41614_() { return m_41720_().m_41472_(); }
    /** The tooltip: the name, the item's own lines, the id when advanced; then Forge's ItemTooltipEvent may edit it. */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // The name is added unstyled, while the game colours it by rarity, italicises a custom
        // name, and adds enchantments, dye colour, lore, attribute modifiers and, when advanced,
        // the NBT tag count.
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        if (flag.m_7050_()) {
            if (m_41768_()) lines.add(Component.m_237110_("item.durability", m_41776_() - m_41773_(), m_41776_()));
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
            lines.add(Component.m_237113_(String.valueOf(id)));
        }
        ForgeEventFactory.onItemTooltip(this, player, lines, flag);
        return lines;
    }
    public UseAnim m_41780_() { return m_41720_().m_6164_(this); }
    public int m_41779_() { return m_41720_().m_8105_(this); }

    public static boolean m_150942_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag)); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
