package com.taltanex.dread.corrupt.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Chat lies: fake error lines, fake players joining and leaving, and an
 * occasional suffix appended to real chat messages at COLLAPSE.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE,
		value = Dist.CLIENT)
public final class ChatLies {

	/** Name of the fake player currently joined, or null. */
	private static String leaving;
	private static long leaveAt = -1;
	/** Screenshot-message counter. */
	private static int shots = 1;

	private ChatLies() {}

	/** True when a player and HUD exist and the given lie is allowed. */
	private static boolean ok(String key) {
		Minecraft mc = Minecraft.m_91087_();
		return mc.f_91074_ != null && mc.f_91065_ != null && DreadClient.allowed(key);
	}

	private static void say(Component c) {
		Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(c);
	}

	// ---------------------------------------------------------------- chat errors

	/** Prints one of six fake chat lines; {@code text} is the player name to use. */
	static void error(float[] args, String text) {
		if (!ok("corrupt.chatErrors")) return;
		// The index is truncated and clamped to 0..5, so a bad cue value still picks a real line.
		// With no args, line 0 is used.
		int variant = args.length > 0 ? Math.max(0, Math.min(5, (int) args[0])) : 0;
		// An empty or missing name falls back to the local player's name.
		String user = text != null && !text.isEmpty() ? text : CorruptClient.name();
		MutableComponent c = switch (variant) {
			case 0 -> Component.m_237115_("dread.corrupt.chat.0").m_130940_(ChatFormatting.GRAY);
			case 1 -> Component.m_237115_("dread.corrupt.chat.1");
			case 2 -> Component.m_237115_("dread.corrupt.chat.2").m_130940_(ChatFormatting.GRAY);
			case 3 -> Component.m_237110_("dread.corrupt.chat.3", user)
					.m_130940_(ChatFormatting.GRAY);
			// screenshot line with a numbered file name
			case 4 -> {
				// The counter is bumped before use, so the first screenshot line reads
				// taltanex_2.
				shots++;
				yield Component.m_237110_("dread.corrupt.chat.4",
						Component.m_237113_("taltanex_" + shots + ".png").m_130940_(ChatFormatting.UNDERLINE));
			}
			default -> Component.m_237110_("dread.corrupt.chat.5", user).m_130940_(ChatFormatting.GRAY);
		};
		say(withSuffix(c));
	}

	/** At COLLAPSE, one line in twenty gets the dark-grey suffix. */
	private static MutableComponent withSuffix(MutableComponent c) {
		// nextInt(20) == 0 gives a 1 in 20 chance of the suffix.
		if (!CorruptClient.atLeast(Band.COLLAPSE) || CorruptClient.RNG.m_188503_(20) != 0) return c;
		MutableComponent s = Component.m_237115_("dread.corrupt.chat.suffix")
				.m_130940_(ChatFormatting.DARK_GRAY);
		return c.m_7220_(s);
	}

	/** Announces a fake player joining; only one at a time. */
	static void join(float[] args, String text) {
		// A join is ignored while one fake player is still present, so leaving always names the
		// current ghost.
		if (!ok("corrupt.fakeJoins") || leaving != null) return;
		// The stay is clamped to 200..6000 ticks, with a default of 1200 when no args are sent.
		int leave = args.length > 0 ? Math.max(200, Math.min(6000, (int) args[0])) : 1200;
		int mode = args.length > 1 ? (int) args[1] : 0;
		String me = text != null && !text.isEmpty() ? text : CorruptClient.name();
		String ghost = switch (mode) {
			case 1 -> CorruptClient.nearly(me);       // near-copy of the player's name
			case 2 -> me;                             // the player's own name
			default -> "Taltanex";
		};
		say(Component.m_237110_("multiplayer.player.joined", ghost).m_130940_(ChatFormatting.YELLOW));
		leaving = ghost;
		// The deadline uses this module's tick counter, so it keeps counting through reset only if
		// ticks is not cleared.
		leaveAt = CorruptClient.ticks + leave;
		TabGhost.join(ghost);
	}

	static void tick() {
		TabGhost.tick();
		// The tab ghost is ticked even when no chat leave is pending.
		if (leaving == null || CorruptClient.ticks < leaveAt) return;
		// Without a HUD the leave message is dropped, but the state is still cleared.
		if (Minecraft.m_91087_().f_91065_ != null) {
			say(Component.m_237110_("multiplayer.player.left", leaving).m_130940_(ChatFormatting.YELLOW));
		}
		TabGhost.leave();
		leaving = null;
		leaveAt = -1;
	}

	static void reset() {
		// Clears the ghost without printing a leave message.
		TabGhost.leave();
		leaving = null;
		leaveAt = -1;
	}

	/** At COLLAPSE with meta enabled, one real chat message in twenty gets the suffix. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void received(ClientChatReceivedEvent e) {
		// Running at LOWEST priority sees the final message after other handlers, and skips
		// cancelled ones.
		if (e.isCanceled() || e.getMessage() == null) return;
		// Action-bar overlays are left alone.
		if (e instanceof ClientChatReceivedEvent.System sys && sys.isOverlay()) return;
		if (!CorruptClient.atLeast(Band.COLLAPSE) || !ok("corrupt.chatErrors") || DreadClient.metaIntensity() <= 0)
			return;
		if (CorruptClient.RNG.m_188503_(20) != 0) return;
		// The copy keeps the original component unchanged before the suffix is appended.
		e.setMessage(e.getMessage().m_6881_()
				.m_7220_(Component.m_237115_("dread.corrupt.chat.suffix").m_130940_(ChatFormatting.DARK_GRAY)));
	}
}
