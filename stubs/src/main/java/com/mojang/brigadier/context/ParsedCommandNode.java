// Stand-in for brigadier (com.mojang.brigadier.context.ParsedCommandNode): the library is not served here; written from the mod's calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the parser walked through and the span of the input it matched. */
public record ParsedCommandNode<S>(CommandNode<S> node, int start, int end) {}
