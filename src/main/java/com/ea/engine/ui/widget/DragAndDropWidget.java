/*
 * A button that can be dragged and that runs separate action strings on long press and on drop. On
 * pointer event 24 it hands the desktop a double-size clone of itself, centered over the original,
 * as the dragged widget; events 22, 23 and 21 then move, drop or release that clone. Its stream
 * readers read their own field layout and then call Button's readers, which read the button block
 * only for the button tag.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.UI;

import java.io.DataInputStream;

public class DragAndDropWidget extends Button
{
    private String onLongPress;
    private String onDrop;
    /**
     * Checked when starting and moving a drag, not for event 23 or event 21.
     */
    private boolean dragEnable = true;

    public DragAndDropWidget()
    {
        super(DRAG_AND_DROP_WIDGET_TAG_INDEX);
    }

    public DragAndDropWidget(int tag)
    {
        super(tag);
    }

    public DragAndDropWidget(String hint)
    {
        super(hint);
    }

    public void initialize(DataInputStream dis) throws Exception
    {

        Widget widget;
        // Order after the control id: focus, lost focus, action, long press, drop and text, each
        // behind a presence flag; initializeControl reads the same order.
        short controlId = dis.readShort();
        if ((widget = UI.getControl(controlId)) != null)
        {
            widget.clone(this);
        }

        if (dis.readBoolean())
        {
            setOnFocus(dis.readUTF());
        }

        if (dis.readBoolean())
        {
            setOnLostFocus(dis.readUTF());
        }

        if (dis.readBoolean())
        {
            setOnAction(dis.readUTF());
        }

        if (dis.readBoolean())
        {
            setOnLongPress(dis.readUTF());
        }

        if (dis.readBoolean())
        {
            setOnDrop(dis.readUTF());
        }

        if (dis.readBoolean())
        {
            setText(dis.readUTF());
        }

        super.initialize(dis);
    }

    public void initializeControl(DataInputStream dis) throws Exception
    {
        Widget widget;
        short controlId = dis.readShort();
        if ((widget = UI.getControl(controlId)) != null)
        {
            widget.clone(this);
        }

        if (dis.readBoolean())
        {
            setOnFocus(dis.readUTF());
        }

        if (dis.readBoolean())
        {
            setOnLostFocus(dis.readUTF());
        }

        if (dis.readBoolean())
        {
            setOnAction(dis.readUTF());
        }

        if (dis.readBoolean())
        {
            setOnLongPress(dis.readUTF());
        }

        if (dis.readBoolean())
        {
            setOnDrop(dis.readUTF());
        }
        
        if (dis.readBoolean())
        {
            setText(dis.readUTF());
        }

        super.initializeControl(dis);
    }

    public String getOnLongPress()
    {
        return onLongPress;
    }

    public void setOnLongPress(String onLongPress)
    {
        this.onLongPress = onLongPress;
    }

    public String getOnDrop()
    {
        return onDrop;
    }

    public void setOnDrop(String onDrop)
    {
        this.onDrop = onDrop;
    }

    public void setDragEnable(boolean dragEnable)
    {
        this.dragEnable = dragEnable;
    }
    
    public boolean isDragEnable()
    {
        return dragEnable;
    }

    public boolean processPointerEvent(byte event, int x, int y)
    {
        Desktop desktop = getDesktop();

        // Without a desktop no event is handled.
        if (desktop == null)
        {
            return false;
        }

        if (isEnabled() && isDragEnable() && event == 24)
        {
            // Start dragging an enlarged copy centered over this widget
            desktop.removeDraggedWidget(true);
            DragAndDropWidget draggedWidget = (DragAndDropWidget) clone(null);
            draggedWidget.name = "dndclone";
            draggedWidget.setBounds(x, y, width, height);
            draggedWidget.scale(width << 1, height << 1);
            // scale has already doubled the size and scaled the origin; this replaces the origin
            // so the clone is centered on the original, for example width 40 gives 80 and x equals
            // display x minus 20.
            draggedWidget.x = getDisplayX() + ((width - draggedWidget.width) / 2);
            draggedWidget.y = getDisplayY() + ((height - draggedWidget.height) / 2);
            draggedWidget.markAsPack();
            desktop.setDraggedWidget(draggedWidget, x, y);
            markAsValidate();
            // The result of the long-press action decides what this event returns.
            return processLongPressEvent();
        }
        else if (isEnabled() && isDragEnable() && event == 22 && desktop.getDraggedWidget() == this)
        {
            desktop.setDraggedWidget(this, x, y);
            markAsValidate();
            return true;
        }
        else if (isEnabled() && event == 23)
        {
            if (desktop.getDraggedWidget() == this)
            {
                desktop.removeDraggedWidget(false);
            }
            // A drop releases the drag when this is the dragged clone, then runs the drop action
            // even when dragging is disabled.
            return processDropEvent();
        }
        else if (isEnabled() && event == 21)
        {
            if (desktop.getDraggedWidget() == this)
            {
                desktop.removeDraggedWidget(false);
            }
            return super.processPointerEvent(event, x, y);
        }
        else
        {
            return super.processPointerEvent(event, x, y);
        }
    }

    /**
     * Returns true only when a long-press action string is set; the string goes to
     * processActionString with false.
     */
    public boolean processLongPressEvent()
    {
        if (onLongPress != null)
        {
            processActionString(onLongPress, false);
            return true;
        }
        return false;
    }

    public boolean processDropEvent()
    {
        if (onDrop != null)
        {
            processActionString(onDrop, false);
            return true;
        }

        return false;
    }

    public void scale(int newWidth, int newHeight)
    {
        // Only direct children are visited through the next chain, and each Chip child is doubled
        // whatever the arguments are.
        Widget widget = getChild();
        while (widget != null)
        {
            if (widget instanceof Chip)
            {
                Chip chip = (Chip) widget;
                chip.scale(chip.getWidth() << 1, chip.getHeight() << 1);
            }
            widget = widget.next;
        }
        // Own bounds are scaled by new to current size before width and height change, so getWidth
        // still returns the old size.
        x = x * newWidth / getWidth();
        y = y * newHeight / getHeight();
        width = newWidth;
        height = newHeight;
    }

    public Widget clone(Widget nullWidget)
    {
        DragAndDropWidget dragAndDropWidgetClone = (DragAndDropWidget) nullWidget;

        if (dragAndDropWidgetClone == null)
        {
            dragAndDropWidgetClone = new DragAndDropWidget(tag);
        }

        super.clone(dragAndDropWidgetClone);

        // Button's clone has already copied the key, ids and text; only the drag fields are added
        // here.
        dragAndDropWidgetClone.onLongPress = onLongPress;
        dragAndDropWidgetClone.onDrop = onDrop;
        dragAndDropWidgetClone.dragEnable = dragEnable;
        
        return dragAndDropWidgetClone;
    }

}
