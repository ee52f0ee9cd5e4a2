package standin;

import standin.GameServer.Rec;
import standin.GameServer.Refused;
import standin.GameServer.Session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's social services (module 16): teams (a shared member list on each
 * member's role, the leader first), friends and blacklist, master and apprentice links, and stalls
 * (items taken from the bag onto the role's stall, bought by other roles). What one role does, the
 * other finds in its lists or hears as a private chat line (3839) whose speaker is the actor.
 */
public class Social implements GameServer.Feature {
	static final int TEAM_MAX = 5, PAGE = 6;
	static final String[] FORMATIONS = { "zfty", "zffs" }; // every role knows these (names in cglb, texts <tag>_mes in mesg)

	/** The social services of an NPC's menu: client scripts that open the master/apprentice lists, the arena lists and the gang leader contest, and that take apprentices. */
	static void menu(Rec npc) {
		String[][] rows = { { "Tìm sư phụ", "go(\"bsst\",\"wybs\",\"Tìm sư phụ\")" }, { "Tìm đồ đệ", "go(\"bsst\",\"wyst\",\"Tìm đồ đệ\")" },
				{ "Đồ đệ của tôi", "go(\"bsst\",\"tdlt\",\"Đồ đệ của tôi\")" }, { "Xếp hạng đấu trường", "go(\"prli\",\"1\")" },
				{ "Đối đầu đấu trường", "go(\"agst\",\"1\")" }, { "Tranh chức bang chủ", "go(\"bjbm\")" }, { "Nhận đồ đệ", "sendpt(16,34)" } };
		for (int i = 0; i < rows.length; i++)
			((List<Rec>) npc.get("_menu")).add(Npcs.item(1701 + i, rows[i][0], "cscpt").put2("script", rows[i][1]));
	}

	static List<Rec> team(Rec r) {
		List<Rec> t = (List<Rec>) r.get("_team");
		if (t == null) {
			t = new ArrayList<Rec>();
			t.add(r);
			r.put("_team", t);
		}
		return t;
	}

	static List<Rec> list(Rec r, String key) {
		List<Rec> l = (List<Rec>) r.get(key);
		if (l == null)
			r.put(key, l = new ArrayList<Rec>());
		return l;
	}

	static Session session(GameServer g, Rec r) {
		for (Session s : g.sessions.values())
			if (s.role == r)
				return s;
		return null;
	}

	static boolean online(GameServer g, Rec r) {
		Session s = session(g, r);
		return s != null && s.seen > System.currentTimeMillis() - 60000;
	}

	/** 3839: a private chat line from one role to another, so that the chat log's actions (jiteam...) answer the speaker. */
	static void say(GameServer g, Rec to, final Rec from, final String text) throws IOException {
		Session s = session(g, to);
		if (s != null)
			g.push(s, 15, -1, o -> {
				o.writeUTF("prvte");
				o.writeInt(from.i("id"));
				o.writeUTF(from.s("name"));
				o.writeUTF(text);
				o.writeUTF("");
				o.writeUTF("");
			});
	}

	static Rec role(GameServer g, int id) throws Refused {
		Rec r = g.roles.get(id);
		if (r == null)
			throw new Refused("Không tìm thấy người chơi");
		return r;
	}

	static Rec named(GameServer g, String name) throws Refused {
		for (Rec r : g.roles.values())
			if (r.s("name").equals(name))
				return r;
		throw new Refused("Không tìm thấy người chơi " + name);
	}

	/** A page of rows: short cur, short all, short n, then each row by w. */
	interface Row { void write(DataOutputStream o, Rec r) throws IOException; }

	static void page(DataOutputStream o, List<Rec> rows, int page, Row w) throws IOException {
		int all = Math.max(1, (rows.size() + PAGE - 1) / PAGE), cur = Math.max(1, Math.min(page, all));
		int from = (cur - 1) * PAGE, to = Math.min(rows.size(), from + PAGE);
		o.writeShort(cur);
		o.writeShort(all);
		o.writeShort(to - from);
		for (int i = from; i < to; i++)
			w.write(o, rows.get(i));
	}

	static void leaveTeam(Rec r) {
		List<Rec> t = team(r);
		t.remove(r);
		List<Rec> own = new ArrayList<Rec>();
		own.add(r);
		r.put("_team", own);
		r.remove("_away");
	}

	public boolean command(final GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		if (cmd >> 8 != 16 || g.cur == null || g.cur.role == null)
			return false;
		final Rec me = g.cur.role;
		switch (cmd & 0xFF) {
		// ---- team ----
		case 4: { // INVITE_JOIN_TEAM {int roleId} -> {}; the invitee hears it in the chat log
			Rec o = role(g, in.readInt());
			if (o == me)
				throw new Refused("Không thể mời chính mình");
			if (team(o).size() > 1)
				throw new Refused(o.s("name") + " đã có đội");
			if (team(me).get(0) != me && team(me).size() > 1)
				throw new Refused("Chỉ đội trưởng mới có thể mời");
			if (team(me).size() >= TEAM_MAX)
				throw new Refused("Đội đã đủ người");
			list(o, "_invites").add(me);
			say(g, o, me, "mời bạn vào đội");
			return true;
		}
		case 3: { // REQUEST_JOIN_TEAM {int roleId or team id (= its leader's id)} -> {}: joins that team
			Rec o = role(g, in.readInt());
			List<Rec> t = team(o);
			if (o == me || t.contains(me))
				throw new Refused("Bạn đã ở trong đội này");
			if (team(me).size() > 1)
				throw new Refused("Bạn đã có đội, hãy rời đội trước");
			if (t.size() >= TEAM_MAX)
				throw new Refused("Đội đã đủ người");
			t.add(me);
			me.put("_team", t);
			list(me, "_invites").remove(o);
			say(g, t.get(0), me, "đã vào đội");
			return true;
		}
		case 14: // LOOK_TEAM {} -> {short n, n x (id, name, state, faction, level, pet), UTF formation}; 502 ROLE_GET_ZF first: the role's formations
			g.pushFirst(g.cur, 2, -10, o -> {
				o.writeShort(FORMATIONS.length);
				for (String zf : FORMATIONS)
					o.writeUTF(zf);
			});
			writeTeam(g, out, team(me));
			return true;
		case 15: { // FIND_TEAM {} -> {short n, n x (int teamId, UTF left, mid, right)}
			List<Rec> leaders = new ArrayList<Rec>();
			for (Rec r : g.roles.values())
				if (r != me && !team(me).contains(r) && team(r).get(0) == r && online(g, r))
					leaders.add(r);
			out.writeShort(leaders.size());
			for (Rec r : leaders) {
				out.writeInt(r.i("id"));
				out.writeUTF(r.s("name"));
				out.writeUTF(team(r).size() + "/" + TEAM_MAX);
				out.writeUTF("Cấp " + r.i("grade"));
			}
			return true;
		}
		case 16: { // APPOINT_LEADER {int roleId} -> {}
			Rec o = role(g, in.readInt());
			List<Rec> t = team(me);
			if (t.get(0) != me)
				throw new Refused("Bạn không phải đội trưởng");
			if (!t.contains(o))
				throw new Refused(o.s("name") + " không ở trong đội");
			t.remove(o);
			t.add(0, o);
			say(g, o, me, "đã giao chức đội trưởng cho bạn");
			return true;
		}
		case 5: { // INVITE_LEAVE_TEAM {int roleId}: the own id leaves, another's kicks (leader only)
			Rec o = role(g, in.readInt());
			List<Rec> t = team(me);
			if (o != me) {
				if (t.get(0) != me)
					throw new Refused("Chỉ đội trưởng mới có thể mời ra khỏi đội");
				if (!t.contains(o))
					throw new Refused(o.s("name") + " không ở trong đội");
				say(g, o, me, "đã mời bạn ra khỏi đội");
			}
			leaveTeam(o);
			return true;
		}
		case 17: // AWAY_TEAM {} -> {}
		case 19: // RETURN_TEAM {} -> {}
			if (team(me).size() < 2)
				throw new Refused("Bạn chưa có đội");
			if ((cmd & 0xFF) == 17)
				me.put("_away", 1);
			else
				me.remove("_away");
			return true;
		case 18: { // INFO_TEAM {int roleId} -> {UTF text}
			Rec o = role(g, in.readInt());
			Rec l = team(o).get(0);
			out.writeUTF("Đội trưởng: " + l.s("name") + " (cấp " + l.i("grade") + "), " + team(o).size() + "/" + TEAM_MAX + " người");
			return true;
		}
		case 40: { // RELATION_ZF_SET {UTF formation} -> {}
			String zf = in.readUTF();
			if (team(me).get(0) != me)
				throw new Refused("Chỉ đội trưởng mới có thể đổi trận pháp");
			me.put("_zf", zf);
			return true;
		}
		// ---- friends and blacklist ----
		case 1: // ADD_FRIEND {int roleId}
		case 12: // ADD_FRIEND_N {UTF name}
		case 2: // ADD_BLACKLIST {int roleId}
		case 13: { // ADD_BLACKLIST_N {UTF name}
			int sub = cmd & 0xFF;
			Rec o = sub == 1 || sub == 2 ? role(g, in.readInt()) : named(g, in.readUTF());
			boolean black = sub == 2 || sub == 13;
			if (o == me)
				throw new Refused("Không thể thêm chính mình");
			List<Rec> l = list(me, black ? "_black" : "_friends");
			if (l.contains(o))
				throw new Refused(o.s("name") + (black ? " đã ở trong danh sách đen" : " đã là bạn bè"));
			l.add(o);
			(black ? list(me, "_friends") : list(me, "_black")).remove(o);
			if (!black)
				say(g, o, me, "đã thêm bạn làm bạn bè");
			return true;
		}
		case 8: // FRIEND_LIST {short page} -> page of (id, name, int friendship, grade, job, sex, byte online)
			page(out, list(me, "_friends"), in.readShort(), (o, r) -> {
				o.writeInt(r.i("id"));
				o.writeUTF(r.s("name"));
				o.writeInt(list(r, "_friends").contains(me) ? 2 : 1);
				o.writeShort(r.i("grade"));
				o.writeUTF(r.s("job"));
				o.writeUTF(r.s("sex"));
				o.writeByte(online(g, r) ? 1 : 0);
			});
			return true;
		case 10: // BLACK_LIST {short page} -> page of (id, name, job, grade, sex, byte online)
			page(out, list(me, "_black"), in.readShort(), (o, r) -> {
				o.writeInt(r.i("id"));
				o.writeUTF(r.s("name"));
				o.writeUTF(r.s("job"));
				o.writeShort(r.i("grade"));
				o.writeUTF(r.s("sex"));
				o.writeByte(online(g, r) ? 1 : 0);
			});
			return true;
		case 9: // DELETE_FRIEND {int id} -> {}
		case 11: { // DELETE_BLACKLIST {int id} -> {}
			Rec o = role(g, in.readInt());
			if (!list(me, (cmd & 0xFF) == 9 ? "_friends" : "_black").remove(o))
				throw new Refused(o.s("name") + " không có trong danh sách");
			return true;
		}
		// ---- master and apprentice ----
		case 29: { // STLIST {byte kind (0 masters, 1 apprentices without a master), short page} -> page of (id, name, grade, job)
			int kind = in.readByte();
			List<Rec> l = new ArrayList<Rec>();
			for (Rec r : g.roles.values())
				if (r != me && (kind == 0 ? r.i("grade") > me.i("grade") : r.i("grade") <= me.i("grade") && r.get("_master") == null))
					l.add(r);
			page(out, l, in.readShort(), Social::writeSt);
			return true;
		}
		case 33: // APPRENTICE_LIST {short page} -> page of (id, name, grade, job)
			page(out, list(me, "_apprentices"), in.readShort(), Social::writeSt);
			return true;
		case 34: { // AGREE_MASTER {} -> {}: the NPC's script takes the members of my team of no higher grade and without a master as my apprentices
			int n = 0;
			for (Rec o : team(me))
				if (o != me && o.get("_master") == null && o.i("grade") <= me.i("grade")) {
					list(me, "_apprentices").add(o);
					o.put("_master", me);
					say(g, o, me, "đã nhận bạn làm đồ đệ");
					n++;
				}
			if (n == 0)
				throw new Refused("Hãy lập đội với người muốn làm đồ đệ");
			return true;
		}
		case 32: { // EXPEL_MASTER {int id} -> {}
			Rec o = role(g, in.readInt());
			if (!list(me, "_apprentices").remove(o))
				throw new Refused(o.s("name") + " không phải đồ đệ của bạn");
			o.remove("_master");
			say(g, o, me, "đã trục xuất bạn khỏi sư môn");
			return true;
		}
		default:
			return stall(g, cmd & 0xFF, in, out);
		}
	}

	// ---- stalls: "_stall" = the rows on sale {index (slot), cate, num, item, price}, "_stallTime" changes with them ----

	static List<Rec> stallRows(Rec r) {
		return list(r, "_stall");
	}

	static void stallChanged(Rec r) {
		r.put("_stallTime", System.currentTimeMillis());
	}

	static boolean stall(final GameServer g, int sub, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		final Rec me = g.cur.role;
		switch (sub) {
		case 36: { // STALL_REQUEST {UTF name, short n, n x (byte page, short index, UTF cate, int id, short num, int price)} -> {short state, UTF name}
			String name = in.readUTF().trim();
			if (me.s("stanm").length() > 0)
				throw new Refused("Bạn đang bày bán");
			if (name.length() == 0)
				throw new Refused("Hãy nhập tên sạp hàng");
			List<Rec> rows = new ArrayList<Rec>(); // the stall's rows once every one is checked
			for (int n = in.readShort(), k = 0; k < n; k++) {
				int page = in.readByte(), index = in.readShort();
				String cate = in.readUTF();
				int id = in.readInt(), num = in.readShort(), price = in.readInt();
				if (price <= 0)
					throw new Refused("Giá bán không thể là 0 hoặc số âm");
				if ("pet".equals(cate)) {
					Rec p = Pets.mine(g, id);
					rows.add(new Rec().put2("index", rows.size()).put2("cate", "pet").put2("num", 1).put2("item", p).put2("pet", p).put2("price", price));
					continue;
				}
				Rec s = Items.slot(g, page, index, id);
				int left = s.i("num"); // what the earlier rows leave in the slot
				for (Rec row : rows)
					if (row.get("_slot") == s)
						left -= row.i("num");
				if (num <= 0 || num > left)
					throw new Refused("Số lượng vật phẩm không đúng");
				rows.add(new Rec().put2("index", rows.size()).put2("cate", cate).put2("num", num).put2("item", s.get("item")).put2(cate, s.get("item"))
						.put2("price", price).put2("_slot", s).put2("_page", page));
			}
			if (rows.isEmpty())
				throw new Refused("Hãy cho vào vật phẩm hoặc thú nuôi");
			for (Rec row : rows) // every row checked: now the items and pets go on the stall
				if ("pet".equals(row.s("cate"))) {
					Pets.lose(g, (Rec) row.get("item"));
					((Rec) row.get("item")).remove("_owner");
				} else
					Items.lose(g, row.i("_page"), (Rec) row.get("_slot"), row.i("num"));
			stallRows(me).addAll(rows);
			me.put2("stanm", name).put2("_state", me.i("_state") | 8);
			stallChanged(me);
			out.writeShort(me.i("_state"));
			out.writeUTF(name);
			return true;
		}
		case 37: { // STALL_CLOSE {} -> {short state}: what is left goes back to the bag and the pets
			for (Rec row : stallRows(me))
				if ("pet".equals(row.s("cate"))) {
					Rec p = (Rec) row.get("item");
					p.put("_owner", me);
					g.pets.put(p.i("id"), p);
					g.push(g.cur, 13, -1, w -> g.writeRec(w, "pet", p)); // PET_GET {pet}: back in the seller's pets
				} else
					Items.gain(g, -1, row.s("cate"), (Rec) row.get("item"), row.i("num"));
			stallRows(me).clear();
			me.put2("stanm", "").put2("_state", me.i("_state") & ~8);
			out.writeShort(me.i("_state"));
			return true;
		}
		case 39: { // STALL_INFO {int roleId} -> {UTF name, byte n, n x (itmz, int price), byte m, m x (itmz pet, int price), long time}
			Rec o = role(g, in.readInt());
			if (o.s("stanm").length() == 0)
				throw new Refused(o.s("name") + " không bày bán");
			out.writeUTF(o.s("stanm"));
			for (int pets = 0; pets < 2; pets++) {
				List<Rec> l = new ArrayList<Rec>();
				for (Rec row : stallRows(o))
					if ("pet".equals(row.s("cate")) == (pets == 1))
						l.add(row);
				out.writeByte(l.size());
				for (Rec row : l) {
					g.writeRec(out, "itmz", row);
					out.writeInt(row.i("price"));
				}
			}
			out.writeLong(((Number) o.get("_stallTime")).longValue());
			return true;
		}
		case 38: { // STALL_TRANSACTION {int seller, long time, byte index, short num | byte -1, int petId, short 1} -> {}
			Rec o = role(g, in.readInt());
			long time = in.readLong();
			int index = in.readByte(), petId = index == -1 ? in.readInt() : 0, num = in.readShort();
			if (o == me)
				throw new Refused("Không thể mua hàng của chính mình");
			if (o.s("stanm").length() == 0 || o.get("_stallTime") == null || ((Number) o.get("_stallTime")).longValue() != time)
				throw new Refused("Sạp hàng đã thay đổi, hãy xem lại");
			Rec row = null;
			for (Rec r : stallRows(o))
				if (index == -1 ? "pet".equals(r.s("cate")) && ((Rec) r.get("item")).i("id") == petId : r.i("index") == index && !"pet".equals(r.s("cate")))
					row = r;
			if (row == null || num <= 0 || num > row.i("num"))
				throw new Refused("Vật phẩm không còn trên sạp");
			int cost = row.i("price") * num;
			if (me.i("slver") < cost)
				throw new Refused("Không đủ bạc");
			Rec item = (Rec) row.get("item");
			if (index == -1) {
				item.put("_owner", me);
				g.pets.put(item.i("id"), item);
				g.push(g.cur, 13, -1, w -> g.writeRec(w, "pet", item)); // PET_GET {pet}: the buyer's new pet
			} else {
				Rec bought = item;
				if (num < row.i("num")) {
					bought = new Rec();
					bought.putAll(item);
					bought.put("id", g.nextId++);
				}
				Items.gain(g, -1, row.s("cate"), bought, num);
			}
			row.put("num", row.i("num") - num);
			if (row.i("num") <= 0)
				stallRows(o).remove(row);
			stallChanged(o);
			me.put("slver", me.i("slver") - cost);
			Items.roleAttr(g, "slver");
			o.put("slver", o.i("slver") + cost);
			Session s = session(g, o);
			if (s != null) {
				Session c = g.cur;
				g.cur = s;
				Items.roleAttr(g, "slver");
				g.cur = c;
			}
			list(o, "_sales").add(new Rec().put2("left", item.s("name") + " - " + me.s("name")).put2("mid", num).put2("right", cost));
			return true;
		}
		case 43: // TODAY_TRAD_RECORD {short page} -> page of (UTF what, short count, int money)
			page(out, list(me, "_sales"), in.readShort(), (o, r) -> {
				o.writeUTF(r.s("left"));
				o.writeShort(r.i("mid"));
				o.writeInt(r.i("right"));
			});
			return true;
		}
		return false;
	}

	static void writeSt(DataOutputStream o, Rec r) throws IOException {
		o.writeInt(r.i("id"));
		o.writeUTF(r.s("name"));
		o.writeShort(r.i("grade"));
		o.writeUTF(r.s("job"));
	}

	static void writeTeam(GameServer g, DataOutputStream out, List<Rec> t) throws IOException {
		out.writeShort(t.size());
		for (Rec r : t) {
			out.writeInt(r.i("id"));
			out.writeUTF(r.s("name"));
			out.writeShort(r.get("_away") == null ? 0 : 2);
			out.writeUTF(r.s("fana"));
			out.writeUTF("Cấp " + r.i("grade"));
			out.writeInt(Pets.shown(g, r));
		}
		out.writeUTF(t.get(0).s("_zf"));
	}
}
