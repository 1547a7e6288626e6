package app.channelserver;

public class ServerHolder implements ServerMarker
{
    /**
     * Holds one shared SocketManager (the VPN service) for the whole process; setInstance
     * replaces it without any synchronisation.
     */
    public static SocketManager instance;

    public static void setInstance(SocketManager instance)
    {
        ServerHolder.instance = instance;
    }
}
