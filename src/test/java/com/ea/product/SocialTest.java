package com.ea.product;

import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;


import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Team, friends, master and apprentice, stalls: what one role does, the other sees through the stand-in. */
public class SocialTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Before
	public void onTheMap() throws Exception {
		Game.inWorld();
		Map<String, Object> me = me();
		me.put("_rand", 0);
		Player.player.setRand(0);
		me.remove("_team");
	}

	// ---- a second role: a session the test makes and drives through the stand-in's own command handling ----

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void setField(Object o, String name, Object v) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	interface Body {
		void write(DataOutputStream o) throws Exception;
	}

	/** Runs one command as the stand-in runs a request of that session; its reply body, or the refusal's text as an AssertionError. */
	static DataInputStream as(Object session, int main, int sub, Body body) throws Exception {
		ByteArrayOutputStream req = new ByteArrayOutputStream(), rep = new ByteArrayOutputStream();
		body.write(new DataOutputStream(req));
		Method m = standin.GameServer.class.getDeclaredMethod("command", int.class, DataInputStream.class, DataOutputStream.class);
		m.setAccessible(true);
		synchronized (Game.server) {
			setField(Game.server, "cur", session);
			try {
				m.invoke(Game.server, (main << 8) + sub, new DataInputStream(new ByteArrayInputStream(req.toByteArray())), new DataOutputStream(rep));
			} catch (InvocationTargetException e) {
				throw new AssertionError(e.getCause().getMessage());
			}
			if (session == null)
				session = field(Game.server, "cur");
			setField(Game.server, "cur", null);
		}
		last = session;
		return new DataInputStream(new ByteArrayInputStream(rep.toByteArray()));
	}

	static Object last;
	static java.util.List<Object> others = new java.util.ArrayList<Object>();

	/** The second roles of a test leave the world with it (their sessions are no longer seen). */
	@After
	public void othersLeave() throws Exception {
		for (Object s : others)
			setField(s, "seen", 0L);
		others.clear();
	}

	/** A new account's role, in the world beside the player (its session counts as seen for a long while). */
	static Object other(final String name) throws Exception {
		final Map<String, Object> me = me();
		as(null, 1, 4, o -> {
			o.writeUTF(Game.account("soc"));
			o.writeUTF("pw");
		});
		final Object s = last;
		as(s, 2, 1, o -> {
			o.writeInt((Integer) field(s, "sid"));
			o.writeInt(((Number) me.get("_area")).intValue());
		});
		as(s, 2, 2, o -> {
			for (String k : new String[] { "job", "sex", "head", "clot" })
				o.writeUTF((String) me.get(k));
			o.writeUTF(name);
		});
		as(s, 2, 4, o -> {
			o.writeInt(((Number) roleNamed(name).get("id")).intValue());
			o.writeInt(0);
		});
		setField(s, "seen", System.currentTimeMillis() + 3600000L);
		others.add(s);
		return s;
	}

	static Map<String, Object> roleNamed(String name) throws Exception {
		for (Object r : ((Map<?, ?>) field(Game.server, "roles")).values())
			if (name.equals(((Map<?, ?>) r).get("name")))
				return (Map<String, Object>) r;
		throw new AssertionError("no role " + name);
	}

	static Map<String, Object> roleOf(Object session) throws Exception {
		return (Map<String, Object>) field(session, "role");
	}

	static int id(Object session) throws Exception {
		return ((Number) roleOf(session).get("id")).intValue();
	}

	static java.util.List<Map<String, Object>> team(Map<String, Object> r) {
		return list(r, "_team");
	}

	/** Names made so far: counted on from the clock, so no two names of a run are alike. */
	private static int made = (int) (System.nanoTime() / 1000 % 90000);

	static synchronized String unique(String prefix) {
		return prefix + (10000 + made++ % 90000);
	}

	// ---- the client ----

	static Widget rowOf(String list, String left) {
		for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next) {
			Widget l = w.getWidget("left");
			if (l instanceof Label && left.equals(((Label) l).getText()))
				return w;
		}
		return null;
	}

	/** Focuses the row of list whose label left reads txt, and presses FIRE on it. */
	static void fireRow(final String list, final String left) throws Exception {
		Game.await("row " + left + " in " + list, () -> rowOf(list, left) != null);
		rowOf(list, left).requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
		Thread.sleep(300);
	}

	static String alert() {
		return ((Label) Game.widget("mesg")).getText();
	}

	static void awaitAlert(final String text) {
		Game.await("the message " + text, () -> UI.getDesktopWidget("mesg") != null && text.equals(alert()));
	}

	/** The stand-in's record of the role the client plays. */
	static Map<String, Object> me() throws Exception {
		return (Map<String, Object>) ((Map<?, ?>) field(Game.server, "roles")).get(Player.player.getId());
	}

	/** Focuses (onFocus) then acts on (FIRE) the row of list whose record passes the test. */
	static void choose(final String list, final java.util.function.Predicate<Object> row) throws Exception {
		Game.await("a row in " + list, () -> find(list, row) != null);
		find(list, row).requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
		Thread.sleep(300);
	}

	static Widget find(String list, java.util.function.Predicate<Object> row) {
		for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next)
			if (w.getDataProvider() != null && row.test(w.getDataProvider()))
				return w;
		return null;
	}

	/** The nearby-player list from the map's menu, and the menu of that player. */
	static void playerMenu(final String name) throws Exception {
		Thread.sleep(5000); // the map's refresh learns of one new player at a time
		Game.await(name + " nearby", () -> {
			Game.act("inac");
			boolean near = rowOf("rllt", name) != null;
			if (!near)
				Game.act("close");
			return near;
		});
		fireRow("rllt", name);
	}

	/** The player bumps into the map's NPC (its menu opens), and picks the menu row of that text. */
	static void npcMenu(String txt) throws Exception {
		Game.await("the NPC", () -> NpcTest.npc() != null);
		Game.onWorker(() -> NpcTest.npc().getCharacter().getCharacterListener().onMessage(DCharacter.STEP_NPC, null));
		Game.await("the menu row " + txt, () -> {
			for (Widget w = ((List) Game.widget("nmenu")).getFirstItemWidget(); w != null; w = w.next)
				if (txt.equals(((Label) w.getWidget("txt")).getText()))
					return true;
			return false;
		});
		for (Widget w = ((List) Game.widget("nmenu")).getFirstItemWidget(); w != null; w = w.next)
			if (txt.equals(((Label) w.getWidget("txt")).getText())) {
				w.requestFocus();
				Game.key(Canvas.FIRE);
				return;
			}
	}

	/** Inviting a nearby player, who hears it in the chat log and joins; inviting one with a team is refused. */
	@Test
	public void inviteANearbyPlayerIntoMyTeam() throws Exception {
		String bName = unique("B");
		Object b = other(bName);
		playerMenu(bName);
		Game.tap("yqdw");
		Map<String, Object> me = me();
		Game.await("the invitation", () -> ((java.util.List<?>) roleOf(b).get("_invites")) != null
				&& ((java.util.List<?>) roleOf(b).get("_invites")).contains(me));
		assertEquals(1, ((java.util.List<?>) field(b, "pushes")).stream().filter(p -> ((byte[]) p)[1] == 15).count());
		as(b, 16, 3, o -> o.writeInt(Player.player.getId())); // the chat log's "jiteam" on the inviter's line
		assertEquals(2, team(me).size());
		Game.inWorld();
		String cName = unique("C");
		Object c = other(cName);
		as(c, 16, 3, o -> o.writeInt(id(b))); // C joins B's team
		playerMenu(cName);
		Game.tap("yqdw");
		awaitAlert(cName + " đã có đội");
		Game.inWorld();
	}

	/** Another player's invitation is a line of the chat log; joining from its speaker's menu puts me in their team. */
	@Test
	public void invitationHeardInTheChatLog() throws Exception {
		Object b = other(unique("B"));
		as(b, 16, 4, o -> o.writeInt(Player.player.getId()));
		MailChatTest.speakerMenu("prvte", "mời bạn vào đội");
		Game.tap("jiteam");
		Game.await("me in B's team", () -> team(roleOf(b)).contains(me()));
		Game.inWorld();
	}

	/** Opens an entry of the map's function menu. */
	static void menu(String entry) throws Exception {
		Game.act("oprt");
		Widget w = Game.widget(entry);
		if (w.getDisplayY() + w.getHeight() <= UI.getCanvas().getHeight()) {
			Game.tap(entry);
			return;
		}
		Game.act("close"); // below the screen's edge (the menu does not scroll): the entry's own action
		Game.act(ENTRIES.get(entry));
	}

	static final Map<String, String> ENTRIES = new java.util.HashMap<String, String>();
	static {
		for (String[] e : new String[][] { { "opteam", "go(team)" }, { "opfrdy", "go(frdy)" }, { "opstal", "go(stal)" }, { "opgang", "go(gang)" },
				{ "opsqga", "go(sqga)" }, { "opcrga", "go(crga)" }, { "opmarit", "go(marit)" }, { "opcrarena", "go(crarena)" } })
			ENTRIES.put(e[0], e[1]);
	}

	static int rows(String list) {
		int n = 0;
		for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next)
			n++;
		return n;
	}

	/** My team lists its members, the leader first; kicking one empties it; another team is found and joined (its leader out of my sight), where I am offered no kick, step away and come back. */
	@Test
	public void manageMyTeam() throws Exception {
		final Map<String, Object> me = me();
		String bName = unique("B"), cName = unique("C");
		Object b = other(bName), c = other(cName);
		as(b, 16, 3, o -> o.writeInt(Player.player.getId()));
		menu("opteam");
		Game.awaitScreen("team");
		fireRow("mytmlt", bName);
		assertTrue(rowOf("mytmlt", me.get("name") + "[Đội trưởng]") != null);
		Game.tap("kicktm");
		Game.await("B out of the team", () -> team(me).size() == 1);
		Game.await("the emptied list", () -> rows("mytmlt") == 0);
		assertEquals(null, UI.getDesktopWidget("mytmmn")); // the choice closed the member's menu
		Game.act("chgtm");
		Game.tap("fdtm");
		fireRow("fdtmlt", cName);
		Game.tap("jnteam");
		Game.await("me in C's team", () -> team(roleOf(c)).contains(me));
		assertEquals(null, UI.getDesktopWidget("fdtmmn"));
		roleOf(c).put("_map", me.get("_map")); // C on my map, out of my sight: its team, mine, walks after it all the same
		roleOf(c).put("_x", (((Number) me.get("_x")).intValue() + 14) % 28);
		roleOf(c).put("_y", me.get("_y"));
		Game.await("me following C on the map", () -> !Player.player.isLeader());
		Game.act("close");
		Game.act("chgtm");
		Game.act("go(team)");
		fireRow("mytmlt", cName + "[Đội trưởng]");
		assertFalse(Game.widget("kicktm").isVisible());
		Game.act("close");
		fireRow("mytmlt", (String) me.get("name"));
		Game.tap("awaytm");
		Game.act("close");
		Game.await("me away", () -> Player.player.isAway());
		fireRow("mytmlt", me.get("name") + "[Tạm thoát]");
		Game.tap("retntm");
		Game.await("me back", () -> me.get("_away") == null && !Player.player.isAway());
		Game.act("close");
		Game.act("leavtm");
		Game.await("me out of C's team", () -> team(roleOf(c)).size() == 1);
		Game.inWorld();
	}

	/** A map update that meets a player for the first time, before its data has come, reads the rest of the update: the player out of sight after it is listed too. */
	@Test
	public void aPlayerMetForTheFirstTimeLeavesTheMapUpdateWhole() throws Exception {
		Map<String, Object> me = me();
		Object newcomer = other(unique("N")), far = other(unique("F"));
		roleOf(newcomer).put("_x", me.get("_x")); // at my place
		roleOf(newcomer).put("_y", me.get("_y"));
		roleOf(far).put("_x", (((Number) me.get("_x")).intValue() + 14) % 28); // out of my sight
		int[] sight = RiskScene.risk.getBoard().getScreenTileBounds();
		DataInputStream reply = as(mine(), 3, 3, o -> o.write(new byte[] { (byte) sight[0], (byte) sight[1], (byte) (sight[0] + sight[2]), (byte) (sight[1] + sight[3]), 0 }));
		byte[] body = new byte[reply.available()];
		reply.readFully(body);
		Method record = standin.GameServer.class.getDeclaredMethod("record", int.class, int.class, int.class, int.class, int.class, int.class, byte[].class);
		record.setAccessible(true);
		java.lang.reflect.Constructor<com.ea.io.net.Protocol> read = com.ea.io.net.Protocol.class.getDeclaredConstructor(DataInputStream.class);
		read.setAccessible(true);
		com.ea.io.net.Protocol update = read.newInstance(new DataInputStream(new ByteArrayInputStream((byte[]) record.invoke(null, 0, 3, 3, 0, 0, 0, body))));
		java.util.Set<Integer> near = new java.util.HashSet<Integer>();
		Game.onWorker(() -> {
			try {
				((java.util.Hashtable<?, ?>) field(RiskScene.risk, "playerCache")).remove(id(newcomer)); // met for the first time
				com.ea.product.frame.RiskFrame.instance.procSucc(update);
				for (Object p : (java.util.Vector<?>) field(com.ea.product.frame.RiskFrame.instance, "nearPlayer"))
					near.add(((Player) p).getId());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(near.toString(), near.contains(id(newcomer)) && near.contains(id(far)));
	}

	/** The leader picks a formation from the team screen by keys, passing the next row on the way to "Chọn"; its name shows there and the stand-in keeps it. */
	@Test
	public void chooseTheFormation() throws Exception {
		as(other(unique("B")), 16, 3, o -> o.writeInt(Player.player.getId()));
		menu("opteam");
		Game.awaitScreen("team");
		Game.tap("chsezf");
		choose("mlst", m -> "zfty".equals(((com.ea.product.module.Module) m).getString("tag")));
		while (!Game.widget("setzf").isFocused())
			Game.key(Canvas.DOWN);
		Game.key(Canvas.FIRE);
		Game.await("the formation kept", () -> "zfty".equals(me().get("_zf")));
		Game.act("close");
		assertEquals("Thiên Dực trận", ((Label) Game.widget("zfnam")).getText());
		Game.inWorld();
	}

	/** The stand-in's session of the client. */
	static Object mine() throws Exception {
		for (Object s : ((Map<?, ?>) field(Game.server, "sessions")).values())
			if (field(s, "role") == me())
				return s;
		throw new AssertionError("no session of the client");
	}

	static java.util.List<Map<String, Object>> list(Map<String, Object> r, String key) {
		Object l = r.get(key);
		return l == null ? new java.util.ArrayList<Map<String, Object>>() : (java.util.List<Map<String, Object>>) l;
	}

	/** The friend list shows a friend online, the blacklist tab the blocked player. */
	@Test
	public void friendListAndBlacklist() throws Exception {
		final String bName = unique("B"), cName = unique("C");
		other(bName);
		setField(other(cName), "seen", 0L); // C is offline
		as(mine(), 16, 12, o -> o.writeUTF(bName));
		as(mine(), 16, 12, o -> o.writeUTF(cName));
		as(mine(), 16, 13, o -> o.writeUTF(cName));
		as(mine(), 16, 12, o -> o.writeUTF(cName));
		menu("opfrdy");
		Game.awaitScreen("frdy");
		Game.await("B in the friend list", () -> rowOf("hylt", bName) != null);
		assertEquals("C, added again, left the blacklist", null, rowOf("hylt", cName));
		assertEquals("1", ((Label) rowOf("hylt", bName).getWidget("mid")).getText());
		as(mine(), 16, 13, o -> o.writeUTF(bName));
		Game.act("chag");
		Game.await("B in the blacklist", () -> rowOf("helt", bName) != null);
		Game.inWorld();
	}

	/** Adding a friend by name through the phone's text box; an unknown name and a friend already made are refused. */
	@Test
	public void addAFriendByName() throws Exception {
		final String bName = unique("B");
		other(bName);
		menu("opfrdy");
		Game.awaitScreen("frdy");
		Game.tap("addfr");
		Game.typeInTextBox("X" + bName.substring(1));
		awaitAlert("Không tìm thấy người chơi X" + bName.substring(1));
		Game.act("close");
		Game.tap("addfr");
		Game.typeInTextBox(bName);
		Game.await("B a friend", () -> list(me(), "_friends").contains(roleNamed(bName)));
		Game.act("sthyou");
		Game.await("B in the friend list", () -> rowOf("hylt", bName) != null);
		Game.tap("addfr");
		Game.typeInTextBox(bName);
		awaitAlert(bName + " đã là bạn bè");
		Game.inWorld();
	}

	/** Removing a friend from the friend's menu takes the row and the stand-in's link away. */
	@Test
	public void removeAFriend() throws Exception {
		final String bName = unique("B");
		other(bName);
		as(mine(), 16, 12, o -> o.writeUTF(bName));
		menu("opfrdy");
		Game.awaitScreen("frdy");
		fireRow("hylt", bName);
		Game.tap("item2");
		Game.await("B no friend", () -> list(me(), "_friends").isEmpty() || !list(me(), "_friends").contains(roleNamed(bName)));
		Game.await("B's row gone", () -> rowOf("hylt", bName) == null);
		Game.inWorld();
	}

	/** A nearby player's menu makes them a friend, shows their message (in their profile); asking to join their team joins it. */
	@Test
	public void interactWithANearbyPlayer() throws Exception {
		final String bName = unique("B");
		Object b = other(bName);
		playerMenu(bName);
		Game.tap("riskadd");
		Game.await("B a friend", () -> list(me(), "_friends").contains(roleOf(b)));
		assertEquals(null, UI.getDesktopWidget("acmn")); // no second choice on the player it let go
		Game.inWorld();
		roleOf(b).put("_sign", "Lời nhắn của B");
		playerMenu(bName);
		Game.tap("riskps");
		Game.tap("ckmsg");
		Game.await("B's message in B's profile", () -> UI.getDesktopWidget("ckzp") != null
				&& "Lời nhắn của B".equals(((com.ea.engine.ui.widget.TextArea) Game.widget("sdes")).getText()));
		assertEquals("ckzp", UI.getTopPopupBox().name); // the message popup (ckmes) closed on its choice
		Game.inWorld();
		playerMenu(bName);
		Game.tap("jrdw");
		Game.await("me in B's team", () -> team(roleOf(b)).contains(me()));
		Game.inWorld();
	}

	/** The NPC takes no apprentice without a team, then my team's member; the master list lists a higher-grade role, the apprentices to find none with a master; my apprentice list expels one. */
	@Test
	public void masterAndApprentice() throws Exception {
		final String bName = unique("B"), cName = unique("C"), dName = unique("D");
		roleOf(other(bName)).put("grade", 90);
		Object cs = other(cName);
		Map<String, Object> c = roleOf(cs);
		list(me(), "_apprentices").clear();
		npcMenu("Nhận đồ đệ");
		awaitAlert("Hãy lập đội với người muốn làm đồ đệ");
		Game.inWorld();
		as(cs, 16, 3, o -> o.writeInt(Player.player.getId()));
		npcMenu("Nhận đồ đệ");
		Game.await("C my apprentice", () -> c.get("_master") == me() && list(me(), "_apprentices").contains(c));
		Game.inWorld();
		npcMenu("Tìm sư phụ");
		Game.awaitScreen("bsst");
		assertEquals("Tìm sư phụ", ((com.ea.engine.ui.widget.Text) Game.widget("title")).getText());
		Game.await("B among the masters", () -> rowOf("list", bName) != null);
		assertEquals(null, rowOf("list", cName));
		Game.inWorld();
		Map<String, Object> d = roleOf(other(dName));
		Object grade = me().get("grade");
		for (Map<String, Object> r : java.util.Arrays.asList(me(), c, d))
			r.put("grade", 0); // the only roles of no higher grade than mine
		npcMenu("Tìm đồ đệ");
		Game.awaitScreen("bsst");
		Game.await("D among the apprentices to find", () -> rowOf("list", dName) != null);
		assertEquals(null, rowOf("list", cName)); // C has a master
		me().put("grade", grade);
		Game.inWorld();
		npcMenu("Đồ đệ của tôi");
		Game.awaitScreen("bsst");
		fireRow("list", cName);
		Game.tap("item6");
		Game.await("C expelled", () -> c.get("_master") == null && list(me(), "_apprentices").isEmpty());
		Game.await("C's row gone", () -> rowOf("list", cName) == null);
		assertEquals(null, UI.getDesktopWidget("stmu"));
		Game.inWorld();
	}

	/** Carries the player (and the given second roles) to a map, as the stand-in's map entry does (3,-1 MAP_CARRY...). */
	static void carry(String map, Object... roles) throws Exception {
		Map<String, Object> m = null;
		for (Object o : (java.util.List<?>) field(Game.server, "maps"))
			if (map.equals(((Map<?, ?>) o).get("name")))
				m = (Map<String, Object>) o;
		for (Object r : roles)
			roleOf(r).put("_map", m);
		me().put("_map", m);
		Method enter = standin.GameServer.class.getDeclaredMethod("enterMap");
		enter.setAccessible(true);
		synchronized (Game.server) {
			setField(Game.server, "cur", mine());
			enter.invoke(Game.server);
			setField(Game.server, "cur", null);
		}
		Game.await("the map " + map, () -> RiskScene.risk != null && map.equals(RiskScene.risk.getName()));
		Thread.sleep(3000);
	}

	static String name(Object itemz) {
		return ((com.ea.product.module.Itemz) itemz).isNull() ? "" : ((com.ea.product.module.Itemz) itemz).getItemName();
	}

	/** The count of the named item in a role's bag at the stand-in. */
	static int bagCount(Map<String, Object> r, String item) {
		int n = 0;
		for (Map<String, Object>[] page : (Map<String, Object>[][]) r.get("_bag"))
			for (Map<String, Object> slot : page)
				if (slot != null && item.equals(((Map<?, ?>) slot.get("item")).get("name")))
					n += ((Number) slot.get("num")).intValue();
		return n;
	}

	/** On the stall screen: a bag item put on the stall at a price, then the stall opened. */
	static void openStall(String item, int price) throws Exception {
		menu("opstal");
		Game.awaitScreen("stal");
		Game.tap("ipitm");
		choose("pali", i -> item.equals(name(i)));
		Game.tap("fr");
		Game.widget("iptnum");
		String stack = ((Text) Game.widget("mcnum")).getText();
		Game.type("mcnum", "9"); // more than the stack: the field holds the stack
		assertEquals(stack, ((Text) Game.widget("mcnum")).getText());
		Game.type("mcdj", "" + price);
		Game.tap("sell");
		Game.await("the item on the stall", () -> find("wplist", i -> item.equals(name(i))) != null);
		assertEquals(null, UI.getTopPopupBox()); // the number, the item's menu and the bag closed
		Game.tap("ctan");
		Game.awaitScreen("risk");
	}

	/** The stall is refused on a map without stalls; on the market map an empty stall is refused, a bag item goes on sale, and closing brings it back. */
	@Test
	public void openAndCloseMyStall() throws Exception {
		menu("opstal");
		awaitAlert("Bản đồ nay không cho phép bày bán");
		Game.inWorld();
		carry("map2");
		try {
			int potions = bagCount(me(), "Bình máu");
			menu("opstal");
			Game.awaitScreen("stal");
			Game.tap("ctan");
			awaitAlert("Hãy cho vào vật phẩm hoặc thú nuô");
			Game.inWorld();
			openStall("Bình máu", 20);
			assertEquals(me().get("name") + "sạp hàng", me().get("stanm"));
			assertEquals(0, bagCount(me(), "Bình máu"));
			assertTrue(Player.player.isStall());
			menu("opstal");
			Game.awaitScreen("stal");
			Game.await("the item on sale", () -> find("wplist", i -> "Bình máu".equals(name(i))) != null);
			Game.tap("stan");
			Game.awaitScreen("risk");
			Game.await("the potions back", () -> bagCount(me(), "Bình máu") == potions);
			assertEquals("", me().get("stanm"));
		} finally {
			Game.inWorld();
			carry("map1");
		}
	}

	/** Enters n in the number popup (inpt) and confirms it: OK closes it. */
	static void input(int n) throws Exception {
		Game.await("the number popup", () -> UI.getTopPopupBox() != null && "inpt".equals(UI.getTopPopupBox().name));
		com.ea.engine.ui.widget.PopupBox inpt = UI.getTopPopupBox();
		((com.ea.engine.ui.widget.TextField) inpt.getWidget("txt")).setText("" + n);
		Game.tap(inpt.getWidget("lfok"));
		Game.await("the number popup closed", () -> !inpt.isInWidgetTree());
	}

	/** A second role's stall of n of its potions at a price, opened through the stand-in. */
	static void stallOf(Object b, final String stall, final int n, final int price) throws Exception {
		Map<String, Object>[][] bag = (Map<String, Object>[][]) roleOf(b).get("_bag");
		for (int i = 0; i < bag[0].length; i++) {
			final Map<String, Object> slot = bag[0][i];
			if (slot != null && "Bình máu".equals(((Map<?, ?>) slot.get("item")).get("name"))) {
				as(b, 16, 36, o -> {
					o.writeUTF(stall);
					o.writeShort(1);
					o.writeByte(0);
					o.writeShort(((Number) slot.get("index")).intValue());
					o.writeUTF("prop");
					o.writeInt(((Number) ((Map<?, ?>) slot.get("item")).get("id")).intValue());
					o.writeShort(n);
					o.writeInt(price);
				});
				return;
			}
		}
		throw new AssertionError("no potions");
	}

	/** Another player's stall, opened while both are on the map, seen in the nearby list by its name, sells a potion: money and the item change hands; too little money is refused. */
	@Test
	public void buyFromAnotherPlayersStall() throws Exception {
		final String bName = unique("B"), stall = unique("S");
		final Object b = other(bName);
		carry("map2", b);
		try {
			final Map<String, Object> me = me(), seller = roleOf(b);
			int silver = ((Number) me.get("slver")).intValue(), potions = bagCount(me, "Bình máu"), theirs = ((Number) seller.get("slver")).intValue();
			playerMenu(bName);
			while (UI.getTopPopupBox() != null)
				Game.act("close");
			as(mine(), 16, 3, o -> o.writeInt(id(b))); // in B's team: a team mate sees the stall too
			stallOf(b, stall, 2, 30);
			playerMenu(stall);
			Game.tap("looktanwei");
			Game.awaitScreen("vwbt");
			assertEquals(stall, ((com.ea.engine.ui.widget.Text) Game.widget("name2")).getText());
			choose("imlist", i -> "Bình máu".equals(name(i)));
			assertEquals("2", ((Label) find("imlist", i -> "Bình máu".equals(name(i))).getWidget("num1")).getText()); // its icon's count
			Game.tap("buy");
			input(1);
			Game.await("the potion bought", () -> bagCount(me, "Bình máu") == potions + 1);
			assertEquals(silver - 30, ((Number) me.get("slver")).intValue());
			assertEquals(theirs + 30, ((Number) seller.get("slver")).intValue());
			Game.await("the stall shows one left", () -> find("imlist", i -> "Bình máu".equals(name(i))
					&& ((com.ea.product.module.Itemz) i).getNumber() == 1) != null);
			while (UI.getTopPopupBox() != null)
				Game.act("close");
			me.put("slver", 10);
			choose("imlist", i -> "Bình máu".equals(name(i)));
			Game.tap("buy");
			input(1);
			awaitAlert("Không đủ bạc");
		} finally {
			Game.inWorld();
			carry("map1", b);
		}
	}

	/** A pet chosen on the stall screen goes on the stall at a price (it threw as a fee item's pet), and another player buys it;
	 * an item put on after a pet's details shows its count, an unsold pet is back in my pets when the stall closes. */
	@Test
	public void sellAPetOnMyStall() throws Exception {
		final Object b = other(unique("B"));
		carry("map2", b);
		try {
			final int id = PetTest.pet("Tiểu Thỏ").getId(), unsold = PetTest.pet("Tiểu Hạc").getId(), silver = ((Number) me().get("slver")).intValue();
			menu("opstal");
			Game.awaitScreen("stal");
			Game.tap("ippet");
			choose("ptlt", p -> ((com.ea.product.world.Ghost) p).getId() == unsold);
			Game.tap("bdesc");
			Game.awaitScreen("ptif");
			Game.tap("talb");
			Game.awaitScreen("stal");
			choose("ptlt", p -> ((com.ea.product.world.Ghost) p).getId() == unsold);
			Game.tap("fr");
			input(40);
			choose("ptlt", p -> ((com.ea.product.world.Ghost) p).getId() == id);
			Game.tap("fr");
			input(30);
			Game.await("the pet on the stall", () -> find("ptlist", p -> ((com.ea.product.world.Ghost) p).getId() == id) != null);
			assertEquals("30", ((Label) find("ptlist", p -> ((com.ea.product.world.Ghost) p).getId() == id).getWidget("price")).getText()); // its row's price column
			Game.act("close");
			Game.tap("ipitm");
			choose("pali", i -> "Quặng đồng".equals(name(i)));
			Game.tap("fr");
			String stack = ((Text) Game.widget("mcnum")).getText();
			Game.type("mcdj", "20");
			Game.tap("sell");
			Game.await("the count in the item's cell", () -> find("wplist", i -> "Quặng đồng".equals(name(i))) != null
					&& stack.equals(((Label) find("wplist", i -> "Quặng đồng".equals(name(i))).getWidget("num1")).getText()));
			Game.tap("ctan");
			Game.awaitScreen("risk");
			Game.await("the pet gone from my pets", () -> PetTest.pet("Tiểu Thỏ") == null);
			as(b, 16, 38, o -> {
				o.writeInt(Player.player.getId());
				o.writeLong(((Number) me().get("_stallTime")).longValue());
				o.writeByte(-1);
				o.writeInt(id);
				o.writeShort(1);
			});
			assertEquals(roleOf(b), ((Map<?, ?>) PetTest.held("pets").get(Integer.valueOf(id))).get("_owner"));
			assertEquals(silver + 30, ((Number) me().get("slver")).intValue());
			menu("opstal");
			Game.awaitScreen("stal");
			Game.tap("stan");
			Game.awaitScreen("risk");
			Game.await("the unsold pet back in my pets", () -> PetTest.pet("Tiểu Hạc") != null);
		} finally {
			Game.inWorld();
			carry("map1", b);
		}
	}

	/** What another player bought from my stall shows in today's record; its page menu closes on a choice and opens again with the new page's buttons. */
	@Test
	public void todaysStallRecord() throws Exception {
		final String bName = unique("B");
		final Object b = other(bName);
		carry("map2", b);
		try {
			openStall("Bình máu", 20);
			final Map<String, Object> me = me();
			as(b, 16, 38, o -> {
				o.writeInt(Player.player.getId());
				o.writeLong(((Number) me.get("_stallTime")).longValue());
				o.writeByte(0);
				o.writeShort(2);
			});
			menu("opstal");
			Game.awaitScreen("stal");
			Game.tap("todayrd");
			Game.awaitScreen("tdjy");
			Game.await("the sale", () -> rowOf("tdrdlist", "Bình máu - " + bName) != null);
			assertEquals("2", ((Label) rowOf("tdrdlist", "Bình máu - " + bName).getWidget("mid")).getText());
			assertEquals("40", ((Label) rowOf("tdrdlist", "Bình máu - " + bName).getWidget("right")).getText());
			java.util.List<Map<String, Object>> sales = list(me, "_sales");
			for (int i = 0; i < 6; i++) // more sales of the day than a page holds
				sales.add((Map<String, Object>) ((java.util.HashMap<String, Object>) sales.get(0)).clone());
			Game.act("!back");
			Game.awaitScreen("stal");
			Game.tap("todayrd");
			Game.await("two pages", () -> "1/2".equals(((Label) Game.widget("page")).getText()));
			Game.softKey(true);
			Game.tap("pgdw");
			Game.await("the next page", () -> "2/2".equals(((Label) Game.widget("page")).getText()));
			assertEquals(null, UI.getTopPopupBox());
			Game.softKey(true);
			Game.await("the page menu", () -> UI.getTopPopupBox() != null);
			assertFalse(Game.widget("pgdw").isVisible());
			assertTrue(Game.widget("pgup").isVisible());
			Game.act("close");
			Game.act("!back");
			Game.awaitScreen("stal");
			Game.tap("stan");
			Game.awaitScreen("risk");
		} finally {
			Game.inWorld();
			carry("map1", b);
		}
	}
}
