/*
 * Checks a client manifest against a roster at a chosen match level, collecting modids that are
 * not permitted and required modids that are absent. Patterns in alwaysAllow exempt a modid from
 * both checks. wildcardEntries separately lists entries that would let any version or hash through
 * at a level.
 */
package uk.lorlara.modroster.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import uk.lorlara.modroster.core.Roster.Entry;

public final class Verifier {

    private Verifier() {}

    public static VerifyResult verify(Manifest manifest, Roster roster, MatchLevel level,
                                      List<String> alwaysAllow) {
        Set<String> present = new HashSet<>();
        List<String> unauthorized = new ArrayList<>();
        for (ModEntry m : manifest.mods()) {
            present.add(m.modid());
            // present is filled for every manifest mod, exempt or not, for the missing pass below.
            if (isAllowed(alwaysAllow, m.modid())) continue;
            Entry e = roster.get(m.modid());
            if (e == null) {
                unauthorized.add(m.modid());
                continue;
            }
            // Each level compares only its own field, and an empty set passes; at any other level
            // a listed modid passes with no further check.
            if (level == MatchLevel.MODID_VERSION
                    && !e.versions().isEmpty() && !e.versions().contains(m.version())) {
                unauthorized.add(m.modid() + " (version mismatch)");
                continue;
            }
            if (level == MatchLevel.MODID_HASH
                    && !e.hashes().isEmpty() && !e.hashes().contains(m.hashHex())) {
                unauthorized.add(m.modid() + " (hash mismatch)");
            }
        }
        List<String> missing = new ArrayList<>();
        // Only required entries can be missing; absent optional ones are fine.
        for (String id : roster.required().keySet()) {
            if (!present.contains(id) && !isAllowed(alwaysAllow, id)) missing.add(id);
        }
        return new VerifyResult(missing, unauthorized);
    }

    /** Required and optional entries that accept any version or hash at the given level. */
    public static List<String> wildcardEntries(Roster roster, MatchLevel level) {
        List<String> out = new ArrayList<>();
        // At MODID level nothing beyond the id is compared, so no entry counts as a wildcard.
        if (level == MatchLevel.MODID) return out;
        for (Map<String, Entry> map : List.of(roster.required(), roster.optional())) {
            map.forEach((id, e) -> {
                // Any level other than MODID_VERSION is judged on hashes.
                if (level == MatchLevel.MODID_VERSION ? e.versions().isEmpty() : e.hashes().isEmpty()) {
                    out.add(id);
                }
            });
        }
        return out;
    }

    private static boolean isAllowed(List<String> alwaysAllow, String modid) {
        for (String g : alwaysAllow) if (Glob.matches(g, modid)) return true;
        return false;
    }
}
