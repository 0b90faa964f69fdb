// Stand-in for Mojang's Brigadier: only what modroster and the stand-in server call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Turns one space-free word of the input into a value. */
public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
