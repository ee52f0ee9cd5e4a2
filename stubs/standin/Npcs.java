package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.GameServer.Body;
import standin.GameServer.Rec;
import standin.GameServer.Refused;

/**
 * Stand-in for the game server's NPC and task services: the menus of the NPCs that
 * GameServer's map(...) places, the scripted services behind them, and the answers to the NPC
 * (module 14) and task (module 8) commands, computed from the request and the role's state.
 */
class Npcs implements GameServer.Feature {
	static final int HEAL = 2, SHOP = 3, QUIZ = 5, QUIZ_SECONDS = 30;
	/** The quiz: per question its id, text, choices; the first choice listed here is the right one (shown in another order). */
	static final String[][] QUESTIONS = { { "1", "Thủ đô của Việt Nam là?", "Hà Nội", "Huế", "Đà Nẵng" },
			{ "2", "Hai cộng ba bằng mấy?", "5", "4", "6" } };
	static final String SILVER = "slver", BEACON = "Đạo bia";

	/** The goods of the shop menu: sitm records, "_item" the item a buyer gets a copy of. */
	final List<Rec> goods = new ArrayList<Rec>();

	/** The menu items of the NPC of map id: {id, txt, tag} plus what its tag carries. */
	static List<Rec> menu(int mapId) {
		List<Rec> l = new ArrayList<Rec>();
		if (mapId == 1) {
			l.add(item(1, "Trò chuyện", "talk").put2("script", "say(\"Chào ngươi, lữ khách. Bản đồ này yên bình lắm.\")"));
			l.add(item(HEAL, "Hồi phục", "scpt"));
			l.add(item(SHOP, "Mua đồ", "buy"));
			l.add(item(4, "Bán đồ", "cscpt").put2("script", "go(\"nsell\")"));
			l.add(item(QUIZ, "Đố vui", "scpt"));
			l.add(item(6, "Cướp cờ", "flag"));
			l.add(item(11, "Nhiệm vụ: Câu hỏi của trưởng làng", "task").put2("_task", ASK));
			l.add(item(12, "Nhiệm vụ: Diệt sói", "task").put2("_task", WOLF));
			l.add(item(13, "Nhiệm vụ: Lời chào", "task").put2("_task", GREET));
			l.add(item(14, "Nhiệm vụ: Tuần tra", "task").put2("_task", PATROL));
			l.add(item(15, "Nhiệm vụ: Kiếm cho lính gác", "task").put2("_task", SWORD));
			l.add(item(16, "Nhiệm vụ: Thú cho thợ săn", "task").put2("_task", PET));
		}
		return l;
	}

	static Rec item(int id, String txt, String tag) {
		return new Rec().put2("id", id).put2("txt", txt).put2("tag", tag);
	}

	/** MAP_NPC_MENU's items of one NPC: byte n, n x item (writeItem); a task the role has delivered is left out. */
	static void writeMenu(GameServer g, DataOutputStream o, Rec npc) throws IOException {
		List<Rec> items = new ArrayList<Rec>();
		if (npc.get("_menu") != null)
			for (Rec it : (List<Rec>) npc.get("_menu"))
				if (it.get("_task") == null || menuState(g.cur.role, it.i("_task")) != null)
					items.add(it);
		o.writeByte(items.size());
		for (Rec it : items)
			writeItem(g, o, it);
	}

	/** One menu item: int id, UTF txt, UTF tag, + task: int taskId, UTF name, UTF state (for the role); talk/cscpt: UTF script. */
	static void writeItem(GameServer g, DataOutputStream o, Rec it) throws IOException {
		o.writeInt(it.i("id"));
		o.writeUTF(it.s("txt"));
		o.writeUTF(it.s("tag"));
		if ("talk".equals(it.s("tag")) || "cscpt".equals(it.s("tag")))
			o.writeUTF(it.s("script"));
		if ("task".equals(it.s("tag"))) {
			Rec t = TASKS.get(it.i("_task"));
			o.writeInt(t.i("id"));
			o.writeUTF(t.s("name"));
			o.writeUTF(menuState(g.cur.role, t.i("id")));
		}
	}

	// ---- tasks ----

	static final int ASK = 1001, WOLF = 1002, GREET = 1003, PATROL = 1004, SWORD = 1005, PET = 1006;
	/** The tasks: the task template's fields; "_ask" a question task's right answer, "_met" one done by taking it at its NPC. */
	static final Map<Integer, Rec> TASKS = new LinkedHashMap<Integer, Rec>();
	static {
		Rec at1 = pos(1, "map1", 501, "NPC 1", 8, 6);
		TASKS.put(ASK, new Rec().put2("id", ASK).put2("name", "Câu hỏi của trưởng làng").put2("grade", 1).put2("zzty", "")
				.put2("desc", "Trả lời câu hỏi của NPC 1.").put2("beac", 0).put2("jpos", Arrays.asList(at1)).put2("fpos", Arrays.asList(at1))
				.put2("tkpt", Arrays.asList(new Rec().put2("name", "Trả lời câu hỏi").put2("cmpid", 1).put2("cmpx", 8).put2("cmpy", 6)))
				.put2("dsts", Arrays.asList(new Rec().put2("name", "Trả lời câu hỏi").put2("type", "ques").put2("id", 1).put2("num", 1)))
				.put2("awds", Arrays.asList(new Rec().put2("name", "Bạc").put2("num", 50).put2("id", 0).put2("type", "slver")))
				.put2("awdc", new ArrayList<Rec>()).put2("_ask", "a"));
		TASKS.put(SWORD, new Rec().put2("id", SWORD).put2("name", "Kiếm cho lính gác").put2("grade", 1).put2("zzty", "").put2("desc", "Mang một Kiếm đồng cho NPC 1.")
				.put2("beac", 0).put2("jpos", Arrays.asList(at1)).put2("fpos", Arrays.asList(at1)).put2("tkpt", new ArrayList<Rec>())
				.put2("dsts", Arrays.asList(new Rec().put2("name", "Kiếm đồng").put2("type", "pequp").put2("id", 0).put2("num", 1)))
				.put2("awds", Arrays.asList(new Rec().put2("name", "Bạc").put2("num", 40).put2("id", 0).put2("type", "slver")))
				.put2("awdc", new ArrayList<Rec>()));
		TASKS.put(PET, new Rec().put2("id", PET).put2("name", "Thú cho thợ săn").put2("grade", 1).put2("zzty", "").put2("desc", "Mang một Tiểu Thỏ cho NPC 1.")
				.put2("beac", 0).put2("jpos", Arrays.asList(at1)).put2("fpos", Arrays.asList(at1)).put2("tkpt", new ArrayList<Rec>())
				.put2("dsts", Arrays.asList(new Rec().put2("name", "Tiểu Thỏ").put2("type", "bpet").put2("id", 0).put2("num", 1)))
				.put2("awds", Arrays.asList(new Rec().put2("name", "Bạc").put2("num", 60).put2("id", 0).put2("type", "slver")))
				.put2("awdc", new ArrayList<Rec>()));
		TASKS.put(PATROL, new Rec().put2("id", PATROL).put2("name", "Tuần tra").put2("grade", 1).put2("zzty", "").put2("desc", "Tuần tra map2.")
				.put2("beac", 0).put2("jpos", Arrays.asList(at1)).put2("fpos", Arrays.asList(at1))
				.put2("tkpt", Arrays.asList(new Rec().put2("name", "Cổng map2").put2("cmpid", 2).put2("cmpx", 2).put2("cmpy", 10)))
				.put2("dsts", Arrays.asList(new Rec().put2("name", "Cổng map2").put2("type", "place").put2("id", 2).put2("num", 1)))
				.put2("awds", Arrays.asList(new Rec().put2("name", "Bạc").put2("num", 30).put2("id", 0).put2("type", "slver")))
				.put2("awdc", new ArrayList<Rec>()));
		TASKS.put(GREET, new Rec().put2("id", GREET).put2("name", "Lời chào").put2("grade", 1).put2("zzty", "").put2("desc", "Chào NPC 1.")
				.put2("beac", 0).put2("jpos", Arrays.asList(at1)).put2("fpos", Arrays.asList(at1)).put2("tkpt", new ArrayList<Rec>())
				.put2("dsts", Arrays.asList(new Rec().put2("name", "Chào NPC 1").put2("type", "talk").put2("id", 501).put2("num", 1)))
				.put2("awds", Arrays.asList(new Rec().put2("name", "Bạc").put2("num", 20).put2("id", 0).put2("type", "slver")))
				.put2("awdc", Arrays.asList(new Rec().put2("name", "Bình máu").put2("num", 3).put2("id", 0).put2("type", "prop").put2("awid", 1),
						new Rec().put2("name", "Kiếm đồng").put2("num", 1).put2("id", 0).put2("type", "pequp").put2("awid", 2)))
				.put2("_met", 1));
		TASKS.put(WOLF, new Rec().put2("id", WOLF).put2("name", "Diệt sói").put2("grade", 1).put2("zzty", "").put2("desc", "Diệt 3 con sói ở bìa làng.")
				.put2("beac", 1).put2("jpos", Arrays.asList(at1)).put2("fpos", Arrays.asList(at1))
				.put2("tkpt", Arrays.asList(new Rec().put2("name", "Sói").put2("cmpid", 1).put2("cmpx", 14).put2("cmpy", 12)))
				.put2("dsts", Arrays.asList(new Rec().put2("name", "Sói").put2("type", "mnst").put2("id", 1).put2("num", 3)))
				.put2("awds", Arrays.asList(new Rec().put2("name", "Bạc").put2("num", 100).put2("id", 0).put2("type", "slver")))
				.put2("awdc", new ArrayList<Rec>()));
	}

	static Rec pos(int map, String mname, int npc, String nname, int x, int y) {
		return new Rec().put2("mapid", map).put2("mname", mname).put2("npcid", npc).put2("nname", nname).put2("npcx", x).put2("npcy", y);
	}

	/** The role's tasks in hand: copies of the task with "state" nfin/fin and their targets' fnum. */
	static Map<Integer, Rec> held(Rec r) {
		if (r.get("_tasks") == null)
			r.put2("_tasks", new LinkedHashMap<Integer, Rec>()).put("_done", new HashSet<Integer>());
		return (Map<Integer, Rec>) r.get("_tasks");
	}

	static boolean done(Rec r, int id) {
		held(r);
		return ((Set<Integer>) r.get("_done")).contains(id);
	}

	/** The state the NPC menu gives a task: get (can take), nfin, over (can hand in), null when delivered. */
	static String menuState(Rec r, int id) {
		Rec t = held(r).get(id);
		return t != null ? ("fin".equals(t.s("state")) || handIn(t) ? "over" : "nfin") : done(r, id) ? null : "get";
	}

	/** A task done by handing items (equipment targets) or pets (bpet) over: they are checked when it is paid. */
	static boolean handIn(Rec t) {
		for (Rec d : (List<Rec>) t.get("dsts"))
			if (d.s("type").endsWith("equp") || "bpet".equals(d.s("type")))
				return true;
		return false;
	}

	/** A copy of task id in the given state, with fresh target counts. */
	static Rec copy(int id, String state) {
		Rec t = new Rec();
		t.putAll(TASKS.get(id));
		List<Rec> dsts = new ArrayList<Rec>();
		for (Rec d : (List<Rec>) t.get("dsts")) {
			Rec c = new Rec();
			c.putAll(d);
			dsts.add(c.put2("fnum", 0));
		}
		return t.put2("dsts", dsts).put2("state", state);
	}

	static Rec task(Rec r, int id) throws Refused {
		Rec t = held(r).get(id);
		if (t == null)
			throw new Refused("Ngươi chưa nhận nhiệm vụ này");
		return t;
	}

	/** The NPC menu row of a task changed for the role: 3580 removes it, 3582 adds it again unless delivered; 3578 the NPC's head marker. */
	static void menuChanged(final GameServer g, final int taskId) throws IOException {
		for (Rec m : g.maps)
			for (final Rec npc : (List<Rec>) m.get("_npcs"))
				for (final Rec it : (List<Rec>) npc.get("_menu"))
					if (it.i("_task") == taskId) {
						g.push(g.cur, 14, -6, new Body() { // NPC_SETTASKSTATE {int npcId, UTF icon}: sigh = a task to hand in, ques = one to take
							public void write(DataOutputStream o) throws IOException {
								String icon = "";
								for (Rec t : (List<Rec>) npc.get("_menu"))
									if (t.get("_task") != null && "over".equals(menuState(g.cur.role, t.i("_task"))))
										icon = "sigh";
									else if (t.get("_task") != null && "get".equals(menuState(g.cur.role, t.i("_task"))) && icon.length() == 0)
										icon = "ques";
								o.writeInt(npc.i("id"));
								o.writeUTF(icon);
							}
						});
						g.push(g.cur, 14, -4, new Body() { // NPC_MENU_DELETE {int npcId, int menuItemId}
							public void write(DataOutputStream o) throws IOException {
								o.writeInt(npc.i("id"));
								o.writeInt(it.i("id"));
							}
						});
						if (menuState(g.cur.role, taskId) != null)
							g.push(g.cur, 14, -2, new Body() { // NPC_MENU_ADD {int npcId, item}
								public void write(DataOutputStream o) throws IOException {
									o.writeInt(npc.i("id"));
									writeItem(g, o, it);
								}
							});
					}
	}

	/** The task's (single) target reached: 2046 its count, 2047 fin. */
	static void finish(GameServer g, Rec t) throws IOException {
		final Rec d = ((List<Rec>) t.get("dsts")).get(0);
		d.put("fnum", d.i("num"));
		final int id = t.i("id");
		g.push(g.cur, 8, -2, new Body() { // TASK_DSTSET {int taskId, UTF type, int id, int num}
			public void write(DataOutputStream o) throws IOException {
				o.writeInt(id);
				o.writeUTF(d.s("type"));
				o.writeInt(d.i("id"));
				o.writeInt(d.i("fnum"));
			}
		});
		t.put("state", "fin");
		state(g, id, "fin");
	}

	/** 2043 TASK_GUIDE_NEXT {UTF content, UTF name, int mapId, u8 x, u8 y, int taskId, UTF type, byte flag}: where to go next. */
	static void hint(GameServer g, final Rec t, final Rec to) throws IOException {
		g.push(g.cur, 8, -5, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeUTF(t.s("name") + ": " + t.s("desc"));
				o.writeUTF(to.s("name"));
				o.writeInt(to.i("cmpid"));
				o.writeByte(to.i("cmpx"));
				o.writeByte(to.i("cmpy"));
				o.writeInt(t.i("id"));
				o.writeUTF(t.s("zzty"));
				o.writeByte(1);
			}
		});
	}

	/** 2047 TASK_STATE {int taskId, UTF state}. */
	static void state(GameServer g, final int id, final String state) throws IOException {
		g.push(g.cur, 8, -1, new Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeInt(id);
				o.writeUTF(state);
			}
		});
	}

	/** The NPC of that id on the role's map, else refused. */
	static Rec npc(GameServer g, int id) throws Refused {
		for (Rec n : (List<Rec>) ((Rec) g.cur.role.get("_map")).get("_npcs"))
			if (n.i("id") == id)
				return n;
		throw new Refused("Không thấy NPC này ở đây");
	}

	static void script(GameServer g, final String script) throws IOException {
		g.push(g.cur, 2, -14, new Body() { // ROLE_EXECUTE_SCRIPT {UTF script}
			public void write(DataOutputStream o) throws IOException { o.writeUTF(script); }
		});
	}

	static Rec sitm(Rec item, String cate, int price) {
		return new Rec().put2("id", item.i("id")).put2("name", item.s("name")).put2("type", cate).put2("icon", "")
				.put2("pnam", " bạc").put2("pnum", price).put2("num", 0).put2("color", "").put2("_item", item);
	}

	public boolean command(GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		if (goods.isEmpty()) {
			goods.add(sitm(Items.prop(g, "Bình máu", "hp", 1), "prop", 10));
			goods.add(sitm(Items.equip(g, "Kiếm đồng", "hand", 2), "pequp", 80));
			goods.add(sitm(Items.prop(g, BEACON, "daob", 1), "prop", 30));
		}
		switch (cmd) {
		case (8 << 8) + 8: { // TASK_SAY_GET {int taskId, UTF state} -> {UTF script} the NPC's words for a task in that menu state
			Rec t = TASKS.get(in.readInt());
			String state = in.readUTF();
			if (t == null)
				throw new Refused("Không có nhiệm vụ này");
			if ("get".equals(state))
				out.writeUTF("r = say(\"\",\"" + t.s("desc") + " Ngươi nhận chứ?\",\"\",\"ok=Nhận|no=Thôi\")");
			else if ("over".equals(state) && handIn(t))
				out.writeUTF("r = say(\"\",\"Ngươi mang đồ đến rồi à?\",\"\",\"ok=Giao đồ|no=Để sau\")");
			else if ("over".equals(state))
				out.writeUTF("r = say(\"\",\"Làm tốt lắm! Nhận thưởng chứ?\",\"\",\"ok=Nhận thưởng|no=Để sau\")");
			else if (t.get("_ask") != null)
				out.writeUTF("r = say(\"\",\"Thủ đô của Việt Nam là?\",\"\",\"a=Hà Nội|b=Huế\")\nreplytask(r)");
			else
				out.writeUTF("say(\"" + t.s("desc") + " Ngươi chưa xong việc.\")");
			return true;
		}
		case (8 << 8) + 1: { // TASK_GET {int taskId} -> {}; 2045 the task, the NPC menu row again
			Rec r = g.cur.role, t = TASKS.get(in.readInt());
			if (t == null)
				throw new Refused("Không có nhiệm vụ này");
			if (held(r).containsKey(t.i("id")) || done(r, t.i("id")))
				throw new Refused("Ngươi đã nhận nhiệm vụ này rồi");
			if (r.i("grade") < t.i("grade"))
				throw new Refused("Cấp độ chưa đủ");
			final Rec c = copy(t.i("id"), "nfin");
			held(r).put(c.i("id"), c);
			g.push(g.cur, 8, -3, new Body() { // TASK_NOTICE_GET {task}
				public void write(DataOutputStream o) throws IOException { g.writeRec(o, "task", c); }
			});
			if (c.get("_met") != null)
				finish(g, c);
			else if (!((List<Rec>) c.get("tkpt")).isEmpty())
				hint(g, c, ((List<Rec>) c.get("tkpt")).get(0));
			menuChanged(g, c.i("id"));
			Hero.guide(g, g.cur, 3); // learning skills
			return true;
		}
		case (8 << 8) + 9: { // TASK_REPLY {int taskId, UTF answer} -> {}; right: 2046 the target, 2047 fin; wrong: said
			Rec t = task(g.cur.role, in.readInt());
			String answer = in.readUTF();
			if (t.get("_ask") == null || !"nfin".equals(t.s("state")))
				throw new Refused("Nhiệm vụ này không có câu hỏi");
			if (!t.s("_ask").equals(answer)) {
				script(g, "say(\"Sai rồi, hãy nghĩ lại.\")");
				return true;
			}
			finish(g, t);
			menuChanged(g, t.i("id"));
			return true;
		}
		case (8 << 8) + 4: { // TASK_PAY {int taskId, byte n, n x (byte page, short index, UTF cate, int id), int rewardId} -> {}
			Rec r = g.cur.role, t = task(r, in.readInt());
			List<Rec> given = new ArrayList<Rec>(), pets = new ArrayList<Rec>(); // the bag slots and the pets handed over
			List<Integer> pages = new ArrayList<Integer>();
			for (int n = in.readByte(); n > 0; n--) {
				int page = in.readByte(), index = in.readShort();
				if ("pet".equals(in.readUTF()))
					pets.add(Pets.mine(g, in.readInt()));
				else {
					given.add(Items.slot(g, page, index, in.readInt()));
					pages.add(page);
				}
			}
			int awid = in.readInt();
			if (handIn(t)) {
				for (Rec d : (List<Rec>) t.get("dsts")) {
					int n = 0;
					for (Rec slot : given)
						if (d.s("name").equals(((Rec) slot.get("item")).s("name")))
							n += slot.i("num");
					for (Rec p2 : pets)
						if (d.s("name").equals(p2.s("name")))
							n++;
					if (n < d.i("num"))
						throw new Refused("Chưa đủ " + d.s("name") + ": cần " + d.i("num"));
				}
				for (Rec d : (List<Rec>) t.get("dsts")) // as many as the task asks for, from the slots handed over
					for (int i = 0, n = d.i("num"); i < given.size() && n > 0; i++)
						if (d.s("name").equals(((Rec) given.get(i).get("item")).s("name"))) {
							int k = Math.min(n, given.get(i).i("num"));
							n -= k;
							Items.lose(g, pages.get(i), given.get(i), k);
						}
				for (Rec p2 : pets)
					Pets.lose(g, p2);
			} else if (!"fin".equals(t.s("state")))
				throw new Refused("Nhiệm vụ chưa hoàn thành");
			Rec pick = null;
			for (Rec a : (List<Rec>) t.get("awdc"))
				if (a.i("awid") == awid)
					pick = a;
			if (pick == null && !((List<Rec>) t.get("awdc")).isEmpty())
				throw new Refused("Hãy chọn phần thưởng");
			if (pick != null)
				for (Rec good : goods)
					if (good.s("name").equals(pick.s("name"))) {
						Rec item = new Rec();
						item.putAll((Rec) good.get("_item"));
						Items.gain(g, -1, good.s("type"), item.put2("id", g.nextId++), pick.i("num"));
					}
			for (Rec a : (List<Rec>) t.get("awds"))
				Market.pay(g, r, a.s("type"), -a.i("num"));
			held(r).remove(t.i("id"));
			((Set<Integer>) r.get("_done")).add(t.i("id"));
			state(g, t.i("id"), "over");
			menuChanged(g, t.i("id"));
			Hero.guide(g, g.cur, 6); // the bag, where the reward went
			return true;
		}
		case (8 << 8) + 5: { // TASK_MAP {int 0} -> {byte n, n x task}: those the role can take
			in.readInt();
			List<Rec> l = new ArrayList<Rec>();
			for (Rec t : TASKS.values())
				if ("get".equals(menuState(g.cur.role, t.i("id"))) && t.i("grade") <= g.cur.role.i("grade"))
					l.add(copy(t.i("id"), "none"));
			out.writeByte(l.size());
			for (Rec t : l)
				g.writeRec(out, "task", t);
			return true;
		}
		case (8 << 8) + 3: { // TASK_ABANDON {int taskId} -> {}; 2047 none, the NPC menu row again
			Rec t = task(g.cur.role, in.readInt());
			held(g.cur.role).remove(t.i("id"));
			state(g, t.i("id"), "none");
			menuChanged(g, t.i("id"));
			return true;
		}
		case (8 << 8) + 2: { // TASK_SHARE {int taskId} -> {}; 2045 to the members of the role's team who lack it
			Rec t = task(g.cur.role, in.readInt());
			List<Rec> team = Social.team(g.cur.role); // its members' records, the role among them
			if (team.size() < 2)
				throw new Refused("Ngươi chưa có đội");
			for (Rec m : team)
				if (m != g.cur.role && !held(m).containsKey(t.i("id")) && !done(m, t.i("id"))) {
					final Rec c = copy(t.i("id"), "nfin");
					held(m).put(c.i("id"), c);
					for (final GameServer.Session s : Market.sessions(g, m))
						g.push(s, 8, -3, new Body() {
							public void write(DataOutputStream o) throws IOException { g.writeRec(o, "task", c); }
						});
				}
			return true;
		}
		case (8 << 8) + 10: { // TASK_USE_DAOBIAO {int taskId} -> {}: a beacon from the bag takes the role to the task's target
			Rec r = g.cur.role, t = task(r, in.readInt());
			if (t.i("beac") == 0)
				throw new Refused("Nhiệm vụ này không dùng được Đạo bia");
			Rec[][] bag = Items.bag(g, r);
			for (int p = 0; p < bag.length; p++)
				for (Rec s : bag[p])
					if (s != null && BEACON.equals(((Rec) s.get("item")).s("name"))) {
						Items.lose(g, p, s, 1);
						Rec to = ((List<Rec>) t.get("tkpt")).get(0);
						for (Rec m : g.maps)
							if (m.i("id") == to.i("cmpid"))
								r.put2("_map", m).put2("_x", to.i("cmpx")).put2("_y", to.i("cmpy")).remove("_path");
						g.enterMap();
						return true;
					}
			throw new Refused("Ngươi không có " + BEACON);
		}
		case (12 << 8) + 26: { // FACTION_BATTLE_GET_FLAG {int npcId} -> {}: the pulling starts
			Rec npc = npc(g, in.readInt());
			if (npc.i("_holder") == g.cur.role.i("id"))
				throw new Refused("Ngươi đang giữ cờ này rồi");
			g.cur.role.put("_pulling", npc);
			return true;
		}
		case (12 << 8) + 27: { // FACTION_BATTLE_GOT_FLAG {int npcId} -> {} (3099 ends the bar); the holder is said
			Rec npc = npc(g, in.readInt()), r = g.cur.role;
			if (r.remove("_pulling") != npc)
				throw new Refused("Ngươi chưa nhổ cờ");
			npc.put("_holder", r.i("id"));
			script(g, "say(\"" + npc.s("name") + "\",\"" + r.s("name") + " đã cướp được cờ.\",\"\",\"\")");
			return true;
		}
		case (14 << 8) + 2: { // NPC_PACK_GET {int npcId, int menuId} -> {short n, n x sitm}
			npc(g, in.readInt());
			if (in.readInt() != SHOP)
				throw new Refused("NPC này không bán gì");
			out.writeShort(goods.size());
			for (Rec it : goods)
				g.writeRec(out, "sitm", it);
			return true;
		}
		case (14 << 8) + 3: { // NPC_GENERAL_BUY {int npcId, int menuId, UTF type, int itemId, short count} -> {}, 1791 + money
			npc(g, in.readInt());
			in.readInt();
			Rec good = Market.find(goods, in.readUTF(), in.readInt());
			int n = in.readShort(), cost = good.i("pnum") * n;
			Market.afford(g.cur.role, SILVER, cost);
			Rec item = new Rec();
			item.putAll((Rec) good.get("_item"));
			item.put("id", g.nextId++);
			Items.gain(g, -1, good.s("type"), item, n);
			Market.pay(g, g.cur.role, SILVER, cost);
			return true;
		}
		case (14 << 8) + 4: { // NPC_GENERAL_SALE {int npcId, byte page, short slot, UTF cate, int itemId, short count} -> {}, 1790 + money
			npc(g, in.readInt());
			int page = in.readByte(), index = in.readShort();
			in.readUTF();
			Rec s = Items.slot(g, page, index, in.readInt()), item = (Rec) s.get("item");
			int n = in.readShort();
			if (item.get("_task") != null)
				throw new Refused("Không thể bán vật phẩm nhiệm vụ");
			if (n > s.i("num"))
				throw new Refused("Không đủ số lượng");
			Items.lose(g, page, s, n);
			Market.pay(g, g.cur.role, SILVER, -item.i("price") * n);
			return true;
		}
		case (14 << 8) + 5: { // NPC_MENU_SELECT {int npcId, int menuId} -> {}, the service's pushes
			Rec npc = npc(g, in.readInt());
			int menuId = in.readInt();
			Rec r = g.cur.role;
			if (menuId == HEAL) {
				r.put2("hp", r.i("maxhp")).put2("mp", r.i("maxmp"));
				Items.roleAttr(g, "hp");
				Items.roleAttr(g, "mp");
				script(g, "say(\"" + npc.s("name") + "\",\"Đã hồi phục: HP " + r.i("hp") + "/" + r.i("maxhp") + ", MP " + r.i("mp") + "/" + r.i("maxmp") + ".\",\"\",\"\")");
			}
			if (menuId == QUIZ) {
				r.put("_quiz", npc);
				g.push(g.cur, 14, -5, new Body() { // NPC_ANSWER_ACTIVGET {short seconds, short n, n x (int id, UTF text, short k, k x UTF)}
					public void write(DataOutputStream o) throws IOException {
						o.writeShort(QUIZ_SECONDS);
						o.writeShort(QUESTIONS.length);
						for (String[] q : QUESTIONS) {
							o.writeInt(Integer.parseInt(q[0]));
							o.writeUTF(q[1]);
							o.writeShort(q.length - 2);
							for (int k = 0; k < q.length - 2; k++)
								o.writeUTF(q[2 + (k + 1) % (q.length - 2)]);
						}
					}
				});
			}
			return true;
		}
		case (14 << 8) + 16: { // NPC_ANSWER_COMIT {long ms, short n, n x (int id, UTF answer)} -> {}; the score said, 10 silver a right answer
			Rec r = g.cur.role, npc = (Rec) r.remove("_quiz");
			if (npc == null)
				throw new Refused("Không có câu đố nào");
			long ms = in.readLong();
			int n = in.readShort(), right = 0;
			for (int i = 0; i < n; i++) {
				int id = in.readInt();
				String a = in.readUTF();
				for (String[] q : QUESTIONS)
					if (Integer.parseInt(q[0]) == id && q[2].equals(a))
						right++;
			}
			if (ms > QUIZ_SECONDS * 1000L * QUESTIONS.length + 5000)
				right = 0; // too late
			Market.pay(g, r, SILVER, -10 * right);
			script(g, "say(\"" + npc.s("name") + "\",\"Đúng " + right + "/" + QUESTIONS.length + " câu, thưởng " + 10 * right + " bạc.\",\"\",\"\")");
			return true;
		}
		}
		return false;
	}
}
