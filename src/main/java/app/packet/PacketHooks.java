package app.packet;

/**
 * Process-wide hooks of the packet code: the factory the VPN service installs when it starts.
 */
public final class PacketHooks {
    public static Object factory;
}
