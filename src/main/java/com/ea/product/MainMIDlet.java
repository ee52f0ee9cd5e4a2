package com.ea.product;

import com.ea.engine.core.EaCanvas;
import com.ea.engine.core.EaMIDlet;
import com.ea.engine.model.M;
import com.ea.engine.model.PropertyModel;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Desktop;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.Menu;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.Window;
import com.ea.io.net.ABConnect;
import com.ea.io.net.ConnectListener;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.frame.BattleFrame;
import com.ea.product.frame.ChatFrame;
import com.ea.product.frame.CreatureFrame;
import com.ea.product.frame.FrameConstants;
import com.ea.product.frame.GuideFrame;
import com.ea.product.frame.ItemFrame;
import com.ea.product.frame.MailFrame;
import com.ea.product.frame.MainFrame;
import com.ea.product.frame.NPCFrame;
import com.ea.product.frame.RiskFrame;
import com.ea.product.frame.RoleFrame;
import com.ea.product.frame.SkillFrame;
import com.ea.product.frame.TaskFrame;
import com.ea.product.frame.TradeFrame;
import com.ea.product.module.Config;
import com.ea.product.module.Module;
import com.ea.product.world.RiskScene;
import com.ea.util.Log;
import com.ea.util.MessageCallback;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Starts the client: settings, connections, engine knobs and frames, then the first screen. Its
 * static members are what the frames use to load and show screens, popups and windows by id, to
 * ask for a number, and to tell the device apart.
 */
public class MainMIDlet extends EaMIDlet implements ConnectListener, Constants, FrameConstants {
	/** Account server: register, log in, password, area list. */
	public static ProtocolHandle logonHandle = ProtocolHandle.createProtocolHandle("logon", (byte) 0, (byte) 1, 0, 0);
	/**
	 * Game server of the chosen area. Frames copy it when their class loads, so it exists from the
	 * start and is never replaced: resetProtocolHandle only gives it a new connection.
	 */
	public static ProtocolHandle logicHandle = ProtocolHandle.createProtocolHandle("logic", (byte) 0, (byte) 1, 0, 0);

	/** User settings, kept in RMS as user.bprp. */
	public static PropertyModel userProperty;

	/** Distribution channel (JAD property "Channel"). */
	public static String CHANNEL = "0";

	private static boolean android, android480, android240, androidPlatform, nokiaN97, nokiaE62, nokia7370, touch;

	/** Windows shown through showWindow, for removeAllWindow. */
	private static final Vector windows = new Vector();

	private static int inputNum;
	private static ActionWidget inputWidget;

	protected void startApp() {
		if (UI.isInitialized()) {
			return;
		}
		String channel = getAppProperty("Channel");
		if (channel != null) {
			CHANNEL = channel;
		}
		userProperty = (PropertyModel) M.instance.getClientResource(USER_FILE);
		if (userProperty == null) {
			userProperty = PropertyModel.createBlankModel(USER_FILE);
		}
		M.setDefinitionTag(userProperty.getString(DEFINITION_PROPERTY, MOBILE_DEFINITION_ST));
		RiskScene.isOpenHpMp = userProperty.getInt(USER_SET_OHPMP, RiskScene.isOpenHpMp);
		RiskScene.isOpenMap = userProperty.getInt(USER_SET_OMAP, RiskScene.isOpenMap);
		RiskScene.isOpenAnmt = userProperty.getInt(USER_SET_ANMT, RiskScene.isOpenAnmt);
		RiskScene.isOpenName = userProperty.getInt(USER_SET_NAME, RiskScene.isOpenName);
		RiskScene.isOpenSameS = userProperty.getInt(MAPSEE_PROPERTY, RiskScene.isOpenSameS);

		// Both handles start on the logon server; the logic one moves to the area's server later.
		String logon = ((PropertyModel) M.instance.getClientResource(SERVER_FILE)).getString("logon");
		logonHandle.setConnect(createConnect("logon", logon));
		logicHandle.setConnect(createConnect("logic", logon));
		M.instance.singleProtocol = logicHandle.createProtocol((byte) 101, (byte) 11);
		Log.singleProtocol = logicHandle.createProtocol((byte) 99, (byte) 1);

		M.instance.setGroupResourceMaxSize("mt_", 10);
		M.instance.setGroupResourceMaxSize("fx_", 10);
		String[] sexes = {SEX_F, SEX_M};
		String[] jobs = {GATE_TAG_TY, GATE_TAG_SN, GATE_TAG_WJ, GATE_TAG_YM};
		for (int i = 0; i < sexes.length; i++) {
			M.instance.setGroupResourceMaxSize("rlt_" + sexes[i] + "_", 8);
			for (int j = 0; j < jobs.length; j++) {
				M.instance.setGroupResourceMaxSize("rly_" + jobs[j] + "_" + sexes[i] + "_", 8);
				M.instance.setGroupResourceMaxSize("rlw_" + jobs[j] + "_" + sexes[i] + "_", 8);
			}
		}

		UI.initialize(getDisplay(), new EaCanvas(this, true));
	}

	protected void pauseApp() {
		// nothing is held that the device needs back
	}

	protected void destroyApp(boolean unconditional) {
		saveSettings();
	}

	/**
	 * The connection type follows the "netset" setting; without it the connection is direct (no
	 * proxy).
	 */
	private ABConnect createConnect(String name, String url) {
		String net = userProperty.getString(NETSETTING_PROPERTY, MOBILE_NET_HTTPD);
		ABConnect connect = ABConnect.createConnect(MOBILE_NET_HTTPA.equals(net) ? ABConnect.CON_TYPE_AGENT
				: MOBILE_NET_SOCKET.equals(net) ? ABConnect.CON_TYPE_SOCKET : ABConnect.CON_TYPE_DRCT);
		connect.setName(name);
		connect.setConnectListener(this);
		connect.setServerURL(url);
		return connect;
	}

	public void initDesktopContent(Desktop desktop) {
		EaCanvas canvas = UI.getCanvas();
		String agent = canvas.getUserAgentName();
		androidPlatform = "Intent".equals(canvas.getPlatformName()) || agent.toLowerCase().indexOf("android") != -1;
		int width = canvas.getWidth();
		android = androidPlatform && width >= 320;
		android480 = androidPlatform && width >= 480;
		android240 = androidPlatform && width < 320;
		nokiaN97 = agent.startsWith("NokiaN97");
		nokiaE62 = agent.startsWith("NokiaE62");
		nokia7370 = agent.startsWith("Nokia7370");
		touch = canvas.hasPointerEvents();

		UI.loadControls("ui.cntl");
		Module.setPackageModel(M.instance.getPackageResource("modl.pack"));
		Config.loadModules();

		// Messages: MainFrame first, its handlers only act on the start's screens and it owns the
		// "go" ids of the start; SkillFrame and CreatureFrame before GuideFrame, which takes every
		// "use". Replies: the frames that claim a whole module (RiskFrame 3, TaskFrame 8,
		// BattleFrame 9, MailFrame 11) after the others, MainFrame last since its procError takes
		// every error left.
		MessageCallback[] frames = {MainFrame.instance, RoleFrame.getInstance(), SkillFrame.getInstance(),
				CreatureFrame.getInstance(), GuideFrame.getInstance(), ItemFrame.getInstance(),
				NPCFrame.getInstance(), ChatFrame.getInstance(), TradeFrame.getInstance(),
				RiskFrame.getInstance(), TaskFrame.getInstance(), BattleFrame.getInstance(),
				MailFrame.getInstance()};
		for (int i = 0; i < frames.length; i++) {
			UI.frameHandler.addFrame(frames[i]);
		}
		ProtocolListener[] listeners = {RoleFrame.instance, SkillFrame.instance, CreatureFrame.instance, ItemFrame.instance,
				NPCFrame.instance, ChatFrame.instance, TradeFrame.instance, GuideFrame.instance, RiskFrame.instance,
				TaskFrame.instance, BattleFrame.instance, MailFrame.instance, MainFrame.instance};
		for (int i = 0; i < listeners.length; i++) {
			ProtocolHandle.defaultHandle.pushProtocol(listeners[i]);
		}

		MainFrame.instance.showSplash();
	}

	/**
	 * Stores userProperty in RMS.
	 */
	public static void saveSettings() {
		M.instance.saveResourceToRms(USER_FILE, userProperty.serialize());
	}

	/**
	 * Gives the handle a new connection to the chosen area's server (MainFrame.areaAddress). The
	 * handle object stays the same.
	 */
	public static void resetProtocolHandle(ProtocolHandle handle) {
		handle.closeConnect();
		handle.setConnect(((MainMIDlet) getInstance()).createConnect(handle.getName(), MainFrame.instance.areaAddress));
	}

	// ConnectListener ----------------------------------------------------------

	public void onAdd(Protocol pt) {
		// nothing to show per request
	}

	public void onSend(Protocol pt) {
		// nothing to show per request
	}

	public void onFinish(Protocol pt) {
		// nothing to show per reply
	}

	public void onEnd(Protocol pt) {
		// nothing to show per reply
	}

	/**
	 * Shows the connection's message. Not logged: Log.error would send it over the failing
	 * connection again.
	 */
	public void onError(Exception e, String code, String msg) {
		alert(msg, new String[] {UI.getMessage("OK")}, new String[] {"close"});
	}

	// Device and channel --------------------------------------------------------

	public static boolean isAndroid() {
		return android;
	}

	public static boolean isAndroid480() {
		return android480;
	}

	public static boolean isAndroid240() {
		return android240;
	}

	public static boolean isAndroidPlatform() {
		return androidPlatform;
	}

	public static boolean isNokiaN97() {
		return nokiaN97;
	}

	public static boolean isNokiaE62() {
		return nokiaE62;
	}

	public static boolean isNokia7370() {
		return nokia7370;
	}

	public static boolean isTouchSupport() {
		return touch;
	}

	public static boolean isPlatFormCmcc() {
		return CHANNEL.startsWith("cmcc");
	}

	public static boolean is91Channel() {
		return CHANNEL.startsWith("91");
	}

	public static String getPhoneNum() {
		return userProperty.getString(USER_PHONENUM, "");
	}

	public static void platformRequestUrl(String url) {
		try {
			getInstance().platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			Log.error("platformRequest " + url, e);
		}
	}

	// Screens, popups and windows by id ----------------------------------------------

	/** The file of a screen, popup or window id. */
	private static String path(String id) {
		return id + PopupBox.UI_POPBOX_SUFFIX;
	}

	public static Widget getDesktopWidget(String name) {
		return UI.getDesktopWidget(name);
	}

	public static Screen loadScreen(String id, DataProvider dp) {
		return UI.loadScreen(path(id), dp);
	}

	public static PopupBox loadPopupBox(String id, DataProvider dp) {
		return UI.loadPopupBox(path(id), dp);
	}

	public static Window loadWindow(String id, DataProvider dp) {
		return UI.loadWindow(path(id), dp);
	}

	/**
	 * Loads the file with the loader its root widget needs (the tag of the first widget).
	 */
	public static Widget loadAuto(String id, DataProvider dp) {
		int tag = -1;
		InputStream in = M.getInputStreamFromRmsOrJar(path(id));
		try {
			DataInputStream dis = new DataInputStream(in);
			// header, length, version, mode, widget count, then the root's tag
			dis.readFully(new byte[11]);
			tag = dis.readUnsignedByte();
			dis.close();
		} catch (Exception e) {
			Log.error("loadAuto " + id, e);
		}
		if (tag == 7 || tag == 18) {
			return loadPopupBox(id, dp);
		} else if (tag == 30) {
			return loadWindow(id, dp);
		}
		return loadScreen(id, dp);
	}

	public static Widget showAuto(String id, DataProvider dp) {
		return showAuto(loadAuto(id, dp));
	}

	/**
	 * Shows a Screen as the current screen, a PopupBox or Window over it.
	 */
	public static Widget showAuto(Widget widget) {
		if (widget instanceof Screen) {
			setCurrentScreen((Screen) widget);
		} else if (widget instanceof PopupBox) {
			showPopupBox((PopupBox) widget);
		} else if (widget instanceof Window) {
			showWindow((Window) widget);
		}
		return widget;
	}

	public static void setCurrentScreen(Screen screen) {
		UI.showScreen(screen);
	}

	/**
	 * Loads and shows a screen. The temporary resource cache is dropped first, except before the
	 * screens of NOCACHE_BEFORE_SCREENS.
	 */
	public static Screen setCurrentScreen(String id, DataProvider dp) {
		int i = NOCACHE_BEFORE_SCREENS.length;
		while (--i >= 0 && !NOCACHE_BEFORE_SCREENS[i].equals(id)) {
		}
		if (i < 0) {
			M.instance.cleanCache();
		}
		Screen screen = loadScreen(id, dp);
		setCurrentScreen(screen);
		return screen;
	}

	public static void showPopupBox(PopupBox popupBox) {
		UI.showPopupBox(popupBox);
	}

	public static PopupBox showPopupBox(String id, DataProvider dp) {
		PopupBox popupBox = loadPopupBox(id, dp);
		showPopupBox(popupBox);
		return popupBox;
	}

	public static void showWindow(Window window) {
		windows.addElement(window);
		UI.showWindow(window);
	}

	public static Window showWindow(String id, DataProvider dp) {
		Window window = loadWindow(id, dp);
		showWindow(window);
		return window;
	}

	/** Removes the popup box shown last. */
	public static void removePopupBox() {
		if (UI.getCurrentScreen() != null) {
			PopupBox popupBox = UI.getTopPopupBox();
			if (popupBox != null) {
				popupBox.remove();
			}
		}
	}

	public static void removeAllPopupBox() {
		if (UI.getCurrentScreen() != null) {
			for (PopupBox popupBox; (popupBox = UI.getTopPopupBox()) != null;) {
				popupBox.remove();
			}
		}
	}

	public static void removeAllWindow() {
		for (int i = 0; i < windows.size(); i++) {
			((Window) windows.elementAt(i)).remove();
		}
		windows.removeAllElements();
	}

	/**
	 * A popup box kept in the buffer of a shown screen, popup or window.
	 */
	public static PopupBox getBufferPopupBox(String screenId, String popupName) {
		return getBufferPopupBox(getDesktopWidget(screenId), popupName);
	}

	public static PopupBox getBufferPopupBox(Widget container, String popupName) {
		if (container instanceof Window) {
			return ((Window) container).getBufferPopupBox(popupName);
		}
		return ((PopupBox) container).getBufferPopupBox(popupName);
	}

	// Messages ------------------------------------------------------------

	/**
	 * The alert popup (salert): the message, wrapped in its box (markup such as <br/> as a text
	 * area reads it) and scrolled there by a drag when longer, and up to three buttons with their
	 * actions; a button closes the alert once its action ran (a choice in a MenuPopup).
	 */
	public static PopupBox getAlert(String msg, String[] buttonLabels, String[] buttonActions) {
		PopupBox alert = loadPopupBox(POP_SYSTEM_ALERT, null);
		((Label) alert.getWidget("mesg")).setText(msg);
		for (int i = 0; i < 3; i++) {
			boolean used = i < buttonLabels.length;
			Label label = (Label) alert.getWidget("lb" + i);
			ActionWidget button = (ActionWidget) alert.getWidget("bt" + i);
			label.setVisible(used);
			button.setVisible(used);
			alert.getWidget("bf" + i).setVisible(used);
			if (used) {
				label.setText(buttonLabels[i]);
				button.setOnAction(buttonActions[i]);
			}
		}
		return alert;
	}

	public static PopupBox alert(String msg, String[] buttonLabels, String[] buttonActions) {
		PopupBox alert = getAlert(msg, buttonLabels, buttonActions);
		showPopupBox(alert);
		return alert;
	}

	/** A message shown for a moment. */
	public static void info(String msg) {
		info(msg, 2000);
	}

	public static void info(String msg, int ms) {
		UI.splash(getAlert(msg, new String[0], new String[0]), ms);
	}

	// Number input ------------------------------------------------------------

	/**
	 * Opens the number input popup (inpt) with value in its field. OK sends "onac"; the popup's
	 * data carries "inputTag" = tag. With a target, OK writes the number into the target instead.
	 */
	public static void initInput(String tag, int value, int max, Widget target, String title) {
		DataProvider dp = new DataProvider();
		dp.setValue("inputTag", tag);
		dp.setValue("titl", title == null ? UI.getMessage("input_num") : title);
		dp.setValue("txt", String.valueOf(value));
		inputNum = value;
		inputWidget = (ActionWidget) target;
		PopupBox popupBox = showPopupBox(INPUT_NUM_FRAME, dp);
		((TextField) popupBox.getWidget("txt")).setMaxSize(max); // max -1: a field with no limit
		((Menu) popupBox.getWidget("lfok")).setOnAction("onac");
	}

	/**
	 * The number typed in the input popup, or the last one read if it is closed.
	 */
	public static int getInputNum() {
		Widget popupBox = getDesktopWidget(INPUT_NUM_FRAME);
		if (popupBox != null) {
			try {
				inputNum = Integer.parseInt(((TextField) popupBox.getWidget("txt")).getText().trim());
			} catch (NumberFormatException e) {
				inputNum = 0;
			}
		}
		return inputNum;
	}

	/** The widget the open input writes into, or null. */
	public static ActionWidget getInputWidget() {
		return inputWidget;
	}

	/**
	 * On "onac" of an input with a target widget, writes the number into the target and closes
	 * the popup. It still returns false, so the frame sees "onac" too (getInputNum keeps the
	 * number, getInputWidget tells it the input had a target).
	 */
	public static boolean inputVirtualKeybordListener(Object identifier, Object[] args) {
		Widget popupBox = getDesktopWidget(INPUT_NUM_FRAME);
		if ("onac".equals(identifier) && inputWidget != null && popupBox != null) {
			inputWidget.setText(String.valueOf(getInputNum()));
			popupBox.remove();
		}
		return false;
	}
}
