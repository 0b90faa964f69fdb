package uk.lorlara.modroster.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Binary manifest layout: int count, then per mod modid (UTF), version (UTF), int hash length
 * and the hash bytes. The client sends it split into chunks.
 */
public final class ManifestCodec {

    /** A lowercase letter, then 1 to 63 of a-z, 0-9 and '_'. */
    public static final Pattern MODID = Pattern.compile("^[a-z][a-z0-9_]{1,63}$");

    private static final int HASH_BYTES = 32;

    /** Caps on the number of mods and on the total manifest size in bytes. */
    public record Limits(int maxMods, int maxBytes) {}

    private ManifestCodec() {}

    /** Thrown for any manifest the server refuses; the message says why. */
    public static class InvalidManifestException extends Exception {
        public InvalidManifestException(String message) {
            super(message);
        }
    }

    public static byte[] encode(Manifest manifest) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(manifest.mods().size());
            for (ModEntry m : manifest.mods()) {
                out.writeUTF(m.modid());
                out.writeUTF(m.version());
                out.writeInt(m.hash().length);
                out.write(m.hash());
            }
        } catch (IOException e) {
            // Only a string too long for writeUTF gets here.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Collects one login's chunks in order and decodes them once the last one is in. Not thread-safe. */
    public static final class Assembler {
        private final Limits limits;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /** The total announced by the first chunk; 0 until then. */
        private int total;
        private int next;
        private Manifest result;

        public Assembler(Limits limits) {
            this.limits = limits;
        }

        /**
         * @return false while chunks are still due, true once the last one is in and decoded
         */
        public boolean accept(int seq, int total, byte[] blob) throws InvalidManifestException {
            if (total < 1) {
                throw new InvalidManifestException("bad chunk total " + total);
            }
            if (next == 0) {
                this.total = total;
            } else if (total != this.total) {
                throw new InvalidManifestException("chunk total changed from " + this.total + " to " + total);
            }
            if (seq != next || seq >= total) {
                throw new InvalidManifestException("chunk " + seq + " out of order, expected " + next);
            }
            // Compared as long so that a huge blob cannot overflow the sum.
            if ((long) bytes.size() + blob.length > limits.maxBytes()) {
                throw new InvalidManifestException("manifest larger than " + limits.maxBytes() + " bytes");
            }
            bytes.write(blob, 0, blob.length);
            next++;
            if (next < total) {
                return false;
            }
            result = decode(bytes.toByteArray(), limits);
            return true;
        }

        /** The decoded manifest; null until accept has returned true. */
        public Manifest result() {
            return result;
        }
    }

    private static Manifest decode(byte[] data, Limits limits) throws InvalidManifestException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int count = in.readInt();
            // Checked before anything is allocated for the mods.
            if (count < 0 || count > limits.maxMods()) {
                throw new InvalidManifestException("mod count " + count + " outside 0.." + limits.maxMods());
            }
            List<ModEntry> mods = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String modid = in.readUTF();
                if (!MODID.matcher(modid).matches()) {
                    throw new InvalidManifestException("bad modid: " + Sanitizer.clean(modid, 64));
                }
                String version = in.readUTF();
                int hashLength = in.readInt();
                if (hashLength != 0 && hashLength != HASH_BYTES) {
                    throw new InvalidManifestException("bad hash length " + hashLength + " for " + modid);
                }
                byte[] hash = new byte[hashLength];
                in.readFully(hash);
                mods.add(new ModEntry(modid, version, hash));
            }
            if (in.available() > 0) {
                throw new InvalidManifestException(in.available() + " trailing bytes after the manifest");
            }
            return new Manifest(List.copyOf(mods));
        } catch (EOFException e) {
            throw new InvalidManifestException("manifest truncated");
        } catch (IOException e) {
            // A ByteArrayInputStream fails only on malformed modified UTF-8.
            throw new InvalidManifestException("malformed manifest: " + e.getMessage());
        }
    }
}
