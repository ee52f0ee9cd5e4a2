/*
 * Builds the display text and the icon choices for a game item, choosing the format by the item's
 * module kind. getFullDesc and getSimpleDesc pass each kind (equipment, prop, fmla or fb) to its
 * own builder. Each builder reads fields by short keys and nested Group lists, then joins label
 * lines made by getDescTag, some of them wrapped by StringUtil.combineXml in an "sp" element with
 * a "ct" colour. Equipment and skill text read the global Player.player, and formula text reads
 * RoleFrame.instance, so both must exist before any text is built. getUserDefinedValue computes
 * the icolo, icon and lock1 properties and hands every other name to the parent.
 */
package com.ea.product.module;

import com.ea.engine.model.AModel;
import com.ea.engine.model.ImageModel;
import com.ea.product.MainMIDlet;
import com.ea.product.frame.RoleFrame;
import com.ea.product.world.Player;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;
import com.ea.util.text.StringUtil;

public class Item extends Module {

	/**
	 * 是否装备道具
	 * 
	 * @return
	 */
	public boolean isEqupItem() {
		// An item counts as equipment when its module kind is "equp" or "pequp"; every other kind
		// returns false.
		if (!isModule("equp")
				&& !isModule("pequp"))
			return false;
		return true;
	}

	/**
	 * 获得道具的数据
	 * 
	 * @return
	 */
	public String getFullDesc() {
		// Kinds are tested in the order equipment, prop, fmla, fb. A kind that matches none of
		// them gives an empty string, not null.
		if (isEqupItem())
			return getEqupDesc();
		if (isModule("prop"))
			return getPropDesc();
		if (isModule("fmla"))
			return getFrlaDesc();
		if (isModule("fb"))
			return getFaboDesc();

		return "";
	}

	/**
	 * Uses the same dispatch as getFullDesc, but equipment and props go to their shorter builders;
	 * fmla and fb give the same text in both methods.
	 */
	public String getSimpleDesc() {
		if (isEqupItem())
			return getEqupSimDesc();
		if (isModule("prop"))
			return getPropSimDesc();
		if (isModule("fmla"))
			return getFrlaDesc();
		if (isModule("fb"))
			return getFaboDesc();

		return "";

	}

	/**
	 * Lists, in order: the name with a lock note, the bind line, type, grade and level, then the
	 * "ls" bonus rows in yellow, the "juex" skills in purple with level markers, and last the desc
	 * text.
	 */
	public String getFaboDesc() {
		StringBuffer sb = new StringBuffer();
		// 法宝名字
		sb.append(getName())
				.append(getByte("lock") == 2 ? "(Khoá)" : "")
				.append("<br/>");

		sb.append(getByte("bind") == 0 ? "Trang bị bị " : "Đã khoá ")
				.append("<br/>");

		sb.append(getDescTag("Loại ", Config.equpTypeName(getType())));

		sb.append(getDescTag("Cấp độ ", getGrade()));

		// 法宝等级
		sb.append(getDescTag("Cấp pháp bảo ", getStringValue("level")));

		// The results of getModule for "ls" (and "juex" below) are cast to Group without a null
		// check, so the item must carry both lists.
		LinkedList ls = ((Group) getModule("ls")).getModules();

		String ling = getDescTag("Linh tuỷ ", "");
		sb.append(StringUtil.combineXml(ling, "sp", new String[] { "ct",
				"yellow" }));
		for (LinkedListItem item = ls.getFirst(); item != null; item = item
				.getNext()) {
			Module mo = (Module) item;
			String tag = mo.getString("tag");
			int value = mo.getInt("value");
			// Rows with a zero value are skipped. A nonzero value1 is added as an extra term, so
			// value 5 and value1 2 print "...5+2".
			if (value == 0)
				continue;
			StringBuffer sbLs = new StringBuffer();
			sbLs.append("Tăng").append(Config.attName(tag)).append(value);

			int value1 = mo.getInt("value1");
			if (value1 != 0)
				sbLs.append("+").append(value1);
			String tempsbls = StringUtil.combineXml(sbLs.toString(), "sp",
					new String[] { "ct", "yellow" });
			sb.append("  ").append(tempsbls).append("<br/>");
		}

		// 获得绝学
		LinkedList juex = ((Group) getModule("juex"))
				.getModules();
		String juexstring = getDescTag("Tuyệt học", "");
		sb.append(StringUtil.combineXml(juexstring, "sp", new String[] { "ct",
				"purpl" }));
		int skilcont = 0;
		for (LinkedListItem item = juex.getFirst(); item != null; item = item
				.getNext()) {
			Module mo = (Module) item;
			String name = mo.getString("name");

			// The fourth skill (skilcont 3, counting from zero) shows as "???" while this item's
			// level is below 10. Any name that contains "?" then gets only a line break and no
			// level markers.
			if (skilcont == 3 && getInt("level") < 10) {
				name = "???";
			}
			skilcont++;
			sb.append(
					StringUtil
							.combineXml("  " + name + "  ", "sp", new String[] {
									"ct", "purpl" }));
			if (name.indexOf("?") != -1) {
				sb.append("<br/>");
			} else {
				LinkedList jej = ((Group) mo.getModule("jej"))
						.getModules();
				int cont = 0;
				// Each "jej" entry prints its position, counting from 1, followed by "/" except
				// after the last entry. An entry is red when the item's level is below its int1
				// and green otherwise; for example, int1 values 3, 6 and 9 at level 5 print a
				// green 1/, a red 2/ and a red 3.
				for (LinkedListItem jxitem = jej.getFirst(); jxitem != null; jxitem = jxitem
						.getNext()) {
					Module juexmo = (Module) jxitem;
					juexmo.getString("string0");
					int juexlevel = juexmo.getInt("int1");
					cont++;
					String lastindex = (jxitem == jej.getLast()) ? "" : "/";
					String juejief = (getInt("level") < juexlevel) ? "red"
							: "green";
					String s = StringUtil.combineXml((cont) + lastindex, "sp",
							new String[] { "ct", juejief });
					sb.append(s);
				}
				sb.append("<br/>");
			}

		}

		// 法宝描述
		sb.append(getString("desc"));
		return sb.toString();
	}

	/**
	 * 获得装备昏的详细信息
	 * 
	 * @return
	 */
	public String getEqupHunDesc() {
		// Lists each nonzero "hsx" attribute as its name and "+value", and notes entries whose
		// canm byte is 0. Because value is read with Integer.parseInt, a non-numeric value throws
		// NumberFormatException.
		LinkedList grp = getItemHunsx();
		StringBuffer sb = new StringBuffer();
		for (LinkedListItem item = grp.getFirst(); item != null; item = item
				.getNext()) {
			Module mo = (Module) item;
			String htag = mo.getString("tag");
			String vual = mo.getString("value");

			if (Integer.parseInt(vual) == 0)
				continue;

			byte can = mo.getByte("canm");
			String canstr = can == 0 ? "(Không thể di chuyển)" : "";
			sb.append("  ").append(Config.attName(htag)).append("+").append(
					vual).append(canstr).append("<br/>");
		}

		return sb.toString();
	}

	/**
	 * 获得道具的描述
	 */
	public String getEqupDesc() {
		// Starts from the short equipment text, then adds optional sections in a fixed order: the
		// "lsx" bonuses, the hun slots, xhsx, fumo and the suit block.
		StringBuffer sb = new StringBuffer();

		sb.append(getEqupSimDesc());

		// 获得道具的二级属性
		LinkedList grp = ((Group) getModule("lsx"))
				.getModules();
		int size = grp.getLength();
		if (size > 0) {
			// The heading shows "+lsxn" only when lsxn is nonzero.
			String ling = getDescTag("Linh", getByte("lsxn") == 0 ? ""
					: ("+" + getByte("lsxn")));
			sb.append(StringUtil.combineXml(ling, "sp", new String[] { "ct",
					"green" }));

			for (LinkedListItem item = grp.getFirst(); item != null; item = item
					.getNext()) {
				Module mo = (Module) item;
				String tag = mo.getString("tag");
				int value = mo.getInt("value");
				if (value == 0)
					continue;
				StringBuffer sbLs = new StringBuffer();
				sbLs.append("Tăng").append(Config.attName(tag)).append(value);
				int value1 = mo.getInt("value1");
				if (value1 != 0)
					sbLs.append("+").append(value1);

				sb.append("  ").append(sbLs.toString()).append("<br/>");
			}

		}

		// The hun section appears only when the slot maximum hsxm is positive, shown as
		// "current/max". Attribute rows are added only once at least one slot is filled.
		if (getByte("hsxm") > 0) {
			byte currentH = getByte("hsxc");
			String hun = getDescTag("Hồn", currentH + "/"
					+ getByte("hsxm"));
			sb.append(StringUtil.combineXml(hun, "sp", new String[] { "ct",
					"blue" }));

			if (currentH > 0)
				sb.append(getEqupHunDesc());

		}

		// 蓄魂
		LinkedList xhsx = ((Group) getModule("xhsx")).getModules();
		size = xhsx.getLength();
		if (size > 0) {

			// Whether this item is being worn decides the format. An unworn item shows its base
			// percentages; a worn item shows how many worn pieces carry xhsx and adds a bonus.
			Item curequ = Player.player.getWearEquById(getId());

			String xuhun = "";

			if (curequ == null) {
				xuhun = getDescTag("Tục hồn", "");
				sb.append(StringUtil.combineXml(xuhun, "sp", new String[] {
						"ct", "orage" }));
				for (LinkedListItem item = xhsx.getFirst(); item != null; item = item
						.getNext()) {
					Module xhModule = (Module) item;
					String tag = xhModule.getString("string0");
					int value = xhModule.getInt("int1");
					sb.append("  ").append(Config.attName(tag))
							.append(value).append("%").append("<br/>");

				}

			} else {

				int cont = 0;
				// Counts the worn slots in equPosStr whose item has a nonempty xhsx list. Empty
				// slots report isNull and are skipped.
				for (int i = 0; i < Player.player.equPosStr.length; i++) {
					Item temp = Player.player.getWearEquip(
							Player.player.equPosStr[i]);
					if (temp.isNull())
						continue;
					LinkedList xhsxTemp = ((Group) temp
							.getModule("xhsx")).getModules();

					int sizeTemp = xhsxTemp.getLength();
					if (sizeTemp > 0)
						cont++;
				}

				// Each worn xhsx piece after the first adds 1 to every percentage. With cont 4,
				// vaEnd is 3, so an int1 of 5 shows "+8%"; a cont of 0 or 1 adds nothing.
				int vaEnd = cont <= 1 ? 0 : cont - 1;
				xuhun = getDescTag("Tục hồn ", cont + "/9");
				sb.append(StringUtil.combineXml(xuhun, "sp", new String[] {
						"ct", "orage" }));

				for (LinkedListItem item = xhsx.getFirst(); item != null; item = item
						.getNext()) {
					Module xhModule = (Module) item;
					String tag = xhModule.getString("string0");
					int value = xhModule.getInt("int1") + vaEnd;
					sb.append("  ").append(Config.attName(tag)).append("+")
							.append(value).append("%").append("<br/>");
				}
			}

		}

		// A null result skips this section. Otherwise the first element is read as an attribute
		// tag and the second as its value.
		String[] fomoarr = Player.player.getFumo(getId());
		if (fomoarr != null) {
			sb.append(getDescTag("Phụ hồn", ""));
			String fuV = Config.attName(fomoarr[0]) + "+" + fomoarr[1];
			sb.append(StringUtil.combineXml(fuV, "sp", new String[] { "ct",
					"green" }));
		}

		// 获得装备的套装信息
		sb.append(getEquSuitDesc());

		return sb.toString();
	}

	/**
	 * 装备的套装属性
	 * 
	 * @return
	 */

	public String getEquSuitDesc() {

		// Suit data is looked up by suid in Player.player's suit map. A zero id, a null map or an
		// id not in the map gives an empty string.
		int suitid = getInt("suid");

		System.out.println("套装ID======" + suitid);
		if (suitid != 0 && Player.player.getSuit() != null) {

			Module suitM = (Module) Player.player.getSuit().get(
					new Integer(suitid));

			if (suitM == null)
				return "";
			StringBuffer sb = new StringBuffer();

			// 加载suit的信息
			int size = suitM.getByte("size");

			System.out.println("Group=======" + suitM.getModule("eidn"));
			System.out.println("list=====" + ((Group) suitM.getModule("eidn"))
					.getModules());
			LinkedList list = ((Group) suitM.getModule("eidn"))
					.getModules();
			int cont = 0;
			// Counts the suit members, listed by int0 in "eidn", for which getWearEquSuit returns
			// 1. That count goes into the heading, so 2 of 4 worn shows "(2/4)".
			for (LinkedListItem item = list.getFirst(); item != null; item = item
					.getNext()) {
				Module mo = (Module) item;
				int suitsid = mo.getInt("int0");
				// === 套装中其他装备做检索
				int equTemp = Player.player.getWearEquSuit(suitsid);
				if (equTemp == 1)
					cont++;

			}

			String name = getDescTag("Bộ đồ ", suitM.getName() + "(" + cont
					+ "/" + size + ")");
			sb.append(StringUtil.combineXml(name, "sp", new String[] { "ct",
					"purpl" }));

			LinkedList suitm = ((Group) suitM.getModule("sues"))
					.getModules();
			int ctemp = 0;
			// Each "sues" entry becomes one tier line, built from its piece count byte0 and its
			// text string1.
			for (LinkedListItem item = suitm.getFirst(); item != null; item = item
					.getNext()) {
				Module mo = (Module) item;
				byte num = mo.getByte("byte0");
				String mes = mo.getString("string1");

				sb
						.append("  ")
						.append(getDescTag(num + "Món", mes));
				ctemp++;

			}

			sb.append(suitM.getString("desc"));

			return sb.toString();
		} else
			return "";

	}

	/**
	 * 装备的简单信息描述
	 */
	public String getEqupSimDesc() {
		StringBuffer sb = new StringBuffer();
		// The locked note is added when either god or bind is nonzero. The color string is also
		// used as the "ct" colour of the name.
		String name = getName()
				+ ((getByte("god") == 0 && getByte("bind") == 0) ? ""
						: "(Đã khoá)");
		String color = getString("color");
		sb.append(StringUtil.combineXml(name, "sp", new String[] { "ct", color }))
				.append("<br/>");

		// An empty sex field gives no gender suffix, and an empty job field gives no job line.
		// Grade, durability as "wearcur/wearmax" and price are always printed.
		String sex = "".equals(getString("sex")) ? "" : "("
				+ Config.SexName(getString("sex")) + ")";
		String type = Config.equpTypeName(getType()) + sex;
		sb.append(getDescTag("Loại", type));
		String job = "".equals(getString("job")) ? "" : Config
				.jobName(getString("job"));

		if (!"".equals(job)) {
			sb.append(getDescTag("Môn phái", job));
		}
		sb.append(getDescTag("Cấp độ ", getGrade()));
		sb.append(getDescTag("Độ bền ", getInt("wearcur") + "/"
				+ getInt("wearmax")));
		sb.append(getDescTag("Giá bán ra ", new Integer(getInt("price"))));
		return sb.toString();
	}

	/**
	 * Returns an empty string for a null item. Passive ("bdjn") skills show no cost line.
	 */
	public String getSkillDesc() {
		StringBuffer sb = new StringBuffer();

		if (isNull())
			return "";

		sb.append(getName()).append("<br/>");

		String zylx = getString("zylx");

		String type = "Chủ động ";
		if ("bdjn".equals(zylx)) {
			type = "Bị động ";
		}
		sb.append(getDescTag("Loại", type));
		if (!"Bị động ".equals(type)) {
			String useSuf = "";
			// The cost is the first nonzero of mpuse, lquse and hluse, each with its own unit. If
			// all three are zero, 0 is shown with the hluse unit.
			int use = getInt("mpuse");
			useSuf = "điểm pháp lực ";
			if (use == 0) {
				use = getInt("lquse");
				useSuf = "điểm nộ khí ";
			}
			if (use == 0) {
				use = getInt("hluse");
				useSuf = "điểm hoạt lực ";
			}
			sb.append(getDescTag("tiêu hao ", use + useSuf));

		}
		sb.append(getDescTag("Hiệu quả ", getDesc())).append("<br/>");
		// 如果是法宝
		type = getString("type");
		// For fb skills, a red requirement line appears when the skill's grade is above the
		// current fb item's level, for example grade 12 against level 10. Nothing is added when
		// there is no fb item.
		if ("fb".equals(type)) {
			Item fabo = Player.player.getFbItem();
			if (fabo != null && !fabo.isNull()) {
				int skilGrade = getShort("grade");
				int faboGrade = fabo.getInt("level");
				if (skilGrade > faboGrade) {
					sb.append(
							StringUtil.combineXml("Cần cấp độ "
									+ "pháp bảo:"
									+ skilGrade, "sp", new String[] { "ct",
									"red" })).append("<br/>");
				}

			}
		}
		return sb.toString();
	}

	/**
	 * 获取配方的数据
	 * 
	 * @return
	 */
	public String getFrlaDesc() {
		StringBuffer sb = new StringBuffer();
		String name = getName();
		sb.append(StringUtil.combineXml(name, "sp", new String[] { "ct",
				"green" }));
		// Learned status is checked by looking up this item's id, as an Integer, in
		// RoleFrame.instance's map of learned formulas.
		sb
				.append(
						RoleFrame.instance.getStudyFmla().containsKey(
								new Integer(getId())) ? "[Đã học]"
								: "[Chưa học]").append("<br/>");

		sb.append(getDescTag("Loại", "Phối phương"));
		sb.append(getDescTag("Kĩ năng cần", Config
				.lifeSkillTagName(getString("tag"))
				+ getInt("nsklv") + "cấp"));

		sb.append(getDescTag("Tiêu hao hoạt lực", getString("vity")));
		sb.append(getDescTag("Giá bán ra", new Integer(1)));

		// A cntra of 1 means tradeable and 2 means locked; any other value, 0 included, means not
		// tradeable.
		byte cntra = getByte("cntra");
		String temp = "Không thể giao dịch";
		if (cntra == 1) {
			temp = "Có thể giao dịch";
		} else if (cntra == 2) {
			temp = "Đã khoá (Không thể giao dịch)";
		}

		sb.append(getDescTag("Giao dịch", temp)).append("<br/>");
		sb.append(getDesc());
		return sb.toString();
	}

	/**
	 * 获得道具的描述信息
	 */
	public String getPropDesc() {
		StringBuffer sb = new StringBuffer();
		sb.append(getName()).append("<br/>");
		sb.append(getDescTag("Loại", Config.propTagName(getType())));
		sb.append(getDescTag("Cấp độ ", getGrade()));
		sb.append(getDescTag("Giá bán ra", new Integer(getInt("price"))));
		sb.append(getDescTag("Cộng tầng", new Integer(getInt("numax"))));

		// Effect descriptions are collected first so that their count decides the layout. One
		// effect goes inline after the label, several go under an empty label, and none prints no
		// effect line. Every entry in efcts is cast to Effect.
		LinkedList list = getItemEffectrs();
		int cont = 0;
		StringBuffer sbTemp = new StringBuffer();
		for (LinkedListItem item = list.getFirst(); item != null; item = item
				.getNext()) {
			Effect eTemp = (Effect) item;
			sbTemp.append(eTemp.getString("desc")).append("<br/>");
			cont++;
		}

		if (cont > 0) {
			if (cont > 1) {
				sb.append(getDescTag("Hiệu quả ", ""));
				sb.append(sbTemp.toString());
			} else
				sb.append(getDescTag("Hiệu quả ", sbTemp.toString()));
		}

		// Uses the same cntra mapping as the formula text: 1 tradeable, 2 locked, anything else
		// not tradeable.
		byte cntra = getByte("cntra");
		String temp = "Không thể giao dịch";
		if (cntra == 1) {
			temp = "Có thể giao dịch";
		} else if (cntra == 2) {
			temp = "Đã khoá (Không thể giao dịch)";
		}

		sb.append(getDescTag("Giao dịch", temp));
		sb.append(getDesc());
		return sb.toString();
	}

	/**
	 * Same as getPropDesc but without the stack size, the trade state and the desc text.
	 */
	public String getPropSimDesc() {
		StringBuffer sb = new StringBuffer();
		sb.append(getName()).append("<br/>");
		sb.append(getDescTag("Loại", Config.propTagName(getType())));
		sb.append(getDescTag("Cấp độ ", getGrade()));
		sb.append(getDescTag("Giá bán ra", new Integer(getInt("price"))));

		LinkedList list = getItemEffectrs();
		int cont = 0;
		StringBuffer sbTemp = new StringBuffer();
		for (LinkedListItem item = list.getFirst(); item != null; item = item
				.getNext()) {
			Effect eTemp = (Effect) item;
			sbTemp.append(eTemp.getString("desc")).append("<br/>");
			cont++;
		}

		if (cont > 0) {
			if (cont > 1) {
				sb.append(getDescTag("Hiệu quả ", ""));
				sb.append(sbTemp.toString());
			} else
				sb.append(getDescTag("Hiệu quả ", sbTemp.toString()));
		}

		return sb.toString();
	}

	/**
	 * 获取Tag描述
	 * 
	 * @param tagname
	 * @param vual
	 * @return
	 */
	public static String getDescTag(String tagname, Object vual) {
		// Produces "[tagname]:value<br/>", so ("Loại", "Phối phương") gives "[Loại]:Phối
		// phương<br/>". The value goes through StringBuffer.append(Object), so a null value prints
		// as "null".
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(tagname).append("]").append(":").append(vual)
				.append("<br/>");
		return sb.toString();
	}

	/**
	 * 获得自定义属性值
	 * 
	 * @param property
	 * @return
	 */

	public Object getUserDefinedValue(String property) {
		// icolo maps the item's color to a background image through getItemBgColor, and gives null
		// for a null item.
		if ("icolo".equals(property)) {
			if (isNull())
				return null;
			String color = getString("color");

			return getItemBgColor(color);
		}

		if ("icon".equals(property)) {
			// For skill modules the parent's icon is switched off its original image and changed.
			// For fb skills it turns grey while the fb item's level is below the skill grade and
			// recovers otherwise. Other skills turn grey when caus is 0. The casts require the
			// icon to be an ImageModel. Items that are not skills get the parent's icon unchanged.
			if (isModule("skil")) {
				// 判断技能是否能的被学习
				String type = getString("type");
				if ("fb".equals(type)) {
					Item itemfb = Player.player.getFbItem();

					if (itemfb != null && !itemfb.isNull()) {
						AModel amodel = super.getIcon();
						((ImageModel) amodel)
								.useOriginal(false);
						if (itemfb.getInt("level") < getShort("grade"))
							((ImageModel) amodel)
									.setGray();
						else {
							((ImageModel) amodel).recover();
						}
					}
				} else {
					// 可以被耍的技能

					if (getByte("caus") == 0) {
						AModel amodel = super.getIcon();
						((ImageModel) amodel)
								.useOriginal(false);
						((ImageModel) amodel).setGray();
					}

				}
			}
			return super.getIcon();

		}

		if ("lock1".equals(property)) {

			if (isNull())
				return null;

			byte lock = getByte("lock");

			// lock1 returns a lock image only on Android, Android480 or Nokia N97 builds. A lock
			// of 2 or 1 picks one of two images; any other value gives null.
			if (!(MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet
					.isNokiaN97()))
				return null;

			if (lock == 2)
				return "ui_lock01.cpng";
			else if (lock == 1)
				return "ui_lock02.cpng";
			return null;
		}

		return super.getUserDefinedValue(property);
	}

	public void update() {
		// lock1 is refreshed after the parent update so the lock image matches the current lock
		// byte.
		super.update();
		update("lock1");
	}

	/**
	 * Only the four listed colours map to an image; any other colour, and null, gives null.
	 */
	public static String getItemBgColor(String color) {
		if ("green".equals(color))
			return "ioth_g.cpng";

		if ("blue".equals(color))
			return "ioth_b.cpng";

		if ("purpl".equals(color))
			return "ioth_p.cpng";

		if ("orage".equals(color))
			return "ioth_o.cpng";

		return null;
	}

	/**
	 * 能否在战斗中使用
	 * 
	 * @return
	 */
	public boolean getBattleUse() {
		// True only when the byte is exactly 1; the same rule holds for cnuse below.
		return getByte("cnubt") == 1;
	}

	public boolean getCanUse() {
		return getByte("cnuse") == 1;
	}

	public boolean getRunBusinessUse() {
		// getType() must return non-null here, or equals throws NullPointerException.
		return getType().equals("ps");
	}

	/**
	 * 道具描述
	 * 
	 * @return
	 */
	private String getDesc() {
		return getString("desc");
	}

	/**
	 * 效果集合
	 * 
	 * @return
	 */
	public LinkedList getItemEffectrs() {
		return ((Group) getModule("efcts")).getModules();
	}

	public LinkedList getItemHunsx() {
		return ((Group) getModule("hsx")).getModules();
	}

	/**
	 * 道具的克隆操作
	 */
	public Module clone(Module target) {
		// A null target makes a new Item, so the parent's clone fills an object of this class. A
		// non-null target is passed through to the parent unchanged.
		Module module = target;
		if (module == null)
			module = new Item();
		return super.clone(module);
	}
}
