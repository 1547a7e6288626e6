package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;

import app.util.text.TextBuilders;

/**
 * The general configuration settings for the packet tunnel
 */
public class PacketTunnelConfig implements MoboConfigBase
{
    private boolean dynamicallyReduceHandlers = true;
    
    private boolean notifyOnHighMemoryRestart = false;
    
    /**
     * Defaults: 300 seconds is five minutes of minimum tunnel run time, and 120 seconds is two
     * minutes in high memory.
     */
    private int minPacketTunnelRunTimeSecs = 300;
    
    private int minHighMemoryTimeSecs = 120;
        
    /**
     * @deprecated use {@link PacketTunnelConfig#getLowMemoryAvailableRangeStart()} and {@link PacketTunnelConfig#getLowMemoryAvailableRangeEnd()} instead
     */
    @Deprecated
    private double highMemoryRangeStart = 14.0 * 1024.0 * 1024.0;
    
    /**
     * @deprecated use {@link PacketTunnelConfig#getLowMemoryAvailableRangeStart()} and {@link PacketTunnelConfig#getLowMemoryAvailableRangeEnd()} instead
     */
    @Deprecated
    private double highMemoryRangeEnd = 14.5 * 1024.0 * 1024.0;
        
    /**
     * Start is 1 MiB (1,048,576 bytes) and end is 500 KiB (512,000 bytes); the start must be the
     * larger value, as validate requires.
     */
    private double lowMemoryAvailableRangeStart = 1 * 1024.0 * 1024.0;
    
    private double lowMemoryAvailableRangeEnd = 500 * 1024.0;

    /**
     * 10 MiB, or 10,485,760 bytes.
     */
    private double highAvailableMemory = 10 * 1024.0 * 1024.0;
        
    private int minIdleThresholdSecs = 10;
    
    private ClientHandlerCompactingConfig handlerCompactingConfig = new ClientHandlerCompactingConfig();
    
    /**
     * Starts empty rather than null; the setter can still store null, which the lookup and
     * validate both treat as empty.
     */
    private String[] alwaysStartTunnel = new String[0];
    
    /**
     * The match ignores case, so "wifi" and "WIFI" both match ConnectionType.WIFI by its toString
     * form.
     */
    private boolean getAlwaysStartTunnelContainsConnection(ConnectionType connectionType)
    {
        if (alwaysStartTunnel != null)
        {
            for (String value : alwaysStartTunnel)
            {
                if (connectionType.toString().equalsIgnoreCase(value))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Gets the names of the connection types that should always have the tunnel running
     * @return the names of the connection types that should always have the tunnel running
     * @see ConnectionType
     * @see ConnectionType#toString()
     * @see PacketTunnelConfig#setAlwaysStartTunnel(String[])
     */
    public String[] getAlwaysStartTunnel()
    {
        return alwaysStartTunnel;
    }
    
    /**
     * Indicates if {@link ConnectionType#CELLULAR} is one of the {@link ConnectionType}s that should always have the tunnel running
     * @return {@code true} if {@link ConnectionType#CELLULAR} is one of the {@link ConnectionType}s that should always have the tunnel running, otherwise {@code false}
     * @see PacketTunnelConfig#getAlwaysStartTunnel()
     * @see PacketTunnelConfig#setAlwaysStartTunnel(String[])
     * @see PacketTunnelConfig#getAlwaysStartTunnelContainsWifi()
     */
    public boolean getAlwaysStartTunnelContainsCellular()
    {
        return getAlwaysStartTunnelContainsConnection(ConnectionType.CELLULAR);
    }
    
    /**
     * Indicates if {@link ConnectionType#WIFI} is one of the {@link ConnectionType}s that should always have the tunnel running
     * @return {@code true} if {@link ConnectionType#WIFI} is one of the {@link ConnectionType}s that should always have the tunnel running, otherwise {@code false}
     * @see PacketTunnelConfig#getAlwaysStartTunnel()
     * @see PacketTunnelConfig#setAlwaysStartTunnel(String[])
     * @see PacketTunnelConfig#getAlwaysStartTunnelContainsCellular()
     */
    public boolean getAlwaysStartTunnelContainsWifi()
    {
        return getAlwaysStartTunnelContainsConnection(ConnectionType.WIFI);
    }
    
    /**
     * Gets the handler compacting configuration
     * @return the handler compacting configuration
     * @see PacketTunnelConfig#setHandlerCompactingConfig(ClientHandlerCompactingConfig)
     */
    public ClientHandlerCompactingConfig getHandlerCompactingConfig()
    {
        return handlerCompactingConfig;
    }
    
    /**
     * Gets the threshold for high available memory, used to trigger compaction 
     * @return the threshold for high available memory, used to trigger compaction 
     * @see PacketTunnelConfig#setHighAvailableMemory(double)
     */
    public double getHighAvailableMemory()
    {
        return highAvailableMemory;
    }
    
    /**
     * Gets the end of the high range of memory usage used to make tuning decisions
     * @return the end of the high range of memory usage used to make tuning decisions
     * @deprecated use {@link PacketTunnelConfig#getLowMemoryAvailableRangeStart()} and {@link PacketTunnelConfig#getLowMemoryAvailableRangeEnd()} instead
     * @see PacketTunnelConfig#getHighMemoryRangeStart()
     * @see PacketTunnelConfig#setHighMemoryRangeEnd(double)
     */
    @Deprecated
    public double getHighMemoryRangeEnd()
    {
        return highMemoryRangeEnd;
    }
    
    /**
     * Gets the start of the high range of memory usage used to make tuning decisions
     * @return the start of the high range of memory usage used to make tuning decisions
     * @deprecated use {@link PacketTunnelConfig#getLowMemoryAvailableRangeStart()} and {@link PacketTunnelConfig#getLowMemoryAvailableRangeEnd()} instead
     * @see PacketTunnelConfig#getHighMemoryRangeEnd()
     * @see PacketTunnelConfig#setHighMemoryRangeStart(double)
     */
    @Deprecated
    public double getHighMemoryRangeStart()
    {
        return highMemoryRangeStart;
    }
    
    /**
     * Gets the end of the low range of free memory used to make tuning decisions
     * @return the end of the low range of free memory used to make tuning decisions
     * @see PacketTunnelConfig#getLowMemoryAvailableRangeStart()
     * @see PacketTunnelConfig#setLowMemoryAvailableRangeEnd(double)
     */
    public double getLowMemoryAvailableRangeEnd()
    {
        return lowMemoryAvailableRangeEnd;
    }
    
    /**
     * Gets the start of the low range of free memory used to make tuning decisions
     * @return the start of the low range of free memory used to make tuning decisions
     * @see PacketTunnelConfig#getLowMemoryAvailableRangeEnd()
     * @see PacketTunnelConfig#setLowMemoryAvailableRangeStart(double)
     */
    public double getLowMemoryAvailableRangeStart()
    {
        return lowMemoryAvailableRangeStart;
    }
    
    /**
     * Gets the minimum number of seconds in high memory before trying a restart if enabled
     * @return the minimum number of seconds in high memory before trying a restart if enabled
     * @see PacketTunnelConfig#setMinHighMemoryTimeSecs(int)
     */
    public int getMinHighMemoryTimeSecs()
    {
        return minHighMemoryTimeSecs;
    }

    /**
     * Gets the minimum number of idle to define a client handler IDLE 
     * @return the minimum number of idle to define a client handler IDLE 
     * @see PacketTunnelConfig#getHandlerCompactingConfig()
     * @see PacketTunnelConfig#setMinIdleThresholdSecs(int)
     */
    public int getMinIdleThresholdSecs()
    {
        return minIdleThresholdSecs;
    }

    /**
     * Gets the minimum number of seconds to keep the tunnel running
     * @return the minimum number of seconds to keep the tunnel running
     * @see PacketTunnelConfig#setMinPacketTunnelRunTimeSecs(int)
     */
    public int getMinPacketTunnelRunTimeSecs()
    {
        return minPacketTunnelRunTimeSecs;
    }
    
    /**
     * Indicates whether or not to try a restart when the available memory remains critically low
     * @return {@code true} to try a restart when the available memory remains critically low
     * @see PacketTunnelConfig#setNotifyOnHighMemoryRestart(boolean)
     */
    public boolean isNotifyOnHighMemoryRestart()
    {
        return notifyOnHighMemoryRestart;
    }
    
    /**
     * Indicates whether or not to use dynamic memory allocations to make tuning decisions
     * @return {@code true} to use dynamic memory allocations to make tuning decisions
     * @see PacketTunnelConfig#setDynamicallyReduceHandlers(boolean)
     */
    public boolean isDynamicallyReduceHandlers()
    {        
        return dynamicallyReduceHandlers;
    }
    
    /**
     * Sets the names of the connection types that should always have the tunnel running
     * @param values the names of the connection types that should always have the tunnel running
     * @see ConnectionType
     * @see ConnectionType#toString()
     * @see PacketTunnelConfig#getAlwaysStartTunnel()
     */
    public void setAlwaysStartTunnel(String[] values)
    {
        // The array is stored as given, not copied, so later changes by the caller are seen here.
        alwaysStartTunnel = values;
    }
    
    /**
     * Indicates whether or not to use dynamic memory allocations to make tuning decisions
     * @param value  {@code true} to use dynamic memory allocations to make tuning decisions
     * @see PacketTunnelConfig#isDynamicallyReduceHandlers()
     */
    public void setDynamicallyReduceHandlers(boolean value)
    {        
        this.dynamicallyReduceHandlers = value;
    }
    
    /**
     * Sets the handler compacting configuration
     * @param config the handler compacting configuration
     * @see PacketTunnelConfig#getHandlerCompactingConfig()
     */
    public void setHandlerCompactingConfig(ClientHandlerCompactingConfig config)
    {
        handlerCompactingConfig = config;
    }
    
    /**
     * Sets the threshold for high available memory, used to trigger compaction 
     * @param highMemory the threshold for high available memory, used to trigger compaction 
     * @see PacketTunnelConfig#getHighAvailableMemory()
     */
    public void setHighAvailableMemory(double highMemory)
    {
        this.highAvailableMemory = highMemory;
    }
    
    /**
     * Sets the end of the high range of memory usage used to make tuning decisions
     * @param value the end of the high range of memory usage used to make tuning decisions
     * @deprecated use {@link PacketTunnelConfig#setLowMemoryAvailableRangeStart(double)} and {@link PacketTunnelConfig#setLowMemoryAvailableRangeEnd(double)} instead
     * @see PacketTunnelConfig#setHighMemoryRangeStart(double)
     * @see PacketTunnelConfig#getHighMemoryRangeEnd()
     */
    @Deprecated
    public void setHighMemoryRangeEnd(double value)
    {
        this.highMemoryRangeEnd = value;
    }

    /**
     * Sets the start of the high range of memory usage used to make tuning decisions
     * @param value the start of the high range of memory usage used to make tuning decisions
     * @deprecated use {@link PacketTunnelConfig#setLowMemoryAvailableRangeStart(double)} and {@link PacketTunnelConfig#setLowMemoryAvailableRangeEnd(double)} instead
     * @see PacketTunnelConfig#setHighMemoryRangeEnd(double)
     * @see PacketTunnelConfig#getHighMemoryRangeStart()
     */
    @Deprecated
    public void setHighMemoryRangeStart(double value)
    {
        this.highMemoryRangeStart = value;
    }
    
    /**
     * Sets the end of the low range of free memory used to make tuning decisions
     * @param value the end of the low range of free memory used to make tuning decisions
     * @see PacketTunnelConfig#setLowMemoryAvailableRangeStart(double)
     * @see PacketTunnelConfig#getLowMemoryAvailableRangeEnd()
     */
    public void setLowMemoryAvailableRangeEnd(double value)
    {
        this.lowMemoryAvailableRangeEnd = value;
    }
    
    /**
     * Sets the start of the low range of free memory used to make tuning decisions
     * @param value the start of the low range of free memory used to make tuning decisions
     * @see PacketTunnelConfig#setLowMemoryAvailableRangeEnd(double)
     * @see PacketTunnelConfig#getLowMemoryAvailableRangeStart()
     */
    public void setLowMemoryAvailableRangeStart(double value)
    {
        this.lowMemoryAvailableRangeStart = value;
    }
    
    /**
     * Sets the minimum number of seconds in high memory before trying a restart if enabled
     * @param value the minimum number of seconds in high memory before trying a restart if enabled
     * @see PacketTunnelConfig#getMinHighMemoryTimeSecs()
     */
    public void setMinHighMemoryTimeSecs(int value)
    {
        this.minHighMemoryTimeSecs = value;
    }
    
    /**
     * Sets the minimum number of idle to define a client handler IDLE 
     * @param value the minimum number of idle to define a client handler IDLE 
     * @see PacketTunnelConfig#getHandlerCompactingConfig()
     * @see PacketTunnelConfig#getMinIdleThresholdSecs()
     */
    public void setMinIdleThresholdSecs(int value)
    {
        this.minIdleThresholdSecs = value;
    }

    /**
     * Sets the minimum number of seconds to keep the tunnel running
     * @param value the minimum number of seconds to keep the tunnel running
     * @see PacketTunnelConfig#getMinPacketTunnelRunTimeSecs()
     */
    public void setMinPacketTunnelRunTimeSecs(int value)
    {
        this.minPacketTunnelRunTimeSecs = value;
    }

    /**
     * Sets whether or not to try a restart when the available memory remains critically low
     * @param value  {@code true} to try a restart when the available memory remains critically low
     * @see PacketTunnelConfig#isNotifyOnHighMemoryRestart()
     */
    public void setNotifyOnHighMemoryRestart(boolean value)
    {
        this.notifyOnHighMemoryRestart = value;
    }
    
    /*(non-Javadoc)
     * @see com.velledex.common.config.MoboConfigBase#validate()
     */
    @Override
    public void validate() throws IllegalArgumentException
    {
        // Equal start and end values are allowed; only a start above the end is rejected. The
        // exception is IllegalStateException even though the method declares
        // IllegalArgumentException.
        if (highMemoryRangeStart > highMemoryRangeEnd)
        {
            throw new IllegalStateException(TextBuilders.newStringBuilder("Invalid config, highMemoryRangeEnd must be greater than highMemoryRangeStart, ")
                    .append("highMemoryRangeStart=").append(highMemoryRangeStart)
                    .append(" highMemoryRangeEnd=").append(highMemoryRangeEnd).toString());
        }
        
        // This range runs downward: the end must not exceed the start, so with the defaults
        // 512,000 <= 1,048,576 passes.
        if (lowMemoryAvailableRangeEnd > lowMemoryAvailableRangeStart)
        {
            throw new IllegalStateException(TextBuilders.newStringBuilder("Invalid config, lowMemoryAvailableRangeStart must be greater than lowMemoryAvailableRangeEnd, ")
                    .append("lowMemoryAvailableRangeStart=").append(lowMemoryAvailableRangeStart)
                    .append(" lowMemoryAvailableRangeEnd=").append(lowMemoryAvailableRangeEnd).toString());
        }
        
        // Only WIFI and CELLULAR names are accepted, case-insensitively; a null entry fails this
        // check.
        if (alwaysStartTunnel != null && alwaysStartTunnel.length > 0)
        {
            for (String type : alwaysStartTunnel)
            {
                if (!ConnectionType.WIFI.toString().equalsIgnoreCase(type) &&
                    !ConnectionType.CELLULAR.toString().equalsIgnoreCase(type))
                {
                    throw new IllegalStateException("Invalid PacketTunnelConfig, alwaysStartTunnel should only contain ConnectionType.WIFI and/or ConnectionType.CELLULAR");
                }
            }
        }
    }
    
    /**
     * Configuration that can be used to configuration compacting of client handlers 
     */
    public static class ClientHandlerCompactingConfig implements MoboConfigBase
    {
        /**
         * Defaults: idle thresholds of 5 s for normal and maximum, 60 s for persistent and unused
         * handlers, and a 10 s connection wait.
         */
        private long idleThresholdMS = 5000;
        private long idlePersistentThresholdMS = 60000;
        private long idleUnusedThresholdMS = 60000;
        private long maxIdleThresholdMS = 5000;
        private long connectionWaitThresholdMS = 10000;
        
        /**
         * Compaction runs every 10 s by default; the handler threshold (30) defaults above
         * maxHandlers (20), and validate does not check how the two relate.
         */
        private long compactingIntervalMS = 10000;
        private int handlersThreshold = 30;
        private int maxHandlers = 20;
        
        /**
         * Starts at 0; what a zero threshold means is decided by the code that reads it.
         */
        private long compactMemoryThreshold = 0;
        
        /**
         * Gets the maximum memory that allowed before compacting all persistent connections
         * @return the maximum memory that allowed before compacting all persistent connections
         * @see ClientHandlerCompactingConfig#setCompactMemoryThreshold(long)
         */
        public long getCompactMemoryThreshold()
        {
            return compactMemoryThreshold;
        }
        
        /**
         * Gets the interval in milliseconds that compacting is attempted
         * @return the interval in milliseconds that compacting is attempted
         * @see ClientHandlerCompactingConfig#setCompactingIntervalMS(long)
         */
        public long getCompactingIntervalMS()
        {
            return compactingIntervalMS;
        }
        
        /**
         * Gets the maximum milliseconds a client handler needs to wait for a connection
         * @return the maximum milliseconds a client handler needs to wait for a connection 
         * @see ClientHandlerCompactingConfig#setConnectionWaitThresholdMS(long)
         */
        public long getConnectionWaitThresholdMS()
        {
            return connectionWaitThresholdMS;
        }
        
        /**
         * The max handlers allowed before compaction is triggered and maxIdleThresholdMS is used
         * @return the max handlers allowed before compaction is triggered
         * @see ClientHandlerCompactingConfig#setHandlersThreshold(int)
         * @see ClientHandlerCompactingConfig#getMaxIdleThresholdMS()
         */
        public int getHandlersThreshold()
        {
            return handlersThreshold;
        }
        
        /**
         * Gets the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a compacting cycle
         * @return the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a compacting cycle
         * @see ClientHandlerCompactingConfig#setIdlePersistentThresholdMS(long)
         */
        public long getIdlePersistentThresholdMS()
        {
            return idlePersistentThresholdMS;
        }

        /**
         * Gets the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a normal compacting cycle
         * @return the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a normal compacting cycle
         * @see ClientHandlerCompactingConfig#setIdleThresholdMS(long)
         */
        public long getIdleThresholdMS()
        {
            return idleThresholdMS;
        }

        /**
         * Gets the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a compacting cycle
         * @return the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a compacting cycle
         * @see ClientHandlerCompactingConfig#setIdleUnusedThresholdMS(long)
         */
        public long getIdleUnusedThresholdMS()
        {
            return idleUnusedThresholdMS;
        }

        /**
         * Gets the maximum number of handlers allowed even if they are all busy
         * @return the maximum number of handlers allowed even if they are all busy
         * @see ClientHandlerCompactingConfig#setMaxHandlers(int)
         */
        public int getMaxHandlers()
        {
            return maxHandlers;
        }

        /**
         * Gets the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted once handlers exceeds the handlersThreshold
         * @return the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted once handlers exceeds the handlersThreshold
         * @see ClientHandlerCompactingConfig#setMaxIdleThresholdMS(long)
         * @see ClientHandlerCompactingConfig#getHandlersThreshold()
         */
        public long getMaxIdleThresholdMS()
        {
            return maxIdleThresholdMS;
        }
        
        /**
         * Sets the maximum memory that allowed before compacting all persistent connections
         * @param threshold the maximum memory that allowed before compacting all persistent connections
         * @see ClientHandlerCompactingConfig#getCompactMemoryThreshold()
         */
        public void setCompactMemoryThreshold(long threshold)
        {
            this.compactMemoryThreshold = threshold;
        }
        
        /**
         * Sets the interval in milliseconds that compacting is attempted
         * @param value the interval in milliseconds that compacting is attempted
         * @see ClientHandlerCompactingConfig#getCompactingIntervalMS()
         */
        public void setCompactingIntervalMS(long value)
        {
            this.compactingIntervalMS = value;
        }
        
        /**
         * Sets the maximum milliseconds a client handler needs to wait for a connection
         * @param value the maximum milliseconds a client handler needs to wait for a connection
         * @see ClientHandlerCompactingConfig#getConnectionWaitThresholdMS()
         */
        public void setConnectionWaitThresholdMS(long value)
        {
            this.connectionWaitThresholdMS = value;
        }
        
        /**
         * Sets the max handlers allowed before compaction is triggered and maxIdleThresholdMS is used
         * @param value the max handlers allowed before compaction is triggered
         * @see ClientHandlerCompactingConfig#getHandlersThreshold()
         */
        public void setHandlersThreshold(int value)
        {
            this.handlersThreshold = value;
        }

        /**
         * Sets the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a compacting cycle
         * @param value the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a compacting cycle
         * @see ClientHandlerCompactingConfig#getIdlePersistentThresholdMS()
         */
        public void setIdlePersistentThresholdMS(long value)
        {
            this.idlePersistentThresholdMS = value;
        }
        
        /**
         * Sets the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a normal compacting cycle
         * @param value the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a normal compacting cycle
         * @see ClientHandlerCompactingConfig#getIdleThresholdMS()
         */
        public void setIdleThresholdMS(long value)
        {
            this.idleThresholdMS = value;
        }
        
        /**
         * Sets the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a compacting cycle
         * @param value the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted during a compacting cycle
         * @see ClientHandlerCompactingConfig#getIdleUnusedThresholdMS()
         */
        public void setIdleUnusedThresholdMS(long value)
        {
            this.idleUnusedThresholdMS = value;
        }
        
        /**
         * Sets the maximum number of handlers allowed even if they are all busy
         * @param value the maximum number of handlers allowed even if they are all busy
         * @see ClientHandlerCompactingConfig#getMaxHandlers()
         */
        public void setMaxHandlers(int value)
        {
            this.maxHandlers = value;
        }
        
        /**
         * Sets the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted once handlers exceeds the handlersThreshold
         * @param value the minimum amount of time in milliseconds that a client handler needs to sit idle before it can be compacted once handlers exceeds the handlersThreshold
         * @see ClientHandlerCompactingConfig#getMaxIdleThresholdMS()
         */
        public void setMaxIdleThresholdMS(long value)
        {
            this.maxIdleThresholdMS = value;
        }

        /*(non-Javadoc)
         * @see com.velledex.common.config.MoboConfigBase#validate()
         */
        @Override
        public void validate() throws IllegalArgumentException
        {
        }
    }
}
