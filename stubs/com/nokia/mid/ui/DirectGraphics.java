/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics (a device API that no
 * package registry serves), here a class. Only the members the client calls: drawImage with the
 * flip and rotate manipulations, done through MIDP Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image with a manipulation: a flip, a counter-clockwise rotation, or a flip
     * followed by a rotation.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = manipulation & 0x0FFF;
        // a vertical flip is a horizontal flip turned by 180 degrees
        if (flipV) {
            flipH = !flipH;
            rotation += 180;
        }
        rotation %= 360;
        // Nokia turns counter-clockwise, MIDP clockwise
        int transform;
        if (flipH) {
            transform = rotation == 90 ? Sprite.TRANS_MIRROR_ROT270
                    : rotation == 180 ? Sprite.TRANS_MIRROR_ROT180
                    : rotation == 270 ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_MIRROR;
        } else {
            transform = rotation == 90 ? Sprite.TRANS_ROT270
                    : rotation == 180 ? Sprite.TRANS_ROT180
                    : rotation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
