/*
 * Header fields filled by ServerCall.readRequestHead: the raw opcode and the body size.
 */
package cn.zenrevik.proto;

public class RequestHeader {

	private int opCode;
	private long size;
	
	/**
	 * Resolved on every call, so an unknown opcode throws here rather than in setOpCode.
	 */
	public Action getAction() {
		return Action.valueOf(this.opCode);
	}
	
	public void setOpCode(int opCode) {
		this.opCode = opCode;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
}
