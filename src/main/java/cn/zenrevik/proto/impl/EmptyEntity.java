/*
 * Payload of requests that carry no body, such as EXIT and OPTION; it writes nothing.
 */
package cn.zenrevik.proto.impl;

import cn.zenrevik.proto.Entity;
import cn.zenrevik.proto.EntityType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class EmptyEntity extends Entity {

	public EmptyEntity() {
		super(EntityType.kNone);
		setSize(0);
	}

	@Override
	public Reader getReader() throws IOException {
		return null;
	}

	@Override
	public InputStream getStream() throws IOException {
		return null;
	}

	@Override
	public void write(OutputStream out) throws IOException {
	}
}
