/*
 * Rebuilds a standard PNG from a compact stream and decodes it into the inherited image. inflate
 * writes the PNG signature, then IHDR, an optional PLTE with an optional tRNS, one IDAT and a
 * fixed IEND trailer. Only chunk lengths and chunk data come from the input. Each chunk's CRC is
 * computed here over its type and data using the static table, and the finished bytes go to
 * Image.createImage. The public constructors hand loading to ImageModel, while createBlankModel
 * and clone use the private constructor, which loads nothing.
 */
package com.ea.engine.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 压缩PNG模型
 */
public class CutePngModel extends ImageModel {

	public static final int HEADER = 0x43504E47;

	public static final int END = 0x43454E44;

	/** PNG签名 **/
	private static final byte[] PNG_SIGNATURE = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };

	/** IHDR类型 **/
	private static final byte[] IHDR_TYPE = new byte[] { 73, 72, 68, 82 };

	/** PLTE类型 **/
	private static final byte[] PLTE_TYPE = new byte[] { 80, 76, 84, 69 };

	/** tRNS类型 **/
	private static final byte[] TRNS_TYPE = new byte[] { 116, 82, 78, 83 };

	/** IDAT类型 **/
	private static final byte[] IDAT_TYPE = new byte[] { 73, 68, 65, 84 };

	/** IEND结尾 **/
	private static final byte[] IEND_TRAILER = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	/** CRC校验码表 **/
	private static final int[] CRC_TABLE = new int[256];

	// 初始化CRC校验码表
	static {
		// Fills the table-driven CRC-32 lookup that PNG chunk checksums use: each of the 256 byte
		// values goes through eight shift rounds, xoring in the polynomial whenever the low bit is
		// set.
		for (int i = 0; i < 256; i++) {
			int k = i;
			for (int j = 8; --j >= 0;) {
				if ((k & 1) != 0) {
					k = 0xedb88320 ^ (k >>> 1);
				}
				else {
					k >>>= 1;
				}
			}
			CRC_TABLE[i] = k;
		}
	}

	/**
	 * Loads nothing; createBlankModel and clone fill in what they need afterwards.
	 */
	private CutePngModel() {}

	public CutePngModel(String location) throws Exception {
		super(location);
	}

	public CutePngModel(byte[] bytes) throws Exception {
		super(bytes);
	}

	public CutePngModel(InputStream in) throws Exception {
		super(in);
	}

	public CutePngModel(DataInputStream in, boolean localised) throws Exception {
		super(in, localised);
	}

	public static CutePngModel createBlankModel(String id) {
		CutePngModel newOne = new CutePngModel();
		newOne.id = id;
		return newOne;
	}

	public int getHeader() {
		return HEADER;
	}

	public int getEnd() {
		return END;
	}

	/**
	 * 将压缩过的PNG解压缩
	 */
	protected final void inflate(DataInputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		// PNG签名
		out.write(PNG_SIGNATURE);

		// IHDR data is always 13 bytes in PNG, so the compact stream stores no length for it.
		int length = 13;
		// IHDR数据段
		out.writeInt(length);
		out.write(IHDR_TYPE);
		byte[] data = readBlock(in, length);
		out.write(data);
		// 计算CRC
		byte[] tmp = new byte[IHDR_TYPE.length + data.length];
		System.arraycopy(IHDR_TYPE, 0, tmp, 0, IHDR_TYPE.length);
		System.arraycopy(data, 0, tmp, IHDR_TYPE.length, data.length);
		// A PNG CRC covers the chunk type and data but not the length, so both are joined in tmp
		// before computing it.
		out.writeInt(computeCrc(tmp, 0, tmp.length));

		// 不一定存在的PLTE数据段
		int imageSize = in.readInt();
		// The int read after IHDR is either the PLTE length or the IDAT length. If in.available()
		// equals it, only IDAT data remains; otherwise a palette comes first. For example, with
		// 500 read and 500 bytes left, no PLTE is written. The test assumes available() reports
		// exactly the bytes left in the stream.
		if (in.available() != imageSize) {
			length = imageSize;
			out.writeInt(length);
			out.write(PLTE_TYPE);
			data = readBlock(in, length);
			out.write(data);
			// 计算CRC
			tmp = new byte[PLTE_TYPE.length + data.length];
			System.arraycopy(PLTE_TYPE, 0, tmp, 0, PLTE_TYPE.length);
			System.arraycopy(data, 0, tmp, PLTE_TYPE.length, data.length);
			out.writeInt(computeCrc(tmp, 0, tmp.length));

			// 不一定存在的tRNS数据段
			byte hasTrns = in.readByte();
			// Any flag value other than 1 means no tRNS chunk follows.
			if (hasTrns == 1) {
				length = in.readInt();
				out.writeInt(length);
				out.write(TRNS_TYPE);
				data = readBlock(in, length);
				out.write(data);
				// 计算CRC
				tmp = new byte[TRNS_TYPE.length + data.length];
				System.arraycopy(TRNS_TYPE, 0, tmp, 0, TRNS_TYPE.length);
				System.arraycopy(data, 0, tmp, TRNS_TYPE.length, data.length);
				out.writeInt(computeCrc(tmp, 0, tmp.length));
			}
			// When a palette section was present, the IDAT length follows it as a separate int.
			imageSize = in.readInt();
		}

		length = imageSize;
		// IDAT数据段
		out.writeInt(length);
		out.write(IDAT_TYPE);
		data = readBlock(in, length);
		out.write(data);
		// 计算CRC
		tmp = new byte[IDAT_TYPE.length + data.length];
		System.arraycopy(IDAT_TYPE, 0, tmp, 0, IDAT_TYPE.length);
		System.arraycopy(data, 0, tmp, IDAT_TYPE.length, data.length);
		out.writeInt(computeCrc(tmp, 0, tmp.length));

		// IEND结尾段
		out.write(IEND_TRAILER);

		out.close();
		buffer.close();
		// toByteArray still works after close, because closing a ByteArrayOutputStream has no
		// effect on its contents.
		byte[] pngBytes = buffer.toByteArray();
		image = Image.createImage(pngBytes, 0, pngBytes.length);
	}

	/**
	 * 读取指定长度的数据段
	 * @param in 输入流
	 * @param length 数据长度
	 * @return 数据
	 */
	private static byte[] readBlock(DataInputStream in, int length) throws IOException {
		// A negative length is refused before any buffer is sized from it; a length of zero
		// returns an empty array without reading.
		if (length < 0) {
			throw new IOException("invalid length " + length);
		}
		int chunkSize = Math.min(length, 4096);
		ByteArrayOutputStream block = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		// read may return fewer bytes than asked, so the loop runs until the full length is in.
		// For example, 10000 bytes arrive in reads of at most 4096, 4096 and 1808. End of stream
		// before that throws EOFException.
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			block.write(chunk, 0, n);
			remaining -= n;
		}
		return block.toByteArray();
	}

	/**
	 * 计算CRC校验码
	 * @param bytes 数据
	 * @param off 数据起始点
	 * @param len 数据长度
	 * @return CRC校验码
	 */
	private static final int computeCrc(byte[] bytes, int off, int len) {
		// Starts from all ones and inverts at the end, as the PNG CRC requires; off is advanced on
		// the local copy only.
		int crc = ~0;
		for (int i = len; --i >= 0;) {
			crc = CRC_TABLE[(crc ^ bytes[off++]) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc;
	}

	public int byteSize() {
		return 0;
	}

	/**
	 * A null argument gets a fresh empty instance, and ImageModel.clone then copies the image
	 * state into it.
	 */
	public AModel clone(AModel model, boolean reinit) {
		CutePngModel imageModel = (CutePngModel) model;
		if (imageModel == null) {
			imageModel = new CutePngModel();
		}
		super.clone(imageModel, reinit);
		return imageModel;
	}
}
