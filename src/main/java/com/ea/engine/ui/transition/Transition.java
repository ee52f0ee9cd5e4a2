package com.ea.engine.ui.transition;

import com.ea.engine.ui.widget.Widget;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A transition played by a widget when it enters or leaves the screen. UI.convertTransition
 * creates one from its tag through TRANSITION_CLASSES, then it reads itself from the stream.
 * No shipped screen file holds a transition, so the table has no concrete class yet.
 */
public abstract class Transition {

	public static Class[] TRANSITION_CLASSES = new Class[0];

	/** Key the widget keeps it under: "enter", "exit" or a name containing "exit". */
	protected String name;

	protected Widget widget;

	/** Display position of the parent the widget was removed from, for exit transitions. */
	protected int parentX, parentY;

	/**
	 * Reads the transition's own data, its name among it. The layout belongs to each concrete
	 * transition.
	 */
	public abstract void initialize(DataInputStream dis) throws Exception;

	public String getName() {
		return name;
	}

	/**
	 * Called before the first frame is painted.
	 */
	public void init(Widget widget) {
		this.widget = widget;
	}

	public void setParentPosition(Widget parent) {
		parentX = parent.getDisplayX();
		parentY = parent.getDisplayY();
	}

	/**
	 * Paints one frame.
	 *
	 * @return true once the transition has finished
	 */
	public abstract boolean process(Graphics g);
}
