/*
 * Runs the auction screens named llpm, wypm and wdpm. It turns UI messages into server requests
 * with command 10, and it turns the server replies back into list rows and popups. onMessage sends
 * each message through a fixed chain of handlers. Every handler except goPMScreenMes first checks
 * the current screen's name, so messages with the same identifier ("menu", "onac", "auct") reach
 * only the handler for the screen on display. The handlers share state in fields: the selected
 * list row (selctModule), the candidate item or pet (selectItem, selectGhost), the staged item
 * (sendPmitem) and the search criteria (pm_tag1, pm_tag2, pm_name). A "go" message resets this
 * state before a screen's other messages arrive. procSucc reads the server replies and refreshes
 * the lists.
 */
package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

/**
 * One object handles both the UI callbacks (MessageCallback) and the server replies
 * (ProtocolListener), so the selection a reply acts on is the one the UI handlers stored.
 */
public class TradeFrame implements MessageCallback, ProtocolListener,
		FrameConstants, Constants, ProtocolConstants {

	public static TradeFrame instance;
	/**
	 * Read once when the class is initialized, so a later reassignment of MainMIDlet.logicHandle
	 * is not seen through this field.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	/**
	 * Index of the bag page shown on the wypm screen. It is set by "chag" and copied into packId
	 * when an item is staged.
	 */
	protected int packageID;
	/**
	 * Item staged for listing. Entering wypm resets it to an empty Itemz, and "auct" refuses to
	 * send while it is empty.
	 */
	protected Itemz sendPmitem;
	/**
	 * Bag the currently staged item was taken from. It is used to put that item back and to fill
	 * the bag byte of the listing request.
	 */
	protected int packId;
	/**
	 * selectItem and selectGhost are set one at a time: each branch that sets one nulls the other,
	 * and "mesg" checks the item first.
	 */
	protected Itemz selectItem;
	protected Ghost selectGhost;
	/**
	 * Row chosen in a server-fed list. Several handlers and the 2563 reply read it, and they check
	 * it for null only in some branches.
	 */
	protected Module selctModule;

	/**
	 * Creates the single instance lazily on the first call.
	 */
	public static TradeFrame getInstance() {
		if (instance == null) {
			instance = new TradeFrame();
		}
		return instance;
	}

	/**
	 * Handlers run in a fixed order and the first to return true stops the chain. If none consumes
	 * the message, false is returned so the caller can offer it elsewhere.
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {
		if (goPMScreenMes(identifier, arguments)) {
			return true;
		}

		if (onPmBrowse(identifier, arguments)) {
			return true;
		}

		if (onPmMine(identifier, arguments)) {
			return true;
		}

		if (onPmWode(identifier, arguments)) {
			return true;
		}

		if (onPmhMessage(identifier, arguments)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns false, so nothing is consumed here unless a subclass overrides it.
	 */
	protected boolean onPmhMessage(Object identifier, Object[] arguments) {
		return false;
	}

	/**
	 * Handles the wdpm list. "sele" and "gmes" request item details for the row, "menu" stores the
	 * row and opens the pmenu popup, and "escpm" sends request 10/5 with the row id.
	 */
	protected boolean onPmWode(Object identifier, Object[] arguments) {
		Screen curSc = UI.getCurrentScreen();
		String name = curSc.name;

		if (!"wdpm".equals(name)) {
			return false;
		}

		if ("sele".equals(identifier)) {
			selctModule = (Module) arguments[0];
			// The item id is turned into a String by concatenating it with "".
			ItemFrame.instance.seachItemInfo(selctModule.getInt("itid") + "",
					selctModule.getString("type"));
			return true;
		}

		if ("menu".equals(identifier)) {
			selctModule = (Module) arguments[0];
			PopupBox menuBox = curSc.getBufferPopupBox("pmenu");
			MainMIDlet.showPopupBox(menuBox);
			return true;
		}

		// Uses the row stored by an earlier "sele" or "menu" message instead of taking one from
		// the arguments.
		if ("gmes".equals(identifier)) {
			ItemFrame.instance.seachItemInfo(selctModule.getInt("itid") + "",
					selctModule.getString("type"));
			return true;
		}

		if ("escpm".equals(identifier)) {
			if (selctModule == null) {
				return true;
			}
			logicHandle.createProtocol((byte) 10, (byte) 5).writeInt(
					selctModule.getId()).send();
			return true;
		}
		return false;
	}

	/**
	 * Handles the wypm screen, where the player stages one item or pet from package and pet
	 * clones, sets the prices and sends the listing.
	 */
	protected boolean onPmMine(Object identifier, Object[] arguments) {
		Screen curSc = UI.getCurrentScreen();
		DataProvider curDa = curSc.getDataProvider();
		String name = curSc.name;
		if (!"wypm".equals(name)) {
			return false;
		}

		// Releases the package and pet clones that the staging steps below change, then goes back.
		if ("bwypm".equals(identifier)) {
			Player.player.freePackageClone();
			Player.player.freePetClone();
			UI.callActionMethod(new Method("!back"));
			return true;
		}

		// Shows the hovered slot as name, "x", count, for example "Sword" with number 3 gives
		// "Swordx3". An empty slot or null clears the label.
		if ("gdes".equals(identifier)) {

			Itemz data = (Itemz) arguments[0];
			String nameTemp = "";
			if (data != null && !data.isNull()) {
				nameTemp = data.getItemName() + "x" + data.getNumber();
			}
			((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
			return true;
		}

		// With an argument, switches to that bag through ItemFrame. Without one, it moves to the
		// next bag and fires that tab's action: 1 becomes 2, which turns into 3 for VIP players
		// and 0 for others, and 3 becomes 4, which wraps to 0. A non-VIP player therefore cycles
		// 0, 1, 0, while a VIP player cycles 0, 1, 3, 0.
		if ("chag".equals(identifier)) {
			if (arguments.length > 0) {
				int id = Integer.parseInt((String) arguments[0]);
				// The short cast keeps only the low 16 bits, which leaves small bag ids unchanged.
				packageID = (short) id;
				ItemFrame.instance.chageBag(id, 12);
			} else {
				packageID += 1;
				if (packageID == 2) {
					packageID = Player.player.isVip() ? 3 : 0;
				}
				if (packageID > 3) {
					packageID = 0;
				}
				ListItem pag0 = (ListItem) curSc.getWidget("pag" + packageID);
				pag0.processActionEvent();
			}
			return true;
		}

		if ("puti".equals(identifier)) {
			CreatureFrame.instance.showPopupPackage(12);
			return true;
		}

		if ("putp".equals(identifier)) {
			ChatFrame.instance.openPetList();
			return true;
		}

		// A pet row was picked. The pet is looked up in petHash by its cid, the item selection is
		// cleared and the putm menu opens.
		if ("stobj".equals(identifier)) {
			DataProvider data = (DataProvider) arguments[0];
			int petID = data.getIntValue("cid");
			selectGhost = (Ghost) Player.player.petHash.get(new Integer(petID));
			selectItem = null;
			PopupBox menuBox = curSc.getBufferPopupBox("putm");
			MainMIDlet.showPopupBox(menuBox);
			return true;
		}

		// Empty slots are ignored. The touch layouts (N97 or 480 Android) get the putm1 popup,
		// which also shows the full description.
		if ("menu".equals(identifier)) {
			Itemz temp = (Itemz) arguments[0];
			if (!temp.isNull()) {
				if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {

					PopupBox menuBox = curSc
							.getBufferPopupBox("putm1");
					selectItem = (Itemz) temp.clone(null);
					TextArea tarea = (TextArea) menuBox.getWidget("desc");
					tarea.setText(selectItem.getItemFullDesc());
					MainMIDlet.showPopupBox(menuBox);
					selectGhost = null;
				} else {
					PopupBox menuBox = curSc
							.getBufferPopupBox("putm");
					MainMIDlet.showPopupBox(menuBox);
					selectItem = (Itemz) temp.clone(null);
					selectGhost = null;
				}
			}
			return true;
		}

		if ("mesg".equals(identifier)) {
			if (selectItem != null) {
				ItemFrame.showFullInfo(selectItem.getItemFullDesc());
			} else if (selectGhost != null) {
				CreatureFrame.instance.showPetInfo(selectGhost, true);
			}

			return true;
		}

		// For an item, this opens a count input from 1 to the stack size, and the count comes back
		// as "onac". For a pet the count is fixed at 1 and the staging happens here at once.
		if ("putpm".equals(identifier)) {
			if (selectItem != null) {
				MainMIDlet.initInput("", 1, selectItem.getNumber(), null, null);
			} else if (selectGhost != null) {
				Itemz temp = new Itemz();
				temp.set("cate", "pet");
				temp.set("item", selectGhost);
				temp.set("num", 1);
				temp.setNull(false);

				// Whatever was staged before is put back into the clone it came from, pets into
				// the pet clone and items into bag packId, so nothing is lost when it is replaced.
				Itemz screenItem = (Itemz) curDa.getValue("item");
				if (screenItem != null && !screenItem.isNull()) {
					if (screenItem.getCate().equals("pet")) {
						Player.player.getPetClone().put(
								new Integer(screenItem.getItemId()),
								(Ghost) screenItem.getItem());
					} else {
						Player.player.getPackageClone(packId).addItemz(
								screenItem);
					}

				}

				Player.player.getPetClone().remove(
						new Integer(selectGhost.getId()));
				// Writes the new pet entry into the Itemz held by the screen's data provider, then
				// marks that entry non-empty and refreshes it.
				temp.clone(screenItem);
				screenItem.setNull(false);
				screenItem.update();
				curDa.setValue("iname", selectGhost.getName() + ","
						+ temp.getNumber());
				curDa.setValue("mess", temp.getItemFullDesc());

				sendPmitem = temp;
				selectGhost = null;

				MainMIDlet.removeAllPopupBox();
			}
			return true;
		}

		// Price inputs are bound to their text field and accept 1 to 100000000.
		if ("qpac".equals(identifier)) {
			MainMIDlet.initInput("", 1, 100000000, curSc.getWidget("qpjg"),
					null);
			return true;
		}

		if ("ykac".equals(identifier)) {
			MainMIDlet.initInput("", 1, 100000000, curSc.getWidget("ykjg"),
					null);
			return true;
		}

		// The virtual keyboard gets the message first, and "onac" is handled only if it declines.
		if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
			return true;
		}

		// With an input widget set, the input was a price field bound to that widget and needs
		// nothing more. Otherwise it is the count for selectItem.
		if ("onac".equals(identifier)) {
			int inputNum = MainMIDlet.getInputNum();
			ActionWidget inputW = MainMIDlet.getInputWidget();
			if (inputW != null) {
				return true;
			}
			MainMIDlet.removeAllPopupBox();
			selectItem.set("num", inputNum);
			sendPmitem = selectItem;
			Itemz temp = (Itemz) curDa.getValue("item");

			if (temp != null && !temp.isNull()) {
				if (temp.getCate().equals("pet")) {
					Player.player.getPetClone().put(
							new Integer(temp.getItemId()),
							(Ghost) temp.getItem());
				} else {
					// The old staged item goes back into bag packId before packId is updated,
					// because it came from the previous bag, not the one shown now.
					Player.player.getPackageClone(packId).addItemz(temp);
				}
			}
			packId = packageID;

			// Takes inputNum units from the clone of the bag on display, so the staged amount
			// cannot be offered again.
			Player.player.getPackageClone(packageID).subItemz(
					selectItem.getIndex(), selectItem.getCate(),
					selectItem.getItemId(), inputNum, "Đấu giá của tôi");
			selectItem.clone(temp);
			temp.setNull(false);
			temp.update();
			curDa.setValue("iname", temp.getItemName() + "," + temp.getNumber());
			curDa.setValue("mess", temp.getItemFullDesc());
			selectItem = null;

			return true;
		}

		if ("put".equals(identifier)) {
			PopupBox menuBox = curSc.getBufferPopupBox("puit");
			MainMIDlet.showPopupBox(menuBox);
			return true;
		}

		// Checks before sending. With nothing staged it shows auction_mes0, and a start price
		// below 1 shows auction_mes1. A buyout below the start price is refused unless the buyout
		// is 0: start 500 with buyout 300 shows auction_mes2, while start 500 with buyout 0
		// passes.
		if ("auct".equals(identifier)) {
			if (sendPmitem == null || sendPmitem.isNull()) {
				MainMIDlet.info(UI.getMessage("auction_mes0"));
				return true;
			}

			int qpjg = Integer.parseInt(((TextField) curSc.getWidget("qpjg"))
					.getText());
			int ykjg = Integer.parseInt(((TextField) curSc.getWidget("ykjg"))
					.getText());

			if (qpjg < 1) {
				MainMIDlet.info(UI.getMessage("auction_mes1"));
				return true;
			}

			if (qpjg > ykjg && ykjg != 0) {
				MainMIDlet.info(UI.getMessage("auction_mes2"));
				return true;
			}

			// Request 10/1 carries the category, the bag byte and slot short (both -1 for pets),
			// the item id, the count as a short, the fixed "slver" string, both prices and the
			// name of the selected time button. The field order must match what the server reads.
			Protocol pt = logicHandle.createProtocol((byte) 10, (byte) 1);
			String cate = sendPmitem.getCate();
			pt.writeUTF(cate);
			if ("pet".equals(cate)) {
				pt.writeByte(-1);
				pt.writeShort(-1);
			} else {
				pt.writeByte(packId);
				pt.writeShort(sendPmitem.getIndex());
			}
			pt.writeInt(sendPmitem.getItemId());
			pt.writeShort(sendPmitem.getNumber());

			pt.writeUTF("slver");
			pt.writeInt(qpjg);
			pt.writeInt(ykjg);

			RadioGroup rg = (RadioGroup) curSc.getWidget("time");
			RadioButton timerb = rg.getSelectedRadioButton();
			pt.writeUTF(timerb.name);

			pt.send();

			return true;
		}

		return false;
	}

	/**
	 * Bid amount sent last. The 2563 reply compares it with the row's buyout price.
	 */
	protected int pmInputNum = 0;
	/**
	 * The search criteria are kept in fields so that paging messages resend the same query.
	 */
	protected String pm_tag1;
	protected String pm_tag2;
	protected String pm_name;

	/**
	 * A non-empty name sends a name search with empty tags. Otherwise it sends the pm_tag1 and
	 * pm_tag2 fields with an empty name. beg is the start offset from MainFrame's paging.
	 */
	protected void sendPmlist(String tag1, String tag2, String name, int beg) {

		if (!name.equals("")) {
			logicHandle.createProtocol((byte) 10, (byte) 2).writeUTF("")
					.writeUTF("").writeUTF(name).writeInt(beg).send();
		} else {
			logicHandle.createProtocol((byte) 10, (byte) 2).writeUTF(pm_tag1)
					.writeUTF(pm_tag2).writeUTF("").writeInt(beg).send();
		}

	}

	// 一级分类名称对应的二级分类弹框名称
	protected String[][] pmMap = { { "Vũ khí", "wuqi" }, { "Trang bị", "zhb" },
			{ "Thú nuôi", "petfl" }, { "Trang bị thú nuôi", "" },
			{ "Kĩ năng thú nuôi", "" }, { "Đạo cụ", "djfl" },
			{ "Phối phương", "pffl" } };

	/**
	 * Linear search: it returns null if no name matches, and "" for a category that has no
	 * second-level popup.
	 */
	protected String getPmMapPopName(String yijname) {
		for (int i = 0; i < pmMap.length; i++) {
			if (pmMap[i][0].equals(yijname)) {
				return pmMap[i][1];
			}
		}

		return null;
	}

	protected boolean onPmBrowse(Object identifier, Object[] arguments) {
		Screen curSc = UI.getCurrentScreen();
		DataProvider curDa = curSc.getDataProvider();
		String name = curSc.name;
		if (!"llpm".equals(name)) {
			return false;
		}

		// 仅触屏设备
		if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
			if ("syjfl".equals(identifier)) {
				PopupBox yjflBox = curSc.getBufferPopupBox("poyj");
				MainMIDlet.showPopupBox(yjflBox);
				return true;
			}
			// 点击二级
			if ("sejfl".equals(identifier)) {
				// Without a first-level choice, auction_mes4 is shown instead of a popup.
				String tempyjfl = curDa.getStringValue("yjfl");
				System.out.println("tempyjfl========" + tempyjfl);
				if (tempyjfl == null || "".equals(tempyjfl)) {
					MainMIDlet.alert(UI.getMessage("auction_mes4"),
							new String[] {"Quay lại"},
							new String[] { "close" });
					return true;
				}
				String boxname = getPmMapPopName(tempyjfl);
				// An empty mapping means the category has no sub-list, so auction_mes5 is shown.
				if ("".equals(boxname)) {
					MainMIDlet.alert(UI.getMessage("auction_mes5"),
							new String[] {"Quay lại"},
							new String[] { "close" });
					return true;
				}
				System.out.println("boxname======" + boxname);
				PopupBox ejflBox = curSc.getBufferPopupBox(boxname);
				MainMIDlet.showPopupBox(ejflBox);
				return true;
			}

			// Stores the first-level name and clears the second. For categories without a
			// sub-popup, arguments[1] becomes the search tag directly.
			if ("setyj".equals(identifier)) {
				ActionWidget listitem = (ActionWidget) arguments[0];
				String yjname = listitem.getText();
				curDa.setValue("yjfl", yjname);
				curDa.setValue("ejfl", "");
				String boxname = getPmMapPopName(yjname);
				if ("".equals(boxname)) {
					pm_tag1 = (String) arguments[1];
					pm_tag2 = "";
					pm_name = "";
				}
				return true;
			}

			if ("setej".equals(identifier)) {
				pm_tag1 = (String) arguments[0];
				pm_tag2 = (String) arguments[1];
				pm_name = "";
				ActionWidget listitem = (ActionWidget) arguments[2];
				curDa.setValue("ejfl", listitem.getText());
				return true;
			}

			// A search text equal to the auction_mes6 placeholder counts as no name. With no tags
			// either, auction_mes7 is shown. Otherwise the list is cleared and the paging is reset
			// before the first page is requested.
			if ("seach".equals(identifier)) {
				TextField tfield = (TextField) curSc.getWidget("jqcz");
				String tempstr = tfield.getText();
				if (tfield.getText() == null) {
					tempstr = "";
				}

				if (pm_tag1.equals("") && pm_tag2.equals("")
						&& tempstr.equals(UI.getMessage("auction_mes6"))) {
					MainMIDlet.alert(UI.getMessage("auction_mes7"),
							new String[] {"Quay lại"},
							new String[] { "close" });
					return true;
				} else {
					System.out.println("ui.getmessage===="
							+ UI.getMessage("auction_mes6"));
					System.out.println("tempstr===" + tempstr);
					pm_name = tempstr.equals(UI.getMessage("auction_mes6")) ? ""
							: tempstr;
					System.out.println("pm_name===" + pm_name);
				}

				if (pm_tag1.equals("") && pm_tag2.equals("")
						&& pm_name.equals("")) {
					MainMIDlet.alert(UI.getMessage("auction_mes7"),
							new String[] {"Quay lại"},
							new String[] { "close" });
					return true;
				}
				List pmlist = (List) curSc.getWidget("pmlist");
				pmlist.removeAllItems();
				MainFrame.instance.resetPagePram();
				sendPmlist(pm_tag1, pm_tag2, pm_name,
						MainFrame.instance.getCurPageBeq());
				return true;
			}

			// The "more" row fetches the next page, and any other row opens its item details.
			if ("seml".equals(identifier)) {
				if (arguments[0] == null) {
					return true;
				}
				selctModule = (Module) arguments[0];

				if (MainFrame.instance.isMoreItem(selctModule)) {
					sendPmlist(pm_tag1, pm_tag2, pm_name,
							MainFrame.instance.getNextPageBeg());
					return true;
				}

				ItemFrame.instance.seachItemInfo(selctModule.getInt("itid")
						+ "", selctModule.getString("type"));
				return true;
			}
		}

		// The category tags come straight from the arguments, and the name filter is cleared.
		if ("auct".equals(identifier)) {
			pm_tag1 = (String) arguments[0];
			pm_tag2 = (String) arguments[1];
			pm_name = "";
			sendPmlist(pm_tag1, pm_tag2, pm_name,
					MainFrame.instance.getCurPageBeq());
			return true;
		}

		if ("mess".equals(identifier)) {
			if (selctModule == null) {
				return true;
			}
			ItemFrame.instance.seachItemInfo(selctModule.getInt("itid") + "",
					selctModule.getString("type"));
			return true;
		}

		if ("wyjp".equals(identifier)) {
			if (selctModule == null) {
				return true;
			}

			// The bid input starts at the row's current price jpjg, with a maximum of 100000000.
			// The "wyjp" tag tells "onac" what the number is for.
			MainMIDlet.initInput("wyjp", selctModule.getInt("jpjg"),
					100000000, null, "Nhập giá cạnh tranh");
			return true;
		}

		// A buyout price of 0 means the row has none, so auction_mes8 is shown. Otherwise the
		// buyout price is sent as a bid with 10/3, and pmInputNum keeps it for the reply.
		if ("wyyk".equals(identifier)) {
			if (selctModule == null) {
				return true;
			}
			pmInputNum = selctModule.getInt("ykjg");
			if (pmInputNum == 0) {
				MainMIDlet.alert(UI.getMessage("auction_mes8"),
						new String[] {"Quay lại"},
						new String[] { "close" });
				return true;
			}
			logicHandle.createProtocol((byte) 10, (byte) 3)
					.writeInt(selctModule.getId())
					.writeInt(selctModule.getInt("ykjg")).send();
			return true;
		}

		// Builds a detached text field limited to 10 characters. Its change handler reports back
		// as "seinc", which runs a name search from the first page.
		if ("sswp".equals(identifier)) {
			TextField textField = new TextField();
			textField.setMaxSize(10);
			textField.setOnChange("seinc(this)");
			textField.processActionEvent();
			return true;
		}

		if ("seinc".equals(identifier)) {
			TextField getTextField = (TextField) arguments[0];
			pm_name = getTextField.getText();
			MainFrame.instance.resetPagePram();
			sendPmlist(pm_tag1, pm_tag2, pm_name,
					MainFrame.instance.getCurPageBeq());
			return true;
		}

		if ("privp".equals(identifier)) {
			sendPmlist(pm_tag1, pm_tag2, pm_name,
					MainFrame.instance.getPrePageBeg());
			return true;
		}

		if ("nextp".equals(identifier)) {
			sendPmlist(pm_tag1, pm_tag2, pm_name,
					MainFrame.instance.getNextPageBeg());
			return true;
		}

		if ("jumpp".equals(identifier)) {
			MainMIDlet.initInput("jumpp", 1, MainFrame.instance.getAllPage(),
					null, "Nhập số trang");
			return true;
		}

		if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
			return true;
		}

		// The input popup's "inputTag" value decides whether the number is a page jump or a bid.
		if ("onac".equals(identifier)) {
			String tag = UI.getTopPopupBox().getDataProvider().getStringValue(
					"inputTag");
			if ("jumpp".equals(tag)) {
				int inputNum = MainMIDlet.getInputNum();
				// The page is changed only if MainFrame accepts the number.
				if (MainFrame.instance.isExistencePageOfOk(inputNum)) {
					MainFrame.instance.currentPage = inputNum;
					sendPmlist(pm_tag1, pm_tag2, pm_name,
							MainFrame.instance.getCurPageBeq());
				}
			} else if ("wyjp".equals(tag)) {
				int inputNum = MainMIDlet.getInputNum();
				// A bid must exceed the current price: with jpjg 100, a bid of 100 shows
				// auction_mes3 and a bid of 101 is sent.
				if (inputNum <= selctModule.getInt("jpjg")) {
					MainMIDlet.info(UI.getMessage("auction_mes3"));
					return true;
				}

				pmInputNum = inputNum;

				logicHandle.createProtocol((byte) 10, (byte) 3)
						.writeInt(selctModule.getId()).writeInt(inputNum)
						.send();

			}
			return true;
		}

		if ("menu".equals(identifier)) {
			PopupBox menuBox = curSc.getBufferPopupBox("pmmu");
			// With no row (arguments[0] null), every row-specific entry is hidden.
			if (arguments[0] == null) {
				String[] hideItemName = new String[] { "mes", "wyjp", "ykjp",
						"priv", "next", "jump" };
				MainFrame.instance.setWidgetVisible(menuBox, null, hideItemName);
				MainMIDlet.showPopupBox(menuBox);
				return true;
			}
			selctModule = (Module) arguments[0];
			String[] showItemName = null;
			String[] hideItemName = null;
			// The "ykjp" entry is shown only when the row has a buyout price (ykjg above 0).
			if (selctModule.getInt("ykjg") > 0) {
				showItemName = new String[] { "mes", "wyjp", "ykjp", "priv",
						"next", "jump" };
			} else {
				showItemName = new String[] { "mes", "wyjp", "priv", "next",
						"jump" };
				hideItemName = new String[] { "ykjp" };
			}
			MainFrame.instance.setWidgetVisible(menuBox, showItemName,
					hideItemName);
			MainMIDlet.showPopupBox(menuBox);
			return true;
		}

		return false;
	}

	/**
	 * Handles the "go" messages that enter the three screens, whatever screen is showing now.
	 */
	private boolean goPMScreenMes(Object identifier, Object[] arguments) {

		if (!"go".equals(identifier)) {
			return false;
		}

		String screenId = (String) arguments[0];
		if ("llpm".equals(screenId)) {
			// Entering llpm resets the paging, the selection, all search criteria and the last
			// bid, so no earlier query leaks into the new screen.
			MainFrame.instance.resetPagePram();
			selctModule = null;
			pm_tag1 = "";
			pm_tag2 = "";
			pm_name = "";
			pmInputNum = 0;
			MainMIDlet.setCurrentScreen("llpm", new DataProvider());
			return true;
		}

		if ("wypm".equals(screenId)) {
			// The screen starts with an empty item, zero prices, blank labels and the "twel" time
			// button selected. packageID, packId and sendPmitem are reset to match.
			DataProvider data = new DataProvider();
			data.setValue("item", new Itemz());
			data.setValue("qpjg", 0);
			data.setValue("ykjg", 0);
			data.setValue("iname", "");
			data.setValue("mess", "");
			Screen screen = MainMIDlet.loadScreen("wypm", data);
			RadioButton rb2 = (RadioButton) screen.getWidget("twel");
			RadioGroup rg2 = (RadioGroup) screen.getWidget("time");
			rg2.setSelectedRadioButton(rb2, true);

			MainMIDlet.setCurrentScreen(screen);
			packageID = 0;
			sendPmitem = new Itemz();
			packId = 0;

			return true;
		}

		if ("wdpm".equals(screenId)) {
			selctModule = null;
			// Requests the player's own auctions (10/4) before showing the screen, and the 2564
			// reply fills the list.
			logicHandle.createProtocol((byte) 10, (byte) 4).send();
			MainMIDlet.setCurrentScreen("wdpm", null);
			return true;
		}

		return false;
	}

	public boolean procSucc(Protocol pt) {
		switch (pt.combineCommand()) {
		// The listing was accepted: the clones are released and the screen goes back, as "bwypm"
		// does.
		case 2561:
			Player.player.freePackageClone();
			Player.player.freePetClone();
			UI.callActionMethod(new Method("!back"));
			return true;
		// Reads a total as an int, then a short that goes with it to the paging, then a short row
		// count followed by that many "pmmd" rows. The reads must follow this order. If llpm is
		// not open, the payload is not read.
		case 2562:
			Widget widget = MainMIDlet.getDesktopWidget("llpm");
			if (widget != null) {
				selctModule = null;
				int inputNum = 0;
				List pmlist = (List) widget.getWidget("pmlist");
				inputNum = pt.readInt();
				MainFrame.instance.toRegeneratePage(pmlist, inputNum, pt
						.readShort(), widget.getWidget("page"));
				short currentNum = pt.readShort();
				for (int i = 0; i < currentNum; i++) {
					Module modu = new Module();
					modu.init(pt.getInputStream(), "pmmd");
					// Each row shows the name "x" count on the left, the current price in the
					// middle and the buyout price on the right.
					modu.setValue("left", modu.getString("itna") + "x"
							+ modu.getShort("itnu"));
					modu.setValue("mid", modu.getInt("jpjg"));
					modu.setValue("right", modu.getInt("ykjg"));
					pmlist.addItem(modu);
				}
				MainFrame.instance.addListMoreItem(pmlist);
			}
			return true;
		case 2563:
			// After a bid, the non-touch layouts reload the current page. Touch layouts update the
			// row in place: with buyout 1000, a bid of 800 shows 800 in the middle column, while a
			// bid of 1000 removes the row.
			if (!(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())) {
				selctModule = null;
				sendPmlist(pm_tag1, pm_tag2, pm_name,
						MainFrame.instance.getCurPageBeq());
			} else {
				int yikPrice = selctModule.getInt("ykjg");
				if (yikPrice == 0 || pmInputNum < yikPrice) {
					selctModule.setValue("mid", pmInputNum);
				} else {
					widget = MainMIDlet.getDesktopWidget("llpm");
					if (widget != null) {
						List pmlist = (List) widget.getWidget("pmlist");
						pmlist.removeItem(selctModule);
					}
				}

				selctModule = null;
			}
			pmInputNum = 0;

			return true;
		case 2564:
			// The payload is read only while wdpm is showing. The description is cleared and the
			// pmls list is rebuilt from the count and its rows.
			if ("wdpm".equals(UI.getCurrentScreen().name)) {
				int number = pt.readShort();
				Screen curSc = UI.getCurrentScreen();
				TextArea tarea=(TextArea)curSc.getWidget("desc");
				if(tarea != null){
					tarea.setText("");
				}
				List pmlist = (List) curSc.getWidget("pmls");
				pmlist.removeAllItems();
				for (int i = 0; i < number; i++) {
					Module modu = new Module();
					modu.init(pt.getInputStream(), "pmmd");
					modu.setValue("left", modu.getString("itna") + "x"
							+ modu.getShort("itnu"));
					modu.setValue("mid", modu.getInt("jpjg"));
					modu.setValue("right", modu.getInt("ykjg"));
					pmlist.addItem(modu);
				}
			}

			return true;

		case 2565:
			// Re-sends the 10/4 request that entering wdpm sends, which reloads that list.
			logicHandle.createProtocol((byte) 10, (byte) 4).send();
			return true;
		}

		return false;
	}

	/**
	 * Returns false, so no error reply is handled here.
	 */
	public boolean procError(Protocol pt) {
		return false;
	}

	public void initwdpm() {

	}
	
}
