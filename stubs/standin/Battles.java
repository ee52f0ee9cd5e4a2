package standin;

import java.io.*;
import java.util.*;

/**
 * Stand-in for the game server's battle module (9): a random encounter or a duel starts a battle
 * (push 2303), each round waits for the commands of the players in it, plays them and the
 * monsters' attacks with the battlers' numbers (push 2302 action records, then 2300 hp/mp), and
 * ends it (2299) with the results as role attribute pushes (510). On map2 an encounter is a
 * single-player battle (2303 single 0): the client plays it itself and reports with
 * BATTLE_SINGLE_OVER (9,11). Others may watch a battle (9,12)/(9,13).
 */
public class Battles implements GameServer.Feature {

	/** One battler: a role (mark 0), its pet (mark 1, four places behind it) or a monster (mark 2); pos as the client's battle positions. */
	static class Fighter {
		GameServer.Rec rec;
		GameServer.Session s; // a player's session, null for a monster
		int pos, mark;
		DataInputStream cmd; // this round's command: its case and its body
		int cmdCase;
		boolean defending, fled, caught;

		int hp() { return rec.i("hp"); }
	}

	static class Battle {
		final List<Fighter> fighters = new ArrayList<Fighter>();
		final List<GameServer.Session> viewers = new ArrayList<GameServer.Session>();
		final List<GameServer.Rec> called = new ArrayList<GameServer.Rec>(); // pets summoned in this battle
		boolean single;
		int round = 1;
	}

	/** The battle each role is in, by role id. */
	final Map<Integer, Battle> battles = new HashMap<Integer, Battle>();
	/**
	 * Pushes that must arrive in a later response than the ones before them: a round's 2300 after
	 * its 2302 (2300 drops the client's queued batches), and the end (2299, 2297) with that 2300,
	 * so that no menu opens between them.
	 */
	final Map<GameServer.Session, LinkedList<List<byte[]>>> later = new HashMap<GameServer.Session, LinkedList<List<byte[]>>>();
	private Thread releaser;

	public boolean command(final GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, GameServer.Refused {
		if (cmd >> 8 != 9)
			return false;
		startReleaser(g);
		GameServer.Rec role = g.cur.role;
		if (role == null)
			throw new GameServer.Refused("Hãy chọn nhân vật trước");
		Battle b = battles.get(role.i("id"));
		switch (cmd) {
		case 2305: { // BATTLE_SINGLE, the encounter {} -> {}, push 2303
			if (b == null)
				start(g, encounter(g, role));
			return true;
		}
		case 2314: { // BATTLE_PK {int roleId} -> {}, push 2303 to both
			GameServer.Rec other = g.roles.get(in.readInt());
			GameServer.Session os = null;
			for (GameServer.Session s : g.sessions.values())
				if (other != null && s.role == other)
					os = s;
			if (os == null || other == role)
				throw new GameServer.Refused("Người chơi này không trực tuyến");
			if (other.get("_map") != role.get("_map"))
				throw new GameServer.Refused("Người chơi này không ở bản đồ này");
			if (b != null || battles.containsKey(other.i("id")))
				throw new GameServer.Refused(other.s("name") + " đang chiến đấu");
			Battle nb = new Battle();
			side(g, nb, g.cur, role, 0);
			side(g, nb, os, other, 9);
			start(g, nb);
			return true;
		}
		case 2316: { // BATTLE_VIEW {int playerId} -> {int viewId, short round, battlers, UTF zf1, UTF zf2}
			int id = in.readInt();
			Battle w = battles.get(id);
			if (w == null || w.single)
				throw new GameServer.Refused("Người chơi này không trong trận");
			out.writeInt(id);
			out.writeShort(w.round);
			writeBattlers(g, out, w);
			w.viewers.add(g.cur);
			return true;
		}
		case 2317: // BATTLE_VIEW_END {} -> {}
			for (Battle w : battles.values())
				w.viewers.remove(g.cur);
			return true;
		}
		if (b == null)
			return true; // a command that crossed the battle's end
		if (cmd == 2315) { // BATTLE_SINGLE_OVER: the client played the battle itself
			singleOver(g, b, role, in);
			return true;
		}
		if (cmd < 2306 || cmd > 2313)
			return false;
		// a round command {byte rolePet, ...} (change pet and catch carry no rolePet), for the role or its pet
		Fighter f = fighter(b, role.i("id"));
		in.mark(64);
		if (cmd != 2309 && cmd != 2311 && in.readByte() != 0)
			f = at(b, f.pos + 4);
		in.reset();
		if (!alive(f))
			return true;
		f.cmdCase = cmd;
		f.cmd = in;
		for (Fighter p : b.fighters)
			if (p.mark != 2 && alive(p) && p.cmd == null)
				return true; // waits for the other players and pets
		playRound(g, b);
		return true;
	}

	/** For a test to read: whether the role is in a battle, and the hp its enemies have left. */
	public boolean inBattle(int roleId) {
		return battles.containsKey(roleId);
	}

	public int watchers(int roleId) {
		Battle b = battles.get(roleId);
		return b == null ? 0 : b.viewers.size();
	}

	public int enemyHp(int roleId) {
		Battle b = battles.get(roleId);
		int hp = 0;
		for (Fighter f : b == null ? new ArrayList<Fighter>() : b.fighters)
			if (f.mark == 2 && alive(f))
				hp += f.hp();
		return hp;
	}

	// ---- starting ----

	Fighter player(GameServer.Session s, GameServer.Rec role, int pos) {
		Fighter f = new Fighter();
		f.s = s;
		f.rec = role;
		f.pos = pos;
		return f;
	}

	/** The role and the pet it fights with (batt bit 1), if any. */
	void side(GameServer g, Battle b, GameServer.Session s, GameServer.Rec role, int pos) {
		Fighter f = player(s, role, pos);
		b.fighters.add(f);
		for (GameServer.Rec p : Pets.of(g, role))
			if ((p.i("batt") & 1) != 0 && p.i("hp") > 0)
				b.fighters.add(pet(f, p));
	}

	static Fighter pet(Fighter owner, GameServer.Rec p) {
		Fighter f = new Fighter();
		f.mark = 1;
		f.rec = p;
		f.pos = owner.pos + 4;
		return f;
	}

	/**
	 * The monsters of about the role's grade: a wolf cub that can be caught and its pack leader that
	 * cannot; on map2, where the client plays, one weaker cub. Their type "pt" is an ordinary monster's, not
	 * one of the "bb"/"by" that training's auto battle turns to catching (BattleScene.setRepeat).
	 */
	Battle encounter(GameServer g, GameServer.Rec role) {
		Battle b = new Battle();
		b.single = "map2".equals(((GameServer.Rec) role.get("_map")).s("name"));
		side(g, b, g.cur, role, 0);
		int lv = Math.max(1, role.i("grade"));
		for (int i = 0; i < (b.single ? 1 : 2); i++) {
			Fighter m = new Fighter();
			m.mark = 2;
			m.pos = 9 + i;
			int hp = b.single ? 2 + lv : 30 + 10 * lv;
			m.rec = new GameServer.Rec().put2("id", g.nextId++).put2("name", i == 0 ? "Sói con" : "Sói đầu đàn").put2("type", "pt").put2("anmt", "")
					.put2("grade", lv).put2("hp", hp).put2("maxhp", hp).put2("mp", 0).put2("maxmp", 0).put2("cbz", i == 0 ? 1 : 0)
					.put2("cgrad", lv).put2("wlgj", 2 + lv).put2("wlfy", lv).put2("strth", 0).put2("sd", 8 + lv)
					.put2("mz", 0).put2("sb", 0).put2("_exp", 10 * lv);
			b.fighters.add(m);
		}
		return b;
	}

	void start(GameServer g, final Battle b) throws IOException {
		for (final Fighter f : b.fighters)
			if (f.s != null) {
				battles.put(f.rec.i("id"), b);
				f.rec.put("_state", f.rec.i("_state") | 4); // others see it in a battle (771)
				g.push(f.s, 9, -1, new GameServer.Body() { // BATTLE_START {byte single, battlers, UTF zf1, UTF zf2}
					public void write(DataOutputStream o) throws IOException {
						o.writeByte(b.single ? 0 : 1);
						writeBattlers(g, o, b);
					}
				});
				Hero.guide(g, f.s, 4); // skills in battle
			}
	}

	/** A role back in the world while its battle runs: the battle goes on with the new session, BATTLE_RETURN_BATTLE {short round, byte single, battlers, UTF zf1, UTF zf2}. */
	static void resume(GameServer g) throws IOException {
		for (GameServer.Feature x : g.features)
			if (x instanceof Battles) {
				Battles bs = (Battles) x;
				Battle b = bs.battles.get(g.cur.role.i("id"));
				if (b == null)
					return;
				Fighter f = fighter(b, g.cur.role.i("id"));
				bs.later.remove(f.s);
				f.s = g.cur;
				g.push(g.cur, 9, -6, o -> {
					o.writeShort(b.round);
					o.writeByte(b.single ? 0 : 1);
					bs.writeBattlers(g, o, b);
				});
			}
	}

	void writeBattlers(GameServer g, DataOutputStream o, Battle b) throws IOException {
		o.writeShort(b.fighters.size());
		for (Fighter f : b.fighters) {
			o.writeShort(f.pos);
			o.writeByte(f.mark);
			if (f.mark != 0) {
				g.writeRec(o, f.mark == 1 ? "bpet" : "mnst", f.rec);
			} else {
				GameServer.Rec r = new GameServer.Rec();
				r.putAll(f.rec);
				for (String k : new String[] { "wlgj", "wlfy", "sd", "mz", "sb" })
					r.put(k, stat(f, k));
				g.writeRec(o, "brle", r);
			}
		}
		o.writeUTF("");
		o.writeUTF("");
	}

	/** A battler's number: the record's own, else for a role the default of its grade. */
	static int stat(Fighter f, String k) {
		if (f.rec.containsKey(k))
			return f.rec.i(k);
		int lv = Math.max(1, f.rec.i("grade"));
		return "wlgj".equals(k) ? 8 + 2 * lv : "wlfy".equals(k) ? 2 + lv : "sd".equals(k) ? 10 + lv : 0;
	}

	static Fighter fighter(Battle b, int id) {
		for (Fighter f : b.fighters)
			if (f.mark == 0 && f.rec.i("id") == id)
				return f;
		return null;
	}

	static Fighter at(Battle b, int pos) {
		for (Fighter f : b.fighters)
			if (f.pos == pos && !f.caught)
				return f;
		return null;
	}

	static boolean alive(Fighter f) {
		return f != null && f.hp() > 0 && !f.fled && !f.caught;
	}

	// ---- a round ----

	/** The players' commands in order of speed, then the monsters' attacks; the records, then hp/mp, then maybe the end. */
	void playRound(GameServer g, Battle b) throws IOException {
		List<GameServer.Session> ws = watchers(b);
		ByteArrayOutputStream recs = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(recs);
		int n = 0;
		List<Fighter> order = new ArrayList<Fighter>(b.fighters);
		Collections.sort(order, new Comparator<Fighter>() {
			public int compare(Fighter x, Fighter y) { return stat(y, "sd") - stat(x, "sd"); }
		});
		for (Fighter f : order)
			if (f.mark != 2 && f.cmdCase == 2312 && alive(f)) { // defending acts first
				f.defending = true;
				o.writeByte(11); // FY {short pos}
				o.writeShort(f.pos);
				n++;
			}
		for (Fighter f : order) {
			if (!alive(f) || f.mark != 2 && (f.cmd == null || f.cmdCase == 2312) || over(b))
				continue;
			n += f.mark == 2 ? monsterAttack(b, f, o) : act(g, b, f, o);
		}
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		new DataOutputStream(info).writeShort(n);
		info.write(recs.toByteArray());
		final byte[] infoBody = info.toByteArray();
		ByteArrayOutputStream hp = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(hp);
		h.writeShort(b.fighters.size());
		for (Fighter f : b.fighters) {
			h.writeShort(f.pos);
			h.writeInt(f.hp());
			h.writeInt(f.rec.i("maxhp"));
			h.writeInt(f.rec.i("mp"));
			h.writeInt(f.rec.i("maxmp"));
		}
		b.round++;
		for (Fighter f : b.fighters) {
			f.cmd = null;
			f.cmdCase = 0;
			f.defending = false;
		}
		for (GameServer.Session s : ws) {
			g.push(s, 9, -2, new GameServer.Body() {
				public void write(DataOutputStream x) throws IOException { x.write(infoBody); }
			});
			stage(s, GameServer.record(0, 9, -4, s.role == null ? 0 : s.role.i("id"), s.sid, 0, hp.toByteArray()), false);
		}
		if (over(b))
			end(g, b);
		for (Fighter f : b.fighters)
			if (f.fled && f.s != null)
				leave(g, f);
	}

	List<GameServer.Session> watchers(Battle b) {
		List<GameServer.Session> l = new ArrayList<GameServer.Session>(b.viewers);
		for (Fighter f : b.fighters)
			if (f.s != null && !f.fled)
				l.add(f.s);
		return l;
	}

	/** A side is down, or no player is left in the battle. */
	static boolean over(Battle b) {
		boolean[] up = new boolean[2];
		boolean players = false;
		for (Fighter f : b.fighters) {
			if (alive(f))
				up[f.pos / 9] = true;
			players |= f.mark == 0 && alive(f);
		}
		return !up[0] || !up[1] || !players;
	}

	/** Physical damage as the client's own battle reckons it: the attack less the target's defence share. */
	static int damage(Fighter att, Fighter def) {
		int atk = stat(att, "wlgj");
		int remit = (stat(def, "wlfy") + 2 * stat(def, "strth")) / (Math.max(1, att.rec.i("grade")) + 9);
		int d = Math.max(1, (atk * 100 - remit * atk) / 100);
		return def.defending ? Math.max(1, d * 60 / 100) : d;
	}

	/** COMMON_ATTK {short att, short 1, short pos, byte 0, int -hp, byte 0, int 0, UTF skill} */
	static void hit(DataOutputStream o, Fighter att, Fighter def, int d, String skill) throws IOException {
		def.rec.put("hp", Math.max(0, def.hp() - d));
		o.writeByte(0);
		o.writeShort(att.pos);
		o.writeShort(1);
		o.writeShort(def.pos);
		o.writeByte(0);
		o.writeInt(-d);
		o.writeByte(0);
		o.writeInt(0);
		o.writeUTF(skill);
	}

	/** A monster hits the first living player-side battler. */
	int monsterAttack(Battle b, Fighter m, DataOutputStream o) throws IOException {
		for (Fighter f : b.fighters)
			if (f.pos / 9 != m.pos / 9 && alive(f)) {
				hit(o, m, f, damage(m, f), "");
				return 1;
			}
		return 0;
	}

	/** One player's command; returns the number of records written. */
	int act(GameServer g, Battle b, Fighter f, DataOutputStream o) throws IOException {
		DataInputStream in = f.cmd;
		switch (f.cmdCase) {
		case 2306: { // COMMON_ATTACK {byte rolePet, byte target}
			in.readByte();
			Fighter t = target(b, f, in.readByte());
			if (t == null)
				return 0;
			hit(o, f, t, damage(f, t), "");
			return 1;
		}
		case 2307: { // SKILL_ATTACK {byte rolePet, int skillId, short target}: costs its mpuse; on the own side it
			// heals three times that, on the other it hits for one and a half blows
			in.readByte();
			GameServer.Rec skill = null;
			int id = in.readInt();
			List<GameServer.Rec> ks = f.mark == 1 ? (List<GameServer.Rec>) f.rec.get("skils") : Skills.learned(g, f.rec);
			if (f.mark != 1)
				ks.addAll(Skills.faction(g, f.rec)); // and the faction skills it has learned
			for (GameServer.Rec k : ks)
				if (k.i("id") == id && k.i("caus") != 0)
					skill = k;
			Fighter t = at(b, in.readShort());
			if (skill == null || !alive(t) || f.rec.i("mp") < skill.i("mpuse"))
				return 0;
			f.rec.put("mp", f.rec.i("mp") - skill.i("mpuse"));
			if (t.pos / 9 == f.pos / 9) {
				int heal = Math.min(3 * skill.i("mpuse"), t.rec.i("maxhp") - t.hp());
				t.rec.put("hp", t.hp() + heal);
				o.writeByte(3); // FZJN {short pos, UTF name, UTF anmt, short 1, short target}
				o.writeShort(f.pos);
				o.writeUTF(skill.s("name"));
				o.writeUTF(skill.s("anmt"));
				o.writeShort(1);
				o.writeShort(t.pos);
				o.writeByte(2); // EFFECT_GETHP {short pos, short 1, UTF "hp", int value}
				o.writeShort(t.pos);
				o.writeShort(1);
				o.writeUTF("hp");
				o.writeInt(heal);
				return 2;
			}
			int d = damage(f, t) * 3 / 2;
			t.rec.put("hp", Math.max(0, t.hp() - d));
			o.writeByte(6); // MFGJ {short pos, UTF name, UTF anmt, short 1, short pos, byte 0, int -hp}
			o.writeShort(f.pos);
			o.writeUTF(skill.s("name"));
			o.writeUTF(skill.s("anmt"));
			o.writeShort(1);
			o.writeShort(t.pos);
			o.writeByte(0);
			o.writeInt(-d);
			return 1;
		}
		case 2308: { // USE_PROP {byte rolePet, short page, short index, int itemId, short target}: an hp item heals 50
			in.readByte();
			int page = in.readShort(), index = in.readShort(), itemId = in.readInt();
			Fighter t = at(b, in.readShort());
			GameServer.Rec slot = page >= 0 && page < Items.PAGES && index >= 0 && index < Items.SLOTS ? Items.bag(g, f.rec)[page][index] : null;
			if (slot == null || ((GameServer.Rec) slot.get("item")).i("id") != itemId || !alive(t))
				return 0;
			GameServer.Session keep = g.cur;
			g.cur = f.s;
			Items.lose(g, page, slot, 1);
			g.cur = keep;
			int heal = "hp".equals(((GameServer.Rec) slot.get("item")).s("type")) ? Math.min(50, t.rec.i("maxhp") - t.hp()) : 0;
			t.rec.put("hp", t.hp() + heal);
			o.writeByte(1); // PROP_USE {short att, short target}
			o.writeShort(f.pos);
			o.writeShort(t.pos);
			o.writeByte(2); // EFFECT_GETHP {short pos, short 1, UTF "hp", int value}
			o.writeShort(t.pos);
			o.writeShort(1);
			o.writeUTF("hp");
			o.writeInt(heal);
			return 2;
		}
		case 2309: { // CATCH_PET {byte target}: a catchable monster of no higher grade at half hp or less, into a free pet slot
			Fighter t = at(b, in.readByte());
			if (t == null || t.mark != 2)
				return 0;
			f.rec.put("mp", Math.max(0, f.rec.i("mp") - 10));
			boolean ok = t.rec.i("cbz") != 0 && t.rec.i("cgrad") <= f.rec.i("grade") && t.hp() * 2 <= t.rec.i("maxhp")
					&& Pets.of(g, f.rec).size() < f.rec.i("peba");
			o.writeByte(9); // BZ {short pos, short target, byte success}
			o.writeShort(f.pos);
			o.writeShort(t.pos);
			o.writeByte(ok ? 1 : 0);
			if (ok) {
				t.caught = true;
				caught(g, f.s, f.rec, t);
			}
			return 1;
		}
		case 2310: { // DEFEND (protect) {byte rolePet, byte target}
			in.readByte();
			Fighter t = at(b, in.readByte());
			if (t == null)
				return 0;
			t.defending = true;
			o.writeByte(10); // BH {short pos, short target, int hp}
			o.writeShort(f.pos);
			o.writeShort(t.pos);
			o.writeInt(0);
			return 1;
		}
		case 2311: { // CHANGE_PET {int petId}: a living pet of the role, not yet in this battle, takes the place behind it
			final GameServer.Rec p = g.pets.get(in.readInt());
			boolean ok = p != null && p.get("_owner") == f.rec && p.i("hp") > 0 && !b.called.contains(p);
			o.writeByte(12); // ZH {short pos, byte success, bpet}
			o.writeShort(f.pos);
			o.writeByte(ok ? 1 : 0);
			if (ok) {
				b.fighters.remove(at(b, f.pos + 4));
				b.fighters.add(pet(f, p));
				b.called.add(p);
				g.writeRec(o, "bpet", p);
			}
			return 1;
		}
		case 2313: { // ESCAPE {byte rolePet}: works when the role is as fast as the fastest enemy
			in.readByte();
			int fastest = 0;
			for (Fighter e : b.fighters)
				if (e.pos / 9 != f.pos / 9 && alive(e))
					fastest = Math.max(fastest, stat(e, "sd"));
			boolean ok = stat(f, "sd") >= fastest;
			o.writeByte(8); // TP {short pos, byte success}
			o.writeShort(f.pos);
			o.writeByte(ok ? 1 : 0);
			f.fled = ok;
			return 1;
		}
		}
		return 0;
	}

	/** The chosen enemy, or the first living one when it is gone. */
	static Fighter target(Battle b, Fighter f, int pos) {
		Fighter t = at(b, pos);
		if (alive(t))
			return t;
		for (Fighter e : b.fighters)
			if (e.pos / 9 != f.pos / 9 && alive(e))
				return e;
		return null;
	}

	/** Winners share the beaten monsters' exp; a fallen role gets 1 hp back. */
	void end(GameServer g, Battle b) throws IOException {
		int exp = 0;
		for (Fighter f : b.fighters)
			if (f.mark == 2 && f.hp() <= 0)
				exp += f.rec.i("_exp");
		for (Fighter f : b.fighters) {
			if (f.s == null)
				continue;
			if (alive(f))
				f.rec.put("exp", ((Number) f.rec.get("exp")).longValue() + exp);
			if (f.hp() <= 0)
				f.rec.put("hp", 1);
			if (!f.fled)
				leave(g, f);
		}
		for (GameServer.Session s : b.viewers)
			stage(s, GameServer.record(0, 9, -7, s.role == null ? 0 : s.role.i("id"), s.sid, 0, new byte[0]), true);
	}

	/** A player leaves the battle: the results as role pushes, then BATTLE_OVERS 2299 after the round's 2300. */
	void leave(GameServer g, Fighter f) throws IOException {
		battles.remove(f.rec.i("id"));
		f.rec.put("_state", f.rec.i("_state") & ~4);
		results(g, f.s, f.rec);
		stage(f.s, GameServer.record(0, 9, -5, f.rec.i("id"), f.s.sid, 0, new byte[0]), true);
		guideAfter(g, f.s);
		f.s = null;
	}

	/** A role's first battle over: guide 5 (skills outside battle) starts on a later response, when the client shows the map again. */
	void guideAfter(GameServer g, GameServer.Session s) throws IOException {
		if (Hero.guide(g, s, 5))
			stage(s, s.pushes.remove(s.pushes.size() - 1), false);
	}

	/** ROLE attributes (2,-2) {short n, n x (UTF tag, value)}: hp, mp and exp after a battle. */
	void results(GameServer g, GameServer.Session s, final GameServer.Rec r) throws IOException {
		g.push(s, 2, -2, new GameServer.Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeShort(3);
				o.writeUTF("hp");
				o.writeInt(r.i("hp"));
				o.writeUTF("mp");
				o.writeInt(r.i("mp"));
				o.writeUTF("exp");
				o.writeLong(((Number) r.get("exp")).longValue());
			}
		});
	}

	/**
	 * BATTLE_SINGLE_OVER {byte result (0 won, 1 fled, 2 lost), short rounds, int hp, int mp, int petId,
	 * short n x (int petId, int hp, int mp), short n x (byte, short, int) props, short n x short caught pos}
	 */
	void singleOver(GameServer g, Battle b, GameServer.Rec role, DataInputStream in) throws IOException {
		int result = in.readByte();
		in.readShort();
		role.put("hp", Math.max(1, in.readInt()));
		role.put("mp", in.readInt());
		in.readInt();
		for (int k = in.readShort(); k > 0; k--)
			in.skipBytes(12);
		for (int k = in.readShort(); k > 0; k--)
			in.skipBytes(7);
		for (int k = in.readShort(); k > 0; k--) {
			Fighter t = at(b, in.readShort());
			if (t != null && t.mark == 2) {
				t.caught = true;
				caught(g, g.cur, role, t);
			}
		}
		if (result == 0)
			for (Fighter f : b.fighters)
				if (f.mark == 2 && !f.caught)
					role.put("exp", ((Number) role.get("exp")).longValue() + f.rec.i("_exp"));
		battles.remove(role.i("id"));
		role.put("_state", role.i("_state") & ~4);
		results(g, g.cur, role);
		guideAfter(g, g.cur);
	}

	/** A caught monster becomes the role's pet: PET_GET (13,-1) {pet}, held by the client until the battle ends. */
	void caught(GameServer g, GameServer.Session s, GameServer.Rec role, Fighter t) throws IOException {
		Pets.of(g, role);
		final GameServer.Rec p = Pets.newPet(g.nextId++, role, t.rec.s("name"), t.rec.i("grade"));
		g.pets.put(p.i("id"), p);
		g.push(s, 13, -1, new GameServer.Body() {
			public void write(DataOutputStream o) throws IOException { g.writeRec(o, "pet", p); }
		});
	}

	// ---- pushes that wait for the response after the one carrying the push before them ----

	/** Queues a push for a later response, or with the one queued last. */
	void stage(GameServer.Session s, byte[] record, boolean withLast) {
		LinkedList<List<byte[]>> l = later.get(s);
		if (l == null)
			later.put(s, l = new LinkedList<List<byte[]>>());
		if (!withLast || l.isEmpty())
			l.add(new ArrayList<byte[]>());
		l.getLast().add(record);
	}

	synchronized void startReleaser(final GameServer g) {
		if (releaser != null)
			return;
		releaser = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						return;
					}
					synchronized (g) {
						for (Map.Entry<GameServer.Session, LinkedList<List<byte[]>>> e : later.entrySet())
							if (e.getKey().pushes.isEmpty() && !e.getValue().isEmpty())
								e.getKey().pushes.addAll(e.getValue().removeFirst());
					}
				}
			}
		};
		releaser.setDaemon(true);
		releaser.start();
	}
}
