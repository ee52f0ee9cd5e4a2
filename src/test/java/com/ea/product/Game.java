package com.ea.product;

import com.ea.engine.core.EaCanvas;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import static org.junit.Assert.fail;

/**
 * Runs the program as the README starts it, once per test run: the game-server stand-in on the port
 * that server.bprp names, and MainMIDlet in MicroEmulator (headless, the classes on the system class
 * loader so that a test sees the program's statics). A test acts as a user: it taps widgets by name
 * through the canvas, presses keys, types into text fields, and waits for what the program shows.
 */
public final class Game {
	public static final int PORT = 8765;
	/** The stand-in the program talks to, for a test to read what it holds. */
	public static standin.GameServer server;
	private static boolean started;
	private static int accounts;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		server = standin.GameServer.start(PORT);
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", MainMIDlet.class.getName() });
		await("the main menu", new Callable<Boolean>() {
			public Boolean call() {
				return screen("main");
			}
		});
	}

	/** A fresh account name for each caller, so that tests don't meet each other's accounts. */
	public static String account(String prefix) {
		return prefix + (++accounts) + "_" + (System.currentTimeMillis() % 100000);
	}

	/**
	 * Brings the client onto the map screen with a role, the first time by registering a fresh
	 * account and creating the role on the role list; later by closing what is open.
	 */
	public static void inWorld() throws Exception {
		start();
		if (role == null) {
			role = "R" + System.currentTimeMillis() % 100000; // a role's name takes 6 characters
			StartTest.register(account("r"), "pw");
			tap("ar0");
			awaitScreen("rllt");
			RoleListTest.create("wj", role);
			RoleListTest.enter(0, role);
		} else {
			backToMap();
		}
		awaitScreen("risk");
		com.ea.product.MainMIDlet.removeAllPopupBox();
		com.ea.product.MainMIDlet.removeAllWindow();
	}

	/** Closes what is open, popup by popup and screen by screen, down to the bare map. */
	public static void backToMap() throws Exception {
		Thread.sleep(300);
		for (int i = 0; i < 10 && !(screen("risk") && UI.getTopPopupBox() == null); i++)
			act(UI.getTopPopupBox() != null ? "close" : "!back");
		awaitScreen("risk");
	}

	/** Types into the phone's text box, as a user does, and presses its OK command. */
	public static void typeInTextBox(String text) throws Exception {
		final Display display = Display.getDisplay(MainMIDlet.getInstance());
		await("the text box", () -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display.getCurrent();
		box.setString(text);
		Field l = Displayable.class.getDeclaredField("listener");
		l.setAccessible(true);
		Object field = l.get(box);
		Field ok = field.getClass().getDeclaredField("ok");
		ok.setAccessible(true);
		((CommandListener) field).commandAction((Command) ok.get(field), box);
	}

	/** Types a number into the number popup (inpt) through the phone's text box, which FIRE on its field opens, and presses OK. */
	public static void typeNumber(String n) throws Exception {
		await("the number popup", () -> UI.getTopPopupBox() != null && "inpt".equals(UI.getTopPopupBox().name));
		key(javax.microedition.lcdui.Canvas.FIRE);
		typeInTextBox(n);
		tap(UI.getTopPopupBox().getWidget("lfok"));
	}

	/** The name of the role inWorld() plays. */
	public static String role;

	public static boolean screen(String id) {
		Screen s = UI.getCurrentScreen();
		return s != null && id.equals(s.name);
	}

	/** Waits for the screen, and for a frame to lay it out. */
	public static void awaitScreen(final String id) throws Exception {
		await("screen " + id, new Callable<Boolean>() {
			public Boolean call() {
				return screen(id);
			}
		});
		Thread.sleep(300);
	}

	/** The widget of that name on the desktop (current screen, its popups, windows), waiting for it. */
	public static Widget widget(final String name) {
		await("widget " + name, new Callable<Boolean>() {
			public Boolean call() {
				return UI.getDesktopWidget(name) != null;
			}
		});
		return UI.getDesktopWidget(name);
	}

	/** Taps the middle of the named widget, as a finger on a touch screen would. */
	public static void tap(String name) throws Exception {
		tap(widget(name));
	}

	public static void tap(final Widget w) throws Exception {
		await("widget " + w.name + " laid out", () -> w.getWidth() > 0); // a user taps it where it is drawn
		ScrollPane pane = UI.findFirstScrollPaneParent(w);
		if (pane != null) { // a user scrolls the widget into view first
			pane.bestScrollToChild(w, false);
			Thread.sleep(200);
		}
		tap(w.getDisplayX() + w.getWidth() / 2, w.getDisplayY() + w.getHeight() / 2);
	}

	/** A finger on a point of the screen. */
	public static void tap(int x, int y) throws Exception {
		pointer("pointerPressed", x, y);
		pointer("pointerReleased", x, y);
	}

	/** A finger pressed at one point, moved to another and lifted there. */
	public static void drag(int x, int y, int toX, int toY) throws Exception {
		pointer("pointerPressed", x, y);
		pointer("pointerDragged", toX, toY);
		pointer("pointerReleased", toX, toY);
	}

	/** Presses and releases a key: a Canvas game action such as Canvas.UP or Canvas.FIRE. */
	public static void key(int gameAction) throws Exception {
		press(UI.getCanvas().getKeyCode(gameAction), 120);
	}

	/** Holds a key down for a while, as a player walking does. */
	public static void hold(int gameAction, int ms) throws Exception {
		press(UI.getCanvas().getKeyCode(gameAction), ms);
	}

	/** Presses and releases the left or the right soft key. */
	public static void softKey(boolean left) throws Exception {
		Field f = EaCanvas.class.getDeclaredField(left ? "softLeftKeyCode" : "softRightKeyCode");
		f.setAccessible(true);
		press(f.getInt(UI.getCanvas()), 120);
	}

	private static void press(int code, int ms) throws Exception {
		canvasMethod("keyPressed").invoke(UI.getCanvas(), new Object[] { Integer.valueOf(code) });
		Thread.sleep(ms);
		canvasMethod("keyReleased").invoke(UI.getCanvas(), new Object[] { Integer.valueOf(code) });
		Thread.sleep(120);
	}

	/** Types into a text field, as the phone's text box does when it closes. */
	public static void type(String name, String text) {
		((TextField) widget(name)).setText(text);
	}

	/** The colours a widget fills as it paints itself: a chosen radio button fills the look of its choice. */
	public static java.util.Set<Integer> fills(Widget w) {
		final java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
		w.paint(new javax.microedition.lcdui.Graphics() {
			int colour;

			public int getClipWidth() {
				return 1000;
			}

			public int getClipHeight() {
				return 1000;
			}

			public void setColor(int rgb) {
				colour = rgb;
			}

			public void fillRect(int x, int y, int width, int height) {
				colours.add(colour);
			}
		});
		return colours;
	}

	/** Runs an action string on the program's worker, as a widget whose action it is would, and waits for it. */
	public static void act(final String action) throws Exception {
		onWorker(() -> UI.callActionMethod(UI.parseMethod(action, null)));
		Thread.sleep(300);
	}

	/** Runs code on the program's worker, where its UI and game code run, and waits for it. */
	public static void onWorker(final Runnable r) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Worker.mainWorker.pushTask(new WorkerTask() {
			public boolean run(int taskId) {
				r.run();
				done.countDown();
				return true;
			}

			public String getTaskName() {
				return "test";
			}

			public void onRemove(int taskId) {
			}
		}, 1);
		done.await(15, TimeUnit.SECONDS);
	}


	public static void await(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				if (Boolean.TRUE.equals(condition.call()))
					return;
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(what + ": " + e);
		}
		fail("timed out waiting for " + what);
	}

	private static void pointer(String method, int x, int y) throws Exception {
		canvasMethod(method).invoke(UI.getCanvas(), new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
		Thread.sleep(150);
	}

	private static Method canvasMethod(String name) throws Exception {
		Method m = EaCanvas.class.getDeclaredMethod(name, name.startsWith("key") ? new Class[] { int.class } : new Class[] { int.class, int.class });
		m.setAccessible(true);
		return m;
	}

	private Game() {
	}
}
