package standin;

import standin.GameServer.Rec;
import standin.GameServer.Refused;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the game server's rankings (players, gangs, pets), the weekly activity calendar,
 * rewards (gifts and gift codes), activity points and their rewards (main 16), and recharge (main
 * 20). Recharge is billing, which the stand-in does not do: every recharge is answered unpaid and
 * credits nothing; each attempt is kept in the role's history as unpaid.
 */
class Activities implements GameServer.Feature {
	static final int TOP_PAGE = 10;
	/** A gift code the stand-in accepts once per role, and what it gives. */
	static final String CODE = "TANTHU";

	/** The weekly calendar: id, name, time, type, players, minimum grade, days (0 = Monday), NPC map/x/y, rewards. */
	static final Object[][] CALENDAR = {
			{ 1, "Săn boss", "20:00-21:00", "Chiến đấu", "Không giới hạn", "10", new int[] { 0, 2, 4 }, "NPC 1", 1, 8, 6, "Kinh nghiệm, trang bị" },
			{ 2, "Vận tiêu", "14:00-15:00", "Nhiệm vụ", "Đội 3-5 người", "15", new int[] { 1, 3, 5 }, "NPC 2", 2, 8, 6, "Ngân lượng" },
			{ 3, "Bang chiến", "20:00-22:00", "Bang hội", "Cả bang", "20", new int[] { 6 }, "", 0, 0, 0, "Vốn bang, danh vọng" },
			{ 4, "Đố vui", "12:00-12:30", "Giải trí", "1 người", "1", new int[] { 0, 1, 2, 3, 4, 5, 6 }, "", 0, 0, 0, "Kinh nghiệm" } };

	/** The recharge channels (pay.bprp types): description and offers {id, money, gold, label, parameters}. */
	static Object[][] offers(String type) {
		if ("web".equals(type))
			return new Object[][] { { 1, 20000, 200, "20.000đ - 200 KNB", "url:=pay.example.invalid/nap" } };
		if ("dxyhk".equals(type))
			return new Object[0][];
		return new Object[][] { { 1, 10000, 100, "10.000đ - 100 KNB", "" }, { 2, 20000, 200, "20.000đ - 200 KNB", "" },
				{ 3, 50000, 500, "50.000đ - 500 KNB", "" } };
	}

	static List<Rec> list(Rec r, String k) {
		List<Rec> l = (List<Rec>) r.get(k);
		if (l == null) {
			l = new ArrayList<Rec>();
			if ("_rewards".equals(k)) {
				l.add(new Rec().put2("id", 1).put2("tag", "gift").put2("left", "Quà tân thủ").put2("right", "5 Bình máu"));
				l.add(new Rec().put2("id", 2).put2("tag", "gift").put2("left", "Quà hoa").put2("right", "9 bông hoa"));
				l.add(new Rec().put2("id", 3).put2("tag", "code").put2("left", "Mã quà tặng").put2("right", "Nhập mã"));
			} else if ("_hyd".equals(k)) { // tasks: name, done, max, points each, text
				l.add(new Rec().put2("name", "Đăng nhập").put2("done", 1).put2("max", 1).put2("pts", 10).put2("mes", "Đăng nhập mỗi ngày: 10 điểm"));
				l.add(new Rec().put2("name", "Tỉ thí").put2("done", 0).put2("max", 5).put2("pts", 4).put2("mes", "Mỗi trận tỉ thí: 4 điểm"));
				l.add(new Rec().put2("name", "Vận tiêu").put2("done", 0).put2("max", 2).put2("pts", 10).put2("mes", "Mỗi lần vận tiêu: 10 điểm"));
			} else if ("_hydGifts".equals(k)) { // id, name, points needed, claimed; a prop record ("Xem vật phẩm": PROP_LOOK)
				int[] need = { 10, 30, 50 };
				for (int i = 0; i < need.length; i++)
					l.add(new Rec().put2("id", i + 1).put2("name", "Túi " + need[i] + " điểm").put2("need", need[i]).put2("type", "prop")
							.put2("grade", 1).put2("numax", 1).put2("desc", "Quà khi đạt " + need[i] + " điểm năng động"));
			}
			r.put(k, l);
		}
		return l;
	}

	static int points(Rec r) {
		int p = 0;
		for (Rec t : list(r, "_hyd"))
			p += t.i("done") * t.i("pts");
		return p;
	}

	/** An unpaid recharge attempt in the role's history. */
	static void unpaid(Rec r, String channel, int money) {
		list(r, "_payLog").add(new Rec().put2("line",
				new SimpleDateFormat("dd/MM HH:mm").format(new Date()) + " " + channel + " " + money + "đ: chưa thanh toán"));
	}

	public boolean command(final GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		if (g.cur.role == null)
			return false;
		final Rec r = g.cur.role;
		switch (cmd) {
		case 4140: { // TOP_LIST {UTF tag, short page} -> {UTF tag, short cur, short all, short n, n x (int id, UTF name, short place, the tag's fields)}
			final String tag = in.readUTF();
			int page = in.readShort();
			List<Rec> all = new ArrayList<Rec>();
			if ("pet".equals(tag))
				all.addAll(g.pets.values());
			else if (java.util.Arrays.asList("grade", "money", "day", "time", "charm").contains(tag))
				all.addAll(g.roles.values());
			else if ("fgrade".equals(tag) || "fmoney".equals(tag))
				all.addAll(gangs(g));
			else
				throw new Refused("Không có bảng xếp hạng này");
			Collections.sort(all, new Comparator<Rec>() {
				public int compare(Rec a, Rec b) {
					return Long.signum(rank(b, tag) - rank(a, tag));
				}
			});
			int pages = Math.max(1, (all.size() + TOP_PAGE - 1) / TOP_PAGE);
			page = Math.max(1, Math.min(page, pages));
			List<Rec> rows = all.subList((page - 1) * TOP_PAGE, Math.min(all.size(), page * TOP_PAGE));
			out.writeUTF(tag);
			out.writeShort(page);
			out.writeShort(pages);
			out.writeShort(rows.size());
			int place = (page - 1) * TOP_PAGE;
			for (Rec x : rows) {
				out.writeInt(x.i("id"));
				out.writeUTF(x.s("name"));
				out.writeShort(++place); // the row's place, shown beside the name (and before a pet's)
				if ("grade".equals(tag) || "time".equals(tag)) {
					out.writeShort(x.i("grade"));
					out.writeUTF("grade".equals(tag) ? x.s("job") : "");
				} else if ("money".equals(tag) || "day".equals(tag)) {
					out.writeShort(x.i("grade"));
					out.writeInt((int) rank(x, tag));
				} else if ("charm".equals(tag)) {
					out.writeShort(x.i("grade"));
					out.writeInt(x.i("_charm"));
					out.writeInt(x.i("_flowers"));
				} else if ("pet".equals(tag)) {
					out.writeShort(x.i("grade"));
					out.writeUTF(x.s("race"));
					out.writeUTF(((Rec) x.get("_owner")).s("name"));
				} else if ("fgrade".equals(tag)) {
					out.writeUTF(x.s("boss"));
					out.writeShort(x.i("num"));
				} else if ("fmoney".equals(tag)) {
					out.writeUTF(x.s("boss"));
					out.writeInt(x.i("zj"));
				}
			}
			return true;
		}
		case 4141: { // TOP_LIST_LOOK {UTF tag, int id, short value} -> {UTF text}
			String tag = in.readUTF();
			int id = in.readInt();
			boolean gang = tag.startsWith("f"); // fgrade, fmoney
			Rec x = gang ? Market.byId(gangs(g), id) : "pet".equals(tag) ? g.pets.get(id) : g.roles.get(id);
			if (x == null)
				throw new Refused("Không tìm thấy");
			out.writeUTF(gang ? x.s("name") + "<br/>Cấp: " + x.i("grade") + "<br/>Bang chủ: " + x.s("boss") + "<br/>Vốn bang: " + x.i("zj")
					: "pet".equals(tag) ? x.s("name") + "<br/>Cấp: " + x.i("grade") + "<br/>Chủ: " + ((Rec) x.get("_owner")).s("name")
					: x.s("name") + "<br/>Cấp: " + x.i("grade") + "<br/>Môn phái: " + x.s("job") + "<br/>Mị lực: " + x.i("_charm"));
			return true;
		}
		case 4116: // ACTI_LIST {} -> 7 days x {short n, n x (int id, UTF name, UTF time, UTF type, UTF players)}
			for (int day = 0; day < 7; day++) {
				List<Object[]> l = new ArrayList<Object[]>();
				for (Object[] a : CALENDAR)
					for (int d : (int[]) a[6])
						if (d == day)
							l.add(a);
				out.writeShort(l.size());
				for (Object[] a : l) {
					out.writeInt((Integer) a[0]);
					out.writeUTF((String) a[1]);
					out.writeUTF((String) a[2]);
					out.writeUTF((String) a[3]);
					out.writeUTF((String) a[4]);
				}
			}
			return true;
		case 4117: { // ACTI_MES {int id} -> acti
			int id = in.readInt();
			for (Object[] a : CALENDAR)
				if ((Integer) a[0] == id) {
					g.writeRec(out, "acti", new Rec().put2("id", a[0]).put2("name", a[1]).put2("time", a[2]).put2("type", a[3]).put2("nop", a[4])
							.put2("grade", a[5]).put2("npcn", a[7]).put2("npcm", a[8]).put2("npcx", a[9]).put2("npcy", a[10]).put2("desc", a[11]));
					return true;
				}
			throw new Refused("Không có hoạt động này");
		}
		case 1282: { // PROP_LOOK {int id} -> prop: an activity-point gift (before the bag's items)
			in.mark(4);
			int id = in.readInt();
			for (Rec x : list(r, "_hydGifts"))
				if (x.i("id") == id) {
					g.writeRec(out, "prop", x);
					return true;
				}
			in.reset();
			return false;
		}
		case 4142: // REWARD_LIST {} -> {short n, n x (int id, UTF tag, UTF left, UTF right)}
			out.writeShort(list(r, "_rewards").size());
			for (Rec x : list(r, "_rewards")) {
				out.writeInt(x.i("id"));
				out.writeUTF(x.s("tag"));
				out.writeUTF(x.s("left"));
				out.writeUTF(x.s("right"));
			}
			return true;
		case 4143: { // REWARD_GET {int id, UTF code} -> {}: the reward goes to the bag (or gold), and off the list
			int id = in.readInt();
			String code = in.readUTF();
			Rec x = null;
			for (Rec e : list(r, "_rewards"))
				if (e.i("id") == id)
					x = e;
			if (x == null)
				throw new Refused("Phần thưởng đã được nhận");
			if ("code".equals(x.s("tag"))) {
				if (!CODE.equalsIgnoreCase(code.trim()))
					throw new Refused("Mã xác nhận không đúng");
				r.put("jyb", r.i("jyb") + 100);
				Items.roleAttr(g, "jyb");
			} else if (id == 1)
				Items.gain(g, -1, "prop", Items.prop(g, "Bình máu", "hp", 1), 5);
			else
				r.put("_xh", Hero.of(r).i("_xh") + 9);
			list(r, "_rewards").remove(x);
			return true;
		}
		case 4144: { // HYD_LEST {} -> {short n, n x (UTF name, short done, short max, UTF text), short points, short m, m x (int id, UTF name, byte state)}
			out.writeShort(list(r, "_hyd").size());
			for (Rec t : list(r, "_hyd")) {
				out.writeUTF(t.s("name"));
				out.writeShort(t.i("done"));
				out.writeShort(t.i("max"));
				out.writeUTF(t.s("mes"));
			}
			out.writeShort(points(r));
			out.writeShort(list(r, "_hydGifts").size());
			for (Rec x : list(r, "_hydGifts")) {
				out.writeInt(x.i("id"));
				out.writeUTF(x.s("name"));
				out.writeByte(x.i("_got") == 1 ? 2 : points(r) >= x.i("need") ? 1 : 0);
			}
			return true;
		}
		case 4145: { // HYD_LQJL {int id} -> {}: a reached reward, once
			int id = in.readInt();
			for (Rec x : list(r, "_hydGifts"))
				if (x.i("id") == id) {
					if (x.i("_got") == 1)
						throw new Refused("Phần thưởng đã được nhận");
					if (points(r) < x.i("need"))
						throw new Refused("Chưa đủ điểm năng động");
					Items.gain(g, -1, "prop", Items.prop(g, x.s("name"), "bag", 1), 1);
					x.put("_got", 1);
					return true;
				}
			throw new Refused("Không có phần thưởng này");
		}
		case 5121: { // CARD_LIST {UTF type} -> {UTF desc, short n, n x (short id, int money, short gold, UTF label, UTF parameters)}
			String type = in.readUTF();
			Object[][] l = offers(type);
			out.writeUTF(l.length == 0 ? "Kênh thanh toán này chưa mở" : "Nạp {0} đồng được {1} kim nguyên bảo");
			out.writeShort(l.length);
			for (Object[] o : l) {
				out.writeShort((Integer) o[0]);
				out.writeInt((Integer) o[1]);
				out.writeShort((Integer) o[2]);
				out.writeUTF((String) o[3]);
				out.writeUTF((String) o[4]);
			}
			return true;
		}
		case 5122: { // RECHARGE_MONEY {UTF type, short id, int money, UTF card, UTF password}: refused, unpaid
			String type = in.readUTF();
			in.readShort();
			int money = in.readInt();
			in.readUTF();
			in.readUTF();
			unpaid(r, "Thẻ " + type, money);
			throw new Refused("Thẻ không hợp lệ, chưa thanh toán");
		}
		case 5126: { // SMS_GET {UTF money, UTF phone} -> {UTF address, UTF text, UTF info}: the SMS costs, nothing is credited here
			String money = in.readUTF();
			in.readUTF();
			unpaid(r, "SMS", Integer.parseInt(money));
			out.writeUTF("8785");
			out.writeUTF("NAP " + r.i("id") + " " + money);
			out.writeUTF("Đã gửi tin nhắn nạp " + money + "đ, chờ nhà mạng xác nhận");
			return true;
		}
		case 5127: { // UNIONPAY_GET {UTF money, UTF phone}: refused, unpaid
			String money = in.readUTF();
			in.readUTF();
			unpaid(r, "UnionPay", Integer.parseInt(money));
			throw new Refused("UnionPay chưa được hỗ trợ, chưa thanh toán");
		}
		case 5124: // RECHARGE_LOG {} -> {short n, n x UTF line}
			out.writeShort(list(r, "_payLog").size());
			for (Rec x : list(r, "_payLog"))
				out.writeUTF(x.s("line"));
			return true;
		}
		return false;
	}

	/** The gangs the Gangs feature keeps, for the gang rankings. */
	static List<Rec> gangs(GameServer g) {
		for (GameServer.Feature f : g.features)
			if (f instanceof Gangs)
				return ((Gangs) f).gangs;
		return new ArrayList<Rec>();
	}

	/** What a ranking sorts by: money, charm, cultivation (experience), play time (the oldest role first), gang funds, else grade. */
	static long rank(Rec x, String tag) {
		if ("money".equals(tag))
			return x.i("slver");
		if ("charm".equals(tag))
			return x.i("_charm");
		if ("day".equals(tag))
			return x.i("exp");
		if ("time".equals(tag))
			return -x.i("id");
		if ("fmoney".equals(tag))
			return x.i("zj");
		return x.i("grade") * 1000000L + x.i("exp") + x.i("num"); // a gang: grade, then members
	}
}
