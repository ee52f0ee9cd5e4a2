/*
 * A board element that takes one of three forms, chosen by the type byte that initClip reads: a
 * composite of image clips, an animation delegated to an AnimationModel, or a text label drawn
 * with a rim. initClip reads the type, the name and the data for that form, and init then reads
 * the position. init tests the type, so initClip has to run first. Queries for size, bounds, name,
 * action and transform go to the animation model when the type is animation and a model is set;
 * otherwise they use fields read locally. Painting translates the Graphics to the element's
 * position, draws through paintSelf and translates back, optionally inside an accumulated clip
 * rectangle.
 */
package com.ea.engine.game._2d2;

import com.ea.engine.model.AModel;
import com.ea.engine.model.AnimationModel;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.graphics.GraphicsUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DElement extends DData {

	/**
	 * Labels are painted with this font, but getWidth and getHeight measure a label with
	 * Font.getDefaultFont().
	 */
	public static final Font DEFAULT_FONT = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final byte TYPE_DEFAULT = 0;
	public static final byte TYPE_ANIMATION = 1;
	public static final byte TYPE_LABEL = 2;
	/**
	 * Direction bit flags are up 1, down 2, left 4 and right 8. The diagonals OR two of them, e.g.
	 * DIRE_LEFT_UP = 4 | 1 = 5.
	 */
	public static final byte DIRE_NONE = 0;
	public static final byte DIRE_UP = 0x01;
	public static final byte DIRE_LEFT = 0x04;
	public static final byte DIRE_RIGHT = 0x08;
	public static final byte DIRE_DOWN = 0x02;
	public static final byte DIRE_LEFT_UP = DIRE_LEFT | DIRE_UP;
	public static final byte DIRE_RIGHT_UP = DIRE_RIGHT | DIRE_UP;
	public static final byte DIRE_LEFT_DOWN = DIRE_LEFT | DIRE_DOWN;
	public static final byte DIRE_RIGHT_DOWN = DIRE_RIGHT | DIRE_DOWN;

	protected AnimationModel animationModel;
	/**
	 * Indexed by column 0 of an imageClips row.
	 */
	protected AModel[] images;
	/**
	 * Each row holds six shorts in the layout readImageClips produces: image index, source x,
	 * source y, width, height, transform.
	 */
	protected short[][] imageClips;
	/**
	 * Each part is {imageClips index, x offset, y offset}; paintSelf draws the parts in array
	 * order.
	 */
	private short[][] clipParts;
	/**
	 * top, right, bottom and left are edge offsets from (x, y) used by the composite form;
	 * animations take them from their model's data instead.
	 */
	private int top;
	private int right;
	private int bottom;
	private int left;
	protected boolean visible = true;
	private byte transform;
	/**
	 * A rectangle {x, y, width, height} that paintClips intersects with the current clip.
	 */
	protected int[] paintClips;
	/**
	 * When non-null, this model receives the same setAction, setTransform and run calls as
	 * animationModel.
	 */
	protected AnimationModel transparenceModel;
	private String text;
	private int rimColor;
	private int textColor;
	private byte rimDirection;

	public DElement(DBoard board) {
		super(board);
	}

	/**
	 * Each record is 10 bytes: an unsigned image index byte, four shorts for the source rectangle,
	 * and a signed transform byte. The count is an unsigned byte, so at most 255 clips are read.
	 */
	public static short[][] readImageClips(DataInputStream dis)
			throws Exception {
		short imageClipCount = (short) dis.readUnsignedByte();//读字节
		short[][] imageClips = new short[imageClipCount][6];
		for (int index = 0; index < imageClipCount; index++) {
			imageClips[index][0] = (short) dis.readUnsignedByte();//imagesData
			imageClips[index][1] = dis.readShort();
			imageClips[index][2] = dis.readShort();
			imageClips[index][3] = dis.readShort();
			imageClips[index][4] = dis.readShort();
			imageClips[index][5] = (short) dis.readByte();
		}
		return imageClips;
	}

	/**
	 * The transform byte is read only when the type is animation and a model is already set.
	 */
	public void init(DataInputStream dis) throws Exception {
		x = dis.readShort();
		y = dis.readShort();
		if (type == TYPE_ANIMATION) {
			if (animationModel != null) {
				transform = dis.readByte();
				setTransform(transform);
			}
		}
	}

	/**
	 * The stream holds the type byte and the name, then composite data (transform, four edges,
	 * unsigned-byte part count, parts) or label data (text, rim direction, text colour, rim
	 * colour). An animation reads nothing more here.
	 */
	public void initClip(DataInputStream dis) throws Exception {
		type = dis.readByte();
		name = dis.readUTF();
		if (type == TYPE_DEFAULT) {
			transform = dis.readByte();
			top = dis.readShort();
			right = dis.readShort();
			bottom = dis.readShort();
			left = dis.readShort();
			int clipCount = dis.readUnsignedByte();
			clipParts = new short[clipCount][3];
			for (int k = 0; k < clipCount; k++) {
				clipParts[k][0] = (short) dis.readUnsignedByte();//层数
				clipParts[k][1] = dis.readShort();//相对xy
				clipParts[k][2] = dis.readShort();
			}
		} else if (type == TYPE_LABEL) {
			text = dis.readUTF();
			rimDirection = dis.readByte();
			textColor = dis.readInt();
			rimColor = dis.readInt();
		}
	}

	/**
	 * Replacing the model also drops the transparence model, so forwarded calls stop reaching it.
	 */
	public void setAnimationModel(AnimationModel model) {
		animationModel = model;
		cleanTransparenceModel();
	}

	public AnimationModel getAnimationModel() {
		return animationModel;
	}

	public void cleanTransparenceModel() {
		transparenceModel = null;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Does nothing unless the element is an animation with a model.
	 */
	public void setAction(int action) {
		if (type == TYPE_ANIMATION && animationModel != null) {
			animationModel.setAction(action);
			if (transparenceModel != null)
				transparenceModel.setAction(action);
		}
	}

	public void setTransform(int transform) {
		if (type == TYPE_ANIMATION && animationModel != null) {
			animationModel.setTransform(transform);
			if (transparenceModel != null)
				transparenceModel.setTransform(transform);
		}
	}

	public int getAction() {
		if (type == TYPE_ANIMATION && animationModel != null) {
			return animationModel.getAction();
		}
		return 0;
	}

	protected boolean isDynamic() {
		if (type == TYPE_ANIMATION)
			return true;
		return false;
	}

	/**
	 * Precedence: an explicit non-empty name comes first, then the animation data's name, then the
	 * label text, then the superclass.
	 */
	public String getName() {
		if (name != null && !"".equals(name))
			return name;
		if (type == TYPE_ANIMATION && animationModel != null) {
			return animationModel.data.name;
		} else if (type == TYPE_LABEL) {
			return text;
		}
		return super.getName();
	}

	public int getType() {
		if (type == TYPE_ANIMATION && animationModel != null) {
			return animationModel.data.type;
		}
		return super.getType();
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getCol() {
		return col;
	}

	public int getRow() {
		return row;
	}

	public int getLeft() {
		if (type == TYPE_ANIMATION && animationModel != null) {
			return animationModel.data.left;
		}
		return left;
	}

	public int getRight() {
		if (type == TYPE_ANIMATION && animationModel != null) {
			return animationModel.data.right;
		}
		return right;
	}

	public int getTop() {
		if (type == TYPE_ANIMATION && animationModel != null) {
			return animationModel.data.top;
		}
		return top;
	}

	public int getBottom() {
		if (type == TYPE_ANIMATION && animationModel != null) {
			return animationModel.data.bottom;
		}
		return bottom;
	}

	/**
	 * For a composite this is right minus left, e.g. left -8 and right 8 give 16.
	 */
	public int getWidth() {
		if (type == TYPE_ANIMATION && animationModel != null) {
			return animationModel.getWidth();
		} else if (type == TYPE_LABEL) {
			return Font.getDefaultFont().stringWidth(text);
		}
		return right - left;
	}

	public int getHeight() {
		if (type == TYPE_ANIMATION && animationModel != null) {
			return animationModel.getHeight();
		} else if (type == TYPE_LABEL) {
			return Font.getDefaultFont().getHeight();
		}
		return bottom - top;
	}

	/**
	 * Example: x=100, y=50, left -8, top -16 and a 16x16 size give {92, 34, 16, 16}.
	 */
	public int[] getBounds() {
		int x = this.x + getLeft();
		int y = this.y + getTop();
		return new int[] { x, y, getWidth(), getHeight() };
	}

	public void setTransparence(int alpha) {
		setTransparence(alpha, false);
	}

	/**
	 * Returns without effect when the graphics layer reports no transparency support. In
	 * single-thread mode the model's clone is called with the model itself as target before the
	 * alpha is applied.
	 */
	public void setTransparence(int alpha, boolean singleThread) {
		if (!GraphicsUtil.transparenceEnable) {// 不支持半透 就没动作 直接返回
			return;
		}
		if (type == TYPE_ANIMATION && animationModel != null) {
			if (singleThread) {
				animationModel.clone(animationModel, true);
			}
			animationModel.setTransparence(alpha, singleThread);
		}
	}

	public void recover() {
		if (!GraphicsUtil.transparenceEnable) {
			return;
		}
		if (type == TYPE_ANIMATION && animationModel != null) {
			animationModel.recover();
		}
	}

	/**
	 * Example with 16-pixel tiles and an 8-pixel half: x=40 gives 40 % 16 = 8, so the X test
	 * passes.
	 */
	public boolean inTileCenter() {
		if ((x % board.tileWidth == board.tileHalfWidth)// 在X轴方向在tile中心
				&& (y % board.tileHeight == board.tileHalfHeight)// 在Y轴方向在tile中心
		) {
			return true;
		}
		return false;
	}

	/**
	 * 取得该元件所在TILE的边界
	 * 相对board的地砖
	 */
	protected int[] getTileBoundsWithPosition() {
		return board.getTileBoundsWithPosition(x + getLeft(),
				y + getTop(), getWidth(), getHeight());
	}

	/**
	 * The first clip is stored as is. Each clip is then merged through MathUtil.minRectAdded.
	 */
	public void addPaintClip(int[] clip) {
		if (paintClips == null) {
			paintClips = clip;
		}
		paintClips = MathUtil.minRectAdded(paintClips, clip);
	}

	public void clearPaintClip() {
		paintClips = null;
	}

	/**
	 * Exceptions from the model are logged and kept inside run.
	 */
	public void run() {
		if (!visible) {
			return;
		}
		try {
			if (type == TYPE_ANIMATION && animationModel != null) {
				animationModel.run();
				if (transparenceModel != null)
					transparenceModel.run();
			}
		} catch (Exception e) {
			Log.warn("DElement.run", e);
		}
	}

	public void paint(Graphics g) {
		paint(g, x, y);
	}

	/**
	 * paintSelf draws around the origin, so the Graphics is shifted to (x, y) and then restored.
	 */
	public void paint(Graphics g, int x, int y) {
		if (!visible) {
			return;
		}
		g.translate(x, y);
		paintSelf(g);
		g.translate(-x, -y);
	}

	/**
	 * Saves the clip, narrows it to paintClips, draws at the element's position, then restores the
	 * saved clip so later drawing is not limited to it.
	 */
	public void paintClips(Graphics g) {
		if (visible && paintClips != null) {
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			g.clipRect(paintClips[0], paintClips[1], paintClips[2],
					paintClips[3]);
			g.translate(x, y);
			paintSelf(g);
			g.translate(-x, -y);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public void paintSelf(Graphics g) {
		try {
			if (type == TYPE_ANIMATION && animationModel != null) {
				animationModel.draw(g);
			} else if (type == TYPE_DEFAULT) {
				int count = clipParts.length;
				for (int k = 0; k < count; k++) {
					// Looks up the part's clip and combines the clip's own transform with the
					// element's transform through TRANSFORM_TABLE[clip transform][element
					// transform].
					short[] imageClip = imageClips[clipParts[k][0]];//对应的层数
					//取得片段的原transform于目前对象transform的合成后的值
					short transform = (short) GraphicsUtil.TRANSFORM_TABLE[imageClip[5]][this.transform];
					GraphicsUtil.drawRegion(g, this.images[imageClip[0]]
							.getImage(), imageClip[1], imageClip[2],
							imageClip[3], imageClip[4], transform,
							clipParts[k][1], clipParts[k][2],
							0);
				}
			}else if(type==TYPE_LABEL){
				g.setFont(DEFAULT_FONT);
				GraphicsUtil.drawRimString(g, text,0,0, 0, rimColor,
						textColor, rimDirection);
			}
		} catch (Exception e) {
			Log.warn("DElement.painSelf", e);
		}
	}

	/**
	 * A null argument makes a new element on the same board. Model and arrays are assigned by
	 * reference, so both elements share them.
	 */
	public DElement clone(DElement clone) {
		if (clone == null) {
			clone = new DElement(board);
		}
		super.clone(clone);
		clone.animationModel = animationModel;
		clone.images = images;
		clone.imageClips = imageClips;
		clone.clipParts = clipParts;
		clone.top = top;
		clone.right = right;
		clone.bottom = bottom;
		clone.left = left;
		clone.transform = transform;
		clone.textColor=textColor;
		clone.text=text;
		clone.rimColor=rimColor;
		clone.rimDirection=rimDirection;
		return clone;
	}
}
