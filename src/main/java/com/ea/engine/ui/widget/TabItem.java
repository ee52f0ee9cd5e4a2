package com.ea.engine.ui.widget;

/**
 * A tab page. It reads like an ActionWidget. Only the screen loader creates it (by tag).
 */
public class TabItem extends ActionWidget {

    public TabItem() {
        super(23);
    }

    /**
     * A tab page's button. It reads like a Button with its own tag (the common tail only).
     */
    public static class TabItemButton extends Button {

        public TabItemButton() {
            super(24);
        }
    }
}
