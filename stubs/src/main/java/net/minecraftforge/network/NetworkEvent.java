// Stand-in for Forge 47: the context a packet is handled in, with where a reply goes.
package net.minecraftforge.network;

import java.util.function.Consumer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;

public class NetworkEvent {
    private NetworkEvent() {}

    /**
     * This stub has no direction, sender or enqueueWork, unlike Forge's Context, which provides
     * all three.
     */
    public static class Context {
        private final Connection connection;
        private final Consumer<FriendlyByteBuf> replyTo;
        private volatile boolean packetHandled;

        public Context(Connection connection, Consumer<FriendlyByteBuf> replyTo) {
            this.connection = connection;
            this.replyTo = replyTo;
        }

        public Connection getNetworkManager() {
            return connection;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        public void reply(FriendlyByteBuf packet) {
            replyTo.accept(packet);
        }
    }
}
