/*
 * Builds this client's manifest when the server asks for it. Every loaded mod becomes an entry
 * with its modid, its version and the SHA-256 of the file it was loaded from. ManifestCodec
 * encodes the list, and the bytes go back as numbered chunks. Each chunk carries its sequence
 * number and the total, and the server's Assembler checks both.
 */
package uk.lorlara.modroster.net;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

import uk.lorlara.modroster.core.Manifest;
import uk.lorlara.modroster.core.ManifestCodec;
import uk.lorlara.modroster.core.ModEntry;

/** Client side: answers the server's manifest request with this game's mods. */
public final class ClientManifest {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Bytes per chunk, well under Network's wire ceiling. */
    private static final int CHUNK_BYTES = 32 * 1024;

    private ClientManifest() {}

    public static void onRequest(Network.ManifestRequest request, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        List<ModEntry> mods = new ArrayList<>();
        for (IModInfo info : ModList.get().getMods()) {
            mods.add(new ModEntry(info.getModId(), info.getVersion().toString(),
                    sha256(info.getOwningFile().getFile().getFilePath())));
        }
        byte[] bytes = ManifestCodec.encode(new Manifest(mods));
        // Ceiling division with a floor of one chunk. For example, 70000 bytes give (70000 +
        // 32767) / 32768 = 3 chunks.
        int total = Math.max(1, (bytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        for (int seq = 0; seq < total; seq++) {
            // The last chunk is cut at the array's end. For 70000 bytes, chunk 2 covers 65536 to
            // 70000, which is 4464 bytes.
            byte[] blob = Arrays.copyOfRange(bytes, seq * CHUNK_BYTES, Math.min(bytes.length, (seq + 1) * CHUNK_BYTES));
            // Chunks go out in order 0 to total-1, the order that Assembler.accept demands.
            Network.CHANNEL.reply(new Network.ManifestChunk(seq, total, blob), c);
        }
        c.setPacketHandled(true);
    }

    /** The SHA-256 of a mod file; empty when the mod has no file of its own or it can't be read. */
    private static byte[] sha256(Path file) {
        // Returns an empty hash instead of failing, so the mod is still declared. The codec
        // accepts a hash length of 0 or 32.
        if (file == null || !Files.isRegularFile(file)) {
            return new byte[0];
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
        } catch (IOException | GeneralSecurityException e) {
            LOGGER.warn("Could not hash {}: {}", file, e.toString());
            return new byte[0];
        }
    }
}
