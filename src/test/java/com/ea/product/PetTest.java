package com.ea.product;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.module.Itemz;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;

import javax.microedition.lcdui.Canvas;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pets, opened from the map's menu. */
public class PetTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.inWorld();
	}

	/** Each test starts on the bare map. */
	@Before
	public void onMap() throws Exception {
		if (!Game.screen("risk"))
			backToMap();
		Game.inWorld();
	}

	/** Taps a button of the map's menu, or runs its action when the menu's layout puts it off the canvas. */
	static void menu(String name, String action) throws Exception {
		Game.act("oprt");
		Widget w = Game.widget(name);
		Thread.sleep(300); // laid out
		if (w.getDisplayX() + w.getWidth() / 2 < UI.getCanvas().getWidth() && w.getDisplayY() + w.getHeight() / 2 < UI.getCanvas().getHeight())
			Game.tap(name);
		else
			Game.act(action);
	}

	/** Taps a widget of a popup once the popup is laid out. */
	static void tapInPopup(String name) throws Exception {
		Game.widget(name);
		Thread.sleep(300);
		Game.tap(name);
	}

	/** The map's menu -> the pet list; taps the first pet: its menu. */
	static void openPetMenu() throws Exception {
		menu("opplst", "go(plst)");
		Game.awaitScreen("plst");
		NpcTest.choose("petl", d -> d == pet());
		Game.widget("popm");
	}

	/** A map the stand-in holds (its fields are package-private: read by reflection). */
	static java.util.Map held(String field) throws Exception {
		Field f = standin.GameServer.class.getDeclaredField(field);
		f.setAccessible(true);
		return (java.util.Map) f.get(Game.server);
	}

	/** The stand-in's record of the player's role. */
	static java.util.Map role() throws Exception {
		return (java.util.Map) held("roles").get(Integer.valueOf(Player.player.getId()));
	}

	static Ghost pet() {
		return (Ghost) Player.player.petHash.elements().nextElement();
	}

	/** The stand-in's record of the first pet. */
	static java.util.Map serverPet() throws Exception {
		return (java.util.Map) held("pets").get(Integer.valueOf(pet().getId()));
	}

	/** Closes popups, and goes back screen by screen to the map. */
	static void backToMap() throws Exception {
		for (int i = 0; i < 10 && !(Game.screen("risk") && UI.getTopPopupBox() == null); i++)
			Game.act(UI.getTopPopupBox() != null ? "close" : Game.screen("plst") ? "plbk" : "!back");
		Game.awaitScreen("risk");
	}

	/** The starter pet is listed, and its details show on ptif. */
	@Test
	public void viewPetAndDetails() throws Exception {
		openPetMenu();
		tapInPopup("ptxx");
		Game.awaitScreen("ptif");
		assertEquals(pet().getName(), ((Label) Game.widget("name")).getText());
		assertEquals(String.valueOf(serverPet().get("strth")), ((ActionWidget) Game.widget("strth")).getText());
		backToMap();
	}

	/** "Xuất chiến" sets the pet fighting, on the client and in the stand-in. */
	@Test
	public void setPetToFight() throws Exception {
		openPetMenu();
		tapInPopup("chuz");
		Game.await("the pet to fight", () -> pet().isBattle());
		assertEquals(1, ((Number) serverPet().get("batt")).intValue() & 1);
		assertNull("the menu closed", UI.getDesktopWidget("popm"));
		backToMap();
	}
	/** Rename; an empty name is refused with the stand-in's message. */
	@Test
	public void renamePet() throws Exception {
		openPetMenu();
		tapInPopup("xgmc");
		Game.typeInTextBox("");
		Game.await("the refusal", () -> "Tên thú nuôi không được để trống".equals(((Label) Game.widget("mesg")).getText()));
		Game.act("close");
		openPetMenu();
		tapInPopup("xgmc");
		Game.typeInTextBox("Mèo");
		Game.await("the new name", () -> "Mèo".equals(pet().getName()));
		assertEquals("Mèo", serverPet().get("name"));
		backToMap();
	}

	/** Release Tiểu Lang; the list shows one pet less, the stand-in has lost it. */
	@Test
	public void releasePet() throws Exception {
		int before = Player.player.petHash.size();
		menu("opplst", "go(plst)");
		Game.awaitScreen("plst");
		String name = "Tiểu Lang";
		int id = pet(name).getId();
		NpcTest.choose("petl", d -> d == pet(name));
		tapInPopup("fscw");
		tapInPopup("bt0");
		Game.await("the pet to go", () -> Player.player.petHash.size() == before - 1 && UI.getTopPopupBox() == null);
		Game.awaitScreen("plst");
		assertNull(held("pets").get(Integer.valueOf(id)));
		Widget row = ((List) Game.widget("petl")).getFirstItemWidget();
		for (int i = 0; i < before - 1; i++, row = row.next)
			assertFalse(name.equals(((Label) row.getWidget("name")).getText()));
		assertEquals("", ((Label) row.getWidget("name")).getText());
		backToMap();
	}

	/** Two points into strength on ptif, confirmed: the stand-in holds them, ptif shows them. */
	@Test
	public void distributeAttributePoints() throws Exception {
		openPetMenu();
		tapInPopup("ptxx");
		Game.awaitScreen("ptif");
		int str = pet().getInt("strth"), free = pet().getInt("qiane");
		Game.tap("add0");
		Game.tap("add0");
		Game.tap("badd");
		Game.await("the points", () -> pet().getInt("strth") == str + 2);
		assertEquals(str + 2, ((Number) serverPet().get("strth")).intValue());
		assertEquals(free - 2, ((Number) serverPet().get("qiane")).intValue());
		assertEquals(String.valueOf(free - 2), ((ActionWidget) Game.widget("qiane")).getText());
		backToMap();
	}

	/** Element catalysis on ptif shows the catalysed form in popup yxck. */
	@Test
	public void elementCatalysis() throws Exception {
		openPetMenu();
		tapInPopup("ptxx");
		Game.awaitScreen("ptif");
		Game.tap("ckyx");
		Game.await("the catalysed form", () -> UI.getDesktopWidget("yxck") != null
				&& (pet().getName() + " (Nguyên tố)").equals(((ActionWidget) Game.widget("yxck").getWidget("name")).getText()));
		Game.tap("yxclose");
		backToMap();
	}

	/** The row of a list whose item (an Itemz) has the given type. */
	static Widget itemRow(String list, String type) {
		for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next)
			if (w.getDataProvider() instanceof Itemz && type.equals(((Itemz) w.getDataProvider()).getItemType()))
				return w;
		throw new AssertionError("no " + type + " in " + list);
	}

	/** Pet food from the bag raises loyalty; a pet-slot stone opens a locked slot, a second try finds none. */
	@Test
	public void useItemOnPetAndExpandSlots() throws Exception {
		openPetMenu();
		int zc = pet().getInt("zc"), slots = Player.player.getInt("peba");
		tapInPopup("sydj");
		((ActionWidget) itemRow("pali", "pzc")).requestFocus();
		Game.key(Canvas.FIRE);
		tapInPopup("use");
		Game.await("the loyalty", () -> pet().getInt("zc") == zc + 10);
		assertEquals(zc + 10, ((Number) serverPet().get("zc")).intValue());
		NpcTest.choose("petl", d -> com.ea.util.BooleanUtil.TRUE_VALUE.equals(((Ghost) d).getValue("lock"))); // the first locked slot
		tapInPopup("bt0");
		Game.await("one more slot", () -> Player.player.getInt("peba") == slots + 1);
		assertEquals(slots + 1, ((Number) role().get("peba")).intValue());
		Game.act("close");
		NpcTest.choose("petl", d -> com.ea.util.BooleanUtil.TRUE_VALUE.equals(((Ghost) d).getValue("lock"))); // the next locked slot
		tapInPopup("bt0");
		Game.await("no stone left", () -> UI.getTopPopupBox() != null
				&& ((Label) UI.getTopPopupBox().getWidget("mesg")).getText().startsWith("Hãy đến thương thành mua"));
		backToMap();
	}

	/** The client's pet of that name, null when gone. */
	static Ghost pet(String name) {
		for (java.util.Enumeration e = Player.player.petHash.elements(); e.hasMoreElements();) {
			Ghost p = (Ghost) e.nextElement();
			if (name.equals(p.getName()))
				return p;
		}
		return null;
	}

	/** At the NPC: the service of that menu row, then its screen. */
	static void npcService(String row, String screen) throws Exception {
		NpcTest.meetNpc();
		NpcTest.pick(row);
		Game.awaitScreen(screen);
	}

	/** Picks the pet of that name in the open pet chooser ptst. */
	static void choosePet(String name) throws Exception {
		NpcTest.choose("ptlt", d -> name.equals(((Ghost) d).getName()));
	}

	/** Skill transfer from Tiểu Miêu to Tiểu Hồ at the NPC: refused without the fee, then done. */
	@Test
	public void metamorphosis() throws Exception {
		npcService("Truyền công thú nuôi", "pths");
		Game.tap("adzc");
		choosePet("Tiểu Hồ");
		Game.tap("adfc");
		choosePet("Tiểu Miêu");
		int silver = ((Number) role().get("slver")).intValue();
		role().put("slver", 9000); // the player has spent most of it meanwhile
		Game.tap("metap");
		NpcTest.message("Không đủ 10000 bạc");
		role().put("slver", silver); // back to what the role had: a new role pays for it
		Game.tap("metap");
		Game.await("the sub pet used up", () -> pet("Tiểu Miêu") == null);
		Game.await("the screen's sub pet cleared", () -> ((Ghost) UI.getDesktopWidget("pths").getDataProvider().getValue("fc00")).isNull());
		java.util.Map main = (java.util.Map) held("pets").get(Integer.valueOf(pet("Tiểu Hồ").getId()));
		assertEquals("Vồ mồi", ((java.util.Map) ((java.util.List) main.get("skils")).get(0)).get("name"));
		assertEquals(silver - 10000, ((Number) role().get("slver")).intValue());
		Game.act("nback");
		backToMap();
	}

	/** Bone fusion of Tiểu Ưng into Tiểu Hồ's speed aptitude: the range, the fee refused, then done. */
	@Test
	public void boneFusion() throws Exception {
		npcService("Luyện cốt thú nuôi", "ptlg");
		Game.tap("adlz");
		choosePet("Tiểu Hồ");
		Game.tap("adlf");
		choosePet("Tiểu Ưng");
		int speed = pet("Tiểu Hồ").getInt("sdzz");
		Game.tap("clac");
		Game.await("the range", () -> "+5 ~ +10".equals(((ActionWidget) Game.widget("lgjg")).getText()));
		int silver = ((Number) role().get("slver")).intValue();
		role().put("slver", 0);
		Game.tap("lg");
		NpcTest.message("Không đủ 10000 bạc");
		role().put("slver", silver); // back to what the role had: a new role pays for it
		Game.tap("lg");
		Game.await("the sub pet used up", () -> pet("Tiểu Ưng") == null);
		int now = pet("Tiểu Hồ").getInt("sdzz");
		assertTrue(now >= speed + 5 && now <= speed + 10);
		Game.await("the screen's new speed", () -> ("" + now).equals(UI.getDesktopWidget("ptlg").getDataProvider().getStringValue("zc03")));
		assertEquals(now, ((Number) ((java.util.Map) held("pets").get(Integer.valueOf(pet("Tiểu Hồ").getId()))).get("sdzz")).intValue());
		Game.act("nback");
		backToMap();
	}

	/** Tiểu Thỏ handed in for pet points. */
	@Test
	public void handInPetForPoints() throws Exception {
		NpcTest.meetNpc();
		NpcTest.pick("Đổi thú nuôi lấy điểm");
		NpcTest.choose("ptst", d -> "Tiểu Thỏ".equals(((Ghost) d).getName()));
		Game.awaitScreen("sjbb1");
		assertEquals("1", ((Label) Game.widget("right")).getText());
		int points = Player.player.getInt("cwjf");
		Game.tap("paybb");
		Game.awaitScreen("risk");
		Game.await("the points", () -> Player.player.getInt("cwjf") == points + 1 && pet("Tiểu Thỏ") == null);
		assertEquals(points + 1, ((Number) role().get("cwjf")).intValue());
		Game.tap("sjbbclose");
		backToMap();
	}

	/** Fee items from the bag: a skill lock binds Tiểu Hồ's skill, a wash rerolls its speed aptitude. */
	@Test
	public void lockSkillAndWashAptitude() throws Exception {
		ItemTest.itemMenu("Phù khoá kĩ năng");
		ItemTest.tap("use");
		choosePet("Tiểu Hồ");
		Game.await("the skill list", () -> UI.getTopPopupBox() != null && UI.getTopPopupBox().getDataProvider() instanceof Ghost);
		Widget skill = ((List) UI.getTopPopupBox().getWidget("ptlt")).getFirstItemWidget(); // the pet's first skill
		((ActionWidget) skill).requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
		java.util.Map p = (java.util.Map) held("pets").get(Integer.valueOf(pet("Tiểu Hồ").getId()));
		Game.await("the skill locked", () -> pet("Tiểu Hồ").getInt("binds") != 0);
		assertEquals(pet("Tiểu Hồ").getInt("binds"), ((Number) p.get("binds")).intValue());
		assertEquals(-1, ItemTest.slotOr("Phù khoá kĩ năng"));
		int speed = pet("Tiểu Hồ").getInt("sdzz");
		Game.backToMap();
		ItemTest.itemMenu("Đan tẩy tốc độ");
		ItemTest.tap("use");
		choosePet("Tiểu Hồ");
		Game.await("the aptitude rerolled", () -> pet("Tiểu Hồ").getInt("sdzz") != speed);
		assertEquals(pet("Tiểu Hồ").getInt("sdzz"), ((Number) p.get("sdzz")).intValue());
		Game.backToMap();
		npcService("Luyện cốt thú nuôi", "ptlg"); // the bone fusion's pet list shows the new speed
		Game.tap("adlz");
		String washed = "" + pet("Tiểu Hồ").getInt("sdzz");
		Game.await("the new speed listed", () -> SocialTest.rowOf("ptlt", "Tiểu Hồ") != null
				&& washed.equals(((Label) SocialTest.rowOf("ptlt", "Tiểu Hồ").getWidget("right")).getText()));
		Game.act("close");
		Game.act("nback");
		backToMap();
	}

	/** Tiểu Cẩu and Tiểu Hạc with a monster stone make a new pet; the empty slots are refused first. */
	@Test
	public void monsterSynthesis() throws Exception {
		npcService("Yêu hoá thú nuôi", "yshc");
		Game.tap("hcyao");
		Game.await("the refusal", () -> UI.getTopPopupBox() != null
				&& "Hãy cho vào thú chính".equals(((Label) UI.getTopPopupBox().getWidget("mesg")).getText()));
		NpcTest.closeAll();
		Game.tap("adyz");
		choosePet("Tiểu Cẩu");
		Game.tap("adyf");
		choosePet("Tiểu Hạc");
		Game.tap("addp");
		((ActionWidget) itemRow("pali", "yhs")).requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
		Game.await("the stone in its slot", () -> "Yêu hoá thạch".equals(((Label) Game.widget("wp01")).getText()));
		Game.tap("addp"); // the bag again: its second page looked at, nothing taken from it
		tapInPopup("pag1");
		Game.act("close");
		Game.tap("hcyao");
		Game.await("the new pet", () -> pet("Yêu Tiểu Cẩu") != null && pet("Tiểu Cẩu") == null && pet("Tiểu Hạc") == null);
		assertNull(((List) Game.widget("zc02")).getFirstItemWidget()); // the used-up pets' skills go with them
		assertNull(((List) Game.widget("fc02")).getFirstItemWidget());
		assertEquals(2, pet("Yêu Tiểu Cẩu").getInt("grade"));
		assertTrue(held("pets").containsKey(Integer.valueOf(pet("Yêu Tiểu Cẩu").getId())));
		Game.act("nback");
		backToMap();
	}

	/** The pet armour from the bag goes on the pet's chest slot on ptif, then comes off into the bag again; viewing the pet from the warehouse's list before leaves it editable. */
	@Test
	public void equipAndUnequipPet() throws Exception {
		npcService("Kho: gửi thú", "plst");
		NpcTest.choose("petl", d -> d == pet());
		tapInPopup("ckcwu"); // "Xem": the pet's details, view-only
		Game.awaitScreen("ptif");
		backToMap();
		openPetMenu();
		tapInPopup("ptxx");
		Game.awaitScreen("ptif");
		Game.tap("bosom");
		Game.widget("pali");
		Thread.sleep(300);
		((ActionWidget) itemRow("pali", "bosom")).requestFocus();
		Game.key(Canvas.FIRE);
		tapInPopup("peequ");
		Game.await("the armour on", () -> "Giáp thú".equals(pet().getPetEquip("bosom").getName()));
		assertEquals("Giáp thú", ((Label) Game.widget("wpne")).getText());
		assertEquals("Giáp thú", ((java.util.Map) ((java.util.Map) serverPet().get("_equip")).get("bosom")).get("name"));
		assertEquals(0, SkillTest.count("Giáp thú"));
		Game.tap("bosom");
		tapInPopup("unl");
		Game.await("the armour off", () -> pet().getPetEquip("bosom").isNull() && SkillTest.count("Giáp thú") == 1);
		assertNull("the slot's menu closed", UI.getDesktopWidget("ptmu"));
		assertTrue(((java.util.Map) serverPet().get("_equip")).isEmpty());
		backToMap();
	}
}
