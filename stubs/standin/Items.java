package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.*;

import standin.GameServer.Body;
import standin.GameServer.Rec;
import standin.GameServer.Refused;

/**
 * Stand-in for the game server's items: a role's four bag pages (25 slots each; page 2 for pet
 * items, page 3 the VIP bag, open only to VIP roles), the equipment it wears, its warehouse, and
 * the commands of the bag, the equipment and the NPC equipment services (main 4, 5, 6/12, 7, 21,
 * 22). A slot is a Rec {index, cate, num, item}; an item is a Rec of its template (equp, prop,
 * fmla, fb). Results reach the client as the pushes it reads: 1790 lose, 1791 get, 1789 a whole
 * page, 1023 equipment attributes, 509 worn equipment, 495 magic treasure, 511 a role attribute.
 */
public class Items implements GameServer.Feature {
	static final int PAGES = 4, SLOTS = 25, PET_DEPOT = 3;

	/** The warehouse and equipment services on an NPC's menu (ids 1101-): scripted go(...) rows. */
	static void menu(Rec npc) {
		String[][] rows = { { "Kho: gửi đồ", "go(\"sdepot\")" }, { "Kho: lấy đồ", "go(\"rdepot\")" }, { "Kho: gửi thú", "go(\"savepet\")" },
				{ "Kho: lấy thú", "go(\"pickpet\")" }, { "Khí luyện", "go(\"zbql\")" }, { "Điêu khắc", "go(\"zblj\")" },
				{ "Tẩy hoa", "go(\"zbxh\")" }, { "Hồn hoá", "go(\"zbfh\")" }, { "Sửa chữa", "go(\"zbxl\")" },
				{ "Tôi luyện pháp bảo", "go(\"fbtl\")" }, { "Dung luyện pháp bảo", "go(\"fblh\")" },
				{ "Khoá trang bị", "go(\"sdzb\",\"pequp\")" }, { "Khoá thú nuôi", "go(\"sdzb\",\"pet\")" },
				{ "Mở khoá trang bị", "go(\"jszb\",\"pequp\")" }, { "Mở khoá thú nuôi", "go(\"jszb\",\"pet\")" } };
		List<Rec> menu = (List<Rec>) npc.get("_menu");
		for (int i = 0; i < rows.length; i++)
			menu.add(Npcs.item(1101 + i, rows[i][0], "cscpt").put2("script", rows[i][1]));
	}

	/** The role's bag pages, made on first use with a starter kit. */
	static Rec[][] bag(GameServer g, Rec r) {
		Rec[][] b = (Rec[][]) r.get("_bag");
		if (b == null) {
			b = new Rec[PAGES][SLOTS];
			r.put("_bag", b);
			r.put("_worn", new LinkedHashMap<String, Rec>());
			r.put("_depot", new Rec[SLOTS]);
			put(b[0], "pequp", equip(g, "Kiếm sắt", "hand", 3), 1);
			put(b[0], "pequp", equip(g, "Mũ vải", "head", 1), 1);
			put(b[0], "prop", prop(g, "Bình máu", "hp", 1), 5);
			put(b[0], "fmla", new Rec().put2("id", g.nextId++).put2("name", "Phối phương rèn").put2("type", "fmla").put2("tag", "dz")
					.put2("nsklv", 1).put2("vity", "10").put2("cntra", 1).put2("desc", ""), 1);
			put(b[0], "fb", new Rec().put2("id", g.nextId++).put2("name", "Pháp bảo gỗ").put2("type", "fb").put2("grade", 1)
					.put2("level", 1).put2("desc", ""), 1);
			put(b[0], "prop", prop(g, "Khí luyện quyển", "qlz", 0), 3);
			put(b[0], "prop", prop(g, "Tẩy hoa thạch", "xhz", 0), 2);
			put(b[0], "prop", prop(g, "Phục hồn châu", "fhz", 0), 2);
			put(b[0], "pequp", equip(g, "Giày cỏ", "feet", 1), 1);
			put(b[0], "pequp", equip(g, "Nhẫn khoá", "finger", 2).put2("lock", 2).put2("_lockUntil", System.currentTimeMillis() + 5 * 3600000L), 1);
			worn(g, r).put("bosom", equip(g, "Áo vải", "bosom", 1));
		}
		return b;
	}

	static Map<String, Rec> worn(GameServer g, Rec r) {
		bag(g, r);
		return (Map<String, Rec>) r.get("_worn");
	}

	static Rec equip(GameServer g, String name, String type, int grade) {
		List<Rec> lsx = new ArrayList<Rec>(), hsx = new ArrayList<Rec>();
		lsx.add(new Rec().put2("tag", "wlgj").put2("value", 5 * grade).put2("value1", 0));
		hsx.add(new Rec().put2("id", g.nextId++).put2("tag", "wlgj").put2("value", grade).put2("canm", 1));
		hsx.add(new Rec().put2("id", g.nextId++).put2("tag", "wlfy").put2("value", grade).put2("canm", 0));
		return new Rec().put2("id", g.nextId++).put2("name", name).put2("type", type).put2("color", "green").put2("grade", grade)
				.put2("level", 0).put2("price", 20 * grade).put2("wearcur", 30).put2("wearmax", 50).put2("lsxn", 0).put2("hsxm", 3)
				.put2("hsxc", hsx.size()).put2("desc", "").put2("lsx", lsx).put2("hsx", hsx);
	}

	/** An item to use (cnuse 1) or not; the hp ones, which a battle's USE_PROP (Battles) heals with, also in battle (cnubt). */
	static Rec prop(GameServer g, String name, String type, int use) {
		return new Rec().put2("id", g.nextId++).put2("name", name).put2("type", type).put2("grade", 1).put2("price", 5).put2("numax", 20)
				.put2("cntra", 1).put2("cnuse", use).put2("cnubt", "hp".equals(type) ? 1 : 0).put2("desc", "");
	}

	/** Puts an item into the first free slot of a page; the slot, or null when the page is full. */
	static Rec put(Rec[] page, String cate, Rec item, int num) {
		for (int i = 0; i < page.length; i++)
			if (page[i] == null)
				return page[i] = new Rec().put2("index", i).put2("cate", cate).put2("num", num).put2("item", item);
		return null;
	}

	static String template(String cate) {
		return "pequp".equals(cate) ? "equp" : cate;
	}

	/** The world-entry part of 508: worn equipment, the carried items, then the four pages. */
	static void writeCarried(GameServer g, DataOutputStream o, Rec r) throws IOException {
		Rec[][] b = bag(g, r);
		List<Rec> worn = new ArrayList<Rec>(worn(g, r).values());
		worn.remove(worn(g, r).get("fb")); // 508 reads worn pieces as equp: a worn magic treasure comes only by 495
		o.writeShort(worn.size());
		for (Rec e : worn)
			g.writeRec(o, "equp", e);
		List<Rec> all = new ArrayList<Rec>();
		for (Rec[] page : b)
			for (Rec s : page)
				if (s != null)
					all.add(s);
		o.writeShort(all.size());
		for (Rec s : all) {
			o.writeUTF(s.s("cate"));
			g.writeRec(o, template(s.s("cate")), (Rec) s.get("item"));
		}
		for (int p = 0; p < PAGES; p++) {
			o.writeShort(p);
			writePage(o, r, b, p);
		}
	}

	/** One page as RoleFrame.initOnePack reads it: short n (-1 closed), n x (index, cate, id, count). */
	static void writePage(DataOutputStream o, Rec r, Rec[][] b, int p) throws IOException {
		if (p == 3 && r.i("_vip") == 0) {
			o.writeShort(-1);
			return;
		}
		int n = 0;
		for (Rec s : b[p])
			if (s != null)
				n++;
		o.writeShort(n);
		for (Rec s : b[p])
			if (s != null) {
				o.writeShort(s.i("index"));
				o.writeUTF(s.s("cate"));
				o.writeInt(((Rec) s.get("item")).i("id"));
				o.writeShort(s.i("num"));
			}
	}

	/** The slot of the request (byte or short page, short index), checked against the item id. */
	static Rec slot(GameServer g, int page, int index, int id) throws Refused {
		Rec[][] b = bag(g, g.cur.role);
		Rec s = page >= 0 && page < PAGES && index >= 0 && index < SLOTS ? b[page][index] : null;
		if (s == null || id != -1 && ((Rec) s.get("item")).i("id") != id)
			throw new Refused("Vật phẩm không còn trong hành trang");
		return s;
	}

	/** Takes count from a slot and pushes 1790 PACKAGE_LOSE_ITEM. */
	static void lose(GameServer g, int page, Rec s, int count) throws IOException {
		final int p = page, idx = s.i("index"), n = count, id = ((Rec) s.get("item")).i("id");
		final String cate = s.s("cate");
		s.put("num", s.i("num") - count);
		if (s.i("num") <= 0)
			bag(g, g.cur.role)[page][idx] = null;
		g.push(g.cur, 7, -2, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeShort(1);
				o.writeByte(p);
				o.writeShort(idx);
				o.writeUTF(cate);
				o.writeInt(id);
				o.writeShort(n);
			}
		});
	}

	/** Puts an item into pages 0, 1 (or only the given page) and pushes 1791 in its full form. */
	static void gain(final GameServer g, int onlyPage, String cate, Rec item, int num) throws IOException, Refused {
		Rec[][] b = bag(g, g.cur.role);
		for (int p = 0; p < 2; p++) {
			if (onlyPage >= 0 && p != onlyPage)
				continue;
			final Rec s = put(b[p], cate, item, num);
			if (s == null)
				continue;
			final int page = p;
			g.push(g.cur, 7, -1, new Body() {
				public void write(DataOutputStream o) throws IOException {
					o.writeShort(1);
					o.writeByte(1);
					o.writeByte(page);
					g.writeRec(o, "itmz", s);
				}
			});
			return;
		}
		throw new Refused("Hành trang đã đầy");
	}

	/** 1023 EQUIPMENT_SETATTR for one item: the given tags, valued as the equp template types them. */
	static void setAttr(final GameServer g, final Rec item, final String... tags) throws IOException {
		g.push(g.cur, 4, -1, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeShort(1);
				o.writeInt(item.i("id"));
				o.writeShort(tags.length);
				for (String t : tags) {
					o.writeUTF(t);
					value(g, o, "equp", t, item);
				}
			}
		});
	}

	/** Takes silver (511 slver); too little refuses. */
	static void pay(GameServer g, int n) throws IOException, Refused {
		if (n > 0)
			Market.pay(g, g.cur.role, "slver", n);
	}

	/** Removes an item from wherever the role's bag holds it (1790). */
	static void loseItem(GameServer g, Rec item) throws IOException {
		Rec[][] b = bag(g, g.cur.role);
		for (int p = 0; p < PAGES; p++)
			for (Rec s : b[p])
				if (s != null && s.get("item") == item) {
					lose(g, p, s, s.i("num"));
					return;
				}
	}

	/** 5631 FB_CHANGE_ATTRIBUTE {int fbId, short n, n x (UTF tag, value as the fb template types it)}. */
	static void fbAttr(final GameServer g, final Rec fb, final String... tags) throws IOException {
		g.push(g.cur, 22, -1, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeInt(fb.i("id"));
				o.writeShort(tags.length);
				for (String t : tags) {
					o.writeUTF(t);
					value(g, o, "fb", t, fb);
				}
			}
		});
	}

	/** 511: one role attribute, typed by the role template. */
	static void roleAttr(final GameServer g, final String tag) throws IOException {
		g.push(g.cur, 2, -1, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeUTF(tag);
				value(g, o, "role", tag, g.cur.role);
			}
		});
	}

	/** 509 ROLE_EQUIP {UTF type, byte 0 + equp | -1}, or 495 ROLE_NOTICE_FB {byte 1, fb, short 0 skills | byte 0}. */
	static void wornPush(final GameServer g, final String type, final Rec item) throws IOException {
		boolean fb = "fb".equals(type);
		g.push(g.cur, 2, fb ? -17 : -3, new Body() {
			public void write(DataOutputStream o) throws IOException {
				if ("fb".equals(type)) {
					o.writeByte(item == null ? 0 : 1);
					if (item != null) {
						g.writeRec(o, "fb", item);
						o.writeShort(0);
					}
					return;
				}
				o.writeUTF(type);
				o.writeByte(item == null ? -1 : 0);
				if (item != null)
					g.writeRec(o, "equp", item);
			}
		});
	}

	/** One field of r typed as template xmlId types its tag. */
	static void value(GameServer g, DataOutputStream o, String xmlId, String tag, Rec r) throws IOException {
		String key = xmlId + "." + tag;
		if (!g.templates.containsKey(key))
			for (String[] f : g.templates.get(xmlId))
				if (f[0].equals(tag))
					g.templates.put(key, Collections.singletonList(f));
		g.writeRec(o, key, r);
	}

	/** Any item the role holds (bags, worn, warehouse) by id. */
	static Rec find(GameServer g, int id) throws Refused {
		Rec r = g.cur.role;
		for (Rec[] page : bag(g, r))
			for (Rec s : page)
				if (s != null && ((Rec) s.get("item")).i("id") == id)
					return (Rec) s.get("item");
		for (Rec e : worn(g, r).values())
			if (e.i("id") == id)
				return e;
		for (Rec s : (Rec[]) r.get("_depot"))
			if (s != null && ((Rec) s.get("item")).i("id") == id)
				return (Rec) s.get("item");
		throw new Refused("Không tìm thấy vật phẩm");
	}

	/** A piece another role wears (ROLE_LOOK lists them), a good of the NPC shop or the mall, an auction lot, else any item the role holds (find). */
	static Rec look(GameServer g, int id) throws Refused {
		for (Rec o : g.roles.values())
			if (o != g.cur.role && o.get("_worn") != null)
				for (Rec e : worn(g, o).values())
					if (e.i("id") == id)
						return e;
		List<Rec> goods = new ArrayList<Rec>();
		for (GameServer.Feature f : g.features)
			if (f instanceof Npcs)
				goods.addAll(((Npcs) f).goods);
			else if (f instanceof Market) {
				goods.addAll(((Market) f).auctions);
				for (List<Rec> l : ((Market) f).mall.values())
					goods.addAll(l);
			}
		for (Rec s : goods)
			if (((Rec) s.get("_item")).i("id") == id)
				return (Rec) s.get("_item");
		return find(g, id);
	}

	public boolean command(final GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		final Rec r = g.cur == null ? null : g.cur.role;
		if (r == null)
			return false;
		switch (cmd) {
		case 1027: // EQUIPMENT_LOOK {int id, UTF cate} -> equp: the role's own, or a piece another role wears (seen in its gear), a good or a lot
			g.writeRec(out, "equp", look(g, in.readInt()));
			return true;
		case 1282: // PROP_LOOK {int id} -> prop: the role's own, or a good or lot the client shows (look)
			g.writeRec(out, "prop", look(g, in.readInt()));
			return true;
		case 5633: // FB_INFO_LOOK {int id, UTF cate} -> fb
			g.writeRec(out, "fb", find(g, in.readInt()));
			return true;
		case 1028: { // EQUIPMENT_COMP {int id, UTF cate} -> {UTF text}: the bag piece (or a good, look) against the one worn in its place
			Rec e = look(g, in.readInt()), w = worn(g, r).get(e.s("type"));
			StringBuilder t = new StringBuilder(e.s("name")).append(" (cấp ").append(e.i("grade")).append(")<br/>");
			if (w == null)
				t.append("Chưa mặc trang bị cùng loại");
			else
				t.append("Đang mặc: ").append(w.s("name")).append(" (cấp ").append(w.i("grade")).append(")<br/>Cấp độ ")
						.append(e.i("grade") - w.i("grade") >= 0 ? "+" : "").append(e.i("grade") - w.i("grade"));
			out.writeUTF(t.toString());
			return true;
		}
		case 1281: { // PROP_USE {byte bag, short slot, int id, byte targetType, int targetId} -> {}, pushes 1790, 511
			int page = in.readByte();
			Rec s = slot(g, page, in.readShort(), in.readInt()), item = (Rec) s.get("item");
			if (item.i("cnuse") != 1)
				throw new Refused(item.s("name") + " không thể sử dụng");
			lose(g, page, s, 1);
			if ("hp".equals(item.s("type"))) {
				r.put("hp", Math.min(r.i("maxhp"), r.i("hp") + 50));
				roleAttr(g, "hp");
			}
			return true;
		}
		case 1548: { // FORMULA_STUDY {byte bag, short slot, int id} -> {int id, UTF tag}, push 1790
			int page = in.readByte();
			Rec s = slot(g, page, in.readShort(), in.readInt()), item = (Rec) s.get("item");
			if (!"fmla".equals(s.s("cate")))
				throw new Refused("Không phải phối phương");
			lose(g, page, s, 1);
			out.writeInt(item.i("id"));
			out.writeUTF(item.s("tag"));
			return true;
		}
		case 1025: // EQUIPMENT_LOAD {byte bag, short slot, int id} -> {}, pushes 1790, 509, 1791
		case 5634: { // FB_LOAD: the same for a magic treasure, push 495 instead of 509
			int page = in.readByte();
			Rec s = slot(g, page, in.readShort(), in.readInt());
			final Rec item = (Rec) s.get("item");
			final String type = item.s("type");
			if (!(cmd == 1025 ? "pequp" : "fb").equals(s.s("cate")))
				throw new Refused(item.s("name") + " không thể trang bị");
			lose(g, page, s, 1);
			Rec old = worn(g, r).put(type, item);
			wornPush(g, type, item);
			if (old != null)
				gain(g, page, cmd == 1025 ? "pequp" : "fb", old, 1);
			return true;
		}
		case 1026: // EQUIPMENT_UNLOAD {UTF pos} -> {}, pushes 509, 1791
		case 5635: { // FB_UNLOAD {} -> {}, pushes 495, 1791
			String type = cmd == 1026 ? in.readUTF() : "fb";
			Rec old = worn(g, r).get(type);
			if (old == null)
				throw new Refused("Chưa mặc trang bị");
			gain(g, -1, cmd == 1026 ? "pequp" : "fb", old, 1);
			worn(g, r).remove(type);
			wornPush(g, type, null);
			return true;
		}
		case 1794: { // PACKAGE_ORDER {byte bag} -> {byte bag}; push 1789 (the page, compacted) and 1794 again after it
			final int page = in.readByte();
			final Rec[][] b = bag(g, r);
			if (page < 0 || page >= PAGES || page == 3 && r.i("_vip") == 0)
				throw new Refused("Không thể sắp xếp");
			List<Rec> kept = new ArrayList<Rec>();
			for (Rec s : b[page])
				if (s != null)
					kept.add(s);
			Arrays.fill(b[page], null);
			for (int i = 0; i < kept.size(); i++)
				b[page][i] = kept.get(i).put2("index", i);
			g.push(g.cur, 7, -3, new Body() {
				public void write(DataOutputStream o) throws IOException {
					o.writeShort(page);
					writePage(o, r, b, page);
				}
			});
			g.push(g.cur, 7, 2, new Body() {
				public void write(DataOutputStream o) throws IOException { o.writeByte(page); }
			});
			out.writeByte(page);
			return true;
		}
		case 1793: { // PACKAGE_DROP {byte bag, short slot, UTF cate, int id, short count} -> {}, push 1790
			int page = in.readByte(), index = in.readShort();
			in.readUTF();
			Rec s = slot(g, page, index, in.readInt());
			int n = in.readShort();
			if (n <= 0 || n > s.i("num"))
				throw new Refused("Số lượng không đúng");
			lose(g, page, s, n);
			return true;
		}
		case 1803: { // PACKAGE_PICKUP_VIP_ALL {} -> {byte flag}: the VIP bag's items into pages 0-1 (1790, 1791)
			if (r.i("_vip") == 0)
				throw new Refused("Chỉ VIP mới dùng được");
			Rec[] vip = bag(g, r)[3];
			for (Rec s : vip)
				if (s != null) {
					Rec item = (Rec) s.get("item");
					int n = s.i("num");
					gain(g, -1, s.s("cate"), item, n);
					lose(g, 3, s, n);
				}
			out.writeByte(0);
			return true;
		}
		case 1797: { // PACKAGE_ITEM_PUT {byte bag, short slot} -> {}: the slot into the warehouse (the client empties it)
			int page = in.readByte();
			Rec s = slot(g, page, in.readShort(), -1);
			Rec[] depot = (Rec[]) r.get("_depot");
			if (put(depot, s.s("cate"), (Rec) s.get("item"), s.i("num")) == null)
				throw new Refused("Kho đã đầy");
			bag(g, r)[page][s.i("index")] = null;
			return true;
		}
		case 1801: { // PACKAGE_MONEY_PUT {int amount} -> {}, push 511 slver
			int n = in.readInt();
			if (n <= 0 || n > r.i("slver"))
				throw new Refused("Không đủ bạc");
			r.put("slver", r.i("slver") - n);
			r.put("_depotMoney", r.i("_depotMoney") + n);
			roleAttr(g, "slver");
			return true;
		}
		case 1795: { // PACKAGE_ITEM_DEPOT {byte page} -> {short n, n x itmz, int money}
			in.readByte();
			bag(g, r);
			List<Rec> l = new ArrayList<Rec>();
			for (Rec s : (Rec[]) r.get("_depot"))
				if (s != null)
					l.add(s);
			out.writeShort(l.size());
			for (Rec s : l)
				g.writeRec(out, "itmz", s);
			out.writeInt(r.i("_depotMoney"));
			return true;
		}
		case 1796: { // PACKAGE_ITEM_REMOVE {byte page, short depotSlot} -> {}, push 1791
			in.readByte();
			int i = in.readShort();
			Rec[] depot = (Rec[]) r.get("_depot");
			Rec s = i >= 0 && i < SLOTS ? depot[i] : null;
			if (s == null)
				throw new Refused("Kho không có vật phẩm này");
			gain(g, -1, s.s("cate"), (Rec) s.get("item"), s.i("num"));
			depot[i] = null;
			return true;
		}
		case 1802: { // PACKAGE_MONEY_REMOVE {int amount} -> {int money left}, push 511 slver
			int n = in.readInt();
			if (n <= 0 || n > r.i("_depotMoney"))
				throw new Refused("Trong kho không đủ bạc");
			r.put("_depotMoney", r.i("_depotMoney") - n);
			r.put("slver", r.i("slver") + n);
			roleAttr(g, "slver");
			out.writeInt(r.i("_depotMoney"));
			return true;
		}
		case 1798: { // PACKAGE_PET_DEPOT {} -> {short n, n x pet, short open}
			List<Rec> l = new ArrayList<Rec>();
			for (Rec p : g.pets.values())
				if (p.get("_depot") == r)
					l.add(p);
			out.writeShort(l.size());
			for (Rec p : l)
				g.writeRec(out, "pet", p);
			out.writeShort(PET_DEPOT);
			return true;
		}
		case 1800: { // PACKAGE_PET_PUT {int petId} -> {}
			final Rec p = Pets.mine(g, in.readInt());
			int n = 0;
			for (Rec o : g.pets.values())
				if (o.get("_depot") == r)
					n++;
			if (n >= PET_DEPOT)
				throw new Refused("Kho thú nuôi đã đầy");
			p.put("_depot", r); // no PET_LOSE: 1800 has emptied the client's Ghost, whose id is gone with it
			p.remove("_owner");
			return true;
		}
		case 1799: { // PACKAGE_PET_REMOVE {int petId} -> {}, push 3327 (the pet back in the role's list)
			final Rec p = g.pets.get(in.readInt());
			if (p == null || p.get("_depot") != r)
				throw new Refused("Kho không có thú nuôi này");
			if (Pets.of(g, r).size() >= r.i("peba"))
				throw new Refused("Bảng thú nuôi đã đầy");
			p.remove("_depot");
			p.put("_owner", r);
			g.push(g.cur, 13, -1, new Body() {
				public void write(DataOutputStream o) throws IOException { g.writeRec(o, "pet", p); }
			});
			return true;
		}
		case 1029: { // EQUIPMENT_QL {int equipId, byte bag, short slot, UTF cate, int scrollId, byte 1 | byte 0 + stone} -> {}: lsxn +1
			Rec e = find(g, in.readInt());
			int page = in.readByte(), index = in.readShort();
			in.readUTF();
			Rec scroll = slot(g, page, index, in.readInt()), stone = null;
			int stonePage = 0;
			if (in.readByte() == 0) {
				stonePage = in.readByte();
				int si = in.readShort();
				in.readUTF();
				stone = slot(g, stonePage, si, in.readInt());
			}
			pay(g, 67 * e.i("grade"));
			lose(g, page, scroll, 1);
			if (stone != null)
				lose(g, stonePage, stone, 1);
			e.put("lsxn", e.i("lsxn") + 1);
			for (Rec l : (List<Rec>) e.get("lsx"))
				l.put("value1", l.i("value1") + e.i("grade"));
			setAttr(g, e, "lsxn", "lsx");
			return true;
		}
		case 1030: { // EQUIPMENT_LJ {byte bag, short slot, int id} -> {}: engraving raises the level
			int page = in.readByte();
			Rec e = (Rec) slot(g, page, in.readShort(), in.readInt()).get("item");
			int gr = e.i("grade");
			pay(g, gr * gr - 2 * gr);
			e.put("level", e.i("level") + 1);
			if ("fb".equals(e.s("type")))
				fbAttr(g, e, "level"); // a magic treasure's change goes as tempering sends it (5631)
			else
				setAttr(g, e, "level");
			return true;
		}
		case 1031: { // EQUIPMENT_XH {int equipId, byte bag, short slot, UTF cate, int xhzId} -> {}: the soul attributes re-rolled
			Rec e = find(g, in.readInt());
			int page = in.readByte(), index = in.readShort();
			in.readUTF();
			Rec stone = slot(g, page, index, in.readInt());
			if (!"xhz".equals(((Rec) stone.get("item")).s("type")))
				throw new Refused("Cần Tẩy hoa thạch");
			lose(g, page, stone, 1);
			for (Rec h : (List<Rec>) e.get("hsx"))
				h.put("value", 1 + g.random.nextInt(3 * Math.max(1, e.i("grade"))));
			setAttr(g, e, "hsx");
			return true;
		}
		case 1035: { // EQUIPMENT_FH {int mainId, int subId, int cid, fhz slot, byte 1 | byte 0 + zhs slot} -> {}: the soul moves
			Rec main = find(g, in.readInt()), sub = find(g, in.readInt());
			int cid = in.readInt(), page = in.readByte(), index = in.readShort();
			in.readUTF();
			Rec fhz = slot(g, page, index, in.readInt());
			Rec moved = null;
			for (Rec h : (List<Rec>) sub.get("hsx"))
				if (h.i("id") == cid && h.i("canm") == 1)
					moved = h;
			if (moved == null)
				throw new Refused("Thuộc tính hồn này không thể di chuyển");
			if (((List<Rec>) main.get("hsx")).size() >= main.i("hsxm"))
				throw new Refused("Trang bị chính đã đủ hồn");
			if (in.readByte() == 0) { // a soul-keeping stone: the source equipment stays
				int zp = in.readByte(), zi = in.readShort();
				in.readUTF();
				lose(g, zp, slot(g, zp, zi, in.readInt()), 1);
				((List<Rec>) sub.get("hsx")).remove(moved);
				sub.put("hsxc", ((List<Rec>) sub.get("hsx")).size());
				setAttr(g, sub, "hsxc", "hsx");
			} else
				loseItem(g, sub);
			lose(g, page, fhz, 1);
			((List<Rec>) main.get("hsx")).add(moved);
			main.put("hsxc", ((List<Rec>) main.get("hsx")).size());
			setAttr(g, main, "hsxc", "hsx");
			return true;
		}
		case 1032: // EQUIPMENT_REPE_ONE {int id} -> {}: wear back to full for the price of what is worn off
		case 1033: { // EQUIPMENT_REPE_ALL {} -> {}
			List<Rec> l = new ArrayList<Rec>();
			if (cmd == 1032)
				l.add(find(g, in.readInt()));
			else
				l.addAll(worn(g, r).values());
			int cost = 0;
			for (Rec e : l)
				cost += e.i("wearmax") - e.i("wearcur");
			pay(g, cost);
			for (Rec e : l)
				if (e.get("wearmax") != null) {
					e.put("wearcur", e.i("wearmax"));
					setAttr(g, e, "wearcur");
				}
			return true;
		}
		case 5636: // FB_TL {byte bag, short slot, int fbId} -> {}, push 5631: tempering raises the treasure's level for the fee fbtl shows (80 up to level 9, 160 above)
		case 5637: { // FB_NH {byte bag, short slot, int fbId} -> {}, push 5631: fusing does the same, free below level 15
			int page = in.readByte();
			Rec fb = (Rec) slot(g, page, in.readShort(), in.readInt()).get("item");
			if (cmd == 5636)
				pay(g, fb.i("level") <= 9 ? 80 : 160);
			else if (fb.i("level") >= 15)
				throw new Refused("Pháp bảo đã đạt cấp cao nhất");
			fb.put("level", fb.i("level") + 1);
			fbAttr(g, fb, "level");
			return true;
		}
		case 5377: // SAFELY_EQUPET_LOCK {UTF tag, short bag, short slot, int id, byte days} -> {}: 50000 silver
		case 5378: // SAFELY_EQUPET_SEACH {UTF tag, short bag, short slot, int id} -> {short hours left}
		case 5379: { // SAFELY_EQUPET_UNLOCK {UTF tag, short bag, short slot, int id} -> {}
			String tag = in.readUTF();
			in.readShort(); // bag, or -2 for a pet
			in.readShort(); // slot
			int id = in.readInt();
			Rec it = "pet".equals(tag) ? Pets.mine(g, id) : find(g, id);
			if (cmd == 5378) {
				long left = it.get("_lockUntil") == null ? 0 : (Long) it.get("_lockUntil") - System.currentTimeMillis();
				out.writeShort((int) Math.max(0, left / 3600000));
				return true;
			}
			if (cmd == 5377) {
				if (it.i("lock") != 0)
					throw new Refused("Đã khoá rồi");
				int days = in.readByte();
				Market.pay(g, r, "slver", 50000);
				it.put("lock", 2);
				it.put("_lockUntil", System.currentTimeMillis() + days * 86400000L);
			} else {
				if (it.i("lock") == 0)
					throw new Refused("Chưa khoá");
				it.put("lock", 0);
				it.remove("_lockUntil");
			}
			if ("pet".equals(tag))
				return true;
			if ("fb".equals(tag))
				fbAttr(g, it, "lock");
			else
				setAttr(g, it, "lock");
			return true;
		}
		case 1034: { // EQUIPMENT_DH {int id, int cid} -> {}: the soul attribute cid moves to the next one (push 1023)
			Rec e = find(g, in.readInt());
			int cid = in.readInt();
			String[] atts = { "wlgj", "wlfy", "fsgj", "fsfy", "sd" };
			for (Rec h : (List<Rec>) e.get("hsx"))
				if (h.i("id") == cid) {
					h.put("tag", atts[(Arrays.asList(atts).indexOf(h.s("tag")) + 1) % atts.length]);
					setAttr(g, e, "hsx");
					return true;
				}
			throw new Refused("Không có thuộc tính hồn này");
		}
		default:
			return false;
		}
	}
}
