package com.ea.engine.ui.widget;

import com.ea.engine.core.EaConstants;
import com.ea.engine.core.InteractionListener;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.FocusManager;
import com.ea.engine.ui.UI;
import com.ea.util.BooleanUtil;

import javax.microedition.lcdui.Graphics;

/**
 * A widget the user acts on: it can take focus, be selected or disabled, shows a text through
 * its Label child and runs action strings (UI.parseMethod syntax) on focus, focus loss and
 * action. It reads nothing of its own from a screen file.
 */
public class ActionWidget extends Widget {

    /** Set when the control template carries the response ids below. */
    protected boolean home;
    /** A check box flips its selection on each action. */
    protected boolean checkBox;
    protected boolean focusable = true;

    protected short responseFocusId = -1, responseSelectId = -1, responseDisenabledId = -1,
            responseFocusSelectId = -1;

    protected String text;
    protected String onSelect, onUnselect;

    private String onFocus, onLostFocus, onAction;

    private boolean selected;
    private boolean enabled = true;
    private boolean focused;

    /** A game scene painted inside this widget and given its input. */
    private InteractionListener interactionListener;
    /** The record bound to this widget by its name, if any. */
    private DataProvider record;
    private int interactionId;

    public ActionWidget() {
        this(ACTION_WIDGET_TAG_INDEX);
    }

    public ActionWidget(int tag) {
        super(tag);
    }

    public ActionWidget(String text) {
        this(ACTION_WIDGET_TAG_INDEX);
        setText(text);
    }

    public void setOnFocus(String onFocus) {
        this.onFocus = onFocus;
    }

    public void setOnLostFocus(String onLostFocus) {
        this.onLostFocus = onLostFocus;
    }

    public void setOnAction(String onAction) {
        this.onAction = onAction;
    }

    /**
     * The first Label below this widget, which shows the text.
     */
    public Label getLabel() {
        return findLabel(this);
    }

    private static Label findLabel(Widget w) {
        for (Widget c = w.getChild(); c != null; c = c.next) {
            if (c instanceof Label) {
                return (Label) c;
            }
            Label l = findLabel(c);
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    public void setText(String text) {
        this.text = text;
        Label label = getLabel();
        if (label != null) {
            label.setText(text);
        }
        invalidate();
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            invalidateAppearance();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidateAppearance();
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setFocusAndEnabled(boolean b) {
        setFocusable(b);
        setEnabled(b);
    }

    public boolean isHome() {
        return home;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setInteractionListener(int id, InteractionListener listener) {
        interactionId = id;
        interactionListener = listener;
    }

    public void requestFocus() {
        FocusManager manager = getFocusManager();
        if (manager != null) {
            manager.requestFocus(this);
        }
    }

    /**
     * Called by the focus manager with FocusManager.FOCUS_GAINED or FOCUS_LOST.
     */
    public boolean processFocusEvent(byte subType) {
        boolean lose = subType == FocusManager.FOCUS_LOST;
        focused = !lose;
        propagateFocusEvent(this, lose);
        String action = lose ? onLostFocus : onFocus;
        if (action != null) {
            UI.callActionMethod(UI.parseMethod(action, this));
        }
        invalidateAppearance();
        return true;
    }

    /**
     * Runs the action. A choice made in a menu's popup (a MenuPopup of a screen file too) closes
     * it once its action ran; a widget without an action only selects in place.
     */
    public boolean processActionEvent() {
        if (!enabled) {
            return false;
        }
        // taken first: the action may move or remove this widget
        Widget popup = getParentInstance(MENU_POPUP_WIDGET_TAG_INDEX);
        boolean taken = processActionString(onAction, checkBox);
        if (onAction != null) {
            hideChoicePopup(popup);
        }
        return taken;
    }

    /** A shortcut key makes the choice as well. */
    public boolean processShortcutKeyEvent(int keyCode) {
        Widget popup = getParentInstance(MENU_POPUP_WIDGET_TAG_INDEX);
        boolean taken = super.processShortcutKeyEvent(keyCode);
        hideChoicePopup(popup);
        return taken;
    }

    /** Closes the menu's popup a choice was made in; a Menu that opens items is no choice. */
    private void hideChoicePopup(Widget popup) {
        if (popup instanceof Menu.MenuPopup && !(this instanceof Menu && ((Menu) this).hasItems())) {
            ((Menu.MenuPopup) popup).hide();
        }
    }

    /**
     * Runs an action string with this widget as host.
     *
     * @param select flip the selection first (check boxes)
     * @return whether the action was taken
     */
    public boolean processActionString(String action, boolean select) {
        if (select) {
            setSelected(!isSelected());
        }
        if (action == null) {
            return select;
        }
        return UI.callActionMethod(UI.parseMethod(action, this));
    }

    public boolean processKeyEvent(byte type, int keyCode) {
        if (interactionListener != null) {
            return interactionListener.onKeyEvent(interactionId, type, keyCode);
        }
        return super.processKeyEvent(type, keyCode);
    }

    public boolean processPointerEvent(byte type, int x, int y) {
        if (interactionListener != null && interactionListener.onPointerEvent(interactionId, type, x, y)) {
            return true;
        }
        return super.processPointerEvent(type, x, y);
    }

    protected void paintChildrenImpl(Graphics g) {
        if (interactionListener != null) {
            interactionListener.paint(interactionId, g, getDisplayX(), getDisplayY());
        }
        // A home control names the controls that show its states; the one of the present state
        // is painted under the children.
        int look = !enabled ? responseDisenabledId : focused && selected && responseFocusSelectId != -1
                ? responseFocusSelectId : focused ? responseFocusId : selected ? responseSelectId : -1;
        Widget w = look == -1 ? null : UI.getControl(look);
        if (w != null) {
            w.setBounds(0, 0, width, height);
            w.paint(g);
        }
        super.paintChildrenImpl(g);
    }

    /** Without a Label child (no control template) the text is drawn here. */
    protected void paintText(Graphics g) {
        if (text != null && getLabel() == null) {
            g.setFont(EaConstants.DEFAULT_FONT);
            g.setColor(0xFFFFFF);
            g.drawString(shownText(), 2, (height - EaConstants.DEFAULT_FONT.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The text as the widget shows it. */
    protected String shownText() {
        return text;
    }

    public Object getAttribute(String key) {
        if (WIDGET_ATTRIBUTES[TEXT_ATTRIBUTE_INDEX].equals(key)) {
            return getText();
        }
        if (WIDGET_ATTRIBUTES[SELECTED_ATTRIBUTE_INDEX].equals(key)) {
            return BooleanUtil.toBoolean(isSelected());
        }
        if (WIDGET_ATTRIBUTES[FOCUSED_ATTRIBUTE_INDEX].equals(key)) {
            return BooleanUtil.toBoolean(focused);
        }
        if (record != null && WIDGET_ATTRIBUTES[DATAPROVIDER_ATTRIBUTE_INDEX].equals(key)) {
            return record;
        }
        return super.getAttribute(key);
    }

    /**
     * A bound String or number (Integer, Long, Short) becomes the text. A bound record makes the widget stand for it:
     * it is the widget's "datapd" and its children show its values.
     */
    public boolean setAttribute(String key, Object value) {
        if (value instanceof DataProvider) {
            record = (DataProvider) value;
            for (Widget w = getChild(); w != null; w = w.next) {
                record.bind(w, true);
                // a value the record lacks clears the child (an empty slot shows no name), instead
                // of leaving it with the screen record's value of that name (the role's name)
                w.processModelUpdateEvent(null);
            }
            return true;
        }
        if (value instanceof String) {
            setText((String) value);
            return true;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            setText(value.toString());
            return true;
        }
        return super.setAttribute(key, value);
    }

    public Widget clone(Widget widget) {
        ActionWidget w = (ActionWidget) widget;
        if (w == null) {
            w = new ActionWidget(tag);
        }
        super.clone(w);
        w.home = home;
        w.checkBox = checkBox;
        w.focusable = focusable;
        w.responseFocusId = responseFocusId;
        w.responseSelectId = responseSelectId;
        w.responseDisenabledId = responseDisenabledId;
        w.responseFocusSelectId = responseFocusSelectId;
        w.text = text;
        w.onSelect = onSelect;
        w.onUnselect = onUnselect;
        w.onFocus = onFocus;
        w.onLostFocus = onLostFocus;
        w.onAction = onAction;
        w.enabled = enabled;
        return w;
    }
}
