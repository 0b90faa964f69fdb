// Stand-in for Mojang's Brigadier: only what modroster and the stand-in server call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A single word made of 0-9 A-Z a-z _ - . + only. */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> c, String name) {
        return c.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) throws CommandSyntaxException {
        // Brigadier's word() reads empty input as an empty string rather than throwing.
        if (token.isEmpty()) {
            throw new CommandSyntaxException("Expected a word");
        }
        for (int i = 0; i < token.length(); i++) {
            char ch = token.charAt(i);
            boolean ok = (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')
                    || ch == '_' || ch == '-' || ch == '.' || ch == '+';
            if (!ok) {
                throw new CommandSyntaxException("Invalid character '" + ch + "' in word");
            }
        }
        return token;
    }
}
