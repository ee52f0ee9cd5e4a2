package com.ea.product;

import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.world.Entity;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** NPCs (talk, services, shop, quiz, flag) and tasks (accept, deliver, log, travel, progress). */
public class NpcTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/** On the map screen with the harness's role, its map's NPC there. */
	static void inWorld() throws Exception {
		Game.inWorld();
		role().put("_rand", 0); // no encounter stops a walk to an NPC
		Player.player.setRand(0);
		Game.await("the NPC", () -> npc() != null);
	}

	/** The stand-in's record of the role the client plays. */
	static Map<String, Object> role() throws Exception {
		Field f = standin.GameServer.class.getDeclaredField("roles");
		f.setAccessible(true);
		return ((Map<Integer, Map<String, Object>>) f.get(Game.server)).get(Player.player.getId());
	}

	static Entity npc() {
		if (RiskScene.risk == null || RiskScene.risk.getBoard() == null)
			return null;
		Vector chars = RiskScene.risk.getBoard().getCharacters();
		for (int i = 0; i < chars.size(); i++) {
			Object l = ((DCharacter) chars.elementAt(i)).getCharacterListener();
			if (l instanceof Entity && !(l instanceof Player))
				return (Entity) l;
		}
		return null;
	}

	/** The player bumps into the map's NPC: the message DCharacter sends then (its menu opens). */
	static void meetNpc() throws Exception {
		Game.onWorker(() -> npc().getCharacter().getCharacterListener().onMessage(DCharacter.STEP_NPC, null));
		Game.widget("nmenu");
	}

	/** Taps the menu row of that text in the open NPC menu. */
	static void pick(String txt) throws Exception {
		pick("nmenu", txt);
	}

	/** Focuses and acts on the row of that text (its Label txt) in the list. */
	static void pick(String list, String txt) throws Exception {
		List menu = (List) Game.widget(list);
		for (Widget w = menu.getFirstItemWidget(); w != null; w = w.next)
			if (txt.equals(((Label) w.getWidget("txt")).getText())) {
				w.requestFocus();
				Game.key(Canvas.FIRE);
				return;
			}
		throw new AssertionError("no menu row " + txt);
	}

	/** Focuses (onFocus) then acts on (FIRE) the row of list whose record passes the test. */
	static void choose(String list, java.util.function.Predicate<Object> row) throws Exception {
		Game.await("a row in " + list, () -> {
			for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next)
				if (w.getDataProvider() != null && row.test(w.getDataProvider()))
					return true;
			return false;
		});
		for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next)
			if (w.getDataProvider() != null && row.test(w.getDataProvider())) {
				w.requestFocus();
				Thread.sleep(200);
				Game.key(Canvas.FIRE);
				return;
			}
	}

	/** The count of the stand-in's bag slots holding items of that name. */
	static int held(String name) throws Exception {
		int n = 0;
		for (Map<String, Object>[] page : (Map<String, Object>[][]) role().get("_bag"))
			for (Map<String, Object> s : page)
				if (s != null && name.equals(((Map<String, Object>) s.get("item")).get("name")))
					n += ((Number) s.get("num")).intValue();
		return n;
	}

	static int money() throws Exception {
		return ((Number) role().get("slver")).intValue();
	}

	/** Waits for the message popup's text, then closes it. */
	static void message(String text) throws Exception {
		Game.await("the message " + text, () -> UI.getDesktopWidget("mesg") != null && text.equals(((Label) UI.getDesktopWidget("mesg")).getText()));
		Game.act("close");
	}

	static String text(String name) {
		Widget w = Game.widget(name);
		return w instanceof TextArea ? ((TextArea) w).getText() : ((Label) w).getText();
	}

	/** Closes every popup of the current screen. */
	static void closeAll() throws Exception {
		while (UI.getTopPopupBox() != null)
			Game.act("close");
	}

	@Test
	public void talkToTheNpc() throws Exception {
		inWorld();
		meetNpc();
		pick("Trò chuyện");
		Game.await("the dialogue", () -> "NPC 1".equals(text("taker")));
		assertTrue(text("mess").startsWith("Chào ngươi, lữ khách."));
		long paused = pausedScripts();
		Game.tap("ntsay"); // "Tiếp": the script goes on to its end
		Game.await("the dialogue closed, its script ended", () -> UI.getDesktopWidget("nsay") == null && pausedScripts() == paused - 1);
		Game.awaitScreen("risk");
	}

	/** A server script's guide dialog (the guide verb, ntgd): a choice goes on with the script and closes the dialog. */
	@Test
	public void guideDialogClosesOnAChoice() throws Exception {
		inWorld();
		long paused = pausedScripts();
		Game.onWorker(() -> { // as the script pushed by the server (ROLE_EXECUTE_SCRIPT) runs
			com.ea.engine.script.Script s = new com.ea.engine.script.Script("", "guide(\"ntgd\", \"Hi\", \" \", \"ok=OK\")", Player.player);
			s.setActionHandler(Player.player);
			s.execute(false);
		});
		Game.await("the dialog", () -> UI.getDesktopWidget("ntgd") != null && ((List) Game.widget("meli")).getFirstItemWidget() != null);
		Thread.sleep(300); // laid out
		Game.tap(((List) Game.widget("meli")).getFirstItemWidget());
		Game.await("the dialog closed", () -> UI.getDesktopWidget("ntgd") == null);
		Game.await("its script ended", () -> pausedScripts() == paused);
	}

	/** How many scripts wait in a dialogue (NPC and server scripts run on threads of their own). */
	static long pausedScripts() {
		return Thread.getAllStackTraces().values().stream().filter(t -> java.util.Arrays.stream(t)
				.anyMatch(f -> "pause".equals(f.getMethodName()) && "com.ea.engine.script.Script".equals(f.getClassName()))).count();
	}

	@Test
	public void healingServiceRestoresTheRole() throws Exception {
		inWorld();
		role().put("hp", 7);
		Game.onWorker(() -> Player.player.set("hp", 7));
		meetNpc();
		pick("Hồi phục");
		Game.await("the service's answer", () -> UI.getDesktopWidget("mess") != null && text("mess").startsWith("Đã hồi phục: HP "));
		assertEquals(role().get("maxhp"), role().get("hp"));
		Game.await("the healed hp on the client", () -> role().get("maxhp").equals(Player.player.getCurrentHp()));
		assertTrue(text("mess").startsWith("Đã hồi phục: HP " + role().get("maxhp") + "/"));
		closeAll();
	}

	@Test
	public void buyFromTheShopAndTooLittleMoneyIsRefused() throws Exception {
		inWorld();
		int before = money(), potions = held("Bình máu");
		meetNpc();
		pick("Mua đồ");
		Game.awaitScreen("nbuy");
		choose("pali", r -> "Bình máu".equals(((com.ea.product.module.Module) r).getName()));
		Game.tap("gbuy");
		Game.type("txt", "2");
		Game.act("onac");
		Game.await("the potions in the bag", () -> held("Bình máu") == potions + 2);
		assertEquals(before - 20, money());
		assertEquals(null, UI.getDesktopWidget("bmen")); // the item's menu closed on "Mua"
		role().put("slver", 5);
		Game.act("close"); // the number popup, whose OK the action above stood for
		choose("pali", r -> "Bình máu".equals(((com.ea.product.module.Module) r).getName()));
		Game.tap("gbuy");
		Game.type("txt", "1");
		Game.act("onac");
		message("Không đủ bạc");
		assertEquals(potions + 2, held("Bình máu"));
		role().put("slver", before - 20);
		choose("pali", r -> "Kiếm đồng".equals(((com.ea.product.module.Module) r).getName()));
		Game.tap("gmes"); // a good's details, though the role holds none of it
		Game.await("the details", () -> UI.getDesktopWidget("qpif") != null && text("box").contains("Kiếm đồng"));
		closeAll();
		Game.act("nbak");
		Game.awaitScreen("risk");
	}

	@Test
	public void sellFromTheBag() throws Exception {
		inWorld();
		buy("Bình máu"); // so that the role's own potions stay
		int before = money(), potions = held("Bình máu");
		meetNpc();
		pick("Bán đồ");
		Game.awaitScreen("nsell");
		choose("pali", r -> "Bình máu".equals(((com.ea.product.module.Itemz) r).getItemName()));
		assertTrue(text("desc"), text("desc").contains("[Loại]:Thuốc"));
		Game.tap("gsel");
		Game.type("txt", "1");
		Game.act("onac");
		Game.await("the potion sold", () -> held("Bình máu") == potions - 1);
		assertEquals(before + 5, money());
		Game.tap("gsel");
		String stack = ((com.ea.engine.ui.widget.TextField) Game.widget("txt")).getText(); // the field starts at the stack
		Game.type("txt", "9"); // more than the stack holds: the field holds the stack
		assertEquals(stack, ((com.ea.engine.ui.widget.TextField) Game.widget("txt")).getText());
		closeAll();
		Game.act("!back");
		Game.awaitScreen("risk");
	}

	@Test
	public void quizScoresTheAnswers() throws Exception {
		inWorld();
		int before = money();
		meetNpc();
		pick("Đố vui");
		Game.await("the first question", () -> UI.getDesktopWidget("anst") != null && "Thủ đô của Việt Nam là?".equals(text("mess")));
		assertTrue(Integer.parseInt(text("time")) > 20); // the countdown from 30 s
		pick("meli", "Hà Nội");
		Game.await("the second question", () -> UI.getDesktopWidget("anst") != null && "Hai cộng ba bằng mấy?".equals(text("mess")));
		pick("meli", "4");
		Game.await("the score", () -> UI.getDesktopWidget("nsay") != null && "Đúng 1/2 câu, thưởng 10 bạc.".equals(text("mess")));
		assertEquals(before + 10, money());
		closeAll();
	}

	@Test
	public void captureTheFlagOnce() throws Exception {
		inWorld();
		meetNpc();
		pick("Cướp cờ");
		Game.widget("createnullpop");
		Game.await("the flag taken", () -> UI.getDesktopWidget("nsay") != null && text("mess").endsWith(" đã cướp được cờ."));
		assertEquals(role().get("id"), npcRecord().get("_holder"));
		closeAll();
		meetNpc();
		pick("Cướp cờ");
		Game.await("the refusal to end the bar", () -> UI.getDesktopWidget("createnullpop") == null);
		closeAll();
	}

	/** The stand-in's record of the map's NPC. */
	static Map<String, Object> npcRecord() throws Exception {
		Field f = standin.GameServer.class.getDeclaredField("maps");
		f.setAccessible(true);
		for (Map<String, Object> m : (java.util.List<Map<String, Object>>) f.get(Game.server))
			for (Map<String, Object> n : (java.util.List<Map<String, Object>>) m.get("_npcs"))
				if (((Number) n.get("id")).intValue() == npc().getId())
					return n;
		return null;
	}

	/** The stand-in's copy of a task the role holds, or null. */
	static Map<String, Object> heldTask(int id) throws Exception {
		Map<Integer, Map<String, Object>> tasks = (Map<Integer, Map<String, Object>>) role().get("_tasks");
		return tasks == null ? null : tasks.get(id);
	}

	/** Takes the task of that menu row from the NPC, as a user would. */
	static void accept(String row, int id) throws Exception {
		meetNpc();
		pick(row);
		Game.await("the offer", () -> UI.getDesktopWidget("meli") != null);
		pick("meli", "Nhận");
		Game.await("the task in hand", () -> Player.player.getTask(id) != null);
		closeAll();
	}

	@Test
	public void acceptATask() throws Exception {
		inWorld();
		accept("Nhiệm vụ: Tuần tra", 1004);
		assertEquals("nfin", heldTask(1004).get("state"));
		assertEquals("Tuần tra", Player.player.getTask(1004).getName());
		meetNpc();
		Game.await("the row's new state", () -> {
			for (Widget w = ((List) Game.widget("nmenu")).getFirstItemWidget(); w != null; w = w.next)
				if (((com.ea.engine.ui.DataProvider) w.getDataProvider()).getValue("task") != null
						&& ((com.ea.product.module.Task) ((com.ea.engine.ui.DataProvider) w.getDataProvider()).getValue("task")).getId() == 1004)
					return "nfin".equals(((com.ea.product.module.Task) ((com.ea.engine.ui.DataProvider) w.getDataProvider()).getValue("task")).getState());
			return false;
		});
		closeAll();
	}

	static final String DONE = "Nhiệm vụ đã hoàn thành, có tìm đường về trả nhiệm vụ không?";

	@Test
	public void answerTheQuestionOfATask() throws Exception {
		inWorld();
		accept("Nhiệm vụ: Câu hỏi của trưởng làng", 1001);
		meetNpc();
		pick("Nhiệm vụ: Câu hỏi của trưởng làng");
		Game.await("the question", () -> UI.getDesktopWidget("meli") != null && "Thủ đô của Việt Nam là?".equals(text("mess")));
		pick("meli", "Huế");
		Game.await("the wrong answer said", () -> UI.getDesktopWidget("nsay") != null && "Sai rồi, hãy nghĩ lại.".equals(text("mess")));
		assertEquals("nfin", heldTask(1001).get("state"));
		long paused = pausedScripts();
		Game.softKey(false); // "Thoát"
		Game.await("the dialogue closed, its script ended", () -> UI.getTopPopupBox() == null && pausedScripts() == paused - 1);
		meetNpc();
		pick("Nhiệm vụ: Câu hỏi của trưởng làng");
		Game.await("the question", () -> UI.getDesktopWidget("meli") != null && "Thủ đô của Việt Nam là?".equals(text("mess")));
		pick("meli", "Hà Nội");
		message("Câu hỏi của trưởng làng" + DONE);
		assertEquals("fin", heldTask(1001).get("state"));
		assertEquals("fin", Player.player.getTask(1001).getState());
		closeAll();
	}

	@Test
	public void deliverATaskPickingAReward() throws Exception {
		inWorld();
		int before = money(), swords = held("Kiếm đồng");
		accept("Nhiệm vụ: Lời chào", 1003); // done by taking it (its done prompt closed with the offer)
		Game.await("the task done", () -> "fin".equals(Player.player.getTask(1003).getState()));
		meetNpc();
		pick("Nhiệm vụ: Lời chào");
		Game.await("the thanks", () -> UI.getDesktopWidget("meli") != null);
		pick("meli", "Nhận thưởng");
		choose("rwlt", r -> "Kiếm đồng".equals(((com.ea.product.module.Module) r).getName()));
		Game.await("the task delivered", () -> Player.player.getTask(1003) == null);
		assertEquals(swords + 1, held("Kiếm đồng"));
		assertEquals(before + 20, money());
		assertEquals(null, heldTask(1003));
		closeAll();
	}

	/** The wolf task in hand (taken from the NPC when not yet), for the task log's jobs. */
	static void holdWolf() throws Exception {
		if (Player.player.getTask(1002) == null)
			accept("Nhiệm vụ: Diệt sói", 1002);
	}

	/** Opens the task log from the map's function menu and acts on the wolf task's row. */
	static void openWolfInLog() throws Exception {
		Game.act("oprt");
		Game.widget("opmn");
		Game.act("go(tklt)");
		Game.awaitScreen("tklt");
		choose("yjlt", r -> ((com.ea.product.module.Task) r).getId() == 1002);
		Game.widget("ppyj");
	}

	@Test
	public void taskLogAndDetails() throws Exception {
		inWorld();
		holdWolf();
		openWolfInLog();
		Label state = null;
		for (Widget w = ((List) Game.widget("yjlt")).getFirstItemWidget(); w != null; w = w.next)
			if (((com.ea.product.module.Task) w.getDataProvider()).getId() == 1002)
				state = (Label) w.getWidget("right");
		assertEquals(com.ea.product.module.Config.taskState("nfin"), state.getText());
		Game.act("go(tkif)");
		Game.awaitScreen("tkif");
		assertEquals("Diệt sói", text("name"));
		assertTrue(text("desc").contains("Sói0/3"));
		Game.act("!back");
		Game.awaitScreen("tklt");
		closeAll();
		Game.act("!back");
		Game.awaitScreen("risk");
	}

	@Test
	public void browseTheTasksICanTake() throws Exception {
		inWorld();
		holdWolf();
		Game.act("oprt");
		Game.widget("opmn");
		Game.act("go(tklt)");
		Game.awaitScreen("tklt");
		Game.tap("kjbu");
		Game.await("the tasks to take", () -> ((List) Game.widget("kjlt")).getFirstItemWidget() != null);
		java.util.Set<Integer> shown = new java.util.HashSet<Integer>();
		for (Widget w = ((List) Game.widget("kjlt")).getFirstItemWidget(); w != null; w = w.next)
			shown.add(((com.ea.product.module.Task) w.getDataProvider()).getId());
		assertTrue(!shown.contains(1002)); // in hand already
		for (int id : new int[] { 1001, 1002, 1003, 1004 })
			assertEquals(id + " shown", Player.player.getTask(id) == null && !((java.util.Set<?>) role().get("_done")).contains(id), shown.contains(id));
		Game.act("!back");
		Game.awaitScreen("risk");
	}

	@Test
	public void shareATaskOnlyWithATeam() throws Exception {
		inWorld();
		holdWolf();
		openWolfInLog();
		Game.tap("sharetk");
		message("Ngươi chưa có đội");
		SecondClient mate = new SecondClient(Game.account("mate"), Game.account("M"));
		mate.send(16, 3, new Object[] { Integer.valueOf(Player.player.getId()) }); // joins the role's team
		choose("yjlt", r -> ((com.ea.product.module.Task) r).getId() == 1002);
		Game.tap("sharetk");
		Game.await("the task shared", () -> {
			Field f = standin.GameServer.class.getDeclaredField("roles");
			f.setAccessible(true);
			Map<String, Object> m = ((Map<Integer, Map<String, Object>>) f.get(Game.server)).get(mate.roleId);
			return m.get("_tasks") != null && ((Map<?, ?>) m.get("_tasks")).containsKey(1002);
		});
		boolean pushed = false;
		for (SecondClient.Reply r : mate.send(3, 3, new Object[] { Byte.valueOf((byte) 0), Byte.valueOf((byte) 0), Byte.valueOf((byte) 20), Byte.valueOf((byte) 20), Byte.valueOf((byte) 0) }))
			pushed |= r.main == 8 && r.sub == -3; // TASK_NOTICE_GET
		assertTrue(pushed);
		mate.send(16, 5, new Object[] { Integer.valueOf(mate.roleId) }); // and leaves it
		closeAll();
		Game.act("!back");
		Game.awaitScreen("risk");
	}

	@Test
	public void abandonATask() throws Exception {
		inWorld();
		holdWolf();
		openWolfInLog();
		Game.tap("retk");
		Game.await("the row gone", () -> {
			for (Widget w = ((List) Game.widget("yjlt")).getFirstItemWidget(); w != null; w = w.next)
				if (((com.ea.product.module.Task) w.getDataProvider()).getId() == 1002)
					return false;
			return true;
		});
		assertEquals(null, Player.player.getTask(1002));
		assertEquals(null, heldTask(1002));
		closeAll();
		Game.act("!back");
		Game.awaitScreen("risk");
	}

	/** Focuses and acts on the link of that text in the task details (a button the TextArea made of its markup). */
	static void link(String text) throws Exception {
		Widget w = Game.widget("desc");
		Game.await("the link " + text, () -> find(w, text) != null);
		find(w, text).requestFocus();
		Game.key(Canvas.FIRE);
	}

	/** The button or label of that text under a widget. */
	static Widget find(Widget in, String text) {
		for (Widget c = in.getChild(); c != null; c = c.next) {
			if (text.equals(c instanceof com.ea.engine.ui.widget.ActionWidget ? ((com.ea.engine.ui.widget.ActionWidget) c).getText() : c instanceof Label ? ((Label) c).getText() : null))
				return c;
			Widget f = find(c, text);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Buys one item of the NPC's shop, as the shop's test does. */
	static void buy(String name) throws Exception {
		buy(name, 1);
	}

	static void buy(String name, int n) throws Exception {
		meetNpc();
		pick("Mua đồ");
		Game.awaitScreen("nbuy");
		choose("pali", r -> name.equals(((com.ea.product.module.Module) r).getName()));
		Game.tap("gbuy");
		Game.type("txt", "" + n);
		Game.act("onac");
		Game.await(name + " in the bag", () -> held(name) > 0);
		closeAll();
		Game.act("nbak");
		Game.awaitScreen("risk");
	}

	@Test
	public void travelToTheTaskWalkingOrByBeacon() throws Exception {
		inWorld();
		holdWolf();
		openWolfInLog();
		Game.tap("findpth"); // walks to the NPC who gives the task: its menu opens on arrival
		Game.awaitScreen("risk");
		Game.widget("nmenu");
		closeAll();
		openWolfInLog();
		Game.act("go(tkif)");
		Game.awaitScreen("tkif");
		link("Cờ dẫn đường dịch chuyển"); // the beacon link of the details
		message("Ngươi không có Đạo bia");
		Game.act("!back");
		Game.awaitScreen("tklt");
		closeAll();
		Game.act("!back");
		Game.awaitScreen("risk");
		buy("Đạo bia");
		openWolfInLog();
		Game.act("go(tkif)");
		Game.awaitScreen("tkif");
		link("Cờ dẫn đường dịch chuyển");
		Game.await("the role at the target", () -> Integer.valueOf(14).equals(role().get("_x")) && Integer.valueOf(12).equals(role().get("_y")));
		assertEquals(0, held("Đạo bia"));
		Game.awaitScreen("risk");
	}

	@Test
	public void followATaskHintAndTheTracker() throws Exception {
		inWorld();
		if (Player.player.getTask(1002) != null) { // given up first, to take it anew
			openWolfInLog();
			Game.tap("retk");
			Game.await("the wolf task given up", () -> Player.player.getTask(1002) == null);
			closeAll();
			Game.act("!back");
			Game.awaitScreen("risk");
		}
		meetNpc();
		pick("Nhiệm vụ: Diệt sói");
		Game.await("the offer", () -> UI.getDesktopWidget("meli") != null);
		pick("meli", "Nhận");
		Game.widget("ntif");
		assertEquals("Diệt sói: Diệt 3 con sói ở bìa làng.", ((TextArea) Game.widget("ntif").getWidget("mess")).getText());
		assertEquals("Sói", ((com.ea.engine.ui.widget.ActionWidget) Game.widget("bunam")).getText());
		Game.widget("bunam").requestFocus(); // the way to the target
		Game.key(Canvas.FIRE);
		Game.await("the way shown (unless the role stands there, e.g. after the beacon)", () -> UI.getDesktopWidget("fnwy") != null
				|| Player.player.getCharacter().getCol() == 14 && Player.player.getCharacter().getRow() == 12);
		closeAll();
		Game.act("showtaskzy");
		Game.widget("tasklt");
		Game.act("taskzyclose");
		Game.await("the tracker closed", () -> UI.getDesktopWidget("tkzy") == null);
	}

	@Test
	public void deliverATaskHandingAnItemOver() throws Exception {
		inWorld();
		buy("Kiếm đồng", 2); // a stack of two: the task takes the one it asks for
		int before = money(), swords = held("Kiếm đồng");
		accept("Nhiệm vụ: Kiếm cho lính gác", 1005);
		meetNpc();
		pick("Nhiệm vụ: Kiếm cho lính gác");
		Game.await("the question", () -> UI.getDesktopWidget("meli") != null);
		pick("meli", "Giao đồ");
		Game.widget("pypp");
		choose("pali", r -> "Kiếm đồng".equals(((com.ea.product.module.Itemz) r).getItemName()));
		Game.widget("tm2").requestFocus();
		Game.key(Canvas.FIRE); // hand it over: into the first free slot
		Game.await("the item's menu closed", () -> "pypp".equals(UI.getTopPopupBox().name));
		Game.tap("payitem");
		Game.await("the task delivered", () -> Player.player.getTask(1005) == null);
		assertEquals(null, UI.getDesktopWidget("pypp")); // handed in, the popup closed
		assertEquals(swords - 1, held("Kiếm đồng"));
		assertEquals(before + 40, money());
		closeAll();
	}

	@Test
	public void deliverATaskHandingAPetOver() throws Exception {
		inWorld();
		int before = money();
		accept("Nhiệm vụ: Thú cho thợ săn", 1006);
		meetNpc();
		pick("Nhiệm vụ: Thú cho thợ săn");
		Game.await("the question", () -> UI.getDesktopWidget("meli") != null);
		pick("meli", "Giao đồ");
		Game.widget("ptst");
		choose("ptlt", r -> "Tiểu Thỏ".equals(((com.ea.product.module.Module) r).getName()));
		Game.awaitScreen("pypt");
		assertEquals("Tiểu Thỏ", text("name"));
		Game.tap("paypet");
		Game.awaitScreen("risk");
		Game.await("the task delivered", () -> Player.player.getTask(1006) == null);
		assertEquals(before + 60, money());
		Field f = standin.GameServer.class.getDeclaredField("pets");
		f.setAccessible(true);
		for (Map<String, Object> p : ((Map<Integer, Map<String, Object>>) f.get(Game.server)).values())
			assertTrue(!"Tiểu Thỏ".equals(p.get("name")) || p.get("_owner") != role());
		closeAll();
	}
}
