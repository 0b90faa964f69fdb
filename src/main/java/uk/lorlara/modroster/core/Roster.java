/*
 * Immutable pair of modid-to-Entry maps, required and optional, with lookups and copy-on-write
 * updates that return a new Roster and leave this one unchanged.
 */
package uk.lorlara.modroster.core;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public record Roster(Map<String, Entry> required, Map<String, Entry> optional) {

    /** versions/hashes empty = accept any. */
    public record Entry(Set<String> versions, Set<String> hashes) {
        /**
         * Shared empty entry, which by the rule above accepts any version and hash.
         */
        public static final Entry ANY = new Entry(Set.of(), Set.of());
    }

    public static final Roster EMPTY = new Roster(Map.of(), Map.of());

    /**
     * Map.copyOf yields unmodifiable maps and throws on null keys or values; its iteration order
     * is unspecified, so the TreeMap sort is not kept and callers needing order must sort again.
     */
    public Roster { // defensive immutable copies
        required = Map.copyOf(new TreeMap<>(required));
        optional = Map.copyOf(new TreeMap<>(optional));
    }

    public Entry get(String modid) {
        Entry e = required.get(modid);
        // Required wins if an id sits in both maps; null when in neither.
        return e != null ? e : optional.get(modid);
    }

    public boolean isRequired(String modid) {
        return required.containsKey(modid);
    }

    /** Add an entry; a modid lives in exactly one list, so it is cleared from the other. */
    public Roster with(String modid, boolean toRequired, Entry e) {
        Map<String, Entry> req = new TreeMap<>(required);
        Map<String, Entry> opt = new TreeMap<>(optional);
        // Clearing both maps before the put keeps the id in a single list even when it moves.
        req.remove(modid);
        opt.remove(modid);
        (toRequired ? req : opt).put(modid, e);
        return new Roster(req, opt);
    }

    public Roster without(String modid) {
        Map<String, Entry> req = new TreeMap<>(required);
        Map<String, Entry> opt = new TreeMap<>(optional);
        req.remove(modid);
        opt.remove(modid);
        return new Roster(req, opt);
    }
}
