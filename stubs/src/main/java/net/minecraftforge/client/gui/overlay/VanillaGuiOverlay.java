// Stand-in for Forge 47 (net.minecraftforge.client.gui.overlay.VanillaGuiOverlay): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/**
 * Most entries draw nothing here, and the health and food entries only raise leftHeight or
 * rightHeight by 10, unlike Forge, whose entries draw the vanilla HUD parts.
 */
public enum VanillaGuiOverlay {
    VIGNETTE("vignette", (gui, g, pt, w, h) -> {}),
    SPYGLASS("spyglass", (gui, g, pt, w, h) -> {}),
    HELMET("helmet", (gui, g, pt, w, h) -> {}),
    FROSTBITE("frostbite", (gui, g, pt, w, h) -> {}),
    PORTAL("portal", (gui, g, pt, w, h) -> {}),
    HOTBAR("hotbar", (gui, g, pt, w, h) -> {}),
    CROSSHAIR("crosshair", (gui, g, pt, w, h) -> {}),
    BOSS_EVENT_PROGRESS("boss_event_progress", (gui, g, pt, w, h) -> {}),
    PLAYER_HEALTH("player_health", (gui, g, pt, w, h) -> gui.leftHeight += 10),
    ARMOR_LEVEL("armor_level", (gui, g, pt, w, h) -> {}),
    FOOD_LEVEL("food_level", (gui, g, pt, w, h) -> gui.rightHeight += 10),
    AIR_LEVEL("air_level", (gui, g, pt, w, h) -> {}),
    MOUNT_HEALTH("mount_health", (gui, g, pt, w, h) -> {}),
    JUMP_BAR("jump_bar", (gui, g, pt, w, h) -> {}),
    EXPERIENCE_BAR("experience_bar", (gui, g, pt, w, h) -> {}),
    ITEM_NAME("item_name", (gui, g, pt, w, h) -> {}),
    SLEEP_FADE("sleep_fade", (gui, g, pt, w, h) -> {}),
    POTION_ICONS("potion_icons", (gui, g, pt, w, h) -> {}),
    DEBUG_TEXT("debug_text", (gui, g, pt, w, h) -> gui.debug(g, pt, w)),
    SCOREBOARD("scoreboard", (gui, g, pt, w, h) -> {}),
    RECORD_OVERLAY("overlay_message", (gui, g, pt, w, h) -> gui.actionBar(g, w, h)),
    TITLE_TEXT("title_text", (gui, g, pt, w, h) -> gui.title(g, w, h)),
    SUBTITLES("subtitles", (gui, g, pt, w, h) -> {}),
    CHAT_PANEL("chat_panel", (gui, g, pt, w, h) -> gui.chat(g)),
    PLAYER_LIST("player_list", (gui, g, pt, w, h) -> gui.playerList(g, w));

    private final ResourceLocation id;
    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id, IGuiOverlay overlay) {
        this.id = new ResourceLocation("minecraft", id);
        this.type = new NamedGuiOverlay(this.id, overlay);
    }

    public ResourceLocation id() { return id; }
    public NamedGuiOverlay type() { return type; }
}
