/*
 * Serves one client connection on its own thread. It wraps the socket streams in buffers, builds a
 * call, request and response over them, and lets the server's resolver handle the request, writing
 * the response when the resolver's result calls for it. At the end the thread always unregisters
 * itself from the server, which clears it and completes the call.
 */
package cn.zenrevik.service;

import android.util.Log;

import cn.zenrevik.proto.Request;
import cn.zenrevik.proto.Response;
import cn.zenrevik.proto.ServerCall;
import cn.zenrevik.proto.impl.KuwoSyncRequest;
import cn.zenrevik.proto.impl.KuwoSyncResponse;
import cn.zenrevik.proto.impl.SyncServerCall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ThreadIOSocket extends Thread {

	private static final String TAG = "ThreadIOSocket";
	
	public Socket socket;
	
	private ServerCall call		= null;
	private Request request		= null;
	private Response response	= null;
	
	private SyncServer server;
	
	public ThreadIOSocket (SyncServer server, Socket s)
	{
		this.socket = s;
		this.server	= server;
	}
	
	public SyncServer getServer() {
		return this.server;
	}
	
	public void sendResponse(ServerCall call, Response response) throws IOException {
		call.writeResponse(response);
	}
	
	@Override
	public void run() {
		
		BufferedInputStream in = null; 
		BufferedOutputStream out = null;
		try {
			try {
				out = new BufferedOutputStream(socket.getOutputStream());
			}
			catch (IOException e) {
				Log.e(TAG, e.getMessage());
				// The return still runs the finally below, so the handler is removed.
				return;
			}
			
			try {
				in	= new BufferedInputStream(socket.getInputStream());
				if (socket.isConnected() && !socket.isClosed()) {
					// Kept in locals too, as clear() may empty the fields from another thread.
					ServerCall call		= this.call = new SyncServerCall(this.getServer(), 
							in, out, socket);
					Request request		= this.request = new KuwoSyncRequest(call);
					Response response	= this.response = new KuwoSyncResponse(call, request);
					Response.setCurrent(response);
					// -1 means an unknown command or I/O error and 1 a client exit, neither
					// writing a response; any other code, such as 0, sends it.
					switch (getServer().getResolver().handle(request, response)) {
					case -1:
						Log.w(TAG, "Unknown command or io error");
						break;
						
					case 1:
						Log.d(TAG, "Client normally exit");
						break;
						
					default:
						this.sendResponse(call, response);
						break;
					}
				}
				else {
					Log.w(TAG, "socket is half down at least");
				}
			}
			catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		finally {
			this.getServer().destroyClient(socket);
		}
	}
	
	/**
	 * May run from this thread or the server's; completing the call closes the socket.
	 */
	public void clear() {
		if (call != null) {
			call.complete();
			call = null;
		}
		request = null;
		response = null;
	}
}
