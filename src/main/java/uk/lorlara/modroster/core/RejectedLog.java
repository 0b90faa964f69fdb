package uk.lorlara.modroster.core;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Recent rejected or flagged logins, kept in memory. Thread-safe. */
public final class RejectedLog {

    private static final int MAX_ENTRIES = 256;

    public record Entry(int id, Instant time, String name, UUID uuid, Manifest manifest,
                        List<String> reasons) {}

    /** Newest first. */
    private final Deque<Entry> entries = new ArrayDeque<>();
    /** Ids start at 1 and are never reused. */
    private int nextId = 1;

    /** Record a login; the oldest entry is dropped beyond MAX_ENTRIES. */
    public synchronized void add(String name, UUID uuid, Manifest manifest, List<String> reasons) {
        entries.addFirst(new Entry(nextId++, Instant.now(), name, uuid, manifest, List.copyOf(reasons)));
        if (entries.size() > MAX_ENTRIES) {
            entries.removeLast();
        }
    }

    /** A copy of all entries, newest first. */
    public synchronized List<Entry> list() {
        return List.copyOf(entries);
    }

    public synchronized Optional<Entry> get(int id) {
        return entries.stream().filter(e -> e.id() == id).findFirst();
    }
}
