/*
 * Drives the running game client through its start screens with JUnit: registration, login, the
 * settings, about and help screens, the password change and entry into the area list. Game.start
 * runs once, so every test shares one client and begins on whatever screen the last test left.
 * openFromMenu returns to "main" when needed, steps down the menu and fires, then waits for the
 * target screen id. register and logIn chain openFromMenu with typing and the left soft key, and
 * other tests reuse them.
 */
package com.ea.product;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start, the account, the area list and back to the main menu. */
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/** From the main menu by keys: the screen a menu entry names, and back with the right soft key. */
	private static void openFromMenu(int downs, String id) throws Exception {
		// A previous test may have left another screen; "go(main)" brings the menu back, and
		// awaitScreen waits for it before any key is sent.
		if (!Game.screen("main"))
			Game.act("go(main)");
		Game.awaitScreen("main");
		// The number of DOWN presses picks the entry, as the calls use it: 0 gives "lgon", 1
		// "regt", 2 "setg", 3 "abut" and 4 "help".
		for (int i = 0; i < downs; i++)
			Game.key(Canvas.DOWN);
		Game.key(Canvas.FIRE);
		Game.awaitScreen(id);
	}

	@Test
	public void mainMenuOpensSettingsAboutAndHelp() throws Exception {
		openFromMenu(2, "setg");
		// The label text is captured first, so the wait below passes on any change and not on one
		// fixed value.
		String before = ((Label) Game.widget("uhmp")).getText();
		Game.tap("setuhmp");
		Game.await("the setting to change", () -> !before.equals(((Label) Game.widget("uhmp")).getText()));
		// The false argument selects the right soft key, which leaves the screen.
		Game.softKey(false);
		Game.awaitScreen("main");
		openFromMenu(3, "abut");
		openFromMenu(4, "help");
	}

	/** Registers and logs in a new account; the area list shows the stand-in's areas. */
	static void register(String account, String password) throws Exception {
		openFromMenu(1, "regt");
		Game.type("acnt", account);
		Game.type("pswd", password);
		Game.type("pswd2", password);
		Game.softKey(true);
		Game.awaitScreen("arlt");
	}

	/** The refusal of two different passwords: its whole message wraps inside the box, and no empty button frames. */
	@Test
	public void differentPasswordsShowTheWholeMessage() throws Exception {
		openFromMenu(1, "regt");
		Game.type("acnt", Game.account("diff"));
		Game.type("pswd", "pw1");
		Game.type("pswd2", "pw2");
		Game.softKey(true);
		TextArea mesg = (TextArea) Game.widget("mesg");
		// The message's lines exist only after layout, so the test waits for the first line
		// widget.
		Game.await("the message laid out", () -> mesg.getChild().getChild() != null);
		String shown = "";
		// Walks the line widgets through next; their joined text must equal the whole message, and
		// each line's right edge must stay inside the box.
		for (Widget line = mesg.getChild().getChild(); line != null; line = line.next) {
			shown += ((Text) line).getText();
			assertTrue(line.getDisplayX() + line.getWidth() <= mesg.getDisplayX() + mesg.getWidth());
		}
		assertEquals(UI.getMessage("pswd_diff"), shown);
		assertFalse(Game.widget("bf0").isVisible());
	}

	static void logIn(String account, String password) throws Exception {
		openFromMenu(0, "lgon");
		Game.type("acnt", account);
		Game.type("pswd", password);
		Game.softKey(true);
	}

	@Test
	public void registerLogInAndAWrongPasswordIsRefused() throws Exception {
		String account = Game.account("start");
		register(account, "pw1");
		assertEquals("Area 1", ((Label) Game.widget("an0")).getText());
		logIn(account, "nope");
		// The exact refusal text must appear; "close" then dismisses it so the next logIn can
		// reach the menu.
		Game.await("the refusal", () -> "Sai tài khoản hoặc mật khẩu".equals(((Label) Game.widget("mesg")).getText()));
		Game.act("close");
		logIn(account, "pw1");
		Game.awaitScreen("arlt");
	}

	/** A password typed shows as stars, in the phone's text box and on the screen. */
	@Test
	public void passwordIsMasked() throws Exception {
		openFromMenu(1, "regt");
		Game.tap("pswd");
		Game.await("the text box", () -> Display.getDisplay(MainMIDlet.getInstance()).getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Display.getDisplay(MainMIDlet.getInstance()).getCurrent();
		// Masking with PASSWORD ignores any other constraint flags on the box.
		assertEquals(TextField.PASSWORD, box.getConstraints() & TextField.PASSWORD);
		Game.typeInTextBox("secret");
		final StringBuffer drawn = new StringBuffer();
		// A Graphics with a large clip that records only drawString calls; "secret" has six
		// letters, so six stars are expected.
		Game.widget("pswd").paint(new Graphics() {
			public int getClipWidth() {
				return 1000;
			}

			public int getClipHeight() {
				return 1000;
			}

			public void drawString(String s, int x, int y, int anchor) {
				drawn.append(s);
			}
		});
		assertEquals("******", drawn.toString());
		Game.softKey(false);
		Game.awaitScreen("main");
	}

	@Test
	public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
		String account = Game.account("pass");
		register(account, "old");
		openFromMenu(0, "lgon");
		Game.act("go(xgmm)");
		Game.awaitScreen("xgmm");
		Game.type("acnt", account);
		Game.type("opwd", "old");
		Game.type("npwd", "new");
		Game.softKey(true);
		Game.widget("mesg");
		Game.act("close");
		logIn(account, "old");
		Game.await("the refusal", () -> "Sai tài khoản hoặc mật khẩu".equals(((Label) Game.widget("mesg")).getText()));
		Game.act("close");
		logIn(account, "new");
		Game.awaitScreen("arlt");
	}

	@Test
	public void areaOpensTheRoleListAndExitmainGoesBack() throws Exception {
		register(Game.account("area"), "pw");
		Game.tap("ar0");
		Game.awaitScreen("rllt");
		// Choosing an area must leave a non-zero sid in the logic handle.
		assertTrue(MainMIDlet.logicHandle.getSid() != 0);
		Game.softKey(false);
		Game.awaitScreen("main");
	}
}
