/*
 * Numeric command codes read from the request header and mapped to instances by Action.valueOf.
 */
package cn.zenrevik.proto;

public class OpCode {

	public static final int EXIT = 0;
	public static final int ECHO = 1;
	public static final int CHECK = 2;
	public static final int OPTION = 3;
	public static final int QUERY = 4;
	public static final int SYNC = 5;
}
