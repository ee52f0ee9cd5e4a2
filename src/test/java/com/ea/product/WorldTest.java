package com.ea.product;

import com.ea.engine.model.M;
import com.ea.engine.model.PropertyModel;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.frame.RiskFrame;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The map, walking, portals and the map's menus. */
public class WorldTest {
	static String roleName;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		enterWorld();
	}

	/** No random encounters in these tests but the portal walk's (a battle would take the screen): the role's own rate 0, as an item sets it. */
	@Before
	public void noEncounters() throws Exception {
		role().put("_rand", 0);
		Player.player.setRand(0);
	}

	/** A new account with a new role, on the map. */
	static void enterWorld() throws Exception {
		StartTest.register(Game.account("world"), "pw");
		Game.tap("ar0");
		Game.awaitScreen("rllt");
		roleName = "W" + (System.currentTimeMillis() % 100000);
		Game.type("name", roleName);
		Game.tap("rme");
		Game.await("the new role", () -> "Vào".equals(((ActionWidget) Game.widget("rme")).getText()));
		Game.tap("rme");
		Game.awaitScreen("risk");
		settle();
	}

	/** A map just entered still loads its resources on the program's worker, which drops quick key presses meanwhile. */
	static void settle() throws Exception {
		Thread.sleep(3000);
	}

	/** The stand-in's record of this test's role. */
	static Map<String, Object> role() throws Exception {
		Field f = standin.GameServer.class.getDeclaredField("roles");
		f.setAccessible(true);
		for (Object r : ((Map<?, ?>) f.get(Game.server)).values())
			if (roleName.equals(((Map<?, ?>) r).get("name")))
				return (Map<String, Object>) r;
		throw new AssertionError("no role " + roleName);
	}

	static int roleInt(String key) throws Exception {
		return ((Number) role().get(key)).intValue();
	}

	static String mapName() throws Exception {
		return String.valueOf(((Map<?, ?>) role().get("_map")).get("name"));
	}

	/** A key walks the player (away from the NPC, which would stop it); the stand-in learns the new tile from the position sync. */
	@Test
	public void walkByKeys() throws Exception {
		int x = roleInt("_x"), y = roleInt("_y");
		Map<?, ?> npc = (Map<?, ?>) ((java.util.List<?>) ((Map<?, ?>) role().get("_map")).get("_npcs")).get(0);
		boolean down = y >= (Integer) npc.get("mapy");
		for (int i = 0; i < 10 && Player.player.getCharacter().getRow() == y; i++) // as a user presses again while the map loads
			Game.key(down ? Canvas.DOWN : Canvas.UP);
		Game.await("the synced position", () -> down ? roleInt("_y") > y : roleInt("_y") < y);
		assertEquals(x, roleInt("_x"));
	}

	/** Walking into the portal carries the player to the other map. */
	@Test
	public void portalChangesMap() throws Exception {
		walkThroughPortal();
	}

	/** By the on-screen arrows to the portal's row, then into the portal; the other map on screen. */
	static void walkThroughPortal() throws Exception {
		Map<?, ?> map = (Map<?, ?>) role().get("_map");
		String to = "map1".equals(map.get("name")) ? "map2" : "map1";
		int[] portal = (int[]) map.get("_portal");
		while (Player.player.getCharacter().getRow() != portal[1]) {
			int row = portal[1];
			Game.act(Player.player.getCharacter().getRow() < row ? "playdown" : "playup");
			Game.await("row " + row, () -> Player.player.getCharacter().getRow() == row);
			Game.act("playlose");
		}
		Game.act(portal[0] > Player.player.getCharacter().getCol() ? "playright" : "playleft");
		Game.await(to, () -> to.equals(mapName()));
		Game.act("playlose");
		Game.await("the new map on screen", () -> Game.screen("risk") && RiskScene.risk != null && to.equals(RiskScene.risk.getName()));
		settle();
	}

	/** The NPC list of this map, and the walk to the chosen NPC. */
	@Test
	public void walkToAnNpcFromTheList() throws Exception {
		Map<?, ?> npc = (Map<?, ?>) ((java.util.List<?>) ((Map<?, ?>) role().get("_map")).get("_npcs")).get(0);
		Game.softKey(true);
		Game.tap("opnpcl");
		Widget row = ((List) Game.widget("rllt")).getFirstItemWidget();
		assertEquals(npc.get("name"), ((Label) row.getWidget("left")).getText());
		assertEquals(npc.get("mapx") + "," + npc.get("mapy"), ((Label) row.getWidget("right")).getText());
		Game.key(Canvas.FIRE);
		Game.widget("fnwy");
		assertEquals(null, UI.getDesktopWidget("npcl")); // not left open over the walk
		Game.await("the walk to the NPC", () -> Math.abs(roleInt("_x") - (Integer) npc.get("mapx")) + Math.abs(roleInt("_y") - (Integer) npc.get("mapy")) == 1);
		closeAll();
	}

	/** The find-way window, shown by the reply thread, removed by the paint loop as it is shown: the map keeps the keys and taps. */
	@Test
	public void aWindowRemovedAsItIsShownLeavesTheMapItsInput() throws Exception {
		Game.backToMap();
		final com.ea.engine.ui.widget.Screen map = UI.getCurrentScreen();
		final Thread[] remover = new Thread[1];
		com.ea.engine.ui.widget.Window fnwy = new com.ea.engine.ui.widget.Window() {
			public com.ea.engine.ui.FocusManager getFocusManager() {
				if (remover[0] == null) { // linked, its callback not yet run: the other thread removes it now
					remover[0] = new Thread(this::remove);
					remover[0].start();
					try {
						remover[0].join(500);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				return super.getFocusManager();
			}
		};
		map.addPopup(fnwy);
		remover[0].join();
		assertEquals(null, fnwy.parent);
		assertEquals(map.getFocusManager(), map.getCurrentFocusManager());
	}

	/** On the world map, the other map's information, its NPC list, and the walk there through the portal. */
	@Test
	public void worldMapInfoAndRouteToAnotherMap() throws Exception {
		Map<?, ?> here = (Map<?, ?>) role().get("_map");
		String there = "map1".equals(here.get("name")) ? "map2" : "map1";
		Game.softKey(true);
		Game.tap("opwmap");
		Game.awaitScreen("wmap");
		Game.key("map2".equals(there) ? Canvas.RIGHT : Canvas.LEFT);
		assertEquals(there, RiskScene.risk.getCurrtElName());
		Game.key(Canvas.FIRE);
		Game.tap("mapm");
		Game.await("the map's information", () -> ((Label) Game.widget("mesg")).getText().startsWith(there + ":"));
		Game.act("close");
		assertEquals(null, UI.getDesktopWidget("mapm")); // the choice closed the menu
		Game.key(Canvas.FIRE);
		Game.tap("findw");
		Widget row = ((List) Game.widget("ptlt")).getFirstItemWidget();
		assertEquals("NPC " + there.substring(3), ((Label) row.getWidget("left")).getText());
		Game.key(Canvas.DOWN);
		Game.key(Canvas.FIRE);
		Game.awaitScreen("risk");
		Game.await(there, () -> there.equals(mapName()));
		Game.await("the walk to the NPC", () -> Math.abs(roleInt("_x") - 8) + Math.abs(roleInt("_y") - 6) == 1);
		closeAll();
		settle();
	}

	/** A flag set here, a flight to the other town, the flight back to the flag, and the flag pulled up. */
	@Test
	public void flagBookmarksSetFlyAndDelete() throws Exception {
		String here = mapName(), there = "map1".equals(here) ? "map2" : "map1";
		int x = Player.player.getCharacter().getCol(), y = Player.player.getCharacter().getRow();
		openFlags();
		Game.tap(((List) Game.widget("flro")).getFirstItemWidget());
		Game.tap("fset");
		Game.await("the flag", () -> flag(0) != null && here.equals(flag(0).get("name")) && x == ((Number) flag(0).get("x")).intValue());
		Game.softKey(true); // back to the towns: the flag's menu has closed
		Widget town = ((List) Game.widget("flct")).getFirstItemWidget();
		while (!there.equals(((Label) town.getWidget("left")).getText()))
			town = town.next;
		Game.tap(town);
		Game.tap("ftxt");
		Game.await("the flight to " + there, () -> Game.screen("risk") && RiskScene.risk != null && there.equals(RiskScene.risk.getName()));
		settle();
		openFlags();
		Game.tap(((List) Game.widget("flro")).getFirstItemWidget());
		Game.tap("ftxt");
		Game.await("the flight back to the flag", () -> Game.screen("risk") && RiskScene.risk != null && here.equals(RiskScene.risk.getName()));
		assertEquals(x + "," + y, Player.player.getCharacter().getCol() + "," + Player.player.getCharacter().getRow());
		settle();
		openFlags();
		Game.tap(((List) Game.widget("flro")).getFirstItemWidget());
		Game.tap("fdel");
		Game.await("the flag pulled up", () -> flag(0) == null);
		Game.softKey(false);
		Game.awaitScreen("risk");
		assertEquals(null, UI.getTopPopupBox()); // nor the function menu the flags were opened from
	}

	static void openFlags() throws Exception {
		Game.softKey(true);
		Game.tap("opflyg");
		Game.awaitScreen("flyg");
		Game.softKey(true); // the flags' tab
		Game.await("the flags' tab", () -> Game.widget("flro").isVisible());
	}

	static Map<?, ?> flag(int slot) throws Exception {
		Object[] flags = (Object[]) role().get("_flags");
		return flags == null ? null : (Map<?, ?>) flags[slot];
	}

	/** A potion used from the map's quick-use list leaves one less in the bag; the one-key restore at full HP is refused. */
	@Test
	public void quickUsePotionAndRestoreAtFullHp() throws Exception {
		Map<?, ?> potion = null;
		for (Object slot : ((Object[][]) role().get("_bag"))[0])
			if (slot != null && "Bình máu".equals(((Map<?, ?>) ((Map<?, ?>) slot).get("item")).get("name")))
				potion = (Map<?, ?>) slot;
		int count = ((Number) potion.get("num")).intValue();
		Game.softKey(true);
		Game.tap("opuspop");
		Widget row = ((List) Game.widget("ptlt")).getFirstItemWidget().next;
		assertEquals("Bình máu", ((Label) row.getWidget("left")).getText());
		assertEquals(String.valueOf(count), ((Label) row.getWidget("right")).getText());
		Game.tap(row);
		Map<?, ?> p = potion;
		Game.await("one potion less", () -> ((Number) p.get("num")).intValue() == count - 1);
		assertEquals(null, UI.getDesktopWidget("uspop")); // the choice closed the list
		Game.softKey(true);
		Game.tap("opuspop");
		Game.tap(((List) Game.widget("ptlt")).getFirstItemWidget());
		Game.await("the refusal", () -> "Khí huyết đã đầy".equals(((Label) Game.widget("mesg")).getText()));
		closeAll();
	}

	/** Mining is refused in the town (map1) and runs on map2: ore into the bag, proficiency up, until stopped. */
	@Test
	public void gatherOreWhereThereIsOre() throws Exception {
		((Map<String, Object>) ((Map<?, ?>) role().get("_life")).get("dk")).put("grade", 1); // learned at the NPC
		com.ea.product.module.Module dk = new com.ea.product.module.Module();
		dk.set("tag", "dk");
		dk.set("name", "Đào khoáng");
		dk.set("grade", 1);
		dk.set("msld", 100);
		Player.player.addProSkill(dk);
		for (int pass = 0; pass < 2; pass++) {
			Game.softKey(true);
			Game.tap("opskll");
			Game.awaitScreen("skll");
			Widget row = ((List) Game.widget("scil")).getFirstItemWidget();
			while (row.getDataProvider() != dk)
				row = row.next;
			Game.tap(row);
			Game.tap("ga");
			if ("map1".equals(mapName())) {
				Game.await("the refusal", () -> "Nơi này không thể đào khoáng".equals(((Label) Game.widget("mesg")).getText()));
				closeAll();
				walkThroughPortal();
				continue;
			}
			Game.widget("gath");
			Game.await("the ore", () -> ((Map<?, ?>) ((Map<?, ?>) role().get("_life")).get("dk")).get("sld") != null);
			Game.await("the proficiency shown", () -> dk.getInt("sld") >= 1);
			Game.tap("gathstop");
			Game.await("the stop", () -> UI.getDesktopWidget("gath") == null);
			closeAll();
			return;
		}
	}

	/** The HP/MP-bars toggle is kept in the user settings; the minimap shows the map's image and lists its NPCs, a tap on a point of its image walks there, and the corner one stays when it closes. */
	@Test
	public void hudToggleIsSavedAndMinimapListsNpcs() throws Exception {
		int before = RiskScene.isOpenHpMp;
		Game.softKey(true);
		Game.tap("opshrm");
		assertEquals(1 - before, RiskScene.isOpenHpMp);
		assertEquals(1 - before, ((PropertyModel) M.instance.getResourceFromRms("user.bprp", false)).getInt("uhmp", -1));
		closeAll();
		Game.softKey(false);
		Game.await("the map's minimap image", () -> minimap() != null && !minimap().isNull());
		Widget row = ((List) Game.widget("npcst")).getFirstItemWidget();
		Map<?, ?> npc = (Map<?, ?>) ((java.util.List<?>) ((Map<?, ?>) role().get("_map")).get("_npcs")).get(0);
		assertEquals(npc.get("name"), ((Label) row.getWidget("left")).getText());
		com.ea.engine.game._2d2.DBoard board = RiskScene.risk.getBoard();
		int w = minimap().getImage().getWidth(), h = minimap().getImage().getHeight();
		int col = Player.player.getCharacter().getCol() < board.col / 2 ? board.col * 3 / 4 : board.col / 4;
		int tileRow = Player.player.getCharacter().getRow() < board.row / 2 ? board.row * 3 / 4 : board.row / 4;
		Widget mrisk = Game.widget("mrisk"); // the image is centred in it; a tap on its point of a tile walks there
		Game.tap(mrisk.getDisplayX() + (mrisk.getWidth() - w) / 2 + (2 * col + 1) * w / (2 * board.col),
				mrisk.getDisplayY() + (mrisk.getHeight() - h) / 2 + (2 * tileRow + 1) * h / (2 * board.row));
		Game.await("the walk to the tapped point", () -> Player.player.getCharacter().getCol() == col && Player.player.getCharacter().getRow() == tileRow);
		Game.softKey(false);
		Game.await("the minimap to close", () -> UI.getDesktopWidget("bmap") == null);
		assertTrue("the corner minimap keeps its image", minimap() != null && !minimap().isNull());
	}

	static com.ea.engine.model.AModel minimap() throws Exception {
		return (com.ea.engine.model.AModel) BattleTest.field(RiskScene.risk, "mmapModel");
	}

	/** The left soft key opens the function menu with the map's entries; the right one closes it. */
	@Test
	public void functionMenu() throws Exception {
		Game.softKey(true);
		for (String entry : new String[] { "opnpcl", "opuspop", "opminico", "opwmap", "opflyg", "opshrm", "opsnrn" })
			assertTrue(entry, Game.widget(entry).isVisible());
		Game.softKey(false);
		Game.await("the menu to close", () -> UI.getTopPopupBox() == null);
	}

	/** The seven-star hall's button shows on the map and a tap opens it; its screen lists the days, today in progress, with its text; a tap on "Quay lại" goes back. */
	@Test
	public void sevenStarHallShowsTodaysProgress() throws Exception {
		Game.await("the seven-star hall's label", () -> Game.widget("sevshow").isVisible());
		int days = roleInt("_days");
		Game.tap("sevshow"); // a finger on the map's label (its key is 7)
		Game.awaitScreen("dljl");
		Widget row = ((List) Game.widget("dlist")).getFirstItemWidget();
		for (int d = 1; d < days; d++)
			row = row.next;
		assertEquals("Đang tiến hành", ((Label) row.getWidget("right")).getText());
		assertTrue(((Label) Game.widget("desc")).getText().startsWith("Đăng nhập ngày thứ " + days));
		Game.tap(NpcTest.find(UI.getCurrentScreen(), "Quay lại")); // the right soft key's label: a finger on it does what the key does
		Game.awaitScreen("risk");
	}

	/** The reward-reset countdown on the map counts the minutes to the stand-in's midnight. */
	@Test
	public void rewardResetCountdown() throws Exception {
		java.util.Calendar now = java.util.Calendar.getInstance();
		int minutes = 24 * 60 - now.get(java.util.Calendar.HOUR_OF_DAY) * 60 - now.get(java.util.Calendar.MINUTE);
		Game.await("the countdown", () -> RiskFrame.timeContW != null);
		assertTrue(RiskScene.timeCont + " of " + minutes, Math.abs(RiskScene.timeCont - minutes) <= 2);
		assertTrue(RiskFrame.timeContW.getText().startsWith("Tái thiết "));
	}

	/** Closes the popups over the map, and goes back to it. */
	static void closeAll() throws Exception {
		Thread.sleep(500);
		for (int i = 0; i < 10 && !(Game.screen("risk") && UI.getTopPopupBox() == null); i++)
			Game.act(UI.getTopPopupBox() != null ? "close" : "!back");
		Game.awaitScreen("risk");
	}
}
