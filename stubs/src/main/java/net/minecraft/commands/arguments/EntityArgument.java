// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.arguments.EntityArgument): the game is not served here; written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** A player selector argument: a player name or @a, @p, @r, @s. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    protected EntityArgument() {}

    /** players */
    public static EntityArgument m_91470_() { return new EntityArgument(); }

    /** getPlayers: fails when the selector finds no one. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Collection<ServerPlayer> found = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token = reader.readToken();
        // Here only names and @a/@p/@r/@s parse; the game also takes UUIDs and bracketed selector
        // arguments.
        EntitySelector selector = EntitySelector.of(token);
        if (selector == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return selector;
    }
}
