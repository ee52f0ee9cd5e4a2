package standin;

import standin.GameServer.Body;
import standin.GameServer.Rec;
import standin.GameServer.Refused;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's character commands (module 2): the character's stats, level up
 * and attribute points, titles, active effects, reputation, looking at another role's gear, the
 * social profile and gifts of flowers and eggs, the settings the server keeps (do-not-disturb,
 * chat channels, closed-door training) and the novice guide script. All state lives on the role.
 */
class Hero implements GameServer.Feature {
	static final String[] POINTS = { "strth", "sprit", "habit", "endur", "agil" };
	/** Player.grade_attribute: the values of push 505, in this order. */
	static final String[] GRADE = { "grade", "qiane", "exp", "mxexp", "hp", "maxhp", "mp", "maxmp", "strth", "sprit", "habit",
			"endur", "agil", "wlgj", "fsgj", "wlfy", "fsfy", "wlbj", "fsbj", "sd", "mz", "sb", "fk" };
	static final int TITLE_PAGE = 5;

	/** A new role's stats: five free points and the experience of its first two levels (the novice guide spends one), 9 flowers and 9 eggs to give. */
	static Rec of(Rec r) {
		if (r.get("_hero") == null) {
			r.put2("_hero", 1).put2("qiane", 5).put2("exp", 300L).put2("_xh", 9).put2("_egg", 9);
			for (String t : POINTS)
				r.put(t, 10);
			List<Rec> titles = new ArrayList<Rec>();
			String[][] t = { { "Tân thủ", "Người mới bước vào giang hồ" }, { "Hiệp khách", "Đã giúp đỡ người qua đường" },
					{ "Du hiệp", "Đã đi qua ba tòa thành" }, { "Hảo hán", "Đã thắng mười trận tỉ thí" },
					{ "Đại hiệp", "Được võ lâm kính trọng" }, { "Anh hùng", "Danh tiếng vang khắp thiên hạ" } };
			for (int i = 0; i < t.length; i++)
				titles.add(new Rec().put2("id", i + 1).put2("name", t[i][0]).put2("desc", t[i][1]));
			List<Rec> effects = new ArrayList<Rec>();
			effects.add(new Rec().put2("id", 1).put2("name", "Song bội kinh nghiệm").put2("state", "60 phút").put2("desc", "Kinh nghiệm đánh quái nhân đôi"));
			effects.add(new Rec().put2("id", 2).put2("name", "Hộ thể").put2("state", "30 phút").put2("desc", "Phòng thủ tăng 10%"));
			r.put2("_titles", titles).put2("_effects", effects);
			derive(r);
			r.put2("hp", r.get("maxhp")).put2("mp", r.get("maxmp"));
		}
		return r;
	}

	/** The settings the role keeps, at world entry: 497 the chat channels on (by name), 501 do-not-disturb. */
	static void entered(GameServer g, final Rec r) throws IOException {
		g.push(g.cur, 2, -15, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeUTF("chat");
				o.writeUTF(r.get("_set_chat") == null ? "world|map|factn|group|prvte|systm" : r.s("_set_chat"));
			}
		});
		g.push(g.cur, 2, -11, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.write(new byte[] { (byte) r.i("_dndTeam"), (byte) r.i("_dndFact"), (byte) r.i("_dndEqupck") });
			}
		});
	}

	/** Novice guide n (3-7), once for a role, where it fits: the server's script (ROLE_EXECUTE_SCRIPT) starts it as the map's menu starts guide 2; false when it had. */
	static boolean guide(GameServer g, GameServer.Session s, int n) throws IOException {
		if (s.role.put("_guide" + n, 1) != null)
			return false;
		g.push(s, 2, -14, o -> o.writeUTF("go(\"guid" + n + "\")"));
		return true;
	}

	/** The fighting values follow from grade and the five points. */
	static void derive(Rec r) {
		int g = r.i("grade");
		r.put2("maxhp", 80 + g * 20 + r.i("habit") * 10).put2("maxmp", 30 + g * 10 + r.i("sprit") * 5)
				.put2("wlgj", g * 2 + r.i("strth") * 2).put2("fsgj", g * 2 + r.i("sprit") * 2).put2("wlfy", g + r.i("endur") * 2)
				.put2("fsfy", g + r.i("endur") + r.i("sprit")).put2("wlbj", r.i("strth") / 2).put2("fsbj", r.i("sprit") / 2)
				.put2("sd", r.i("agil") * 2).put2("mz", 80 + r.i("agil") / 2).put2("sb", r.i("agil") / 2).put2("fk", r.i("habit"));
	}

	/** One role value in the type its tag has in the role template (Module.set reads it so). */
	static void value(GameServer g, DataOutputStream o, Rec r, String tag) throws IOException {
		for (String[] f : g.templates.get("role"))
			if (f[0].equals(tag)) {
				Object v = r.get(tag);
				long n = v instanceof Number ? ((Number) v).longValue() : 0;
				if ("byte".equals(f[1]))
					o.writeByte((int) n);
				else if ("short".equals(f[1]))
					o.writeShort((int) n);
				else if ("int".equals(f[1]))
					o.writeInt((int) n);
				else if ("long".equals(f[1]))
					o.writeLong(n);
				else
					o.writeUTF(v == null ? "" : v.toString());
				return;
			}
	}

	/** ROLE_ATTRIBUTE_BATCH 510: short n, n x (UTF tag, value). */
	static void pushValues(final GameServer g, boolean first, final Rec r, final String... tags) throws IOException {
		Body b = new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeShort(tags.length);
				for (String t : tags) {
					o.writeUTF(t);
					value(g, o, r, t);
				}
			}
		};
		if (first)
			g.pushFirst(g.cur, 2, -2, b);
		else
			g.push(g.cur, 2, -2, b);
	}

	static List<Rec> list(Rec r, String k) {
		return (List<Rec>) of(r).get(k);
	}

	public boolean command(final GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		if (g.cur.role == null)
			return false;
		final Rec r = of(g.cur.role);
		switch (cmd) {
		case 517: { // ROLE_GRADEUP {} -> push 505 (Player.grade_attribute), {UTF message}
			if (r.i("exp") < r.i("mxexp"))
				throw new Refused("Chưa đủ kinh nghiệm để lên cấp");
			r.put2("exp", (long) (r.i("exp") - r.i("mxexp"))).put2("grade", r.i("grade") + 1).put2("qiane", r.i("qiane") + 5);
			r.put("mxexp", 100L * r.i("grade")); // the next level takes 100 x the new grade
			for (String t : POINTS)
				r.put(t, r.i(t) + 1);
			derive(r);
			r.put2("hp", r.get("maxhp")).put2("mp", r.get("maxmp"));
			g.pushFirst(g.cur, 2, -7, new Body() {
				public void write(DataOutputStream o) throws IOException {
					for (String t : GRADE)
						value(g, o, r, t);
				}
			});
			out.writeUTF("Chúc mừng! Bạn đã lên cấp " + r.i("grade"));
			guide(g, g.cur, 7); // closed-door training
			return true;
		}
		case 518: { // ROLE_HANDADD_POINT {byte n, n x (UTF tag, short add)} -> push 510, {}
			int n = in.readByte(), sum = 0;
			String[] tags = new String[n];
			int[] add = new int[n];
			for (int i = 0; i < n; i++) {
				tags[i] = in.readUTF();
				add[i] = in.readShort();
				if (add[i] < 0 || java.util.Arrays.asList(POINTS).indexOf(tags[i]) < 0)
					throw new Refused("Không thể cộng điểm vào " + tags[i]);
				sum += add[i];
			}
			if (sum > r.i("qiane"))
				throw new Refused("Không đủ điểm tiềm năng");
			for (int i = 0; i < n; i++)
				r.put(tags[i], r.i(tags[i]) + add[i]);
			r.put("qiane", r.i("qiane") - sum);
			derive(r);
			pushValues(g, true, r, "qiane", "strth", "sprit", "habit", "endur", "agil", "maxhp", "maxmp", "wlgj", "fsgj", "wlfy",
					"fsfy", "wlbj", "fsbj", "sd", "mz", "sb", "fk");
			return true;
		}
		case 528: { // ROLE_CH_LIST {short page} -> {short cur, short all, short n, n x (int id, UTF name, byte state, UTF desc)}
			List<Rec> l = list(r, "_titles");
			int all = Math.max(1, (l.size() + TITLE_PAGE - 1) / TITLE_PAGE), page = Math.max(1, Math.min(all, in.readShort()));
			List<Rec> p = l.subList((page - 1) * TITLE_PAGE, Math.min(l.size(), page * TITLE_PAGE));
			out.writeShort(page);
			out.writeShort(all);
			out.writeShort(p.size());
			for (Rec t : p) {
				out.writeInt(t.i("id"));
				out.writeUTF(t.s("name"));
				out.writeByte(t.i("id") == r.i("_title") ? 1 : 0);
				out.writeUTF(t.s("desc"));
			}
			return true;
		}
		case 529: { // ROLE_CH_USE {int id, byte 1 use / 0 clear} -> {}; the title shows under the name (usetl, push 511)
			int id = in.readInt(), use = in.readByte();
			Rec t = null;
			for (Rec x : list(r, "_titles"))
				if (x.i("id") == id)
					t = x;
			if (t == null)
				throw new Refused("Không có danh hiệu này");
			r.put2("_title", use == 1 ? id : 0).put2("usetl", use == 1 ? t.s("name") : "");
			g.push(g.cur, 2, -1, new Body() {
				public void write(DataOutputStream o) throws IOException {
					o.writeUTF("usetl");
					value(g, o, r, "usetl");
				}
			});
			return true;
		}
		case 530: { // ROLE_VIEW_EFFECT_LIST {} -> {short n, n x (int id, UTF name, UTF state, UTF desc)}
			List<Rec> l = list(r, "_effects");
			out.writeShort(l.size());
			for (Rec e : l) {
				out.writeInt(e.i("id"));
				out.writeUTF(e.s("name"));
				out.writeUTF(e.s("state"));
				out.writeUTF(e.s("desc"));
			}
			return true;
		}
		case 531: { // ROLE_GIVEUP_EFFECT {int id} -> {}
			int id = in.readInt();
			for (Rec e : list(r, "_effects"))
				if (e.i("id") == id) {
					list(r, "_effects").remove(e);
					return true;
				}
			throw new Refused("Hiệu quả này đã hết");
		}
		case 525: { // ROLE_VIEW_SWANG {} -> {short n, n x (UTF sect, int reputation)}: own sect first
			String[][] sects = { { "ty", "Thiên Y" }, { "sn", "Sơn Nhạc" }, { "wj", "Vô Cực" }, { "ym", "Yêu Ma" } };
			out.writeShort(sects.length);
			for (String[] s : sects) {
				out.writeUTF(s[1]);
				out.writeInt(r.i("_sw_" + s[0]) + (s[0].equals(r.s("job")) ? 100 : 0));
			}
			return true;
		}
		case 523: { // ROLE_LOOK {int roleId} -> {short n, n x worn item, name, grade, job, id, sex, head, cloth, weapon, shin}
			Rec o = g.roles.get(in.readInt());
			if (o == null)
				throw new Refused("Không tìm thấy người chơi này");
			List<Rec> worn = new ArrayList<Rec>(); // the slots ckzb shows, by the worn item's type
			for (Rec e : Items.worn(g, o).values())
				if (java.util.Arrays.asList("head", "bosom", "feet", "hand", "wrist", "belt", "waist", "finger", "neck", "fabao").contains(e.s("type")))
					worn.add(e);
			out.writeShort(worn.size());
			for (Rec e : worn) {
				out.writeUTF(e.s("type"));
				out.writeInt(e.i("id"));
				out.writeUTF(e.s("icon"));
				out.writeUTF(e.s("name"));
				out.writeUTF(e.s("color"));
			}
			out.writeUTF(o.s("name"));
			out.writeShort(o.i("grade"));
			out.writeUTF(o.s("job"));
			out.writeInt(o.i("id"));
			for (String t : new String[] { "sex", "head", "clot", "wea", "shin" })
				out.writeUTF(o.s(t));
			return true;
		}
		case 540: { // ROLE_SHEJIAO_INFOGET {int roleId} -> {int id, UTF name, UTF city, int charm, int flowers, int eggs, UTF sign}
			Rec o = g.roles.get(in.readInt());
			if (o == null)
				throw new Refused("Không tìm thấy người chơi này");
			out.writeInt(o.i("id"));
			out.writeUTF(o.s("_sname"));
			out.writeUTF(o.s("_scity"));
			out.writeInt(o.i("_charm"));
			out.writeInt(o.i("_flowers"));
			out.writeInt(o.i("_eggs"));
			out.writeUTF(o.s("_sign"));
			return true;
		}
		case 541: // ROLE_GET_SMALLPIC {int roleId, byte type} -> {byte type, int length 0}: no pictures
			in.readInt();
			out.writeByte(in.readByte());
			out.writeInt(0);
			return true;
		case 542: // ROLE_SHEJIAO_INFOWITE {UTF name, UTF city, UTF sign} -> {}
			r.put2("_sname", in.readUTF()).put2("_scity", in.readUTF()).put2("_sign", in.readUTF());
			return true;
		case 4146: { // RELATION_CHARM_FLEGG {int roleId, UTF xh|egg, int num} -> {}: a flower adds charm, an egg takes it
			Rec o = g.roles.get(in.readInt());
			String tag = in.readUTF();
			int num = in.readInt();
			if (o == null)
				throw new Refused("Không tìm thấy người chơi này");
			if (!"xh".equals(tag) && !"egg".equals(tag) || num <= 0)
				throw new Refused("Không thể tặng");
			if (r.i("_" + tag) < num)
				throw new Refused("xh".equals(tag) ? "Không đủ hoa" : "Không đủ trứng");
			r.put("_" + tag, r.i("_" + tag) - num);
			String k = "xh".equals(tag) ? "_flowers" : "_eggs";
			o.put2(k, o.i(k) + num).put2("_charm", o.i("_charm") + ("xh".equals(tag) ? num : -num));
			return true;
		}
		case 533: // ROLE_SET_DISTURB {byte team, byte faction, byte equipment look} -> {}
			r.put2("_dndTeam", (int) in.readByte()).put2("_dndFact", (int) in.readByte()).put2("_dndEqupck", (int) in.readByte());
			return true;
		case 537: // ROLE_SETTING_SET {UTF tag, UTF value} -> {}
			r.put("_set_" + in.readUTF(), in.readUTF());
			return true;
		case 535: { // ROLE_SET_BIGUAN {7 bytes: hp%, mp%, pet hp%, pet mp%, pet loyalty%, patrol, auto-fight} -> {byte close, byte patrol, byte auto}
			int[] v = new int[7];
			for (int i = 0; i < 7; i++)
				v[i] = in.readByte();
			r.put2("_bgxl", v).put2("_close", 1);
			out.write(new byte[] { 1, (byte) v[5], (byte) v[6] });
			return true;
		}
		}
		return false;
	}
}
