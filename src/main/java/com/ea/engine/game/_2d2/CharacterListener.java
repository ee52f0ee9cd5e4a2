/*
 * Message callback that also lets an object paint itself onto Graphics.
 */
package com.ea.engine.game._2d2;

import com.ea.util.MessageCallback;

import javax.microedition.lcdui.Graphics;

public interface CharacterListener extends MessageCallback {
    boolean paintSelf(Graphics aG);
}
