/*
 * Holds one animation resource and plays it back. inflate parses the stream into an AnimationData
 * table set: actions, frames, elements and chips. run and nextFrame advance the playback state
 * (actionIndex, frame, frameTime, actionPlayTime) one tick per call. draw passes that state to
 * AnimationData.draw, which walks action, then frame, then elements, then chips, and draws image
 * regions. The element-pattern methods let a caller swap the elements a frame shows for indices
 * picked by characters of a string. clone either shares the tables with the copy or wraps them in
 * a new AnimationData.
 */
package com.ea.engine.model;

import com.ea.util.Log;
import com.ea.util.graphics.GraphicsUtil;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class AnimationModel extends AModel {

	public static final int HEADER = 1095650644;
	public static final int END = 1095061060;
	/**
	 * Shallow clones share this object, so changes to its fields, such as images, are seen by
	 * every model that shares it.
	 */
	public AnimationData data;
	/**
	 * Bit tested against the inherited mode in AnimationData.init: when set, images are embedded
	 * in the stream; otherwise only chip names are read and images load on the first draw.
	 */
	public static final byte MODE_WITH_IMAGE = 1;
	public int x;
	public int y;
	/**
	 * Combined with each element's own transform through GraphicsUtil.TRANSFORM_TABLE in draw.
	 */
	private int transform;
	/**
	 * A position within action_frame[actionIndex], not an index into the global frames table.
	 */
	private int frame;
	public int actionIndex;
	/**
	 * Counts completed loops of the current action; compared with the action's play time byte.
	 */
	public int actionPlayTime;
	/**
	 * Ticks since the last accepted frame change; setFrame only switches once this reaches rate
	 * times duration.
	 */
	private int frameTime = 0;
	public boolean pause;
	private String elementPattern;
	private int elementPatternWidth;
	/**
	 * When non-null, draw uses these values instead of each frame slot's element index, and a -1
	 * stops the rest of the frame from drawing.
	 */
	private short[] elementIndices;
	private int elementX;
	
	private int elementY;

	/**
	 * Used by createBlankModel and clone; it leaves data null until the caller sets it.
	 */
	private AnimationModel() {
	}

	public AnimationModel(String name) throws Exception {
		super(name);
	}

	public AnimationModel(byte[] resource) throws Exception {
		super(resource);
	}

	public AnimationModel(InputStream is) throws Exception {
		super(is);
	}

	public AnimationModel(DataInputStream dis, boolean debug) throws Exception {
		super(dis, debug);
	}

	/**
	 * Reads no stream, so every table array in the new AnimationData stays null until something
	 * fills it.
	 */
	public static AnimationModel createBlankModel(String name){
		AnimationModel am=new AnimationModel();
		am.id=name;
		am.data=am.new AnimationData();
		return am;
	}
	
	/**
	 * Reuses an existing data object, and resets frame and loop count but not actionIndex or
	 * frameTime.
	 */
	protected void inflate(DataInputStream dis) throws Exception {
		if (data == null) {
			data = new AnimationData();
		}
		data.init(dis);
		frame = 0;
		actionPlayTime = 0;
	}

	public void setTransform(int t) {
		transform = t;
	}

	public int getTransform() {
		return transform;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setImages(ImageModel[] images) {
		data.images = images;
	}

	/**
	 * Taken from the header bounds; for example left -16 and right 16 give 32.
	 */
	public int getWidth() {
		return data.right - data.left;
	}

	public int getHeight() {
		return data.bottom - data.top;
	}

	public void run() {
		if(isNull()){
			return;
		}
		if (!pause) {
			nextFrame();
		}
	}

	public void draw(Graphics g) {
		draw(g, x, y);
	}

	public void draw(Graphics g, int x, int y) {
		data.draw(g, x, y, transform, actionIndex, frame);
	}

	/**
	 * Clears all counters, so the new action starts at frame 0 and waits its full first duration.
	 */
	public void setAction(int actionIndex) {
		if(isNull()){
			return;
		}
		if (actionIndex < 0 || actionIndex >= data.actions.length) {
			throw new IndexOutOfBoundsException();
		}
		this.actionIndex = actionIndex;
		frame = 0;
		actionPlayTime = 0;
		frameTime=0;
	}

	public int getAction() {
		return actionIndex;
	}

	// mirrored transforms
	public boolean checkMirror(int t) {
		switch (t) {
		case 1:
		case 2:
		case 4:
		case 7:
			return true;
		}
		return false;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	/**
	 * Play time is the second byte of the action's pair. -1 loops forever and 0 holds frame 0. A
	 * positive n stops advancing once actionPlayTime reaches n, and the counter grows once per loop,
	 * on the call where the frame wraps to 0.
	 */
	public void nextFrame() {
		try {
			frameTime++;
			int f = frame;
			int lop = 0;
			// Indexes the play-time byte of the action's pair; for example action 3 gives 7,
			// clamped to the last byte if out of range.
			lop = (actionIndex << 1) + 1;
			lop = lop >= data.actions.length ? data.actions.length - 1 : lop;
			byte lastActionPlayTime = data.actions[lop];
			// Clamps the field itself, so an out-of-range action is permanently replaced by the
			// last one.
			actionIndex = actionIndex >= data.action_frame.length ? data.action_frame.length - 1
					: actionIndex;
			if (lastActionPlayTime == -1) {
				setFrame((f + 1) % data.action_frame[actionIndex].length);
			} else if (lastActionPlayTime != 0) {
				if (actionPlayTime < lastActionPlayTime) {
					int ff = (f + 1) % data.action_frame[actionIndex].length;
					// A loop is counted only on the wrapping tick once the wait for frame 0 has
					// elapsed; for example rate 1 and a first-frame duration of 4 count the loop
					// when frameTime reaches 4.
					if (ff == 0 && frameTime >= data.actions[actionIndex << 1]
							* data.frames[(data.action_frame[actionIndex][0] << 1) + 1]) {
						actionPlayTime += 1;
					}
					// Once the limit is hit the frame stops advancing, which holds the last frame
					// on screen.
					if (actionPlayTime < lastActionPlayTime) {
						setFrame(ff);
					}
				}
			} else {
				setFrame(0);
			}
		} catch (Exception e) {
			Log.error(id+" nextFrame "+frame+","+actionIndex+","+data+","+((data!=null)?data.actions+",":",")
					+((data!=null)?data.action_frame+",":","),e);
		}
	}

	/**
	 * The wait uses the duration of the frame being switched to. Calls made before rate times
	 * duration ticks have passed are ignored, so callers can call this every tick.
	 */
	public void setFrame(int frame) {
		try {
			int f = data.action_frame[actionIndex][0 + frame];
			if (frameTime >= data.actions[actionIndex << 1]
					* data.frames[(f << 1) + 1]) {
				this.frame = frame;
				frameTime = 0;
			}
		} catch (Exception e) {
			Log.error(id+" setFrame "+frame+","+actionIndex+","+data+","+((data!=null)?data.actions+",":",")
					+((data!=null)?data.action_frame+",":","),e);
		}
	}

	public int getFrame() {
		return frame;
	}

	/**
	 * A play time of -1 is never over. A play time of 0 counts as over at once, since
	 * actionPlayTime starts at 0.
	 */
	public boolean actionIsOver() {
		if (data.actions[(actionIndex << 1) + 1] == -1) {
			return false;
		}
		if (actionPlayTime >= data.actions[(actionIndex << 1) + 1]) {
			return true;
		}
		return false;
	}

	/**
	 * Asks each loaded image to undo its transparency; null slots are skipped.
	 */
	public void recover() {
		// Like setTransparence: images not loaded yet (loaded on the first draw) have nothing to recover.
		if (!GraphicsUtil.transparenceEnable || data.images == null) {
			return;
		}
		for (int i = 0, n = data.images.length; i < n; i++) {
			if (data.images[i] != null) {
				data.images[i].recover();
			}
		}
	}

	public void setTransparence(int t) {
		setTransparence(t, false);
	}

	public void setTransparence(int t, boolean isCopy) {
		if (!GraphicsUtil.transparenceEnable) {
			return;
		}
		if (data == null || data.images == null) {
			return;
		}
		// Clones each image first so that models sharing this images array keep their look; null
		// slots stay null in the copy.
		if (isCopy) {
			ImageModel[] images = new ImageModel[data.images.length];
			for (int i = 0, n = data.images.length; i < n; i++) {
				if (data.images[i] != null) {
					images[i] = (ImageModel) data.images[i].clone(null, true);
					images[i].setTransparence(t);
				}
			}
			setImages(images);
		} else {
			for (int i = 0, n = data.images.length; i < n; i++) {
				if (data.images[i] != null) {
					data.images[i].setTransparence(t);
				}
			}
		}
	}

	public int getEnd() {
		return END;
	}

	public int getHeader() {
		return HEADER;
	}

	/**
	 * Fills rm when it is given, otherwise a new instance. Frame, frameTime, actionPlayTime, pause
	 * and elementIndices are not copied.
	 */
	public AModel clone(AModel rm, boolean deepClone) {
		AnimationModel am = null;
		if (rm == null) {
			am = new AnimationModel();
		} else {
			am = (AnimationModel) rm;
		}

		super.clone(am, deepClone);
		am.x = x;
		am.y = y;
		am.transform = transform;

		if (deepClone) {
			// Created as an inner instance of am so its owner is the clone, whose isNull and
			// element indices draw then reads.
			AnimationData ad = am.new AnimationData();
			am.data = data.clone(ad);
		} else {
			am.data = data;
		}
		am.elementPattern = elementPattern;
		am.elementPatternWidth = elementPatternWidth;
		am.actionIndex=actionIndex;
		return am;
	}

	/**
	 * Parsed tables. actions holds a [rate, playTime] byte pair per action, and action_frame lists
	 * frame indices per action. frames holds a [type, duration] pair per frame, and frame_element
	 * holds [element, x, y, transform] quads per frame. element_chip holds the same kind of quad
	 * per element, referring to chips, and chips holds one or five shorts per chip.
	 */
	public class AnimationData {
		public String name;
		public byte type;
		public short top;
		public short bottom;
		public short left;
		public short right;
		public short length3d;
		public short width3d;
		public short height3d;
		public boolean chipIsImage;
		public ImageModel[] images;
		public short[] chips;
		public String[] chips_name;
		public short[] elements;
		public short[][] element_chip;
		public byte[] actions;
		public byte[][] action_frame;
		public byte[] frames;
		public short[][] frame_element;
		public static final int BOX_ATTRIBUTE_COUNT = 4;
		public static final int POINT_ATTRIBUTE_COUNT = 2;
		public static final int POINT_ATTRIBUTE_X = 0;
		public static final int POINT_ATTRIBUTE_Y = 1;
		public static final int BOX_ATTRIBUTE_W = 2;
		public static final int BOX_ATTRIBUTE_H = 3;
		public static final int ACTION_ATTRIBUTE_COUNT = 2;
		public static final int ACTION_ATTRIBUTE_RATE = 0;
		public static final int ACTION_ATTRIBUTE_PLAYTIME = 1;
		public static final int ACTION_ATTRIBUTE_vx = 2;
		public static final int ACTION_ATTRIBUTE_vy = 3;
		public static final int ACTION_ATTRIBUTE_ax = 4;
		public static final int ACTION_ATTRIBUTE_ay = 5;
		public static final int FRAME_ATTRIBUTE_COUNT = 2;
		public static final int FRAME_ATTRIBUTE_TYPE = 0;
		public static final int FRAME_ATTRIBUTE_DURATION = 1;
		public static final int FRAME_PARAMETER_COUNT = 1;
		public static final int FRAME_PARAMETER_INDEX = 0;
		public static final int ELEMENT_ATTRIBUTE_COUNT = 1;
		public static final int ELEMENT_ATTRIBUTE_TYPE = 0;
		public static final int ELEMENT_PARAMETER_COUNT = 4;
		public static final int ELEMENT_PARAMETER_INDEX = 0;
		public static final int ELEMENT_PARAMETER_X = 1;
		public static final int ELEMENT_PARAMETER_Y = 2;
		public static final int ELEMENT_PARAMETER_TRANSFORM = 3;
		public static final int CHIP_ATTRIBUTE_COUNT = 5;
		public static final int CHIPISIMAGE_ATTRIBUTE_COUNT = 1;
		public static final int CHIP_ATTRIBUTE_IMAGE_INDEX = 0;
		public static final int CHIP_ATTRIBUTE_X = 1;
		public static final int CHIP_ATTRIBUTE_Y = 2;
		public static final int CHIP_ATTRIBUTE_W = 3;
		public static final int CHIP_ATTRIBUTE_H = 4;
		public static final int CHIP_PARAMETER_COUNT = 4;
		public static final int CHIP_PARAMETER_INDEX = 0;
		public static final int CHIP_PARAMETER_X = 1;
		public static final int CHIP_PARAMETER_Y = 2;
		public static final int CHIP_PARAMETER_TRANSFORM = 3;
		/**
		 * The model this data draws for; draw reads its isNull, checkMirror and element indices.
		 */
		private final AnimationModel owner;
		
		public AnimationData(){
			owner=AnimationModel.this;
		}

		/**
		 * Reads fields in exact stream order. On an exception the error is logged and fields read
		 * so far stay set, while the rest keep their old values.
		 */
		public void init(DataInputStream dis) {
			try {
				name = dis.readUTF();
				type = dis.readByte();
				top = dis.readShort();
				bottom = dis.readShort();
				left = dis.readShort();
				right = dis.readShort();
				length3d = dis.readShort();
				width3d = dis.readShort();
				height3d = dis.readShort();
				chipIsImage = dis.readBoolean();
				short count = dis.readShort();

				actions = new byte[(count << 1)];
				action_frame = new byte[count][];
				for (int i = 0; i < count; i++) {
					actions[i << 1] = dis.readByte();
					actions[(i << 1) + 1] = dis.readByte();
					// Four shorts per action are read and dropped to keep the stream aligned.
					dis.readShort();
					dis.readShort();
					dis.readShort();
					dis.readShort();
					int c = dis.readShort();

					action_frame[i] = new byte[c];
					for (int j = 0; j < c; j++) {
						
						// Narrowed to byte, so frame indices above 127 do not survive unchanged.
						action_frame[i][j] = (byte) dis.readShort();
					}
				}

				count = dis.readShort();
				frames = new byte[(count << 1)];
				frame_element = new short[count][];
				for (int i = 0; i < count; i++) {
					frames[i << 1] = (byte) dis.readShort();
					frames[(i << 1) + 1] = (byte) dis.readShort();
					int c = dis.readShort();

					frame_element[i] = new short[(c << 2)];
					for (int j = 0; j < c; j++) {
						frame_element[i][j << 2] = dis.readShort();
						frame_element[i][(j << 2) + 1] = dis.readShort();
						frame_element[i][(j << 2) + 2] = dis.readShort();
						frame_element[i][(j << 2) + 3] = dis.readShort();
					}
				}

				count = dis.readShort();
				elements = new short[count];
				element_chip = new short[count][];
				for (int i = 0; i < count; i++) {
					elements[i] = dis.readShort();
					int c = dis.readShort();
					element_chip[i] = new short[(c << 2)];
					for (int j = 0; j < c; j++) {
						element_chip[i][j << 2] = dis.readShort();
						element_chip[i][(j << 2) + 1] = dis.readShort();
						element_chip[i][(j << 2) + 2] = dis.readShort();
						element_chip[i][(j << 2) + 3] = dis.readShort();
					}
					// Four trailing shorts per element are read and dropped.
					dis.readShort();
					dis.readShort();
					dis.readShort();
					dis.readShort();
				}

				count = dis.readShort();
				// One short per chip when chips are whole images, else five (image, x, y, w, h);
				// for example chip 3 with five attributes starts at offset 15.
				int countAttr = chipIsImage ? CHIP_ATTRIBUTE_IMAGE_INDEX + 1
						: CHIP_ATTRIBUTE_COUNT;
				chips = new short[count * countAttr];
				for (int i = 0; i < count; i++) {
					chips[i * countAttr + CHIP_ATTRIBUTE_IMAGE_INDEX] = dis
							.readShort();
					if (chipIsImage)
						continue;
					chips[i * countAttr + CHIP_ATTRIBUTE_X] = dis.readShort();
					chips[i * countAttr + CHIP_ATTRIBUTE_Y] = dis.readShort();
					chips[i * countAttr + CHIP_ATTRIBUTE_W] = dis.readShort();
					chips[i * countAttr + CHIP_ATTRIBUTE_H] = dis.readShort();
				}

				count = dis.readShort();

				// Embedded images are length-prefixed blobs turned into ImageModel by
				// M.instance.getResource; otherwise the names are kept and draw loads name +
				// ".cpng" later.
				if ((mode & MODE_WITH_IMAGE) != 0) {
					images = new ImageModel[count];
					for (int i = 0; i < count; i++) {
						byte[] data = new byte[dis.readInt()];
						dis.readFully(data);
						images[i]=(ImageModel)M.instance.getResource(data);
					}
				} else {
					chips_name = new String[count];
					for (int i = 0; i < count; i++) {
						chips_name[i] = dis.readUTF();
					}
				}
			} catch (Exception e) {
				Log.error("初始化动画数据出错:",e);
			}

		}

		public void draw(Graphics g, int x, int y, int transform,
				int actionIndex, int frame) {
			if(owner.isNull())return;
			try{
				// Lazy load for the name-only case; it needs chips_name to be set.
				if (images == null) {
					images = new ImageModel[chips_name.length];
					for (int i = 0, n = images.length; i < n; i++) {
						images[i] = (ImageModel) M.instance
								.getResource(chips_name[i] + ".cpng");
					}
				}

				// Out-of-range action or frame values are clamped to the last valid entry rather
				// than thrown.
				actionIndex = actionIndex >= action_frame.length ? action_frame.length - 1
						: actionIndex;
				frame = 0
						+ (frame >= action_frame[actionIndex].length ? action_frame[actionIndex].length - 1
								: frame);

				byte f = action_frame[actionIndex][frame];
				short[] t = frame_element[f];

				for (int i = 0, n = t.length
						/ AnimationData.ELEMENT_PARAMETER_COUNT; i < n; i++) {
					short e = t[0 + (i << 2)];
					// A -1 substitute returns from draw, so later slots of this frame are skipped
					// too.
					if(AnimationModel.getElementIndices(owner)!=null){
						e=AnimationModel.getElementIndices(owner)[i];
						if(e==-1){
							return;
						}
					}
					short[] et = element_chip[e];
					int et_x = t[1 + (i << 2)];
					int et_y = t[2 + (i << 2)];
					// The element's transform is combined with the model's transform, and a
					// mirroring result flips the element's x offset.
					int et_t = GraphicsUtil.TRANSFORM_TABLE[t[3 + (i << 2)]][transform];
					if (owner.checkMirror(et_t)) {
						et_x = -et_x; 
					}
					for (int k = 0, n2 = et.length >> 2; k < n2; k++) {
						int cindex = et[0 + (k << 2)];
						short[] chips = this.chips;
						int countAttr = chipIsImage ? CHIP_ATTRIBUTE_IMAGE_INDEX + 1
								: CHIP_ATTRIBUTE_COUNT;
						int cx = et[1 + (k << 2)];
						int cy = et[2 + (k << 2)];
						// The chip's transform is chained onto the element's combined transform.
						int c_t = GraphicsUtil.TRANSFORM_TABLE[et[3 + (k << 2)]][et_t];
						int cw = 0;
						int ch = 0;
						// Size comes from the chip table, or from the image itself for whole-image
						// chips; it stays 0 if that image is missing.
						if (!chipIsImage) {
							cw = chips[cindex * countAttr + CHIP_ATTRIBUTE_W];
							ch = chips[cindex * countAttr + CHIP_ATTRIBUTE_H];
						} else if (images[chips[cindex]] != null
								&& images[chips[cindex]].getImage() != null) {
							cw = images[chips[cindex]].getImage().getWidth();
							ch = images[chips[cindex]].getImage().getHeight();
						}
						// shift odd-sized chips by one pixel depending on the transform
						switch (c_t) {
						case 1: {
							cx = -cx - (cw & 0x1);
							cy = cy - (ch & 0x1);
							break;
						}
						case 2: {
							cx = -cx - (cw & 0x1);
							break;
						}
						case 3: {
							cy = cy - (ch & 0x1);
							break;
						}
						case 4: {
							cx = -cx;
							break;
						}
						case 5: {
							cx = cx - (ch & 0x1);
							break;
						}
						case 7: {
							cx = -cx - (ch & 0x1);
							break;
						}
						}
						// The final centre is the chip offset plus the call position plus the
						// element offset, and drawing anchors there with VCENTER | HCENTER.
						cx += x + et_x;
						cy += y + et_y;
						 
						if(chipIsImage){
							 int ci = chips[cindex * countAttr + CHIP_ATTRIBUTE_IMAGE_INDEX];
							 if(images[ci]!=null){
							 GraphicsUtil.drawRegion(g,
							 images[ci].getImage(),
							 0, 0, -1, -1,
							 c_t,
							 cx,cy,
							 Graphics.VCENTER | Graphics.HCENTER);
							 }
						}else{
						 int ci = chips[cindex * countAttr +
						 CHIP_ATTRIBUTE_IMAGE_INDEX];
						 int clip_x = chips[cindex * countAttr +
						 CHIP_ATTRIBUTE_X];
						 int clip_y = chips[cindex * countAttr +
						 CHIP_ATTRIBUTE_Y];
						 int clip_w = chips[cindex * countAttr +
						 CHIP_ATTRIBUTE_W];
						 int clip_h = chips[cindex * countAttr +
						 CHIP_ATTRIBUTE_H];
						 
						if(images[ci]!=null) GraphicsUtil.drawRegion(g, images[ci].getImage(),
						 clip_x, clip_y, clip_w, clip_h, c_t, cx, cy,
						 Graphics.VCENTER | Graphics.HCENTER);
						}
					}
				}
			}catch(Exception e){
				Log.warn("AnimationModel draw ",e);
			}

		}

		/**
		 * Copies references only, so both objects share every array and the images array.
		 */
		public AnimationData clone(AnimationData ad) {
			AnimationData newData = ad;
			if (newData == null) {
				newData = owner.new AnimationData();
			}
			newData.name = name;
			newData.type = type;
			newData.top = top;
			newData.bottom = bottom;
			newData.left = left;
			newData.right = right;
			newData.length3d = length3d;
			newData.width3d = width3d;
			newData.height3d = height3d;
			newData.chipIsImage = chipIsImage;
			newData.chips = chips;
			newData.chips_name = chips_name;
			newData.elements = elements;
			newData.element_chip = element_chip;
			
			newData.actions = actions;
			newData.action_frame = action_frame;
			newData.frames = frames;
			newData.frame_element = frame_element;
			newData.images = images;
			return newData;
		}
	}

	/**
	 * Each character's position in the pattern is the element index it selects; the pattern length
	 * must equal the element count.
	 */
	public void setElementPattern(String elementPattern,int elementWidth) {
		if(elementPattern.length()!=data.elements.length){
			throw new IllegalArgumentException(elementPattern+".lenght != "+data.elements.length);
		}
		this.elementPattern=elementPattern;
		this.elementPatternWidth=elementWidth;
	}

	/**
	 * Needs setElementPattern first. Characters missing from the pattern map to -1 through
	 * indexOf, and slots past the value's length are -1, so drawing stops there.
	 */
	public void setElementValue(String elementValue) {
		elementIndices = new short[data.elements.length];
		int length = elementValue.length();
		for (int i = 0, n = elementIndices.length; i < n; i++) {
			if (i<length) {
				short v = (short) elementPattern.indexOf(elementValue
						.charAt(i));
				elementIndices[i] = v;
			} else {
				elementIndices[i] = -1;
			}
		}
		
		// center the value within the pattern width
		int w=data.images[0].getWidth();
		// For example, an image width of 100, a 10-character pattern, width 5 and value "42" give
		// pw 50 and vw 20, so x is elementX + 15.
		int pw=w*elementPatternWidth/elementPattern.length();
		int vw=w*elementValue.length()/elementPattern.length();
		x=elementX+((pw-vw)>>1);
		y=elementY;
	}

	/**
	 * Only stored; x and y take these on the next setElementValue.
	 */
	public void setElementPosition(int x, int y) {
		this.elementX=x;
		this.elementY=y;
	}
	/**
	 * Static accessor used by AnimationData.draw through its owner.
	 */
	static short[] getElementIndices(AnimationModel am){
		return am.elementIndices;
	}
}
