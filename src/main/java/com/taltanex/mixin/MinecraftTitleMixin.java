package com.taltanex.mixin;

import com.taltanex.client.ClientState;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces the window title with a forced one, or adds the "(2 players)" suffix. */
@Mixin(Minecraft.class)
public abstract class MinecraftTitleMixin {

    /**
     * Runs at RETURN so it sees the vanilla title and can replace it; cancellable is required for
     * setReturnValue.
     */
    @Inject(method = "createTitle", at = @At("RETURN"), cancellable = true)
    private void taltanex$secondPlayer(CallbackInfoReturnable<String> cir) {
        // A forced title from Dread takes precedence over the second-player suffix.
        String forced = DreadClient.titleOverride();
        // A non-null override wins outright.
        if (forced != null) {
            cir.setReturnValue(forced);
            return;
        }
        // Null when createTitle itself returned null; the suffix step then leaves the title
        // untouched.
        String title = cir.getReturnValue();
        if (ClientState.titleShowsSecondPlayer()
                && title != null
                && !title.endsWith("(2 players)")) {
            cir.setReturnValue(title + " (2 players)");
        }
    }
}
