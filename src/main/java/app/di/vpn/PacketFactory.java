package app.di.vpn;

/**
 * The packet factory the VPN service installs in PacketHooks when it is created; the packet code
 * reads nothing from it yet.
 */
public class PacketFactory {
}
