/*
 * Pins the byte-level rules the service relies on: unsigned big-endian numbers with -1 on a short
 * stream, refusal of an unknown opcode, body streams that stop at their declared length and leave
 * the connection usable, and FileEntity's parsing and copy.
 */
package cn.zenrevik.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.zenrevik.proto.impl.FileEntity;
import cn.zenrevik.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The wire format's rules: IOUtils' numbers, the entity streams and FileEntity's parsing. */
public class WireFormatTest {

	/**
	 * Takes ints so bytes above 0x7F can be given as plain literals.
	 */
	private static InputStream bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return new ByteArrayInputStream(b);
	}

	@Test
	public void numbersAreBigEndianAndMinusOneAtTheEnd() throws Exception {
		// 0xFF and 0xFE come back as 65534, not a negative short, because InputStream.read gives 0
		// to 255.
		assertEquals(0xFFFE, IOUtils.readShort(bytes(0xFF, 0xFE)));
		assertEquals(0x01020384, IOUtils.readInt(bytes(0x01, 0x02, 0x03, 0x84)));
		assertEquals(-1, IOUtils.readShort(bytes(0x01)));
		assertEquals(-1, IOUtils.readInt(bytes(0x01, 0x02, 0x03)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The top byte 0x80 is written too: write keeps only the low eight bits of each shifted
		// value.
		IOUtils.writeInt(out, 0x80010203);
		assertArrayEquals(new byte[] {(byte) 0x80, 1, 2, 3}, out.toByteArray());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownOpcodeIsRefused() {
		Action.valueOf(6);
	}

	@Test
	public void entityStreamsKeepToTheirLimitAndLeaveTheConnectionOpen() throws Exception {
		// é takes two bytes in UTF-8, so the six-byte limit ends right after "héllo" even though
		// 100 bytes are asked for.
		InputStream shared = new ByteArrayInputStream("héllo world".getBytes("utf-8"));
		InputEntityStream entity = new InputEntityStream(shared, 6);
		assertEquals("héllo", IOUtils.readString(entity, 100));
		assertEquals(-1, entity.read());
		IOUtils.exhaust(entity);
		assertEquals(' ', shared.read());
		assertEquals("world", IOUtils.readString(shared, 5));

		// skipping the rest of a body stops at its end and counts off the skipped bytes
		shared = new ByteArrayInputStream("héllo world".getBytes("utf-8"));
		entity = new InputEntityStream(shared, 6);
		assertEquals('h', entity.read());
		// After 'h', five of the six bytes remain, so skip(100) reports 5.
		assertEquals(5, entity.skip(100));
		assertEquals(-1, entity.read());
		assertEquals(' ', shared.read());

		// closing a reply's stream leaves the connection's stream open for more
		File file = File.createTempFile("reply", null);
		file.deleteOnExit();
		// A file stream rather than a ByteArrayOutputStream, whose close has no effect, so a write
		// after a real close would throw here.
		OutputStream connection = new FileOutputStream(file);
		OutputStream reply = new KeepAliveOutputStream(connection);
		reply.write(1);
		reply.close();
		connection.write(2);
		connection.close();
		assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(file.toPath()));
	}

	/** A SYNC request body: name length, name, folder flag, then the file's bytes. */
	public static byte[] fileBody(String name, int flag, byte[] content) throws Exception {
		byte[] nameBytes = name.getBytes("utf-8");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Two-byte big-endian name length, high byte then low byte, the order IOUtils.readShort
		// expects.
		body.write(nameBytes.length >> 8);
		body.write(nameBytes.length);
		body.write(nameBytes);
		body.write(flag);
		body.write(content);
		return body.toByteArray();
	}

	@Test
	public void fileEntityReadsHeaderAndCopiesBody() throws Exception {
		byte[] content = new byte[5000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 7);
		}
		// 歌 is three UTF-8 bytes, so the name length field holds 7.
		byte[] body = fileBody("歌.mp3", 1, content);
		// One extra zero byte follows the body; reading it back at the end shows the entity took
		// no more than its limit.
		ByteArrayInputStream shared = new ByteArrayInputStream(Arrays.copyOf(body, body.length + 1));
		FileEntity entity = new FileEntity(new InputEntityStream(shared, body.length), body.length);
		assertEquals("歌.mp3", entity.getFileName());
		assertEquals(1, entity.getDirFlag());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.write(out);
		assertArrayEquals(content, out.toByteArray());
		assertEquals(0, shared.read());

		// the declared size promises more than the stream holds: the copy stops at its end
		byte[] shortBody = fileBody("a.mp3", 0, Arrays.copyOf(content, 100));
		// No InputEntityStream here, so only the plain stream's end stops the copy at 100 bytes.
		entity = new FileEntity(new ByteArrayInputStream(shortBody), shortBody.length + 5000);
		out.reset();
		entity.write(out);
		assertArrayEquals(Arrays.copyOf(content, 100), out.toByteArray());
	}
}
