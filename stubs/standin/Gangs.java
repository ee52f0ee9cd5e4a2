package standin;

import standin.GameServer.Rec;
import standin.GameServer.Refused;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's gangs (module 12) and arena teams (module 17). A gang is a record
 * (template "gang") with its members (roles; each member role holds "_gang", "_post", "_hall" and
 * "fana" = the gang's name), requests to join, entrusted runs and buildings. An arena team is a
 * record with its members, the leader first (role "_arena").
 */
public class Gangs implements GameServer.Feature {
	/** RUN_CONTRIB: the gang contribution ("_contrib", paid for faction skills in Skills) a run entrusted to a member earns it. */
	static final int CREATE_COST = 1000, RUNS = 6, ARENA_MAX = 5, RUN_CONTRIB = 50;
	static final String[] BUILDINGS = { "bpdt", "bpck", "bpsf" };
	final List<Rec> gangs = new ArrayList<Rec>(), arenas = new ArrayList<Rec>();

	static List<Rec> members(Rec gang) {
		return Social.list(gang, "_members");
	}

	Rec gangOf(Rec r) throws Refused {
		Rec g = (Rec) r.get("_gang");
		if (g == null)
			throw new Refused("Bạn chưa có bang");
		return g;
	}

	static void join(Rec gang, Rec r, String post) {
		members(gang).add(r);
		r.put2("_gang", gang).put2("_post", post).put2("_hall", "").put2("fana", gang.s("name")).put2("_joined", new java.util.Date().toString());
		gang.put("num", members(gang).size());
	}

	static void leave(Rec gang, Rec r) {
		members(gang).remove(r);
		for (String k : new String[] { "_gang", "_post", "_hall", "fana" })
			r.remove(k);
		gang.put("num", members(gang).size());
	}

	static void leaderOnly(Rec gang, Rec r) throws Refused {
		if (!"boss".equals(r.s("_post")) || gang.get("_boss") != r)
			throw new Refused("Chỉ bang chủ mới có quyền này");
	}

	static void writeGangRow(DataOutputStream o, Rec g) throws IOException {
		o.writeInt(g.i("id"));
		o.writeUTF(g.s("name"));
		o.writeShort(g.i("grade"));
		o.writeUTF(g.s("boss"));
		o.writeShort(g.i("num"));
	}

	public boolean command(final GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		if (g.cur == null || g.cur.role == null)
			return false;
		final Rec me = g.cur.role;
		if (cmd >> 8 == 17)
			return arena(g, cmd & 0xFF, in, out);
		if (cmd >> 8 != 12)
			return false;
		switch (cmd & 0xFF) {
		case 1: { // FACTION_CREATE {UTF name} -> {}: the role leads the new gang; it costs silver
			String name = in.readUTF().trim();
			if (name.length() == 0)
				throw new Refused("Hãy nhập tên bang");
			if (me.get("_gang") != null)
				throw new Refused("Bạn đã có bang");
			for (Rec o : gangs)
				if (o.s("name").equals(name))
					throw new Refused("Tên bang " + name + " đã tồn tại");
			Pets.pay(g, CREATE_COST);
			Rec gang = new Rec().put2("id", g.nextId++).put2("name", name).put2("grade", 1).put2("boss", me.s("name")).put2("_boss", me)
					.put2("zj", 5000).put2("wood", 500).put2("aim", "").put2("objv", "");
			for (String b : BUILDINGS)
				gang.put("_b" + b, 1);
			gang.put2("_cur", "").put2("_ps", 0).put2("_hs", 0);
			gangs.add(gang);
			join(gang, me, "boss");
			return true;
		}
		case 11: // FACTION_LIST {short page} -> {page of (id, name, grade, boss, num)}
			Social.page(out, gangs, in.readShort(), (o, r) -> writeGangRow(o, r));
			return true;
		case 17: { // FIND_SPEGANG {int number} -> {short, short, short n, n x row}
			int id = in.readInt();
			List<Rec> found = new ArrayList<Rec>();
			for (Rec o : gangs)
				if (o.i("id") == id)
					found.add(o);
			out.writeShort(1);
			out.writeShort(1);
			out.writeShort(found.size());
			for (Rec o : found)
				writeGangRow(out, o);
			return true;
		}
		case 12: { // FACTION_APPLY {int gangId} -> {}: a request in the gang's list (an invited role joins at once)
			int id = in.readInt();
			Rec gang = null;
			for (Rec o : gangs)
				if (o.i("id") == id)
					gang = o;
			if (gang == null)
				throw new Refused("Không có bang này");
			if (me.get("_gang") != null)
				throw new Refused("Bạn đã có bang");
			if (Social.list(me, "_gangInvites").remove(gang)) {
				join(gang, me, "bz");
				return true;
			}
			for (Rec q : Social.list(gang, "_reqs"))
				if (q.get("_role") == me)
					throw new Refused("Bạn đã xin vào bang này");
			Social.list(gang, "_reqs").add(new Rec().put2("id", g.nextId++).put2("_role", me).put2("text", "Xin vào bang"));
			return true;
		}
		case 13: { // FACTION_LOOK {int 0} -> gang record
			in.readInt();
			g.writeRec(out, "gang", gangOf(me));
			return true;
		}
		case 3: { // ROLELIST {short page} -> {page of (id, name, grade, post, hall), byte ps, byte hs}
			Rec gang = gangOf(me);
			Social.page(out, members(gang), in.readShort(), (o, r) -> {
				o.writeInt(r.i("id"));
				o.writeUTF(r.s("name"));
				o.writeShort(r.i("grade"));
				o.writeUTF(r.s("_post"));
				o.writeUTF(r.s("_hall"));
			});
			out.writeByte(gang.i("_ps"));
			out.writeByte(gang.i("_hs"));
			return true;
		}
		case 15: // REQ_LIST {short page} -> {page of (int reqId, int roleId, name, grade, text)}
			Social.page(out, Social.list(gangOf(me), "_reqs"), in.readShort(), (o, q) -> {
				Rec r = (Rec) q.get("_role");
				o.writeInt(q.i("id"));
				o.writeInt(r.i("id"));
				o.writeUTF(r.s("name"));
				o.writeShort(r.i("grade"));
				o.writeUTF(q.s("text"));
			});
			return true;
		case 14: { // DEAL_REQ {int reqId, byte 1 accept | 0 refuse} -> {}
			Rec gang = gangOf(me);
			int id = in.readInt(), yes = in.readByte();
			leaderOnly(gang, me);
			Rec q = null;
			for (Rec o : Social.list(gang, "_reqs"))
				if (o.i("id") == id)
					q = o;
			if (q == null)
				throw new Refused("Không còn lời xin này");
			Social.list(gang, "_reqs").remove(q);
			Rec r = (Rec) q.get("_role");
			if (yes == 1) {
				if (r.get("_gang") != null)
					throw new Refused(r.s("name") + " đã có bang");
				join(gang, r, "bz");
			}
			Social.say(g, r, me, yes == 1 ? "đã nhận bạn vào bang " + gang.s("name") : "đã từ chối bạn vào bang " + gang.s("name"));
			return true;
		}
		case 16: // REQ_LIST_CLEAR {} -> {}
			leaderOnly(gangOf(me), me);
			Social.list(gangOf(me), "_reqs").clear();
			return true;
		case 8: { // FACTION_PROMOTION {int roleId, UTF hall, UTF post} -> {}: stored as sent; the leader stays "boss"
			Rec gang = gangOf(me), r = Social.role(g, in.readInt());
			String hall = in.readUTF(), post = in.readUTF();
			leaderOnly(gang, me);
			if (!members(gang).contains(r))
				throw new Refused(r.s("name") + " không ở trong bang");
			r.put2("_hall", hall).put2("_post", r == me ? "boss" : post);
			return true;
		}
		case 9: { // SEE_MEMBER {int id} -> {id, name, sex, job, int contrib, int total, UTF joined, UTF post, UTF hall}
			Rec r = Social.role(g, in.readInt());
			out.writeInt(r.i("id"));
			out.writeUTF(r.s("name"));
			out.writeUTF(r.s("sex"));
			out.writeUTF(r.s("job"));
			out.writeInt(r.i("_contrib"));
			out.writeInt(r.i("_contrib"));
			out.writeUTF(r.s("_joined"));
			out.writeUTF(r.s("_post"));
			out.writeUTF(r.s("_hall"));
			return true;
		}
		case 7: { // FACTION_LEAVE {int roleId}: the own id leaves, another's is expelled (leader)
			Rec gang = gangOf(me), r = Social.role(g, in.readInt());
			if (r == me && gang.get("_boss") == me)
				throw new Refused("Bang chủ không thể rời bang, hãy giải tán bang");
			if (r != me) {
				leaderOnly(gang, me);
				if (!members(gang).contains(r))
					throw new Refused(r.s("name") + " không ở trong bang");
				Social.say(g, r, me, "đã trục xuất bạn khỏi bang " + gang.s("name"));
			}
			leave(gang, r);
			return true;
		}
		case 2: { // FACTION_DESTROY {} -> {}
			Rec gang = gangOf(me);
			leaderOnly(gang, me);
			for (Rec r : new ArrayList<Rec>(members(gang)))
				leave(gang, r);
			gangs.remove(gang);
			return true;
		}
		case 4: { // FACTION_INVITE {int roleId} -> {}: the invitee hears it; applying then joins at once
			Rec gang = gangOf(me), r = Social.role(g, in.readInt());
			leaderOnly(gang, me);
			if (r.get("_gang") != null)
				throw new Refused(r.s("name") + " đã có bang");
			Social.list(r, "_gangInvites").add(gang);
			Social.say(g, r, me, "mời bạn vào bang " + gang.s("name") + " (số " + gang.i("id") + ")");
			return true;
		}
		case 24: { // MODIFY_OBJECTIVE {byte 0 motto | 1 slogan, UTF text} -> {}
			Rec gang = gangOf(me);
			int which = in.readByte();
			String text = in.readUTF().trim();
			leaderOnly(gang, me);
			if (text.length() == 0)
				throw new Refused("Nội dung không được để trống");
			gang.put(which == 0 ? "objv" : "aim", text);
			return true;
		}
		case 19: { // RW_CONFIRM {int memberId, UTF ps|hs} -> {}: an entrusted run for a member, at most 6 a kind; it earns the member contribution
			Rec gang = gangOf(me), r = Social.role(g, in.readInt());
			String kind = in.readUTF();
			leaderOnly(gang, me);
			if (gang.i("_" + kind) >= RUNS)
				throw new Refused("Đã uỷ thác đủ " + RUNS + " lần");
			gang.put("_" + kind, gang.i("_" + kind) + 1);
			Rec run = null;
			for (Rec o : Social.list(gang, "_" + kind + "Runs"))
				if (o.get("_role") == r)
					run = o;
			if (run == null)
				Social.list(gang, "_" + kind + "Runs").add(run = new Rec().put2("_role", r));
			run.put("count", run.i("count") + 1);
			r.put("_contrib", r.i("_contrib") + RUN_CONTRIB);
			return true;
		}
		case 18: { // RW_LIST {} -> for ps then hs: {byte n, n x (id, name, post, hall, short count, short grade)}
			Rec gang = gangOf(me);
			for (String kind : new String[] { "ps", "hs" }) {
				List<Rec> runs = Social.list(gang, "_" + kind + "Runs");
				out.writeByte(runs.size());
				for (Rec run : runs) {
					Rec r = (Rec) run.get("_role");
					out.writeInt(r.i("id"));
					out.writeUTF(r.s("name"));
					out.writeUTF(r.s("_post"));
					out.writeUTF(r.s("_hall"));
					out.writeShort(run.i("count"));
					out.writeShort(r.i("grade"));
				}
			}
			return true;
		}
		case 20: { // RW_CANCLE {int id, UTF ps|hs} -> {}
			Rec gang = gangOf(me);
			int id = in.readInt();
			String kind = in.readUTF();
			leaderOnly(gang, me);
			for (Rec run : Social.list(gang, "_" + kind + "Runs"))
				if (((Rec) run.get("_role")).i("id") == id) {
					Social.list(gang, "_" + kind + "Runs").remove(run);
					gang.put("_" + kind, gang.i("_" + kind) - run.i("count"));
					Rec r = (Rec) run.get("_role"); // what the runs not made earned goes back, as far as it is left
					r.put("_contrib", Math.max(0, r.i("_contrib") - RUN_CONTRIB * run.i("count")));
					return true;
				}
			throw new Refused("Không có nhiệm vụ uỷ thác này");
		}
		case 30: { // BUILDLIST {} -> {byte n, n x (tag, int money, int wood, short grade), UTF building, UTF progress, int money, int wood}
			Rec gang = gangOf(me);
			out.writeByte(BUILDINGS.length);
			for (String b : BUILDINGS) {
				out.writeUTF(b);
				out.writeInt(cost(gang, b));
				out.writeInt(cost(gang, b) / 10);
				out.writeShort(gang.i("_b" + b));
			}
			out.writeUTF(gang.s("_cur"));
			out.writeUTF(gang.s("_cur").length() == 0 ? "" : "Đang xây: cấp " + (gang.i("_b" + gang.s("_cur")) + 1));
			out.writeInt(gang.i("zj"));
			out.writeInt(gang.i("wood"));
			return true;
		}
		case 29: { // UPGRADE {UTF building, byte 0 start | 1 finish} -> {}
			Rec gang = gangOf(me);
			String b = in.readUTF();
			int finish = in.readByte();
			leaderOnly(gang, me);
			if (gang.get("_b" + b) == null)
				throw new Refused("Hãy chọn công trình");
			if (finish == 1 || b.equals(gang.s("_cur"))) {
				gang.put2("_b" + b, gang.i("_b" + b) + 1).put2("_cur", "");
				return true;
			}
			if (gang.s("_cur").length() > 0)
				throw new Refused("Công trình đang xây dựng, không thể đổi");
			if (gang.i("zj") < cost(gang, b) || gang.i("wood") < cost(gang, b) / 10)
				throw new Refused("Vốn bang không đủ");
			gang.put2("zj", gang.i("zj") - cost(gang, b)).put2("wood", gang.i("wood") - cost(gang, b) / 10).put2("_cur", b);
			return true;
		}
		case 33: // BANGZ_ZJ {} -> {int gang money}
			out.writeInt(gangOf(me).i("zj"));
			return true;
		case 34: { // BANGZ_REGIS {int amount} -> {}: the gang bids for the leader contest
			Rec gang = gangOf(me);
			int amount = in.readInt();
			leaderOnly(gang, me);
			if (amount <= 0)
				throw new Refused("Số tiền phải lớn hơn 0");
			if (amount > gang.i("zj"))
				throw new Refused("Vốn bang không đủ");
			gang.put2("zj", gang.i("zj") - amount).put2("_bid", gang.i("_bid") + amount);
			return true;
		}
		}
		return false;
	}

	static int cost(Rec gang, String b) {
		return 1000 * gang.i("_b" + b);
	}

	// ---- arena teams ----

	Rec arenaOf(Rec r) throws Refused {
		Rec t = (Rec) r.get("_arena");
		if (t == null)
			throw new Refused("Bạn chưa có chiến đội");
		return t;
	}

	static void arenaLeave(Rec t, Rec r) {
		Social.list(t, "_members").remove(r);
		r.remove("_arena");
	}

	boolean arena(final GameServer g, int sub, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		final Rec me = g.cur.role;
		switch (sub) {
		case 1: { // BATTLE_ARENA_CREAT {UTF name} -> {}
			String name = in.readUTF().trim();
			if (name.length() == 0)
				throw new Refused("Hãy nhập tên chiến đội");
			if (me.get("_arena") != null)
				throw new Refused("Bạn đã có chiến đội");
			for (Rec t : arenas)
				if (t.s("name").equals(name))
					throw new Refused("Tên chiến đội " + name + " đã tồn tại");
			Rec t = new Rec().put2("name", name).put2("score", 0);
			arenas.add(t);
			Social.list(t, "_members").add(me);
			me.put("_arena", t);
			return true;
		}
		case 2: { // BATTLE_ARENA_MINE {} -> {name, int leader, short n, n x (id, name, grade, job, int score), int team score}
			Rec t = arenaOf(me);
			List<Rec> l = Social.list(t, "_members");
			out.writeUTF(t.s("name"));
			out.writeInt(l.get(0).i("id"));
			out.writeShort(l.size());
			for (Rec r : l) {
				out.writeInt(r.i("id"));
				out.writeUTF(r.s("name"));
				out.writeShort(r.i("grade"));
				out.writeUTF(r.s("job"));
				out.writeInt(r.i("_score"));
			}
			out.writeInt(t.i("score"));
			return true;
		}
		case 3: { // BATTLE_ARENA_INVI {UTF name, int id (-1: by name)} -> {}: a leader invites; one without a team asks to join the id's team
			String name = in.readUTF();
			int id = in.readInt();
			Rec r = name.length() > 0 ? Social.named(g, name) : Social.role(g, id);
			if (r == me)
				throw new Refused("Không thể mời chính mình");
			Rec mine = (Rec) me.get("_arena");
			if (mine == null) { // the invitee's answer: join the inviter's team
				if (r.get("_arena") == null)
					throw new Refused(r.s("name") + " chưa có chiến đội");
				Rec t = arenaOf(r);
				if (Social.list(t, "_members").size() >= ARENA_MAX)
					throw new Refused("Chiến đội đã đủ người");
				Social.list(t, "_members").add(me);
				me.put("_arena", t);
				GameServer.Session s = Social.session(g, Social.list(t, "_members").get(0));
				if (s != null)
					g.push(s, 17, 9, o -> {
					}); // 4361 BATTLE_ARENA_ACCEPT: the leader's screen refreshes
				return true;
			}
			if (Social.list(mine, "_members").get(0) != me)
				throw new Refused("Chỉ đội trưởng mới có thể mời");
			if (r.get("_arena") != null)
				throw new Refused(r.s("name") + " đã có chiến đội");
			if (Social.list(mine, "_members").size() >= ARENA_MAX)
				throw new Refused("Chiến đội đã đủ người");
			Social.say(g, r, me, "mời bạn vào chiến đội " + mine.s("name"));
			return true;
		}
		case 4: { // BATTLE_ARENA_LEAVE {} -> {}
			Rec t = arenaOf(me);
			if (Social.list(t, "_members").get(0) == me && Social.list(t, "_members").size() > 1)
				throw new Refused("Đội trưởng hãy giao chức trước khi rời đội");
			arenaLeave(t, me);
			if (Social.list(t, "_members").isEmpty())
				arenas.remove(t);
			return true;
		}
		case 5: { // BATTLE_ARENA_DISSO {} -> {}
			Rec t = arenaOf(me);
			if (Social.list(t, "_members").get(0) != me)
				throw new Refused("Chỉ đội trưởng mới có thể giải tán");
			for (Rec r : new ArrayList<Rec>(Social.list(t, "_members")))
				arenaLeave(t, r);
			arenas.remove(t);
			return true;
		}
		case 6: // BATTLE_ARENA_UPLEAD {int id} -> {}
		case 10: { // BATTLE_ARENA_ELTEAM {int id} -> {}
			Rec t = arenaOf(me), r = Social.role(g, in.readInt());
			List<Rec> l = Social.list(t, "_members");
			if (l.get(0) != me)
				throw new Refused("Bạn không phải đội trưởng");
			if (r == me || !l.contains(r))
				throw new Refused(sub == 6 ? "Hãy chọn một thành viên khác" : "Không thể mời chính mình ra khỏi đội");
			l.remove(r);
			if (sub == 6)
				l.add(0, r);
			else
				r.remove("_arena");
			return true;
		}
		case 7: { // BATTLE_ARENA_QUALILIST {byte grade} -> {short n, n x (UTF team, int score)}
			in.readByte();
			out.writeShort(arenas.size());
			for (Rec t : arenas) {
				out.writeUTF(t.s("name"));
				out.writeInt(t.i("score"));
			}
			return true;
		}
		case 8: { // BATTLE_ARENA_AGAINST {byte grade} -> {short n, n x (UTF text, int roleId, byte state)}: teams paired in order, none started
			in.readByte();
			int n = arenas.size() / 2;
			out.writeShort(n);
			for (int i = 0; i < n; i++) {
				Rec a = arenas.get(2 * i), b = arenas.get(2 * i + 1);
				out.writeUTF(a.s("name") + " - " + b.s("name"));
				out.writeInt(Social.list(a, "_members").get(0).i("id"));
				out.writeByte(0);
			}
			return true;
		}
		case 11: // BATTLE_ARENA_TEAMVIEW {int roleId} -> a match to watch; none is fighting
			in.readInt();
			throw new Refused("Trận đấu chưa bắt đầu");
		}
		return false;
	}
}
