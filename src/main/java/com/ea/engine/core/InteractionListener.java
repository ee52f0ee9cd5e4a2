package com.ea.engine.core;

import javax.microedition.lcdui.Graphics;

/**
 * Interface , specifies the methods implemented for a sprite interaction
 */

public interface InteractionListener {

    /**
     * 触屏事件
     * @param id 指针编号
     * @param event 事件类型
     * @param x 触点x
     * @param y 触点y
     * @return 是否已处理该事件
     */
    public boolean onPointerEvent(int id, byte event, int x, int y);
    /**
     * Key input is reported here, returning a boolean the same way the pointer callback does.
     */
    public boolean onKeyEvent(int key, byte upDown, int sequenceLen);
    public void paint(int splis, Graphics graphics, int CmdID1, int CmdID2);
}
