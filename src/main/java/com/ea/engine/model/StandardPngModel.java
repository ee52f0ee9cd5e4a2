/*
 * Decodes a PNG image with Image.createImage, either straight from a stream or from a four-byte
 * big-endian length followed by that many bytes. The mode field picks which one and must be set
 * before inflate runs. The constructors and procSucc log failures instead of throwing, so a bad
 * source leaves image unset rather than failing the caller.
 */
package com.ea.engine.model;

import com.ea.io.net.Protocol;
import com.ea.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 类名: StandardPngModel.java
 * 描述: 标准png的模型，该模型可以处理带长度前缀或者不带长度前缀的png图片 
 */
public class StandardPngModel extends ImageModel {
	
	/**
	 * These are the first four bytes of the PNG signature and the IEND chunk type, read as 32-bit
	 * big-endian values.
	 */
	public static final int HEADER = 0x89504E47;  // png图片头为 89 50 4E 47 (\x89 "PNG")
	public static final int END = 0x49454E44;     // png图片尾部为 49 45 4E 44 ("IEND")
	
	/**
	 * 描述: 带有长度前缀的模型
	 */
	public static final byte MODE_WITH_LENGTH = 1;
	
	/**
	 * 描述: 不带长度前缀的模型
	 */
	public static final byte MODE_WITHOUT_LENGTH = 2;
	   
	private StandardPngModel() {		
	}
	
	/**
	 * StandardPngModel构造函数
	 * @param path 资源路径
	 */
	public StandardPngModel(String path){	
		// Reads the resource as bare PNG data with no length prefix; the stream is closed here
		// whether or not decoding succeeds.
		InputStream is = M.getInputStreamFromRmsOrJar(path);
		try{
			this.mode = MODE_WITHOUT_LENGTH;
			this.init(is, false);
		} catch(Exception ex) {
			Log.error("构建" + id + "失败", ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * StandardPngModel构造器 
	 * @param b 该资源对应的字节数组
	 */
	public StandardPngModel(byte [] b){
		// The bytes are read as bare PNG data, because this delegates to the constructor that uses
		// the no-prefix mode.
		this(AModel.createStream(b));
	}
	
	/**
	 * StandardPngModel构造函数
	 * @param is 包含该资源的输入流
	 */
	public StandardPngModel(InputStream is){
		this(is, MODE_WITHOUT_LENGTH);
	}	
	
	public StandardPngModel(InputStream is, byte mode){	
		try{
			this.mode = mode;
			this.init(is, false);
		} catch(Exception ex) {
			Log.error("构建" + id + "失败", ex);
		}		
	}
	
	/**
	 * 得到一个空的StandardPngModel 
	 * @param id 资源id
	 * @return 返回空的图像资源模型 
	 */
	public static StandardPngModel createBlankModel(String id) {
		StandardPngModel m = new StandardPngModel();
		m.id = id;
		return m;
	}
	
	/**
	 * @param is 输入流 
	 * @param loadImage 是否装载图片 
	 * @throws Exception 异常 
	 */
	protected void init(InputStream is, boolean loadImage) throws Exception {
		// loadImage is ignored and decoding happens at once; the load time is recorded in
		// lastGetTime.
		this.lastGetTime = System.currentTimeMillis();
		inflate(is instanceof DataInputStream?
				(DataInputStream)is : new DataInputStream(is));
	}
	
	protected void inflate(DataInputStream dis) throws Exception {
		// Any mode other than the two below leaves image unchanged.
		switch(this.mode){
		case MODE_WITH_LENGTH:
			// 按照长度读取
			int len = dis.readInt();
			if (len < 0) {
				throw new IOException("invalid image length: " + len);
			}
			// Copies in chunks of at most 4096 bytes, so a huge length from a corrupt prefix uses
			// memory only as data actually arrives. For len 10000 the reads ask for 4096, 4096 and
			// 1808 bytes, or repeat when the stream returns fewer, and an early end of stream
			// throws EOFException.
			byte [] b = readBytes(dis, len);
			image = Image.createImage(b, 0, b.length);
			break;
		case MODE_WITHOUT_LENGTH:
			image = Image.createImage(dis);
			break;
		}
	}
	
	/**
	 * 按块读取指定长度的数据，内存随实际到达的数据增长 
	 * @param dis 输入流 
	 * @param len 要读取的长度 
	 * @return 读取到的字节数组 
	 * @throws IOException 异常 
	 */
	private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
		byte[] buf = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(len, buf.length));
		int remaining = len;
		while (remaining > 0) {
			int n = dis.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			baos.write(buf, 0, n);
			remaining -= n;
		}
		return baos.toByteArray();
	}
	
	public int getHeader() {
		return StandardPngModel.HEADER;
	}
	
	public int getEnd() {
		return StandardPngModel.END;
	}
	
	public int byteSize() {
		return 0;
	}

	public boolean procSucc(Protocol protocol) {
		try {
			DataInputStream dis = protocol.getInputStream();
			// Protocol data is read with a length prefix, so the mode is switched before
			// inflating; true is returned even when parsing fails, and the failure is only logged.
			this.mode = MODE_WITH_LENGTH;
			inflate(dis);
		} catch (Exception e) {   
			Log.error("从服务器获得Model " + id + "解析异常", e);
		}
		return true;
	}
	
	public AModel clone(AModel newModel, boolean deepClone) {
		StandardPngModel model = (StandardPngModel)newModel;
		if (model == null) {
			model = new StandardPngModel();
		}
		// No fields beyond those the superclass clone handles are copied here.
		super.clone(model, deepClone);
		return model;
	}	
}
