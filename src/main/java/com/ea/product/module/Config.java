/*
 * Loads five shared configuration tables from client resources and exposes static lookups into
 * them by tag. loadModules must run before any lookup, because until then every table field is
 * null and a lookup throws NullPointerException. Many lookups (job, sex, attribute, channel, task
 * state, gang post and life skill) all read the same global table and differ only in which tag the
 * caller passes. The others read either the entry's name or a named attribute such as "icon" or
 * "fullpos" from the equipment, device, skill or item tables.
 */
package com.ea.product.module;

import com.ea.engine.model.CuteXmlModel;
import com.ea.engine.model.M;

/**
 * 公用配置表
 * 
 */
public class Config extends Module {
	private static Config global;
	private static Config equip ;
	private static Config mobile ;
	private static Config skill ;
	private static Config prop ;
	
	public Config(String xmlId) {
		this.xmlId = xmlId;
		// The table file is the id plus ".cxml", for example "cglb.cxml" for the global table.
		cuteXml = (CuteXmlModel) M.instance.getClientResource(xmlId
				+ ".cxml");
	}
	
	
	// ****************************公共**********************************//
	public static void loadModules() {
		// Calling this again replaces all five tables with newly loaded instances.
		global = new Config("cglb");
		equip = new Config("ceqp");
		mobile = new Config("cmbl");
		skill = new Config("cskl");
		prop = new Config("cpop");
	}	

	public static String jobName(String tag) {
		return global.name(tag);
	}

	public static String SexName(String tag) {
		return global.name(tag);
	}

	public static String attName(String tag) {
		return global.name(tag);
	}

	public static String chatChannelName(String tag) {
		return global.name(tag);
	}

	public static String getZfName(String tag) {
		return global.name(tag);
	}

	public static String getzfAniName(String tag) {
		// Reads the "anmt" attribute, not the name, from the same global entry.
		return global.getString(tag, "anmt");
	}

	public static String getLifeSkillIcon(String tag) {
		return global.getString(tag, "icon");
	}

	public static String getPetType(String tag) {
		return global.getString(tag, "value");
	}

	// ***************************装备部位*********************************//
	public static String equpPos(String tag) {
		return equip.getString(tag, "fullpos");
	}

	public static String equpTypeName(String tag) {
		return equip.getString(tag, "name");
	}
	
	public static String equpPosImageName(String fupos) {
		return equip.getString(fupos, "value");
	}

	// ***************************物品组*********************************//
	public static String propTagName(String tag) {
		return prop.name(tag);
	}

	// ***************************任务*********************************//
	public static String taskState(String tag) {
		return global.name(tag);
	}

	// ***************************心法*********************************//
	public static String xinfName(String tag) {
		return skill.name(tag);
	}

	// 心法图标id
	public static String xinfIcon(String tag) {
		return skill.getString(tag, "icon");
	}
	
	// ***************************移动设备配置表*********************************//
	public static int connectType(String tag) {
		// Reads "contype" from the device table as an int.
		return mobile.getInt(tag, "contype");
	}
	
	public static String connectName(String tag) {
		return mobile.name(tag);
	}

	// ***************************帮派 *********************************//
	/** 帮派职务配置表 */
	public static String gangConfig(String tag) {
		String result = global.name(tag);
		// A tag with no name gets a fixed fallback text instead of null, so callers can display
		// the result directly.
		return result==null?"Không":result;
	}
	
	// ***************************生活技能*********************************//
	/** 生活技能名称 */
	public static String lifeSkillTagName(String tag) {
		String result = global.name(tag);
		// A missing name becomes the empty string.
		return result==null?"":result;
	}
}
