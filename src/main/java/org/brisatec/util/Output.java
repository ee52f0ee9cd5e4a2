package org.brisatec.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Bytes for a file: big-endian ints and strings in DataOutputStream.writeUTF form, which Input
 * reads back. Writing to memory cannot fail, so nothing here throws a checked exception.
 */
public class Output extends ByteArrayOutputStream {
	public void writeInt(int value) {
		write(value >>> 24);
		write(value >>> 16);
		write(value >>> 8);
		write(value);
	}

	public void writeString(String value) {
		try {
			new DataOutputStream(this).writeUTF(value);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public void write(byte[] data) {
		write(data, 0, data.length);
	}
}
