/*
 * Turns one accepted socket connection into a server call. The constructor reads the request head
 * at once from the buffered input. The request body is read through a stream capped at the content
 * length, and the response body goes out through a keep-alive wrapper over the buffered output.
 * Both body streams are made on first use and reused afterwards. complete() ends the exchange: it
 * flushes, half-closes output, drains any unread body and closes the socket.
 */
package cn.zenrevik.proto.impl;

import android.util.Log;

import cn.zenrevik.proto.Entity;
import cn.zenrevik.proto.EntityType;
import cn.zenrevik.proto.InputEntityStream;
import cn.zenrevik.proto.KeepAliveOutputStream;
import cn.zenrevik.proto.Response;
import cn.zenrevik.proto.ServerCall;
import cn.zenrevik.service.SyncServer;
import cn.zenrevik.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SyncServerCall extends ServerCall {

	private static final String TAG = "SyncServerCall";

	private final InputStream requestStream;
	
	private final OutputStream responseStream;
	
	private final Socket socket;
	
	private volatile InputStream requestEntityStream = null;
	
	private volatile OutputStream responseEntityStream = null;
	
	public SyncServerCall (SyncServer server, InputStream requestStream,
			OutputStream responseStream, Socket socket) throws IOException {
		
		this.requestStream = requestStream;
		this.responseStream = responseStream;
		this.socket = socket;
		// The head is consumed at construction, so the shared input stream is left positioned at
		// the body.
		this.readRequestHead(this.getRequestHeadStream());
	}
	
	@Override
	public InputStream getRequestEntityStream(long length) {
		if (this.requestEntityStream == null) {
			this.requestEntityStream = new InputEntityStream(getRequestStream(), length);
		}
		return requestEntityStream;
	}

	public InputStream getRequestStream() {
		return this.requestStream;
	}
	
	private OutputStream getResponseStream() {
		return this.responseStream;
	}
	
	@Override
	public InputStream getRequestHeadStream() {
		return getRequestStream();
	}

	@Override
	public OutputStream getResponseEntityStream() {
		if (this.responseEntityStream == null) {
			this.responseEntityStream = new KeepAliveOutputStream(getResponseStream());
		}
		return this.responseEntityStream;
	}

	@Override
	public void writeResponseHead(Response response) throws IOException {
		writeResponseHead(response, this.getResponseStream());
	}

	@Override
	public void complete() {
		super.complete();
		
		try {
			if (!this.socket.isClosed()) {
				this.socket.getOutputStream().flush();
				this.socket.shutdownOutput();
				
				// Reading out the rest of the body leaves the input drained before it is shut
				// down; if no body stream exists yet, one is made here with the content length.
				IOUtils.exhaust(getRequestEntityStream(getContentLength()));
				this.socket.shutdownInput();
			}
		}
		catch (IOException e) {
			Log.w(TAG, "Unable to shutdown server socket", e);
		}
		// Runs even when the shutdown above failed, so the socket is still closed.
		try {
			if (!this.socket.isClosed())
				this.socket.close();
		}
		catch (IOException e) {
			Log.w(TAG, "Unable to close server socket", e);
		}
	}
	
	@Override
	public Entity readRequestEntity() throws IOException {
		
		Entity entity = null;
		InputStream in = getRequestEntityStream(getContentLength());
		// A negative content length yields null rather than an entity; for the readers below the
		// length is narrowed to int.
		if (in != null && getContentLength() >= 0) {
			EntityType type = getAction().getRequestType();
			if (type.equals(EntityType.kNone)) {
				entity = new EmptyEntity();
			}
			else if (type.equals(EntityType.kText)) {
				entity = new StringEntity(IOUtils.readString(in, (int)getContentLength()));
			}
			else if (type.equals(EntityType.kFile)) {
				entity = new FileEntity(in, (int)getContentLength());
			}
			else {
				entity = new BinaryEntity(IOUtils.readBytes(in, (int)getContentLength()));
			}
		}
		
		return entity;
	}
}
