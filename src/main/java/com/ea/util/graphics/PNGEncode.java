package com.ea.util.graphics;

import com.ea.util.BytesUtil;

import javax.microedition.lcdui.Image;

/**
 * PNGEncode - methods for encoding very simple PNGs in memory.<br>
 * <br>
 * Only supports 4-bit or 8-bit indexed color; the palette is built from the
 * distinct colors of the image and the pixel data is written as an
 * uncompressed (stored) zlib stream.
 */
public class PNGEncode {

	/**
	 * Sample width of each palette index in bits; any other value gives an empty IDAT.
	 */
	public static final int BIT4 = 4;
	public static final int BIT8 = 8;

	private static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private static final byte[] IHDR_CHUNK_TYPE = { 73, 72, 68, 82 };
	private static final byte[] PLTE_CHUNK_TYPE = { 80, 76, 84, 69 };
	private static final byte[] IDAT_CHUNK_TYPE = { 73, 68, 65, 84 };
	private static final byte[] ZLIB_HEADER = { 0x78, -38, 0x01 };
	private static final byte[] IEND_CHUNK = { 0, 0, 0, 0, 'I', 'E', 'N', 'D',
			-82, 'B', '`', -126 };
	private static int[] crcTable;

	/**
	 * @param image
	 *            - the image to encode
	 * @param bitDepth
	 *            - whether to use 4-bit or 8-bit indexed color
	 * @return the PNG file data, or null if the image has no pixels or more colors than the
	 *         bit depth can index (16 at 4 bits, 256 at 8 bits)
	 */
	public static byte[] imageToPng(Image image, int bitDepth) {

		// get palette of image ...
		int width = image.getWidth();
		int height = image.getHeight();
		int[] working = new int[width];
		int[] imagePalette = new int[0];
		// Colors are merged one row at a time, so only one row of pixels is held at once.
		// First-seen order is kept, so index 0 is the first color of the top row.
		for (int i = 0; i < height; i++) {
			image.getRGB(working, 0, width, 0, i, width, 1);
			int[] working2 = uniqueColors(working);
			int[] unique = new int[imagePalette.length + working2.length];
			System.arraycopy(imagePalette, 0, unique, 0, imagePalette.length);
			System.arraycopy(working2, 0, unique, imagePalette.length,
					working2.length);
			imagePalette = uniqueColors(unique);
		}
		// A zero width or height leaves the palette empty, so no PNG is produced; nor is one when
		// an index would not fit the sample width.
		if(imagePalette.length == 0 || imagePalette.length > (bitDepth == BIT4 ? 16 : 256)) {
			return null;
		}

		byte[] png = sig(null);
		int crcOffset = png.length + 4; // the CRC skips the chunk length field
		png = iHDR(png, width, height, bitDepth, IHDR_CHUNK_TYPE);
		// Each CRC is appended straight after its chunk body, so crcOffset must be taken again
		// from the current length before the next chunk.
		png = BytesUtil.appendBytes(png, BytesUtil.intToBytes(checksum(png,
				crcOffset, png.length - crcOffset)));
		crcOffset = png.length + 4;
		png = plte(png, imagePalette, PLTE_CHUNK_TYPE);
		png = BytesUtil.appendBytes(png, BytesUtil
				.intToBytes(checksum(png, crcOffset, png.length - crcOffset)));
		// Each scanline is one filter byte plus the packed indices. For example, width 10 and
		// height 3 at 4 bits gives (5 + 1) * 3 = 18 bytes.
		int pixelsLength = 0;
		if (bitDepth == BIT4) {
			pixelsLength = (width + 1) / 2 + 1;
			pixelsLength *= height;
		} else if (bitDepth == BIT8) {
			pixelsLength = width + 1;
			pixelsLength *= height;
		}
		// The IDAT length is written before any pixel data exists, so it is derived from
		// pixelsLength. Any change to the bytes appended inside IDAT must be matched here.
		png = BytesUtil.appendBytes(png, BytesUtil.intToBytes(ZLIB_HEADER.length
				+ IDAT_CHUNK_TYPE.length + 4 + pixelsLength + 5 * ((pixelsLength - 1) / 65535)));
		// The length field is already written, so this offset is the chunk type, where the IDAT
		// CRC starts.
		crcOffset = png.length;
		png = BytesUtil.appendBytes(png, IDAT_CHUNK_TYPE);
		png = BytesUtil.appendBytes(png, ZLIB_HEADER);
		// stored block length and its one's complement
		int blockLength = Math.min(pixelsLength, 65535);
		png = BytesUtil.appendBytes(png, new byte[] { ((byte) blockLength),
				((byte) (blockLength >> 8)),
				((byte) (0xFF ^ ((byte) blockLength))),
				((byte) (0xFF ^ ((byte) (blockLength >> 8)))), });

		// PNG IDAT CHUNK:
		if (bitDepth == BIT4) {
			pixelsLength = (width + 1) / 2 + 1;
			pixelsLength *= height;
			int i = 0;
			int j = 0;
			int counter = 0;
			byte[] pixels = new byte[pixelsLength];
			int[] pixelTemp = new int[width];
			for (i = 0; i < height; i++) {
				image.getRGB(pixelTemp, 0, width, 0, i, width, 1);
				// Row i starts at i * ((width + 1) / 2 + 1). For width 4, row 1 starts at byte 3.
				pixels[i * ((width + 1) / 2 + 1)] = 0x0; // filter type: none
				byte b = 0x0;
				for (j = 0; j < width; j++) {
					// Even columns start a fresh byte in the high nibble, and odd columns fill the
					// low nibble and store it. Indices 2 then 5 give 0x25.
					if (j % 2 == 1 && j != 0) {
						// low nibble completes the byte
						b = (byte) (b | ((byte) indexOf(pixelTemp[j],
								imagePalette) & 0xFF));
						pixels[i * ((width + 1) / 2 + 1) + j / 2 + 1] = b;
					} else {
						// high nibble
						b = (byte) (((byte) indexOf(pixelTemp[j],
								imagePalette) & 0xFF) << 4);
						pixels[i * ((width + 1) / 2 + 1) + j / 2 + 1] = b;
					}
				}
			}
			png = appendStored(png, pixels);
		} else if (bitDepth == BIT8) {
			pixelsLength = width + 1;
			pixelsLength *= height;
			int i = 0;
			int j = 0;
			byte[] pixels = new byte[pixelsLength];
			int[] pixelTemp = new int[width];
			for (i = 0; i < height; i++) {
				image.getRGB(pixelTemp, 0, width, 0, i, width, 1);
				// Row i starts at i * (width + 1). For width 4, row 2 has its filter byte at 10
				// and pixels at 11 to 14.
				pixels[i * width + i] = 0x0; // filter type: none
				for (j = 0; j < width; j++) {
					// Every color was collected into the palette from this same image, so indexOf
					// finds a match here.
					pixels[i * width + i + j + 1] = ((byte) indexOf(
							pixelTemp[j], imagePalette));
				}
			}
			png = appendStored(png, pixels);
		}

		// final Adler-32 checksum over the raw pixel data
		int dataStart = crcOffset + IDAT_CHUNK_TYPE.length + ZLIB_HEADER.length + 4;
		// The Adler-32 skips the chunk type, the zlib header and the four stored-length bytes, so
		// it covers only the raw scanlines.
		int dataLength = png.length - dataStart;
		int a = 1;
		int b = 0;
		for (int i = dataStart; i < (dataStart + dataLength); i++) {
			// skip the headers of any further stored blocks
			if ((i - dataStart) % 65540 >= 65535) continue;
			a += 0xFF & png[i];
			b = (b + a);
			// Reducing a and b modulo 65521 on every byte keeps both far below int overflow.
			a %= 65521;
			b %= 65521;
		}

		// b goes in the high 16 bits and a in the low 16 bits.
		png = BytesUtil.appendBytes(png, BytesUtil
				.intToBytes((b << 16) | (a)));

		// This CRC spans the type, zlib header, scanlines and Adler-32 trailer.
		png = BytesUtil.appendBytes(png, BytesUtil
				.intToBytes(checksum(png, crcOffset, png.length - crcOffset)));

		// End-of-PNG chunk
		png = BytesUtil.appendBytes(png, IEND_CHUNK);
		return png;
	}

	/**
	 * Returns the first matching position, or -1 when the value is absent.
	 */
	private static int indexOf(int value, int[] array) {
		int len = array.length;
		int index = -1;
		for (int i = 0; i < len; i++) {
			if (value == array[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Appends data as stored blocks of at most 65535 bytes; the first block header is already written.
	 */
	private static byte[] appendStored(byte[] png, byte[] data) {
		int flag = png.length - 5;
		for (int off = 0; off < data.length; off += 65535) {
			int len = Math.min(data.length - off, 65535);
			if (off > 0) {
				png[flag] = 0;
				flag = png.length;
				png = BytesUtil.appendBytes(png, new byte[] { 1, (byte) len,
						(byte) (len >> 8), (byte) ~len, (byte) (~len >> 8) });
			}
			byte[] block = new byte[len];
			System.arraycopy(data, off, block, 0, len);
			png = BytesUtil.appendBytes(png, block);
		}
		return png;
	}

	/**
	 * Keeps colors in first-seen order; empty input gives an empty array.
	 */
	private static int[] uniqueColors(int[] colors) {
		// O(n^2)
		int len = colors.length;
		int[] palette = new int[0];
		for (int i = 0; i < len; i++) {
			boolean unique = true;
			int paletteLen = palette.length;
			for (int j = 0; j < paletteLen; j++) {
				if (colors[i] == palette[j]) {
					unique = false;
					break;
				}
			}
			if (unique == true) {
				int[] temp = new int[palette.length + 1];
				System.arraycopy(palette, 0, temp, 0, palette.length);
				temp[palette.length] = colors[i];
				palette = temp;
			}
		}
		return palette;
	}

	/**
	* CRC-32 checksum function
	* 
	* @param data
	*            The byte data to checksum
	* @param start
	* 			where to start the checksumming
	* @param len
	* 			the amount of bytes to checksum
	* @return The checksum value
	*/
	public static int checksum(byte[] data, int start, int len) {
		int crc = 0xFFFFFFFF;
		// The table is built on the first call and reused afterwards.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int c = i;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) == 1) {
						c = 0xedb88320 ^ (c >>> 1);
					} else {
						c = c >>> 1;
					}
				}
				crcTable[i] = c;
			}
		}
		for (int n = start; n < start + len; n++) {
			// The byte sign-extends, but the & 0xff mask keeps the table index in 0 to 255.
			int c = data[n];
			crc = crcTable[(crc ^ c) & 0xff] ^ (crc >>> 8);
		}
		crc = crc ^ 0xFFFFFFFF;
		return crc;
	}

	/**
	* Making the PNG signature chunk
	* 
	* @param header
	* 			the previous chunks
	* @return SIG chunk data
	*/
	private static byte[] sig(byte[] header) {
		return BytesUtil.appendBytes(header, PNG_SIGNATURE);
	}

	/**
	* Making the IHDR chunk
	* 
	* @param header
	* 			the previous chunks
	* @param width
	* 			the width of the PNG in pixels
	* @param height
	* 			the height of the PNG in pixels
	* @param bitDepth
	* 			the bit depth of the palette indices
	* @param chunkType
	* 			the chunk type id
	* @return IHDR chunk data
	*/
	private static byte[] iHDR(byte[] header, int width, int height,
			int bitDepth, byte[] chunkType) {
		// IHDR data is always 13 bytes: width and height of 4 bytes each, then five single bytes.
		header = BytesUtil.appendBytes(header, BytesUtil.intToBytes(13)); // chunk
																		  // size
		header = BytesUtil.appendBytes(header, chunkType);
		header = BytesUtil.appendBytes(header, BytesUtil.intToBytes(width));
		header = BytesUtil.appendBytes(header, BytesUtil.intToBytes(height));
		header = BytesUtil.appendBytes(header, (byte) bitDepth); // bit depth
		header = BytesUtil.appendBytes(header, 0x3); // color type - indexed
													 // color
		header = BytesUtil.appendBytes(header, 0x0); // compression type
		header = BytesUtil.appendBytes(header, 0x0); // filter type
		header = BytesUtil.appendBytes(header, 0x0); // interlace-type (0 =
													 // none, 1 = adam7)
		return header;
	}

	/**
	* Making the PLTE chunk
	* 
	* @param header
	* 			the previous chunks
	* @param palette
	* 			the palette for indexed colors
	* @param chunkType
	* 			the PLTE chunk type
	* @return PLTE chunk data
	*/
	private static byte[] plte(byte[] header, int[] palette, byte[] chunkType) {
		// Each entry takes three bytes, red, green and blue; the top byte of each int is dropped.
		header = BytesUtil.appendBytes(header, BytesUtil
				.intToBytes(palette.length * 3)); // chunk size
		header = BytesUtil.appendBytes(header, chunkType);
		int len = palette.length;
		for (int i = 0; i < len; i++) {
			int rgb = palette[i];
			byte[] color = new byte[3];
			color[0] = ((byte) (rgb >> 16));
			color[1] = ((byte) (rgb >> 8));
			color[2] = ((byte) rgb);
			header = BytesUtil.appendBytes(header, color);
		}
		return header;
	}
}
