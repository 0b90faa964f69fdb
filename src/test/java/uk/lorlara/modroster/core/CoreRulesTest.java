package uk.lorlara.modroster.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class CoreRulesTest {

    @Test
    void globWildcards() {
        assertTrue(Glob.matches("jei*", "jei"));
        assertTrue(Glob.matches("jei*", "jei_addon"));
        assertTrue(Glob.matches("*api*", "forgeapiplus"));
        assertTrue(Glob.matches("a*b*c", "axxbyybc"));
        assertFalse(Glob.matches("a*b*c", "axxbyyb"));
        assertTrue(Glob.matches("mod?", "mod1"));
        assertFalse(Glob.matches("mod?", "mod"));
        assertFalse(Glob.matches("mod?", "mod12"));
        // regex metacharacters are literal
        assertTrue(Glob.matches("a.b", "a.b"));
        assertFalse(Glob.matches("a.b", "axb"));
        assertFalse(Glob.matches("a+", "aa"));
        assertTrue(Glob.matches("[x]", "[x]"));
        assertFalse(Glob.matches("[x]", "x"));
        // the whole string has to match
        assertFalse(Glob.matches("jei", "jei_addon"));
        assertFalse(Glob.matches("jei", "xjei"));
        assertTrue(Glob.matches("*", ""));
        assertFalse(Glob.matches("", "a"));
    }

    @Test
    void sanitizerReplacesAndCuts() {
        assertEquals("a?b?c?d?e?f", Sanitizer.clean("a\nb\rc\u0000d\u00a7e\u007ff", 100));
        assertEquals("ab?", Sanitizer.clean("ab\tcdef", 3));
        assertEquals("plain", Sanitizer.clean("plain", 5));
        assertEquals("", Sanitizer.clean(null, 10));
    }

    @Test
    void rejectedLogIdsOrderAndCap() {
        RejectedLog log = new RejectedLog();
        Manifest m = new Manifest(List.of());
        log.add("first", UUID.randomUUID(), m, List.of("missing: a"));
        log.add("second", UUID.randomUUID(), m, List.of("unauthorized: b"));
        assertEquals(List.of(2, 1), log.list().stream().map(RejectedLog.Entry::id).toList());
        assertEquals("first", log.get(1).orElseThrow().name());
        assertEquals(List.of("unauthorized: b"), log.get(2).orElseThrow().reasons());
        assertTrue(log.get(3).isEmpty());

        for (int i = 3; i <= 300; i++) {
            log.add("p" + i, UUID.randomUUID(), m, List.of());
        }
        List<RejectedLog.Entry> all = log.list();
        assertEquals(256, all.size());
        assertEquals(300, all.get(0).id());
        assertEquals(45, all.get(255).id());
        assertTrue(log.get(44).isEmpty());
        assertEquals("p45", log.get(45).orElseThrow().name());
    }
}
