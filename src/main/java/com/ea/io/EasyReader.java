/*
 * Decodes an entire InputStream into one String on first use, then serves it through readLine,
 * readAll and Reader.read from a shared position. The constructor maps utf8, unicode or iso8859_1,
 * in any letter case, to the codes 10, 20 and 0, and loadText chooses its decoding by that code.
 * All three read methods advance the same position, so they can be mixed, and once the text is
 * used up each reports end of input.
 */
package com.ea.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

/**
 * 封装解析编码的读取对象
 */
public class EasyReader extends Reader {

	private InputStream in;

	private int encoding;

	private int position = 0;

	public String str;

	public EasyReader(InputStream in, String enc)
			throws UnsupportedEncodingException {
		this.in = in;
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

	public String readLine() throws IOException {
		if (null == this.str) {
			loadText();
		}
		if (position >= str.length()) {
			return null;
		}

		// A \r before the \n is dropped, so \r\n and \n lines read the same; text after the last
		// \n comes back as a final line.
		int end = this.str.indexOf('\n', this.position);
		if (end == -1) {
			int start = this.position;
			this.position = this.str.length();
			return this.str.substring(start);
		}

		String line = this.str.substring(this.position, end);
		this.position = end + 1;
		if (line.endsWith("\r")) {
			return line.substring(0, line.length() - 1);
		}
		return line;
	}

	public String readAll() throws IOException {
		if (null == this.str) {
			loadText();
		}
		// Returns null rather than an empty string when nothing is left.
		if (this.position >= this.str.length()) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = readLine()) != null) {
			// Every line gets a \n, so the text a\r\nb comes back as a\nb\n.
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/**
	 * 从已加载的文本中读取字符
	 * 
	 * @return 实际读取的字符数
	 */
	public int read(char[] cbuf, int off, int len) throws IOException {
		// The whole stream is decoded on the first read call. Returns -1 once the text is
		// used up.
		if (null == str) {
			loadText();
		}
		// A len of 0 returns 0 even at the end of the text.
		if (len > 0 && this.position >= this.str.length()) {
			return -1;
		}
		if (len > this.str.length() - this.position) {
			len = this.str.length() - this.position;
		}
		this.str.getChars(this.position, this.position + len, cbuf, off);
		this.position += len;
		return len;
	}

	/**
	 * 关闭输入流
	 */
	public void close() throws IOException {
		in.close();
	}

	// ------------------------------ private method ---------------------
	/**
	 * 根据编码读取文本数据，不同的编码，解析BOM的方式不一样。
	 * 
	 * @throws IOException
	 */
	private void loadText() throws IOException {
		byte[] tmpBuf = new byte[4096];

		// 读取文本数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 预留两个字节，UTF-8时用于写入readUTF所需的长度
		for (int i = 0; i < 2; i++) {
			out.write(0);
		}
		int count = in.read(tmpBuf);
		while (count > 0) {
			out.write(tmpBuf, 0, count);
			count = in.read(tmpBuf);
		}
		out.close();
		byte b[] = out.toByteArray();
		switch (encoding) {
		case 10: {
			// 写入长度后用readUTF解码，并去掉开头的BOM
			int len = (b.length - 2);
			// Example: 300 decoded bytes give prefix bytes 0x01 and 0x2C, the unsigned 16-bit
			// count that readUTF reads first.
			b[0] = (byte) ((len >> 8) & 0xFF);
			b[1] = (byte) len;
			ByteArrayInputStream bin = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bin);
			try {
				str = dis.readUTF();
			} catch (UTFDataFormatException e) {
				// Standard UTF-8 with four-byte sequences, which readUTF rejects
				str = new String(b, 2, b.length - 2, "UTF-8");
			}
			dis.close();
			if (str.length() > 0 && '\ufeff' == str.charAt(0)) {
				str = str.substring(1);
			}
			break;
		}
		case 20: {
			// FE FF为大端BOM，FF FE为小端BOM，无BOM时按大端读取
			if (b.length < 4) {
				str = "";
				break;
			}
			StringBuffer text = new StringBuffer();
			// Fewer than two bytes of text give empty text; an odd trailing byte is ignored.
			int off = 2, highByteOffset, lowByteOffset, c = (b[off] << 8) & 0xFF00
					| (b[off + 1]) & 0xFF;
			// Example: the bytes FF FE give c 0xFFFE, so the rest is read low byte first; without
			// a BOM, c is already the first character.
			switch (c) {
			case '\ufeff':
				highByteOffset = 0;
				lowByteOffset = 1;
				break;
			case '\ufffe':
				highByteOffset = 1;
				lowByteOffset = 0;
				break;
			default:
				highByteOffset = 0;
				lowByteOffset = 1;
				text.append((char) c);
				break;
			}
			for (int i = off + 2; i + 1 < b.length; i += 2) {
				text.append((char) ((b[i + highByteOffset] << 8) & 0xFF00 | (b[i + lowByteOffset])
						& 0xFF));
			}
			str = text.toString();
			break;
		}
		case 0: {
			// Skips the two reserved prefix bytes.
			str = new String(b, 2, b.length - 2, "ISO8859_1");
			break;
		}
		default:
			break;
		}
	}
}
