package app.proxy.net;

import app.proxy.BufferManager;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Holds exactly one socket; the constructor that is used leaves the other field null, so callers
 * must check which one is set.
 */
public class SocketHandle implements BufferManager.SessionHandle {

	/**
	 * TCP socket handle.
	 */
	public final Socket tcpSocket;

	/**
	 * UDP socket handle.
	 */
	public final DatagramSocket udpSocket;

	/**
	 * Constructor.
	 * @param socket socket
	 */
	public SocketHandle(DatagramSocket socket) {
		tcpSocket = null;
		udpSocket = socket;
	}

	/**
	 * Constructor.
	 * @param socket socket
	 */
	public SocketHandle(Socket socket) {
		tcpSocket = socket;
		udpSocket = null;
	}
}
