/*
 * A scrolling viewport widget whose children sit in an inner container; that container shifts
 * painting, hit testing and dirty regions by the current x or y offset, and only the axis chosen
 * by the horizontal flag scrolls. Offsets change through setXOffset and setYOffset, which clamp,
 * damp or wrap them according to the scroll mode, and changes are mirrored into the optional
 * scroll bar and first/last indicators by updateScrollBar. One pointer event type records a drag
 * origin, another moves the offset by the pointer's distance from it, and two others turn the last
 * movement into a fling velocity. The shared main worker then drives the fling, timed
 * auto-scrolling and loop-mode re-centering through run. Viewport and content sizes are written
 * back by the container's doLayout, so offsets and the scroll bar mean something only after
 * layout; clone builds the container and scroll bar as anonymous subclasses bound to the new pane.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.core.EaConstants;
import com.ea.engine.ui.UI;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.util.MathFP;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class ScrollPane extends Widget implements WorkerTask {
	/**
	 * Holds the scrolled children; clone replaces it with an anonymous subclass that applies this
	 * pane's offsets to painting, hit testing and invalidation.
	 */
	protected Widget container;
	private ScrollBar scrollBar;
	/**
	 * Created lazily by getFirstIndicator/getLastIndicator; updateScrollBar shows the first one
	 * when the offset is nonzero and the last one while the end is not reached.
	 */
	private ScrollPaneIndicator firstIndicator, lastIndicator;
	/**
	 * Passed negated as the third argument of container.add in containerAdd; copied by clone.
	 */
	private boolean insertAtFront = true;
	private ActionWidget previousButton = null, nextButton = null;
	private boolean horizontal;
	private boolean showScrollBar;
	private boolean showIndicators;
	private boolean autoScroll = false;
	/**
	 * Signed pixels per auto-scroll tick (task 0); its sign flips at each end, and doLayout resets
	 * it to 1 before scheduling the task.
	 */
	private int scrollStep = 1;
	/**
	 * Pixels per tick for the fling task (task 1), set on release from a third of the last pointer
	 * movement and decayed toward zero by run.
	 */
	private int flingVelocity = 1;
	/**
	 * Distance still to travel for the re-centering task (task 2), set by centerSelectedItem.
	 */
	private int flingOffset = 0;
	/**
	 * Scroll position of the content under the viewport; normal mode keeps it within 0 to content
	 * minus viewport, while the other modes can leave that range.
	 */
	private int xOffset = 0;
	private int yOffset = 0;
	/**
	 * Written by the container's doLayout; the content sizes along the scroll axis come from the
	 * container's visible child.
	 */
	private int viewportWidth;
	private int viewportHeight;
	private int contentWidth;
	private int contentHeight;
	/**
	 * A quarter of the viewport along the scroll axis (doLayout), the largest step one-way
	 * bestScrollToChild takes per call.
	 */
	private int scrollThreshold;
	private int pointerDownX = 0;
	private int pointerDownY = 0;
	private int dragStartXOffset = 0;
	private int dragStartYOffset = 0;
	private int lastPointerX = 0;
	private int lastPointerY = 0;
	public static final byte MODE_NORMAL = 0;
	/**
	 * Offsets past either end are halved, giving a rubber-band overshoot that the fling task later
	 * pulls back.
	 */
	public static final byte MODE_PROCRASTINATION = 1;// flick show back border
	/**
	 * Offsets wrap modulo the content size, and the container paints a second copy of the content
	 * to fill the seam.
	 */
	public static final byte MODE_LOOP = 2;
	private byte scrollMode = MODE_NORMAL;
	/**
	 * -1 while auto-scroll is moving; otherwise the time it hit an end, after which it pauses for
	 * 1000 ms.
	 */
	private long lastScrollTime = -1;
	/**
	 * List item found by centerSelectedItem; told to scrollCenterSelected when task 2 finishes,
	 * then cleared.
	 */
	private ListItem selectedItem;

	public ScrollPane() {
		this(SCROLL_PANE_WIDGET_TAG_INDEX);
	}

	public ScrollPane(int tag) {
		super(tag);
	}

	public ScrollPane(String name) {
		this(name, true);
	}

	public ScrollPane(String name, boolean insertAtFront) {
		super(name);
		this.insertAtFront = insertAtFront;
	}

	public void onRemove(int taskId) {
	}

	/**
	 * Dispatches on the task id: 0 auto-scroll, 1 fling, 2 loop re-centering. Returns true once
	 * the work is finished (fling stopped, centering done, or the pane left the widget tree) and
	 * false otherwise. While invisible but still in the tree nothing advances and false is
	 * returned.
	 */
	public boolean run(int taskId) {
		if (isVisible()) {
			switch (taskId) {
			case 0:
				if (horizontal) {
					if (lastScrollTime != -1) {
						if (System.currentTimeMillis() - lastScrollTime >= 1000)
							lastScrollTime = -1;
					} else {
						// At either end the scroll pauses and reverses. On the first tick the
						// offset is 0, so the step flips to -1 (clamped away in normal mode);
						// after the pause the check fires again at 0 and flips it back to +1, so
						// movement starts after two pauses.
						if (xOffset <= 0 || xOffset >= contentWidth - viewportWidth) {
							lastScrollTime = System.currentTimeMillis();
							scrollStep = -scrollStep;
						}
						if (setXOffset(xOffset + scrollStep))
							updateScrollBar();
					}
				} else {
					if (lastScrollTime != -1) {
						if (System.currentTimeMillis() - lastScrollTime >= 1000)
							lastScrollTime = -1;
					} else {
						if (yOffset <= 0 || yOffset >= contentHeight - viewportHeight) {
							lastScrollTime = System.currentTimeMillis();
							scrollStep = -scrollStep;
						}
						if (setYOffset(yOffset + scrollStep))
							updateScrollBar();
					}
				}
				break;
			case 1:
				if (horizontal) {
					// A false return means the offset did not change; with zero velocity the fling
					// is over.
					if (setXOffset(xOffset + flingVelocity))
						updateScrollBar();
					else if (flingVelocity == 0)
						return true;
				} else {
					if (setYOffset(yOffset + flingVelocity))
						updateScrollBar();
					else if (flingVelocity == 0)
						return true;
				}
				// Decays the velocity by a tenth, at least 1 per tick, toward zero: 25 becomes 23,
				// -7 becomes -6.
				int step = flingVelocity / 10 == 0 ? 1 : flingVelocity / 10;
				flingVelocity += flingVelocity > 0 ? -Math.abs(step) : Math.abs(step);
				// In procrastination mode a zero velocity does not end the task: later ticks call
				// the setter with the same offset, whose halving pulls an overshoot back toward
				// the border (-40, -20, -10 ...) until the offset stops changing.
				if (MODE_PROCRASTINATION != scrollMode && flingVelocity == 0) {
					// re-center currently selected list item
					centerSelectedItem();
					return true;
				}
				break;
			case 2:
				// Moves a third of the remaining distance, at least one pixel in its direction: 10
				// goes 7, 5, 4, 3, 2, 1, 0.
				step = flingOffset / 3 == 0 ? flingOffset > 0 ? 1 : -1 : flingOffset / 3;
				if (horizontal) {
					if (setXOffset(xOffset + step))
						updateScrollBar();
				} else if (setYOffset(yOffset + step)) {
					updateScrollBar();
				}
				flingOffset += flingOffset > 0 ? -Math.abs(step) : Math.abs(step);
				if (flingOffset == 0) {
					if (selectedItem != null) {
						selectedItem.scrollCenterSelected();
						selectedItem = null;
					}
					return true;
				}
				break;
			}

			// Any tick that ran while visible requests a repaint.
			invalidateAppearance();

		}

		// Ends the task once the pane is detached, even while invisible, so the worker does not
		// keep a removed pane.
		if (!isInWidgetTree()) {
			return true;
		}
		return false;
	}

	public String getTaskName() {
		return new StringBuffer("ScrollPaneTask ").append(name).toString();
	}

	/**
	 * Loop mode only: takes the list item under the viewport centre, measures how far its centre
	 * is from the viewport centre, and schedules task 2 to cover that distance.
	 */
	private void centerSelectedItem() {
		if (scrollMode != MODE_LOOP)
			return;
		Widget child = container.getWidgetAt(viewportWidth / 2, viewportHeight / 2);
		if (child == null)
			return;
		child = child.getParentInstance(LIST_ITEM_WIDGET_TAG_INDEX);
		if (child == null)
			return;

		int viewA, viewX, viewB, childSize, contentSize;
		if (horizontal) {
			viewA = child.getX();
			viewX = xOffset;
			viewB = viewportWidth / 2;
			// Adjusts the child's coordinate by each ancestor between it and the container; the
			// chain must reach the container.
			for (Widget parent = child.parent; parent != container; parent = parent.parent)
				viewA -= parent.getX();
			childSize = child.getWidth();
			contentSize = contentWidth;
		} else {
			viewA = child.getY();
			viewX = yOffset;
			viewB = viewportHeight / 2;
			for (Widget parent = child.parent; parent != container; parent = parent.parent)
				viewA -= parent.getY();
			childSize = child.getHeight();
			contentSize = contentHeight;
		}

		// Example: child at 250 with size 40, offset 200, viewport 100 gives 250 + 20 - 200 - 50 =
		// 20. A distance beyond one child size is taken the short way across the seam, e.g. -300
		// with content 500 becomes 200.
		flingOffset = viewA + childSize / 2 - viewX - viewB;
		if (flingOffset < -childSize)
			flingOffset += contentSize;
		else if (flingOffset > childSize)
			flingOffset -= contentSize;
		if (flingOffset != 0)
			Worker.mainWorker.pushTask(this, 2);
		// Stored even when no move is needed; it is consumed only when a task 2 run completes.
		selectedItem = (ListItem) child;
	}

	public void setMode(byte mode) {
		scrollMode = mode;
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	/**
	 * Resets both offsets and invalidates the container so its doLayout recomputes sizes for the
	 * new axis; the container must already exist.
	 */
	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
		xOffset = 0;
		yOffset = 0;
		if (scrollBar != null) {
			scrollBar.setHorizontal(horizontal);
		}

		container.invalidate();
	}

	public boolean isShowScrollBar() {
		return showScrollBar;
	}

	/**
	 * Dereferences scrollBar in both branches, so call it only when a scroll bar exists
	 * (initialize does so only then). The parent checks prevent adding or removing it twice.
	 */
	public void setShowScrollBar(boolean showScrollBar) {
		this.showScrollBar = showScrollBar;
		if (showScrollBar) {
			if (scrollBar.parent != this)
				super.add(scrollBar);
		} else {
			if (scrollBar.parent == this) {
				scrollBar.remove();
			}
		}
	}

	public boolean isShowIndicators() {
		return showIndicators;
	}

	/**
	 * The getters create the indicators before they are added; the hide branch checks for null
	 * because they may never have been created.
	 */
	public void setShowIndicators(boolean showIndicators) {
		this.showIndicators = showIndicators;
		if (showIndicators) {
			if (getFirstIndicator().parent != this)
				super.add(firstIndicator);
			if (getLastIndicator().parent != this)
				super.add(lastIndicator);
		} else {
			if (firstIndicator != null)
				firstIndicator.remove();
			if (lastIndicator != null)
				lastIndicator.remove();
		}
	}

	public boolean isAutoScroll() {
		return autoScroll;
	}

	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	public boolean isMarkerWidget(Widget widget) {
		if (widget != null && (widget == previousButton || widget == nextButton))
			return true;
		return false;
	}

	public Widget getContainer() {
		return container;
	}

	public ScrollBar getScrollBar() {
		return scrollBar;
	}

	public ScrollPaneIndicator getFirstIndicator() {
		if (firstIndicator == null) {
			firstIndicator = new ScrollPaneIndicator("scrollpanefirstindicator");
		}
		return firstIndicator;
	}

	public ScrollPaneIndicator getLastIndicator() {
		if (lastIndicator == null) {
			lastIndicator = new ScrollPaneIndicator("scrollpanelastindicator");
		}
		return lastIndicator;
	}

	/**
	 * Returns whether the offset changed. If the content fits, the offset is forced to 0. With
	 * content 300 and viewport 100: normal mode turns 250 into 200; procrastination turns -40 into
	 * -20 and 260 into (200 + 260) >> 1 = 230; loop turns 650 into 50 and keeps -50 as -50, which
	 * painting and hit testing handle. Any other mode value leaves the offset unchanged.
	 */
	public boolean setXOffset(int newXOffset) {
		if (contentWidth <= viewportWidth) {
			xOffset = 0;
			return false;
		}
		int previousXOffset = xOffset;

		if (scrollMode == MODE_NORMAL)
			xOffset = Math.max(0, Math.min(contentWidth - viewportWidth, newXOffset));
		else if (scrollMode == MODE_PROCRASTINATION)
			xOffset = newXOffset < 0 ? newXOffset >> 1
					: newXOffset > contentWidth - viewportWidth
							? (contentWidth - viewportWidth + newXOffset) >> 1
							: newXOffset;
		else if (scrollMode == MODE_LOOP)
			xOffset = newXOffset % contentWidth;
		if (previousXOffset != xOffset)
			return true;
		return false;
	}

	/**
	 * bypassClamp only affects normal mode, letting paging move past the ends: offset 0, viewport
	 * 200 and a 16-pixel font line make previousPage store -184.
	 */
	private boolean applyYOffset(int newYOffset, boolean bypassClamp) {
		if (contentHeight <= viewportHeight) {
			yOffset = 0;
			return false;
		}

		int previousYOffset = yOffset;

		if (scrollMode == MODE_NORMAL) {
			int clampedOffset = bypassClamp ? newYOffset
					: Math.max(0, Math.min(contentHeight - viewportHeight, newYOffset));
			yOffset = clampedOffset;
		} else if (scrollMode == MODE_PROCRASTINATION) {
			yOffset = newYOffset < 0 ? newYOffset >> 1
					: newYOffset > contentHeight - viewportHeight
							? (contentHeight - viewportHeight + newYOffset) >> 1
							: newYOffset;
		} else if (scrollMode == MODE_LOOP) {
			yOffset = newYOffset % contentHeight;
		}

		if (previousYOffset != yOffset)
			return true;
		return false;
	}

	public boolean setYOffset(int newYOffset) {
		return applyYOffset(newYOffset, false);
	}

	/**
	 * Both page checks use the y offset only, whatever the axis.
	 */
	public boolean hasPreviousPage() {
		return yOffset > 0;
	}

	public boolean hasNextPage() {
		return yOffset < (contentHeight - viewportHeight);
	}

	/**
	 * Moves one viewport minus one default-font line, so one line stays visible across the turn;
	 * the scroll bar is not updated here.
	 */
	public boolean previousPage() {
		return applyYOffset(yOffset - viewportHeight + EaConstants.DEFAULT_FONT.getHeight(), true);
	}

	public boolean nextPage() {
		return applyYOffset(yOffset + viewportHeight - EaConstants.DEFAULT_FONT.getHeight(), true);
	}

	public void invalidate(Widget child) {

		super.invalidate(child);
	}

	/**
	 * Converts the child's position into container content coordinates by adding each ancestor's
	 * position, and returns false if the container is not an ancestor. With offset 100 and
	 * viewport 200, a child at 90 with height 20 counts as inside, and so does one starting at
	 * 300; one at 301 does not.
	 */
	public boolean isChildInsideClippedArea(Widget child) {
		if (child == null)
			return false;

		if (horizontal) {
			int aBegin = child.getX();
			Widget parent;
			for (parent = child.parent; parent != null; parent = parent.parent) {
				if (parent == container)
					break;
				aBegin += parent.getX();
			}

			if (parent == null)
				return false;

			if (aBegin < xOffset) {
				return aBegin + child.getWidth() > xOffset;
			} else {
				if (aBegin > xOffset + viewportWidth)
					return false;
			}
			return true;
		} else {
			int aBegin = child.getY();
			Widget parent;
			for (parent = child.parent; parent != null; parent = parent.parent) {
				if (parent == container)
					break;
				aBegin += parent.getY();
			}

			if (parent == null)
				return false;

			if (aBegin < yOffset) { // child is (at least partially) above
									// clipped area
				return aBegin + child.getHeight() > yOffset;
			} else {
				if (aBegin > yOffset + viewportHeight) // child is (completely)
														// below clipped area
					return false;
			}
			return true;
		}
	}

	/**
	 * Scrolls just enough to show the child, aligning its leading edge if it lies before the
	 * viewport or its trailing edge if it runs past the end. With one-way scrolling each call
	 * moves at most scrollThreshold and returns false while distance remains: threshold 50, child
	 * at 300 of height 40 and offset 0 give 50 now, and repeated calls reach 340 - 200 = 140. A
	 * zero-size viewport turns the limit off.
	 */
	public boolean bestScrollToChild(Widget child, boolean oneWayScolling) {
		if (child == null)
			return false;
		boolean scrollDone = true;

		if (horizontal) {
			oneWayScolling &= viewportWidth > 0;
			int distance = 0, aBegin = child.getX();

			Widget parent;
			for (parent = child.parent; parent != null; parent = parent.parent) {
				if (parent == container)
					break;
				aBegin += parent.getX();
			}

			if (parent == null)
				return false; // failed, not an existing child

			if (aBegin < xOffset) {
				distance = xOffset - aBegin;
				if (oneWayScolling && distance > scrollThreshold) {
					setXOffset(xOffset - scrollThreshold);
					scrollDone = false;
				} else {
					setXOffset(aBegin);
				}
			} else if ((xOffset + viewportWidth) < (aBegin + child.getWidth())) {
				// subtract xOffset out of current screen bounds to get distance
				distance = (aBegin + child.getWidth()) - (xOffset + viewportWidth);
				if (oneWayScolling && distance > scrollThreshold) {
					setXOffset(xOffset + scrollThreshold);
					scrollDone = false;
				} else {
					setXOffset((aBegin + child.getWidth()) - viewportWidth);
				}

			}
		} else {
			oneWayScolling &= viewportHeight > 0;
			int distance = 0, aBegin = child.getY();

			Widget parent;
			for (parent = child.parent; parent != null; parent = parent.parent) {
				if (parent == container)
					break;
				aBegin += parent.getY();
			}

			if (parent == null)
				return false; // Failed: not an existing child

			if (aBegin < yOffset) {
				distance = yOffset - aBegin;
				if (oneWayScolling && distance > scrollThreshold) {
					setYOffset(yOffset - scrollThreshold);
					scrollDone = false;
				} else {
					setYOffset(aBegin);
				}
			} else if ((yOffset + viewportHeight) < (aBegin + child.getHeight())) {
				// subtract yOffset out of current screen bounds to get distance
				distance = (aBegin + child.getHeight()) - (yOffset + viewportHeight);
				if (oneWayScolling && distance > scrollThreshold) {
					setYOffset(yOffset + scrollThreshold);
					scrollDone = false;
				} else {
					setYOffset((aBegin + child.getHeight()) - viewportHeight);
				}

			}
		}

		// Runs even when nothing moved, so the bar and indicators are refreshed; true is also
		// returned when the child was already visible.
		updateScrollBar();
		return scrollDone;
	}

	public void containerAdd(Widget widget) {
		// Inserts relative to the container's current last child, passing the negated
		// insertAtFront flag.
		container.add(widget, container.getLastChild(), !insertAtFront);
	}

	public void containerRemoveAll() {
		container.removeAll();
	}

	private void updateScrollBar() {
		// This guard tests the size along the scroll axis.
		if (horizontal ? contentWidth <= viewportWidth : contentHeight <= viewportHeight)
			return;

		if (scrollBar == null)
			return;

		if (horizontal) {
			if (contentWidth != 0) {
				// Fixed-point fractions via MathFP: content 400, viewport 100 and offset 150 give
				// value 150/300 = 0.5 and selection 100/400 = 0.25.
				scrollBar.setValue(MathFP.div(xOffset, contentWidth - viewportWidth));
				scrollBar.setSelection(MathFP.div(viewportWidth, contentWidth));
			}
			// Relies on setShowIndicators having created both indicators before showIndicators
			// became true.
			if (showIndicators) {
				firstIndicator.setVisible(xOffset != 0);
				lastIndicator.setVisible(
						contentWidth > viewportWidth && xOffset < contentWidth - viewportWidth);
			}
		} else {
			if (contentHeight != 0) {
				scrollBar.setValue(MathFP.div(yOffset, contentHeight - viewportHeight));
				scrollBar.setSelection(MathFP.div(viewportHeight, contentHeight));
			}
			if (showIndicators) {
				firstIndicator.setVisible(yOffset != 0);
				lastIndicator.setVisible(
						contentHeight > viewportHeight && yOffset < contentHeight - viewportHeight);
			}
		}
	}

	private int previousPointerX;
	private int previousPointerY;

	/**
	 * Event types 20 and 22 record and track a drag; 21 and 23 start a fling; other types go to
	 * the base widget.
	 */
	public boolean processPointerEvent(byte type, int pointerX, int pointerY) {

		switch (type) {
		case 20: {
			previousPointerX = pointerX;
			previousPointerY = pointerY;
			lastPointerX = pointerX;
			lastPointerY = pointerY;
			pointerDownX = pointerX;
			pointerDownY = pointerY;
			dragStartXOffset = xOffset;
			dragStartYOffset = yOffset;
			updateScrollBar();
			// Asks the worker to remove the fling task, so a running fling stops at the new
			// origin.
			Worker.mainWorker.removeTask(this, 1);
			return true;
		}
		case 22: {
			// Keeps the previous point so a later fling event can measure the final movement
			// segment.
			previousPointerX = lastPointerX;
			previousPointerY = lastPointerY;
			lastPointerX = pointerX;
			lastPointerY = pointerY;
			if (horizontal) {
				if (contentWidth <= viewportWidth)
					return false;
				// The offset follows the pointer's distance from the origin: starting at offset
				// 100 and moving 30 pixels in the positive direction gives 70. True is returned
				// even when the offset is unchanged; false only when the content fits.
				if (setXOffset(dragStartXOffset - (pointerX - pointerDownX))) {
					updateScrollBar();
					return true;
				}
				return true;
			} else {
				if (contentHeight <= viewportHeight)
					return false;
				if (setYOffset(dragStartYOffset - (pointerY - pointerDownY))) {
					updateScrollBar();
					return true;
				}
				return true;
			}

		}
		case 21:
		case 23:
			if (horizontal) {
				if (contentWidth <= viewportWidth)
					return false;

				if (contentWidth > viewportWidth) {
					// A third of the last movement: from 120 to 90 gives velocity 10. A nonzero
					// movement under 3 pixels rounds to 0 and is forced to 1.
					flingVelocity = (previousPointerX - pointerX) / 3;
					if (previousPointerX != pointerX)
						flingVelocity = flingVelocity == 0 ? 1 : flingVelocity;
					// If the worker already holds any task for this pane, no fling is pushed and
					// loop mode re-centres instead. These event types always return false.
					if (!Worker.mainWorker.containTask(this)) {
						Worker.mainWorker.pushTask(this, 1);
					} else {
						centerSelectedItem();
					}
				}
			} else {
				if (contentHeight <= viewportHeight)
					return false;

				if (contentHeight > viewportHeight) {
					flingVelocity = (previousPointerY - pointerY) / 3;
					if (previousPointerY != pointerY)
						flingVelocity = flingVelocity == 0 ? 1 : flingVelocity;
					if (!Worker.mainWorker.containTask(this)) {
						Worker.mainWorker.pushTask(this, 1);
					} else {
						centerSelectedItem();
					}
				}
			}
			return false;
		}

		return super.processPointerEvent(type, pointerX, pointerY);
	}

	/**
	 * Reads, in stream order: scroll mode, container index, scroll bar index and an axis byte (0
	 * means horizontal), then the base fields, then a tag-prefixed container and scroll bar when
	 * their index is not -1. setHorizontal at the end needs a container, either from the stream or
	 * from an earlier clone.
	 */
	public void init(DataInputStream dis) throws Exception {

		scrollMode = dis.readByte();
		// container
		byte containerIndex = dis.readByte();

		// scrollBar
		byte scrollBarIndex = dis.readByte();

		// A local that shadows the field; the field is set only through setHorizontal, which also
		// resets the offsets.
		boolean horizontal = dis.readByte() == 0;

		super.init(dis);

		if (containerIndex != -1) {
			container = UI.convertWidgetTag(dis.readUnsignedByte());
			container.initializeControl(dis);
		}

		if (scrollBarIndex != -1) {
			scrollBar = (ScrollBar) UI.convertWidgetTag(dis.readUnsignedByte());
			scrollBar.initializeControl(dis);
		}
		setHorizontal(horizontal);
	}

	/**
	 * The template clone runs first so this pane gets its anonymous container and scroll bar. Then
	 * come a container byte, the autoScroll flag, the base data and an optional tag-prefixed child
	 * for the container. The container must exist by the adds below.
	 */
	public void initialize(DataInputStream dis) throws Exception {
		short templateID = dis.readShort();

		Widget template = UI.getControl(templateID);
		if (template != null) {
			template.clone(this);
		}
		// container
		byte containerCount = dis.readByte();

		autoScroll = dis.readBoolean();

		super.initialize(dis);

		if (containerCount != -1) {
			Widget temp;
			int widgetTag = dis.readUnsignedByte();
			temp = UI.convertWidgetTag(widgetTag);
			temp.initialize(dis);

			container.add(temp);
		}
		super.add(container);

		if (scrollBar != null) {
			// Attaches the scroll bar to this pane; clone copies only the flag.
			setShowScrollBar(true);
		}
	}

	/**
	 * Copies the template's settings and inner widgets into this pane before the base reads its
	 * own control data.
	 */
	public void initializeControl(DataInputStream dis) throws Exception {
		// Container
		short templateID = dis.readShort();

		Widget template = UI.getControl(templateID);
		if (template != null) {
			template.clone(this);
		}
		super.initializeControl(dis);
	}

	/**
	 * Builds the target's container and scroll bar as anonymous subclasses bound to the target,
	 * then copies this pane's widgets and settings into them. Passing the new instances as clone
	 * targets keeps their overrides.
	 */
	public Widget clone(Widget to) {
		ScrollPane scrollPane = (ScrollPane) to;
		if (scrollPane == null)
			scrollPane = new ScrollPane(tag);
		super.clone(scrollPane);
		// scrollPane is reassigned above, so the anonymous classes need a final copy to capture.
		final ScrollPane ownerPane = scrollPane;
		{
			scrollPane.container = new Widget("scrollpanecontainer") {
				private final ScrollPane scrollPane;

				// Both display positions subtract the offset, so children report positions shifted
				// by the scroll.
				public final int getDisplayX() {
					return super.getDisplayX() - getXOffset(scrollPane);
				}

				public final int getDisplayY() {
					return super.getDisplayY() - getYOffset(scrollPane);
				}

				// Maps a point inside the container to content coordinates. In loop mode with
				// content 300 and offset -50, point 20 hits 20 - 50 + 300 = 270 in the wrapped
				// tail copy, while point 60 hits 10. With offset 250 and viewport 100, point 70
				// hits 20 in the leading copy. Any other mode finds nothing.
				public final Widget getWidgetAt(int pointX, int pointY) {

					switch (getScrollMode(scrollPane)) {
					case MODE_LOOP:
						if (isHorizontal2(scrollPane))
							if (getXOffset(scrollPane) < 0
									&& -pointX > getXOffset(scrollPane))
								return getWidgetAt(
										pointX + getXOffset(scrollPane) + getContentWidth(scrollPane),
										pointY + getYOffset(scrollPane), getX(), getY(),
										getContentWidth(scrollPane), getContentHeight(scrollPane));
							else if (getXOffset(scrollPane) > 0
									&& pointX > getContentWidth(scrollPane) - getXOffset(scrollPane)
									&& getXOffset(scrollPane) > getContentWidth(scrollPane)
											- getViewportWidth(scrollPane))
								return getWidgetAt(
										pointX + getXOffset(scrollPane) - getContentWidth(scrollPane),
										pointY + getYOffset(scrollPane), getX(), getY(),
										getContentWidth(scrollPane), getContentHeight(scrollPane));
							else
								return getWidgetAt(
										(pointX % getContentWidth(scrollPane)) + getXOffset(scrollPane),
										pointY + getYOffset(scrollPane), getX(), getY(),
										getContentWidth(scrollPane), getContentHeight(scrollPane));
						else if (getYOffset(scrollPane) < 0
								&& -pointY > getYOffset(scrollPane))
							return getWidgetAt(
									pointX + getXOffset(scrollPane),
									pointY + getYOffset(scrollPane) + getContentHeight(scrollPane),
									getX(), getY(), getContentWidth(scrollPane),
									getContentHeight(scrollPane));
						else if (getYOffset(scrollPane) > 0
								&& pointY > getContentHeight(scrollPane) - getYOffset(scrollPane)
								&& getYOffset(scrollPane) > getContentHeight(scrollPane)
										- getViewportHeight(scrollPane))
							return getWidgetAt(pointX + getXOffset(scrollPane),
									pointY + getYOffset(scrollPane) - getContentHeight(scrollPane),
									getX(), getY(), getContentWidth(scrollPane),
									getContentHeight(scrollPane));
						else
							return getWidgetAt(pointX + getXOffset(scrollPane),
									(pointY % getContentHeight(scrollPane)) + getYOffset(scrollPane),
									getX(), getY(), getContentWidth(scrollPane),
									getContentHeight(scrollPane));
					case MODE_NORMAL:
					case MODE_PROCRASTINATION:
						return getWidgetAt(pointX + getXOffset(scrollPane),
								pointY + getYOffset(scrollPane), getX(), getY(),
								getContentWidth(scrollPane), getContentHeight(scrollPane));
					}
					return null;
				}

				// After the base layout, the viewport takes the container's size, the scroll-axis
				// content size comes from the visible child (kept if there is none) and the
				// cross-axis size from the container. An offset left past the end by shrunken
				// content is pulled back: offset 300 with content 400 and viewport 200 becomes
				// 200.
				public final void doLayout() {
					super.doLayout();

					setViewportHeight(scrollPane, scrollPane.container.getHeight());

					setViewportWidth(scrollPane, scrollPane.container.getWidth());

					if (isHorizontal2(scrollPane)) {
						if (scrollPane.container.getVisibleChildWidget() != null) {
							setContentWidth(scrollPane,
									scrollPane.container.getVisibleChildWidget().getWidth());
						}

						setContentHeight(scrollPane, scrollPane.container.getHeight());

						setScrollThreshold(scrollPane, getViewportWidth(scrollPane) / 4);

						if (getXOffset(scrollPane) > getContentWidth(scrollPane)
								- getViewportWidth(scrollPane)) {
							scrollPane.setXOffset(getContentWidth(scrollPane)
									- getViewportWidth(scrollPane));
						}
					} else {
						setContentWidth(scrollPane, scrollPane.container.getWidth());

						if (scrollPane.container.getVisibleChildWidget() != null)
							setContentHeight(scrollPane,
									scrollPane.container.getVisibleChildWidget().getHeight());

						setScrollThreshold(scrollPane, getViewportHeight(scrollPane) / 4);

						if (getYOffset(scrollPane) > getContentHeight(scrollPane)
								- getViewportHeight(scrollPane)) {
							scrollPane.setYOffset(getContentHeight(scrollPane)
									- getViewportHeight(scrollPane));
						}
					}
					// Auto-scroll starts only when it is enabled, the worker holds no task for the
					// pane and the content overflows; the step is reset to 1 first.
					if (!Worker.mainWorker.containTask(scrollPane) && isAutoScroll2(scrollPane)) {
						if (isHorizontal2(scrollPane)) {
							if (getContentWidth(scrollPane) > getViewportWidth(scrollPane)) {
								resetScrollStep(scrollPane, 1);
								Worker.mainWorker.pushTask(scrollPane, 0, 1000);
							}
						} else {
							if (getContentHeight(scrollPane) > getViewportHeight(scrollPane)) {
								resetScrollStep(scrollPane, 1);
								Worker.mainWorker.pushTask(scrollPane, 0, 1000);
							}
						}
					}

				}

				// Shifts dirty regions from content coordinates to the visible area.
				protected final void invalidateAppearanceRegion(int x, int y, int width,
						int height) {
					super.invalidateAppearanceRegion(x - getXOffset(scrollPane),
							y - getYOffset(scrollPane), width, height);
				}

				// Paints the children once shifted by the offset, undoing each translate right
				// after so the caller's graphics state is unchanged. In loop mode a second pass
				// shifted by the content size fills the seam: offset -50 with content 300
				// translates by -250, so content at 250 to 300 lands at 0 to 50.
				protected final void paintChildrenImpl(Graphics g) {
					g.translate(-getXOffset(scrollPane), -getYOffset(scrollPane));
					super.paintChildrenImpl(g);
					g.translate(getXOffset(scrollPane), getYOffset(scrollPane));

					if (getScrollMode(scrollPane) == ScrollPane.MODE_LOOP) {
						if (isHorizontal2(scrollPane)) {
							if (getXOffset(scrollPane) < 0) {
								g.translate(-getXOffset(scrollPane) - getContentWidth(scrollPane),
										-getYOffset(scrollPane));
								super.paintChildrenImpl(g);
								g.translate(getXOffset(scrollPane) + getContentWidth(scrollPane),
										getYOffset(scrollPane));
							} else if (getXOffset(scrollPane) > getContentWidth(scrollPane)
									- getViewportWidth(scrollPane)) {
								g.translate(-getXOffset(scrollPane) + getContentWidth(scrollPane),
										-getYOffset(scrollPane));
								super.paintChildrenImpl(g);
								g.translate(getXOffset(scrollPane) - getContentWidth(scrollPane),
										getYOffset(scrollPane));
							}
						} else {
							if (getYOffset(scrollPane) < 0) {
								g.translate(-getXOffset(scrollPane),
										-getYOffset(scrollPane) - getContentHeight(scrollPane));
								super.paintChildrenImpl(g);
								g.translate(getXOffset(scrollPane),
										getYOffset(scrollPane) + getContentHeight(scrollPane));
							} else if (getYOffset(scrollPane) > getContentHeight(scrollPane)
									- getViewportHeight(scrollPane)) {
								g.translate(-getXOffset(scrollPane),
										-getYOffset(scrollPane) + getContentHeight(scrollPane));
								super.paintChildrenImpl(g);
								g.translate(getXOffset(scrollPane),
										getYOffset(scrollPane) - getContentHeight(scrollPane));
							}
						}
					}
				}

				{
					// Binds the inner widget to the pane being built, not to the pane being
					// cloned.
					scrollPane = ownerPane;
				}
			};
			scrollPane.container = container.clone(scrollPane.container);

			if (scrollBar != null) {

				scrollPane.scrollBar = new ScrollBar() {
					private final ScrollPane scrollPane;

					// Turns the fixed-point bar value back into an offset: 0.5 with content 400
					// and viewport 100 gives 150.
					protected final void processChangeEvent() {
						if (isHorizontal2(scrollPane))
							scrollPane.setXOffset(MathFP.mul(getValue(),
									getContentWidth(scrollPane) - getViewportWidth(scrollPane)));
						else
							scrollPane.setYOffset(MathFP.mul(getValue(),
									getContentHeight(scrollPane) - getViewportHeight(scrollPane)));
					}

					{
						scrollPane = ownerPane;
					}
				};
				scrollPane.scrollBar = (ScrollBar) scrollBar.clone(scrollPane.scrollBar);

			}
			// Sizes are copied so the new pane has the same extents until its container lays out
			// again.
			scrollPane.scrollMode = scrollMode;
			scrollPane.insertAtFront = insertAtFront;
			scrollPane.horizontal = horizontal;
			scrollPane.showScrollBar = showScrollBar;
			// Goes through the setter so indicators are created and attached to the new pane.
			scrollPane.setShowIndicators(showIndicators);
			scrollPane.autoScroll = autoScroll;
			scrollPane.viewportWidth = viewportWidth;
			scrollPane.viewportHeight = viewportHeight;
			scrollPane.contentWidth = contentWidth;
			scrollPane.contentHeight = contentHeight;
			scrollPane.scrollThreshold = scrollThreshold;
		}
		return scrollPane;
	}

	/**
	 * Package-level accessors through which the anonymous container and scroll bar read and write
	 * the owning pane's state.
	 */
	static int getXOffset(ScrollPane scrollPane) {
		return scrollPane.xOffset;
	}

	static int getYOffset(ScrollPane scrollPane) {
		return scrollPane.yOffset;
	}

	static byte getScrollMode(ScrollPane scrollPane) {
		return scrollPane.scrollMode;
	}

	static int getContentWidth(ScrollPane scrollPane) {
		return scrollPane.contentWidth;
	}

	static int getContentHeight(ScrollPane scrollPane) {
		return scrollPane.contentHeight;
	}

	static boolean isHorizontal2(ScrollPane scrollPane) {
		return scrollPane.horizontal;
	}

	static int getViewportWidth(ScrollPane scrollPane) {
		return scrollPane.viewportWidth;
	}

	static int getViewportHeight(ScrollPane scrollPane) {
		return scrollPane.viewportHeight;
	}

	static int setViewportHeight(ScrollPane scrollPane, int viewportHeight) {
		scrollPane.viewportHeight = viewportHeight;
		return viewportHeight;
	}

	static int setViewportWidth(ScrollPane scrollPane, int viewportWidth) {
		scrollPane.viewportWidth = viewportWidth;
		return viewportWidth;
	}

	static int setContentWidth(ScrollPane scrollPane, int constentWidth) {
		scrollPane.contentWidth = constentWidth;
		return constentWidth;
	}

	static int setContentHeight(ScrollPane scrollPane, int constentHeigh) {
		scrollPane.contentHeight = constentHeigh;
		return constentHeigh;
	}

	static int setScrollThreshold(ScrollPane scrollPane, int threshold) {
		scrollPane.scrollThreshold = threshold;
		return threshold;
	}

	static boolean isAutoScroll2(ScrollPane scrollPane) {
		return scrollPane.autoScroll;
	}

	/**
	 * Sets the auto-scroll step back to 1 (moving forward) and returns 1.
	 */
	static int resetScrollStep(ScrollPane scrollPane, int step) {
		scrollPane.scrollStep = 1;
		return 1;
	}

	/**
	 * Non-static, so each indicator holds a reference to its enclosing pane; updateScrollBar
	 * toggles its visibility.
	 */
	public class ScrollPaneIndicator extends Widget {

		public ScrollPaneIndicator(int tag) {
			super(tag);
		}

		public ScrollPaneIndicator(String name) {
			super(name);
		}
	}

}
