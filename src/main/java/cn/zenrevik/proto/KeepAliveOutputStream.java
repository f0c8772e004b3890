/*
 * Thin FilterOutputStream whose close delegates to FilterOutputStream.close, which flushes and
 * then closes the wrapped stream.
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
		super.close();
	}
}
