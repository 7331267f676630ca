package com.taltanex.dread.corrupt.client;

import com.taltanex.Taltanex;
import com.taltanex.core.UsConfig;
import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import java.lang.ref.WeakReference;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Pause-menu lies: the quit button may be relabelled, and at COLLAPSE it moves
 * away once per session when hovered.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE,
		value = Dist.CLIENT)
public final class PauseLies {

	private static WeakReference<PauseScreen> seen = new WeakReference<>(null);
	/** Whether the current pause screen is relabelled, and whether the button already moved this session. */
	private static boolean relabel, dodged;
	private static @Nullable WeakReference<Button> quit;

	private PauseLies() {}

	private static boolean on() {
		try {
			// Reading the config before it loads throws IllegalStateException, which is treated as
			// off.
			return UsConfig.META_PAUSE.get()
					&& DreadClient.metaIntensity() > 0
					&& DreadClient.allowed("corrupt.pauseMenu");
		} catch (IllegalStateException notLoaded) {
			return false;
		}
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void init(ScreenEvent.Init.Post e) {
		if (!(e.getScreen() instanceof PauseScreen ps)) return;
		try {
			// A weak reference lets the old screen be collected. Re-init of the same screen (for
			// example on resize) keeps its roll.
			if (seen.get() != ps) {
				seen = new WeakReference<>(ps);
				// Each new pause screen rolls again: one in two at COLLAPSE, one in three below.
				relabel = on() && DreadClient.act() >= 2
						&& CorruptClient.RNG.m_188503_(DreadClient.band() == Band.COLLAPSE ? 2 : 3) == 0;
			}
			// The quit reference is cleared on every init, so it never points at a button from an
			// earlier layout.
			quit = null;
			if (!on()) return;
			for (GuiEventListener w : e.getListenersList()) {
				if (w instanceof Button b
						&& (isKey(b.m_6035_(), "menu.returnToMenu")
								|| isKey(b.m_6035_(), "menu.disconnect"))) {
					quit = new WeakReference<>(b);
					if (relabel) b.m_93666_(Component.m_237115_("dread.corrupt.version.pause.quit"));
				}
			}
		} catch (RuntimeException ex) {
			// A failed lie must never break the pause menu.
			Taltanex.LOGGER.debug("Dread: pause lie skipped", ex);
		}
	}

	/** Moves the hovered quit button down by 8 pixels, once per session, at COLLAPSE. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void render(ScreenEvent.Render.Post e) {
		// This only acts on the screen whose buttons were scanned.
		if (dodged || quit == null || !(e.getScreen() instanceof PauseScreen ps) || seen.get() != ps) return;
		Button b = quit.get();
		if (b == null || !b.m_274382_() || !CorruptClient.atLeast(Band.COLLAPSE) || !on()) return;
		// The flag is set before the move, so the button moves at most once until logout.
		dodged = true;
		b.m_253211_(b.m_252907_() + 8);
	}

	@SubscribeEvent
	public static void leave(ClientPlayerNetworkEvent.LoggingOut e) {
		dodged = false;
	}

	private static boolean isKey(Component c, String key) {
		// Buttons are matched by translation key, so the match holds in any language.
		return c != null && c.m_214077_() instanceof TranslatableContents t && key.equals(t.m_237508_());
	}
}
