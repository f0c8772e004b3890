/*
 * Text payload, encoded on demand in its character set, which is UTF-8 unless changed. The size is
 * kept as the encoded byte count and is recomputed whenever the charset changes, so it matches
 * what getStream and write produce.
 */
package cn.zenrevik.proto.impl;

import cn.zenrevik.proto.Entity;
import cn.zenrevik.proto.EntityType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class StringEntity extends Entity {

	/**
	 * A null charset means the platform default encoding.
	 */
	private String characterSet = "utf-8";
	private CharSequence text = null;

	public StringEntity(CharSequence text) {
		super(EntityType.kText);
		this.text = text;

		updateSize();
	}

	public String getText() {
		return this.text == null ? null : this.text.toString();
	}

	public String getCharacterSet() {
		return this.characterSet;
	}

	public void setCharacterSet(String charset) {
		this.characterSet = charset;

		updateSize();
	}

	/**
	 * E.g. "héllo" is 6 bytes in UTF-8. Null text or an unsupported charset gives -1
	 * (UNKNOWN_SIZE); empty text gives 0, which makes isAvailable false.
	 */
	protected void updateSize() {
		if (getText() != null) {
			try {
				if (getCharacterSet() != null) {
					setSize(getText().getBytes(this.characterSet).length);
				} else {
					setSize(getText().getBytes().length);
				}
			} catch (UnsupportedEncodingException e) {
				setSize(UNKNOWN_SIZE);
			}
		} else {
			setSize(UNKNOWN_SIZE);
		}
	}

	@Override
	public Reader getReader() throws IOException {
		return this.characterSet != null ? new InputStreamReader(getStream(), this.characterSet) : new InputStreamReader(getStream());
	}

	@Override
	public InputStream getStream() throws IOException {
		return getText() != null ? 
				(getCharacterSet() != null ? new ByteArrayInputStream(getText().getBytes(getCharacterSet())) : new ByteArrayInputStream(getText().getBytes())) : null;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// The writer is flushed but not closed, so out stays open for later writes.
		if (this.text != null) {
			OutputStreamWriter osw;
			if (getCharacterSet() != null) {
				osw = new OutputStreamWriter(out, getCharacterSet());
			} else {
				osw = new OutputStreamWriter(out);
			}

			osw.write(getText());
			osw.flush();
		}
	}
}
