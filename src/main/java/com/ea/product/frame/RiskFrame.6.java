package com.ea.product.frame;

import com.ea.engine.game._2d2.DBoard;
import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.M;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Module;
import com.ea.product.world.Entity;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.MessageCallback;
import com.ea.util.text.StringUtil;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles map, team and activity packets and keeps the static map-side state they share.
 */
public class RiskFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants, ProtocolConstants, WorkerTask {

	/**
	 * Copied once when the class initialises. A later change to MainMIDlet.logicHandle does not
	 * show up here.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	private static Screen riskScreen;
	public static Entity currentEntity;
	protected Player selectPlayer;
	public static Vector findWayVec;
	public static Widget finwbox1;
	protected Vector nearPlayer;
	public Widget taskZy;

	protected int rewaID = 0;
	protected Hashtable activHash;
	protected DataProvider[][] acti_Data;

	protected boolean procMapSucc(Protocol pt) {
		int aresult;
		int amap;
		int ax;
		switch (pt.combineCommand()) {
		case 759:
			aresult = pt.readInt();
			RiskScene.risk.removeNpx(aresult);
			break;
		case 760:
			String mess = pt.readUTF();
			RiskScene.loadRisk = new RiskScene();
			RiskScene.loadRisk.initLoadMap(mess);
			if (!MainMIDlet.isAndroidPlatform()) {
				// Worker frames slow to 1000 ms while the map loads, except on Android. Case 762
				// puts them back to 50 ms.
				Worker.setFrameDuration(1000);
			}
			break;
		case 761:
			amap = pt.readUByte();
			ax = pt.readUByte();
			Player.player.getCharacter().setTilePosition(amap, ax);
			Worker.instance.pushTask(this, 4369);
			break;
		case 762:
			// Without a board this packet is ignored and its monster count is not read.
			if (RiskScene.risk.getBoard() == null)
				break;
			byte monstNum = pt.readByte();
			// A monster count of zero gives a rand of 0; any other count gives 3.
			Player.player.setRand(monstNum == 0 ? 0 : 3);
			enterMap();
			Worker.setFrameDuration(50);
			break;
		case 763:
			if (RiskScene.risk.getBoard() == null) {
				logicHandle.createProtocol((byte) 3, (byte) 8).writeUTF(RiskScene.risk.getName()).send();
				break;
			}
			int num = pt.readByte();
			for (int i = 0; i < num; i++) {
				Entity entity = new Entity(pt.getInputStream(), "npc");
				entity.initMenu(pt.getInputStream());
				// Every entity is parsed even when it is not added, so the stream position stays
				// correct.
				if (RiskScene.risk.getBoard() != null) {
					RiskScene.risk.addNpc(entity);
				}
			}
			break;
		case 764:
			Player.player.setRand(pt.readInt());
			break;
		case 767:// cho phep vao ban do
			if (RiskScene.risk != null) {
				RiskScene.risk.free();
				RiskScene.risk = null;
			}
			if (MainMIDlet.isNokia7370())
				M.instance.freeExpiredCache();
			else
				M.instance.cleanCache();

			if (nearPlayer != null)
				nearPlayer.removeAllElements();

			System.gc();
			Thread.yield();
			M.foregroundloading = true;
			RiskScene risk = new RiskScene(pt.getInputStream());
			int col = pt.readUByte();
			int row = pt.readUByte();
			Player.player.stop();
			Player.player.getCharacter().getFirst().setTilePosition(col, row);
			RiskScene.risk = risk;
			Player.player.setBattleContnue();
			break;
		case 771:// tong hop roles 3*3
			try {
				Vector nearTemp = new Vector();
				byte teams = pt.readByte();
				Hashtable curPlayers = new Hashtable();
				int myLeaderId = -1;
				Hashtable selfPlayers = new Hashtable();
				for (int i = 0; i < teams; i++) {
					int leaderId = pt.readInt();
					String flyUtf = pt.readUTF();
					int pathCount = pt.readByte();
					int[][] paths = new int[pathCount][2];
					boolean issend = false;
					int[] screenTileBounds = null;
					if (RiskScene.risk.getBoard() != null)
						screenTileBounds = RiskScene.risk.getBoard()
								.getScreenTileBounds();
					for (int j = 0; j < pathCount; j++) {
						paths[j][0] = pt.readUByte(); // x
						paths[j][1] = pt.readUByte(); // y
						if (!issend && screenTileBounds != null
								&& MathUtil.pointInRect(paths[j][0],
										paths[j][1], screenTileBounds[0],
										screenTileBounds[1],
										screenTileBounds[2],
										screenTileBounds[3])) {
							issend = true;
						}
					}
					Player leader = null;
					int memberCount = pt.readByte();
					// calculateLeader stays true while the own team is built. It is cleared early
					// if the local player is its leader, and always cleared once team 0 ends.
					if (i == 0) {
						Player.player.calculateLeader = true;
						myLeaderId = leaderId;
						issend = true;
					}
					for (int j = 0; j < memberCount; j++) {
						int roleId = pt.readInt();
						int petId = pt.readInt();
						short state = pt.readShort();
						if (issend) {
							Player player = RiskScene.risk.getPlayerOnMap(
									roleId, petId, myLeaderId == leaderId);
							player.setState(state);
							if (myLeaderId == leaderId) {
								selfPlayers.put(new Integer(roleId), player);
							}
							curPlayers.put(new Integer(roleId), player);
							// A player with no tile yet starts at the first path point. This needs
							// pathCount of at least 1, or the outer catch ends parsing.
							if (player.getCharacter().getCol() == -1
									|| player.getCharacter().getRow() == -1) {
								player.getCharacter().setTilePosition(
										paths[0][0], paths[0][1]);
							}
							player.setState(state);
							if (j == 0) {
								leader = player;
								leader.getCharacter().resetAll();
								RiskScene.risk.addPlayer(leader);
								if (Player.player == leader)
									Player.player.calculateLeader = false;
							} else {
								DCharacter last = leader.getCharacter()
										.getLast();
								RiskScene.risk.addFollower(last, player
										.getCharacter());
								RiskScene.risk.addPlayer(player);
							}
							if (player.getViewPet() != null) {
								RiskScene.risk.addFollower(
										player.getCharacter(), player
												.getViewPet().getCharacter());
							}
							String oldFly = player.getString("flyf");
							AnimationModel playAni = player
									.getAnimationModel();
							// The fly effect is refreshed only when its value changed and an
							// animation model is loaded.
							if (!flyUtf.equals(oldFly) && playAni != null) {
								player.set("flyf", flyUtf);
								player.updateFlyx();
							}
							String fbmorph = player.getString("fbxx");
							if (!fbmorph.startsWith("fabao_")) {
								if ("".equals(fbmorph)
										&& !"".equals(player.oldFb)) {
									player.updateFabo();
								}
								if (!player.fab_morph.equals(fbmorph)
										&& playAni != null) {
									player.updateFboMt();
								}
							} else {
								if (!player.oldFb.equals(fbmorph)) {
									player.updateFabo();
								}
							}

							if (player.getId() != Player.player.getId()) {
								nearTemp.addElement(player);
							}
						}
					}
					issend = false;
					// Only remote leaders get the move path. Followers trail them through
					// addFollower, and the local player's route is left alone.
					if (leader != null && leader != Player.player) {
						for (int j = 0; j < paths.length; j++) {
							leader.getCharacter().addMovePath(paths[j][0],
									paths[j][1]);
						}
					}
					if (i == 0) {
						Player.player.calculateLeader = false;
					}
				}
				// Players listed here carry no position. They only go into nearPlayer, not onto
				// the map.
				byte playnum = pt.readByte();
				for (int i = 0; i < playnum; i++) {
					Player play = new Player();
					play.set("id", pt.readInt());
					play.set("name", pt.readUTF());
					play.set("grade", pt.readShort());
					play.set("job", pt.readUTF());
					play.set("sex", pt.readUTF());
					play.set("stanm", pt.readUTF());
					nearTemp.addElement(play);
				}
				RiskScene.risk.clearPlayerCache(selfPlayers, true);
				RiskScene.risk.clearPlayerCache(curPlayers, false);
				nearPlayer = nearTemp;
			} catch (Exception e) {
				Log.debug("riskFrame 3*3", e);
			}
			break;
		case 772:
			Player.player.getCharacter().cleanPatrolMove();
			freeFind1Way();
			findWayVec = new Vector();
			short roadnum = pt.readShort();
			for (int i = 0; i < roadnum; i++) {
				String uuu = pt.readUTF();
				findWayVec.addElement(uuu);
			}
			int atox = pt.readUByte();
			int atoy = pt.readUByte();
			// The route is a list of name strings followed by one int[] {x, y} target as the last
			// element.
			findWayVec.addElement(new int[] { atox, atoy });

			// The find-way window opens only when a path exists. Touch devices get a window,
			// others a popup box.
			boolean ishavePath = continueFindWay();
			if (ishavePath) {
				if (MainMIDlet.isTouchSupport())
					finwbox1 = MainMIDlet.showWindow("fnwy", null);
				else
					finwbox1 = MainMIDlet.showPopupBox("fnwy", null);
			}
			break;
		case 774:
			String utf = pt.readUTF();
			MainMIDlet.alert(utf, new String[] { "Quay lại" },
					new String[] { "close" });
			break;
		case 775:
			int mapid = pt.readInt();
			short npcnum = pt.readShort();
			PopupBox box = null;
			List list = null;
			// With a count of zero or less no box is built. Entries are still read so the stream
			// stays aligned.
			if (npcnum > 0) {
				if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
					box = MainMIDlet.loadPopupBox("ptst", null);
					((ActionWidget) box.getWidget("title"))
							.setText("Danh sách npc");
					((Label) box.getWidget("ltme")).setText("Tên NPC");
					((Label) box.getWidget("rtme")).setText("Toạ độ");
				} else {
					box = MainMIDlet.loadPopupBox("splt", null);
				}
				list = (List) box.getWidget("ptlt");
			}
			for (int i = 0; i < npcnum; i++) {
				String npcname = pt.readUTF();
				int x = pt.readUByte();
				int y = pt.readUByte();
				if (box != null) {
					DataProvider data = new DataProvider();
					data.setValue("left", npcname);
					// Only these devices use the two-column layout with "(x,y)" coordinates.
					if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
						data.setValue("right", "(" + x + "," + y + ")");
					}
					ActionWidget listitem = (ActionWidget) list.addItem(data);
					listitem.setOnAction("senf(" + mapid + "," + x + "," + y
							+ ")");
				}
			}
			if (box != null) {
				MainMIDlet.showPopupBox(box);
			}
			break;
		case 776:
			try {
				DataInputStream dis = pt.getInputStream();
				byte[] contents = new byte[pt.content.getRecvSize()];
				try {
					dis.readFully(contents);
					dis.reset();
					DBoard board = (DBoard) M.instance.getResource(dis);
					RiskScene.risk.setBoard(board);

					if (M.saveServerResource2Rms) {// luu vao rms
						if (M.instance.saveResourceToRms(
								board.id, contents)) {
							saveMapVersion(RiskScene.risk.getName(),
									board.version);
						} else {
							Log.warn("Lưu dữ liệu bản đồ thất bại ");
						}
					}
				} catch (Exception e) {
					Log.error("3-8Thất bại", e);
				} finally {
					if (dis != null) {
						dis.close();
						dis = null;
					}
					contents = null;
				}
			} catch (Exception e) {
				Log.error("RiskFram create board", e);
			}
			break;
		}
		// Returns true for every packet whose main command is 3, whether or not one of the cases
		// above handled it.
		return pt.cmdMain == 3;
	}

	/**
	 * team
	 * 
	 * @param pt
	 * @return
	 */
	protected boolean procTeamSucc(Protocol pt) {
		Widget screen;
		switch (pt.combineCommand()) {
		case 4101:
		case 4112:
		case 4113:
		case 4115:
			goScreenMessage("go", new String[] { "team" });
			return true;
		case 4110:
			screen = MainMIDlet.getDesktopWidget("team");
			selectPlayer = null;
			if (screen == null)
				screen = MainMIDlet.showAuto("team", new DataProvider());
			List myTeam = (List) screen.getWidget("mytmlt");
			myTeam.removeAllItems();
			int memberCount = pt.readShort();
			for (int i = 0; i < memberCount; i++) {
				Player player = new Player();
				int roleid = pt.readInt();
				String name = pt.readUTF();
				short state = pt.readShort();
				String facn = pt.readUTF();
				String level = pt.readUTF();
				int petid = pt.readInt();
				// A one-member team lists nobody, but each member's fields are still read.
				if (memberCount > 1) {
					player.set("id", roleid);
					player.set("name", name);
					player.set("petid", petid);
					player.set("memb", memberCount);
					// State bit 2 marks a member as temporarily away. The first entry is shown as
					// leader only when that bit is clear.
					if (i == 0 && (state & 2) != 2) {
						player.setValue("left", name + "[Đội trưởng]");
					} else if ((state & 2) == 2) {
						player.setValue("left", name + "[Tạm thoát]");
					} else {
						player.setValue("left", name);
					}
					player.setValue("right", facn);
					player.setValue("mid", level);
					myTeam.addItem(player);
				}
			}
			String zhenftag = pt.readUTF();
			// An unknown formation tag shows an empty name. An empty tag also gives an empty
			// description.
			screen.getDataProvider().setValue(
					"zfnam",
					Config.getZfName(zhenftag) == null ? "" : Config
							.getZfName(zhenftag));
			screen.getDataProvider().setValue("zftag", zhenftag);
			screen.getDataProvider().setValue(
					"desc",
					zhenftag.equals("") ? "" : UI.getMessage(zhenftag
							+ "_mes"));

			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				String[] optMenu = new String[] { "rinftm", "prvtm", "apptm","kicktm","awaytm","retntm","leavtm"};
				MainFrame.instance.setWidgetEnabled(screen, null, optMenu);
				String[] findmenu = new String[] { "tminfo", "jnteam" };
				MainFrame.instance.setWidgetEnabled(screen, null, findmenu);
			}
			return true;
		case 4111:
			screen = UI.getCurrentScreen();
			List fdTeam = (List) screen.getWidget("fdtmlt");
			fdTeam.removeAllItems();
			int teamCount = pt.readShort();
			for (int i = 0; i < teamCount; i++) {
				Player player = new Player();
				int teamid = pt.readInt();
				player.set("id", teamid);
				player.setValue("left", pt.readUTF());
				player.setValue("mid", pt.readUTF());
				player.setValue("right", pt.readUTF());
				fdTeam.addItem(player);
			}
			return true;
		case 4114:
			String utf = pt.readUTF();
			MainMIDlet.alert(utf, new String[] { "Quay lại" },
					new String[] { "close" });
			return true;
		}
		return false;
	}

	/**
	 * activities and rewards
	 * 
	 * @param pt
	 * @return
	 */
	protected boolean procActivSucc(Protocol pt) {
		Widget widget;
		switch (pt.combineCommand()) {
		case 4116:
			widget = MainMIDlet.getDesktopWidget("acti");
			// If the activity screen is not open, the packet is left unread.
			if (widget == null) {
				return true;
			}
			List maillist = (List) widget.getWidget("list");
			maillist.removeAllItems();
			// Seven groups are read. Only group 0 is listed now, and all of them are kept in
			// acti_Data for later paging.
			acti_Data = new DataProvider[7][];
			for (int i = 0; i < 7; i++) {
				short num = pt.readShort();
				acti_Data[i] = new DataProvider[num];
				for (int j = 0; j < num; j++) {
					int activId = pt.readInt();
					String name = pt.readUTF();
					String time = pt.readUTF();
					String type = pt.readUTF();
					String numr = pt.readUTF();
					DataProvider data = new DataProvider();
					data.setValue("cid", activId);
					data.setValue("left", name);
					data.setValue("left1", time);
					data.setValue("right", type);
					data.setValue("right1", numr);
					if (i == 0) {
						maillist.addItem(data);
					}
					acti_Data[i][j] = data;
				}
			}
			
			// On Android the first page tab is pressed so its list is shown.
			if(MainMIDlet.isAndroid()){
				ActionWidget pag0 = (ActionWidget) widget.getWidget("z1");
				pag0.processActionEvent();
			}
			return true;
		case 4117:
			Module mod = new Module();
			mod.init(pt.getInputStream(), "acti");
			// Cached by module id, so a repeat id replaces the earlier entry.
			activHash.put(new Integer(mod.getId()), mod);
			showActiInfo(getActivDes(mod));
			return true;
		case 4142:
			short sevnum = pt.readShort();
			// Columns are id, tag, left text and right text. All rows are read before the widget
			// is looked up.
			String[][] listStr = new String[sevnum][4];
			for (int j = 0; j < sevnum; j++) {
				listStr[j][0] = pt.readInt() + "";
				listStr[j][1] = pt.readUTF();
				listStr[j][2] = pt.readUTF();
				listStr[j][3] = pt.readUTF();
			}
			widget = MainMIDlet.getDesktopWidget("rewa");
			if (widget == null) {
				if(MainMIDlet.isAndroid()){
					widget = MainMIDlet.showPopupBox("rewa", new DataProvider());
				}else{
					widget = MainMIDlet.setCurrentScreen("rewa", new DataProvider());
				}
			}
			List list = (List) widget.getWidget("rewali");
			list.removeAllItems();
			for (int j = 0; j < listStr.length; j++) {
				DataProvider data = new DataProvider();
				data.setValue("left", listStr[j][2]);
				data.setValue("right", listStr[j][3]);
				data.setValue("id", listStr[j][0]);
				data.setValue("tag", listStr[j][1]);
				list.addItem(data);
			}
			return true;
		case 4143:
			rewaID = 0;
			// Clears the selected reward id and sends the (16,46) request again.
			logicHandle.createProtocol((byte) 16, (byte) 46).send();
			return true;
		}
		return false;
	}

	/**
	 * Builds the activity text with <br/> separators. The NPC line is a green findw(map,x,y) link,
	 * added only when npcn is not empty.
	 */
	protected String getActivDes(Module mod) {
		StringBuffer sb = new StringBuffer();
		sb.append("Tên hoạt động:").append(mod.getName()).append("<br/>");
		sb.append("Loại hoạt động:").append(mod.getType()).append("<br/>");
		sb.append("Cấp tham gia::").append(mod.getGrade()).append("<br/>");
		sb.append("Số người tham gia::").append(mod.getString("nop"))
				.append("<br/>");
		sb.append("Thời gian hoạt động:").append(mod.getString("time"))
				.append("<br/>");
		String npc = mod.getString("npcn");
		if (!"".equals(npc)) {
			String action = "findw(" + mod.getInt("npcm") + ","
					+ mod.getInt("npcx") + "," + mod.getInt("npcy") + ")";
			String npcP = StringUtil.combineXml(npc, "a", new String[] { "href",
					action, "ct", "cgreen" });
			sb.append("NPC hoạt động:").append(npcP).append("<br/>");
		}
		sb.append("Phần thưởng hoạt động:").append(mod.getString("desc"));
		return sb.toString();
	}

	/**
	 * shows the activity details
	 * 
	 * @param mes
	 */
	protected void showActiInfo(String mes) {
		DataProvider data = new DataProvider();
		data.setValue("desc", mes);
		if (MainMIDlet.isAndroid()) {
			MainMIDlet.showPopupBox("inff", data);
		} else {
			MainMIDlet.setCurrentScreen("inff", data);
		}
	}

	/**
	 * Returns true only for 3098, which stops the role timer task.
	 */
	public boolean procError(Protocol pt) {
		switch (pt.combineCommand()) {
		case 3098:
			SkillFrame.instance.stopRoleTimerTask(5256704);

			return true;
		}
		return false;
	}

	/**
	 * Widgets are freed first, then the scene and its player cache. The 4368 task is removed only
	 * if it is queued.
	 */
	public void free() {

		this.freeWidget();
		
		if (RiskScene.risk != null) {
			RiskScene.risk.clearPlayerCache(true);
			RiskScene.risk.free();
			RiskScene.risk = null;
		}
		
		boolean ishave = Worker.instance.containTask(this, 4368);
		if (ishave) {
			Worker.instance.removeTask(this, 4368);
		}
		
		RiskFrame.riskScreen = null;
		RiskFrame.currentEntity = null;

		selectPlayer = null;
		taskZy = null;
	}

}
