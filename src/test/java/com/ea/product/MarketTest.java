package com.ea.product;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.world.Player;

import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The item mall, the gold/silver exchange, the consignment shop and the auction house. */
public class MarketTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/** Focuses the row of list whose label lbl reads txt, and presses FIRE on it. */
	static void fireRow(String list, String lbl, String txt) throws Exception {
		Game.await("row " + txt, () -> row(list, lbl, txt) != null);
		row(list, lbl, txt).requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
	}

	static Widget row(String list, String lbl, String txt) {
		for (Widget w = ((List) Game.widget(list)).getFirstItemWidget(); w != null; w = w.next)
			if (txt.equals(((Label) w.getWidget(lbl)).getText()))
				return w;
		return null;
	}

	/** Enters n in the number popup and confirms it. */
	static void input(int n) throws Exception {
		SocialTest.input(n);
	}

	/** Waits for the message the user is shown, then for it to go (closing it when it is a popup). */
	static void shows(String text) throws Exception {
		Game.await("the message " + text, () -> UI.getDesktopWidget("mesg") != null && text.equals(alert()));
		com.ea.engine.ui.widget.PopupBox top = UI.getTopPopupBox();
		if (top != null && top.getWidget("mesg") != null)
			Game.act("close");
		Game.await("the message gone", () -> UI.getDesktopWidget("mesg") == null);
	}

	static String alert() {
		return ((Label) Game.widget("mesg")).getText();
	}

	static int bagCount(String name) throws Exception {
		return bagCount(name, -1);
	}

	/** How many of that item the stand-in's bag holds on page p (-1: all pages). */
	static int bagCount(String name, int p) throws Exception {
		int n = 0;
		Map<String, Object>[][] bag = (Map<String, Object>[][]) NpcTest.role().get("_bag");
		for (int i = 0; i < bag.length; i++)
			for (Map<String, Object> s : bag[i])
				if (i == p || p < 0)
					if (s != null && name.equals(((Map<String, Object>) s.get("item")).get("name")))
				if (s != null && name.equals(((Map<String, Object>) s.get("item")).get("name")))
						n += ((Number) s.get("num")).intValue();
		return n;
	}

	static java.util.List<Map<String, Object>> market(String field) throws Exception {
		return feature("Market", field);
	}

	static java.util.List<Map<String, Object>> letters(String field) throws Exception {
		return feature("Letters", field);
	}

	/** The stand-in's state: a list field of one of its features. */
	static java.util.List<Map<String, Object>> feature(String name, String field) throws Exception {
		java.lang.reflect.Field f = standin.GameServer.class.getDeclaredField("features");
		f.setAccessible(true);
		for (Object o : (java.util.List<?>) f.get(Game.server))
			if (o.getClass().getSimpleName().equals(name)) {
				java.lang.reflect.Field l = o.getClass().getDeclaredField(field);
				l.setAccessible(true);
				return (java.util.List<Map<String, Object>>) l.get(o);
			}
		throw new AssertionError("no " + name);
	}

	/** A stand-in record (GameServer.Rec) with these key/value pairs. */
	static Map<String, Object> rec(Object... kv) throws Exception {
		java.lang.reflect.Constructor<?> c = Class.forName("standin.GameServer$Rec").getDeclaredConstructor();
		c.setAccessible(true);
		Map<String, Object> r = (Map<String, Object>) c.newInstance();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static String label(String name) {
		return ((Label) Game.widget(name)).getText();
	}

	/** On the map with the suite's role: what an earlier test left open is closed first. */
	static void inWorld() throws Exception {
		if (Game.role != null)
			leave();
		Game.inWorld();
	}

	/** Closes what is open and taps the screens' back buttons down to the map. */
	static void leave() throws Exception {
		for (int i = 0; i < 8 && !(Game.screen("risk") && UI.getTopPopupBox() == null); i++) {
			if (UI.getTopPopupBox() != null)
				Game.act("close");
			else
				for (String b : new String[] { "back", "nbak", "mback", "bwypm", "talb" })
					if (UI.getCurrentScreen().getWidget(b) != null) {
						Game.tap(b);
						break;
					}
			Thread.sleep(200);
		}
		Game.awaitScreen("risk");
	}

	/** The mall lists its goods; too little silver is refused; a buy takes silver and fills the bag. */
	@Test
	public void mallBuyPaysAndFillsTheBag() throws Exception {
		MarketTest.inWorld();
		int silver = ((Number) NpcTest.role().get("slver")).intValue();
		NpcTest.meetNpc();
		NpcTest.pick("Cửa hàng");
		Game.awaitScreen("mbuy");
		assertEquals("Cửa hàng", ((Label) Game.widget("title")).getText());
		fireRow("pali", "name", "Loa");
		Game.tap("gmes"); // a good's details, though the role holds none of it
		Game.await("the details", () -> UI.getDesktopWidget("qpif") != null && NpcTest.text("box").contains("Loa"));
		Game.act("close");
		fireRow("pali", "name", "Loa");
		assertEquals("Loa", ((Label) Game.widget("gname")).getText());
		assertEquals("5Kim nguyên", ((Text) Game.widget("pice")).getText());
		Game.tap("gbuy");
		input(silver / 500 + 1);
		shows("Không đủ bạc");
		assertEquals(null, UI.getDesktopWidget("mmen")); // the menu closed on its choice
		fireRow("pali", "name", "Loa");
		Game.tap("gbuy");
		input(2);
		Game.await("the horns in the bag", () -> bagCount("Loa") == 2);
		assertEquals(silver - 1000, NpcTest.role().get("slver"));
		Game.await("the client's silver", () -> Player.player.getInt("slver") == silver - 1000);
		leave();
	}

	/** More gold than the role has is held at what it has, refused once it has less; an order shows its total and fee and holds the gold. */
	@Test
	public void sellGoldOrderHoldsTheGold() throws Exception {
		MarketTest.inWorld();
		int gold = ((Number) NpcTest.role().get("jyb")).intValue(), silver = ((Number) NpcTest.role().get("slver")).intValue();
		NpcTest.meetNpc();
		NpcTest.pick("Bán vàng");
		Game.awaitScreen("sgol");
		assertEquals("" + gold, label("jyb"));
		Game.tap("saleprice");
		input(30);
		Game.type("num", "" + (gold + 1)); // more than the role has: the field holds what it has
		assertEquals("" + gold, ((Text) Game.widget("num")).getText());
		NpcTest.role().put("jyb", gold - 1); // the role has spent some gold meanwhile
		Game.tap("sale");
		shows("Không đủ vàng");
		NpcTest.role().put("jyb", gold);
		Game.tap("salenum");
		input(10);
		assertEquals("300", ((Text) Game.widget("tprce")).getText());
		assertEquals("6", ((Text) Game.widget("fee")).getText());
		Game.tap("sale");
		Game.await("the gold held", () -> Player.player.getInt("jyb") == gold - 10);
		Map<String, Object> o = market("orders").get(market("orders").size() - 1);
		assertEquals(NpcTest.role(), o.get("_owner"));
		assertEquals(30, o.get("price"));
		assertEquals(silver - 6, NpcTest.role().get("slver"));
		leave();
	}

	/** Another role's gold order is listed; buying part of it pays the seller and gives the gold. */
	@Test
	public void buyGoldFromAnotherRolesOrder() throws Exception {
		MarketTest.inWorld();
		Map<String, Object> seller = rec("name", "Người bán", "slver", 0, "jyb", 0);
		market("orders").add(rec("id", 9001, "kind", 1, "price", 20, "mid", 10, "_owner", seller));
		NpcTest.meetNpc();
		NpcTest.pick("Chợ vàng");
		Game.awaitScreen("bgol");
		fireRow("list", "right", "Người bán");
		Game.tap("buy");
		input(3);
		Game.await("the order's rest", () -> row("list", "right", "Người bán") != null && "7".equals(((Label) row("list", "right", "Người bán").getWidget("mid")).getText()));
		assertEquals(60, seller.get("slver"));
		Game.await("the gold", () -> Player.player.getInt("jyb") == ((Number) NpcTest.role().get("jyb")).intValue());
		leave();
	}

	/** My orders are listed; revoking one removes it and gives the held gold back. */
	@Test
	public void revokeMyOrderGivesTheGoldBack() throws Exception {
		MarketTest.inWorld();
		Map<String, Object> me = NpcTest.role();
		int gold = ((Number) me.get("jyb")).intValue();
		market("orders").add(rec("id", 9002, "kind", 1, "price", 25, "mid", 4, "_owner", me));
		NpcTest.meetNpc();
		NpcTest.pick("Đơn của tôi");
		Game.awaitScreen("mbsy");
		fireRow("pmls", "mid", "4");
		Game.tap("revo");
		Game.await("the row gone", () -> row("pmls", "mid", "4") == null);
		assertEquals(gold + 4, me.get("jyb"));
		Game.await("the client's gold", () -> Player.player.getInt("jyb") == gold + 4);
		leave();
	}

	static int silver() throws Exception {
		return ((Number) NpcTest.role().get("slver")).intValue();
	}

	/** Too little silver is refused; a buy takes silver, stock and fills bag page 2. */
	@Test
	public void consignmentBuyTakesStock() throws Exception {
		MarketTest.inWorld();
		int have = bagCount("Tơ lụa", 2), silver = silver();
		NpcTest.role().put("slver", 100);
		NpcTest.meetNpc();
		NpcTest.pick("Ký gửi: mua");
		Game.awaitScreen("psgm");
		fireRow("list", "name", "Tơ lụa");
		String stock = label("desc");
		assertTrue(stock, stock.startsWith("Tơ lụax"));
		input(1);
		shows("Không đủ bạc");
		NpcTest.role().put("slver", silver);
		Widget before = row("list", "name", "Tơ lụa");
		fireRow("list", "name", "Tơ lụa");
		input(1);
		Game.await("the goods in bag page 2", () -> bagCount("Tơ lụa", 2) == have + 1);
		Game.await("the list again", () -> row("list", "name", "Tơ lụa") != before);
		assertEquals(silver - 300, silver());
		leave();
	}

	/** A stack picked from bag page 2 is sold for silver; selling all with nothing left is refused. */
	@Test
	public void consignmentSellOneThenAll() throws Exception {
		MarketTest.inWorld();
		NpcTest.meetNpc();
		NpcTest.pick("Ký gửi: mua");
		Game.awaitScreen("psgm");
		fireRow("list", "name", "Tơ lụa");
		Widget row = row("list", "name", "Tơ lụa");
		input(1);
		Game.await("the goods", () -> bagCount("Tơ lụa", 2) > 0);
		Game.await("the list again", () -> row("list", "name", "Tơ lụa") != row);
		leave();
		NpcTest.meetNpc();
		NpcTest.pick("Ký gửi: bán");
		Game.awaitScreen("psmc");
		int silver = silver(), before = bagCount("Tơ lụa", 2);
		Game.tap("sale");
		Game.await("the bag's goods", () -> ((List) Game.widget("pali")).getFirstItemWidget() != null);
		((List) Game.widget("pali")).getFirstItemWidget().requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
		Game.tap("onac");
		Game.await("one stack sold", () -> bagCount("Tơ lụa", 2) < before);
		assertEquals(silver + 200 * (before - bagCount("Tơ lụa", 2)), silver());
		Game.await("the list again", () -> UI.getTopPopupBox() == null);
		if (bagCount("Tơ lụa", 2) > 0) {
			Game.tap("saleallitem");
			Game.await("all sold", () -> bagCount("Tơ lụa", 2) == 0);
		}
		Game.tap("saleallitem");
		shows("Không có vật phẩm nào để bán");
		leave();
	}

	/** The auction services: the NPC's "Đấu giá" row, then the row of that text in its popup. */
	static void auction(String txt) throws Exception {
		NpcTest.meetNpc();
		NpcTest.pick("Đấu giá");
		Game.await("the auction menu", () -> UI.getTopPopupBox() != null && "dxlt".equals(UI.getTopPopupBox().name));
		for (Widget w = ((List) UI.getTopPopupBox().getWidget("nmenu")).getFirstItemWidget(); w != null; w = w.next)
			if (txt.equals(((Label) w.getWidget("txt")).getText())) {
				w.requestFocus();
				Thread.sleep(200);
				Game.key(Canvas.FIRE);
				return;
			}
		throw new AssertionError("no row " + txt);
	}

	/** The first item of the stand-in's bag page 0 of that role: its slot record. */
	static Map<String, Object> firstSlot(Map<String, Object> role) {
		for (Map<String, Object> s : ((Map<String, Object>[][]) role.get("_bag"))[0])
			if (s != null)
				return s;
		return null;
	}

	/** The seller puts the first item of its bag up for auction at that start and buy-out price; the item's slot. */
	static Map<String, Object> auctionFirstItem(SecondClient seller, int start, int buyout) throws Exception {
		Map<String, Object> slot = firstSlot(MailChatTest.role(seller.roleId));
		Map<String, Object> item = (Map<String, Object>) slot.get("item");
		seller.send(10, 1, new Object[] { slot.get("cate"), (byte) 0, (short) ((Number) slot.get("index")).intValue(), item.get("id"), (short) 1, "slver", start, buyout, "twel" });
		return slot;
	}

	/** The auction house's lots of that category. */
	static void browse(Object cate) throws Exception {
		auction("Xem đấu giá");
		Game.awaitScreen("llpm");
		Game.tap("cat" + java.util.Arrays.asList("equp", "pequp", "prop", "fmla", "pet").indexOf(cate));
	}

	/** Another role's auction is found by category; a bid not above the price is refused; a higher bid holds my silver. */
	@Test
	public void browseAndBidOnAnAuction() throws Exception {
		MarketTest.inWorld();
		Map<String, Object> slot = auctionFirstItem(new SecondClient(Game.account("pm"), Game.account("S")), 100, 0);
		String name = (String) ((Map<String, Object>) slot.get("item")).get("name"), left = name + "x1";
		int silver = silver();
		browse(slot.get("cate"));
		fireRow("pmlist", "mid", "100"); // the seller's start price: rows of other tests' auctions may share the name
		assertEquals(left, ((Label) row("pmlist", "mid", "100").getWidget("left")).getText());
		Game.tap("mes"); // the lot's details
		Game.await("the details", () -> UI.getDesktopWidget("qpif") != null && NpcTest.text("box").contains(name));
		Game.act("close");
		fireRow("pmlist", "mid", "100");
		Game.tap("wyjp");
		input(100);
		shows("Giá cạnh tranh phải cao hơn giá hiện tại");
		assertEquals(null, UI.getDesktopWidget("pmmu"));
		fireRow("pmlist", "mid", "100");
		Game.tap("wyjp");
		input(150);
		Game.await("my bid in the list", () -> row("pmlist", "mid", "150") != null);
		assertEquals(silver - 150, silver());
		leave();
	}

	/** A lot with a buy-out price offers it; buying out pays the seller that price and brings the item. */
	@Test
	public void buyOutAnAuction() throws Exception {
		MarketTest.inWorld();
		SecondClient seller = new SecondClient(Game.account("pm"), Game.account("S"));
		Map<String, Object> slot = auctionFirstItem(seller, 100, 900), theirs = MailChatTest.role(seller.roleId);
		String name = (String) ((Map<String, Object>) slot.get("item")).get("name");
		int silver = silver(), had = bagCount(name), paid = ((Number) theirs.get("slver")).intValue() + 900;
		browse(slot.get("cate"));
		fireRow("pmlist", "right", "900");
		assertTrue(Game.widget("ykjp").isVisible());
		Game.tap("ykjp");
		Game.await("the item bought", () -> bagCount(name) == had + 1);
		assertEquals(silver - 900, silver());
		assertEquals(paid, theirs.get("slver"));
		leave();
	}

	/** A pet up for auction shows its details, its points locked. */
	@Test
	public void petLotDetails() throws Exception {
		MarketTest.inWorld();
		SecondClient seller = new SecondClient(Game.account("pm"), Game.account("S"));
		Map<String, Object> pet = null;
		for (Object p : ((Map<?, ?>) SocialTest.field(Game.server, "pets")).values())
			if (((Map<?, ?>) p).get("_owner") == MailChatTest.role(seller.roleId))
				pet = (Map<String, Object>) p;
		seller.send(10, 1, new Object[] { "pet", (byte) -1, (short) 0, pet.get("id"), (short) 1, "slver", 123, 0, "twel" });
		browse("pet");
		fireRow("pmlist", "mid", "123");
		Game.tap("mes");
		Game.awaitScreen("ptif");
		assertEquals(pet.get("name"), label("name"));
		assertTrue("another's pet takes no points", !((com.ea.engine.ui.widget.ActionWidget) Game.widget("badd")).isEnabled());
		leave();
	}

	/** A unit price of three digits typed into the number popup. */
	@Test
	public void typeAThreeDigitUnitPrice() throws Exception {
		MarketTest.inWorld();
		NpcTest.meetNpc();
		NpcTest.pick("Bán vàng");
		Game.awaitScreen("sgol");
		Game.tap("saleprice");
		Game.typeNumber("100");
		Game.await("the price", () -> "100".equals(((Text) Game.widget("prce")).getText()));
		leave();
	}

	/** Nothing chosen is refused; an item picked from the bag with a start price goes up for auction. */
	@Test
	public void putAnItemUpForAuction() throws Exception {
		MarketTest.inWorld();
		Map<String, Object> slot = firstSlot(NpcTest.role());
		String name = (String) ((Map<String, Object>) slot.get("item")).get("name");
		int before = bagCount(name);
		auction("Đấu giá của tôi");
		Game.awaitScreen("wypm");
		Game.tap("auct");
		shows("Hãy chọn vật phẩm để đấu giá");
		Game.tap("put");
		Game.tap("puti");
		Game.await("the bag", () -> ((List) Game.widget("pali")).getFirstItemWidget() != null);
		((List) Game.widget("pali")).getFirstItemWidget().requestFocus();
		Thread.sleep(200);
		Game.key(Canvas.FIRE);
		Game.tap("putpm");
		input(1);
		Game.await("the item staged", () -> label("iname").startsWith(name));
		Game.tap("fort"); // 48 hours: the choice shows
		Game.await("the choice shown", () -> Game.fills(Game.widget("twel")).isEmpty() && !Game.fills(Game.widget("fort")).isEmpty());
		Game.tap("qpac");
		input(200);
		Game.tap("auct");
		Game.awaitScreen("risk");
		Map<String, Object> a = market("auctions").get(market("auctions").size() - 1);
		assertEquals(NpcTest.role(), a.get("_owner"));
		assertEquals(200, a.get("jpjg"));
		assertEquals(before - 1, bagCount(name));
	}

	/** My auctions are listed; one with a bid can't be withdrawn; one without comes back to the bag. */
	@Test
	public void withdrawMyAuction() throws Exception {
		MarketTest.inWorld();
		Map<String, Object> me = NpcTest.role(), item = rec("id", 7901, "name", "Ngọc rút", "type", "gem", "numax", 9);
		market("auctions").add(rec("id", 7902, "itid", 7901, "type", "prop", "itna", "Ngọc bán", "itnu", 1, "jpjg", 10, "ykjg", 0, "_item", item, "_owner", me, "_bidder", rec("name", "x")));
		market("auctions").add(rec("id", 7903, "itid", 7901, "type", "prop", "itna", "Ngọc rút", "itnu", 1, "jpjg", 10, "ykjg", 0, "_item", item, "_owner", me));
		auction("Đồ đấu giá của tôi");
		Game.awaitScreen("wdpm");
		fireRow("pmls", "left", "Ngọc bánx1");
		Game.tap("escpm");
		shows("Đã có người đấu giá, không thể rút lại");
		Game.act("close");
		fireRow("pmls", "left", "Ngọc rútx1");
		Game.tap("escpm");
		Game.await("the row gone", () -> row("pmls", "left", "Ngọc rútx1") == null);
		assertEquals(null, UI.getDesktopWidget("pmenu")); // the menu closed on its choice
		assertEquals(1, bagCount("Ngọc rút"));
		leave();
	}
}
