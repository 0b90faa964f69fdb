/*
 * Declares the login-phase channel that carries a manifest request from server to client and the
 * client's manifest back in chunks. register must run once to bind both message types to
 * caller-supplied handlers, which run on the network thread. The client side accepts a server
 * without the channel or with the same protocol, while the server only accepts clients reporting
 * exactly PROTOCOL.
 */
package uk.lorlara.modroster.net;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.commons.lang3.tuple.Pair;

/** Login packet plumbing for the manifest exchange. */
public final class Network {

    /**
     * Both sides compare this with equals, so a client and server holding different values reject
     * each other.
     */
    public static final String PROTOCOL = "1";
    /** Wire-level ceiling for one chunk. */
    private static final int MAX_BLOB = 1_000_000;

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("modroster", "main"),
            () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL::equals),
            PROTOCOL::equals);

    private Network() {}

    /** Server->client: the client must now send its manifest. */
    public static final class ManifestRequest implements IntSupplier {
        private int loginIndex;

        @Override
        public int getAsInt() {
            return loginIndex;
        }

        /**
         * Called through loginIndex in register; getAsInt hands the stored index back.
         */
        void setLoginIndex(int loginIndex) {
            this.loginIndex = loginIndex;
        }
    }

    /** Client->server: one chunk of the manifest stream. */
    public record ManifestChunk(int seq, int total, byte[] blob) {}

    public static void register(BiConsumer<ManifestRequest, Supplier<NetworkEvent.Context>> onRequest,
                                BiConsumer<ManifestChunk, Supplier<NetworkEvent.Context>> onChunk) {
        // Discriminator 0. The request carries no payload, so the encoder writes nothing and the
        // decoder builds a fresh instance.
        CHANNEL.messageBuilder(ManifestRequest.class, 0, NetworkDirection.LOGIN_TO_CLIENT)
                .loginIndex(ManifestRequest::getAsInt, ManifestRequest::setLoginIndex)
                .encoder((m, buf) -> {})
                .decoder(buf -> new ManifestRequest())
                .noResponse()
                // Local connections are not asked for a manifest.
                .buildLoginPacketList(isLocal -> isLocal ? List.of()
                        : List.of(Pair.of("modroster:manifest_request", new ManifestRequest())))
                .consumerNetworkThread(onRequest)
                .add();

        CHANNEL.messageBuilder(ManifestChunk.class, 1, NetworkDirection.LOGIN_TO_SERVER)
                .encoder((m, buf) -> buf.m_130130_(m.seq()).m_130130_(m.total()).m_130087_(m.blob()))
                .decoder(buf -> new ManifestChunk(buf.m_130242_(), buf.m_130242_(), buf.m_130101_(MAX_BLOB)))
                .consumerNetworkThread(onChunk)
                .add();
    }
}
