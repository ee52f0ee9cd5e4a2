package com.ea.product;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.module.Module;
import com.ea.product.world.Player;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Gangs and arena teams, between the client's role and second roles driven through the stand-in (SocialTest's helpers). */
public class GangTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/** The player starts each test on the map, in no gang and no arena team, with silver. */
	@Before
	public void onTheMap() throws Exception {
		Game.inWorld();
		Map<String, Object> me = SocialTest.me();
		me.put("_rand", 0);
		Player.player.setRand(0);
		for (String k : new String[] { "_gang", "_post", "_hall", "fana", "_arena" })
			me.remove(k);
		me.put("slver", 5000);
	}

	@After
	public void othersLeave() throws Exception {
		new SocialTest().othersLeave();
	}

	/** A fresh name of that length (names are typed into fields of a fixed size). */
	static String name(String prefix, int length) {
		String n = SocialTest.unique(prefix);
		return n.substring(0, 1) + n.substring(n.length() - length + 1);
	}

	static Map<String, Object> gang(Map<String, Object> r) {
		return (Map<String, Object>) r.get("_gang");
	}

	static String label(String name) {
		Widget w = Game.widget(name);
		return w instanceof Text ? ((Text) w).getText() : ((Label) w).getText();
	}

	/** The post (and hall) column of a member's row in the gang's member list. */
	static String right(String member) {
		return ((Label) SocialTest.rowOf("cylt", member).getWidget("right")).getText();
	}

	/** A gang the client's role leads, made through the stand-in. */
	static Map<String, Object> myGang(String name) throws Exception {
		SocialTest.as(SocialTest.mine(), 12, 1, o -> o.writeUTF(name));
		return gang(SocialTest.me());
	}

	static int id(Map<String, Object> r) {
		return ((Number) r.get("id")).intValue();
	}

	static void openGang() throws Exception {
		SocialTest.menu("opgang");
		Game.awaitScreen("gang");
	}

	/** Creating a gang: an empty name and too little silver are refused; then the role leads it. */
	@Test
	public void createAGang() throws Exception {
		String name = name("G", 5);
		SocialTest.menu("opcrga");
		Game.typeInTextBox("");
		SocialTest.awaitAlert("Hãy nhập tên bang");
		Game.act("close");
		SocialTest.me().put("slver", 10);
		SocialTest.menu("opcrga");
		Game.typeInTextBox(name);
		SocialTest.awaitAlert("Không đủ 1000 bạc");
		Game.act("close");
		SocialTest.me().put("slver", 5000);
		SocialTest.menu("opcrga");
		Game.typeInTextBox(name);
		Game.await("the gang", () -> gang(SocialTest.me()) != null);
		assertEquals(name, gang(SocialTest.me()).get("name"));
		assertEquals("boss", SocialTest.me().get("_post"));
		assertEquals(4000, ((Number) SocialTest.me().get("slver")).intValue());
		Game.inWorld();
	}

	/** The gang list shows another role's gang, found also by its number; applying puts a request in it; a second one is refused. */
	@Test
	public void findAndApplyToAGang() throws Exception {
		Object b = SocialTest.other(SocialTest.unique("B"));
		String name = name("G", 5);
		SocialTest.as(b, 12, 1, o -> o.writeUTF(name));
		Map<String, Object> theirs = gang(SocialTest.roleOf(b));
		SocialTest.menu("opsqga");
		Game.awaitScreen("sqga");
		SocialTest.fireRow("bplt", name);
		Game.tap("fdbp");
		Game.widget("srbp");
		Game.type("txt", "" + id(theirs));
		Game.tap("srchok");
		Game.await("the search's one row", () -> SocialTest.rows("bplt") == 1 && SocialTest.rowOf("bplt", name) != null);
		Game.act("close");
		Game.act("close");
		SocialTest.fireRow("bplt", name);
		Game.tap("sqjoy");
		Game.await("the gang's details", () -> name.equals(label("name")));
		Game.tap("sqjybp");
		Game.await("the request", () -> SocialTest.list(theirs, "_reqs").size() == 1);
		Game.act("close");
		assertEquals(null, UI.getDesktopWidget("sqjb")); // the choice closed the gang's menu
		SocialTest.fireRow("bplt", name);
		Game.tap("sqjoy");
		Game.tap("sqjybp");
		SocialTest.awaitAlert("Bạn đã xin vào bang này");
		Game.inWorld();
	}

	/** A gang number of three digits typed into the number popup. */
	@Test
	public void typeAThreeDigitGangNumber() throws Exception {
		SocialTest.menu("opsqga");
		Game.awaitScreen("sqga");
		Game.tap("findbp");
		Game.tap("bpbh");
		Game.typeNumber("160");
		Game.await("the number", () -> "160".equals(label("txt")));
		Game.inWorld();
	}

	/** Without a gang the gang screen says so; with one it shows the gang's record. */
	@Test
	public void openMyGang() throws Exception {
		SocialTest.menu("opgang");
		SocialTest.awaitAlert("Bạn chưa có bang");
		Game.inWorld();
		String name = name("G", 5);
		myGang(name);
		openGang();
		Game.await("the gang's name", () -> name.equals(label("name")));
		assertEquals(SocialTest.me().get("name"), label("boss"));
		assertEquals("1", label("num"));
		Game.inWorld();
	}

	/** Accepting a request makes a member, shown with a member's post, also once put in a hall; expelling takes them out; the leader cannot leave; disbanding ends the gang. */
	@Test
	public void manageMembersAndRequests() throws Exception {
		String bName = SocialTest.unique("B");
		Object b = SocialTest.other(bName);
		Map<String, Object> mine = myGang(name("G", 5));
		SocialTest.as(b, 12, 12, o -> o.writeInt(id(mine)));
		openGang();
		Game.tap("sq"); // the tab "Xin vào"
		SocialTest.fireRow("sqlt", bName);
		Game.tap("pzsq");
		Game.await("B a member", () -> gang(SocialTest.roleOf(b)) == mine);
		Game.await("the request's row gone", () -> SocialTest.rowOf("sqlt", bName) == null);
		Game.act("close");
		Game.tap("cy"); // the tab "Thành viên"
		Game.await("B's row shows a member's post", () -> SocialTest.rowOf("cylt", bName) != null && "Bang chúng".equals(right(bName)));
		SocialTest.fireRow("cylt", bName);
		Game.tap("it5");
		Game.tap("xwt");
		Game.await("B's row shows the hall with B's own post", () -> "Huyền Vũ đườngBang chúng".equals(right(bName)));
		NpcTest.closeAll();
		SocialTest.fireRow("cylt", bName);
		Game.tap("it3");
		Game.tap("igameinfo");
		Game.await("B's details", () -> UI.getDesktopWidget("qpif") != null && label("box").startsWith("Tên :" + bName));
		NpcTest.closeAll();
		SocialTest.fireRow("cylt", bName);
		Game.tap("it7");
		Game.await("B expelled", () -> gang(SocialTest.roleOf(b)) == null);
		Game.act("close");
		Game.tap("gb7");
		SocialTest.awaitAlert("Bang chủ không thể rời bang, hãy giải tán bang");
		Game.act("close");
		Game.tap("gb8");
		Game.await("the gang disbanded", () -> gang(SocialTest.me()) == null);
		Game.inWorld();
	}

	/** Inviting a nearby player into my gang: they hear it, and applying then joins at once. */
	@Test
	public void inviteIntoMyGang() throws Exception {
		String bName = SocialTest.unique("B");
		Object b = SocialTest.other(bName);
		Map<String, Object> mine = myGang(name("G", 5));
		SocialTest.playerMenu(bName);
		Game.tap("jngang");
		Game.await("the invitation", () -> SocialTest.list(SocialTest.roleOf(b), "_gangInvites").contains(mine));
		SocialTest.as(b, 12, 12, o -> o.writeInt(id(mine)));
		assertTrue(gang(SocialTest.roleOf(b)) == mine);
		Game.inWorld();
		SocialTest.playerMenu(bName);
		Game.tap("jngang");
		SocialTest.awaitAlert(bName + " đã có bang");
		Game.inWorld();
	}

	/** The motto typed on the gang screen is kept and shown; an empty one is refused. */
	@Test
	public void changeTheMotto() throws Exception {
		Map<String, Object> mine = myGang(name("G", 5));
		openGang();
		Game.tap("gb0");
		Game.typeInTextBox("");
		SocialTest.awaitAlert("Nội dung không được để trống");
		Game.act("close");
		Game.tap("gb0");
		Game.typeInTextBox("Đoàn kết");
		Game.await("the motto kept", () -> "Đoàn kết".equals(mine.get("objv")));
		Game.inWorld();
		openGang();
		Game.await("the motto shown", () -> "Đoàn kết".equals(label("objv")));
		Game.inWorld();
	}

	/** Entrusting a member with a run counts it and earns the member contribution; the runs list shows it and cancelling takes both back. */
	@Test
	public void gangTasks() throws Exception {
		String bName = SocialTest.unique("B");
		Object b = SocialTest.other(bName);
		Map<String, Object> mine = myGang(name("G", 5));
		SocialTest.as(b, 12, 12, o -> o.writeInt(id(mine)));
		SocialTest.as(SocialTest.mine(), 12, 14, o -> {
			o.writeInt(((Number) SocialTest.list(mine, "_reqs").get(0).get("id")).intValue());
			o.writeByte(1);
		});
		openGang();
		Game.tap("cy"); // "Uỷ thác" from the members tab, whose list the same reply fills
		Game.await("B's row", () -> SocialTest.rowOf("cylt", bName) != null);
		Game.tap("gb2");
		Game.awaitScreen("wptk");
		SocialTest.fireRow("cylt", bName);
		Game.tap("paos");
		Game.await("the run entrusted", () -> ((Number) mine.get("_ps")).intValue() == 1);
		Game.await("the menu closed", () -> UI.getTopPopupBox() == null);
		SocialTest.fireRow("cylt", bName); // opened again, it counts the run
		Game.await("the count shown", () -> ((com.ea.engine.ui.widget.ActionWidget) Game.widget("paos")).getText().contains("1/6"));
		assertEquals(50, ((Number) SocialTest.roleOf(b).get("_contrib")).intValue());
		Game.inWorld();
		openGang();
		Game.tap("gb3");
		Game.awaitScreen("wpfn");
		SocialTest.fireRow("pslt", bName);
		Game.tap("cxwptk");
		Game.await("the run cancelled", () -> ((Number) mine.get("_ps")).intValue() == 0);
		assertEquals(0, ((Number) SocialTest.roleOf(b).get("_contrib")).intValue());
		Game.inWorld();
	}

	/** A building chosen and upgraded takes the gang's money; another cannot be chosen meanwhile. */
	@Test
	public void upgradeABuilding() throws Exception {
		Map<String, Object> mine = myGang(name("G", 5));
		openGang();
		Game.tap("gb4");
		Game.awaitScreen("bpjs");
		Game.tap("chagbuild");
		SocialTest.choose("ptlt", m -> "bpck".equals(((Module) m).getString("tag")));
		assertEquals("Kho bang", label("name"));
		Game.tap("upgrade");
		Game.await("the building in progress", () -> "bpck".equals(mine.get("_cur")));
		assertEquals(4000, ((Number) mine.get("zj")).intValue());
		Game.awaitScreen("gang");
		Game.tap("gb4");
		Game.awaitScreen("bpjs");
		Game.tap("chagbuild");
		SocialTest.awaitAlert("Công trình đang xây dựng, không thể đổi");
		Game.inWorld();
	}

	/** The leader contest bid takes the gang's money; more than it has is held at what it has, refused once it has less. */
	@Test
	public void leaderContestBid() throws Exception {
		Map<String, Object> mine = myGang(name("G", 5));
		SocialTest.npcMenu("Tranh chức bang chủ");
		Game.await("the gang's money", () -> "5000".equals(label("bpzj")));
		Game.act("inpp"); // the amount's button (a tap here reaches the NPC menu still open below)
		SocialTest.input(9999); // more than the gang's money: the field holds that money
		assertEquals("5000", label("bmfi"));
		mine.put("zj", 4000); // the gang has spent some meanwhile
		Game.tap("bzbm");
		SocialTest.awaitAlert("Vốn bang không đủ");
		mine.put("zj", 5000);
		Game.act("close");
		Game.act("inpp");
		SocialTest.input(300);
		Game.tap("bzbm");
		Game.await("the bid", () -> Integer.valueOf(300).equals(mine.get("_bid")));
		assertEquals(4700, ((Number) mine.get("zj")).intValue());
		Game.inWorld();
	}

	/** An arena team is created by name; an empty name is refused. */
	@Test
	public void createAnArenaTeam() throws Exception {
		String name = name("A", 6);
		SocialTest.menu("opcrarena");
		Game.typeInTextBox("");
		SocialTest.awaitAlert("Hãy nhập tên chiến đội");
		Game.act("close");
		SocialTest.menu("opcrarena");
		Game.typeInTextBox(name);
		Game.await("the team", () -> SocialTest.me().get("_arena") != null);
		assertEquals(name, ((Map<?, ?>) SocialTest.me().get("_arena")).get("name"));
		Game.inWorld();
	}

	static Map<String, Object> myArena(String name) throws Exception {
		SocialTest.as(SocialTest.mine(), 17, 1, o -> o.writeUTF(name));
		return (Map<String, Object>) SocialTest.me().get("_arena");
	}

	/** My arena team lists a member who joined; the leader kicks them; leaving while leading others is refused. */
	@Test
	public void manageMyArenaTeam() throws Exception {
		String bName = SocialTest.unique("B"), cName = SocialTest.unique("C");
		Object b = SocialTest.other(bName), c = SocialTest.other(cName);
		String name = name("A", 6);
		Map<String, Object> team = myArena(name);
		SocialTest.as(b, 17, 3, o -> {
			o.writeUTF("");
			o.writeInt(Player.player.getId());
		});
		SocialTest.as(c, 17, 3, o -> {
			o.writeUTF("");
			o.writeInt(Player.player.getId());
		});
		SocialTest.menu("opmarit");
		Game.awaitScreen("marit");
		Game.await("the team's name", () -> name.equals(label("btname")));
		Thread.sleep(1500); // the joins' pushes (4361) refresh the list once more
		SocialTest.fireRow("mlist", bName);
		Game.tap("tteam");
		Game.await("B kicked", () -> SocialTest.roleOf(b).get("_arena") == null);
		Game.await("B's row gone", () -> SocialTest.rowOf("mlist", bName) == null);
		assertEquals(null, UI.getDesktopWidget("mamenu")); // the choice closed the menu
		SocialTest.fireRow("mlist", Player.player.getName()); // one's own row: every action hidden
		Game.widget("mamenu");
		Game.softKey(false);
		Game.await("the menu closed by its own key", () -> UI.getDesktopWidget("mamenu") == null);
		Game.tap("leave");
		SocialTest.awaitAlert("Đội trưởng hãy giao chức trước khi rời đội");
		assertEquals(2, SocialTest.list(team, "_members").size());
		Game.inWorld();
	}

	/** Two arena teams, the player's and a second role's. */
	static String twoArenaTeams() throws Exception {
		Object b = SocialTest.other(SocialTest.unique("B"));
		String mine = name("A", 6), theirs = name("T", 6);
		myArena(mine);
		SocialTest.as(b, 17, 1, o -> o.writeUTF(theirs));
		return mine;
	}

	/** The qualifying list from the NPC shows the teams and their scores. */
	@Test
	public void arenaQualifyingList() throws Exception {
		String mine = twoArenaTeams();
		SocialTest.npcMenu("Xếp hạng đấu trường");
		Game.awaitScreen("prli");
		Game.await("my team listed", () -> SocialTest.rowOf("list", mine) != null);
		assertEquals("0", ((Label) SocialTest.rowOf("list", mine).getWidget("right")).getText());
		Game.inWorld();
	}

	/** The match-ups from the NPC pair the teams; a match not started cannot be watched. */
	@Test
	public void arenaMatchUps() throws Exception {
		twoArenaTeams();
		SocialTest.npcMenu("Đối đầu đấu trường");
		Game.awaitScreen("agst");
		Game.await("a match-up", () -> SocialTest.rows("list") > 0);
		Game.key(javax.microedition.lcdui.Canvas.FIRE);
		SocialTest.awaitAlert("Trận đấu chưa bắt đầu");
		Game.inWorld();
	}
}
