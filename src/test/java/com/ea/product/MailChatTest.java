package com.ea.product;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.world.RiskScene;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Mail between two roles (the client's and a SecondClient's), mail to the GM, chat, whisper, loudspeaker, chat log. */
public class MailChatTest {
	static SecondClient other;
	static String otherName;

	@BeforeClass
	public static void start() throws Exception {
		MarketTest.inWorld();
		otherName = Game.account("B");
		other = new SecondClient(Game.account("mb"), otherName);
	}

	static Map<String, Object> role(int id) throws Exception {
		Field f = standin.GameServer.class.getDeclaredField("roles");
		f.setAccessible(true);
		return ((Map<Integer, Map<String, Object>>) f.get(Game.server)).get(id);
	}

	static java.util.List<Map<String, Object>> box(Map<String, Object> role) {
		java.util.List<Map<String, Object>> l = (java.util.List<Map<String, Object>>) role.get("_mail");
		return l == null ? new ArrayList<Map<String, Object>>() : l;
	}

	/** The other role mails the client's role: text, silver sent, silver asked, no items. */
	static void otherMails(String text, int fslver, int sslver) throws Exception {
		other.send(11, 1, new Object[] { Game.role, text, fslver, 0, sslver, 0, (short) 0 });
	}

	/** The chat lines (tag, speaker, text) the other role has been pushed since its last request. */
	static java.util.List<String> otherHears() throws Exception {
		java.util.List<String> l = new ArrayList<String>();
		for (SecondClient.Reply r : other.send(99, 1, new Object[] { "poll" }))
			if (r.main == 15 && r.sub == -1) {
				String tag = r.body.readUTF();
				r.body.readInt();
				l.add(tag + "|" + r.body.readUTF() + "|" + r.body.readUTF());
			}
		return l;
	}

	static void fireRow(String list, String lbl, String txt) throws Exception {
		Game.await("row " + txt, () -> row(list, lbl, txt) != null);
		row(list, lbl, txt).requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
	}

	static Widget row(String list, String lbl, String txt) {
		for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next) {
			Widget l = w.getWidget(lbl);
			if (l != null && txt.equals(((Label) l).getText()))
				return w;
		}
		return null;
	}

	static long lastLine;

	/** Taps send, no sooner than the client's 5 s between two lines allows. */
	static void say() throws Exception {
		long wait = lastLine + 5500 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		Game.tap("send");
		lastLine = System.currentTimeMillis();
	}

	static String alert() {
		return ((Label) Game.widget("mesg")).getText();
	}

	/** Opens a screen from the map's function menu: its button op<id>. */
	static void fromMenu(String id) throws Exception {
		Game.act("oprt");
		Game.widget("opmn");
		Game.tap("op" + id);
		Game.awaitScreen("pris".equals(id) ? "rpri" : id);
	}

	/** The chat log from the map's menu on a channel, and the menu of the speaker of its (last) line with that text. */
	static void speakerMenu(String channel, String text) throws Exception {
		fromMenu("clog");
		Game.tap("chan");
		Game.tap(channel);
		Game.await("the line in the log", () -> logLine(text) != null);
		assertNull("no menu before the user asks for one", UI.getTopPopupBox());
		logLine(text).requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
		Game.await("the speaker's menu", () -> UI.getTopPopupBox() != null && "clme".equals(UI.getTopPopupBox().name));
	}

	/** The chat log's last line with that text, or null. */
	static Widget logLine(String text) {
		Widget line = null;
		for (Widget w = ((List) Game.widget("chlog")).getFirstItemWidget(); w != null; w = w.next)
			if (((Label) w.getWidget("txt")).getText().contains(text))
				line = w;
		return line;
	}

	/** Opens the newest mail of the other role in the mailbox. */
	static void openMailbox() throws Exception {
		fromMenu("mlst");
	}

	static void readMail() throws Exception {
		openMailbox();
		fireRow("mals", "name", otherName);
		Game.tap("read");
		Game.awaitScreen("mred");
	}

	/** An empty recipient is refused; a mail with silver, an item from the bag and a pet (its text naming its race) reaches the other role's mailbox. */
	@Test
	public void sendMailWithSilver() throws Exception {
		MarketTest.inWorld();
		Map<String, Object> me = NpcTest.role(), them = role(other.roleId);
		int silver = ((Number) me.get("slver")).intValue();
		fromMenu("msed");
		Game.type("smes", "Chào bạn");
		Game.tap("semail");
		MarketTest.shows("Hãy nhập người nhận và nội dung");
		Game.type("snam", otherName);
		Game.tap("zsyl");
		MarketTest.input(100);
		assertEquals("100", ((TextField) Game.widget("fslver")).getText());
		Map<String, Object> slot = MarketTest.firstSlot(me);
		String item = (String) ((Map<String, Object>) slot.get("item")).get("name");
		int had = MarketTest.bagCount(item);
		Game.tap("puti");
		Game.await("the bag", () -> ((List) Game.widget("pali")).getFirstItemWidget() != null);
		((List) Game.widget("pali")).getFirstItemWidget().requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
		Game.tap("itpu");
		MarketTest.input(1);
		Game.await("the item attached", () -> MarketTest.label("gname").startsWith(item));
		Game.tap("itm1");
		Game.await("the empty slot's menu", () -> UI.getTopPopupBox() != null && "nime".equals(UI.getTopPopupBox().name));
		Game.tap(UI.getTopPopupBox().getWidget("putp"));
		Game.await("the pets", () -> ((List) Game.widget("ptlt")).getFirstItemWidget() != null);
		((List) Game.widget("ptlt")).getFirstItemWidget().requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
		Game.tap("pepu");
		Game.await("the pet's text names its race", () -> ((TextArea) Game.widget("desc")).getText().contains("[Chủng tộc]:Thú"));
		Game.tap("semail");
		Game.awaitScreen("risk");
		Map<String, Object> m = box(them).get(0);
		assertEquals("Chào bạn", m.get("desc"));
		assertEquals(100, m.get("fslver"));
		assertEquals(silver - 100, me.get("slver"));
		assertEquals(2, ((java.util.List<?>) m.get("pack")).size());
		assertEquals("pet", ((Map<String, Object>) ((java.util.List<?>) m.get("pack")).get(1)).get("cate"));
		assertEquals(had - 1, MarketTest.bagCount(item));
	}

	/** The other role's mail is listed under its name and opens with its text. */
	@Test
	public void readMailFromTheOtherRole() throws Exception {
		MarketTest.inWorld();
		otherMails("Thư đọc thử", 0, 0);
		readMail();
		String text = ((TextArea) Game.widget("smes")).getText();
		assertTrue(text, text.contains(otherName) && text.contains("Thư đọc thử"));
		assertEquals(1, box(NpcTest.role()).get(0).get("_read"));
		MarketTest.leave();
	}

	/** Taking a mail's attachments moves its silver and its item, and pays what it asks to the sender. */
	@Test
	public void takeAttachmentsMovesSilver() throws Exception {
		MarketTest.inWorld();
		Map<String, Object> me = NpcTest.role(), them = role(other.roleId), slot = MarketTest.firstSlot(them);
		Map<String, Object> item = (Map<String, Object>) slot.get("item");
		int mine = ((Number) me.get("slver")).intValue(), theirs = ((Number) them.get("slver")).intValue(), had = MarketTest.bagCount((String) item.get("name"));
		other.send(11, 1, new Object[] { Game.role, "Tiền gửi", 70, 0, 20, 0, (short) 1, (byte) 0, (short) ((Number) slot.get("index")).intValue(), slot.get("cate"),
				item.get("id"), (short) 1 });
		readMail();
		Game.tap("sel");
		Game.tap("mget");
		Game.awaitScreen("mlst");
		Game.await("the silver", () -> ((Number) me.get("slver")).intValue() == mine + 50);
		assertEquals(theirs - 70 + 20, them.get("slver"));
		assertEquals(0, box(me).get(0).get("fslver"));
		assertEquals(had + 1, MarketTest.bagCount((String) item.get("name")));
		MarketTest.leave();
	}

	/** A mail deleted leaves the box, one returned goes back to its sender, "delete all" keeps only mail with something attached. */
	@Test
	public void deleteReturnAndDeleteAll() throws Exception {
		MarketTest.inWorld();
		Map<String, Object> me = NpcTest.role(), them = role(other.roleId);
		otherMails("Trả lại", 0, 0);
		openMailbox();
		fireRow("mals", "name", otherName);
		Game.tap("bnce");
		Game.await("the mail back with its sender", () -> !box(them).isEmpty() && "Trả lại".equals(box(them).get(0).get("desc")));
		otherMails("Xoá", 0, 0);
		otherMails("Giữ", 5, 0);
		Game.act("nextp");
		Game.act("privp");
		Game.await("the two mails", () -> row("mals", "name", otherName) != null);
		int n = box(me).size();
		fireRow("mals", "name", otherName);
		Widget shown = row("mals", "name", otherName);
		Game.tap("delo");
		Game.await("one mail fewer", () -> box(me).size() == n - 1);
		Game.await("the list again", () -> row("mals", "name", otherName) != shown);
		fireRow("mals", "name", otherName);
		Game.tap("del");
		Game.await("only mail with something attached", () -> {
			for (Map<String, Object> m : box(me))
				if (((java.util.List<?>) m.get("pack")).isEmpty() && ((Number) m.get("fslver")).intValue() == 0 && ((Number) m.get("sslver")).intValue() == 0)
					return false;
			return true;
		});
		MarketTest.leave();
	}

	/** By touch: a tap on the second mail (the first has the focus) opens its menu, and "Xoá" deletes that mail, not the first; the menu opens again at "Đọc". */
	@Test
	public void tapOnAMailDeletesThatMail() throws Exception {
		MarketTest.inWorld();
		Map<String, Object> me = NpcTest.role();
		otherMails("Thư một", 0, 0);
		otherMails("Thư hai", 0, 0);
		openMailbox();
		Game.await("the two mails", () -> HeroTest.rows("mals") >= 2);
		Widget second = HeroTest.row("mals", 1);
		Widget top = HeroTest.row("mals", 0);
		Object first = top.getDataProvider().getStringValue("mid"), mid = second.getDataProvider().getStringValue("mid");
		Game.tap(second);
		Game.tap("delo");
		Game.await("that mail gone", () -> {
			for (Map<String, Object> m : box(me))
				if (mid.equals(String.valueOf(m.get("id"))))
					return false;
			return true;
		});
		assertTrue(box(me).stream().anyMatch(m -> first.equals(String.valueOf(m.get("id")))));
		Game.await("the list again", () -> HeroTest.row("mals", 0) != top);
		Game.tap(HeroTest.row("mals", 0)); // the menu opens again at its first row, so FIRE reads, not deletes
		Game.await("the menu focused", () -> UI.getTopPopupBox() != null && UI.getTopPopupBox().getFocusManager().getFocusedWidget() != null);
		assertEquals(Game.widget("read"), UI.getTopPopupBox().getFocusManager().getFocusedWidget());
		MarketTest.leave();
	}

	/** An empty text is refused; the GM gets the text. */
	@Test
	public void writeToTheGm() throws Exception {
		MarketTest.inWorld();
		fromMenu("magm");
		Game.tap("semail");
		MarketTest.shows("Hãy nhập người nhận và nội dung");
		Game.type("smes", "Xin chào GM");
		Game.tap("semail");
		Game.awaitScreen("risk");
		java.util.List<Map<String, Object>> gm = MarketTest.letters("gm");
		assertEquals("Xin chào GM", gm.get(gm.size() - 1).get("desc"));
	}

	/** New mail raises the unread notice; mailhp opens the mailbox; reading it clears the notice. */
	@Test
	public void newMailNoticeAndMailhp() throws Exception {
		MarketTest.inWorld();
		for (Map<String, Object> m : box(NpcTest.role()))
			m.put("_read", 1);
		otherMails("Thư mới", 0, 0);
		Game.await("the notice", () -> RiskScene.mailUread);
		Game.act("mailhp");
		Game.awaitScreen("mlst");
		fireRow("mals", "name", otherName);
		Game.tap("read");
		Game.awaitScreen("mred");
		Game.await("the notice cleared", () -> !RiskScene.mailUread);
		MarketTest.leave();
	}

	/** An empty line is refused; a line on the map channel reaches the other role on the map; a second one within 5 s is refused with a warning that stays over the map; a line with a lone ']' is heard as typed. */
	@Test
	public void chatOnTheMapChannel() throws Exception {
		MarketTest.inWorld();
		otherHears();
		fromMenu("talk");
		say();
		MarketTest.shows("Hãy nhập nội dung");
		Game.type("mesc", "Xin chào bản đồ");
		say();
		Game.awaitScreen("risk");
		fromMenu("talk");
		Game.type("mesc", "Lần nữa");
		Game.tap("send"); // within 5 s: refused, with a warning over the map the chat screen goes back to
		Game.awaitScreen("risk");
		Game.await("the warning over the map", () -> Game.widget("mesg").isVisible() && "Bạn nói nhanh quá, nghỉ chút đi!".equals(alert()));
		java.util.List<String> heard = new ArrayList<String>();
		Game.await("the other role hears it", () -> heard.addAll(otherHears()) && heard.contains("map|" + Game.role + "|Xin chào bản đồ"));
		assertTrue(heard.toString(), !heard.contains("map|" + Game.role + "|Lần nữa"));
		MarketTest.leave();
		fromMenu("talk");
		Game.type("mesc", "Xin chào :]"); // a ']' with no '[' before it
		say();
		Game.await("the other role hears it", () -> heard.addAll(otherHears()) && heard.stream().anyMatch(l -> l.contains("Xin chào :]")));
		assertTrue(heard.toString(), heard.contains("map|" + Game.role + "|Xin chào :]"));
	}

	/** Go(pris) opens the whisper screen; an unknown name is refused; the named role alone hears the whisper. */
	@Test
	public void whisperToTheOtherRole() throws Exception {
		MarketTest.inWorld();
		otherHears();
		fromMenu("pris");
		Game.type("mesc", "Bí mật");
		Game.type("cont", "Không có ai");
		say();
		MarketTest.shows("Không có người chơi Không có ai");
		fromMenu("pris");
		Game.type("mesc", "Bí mật");
		Game.type("cont", otherName);
		say();
		Game.await("the other role hears it", () -> otherHears().contains("prvte|" + Game.role + "|Bí mật"));
		MarketTest.leave();
	}

	/** The whisper screen lists the last five roles whispered to; whispering again to one of them loses none; the log shows the whisper as "Bạn với <name>nói:<text>". */
	@Test
	public void recentWhisperNames() throws Exception {
		MarketTest.inWorld();
		java.util.List<String> names = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			names.add(Game.account("W"));
			new SecondClient(Game.account("mw"), names.get(i));
		}
		for (int i = 0; i < 6; i++) {
			String text = "Thì thầm " + i;
			fromMenu("pris");
			Game.type("mesc", text);
			Game.type("cont", names.get(i < 5 ? i : 2)); // the sixth again to the third, already listed
			say();
			Game.await("the whisper logged", () -> logged("prvte", text));
		}
		fromMenu("pris");
		Game.tap("sena");
		java.util.List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 5; i++)
			shown.add(ItemTest.text("na" + i));
		assertEquals(names, shown);
		MarketTest.leave();
		fromMenu("clog");
		Game.tap("chan");
		Game.tap("prvte");
		Game.await("the line in the log", () -> logLine("Thì thầm 5") != null);
		String line = ((Label) logLine("Thì thầm 5").getWidget("txt")).getText();
		assertTrue(line, line.contains("nói:Thì thầm 5"));
		MarketTest.leave();
	}

	/** Whether the chat module holds a line on that channel with that text. */
	static boolean logged(String channel, String text) {
		return java.util.Arrays.stream(com.ea.product.module.Chat.getChannelMes(
				com.ea.product.module.Chat.getChannelIndex(channel))).anyMatch(l -> ((String[]) l)[1].contains(text));
	}

	/** Whether the map shows a loudspeaker line (its horn area holds one). */
	static boolean hornShown() throws Exception {
		Field f = com.ea.product.module.Chat.class.getDeclaredField("horn_show_fise");
		f.setAccessible(true);
		return f.getInt(com.ea.product.module.Chat.chat) == 2;
	}

	/** Without a horn the loudspeaker is refused; with one, everyone hears it and the map shows it; the horn is spent. */
	@Test
	public void loudspeakerSpendsAHorn() throws Exception {
		MarketTest.inWorld();
		int horns = MarketTest.bagCount("Loa");
		if (horns > 0) { // a role that bought horns in the mall test spends them first
			for (Map<String, Object>[] page : (Map<String, Object>[][]) NpcTest.role().get("_bag"))
				for (int i = 0; i < page.length; i++)
					if (page[i] != null && "Loa".equals(((Map<String, Object>) page[i].get("item")).get("name")))
						page[i] = null;
		}
		otherHears();
		fromMenu("rata");
		Game.type("mesc", "Loa loa");
		say();
		MarketTest.shows("Bạn không có loa");
		MarketTest.leave();
		NpcTest.meetNpc();
		NpcTest.pick("Cửa hàng");
		Game.awaitScreen("mbuy");
		MarketTest.fireRow("pali", "name", "Loa");
		Game.tap("gbuy");
		MarketTest.input(1);
		Game.await("the horn", () -> MarketTest.bagCount("Loa") == 1);
		MarketTest.leave();
		fromMenu("rata");
		Game.type("mesc", "Loa loa");
		say();
		Game.await("everyone hears it", () -> otherHears().contains("top|" + Game.role + "|Loa loa"));
		assertEquals(0, MarketTest.bagCount("Loa"));
		Game.await("the line on the map", () -> hornShown() && logged("systm", "Loa loa"));
		MarketTest.leave();
	}

	/** The other role's world line shows in the log; its menu opens a whisper to that speaker. */
	@Test
	public void chatLogWhisperToTheSpeaker() throws Exception {
		MarketTest.inWorld();
		other.send(15, 1, new Object[] { "world", "", "Ai đi săn không?" });
		Game.await("the line", () -> com.ea.product.module.Chat.getChannelMes(com.ea.product.module.Chat.getChannelIndex("world")).length > 0);
		speakerMenu("world", "Ai đi săn không?");
		Widget txt = logLine("Ai đi săn không?").getWidget("txt");
		Game.await("its markup rendered", () -> NpcTest.find(txt, "[Thế giới]") != null);
		Game.tap("tprv");
		Game.awaitScreen("rpri");
		assertEquals(otherName, ((TextField) Game.widget("cont")).getText());
		MarketTest.leave();
	}

	/** By touch: the log's seven channels lie clear of "Đóng", so a tap on the right of the "Đội" row chooses that channel. */
	@Test
	public void tapOnAChannelRowChoosesIt() throws Exception {
		MarketTest.inWorld();
		fromMenu("clog");
		ItemTest.closePopups();
		Game.tap("chan");
		Widget row = Game.widget("group");
		Game.tap(row.getDisplayX() + row.getWidth() - 4, row.getDisplayY() + row.getHeight() / 2);
		Game.await("the team channel", () -> "Đội".equals(((Label) Game.widget("cltag")).getText()));
		MarketTest.leave();
	}
}
