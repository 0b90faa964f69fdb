// Stand-in for Minecraft 1.20.1: the listener of a connection that is still logging in.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;

public class ServerLoginPacketListenerImpl implements PacketListener {
    private final Connection connection;

    public ServerLoginPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /** Disconnect during login. */
    public void m_10053_(Component reason) {
        connection.m_129507_(reason);
    }
}
