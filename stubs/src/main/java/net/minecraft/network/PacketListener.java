// Stand-in for Minecraft 1.20.1: what a connection hands its packets to.
package net.minecraft.network;

public interface PacketListener {
}
