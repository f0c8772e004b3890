/*
 * Incoming command carrying its Action, its declared content length and its entity.
 */
package cn.zenrevik.proto;

public abstract class Request extends Message{

	private Action action = null;
	/**
	 * Stays -1 until a subclass copies the header size in.
	 */
	private long contentLength = -1L;
	
	public Request(Action action, Entity entity) {
		super(entity);
		setAction(action);
	}
	
	/**
	 * Goes through this thread's current Response; returns null when no Response was set with
	 * Response.setCurrent on this thread.
	 */
	public static Request getCurrent() {
		return Response.getCurrent() == null ? null : Response.getCurrent().getRequest();
	}
	
	public Action getAction() {
		return this.action;
	}
	
	public long getContentLength() {
		return this.contentLength;
	}
	
	public void setAction(Action action) {
		this.action = action;
	}
	
	public void setContentLength(long length) {
		this.contentLength = length;
	}
}
