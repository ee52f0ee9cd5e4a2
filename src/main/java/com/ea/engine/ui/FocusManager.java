package com.ea.engine.ui;

import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Widget;
import com.ea.util.Alignment;

import java.util.Vector;

/**
 * Keeps the focus inside one widget tree (a popup, a window, a screen) and hands it key and
 * pointer events. Key events: 10 press, 11 release, 12 repeat; pointer events: 20 press,
 * 21 release, 22 drag, 23 drag end, 24 long press. Key flags are those of
 * EaCanvas.adoptKeyCode: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, soft keys 32 and 64.
 */
public class FocusManager {
	/** Sub-types of Widget.processFocusEvent. */
	public static final byte FOCUS_GAINED = 30;
	public static final byte FOCUS_LOST = 31;

	private final Widget root;

	/** When set, moving past the last focusable widget wraps to the first and back. */
	private boolean loop;

	private Widget focused;

	/** Widgets of this tree that carry shortcut keys. */
	private final Vector shortcutHandlers = new Vector();

	public FocusManager(Widget root, boolean loop) {
		this.root = root;
		this.loop = loop;
	}

	public Widget getRootWidget() {
		return root;
	}

	public Widget getFocusedWidget() {
		return focused;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Focuses the first focusable visible widget of the tree, or nothing.
	 */
	public void requestFirstFocus() {
		requestFocus(root.getOtherFocus(root, null, null, true, null, false, true, false));
	}

	/**
	 * Moves the focus to a widget. A null widget leaves the focus where it is: the canvas asks for
	 * it after each tap, and the widget tapped keeps the focus, so that the soft keys and the pad
	 * go on from the row under the finger instead of the first one.
	 */
	public void requestFocus(Widget widget) {
		if (widget == null || widget == focused) {
			return;
		}
		Widget old = focused;
		focused = widget;
		if (old != null) {
			old.processFocusEvent(FOCUS_LOST);
		}
		if (widget != null) {
			widget.processFocusEvent(FOCUS_GAINED);
			// a widget inside a ScrollPane is scrolled into the pane's view
			ScrollPane pane = UI.findFirstScrollPaneParent(widget);
			if (pane != null) {
				pane.bestScrollToChild(widget, false);
				pane.invalidateAppearance();
			}
		}
	}

	/**
	 * Moves the focus from a widget to the next one in tree order (forward) or the previous one,
	 * or to the nearest one on the given side when a direction is given.
	 */
	public void requestOtherFocus(Widget from, boolean forward, Alignment direction) {
		Widget other = null;
		if (from != null) {
			other = from.getOtherFocus(root, from, null, forward, direction, false, true, true);
		}
		if (other == null && (loop || from == null)) {
			other = root.getOtherFocus(root, null, null, forward, null, false, true, false);
		}
		if (other != null) {
			requestFocus(other);
		}
	}

	/**
	 * Leaves nothing focused, so that the next layout focuses the first widget: a popup shown
	 * again starts at its first row, not at the one last chosen.
	 */
	public void clearFocus() {
		Widget f = focused;
		if (f != null) {
			focused = null;
			f.processFocusEvent(FOCUS_LOST);
		}
	}

	public void addShortcutHandler(Widget widget) {
		if (!shortcutHandlers.contains(widget)) {
			shortcutHandlers.addElement(widget);
		}
	}

	/**
	 * The focused widget gets the key first, then the shortcuts of the tree; arrows move the
	 * focus and FIRE acts on the focused widget.
	 *
	 * @return whether the key was used
	 */
	public boolean processKeyEvent(byte type, int keyFlag) {
		Widget f = focused;
		if (f != null && !f.isVisible()) {
			clearFocus();
			f = null;
		}
		if (f != null && f.processKeyEvent(type, keyFlag)) {
			return true;
		}
		if (processShortcut(type, keyFlag)) {
			return true;
		}
		if (type == 10 || type == 12) {
			switch (keyFlag) {
			case 1:
			case 4:
				requestOtherFocus(f, false, null);
				return true;
			case 2:
			case 8:
				requestOtherFocus(f, true, null);
				return true;
			case 16:
				if (type == 10 && f != null) {
					return f.processActionEvent();
				}
			}
		}
		return false;
	}

	private boolean processShortcut(byte type, int keyFlag) {
		root.applyShortcutsAssociation(this, false);
		for (int i = shortcutHandlers.size(); --i >= 0;) {
			Widget w = (Widget) shortcutHandlers.elementAt(i);
			if (w != root && !w.inParent(root)) {
				shortcutHandlers.removeElementAt(i);
			} else if (w.isVisible() && w.hasShortcutKeyCodes(type) && w.isShortcutKeyCodeCompatible(keyFlag, type)) {
				w.processShortcutKeyEvent(keyFlag);
				return true;
			}
		}
		return false;
	}

	/**
	 * The widget under the pointer gets the event; a press focuses the focusable widget under
	 * it and a release on the focused widget acts on it. A release on a label that shows a key's
	 * shortcut ("Quay lại", "Menu", "Đóng" of the soft keys) runs that shortcut, as the key does,
	 * so that a phone without soft keys reaches it.
	 */
	public boolean processPointerEvent(byte type, int x, int y) {
		Widget p = root.parent;
		Widget hit = root.getWidgetAt(p == null ? x : x - p.getDisplayX(), p == null ? y : y - p.getDisplayY());
		if (hit == null) {
			return false;
		}
		Widget target = hit;
		while (target != null && target != root && !target.isFocusable()) {
			target = target.parent;
		}
		boolean handled = hit.processPointerEvent(type, x, y);
		if (target != null && target != root) {
			if (type == 20) {
				requestFocus(target);
				return true;
			}
			if (type == 21 && target == focused) {
				target.processActionEvent();
				return true;
			}
		} else if (type == 21 && hit instanceof Label && hit.hasShortcuts()) {
			hit.processShortcutTap();
			return true;
		}
		return handled;
	}
}
