/*
 * List entries read from a binary stream and selected through their parent List. init reads the
 * response ids when the home flag is set, and initialize first copies a template looked up by
 * control id. It then reads optional text and handler strings and a parent id byte. Menu and
 * MenuItem instances skip the template and strings and keep the inherited measuring. On an action,
 * internalSetSelected records the item as its List's internalSelected, unselects the previous one,
 * activates any bound InlineWidget and runs the onSelect or onUnselect script.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;

import java.io.DataInputStream;

/**
 * 列表项
 */
public class ListItem extends ActionWidget {
	/**
	 * Read from the stream by initialize and copied by clone; stays -1 until then.
	 */
	protected byte itemParentId = -1;
	/**
	 * When set, acting on the item selects it even if it is focusable, and selecting it calls
	 * setCurrent on this widget.
	 */
	protected InlineWidget inlineWidget;

	public ListItem() {
		this(LIST_ITEM_WIDGET_TAG_INDEX);
	}

	public ListItem(int tag) {
		super(tag);
	}

	public ListItem(String text) {
		super(text);
	}

	public boolean isItem() {
		return true;
	}

	public byte getItemParentId() {
		return itemParentId;
	}

	/**
	 * These fields come before the fields read by super.init, so the stream must list them first.
	 */
	public void init(DataInputStream dis) throws Exception {
		home = dis.readBoolean();
		if (home) {
			responseFocusId = dis.readShort();
			responseSelectId = dis.readShort();
			responseDisenabledId = dis.readShort();
			// The stream of Menu and MenuItem instances carries no checkbox flag.
			if (!(this instanceof Menu || this instanceof MenuItem)) {
				checkBox = dis.readBoolean();
			}
		}
		super.init(dis);
	}

	public void initialize(DataInputStream dis) throws Exception {
		// Non-menu layout: short control id, four flagged UTF strings (text, onFocus, onLostFocus,
		// onAction), then the parent id byte; menus carry only the byte.
		if (!(this instanceof MenuItem || this instanceof Menu)) {
			short cid = dis.readShort();
			Widget control = UI.getControl(cid);
			if (control != null) {
				// The template is copied first, so the strings read next override its text and
				// handlers.
				control.clone(this);
			}
			boolean bool = dis.readBoolean();
			if (bool) {
				this.setText(dis.readUTF());
			}
			bool = dis.readBoolean();
			if (bool) {
				this.setOnFocus(dis.readUTF());
			}
			bool = dis.readBoolean();
			if (bool) {
				this.setOnLostFocus(dis.readUTF());
			}
			bool = dis.readBoolean();
			if (bool) {
				this.setOnAction(dis.readUTF());
			}

			this.itemParentId = dis.readByte();
		} else {
			this.itemParentId = dis.readByte();
		}
		super.initialize(dis);
	}

	public void initializeControl(DataInputStream dis) throws Exception {
		short cid = dis.readShort();
		Widget control = UI.getControl(cid);
		if (control != null) {
			control.clone(this);
		}
		super.initializeControl(dis);
	}

	public void setDataProvider(DataProvider dp) {
		super.setDataProvider(dp);
	}

	protected void onFocus(Widget oldFocused) {
		super.onFocus(oldFocused);
	}

	public void setSelected(boolean s) {
		super.setSelected(s);
	}

	/**
	 * A non-focusable item never gets selected through focus, so inside a List the action itself
	 * selects it; so does a tab's (an item bound to an InlineWidget, which shows its frame, or
	 * one whose template has a chosen look, while it can be chosen), which stays marked once the
	 * focus leaves it.
	 */
	public boolean processActionEvent() {
		// && binds tighter than ||, so the enabled check applies only to the response-id case.
		if (!isFocusable() || inlineWidget != null || responseSelectId != -1 && isEnabled()) {
			// internalSetSelected casts parent to List, so it is reached only under a List parent.
			if (parent instanceof List) {
				this.internalSetSelected(true);
				if (responseSelectId != -1) {
					setSelected(true);
				}
			}
		}
		// The inherited action always runs, and its result is returned.
		return super.processActionEvent();
	}

	/*
	 * Plain list items are not measured here; only menu items use the
	 * inherited measuring.
	 */
	public void measure(Widget parent) {
		if (!(this instanceof MenuItem || this instanceof Menu)) {
			if (itemParentId != -1) {
				return;
			}
			return;
		}
		super.measure(parent);
	}

	protected void internalSetSelected(boolean s) {
		// Precondition: parent is a List, or the cast throws ClassCastException.
		List lst = (List) parent;
		// True when this item is already the list's internal selection; in that case no script
		// runs.
		boolean again = lst.internalSelected == this;
		if (null != lst.internalSelected) {
			lst.internalSelected.setSelected(false);
		}
		lst.internalSelected = this;
		if (inlineWidget != null) {
			inlineWidget.setCurrent();
		}
		// Example: A is selected and the user acts on B. A is unselected, and B becomes
		// internalSelected. B is not yet selected and s is true, so onSelect is parsed against B
		// and called.
		if (!again && s != isSelected()) {
			if (s && onSelect != null) {
				UI.callActionMethod(UI.parseMethod(onSelect, this));
			} else if (!s && this.onUnselect != null) {
				UI.callActionMethod(UI.parseMethod(onUnselect, this));
			}
		}
	}

	protected void scrollCenterSelected() {
		// Centering reuses the action path, so the item is selected and its action fires.
		processActionEvent();
	}

	public Widget clone(Widget widget) {
		ListItem item;
		// A null argument gives a new ListItem with the same tag; any other argument must be a
		// ListItem.
		if ((item = (ListItem) widget) == null) {
			item = new ListItem(tag);
		}
		super.clone(item);
		item.text = text;
		item.itemParentId = itemParentId;
		return item;
	}

	public void doLayout() {
		super.doLayout();
	}

	public void onChildPacked(Widget child) {
		measureInflate(child);
		markAsPack();
		super.onChildPacked(child);
	}
}
