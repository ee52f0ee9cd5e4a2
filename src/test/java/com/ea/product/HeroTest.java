package com.ea.product;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.world.Player;

import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The character, opened from the map's menu. The tests run in name order: the guide levels up before levelUp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		WorldTest.enterWorld();
	}

	/** No random encounters; each test starts on the map, whatever the one before left open. */
	@Before
	public void onTheMap() throws Exception {
		Player.player.setRand(0);
		Game.backToMap();
	}

	/** The map's menu -> the character sheet. */
	static void openSheet() throws Exception {
		Game.act("oprt");
		Game.tap("oprlif");
		Game.awaitScreen("rlif");
	}
	static String text(String name) {
		Widget w = Game.widget(name);
		return w instanceof ActionWidget ? ((ActionWidget) w).getText() : ((Label) w).getText();
	}

	static Widget row(String list, int i) {
		Widget w = ((List) Game.widget(list)).getFirstItemWidget();
		while (i-- > 0)
			w = w.next;
		return w;
	}

	static String rowText(String list, int i, String label) {
		return ((Label) row(list, i).getWidget(label)).getText();
	}

	static int rows(String list) {
		int n = 0;
		for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next)
			n++;
		return n;
	}

	static void tapRow(String list, int i) throws Exception {
		tapRow(row(list, i));
	}

	static void tapRow(Widget w) throws Exception {
		((ActionWidget) w).requestFocus();
		((ActionWidget) w).processActionEvent();
		Thread.sleep(300);
	}

	/** The title list; using a title marks it and the stand-in shows it under the name. */
	@Test
	public void useATitle() throws Exception {
		openSheet();
		Game.tap("chagch");
		Game.awaitScreen("usch");
		Game.await("the titles", () -> rows("list") == 6);
		assertEquals("1/2", text("page"));
		tapRow("list", 1);
		Game.tap("item4");
		Game.await("the title in use", () -> rowText("list", 1, "left").endsWith("(Đang sử dụng)"));
		assertEquals("Hiệp khách", WorldTest.role().get("usetl"));
		Game.backToMap();
	}

	/** The active effects; cancelling one removes it here and in the stand-in. */
	@Test
	public void cancelAnEffect() throws Exception {
		openSheet();
		Game.tap("lookxg");
		Game.awaitScreen("ckxg");
		assertEquals("Song bội kinh nghiệm", rowText("list", 0, "left"));
		assertEquals(2, rows("list"));
		tapRow("list", 0);
		Game.tap("loseeff");
		Game.await("the effect gone", () -> rows("list") == 1);
		assertEquals(null, UI.getDesktopWidget("xgmu"));
		assertEquals(1, ((java.util.List<?>) WorldTest.role().get("_effects")).size());
		Game.backToMap();
	}

	/** Reputation with each sect, the role's own sect highest. */
	@Test
	public void reputation() throws Exception {
		openSheet();
		Game.tap("looksw");
		Game.awaitScreen("cksw");
		Game.await("the sects", () -> rows("list") == 4);
		assertEquals("100", rowText("list", java.util.Arrays.asList("ty", "sn", "wj", "ym").indexOf(Player.player.getJob()), "right"));
		Game.backToMap();
	}

	/** My profile, edited and saved; an unchanged profile just closes. */
	@Test
	public void editMyProfile() throws Exception {
		openSheet();
		Game.tap("showminep");
		Game.widget("wdzp");
		Game.await("my profile", () -> "0".equals(text("smeili")));
		Game.type("sname", "Lan");
		Game.type("scity", "Huế");
		Game.tap("wdzpc");
		Game.await("the profile saved", () -> MainMIDlet.getDesktopWidget("wdzp") == null);
		Map<String, Object> r = WorldTest.role();
		assertEquals("Lan", r.get("_sname"));
		assertEquals("Huế", r.get("_scity"));
		Game.backToMap();
	}

	/** A chat channel switched off is saved to the stand-in. */
	@Test
	public void switchOffAChatChannel() throws Exception {
		Game.act("oprt");
		Game.tap("opsyse");
		Game.awaitScreen("syse");
		assertEquals(8, rows("libase"));
		String before = rowText("lichat", 0, "right");
		tapRow("lichat", 0);
		Game.await("the channel switched", () -> !before.equals(rowText("lichat", 0, "right")));
		Game.softKey(true);
		Game.await("the setting saved", () -> WorldTest.role().get("_set_chat") != null);
		assertEquals(before.startsWith("Mở"), !String.valueOf(WorldTest.role().get("_set_chat")).contains("world"));
		Game.backToMap();
	}

	/** Closed-door training with the default percentages, no patrol. Its answer, held past the 30 s limit, is reported as a timeout, as the first request's would be. */
	@Test
	public void startClosedDoorTraining() throws Exception {
		Game.act("oprt");
		Game.tap("opbgxl");
		Game.widget("bgxl");
		assertTrue(((ActionWidget) Game.widget("zdxg")).isSelected());
		Game.tap("zdxg");
		assertFalse(((ActionWidget) Game.widget("zdxg")).isSelected());
		@SuppressWarnings("unchecked")
		java.util.List<Object> features = (java.util.List<Object>) BattleTest.field(Game.server, "features");
		Class<?> feature = Class.forName("standin.GameServer$Feature");
		boolean[] held = { false };
		Object late = java.lang.reflect.Proxy.newProxyInstance(feature.getClassLoader(), new Class<?>[] { feature }, (proxy, method, args) -> {
			if (!held[0] && Integer.valueOf(535).equals(args[1])) {
				held[0] = true;
				Thread.sleep(31000);
			}
			return false;
		});
		features.add(0, late);
		Game.tap("setbgxl");
		Thread.sleep(30000);
		assertTrue(((Label) Game.widget("mesg")).getText().contains("Kết nối quá lâu"));
		Game.act("close");
		Game.await("the training set", () -> MainMIDlet.getDesktopWidget("bgxl") == null);
		features.removeIf(f -> f == late);
		int[] v = (int[]) WorldTest.role().get("_bgxl");
		assertEquals(80, v[0]);
		assertEquals(-1, v[5]);
		assertTrue(Player.player.isClose());
		Game.backToMap();
	}

	/** The online time. */
	@Test
	public void onlineTime() throws Exception {
		Game.act("oprt");
		Game.tap("opoltm");
		Game.await("the online time", () -> ((Label) Game.widget("mesg")).getText().contains("Thời gian online"));
		Game.backToMap();
	}

	/** The row of the list whose left label is that text. */
	static Widget rowOf(String list, String left) {
		for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next)
			if (left.equals(((Label) w.getWidget("left")).getText()))
				return w;
		return null;
	}

	/** Another player on the map (a second client's new role): their gear, their profile, and flowers given until there are none left. */
	@Test
	public void anotherPlayersGearAndFlowers() throws Exception {
		String other = "H" + System.currentTimeMillis() % 100000;
		SecondClient second = new SecondClient(Game.account("hero"), other);
		Map<String, Object> a = roleById(second.roleId);
		Game.await("the other player nearby", () -> {
			Game.act("inac");
			boolean near = rowOf("rllt", other) != null;
			if (!near)
				Game.act("close");
			return near;
		});
		tapRow(rowOf("rllt", other));
		Game.tap("gameinfo");
		Game.widget("ckzb");
		Game.await("their gear", () -> other.equals(((Label) Game.widget("name")).getText()));
		Thread.sleep(500); // the popup laid out
		Game.tap("bosom"); // the coat a new role wears
		Game.tap("lookequip");
		Game.await("their coat's details", () -> text("box").contains("Áo vải"));
		Game.act("close");
		assertEquals("the choice closed with the details: back to their gear", "ckzb", com.ea.engine.ui.UI.getTopPopupBox().name);
		Game.backToMap();
		Game.act("inac");
		tapRow(rowOf("rllt", other));
		Game.tap("roleinfo");
		Game.widget("ckzp");
		Game.await("their profile", () -> "0".equals(text("sxhs")));
		Game.tap("zsxh");
		Game.tap("xh9");
		Game.await("the flowers given", () -> Integer.valueOf(9).equals(a.get("_flowers")));
		assertEquals(9, a.get("_charm"));
		assertEquals(null, MainMIDlet.getDesktopWidget("xhmenu"));
		Game.tap("zsxh");
		Game.tap("xh1");
		Game.await("the refusal", () -> "Không đủ hoa".equals(((Label) Game.widget("mesg")).getText()));
		Game.backToMap();
	}

	/** The stand-in's record of a role. */
	static Map<String, Object> roleById(int id) throws Exception {
		java.lang.reflect.Field f = standin.GameServer.class.getDeclaredField("roles");
		f.setAccessible(true);
		return (Map<String, Object>) ((Map<?, ?>) f.get(Game.server)).get(Integer.valueOf(id));
	}

	static int roleInt(String key) throws Exception {
		return ((Number) WorldTest.role().get(key)).intValue();
	}

	/** The sheet shows the role's values as the stand-in holds them, and the level-up and points marks. */
	@Test
	public void characterSheet() throws Exception {
		openSheet();
		assertEquals(WorldTest.roleName, text("name"));
		assertEquals(String.valueOf(roleInt("grade")), text("grade"));
		for (String t : new String[] { "qiane", "strth", "agil", "wlgj", "maxhp", "sd" })
			assertEquals(t, String.valueOf(roleInt(t)), text(t));
		assertEquals(roleInt("exp") >= roleInt("mxexp"), Game.widget("rupd").isVisible());
		assertEquals(roleInt("qiane") > 0, Game.widget("radd").isVisible());
		Game.backToMap();
	}

	/** The role levels up while it has the experience (a new role has two levels' worth); then it is refused. */
	@Test
	public void levelUp() throws Exception {
		openSheet();
		int grade = roleInt("grade");
		assertTrue(Game.widget("rupd").isVisible());
		while (Game.widget("rupd").isVisible()) {
			int g = roleInt("grade");
			Game.tap("rupd");
			Game.await("the next grade", () -> String.valueOf(g + 1).equals(text("grade")));
		}
		assertTrue(roleInt("grade") > grade);
		assertEquals(String.valueOf(roleInt("qiane")), text("qiane"));
		Game.act("uplv");
		Game.await("the refusal", () -> "Chưa đủ kinh nghiệm để lên cấp".equals(((Label) Game.widget("mesg")).getText()));
		Game.backToMap();
	}

	/** Points added and taken back on the sheet, then confirmed; no taking below what is spent. */
	@Test
	public void distributePoints() throws Exception {
		openSheet();
		int q = roleInt("qiane"), strth = roleInt("strth"), sprit = roleInt("sprit");
		assertTrue(q >= 2);
		Game.tap("rladpw");
		Game.tap("rladpw");
		Game.tap("rlrdpw");
		Game.tap("rlrdst");
		assertEquals(String.valueOf(strth + 1), text("strth"));
		assertEquals(String.valueOf(sprit), text("sprit"));
		assertEquals(String.valueOf(q - 1), text("qiane"));
		Game.tap("rlconfpt");
		Game.await("the point spent", () -> roleInt("strth") == strth + 1);
		assertEquals(q - 1, roleInt("qiane"));
		Game.await("the sheet", () -> String.valueOf(roleInt("wlgj")).equals(text("wlgj")));
		Game.backToMap();
	}

	/** The novice guide from the map's menu: its steps open the sheet and level up (named to run before levelUp); the level up starts guide 7 by the stand-in's script. */
	@Test
	public void guideLevelsUpANewRole() throws Exception {
		int grade = roleInt("grade");
		Game.act("oprt");
		Game.tap("opguid");
		for (String step : new String[] { "gdmn1", "gdmn2", "gdmn3", "gdrlif" })
			Game.tap(step);
		Game.awaitScreen("rlif");
		Game.tap("gdupgrd");
		Game.await("the level up", () -> roleInt("grade") == grade + 1);
		Game.widget("gd72"); // guide 7's first step
		Game.backToMap();
	}

	/** Each step of the guide takes the place of the last, and "Bỏ qua" ends it. */
	@Test
	public void guideSkipLeavesIt() throws Exception {
		Game.act("oprt");
		Game.tap("opguid");
		Game.tap("gdmn1");
		Game.widget("gdmn2");
		Game.softKey(false);
		Game.await("the guide left", () -> com.ea.engine.ui.UI.getTopPopupBox() == null);
		assertFalse(com.ea.product.frame.GuideFrame.getInstance().guideProcess); // over: a finished task asks the way back again
	}

	/** Guide 3's last step learns the heart method its dialog offers, and the dialog goes with it. */
	@Test
	public void guideLearnsAHeartMethod() throws Exception {
		Game.act("go(guid3)");
		for (String step : new String[] { "gdxxjn", "gdmm1", "gdxxxf" })
			PetTest.tapInPopup(step);
		Game.await("level 1", () -> Integer.valueOf(1).equals(Player.player.xf_stru[0][1]));
		assertEquals(null, UI.getDesktopWidget("salert"));
	}
}
