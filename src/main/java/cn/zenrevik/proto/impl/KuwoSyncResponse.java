/*
 * Response that also carries the ServerCall it was created for, exposed through getServerCall.
 */
package cn.zenrevik.proto.impl;

import cn.zenrevik.proto.Request;
import cn.zenrevik.proto.Response;
import cn.zenrevik.proto.ServerCall;

public class KuwoSyncResponse extends Response {

	private ServerCall serverCall = null;

	public KuwoSyncResponse(ServerCall call, Request request) {
		super(request);
		this.serverCall = call;
	}

	public ServerCall getServerCall() {
		return this.serverCall;
	}
}
