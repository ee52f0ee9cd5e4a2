package com.ea.product;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.world.Player;

import java.util.List;
import java.util.Map;

import javax.wireless.messaging.MessageConnection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rankings, activities, rewards and recharge, opened from the map's menu. */
public class ActivitiesTest {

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

	/** The map's menu -> the activity calendar, then the button of that name on it. */
	static void open(String button, String screen) throws Exception {
		Game.act("oprt");
		Game.tap("opacti");
		Game.awaitScreen("acti");
		if (button != null) {
			Game.tap(button);
			Game.awaitScreen(screen);
		}
	}

	static String left(String list, int i) {
		return HeroTest.rowText(list, i, "left");
	}

	static String alertText() {
		return ((Label) Game.widget("mesg")).getText();
	}

	/** The player ranking by grade lists this role; the charm tab (a tap) asks for the charm ranking; a row's game info. */
	@Test
	public void rankings() throws Exception {
		open("acpslt", "pslt");
		String me = WorldTest.roleName;
		Game.await("this role in the ranking", () -> HeroTest.rowOf("list", me) != null);
		assertTrue(HeroTest.rows("list") <= 10);
		Game.tap("charm");
		Game.await("the charm ranking", () -> "charm".equals(BattleTest.field(com.ea.product.frame.RiskFrame.instance, "topListTag")));
		Game.await("its rows", () -> HeroTest.rows("list") > 0);
		HeroTest.tapRow(HeroTest.rowOf("list", left("list", 0)));
		Game.tap("info");
		Game.await("the player menu closed on its choice", () -> com.ea.engine.ui.UI.getDesktopWidget("pmenu") == null);
		Game.tap("igameinfo");
		Game.await("the game info", () -> alertText().startsWith(left("list", 0)));
		Game.backToMap();
	}

	/** The gang ranking lists the gangs; a row's details. */
	@Test
	public void gangRanking() throws Exception {
		String name = GangTest.name("G", 5);
		SocialTest.as(SocialTest.mine(), 12, 1, o -> o.writeUTF(name));
		open("acgglt", "gglt");
		Game.await("the gang in the ranking", () -> HeroTest.rowOf("list", name) != null);
		HeroTest.tapRow(HeroTest.rowOf("list", name));
		Game.await("its details", () -> alertText().startsWith(name));
		Game.act("close");
		SocialTest.as(SocialTest.other(SocialTest.unique("B")), 12, 1, o -> o.writeUTF(GangTest.name("G", 5))); // a second gang
		Game.tap("fmoney");
		Game.await("the funds ranking", () -> HeroTest.rows("list") > 1 && "fmoney".equals(BattleTest.field(com.ea.product.frame.RiskFrame.instance, "topListTag")));
		for (int i = 0; i < HeroTest.rows("list"); i++) // each row shows its place beside the name
			assertEquals(String.valueOf(i + 1), HeroTest.rowText("list", i, "right"));
		Game.backToMap();
	}

	/** The first link (a Button the text area made of an a-tag) under the widget. */
	static ActionWidget link(Widget w) {
		for (Widget c = w.getChild(); c != null; c = c.next) {
			ActionWidget l = c instanceof com.ea.engine.ui.widget.Button ? (ActionWidget) c : link(c);
			if (l != null)
				return l;
		}
		return null;
	}

	/** Sunday's activities, back to Monday's, an activity's details and the way to its NPC. */
	@Test
	public void activityCalendar() throws Exception {
		open(null, null);
		Game.await("Monday", () -> HeroTest.rows("list") == 2);
		Game.tap("cyclb");
		Game.tap("6");
		Game.await("Sunday", () -> "Bang chiến".equals(left("list", 0)));
		assertEquals("Chủ nhật", ((ActionWidget) Game.widget("cyclb")).getText());
		Game.tap("cyclb");
		Game.tap("0");
		Game.await("Monday again", () -> "Săn boss".equals(left("list", 0)));
		HeroTest.tapRow("list", 0);
		Game.awaitScreen("inff");
		assertTrue(((Label) Game.widget("desc")).getText().contains("Săn boss"));
		link(Game.widget("desc")).processActionEvent();
		Game.widget("senf");
		Thread.sleep(500); // the popup laid out
		Game.tap("senf");
		Game.awaitScreen("risk");
	}

	/** A gift claimed goes off the list into the bag; a wrong code is refused, the right one pays. */
	@Test
	public void rewardsAndGiftCode() throws Exception {
		open("acrewa", "rewa");
		Game.await("the rewards", () -> HeroTest.rows("rewali") == 3);
		HeroTest.tapRow("rewali", 0);
		Game.await("the gift claimed", () -> HeroTest.rows("rewali") == 2);
		Map<String, Object> r = WorldTest.role();
		int jyb = (Integer) r.get("jyb");
		HeroTest.tapRow(HeroTest.rowOf("rewali", "Mã quà tặng"));
		Game.typeInTextBox("SAI");
		Game.await("the refusal", () -> "Mã xác nhận không đúng".equals(alertText()));
		Game.act("close");
		HeroTest.tapRow(HeroTest.rowOf("rewali", "Mã quà tặng"));
		Game.typeInTextBox("TANTHU");
		Game.await("the code used", () -> HeroTest.rows("rewali") == 1);
		assertEquals(jyb + 100, r.get("jyb"));
		Game.backToMap();
	}

	/** The points reached give the first reward, once; a reward's details. */
	@Test
	public void activityPoints() throws Exception {
		open("achydf", "hydf");
		Game.await("the tasks", () -> HeroTest.rows("hydlist") == 3);
		Game.await("the rewards", () -> "Có thể nhận".equals(HeroTest.rowText("jilist", 0, "right")));
		assertEquals("Chưa đạt được", HeroTest.rowText("jilist", 1, "right"));
		HeroTest.tapRow("jilist", 0);
		Game.tap("lqitem");
		Game.await("the reward claimed", () -> "Đã nhận".equals(HeroTest.rowText("jilist", 0, "right")));
		assertEquals(null, UI.getDesktopWidget("lqmenu")); // closed on the choice, off the list
		HeroTest.tapRow("jilist", 1);
		Game.tap("cklb");
		Game.await("its details", () -> HeroTest.text("box").startsWith("Túi 30 điểm"));
		Game.backToMap();
	}

	/** A card with no number, then a card the stand-in refuses; an SMS goes out; nothing is credited. */
	@Test
	public void rechargeIsNeverCredited() throws Exception {
		Object jyb = WorldTest.role().get("jyb");
		open("acpayfs", "payfs");
		assertEquals(5, HeroTest.rows("rech"));
		assertEquals("1Nạp thẻ", HeroTest.rowText("rech", 0, "title"));
		HeroTest.tapRow("rech", 0);
		Game.awaitScreen("paylt");
		assertEquals("Nạp thẻ", ((ActionWidget) Game.widget("title")).getText());
		HeroTest.tapRow("list", 0);
		Game.awaitScreen("rech");
		Game.tap("recharge");
		Game.await("the empty number", () -> "Số thẻ nạp không thể để trống".equals(alertText()));
		Game.await("the message gone", () -> UI.getTopPopupBox() == null);
		Game.type("num", "123456789");
		Game.type("psd", "0000");
		Game.tap("recharge");
		Game.await("the refusal", () -> alertText().contains("chưa thanh toán"));
		Game.act("close");
		Game.awaitScreen("paylt");
		Game.act("!back");
		Game.awaitScreen("payfs");
		int sent = MessageConnection.SENT.size();
		HeroTest.tapRow("rech", 1);
		Game.awaitScreen("paylt");
		HeroTest.tapRow("list", 0);
		Game.await("the SMS", () -> MessageConnection.SENT.size() == sent + 1);
		Map<String, Object> r = WorldTest.role();
		assertEquals(2, ((List<?>) r.get("_payLog")).size());
		assertEquals(jyb, r.get("jyb"));
		Game.backToMap();
	}

	/** The history lists each attempt as unpaid. */
	@Test
	public void rechargeHistory() throws Exception {
		open("acpayfs", "payfs");
		Game.tap("czjl");
		Game.awaitScreen("payrd");
		assertEquals("Lịch sử nạp", ((ActionWidget) Game.widget("title")).getText());
		Object log = WorldTest.role().get("_payLog");
		int n = log == null ? 0 : ((List<?>) log).size();
		Game.await("the lines", () -> HeroTest.rows("list") == n);
		for (int i = 0; i < n; i++)
			assertTrue(left("list", i).endsWith("chưa thanh toán"));
		Game.backToMap();
	}
}
