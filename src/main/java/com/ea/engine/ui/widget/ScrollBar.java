/*
 * Draws a scroll bar whose thumb is a child content widget, shifted along one axis by a
 * fixed-point value clamped to [0, ONE] and sized by a fixed-point selection share. Pointer drags
 * turn pixel movement into a value change measured from the value at drag start, then call
 * setValue. Each setValue shows the bar and, when no task is pending, pushes this object onto the
 * main worker. run reports finished once 500 ms pass with no further setValue, and onRemove clears
 * the timer and hides the bar, so the next setValue schedules again.
 */
package com.ea.engine.ui.widget;

import com.ea.engine.ui.UI;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.util.MathFP;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Widget implements WorkerTask {
	private Widget content;
	private int selection;
	private int value;
	private boolean horizontal = false;
	private int pointerStartX = 0;
	private int pointerStartY = 0;
	private int valueAtDragStart = 0;
	private boolean atLimit = true;
	/**
	 * Zero means no worker task is pending; otherwise this is the time after which run reports the
	 * task finished.
	 */
	private long expiryTime;

	public ScrollBar() {
		this(SCROLLBAR_WIDGET_TAG_INDEX);
	}

	public ScrollBar(int tag) {
		super(tag);
	}

	public ScrollBar(String name) {
		super(name);
	}

	@Override
	public void init(DataInputStream dis) throws Exception {
		// The index comes before the base widget fields; -1 means no content widget follows in the
		// stream.
		short idx = dis.readShort();
		super.init(dis);
		if (idx != -1) {
			int tag = dis.readUnsignedByte();
			Widget w = UI.convertWidgetTag(tag);
			w.initializeControl(dis);
			content = w;
		}
	}

	@Override
	public void initialize(DataInputStream dis) throws Exception {
		// copy the template control's settings into this instance first
		short idx = dis.readShort();
		Widget w = UI.getControl(idx);
		if (w != null)
			w.clone(this);
		super.initialize(dis);
	}

	@Override
	public void initializeControl(DataInputStream dis) throws Exception {
		// copy the template control's settings into this instance first
		short idx = dis.readShort();
		Widget w = UI.getControl(idx);
		if (w != null)
			w.clone(this);
		super.initializeControl(dis);
	}

	public int getSelection() {
		return selection;
	}

	public void setSelection(int selection) {
		int original = this.selection;
		// Clamped to [0, ONE]; content must already be set, since it is measured and then scaled,
		// e.g. selection ONE/4 with a measured height of 200 gives a thumb 50 high.
		this.selection = Math.min(MathFP.ONE, Math.max(0, selection));
		if (this.selection != original) {
			content.measure(this);

			if (horizontal) {
				int w = MathFP.mul(MathFP.toFP(content.getWidth()),
						this.selection);
				content.setSize(MathFP.toInt(w), content.height);
			} else {
				int h = MathFP.mul(MathFP.toFP(content.getHeight()),
						this.selection);
				content.setSize(content.width, MathFP.toInt(h));
			}

			// True when the share sits at either clamped end.
			atLimit = (this.selection == MathFP.ONE) || this.selection == 0;
			content.invalidate();
		}
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		int original = this.value;
		this.value = Math.min(MathFP.ONE, Math.max(0, value));
		if (this.value != original) {
			invalidate();
		}

		// Only the first call after a removal pushes the task, so repeated calls never stack
		// tasks.
		if (expiryTime == 0) {
			Worker.mainWorker.pushTask(this, 0, 0, 100, 60000);
			visible = true;
		}

		// Every call pushes the hide time 500 ms past now.
		expiryTime = System.currentTimeMillis() + 500;
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	protected void paintChildrenImpl(Graphics g) {
		super.paintChildrenImpl(g);

		// paint scrollbar
		int offsetX = 0;
		int offsetY = 0;
		int paintOffset;
		if (horizontal) {
			// Thumb travel is the bar size times the unselected share, and the offset is value
			// times that travel, e.g. height 200 and selection ONE/4 give travel 150, so value
			// ONE/2 gives offset 75.
			paintOffset = MathFP.mul(getWidth(), MathFP.ONE - selection);
			offsetX = MathFP.mul(value, paintOffset);
		} else {// vertical
			paintOffset = MathFP.mul(getHeight(), MathFP.ONE - selection);
			offsetY = MathFP.mul(value, paintOffset);
		}

		// The translation is undone after painting so later drawing keeps its original origin.
		g.translate(offsetX, offsetY);
		content.paintImpl(g);
		g.translate(-offsetX, -offsetY);
	}

	protected void processChangeEvent() {
		// hook for subclasses; does nothing here
	}

	public boolean processPointerEvent(byte type, int x, int y) {
		boolean ret = false;

		switch (type) {
		// Stores the start point and value that the drag case measures from.
		case 20:
			// record touch point
			pointerStartX = x;
			pointerStartY = y;
			valueAtDragStart = value;
			ret = true;
			break;

		case 22: {
			if (horizontal) {
				int scrollValue = x - pointerStartX;
				int range = MathFP.mul(getWidth(), MathFP.ONE - selection);
				// A zero size, or a selection of the full share, gives a zero range for the
				// division below.
				if (range == 0) {
					ret = true;
					break;
				}
				// The pixel delta over the travel becomes a fraction of ONE, e.g. a 75 px drag
				// over 150 px of travel adds ONE/2 to the start value, and setValue then clamps
				// the sum.
				scrollValue = MathFP.div(scrollValue, range) + valueAtDragStart;

				setValue(scrollValue);
				processChangeEvent();
			} else {
				// vertical
				int scrollValue = y - pointerStartY;
				int range = MathFP.mul(getHeight(), MathFP.ONE - selection);
				if (range == 0) {
					ret = true;
					break;
				}
				scrollValue = MathFP.div(scrollValue, range) + valueAtDragStart;

				setValue(scrollValue);
				processChangeEvent();
			}

			ret = true;
			break;
		}

		default:
			ret = super.processPointerEvent(type, x, y);
			break;
		}

		return ret;
	}

	public void onRemove(int idx) {
		expiryTime = 0;
		visible = false;
	}

	public boolean run(int idx) {
		// Returns true only once 500 ms have passed since the last setValue.
		if (System.currentTimeMillis() >= expiryTime) {
			return true;
		}

		return false;
	}

	public String getTaskName() {
		return new StringBuffer("ScrollBarTask ").append(name).toString();
	}

	protected void onAdded(Widget w) {
		super.onAdded(w);
	}

	// ////////////////////////////////////////////////////////////////////////
	// override for clone object //
	// ////////////////////////////////////////////////////////////////////////
	public Widget clone(Widget w) {
		ScrollBar scrollBar = (ScrollBar) w;
		if (scrollBar == null)
			scrollBar = new ScrollBar(tag);

		super.clone(scrollBar);

		// The content is cloned so the two bars never share a thumb, and the copy starts hidden;
		// expiryTime is not copied.
		scrollBar.content = content != null ? content.clone(null) : null;
		scrollBar.selection = selection;
		scrollBar.value = value;
		scrollBar.horizontal = horizontal;
		scrollBar.pointerStartX = pointerStartX;
		scrollBar.pointerStartY = pointerStartY;
		scrollBar.valueAtDragStart = valueAtDragStart;
		scrollBar.atLimit = atLimit;
		scrollBar.visible = false;

		return scrollBar;
	}
}
