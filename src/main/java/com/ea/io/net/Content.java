/*
 * Holds the payload of one protocol as a size-prefixed block, made either of raw bytes or, when
 * includeProtocol is set, of a count followed by sub-protocols. Writers fill oos, which is
 * buffered in memory, and doWrite sends the buffer size followed by its bytes. doRead parses the
 * same layout and exposes raw bytes through ois. createDis passes the written data through
 * serialize and then deserialize so that the same object can be read back.
 */
package com.ea.io.net;

import com.ea.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * <DL>
 * <DT><b>类说明: <i>协议中的数据</i></b></DT>
 * <DD>
 * <PRE><TT>
 * 根据实际需要，封装批量接受/发送数据的能力
 * </TT></PRE>
 * </DD>
 * </DL>
 */
public class Content {

	/**
	 * Size prefix taken from the last doRead; getRecvSize returns it.
	 */
	private int dataSize;

	private boolean includeProtocol;

	public DataInputStream ois;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public DataOutputStream oos = new DataOutputStream(buffer);

	// 内置子协议
	private Protocol[] subProtocols;

	public void doRead(DataInputStream dis) throws IOException {
		if (includeProtocol) {
			// In the sub-protocol layout this size is read but does not limit what follows; the
			// count comes next, and each Protocol reads its own fields.
			dataSize = dis.readInt(); // size
			int subLen = dis.readInt();
			// When subProtocols already exists, its length is used instead of subLen, and any null
			// slots are filled with new Protocol objects.
			if (null == subProtocols) {
				if (subLen < 0) {
					throw new IOException("invalid protocol count " + subLen);
				}
				Vector read = new Vector();
				for (int i = 0; i < subLen; ++i) {
					Protocol pro = new Protocol();
					pro.doRead(dis);
					read.addElement(pro);
				}
				subProtocols = new Protocol[read.size()];
				read.copyInto(subProtocols);
			} else {
				for (int i = 0, size = subProtocols.length; i < size; ++i) {
					if (subProtocols[i] == null)
						subProtocols[i] = new Protocol();
					subProtocols[i].doRead(dis);
				}
			}
		} else {
			dataSize = dis.readInt(); // size
			byte[] data = readBytes(dis, dataSize);
			ois = new DataInputStream(new ByteArrayInputStream(data));
			// Closing a stream over a ByteArrayInputStream does not stop later reads, so ois can
			// still be read.
			ois.close();
		}
	}

	/**
	 * Reads exactly len bytes in chunks of at most 8192 and throws EOFException at end of stream;
	 * for example, a len of 10000 is read as 8192 and then 1808.
	 */
	private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
		if (len < 0) {
			throw new IOException("invalid data size " + len);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0) {
			int n = dis.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void doWrite(DataOutputStream dos) throws IOException {
		// Sub-protocols are added to the buffer here, after anything already written to oos, as a
		// count followed by each protocol.
		if (includeProtocol && null != subProtocols) { // 含子协议数据
			oos.writeInt(subProtocols.length);
			for (int i = 0, size = subProtocols.length; i < size; ++i) {
				subProtocols[i].doWrite(oos);
			}
		}

		oos.close();
		// For example, writing three ints gives a 12-byte buffer, so the output is the int 12
		// followed by 12 bytes, and getSendSize returns 16.
		dos.writeInt(buffer.size());
		dos.write(buffer.toByteArray());
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			doWrite(dos);
		} finally {
			try {
				dos.close();
			} catch (IOException ignored) {
			}
		}
		return bos.toByteArray();
	}

	public void deserialize(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			doRead(dis);
		} finally {
			try {
				dis.close();
			} catch (IOException ignored) {
			}
		}
	}

	public Content merger(Protocol[] protocols) throws IOException {
		// Writes the same count-plus-protocols layout directly into oos, but does not set
		// includeProtocol.
		oos.writeInt(protocols.length);
		for (Protocol pro : protocols) {
			pro.doWrite(oos);
		}
		return this;
	}

	public int getSendSize() {
		int size = 4;
		size += buffer.size();
		return size;
	}

	public int getRecvSize() {
		return dataSize;
	}

	public void createDis() {
		try {
			// Reads the current buffer back into this object; an IOException is only logged.
			deserialize(serialize());
		} catch (IOException e) {
			Log.error("createDis", e);
		}
	}

	public void setIncludeProtocol(boolean include) {
		this.includeProtocol = include;
	}

	public void setSubProtocols(Protocol[] subProtocols) {
		this.subProtocols = subProtocols;
		// Also turns on includeProtocol, so both doWrite and doRead use the sub-protocol layout.
		this.includeProtocol = true;
	}

	public Protocol[] getSubProtocols() {
		return subProtocols;
	}

	public String toString() {
		return new StringBuffer("ct ").append(super.toString()).toString();
	}
}
