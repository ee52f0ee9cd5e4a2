package com.ea.engine.ui.widget;

/**
 * A list of radio buttons of which at most one is selected. It reads like a List.
 */
public class RadioGroup extends List {
    private RadioButton selected;

    public RadioGroup() {
        super(RADIO_GROUP_WIDGET_TAG_INDEX);
    }

    public RadioButton getSelectedRadioButton() {
        return selected;
    }

    /**
     * Selects a button of the group and unselects the one selected before.
     */
    public void setSelectedRadioButton(RadioButton button, boolean state) {
        if (selected != null && selected != button) {
            selected.internalSetSelected(false, false);
        }
        selected = state ? button : null;
        if (button != null) {
            button.internalSetSelected(state, false);
        }
    }

    /**
     * A button's value changed: a selected button keeps the group's selection.
     */
    public void processNewRadioButtonValue(RadioButton button) {
        if (button.isSelected()) {
            selected = button;
        }
    }
}
