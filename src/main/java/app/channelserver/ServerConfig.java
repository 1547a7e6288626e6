/*
 * Immutable settings for a TCP server: bind address, port, router listener and worker count, all
 * validated once in the constructor.
 */
package app.channelserver;

import app.network.captiveprobe.RouterListener;

import java.util.Objects;

/**
 * A class that can hold the configuration for a TCP server
 */
public class ServerConfig {

   public final String address;

   public final int port;

   public final RouterListener handlerFactory;

   public final int workerCount;

   /**
    * Rejects a worker count below 1, a negative port and a null listener. Port 0 passes, and the
    * address is not checked.
    */
   public ServerConfig(String address, int port, RouterListener rl,
                          int workerCount) {
       if (workerCount < 1) {
           throw new IllegalArgumentException("Count of workers should be at least 1!");
       }
       if (port < 0) {
           throw new IllegalArgumentException("Port can't be negative!");
       }
       Objects.requireNonNull(rl, "Please specify handler factory!");      
      this.address = address;
      this.port = port;
      this.workerCount = workerCount;
      this.handlerFactory = rl;
   }
}
