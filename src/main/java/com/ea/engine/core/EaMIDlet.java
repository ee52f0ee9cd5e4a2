package com.ea.engine.core;

import com.ea.engine.model.M;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Desktop;
import com.ea.engine.worker.Worker;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet of the engine. The subclass builds the first UI in initDesktopContent, which the
 * canvas calls from EaCanvas.initialize().
 */
public abstract class EaMIDlet extends MIDlet {

    private static EaMIDlet instance;

    public EaMIDlet() {
        instance = this;
    }

    public static EaMIDlet getInstance() {
        return instance;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * The canvas UI.initialize was given.
     */
    public static EaCanvas getCanvas() {
        return UI.getCanvas();
    }

    /**
     * Builds the desktop's first content, e.g. loads a screen and shows it.
     */
    public abstract void initDesktopContent(Desktop desktop);

    /**
     * Orderly exit: frames released, workers stopped, file system closed, then the MIDlet ends.
     */
    public void destroyImpl() {
        UI.cleanUp();
        Worker.mainWorker.sTop();
        Worker.instance.sTop();
        M.closeFileSystem();
        notifyDestroyed();
    }
}
