package com.zalnoren.mbs.impl.services.telnet;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The main part of the Telnet service.
 */
final class TelnetServer implements Runnable {

	/**
	 * The bindingAddressEnabled is only true if the provided binding address has no error
	 * and is successfully resolved by DNS
	 */
	boolean bindingAddressEnabled = false;

	/**
	 * Flag signalling if the server socket was opened on the primary port.
	 */
	boolean openedOnPrimary;

	/**
	 * Configuration of the server.
	 */
	TelnetConfiguration tconf;
	/**
	 * The socket of the server. It listens for clients.
	 */
	private ServerSocket telnetServerSocket;

	/**
	 * Table with references to all clients.
	 */

	final Vector users = new Vector(5);
	/**
	 * Main thread of the Telnet service.
	 */
	private Thread thread;
	/**
	 * Flag signalling if the thread should terminate.
	 */
	private boolean terminated;
	/**
	 * Flag for setting setSoTimeout in system properties
	 */
	private boolean setTimeout;

	/**
	 * Creates a new TelnetServer object.
	 *
	 * @param tconf
	 */
	TelnetServer(TelnetConfiguration tconf) {
		this.tconf = tconf;
		// True only when the system property mbs.so.timeout is "true", ignoring case.
		setTimeout = Boolean.getBoolean("mbs.so.timeout");
	}
	/**
	 * Opens the ServerSocket, on the binding address if one is configured and
	 * resolved. Falls back to the secondary port if the primary one can not be used.
	 *
	 * @exception IOException
	 *                if the ServerSocket can not be open.
	 */
	final void open() throws IOException {
		InetAddress ia = null;
		if(tconf.bindingAddress != null && !tconf.bindingAddress.equals("")){
			try{
				bindingAddressEnabled = false;
				// If the address does not resolve, ia stays null and the socket binds to all local
				// interfaces.
				ia = InetAddress.getByName(tconf.bindingAddress);
				bindingAddressEnabled = true;
			}
			catch (UnknownHostException uhe) {
				TelnetActivator.log.error(NLS.fmt("[Telnet][Server] Could not resolve {0}", tconf.bindingAddress), uhe);
			}
			catch (Exception e) {
				TelnetActivator.log.error("[Telnet][Server] Error while trying to open server socket.", e);
			}
			if(ia == null){
				TelnetActivator.log.info("[Telnet][Server] Will open on any local interfaces...");
			}
		}

		try {
			// A backlog of 0 means the platform default. Any failure on the primary port leads to
			// the secondary port. If that also fails, the IOException reaches the caller.
			telnetServerSocket = (ia != null)? new ServerSocket(tconf.primaryPort, 0, ia) : new ServerSocket(tconf.primaryPort);
			openedOnPrimary = true;
		} catch (java.lang.Throwable ioe) {
			telnetServerSocket = (ia != null)? new ServerSocket(tconf.secondaryPort, 0, ia) : new ServerSocket(tconf.secondaryPort);
			openedOnPrimary = false;
		}
		this.users.ensureCapacity(tconf.maxUsers);
		TelnetActivator.log.info(NLS.fmt("[Telnet][Server] The server is started with initial parameters:"
			+ "[PORT={0}, MAX_USERS={1}, USER_SOCKET_TIMEOUT={2},  MAX_LENGTH_OF_COMMAND= {3}]", new Object[] {
				Integer.toString(telnetServerSocket.getLocalPort()), Integer.toString(tconf.maxUsers),
				Integer.toString(tconf.userTimeOut), Integer.toString(tconf.bufferLength) }));

		if (setTimeout) {
		    // accept() then wakes every 3 seconds, and the resulting InterruptedIOException lets
		    // run() check terminated again.
		    telnetServerSocket.setSoTimeout(3000);
		}
		// The thread is created only once. After reset() the same thread accepts on the new
		// socket.
		if (this.thread == null) {
			this.thread = new Thread(this);
			thread.setName(NLS.fmt("TelnetServer - Port:{0}/MaxUsers:{1}", Integer.toString(openedOnPrimary ? tconf.primaryPort : tconf.secondaryPort), Integer.toString(tconf.maxUsers)));
			this.terminated = false;
			this.thread.start();
		}
	}

	/**
	 * Main loop of the server.
	 */
	public final void run() {
		while (true) {
			if (this.terminated) {
				break;
			}
			// sleeps while the telnetServerSocket is null:
			while ((this.telnetServerSocket == null) && !this.terminated) {
				try {
					Thread.sleep(100); // 1/10 sec
				} catch (java.lang.InterruptedException e) { /* nop */
				}
			}

			if (this.terminated) {
				close();
				break;
			}

			try {
				Socket telnetUserSocket = null;
				try {
					ServerSocket serverSocket = telnetServerSocket; // close() may clear it meanwhile
					if (serverSocket == null) {
						continue;
					}
					telnetUserSocket = serverSocket.accept();
				}
				catch (SecurityException se) {
                    continue;
				}
				if (telnetUserSocket != null) {
					int numberOfUsers = users.size();
					// This check happens before login. The session checks again after login, when
					// more users may have connected.
					if (numberOfUsers < tconf.maxUsers) { // maxUsers
						String mess = NLS.fmt("[Telnet][Server] New connection from {0}", telnetUserSocket);
						TelnetActivator.log.info(mess);
						try {
							// The number is the current user count, so it can repeat after users
							// leave.
							TelnetProtocol tp = new TelnetProtocol(
								telnetUserSocket,
								this,
								NLS.fmt("TelnetUser#{0} from: {1}",
								Integer.toString(numberOfUsers),
									telnetUserSocket.getInetAddress().getHostAddress()));

							// Added before start(), so the session's own check after login counts
							// itself.
							this.users.addElement(tp);
							tp.start();
							broadcast(mess, tp);
							tp = null;
						}
						catch (IOException streamError){
							try{
								telnetUserSocket.close();
							}
							catch (IOException closeError){
								//exception while closing
							}
							TelnetActivator.log.error("[Telnet][Server] Unable to open I/O streams for the client", streamError);
						}
					}
					else { // no more users allowed.
						// Rejected clients get the message and are closed without any telnet
						// negotiation.
						OutputStream dos = telnetUserSocket.getOutputStream();
						try {
							dos.write("No available slot to connect!".getBytes());
						}
						catch (IOException ioe) {
							//catch io exception and continue
						}
						finally {
							try {
								dos.close();
								telnetUserSocket.close();
							}
							catch (IOException ioe) {
								// ignore
							}
						}
					}
				}
			}
			catch (InterruptedIOException iioe) { // read time-out
			}
			catch (IOException ioe) { // aborted socket
			}
		} // main loop

		if (TelnetActivator.LOG_DEBUG) {
			TelnetActivator.log.debug( "[Telnet][Server] Exitting the TelnetServer thread!" , null);
		}
	}

	/**
	 * Prints information for the users connected currently to the server.
	 *
	 * @param sender the sender initiated the printListOfUsers()
	 */
	final synchronized void printListOfUsers(TelnetProtocol sender) {
		String mess;
		TelnetProtocol current;
		int id = 1;
		sender.writeln(NLS.fmt("\n\rList of users (MAX={0}):", Integer.toString(tconf.maxUsers)));
        sender.writeln("\n\r ID#\t NAME \t\t LOCATION");
		synchronized (this) {
			for (Enumeration elements = this.users.elements(); elements.hasMoreElements();) {
				current = (TelnetProtocol) elements.nextElement();
				mess = current.getUserSock();
				// Socket.toString() starts with "Socket[addr=", which is 12 characters. The text
				// up to the first comma is the remote address.
				mess = mess.substring(12, mess.indexOf(','));
				sender.writeln(NLS.fmt("  {0}\t{1}\t{2}", Integer.toString(id), current.getNameOfUser(), mess));
				id++;
			}
		}
	}

	/**
	 * Low level method send the parameter mess to all other clients connected
	 * to the server.
	 *
	 * @param mess
	 *            the message.
	 * @param sender
	 *            the sender of the message.
	 */
	final synchronized void broadcast(String mess, TelnetProtocol sender) {
		TelnetProtocol current;
		// Iterates a copy, because a failing writeln() closes that session and removes it from
		// users.
		for (Enumeration elements = ((Vector) this.users.clone()).elements(); elements.hasMoreElements();) {
			current = (TelnetProtocol) elements.nextElement();
			// With no sender, every session gets the message, logged in or not.
			if (sender == null) {
				current.writeln(new StringBuffer().append('\n').append('\r').append(mess).toString());
			}
			else if ((current != sender)
				&& current.isLogged() && current.isListen()) {
				current.writeln(new StringBuffer().append('\n').append('\r').append(mess).toString());
			}
		}
	}

	private final Object closeLock = new Object();

	/**
	 * Closing method.
	 */
	private final void close() {
		// The lock makes concurrent terminate() and reset() close the socket once. Users are
		// disconnected before the server socket closes.
		synchronized (closeLock) {
			if (telnetServerSocket != null) {
			    disconnectUsers("The server is stopped");

				try {
				    if (TelnetActivator.LOG_DEBUG) {
						TelnetActivator.log.debug("[Telnet][Server] Closing the server's socket..." , null);
				    }
					if (this.telnetServerSocket != null) {
						ServerSocket serverSocket = this.telnetServerSocket;
						this.telnetServerSocket = null; // the server thread waits for the next one
						serverSocket.close();
					}
					TelnetActivator.log.info( "[Telnet][Server] Server's socket closed!");
				} catch (java.lang.Throwable ioe) {
					TelnetActivator.log.error( "[Telnet][Server] Error closing the server's socket!", ioe);
				}
				telnetServerSocket = null;
			}
		}
	}

	/**
	 * Method for termination of the telnet service.
	 */
	final void terminate() {
		// Set before close(), so run() exits instead of waiting for a new socket.
		this.terminated = true;
		close();

		if (this.thread != null) {
			try {
				// The server thread gets one second to leave. After that it is interrupted.
				this.thread.join(1000);
			}
			catch (InterruptedException e) {/*nop*/}

			if (this.thread.isAlive()) { // we interrupt it:
				this.thread.interrupt();
			}
		}
	}

	/**
	 * Closes the server socket and opens it again with the current configuration.
	 */
	final void reset() {
		TelnetActivator.log.info("[Telnet][Server] Restart ...");
		try {
		    // 1. close current sockets:
	        close();
	        // the port is freed only when the server thread has left accept():
	        while (thread.getState() == Thread.State.RUNNABLE) {
	            Thread.yield();
	        }
	        // 2. open with new parameters (including the port):
	        open();
	        // 3. update the thread name:
	        thread.setName(new StringBuffer()
	                       .append("TelnetServer - Port:")
	                       .append(openedOnPrimary ? tconf.primaryPort : tconf.secondaryPort)
	                       .append("/MaxUsers:")
	                       .append(tconf.maxUsers)
	                       .toString());
		}
		catch (IOException ioe) {
			TelnetActivator.log.error("[Telnet][Server] Unable to open after reset", ioe);
		}
	}

	/**
	 * Disconnects all the users connected currently to the server. This method
	 * impicitly updates the <tt>users</tt> Vector.
	 */
    private final void disconnectUsers(String mess) {
        TelnetProtocol current;
        int disconnectedUsers = 0;
		if (TelnetActivator.LOG_DEBUG) {
			TelnetActivator.log.debug("[Telnet][Server] Disconnecting the clients..." , null);
		}
		synchronized (this.users) {
			// Walks backwards because each close() removes its entry from users through
			// removeUser().
			for (int i = this.users.size() - 1; i >= 0; i--) {
				current = (TelnetProtocol) this.users.elementAt(i);
					current.worked = false;
					current.close(mess);
					disconnectedUsers++;
			}
		}
		if (disconnectedUsers == 0) {
			if (TelnetActivator.LOG_DEBUG) {
				TelnetActivator.log.debug("[Telnet][Server] No clients on the server to disconnect." , null);
			}
		}
		else {
			TelnetActivator.log.info(NLS.fmt("[Telnet][Server] All: {0} clients disconnected!", Integer.toString(disconnectedUsers)));
		}
	}

	/**
	 * Refreshes the parsers of all telnet connections.
	 */
	final void refreshParser() {
		synchronized (users) {
			int size = users.size();
			for (int i = 0; i < size; i++) {
				((TelnetProtocol)users.elementAt(i)).parser = null;
			}
		}
	}

	/**
	 * Removes the specified user from the server.
	 */
	final void removeUser(TelnetProtocol userToRemove) {
		// Logs only if the user was still present, so repeated close calls log once.
		if (this.users.removeElement(userToRemove)) {
			TelnetActivator.log.info(NLS.fmt(" User: {0} from {1} leave the server",
				userToRemove.getNameOfUser(), userToRemove.getUserSock()));
		}
	}

}// TelnetServer
