// Stand-in for Forge 47: the FML handshake data is kept on the connection's channel.
package net.minecraftforge.network;

import io.netty.util.AttributeKey;
import net.minecraft.network.Connection;

public final class NetworkHooks {
    public static final AttributeKey<ConnectionData> FML_CONNECTION_DATA = AttributeKey.valueOf("fml:conndata");

    private NetworkHooks() {}

    public static ConnectionData getConnectionData(Connection connection) {
        return connection.channel().attr(FML_CONNECTION_DATA).get();
    }
}
