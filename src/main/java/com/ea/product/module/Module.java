/*
 * Base data object for game records: a CuteXmlModel declares the fields, and their values live in
 * an Attribute map keyed by tag name. init reads a binary stream field by field in the model's tag
 * order, and createModule picks the subclass for each nested record from its type id. The isNull
 * flag marks an empty record; setters write into the map and dispatch an update event through
 * DataProvider. getUserDefinedValue is the lookup that subclasses override to add derived
 * properties.
 */
package com.ea.product.module;

import com.ea.engine.model.AModel;
import com.ea.engine.model.CuteXmlModel;
import com.ea.engine.model.M;
import com.ea.engine.model.PackageModel;
import com.ea.engine.ui.DataProvider;
import com.ea.product.Constants;
import com.ea.util.Log;
import com.ea.util.structure.Attribute;

import java.io.DataInputStream;
import java.io.InputStream;

public class Module extends DataProvider implements Constants {
	/**
	 * Taken from the model id up to its first '.', so an id of "equp.cxml" would give "equp".
	 */
	protected String xmlId;// 注册类型id
	protected boolean isNull = false;// 是否有空对象的标记
	protected CuteXmlModel cuteXml;// 关联xml
	/**
	 * Static, so one model store serves every Module; setPackageModel must fill it before any
	 * parsing.
	 */
	private static PackageModel modelPackage;// 模型模版仓库管理器
	protected Attribute attribute = new Attribute();// 属性

	/**
	 * A fresh Module stays empty until init succeeds or a subclass constructor clears the flag.
	 */
	public Module() {
		isNull = true;
	}

	/**
	 * 进行初始化
	 * 
	 * @param stream
	 *            要进行解析的字节流
	 * @param xmlModel
	 *            要使用的模型类型
	 */
	public void init(InputStream stream, String xmlModel) {
		// Stays -2 in the error log when available() itself throws.
		int length = -2;
		try {
			length = stream.available();
			CuteXmlModel cm = getCuteXmlModel(xmlModel);
			// Set before parsing so debug lines from inflate carry the record type.
			xmlId = cm.id.substring(0, cm.id.indexOf("."));
			cuteXml = cm;
			DataInputStream dis = stream instanceof DataInputStream ? (DataInputStream) stream : new DataInputStream(stream);
			inflate(dis);
			// Reached only when parsing succeeds; any exception is logged and not rethrown, and
			// the flag keeps its earlier value.
			isNull = false;
		} catch (Exception e) {
			Log.error(xmlId + " Module.init " + length, e);
		}
	}

	/**
	 * Fields carry no markers, so the read order must match the model's tag order exactly; ubyte
	 * yields 0 to 255, while byte and short are read signed.
	 */
	protected void inflate(DataInputStream dis) throws Exception {
		attribute = new Attribute(cuteXml.getTags());
		for (int i = 0; i < cuteXml.getTagnum(); i++) {
			String tag_name = cuteXml.getTag(i);
			String type = cuteXml.getAtt(i, "type");
			if ("byte".equals(type)) {
				byte value = dis.readByte();
				debugModuleData(tag_name, value + "");
				attribute.setIntValue(tag_name, value);
			} else if ("ubyte".equals(type)) {
				int value = dis.readUnsignedByte();
				debugModuleData(tag_name, value + "");
				attribute.setIntValue(tag_name, value);
			} else if ("short".equals(type)) {
				int value = dis.readShort();
				debugModuleData(tag_name, value + "");
				attribute.setIntValue(tag_name, value);
			} else if ("int".equals(type)) {
				int value = dis.readInt();
				debugModuleData(tag_name, value + "");
				attribute.setIntValue(tag_name, value);
			} else if ("long".equals(type)) {
				long value = dis.readLong();
				debugModuleData(tag_name, value + "");
				attribute.setLongValue(tag_name, value);
			} else if ("string".equals(type)) {
				String value = dis.readUTF();
				debugModuleData(tag_name, value);
				attribute.setStringValue(tag_name, value);
			} else if (type.startsWith(".")) {// 资源类型
				// 读取资源映射
				AModel resource = M.instance.getResource(dis);
				debugModuleData(tag_name, String.valueOf(resource));
				if (resource != null) {
					attribute.setObjectValue(tag_name, resource);
				}
			} else {
				// 如果不是我们知道的类型，那我们就把他当成内部对象
				String st = cuteXml.getAtt(i, "state");
				int eqs = -1;
				// 有些不是条件对象
				if (st == null || (eqs = getInt(st)) == 1) {
					String parm = cuteXml.getAtt(i, "parm");
					// 生成内部对象
					Module module;
					// Without parm, the type attribute names an already-read tag whose string
					// value gives the child's model id; with parm, type is the id itself.
					if (parm == null) {
						type = getString(type);
						module = createModule(dis, type, parm);
					} else {
						module = createModule(dis, type, parm);
						debugModuleData(tag_name, " " + module);
					}
					if (module != null) {
						attribute.setObjectValue(tag_name, module);
					}
				}
			}
		}
	}

	public void debugModuleData(String tag_name, String value) {
		Log.debug(xmlId + "." + tag_name + "=" + value);
	}

	/**
	 * 判断当前对象是否是给定类型
	 * 
	 * @param xmlId
	 * @return
	 */
	public boolean isModule(String xmlId) {
		// A Module that never ran init has no xmlId and matches no type.
		if (this.xmlId == null) {
			return false;
		}
		return this.xmlId.equals(xmlId);
	}

	/**
	 * 判断当前模型是否是空模型
	 * 
	 * @return
	 */
	public boolean isNull() {
		return isNull;
	}

	/**
	 * 设置一个空模型
	 * 
	 */
	public void setNull() {
		setNull(true);
	}

	/**
	 * 设置是否是空模型
	 * 
	 * @param isNull
	 */
	public void setNull(boolean isNull) {
		this.isNull = isNull;
		// Passing true clears all values and sends a full update; passing false only changes the
		// flag and sends no event.
		if (isNull) {
			// 清空
			attribute.clean();
			dispatchUpdateEvent(null);
		}
	}

	public Module clone(Module target) {
		Module module = target;
		if (module == null) {
			module = new Module();
		}
		// The model and xmlId are shared by reference; only the attribute set goes through
		// Attribute.clone.
		module.xmlId = xmlId;
		module.cuteXml = cuteXml;
		module.attribute = attribute.clone(null);
		module.isNull = isNull;
		return module;
	}

	public int getId() {
		return attribute.getIntValue("id");
	}

	public String getName() {
		return attribute.getStringValue("name");
	}

	public String getGrade() {
		return attribute.getStringValue("grade");
	}

	public String getType() {
		return attribute.getStringValue("type");
	}

	/**
	 * 装备和道具的GID
	 * 
	 * @return
	 */
	public int getGid() {
		return attribute.getIntValue("gid");
	}

	public AModel getIcon() {
		// The icon tag holds a base name with ".cpng" appended; a missing or blank tag gives null.
		if (getString("icon") == null || "".equals(getString("icon"))) {
			return null;
		}
		return M.instance.getResourceBackground(getString("icon") + ".cpng");
	}

	public int getInt(String tag_name) {
		return attribute.getIntValue(tag_name);
	}

	public long getLong(String tag_name) {
		return attribute.getLongValue(tag_name);
	}

	/**
	 * Narrowing casts keep the low bits, e.g. 300 read as a byte gives 44.
	 */
	public short getShort(String tag_name) {
		return (short) attribute.getIntValue(tag_name);
	}

	public byte getByte(String tag_name) {
		return (byte) attribute.getIntValue(tag_name);
	}

	public void set(String tag_name, int value) {
		attribute.setIntValue(tag_name, value);
		dispatchUpdateEvent(tag_name);
	}

	public void set(String tag_name, long value) {
		attribute.setLongValue(tag_name, value);
		dispatchUpdateEvent(tag_name);
	}

	public String getString(String tag_name) {
		return attribute.getStringValue(tag_name);
	}

	public void set(String tag_name, String value) {
		attribute.setStringValue(tag_name, value);
		dispatchUpdateEvent(tag_name);
	}

	public Module getModule(String tag_name) {
		System.out.println("tagName======" + tag_name);
		return (Module) attribute.getObjectValue(tag_name);
	}

	public void set(String tag_name, Module value) {
		attribute.setObjectValue(tag_name, value);
		dispatchUpdateEvent(tag_name);
	}

	public void set(String tag_name, DataInputStream dis) {
		// Reads one value for a single tag according to its declared type; a tag with no declared
		// type reads nothing, and "grup" builds a Group from the tag's parm.
		String tagtype = getTagStyle(tag_name, "type");
		if (tagtype == null) {
			return;
		}
		try {
			if ("byte".equals(tagtype)) {
				set(tag_name, dis.readByte());
			} else if ("short".equals(tagtype)) {
				set(tag_name, dis.readShort());
			} else if ("int".equals(tagtype)) {
				set(tag_name, dis.readInt());
			} else if ("long".equals(tagtype)) {
				set(tag_name, dis.readLong());
			} else if ("string".equals(tagtype)) {
				set(tag_name, dis.readUTF());
			} else if ("grup".equals(tagtype)) {
				String parm = getTagStyle(tag_name, "parm");
				Group grup = new Group();
				grup.init(dis, getCuteXmlModel("grup"), parm);
				set(tag_name, grup);
			}
		} catch (Exception e) {
			Log.error("Module.setLoading phát sinh bất thường " + tag_name + "," + tagtype, e);
		}
	}

	public Object getObject(String tag_name) {
		return attribute.getObjectValue(tag_name);
	}

	public void remove(String tag_name) {
		attribute.removeValue(tag_name);
	}

	public String name(String tag_name) {
		return getString(tag_name, "name");
	}

	public String getString(String tag_name, String att_name) {
		Object tag_att = cuteXml.getAtt(tag_name, att_name);
		if (tag_att == null) {
			return null;
		}
		return tag_att.toString();
	}

	public int getInt(String tag_name, String att_name) {
		// Integer.parseInt throws NumberFormatException when the attribute is missing or not
		// numeric.
		return Integer.parseInt(getString(tag_name, att_name));
	}

	public Object getUserDefinedValue(String property) {
		if ("icon".equals(property)) {
			// 方便主界面使用的xml标签
			return getIcon();
		} else if ("post".equals(property) || "pash".equals(property)) {
			// "post" and "pash" values are mapped through Config.gangConfig.
			return Config.gangConfig(getString(property));
		} else {
			Object obj = getObject(property);
			// An empty string becomes "Không" for display, except under "name", e.g. "desc" = ""
			// gives "Không" but "name" = "" stays "".
			if (obj != null && obj instanceof String && "".equals(obj) && !"name".equals(property)) {
				return "Không";
			}
			return obj;
		}
	}

	/**
	 * 获取tag中xml标签对应的属性
	 * 
	 * @param tag
	 * @param xmlatt
	 * @return
	 */
	public String getTagStyle(String tag, String xmlatt) {
		return getString(tag, xmlatt);
	}

	/**
	 * 更新视图数据
	 * 
	 */
	public void update() {
		dispatchUpdateEvent(null);
	}

	/**
	 * 更新指定属性的数据
	 * 
	 * @param property
	 */
	public void update(String property) {
		dispatchUpdateEvent(property);
	}

	/**
	 * 根据MODULE类型创建模型对象
	 * 
	 * @param is
	 * @param xmlID
	 * @return
	 */
	public static final Module createModule(InputStream is, String xmlID, String parm) {
		Module module = null;
		// A Group returns right after its own init, which needs the parm, and skips the generic
		// init below.
		if ("grup".equals(xmlID)) {
			module = new Group();
			((Group) module).init(is, getCuteXmlModel(xmlID), parm);
			return module;
		}
		else if ("role".equals(xmlID) || "srle".equals(xmlID) || "spet".equals(xmlID) || "pet".equals(xmlID) || "npc".equals(xmlID) || "lkrl".equals(xmlID)
				|| "mmnt".equals(xmlID) || "mnst".equals(xmlID) || "bpet".equals(xmlID) || "brle".equals(xmlID)) {
			module = new Creature();
		} else if ("spck".equals(xmlID)) {
			module = new Package();
		}
		else if ("equp".equals(xmlID) || "pequp".equals(xmlID) || "prop".equals(xmlID) || "skil".equals(xmlID) || "sequ".equals(xmlID) || "fmla".equals(xmlID) || "fb".equals(xmlID)
				|| "bfb".equals(xmlID)) {
			module = new Item();
		} else if ("itmz".equals(xmlID)) {
			module = new Itemz();
		} else if ("efct".equals(xmlID)) {
			module = new Effect();
		} else if ("task".equals(xmlID)) {
			// 任务
			module = new Task();
		} else if ("mail".equals(xmlID)) {
			module = new Mail();
		} else {
			// Unknown ids get a plain Module, parsed with the model of that name.
			module = new Module();
		}
		// "pequp" is parsed with the "equp" model but keeps xmlId "pequp", while "bfb" is parsed
		// with "fb" and also labelled "fb".
		if ("pequp".equals(xmlID)) {
			module.init(is, "equp");
			module.xmlId = "pequp";
		} else if ("bfb".equals(xmlID)) {
			module.init(is, "fb");
			module.xmlId = "fb";
		} else {
			module.init(is, xmlID);
		}
		return module;
	}

	/**
	 * 解析数据创建模型对象
	 * 
	 * @param is
	 * @param xmlID
	 * @return
	 */
	public static final Module createModule(InputStream is, String xmlID) {
		return createModule(is, xmlID, null);
	}

	/**
	 * 设置参考使用的服务器端模型仓库管理器
	 * 
	 * @param model
	 */
	public static void setPackageModel(PackageModel model) {
		modelPackage = model;
	}

	/**
	 * 产生指定名称的服务器端端模型
	 * 
	 * @param xmlName
	 * @return
	 */
	public static CuteXmlModel getCuteXmlModel(String xmlName) {
		// Appends ".cxml" to the name, so "grup" is looked up as "grup.cxml".
		return (CuteXmlModel) modelPackage.getModelByName(xmlName + ".cxml");
	}
}
