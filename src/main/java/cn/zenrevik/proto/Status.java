/*
 * Status codes sent as the first byte of every response head.
 */
package cn.zenrevik.proto;

public class Status {
	
	public static final int OKAY = 0;
	public static final int FAIL = 128;
}
