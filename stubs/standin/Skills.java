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
 * Stand-in for the game server's skill commands (module 6, ROLE_SET_KEY 2,22 and
 * ROLE_FORGET_LIFESKILL 2,12): a role's combat skills (a starter set for a new role), heart methods
 * (learned level by level at an NPC, unlocking their skills), faction skills (paid with gang
 * contribution), using a skill outside battle, the shortcut-key table, life skills learned at an
 * NPC (two gathering, two crafting at most), their formula types, forgetting one, and crafting from
 * a formula (materials from the bag, vitality "huol", proficiency "sld"). Skills and life skills go
 * to the client in the world-entry push 508, the key table in ROLE_GET_KEY (2,-12).
 */
class Skills implements GameServer.Feature {
	static final int[] KEYS = { 1, 3, 7, 9 };

	/**
	 * A "skil" record, usable (caus 1); its icon a blank image the stand-in serves; "anmt" the animation a battle plays on its target.
	 * zylx is what it does as the client's battle (SingleBattle) knows it: "wuli" hits one enemy, "cure" heals, "fsfz" aids,
	 * "bdjn" passive; the others on the user (useob "own"); its value three times its mp, as much as the stand-in's battle heals.
	 */
	static Rec skill(GameServer g, String name, String type, String zylx, int grade, int mp, String desc) {
		return new Rec().put2("id", g.nextId++).put2("name", name).put2("type", type).put2("caus", 1).put2("zylx", zylx)
				.put2("grade", grade).put2("mpuse", mp).put2("desc", desc).put2("icon", "sk_" + type).put2("anmt", "ba_call")
				.put2("useob", "wuli".equals(zylx) ? "enemy" : "own").put2("bound", 1).put2("value", 3 * mp);
	}

	/** The role's combat skills outside heart methods; on first use a starter set, vitality and a crafting material. */
	static List<Rec> of(GameServer g, Rec role) {
		List<Rec> l = (List<Rec>) role.get("_skills");
		if (l == null) {
			l = new ArrayList<Rec>();
			l.add(skill(g, "Hồi xuân", "qt", "cure", 1, 10, "Hồi 30 HP"));
			l.add(skill(g, "Thân pháp", "qt", "bdjn", 1, 0, "Bị động: tăng né tránh"));
			role.put2("_skills", l).put2("_keys", new int[KEYS.length]).put2("huol", 100).put2("huolm", 100);
			Items.put(Items.bag(g, role)[0], "prop", Items.prop(g, "Quặng đồng", "kl", 0), 4); // a crafting material
		}
		return l;
	}

	/** The role's heart methods {tag, level, _skills}: two, at level 0, each skill usable from its own level on. */
	static List<Rec> xf(GameServer g, Rec role) {
		List<Rec> l = (List<Rec>) role.get("_xf");
		if (l == null) {
			role.put("_xf", l = new ArrayList<Rec>());
			String[][] xfs = { { "xfkc", "Kim cương chưởng", "Thiết bố sam" }, { "xfth", "Thái hư kiếm", "Hư không bộ" } };
			for (String[] x : xfs) {
				List<Rec> ks = new ArrayList<Rec>();
				for (int i = 1; i < x.length; i++)
					ks.add(skill(g, x[i], "xf", i == 1 ? "wuli" : "fsfz", i, 5 * i, x[i]).put2("caus", 0).put2("_level", i));
				l.add(new Rec().put2("tag", x[0]).put2("level", 0).put2("_skills", ks));
			}
		}
		return l;
	}

	/** A heart method's cost of its next level: experience 10 per level, money 300 per level. */
	static int[] xfCost(Rec x) {
		return new int[] { 10 * x.i("level"), 300 * (x.i("level") + 1) };
	}

	/** 508's part: short n heart methods, n x (UTF tag, int level, short m, m x skil), short n skills. */
	static void entry(GameServer g, Rec role, DataOutputStream o) throws IOException {
		List<Rec> xs = xf(g, role);
		o.writeShort(xs.size());
		for (Rec x : xs) {
			o.writeUTF(x.s("tag"));
			o.writeInt(x.i("level"));
			List<Rec> ks = (List<Rec>) x.get("_skills");
			o.writeShort(ks.size());
			for (Rec k : ks)
				g.writeRec(o, "skil", k);
		}
		List<Rec> l = of(g, role);
		o.writeShort(l.size());
		for (Rec s : l)
			g.writeRec(o, "skil", s);
	}

	/** ROLE_GET_KEY (2,-12) {short n, n x (int key, int skillId)}, after world entry. */
	static void keys(GameServer g, final Rec role) throws IOException {
		of(g, role);
		g.push(g.cur, 2, -12, new Body() {
			public void write(DataOutputStream o) throws IOException {
				int[] ids = (int[]) role.get("_keys");
				o.writeShort(KEYS.length);
				for (int i = 0; i < KEYS.length; i++) {
					o.writeInt(KEYS[i]);
					o.writeInt(ids[i]);
				}
			}
		});
	}

	/** Formulas: id, life skill, type, product (a weapon), material, materials needed. */
	static final String[][] FORMULAS = { { "9001", "dz", "vk", "Kiếm đồng", "Quặng đồng", "2" }, { "9002", "dz", "gp", "Giáp da", "Da thú", "2" },
			{ "9003", "cf", "gp", "Áo vải thô", "Vải thô", "3" } };
	/** The vitality (role "huol") one craft costs. */
	static final int HLZ = 5;

	/** How many of the item of that name the role's bag holds. */
	static int held(GameServer g, Rec role, String name) {
		int n = 0;
		for (Rec[] page : Items.bag(g, role))
			for (Rec slot : page)
				if (slot != null && name.equals(((Rec) slot.get("item")).s("name")))
					n += slot.i("num");
		return n;
	}

	/** The life skills an NPC teaches: tag, name, kind (gathering or crafting). */
	static final String[][] LIFE = { { "dz", "Rèn đúc", "cr" }, { "cf", "Tài may", "cr" }, { "ht", "Hái thuốc", "ga" },
			{ "dk", "Đào khoáng", "ga" }, { "lx", "Luyện đan", "cr" } };

	/** The role's life skills by tag (pskil records), learned ones with grade above 0. */
	static java.util.Map<String, Rec> life(Rec role) {
		java.util.Map<String, Rec> m = (java.util.Map<String, Rec>) role.get("_life");
		if (m == null) {
			role.put("_life", m = new java.util.LinkedHashMap<String, Rec>());
			for (String[] l : LIFE)
				m.put(l[0], cost(new Rec().put2("tag", l[0]).put2("name", l[1]).put2("_kind", l[2]).put2("grade", 0)
						.put2("desc", ("cr".equals(l[2]) ? "Kĩ năng chế tạo: " : "Kĩ năng thu thập: ") + l[1])));
		}
		return m;
	}

	/** Faction (gang) skills, type "bp", not yet learned: grade 0. */
	static List<Rec> faction(GameServer g, Rec role) {
		List<Rec> l = (List<Rec>) role.get("_bp");
		if (l == null) {
			role.put("_bp", l = new ArrayList<Rec>());
			l.add(skill(g, "Bang hội trận", "bp", "bdjn", 0, 0, "Bị động: tăng phòng thủ khi đi cùng bang hữu").put2("caus", 0));
			l.add(skill(g, "Hộ bang quyết", "bp", "cure", 0, 8, "Hồi 30 HP").put2("caus", 0));
		}
		return l;
	}

	/** The role's gang contribution (Gangs keeps it in "_contrib"). */
	static int contribution(Rec role) {
		return role.i("_contrib");
	}

	/** A faction skill's next grade: cultivation (none), experience 10 per grade, contribution 30 per grade. */
	static int[] factionCost(Rec k) {
		return new int[] { 0, 10 * k.i("grade"), 30 * (k.i("grade") + 1) };
	}

	/** The cost of the next grade: money 200 per grade, experience 20 per grade learned. */
	static Rec cost(Rec l) {
		return l.put2("slver", 200 * (l.i("grade") + 1)).put2("exp", 20 * l.i("grade")).put2("msld", 100 * Math.max(1, l.i("grade")));
	}

	/** 508's life skills: byte n, n x (UTF tag, UTF name, byte grade, int sld, int msld). */
	static void lifeEntry(GameServer g, Rec role, DataOutputStream o) throws IOException {
		List<Rec> l = new ArrayList<Rec>();
		for (Rec s : life(role).values())
			if (s.i("grade") > 0)
				l.add(s);
		o.writeByte(l.size());
		for (Rec s : l) {
			o.writeUTF(s.s("tag"));
			o.writeUTF(s.s("name"));
			o.writeByte(s.i("grade"));
			o.writeInt(s.i("sld"));
			o.writeInt(s.i("msld"));
		}
	}

	/** The skill services of an NPC's menu: client scripts that open their screens. */
	static void menu(Rec npc) {
		String[][] rows = { { "Học kĩ năng sống", "go(\"scst\")" }, { "Học tâm pháp", "go(\"xfxx\")" },
				{ "Kĩ năng bang phái", "go(\"fcsk\")" } };
		for (int i = 0; i < rows.length; i++)
			((List<Rec>) npc.get("_menu")).add(Npcs.item(1501 + i, rows[i][0], "cscpt").put2("script", rows[i][1]));
	}

	/** The role's combat skills and the heart method skills it has opened. */
	static List<Rec> learned(GameServer g, Rec role) {
		List<Rec> l = new ArrayList<Rec>(of(g, role));
		for (Rec x : xf(g, role))
			for (Rec s : (List<Rec>) x.get("_skills"))
				if (s.i("caus") != 0)
					l.add(s);
		return l;
	}

	static Rec mine(GameServer g, int id) throws Refused {
		for (Rec s : learned(g, g.cur.role))
			if (s.i("id") == id)
				return s;
		throw new Refused("Chưa học kĩ năng này");
	}

	public boolean command(final GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		final Rec role = g.cur == null ? null : g.cur.role;
		if (role == null)
			return false;
		switch (cmd) {
		case 1537: { // SKILL_USE {int skillId} -> {}: "qt" healing skills outside battle; pushes 511 hp, mp
			Rec s = mine(g, in.readInt());
			if (s.i("caus") == 0 || "bdjn".equals(s.s("zylx")))
				throw new Refused(s.s("name") + " không thể sử dụng");
			if (role.i("mp") < s.i("mpuse"))
				throw new Refused("Không đủ MP");
			role.put("mp", role.i("mp") - s.i("mpuse"));
			role.put("hp", Math.min(role.i("maxhp"), role.i("hp") + 30));
			Items.roleAttr(g, "mp");
			Items.roleAttr(g, "hp");
			return true;
		}
		case 1546: { // SKILL_STUDY_LIST {} -> {short n, n x (UTF tag, int exp, int price)}, in 508's order
			List<Rec> xs = xf(g, role);
			out.writeShort(xs.size());
			for (Rec x : xs) {
				out.writeUTF(x.s("tag"));
				out.writeInt(xfCost(x)[0]);
				out.writeInt(xfCost(x)[1]);
			}
			return true;
		}
		case 1547: { // SKILL_STUDY_XF {UTF tag, int level} -> {UTF tag, int level, int nextExp, int nextPrice}; push 1535 first
			String tag = in.readUTF();
			int level = in.readInt();
			Rec x = null;
			for (Rec o : xf(g, role))
				if (o.s("tag").equals(tag))
					x = o;
			if (x == null || x.i("level") != level)
				throw new Refused("Tâm pháp không đúng");
			int[] c = xfCost(x);
			if (((Number) role.get("exp")).longValue() < c[0])
				throw new Refused("Không đủ kinh nghiệm");
			if (role.i("slver") < c[1])
				throw new Refused("Không đủ bạc");
			role.put("exp", ((Number) role.get("exp")).longValue() - c[0]);
			role.put("slver", role.i("slver") - c[1]);
			Items.roleAttr(g, "exp");
			Items.roleAttr(g, "slver");
			x.put("level", level + 1);
			final List<Rec> opened = new ArrayList<Rec>();
			for (Rec k : (List<Rec>) x.get("_skills"))
				if (k.i("caus") == 0 && k.i("_level") <= level + 1)
					opened.add(k.put2("caus", 1));
			g.push(g.cur, 6, -1, new Body() { // SKILL_UPDATE {short n, n x skil}
				public void write(DataOutputStream o) throws IOException {
					o.writeShort(opened.size());
					for (Rec k : opened)
						g.writeRec(o, "skil", k);
				}
			});
			out.writeUTF(tag);
			out.writeInt(level + 1);
			out.writeInt(xfCost(x)[0]);
			out.writeInt(xfCost(x)[1]);
			return true;
		}
		case 1549: { // SKILL_FACTION_LIST {} -> {int contribution, short n, n x (skil, int cultivation, int exp, int contribution)}
			out.writeInt(contribution(role));
			List<Rec> l = faction(g, role);
			out.writeShort(l.size());
			for (Rec k : l) {
				g.writeRec(out, "skil", k);
				for (int c : factionCost(k))
					out.writeInt(c);
			}
			return true;
		}
		case 1550: { // SKILL_FACTION_STUDY {int skillId} -> {int contribution, int cultivation, int exp, int contribution}: the next grade's cost
			int id = in.readInt();
			Rec k = null;
			for (Rec o : faction(g, role))
				if (o.i("id") == id)
					k = o;
			if (k == null)
				throw new Refused("Không có kĩ năng này");
			int[] c = factionCost(k);
			if (role.get("_gang") == null)
				throw new Refused("Bạn chưa có bang");
			if (((Number) role.get("exp")).longValue() < c[1])
				throw new Refused("Không đủ kinh nghiệm");
			if (contribution(role) < c[2])
				throw new Refused("Không đủ bang cống");
			role.put("exp", ((Number) role.get("exp")).longValue() - c[1]);
			role.put("_contrib", contribution(role) - c[2]);
			Items.roleAttr(g, "exp");
			final Rec learned = k.put2("grade", k.i("grade") + 1).put2("caus", 1);
			if (!of(g, role).contains(learned))
				of(g, role).add(learned);
			g.push(g.cur, 6, -1, new Body() { // SKILL_UPDATE {short n, n x skil}: skll lists it
				public void write(DataOutputStream o) throws IOException {
					o.writeShort(1);
					g.writeRec(o, "skil", learned);
				}
			});
			out.writeInt(contribution(role));
			for (int n : factionCost(k))
				out.writeInt(n);
			return true;
		}
		case 1541: { // SKILL_FORMULA_LIST {UTF skillTag, UTF typeTag ("" all), short page} -> {short page, short pages, short n, n x formula}
			Rec l = life(role).get(in.readUTF());
			String type = in.readUTF();
			in.readShort();
			if (l == null || l.i("grade") == 0)
				throw new Refused("Chưa học kĩ năng này");
			List<String[]> fs = new ArrayList<String[]>();
			for (String[] f : FORMULAS)
				if (f[1].equals(l.s("tag")) && ("".equals(type) || f[2].equals(type)))
					fs.add(f);
			out.writeShort(1);
			out.writeShort(1);
			out.writeShort(fs.size());
			for (String[] f : fs) {
				out.writeInt(Integer.parseInt(f[0]));
				out.writeUTF(f[3]);
				out.writeUTF("");
				out.writeShort(HLZ);
				out.writeByte(1); // one material: name, icon, needed, flag 0, held
				out.writeUTF(f[4]);
				out.writeUTF("");
				out.writeByte(Integer.parseInt(f[5]));
				out.writeByte(0);
				out.writeShort(held(g, role, f[4]));
				out.writeByte(0); // no grade choice
				out.writeShort(0);
			}
			return true;
		}
		case 1543: { // SKILL_FORMULA_MAKE {int formulaId, byte grade} -> {byte 1, int sld, byte 1, material (UTF name, UTF desc, byte needed, byte 0, short held)}
			int id = in.readInt();
			in.readByte();
			String[] f = null;
			for (String[] o : FORMULAS)
				if (Integer.parseInt(o[0]) == id)
					f = o;
			Rec l = f == null ? null : life(role).get(f[1]);
			if (l == null || l.i("grade") == 0)
				throw new Refused("Chưa học kĩ năng này");
			int need = Integer.parseInt(f[5]);
			if (held(g, role, f[4]) < need)
				throw new Refused("Không đủ nguyên liệu: " + f[4]);
			if (role.i("huol") < HLZ)
				throw new Refused("Không đủ hoạt lực");
			for (Rec[] page : Items.bag(g, role))
				for (Rec slot : page)
					if (need > 0 && slot != null && f[4].equals(((Rec) slot.get("item")).s("name"))) {
						int n = Math.min(need, slot.i("num"));
						Items.lose(g, java.util.Arrays.asList(Items.bag(g, role)).indexOf(page), slot, n);
						need -= n;
					}
			Items.gain(g, -1, "pequp", Items.equip(g, f[3], "hand", 2), 1);
			role.put("huol", role.i("huol") - HLZ);
			Items.roleAttr(g, "huol");
			l.put("sld", Math.min(l.i("msld"), l.i("sld") + 1));
			out.writeByte(1);
			out.writeInt(l.i("sld"));
			out.writeByte(1);
			out.writeUTF(f[4]);
			out.writeUTF(f[4]);
			out.writeByte(Integer.parseInt(f[5]));
			out.writeByte(0);
			out.writeShort(held(g, role, f[4]));
			return true;
		}
		case 1538: { // SKILL_GET_LIFE_LIST {} -> {byte n, n x pskil}, the learned and the not yet learned
			out.writeByte(life(role).size());
			for (Rec l : life(role).values())
				g.writeRec(out, "pskil", l);
			return true;
		}
		case 1539: { // SKILL_LIFE_STUDY {UTF tag} -> {pskil}: learn or raise a life skill
			Rec l = life(role).get(in.readUTF());
			if (l == null)
				throw new Refused("Không có kĩ năng này");
			int kinds = 0;
			for (Rec o : life(role).values())
				if (o.i("grade") > 0 && o.s("_kind").equals(l.s("_kind")))
					kinds++;
			if (l.i("grade") == 0 && kinds >= 2)
				throw new Refused("Chỉ học được 2 kĩ năng " + ("cr".equals(l.s("_kind")) ? "chế tạo" : "thu thập"));
			if (role.i("slver") < l.i("slver"))
				throw new Refused("Không đủ bạc");
			if (((Number) role.get("exp")).longValue() < l.i("exp"))
				throw new Refused("Không đủ kinh nghiệm");
			role.put("slver", role.i("slver") - l.i("slver"));
			role.put("exp", ((Number) role.get("exp")).longValue() - l.i("exp"));
			Items.roleAttr(g, "slver");
			Items.roleAttr(g, "exp");
			cost(l.put2("grade", l.i("grade") + 1));
			g.writeRec(out, "pskil", l);
			return true;
		}
		case 1540: { // SKILL_FORMULA_TYPE {UTF tag} -> {short n, n x (UTF typeTag, UTF typeName)}
			Rec l = life(role).get(in.readUTF());
			if (l == null || l.i("grade") == 0)
				throw new Refused("Chưa học kĩ năng này");
			String[][] types = "cr".equals(l.s("_kind")) ? new String[][] { { "vk", "Vũ khí" }, { "gp", "Giáp" } } : new String[0][];
			out.writeShort(types.length);
			for (String[] t : types) {
				out.writeUTF(t[0]);
				out.writeUTF(t[1]);
			}
			return true;
		}
		case 524: { // ROLE_FORGET_LIFESKILL {UTF tag} -> {}
			Rec l = life(role).get(in.readUTF());
			if (l == null || l.i("grade") == 0)
				throw new Refused("Chưa học kĩ năng này");
			cost(l.put2("grade", 0).put2("sld", 0));
			return true;
		}
		case 534: { // ROLE_SET_KEY {short n, n x (int key, int skillId)} -> {}
			int[] ids = (int[]) role.get("_keys");
			for (int n = in.readShort(); n > 0; n--) {
				int key = in.readInt(), id = in.readInt();
				if (id != 0)
					mine(g, id);
				for (int i = 0; i < KEYS.length; i++)
					if (KEYS[i] == key)
						ids[i] = id;
			}
			return true;
		}
		}
		return false;
	}
}
