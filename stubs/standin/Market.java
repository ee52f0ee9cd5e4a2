package standin;

import standin.GameServer.Rec;
import standin.GameServer.Refused;
import standin.GameServer.Session;

import java.io.*;
import java.util.*;

/**
 * Stand-in for the game server's trade services: the item mall (14,9 14,10), the gold/silver
 * exchange (14,6 14,7 14,8 14,11 14,12), the NPC consignment shop (14,13 14,14 14,15 14,17) and
 * the auction house (10,1 to 10,5; 13,10 a pet lot's details). Money is the role's "slver"
 * (silver) and "jyb" (gold), kept by the stand-in; each change is pushed as ROLE_ATTRIBUTE 511
 * {UTF tag, int value}.
 */
public class Market implements GameServer.Feature {
	static final String GOLD_UNIT = "\u91d1\u5143"; // a mall price in this unit is paid in gold
	static final int PAGE = 6;

	/** Mall goods by mall tag: sitm records; "_item" is the item record a buyer gets. */
	final Map<String, List<Rec>> mall = new HashMap<String, List<Rec>>();
	/** Consignment goods by menu id: what the shop sells (psgm) or buys (psmc). */
	final Map<Integer, List<Rec>> shop = new HashMap<Integer, List<Rec>>();
	final List<Rec> orders = new ArrayList<Rec>(), auctions = new ArrayList<Rec>();

	/** The goods, made on the first request: mall "mall"/"mvip", consignment menu 1 sells, menu 2 buys. */
	void stock(GameServer g) {
		if (!mall.isEmpty())
			return;
		Rec hp = Items.prop(g, "Thuốc hồi máu", "hp", 1), horn = Items.prop(g, "Loa", "horn", 0), silk = Items.prop(g, "Tơ lụa", "ps", 0);
		List<Rec> goods = new ArrayList<Rec>();
		goods.add(sitm(hp, GOLD_UNIT, 10, 0));
		goods.add(sitm(horn, "", 500, 0));
		mall.put("mall", goods);
		mall.put("mvip", goods);
		shop.put(1, new ArrayList<Rec>(Arrays.asList(sitm(silk, "", 300, 5))));
		shop.put(2, new ArrayList<Rec>(Arrays.asList(sitm(silk, "", 200, 0))));
	}

	/** The trade services on an NPC's menu (ids 1201-): scripted go(...) rows and the auction row "pm". */
	static void menu(Rec npc) {
		String[][] rows = { { "Cửa hàng", "go(\"mbuy\",\"mall\",\"1Cửa hàng\")" }, { "Bán vàng", "go(\"sgol\")" },
				{ "Mua vàng bằng bạc", "go(\"silv\")" }, { "Chợ vàng", "go(\"bgol\")" }, { "Chợ bạc", "go(\"bilv\")" },
				{ "Đơn của tôi", "go(\"mbsy\")" }, { "Ký gửi: mua", "go(\"psgm\",\"1\")" }, { "Ký gửi: bán", "go(\"psmc\",\"2\")" } };
		List<Rec> menu = (List<Rec>) npc.get("_menu");
		for (int i = 0; i < rows.length; i++)
			menu.add(Npcs.item(1201 + i, rows[i][0], "cscpt").put2("script", rows[i][1]));
		menu.add(Npcs.item(1201 + rows.length, "Đấu giá", "pm"));
	}

	static Rec sitm(Rec item, String unit, int price, int stock) {
		return new Rec().put2("id", item.i("id")).put2("name", item.s("name")).put2("type", "prop")
				.put2("icon", item.s("icon")).put2("pnam", unit).put2("pnum", price).put2("num", stock)
				.put2("color", "").put2("_item", item);
	}

	public boolean command(GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		Rec me = g.cur == null ? null : g.cur.role;
		stock(g);
		switch (cmd) {
		case 14 * 256 + 9: { // NPC_MALL_LIST {UTF tag} -> {short n, n x sitm}
			List<Rec> l = goods(in.readUTF());
			out.writeShort(l.size());
			for (Rec r : l)
				g.writeRec(out, "sitm", r);
			return true;
		}
		case 14 * 256 + 10: { // NPC_MALL_BUY {UTF tag, UTF type, int id, short n} -> {}
			Rec r = find(goods(in.readUTF()), in.readUTF(), in.readInt());
			int n = in.readShort();
			String money = GOLD_UNIT.equals(r.s("pnam")) ? "jyb" : "slver";
			afford(me, money, r.i("pnum") * n);
			Stock.freeSlot(g, me, -1);
			pay(g, me, money, r.i("pnum") * n);
			Items.gain(g, -1, r.s("type"), (Rec) r.get("_item"), n);
			return true;
		}
		case 14 * 256 + 8: { // NPC_SALL_GOLD_SILVER {byte kind, int price, int n} -> {}
			int kind = in.readByte(), price = in.readInt(), n = in.readInt();
			if (price <= 0 || n <= 0)
				throw new Refused("Đơn giá và số lượng phải lớn hơn 0");
			int fee = price * n / 50;
			if (kind == 1) { // sell gold for silver: the gold is held until sold or revoked
				if (n > me.i("jyb"))
					throw new Refused("Không đủ vàng");
				pay(g, me, "slver", fee);
				pay(g, me, "jyb", n);
			} else { // buy gold with silver: the silver is held
				pay(g, me, "slver", price * n + fee);
			}
			orders.add(new Rec().put2("id", g.nextId++).put2("kind", kind).put2("price", price).put2("mid", n).put2("_owner", me));
			return true;
		}
		case 14 * 256 + 6: { // NPC_SALL_GOLD_SILVER_LIST {byte kind, short page} -> page of orders
			int kind = in.readByte(), page = in.readShort();
			List<Rec> l = new ArrayList<Rec>();
			for (Rec o : orders)
				if (o.i("kind") == kind)
					l.add(o);
			int all = Math.max(1, (l.size() + PAGE - 1) / PAGE);
			page = Math.max(1, Math.min(page, all));
			l = l.subList((page - 1) * PAGE, Math.min(l.size(), page * PAGE));
			out.writeShort(page);
			out.writeShort(all);
			out.writeShort(l.size());
			for (Rec o : l) {
				out.writeInt(o.i("id"));
				out.writeUTF("");
				out.writeInt(o.i("price"));
				out.writeInt(o.i("mid"));
				out.writeUTF(((Rec) o.get("_owner")).s("name"));
			}
			return true;
		}
		case 14 * 256 + 7: { // NPC_BUY_GOLD_SILVER {int orderId, int n} -> {}
			Rec o = byId(orders, in.readInt());
			int n = in.readInt();
			Rec owner = (Rec) o.get("_owner");
			if (n <= 0 || n > o.i("mid"))
				throw new Refused("Số lượng không hợp lệ");
			if (owner == me)
				throw new Refused("Không thể giao dịch với đơn của mình");
			int silver = o.i("price") * n;
			if (o.i("kind") == 1) { // I buy the owner's gold with my silver
				pay(g, me, "slver", silver);
				pay(g, me, "jyb", -n);
				pay(g, owner, "slver", -silver);
			} else { // I sell my gold for the owner's held silver
				pay(g, me, "jyb", n);
				pay(g, me, "slver", -silver);
				pay(g, owner, "jyb", -n);
			}
			o.put("mid", o.i("mid") - n);
			if (o.i("mid") == 0)
				orders.remove(o);
			return true;
		}
		case 14 * 256 + 11: { // NPC_MALL_MY_BUSINESS {} -> {short n, n x (int id, UTF, int left, int price, UTF)}
			List<Rec> l = new ArrayList<Rec>();
			for (Rec o : orders)
				if (o.get("_owner") == me)
					l.add(o);
			out.writeShort(l.size());
			for (Rec o : l) {
				out.writeInt(o.i("id"));
				out.writeUTF(o.i("kind") == 1 ? "Bán vàng" : "Mua vàng");
				out.writeInt(o.i("mid"));
				out.writeInt(o.i("price"));
				out.writeUTF("");
			}
			return true;
		}
		case 14 * 256 + 12: { // NPC_MALL_MY_REVOKED {int id} -> {}; the held money comes back
			Rec o = byId(orders, in.readInt());
			if (o.get("_owner") != me)
				throw new Refused("Không phải đơn của bạn");
			orders.remove(o);
			if (o.i("kind") == 1)
				pay(g, me, "jyb", -o.i("mid"));
			else
				pay(g, me, "slver", -o.i("mid") * o.i("price"));
			return true;
		}
		case 14 * 256 + 13: { // NPC_SHOP_PS_ITEM_LIST {int npc, int menu} -> {short n, n x sitm, int total, int seconds}
			in.readInt();
			List<Rec> l = shop(in.readInt());
			out.writeShort(l.size());
			int total = 0;
			for (Rec r : l) {
				g.writeRec(out, "sitm", r);
				total += r.i("pnum") * r.i("num");
			}
			out.writeInt(total);
			out.writeInt(600);
			return true;
		}
		case 14 * 256 + 14: { // NPC_BUY_PS_ITEM {int npc, int menu, UTF type, int id, short n} -> {}
			in.readInt();
			Rec r = find(shop(in.readInt()), in.readUTF(), in.readInt());
			int n = in.readShort();
			if (n <= 0 || n > r.i("num"))
				throw new Refused("Không đủ hàng");
			afford(me, "slver", r.i("pnum") * n);
			Stock.freeSlot(g, me, 2);
			pay(g, me, "slver", r.i("pnum") * n);
			Stock.give2(g, r.s("type"), (Rec) r.get("_item"), n);
			r.put("num", r.i("num") - n);
			return true;
		}
		case 14 * 256 + 15: { // NPC_SALE_PS_ITEM {int npc, int menu, byte bag, short slot, UTF cate, int id, short n}
			in.readInt();
			List<Rec> l = shop(in.readInt());
			int bag = in.readByte(), slot = in.readShort();
			Rec r = find(l, in.readUTF(), in.readInt());
			int n = in.readShort();
			Stock.take(g, bag, slot, n);
			pay(g, me, "slver", -r.i("pnum") * n);
			return true;
		}
		case 14 * 256 + 17: { // NPC_SALE_PS_ITEM_ALL {int npc, int menu} -> {}
			in.readInt();
			List<Rec> l = shop(in.readInt());
			int got = 0;
			for (Rec z : Items.bag(g, me)[2])
				for (Rec r : l)
					if (z != null && z.i("num") > 0 && ((Rec) z.get("item")).i("id") == r.i("id") && z.s("cate").equals(r.s("type"))) {
						got += r.i("pnum") * z.i("num");
						Stock.take(g, 2, z.i("index"), z.i("num"));
					}
			if (got == 0)
				throw new Refused("Không có vật phẩm nào để bán");
			pay(g, me, "slver", -got);
			return true;
		}
		case 10 * 256 + 1: { // AUCTION_VENDER {UTF cate, byte bag, short slot, int id, short n, UTF unit, int start, int buyout, UTF time}
			String cate = in.readUTF();
			int bag = in.readByte(), slot = in.readShort(), id = in.readInt(), n = in.readShort();
			in.readUTF();
			int start = in.readInt(), buyout = in.readInt();
			in.readUTF();
			Rec item = bag < 0 ? Stock.takePet(g, me, id) : (Rec) Stock.take(g, bag, slot, n).get("item");
			auctions.add(new Rec().put2("id", g.nextId++).put2("itid", id).put2("type", cate).put2("itna", item.s("name"))
					.put2("itnu", n).put2("jpjg", start).put2("ykjg", buyout).put2("_item", item).put2("_owner", me));
			return true;
		}
		case 10 * 256 + 2: { // AUCTION_LLPM {UTF tag1, UTF tag2, UTF name, int page} -> {int cur, short all, short n, n x pmmd}
			String tag1 = in.readUTF(), tag2 = in.readUTF(), name = in.readUTF();
			int page = in.readInt();
			List<Rec> l = new ArrayList<Rec>();
			for (Rec a : auctions)
				if ((tag1.length() == 0 || tag1.equals(a.s("type"))) && a.s("itna").contains(name) && (tag1.length() > 0 || name.length() > 0))
					l.add(a);
			int all = Math.max(1, (l.size() + PAGE - 1) / PAGE);
			page = Math.max(1, Math.min(page, all));
			l = l.subList((page - 1) * PAGE, Math.min(l.size(), page * PAGE));
			out.writeInt(page);
			out.writeShort(all);
			out.writeShort(l.size());
			for (Rec a : l)
				g.writeRec(out, "pmmd", a);
			return true;
		}
		case 10 * 256 + 3: { // AUCTION_BUY {int id, int price} -> {}: a bid, or the buy-out at its price
			Rec a = byId(auctions, in.readInt());
			int price = in.readInt();
			if (a.get("_owner") == me)
				throw new Refused("Không thể đấu giá vật phẩm của mình");
			if (price <= a.i("jpjg"))
				throw new Refused("Giá phải cao hơn giá hiện tại");
			boolean buyout = a.i("ykjg") > 0 && price >= a.i("ykjg");
			if (buyout) {
				price = a.i("ykjg");
				if (!a.s("type").contains("pet"))
					Stock.freeSlot(g, me, -1);
			}
			pay(g, me, "slver", price);
			Rec bidder = (Rec) a.get("_bidder");
			if (bidder != null)
				pay(g, bidder, "slver", -a.i("jpjg"));
			a.put2("jpjg", price).put2("_bidder", me);
			if (buyout) {
				auctions.remove(a);
				deliver(g, me, a);
				pay(g, (Rec) a.get("_owner"), "slver", -price);
			}
			return true;
		}
		case 13 * 256 + 10: { // PET_INFO_LOOK {int petId, UTF cate} -> {pet, short n, n x equp}: a pet up for auction, else any role's pet
			int id = in.readInt();
			Rec p = g.pets.get(id);
			for (Rec a : auctions)
				if (a.i("itid") == id && a.s("type").contains("pet"))
					p = (Rec) a.get("_item");
			if (p == null)
				throw new Refused("Không tìm thấy thú nuôi");
			g.writeRec(out, "pet", p);
			out.writeShort(Pets.equip(p).size());
			for (Rec e : Pets.equip(p).values())
				g.writeRec(out, "equp", e);
			return true;
		}
		case 10 * 256 + 4: { // AUCTION_MINE {} -> {short n, n x pmmd}
			List<Rec> l = new ArrayList<Rec>();
			for (Rec a : auctions)
				if (a.get("_owner") == me)
					l.add(a);
			out.writeShort(l.size());
			for (Rec a : l)
				g.writeRec(out, "pmmd", a);
			return true;
		}
		case 10 * 256 + 5: { // AUCTION_ESC {int id} -> {}; the item comes back unless someone bid
			Rec a = byId(auctions, in.readInt());
			if (a.get("_owner") != me)
				throw new Refused("Không phải vật phẩm của bạn");
			if (a.get("_bidder") != null)
				throw new Refused("Đã có người đấu giá, không thể rút lại");
			auctions.remove(a);
			deliver(g, me, a);
			return true;
		}
		}
		return false;
	}

	void deliver(GameServer g, Rec to, Rec a) throws IOException, Refused {
		if ("pet".equals(a.s("type")) || "bpet".equals(a.s("type")))
			Stock.givePet(g, to, (Rec) a.get("_item"));
		else
			Items.gain(g, -1, a.s("type"), (Rec) a.get("_item"), a.i("itnu"));
	}

	List<Rec> goods(String tag) throws Refused {
		List<Rec> l = mall.get(tag);
		if (l == null)
			throw new Refused("Không có cửa hàng " + tag);
		return l;
	}

	List<Rec> shop(int menu) throws Refused {
		List<Rec> l = shop.get(menu);
		if (l == null)
			throw new Refused("Không có cửa hàng " + menu);
		return l;
	}

	static Rec find(List<Rec> l, String type, int id) throws Refused {
		for (Rec r : l)
			if (r.i("id") == id && r.s("type").equals(type))
				return r;
		throw new Refused("Không có vật phẩm này");
	}

	static Rec byId(List<Rec> l, int id) throws Refused {
		for (Rec r : l)
			if (r.i("id") == id)
				return r;
		throw new Refused("Không còn nữa");
	}

	/** Takes amount of money tag from the role (a negative amount gives), pushing the new value. */
	static void pay(GameServer g, final Rec role, final String tag, int amount) throws IOException, Refused {
		afford(role, tag, amount);
		role.put(tag, role.i(tag) - amount);
		for (Session s : sessions(g, role))
			g.push(s, 2, -1, new GameServer.Body() {
					public void write(DataOutputStream o) throws IOException {
						o.writeUTF(tag);
						o.writeInt(role.i(tag));
					}
				});
	}

	static void afford(Rec role, String tag, int amount) throws Refused {
		if (amount > role.i(tag))
			throw new Refused("jyb".equals(tag) ? "Không đủ vàng" : "Không đủ bạc");
	}

	/** The buyer's bag, kept by Items (bag pages 0 and 1 take what is bought; page 2 is what shops buy). */
	static class Stock {
		/** Refused unless the page (-1: page 0 or 1, where Items.gain puts) has a free slot. */
		static void freeSlot(GameServer g, Rec role, int page) throws Refused {
			Rec[][] b = Items.bag(g, role);
			for (int p = 0; p < 3; p++)
				for (Rec s : b[p])
					if (s == null && (page < 0 ? p < 2 : p == page))
						return;
			throw new Refused("Hành trang đã đầy");
		}

		/** Puts n of item into bag page 2 (consignment goods) and pushes 1791 in its full form. */
		static void give2(final GameServer g, String cate, Rec item, int n) throws IOException, Refused {
			final Rec s = Items.put(Items.bag(g, g.cur.role)[2], cate, item, n);
			if (s == null)
				throw new Refused("Hành trang đã đầy");
			g.push(g.cur, 7, -1, new GameServer.Body() {
				public void write(DataOutputStream o) throws IOException {
					o.writeShort(1);
					o.writeByte(1);
					o.writeByte(2);
					g.writeRec(o, "itmz", s);
				}
			});
		}

		/** Takes n from the stack at page/slot of the requesting role; the stack's record. */
		static Rec take(GameServer g, int page, int slot, int n) throws IOException, Refused {
			Rec s = Items.slot(g, page, slot, -1);
			if (n <= 0 || n > s.i("num"))
				throw new Refused("Không đủ số lượng");
			Items.lose(g, page, s, n);
			return s;
		}

		/** The requesting role's pet leaves it (PET_LOSE 3326). */
		static Rec takePet(GameServer g, Rec role, int id) throws IOException, Refused {
			Rec p = g.pets.get(id);
			if (p == null || p.get("_owner") != role)
				throw new Refused("Không có thú nuôi này");
			Pets.lose(g, p);
			return p;
		}

		/** The pet comes to the requesting role (PET_GET 3327). */
		static void givePet(final GameServer g, Rec role, final Rec p) throws IOException {
			p.put("_owner", role);
			g.pets.put(p.i("id"), p);
			g.push(g.cur, 13, -1, new GameServer.Body() {
				public void write(DataOutputStream o) throws IOException { g.writeRec(o, "pet", p); }
			});
		}
	}

	static List<Session> sessions(GameServer g, Rec role) {
		List<Session> l = new ArrayList<Session>();
		for (Session s : g.sessions.values())
			if (s.role == role)
				l.add(s);
		return l;
	}
}
