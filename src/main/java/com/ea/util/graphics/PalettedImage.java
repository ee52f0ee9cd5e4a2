/*
 * Loads a PNG's bytes from a resource or a byte range, reads its dimensions and finds its PLTE
 * chunk, so callers can build images with other palettes. Both constructors fill data and then
 * call parseChunks, which sets the width, height, palette entry count and palette offset that the
 * other methods read. replacePalette writes only into a copy, so one loaded image can be recolored
 * many times.
 */
package com.ea.util.graphics;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PalettedImage {
	
	private byte[] data;
	private int width, height, paletteSize, paletteOffset;

	public PalettedImage(String path) {
		int dataSize = 10000;
		
		byte[] data = new byte[dataSize];
		InputStream in = getClass().getResourceAsStream(path);

		try {
			int totalSize = 0;
			int nextDataSize = 10000;
			// Reads until the end of the stream. Whenever the buffer fills, it grows by one
			// 10000-byte step.
			while((nextDataSize = in.read(data, totalSize, data.length-totalSize)) != -1) {
				totalSize += nextDataSize;
				if(totalSize == data.length) {
					byte[] tmp = data;
					data = new byte[data.length+dataSize];
					System.arraycopy(tmp,0,data,0,tmp.length);
				}
			}
			
			this.data = new byte[totalSize];
			System.arraycopy(data,0,this.data,0,totalSize);
		} catch (Exception e) {
		} finally {
			try {
				if(in != null)
					in.close();
			} catch (Exception e) {}
		}
		
		parseChunks();
	}
	
	/**
	 * The range must hold a whole PNG that starts with its signature, because parseChunks reads at
	 * fixed offsets.
	 */
	public PalettedImage(byte[] data, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(data,offset,this.data,0,length);
		
		parseChunks();
	}
	
	public Image getImage() {
		return Image.createImage(data, 0, data.length);
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * Each palette int is 0xRRGGBB, and its top byte is dropped. The new CRC covers the 4 type
	 * bytes before paletteOffset plus the palette, and it is written right after the palette.
	 */
	public Image replacePalette(int[] palette) {
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		
		for(int i=0; i<paletteSize; i++) {
			copy[paletteOffset+i*3] = (byte)(palette[i] >> 16);
			copy[paletteOffset+i*3+1] = (byte)(palette[i] >> 8);
			copy[paletteOffset+i*3+2] = (byte)palette[i];
		}
		
		// recompute the PLTE chunk CRC (chunk type + palette data)
		int checksum = PNGEncode.checksum(copy, paletteOffset-4, paletteSize*3+4);
		copy[paletteOffset+paletteSize*3] = (byte)(checksum >> 24);
		copy[paletteOffset+paletteSize*3+1] = (byte)(checksum >> 16);
		copy[paletteOffset+paletteSize*3+2] = (byte)(checksum >> 8);
		copy[paletteOffset+paletteSize*3+3] = (byte)checksum;
		
		return Image.createImage(copy, 0, copy.length);
	}
	
	public void printPalette() {
		String palette = "";
		
		for(int i=0; i<paletteSize; i++) {
			int color = 0;
			color += (data[paletteOffset+i*3]<<16)&0xFF0000;
			color += (data[paletteOffset+i*3+1]<<8)&0x00FF00;
			color += (data[paletteOffset+i*3+2])&0x0000FF;
			palette += "0x"+Integer.toHexString(color)+",";
		}
	}
	
	private void parseChunks() {
		// Offsets 16 and 20 skip the 8 signature bytes and IHDR's 4-byte length and 4-byte type,
		// so IHDR must come first.
		width = readInt(data,16);
		height = readInt(data,20);
		
		int offset = 8;
		
		// walk the chunks until the PLTE chunk is found
		while(!(data[offset+4]==80 && data[offset+5]==76 && data[offset+6]==84 && data[offset+7]==69)) {
			// A chunk takes its data length plus 12 bytes for length, type and CRC. A 13-byte IHDR
			// at offset 8 moves the offset to 33.
			offset += readInt(data,offset) + 12;
		}
		
		// The PLTE length is three bytes per entry.
		paletteSize = readInt(data,offset)/3;
		paletteOffset = offset + 8;
	}
	
	private static int readInt(byte[] b, int offset) {
		return (b[offset]&0xFF)<<24 | (b[offset+1]&0xFF)<<16 | (b[offset+2]&0xFF)<<8 | (b[offset+3]&0xFF);
	}
}
