/*
 * Drives the client side of dread from Forge events. Each client tick steps DreadClient's easing,
 * claims and tick hooks, and watches the subtitle option so a change is resent to the server.
 * Login clears the synced state before running reset hooks and sends preferences; logout runs the
 * hooks first and clears after; a dimension change only runs the hooks. The title screen is
 * swapped for the disclosure screen while the accepted revision is behind, and the nested mod-bus
 * listener copies the photosensitive switch whenever the client config loads or reloads.
 */
package com.taltanex.dread.client;

import com.taltanex.client.DisclosureScreen;
import com.taltanex.dread.DreadConfig;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadSafe;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/** Client lifecycle: ticking, resets and sending preferences to the server. */
@Mod.EventBusSubscriber(
    modid = "taltanex",
    bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class DreadClientEvents {
  /** The disclosure wording revision this build shows. */
  public static final int DISCLOSURE_REVISION = 1;

  private DreadClientEvents() {}

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.m_91087_();
    // Only the END phase runs, so DreadClient eases exactly once per tick; without a world there
    // is nothing to step.
    if (e.phase != TickEvent.Phase.END || mc.f_91073_ == null) return;
    DreadClient.tick();
    // Every 40 ticks, resend prefs if the subtitle option changed since the last send.
    if (++subtitleCheck >= 40) {
      subtitleCheck = 0;
      boolean now = mc.f_91066_.m_231825_().m_231551_();
      // subtitlesSent only changes when sendPrefs gets past its connection and config checks, so a
      // send that returns early is retried on the next 40-tick check.
      if (now != subtitlesSent) sendPrefs();
    }
  }

  /**
   * The subtitle option as it stood at the last completed send.
   */
  private static boolean subtitlesSent;

  private static int subtitleCheck;

  @SubscribeEvent
  public static void join(ClientPlayerNetworkEvent.LoggingIn e) {
    // State is zeroed before the hooks run, so reset hooks read cleared values on login.
    DreadClient.clearState();
    DreadClient.runResets();
    sendPrefs();
  }

  @SubscribeEvent
  public static void leave(ClientPlayerNetworkEvent.LoggingOut e) {
    DreadClient.runResets();
    DreadClient.clearState();
  }

  @SubscribeEvent
  public static void dimension(ClientPlayerNetworkEvent.Clone e) {
    DreadClient.runResets();
  }

  /**
   * Shows the disclosure screen in place of the title screen until the accepted revision in
   * {@code DISCLOSED_REVISION} reaches this build's.
   */
  @SubscribeEvent(priority = EventPriority.LOW)
  public static void opening(ScreenEvent.Opening e) {
    // Any other screen opens unchanged.
    if (!(e.getNewScreen() instanceof TitleScreen title)) return;
    try {
      if (DreadConfig.DISCLOSED_REVISION.get() < DISCLOSURE_REVISION) {
        e.setNewScreen(new DisclosureScreen(title));
      }
    } catch (IllegalStateException notLoaded) {
      // config not loaded yet
    }
  }

  /** Tells the server what this client allows. */
  static void sendPrefs() {
    if (Minecraft.m_91087_().m_91403_() == null) return;
    Map<String, Boolean> prefs = new LinkedHashMap<>();
    try {
      for (Map.Entry<String, ForgeConfigSpec.BooleanValue> en : DreadConfig.clientBools().entrySet()) {
        prefs.put(en.getKey(), en.getValue().get());
      }
    } catch (IllegalStateException notLoaded) {
      return;
    }
    // Subtitle lies only count as allowed while subtitles are shown.
    subtitlesSent = Minecraft.m_91087_().f_91066_.m_231825_().m_231551_();
    // For example, a configured true with subtitles off sends false; a missing key counts as true
    // and is then ANDed with the subtitle option.
    prefs.put("corrupt.subtitleLies", prefs.getOrDefault("corrupt.subtitleLies", true) && subtitlesSent);
    DreadNet.prefs(DreadClient.metaIntensity(), prefs);
  }

  @Mod.EventBusSubscriber(
      modid = "taltanex",
      bus = Mod.EventBusSubscriber.Bus.MOD,
      value = Dist.CLIENT)
  public static final class ModBus {
    private ModBus() {}

    @SubscribeEvent
    public static void loaded(ModConfigEvent.Loading e) {
      // The event fires for every config spec, so only the client spec is handled.
      if (e.getConfig().getSpec() == DreadConfig.CLIENT_SPEC) readSafe();
    }

    @SubscribeEvent
    public static void reloaded(ModConfigEvent.Reloading e) {
      if (e.getConfig().getSpec() != DreadConfig.CLIENT_SPEC) return;
      readSafe();
      // Send from the client thread.
      Minecraft.m_91087_().execute(DreadClientEvents::sendPrefs);
    }

    private static void readSafe() {
      try {
        DreadSafe.photosensitive = DreadConfig.PHOTOSENSITIVE_SAFE.get();
      } catch (IllegalStateException notLoaded) {
        DreadSafe.photosensitive = false;
      }
    }
  }
}
