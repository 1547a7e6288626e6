package app.channelserver;

public class ServerHolder implements ServerMarker
{
    /**
     * Holds one shared ChannelCloser for the whole process; setInstance replaces it without any
     * synchronisation.
     */
    public static ChannelCloser instance;

    public static void setInstance(ChannelCloser instance)
    {
        ServerHolder.instance = instance;
    }
}
