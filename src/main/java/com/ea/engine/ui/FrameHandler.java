package com.ea.engine.ui;

import com.ea.util.MessageCallback;

import java.util.Vector;

/**
 * Hands UI messages (action names with their arguments) to the registered frames. Each message is
 * offered to the frames in registration order until one takes it.
 */
public class FrameHandler {
	private final Vector frames = new Vector();

	/**
	 * Registers a frame; a frame already registered is not added twice.
	 */
	public void addFrame(MessageCallback frame) {
		if (!frames.contains(frame)) {
			frames.addElement(frame);
		}
	}

	public void removeAllFrames() {
		frames.removeAllElements();
	}

	/**
	 * @return true when a frame took the message
	 */
	public boolean processMessage(String name, Object[] args) {
		for (int i = 0; i < frames.size(); i++) {
			if (((MessageCallback) frames.elementAt(i)).onMessage(name, args)) {
				return true;
			}
		}
		return false;
	}
}
