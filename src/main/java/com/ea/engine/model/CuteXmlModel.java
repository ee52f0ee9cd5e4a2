/*
 * Loads a compact binary XML form into flat tables. parse reads a tag-name table and an
 * attribute-name table, then a token stream in which each opening tag carries its attributes as
 * index and string pairs. Each tag's values go into a String array laid out in attribute-name
 * order, stored both by tag index and by tag name, so getAtt and the index lookups search
 * attributeNames to find a slot. setTags has to run before addContent, because the per-index table
 * is sized from tags.
 */
package com.ea.engine.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 压缩的xml模型
 */
public class CuteXmlModel extends AModel {

	public static final int HEADER = 0x43584D4C;

	public static final int END = 0x43454E44;

	/** Tag表 **/
	private String[] tags;

	/** 属性表 **/
	private String[] attributeNames;

	/** 属性值表 **/
	private Object[] attributeValues;

	/** 属性值哈希表 **/
	private Hashtable attributesByTag;

	/**
	 * A token keeps its kind in the top four bits: 0x1000 marks an opening tag with the tag index
	 * in the remaining bits, and the negated token marks that tag's end. Attribute slots are
	 * stored as values above 0x2000.
	 */
	public static final short TAG_MASK = 4096;

	public static final short ATTRIBUTE_MASK = 8192;

	public static final short _ATTRIBUTE_MASK = 12288;

	public static final short CHARACTERS_START = 1;

	public static final short CDATA_CHARACTERS_START = 2;

	public static final short DOCUMENT_END = 3;

	public static final String STRING = "string";

	public static final String INT = "int";

	public static final String SHORT = "short";

	public static final String BYTE = "byte";

	public static final String TYPE = "type";

	private CuteXmlModel() {}

	public CuteXmlModel(String location) throws Exception {
		super(location);
	}

	public CuteXmlModel(byte[] bytes) throws Exception {
		super(bytes);
	}

	public CuteXmlModel(InputStream in) throws Exception {
		super(in);
	}

	public CuteXmlModel(DataInputStream in, boolean localised) throws Exception {
		super(in, localised);
	}

	public static CuteXmlModel createBlankModel(String id) {
		CuteXmlModel newOne = new CuteXmlModel();
		newOne.id = id;
		return newOne;
	}

	public int getHeader() {
		return HEADER;
	}

	public int getEnd() {
		return END;
	}

	protected final void inflate(DataInputStream in) throws Exception {
		parse(this, in);
	}

	/**
	 * Equals the tag count once addContent has run; before any content the table is null.
	 */
	public int getTagnum() {
		return attributeValues.length;
	}

	/**
	 * 获得指定属性值
	 * @param tagName 属性标签
	 * @param attrName 属性名
	 * @return 属性
	 */
	public Object getAtt(String tagName, String attrName) {
		// Lookup by name gives the values of the last tag stored under that name, since addContent
		// overwrites earlier entries for the same name.
		Object tag = attributesByTag.get(tagName);
		if (tag != null) {
			String[] attrList = (String[]) tag;
			int n = attributeNames.length;
			for (int i = 0; i < n; i++) {
				if (attributeNames[i].equals(attrName)) {
					// A null result means the tag had no value for that attribute.
					return attrList[i];
				}
			}
		}
		return null;
	}

	/**
	 * 获得指定属性值
	 * @param tagIndex 标签id
	 * @param attrName 属性名
	 * @return 属性
	 */
	public String getAtt(int tagIndex, String attrName) {
		int n = attributeNames.length;
		for (int i = 0; i < n; i++) {
			if (attributeNames[i].equals(attrName)) {
				// Requires content to have been added for tagIndex; otherwise that row is null.
				return ((String[]) attributeValues[tagIndex])[i];
			}
		}
		return null;
	}

	public void setAtt_type(String[] att_name) {
		this.attributeNames = att_name;
	}

	/**
	 * 获得指定属性的序号
	 * @param aName 属性名
	 * @return 属性序号
	 */
	public int getAttIndex(String aName) {
		int n = attributeNames.length;
		for (int i = 0; i < n; i++) {
			if (attributeNames[i].equals(aName)) {
				return i;
			}
		}
		return -1;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	public String[] getTags() {
		return tags;
	}

	public String getTag(int index) {
		return tags[index];
	}

	/**
	 * 获得tag标签
	 * @param tfName 标签
	 * @return 标签id
	 */
	public int getTagIndex(String tfName) {
		int n = tags.length;
		for (int i = 0; i < n; i++) {
			if (tags[i].equals(tfName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 添加标签
	 * @param tagName 标签名
	 * @param tagIndex 标签id
	 * @param att_value 属性值
	 */
	public void addContent(String tagName, int tagIndex, String[] att_value) {
		// Sized from tags, so setTags must come first. A tag index that is added twice keeps the
		// later values.
		if (attributeValues == null) {
			attributeValues = new Object[tags.length];
		}
		if (attributesByTag == null) {
			attributesByTag = new Hashtable();
		}
		attributeValues[tagIndex] = att_value;
		attributesByTag.put(tagName, att_value);
	}

	/**
	 * 解析xml数据对象
	 * @param cute 接收解析结果的模型
	 * @param in 压缩格式的输入流
	 */
	public static void parse(CuteXmlModel cute, InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		// Counts are read as signed bytes, so each table holds at most 127 names.
		String[] tags = new String[dis.readByte()];
		for (int i = 0; i < tags.length; i++) { // 解析tags名称
			tags[i] = dis.readUTF();
			// Replaces a string equal to "type" with the literal, so the stored value is the
			// shared constant instance; the same is done below for the type names.
			if (tags[i].equals("type")) {
				tags[i] = "type";
			}
		}
		cute.setTags(tags);
		String[] att_name = new String[dis.readByte()];
		for (int i = 0; i < att_name.length; i++) { // 解析属性名称
			att_name[i] = dis.readUTF();
		}
		cute.setAtt_type(att_name);
		while (true) { // 解析属性值
			// A fresh row on each pass, so every tag gets its own array; attributes the tag does
			// not write stay null.
			String[] att_value = new String[att_name.length];
			short token = dis.readShort();
			// Example: token 0x1003 opens tag 3, and the next byte gives how many attribute pairs
			// follow.
			if (hasTagMask(token, TAG_MASK)) {
				if (token - TAG_MASK >= tags.length) {
					throw new IOException("invalid tag index " + (token - TAG_MASK));
				}
				String tagName = tags[token - TAG_MASK];
				byte n = dis.readByte();
				for (int i = 0; i < n; i++) {
					// Example: the short 0x2002 gives attribute slot 2.
					int token2 = dis.readShort() - ATTRIBUTE_MASK;
					if (token2 < 0 || token2 >= att_value.length) {
						throw new IOException("invalid attribute index " + token2);
					}
					String s = dis.readUTF();
					if (STRING.equals(s)) {
						s = STRING;
					}
					else if (INT.equals(s)) {
						s = INT;
					}
					else if (SHORT.equals(s)) {
						s = SHORT;
					}
					else if (BYTE.equals(s)) {
						s = BYTE;
					}
					att_value[token2] = s;
				}
				cute.addContent(tagName, token - TAG_MASK, att_value);
			}
			else if (hasTagMask((short) -token, TAG_MASK)) {
				continue;
			} // TAG End
			else if (token == DOCUMENT_END) {
				break; // 文档结束
			}
		}
	}

	/**
	 * 判断是否是标签
	 * @param token 标签id
	 * @param mask 标签掩码
	 * @return 是否是标签
	 */
	private static boolean hasTagMask(short token, short mask) {
		// Compares only the top four bits with mask, because the lower twelve bits hold the index.
		return (token & (short) 0xF000) == mask;
	}
}
