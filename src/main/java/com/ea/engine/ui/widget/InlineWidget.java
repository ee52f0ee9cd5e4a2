/*
 * Shows one page of tabbed content. It reads its frame size, binding ids and child widgets from a
 * stream. Once the top container is known, it links itself to a tab item in a list and places
 * itself, hidden, inside a ScrollPane. The tab item keeps a back reference to it, which
 * selectOtherTab uses to find the visible page. setCurrent and tab selection use the references
 * set in setTopParentContainer.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.UI;

import java.io.DataInputStream;

/**
 * EaFrame 控件
 *
 */
public class InlineWidget extends Widget {
	/**
	 * 当前生效的FRAME ID
	 */
	public byte curForceId = -1;
	
	/**
	 * EaFrame宽
	 */
	public short frameWidth;
	
	/**
	 * EaFrame高
	 */
	public short frameHeight;
	
	/**
	 * EaFrame绑定控件ID
	 */
	public byte bindFrameId = -1;
	
	/**
	 * ScrollPane 绑定控件ID
	 */
	public byte bindAreaId = -1;
	
	/**
	 * Tab List 绑定控件ID
	 */
	public byte bindItemId = -1;
	
	/**
	 * ScrollPane 作为普通容器的主要区别在于将内容分页展示.对应FRAME的使用
	 * ScrollArea只展示一个子容器
	 */
	private Widget scrollArea;
	
	/**
	 * Tab Item List
	 */
	private List tabList;
	
	/**
	 * Tab Item
	 */
	private ListItem tabItem;
	
	/**
	 * 创建一个默认的InlineWidget
	 */
	public InlineWidget() {
		this(INLINE_WIDGET_TAG_INDEX);
	}

	/**
	 * 创建一个指定的InlineWidget
	 * 
	 * @param type
	 */
	public InlineWidget(int type) {
		super(type);
	}

	public void init(DataInputStream dis) throws Exception {
		super.init(dis);
	}

	/**
	 * Fields are read in a fixed order that must match the stream: current id, frame size, the
	 * three binding ids, widget id, optional name, then a child count and each child as a tag plus
	 * its own data.
	 */
	public void initialize(DataInputStream dis) throws Exception {
		curForceId = dis.readByte();
		
		frameWidth = dis.readShort();
		frameHeight = dis.readShort();
		
		bindFrameId = dis.readByte();
		bindAreaId = dis.readByte();
		bindItemId = dis.readByte();
		
		// 初始化标签
		id = dis.readUnsignedByte();
		boolean hasName = dis.readBoolean();
		if (hasName)
			name = dis.readUTF();

		// 创建子控件
		int childCount = dis.readUnsignedByte();
		for (int i = 0; i < childCount; i++) {
			int wtag = dis.readUnsignedByte();
			Widget wgt = UI.convertWidgetTag(wtag);
			wgt.initialize(dis);
			add(wgt);
		}
	}

	protected void setTopParentContainer(Widget topParent) {
		// With no bound item this returns before any reference is set, so tabList, tabItem and
		// scrollArea stay null.
		if (bindItemId == -1)
			return;
		
		// 查找Inline可显示的Tab Item
		tabItem = (ListItem) topParent.getVisibleWidget(bindItemId);
		tabItem.inlineWidget = this;

		// 引用Tab List
		this.tabList = (List) tabItem.parent;

		// 添加子控件
		scrollArea = topParent.getVisibleWidget(bindAreaId);
		
		// 初始隐藏
		setVisible(false);

		// 放入FRAME 展示区域
		((ScrollPane) scrollArea).containerAdd(this);
		
		// 设置初始化状态
		if (tabList.getLastChild() == tabItem) {
			// Reached only when this widget's item is the list's last child; the list's first item
			// is then selected through both setter calls.
			ListItem item = (ListItem) tabList.getChild();
			item.setSelected(true);
			item.internalSetSelected(true);
		}
	}
	
	/**
	 * 设置当前Frame
	 *
	 */
	public void setCurrent() {
		// Every page in the pane, this one included, is hidden first, so only this one ends up
		// visible, scrolled back to its top-left corner.
		Widget wgt = ((ScrollPane) scrollArea).getContainer().getChild();
		for (; wgt != null; wgt = wgt.next)
			wgt.setVisible(false);
		
		setVisible(true);
		((ScrollPane) scrollArea).setXOffset(0);
		((ScrollPane) scrollArea).setYOffset(0);
	}
	
	/**
	 * 执行指定当前Tab（方向）
	 * 
	 * @param next
	 * @param force
	 */
    protected void selectOtherTab(boolean next, boolean force) {
	    // Example with tabs A, B, C, B visible, moving forward: start is B and C is tried next. If
	    // C is disabled the walk wraps to A and fires A's action if A is enabled. Reaching B again
	    // ends with no action.
	    ListItem tmp = (ListItem) this.tabList.getChild();

	    // 查找当前显示的Tab
	    while (tmp != null) {
	    	if (!tmp.inlineWidget.isVisible()) {
	    		tmp = (ListItem) tmp.next;
	    	} else {
	    		break;
	    	}
	    }

	    // 执行Tab选择动作, 回到起点时停止
	    Widget start = tmp != null ? tmp : next ? tabList.getChild() : tabList.getLastChild();
	    Widget wgt = start;
	    if (tmp == null && start != null && ((ListItem) start).isEnabled()) {
	    	start.processActionEvent();
	    	return;
	    }
	    while (wgt != null) {
	        if (next) {
	        	wgt = wgt.next;
	        } else {
				wgt = wgt.previous;
	        }

	        if (wgt == null) {
	            wgt = next ? tabList.getChild() : tabList.getLastChild();
	        }

	        if (wgt == null) {
	            continue;
	        }
	        if (wgt == start) {
	        	break;
	        }
	        if (((ListItem) wgt).isEnabled()) {
	        	wgt.processActionEvent();
	        	return;
	        }
	    }
	}

	/**
	 * 选择上一个Tab
	 * 
	 */
	public void selectPreviousTab() {
		selectOtherTab(false, false);
	}

	/**
	 * 选择下一个Tab
	 * 
	 */
	public void selectNextTab() {
		selectOtherTab(true, false);
	}

	public void measure(Widget parent) {
		// The parent is ignored; bounds always sit at the origin with the frame size read in
		// initialize.
		setBounds(0, 0, frameWidth, frameHeight);
	}
}
