package com.ea.engine.core;

import javax.microedition.lcdui.Font;

/**
 * Engine-wide constants.
 */
public interface EaConstants {

    /** Default font of labels and the scroll page step. */
    public static final Font DEFAULT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /*
     * Tags read by EaCanvas.getEmulator(). The original values are not in the tree; these are
     * neutral ones with which every test of the detection fails and it runs to its end: class
     * names that do not exist, a number no memory probe returns, and names that match nothing.
     */
    public static final byte[] EMULATOR_TAG_KEMULATOR = "absent.EmulatorTagA".getBytes();
    public static final byte[] EMULATOR_TAG_MICROEMULATOR = "absent.EmulatorTagB".getBytes();
    public static final byte[] EMULATOR_TAG_SJBOY = "-2".getBytes();
    public static final byte[] EMULATOR_TAG_SJBOY1 = "absent.EmulatorTagC".getBytes();
    public static final byte[] EMULATOR_TAG_BLUESTACKS = "absent-platform".getBytes();
}
