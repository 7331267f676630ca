// Stand-in for brigadier (com.mojang.brigadier.context.ParsedArgument): the library is not served here; written from the mod's calls.
package com.mojang.brigadier.context;

/** An argument value and the span of the input it was read from. */
public record ParsedArgument<S, T>(int start, int end, T result) {}
