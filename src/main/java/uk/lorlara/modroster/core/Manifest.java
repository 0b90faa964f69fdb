package uk.lorlara.modroster.core;

import java.util.List;

/** The mods a client declares, in the client's order; a modid may repeat. */
public record Manifest(List<ModEntry> mods) {}
