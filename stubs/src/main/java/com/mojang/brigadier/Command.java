// Stand-in for Mojang's Brigadier: only what modroster and the stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The action run when a command's input ends at a node that has one. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> c) throws CommandSyntaxException;
}
