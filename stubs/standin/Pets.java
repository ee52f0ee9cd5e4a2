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
 * Stand-in for the game server's pet commands (module 13): a role's pets (seven starter pets for a
 * new role, six pet slots open), fight/show state, rename, release, attribute points, pet
 * equipment, items used on a pet and pet-slot stones (PROP_USE, before the bag's handler), element
 * catalysis, the NPC services (skill transfer, bone fusion, hand-in for points, monster synthesis)
 * and fee items (skill lock, aptitude wash). Pets live in GameServer.pets, each with its owner role
 * in "_owner"; they go to the client in the world-entry push 508.
 */
class Pets implements GameServer.Feature {
	static final String[] POINTS = { "strth", "sprit", "habit", "endur", "agil" };

	/** The role's pets; seven starter pets, each with a skill, on the first world entry. */
	static List<Rec> of(GameServer g, Rec role) {
		if (role.get("_pets") == null) {
			role.put2("_pets", 1).put2("peba", role.i("peba") == 0 ? 6 : role.i("peba"));
			String[][] starters = { { "Tiểu Hồ", "Cắn xé", "wuli" }, { "Tiểu Lang", "Da dày", "bdjn" }, { "Tiểu Miêu", "Vồ mồi", "wuli" },
					{ "Tiểu Ưng", "Mắt ưng", "bdjn" }, { "Tiểu Thỏ", "Nhảy xa", "wuli" }, { "Tiểu Cẩu", "Sủa vang", "wuli" },
					{ "Tiểu Hạc", "Cánh sắt", "bdjn" } };
			for (String[] s : starters) {
				Rec p = newPet(g.nextId++, role, s[0], 1);
				((List<Rec>) p.get("skils")).add(Skills.skill(g, s[1], "pet", s[2], 1, "wuli".equals(s[2]) ? 5 : 0, s[1]));
				g.pets.put(p.i("id"), p);
			}
			Rec[] page = Items.bag(g, role)[0]; // the pet jobs' items in the starter bag
			Items.put(page, "prop", Items.prop(g, "Thức ăn thú nuôi", "pzc", 1), 5);
			Items.put(page, "prop", Items.prop(g, "Đá mở rộng bảng thú nuôi", "kzs", 1), 1);
			Items.put(page, "prop", Items.prop(g, "Phù khoá kĩ năng", "djd", 1).put2("clesp", "go(\"ptst\",\"djd\")"), 1);
			Items.put(page, "prop", Items.prop(g, "Đan tẩy tốc độ", "xsd", 1).put2("clesp", "go(\"ptst\",\"sdzz\")"), 1);
			Items.put(page, "prop", Items.prop(g, "Yêu hoá thạch", "yhs", 0), 1);
			Items.put(page, "pequp", Items.equip(g, "Giáp thú", "bosom", 1).put2("petr", 1), 1); // a pet's armour
		}
		List<Rec> l = new ArrayList<Rec>();
		for (Rec p : g.pets.values())
			if (p.get("_owner") == role)
				l.add(p);
		java.util.Collections.sort(l, new java.util.Comparator<Rec>() { // in the order the role got them
			public int compare(Rec a, Rec b) { return a.i("id") - b.i("id"); }
		});
		return l;
	}

	/** The pet services of an NPC's menu: client scripts that open their screens. */
	static void menu(Rec npc) {
		String[][] rows = { { "Truyền công thú nuôi", "go(\"pths\")" }, { "Luyện cốt thú nuôi", "go(\"ptlg\",\"Luyện cốt\",\"Tốc độ\",\"sdzz\")" },
				{ "Đổi thú nuôi lấy điểm", "go(\"sjbb\")" }, { "Yêu hoá thú nuôi", "go(\"yshc\")" } };
		for (int i = 0; i < rows.length; i++)
			((List<Rec>) npc.get("_menu")).add(Npcs.item(1401 + i, rows[i][0], "cscpt").put2("script", rows[i][1]));
	}

	/** Takes money (role "slver"), pushing the role attribute; refused when short. */
	static void pay(GameServer g, int n) throws IOException, Refused {
		if (g.cur.role.i("slver") < n)
			throw new Refused("Không đủ " + n + " bạc");
		g.cur.role.put("slver", g.cur.role.i("slver") - n);
		Items.roleAttr(g, "slver");
	}

	/** PET_LOSE {int petId}: the pet leaves the role. */
	static void lose(GameServer g, final Rec p) throws IOException {
		g.pets.remove(p.i("id"));
		g.push(g.cur, 13, -2, new Body() {
			public void write(DataOutputStream o) throws IOException { o.writeInt(p.i("id")); }
		});
	}

	static Rec newPet(int id, Rec owner, String name, int grade) {
		Rec p = new Rec().put2("id", id).put2("_owner", owner).put2("name", name).put2("anmt", "mt_hu").put2("grade", grade)
				.put2("life", 100).put2("cary", 1).put2("qiane", 5).put2("hp", 80).put2("maxhp", 80).put2("mp", 30)
				.put2("maxmp", 30).put2("exp", 0L).put2("mxexp", 100L).put2("psrc", "bbao").put2("zc", 80).put2("zcm", 100)
				.put2("grate", 1000).put2("gratm", 1200).put2("race", "thu").put2("yaol", "").put2("skils", new ArrayList<Rec>());
		for (String t : POINTS)
			p.put(t, 10);
		for (String t : "hpzz sdzz wgzz fgzz wfzz ffzz".split(" "))
			p.put2(t, 1000).put2(t + "m", 1500);
		return p;
	}

	/** 508's pet part: short n, n x {pet, short m, m x equp}. */
	static void entry(GameServer g, Rec role, DataOutputStream o) throws IOException {
		List<Rec> l = of(g, role);
		o.writeShort(l.size());
		for (Rec p : l) {
			g.writeRec(o, "pet", p);
			o.writeShort(equip(p).size());
			for (Rec e : equip(p).values())
				g.writeRec(o, "equp", e);
		}
	}

	/** A pet's equipment by position (bosom, neckp, hufu: the equp type of pet pieces). */
	static java.util.Map<String, Rec> equip(Rec p) {
		if (p.get("_equip") == null)
			p.put("_equip", new java.util.LinkedHashMap<String, Rec>());
		return (java.util.Map<String, Rec>) p.get("_equip");
	}

	/** PET_SET_EQUIP {int petId, UTF type, byte 0 + equp | byte -1}: the client writes it on the pet screen ptif. */
	static void equipPush(final GameServer g, final Rec p, final String type, final Rec e) throws IOException {
		g.push(g.cur, 13, -7, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeInt(p.i("id"));
				o.writeUTF(type);
				o.writeByte(e == null ? -1 : 0);
				if (e != null)
					g.writeRec(o, "equp", e);
			}
		});
	}

	/** The pet the role shows on the map (batt bit 2), -1 for none: MAP_GET_RANGE_PLAYER. */
	static int shown(GameServer g, Rec role) {
		for (Rec p : g.pets.values())
			if (p.get("_owner") == role && (p.i("batt") & 2) != 0)
				return p.i("id");
		return -1;
	}

	/** PET_ATTRIBUTE_BATCH {int petId, short k, k x (UTF tag, value typed by the pet template)}. */
	static void batch(final GameServer g, final Rec p, final List<String> tags) throws IOException {
		g.push(g.cur, 13, -4, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeInt(p.i("id"));
				o.writeShort(tags.size());
				for (String t : tags) {
					o.writeUTF(t);
					Items.value(g, o, "pet", t, p);
				}
			}
		});
	}

	/** The fee item used last must be the one for this option; it is spent by it. */
	static void fee(Rec role, String option) throws Refused {
		if (!option.equals(role.get("_fee")))
			throw new Refused("Hãy dùng vật phẩm trước");
		role.remove("_fee");
	}

	/** PET_ONEATTRIBUTE {int petId, UTF tag, value typed by the pet template}. */
	static void one(final GameServer g, final Rec p, final String tag) throws IOException {
		g.push(g.cur, 13, -3, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeInt(p.i("id"));
				o.writeUTF(tag);
				Items.value(g, o, "pet", tag, p);
			}
		});
	}

	/** The pushes queued so far go right before the reply, whose case (3335, 3336) reads the pets they changed. */
	static void first(GameServer g) {
		g.cur.first.addAll(g.cur.pushes);
		g.cur.pushes.clear();
	}

	static Rec mine(GameServer g, int id) throws Refused {
		Rec p = g.pets.get(id);
		if (p == null || p.get("_owner") != g.cur.role)
			throw new Refused("Không có thú nuôi này");
		return p;
	}

	public boolean command(final GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		switch (cmd) {
		case 1281: { // PROP_USE {byte bag, short slot, int id, byte target (1 pet), int targetId}: pet items, pet-slot stones
			in.mark(16);
			int page = in.readByte();
			Rec slot = Items.slot(g, page, in.readShort(), in.readInt()), item = (Rec) slot.get("item");
			int target = in.readByte();
			final Rec role = g.cur.role;
			String script = item.s("clesp");
			String feeGo = "go(\"ptst\",\"";
			if (script.startsWith(feeGo)) { // a fee item: its script lets the player pick the pet next
				role.put("_fee", script.substring(feeGo.length(), script.length() - 2));
				in.reset();
				return false; // the bag's handler takes the item
			}
			if ("kzs".equals(item.s("type"))) { // one more pet slot
				if (role.i("peba") >= 8)
					throw new Refused("Bảng thú nuôi đã mở hết");
				Items.lose(g, page, slot, 1);
				role.put("peba", role.i("peba") + 1);
				Items.roleAttr(g, "peba");
				return true;
			}
			if (target != 1) {
				in.reset();
				return false;
			}
			final Rec p = mine(g, in.readInt());
			if (!"pzc".equals(item.s("type")))
				throw new Refused(item.s("name") + " không dùng được cho thú nuôi");
			if (p.i("zc") >= p.i("zcm"))
				throw new Refused("Độ trung thành đã đầy");
			Items.lose(g, page, slot, 1);
			p.put("zc", Math.min(p.i("zcm"), p.i("zc") + 10));
			one(g, p, "zc");
			return true;
		}
		case 3331: { // PET_PET_STATE {int petId, byte batt} -> {byte n, n x (int petId, byte batt)}
			Rec p = mine(g, in.readInt()), role = g.cur.role;
			int batt = in.readByte(), on = batt & ~p.i("batt");
			if ((on & 1) != 0) {
				if (p.i("life") <= 0)
					throw new Refused("Tuổi thọ bằng 0 không thể xuất chiến");
				if (role.i("grade") + 10 <= p.i("grade"))
					throw new Refused("Thú nuôi lớn hơn nhân vật 10 cấp không thể xuất chiến");
				if (p.i("cary") > role.i("grade"))
					throw new Refused("Cấp thú nuôi mang theo lớn hơn cấp nhân vật");
			}
			List<Rec> changed = new ArrayList<Rec>();
			for (Rec o : of(g, role))
				if (o != p && (o.i("batt") & on) != 0) { // one pet fights, one is shown
					o.put("batt", o.i("batt") & ~on);
					changed.add(o);
				}
			p.put("batt", batt);
			changed.add(p);
			out.writeByte(changed.size());
			for (Rec o : changed) {
				out.writeInt(o.i("id"));
				out.writeByte(o.i("batt"));
			}
			return true;
		}
		case 3330: { // PET_RENAME {int petId, UTF name} -> {int petId, UTF name}
			Rec p = mine(g, in.readInt());
			String name = in.readUTF().trim();
			if (name.length() == 0)
				throw new Refused("Tên thú nuôi không được để trống");
			if (name.length() > 5)
				throw new Refused("Tên thú nuôi tối đa 5 chữ");
			p.put("name", name);
			out.writeInt(p.i("id"));
			out.writeUTF(name);
			return true;
		}
		case 3332: { // PET_RELEASE {int petId} -> {}, push PET_LOSE {int petId}
			final Rec p = mine(g, in.readInt());
			if ((p.i("batt") & 1) != 0)
				throw new Refused("Thú nuôi đang xuất chiến, không thể phóng sinh");
			lose(g, p);
			return true;
		}
		case 3335: { // PET_PET_HS {int mainId, int subId, byte 1 | (byte 0, int keptSkillId)} -> {byte 1}
			// the main pet takes the sub pet's skills in place of its own (but the kept one) and the
			// better of each aptitude; the sub pet is used up
			final Rec main = mine(g, in.readInt()), sub = mine(g, in.readInt());
			final int kept = in.readByte() == 0 ? in.readInt() : 0;
			if (main == sub)
				throw new Refused("Hai thú nuôi không được trùng nhau");
			if ((sub.i("batt") & 1) != 0)
				throw new Refused("Thú phụ đang xuất chiến");
			pay(g, 10000);
			final List<Rec> gone = new ArrayList<Rec>(), skills = (List<Rec>) main.get("skils");
			for (Rec k : skills)
				if (k.i("id") != kept)
					gone.add(k);
			skills.removeAll(gone);
			final List<Rec> got = (List<Rec>) sub.get("skils");
			skills.addAll(got);
			final List<String> better = new ArrayList<String>();
			for (String t : "hpzz sdzz wgzz fgzz wfzz ffzz".split(" "))
				if (sub.i(t) > main.i(t)) {
					main.put(t, sub.i(t));
					better.add(t);
				}
			g.push(g.cur, 13, -9, new Body() { // PET_DELSKILL {int petId, short n, n x int skillId}
				public void write(DataOutputStream o) throws IOException {
					o.writeInt(main.i("id"));
					o.writeShort(gone.size());
					for (Rec k : gone)
						o.writeInt(k.i("id"));
				}
			});
			g.push(g.cur, 13, -8, new Body() { // PET_ADDSKILL {int petId, short n, n x skil}
				public void write(DataOutputStream o) throws IOException {
					o.writeInt(main.i("id"));
					o.writeShort(got.size());
					for (Rec k : got)
						g.writeRec(o, "skil", k);
				}
			});
			batch(g, main, better);
			lose(g, sub);
			first(g);
			out.writeByte(1);
			return true;
		}
		case 3337: // PET_PET_LGRANGE {UTF tag, int mainId, int subId, byte fruit} -> {UTF text}: the gain bone fusion may give
		case 3336: { // PET_PET_LG {UTF tag, int mainId, int subId, byte 0 | (byte 1, byte bag, short slot, int id)} -> {byte 1}
			final String tag = in.readUTF();
			final Rec main = mine(g, in.readInt()), sub = mine(g, in.readInt());
			boolean fruit = in.readByte() == 1;
			if (main == sub)
				throw new Refused("Hai thú nuôi không được trùng nhau");
			if (!java.util.Arrays.asList("hpzz sdzz wgzz fgzz wfzz ffzz".split(" ")).contains(tag))
				throw new Refused("Không thể luyện cốt thuộc tính này");
			int lo = Math.max(1, sub.i(tag) / 200), hi = lo + (fruit ? 8 : 5);
			if (cmd == 3337) {
				out.writeUTF("+" + lo + " ~ +" + hi);
				return true;
			}
			if ((sub.i("batt") & 1) != 0)
				throw new Refused("Thú phụ đang xuất chiến");
			Rec slot = null;
			int page = 0;
			if (fruit) {
				page = in.readByte();
				slot = Items.slot(g, page, in.readShort(), in.readInt());
			}
			pay(g, 10000);
			if (slot != null)
				Items.lose(g, page, slot, 1);
			main.put(tag, Math.min(main.i(tag + "m"), main.i(tag) + lo + g.random.nextInt(hi - lo + 1)));
			one(g, main, tag);
			lose(g, sub);
			first(g);
			out.writeByte(1);
			return true;
		}
		case 3346: { // PET_SJ {int petId} -> {}: the pet handed in for pet points (role "cwjf")
			Rec p = mine(g, in.readInt()), role = g.cur.role;
			String src = p.s("psrc");
			if ("cmst".equals(src) || "tbao".equals(src))
				throw new Refused("Thú nuôi này không thể đổi điểm");
			if ((p.i("batt") & 1) != 0)
				throw new Refused("Thú nuôi đang xuất chiến");
			int k = "gbao".equals(src) ? 10 : "bbao".equals(src) ? 5 : 3;
			lose(g, p);
			role.put("cwjf", role.i("cwjf") + Math.max(1, (p.i("grade") + p.i("cary")) / k));
			Items.roleAttr(g, "cwjf");
			return true;
		}
		case 3344: { // PET_LOCKSKILL {int petId, int skillId, UTF "djd"} -> {}, push 3325 binds: after a skill-lock fee item
			final Rec p = mine(g, in.readInt()), role = g.cur.role;
			int skill = in.readInt();
			fee(role, in.readUTF());
			boolean has = false;
			for (Rec k : (List<Rec>) p.get("skils"))
				has |= k.i("id") == skill;
			if (!has)
				throw new Refused("Thú nuôi không có kĩ năng này");
			p.put("binds", skill);
			one(g, p, "binds");
			return true;
		}
		case 3345: { // PET_WASHLING {int petId, UTF tag} -> {}, push 3325: an aptitude rerolled after a wash fee item
			final Rec p = mine(g, in.readInt()), role = g.cur.role;
			String tag = in.readUTF();
			fee(role, tag);
			int v = 800 + g.random.nextInt(p.i(tag + "m") - 799);
			p.put(tag, v == p.i(tag) ? v - 1 : v);
			one(g, p, tag);
			return true;
		}
		case 3347: { // PET_YAOHUA {int mainId, int subId, short bag, short slot, int (short) stoneId} -> {}: two pets and a stone make a new pet
			final Rec main = mine(g, in.readInt()), sub = mine(g, in.readInt());
			int page = in.readShort();
			Rec slot = Items.slot(g, page, in.readShort(), -1);
			if ((short) ((Rec) slot.get("item")).i("id") != in.readInt() || !"yhs".equals(((Rec) slot.get("item")).s("type")))
				throw new Refused("Hãy cho vào yêu hoá thạch");
			if (main == sub)
				throw new Refused("Hai thú nuôi không được trùng nhau");
			if (((main.i("batt") | sub.i("batt")) & 1) != 0)
				throw new Refused("Thú nuôi đang xuất chiến");
			Items.lose(g, page, slot, 1);
			final Rec born = newPet(g.nextId++, g.cur.role, "Yêu " + main.s("name"), Math.max(main.i("grade"), sub.i("grade")) + 1);
			((List<Rec>) born.get("skils")).addAll((List<Rec>) main.get("skils"));
			((List<Rec>) born.get("skils")).addAll((List<Rec>) sub.get("skils"));
			lose(g, main);
			lose(g, sub);
			g.pets.put(born.i("id"), born);
			g.push(g.cur, 13, -1, new Body() { // PET_GET {pet}
				public void write(DataOutputStream o) throws IOException { g.writeRec(o, "pet", born); }
			});
			return true;
		}
		case 3333: { // PET_EQUIP_LOAD {int petId, byte bag, short slot, int itemId} -> {}; pushes 1790, 3321, 1791 (the old piece)
			Rec p = mine(g, in.readInt());
			int page = in.readByte();
			Rec slot = Items.slot(g, page, in.readShort(), in.readInt()), e = (Rec) slot.get("item");
			if (!"pequp".equals(slot.s("cate")) || e.i("petr") != 1)
				throw new Refused(e.s("name") + " không phải trang bị thú nuôi");
			if (e.i("grade") > p.i("grade"))
				throw new Refused("Cấp thú nuôi chưa đủ");
			Items.lose(g, page, slot, 1);
			Rec old = equip(p).put(e.s("type"), e);
			equipPush(g, p, e.s("type"), e);
			if (old != null)
				Items.gain(g, page, "pequp", old, 1);
			return true;
		}
		case 3334: { // PET_EQUIP_UNLOAD {int petId, UTF position} -> {}; pushes 3321, 1791
			Rec p = mine(g, in.readInt());
			String pos = in.readUTF();
			Rec e = equip(p).get(pos);
			if (e == null)
				throw new Refused("Thú nuôi chưa mặc trang bị này");
			Items.gain(g, -1, "pequp", e, 1);
			equip(p).remove(pos);
			equipPush(g, p, pos, null);
			return true;
		}
		case 3348: { // PET_CKYX {int petId} -> {UTF name, UTF anmt}: the pet's form after element catalysis
			Rec p = mine(g, in.readInt());
			if (p.i("grade") < 1 || p.i("life") <= 0)
				throw new Refused("Thú nuôi này chưa thể xúc tác nguyên tố");
			out.writeUTF(p.s("name") + " (Nguyên tố)");
			out.writeUTF(p.s("anmt"));
			return true;
		}
		case 3329: { // PET_ADDPOINT {int petId, byte n, n x (UTF tag, short delta)} -> {}, push 3324
			final Rec p = mine(g, in.readInt());
			int n = in.readByte(), sum = 0;
			final String[] tags = new String[n];
			int[] add = new int[n];
			for (int i = 0; i < n; i++) {
				tags[i] = in.readUTF();
				add[i] = in.readShort();
				if (add[i] < 0 || java.util.Arrays.asList(POINTS).indexOf(tags[i]) < 0)
					throw new Refused("Không thể cộng điểm này");
				sum += add[i];
			}
			if (sum > p.i("qiane"))
				throw new Refused("Không đủ điểm tiềm năng");
			for (int i = 0; i < n; i++)
				p.put(tags[i], p.i(tags[i]) + add[i]);
			p.put("qiane", p.i("qiane") - sum);
			List<String> changed = new ArrayList<String>(java.util.Arrays.asList(tags));
			changed.add("qiane");
			batch(g, p, changed);
			return true;
		}
		}
		return false;
	}
}
