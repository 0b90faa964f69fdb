/*
 * Tests ManifestCodec by encoding manifests with ManifestCodec.encode and decoding them through an
 * Assembler, which takes the bytes as numbered chunks and, once the last chunk has arrived, gives
 * the Manifest from result. Every test uses the shared LIMITS of 10 mods and 10,000 bytes unless
 * it passes its own. The tests check three things: entries survive a round trip in order, chunk
 * numbering and byte totals are enforced, and bad counts, modids, hash lengths and lengths are
 * refused with InvalidManifestException.
 */
package uk.lorlara.modroster.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import uk.lorlara.modroster.core.ManifestCodec.Assembler;
import uk.lorlara.modroster.core.ManifestCodec.InvalidManifestException;
import uk.lorlara.modroster.core.ManifestCodec.Limits;

class ManifestCodecTest {

    /**
     * Room for 10 mods and 10,000 bytes is far more than sample() needs, so only the tests that
     * pass their own Limits reach a limit.
     */
    private static final Limits LIMITS = new Limits(10, 10_000);

    /**
     * Every byte is fill, so hash(0xab) gives 32 bytes of 0xab, whose hex is "ab" repeated 32
     * times.
     */
    private static byte[] hash(int fill) {
        byte[] h = new byte[32];
        Arrays.fill(h, (byte) fill);
        return h;
    }

    /**
     * The modid alpha appears twice with different versions and hashes, so the codec must keep
     * duplicate modids in order, and beta_2 covers the empty hash, the other accepted length.
     */
    private static Manifest sample() {
        return new Manifest(List.of(
                new ModEntry("alpha", "1.0", hash(0xab)),
                new ModEntry("beta_2", "2.0-beta", new byte[0]),
                new ModEntry("alpha", "1.1", hash(1))));
    }

    /** Feeds the bytes as one chunk. */
    private static Manifest decode(byte[] bytes, Limits limits) throws InvalidManifestException {
        Assembler a = new Assembler(limits);
        // A single chunk numbered 0 of a total of 1 is also the last chunk, so accept must return
        // true before result may be read.
        assertTrue(a.accept(0, 1, bytes));
        return a.result();
    }

    /**
     * Only the modid and the hash length vary; the version is always "1".
     */
    private static byte[] one(String modid, int hashLength) {
        return ManifestCodec.encode(new Manifest(List.of(new ModEntry(modid, "1", new byte[hashLength]))));
    }

    @Test
    void roundTripOverSeveralChunks() throws Exception {
        byte[] bytes = ManifestCodec.encode(sample());
        Assembler a = new Assembler(LIMITS);
        // The division rounds down and the last chunk takes the remainder, so a 100-byte encoding
        // would be split into 33, 33 and 34 bytes.
        int third = bytes.length / 3;
        // accept returns false while chunks are still due and true on the last of the total.
        assertFalse(a.accept(0, 3, Arrays.copyOfRange(bytes, 0, third)));
        assertFalse(a.accept(1, 3, Arrays.copyOfRange(bytes, third, 2 * third)));
        assertTrue(a.accept(2, 3, Arrays.copyOfRange(bytes, 2 * third, bytes.length)));

        List<ModEntry> mods = a.result().mods();
        assertEquals(3, mods.size());
        // The hash is a byte array, so each field is compared on its own, with assertArrayEquals
        // for the hash.
        for (int i = 0; i < 3; i++) {
            ModEntry want = sample().mods().get(i);
            assertEquals(want.modid(), mods.get(i).modid());
            assertEquals(want.version(), mods.get(i).version());
            assertArrayEquals(want.hash(), mods.get(i).hash());
        }
        assertEquals("ab".repeat(32), mods.get(0).hashHex());
        // An empty hash gives an empty hex string, not an error.
        assertEquals("", mods.get(1).hashHex());
    }

    @Test
    void refusesBadChunking() throws Exception {
        byte[] bytes = ManifestCodec.encode(sample());
        // seq must start at 0 and be the next one
        assertThrows(InvalidManifestException.class, () -> new Assembler(LIMITS).accept(1, 2, bytes));
        Assembler skip = new Assembler(LIMITS);
        // The return value is ignored here; only the assembler's state after chunk 0 matters for
        // the next call.
        skip.accept(0, 3, new byte[1]);
        // Chunk 1 is skipped, so chunk 2 is out of sequence.
        assertThrows(InvalidManifestException.class, () -> skip.accept(2, 3, new byte[1]));
        Assembler repeat = new Assembler(LIMITS);
        repeat.accept(0, 2, new byte[1]);
        // Sending chunk 0 a second time is refused like any other out-of-sequence number.
        assertThrows(InvalidManifestException.class, () -> repeat.accept(0, 2, new byte[1]));
        // total below 1, or different from the first chunk's
        assertThrows(InvalidManifestException.class, () -> new Assembler(LIMITS).accept(0, 0, bytes));
        Assembler changed = new Assembler(LIMITS);
        changed.accept(0, 2, new byte[1]);
        // The total changes from 2 to 3 between chunks.
        assertThrows(InvalidManifestException.class, () -> changed.accept(1, 3, new byte[1]));
        // more bytes in all than maxBytes, also when spread over chunks
        Assembler big = new Assembler(new Limits(10, 8));
        // Eight bytes meet the 8-byte cap exactly and are accepted, and false is returned because
        // two more chunks are due.
        assertFalse(big.accept(0, 3, new byte[8]));
        // One more byte makes 9 in all, above the cap of 8.
        assertThrows(InvalidManifestException.class, () -> big.accept(1, 3, new byte[1]));
    }

    @Test
    void refusesBadContent() throws Exception {
        byte[] bytes = ManifestCodec.encode(sample());
        // exactly maxMods passes, one more is refused
        assertEquals(3, decode(bytes, new Limits(3, 10_000)).mods().size());
        assertThrows(InvalidManifestException.class, () -> decode(bytes, new Limits(2, 10_000)));
        // a huge or negative count is refused before anything is allocated
        for (int count : new int[]{Integer.MAX_VALUE, -1}) {
            // The input is just the four-byte count, big-endian by ByteBuffer's default, and no
            // entries follow.
            byte[] head = ByteBuffer.allocate(4).putInt(count).array();
            assertThrows(InvalidManifestException.class, () -> decode(head, LIMITS));
        }
        // modid rules: lowercase letter first, 2 to 64 characters of a-z 0-9 _
        decode(one("a" + "b".repeat(63), 0), LIMITS);
        // These are, in order: too short, uppercase, digit first, hyphen, dot, and 65 characters.
        for (String bad : List.of("a", "Abc", "1abc", "ab-c", "ab.c", "a" + "b".repeat(64))) {
            // The bad modid is the assertion message, so a failure names it.
            assertThrows(InvalidManifestException.class, () -> decode(one(bad, 0), LIMITS), bad);
        }
        // hash is empty or 32 bytes
        decode(one("abc", 32), LIMITS);
        // Lengths of 31 and 33 are one byte short of and one byte past the only non-empty length
        // allowed.
        assertThrows(InvalidManifestException.class, () -> decode(one("abc", 31), LIMITS));
        assertThrows(InvalidManifestException.class, () -> decode(one("abc", 33), LIMITS));
        // truncated or trailing bytes
        assertThrows(InvalidManifestException.class,
                () -> decode(Arrays.copyOf(bytes, bytes.length - 1), LIMITS));
        // Arrays.copyOf pads with one zero byte, so the data is complete but has a byte left over.
        assertThrows(InvalidManifestException.class,
                () -> decode(Arrays.copyOf(bytes, bytes.length + 1), LIMITS));
    }
}
