package uk.lorlara.modroster.core;

/** How closely a client mod must match its roster entry. */
public enum MatchLevel {
    MODID,
    MODID_VERSION,
    MODID_HASH
}
