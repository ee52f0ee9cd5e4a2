package com.ea.engine.ui.widget;

import com.ea.engine.core.EaMIDlet;
import com.ea.engine.ui.UI;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * A text input. It reads like a Text with its own tag (no template id). Acting on it opens a
 * system text box; a confirmed text replaces the field's text and runs the change action. A
 * password field (MARK_PASSWORD in the flags byte) shows its text masked, in the box too; a number
 * field (MARK_NUMBER) takes digits, and its maximal size is its largest value.
 */
public class TextField extends Text implements CommandListener {
    /** Flag of a password field. */
    public static final byte MARK_PASSWORD = 0x02;
    /** Flag of a number field. */
    public static final byte MARK_NUMBER = 0x04;

    /** Text box capacity when no maximal size is set. */
    private static final int DEFAULT_MAX_SIZE = 128;

    private int maxSize = -1;
    private String onChange;
    private String title;

    private TextBox box;
    private Command ok, cancel;

    public TextField() {
        super(TEXT_FIELD_WIDGET_TAG_INDEX);
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * @param maxSize the longest text kept, or the largest value of a number field; -1 for no limit
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setOnChange(String onChange) {
        this.onChange = onChange;
    }

    /**
     * The title of the text box.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        if (maxSize >= 0 && (flags & MARK_NUMBER) != 0 && isNumber(text)) {
            // maxSize is its largest value (a stack, the gold held, the last page)
            if (text.length() > 0 && Long.parseLong(text) > maxSize) {
                text = String.valueOf(maxSize);
            }
        } else if (text != null && maxSize >= 0 && text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }
        super.setText(text);
    }

    public boolean processActionEvent() {
        if (!isEnabled()) {
            return false;
        }
        boolean number = maxSize >= 0 && (flags & MARK_NUMBER) != 0;
        int size = number ? String.valueOf(maxSize).length() : maxSize > 0 ? maxSize : DEFAULT_MAX_SIZE;
        String t = getText();
        if (t != null && t.length() > size) {
            t = t.substring(0, size);
        }
        box = new TextBox(title == null ? "" : title, t, size, (flags & MARK_PASSWORD) != 0
                ? javax.microedition.lcdui.TextField.PASSWORD : number ? javax.microedition.lcdui.TextField.NUMERIC
                : javax.microedition.lcdui.TextField.ANY);
        ok = new Command(UI.getMessage("OK"), Command.OK, 1);
        cancel = new Command(UI.getMessage("CANCEL"), Command.CANCEL, 2);
        box.addCommand(ok);
        box.addCommand(cancel);
        box.setCommandListener(this);
        EaMIDlet.getInstance().getDisplay().setCurrent(box);
        return true;
    }

    public void commandAction(Command c, Displayable d) {
        EaMIDlet.getInstance().getDisplay().setCurrent(EaMIDlet.getCanvas());
        if (c == ok) {
            setText(box.getString());
            if (onChange != null) {
                UI.callActionMethod(UI.parseMethod(onChange, this));
            }
        }
        box = null;
    }

    /** Digits only, or empty: the text of a number field. */
    private static boolean isNumber(String s) {
        if (s == null || s.length() > 18) {
            return false;
        }
        for (int i = s.length(); --i >= 0;) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    protected String shownText() {
        if ((flags & MARK_PASSWORD) == 0) {
            return text;
        }
        StringBuffer masked = new StringBuffer();
        for (int i = text.length(); --i >= 0;) {
            masked.append('*');
        }
        return masked.toString();
    }

    public Widget clone(Widget widget) {
        TextField field;
        if ((field = (TextField) widget) == null) {
            field = new TextField();
        }
        super.clone(field);
        field.maxSize = maxSize;
        field.onChange = onChange;
        field.title = title;
        field.flags = flags;
        return field;
    }
}
