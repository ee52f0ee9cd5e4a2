package com.ea.engine.ui.widget;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.FocusManager;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.transition.Transition;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * A Widget that contain widgets and popups
 */
public class Window extends ActionWidget {
	/**
	 * Each buffered widget may be stored twice: under an Integer of its id and under its name.
	 * Lookups must pass the matching key type.
	 */
	private final Hashtable bufferWidgets = new Hashtable();
    public static final String UI_WINDOW_SUFFIX = ".scrn";

    /**
     * HEADER and END are the 4-byte markers returned by getHeader and getEnd.
     */
    public static final int HEADER = 0x5343524E;
    public static final int END = 0x53454E44;
    
    private final FocusManager focusManager;
    
    protected final PopupContainer popupContainer;

    /**
     * This is not added as a regular child. Window syncs its bounds, lays it out and paints it
     * after the children, so popups draw on top.
     */
    final class PopupContainer extends Widget {
        private final Window window;
        
        public PopupContainer() {
            // The parent is assigned directly instead of by add, which keeps the container out of
            // the window's child list.
            this.parent = window = Window.this;
        }

        /**
         * A popup that has a focus manager becomes the current one for this window.
         */
        protected final void onChildAdded(Widget widget) {
            //try to get the focus manager of the widget
            FocusManager fm = widget.getFocusManager();

            if (fm != null) {
                window.pushPopupFocusManager(fm);
            }
        }

        /**
         * Removing the popup drops its focus manager, wherever it sits in the stack.
         */
        protected final void onChildRemoved(Widget widget) {
            //try to get the focus manager of the widget
            FocusManager fm = widget.getFocusManager();

            if (fm != null) {
                window.removePopupFocusManager(fm);
            }
        }
    }
    
    public String id;
    
    public int fileLength;
    public byte version;
    public byte mode0;
    public byte mode;
    

    //indicate whether this window should cleanup when removed also
    public boolean cleanUpWhenRemoved = true;

    //indicate if this window is draggable
    private boolean dragEnable = true;

    //The index of the initial focus widget
    private int focusIndex = -1;

    //a flag to mark as the first measured
    private boolean measured = false;

    //the focus managers of all the window's popups
    private final Stack popupFocusManagers = new Stack();
    
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);

        //make sure the container have the same bounds with this
        popupContainer.setBounds(0, 0, width, height);
    }

    /**
     * Remove all the popup widget have the specified tag
     */
    public void removeAllPopupFromTag(int tag) {
        // The next sibling is read before remove() so that iteration continues along the original
        // list.
        for (Widget popup = popupContainer.getChild(); popup != null; ) {
            if (tag == popup.tag) {
                Widget next = popup.next;

                popup.remove();
                popup = next;
            } else {
                popup = popup.next;
            }
        }
    }

    /**
     * Remove all the popup boxes
     */
    public void removeAllPopupBox() {
        removeAllPopupFromTag(WidgetConstants.POPUP_BOX_WIDGET_TAG_INDEX);
    }

    /**
     * Add a widget as popup
     */
    public void addPopup(Widget widget) {
        popupContainer.add(widget);
    }
    
    /**
     * Get the current topmost focus manager that handles events for this window
     */
    public FocusManager getCurrentFocusManager() {
        //the last pushed popup focus manager wins, else the window's own
        return popupFocusManagers.isEmpty() ? focusManager:(FocusManager) popupFocusManagers.lastElement();
    }
    
    /**
     * Find the widget with the specified id, also among the popups
     */
    public Widget getWidget(String id){
        // The window's own tree is searched first, so a child shadows a popup with the same id.
        Widget widget = super.getWidget(id);
        if(widget == null){
            widget = popupContainer.getWidget(id);
        }
        return widget;
    }

    /**
     * Push focus adapter for the widget's popups into a stack
     */
    public void pushPopupFocusManager(FocusManager fm) {
        // Null and already-pushed managers are ignored, so each manager appears at most once.
        if (fm != null && !popupFocusManagers.contains(fm)) {
            popupFocusManagers.push(fm);

            //request focus if the window don't have the first focus
            if (focusIndex == -1 && fm.getFocusedWidget() == null) {
                fm.requestFirstFocus();
            }
        }
    }

    /**
     * Remove a popup focus manager from the stack
     */
    public void removePopupFocusManager(FocusManager fm) {
        // This removes the manager from any position, not just the top. It does nothing if the
        // manager is absent.
        popupFocusManagers.removeElement(fm);
    }

    /**
     * Initialize a new instance of Window
     */
    public Window() {
        this(WidgetConstants.WINDOW_WIDGET_TAG_INDEX);
    }

    /**
     * Initialize a new instance of Window
     */
    public Window(int tag) {
        super(tag);

        popupContainer = new PopupContainer();

        focusManager = new FocusManager(this, false) {
            final Window window = Window.this;
            
            //handle the pointer events for a window
            public final boolean processPointerEvent(byte type, int x, int y) {
                FocusManager fm = window.getCurrentFocusManager();

                //let the top most popup focus manager handle it first
                if (fm != this && fm.processPointerEvent(type, x, y)) {
                    return true;
                }
                
                // The window's own handler always sees type 20; other types reach it only if
                // normal focus handling declined them.
                boolean normalHandle = super.processPointerEvent(type, x, y),
                        triggerHandle = (type == 20 || !normalHandle) ? window.processPointerEvent(type, x, y) : false;

                return normalHandle || triggerHandle;
            }
        };
       
    }

    /**
     * The read order must match the stream layout: focus index as a signed byte (-1 means none),
     * focusable, drag flag, inherited fields, then the child count and each child's tag followed
     * by its data.
     */
    public void initialize(DataInputStream is) throws Exception{
        focusIndex = is.readByte();
        focusable = is.readBoolean();
        dragEnable = is.readBoolean();
        super.initialize(is);
        // The count is unsigned, so 0 to 255 children.
        int widgetNum = is.readUnsignedByte();
        for (int i = 0; i < widgetNum; i++) {
            int widgetTag = is.readUnsignedByte();
            Widget w = UI.convertWidgetTag(widgetTag);
            w.initialize(is);
            add(w);
        }
    }

    public int getEnd() {
        return END;
    }

    public int getHeader() {
        return HEADER;
    }

    /**
     * Check if this window should clean up when it's removed
     * from Desktop
     */
    public boolean isCleanUpWhenRemoved() {
        return cleanUpWhenRemoved;
    }

    /**
     * Set the flag to indicate whether perform cleanup
     * when this window is removed from Desktop
     */
    public void setCleanUpWhenRemoved(boolean cleanUpWhenRemoved) {
        this.cleanUpWhenRemoved = cleanUpWhenRemoved;
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    /**
     * Check if this window is focusable
     */
    public boolean isFocusable() {
        // This always returns false, so the window itself never takes focus.
        return false;
    }

    /**
     * Make this window draggable or not in a drag environment
     */
    public void setDragEnable(boolean dragEnable) {
        this.dragEnable = dragEnable;
    }

    /**
     * Check if this window is draggable
     */
    public boolean isDragEnable() {
        return dragEnable;
    }

    /**
     * Do layout on all the children
     */
    public void doLayout() {
        super.doLayout();
        popupContainer.doLayout();

        //set the initial focus if necessary
        if (focusIndex == -1) {
            Widget focus = focusManager.getFocusedWidget();

            if (focus == null || (focus != null && !focus.isVisible())) {
                focusManager.requestFirstFocus();
            }
        }
    }

    /**
     * Just make sure the layout for this window is initialized
     */
    public void measure(Widget parent) {
        //measure only the first time, afterwards just layout
        if (!measured) {
            super.measure(parent);
            measured = true;
        } else {
            doLayout();
        }
    }

    /**
     * Process down, drag or release events
     */
    public boolean processPointerEvent(byte type, int x, int y) {
        // Without a desktop no event is claimed. Type 20 always claims the event and sends the
        // window to back, starting a drag only if enabled. Type 22 moves only the window being
        // dragged. Types 21 and 23 drop it and are always claimed.
        Desktop desktop = getDesktop();

        if (desktop == null) {
            return false;
        } else if (type == 20) {
            if (isDragEnable()) {
                desktop.setDraggedWidget(this, x, y);
                markAsValidate();
            }

            sendToBack();

            return true;
        } else if (type == 22) {
            if (isDragEnable()) {
                if (desktop.getDraggedWidget() == this) {
                    desktop.setDraggedWidget(this, x, y);
                    markAsValidate();
                    return true;
                }
            }
        } else if (type == 21 || type == 23) {
            if (isDragEnable()) {
                //drop the window if necessary (perform layout is necessary)
                if (desktop.getDraggedWidget() == this) {
                    desktop.removeDraggedWidget(true);
                }
            }

            //the intent is handle
            return true;
        }

        return false;
    }

    /**
     * When the window is added, start the enter transition
     */
    protected void onAdded(Widget parent) {
        super.onAdded(parent);
        
        //start the enter transition
        startTransition("enter");
    }

    /**
     * Clean up itself if necessary then notify the desktop to perform a repaint
     * to clear the last drawing paint.
     */
    protected void onRemoved(Widget parent) {
        //cleanup the screen at the first time
        if(cleanUpWhenRemoved) cleanUp();

        //start the exit transition
    	Transition trail = startTransition("exit");
    	
        // startTransition may return null when there is nothing to play; the parent position is
        // then skipped.
        if(trail != null){
        	//pass the position of the parent the window was removed from
        	trail.setParentPosition(parent);
        }
        
        //just repaint the screen
        UI.getCanvas().repaintNextFrame();
    }

    /**
     * Make sure the popup container will be draw on top of every stuff
     */
    protected void paintChildrenImpl(Graphics g) {
        super.paintChildrenImpl(g);
        popupContainer.paintImpl(g);
    }
    
    public void addScreenBuf(Widget w) {
        // A later widget with the same id or name replaces the earlier entry.
        bufferWidgets.put(new Integer(w.id), w);

        if (w.name != null) bufferWidgets.put(w.name, w);
    }
    
    public void addInlineWidget(InlineWidget inlineWidget, DataProvider dpd) {
        inlineWidget.setTopParentContainer(this);
        // The top parent is set even when no provider is given to bind.
        if (dpd != null) dpd.bind(inlineWidget, true);
    }

    public Widget getBufferWidget(Object id) {
        return (Widget) bufferWidgets.get(id);
    }
    
    public PopupBox getBufferPopupBox(String widgetId) {
        // This returns null when absent. It throws ClassCastException if the entry is not a
        // PopupBox. A String key finds only name-keyed entries.
        return (PopupBox) getBufferWidget(widgetId);
    }
}
