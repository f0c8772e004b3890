/*
 * Stream helpers for the wire format. Numbers are big-endian (network order); the number readers
 * return -1 when the stream ends before the whole number has arrived.
 */
package cn.zenrevik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class IOUtils {

	/**
	 * Two bytes as an unsigned value, 0 to 65535.
	 */
	public static int readShort(InputStream in) throws IOException {
		int high = in.read();
		int low = in.read();
		if (high == -1 || low == -1) {
			return -1;
		}
		return (high << 8) | low;
	}

	public static int readInt(InputStream in) throws IOException {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b == -1) {
				return -1;
			}
			value = (value << 8) | b;
		}
		return value;
	}

	public static void writeInt(OutputStream out, int value) throws IOException {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	/**
	 * n bytes decoded as UTF-8; fewer only when the stream ends first.
	 */
	public static String readString(InputStream in, int n) throws IOException {
		return new String(readBytes(in, n), "utf-8");
	}

	/**
	 * n bytes; fewer only when the stream ends first.
	 */
	public static byte[] readBytes(InputStream in, int n) throws IOException {
		byte[] bytes = new byte[n];
		int pos = 0;
		while (pos < n) {
			int count = in.read(bytes, pos, n - pos);
			if (count == -1) {
				return Arrays.copyOf(bytes, pos);
			}
			pos += count;
		}
		return bytes;
	}

	/**
	 * Reads and drops whatever is left in the stream.
	 */
	public static void exhaust(InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		while (in.read(buffer) != -1) {
		}
	}
}
