package com.ea.product.frame;
import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.model.PropertyModel;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Chip;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.Window;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.world.Entity;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import com.ea.util.structure.LinkedHashtable;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;
import java.util.Hashtable;
import java.util.Vector;

public class RiskFrame
		implements
			MessageCallback,
			ProtocolListener,
			FrameConstants,
			Constants,
			ProtocolConstants,
			WorkerTask {

	public static RiskFrame instance;

	/**
	 * 协议处理接口 表现层助手
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	protected DataProvider selectData;

	protected int rewaID = 0;

	/**
	 * 按钮被点后的属性模块
	 */
	protected Module selectModule;

	/**
	 * 记录安卓某些界面功能按钮状态:0 初始
	 */
	protected int onacState;

	/**
	 * 排行榜类型
	 */
	protected String topListTag;

	/**
	 * Returns false for any message other than "go" or any unknown screen id, so other handlers
	 * can take it; eve[0] holds the screen id.
	 */
	protected boolean goScreenMessage(Object mess, Object[] eve) {
		if (!"go".equals(mess)) {
			return false;
		}
		String screenId = (String) eve[0];

		if ("team".equals(screenId)) {

			logicHandle.createProtocol((byte) 16, (byte) 14).send();

			return true;
		} else if ("rewa".equals(screenId)) {

			rewaID = 0;
			logicHandle.createProtocol((byte) 16, (byte) 46).send();

			return true;
		}

		else if ("acti".equals(screenId)) {

			if (MainMIDlet.isAndroid()) {
				showGam("acti");
			} else {
				showActivFrame();
			}
			return true;
		} else if ("frdy".equals(screenId)) {

			showGam("frdy");

			return true;

		} else if ("gang".equals(screenId)) {

			if (MainMIDlet.isAndroid()) {
				showGam("gang");
			} else {
				showFactionFrame();
			}
			return true;

		} else if ("pslt".equals(screenId)) {
			if (MainMIDlet.isAndroid()) {
				showGam("pslt");
			} else {
				showTopListFrame();
			}
			return true;

		} else if ("gglt".equals(screenId)) {
			// The tag must be set before the screen is fetched, since it names the list item whose
			// action is fired. Firing it loads that tab as if the user had chosen it.
			topListTag = "fgrade";

			MainFrame.instance.resetPagePram();

			final Screen screen = (Screen) MainMIDlet.showAuto("gglt", null);

			final ListItem listItem = (ListItem) screen
					.getWidget(topListTag);
			listItem.processActionEvent();
			return true;

		} else if ("petlt".equals(screenId)) {

			topListTag = "pet";
			MainMIDlet.showAuto("petlt", null);
			// topListTag is set first because the request reads it together with the current page.
			sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());

			return true;

		} else if ("payrd".equals(screenId)) {

			Screen screen = (Screen) MainMIDlet.showAuto("payrd", null);

			((Text) screen.getWidget("title")).setText((String) eve[1]);

			logicHandle.createProtocol((byte) 20, (byte) 4).send();

			return true;
		}
		else if ("wmap".equals(screenId)) {
			// World map setup runs on its own thread so this handler returns at once. Nothing here
			// waits for it or synchronizes with it.
			new Thread(new Runnable() {
				public void run() {
					RiskScene.risk.initWorldMap();
				}
			}).start();
			return true;
		} else if ("stal".equals(screenId)) {

			if (RiskScene.risk.isStall()) {
				Widget widget = MainMIDlet.getDesktopWidget("stal");
				// On Android, opening the stall screen while it is already on the desktop closes
				// it instead, freeing the package and pet clones and resetting selection and
				// onacState.
				if (MainMIDlet.isAndroid() && widget != null) {
					widget.remove();
					Player.player.freePackageClone();
					Player.player.freePetClone();
					selectModule = null;
					onacState = 0;
					return true;
				}
				// A player not yet stalling gets a fresh editing screen with 25 empty slots. One
				// already stalling asks for their own stall by setting lookid to their own id.
				if (!Player.player.isStall()) {
					widget = MainMIDlet.setCurrentScreen("stal", Player.player);
					((TextField) widget.getWidget("twna"))
							.setText(Player.player.getName() + "sạp hàng");
					List widgetList = ((List) widget.getWidget("wplist"));
					widgetList.removeAllItems();

					for (int i = 0; i < 25; i++) {
						Itemz item = new Itemz();
						widgetList.addItem(item);
					}

					if (MainMIDlet.isAndroid()) {
						CreatureFrame.instance.showPackage(widget, 1);
						List petList = ((List) widget.getWidget("myptst"));
						petList.removeAllItems();
						int size = Player.player.getPetClone().size();

						for (int i = 0; i < size; i++) {
							Ghost pet = (Ghost) Player.player.getPetClone()
									.elementAt(i);
							pet.setValue("left", pet.getName());

							petList.addItem(pet);
						}
					}

				} else {
					Player.player.set("lookid", Player.player.getId());
					logicHandle
							.createProtocol((byte) 16, (byte) 39)
							.writeInt(Player.player.getInt("lookid")).send();
				}
			} else {
				MainMIDlet.info("Bản đồ nay không cho phép bày bán");
			}

			return true;
		} else if ("npcl".equals(screenId)) {

			PopupBox npcBox = (PopupBox) MainMIDlet.getBufferPopupBox("risk",
					"npcl");
			Vector chart = RiskScene.risk.getBoard().getCharacters();
			List npclist = (List) npcBox.getWidget("rllt");

			npclist.removeAllItems();
			int n = chart.size();
			for (int i = 0; i < n; i++) {
				Object dc = ((DCharacter) chart.elementAt(i))
						.getCharacterListener();
				// Players and ghosts are left out. Every other listener is cast to Entity, so a
				// listener of another type would throw ClassCastException here.
				if (dc != null && !(dc instanceof Player)
						&& !(dc instanceof Ghost)) {

					Entity crl = (Entity) dc;
					if (crl.isShowInMenu()) {
						String name = crl.getName();
						String pos = crl.getCharacter().getCol() + ","
								+ crl.getCharacter().getRow();
						DataProvider dataProvider = new DataProvider();
						dataProvider.setValue("left", name);
						dataProvider.setValue("right", pos);
						dataProvider.setValue("x", crl.getCharacter().getCol());
						dataProvider.setValue("y", crl.getCharacter().getRow());
						dataProvider.setValue("mapid", RiskScene.risk.getId());
						// Each row carries x, y and mapid so a later pick can route to that spot
						// on the current map.
						npclist.addItem(dataProvider);
					}
				}
			}
			MainMIDlet.showPopupBox(npcBox);

			return true;
		} else if ("uspop".equals(screenId)) {
			PopupBox bufBo = (PopupBox) MainMIDlet.getBufferPopupBox("risk",
					"uspop");
			// 合并各背包中同种物品的数量
			LinkedHashtable hashTemp = new LinkedHashtable();
			// Package slots 0 to 3 are merged: slot 2 is always skipped, and slot 3 only counts
			// for VIP players.
			for (int i = 0; i < 4; i++) {
				if (i == 2 || (i == 3 && !Player.player.isVip())) {
					continue;
				}
				com.ea.product.module.Package packageTemp = (com.ea.product.module.Package) Player.player
						.getPackage(i).clone(null);
				LinkedList list = packageTemp.getItemzs(11);
				LinkedListItem item = list.getFirst();
				for (; item != null; item = item.getNext()) {
					Itemz itemz = (Itemz) item;
					if (itemz.isNull()) {
						continue;
					}
					int itemid = itemz.getItemId();
					String name = itemz.getItemName();
					int num = itemz.getNumber();

					Integer itemIDIn = new Integer(itemid);
					if (hashTemp.containsKey(itemIDIn)) {
						Object[] itemarr = (Object[]) hashTemp.get(itemIDIn);
						// The count is kept as a String in slot 2 and re-summed on each repeat of
						// the same item id; 3 in one package and 5 in another give "8". The Item
						// and name stay those of the first copy met.
						itemarr[2] = (Integer.parseInt((String) itemarr[2])
								+ num + "");
						hashTemp.put(itemIDIn, itemarr);
						continue;
					} else {
						hashTemp.put(itemIDIn, new Object[]{itemz.getItem(),
								name, num + ""});
					}
				}
			}
			List petList = (List) bufBo.getWidget("ptlt");
			petList.removeAllItems();
			// A fixed first row goes in before the merged items, so item rows start at index 1 of
			// the list.
			DataProvider datakeySafe = new DataProvider();
			datakeySafe.setValue("more", "1 phím khôi phục");
			petList.addItem(datakeySafe);

			for (int i = 0; i < hashTemp.size(); i++) {

				Object[] temp = (Object[]) hashTemp.elementAt(i);
				Module mod = new Module();
				mod.set("item", (Item) temp[0]);
				mod.setValue("left", temp[1]);
				mod.setValue("right", temp[2]);
				petList.addItem(mod);
			}
			MainMIDlet.showPopupBox(bufBo);
			return true;
		} else if ("gam".equals(screenId)) {

			String[] gamTags = {"acti", "magm", "frdy", "gang", "tdlb", "pslt"};

			String[] icons = {"ui_ri_hd", "ui_ri_lx", "ui_ri_jy", "ui_ri_bp",
					"ui_ri_st", "ui_ri_ph"};

			DataProvider dataProvider = new DataProvider();

			Window gamWindow = MainMIDlet.showWindow("gam", dataProvider);

			int m = gamTags.length;
			// gamTags and icons are parallel by index and must keep the same length. Every entry
			// starts disabled, then the friends panel opens by default.
			for (int i = 0; i < m; i++) {
				ListItem item = (ListItem) gamWindow.getWidget("l"
						+ gamTags[i]);
				item.setEnabled(false);
				Chip icon = (Chip) item.getWidget("icon");
				icon.setSource(icons[i] + ".cpng");

			}
			showGam("frdy");

			return true;
		} else if ("bgxl".equals(screenId)) {
			Widget widget = null;
			if (MainMIDlet.isAndroid()) {
				widget = MainMIDlet.showWindow("bgxl", null);
			} else {
				widget = MainMIDlet.showPopupBox("bgxl", null);
			}

			((ActionWidget) widget.getWidget("rolehp")).setSelected(true);
			((ActionWidget) widget.getWidget("rolemp")).setSelected(true);
			((ActionWidget) widget.getWidget("pethp")).setSelected(true);
			((ActionWidget) widget.getWidget("petmp")).setSelected(true);
			((ActionWidget) widget.getWidget("petzc")).setSelected(true);

			((ActionWidget) widget.getWidget("zdxg")).setSelected(true);
			((ActionWidget) widget.getWidget("zdbz")).setSelected(true);

			return true;
		} else if ("hydf".equals(screenId)) {
			selectData = null;
			MainMIDlet.showAuto("hydf", new DataProvider());
			logicHandle.createProtocol((byte) 16, (byte) 48).send();

			return true;
		}
		return false;

	}

	public Hashtable iconGaryHashTable = new Hashtable();

	/**
	 * The icon table is cleared even when no "gam" window is open.
	 */
	public void closeGam() {
		Widget widget = MainMIDlet.getDesktopWidget("gam");
		if (widget != null) {
			widget.remove();
		}
		iconGaryHashTable.clear();
	}

	/**
	 * Walks all six panel tags and removes every open panel except the requested one. The
	 * requested panel is built only when it is not already open, so calling this twice neither
	 * rebuilds nor re-requests it.
	 */
	public void showGam(String gamTag) {
		String[] gamTags = {"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
		int m = gamTags.length;
		while (--m >= 0) {
			Widget widget = MainMIDlet.getDesktopWidget(gamTags[m]);
			if (widget != null) {
				if (gamTags[m].equals(gamTag)) {
					continue;
				}

				widget.remove();
			} else {
				if (gamTags[m].equals(gamTag)) {

					if ("acti".equals(gamTag)) {
						showActivFrame();
					} else if ("magm".equals(gamTag)) {
						RoleFrame.instance.showGmFrame();
					} else if ("frdy".equals(gamTag)) {
						showFriendFrame(friend_tag0);
					} else if ("gang".equals(gamTag)) {
						showFactionFrame();
					} else if ("tdlb".equals(gamTag)) {
						NPCFrame.instance.showTDLBFrame();
					} else if ("pslt".equals(gamTag)) {
						showTopListFrame();
					}
				}

			}
		}

	}

	public void showActivFrame() {
		if (activHash == null) {
			activHash = new Hashtable();
		}

		Widget screen = MainMIDlet.showAuto("acti", null);
		// Only the non-Android layout resets the day label, matching id "0" in getCylcName.
		if (!MainMIDlet.isAndroid()) {
			((ActionWidget) screen.getWidget("cyclb")).setText("Thứ 2");
		}
		logicHandle.createProtocol((byte) 16, (byte) 20).send();

	}

	/**
	 * 好友
	 */
	public static String friend_tag0 = "comm";
	/**
	 * 聊天
	 */
	public static String friend_tag1 = "chat";

	public static String friend_tag2 = "fmail";

	public void showFriendFrame(String tag) {

		// Paging is reset before the page index is read for the request below.
		MainFrame.instance.resetPagePram();
		DataProvider data = new DataProvider();
		data.setValue("tag", tag);
		selectModule = null;

		Widget widget = MainMIDlet.showAuto("frdy", data);

		if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {

			String[] showItemName = null;
			String[] hideItemName = null;

			String[] disEnabledItemName = {"item9", "item6", "hmu0", "hmu9"};

			boolean prePage = MainFrame.instance.isExistencePageOfPrevious();

			boolean nextPage = MainFrame.instance.isExistencePageOfNext();

			boolean jumpPage = MainFrame.instance.isExistencePageOfJump();

			if (friend_tag1.equals(tag)) {

				// Each paging item is named in exactly one of the show and hide lists; the null in
				// the other list stands for "not here".
				showItemName = new String[]{prePage ? "item3" : null,
						nextPage ? "item4" : null, jumpPage ? "item5" : null,
						"item7",};
				hideItemName = new String[]{"item1", "item0", "item2",
						prePage ? null : "item3", nextPage ? null : "item4",
						jumpPage ? null : "item5", "item8", "item10", "item11",
						"item12"};

				MainFrame.instance.setWidgetEnabled(widget, null,
						disEnabledItemName);

			} else if (friend_tag2.equals(tag)) {

				showItemName = new String[]{prePage ? "item3" : null,
						nextPage ? "item4" : null, jumpPage ? "item5" : null,
						"item8"};

				hideItemName = new String[]{"item1", "item0", "item2",
						prePage ? null : "item3", nextPage ? null : "item4",
						jumpPage ? null : "item5", "item7", "item10", "item11",
						"item12"};

				MainFrame.instance.setWidgetEnabled(widget, null,
						disEnabledItemName);

			} else {

				showItemName = new String[]{"item1", "item0", "item2",
						prePage ? "item3" : null, nextPage ? "item4" : null,
						jumpPage ? "item5" : null, "hmu1", "hmu2", "item10",
						"item11", "item12"};

				hideItemName = new String[]{prePage ? null : "item3",
						nextPage ? null : "item4", jumpPage ? null : "item5",
						"item7", "item8"};

				MainFrame.instance.setWidgetEnabled(widget, disEnabledItemName,
						null);
			}

			MainFrame.instance.setWidgetVisible(widget, showItemName,
					hideItemName);
			// Everything just shown is also enabled. Chat and mail disable the four extra items,
			// while the friends tab enables them.
			MainFrame.instance.setWidgetEnabled(widget, null, showItemName);
		}

		logicHandle.createProtocol((byte) 16, (byte) 8).writeShort(
				MainFrame.instance.getCurPageBeq()).send();

	}

	protected boolean onActivInfoMess(Object mess, Object[] eve) {

		Widget currentScr = MainMIDlet.getDesktopWidget("inff");
		if (currentScr == null) {
			return false;
		}

		if ("findw".equals(mess)) {

			npcMapid = (String) eve[0];
			npcx = (String) eve[1];
			npcy = (String) eve[2];

			PopupBox box = (PopupBox) ((Screen) currentScr)
					.getBufferPopupBox("menu");
			MainMIDlet.showPopupBox(box);
			return true;
		} else if ("senf".equals(mess)) {

			MainMIDlet.setCurrentScreen(instance.getRiskScreen());
			// Relies on a prior "findw" having stored npcMapid, npcx and npcy; if none did,
			// parseInt(null) throws NumberFormatException.
			sendFindWay(Integer.parseInt(npcMapid), Integer.valueOf(npcx),
					Integer.valueOf(npcy));
			return true;
		}

		return false;
	}

	/**
	 * Each coordinate goes out as one byte via byteValue(), which keeps only the low 8 bits, so
	 * columns and rows must fit a signed byte; 200 would be written as -56.
	 */
	public static void sendFindWay(int mapid, Integer x, Integer y) {
		logicHandle.createProtocol((byte) 3, (byte) 4)
				.writeInt(mapid).writeByte(x.byteValue()).writeByte(
						y.byteValue()).send();
	}

	protected boolean onStopMapCollection(Object event, Object[] args) {
		if ("gathstop".equals(event)) {

			SkillFrame.instance.stopRoleTimerTask(5256448);

			return true;
		}
		return false;
	}

	protected boolean onActivMessage(Object mess, Object[] eve) {

		Widget currentScr = MainMIDlet.getDesktopWidget("acti");
		if (currentScr == null) {
			return false;
		}

		if ("setc".equals(mess)) {
			String tag = ((ActionWidget) currentScr.getWidget("cyclb"))
					.getText();
			String index = getCylcName(tag);

			PopupBox channelChoseBox = (PopupBox) ((Screen) currentScr)
					.getBufferPopupBox("tmen");

			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {

				// Only layouts other than N97 and Android480 preselect the radio button for the
				// current day.
				RadioButton rb = (RadioButton) channelChoseBox
						.getWidget(index);
				RadioGroup rg = (RadioGroup) channelChoseBox.getWidget("cycle");
				rg.setSelectedRadioButton(rb, true);
			}

			MainMIDlet.showPopupBox(channelChoseBox);

			return true;
		}

		else if ("set".equals(mess)) {

			int dayIndex = Integer.parseInt((String) eve[0]);
			String dayname = (String) eve[1];

			((ActionWidget) currentScr.getWidget("cyclb")).setText(dayname);

			List maillist = (List) UI.getCurrentScreen().getWidget("list");
			maillist.removeAllItems();
			// dayIndex comes from the event and must be a valid row of acti_Data.
			for (int i = 0; i < acti_Data[dayIndex].length; i++) {

				maillist.addItem(acti_Data[dayIndex][i]);

			}

			return true;
		} else if ("show".equals(mess)) {
			DataProvider selectD = (DataProvider) eve[0];
			int id = selectD.getIntValue("cid");
			// activHash is created in showActivFrame and must exist first. Cached details are
			// shown at once; otherwise they are asked for by id.
			if (activHash.containsKey(new Integer(id))) {

				showActiInfo(getActivDes((Module) activHash
						.get(new Integer(id))));
			} else {
				logicHandle.createProtocol((byte) 16, (byte) 21)
						.writeInt(id).send();
			}
			return true;
		}
		return false;
	}

	/**
	 * Maps a day label to its radio button id "1" to "6". Any other text, including "Thứ 2" and
	 * null, gives "0".
	 */
	protected String getCylcName(String name) {
		if ("Thứ 3".equals(name)) {
			return "1";
		} else if ("Thứ 4".equals(name)) {
			return "2";
		} else if ("Thứ 5".equals(name)) {
			return "3";
		} else if ("Thứ 6".equals(name)) {
			return "4";
		} else if ("Thứ 7".equals(name)) {
			return "5";
		} else if ("Chủ nhật".equals(name)) {
			return "6";
		} else {
			return "0";
		}
	}

	public boolean taskzyset = false;
	public static String[][] showsmeMes;
	public static int indexDLJL = 0;

	protected String npcMapid;

	protected String npcx;

	protected String npcy;

	protected Hashtable activHash;

	protected Module teamzfMod;

	private PropertyModel mapVersions;

	protected DataProvider[][] acti_Data;

}
