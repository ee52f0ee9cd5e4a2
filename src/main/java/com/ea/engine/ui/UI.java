/*
 * Static bridge between the widget system and the engine. It holds the one EaCanvas that
 * initialize sets; the desktop, screen and popup helpers reach the canvas through getCanvas, which
 * throws until then. It loads binary screen, window and popup files: it reads a widget count,
 * builds each widget from its tag, attaches the widgets to the first container of the expected
 * type, binds a DataProvider, then attaches transitions. It keeps shared caches of chips and
 * preset controls that loadControls fills. It also parses action strings into Method objects,
 * sends them through the shared FrameHandler, and looks up i18n text in a property bundle that is
 * loaded lazily.
 */
package com.ea.engine.ui;

import com.ea.engine.core.EaCanvas;
import com.ea.engine.model.M;
import com.ea.engine.model.PropertyModel;
import com.ea.engine.ui.transition.Transition;
import com.ea.engine.ui.widget.Chip;
import com.ea.engine.ui.widget.Desktop;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.Menu;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Shape;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.WidgetConstants;
import com.ea.engine.ui.widget.Window;
import com.ea.engine.worker.Worker;
import com.ea.util.Log;
import com.ea.util.Method;
import com.ea.util.text.StringTokenizer;
import com.ea.util.text.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

/**
 * UI和Engine的桥梁，UI很多时候需要Engine的辅助，Engine需要UI来响应用户的操作。
 * UI留下一些接口来适应策划的需求，比如新属性，新消息等，却不想需要向Engine转换。
 * 
 */
public class UI {
	/**
	 * Shared handler; callActionMethod offers every message to it before the built-in "!exit" and
	 * "!back" names.
	 */
	public static final FrameHandler frameHandler = new FrameHandler();

	/**
	 * Set once by initialize; null means not yet initialized, which getCanvas and isInitialized
	 * rely on.
	 */
	private static EaCanvas canvas;
	public static boolean firstIsLeft = true;

	// UI的控件放在Map里以id为key，这样在引用时比较方便，一些控件id改变不会影响引用。
	protected static Hashtable controlMap = new Hashtable();
	// chip放在Map里以id为key
	private static Hashtable chipMap = new Hashtable();

	// UI控件也放在一个Hashtable里以name为key，name是程序员用来标识一个控件的，比如一些有执行意义的控件，通过这个name可以直接获取
	private static Hashtable controlNameMap = new Hashtable();

	/**
	 * i18n的默认资源包路径
	 */
	public static final String DEFAULT_I18N_MESSAGES_BUNDLE = "/mesg.bprp";

	// i18n消息bundle
	private static Hashtable i18nMessages;
	
	/**
	 * Set by initI18nSupport, or filled lazily by getLocale from the microedition.locale system
	 * property.
	 */
	private static String locale;

	public static final int HEADER = 1396920910;
	public static final int END = 1397050948;
	
	public static FrameHandler getFrameHandler() {
		return frameHandler;
	}

	/**
	 * Throwing instead of returning null makes getDesktop, getCurrentScreen and the loaders fail
	 * at once when they are used before initialize.
	 */
	public static EaCanvas getCanvas() {
		if (canvas == null) {
			throw new IllegalArgumentException("EaCanvas not initialized");
		}
		return canvas;
	}

	/**
	 * 获取显示系统
	 * 
	 * @return
	 */
	public static Desktop getDesktop() {
		return getCanvas().getDesktop();
	}

	public static Screen getCurrentScreen() {
		return getCanvas().getDesktop().getCurrentScreen();
	}

	public static boolean isInitialized() {
		return canvas != null;
	}

	/**
	 * 此方法是归属于UI的
	 * 
	 * @param myDisplay
	 * @param myCanvas
	 */
	public static void initialize(Display myDisplay, EaCanvas myCanvas) {
		// The canvas can be assigned only once, and cleanUp does not clear it, so a second
		// initialize always throws.
		if (canvas != null) {
			throw new IllegalArgumentException(
					"EaCanvas could be defined only once");
		}
		// 启动工作线程
		if (!Worker.mainWorker.isRunning()) {
			Worker.mainWorker.start();
		}
		if (!Worker.instance.isRunning()) {
			Worker.instance.start();
		}
		// The field is assigned before canvas.initialize, so code run during that call can already
		// use getCanvas.
		canvas = myCanvas;
		// A null display is accepted; the canvas is then simply not made current.
		if (myDisplay != null) {
			myDisplay.setCurrent(myCanvas);
		}
		canvas.initialize();
	}

	public static void cleanUp() {
		frameHandler.removeAllFrames();
	}

	/**
	 * 获取距离指定控件最近的上级ScrollPane
	 * 
	 * @param widget
	 * @return
	 */
	public static ScrollPane findFirstScrollPaneParent(Widget widget) {
		// The search starts at the parent, so the widget itself is never returned even if it is a
		// ScrollPane; null means no ancestor matched.
		Widget w = widget.parent;
		while (w != null) {
			if (w instanceof ScrollPane) {
				return (ScrollPane) w;
			}
			w = w.parent;
		}
		return null;
	}

	/**
	 * 根据指定的方法定义执行UI的消息，如果方法不存在，返回否
	 * 
	 * @param method
	 * @return
	 */
	public static boolean callActionMethod(Method method) {
		// Returns true when the FrameHandler or a built-in name handled the call, false for a null
		// method or an unknown name; "!exit" and "!back" count as handled even when no canvas
		// exists.
		if (method != null) {
			if (frameHandler.processMessage(method.getName(), method
					.getArguments())) {

			} else if ("!exit".equals(method.getName())) {
				if (canvas != null) {
					canvas.getInitializer().destroyImpl();
				}
			} else if ("!back".equals(method.getName())) {
				if (canvas != null) {
					Desktop desktop = canvas.getDesktop();
					desktop.setCurrentScreen(desktop.getPreviousScreen());
				}
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 语法检查很熟悉吧？回忆一下？ method -> xxx xxx '(' arguments ')' argument -> property
	 * property -> property_accessor property_accessor -> this.xxx | #id | '
	 * dialogBox.parent '
	 * 
	 * id ! name按相对路径来，只能从show起点或以this起始，如 '#areaLabel.parent.content' change
	 * tm_4,'#areaLabel.parent.content', #areaLabel.parent.content, this.parent
	 * 
	 * 即使method只有一个，property只有一个，property_accessor 也可以只有一个。
	 * 
	 * @param method
	 * @param host
	 * @return
	 */
	public static Method parseMethod(String method, Widget host) {
		// An empty string gives null rather than a Method with an empty name.
		if (method.length() == 0) {
			return null;
		}
		// The first token becomes the name and the argument array is sized from the tokens left,
		// so "change(tm_4, this.parent)" gives the name "change" and two arguments.
		StringTokenizer t = new StringTokenizer(method, "(,)");
		String name;
		// 类似这里获取到了方法名，取出来的是name属性
		if ((name = t.nextToken().trim()) != null) {
			Method m = new Method(name);
			// 参数列表
			Object[] args = new Object[t.countTokens()];
			int argn = 0;
			while (t.hasMoreTokens()) {
				String param = t.nextToken().trim();
				Object o = null;
				String name2;
				// Stays true only if no segment was "this" or "#id", so a plain word such as tm_4
				// is passed through as the raw string.
				boolean mayRawString = true;
				Widget owner = null;
				Object property = null;
				StringTokenizer t2 = new StringTokenizer(param, ".");
				// Each dot segment moves the current owner: a leading "this" selects the host,
				// "#id" looks up a widget on the desktop (no owner yet) or under the owner, and
				// anything else is read as a lowercased attribute of the owner.
				while (t2.hasMoreTokens()) {
					o = null;
					name2 = t2.nextToken();
					if (owner == null && "this".equals(name2)) {
						mayRawString = false;
						owner = host;
						continue;
					}
					if (name2 != null && name2.startsWith("#")) {
						mayRawString = false;
						Widget w;
						if (owner == null) {
							w = canvas != null ? canvas.getDesktop().getWidget(
									name2.substring(1)) : null;
						} else {
							w = owner.getWidget(name2.substring(1));
						}
						// An unresolved "#id" falls through and is tried as an attribute name of
						// the current owner, or ends the walk if there is none.
						if (w != null) {
							owner = w;
							continue;
						}
					}
					if (owner == null) {
						break;
					}
					// A Widget attribute continues the chain. A Method attribute ends parsing and
					// is returned instead of the whole call, dropping its name and other
					// arguments. Any other value ends the chain as the argument.
					if ((property = owner.getAttribute(name2.toLowerCase())) != null) {
						if (property instanceof Widget) {
							owner = (Widget) property;
						} else if (property instanceof Method) {
							return (Method) property;
						} else {
							owner = null;
							o = property;
						}
					} else {
						// A missing attribute leaves both owner and value null, so the argument is
						// null.
						owner = null;
						o = property;
					}
				}
				// For "#areaLabel.parent" the owner becomes areaLabel and then its parent widget;
				// no value was set, so that widget itself is the argument.
				if (o == null) {
					if (mayRawString) {
						o = param;
					} else if (owner != null) {
						o = owner;
					}
				}

				args[argn++] = o;
			}
			m.setArguments(args);
			return m;
		}
		return null;
	}

	public static boolean initI18nSupport() {
		return initI18nSupport(DEFAULT_I18N_MESSAGES_BUNDLE, getLocale());
	}

	public static boolean initI18nSupport(String locale) {
		return initI18nSupport(DEFAULT_I18N_MESSAGES_BUNDLE, locale);
	}

	/**
	 * If the bundle is missing or fails, the empty table set here stays, so this still returns
	 * true and getMessage returns keys unchanged.
	 */
	public static boolean initI18nSupport(String i18nBundle, String locale) {
		UI.locale = locale;
		// The table is set non-null before loading so that loadI18nBundle does not call back into
		// initI18nSupport. The bundle comes from the given path.
		i18nMessages = new Hashtable();
		loadI18nBundle(i18nBundle);
		return i18nMessages != null;
	}

	/**
	 * 一般来说，方法在系统初始化的时候，只许执行一次，但如果其中值得修改又要重新加载的，就需要类似此方法实现。
	 * 比如更换语系后，文本必须重加载（注意getMessage不能缓存任何显示文本）等
	 */
	public static boolean loadI18nBundle(String i18nBundle) {
		// With no table yet, the default init runs first and loads the default bundle; the
		// requested bundle then replaces it.
		if (i18nMessages == null) {
			initI18nSupport();
		}
		// A relative name gets a leading slash, e.g. "mesg.bprp" becomes "/mesg.bprp"; null is
		// passed on as is.
		if (i18nBundle != null && !i18nBundle.startsWith("/")) {
			i18nBundle = "/" + i18nBundle;
		}
		PropertyModel pm = null;
		try {
			pm = (PropertyModel) M.instance.getClientResource(i18nBundle);
			if (pm != null) {
				// The loaded properties replace the whole table; they are not merged with earlier
				// entries.
				i18nMessages = pm.getProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i18nMessages != null;
	}

	/**
	 * Dropping the table makes the next getMessage reinitialize from the default bundle and the
	 * current locale.
	 */
	public static final void clean18nBundle() {
		i18nMessages = null;
	}

	public static final String getMessage(String key) {
		return getMessage(key, null);
	}

	public static String getLocale() {
		// Read lazily; any exception is swallowed and leaves the locale null.
		if (locale == null) {
			try {
				locale = System.getProperty("microedition.locale");
			} catch (Exception e) {}
		}
		return locale;
	}

	public static final String getMessage(String key, Object[] args) {
		// Lazy first-use initialization; if it fails, the key itself is shown.
		if (i18nMessages == null && !initI18nSupport()) {
			return key;
		}
		String s;
		if ((s = (String) i18nMessages.get(key)) != null) {
			// Found text is passed to StringUtil.format with the arguments; a missing key is
			// returned unchanged.
			return StringUtil.format(s, args);
		} else {
			return key;
		}
	}

	/**
	 * 解析显示文本的i18技术，i18n技术以%wml.26%的方式写，这样有利于策划直接编辑文字，但对程序可识别的方式亦好处理。
	 * 
	 * @return
	 */
	public static String processI18nPattern(String s) {
		// "%wml.26%" gives key "wml.26" with no arguments; "%title(a, b)%" finds '(' at 6, so the
		// key is "title" and the arguments are "a" and "b".
		if (s != null && s.startsWith("%") && s.endsWith("%")) {
			int mid = s.length() - 1;
			int j = s.indexOf('(', 1);
			int k;
			String[] args = null;
			// Empty parentheses fail k > j + 1, so "%x()%" is looked up as the key "x()".
			if (j != -1 && (k = s.indexOf(')', j)) > j + 1) {
				StringTokenizer st = new StringTokenizer(s.substring(j + 1,
						k), ",");
				args = new String[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) {
					args[i++] = st.nextToken().trim();
				}
				mid = j;
			}
			return getMessage(s.substring(1, mid), args);
		} else {
			return s;
		}
	}

	/**
	 * 只简单地把popup层的东东加进去显示系统
	 * 
	 * @param popupBox
	 */
	public static void showPopupBox(PopupBox popupBox) {
		getDesktop().addPopup(popupBox);
	}

	/**
	 * 和popup类似，又把它显示定了时间，到时自动消失掉，看上去就像sparsh了一样。
	 * 
	 * @param popupBox
	 * @param showTime
	 */
	public static void splash(PopupBox popupBox, int showTime) {
		popupBox.setDuration(showTime);
		getDesktop().addPopup(popupBox);
	}

	public static PopupBox loadPopupBox(String path, DataProvider dp) {
		// The stream is closed in finally; read errors are logged and give null.
		DataInputStream dis = new DataInputStream(M.getInputStreamFromRmsOrJar(path));
		PopupBox r = null;
		try {
			r = loadPopupBox(dis, dp);
		} catch (Exception e) {
			Log.error("UI.loadPopupBox " + path, e);
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		return r;
	}

	/**
	 * 常用的是直接调用loadPopupBox(String path,DataProvider dp)，由此读出PopupBox并自动绑定到PopupBox上
	 * 但有些PopupBox上有容器，容器下也可以有控件，这些需要底层调用者自己解析，然后将控件加到容器上，最后再调用DataProvider.bind来完成绑定。
	 * 
	 * @param dis
	 * @param dp
	 * @return
	 */
	public static PopupBox loadPopupBox(DataInputStream dis, DataProvider dp) {
		PopupBox r = null;
		try {
			// 跳过文件头
			dis.readInt();
			dis.readInt();
			dis.readByte();
			dis.readByte();
			int screenBufSize = 0;
			// Read as an unsigned byte, so a file holds at most 255 top-level widgets.
			screenBufSize = dis.readUnsignedByte();
			Widget widget = null;
			int widgetTag = 0;
			// screenbufsize据说是容器中控件的个数
			for (int i = 0; i < screenBufSize; i++) {
				// 读取控件类型Tag
				widgetTag = dis.readUnsignedByte();
				// 这里会根据控件类型创建出不同的Button，Label等
				widget = convertWidgetTag(widgetTag);
				// 这里根据文件中具体参数Init并覆盖
				widget.initialize(dis);
				// 首个，如PopupBox，Screen
				if (r == null) {
					if (widget instanceof PopupBox) {
						r = (PopupBox) widget;
					}
				}
				// 本人认为，所有控件都应由PopupBox来统一管理
				if (r != null) {
					// Here inline widgets go only through addInlineWidget, while the window and
					// screen loaders also add them to the screen buffer.
					if (widget instanceof InlineWidget) {
						r.addInlineWidget((InlineWidget) widget, dp);
					} else {
						r.addScreenBuf(widget);
					}
				}
			}
			// Binding happens before the transition records are read; a null provider skips
			// binding.
			if (dp != null) {
				dp.bind(r, true);
			}

			// 读取控件的转场效果
			int transitionCount = dis.readUnsignedByte();
			for (int i = 0; i < transitionCount; i++) {
				// Each transition record is a parent id short, a child id short (-1 targets the
				// parent itself) and a tag byte, followed by the transition's own data.
				int prid = dis.readShort(), chid = dis.readShort();
				int transitionTag = dis.readUnsignedByte();
				Transition t = convertTransition(transitionTag);
				if (t != null) {
					t.initialize(dis);
				}
				widget = resolveWidget(r, prid, chid);
				if (widget != null) {
					widget.addTransition(t);
				}
			}
			dis.readInt();
		} catch (Exception e) {
			// On failure the partly built container, or null, is returned after logging.
			Log.error("UI.loadPopupBox " + r, e);
		}
		return r;
	}

	public static void showWindow(Window window) {
		getDesktop().addPopup(window);
	}

	public static Window loadWindow(String path, DataProvider dp) {
		DataInputStream dis = new DataInputStream(M.getInputStreamFromRmsOrJar(path));
		Window r = null;
		try {
			r = loadWindow(dis, dp);
		} catch (Exception e) {
			Log.error("UI.loadWindow " + path, e);
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		return r;
	}

	public static Window loadWindow(DataInputStream dis, DataProvider dp) {
		Window r = null;
		try {
			// 跳过文件头
			dis.readInt();
			dis.readInt();
			dis.readByte();
			dis.readByte();
			int screenBufSize = 0;
			screenBufSize = dis.readUnsignedByte();
			Widget widget = null;
			int widgetTag = 0;
			// screenbufsize据说是容器中控件的个数
			for (int i = 0; i < screenBufSize; i++) {
				// 读取控件类型Tag
				widgetTag = dis.readUnsignedByte();
				// 这里会根据控件类型创建出不同的Button，Label等
				widget = convertWidgetTag(widgetTag);
				// 这里根据文件中具体参数Init并覆盖
				widget.initialize(dis);
				// 首个，如Window，Screen
				if (r == null) {
					// Unlike the popup loader, every widget after the Window goes into the screen
					// buffer, inline widgets included.
					if (widget instanceof Window) {
						r = (Window) widget;
					}
				}
				if (r != null) {
					if (widget instanceof InlineWidget) {
						r.addInlineWidget((InlineWidget) widget, dp);
					}
					r.addScreenBuf(widget);
				}
			}
			if (dp != null) {
				dp.bind(r, true);
			}

			// 读取控件的转场效果
			int transitionCount = dis.readUnsignedByte();
			for (int i = 0; i < transitionCount; i++) {
				int prid = dis.readShort(), chid = dis.readShort();
				int transitionTag = dis.readUnsignedByte();
				Transition t = convertTransition(transitionTag);
				if (t != null) {
					t.initialize(dis);
				}
				widget = resolveWidget(r, prid, chid);
				if (widget != null) {
					widget.addTransition(t);
				}
			}
			dis.readInt();
		} catch (Exception e) {
			Log.error("UI.loadWindow " + r, e);
		}
		return r;
	}

	public static void showScreen(Screen screen) {
		// Menus are reset to the defaults of the outgoing screen and all menu popups are hidden
		// before the new screen becomes current.
		hideAllMenuPopups();
		screen.setCurrent();
	}

	public static void hideAllMenuPopups() {
		Screen currentScreen = getCurrentScreen();
		// With no current screen only the static Menu popups are hidden.
		if (currentScreen != null) {
			currentScreen.switchToDefaultMenus();
		}
		Menu.hideAllMenuPopups();
	}

	public static Screen loadScreen(String path, DataProvider dp) {
		DataInputStream dis = new DataInputStream(M.getInputStreamFromRmsOrJar(path));
		Screen r = null;
		try {
			r = loadScreen(dis, dp);
		} catch (Exception e) {
			Log.error("UI.loadScreen " + path, e);
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		return r;
	}

	/**
	 * 加载Screen控件
	 * 
	 * @param dis
	 * @param dp
	 * @return
	 */
	public static Screen loadScreen(DataInputStream dis, DataProvider dp) {
		Screen r = null;
		try {
			// 跳过文件头
			dis.readInt();
			dis.readInt();
			dis.readByte();
			dis.readByte();
			int screenBufSize = 0;
			screenBufSize = dis.readUnsignedByte();
			Widget widget = null;
			int widgetTag = 0;
			// screenbufsize据说是容器中控件的个数
			for (int i = 0; i < screenBufSize; i++) {
				// 读取控件类型Tag
				widgetTag = dis.readUnsignedByte();
				// 这里会根据控件类型创建出不同的Button，Label等
				widget = convertWidgetTag(widgetTag);

				// 这里根据文件中具体参数Init并覆盖，
				widget.initialize(dis);
				// 首个，如PopupBox，Screen
				if (r == null) {
					if (widget instanceof Screen) {
						r = (Screen) widget;
					}
				}
				if (r != null) {
					if (widget instanceof InlineWidget) {
						r.addInlineWidget((InlineWidget) widget, dp);
					}
					r.addScreenBuf(widget);
				}
			}
			if (dp != null) {
				dp.bind(r, true);
			}

			// 读取控件的转场效果
			int transitionCount = dis.readUnsignedByte();
			for (int i = 0; i < transitionCount; i++) {
				int prid = dis.readShort(), chid = dis.readShort();
				int transitionTag = dis.readUnsignedByte();
				Transition t = convertTransition(transitionTag);
				if (t != null) {
					t.initialize(dis);
				}
				widget = resolveWidget(r, prid, chid);
				if (widget != null) {
					widget.addTransition(t);
				}
			}
			dis.readInt();
		} catch (Exception e) {
			Log.error("UI.loadScreen " + r, e);
		}
		return r;
	}

	/**
	 * A prid equal to the host id means the host itself; any other prid is looked up in that
	 * container's buffer. A chid of -1 keeps that widget, otherwise its child with that id is
	 * returned. For prid = host.id and chid = 3 the result is host.getWidget(3).
	 */
	private static Widget resolveWidget(Widget host, int prid, int chid) {
		Widget w = host;
		if (prid != host.id) {
			if (host instanceof Screen) {
				w = ((Screen) host).getBufferWidget(new Integer(prid));
			} else if (host instanceof PopupBox) {
				w = ((PopupBox) host).getBufferWidget(new Integer(prid));
			} else if (host instanceof Window) {
				w = ((Window) host).getBufferWidget(new Integer(prid));
			}
		}
		if (chid != -1) {
			return w.getWidget(chid);
		} else {
			return w;
		}
	}

	public static Widget loadWidget(String path, DataProvider dp) {
		DataInputStream dis = new DataInputStream(M.getInputStreamFromRmsOrJar(path));
		Widget r = null;
		try {
			// 读取控件类型Tag
			int widgetTag = dis.readUnsignedByte();
			// A single widget file has no header: the stream starts with the tag byte.
			r = convertWidgetTag(widgetTag);
			// Unlike the container loaders, there is no header and init is used rather than
			// initialize. The stream is closed afterwards.
			r.init(dis);
		} catch (Exception e) {
			Log.error("UI.loadWidget " + path, e);
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		return r;
	}

	public static Widget convertWidgetTag(int tag) {
		try {
			switch (tag) {
			// Line and rectangle tags both build a Shape that keeps the tag; every other tag
			// indexes WIDGET_CLASSES and uses its no-argument constructor.
			case WidgetConstants.LINE_WIDGET_TAG_INDEX:
			case WidgetConstants.RECT_WIDGET_TAG_INDEX:
				return new Shape(tag);
			default:
				return (Widget) WidgetConstants.WIDGET_CLASSES[tag].newInstance();
			}
		} catch (Exception e) {
			// A tag outside the table or a failed construction is logged and gives null.
			Log.error("\u65E0\u6CD5\u8BC6\u522B\u7684WidgetTag " + tag, e);
		}
		return null;
	}

	public static Transition convertTransition(int tag) {
		try {
			// Transition tags index TRANSITION_CLASSES the same way; failures give null.
			return (Transition) Transition.TRANSITION_CLASSES[tag].newInstance();
		} catch (Exception e) {
			Log.error("\u65E0\u6CD5\u8BC6\u522B\u7684TransitionTag " + tag, e);
		}
		return null;
	}

	/**
	 * 加载预置的控件定义到缓冲中
	 */
	public static void loadControls(String path) {
		// This header is 6 bytes (one int, two bytes), shorter than the container files, and chips
		// must come before controls in the stream.
		DataInputStream dis = new DataInputStream(M.getInputStreamFromRmsOrJar(path));
		try {
			// 跳过文件头
			dis.readInt();
			dis.readByte();
			dis.readByte();
			loadChips(dis);
			loadControls(dis);
		} catch (Exception e) {
			Log.error("加载控件异常", e);
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 加载chip部分
	 * 
	 * @param dis
	 * @throws Exception
	 */
	public static void loadChips(DataInputStream dis) throws Exception {
		// A short count of UTF source names comes first; each chip then refers to a name by its
		// short index, so index 0 naming "icons" gives the source "icons.cpng".
		String[] names = new String[dis.readShort()];
		for (int i = 0; i < names.length; i++) {
			names[i] = dis.readUTF();
		}
		// The chip count is a short; an exception here goes to the caller, which logs it.
		for (int t = dis.readShort(); t > 0; t--) {
			Chip one = new Chip();
			one.init(dis);
			one.setSourceName(names[dis.readShort()] + ".cpng");
			addChip(one);
		}
	}

	/**
	 * 加载Control部分
	 * 
	 * @param dis
	 */
	public static void loadControls(DataInputStream dis) {
		try {
			// Read errors stop the loop and are logged; controls already added stay cached.
			int t = dis.readShort();
			Widget one = null;
			for (int i = 0; i < t; i++) {
				// 读取控件类型Tag
				int widgetTag = dis.readUnsignedByte();
				// 这里会根据控件类型创建出不同的Button，Label等
				one = convertWidgetTag(widgetTag);
				// 这里根据文件中具体参数Init并覆盖
				one.init(dis);
				addControl(one);
			}
		} catch (Exception e) {
			Log.error("加载控件异常", e);
		}
	}

	/**
	 * 将指定的chip放到缓冲中，必须带id
	 * 
	 * @param w
	 */
	public static void addChip(Widget w) {
		// A later chip with the same id replaces the earlier one.
		chipMap.put(new Integer(w.id), w);
	}

	/**
	 * 获取指定的chip，由于是chip的只读性质，chip不应返回一个拷贝
	 * 
	 * @param id
	 * @return
	 */
	public static Chip getChip(int id) {
		// Returns the cached instance itself, shared by every caller.
		return (Chip) chipMap.get(new Integer(id));
	}

	/**
	 * 将指定的control放到缓冲中，必须带id，同时带name则将其导入名称索引缓冲中
	 * 
	 * @param w
	 */
	public static void addControl(Widget w) {
		// A duplicate id or name replaces the earlier entry; unnamed widgets are reachable only by
		// id.
		controlMap.put(new Integer(w.id), w);
		if (w.name != null) {
			controlNameMap.put(w.name, w);
		}
	}

	/**
	 * 获取指定的control
	 * 
	 * @param id
	 * @return
	 */
	public static Widget getControl(int id) {
		return (Widget) controlMap.get(new Integer(id));
	}

	/**
	 * 获取指定的control
	 * 
	 * @param name
	 * @return
	 */
	public static Widget getControl(String name) {
		return (Widget) controlNameMap.get(name);
	}

	/**
	 * 获取显示容器中最上层的一个弹出层
	 * 
	 * @return
	 */
	public static PopupBox getTopPopupBox() {
		// Asks the current screen for its top popup.
		return getCurrentScreen().getTopPopupBox();
	}

	/**
	 * 从桌面系统中获取顶层指定名称的脚本控件
	 * 
	 * @param name
	 * @return
	 */
	public static Widget getDesktopWidget(String name) {
		// Looks the name up on the desktop of the initialized canvas.
		return getDesktop().getWidget(name);
	}
}
