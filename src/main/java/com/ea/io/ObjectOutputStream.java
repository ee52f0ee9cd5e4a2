/*
 * A DataOutputStream that either wraps a given stream or, through the no-argument constructor,
 * writes into an internal byte buffer. writeObject hands the stream to the object's doWrite; sIze
 * and toByteArray read the internal buffer, and sIze returns -1 when a stream was wrapped.
 */
package com.ea.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ObjectOutputStream extends DataOutputStream {

	private ByteArrayOutputStream byteBuffer;

	public ObjectOutputStream(OutputStream out) {
		super(out);
	}

	public ObjectOutputStream() {
		super(new ByteArrayOutputStream());
		byteBuffer = (ByteArrayOutputStream) out;
	}

	/**
	 * 对象写入流的方法
	 * 
	 * @param object
	 * @throws IOException
	 */
	public void writeObject(Serializable object) throws IOException {
		object.doWrite(this);
	}

	/**
	 * 取得byteBuffer的大小
	 */
	public int sIze() {
		if (null == byteBuffer) {
			return -1;
		}
		return byteBuffer.size();
	}

	/**
	 * 返回byte[]数组
	 * 
	 * @return
	 */
	public byte[] toByteArray() {
		return byteBuffer.toByteArray();
	}
}
