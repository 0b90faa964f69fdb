// Stand-in for Forge 47: only what modroster calls.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();

    IModFileInfo getOwningFile();
}
