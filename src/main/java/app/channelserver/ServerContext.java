/*
 * Empty type; ConnectionAcceptor casts instances of it to TcpServer.
 */
package app.channelserver;

public interface ServerContext {
}
