package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Module;
import com.ea.product.world.BattleScene;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;

import java.util.Vector;

/**
 * The start: splash, main menu, settings, about, help, register, log in, change password and the
 * area list, whose items hand over to RoleFrame with go(rllt, area). It also holds what the other
 * frames share: the session (userId, area), the paging of server lists, widget states set by
 * name, and the protocols held back during a battle.
 */
public class MainFrame implements MessageCallback, ProtocolListener, WorkerTask, FrameConstants, Constants {
	public static MainFrame instance = new MainFrame();

	/** Account id from the logon server. */
	public int userId;
	/** The chosen area (set by RoleFrame on go(rllt, area)). */
	public int areaId;
	public String areaName;
	public String areaAddress;

	/** Role and pet updates that arrived during a battle; BattleScene.reduceProtocol replays them. */
	public final Vector battVect = new Vector();

	/** Page shown of the current server list, from 1, and the number of pages. */
	public int currentPage = 1;
	public int allPage = 1;

	/** Rows of the area list screen. */
	private static final int AREA_ROWS = 6;

	/** The "more" row added at the end of a list that has a next page. */
	private final Module moreItem = new Module();

	private MainFrame() {
		moreItem.set("left", UI.getMessage("list_more"));
	}

	// Splash ------------------------------------------------------------------

	public void showSplash() {
		MainMIDlet.setCurrentScreen(ROOT_SPLOGO, null);
		Worker.mainWorker.pushTask(this, 0, 2000);
	}

	/** The splash time is over: main menu. */
	public boolean run(int id) {
		MainMIDlet.setCurrentScreen(ROOT_MAIN, null);
		return true;
	}

	public void onRemove(int id) {
		// nothing held by the task
	}

	public String getTaskName() {
		return "MainFrame";
	}

	/**
	 * Back from the role list to the main menu.
	 */
	public void exit2MainMenu() {
		MainMIDlet.removeAllPopupBox();
		MainMIDlet.setCurrentScreen(ROOT_MAIN, null);
	}

	// Messages -------------------------------------------------------------------

	public boolean onMessage(Object identifier, Object[] arguments) {
		if ("close".equals(identifier)) {
			MainMIDlet.removePopupBox();
			return true;
		}
		if ("go".equals(identifier)) {
			return goScreenMessage((String) arguments[0]);
		}
		if ("setv".equals(identifier) && MainMIDlet.getDesktopWidget(ROOT_SETTING) != null) {
			// 0 shows the part of the map screen, 1 hides it
			String key = (String) arguments[0];
			int value = MainMIDlet.userProperty.getInt(key, 0) == 0 ? 1 : 0;
			MainMIDlet.userProperty.set(key, value);
			if (USER_SET_OHPMP.equals(key)) {
				RiskScene.isOpenHpMp = value;
			} else {
				RiskScene.isOpenMap = value;
			}
			MainMIDlet.saveSettings();
			showSettings();
			return true;
		}
		if ("dolgon".equals(identifier) && MainMIDlet.getDesktopWidget(OUTER_LOGON) != null) {
			MainMIDlet.logonHandle.createProtocol((byte) 1, (byte) 3).writeUTF(getText(OUTER_LOGON, "acnt"))
					.writeUTF(getText(OUTER_LOGON, "pswd")).send();
			return true;
		}
		if ("doregt".equals(identifier) && MainMIDlet.getDesktopWidget(OUTER_REGISTER) != null) {
			if (!getText(OUTER_REGISTER, "pswd").equals(getText(OUTER_REGISTER, "pswd2"))) {
				MainMIDlet.info(UI.getMessage("pswd_diff"));
				return true;
			}
			MainMIDlet.logonHandle.createProtocol((byte) 1, (byte) 4).writeUTF(getText(OUTER_REGISTER, "acnt"))
					.writeUTF(getText(OUTER_REGISTER, "pswd")).send();
			return true;
		}
		if ("doxgmm".equals(identifier) && MainMIDlet.getDesktopWidget(OUTER_EDIT_PASSWORD) != null) {
			MainMIDlet.logonHandle.createProtocol((byte) 1, (byte) 6).writeUTF(getText(OUTER_EDIT_PASSWORD, "acnt"))
					.writeUTF(getText(OUTER_EDIT_PASSWORD, "opwd")).writeUTF(getText(OUTER_EDIT_PASSWORD, "npwd"))
					.send();
			return true;
		}
		return false;
	}

	private boolean goScreenMessage(String screenId) {
		if (ROOT_MAIN.equals(screenId) || ROOT_ABOUT.equals(screenId) || ROOT_HELP.equals(screenId)
				|| OUTER_REGISTER.equals(screenId)) {
			MainMIDlet.setCurrentScreen(screenId, null);
			return true;
		} else if (ROOT_SETTING.equals(screenId)) {
			MainMIDlet.setCurrentScreen(screenId, new DataProvider());
			showSettings();
			return true;
		} else if (OUTER_LOGON.equals(screenId) || OUTER_EDIT_PASSWORD.equals(screenId)) {
			// The account last logged in is filled in.
			DataProvider dp = new DataProvider();
			dp.setValue("acnt", MainMIDlet.userProperty.getString(USERNAME_PROPERTY, ""));
			MainMIDlet.setCurrentScreen(screenId, dp);
			return true;
		} else if (OUTER_AREALIST.equals(screenId)) {
			MainMIDlet.logonHandle.createProtocol((byte) 1, (byte) 5).send();
			return true;
		}
		return false;
	}

	/** Shows the state of each setting on the setg screen. */
	private void showSettings() {
		DataProvider dp = MainMIDlet.getDesktopWidget(ROOT_SETTING).getDataProvider();
		String[] keys = {USER_SET_OHPMP, USER_SET_OMAP};
		for (int i = 0; i < keys.length; i++) {
			dp.setValue(keys[i], UI.getMessage(MainMIDlet.userProperty.getInt(keys[i], 0) == 0 ? "set_on" : "set_off"));
		}
	}

	/** The text of a field of a shown screen; "" when nothing was typed. */
	private static String getText(String screenId, String name) {
		String text = ((TextField) MainMIDlet.getDesktopWidget(screenId).getWidget(name)).getText();
		return text == null ? "" : text;
	}

	// Replies --------------------------------------------------------------------

	public boolean procSucc(Protocol pt) {
		switch (pt.combineCommand()) {
		case 259: // SYSTEM_LOGIN
		case 260: { // SYSTEM_LOGON: the new account is logged in
			userId = pt.readInt();
			Widget screen = UI.getCurrentScreen();
			MainMIDlet.userProperty.set(USERNAME_PROPERTY, getText(screen.name, "acnt"));
			MainMIDlet.saveSettings();
			goScreenMessage(OUTER_AREALIST);
			return true;
		}
		case 261: { // SYSTEM_AREALIST
			// Row i: button ar<i> (bound to the area, its action is go(rllt,this.datapd)), name
			// label an<i>, background aa<i>. Rows without an area are hidden.
			Screen screen = MainMIDlet.setCurrentScreen(OUTER_AREALIST, null);
			int n = pt.readShort();
			for (int i = 0; i < AREA_ROWS; i++) {
				Module area = i < n ? Module.createModule(pt.getInputStream(), "area") : null;
				String[] row = {"aa" + i, "an" + i, "ar" + i};
				setWidgetVisible(screen, area != null ? row : null, area != null ? null : row);
				if (area != null) {
					area.bind(screen.getWidget(row[2]), true);
					((Label) screen.getWidget(row[1])).setText(area.getName());
				}
			}
			return true;
		}
		case 262: // SYSTEM_PASSWORD_REP
			goScreenMessage(OUTER_LOGON);
			MainMIDlet.info(UI.getMessage("pswd_changed"));
			return true;
		case 526: // ROLE_EXIT: the role has left the world. The map and what it showed are freed
			// (the splash stands in for the map screen meanwhile); the role list comes with the
			// reply (513) of asking for it, as when the area was chosen.
			MainMIDlet.removeAllPopupBox();
			MainMIDlet.removeAllWindow();
			RiskFrame.instance.free();
			BattleFrame.instance.free();
			MainMIDlet.setCurrentScreen(ROOT_SPLOGO, null);
			MainMIDlet.logicHandle.createProtocol((byte) 2, (byte) 1).writeInt(MainMIDlet.logonHandle.getSid())
					.writeInt(areaId).send();
			return true;
		}
		return false;
	}

	/** An error reply: the server's message is shown. */
	public boolean procError(Protocol pt) {
		MainMIDlet.alert(pt.readUTF(), new String[] {UI.getMessage("OK")}, new String[] {"close"});
		return true;
	}

	/**
	 * During a battle a role or pet update is kept in battVect and counts as handled; it is
	 * processed when the battle ends. A protocol already kept is being replayed and goes through.
	 */
	public boolean isBattleAddPt(Protocol pt) {
		if (BattleScene.battle != null && !battVect.contains(pt)) {
			battVect.addElement(pt);
			return true;
		}
		return false;
	}

	// Paging ---------------------------------------------------------------------
	// Server lists are asked for by page (from 1); a reply starts with the page shown and the
	// number of pages.

	public void initPage(int current, int all) {
		currentPage = current;
		allPage = all;
	}

	/**
	 * A new page came: the list is emptied for it and the page label shows "current/all".
	 */
	public void toRegeneratePage(List list, int current, int all, Widget page) {
		initPage(current, all);
		list.removeAllItems();
		if (page instanceof ActionWidget) {
			((ActionWidget) page).setText(current + "/" + all);
		} else if (page instanceof Label) {
			((Label) page).setText(current + "/" + all);
		}
	}

	/** Back to page 1, e.g. when a list is opened or another tab is chosen. */
	public void resetPagePram() {
		initPage(1, 1);
	}

	public void resetPagePram(List list) {
		resetPagePram();
		list.removeAllItems();
	}

	public int getAllPage() {
		return allPage;
	}

	public int getCurPageBeq() {
		return currentPage;
	}

	public int getNextPageBeg() {
		return currentPage + 1;
	}

	public int getPrePageBeg() {
		return currentPage - 1;
	}

	public boolean isExistencePageOfPrevious() {
		return currentPage > 1;
	}

	public boolean isExistencePageOfNext() {
		return currentPage < allPage;
	}

	public boolean isExistencePageOfJump() {
		return allPage > 1;
	}

	/** Whether a typed page number can be shown. */
	public boolean isExistencePageOfOk(int page) {
		return page >= 1 && page <= allPage;
	}

	/** Adds the "more" row (next page) after the rows of a list that has a next page. */
	public void addListMoreItem(List list) {
		if (isExistencePageOfNext()) {
			list.addItem(moreItem);
		}
	}

	public boolean isMoreItem(DataProvider item) {
		return item == moreItem;
	}

	/** A shop row can be bought while its stock ("mid") lasts. */
	public boolean isBuyItem(Module item) {
		return item != null && item != moreItem && item.getInt("mid") > 0;
	}

	/**
	 * Takes num from the count under key of the selected row (key "" takes the whole row). A row
	 * left with nothing is removed from the list.
	 * 
	 * @return false when the row is gone
	 */
	public boolean updateSelectModuleNum(Widget list, Module item, String key, Object num) {
		if (item == null) {
			return false;
		}
		int left = 0;
		if (key.length() > 0) {
			left = item.getInt(key) - Integer.parseInt(String.valueOf(num));
			item.set(key, left);
		}
		if (left <= 0) {
			((List) list).removeItem(item);
			return false;
		}
		return true;
	}

	// Widget states by name ------------------------------------------------------------
	// Names may be null (skipped); widgets missing from the container are skipped too.

	public void setWidgetEnabled(Widget container, String[] enabled, String[] disabled) {
		setState(container, enabled, 0, true);
		setState(container, disabled, 0, false);
	}

	public void setWidgetVisible(Widget container, String[] shown, String[] hidden) {
		setState(container, shown, 1, true);
		setState(container, hidden, 1, false);
	}

	public void setWidgetFocusable(Widget container, String[] focusable, String[] unfocusable) {
		setState(container, focusable, 2, true);
		setState(container, unfocusable, 2, false);
	}

	/** state 0 enabled, 1 visible, 2 focusable. */
	private static void setState(Widget container, String[] names, int state, boolean b) {
		for (int i = 0; names != null && i < names.length; i++) {
			Widget w = names[i] == null ? null : container.getWidget(names[i]);
			if (w == null) {
				continue;
			}
			if (state == 1) {
				w.setVisible(b);
			} else if (w instanceof ActionWidget) {
				if (state == 0) {
					((ActionWidget) w).setEnabled(b);
				} else {
					((ActionWidget) w).setFocusable(b);
				}
			}
		}
	}

	/** s without any occurrence of sub. */
	public static String deleteSpeStr(String s, String sub) {
		StringBuffer sb = new StringBuffer();
		int from = 0;
		for (int i; (i = s.indexOf(sub, from)) != -1; from = i + sub.length()) {
			sb.append(s.substring(from, i));
		}
		return sb.append(s.substring(from)).toString();
	}
}
