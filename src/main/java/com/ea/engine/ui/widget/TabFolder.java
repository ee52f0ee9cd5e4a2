package com.ea.engine.ui.widget;

/**
 * A container of tab pages. It reads like a Window. Only the screen loader creates it (by tag).
 */
public class TabFolder extends Window {

    public TabFolder() {
        super(TAB_FOLDER_WIDGET_TAG_INDEX);
    }
}
