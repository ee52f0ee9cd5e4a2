package com.ea.engine.ui.widget;

import com.ea.util.Alignment;
import com.ea.util.graphics.GraphicsUtil;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * dedicated on multi-size character pattern<br>
 * with pattern string, numbers can draw with a image pattern.<br>
 */
public class Pattern extends Widget {

    private String textSrc;
    private Image image;
    private String text;
    private int glyphWidth;
    private int glyphHeight;
    protected Hashtable hashTable = null;

    public Pattern() {
        super(PATTERN_WIDGET_TAG_INDEX);
    }

    /**
     * set text Characters, need to be set before set image
     *
     * @param textSrc
     */
    public void setTextSrc(String textSrc) {
        // The loop runs from the last index down, so for a repeated character the lowest index is
        // what stays mapped.
        this.textSrc = textSrc;
        if (hashTable == null)
            hashTable = new Hashtable();
        for (int i = textSrc.length(); --i >= 0; ) {
            hashTable.put(new Character(textSrc.charAt(i)), new Integer(i));
        }
    }

    /**
     * set Pattern Image
     *
     * @param image
     */
    public void setImage(Image image) {
        this.image = image;
        if (image != null) {
            // Needs setTextSrc first, with glyphs laid side by side. For example, a 100-pixel-wide
            // image with a 10-character source gives 10-pixel glyphs.
            int glyphWidth = image.getWidth() / textSrc.length();
            int glyphHeight = image.getHeight();
            this.glyphWidth = glyphWidth;
            this.glyphHeight = glyphHeight;
        }
        invalidate();
    }

    /**
     * set text to draw
     *
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

    public void doLayout() {
        int x = 0;
        int y = 0;
        Alignment align;
        // Aligns a single glyph cell, not the whole text width.
        if ((align = this.align) != null) {
            x += align.alignX(getWidth(), glyphWidth);
            y += align.alignY(getHeight(), glyphHeight);
        }
        setPosition(x, y);
        markAsValidate();
    }

    protected void paintChildrenImpl(Graphics g) {
        if (text != null)
            draw(g, text);
    }

    /**
     * draw pattern at current position.
     *
     * @param graphics
     * @param text
     */
    public void draw(Graphics graphics, String text) {
        int x = getX();
        int y = getY();
        // With no pattern image, the text falls back to the graphics font at the same position.
        if (image == null) {
            graphics.drawString(text, x, y, 0);
            return;
        }
        // Every character of text must be in textSrc, because the looked-up index is unboxed
        // directly. Glyph i goes at x + i * glyphWidth, so with 10-pixel glyphs "42" puts '2' at x
        // + 10.
        for (int i = 0; i < text.length(); ++i) {
            int srcX = ((Integer) hashTable.get(new Character(text.charAt(i)))).intValue();
            GraphicsUtil.drawRegion(graphics, image, srcX * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * glyphWidth, y, 0);
        }
    }

    /**
     * draw pattern at given position
     *
     * @param graphics
     * @param text
     * @param x
     * @param y
     */
    public void draw(Graphics graphics, String text, int x, int y) {
        if (image == null) {
            graphics.drawString(text, x, y, 0);
            return;
        }
        for (int i = 0; i < text.length(); ++i) {
            int srcX = ((Integer) hashTable.get(new Character(text.charAt(i)))).intValue();
            GraphicsUtil.drawRegion(graphics, image, srcX * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * glyphWidth, y, 0);
        }
    }

    public Widget add(Widget widget) {
        return null;
    }

    public Image getImage() {
        return image;
    }

    /**
     * get pattern text width
     *
     * @param text
     * @return width
     */
    public int getTextwidth(String text) {
        // Assumes fixed-width glyphs. For example, 3 characters at 10 pixels give 30.
        return glyphWidth * text.length();
    }
}
