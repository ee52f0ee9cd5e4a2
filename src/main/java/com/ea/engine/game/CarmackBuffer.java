/*
 * Keeps a tile-aligned, wrapping off-screen image of the world around a scrolling view, so each
 * scroll only asks the listener to redraw newly exposed tile strips. scrollTo and scroll clamp the
 * view to the world and move the buffer origin (scrollX, scrollY) in whole tiles only when the
 * view's offset inside the buffer leaves 0..2 tiles. doPaintBuffer then has paintStrip clip the
 * buffer graphics to each exposed region and call the listener. paint copies the buffer to the
 * screen in four pieces to undo the wrap. Nothing is shown until scrollTo has run once.
 */
package com.ea.engine.game;

import com.ea.engine.core.InteractionListener;
import com.ea.util.Log;
import com.ea.util.graphics.GraphicsUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarmackBuffer {
    /**
     * Requested view size rounded up to whole tiles; the image is two tiles larger in each
     * direction.
     */
    private int alignedWidth;
    private int alignedHeight;
    private InteractionListener listener;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Buffer origin as of the last buffer repaint; paint reads these, not scrollX/scrollY.
     */
    private int lastPaintX;
    private int lastPaintY;
    /**
     * World position of the buffer origin; taken modulo the image size it gives the wrap point
     * inside the image.
     */
    private int scrollX;
    private int scrollY;
    /**
     * View start relative to scrollX; scroll keeps it within 0..2*tileWidth while the origin can
     * still move.
     */
    private int offsetX;
    private int offsetY;
    private final int worldWidth;
    private final int worldHeight;
    private boolean initialized = false;
    private final int tileWidth;
    private final int tileHeight;
    /**
     * Last position given to scrollTo; the next delta is taken from it.
     */
    private int targetX;
    private int targetY;

    public CarmackBuffer(InteractionListener aListener, int worldWidth, int worldHeight, int bufWidth, int bufHeight, int tileWidth, int tileHeight) {
        this.listener = aListener;
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        // adjust size
        alignedWidth = bufWidth / tileWidth * tileWidth + ((bufWidth % tileWidth == 0) ? 0 : tileWidth);
        // Example: bufWidth 100 with 16-pixel tiles gives 96 + 16 = 112, and the image below
        // becomes 144 wide.
        alignedHeight = bufHeight / tileHeight * tileHeight + ((bufHeight % tileHeight == 0) ? 0 : tileHeight);

        // The two extra tiles let the view sit up to two tiles past the buffer origin and still
        // lie inside the image.
        bufWidth = alignedWidth  + tileWidth * 2;
        bufHeight = alignedHeight + tileHeight * 2;


        try {
				// The image is static and shared by every instance. It is recreated only when the
				// needed size differs. On failure the error is logged and thrown on, so no instance
				// is built without a buffer of the needed size.
				if (bufferImage == null ||
						bufferImage.getWidth() != bufWidth ||
						bufferImage.getHeight() != bufHeight) {
                bufferGraphics = (bufferImage = Image.createImage(bufWidth, bufHeight)).getGraphics();
				}
        } catch (Exception ex) {
            Log.error(bufferImage + " CarmackBuffer Exception " + bufWidth + "x" + bufHeight, ex);
            throw new RuntimeException(ex.toString());
        } catch (Error ex) {
            Log.error(bufferImage + " CarmackBuffer Error " + bufWidth + "x" + bufHeight, ex);
            throw ex;
        }
    }

    public synchronized boolean isInited() {
        return initialized;
    }

    /**
     * The buffer wraps at lastPaintX/Y modulo its size, so the alignedWidth x alignedHeight window
     * is drawn in four pieces: up to the image end, then the parts wrapped to column 0 and row 0,
     * anchored TOP|RIGHT (24), BOTTOM|LEFT (36) and BOTTOM|RIGHT (40) so they end at the window's
     * far edge.
     */
    public final synchronized void paint(Graphics g, int worldX, int worldY) {
        if (!initialized) {
            return;
            }
        // Example: image 144 wide, lastPaintX 256, offsetX 8: ox 112, first piece 24 columns from
        // x 120, second piece 88 columns from x 0.
        int ox = lastPaintX % bufferImage.getWidth();
        int oy = lastPaintY % bufferImage.getHeight();

        // tl (upper left to bot right)
        drawBufferRegion(g,
            bufferImage,
            ox + offsetX, oy + offsetY,
            bufferImage.getWidth() - ox - offsetX,
            bufferImage.getHeight() - oy - offsetY,
            0, worldX, worldY, 0);

        // tr
        drawBufferRegion(g,
            bufferImage,
            0, oy + offsetY,
            alignedWidth - (bufferImage.getWidth() - ox - offsetX),
            bufferImage.getHeight() - oy - offsetY,
            0, worldX + alignedWidth, worldY, 24);

        // bl
        drawBufferRegion(g,
            bufferImage,
            ox + offsetX, 0,
            bufferImage.getWidth() - ox - offsetX,
            alignedHeight - (bufferImage.getHeight() - oy - offsetY),
            0, worldX, worldY + alignedHeight, 36);

        // br
        drawBufferRegion(g,
            bufferImage,
            0, 0,
            alignedWidth - (bufferImage.getWidth() - ox - offsetX),
            alignedHeight - (bufferImage.getHeight() - oy - offsetY),
            0, worldX + alignedWidth, worldY + alignedHeight, 40);
    }

    private static void drawBufferRegion(Graphics g, Image i, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        GraphicsUtil.drawRegion(g, i, x_src, y_src, width, height, 0, x_dest, y_dest, anchor);
    }

    /**
     * The first call after construction or resetPaintBuffer runs with initialized false, so the
     * whole buffer is filled before paint may use it.
     */
    public synchronized void scrollTo(int targetX, int targetY) {
        scroll(targetX - this.targetX, targetY - this.targetY);
        this.targetX = targetX;
        this.targetY = targetY;
        initialized = true;
    }

    public synchronized void scroll(int dx, int dy) {
        // A zero move is skipped only once initialized, so the first scrollTo paints even at (0,
        // 0).
        if (dx == 0 && dy == 0 && initialized) {
            return;
            }

        if (scrollX + offsetX + dx < 0) { // left boundary
            dx = -offsetX - scrollX;
        } else if (scrollX + offsetX + dx > worldWidth - alignedWidth) { // right boundary
            dx = worldWidth - alignedWidth - offsetX - scrollX;
            }

        if (scrollY + offsetY + dy < 0) { // top boundary
            dy = -offsetY - scrollY;
        } else if (scrollY + offsetY + dy > worldHeight - alignedHeight) { // bottom boundary
            dy = worldHeight - alignedHeight - offsetY - scrollY;
            }

        if (dx != 0) {
            int lastOffsetX = offsetX;
            offsetX = offsetX + dx;
            // Outside 0..2 tiles the view would leave the image, so the origin moves by whole
            // tiles and offsetX is recentred. Example, tile 16: offsetX 30, dx 5 gives offsetX 16,
            // rx 19, dx 16, offsetX 19, so scrollX grows by 16 and the view start still moves from
            // 30 to 35.
            if (offsetX < 0 || offsetX > tileWidth << 1) {
                offsetX = tileWidth;
                int rx = lastOffsetX + dx - offsetX;

                // aligned dx
                dx = dx / offsetX * offsetX + ((dx % offsetX != 0) ? ((dx > 0) ? offsetX : -offsetX) : 0) + ((initialized) ? 0 : -offsetX);

                // Adding rx - dx back keeps scrollX + offsetX at the clamped target after dx was
                // rounded to whole tiles, minus one tile before the first fill.
                offsetX += rx - dx;

                // The origin must stay within 0..worldWidth minus the image width; what it cannot
                // take moves into offsetX.
                if (scrollX + dx < 0) { // left boundary
                    offsetX += scrollX + dx;
                    dx = -scrollX;
                } else if (scrollX + dx > worldWidth - bufferImage.getWidth()) { // right boundary
                    offsetX -= worldWidth - bufferImage.getWidth() - scrollX - dx;
                    dx = worldWidth - bufferImage.getWidth() - scrollX;
            }
        } else {
                // Inside the range only the offset moves, so the buffer content stays valid and
                // nothing is redrawn.
                dx = 0;
            }
            }

        if (dy != 0) {
            int lastOffsetY = offsetY;
            offsetY = offsetY + dy;
            if (offsetY < 0 || offsetY > tileHeight << 1) {
                offsetY = tileHeight;
                int ry = lastOffsetY + dy - offsetY;

                // aligned dy
                dy = dy / offsetY * offsetY + ((dy % offsetY != 0) ? ((dy > 0) ? offsetY : -offsetY) : 0) + ((initialized) ? 0 : -offsetY);

                    offsetY += ry - dy;

                if (scrollY + dy < 0) { // top boundary
                    offsetY += scrollY + dy;
                    dy = -scrollY;
                } else if (scrollY + dy > worldHeight - bufferImage.getHeight()) { // bottom boundary
                    offsetY -= worldHeight - bufferImage.getHeight() - scrollY - dy;
                    dy = worldHeight - bufferImage.getHeight() - scrollY;
            }
        } else {
                dy = 0;
            }
            }

        if (dx != 0 || dy != 0 || !initialized) {
            scrollX += dx;
            scrollY += dy;
            doPaintBuffer();
        }
    }

    /**
     * Saves the caller's clip on the buffer graphics, paints the exposed strips, restores the
     * clip, then records the origin the content now matches.
     */
    private void doPaintBuffer() {
        if ((lastPaintX != scrollX || lastPaintY != scrollY) || !initialized) {
            int w = bufferGraphics.getClipWidth();
            int h = bufferGraphics.getClipHeight();
            int x = bufferGraphics.getClipX();
            int y = bufferGraphics.getClipY();

            boolean paintLeft = false;
            boolean paintRight = false;
            boolean paintTop = false;
            boolean paintBot = false;

            // First fill: split at the wrap point, block A (wrap point to image end) is always
            // painted; B (columns before it) and C (rows before it) only when the wrap lies inside
            // the image, and D (the corner) when both do.
            if (!initialized) {
                paintLeft = true;
                paintRight = scrollX % bufferImage.getWidth() != 0;
                paintTop = scrollY % bufferImage.getHeight() != 0;
                paintBot = scrollX % bufferImage.getWidth() != 0 && scrollY % bufferImage.getHeight() != 0;
                paintEdges(paintLeft, paintRight, paintTop, paintBot, true);
            } else {
                // horizontal changed
                boolean changed = false;
                // Moving right exposes the tile column just before the wrap point (B, plus D if
                // wrapped vertically); moving left exposes the column at the wrap point (A, plus
                // C).
                if (scrollX > lastPaintX) {
                    paintRight = true;
                    paintBot = scrollY % bufferImage.getHeight() != 0;
                    changed = true;
                } else if (scrollX < lastPaintX) {
                    paintLeft = true;
                    paintTop = scrollY % bufferImage.getHeight() != 0;
                    changed = true;
                    }
                if (changed) {
                    paintEdges(paintLeft, paintRight, paintTop, paintBot, true);
                }

                boolean column = true;
                // vertical changed
                if (scrollY > lastPaintY) {
                    paintTop = true;
                    paintBot = scrollX % bufferImage.getWidth() != 0;
                    column = false;
                } else if (scrollY < lastPaintY) {
                    paintLeft = true;
                    paintRight = scrollX % bufferImage.getWidth() != 0;
                    column = false;
                }
                if (!column) {
                    paintEdges(paintLeft, paintRight, paintTop, paintBot, column);
                    }
            }

            bufferGraphics.setClip(x, y, w, h);

            lastPaintX = scrollX;
            lastPaintY = scrollY;
        }
    }

    private void paintEdges(boolean paintLeft, boolean paintRight,
                            boolean paintTop, boolean paintBot, boolean column) {
        if (paintLeft) {
            paintStrip('A', column);
        }
        if (paintRight) {
            paintStrip('B', column);
        }
        if (paintTop) {
            paintStrip('C', column);
        }
        if (paintBot) {
            paintStrip('D', column);
        }
    }

    /**
     * Before initialization the clip covers the whole block. w and h fall back to the full image
     * size when the wrap point is 0, so B and D then address the image's last column or row.
     */
    private void paintStrip(char edge, boolean column) {
        int ox = scrollX % bufferImage.getWidth();
        int oy = scrollY % bufferImage.getHeight();

        int w, h;
        switch (edge) {
            case 'A':
                if (!initialized) {
                    bufferGraphics.setClip(ox, oy, bufferImage.getWidth() - ox, bufferImage.getHeight() - oy);
                } else {
                    // column true paints a one-tile-wide column; false paints a one-tile-high row.
                    if (column) {
                        bufferGraphics.setClip(ox, oy, tileWidth, bufferImage.getHeight() - oy);
                    } else {
                        bufferGraphics.setClip(ox, oy, bufferImage.getWidth() - ox, tileHeight);
                        }
                }
                // This shift puts world point (scrollX, scrollY) at buffer point (ox, oy).
                listener.paint(0, bufferGraphics, ox - scrollX, oy - scrollY);
                break;
            case 'B':
                w = ox == 0 ? bufferImage.getWidth() : ox;
                if (!initialized) {
                    bufferGraphics.setClip(0, oy, w, bufferImage.getHeight() - oy);
                } else {
                    if (column) {
                        bufferGraphics.setClip(w - tileWidth, oy, tileWidth, bufferImage.getHeight() - oy);
                    } else {
                        bufferGraphics.setClip(0, oy, w, tileHeight);
                        }
                }
                // Block B holds the world past the image width: this shift maps world x scrollX +
                // width - ox to buffer x 0.
                listener.paint(0, bufferGraphics, w - scrollX - bufferImage.getWidth(), oy - scrollY);
                break;
            case 'C':
                h = oy == 0 ? bufferImage.getHeight() : oy;
                if (!initialized) {
                    bufferGraphics.setClip(ox, 0, bufferImage.getWidth() - ox, h);
                } else {
                    if (column) {
                        bufferGraphics.setClip(ox, 0, tileWidth, h);
                    } else {
                        bufferGraphics.setClip(ox, h - tileHeight, bufferImage.getWidth() - ox, tileHeight);
                        }
                }
                listener.paint(0, bufferGraphics, ox - scrollX, h - scrollY - bufferImage.getHeight());
                break;
            case 'D':
                w = ox == 0 ? bufferImage.getWidth() : ox;
                h = oy == 0 ? bufferImage.getHeight() : oy;
                if (!initialized) {
                    bufferGraphics.setClip(0, 0, w, h);
                } else {
                    if (column) {
                        bufferGraphics.setClip(w - tileWidth, 0, tileWidth, h);
                    } else {
                        bufferGraphics.setClip(0, h - tileHeight, w, tileHeight);
                        }
                }
                listener.paint(0, bufferGraphics, w - scrollX - bufferImage.getWidth(), h - scrollY - bufferImage.getHeight());
                break;
            }
    }

    /**
     * Redraws all four blocks at the current origin; initialized is cleared only so paintStrip
     * uses whole-block clips, and lastPaintX/Y stay unchanged.
     */
    public synchronized void forcePaintBuffer() {
        initialized = false;
        int w = bufferGraphics.getClipWidth();
        int h = bufferGraphics.getClipHeight();
        int x = bufferGraphics.getClipX();
        int y = bufferGraphics.getClipY();
        paintEdges(true, true, true, true, true);
        bufferGraphics.setClip(x, y, w, h);
        initialized = true;
    }

    /**
     * Afterwards paint draws nothing until scrollTo, which refills the buffer scrolling from (0,
     * 0).
     */
    public synchronized void resetPaintBuffer() {
        initialized = false;
        targetX = targetY = lastPaintY = lastPaintX = scrollY = scrollX = offsetY = offsetX = 0;
    }

    public Graphics getGraphics() {
        return bufferGraphics;
    }

    public int getBufWidth() {
        return bufferImage.getWidth();
    }

    public int getBufHeight() {
        return bufferImage.getHeight();
    }

    public void free() {
        listener = null;
    }

    /**
     * The next constructor then creates a new image.
     */
    public static void freeGraphicsBuffer() {
        bufferImage = null;
        bufferGraphics = null;
    }
}
