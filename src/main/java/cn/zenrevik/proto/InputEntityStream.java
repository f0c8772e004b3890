/*
 * Wraps a shared input stream so that at most a given number of bytes can be read through it,
 * letting one entity's body be consumed without reading past its end. Closing this wrapper leaves
 * the wrapped stream open.
 */
package cn.zenrevik.proto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputEntityStream extends FilterInputStream {

	private volatile long availableSize;
	private volatile long markedAvailableSize;

	public InputEntityStream(InputStream in, long availableSize) {
		super(in);
		this.availableSize = availableSize;
		this.markedAvailableSize = -1L;
	}

	@Override
	public int available() throws IOException {
		// Reports no more than the bytes left within the limit.
		return Math.min((int) this.availableSize, super.available());
	}

	@Override
	public void close() throws IOException {}

	@Override
	public synchronized void mark(int readlimit) {
		if (this.markSupported()) {
			// Saves the remaining count so that reset can restore it along with the wrapped
			// stream's position.
			this.markedAvailableSize = this.availableSize;
		}
		super.mark(readlimit);
	}

	@Override
	public int read() throws IOException {
		int result = -1;
		// Once the limit reaches zero this reports end of stream without touching the wrapped
		// stream.
		if (this.availableSize > 0) {
			result = in.read();
			if (result != -1) {
				this.availableSize--;
			}
		}
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int result = -1;
		if (this.availableSize > 0) {
			// The request is clipped to the bytes left; e.g. with 10 left, a 4096-byte read asks
			// the wrapped stream for at most 10.
			result = in.read(b, off, Math.min(len, (int) this.availableSize));
			if (result > 0) {
				this.availableSize -= result;
			}
		}
		return result;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skips within the limit only, counting the skipped bytes off it.
		long result = in.skip(Math.min(n, this.availableSize));
		if (result > 0) {
			this.availableSize -= result;
		}
		return result;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (this.markSupported() && this.markedAvailableSize != -1) {
			this.availableSize = this.markedAvailableSize;
			this.markedAvailableSize = -1;
		}
		super.reset();
	}
}
