package com.ea.engine.ui.widget;

import com.ea.engine.ui.FocusManager;
import com.ea.engine.ui.UI;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * A full screen: the desktop shows one at a time. It reads and behaves like a PopupBox (soft key
 * menus, widget buffer, focus) and adds a layer of popups and windows shown over it; the focus
 * manager of the topmost of them gets the input.
 */
public class Screen extends PopupBox {

    /** Holds the popups. Not a child: it is laid out and painted after the children. */
    final Widget popupLayer;

    private final Stack popupFocusManagers = new Stack();

    public Screen() {
        super(SCREEN_WIDGET_TAG_INDEX);
        popupLayer = new Widget() {
            // The callbacks run after add() and remove() have let go of this layer's lock, so a
            // popup shown on one thread can be removed on another in between: under the lock, the
            // focus manager is pushed only while the popup is still a child and dropped only once
            // it is not one again.
            protected void onChildAdded(Widget widget) {
                FocusManager fm = widget.getFocusManager();
                synchronized (this) {
                    if (widget.parent == this && fm != null && fm != Screen.this.getFocusManager() && !popupFocusManagers.contains(fm)) {
                        popupFocusManagers.push(fm);
                    }
                }
            }

            protected void onChildRemoved(Widget widget) {
                FocusManager fm = widget.getFocusManager();
                synchronized (this) {
                    if (widget.parent != this) {
                        popupFocusManagers.removeElement(fm);
                    }
                }
                // a popup shown again starts at its first row, not at the row a tap or key chose:
                // its next layout focuses the first row
                if (fm != null) {
                    fm.clearFocus();
                    widget.invalidate();
                }
            }
        };
        popupLayer.parent = this;
    }

    /**
     * Makes this the desktop's current screen.
     */
    public void setCurrent() {
        UI.getDesktop().setCurrentScreen(this);
    }

    /**
     * Adds a popup (PopupBox, Window or any widget) over the screen.
     */
    public void addPopup(Widget widget) {
        popupLayer.add(widget);
    }

    /**
     * @return the popup box shown last that is still shown, or null
     */
    public PopupBox getTopPopupBox() {
        for (Widget w = popupLayer.getLastChild(); w != null; w = w.previous) {
            if (w instanceof PopupBox) {
                return (PopupBox) w;
            }
        }
        return null;
    }

    public FocusManager getCurrentFocusManager() {
        return popupFocusManagers.isEmpty() ? getFocusManager() : (FocusManager) popupFocusManagers.peek();
    }

    /**
     * Searches the screen, then its popups.
     */
    public Widget getWidget(String name) {
        Widget w = super.getWidget(name);
        return w != null ? w : popupLayer.getWidget(name);
    }

    /**
     * Closes the menus opened from the soft keys.
     */
    public void switchToDefaultMenus() {
        Menu[] menus = {getFirstMenu(), getSecondMenu(), getThirdMenu()};
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null) {
                menus[i].hideMenuTree();
            }
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        popupLayer.setBounds(0, 0, width, height);
    }

    public void doLayout() {
        super.doLayout();
        popupLayer.doLayout();
    }

    protected void paintChildrenImpl(Graphics g) {
        super.paintChildrenImpl(g);
        popupLayer.paintImpl(g);
    }
}
