package sk.obvodor.rlcs;

import com.microstepmis.xplatform.X2O;
import com.microstepmis.xplatform.XException;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.ReflectPermission;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.security.Permissions;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PropertyPermission;

import javax.imageio.ImageIO;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.agentspace.Scheduler;
import sk.obvodor.rlcs.security.PermissionDesc;

/**
 * This is the main Java RLCS class, which launches the RLCS Scheduler.
 * It starts a TCP interface server, so that clients can
 * communicate with the Scheduler.
 *
 */
public class Main extends Agent {

	private static Thread mainThread;
	private static ThreadGroup systemThreadGroup;
	
	public static Thread getMainThread() { return mainThread; }
	public static ThreadGroup getSystemThreadGroup() { return systemThreadGroup; }

	/** 
	 * The main() function - just a wrapper around running Main instance
	 */
	public static void main(String[] args) {
		System.setProperty("java.awt.headless", "true"); // make sure there can be no GUI from any agent
		mainThread = Thread.currentThread();
		systemThreadGroup = mainThread.getThreadGroup().getParent(); // TODO this will not be needed later?
		
		// initialize Java's ImageIO and the graphics environment up front,
		// before any agent threads are running
		ImageIO.setUseCache(false);
		GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		Main instance = new Main();
		instance.setLogLevel(1); // TODO command line option

		try {
			instance.run(args);
		} catch (Exception e) {
			instance.log(0, e, "Exception in main thread, exiting.");
			System.exit(1);
		}
	}
	
	public static class ShutdownHook extends Thread {
		private ShutdownHook(Runnable runnable) {
			super(runnable, "ShutdownHook");
		}

		@Override
		public void run() {
			try {
				super.run();
			} catch (Throwable e) {
				// just in case something goes wrong, at least,
				// we will know about it before the process dies
				synchronized (System.err) {
					System.err.println("Exception in ShutdownHook:");
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	public static class ClientHandler extends Thread {
		private ClientHandler(Runnable runnable) {
			super(runnable, "ClientHandler");
		}

		public static final Permissions permissions = new Permissions();
		
		static {
			permissions.add(new PropertyPermission("*", "read"));
			permissions.add(new ReflectPermission("suppressAccessChecks"));
			permissions.add(new RuntimePermission("accessDeclaredMembers"));
			permissions.setReadOnly();
		}
		
	}
	
	private static final int DEFAULT_PORT = 35759; // TCP port to listen on (if not specified by the -p argument)
	
	private void run(String[] args) throws IOException, XException {
		/*
		 * Parse the command line
		 */
		Map<Character, String> arguments = new HashMap<Character, String>();
		
		for (int i = 0; i < args.length; i++) {
			if ((i == (args.length - 1)) ) {
				log(0, "unpaired parameter: " + args[i]);
				break;
			}
			
			if ((args[i].length() == 2) && (args[i].charAt(0) == '-') && ("cspl".indexOf(args[i].charAt(1)) >= 0)) {
				arguments.put( args[i].charAt(1), args[++i] );
			} else {
				log(0, "invalid argument: " + args[i]);
			}
		}
		
		/*
		 * initialize
		 */

		// preload classes (if configured) to avoid surprises
		if (arguments.containsKey('l')) {
			String[] classes = (String[]) X2O.mapFromXML(new File(arguments.get('l')));
			for (String name : classes) {
				try {
					Class.forName(name);
				} catch (ClassNotFoundException e) { throw new RuntimeException(e); }
			}
			log(0, "Preloaded " + classes.length + " classes");
		}
		
		// configure security (if configured)
		if (arguments.containsKey('s')) {
			PermissionDesc[] permissionDescs = (PermissionDesc[]) X2O.mapFromXML(new File(arguments.get('s')));
			System.setSecurityManager(new sk.obvodor.rlcs.security.SecurityManager(permissionDescs));
		}
		
		ServerSocketChannel serverChannel;
		Scheduler.Cfg initialCfg = null;
		Integer tcpPort = null;
		
		if (arguments.containsKey('c')) { // initial config file
			initialCfg = (Scheduler.Cfg) X2O.mapFromXML(new File(arguments.get('c')));
		}
		
		String argTcpPort = arguments.get('p');
		if (argTcpPort != null) {
			try {
				tcpPort = new Integer(argTcpPort);
			} catch (NumberFormatException e) {
				log(0, "invalid TCP port: " + argTcpPort); // do not quit, just use default port
			}
			if ((tcpPort != null) && ((tcpPort < 0) || (tcpPort > 65535))) { 
				log(0, "invalid TCP port: " + tcpPort); // do not quit, just use default port
				tcpPort = null;
			}
		}
		
		log(0, "opening socket server channel");
		serverChannel = ServerSocketChannel.open(); // open socket server channel
		serverChannel.socket().setReuseAddress(true);
			// usually, when we bind to an address that was recently used by another TCP connection,
			// Java throws java.net.BindException: Address already in use
			// enabling this option prevents it
		InetSocketAddress address = new InetSocketAddress(tcpPort == null ? DEFAULT_PORT : tcpPort);
		log(0, "binding to " + address); 
		serverChannel.socket().bind(address); // bind to the given port

		log(0, "listening on port " + serverChannel.socket().getLocalPort()); // report locally chosen port
		
		final Scheduler scheduler = Scheduler.getInstance();
		scheduler.start(); // fire up the scheduler
		
		if (initialCfg != null) {
			scheduler.restart(initialCfg);
		}

		Runtime.getRuntime().addShutdownHook(new ShutdownHook(
			new Runnable() {
				public void run() {
					log(1, "shutdown hook");
					Main.getMainThread().interrupt();
					synchronized (clientThreads) { // TODO maybe not using synchronized helps?
						for (Thread thread : clientThreads) {
							thread.interrupt(); // interrupt current client handling (if any)
						}
					}
					scheduler.exit(); // interrupt current synchronous scheduler thread
					scheduler.quitAll(); // bring down all agents
				}
			}
		));
		
		Socket clientSocket = null; // TODO most likely, unnecessary in this scope
		
		try {
			while (true) {
				clientSocket = null;
			
				clientSocket = serverChannel.accept().socket(); // would throw ClosedByInterruptException if shutting down

				log(0, "accepted connection from " + clientSocket.getRemoteSocketAddress());
				
				// the rest is handled by a separate thread (in order to be able to accept several concurrent connections)
				
				final Socket fclient = clientSocket;
				final BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())) {
					@Override public void close() {}; // not closing, since socket output is still alive
				};

				final String command;
				
				clientSocket.setSoTimeout(3000);
				try {
					command = reader.readLine();
				} catch (SocketTimeoutException e) {
					log(0, "client timed out");
					clientSocket.close();
					continue;
				} catch (IOException e) {
					// a client that resets or drops its connection is dropped, the server goes on
					log(0, e, "failed to read command from client");
					clientSocket.close();
					continue;
				}
				clientSocket.setSoTimeout(0);
				
				if (command == null) {
					log(0, "unknown command, dropping connection");
					clientSocket.close();
					continue;
				}
				
				if (command.equals("GETCFG")) {
					
					log(0, "GETCFG command from client");
					
					startClientThread(
						new Runnable() {
							public void run() {
								sendConfig(fclient);
							}
						}
					);
				} else if (command.equals("PUTCFG")) {

					log(0, "PUTCFG command from client");

					startClientThread(
						new Runnable() {
							public void run() {
								receiveConfig(fclient, reader);
							}
						}
					);
				} else if (command.startsWith("READSPACE ")) {
					final String blockName = command.substring(10);
				
					log(0, "READSPACE command from client, block: " + blockName);
				
					startClientThread(
						new Runnable() {
							public void run() {
								sendValueFromSpace(fclient, blockName);
							}
						}
					);
				} else {
					log(0, "unknown command, dropping connection");
					clientSocket.close();
				}
			}
		} catch (ClosedByInterruptException e) {
			// no problem - either the shutdown hook brought us here, or, the Socket is already closed
			// (now we just need to make sure the socket is finally closed)
		} catch (InterruptedException e) {
			// no need to clean up anything - just shut down gently
		} finally {
			// close the client socket, if any
			if (clientSocket != null) {
				try { 
					clientSocket.close();
					log(0, "client socket closed");
				} catch (Exception e) {
					log(0, e, "failed to close client socket");
				}
			}
			// close the server socket
			try { 
				serverChannel.close();
				log(0, "socket server closed");
			} catch (Exception e) {
				log(0, e, "failed to close socket server");
			}
		}
	}
	
	private Collection<Thread> clientThreads = Collections.synchronizedSet(new HashSet<Thread>());
	
	private void startClientThread(Runnable runnable) throws InterruptedException {
		synchronized (clientThreads) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			// finished handlers are dropped, so the set holds only the running ones
			for (Iterator<Thread> it = clientThreads.iterator(); it.hasNext();)
				if (!it.next().isAlive())
					it.remove();
			Thread thread = new ClientHandler(runnable);
			thread.start();
			clientThreads.add(thread);
		}
	}
	
	private void sendConfig(Socket socket) {
		try {
			String xmlConfig = X2O.mapToXML(Scheduler.getInstance().getCurrentConfig());
			socket.getOutputStream().write(xmlConfig.getBytes()); // TODO sent in the platform default encoding
			socket.getOutputStream().flush();
		} catch (Exception e) {
			log(0, e, "failed to send configuration to client at " + socket.getRemoteSocketAddress());
		} finally {
			try {
				socket.close();
			} catch(IOException e) {
				log(0, e, "failed to close client socket");
			}
		}
	}
	
	private void receiveConfig(Socket socket, BufferedReader input) {
		BufferedWriter output = null;
		try {
			
			try { 
				output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())); 
			} catch (Exception e) {
				throw new Exception("failed to initialize socket output", e);
			}
			
			Scheduler.Cfg cfg = null;
			try {
				cfg = (Scheduler.Cfg) X2O.mapFromXML(input);
			} catch (Exception e) { throw new Exception("failed to receive/parse the config", e); }
			
			try {
				Scheduler.getInstance().restart(cfg);
			} catch (Exception e) { throw new Exception("failed to restart RLCS", e); }
		
			try {
				output.write("OK\n"); 
				output.flush();
			} catch (Exception e) { throw new Exception("failed to send ACK", e); }
			
		} catch (Exception e) {
			log(0, e, "failed to receive and launch new configuration from client at " + socket.getRemoteSocketAddress());
			if (output != null) {
				try {
					output.write("ERR\n");
					output.flush();
				} catch (IOException e1) {
					log(0, "failed to send NACK to client at " + socket.getRemoteSocketAddress());
				}
			}
		} finally {
			try {
				socket.close();
			} catch(IOException e) {
				log(0, e, "failed to close client socket");
			}
		}
	}
	
	private void sendValueFromSpace(Socket socket, String blockName) {
		try {
			try {
				String xmlBlockGroup = X2O.mapToXML(space.getBlock(blockName));
				socket.getOutputStream().write(xmlBlockGroup.getBytes()); // TODO sent in the platform default encoding
				socket.getOutputStream().flush();
			} catch (XException e) { 
				log(0, e, "failed to map value from space to XML");
				String errMsg = "error: " + e;
				socket.getOutputStream().write(errMsg.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (Exception e) {
			log(0, e, "failed to send value from space to client at " + socket.getRemoteSocketAddress());
		} finally {
			try {
				socket.close();
			} catch(IOException e) {
				log(0, e, "failed to close client socket");
			}
		}
	}
}
