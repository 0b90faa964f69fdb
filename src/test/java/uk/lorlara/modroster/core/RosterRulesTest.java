/*
 * Tests the roster rules. Verifier checks a Manifest against a Roster at a MatchLevel and with
 * always-allow globs; RosterDiff builds a new required list from a manifest, either merging or
 * replacing; RosterJson turns a Roster into JSON and back. Each Roster maps modids to an Entry
 * made of a set of versions and a set of hash hex strings, held in a required map and an optional
 * map. The helpers make entries with an empty hash and Entry values that list versions only.
 */
package uk.lorlara.modroster.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import uk.lorlara.modroster.core.Roster.Entry;

class RosterRulesTest {

    private static final byte[] H1 = filled(1);
    private static final byte[] H2 = filled(2);
    /**
     * HEX1 is the lowercase hex of H1, so alpha allows H1 and H2 matches no listed hash.
     */
    private static final String HEX1 = "01".repeat(32);

    private static byte[] filled(int b) {
        byte[] h = new byte[32];
        Arrays.fill(h, (byte) b);
        return h;
    }

    private static Manifest manifest(ModEntry... mods) {
        return new Manifest(List.of(mods));
    }

    private static ModEntry mod(String id, String version) {
        // An empty hash is enough for tests that look only at the modid and the version.
        return new ModEntry(id, version, new byte[0]);
    }

    /**
     * The entry lists the given versions and no hashes.
     */
    private static Entry versions(String... v) {
        return new Entry(Set.of(v), Set.of());
    }

    @Test
    void verifierLevelsMissingAndAlwaysAllow() {
        // alpha is required with version 1.0 and hash H1; beta is optional with Entry.ANY.
        Roster roster = new Roster(Map.of("alpha", new Entry(Set.of("1.0"), Set.of(HEX1))),
                Map.of("beta", Entry.ANY));

        // version level: a wrong version is refused, the hash is not looked at
        assertTrue(Verifier.verify(manifest(new ModEntry("alpha", "1.0", H2)), roster,
                MatchLevel.MODID_VERSION, List.of()).ok());
        // Version 1.1 is not in alpha's set {1.0}, so alpha is listed as unauthorized with the
        // reason in brackets.
        assertEquals(List.of("alpha (version mismatch)"), Verifier.verify(manifest(mod("alpha", "1.1")),
                roster, MatchLevel.MODID_VERSION, List.of()).unauthorized());

        // hash level: a wrong hash is refused, the version is not looked at
        assertTrue(Verifier.verify(manifest(new ModEntry("alpha", "9.9", H1)), roster,
                MatchLevel.MODID_HASH, List.of()).ok());
        // H2 is not in alpha's hash set, while version 1.0 would have matched.
        assertEquals(List.of("alpha (hash mismatch)"), Verifier.verify(
                manifest(new ModEntry("alpha", "1.0", H2)), roster, MatchLevel.MODID_HASH, List.of()).unauthorized());

        // a required mod that is absent is missing; an optional one is not
        VerifyResult r = Verifier.verify(manifest(mod("beta", "1")), roster, MatchLevel.MODID, List.of());
        // Only beta is sent, so the required alpha is missing and the optional beta is accepted.
        assertEquals(List.of("alpha"), r.missing());
        assertEquals(List.of(), r.unauthorized());

        // unlisted mods are refused unless an always-allow glob matches them
        Manifest extra = manifest(new ModEntry("alpha", "1.0", H1), mod("jei_addon", "1"));
        // alpha matches, but jei_addon is in neither map and no glob is given.
        assertEquals(List.of("jei_addon"),
                Verifier.verify(extra, roster, MatchLevel.MODID, List.of()).unauthorized());
        // The glob jei* covers jei_addon, so the result is ok.
        assertTrue(Verifier.verify(extra, roster, MatchLevel.MODID, List.of("jei*")).ok());
    }

    @Test
    void diffMergeUnionsAndSkips() {
        // The roster starts with alpha 1.0 required and beta optional.
        Roster current = new Roster(Map.of("alpha", versions("1.0")), Map.of("beta", Entry.ANY));
        // The manifest has a new version of alpha, the optional beta, jei_x which the glob covers,
        // and two versions of the new gamma.
        Manifest m = manifest(mod("alpha", "1.1"), mod("beta", "1"), mod("jei_x", "1"),
                mod("gamma", "2.0"), mod("gamma", "2.1"));

        // From the preview lines, false as the fourth argument gives a merge and true gives a
        // replace.
        RosterDiff.Result r = RosterDiff.compute(m, current, true, false, List.of("jei*"));

        // A merge unions versions, so alpha keeps 1.0 and gains 1.1, and gamma collects both of
        // its versions into one entry.
        assertEquals(Map.of("alpha", versions("1.0", "1.1"), "gamma", versions("2.0", "2.1")),
                r.roster().required());
        // A change to required leaves optional as it was.
        assertEquals(current.optional(), r.roster().optional());
        // The counts are gamma added (+1), alpha changed (~1), and beta (already optional) and
        // jei_x (covered by the glob) skipped.
        assertEquals("required merge: +1 ~1 skipped 2", r.preview().get(0));
    }

    @Test
    void diffReplaceDropsEntriesNotInManifest() {
        // old is not in the manifest, and jei_x is in it but is covered by the glob.
        Roster current = new Roster(Map.of("alpha", versions("1.0"), "old", Entry.ANY, "jei_x", Entry.ANY),
                Map.of());
        Manifest m = manifest(mod("alpha", "1.1"), mod("jei_x", "1"), mod("fresh", "3"));

        RosterDiff.Result r = RosterDiff.compute(m, current, true, true, List.of("jei*"));

        // A replace keeps only alpha's new version and drops old and jei_x.
        assertEquals(Map.of("alpha", versions("1.1"), "fresh", versions("3")), r.roster().required());
        // The counts are fresh added, alpha changed, old and jei_x removed, and jei_x from the
        // manifest skipped.
        assertEquals("required replace: +1 ~1 -2 skipped 1", r.preview().get(0));
        // Each removed modid also gets its own preview line.
        assertTrue(r.preview().contains("- old"));
    }

    @Test
    void jsonRoundTripAndRefusals() throws Exception {
        Roster roster = new Roster(
                Map.of("alpha", new Entry(Set.of("1.0", "1.1"), Set.of(HEX1)), "beta", Entry.ANY),
                Map.of("gamma", versions("2")));
        // Multi-version sets, hashes and both maps must survive toJson then parse unchanged.
        assertEquals(roster, RosterJson.parse(RosterJson.toJson(roster)));

        // In order: wrong schema version, no schemaVersion, uppercase modid, a hash hex of the
        // wrong length, one modid in both maps, and versions given as a string instead of a list.
        for (String bad : List.of(
                "{\"schemaVersion\":2}",
                "{\"required\":{}}",
                "{\"schemaVersion\":1,\"required\":{\"Bad\":{}}}",
                "{\"schemaVersion\":1,\"required\":{\"alpha\":{\"hashes\":[\"abc\"]}}}",
                "{\"schemaVersion\":1,\"required\":{\"alpha\":{}},\"optional\":{\"alpha\":{}}}",
                "{\"schemaVersion\":1,\"optional\":{\"alpha\":{\"versions\":\"1.0\"}}}")) {
            // The bad JSON is the assertion message, so a failure shows which case got through.
            assertThrows(RosterJson.RosterException.class, () -> RosterJson.parse(bad), bad);
        }
    }
}
