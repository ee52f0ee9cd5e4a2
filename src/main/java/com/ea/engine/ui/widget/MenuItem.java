package com.ea.engine.ui.widget;

/**
 * <p>
 * This widget extends <CODE>ListItem</CODE> for using in <CODE>Menu</CODE>.
 * </p>
 *
 * @see Widget
 * @see ListItem
 * @see Menu
 */
public class MenuItem extends ListItem {
	public MenuItem() {
		this(MENU_ITEM_WIDGET_TAG_INDEX);
	}

	public MenuItem(int tag) {
		super(tag);
	}

	public MenuItem(String text) {
		super(text);
	}

	/**
	 * close menus
	 */
	public boolean processActionEvent() {
		// The parent is taken before the action runs, so the popup closed is the one the item was
		// activated in.
		Widget pp = parent;
		super.processActionEvent();
		if (pp != null) {
			// A Menu is itself an item, and activating it leaves the tree open. Only leaf items
			// close it.
			if (pp instanceof Menu.MenuPopup && !(this instanceof Menu)) {
				((Menu.MenuPopup) pp).getMenu().hideMenuTree();
			}
		}
		// Always reports the event as handled.
		return true;
	}

	public Widget clone(Widget widget) {
		MenuItem menuItem;
		if ((menuItem = (MenuItem) widget) == null) {
			menuItem = new MenuItem(tag);
		}
		super.clone(menuItem);
		return menuItem;
	}
}
