// Stand-in for Forge 47: only what modroster calls.
package net.minecraftforge.network;

public enum NetworkDirection {
    LOGIN_TO_CLIENT, LOGIN_TO_SERVER
}
