// Stand-in for Minecraft 1.20.1: who runs a command, with its permission level and feedback.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final String name;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, int permissionLevel, String name, Consumer<Component> output) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.name = name;
        this.output = output;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** Failure feedback. */
    public void m_81352_(Component message) {
        output.accept(message);
    }

    /** Success feedback. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here; in Minecraft, true also sends the message to online
        // operators.
        output.accept(message.get());
    }

    public String m_81368_() {
        return name;
    }
}
