// Stand-in for Forge 47: posted once the server is set up, before it takes logins.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStartingEvent extends Event {
}
