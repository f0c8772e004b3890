/*
 * Binds each protocol opcode to the entity types expected for its request and for its response, so
 * a parsed header can be turned into a shared Action instance. valueOf is the only lookup from a
 * raw opcode, and unknown codes fail at once.
 */
package cn.zenrevik.proto;

public class Action {

	public static final Action EXIT = new Action(OpCode.EXIT, EntityType.kNone, EntityType.kNone);
	public static final Action ECHO = new Action(OpCode.ECHO, EntityType.kText, EntityType.kText);
	public static final Action CHECK = new Action(OpCode.CHECK, EntityType.kText, EntityType.kBinary);
	public static final Action OPTION = new Action(OpCode.OPTION, EntityType.kNone, EntityType.kBinary);
	public static final Action QUERY = new Action(OpCode.QUERY, EntityType.kText, EntityType.kBinary);
	public static final Action SYNC = new Action(OpCode.SYNC, EntityType.kFile, EntityType.kText);

	int opCode;
	EntityType requestType;
	EntityType responseType;
	
	/**
	 * Package-private, so any instance beyond the six constants above can only come from code in
	 * this package.
	 */
	Action(int opCode, EntityType reqType, EntityType resType) {
		this.opCode = opCode;
		this.requestType = reqType;
		this.responseType = resType;
	}
	
	/**
	 * Returns the shared constant, never a new object; e.g. 4 yields QUERY, while 6 or -1 throws
	 * IllegalArgumentException, which RequestHeader.getAction passes on to its callers.
	 */
	public static Action valueOf(int op) {
		Action action;
		if (op == OpCode.EXIT) {
			action = Action.EXIT;
		} else if (op == OpCode.ECHO) {
			action = Action.ECHO;	
		} else if (op == OpCode.CHECK) {
			action = Action.CHECK;
		} else if (op == OpCode.OPTION) {
			action = Action.OPTION;
		} else if (op == OpCode.QUERY) {
			action = Action.QUERY;
		} else if (op == OpCode.SYNC) {
			action = Action.SYNC;
		} else {
			throw new IllegalArgumentException("invalid opcode " + op);
		}
		
		return action;
	}
	
	public int getOpCode() {
		return opCode;
	}
	
	public EntityType getRequestType() {
		return requestType;
	}
	
	public EntityType getResponseType() {
		return responseType;
	}
}
