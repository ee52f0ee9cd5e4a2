/*
 * Keeps a resource's body as raw bytes. init wraps the input as a DataInputStream, skips a marker
 * int before and after the body when debug is set, and passes the body stream to inflate. inflate
 * copies getDataLength bytes, and getInputStream hands out a new stream over the stored bytes.
 */
package com.ea.engine.model;

import java.io.DataInputStream;
import java.io.InputStream;

public class BinaryStreamModel extends AModel {

	/**
	 * Alternative header values not returned by getHeader here.
	 */
	public static final int HEADER_BINARYXML = 1113083212;
	public static final int HEADER_GZIPCSS = 1195594579;
	public static final int HEADER = 1112757325;
	public static final int END = 1111838276;
	
	private byte[] data;
	
	public BinaryStreamModel(){
		super();
	}
	
	public BinaryStreamModel(String name) throws Exception {
		super(name);
	}

	public BinaryStreamModel(byte[] resource) throws Exception {
		super(resource);
	}

	public BinaryStreamModel(InputStream is) throws Exception {
		super(is);
	}

	public BinaryStreamModel(DataInputStream dis, boolean debug)
			throws Exception {
		super(dis, debug);
	}

	public static BinaryStreamModel createBlankModel(String key) {
		BinaryStreamModel bsm=new BinaryStreamModel();
		bsm.id=key;
		return bsm;
	}

	public int getHeader() {
		return HEADER;
	}

	public int getEnd() {
		return END;
	}
	
	protected void init(InputStream is, boolean debug) throws Exception {
		// Records the load time in the inherited lastGetTime before reading.
		lastGetTime = System.currentTimeMillis();
		DataInputStream dis;
		if (is instanceof DataInputStream) {
			dis = (DataInputStream) is;
		} else {
			dis = new DataInputStream(is);
		}
		if (debug) {
			dis.readInt();
		}
		inflate(getDataStream(dis));
		if (debug) {
			dis.readInt();
		}

	}
	
	/**
	 * The buffer size comes from getDataLength(), and readFully fills it.
	 */
	protected final void inflate(DataInputStream dis) throws Exception {
		data=new byte[getDataLength()];
		dis.readFully(data);
	}
	
	/**
	 * Each call builds a new stream from createStream, so readers do not share a read position.
	 */
	public DataInputStream getInputStream(){
		return new DataInputStream(createStream(data));
	}
}
