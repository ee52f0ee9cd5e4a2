/*
 * Holds a key-to-value table whose values are a String, an Integer, a String[] or an int[]. It is
 * filled from a binary resource by inflate and doRead, from text lines by load, or through the set
 * methods. doWrite writes the header fields, the entry count, then each entry as key, type byte
 * and '|'-joined text, then the END marker, and afterwards patches the total byte length into the
 * header. deserialize skips that header and hands the rest to doRead. Every reader and writer
 * works on the one properties table, so it must exist before any of them is called.
 */
package com.ea.engine.model;

import com.ea.util.text.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 类名: PropertyModel.java
 * 描述: 属性资源模型
 */
public class PropertyModel extends AModel {
	
	public static final int HEADER = 0x53505250;		// "SPRP"
	public static final int END    = 0x53454E44;		// "SEND"
	
	/** 存放kv表 */
	private Hashtable properties;
	
	/**
	 * Type bytes stored before each entry's value text; doRead stores nothing for an entry whose
	 * type byte is any other value.
	 */
	public static final byte TYPE_STRING = 0;
	public static final byte TYPE_NUMBER = 1;
	
	private PropertyModel() {
	}

	public PropertyModel(String path) throws Exception {
		super(path);
	}

	public PropertyModel(byte[] b) throws Exception {
		super(b);
	}

	public PropertyModel(InputStream is) throws Exception {
		super(is);
	}
	
	public PropertyModel(InputStream is, boolean loadImage) throws Exception {
		super(is, loadImage);
	}
	
	/**
	 * 得到一个空的PropertyModel 
	 * @param id 资源id
	 * @return 返回空的属性资源模型 
	 */
	public static PropertyModel createBlankModel(String id) {
		PropertyModel m = new PropertyModel();
		m.id = id;
		m.properties = new Hashtable();
		return m;
	}
	
	public int getHeader() {
		return PropertyModel.HEADER;
	}
	
	public int getEnd() {
		return PropertyModel.END;
	}
	
	/**
	 * Starts from a new empty table, so a reload drops every entry from an earlier read before
	 * doRead fills it again.
	 */
	protected void inflate(DataInputStream dis) throws Exception {
		properties = new Hashtable();
		doRead(dis);
	}
	
	/**
	 * 取整值 
	 * @param key 关键字 
	 * @return 返回对应的值 
	 */
	public int getInt(String key) {
		// The default is -1, so a missing key and a stored -1 give the same result.
		return getInt(key, -1);
	}
	
	/**
	 * 取整值 
	 * @param key 关键字 
	 * @param defaultValue 默认值 
	 * @return 返回对应的值 
	 */
	public int getInt(String key, int defaultValue) {
		Object obj = properties.get(key);
		if (obj == null) {
			return defaultValue;
		}
		// A key that holds an int[] or a String fails here with ClassCastException; multi-value
		// number keys must be read with getInts.
		return ((Integer)obj).intValue();
	}
	
	/**
	 * 取整型数组 
	 * @param key 关键字 
	 * @return 返回数组，如查找不到则返回null
	 */
	public int[] getInts(String key) {
		Object obj = properties.get(key);
		if (obj == null) {
			return null;
		}
		// doRead stores a single number as an Integer, not as a one-element array, so this cast
		// fails for such keys.
		return (int[])obj;
	}
	
	/**
	 * 取字符串值 
	 * @param key 关键字 
	 * @return 返回对应的值 
	 */
	public String getString(String key) {		
		return (String)properties.get(key);
	}
	
	/**
	 * 取字符串 
	 * @param key 关健字 
	 * @param defaultValue 默认值 
	 * @return 返回取得的值 
	 */
	public String getString(String key, String defaultValue) {
		Object obj = properties.get(key);
		if (obj == null) {
			return defaultValue;
		}
		return (String)obj;
	}
	
	/**
	 * 取字符串数组 
	 * @param key 关键字 
	 * @return 返回数组，没有则返回null
	 */
	public String[] getStrings(String key) {
		Object obj = properties.get(key);
		if (obj == null) {
			return null;
		}
		// doRead stores a single value as a plain String, so this cast fails for keys that hold
		// only one value.
		return (String[])obj;
	}
	
	/**
	 * 取key对应的值，可以是任意类型的 
	 * @param key 关键字 
	 * @return 返回对应的值 
	 */
	public Object get(Object key) {
		return properties.get(key);
	}
	
	/**
	 * Returns the live table, so changes made through it are seen by this model and by any clone
	 * that shares the table.
	 */
	public Hashtable getProperties() {
		return properties;
	}
	
	public boolean containsKey(Object key) {
		return properties.containsKey(key);
	}
	
	public boolean contains(Object value) {
		return properties.contains(value);
	}
	
	public Enumeration keys() {
		return properties.keys();
	}

	public Enumeration elements() {
		return properties.elements();
	}
	
	/**
	 * 设置属性值 
	 * @param key 关键字 
	 * @param value 设置值，以字符串形式 
	 * @return 返回原值，没有则返回null
	 */
	public Object set(String key, String value) {
		Object obj = properties.put(key, value);
		return obj;
	}
	
	/**
	 * 设置属性值 
	 * @param key 关键字 
	 * @param value 设置值 
	 * @return 返回原值，没有则返回-1 
	 */
	public int set(String key, int value) {
		// Returns -1 when the key was new, the same as a stored -1; if the previous value was not
		// an Integer, the cast below fails after the new value is already stored.
		Object obj = properties.put(key, new Integer(value));
		if (obj == null) {
			return -1;
		}
		return ((Integer)obj).intValue();
	}
	
	/**
	 * 设置属性值 
	 * @param key 关键字 
	 * @param value 设置值 
	 * @return 返回原来的值 
	 */
	public Object set(Object key, Object value) {
		return properties.put(key, value);
	}
	
	/**
	 * 把内容输出到流中 
	 * @param output 输出流 
	 */
	public void list(PrintStream output) {
		// Prints one key=value line per entry in the table's enumeration order; array values print
		// with their default toString.
		for (Enumeration e = properties.keys(); e.hasMoreElements();) {
			Object obj = e.nextElement();
			Object value = properties.get(obj);
			output.println(obj + "=" + value);
		}
	}
	
	/**
	 * load配置文件 
	 * @param property 配置值 
	 */
	public void load(String property) {
		// Splits the text on '\n' and stores each parsed pair as Strings, replacing any earlier
		// value for the same key; the table must already exist, as inflate and createBlankModel
		// make it.
		int currentStartPos = 0;
		int currentPos = 0;
		while((currentPos = property.indexOf('\n' , currentStartPos)) != -1) {
			String line = property.substring(currentStartPos, currentPos);
			String[] parseResult = parseLine(line);
			if (parseResult != null) {
				properties.put(parseResult[0], parseResult[1]);
			}
			currentStartPos = currentPos + 1;
		} 
		// 最后一行可能没有换行符
		if (currentStartPos < property.length()) {
			String[] parseResult = parseLine(property.substring(currentStartPos));
			if (parseResult != null) {
				properties.put(parseResult[0], parseResult[1]);
			}
		}
	}
	
	private String[] parseLine(String line) {
		if (line == null || line.trim().length() == 0) {
			return null;
		}
		// Only the whole line is trimmed, so "a = b" gives key "a " and value " b"; a trailing
		// '\r' is removed by this trim.
		line = line.trim();
		// 如果是注释则返回
		if (line.startsWith("#") || line.startsWith("!")) {
			return null;
		}
		
		// Splits at the first '=', so "k=a=b" yields key "k" and value "a=b".
		int index = line.indexOf("=");
		if (index != -1) {
			return new String[]{line.substring(0, index), line.substring(index + 1)};
		}
		
		// 如果未找到分隔符，则认为整个行是关键字
		return new String[]{line, ""};
	}
	
	/**
	 * Reads a count, then that many entries of key, type byte and value, in the format doWrite
	 * writes. A '|' in the key stores the same value under each listed key, and a '|' in the value
	 * makes an array. For example key "w|h", type TYPE_NUMBER and value "8|0x10" put int[]{8, 16}
	 * under both "w" and "h", while the value "0x10" alone puts Integer 16.
	 */
	public void doRead(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		for (int i = 0; i < len; i++) {
			String key = dis.readUTF();
			byte type = dis.readByte();
			// 同一类型可以通过｜来分割多个值
			String value = dis.readUTF();
			
			// 处理kv映射
			String[] keys = StringUtil.split(key, '|');
			String[] values = StringUtil.split(value, '|');
			for (int j = 0; j < keys.length; j++) {
				switch(type) {
				case TYPE_STRING:
					// 先判断是否只有一个值
					properties.put(keys[j], values.length == 1?
							values[0] : values);
					break;
				case TYPE_NUMBER:
					// 需要转换成整型
					int[] v = new int[values.length];
					for (int k = 0; k < v.length; k++) {				
						// A "0x" prefix parses the rest as hexadecimal; text that is not a number
						// throws NumberFormatException and ends the read.
						v[k] = values[k].startsWith("0x")?
								Integer.parseInt(values[k].substring(2), 16):
							 	Integer.parseInt(values[k]);
					}
					// 先判断是否只有一个值
					properties.put(keys[j], v.length == 1?
							new Integer(v[0]) : v);
					break;
				}
			}			
		}		
	}
	
	public void doWrite(DataOutputStream output) throws IOException {
		// The whole record is built in memory first, because the length field near its start is
		// known only after everything has been written.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		//将所有内容放入byteBuffer
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(PropertyModel.HEADER);
		// 长度暂时不知,稍后回填
		dos.writeInt(this.fileLength);
		// id
		dos.writeUTF(this.id);
		// 版本
		dos.writeByte(version);
		// 标志
		dos.writeByte(mode0);
		// 标志
		dos.writeByte(mode);	
		
		// 写入kv对数量
		dos.writeInt(properties.size());
		
		// The key and value enumerations are advanced together, pairing each key with the value
		// taken at the same step.
		Enumeration keys = properties.keys();
		Enumeration values = properties.elements();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			Object value = values.nextElement();
			if (value instanceof String) {
				dos.writeUTF(key);
				dos.writeByte(TYPE_STRING);
				dos.writeUTF((String)value);
			} else if (value instanceof Integer) {
				dos.writeUTF(key);
				dos.writeByte(TYPE_NUMBER);
				dos.writeUTF(value.toString());
			} else if (value instanceof String[]) {
				dos.writeUTF(key);
				dos.writeByte(TYPE_STRING);
				dos.writeUTF(StringUtil.combin(value, "|"));
			} else if (value instanceof int[]) {
				dos.writeUTF(key);
				dos.writeByte(TYPE_NUMBER);
				dos.writeUTF(StringUtil.combin(value, "|"));
			}
		}
		
		dos.writeInt(PropertyModel.END);
		
		baos.close();		
		byte [] b = baos.toByteArray();
		// 设置文件长度
		this.fileLength = b.length;
		// Overwrites bytes 4 to 7, the placeholder written right after HEADER, with the total
		// length in big-endian order; for 300 bytes (0x12C) they become 00 00 01 2C.
		b[4] = (byte)(fileLength>>24);
	    b[5] = (byte)((fileLength>>16)&0xff);
	    b[6] = (byte)((fileLength>>8)&0xff);
        b[7] = (byte)fileLength;
        // 写入输出流中
	    output.write(b);
	}
	
	/**
	 * 把对象序列化,转化为byte[]对象
	 * @return 返回转化后的字节数组
	 */
	public byte[] serialize(){	
		// An IOException is only printed, so the returned bytes may then hold a partial record.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);
		try {
			doWrite(output);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return baos.toByteArray();
	}
	
	/**
	 * 用解析Model的方式解析该字节数组资源
	 * @param b 存放当前对象的字节数组
	 * @throws IOException 异常
	 */
	public void deserialize(byte[] b)throws IOException{	
		// Skips the header fields in the order doWrite writes them, then reads entries into the
		// existing table, adding to or replacing what it holds rather than clearing it.
		DataInputStream input = new DataInputStream(AModel.createStream(b));
		// 跳过头部: marker, length, id, version, mode0, mode
		input.readInt();
		input.readInt();
		input.readUTF();
		input.readByte();
		input.readByte();
		input.readByte();
		doRead(input);
	}
	
	public AModel clone(AModel newModel, boolean deepClone) {
		PropertyModel model = (PropertyModel)newModel;
		if (model == null) {
			model = new PropertyModel();
		}
		super.clone(model, deepClone);
		// Without deepClone the clone shares this table, so a set on either model is seen by both.
		if (deepClone && this.properties != null) {
			// A deep clone copies the entries into a new table, but the values themselves, arrays
			// included, are the same objects in both models.
			model.properties = new Hashtable();
			for (Enumeration en = this.properties.keys(); en.hasMoreElements();) {
				Object key = en.nextElement();
				model.properties.put(key, this.properties.get(key));
			}
		} else {
			model.properties = this.properties;
		}
		return model;
	}	
}
