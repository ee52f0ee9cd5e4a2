/*
 * Runs one map scene of the game client. The stream constructor reads a map record, loads the
 * cached board when its stored version matches, and schedules worker tasks for chat animation,
 * position sync with the server and, off Android, minimap loading. One instance listens to several
 * widgets, told apart by an inner id: the field view, the world map, the loading screen and the
 * minimap window. Key and pointer input becomes player movement, world-map selection or UI
 * actions, and the matching paint branch draws the board, HUD, joystick and minimaps. Player, NPC
 * and own-party caches are keyed by id; the party cache is static and outlives scenes, while
 * free() releases everything else.
 */
package com.ea.product.world;

import com.ea.engine.core.EaConstants;
import com.ea.engine.core.InteractionListener;
import com.ea.engine.game._2d2.DBoard;
import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.game._2d2.DElement;
import com.ea.engine.model.AModel;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.M;
import com.ea.engine.model.PatternModel;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.Window;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.frame.CreatureFrame;
import com.ea.product.frame.FrameConstants;
import com.ea.product.frame.ProtocolConstants;
import com.ea.product.frame.RiskFrame;
import com.ea.product.module.Chat;
import com.ea.product.module.Module;
import com.ea.util.Log;
import com.ea.util.MathFP;
import com.ea.util.MathUtil;
import com.ea.util.Method;
import com.ea.util.graphics.GraphicsUtil;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as worker task (run, onRemove, getTaskName) and as interaction listener (onKeyEvent,
 * onPointerEvent, paint); the implemented constant interfaces only supply shared constants.
 */
public class RiskScene implements InteractionListener, WorkerTask, Constants,
		ProtocolConstants, FrameConstants {
	/**
	 * Copies the reference held by MainMIDlet when this class initialises; getPlayerOnMap sends
	 * through this copy, while run() reads MainMIDlet.logicHandle afresh.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	/**
	 * Task ids handed to Worker.pushTask in the constructor and switched on in run(taskInnerId).
	 */
	public static final int TIME_TASK_CHAT = 0x101;
	public static final int TASK_COORDINATE = 0x102;
	public static final int TASK_GETMINIMAP = 0x103;

	/**
	 * Inner ids passed to setInteractionListener; the same value comes back as innerId in
	 * onKeyEvent, onPointerEvent and paint. INTERACTION_LOAD has no branch in those methods.
	 */
	public static final int INTERACTION_RISK = 1;
	public static final int INTERACTION_WORLD = 2;
	public static final int INTERACTION_LOAD = 3;
	public static final int INTERACTION_MINIMAP = 4;

	/**
	 * Single-bit flags OR-ed into type; each isXxx test checks one bit, so a type of 0x0C makes
	 * isStall and isHunting true and isMining false.
	 */
	public static final byte MAP_TYPE_MINING = 0x01;
	public static final byte MAP_TYPE_LOGGING = 0x02;
	public static final byte MAP_TYPE_HUNTING = 0x04;
	public static final byte MAP_TYPE_STALL = 0x08;
	public static final byte MAP_TYPE_BANGZ = 0x10;

	/**
	 * risk is the scene bound to the world-map and minimap widgets; while loadRisk is non-null,
	 * field-scene keys, taps and painting are skipped.
	 */
	public static RiskScene risk;
	public static RiskScene loadRisk;

	// 所在地图ID
	private int id;
	// 所在地图名称
	private String name;
	// 地图类型
	private byte type;
	// 地图
	private DBoard board;
	// 世界地图
	public DBoard wMapBoard;
	// 地图上自己角色
	public static Hashtable selfCache = new Hashtable();
	// 地图上其他人
	private Hashtable playerCache = new Hashtable();
	// 地图的NPC
	private Hashtable npcCache = new Hashtable();
	// 小地图
	private AModel mmapModel;
	/**
	 * Resource base name of the minimap image, with ".cpng" appended when loading; an empty string
	 * means no minimap image is ever requested.
	 */
	private String miniMap;
	// 小地图NPC名称图标
	private Image mmap_wh = null;
	// 小地图任务图标
	private Image mmap_th = null;

	// 摊位
	public static Image mmap_stall = null;
	// 帮派争霸
	public static Image mmap_battle = null;

	public static int RISK_SEEN_WIDTH;
	public static int RISK_SEEN_HEIGHT;
	/**
	 * Online-reward widget is painted only while this is above zero.
	 */
	public static short timeCont = 0;
	/**
	 * Selected build on the world map; set by initWorldMap, arrow keys and taps, drawn with the
	 * hand marker, cleared by freeWorldMap.
	 */
	private DElement currtElement;
	/**
	 * Tile path written by the background A* thread in onPointerMove, drawn as red dots on the
	 * window minimap and dropped once the player stops.
	 */
	protected int[][] smallMapPath;
	/**
	 * True while a touch that began inside the joystick circle is still held; stopPlayer also
	 * clears it.
	 */
	private boolean operatePressed;
	/**
	 * Joystick centre in screen coordinates, recomputed from operateArea on each field pointer
	 * event and reused by paint.
	 */
	private int pressedX;
	private int pressedY;
	/**
	 * Knob offset from the joystick centre, clamped to the board image radius.
	 */
	private int draggedOffX;
	private int draggedOffY;
	/**
	 * Tapped target tile; paint draws the point marker here until the player character stops.
	 */
	private int[] ponintXy;

	/**
	 * Leaves the board null, so run() returns false at once and board-guarded methods do nothing.
	 */
	public RiskScene() {
	}

	/**
	 * The board is loaded from the client cache only when RiskFrame's stored version for this map
	 * name equals the incoming "mapv"; otherwise it stays null until setBoard is called, and run()
	 * does nothing until then. The minimap task is queued only off Android, where the window
	 * minimap instead loads the image in initrightTopMap and resetTopMap.
	 */
	public RiskScene(DataInputStream dis) {

		Module map = Module.createModule(dis, "map");
		this.id = map.getId();
		this.name = map.getName();
		int mapVersion = map.getInt("mapv");
		// A failure reading the cached board is only logged; the scene is still built with a null
		// board.
		try {
			if (RiskFrame.instance.getMapVersion(name) == mapVersion) {
				this.setBoard((DBoard) M.instance.getClientResource(name
						+ ".bord", false));
			}
		} catch (Exception e) {
			Log.error("RiskScene.setBoard", e);
		}
		this.type = map.getByte("mpty");
		this.miniMap = map.getString("mnmp");
		Worker.instance.pushTask(this, TASK_COORDINATE, 6000, 4000);
		Worker.instance.pushTask(this, TIME_TASK_CHAT, 6000, 100);
		if (!MainMIDlet.isAndroid()) {
			Worker.instance.pushTask(this, TASK_GETMINIMAP, 5000);
		}
	}

	/**
	 * A null board is ignored, so a failed load cannot clear an existing board; the background is
	 * set to black before the board is stored.
	 */
	public void setBoard(DBoard board) {
		if (board == null) {
			return;
		}
		board.setBackgroundColor(0);
		this.board = board;
	}

	/**
	 * Returns an empty string while nothing is selected on the world map.
	 */
	public String getCurrtElName() {
		if (currtElement == null) {
			return "";
		}
		return currtElement.getName();
	}

	/**
	 * Releases the board's images and the board itself, then drops the marker and selection so the
	 * next initWorldMap starts from scratch.
	 */
	public void freeWorldMap() {
		if (wMapBoard != null) {
			wMapBoard.freeMapImages();
			wMapBoard.free();
			wMapBoard = null;
		}
		wMapchose = null;
		currtElement = null;
	}

	/**
	 * Switches to the loading screen and binds its "rik" widget to loadRisk. Android480 gets no
	 * role animations, other Android devices fill four slots and everything else fills one.
	 */
	public void initLoadMap(String message) {
		Screen loadScreen = MainMIDlet.loadScreen("load", null);
		MainMIDlet.setCurrentScreen(loadScreen);
		ActionWidget riskWidget = (ActionWidget) loadScreen.getWidget("rik");
		riskWidget.setInteractionListener(INTERACTION_LOAD, loadRisk);
		UI.getCanvas().forceRevalidate();
		// 加载 角色 动画
		if (!MainMIDlet.isAndroid480()) {
			int anmtCont = MainMIDlet.isAndroid() ? 4 : 1;
			String[] getplay = { "rl_sn_", "rl_ty_", "rl_wj_", "rl_ym_" };
			String sex = MathUtil.nextInt(2) == 1 ? "m" : "f";
			// Each slot takes a random "mt_" animation from the group cache. When none is cached
			// it falls back to the fixed prefix for slot i plus a random sex letter, e.g. slot 2
			// with nextInt returning 1 gives "rl_wj_m.anmt", and uses transform 2 instead of 0.
			for (int i = 0; i < anmtCont; i++) {
				Animation widgetrole = (Animation) loadScreen
						.getWidget("anmt" + i);
				AnimationModel animonClone = null;
				AnimationModel animon = (AnimationModel) M.instance
						.getResourceRandomFromGroupCache("mt_", ".anmt");
				if (animon == null) {
					animon = (AnimationModel) M.instance.getClientResource(
							getplay[i] + sex + ".anmt");
					// setAction is applied to the result of clone rather than to the model held by
					// the resource manager.
					animonClone = (AnimationModel) animon.clone(null);
					animonClone.setAction(1);
					widgetrole.setAnimationModel(animonClone);
					widgetrole.setTransform(2);
				} else {
					animonClone = (AnimationModel) animon.clone(null);
					animonClone.setAction(1);
					widgetrole.setAnimationModel(animonClone);
					widgetrole.setTransform(0);
				}
			}
		}
		// 传送描述
		TextArea ta = (TextArea) loadScreen.getWidget("_desc");
		// An empty message keeps the text the screen already has.
		if (!"".equals(message) && ta != null) {
			ta.setText(message);
		}
	}

	/**
	 * Marker animation drawn over currtElement on the world map.
	 */
	private AnimationModel wMapchose = null;

	/**
	 * Binds the world-map widget to risk, loads the map package and board, and sizes the board to
	 * the widget. The selection is the first type-0 build named like the current map; when none
	 * matches, the first type-0 build with a fixed fallback name is used, and the view is centred
	 * on it.
	 */
	public void initWorldMap() {
		Widget worldScreen = MainMIDlet.setCurrentScreen("wmap", null);
		ActionWidget riskWidget = (ActionWidget) worldScreen.getWidget("rik");
		riskWidget.setInteractionListener(INTERACTION_WORLD, risk);
		UI.getCanvas().forceRevalidate();
		M.instance.getPackageResource("wmap.pack");
		try {
			wMapBoard = new DBoard("worldm.bord");
		} catch (Exception e) {
			e.printStackTrace();
		}
		wMapBoard.setScreenSize(riskWidget.getWidth(), riskWidget.getHeight());
		wMapchose = (AnimationModel) M.instance
				.getClientResource("shou.anmt");
		Vector builds = wMapBoard.getBuildsStatic();
		for (int i = 0; i < builds.size(); i++) {
			DElement delement = (DElement) builds.elementAt(i);
			if (delement.getType() == 0
					&& name.equals(delement.getName())) {
				currtElement = delement;
				break;
			}
		}
		if (currtElement == null) {
			for (int i = 0; i < builds.size(); i++) {
				DElement delement = (DElement) builds.elementAt(i);
				if (delement.getType() == 0
						&& "Ph\u1ed5 thi\u00ean th\u00f4n".equals(delement.getName())) {
					currtElement = delement;
					break;
				}
			}
		}
		wMapBoard.setScreenCenterPosition(currtElement.getX(), currtElement
				.getY());
	}

	/**
	 * Rebuilds the "npcst" list from board characters whose listener is an Entity that is neither
	 * a Player nor a Ghost and has isShowInMenu set. Entity positions are board pixels, so the
	 * scroll offset is subtracted before convertScreenPosition2Tile; e.g. an NPC at (480,320) with
	 * the screen at (160,0) is converted from (320,320).
	 */
	public void setNpcList(Widget windows) {
		List npcList = (List) windows.getWidget("npcst");
		npcList.removeAllItems();
		int[] tilePosition;
		Vector chart = board.getCharacters();
		for (int i = 0, n = chart.size(); i < n; i++) {
			Object dc = ((DCharacter) chart.elementAt(i))
					.getCharacterListener();
			if (dc != null && !((dc instanceof Player))) {
				if (dc instanceof Ghost) {
					continue;
				}
				Entity ent = (Entity) dc;
				if (ent.isShowInMenu()) {
					tilePosition = board.convertScreenPosition2Tile(ent.getX()
							- board.getScreenX(), ent.getY()
							- board.getScreenY());
					// 当前模块
					Module module = new Module();
					module.set("left", ent.getName());
					module.set("mapid", id);
					module.set("x", tilePosition[0]);
					module.set("y", tilePosition[1]);
					npcList.addItem(module);
				}
			}
		}

	}

	/**
	 * Opens the buffered "bmap" window, binds its "mrisk" widget to risk as the minimap listener,
	 * fills the NPC list, loads the minimap image, and sets isset so the next minimap paint writes
	 * the map name.
	 */
	public void initrightTopMap() {
		Widget riskSc = MainMIDlet.getDesktopWidget("risk");
		Widget windows = ((Screen) riskSc).getBufferWidget("bmap");
		MainMIDlet.showWindow((Window) windows);
		ActionWidget riskWidget = (ActionWidget) windows.getWidget("mrisk");
		riskWidget.setInteractionListener(INTERACTION_MINIMAP, risk);
		UI.getCanvas().forceRevalidate();
		setNpcList(windows);
		if (!"".equals(miniMap)) {
			mmapModel = M.instance.getResource(miniMap + ".cpng");
		}
		isset = true;
	}

	/**
	 * Repeats the minimap-window setup only when that window exists and is visible, so a refresh
	 * never opens it.
	 */
	public void resetTopMap() {
		Widget riskSc = MainMIDlet.getDesktopWidget("risk");
		Widget windows = ((Screen) riskSc).getBufferWidget("bmap");
		if (windows != null && windows.isVisible()) {
			ActionWidget riskWidget = (ActionWidget) windows
					.getWidget("mrisk");
			riskWidget.setInteractionListener(INTERACTION_MINIMAP, risk);
			UI.getCanvas().forceRevalidate();
			setNpcList(windows);
			if (!"".equals(miniMap)) {
				mmapModel = M.instance.getResource(miniMap + ".cpng");
			}
			isset = true;
		}

	}

	public void freerightTopMap() {
		// Off Android the corner minimap draws the same image, so it is kept when the window closes.
		if (mmapModel != null && MainMIDlet.isAndroid()) {
			M.instance.removeResource(mmapModel.id);
			mmapModel = null;
		}
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public DBoard getBoard() {
		return this.board;
	}

	/**
	 * Each flag test masks type with one bit: with type 0x05, isMining and isHunting are true and
	 * the others false.
	 */
	public boolean isMining() {
		return (MAP_TYPE_MINING & type) == MAP_TYPE_MINING;
	}

	public boolean isLogging() {
		return (MAP_TYPE_LOGGING & type) == MAP_TYPE_LOGGING;
	}

	public boolean isHunting() {
		return (MAP_TYPE_HUNTING & type) == MAP_TYPE_HUNTING;
	}

	public boolean isStall() {
		return (MAP_TYPE_STALL & type) == MAP_TYPE_STALL;
	}

	public boolean isFactionBattle() {
		return (MAP_TYPE_BANGZ & type) == MAP_TYPE_BANGZ;
	}

	/**
	 * Puts the character on the board only; the player is not added to playerCache here, and
	 * nothing happens while the board is null.
	 */
	public void addPlayer(Player player) {
		if (board == null) {
			return;
		}
		board.addCharacter(player.getCharacter());
	}

	/**
	 * The NPC is cached before the board check, so NPCs that arrive before the board loads can
	 * still be found by getNpc and removeNpx, though they are not drawn.
	 */
	public void addNpc(Entity npc) {
		this.npcCache.put(new Integer(npc.getId()), npc);
		if (board == null) {
			return;
		}
		board.addCharacter(npc.getCharacter());
	}

	/**
	 * Unknown ids are ignored; the board is touched only when one exists.
	 */
	public void removeNpx(int npcid) {
		Entity npc = (Entity) npcCache.get(new Integer(npcid));
		if (npc != null) {
			npcCache.remove(new Integer(npcid));
			if (board != null) {
				board.removeCharacter(npc.getCharacter());
			}
		}
	}

	public Entity getNpc(int id) {
		return (Entity) npcCache.get(new Integer(id));
	}

	/**
	 * Re-adds every cached party member, and its view pet, to this scene's board and playerCache;
	 * this.board must already be set.
	 */
	public void addSelfPlayers() {
		Enumeration values = selfCache.elements();
		while (values.hasMoreElements()) {
			Player player = (Player) values.nextElement();
			// 添加本地图
			playerCache.put(new Integer(player.getId()), player);
			this.board.addCharacter(player.getCharacter());
			Ghost pet = player.getViewPet();
			if (pet != null) {
				this.board.addCharacter(pet.getCharacter());
			}
		}
	}

	/**
	 * Links the follower only once. If the follower is the local player its own movement stops. A
	 * follower more than one tile away on either axis walks straight to the leader's tile, e.g.
	 * leader (10,5) and follower (12,5) differ by 2 columns.
	 */
	public void addFollower(DCharacter last, DCharacter follower) {
		if (!last.contain(follower)) {
			last.addFollower(follower);
		}
		if (follower == Player.player.getCharacter()) {
			stopPlayer();
		}
		if (board != null && board.containCharacter(follower)
				&& (Math.abs(last.getCol() - follower.getCol()) > 1 || Math
						.abs(last.getRow() - follower.getRow()) > 1)) {
			follower.moveTileLinearTo(last.getCol(), last.getRow());
		}
	}

	/**
	 * Looks for the player first as the local player, then in playerCache; if both miss, a new
	 * Player with that id is made and protocol (2,15) is sent without blocking, with the player as
	 * listener to fill it in. The result is always (re)stored in playerCache, and also in
	 * selfCache when self is set.
	 */
	public Player getPlayerOnMap(int playerId, int petId, boolean self) {
		Player player = null;
		Ghost pet = null;
		Hashtable playerCache = this.playerCache;
		if (Player.player.getId() == playerId) {
			player = Player.player;
			pet = player.getViewPet();
		}
		if (player == null) {
			player = (Player) playerCache.get(new Integer(playerId));
			if (player != null) {
				pet = player.getViewPet();
			}
		}
		if (player == null) {
			player = new Player();
			player.set("id", playerId);
			logicHandle.createProtocol((byte) 2, (byte) 15)
					.writeInt(playerId).setListener(player)
					.setBlock(false).send();
		}
		playerCache.put(new Integer(player.getId()), player);
		if (self) {
			selfCache.put(new Integer(player.getId()), player);
		}
		// A petId of -1 removes the current view pet from the board and the player. Any other id
		// creates and requests a Ghost via protocol (13,15) only when no view pet is known yet.
		if (petId == -1) {
			if (board != null && player.getViewPet() != null) {
				board.removeCharacter(player.getViewPet().getCharacter());
			}
			player.setViewPet(null);
			pet = null;
		} else if (pet == null) {
			pet = new Ghost();
			if (pet.getId() != petId) {
				pet.set("id", petId);
				player.setViewPet(pet);
				logicHandle.createProtocol((byte) 13, (byte) 15)
						.writeInt(petId).setListener(pet)
						.setBlock(false).send();
			}

		}
		return player;
	}

	/**
	 * Drops every entry of the chosen cache whose player id is missing from curPlayers. For the
	 * scene cache the dropped player's character, unless it is the local player, and its view pet
	 * are also taken off the board; party entries are only unlinked.
	 */
	public void clearPlayerCache(Hashtable curPlayers, boolean self) {
		Hashtable playerCache;
		if (self) {
			playerCache = selfCache;
		} else {
			playerCache = this.playerCache;
		}
		Enumeration keys = playerCache.keys();
		Enumeration values = playerCache.elements();
		// The id comes from the key enumeration and the player from the value enumeration,
		// advanced together one step per loop.
		while (keys.hasMoreElements()) {
			Integer id = (Integer) keys.nextElement();
			Player player = (Player) values.nextElement();
			Player curPlayer = (Player) curPlayers.get(new Integer(player
					.getId()));

			if (curPlayer == null) {
				if (!self) {
					if (player != Player.player) {
						player.removeFromBorad();
					}
					if (player.getViewPet() != null) {
						player.getViewPet().removeFromBorad();
					}
				}
				playerCache.remove(id);
			}
		}
	}

	/**
	 * Empties one cache without touching the board.
	 */
	public void clearPlayerCache(boolean self) {
		if (self) {
			selfCache.clear();
		} else {
			this.playerCache.clear();
		}
	}

	/**
	 * Collects other cached players within 6 tiles on both axes, a square rather than a circle:
	 * with the local player at (10,10), one at (16,4) is included and one at (17,10) is not.
	 */
	public Vector getNearPlayer() {
		int nearRadius = 6;
		Player player;
		Vector nears = new Vector();
		DCharacter cht = Player.player.getCharacter();
		Enumeration values = playerCache.elements();
		while (values.hasMoreElements()) {
			player = (Player) values.nextElement();
			if (player == Player.player) {
				continue;
			}
			DCharacter near = player.getCharacter();
			if (Math.abs(near.getCol() - cht.getCol()) <= nearRadius
					&& Math.abs(near.getRow() - cht.getRow()) <= nearRadius) {
				nears.addElement(player);
			}
		}
		return nears;
	}

	/**
	 * Clearing operatePressed too means a held joystick stops driving the player on the next drag.
	 */
	public void stopPlayer() {
		operatePressed = false;
		if (Player.player != null) {
			Player.player.stop();
		}
	}

	/**
	 * Always returns false. Field keys are ignored while loadRisk is set; type 10 moves only a
	 * leader, and type 11 stops the player unless the player is not the leader or both isClose and
	 * isZdxl hold.
	 */
	public boolean onKeyEvent(int innerId, byte type, int keyCode) {
		switch (innerId) {
		case INTERACTION_RISK:
			if (loadRisk != null) {
				break;
			}
			switch (type) {
			case 10:
				if (Player.player.isLeader()) {
					this.onKeyEventMove(keyCode);
				}
				break;
			case 11:
				if (Player.player.isClose() && Player.player.isZdxl()
						|| !Player.player.isLeader()) {
					break;
				}
				stopPlayer();
				break;
			}
			break;
		// Each key pair filters type-0 builds to one side of the selection: 8/32768 keeps larger
		// x, 4/8192 smaller x, 1/2048 smaller y, 2/131072 larger y. Of those, the one nearest the
		// selection by x+y distance wins; with the selection at (100,100) and right pressed,
		// (200,100) at distance 100 beats (150,180) at 130. Other keys filter nothing, and key 16
		// then opens the menu.
		case INTERACTION_WORLD:
			switch (type) {
			case 10:
				Vector builds = wMapBoard.getBuildsStatic();
				int tempx = currtElement.getX();
				int tempy = currtElement.getY();
				DElement deTemp = null;
				DElement tempD;
				for (int i = 0; i < builds.size(); i++) {
					DElement delement = (DElement) builds.elementAt(i);
					if (delement.getType() == 0) {
						int x = delement.getX();
						int y = delement.getY();
						if ((keyCode == 8 || keyCode == 32768)
								&& x <= tempx) {
							continue;
						}
						if ((keyCode == 4 || keyCode == 8192)
								&& x >= tempx) {
							continue;
						}
						if ((keyCode == 1 || keyCode == 2048)
								&& y >= tempy) {
							continue;
						}
						if ((keyCode == 2 || keyCode == 131072)
								&& y <= tempy) {
							continue;
						}
						if (deTemp == null) {
							deTemp = delement;
						} else {
							tempD = checkChangeSele(deTemp, currtElement,
									delement);
							if (tempD != null) {
								deTemp = tempD;
							}
						}
					} else {
						continue;
					}
				}
				if (deTemp != null) {
					currtElement = deTemp;
				}
				wMapBoard.setScreenCenterPosition(currtElement.getX(),
						currtElement.getY());
				switch (keyCode) {
				// fire确定
				case 16:
					UI.callActionMethod(new Method("menu"));
					break;
				default:
					break;
				}
				break;
			}
			break;
		}
		return false;
	}

	/**
	 * Returns next only when strictly nearer to currt than pre, so on equal distances the earlier
	 * candidate stays.
	 */
	private DElement checkChangeSele(DElement pre, DElement currt, DElement next) {
		int tempLength = Math.abs(pre.getX() - currt.getX())
				+ Math.abs(pre.getY() - currt.getY());
		int mmapLength = Math.abs(next.getX() - currt.getX())
				+ Math.abs(next.getY() - currt.getY());
		if (mmapLength < tempLength) {
			return next;
		}
		return null;
	}

	/**
	 * Key codes map to direction bytes 1, 2, 4 and 8, the same values getRockerDire uses on its
	 * axes; unknown codes return before any state changes. A stall blocks movement, auto mode and
	 * patrol are cleared, and action 6 flies instead of walking.
	 */
	private void onKeyEventMove(int keyCode) {
		byte dire = 0;
		switch (keyCode) {
		case 1:
		case 2048:
			dire = 1;
			break;
		case 2:
		case 131072:
			dire = 2;
			break;
		case 4:
		case 8192:
			dire = 4;
			break;
		case 8:
		case 32768:
			dire = 8;
			break;
		default:
			return;
		}
		if (Player.player.isStall()) {
			return;
		}
		if (Player.player.isZdxl()) {
			Player.player.setZdxl((byte) 0);
		}
		Player.player.getCharacter().cleanPatrolMove();
		if (Player.player.getCharacter().getAction() == 6) {
			Player.player.getCharacter().flyForever(dire);
		} else {
			Player.player.getCharacter().moveForever(dire);
		}
	}

	/**
	 * A flying character moves straight to the tile; a walking one runs A* on a new thread so the
	 * search does not block input, and the path it returns is kept in smallMapPath for the
	 * minimap.
	 */
	public void onPointerMove(final int col, final int row) {
		if (Player.player.isStall()) {
			return;
		}

		if (Player.player.getCharacter().isFly()) {
			Player.player.getCharacter().flyTileLinearTo(col, row);
		} else {
			new Thread(new Runnable() {
				public void run() {
					smallMapPath = Player.player.getCharacter().moveAstarTo(
							col, row);
				}
			}).start();

		}
	}

	/**
	 * The direction is computed before the stall check; a zero offset yields direction 0, which is
	 * passed on as is.
	 */
	private void onRockerMove(int x, int y) {
		byte dire = getRockerDire(x, y);
		if (Player.player.isStall()) {
			return;
		}
		if (Player.player.getCharacter().getAction() == 6) {
			Player.player.getCharacter().flyForever(dire);
		} else {
			Player.player.getCharacter().moveForever(dire);
		}
	}

	/**
	 * Always returns false except when the event is consumed. Field events are ignored while
	 * loadRisk is set; otherwise joystick handling comes first, then HUD hit tests, then
	 * tap-to-move.
	 */
	public boolean onPointerEvent(int innerId, byte type, int x, int y) {
		switch (innerId) {
		case INTERACTION_RISK:
			if (loadRisk != null) {
				break;
			}

			// 摇杆控制方向
			rocker: do {
				// The joystick exists only on Android with isOpenRocker 0; its circle radius is
				// half the area width. With width 120 the radius squared is 3600, so a press at
				// offset (30,40), squared 2500, sets operatePressed.
				if (MainMIDlet.isAndroid() && isOpenRocker == 0) {
					Widget operateArea = RiskFrame.instance.operateArea;
					pressedX = operateArea.getX() + operateArea.getWidth() / 2;
					pressedY = operateArea.getY()
							+ operateArea.getHeight() / 2;
					switch (type) {
					case 20:
						if ((x - pressedX) * (x - pressedX) + (y - pressedY)
								* (y - pressedY) <= operateArea.getWidth() / 2
								* (operateArea.getWidth() / 2)) {
							this.operatePressed = true;
						}
						break;
					// On types 21 and 23 a press that neither started on the stick nor ends inside
					// the circle goes on to the HUD checks; otherwise a leader is stopped and the
					// event is consumed.
					case 21:
					case 23: {
						boolean operatePressed = this.operatePressed;
						this.operatePressed = false;
						if (!operatePressed
								&& (x - pressedX)
										* (x - pressedX)
										+ (y - pressedY)
										* (y - pressedY) > operateArea.getWidth() / 2
										* (operateArea.getWidth() / 2)) {
							break rocker;
						}
						if (Player.player.isLeader()) {
							stopPlayer();
							Player.player.getCharacter().cleanPatrolMove();
						}
						return true;
					}
					case 22:
						break;
					default:
						break rocker;
					}
					// While pressed, the knob offset is scaled onto the board image radius when it
					// falls outside. With r 40 and offset (60,80), rr is 10000, so x becomes
					// sqrt(3600*1600/10000)=24 and y sqrt(6400*1600/10000)=32, length 40. Y is
					// negated for onRockerMove so that screen-up counts as positive.
					if (this.operatePressed) {
						draggedOffX = x - pressedX;
						draggedOffY = y - pressedY;
						int r = RiskFrame.instance.operateBoard.getImage()
								.getWidth() >> 1;
						int rr = draggedOffX * draggedOffX + draggedOffY
								* draggedOffY;
						if (rr > r * r) {
							draggedOffX = (int) MathUtil
									.sqrt(draggedOffX * draggedOffX * r * r
											/ rr)
									* (draggedOffX > 0 ? 1 : -1);
							draggedOffY = (int) MathUtil
									.sqrt(draggedOffY * draggedOffY * r * r
											/ rr)
									* (draggedOffY > 0 ? 1 : -1);
						}
						if (Player.player.isLeader()) {
							onRockerMove(draggedOffX, -draggedOffY);
						}
					}
				}
			} while (false);

			// Hit tests run in order (map icon, role head, pet head when a pet is out, chat radio,
			// unread mail on Android, full bag), and the first match consumes the tap; the chat
			// radio widget only swallows it.
			switch (type) {

			case 21:
			case 23:
				if (RiskFrame.instance.slmap != null
						&& MathUtil.pointInRect(x, y,
								RiskFrame.instance.slmap.getX(),
								RiskFrame.instance.slmap.getY(),
								RiskFrame.instance.slmap.getWidth(),
								RiskFrame.instance.slmap.getHeight())) {
					// 打开大地图
					UI.callActionMethod(new Method("minico"));
					return true;
				}
				if (RiskFrame.instance.goRoleFo != null
						&& MathUtil.pointInRect(x, y,
								RiskFrame.instance.goRoleFo.getX(),
								RiskFrame.instance.goRoleFo.getY(),
								RiskFrame.instance.goRoleFo.getWidth(),
								RiskFrame.instance.goRoleFo.getHeight())) {
					UI.callActionMethod(UI.parseMethod("go(rlif)", null));
					return true;
				}
				if (RiskFrame.instance.goPetFo != null
						&& MathUtil.pointInRect(x, y,
								RiskFrame.instance.goPetFo.getX(),
								RiskFrame.instance.goPetFo.getY(),
								RiskFrame.instance.goPetFo.getWidth(),
								RiskFrame.instance.goPetFo.getHeight())) {
					if (Player.player != null && Player.player.getAttPet() != null) {
						CreatureFrame.instance.showPetListWidget(
								"normal", Player.player.getAttPet());
						return true;
					}
				}
				// 聊天 频道屏蔽
				if (RiskFrame.instance.chat_radio_widget != null
						&& RiskFrame.instance.chat_radio_widget.isVisible()
						&& MathUtil.pointInRect(x, y,
								RiskFrame.instance.chat_radio_widget.getX(),
								RiskFrame.instance.chat_radio_widget.getY(),
								RiskFrame.instance.chat_radio_widget.getWidth(),
								RiskFrame.instance.chat_radio_widget
										.getHeight())) {
					return true;
				}
				// 读信
				if (MainMIDlet.isAndroid() && mailUread
						&& RiskFrame.instance.mailureadWidget != null
						&& MathUtil.pointInRect(x, y,
								RiskFrame.instance.mailureadWidget.getX(),
								RiskFrame.instance.mailureadWidget.getY(),
								RiskFrame.instance.mailureadWidget.getWidth(),
								RiskFrame.instance.mailureadWidget.getHeight())) {
					UI.callActionMethod(new Method("mailhp"));
					return true;
				}
				// 满包
				if (bagFull
						&& RiskFrame.instance.bagFullWidget != null
						&& MathUtil.pointInRect(x, y,
								RiskFrame.instance.bagFullWidget.getX(),
								RiskFrame.instance.bagFullWidget.getY(),
								RiskFrame.instance.bagFullWidget.getWidth(),
								RiskFrame.instance.bagFullWidget.getHeight())) {
					UI.callActionMethod(UI.parseMethod("go(rlpg)", null));
					return true;
				}

				// Only a leader moves by tapping. Tapping an NPC targets its own tile, while
				// players, ghosts and empty ground use the tile under the tap. Any running
				// find-way and patrol are cleared, and the tile is kept in ponintXy for the
				// marker.
				if (Player.player.isLeader()) {
					int[] tilePosition = null;
					DCharacter screenCht = board.getScreenCharacter(x, y);
					if (screenCht != null) {
						Entity selectEntity = (Entity) screenCht
								.getCharacterListener();
						if (selectEntity != null
								&& selectEntity != Player.player) {
							if (!((selectEntity instanceof Player))
									&& !(selectEntity instanceof Ghost)) {
								tilePosition = new int[] { screenCht.col,
										screenCht.row };
							}
						}
					}
					if (tilePosition == null) {
						tilePosition = board.convertScreenPosition2Tile(x, y);
					}

					RiskFrame.freeFind1Way();
					ponintXy = tilePosition;
					// 清除巡逻运动
					Player.player.getCharacter().cleanPatrolMove();
					onPointerMove(tilePosition[0], tilePosition[1]);

				}
				break;
			}
			break;
		// Non-leaders get false. Example: a 150x100 image starts at (75,100) in the 300x300 frame;
		// a tap at (150,150) lies inside, maps to board pixels (75*3000/150, 50*2000/100) =
		// (1500,1000) on a 3000x2000 board, and the scroll offset is subtracted because
		// convertScreenPosition2Tile takes screen coordinates. out is true when the tap is inside
		// the image.
		case INTERACTION_MINIMAP:
			switch (type) {
			case 21:
				Widget riskSc = MainMIDlet.getDesktopWidget("risk");
				Widget windows = ((Screen) riskSc).getBufferWidget("bmap");
				if (windows != null && mmapModel != null
						&& !mmapModel.isNull() && board != null) {
					if (!Player.player.isLeader()) {
						return false;
					}
					int[] tilePosition;
					int imagew = mmapModel.getImage().getWidth();
					int imageH = mmapModel.getImage().getHeight();
					// The minimap image is centred in mrisk's 300x300 area, drawn in mrisk's own
					// frame; the tap, in screen coordinates, is put in that frame first. These
					// numbers must stay equal to the ones in paintRightTopMapAndroid, or taps and
					// dots will disagree.
					Widget mrisk = windows.getWidget("mrisk");
					x -= mrisk.getDisplayX();
					y -= mrisk.getDisplayY();
					int startx = (300 - imagew) >> 1;
					int starty = (300 - imageH) >> 1;
					int world_width = board.getWidth();
					int world_height = board.getHeight();
					boolean out = MathUtil.pointInRect(x, y, startx, starty,
							imagew, imageH);
					if (out) {
						int endx = (x - startx) * world_width / imagew
								- board.getScreenX();
						int endy = (y - starty) * world_height / imageH
								- board.getScreenY();
						tilePosition = board.convertScreenPosition2Tile(endx,
								endy);
						Player.player.getCharacter().cleanPatrolMove();
						onPointerMove(tilePosition[0], tilePosition[1]);
					}
				}
				break;
			}
			break;
		// Type 20 records the pointer, 22 scrolls the board against the finger's movement so the
		// map follows it (moving 10 px right lowers screenX by 10), and 21 selects the build under
		// the pointer and opens the menu.
		case INTERACTION_WORLD:
			switch (type) {
			case 20:
				lastPointerX = x;
				lastPointerY = y;
				break;
			case 21:
				DElement build = wMapBoard.getScreenBuild(x, y);
				if (build != null) {
					currtElement = build;
					UI.callActionMethod(new Method("menu"));
				}
				break;
			case 22:
				{
				int offx = x - lastPointerX;
				int offy = y - lastPointerY;
				lastPointerX = x;
				lastPointerY = y;
				wMapBoard.setScreenPosition(wMapBoard.getScreenX() - offx, wMapBoard.getScreenY() - offy);
				}
				break;
			}
			break;
		}
		return false;
	}

	/**
	 * Fixed-point tangents of ±22.5° and ±67.5°, which bound the eight joystick sectors.
	 */
	private static final int TAN22_5FP = MathFP.toFP("0.414");
	private static final int TAN67_5FP = MathFP.toFP("2.414");
	private static final int TAN_22_5FP = MathFP.toFP("-0.414");
	private static final int TAN_67_5FP = MathFP.toFP("-2.414");

	/**
	 * 获取摇杆方向值
	 * 
	 * @param x
	 *            相对圆中心X坐标
	 * @param y
	 *            相对圆中心Y坐标
	 * 
	 * @return 摇杆方向值
	 */
	private byte getRockerDire(int x, int y) {
		if (x == 0 && y == 0) { // 未移动
			return 0;
		}
		if (x == 0) { // 上下
			return (y > 0) ? (byte) 1 : (byte) 2;
		}
		if (y == 0) { // 左右
			return (x > 0) ? (byte) 8 : (byte) 4;
		}
		// The y/x ratio picks a sector. Shallow slopes give 8 or 4 and steep ones 1 or 2.
		// Diagonals add the two axis values: (10,10) has tan 1.0, which falls in [0.414,2.414)
		// with x>0, giving 9 = 8+1, while (-10,10) has tan -1 and gives 5 = 4+1.
		byte dire = 0;
		x = MathFP.toFP(x);
		y = MathFP.toFP(y);
		int tan = MathFP.div(y, x);
		if (tan >= TAN_22_5FP && tan < TAN22_5FP) {
			dire = (x > 0) ? (byte) 8 : (byte) 4; // 左右
		} else if (tan >= TAN22_5FP && tan < TAN67_5FP) {
			dire = (x > 0) ? (byte) 9 : (byte) 6;
		} else if (tan >= TAN67_5FP || tan < TAN_67_5FP) {
			dire = (y > 0) ? (byte) 1 : (byte) 2; // 上下
		} else if (tan >= TAN_67_5FP && tan < TAN_22_5FP) {
			dire = (x > 0) ? (byte) 10 : (byte) 5;
		}
		return dire;
	}

	/**
	 * HUD toggles read by paint and run, where 0 shows a piece. isOpenName and isOpenAnmt cycle
	 * 0..2 through the show* methods, and isOpenSameS is sent to the server except when isOpenAnmt
	 * is 2, which sends 0.
	 */
	public static int isOpenHpMp = 0;
	public static int isOpenMap = 0;
	public static int isOpenAnmt = 0;
	public static int isOpenName = 0;
	public static int isOpenTeam = 0;
	public static int isOpenFact = 0;
	public static int isOpenEqupck = 0;
	public static int isOpenSameS = 10;
	public static int isOpenRocker = 0;

	/**
	 * Field layers are drawn in a fixed order, so later ones cover earlier ones: board, head bars,
	 * icons, corner minimap, position text, find-way, chat, joystick, target marker, reward effect
	 * and upgrade hint.
	 */
	public void paint(int innerId, Graphics g, int x, int y) {
		g.setFont(EaConstants.DEFAULT_FONT);
		switch (innerId) {
		case INTERACTION_RISK:
			if (loadRisk != null) {
				break;
			}
			if (board != null) {
				board.paint(g);
			}
			if (isOpenHpMp == 0) {
				paintRolePetHead(g);
			}
			paintRoleInfo(g);
			if (isOpenMap == 0) {
				paintRightTopMap(g);
			}
			paintRolePos(g);
			RiskFrame.instance.runFindWay();

			paintChatMessage(g);
			// A held stick draws the solid board at the centre and the knob at the offset;
			// otherwise the translucent pair sits at the area centre.
			if (MainMIDlet.isAndroid() && isOpenRocker == 0) {
				if (operatePressed) {
					GraphicsUtil.drawRegion(g, RiskFrame.instance.operateBoard
							.getImage(), 0, pressedX, pressedY,
							Graphics.HCENTER | Graphics.VCENTER);
					GraphicsUtil.drawRegion(g, RiskFrame.instance.operateRocker
							.getImage(), 0, pressedX + draggedOffX, pressedY
							+ draggedOffY, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					Widget operateArea = RiskFrame.instance.operateArea;
					int areaCenterX = operateArea.getX()
							+ operateArea.getWidth() / 2;
					int areaCenterY = operateArea.getY()
							+ operateArea.getHeight() / 2;
					GraphicsUtil
							.drawRegion(
									g,
									RiskFrame.instance.operateBoardAlpha
											.getImage(), 0, areaCenterX,
									areaCenterY, Graphics.HCENTER
											| Graphics.VCENTER);
					GraphicsUtil
							.drawRegion(
									g,
									RiskFrame.instance.operateRockerAlpha
											.getImage(), 0, areaCenterX,
									areaCenterY, Graphics.HCENTER
											| Graphics.VCENTER);
				}
			}

			// The marker animates each frame and is cleared once the player character stops.
			if (RiskFrame.instance.point != null && ponintXy != null) {
				int[] temp = board.convertTile2ScreenPosition(ponintXy[0],
						ponintXy[1]);
				RiskFrame.instance.point.draw(g, temp[0], temp[1]);
				RiskFrame.instance.point.run();

				if (Player.player.getCharacter().isStoped()) {
					ponintXy = null;
				}
			}
			// 在线奖励效果
			if (RiskFrame.instance.onlineMess != null && timeCont > 0) {
				RiskFrame.timeContW.paintImpl(g);
			}
			// 升级动画
			if (MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()) {
				if (RiskFrame.instance.roleUpgrade == null) {
					break;
				}
				boolean isview = RiskFrame.instance.roleUpgrade
						.isIndividuallyVisible();
				if (Player.player.isNewPlayer()) {
					if (Player.player.getCurrentExp() >= Player.player
							.getMaxExp() && !isview) {
						RiskFrame.instance.roleUpgrade
								.setIndividuallyVisible(true);
					} else if (Player.player.getCurrentExp() < Player.player
							.getMaxExp()
							&& isview) {
						RiskFrame.instance.roleUpgrade
								.setIndividuallyVisible(false);
					}
				} else {
					if (isview) {
						RiskFrame.instance.roleUpgrade
								.setIndividuallyVisible(false);
					}
				}
			}

			break;
		// The marker uses board coordinates, so the graphics origin is shifted by the negative
		// scroll for the draw and restored afterwards.
		case INTERACTION_WORLD:
			if (wMapBoard != null) {
				wMapBoard.paint(g);
				if (wMapchose != null) {
					g
							.translate(-wMapBoard.getScreenX(), -wMapBoard
									.getScreenY());
					wMapchose.draw(g, currtElement.getX(), currtElement.getY());
					g.translate(wMapBoard.getScreenX(), wMapBoard.getScreenY());
					wMapchose.run();
				}
			}
			break;
		case INTERACTION_MINIMAP:
			paintRightTopMapAndroid(g);
			break;
		}
	}

	/**
	 * Both flags drive a blinking HUD icon and make that icon a tap target in onPointerEvent.
	 */
	public static boolean mailUread = false;
	public static boolean bagFull = false;
	private Image mmap_npc;
	private Image mmap_role1;
	private Image mmap_role2;
	private Image mmap_roleO1;
	private Image mmap_roleO2;

	/**
	 * (frameCount >> 3 & 1) flips every 8 frames, so icons show on frames 8–15, hide on 16–23, and
	 * so on.
	 */
	private void paintRoleInfo(Graphics g) {
		if (mailUread && (Worker.instance.frameCount >> 3 & 1) == 1 && RiskFrame.instance.mailureadWidget != null) {
			GraphicsUtil.drawRegion(g, M.instance.getResource("ui_m_uread.cpng").getImage(), 0,
					RiskFrame.instance.mailureadWidget.getDisplayX(),
					RiskFrame.instance.mailureadWidget.getDisplayY(),
					Graphics.LEFT | Graphics.TOP);
		}
		if (bagFull && (Worker.instance.frameCount >> 3 & 1) == 1) {
			GraphicsUtil.drawRegion(g, RiskFrame.instance.bagFullImage, 0,
					RiskFrame.instance.bagFullWidget.getDisplayX(),
					RiskFrame.instance.bagFullWidget.getDisplayY(),
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * On Android the text reads "name(col,row)", centred on the rolePos widget. Elsewhere the tile
	 * is drawn right-aligned with the level digit pattern and the map name is drawn separately.
	 */
	private void paintRolePos(Graphics g) {
		if (RiskFrame.instance.slmap != null) {
			RiskFrame.instance.slmap.paint(g);
		}
		if (MainMIDlet.isAndroid()) {
			if (RiskFrame.instance.rolePos != null && Player.player != null) {
				GraphicsUtil.drawRimString(
						g,
						name + "(" + Player.player.getCharacter().col + ","
								+ Player.player.getCharacter().row + ")",
						RiskFrame.instance.rolePos.getDisplayX()
								+ (RiskFrame.instance.rolePos.getWidth() >> 1),
						RiskFrame.instance.rolePos.getDisplayY(),
						Graphics.HCENTER | Graphics.TOP, 0, 0xFFFFFF,
						MainMIDlet.isAndroid() ? 60 : 40);
			}
		} else {
			PatternModel pattern = ((Label) RiskFrame.instance.roleLevel)
					.getPattern();
			if (Player.player != null && pattern != null
					&& RiskFrame.instance.rolePos != null) {
				int x = RiskFrame.instance.rolePos.getX()
						+ RiskFrame.instance.rolePos.getWidth();
				int y = RiskFrame.instance.rolePos.getY();
				pattern.draw(
						g,
						Player.player.getCharacter().col + "\uff0e "
								+ Player.player.getCharacter().row, x, y,
						Graphics.TOP | Graphics.RIGHT);
			}
			if (RiskFrame.instance.mapName != null) {
				GraphicsUtil.drawRimString(g, name,
						RiskFrame.instance.mapName.getDisplayX()
								+ RiskFrame.instance.mapName.getWidth(),
						RiskFrame.instance.mapName.getDisplayY(),
						Graphics.TOP | Graphics.RIGHT, 0, 0xFFFFFF,
						MainMIDlet.isAndroid() ? 60 : 40);
			}
		}
	}

	/**
	 * Chat is drawn in the large system font and the default font is restored afterwards; task and
	 * horn lines are hidden while a battle scene exists.
	 */
	public void paintChatMessage(Graphics g) {
		if (Chat.chat != null) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_LARGE));
			Chat.chat.chatDraw(g);
			if (BattleScene.battle == null) {
				Chat.chat.taskDraw(g);
				Chat.chat.chatHornDraw(g);
			}
			Chat.chat.chatSysdraw(g);
			g.setFont(EaConstants.DEFAULT_FONT);
		}
	}

	/**
	 * Set when the minimap window is (re)initialised; the next window paint writes the map name to
	 * "mname" and clears it.
	 */
	private boolean isset = false;

	/**
	 * 绘制地图、npc、人物点
	 * 
	 * @param g
	 */
	private void paintRightTopMapAndroid(Graphics g) {
		if (mmapModel != null && !mmapModel.isNull() && board != null) {
			int imagew = mmapModel.getImage().getWidth();
			int imageH = mmapModel.getImage().getHeight();
			int startx = (300 - imagew) >> 1;
			int starty = (300 - imageH) >> 1;
			int world_width = board.getWidth();
			int world_height = board.getHeight();
			if (isset) {
				Window window = (Window) ((Screen) MainMIDlet
						.getDesktopWidget("risk")).getBufferWidget("bmap");
				if (window != null) {
					((Text) window.getWidget("mname")).setText(name);
					isset = false;
				}
			}
			GraphicsUtil.drawRegion(g, mmapModel.getImage(), 0, startx, starty,
					Graphics.LEFT | Graphics.TOP);
			g.setColor(0x01454E);
			g.drawRect(startx, starty, imagew - 1, imageH);

			if (mmap_wh == null) {
				mmap_wh = (Image) M.instance.getClientResource("ui_s_00.cpng")
						.getImage();

			}
			if (mmap_th == null) {
				mmap_th = (Image) M.instance.getClientResource("ui_s_01.cpng")
						.getImage();
			}
			if (mmap_npc == null) {
				mmap_npc = (Image) M.instance.getClientResource(
						"ui_s_npc.cpng").getImage();
			}
			if (mmap_role1 == null) {
				mmap_role1 = (Image) M.instance.getClientResource(
						"ui_s_p0.cpng").getImage();
			}
			if (mmap_role2 == null) {
				mmap_role2 = (Image) M.instance.getClientResource(
						"ui_s_p1.cpng").getImage();
			}
			if (mmap_roleO1 == null) {
				mmap_roleO1 = (Image) M.instance.getClientResource(
						"ui_s_p00.cpng").getImage();
			}
			if (mmap_roleO2 == null) {
				mmap_roleO2 = (Image) M.instance.getClientResource(
						"ui_s_p10.cpng").getImage();
			}

			// 画NPC点
			Vector chart = board.getCharacters();
			for (int i = 0, n = chart.size(); i < n; i++) {
				Object dc = ((DCharacter) chart.elementAt(i))
						.getCharacterListener();
				if (dc != null && !((dc instanceof Player))) {
					if (dc instanceof Ghost) {
						continue;
					}
					Entity ent = (Entity) dc;
					if (ent.isShowInMenu()) {
						int npcx = ent.getX() * imagew / world_width + startx;
						int npcy = ent.getY() * imageH / world_height + starty;
						String icon = ent.getString("icon");
						if ("ques".equals(icon)) {
							GraphicsUtil.drawRegion(g, mmap_wh, 0, npcx, npcy,
									Graphics.HCENTER | Graphics.VCENTER);
						} else if ("sigh".equals(icon)) {
							GraphicsUtil.drawRegion(g, mmap_th, 0, npcx, npcy,
									Graphics.HCENTER | Graphics.VCENTER);
						} else {
							GraphicsUtil.drawRegion(g, mmap_npc, 0, npcx,
									npcy, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
			}
			// 画玩家点
			Enumeration elements = selfCache.elements();
			while (elements.hasMoreElements()) {
				Player player = (Player) elements.nextElement();
				int playerx = player.getX() * imagew / world_width + startx;
				int playery = player.getY() * imageH / world_height + starty;
				if ((Worker.instance.frameCount >> 3 & 1) == 1) {
					GraphicsUtil.drawRegion(g,
							(player == Player.player ? mmap_role1 : mmap_roleO1),
							0, playerx, playery, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					GraphicsUtil.drawRegion(g,
							(player == Player.player ? mmap_role2 : mmap_roleO2),
							0, playerx, playery, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// 画点路径
			if (smallMapPath != null) {
				for (int i = 0; i < smallMapPath.length; i++) {
					int[] temp = board.convertTile2ScreenPosition(
							smallMapPath[i][0], smallMapPath[i][1]);
					// Each path tile goes to screen position, plus the scroll back to board
					// pixels, then is scaled like the NPC dots.
					int srcx = (temp[0] + board.getScreenX()) * imagew
							/ world_width + startx;
					int srcy = (temp[1] + board.getScreenY()) * imageH
							/ world_height + starty;
					g.setColor(0xFF0000);
					g.fillRect(srcx, srcy, 2, 2);
				}
			}
			if (Player.player.getCharacter().isStoped()) {
				smallMapPath = null;
			}
		}
	}

	/**
	 * 绘制地图、npc、人物点
	 * 
	 * @param g
	 */
	private void paintRightTopMap(Graphics g) {
		if (RiskFrame.instance.miniMap != null && mmapModel != null
				&& !mmapModel.isNull() && board != null) {
			int imagew = mmapModel.getImage().getWidth();
			int imageH = mmapModel.getImage().getHeight();
			int world_width = board.getWidth();
			int world_height = board.getHeight();
			int startx = (RiskFrame.instance.miniMap.x + RiskFrame.instance.miniMap.width)
					- imagew;
			int starty = (RiskFrame.instance.miniMap.y + RiskFrame.instance.miniMap.height)
					- imageH;
			GraphicsUtil.drawRegion(g, mmapModel.getImage(), 0, startx, starty,
					Graphics.LEFT | Graphics.TOP);
			g.setColor(0x000000);
			g.drawRect(startx - 1, starty - 1, imagew + 1, imageH + 1);

			if (mmap_wh == null) {
				mmap_wh = (Image) M.instance.getResource("ui_s_00.cpng")
						.getImage();

			}
			if (mmap_th == null) {
				mmap_th = (Image) M.instance.getResource("ui_s_01.cpng")
						.getImage();
			}

			// 画NPC点
			Vector chart = board.getCharacters();
			for (int i = 0, n = chart.size(); i < n; i++) {
				Object dc = ((DCharacter) chart.elementAt(i))
						.getCharacterListener();
				if (dc != null && !((dc instanceof Player))) {
					if (dc instanceof Ghost) {
						continue;
					}
					Entity ent = (Entity) dc;
					if (ent.isShowInMenu()) {
						int npcx = ent.getX() * imagew / world_width;
						int npcy = ent.getY() * imageH / world_height;
						String icon = ent.getString("icon");
						if ("ques".equals(icon)) {
							GraphicsUtil.drawRegion(g, mmap_wh, 0, startx
									+ npcx, starty + npcy, Graphics.HCENTER | Graphics.VCENTER);
						} else if ("sigh".equals(icon)) {
							GraphicsUtil.drawRegion(g, mmap_th, 0, startx
									+ npcx, starty + npcy, Graphics.HCENTER | Graphics.VCENTER);
						} else {
							drawMiniMapRect(g, startx + npcx, starty + npcy,
									0xFFFF, 0);
						}
					}
				}
			}
			// 画玩家点
			int playerx = Player.player.getX() * imagew / world_width;
			int playery = Player.player.getY() * imageH / world_height;
			int rectw = (Worker.instance.frameCount >> 3 & 1) == 1 ? 4 : 3;
			drawplayerInmini(g, startx + playerx, starty + playery, rectw,
					0xFFFF00, 0);
		}
	}

	// 角色和宠物头像
	public static Image roleHpI = null;
	public static Image roleMpI = null;
	public static Image roleExpI = null;
	public static Image petHpI = null;
	public static Image petMpI = null;
	public static Image petExpI = null;

	/**
	 * Head panels are drawn only while the character stands still, so they hide during movement.
	 */
	private void paintRolePetHead(Graphics g) {
		if (Player.player == null) {
			return;
		}
		if (!Player.player.getCharacter().isStoped()) {
			return;
		}
		// 画角色 玩家头像 显示模块
		if (RiskFrame.instance.rheadWidget != null) {
			drawRoleHead(g);
		}
		// 画宠物头像
		if (Player.player.getAttPet() != null
				&& RiskFrame.instance.pheadWidget != null) {
			drawAttPetHead(g, Player.player.getAttPet());
			return;
		}
	}

	/**
	 * Each bar crops its image to the width from getImageWidght. The level is centred in its
	 * label. When getQiann is above zero, the badge widgets are painted relative to the head
	 * widget by translating the origin, and the second badge blinks for new players.
	 */
	private void drawAttPetHead(Graphics g, Ghost pet) {
		RiskFrame.instance.pheadWidget.paint(g);
		// 宠物HP
		int hpMax = RiskFrame.instance.petHPW.getWidth();
		int curHp = pet.getCurrentHp();
		int curMaxHp = pet.getMaxHp();
		GraphicsUtil.drawRegion(g, petHpI, 0, 0, getImageWidght(curHp,
				curMaxHp, hpMax), petHpI.getHeight(), 0,
				RiskFrame.instance.petHPW.getDisplayX(),
				RiskFrame.instance.petHPW.getDisplayY(), Graphics.LEFT
						| Graphics.TOP);
		// 宠物MP
		int mpw = RiskFrame.instance.petMPW.getWidth();
		int curmp = pet.getCurrentMp();
		int curMaxMp = pet.getMaxMp();
		GraphicsUtil.drawRegion(g, petMpI, 0, 0, getImageWidght(curmp,
				curMaxMp, mpw), petMpI.getHeight(), 0,
				RiskFrame.instance.petMPW.getDisplayX(),
				RiskFrame.instance.petMPW.getDisplayY(), Graphics.LEFT
						| Graphics.TOP);
		// 宠物Exp
		int expw = RiskFrame.instance.petEXPW.getWidth();
		long curexp = pet.getCurrentExp();
		long curMaxexp = pet.getMaxExp();
		GraphicsUtil.drawRegion(g, petExpI, 0, 0, getImageWidght(curexp,
				curMaxexp, expw), petExpI.getHeight(), 0,
				RiskFrame.instance.petEXPW.getDisplayX(),
				RiskFrame.instance.petEXPW.getDisplayY(), Graphics.LEFT
						| Graphics.TOP);
		// 宠物等级
		PatternModel pattern = ((Label) RiskFrame.instance.petLevel)
				.getPattern();
		if (pattern != null) {
			pattern.draw(g, (pet.getCurrentGrade() + ""),
					RiskFrame.instance.petLevel.getDisplayX()
							+ (RiskFrame.instance.petLevel.width >> 1),
					RiskFrame.instance.petLevel.getDisplayY()
							+ (RiskFrame.instance.petLevel.height >> 1),
					Graphics.VCENTER | Graphics.HCENTER);
		}
		if (pet.getQiann() > 0) {
			int offX = RiskFrame.instance.pheadWidget.getDisplayX();
			int offY = RiskFrame.instance.pheadWidget.getDisplayY();
			g.translate(offX, offY);
			if (RiskFrame.instance.petUpadd != null) {
				RiskFrame.instance.petUpadd.paint(g);
			}
			if (RiskFrame.instance.petUpadd1 != null
					&& Player.player.isNewPlayer()
					&& (Worker.instance.frameCount >> 3 & 1) == 1) {
				RiskFrame.instance.petUpadd1.paint(g);
			}
			g.translate(-offX, -offY);
		}
	}

	/**
	 * Same layout as the pet head, using the player's values and the role widgets; the frame is
	 * painted before the null check.
	 */
	private void drawRoleHead(Graphics g) {
		RiskFrame.instance.rheadWidget.paint(g);// 显示头像框
		if (Player.player == null) {
			return;
		}
		if (Player.player.headImage != null) {
			GraphicsUtil.drawRegion(g, Player.player.headImage, 0,
					RiskFrame.instance.roleHeadI.getDisplayX()
							+ (RiskFrame.instance.roleHeadI.getWidth() >> 1),
					RiskFrame.instance.roleHeadI.getDisplayY()
							+ (RiskFrame.instance.roleHeadI.getHeight() >> 1),
					Graphics.VCENTER | Graphics.HCENTER);
		}
		// 玩家HP
		int hpMax = RiskFrame.instance.roleHPW.getWidth();
		int curHp = Player.player.getCurrentHp();
		int curMaxHp = Player.player.getMaxHp();
		GraphicsUtil.drawRegion(g, roleHpI, 0, 0, getImageWidght(curHp,
				curMaxHp, hpMax), roleHpI.getHeight(), 0,
				RiskFrame.instance.roleHPW.getDisplayX(),
				RiskFrame.instance.roleHPW.getDisplayY(), Graphics.LEFT
						| Graphics.TOP);
		// 玩家MP
		int mpw = RiskFrame.instance.roleMPW.getWidth();
		int curmp = Player.player.getCurrentMp();
		int curMaxMp = Player.player.getMaxMp();
		GraphicsUtil.drawRegion(g, roleMpI, 0, 0, getImageWidght(curmp,
				curMaxMp, mpw), roleMpI.getHeight(), 0,
				RiskFrame.instance.roleMPW.getDisplayX(),
				RiskFrame.instance.roleMPW.getDisplayY(), Graphics.LEFT
						| Graphics.TOP);
		// 玩家经验
		int expw = RiskFrame.instance.roleEXPW.getWidth();
		long curexp = Player.player.getCurrentExp();
		long curMaxexp = Player.player.getMaxExp();
		GraphicsUtil.drawRegion(g, roleExpI, 0, 0, getImageWidght(curexp,
				curMaxexp, expw), roleExpI.getHeight(), 0,
				RiskFrame.instance.roleEXPW.getDisplayX(),
				RiskFrame.instance.roleEXPW.getDisplayY(), Graphics.LEFT
						| Graphics.TOP);
		// 角色等级
		PatternModel pattern = ((Label) RiskFrame.instance.roleLevel)
				.getPattern();
		if (pattern != null) {
			pattern.draw(g, (Player.player.getCurrentGrade() + ""),
					RiskFrame.instance.roleLevel.getDisplayX()
							+ (RiskFrame.instance.roleLevel.width >> 1),
					RiskFrame.instance.roleLevel.getDisplayY()
							+ (RiskFrame.instance.roleLevel.height >> 1),
					Graphics.VCENTER | Graphics.HCENTER);
		}
		if (Player.player.getQiann() > 0) {
			int offX = RiskFrame.instance.rheadWidget.getDisplayX();
			int offY = RiskFrame.instance.rheadWidget.getDisplayY();
			g.translate(offX, offY);
			if (RiskFrame.instance.roleUpadd != null) {
				RiskFrame.instance.roleUpadd.paint(g);
			}
			if (RiskFrame.instance.roleUpadd1 != null
					&& Player.player.isNewPlayer()
					&& (Worker.instance.frameCount >> 3 & 1) == 1) {
				RiskFrame.instance.roleUpadd1.paint(g);
			}
			g.translate(-offX, -offY);
		}
	}

	// 获取条宽度 hp 当前值 maxhp 最大值 mxw 最大宽度
	public static int getImageWidght(long hp, long maxhp, int mxw) {
		maxhp = (maxhp == 0) ? 1 : maxhp;
		long vaule = hp * mxw / maxhp;
		if (vaule >= mxw) {
			return mxw;
		}
		return (int) ((vaule <= 0) ? 2 : vaule);
	}

	/**
	 * Last pointer position, used for world-map drag deltas.
	 */
	private int lastPointerX;
	private int lastPointerY;

	// 画小地图主角点
	private void drawplayerInmini(Graphics g, int x, int y, int w, int color1,
			int color2) {
		int oldcolor = g.getColor();
		g.setColor(color1);
		g.fillRect(x + 1, y + 1, w - 2, w - 2);
		g.setColor(color2);
		g.drawLine(x + 1, y, x + w - 2, y);
		g.drawLine(x + 1, y + w - 1, x + w - 2, y + w - 1);
		g.drawLine(x, y + 1, x, y + w - 2);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + w - 2);
		g.setColor(oldcolor);
	}

	// 画小地图矩形点
	private void drawMiniMapRect(Graphics g, int x, int y, int color1,
			int color2) {
		int oldcolor = g.getColor();
		g.setColor(color1);
		g.fillRect(x, y, 3, 3);
		g.setColor(color2);
		g.drawLine(x + 2, y, x + 2, y + 2);
		g.drawLine(x, y + 2, x + 2, y + 2);
		g.setColor(oldcolor);
	}

	/**
	 * When the player is alone, or only with a view pet, a sync run clears this and the next run
	 * just sets it back, so position is sent every other run; otherwise it is sent every run.
	 */
	private boolean needSynCcoordinate = true;

	/**
	 * Returns false while the board is null; TASK_GETMINIMAP is the only branch that returns true.
	 */
	public boolean run(int taskInnerId) {
		if (getBoard() == null) {
			return false;
		}
		switch (taskInnerId) {

		case TIME_TASK_CHAT:
			if (Chat.chat != null) {
				Chat.chat.chatRun();
				Chat.chat.taskTalkRun();
				Chat.chat.chatHornRun();
				Chat.chat.chatSysRun();
			}
			break;
		case TASK_COORDINATE:
			Player player = Player.player;
			if (player == null) {
				return false;
			}
			if (!needSynCcoordinate) {
				needSynCcoordinate = true;
				break;
			}
			if (player.getCharacter().isSingle()
					|| player.getCharacter().getLength() == 2
					&& player.getViewPet() != null) {
				needSynCcoordinate = false;
			}

			// Protocol (3,0) carries the static risk scene's id. A leader then sends a count of
			// history steps plus one, each step's col and row, and its current tile; others send
			// 0. It ends with the current tile, or -1,-1 when that tile is not walkable. History
			// is cleared before sending, so each step goes out once; two steps give count 3.
			DCharacter character = player.getCharacter();
			Protocol pt = MainMIDlet.logicHandle.createProtocol(
					(byte) 3, (byte) 0);
			pt.singleInSendPeriod = true;
			pt.setBlock(false);
			pt.writeInt(risk.getId());

			Vector historyPaths = character.getHistoryPaths();
			character.cleanHistoryPaths();
			if (player.isLeader()) {
				int pathCount = 0;
				if (historyPaths != null && historyPaths.size() > 0) {
					pathCount = historyPaths.size();
				}
				pt.writeByte(pathCount + 1);
				for (int i = 0; i < pathCount; i++) {
					int[] path = (int[]) ((int[]) historyPaths.elementAt(i));
					pt.writeByte(path[0]);
					pt.writeByte(path[1]);
				}
				pt.writeByte(character.getCol()).writeByte(character.getRow());
			} else {
				pt.writeByte(0);
			}

			boolean canmove = getBoard().canTileMove(character.getCol(),
					character.getRow());
			if (canmove) {
				pt.writeByte(character.getCol()).writeByte(character.getRow());
			} else {
				pt.writeByte(-1).writeByte(-1);
			}
			pt.send();

			// Protocol (3,3) sends the visible tile rectangle as left, top, right and bottom, so
			// bounds (10,5,15,20) go out as 10,5,25,25, followed by the same-screen setting.
			int[] screenTileBounds = board.getScreenTileBounds();
			Protocol pt2 = MainMIDlet.logicHandle.createProtocol(
					(byte) 3, (byte) 3);
			pt2.singleInSendPeriod = true;
			pt2.setBlock(false);
			pt2
					.writeByte(screenTileBounds[0])
					.writeByte(screenTileBounds[1])
					.writeByte(screenTileBounds[0] + screenTileBounds[2])
					.writeByte(screenTileBounds[1] + screenTileBounds[3])
					.writeByte((RiskScene.isOpenAnmt == 2) ? 0 : isOpenSameS)
					.send();

			break;
		// Loads the minimap image named by miniMap, when it is not empty.
		case TASK_GETMINIMAP:
			if (!"".equals(miniMap)) {
				mmapModel = M.instance.getResource(miniMap + ".cpng");
			}
			return true;
		default:
			break;
		}
		return false;
	}

	public void onRemove(int taskInnerId) {

	}

	public String getTaskName() {
		return "RiskSceneTask " + getName();
	}

	/**
	 * Steps the name display backwards 0→2→1→0; showRoleNpcName steps forwards 0→1→2→0, and the
	 * animation pair below works the same way.
	 */
	public void showRoleNpcNameSub() {
		if (isOpenName == 0) {
			isOpenName = 2;
		} else {
			isOpenName--;
		}
	}

	public void showRoleNpcName() {
		if (isOpenName == 2) {
			isOpenName = 0;
		} else {
			isOpenName++;
		}
	}

	public void showRoleAnmtSub() {
		if (isOpenAnmt == 0) {
			isOpenAnmt = 2;
		} else {
			isOpenAnmt--;
		}
	}

	public void showRoleAnmt() {
		if (isOpenAnmt == 2) {
			isOpenAnmt = 0;
		} else {
			isOpenAnmt++;
		}
	}

	/**
	 * Removes this scene's tasks, resources, board, player cache and NPC cache. The static
	 * selfCache is kept, and with the board null, later run calls return false.
	 */
	public void free() {
		M.instance.removeResource("bfg.cpng");
		if (mmapModel != null) {
			M.instance.removeResource(mmapModel.id);
		}
		Worker.instance.removeTask(this);
		if (board != null) {
			board.free();
		}
		this.clearPlayerCache(false);
		this.npcCache.clear();
		this.board = null;
		mmapModel = null;
	}
}
