package com.ea.util.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Image class provides a simple system for storing, modifying, and using
 * images in a J2ME program
 * 
 */
public class Imagex {

    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 0x10;
    public static final int BOTTOM = 0x20;
    public static final int TOPLEFT = TOP | LEFT;
    public static final int CENTER = HCENTER | VCENTER;

    /**
     * Sources, with singleFrame at the same index; both grow by doubling and only the first numSrc
     * entries are used.
     */
    public Image[] src;
    public boolean[] singleFrame;
    public int numSrc;
    public int numFrames;
    /**
     * Frame size shared by every source; set by the first addImage and enforced afterwards.
     */
    public int w, h;
    /**
     * Per frame: its top-left in its source, and the source index; capacity may exceed numFrames.
     */
    public int[] locx, locy;
    public int[] srcIndices;
    public int offsetx, offsety;
    public int anchor;

    public Imagex() {
        src = new Image[2];
        singleFrame = new boolean[src.length];
        numFrames = 0;
        anchor = TOPLEFT;
        offsetx = offsety = 0;
    }

    public Imagex(Image anImage, int x, int y) {
        this();
        addImage(anImage, x, y);
    }

    /**
     * Creates a new Image object with and adds a sub region of image
     * 
     * @param anImage
     *            The image object for this Image
     * @param x
     *            The initial x position of the area to add
     * @param y
     *            The initial y position of the area to add
     * @param w
     *            the width of each frame of this image
     * @param h
     *            the height of each frame of this image
     */
    public Imagex(Image anImage, int x, int y, int w, int h) {
        this();
        addImage(anImage, x, y, w, h);
    }

    /**
     * Creates a new Image object and adds a sub region of image
     * 
     * @param anImage
     *            The image to add to this Image
     * @param x
     *            The initial x position of the area to add
     * @param y
     *            The initial y position of the area to add
     * @param width
     *            The width of the area to add
     * @param height
     *            The Height of the area to add
     * @param w
     *            the width of each frame of this image
     * @param h
     *            the height of each frame of this image
     */
    public Imagex(Image anImage, int x, int y, int width, int height, int w,
            int h) {
        this();
        addImage(anImage, x, y, width, height, w, h);
    }

    /**
     * adds a source image to this Image with the image as a single frame
     * 
     * @param anImage
     *            The image to be added
     */
    public void addImage(Image anImage) {
        addImage(anImage, 1, 1);
    }

    /**
     * adds a source image to this Image, and splits that image into frames
     * 
     * @param anImage
     *            the image to be added to this source
     * @param cols
     *            the grid columns the image is split into
     * @param rows
     *            the grid rows the image is to be split into
     */
    public void addImage(Image anImage, int cols, int rows) {
        int imgWidth = anImage.getWidth();
        int imgHeight = anImage.getHeight();
        // The image size must divide by cols and rows: 100 pixels in 3 columns gives frames of 33,
        // leaving 1, and the check below throws.
        addImage(anImage, 0, 0, imgWidth, imgHeight, imgWidth / cols, imgHeight
                / rows);
    }

    /**
     * adds the region of a source image from (x, y) to its bottom-right
     * corner to this Image, split into frames of the given size
     * 
     * @param anImage
     *            The image to be added to this source
     * @param x
     *            The initial x position of the area to add
     * @param y
     *            The initial y position of the area to add
     * @param width
     *            the width of each frame
     * @param height
     *            the height of each frame
     */
    public void addImage(Image anImage, int x, int y, int width, int height) {
        addImage(anImage, x, y, anImage.getWidth() - x, anImage.getHeight() - y,
                width, height);
    }

    /**
     * adds a sub region of a source image to this Image, split into frames
     * of w by h
     * 
     * @param anImage
     *            The image to be added to this source
     * @param x
     *            The initial x position of the area to add
     * @param y
     *            The initial y position of the area to add
     * @param width
     *            the width of the source region to be added
     * @param height
     *            the height of the source region to be added
     * @param w
     *            the width of each frame of this image
     * @param h
     *            the height of each frame of this image
     */
    public void addImage(Image anImage, int x, int y, int width, int height, int w,
            int h) {
        int imgWidth = anImage.getWidth();
        int imgHeight = anImage.getHeight();
        // The region must lie inside the image and be tiled exactly by w by h frames, and w and h
        // must match any earlier source; otherwise IllegalArgumentException.
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > imgWidth
                || y + height > imgHeight || w <= 0 || h <= 0 || width % w != 0
                || height % h != 0 || this.w > 0 && w != this.w || this.h > 0
                && h != this.h) {
            throw new IllegalArgumentException();
        }
        if (numSrc >= src.length) {
            Image[] newSrc = new Image[src.length << 1];
            boolean[] newSingleFrame = new boolean[newSrc.length];
            System.arraycopy(src, 0, newSrc, 0, src.length);
            System.arraycopy(singleFrame, 0, newSingleFrame, 0,
                    singleFrame.length);
            src = newSrc;
            singleFrame = newSingleFrame;
        }
        src[numSrc] = anImage;
        // True when the whole source image is exactly one frame; draw then draws the whole source
        // image without clipping.
        singleFrame[numSrc++] = width == w && height == h && width == imgWidth
                && height == imgHeight;
        this.w = w;
        this.h = h;

        int newCols = width / w;
        int newRows = height / h;
        int newNumFrames = numFrames + newCols * newRows;
        // The first allocation is exact; later ones double until the frames fit, e.g. 4 slots plus
        // 6 more frames grow to 16.
        int currentCapacity = locx != null ? locx.length : newNumFrames;
        int desiredCapacity = currentCapacity;
        while (desiredCapacity < newNumFrames) {
            desiredCapacity <<= 1;
        }
        if (locx == null || desiredCapacity > locx.length) {
            int[] newLocx = new int[desiredCapacity];
            if (locx != null) {
                System.arraycopy(locx, 0, newLocx, 0, numFrames);
            }
            locx = newLocx;
            int[] newLocy = new int[desiredCapacity];
            if (locy != null) {
                System.arraycopy(locy, 0, newLocy, 0, numFrames);
            }
            locy = newLocy;
            int[] newSrcIndices = new int[desiredCapacity];
            if (srcIndices != null) {
                System.arraycopy(srcIndices, 0, newSrcIndices, 0, numFrames);
            }
            srcIndices = newSrcIndices;
        }

        // Frames are numbered row by row after the existing ones: 2 by 2 frames of 16 at (0, 0)
        // sit at (0,0), (16,0), (0,16), (16,16).
        for (int i = 0; i < newRows; i++) {
            for (int j = 0; j < newCols; j++) {
                locx[numFrames] = x + j * w;
                locy[numFrames] = y + i * h;
                srcIndices[numFrames] = numSrc - 1;
                numFrames++;
            }
        }
        // w and h may have just been set, so the offsets are recomputed.
        setAnchor(anchor);
    }

    public int getFrameCount() {
        return numFrames;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
        offsetx = offsety = 0;
        // HCENTER wins over RIGHT and VCENTER over BOTTOM; odd sizes round down, so w = 15 gives
        // -7.
        if ((anchor & HCENTER) != 0) {
            offsetx = -(w >> 1);
        } else if ((anchor & RIGHT) != 0) {
            offsetx = -w;
        }
        if ((anchor & VCENTER) != 0) {
            offsety = -(h >> 1);
        } else if ((anchor & BOTTOM) != 0) {
            offsety = -h;
        }
    }

    public void draw(Graphics g, int index, int x, int y) {
        // index must be below numFrames; it is not checked.
        int si = srcIndices[index];
        if (singleFrame[si]) {
            g.drawImage(src[si], x, y, anchor);
        } else {
            int clipx = g.getClipX();
            int clipy = g.getClipY();
            int clipw = g.getClipWidth();
            int cliph = g.getClipHeight();
            // Clip to the frame's box and shift the whole source so the frame's corner lands
            // there; the saved clip is restored afterwards because clipRect only narrows.
            g.clipRect(x + offsetx, y + offsety, w, h);
            g.drawImage(src[si], x + offsetx - locx[index], y + offsety
                    - locy[index], TOPLEFT);
            g.setClip(clipx, clipy, clipw, cliph);
        }
    }
}
