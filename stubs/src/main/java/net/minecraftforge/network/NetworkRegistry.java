// Stand-in for Forge 47: the channels that mods create.
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    /** The version a peer reports for a channel that it does not have. */
    public static final String ABSENT = "ABSENT";
    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.add(channel);
        return channel;
    }

    /** Accepts a peer without the channel, or one whose version the test accepts. */
    public static Predicate<String> acceptMissingOr(Predicate<String> test) {
        return version -> ABSENT.equals(version) || test.test(version);
    }

    public static List<SimpleChannel> channels() {
        return CHANNELS;
    }
}
