package com.ea.product;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.world.Player;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Skills and crafting. */
public class SkillTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.inWorld();
	}

	/** Each test starts on the bare map. */
	@Before
	public void onMap() throws Exception {
		if (!Game.screen("risk"))
			PetTest.backToMap();
		Game.inWorld();
	}

	/** The map's menu -> the skill screen; the first combat skill has the focus. */
	static void openSkills() throws Exception {
		PetTest.menu("opskll", "go(skll)");
		Game.awaitScreen("skll");
	}

	/** The top popup's message. */
	static String message() {
		Label mesg = UI.getTopPopupBox() == null ? null : (Label) UI.getTopPopupBox().getWidget("mesg");
		return mesg == null ? "" : mesg.getText();
	}

	static java.util.List<java.util.Map> serverSkills() throws Exception {
		return (java.util.List<java.util.Map>) PetTest.role().get("_skills");
	}

	/** A healing skill used on the map costs its MP; a passive one is refused. */
	@Test
	public void useSkillOutsideBattle() throws Exception {
		openSkills();
		int mp = Player.player.getInt("mp");
		Game.key(Canvas.FIRE);
		assertTrue(((com.ea.engine.ui.widget.TextArea) Game.widget("odes")).getText().contains("Hồi 30 HP"));
		PetTest.tapInPopup("use");
		Game.await("the MP spent", () -> Player.player.getInt("mp") == mp - 10);
		assertEquals(mp - 10, ((Number) PetTest.role().get("mp")).intValue());
		Game.act("close");
		Game.key(Canvas.DOWN);
		Game.key(Canvas.FIRE);
		PetTest.tapInPopup("use");
		Game.await("the refusal", () -> "Thân pháp không thể sử dụng".equals(message()));
		PetTest.backToMap();
	}

	/** Key 1 gets the healing skill, the key list shows it; a passive skill gets no key. */
	@Test
	public void setShortcutKey() throws Exception {
		openSkills();
		Game.key(Canvas.FIRE);
		PetTest.tapInPopup("setk");
		PetTest.tapInPopup("set1");
		int id = ((Number) serverSkills().get(0).get("id")).intValue();
		Game.await("the key in the stand-in", () -> ((int[]) PetTest.role().get("_keys"))[0] == id);
		Game.key(Canvas.FIRE); // the key's menu has closed: the skill's menu again
		PetTest.tapInPopup("shok");
		Game.await("the key list", () -> message().startsWith("Phím số 1:Hồi xuân"));
		while (UI.getTopPopupBox() != null)
			Game.act("close");
		Game.key(Canvas.DOWN);
		Game.key(Canvas.FIRE);
		PetTest.tapInPopup("setk");
		PetTest.tapInPopup("set3");
		Game.await("the refusal", () -> UI.getMessage("shortkey_msg1").equals(message()));
		assertEquals(0, ((int[]) PetTest.role().get("_keys"))[1]);
		PetTest.backToMap();
	}

	/** By touch: the tapped skill of a heart method (not the first of the list above, which has no focus) gets key 7. */
	@Test
	public void setShortcutKeyByTouch() throws Exception {
		java.util.Map xf = (java.util.Map) ((java.util.List) PetTest.role().get("_xf")).get(1);
		if (((Number) xf.get("level")).intValue() == 0) { // the second heart method learned meanwhile, its first skill usable
			PetTest.role().put("slver", 1000);
			SocialTest.as(SocialTest.mine(), 6, 11, o -> {
				o.writeUTF((String) xf.get("tag"));
				o.writeInt(0);
			});
		}
		int id = Player.player.xf_skilid[1][0];
		Game.await("the skill usable", () -> ((com.ea.product.module.Item) Player.player.studySkill.get(Integer.valueOf(id))).getByte("caus") == 1);
		openSkills();
		Game.tap("sk10");
		PetTest.tapInPopup("setk");
		PetTest.tapInPopup("set7");
		Game.await("key 7 in the stand-in", () -> ((int[]) PetTest.role().get("_keys"))[2] == id);
		PetTest.backToMap();
	}

	/** The stand-in's life skill of that tag. */
	static java.util.Map life(String tag) throws Exception {
		return (java.util.Map) ((java.util.Map) PetTest.role().get("_life")).get(tag);
	}

	/** At the NPC: the life skills; learns the one of that name (its menu, then "Học"). */
	static void learnLifeSkill(String name) throws Exception {
		PetTest.npcService("Học kĩ năng sống", "scst");
		NpcTest.choose("nlist", d -> name.equals(((com.ea.product.module.Module) d).getName()));
		PetTest.tapInPopup("study");
	}

	/** Learning Luyện đan at the NPC: refused without money, then learned for 200. */
	@Test
	public void learnLifeSkill() throws Exception {
		PetTest.role().put("slver", 0);
		learnLifeSkill("Luyện đan");
		NpcTest.message("Không đủ bạc");
		PetTest.role().put("slver", 1000); // the player has earned money meanwhile
		assertEquals(null, UI.getDesktopWidget("scmu")); // the menu closed on "Học"
		NpcTest.choose("nlist", d -> "Luyện đan".equals(((com.ea.product.module.Module) d).getName()));
		PetTest.tapInPopup("study");
		Game.await("the skill learned", () -> Player.player.productionSkillHash.get("lx") != null);
		assertEquals(1, ((Number) life("lx").get("grade")).intValue());
		assertEquals(800, ((Number) PetTest.role().get("slver")).intValue());
		assertEquals("400", ((com.ea.engine.ui.widget.ActionWidget) Game.widget("pslver")).getText());
		PetTest.backToMap();
	}

	/** Forgetting Hái thuốc from the skill screen's menu of it. */
	@Test
	public void forgetLifeSkill() throws Exception {
		PetTest.role().put("slver", 1000);
		learnLifeSkill("Hái thuốc");
		Game.await("the skill learned", () -> Player.player.productionSkillHash.get("ht") != null);
		PetTest.backToMap();
		openSkills();
		NpcTest.choose("scil", d -> "ht".equals(((com.ea.product.module.Module) d).getString("tag")));
		Game.tap("gafg");
		Game.await("the skill forgotten", () -> Player.player.productionSkillHash.get("ht") == null && UI.getTopPopupBox() == null);
		assertEquals(0, ((Number) life("ht").get("grade")).intValue());
		for (Widget w = ((List) Game.widget("scil")).getFirstItemWidget(); w != null; w = w.next)
			assertTrue(!"Hái thuốc".equals(((Label) w.getWidget("left")).getText()));
		PetTest.backToMap();
	}

	/** The first heart method learned at the NPC: read and left by the right soft key, refused without money, then level 1 and its first skill usable. */
	@Test
	public void learnHeartMethod() throws Exception {
		PetTest.npcService("Học tâm pháp", "xfxx");
		Game.tap("xfb0");
		Game.await("the method's alert", () -> UI.getTopPopupBox() != null && "salert".equals(UI.getTopPopupBox().name));
		Game.softKey(false);
		Game.await("the alert left", () -> UI.getTopPopupBox() == null);
		PetTest.role().put("slver", 0);
		Game.tap("xfb0");
		PetTest.tapInPopup("bt0");
		Game.await("the refusal", () -> "Không đủ bạc".equals(message()));
		NpcTest.closeAll();
		PetTest.role().put("slver", 1000); // the player has earned money meanwhile
		Game.tap("xfb0");
		PetTest.tapInPopup("bt0");
		Game.await("level 1", () -> Integer.valueOf(1).equals(Player.player.xf_stru[0][1]));
		Label learn = (Label) UI.getDesktopWidget("lb0");
		assertTrue("the dialog left", learn == null || !"Học".equals(learn.getText()));
		java.util.Map xf = (java.util.Map) ((java.util.List) PetTest.role().get("_xf")).get(0);
		assertEquals(1, ((Number) xf.get("level")).intValue());
		int id = Player.player.xf_skilid[0][0];
		Game.await("the skill usable", () -> ((com.ea.product.module.Item) Player.player.studySkill.get(Integer.valueOf(id))).getByte("caus") == 1);
		assertEquals("10", ((Label) Game.widget("stexp")).getText());
		assertTrue("its markup rendered", Game.widget("desc") instanceof com.ea.engine.ui.widget.TextArea);
		assertEquals(700, ((Number) PetTest.role().get("slver")).intValue());
		PetTest.backToMap();
		openSkills(); // the heart method's first skill on the skill screen, its description rendered
		assertEquals("Kim cương chưởng", ((Label) Game.widget("sk00").getWidget("name")).getText());
		Game.tap("sk00");
		Game.await("the description", () -> ((com.ea.engine.ui.widget.TextArea) Game.widget("desc")).getText().startsWith("Kim cương chưởng<br/>"));
		PetTest.backToMap();
	}

	/** A faction skill: refused outside a gang; in one, learned and raised with the contribution its runs earned until it runs short; a tap on "Trở về" goes back. */
	@Test
	public void learnFactionSkill() throws Exception {
		PetTest.npcService("Kĩ năng bang phái", "fcsk");
		NpcTest.choose("nlist", d -> "Hộ bang quyết".equals(((com.ea.product.module.Item) d).getName()));
		PetTest.tapInPopup("study");
		Game.await("the refusal", () -> "Bạn chưa có bang".equals(message()));
		NpcTest.closeAll();
		PetTest.role().put("slver", 5000);
		GangTest.myGang(GangTest.name("G", 5));
		for (int run = 0; run < 2; run++) // the player, its leader, takes two of the gang's runs: 50 contribution each
			SocialTest.as(SocialTest.mine(), 12, 19, o -> {
				o.writeInt(Player.player.getId());
				o.writeUTF("ps");
			});
		NpcTest.choose("nlist", d -> "Hộ bang quyết".equals(((com.ea.product.module.Item) d).getName()));
		PetTest.tapInPopup("study");
		Game.await("grade 1", () -> "70".equals(((Label) Game.widget("plbg")).getText()));
		assertEquals("60", ((Label) Game.widget("suobg")).getText());
		java.util.Map k = (java.util.Map) ((java.util.List) PetTest.role().get("_bp")).get(1);
		assertEquals(1, ((Number) k.get("grade")).intValue());
		PetTest.role().put("exp", 100L);
		assertEquals(null, UI.getDesktopWidget("study")); // the menu closed on "Học"
		NpcTest.choose("nlist", d -> "Hộ bang quyết".equals(((com.ea.product.module.Item) d).getName()));
		PetTest.tapInPopup("upgra");
		Game.await("grade 2", () -> "10".equals(((Label) Game.widget("plbg")).getText()));
		NpcTest.choose("nlist", d -> "Hộ bang quyết".equals(((com.ea.product.module.Item) d).getName()));
		PetTest.tapInPopup("upgra");
		Game.await("the refusal", () -> "Không đủ bang cống".equals(message()));
		NpcTest.closeAll();
		Game.tap(NpcTest.find(UI.getCurrentScreen(), "Trở về")); // the right soft key's label
		Game.awaitScreen("risk");
		openSkills();
		NpcTest.choose("others", d -> "Hộ bang quyết".equals(((com.ea.product.module.Item) d).getName()));
		PetTest.backToMap();
	}

	/** How many items of that name the client's bag pages 0 and 1 hold. */
	static int count(String name) {
		int n = 0;
		for (int p = 0; p < 2; p++)
			for (int i = 0; i < 25; i++) {
				com.ea.product.module.Itemz z = Player.player.getPackage(p).getItemzByIndex(i);
				if (z != null && !z.isNull() && name.equals(z.getItemName()))
					n += z.getNumber();
			}
		return n;
	}

	/** A copper sword forged from two copper ores with Rèn đúc: type, formula, count, progress, goods. */
	@Test
	public void craftWithLifeSkill() throws Exception {
		if (Player.player.productionSkillHash.get("dz") == null) { // Rèn đúc is learned first
			PetTest.role().put("slver", 1000);
			learnLifeSkill("Rèn đúc");
			Game.await("the skill learned", () -> Player.player.productionSkillHash.get("dz") != null);
			PetTest.backToMap();
		}
		int ores = count("Quặng đồng");
		openSkills();
		NpcTest.choose("scil", d -> "dz".equals(((com.ea.product.module.Module) d).getString("tag")));
		Game.widget("nmenu");
		Thread.sleep(300);
		NpcTest.pick("nmenu", "Vũ khí");
		Game.awaitScreen("sclt");
		NpcTest.choose("list", d -> "Kiếm đồng".equals(((com.ea.product.module.Module) d).getName()));
		PetTest.tapInPopup("produ");
		Game.awaitScreen("prgd");
		assertEquals(null, UI.getDesktopWidget("scmu"));
		assertEquals("2/" + ores, ((com.ea.engine.ui.widget.ActionWidget) Game.widget("nm0")).getText()); // needed/held
		Game.type("scnum", "0");
		Game.tap("produce");
		Game.await("the count refused", () -> message().startsWith("Số lượng sản xuất vật phẩm hiện tại là 0"));
		NpcTest.closeAll();
		Game.type("scnum", "1");
		Game.tap("produce");
		Game.widget("stpr");
		long end = System.currentTimeMillis() + 30000;
		while (UI.getDesktopWidget("stpr") != null && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(UI.getDesktopWidget("stpr") == null);
		Game.await("the sword in the bag", () -> count("Kiếm đồng") == 1 && count("Quặng đồng") == ores - 2);
		assertEquals(1, ((Number) life("dz").get("sld")).intValue());
		assertEquals(95, ((Number) PetTest.role().get("huol")).intValue());
		PetTest.backToMap();
	}
}
