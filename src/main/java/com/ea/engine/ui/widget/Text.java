/*
 * Shows a string whose starting state can be copied from another control named in the stream. init
 * reads an optional focus id. initialize copies from the referenced control and then reads
 * optional text, and painting draws the base before the text.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.UI;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Text extends ActionWidget {

    public Text() {
        super(TEXT_WIDGET_TAG_INDEX);
    }

    public Text(int tag) {
        super(tag);
    }

    @Override
    public void init(DataInputStream dis)
            throws Exception {
        home = dis.readBoolean();
        if (home) {
            responseFocusId = dis.readShort();
        }
        super.init(dis);
    }

    @Override
    public void initialize(DataInputStream dis)
            throws Exception {
        short ctrlId;
        Widget cloneControl;
        if (tag == TEXT_WIDGET_TAG_INDEX) {
            // Only text-tagged widgets read a source id here. A control found by UI copies its
            // state onto this one before the text is read, so text from the stream replaces the
            // copied text.
            if ((cloneControl = UI.getControl(ctrlId = dis.readShort())) != null) {
                cloneControl.clone(this);
            }
        }
        boolean hasText;
        if (hasText = dis.readBoolean()) {
            this.setText(dis.readUTF());
        }
        super.initialize(dis);
    }

    @Override
    public void initializeControl(DataInputStream dis)
            throws Exception {
        short ctrlId;
        Widget cloneControl;
        // Here the source id is read whatever the tag.
        if ((cloneControl = UI.getControl(ctrlId = dis.readShort())) != null) {
            cloneControl.clone(this);
        }
        super.initializeControl(dis);
    }

    protected void paintChildrenImpl(Graphics g) {
        super.paintChildrenImpl(g);
        // Text is painted after the base, so it shows on top.
        paintText(g);
    }

    @Override
    public Widget clone(Widget clonedWidget) {
        Text cloneControl = (Text) clonedWidget;
        if (cloneControl == null) {
            cloneControl = new Text(tag);
        }
        super.clone(cloneControl);
        cloneControl.text = text;
        return cloneControl;
    }
}
