/*
 * Thin FilterOutputStream whose close only flushes, leaving the wrapped connection stream open.
 */
package cn.zenrevik.proto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class KeepAliveOutputStream extends FilterOutputStream {

	public KeepAliveOutputStream(OutputStream out) {
		super(out);
	}
	
	@Override
	public void close() throws IOException {
		flush();
	}
}
