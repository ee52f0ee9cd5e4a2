package com.ea.util;

import java.io.IOException;

/**
 * Decryption of resource bodies whose mode0 has the encrypted bit (AModel.getDataStream). The
 * project ships no encrypted resource and its cipher is not part of this client, so such data is
 * refused: the model loader catches and logs the exception, and the resource stays unloaded.
 */
public class Encoder {
	public static byte[] encry(byte[] data, byte[] key, int offset) throws IOException {
		throw new IOException("encrypted resource not supported (" + data.length + " bytes)");
	}
}
