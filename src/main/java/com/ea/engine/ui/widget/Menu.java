package com.ea.engine.ui.widget;

import com.ea.engine.ui.UI;

import java.util.Vector;

/**
 * A menu item that opens a popup listing its own children (menu items and sub menus). Leaf items
 * close the whole menu tree when acted on.
 */
public class Menu extends MenuItem {

    /** Popups of all menus currently open. */
    private static final Vector shownPopups = new Vector();

    private MenuPopup popup;

    public Menu() {
        super(MENU_WIDGET_TAG_INDEX);
    }

    /**
     * Runs the menu's own action, then opens its popup with its items.
     */
    public boolean processActionEvent() {
        super.processActionEvent();
        if (popup == null) {
            popup = new MenuPopup();
            popup.menu = this;
            // kept whole between openings: it holds the items
            popup.cleanUpWhenRemoved = false;
        }
        for (Widget w = getChild(); w != null; w = getChild()) {
            popup.add(w);
        }
        if (popup.getChild() != null && popup.parent == null) {
            UI.showPopupBox(popup);
            shownPopups.addElement(popup);
        }
        return true;
    }

    /**
     * Whether the menu opens items; one without acts as a choice of its own.
     */
    public boolean hasItems() {
        return getChild() != null || popup != null && popup.getChild() != null;
    }

    /**
     * Closes this menu's popup and those of the menus it was opened from.
     */
    public void hideMenuTree() {
        for (Menu m = this; m != null; m = m.parent instanceof MenuPopup ? ((MenuPopup) m.parent).getMenu() : null) {
            if (m.popup != null) {
                shownPopups.removeElement(m.popup);
                m.popup.remove();
            }
        }
    }

    public static void hideAllMenuPopups() {
        while (!shownPopups.isEmpty()) {
            Widget w = (Widget) shownPopups.lastElement();
            shownPopups.removeElement(w);
            w.remove();
        }
    }

    public Widget clone(Widget widget) {
        Menu menu;
        if ((menu = (Menu) widget) == null) {
            menu = new Menu();
        }
        super.clone(menu);
        return menu;
    }

    /**
     * The popup a menu opens; it reads like a PopupBox. A screen file makes one of a popup that
     * offers choices (no menu opened it): a choice closes it.
     */
    public static class MenuPopup extends PopupBox {
        private Menu menu;

        public MenuPopup() {
            super(MENU_POPUP_WIDGET_TAG_INDEX);
        }

        public Menu getMenu() {
            return menu;
        }

        /**
         * Closes this popup, with the menu tree of the menu that opened it.
         */
        public void hide() {
            if (menu != null) {
                menu.hideMenuTree();
            } else {
                remove();
            }
        }
    }
}
