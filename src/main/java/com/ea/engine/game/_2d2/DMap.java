/*
 * A tile map for a board, loaded as tagged layer blocks: a wrapping scroll background, a per-tile
 * surface layer beneath sprites, freely placed surface images above sprites, and a per-tile
 * collision grid. init dispatches on each tag. readClips builds tile clip tables from imagesData
 * column counts, so imagesData must be filled before a scroll or bottom layer is read. paint draws
 * the scroll, bottom, top and debug collision layers in that order. The two tile passes cache the
 * tile range from the board, keyed on camera and screen size.
 */
package com.ea.engine.game._2d2;

import com.ea.engine.core.InteractionListener;
import com.ea.engine.model.AModel;
import com.ea.util.MathUtil;
import com.ea.util.graphics.GraphicsUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class DMap implements InteractionListener {

	/**
	 * Block identifiers, compared with the int that begins each block in init.
	 */
	public static final int TAG_SCROLLLAYER = 1396920140;
	public static final int TAG_SURFACEBOTTOMLAYER = 1397113428;
	public static final int TAG_SURFACETOPLAYER = 1397118032;
	public static final int TAG_COLLISION = 1129270355;
	/**
	 * Indexed [subY][subX]: top-left 1, top-right 2, bottom-left 8, bottom-right 4. paintCollision
	 * outlines the same quarters.
	 */
	private static final byte[][] subTileMask = { { (byte) 0x01, (byte) 0x02 },
			{ (byte) 0x08, (byte) 0x04 }, };

	private boolean scrollInitialized;
	protected AModel[] images;
	protected byte[][] imagesData;
	/**
	 * Row 0 stays empty because readClips fills from index 1, so a map value of 0 means no tile.
	 */
	private short[][] scrollTiles;
	private short[][] scrollMap;
	private byte scrollMode;
	private byte scrollSpeed;
	/**
	 * Pixel offset of the scroll layer, wrapped by setScrollPosition to the layer's pixel size.
	 */
	private int scrollX;
	private int scrollY;
	private short[][] surfaceBottomClips, surfaceTopClips;// short[][6]
	/**
	 * The bottom map holds one clip index per board tile. Each top map row is {clip index, x, y}
	 * in map pixels.
	 */
	private short[][] surfaceBottomMap, surfaceTopMap;
	/**
	 * The low four bits of each cell block quarter tiles. paintScrollTiles draws scroll tiles only
	 * over cells where a bit of 0x30 is set.
	 */
	private byte[][] collisionMap;
	private final DBoard board;
	/**
	 * The last camera position, screen size and tile bounds, reused while all four values stay the
	 * same.
	 */
	private int lastScrollX, lastScrollY, lastWidth, lastHeight;
	private int[] lastBounds;

	private int lastBottomX, lastBottomY, lastBottomWidth, lastBottomHeight;
	private int[] lastBottomBounds;
	/**
	 * A global switch for the debug outline drawn by paintCollision.
	 */
	public static boolean collisionEnable=false;

	public DMap(DBoard board) {
		this.board = board;
	}

	public void init(DataInputStream dis) throws Exception {
		int mapCount = dis.readShort();
		for (int i = 0; i < mapCount; i++) {
			int tag = dis.readInt();
			switch (tag) {
			case TAG_SCROLLLAYER:
				scrollMode=dis.readByte();
				scrollSpeed=dis.readByte();			
				// The scroll layer's own size, up to 255 tiles each way, independent of the board
				// grid and stored as [row][col].
				int scrollCol=dis.readUnsignedByte();
				int scrollRow=dis.readUnsignedByte();
				scrollTiles=readClips(dis,TAG_SCROLLLAYER);
				scrollMap=new short[scrollRow][scrollCol];
				for (int u = 0; u < scrollMap.length; u++) {
					for (int v = 0; v < scrollMap[0].length; v++) {
						scrollMap[u][v]=(short)dis.readUnsignedByte();//scrollTiles
					}
				}
				break;

			case TAG_SURFACEBOTTOMLAYER:
				surfaceBottomClips=readClips(dis,TAG_SURFACEBOTTOMLAYER);
				// One signed short per board tile, read row by row.
				surfaceBottomMap=new short[board.row][board.col];
				for (int u = 0; u < surfaceBottomMap.length; u++) {
					for (int v = 0; v < surfaceBottomMap[0].length; v++) {
						surfaceBottomMap[u][v]=dis.readShort();//surfaceBottomClips
					}
				}
				break;
			case TAG_SURFACETOPLAYER:
				// One extra slot so index 0 stays empty, as in readClips.
				short surfaceTopLayerCount = (short)(dis.readUnsignedByte()+1);
				surfaceTopClips = new short[surfaceTopLayerCount][6];
				for (int k = 1; k < surfaceTopLayerCount; k++) {
					byte flag=dis.readByte();
					surfaceTopClips[k][0]=(short)dis.readUnsignedByte();//imageData
					// Only flag 1 carries a source rectangle. Otherwise width and height stay 0,
					// and paintSurfaceTopLayer later fills them from the full image size.
					if(flag==1){
						surfaceTopClips[k][1] = dis.readShort();
						surfaceTopClips[k][2] = dis.readShort();
						surfaceTopClips[k][3] = dis.readShort();
						surfaceTopClips[k][4] = dis.readShort();
					}
					surfaceTopClips[k][5] = (short)dis.readByte();
				}
				int surfaceTopLength=dis.readUnsignedByte();
				surfaceTopMap = new short[surfaceTopLength][3];
				for (int w = 0; w < surfaceTopMap.length; w++) {
					surfaceTopMap[w][0] = (short)dis.readUnsignedByte();//surfaceTopClips
					surfaceTopMap[w][1] = dis.readShort();//x
					surfaceTopMap[w][2] = dis.readShort();//y
				}
				break;
			case TAG_COLLISION:
				// One byte per board tile, read row by row.
				collisionMap = new byte[board.row][board.col];
				for (int u = 0; u < collisionMap.length; u++) {
					for (int v = 0; v < collisionMap[u].length; v++) {
						collisionMap[u][v] = dis.readByte();
					}
				}
				break;
			}
		}
	}

	//是否滚动地砖还是其他
	private short[][] readClips(DataInputStream dis, int layer) throws Exception {
		// The scroll layer's count is an unsigned byte; other layers use a short. Example source
		// cell: 8 columns, tile index 19 and 16x16 tiles give x = 19 % 8 * 16 = 48 and y = 19 / 8
		// * 16 = 32.
		short count = (short) (layer==TAG_SCROLLLAYER?dis.readUnsignedByte():dis.readShort());
		short[][] clips = new short[count + 1][6];
		for (int index = 1; index < clips.length; index++) {
			clips[index][0] = (short) dis.readUnsignedByte();//imageData
			byte columns = imagesData[clips[index][0]][0];//列数
			short clipIndex = (short) dis.readUnsignedByte();//tiles
			clips[index][1] = (short) (clipIndex % columns * board.tileWidth);//x
			clips[index][2] = (short) (clipIndex / columns * board.tileHeight);//y
			clips[index][3] = board.tileWidth;//width
			clips[index][4] = board.tileHeight;//height
			clips[index][5] = dis.readByte();//transform
		}
		return clips;
	}

	public void setImages(AModel[] images) {
		this.images = images;
	}

	/**
	 * Works in pixels. The outer one-tile border is always blocked. Then the point's quarter of
	 * its tile is tested. Example with 16/8 tiles: (37, 20) gives tile (2, 1) and quarter (0, 0),
	 * so mask 0x01.
	 */
	public boolean canMove(int x, int y) {
		if (x < board.tileWidth || x >= board.getWidth() - board.tileWidth
				|| y < board.tileHeight
				|| y >= board.getHeight() - board.tileHeight) {
			return false;
		}
		if (collisionMap != null) {
			int tileX = x / board.tileWidth;
			int tileY = y / board.tileHeight;
			int subX = x % board.tileWidth;
			int subY = y % board.tileHeight;
			subX /= board.tileHalfWidth;
			subY /= board.tileHalfHeight;
			if ((collisionMap[tileY][tileX] & subTileMask[subY][subX]) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Works in tile coordinates; any of the four quarter bits blocks the whole tile.
	 */
	public boolean canTileMove(int x, int y) {
		if (!canBoundsMove(x, y)) {
			return false;
		}
		if (collisionMap != null && (collisionMap[y][x] & 0x0F) != 0) {
			return false;
		}
		return true;
	}

	/**
	 * The outermost ring of tiles never passes.
	 */
	public boolean canBoundsMove(int x, int y) {
		if (x <= 0 || x >= board.col - 1 || y <= 0 || y >= board.row - 1)
			return false;
		return true;
	}

	protected boolean scrollLayerEnable() {
		if (scrollMap != null)
			return true;
		return false;
	}

	/**
	 * Only the four single directions scroll; diagonal or other values return. Each call moves by
	 * scrollSpeed pixels.
	 */
	protected void scrollAlittle(byte direction) {
		if (scrollTiles == null||scrollSpeed==0) {
			return;
		}
		if (!scrollInitialized) {
			initScrollPosition();
			scrollInitialized = true;
		}
		int speedX = 0, speedY = 0;
		switch (direction) {
		case DElement.DIRE_UP:
			speedY = -1;
			break;
		case DElement.DIRE_DOWN:
			speedY = 1;
			break;
		case DElement.DIRE_LEFT:
			speedX = -1;
			break;
		case DElement.DIRE_RIGHT:
			speedX = 1;
			break;
		default:
			return;
		}
		setScrollPosition(scrollX + (speedX * scrollSpeed), scrollY
				+ (speedY * scrollSpeed));
	}

	/**
	 * Java's % keeps the sign. With a 10-tile, 16-pixel layer, -170 becomes -10, and
	 * paintScrollTiles turns negative indices back into range.
	 */
	protected void setScrollPosition(int x, int y) {
		scrollX = x;
		scrollY = y;
		scrollX %= (scrollMap[0].length * board.tileWidth);// 取实际可滚动尺寸
		scrollY %= (scrollMap.length * board.tileHeight);
	}

	/**
	 * The start offset is the board screen position scaled by scrollSpeed over the player's
	 * moveSpeedX, which is used for both axes.
	 */
	protected void initScrollPosition() {
		setScrollPosition(board.screenX * scrollSpeed
				/ board.getPlayer().moveSpeedX, board.screenY * scrollSpeed
				/ board.getPlayer().moveSpeedX);
	}

	protected void createCarmackScroll() {
	}

	/**
	 * 绘制该地图的所有层
	 * @param g 画布
	 */
	public void paint(Graphics g, int camX, int camY, int screenX,
			int screenY) {
		// The order sets the depth: the scroll layer is at the bottom and the collision outline is
		// drawn last, on top.
		paintScrollLayer(g, camX, camY, screenX, screenY);
		paintSurfaceBottomLayer(g, camX, camY, screenX, screenY);
		paintSurfaceTopLayer(g, camX, camY, screenX, screenY);
		paintCollision(g, camX, camY, screenX, screenY);
	}

	/**
	 * Draws only the two surface layers and leaves out the scroll and collision layers.
	 */
	protected void paintByCarmack(Graphics g, int camX, int camY,
			int screenX, int screenY) {
		paintSurfaceBottomLayer(g, camX, camY, screenX, screenY);
		paintSurfaceTopLayer(g, camX, camY, screenX, screenY);
	}

	/**
	 * 绘制地图的滚动层，即最底层
	 * 进行一次map的动画处理
	 * @param g 画布
	 */
	public void paintScrollLayer(Graphics g, int camX, int camY, int screenX,
			int screenY) {
		if (scrollMap==null) {
			return;
		}
		// A nonzero mode is a direction that advances the scroll once per paint call, so the speed
		// counts pixels per frame.
		if(scrollMode!=0){
			scrollAlittle(scrollMode);//动画
		}
		paintScrollTiles(g, camX, camY, screenX, screenY);
	}

	/** 绘制地图的基本块,比如地砖等
	 * @param g 画布
	 * @param camX x坐标
	 * @param camY y坐标
	 * @param screenX 屏幕x
	 * @param screenY 屏幕y
	 */
	private void paintScrollTiles(Graphics g, int camX, int camY, int screenX,
			int screenY) {
		int[] bounds;
		if (camX == lastScrollX && camY == lastScrollY && screenX == lastWidth
				&& screenY == lastHeight) {
			bounds = lastBounds;
		} else {
			bounds = board.getTileBoundsWithPosition(camX, camY, screenX,
					screenY);
			lastBounds = bounds;
			lastScrollX = camX;
			lastScrollY = camY;
			lastWidth = screenX;
			lastHeight = screenY;
		}
		// The loop covers one extra tile on each side, so tiles only partly on screen at the edges
		// are drawn.
		for (int y = bounds[1] - 1, y2 = bounds[3] + bounds[1] + 1; y < y2; y++) {
			// A horizontally scrolling layer does not repeat vertically: rows past its height end
			// the pass. Vertical scrolling ends each row at the layer width in the same way.
			if (scrollMode == DElement.DIRE_LEFT
					|| scrollMode == DElement.DIRE_RIGHT) {
				if (y >= scrollMap.length) {
					return;
				}
			}
			// Clamped to the board grid, because collisionMap is sized to the board and not to the
			// scroll layer.
			int indexY = y < 0 ? 0 : y >= board.row ? board.row - 1 : y;
			int pointY = scrollY % board.tileHeight + (y * board.tileHeight);
			// Example with 16-pixel tiles and 4 layer rows: scrollY = 40 gives -40 / 16 = -2, so y
			// = 1 yields -1 % 4 = -1, which the next step turns into 3.
			int scrollIndexY = (y + (-scrollY / board.tileHeight))
					% scrollMap.length;
			if (scrollIndexY < 0) {
				scrollIndexY = scrollMap.length + scrollIndexY;
			}
			for (int x = bounds[0] - 1, x2 = bounds[2] + bounds[0] + 1; x < x2; x++) {
				if (scrollMode == DElement.DIRE_UP
						|| scrollMode == DElement.DIRE_DOWN) {
					if (x >= scrollMap[0].length) {
						break;
					}
				}
				int indexX = x < 0 ? 0 : x >= board.col ? board.col - 1 : x;
				// Requires a collision layer; only cells with a 0x30 bit get a scroll tile.
				if ((collisionMap[indexY][indexX] & 0x30) == 0) {
					continue;
				}
				int pointX = scrollX % board.tileWidth + (x * board.tileWidth);
				int scrollIndexX = (x + (-scrollX / board.tileWidth))
						% scrollMap[0].length;
				if (scrollIndexX < 0) {
					scrollIndexX = scrollMap[0].length + scrollIndexX;
				}
				if (scrollMap[scrollIndexY][scrollIndexX] != 0) {
					short[] imageClip = scrollTiles[scrollMap[scrollIndexY][scrollIndexX]];
					GraphicsUtil.drawRegion(g, this.images[imageClip[0]]
							.getImage(), imageClip[1], imageClip[2],
							imageClip[3], imageClip[4], imageClip[5], pointX,
							pointY, 0);
				}
			}
		}
	}

	/**
	 * 绘制地图在精灵之下的表层
	 * @param g 画布
	 */
	public void paintSurfaceBottomLayer(Graphics g, int camX, int camY,
			int screenX, int screenY) {
		if (surfaceBottomMap == null) {
			return;
		}
		// No fill happens when a scroll layer exists or when the colour is 0xFFFFFFFF.
		if (scrollMap==null && board.backgroundColor != 0xFFFFFFFF) {
			g.setColor(board.backgroundColor);
			g.fillRect(camX, camY, screenX, screenY);
		}
		int[] bounds;
		if (camX == lastBottomX && camY == lastBottomY
				&& screenX == lastBottomWidth && screenY == lastBottomHeight) {
			bounds = lastBottomBounds;
		} else {
			bounds = board.getTileBoundsWithPosition(camX, camY, screenX,
					screenY);
			lastBottomBounds = bounds;
			lastBottomX = camX;
			lastBottomY = camY;
			lastBottomWidth = screenX;
			lastBottomHeight = screenY;
		}
		// Unlike the scroll pass there is no margin or clamping, so the board's bounds must lie
		// inside the tile grid.
		for (int y = bounds[1], y2 = bounds[3] + y; y < y2; y++) {
			for (int x = bounds[0], x2 = bounds[2] + x; x < x2; x++) {
				if (surfaceBottomMap[y][x] != 0) {
					short[] imageClip = surfaceBottomClips[surfaceBottomMap[y][x]];
					GraphicsUtil.drawRegion(g, this.images[imageClip[0]]
							.getImage(), imageClip[1], imageClip[2],
							imageClip[3], imageClip[4], imageClip[5], x
									* board.tileWidth, y * board.tileHeight,
									0);
				}
			}
		}
	}

	/**
	 * 绘制地图在精灵之上的层次
	 * @param g 画布
	 */
	public void paintSurfaceTopLayer(Graphics g, int camX, int camY,
			int screenX, int screenY) {
		if (surfaceTopMap == null) {
			return;
		}
		for (int i = 0, length = surfaceTopMap.length; i < length; i++) {
			short[] imageClip = surfaceTopClips[surfaceTopMap[i][0]];
			if (this.images[imageClip[0]].getImage() == null) {
				continue;
			}
			// Fills the size into the shared clip row, so later frames and other placements of
			// this clip reuse it.
			if (imageClip[3] == 0 || imageClip[4] == 0) {
				imageClip[3] = (short)this.images[imageClip[0]].getImage().getWidth();
				imageClip[4] = (short)this.images[imageClip[0]].getImage().getHeight();
			}
			// Skips images whose rectangle misses the camera rectangle.
			if (!MathUtil.rectCollided(surfaceTopMap[i][1],
					surfaceTopMap[i][2], imageClip[3],
					imageClip[4], camX, camY, screenX, screenY)) {
				continue;
			}
			GraphicsUtil.drawRegion(g, this.images[imageClip[0]].getImage(),
					imageClip[1], imageClip[2], imageClip[3], imageClip[4],
					imageClip[5], surfaceTopMap[i][1], surfaceTopMap[i][2],
					0);
		}
	}

	/**
	 * 绘制碰撞层
	 * @param g
	 */
	public void paintCollision(Graphics g, int camX, int camY, int screenX,
			int screenY) {
		if(!collisionEnable||collisionMap==null){
			return;
		}
		for (int y = 0; y < collisionMap.length; y++) {
			for (int x = 0; x < collisionMap[y].length; x++) {
				// Outlines blocked quarters in blue, one half-tile rectangle per set bit.
				g.setColor(0xFF);
				if ((collisionMap[y][x] & 0x01) == 0x01) {
					int px = x * board.tileWidth;
					int py = y * board.tileHeight;
					g.drawRect(px, py, board.tileHalfWidth,
							board.tileHalfHeight);
				}
				if ((collisionMap[y][x] & 0x02) == 0x02) {
					int px = x * board.tileWidth + board.tileHalfWidth;
					int py = y * board.tileHeight;
					g.drawRect(px, py, board.tileHalfWidth,
							board.tileHalfHeight);
				}
				if ((collisionMap[y][x] & 0x04) == 0x04) {
					int px = x * board.tileWidth + board.tileHalfWidth;
					int py = y * board.tileHeight + board.tileHalfHeight;
					g.drawRect(px, py, board.tileHalfWidth,
							board.tileHalfHeight);
				}
				if ((collisionMap[y][x] & 0x08) == 0x08) {
					int px = x * board.tileWidth;
					int py = y * board.tileHeight + board.tileHalfHeight;
					g.drawRect(px, py, board.tileHalfWidth,
							board.tileHalfHeight);
				}
			}
		}
	}

	/**
	 * Draws only scroll tiles, treating the current clip origin minus (x, y) as the camera and the
	 * clip size as the screen.
	 */
	public void paint(int layer, Graphics g, int x, int y) {
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		g.translate(x, y);
		paintScrollTiles(g, clipX - x, clipY - y, clipW, clipH);
		g.translate(-x, -y);
	}

	/**
	 * The map never consumes input; both handlers return false.
	 */
	public boolean onKeyEvent(int key, byte state, int index) {
		return false;
	}

	public boolean onPointerEvent(int id, byte action, int x, int y) {
		return false;
	}

	/**
	 * Drops every layer and image reference; the null-guarded layer painters then draw nothing.
	 */
	public void free() {
		scrollTiles = null;
		scrollMap = null;
		surfaceBottomClips = null;
		surfaceBottomMap = null;
		surfaceTopClips = null;
		surfaceTopMap = null;
		collisionMap = null;
		images = null;
		imagesData = null;
	}
}
