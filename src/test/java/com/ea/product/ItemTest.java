package com.ea.product;

import com.ea.engine.core.EaCanvas;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.module.Itemz;
import com.ea.product.world.Player;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The bag, equipment, the NPC equipment services and the warehouse. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the tests in order: each starts from the bag the one before left
public class ItemTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		WorldTest.enterWorld();
	}

	/** The map's menu -> the bag, on page 1. */
	static void openBag() throws Exception {
		Game.act("oprt");
		Game.widget("bag");
		Thread.sleep(300); // laid out
		tap("bag");
		Game.awaitScreen("rlpg");
	}

	/** Closes the popups, leaves the service screen by its back button (it gives back the bag's staged copy), then to the map. */
	static void leave(String back) throws Exception {
		closePopups();
		Game.act(back);
		Game.backToMap();
	}
	/** The rows the list pali shows. */
	static java.util.List<Itemz> rows() {
		java.util.List<Itemz> l = new java.util.ArrayList<Itemz>();
		for (Widget w = ((List) Game.widget("pali")).getFirstItemWidget(); w != null; w = w.next)
			if (w.isItem())
				l.add((Itemz) w.getDataProvider());
		return l;
	}

	/** The slot of bag page 0 that holds the item of that name. */
	static int slotOf(String name) {
		int i = slotOr(name);
		if (i < 0)
			throw new AssertionError("no " + name + " in the bag");
		return i;
	}

	static int slotOr(String name) {
		for (int i = 0; i < 25; i++) {
			Itemz z = Player.player.getPackage(0).getItemzByIndex(i);
			if (!z.isNull() && name.equals(z.getItemName()))
				return i;
		}
		return -1;
	}

	/** Opens the bag and the menu of the item of that name. */
	static void itemMenu(String name) throws Exception {
		openBag();
		tapSlot(0, slotOf(name));
		Game.widget("rpme");
	}

	static String text(String name) {
		Widget w = Game.widget(name);
		return w instanceof Label ? ((Label) w).getText() : w instanceof com.ea.engine.ui.widget.TextArea
				? ((com.ea.engine.ui.widget.TextArea) w).getText() : ((com.ea.engine.ui.widget.ActionWidget) w).getText();
	}

	/** Taps the row of the list pali that shows slot i of bag page. */
	static void tapSlot(int page, int i) throws Exception {
		Itemz z = Player.player.getPackage(page).getItemzByIndex(i);
		tapWidget(((List) Game.widget("pali")).getItemWidget(z));
	}

	static void tap(String name) throws Exception {
		tapWidget(Game.widget(name));
	}

	/** Taps the middle of the widget's part on the screen (the map's menu reaches past the phone's right edge). */
	static void tapWidget(Widget w) throws Exception {
		int x = Math.min(w.getDisplayX() + w.getWidth() / 2, (w.getDisplayX() + UI.getCanvas().getWidth()) / 2);
		int y = Math.min(w.getDisplayY() + w.getHeight() / 2, (w.getDisplayY() + UI.getCanvas().getHeight()) / 2);
		for (String m : new String[] { "pointerPressed", "pointerReleased" }) {
			Method pm = EaCanvas.class.getDeclaredMethod(m, int.class, int.class);
			pm.setAccessible(true);
			pm.invoke(UI.getCanvas(), x, y);
			Thread.sleep(150);
		}
	}

	/** Opens the NPC's service of that menu row: its screen. */
	static void service(String row, String screen) throws Exception {
		NpcTest.meetNpc();
		NpcTest.pick(row);
		Game.awaitScreen(screen);
	}

	/** A service's slot button (the bag popup), the item of that name in it, then the button of its menu. */
	static void place(String button, String name, String action) throws Exception {
		tap(button);
		Game.widget("ppbp");
		tapItem(name);
		tap(action);
	}

	/** Taps the row of pali that shows the item of that name. */
	static void tapItem(String name) throws Exception {
		Game.await(name + " listed", () -> rows().stream().anyMatch(z -> !z.isNull() && name.equals(z.getItemName())));
		Thread.sleep(300); // laid out
		tapWidget(((List) Game.widget("pali")).getItemWidget(rows().stream().filter(z -> !z.isNull() && name.equals(z.getItemName())).findFirst().get()));
	}

	static void closePopups() throws Exception {
		while (UI.getTopPopupBox() != null)
			Game.act("close");
	}

	/** The stand-in's record of the item of that name in the role's bag pages. */
	static Map<String, Object> serverItem(String name) throws Exception {
		for (Object[] page : (Object[][]) WorldTest.role().get("_bag"))
			for (Object s : page)
				if (s != null && name.equals(((Map<?, ?>) ((Map<?, ?>) s).get("item")).get("name")))
					return (Map<String, Object>) ((Map<?, ?>) s).get("item");
		throw new AssertionError("the stand-in has no " + name);
	}

	static int num(Map<String, Object> rec, String key) {
		Object v = rec.get(key);
		return v == null ? 0 : ((Number) v).intValue();
	}

	/** Types into the number input popup (inpt) and confirms. */
	static void typeInput(String text) throws Exception {
		((com.ea.engine.ui.widget.TextField) Game.widget("inpt").getWidget("txt")).setText(text);
	}

	static String gname() {
		return ((Label) Game.widget("gname")).getText();
	}

	/** A number the stand-in holds for the role, 0 when unset. */
	static int roleInt(String key) throws Exception {
		Object v = WorldTest.role().get(key);
		return v == null ? 0 : ((Number) v).intValue();
	}

	static Map<Integer, Map<String, Object>> serverPets() throws Exception {
		java.lang.reflect.Field f = standin.GameServer.class.getDeclaredField("pets");
		f.setAccessible(true);
		return (Map<Integer, Map<String, Object>>) f.get(Game.server);
	}

	/** The stand-in's slot i of bag page p, or null. */
	static Map<String, Object> serverSlot(int p, int i) throws Exception {
		return (Map<String, Object>) ((Object[][]) WorldTest.role().get("_bag"))[p][i];
	}

	/** The bag opens from the map's menu; a slot's menu and name, the worn coat's name; page 2 is empty, its tab named and marked as the chosen one. */
	@Test
	public void t01_openBagAndBrowse() throws Exception {
		openBag();
		assertEquals(25, rows().size());
		tapSlot(0, 0);
		Game.await("the sword's menu", () -> Game.widget("rpme").isVisible() && Game.widget("equ").isVisible());
		Game.act("close");
		((List) Game.widget("pali")).getItemWidget(Player.player.getPackage(0).getItemzByIndex(0)).requestFocus();
		Game.await("its name", () -> "Kiếm sắtx1".equals(gname()));
		Game.widget("bosom").requestFocus();
		Game.await("the worn coat's name", () -> "Áo vải".equals(gname()));
		Game.backToMap();
		openBag();
		tap("pag1");
		Game.await("page 2, empty", () -> rows().size() == 25 && rows().stream().allMatch(Itemz::isNull));
		assertEquals("the tab draws its name", "Trang 2", ((com.ea.engine.ui.widget.ActionWidget) Game.widget("pag1")).getLabel().getText());
		assertTrue("the chosen tab is marked, not the first", ((com.ea.engine.ui.widget.ActionWidget) Game.widget("pag1")).isSelected() && !((com.ea.engine.ui.widget.ActionWidget) Game.widget("pag0")).isSelected());
		Game.backToMap();
	}

	/** The item menu's details show the item's full description, its type and attributes by name. */
	@Test
	public void t02_inspect() throws Exception {
		itemMenu("Kiếm sắt");
		tap("mes");
		Game.widget("qpif");
		assertTrue(text("box").contains("Kiếm sắt"));
		assertTrue(text("box"), !text("box").contains("null"));
		Game.backToMap();
	}

	/** Comparing a helmet with what is worn (no helmet) shows the stand-in's comparison. */
	@Test
	public void t03_compare() throws Exception {
		itemMenu("Mũ vải");
		tap("com");
		Game.widget("salert");
		assertTrue(text("mesg"), text("mesg").startsWith("Mũ vải") && text("mesg").contains("Chưa mặc"));
		Game.backToMap();
	}

	/** Using a potion takes one from the stack, on screen and in the stand-in. */
	@Test
	public void t04_usePotion() throws Exception {
		itemMenu("Bình máu");
		int i = slotOf("Bình máu");
		tap("use");
		Game.await("4 potions", () -> Player.player.getPackage(0).getItemzByIndex(i).getNumber() == 4);
		assertEquals(4, serverSlot(0, i).get("num"));
		Game.backToMap();
	}

	/** Equipping the sword moves it from the bag to the worn hand slot. */
	@Test
	public void t05_equip() throws Exception {
		itemMenu("Kiếm sắt");
		int i = slotOf("Kiếm sắt");
		tap("equ");
		Game.await("the sword worn", () -> "Kiếm sắt".equals(Player.player.getWearEquip("hand").getName()));
		assertTrue(Player.player.getPackage(0).getItemzByIndex(i).isNull());
		assertNull(serverSlot(0, i));
		Game.backToMap();
	}

	/** Sorting fills the gap the sword left in the first slot. */
	@Test
	public void t06_sort() throws Exception {
		openBag();
		assertTrue(Player.player.getPackage(0).getItemzByIndex(0).isNull());
		tapSlot(0, 0);
		tap("arr");
		Game.await("the first slot filled", () -> !Player.player.getPackage(0).getItemzByIndex(0).isNull());
		assertEquals("Mũ vải", Player.player.getPackage(0).getItemzByIndex(0).getItemName());
		assertEquals(0, ((Map<?, ?>) serverSlot(0, 0)).get("index"));
		Game.backToMap();
	}

	/** Dropping one of a stack of two asks how many (at most two), confirms, and leaves one. */
	@Test
	public void t07_drop() throws Exception {
		itemMenu("Tẩy hoa thạch");
		int i = slotOf("Tẩy hoa thạch");
		tap("dis");
		typeInput("9"); // more than the stack: the field holds the stack
		assertEquals("2", ((com.ea.engine.ui.widget.TextField) Game.widget("inpt").getWidget("txt")).getText());
		typeInput("1");
		tap("lfok");
		Game.widget("salert");
		tap("bt1");
		Game.await("one left", () -> Player.player.getPackage(0).getItemzByIndex(i).getNumber() == 1);
		assertEquals(1, serverSlot(0, i).get("num"));
		Game.backToMap();
	}

	/** Picking up all (the VIP bag) is refused to a role without VIP. */
	@Test
	public void t08_pickAllNeedsVip() throws Exception {
		openBag();
		tap("pickall");
		Game.widget("salert");
		assertEquals("Chỉ VIP mới dùng được", text("mesg"));
		Game.backToMap();
	}

	/** Converting the helmet's first soul attribute changes it in the stand-in. */
	@Test
	public void t09_convertSoul() throws Exception {
		itemMenu("Mũ vải");
		tap("zdh");
		Widget group = Game.widget("chli");
		Game.await("two attributes", () -> group.getChild() != null);
		tapWidget(((List) group).getFirstItemWidget());
		tap("dhok");
		Map<?, ?> helmet = (Map<?, ?>) serverSlot(0, slotOf("Mũ vải")).get("item");
		Game.await("the attribute converted", () -> "wlfy".equals(((Map<?, ?>) ((java.util.List<?>) helmet.get("hsx")).get(0)).get("tag")));
		Game.backToMap();
	}

	/** At the NPC's warehouse, a formula and 100 silver go into the warehouse. */
	@Test
	public void t20_deposit() throws Exception {
		NpcTest.meetNpc();
		NpcTest.pick("Kho: gửi đồ");
		Game.widget("sdepot");
		int i = slotOf("Phối phương rèn"), silver = roleInt("slver");
		tapSlot(0, i);
		tap("save");
		Game.await("the slot emptied", () -> Player.player.getPackage(0).getItemzByIndex(i).isNull());
		assertNull(serverSlot(0, i));
		tap("saveslver");
		typeInput("100");
		tap("lfok");
		Game.await("100 silver in the warehouse", () -> roleInt("_depotMoney") == 100);
		assertEquals(silver - 100, roleInt("slver"));
		Game.await("the silver on screen", () -> Player.player.getInt("slver") == silver - 100);
		Game.backToMap();
	}

	/** The formula comes back from the warehouse into the bag (push 1791), then 50 silver. */
	@Test
	public void t21_withdraw() throws Exception {
		NpcTest.meetNpc();
		NpcTest.pick("Kho: lấy đồ");
		Game.widget("rdepot");
		Game.await("the warehouse's silver", () -> "100".equals(text("mon")));
		Game.await("the formula listed", () -> rows().stream().anyMatch(z -> !z.isNull()));
		Itemz formula = rows().stream().filter(z -> !z.isNull()).findFirst().get();
		assertEquals("Phối phương rèn", formula.getItemName());
		Thread.sleep(300); // laid out
		tapWidget(((List) Game.widget("pali")).getItemWidget(formula));
		tap("pick");
		Game.await("the formula in the bag", () -> slotOr("Phối phương rèn") >= 0);
		Game.await("the warehouse row emptied", () -> rows().stream().allMatch(Itemz::isNull));
		assertEquals(null, UI.getDesktopWidget("rdemu")); // the item's menu closed on its choice
		Game.type("ckqc", "50");
		tap("pickmoney");
		Game.await("50 left", () -> "50".equals(text("mon")));
		assertEquals(50, roleInt("_depotMoney"));
		Game.backToMap();
	}

	/** Two pets go into the pet warehouse (the role's 7 starters overfill its 6 slots), one comes back. */
	@Test
	public void t22_petWarehouse() throws Exception {
		storePet("Tiểu Hồ");
		storePet("Tiểu Lang");
		NpcTest.meetNpc();
		NpcTest.pick("Kho: lấy thú");
		Game.awaitScreen("plst");
		assertEquals("Kho thú nuôi", text("name1"));
		NpcTest.choose("petl", dp -> "Tiểu Hồ".equals(((com.ea.product.world.Ghost) dp).getName()));
		tap("pick");
		Game.await("the pet back", () -> hasPet("Tiểu Hồ"));
		assertTrue(serverPets().values().stream().anyMatch(p -> "Tiểu Hồ".equals(p.get("name")) && p.get("_depot") == null));
		Game.backToMap();
	}

	/** Whether the client's pets hold a live (not emptied) pet of that name. */
	static boolean hasPet(String name) {
		for (int i = 0; i < Player.player.petHash.size(); i++) {
			com.ea.product.world.Ghost p = (com.ea.product.world.Ghost) Player.player.petHash.elementAt(i);
			if (!p.isNull() && name.equals(p.getName()))
				return true;
		}
		return false;
	}

	static void storePet(String name) throws Exception {
		NpcTest.meetNpc();
		NpcTest.pick("Kho: gửi thú");
		Game.awaitScreen("plst");
		NpcTest.choose("petl", dp -> name.equals(((com.ea.product.world.Ghost) dp).getName()));
		tap("save");
		Game.await(name + " gone from the role's pets", () -> !hasPet(name));
		Game.await(name + " stored", () -> serverPets().values().stream().anyMatch(p -> name.equals(p.get("name")) && p.get("_depot") != null));
		Game.backToMap();
	}

	/** Taking the sword off (509) puts it back into the bag (push 1791). */
	@Test
	public void t10_unequipGetsItemBack() throws Exception {
		openBag();
		Game.widget("hand").requestFocus();
		Game.await("the sword's name", () -> "Kiếm sắt".equals(gname()));
		Game.key(javax.microedition.lcdui.Canvas.FIRE);
		Game.widget("rpme");
		tap("unl");
		Game.await("the sword back in the bag", () -> slotOr("Kiếm sắt") >= 0);
		assertTrue(Player.player.getWearEquip("hand").isNull());
		assertNull(((Map<?, ?>) WorldTest.role().get("_worn")).get("hand"));
		Game.backToMap();
	}

	/** Qi-refining the helmet (its scroll placed by itself) raises its spirit level and uses a scroll. */
	@Test
	public void t11_qiRefine() throws Exception {
		service("Khí luyện", "zbql");
		int scrolls = NpcTest.held("Khí luyện quyển");
		place("pk0", "Mũ vải", "put");
		Game.await("the helmet and the scroll placed", () -> "Mũ vải".equals(text("zb01")) && "Khí luyện quyển".equals(text("zb11")));
		tap("qlzb");
		Game.await("the helmet refined", () -> num(serverItem("Mũ vải"), "lsxn") == 1);
		assertEquals(scrolls - 1, NpcTest.held("Khí luyện quyển"));
		Game.await("the slots emptied", () -> "".equals(text("zb01")));
		leave("bzbql");
	}

	/** Engraving the helmet raises its level, and the magic treasure's in the bag. */
	@Test
	public void t12_engrave() throws Exception {
		service("Điêu khắc", "zblj");
		tap("ljzb");
		Game.await("the message for no equipment", () -> UI.getDesktopWidget("salert") != null || UI.getDesktopWidget("mesg") != null);
		Game.act("close");
		place("pk0", "Mũ vải", "put");
		Game.await("the helmet placed", () -> "Mũ vải".equals(text("zb01")));
		tap("ljzb");
		Game.await("the helmet engraved", () -> num(serverItem("Mũ vải"), "level") == 1);
		place("pk0", "Pháp bảo gỗ", "put");
		Game.await("the treasure placed", () -> "Pháp bảo gỗ".equals(text("zb01")));
		tap("ljzb");
		Game.await("level 2 in the bag", () -> Player.player.getPackage(0).getItemzByIndex(slotOf("Pháp bảo gỗ")).getItem().getInt("level") == 2);
		leave("bzblj");
	}

	/** Re-rolling the helmet's souls uses a re-roll stone. */
	@Test
	public void t13_reroll() throws Exception {
		service("Tẩy hoa", "zbxh");
		place("pk0", "Mũ vải", "put");
		place("pk1", "Tẩy hoa thạch", "put");
		Game.await("both placed", () -> "Tẩy hoa thạch".equals(text("zb11")));
		int stones = NpcTest.held("Tẩy hoa thạch");
		tap("xhzb");
		Game.await("the stone used", () -> NpcTest.held("Tẩy hoa thạch") == stones - 1);
		leave("bzbxh");
	}

	/** A movable soul of the shoes goes into the helmet, and the shoes are used up. */
	@Test
	public void t14_soulFuse() throws Exception {
		service("Hồn hoá", "zbfh");
		place("pk0", "Mũ vải", "put");
		place("pk1", "Giày cỏ", "put");
		place("pk2", "Phục hồn châu", "put");
		tap("fhzb");
		Widget group = Game.widget("chli");
		Game.await("the shoes' movable soul", () -> ((List) group).getFirstItemWidget() != null);
		Thread.sleep(300);
		tapWidget(((List) group).getFirstItemWidget());
		tap("tran");
		Game.await("the helmet's third soul", () -> ((java.util.List<?>) serverItem("Mũ vải").get("hsx")).size() == 3);
		assertEquals(0, NpcTest.held("Giày cỏ"));
		leave("bzbfh");
	}

	/** Repairing the helmet brings its wear to the maximum for silver. */
	@Test
	public void t15_repair() throws Exception {
		service("Sửa chữa", "zbxl");
		int silver = roleInt("slver");
		tapItem("Mũ vải");
		tap("orep");
		Game.await("the helmet repaired", () -> num(serverItem("Mũ vải"), "wearcur") == 50);
		assertEquals(null, UI.getDesktopWidget("rpme"));
		assertEquals(silver - 20, roleInt("slver"));
		Game.await("the repaired wear on screen", () -> Player.player.getPackage(0).getItemzByIndex(slotOf("Mũ vải")).getItem().getInt("wearcur") == 50);
		Game.backToMap();
	}

	/** Tempering the magic treasure raises its level for the fee shown. */
	@Test
	public void t16_temperTreasure() throws Exception {
		service("Tôi luyện pháp bảo", "fbtl");
		place("pk0", "Pháp bảo gỗ", "put");
		Game.await("the treasure placed", () -> "Pháp bảo gỗ".equals(text("zb01")));
		int silver = roleInt("slver"), fee = Integer.parseInt(text("tlz"));
		tap("tlfb");
		Game.await("level 3", () -> num(serverItem("Pháp bảo gỗ"), "level") == 3);
		assertEquals(silver - fee, roleInt("slver"));
		Game.await("level 3 on screen", () -> Player.player.getPackage(0).getItemzByIndex(slotOf("Pháp bảo gỗ")).getItem().getInt("level") == 3);
		leave("bfbtl");
	}

	/** Fusing the magic treasure shows its level and raises it. */
	@Test
	public void t17_fuseTreasure() throws Exception {
		service("Dung luyện pháp bảo", "fblh");
		place("pk0", "Pháp bảo gỗ", "put");
		Game.await("its level shown", () -> "3".equals(text("fblel")));
		tap("nhfb");
		Game.await("level 4", () -> num(serverItem("Pháp bảo gỗ"), "level") == 4);
		leave("lhback");
	}

	/** The sword's long details stay in the alert's box and one quick swipe brings their end into it; locking the helmet with too little silver (under 50000) shows the code's message; with a new role's silver it is locked for 3 days. */
	@Test
	public void t18_lockTheHelmet() throws Exception {
		NpcTest.meetNpc();
		NpcTest.pick("Khoá trang bị");
		Game.awaitScreen("sdzb");
		place("fran", "Kiếm sắt", "infos");
		TextArea mesg = (TextArea) Game.widget("mesg");
		Game.await("the details laid out", () -> mesg.getChild().getLastChild() != null);
		ScrollPane pane = UI.findFirstScrollPaneParent(mesg);
		int bottom = pane.getDisplayY() + pane.getHeight(), x = pane.getDisplayX() + 20;
		assertTrue(bottom <= Game.widget("bf0").getDisplayY());
		Widget last = mesg.getChild().getLastChild();
		Game.drag(x, bottom - 5, x, pane.getDisplayY() + 5); // one quick swipe: the text flings on up, not back
		Thread.sleep(1000);
		assertTrue("one swipe brings the details' end in", last.getDisplayY() + last.getHeight() <= bottom);
		Game.softKey(false);
		tapItem("Mũ vải");
		tap("bus");
		Game.await("the helmet placed", () -> "Mũ vải".equals(text("zb01")));
		assertNull(UI.getTopPopupBox()); // the menu (sdzbm) closed on "Đặt vào": "Xác nhận" is reachable
		int silver = roleInt("slver"), kept = silver - 40000;
		SocialTest.as(SocialTest.mine(), 7, 9, o -> o.writeInt(kept)); // the player puts all but 40000 in the warehouse
		Game.await("40000 left", () -> Player.player.getInt("slver") == 40000);
		tap("sdac1");
		Game.await("the message", () -> UI.getDesktopWidget("mesg") != null && text("mesg").startsWith("Ngân lượng nhỏ hơn 50000"));
		assertEquals(0, num(serverItem("Mũ vải"), "lock"));
		closePopups();
		SocialTest.as(SocialTest.mine(), 7, 10, o -> o.writeInt(kept)); // and takes it back
		Game.await("the silver back", () -> Player.player.getInt("slver") == silver);
		tap("sdac1");
		tap("d3");
		Game.await("the helmet locked", () -> num(serverItem("Mũ vải"), "lock") == 2);
		assertNull(UI.getDesktopWidget("sdsj"));
		assertEquals(silver - 50000, roleInt("slver"));
		leave("sdzbb");
	}

	/** The locked ring shows its hours left, then unlocks. */
	@Test
	public void t19_unlock() throws Exception {
		NpcTest.meetNpc();
		NpcTest.pick("Mở khoá trang bị");
		Game.awaitScreen("jszb");
		place("fran", "Nhẫn khoá", "bus");
		Game.await("the hours left", () -> text("hours").startsWith("4giờ"));
		closePopups();
		tap("sdac1");
		Game.await("the ring unlocked", () -> num(serverItem("Nhẫn khoá"), "lock") == 0);
		Game.await("unlocked on screen", () -> Player.player.getPackage(0).getItemzByIndex(slotOf("Nhẫn khoá")).getItem().getByte("lock") == 0);
		leave("jszbb");
	}
}
