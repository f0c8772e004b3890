package cn.zenrevik.proto;

/**
 * Handler that fills a Response for a Request and returns an int result code.
 */
public interface Resolver {

	public int handle(Request request, Response response);
}
