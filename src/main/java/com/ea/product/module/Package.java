/*
 * Models one bag of item slots: the stored items live in the "itmzs" list, and getItemzs turns
 * them into a list of exactly capacity entries, either laid out by slot index or, for a filter
 * code, as copies of the accepted items. The class is its own Filter: getItemzs stores the chosen
 * code in filterType before enumerating, and accept reads that field to judge each entry. The set,
 * add, subtract and find methods all work on the full slot list, change the slot object in place
 * and call update on it. clone builds a Package by cloning each stored item.
 */
package com.ea.product.module;

import com.ea.util.Filter;
import com.ea.util.Log;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

public class Package extends Module implements Filter {

	/**
	 * Capacity written to "capc" by the constructor and again by clone, so a cloned bag reports 25
	 * slots whatever the source held.
	 */
	public static final int ROLEPACK_MAXNUM = 25;

	public Package() {
	}

	/**
	 * Set from the constructor's packnum and carried over by clone.
	 */
	private int currNum;

	public Package(short packid, int packnum) {
		set("id", packid);
		set("capc", ROLEPACK_MAXNUM);
		currNum = packnum;
		isNull = false;
	}

	/**
	 * 获取完整背包列表(不过滤)
	 */
	public LinkedList getItemzs() {
		return getItemzs(FILTER_ALL);
	}

	/**
	 * 按照背包过滤方式，获取背包数据
	 *
	 * @param filter
	 *            Filter Method
	 */
	public LinkedList getItemzs(int filter) {

		LinkedList raw = this.getItemsValue("itmzs");
		LinkedList filterList = null;
		boolean insert = false;
		// FILTER_ALL keeps the stored list itself and has updateItemzs place each item at its own
		// index, so the entries for occupied slots are the stored objects that setItemz and
		// addItemz change.
		if (filter == FILTER_ALL) {
			filterType = FILTER_ALL;
			filterList = raw;
			insert = true;
		} else {
			// filterType must be set before enumerate, because this object is passed as the Filter
			// and accept reads the field.
			filterType = filter;
			filterList = new LinkedList();
			LinkedList.LinkedListEnumeration enumerate = raw.enumerate(this);
			boolean haNext = enumerate.hasNextItems();
			// One-ahead walk: the next accepted item is fetched before the current one is added,
			// and the loop ends when none is left; each kept entry is temp.clone(null), not the
			// stored node.
			if (haNext) {
				Itemz temp = (Itemz) enumerate.nextItem();
				while (temp != null) {
					Itemz itemz = null;
					if (enumerate.hasNextItems()) {
						itemz = (Itemz) enumerate.nextItem();
					}
					filterList.add(temp.clone(null));
					temp = itemz;
				}
			}

		}

		// 重新计算包裹list
		return updateItemzs(filterList, insert);
	}

	/**
	 * 修整数据list,把null clone进去
	 */
	private LinkedList updateItemzs(LinkedList raw, boolean inser) {

		// Always yields exactly getCapacity() entries: raw entries are taken in order, and any
		// slot left once raw runs out gets an empty new Itemz().
		LinkedList itemzs = new LinkedList();
		Itemz itemz = (Itemz) raw.getFirst();
		int n = getCapacity();
		for (int i = 0; i < n; i++) {

			if (itemz == null) {
				itemzs.add(new Itemz());
			} else {
				// Filtered lists are packed: accepted items take slots 0, 1, 2 and so on
				// regardless of their index, and empty entries fill the rest.
				if (!inser) {
					// 先取下一个，再加入新列表
					Itemz itemzz = (Itemz) itemz.getNext();
					itemzs.add(itemz);
					itemz = itemzz;
				} else {
					// Full lists are laid out by index and assume raw is sorted by index: with
					// capacity 25 and stored indexes 0 and 3, slots 1, 2 and 4 to 24 get empty
					// placeholders. An item whose index is already passed never matches, so stored
					// indexes 3 then 1 leave slot 1 and all later slots empty; a null-flagged item
					// takes whatever slot the walk is on.
					if (itemz.isNull() || i == itemz.getIndex()) {
						Itemz itemzz = (Itemz) itemz.getNext();
						itemzs.add(itemz);
						itemz = itemzz;
					} else {
						itemzs.add(new Itemz());
					}
				}
			}

		}

		return itemzs;

	};

	/**
	 * Rebuilds the full index-laid-out list on each call, so list position matches item index; as
	 * a side effect filterType is reset to FILTER_ALL.
	 */
	public Itemz getItemzByIndex(int index) {
		return (Itemz) getItemzs().getItem(index);
	}

	public int getCapacity() {
		return getInt("capc");
	}

	// 设置背包
	public void setItemz(Itemz itemz) {
		// The slot is chosen by the incoming item's own index, the argument's fields are copied
		// into the slot object, and update is called on that slot object rather than on the
		// argument.
		Itemz itemz2 = getItemzByIndex(itemz.getIndex());
		itemz.clone(itemz2);
		itemz2.update();
	}

	// 向背包中添加数据
	public void addItemz(Itemz itemz) {
		// 获取指定背包空间
		Itemz itemz2 = getItemzByIndex(itemz.getIndex());

		// An empty slot takes a copy of the new item; an occupied one only gains the count, so
		// adding 5 to a slot holding 3 leaves num 8 and keeps the slot's existing item whatever
		// the argument holds.
		if (itemz2.isNull()) {
			// 新增数据
			itemz.clone(itemz2);
		} else {
			// 累加新增
			itemz2.set("num", itemz2.getNumber() + itemz.getNumber());
		}

		itemz2.update();
	};

	// 从背包中删除数据.类型、ID、数量、来路
	public void subItemz(int pagindex, String itemtag, int itemid, int itemnum, String utf) {
		Itemz itemz = getItemzByIndex(pagindex);

		// 验证
		String type = "";
		int id = 0;
		// When isModule("spck") holds, the slot's "type" string and getId are compared; otherwise
		// getCate and getItemId are.
		if (isModule("spck")) {
			type = itemz.getString("type");
			id = itemz.getId();
		} else {
			type = itemz.getCate();
			id = itemz.getItemId();
		}

		if (itemtag.equals(type) && itemid == id) {
			// 减少数量
			int number = itemz.getNumber() - itemnum;
			// Removing more than is held empties the slot: 3 held minus 5 gives -2, so setNull is
			// called instead of storing a negative count.
			if (number <= 0) {
				// 道具用尽
				itemz.setNull();
			} else {
				// 设置道具数量
				itemz.set("num", number);
			}
			itemz.update();
		} else {
			// On a mismatch nothing changes; only a log line is written with the source tag utf,
			// the slot, the requested tag and id, and the found type and id.
			Log.error("\u027e\ufffd\ufffd\ufffd\ufffd\u01b7\u02a7\ufffd\ufffd->" + utf + ":" + pagindex + " " + itemtag + " " + itemid + " : " + type + " " + id);
		}
	}

	// 从背包中查找装备信息
	public Itemz findFormPack(String cate, int itemid) {

		// Returns the first slot in index order whose category and item id match, or null; cate
		// must be non-null because equals is called on it.
		LinkedList itemzTemp = getItemzs();
		// 查询背包中装备
		for (LinkedListItem item = itemzTemp.getFirst(); item != null; item = item.getNext()) {
			Itemz equitemz = (Itemz) item;
			if (cate.equals(equitemz.getCate()) && itemid == equitemz.getItemId())
				return equitemz;
		}
		return null;
	}

	// 查找在指定索引位置的是否存在指定ID
	public Itemz findFromPack(String cate, int itemid, int index) {

		LinkedList itemzTemp = getItemzs();

		// Same search as the two-argument form, but the entry's index must also equal index.
		for (LinkedListItem item = itemzTemp.getFirst(); item != null; item = item.getNext()) {
			Itemz itemz = (Itemz) item;
			if (cate.equals(itemz.getCate()) && itemid == itemz.getItemId() && index == itemz.getIndex())
				return itemz;
		}

		return null;

	}

	// 从背包中查找类型信息
	public Itemz findFormPack(String cate, String type) {

		LinkedList itemzTemp = getItemzs();

		// 查询背包中装备
		for (LinkedListItem item = itemzTemp.getFirst(); item != null; item = item.getNext()) {
			Itemz itemz = (Itemz) item;
			// Matches on category and item type string instead of item id, returning the first
			// such slot or null.
			if (cate.equals(itemz.getCate()) && type.equals(itemz.getItemType()))
				return itemz;
		}

		return null;

	}

	// 当前过滤方式
	private int filterType = FILTER_ALL;
	/**
	 * Filter codes taken by getItemzs(int) and switched on in accept; a code outside 1 to 19 has
	 * no case, so accept keeps every entry.
	 */
	public static final int FILTER_ALL = 1;
	public static final int FILTER_BATTLE_PROP = 2;
	public static final int FILTER_PET_EQUIP = 3;
	public static final int FILTER_EQUP = 4;
	public static final int FILTER_PROP_QLZ = 5;
	public static final int FILTER_PROP_XYSZLS = 6;
	public static final int FILTER_PROP_XHZ = 7;
	public static final int FILTER_PROP_FHZWM = 8;
	public static final int FILTER_PROP_ZHS = 9;
	public static final int FILTER_PROP_XYF = 10;
	public static final int FILTER_USE_PROP = 11;
	public static final int FILTER_CAN_JIAOY = 12;
	public static final int FILTER_USE_PROP_PS = 13;
	public static final int FILTER_EQUP_QL = 14;
	public static final int FILTER_BAITAN_JY = 15;
	public static final int FILTER_EQUP_WSD = 16;
	public static final int FILTER_EQUP_SD = 17;
	public static final int FILTER_PROP_YHS = 18;
	public static final int FILTER_FB_TL = 19;

	/**
	 * 检索指定对象类型
	 *
	 * @return 1 符合条件, 0 筛除
	 */
	public int accept(Object obj) {
		Itemz itemz = null;
		// Every code except FILTER_ALL first drops empty slots (isNull), so filtered lists never
		// include placeholders.
		switch (filterType) {
			case FILTER_ALL :
				return 1;
			case FILTER_BATTLE_PROP :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				boolean temp = ((Item) itemz.getItem()).getBattleUse();
				if (temp)
					return 1;
				else
					return 0;
			// Pet equipment is any non-"prop" category with getItemPetr equal to 1; FILTER_EQUP
			// below is the same test with 0.
			case FILTER_PET_EQUIP :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				String cate = itemz.getCate();
				if ("prop".equals(cate))
					return 0;
				if (itemz.getItemPetr() == 1)
					return 1;
				else
					return 0;
			case FILTER_EQUP :
				itemz = (Itemz) obj;

				if (itemz.isNull())
					return 0;
				if ("prop".equals(itemz.getCate()))
					return 0;
				if (itemz.getItemPetr() == 0)
					return 1;
				else
					return 0;
			case FILTER_PROP_QLZ :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();

				if ("prop".equals(cate) && "qlz".equals(itemz.getItemType()))
					return 1;
				else
					return 0;
			// Accepts three prop types: "xys", "zls" and "qlbcf".
			case FILTER_PROP_XYSZLS :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if (!"prop".equals(cate))
					return 0;
				else if ("xys".equals(itemz.getItemType()) || "zls".equals(itemz.getItemType())
						|| "qlbcf".equals(itemz.getItemType()))
					return 1;
				else
					return 0;
			case FILTER_PROP_XHZ :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if ("prop".equals(cate) && "xhz".equals(itemz.getItemType()))
					return 1;
				else
					return 0;
			case FILTER_PROP_FHZWM :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if (!"prop".equals(cate))
					return 0;
				else if ("fhz".equals(itemz.getItemType()))
					return 1;
				else
					return 0;
			case FILTER_PROP_ZHS :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if (!"prop".equals(cate))
					return 0;
				else if ("zhs".equals(itemz.getItemType()))
					return 1;
				else
					return 0;
			case FILTER_PROP_XYF :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if (!"prop".equals(cate))
					return 0;
				else if ("xyf".equals(itemz.getItemType()))
					return 1;
				else
					return 0;
			case FILTER_USE_PROP :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if (!"prop".equals(cate))
					return 0;
				else {
					temp = ((Item) itemz.getItem()).getCanUse();
					if (temp)
						return 1;
					else
						return 0;
				}
			// Trade rules per category: prop and fmla need cntra 1, pequp and equp need bind 0, fb
			// needs both bind and lock 0, and any other category is rejected; FILTER_BAITAN_JY
			// below repeats this but rejects fb.
			case FILTER_CAN_JIAOY :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if ("prop".equals(cate) || "fmla".equals(cate)) {
					temp = (((Item) itemz.getItem()).getByte("cntra") == 1);
				} else if ("pequp".equals(cate) || "equp".equals(cate)) {
					temp = ((Item) itemz.getItem()).getByte("bind") == 0;
				} else if ("fb".equals(cate)) {
					temp = ((Item) itemz.getItem()).getByte("bind") == 0 && ((Item) itemz.getItem()).getByte("lock") == 0;
				} else {
					temp = false;
				}
				if (temp)
					return 1;
				else
					return 0;
			case FILTER_USE_PROP_PS :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if (!"prop".equals(cate))
					return 0;
				else {
					temp = ((Item) itemz.getItem()).getRunBusinessUse();
					if (temp)
						return 1;
					else
						return 0;
				}
			// Only non-prop items with getItemPetr 0 whose type maps through Config.equpPos to
			// bosom, hand, head or wrist pass.
			case FILTER_EQUP_QL :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				if ("prop".equals(itemz.getCate()))
					return 0;
				if (itemz.getItemPetr() != 0)
					return 0;
				String fupos = Config.equpPos(itemz.getItemType());
				if ("bosom".equals(fupos) || "hand".equals(fupos) || "head".equals(fupos) || "wrist".equals(fupos))
					return 1;
				else
					return 0;
			case FILTER_BAITAN_JY :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if ("prop".equals(cate) || "fmla".equals(cate)) {
					temp = (((Item) itemz.getItem()).getByte("cntra") == 1);
				} else if ("pequp".equals(cate) || "equp".equals(cate)) {
					temp = ((Item) itemz.getItem()).getByte("bind") == 0;
				} else {
					temp = false;
				}
				if (temp)
					return 1;
				else
					return 0;
			// prop and fmla are rejected; fb passes when lock is 0, and other categories also need
			// getItemPetr not equal to 1.
			case FILTER_EQUP_WSD :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if ("prop".equals(cate) || "fmla".equals(cate))
					return 0;
				if ("fb".equals(cate)) {
					if (itemz.getItem().getByte("lock") == 0)
						return 1;
					else
						return 0;
				} else {
					if (itemz.getItemPetr() == 1)
						return 0;

					if (itemz.getItem().getByte("lock") == 0)
						return 1;
					else
						return 0;
				}

			// Mirror of FILTER_EQUP_WSD that accepts lock 1 or 2 instead of 0.
			case FILTER_EQUP_SD :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if ("prop".equals(cate) || "fmla".equals(cate))
					return 0;
				if ("fb".equals(cate)) {
					if (itemz.getItem().getByte("lock") == 2 || itemz.getItem().getByte("lock") == 1)
						return 1;
					else
						return 0;
				} else {
					if (itemz.getItemPetr() == 1)
						return 0;
					if (itemz.getItem().getByte("lock") == 2 || itemz.getItem().getByte("lock") == 1)
						return 1;
					else
						return 0;
				}
			case FILTER_PROP_YHS :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if (!"prop".equals(cate))
					return 0;
				else if ("yhs".equals(itemz.getItemType()))
					return 1;
				else
					return 0;
			// prop, fmla, equp and pequp are rejected outright; any other category passes unless
			// lock is 1 or 2.
			case FILTER_FB_TL :
				itemz = (Itemz) obj;
				if (itemz.isNull())
					return 0;
				cate = itemz.getCate();
				if ("prop".equals(cate) || "fmla".equals(cate) || "equp".equals(cate) || "pequp".equals(cate))
					return 0;
				if (itemz.getItem().getByte("lock") == 2 || itemz.getItem().getByte("lock") == 1)
					return 0;
				else
					return 1;
		}
		// Reached only for codes with no case above, which keep every entry.
		return 1;
	}

	public Module clone(Module target) {

		// target must be null or a Package, or the cast throws ClassCastException; null makes a
		// new Package.
		Package module = (Package) target;
		if (module == null) {
			module = new Package();
		}
		super.clone(module);

		module.set("id", getId());
		// capc is reset to ROLEPACK_MAXNUM rather than copied, and isNull is cleared even when the
		// source is flagged empty.
		module.set("capc", ROLEPACK_MAXNUM);
		module.currNum = currNum;
		module.isNull = false;

		LinkedList raw = this.getItemsValue("itmzs");
		// enumerate is given this package as Filter, so the filterType left by the latest
		// getItemzs call decides which items are copied; after getItemzs() it is FILTER_ALL and
		// every item is accepted.
		LinkedList.LinkedListEnumeration enumerate = raw.enumerate(this);
		boolean havenetx = enumerate.hasNextItems();
		if (havenetx) {
			Itemz temp = (Itemz) enumerate.nextItem();
			while (temp != null) {
				Itemz itemz = null;
				if (enumerate.hasNextItems()) {
					itemz = (Itemz) enumerate.nextItem();
				}
				module.addItem("itmzs", (Itemz) temp.clone(null));
				temp = itemz;
			}
		} else {
			// With no items to enumerate, the clone still gets one empty Itemz in "itmzs".
			module.addItem("itmzs", new Itemz());
		}

		return module;
	}

}
