/*
 * Opens the map's function menu, presses DOWN once more than it has entries, checks that each
 * focused entry sits wholly on the canvas above its bottom 14 pixels, then closes the menu with
 * the right soft key.
 */
package com.ea.product;

import static org.junit.Assert.*;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Widget;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The map's function menu opmn: every entry comes into view as the focus moves down to it. */
public class MenuTest {
	@Test
	public void everyEntryScrollsIntoView() throws Exception {
		Game.inWorld();
		Game.softKey(true);
		Game.widget("opmn");
		Widget list = Game.widget("opls");
		int n = 0;
		for (Widget w = list.getChild(); w != null; w = w.next)
			n++;
		java.util.Set<Widget> seen = new java.util.HashSet<Widget>();
		// With 3 entries there are 4 presses, so 4 focused widgets are collected; the set must
		// still hold exactly 3.
		for (int i = 0; i <= n; i++) {
			Game.key(Canvas.DOWN);
			Widget f = UI.getTopPopupBox().getFocusManager().getFocusedWidget();
			seen.add(f);
			assertTrue(f.name + " at " + f.getDisplayY(), f.getDisplayY() >= 0 && f.getDisplayY() + f.getHeight() <= UI.getCanvas().getHeight() - 14);
		}
		assertEquals(n, seen.size());
		Game.softKey(false);
		Game.await("the menu to close", () -> UI.getTopPopupBox() == null);
	}
}
