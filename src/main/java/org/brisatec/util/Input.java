package org.brisatec.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.brisatec.FileSystemException;

/**
 * Reads what Output wrote from a file's bytes; a short read is a FileSystemException.
 */
public class Input {
	private final DataInputStream in;

	public Input(byte[] data) {
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	public int readInt() throws FileSystemException {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	public String readString() throws FileSystemException {
		try {
			return in.readUTF();
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}
}
