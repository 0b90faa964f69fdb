/*
 * End-to-end tests that start the server through ServerProcess in a fresh temporary game directory
 * and drive it with console lines. join and leave lines act as players with given mods, and
 * modroster lines act as the admin. Each test checks what the server printed, the audit log,
 * roster.json or the backups folder, so the path is covered from a declared manifest to a kick
 * message, a log line or a file's content. Config lines passed to ServerProcess override the
 * defaults for that one test.
 */
package uk.lorlara.modroster;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job, each through the stand-in server as an admin and players would use it. */
class ServerJobsTest {
    /**
     * The three modids of the default alwaysAllow list, written as modid:version tokens. Later
     * tokens add a third part, modid:version:file, to give a mod a file to hash.
     */
    private static final String BASE = "minecraft:1.20.1 forge:47.2.0 modroster:1.0.0";

    /**
     * JUnit gives each test a new empty directory, used here as the server's game directory.
     */
    @TempDir
    Path dir;

    private String read(String file) throws Exception {
        return Files.readString(dir.resolve(file));
    }

    /**
     * Sorted by name so that get(0) picks the same backup on every run.
     */
    private List<String> backups() throws Exception {
        try (Stream<Path> s = Files.list(dir.resolve("config/modroster/backups"))) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void loginAccepted() throws Exception {
        try (ServerProcess s = new ServerProcess(dir)) {
            // The second argument is only the text to wait for; run fails the test if no output
            // line contains it.
            s.run("modroster add required jei", "Added");
            assertTrue(s.run("join alice " + BASE + " jei:15.2", "alice").contains("alice joined the game"));
        }
    }

    @Test
    void loginRejectedIsKickedAuditedAndListed() throws Exception {
        try (ServerProcess s = new ServerProcess(dir)) {
            // The console accepts modroster commands with or without the leading slash.
            s.run("/modroster add required jei", "Added");
            // Waiting for the last line of the kick reason means all three lines of it are in the
            // output before the check.
            String kick = s.run("join bob " + BASE + " sodium:0.5", "Mods not allowed");
            assertTrue(kick.contains("bob lost connection: This server checks your mods.\n"
                    + "Missing required mods: jei\nMods not allowed: sodium"), kick);
            // The audit line names both the missing required mod and the mod that is not on the
            // roster.
            assertTrue(read("logs/modroster-audit.log").contains("REJECT name=bob"
                    + " uuid=" + net.minecraft.core.UUIDUtil.m_235879_("bob") + " missing=[jei] violations=[sodium]"));
            String rejected = s.run("modroster rejected", "bob: ");
            // Rejected ids start at 1, so the first rejection is #1.
            assertTrue(rejected.contains("Rejected logins (1), newest first:\n #1 "), rejected);
            assertTrue(rejected.contains(" bob: missing: jei, unauthorized: sodium"), rejected);
        }
    }

    @Test
    void auditModeRecordsWithoutKicking() throws Exception {
        try (ServerProcess s = new ServerProcess(dir, "auditMode = true")) {
            // With auditMode the failing client still joins, but it is written as AUDIT and still
            // shows in the rejected list.
            assertTrue(s.run("join bob " + BASE + " sodium:0.5", "bob").contains("bob joined the game"));
            assertTrue(read("logs/modroster-audit.log").contains("AUDIT name=bob"));
            assertTrue(s.run("modroster rejected", "bob: ").contains("unauthorized: sodium"));
        }
    }

    @Test
    void opBypassNeedsTheConfiguredLevel() throws Exception {
        try (ServerProcess s = new ServerProcess(dir, "opBypass = true", "opBypassLevel = 3")) {
            // op=3 meets opBypassLevel 3 and skips the checks despite sodium.
            assertTrue(s.run("join admin op=3 " + BASE + " sodium:0.5", "admin").contains("admin joined the game"));
            // op=2 is below the level, so sodium gets this player kicked like anyone else.
            assertTrue(s.run("join mod op=2 " + BASE + " sodium:0.5", "mod").contains("mod lost connection"));
        }
    }

    @Test
    void fmlHandshakeMismatchIsKicked() throws Exception {
        try (ServerProcess s = new ServerProcess(dir)) {
            // The fml= list adds hidden to the handshake, a mod the manifest does not declare.
            String out = s.run("join bob fml=minecraft,forge,modroster,hidden " + BASE, "bob");
            assertTrue(out.contains("bob lost connection: Your mod list does not match your FML handshake."), out);
            assertTrue(read("logs/modroster-audit.log").contains("MISMATCH_FML name=bob"));
            assertTrue(read("logs/modroster-audit.log").contains("violations=[not declared: hidden]"));
        }
    }

    @Test
    void silentClientTimesOut() throws Exception {
        try (ServerProcess s = new ServerProcess(dir, "timeoutSeconds = 1")) {
            // silent makes the client send no manifest, and with a timeout of 1 second the kick
            // comes quickly.
            assertTrue(s.run("join bob silent " + BASE, "bob").contains("bob lost connection: Your client did not send"));
            assertTrue(read("logs/modroster-audit.log").contains("TIMEOUT name=bob"));
        }
    }

    @Test
    void invalidManifestIsKickedEvenInAuditMode() throws Exception {
        // maxMods = 1 makes the three base mods an invalid manifest, which is kicked even though
        // auditMode is on.
        try (ServerProcess s = new ServerProcess(dir, "maxMods = 1", "auditMode = true")) {
            assertTrue(s.run("join bob " + BASE, "bob").contains("bob lost connection: Your mod list could not be read."));
            assertTrue(read("logs/modroster-audit.log").contains("INVALID name=bob"));
        }
    }

    @Test
    void manifestOfManyModsArrivesWholeWithFileHashes() throws Exception {
        Path jar = Files.write(dir.resolve("jei.jar"), "jar bytes".getBytes());
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar)));
        // Twenty entries with versions of about 3000 characters make roughly 60000 encoded bytes,
        // so the manifest spans two 32 KiB chunks.
        String version = "1." + "0".repeat(3000);
        String many = IntStream.range(0, 20).mapToObj(i -> " big" + i + ":" + version).collect(Collectors.joining());
        try (ServerProcess s = new ServerProcess(dir, "auditMode = true")) {
            s.run("join bob " + BASE + " jei:15.2:" + jar + many, "bob joined");
            String list = s.run("modroster list bob", "big19");
            // 3 base mods, plus jei, plus 20 big mods make 24.
            assertTrue(list.contains("bob declared 24 mods:"), list);
            // The hash is shown as its first 16 hex digits. jei is not on the roster in this test.
            assertTrue(list.contains(" jei 15.2 " + hash.substring(0, 16) + "... [not listed]"), list);
            assertTrue(list.contains(" minecraft 1.20.1 (no hash) [always allowed]"), list);
        }
    }

    @Test
    void reloadAppliesTheConfigAndReportsABrokenRoster() throws Exception {
        try (ServerProcess s = new ServerProcess(dir)) {
            Path config = dir.resolve("config/modroster-common.toml");
            // Edits the file the server generated on disk; the reload has to re-read it for the
            // new matchLevel to show.
            Files.writeString(config, read("config/modroster-common.toml")
                    .replace("matchLevel = \"MODID\"", "matchLevel = \"MODID_VERSION\""));
            assertTrue(s.run("modroster reload", "Reloaded").contains("matchLevel=MODID_VERSION"));
            // A lone brace is invalid JSON. After the failed reload, roster edits are refused
            // until a reload succeeds.
            Files.writeString(dir.resolve("config/modroster/roster.json"), "{");
            assertTrue(s.run("modroster reload", "failed").contains("roster.json failed to load: invalid JSON"));
            assertTrue(s.run("modroster add required jei", "reload").contains("fix it and run /modroster reload first"));
        }
    }

    @Test
    void listShowsAPlayersModsUntilTheyLeave() throws Exception {
        try (ServerProcess s = new ServerProcess(dir)) {
            s.run("modroster add optional jei", "Added");
            s.run("join bob " + BASE + " jei:15.2", "bob joined");
            String list = s.run("modroster list bob", "jei");
            // Manifest order is kept, so minecraft, first in BASE, is listed first.
            assertTrue(list.contains("bob declared 4 mods:\n minecraft 1.20.1 (no hash) [always allowed]"), list);
            assertTrue(list.contains(" jei 15.2 (no hash) [optional]"), list);
            s.run("leave bob", "left");
            // Leaving drops the manifest held for bob.
            assertTrue(s.run("modroster list bob", "bob").contains("No manifest held for bob."));
        }
    }

    @Test
    void addWritesTheRosterAndRefusesAnInvalidModid() throws Exception {
        try (ServerProcess s = new ServerProcess(dir)) {
            assertTrue(s.run("modroster add required jei", "jei").contains("Added jei to the required list."));
            // Checks the exact layout: an empty object per modid, indented four spaces under
            // "required".
            assertTrue(read("config/modroster/roster.json").contains("\"required\": {\n    \"jei\": {}"));
            assertTrue(s.run("modroster add optional jei", "jei").contains("already on the roster"));
            // Uppercase letters and '-' fail the modid rule.
            assertTrue(s.run("modroster add optional Bad-Id", "Bad").contains("Invalid modid: Bad-Id"));
        }
    }

    @Test
    void removeTakesAModOffTheRoster() throws Exception {
        try (ServerProcess s = new ServerProcess(dir)) {
            s.run("modroster add required jei", "Added");
            assertTrue(s.run("modroster remove jei", "jei").contains("Removed jei from the roster."));
            assertFalse(read("config/modroster/roster.json").contains("jei"));
            assertTrue(s.run("modroster remove jei", "jei").contains("jei is not on the roster."));
        }
    }

    @Test
    void moveChangesTheList() throws Exception {
        try (ServerProcess s = new ServerProcess(dir)) {
            s.run("modroster add optional jei", "Added");
            assertTrue(s.run("modroster move jei required", "jei").contains("Moved jei to the required list."));
            assertTrue(read("config/modroster/roster.json").contains("\"required\": {\n    \"jei\""));
            assertTrue(s.run("modroster move jei required", "jei").contains("jei is already in that list."));
        }
    }

    @Test
    void copyPreviewsFromAPlayerAndFromARejectedLogin() throws Exception {
        try (ServerProcess s = new ServerProcess(dir, "auditMode = true")) {
            s.run("join bob " + BASE + " jei:15.2", "bob joined");
            String player = s.run("modroster copy player bob required", "confirm");
            // copy only previews. The three base mods are skipped as always allowed, and jei is
            // added with its version.
            assertTrue(player.contains("required merge: +1 ~0 skipped 3\n + jei v[15.2]\n skip forge (always allowed)"), player);
            // Rejected login #1 is bob's audited join above.
            String rejected = s.run("modroster copy rejected 1 optional replace", "confirm");
            assertTrue(rejected.contains("optional replace: +1 ~0 -0 skipped 3"), rejected);
            assertTrue(s.run("modroster copy rejected 5 required", "#5").contains("No rejected login #5."));
            // No confirm ran, so roster.json still lacks jei.
            assertFalse(read("config/modroster/roster.json").contains("jei"));
        }
    }

    /** bob joins with jei (audit mode lets him in), and his mods are copied to required and confirmed. */
    private static void copyBobAndConfirm(ServerProcess s) throws Exception {
        s.run("join bob " + BASE + " jei:15.2", "bob joined");
        s.run("modroster copy player bob required", "confirm");
        s.run("modroster confirm", "Roster updated.");
    }

    @Test
    void confirmWritesTheRosterAndRotatesBackups() throws Exception {
        // backupGenerations = 1 leaves a single backup after the two confirms below.
        try (ServerProcess s = new ServerProcess(dir, "auditMode = true", "backupGenerations = 1")) {
            // With no pending copy, confirm has nothing to write.
            assertTrue(s.run("modroster confirm", "Nothing").contains("Nothing to confirm"));
            copyBobAndConfirm(s);
            assertTrue(read("config/modroster/roster.json").contains("\"versions\": [\n        \"15.2\""));
            s.run("modroster copy player bob required replace", "confirm");
            s.run("modroster confirm", "Roster updated");
            assertEquals(1, backups().size());
            // The kept backup contains jei, the roster as it stood after the first confirm.
            assertTrue(read("config/modroster/backups/" + backups().get(0)).contains("jei"));
        }
    }

    @Test
    void restoreBringsBackABackup() throws Exception {
        try (ServerProcess s = new ServerProcess(dir, "auditMode = true")) {
            copyBobAndConfirm(s);
            // The first backup by sorted name is restored, and restoring it takes jei off the
            // roster.
            String empty = backups().get(0);
            assertTrue(s.run("modroster restore " + empty, "Restored").contains("Restored the roster from " + empty));
            assertFalse(read("config/modroster/roster.json").contains("jei"));
            // The restore also backs up the roster it replaces, which makes two backups.
            assertEquals(2, backups().size());
            assertTrue(s.run("modroster restore roster-1.json", "backup").contains("no such backup: roster-1.json"));
        }
    }

    @Test
    void tabCompletionOffersPlayersAndRosterModids() throws Exception {
        try (ServerProcess s = new ServerProcess(dir)) {
            s.run("modroster add optional jei", "Added");
            s.run("modroster add optional journeymap", "Added");
            s.run("join bob " + BASE, "bob joined");
            // complete prints the suggestions for a partial command: the online player bob, then
            // the roster modids that start with j.
            assertEquals("suggestions: [bob]\n", s.run("complete modroster list b", "suggestions"));
            assertEquals("suggestions: [jei, journeymap]\n", s.run("complete /modroster remove j", "suggestions"));
        }
    }
}
