/*
 * A popup screen built from a binary stream: initialize reads the active index, three menu ids,
 * the widget id, an optional name and then child widgets created by tag. Children whose ids match
 * the menu ids fill the first, second and third softkey menu slots. The popup's own FocusManager
 * consumes every key, and unhandled key types 10 and 12 with flags 32, 64 or 16 open the menu
 * chosen by getPopupBoxMenu. When added, a popup with a duration is pushed to the main Worker as a
 * task, and the task's onRemove callback removes the popup. An enter transition starts when the
 * popup is added. On removal it may clean up, drops its task, starts an exit transition and
 * requests a repaint.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.FocusManager;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.transition.Transition;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.util.Alignment;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Widget used to display Popup widget
 *
 */
public class PopupBox extends ActionWidget implements WorkerTask {

    public static final String UI_POPBOX_SUFFIX = ".scrn";
    /**
     * Keyed by Integer id and by name, and shared with clones.
     */
    private Hashtable widgetBuffer = new Hashtable();
    public static final int HEADER = 0x5343524E;
    public static final int END = 0x53454E44;
    public int fileLength;
    public String id;
    public byte version;
    public byte mode0;
    public byte mode;
    /**
     * -1 means the popup is never scheduled on the Worker when added.
     */
    int duration = -1;
    private final FocusManager focusManager;
    public boolean cleanUpWhenRemoved = true;
    private Menu firstMenu;
    private Menu secondMenu;
    private Menu thirdMenu;
    /**
     * -1 lets doLayout request first focus; otherwise focus is left as is.
     */
    private int activeIndex = -1;

    public PopupBox() {
        this(POPUP_BOX_WIDGET_TAG_INDEX);
    }

    public PopupBox(int tag) {
        super(tag);
        focusManager = new FocusManager(this, true) {

            public final boolean processKeyEvent(byte type, int keyFlag) {
                // The switch runs only for keys the base manager did not handle.
                if (!super.processKeyEvent(type, keyFlag)) {
                    switch (type) {
                        case 10:
                        case 12:
                            //open the matching softkey menu
                            if (keyFlag == 32 || keyFlag == 64 || keyFlag == 16) {
                                Menu subMenu = PopupBox.this.getPopupBoxMenu(keyFlag);
                                if (subMenu != null) {
                                    subMenu.processActionEvent();
                                }
                                // The key is consumed even when no menu is set for it.
                                return true;
                            }
                        default:

                    }
                }
                // Every path returns true, so no key event leaves the popup.
                return true;
            }

        };
    }


    public void initialize(DataInputStream dis) throws Exception {
        PopupBox screen = this;
        DataInputStream dataIn = dis;
        screen.activeIndex = dataIn.readByte();
        byte firstMenuIndex = dataIn.readByte();
        byte secondMenuIndex = dataIn.readByte();
        byte thirdMenuIndex = dataIn.readByte();

        ((Widget) screen).id = dataIn.readUnsignedByte();

        boolean bool = dataIn.readBoolean();
        if (bool) {
            screen.name = dataIn.readUTF();
        }

        // Unsigned, so 0 to 255 children.
        int count = dataIn.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int tag = dataIn.readUnsignedByte();
            Widget widget = UI.convertWidgetTag(tag);
            // Each child's data follows its tag in the same stream.
            widget.initialize(dataIn);
            // A matching child fills at most one slot and must be a Menu, or the cast throws. For
            // example, with firstMenuIndex 3 the child with id 3 becomes firstMenu.
            if (firstMenuIndex == widget.id) {
                screen.firstMenu = (Menu) widget;
            } else if (secondMenuIndex == widget.id) {
                screen.secondMenu = (Menu) widget;
            } else if (thirdMenuIndex == widget.id) {
                screen.thirdMenu = (Menu) widget;
            }
            // Every child is added, menus included.
            screen.add(widget);
        }
    }

    public int getEnd() {
        return END;
    }

    public int getHeader() {
        return HEADER;
    }

    public boolean isCleanUpWhenRemoved() {
        return cleanUpWhenRemoved;
    }

    public void setCleanUpWhenRemoved(boolean b) {
        this.cleanUpWhenRemoved = b;
    }

    /**
     * @return a handle to this popupbox's FocusManager instance
     */
    public FocusManager getFocusManager() {
        return this.focusManager;
    }

    public boolean isFocusable() {
        return false;
    }

    public Alignment getAlign() {
        return Widget.DEFAULT_ALIGN;
    }

    public void paintImpl(Graphics graphics) {
        super.paintImpl(graphics);
    }

    public void setDuration(int ms) {
        duration = ms;
    }

    /**
     * place widget at new location
     */
    public void doLayout() {
        super.doLayout();
        Widget w;
        if (activeIndex == -1) {
            // A hidden focused widget is treated like no focus, so a visible one is requested.
            if ((w = focusManager.getFocusedWidget()) == null || (w != null && !w.isVisible())) {
                focusManager.requestFirstFocus();
            }
        }
    }

    public Menu getPopupBoxMenu(int keyFlag) {
        // Key flag 16 always gives the third menu. Which of 32 and 64 gives the first menu depends on
        // UI.firstIsLeft. For example, with firstIsLeft set, key flag 64 gives the second menu.
        if (keyFlag == 16) {
            return thirdMenu;
        } else if ((UI.firstIsLeft && keyFlag == 32) || (!UI.firstIsLeft && keyFlag == 64)) {
            return firstMenu;
        } else {
            return secondMenu;
        }
    }

    public Menu getFirstMenu() {
        return firstMenu;
    }

    public Menu getSecondMenu() {
        return secondMenu;
    }

    public Menu getThirdMenu() {
        return thirdMenu;
    }

    public void measure(Widget parent) {
        // Fills the parent's bounds, so the parent must be non-null.
        setBounds(parent.x, parent.y, parent.width, parent.height);
    }


    protected void onAdded(Widget par) {
        super.onAdded(par);
        if (duration != -1) {
            // When the Worker drops this task, onRemove removes the popup.
            Worker.mainWorker.pushTask(this, 0, duration);
        }
        startTransition("enter");
    }

    protected void onRemoved(Widget par) {
        // Cleanup happens before the task is dropped and the exit transition starts.
        if (cleanUpWhenRemoved) {
            cleanUp();
        }
        Worker.mainWorker.removeTask(this);
        Transition t = startTransition("exit");
        if (t != null) {
            // Any exit transition is positioned against the parent the popup just left.
            t.setParentPosition(par);

        }
        UI.getCanvas().repaintNextFrame();
    }

    public void onRemove(int taskId) {
        // Worker callback; removing the task detaches the popup from its parent.
        remove();
    }

    public boolean run(int taskId) {
        // No per-run work.
        return true;
    }

    public String getTaskName() {
        return new StringBuffer("PopupBoxTask ").append(name).toString();
    }

    public boolean processPointerEvent(byte type, int x, int y) {
        return false;
    }

    /**
     * Add to widget buffer
     *
     * @param widget
     */
    public void addScreenBuf(Widget widget) {
        // A named widget is stored under both its id and its name, and a later widget with the
        // same key replaces the earlier one.
        widgetBuffer.put(new Integer(widget.id), widget);
        if (widget.name != null) {
            widgetBuffer.put(widget.name, widget);
        }
    }

    public void addInlineWidget(InlineWidget widget, DataProvider dataProvider) {
        // The widget is linked to this popup, not added as a child, and is bound only when a
        // provider is given.
        widget.setTopParentContainer(this);
        if (dataProvider != null) {
            dataProvider.bind(widget, true);
        }
    }

    /**
     * Get widget from buffer
     *
     * @param id
     * @return Widget
     */
    public Widget getBufferWidget(Object id) {
        // Accepts an Integer id or a String name, and returns null on a miss.
        return (Widget) widgetBuffer.get(id);
    }

    public PopupBox getBufferPopupBox(String id) {
        // Throws ClassCastException if the widget under that key is not a PopupBox.
        return (PopupBox) getBufferWidget(id);
    }

    public Widget clone(Widget widget) {
        PopupBox popupBox;
        if ((popupBox = (PopupBox) widget) == null) {
            popupBox = new PopupBox(tag);
        }

        super.clone(popupBox);

        // reference menu
        Widget item = popupBox.getChild();
        // Points the clone's menu slots at its own children with matching ids, so its softkeys
        // open its own menus.
        while (item != null) {
            if (firstMenu != null && item.id == firstMenu.id) {
                popupBox.firstMenu = (Menu) item;
            } else if (secondMenu != null && item.id == secondMenu.id) {
                popupBox.secondMenu = (Menu) item;
            } else if (thirdMenu != null && item.id == thirdMenu.id) {
                popupBox.thirdMenu = (Menu) item;
            }
            item = item.next;
        }

        // reference widgets
        popupBox.widgetBuffer = widgetBuffer;

        return popupBox;
    }

}
