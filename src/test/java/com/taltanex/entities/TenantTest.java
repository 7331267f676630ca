package com.taltanex.entities;

import com.taltanex.core.UsConfig;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Tenant: it moves into the refuge while the subject is away and strikes when cornered there. */
class TenantTest {
    /**
     * One stage for the class; the config switches set below stay set for every run on it.
     */
    private static final MobStage STAGE = new MobStage("TenantTest");

    private static List<String> run(String... lines) { return STAGE.run(lines); }

    @Test
    void tenantMovesInWhileAwayAndStrikesWhenCornered() {
        // only the tenant's own cast, so no other night visitor takes the subject first
        for (ForgeConfigSpec.BooleanValue v : List.of(UsConfig.RECORDERS, UsConfig.WICK, UsConfig.SURVEYOR, UsConfig.STAND_IN,
                UsConfig.VISITOR, UsConfig.YESTERDAY, UsConfig.TALTANEX, UsConfig.CRITIC, UsConfig.MOURNER, UsConfig.CHOIR,
                UsConfig.MOTH, UsConfig.DIGGER, UsConfig.BELLMAN, UsConfig.PRAM, UsConfig.SILHOUETTE, UsConfig.LISTENER,
                UsConfig.EVICTION, UsConfig.DRIFT, UsConfig.MARGIN, UsConfig.SET_DRESSING, UsConfig.TRAVELER))
            v.set(false);
        // The builder seed and act 3 come first, then 900 ticks pass before any trip away.
        run("/taltanex ledger seed builder", "/taltanex act 3", "tick 900");
        // a short trip away (the mistake: under the 2400 ticks it waits for) brings no tenant
        assertTrue(run("tp 80.5 64 0.5", "tick 1200", "tp 20.5 64 2.5 -90 0", "tick 120").stream()
                .noneMatch(l -> l.startsWith("[spawn] taltanex:tenant")));
        // The tenant may not move in on any given trip, so up to six long trips are tried. 2460
        // ticks away clears the 2400-tick wait by 60.
        boolean home = false;
        for (int trip = 0; trip < 6 && !home; trip++)
            home = run("tp 80.5 64 0.5", "tick 2460", "tp 20.5 64 2.5 -90 0", "tick 120").stream()
                    .anyMatch(l -> l.startsWith("[spawn] taltanex:tenant"));
        assertTrue(home, "no tenant in six long trips");
        // The subject comes back in through the door at 0 64 -3, using it twice, then stands
        // inside facing the tenant so it is cornered.
        List<String> out = run("tp 0.5 64 -4.5 0 0", "useon 0 64 -3", "useon 0 64 -3", "tp 0.5 64 0.5 180 0", "tick 60");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[sound] taltanex:tenant.strike")), String.join("\n", out));
    }
}
