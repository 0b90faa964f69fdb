/*
 * Merges or replaces one list of a Roster with the mods reported in a client manifest, returning
 * the new Roster plus a readable preview. Manifest rows are first folded per modid into Entries.
 * Each is then filtered against the always-allow patterns and the opposite list, unioned with or
 * substituted for the existing entry, and recorded as an added, changed, removed or skipped line.
 * The opposite list is passed through as is. The preview is one summary line, then at most
 * MAX_LINES detail lines and an overflow count.
 */
package uk.lorlara.modroster.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import uk.lorlara.modroster.core.Roster.Entry;

public final class RosterDiff {

    public record Result(Roster roster, List<String> preview) {}

    /**
     * Cap on detail lines, not counting the summary or the trailing "and N more" line.
     */
    public static final int MAX_LINES = 15;

    private RosterDiff() {}

    /**
     * Build the staged roster from the client manifest. {@code replace}
     * drops target entries that are not taken over from the manifest.
     * Entries already in the other list are skipped and listed but NEVER moved.
     * {@code alwaysAllow} modids are never written to the roster.
     */
    public static Result compute(Manifest manifest, Roster current, boolean toRequired,
                                 boolean replace, List<String> alwaysAllow) {
        Map<String, Entry> target = toRequired ? current.required() : current.optional();
        Map<String, Entry> other = toRequired ? current.optional() : current.required();
        String otherName = toRequired ? "optional" : "required";

        // canonical modid -> entry from the client manifest
        Map<String, Entry> copied = new TreeMap<>();
        for (ModEntry m : manifest.mods()) {
            TreeSet<String> hashes = new TreeSet<>();
            // A row with an empty hash array adds its version but no hash, so the staged entry can
            // end up with no hashes, which accepts any hash.
            if (m.hash().length > 0) hashes.add(m.hashHex());
            // Rows sharing a modid are unioned, e.g. rows with versions 1.0 and 1.1 give versions
            // [1.0, 1.1] and both hashes.
            copied.merge(m.modid(),
                    new Entry(new TreeSet<>(List.of(m.version())), hashes),
                    RosterDiff::union);
        }

        List<String> added = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        // Replace starts empty so only manifest ids survive; merge starts from the current target
        // so ids absent from the manifest are kept.
        Map<String, Entry> result = replace ? new TreeMap<>() : new TreeMap<>(target);
        for (var c : copied.entrySet()) {
            String id = c.getKey();
            // Tested before the other-list check, so an id that is both always allowed and in the
            // other list is reported as always allowed. Under replace, such an id already in the
            // target is dropped and also listed as removed.
            if (alwaysAllow.stream().anyMatch(g -> Glob.matches(g, id))) {
                skipped.add("skip " + id + " (always allowed)");
                continue;
            }
            if (other.containsKey(id)) {
                skipped.add("skip " + id + " (already in " + otherName + ")");
                continue;
            }
            Entry old = target.get(id);
            // Merge accumulates, replace substitutes: old [1.0] with manifest [1.1] gives [1.0,
            // 1.1] on merge and [1.1] on replace.
            Entry now = (replace || old == null) ? c.getValue() : union(old, c.getValue());
            result.put(id, now);
            if (old == null) {
                added.add("+ " + id + " " + describe(now));
            } else if (!old.equals(now)) {
                changed.add("~ " + id + " " + describe(diffOf(old, now))
                        + (replace ? " (replaced)" : ""));
            }
        }
        if (replace) {
            // Any target id not carried into result counts as removed, including ids skipped
            // above.
            for (String id : target.keySet()) {
                if (!result.containsKey(id)) removed.add("- " + id);
            }
        }

        // Preview ordering: removals, additions, changes, skipped.
        List<String> lines = new ArrayList<>(removed);
        lines.addAll(added);
        lines.addAll(changed);
        lines.addAll(skipped);
        List<String> preview = new ArrayList<>();
        preview.add((toRequired ? "required" : "optional") + " " + (replace ? "replace" : "merge")
                + ": +" + added.size() + " ~" + changed.size()
                + (replace ? " -" + removed.size() : "") + " skipped " + skipped.size());
        // The cut follows the combined order, so skipped lines are dropped first, then changes.
        preview.addAll(lines.subList(0, Math.min(lines.size(), MAX_LINES)));
        if (lines.size() > MAX_LINES) {
            preview.add("and " + (lines.size() - MAX_LINES) + " more");
        }

        Roster roster = toRequired
                ? new Roster(result, current.optional())
                : new Roster(current.required(), result);
        return new Result(roster, preview);
    }

    /**
     * Returns a new Entry holding the versions and hashes of both inputs; neither input is
     * modified.
     */
    private static Entry union(Entry a, Entry b) {
        TreeSet<String> v = new TreeSet<>(a.versions());
        TreeSet<String> h = new TreeSet<>(a.hashes());
        v.addAll(b.versions());
        h.addAll(b.hashes());
        return new Entry(v, h);
    }

    /**
     * Keeps only what now has and old lacks; anything old had and now lacks is not reported.
     */
    private static Entry diffOf(Entry old, Entry now) {
        TreeSet<String> v = new TreeSet<>(now.versions());
        TreeSet<String> h = new TreeSet<>(now.hashes());
        v.removeAll(old.versions());
        h.removeAll(old.hashes());
        return new Entry(v, h);
    }

    /**
     * Versions print as v[...] and each hash as '#' plus its first eight characters; an entry with
     * nothing in it yields the placeholder text.
     */
    private static String describe(Entry e) {
        StringBuilder sb = new StringBuilder();
        if (!e.versions().isEmpty()) {
            sb.append("v").append(e.versions());
        }
        for (String h : e.hashes()) {
            sb.append(sb.length() > 0 ? " " : "").append("#").append(h, 0, Math.min(8, h.length()));
        }
        return sb.length() == 0 ? "(no version/hash change)" : sb.toString();
    }
}
