/*
 * Lays out a list of child widgets and keeps one child per data item, each made by cloning a
 * template widget. A map from each data item to its widget lets model events add, remove, reorder
 * or resync those children. The stream read by init and initialize supplies the configuration:
 * spacing, minimum size, item size, template id, alignment, style source, event strings and fixed
 * children. measure turns the configured values into pixels and then runs measureAverageValue, a
 * fixed-size grid. Once any child has reported packing, measure also runs measureFactShowValue,
 * which sizes from each child's own size.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Item children are those whose isItem() is true; other children appended by initialize are
 * skipped by both layout passes and kept by removeAllItems.
 */
public class List extends Widget {
	/**
	 * Keys are the bound DataProvider objects and values the cloned widgets. Entries are added
	 * only when an item is given, so a widget from addItem() has no entry and removeItem cannot
	 * find it.
	 */
	private final Hashtable itemWidgets = new Hashtable();

	/**
	 * LAYOUT_HEN puts all items in one row and LAYOUT_VEC in one column. LAYOUT_BIRD_HEN fills
	 * rows and wraps to a new row, while LAYOUT_BIRD_VEC fills columns and wraps to a new column.
	 */
	public static final byte	LAYOUT_HEN = 	0;
	public static final byte 	LAYOUT_VEC = 	1;
	public static final byte	LAYOUT_BIRD_HEN = 	2;
	public static final byte 	LAYOUT_BIRD_VEC = 	3;
	/** 子部件显示的风格 **/
	protected byte layoutStyle = LAYOUT_VEC;

	/** 子部件对齐方式 **/
    protected byte alignStyle = 3;

	/** 子部件离上面的间距 单位——绝对像素或者百分比**/
	protected byte listItemDisUpUnit =0;
	/**
	 * Each distance is paired with the unit byte above it; with the PERCENT unit it is a fraction
	 * of 1024, so 512 means half.
	 */
	protected short listItemDisUp;

	/** 子部件离下面的间距 单位——绝对像素或者百分比**/
	protected byte listItemDisDownUnit =0;
	protected short listItemDisDown;
	
	/** 子部件离左边的间距 单位——绝对像素或者百分比**/
	protected byte listItemDisLeftUnit =0;
	protected short listItemDisLeft;
	
	/** 子部件离右面的间距 单位——绝对像素或者百分比**/
	protected byte listItemDisRightUnit =0;
	protected short listItemDisRight;
	
	/** 子部件间的间距 单位——绝对像素或者百分比**/
	protected byte listItemDisUnit =0;
	/**
	 * With the PERCENT unit the item gap is resolved against the list height, even in row layouts.
	 */
	protected short listItemDis;

	/** List的最小宽度 单位——绝对像素或者百分比**/
	protected byte listMinWUnit =0;
	
	/** List的最小高度 单位——绝对像素或者百分比**/
	protected byte listMinHUnit =0;
	/**
	 * A PERCENT minimum is taken of the list's own measured size, so a value up to 1024 cannot
	 * enlarge the list inside measure.
	 */
	protected short listMinW, listMinH;

	//default itemWidget id
	protected short itemId=-1;
	//default itemWidget
	protected ActionWidget defaultItem;
	//list onAction property
	protected String onAction;
	//list onFocus property
	protected String onFocus;
	//list onLostFocus property
	protected String onLostFocus;

	/** 子部件的宽度 单位——绝对像素或者百分比**/
	protected short itemW;
	/** 子部件的高度 单位——绝对像素或者百分比**/
	protected short itemH;

	/**
	 * A PERCENT item size is taken of the list's inner size on that axis, after the margins are
	 * removed.
	 */
	protected byte itemWUnit =0;
	
	protected byte itemHUnit =0;

	protected byte parentId = -1;
	protected ListItem internalSelected;
    /**
     * Pixel values that measure derives from the configured fields; the layout passes read only
     * these.
     */
    private int resolvedItemDisLeft;
	private int resolvedItemDisRight;
	private int resolvedItemDisUp;
	private int resolvedItemDisDown;
	private int resolvedItemDis;
	private int resolvedItemW;
	private int resolvedItemH;
	/**
	 * Starts as the size from super.measure and is raised to the minimums, then reloaded from
	 * getWidth and getHeight after each measureCorrection.
	 */
	private int measuredWidth;
	private int measuredHeight;
	private int resolvedMinW;
	private int resolvedMinH;
	/**
	 * Set by onChildPacked and not cleared anywhere in this class, so every later measure also
	 * runs measureFactShowValue.
	 */
	private boolean childPacked;
	public List() {
		super(LIST_WIDGET_TAG_INDEX);
	}

	public List(int tag) {
		super(tag);
	}

	/**
	 * Any attribute name is handled alike here: a null value empties the list, an enumeration
	 * replaces its items, and every other value goes to the superclass.
	 */
	public boolean setAttribute(String name, Object value) {
		if (value == null) {
			setItems(null);
			return true;
		}
		
		if (value instanceof LinkedList.LinkedListEnumeration) {
			setItems((LinkedList.LinkedListEnumeration) value);
			return true;
		}
		return super.setAttribute(name, value);
	}
	
	/**
	 * Item widgets already present are removed first and the enumeration is reset, so the list
	 * follows the enumeration from its start. Each element goes through addItem(DataProvider),
	 * which adds nothing while there is no default template. A non-DataProvider element ends the
	 * loop, keeping the items added before it.
	 */
	public void setItems(LinkedList.LinkedListEnumeration en) {
		removeAllItems();

		if (en != null) {
			try {
				en.reset();
				while (en.hasNextItems())
					addItem((DataProvider) en.nextItem());
			} catch (ClassCastException e) {
			    e.printStackTrace();
			}
		}
	}

	/**
	 * Appends a widget from the default template with no bound data and no map entry.
	 */
	public Widget addItem() {
		return addItem(null, null, false);
	}

	public Widget addItem(DataProvider item) {
		return addItem(item, null, false);
	}

	/**
	 * w must be non-null, because addItemWidget clones it before anything else.
	 */
	public Widget addItem(DataProvider item, ActionWidget w) {
		return addItem(item, w, null, false);
	}

	/**
	 * Returns null and adds nothing when no default template exists.
	 */
	public Widget addItem(DataProvider item, DataProvider anchorItem, boolean atFront) {
		if (defaultItem != null) {
			return addItem(item, defaultItem, anchorItem, atFront);
		}
		return null;
	}

	/**
	 * An anchor item with no mapped widget resolves to null, so the new widget is appended
	 * instead.
	 */
	public Widget addItem(DataProvider item, ActionWidget w, DataProvider anchorItem, boolean atFront) {
		return addItemWidget(item, w, anchorItem != null ? getItemWidget(anchorItem) : null, atFront);
	}

	/**
	 * w is only a template: the clone is what gets bound, inserted and stored, so one template can
	 * yield any number of item widgets. Placement beside an anchor is left to add(w, anchor,
	 * atFront).
	 */
	private Widget addItemWidget(DataProvider item, ActionWidget w, Widget anchorItemWidget, boolean atFront) {
		w = (ActionWidget) w.clone(null);

		if (item != null) {
			item.bind(w, true);
		}

		// add widget to list
		if (anchorItemWidget != null) {
			add(w, anchorItemWidget, atFront);
		} else
			add(w);

		// add onItemWidget mapping
		if (item != null) {
			itemWidgets.put(item, w);
		}

		return w;
	}

	/**
	 * Returns true only when the item had a mapped widget, which is then unmapped, cleaned up and
	 * detached.
	 */
	public boolean removeItem(DataProvider item)
	{
		Widget w = getItemWidget(item);
		unlinkChild(w);
		if (w != null) {
			return true;
		}

		return false;
	}

	/**
	 * The map entry is removed first, keyed by the widget's data provider; a widget with no
	 * provider is still cleaned up and detached.
	 */
	private void unlinkChild(Widget w) {
		if (w != null) {
			// remove onItemWidget mapping
			if (w.getDataProvider() != null) {
				itemWidgets.remove(w.getDataProvider());
			}

			// remove widget from the list
			w.cleanUp();
			w.remove();
		}
	}

	public void removeAllItems() {
		// clean up all the widgets
		for (Widget w = getChild(); w != null;) {
			// The next sibling is read before unlinking so the walk never depends on the links of
			// a detached widget.
			Widget toRemove = w;

			// move to the next sibling
			w = w.next;

			if (toRemove.isItem()) {
				unlinkChild(toRemove);
			}
		}
	}

	/**
	 * Non-item children are skipped; returns null when no item widget exists.
	 */
	public Widget getFirstItemWidget() {
		for (Widget w = getChild(); w != null; w = w.next) {
			if (w.isItem())
				return w;
		}
		return null;
	}

	/**
	 * The same search from the end, following previous links.
	 */
	public Widget getLastItemWidget() {
		for (Widget w = getLastChild(); w != null; w = w.previous) {
			if (w.isItem())
				return w;
		}
		return null;
	}

	public Widget getItemWidget(DataProvider item) {
		return (Widget) itemWidgets.get(item);
	}

	/**
	 * Fields come in a fixed binary order that the writer must match. First the layout byte, then
	 * a unit byte and a short for each of: top, bottom, left and right margins, item gap, minimum
	 * width, minimum height, item width and item height. Then the template id short and the
	 * alignment byte; only after these the Widget fields.
	 */
	public void init(DataInputStream dis) throws Exception {
		//List样式
		layoutStyle = dis.readByte();
		//子部件离上面间距单位 绝对像素或者百分比
		listItemDisUpUnit=dis.readByte();
		//子部件离上面间距属性
		listItemDisUp = dis.readShort();
		//子部件离下面间距单位 绝对像素或者百分比
		listItemDisDownUnit=dis.readByte();
		//子部件离下面间距属性
		listItemDisDown = dis.readShort();
		//子部件离左面间距单位 绝对像素或者百分比
		listItemDisLeftUnit=dis.readByte();
		//子部件离左面间距属性
		listItemDisLeft= dis.readShort();
		//子部件离右面间距单位 绝对像素或者百分比
		listItemDisRightUnit=dis.readByte();
		//子部件离右面间距属性
		listItemDisRight= dis.readShort();
		//子部件间距单位 绝对像素或者百分比
		listItemDisUnit=dis.readByte();
		//子部件间距属性
		listItemDis = dis.readShort();

		//List最小宽度单位 绝对像素或者百分比
		listMinWUnit=dis.readByte();
		//List最小宽度属性
		listMinW = dis.readShort();
		//List最小高度单位 绝对像素或者百分比
		listMinHUnit=dis.readByte();
		//List最小高度属性
		listMinH = dis.readShort();
		//子部件的宽度单位 绝对像素或者百分比
		itemWUnit=dis.readByte();
		//子部件的宽度属性
		itemW = dis.readShort();
		//子部件的高度单位 绝对像素或者百分比
		itemHUnit=dis.readByte();
		//子部件的高度属性
		itemH = dis.readShort();
		//默认子部件样式ID
		itemId = dis.readShort();

		//对齐方式
		alignStyle = dis.readByte();

		super.init(dis);
	}

	/**
	 * Reads a style control id and, when that control exists, copies its attributes onto this list
	 * through its clone method.
	 */
	public void initialize(DataInputStream dis) throws Exception {
		//读取控件样式ID
		short id = dis.readShort();
		Widget item = UI.getControl(id);
		if (item != null) {
			//将控件样式复制到当前List
			item.clone(this);
		}
		//获取defaultItem=UI.getControl(itemId).clone(null);实例
		defaultItem = getDefaultItem();
		// Each hook is a boolean flag followed by a UTF string when true and is applied to the
		// template. If any flag is set, itemId must name an existing control so that defaultItem
		// is non-null.
		boolean flag = false;
		flag = dis.readBoolean();
		if (flag) {
			onFocus = dis.readUTF();
			//设置定义的onFocus属性
			defaultItem.setOnFocus(onFocus);
		}
		flag = dis.readBoolean();
		if (flag) {
			onLostFocus = dis.readUTF();
			//设置定义的onLostFoucs属性
			defaultItem.setOnLostFocus(onLostFocus);
		}
		flag = dis.readBoolean();
		if (flag) {
			onAction = dis.readUTF();
			//设置定义的onAction属性
			defaultItem.setOnAction(onAction);
		}
		parentId = dis.readByte();

		//初始化List 部件
		super.initialize(dis);

		// Fixed children follow the Widget data: a count byte, then for each child a type byte and
		// that widget's own data. They are appended in stream order with no map entry.
		int count = dis.readUnsignedByte();
		for (int i = 0; i < count; i++) {
			int type = dis.readUnsignedByte();
			Widget w = UI.convertWidgetTag(type);
			//初始化子部件
			w.initialize(dis);
			//添加子部件到link中
			add(w);
		}
	}

	/**
	 * Performs the same style copy as initialize, without the list-specific stream data.
	 */
	public void initializeControl(DataInputStream dis) throws Exception {
		short id =dis.readShort();
		Widget item = UI.getControl(id);
		if (item != null) {
			//将控件样式复制到当前List
			item.clone(this);
		}
		super.initializeControl(dis);
	}

	/**
	 * Acts only when this list has a bind instruction. Returns false otherwise and for unknown
	 * event types. itemsSet is the changed item for types 1 to 4, and en gives the wanted item
	 * order for types 5 and 6.
	 */
	public boolean processItemsModelUpdateEvent(byte eventType, String srcId, DataProvider itemsSet, LinkedList.LinkedListEnumeration en) {
		if (hasBindInstruction()) {
			switch (eventType) {
				case 1:
					addItem(itemsSet);
					return true;
				case 2:
					// The changed item's model neighbour is the anchor; a null neighbour, or one
					// with no widget, makes the new widget append.
					addItem(itemsSet, (DataProvider) itemsSet.getNext(), false);
					return true;
				case 3:
					addItem(itemsSet, (DataProvider) itemsSet.getPrevious(), true);
					return true;
				case 4:
					removeItem(itemsSet);
					return true;
				// The first item's widget goes to the front, and each later one is placed beside
				// the previously placed widget. Items without a widget are skipped.
				case 5: {
					Widget lastWidget = null;
					en.reset();
					if (en.hasNextItems()) {
						lastWidget = getItemWidget((DataProvider) en.nextItem());
						bringToFront(lastWidget);
					}
					while (en.hasNextItems()) {
						Widget m = getItemWidget((DataProvider) en.nextItem());
						if (m != null) {
							bringNear(m, lastWidget, true);
							lastWidget = m;
						}
					}
					return true;
				}
				// One merge walk over the full model list with two cursors: n, the next wanted
				// item, and w, the next child widget. If both match x, keep the widget and advance
				// both. If only n matches, build its widget anchored on w, or append when w is
				// null. If only w matches, remove that widget. Otherwise skip x. Example: model
				// A,B,C, widgets A,C and en A,B give keep A, add B, remove C.
				case 6:
					en.reset();
					if(en.hasNextItems()){
						LinkedList list = en.getList();
						LinkedListItem n = en.nextItem();
						Widget w = getChild();
						for(LinkedListItem x = list.getFirst();x != null;x = x.getNext()){
							boolean flag = x.equals(n);
							boolean fg = w != null && x.equals(w.getDataProvider());
							if(fg || flag){
								if(fg && flag){
									n = null;
									if(en.hasNextItems())
										n = en.nextItem();
									w = w.next;
								}else if(!fg && flag){
									if(w != null)
										addItemWidget((DataProvider)n,defaultItem,w,false);
									else
										addItem((DataProvider)n);
									if(en.hasNextItems())
										n = en.nextItem();
									else
										n = null;
								}else if(fg && !flag){
										Widget w1 = w.next;
										unlinkChild(w);
										w = w1;
								}
								// Ends early once no wanted items and no widgets remain.
								if(n == null && w == null)
									return true;
							}
						}
						return true;
					}
					// An empty enumeration means no items are wanted.
					removeAllItems();
					return true;
				case 7:
					removeAllItems();
					return true;
			}
		}
		return false;
	}
	//List布局方法
	public void doLayout() {
		super.doLayout();
	}


	/**
	 * Left and right margins scale with the width; top, bottom and the gap scale with the height;
	 * item sizes scale with the inner size. Example: width 240, margins 30 and 10, itemW 512 in
	 * PERCENT gives (240-40)*512>>10 = 100 pixels.
	 */
	public void measure(Widget Parent) {
		//得到List部件的实际坐标 绝对像素单位
		super.measure(Parent);
		//List宽度
		measuredWidth = width;
		//List高度
		measuredHeight = height;
		//List最小宽度
		resolvedMinW = listMinW;
		//如果List最小宽度单位 为  百分比单位
		if (listMinWUnit == PERCENT) {
			//List最小宽度取百分比(相对于List)
			resolvedMinW = measuredWidth * listMinW >> 10;
		}
		//如果List的宽度小于最小宽度
		if (measuredWidth < resolvedMinW) {
			//则List宽度为List最小宽度
			measuredWidth = resolvedMinW;
		}
		//List最小高度
		resolvedMinH = listMinH;
		//如果List最小高度单位 为  百分比单位
		if (listMinHUnit == PERCENT) {
			//List最小高度取百分比(相对于List)
			resolvedMinH = measuredHeight * listMinH >> 10;
		}
		//如果List高度小于最小高度
		if (measuredHeight < resolvedMinH) {
			//则List高度为List最小高度
			measuredHeight = resolvedMinH;
		}
		//List左面间距
		resolvedItemDisLeft = listItemDisLeft;
		//如果List左面间距单位为 百分比单位
		if (listItemDisLeftUnit == PERCENT) {
			//List左面间距取百分比(相对于List)
			resolvedItemDisLeft = listItemDisLeft * measuredWidth >> 10;
		}
		//List右面间距
		resolvedItemDisRight = listItemDisRight;
		//如果List右面间距单位为 百分比单位
		if (listItemDisRightUnit == PERCENT) {
			//List右面间距取百分比
			resolvedItemDisRight =  listItemDisRight * measuredWidth >> 10;
		}
		//List上面间距
		resolvedItemDisUp = listItemDisUp;
		//如果List上面间距单位为 百分比单位
		if (listItemDisUpUnit == PERCENT) {
			//List上面间距取百分比
			resolvedItemDisUp = listItemDisUp * measuredHeight >> 10;
		}
		//List下面间距
		resolvedItemDisDown = listItemDisDown;
		//如果List下面间距单位为 百分比单位
		if (listItemDisDownUnit == PERCENT) {
			//List下面间距取百分比
			resolvedItemDisDown= listItemDisDown * measuredHeight >> 10;
		}
		//List间距
		resolvedItemDis = listItemDis;
		//如果List间距单位为 百分比单位
		if (listItemDisUnit == PERCENT) {
			//List间距取百分比
			resolvedItemDis= listItemDis * measuredHeight >> 10;
		}
		//List子部件宽度
		resolvedItemW = itemW;
		//如果List子部件宽度单位为 百分比单位
		if (itemWUnit == PERCENT) {
			//List子部件宽度取百分比
			resolvedItemW = (measuredWidth -  resolvedItemDisLeft - resolvedItemDisRight) * itemW >> 10;
		}
		//List子部件高度
		resolvedItemH = itemH;
		//如果List子部件高度单位为 百分比单位
		if (itemHUnit == PERCENT) {
			//List子部件高度 取百分比
			resolvedItemH = (measuredHeight -  resolvedItemDisUp - resolvedItemDisDown) * itemH >> 10;
		}
		//布局List子部件
		measureAverageValue(Parent);
		// The grid always runs first; with a packed child, the second pass then resizes the list
		// and re-places every visible item from its actual size.
		if(childPacked)
			measureFactShowValue(Parent);
	}

	//List子部件布局,调用measureCorrection
	public void measureAverageValue(Widget parent){

		//子部件位置
		int x = 0, y = 0;
		// Only visible items take a cell; hidden items and non-item children are neither counted
		// nor moved.
		int itemsNumber = 0;
		int rowCount = 0, colCount = 0;
		for(Widget w = getChild();w != null;w = w.next){
			if (w.isItem() && w.isIndividuallyVisible()) {
				itemsNumber++;
			}
		}
		// With no visible items, or a zero cell size below, the size from measure stands and no
		// child moves.
		if(itemsNumber == 0){
			return;
		}
		// A cell is one item plus one gap; the trailing gap is taken off the totals below.
		int itemsSpaceW = resolvedItemDis + resolvedItemW;
		int itemsSpaceH = resolvedItemDis + resolvedItemH;
		//如果子部件和间距大小为0 则不进行布局
		if( itemsSpaceW == 0 || itemsSpaceH == 0){
			return;
		}
		int spaceW = resolvedItemDisLeft + resolvedItemDisRight ;
		int spaceH = resolvedItemDisUp + resolvedItemDisDown;
		switch(layoutStyle){
				case LAYOUT_HEN:
					rowCount = 1;
					colCount = itemsNumber;
					break;

				case LAYOUT_VEC:
					rowCount = itemsNumber;
					colCount = 1;
					break;

				// Columns fit the inner width with one gap added back, since n items need only n-1
				// gaps. Width 240, margins 10 and 10, gap 4, item 50 give (240+4-20)/54 = 4
				// columns, so 10 items need 3 rows and 4*54-4+20 = 232 pixels.
				case LAYOUT_BIRD_HEN:
					// calculate the maximum number of items in one row
					colCount = (measuredWidth + resolvedItemDis - spaceW) / itemsSpaceW;
					if (colCount < 1) {
						colCount = 1;
					}
					// re adjust the column count, if only a part of one row
					if(itemsNumber < colCount){
						colCount = itemsNumber;
					}
					// calculate the number of needed rows
					rowCount = itemsNumber / colCount;
					if ((itemsNumber % colCount) != 0){
						rowCount++;
					}
					break;

				// The same calculation on the vertical axis, filling each column before the next.
				case LAYOUT_BIRD_VEC:
					// calculate the maximum number of items in one colum
					rowCount = (measuredHeight + resolvedItemDis - spaceH) / itemsSpaceH;
					if (rowCount < 1) {
						rowCount = 1;
					}
					// re adjust the row count, if only a part of one column
					if(itemsNumber < rowCount){
						rowCount = itemsNumber;
					}

					// calculate the number of needed columns
					colCount = itemsNumber / rowCount;
					if ((itemsNumber % rowCount) != 0){
						colCount++;
					}
					break;
		}

		// calculate the size of the list without the trailing gap
		int neededWidth = (colCount * itemsSpaceW) - (colCount > 0 ? resolvedItemDis : 0) + spaceW;
		int neededHeight = (rowCount * itemsSpaceH) - (rowCount > 0 ? resolvedItemDis : 0) + spaceH;

		// correct the size of the list, if the minimum size is not reached
		// needed for the right alignment of List items
		int moveX = 0;
		int moveY = 0;

		if (neededWidth < resolvedMinW) {
			if ((alignStyle & 4) == 4){
				moveX = 0;
			}else if ((alignStyle & 1) == 1) {
				moveX = (resolvedMinW - neededWidth) / 2;

			}else if ((alignStyle & 8) == 8){
				moveX = resolvedMinW - neededWidth;
			}
			neededWidth = resolvedMinW;
		}
		if (neededHeight < resolvedMinH) {
			if ((alignStyle & 0x10) == 16) {
				moveY = 0;
			}else if ((alignStyle & 2) == 2) {
				moveY = (resolvedMinH - neededHeight) / 2;
			}else if ((alignStyle & 0x20) == 32) {
				moveY = resolvedMinH - neededHeight;
			}
			neededHeight = resolvedMinH;
		}
		//调整List宽度和高度
		measureCorrection(parent, neededWidth, neededHeight);
		// reset measuredWidth and measuredHeight
		measuredWidth = getWidth();
		measuredHeight = getHeight();
		int theItemIndex = 0;
		// BIRD_VEC fills down columns (index / rowCount picks the column); other styles fill
		// across rows (index % colCount). In the example, item 5 lands in column 1, row 1.
		for (Widget w = getChild(); w != null && theItemIndex < itemsNumber; w = w.next) {
				if (w.isItem() && w.isIndividuallyVisible()) {
					// calculate the position in the list
					if (layoutStyle == LAYOUT_BIRD_VEC) {
						x = resolvedItemDisLeft + (theItemIndex / rowCount) * itemsSpaceW + moveX;
						y = resolvedItemDisUp + (theItemIndex % rowCount) * itemsSpaceH + moveY;
					} else {
						x = resolvedItemDisLeft + (theItemIndex % colCount) * itemsSpaceW + moveX;
						y = resolvedItemDisUp + (theItemIndex / colCount) * itemsSpaceH + moveY;
					}

					// set the position and the size of the item, if it is not packed
					if (!w.isPacked()) {
						// Packed items keep their own bounds but still use up a cell, since the
						// index advances for them too.
						w.setBounds(x, y, resolvedItemW, resolvedItemH);
					}
					theItemIndex++;
				}
		}
	}
	/**
	 * 获取List子部件的实际大小,调用measureCorrection
	 */
	public void measureFactShowValue(Widget parent) {
		// offs holds one pair per line of items, read back at indexes 2k and 2k+1. For rows the
		// pair is width then height; for LAYOUT_BIRD_VEC it is column height then width.
		final Vector offs = new Vector(2, 2);

		int w = 0;
		int h = 0;
		int lh = 0;
		int lw = 0;
		int spaceW = resolvedItemDisLeft + resolvedItemDisRight;
		int spaceH = resolvedItemDisUp + resolvedItemDisDown;

		// Stays false without a visible item, and then nothing is resized or moved.
		boolean list = false;

		switch (layoutStyle) {
			// Width is the item widths plus the gaps between them; height is the tallest item.
			case LAYOUT_HEN:
				for (Widget p = getChild(); p != null; p = p.next) {
					if (p.isItem() && p.isIndividuallyVisible()) {
						list = true;
						lw += p.getWidth() + resolvedItemDis;
						lh = lh > p.getHeight() ? lh : p.getHeight();
					}
				}
				lw -=  resolvedItemDis;
				offs.addElement(new Integer(lw));
				offs.addElement(new Integer(lh));
				w = lw;
				h = lh;
				break;
				////////////////////////////////////////////////////////////////
			case LAYOUT_VEC:
				// Height is the item heights plus gaps; width is the widest item.
				for (Widget p = getChild(); p != null; p = p.next) {
					if (p.isItem() && p.isIndividuallyVisible()) {
						list = true;
						lh += p.getHeight() + resolvedItemDis;
						lw = p.getWidth() > lw ? p.getWidth() : lw;
					}
				}
				lh -=  resolvedItemDis;
				offs.addElement(new Integer(lw));
				offs.addElement(new Integer(lh));
				w = lw;
				h = lh;
				break;
				////////////////////////////////////////////////////////////////
			case LAYOUT_BIRD_HEN:
				// lw carries a trailing gap while a row is open, and a row closes when the next
				// item would pass the inner width. With inner width 220, gap 4 and items 100 wide,
				// two items make lw 208. The third gives 308 > 220, so the row closes at 204 and a
				// new row opens at 104. w becomes the widest row; h sums the row heights and gaps.
				for (Widget p = getChild(); p != null; p = p.next) {
					if (p.isItem() && p.isIndividuallyVisible()) {
						list = true;
						if ((lw + p.getWidth()) <= (measuredWidth - spaceW)) {
							lw += p.getWidth() + resolvedItemDis;
							lh = lh > p.getHeight() ? lh : p.getHeight();
						} else {
							lw -= resolvedItemDis;
							offs.addElement(new Integer(lw));
							offs.addElement(new Integer(lh));
							w = w > lw ? w : lw;
							h += lh + resolvedItemDis;

							lw = p.getWidth() + resolvedItemDis;
							lh = p.getHeight();
						}
					}
				}
				lw -= resolvedItemDis;
				offs.addElement(new Integer(lw));
				offs.addElement(new Integer(lh));
				w =  w > lw ? w : lw;
				h += lh;
				break;
				////////////////////////////////////////////////////////////////
			case LAYOUT_BIRD_VEC:
				// The column form of the above; it tests against the height set by super.measure.
				for (Widget p = getChild(); p != null; p = p.next) {
					if (p.isItem() && p.isIndividuallyVisible()) {
						list = true;
						if ((lh + p.getHeight()) <= (height - spaceH)) {
							lh += p.getHeight() + resolvedItemDis;
							lw = lw > p.getWidth() ? lw : p.getWidth();
						} else {
							lh -= resolvedItemDis;
							offs.addElement(new Integer(lh));
							offs.addElement(new Integer(lw));
							w += lw + resolvedItemDis;
							h = h > lh ? h : lh;

							lh = p.getHeight() + resolvedItemDis;
							lw = p.getWidth();
						}
					}
				}
				lh -= resolvedItemDis;
				offs.addElement(new Integer(lh));
				offs.addElement(new Integer(lw));
				h = h > lh ? h : lh;
				w += lw;
				break;
		}

		if (list == false) {
			return;
		}
		// The list is resized to the content plus margins, and placement starts at the left and
		// top margins.
		measureCorrection(parent,
					   w +  resolvedItemDisLeft +  resolvedItemDisRight,
					   h + resolvedItemDisUp + resolvedItemDisDown);

		measuredWidth = getWidth();
		measuredHeight = getHeight();

		int xs = resolvedItemDisLeft;
		int ys = resolvedItemDisUp;

		int offIdx = 0;
		switch (layoutStyle) {
			case LAYOUT_HEN:
				lw = ((Integer) offs.elementAt(0)).intValue();
				lh = ((Integer) offs.elementAt(1)).intValue();
				// For one row w equals lw, so xOff is zero; each item is aligned vertically within
				// the row height.
				int xOff = alignOffsetX(w, lw);
				int yOff = alignOffsetY(h, lh);

				for (Widget p = getChild(); p != null; p = p.next) {
					if (p.isItem() && p.isIndividuallyVisible()) {
						p.setBounds(xs + xOff,
								 ys + yOff  + alignOffsetY(lh, p.getHeight()),
								 p.getWidth(),
								 p.getHeight());
						xs += p.getWidth() + resolvedItemDis;
					}
				}
				break;
			case LAYOUT_VEC: {
				lw = ((Integer) offs.elementAt(0)).intValue();
				lh = ((Integer) offs.elementAt(1)).intValue();
				// Likewise yo is zero for one column, and each item is aligned horizontally within
				// the column width.
				int xo = alignOffsetX(w, lw);
				int yo = alignOffsetY(h, lh);

				for (Widget p = getChild(); p != null; p = p.next) {
					if (p.isItem() && p.isIndividuallyVisible()) {
						p.setBounds(xs + xo + alignOffsetX(lw, p.getWidth()),
								 ys + yo,
								 p.getWidth(),
								 p.getHeight());
						ys += p.getHeight() + resolvedItemDis;
					}
				}
			}
			break;
			// The wrap test must break at the same items as the first pass, because offIdx steps
			// through offs one row per break. Each row is aligned against the widest row.
			case LAYOUT_BIRD_HEN:
				int nw = 0;
				int nh = 0;
				lw = ((Integer) offs.elementAt(0)).intValue();
				lh = ((Integer) offs.elementAt(1)).intValue();
				xOff = alignOffsetX(w, lw);

				for (Widget p = getChild(); p != null; p = p.next) {
					if (p.isItem() && p.isIndividuallyVisible()) {
						if(nw + p.getWidth() > measuredWidth - spaceW) {
							nw = 0;
							nh += lh + resolvedItemDis;
							offIdx++;
							lw = ((Integer) offs.elementAt(offIdx << 1)).intValue();
							lh = ((Integer) offs.elementAt((offIdx << 1) + 1)).intValue();

							xOff = alignOffsetX(w, lw);
						}
						p.setBounds(xs + xOff + nw,
								 ys + alignOffsetY(lh, p.getHeight()) + nh,
								 p.getWidth(),
								 p.getHeight());
						nw += p.getWidth() + resolvedItemDis;
					}
				}
				break;
			// Here lw holds the column height, used for vertical alignment, and lh the column
			// width, used to align each item; columns advance by width plus gap.
			case LAYOUT_BIRD_VEC: {
				nw = 0;
				nh = 0;
				// 每列依次存放: 列高度, 列宽度
				lw = ((Integer) offs.elementAt(0)).intValue();
				lh = ((Integer) offs.elementAt(1)).intValue();
				int yOso = alignOffsetY(h, lw);
				for (Widget p = getChild(); p != null; p = p.next) {
					if (p.isItem() && p.isIndividuallyVisible()) {
						if (nh + p.getHeight() > measuredHeight - spaceH) {
							nh = 0;
							nw += lh + resolvedItemDis;
							offIdx++;
							lw = ((Integer) offs.elementAt(offIdx << 1)).intValue();
							lh = ((Integer) offs.elementAt((offIdx << 1) + 1)).intValue();
							yOso = alignOffsetY(h, lw);
						}
						p.setBounds(xs + alignOffsetX(lh, p.getWidth()) + nw,
								 ys + yOso + nh,
								 p.getWidth(),
								 p.getHeight());
						nh += p.getHeight() + resolvedItemDis;
					}
				}
			}
			break;
		}
	}
	/**
	 * Bit 4 gives 0, else bit 1 centres, else bit 8 pushes to the far edge, else 0. Width 100 and
	 * item 60 with bit 1 set give 20.
	 */
	private int alignOffsetX(int width, int itemWidth) {
		int offX = 0;

		if ((alignStyle & 4) == 4) {
			offX = 0;
		} else if ((alignStyle & 1) == 1) {
			offX = (width - itemWidth) / 2;
		} else if ((alignStyle & 8) == 8) {
			offX = (width - itemWidth);
		}

		return offX;
	}

	/**
	 * Bits 0x10, 2 and 0x20 are checked in that order; the offset is negative when the item
	 * exceeds the space.
	 */
	private int  alignOffsetY(int height, int itemHeight) {
		int offY = 0;

		if ((alignStyle & 0x10) == 16) {
			offY = 0;
		} else if ((alignStyle & 2) == 2) {
			offY = (height - itemHeight) / 2;
		} else if ((alignStyle & 0x20) == 32) {
			offY = (height - itemHeight);
		}

		return offY;
	}

	/**
	 * Only sets the flag that makes measure run the size-from-children pass.
	 */
	public void onChildPacked(Widget w) {
		childPacked = true;
	}


	/**
	 * Copies configuration onto list, or onto a new List with the same tag when list is null; list
	 * must be a List. defaultItem is shared by reference. The event strings and resolved layout
	 * values are not copied, and the target keeps its own item map.
	 */
	public Widget clone(Widget list) {
		List l = (List) list;

		if (l == null) {
			l = new List(tag);
		}
		super.clone(l);

		l.layoutStyle = layoutStyle;
        l.alignStyle = alignStyle;
		l.listItemDisUpUnit = listItemDisUpUnit;
		l.listItemDisUp = listItemDisUp;
		l.listItemDisDownUnit = listItemDisDownUnit;
		l.listItemDisDown = listItemDisDown;
		l.listItemDisLeftUnit = listItemDisLeftUnit;
		l.listItemDisLeft = listItemDisLeft;
		l.listItemDisRightUnit = listItemDisRightUnit;
		l.listItemDisRight = listItemDisRight;
		l.listItemDisUnit = listItemDisUnit;
		l.listItemDis = listItemDis;
		l.listMinWUnit = listMinWUnit;
		l.listMinHUnit = listMinHUnit;
		l.listMinW = listMinW;
		l.listMinH = listMinH;
		l.itemId = itemId;
		l.defaultItem = defaultItem;
		l.itemW = itemW;
		l.itemH = itemH;
		l.itemWUnit = itemWUnit;
		l.itemHUnit = itemHUnit;
		l.parentId = parentId;
		return l;
	}


	/**
	 * Clones the control named by itemId on first use, so that control must exist whenever itemId
	 * is set. With itemId at -1, a template already held is dropped.
	 */
	public ActionWidget getDefaultItem() {
		if (defaultItem == null) {
			if (itemId != -1) {
				defaultItem = (ActionWidget) ((UI.getControl(itemId)).clone(null));
			}
		}else if(itemId == -1) {
			defaultItem = null;
		}
		return defaultItem;
	}
}
