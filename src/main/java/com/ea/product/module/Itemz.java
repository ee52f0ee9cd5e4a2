/*
 * Wraps one inventory slot made of a slot index, a category string, a count and a nested Module
 * stored under "item", and turns these into values for the UI through getUserDefinedValue keys for
 * icon, background, count label and lock icon. Most accessors check that the nested module exists
 * and is not flagged empty before reading it, falling back to "", -1 or null. Description text
 * casts the nested module to Ghost when the category is "pet", and to Item otherwise.
 */
package com.ea.product.module;

import com.ea.product.world.Ghost;

public class Itemz extends Module {

	/**
	 * Leaves the slot flagged empty, as set by the Module constructor.
	 */
	public Itemz() {
	}

	/**
	 * Each set call also dispatches an update event for its tag; the empty flag is cleared only
	 * after all four tags are filled.
	 */
	public Itemz(short index, String cate, Module item, short num) {
		set("index", index);
		set("cate", cate);
		set("num", num);
		set("item", item);
		isNull = false;
	}

	public Object getUserDefinedValue(String property) {
		// When the slot itself is flagged empty, "icon" matches no branch here and falls through
		// to Module.getUserDefinedValue, which reads this slot's own icon tag.
		if ("icon".equals(property) && !isNull()) {
			// 方便主界面使用的xml标签
			if (getItem() != null && !getItem().isNull()) {
				// 当不存在道具的时候表示道具使空
				return getItem().getIcon();
			} else {
				return null;
			}
		} else if ("icolo".equals(property)) {
			// call image background with the rareness
			if (isNull()) {
				return null;
			}
			// The slot's own color tag wins; only an empty string falls back to the nested item's
			// color, e.g. slot color "" and item color "blue" give "ioth_b.cpng".
			String color = getString("color");
			if ("".equals(color)) {
				if (getItem() != null && !getItem().isNull()) {
					color = getItem().getString("color");
				} else {
					color = "";
				}
			}
			return getItemBgColor(color);
		} else if ("num1".equals(property)) {
			// call the number with the key & no zero
			if (isNull()) {
				return null;
			}
			// Counts below 2 give no label, so a single item shows no number while a stack of 5
			// shows "5".
			if (getNumber() < 2) {
				return null;
			}
			return new StringBuffer().append(getNumber()).append("").toString();

		} else if ("lock1".equals(property)) {
			// lock icon chosen by the item's lock state
			if (isNull()) {
				return null;
			}
			if (getItem() != null && !getItem().isNull()) {
				// check is lock
				byte lock = getItem().getByte("lock");
				if (lock == 2) {
					return "ui_lock01.cpng";
				} else if (lock == 1) {
					return "ui_lock02.cpng";

				} else {
					return null;
				}
			} else {
				return null;
			}

		}
		return super.getUserDefinedValue(property);
	}

	/**
	 * get item background img path with rareness
	 */
	public String getItemBgColor(String color) {
		if ("green".equals(color)) {
			return "ioth_g.cpng";
		} else if ("blue".equals(color)) {
			return "ioth_b.cpng";
		} else if ("purpl".equals(color)) {
			return "ioth_p.cpng";
		} else if ("orage".equals(color)) {
			return "ioth_o.cpng";
		} else {
			return null;
		}
	}

	public Module getItem() {
		// The "item" tag must hold a Module or nothing, or this cast fails.
		return (Module) getObject("item");
	}

	public String getItemFullDesc() {
		Module item = getItem();
		if (item == null || item.isNull()) {
			return "";
		}
		// For "pet" the nested module is later cast to Ghost, otherwise to Item, so it must be of
		// the matching class or a ClassCastException follows.
		if (getCate().equals("pet")) {
			return getPetMDesc();
		}
		return ((Item) item).getFullDesc();
	}

	/**
	 * Only a present, non-pet item gets the extra quantity line; empty slots and pets return
	 * getItemFullDesc() unchanged.
	 */
	public String getItemFullDescAndroidNumber() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(getItemFullDesc());
		Module item = getItem();
		if (item == null || item.isNull()) {
			return sbuf.toString();
		}
		if (getCate().equals("pet")) {
			return sbuf.toString();
		}
		sbuf.append("<br/>");
		sbuf.append(Item.getDescTag("Số lượng", new Integer(getNumber())));
		return sbuf.toString();
	}

	public String getPetMDesc() {
		Ghost pet = (Ghost) getItem();
		return getPetSimpleDesc(pet);
	}

	/**
	 * A null or empty pet gives "Không"; otherwise name, grade, the "cary" and "yaol" tags, the
	 * race mapped through Config.jobName, and the "zc"/"zcm" pair are joined with "<br/>".
	 */
	public static String getPetSimpleDesc(Ghost pet) {
		if (pet == null || pet.isNull()) {
			return "Không";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(pet.getName()).append("<br/>").append(Item.getDescTag("Cấp độ ", pet.getGrade())).append("<br/>").append(Item.getDescTag("Cấp độ đem theo", pet.getInt("cary") + ""))
				.append("<br/>").append(Item.getDescTag("Yêu lực", pet.getString("yaol"))).append("<br/>").append(Item.getDescTag("Chủng tộc", Config.jobName(pet.getString("race"))))
				.append("<br/>").append(Item.getDescTag("Độ trung thành", pet.getCombinationValue("zc", "zcm")));
		return sb.toString();
	}

	public String getItemSimpDesc() {
		Module item = getItem();
		if (item == null || item.isNull()) {
			return "";
		}
		return ((Item) item).getSimpleDesc();
	}

	public int getIndex() {
		// The index is stored as a short and widened to int here.
		return this.getShort("index");
	}

	public String getCate() {
		return this.getString("cate");
	}

	public int getItemId() {
		Module item = getItem();
		if (item == null || item.isNull()) {
			return -1;
		}
		return item.getId();
	}

	public String getItemName() {
		Module item = getItem();
		if (item == null || item.isNull()) {
			return "";
		}
		return item.getName();
	}

	public String getItemType() {
		Module item = getItem();
		if (item == null) {
			return "";
		}
		return item.getType();
	}

	public int getItemGrade() {
		Module item = getItem();
		if (item == null || item.isNull()) {
			return -1;
		}
		return item.getInt("grade");
	}

	public byte getItemPetr() {
		Module item = getItem();
		if (item == null || item.isNull()) {
			return -1;
		}
		return item.getByte("petr");
	}

	public int getNumber() {
		// The count is read as a short, so it wraps past 32767.
		return getShort("num");
	}

	public String getItemDesc() {
		Module item = getItem();
		if (item == null) {
			return "";
		}
		return item.getString("desc");
	}

	public String getItemPrice() {
		Module item = getItem();
		if (item == null) {
			return "";
		}
		// The "fmla" category reports a price of "1" whatever the item's own price tag holds, but
		// only when an item is present.
		if ("fmla".equals(getCate())) {
			return "1";
		}
		return item.getString("price");
	}

	// 更新数据
	public void update() {
		// A second event for "num1" is sent so listeners of the derived count label refresh as
		// well.
		super.update();
		update("num1");
	}

	public Module clone(Module target) {
		Module module = target;
		// Creating an Itemz here keeps the copy's overridden getUserDefinedValue and accessors.
		if (module == null) {
			module = new Itemz();
		}
		module.set("index", this.getIndex());
		Module temp = this.getItem();
		if (temp != null) {
			module.set("cate", this.getCate());
			module.set("num", this.getNumber());
			module.set("item", temp.clone(null));
			module.isNull = false;
		} else {
			module.isNull = true;
		}
		// Module.clone then copies xmlId, model, attribute set and empty flag from this object
		// onto the target.
		return super.clone(module);
	}
}
