/*
 * Logs messages whose level bit is set in LEVEL, and runs a singleton Form that shows those
 * entries on screen. Each entry gets a timestamp, is stored in a shared Ring and is printed to
 * standard error. When the RELEASE bit is set, errors are also sent through a protocol made from
 * singleProtocol. The console screen is swapped in and out by processKeyEvent. It lists the
 * command buttons, a command input field and the stored entries. Button labels and their listeners
 * are kept in two vectors that use the same indexes.
 */
package com.ea.util;

import com.ea.engine.core.EaMIDlet;
import com.ea.engine.model.M;
import com.ea.io.net.Protocol;
import com.ea.util.structure.Ring;
import com.ea.util.text.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.brisatec.File;
import org.brisatec.FileSystem;

public class Log extends Form implements CommandListener, ItemCommandListener {

	/**
	 * Static, so the same field is appended again each time the page is rebuilt, and any typed
	 * text is kept between visits.
	 */
	private static final TextField commandInput = new TextField("命令", "", 10,
			TextField.ANY);

	public static final int RELEASE = 64; /* 0100 0000（二进制） */
	public static final int DEBUG = 1;
	public static final int INFO = DEBUG << 1; /* 0000 0010（二进制） */
	public static final int WARN = INFO << 1; /* 0000 0100（二进制） */
	public static final int ERROR = WARN << 1; /* 0000 1000（二进制） */
	public static final int INNERDEBUG = ERROR << 1; /* 0001 0000（二进制） */
	public static final int LOG2RMS = INNERDEBUG << 1; /* 0010 0000（二进制） */

	/**
	 * Equals 64 | 8 = 72, so only error logging and release behaviour are on. Debug, info, warn
	 * and inner-debug calls return at once. Most console methods also return at once while the
	 * RELEASE bit is set.
	 */
	public static final int LEVEL = RELEASE | ERROR;

	/**
	 * Created on the first getInstance call; fillLogPage uses it directly, so getInstance must
	 * have run first.
	 */
	private static Log instance = null;

	/**
	 * Entry i here belongs to commandListeners entry i. Every add and remove changes both vectors
	 * together, so the indexes stay aligned.
	 */
	private Vector commandItems = new Vector();
	/**
	 * 回调类型.按钮动作
	 */
	public static final int CALLBACK_COMMANDACTION = -1;
	/**
	 * 回调类型:信息查询
	 */
	public static final int CALLBACK_INFORMATION = -2;

	private Vector commandListeners = new Vector();
	private Vector informationListeners = new Vector();

	/**
	 * Set as the default command of each button and of the input field, so selecting them reaches
	 * commandAction(Command, Item).
	 */
	private final static Command executeCommand = new Command("执行",
			Command.ITEM, 0);
	private final static Command printCommand = new Command("日志打印",
			Command.OK, 0);
	private final static Command clearCommand = new Command("清除日志",
			Command.OK, 0);
	private final static Command infoCommand = new Command("信息查看",
			Command.OK, 0);
	private final static Command backCommand = new Command("返回", Command.EXIT, 0);
	/**
	 * Non-null only while the console is showing; it holds the screen to go back to.
	 */
	private static Displayable savedDisplayable = null;

	private static Ring logRing = new Ring(40);
	/**
	 * Last error text sent remotely, without its timestamp, used to skip sending the same error
	 * twice in a row.
	 */
	private static String lastError = null;
	
	/**
	 * 单独设置的输出流
	 */
	public static Protocol singleProtocol = null;

	/**
	 * On the first call, registers the form as its own command listener and adds the four soft
	 * commands.
	 */
	public static Log getInstance() {
		if (instance == null) {
			instance = new Log();
			instance.setCommandListener(instance);

			instance.addCommand(printCommand);
			instance.addCommand(clearCommand);
			instance.addCommand(infoCommand);
			instance.addCommand(backCommand);
		}
		return instance;
	}

	private Log() {
		super("控制台");
	}

	/**
	 * 总是抛出 ArithmeticException（除以零）
	 */
	public boolean equals(Object me) {
		System.out.println(1 / 0);
		return false;
	}
	
	/**
	 * Each of these checks tests one bit of LEVEL. For example, debugEnable gives 72 & 1 = 0,
	 * which is false.
	 */
	public static final boolean innerDebugEnable() {
		if ((Log.LEVEL & Log.INNERDEBUG) != 0) {
			return true;
		} else
			return false;
	}

	public static final boolean debugEnable() {
		if ((Log.LEVEL & Log.DEBUG) != 0) {
			return true;
		} else
			return false;
	}

	public static final boolean infoEnable() {
		if ((Log.LEVEL & Log.INFO) != 0) {
			return true;
		} else
			return false;
	}

	public static final boolean warnEnable() {
		if ((Log.LEVEL & Log.WARN) != 0) {
			return true;
		} else
			return false;
	}

	public static final boolean errorEnable() {
		if ((Log.LEVEL & Log.ERROR) != 0) {
			return true;
		} else
			return false;
	}

	public static final boolean releaseEnable() {
		if ((Log.LEVEL & Log.RELEASE) != 0) {
			return true;
		} else
			return false;
	}

	/**
	 * Single-argument forms pass a null throwable, so nothing follows the message text.
	 */
	public static void debug(String debugString) {
		if (debugEnable() == false)
			return;
		debug(debugString, null);
	}

	public static void debug(String debugString, Throwable e) {
		if (debugEnable() == false)
			return;
		appendLog("[DEBUG]" + debugString, e);
	}

	public static void innerDebug(String debugString) {
		if (innerDebugEnable() == false)
			return;
		innerDebug(debugString, null);
	}

	public static void innerDebug(String debugString, Throwable e) {
		if (innerDebugEnable() == false)
			return;
		appendLog("[IDEBUG]" + debugString, e);
	}

	public static void info(String infoString) {
		if (infoEnable() == false)
			return;
		info(infoString, null);
	}

	public static void info(String infoString, Throwable e) {
		if (infoEnable() == false)
			return;
		appendLog("[INFO]" + infoString, e);
	}

	public static void warn(String warnString) {
		if (warnEnable() == false)
			return;
		warn(warnString, null);
	}

	public static void warn(String warnString, Throwable e) {
		if (warnEnable() == false)
			return;
		appendLog("[WARN]" + warnString, e);
	}

	public static void error(String errorString) {
		if (errorEnable() == false)
			return;
		error(errorString, null);
	}

	/**
	 * The release check is separate from the error check: a remote send needs both ERROR and
	 * RELEASE set, plus a non-null singleProtocol.
	 */
	public static void error(String errorString, Throwable e) {
		if (errorEnable() == false)
			return;
		String errorMessage = "[ERROR]" + errorString;
		try {
			if (releaseEnable()) {
				if(singleProtocol != null){
					String errorEntry = buildMessage(errorMessage, e);
					// The comparison leaves out the timestamp, so a repeated error is still
					// detected. Errors A, A, B, A send three times.
					if (!errorEntry.equals(lastError)) {
						lastError = errorEntry;
						// Each send uses a new protocol created by singleProtocol's handle from
						// singleProtocol.
						Protocol protocol = singleProtocol.protocolHandle.createProtocol(singleProtocol) ;
						protocol.writeUTF(formatLogEntry(errorMessage, e));
						protocol.send();
					}
				}
			}
		} catch (Exception e1) {
			// A failed send is only printed, so the error is still stored locally below.
			e1.printStackTrace();
		}

		appendLog("[ERROR]" + errorString, e);
	}

	private static void appendLog(String msg, Throwable e) {
		String logEntry = formatLogEntry(msg, e);
		logRing.addElement(logEntry);
		System.err.println(logEntry);
		if (e != null) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds ">" followed by the formatted current time and then the text from buildMessage.
	 */
	private static String formatLogEntry(String msg, Throwable e) {
		StringBuffer logEntry = new StringBuffer(">");
		String formatString = "HH:mm:ss:ms";
		String dateString = StringUtil.formatDate(formatString, System
				.currentTimeMillis());
		logEntry.append(dateString);
		logEntry.append(buildMessage(msg, e));
		return logEntry.toString();
	}

	/**
	 * Null msg is skipped. The throwable adds " : " plus its toString. If both are null, the
	 * result is "".
	 */
	private static String buildMessage(String msg, Throwable e) {
		StringBuffer logEntry = new StringBuffer();
		if (msg != null)
			logEntry.append(msg);
		if (e != null) {
			logEntry.append(" : ");
			logEntry.append(e.toString());
		}

		return logEntry.toString();
	}

	/**
	 * Not gated by LEVEL. Prints to standard output and uses the raw time in ms, masked to its low
	 * 28 bits. That value restarts from zero every 268435456 ms, roughly 74.6 hours.
	 */
	public static void println(String printMsgString) {
		StringBuffer printMsg = new StringBuffer();
		printMsg.append(System.currentTimeMillis() & 0xfffffff);
		printMsg.append("[PRINT]");
		printMsg.append(printMsgString);
		logRing.addElement(printMsg.toString());
		System.out.println(printMsg.toString());
	}

	/**
	 * A label that is already present is ignored, so the first listener is kept. The new button
	 * appears only when the page is next filled.
	 */
	public void addCommandButton(String commandStr, CallbackListener listener) {
		if (releaseEnable() == true)
			return;
		if (indexOfCommandButton(commandStr) != -1)
			return;
		commandItems.addElement(new StringItem(commandStr, "",
				Item.BUTTON));
		commandListeners.addElement(listener);
	}

	public void removeCommandButton(String commandStr) {
		if (releaseEnable() == true)
			return;
		int index = indexOfCommandButton(commandStr);
		if (index != -1) {
			commandItems.removeElementAt(index);
			commandListeners.removeElementAt(index);
		}
	}

	/**
	 * Buttons already placed on the form stay visible until fillLogPage rebuilds it.
	 */
	public void removeAllCommandButton() {
		if (releaseEnable() == true)
			return;
		commandItems = new Vector();
		commandListeners = new Vector();
	}

	/**
	 * Linear search by label. commandStr must be non-null because equals is called on it.
	 */
	private int indexOfCommandButton(String commandStr) {
		for (int i = 0, cnt = commandItems.size(); i < cnt; i++)
			if (commandStr.equals(((StringItem) commandItems.elementAt(i))
					.getLabel()))
				return i;
		return -1;
	}

	/**
	 * contains compares with equals, so a listener equal to one already registered is not added.
	 */
	public void addInformationListener(CallbackListener listener) {
		if (releaseEnable() == true)
			return;
		if (informationListeners.contains(listener))
			return;
		informationListeners.addElement(listener);
	}

	public void removeInformationListener(CallbackListener listener) {
		if (releaseEnable() == true)
			return;
		informationListeners.removeElement(listener);
	}

	/**
	 * Works as a toggle. With no saved screen, it saves the current one, fills the console and
	 * shows it. Otherwise it restores the saved screen and clears the reference.
	 */
	public static void processKeyEvent() {
		if (releaseEnable() == true)
			return;
		Display display = Display.getDisplay(EaMIDlet.getInstance());
		if (savedDisplayable == null) {
			savedDisplayable = display.getCurrent();
			Log logPage = getInstance();
			fillLogPage();
			display.setCurrent(logPage);
		} else {
			display.setCurrent(savedDisplayable);
			savedDisplayable = null;
		}
		display = null;
	}

	/**
	 * Clears the form, then appends the buttons, the input field and the log entries, from the
	 * highest ring index down to 0.
	 */
	private static void fillLogPage() {
		StringItem commandItem;
		instance.deleteAll();
		for (int i = 0, cnt = instance.commandItems.size(); i < cnt; i++) {
			commandItem = (StringItem) instance.commandItems.elementAt(i);
			commandItem.setDefaultCommand(executeCommand);
			commandItem.setItemCommandListener(instance);

			instance.append(commandItem);
		}
		commandInput.setDefaultCommand(executeCommand);
		commandInput.setItemCommandListener(instance);
		instance.append(commandInput);

		for (int i = 0, cnt = logRing.size(); i < cnt; i++) {
			String logStr = logRing.elementAt(cnt - 1 - i).toString();
			instance.append(logStr);
		}
	}

	/**
	 * Soft-command handler. back toggles out of the console, print rebuilds the page and info
	 * shows the information page.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		if (releaseEnable() == true)
			return;
		if (cmd == backCommand) {
			processKeyEvent();
			return;
		} else if (cmd == printCommand) {
			fillLogPage();
			return;
		} else if (cmd == clearCommand) {
			// Empties both the screen and the stored entries, so a later print shows only new
			// entries.
			instance.deleteAll();
			logRing.removeAllElements();
			return;
		} else if (cmd == infoCommand) {
			showInformationPage();
			return;
		}
	}

	/**
	 * Shows the "/log" file from the "logdb" file system with a "<logRms>" prefix. Then each
	 * information listener's return value, which must be a String, is added. A failure while
	 * reading the file is printed, and the listeners still run.
	 */
	private void showInformationPage() {
		instance.deleteAll();
		String info = null;
		try {
			if (FileSystem.exists("logdb")) {
				FileSystem fileSystem = M
						.getFileSystem("logdb");
				if (fileSystem.fileExists("/log")) {
					File file = fileSystem.getFile("/log");
					if (file != null) {
						info = new StringBuffer("<logRms>").append(
								file.readString()).toString();
						instance.append(info);
					}
					file = null;
					fileSystem = null;
				}
			}
		} catch (Exception e) {
			System.err.println(formatLogEntry(
					"Log.showInformationPage", e));
			e.printStackTrace();
		}
		for (int i = 0, cnt = instance.informationListeners.size(); i < cnt; i++) {
			CallbackListener infoListener = (CallbackListener) instance.informationListeners
					.elementAt(i);
			info = (String) infoListener.callback(
					CALLBACK_INFORMATION, null, this);
			instance.append(info);
			info = null;
		}
		info = null;
	}

	/**
	 * A label that matches a button runs that button's listener with the label. Otherwise, text
	 * typed in the input field is offered to each command listener in order. On this path, each
	 * listener must return a Boolean.
	 */
	public void commandAction(Command cmd, Item it) {
		if (releaseEnable() == true)
			return;
		String commandInfo = it.getLabel();
		int cbIndex = indexOfCommandButton(commandInfo);
		if (cbIndex != -1) {
			CallbackListener aCommandListener = (CallbackListener) commandListeners
					.elementAt(cbIndex);
			aCommandListener.callback(CALLBACK_COMMANDACTION,
					commandInfo, this);
		}else if(it == commandInput){
			String command = commandInput.getString() ;
			// Does nothing if there are no listeners or the typed text is empty.
			if(commandListeners.size() == 0){
				return ;
			}
			if("".equals(command)){
				return;
			}
			boolean hasCmd = false ;
			for(int i = 0, cnt = commandListeners.size(); i < cnt; i++){
				CallbackListener listener = (CallbackListener)commandListeners.elementAt(i) ;
				hasCmd = ((Boolean)listener.callback(CALLBACK_COMMANDACTION, command, this)).booleanValue() ;
				// Stops at the first listener that returns true, so later listeners never see the
				// command.
				if(hasCmd){
					break ;
				}
			}
		}
	}

}
