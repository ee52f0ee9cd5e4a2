/*
 * Handles role-related UI messages and server replies for one shared frame. onMessage offers each
 * UI identifier to a chain of handlers; each handler first checks that its own screen is on the
 * desktop and returns false otherwise, so the first one that claims the identifier ends the chain.
 * Requests go out on the shared logic ProtocolHandle, and procSucc decodes server replies by
 * combined command number, updating Player.player, RiskScene and Chat statics and any open
 * screens. Several fields carry state from a click to a later reply: selectModule and useModule
 * for titles and effects, flygData for the chosen flag row, and focusPlayer with four appearance
 * strings for the role being shown or created. The four item tables are rebuilt and filled by the
 * role-login reply before initOnePack reads the package slots, which look items up in them by id.
 */
package com.ea.product.frame;

import com.ea.engine.model.M;
import com.ea.engine.model.StandardPngModel;
import com.ea.engine.script.Script;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Chip;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Chat;
import com.ea.product.module.Config;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.module.Task;
import com.ea.product.world.BattleScene;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.BooleanUtil;
import com.ea.util.Log;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.text.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RoleFrame implements MessageCallback, ProtocolListener,
		FrameConstants, Constants, ProtocolConstants {

	/**
	 * Single shared instance; getInstance creates it on first use, and the role-login reply calls
	 * free on it before the new role is read.
	 */
	public static RoleFrame instance = null;
	/**
	 * Read from MainMIDlet.logicHandle when the class is first initialised; every request built in
	 * this class goes out through it.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	/**
	 * Item lookup tables keyed by Integer item id, one per category: "pequp"/"equp", "prop",
	 * "fmla" and "fb". The role-login reply replaces all four with empty tables and fills them
	 * before the package slots are decoded, and initOnePack, getPackHash, addToPackHash and
	 * updateToPackHash all pick a table by the same category strings.
	 */
	Hashtable pequp_package;
	public Hashtable prop_package;
	Hashtable fmla_package;
	Hashtable fabo_package;

	/**
	 * Learned formation tags keyed by Integer id; created on demand by getStudyFmla and replaced
	 * by a fresh table on every role login, so entries from an earlier role never carry over.
	 */
	private Hashtable studyFmla;

	/**
	 * Milliseconds from System.currentTimeMillis taken when the role-login reply finishes;
	 * getLoginMessage shows it as the login time and measures online time from it.
	 */
	public long onlineTime;

	/** 得到学习的阵法列表(<id,tag>) */
	public Hashtable getStudyFmla() {
		// Created on first use so callers get an empty table rather than null, even before any
		// role-login reply has filled it.
		if (studyFmla == null)
			studyFmla = new Hashtable();
		return studyFmla;
	}

	/** 添加一个学习的阵法 */
	public void putStudyFmla(int id, String tag) {
		// A second put for the same id replaces the earlier tag, so one id maps to only one tag.
		getStudyFmla().put(new Integer(id), tag);
	}

	/** 删除一个学习的阵法 */
	public void removeStudyFmla(String tag) {
		// Matching keys are collected first and removed in a second pass so the table is not
		// changed while its key enumeration is being walked. Every id mapped to the given tag is
		// removed: if ids 3 and 7 both hold the same tag, both entries go.
		Vector removeVec = new Vector();
		Enumeration enu = getStudyFmla().keys();
		while (enu.hasMoreElements()) {
			Integer inte = (Integer) enu.nextElement();
			String tagremove = (String) getStudyFmla().get(inte);
			if (tag.equals(tagremove))
				removeVec.addElement(inte);
		}
		for (int i = 0; i < removeVec.size(); i++) {
			Integer temp = (Integer) removeVec.elementAt(i);
			getStudyFmla().remove(temp);
		}
	}

	public static RoleFrame getInstance() {
		// Creates the instance on the first call and hands back that same object on every later
		// call.
		if (instance == null)
			instance = new RoleFrame();
		return instance;
	}

	/**
	 * Offers the message to each handler in turn and stops at the first that returns true. Order
	 * matters where identifiers are shared: "cgif" is known to the attribute, flag and
	 * system-settings handlers, "menu" to the title and effect handlers, and "check" to both
	 * social handlers, so when more than one of their screens is open the earlier handler in this
	 * chain wins. A false result means no handler claimed the identifier.
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {
		if (goScreenMessage(identifier, arguments))
			return true;

		if (onRoleListMessage(identifier, arguments))
			return true;
		if (onRoleAddPoint(identifier, arguments))
			return true;
		if (onRoleSjInfo(identifier, arguments))
			return true;
		if (onRoleSeachInfo(identifier, arguments))
			return true;

		if (onRoleAttributeMessage(identifier, arguments))
			return true;
		// 旗标列表
		if (onRoleFlyFlagMessage(identifier, arguments))
			return true;
		// 称号列表
		if (onUseOfTitleMessage(identifier, arguments))
			return true;
		if (onViewEffectMessage(identifier, arguments))
			return true;

		if (onRollLookEqupMessage(identifier, arguments))
			return true;
		if (onSystemSetMessage(identifier, arguments))
			return true;
		if (onScriptExecute(identifier, arguments))
			return true;
		return false;
	}

	/** 显示GM页面 */
	public void showGmFrame() {
		MainMIDlet.showAuto("magm", null);
	}

	/***************************************************************************
	 * 给控件设置内容
	 */
	protected void setRoleInfo(Widget widget) {
		// A null widget is ignored. The upgrade button shows only once current experience has
		// reached the maximum, and the add-point button only while "qiane" is above zero.
		if (widget == null)
			return;
		Widget upgrade = widget.getWidget("rupd");
		if (upgrade != null)
			upgrade.setIndividuallyVisible(Player.player.getCurrentExp() >= Player.player
					.getMaxExp());

		Widget raddpoint = widget.getWidget("radd");
		if (raddpoint != null)
			raddpoint.setIndividuallyVisible(Player.player.getShort("qiane") > 0);

		// 新手期多一组按钮
		if (Player.player.isNewPlayer()) {
			Widget widgetSj = widget.getWidget("rupd1");
			if (widgetSj != null)
				widgetSj.setIndividuallyVisible(Player.player.getCurrentExp() >= Player.player
						.getMaxExp());

			Widget widgetjd = widget.getWidget("radd1");
			if (widgetjd != null)
				widgetjd.setIndividuallyVisible(Player.player
						.getShort("qiane") > 0);
		}
	}

	/* ***************************************************************************
	 * 角色属性界面的页面跳转
	 */
	public boolean goScreenMessage(Object identifier, Object[] arguments) {
		// Only the "go" identifier is handled here; arguments[0] names the target screen, and each
		// branch either opens that screen directly or sends a request to the server.
		if (!"go".equals(identifier))
			return false;
		String screenId = (String) arguments[0];
		// Entering an area: arguments[1] is the chosen area Module. Its id, name and "adss" value
		// are stored on MainFrame, then the handle is reset, given the user id and used to send
		// command 2/1 with the logon session id and the area id.
		if ("rllt".equals(screenId)) {
			// 登入角色前的数据初始化
			MainFrame.instance.areaId = ((Module) arguments[1]).getId();
			MainFrame.instance.areaName = ((Module) arguments[1])
					.getName();
			MainFrame.instance.areaAddress = ((Module) arguments[1])
					.getString("adss");
			// The reset comes before setRid and before the request is written, so the request is
			// built on the handle after it has been reset.
			MainMIDlet.resetProtocolHandle(logicHandle); // 重置协议逻辑处理器
			logicHandle.setRid(MainFrame.instance.userId);

			logicHandle.createProtocol((byte) 2, (byte) 1)
					.writeInt(MainMIDlet.logonHandle.getSid())
					.writeInt(MainFrame.instance.areaId).send();
			return true;
		} else if ("rlif".equals(screenId)) {
			Widget widget = MainMIDlet.setCurrentScreen(screenId,
					Player.player);
			setRoleInfo(widget);
			return true;
		} else if ("rlpg".equals(screenId)) {
			// Package data is prepared before the screen is loaded and bound to the player. Firing
			// "pag0" after the screen is current selects the first page, and "pag3" is enabled
			// only when ItemFrame.VIPPackageView allows it.
			ItemFrame.instance.initPackData();
			Widget rolePack = MainMIDlet.loadScreen(screenId,
					Player.player);
			MainMIDlet.setCurrentScreen((Screen) rolePack);
			
			ActionWidget pag0 = (ActionWidget)rolePack.getWidget("pag0");
			pag0.processActionEvent();
			
			((ActionWidget)rolePack.getWidget("pag3")).setEnabled(ItemFrame.instance.VIPPackageView());
			return true;
		} else if ("talk".equals(screenId)) {
			// While a battle is being watched no chat screen opens, yet the message still counts
			// as handled so no later handler acts on it.
			if (BattleScene.battle != null && BattleScene.battle.isView())
				return true; // 判断是不是在战斗观看中

			ChatFrame.instance.goTalkScreen();
			return true;
		} else if ("clog".equals(screenId)) { // 跳转到聊天日志界面
			if (BattleScene.battle != null && BattleScene.battle.isView())
				return true; // 判断是不是在战斗观看中

			ChatFrame.instance.loadTalkLogScreen();
			return true;
		} else if ("pris".equals(screenId)) {
			ChatFrame.instance.loadTalkPriChat();
			return true;
		} else if ("rata".equals(screenId)) {
			ChatFrame.instance.loadRadioTalkScreen();
			return true;
		} else if ("magm".equals(screenId)) {

			// Android devices open this screen through RiskFrame.showGam; every other device opens
			// it directly with showGmFrame.
			if (MainMIDlet.isAndroid()) {
				RiskFrame.instance.showGam("magm");
			} else {
				showGmFrame();
			}
			return true;
		} else if ("flyg".equals(screenId)) {
			// Only the request is sent here; the "flyg" screen itself is built when the reply
			// arrives (case 520 in procSucc).
			logicHandle.createProtocol((byte) 2, (byte) 8).send();
			return true;
		} else if ("oltm".equals(screenId)) {
			MainMIDlet.alert(getLoginMessage(), new String[] { "Quay lại" },
					new String[] { "close" });
			return true;
		} else if ("syse".equals(screenId)) {
			// The settings screen is filled in one of two layouts. On N97 and Android480 devices
			// each value goes straight into the screen's data provider, keyed by the row index or
			// the channel tag; every other device gets two List widgets, "libase" and "lichat",
			// with one row per setting holding "tag", "left" and "right".
			Widget screen = MainMIDlet.showAuto("syse", new DataProvider());
			// Entry i here pairs with row i of chat_string, so both arrays must list the six
			// channels in the same order.
			int[] chat_switch = { Chat.chat_world, Chat.chat_map,
					Chat.chat_fact, Chat.chat_team, Chat.chat_priv,
					Chat.chat_sys };
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				for (int i = 0; i < base_string.length; i++) {
					String right = "";
					// Row index i matches base_string[i] and the tag cases in onSystemSetMessage:
					// rows 2 and 3 use the three-way display names, row 6 shows the raw
					// same-screen count and the rest use open/closed labels.
					switch (i) {
					case 0:
						right = getSetOpenClose(RiskScene.isOpenHpMp);
						break;
					case 1:
						right = getSetOpenClose(RiskScene.isOpenMap);
						break;
					case 2:
						right = getNRNameShow(RiskScene.isOpenAnmt);
						break;
					case 3:
						right = getNRNameShow(RiskScene.isOpenName);
						break;
					case 4:
						right = getSetOpenClose(RiskScene.isOpenTeam);
						break;
					case 5:
						right = getSetOpenClose(RiskScene.isOpenFact);
						break;
					case 6:
						right = RiskScene.isOpenSameS + "";
						break;
					case 7:
						right = getSetBCKZBName(RiskScene.isOpenEqupck);
						break;
					}
					screen.getDataProvider().setValue("" + i, right);
				}
				for (int i = 0; i < chat_string.length; i++) {
					String right = getSetOpenClose(chat_switch[i]);
					screen.getDataProvider().setValue(chat_string[i][1], right);
				}
			} else {
				List listbase = (List) screen.getWidget("libase");
				for (int i = 0; i < base_string.length; i++) {
					String left = base_string[i];
					String right = "";
					switch (i) {
					case 0:
						right = getSetOpenClose(RiskScene.isOpenHpMp);
						break;
					case 1:
						right = getSetOpenClose(RiskScene.isOpenMap);
						break;
					case 2:
						right = getNRNameShow(RiskScene.isOpenAnmt);
						break;
					case 3:
						right = getNRNameShow(RiskScene.isOpenName);
						break;
					case 4:
						right = getSetOpenClose(RiskScene.isOpenTeam);
						break;
					case 5:
						right = getSetOpenClose(RiskScene.isOpenFact);
						break;
					case 6:
						right = RiskScene.isOpenSameS + "";
						break;
					case 7:
						right = getSetBCKZBName(RiskScene.isOpenEqupck);
						break;
					}

					DataProvider data = new DataProvider();
					data.setValue("tag", "" + i);
					data.setValue("left", left);
					data.setValue("right", right);
					listbase.addItem(data);
				}

				List list = (List) screen.getWidget("lichat");
				for (int i = 0; i < chat_string.length; i++) {
					String left = chat_string[i][0];
					String right = getSetOpenClose(chat_switch[i]);
					DataProvider data = new DataProvider();
					data.setValue("left", left);
					data.setValue("right", right);
					data.setValue("tag", chat_string[i][1]);
					list.addItem(data);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Labels for the eight basic settings rows; each label's position is the row tag used by the
	 * "bases" and "baop" switches, so reordering it would mislabel those switches.
	 */
	protected String[] base_string = new String[] { "Hiển thị avatar ",
			"Hiển thị lược đồ ", "Hiển thị hình tượng ",
			"Hiển thị tên ", "Mời đội", "Mời bang ", "Số người cùng hiển thị ",
			"Trang bị bị kiểm tra " };

	/**
	 * Each pair is a channel label and its tag; the tag is both the key the "syop" branch matches
	 * and the word sendSettingSever writes for an open channel.
	 */
	protected String[][] chat_string = new String[][] {
			{ "Kênh thế giới ", "world" }, { "Kênh bản đồ ", "map" },
			{ "Kênh bang ", "factn" }, { "Kênh đội ", "group" },
			{ "Kênh mật ", "prvte" }, { "Kênh hệ thống ", "systm" } };

	// 开::关
	protected String getSetOpenClose(int open) {
		// A switch value of 0 gives the open label and any other value the closed label, matching
		// the 0/1 toggles used throughout the settings handlers.
		return open == 0 ? "Mở " : "Đóng ";
	}

	// 关::开
	protected String getSetBCKZBName(int open) {
		// Reversed mapping of getSetOpenClose: 0 gives the closed label and any other value the
		// open label; used only for the equipment-check row.
		return open == 0 ? "Đóng " : "Mở ";
	}

	// 全部显示::隐藏附近::全部无
	protected String getNRNameShow(int index) {
		// Values 0, 1 and 2 each have their own label; any other value falls back to the label for
		// 0.
		switch (index) {
		case 0:
			return "Hiển thị toàn bộ ";
		case 1:
			return "Hiển thị xung quanh ";
		case 2:
			return "Đoán toàn bộ ";
		}
		return "Hiển thị toàn bộ ";
	}

	// 处理减号
	protected int getSameScreenSub(int index){
		// Steps the same-screen count down through 30, 20, 10, 5 and wraps from 5 to 30; any value
		// outside that cycle becomes 10.
		switch(index){
		case 5:return 30;
		case 10:return 5;
		case 20:return 10;
		case 30:return 20;
		}
		return 10;
	}
	
	// 处理加号
	protected int getSameScreen(int index) {
		// Steps the count up through 5, 10, 20 and wraps from 20 to 5; any other value, 30
		// included, becomes 20.
		switch (index) {
		case 5:return 10;
		case 10:return 20;
		case 20:return 5;
		}
		return 20;
	}

	/*****************************************************************************************************
	 * 处理系统设置界面的按钮操作
	 */
	protected boolean onSystemSetMessage(Object identifier, Object[] arguments) {
		// Every settings action needs the "syse" screen on the desktop; without it the message is
		// passed on to the next handler.
		Widget sysWidget = MainMIDlet.getDesktopWidget("syse");
		if (sysWidget == null)
			return false;

		// Confirming sends both the basic switches and the chat switches before going back, so the
		// server receives whatever was toggled locally on this screen.
		if ("syseb".equals(identifier)) { // 确定发送服务器
			sendSetDisturb(); // 发送基本信息
			sendSettingSever(); // 发送聊天信息
			UI.callActionMethod(new Method("!back"));
			return true;
		} else if ("cgif".equals(identifier)) {
			InlineWidget info = (InlineWidget) ((ScrollPane) sysWidget
					.getWidget("inr")).getContainer().getChild();
			info.selectNextTab();
			return true;
			
		} else if("bases".equals(identifier)){
			// Used by the N97/Android480 layout: arguments are the row tag and a direction as
			// strings, "0" meaning minus and anything else plus. Rows 2, 3 and 6 step through
			// their values in that direction while the others toggle between 0 and 1; for example
			// tag 6, add 0 and a count of 20 gives 10.
			int tag = Integer.parseInt((String)arguments[0]);
			int add = Integer.parseInt((String)arguments[1]);
			String syop = "";
			switch (tag) {
			case 0:
				RiskScene.isOpenHpMp = RiskScene.isOpenHpMp == 0 ? 1 : 0;
				syop = getSetOpenClose(RiskScene.isOpenHpMp);
				// Rows 0 to 3 and 6 are also written to userProperty; rows 4, 5 and 7 live only in
				// RiskScene and reach the server through sendSetDisturb when settings are
				// confirmed.
				MainMIDlet.userProperty.set("uhmp", RiskScene.isOpenHpMp); // 设置自动存储
				break;
			case 1:
				RiskScene.isOpenMap = RiskScene.isOpenMap == 0 ? 1 : 0;
				syop = getSetOpenClose(RiskScene.isOpenMap);
				MainMIDlet.userProperty.set("umap", RiskScene.isOpenMap); // 设置自动存储
				break;
			case 2:
				if (add == 0) {
					RiskScene.risk.showRoleAnmtSub();
				} else {
					RiskScene.risk.showRoleAnmt();
				}
				syop = getNRNameShow(RiskScene.isOpenAnmt);
				MainMIDlet.userProperty.set("uanmt", RiskScene.isOpenAnmt); // 设置自动存储

				break;
			case 3:
				if (add == 0) {
					RiskScene.risk.showRoleNpcNameSub();
				} else {
					RiskScene.risk.showRoleNpcName();
				}
				syop = getNRNameShow(RiskScene.isOpenName);
				MainMIDlet.userProperty.set("oname", RiskScene.isOpenName); // 设置自动存储
				break;
			case 4:
				RiskScene.isOpenTeam = RiskScene.isOpenTeam == 0 ? 1 : 0;
				syop = getSetOpenClose(RiskScene.isOpenTeam);
				break;
			case 5:
				RiskScene.isOpenFact = RiskScene.isOpenFact == 0 ? 1 : 0;
				syop = getSetOpenClose(RiskScene.isOpenFact);
				break;
			case 6:
				if (add == 0) {
					RiskScene.isOpenSameS = getSameScreenSub(RiskScene.isOpenSameS);
				} else {
					RiskScene.isOpenSameS = getSameScreen(RiskScene.isOpenSameS);
				}
				syop = RiskScene.isOpenSameS + "";
				MainMIDlet.userProperty.set("mapsee", RiskScene.isOpenSameS); // 设置自动存储
				break;
			case 7:
				RiskScene.isOpenEqupck = RiskScene.isOpenEqupck == 0 ? 1 : 0;
				syop = getSetBCKZBName(RiskScene.isOpenEqupck);
				break;
			}
			// The new label is stored under the row index, the same key the "syse" setup used, so
			// the flat layout shows it; settings are then saved.
			sysWidget.getDataProvider().setValue(tag + "", syop);
			MainMIDlet.saveSettings();
			return true;
			
		}
		// List-layout counterpart of "bases": arguments[0] is the clicked row's data provider and
		// its "tag" picks the setting. Here rows 2, 3 and 6 only step forward, for example a count
		// of 20 becomes 5.
		if ("baop".equals(identifier)) {

			DataProvider data = (DataProvider) arguments[0]; // 返回控件的数据源
			int tag = Integer.parseInt(data.getStringValue("tag"));
			String syop = "";
			switch (tag) {
			case 0:
				RiskScene.isOpenHpMp = RiskScene.isOpenHpMp == 0 ? 1 : 0;
				syop = getSetOpenClose(RiskScene.isOpenHpMp);
				MainMIDlet.userProperty.set("uhmp", RiskScene.isOpenHpMp); // 设置自动存储
				break;
			case 1:
				RiskScene.isOpenMap = RiskScene.isOpenMap == 0 ? 1 : 0;
				syop = getSetOpenClose(RiskScene.isOpenMap);
				MainMIDlet.userProperty.set("umap", RiskScene.isOpenMap); // 设置自动存储
				break;
			case 2:
				RiskScene.risk.showRoleAnmt();
				syop = getNRNameShow(RiskScene.isOpenAnmt);
				MainMIDlet.userProperty.set("uanmt", RiskScene.isOpenAnmt); // 设置自动存储
				break;
			case 3:
				RiskScene.risk.showRoleNpcName();
				syop = getNRNameShow(RiskScene.isOpenName);
				MainMIDlet.userProperty.set("oname", RiskScene.isOpenName); // 设置自动存储
				break;
			case 4:
				RiskScene.isOpenTeam = RiskScene.isOpenTeam == 0 ? 1 : 0;
				syop = getSetOpenClose(RiskScene.isOpenTeam);
				break;
			case 5:
				RiskScene.isOpenFact = RiskScene.isOpenFact == 0 ? 1 : 0;
				syop = getSetOpenClose(RiskScene.isOpenFact);
				break;
			case 6:
				RiskScene.isOpenSameS = getSameScreen(RiskScene.isOpenSameS);
				syop = RiskScene.isOpenSameS + "";
				MainMIDlet.userProperty.set("mapsee", RiskScene.isOpenSameS); // 设置自动存储
				break;
			case 7:
				RiskScene.isOpenEqupck = RiskScene.isOpenEqupck == 0 ? 1 : 0;
				syop = getSetBCKZBName(RiskScene.isOpenEqupck);
				break;
			}

			// Writing "right" on the row's own provider changes the value shown on that list row.
			data.setValue("right", syop); // 设置控件显示数据源
			MainMIDlet.saveSettings();
			return true;
		}
		else if ("syop".equals(identifier)) {
			// Chat channel toggles: the tag comes from the row's data provider in the list layout,
			// or straight from arguments[0] on N97/Android480. A matched channel flips between 0
			// and 1 and an unknown tag leaves the label empty; unlike the basic rows nothing is
			// saved here, the state goes to the server only through sendSettingSever on confirm.
			DataProvider data = null;
			String tag = "";
			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
				data = (DataProvider) arguments[0]; // 返回控件的数据源
				tag = data.getStringValue("tag");
			} else {
				data = sysWidget.getDataProvider();
				tag = (String) arguments[0];
			}
			String syop = "";
			if ("world".equals(tag)) {
				Chat.chat_world = Chat.chat_world == 0 ? 1 : 0;
				syop = getSetOpenClose(Chat.chat_world);
			} else if ("map".equals(tag)) {
				Chat.chat_map = Chat.chat_map == 0 ? 1 : 0;
				syop = getSetOpenClose(Chat.chat_map);
			} else if ("factn".equals(tag)) {
				Chat.chat_fact = Chat.chat_fact == 0 ? 1 : 0;
				syop = getSetOpenClose(Chat.chat_fact);
			} else if ("group".equals(tag)) {
				Chat.chat_team = Chat.chat_team == 0 ? 1 : 0;
				syop = getSetOpenClose(Chat.chat_team);
			} else if ("prvte".equals(tag)) {
				Chat.chat_priv = Chat.chat_priv == 0 ? 1 : 0;
				syop = getSetOpenClose(Chat.chat_priv);
			} else if ("systm".equals(tag)) {
				Chat.chat_sys = Chat.chat_sys == 0 ? 1 : 0;
				syop = getSetOpenClose(Chat.chat_sys);
			}
			// The label goes back under the key each layout reads: the channel tag in the flat
			// layout, "right" on the row in the list layout.
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				data.setValue(tag, syop); // 设置控件显示数据源
			} else {
				data.setValue("right", syop); // 设置控件显示数据源
			}
			return true;
		}
		return false;
	}

	/** 发送开关设置 */
	protected void sendSetDisturb() {
		// Writes the team, faction and equipment-check switches as bytes in that order, the same
		// order case 501 in procSucc reads them back.
		logicHandle
				.createProtocol((byte) 2, (byte) 21)
				.writeByte(RiskScene.isOpenTeam)
				.writeByte(RiskScene.isOpenFact)
				.writeByte(RiskScene.isOpenEqupck).setBlock(false)
				.send();
	}

	/** 发送聊天的开关设置 */
	protected void sendSettingSever() {
		// Builds six pipe-separated fields in channel order, each holding the channel tag when its
		// switch is 0 and empty otherwise. With only the map switch at 1 the text is
		// "world||factn|group|prvte|systm"; case 497 decodes such text by searching for each tag.
		StringBuffer sb = new StringBuffer();
		sb.append(Chat.chat_world != 0 ? "" : "world")
				.append("|")
				.append(Chat.chat_map != 0 ? "" : "map")
				.append("|")
				.append(Chat.chat_fact != 0 ? "" : "factn")
				.append("|")
				.append(Chat.chat_team != 0 ? "" : "group")
				.append("|")
				.append(Chat.chat_priv != 0 ? "" : "prvte")
				.append("|")
				.append(Chat.chat_sys != 0 ? "" : "systm");
		logicHandle.createProtocol((byte) 2, (byte) 25).writeUTF("chat")
				.writeUTF(sb.toString()).setBlock(false).send();
	}

	/** 用来记录当前使用的称号 */
	protected Module useModule = null;
	/** 用来记录选择的Module */
	protected Module selectModule = null;
	/** 飞行旗标当前选择的记录DataProvider */
	protected DataProvider flygData;

	/**
	 * 称号的处理
	 */
	protected boolean onUseOfTitleMessage(Object identifier, Object[] arguments) {
		// Title actions, active only while "usch" is on the desktop. selectModule keeps the
		// clicked title from the menu until the use or cancel request, and case 529 in procSucc
		// reads it to update the list.
		Widget screen = MainMIDlet.getDesktopWidget("usch");
		if (screen == null)
			return false;

		if ("des".equals(identifier)) { // 显示描述
			selectModule = (Module) arguments[0]; // 参数中把选择的称号传过来
			// A "more" row at the end of the list asks for the next page instead of showing a
			// description.
			if (MainFrame.instance.isMoreItem(selectModule)) {
				logicHandle.createProtocol((byte) 2, (byte) 16)
						.writeShort(MainFrame.instance.getNextPageBeg())
						.send();
			} else {
				TextArea textArea = (TextArea) screen.getWidget("desc"); // 获取描述控件
				textArea.setText(selectModule.getString("desc")); // 获得称号的描述
				// On N97/Android480 the buttons follow the title's state: use is enabled only for
				// state 0, cancel only for state 1.
				if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
					((ActionWidget) screen.getWidget("usech")).setFocusAndEnabled(selectModule.getByte("state") == 0);
					((ActionWidget) screen.getWidget("remch")).setFocusAndEnabled(selectModule.getByte("state") == 1);
				}
			}
			return true;
		} else if ("menu".equals(identifier)) { // 菜单
			selectModule = (Module) arguments[0];
			// A null argument means the list has no titles; an info message is shown instead of
			// the menu.
			if (selectModule == null) {
				MainMIDlet.info("Bạn hiện không có danh hiệu có thể dùng ");
				return true;
			}
			// The buffered popup shows the previous, next and jump items only where MainFrame
			// reports such a page, and exactly one of the use and cancel items according to the
			// title's state.
			PopupBox popupBox = ((Screen) screen).getBufferPopupBox("chmu");
			popupBox.getWidget("item1").setVisible(MainFrame.instance.isExistencePageOfPrevious());
			popupBox.getWidget("item2").setVisible(MainFrame.instance.isExistencePageOfNext());
			popupBox.getWidget("item3").setVisible(MainFrame.instance.isExistencePageOfJump());
			byte falg = selectModule.getByte("state");
			popupBox.getWidget("item4").setVisible(falg == 0);
			popupBox.getWidget("item5").setVisible(falg == 1);
			MainMIDlet.showPopupBox(popupBox);
			return true;
		} else if("pgup".equals(identifier)){
			logicHandle.createProtocol((byte) 2, (byte) 16).writeShort(MainFrame.instance.getPrePageBeg()).send();
			return true;
		}else if("pgdw".equals(identifier)){
			logicHandle.createProtocol((byte) 2, (byte) 16)
					.writeShort(MainFrame.instance.getNextPageBeg()).send();
			return true;
		}else if("jump".equals(identifier)){
			MainMIDlet.initInput("", 1, MainFrame.instance.getAllPage(), null, "Nhập số trang ");
			return true;
		}else if("onac".equals(identifier)){
			// Takes the entered number as MainFrame's current page and asks for the page beginning
			// at getCurPageBeq.
			int inputNum = MainMIDlet.getInputNum();
			MainFrame.instance.currentPage = inputNum;
			logicHandle.createProtocol((byte) 2, (byte) 16).writeShort(MainFrame.instance.getCurPageBeq()).send();
			return true;
		}else if("usetitle".equals(identifier)){
			// The use request carries flag 1 and is sent only for a title not in use (state 0);
			// the cancel branch below sends flag 0 with the same command and only for state 1.
			if(selectModule != null && selectModule.getByte("state") == 0) {
				logicHandle.createProtocol((byte) 2, (byte) 17)
				.writeInt(selectModule.getId())
				.writeByte(1)
				.send();
			}
			return true;
		}else if("cxtitle".equals(identifier)){
			if(selectModule != null && selectModule.getByte("state") == 1) {
				logicHandle.createProtocol((byte) 2, (byte) 17)
						.writeInt(selectModule.getId())
						.writeByte(0)
						.send();
			}
			return true;
		}

		return false;
	}

	/**
	 * 观看光效的处理
	 */
	protected boolean onViewEffectMessage(Object identifier, Object[] arguments) {
		// Effect actions, active only while "ckxg" is on the desktop; selectModule keeps the
		// chosen effect, and case 531 in procSucc removes that module from this list and clears
		// it.
		Widget widget = MainMIDlet.getDesktopWidget("ckxg");
		if (widget == null) {
			return false;
		}
		// Touch layouts select with "selt": the cancel button is enabled only when an effect is
		// chosen, and the description is cleared when none is.
		if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
			if ("selt".equals(identifier)) {
				selectModule = (Module) arguments[0];
				((ActionWidget) widget.getWidget("cxxg")).setFocusAndEnabled(selectModule != null);
				if(selectModule == null) {
					((TextArea) widget.getWidget("desc")).setText("");
				} else {
					((TextArea) widget.getWidget("desc")).setText(selectModule.getString("desc"));
				}

				return true;
			}
		}
		if ("menu".equals(identifier)) {
			selectModule = (Module) arguments[0];
			// A null selection opens no menu but the message is still claimed.
			if(selectModule == null){
				return true;
			}
			PopupBox popupBox = ((Screen)widget).getBufferPopupBox("xgmu");
			MainMIDlet.showPopupBox(popupBox);
			return true;
		}else if("desc".equals(identifier)){
			if(selectModule !=null){
				MainMIDlet.alert(selectModule.getString("desc"), new String[]{"Quay lại"}, new String[]{"close"});
			}			
			return true;
		}else if("loseeff".equals(identifier)){ 
			if(selectModule != null){
				logicHandle.createProtocol((byte) 2, (byte) 19)
					.writeInt(selectModule.getId()).send();
			}
			
			return true;
		}

		return false;
	}

	/** 查看装备 */

	private boolean onRollLookEqupMessage(Object identifier, Object[] arguments) {

		// Equipment-view actions, active only while the "ckzb" widget is on the desktop; that
		// popup is built by case 523 in procSucc.
		Widget widget = MainMIDlet.getDesktopWidget("ckzb");
		if (widget == null) {
			return false;
		}

		/*
		 * 列表点击返回的Item
		 */
		if ("mene".equals(identifier)) {
			Item item = (Item) arguments[0];
			// Empty slots, null or isNull, open no menu; the clicked item becomes the menu's data
			// provider so the keypad "lookequip" branch can read it back from the top popup.
			if (item != null && !item.isNull()) {
				PopupBox popBox = ((PopupBox) widget)
						.getBufferPopupBox("ckmu");
				popBox.setDataProvider((Item) arguments[0]);// 这个槽要放入参数
				MainMIDlet.showPopupBox(popBox);
			}
			return true;
		}
		/*
		 * 显示装备属性面板
		 */
		else if ("andlookequip".equals(identifier)) {
			PopupBox popupBox = ((PopupBox) widget).getBufferPopupBox("ckzb");
			widget.getDataProvider().bind(popupBox, true); // 装备属性面板
			MainMIDlet.showPopupBox(popupBox);
			return true;
		}
		/*
		 * 具体查看装备
		 */
		else if ("lookequip".equals(identifier)) {
			Item item = null;
			// Android, N97 and Android480 pass the item as the argument; other devices take it
			// from the data provider of the topmost popup.
			if (MainMIDlet.isAndroid() || MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				item = (Item) arguments[0];
			} else {
				item = (Item) UI.getTopPopupBox().getDataProvider();
			}
			if (item != null && !item.isNull()) {
				ItemFrame.instance.seachEqupInfo(item.getId(),item.getType());
			}
			return true;
		}

		return false;
	}

	/*
	 * 旗标的处理
	 */
	protected boolean onRoleFlyFlagMessage(Object identifier, Object[] arguments) {
		// Flag actions, active only while "flyg" is on the desktop. A city row ("cmen") or a flag
		// slot row ("rmen") is stored in flygData, and the later "ftxt", "fset" and "fdel" actions
		// act on it; each of these does nothing while flygData is null.
		Widget screen = MainMIDlet.getDesktopWidget("flyg");
		if (screen == null)
			return false;

		if ("cgif".equals(identifier)) {
			InlineWidget info = (InlineWidget) ((ScrollPane) screen
					.getWidget("inar")).getContainer().getChild();
			info.selectNextTab();
			return true;
		} else if ("cmen".equals(identifier)) {
			flygData = (DataProvider) arguments[0];
			// A city can only be flown to, so fly is enabled and both delete and set are disabled
			// or hidden.
			String[] enabel = { "ftxt" };
			String[] disenabel = { "fdel", "fset" };
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				MainFrame.instance.setWidgetEnabled(screen, enabel, disenabel);
			} else {
				PopupBox menuBox = (PopupBox) ((Screen) screen)
						.getBufferPopupBox("menu");
				String actname = "Bay đến" + flygData.getStringValue("name");
				ActionWidget wid = (ActionWidget) menuBox.getWidget("ftxt");
				wid.setText(actname);
				MainFrame.instance.setWidgetVisible(menuBox, enabel, disenabel);
				MainMIDlet.showPopupBox(menuBox);
			}
			return true;
		} else if ("rmen".equals(identifier)) {
			flygData = (DataProvider) arguments[0];
			String[] enabel = null;
			String[] disenabel = null;
				
			// An empty name marks a free slot, since case 520 fills free slots with an empty name:
			// free slots offer only set, filled slots offer fly and delete.
			if("".equals(flygData.getStringValue("name"))){
				enabel = new String[]{"fset"};
				disenabel = new String[]{"ftxt","fdel"};
			}else{
				enabel = new String[]{"ftxt","fdel"};
				disenabel = new String[]{"fset"};
			}
			

			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				MainFrame.instance.setWidgetEnabled(screen, enabel, disenabel);
			} else {
				PopupBox menuBox = (PopupBox) ((Screen) screen)
						.getBufferPopupBox("menu");
				String actname = "Bay đến " + flygData.getStringValue("name");
				ActionWidget wid = (ActionWidget) menuBox.getWidget("ftxt");
				wid.setText(actname);
				MainFrame.instance.setWidgetVisible(menuBox, enabel, disenabel);
				MainMIDlet.showPopupBox(menuBox);
			}
			return true;
		} else if ("ftxt".equals(identifier)) {
			if (flygData == null) {
				return true;
			}
			// The name and coordinates come from the stored row; coordinates were read as unsigned
			// bytes in case 520, so they fit back into the bytes written below.
			String flyname = flygData.getStringValue("name");
			int x = Integer.parseInt(flygData.getStringValue("x"));
			int y = Integer.parseInt(flygData.getStringValue("y"));
			
			// 先切回地图界面
			MainMIDlet.setCurrentScreen(RiskFrame.instance.getRiskScreen());
			
			logicHandle
					.createProtocol((byte) 3, (byte) 5)
					.writeInt(RiskScene.risk.getId())
					.writeUTF(flyname)
					.writeByte(x)
					.writeByte(y)
					.send();
			flygData = null;
			return true;
		} else if ("fset".equals(identifier)) {
			if (flygData == null) {
				return true;
			}
			// Setting a flag is refused with a message while the player is flying; otherwise the
			// slot id and the character's current column and row are sent.
			if (Player.player.isFly()) {
				MainMIDlet.info(UI.getMessage("role_fxq0"));
				return true;
			}
			logicHandle
					.createProtocol((byte) 2, (byte) 9)
					.writeInt(
							Integer.parseInt(flygData.getStringValue("rid")))
					.writeByte(Player.player.getCharacter().getCol())
					.writeByte(Player.player.getCharacter().getRow()).send();
			return true;
		} else if ("fdel".equals(identifier)) {
			if (flygData == null) {
				return true;
			}
			// Sends the stored slot's id, name and coordinates; case 522 in procSucc clears the
			// row in flygData when its id matches the reply.
			logicHandle
					.createProtocol((byte) 2, (byte) 10)
					.writeInt(
							Integer.parseInt(flygData.getStringValue("rid")))
					.writeUTF(flygData.getStringValue("name"))
					.writeByte(
							Integer.parseInt(flygData.getStringValue("x")))
					.writeByte(
							Integer.parseInt(flygData.getStringValue("y")))
					.send();
			return true;
		}

		return false;
	}
	
	/**
	 * Appearance choices for the role being created: reset to defaults when the create slot gains
	 * focus, changed by the choice and cycling actions, and sent in that order with the name by
	 * "cjjs".
	 */
	protected String sexString = "";
	protected String jobString = "";
	protected String headString = "";
	protected String clothString = "";
	/**
	 * Role whose row has focus in the role list; an empty (isNull) Player stands for the create
	 * slot, and updateFocusPlayer writes the appearance choices onto it to redraw its preview.
	 */
	protected Player focusPlayer;

	/*
	 * 角色列表界面的处理
	 */
	protected boolean onRoleListMessage(Object identifier, Object[] arguments) {
		// Role list actions, active only while "rllt" is on the desktop.
		Widget screen = MainMIDlet.getDesktopWidget("rllt");
		if(screen == null)return false;

		if ("exitmain".equals(identifier)) {
			MainFrame.instance.exit2MainMenu();
			return true;
		}else if("sexs".equals(identifier)){
			// Each choice stores its string and rebuilds the preview with the name field's current
			// text, so the typed name is kept across changes.
			sexString = (String)arguments[0];
			updateFocusPlayer(sexString,jobString,headString,clothString,((TextField)screen.getWidget("name")).getText());
			return true;
		}else if("jobs".equals(identifier)){
			jobString = (String)arguments[0];
			updateFocusPlayer(sexString,jobString,headString,clothString,((TextField)screen.getWidget("name")).getText());
			return true;
		}else if("cloths".equals(identifier)){
			clothString = (String)arguments[0];
			updateFocusPlayer(sexString,jobString,headString,clothString,((TextField)screen.getWidget("name")).getText());		
			return true;
		}else if("heads".equals(identifier)){
			headString = (String)arguments[0];
			updateFocusPlayer(sexString,jobString,headString,clothString,((TextField)screen.getWidget("name")).getText());
			return true;
		} else if ("headsd".equals(identifier)) {
			// Cycles the head through 01, 02, 03 and back to 01, any other value restarting at 01.
			// The picture name is built from sex and head, e.g. sex "m" and head "02" gives
			// rlt_m_02.cpng.
			if ("01".equals(headString)) {
				headString = "02";
			} else if ("02".equals(headString)) {
				headString = "03";
			} else {
				headString = "01";
			}
			Chip chipHead = (Chip) screen.getWidget("headI");
			chipHead.setSource("rlt_" + sexString + "_" + headString + ".cpng");
			updateFocusPlayer(sexString, jobString, headString, clothString,
					((TextField) screen.getWidget("name")).getText());
			return true;
		} else if ("headsu".equals(identifier)) {
			// Cycles the head the other way, 01 to 03 to 02 and back to 01, with the same restart
			// at 01 for any other value.
			if ("01".equals(headString)) {
				headString = "03";
			} else if ("03".equals(headString)) {
				headString = "02";
			} else {
				headString = "01";
			}
			Chip chipHead = (Chip) screen.getWidget("headI");
			chipHead.setSource("rlt_" + sexString + "_" + headString + ".cpng");
			updateFocusPlayer(sexString, jobString, headString, clothString,
					((TextField) screen.getWidget("name")).getText());
			return true;
		}else if("coloru".equals(identifier)){		
			// Cloth cycles 01 to 03 to 02 to 01 here and 01 to 02 to 03 to 01 in "colord"; the
			// picture name is "ui_loin_" followed by the cloth value.
			if ("01".equals(clothString)) {
				clothString = "03";
			} else if ("03".equals(clothString)) {
				clothString = "02";
			} else {
				clothString = "01";
			}					
			
			Chip chipcolor = (Chip) screen.getWidget("colorI");
			chipcolor.setSource("ui_loin_"+clothString + ".cpng");
			updateFocusPlayer(sexString,jobString,headString,clothString,((TextField)screen.getWidget("name")).getText());		
			return true;
		}else if("colord".equals(identifier)){
			if ("01".equals(clothString)) {
				clothString = "02";
			} else if ("02".equals(clothString)) {
				clothString = "03";
			} else {
				clothString = "01";
			}
			
			Chip chipcolor = (Chip) screen.getWidget("colorI");
			chipcolor.setSource("ui_loin_"+clothString + ".cpng");
			updateFocusPlayer(sexString,jobString,headString,clothString,((TextField)screen.getWidget("name")).getText());
			return true;
		} else if ("dlrl".equals(identifier)) { // 删除角色
			// Delete and enter act only on a real role; with the create slot focused nothing is
			// sent, though the message is still claimed.
			if(!focusPlayer.isNull()) {
				logicHandle.createProtocol((byte) 2, (byte) 20)
					.writeInt(focusPlayer.getId()).send();
			}
			return true;
		} else if ("slrl".equals(identifier)) { // 登入角色
			if(!focusPlayer.isNull()) {
				// Enter sends the role id followed by the handle's session id.
				logicHandle.createProtocol((byte) 2, (byte) 4)
					.writeInt(focusPlayer.getId())
					.writeInt(logicHandle.getSid())
					.send();
			}
			return true;
		} else if ("cjjs".equals(identifier)) { // 创建角色
			String rolename = ((TextField)screen.getWidget("name")).getText();
			// Creation is refused with a prompt when the name is null or empty; otherwise job,
			// sex, head, cloth and name are written in that order.
			if(rolename ==null || "".equals(rolename)){
				MainMIDlet.info(UI.getMessage("input_mes",new String[]{"Tên nhân vật"}));
				return true;
			}
			logicHandle.createProtocol((byte) 2, (byte) 2)
					.writeUTF(jobString)
					.writeUTF(sexString)
					.writeUTF(headString)
					.writeUTF(clothString)
					.writeUTF(rolename)
					.send();
			return true;
		} else if("chang".equals(identifier)){ // 焦点改变时调整渲染
			// Focus change rebuilds the detail pane: it is emptied and refilled with "rllt2" for
			// the create slot or "rllt1" for an existing role. The create defaults differ by
			// layout, head "02" on N97/Android480 and "01" elsewhere.
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
				focusPlayer = (Player)arguments[1];
				Widget bufWidget = null;
				ScrollPane scpane = (ScrollPane)screen.getWidget("inar");
				scpane.containerRemoveAll();
				if(focusPlayer.isNull()){ // 当前为创建角色
					bufWidget = ((Screen)screen).getBufferWidget("rllt2");
					sexString = "m";
					jobString = "wj";
					headString = "02";
					clothString = "01";
					setCreatAni(bufWidget,sexString,jobString,headString,clothString);
					updateFocusPlayer(sexString,jobString,headString,clothString,"");
				} else { // 当前为登入角色
					bufWidget = ((Screen)screen).getBufferWidget("rllt1");
					String job = focusPlayer.getString("job");
					((Chip)bufWidget.getWidget("crimh")).setSource("ui_cr_"+job+".cpng");
				}
				// Binding makes the detail widget show the focused Player's values, so it must
				// follow the appearance update above.
				focusPlayer.bind(bufWidget, true);
				scpane.containerAdd(bufWidget);
				return true;
			}else{
				Widget listItem = (Widget)arguments[0]; // 当前焦点的单元
				ScrollPane scpane = (ScrollPane)screen.getWidget("inar");
				scpane.containerRemoveAll();
				
				Widget bufWidget = null;
				focusPlayer = (Player)arguments[1];
				
				// Walks every row from the first: create-slot rows show their "cjim" image and
				// lose any earlier preview animation, role rows hide it; the focused row then
				// hides its own image below.
				List traList = (List)screen.getWidget("lt");
				Widget tempW = traList.getFirstItemWidget();
				while( tempW != null ){
					Player pTemp = (Player)tempW.getDataProvider();
					if(pTemp.isNull()){
						 //给那个上面的添加图片
						tempW.getWidget("cjim").setVisible(true); 
						pTemp.setAnimationModel(null); // 去掉以前焦点的动画
						pTemp.update("anmt");
					}else{
						tempW.getWidget("cjim").setVisible(false);
					}
					tempW = tempW.next;
				}
				
				// The left menu key is relabelled and rewired to match the focused row, "cjjs" for
				// the create slot and "slrl" for an existing role.
				ActionWidget leftmenu = (ActionWidget)screen.getWidget("rme");
				if(focusPlayer.isNull()){ // 当前为创建角色
					bufWidget = ((Screen)screen).getBufferWidget("rllt2");
					listItem.getWidget("cjim").setVisible(false); // 屏蔽掉之前的图标
					sexString = "m";
					jobString = "wj";
					headString = "01";
					clothString = "01";				
					
					setCreatAni(bufWidget, sexString, jobString, headString,
							clothString);
					updateFocusPlayer(sexString, jobString, headString,
							clothString, "");
					if(leftmenu != null){					
						leftmenu.setText("Tạo");
						leftmenu.setOnAction("cjjs");
					}
				} else { // 当前为登入角色
					bufWidget = ((Screen)screen).getBufferWidget("rllt1");
					listItem.getWidget("cjim").setVisible(false);
					((Text)bufWidget.getWidget("name")).setText(focusPlayer.getName());
					((Text)bufWidget.getWidget("job")).setText((String)focusPlayer.getUserDefinedValue("job"));		
					((Text)bufWidget.getWidget("grade")).setText(focusPlayer.getGrade());
					if(leftmenu != null){
						leftmenu.setText("Vào");
						leftmenu.setOnAction("slrl");	
					}
				}
				scpane.containerAdd(bufWidget);
				return true;
			}
		} 
		return false;
	}

	/** 设置创建角色界面的选项 */
	protected void setCreatAni(Widget widget, String sex, String job,
			String head, String clot) {
		// Selects the sex and job radio buttons by their ids. On N97/Android480 head and cloth are
		// shown as pictures; elsewhere they are radio buttons whose ids are "h" plus the head
		// value and the cloth value itself.
		RadioGroup rgsex = (RadioGroup) widget.getWidget("sex");
		RadioButton rbsex = (RadioButton) widget.getWidget(sex);
		rgsex.setSelectedRadioButton(rbsex, true);
		RadioGroup rgjob = (RadioGroup) widget.getWidget("job");
		RadioButton rbjob = (RadioButton) widget.getWidget(job);
		rgjob.setSelectedRadioButton(rbjob, true);
		if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
			Chip chipHead = (Chip) widget.getWidget("headI");
			chipHead.setSource("rlt_" + sex + "_" + head + ".cpng");
			Chip chipcolor = (Chip) widget.getWidget("colorI");
			chipcolor.setSource("ui_loin_" + clot + ".cpng");
		} else {
			RadioGroup rghead = (RadioGroup) widget.getWidget("head");
			RadioButton rbhead = (RadioButton) widget.getWidget("h" + head);
			rghead.setSelectedRadioButton(rbhead, true);

			RadioGroup rgclot = (RadioGroup) widget.getWidget("color");
			RadioButton rbclot = (RadioButton) widget.getWidget(clot);
			rgclot.setSelectedRadioButton(rbclot, true);
		}
	}
	
	//更新当前焦点角色
	protected void updateFocusPlayer(String sex, String job, String head,
			String clot, String name) {
		// A null name is stored as empty; the character is rebuilt from the new fields and "anmt"
		// is updated so bound widgets redraw the preview.
		focusPlayer.set("name", ((name == null) ? "" : name));
		focusPlayer.set("sex", sex);
		focusPlayer.set("job", job);
		focusPlayer.set("head", head);
		focusPlayer.set("clot", clot);
		focusPlayer.initCharacter();
		focusPlayer.update("anmt");
	}

	/** 角色属性界面的事件处理 */
	protected boolean onRoleAttributeMessage(Object identifier, Object[] arguments) {
		// Attribute screen actions, active only while "rlif" is on the desktop.
		Widget screen = MainMIDlet.getDesktopWidget("rlif");
		if(screen == null)return false;

		if ("cgif".equals(identifier)) {
			InlineWidget info = (InlineWidget) ((ScrollPane) screen
					.getWidget("inar")).getContainer().getChild();
			info.selectNextTab();
			return true;
		} else if ("uplv".equals(identifier)) { // 升级
			logicHandle.createProtocol((byte) 2, (byte) 5).send();
			return true;
		} 
		
		// 加点
		else if ("rladpw".equals(identifier)) {
			// Each add and remove action moves one point between "qiane" and one attribute on
			// screen only; nothing reaches the server until "rlconfpt".
			distributionPoint(screen, "strth", true);
			return true;
		}
		else if ("rladst".equals(identifier)) {
			distributionPoint(screen, "sprit", true);
			return true;
		}
		else if ("rladht".equals(identifier)) {
			distributionPoint(screen, "habit", true);
			return true;
		}
		else if ("rladed".equals(identifier)) {
			distributionPoint(screen, "endur", true);
			return true;
		}
		else if ("rladag".equals(identifier)) {
			distributionPoint(screen, "agil", true);
			return true;
		}
		
		// 减点
		else if ("rlrdpw".equals(identifier)) {
			distributionPoint(screen, "strth", false);
			return true;
		}
		else if ("rlrdst".equals(identifier)) {
			distributionPoint(screen, "sprit", false);
			return true;
		}
		else if ("rlrdht".equals(identifier)) {
			distributionPoint(screen, "habit", false);
			return true;
		}
		else if ("rlrded".equals(identifier)) {
			distributionPoint(screen, "endur", false);
			return true;
		}
		else if ("rlrdag".equals(identifier)) {
			distributionPoint(screen, "agil", false);
			return true;
		}
		else if("rlautopt".equals(identifier)){ //自动加点
			// Shows current values plus the computed split and sets "qiane" to zero on screen; the
			// result order is spirit, strength, nali, habitus, agility, and like manual points it
			// waits for "rlconfpt".
			int[] result = clacAutoAddPoint(Player.player);
			if(result!=null){
				int spirit=result[0];int strength=result[1];int nali=result[2];int habitus=result[3];int agility=result[4];
				((ActionWidget)screen.getWidget("qiane")).setText("0");
				((ActionWidget)screen.getWidget("strth")).setText(new Integer(Player.player.getInt("strth")+strength).toString());
				((ActionWidget)screen.getWidget("sprit")).setText(new Integer(Player.player.getInt("sprit")+spirit).toString());
				((ActionWidget)screen.getWidget("habit")).setText(new Integer(Player.player.getInt("habit")+habitus).toString());
				((ActionWidget)screen.getWidget("endur")).setText(new Integer(Player.player.getInt("endur")+nali).toString());
				((ActionWidget)screen.getWidget("agil")).setText(new Integer(Player.player.getInt("agil")+agility).toString());
			}
			return true;
		}else if("rlconfpt".equals(identifier)){ //确定加点
			// Collects a tag and amount for every attribute whose shown value exceeds the stored
			// one, e.g. strth stored 10 and shown 13 adds ("strth", 3). With no increases nothing
			// is sent; otherwise the pair count goes as a byte, then each tag and its amount as a
			// short.
			Vector itemVec = new Vector(2,2);
			String[] item = {"strth","sprit","habit","endur","agil"};
			for(int i=0; i<item.length; i++){
				String tag = item[i];
				Widget widget = screen.getWidget(tag);
				if(!(widget instanceof ActionWidget))continue;
				ActionWidget actionWidget = (ActionWidget)widget;
				int memoryValue = Player.player.getInt(tag);
				int showValue = Integer.parseInt(actionWidget.getText());
				
				if(showValue <= memoryValue)continue;
				itemVec.addElement(tag);
				itemVec.addElement(new Integer(showValue-memoryValue));
			}
			int size = itemVec.size()/2;
			if(size <= 0)return true;
			Protocol protocol = logicHandle.createProtocol((byte) 2, (byte) 6);
			protocol.writeByte(size);
			for(int i=0; i<size; i++){
				String tag = (String)itemVec.elementAt(i*2);
				int value = ((Integer)itemVec.elementAt(i*2+1)).intValue();
				protocol.writeUTF(tag);
				protocol.writeShort(value);
			}
			protocol.send();
			return true;
		}else if("chagch".equals(identifier)){
			// Paging is reset before asking for the first title page; case 528 in procSucc opens
			// and fills the title screen.
			MainFrame.instance.resetPagePram();
			logicHandle.createProtocol((byte) 2, (byte) 16).writeShort(MainFrame.instance.getCurPageBeq()).send();
			return true;
		}else if("lookxg".equals(identifier)){ //查看效果
			logicHandle.createProtocol((byte) 2, (byte) 18).send();
			return true;
		}else if("looksw".equals(identifier)){ //查看所有的声望
			logicHandle.createProtocol((byte) 2, (byte) 13).send();
			return true;
		}else if("showminep".equals(identifier)){
			// The "wdzp" popup is shown before the request so case 540 finds it on the desktop
			// when the reply arrives.
			MainMIDlet.showPopupBox("wdzp", new DataProvider());
			getShejiaoInfo(Player.player.getId());
			return true;
		}
		return false;
	}

	/**
	 * 加点处理--加点页面
	 */
	protected boolean onRoleAddPoint(Object identifier, Object[] arguments) {
		// Claims no message; the dispatcher always moves on past it.
		return false;
	}

	/** 这里自动加点 */
	protected int[] clacAutoAddPoint(Player player) {
		// Spends every "qiane" point in a repeating pattern by job: four steps, or three for "sn".
		// Step 0 takes two points while at least two remain, as does step 1 for "sn", and every
		// other step takes one; e.g. "wj" with 5 points gives spirit 2, habitus 1, nali 1, agility
		// 1. Returns null when there are no points.
		int qianePoint = player.getInt("qiane");
		String job = player.getJob();
		int spirit = 0, strength = 0, nali = 0, habitus = 0, agility = 0;
		if(qianePoint<=0){
			 return null;
		}else{
			int modeLength =4;
			if("sn".equals(job)){
				modeLength = 3;
			}
			int index =0;
			// The loop always ends because step 0 spends at least one point on every cycle,
			// whatever the job.
			while (qianePoint > 0) {	
				int adpt = 0;
				switch(index%modeLength){		
					case 0 :adpt = qianePoint>=2?2:1;
								 if("ty".equals(job)||"sn".equals(job)||"wj".equals(job)){
									 spirit+=adpt;
								 }else if("ym".equals(job)){
									 strength+=adpt;
								 }
						  break;
					case 1 :if("ty".equals(job)){
								 adpt = 1;
								 nali +=adpt;
							 }else if("sn".equals(job)){
								 adpt = qianePoint>=2?2:1;
								 nali+=adpt;
							 }else if("wj".equals(job)){
								 adpt = 1;
								 habitus+=adpt;
							 }else if("ym".equals(job)){
								 adpt = 1;
								 agility+=adpt;
							 }
						  break;
					case 2 :if("ty".equals(job)){
								adpt = 1;
								agility+=adpt;
							}else if("sn".equals(job)||"ym".equals(job)){
								adpt = 1;
								habitus+=adpt;
							}else if("wj".equals(job)){
								adpt = 1;
								nali+=adpt;
						  }
					      break;
					case 3 :if("ty".equals(job)){
								adpt = 1;
								strength+=adpt;
							}else if("wj".equals(job)){
								adpt = 1;
								agility+=adpt;
							}else if("ym".equals(job)){
								adpt = 1;
								nali+=adpt;
							}
							 break;
				}	
				qianePoint-=adpt;
				index++;
			}
			return new int[]{spirit,strength,nali,habitus,agility};
		}
	}

	protected boolean onScriptExecute(Object identifier, Object[] arguments) {
		// Stores the reply on the player before resuming, so the script sees the value once it
		// runs again; a provider without a "script" value resumes nothing.
		if ("ntguide".equals(identifier)) {
			Player.player.replyValue = arguments[0];
			DataProvider dp = (DataProvider) (arguments[1]);
			Script script = (Script) dp.getValue("script");
			if (script != null)
				script.resume();
			return true;
		}
		return false;
	}

	/**
	 * 加点或减点
	 */
	public void distributionPoint(Widget widget, String tag, boolean added) {
		// Works from the values shown in the widgets, not the stored ones. Adding needs a shown
		// "qiane" above zero; removing is allowed only while the shown value is above the player's
		// stored value, so saved points cannot be taken back. E.g. stored 10, shown 12, "qiane" 3:
		// removing gives 11 and 4.
		int realValue = Player.player.getInt(tag);
		int showValue = realValue;
		
		int qianeRealValue = Player.player.getInt("qiane");
		int qianeShowValue = qianeRealValue;
		Widget widget1 = widget.getWidget("qiane");
		// Missing or non-action widgets leave the screen unchanged.
		if(!(widget1 instanceof ActionWidget))return;
		ActionWidget qianeWidget = (ActionWidget)widget1;
		qianeShowValue = Integer.parseInt(qianeWidget.getText());
		Widget widget2 = widget.getWidget(tag);
		if(!(widget2 instanceof ActionWidget))return;
		ActionWidget actionWidget = (ActionWidget)widget2;
		showValue = Integer.parseInt(actionWidget.getText());
		if(added){	
			if(qianeShowValue > 0){
				qianeShowValue--;
				showValue++;
			}
		} else {
			if(showValue > realValue) {
				qianeShowValue++;
				showValue--;
			}
		}
		qianeWidget.setText(qianeShowValue + "");
		actionWidget.setText(showValue + "");
	}
	

	/**
	 * Decodes server replies by combined command; each case must read fields in exactly the order
	 * they arrive. Returns true when the reply was handled, and false for unknown commands and for
	 * case 541 with type 1.
	 */
	public boolean procSucc(Protocol pt) {
		short num;
		switch (pt.combineCommand()) {
		case 495: // 更新法宝
		 {
			// The fabao skill table is cleared first. With no fabao the worn item is emptied and
			// given the slot's placeholder icon; otherwise the item is read, followed by a short
			// count of skills, each stored by name.
			byte havefb = pt.readByte(); // 1,有法宝 0 没法宝
			Item item = Player.player.getFbItem();
			Player.player.fbskill.clear();
			if (havefb == 0) {
				// 清除装备
				item.setNull();
				item.set("icon", Config.equpPosImageName(Config.equpPos("fb")));
				return true;
			}
			item.init(pt.getInputStream(), "fb");
			item.update();
			short skilnum = pt.readShort();
			for (int i = 0; i < skilnum; i++) {
				Item tempSkill = new Item();
				tempSkill.init(pt.getInputStream(), "skil");

				Player.player.fbskill.put(tempSkill.getName(), tempSkill);
			}
			return true;
		}  case 496:
		 {
			// An overtime byte of 0 shows the icon. A count of zero or less clears showsmeMes;
			// otherwise each entry is a name, a status byte mapped to one of three labels, and a
			// text, and indexDLJL records the entry with status 1, the last one if several.
			byte overtime = pt.readByte();
			if(RiskFrame.instance.sevenShow!=null){
				RiskFrame.instance.sevenShow.setIndividuallyVisible(overtime == 0); // 显示七星堂图标
			}
			short number = pt.readShort();
			if(number<=0){
				RiskFrame.showsmeMes = null;
				return true;
			}
			RiskFrame.showsmeMes = new String[number][3]; // 七星堂消息存储
			for (int i = 0; i < RiskFrame.showsmeMes.length; i++) {
				RiskFrame.showsmeMes[i][0] = pt.readUTF(); // 名称
				byte tempb = pt.readByte();
				if (tempb == 1) {
					RiskFrame.indexDLJL = i;
				}
				RiskFrame.showsmeMes[i][1] = (tempb == 0 ? "Chưa tiến hành"
						: (tempb == 1 ? "Đang tiến hành" : "Đã đạt được")); // 说明
				RiskFrame.showsmeMes[i][2] = pt.readUTF();
			}
			return true;
		}  case 497:
		 {
			// Inverse of sendSettingSever: a channel's switch becomes 0 when its tag appears in
			// the text and 1 when it does not; other tags leave the switches unchanged.
			String tag = pt.readUTF();
			String mess = pt.readUTF();
			if ("chat".equals(tag)) {
				Chat.chat_world = (mess.indexOf("world") == -1 ? 1 : 0);// 先将值反开关回来
				Chat.chat_map = (mess.indexOf("map") == -1 ? 1 : 0);
				Chat.chat_fact = (mess.indexOf("factn") == -1 ? 1 : 0);
				Chat.chat_team = (mess.indexOf("group") == -1 ? 1 : 0);
				Chat.chat_priv = (mess.indexOf("prvte") == -1 ? 1 : 0);
				Chat.chat_sys = (mess.indexOf("systm") == -1 ? 1 : 0);
			}
			return true;
		}  case 498:
		 {
			String content = pt.readUTF();
			// Runs the received script text with the player as both its context and its action
			// handler.
			Script script = new Script(Player.player.getName(), content,
					Player.player);
			script.setActionHandler(Player.player);
			script.execute(false);
			return true;

		}  case 499:
		 {
			// Stores the new value on the player; when isClose turns false while isZdxl holds, any
			// patrol movement of the character is cleared.
			byte close = pt.readByte();
			Player.player.setClose(close);
			if (!Player.player.isClose() && Player.player.isZdxl()) {
				Player.player.getCharacter().cleanPatrolMove();
			}
			return true;
		}  case 500:
		 {
			// Each pair maps a key number to a skill id in SkillFrame.batttshortkey, replacing any
			// earlier skill on the same key.
			num = pt.readShort();
			for(int i=0; i<num; i++){
				int key = pt.readInt();
				int skillid = pt.readInt();
				SkillFrame.batttshortkey.put(new Integer(key),new Integer(skillid));
			}
			return true;
		}  case 501:
			RiskScene.isOpenTeam = pt.readByte();
			// Together with the read above, reads the team, faction and equipment-check switches
			// in the order sendSetDisturb writes them.
			RiskScene.isOpenFact = pt.readByte();
			RiskScene.isOpenEqupck = pt.readByte();
			return true;
		case 502:
		 {
			// Each name is passed to setZhenf on the player.
			num = pt.readShort();
			for(int i=0; i<num ; i++){
				String name = pt.readUTF();
				Player.player.setZhenf(name);
			}
			
			return true;
		}  case 503:
			Player.player.removeFumo(pt.readInt());
			return true;
		case 504:
		 {
			// Each entry is an int id, a type string and an int size, stored on the player as a
			// two-string array under that id.
			short numFumo = pt.readShort();
			for(int i=0; i<numFumo; i++){
				int wid = pt.readInt();
				String type = pt.readUTF();
				int size = pt.readInt();
				Player.player.setFumo(wid, new String[]{type,size+""});
			}
			
			return true;
		}  case 505:
		 {
			// After the player is updated, reaching grade 20 from below on Android closes the
			// attribute screen if it is open, shows the flight button and opens guide popup
			// "guid81".
			if(MainFrame.instance.isBattleAddPt(pt))return true;
			int oldgrade = Player.player.getShort("grade");
			Player.player.upGrade(pt);
			if (oldgrade < 20 && Player.player.getShort("grade") == 20 && MainMIDlet.isAndroid()) {
				Widget wid = MainMIDlet.getDesktopWidget("rlif");
				if (wid != null) {
					UI.callActionMethod(new Method("!back"));
				}
				if (RiskFrame.getInstance().flybu != null) {
					RiskFrame.getInstance().flybu.setVisible(true);
				}
				MainMIDlet.showPopupBox("guid81", null);
			}
			return true;
		}  case 506:
		 {
			// Each suit module is read from the stream and passed to setEquSuit.
			short trueNum = pt.readShort();

			for (int i = 0; i < trueNum; i++) {
				Module suim = Module.createModule(pt.getInputStream(), "suit");
				Player.player.setEquSuit(suim);
			}
			return true;
		}  case 508:
		 {
			// Role login: the old role and cached resources are released and two bytes skipped,
			// then the reply is read strictly in order: role, xf groups with their skills, other
			// learned skills, pets with their equipment, worn equipment, package items, four
			// packages, tasks, pro skills and learned formations.
			focusPlayer = null;
			instance.free();
			M.instance.cleanCache();
			M.instance.cleanAllGroupResources();
			pt.readByte();
			pt.readByte();
			// 创建用户信息
			Player player = new Player(pt.getInputStream(), "role");
			MainMIDlet.logicHandle.setRid(player.getId());
			player.initController();
			player.initSkillData();
			player.initPetData();
			player.initPacks();
			player.initFbSkillData();
			num = pt.readShort();
			// Each xf entry holds a name and an int, plus the ids of its skills; those skills are
			// also stored in studySkill keyed by id.
			player.xf_stru = new Object[num][2];
			player.xf_skilid = new int[num][];
			for (int i = 0; i < num; i++) {
				player.xf_stru[i][0] = pt.readUTF();
				player.xf_stru[i][1] = new Integer(pt.readInt());
				short inum = pt.readShort();
				player.xf_skilid[i] = new int[inum];
				for (int j = 0; j < inum; j++) {
					Item tempSkill = new Item();
					tempSkill.init(pt.getInputStream(), "skil");
					player.xf_skilid[i][j] = tempSkill.getId();
					Player.player.studySkill.put(new Integer(tempSkill.getId()), tempSkill);
				}
			}
			num = pt.readShort();
			for (int j = 0; j < num; j++) {
				Item tempSkill = new Item();
				tempSkill.init(pt.getInputStream(), "skil");
				Player.player.studySkill.put(new Integer(tempSkill.getId()), tempSkill);
			}
			// 宠物
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				// Each pet is followed by a short count of its equipment, placed by the slot
				// Config.equpPos gives for the item's type.
				Ghost ghost = new Ghost(pt.getInputStream(), "pet");
				int petEquipNum = pt.readShort();
				for (int j = 0; j < petEquipNum; j++) {
					Item tempequ = new Item();
					tempequ.init(pt.getInputStream(), "equp");
					String type = tempequ.getString("type");
					String apos = Config.equpPos(type);
					ghost.addPetEqu(apos, tempequ);
				}
				Player.player.addPet(ghost);
			}
			// Pet data is refreshed only when at least one pet arrived.
			if (num > 0) {
				Player.player.upDataPet();
			}
			// 身上的装备
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				Item tempequ = new Item();
				tempequ.init(pt.getInputStream(), "equp");
				String type = tempequ.getString("type");
				String apos = Config.equpPos(type);
				Player.player.setWearEquip(apos, tempequ);
			}
			// 包裹中的物品
			num = pt.readShort();
			// The four lookup tables are replaced before package items are read, and initOnePack
			// below looks items up in them, so this step must come first.
			pequp_package = new Hashtable();
			prop_package = new Hashtable();
			fmla_package = new Hashtable();
			fabo_package = new Hashtable();
			for (int i = 0; i < num; i++) {
				String cate = pt.readUTF();
				if (cate.equals("pequp")) {
					Item pequItem = new Item();
					pequItem.init(pt.getInputStream(), "equp");
					addToPackHash(cate, pequItem);
				} else if (cate.equals("prop")) {
					Item propItem = new Item();
					propItem.init(pt.getInputStream(), "prop");
					addToPackHash(cate, propItem);
				} else if (cate.equals("fmla")) {
					Item fmlaItem = new Item();
					fmlaItem.init(pt.getInputStream(), "fmla");
					addToPackHash(cate, fmlaItem);
				} else if (cate.equals("fb")) {
					Item faboItem = new Item();
					faboItem.init(pt.getInputStream(), "fb");
					addToPackHash(cate, faboItem);
				}
			}
			// Exactly four packages follow, each led by its id and filled from the tables built
			// above.
			for (int i = 0; i < 4; i++) {
				short pagid = pt.readShort();
				com.ea.product.module.Package tempPack = initOnePack(pt, pagid);
				Player.player.setPackage(pagid, tempPack);
			}
			// 任务
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				Task task = new Task();
				task.init(pt.getInputStream(), "task");
				Player.player.addTask(task);
				// On Android each task's quick task is also added to the special guide tasks.
				if (MainMIDlet.isAndroid()) {
					Player.player.addSpecialGuideTask(task.getQuicklyTask());
				}
			}
			// The pro skill count is a byte, not a short; each entry is tag, name, grade byte and
			// two ints.
			num = (short) pt.readByte();
			for (int i = 0; i < num; i++) {
				Module module = new Module();
				module.set("tag", pt.readUTF());
				module.set("name", pt.readUTF());
				module.set("grade", pt.readByte());
				module.set("sld", pt.readInt());
				module.set("msld", pt.readInt());
				Player.player.addProSkill(module);
			}
			// 学习的阵法
			studyFmla = new Hashtable();
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				int id = pt.readInt();
				String tag = pt.readUTF();
				putStudyFmla(id, tag);
			}
			Player.player.getCharacterHead(); // 人物光圈获取并保持在内存当中
			Player.player.setBattleContnue();
			Chat.chat = new Chat(); // 初始化聊天键

			// 记录获取当时登入时间
			onlineTime = System.currentTimeMillis();

			return true;
		}
		case 509: {
			// A loadUn of 0 reads the new item into the worn slot and -1 empties it. For the hand
			// slot, unless transformed, "shin" follows the item's "lsxn" byte: below 4 none, 4 or
			// 5 the "_00" variant, 6 and up "_01", e.g. job wj, sex m, lsxn 5 gives sin_wj_m_00.
			String equtype = pt.readUTF();
			byte loadUn = pt.readByte(); //  0 穿 -1 脱
			String pos = Config.equpPos(equtype);
			Item item = (Item) Player.player.getWearEquip(pos);
			if(loadUn == 0){
				item.init(pt.getInputStream(),"equp");
				item.update();
			} else if(loadUn == -1) {
				item.setNull();
				item.set("icon", Config.equpPosImageName(pos));
			}
			if (pos.equals("hand")) {
				if(!Player.player.isBianshen()) {
					if(item.isNull())
						Player.player.set("shin", "");
					else {
						int size = item.getByte("lsxn");
						StringBuffer sb = new StringBuffer();
						if (size < 4)
							sb.append("");
						else if (size < 6)
							sb.append("sin_").append(Player.player.getJob())
									.append("_").append(Player.player.getSex())
									.append("_00");
						else
							sb.append("sin_").append(Player.player.getJob())
									.append("_").append(Player.player.getSex())
									.append("_01");
						Player.player.set("shin", sb.toString());
					}	
					Player.player.updataCharacter();
				}
			}

			return true;
		}
		case 510: {
			// Each attribute tag is followed by its value, which Player.set reads from the stream
			// itself.
			if(MainFrame.instance.isBattleAddPt(pt))return true;
			short attributeNums = pt.readShort(); // 取得属性的数量
			for (int i = 0; i < attributeNums; i++) {
				String attriTag = pt.readUTF();
				Player.player.set(attriTag, pt.getInputStream());
			}
			return true;
		}
		case 511: {
			if(MainFrame.instance.isBattleAddPt(pt))return true;
			String attriTag = pt.readUTF();
			Player.player.set(attriTag, pt.getInputStream());
			// A "peba" change while "plst" is open unlocks the pet currently chosen in
			// CreatureFrame.
			if("peba".equals(attriTag)){
				Widget tempWidget = MainMIDlet.getDesktopWidget("plst");
				if(tempWidget != null){
					//取消所有的锁
					Ghost ghost = CreatureFrame.instance.curOptionPet;
					if(ghost != null){
						ghost.setValue("lock", BooleanUtil.FALSE_VALUE);
						ghost.update("lock");
					}
				}
			}
			return true;
		}
		case 513: {
						
			// The array holds the larger of roleCount and roleMax: real roles first, then empty
			// Players up to roleMax. E.g. max 3 and count 1 gives one role and two empty create
			// slots.
			short roleMax = pt.readShort();
			short roleCount = pt.readShort();
			int cont = roleCount > roleMax ? roleMax : roleCount;
			Player[] simplePlayers = new Player[(roleCount>roleMax )? roleCount : roleMax];
			for (int i = 0; i < roleCount; i++) {
				simplePlayers[i] = new Player(pt.getInputStream(), "srle");
			}
			if (cont < roleMax) { //后面的补空
				for (int i = cont; i < roleMax; i++) {
					simplePlayers[i] = new Player();
				}
			} 
			
			Widget roWidget = MainMIDlet.getDesktopWidget("rllt");
			// The screen is loaded and shown only when not already open, so a later list reuses
			// the open one.
			if(roWidget == null) {
				roWidget = MainMIDlet.loadScreen("rllt", null); // 加载角色列表页面
				// A role's name takes 6 characters, as every field that names a role (friend, gang) holds.
				((TextField) ((Screen) roWidget).getBufferWidget("rllt2").getWidget("name")).setMaxSize(6);
				MainMIDlet.showAuto(roWidget); // 设当前页面为主页面
			}
			
			// Touch layouts build rows from the "nrole" or "hrole" control by whether the slot is
			// empty, each wired to "chang" with the row's focus widget and data.
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
				List namesList = (List)roWidget.getWidget("lt");
				namesList.removeAllItems();
				for(int i=0; i<simplePlayers.length; i++){
					ActionWidget itemsAction = null;
					if(simplePlayers[i].isNull()){
						itemsAction = (ActionWidget)UI.getControl("nrole");
					}else{
						itemsAction = (ActionWidget)UI.getControl("hrole");
					}
					ActionWidget items = (ActionWidget)namesList.addItem(simplePlayers[i],itemsAction);
					items.setOnAction("chang(this.fcuswt,this.datapd)");	
				}
				ScrollPane scpane = (ScrollPane)roWidget.getWidget("inar");
				// The first entry picks the layout that starts in the pane; firing the first row's
				// action then rebuilds the pane through "chang".
				if(simplePlayers[0].isNull()){
					scpane.containerAdd(((Screen)roWidget).getBufferWidget("rllt2"));
				} else {
					scpane.containerAdd(((Screen)roWidget).getBufferWidget("rllt1"));
				}
				namesList.getFirstItemWidget().requestFocus();
				namesList.getFirstItemWidget().processActionEvent();
				M.instance.cleanCache(); // 释放动画资源
			}else{
				List rolelist = (List)roWidget.getWidget("lt");
				rolelist.removeAllItems();
				for (int i = 0; i < simplePlayers.length; i++) {
					rolelist.addItem(simplePlayers[i]);
				}	
				
				ScrollPane scpane = (ScrollPane)roWidget.getWidget("inar");
				if(simplePlayers[0].isNull()){
					scpane.containerAdd(((Screen)roWidget).getBufferWidget("rllt2"));
				} else {
					scpane.containerAdd(((Screen)roWidget).getBufferWidget("rllt1"));
				}
				MainMIDlet.showAuto(roWidget);
				// The first row takes the focus and shows its role: the focus left on "Tạo" after a
				// role is made would leave none chosen.
				rolelist.getFirstItemWidget().requestFocus();
				rolelist.getFirstItemWidget().processActionEvent();
				M.instance.cleanCache(); // 释放动画资源
				simplePlayers = null;
			}
			return true;
		}
		case 514:
			return true;
		case 516:
			return true;
		case 517: {
			String utf = pt.readUTF();
			MainMIDlet.info(utf);
			setRoleInfo(MainMIDlet.getDesktopWidget("rlif"));
			return true;
		}
			
		case 518:
			setRoleInfo(MainMIDlet.getDesktopWidget("rlif"));
			return true;
		
		case 520: { 
			// Clears any earlier selection, then lists cities with name, x and y. Flag slots run
			// from 0 to maxNum-1; records outside that range are read and dropped, and slots
			// without a record get an empty name at 0, 0, e.g. maxNum 3 with one record for id 1
			// fills only the second row.
			flygData = null;
			Screen curSc = MainMIDlet.setCurrentScreen("flyg",
					new DataProvider());
			List citylist = (List) curSc.getWidget("flct");
			citylist.removeAllItems();
			short cityNum = pt.readShort();
			for (int i = 0; i < cityNum; i++) {
				DataProvider cityData = new DataProvider();
				String name = pt.readUTF();
				int x = pt.readUByte();
				int y = pt.readUByte();
				cityData.setValue("left", name);
				cityData.setValue("name", name);
				cityData.setValue("x", x + "");
				cityData.setValue("y", y + "");
				citylist.addItem(cityData); // 添加到城镇列表中
			}
			short useNum = pt.readShort();
			short maxNum = pt.readShort();
			List rolelist = (List) curSc.getWidget("flro");
			rolelist.removeAllItems();
			Object[][] flyData = new Object[maxNum > 0 ? maxNum : 0][];
			for (int i = 0; i < useNum; i++) {
				int recordid = pt.readInt(); // 旗标地点ID
				String flyName = pt.readUTF(); // 旗标地点名
				String flyX = pt.readUByte() + ""; // 旗标位置x
				String flyY = pt.readUByte() + ""; // 旗标位置y
				if (recordid < 0 || recordid >= flyData.length) {
					continue;
				}
				flyData[recordid] = new Object[4];
				flyData[recordid][0] = recordid + "";
				flyData[recordid][1] = flyName;
				flyData[recordid][2] = flyX;
				flyData[recordid][3] = flyY;
			}
			for (int i = 0; i < flyData.length; i++){
				DataProvider data = new DataProvider();
				if (flyData[i] == null) {
					data.setValue("left", "Vị trí" + (i + 1));
					data.setValue("right", "");
					data.setValue("rid", i + "");
					data.setValue("name", "");
					data.setValue("x", "0");
					data.setValue("y", "0");
				} else {
					data.setValue("left", "Vị trí" + (i + 1));
					data.setValue("right", flyData[i][1]);
					data.setValue("rid", flyData[i][0]);
					data.setValue("name", flyData[i][1]);
					data.setValue("x", flyData[i][2]);
					data.setValue("y", flyData[i][3]);
				}
				rolelist.addItem(data); // 添加到列表中
			}
			return true;
		} case 521:{
			// The stored row is updated only when its "rid" matches the reply's id; on touch
			// layouts the buttons switch to fly and delete.
			int recordid = pt.readInt(); // 旗标地点ID
			String mapName = pt.readUTF();
			int x = pt.readUByte();
			int y = pt.readUByte();
			Widget flyframe = MainMIDlet.getDesktopWidget("flyg"); // 获得飞行旗标的页面
			if(flyframe != null){
				if(flygData.getStringValue("rid").equals(recordid+"")){
					flygData.setValue("left", "Vị trí" + (recordid + 1));
					flygData.setValue("right", mapName);
					flygData.setValue("rid", recordid + "");
					flygData.setValue("name", mapName);
					flygData.setValue("x", x + "");
					flygData.setValue("y", y + "");
				}
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
					String[] enabel = { "ftxt", "fdel"};
					String[] disenabel = { "fset" };
					MainFrame.instance.setWidgetEnabled(flyframe, enabel, disenabel);
				}
			}
			
			return true;
		}case 522:{
			// A matching stored row gets an empty name and 0, 0, turning it back into a free slot;
			// on touch layouts only set stays enabled.
			int recordid = pt.readInt(); // 旗标地点ID
			Widget flyframe = MainMIDlet.getDesktopWidget("flyg");
			if(flyframe != null){
				if(flygData.getStringValue("rid").equals(recordid+"")){
					flygData.setValue("right", "");
					flygData.setValue("rid", recordid + "");
					flygData.setValue("name", "");
					flygData.setValue("x", "0");
					flygData.setValue("y", "0");
				}
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
					String[] enabel = { "fset" };
					String[] disenabel = { "ftxt", "fdel"};
					MainFrame.instance.setWidgetEnabled(flyframe, enabel, disenabel);
				}
			}
			return true;
		} case 523:{ // 查看装备
			// Each of the ten slots starts as an empty Item with its placeholder icon. Each
			// received entry names a slot tag and fills that Item with id, icon, name, color and
			// type "pequp".
			Player data = new Player();
			Item head = new Item();
			head.set("icon",Config.equpPosImageName("head"));
			Item bosom = new Item();
			bosom.set("icon", Config.equpPosImageName("bosom"));
			Item feet = new Item();
			feet.set("icon", Config.equpPosImageName("feet"));
			Item hand = new Item();
			hand.set("icon", Config.equpPosImageName("hand"));
			Item wrist = new Item();
			wrist.set("icon", Config.equpPosImageName("wrist"));
			Item belt = new Item();
			belt.set("icon", Config.equpPosImageName("belt"));
			Item waist = new Item();
			waist.set("icon", Config.equpPosImageName("waist"));
			Item finger = new Item();
			finger.set("icon", Config.equpPosImageName("finger"));
			Item neck = new Item();
			neck.set("icon", Config.equpPosImageName("neck"));
			Item fabao = new Item();
			fabao.set("icon", Config.equpPosImageName("fabao"));
			
			data.setValue("head", head);
			data.setValue("bosom", bosom);
			data.setValue("feet", feet);
			data.setValue("hand", hand);
			data.setValue("wrist", wrist);
			data.setValue("belt", belt);
			data.setValue("waist", waist);
			data.setValue("finger", finger);
			data.setValue("neck", neck);
			data.setValue("fabao", fabao);
			
			short equNum = pt.readShort(); // 服务器发送过来的装备数量
			for (int j = 0; j < equNum; j++) {
				String tag = pt.readUTF();
				Item temp = (Item)data.getValue(tag);
				temp.set("id", pt.readInt()); // 装备ID
				temp.set("icon", pt.readUTF());// 装备图标
				temp.set("name", pt.readUTF()); // 装备名称
				temp.set("color", pt.readUTF()); // 装备颜色
				temp.set("type", "pequp");
				temp.setNull(false);
				temp.update();
			}	
			data.setValue("name", pt.readUTF()); // 人物名称
			data.setValue("grade", pt.readShort()); // 人物等级
			String job = pt.readUTF(); // 人物的JOB
			data.setValue("job", Config.jobName(job)); // 职业
			data.setValue("id", pt.readInt()); // ID
			
			
			String sex = pt.readUTF();
			String header = pt.readUTF();
			String cloth = pt.readUTF();
			String wea = pt.readUTF();
			String sin = pt.readUTF();
			// Android, Android480 and N97 also build a preview character from the received
			// appearance and show the popup as its own screen; other devices show the plain popup.
			if(MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
				Player viewplayer = new Player();				
				viewplayer.set("name", data.getStringValue("name"));
				viewplayer.set("sex", sex);
				viewplayer.set("job", job);
				viewplayer.set("head", header);
				viewplayer.set("clot", cloth);
				
				viewplayer.set("wea", wea);
				viewplayer.set("shin", sin);
				
				viewplayer.initCharacter();
				data.setValue("anmt",viewplayer);
				
				PopupBox popupBox = MainMIDlet.loadPopupBox("ckzb", data);
				MainMIDlet.showAuto(popupBox);
			}else{
				MainMIDlet.showPopupBox("ckzb", data);
			}
			
			return true;
		} case 524:{
			// Removes the skill chosen in SkillFrame from its list and from the player, then
			// clears the selection and all popups.
			Module bufModule = SkillFrame.instance.selectModule;
			Widget widgetTmp = MainMIDlet.getDesktopWidget("skll");
			if(widgetTmp != null){
				((List)widgetTmp.getWidget("scil")).removeItem(bufModule);
				if(MainMIDlet.isAndroid()){
					((TextArea)widgetTmp.getWidget("scdesc")).setText("");//清除描述
				}
			}
			Player.player.removeProSkill(bufModule);
			SkillFrame.instance.selectModule = null;
			MainMIDlet.removeAllPopupBox();
			return true;
		}case 525:{
			// Opens the screen when it is missing, then replaces its list with one row per entry,
			// a name and an int.
			Widget swwidget = MainMIDlet.getDesktopWidget("cksw");
			if (swwidget == null)
				swwidget = MainMIDlet.showAuto("cksw", null);

			List list = (List) swwidget.getWidget("list");// 获取列表控件
			list.removeAllItems();// 清楚列表所有单元
			short swNum = pt.readShort(); // 总的声望数
			for (int i = 0; i < swNum; i++) {
				DataProvider swdata = new DataProvider();
				swdata.setValue("left", pt.readUTF()); // 声望名称
				swdata.setValue("right", pt.readInt()); // 声望等级
				list.addItem(swdata);
			}
			return true;
		}
		case 528:{
			
			// The first load opens the screen with use and cancel disabled. The two shorts go to
			// toRegeneratePage before the title count; a title with state 1 gets the in-use suffix
			// and becomes useModule.
			Widget widget = MainMIDlet.getDesktopWidget("usch");
			if (widget == null) {
				widget = MainMIDlet.showAuto("usch", null);
				MainFrame.instance.setWidgetEnabled(widget, null, new String[]{"usech", "remch"});
			}
			List list = (List) widget.getWidget("list");// 获取列表控件
			MainFrame.instance.toRegeneratePage(list,
					pt.readShort(), pt.readShort(), widget
							.getWidget("page"));
			short chNum = pt.readShort(); // 称号数量
			for (int i = 0; i < chNum; i++) {
				Module module = new Module();
				module.set("id", pt.readInt());
				module.set("name", pt.readUTF());
				byte state = pt.readByte();
				module.set("state", state); // 使用状态
				module.set("desc", pt.readUTF());
				String name = module.getName() + (state == 1 ? "(Đang sử dụng)" : "");
				module.set("left", name);
				module.setValue("left", name);
				if (state == 1) {
					useModule = module;
				}
				list.addItem(module);
			}
			MainFrame.instance.addListMoreItem(list);
			return true;
		}
		case 529:{
			// When the chosen title is the one in use its state flips, e.g. cancel turns 1 into 0
			// and drops the suffix. Otherwise the old title loses its state and suffix and the
			// chosen one becomes the title in use; focus then returns to the chosen row.
			if(useModule == selectModule){
				byte state = selectModule.getByte("state");
				state = (byte)(state==1?0:1);
				selectModule.set("state", state);
				selectModule.setValue("left", useModule.getName()+ (state == 1 ? "(Đang sử dụng)" : ""));
			} else {
				if(useModule != null){
					useModule.set("state", 0);
					useModule.setValue("left", useModule.getName());
				}
				if(selectModule != null){
					selectModule.set("state", 1);
					selectModule.setValue("left", selectModule.getName()+ "(Đang sử dụng)");
					useModule = selectModule;
				}
			}
			if(selectModule != null){
				((ActionWidget)((List)UI.getCurrentScreen().getWidget("list")).getItemWidget(selectModule)).requestFocus();
			}
			return true;
		}
		case 530:{
			// Selection is cleared and the screen opened if needed; entries are appended to the
			// list, each with its state string shown on the right.
			Widget widget = MainMIDlet.getDesktopWidget("ckxg");
			selectModule = null;
			if (widget == null) {
				widget = MainMIDlet.showAuto("ckxg", null);
			}
			List list = (List) widget.getWidget("list");
			short xgNum = pt.readShort();
			for (int i = 0; i < xgNum; i++) {
				Module module = new Module();
				module.set("id", pt.readInt());
				module.set("name", pt.readUTF());
				module.set("state", pt.readUTF());
				module.set("desc", pt.readUTF());
				module.setValue("left", module.getName());
				module.setValue("right", module.getString("state"));
				list.addItem(module);
			}
			return true;
		}
		case 531:{
			// Drops selectModule from the open effect list, then clears the selection either way.
			Widget widget = MainMIDlet.getDesktopWidget("ckxg");
			if (widget != null) {
				((List) widget.getWidget("list")).removeItem(selectModule);
			}
			selectModule = null;
			return true;
		}
		case 532:{
			// Resends the area-entry request with the logon session id and area id, the same
			// request the "rllt" go branch sends.
			logicHandle.createProtocol((byte) 2, (byte) 1)
					.writeInt(MainMIDlet.logonHandle.getSid())
					.writeInt(MainFrame.instance.areaId).send();
			return true;
		}
		case 533:
			return true;
		case 534:
			return true;
		case 535:{
			// Closes "bgxl" if open, then stores the three flags. With isZdxl on, the character
			// tries patrol targets two cells away in the listed order and stops at the first
			// patrolMoveTo that succeeds.
			Widget widget = MainMIDlet.getDesktopWidget("bgxl");
			if (widget != null) {
				widget.remove();
			}
			byte close = pt.readByte();
			byte zdxl = pt.readByte();
			byte zdbz = pt.readByte();
			Player.player.setClose(close);
			Player.player.setZdxl(zdxl);
			Player.player.setZdbz(zdbz);
			if (Player.player.isZdxl()) {
				RiskFrame.freeFind1Way();
				// 依次尝试向周围八个方向巡逻移动
				int[] xpos = {2, 2, 0, -2, -2, -2, 0, 2};
				int[] ypos = {0, 2, 2, 2, 0, -2, -2, -2};
				int currtcol = Player.player.getCharacter().getCol();
				int currtrow = Player.player.getCharacter().getRow();
				for (int i = 0; i < xpos.length; i++) {
					boolean ismove = Player.player.getCharacter()
							.patrolMoveTo(currtcol + xpos[i], currtrow + ypos[i]);
					if (ismove) {
						return true;
					}
				}
				return true;
			}
			return true;
		}
		case 539:
			// Asks for the current player's picture with type 0.
			getRolePic(Player.player.getId(), (byte) 0);
			return true;
		case 540:{
			// Fills whichever social popup is open, "wdzp" first, then "ckzp". Name, city and
			// signature are kept in sname, scity and sdes so "wdzpc" can tell whether the user
			// changed them, and the role's picture is requested last.
			Widget widget = MainMIDlet.getDesktopWidget("wdzp");
			if (widget == null) {
				widget = MainMIDlet.getDesktopWidget("ckzp");
			}
			if (widget == null) {
				return true;
			}
			int roleid = pt.readInt();
			widget.getDataProvider().setValue("roleid", roleid);
			sname = pt.readUTF();
			scity = pt.readUTF();
			TextField nameTextF = (TextField) widget.getWidget("sname");
			if (nameTextF != null) {
				nameTextF.setText(sname);
			}
			Text nameText = (Text) widget.getWidget("cname");
			if (nameText != null) {
				nameText.setText(sname);
			}
			TextField scityTextF = (TextField) widget.getWidget("scity");
			if (scityTextF != null) {
				scityTextF.setText(scity);
			}
			Text scityText = (Text) widget.getWidget("ccity");
			if (scityText != null) {
				scityText.setText(scity);
			}
			((Text) widget.getWidget("smeili")).setText(pt.readInt() + "");
			((Text) widget.getWidget("sxhs")).setText(pt.readInt() + "");
			((Text) widget.getWidget("sjds")).setText(pt.readInt() + "");
			sdes = pt.readUTF(); // 个人签名
			TextArea ta = (TextArea) widget.getWidget("sdes");
			if (ta != null) {
				ta.setText(sdes);
			}
			getRolePic(roleid, (byte) 0);
			return true;
		}
		case 541:{
			StandardPngModel spm = null;
			Widget widget = MainMIDlet.getDesktopWidget("wdzp");
			if (widget == null) {
				widget = MainMIDlet.getDesktopWidget("ckzp");
			}
			if (widget == null) {
				return true;
			}
			// Type 1 returns false. Otherwise a length and that many image bytes follow; a failure
			// building the image is logged and the chip keeps its current image.
			byte type = pt.readByte();
			if (type == 1) {
				return false;
			}
			int len = pt.readInt();
			try {
				if (len > 0) {
					byte[] bytes = new byte[len];
					pt.readBytes(bytes);
					spm = new StandardPngModel(bytes);
				}
			} catch (Exception ex) {
				Log.error("jpegXây dựng", ex);
			}
			if (spm == null) {
				return true;
			}
			((Chip) widget.getWidget("simage")).setImage(spm);
			return true;
		}
		case 542:{
			Widget widget = MainMIDlet.getDesktopWidget("wdzp");
			// Closes the "wdzp" popup if it is open.
			if (widget != null) {
				widget.remove();
			}
			return true;
		}
		default :return false;
		}
	}

	/**
	 * 初始化一个包裹
	 */
	public com.ea.product.module.Package initOnePack(Protocol pt, short packId) {
		// A count of -1 gives a package with no slots at all. Otherwise each entry is index,
		// category, item id and amount, the item taken from its category's table (null when
		// absent) or a new blank Item for an unknown category; fewer than 25 entries are padded
		// with empty slots, e.g. 3 entries gain 22.
		short num = pt.readShort();
		com.ea.product.module.Package pack = new com.ea.product.module.Package(packId, num);
		if (num == -1) {
			return pack;
		}
		for (int j = 0; j < num; j++) {
			short index = pt.readShort();
			String cate = pt.readUTF();
			int itemId = pt.readInt();
			short itemnum = pt.readShort();
			
			Item temp = null;
			if(cate.equals("pequp")||cate.equals("equp")){
				temp = (Item) pequp_package.get(new Integer(itemId));
			}else if(cate.equals("prop")){
				temp = (Item) prop_package.get(new Integer(itemId));
			}else if(cate.equals("fmla")){
				temp = (Item) fmla_package.get(new Integer(itemId));
			}else if(cate.equals("fb")){
				temp = (Item) fabo_package.get(new Integer(itemId));
			}else{
				temp = new Item();
			}
			Itemz itemz = new Itemz(index, cate,temp,itemnum);
			
			pack.addItem("itmzs", itemz);
		}
		// 填充空的Itemz
		if (num < 25) {
			for (int j = num; j < 25; j++) {
				Itemz mod = new Itemz();
				mod.set("index", j);
				mod.set("cate", "");
				pack.addItem("itmzs", mod);
			}
		}
		return pack;
	}
	
	/** 从哈希表里面获取物品 */
	public Item getPackHash(String cate,int id){
		// Returns null for an unknown category or an id not in its table.
		Integer idinter = new Integer(id);
		Item item = null;
		if(cate.equals("prop")){
			item = (Item) prop_package.get(idinter);
		}else if(cate.equals("pequp")||cate.equals("equp")){
			item = (Item) pequp_package.get(idinter);
		}else if(cate.equals("fmla")){
			item = (Item) fmla_package.get(idinter);
		}else if(cate.equals("fb")){
			item = (Item) fabo_package.get(idinter);
		}
		return item;
	}
	
	/** 往hash里面添加 */
	public void addToPackHash(String cate,Item item){
		// The first item stored for an id is kept and later ones with the same id are ignored;
		// unknown categories are dropped.
		Integer idinter = new Integer(item.getId());
		if(cate.equals("prop")){
			if(!prop_package.containsKey(idinter)){
				prop_package.put(idinter, item);
			}
		}else if(cate.equals("pequp")||cate.equals("equp")){
			if(!pequp_package.containsKey(idinter)){
				pequp_package.put(idinter, item);
			}
		}else if(cate.equals("fmla")){
			if(!fmla_package.containsKey(idinter)){
				fmla_package.put(idinter, item);
			}
		}else if(cate.equals("fb")){
			if(!fabo_package.containsKey(idinter)){
				fabo_package.put(idinter, item);
			}
		}
	}
	
	/** 更新Hash中的数据 */
	public void updateToPackHash(String cate,Item item){
		// When the category's table holds an entry for this id, clone is called on the given item
		// with that entry; otherwise nothing happens.
		Integer idinter = new Integer(item.getId());
		Item itemTemp = null;
		if(cate.equals("prop")){
			itemTemp = (Item) prop_package.get(idinter);
		}else if(cate.equals("pequp")||cate.equals("equp")){
			itemTemp = (Item) pequp_package.get(idinter);
		}else if(cate.equals("fmla")){
			itemTemp = (Item) fmla_package.get(idinter);
		}else if(cate.equals("fb")){
			itemTemp = (Item) fabo_package.get(idinter);
		}
		
		if(itemTemp!=null){
			item.clone(itemTemp);
		}
	}
	
	/** 获取登入信息 */
	public String getLoginMessage(){
		
		// Lists the area name, the login time from onlineTime and the elapsed online time.
		long currtTime  = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		sb.append(MainFrame.instance.areaName).append("<br/>");
		String time = StringUtil.formatDate("yyyy-MM-dd HH:mm",onlineTime);
		sb.append("Thời gian đăng nhập:").append(time).append("<br/>");
		sb.append("Thời gian online:").append(calcHM((currtTime-onlineTime)/1000));
		return sb.toString();
	}

	/**
	 * 对时间的格式化
	 */
	public final static String calcHM(long timeInSeconds) {

		// Truncates to whole hours and minutes; hours appear only when nonzero, and under a minute
		// shows as 1 minute. E.g. 3725 s gives 1 hour 2 minutes and 3600 s gives 1 hour 0 minutes.
		StringBuffer sb = new StringBuffer();
		long hours = timeInSeconds / 3600;
		timeInSeconds -= hours * 3600;
		long minutes = timeInSeconds / 60;
		if (hours != 0)
			sb.append(hours).append("giờ ");
		sb.append(minutes > 0 || hours != 0 ? minutes : 1).append("phút");
		return sb.toString();
	}

	public boolean procError(Protocol msg) {
		// Claims no error reply.
		return false;
	}

	public void free() {
		// Clears the global player and the focused role; the role-login reply calls this before
		// building the new player.
		Player.player = null;
		focusPlayer = null;
	}
	
	/********************************************************************************************
	 * 人物相关 -- 设置
	 */
	
	protected String sname = "";
	protected String scity = "";
	protected String sdes = "";
	
	/**
	 * Signature typed through the "write" field, used by "wdzpc" when the popup has no "sdes" text
	 * area.
	 */
	protected String sdesTemp = "";
	
	public void updateRolePic(byte[] pngbytes){
		// Sends the image length as an int, then the raw bytes.
		logicHandle.createProtocol((byte) 2, (byte) 27)
				.writeInt(pngbytes.length).writeBytes(pngbytes).send();
	}
	
	protected boolean onRoleSjInfo(Object identifier, Object[] arguments){
		// Actions on the player's own social popup, active only while "wdzp" is on the desktop.
		Widget widget = MainMIDlet.getDesktopWidget("wdzp");
		if (widget == null) return false;
		
		if("wdzpc".equals(identifier)){
			String sname = ((TextField)widget.getWidget("sname")).getText(); //获取编辑的姓名
			String scity = ((TextField)widget.getWidget("scity")).getText(); //获取编辑的城市
			
			String sdes = "";
			TextArea ta = (TextArea)widget.getWidget("sdes");
			if(ta != null)sdes = ta.getText();
			else sdes = sdesTemp;
			
			// 检查数据是否改变
			if(sname.equals(this.sname) && scity.equals(this.scity) && sdes.equals(this.sdes)){
				widget.remove();
				return true;
			}else{			
				logicHandle.createProtocol((byte) 2, (byte) 30)
					.writeUTF( sname==null ? "" : sname)
					.writeUTF( scity==null ? "" : scity)
					.writeUTF( sdes==null ? "" : sdes)
					.send();
				return true;
			}
		}else if("write".equals(identifier)){
			// A new field of at most 30 characters is opened for input, and its change action
			// sends "puts" with the field.
			TextField textField = new TextField();
			textField.setMaxSize(30); // 最多输入30个字符
			textField.setOnChange("puts(this)");
			textField.processActionEvent(); // 签名直接输入
			return true;
		}else if("puts".equals(identifier)){
			TextField tf = (TextField)arguments[0];
			sdesTemp = ((ActionWidget)tf).getText();
			
			TextArea ta = (TextArea)widget.getWidget("sdes");
			if(ta != null)ta.setText(sdesTemp);
			
			return true;
		}else if("check".equals(identifier)){
			getRolePic(Player.player.getId(),(byte)1);
			return true;
		}
		return false;
	}
	
	
	
	/*
	 * 人物相关 -- 查看
	 */
	protected boolean onRoleSeachInfo(Object identifier, Object[] arguments){
		// Actions on another role's social popup; roleid is the value case 540 stored in the
		// popup's data provider.
		Widget widget = MainMIDlet.getDesktopWidget("ckzp");
		if (widget == null) return false;
		
		int roleid = widget.getDataProvider().getIntValue("roleid");
		if("jfriend".equals(identifier)){
			RiskFrame.instance.addFriend(roleid);
			return true;
		}else if("zsxh".equals(identifier)){
			PopupBox box = ((PopupBox)widget).getBufferPopupBox("xhmenu");
			MainMIDlet.showPopupBox(box);
			return true;
		}else if("zsegg".equals(identifier)){
			PopupBox box = ((PopupBox)widget).getBufferPopupBox("eggmenu");
			MainMIDlet.showPopupBox(box);
			return true;
		}else if("zs".equals(identifier)){
			String tag = (String) arguments[0];
			// Arguments are a tag and a count as a string.
			int num = Integer.parseInt((String) arguments[1]);
			RiskFrame.instance.sendZengS(roleid, tag, num);
			return true;
		}else if("check".equals(identifier)){
			getRolePic(roleid,(byte)1);
			return true;
		}else if("ckmes".equals(identifier)){
			// Shows sdes, the signature last received in case 540.
			MainMIDlet.alert(sdes, new String[]{"Quay lại"}, new String[]{"close"});
			return true;
		}
		return false;
	}
	
	/** 获取社交数据 */
	public void getShejiaoInfo(int roleid){
		// Asks for a role's social data; case 540 fills the open popup with the reply.
		logicHandle.createProtocol((byte) 2, (byte) 28).writeInt(roleid).send();
	}
	
	/** 获取角色形象 */
	public void getRolePic(int roleid,byte type){
		// Asks for a role's picture; the type byte differs between the automatic request (0) and
		// the "check" actions (1).
		logicHandle.createProtocol((byte) 2, (byte) 29).
			writeInt(roleid).writeByte(type).send();
	}
	
	/** 弹出头像选择窗口*/
	public PopupBox showCheckMenu(){

		return MainMIDlet.showPopupBox("imenu", new DataProvider());
	}

	/**
	 * 社交查看中
	 * @param roleid
	 */
	public void getShejiaoOther(int roleid) {
			// Opens "ckzp" before requesting so case 540 finds it on the desktop.
			MainMIDlet.showPopupBox("ckzp", new DataProvider());
			getShejiaoInfo(roleid);
	}
}
