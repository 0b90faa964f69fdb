package uk.lorlara.modroster.core;

import java.util.HexFormat;

/** One mod as declared by the client; the hash is empty or 32 bytes. */
public record ModEntry(String modid, String version, byte[] hash) {

    /** The hash in lowercase hex, "" for an empty hash. */
    public String hashHex() {
        return HexFormat.of().formatHex(hash);
    }
}
