/*
 * Runs as a thread that listens on one port and hands each accepted connection to its own
 * ThreadIOSocket, tracked in a map keyed by socket. run() first opens the listening socket; if
 * that fails the state stays kInitialized and the thread ends. The accept loop lasts while
 * SyncService.mainThreadFlag is set. Handlers remove themselves through destroyClient when done.
 * shutdown() clears all handlers, closes the listening socket and drops the state back to
 * kInitialized.
 */
package cn.zenrevik.service;

import android.util.Log;

import cn.zenrevik.proto.Resolver;
import cn.zenrevik.proto.impl.SyncResolver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SyncServer extends Thread {

	private static final String TAG = "SyncServer";
	
	private ServerState state = ServerState.kNone;
	
	private ServerSocket svrSocket = null;
	
	private SyncContext context = null;
	
	private Resolver resolver = null;
	
	private Map<Socket, ThreadIOSocket> clients = new HashMap<Socket, ThreadIOSocket>();
	
	private int serverPort;
	
	public SyncServer(SyncContext ctx, int port) {
		this.context = ctx;
		this.state = ServerState.kInitialized;
		
		this.serverPort = port;
	}
	
	public SyncContext getContext() {
		return this.context;
	}
	
	public void init() {
		this.svrSocket 	= null;
		this.resolver	= null;
		try {
			svrSocket	= new ServerSocket(this.serverPort);
			resolver	= new SyncResolver(context);
			Log.i(TAG, "server is listenning...");
			this.setSvrState(ServerState.kReady);
		}
		catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public Resolver getResolver() {
		return this.resolver;
	}
	
	public boolean isReady() {
		// Compares by ordinal, so kSynchronizing also counts as ready.
		return (this.getSvrState().compareTo(ServerState.kReady) >= 0);
	}
	
	public synchronized void setSvrState(ServerState s) {
		this.state = s;
	}
	
	public synchronized ServerState getSvrState() {
		return this.state;
	}
	
	@Override
	public void run() {
		this.init();
		if (this.isReady()) {
			
			while (SyncService.mainThreadFlag) {
				try {
					// Blocks until a client connects; an I/O error here is logged and the loop
					// goes round again while the flag holds.
					Socket client = svrSocket.accept();
					Log.i(TAG, "a client (" + client.getPort() + ") connected");
					ThreadIOSocket ioHandler = createClient(client);
					ioHandler.start();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	public ThreadIOSocket createClient(Socket socket) {
		ThreadIOSocket handler = new ThreadIOSocket(this, socket);
		synchronized (clients) {
			clients.put(socket, handler);
			return handler;
		}
	}
	
	public void destroyClient(Socket socket) {
		// After destroyAllClients the map is gone, and its handlers were cleared there.
		Map<Socket, ThreadIOSocket> clients = this.clients;
		if (clients == null) {
			return;
		}
		synchronized (clients) {
			// Sockets absent from the map, such as ones already removed, are skipped, so a second
			// call for the same socket does nothing.
			ThreadIOSocket handler = clients.get(socket);
			if (handler != null) {
				Log.i(TAG, "a client (" + socket.getPort() + ") disconnected");
				handler.clear();
				clients.remove(socket);
			}
		}
	}
	
	public void destroyAllClients() {
		synchronized(clients) {
			
			Set<Socket> keysSet = clients.keySet();
			for (Iterator<Socket> it = keysSet.iterator(); it.hasNext();) {
				Socket socket = it.next();
				ThreadIOSocket handler = clients.get(socket);
				if (handler != null) {
					try {
						// Waits at most 10 ms per handler; an interrupt is ignored and the handler
						// is cleared anyway.
						handler.join(10);
					}
					catch (InterruptedException e) {
					}
					handler.clear();
					// remove through the iterator so the loop can go on
					it.remove();
				}
			}
			clients.clear();
			// With the field null, later destroyClient calls return at once.
			clients = null;
		}
	}
	
	public void shutdown() {
		try {
			destroyAllClients();
			if (svrSocket != null) {
				svrSocket.close();
			}
			svrSocket = null;
			// Back to kInitialized, so isReady reports false.
			this.setSvrState(ServerState.kInitialized);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void destroy() {
		super.destroy();
	}
}
