/*
 * Reads and writes the JSON form of a Roster using Gson. parse checks the schema version, each
 * modid against ManifestCodec.MODID, each hash against a 64-character lowercase hex pattern after
 * lowercasing, and that no modid is in both lists. It throws RosterException with a message at the
 * first problem found. toJson emits a pretty-printed document with schemaVersion, then required
 * and optional with sorted keys and sorted arrays.
 */
package uk.lorlara.modroster.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import uk.lorlara.modroster.core.Roster.Entry;

public final class RosterJson {

    public static final int SCHEMA_VERSION = 1;

    /**
     * Applied after lowercasing, so upper-case hex is accepted and stored in lower case.
     */
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-f]{64}$");

    private RosterJson() {}

    public static class RosterException extends Exception {
        public RosterException(String message) {
            super(message);
        }
    }

    /** Parse a roster document. */
    public static Roster parse(String json) throws RosterException {
        JsonObject root;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) throw new RosterException("root must be an object");
            root = e.getAsJsonObject();
        } catch (RuntimeException ex) {
            throw new RosterException("invalid JSON: " + ex.getMessage());
        }
        JsonElement sv = root.get("schemaVersion");
        // Compared as a double, so 1 and 1.0 pass, while 2, a string "1" or a missing field fail.
        if (sv == null || !sv.isJsonPrimitive() || !sv.getAsJsonPrimitive().isNumber()
                || sv.getAsDouble() != SCHEMA_VERSION) {
            throw new RosterException("unsupported schemaVersion (expected " + SCHEMA_VERSION + ")");
        }
        Map<String, Entry> required = readList(root, "required");
        Map<String, Entry> optional = readList(root, "optional");
        // Checked here because the Roster constructor accepts an id in both maps without
        // complaint.
        for (String id : required.keySet()) {
            if (optional.containsKey(id)) {
                throw new RosterException("modid in both required and optional: " + id);
            }
        }
        return new Roster(required, optional);
    }

    private static Map<String, Entry> readList(JsonObject root, String name) throws RosterException {
        Map<String, Entry> out = new TreeMap<>();
        // A missing list reads as empty, but a present value that is not an object, null included,
        // is an error.
        if (!root.has(name)) return out;
        if (!root.get(name).isJsonObject()) throw new RosterException(name + " must be an object");
        for (var me : root.getAsJsonObject(name).entrySet()) {
            String id = me.getKey();
            if (!ManifestCodec.MODID.matcher(id).matches()) {
                throw new RosterException("bad modid: " + id);
            }
            if (!me.getValue().isJsonObject()) {
                throw new RosterException(id + " must be an object");
            }
            JsonObject o = me.getValue().getAsJsonObject();
            Set<String> hashes = new TreeSet<>();
            // Hashes differing only in letter case collapse into one lowercase value.
            for (String h : readStrings(o, "hashes", id)) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (!SHA256.matcher(lower).matches()) {
                    throw new RosterException("bad hash for " + id);
                }
                hashes.add(lower);
            }
            // Versions are stored verbatim; only hashes are normalised.
            out.put(id, new Entry(readStrings(o, "versions", id), hashes));
        }
        return out;
    }

    private static Set<String> readStrings(JsonObject o, String key, String id) throws RosterException {
        Set<String> out = new TreeSet<>();
        // A missing key gives an empty set, which the roster treats as accepting anything.
        if (!o.has(key)) return out;
        if (!o.get(key).isJsonArray()) throw new RosterException(id + "." + key + " must be an array");
        for (JsonElement e : o.getAsJsonArray(key)) {
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                throw new RosterException(id + "." + key + " must contain strings");
            }
            // Duplicates collapse and array order is lost, since the TreeSet sorts.
            out.add(e.getAsString());
        }
        return out;
    }

    /** Canonical write: sorted lists, sorted arrays, 2-space indent, trailing newline. */
    public static String toJson(Roster roster) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.add("required", writeList(roster.required()));
        root.add("optional", writeList(roster.optional()));
        // Gson's pretty printer indents by two spaces; the added newline makes the text end with a
        // line break.
        return new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n";
    }

    private static JsonObject writeList(Map<String, Entry> list) {
        JsonObject out = new JsonObject();
        // Keys are sorted here because the Roster's maps come from Map.copyOf with unspecified
        // order, and JsonObject keeps insertion order.
        for (String id : new TreeSet<>(list.keySet())) {
            Entry e = list.get(id);
            JsonObject o = new JsonObject();
            // Empty sets are omitted, and readStrings reads a missing key back as empty, so an
            // accept-any entry round-trips as an empty object.
            if (!e.versions().isEmpty()) o.add("versions", array(e.versions()));
            if (!e.hashes().isEmpty()) o.add("hashes", array(e.hashes()));
            out.add(id, o);
        }
        return out;
    }

    private static JsonArray array(Set<String> values) {
        JsonArray a = new JsonArray();
        new TreeSet<>(values).forEach(a::add);
        return a;
    }
}
