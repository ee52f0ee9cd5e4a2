/*
 * Collects written characters in buffer and encodes them to o only on flush, using the code the
 * constructor chose from the encoding name. Each flush writes the buffered text once and empties
 * the buffer; close only flushes, leaving o itself neither flushed nor closed.
 */
package com.ea.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * 封装解析编码的写对象 .
 */

public class EasyWriter extends Writer {

	private OutputStream o;

	private int encoding;

	private StringBuffer buffer = new StringBuffer();

	public EasyWriter(OutputStream out, String enc)
			throws UnsupportedEncodingException {
		o = out;
		String encoding = enc.toLowerCase();
		if ("utf8".equals(encoding)) {
			this.encoding = 10;
		} else if ("unicode".equals(encoding)) {
			this.encoding = 20;
		} else if ("iso8859_1".equals(encoding)) {
			this.encoding = 0;
		} else {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		buffer.append(cbuf, off, len);
	}

	public void flush() throws IOException {
		switch (encoding) {
		case 10: {
			// writeUTF会在前面写入两个字节的长度，输出时跳过
			ByteArrayOutputStream bou = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bou);
			// writeUTF encodes as modified UTF-8 and throws UTFDataFormatException when the
			// encoded text exceeds 65535 bytes.
			d.writeUTF(buffer.toString());
			bou.close();
			byte b[] = bou.toByteArray();
			o.write(b, 2, b.length - 2);
			break;
		}
		case 20: {
			// 按大端顺序写出，不写BOM
			char[] c = buffer.toString().toCharArray();
			int len = c.length;
			for (int i = 0; i < len; i++) {
				o.write(c[i] >>> 8);
				// OutputStream.write(int) keeps only the low 8 bits, so this writes the low byte
				// after the high byte.
				o.write(c[i]);
			}
			break;
		}
		case 0: {
			o.write(buffer.toString().getBytes("ISO8859_1"));
			break;
		}
		default:
			break;
		}
		buffer.setLength(0);
	}

	public void close() throws IOException {
		flush();
	}
}
