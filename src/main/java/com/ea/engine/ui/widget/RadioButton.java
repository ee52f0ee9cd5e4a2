package com.ea.engine.ui.widget;

import com.ea.engine.ui.UI;

import java.io.DataInputStream;

/**
 * This widget is a special button. It can be used to perform operation
 * followed by checkbox. Of course, each button has own value to be looked
 * as input data. The only difference between this and Checkbox is that
 * this widget, RadioButton, can group together and allowed only one option
 * is selected.<br>
 *
 * @see RadioGroup
 * @see Widget
 * @see ActionWidget
 * @see Button
 */
public class RadioButton extends Button {
	protected byte itemParentId = -1;
	protected boolean fcusIsSelect;
	private String value;

	public RadioButton() {
		this(RADIO_BUTTON_WIDGET_TAG_INDEX);
	}

	/**
	 * Constructor
	 */
	public RadioButton(int tag) {
		super(tag);
		// Every radio button acts as a check box from construction on.
		checkBox = true;
	}

	public boolean isItem() {
		return true;
	}

	public byte getItemParentId() {
		return itemParentId;
	}

	public void setItemParentId(byte itemParentId) {
		this.itemParentId = itemParentId;
	}

	protected void onFocus(Widget oldFocused) {
		super.onFocus(oldFocused);
		// With fcusIsSelect set, focus alone selects the button.
		if (fcusIsSelect) {
			this.setSelected(true);
		}
	}

	/**
	 * Set this button's state, selected or unselected, with
	 * notification all of the other buttons in this radiogroup<br>
	 * to change their states if this radiogroup is assigned to this
	 * button.
	 *
	 * @param state        state of button
	 */
	public void setSelected(boolean state) {
		this.internalSetSelected(state, true);
	}

	/**
	 * This method should be used internally.<br>
	 *
	 * @param state        new state
	 * @param notify        notify the radiogroup
	 */
	protected void internalSetSelected(boolean state, boolean notify) {
		// Without notification, or without a group, the state is set directly. With a group, the
		// group is told that this button is selected.
		if (notify) {
			RadioGroup radioGroup = this.getRadioGroup();
			if (radioGroup == null) {
				super.setSelected(state);
				return;
			}

			radioGroup.setSelectedRadioButton(this, true);
		} else {
			super.setSelected(state);
		}
	}

	/**
	 * Get value of this button.
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * Set new value for this button and assign the value to radiogroup if
	 * it is supplied.
	 */
	public void setValue(String value) {
		this.value = value;
		// The group is told of the new value only when the parent is a RadioGroup.
		RadioGroup radioGroup = this.getRadioGroup();
		if (radioGroup != null) {
			radioGroup.processNewRadioButtonValue(this);
		}
	}

	/**
	 * Get radiogroup, which is belonged to this button<br>
	 * or null if not belonged or another widget.
	 */
	public RadioGroup getRadioGroup() {
		if (this.parent instanceof RadioGroup) {
			return (RadioGroup) this.parent;
		}
		return null;
	}

	public void init(DataInputStream dis) throws Exception {
		// The base fields are read first. The focus-selects flag follows only for home entries.
		super.init(dis);
		if (isHome()) {
			fcusIsSelect = dis.readBoolean();
		}
	}

	/**
	 * Reads follow the same layout as a plain ListItem: template id, four optional strings, then
	 * the parent id.
	 */
	public void initialize(DataInputStream dis) throws Exception {
		short cid = dis.readShort();
		Widget control = UI.getControl(cid);
		if (control != null) {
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

	public Widget clone(Widget widget) {
		RadioButton radioButton;
		if ((radioButton = (RadioButton) widget) == null) {
			radioButton = new RadioButton(tag);
		}
		// value, itemParentId and fcusIsSelect are copied on top of the base clone.
		super.clone(radioButton);
		radioButton.value = value;
		radioButton.itemParentId = itemParentId;
		radioButton.fcusIsSelect = fcusIsSelect;
		return radioButton;
	}

	public void measure(Widget parent) {
		if (itemParentId != -1) {
			return;
		}
		super.measure(parent);
	}

	/**
	 * The child's size is folded in and a repack is marked before the parent is told.
	 */
	public void onChildPacked(Widget child) {
		measureInflate(child);
		markAsPack();
		super.onChildPacked(child);
	}
}
