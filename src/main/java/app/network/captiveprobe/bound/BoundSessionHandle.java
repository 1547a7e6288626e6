package app.network.captiveprobe.bound;

import app.network.captiveprobe.SessionHandle;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Holds exactly one socket; the constructor that is used leaves the other field null, so callers
 * must check which one is set.
 */
public class BoundSessionHandle implements SessionHandle {

	/**
	 * TCP socket handle.
	 */
	public final Socket primarySocket;

	/**
	 * UDP socket handle.
	 */
	public final DatagramSocket secondarySocket;

	/**
	 * Constructor.
	 * @param socket socket
	 */
	public BoundSessionHandle(DatagramSocket socket) {
		primarySocket = null;
		secondarySocket = socket;
	}

	/**
	 * Constructor.
	 * @param socket socket
	 */
	public BoundSessionHandle(Socket socket) {
		primarySocket = socket;
		secondarySocket = null;
	}
}
