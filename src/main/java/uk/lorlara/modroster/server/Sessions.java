package uk.lorlara.modroster.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;

import uk.lorlara.modroster.core.Manifest;

/**
 * Live sessions keyed by player UUID, each with the manifest the player declared. Entries
 * are removed when the connection closes.
 */
public final class Sessions {

    /** A player's connection, name and declared manifest. */
    public record Held(Connection connection, String name, Manifest manifest) {}

    private final Map<UUID, Held> map = new ConcurrentHashMap<>();

    /** Register the session and make sure it is forgotten when the connection dies. */
    public void put(UUID id, Held held) {
        map.put(id, held);
        // The two-argument remove only removes this exact session. If the same UUID has
        // reconnected, the newer session is not dropped by the old connection's close.
        held.connection().channel().closeFuture().addListener(f -> map.remove(id, held));
    }

    public Held get(UUID id) {
        return map.get(id);
    }

    /** All currently tracked sessions, in no particular order. */
    public Iterable<Held> all() {
        // This is a live view of the map's values, not a copy.
        return map.values();
    }
}
