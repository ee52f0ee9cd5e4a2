/*
 * Draws a widget with no children, either as a line or as a rectangle, and the tag decides which.
 * initialize and initializeControl read the shape's fields from the stream in a layout set by the
 * tag. They then pass the rest of the stream to the superclass, so the field order must match the
 * data. paintChildrenImpl draws in widget-local coordinates spanning width by height, and clone
 * copies every field onto another Shape.
 */
package com.ea.engine.ui.widget;

import com.ea.util.graphics.GraphicsUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Shape extends Widget {

    public static final byte LINE_STYLE_LEFT_SLASH = 0;
    public static final byte LINE_STYLE_RIGHT_SLASH = 1;
    public static final byte LINE_STYLE_LEFT_VERTICAL = 2;
    public static final byte LINE_STYLE_MID_VERTICAL = 3;
    public static final byte LINE_STYLE_RIGHT_VERTICAL = 4;
    public static final byte LINE_STYLE_TOP_HORIZONTAL = 5;
    public static final byte LINE_STYLE_MID_HORIZONTAL = 6;
    public static final byte LINE_STYLE_BOTTOM_HORIZONTAL = 7;
    /**
     * Holds one of the eight LINE_STYLE values above, and only line-tagged shapes use it. Any
     * other value draws nothing.
     */
    protected byte lineStyle = LINE_STYLE_LEFT_SLASH;
    protected short lineSize = 1;
    /**
     * Defaults to all bits set, which is -1, and the line branch of paintChildrenImpl skips
     * drawing for -1.
     */
    protected int lineColor = 0xFFFFFFFF;
    protected int fillColor = 0xFFFFFFFF;
    /**
     * Fill opacity, from 0 to 255. Only 255 takes the plain fill path.
     */
    protected short alpha = 255;
    protected boolean needRim = false;
    protected boolean needFill = false;
    protected short horizontalRadius = 0;
    protected short verticalRadius = 0;

    public Shape(int tag) {
        super(tag);
    }

    @Override
    public void initialize(DataInputStream dis)
            throws Exception {
        // 13: line shape, 14: rectangle shape
        if (tag == LINE_WIDGET_TAG_INDEX) {
            lineStyle = dis.readByte();
            lineSize = dis.readShort();
            lineColor = dis.readInt();
        } else if (tag == RECT_WIDGET_TAG_INDEX) {
            // Rectangle layout: a rim flag, with thickness and colour only if it is set, then a
            // fill flag, with alpha and colour only if it is set, then both radii. A false flag
            // leaves its fields at their earlier values.
            needRim = dis.readBoolean();
            if (needRim) {
                lineSize = dis.readShort();
                lineColor = dis.readInt();
            }
            needFill = dis.readBoolean();
            if (needFill) {
                alpha = (short) dis.readUnsignedByte();
                fillColor = dis.readInt();
            }
            horizontalRadius = dis.readShort();
            verticalRadius = dis.readShort();
        }
        // Superclass data follows the shape fields in the stream, so it has to be read last.
        super.initialize(dis);
    }

    @Override
    public void initializeControl(DataInputStream dis)
            throws Exception {
        if (tag == LINE_WIDGET_TAG_INDEX) {
            lineStyle = dis.readByte();
            lineSize = dis.readShort();
            lineColor = dis.readInt();
        } else if (tag == RECT_WIDGET_TAG_INDEX) {
            needRim = dis.readBoolean();
            if (needRim) {
                lineSize = dis.readShort();
                lineColor = dis.readInt();
            }
            needFill = dis.readBoolean();
            if (needFill) {
                alpha = (short) dis.readUnsignedByte();
                fillColor = dis.readInt();
            }
            horizontalRadius = dis.readShort();
            verticalRadius = dis.readShort();
        }
        super.initializeControl(dis);
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
    }

    @Override
    public Widget add(Widget ui) {
        // Children are refused: nothing is stored and null is returned.
        return null;
    }

    @Override
    public void paintChildrenImpl(Graphics g) {
        switch (tag) {
            case LINE_WIDGET_TAG_INDEX:
                // Nothing is drawn when the thickness is zero or negative, or when the colour is
                // -1.
                if (lineSize > 0 && lineColor != -1) {
                    g.setColor(lineColor);
                    switch (lineStyle) {
                        case LINE_STYLE_LEFT_SLASH:
                            // Draws lineSize one-pixel diagonals, each shifted right by one. With
                            // width 10, height 5 and lineSize 3 they run (0,0)-(7,5), (1,0)-(8,5)
                            // and (2,0)-(9,5).
                            for (int i = 0; i < lineSize; i++) {
                                g.drawLine(i, 0, width - (lineSize - i), height);
                            }
                            break;
                        case LINE_STYLE_RIGHT_SLASH:
                            for (int i = 0; i < lineSize; i++) {
                                // Mirror of the left slash. With width 10 and lineSize 3 the lines
                                // start at x 3, 2, 1 on the bottom edge and end at x 10, 9, 8 on
                                // the top edge.
                                g.drawLine(lineSize - i, height, width - i, 0);
                            }
                            break;
                        case LINE_STYLE_LEFT_VERTICAL:
                            g.fillRect(0, 0, lineSize, height);
                            break;
                        case LINE_STYLE_MID_VERTICAL:
                            // Centres the bar on the middle column. With width 10 and lineSize 3
                            // the left edge is 5 - 1 = 4, so columns 4 to 6 are filled.
                            g.fillRect((width >> 1) - lineSize / 2, 0,
                                    lineSize, height);
                            break;
                        case LINE_STYLE_RIGHT_VERTICAL:
                            g.fillRect(width - lineSize, 0, lineSize, height);
                            break;
                        case LINE_STYLE_TOP_HORIZONTAL:
                            g.fillRect(0, 0, width, lineSize);
                            break;
                        case LINE_STYLE_MID_HORIZONTAL:
                            g.fillRect(0, (height >> 1) - lineSize / 2, width,
                                    lineSize);
                            break;
                        case LINE_STYLE_BOTTOM_HORIZONTAL:
                            g.fillRect(0, height - lineSize, width,
                                    lineSize);
                            break;
                    }
                }
                break;
            case RECT_WIDGET_TAG_INDEX:
                if (needFill) {
                    // An opaque fill uses the radii. The translucent call passes none, so that
                    // fill is square.
                    if (alpha == 255) {
                        g.setColor(fillColor);
                        if (horizontalRadius == 0 && verticalRadius == 0) {
                            g.fillRect(0, 0, width, height);
                        } else {
                            g.fillRoundRect(0, 0, width, height, horizontalRadius, verticalRadius);
                        }
                    } else {
                        // Shifts alpha into the top byte and ORs in fillColor, so any high bits in
                        // fillColor also land in that byte.
                        GraphicsUtil.drawTransRect(g, ((int) alpha) << 24 | fillColor, 0, 0, width, height);
                    }
                }
                // The rim is drawn after the fill, so it stays on top.
                if (needRim && lineSize > 0) {
                    g.setColor(lineColor);
                    if (horizontalRadius == 0 && verticalRadius == 0) {
                        for (int i = 0; i < lineSize; i++) {
                            // Each pass draws a one-pixel outline inset by i on every side, and
                            // drawRect spans width+1 pixels, hence the -1. With width 10 and
                            // lineSize 2 the passes cover columns 0-9 and 1-8.
                            g.drawRect(i, i, width - (i << 1) - 1, height - (i << 1) - 1);
                        }
                    } else {
                        for (int i = 0; i < lineSize; i++) {
                            g.drawRoundRect(i, i, width - (i << 1) - 1,
                                    height - (i << 1) - 1, horizontalRadius, verticalRadius);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public Widget clone(Widget clonedWidget) {
        // Uses the given Shape, or a new one with the same tag when it is null. Superclass state
        // is copied first, then the shape fields.
        Shape cloneControl = (Shape) clonedWidget;
        if (cloneControl == null) {
            cloneControl = new Shape(tag);
        }
        super.clone(cloneControl);
        cloneControl.lineStyle = lineStyle;
        cloneControl.lineSize = lineSize;
        cloneControl.lineColor = lineColor;
        cloneControl.alpha = alpha;
        cloneControl.fillColor = fillColor;
        cloneControl.needRim = needRim;
        cloneControl.needFill = needFill;
        cloneControl.horizontalRadius = horizontalRadius;
        cloneControl.verticalRadius = verticalRadius;
        return cloneControl;
    }
}
