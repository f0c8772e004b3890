/*
 * Builds a Request directly from a ServerCall whose header has already been read, and pulls the
 * entity off the call during construction.
 */
package cn.zenrevik.proto.impl;

import android.util.Log;

import cn.zenrevik.proto.Entity;
import cn.zenrevik.proto.Request;
import cn.zenrevik.proto.Response;
import cn.zenrevik.proto.ServerCall;

import java.io.IOException;

public class KuwoSyncRequest extends Request {

	private static final String TAG = "KuwoSyncRequest";
	private ServerCall serverCall = null;

	public KuwoSyncRequest(ServerCall serverCall) {
		super(serverCall.getAction(), null);
		this.serverCall = serverCall;

		updateEntity();
	}

	public Response getResponse() {
		return null;
	}

	private void updateEntity() {
		setContentLength(serverCall.getContentLength());

		Entity entity = null;
		try {
			// On IOException the entity is left null, and SyncResolver.handle answers a null
			// entity with -1.
			entity = serverCall.readRequestEntity();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		setEntity(entity);
	}
}
