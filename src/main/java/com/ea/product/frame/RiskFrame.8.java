package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.Window;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Module;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

public class RiskFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants,
		ProtocolConstants, WorkerTask {

	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	protected int inputNum = 0;

	public static String friend_tag1 = "chat";

	public static String friend_tag2 = "fmail";

	String bufFlag;

	protected Module selectModule;

	/**
	 * Handles friend, blacklist and team menu events from the "frdy" screen. Returns false when
	 * that screen is not on the desktop or the identifier is not handled, so the caller can offer
	 * the event elsewhere.
	 */
	protected boolean onFriendMessage(Object identifier, Object[] arguments) {
		Widget widgetScreen = MainMIDlet.getDesktopWidget("frdy");
		if (widgetScreen == null) {
			return false;
		}
		DataProvider curData = widgetScreen.getDataProvider();
		if ("chag".equals(identifier)) {
			InlineWidget iner = (InlineWidget) ((ScrollPane) widgetScreen
					.getWidget("iner")).getContainer().getChild();
			iner.selectNextTab();
			return true;
		}
		if ("sthyou".equals(identifier)) {// 搜索好友
			// Clear the selection before the list reloads, so "look", "chat" and the team actions
			// do nothing until a new row is picked.
			selectModule = null;
			MainFrame.instance.resetPagePram((List) widgetScreen
					.getWidget("hylt"));
			logicHandle.createProtocol((byte) 16,
					(byte) 8).writeShort(
					MainFrame.instance.getCurPageBeq()).send();
			return true;
		}
		if ("sthmd".equals(identifier)) {// 搜索黑名单
			selectModule = null;
			MainFrame.instance.resetPagePram((List) widgetScreen
					.getWidget("helt"));
			logicHandle.createProtocol((byte) 16,
					(byte) 10).writeShort(
					MainFrame.instance.getCurPageBeq()).send();
			return true;
		}
		if ("schat".equals(identifier)) {// 密语
			if (MainMIDlet.isAndroid()) {
				widgetScreen.remove();
			} else {
				// The back action must run first: afterwards the current screen is the one
				// underneath, and that screen receives "snam".
				UI.callActionMethod(new Method("!back"));
			}
			// Expects selectModule to have been set by an earlier "sthylt" selection.
			ChatFrame.instance.setTalkPriv(selectModule.getName());
			return true;
		}
		if ("smail".equals(identifier)) {// 邮件
			if (MainMIDlet.isAndroid()) {
				widgetScreen.remove();
				Widget temp = MainMIDlet.getDesktopWidget("msed");
				if (temp != null) {
					temp.getDataProvider().setValue("snam",
							selectModule.getName());
				}
			} else {
				UI.callActionMethod(new Method("!back"));
				DataProvider maildata = UI.getCurrentScreen()
						.getDataProvider();
				maildata.setValue("snam", selectModule.getName());
			}
			return true;
		}
		if ("sthylt".equals(identifier)) {// 好友关系的好友选项
			String[] showItemName = null;
			String[] hideItemName = null;
			String[] disEnabledItemName = new String[] { "item9", "item6" };
			boolean prePage = MainFrame.instance.isExistencePageOfPrevious();
			boolean nextPage = MainFrame.instance.isExistencePageOfNext();
			boolean jumpPage = MainFrame.instance.isExistencePageOfJump();
			// A "more" row is not a player. Picking it requests the next friend page with the same
			// request as "sthyou", and leaves nothing selected.
			if (MainFrame.instance.isMoreItem((Module) arguments[0])) {
				logicHandle.createProtocol((byte) 16,
						(byte) 8).writeShort(
						MainFrame.instance.getNextPageBeg()).send();
				selectModule = null;
				return true;
			}
			selectModule = (Module) arguments[0];
			Widget widget = null;
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				widget = widgetScreen;
			} else if (MainMIDlet.isAndroid()) {
				PopupBox popupBox = ((Window) widgetScreen).getBufferPopupBox("hymu");
				popupBox.setDataProvider(selectModule);
				widget = popupBox;
				MainMIDlet.showPopupBox(popupBox);
			} else {
				PopupBox popupBox = ((Screen) widgetScreen).getBufferPopupBox("hymu");
				widget = popupBox;
				MainMIDlet.showPopupBox(popupBox);
			}

			// The paging entries in both arrays are null when that page does not exist. Each of
			// item3 to item5 therefore lands in exactly one of the show or hide lists.
			if (curData.getStringValue("tag").equals(friend_tag1)) {
				showItemName = new String[] { prePage ? "item3" : null,
						nextPage ? "item4" : null, jumpPage ? "item5" : null, "item7" };
				hideItemName = new String[] { "item1", "item0", "item2",
						prePage ? null : "item3", nextPage ? null : "item4",
						jumpPage ? null : "item5", "item8", "item10", "item11", "item12" };
				MainFrame.instance.setWidgetEnabled(widget, null,
						disEnabledItemName);
			} else if (curData.getStringValue("tag").equals(friend_tag2)) {
				showItemName = new String[] { prePage ? "item3" : null,
						nextPage ? "item4" : null, jumpPage ? "item5" : null, "item8" };
				hideItemName = new String[] { "item1", "item0", "item2",
						prePage ? null : "item3", nextPage ? null : "item4",
						jumpPage ? null : "item5", "item6", "item7", "item10", "item11", "item12" };
				
				MainFrame.instance.setWidgetEnabled(widget, null,
						disEnabledItemName);
			} else {
				showItemName = new String[] { "item1", "item0", "item2",
						prePage ? "item3" : null, nextPage ? "item4" : null,
						jumpPage ? "item5" : null, "item6", "item9", "item10", "item11", "item12" };
				hideItemName = new String[] { prePage ? null : "item3",
						nextPage ? null : "item4", jumpPage ? null : "item5", "item7", "item8" };
				
			}
			MainFrame.instance.setWidgetVisible(widget, showItemName,
					hideItemName);
			MainFrame.instance.setWidgetEnabled(widget, showItemName,
					hideItemName);
			return true;
		}
		if ("sthmdlt".equals(identifier)) {// 好友关系的黑名单菜单选项
			String tag = curData.getStringValue("tag");
			// The paged blacklist menu is built only outside the chat and fmail tags. Inside them,
			// hmu0 and hmu9 are just disabled.
			if (!friend_tag1.equals(tag) && !friend_tag2.equals(tag)) {
				String[] showItemName = null;
				String[] hideItemName = null;
				boolean prePage = MainFrame.instance
						.isExistencePageOfPrevious();
				boolean nextPage = MainFrame.instance.isExistencePageOfNext();
				boolean jumpPage = MainFrame.instance.isExistencePageOfJump();
				if (MainFrame.instance.isMoreItem((Module) arguments[0])) {
					logicHandle.createProtocol((byte) 16,
							(byte) 10).writeShort(
							MainFrame.instance.getNextPageBeg()).send();
					selectModule = null;
					return true;
				}
				selectModule = (Module) arguments[0];
				showItemName = new String[] { "hmu0", "hmu1", "hmu2", prePage ? "hmu3" : null,
						nextPage ? "hmu4" : null, jumpPage ? "hmu5" : null, "hmu9" };
				hideItemName = new String[] { prePage ? null : "hmu3",
						nextPage ? null : "hmu4", jumpPage ? null : "hmu5" };
				
				Widget widget = null;
				if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480() || MainMIDlet.isAndroid()) {
					widget = widgetScreen;
				} else {
					PopupBox popupBox = ((Screen) widgetScreen).getBufferPopupBox("hmdmu");
					widget = popupBox;
					MainMIDlet.showPopupBox(popupBox);
				}

				MainFrame.instance.setWidgetVisible(widget, showItemName,
						hideItemName);
				MainFrame.instance.setWidgetEnabled(widget, showItemName,
						hideItemName);
				return true;
			} else {
				MainFrame.instance.setWidgetEnabled(widgetScreen, null,
						new String[] { "hmu0", "hmu9" });
				return true;
			}
		}
		if ("addfrid".equals(identifier)) {// 加好友
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid()
					|| MainMIDlet.isAndroid480()) {
				addFriend(((TextField) widgetScreen.getWidget("item9")).getText());
			} else {
				// Without an on-screen field, a six-character input pops up. Its change event
				// comes back here as "addfridtx" with the field as arguments[0].
				TextField textField = new TextField();
				textField.setMaxSize(6);
				textField.setOnChange("addfridtx(this)");
				textField.processActionEvent();
			}
			return true;
		}
		if ("addfridtx".equals(identifier)) {// 加好友
			TextField getTextField = (TextField) arguments[0];
			addFriend(getTextField.getText());
			return true;
		}
		if ("addhmd".equals(identifier)) {// 加黑名单
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid()
					|| MainMIDlet.isAndroid480()) {
				addBlackFriend(((TextField) widgetScreen.getWidget("hmu9")).getText());
			} else {
				TextField textField = new TextField();
				textField.setMaxSize(6);
				textField.setOnChange("addhmdtx(this)");
				textField.processActionEvent();
			}
			return true;
		}
		if ("addhmdtx".equals(identifier)) {// 加黑名单
			TextField getTextField = (TextField) arguments[0];
			addBlackFriend(getTextField.getText());
			return true;
		}
		if ("look".equals(identifier)) {// 查看
			// On Android the row arrives with the event. On other platforms the earlier menu
			// selection is used.
			if ((MainMIDlet.isAndroid()) && (arguments[0] != null)) {
				selectModule = (Module) arguments[0];
			}
			if (selectModule != null) {
				RoleFrame.instance.showCheckMenu();
			}
			return true;
		}
		if ("igameinfo".equals(identifier)) {
			if (selectModule != null) {
				seachORole(selectModule.getId());
			}
			return true;
		}
		if ("iroleinfo".equals(identifier)) {
			if (selectModule != null) {
				RoleFrame.instance.getShejiaoOther(selectModule.getId());

			}
			return true;
		}
		if ("chat".equals(identifier)) {// 密语
			if ((MainMIDlet.isAndroid()) && (arguments[0] != null)) {
				selectModule = (Module) arguments[0];
			}
			if (selectModule != null) {
				ChatFrame.instance.goTalkPriv(selectModule.getName());
			}
			return true;
		}
		if ("delfrid".equals(identifier)) {// 删除好友
			if ((MainMIDlet.isAndroid()) && (arguments[0] != null)) {
				selectModule = (Module) arguments[0];
			}
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 16,
						(byte) 9).writeInt(
						selectModule.getId()).send();
			}
			return true;
		}
		if ("delhmd".equals(identifier)) {// 删除黑名单
			if (MainMIDlet.isAndroid()) {
				selectModule = (Module) arguments[0];
			}
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 16,
						(byte) 11).writeInt(
						selectModule.getId()).send();
			}
			return true;
		}

		// An unknown tag is still reported as handled, and nothing is sent.
		if ("pgup".equals(identifier)) {
			String tag = (String) arguments[0];
			if ("hy".equals(tag)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 8).writeShort(
						MainFrame.instance.getPrePageBeg()).send();
				return true;
			}
			if ("hmd".equals(tag)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 10).writeShort(
						MainFrame.instance.getPrePageBeg()).send();
				return true;
			}
			return true;
		}
		if ("pgdw".equals(identifier)) {
			String tag = (String) arguments[0];
			if ("hy".equals(tag)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 8).writeShort(
						MainFrame.instance.getNextPageBeg()).send();
				return true;
			}
			if ("hmd".equals(tag)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 10).writeShort(
						MainFrame.instance.getNextPageBeg()).send();
				return true;
			}
			return true;
		}
		if ("jump".equals(identifier)) {
			// Remember which list to page, so "onac" knows which request to send. Input is limited
			// to pages 1 through getAllPage().
			bufFlag = (String) arguments[0];
			MainMIDlet.initInput("", 1, MainFrame.instance.getAllPage(), null,"Nh\u1eadp s\u1ed1 trang");
			return true;
		}
		// Identifiers not matched above are offered to the virtual keyboard. Once it consumes one,
		// no later branch sees it.
		if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
			return true;
		}
		if ("onac".equals(identifier)) {
			// This local shadows the inputNum field, which is left unchanged.
			int inputNum = MainMIDlet.getInputNum();
			if (MainFrame.instance.isExistencePageOfOk(inputNum)) {
				// currentPage must be set before getCurPageBeq(), so the request starts at the
				// chosen page. An out-of-range number sends nothing.
				MainFrame.instance.currentPage = inputNum;
				if ("hy".equals(bufFlag)) {
					logicHandle.createProtocol((byte) 16,
							(byte) 8).writeShort(
							MainFrame.instance.getCurPageBeq()).send();
					return true;
				}
				if ("hmd".equals(bufFlag)) {
					logicHandle.createProtocol((byte) 16,
							(byte) 10).writeShort(
							MainFrame.instance.getCurPageBeq()).send();
					return true;
				}
			}

			return true;
		}

		if ("cgam".equals(identifier)) {
			closeGam();
			return true;
		}
		// 队伍－－－－－－－－
		if ("addteam".equals(identifier)) {// 申请加入
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 16,
						(byte) 3).writeInt(
						selectModule.getId()).send();
			}
			return true;
		}
		if ("yqteam".equals(identifier)) {// 邀请入队
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 16,
						(byte) 4).writeInt(
						selectModule.getId()).send();
			}
			return true;
		}
		// Even after joining, this still returns false, so the caller treats the event as
		// unhandled.
		if ("addbt".equals(identifier) && selectModule != null) {
			NPCFrame.instance.joinBattleTeam("", selectModule.getId());
		}
		return false;
	}

	protected static String selectGangTabItem = "xx";

}
