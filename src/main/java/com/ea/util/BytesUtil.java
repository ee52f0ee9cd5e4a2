package com.ea.util;

public class BytesUtil {

	public BytesUtil() {

	}

	/**
	 * Int 值转成byte[]（高位在前）
	 * 
	 * @param value int 值
	 * @return byte[] 4 个字节的 byte[]
	 */
	public static byte[] intToBytes(int value) {
		// Big-endian: 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}. The byte cast drops the high
		// bits, so >>> and >> give the same result here.
		byte[] src = new byte[4];
        src[0] = (byte) (value >>> 24);
        src[1] = (byte) (value >> 16);
        src[2] = (byte) (value >> 8);
        src[3] = (byte) (value);
        return src;
	}

	/**
	 * byte[] 转成int
	 * 
	 * @param bytes byte[]
	 * @return int 值
	 */
	public static int bytesToInt(byte[] bytes) {
		return bytesToInt(bytes, 0);
	}

	/**
	 * byte[] 从指定位置起的 4 个字节转成int（高位在前）
	 * 
	 * @param bytes  byte[]
	 * @param offset 起始位置
	 * @return int 值
	 */
	public static int bytesToInt(byte[] bytes, int offset) {
		// Masking with 0xff stops sign extension of negative bytes. For example, {0x00, 0x00,
		// 0x01, 0xFF} gives 511. Four bytes must exist from the offset, or an
		// ArrayIndexOutOfBoundsException is thrown.
		return ((bytes[offset] & 0xff) << 24)
				+ ((bytes[offset + 1] & 0xff) << 16)
				+ ((bytes[offset + 2] & 0xff) << 8)
				+ (bytes[offset + 3] & 0xff);
	}

	/**
	 * 合并一个byte到byte[]
	 * 
	 * @param source byte[] 目标byte
	 * @param value  byte
	 * @return byte[] 合并后的byte[]
	 */
	public static byte[] appendBytes(byte[] source, int value) {
		byte[] ret = new byte[1];
		ret[0] = (byte) (value);
		return appendBytes(source, ret);
	}

	/**
	 * 合并byte[]
	 * 
	 * @param source byte[] 目标byte[]
	 * @param value  byte[] 源byte[]
	 * @return byte[] 合并后的byte[]
	 */
	public static byte[] appendBytes(byte[] source, byte[] value) {
		byte[] ret = null;
		// If one argument is null, the other array itself is returned, not a copy. If both are
		// null, the result is null.
		if (source == null) {
			ret = value;
		}

		if (value == null) {
			ret = source;
		}

		if (source != null && value != null) {
			ret = new byte[source.length + value.length];
			System.arraycopy(source, 0, ret, 0, source.length);
			System.arraycopy(value, 0, ret, source.length, value.length);
		}

		return ret;
	}

	/**
	 * 获得一个子byte[]
	 * 
	 * @param source byte[]
	 * @param pos    starte pos
	 * @param len    length of bytes
	 * @return byte[] sub bytes
	 */
	public static byte[] subBytes(byte[] source, int pos, int len) {
		byte[] ret = null;
		if (source != null) {
			ret = new byte[len];
			if (pos + len <= source.length) {
				System.arraycopy(source, pos, ret, 0, len);
			}
		}
		return ret;
	}

	/**
	 * 找到byte[]与source匹配,返回匹配的第一个位置下标(偏移量)
	 * 
	 * @param x byte source
	 * @param y byte pattern
	 * @return int 偏移量(注意如果不存在，返回－1)
	 */
	public static int findSubBytesPos(byte x[], byte y[]) {
		int position = -1;

		// An empty pattern matches at 0. A pattern longer than x makes max negative, so the result
		// is -1.
		int yLen = y.length;
		int max = x.length - yLen;

		for (int offset = 0; offset <= max; offset++) {
			boolean isTheSame = true;

			for (int i = 0; i < yLen; i++) {
				if (x[offset + i] != y[i]) {
					isTheSame = false;
					break;
				}
			}

			if (isTheSame) {
				position = offset;
				break;
			}

		}

		return position;
	}

}
