/*
 * Declares the mod's COMMON settings as one Forge config spec, built field by field from a shared
 * builder and frozen into SPEC once every value is defined. Forge fires a loading event for the
 * registered spec, and onLoad keeps that ModConfig so that reloadFile can later re-read the file
 * from disk and make the spec pick up the new values. limits() reads the two private size caps
 * into the codec's Limits record on each call, so a reload changes the caps for manifests decoded
 * afterwards.
 */
package uk.lorlara.modroster;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import uk.lorlara.modroster.core.ManifestCodec;
import uk.lorlara.modroster.core.MatchLevel;

/** The COMMON config, config/modroster-common.toml. */
public final class Config {
    /**
     * Static fields initialise top to bottom, so every define call below runs against this builder
     * before SPEC is built from it.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.ConfigValue<Boolean> ENABLED = BUILDER
            .comment("Check each connecting client's mods against roster.json.")
            .define("enabled", true);
    public static final ForgeConfigSpec.ConfigValue<Boolean> AUDIT_MODE = BUILDER
            .comment("Record failing clients without kicking them.")
            .define("auditMode", false);
    public static final ForgeConfigSpec.ConfigValue<MatchLevel> MATCH_LEVEL = BUILDER
            .comment("What must match a roster entry: MODID, MODID_VERSION or MODID_HASH.")
            .defineEnum("matchLevel", MatchLevel.MODID);
    /**
     * The validator only checks that each element is a String; a number in the list fails the
     * check.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ALWAYS_ALLOW = BUILDER
            .comment("Modid globs (* and ?) that are always allowed and never required.")
            .defineList("alwaysAllow", List.of("minecraft", "forge", "modroster"), o -> o instanceof String);
    public static final ForgeConfigSpec.ConfigValue<Boolean> CROSS_CHECK_FML = BUILDER
            .comment("Compare the declared mods with the mod list of the client's FML handshake.")
            .define("crossCheckFml", true);
    public static final ForgeConfigSpec.ConfigValue<Boolean> OP_BYPASS = BUILDER
            .comment("Let operators of at least opBypassLevel skip the roster checks.")
            .define("opBypass", false);
    /**
     * defineInRange keeps the value within 1 to 4, the default being the highest level.
     */
    public static final ForgeConfigSpec.ConfigValue<Integer> OP_BYPASS_LEVEL = BUILDER
            .comment("The operator level that opBypass asks for.")
            .defineInRange("opBypassLevel", 4, 1, 4);
    public static final ForgeConfigSpec.ConfigValue<Integer> TIMEOUT_SECONDS = BUILDER
            .comment("Seconds a client has to send its manifest.")
            .defineInRange("timeoutSeconds", 10, 1, 120);
    public static final ForgeConfigSpec.ConfigValue<Integer> BACKUP_GENERATIONS = BUILDER
            .comment("How many backups of roster.json to keep.")
            .defineInRange("backupGenerations", 10, 0, 1000);
    public static final ForgeConfigSpec.ConfigValue<String> KICK_MESSAGE = BUILDER
            .comment("Empty for the translated kick message; else literal text where {missing} and {unauthorized} are replaced.")
            .define("kickMessage", "");
    /**
     * Private, so other code reaches this cap and the next one only through limits().
     */
    private static final ForgeConfigSpec.ConfigValue<Integer> MAX_MODS = BUILDER
            .comment("The most mods a manifest may declare.")
            .defineInRange("maxMods", 512, 1, 10000);
    private static final ForgeConfigSpec.ConfigValue<Integer> MAX_MANIFEST_BYTES = BUILDER
            .comment("The most bytes a manifest may take.")
            .defineInRange("maxManifestBytes", 262144, 1024, 4194304);

    /**
     * Must stay after every define: a value defined after build() would not be part of SPEC.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /** The loaded file, kept so that /modroster reload can read it again. */
    private static volatile ModConfig loaded;

    private Config() {}

    /**
     * Reads both values fresh on each call; with the defaults this gives Limits(512, 262144).
     */
    public static ManifestCodec.Limits limits() {
        return new ManifestCodec.Limits(MAX_MODS.get(), MAX_MANIFEST_BYTES.get());
    }

    static void onLoad(ModConfigEvent.Loading event) {
        // The identity check keeps only the config that was registered with this SPEC.
        if (event.getConfig().getSpec() == SPEC) {
            loaded = event.getConfig();
        }
    }

    /** Re-reads the file from disk, so that an admin's edits apply. */
    public static void reloadFile() {
        ModConfig config = loaded;
        // Does nothing before the file has loaded, or when its data is not a file-backed
        // CommentedFileConfig.
        if (config != null && config.getConfigData() instanceof CommentedFileConfig file) {
            file.load();
            // After load() replaces the file's data, afterReload clears the spec's cached values
            // so the next get() on any field reads the reloaded data.
            SPEC.afterReload();
        }
    }
}
