package com.ea.engine.ui.widget;

/**
 * A tab page. It reads like an ActionWidget. Only the screen loader creates it (by tag).
 */
public class TabItem extends ActionWidget {

    public TabItem() {
        super(TAB_ITEM_WIDGET_TAG_INDEX);
    }

    /**
     * A tab page's button. It reads like a Button with its own tag (the common tail only).
     */
    public static class TabItemButton extends Button {

        public TabItemButton() {
            super(TAB_ITEM_BUTTON_WIDGET_TAG_INDEX);
        }
    }
}
