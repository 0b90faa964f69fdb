// Stand-in for Minecraft 1.20.1: only what modroster calls, over a real Netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;
import java.net.SocketAddress;
import net.minecraft.network.chat.Component;

public class Connection {
    private final Channel channel;
    private final boolean memory;
    private volatile PacketListener listener;
    private volatile Component disconnectedReason;

    public Connection(Channel channel, boolean memory) {
        this.channel = channel;
        this.memory = memory;
    }

    public Channel channel() {
        return channel;
    }

    /** True for the in-memory connection of a single-player game. */
    public boolean m_129531_() {
        return memory;
    }

    public SocketAddress m_129523_() {
        return channel.remoteAddress();
    }

    public PacketListener m_129538_() {
        return listener;
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    /** Closes the connection, keeping the reason. */
    public void m_129507_(Component reason) {
        if (disconnectedReason == null) {
            disconnectedReason = reason;
        }
        channel.close();
    }

    public Component getDisconnectedReason() {
        return disconnectedReason;
    }
}
