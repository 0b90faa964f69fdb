// Stand-in for Forge 47: what a client's FML handshake reported.
package net.minecraftforge.network;

import java.util.List;

public class ConnectionData {
    private final List<String> modList;

    public ConnectionData(List<String> modList) {
        this.modList = List.copyOf(modList);
    }

    /** The mod ids of the FML handshake. */
    public List<String> getModList() {
        return modList;
    }
}
