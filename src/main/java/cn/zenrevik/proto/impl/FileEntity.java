/*
 * Reads a file entry's header from the request stream, then copies the rest of the entry from that
 * stream to an output. The header is a name length, the name bytes and one dir-flag byte. After
 * the constructor the stream is positioned at the file contents, which write streams out.
 */
package cn.zenrevik.proto.impl;

import cn.zenrevik.proto.Entity;
import cn.zenrevik.proto.EntityType;
import cn.zenrevik.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class FileEntity extends Entity {
	
	/**
	 * Fixed header bytes that write subtracts from the entry size, together with the name length.
	 */
	public static final int FILE_NAME_LEAST_LEN = 2;
	public static final int DIR_FLAG_LEN = 1;

	private int fileNameBytes = 0;
	private String fileName = null;
	private InputStream binaryStream = null;
	private int dirFlag = 0;

	/**
	 * Unavailable until the stream constructor has parsed the header.
	 */
	protected FileEntity() {
		super(EntityType.kFile);
		this.setAvailable(false);
	}

	public FileEntity(InputStream inputEntityStream, int entrySize) throws IOException {
		this();
		this.fileNameBytes = IOUtils.readShort(inputEntityStream);
		this.fileName = IOUtils.readString(inputEntityStream, this.fileNameBytes);
		this.dirFlag = inputEntityStream.read();
		this.binaryStream = inputEntityStream;
		this.setSize(entrySize);
		this.setAvailable(true);
	}

	@Override
	public Reader getReader() throws IOException {
		return null;
	}

	@Override
	public InputStream getStream() throws IOException {
		return binaryStream;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// Only a missing stream on an entity still marked available counts as an error.
		if (getStream() == null && isAvailable()) {
			throw new IOException("file stream not available");
		}
		// The body length is the entry size minus the header; e.g. size 1003 with a 10-byte name
		// gives 1003 - 2 - 1 - 10 = 990 bytes in one buffer, and size 5000 gives 4987, sent as
		// 4096 and then 891.
		int leftBytes = (int) getSize() - FILE_NAME_LEAST_LEN - DIR_FLAG_LEN - fileNameBytes;
		int pos = 0, recvBytes = 0;
		int bufLen = Math.min(4096, leftBytes);
		byte[] buffer = new byte[bufLen];
		while (leftBytes > 0) {
			// Fills the buffer until it is full or read returns 0 or -1.
			while (pos < bufLen) {
				recvBytes = binaryStream.read(buffer, pos, bufLen - pos);
				if (recvBytes > 0) {
					pos += recvBytes;
				} else {
					break;
				}
			}
			if (pos > 0) {
				out.write(buffer, 0, pos);
				out.flush();
				leftBytes -= pos;
				pos = 0;
			}
			// End of stream stops copying even if fewer bytes than expected arrived.
			if (recvBytes == -1) {
				break;
			}
			bufLen = Math.min(leftBytes, buffer.length);
		}
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public int getDirFlag() {
		return this.dirFlag;
	}
}
