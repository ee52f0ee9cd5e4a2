/*
 * Represents a node of a UI tree built from screen data: each widget links to its parent and to
 * its siblings, and a parent holds the head and tail of its children as a doubly linked list. add
 * and remove edit that list under the parent's lock, the reorder methods edit it as well, and
 * paint, hit tests and focus search walk it. Layout runs top down: setBounds or setSize calls
 * doLayout, which measures each child from its stored mode, position and size (in pixels or in
 * 1024ths of the parent), and the child's setBounds recurses in turn. invalidate flags a widget
 * and its ancestors, and a flagged widget lays itself out again on its next setBounds even when
 * its bounds are unchanged. Data binding pulls values from a DataProvider into setAttribute,
 * shortcut actions are registered with a FocusManager and run through UI, and a started Transition
 * takes over painting until it reports completion.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.FocusManager;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.transition.Transition;
import com.ea.util.Alignment;
import com.ea.util.BooleanUtil;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.structure.LinkedList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 可视对象
 */
public class Widget implements WidgetConstants {

    /**
     * Bit 0 of the flags byte that initialize reads; when it is set, the widget starts visible.
     */
    public static final byte MARK_VISIBLE = 0x01;

    /** The flags byte of the screen file: MARK_VISIBLE and the bits of the widget's class. */
    protected byte flags;

    /**
     * The alignment a widget has until initialize or initializeControl reads another;
     * measurePosition and measureCorrection use it in positioned mode.
     */
    protected final static Alignment DEFAULT_ALIGN = Alignment.TOP_LEFT;

    /** 标签 */
    public final int tag;
    /**
     * Taken from WIDGET_TAGS when the widget is built from a tag in range, null for a tag beyond
     * the table, or given directly with tag set to -1; clone uses the -1 to pick the matching
     * constructor.
     */
    public final String tagName;

    /** 控件ID */
    public int id = -1;

    /** 控件名称或代表数据绑定语句 */
    public String name;

    /** 父控件 */
    public Widget parent;

    /** 前一个兄弟节点 */
    public Widget previous;

    /** 后一个兄弟节点 */
    public Widget next;

    /** 孩子节点列表 */
    private Widget child, lastChild;

    /** 坐标 */
    public int x, y;

    /** 大小 */
    public int width, height;

    /** 半宽 */
    private int halfWidth;

    /** 半高 */
    private int halfHeight;

    /** 是否可见 */
    protected boolean visible = true;

    /** 快捷键动作 */
    private Hashtable shortcutActions = null;

    /**
     * Starts true so that the first applyShortcutsAssociation call walks this subtree;
     * addShortcutAction sets it again on this widget and its ancestors.
     */
    private boolean shortcutsInvalidated = true;

    /**
     * Source of values for data binding: applyDataBinding asks it for the value named by name, and
     * cleanUp unbinds this widget from it.
     */
    protected DataProvider dataProvider = null;

    /** 是否由该可视对象引起其父对象和子对象布局无效<br>
     * 换句话说为false时，表示父对象及子对象布局有效 */
    private boolean invalidated = true;

    /** 对于父对象定位的对齐方式 */
    public Alignment align = DEFAULT_ALIGN;

    /**
     * Set by pack; a packed widget ignores measure(), so it keeps the size pack gave it when its
     * parent lays out.
     */
    protected boolean packed = false;

    /** 背景色 */
    private int backgroundColor = -1;

    /** 可否穿透性，默认不可穿透 */
    private boolean penetrable = false;

    /**
     * Transitions keyed by name; startTransition makes one the runningTransition. transitionActive
     * marks a started transition, and transitionInitialized marks that paintTransition has called
     * its init; while either is set, paintImpl draws nothing.
     */
    private Hashtable transitions;
    private Transition runningTransition;
    private boolean transitionInitialized;
    private boolean transitionActive;

    /** 是否为导航控件 */
    public boolean isGuideWidget = false;

    /** 导航控件动作*/
    public static final String GUIDE_ACTION = "guideAction";

    /** 导航控件*/
    public Widget guideWidget;

    /*水平和竖直的两种布局方式：像素和百分比布局*/
    protected static final byte PIXEL = 0x00;
    /**
     * A PERCENT value is in 1024ths of the parent's width or height: the measure methods multiply
     * by the parent size and shift right by 10, so 512 means half.
     */
    protected static final byte PERCENT = 0x01;

    /** 定位模式，0：定位，1：拉伸 */
    private byte horizontalLayoutMode = PERCENT;
    /**
     * PIXEL mode places a box of the stored size by align plus an offset. PERCENT mode treats
     * position and size as insets from the parent's near and far edges, stretching the widget
     * between them.
     */
    private byte verticalLayoutMode = PERCENT;

    /** 位置类型，0代表像素，1代表百分比位置*/
    private byte horizontalPositionType = PIXEL;

    /** 大小类型，0代表像素，1代表百分比大小*/
    private byte horizontalSizeType = PIXEL;
    private byte verticalPositionType = PIXEL;
    private byte verticalSizeType = PIXEL;

    /** 水平、竖直位置和大小相关变量*/
    private short horizontalPosition;
    /**
     * Read from the stream and used by measureSize, measurePosition, measureCorrection and
     * measureInflate; each one is read as pixels or 1024ths according to its matching type field.
     */
    private short horizontalSize;
    private short verticalPosition;
    private short verticalSize;
    /**
     * 构造可视对象
     */
    public Widget() {
        this(0);
    }

    /**
     * 构造可视对象
     */
    public Widget(int tag) {
        this.tag = tag;
        // A tag beyond WIDGET_TAGS leaves tagName null, which toString then shows.
        if (tag < WIDGET_TAGS.length) {
            tagName = WIDGET_TAGS[tag];
        } else {
            tagName = null;
        }
    }

    /**
     * 构造可视对象
     */
    public Widget(String tagName) {
        this.tagName = tagName;
        // -1 marks a widget named by a string instead of a tag; clone checks it to rebuild the
        // copy the same way.
        this.tag = -1;
    }

    /**
     * 构造可视对象
     */
    public Widget(byte[] data) {
        this(createStream(data));
    }

    /**
     * 创建字节数组的输入流
     */
    protected static ByteArrayInputStream createStream(byte[] data) {
        // Closing a ByteArrayInputStream has no effect, so the returned stream can still be read
        // by the constructor that receives it.
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            stream.close();
        } catch (Exception e) {
        }
        return stream;
    }

    /**
     * 构造可视对象
     */
    public Widget(InputStream stream) {
        this(0);
        try {
            // Wraps the stream only when it is not already a DataInputStream. A failure in init is
            // logged, not thrown, so the widget keeps whatever id, name and children were read
            // before it.
            init(stream instanceof DataInputStream ? (DataInputStream) stream : new DataInputStream(stream));
        } catch (Exception e) {
            Log.error("构建" + this + "失败", e);
        }
    }

    /**
     * 获取属性
     */
    public Object getAttribute(String key) {
        // Matches the key against the names in WIDGET_ATTRIBUTES: the boxed id, the binding name,
        // the data provider, or the widget focused in this tree's focus manager. An unknown key,
        // or the focus key with no manager, gives null.
        if (WIDGET_ATTRIBUTES[ID_ATTRIBUTE_INDEX].equals(key)) {
            return new Integer(id);
        }
        if (WIDGET_ATTRIBUTES[NAME_ATTRIBUTE_INDEX].equals(key)) {
            return name;
        }

        if (WIDGET_ATTRIBUTES[DATAPROVIDER_ATTRIBUTE_INDEX].equals(key)) {
            return getDataProvider();
        }

        if (WIDGET_ATTRIBUTES[FOCUSED_WIDGET_ATTRIBUTE_INDEX].equals(key)) {
            FocusManager focus = getFocusManager();
            if (focus != null) {
                return focus.getFocusedWidget();
            }
        }
        return null;
    }

    /**
     * 设置布尔类型的属性
     */
    public boolean setAttribute(String key, Object value) {
        // The key is not checked: in this class a Boolean under any key sets visibility and
        // reports success, while other values, including null, report false. applyDataBinding uses
        // the result to decide whether to log a warning.
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            setVisible(((Boolean) value).booleanValue());
            return true;
        }
        return false;
    }

    /**
     * -1 removes the background, since paint fills only for other values.
     */
    public void setColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * 获取指定标签的祖先可视对象
     */
    public Widget getParentInstance(int tag) {
        // This widget is checked before its ancestors, so a widget whose own tag matches returns
        // itself.
        if (this.tag == tag) {
            return this;
        }
        if (parent != null) {
            return parent.getParentInstance(tag);
        }
        return null;
    }

    /**
     * 获取孩子
     */
    public Widget getChild() {
        return child;
    }

    /**
     * 获取最后一个孩子
     */
    public Widget getLastChild() {
        return lastChild;
    }

    /**
     * 获取相对于父节点的坐标x
     */
    public int getX() {
        return x;
    }

    /**
     * 获取相对于父节点的坐标y
     */
    public int getY() {
        return y;
    }

    public int getDisplayX() {
        // Adds the x of each widget up to and including the root, giving a position in the root's
        // coordinates; e.g. x 10 under a parent at 30 whose root is at 5 gives 45.
        int parentDisplayX = parent != null ? parent.getDisplayX() : 0;
        return parentDisplayX + x;
    }

    public int getDisplayY() {
        int parentDisplayY = parent != null ? parent.getDisplayY() : 0;
        return parentDisplayY + y;
    }

    /**
     * 获取宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 获取高度
     */
    public int getHeight() {
        return height;
    }

    /**
     * 设置边界
     */
    public void setBounds(int x, int y, int width, int height) {
        // A flagged widget lays out even when its bounds are unchanged; this is how invalidate,
        // which changes no bounds, takes effect when the parent next measures it.
        Log.innerDebug("setBounds " + this + " " + x +" "+ y +" "+ width +" "+ height);
        if (invalidated
                || this.x != x || this.y != y
                || this.width != width || this.height != height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // Half sizes are cached for getOtherFocus, which compares widget centres; integer
            // division rounds down, so width 101 gives 50.
            this.halfWidth = width / 2;
            this.halfHeight = height / 2;

            // Clears the invalidated flag and measures the children against the new size.
            doLayout();
        }
    }

    /**
     * 设置大小
     */
    public void setSize(int width, int height) {
        // Unlike setBounds, this does nothing while the size is unchanged, even for an invalidated
        // widget.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            this.halfWidth = width / 2;
            this.halfHeight = height / 2;

            doLayout();
        }
    }

    public void setPosition(int x, int y) {
        // Children keep coordinates relative to this widget, so moving it needs no relayout and
        // invalidates nothing.
        if (this.x != x || this.y != y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * 可视对象是否能够显示
     */
    public boolean isVisible() {
        // True only when this flag and every ancestor's flag are set and the topmost ancestor's
        // isVisible returns true; in this class a widget with no parent returns false, so a
        // detached widget is not visible.
        if (visible) {
            if (parent != null) {
                return parent.isVisible();
            }
            return false;
        }
        return visible;
    }

    /**
     * Reads only this widget's own flag, without asking its ancestors.
     */
    public boolean isIndividuallyVisible() {
        return visible;
    }

    /**
     * 设置是否可见
     */
    public void setVisible(boolean visible) {
        // Also invalidates so that the parent lays out again; setIndividuallyVisible changes the
        // flag without doing so.
        this.visible = visible;
        invalidate();
    }

    public void setIndividuallyVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 可视对象是否在容器中
     */
    public boolean isInWidgetTree() {
        // Climbs to the root, where this class answers false, so the answer comes from the root's
        // class.
        if (parent != null) {
            return parent.isInWidgetTree();
        }
        return false;
    }

    /**
     * 可视对象中是否有绑定名称
     */
    public boolean hasBindInstruction() {
        if (name != null && !"".equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * 应用数据绑定
     */
    private void applyDataBinding(boolean force) {
        // Without force, a null value from the provider is ignored; with force, it is passed on,
        // which setAttribute rejects in this class, so a warning is logged. The value goes to
        // setAttribute under the name attribute key, so here only a Boolean has an effect.
        Object objectValue = null;
        if (dataProvider != null && hasBindInstruction()) {
            objectValue = dataProvider.getValue(name);
            if ((objectValue != null || force) && !setAttribute(WIDGET_ATTRIBUTES[NAME_ATTRIBUTE_INDEX], objectValue)) {
                Log.warn(this + " processAttributeBindInstruction " + name);
            }
        }
    }

    public boolean isShortcutsAccessible() {
        // Decided at the root: the recursion reaches the topmost widget and returns its
        // isInWidgetTree.
        if (parent != null) {
            return parent.isShortcutsAccessible();
        }
        return isInWidgetTree();
    }

    public void applyShortcutsAssociation(FocusManager focusManager, boolean force) {
        // Unless forced, a widget whose flag is clear is skipped with its whole subtree;
        // invalidateShortcuts flags ancestors when a shortcut is added below, so the pass still
        // reaches the widget that changed.
        if (force || shortcutsInvalidated) {
            if (hasShortcuts()) {
                // Registers this widget only when its own tree uses the manager passed in, or has
                // no manager at all.
                if (getFocusManager() == focusManager || getFocusManager() == null) {
                    focusManager.addShortcutHandler(this);
                }
            }

            // 递归子孩子
            for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
                currentWidget.applyShortcutsAssociation(focusManager, force);
            }

            // Cleared after the children are done, so a failure part way leaves this widget
            // flagged for the next pass.
            shortcutsInvalidated = false;
        }
    }

    public boolean isShortcutsInvalidated() {
        return shortcutsInvalidated;
    }

    /**
     * Flags this widget and climbs until an ancestor is already flagged, so the next non-forced
     * applyShortcutsAssociation from above reaches this widget.
     */
    protected void invalidateShortcuts() {
        shortcutsInvalidated = true;
        if (parent != null && !parent.shortcutsInvalidated) {
            parent.invalidateShortcuts();
        }
    }

    public void addShortcutAction(int shortcutKeyCode, String action) {
        if (shortcutActions == null) {
            // The table is created on first use; a second action for the same key code replaces
            // the first.
            shortcutActions = new Hashtable(1);
        }
        shortcutActions.put(new Integer(shortcutKeyCode), action);

        invalidateShortcuts();
    }

    public boolean hasShortcuts() {
        if (shortcutActions != null) {
            return true;
        }
        return false;
    }

    /**
     * Only type 10 is answered, from whether any shortcut has been added; every other type gives
     * false.
     */
    public boolean hasShortcutKeyCodes(byte type) {
        switch (type) {
        case 10:
            if (shortcutActions != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * For type 10 the table must exist, so callers check hasShortcutKeyCodes with the same type
     * first.
     */
    public boolean isShortcutKeyCodeCompatible(int keyCode, byte type) {
        switch (type) {
        case 10:
            return shortcutActions.containsKey(new Integer(keyCode));
        }
        return false;
    }

    /**
     * 获取数据提供者对象
     */
    public DataProvider getDataProvider() {
        return this.dataProvider;
    }

    /**
     * 设置数据提供者对象
     */
    public void setDataProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public Desktop getDesktop() {
        if (parent != null) {
            return parent.getDesktop();
        }
        return null;
    }

    /**
     * 直接孩子的可视对象
     */
    public Widget getChildWidget(int id) {
        // Searches direct children only and returns the first in list order; getWidget searches
        // the whole subtree.
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            if (currentWidget.id == id) {
                return currentWidget;
            }
        }
        return null;
    }

    /**
     * Returns the first child in list order whose own flag is set, without regard to the
     * ancestors' visibility.
     */
    public Widget getVisibleChildWidget() {
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            if (currentWidget.isIndividuallyVisible()) {
                return currentWidget;
            }
        }
        return null;
    }

    /**
     * 直接孩子及其后代的可视对象
     */
    public Widget getWidget(int id) {
        // A widget whose id is -1 is never returned, even when -1 is asked for. The search is
        // depth first: this widget, then each child's subtree in list order, and the first match
        // wins.
        if (this.id != -1 && this.id == id) {
            return this;
        }

        // 递归子孩子
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            Widget targetWidget = currentWidget.getWidget(id);
            if (targetWidget != null) {
                return targetWidget;
            }
        }

        return null;
    }

    /**
     * 直接孩子及其后代的可视对象
     */
    public Widget getWidget(String name) {
        // A widget without a name is skipped; a null argument matches nothing, since equals(null)
        // is false.
        if (this.name != null && this.name.equals(name)) {
            return this;
        }

        // 递归子孩子
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            Widget targetWidget = currentWidget.getWidget(name);
            if (targetWidget != null) {
                return targetWidget;
            }
        }

        return null;
    }

    /**
     * 直接孩子及其后代可见的可视对象
     */
    public Widget getVisibleWidget(int id) {
        if (this.id != -1 && this.id == id) {
            // An invisible match does not end the search; its descendants are still searched. Its own
            // flag only: while a screen loads (InlineWidget binding) it has no parent to be visible in.
            if (isIndividuallyVisible()) {
                return this;
            }
        }

        // 递归子孩子
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            Widget targetWidget = currentWidget.getVisibleWidget(id);
            if (targetWidget != null) {
                return targetWidget;
            }
        }
        return null;
    }

    /**
     * 根据坐标获取孩子
     */
    public Widget getWidgetAt(int x, int y) {
        // Tests against this widget's bounds in its parent's coordinates, so x and y must be given
        // in the parent's space.
        return getWidgetAt(x, y, this.x, this.y, width, height);
    }

    /**
     * 根据坐标获取孩子
     */
    public Widget getWidgetAt(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        // A hidden or penetrable widget, or a point outside the clip rectangle, gives null and its
        // children are not tried. Otherwise the point is shifted into this widget's space for the
        // children, and this widget is the answer when no child claims the point.
        if (!visible || penetrable || x < clipX || y < clipY
                || x >= clipX + clipWidth || y >= clipY + clipHeight) {
            return null;
        }

        // 递归获取孩子
        Widget targetWidget = getWidgetAtFrom(child, x - this.x, y - this.y);
        if (targetWidget != null) {
            return targetWidget;
        }
        return this;
    }

    /**
     * 从起始位置获取孩子
     */
    private Widget getWidgetAtFrom(Widget currentWidget, int x, int y) {
        if (currentWidget == null) {
            return null;
        }

        // 递归获取兄弟
        Widget targetWidget = getWidgetAtFrom(currentWidget.next, x, y);
        if (targetWidget != null) {
            return targetWidget;
        }

        return currentWidget.getWidgetAt(x, y);
    }

    /**
     * 是否可聚焦
     */
    public boolean isFocusable() {
        return false;
    }

    /**
     * 可视对象是否被聚焦
     */
    public boolean isFocused() {
        return false;
    }

    /**
     * 聚焦可视对象是否属于孩子节点
     */
    public boolean isFocusWidgetChild() {
        // True when this widget or any ancestor reports itself focused; isFocused is false in this
        // class, so the answer comes from classes that override it.
        if (!isFocused() && parent != null) {
            return parent.isFocusWidgetChild();
        }
        return isFocused();
    }

    /**
     * 获取焦点管理者
     */
    public FocusManager getFocusManager() {
        if (parent != null) {
            return parent.getFocusManager();
        }
        return null;
    }

    /**
     * 获取与可视对象属于在同一树上的焦点管理者
     */
    public FocusManager getCurrentFocusManager() {
        return null;
    }

    /**
     * 添加孩子
     */
    public Widget add(Widget widget) {
        // null: after the last child as it is once linked in
        return add(widget, null, true);
    }

    /**
     * 添加孩子
     */
    public Widget add(Widget widget, Widget reference, boolean after) {
        // A reference that is not a child of this widget makes the call do nothing; it still
        // returns this for chaining.
        if (reference != null && reference.parent != this) {
            return this;
        }

        // A widget that already has a parent is removed first, so its old parent gets
        // onChildRemoved and the widget gets onRemoved before it gets onAdded here.
        if (widget.parent != null) {
            widget.remove();
        }

        // The links change under the parent's lock, here and in remove(): a script or network
        // thread shows its popup while the main worker closes another, and the list stays whole.
        synchronized (this) {
            widget.parent = this;

            if (lastChild == null) {
                child = widget;
                lastChild = widget;
            } else {
                // No reference means append: the new widget goes after the last child, so it is
                // painted last and hit-tested first.
                if (reference == null) {
                    reference = lastChild;
                    after = true;
                }

                if (after) {
                    Widget referenceNext = reference.next;
                    reference.next = widget;

                    widget.previous = reference;
                    widget.next = referenceNext;

                    // With no successor, the reference was the tail, so the new widget becomes
                    // lastChild; the before branch does the same for the head through child.
                    if (referenceNext != null) {
                        referenceNext.previous = widget;
                    } else {
                        lastChild = widget;
                    }
                } else {
                    Widget referencePrevious = reference.previous;
                    reference.previous = widget;

                    widget.previous = referencePrevious;
                    widget.next = reference;

                    if (referencePrevious != null) {
                        referencePrevious.next = widget;
                    } else {
                        child = widget;
                    }
                }
            }
        }

        // Invalidation and the hooks run after the lock is released, the parent's onChildAdded
        // before the widget's onAdded.
        invalidate();

        onChildAdded(widget);
        widget.onAdded(this);
        return this;
    }

    /**
     * 调整孩子相对于自己在父容器中的位置。
     */
    public void bringToFront(Widget widget) {
        // Moves the widget to the head of the list, the first one paintChildrenImpl draws and the
        // last one getWidgetAt tries. child is not null after unlinking, because the widget was
        // not the head, so the old head remains.
        if (widget != null && widget.parent == this && child != widget) {
            unlinkChild(widget);

            child.previous = widget;

            widget.next = child;

            child = widget;

            invalidate();
        }
    }

    public void bringToFront() {
        if (parent != null) {
            parent.bringToFront(this);
        }
    }

    /**
     * 调整孩子相对于自己在父容器中的位置。
     */
    public void sendToBack(Widget widget) {
        // Moves the widget to the tail, the last one painted and the first one hit-tested;
        // lastChild stays non-null after unlinking for the same reason as in bringToFront.
        if (widget != null && widget.parent == this && lastChild != widget) {
            unlinkChild(widget);

            lastChild.next = widget;

            widget.previous = lastChild;

            lastChild = widget;

            invalidate();
        }
    }

    public void sendToBack() {
        if (parent != null) {
            parent.sendToBack(this);
        }
    }

    public void bringNear(Widget widget, Widget reference, boolean after) {
        // Returns without invalidating when either widget belongs to another parent or the widget
        // already sits on the wanted side of the reference.
        if (widget == null || reference == null || widget.parent != this || reference.parent != this
                || (after && reference.next == widget) || (!after && reference.previous == widget)) {
            return;
        }

        // The reference's neighbours are read after unlinking, so moving a widget from just before
        // the reference to just after it links correctly.
        unlinkChild(widget);

        if (after) {
            Widget referenceNext = reference.next;
            reference.next = widget;

            widget.previous = reference;
            widget.next = referenceNext;

            if (referenceNext != null) {
                referenceNext.previous = widget;
            } else {
                lastChild = widget;
            }
        } else {
            Widget referencePrevious = reference.previous;
            reference.previous = widget;

            widget.previous = referencePrevious;
            widget.next = reference;

            if (referencePrevious != null) {
                referencePrevious.next = widget;
            } else {
                child = widget;
            }
        }

        invalidate();
    }

    private void unlinkChild(Widget widget) {
        // Detaches the widget from the list and clears its sibling links but keeps its parent, so
        // the callers can relink it under the same parent.
        if (child == widget) {
            child = widget.next;
        }

        if (lastChild == widget) {
            lastChild = widget.previous;
        }

        if (widget.previous != null) {
            widget.previous.next = widget.next;
        }

        if (widget.next != null) {
            widget.next.previous = widget.previous;
            widget.next = null;
        }

        widget.previous = null;
    }

    /**
     * 从父容器中移除本可视对象
     */
    public void remove() {
        // Keeps the old parent before locking it; the check inside the lock returns when another
        // thread has removed this widget meanwhile, so the list is unlinked once and the hooks run
        // once.
        final Widget oldParent = parent;
        if (oldParent == null) {
            return;
        }

        // Under the parent's lock, as add() links: a popup closed twice at once (a key and a
        // script clearing the popups) is unlinked once.
        synchronized (oldParent) {
            if (parent != oldParent) {
                return;
            }
            if (oldParent.child == this) {
                oldParent.child = next;
            }
            if (oldParent.lastChild == this) {
                oldParent.lastChild = previous;
            }

            if (previous != null) {
                previous.next = next;
            }
            if (next != null) {
                next.previous = previous;
                next = null;
            }
            previous = null;

            parent = null;
        }

        // The hooks run outside the lock: the old parent's onChildRemoved first, then this
        // widget's onRemoved.
        oldParent.invalidate();

        oldParent.onChildRemoved(this);
        onRemoved(oldParent);

        // 移除导航控件
        if (guideWidget != null) {
            // The guide widget is detached from whatever parent it has and then forgotten.
            guideWidget.remove();
            guideWidget = null;
        }
    }

    /**
     * 移除所有孩子
     */
    public void removeAll() {
        // Saves next before clearing each child's links, since the cleared link would otherwise
        // end the walk. The hooks run for each child and one invalidate follows; with no children
        // nothing is invalidated.
        if (child != null) {
            Widget currentWidget = child;
            Widget oldWidget = null;
            while (currentWidget != null) {
                oldWidget = currentWidget;
                currentWidget = currentWidget.next;

                oldWidget.parent = null;
                oldWidget.previous = null;
                oldWidget.next = null;

                onChildRemoved(oldWidget);
                oldWidget.onRemoved(this);
            }

            child = null;
            lastChild = null;

            invalidate();
        }
    }

    /**
     * 释放资源
     */
    public void cleanUp() {
        // Releases the bindings of this widget and its descendants without detaching them from the
        // tree.
        if (dataProvider != null) {
            dataProvider.unbind(this);
        }

        cleanUpChildren();
    }

    public void cleanUpChildren() {
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            currentWidget.cleanUp();
        }
    }

    public boolean isInvalidated() {
        return invalidated;
    }

    public void invalidate() {
        invalidate(this);
    }

    protected void invalidate(Widget invalidateWidget) {
        // Flags this widget and climbs until an ancestor is already flagged; the widget that
        // started the call is passed up unchanged.
        invalidated = true;

        if (parent != null && !parent.invalidated) {
            parent.invalidate(invalidateWidget);
        }
    }

    protected void markAsValidate() {
        // Clears only this widget's flag; doLayout calls it before measuring the children, and
        // startTransition calls it for exit transitions.
        invalidated = false;
    }

    public void doLayout() {
        // Each child is measured against this widget's current size; a packed child skips its
        // measure.
        markAsValidate();
        // 递归孩子
        for (Widget currentWidget = getChild(); currentWidget != null; currentWidget = currentWidget.next) {
            currentWidget.measure();
        }
    }

    public void measure() {
        // measure(parent) reads the parent's size, so a widget without a parent must be laid out
        // through setBounds or setSize instead.
        if (packed) {
            return;
        }
        measure(parent);
    }

    public boolean isPacked() {
        return packed;
    }

    public void invalidateAppearance() {
        // Marks the whole widget for repaint; invalidateAppearanceRegion shifts the rectangle into
        // each ancestor's space, so (0,0) in a widget at (10,20) under a parent at (5,5) reaches
        // the grandparent as (15,25), and this class does nothing at the root.
        invalidateAppearanceRegion(0, 0, width, height);
    }

    protected void invalidateAppearanceRegion(int x, int y, int width, int height) {
        if (parent != null) {
            parent.invalidateAppearanceRegion(this.x + x, this.y + y, width, height);
        }
    }

    public void paint(Graphics g) {
        // The clip is saved in the caller's coordinates and restored after translating back, so
        // siblings painted later see it unchanged.
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();
        // Skips a widget whose bounds miss the clip; a widget with zero or negative size is not
        // tested this way and goes on to paint.
        if (width > 0 && height > 0) {
            if (cx + cw <= x || cx >= x + width || cy + ch <= y || cy >= y + height) {
                return;
            }
        }
        g.translate(x, y);
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
        }
        // Narrows the clip to this widget, so its children cannot draw outside it.
        g.clipRect(0, 0, width, height);
        paintChildrenImpl(g);
        g.translate(-x, -y);
        g.setClip(cx, cy, cw, ch);
    }

    public void paintImpl(Graphics g) {
        // A hidden widget is skipped together with its subtree. While a transition is started or
        // initialized, nothing is drawn here and the drawing is left to paintTransition.
        if (!visible) {
            return;
        }

        if (!transitionActive && !transitionInitialized) {
            paint(g);
        }
    }

	public boolean paintTransition(Graphics g) {
		// Runs only on a laid-out widget with a started transition. The first call initializes the
		// transition with this widget. Each call lets it draw one frame, and when process reports
		// completion the state is cleared, so paintImpl draws normally again, and true is
		// returned.
		if (!invalidated && transitionActive && runningTransition != null) {
			if (!transitionInitialized) {// 没初始化
				transitionInitialized = true;
				runningTransition.init(this);
			}
			if (runningTransition.process(g)) {
				transitionActive = false;
				transitionInitialized = false;
				runningTransition = null;
				return true;
			}
		}
		return false;
	}

    protected void paintChildrenImpl(Graphics g) {
        // Children are painted in list order, so later children cover earlier ones.
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            currentWidget.paintImpl(g);
        }
    }

    public void requestFocus() {
    }

    public void requestBackwardFocus() {
        // Delegates to the focus manager of this tree; without one nothing happens.
        FocusManager manager = getFocusManager();
        if (manager != null) {
            manager.requestOtherFocus(this, false, null);
        }
    }

    public void requestForwardFocus() {
        FocusManager manager = getFocusManager();
        if (manager != null) {
            manager.requestOtherFocus(this, true, null);
        }
    }

    /**
     * Walks the tree in focus order from root to find the next widget to focus. Without oldFocus
     * or align, it returns the first visible, focusable, unfocused widget it meets. With both, it
     * walks on and keeps the best candidate so far in resultFocus, judged by widget centres
     * relative to oldFocus. checkChild tests this widget, checkBrotherChild lets it descend into
     * its children, checkParentBrother lets it climb, and forward picks first-to-last order or the
     * reverse.
     */
    public Widget getOtherFocus(Widget root, Widget oldFocus, Widget resultFocus, boolean forward, Alignment align,
            boolean checkChild, boolean checkBrotherChild, boolean checkParentBrother) {
        boolean visible = isVisible();
        // root itself is excluded, and a widget that qualifies as a candidate is not descended
        // into.
        if (checkChild && root != this && !isFocused() && isFocusable() && visible) {
            if (oldFocus == null || align == null) {
                return this;
            }

            boolean isDirection = false;
            if (oldFocus != null && align != null) {
                // Offsets are measured between centres in display coordinates; e.g. an old focus
                // at display (100,100) sized 40 by 20 has its centre at (120,110).
                int midX = oldFocus.getDisplayX() + oldFocus.halfWidth;
                int midY = oldFocus.getDisplayY() + oldFocus.halfHeight;
                int offsetX = getDisplayX() + halfWidth - midX;
                int offsetY = getDisplayY() + halfHeight - midY;

                // With no candidate yet, this one is accepted when its centre lies strictly on the
                // side align names: below for bottom, above for top, otherwise right or left. The
                // vertical sides are checked first.
                if (resultFocus == null) {
                    if (align.isTop() || align.isBottom()) {
                        if (offsetY != 0 && ((align.isBottom() && offsetY > 0) || (align.isTop() && offsetY < 0))) {
                            isDirection = true;
                        }
                    } else {
                        if (offsetX != 0 && ((align.isRight() && offsetX > 0) || (align.isLeft() && offsetX < 0))) {
                            isDirection = true;
                        }
                    }
                } else {
                    // Against a current best, this one replaces it only when it is no farther on
                    // either axis, lies strictly on the wanted side and is closer in summed
                    // distance. E.g. moving down from centre (100,100) with the best at (140,160),
                    // offsets (40,60): a candidate at (110,130) has offsets (10,30), passes every
                    // test and wins, since 40 < 100.
                    int focusMidX = resultFocus.getDisplayX() + resultFocus.halfWidth - midX;
                    int focusMidY = resultFocus.getDisplayY() + resultFocus.halfHeight - midY;

                    if (align.isTop() || align.isBottom()) {
                        if (Math.abs(offsetY) <= Math.abs(focusMidY)) {
                            if (offsetY != 0 && ((align.isBottom() && offsetY > 0) || (align.isTop() && offsetY < 0))) {
                                if (Math.abs(offsetX) <= Math.abs(focusMidX)) {
                                    if (Math.abs(offsetX) + Math.abs(offsetY) < Math.abs(focusMidX)
                                            + Math.abs(focusMidY)) {
                                        isDirection = true;
                                    }
                                }
                            }
                        }
                    } else {
                        if (Math.abs(offsetX) <= Math.abs(focusMidX)) {
                            if (offsetX != 0 && ((align.isRight() && offsetX > 0) || (align.isLeft() && offsetX < 0))) {
                                if (Math.abs(offsetY) <= Math.abs(focusMidY)) {
                                    if (Math.abs(offsetX) + Math.abs(offsetY) < Math.abs(focusMidX)
                                            + Math.abs(focusMidY)) {
                                        isDirection = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (isDirection) {
                resultFocus = this;
            }
        } else {
            // A widget that is not a candidate itself lets its children be searched, from the
            // first or last child by direction; in the simple mode the first hit returns at once.
            if (checkBrotherChild && visible) {
                Widget startWidget = forward ? child : lastChild;
                if (startWidget != null) {
                    resultFocus = startWidget.getOtherFocus(root, oldFocus, resultFocus, forward, align, true, true,
                            false);
                    if ((oldFocus == null || align == null) && resultFocus != null) {
                        return resultFocus;
                    }
                }
            }
        }

        // The sibling call carries the walk through each later sibling and its subtree; a non-null
        // result ends the walk here, so when a sibling exists the parent is climbed only while no
        // candidate has been found.
        if (root != this) {
            Widget startWidget = forward ? next : previous;
            if (startWidget != null) {
                resultFocus = startWidget.getOtherFocus(root, oldFocus, resultFocus, forward, align, true, true, false);
                if (resultFocus != null) {
                    return resultFocus;
                }
            }

            // The parent is tested itself but its children are not searched again, since
            // checkBrotherChild is false; it then goes on to its own siblings and ancestors. A
            // hidden widget does not climb.
            if (checkParentBrother && parent != null && visible) {
                resultFocus = parent.getOtherFocus(root, oldFocus, resultFocus, forward, align, true, false, true);
                if ((oldFocus == null || align == null) && resultFocus != null) {
                    return resultFocus;
                }
            }
        }
        return resultFocus;
    }

    /**
     * The base handlers report the event as not consumed; widgets that handle events override
     * them.
     */
    public boolean processKeyEvent(byte type, int keyCode) {
        return false;
    }

    public boolean processShortcutKeyEvent(int keyCode) {
        // Runs the action bound to the key through UI.parseMethod and UI.callActionMethod, and
        // returns false even after running one.
        if (shortcutActions != null) {
            String action = (String) shortcutActions.get(new Integer(keyCode));
            if (action != null) {
                UI.callActionMethod(UI.parseMethod(action, this));
            }
        }
        return false;
    }

    /** A tap on a widget that shows its shortcut (a soft key's label) runs it, as the key does. */
    public void processShortcutTap() {
        // Takes the first key code the table enumerates; the table must exist, and with several
        // shortcuts the Hashtable's order decides which one runs.
        processShortcutKeyEvent(((Integer) shortcutActions.keys().nextElement()).intValue());
    }

    public boolean processPointerEvent(byte type, int posX, int posY) {
        // Passes the event to the parent unchanged; at the root this class consumes nothing.
        if (parent != null) {
            return parent.processPointerEvent(type, posX, posY);
        }

        return false;
    }

    public boolean processFocusEvent(byte subType) {
        return false;
    }

    public boolean processActionEvent() {
        return false;
    }

    public boolean processDataBindEvent() {
        // Not forced, so a null value leaves the widget as it is; true means a binding exists, not
        // that a value was applied.
        if (dataProvider != null && hasBindInstruction()) {
            applyDataBinding(false);
            invalidate();
            return true;
        }
        return false;
    }

    public boolean processModelUpdateEvent(String objectName) {
        if (dataProvider != null && hasBindInstruction()) {
            // A null objectName updates each bound widget that receives the event; otherwise only
            // the one bound to that name. Forced, so a null value is also passed on to
            // setAttribute.
            if (objectName == null || objectName.equals(name)) {
                applyDataBinding(true);
                invalidate();
                return true;
            }
        }
        return false;
    }

    public boolean processItemsModelUpdateEvent(byte eventType, String objectName, DataProvider sender,
            LinkedList.LinkedListEnumeration items) {
        return false;
    }

    protected void propagateFocusEvent(Widget focusWidget, boolean lose) {
        // This widget gets its hook before its children, depth first through the whole subtree.
        if (lose) {
            onLostFocus(focusWidget);
        } else {
            onFocus(focusWidget);
        }

        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            currentWidget.propagateFocusEvent(focusWidget, lose);
        }
    }

    public boolean inParent(Widget p) {
        // Tests for a strict ancestor: a widget does not count as being in itself.
        if (parent != null) {
            if (parent == p) {
                return true;
            }
            return parent.inParent(p);
        }
        return false;
    }

    /**
     * The four hooks below are called by add, remove and removeAll after the links change and
     * outside the lock; they are empty here.
     */
    protected void onAdded(Widget parent) {
    }

    protected void onRemoved(Widget parent) {
    }

    protected void onChildAdded(Widget child) {
    }

    protected void onChildRemoved(Widget child) {
    }

    protected void onFocus(Widget lostFocusWidget) {
    }

    protected void onLostFocus(Widget gainFocusWidget) {
    }

    /**
     * 获取原始数据
     */
    public Vector getRawData(Vector data) {
        // Values are appended, and setRawData consumes them from the front, so values must be read
        // back in the order they were written.
        if (data == null) {
            data = new Vector();
        }

        data.addElement(BooleanUtil.toBoolean(visible));

        return data;
    }

    /**
     * 设置原始数据
     */
    public void setRawData(Vector data) {
        // Takes and removes the first element, leaving the rest for the next reader; the element
        // must be a Boolean, and setVisible also invalidates.
        Boolean visible = (Boolean) data.elementAt(0);
        data.removeElementAt(0);

        setVisible(visible.booleanValue());
    }

    public void markAsPack() {
        packed = true;
    }

    public int[] pack() {
        // Marked first, so that measure calls from the parent no longer change the size set below.
        markAsPack();

        int[] rect = new int[] {
            0, 0, 0, 0
        };

        // Children are packed before this widget, and each returned rectangle is merged into rect
        // through MathUtil.minRectAdded; with no children the size becomes 0 by 0.
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            MathUtil.minRectAdded(rect, currentWidget.pack());
        }

        // The result keeps this widget's position with the merged width and height, which setSize
        // applies, laying the children out again.
        rect[0] = x;
        rect[1] = y;
        setSize(rect[2], rect[3]);

        return rect;
    }

    public void onChildPacked(Widget packedChild) {
        // Passes the notice up to the root, with each level reporting itself as the packed child.
        if (parent != null) {
            parent.onChildPacked(this);
        }
    }

    public void setTransparence(int value) {
        // This class only forwards the value to its children; recover below does the same.
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            currentWidget.setTransparence(value);
        }
    }

    public void recover() {
        for (Widget currentWidget = child; currentWidget != null; currentWidget = currentWidget.next) {
            currentWidget.recover();
        }
    }

    public boolean isItem() {
        return false;
    }

    /**
     * A penetrable widget is skipped by getWidgetAt together with its children, so the point falls
     * to earlier siblings or to the parent.
     */
    public void setPenetrable(boolean penetrable) {
        this.penetrable = penetrable;
    }

    public void addTransition(Transition transition) {
        // The table is created on first use; a transition with the same name replaces the earlier
        // one.
        if (transitions == null) {
            transitions = new Hashtable();
        }

        transitions.put(transition.getName(), transition);
    }

    public Transition getTransition(String transitionName) {
        if (transitions != null) {
            return (Transition)transitions.get(transitionName);
        }
        return null;
    }

    public Transition startTransition(String transitionName) {
        if (transitions != null) {
            Transition transition = (Transition) transitions.get(transitionName);
            if (transition == null) {
                return null;
            }

            runningTransition = transition;

            // Exit transitions mark the widget as laid out, because paintTransition does not run
            // on an invalidated widget.
            if (transitionName.indexOf("exit") != -1) {
                // 标记布局有效，使出场过渡可以绘制
                markAsValidate();
            }
            // Hands the widget to the canvas and resets the state, so a transition started again
            // begins with init.
            UI.getCanvas().addTransitionWidget(this);
            transitionInitialized = false;
            transitionActive = true;

            return runningTransition;
        }
        return null;
    }

    public boolean isTransitionRunning() {
        // True only once paintTransition has initialized a transition on this widget or an
        // ancestor; a transition that is started but not yet drawn does not count.
        if (!transitionInitialized) {
            if (parent != null) {
                return parent.isTransitionRunning();
            }
            return false;
        }
        return transitionInitialized;
    }

    /**
     * 初始化可视对象
     */
    public void init(DataInputStream stream) throws Exception {
        // The id is read as a signed short, unlike initialize, which reads an unsigned byte. The
        // order is: id, a flag, the name when the flag is set, a length byte and that many bytes
        // that are skipped, then a child count and, for each child, a tag byte followed by the
        // child's fields.
        id = stream.readShort();// id占2字节
        boolean hasString = stream.readBoolean();
        if (hasString) {
            name = stream.readUTF();// 读name
        } else {
            name = null;
        }
        stream.read(new byte[stream.readUnsignedByte()]);// 跳过数据

        // 读孩子
        int childLen = stream.readUnsignedByte();
        for (int i = 0; i < childLen; i++) {
            int tag = stream.readUnsignedByte();
            // UI.convertWidgetTag builds the child for its tag, initializeControl reads its
            // fields, and add appends it, so the children keep file order.
            Widget child = UI.convertWidgetTag(tag);

            child.initializeControl(stream);
            add(child);// 添加孩子
        }
    }

    /**
     * 初始化可视对象
     */
    public void initialize(DataInputStream stream) throws Exception {
        // Order: id byte, optional name, skipped block, alignment, horizontal mode, position type,
        // position, size type and size, the same five fields vertically, a shortcut count with an
        // int key code and action string for each, then the flags byte.
        id = stream.readUnsignedByte();
        boolean hasString = stream.readBoolean();
        if (hasString) {
            name = stream.readUTF();
        } else {
            name = null;
        }
        stream.read(new byte[stream.readUnsignedByte()]);

        align = Alignment.convertAlignment(stream.readByte());

        horizontalLayoutMode = stream.readByte();
        horizontalPositionType = stream.readByte();
        horizontalPosition = stream.readShort();
        horizontalSizeType = stream.readByte();
        horizontalSize = stream.readShort();

        verticalLayoutMode = stream.readByte();
        verticalPositionType = stream.readByte();
        verticalPosition = stream.readShort();
        verticalSizeType = stream.readByte();
        verticalSize = stream.readShort();

        byte actionLen = stream.readByte();
        for (int i = 0; i < actionLen; i++) {
            int keyCode = stream.readInt();
            String action = stream.readUTF();
            // Each entry goes through addShortcutAction, which also flags the shortcuts of this
            // widget and its ancestors.
            addShortcutAction(keyCode, action);
        }

        byte commonFlag = stream.readByte();
        // Only bit 0 of the flags byte is used here; the class of the widget reads the others.
        visible = (commonFlag & MARK_VISIBLE) == MARK_VISIBLE;
        flags = commonFlag;
    }

    /**
     * 控件初始化
     */
    public void initializeControl(DataInputStream stream) throws Exception {
        // Reads the same fields as initialize but without the id, the shortcuts and the flags, so
        // the id keeps its current value.
        boolean hasString = stream.readBoolean();
        if (hasString) {
            name = stream.readUTF();
        } else {
            name = null;
        }
        stream.read(new byte[stream.readUnsignedByte()]);

        // 布局
        align = Alignment.convertAlignment(stream.readByte());

        horizontalLayoutMode = stream.readByte();
        horizontalPositionType = stream.readByte();
        horizontalPosition = stream.readShort();
        horizontalSizeType = stream.readByte();
        horizontalSize = stream.readShort();

        verticalLayoutMode = stream.readByte();
        verticalPositionType = stream.readByte();
        verticalPosition = stream.readShort();
        verticalSizeType = stream.readByte();
        verticalSize = stream.readShort();
    }

    /**
     * 开始布局
     */
    public void measure(Widget parent) {
        // 先初步定出 width height
        int[] wh = measureSize(parent);
        // 再定出 x y
        int[] xy = measurePosition(parent, wh[0], wh[1]);
        // The size is found first because positioned mode aligns by width and height.
        setBounds(xy[0], xy[1], wh[0], wh[1]);
    }

    /**
     * 根据大小布局方式，定出大小，像素和百分比方式
     */
    public int[] measureSize(Widget parent) {
        int width = 0;
        int height = 0;
        // In stretched mode the width is the parent's width minus both insets; e.g. parent 240,
        // position PERCENT 128 gives left 128*240>>10 = 30, and size PIXEL 10 gives right 230, so
        // width 200. In positioned mode the size is used directly or as 1024ths, e.g. 512 of 240
        // gives 120. An unknown mode leaves 0.
        int parentWidth = parent.getWidth();
        // 水平布局
        if (horizontalLayoutMode == PERCENT) {
            int left = 0;
            int right = 0;
            switch (horizontalPositionType) {
                case PIXEL:
                    left = horizontalPosition;// 左边偏移
                    break;

                case PERCENT:
                    left = horizontalPosition * parentWidth >> 10;// 左边偏移
                    break;
            }
            switch (horizontalSizeType) {
                case PIXEL:
                    right = parentWidth - horizontalSize;// 右边偏移
                    break;

                case PERCENT:
                    right = parentWidth - (horizontalSize * parentWidth >> 10);// 右边偏移
                    break;
            }
            width = right - left;
        } else if (horizontalLayoutMode == PIXEL) {
            switch (horizontalSizeType) {
                case PIXEL:
                    width = horizontalSize;
                    break;

                case PERCENT:
                    width = horizontalSize * parentWidth >> 10;
                    break;
            }
        }

        // 垂直布局
        if (verticalLayoutMode == PERCENT) {
            // The vertical axis works the same way, against the parent's height.
            int top = 0;
            int bottom = 0;
            switch (verticalPositionType) {
                case PIXEL:
                    top = verticalPosition;// 上边偏移
                    break;

                case PERCENT:
                    top = verticalPosition * parent.getHeight() >> 10;// 上边偏移 像素
                    break;
            }
            switch (verticalSizeType) {
                case PIXEL:
                    bottom = parent.getHeight() - verticalSize;// 下边偏移
                    break;
                case PERCENT:
                    bottom = parent.getHeight() - (verticalSize * parent.getHeight() >> 10);// 下边偏移
                    break;
            }
            height = bottom - top;
        } else if (verticalLayoutMode == PIXEL) {
            switch (verticalSizeType) {
                case PIXEL:
                    height = verticalSize;
                    break;
                case PERCENT:
                    height = verticalSize * parent.getHeight() >> 10;
                    break;
            }
        }
        return new int[] {width, height};
    }

    /**
     *  定出位置
     */
    public int[] measurePosition(Widget parent, int width, int height) {
        int offsetX = 0;
        int offsetY = 0;
        // Stretched mode places the widget at its near inset. Positioned mode starts from
        // align.alignX or alignY and moves by the offset, away from the near edge for left, top or
        // centre and back for right or bottom; e.g. right aligned with offset 8 sits 8 pixels left
        // of where alignX puts it.
        int parentWidth = parent.getWidth();

        if (horizontalLayoutMode == PERCENT) {
            switch (horizontalPositionType) {
                case PIXEL:
                    offsetX = horizontalPosition;
                    break;

                case PERCENT:
                    offsetX = horizontalPosition * parentWidth >> 10;
                    break;
            }
        } else if (horizontalLayoutMode == PIXEL) {
            int alignValue = 0;
            // horizontal
            alignValue = align.alignX(parentWidth, width);
            int alignHoffset = 0;
            switch (horizontalPositionType) {
                case PIXEL:
                    alignHoffset = horizontalPosition;
                    break;

                case PERCENT:
                    alignHoffset = horizontalPosition * parentWidth >> 10;
                    break;
            }
            if (align.isLeft() || align.isHorizontalCenter()) {
                alignValue += alignHoffset;
            } else if (align.isRight()) {
                alignValue -= alignHoffset;
            }
            offsetX = alignValue;
        }

        if (verticalLayoutMode == PERCENT) {
            switch (verticalPositionType) {
                case PIXEL:
                    offsetY = verticalPosition;
                    break;

                case PERCENT:
                    offsetY = verticalPosition * parent.getHeight() >> 10;
                    break;
            }
        } else if (verticalLayoutMode == PIXEL) {
            int alignValue = 0;
            // vertical
            alignValue = align.alignY(parent.getHeight(), height);
            int alignVoffset = 0;
            switch (verticalPositionType) {
                case PIXEL:
                    alignVoffset = verticalPosition;
                    break;

                case PERCENT:
                    alignVoffset = verticalPosition * parent.getHeight() >> 10;
                    break;
            }
            if (align.isTop() || align.isVerticalCenter()) {
                alignValue += alignVoffset;
            } else if (align.isBottom()) {
                alignValue -= alignVoffset;
            }
            offsetY = alignValue;
        }
        return new int[] {offsetX, offsetY};
    }

     /**
      * 控件修正
      */
     public void measureCorrection(Widget parent, int width, int height) {
     	// Positions a widget whose size is already set. In stretched mode the spare space is
     	// shared in the ratio of the two insets: parent 240, width 100, left 20, right 60 gives
     	// sum 80, spare 240-100-80 = 60 and left share 20*60/80 = 15, so x is 35 and the gaps are
     	// 35 and 105, still 1 to 3. Both insets zero leave x at 0, and a negative result becomes
     	// 0. Positioned mode works as in measurePosition.
     	int offsetX = 0;
        int offsetY = 0;
        // horizontal 百分比布局模式
        if (horizontalLayoutMode == PERCENT) {
            // 左右公式
            int leftOffset = 0;
            int rightOffset = 0;
            switch (horizontalPositionType) {
                case PIXEL:
                    leftOffset = horizontalPosition;
                    break;

                case PERCENT:
                    leftOffset = horizontalPosition * parent.getWidth() >> 10;
                    break;
            }
            switch (horizontalSizeType) {
                case PIXEL:
                    rightOffset = horizontalSize;
                    break;
                case PERCENT:
                    rightOffset = horizontalSize * parent.getWidth() >> 10;
                    break;
            }

            offsetX = leftOffset;
            int leftRightOffset = 0;
            if ((leftRightOffset = leftOffset + rightOffset) != 0) {
                offsetX += leftOffset * (parent.getWidth() - width - leftRightOffset) / leftRightOffset;
                if (offsetX < 0) {
                    offsetX = 0;
                }
            }
        } else if (horizontalLayoutMode == PIXEL) {// 像素布局模式
            int alignValue = 0;
            // horizontal
            alignValue = align.alignX(parent.getWidth(), width);
            int alignHoffset = 0;
            switch (horizontalPositionType) {
                case PIXEL:
                    alignHoffset = horizontalPosition;
                    break;

                case PERCENT:
                    alignHoffset = horizontalPosition * parent.getWidth() >> 10;
                    break;
            }
            if (align.isLeft() || align.isHorizontalCenter()) {
                alignValue += alignHoffset;
            } else if (align.isRight()) {
                alignValue -= alignHoffset;
            }
            offsetX = alignValue;
        }

        // vertical
        if (verticalLayoutMode == PERCENT) {
            // 上下公式
            int topOffset = 0;
            int bottomOffset = 0;
            switch (verticalPositionType) {
                case PIXEL:
                    topOffset = verticalPosition;
                    break;

                case PERCENT:
                    topOffset = verticalPosition * parent.getHeight() >> 10;
                    break;
            }
            switch (verticalSizeType) {
                case PIXEL:
                    bottomOffset = verticalSize;
                    break;

                case PERCENT:
                    bottomOffset = verticalSize * parent.getHeight() >> 10;
                    break;
            }

            offsetY = topOffset;
            int topBottomOffset = 0;
            if ((topBottomOffset = topOffset + bottomOffset) != 0) {
                offsetY += topOffset * (parent.height - height - topBottomOffset) / topBottomOffset;
                if (offsetY < 0) {
                    offsetY = 0;
                }
            }
        } else if (verticalLayoutMode == PIXEL) {// 像素布局模式
            int alignValue = 0;
            // vertical
            alignValue = align.alignY(parent.getHeight(), height);
            int alignVoffset = 0;
            switch (verticalPositionType) {
                case PIXEL:
                    alignVoffset = verticalPosition;
                    break;

                case PERCENT:
                    alignVoffset = verticalPosition * parent.getHeight() >> 10;
                    break;
            }
            if (align.isTop() || align.isVerticalCenter()) {
                alignValue += alignVoffset;
            } else if (align.isBottom()) {
                alignValue -= alignVoffset;
            }
            offsetY = alignValue;
        }
        // setBounds then lays out the children when the bounds changed or the widget is flagged.
        setBounds(offsetX, offsetY, width, height);
     }

    /**
     *  根据给定控件的布局参数扩展自身大小
     */
    public void measureInflate(Widget parent) {
        // Sizes this widget around the widget passed in, using that widget's layout settings in
        // reverse. Stretched: the width becomes that widget's width plus both insets, with
        // percentage insets taken from this widget's current width; e.g. 200 with insets 20 and 10
        // gives 230. Positioned with a percentage size: the width is scaled by 1024/size, e.g. 120
        // at 512 gives 240.
        int newWidth = getWidth();
        int newHeight = getHeight();

        int leftOffset = 0;
        int rightOffset = 0;
        int topOffset = 0;
        int bottomOffset = 0;
        // horizontal layout mode
        if (parent.horizontalLayoutMode == PERCENT) {
            newWidth = parent.getWidth();
            switch (parent.horizontalPositionType) {
                case PIXEL:
                    leftOffset = parent.horizontalPosition;
                    break;
                case PERCENT:
                    leftOffset = parent.horizontalPosition * getWidth() >> 10;
                    break;
            }
            switch (parent.horizontalSizeType) {
                case PIXEL:
                    rightOffset = parent.horizontalSize;
                    break;
                case PERCENT:
                    rightOffset = parent.horizontalSize * getWidth() >> 10;
                    break;
            }
        } else if (parent.horizontalLayoutMode == PIXEL){
            if (parent.horizontalSizeType == PERCENT) {
                newWidth = (newWidth << 10) / parent.horizontalSize;// 百分比大小模式
            }
        }

        // vertical layout mode
        if (parent.verticalLayoutMode == PERCENT) {
            newHeight = parent.getHeight();
            switch (parent.verticalPositionType) {
                case PIXEL:
                    topOffset = parent.verticalPosition;
                    break;

                case PERCENT:
                    topOffset = parent.verticalPosition * getHeight() >> 10;
                    break;
            }
            switch (parent.verticalSizeType) {
                case PIXEL:
                    bottomOffset = parent.verticalSize;
                    break;

                case PERCENT:
                    bottomOffset = parent.verticalSize * getHeight() >> 10;
                    break;
            }
        } else if (parent.verticalLayoutMode == PIXEL){
            if (parent.verticalSizeType == PERCENT) {
                newHeight = (newHeight << 10) / parent.verticalSize;
            }
        }

        // Insets stay zero outside stretched mode, so positioned mode changes only the scaled
        // size.
        setSize(newWidth + leftOffset + rightOffset, newHeight + topOffset + bottomOffset);
    }

    /**
     *  克隆
     */
    public Widget clone(Widget widget) {
        // With no target, a plain Widget is made, by tag name when tag is -1 and by tag otherwise.
        // Name, visibility, alignment and layout settings are copied; the transition and shortcut
        // tables are shared by reference, so adding to one changes the other. Id, bounds,
        // background, data provider and penetrability are not copied.
        Widget newWidget = widget;
        if (widget == null) {
            if (tag == -1) {
                newWidget = new Widget(tagName);
            } else {
                newWidget = new Widget(tag);
            }
        }

        newWidget.name = name;
        newWidget.visible = visible;
        newWidget.align = align;
        newWidget.horizontalLayoutMode = horizontalLayoutMode;
        newWidget.verticalLayoutMode = verticalLayoutMode;
        newWidget.horizontalPositionType = horizontalPositionType;
        newWidget.horizontalPosition = horizontalPosition;
        newWidget.verticalPositionType = verticalPositionType;
        newWidget.verticalPosition = verticalPosition;
        newWidget.horizontalSizeType = horizontalSizeType;
        newWidget.horizontalSize = horizontalSize;
        newWidget.verticalSizeType = verticalSizeType;
        newWidget.verticalSize = verticalSize;
        newWidget.transitions = transitions;
        newWidget.shortcutActions = shortcutActions;

        // Each child is copied through its own clone(null) and appended in order, so the copy's
        // tree has the same shape.
        for (Widget currentWidget = getChild(); currentWidget != null; currentWidget = currentWidget.next) {
            Widget newChild = currentWidget.clone(null);
            newWidget.add(newChild);
        }
        return newWidget;
    }

    /**
     * 打印信息
     */
    public String toString() {
        // Gives the object identity followed by tag name, id and binding name, separated by ^; the
        // log messages in this class use it.
        return super.toString() + "^" + "tag=" + tagName + "^" + "id=" + id + "^" + "name=" + name;
    }
}
