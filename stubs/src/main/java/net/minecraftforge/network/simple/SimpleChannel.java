// Stand-in for Forge 47: a channel of indexed messages, encoded into FriendlyByteBufs.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.apache.commons.lang3.tuple.Pair;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, MessageBuilder<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, MessageBuilder<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /**
     * Direction is ignored here; Forge uses it to reject a message that arrives from the wrong
     * side.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index);
    }

    /** Answers the packet that was handled in this context. */
    public <M> void reply(M message, NetworkEvent.Context context) {
        context.reply(encode(message));
    }

    /** The encoded login packets that the messages of this channel send to a client. */
    public List<FriendlyByteBuf> loginPackets(boolean isLocal) {
        List<FriendlyByteBuf> out = new ArrayList<>();
        for (MessageBuilder<?> m : byIndex.values()) {
            if (m.loginPackets != null) {
                out.addAll(m.loginPackets(isLocal));
            }
        }
        return out;
    }

    /** Decodes a packet and hands it to the consumer of its message. */
    public void dispatch(FriendlyByteBuf packet, NetworkEvent.Context context) {
        MessageBuilder<?> m = byIndex.get(packet.m_130242_());
        // An unknown index throws here; Forge logs the bad discriminator and drops the packet.
        if (m == null) {
            throw new IllegalStateException("unknown message on channel " + name);
        }
        m.handle(packet, context);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        MessageBuilder<M> m = (MessageBuilder<M>) byType.get(message.getClass());
        return m.encode(message);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Integer> loginIndexSetter;
        private Function<Boolean, List<Pair<String, M>>> loginPackets;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index) {
            this.channel = channel;
            this.type = type;
            this.index = index;
        }

        public MessageBuilder<M> loginIndex(Function<M, Integer> getter, BiConsumer<M, Integer> setter) {
            this.loginIndexSetter = setter;
            return this;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The login waits for no reply to this message. */
        public MessageBuilder<M> noResponse() {
            return this;
        }

        public MessageBuilder<M> buildLoginPacketList(Function<Boolean, List<Pair<String, M>>> loginPackets) {
            this.loginPackets = loginPackets;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            channel.byIndex.put(index, this);
            channel.byType.put(type, this);
        }

        private List<FriendlyByteBuf> loginPackets(boolean isLocal) {
            List<FriendlyByteBuf> out = new ArrayList<>();
            List<Pair<String, M>> packets = loginPackets.apply(isLocal);
            for (int i = 0; i < packets.size(); i++) {
                M message = packets.get(i).getRight();
                if (loginIndexSetter != null) {
                    loginIndexSetter.accept(message, i);
                }
                out.add(encode(message));
            }
            return out;
        }

        private FriendlyByteBuf encode(M message) {
            // The index is written as a VarInt here but as one byte in Forge, so both give 0x05
            // for index 5, while index 200 takes two bytes here.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer()).m_130130_(index);
            encoder.accept(message, buf);
            return buf;
        }

        private void handle(FriendlyByteBuf packet, NetworkEvent.Context context) {
            consumer.accept(decoder.apply(packet), () -> context);
        }
    }
}
