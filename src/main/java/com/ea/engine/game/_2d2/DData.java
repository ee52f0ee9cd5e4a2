/*
 * Places a map object by tile or by pixel and gives it a type and an optional script. Triggering
 * runs the script, and the script's actions go to the board player's listener. While
 * getGotoMapName queries a map link, the first action argument is kept as the map name instead.
 * Tile positions map to the tile's centre pixel, and pixel positions map to the tile that contains
 * them.
 */
package com.ea.engine.game._2d2;

import com.ea.engine.script.Script;
import com.ea.engine.script.ScriptActionHandler;
import com.ea.util.MessageCallback;

import java.io.DataInputStream;

/**
 * DData: 装饰数据 ,如宝箱等
 * 
 */
public class DData implements ScriptActionHandler {

	/* 缺省 */
	public static final int TYPE_DEFAULT = 0;

	/* 连接另一张地图 */
	public static final int TYPE_GOMAP = 1;

	public int x;
	public int y;

	public int col, row;

	protected String name;

	protected int type;

	private Script script;

	protected DBoard board;

	/* 可以穿越通过 */
	private boolean throughAble;

	/**
	 * True only while getGotoMapName runs the script, which makes onScriptAction capture instead
	 * of forward.
	 */
	private boolean queryingGotoMap;

	private String gotoMapName;

	public DData(DBoard board) {
		this.x = -1;
		this.y = -1;
		this.throughAble = false;
		this.col = -1;
		this.row = -1;
		this.board = board;
	}

	/**
	 * Reads the type byte and the script text; an empty text leaves the object without a script.
	 */
	public void init(DataInputStream dis) throws Exception {
		type = dis.readByte();

		String scriptEvent = dis.readUTF();
		if (!"".equals(scriptEvent)) {
			script = new Script("DData", scriptEvent, this);
		}
	}

	/**
	 * Column and row are read as unsigned bytes, 0 to 255.
	 */
	public void initialize(DataInputStream dis) throws Exception {
		col = dis.readUnsignedByte();
		row = dis.readUnsignedByte();
		setTilePosition(col, row);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void executeScript() {
		if (script != null) {
			script.setActionHandler(this);
			script.execute(true);
		}
	}

	/**
	 * With tileWidth 16, column 2 gives x = 2*16+8 = 40; without a board only col and row change.
	 */
	public void setCurTilePosition(int col, int row) {
		this.col = col;
		this.row = row;
		if (board != null) {
			this.x = col * board.tileWidth + board.tileHalfWidth;
			this.y = row * board.tileHeight + board.tileHalfHeight;
		}
	}

	/**
	 * Returns true when the tile changes: x 40 with tileWidth 16 lands in column 2. Without a
	 * board, col and row are left as they were.
	 */
	public boolean setCurPosition(int x, int y) {
		boolean changed = false;
		if (board != null) {
			int nc = x / board.tileWidth;
			int nr = y / board.tileHeight;
			if (col != nc || row != nr) {
				changed = true;
			}
			col = nc;
			row = nr;
		}

		this.x = x;
		this.y = y;
		return changed;
	}

	public void setTilePosition(int col, int row) {
		this.setCurTilePosition(col, row);
	}

	public void setPosition(int x, int y) {
		this.setCurPosition(x, y);
	}

	public void setThroughAble(boolean able) {
		this.throughAble = able;
	}

	public boolean isThroughAble() {
		return this.throughAble;
	}

	/**
	 * Runs the script once in query mode and caches the name, storing "" when nothing was captured
	 * so the script isn't run again.
	 */
	public String getGotoMapName() {
		if (type == TYPE_GOMAP && gotoMapName == null) {
			queryingGotoMap = true;
			executeScript();
			queryingGotoMap = false;
			if (gotoMapName == null) {
				gotoMapName = "";
			}
		}
		return gotoMapName;
	}

	/**
	 * Prefers a stored pixel position over a tile position and recomputes the other from the new
	 * board's tile size.
	 */
	protected void onAdded(DBoard board) {
		this.board = board;
		if (this.x != -1 && this.y != -1) {
			this.setPosition(this.x, this.y);
		} else if (this.col != -1 && this.row != -1) {
			setTilePosition(this.col, this.row);
		}
	}

	protected void onRemoved() {
		this.board = null;
		this.row = this.col = this.y = this.x = -1;
	}

	/**
	 * The copy shares the same script instance; position, board and flags are not copied.
	 */
	public DData clone(DData d) {
		if (d == null) {
			d = new DData(board);
		}

		d.name = this.name;
		d.type = this.type;
		d.script = this.script;
		return d;
	}

	public Object onScriptAction(Script script, Object action, Object[] args) {
		if (!queryingGotoMap) {
			MessageCallback l = board.getPlayer().getCharacterListener();
			if (l != null) {
				l.onMessage(action, args);
			}
			return null;
		}
		switch (type) {
		case TYPE_GOMAP:
			gotoMapName = (String) args[0];
			break;
		default:
			break;
		}
		return null;
	}

}
