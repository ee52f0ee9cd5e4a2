/*
 * Loads a tile board from a binary stream and then serves as its scene: map layer, static and
 * dynamic buildings, characters and data objects. inflate reads everything in one fixed order.
 * Images the client lacks are requested from the server, and inflate blocks until the
 * LISTENER_INITOVER callback has counted them all in. Per-tile grids of static buildings, blocking
 * characters and data objects answer walkability queries, including the ones Astar sends back
 * through callback. The first paint pushes the board onto the main worker; after that, run updates
 * characters and dynamic buildings and recentres the viewport on the player.
 */
package com.ea.engine.game._2d2;

import com.ea.engine.core.InteractionListener;
import com.ea.engine.game.Astar;
import com.ea.engine.game.CarmackBuffer;
import com.ea.engine.model.AModel;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.M;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.util.BooleanUtil;
import com.ea.util.CallbackListener;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.graphics.GraphicsUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DBoard extends AModel implements InteractionListener, WorkerTask,
		CallbackListener {
	/** 文件扩展名 */
	public final static String BOARD_SUFFIX = ".bord";
	/**
	 * Packs four characters into one int, with the first character in the top byte; END is built
	 * the same way.
	 */
	public final static int HEADER = ('B' << 24) | ('O' << 16) | ('R' << 8)
			| 'D';
	public final static int END = ('B' << 24) | ('E' << 16) | ('N' << 8) | 'D';

	/**
	 * Bit tested against the inherited mode field: when set, image bytes are embedded in the board
	 * stream, otherwise only paths are stored.
	 */
	public final static byte MODE_WITH_IMAGE = 1;

	/**
	 * Bit flags that can be OR-ed together to choose which tile layers getTileObjectExceptBuild
	 * consults.
	 */
	public final static int FILTER_BUILDINGS = 1;
	public final static int FILTER_NPCS = 2;
	public final static int FILTER_DATAS = 4;

	/** 名称 */
	private String name;
	/** 列数 */
	public short col;
	/** 行数 */
	public short row;

	/** 地图总宽度 */
	public int width;
	/** 地图总高度 */
	public int height;
	/** 块宽 */
	public short tileWidth;
	/** 块高 */
	public short tileHeight;
	/** 块一半宽 */
	public short tileHalfWidth;
	/** 块一半高 */
	public short tileHalfHeight;

	protected DMap map;
	/** 静态建筑 */
	private Vector staticBuilds;
	/** 动态建筑 */
	private Vector dynamicBuilds;
	/**
	 * Indexed [row][col]; each cell holds the static building covering that tile, and a
	 * later-added building overwrites an earlier one on shared tiles.
	 */
	private DElement[][] buildingGrid;
	/** 角色 */
	private Vector characters;
	/** 数据层 */
	private DData[][] dataGrid;
	/** 人物层 */
	private DCharacter[][] characterGrid;

	/** 预览区域x */
	protected int screenX = -1;
	/** 预览区域y */
	protected int screenY = -1;
	/** 预览区域宽度 */
	protected int screenWidth;
	/** 预览区域高度 */
	protected int screenHeight;
	/** 可显示的角色 */
	private Vector visibleCharacters;
	/** 玩家 */
	private DCharacter player;

	/** 已启动 */
	private boolean started;
	/** 角色可见 */
	private boolean charactersVisible = true;
	/** a*寻路对象 */
	private Astar astar;

	/**
	 * Can be true while carmackBuffer is null, so painting checks both.
	 */
	private boolean carmackEnabled;
	/** 缓冲绘制控制器 */
	private CarmackBuffer carmackBuffer;
	/** 透明蒙版 */
	private int transparenceMask;

	/** 背景色 */
	protected int backgroundColor = 0xffffffff;

	/** 正在加载的图片数 */
	private static int loadingImageCount;

	// 构造
	private DBoard() {
	}

	/**
	 * Skips stream parsing entirely: only the id is set, and the collections stay null.
	 */
	public static DBoard createBlankModel(String id) {
		DBoard board = new DBoard();
		board.id = id;
		return board;
	}

	public DBoard(byte[] bytes) throws Exception {
		super(bytes);
	}

	public DBoard(InputStream in, boolean loadRes) throws Exception {
		super(in, loadRes);
	}

	public DBoard(InputStream in) throws Exception {
		super(in);
	}

	public DBoard(String idPath) throws Exception {
		super(idPath);
	}

	public int getHeader() {
		return HEADER;
	}

	public int getEnd() {
		return END;
	}

	protected void init(InputStream in, boolean loadRes) throws Exception {
		super.init(in, loadRes);
	}

	/**
	 * The stream order is: header fields, images, map, element templates, building instances,
	 * character animations, characters, data templates, data instances.
	 */
	protected void inflate(DataInputStream in) throws Exception {
		// init fields
		staticBuilds = new Vector();
		dynamicBuilds = new Vector();
		characters = new Vector();
		// read fields
		name = in.readUTF();
		in.readByte(); // unused
		// readByte is signed, so tile sizes above 127 would come out negative.
		tileWidth = in.readByte();
		tileHeight = in.readByte();
		// The halves are floored, e.g. a tile width of 25 gives 12.
		tileHalfWidth = (short) (tileWidth >> 1);
		tileHalfHeight = (short) (tileHeight >> 1);
		col = in.readShort();
		row = in.readShort();
		// Pixel size of the whole board, e.g. 40 columns of 16-pixel tiles gives 640.
		width = col * tileWidth;
		height = row * tileHeight;

		// images
		short imagesLength = in.readShort();
		AModel[] images = new AModel[imagesLength];
		byte[][] imagesData = new byte[imagesLength][2];
		String[] fileNames = new String[imagesLength];
		Vector loadingImage = new Vector();
		// The counter is static, so every DBoard instance shares it.
		loadingImageCount = 0;
		for (int i = 0; i < imagesLength; i++) {
			if ((mode & MODE_WITH_IMAGE) != 0) { // 图片包含在板内文件
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				images[i] = M.instance.getResource(data);
			} else {
				String sourcePath = in.readUTF();
				// Missing client images get a blank model with this board as callback listener;
				// each one raises the pending count that the wait further down depends on.
				fileNames[i] = sourcePath + ".cpng";
				images[i] = M.instance
						.getClientResource(fileNames[i]);
				if (images[i] == null) { // 客户端资源无此图片，从服务器加载
					images[i] = M.instance.getBlankModel(fileNames[i]);
					images[i].setCallbackListener(this);
					loadingImageCount++;
					loadingImage.addElement(images[i]);
				}
			}
			// Two attribute bytes follow every image entry in both modes and are passed to the
			// map.
			imagesData[i][0] = in.readByte();
			imagesData[i][1] = in.readByte();
		}
		if (loadingImage.size() > 0) {
			// Called with false before the server request and with true once the wait below
			// finishes.
			M.instance.syncRmsResource(false);
			AModel[] temp = new AModel[loadingImage.size()];
			loadingImage.copyInto(temp);
			M.instance.getResourceFromServer(temp);
		}

		// map
		map = new DMap(this);
		// Images and their attribute bytes are assigned before map.init reads the map section of
		// the stream.
		map.images = images;
		map.imagesData = imagesData;
		map.init(in);

		// build model
		short[][] imageClips = DElement.readImageClips(in);
		// The count is an unsigned byte, so there are at most 255 templates; every template shares
		// the images and the clip table read just above.
		int templatesLength = in.readUnsignedByte();
		DElement[] templates = new DElement[templatesLength];
		for (int i = 0, len = templates.length; i < len; i++) {
			DElement b = new DElement(this);
			b.images = images;
			b.imageClips = imageClips;
			b.initClip(in);
			templates[i] = b;
		}
		int buildingLength = in.readUnsignedByte();
		// Pre-decrementing runs the body exactly buildingLength times, e.g. a count of 3 runs for
		// 2, 1, 0.
		while (--buildingLength >= 0) {
			byte type = in.readByte();
			// The template index is read for every type, but type 1 ignores it.
			int templateIndex = in.readUnsignedByte();
			DElement building = null;
			if (type == 0) {
				building = templates[templateIndex].clone(null);
			} else if (type == 1) {
				building = new DElement(this);
				building.setType(1); // 动态
				// A type 1 building loads an animation resource named by a string plus ".anmt" and
				// uses a clone of it.
				AnimationModel ani = (AnimationModel) M.instance
						.getResource(in.readUTF() + ".anmt");
				ani = (AnimationModel) ani.clone(null);
				building.setAnimationModel(ani);
			} else if (type == 2) {
				building = templates[templateIndex].clone(null);
			}
			// Reads the instance's own fields before addBuilding places it on the grid.
			building.init(in);
			addBuilding(building);
		}
		// characters
		AnimationModel[] aniModels = new AnimationModel[in.readUnsignedByte()];
		for (int i = 0, len = aniModels.length; i < len; i++) {
			aniModels[i] = new AnimationModel(in);
		}
		int charactersLength = in.readUnsignedByte();
		while (--charactersLength >= 0) {
			int index = in.readUnsignedByte();
			DCharacter character = new DCharacter(this);
			// Characters with the same index are given the same AnimationModel object.
			character.setAnimationModel(aniModels[index]);
			character.init(in);
			addCharacter(character);
		}

		// datas
		DData[] dataTemps = new DData[in.readUnsignedByte()];
		for (int i = 0, len = dataTemps.length; i < len; i++) {
			dataTemps[i] = new DData(this);
			dataTemps[i].init(in);
		}
		int datasLength = in.readUnsignedByte();
		// dataGrid stays null when the board has no data objects, and the lookups check for that.
		if (datasLength > 0) {
			dataGrid = new DData[row][col];
		}
		while (--datasLength >= 0) {
			int index = in.readUnsignedByte();
			// Each instance is cloned from its template, then initialize reads its own fields,
			// including the row and col used as its grid cell.
			DData data = dataTemps[index].clone(null);
			data.initialize(in);
			dataGrid[data.row][data.col] = data;
		}

		if (loadingImageCount > 0) {
			synchronized (this) {
				try {
					// Re-checked under the lock so that a callback finishing between the two
					// checks does not cause a wait. The wait gives up after 60 seconds.
					if (loadingImageCount > 0) {
						wait(60000);
					}
				} catch (InterruptedException e) {
					Log.innerDebug("DBord wait Images", e);
				}
			}
			M.instance.syncRmsResource(true);
		}
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public static int getLoadImagesCount() {
		return loadingImageCount;
	}

	/**
	 * 添加建筑
	 */
	public void addBuilding(DElement building) {
		// Dynamic buildings are kept only in their list, so they never occupy buildingGrid and
		// never take part in paintDirtyBuilding.
		building.onAdded(this);
		if (building.isDynamic()) {
			dynamicBuilds.addElement(building);
			return;
		}
		staticBuilds.addElement(building);
		if (buildingGrid == null) {
			buildingGrid = new DElement[row][col];
		}
		// Bounds are {col, row, cols, rows}; e.g. {2, 3, 2, 1} marks cells [3][2] and [3][3].
		int[] bounds = building.getTileBoundsWithPosition();
		for (int rr = bounds[1], rrlen = bounds[1] + bounds[3]; rr < rrlen; rr++) {
			for (int cc = bounds[0], cclen = bounds[0] + bounds[2]; cc < cclen; cc++) {
				buildingGrid[rr][cc] = building;
			}
		}
	}

	/**
	 * 添加人物
	 */
	public void addCharacter(DCharacter character) {
		// The list is recreated here because free sets it to null.
		if (characters == null) {
			characters = new Vector();
		}
		if (containCharacter(character)) {
			return;
		}
		character.onAdded(this);
		// Only characters that block movement get a grid cell, and each tile holds at most one of
		// them.
		if (!character.isThroughAble()) {
			if (characterGrid == null) {
				characterGrid = new DCharacter[row][col];
			}
			characterGrid[character.row][character.col] = character;
		}
		characters.addElement(character);
	}

	/**
	 * 删除人物
	 */
	public void removeCharacter(DCharacter character) {
		if (characters == null) {
			return;
		}
		if (!character.isThroughAble()) {
			// The cell is cleared only while it still holds this character, so another character
			// registered on the same tile stays.
			if (characterGrid[character.row][character.col] == character) {
				characterGrid[character.row][character.col] = null;
			}
		}
		characters.removeElement(character);
		character.onRemoved();
	}

	/**
	 * 是否包含指定人物
	 */
	public boolean containCharacter(DCharacter character) {
		if (characters == null) {
			return false;
		}
		return characters.contains(character);
	}

	/**
	 * 得到Character对象
	 */
	public Vector getCharacters() {
		return characters;
	}

	/** @return 场景数据层数据对象 */
	public DData[][] getDatas() {
		return dataGrid;
	}

	public Vector getBuildsStatic() {
		return staticBuilds;
	}

	public Vector getBuildsDynamic() {
		return dynamicBuilds;
	}

	public void setScreenSize(int width, int height) {
		// Rounds up to whole tiles, e.g. a width of 100 with 16-pixel tiles gives 96 + 16 = 112.
		screenWidth = width / tileWidth * tileWidth
				+ (width % tileWidth == 0 ? 0 : tileWidth);
		screenHeight = height / tileHeight * tileHeight
				+ (height % tileHeight == 0 ? 0 : tileHeight);
	}

	public int getScreenX() {
		return screenX;
	}

	public int getScreenY() {
		return screenY;
	}

	public boolean setScreenCenterPosition(int px, int py) {
		// E.g. with screenWidth 112, centring on px 300 asks for a left edge of 244.
		return setScreenPosition(px - (screenWidth >> 1), py
				- (screenHeight >> 1));
	}

	/**
	 * 设定预览区域起始位置
	 */
	public boolean setScreenPosition(int px, int py) {
		// Returns false only when the request equals the current origin; a request that clamps
		// back to the current origin still returns true.
		if (screenX == px && screenY == py) {
			return false;
		}
		if (getWidth() > screenWidth) {
			if (px < 0) {
				px = 0;
			} else if (px > getWidth() - screenWidth) {
				px = getWidth() - screenWidth;
			}
		} else {
			// A board narrower than the viewport is centred with a negative origin, e.g. width 80
			// and screen 112 give -16.
			px = (getWidth() - screenWidth) >> 1;
		}
		if (getHeight() > screenHeight) {
			if (py < 0) {
				py = 0;
			} else if (py > getHeight() - screenHeight) {
				py = getHeight() - screenHeight;
			}
		} else {
			py = (getHeight() - screenHeight) >> 1;
		}
		if (screenX != px || screenY != py) { // 移动后
			if (carmackBufferEnable() && carmackBuffer != null) {
				// The buffer is scrolled to the new origin before screenX and screenY are updated.
				carmackBuffer.scrollTo(px, py);
			}
			screenX = px;
			screenY = py;
		}
		return true;
	}

	/** @return 屏幕范围的块坐标 {cleft, ctop, cWidth, cHeight} */
	public int[] getScreenTileBounds() {
		int[] bounds = new int[4];
		// The left and top values are clamped to 0, but the width terms below still use the
		// unclamped screenX.
		bounds[0] = screenX / tileWidth;
		bounds[1] = screenY / tileHeight;
		bounds[0] = bounds[0] < 0 ? 0 : bounds[0];
		bounds[1] = bounds[1] < 0 ? 0 : bounds[1];
		bounds[2] = screenWidth / tileWidth
				+ (screenX % tileWidth == 0 ? 0 : 1)
				+ (screenWidth
						- (tileWidth - screenX % tileWidth) % tileWidth == 0 ? 0
						: 1);
		bounds[3] = screenHeight / tileHeight
				+ (screenY % tileHeight == 0 ? 0 : 1)
				+ (screenHeight
						- (tileHeight - screenY % tileHeight) % tileHeight == 0 ? 0
						: 1);
		bounds[2] = bounds[0] + bounds[2] > col ? col - bounds[0] : bounds[2];
		bounds[3] = bounds[1] + bounds[3] > row ? row - bounds[1] : bounds[3];
		return bounds;
	}

	/**
	 * @return 指定位置的块坐标 {cleft, ctop, cWidth, cHeight}
	 */
	protected int[] getTileBoundsWithPosition(int left, int top, int width,
			int height) {
		// The rectangle is first clipped to the board in pixels; it then gets the same tile
		// counting as getScreenTileBounds.
		int right = Math.min(left + width, 0 + getWidth());
		int bottom = Math.min(top + height, 0 + getHeight());
		left = Math.max(left, 0);
		top = Math.max(top, 0);
		int cwidth = right - left;
		int cheight = bottom - top;
		int[] bounds = new int[4];
		bounds[0] = left / tileWidth;
		bounds[1] = top / tileHeight;
		bounds[2] = cwidth / tileWidth + (left % tileWidth == 0 ? 0 : 1)
				+ (cwidth - (tileWidth - left % tileWidth) % tileWidth == 0 ? 0
						: 1);
		bounds[3] = cheight / tileHeight + (top % tileHeight == 0 ? 0 : 1)
				+ (cheight
						- (tileHeight - top % tileHeight) % tileHeight == 0 ? 0
						: 1);
		bounds[2] = bounds[0] + bounds[2] > col ? col - bounds[0] : bounds[2];
		bounds[3] = bounds[1] + bounds[3] > row ? row - bounds[1] : bounds[3];
		bounds[0] = bounds[0] < 0 ? 0 : bounds[0];
		bounds[1] = bounds[1] < 0 ? 0 : bounds[1];
		return bounds;
	}

	/** @return 坐标转为块位置 */
	public int[] convertScreenPosition2Tile(int px, int py) {
		int[] point = new int[2];
		// Takes a viewport-relative point, e.g. screenX 32, px 10 and 16-pixel tiles give column
		// 42 / 16 = 2.
		point[0] = (screenX + px) / tileWidth;
		point[1] = (screenY + py) / tileHeight;
		return point;
	}

	/**
	 * @return 块转为坐标位置
	 */
	public int[] convertTile2ScreenPosition(int tx, int ty) {
		int[] point = new int[2];
		// Gives the tile centre relative to the viewport, e.g. tile 2 with 16-pixel tiles and
		// screenX 32 gives 32 + 8 - 32 = 8.
		point[0] = tx * tileWidth + tileHalfWidth - screenX;
		point[1] = ty * tileHeight + tileHalfHeight - screenY;
		return point;
	}

	/**
	 * 设置玩家
	 */
	public void setPlayer(DCharacter player) {
		this.player = player;
	}

	public DCharacter getPlayer() {
		return player;
	}

	/**
	 * a*寻路
	 */
	public int[][] AstarMove(int nstartx, int nstarty, int nendx, int nendy) {
		// Astar is created on first use with this board as its listener, and callback answers its
		// CALLBACK_CANMOVE queries.
		if (astar == null) {
			astar = new Astar();
			astar.setPointCanMove(this);
		}
		return astar.AstarMove(nstartx, nstarty, nendx, nendy);
	}

	/**
	 * 某一点(x,y)是否可以移动
	 */
	public boolean canMove(int x, int y) {
		// Takes pixel coordinates in board space, not in screen space.
		int tx = x / tileWidth;
		int ty = y / tileHeight;
		DData data;
		// A blocking NPC or data object blocks the point before the map is consulted.
		if ((data = getTileObjectExceptBuild(tx, ty, FILTER_NPCS | FILTER_DATAS)) != null
				&& !data.isThroughAble()) {
			return false;
		}
		if (!map.canTileMove(tx, ty) && !map.canMove(x, y)) { // 通过判断两次可以保证地图上是不可行走的
			return false;
		}
		return true;
	}

	/**
	 * 行列是否可以移动
	 */
	public boolean canTileMove(int col, int row) {
		return canTileMove(col, row, FILTER_NPCS | FILTER_DATAS);
	}

	/**
	 * 行列是否可以移动,需要过滤掉指定的层
	 */
	public boolean canTileMove(int col, int row, int filter) {
		try {
			// Tiles outside the board count as blocked, and so does any exception raised during
			// the checks.
			if (col < 0 || col >= this.col || row < 0 || row >= this.row) {
				return false;
			}
			// 优先确保动态事件是可行走的
			DData data = getTileObjectExceptBuild(col, row, filter);
			if (data != null && !data.isThroughAble()) {
				return false;
			}
			return map.canTileMove(col, row);
		} catch (Exception e) {
			Log.warn("DBoard.canTileMove", e);
			return false;
		}
	}

	/** 取得除建筑外的物体,包括NPC和底层数据 */
	public DData getTileObjectExceptBuild(int col, int row, int filter) {
		if (col < 0 || col >= this.col || row < 0 || row >= this.row) {
			return null;
		}
		DData temp;
		// Characters are checked before data objects, so a blocking character hides data on the
		// same tile. Characters are returned through the DData type.
		if ((filter & FILTER_NPCS) != 0 && characterGrid != null) {
			if ((temp = characterGrid[row][col]) != null) {
				return temp;
			}
		}
		if ((filter & FILTER_DATAS) != 0 && dataGrid != null) {
			if ((temp = dataGrid[row][col]) != null) {
				return temp;
			}
		}
		return null;
	}

	public DData getObjectExceptBuild(int x, int y) {
		return getTileObjectExceptBuild(x / tileWidth, y / tileHeight,
				FILTER_NPCS | FILTER_DATAS);
	}

	/**
	 * 查找建筑
	 */
	public DElement getScreenBuild(int x, int y) {
		// Screen coordinates are shifted into board space. Each list is searched from the end, so
		// the most recently added building wins, and static buildings are checked before dynamic
		// ones.
		x += screenX;
		y += screenY;
		int[] bounds;
		int length = staticBuilds.size();
		for (int i = --length; i >= 0; i--) { // 逆向查询
			DElement b = (DElement) staticBuilds.elementAt(i);
			bounds = b.getBounds();
			if (MathUtil.pointInRect(x, y, bounds[0], bounds[1], bounds[2],
					bounds[3])) {
				return b;
			}
		}
		length = dynamicBuilds.size();
		for (int i = --length; i >= 0; i--) {
			DElement b = (DElement) dynamicBuilds.elementAt(i);
			bounds = b.getBounds();
			if (MathUtil.pointInRect(x, y, bounds[0], bounds[1], bounds[2],
					bounds[3])) {
				return b;
			}
		}
		return null;
	}

	/**
	 * 点选人物
	 */
	public DCharacter getScreenCharacter(int px, int py) {
		// Uses the list built by the last paintCharacters call. Dynamic buildings in that list
		// fail the instanceof test, fliers are never in it, and characters that do not block
		// movement are skipped.
		if (visibleCharacters == null) {
			return null;
		}
		px += screenX;
		py += screenY;
		int[] bounds;
		for (int i = visibleCharacters.size(); --i >= 0;) {
			Object obj = visibleCharacters.elementAt(i);
			if (obj instanceof DCharacter) {
				DCharacter c = (DCharacter) obj;
				bounds = c.getBounds();
				if (!c.isThroughAble()) {
					if (MathUtil.pointInRect(px, py, bounds[0], bounds[1],
							bounds[2], bounds[3])) {
						return c;
					}
				}
			}
		}
		return null;
	}

	/** 角色是否可见 */
	public void setCharactersVisible(boolean visible) {
		this.charactersVisible = visible;
	}

	/** 设置透明蒙版 */
	public void setTransparenceMaskEnable(int color) {
		this.transparenceMask = color;
		if (!carmackBufferEnable() || carmackBuffer == null) {
			return;
		}
		// With a buffer, the mask is drawn into it once; a color of 0 forces a full repaint of the
		// buffer to remove it. Without a buffer, the stored color is applied on every paint.
		if (color != 0) {
			Graphics bufferGraphics = carmackBuffer.getGraphics();
			GraphicsUtil.drawTransRect(bufferGraphics, color, 0, 0,
					carmackBuffer.getBufWidth(), carmackBuffer.getBufHeight());
		} else if (carmackBuffer != null) {
			carmackBuffer.forcePaintBuffer();
		}
	}

	public void resetPaintBuffer() {
		if (carmackBuffer != null) {
			// The viewport is recentred on the player first, so the buffer scrolls to the current
			// position.
			processPlayer();
			carmackBuffer.resetPaintBuffer();
			carmackBuffer.scrollTo(screenX, screenY);
		}
	}

	/**
	 * 绘制地图
	 */
	public void paint(Graphics g) {
		paint(g, screenX, screenY, screenWidth, screenHeight, 0, 0);
	}

	public void paint(Graphics g, int clipX, int clipY, int clipW, int clipH,
			int offsetX, int offsetY) {
		// The first paint starts the board: run does nothing until started is set here.
		if (!started) {
			started = true;
			Worker.mainWorker.pushTask(this, 0);
		}
		// The caller's clip is saved here and restored at the end of the method.
		int bufferClipW = g.getClipWidth();
		int bufferClipH = g.getClipHeight();
		int bufferClipX = g.getClipX();
		int bufferClipY = g.getClipY();
		g.translate(-clipX + offsetX, -clipY + offsetY);
		if (clipW > 0 && clipH > 0) {
			g.clipRect(clipX, clipY, clipW, clipH);
		}

		// The default 0xffffffff equals -1 as an int, so by default no background is filled.
		if (backgroundColor != -1) {
			g.setColor(backgroundColor);
			g.fillRect(clipX, clipY, clipW, clipH);
		}
		// Restricts drawing to the board's own pixel area.
		g.clipRect(0, 0, getWidth(), getHeight());

		if (carmackBufferEnable() && carmackBuffer != null) {
			// Nothing is drawn until the buffer reports it is initialised. Characters are drawn on
			// top of the buffer in every frame.
			if (carmackBuffer.isInited()) {
				carmackBuffer.paint(g, clipX < 0 ? 0 : clipX, clipY < 0 ? 0
						: clipY);
				paintCharacters(g);
			}
		} else {
			map.paint(g, clipX, clipY, clipW, clipH);
			paintElements(g, clipX, clipY, clipW, clipH);
			paintCharacters(g);

			// 透明蒙版
			if (transparenceMask != 0) {
				GraphicsUtil.drawTransRect(g, transparenceMask, clipX, clipY,
						clipW, clipH);
			}
		}
		// Undoes the translation made above.
		g.translate(clipX - offsetX, clipY - offsetY);
		g.setClip(bufferClipX, bufferClipY, bufferClipW, bufferClipH);
	}

	/** 绘制与指定区域相交的静态建筑 */
	private void paintElements(Graphics g, int x, int y, int width, int height) {
		// Elements are drawn in list order, and only those whose bounds intersect the given
		// rectangle.
		if (staticBuilds == null) {
			return;
		}
		int[] elementBounds;
		DElement element;
		int length = staticBuilds.size();
		for (int i = 0; i < length; i++) {
			element = (DElement) staticBuilds.elementAt(i);
			elementBounds = element.getBounds();
			if (MathUtil.rectCollided(elementBounds, new int[] { x, y, width,
					height })) {
				element.paint(g);
			}
		}
		elementBounds = null;
		element = null;
	}

	/**
	 * 绘制完建筑后再绘制与此建筑相交且位于其下方的静态建筑
	 */
	protected void paintDirtyBuilding(Graphics g, DElement build) {
		if (buildingGrid == null) {
			return;
		}
		// Collects, once each, the static buildings on the tiles of build's footprint whose y is
		// greater than build's, and records their overlap with build as a paint clip.
		Vector staticBuilding = new Vector();
		int[] allClips = build.getBounds();
		int[] buildingTile = build.getTileBoundsWithPosition();
		for (int rr = buildingTile[1]; rr < buildingTile[1] + buildingTile[3]; rr++) {
			for (int cc = buildingTile[0]; cc < buildingTile[0]
					+ buildingTile[2]; cc++) {
				DElement building = buildingGrid[rr][cc];
				if (building == null || building.y <= build.y
						|| staticBuilding.contains(building)) {
					continue;
				}
				int[] clips = building.getBounds();
				int[] intersection = MathUtil.intersectionRect(clips, allClips);
				building.addPaintClip(intersection);
				staticBuilding.addElement(building);
				// When transparency is enabled, the same overlap is also recorded as a clip on
				// build itself.
				if (GraphicsUtil.transparenceEnable) {
					build.addPaintClip(intersection);
				}
			}
		}

		// 按staticBuilds顺序绘制
		Vector ordered = new Vector(staticBuilding.size());
		int length = staticBuilds.size();
		DElement building;
		for (int i = 0; i < length; i++) {
			building = (DElement) staticBuilds.elementAt(i);
			if (staticBuilding.contains(staticBuilds.elementAt(i))) {
				ordered.addElement(building);
			}
			// This early exit only fires when every static building has been collected.
			if (ordered.size() == length) {
				break;
			}
		}
		for (int i = 0; i < ordered.size(); i++) {
			building = (DElement) ordered.elementAt(i);
			// Each building repaints only its recorded clips, and the clips are cleared afterwards
			// so they are not reused.
			building.paintClips(g);
			building.clearPaintClip();
		}
	}

	/**
	 * 绘制角色
	 */
	private void paintCharacters(Graphics g) {
		if (characters == null || !charactersVisible) {
			return;
		}
		// Rebuilt on every paint; getScreenCharacter relies on this list.
		visibleCharacters = new Vector();
		Vector flyCharacters = new Vector();
		int length = characters.size();
		for (int i = 0; i < length; i++) {
			DCharacter character = (DCharacter) characters.elementAt(i);
			// Visibility tests only the anchor point (x, y) against the viewport; characters
			// outside it have their transparency model cleaned.
			if (MathUtil.pointInRect(character.x, character.y, screenX,
					screenY, screenWidth, screenHeight)) {
				if (character.isFly()) {
					flyCharacters.addElement(character);
				} else {
					visibleCharacters.addElement(character);
				}
			} else {
				character.cleanTransparenceModel();
			}
		}
		length = dynamicBuilds.size();
		for (int i = 0; i < length; i++) {
			DElement build = (DElement) dynamicBuilds.elementAt(i);
			if (MathUtil.pointInRect(build.x, build.y, screenX, screenY,
					screenWidth, screenHeight)) {
				visibleCharacters.addElement(build);
			}
		}
		// Ground characters and dynamic buildings are painted together in ascending y, so lower
		// objects overlap higher ones; fliers are painted last, in the same order.
		sortByY(visibleCharacters);
		length = visibleCharacters.size();
		for (int i = 0; i < length; i++) {
			DElement character = (DElement) visibleCharacters.elementAt(i);
			character.paint(g);
		}
		// 飞行物品绘制在最上
		sortByY(flyCharacters);
		length = flyCharacters.size();
		for (int i = 0; i < length; i++) {
			DElement character = (DElement) flyCharacters.elementAt(i);
			character.paint(g);
		}
	}

	/**
	 * 更新角色、动态建筑及主角
	 */
	public boolean run(int ticks) {
		// Returns true until the first paint has started the board, and false after that.
		if (!started) {
			return true;
		}
		// One exception is logged and ends the updates for this tick, so the entities after it are
		// not updated.
		try {
			if (charactersVisible) {
				for (int i = 0, size = characters.size(); i < size; i++) {
					DCharacter character = (DCharacter) characters.elementAt(i);
					character.run();
				}
			}
			for (int i = 0, size = dynamicBuilds.size(); i < size; i++) {
				DElement build = (DElement) dynamicBuilds.elementAt(i);
				build.run();
			}
			processPlayer();
		} catch (Exception e) {
			Log.warn("DBoard.run", e);
		}
		return false;
	}

	/**
	 * 处理主角
	 */
	public void processPlayer() {
		if (player == null) {
			return;
		}
		int direction = 0;
		int oldScreenX = screenX;
		int oldScreenY = screenY;
		if (!setScreenCenterPosition(player.x, player.y)) {
			return;
		}
		// Direction codes: the view moving left gives 4, right gives 8, up gives 1, down gives 2.
		// Horizontal movement takes precedence when both axes change, and 0 is used when the
		// clamped origin did not move.
		if (screenX != oldScreenX) {
			direction = screenX < oldScreenX ? 4 : 8;
		} else if (screenY != oldScreenY) {
			direction = screenY < oldScreenY ? 1 : 2;
		}
		map.scrollAlittle((byte) direction);
	}

	/**
	 * 整理方块按Y坐标排序
	 */
	private static void sortByY(Vector v) {
		// Bubble sort with an early exit when a pass makes no swap. The strict comparison keeps
		// equal y values in their original order, e.g. y values [30, 10, 20] become [10, 20, 30].
		int length = v.size() - 1;
		boolean swaped;
		DElement d1, d2;
		for (int end = 0; end < length; end++) {
			swaped = false;
			for (int index = 0; index < length - end; index++) {
				d1 = (DElement) v.elementAt(index);
				d2 = (DElement) v.elementAt(index + 1);
				if (d2.y < d1.y) {
					swaped = true;
					// Removes d1 and then d2 at the same index, and reinserts them so that d2
					// comes first.
					v.removeElementAt(index);
					v.removeElementAt(index);
					v.insertElementAt(d1, index);
					v.insertElementAt(d2, index);
				}
			}
			if (!swaped) {
				return;
			}
		}
	}

	public void onRemove(int ticks) {
	}

	public String getTaskName() {
		return new StringBuffer("DBoradTask ").append(name).toString();
	}

	public Object callback(int type, Object target, Object param) {
		switch (type) {
		case Log.CALLBACK_COMMANDACTION: {
			// Toggles the static DMap.collisionEnable flag when the command's text matches this
			// label.
			if ("碰撞".equals(target.toString())) {
				DMap.collisionEnable = !DMap.collisionEnable;
				return BooleanUtil.TRUE_VALUE;
			}
			return BooleanUtil.FALSE_VALUE;
		}
		case Astar.CALLBACK_CANMOVE: {
			// target is {col, row}. Only the NPC layer is filtered, so data objects do not block
			// pathfinding.
			if (canTileMove(((int[]) target)[0], ((int[]) target)[1],
					FILTER_NPCS)) {
				return BooleanUtil.TRUE_VALUE;
			}
			return BooleanUtil.FALSE_VALUE;
		}
		case LISTENER_INITOVER: {
			// Each finished image lowers the shared count; at zero, the thread waiting in inflate
			// is woken.
			loadingImageCount--;
			if (loadingImageCount <= 0) {
				synchronized (this) {
					notify();
				}
			}
			break;
		}
		}
		return null;
	}

	public void setCarmackBufferEnable(boolean enable) {
		carmackEnabled = enable;
		if (enable) {
			// Needs setScreenSize to have been called first, because the buffer is sized to the
			// smaller of the board and the screen.
			if (!map.scrollLayerEnable()) {
				final DBoard board = this;
				final int bufferWidth = getWidth() < board.screenWidth ? board
						.getWidth() : board.screenWidth;
				final int bufferHeight = board.getHeight() < board.screenHeight ? board
						.getHeight()
						: board.screenHeight;
				try {
					board.carmackBuffer = new CarmackBuffer(board, board.getWidth(),
							board.getHeight(), bufferWidth, bufferHeight,
							board.tileWidth, board.tileHeight);
				} catch (Throwable e) {
					// No buffer of the needed size: paint draws the map directly.
					board.carmackBuffer = null;
				}
			} else {
				// When the map has a scroll layer, the map creates its own scrolling and no
				// CarmackBuffer is built.
				map.createCarmackScroll();
			}
		} else {
			carmackBuffer = null;
		}
	}

	public boolean carmackBufferEnable() {
		return carmackEnabled;
	}

	public void paint(int kind, Graphics g, int x, int y) {
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();

		g.translate(x, y);
		// Draws the map through its Carmack path plus the static elements for the current clip,
		// translated into board space by x and y; kind is ignored.
		map.paintByCarmack(g, clipX - x, clipY - y,
				clipW, clipH);
		paintElements(g, clipX - x, clipY - y, clipW, clipH);

		g.translate(-x, -y);
	}

	/** 按键事件 */
	public boolean onKeyEvent(int key, byte state, int elapsedTime) {
		// Input is never consumed by the board.
		return false;
	}

	public boolean onPointerEvent(int type, byte state, int x, int y) {
		return false;
	}

	public void free() {
		// Clearing started makes run return true again, and the map and the buffer are freed
		// before being dropped.
		started = false;
		staticBuilds = null;
		dynamicBuilds = null;
		buildingGrid = null;
		characters = null;
		visibleCharacters = null;
		dataGrid = null;
		characterGrid = null;
		player = null;
		if (carmackBuffer != null) {
			carmackBuffer.free();
		}
		carmackBuffer = null;
		astar = null;
		if (map != null) {
			map.free();
		}
		map = null;
	}

	/** 清理地图图片资源 */
	public void freeMapImages() {
		// Removes each map image from the resource cache by id; after free the map is null, so
		// this must be called before free to have any effect.
		if (map != null) {
			for (int i = map.images.length; --i >= 0;) {
				M.instance.removeResource(map.images[i].id);
			}
		}
	}
}
