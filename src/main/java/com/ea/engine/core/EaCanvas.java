/*
 * Hosts a widget desktop on a MIDP canvas and acts as a worker task that drains buffered input,
 * applies deferred resizes and redraws on each run. The platform callbacks (keys, pointer, size,
 * show and hide) only record state into fields and slot arrays; run then delivers that state to
 * focus managers under the desktop's lock, revalidates and repaints. initialize must run before
 * input is accepted: it detects the platform, soft-key and clear-key codes and user agent, builds
 * and fills the desktop, and registers the task. Raw key codes are turned by adoptKeyCode into
 * single-bit masks, which is what widgets receive. paint draws the desktop, directly or through an
 * offscreen image, then transition overlays and debug text.
 */
package com.ea.engine.core;

import com.ea.engine.ui.FocusManager;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Desktop;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.text.StringTokenizer;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EaCanvas extends Canvas implements WorkerTask, CommandListener {

    //
    // Attributs
    private final EaMIDlet initializer;
    /**
     * Created in initialize, so it is null until then; applySize checks for null because the first
     * paint or sizeChanged can arrive before initialize.
     */
    private Desktop desktop;
    /**
     * Set at the end of initialize; until then key and pointer events are dropped and paint draws
     * nothing.
     */
    private boolean initialized = false;
    /**
     * Set by the first applySize. Until then run delivers nothing, and sizeChanged sizes
     * immediately instead of deferring.
     */
    private boolean layoutDone = false;
    /**
     * Starts true, so run delivers no events until showNotify has made the canvas visible.
     */
    private boolean hidden = true;

    /**
     * Graphics handed to the latest paint call; it is only meaningful while that call is running.
     */
    private Graphics paintGraphics;

    /**
     * The offscreen image is only created in applySize, so the flag must be on before a sizing
     * happens for paint to have an image to draw into.
     */
    public static boolean useImageBuffer = false;
    private Graphics bufferGraphics;
    private Image bufferImage = null;

    /**
     * Position of the last press. Drag thresholds are measured from it and a long press is
     * delivered at it.
     */
    private int pointerX = 0;
    private int pointerY = 0;
    private boolean dragged = false;

    /**
     * Set by sizeChanged after the first layout. run applies the stored size on its next pass and
     * resets these fields to false and -1.
     */
    private boolean resizePending = false;
    private int pendingWidth = -1;
    private int pendingHeight = -1;

    // KeyPressed, KeyReleased, KeyRepeated
    private int[][] pendingKeyEvents = new int[3][];

    // Pressed, Released, Dragged, drag end, held
    private int[][] pendingPointerEvents = new int[5][];

    private boolean revalidatePending = false;

    /**
     * Union of every area requested through repaintNextFrame, as {x, y, w, h}, grown by
     * MathUtil.minRectAdded.
     */
    private final int dirtyRect[] = {0, 0, 0, 0};
    // Star key
    private int debugKeyMask = 2097152;
    // Pound key
    private int logKeyMask = 1048576;
    /**
     * Count releases of the same key in a row. Releasing any other key resets them to 0; presses
     * do not touch them.
     */
    private byte debugKeyCount = 0;
    private byte logKeyCount = 0;

    private boolean debugInfosEnabled = false;
    /**
     * Time of the previous getDebugInfos call, used to derive the fps figure.
     */
    private long lastFrameTime = 0;

    /**
     * commandAction turns these two commands into key presses with codes -6 and -7.
     */
    private Command softLeftCommand = new Command(UI.getMessage("SOFT_LEFT"), Command.OK, 1);
    private Command softRightCommand = new Command(UI.getMessage("SOFT_RIGHT"), Command.OK, 2);

    /**
     * Scratch rectangle reused by every repaintNextFrame call, so no array is allocated per
     * request.
     */
    private int[] rectBuffer = new int[4];
    /**
     * Created on the first addTransitionWidget. paint draws each entry over the desktop until its
     * paintTransition reports it finished.
     */
    private Vector transitionWidgets;
    
    /**
     * Extra text added after the built-in lines of the debug overlay.
     */
    public String debugInfo;

    /**
     * Time of the current press; 0 means no long press is waiting. A release or a drag beyond the
     * threshold sets it back to 0.
     */
    private long pressTime;
    /**
     * Filled with the same events as pendingPointerEvents, but run does not clear it, so each slot
     * keeps the last event of its type.
     */
    private int[][] pointerEvents = new int[5][];
    
    private String platformName;
    private String userAgentName;
    /**
     * Filled once by initialize from the detected platform and compared in adoptKeyCode.
     */
    private int softLeftKeyCode;
    private int softRightKeyCode;
    private int clearKeyCode;
    private int extraKeyCode;

    /**
     * Constructeur.
     * 
     * @param initializer
     */
    public EaCanvas(EaMIDlet initializer, boolean fullScrean) {
        // Full-screen mode is chosen once here, before any sizing happens.
        this.initializer = initializer;
        setFullScreenMode(fullScrean);
    }

    /**
     * Retourne l'instance MIDlet principale.
     * 
     * @return initializer
     */
    public EaMIDlet getInitializer() {
        return this.initializer;
    }

    /**
     * Retourne l'instance du desktop.
     * 
     * @return desktop
     */
    public Desktop getDesktop() {
        return this.desktop;
    }

    /**
     * Retourne si le debogueur est actif.
     * 
     * @return boolean
     */
    public boolean isDebugInfosEnabled() {
        return this.debugInfosEnabled;
    }

    /**
     * Active/Désactive le debogueur.
     * 
     * @param b
     */
    public void setDebugInfosEnabled(boolean b) {
        // Si l'application n'est pas en debug
        if (Log.releaseEnable())
            return;
        // Only reached when Log.releaseEnable() is false; in release builds the overlay can never
        // be switched on.
        this.debugInfosEnabled = b;
        repaintNextFrame();
    }

    /**
     * Initialize the application.
     */
    public void initialize() {
    	
    	// Platform detection has to come first: the soft-key and clear-key detectors branch on
    	// platformName, and detectUserAgent reads it through getPlatformName.
    	this.platformName = detectPlatformName();
    	this.userAgentName = detectUserAgent();
        this.softLeftKeyCode = detectSoftLeftKey();
        this.softRightKeyCode = detectSoftRightKey();
        this.clearKeyCode = detectClearKey();
    	// A value of 0 means no extra key; adoptKeyCode then maps key code 0 itself to 256.
    	this.extraKeyCode = this.platformName.equals("SonyEricsson") ? -11 : 0;

        int width = getWidth();
        int height = getHeight();
        // The desktop starts at the canvas's current size; a later applySize resizes it if the
        // real size differs.
        this.desktop = new Desktop();
        this.desktop.setBounds(0, 0, width, height);
        this.initializer.initDesktopContent(this.desktop);

        // Set only after initDesktopContent has filled the desktop, so no event is queued before
        // widgets exist.
        this.initialized = true;

        // From here the worker calls run repeatedly; there is no per-frame scheduling beyond that
        // in this class.
        Worker.mainWorker.pushTask(this, 1);
    }

    /**
     * End time of the previous run call, used for the throttle below.
     */
    private long lastRunTime;
    
	private int slowRunCount;
	/**
	 * Returns true only on a throttled skip; every path that does work, or waits for layout or
	 * visibility, returns false.
	 */
	public boolean run(int id)
	{
		long cm, dt;
		boolean allowed = true;
		
		// Example: runs every 30 ms count 1 to 10, and the tenth is skipped with the count reset.
		// A single gap of 40 ms or more also resets the count. The first run sees lastRunTime 0,
		// so it is never throttled.
		cm = System.currentTimeMillis();
		dt = cm - lastRunTime;	
		// Skip one run after ten consecutive runs closer than 40 ms
		if (dt < 40) { 
			slowRunCount++;
			if (slowRunCount >= 10) {
				slowRunCount = 0;
				allowed = false;
			}
		} else {
			slowRunCount = 0;
		}
		lastRunTime = cm;	
		
		if ( ! allowed)
		{
			return true;
		}
		
		
        // Long press
        if ( pressTime != 0 && System.currentTimeMillis() - pressTime >= 500) {
            pressTime = 0;
            processPointerEvent((byte) 24, pointerX, pointerY);
        }

        // Resize
        if (this.resizePending)
            applySize(this.pendingWidth, this.pendingHeight);

        // Attend le layout
        if (!this.layoutDone)
            return false;
        // Attend la visibilité
        if (this.hidden)
            return false;

        // Slots are drained in fixed order (pressed, released, repeated), not arrival order. A
        // press and release in the same frame are always delivered press first.
        // Events are handed on under the desktop's lock, which Desktop.setCurrentScreen takes: a
        // screen the network thread shows meanwhile (a battle starting) is not put back by a key
        // or tap meant for the screen it replaced ("!back" there left the battle running behind
        // a grey map that took no key or tap until it ended).
        synchronized (this.desktop) {
        // Events reach whichever focus manager is current at delivery time, not the one current
        // when the key was hit.
        int length = this.pendingKeyEvents.length;
        for (int i = 0; i < length; i++) {
            int[] e = this.pendingKeyEvents[i];
            if (e != null) {
                FocusManager fm = null;
                try {
                    fm = this.desktop.getCurrentFocusManager();
                    if (fm != null) {
                        // A repaint is requested only when the focus manager reports that it
                        // handled the key.
                        if (fm.processKeyEvent((byte) e[0], e[1])) {
                            repaintNextFrame();
                        }
                    }
                } catch (Exception ex) {
                    // The failure is logged with the root and focused widget, and the slot is
                    // still cleared below, so a failing event is not delivered again.
                    Log.error("EaCanvas run keyCode,"
                            + ((fm != null) ? fm.getRootWidget() + "," : ",")
                            + ((fm != null) ? fm.getFocusedWidget() + "," : ","), ex);
                }
                this.pendingKeyEvents[i] = null;
            }
        }

        length = this.pendingPointerEvents.length;
        for (int i = 0; i < length; i++) {
            int[] e = this.pendingPointerEvents[i];
            if (e != null) {
                // Read once before delivery; the release and drag-end branch below reads the
                // desktop again, because a handler may have changed it.
                Widget dwi = this.desktop.getDraggedWidget();
                FocusManager fm = null;
                // Records how far handling got, so the logged error shows at which stage an
                // exception was thrown.
                int step = 0;
                boolean handledByLargestDragged;
                try {
                    // The dragged widget gets the event first; otherwise search the widget under the pointer
                    handledByLargestDragged = false;
                    // Only a dragged widget tagged for drag and drop may take the event first; if
                    // it returns false the normal lookup by position still runs.
                    if (dwi != null && dwi.tag == Widget.DRAG_AND_DROP_WIDGET_TAG_INDEX) {
                        handledByLargestDragged = dwi.processPointerEvent((byte)e[0], e[1], e[2]);
                    }
                    step = 1;

                    if (!handledByLargestDragged) {
                        // If no window lies under the pointer, a dragged widget tagged as a window
                        // still gets the event, so a drag that leaves every window keeps its
                        // owner.
                        Widget wi = this.desktop.getWindowAt(e[1], e[2]);
                        step = 2;
                        if (wi == null && dwi != null && dwi.tag == Widget.WINDOW_WIDGET_TAG_INDEX)
                            wi = dwi;
                        step = 3;
                        // This branch requests no repaint itself, unlike the current-focus-manager
                        // fallback below, which repaints when the event is handled.
                        if (wi != null) {
                            fm = wi.getFocusManager();
                            if (fm != null) {
                                fm.processPointerEvent((byte) e[0], e[1], e[2]);
                            }
                            step = 4;
                        } else {
                            fm = this.desktop.getCurrentFocusManager();
                            if (fm != null) {
                                if (fm.processPointerEvent((byte) e[0], e[1], e[2])) {
                                    repaintNextFrame();
                                }
                            }
                            step = 5;
                        }
                    }

                    step = 6;
                    // On release or drag end
                    if ((byte) e[0] == 21 || (byte) e[0] == 23) {
                        if (this.desktop.getDraggedWidget() != null)
                            this.desktop.removeDraggedWidget(true);
                        step = 7;
                        if (fm != null)
                            fm.requestFocus(null);
                    }
                } catch (Exception ex) {
                    Log.error("EaCanvas run pointer " + dwi + "," + fm + "," + step, ex);
                }
                this.pendingPointerEvents[i] = null;
            }
        }
        }

        // Control display
        if (this.revalidatePending)
            forceRevalidate();
        forceRepaint();

        return false;
    }

    public String getTaskName() {
        return "EaCanvasTask";
    }

    public void onRemove(int id) {
    }

    /**
     * Only a press is queued, never a release. The codes become soft-key masks in adoptKeyCode
     * only when the detected soft-key codes are -6 and -7.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == this.softLeftCommand) {
            processKeyEvent((byte) 10, -6);
        } else if (c == this.softRightCommand) {
            processKeyEvent((byte) 10, -7);
        }
    }

    //
    // Implémentation de l'encapsulation graphique
    protected void paint(Graphics g) {

        try {

            // Kept in a field so drawing helpers use the graphics of the current paint call.
            this.paintGraphics = g;

            // La canvas n'a pas été dimensionné
            if (!this.layoutDone) {

                // On la dimensionne
                applySize(super.getWidth(), super.getHeight());
            }

            if (this.initialized) {

                // Every paint widens the dirty rectangle to the whole canvas again.
                repaintNextFrame();
                if (useImageBuffer) {
                    // Paint begin
                    this.desktop.paintImpl(this.bufferGraphics);

                    // Paint end
                    this.paintGraphics.drawImage(this.bufferImage, 0, 0, 0);
                } else {

                    this.desktop.paintImpl(this.paintGraphics);
                }
                // Painting Transition
                if (this.transitionWidgets != null && !this.transitionWidgets.isEmpty()) {

                    int length = this.transitionWidgets.size();
                    // Walks backwards so that removing a finished entry does not shift the entries
                    // still to be visited.
                    for (int i = length; --i >= 0;) {
                        Widget wi = (Widget) this.transitionWidgets.elementAt(i);
                        if (wi.paintTransition(this.paintGraphics))
                            this.transitionWidgets.removeElementAt(i);
                    }
                }

                if (this.debugInfosEnabled) {
                    // Debug infos
                    drawDebugInfos(this.paintGraphics);
                }
            }
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, so a failing widget does not stop later
            // paints.
            Log.warn("Canvas.paint", t);
        }
    }

    /**
     * Example: after the first layout, a change to 240x320 is stored and applied on the next run;
     * while hidden, no revalidation is requested for it.
     */
    protected void sizeChanged(int w, int h) {

        // Si un layout existe déjà, le redimensionnement est différé
        if (this.layoutDone) {
            this.resizePending = true;
            this.pendingWidth = w;
            this.pendingHeight = h;
            if (!this.hidden) {
                revalidateNextFrame();
            }
        }
        // Sinon, la layout est réalisé immédiatement
        else {
            applySize(w, h);
        }
    }

    protected void hideNotify() {
        // Makes run deliver nothing until showNotify, while events keep collecting in the slots.
        this.hidden = true;
    }

    protected void showNotify() {
        this.hidden = false;
        // Asks for layout on becoming visible again, in case the size or content changed while
        // hidden.
        revalidateNextFrame();
    }

    //
    // Gestion graphique
    /**
     * Demande un repeindre de la canvas à la prochaine frame, avec mise à jour des composants.
     */
    public void repaintNextFrame() {
        // Uses the full canvas size.
        repaintNextFrame(0, 0, getWidth(), getHeight());
    }

    public void repaintNextFrame(int x, int y, int w, int h) {

        this.rectBuffer[0] = x;
        this.rectBuffer[1] = y;
        this.rectBuffer[2] = w;
        this.rectBuffer[3] = h;

        // The rectangle is merged into dirtyRect, so requests in the same frame add up to a single
        // area.
        MathUtil.minRectAdded(this.dirtyRect, this.rectBuffer);
    }

    /**
     * Demande un mise en page de la canvas à la prochaine frame.
     */
    public void revalidateNextFrame() {

        // Taken up by the next run through forceRevalidate; the repaint request makes the result
        // visible.
        this.revalidatePending = true;

        repaintNextFrame();
    }

    /**
     * Demande un mise en page de la canvas dès que possible.
     */
    public void revalidateAsSoonAsPossible() {

        // Off the worker thread the work is deferred to the next run; on that thread it happens
        // now, without waiting a frame.
        if (!Worker.mainWorker.isCurrentThread()) {
            revalidateNextFrame();
        } else {
            forceRevalidate();
            forceRepaint();
        }
    }

    /**
     * Demande un repeindre de la canvas dès que possible.
     */
    public void repaintAsSoonAsPossible() {

        if (!Worker.mainWorker.isCurrentThread()) {
            repaintNextFrame();
        } else {
            forceRepaint();
        }
    }

    //
    // Implémentation
    /**
     * Applique la taille spécifié à la canvas.
     * 
     * @param w
     * @param h
     */
    private void applySize(int w, int h) {

        // Reset condition
        this.resizePending = false;
        this.pendingWidth = -1;
        this.pendingHeight = -1;

        // Dimensionne la surface d'affichage
        if (useImageBuffer) {
            // Each sizing allocates a new image of the new size; the previous image is simply
            // replaced.
            this.bufferImage = Image.createImage(w, h);
            this.bufferGraphics = this.bufferImage.getGraphics();
        }

        // Applique la taille au desktop
        if (this.desktop != null) {
            desktop.setBounds(0, 0, w, h);
        }

        // Dimensionnement terminé
        this.layoutDone = true;
    }

    /**
     * Applique un layout de la canvas de manière imédiate.
     */
    public void forceRevalidate() {

        // Cleared before revalidating so that a request made during desktop.revalidate is seen
        // below; the method then calls itself until a pass makes no new request.
        this.revalidatePending = false;
        this.desktop.revalidate();

        if (this.revalidatePending)
            forceRevalidate();
    }

    /**
     * applique un repaint de la canvas de manière imédiate.
     */
    public void forceRepaint() {
        // serviceRepaints blocks until the pending paint has run, so the frame is on screen when
        // this returns.
        repaint();
        serviceRepaints();
    }

    /**
     * Same as forceRepaint but limited to the given region.
     */
    public void flushGraphics(int x, int y, int w, int h) {

        repaint(x, y, w, h);
        serviceRepaints();
    }

    public void addTransitionWidget(Widget wi) {

        // Instanciation
        if (this.transitionWidgets == null)
            this.transitionWidgets = new Vector();
        // Add if not exist
        if (!this.transitionWidgets.contains(wi)) {
            // The same widget is never queued twice; paint removes it once its transition reports
            // it finished.
            this.transitionWidgets.addElement(wi);
        }
    }

    //
    // Debug;
    /**
     * Affiche les valeurs du debogueur dans la canvas.
     * 
     * @param g
     */
    protected void drawDebugInfos(Graphics g) {

        // Lines are split on newlines and drawn from the top-left, each one font height below the
        // last.
        String infos = getDebugInfos();
        StringTokenizer st = new StringTokenizer(infos, "\n");
        if (st.hasMoreTokens()) {
            g.setColor(0xFF00FF);
            int y = 0;
            while (st.hasMoreTokens()) {
                g.drawString(st.nextToken(), 2, y, Graphics.TOP | Graphics.LEFT);
                y += g.getFont().getHeight();
            }
        }
    }

    /**
     * Retourne les informations du debogueur.
     * 
     * @return String
     */
    public String getDebugInfos() {

        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();

        long cm = System.currentTimeMillis();
        long dt = (cm - this.lastFrameTime);
        // Example: 50 ms since the last call gives 1000 / 50 = 20. When no time has passed, the
        // worker's frame duration is used, which avoids dividing by zero.
        int fps = (int) (1000 / (dt == 0 ? Worker.mainWorker.getFrameDuration() : dt));
        // Reset on every call, so the figure is the interval between two debug reads, not between
        // two worker runs.
        this.lastFrameTime = cm;

        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("fps : ").append(fps).append("\n");
        // Shifting by 10 converts bytes to kilobytes, e.g. 2097152 >> 10 = 2048.
        sb.append("freeMemory : ").append((free >> 10)).append("/").append((total >> 10)).append("k\n");
        sb.append("taskCount : ").append(Worker.instance.getTaskCount()).append("\n");
        sb.append("mainCount : ").append(Worker.mainWorker.getTaskCount()).append("\n");
        sb.append("activeCount : ").append(Thread.activeCount());
        sb.append(this.debugInfo == null ? "" : "\n" + this.debugInfo);

        return sb.toString();
    }

    //
    // Gestion des événements
    protected void keyPressed(int keyCode) {
        processKeyEvent((byte) 10, keyCode);
    }

    protected void keyReleased(int keyCode) {
        processKeyEvent((byte) 11, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        processKeyEvent((byte) 12, keyCode);
    }

    protected void processKeyEvent(byte type, int keyCode) {

        // Key codes are converted to masks first; the debug and log toggles then look only at
        // releases.
        if (this.initialized) {
            int keyCodeType = adoptKeyCode(keyCode);
            if (type == 11) {
                // Because adoptKeyCode returns a single bit, this test holds only when the
                // released key has exactly the debug mask. The unknown-key mask 1073741824 never
                // matches.
                if ((this.debugKeyMask & keyCodeType) == keyCodeType) {
                    this.debugKeyCount++;
                    // Three releases of the debug key with no other key released in between toggle
                    // the overlay and restart the count.
                    if (this.debugKeyCount >= 3) {
                        setDebugInfosEnabled(!isDebugInfosEnabled());
                        this.debugKeyCount = 0;
                    }
                } else {
                    this.debugKeyCount = 0;
                }
                if ((this.logKeyMask & keyCodeType) == keyCodeType) {
                    this.logKeyCount++;
                    if (this.logKeyCount >= 3) {
                        Log.processKeyEvent();
                        this.logKeyCount = 0;
                    }
                } else {
                    this.logKeyCount = 0;
                }
            }
            // Type 10 is press, 11 release and 12 repeat; any other type is not queued.
            if (type == 10) {
                this.pendingKeyEvents[0] = new int[]{type, keyCodeType};
            } else if (type == 11) {
                this.pendingKeyEvents[1] = new int[]{type, keyCodeType};
            } else if (type == 12) {
                this.pendingKeyEvents[2] = new int[]{type, keyCodeType};
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        // Example: press at (100,100), move to (115,100). A drag event is queued, but drag mode is
        // not entered because neither axis moved more than 20.
        if (this.dragged || (Math.abs(x - this.pointerX) > 0 || Math.abs(y - this.pointerY) > 0))
            processPointerEvent((byte) 22, x, y);
        // Passing 20 pixels on either axis starts a drag, which turns the later release into a
        // drag end and cancels any pending long press.
        if (Math.abs(x - this.pointerX) > 20 || Math.abs(y - this.pointerY) > 20) {
            this.dragged = true;
            this.pressTime = 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        this.pressTime = System.currentTimeMillis();
        processPointerEvent((byte) 20, x, y);
    }

    protected void pointerReleased(int x, int y) {
        int type;
        if (this.dragged) {
            // Drag end
            type = 23;
            this.dragged = false;
        } else {
            type = 21;
        }
        // The long press is cancelled on every release, so it can only fire while the pointer is
        // down.
        this.pressTime = 0;
        processPointerEvent((byte) type, x, y);
    }

    protected void processPointerEvent(byte type, int x, int y) {

        if (this.initialized) {
            // Types outside 20 to 24 are ignored, but still reach the corner checks below.
            if (type == 20) {
                this.pendingPointerEvents[0] = new int[]{type, x, y};
                pointerEvents[0] = new int[]{type, x, y};
            } else if (type == 21) {
                this.pendingPointerEvents[1] = new int[]{type, x, y};
                pointerEvents[1] = new int[]{type, x, y};
            } else if (type == 22) {
                this.pendingPointerEvents[2] = new int[]{type, x, y};
                pointerEvents[2] = new int[]{type, x, y};
            } else if (type == 23) {
                this.pendingPointerEvents[3] = new int[]{type, x, y};
                pointerEvents[3] = new int[]{type, x, y};
            } else if (type == 24) {
                this.pendingPointerEvents[4] = new int[]{type, x, y};
                pointerEvents[4] = new int[]{type, x, y};
            }

            // Debug
            if (x <= 18 && y <= 18 && type == 20)
                Log.processKeyEvent();
            if (x >= getWidth() - 18 && y <= 18 && type == 20)
                setDebugInfosEnabled(!isDebugInfosEnabled());
        }
    }

    /**
     * Detecte le modéle du portable.
     * 
     * @return
     */
    private String detectPlatformName() {
        try {
            // When the property is missing, indexOf throws and the catch falls back to a single
            // class probe. When it is present but matches nothing, the cascade below runs instead.
            String props = System.getProperty("microedition.platform");
            if (props.indexOf("Nokia") != -1) {
                return "Nokia";
            }
            if (props.indexOf("SonyEricsson") != -1) {
                return "SonyEricsson";
            }
            if (props.indexOf("SunMicrosystems") != -1) {
                return "Sun";
            }
            if (props.indexOf("intent") != -1) {
                return "Intent";
            }
        } catch (Throwable t) {
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                return "Nokia";
            } catch (Throwable t2) {
            }
        }
        // Each nested try loads one class named by a vendor API; the first class that loads
        // decides the name. A failed load moves on to the next probe.
        try {
            Class.forName("com.samsung.util.Vibration");
            return "Samsung";
        } catch (Throwable t) {
            try {
                Class.forName("com.motorola.multimedia.Vibrator");
                return "Motorola";
            } catch (Throwable t1) {
                try {
                    Class.forName("com.motorola.graphics.j3d.Effect3D");
                    return "Motorola";
                } catch (Throwable t2) {
                    try {
                        Class.forName("com.motorola.multimedia.Lighting");
                        return "Motorola";
                    } catch (Throwable t3) {
                        try {
                            Class.forName("com.motorola.multimedia.FunLight");
                            return "Motorola";
                        } catch (Throwable t4) {
                            try {
                                // These key-name probes are chained through their catch blocks:
                                // the next code is tried only when getKeyName threw, not when it
                                // returned a non-matching name. The class probes that follow run
                                // either way.
                                if (this.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                                    return "Motorola";
                                }
                            } catch (Throwable t4b) {
                                try {
                                    if (this.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                                        return "Motorola";
                                    }
                                } catch (Throwable t4c) {
                                    try {
                                        if (this.getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0) {
                                            return "Motorola";
                                        }
                                    } catch (Throwable t4d) {
                                    }
                                }
                            }
                            try {
                                Class.forName("com.siemens.mp.io.File");
                                return "Siemens";
                            } catch (Throwable t5) {
                                try {
                                    Class.forName("mmpp.media.MediaPlayer");
                                    return "Lg";
                                } catch (Throwable t6) {
                                    try {
                                        Class.forName("mmpp.phone.Phone");
                                        return "Lg";
                                    } catch (Throwable t7) {
                                        try {
                                            Class.forName("mmpp.lang.MathFP");
                                            return "Lg";
                                        } catch (Throwable t8) {
                                            try {
                                                Class.forName("mmpp.media.BackLight");
                                                return "Lg";
                                            } catch (Throwable t9) {
                                                try {
                                                    Class.forName("net.rim.device.api.ui.UiApplication");
                                                    return "BlackBerry";
                                                } catch (Throwable t10) {
                                                    try {
                                                        // Last fallback: the platform property is read
                                                        // again; "Sun" if it contains "j2me", otherwise
                                                        // "NA", including when the property is missing.
                                                        String s = System.getProperty("microedition.platform");
                                                        if (s.indexOf("j2me") != -1) {
                                                            return "Sun";
                                                        }
                                                        return "NA";
                                                    } catch (Exception ex) {
                                                        return "NA";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

     /**
      * Returns -6 unless a platform branch finds something else. Any Throwable, such as getKeyName
      * rejecting a code, also ends in -6.
      */
     private int detectSoftLeftKey() {
        int softLeftKey = 0;
        String keyName;
        try {
            if (this.platformName.equals("Motorola")) {
                // Reads the names of three candidate codes, an empty name when getKeyName throws.
                // A name containing "SOFT" and "1" is preferred over one containing "SOFT" and
                // "LEFT".
                String keyName1 = "";
                try {
                    keyName1 = this.getKeyName(-21).toUpperCase();
                } catch (Exception t) {
                }
                String keyName2 = "";
                try {
                    keyName2 = this.getKeyName(21).toUpperCase();
                } catch (Exception t) {
                }
                String keyName3 = "";
                try {
                    keyName3 = this.getKeyName(-20).toUpperCase();
                } catch (Exception t) {
                }
                if (keyName1.indexOf("SOFT") >= 0 && keyName1.indexOf("1") >= 0) {
                    return -21;
                }
                if (keyName2.indexOf("SOFT") >= 0 && keyName2.indexOf("1") >= 0) {
                    return 21;
                }
                if (keyName3.indexOf("SOFT") >= 0 && keyName3.indexOf("1") >= 0) {
                    return -20;
                }
                if (keyName1.indexOf("SOFT") >= 0 && keyName1.indexOf("LEFT") >= 0) {
                    return -21;
                }
                if (keyName2.indexOf("SOFT") >= 0 && keyName2.indexOf("LEFT") >= 0) {
                    return 21;
                }
                if (keyName3.indexOf("SOFT") >= 0 && keyName3.indexOf("LEFT") >= 0) {
                    return -20;
                }
            } else if (this.platformName.equals("Nokia")) {
                return -6;
            } else if (this.platformName.equals("Samsung")) {
                return -6;
            } else if (this.platformName.equals("Siemens")) {
                // Only code -1 is checked; if its name does not match, the method falls through to
                // the -6 default.
                keyName = this.getKeyName(-1).toUpperCase();
                if (keyName.indexOf("SOFT") >= 0) {
                    if (keyName.indexOf("1") >= 0)
                        return -1;
                    if (keyName.indexOf("LEFT") >= 0)
                        return -1;
                }
            } else if (this.platformName.equals("SonyEricsson")) {
                return -6;
            } else if (this.platformName.equals("Sun")) {
                return -6;
            } else if (this.platformName.equals("Intent")) {
                return 0xE001;
            } else if (this.platformName.equals("NA")) {
                // Scans codes -125 to 125, skipping 0, for the first name containing "SOFT" and
                // "1" or "LEFT". If getKeyName throws on a code, the outer catch ends the scan
                // with -6.
                for (int i = -125; i <= 125; i++) {
                    if (i == 0)
                        i++;
                    keyName = this.getKeyName(i).toUpperCase();
                    if (keyName.indexOf("SOFT") >= 0) {
                        if (keyName.indexOf("1") >= 0) {
                            softLeftKey = i;
                            break;
                        }
                        if (keyName.indexOf("LEFT") >= 0) {
                            softLeftKey = i;
                            break;
                        }
                    }
                }
            }
            if (softLeftKey != 0)
                return softLeftKey;
            else
                return -6;
        } catch (Throwable t) {
        }
        return -6;
    }

    /**
     * Mirrors detectSoftLeftKey with names containing "2", "4" or "RIGHT" and the default -7; an
     * exception also gives -7.
     */
    private int detectSoftRightKey() {
        int softRightKey = 0;
        String keyName;
        try {
            if (this.platformName.equals("Motorola")) {
                String keyName1 = "";
                try {
                    keyName1 = this.getKeyName(21).toUpperCase();
                } catch (Exception t) {
                }
                String keyName2 = "";
                try {
                    keyName2 = this.getKeyName(-22).toUpperCase();
                } catch (Exception t) {
                }
                String keyName3 = "";
                try {
                    keyName3 = this.getKeyName(22).toUpperCase();
                } catch (Exception t) {
                }
                if (keyName2.indexOf("SOFT") >= 0 && keyName2.indexOf("2") >= 0) {
                    return -22;
                }
                if (keyName1.indexOf("SOFT") >= 0 && keyName1.indexOf("2") >= 0) {
                    return -22;
                }
                if (keyName3.indexOf("SOFT") >= 0 && keyName3.indexOf("2") >= 0) {
                    return 22;
                }
                if (keyName2.indexOf("SOFT") >= 0 && keyName2.indexOf("RIGHT") >= 0) {
                    return -21;
                }
                if (keyName1.indexOf("SOFT") >= 0 && keyName1.indexOf("RIGHT") >= 0) {
                    return 22;
                }
                if (keyName3.indexOf("SOFT") >= 0 && keyName3.indexOf("RIGHT") >= 0) {
                    return -22;
                }
            } else if (this.platformName.equals("Nokia")) {
                return -7;
            } else if (this.platformName.equals("Samsung")) {
                return -7;
            } else if (this.platformName.equals("Siemens")) {
                keyName = this.getKeyName(-4).toUpperCase();
                if (keyName.indexOf("SOFT") >= 0) {
                    if (keyName.indexOf("4") >= 0) {
                        return -4;
                    }
                    if (keyName.indexOf("RIGHT") >= 0) {
                        return -4;
                    }
                }
            } else if (this.platformName.equals("SonyEricsson")) {
                return -7;
            } else if (this.platformName.equals("Sun")) {
                return -7;
            } else if (this.platformName.equals("Intent")) {
                return 0xE002;
            } else if (this.platformName.equals("NA")) {
                // Same scan as for the left key: within a "SOFT" name, "2" is taken first, then
                // "4", then "RIGHT".
                for (int i = -125; i <= 125; i++) {
                    if (i == 0)
                        i++;
                    keyName = this.getKeyName(i).toUpperCase();
                    if (keyName.indexOf("SOFT") >= 0) {
                        if (keyName.indexOf("2") >= 0) {
                            softRightKey = i;
                            break;
                        } else {
                            if (keyName.indexOf("4") >= 0) {
                                softRightKey = i;
                                break;
                            }
                            if (keyName.indexOf("RIGHT") >= 0) {
                                softRightKey = i;
                                break;
                            }
                        }
                    }
                }
            }
            if (softRightKey != 0) return softRightKey;
            else return -7;
        } catch (Throwable t) {
        }
        return -7;
    }

    /**
     * Fixed codes for known platforms, 0 (no clear key) for unlisted ones, and -8 if reading a key
     * name throws.
     */
    private int detectClearKey() {
        int clearKey = 0;
        String keyName;
        try {
            if (this.platformName.equals("Motorola")) {
                clearKey = -8;
            } else if (this.platformName.equals("Nokia")) {
                clearKey = -8;
            } else if (this.platformName.equals("Samsung")) {
                // Here code -8 is used only when its key name contains "CLEAR"; otherwise the
                // clear key stays 0.
                keyName = this.getKeyName(-8).toUpperCase();
                if (keyName.indexOf("CLEAR") >= 0) {
                    clearKey = -8;
                }
                else {
                    clearKey = 0;
                }
            } else if (this.platformName.equals("SonyEricsson")) {
                clearKey = -8;
            } else if (this.platformName.equals("Sun")) {
                clearKey = -8;
            } else if (this.platformName.equals("BlackBerry")) {
                clearKey = 8;
            } else {
                return 0;
            }
        } catch (Throwable t) {
            return -8;
        }
        return clearKey;
    }

    public String getPlatformName()
    {
		return this.platformName;
	}
	
	public String getUserAgentName()
	{
		return this.userAgentName;
	}
	
 	/**
 	 * Digits and '*', '#' map to fixed bits, as do the listed lower-case letters. Example: 53
 	 * ('5') and 'g' both give 16384. The detected soft, clear and extra keys come next, then -50,
 	 * then game actions; anything else gives 1073741824.
 	 */
 	public int adoptKeyCode(int keyCode) {
        int type;
        switch (keyCode) {
            case 42:
            case 'u':
                return 2097152;
            case 35:
            case 'j':
                return 1048576;
            case 48:
            case 'm':
                return 524288;
            case 49:
            case 'r':
                return 1024;
            case 50:
            case 't':
                return 2048;
            case 51:
            case 'y':
                return 4096;
            case 52:
            case 'f':
                return 8192;
            case 53:
            case 'g':
                return 16384;
            case 54:
            case 'h':
                return 32768;
            case 55:
            case 'v':
                return 65536;
            case 56:
            case 'b':
                return 131072;
            case 57:
            case 'n':
                return 262144;
            default:
                break;
        }

        // The digit switch returns first, so these comparisons only see codes it did not match.
        if (keyCode == this.softLeftKeyCode)
            return 32;

        if (keyCode == this.softRightKeyCode)
            return 64;
        
        if (keyCode == this.clearKeyCode)
            return 128;
        
        if (keyCode == this.extraKeyCode)
           return 256;
        
        //NOKIA
        if (keyCode == -50)
            return 512;

        try {
            // getGameAction throws IllegalArgumentException for codes the device does not know,
            // and that case gets the same unknown mask.
            type = getGameAction(keyCode);
            if (type == Canvas.UP)
                return 1;
            if (type == Canvas.DOWN)
                return 2;
            if (type == Canvas.LEFT)
                return 4;
            if (type == Canvas.RIGHT)
                return 8;
            if (type == Canvas.FIRE)
                return 16;
        } catch (IllegalArgumentException ex) {
            // Unknown key
            return 1073741824;
        }
        return 1073741824;
    }

    /**
     * Inverse of adoptKeyCode for the digit masks only, e.g. 16384 gives '5'. Every other mask,
     * including soft keys and game actions, gives -1.
     */
    public static int reverseKeyCode(int keyCode) {
        switch (keyCode) {
            case 1024:
                return '1';
            case 2048:
                return '2';
            case 4096:
                return '3';
            case 8192:
                return '4';
            case 16384:
                return '5';
            case 32768:
                return '6';
            case 65536:
                return '7';
            case 131072:
                return '8';
            case 262144:
                return '9';
            case 524288:
                return '0';
        }
        return -1;
    }

    /**
     * Cached by probeClass after the first load, so the class is looked up only once.
     */
    private static Class runtimeClass;

    /**
     * Returns one of five two-letter codes. "mk" or "mm" when the first or second probe class
     * exists. "mb" or "mn" when probeClass(null) is neither -1 nor the parsed constant, chosen by
     * the platform property's prefix. "ms" otherwise.
     */
    public String getEmulator() {
        if (probeClass(new String(EaConstants.EMULATOR_TAG_KEMULATOR)) == 0L) {
            return "mk";
        }
        if (probeClass(new String(EaConstants.EMULATOR_TAG_MICROEMULATOR)) == 0) {
            return "mm";
        }
        // probeClass(null) is evaluated twice here; both calls are made only when the first result
        // differs from the parsed constant.
        if (probeClass(null) != Integer.parseInt(new String(EaConstants.EMULATOR_TAG_SJBOY)) && probeClass(null) != -1) {
            String os = EaMIDlet.getInstance().
                getAppProperty("microedition.platform");
            if (os != null && os.startsWith(new String(EaConstants.EMULATOR_TAG_BLUESTACKS))) {
                return "mb";
            }
            return "mn";
        }
        return "ms";
    }

    /**
     * Returns 0 if the named class exists, -1 otherwise; with a null name,
     * returns the total memory if the runtime class name matches, -1 otherwise.
     */
    private static long probeClass(String str) {
        // Only ClassNotFoundException is turned into -1; any other error from Class.forName
        // reaches the caller.
        if (str != null) {
            try {
                Class.forName(str);
                return 0L;
            } catch (ClassNotFoundException e) {
                return -1L;
            }
        } else {
            if (runtimeClass == null) {
                runtimeClass = loadClass("java.lang.Runtime");
            }
            // Gives -1 unless the loaded class's name equals the constant; otherwise it returns
            // the runtime's total memory, which getEmulator compares.
            if (!runtimeClass.getName().equals(new String(EaConstants.EMULATOR_TAG_SJBOY1))) {
                return -1L;
            }
            return Runtime.getRuntime().totalMemory();
        }
    }

    private static Class loadClass(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException e) {
            // Turns a missing class into an Error, which probeClass does not catch.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Emulator codes other than "mn" are returned as the user agent. An unexpected code, made to
     * throw, becomes "mk". Only "mn" goes on to the platform checks.
     */
    private String detectUserAgent()
	{
		String userAgent;
		// first test if it is an emulator
		String emulatorName = this.getEmulator();
		try
		{
			boolean isEmulator;
			if ("mn".equals(emulatorName)) {
				isEmulator = false;
			} else {
				if (!"mk".equals(emulatorName) &&
						!"mm".equals(emulatorName) &&
						!"ms".equals(emulatorName) &&
						!"mb".equals(emulatorName)) { throw new Throwable(); }
				isEmulator = true;
			}
			if (isEmulator) return emulatorName;
		}catch (Throwable t) { return "mk"; }
		// then test by plateform
		String platform = EaMIDlet.getInstance().getAppProperty("microedition.platform");
		if(platform == null)
		{
			platform = System.getProperty("microedition.platform");					
		}
		// A missing or blank platform, or one containing "j2me", falls back to the detected
		// platform name; any other value is returned unchanged.
		if(platform == null || "".equals(platform.trim()) || platform.indexOf("j2me") != -1)
        {                         
		    userAgent = this.getPlatformName(); // get the plateform name
			// For an unknown platform, the application's "UserAgent" property is used when
			// present, else "NA".
			if(userAgent.equals("NA"))
			{
				platform = EaMIDlet.getInstance().getAppProperty("UserAgent");

				if (platform == null)
				{
					return "NA";
				}
				else return platform;
			}
		}
		else
		{
			return platform;
		}
		// return the plateform name
		return userAgent;
	}	
}
