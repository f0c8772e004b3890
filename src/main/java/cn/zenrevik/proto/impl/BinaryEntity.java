/*
 * Payload backed by a fixed byte array. Its size is never set, so it stays UNKNOWN_SIZE, and it
 * offers no Reader.
 */
package cn.zenrevik.proto.impl;

import cn.zenrevik.proto.Entity;
import cn.zenrevik.proto.EntityType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class BinaryEntity extends Entity {

	private byte[] bytes = null;
	
	public BinaryEntity(byte[] bytes) {
		super(EntityType.kBinary);
		this.bytes = bytes;
	}
	
	/**
	 * Takes a snapshot of the bytes written so far; later writes to out do not reach this entity.
	 */
	public BinaryEntity(ByteArrayOutputStream out) {
		this(out.toByteArray());
	}
	
	@Override
	public Reader getReader() throws IOException {
		return null;
	}

	@Override
	public InputStream getStream() throws IOException {
		return bytes != null ? new ByteArrayInputStream(bytes) : null;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// A null or empty array writes nothing and skips the flush.
		if (bytes != null && bytes.length > 0) {
			out.write(bytes);
			out.flush();
		}
	}
}
