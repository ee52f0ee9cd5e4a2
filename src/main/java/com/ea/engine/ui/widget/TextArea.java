/*
 * Lays out a markup string as child widgets flowed left to right, wrapping at a width limit,
 * inside one inner container. setText and setStyled mark the area dirty, and measure then calls
 * reflow, which clears the container and either wraps the raw text or parses it as XML. While
 * parsing, an anonymous handler turns tags into styled Text runs, Buttons, Chips and Animations.
 * Each element is placed using the shared cursor and line fields; add then advances the cursor and
 * grows the line height. pack sizes the container to its children and either grows the area or
 * aligns the container inside it, and painting skips children outside the clip.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.UI;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.xml.LightXmlParser;
import com.ea.util.xml.LightXmlParserHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * html-like text area.
 * <p>
 * multi text & control both enable.
 * <p>
 * html-like tags:
 * <ul>
 * <li><b>line break</b> «br/»</li>
 * <li><b>bold font</b> «b»</li>
 * <li><b>italic font</b> «i»</li>
 * <li><b>underlined font</b> «u»</li>
 * <li><b>image</b> «img/», eg. &lt;img src="event.icon"/></li>
 * <li><b>link</b> «a href="event" ct="control" ...», use button as
 * default, eg. &lt;a href="confirm"&gt;confirm&lt;/a&gt;</li>
 * <li><b>animation</b> «anmt», eg. &lt;anmt src="event.anmt"/></li>
 * <li><b>text control</b> «sp ct="control"»</li>
 * </ul>
 * 
 */
public class TextArea extends Label {

    /**
     * When false, reflow lays out the whole text as one plain run and never parses tags.
     */
    private boolean styled = true;
    /**
     * Set by setText and setStyled; measure(Widget) reflows only while this is true, and reflow
     * clears it.
     */
    private boolean dirty;
    /**
     * Read from the stream and copied by clone; when true, reflow brackets the content with
     * ActionWidget markers.
     */
    private boolean actionEnabled = false;
    protected Widget container;//容纳所有页面元素的容器
    private boolean halfWordEnable = true;//是否半字符显示

    /**
     * Taken from getWidth() in measure(Widget) or given to measure(int); a zero or negative value
     * makes reflow leave the container empty.
     */
    private int availableWidth; // 可用于排版的宽度

    /**
     * Updated by add to the line width reached so far, so the next element starts where the last
     * one ended.
     */
    private int cursorX; // 当前元素X位置
    private int cursorY; // 当前行Y位置

    /**
     * Each element adds its width before it is positioned; newLine resets this, cursorX and
     * lineHeight to zero.
     */
    private int lineWidth; // 流式文本分行时当前行宽度
    private int lineHeight;// 流式文本分行时当前行高度

    public TextArea() {
        this(TEXT_AREA_WIDGET_TAG_INDEX);
    }

    /**
     * init one text area with the given tag.
     */
    public TextArea(int tag) {
        // The container is attached through super.add, which skips this class's add override, so
        // it becomes the single direct child and no cursor state changes.
        super(tag);
        container = new Widget();
        super.add(container);
    }

    public void init(DataInputStream dis) throws Exception {
        super.init(dis);
    }

    public void initialize(DataInputStream dis) throws Exception {
        // The action flag comes before the fields read by the superclass, so the stream must store
        // it first.
        actionEnabled = dis.readBoolean();
        super.initialize(dis);
    }

    public void initializeControl(DataInputStream dis) throws Exception {
        // Same stream order as initialize: the flag comes first, then the inherited control data.
        actionEnabled = dis.readBoolean();
        super.initializeControl(dis);
    }

    public synchronized void setText(String text) {
        super.setText(text);
        // Clearing packed as well as setting dirty makes the next measure rebuild the layout and
        // pack again.
        dirty = true;
        packed = false;
    }

    public boolean isStyled() {
        return styled;
    }

    public void setStyled(boolean styled) {
        this.styled = styled;
        dirty = true;
    }

    public void setHalfWordEnable(boolean flag) {
        halfWordEnable = flag;
    }

    public void paintChildrenImpl(Graphics g) {
        // Children are positioned relative to the container, so the clip is read after translating
        // to compare it in the same coordinates.
        g.translate(container.x, container.y);
        final int clipY, clipBottom;
        clipY = g.getClipY();
        clipBottom = clipY + g.getClipHeight();
        Widget child = container.getChild();
        Widget current;
        while (child != null) {
            current = child;
            child = child.next;
            if (halfWordEnable) {// 半字符，文字选择只要有出界就显示
                // A child is drawn if any part of it overlaps the clip band, so lines cut at the
                // edge still show partly.
                if ((current.getY() + current.getHeight() >= clipY)
                        && (current.getY() < clipBottom)) {
                    current.paintImpl(g);
                }
            } else {
            	// 全字符，只显示整个文字矩形在出界内的文字
                if ((current.getY() >= clipY)
                        && (current.getY() + current.getHeight() <= clipBottom)) {
                    current.paintImpl(g);
                }
            }
        }
        // Undoes the translate so later painting by the caller is not shifted.
        g.translate(-container.x, -container.y);
    }
    
    /**
     * Overridden as a no-op, so focus changes of embedded buttons do not run the inherited
     * propagation.
     */
    protected void propagateFocusEvent(Widget focus, boolean gain) {
        // do nothing.
    }

    public synchronized void doLayout() {
        // When the content is shorter than the area, fontAlig places the container, e.g. centered;
        // otherwise it is pinned to the top-left corner.
        if (container.height < height) {
            container.setPosition(fontAlig.alignX(width, container.width),
                    fontAlig.alignY(height, container.height));
        } else {
            container.setPosition(0, 0);
        }
        markAsValidate();
    }

    public synchronized void measure(final Widget parent) {
        if (dirty) {
            // The superclass measure runs first so getWidth() returns the width that wrapping
            // should use.
            super.measure(parent);
            availableWidth = getWidth();
            reflow();
        }
    }

    public synchronized void measure(int widthConstraint) {
        // Unlike measure(Widget), this always reflows, whether or not the text is dirty.
        availableWidth = widthConstraint;
        reflow();
    }

    private void reflow() {
        // re layout.
        dirty = false;

        cursorX = 0;
        cursorY = 0;
        lineWidth = 0;
        lineHeight = 0;

        // Every previous child is dropped, so each reflow rebuilds the layout from the current
        // text.
        container.removeAll();

        if ((text == null) || (text.length() == 0) || (availableWidth <= 0)) {
            return;
        }

        // plain text mode.
        if (!styled) {
            layoutText(text, 0, null);
            pack();
            return;
        }

        // parse and layout text.
        StringBuffer buf = new StringBuffer("<t>");
        buf.append(text);
        buf.append("</t>");
        String converted = buf.toString();
        try {
            ByteArrayInputStream is = Widget
                    .createStream(converted.getBytes("UTF-8"));
            LightXmlParser.parse(is, "UTF-8", new LightXmlParserHandler() {

                // style state.
                private short boldDepth = 0; // bold state
                // Depth counters rather than flags, so nested tags such as b inside b stay bold
                // until both have closed.
                private short italicDepth = 0; // italic state
                private short underlineDepth = 0;// underline state
                // Shadows the outer text field; holds only the latest characters callback until
                // flushText or a closing a tag uses it.
                private String text = null; // current text
                private String href = null;
                private String controlName = null;

                public final void startDocument() {
                    // A leading ActionWidget is added before any content when actions are enabled.
                    if (isActionEnabled(TextArea.this)) {
                        add(new ActionWidget());
                    }
                }

                public final void startElement(String name,
                                               Hashtable properties) {
                    // text node.
                    flushText();

                    // parse tag.
                    if ("b".equals(name)) {
                        // bold tag.
                        boldDepth++;
                    } else if ("i".equals(name)) {
                        // italic tag.
                        italicDepth++;
                    } else if ("u".equals(name)) {
                        // underline tag.
                        underlineDepth++;
                    } else if ("a".equals(name)) {
                        // link tag.
                        Object property = properties.get("href");
                        if (property != null) {
                            href = (String) property;
                        }

                        property = properties.get("ct");
                        if (property != null) {
                            controlName = (String) property;
                        }
                    } else if ("img".equals(name)) {
                        // img tag.
                        final Object property = properties.get("src");
                        if (property != null) {
                            Chip chip;
                            chip = new Chip();
                            chip.setSource((String) property);
                            // The chip's pack result supplies its size: index 2 is width and index
                            // 3 is height.
                            int[] extend = chip.pack();
                            chip.setSize(extend[2], extend[3]);

                            // add chip directly.
                            addLineWidth(TextArea.this, chip.getWidth());
                            // If the image overflows the line, the line is broken and its width is
                            // counted again on the fresh line before positioning.
                            if (getLineWidth(TextArea.this) > getAvailableWidth(TextArea.this)) {
                                breakLine(TextArea.this);
                                addLineWidth(TextArea.this, chip.getWidth());
                            }
                            // The chip takes cursorX from before add; add then moves cursorX to
                            // the new line width.
                            chip.setPosition(getCursorX(TextArea.this), getCursorY(TextArea.this));
                            add(chip);
                        }
                    } else if ("anmt".equals(name)) {
                        // anmt tag.
                        final Object property = properties.get("src");
                        if (property != null) {
                            Animation anmt;
                            anmt = new Animation().setSource((String) property);
                            int[] extend = anmt.pack();
                            anmt.setSize(extend[2], extend[3]);

                            // add anmt directly.
                            addLineWidth(TextArea.this, anmt.getWidth());
                            // Same overflow handling as for images: break the line, then count the
                            // animation's width on the new line.
                            if (getLineWidth(TextArea.this) > getAvailableWidth(TextArea.this)) {
                                breakLine(TextArea.this);
                                addLineWidth(TextArea.this, anmt.getWidth());
                            }
                            anmt.setPosition(getCursorX(TextArea.this), getCursorY(TextArea.this));
                            add(anmt);
                        }
                    } else if ("sp".equals(name)) {
                        final Object property = properties.get("ct");
                        if (property != null) {
                            controlName = (String) property;
                        }
                    }
                }

                public final void characters(String text, boolean repeat) {
                    // Each call replaces the stored text rather than appending to it.
                    this.text = text;
                }

                // A closing a tag does not flush; the pending text becomes the button caption
                // instead of a Text run.
                public final void endElement(String name) {
                    // link tag.
                    if ("a".equals(name)) {
                        Button but = null;
                        if (controlName != null) {
                            // A named control is used as a template and cloned, so the registered
                            // control itself is never placed in the layout.
                            but = (Button) UI.getControl(controlName);
                            if (but != null) {
                                but = (Button) but.clone(null);
                            }
                        }
                        if (but == null) {
                            but = new Button();
                            but.add(getStyledLabel(TextArea.this));
                        }
                        but.setText(text);
                        if (href != null) {
                            but.setOnAction(href);
                            // href is cleared once used, so a later link without href does not
                            // reuse it.
                            href = null;
                        }
                        int[] extend = but.pack();
                        but.setSize(extend[2], extend[3]);

                        // add child button directly.
                        addLineWidth(TextArea.this, but.getWidth());
                        if (getLineWidth(TextArea.this) > getAvailableWidth(TextArea.this)) {
                            breakLine(TextArea.this);
                            addLineWidth(TextArea.this, but.getWidth());
                        }
                        but.setPosition(getCursorX(TextArea.this), getCursorY(TextArea.this));
                        add(but);
                        // Resetting text and controlName stops the caption being laid out again
                        // and the control name carrying over to later runs.
                        text = null;
                        controlName = null;
                        return;
                    }

                    // text node.
                    flushText();

                    // parse tag.
                    if ("br".equals(name)) {
                        // br tag.
                        breakLine(TextArea.this);
                    } else if ("b".equals(name)) {
                        // bold tag.
                        boldDepth--;
                    } else if ("i".equals(name)) {
                        // italic tag.
                        italicDepth--;
                    } else if ("u".equals(name)) {
                        // underline tag.
                        underlineDepth--;
                    } else if ("sp".equals(name)) {
                        // Ends the control override set by the opening sp tag, so later text uses
                        // the default Text widget.
                        controlName = null;
                    }
                }

                public final void endDocument() {
                    if (isActionEnabled(TextArea.this)) {
                        // The closing marker goes to the start of a new line, at zero size, just
                        // below the last content.
                        breakLine(TextArea.this);
                        ActionWidget end = new ActionWidget();
                        end.setBounds(getCursorX(TextArea.this), getCursorY(TextArea.this), 0, 0);
                        add(end);
                    }
                }

                private void flushText() {
                    if (text == null) {
                        return;
                    }
                    // The MIDP style constants are bit flags and plain is zero, so bold, italic
                    // and underline combine by OR; e.g. inside b and u the style is bold OR
                    // underlined.
                    int fontStyle = 0;
                    if (boldDepth != 0) {
                    	fontStyle = Font.STYLE_BOLD;
                    }
                    if (italicDepth != 0) {
                    	fontStyle |= Font.STYLE_ITALIC;
                    }
                    if (underlineDepth != 0) {
                    	fontStyle |= Font.STYLE_UNDERLINED;
                    }
                    layoutTextOf(TextArea.this, text, fontStyle, controlName);
                    text = null;
                }
            });
        } catch (Exception e) {
            // A parse failure is logged, and the code below still packs whatever was laid out
            // before the failure.
            Log.error("reflow.parse", e);
        }

        // reset extend.
        pack();
    }

    // move cursor to the start of the next line.
    private void newLine() {
        cursorX = 0;
        // Advances by the tallest element of the finished line, so mixed text and images never
        // overlap vertically.
        cursorY += lineHeight;
        lineWidth = 0;
        lineHeight = 0;
    }

    private void layoutText(String text, int fontStyle, String controlName) {
        // Produces one Text widget per line segment, continuing on the current line from
        // lineWidth.
        final char[] chars = text.toCharArray();
        final int length = chars.length;
        int start = 0, end = 0;
        String cName = controlName;
        while (end != length) {
            Text txt = null;
            if (cName != null) {
                // A named Text control is cloned as the template; when there is none, a plain Text
                // with a styled label is built.
                txt = (Text) UI.getControl(cName);
                if (txt != null) {
                    txt = (Text) txt.clone(null);
                }
            }
            if (txt == null) {
                txt = new Text();
                txt.add(createStyledLabel());
            }
            txt.setFocusable(false);
            Text label = txt;

            // A zero style keeps the label's own font style.
            if (fontStyle != 0 && label.getLabel() != null) {
                label.getLabel().setFontStyle(fontStyle);
            }

            // Records whether the segment starts on an empty line, needed for the single-character
            // overflow case below.
            final boolean lineEmpty = lineWidth == 0;
            // fill the current line until it overflows.
            for (; end < length; end++) {
                // Widths are added one character at a time. E.g. width 30 and 8-pixel chars in
                // "abcdef": lineWidth reaches 32 at index 3, so "abc" is placed, a new line
                // starts, and "def" follows at width 24.
                lineWidth += label.getLabel().getFont().charsWidth(chars, end, 1);
                if (lineWidth > availableWidth) {
                    if (lineEmpty && end == start) {
                        // A single character wider than an empty line is kept in this segment, so
                        // the loop always makes progress; e.g. width 10 with a 12-pixel glyph.
                        end++;
                    }
                    break;
                }
            }

            // The overflowing character is left out of this segment and starts the next one, on
            // the new line, unless it alone overflows an empty line.
            label.setText(new String(chars, start, (end - start)));

            final int[] extend = label.pack();
            // Segments are placed at the cursor using the label's packed size, index 2 width and
            // index 3 height.
            label.setBounds(cursorX, cursorY, extend[2], extend[3]);
            add(label);

            // lineWidth still includes the overflowing character, so this test detects the
            // overflow and starts a new line; the character is measured again in the next segment.
            if (lineWidth > availableWidth) {
                newLine();
            }
            start = end;
        }
    }

    private Label createStyledLabel() {
        final Label label = new Label();
        // Copies the area's shadow, font, colors and alignment so each run looks like the area's
        // own text.
        label.fontShadowStyle = fontShadowStyle;
        label.font = font;
        label.foreColor = foreColor;
        label.bgColor = bgColor;
        label.fontAlig = fontAlig;
        return label;
    }

    /**
     * Children always go into the container, and each one raises the line height and moves cursorX
     * to the current line width.
     */
    public Widget add(Widget widget) {
        // track line height and move cursor x.
        lineHeight = Math.max(lineHeight, widget.getHeight());
        cursorX = lineWidth;
        return container.add(widget);
    }

    public synchronized int[] pack() {
        markAsPack();
        // now pack children.
        int[] extend = {0, 0, 0, 0};
        Widget child = container.getChild();
        while (child != null) {
            MathUtil.minRectAdded(extend, child.pack());
            child = child.next;
        }

        // set extend position.
        extend[0] = x;
        extend[1] = y;

        // set size.
        if (extend[3] > height) {
            container.setSize(extend[2], extend[3]);
            setSize(width, extend[3]);
            if (parent != null) {
                parent.onChildPacked(this);
            }
        } else {
            // Content that fits keeps the area's size, and doLayout aligns the container within
            // it.
            container.setSize(extend[2], extend[3]);
            doLayout();
        }
        return extend;
    }

    public Widget clone(Widget to) {
        TextArea imageArea = (TextArea) to;
        // With no target, a new TextArea with the same tag is created, with its own empty
        // container.
        if (imageArea == null) {
            imageArea = new TextArea(tag);
        }

        super.clone(imageArea);
        // After the superclass copy, the three layout flags are copied across.
        imageArea.styled = styled;
        imageArea.actionEnabled = actionEnabled;
        imageArea.halfWordEnable = halfWordEnable;

        return imageArea;
    }
    
    /* accessor. */
    
    static boolean isActionEnabled(TextArea instance) {
    	return instance.actionEnabled;
    }
    
    /**
     * Returns the line width after adding; the handler calls this before positioning an element.
     */
    static int addLineWidth(TextArea instance, int width) {
    	return instance.lineWidth += width;
    }
    
    static int getLineWidth(TextArea instance) {
    	return instance.lineWidth;
    }
    
    static int getAvailableWidth(TextArea instance) {
    	return instance.availableWidth;
    }
    
    /**
     * Starts a new line as newLine does: cursorX and lineWidth back to zero and cursorY down by
     * the line height.
     */
    static void breakLine(TextArea instance) {
    	instance.newLine();
    }
    
    static int getCursorX(TextArea instance) {
    	return instance.cursorX;
    }
    
    static int getCursorY(TextArea instance) {
    	return instance.cursorY;
    }
    
    /**
     * Gives link buttons a label styled like the area when no control template is named.
     */
    static Label getStyledLabel(TextArea instance) {
    	return instance.createStyledLabel();
    }
    
    /**
     * Lays out a text run with the given style bits and optional control name, wrapping it across
     * lines as needed.
     */
    static void layoutTextOf(TextArea instance, String text, int fontStyle, String controlName) {
    	instance.layoutText(text, fontStyle, controlName);
    }
}
