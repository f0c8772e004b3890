/*
 * Reply to one Request, holding a status and an entity; a per-thread current instance lets
 * Request.getCurrent find the request being answered.
 */
package cn.zenrevik.proto;

public class Response extends Message {

	/**
	 * Each thread sees only the Response it set itself.
	 */
	private static ThreadLocal<Response> CURRENT = new ThreadLocal<Response>();

	private int status = Status.OKAY;
	private final Request request;
	
	public static Response getCurrent() {
		return CURRENT.get();
	}
	
	public static void setCurrent(Response response) {
		CURRENT.set(response);
	}
	
	public Response(Request request) {
		super(null);
		this.request = request;
		this.status = Status.OKAY;
	}
	
	public Request getRequest() {
		return this.request;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
}
