package com.ea.engine.ui.widget;

import com.ea.engine.ui.FocusManager;
import com.ea.engine.ui.UI;

import javax.microedition.lcdui.Graphics;

/**
 * The root of the widget tree, as big as the canvas. It shows the current screen; popups and
 * windows go over the current screen (or over the desktop when there is none). Layout and
 * repaint requests end here and go to the canvas.
 */
public class Desktop extends Widget {
    private Screen currentScreen;
    private Screen previousScreen;
    /** The screens shown before the current one, oldest first. */
    private final java.util.Vector shown = new java.util.Vector();

    private Widget draggedWidget;
    /** Pointer offset from the dragged widget's origin. */
    private int dragOffsetX, dragOffsetY;

    public Desktop() {
        super(DESKTOP_WIDGET_TAG_INDEX);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isInWidgetTree() {
        return true;
    }

    public Desktop getDesktop() {
        return this;
    }

    public Screen getCurrentScreen() {
        return currentScreen;
    }

    public Screen getPreviousScreen() {
        return previousScreen;
    }

    /**
     * Shows a screen in place of the current one, which becomes the previous screen. Going to a
     * screen shown before (by name) goes back to it: the one before it becomes the previous screen,
     * so that "!back" from screen to screen leads back to where they were opened from. A null
     * screen changes nothing. Under the lock that EaCanvas hands events on with.
     */
    public synchronized void setCurrentScreen(Screen screen) {
        if (screen == null || screen == currentScreen) {
            return;
        }
        Screen old = currentScreen;
        int i = shown.size();
        while (--i >= 0 && !(screen.name != null && screen.name.equals(((Screen) shown.elementAt(i)).name)));
        if (i >= 0) {
            for (int k = shown.size(); --k >= i;)
                if (shown.elementAt(k) != screen)
                    ((Screen) shown.elementAt(k)).cleanUp(); // no longer one to go back to
            shown.setSize(i);
        } else if (old != null) {
            shown.addElement(old);
        }
        previousScreen = shown.isEmpty() ? null : (Screen) shown.lastElement();
        currentScreen = screen;
        if (old != null) {
            old.cleanUpWhenRemoved = i >= 0; // one to go back to keeps its bindings to its data
            old.remove();
            // a splash (a popup box shown for a while) stays over the screen shown next
            for (Widget w = old.popupLayer.getChild(), next; w != null; w = next) {
                next = w.next;
                if (w instanceof PopupBox && ((PopupBox) w).duration != -1) {
                    screen.addPopup(w);
                }
            }
        }
        // below the desktop's own popups
        add(screen, getChild(), false);
    }

    /**
     * Shows a popup box or window over the current screen.
     */
    public void addPopup(Widget widget) {
        if (currentScreen != null) {
            currentScreen.addPopup(widget);
        } else {
            add(widget);
        }
    }

    /**
     * The focus manager of the topmost widget that has one.
     */
    public FocusManager getCurrentFocusManager() {
        for (Widget w = getLastChild(); w != null; w = w.previous) {
            FocusManager fm = w.getCurrentFocusManager();
            if (fm == null) {
                fm = w.getFocusManager();
            }
            if (fm != null) {
                return fm;
            }
        }
        return null;
    }

    /**
     * Finds a widget by name on the current screen and its popups, on the desktop's popups, then
     * on the previous screen.
     */
    public Widget getWidget(String name) {
        Widget w = super.getWidget(name);
        if (w == null && previousScreen != null) {
            w = previousScreen.getWidget(name);
        }
        return w;
    }

    /**
     * The topmost shown window under a display point, or null.
     */
    public Widget getWindowAt(int x, int y) {
        Widget w = null;
        if (currentScreen != null) {
            w = windowAt(currentScreen.popupLayer, x, y);
        }
        return w != null ? w : windowAt(this, x, y);
    }

    private static Widget windowAt(Widget layer, int x, int y) {
        for (Widget w = layer.getLastChild(); w != null; w = w.previous) {
            if (w instanceof Window && w.isIndividuallyVisible()) {
                int wx = w.getDisplayX(), wy = w.getDisplayY();
                if (x >= wx && y >= wy && x < wx + w.width && y < wy + w.height) {
                    return w;
                }
            }
        }
        return null;
    }

    public Widget getDraggedWidget() {
        return draggedWidget;
    }

    /**
     * Starts dragging a widget from pointer (x, y), or moves the widget already dragged with the
     * pointer.
     */
    public void setDraggedWidget(Widget widget, int x, int y) {
        if (widget != draggedWidget) {
            draggedWidget = widget;
            dragOffsetX = x - widget.x;
            dragOffsetY = y - widget.y;
        } else {
            widget.setPosition(x - dragOffsetX, y - dragOffsetY);
        }
        invalidateAppearance();
    }

    /**
     * Ends the drag; with performLayout the widget is laid out again.
     */
    public void removeDraggedWidget(boolean performLayout) {
        Widget w = draggedWidget;
        draggedWidget = null;
        if (w != null && performLayout) {
            w.invalidate();
        }
        invalidateAppearance();
    }

    /**
     * Lays out what changed since the last pass.
     */
    public void revalidate() {
        if (isInvalidated()) {
            doLayout();
        }
    }

    protected void invalidate(Widget invalidateWidget) {
        super.invalidate(invalidateWidget);
        if (UI.isInitialized()) {
            UI.getCanvas().revalidateNextFrame();
        }
    }

    protected void invalidateAppearanceRegion(int x, int y, int width, int height) {
        if (UI.isInitialized()) {
            UI.getCanvas().repaintNextFrame(x, y, width, height);
        }
    }

    /**
     * A dragged widget outside the tree (a drag copy) is painted on top.
     */
    protected void paintChildrenImpl(Graphics g) {
        super.paintChildrenImpl(g);
        if (draggedWidget != null && draggedWidget.parent == null) {
            draggedWidget.paintImpl(g);
        }
    }
}
