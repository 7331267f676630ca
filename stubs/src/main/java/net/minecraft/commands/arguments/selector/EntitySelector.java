// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.arguments.selector.EntitySelector): the game is not served here; written from the mod's calls.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** A parsed player selector: @a (all), @p (nearest), @r (random), @s (the source) or one player's name. */
public class EntitySelector {
    private final char kind;
    @Nullable private final String playerName;

    private EntitySelector(char kind, @Nullable String playerName) { this.kind = kind; this.playerName = playerName; }

    /** The selector for a typed token, or null if it is not one. */
    @Nullable
    public static EntitySelector of(String token) {
        if (token.length() == 2 && token.charAt(0) == '@' && "aprs".indexOf(token.charAt(1)) >= 0) {
            return new EntitySelector(token.charAt(1), null);
        }
        if (token.isEmpty() || token.length() > 16 || token.startsWith("@")) return null;
        return new EntitySelector('n', token);
    }

    /** findPlayers */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) {
        List<ServerPlayer> all = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        switch (kind) {
            case 'a': return all;
            case 's': {
                ServerPlayer self = source.m_230896_();
                return self == null ? List.of() : List.of(self);
            }
            // This stub counts dead players for @p and @r; the game picks only living ones.
            case 'p': return all.stream()
                    .min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(source.m_81371_())))
                    .map(List::of).orElse(List.of());
            case 'r': return all.isEmpty() ? List.of() : List.of(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            default: return all.stream().filter(p -> p.m_36316_().getName().equalsIgnoreCase(playerName)).toList();
        }
    }
}
