/*
 * A clickable action widget whose settings are read from a data stream. initialize and
 * initializeControl first copy a registered control into this button when one exists for the read
 * id, so the values read afterwards override that copy. Painting draws the children, then the
 * text. clone copies the key, the neighbour ids and the text on top of the superclass copy.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.UI;
import com.ea.util.BooleanUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Button extends ActionWidget
{
    public static final int KEY_OK = 0;

    public static final int KEY_SOFT_LEFT = 1;

    public static final int KEY_SOFT_RIGHT = 2;

    public static final int KEY_OK_SOFT_LEFT = 3;

    protected byte key = KEY_OK;

    /**
     * Neighbour ids read by initialize, -1 until set.
     */
    protected byte upId = -1;

    protected byte downId = -1;

    protected byte leftId = -1;

    protected byte rightId = -1;

    public Button()
    {
        super(BUTTON_WIDGET_TAG_INDEX);
    }

    public Button(int tag)
    {
        super(tag);
    }

    public Button(String text)
    {
        super(text);
    }

    public void init(DataInputStream dis) throws Exception
    {
        // The four response ids and the checkBox flag follow only when the home flag is true.
        home = dis.readBoolean();
        if (home)
        {
            responseFocusId = dis.readShort();
            responseSelectId = dis.readShort();
            responseDisenabledId = dis.readShort();
            responseFocusSelectId = dis.readShort();
            checkBox = dis.readBoolean();
        }

        super.init(dis);
    }

    public void initialize(DataInputStream dis) throws Exception
    {
        // The button block is read only for this exact tag; widgets built with another tag pass
        // straight to the superclass.
        if (tag == BUTTON_WIDGET_TAG_INDEX)
        {
            Widget widget;
            short controlId = dis.readShort();
            if ((widget = UI.getControl(controlId)) != null)
            {
                widget.clone(this);
            }

            key = dis.readByte();

            // Each optional string is preceded by a presence flag; the order here is focus, lost
            // focus, action, text.
            if (dis.readBoolean())
            {
                setOnFocus(dis.readUTF());
            }

            if (dis.readBoolean())
            {
                setOnLostFocus(dis.readUTF());
            }

            if (dis.readBoolean())
            {
                setOnAction(dis.readUTF());
            }

            if (dis.readBoolean())
            {
                setText(dis.readUTF());
            }

            upId = dis.readByte();
            downId = dis.readByte();
            leftId = dis.readByte();
            rightId = dis.readByte();
        }
        super.initialize(dis);
    }

    public void initializeControl(DataInputStream dis) throws Exception
    {
        if (tag == BUTTON_WIDGET_TAG_INDEX)
        {
            Widget widget;
            short controlId = dis.readShort();
            if ((widget = UI.getControl(controlId)) != null)
            {
                widget.clone(this);
            }

            // This stream lists action before lost focus and focus, the reverse of initialize, and
            // carries no key or neighbour ids.
            if (dis.readBoolean())
            {
                setOnAction(dis.readUTF());
            }

            if (dis.readBoolean())
            {
                setOnLostFocus(dis.readUTF());
            }

            if (dis.readBoolean())
            {
                setOnFocus(dis.readUTF());
            }

            if (dis.readBoolean())
            {
                setText(dis.readUTF());
            }
        }
        super.initializeControl(dis);
    }

    protected void paintChildrenImpl(Graphics g)
    {
        // Text is painted after the children so it appears on top of them.
        super.paintChildrenImpl(g);
        paintText(g);
    }

    public Object getAttribute(String name)
    {
        if (WidgetConstants.WIDGET_ATTRIBUTES[WidgetConstants.SELECTED_ATTRIBUTE_INDEX].equals(name))
        {
            // The selected state is reported as a string through BooleanUtil.
            return BooleanUtil.toString(isSelected());
        }

        return super.getAttribute(name);
    }

    public Widget clone(Widget nullWidget)
    {
        Button buttonClone = (Button) nullWidget;

        if (buttonClone == null)
        {
            buttonClone = new Button(tag);
        }

        super.clone(buttonClone);

        buttonClone.key = key;

        buttonClone.upId = upId;
        buttonClone.downId = downId;
        buttonClone.leftId = leftId;
        buttonClone.rightId = rightId;

        buttonClone.text = text;

        return buttonClone;
    }
}
