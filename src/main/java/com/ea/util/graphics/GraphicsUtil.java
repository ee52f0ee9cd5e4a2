/*
 * Static drawing helpers for MIDP Graphics: colour interpolation and blending, region drawing with
 * size clamping and an optional Nokia DirectGraphics path, translucent rectangles tiled from
 * cached ARGB images, outlined and scrolling text, and nearest-neighbour pixel scaling. Every
 * helper that narrows the clip saves the current clip first and restores it after drawing. The
 * tile cache and transRectTileSize are shared static state: getTransRect builds one tile per
 * colour at the current tile size and keeps it until cleanCache, so a changed tile size only
 * reaches colours that are not cached yet.
 */
package com.ea.util.graphics;

import com.ea.util.Log;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图像工具库
 */
public class GraphicsUtil {

    // ==== 图像变换操作常量
    // =====
    public static final int TRANS_NONE = 0;// 图片不做任何处理
    /**
     * Values 0 to 7 equal the MIDP Sprite transform codes, which lets drawRegion pass transform
     * straight to Graphics.drawRegion on the standard path.
     */
    public static final int TRANS_MIRROR_ROT180 = 1;// 图片旋转180°后做左右镜像
    public static final int TRANS_MIRROR = 2;// 图片左右镜像
    public static final int TRANS_ROT180 = 3;// 图片旋转180°
    public static final int TRANS_MIRROR_ROT270 = 4;// 图片旋转270°后做左右镜像
    public static final int TRANS_ROT90 = 5;// 图片顺时针旋转90°
    public static final int TRANS_ROT270 = 6;// 图片逆时针旋转90°即顺时针旋转270°
    public static final int TRANS_MIRROR_ROT90 = 7;// 图片顺时针旋转90°后做左右镜像

    // ==== 图片锚标识常量
    // =====
    public static final int LEFT = 0x04;
    /**
     * Same bit values as the Graphics anchor constants, so these and their combinations can be
     * given to drawImage and drawString unchanged.
     */
    public static final int RIGHT = 0x08;
    public static final int HCENTER = 1;
    public static final int TOP = 0x10;
    public static final int BOTTOM = 0x20;
    public static final int VCENTER = 2;

    public static final int LEFTTOP = LEFT | TOP;// 20
    public static final int RIGHTTOP = RIGHT | TOP;// 24
    public static final int CENTERTOP = HCENTER | TOP;// 17
    public static final int LEFTCENTER = LEFT | VCENTER;// 6
    public static final int RIGHTCENTER = RIGHT | VCENTER;// 10
    public static final int CENTER = HCENTER | VCENTER;// 3
    public static final int LEFTBOM = LEFT | BOTTOM;// 36
    public static final int RIGHTBOM = RIGHT | BOTTOM;// 40
    public static final int CENTERBOM = HCENTER | BOTTOM;// 33

    /**
     * Sets the LEFT, RIGHT, TOP and BOTTOM bits together (0x3C); drawRimString reads a direction
     * with all of them set as "outline on all four sides".
     */
    public static final int ALL_DIRE = LEFTTOP | RIGHTTOP | LEFTBOM | RIGHTBOM;

    // 变换组合表
    public static final int[][] TRANSFORM_TABLE = {
            {TRANS_NONE, TRANS_MIRROR_ROT180, TRANS_MIRROR, TRANS_ROT180, TRANS_MIRROR_ROT270, TRANS_ROT90,
                    TRANS_ROT270, TRANS_MIRROR_ROT90},
            {TRANS_MIRROR_ROT180, TRANS_NONE, TRANS_ROT180, TRANS_MIRROR, TRANS_ROT90, TRANS_MIRROR_ROT270,
                    TRANS_MIRROR_ROT90, TRANS_ROT270},
            {TRANS_MIRROR, TRANS_ROT180, TRANS_NONE, TRANS_MIRROR_ROT180, TRANS_ROT270, TRANS_MIRROR_ROT90,
                    TRANS_MIRROR_ROT270, TRANS_ROT90},
            {TRANS_ROT180, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_NONE, TRANS_MIRROR_ROT90, TRANS_ROT270, TRANS_ROT90,
                    TRANS_MIRROR_ROT270},
            {TRANS_MIRROR_ROT270, TRANS_ROT270, TRANS_ROT90, TRANS_MIRROR_ROT90, TRANS_NONE, TRANS_MIRROR,
                    TRANS_MIRROR_ROT180, TRANS_ROT180},
            {TRANS_ROT90, TRANS_MIRROR_ROT90, TRANS_MIRROR_ROT270, TRANS_ROT270, TRANS_MIRROR_ROT180, TRANS_ROT180,
                    TRANS_NONE, TRANS_MIRROR},
            {TRANS_ROT270, TRANS_MIRROR_ROT270, TRANS_MIRROR_ROT90, TRANS_ROT90, TRANS_MIRROR, TRANS_NONE,
                    TRANS_ROT180, TRANS_MIRROR_ROT180},
            {TRANS_MIRROR_ROT90, TRANS_ROT90, TRANS_ROT270, TRANS_MIRROR_ROT270, TRANS_ROT180, TRANS_MIRROR_ROT180,
                    TRANS_MIRROR, TRANS_NONE}};

    /**
     * 获取插值颜色
     *
     * @param startColor
     * @param endColor
     * @param n
     * @param d
     * @return
     */
    public final static int getDemitintColor(int startColor, int endColor, int n, int d) {
        // Each of the three low bytes moves from start to end by n/d with truncating integer
        // division, e.g. red 0 to 255 with n=1, d=2 gives 127, so 0x000000 to 0xFF0000 yields
        // 0x7F0000. The top byte is dropped, d=0 throws ArithmeticException, and n outside 0..d
        // can push a channel out of 0..255 into its neighbour because the parts are added, not
        // masked.
        return ((((startColor >> 16) & 0xff) + (((endColor >> 16) & 0xff) - ((startColor >> 16) & 0xff)) * n / d) << 16)
                + ((((startColor >> 8) & 0xff) + (((endColor >> 8) & 0xff) - ((startColor >> 8) & 0xff)) * n / d) << 8)
                + ((startColor & 0xff) + ((endColor & 0xff) - (startColor & 0xff)) * n / d);
    }

    /**
     * 获取透明颜色
     *
     * @param fc 前景色
     * @param bc 背景色
     * @param a  透明度，取值0-256
     * @return
     */
    public final static int getAlphaMixColor(final int fc, final int bc, final int a) {
        // Weights fc by a/256 and bc by (256-a)/256, so a=256 returns fc and a=0 returns bc;
        // fc=200, bc=100, a=128 gives 100+50=150. Each term is shifted separately, so the sum can
        // fall one below the exact value.
        return ((fc) * (a) >> 8) + ((bc) * (256 - (a)) >> 8);
    }

    /**
     * 图像区域绘制，逻辑坐标系统
     *
     * @param g         GRAPHICS上下文
     * @param src       源图
     * @param transform 旋转变化
     * @param x         目标x
     * @param y         目标y
     * @param anchor    锚点
     */
    public final static void drawRegion(Graphics g, Image src, int transform, int x, int y, int anchor) {
        // A null image is ignored rather than reported.
        if (src == null) {
            return;
        }
        try {
            // Draws the whole image; any exception is logged, not thrown to the caller.
            drawRegion(g, src, 0, 0, src.getWidth(), src.getHeight(), transform, x, y, anchor);
        } catch (Exception e) {
            Log.warn("图片绘制异常", e);
        }

    }

    /**
     * 区域绘制，逻辑坐标系统。与Graphics不同的是，该方法会对越界的区域做截取；开启useNokiaRegion时使用Nokia的DirectGraphics绘制。
     *
     * @param g
     * @param src
     * @param x_src
     * @param y_src
     * @param width
     * @param height
     * @param transform
     * @param x_dest
     * @param y_dest
     * @param anchor
     */
    public final static void drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int transform,
                                        int x_dest, int y_dest, int anchor) {
        if (src == null) {
            return;
        }
        try {
            // A width or height of -1 means the full image size, and a larger request is cut to
            // what lies past x_src/y_src, e.g. imgWidth 100, x_src 80, width 40 gives 20; this
            // keeps the region inside the image, which Graphics.drawRegion requires.
            int imgWidth = src.getWidth();
            int imgHeight = src.getHeight();
            // 兼容Grahpics与DirectGraphics的地方
            if (width == -1) {
                width = imgWidth;
            } else if (width > imgWidth - x_src) {
                width = imgWidth - x_src;
            }
            if (height == -1) {
                height = imgHeight;
            } else if (height > imgHeight - y_src) {
                height = imgHeight - y_src;
            }
            // False only when the region is the whole image; then the Nokia path skips narrowing
            // the clip and the standard path may use plain drawImage.
            boolean clip = !(x_src == 0 && y_src == 0 && width == imgWidth && height == imgHeight);
            // DirectGraphics draws from the top-left here, so the anchor is first turned into
            // offx/offy.
            if (useNokiaRegion) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                int offx = 0, offy = 0;
                // Only the seven listed anchors shift the image; any other value, including
                // LEFTCENTER and RIGHTCENTER, keeps offset 0 and draws as top-left. CENTER with a
                // 30x20 region gives offx -15, offy -10.
                switch (anchor) {
                    case CENTER:
                        offx = -(width >> 1);
                        offy = -(height >> 1);
                        break;
                    case CENTERTOP:
                        offx = -(width >> 1);
                        offy = 0;
                        break;
                    case LEFTTOP:
                        offx = 0;
                        offy = 0;
                        break;
                    case RIGHTTOP:
                        offx = -width;
                        offy = 0;
                        break;
                    case CENTERBOM:
                        offx = -(width >> 1);
                        offy = -height;
                        break;
                    case LEFTBOM:
                        offx = 0;
                        offy = -height;
                        break;
                    case RIGHTBOM:
                        offx = -width;
                        offy = -height;
                        break;
                    default:
                        break;
                }
                int clipX = 0;
                int clipY = 0;
                int clipWidth = 0;
                int clipHeight = 0;
                if (clip) {
                    // 需要做区域剪切了
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    clipWidth = g.getClipWidth();
                    clipHeight = g.getClipHeight();
                    // Transforms that keep orientation clip a width x height box at the anchored
                    // point; the 90 and 270 degree ones draw a region that is height wide and
                    // width tall, so both the sizes and the offsets are swapped.
                    switch (transform) {
                        case GraphicsUtil.TRANS_NONE:
                        case GraphicsUtil.TRANS_MIRROR_ROT180:
                        case GraphicsUtil.TRANS_MIRROR:
                        case GraphicsUtil.TRANS_ROT180:
                            g.clipRect(x_dest + offx, y_dest + offy, width, height);
                            break;
                        case GraphicsUtil.TRANS_MIRROR_ROT270:
                        case GraphicsUtil.TRANS_ROT90:
                        case GraphicsUtil.TRANS_ROT270:
                        case GraphicsUtil.TRANS_MIRROR_ROT90:
                            // 宽高对调
                            g.clipRect(x_dest + offy, y_dest + offx, height, width);
                            break;
                        default:
                            break;
                    }
                }
                // The full image is drawn and shifted so the chosen region lands at the
                // destination: the origin moves back by the region's distance from whichever edge
                // ends up top-left after the flip or turn. For TRANS_MIRROR with imgWidth 100,
                // x_src 20 and width 30, the region starts 50 from the left after flipping, so x
                // is x_dest-50+offx.
                switch (transform) {
                    // Mirroring after a 180 degree turn equals a vertical flip, hence
                    // FLIP_VERTICAL.
                    case GraphicsUtil.TRANS_MIRROR_ROT180:
                        dg.drawImage(src, x_dest - x_src + offx, y_dest - (imgHeight - y_src - height) + offy, Graphics.TOP
                                | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                        break;
                    case GraphicsUtil.TRANS_MIRROR:
                        dg.drawImage(src, x_dest - (imgWidth - x_src - width) + offx, y_dest - y_src + offy, Graphics.TOP
                                | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    case GraphicsUtil.TRANS_ROT180:
                        dg.drawImage(src, x_dest - (imgWidth - x_src - width) + offx, y_dest - (imgHeight - y_src - height)
                                + offy, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                        break;
                    case GraphicsUtil.TRANS_MIRROR_ROT270:
                        dg.drawImage(src, x_dest - y_src + offy, y_dest - x_src + offx, Graphics.TOP | Graphics.LEFT,
                                DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
                        break;
                    // DirectGraphics angles run counter-clockwise, so a clockwise 90 degree turn
                    // is ROTATE_270 and a clockwise 270 is ROTATE_90.
                    case GraphicsUtil.TRANS_ROT90:
                        dg.drawImage(src, x_dest - (imgHeight - y_src - height) + offy, y_dest - x_src + offx, Graphics.TOP
                                | Graphics.LEFT, DirectGraphics.ROTATE_270);
                        break;
                    case GraphicsUtil.TRANS_ROT270:
                        dg.drawImage(src, x_dest - y_src + offy, y_dest - (imgWidth - x_src - width) + offx, Graphics.TOP
                                | Graphics.LEFT, DirectGraphics.ROTATE_90);
                        break;
                    case GraphicsUtil.TRANS_MIRROR_ROT90:
                        dg.drawImage(src, x_dest - (imgHeight - y_src - height) + offy, y_dest - (imgWidth - x_src - width)
                                + offx, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL
                                | DirectGraphics.ROTATE_90);
                        break;
                    case GraphicsUtil.TRANS_NONE:
                        // An unknown transform value falls to the default case and draws nothing,
                        // but the saved clip is still restored.
                        g.drawImage(src, x_dest - x_src + offx, y_dest - y_src + offy, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                if (clip) {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            } else {
                // Standard path: a whole, untransformed image uses drawImage with the caller's
                // anchor; otherwise Graphics.drawRegion applies transform and anchor itself.
                if (!clip && transform == 0) {
                    g.drawImage(src, x_dest, y_dest, anchor);
                } else {
                    g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
                }
            }
        } catch (Exception e) {
            Log.warn("图片绘制异常", e);
        }

    }

    /**
     * 绘制透明矩形
     *
     * @param g
     * @param color ARGB
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public static void drawTransRectByLine(Graphics g, int color, int x, int y, int width, int height) {
        // Saves the clip, limits drawing to the box, and draws parallel 45 degree lines two pixels
        // apart to give a half-tone look. setColor uses only the low 24 bits, so an alpha byte in
        // color has no effect here.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.setColor(color);
        // Lines start on the top edge and run down-right; those starting on the left edge fill the
        // lower-left half. Any part past the box is cut by the clip.
        for (int i = 0; i < width; i += 2) {
            g.drawLine(x + i, y, x + width, y + width - i);
        }
        for (int i = 0; i < height; i += 2) {
            g.drawLine(x, y + i, x + height - i, y + height);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static boolean transparenceEnable = true;

    /**
     * Side length in pixels of each cached tile, and the step drawTransRect moves between tiles.
     */
    public static int transRectTileSize = 16;

    /**
     * 绘制透明矩形
     *
     * @param g
     * @param color ARGB
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public static void drawTransRect(Graphics g, int color, int x, int y, int width, int height) {
        Image image = getTransRect(color);
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // Rounds up so the box is fully covered: height 40 with 16-pixel tiles gives 2+1=3 rows,
        // and the overhang of the last row is cut by the clip.
        int vCount = height / transRectTileSize + (height % transRectTileSize == 0 ? 0 : 1);
        int hCount = width / transRectTileSize + (width % transRectTileSize == 0 ? 0 : 1);
        g.clipRect(x, y, width, height);
        for (int i = 0; i < vCount; i++) {
            for (int j = 0; j < hCount; j++) {
                // Anchor 0 is treated by MIDP as TOP|LEFT.
                g.drawImage(image, x + j * transRectTileSize, y + i * transRectTileSize, 0);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** 透明图缓存，以颜色为键 */
    private static Hashtable imageCache = new Hashtable();

    /**
     * 获得透明图
     *
     * @param color
     * @return
     */
    public static Image getTransRect(int color) {
        // Keys are boxed Integers because Hashtable stores objects; one tile per distinct colour
        // is kept until cleanCache.
        Image image = (Image) imageCache.get(new Integer(color));
        if (image == null) {
            image = createTransRect(transRectTileSize, transRectTileSize, color);
            imageCache.put(new Integer(color), image);
        }

        return image;
    }

    /**
     * 创建透明图
     *
     * @param width
     * @param height
     * @param color  ARGB
     * @return
     */
    public static Image createTransRect(int width, int height, int color) {
        // Fills every pixel with the same ARGB value; processAlpha true keeps its alpha byte, so
        // the tile is translucent. A 16x16 tile needs 256 ints, and a zero or negative size makes
        // createRGBImage throw.
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = color;
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * 清理透明图的缓存
     */
    public static void cleanCache() {
        // Tiles already built keep their old size; clearing makes later calls rebuild them at the
        // current transRectTileSize.
        imageCache.clear();
    }

    // 是否使用Nokia的DirectGraphics做区域绘制
    public static boolean useNokiaRegion = false;

    /**
     * 有描边字体
     *
     * @param g
     * @param str
     * @param x
     * @param y
     * @param anchor
     * @param strongStringColor
     * @param realStringColor
     * @param direction
     */
    public static void drawRimString(Graphics g, String str, int x, int y, int anchor, int strongStringColor,
                                     int realStringColor, int direction) {

        // The outline is drawn only when strongStringColor is non-negative, so -1 (or any value
        // with the top bit set) draws just the text.
        if (strongStringColor >= 0) {
            g.setColor(strongStringColor);
            // All four side bits give copies shifted one pixel up, right, down and left; otherwise
            // both RIGHT and BOTTOM give a single copy at +1,+1; otherwise each set side bit adds
            // its own copy, e.g. TOP|LEFT (20) shifts up and left.
            if ((direction & ALL_DIRE) == ALL_DIRE) {
                g.drawString(str, x, y - 1, anchor);
                g.drawString(str, x + 1, y, anchor);
                g.drawString(str, x, y + 1, anchor);
                g.drawString(str, x - 1, y, anchor);
            } else if ((direction & RIGHTBOM) == RIGHTBOM) {
                g.drawString(str, x + 1, y + 1, anchor);
            } else {
                if ((direction & TOP) == TOP) {
                    g.drawString(str, x, y - 1, anchor);
                }
                if ((direction & RIGHT) == RIGHT) {
                    g.drawString(str, x + 1, y, anchor);
                }
                if ((direction & BOTTOM) == BOTTOM) {
                    g.drawString(str, x, y + 1, anchor);
                }
                if ((direction & LEFT) == LEFT) {
                    g.drawString(str, x - 1, y, anchor);
                }
            }
        }
        // The main text is drawn last so it sits on top of the outline copies.
        g.setColor(realStringColor);
        g.drawString(str, x, y, anchor);

    }

    /**
     * 字体滚动
     *
     * @param g
     * @param text     显示的文本
     * @param x        x
     * @param y        y
     * @param width    显示的宽度
     * @param step     每步移动的像素
     * @param space    两次显示的间隔
     * @param count    移动的次数索引
     */
    public static void drawRollString(Graphics g, String text, int x, int y, int width, int step, int space, int[] count) {
        // count is a one-element array holding the scroll offset, advanced by step each call so
        // the position carries over between frames.
        Font f = g.getFont();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, f.getHeight());
        // Using at least the box width keeps text shorter than the box scrolling fully out before
        // it repeats.
        int w = Math.max(width, f.stringWidth(text));
        g.drawString(text, x - count[0], y, 20);
        // A second copy follows w+space behind the first once it would become visible: with width
        // 100, text width 150 and space 20, it appears when count passes 70, at x-count+170.
        if (count[0] + width > w + space) {
            g.drawString(text, x - count[0] + w + space, y, 20);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        count[0] += step;

        // The offset wraps to 0 when it reaches w+space, the moment the second copy sits at x, so
        // the loop looks seamless.
        count[0] = count[0] >= w + space ? 0 : count[0];
    }

    /**
     * 缩放像素集合到指定区域的像素集合
     *
     * @param dstWidth
     * @param dstHeight
     * @param srcStride
     * @param srcWidth
     * @param srcHeight
     * @param data
     * @return
     */
    public static int[] scale(int dstWidth, int dstHeight, int srcStride, int srcWidth, int srcHeight, int[] data) {
        // Result rows are packed with stride dstWidth whatever srcStride is; a zero destination
        // size gives an empty array, and data must hold at least (srcHeight-1)*srcStride+srcWidth
        // values.
        int[] result = new int[dstWidth * dstHeight];
        for (int dstY = 0; dstY < dstHeight; dstY++) {
            int j = dstY * dstWidth;
            // Nearest neighbour; srcStride is the row stride of data. The source row is picked
            // before multiplying by the stride, so lookups start on a whole row. A 4x4 source with
            // stride 4 scaled to 2x2 reads data[0], [2], [8], [10].
            int srcRowStart = dstY * srcHeight / dstHeight * srcStride;
            for (int i = 0; i < dstWidth; i++) {
                // Truncating division repeats or skips columns: 3 columns scaled to 5 read
                // 0,0,1,1,2.
                int px = i * srcWidth / dstWidth;
                result[j + i] = data[srcRowStart + px];
            }
        }
        return result;
    }
}
