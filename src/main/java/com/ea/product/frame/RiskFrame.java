/*
 * Runs the in-map game screen. It builds the map screen's widgets once, passes UI message tags
 * through a fixed chain of handlers, and applies server replies through a chain of per-area
 * parsers. Most screen handlers first check that their own screen is on the desktop, then turn a
 * tap into a request on logicHandle. The matching reply case fills that screen's list or popup.
 * Several pieces of state are shared between a tag and the tags or replies that follow it: the
 * singleton instance, the static way-finding queue with its two boxes, and the row last picked
 * (selectPlayer, selectModule, topModule). Map replies build a new RiskScene, attach its board and
 * NPCs, and call enterMap. The class is also a WorkerTask that refreshes the map buffer and runs a
 * per-minute countdown.
 */
package com.ea.product.frame;
import com.ea.engine.core.EaMIDlet;
import com.ea.engine.game._2d2.DBoard;
import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.game._2d2.DData;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.ImageModel;
import com.ea.engine.model.M;
import com.ea.engine.model.PropertyModel;
import com.ea.engine.script.Script;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Chip;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.Menu;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.Window;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Creature;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.module.Task;
import com.ea.product.world.Entity;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.Log;
import com.ea.util.MathUtil;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.SmsMessage;
import com.ea.util.structure.LinkedHashtable;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;
import com.ea.util.text.StringUtil;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * 冒险场景界面及其消息处理
 *
 * <p>Description: 【风险】类</p>
 *
 * Handles team and system-menu messages, map version records, protocol replies and entering the
 * map scene. Every handler returns true when it takes the message or protocol and false to let the
 * caller try others.
 *
 * Handles map, team and activity packets and keeps the static map-side state they share.
 *
 * Handles UI message tags for the gang screens and turns them into requests on logicHandle. Each
 * handler returns false when its screen is not on the desktop or the tag is not its own, so the
 * caller can pass the tag on.
 *
 * @see FrameConstants
 * @see Script
 */
public class RiskFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants,  ProtocolConstants, WorkerTask {

	/**
	 * Each row is read as [0] left text, [1] right text and [2] description. "showsme" makes one
	 * list row per entry, and "menu" on the dljl screen shows column [2] of the row whose "index"
	 * was picked. The array must be set before either tag arrives.
	 */
	public static String[][] showsmeMes;

	/**
	 * 唯一实例
	 */
	public static RiskFrame instance                  = null;

	/**
	 * A static copy of MainMIDlet.logicHandle, taken when the class loads. Every request in this
	 * file is built and sent through it. Replies come back through procSucc and procError. The
	 * gang post-change requests also set this instance as their listener, so reply 3080 can read
	 * their attributes back.
	 */
	public static ProtocolHandle logicHandle          = MainMIDlet.logicHandle;

	/**
	 * Lazy singleton. Several static paths use the instance field directly rather than this
	 * method: removeWindowNpc, the "senf" branches and setREFTimeCont. getInstance must have run
	 * before any of them is reached, or they fail on null.
	 */
	public static RiskFrame getInstance() {
		if (instance == null) {
			instance = new RiskFrame();
		}
		return instance;
	}

	/**
	 * Cache for the map screen, filled by getRiskScreen. free() sets it back to null, so the next
	 * getRiskScreen reloads risk.ui and assigns every widget field again.
	 */
	private static Screen riskScreen;
	public static Entity currentEntity;

	/**
	 * Set when a player row is picked: "actrl" in the nearby list, "slmytm" in the own team, or
	 * "slfdtm" among found teams. Later menu tags read it. Most of the interaction tags set it
	 * back to null after sending, while the team tags leave it in place.
	 */
	protected Player selectPlayer;


	/**
	 * Way-finding queue built by reply 772. It holds zero or more map-name Strings, in travel
	 * order, followed by exactly one int[]{col,row} target. continueFindWay reads the head and
	 * moves toward it. runFindWay drops the target once the character stands on it.
	 */
	public static Vector findWayVec;

	/**
	 * 寻路的WINDOW窗体
	 */
	public static Widget finwbox1,finwbox2;

	/**
	 * Replaced as a whole by reply 771. That reply fills it with the drawn players other than the
	 * local one, plus the plain extra entries at the end of the packet. Reply 767 empties it, and
	 * "inac" lists it.
	 */
	protected Vector nearPlayer;//附近玩家列表

	/**
	 * 清空点击寻路数据
	 */
	public static void freeWayVec() {
		// The vector is emptied in place rather than set to null. runFindWay then still sees a
		// non-null, empty queue while the "fnwy" box is open, and calls freeFind1Way on its next
		// pass.
		if (findWayVec != null) {
			findWayVec.removeAllElements();
		}
	}

	/**
	 * 自动循环点击地图
	 */
	public static boolean continueFindWay() {
		// Returns true when a move was issued toward the head entry, or when a same-map name was
		// dropped. Returns false when nothing is queued, when the board has no exit to the named
		// map, or when the player already stands on the target.
		if (findWayVec == null || findWayVec.size() == 0) {
			return false;
		}
		// Worked case: the queue is ["B", [10,4]] while the player is on map A. "B" is looked up
		// on A's board, and the player walks to the cell whose goto map is B. After the map
		// change, enterMap calls this again: "B" now equals the scene name, so it is dropped, and
		// the recursive call walks to (10,4).
		Object name = findWayVec.elementAt(0);
		if (name instanceof String) {
			if (name.equals(RiskScene.risk.getName())) { // 如果地图名相同
				findWayVec.removeElementAt(0);
				continueFindWay();
				return true;
			}
			// The name is a map name, not a file name. A null result means the current board has
			// no exit toward it. The whole queue and both boxes are then cleared, and the
			// findw_mes0 message is shown.
			DData data = getMapNameData((String) name);
			if (data == null) {
				freeWayVec();
				MainMIDlet.info(UI.getMessage("findw_mes0"));
				return false;
			}
			// onPointerMove receives the exit cell's column and row, as a tap on that cell of the
			// map would.
			RiskScene.risk.onPointerMove(data.col, data.row);
		} else {
			// Any entry that is not a String is taken to be the int[]{col,row} that reply 772
			// appends last.
			int[] xy = (int[]) (int[]) name;
			// If the player already stands on the target, way-finding ends here: both boxes are
			// removed and the queue is emptied.
			if (Player.player.getCharacter().getCol() == xy[0] && Player.player.getCharacter().getRow() == xy[1]) {
				freeFind1Way();
				return false;
			}
			RiskScene.risk.onPointerMove(xy[0], xy[1]);
		}

		return true;
	}

	/**
	 * 根据地图名找到地图数据在哪里。
	 * @param mapname 地图名（警告！并非是地图文件名）
	 */
	protected static DData getMapNameData(String mapname) {
		// Scans the whole cell grid of the current board in row-major order, skipping null cells,
		// and returns the first cell whose getGotoMapName equals mapname. If two exits lead to the
		// same map, the one with the lower row index, then the lower column index, is used.
		DData[][] data = RiskScene.risk.getBoard().getDatas();

		int n = data.length;
		for (int i = 0; i < n; i++) {
			int m = data[i].length;
			for (int j = 0; j < m; j++) {
				if (data[i][j]!=null&&mapname.equals(data[i][j].getGotoMapName())) {
					return data[i][j];
				}
			}
		}
		return null;
	}

	/**
	 * 寻路运行
	 */
	public void runFindWay() {
		// Does nothing until a queue exists and the player, its character and the character's move
		// paths are all present. It only acts while the "fnwy" box is on the desktop.
		if (findWayVec != null) {
			if (Player.player == null
					|| Player.player.getCharacter() == null
					|| Player.player.getCharacter().getMovePaths() == null) {
				return;
			}
			Widget widget = MainMIDlet.getDesktopWidget("fnwy");
			if (widget != null) { // 寻路窗体存在
				// An empty queue while the box is still shown means the last target was reached
				// and dropped below. The boxes are closed and the queue is cleared.
				if (findWayVec.size() == 0) { // 寻路结束
					freeFind1Way();
					return;
				}
				Object name = findWayVec.elementAt(0);
				// When the current walk leg has stopped, the "moving" box finwbox1 is swapped for
				// its buffered "fnwy1" box, which is kept in finwbox2. On that box, "cfind"
				// continues with the next step and "efind" stops. A window or a popup is used
				// according to touch support, the same choice made when finwbox1 was shown.
				if (Player.player.getCharacter().isStoped()) { // 走路做完
					if (MainMIDlet.isTouchSupport()) {
						finwbox2 = ((Window) finwbox1).getBufferWidget("fnwy1");
						finwbox1.remove();
						MainMIDlet.showWindow((Window) finwbox2);
					} else {
						finwbox2 = ((PopupBox) finwbox1).getBufferWidget("fnwy1");
						finwbox1.remove();
						MainMIDlet.showPopupBox((PopupBox) finwbox2);
					}
					// finwbox1 is set to null so that freeFind1Way and later passes do not remove
					// it again. The early return also means the target check below runs only while
					// the character is still moving.
					finwbox1 = null;
					return;
				}
				// A String head is left for continueFindWay to handle. Only the final coordinate
				// is removed here, once the character stands on it, so the next pass finds the
				// queue empty and closes the boxes.
				if (!(name instanceof String)) {
					int[] xy = (int[]) (int[]) name;
					if (Player.player.getCharacter().getCol() == xy[0]
							&& Player.player.getCharacter().getRow() == xy[1]) {
						findWayVec.removeElementAt(0);
					}
				}
			}
		}
	}

	/**
	 * Worker task ids. run(), procMapSucc, procRelationSucc and free() use the literals 4369 and
	 * 4368 rather than these names, so any change here must be made at those places as well.
	 */
	public static final int TASK_REF_MAP = 4369;
	public static final int TASK_REF_TIME = 4368;

	// 窗体

	/** 左上地图小图标Frame */
	public Widget miniMap;
	/** 当前聊天Frame */
	public Widget chatWidget;
	/** 任务聊天Frame */
	public Widget chatTaskWidget;
	/** 系统聊天Frame */
	public Widget chatSysWidget;
	/** 人物头像Frame */
	public Widget rheadWidget;
	/** 宠物头像Frame */
	public Widget pheadWidget;
	/** 邮件提醒 */
	public Widget mailureadWidget;
	/** 包裹已满提醒 */
	public Widget bagFullWidget;


	/** 主角的血条控件 */
	public Widget roleHeadI, roleHPW, roleMPW,roleEXPW,roleLevel,roleUpadd,roleUpadd1;

	/**宠物头像  */
	public Animation petHeadAniW;

	/** 宠物的血条控件 */
	public Widget petHPW, petMPW,petEXPW,petLevel,petUpadd,petUpadd1;

	/** 人物位置 */
	public Widget rolePos;
	/** 包裹已满图片 */
	public Image bagFullImage;

	/** 小地图开关 */
	public Widget slmap;
	/** 快捷查看角色面板 */
	public Widget goRoleFo;
	/**宠物信息 */
	public Widget goPetFo;
	/**任务追踪 */
	public Widget taskZy;
	/** 地图名称 */
	public Widget mapName;

	/** 系統和世界消息  */
	public Widget onlineMess;
	/** 关闭按钮  */
	public Widget clogs,clogs1;
	/** 快捷键屏  */
	public Widget operateArea;

	/** 快捷键板  */
	public ImageModel operateBoard;
	/** 操作摇杆  */
	public ImageModel operateRocker;

	/**快捷键板透明 */
	public ImageModel operateBoardAlpha;
	/** 操作摇杆透明 */
	public ImageModel operateRockerAlpha;

	/** 本部聊天窗体广播*/
	public Widget chat_radio_widget;

	/**
	 * Loaded only when isNokiaN97, isAndroid or isAndroid480 is true. On other devices it stays
	 * null.
	 */
	public AnimationModel point;

	/** 人物等级显示条*/
	public Widget roleUpgrade;
	/** 人物文字显示条*/
	public Widget sevenShow;
	/** 飞天包控件*/
	public Widget flybu;
	/** 包子星斗*/
	public Text bzxdWidget;//行动力显示

	/** 得到jar里面Risk.ui对应的Screen frame */
	public Screen getRiskScreen() {
		// Builds the screen only on the first call. Later calls return the cached screen untouched
		// until free() resets riskScreen. Most of the lookups below are not null-checked, so
		// risk.ui must define rhead and phead together with the sub-widgets read from them.
		if (riskScreen == null) {
			riskScreen = MainMIDlet.loadScreen("risk", null);

			this.miniMap = riskScreen.getWidget("smap");
			this.chatWidget = riskScreen.getWidget("rtme");
			this.chatTaskWidget = riskScreen.getWidget("rtkm");
			this.chatSysWidget = riskScreen.getWidget("rtsy");
			this.rheadWidget = riskScreen.getWidget("rhead");
			this.pheadWidget = riskScreen.getWidget("phead");
			this.mailureadWidget = riskScreen.getWidget("mured");
			this.bagFullWidget = riskScreen.getWidget("bful");
			this.rolePos= riskScreen.getWidget("ppos");
			this.chat_radio_widget = riskScreen.getWidget("rtra");

			onlineMess = riskScreen.getWidget("onme");
			mapName = riskScreen.getWidget("mapn");
			// taskZy is taken from getBufferWidget rather than getWidget. It is therefore kept off
			// the desktop until showTaskZyWindow shows it with showAuto.
			taskZy = riskScreen.getBufferWidget("tkzy");
			roleUpgrade = riskScreen.getWidget("roleupge");
			sevenShow = riskScreen.getWidget("sevshow");

			// Cast to Text. Reply 3071 writes the action-point line into it and hides it when the
			// value is 0.
			bzxdWidget =(Text) riskScreen.getWidget("bzxd");
			// The screen's other widgets mark where the scene draws (heads, minimap, banner,
			// icons): a tap falls through them to the map, which acts on taps on them itself. The
			// labels of keys ("Menu", "Bản đồ", "Thất tinh [7]") take a tap, which runs their key.
			for (Widget w = riskScreen.getChild(); w != null; w = w.next) {
				w.setPenetrable(w != riskScreen.getWidget("rik") && !w.hasShortcuts());
			}

			// The 91cent widget is shown only when is91Channel() is true.
			if (MainMIDlet.is91Channel()) {
				Widget sj91cent = riskScreen.getWidget("91cent");
				if (sj91cent != null) {
					sj91cent.setVisible(true);
				}
			}
			// Android branch. It loads the control board and rocker images and makes a clone of
			// each with transparency 100, then looks up the Android-only shortcut widgets.
			if (MainMIDlet.isAndroid()) {

				operateArea = riskScreen.getWidget("opte");
				operateBoard = (ImageModel) M.instance.getClientResource("ui_op_00.cpng");
				operateRocker = (ImageModel) M.instance.getClientResource("ui_op_10.cpng");
				operateBoardAlpha = (ImageModel) operateBoard.clone(null,true);
				operateBoardAlpha.setTransparence(100);
				operateRockerAlpha = (ImageModel) operateRocker.clone(null,true);
                operateRockerAlpha.setTransparence(100);

				slmap = riskScreen.getWidget("slmap");
				goRoleFo = riskScreen.getWidget("goroinfo");
				goPetFo = riskScreen.getWidget("gopeinfo");
				clogs = riskScreen.getWidget("clogs");
				clogs1 = riskScreen.getWidget("clogs1");

				flybu = riskScreen.getWidget("flybu");

				// flybu is shown only at grade 20 or above. The check runs once, when the screen
				// is first built, so a later level-up does not change it until the screen is
				// rebuilt.
				if(flybu!=null){
					if(Player.player.getShort("grade")>=20){
						flybu.setVisible(true);
					}else{
						flybu.setVisible(false);
					}

				}

			}else if(MainMIDlet.isPlatFormCmcc()){

				// On the isPlatFormCmcc branch, the cmcccz and jycmcc entries are hidden when they
				// exist.
				Widget cmccCz = riskScreen.getWidget("cmcccz");
				if(cmccCz!=null){
					cmccCz.setVisible(false);
				}
				Widget cmccJy = riskScreen.getWidget("jycmcc");
				if(cmccJy!=null){
					cmccJy.setVisible(false);
				}
			}
			else {
				/** **********游戏支付选项载入**********/
				PropertyModel pay = (PropertyModel) M.instance.getClientResource("pay.bprp");
				// The key is "mitems." followed by CHANNEL up to its first dot. For example,
				// CHANNEL "abc.7" gives "mitems.abc", and a CHANNEL without a dot is used whole.
				String payChanel = "mitems."
						+ (MainMIDlet.CHANNEL.indexOf(".") == -1 ? MainMIDlet.CHANNEL : MainMIDlet.CHANNEL
						.substring(0, MainMIDlet.CHANNEL.indexOf(".")));
				String[] payChanelItem = null;
				// The channel entry may hold one String or a list, and a single String is wrapped
				// into a one-element array. When the channel has no entry at all, the generic
				// "mitems" list is used instead.
				Object channelItem = pay.get(payChanel);
				if (channelItem instanceof String) {
					payChanelItem = new String[] { (String) channelItem };
				} else {
					payChanelItem = pay.getStrings(payChanel);
				}
				if (payChanelItem == null) {
					payChanelItem = pay.getStrings("mitems");
				}
				if (payChanelItem != null) {
                    List list = (List) riskScreen.getWidget("rech");
                    if (list != null) {
                        Widget czjlItem = list.getWidget("czjl");
                        // quickNum numbers the rows from 1 and also indexes keyValue to pick each
                        // row's shortcut value.
                        int quickNum = 1;
                        int[] keyValue = { 0, 1024, 2048, 4096, 8192, 16384, 32768,
                                65536, 131072, 262144, 524288 };
                        for (int i = 0; i < payChanelItem.length; i++) {

                            DataProvider dataProvider = new DataProvider();
                            dataProvider.setValue("type", payChanelItem[i]);
                            // Each channel id has its own entry: [0] is the row title and [1] the
                            // option code. onRechargeListMessage later branches on that code:
                            // "scn", "brw", "clt", "sms" or "pop".
                            String[] temp = pay.getStrings(payChanelItem[i]);
                            dataProvider.setValue("opt", temp[1]);

                            // On the isNokiaN97 and isAndroid480 layouts, deleteSpeStr strips the
                            // fixed prefix text from the title, and the row gets neither a number
                            // nor a shortcut.
                            if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
                                temp[0]=MainFrame.deleteSpeStr(temp[0], "Nạp thẻ ");
                                dataProvider.setValue("title", temp[0]);
                                list.addItem(dataProvider).setDataProvider(dataProvider);
                            }else{
                                // On other layouts, the title gets a digit prefix and a shortcut.
                                // With three channels the rows read "1…", "2…" and "3…" with
                                // keyValue[1] to keyValue[3], and quickNum ends at 4 for the czjl
                                // row. Later, onRechargeListMessage and procRechargeSucc drop
                                // exactly one leading character with substring(1).
                                dataProvider.setValue("title", quickNum + temp[0]);
                                Widget tempWidget = list.addItem(dataProvider);

                                tempWidget.setDataProvider(dataProvider);
                                tempWidget.addShortcutAction(keyValue[quickNum],
                                        "key");
                                quickNum++;
                            }

                        }
                        //充值方式
                        if(!(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480())){
                            // Prefixes the czjl row's title with the next number (4 in the example
                            // above), so its label matches the shortcut added just after.
                            String titleStr = ((Label) czjlItem.getWidget("title"))
                                    .getText();
                            ((Label) czjlItem.getWidget("title")).setText(quickNum
                                    + titleStr);
                        }

                        if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
                         list.add(czjlItem);
                        }else{
                          Widget temp = list.add(czjlItem);
                          temp.addShortcutAction(keyValue[quickNum],"key");
                        }

                        if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
                            Widget fhsjItem = list.getWidget("fhsj");
                            // Pads the list with empty rows before the fhsj row so the list holds
                            // twelve entries. With three channels, i runs from 5 to 11 and adds
                            // seven blanks: 3 channels, czjl, 7 blanks and fhsj make 12. With ten
                            // or more channels, no blank is added.
                            for (int i = payChanelItem.length+2; i < 12; i++) {
                                DataProvider dataProvider = new DataProvider();
                                list.addItem(dataProvider).setDataProvider(dataProvider);
                            }
                            list.add(fhsjItem);
                         }
                    }
				}
			}

			// Bar images for role and pet HP, MP and EXP, stored in RiskScene statics where the
			// scene reads them.
			RiskScene.roleHpI = M.instance.getResource(
					"ui_hp_1.cpng").getImage();
			RiskScene.roleMpI = M.instance.getResource(
					"ui_mp_1.cpng").getImage();
			RiskScene.roleExpI = M.instance.getResource(
			"ui_ex_1.cpng").getImage();
			RiskScene.petHpI = M.instance.getResource(
			"ui_hp_01.cpng").getImage();
			RiskScene.petMpI = M.instance.getResource(
			"ui_mp_01.cpng").getImage();
			RiskScene.petExpI = M.instance.getResource(
			"ui_ex_01.cpng").getImage();


			// Sub-widgets of the two head frames. The level-up markers (radd, radd1, padd, padd1)
			// start hidden through setIndividuallyVisible(false).
			roleHeadI = rheadWidget.getWidget("hanmt");
			roleHPW = rheadWidget.getWidget("hpc");
			roleMPW = rheadWidget.getWidget("mpc");
			roleEXPW = rheadWidget.getWidget("expc");
			roleLevel = rheadWidget.getWidget("levc");
			roleUpadd = rheadWidget.getWidget("radd");
			roleUpadd1 = rheadWidget.getWidget("radd1");
			if(roleUpadd!=null){
				roleUpadd.setIndividuallyVisible(false);
			}
			if(roleUpadd1!=null){
				roleUpadd1.setIndividuallyVisible(false);
			}
			// Cast to Animation. enterMap sets its model to the attack pet's head animation, or to
			// null when there is no attack pet.
			petHeadAniW=(Animation) pheadWidget.getWidget("hanmt");
			petHPW = pheadWidget.getWidget("hpc");
			petMPW = pheadWidget.getWidget("mpc");
			petEXPW = pheadWidget.getWidget("expc");
			petLevel = pheadWidget.getWidget("levc");
			petUpadd = pheadWidget.getWidget("padd");
			petUpadd1 = pheadWidget.getWidget("padd1");
			if(petUpadd!=null){
				petUpadd.setIndividuallyVisible(false);
			}
			if(petUpadd1!=null){
				petUpadd1.setIndividuallyVisible(false);
			}
			bagFullImage = M.instance.getResource("ui_p_full.cpng").getImage();

			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid() || MainMIDlet.isAndroid480()) {
                point = (AnimationModel) M.instance
                        .getClientResource("dianji.anmt");
            }

		}
		return riskScreen;
	}

	/**
	 * 游戏内系统消息处理
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {
		// Tries each handler in a fixed order and stops at the first one that returns true.
		// Several tags are shared between handlers: "menu", "chag", "onac", "pgup", "pgdw",
		// "jump", "igameinfo", "findw" and "senf". Each handler checks that its own screen is on
		// the desktop, so when two such screens are open, the handler earlier in this list takes
		// the tag. A new handler should be gated the same way.
		if (goScreenMessage(identifier, arguments)) {
			return true;
		}
		if (onInteractMessage(identifier, arguments)) {
			return true;
		}
		if (onOperateMessage(identifier, arguments)) {
			return true;
		}
		if (onTeamMessage(identifier, arguments)) {
			return true;
		}
	    if (onSystemMenuMessage(identifier, arguments)) {
			return true;
		}
		if (onActivMessage(identifier, arguments)) {
			return true;
		}
		if (onActivInfoMess(identifier, arguments)) {
			return true;
		}
		if (onFindWayMessage(identifier, arguments)) {
			return true;
		}
		if (onStopMapCollection(identifier, arguments)) {
			return true;
		}
		if (onFriendMessage(identifier, arguments)) {
			return true;
		}

		if (onGangeManagerMessage(identifier, arguments)) {
			return true;
		}

		if (onGangeListMessage(identifier, arguments)) {
			return true;
		}
		if (onGangWPTaskMessage(identifier, arguments)) {
			return true;
		}
		if (onGangWPTaskCompleteInfoMessage(identifier, arguments)) {
			return true;
		}
		if (onGangUpgrateBuildMessage(identifier, arguments)) {
			return true;
		}
		if (onTopListMessage(identifier, arguments)) {
			return true;
		}
		if (onWorldMapMessage(identifier, arguments)) {
			return true;
		}
		if (onRiskUseProp(identifier, arguments)) {
			return true;
		}
		if (onTDLBScreen(identifier, arguments)) {
			return true;
		}
		if(this.onSTListScreen(identifier, arguments)){
			return true;
		}
		if(this.onStallScreen(identifier, arguments)){
			return true;
		}
		// ItemFrame's paid-item option handler sits in the middle of the chain, so any tag it
		// accepts is not seen by the handlers after it.
		if (ItemFrame.instance.useFeePropOption(identifier, arguments)) {
			return true;
		}
		if(this.onViewStallMessage(identifier, arguments)){
			return true;
		}
		if(this.onRiskShortKey(identifier, arguments)){
			return true;
		}
		if(onRechargeChannelMessage(identifier, arguments)){
			return true;
		}
		if(onRechargeListMessage(identifier, arguments)){
			return true;
		}
		if(onRechargeNumberAndPsdMessage(identifier, arguments)){
			return true;
		}
		if(onRechargeZcfsMessage(identifier, arguments)){
			return true;
		}
		if(onBGXLMessage(identifier, arguments)){
			return true;
		}
		if(onREWAMessage(identifier,arguments)){
			return true;
		}
		if(onRiskNpcList(identifier,arguments)){
			return true;
		}
		if(onHYDMessage(identifier,arguments)){
			return true;
		}

		if(ondeljlMessage(identifier,arguments)){
			return true;
		}
		if(onBangzbaomMessage(identifier,arguments)){
			return true;
		}
		// False means no handler here took the tag, so the caller may offer it to other listeners.
		return false;
	}
	/**
	 * The number typed on the bjbm box, kept when "onac" confirms the input. Reply 3105 resets it
	 * to 0 whenever the box is opened or refreshed.
	 */
	protected int inputNum=0;
	/**
	 * The reward row last picked on hydf through "jlmenu", read by "cklb" and "lqlb". It is
	 * cleared when hydf is opened.
	 */
	protected DataProvider selectData;
	protected boolean onBangzbaomMessage(Object identifier, Object[] arguments) {
		// Acts only while the bjbm box is on the desktop. Its DataProvider holds bpzj, set by
		// reply 3105.
		final Widget widget = MainMIDlet.getDesktopWidget("bjbm");
		if(widget==null){
			return false;
		}
				if ("inpp".equals(identifier)) {
					DataProvider data=widget.getDataProvider();
					// Opens numeric input bound to the bmfi field. It passes 100000 and the
					// screen's bpzj value as the two numeric arguments.
					MainMIDlet.initInput("", 100000, data.getIntValue("bpzj"),
                            widget.getWidget("bmfi"), null);
					return true;
					} else if (MainMIDlet.inputVirtualKeybordListener(
                            identifier, arguments)) {
						return true;
					}else if ("onac".equals(identifier)) {
						// "onac" is the confirm of the input. The number is stored in inputNum,
						// where "bzbm" uses it on touch devices.
						inputNum=MainMIDlet.getInputNum();
						ActionWidget inputW = MainMIDlet.getInputWidget();
						if (inputW != null) {
							return true;
						}
						return true;
					}else if("bzbm".equals(identifier)){

						// Without touch support, the bmfi text is parsed directly and must hold
						// digits. With touch support, inputNum from the last "onac" is sent, which
						// is 0 if nothing was confirmed since reply 3105.
						if (!MainMIDlet.isTouchSupport()) {
							TextField tf=(TextField) widget.getWidget("bmfi");
							if(tf!=null){
							inputNum=Integer.parseInt(((ActionWidget)tf).getText());
							}
						}
						logicHandle.createProtocol(
								(byte) 12,
                                (byte) 34)
                                .writeInt(inputNum).send();
						return true;
					}
		return false;
	}
	/**
	 * Acts only while the dljl screen, opened by "showsme", is on the desktop.
	 */
	protected boolean ondeljlMessage(Object identifier, Object[] arguments) {
		Widget widget = MainMIDlet.getDesktopWidget("dljl");
		if(widget==null){
			return false;
		}
		if("menu".equals(identifier)){
			// The rows are the DataProviders built by "showsme". Their "index" selects the
			// showsmeMes row whose [2] text is put into desc. A tap on an empty area passes null
			// and is swallowed.
			DataProvider data = (DataProvider)arguments[0];
			if (data == null) {
				return true;
			}

            com.ea.engine.ui.widget.TextArea widgetDesc = (com.ea.engine.ui.widget.TextArea) widget.getWidget("desc");
			if (widgetDesc != null) {
				widgetDesc.setText(showsmeMes[data.getIntValue("index")][2]);
			}
			return true;
		}else if("sech".equals(identifier)){
			// The "sech" argument is a numeric string holding an item id, which is passed to
			// ItemFrame's item lookup.
			int value =Integer.parseInt((String)arguments[0]);
			ItemFrame.instance.seachItemInfo(value);
			return true;
		}
		return false;
	}

	/**
	 * Acts only while the hydf screen is on the desktop. Its two lists are filled by reply 4144.
	 */
	protected boolean onHYDMessage(Object identifier, Object[] arguments) {

		Widget widget = MainMIDlet.getDesktopWidget("hydf");
		if (widget == null) {
			return false;
		}

		if("chag".equals(identifier)){
			// "chag" advances the inline tab container inside the inar scroll pane to its next
			// tab.
			InlineWidget iner = (InlineWidget)   ((ScrollPane) widget.getWidget("inar")).getContainer().getChild();
			iner.selectNextTab();

			return true;
		}
		else if ("hydmenu".equals(identifier)) {
			// Shows the task's "mes" text. On the isNokiaN97, isAndroid480 and isAndroid layouts
			// it goes into desc1 on the screen; elsewhere it is shown in an alert with a single
			// close button.
			DataProvider oneData = (DataProvider) arguments[0];
			if (oneData == null) {
				return true;
			}
			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()||MainMIDlet.isAndroid()){
				Widget desc1widget = widget.getWidget("desc1");
				if(desc1widget!=null){
					((com.ea.engine.ui.widget.TextArea) desc1widget).setText(oneData.getStringValue("mes"));
				}
			}else{
				MainMIDlet.alert(
						oneData.getStringValue("mes"),
                        new String[] { "Quay lại" },
                        new String[] { "close" });
			}
			return true;
		}else if("jlmenu".equals(identifier)){

			// Keeps the picked reward row for "cklb" and "lqlb". State 1 is the only value that
			// enables (touch layouts) or shows (popup) the lqitem entry. Reply 4144 gives rows
			// state 1, 2, or another value, each with its own label.
			selectData = (DataProvider) arguments[0];
			if (selectData == null) {
				return true;
			}
			int state = selectData.getIntValue("state");
			String[] shows = { "lqitem" };
			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()||MainMIDlet.isAndroid()){
				// On touch layouts, the item details are fetched at once. On others, the lqmenu
				// popup offers "cklb" to view and "lqlb" to claim.
				MainFrame.instance.setWidgetEnabled(widget, state == 1 ? shows
						: null, state == 1 ? null : shows);
				ItemFrame.instance.seachItemInfo(selectData
						.getIntValue("id"));
			}else{
				PopupBox box = ((Screen)widget).getBufferPopupBox("lqmenu");
				MainFrame.instance.setWidgetVisible(box, state == 1 ? shows
						: null, state == 1 ? null : shows);
				MainMIDlet.showPopupBox(box);
			}
			return true;

		}else if("cklb".equals(identifier)){
			if (selectData == null) {
				return true;
			}
			ItemFrame.instance.seachItemInfo(selectData
					.getIntValue("id"));
			return true;
		}else if("lqlb".equals(identifier)){
			if (selectData == null) {
				return true;
			}
			// Sends the claim request with the reward id. Reply 4145 answers it by asking for the
			// hydf data again.
			logicHandle.createProtocol((byte) 16,
                    (byte) 49).writeInt(
					selectData.getIntValue("id")).send();
			return true;
		}

		return false;
	}
	/**
	 * Id of the reward row last picked on rewa, parsed from that row's "id" string. Opening rewa
	 * and reply 4143 reset it to 0.
	 */
	protected int rewaID=0;
	/**
	 * 充值数据提供器
	 */
	public DataProvider czDataProvider;
	/**
	 * Acts only while rewa is on the desktop. Its rows are built by reply 4142, and each carries
	 * an id and a tag.
	 */
	protected boolean onREWAMessage(Object identifier, Object[] arguments) {
		Widget widget = MainMIDlet.getDesktopWidget("rewa");
		if(widget==null){
			return false;
		}
		if("sendrewa".equals(identifier)){
			// "sendrewa" is fired by the onChange of the temporary TextField made under "menu", so
			// arguments[0] is that field. The request pairs rewaID with the entered text.
			String name = ((TextField)arguments[0]).getText();
			logicHandle.createProtocol((byte) 16,
                    (byte) 47).writeInt(rewaID).writeUTF(name).send();
			return true;
		}else if("menu".equals(identifier)){
			DataProvider data=(DataProvider)arguments[0];
			// The row id must be a numeric string. Rows tagged "code" need a code entered by the
			// user; any other row is claimed at once with an empty string.
			rewaID=Integer.parseInt(data.getStringValue("id"));
			String tag= data.getStringValue("tag");
			if("code".equals(tag)){
				// This TextField is never placed on a screen. processActionEvent opens its input
				// directly, with a 30-character limit.
				TextField  textField = new TextField();
		        textField.setMaxSize(30);
                textField.setOnChange("sendrewa(this)");
				textField.setTitle("Hãy nhập mã xác nhận nhận phần thưởng");
			    textField.processActionEvent();
			}else{
				logicHandle.createProtocol((byte) 16,
                        (byte) 47).writeInt(rewaID).writeUTF("").send();
			}
			return true;
		}


		return false;
	}


  /**
   * 组织 页签
   *
   * Only the tab handlers set this, to "xx", "cy" or "sq". It is static, so the choice is shared
   * across instances and survives leaving the screen.
   */
  protected static String selectGangTabItem = "xx";//bang phai  'xx'-tong quan  'cy'-thanh vien  'sq'-su quan

  /**
   * 排行榜标签
   */
  protected String topListTag;

  /**
   * 排行榜模块
   */
  protected Module topModule;

  //-----------------------------------------------------------------------------
  //---------------------------风险地图事件处理方法------------------------------
  //-----------------------------------------------------------------------------

  /**
   * 处理bgxl窗体消息
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onBGXLMessage(Object identifier, Object[] arguments) {
    // Acts only while the bgxl window or popup is on the desktop. Each set* tag opens numeric
    // input from 1 to 99 bound to one threshold field.
    Widget widget = MainMIDlet.getDesktopWidget("bgxl");
    if (widget == null) {
      return false;
    }
    if ("setrhp".equals(identifier)) {
      MainMIDlet.initInput("", 1, 99, widget.getWidget("rolehpv"), null);
      return true;
    }
    if ("setrmp".equals(identifier)) {
      MainMIDlet.initInput("", 1, 99, widget.getWidget("rolempv"), null);
      return true;
    }
    if ("setphp".equals(identifier)) {
      MainMIDlet.initInput("", 1, 99, widget.getWidget("pethpv"), null);
      return true;
    }
    if ("setpmp".equals(identifier)) {
      MainMIDlet.initInput("", 1, 99, widget.getWidget("petmpv"), null);
      return true;
    }
    if ("setpzc".equals(identifier)) {
      MainMIDlet.initInput("", 1, 99, widget.getWidget("petzcv"), null);
      return true;
    }
    // Keyboard keys and "onac" are consumed here, so the value stays in the bound field and
    // handlers later in the chain do not act on them.
    if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
      return true;
    }
    if ("onac".equals(identifier)) {
      ActionWidget inputW = MainMIDlet.getInputWidget();
      if (inputW != null) {
        return true;
      }
      return true;
    }
    if ("setbgxl".equals(identifier)) {
      // Writes seven bytes in a fixed order: role HP, role MP, pet HP, pet MP and the petzc value,
      // then the zdxg and zdbz flags. Each threshold is the field's number when its box is
      // selected, otherwise -1. The flags are 1 or -1. For example, with only role HP checked at
      // 30, the bytes are 30, -1, -1, -1, -1, -1, -1.
      Protocol pt = logicHandle.createProtocol((byte) 2, (byte) 23);
      ActionWidget actWidget = (ActionWidget) widget.getWidget("rolehp");
      TextField inputNum = (TextField) widget.getWidget("rolehpv");
      // Byte.parseByte needs the field text to be a number from -128 to 127. The 1–99 input keeps
      // it in that range, but an empty field makes it throw.
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("rolemp");
      inputNum = (TextField) widget.getWidget("rolempv");
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("pethp");
      inputNum = (TextField) widget.getWidget("pethpv");
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("petmp");
      inputNum = (TextField) widget.getWidget("petmpv");
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("petzc");
      inputNum = (TextField) widget.getWidget("petzcv");
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("zdxg");
      pt.writeByte(actWidget.isSelected() ? 1 : -1);
      actWidget = (ActionWidget) widget.getWidget("zdbz");
      pt.writeByte(actWidget.isSelected() ? 1 : -1);
      pt.send();
      return true;
    }
    return false;
  }

  /**
   * 输入充值卡号和充值密码
   * @param identifier
   * @param arguments
   */
  private boolean onRechargeNumberAndPsdMessage(Object identifier,
      Object[] arguments) {
    // The rech form is the current screen on most devices. On the isNokiaN97, isAndroid and
    // isAndroid480 layouts it is taken to be the top popup box instead.
    Widget screen = null;
    if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()) {
      screen = UI.getCurrentScreen();
    } else {
      screen = UI.getTopPopupBox();
    }

    if (screen != null && "rech".equals(screen.name)) {
      if ("recharge".equals(identifier)) {
        // This DataProvider is the amount row copied under "select" in onRechargeListMessage. It
        // carries type, id and money.
        DataProvider dataProvider = screen.getDataProvider();
        String cardNumber = ((TextField) screen.getWidget("num")).getText();
        String psd = ((TextField) screen.getWidget("psd")).getText();
        // Both the card number and the password must be non-empty. Each failure shows a message
        // and leaves the form open.
        if (cardNumber == null || "".equals(cardNumber)) {
          MainMIDlet.info("Số thẻ nạp không thể để trống");
          return true;
        }
        if (psd == null || "".equals(psd)) {
          MainMIDlet.info("Mật khẩu thẻ nạp không thể để trống");
          return true;
        }
        // The form is closed before sending: "!back" on screen devices, remove() for the popup
        // elsewhere.
        if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()) {
          UI.callActionMethod(new Method("!back"));
        } else {
          screen.remove();
        }
        // Sends the channel type, the row id as a short, the amount as an int, then the card
        // number and the password.
        logicHandle.createProtocol((byte) 20, (byte) 2).writeUTF(
            dataProvider.getStringValue("type")).writeShort(dataProvider.
            getIntValue("id")).writeInt(dataProvider.getIntValue("money")).
            writeUTF(cardNumber).writeUTF(psd).send();
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * 选择支付方式
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  public boolean onRechargeZcfsMessage(Object identifier, Object[] arguments) {
    // Takes "cz" only on the payfs screen. UI.getCurrentScreen() must not be null. The stored row
    // later feeds procRechargeSucc case 5121, which builds paylt from it and trims its title.
    if (!"cz".equals(identifier) || !"payfs".equals(UI.getCurrentScreen().name)) {
      return false;
    }
    czDataProvider = (DataProvider) arguments[0];
    if (czDataProvider != null) {
      logicHandle.createProtocol((byte) 20, (byte) 1).writeUTF(czDataProvider.getStringValue("type")).send();
    }
    return true;
  }

  /**
   * 对充值列表项进行处理
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRechargeListMessage(Object identifier,
                                          Object[] arguments) {
    // paylt's DataProvider is the czDataProvider passed to loadScreen in reply 5121. It holds the
    // chosen channel's title, type and opt, plus the desc from that reply.
    Widget screen = UI.getCurrentScreen();
    if ("paylt".equals(screen.name)) {
      DataProvider dataProvider = screen.getDataProvider();
      if ("select".equals(identifier)) {
        // "select" copies title, type and opt from the channel onto the picked amount row, so
        // later requests from this row carry all of them.
        DataProvider tempData = (DataProvider) arguments[0];
        tempData.setValue("title", dataProvider.getStringValue("title"));
        tempData.setValue("type", dataProvider.getStringValue("type"));
        String option = dataProvider.getStringValue("opt");
        tempData.setValue("opt", option);
        // "scn" opens the card form. On screen devices its title drops the one-character number
        // prefix added when the channel rows were built. desc is formatted with the row's money
        // and jyb values.
        if ("scn".equals(option)) {
          if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
            screen = (Screen) MainMIDlet.showAuto("rech", tempData);
            Text titleText = (Text) screen.getWidget("title");
            titleText.setText(titleText.getText().substring(1));
          } else {
            screen = MainMIDlet.showPopupBox("rech", tempData);
          }
          String desc = StringUtil.format(dataProvider.getStringValue("desc"),
                                          new String[] {
                                          tempData.getStringValue("money"),
                                          tempData.getStringValue("jyb")});
          ((TextArea) screen.getWidget("box")).setText(desc);
        }
        else if ("brw".equals(option)) {
          String[] prams = StringUtil.split(tempData.getStringValue("pram"), '|');
          for (int i = 0; i < prams.length; i++) {
            String[] detail = StringUtil.split(prams[i], ":=");
            if ("url".equals(detail[0])) {
              MainMIDlet.platformRequestUrl("http://" + detail[1]);
              return true;
            }
          }
          return true;
        }
        else if ("clt".equals(option)) {
          // "clt" stores the amount on the screen's provider, then asks for confirmation. The
          // alert's first button calls "hfcz" with the paylt provider, so the amount travels
          // through money on that provider.
          dataProvider.setValue("money", tempData.getStringValue("money"));
          MainMIDlet.alert(StringUtil.format(dataProvider.getStringValue("desc"),
                                             new String[] {
                                             tempData.getStringValue("money"),
                                             tempData.getStringValue("jyb")}),
                           new String[] {"Xác nhận", "Quay lại"},
                           new String[] {"hfcz(#paylt.datapd)", "close"});
        }
        else if ("sms".endsWith(option)) {
          // "sms" sends the amount and the phone number from MainMIDlet.getPhoneNum(). Reply 5126
          // then returns the text and number to send.
          logicHandle.createProtocol((byte) 20, (byte) 6).
              writeUTF(tempData.getStringValue("money")).writeUTF(MainMIDlet.
              getPhoneNum()).send();

        }
        else if ("pop".endsWith(option)) {
          // For "pop", a request is sent only when the chosen channel type is "dxyhk".
          // czDataProvider must already be set by a "cz" tag.
          if ("dxyhk".equals(czDataProvider.getStringValue("type"))) {
            logicHandle.createProtocol((byte) 20, (byte) 7).
                writeUTF(tempData.getStringValue("money")).writeUTF(
                    MainMIDlet.getPhoneNum()).send();
          }
        }
        return true;
      } else if ("hfcz".equals(identifier)) {
        // "hfcz" first closes the confirmation popup, then sends the same request as "sms", taking
        // the amount from the provider passed in arguments[0].
        MainMIDlet.removePopupBox();
        logicHandle.createProtocol((byte) 20, (byte) 6).writeUTF(((DataProvider) arguments[0]).getStringValue("money"))
            .writeUTF(MainMIDlet.getPhoneNum()).send();
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * 充值频道的点击事件
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRechargeChannelMessage(Object identifier,
                                             Object[] arguments) {
    // Takes "cz" only while the risk screen is current. Its rows are the rech list entries built
    // in getRiskScreen, each carrying a channel "type". A tap with no row data is swallowed. The
    // reply, case 5121, opens paylt.
    Screen screen = UI.getCurrentScreen();
    if (!"risk".equals(screen.name)) {
      return false;
    }
    else {
      if ("cz".equals(identifier)) {
        czDataProvider = (DataProvider) arguments[0];
        if (czDataProvider == null) {
          return true;
        }
        System.out.println("====>" + czDataProvider.getStringValue("type"));
        logicHandle.createProtocol((byte) 20, (byte) 1).
            writeUTF(czDataProvider.getStringValue("type")).send(); //发送支付方式的协议
        return true;
      }
    }
    return false;
  }

  /**
   * 风险地图快捷键处理
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRiskShortKey(Object identifier, Object[] arguments) {
    if ("shrm".equals(identifier)) {
      // Each flag flips between 0 and 1 independently. For example, hp/mp 1 with map 0 becomes 0
      // and 1. Both new values are written to userProperty under uhmp and umap and saved at once.
      RiskScene.isOpenHpMp = (RiskScene.isOpenHpMp == 0) ? 1 : 0;
      RiskScene.isOpenMap = (RiskScene.isOpenMap == 0) ? 1 : 0;
      MainMIDlet.userProperty.set("uhmp", RiskScene.isOpenHpMp);
      MainMIDlet.userProperty.set("umap", RiskScene.isOpenMap);
      MainMIDlet.saveSettings();
      return true;
    }
    if ("snrn".equals(identifier)) {
      // Calls the scene's two show methods, then saves isOpenName and isOpenAnmt as they stand
      // after those calls.
      RiskScene.risk.showRoleNpcName();
      RiskScene.risk.showRoleAnmt();
      MainMIDlet.userProperty.set("oname", RiskScene.isOpenName);
      MainMIDlet.userProperty.set("uanmt", RiskScene.isOpenAnmt);
      MainMIDlet.saveSettings();
      return true;
    }
    return false;
  }

  //-----------------------------------------------------------------------------
  //---------------------------风险地图NPC方法------------------------------
  //-----------------------------------------------------------------------------
  /**
   * NPC列表处理事件
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRiskNpcList(Object identifier, Object[] arguments) {
    // Acts only while the top popup is npcl. Its rows come from the "npcl" branch of
    // goScreenMessage and carry mapid, x and y. The coordinates are wrapped in Integer because
    // sendFindWay takes Integer objects.
    PopupBox curPopupBox = UI.getTopPopupBox();
    if (curPopupBox != null && "npcl".equals(curPopupBox.name)) {
      if ("findnpc".equals(identifier)) {
        DataProvider data = (DataProvider) arguments[0];
        int mapid = data.getIntValue("mapid");
        Integer x = new Integer(data.getIntValue("x"));
        Integer y = new Integer(data.getIntValue("y"));
        sendFindWay(mapid, x, y); //发送自动寻路协议
        return true;
      }
      return false;
    }
    return false;
  }

  //-----------------------------------------------------------------------------
  //---------------------------人物属性,道具栏方法------------------------------
  //-----------------------------------------------------------------------------
  /**
   * 使用道具
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRiskUseProp(Object identifier, Object[] arguments) {
    // Acts only while the top popup is uspop. Its rows are built in the "uspop" branch of
    // goScreenMessage.
    PopupBox curPopupBox = UI.getTopPopupBox();
    if (curPopupBox != null && "uspop".equals(curPopupBox.name)) {
      if ("uspr".equals(identifier)) {
        // A Module row carries its Item under "item" and uses that item. Any other row takes the
        // else branch; the first row there is a plain DataProvider, and it sends a request with no
        // payload.
        if (arguments[0] != null && arguments[0] instanceof Module) {
          Item temp = (Item) ( (Module) arguments[0]).getValue("item");
          riskUseprop(temp);
        }
        else {
          logicHandle.createProtocol((byte) 5, (byte) 6).
              send();
        }
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * 风险使用道具
   * @param riskItem Item
   */
  protected void riskUseprop(Item riskItem) {
    // The use request is sent with the item id first. Then the item's clesp script, when its text
    // is not empty, runs locally with the player as action handler.
    int porpId = riskItem.getId();
    logicHandle.createProtocol((byte) 5, (byte) 3)
        .writeInt(porpId).send();
    String scriptContent = riskItem.getString("clesp");
    if (!"".equals(scriptContent)) {
      Script script = new Script(riskItem.getName(),
                                 scriptContent, riskItem);
      script.setActionHandler(Player.player);
      script.execute(false);
    }
  }

  //-----------------------------------------------------------------------------
  //---------------------------世界地图方法------------------------------
  //-----------------------------------------------------------------------------


  /**
   * 世界地图事件处理
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onWorldMapMessage(Object identifier, Object[] arguments) {
    // Acts only while the wmap screen is on the desktop. "findw" and "senf" are also taken by
    // onActivInfoMess, which comes earlier in onMessage, so when inff is open too, that handler
    // gets them.
    Widget currentScr = MainMIDlet.getDesktopWidget("wmap");
    if (currentScr == null) {
      return false;
    }
    if ("wmpb".equals(identifier)) { //返回按钮
      // The world map is freed before "!back" leaves its screen.
      RiskScene.risk.freeWorldMap();
      UI.callActionMethod(new Method("!back"));
      return true;
    }
    if ("menu".equals(identifier)) { //菜单按钮
      PopupBox box = ( (Screen) currentScr).getBufferPopupBox("menu");
      MainMIDlet.showPopupBox(box);
      return true;
    }
    if ("mapm".equals(identifier)) { //弹出菜单($menu)上的"标记"菜单
      // "mapm" and "findw" both send the name of the currently picked world-map element, each
      // under its own command.
      logicHandle.createProtocol((byte) 3, (byte) 6).writeUTF(
          RiskScene.risk.getCurrtElName()).send();
      return true;
    }
    if ("findw".equals(identifier)) { //弹出菜单($menu)上的"寻路"菜单
      logicHandle.createProtocol((byte) 3, (byte) 7).
          writeUTF(RiskScene.risk.getCurrtElName()).send();
      return true;
    }
    if ("senf".equals(identifier)) { //弹出寻路确认后，发送寻路请求
      // "senf" receives the map id, x and y as strings from the confirmation link. The world map
      // is freed before the risk screen is made current, and the way-finding request is sent last.
      int mapid = Integer.parseInt( (String) arguments[0]);
      Integer mapx = Integer.valueOf( (String) arguments[1]);
      Integer mapy = Integer.valueOf( (String) arguments[2]);
      RiskScene.risk.freeWorldMap();
      MainMIDlet.setCurrentScreen(instance.getRiskScreen());
      sendFindWay(mapid, mapx, mapy); //发送寻路协议
      return true;
    }

    return false;
  }

  //-----------------------------------------------------------------------------
  //--------------------------- 清除NPC方法-------------------------------------
  //-----------------------------------------------------------------------------

  /**
   * 确保消除WINDOW
   */
  public static void removeWindowNpc() {
    // Closes every popup and window but keeps the task guide. Whether tkzy was present is noted
    // before removeAllWindow, and the guide is shown again afterwards. This needs instance to be
    // set.
    MainMIDlet.removeAllPopupBox();
    Widget widget = MainMIDlet.getDesktopWidget("tkzy");
    boolean isadd = (widget != null);
    MainMIDlet.removeAllWindow();
    if (isadd) { //关闭前有tkzy窗口时，重新显示该窗口
      instance.showTaskZyWindow();
    }
  }

  /**
   * 清除寻路
   */
  public static void freeFind1Way() {
    // Ends way-finding completely. Both boxes are removed and set to null, and the queue is
    // emptied.
    if (finwbox1 != null) {
      finwbox1.remove();
    }
    finwbox1 = null;
    if (finwbox2 != null) {
      finwbox2.remove();
    }
    finwbox2 = null;
    freeWayVec();
  }

  /**
   * 寻路WINDOW事件处理
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onFindWayMessage(Object identifier, Object[] arguments) {
    // "efind" ends way-finding and also stops the player's current walk, when a scene exists.
    if ("efind".equals(identifier)) {
      freeFind1Way();
      if (RiskScene.risk != null) { //停止玩家寻路
        RiskScene.risk.stopPlayer();
      }
      return true;
    }
    if ("cfind".equals(identifier)) {
      // Only a team leader goes on to the next step. Any other player stops and clears, just as
      // with "efind".
      if (!Player.player.isLeader()) { //如果不是队长不继续寻路
        freeFind1Way();
        if (RiskScene.risk != null) { //停止玩家寻路
          RiskScene.risk.stopPlayer();
        }
        return true;
      }
      // finwbox2 is the stop box that runFindWay showed. It must be set when "cfind" arrives, and
      // is closed before moving on. If a step remains, the moving box is shown again as finwbox1.
      finwbox2.remove();
      finwbox2 = null; //清除寻路缓冲窗体
      boolean ishavePacth = continueFindWay(); //继续寻路
      if (ishavePacth) { //如果有路径，显示缓冲窗口
        if (MainMIDlet.isTouchSupport()) {
          finwbox1 = MainMIDlet.showWindow("fnwy", null);
        } else {
          finwbox1 = MainMIDlet.showPopupBox("fnwy", null);
        }
      }
      return true;
    }
    return false;
  }

  //-----------------------------------------------------------------------------
  //---------------------------帮会分页方法------------------------------
  //-----------------------------------------------------------------------------
  public void showFactionFrame() {
    // Resets the gang tab to "xx" and the page state, opens the gang screen and sends its request
    // with 0. Reply 3085 binds the gang details to the screen.
    selectGangTabItem = "xx"; //初始状态没有选中分页
    MainFrame.instance.resetPagePram(); //恢复页签
    MainMIDlet.showAuto("gang", null); //显示布署好的帮会窗体
    logicHandle.createProtocol((byte) 12, (byte) 13).writeInt(
        0).send();
  }

  //-----------------------------------------------------------------------------
  //---------------------------排行榜方法----------------------------------------
  //-----------------------------------------------------------------------------
  public void showTopListFrame() {
    // Starts on the "grade" ranking with no picked row. Android sets the headers and type label
    // and requests page data directly. The isNokiaN97 and isAndroid480 layouts set the label and
    // request. Other devices fire the grade tab item's action, as a tap on it would.
    topListTag = "grade";
    topModule = null;
    Widget widget = MainMIDlet.showAuto("pslt", null);
    MainFrame.instance.resetPagePram( (List) widget.getWidget("list")); //恢复页签
    if (MainMIDlet.isAndroid()) {
      ((ActionWidget) widget.getWidget("phbty")).setText("Cấp độ cá nhân");
      setTopListItem(widget, topListTag);
      sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());
    } else if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
      ((ActionWidget) widget.getWidget("phbty")).setText("Cấp độ cá nhân");
      sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());
    }
    else {
      ListItem listItem = (ListItem) widget.getWidget(topListTag);
      listItem.processActionEvent();
    }
  }


	/**
	 * 按钮被点后的属性模块
	 */
	protected Module selectModule;

	/**
	 * 记录安卓某些界面功能按钮状态:0 初始
	 */
	protected int onacState;//挂售状态

	/**
	 * Handles only the "go" tag. eve[0] names the target screen. Most branches open a screen and
	 * send a request, and the matching reply fills it.
	 */
	protected boolean goScreenMessage(Object mess, Object[] eve) {
		if (!"go".equals(mess)) {
			return false;
		}
		String screenId = (String) eve[0];

		if ("team".equals(screenId)) {

			// "team" only sends the request. Reply 4110 opens or refreshes the team screen, and
			// replies 4101, 4112, 4113 and 4115 come back here to ask again.
			logicHandle.createProtocol((byte) 16, (byte) 14).send();

			return true;
		} else if ("rewa".equals(screenId)) {

			rewaID = 0;
			logicHandle.createProtocol((byte) 16, (byte) 46).send();

			return true;
		}

		else if ("acti".equals(screenId)) {

			// On Android, "acti", "gang" and "pslt" open through showGam, so the other screens of
			// that group close first.
			if (MainMIDlet.isAndroid()) {
				showGam("acti");
			} else {
				showActivFrame();
			}
			return true;
		} else if ("frdy".equals(screenId)) {

			showGam("frdy");

			return true;

		} else if ("gang".equals(screenId)) {

			if (MainMIDlet.isAndroid()) {
				showGam("gang");
			} else {
				showFactionFrame();
			}
			return true;

		} else if ("pslt".equals(screenId)) {
			if (MainMIDlet.isAndroid()) {
				showGam("pslt");
			} else {
				showTopListFrame();
			}
			return true;

		} else if ("gglt".equals(screenId)) {
			// Sets the ranking tag to "fgrade", resets the page state, opens gglt and fires the
			// fgrade tab item's action.
			topListTag = "fgrade";

			MainFrame.instance.resetPagePram();

			final Screen screen = (Screen) MainMIDlet.showAuto("gglt", null);

			final ListItem listItem = (ListItem) screen
					.getWidget(topListTag);
			listItem.processActionEvent();
			return true;

		} else if ("petlt".equals(screenId)) {

			topListTag = "pet";
			MainMIDlet.showAuto("petlt", null);
			sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());

			return true;

		} else if ("payfs".equals(screenId)) {
			// Rows come only from the generic "mitems" list, unlike getRiskScreen, which uses a
			// per-channel key. Titles are numbered i+1, so the second entry reads "2…", and it is
			// this leading digit that substring(1) removes later.
			List list = (List) MainMIDlet.showAuto("payfs", null).getWidget("rech");
			PropertyModel pay = (PropertyModel) M.instance.getClientResource("pay.bprp");
			String[] items = pay.getStrings("mitems");
			for (int i = 0; i < items.length; i++) {
				DataProvider dataProvider = new DataProvider();
				dataProvider.setValue("type", items[i]);
				dataProvider.setValue("opt", pay.getStrings(items[i])[1]);
				dataProvider.setValue("title", (i + 1) + pay.getStrings(items[i])[0]);
				list.addItem(dataProvider);
			}
			return true;
		} else if ("payrd".equals(screenId)) {

			// eve[1] becomes the screen title. Reply 5124 fills the current screen's list.
			Screen screen = (Screen) MainMIDlet.showAuto("payrd", null);

			((Text) screen.getWidget("title")).setText((String) eve[1]);

			logicHandle.createProtocol((byte) 20, (byte) 4).send();

			return true;
		}
		else if ("wmap".equals(screenId)) {
			// The world map is built on a new thread, so this tag handler returns at once.
			new Thread(new Runnable() {
				public void run() {
					RiskScene.risk.initWorldMap();
				}
			}).start();
			return true;
		} else if ("stal".equals(screenId)) {

			// Stalls are allowed only where the scene's isStall() says so. On Android, when the
			// stal screen is already open, this tag closes it, frees the package and pet clones,
			// and resets the selection and input state.
			if (RiskScene.risk.isStall()) {
				Widget widget = MainMIDlet.getDesktopWidget("stal");
				if (MainMIDlet.isAndroid() && widget != null) {
					widget.remove();
					Player.player.freePackageClone();
					Player.player.freePetClone();
					selectModule = null;
					onacState = 0;
					return true;
				}
				if (!Player.player.isStall()) {
					widget = MainMIDlet.setCurrentScreen("stal", Player.player);
					((TextField) widget.getWidget("twna"))
							.setText(Player.player.getName() + "sạp hàng");
					List widgetList = ((List) widget.getWidget("wplist"));
					widgetList.removeAllItems();

					// Twenty-five empty Itemz slots, the same count reply 4135 uses. "sell" fills
					// the first empty slot in list order.
					for (int i = 0; i < 25; i++) {
						Itemz item = new Itemz();
						widgetList.addItem(item);
					}

					if (MainMIDlet.isAndroid()) {
						// On Android, the bag list and the list of cloned pets are shown on the
						// stall screen, each pet row labelled with its name.
						CreatureFrame.instance.showPackage(widget, 1);
						List petList = ((List) widget.getWidget("myptst"));
						petList.removeAllItems();
						int size = Player.player.getPetClone().size();

						for (int i = 0; i < size; i++) {
							Ghost pet = (Ghost) Player.player.getPetClone()
									.elementAt(i);
							pet.setValue("left", pet.getName());

							petList.addItem(pet);
						}
					}

				} else {
					// While already stalling, lookid is set to the player's own id. Reply 4135
					// compares lookid with that id and opens the stall screen read-only.
					Player.player.set("lookid", Player.player.getId());
					logicHandle
							.createProtocol((byte) 16, (byte) 39)
							.writeInt(Player.player.getInt("lookid")).send();
				}
			} else {
				MainMIDlet.info("Bản đồ nay không cho phép bày bán");
			}

			return true;
		} else if ("npcl".equals(screenId)) {

			// Lists the scene characters whose listener is an Entity, is neither a Player nor a
			// Ghost, and is marked isShowInMenu. The right column shows "col,row", for example
			// "12,7". The row also keeps x, y and the current map id for "findnpc".
			PopupBox npcBox = MainMIDlet.getBufferPopupBox("risk",
					"npcl");
			Vector chart = RiskScene.risk.getBoard().getCharacters();
			List npclist = (List) npcBox.getWidget("rllt");

			npclist.removeAllItems();
			int n = chart.size();
			for (int i = 0; i < n; i++) {
				Object dc = ((DCharacter) chart.elementAt(i))
						.getCharacterListener();
				if (dc != null && !(dc instanceof Player)
						&& !(dc instanceof Ghost)) {

					Entity crl = (Entity) dc;
					if (crl.isShowInMenu()) {
						String name = crl.getName();
						String pos = crl.getCharacter().getCol() + ","
								+ crl.getCharacter().getRow();
						DataProvider dataProvider = new DataProvider();
						dataProvider.setValue("left", name);
						dataProvider.setValue("right", pos);
						dataProvider.setValue("x", crl.getCharacter().getCol());
						dataProvider.setValue("y", crl.getCharacter().getRow());
						dataProvider.setValue("mapid", RiskScene.risk.getId());
						npclist.addItem(dataProvider);
					}
				}
			}
			MainMIDlet.showPopupBox(npcBox);

			return true;
		} else if ("uspop".equals(screenId)) {
			PopupBox bufBo = MainMIDlet.getBufferPopupBox("risk",
					"uspop");
			// 合并各背包中同种物品的数量
			LinkedHashtable hashTemp = new LinkedHashtable();
			// Looks at packages 0 to PACKAGE_NUM-1. Package 2 is skipped, and package 3 is read
			// only for VIP players. Items are read from a clone of each package.
			for (int i = 0; i < Player.PACKAGE_NUM; i++) {
				if (i == 2 || (i == 3 && !Player.player.isVip())) {
					continue;
				}
				com.ea.product.module.Package packageTemp = (com.ea.product.module.Package) Player.player
						.getPackage(i).clone(null);
				LinkedList list = packageTemp.getItemzs(11);
				LinkedListItem item = list.getFirst();
				for (; item != null; item = item.getNext()) {
					Itemz itemz = (Itemz) item;
					if (itemz.isNull()) {
						continue;
					}
					int itemid = itemz.getItemId();
					String name = itemz.getItemName();
					int num = itemz.getNumber();

					Integer itemIDIn = new Integer(itemid);
					// The same item id is summed across bags: 3 in bag 0 and 5 in bag 1 give one
					// row reading "8". The entry is [Item, name, count], with count kept as a
					// String and parsed again on each addition.
					if (hashTemp.containsKey(itemIDIn)) {
						Object[] itemarr = (Object[]) hashTemp.get(itemIDIn);
						itemarr[2] = (Integer.parseInt((String) itemarr[2])
								+ num + "");
						hashTemp.put(itemIDIn, itemarr);
						continue;
					} else {
						hashTemp.put(itemIDIn, new Object[]{itemz.getItem(),
								name, num + ""});
					}
				}
			}
			List petList = (List) bufBo.getWidget("ptlt");
			petList.removeAllItems();
			// The first row is a plain DataProvider with "more" text. onRiskUseProp sends the
			// payload-free request for it instead of using an item.
			DataProvider datakeySafe = new DataProvider();
			datakeySafe.setValue("more", "1 phím khôi phục");
			petList.addItem(datakeySafe);

			for (int i = 0; i < hashTemp.size(); i++) {

				Object[] temp = (Object[]) hashTemp.elementAt(i);
				Module mod = new Module();
				mod.set("item", (Item) temp[0]);
				mod.setValue("left", temp[1]);
				mod.setValue("right", temp[2]);
				petList.addItem(mod);
			}
			MainMIDlet.showPopupBox(bufBo);
			return true;
		} else if ("gam".equals(screenId)) {

			// The six screen tags and their icons are in the same order. Each lXXX tab item is
			// disabled and given its icon, then showGam("frdy") opens the friends screen as the
			// first page.
			String[] gamTags = {"acti", "magm", "frdy", "gang", "tdlb", "pslt"};

			String[] icons = {"ui_ri_hd", "ui_ri_lx", "ui_ri_jy", "ui_ri_bp",
					"ui_ri_st", "ui_ri_ph"};

			DataProvider dataProvider = new DataProvider();

			Window gamWindow = MainMIDlet.showWindow("gam", dataProvider);

			int m = gamTags.length;
			for (int i = 0; i < m; i++) {
				ListItem item = (ListItem) gamWindow.getWidget("l"
						+ gamTags[i]);
				item.setEnabled(false);
				Chip icon = (Chip) item.getWidget("icon");
				icon.setSource(icons[i] + ".cpng");

			}
			showGam("frdy");

			return true;
		} else if ("bgxl".equals(screenId)) {
			// All seven boxes on bgxl start selected. "setbgxl" reads them back when it builds its
			// request.
			Widget widget = null;
			if (MainMIDlet.isAndroid()) {
				widget = MainMIDlet.showWindow("bgxl", null);
			} else {
				widget = MainMIDlet.showPopupBox("bgxl", null);
			}

			((ActionWidget) widget.getWidget("rolehp")).setSelected(true);
			((ActionWidget) widget.getWidget("rolemp")).setSelected(true);
			((ActionWidget) widget.getWidget("pethp")).setSelected(true);
			((ActionWidget) widget.getWidget("petmp")).setSelected(true);
			((ActionWidget) widget.getWidget("petzc")).setSelected(true);

			((ActionWidget) widget.getWidget("zdxg")).setSelected(true);
			((ActionWidget) widget.getWidget("zdbz")).setSelected(true);

			return true;
		} else if ("hydf".equals(screenId)) {
			// Clears the previously picked reward row, opens hydf with a fresh provider and
			// requests its data. Reply 4144 fills both lists.
			selectData = null;
			MainMIDlet.showAuto("hydf", new DataProvider());
			logicHandle.createProtocol((byte) 16, (byte) 48).send();

			return true;
		}
		return false;

	}

	/**
	 * Cache of grey icon copies, keyed by icon name plus "no". getIconOrGray fills it and closeGam
	 * clears it.
	 */
	public Hashtable iconGaryHashTable = new Hashtable();

	/**
	 * Closes the gam window and drops the grey icon cache together with it.
	 */
	public void closeGam() {
		Widget widget = MainMIDlet.getDesktopWidget("gam");
		if (widget != null) {
			widget.remove();
		}
		iconGaryHashTable.clear();
	}

	/**
	 * Walks the six tags from last to first. Any open screen other than gamTag is removed. If
	 * gamTag's screen is not open, it is opened through its own show method; if it is already
	 * open, it is left alone. For example, showGam("gang") with frdy open removes frdy and calls
	 * showFactionFrame.
	 */
	public void showGam(String gamTag) {
		String[] gamTags = {"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
		int m = gamTags.length;
		while (--m >= 0) {
			Widget widget = MainMIDlet.getDesktopWidget(gamTags[m]);
			if (widget != null) {
				if (gamTags[m].equals(gamTag)) {
					continue;
				}

				widget.remove();
			} else {
				if (gamTags[m].equals(gamTag)) {

					if ("acti".equals(gamTag)) {
						showActivFrame();
					} else if ("magm".equals(gamTag)) {
						RoleFrame.instance.showGmFrame();
					} else if ("frdy".equals(gamTag)) {
						showFriendFrame(friend_tag0);
					} else if ("gang".equals(gamTag)) {
						showFactionFrame();
					} else if ("tdlb".equals(gamTag)) {
						NPCFrame.instance.showTDLBFrame();
					} else if ("pslt".equals(gamTag)) {
						showTopListFrame();
					}
				}

			}
		}

	}

	public void showActivFrame() {
		// activHash is created once and kept across openings, so activity details already fetched
		// by "show" are reused without a new request.
		if (activHash == null) {
			activHash = new Hashtable();
		}

		Widget screen = MainMIDlet.showAuto("acti", null);
		// Off Android, the day label is reset to the first-day text, which getCylcName maps to
		// "0", matching the first day's rows that reply 4116 shows.
		if (!MainMIDlet.isAndroid()) {
			((ActionWidget) screen.getWidget("cyclb")).setText("Thứ 2");
		}
		logicHandle.createProtocol((byte) 16, (byte) 20).send();

	}

	/**
	 * 好友
	 */
	public static String friend_tag0 = "comm";
	/**
	 * 聊天
	 */
	public static String friend_tag1 = "chat";

	/**
	 * The mail tab of the friends screen. The tag stored in frdy's provider decides which menu
	 * items show under "sthylt" and reply 4104.
	 */
	public static String friend_tag2 = "fmail";

	public void showFriendFrame(String tag) {

		// The page state is reset and selectModule cleared, so a new tab starts at its first page
		// with no picked row. The request sends the page start, and reply 4104 fills the list.
		MainFrame.instance.resetPagePram();
		DataProvider data = new DataProvider();
		data.setValue("tag", tag);
		selectModule = null;

		Widget widget = MainMIDlet.showAuto("frdy", data);

		if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {

			String[] showItemName = null;
			String[] hideItemName = null;

			String[] disEnabledItemName = {"item9", "item6", "hmu0", "hmu9"};

			// These page flags come from MainFrame's paging state, which resetPagePram has just
			// reset.
			boolean prePage = MainFrame.instance.isExistencePageOfPrevious();

			boolean nextPage = MainFrame.instance.isExistencePageOfNext();

			boolean jumpPage = MainFrame.instance.isExistencePageOfJump();

			if (friend_tag1.equals(tag)) {

				// Null entries in these arrays are paging items that do not apply to this page.
				showItemName = new String[]{prePage ? "item3" : null,
						nextPage ? "item4" : null, jumpPage ? "item5" : null,
						"item7",};
				hideItemName = new String[]{"item1", "item0", "item2",
						prePage ? null : "item3", nextPage ? null : "item4",
						jumpPage ? null : "item5", "item8", "item10", "item11",
						"item12"};

				MainFrame.instance.setWidgetEnabled(widget, null,
						disEnabledItemName);

			} else if (friend_tag2.equals(tag)) {

				showItemName = new String[]{prePage ? "item3" : null,
						nextPage ? "item4" : null, jumpPage ? "item5" : null,
						"item8"};

				hideItemName = new String[]{"item1", "item0", "item2",
						prePage ? null : "item3", nextPage ? null : "item4",
						jumpPage ? null : "item5", "item7", "item10", "item11",
						"item12"};

				MainFrame.instance.setWidgetEnabled(widget, null,
						disEnabledItemName);

			} else {

				showItemName = new String[]{"item1", "item0", "item2",
						prePage ? "item3" : null, nextPage ? "item4" : null,
						jumpPage ? "item5" : null, "hmu1", "hmu2", "item10",
						"item11", "item12"};

				hideItemName = new String[]{prePage ? null : "item3",
						nextPage ? null : "item4", jumpPage ? null : "item5",
						"item7", "item8"};

				MainFrame.instance.setWidgetEnabled(widget, disEnabledItemName,
						null);
			}

			MainFrame.instance.setWidgetVisible(widget, showItemName,
					hideItemName);
			// Everything just shown stays disabled until a row is picked ("sthylt" enables it). Chat
			// and mail disable the four extra items, while the friends tab enables them.
			MainFrame.instance.setWidgetEnabled(widget, null, showItemName);
		}

		logicHandle.createProtocol((byte) 16, (byte) 8).writeShort(
				MainFrame.instance.getCurPageBeq()).send();

	}

	protected boolean onActivInfoMess(Object mess, Object[] eve) {

		// Acts only while inff, opened by showActiInfo, is on the desktop. "findw" comes from the
		// NPC link that getActivDes builds as findw(npcm,npcx,npcy). The three values are kept as
		// strings until "senf" sends them.
		Widget currentScr = MainMIDlet.getDesktopWidget("inff");
		if (currentScr == null) {
			return false;
		}

		if ("findw".equals(mess)) {

			npcMapid = (String) eve[0];
			npcx = (String) eve[1];
			npcy = (String) eve[2];

			PopupBox box = (PopupBox) ((Screen) currentScr)
					.getBufferPopupBox("menu");
			MainMIDlet.showPopupBox(box);
			return true;
		} else if ("senf".equals(mess)) {

			// "senf" makes the risk screen current before sending the way-finding request.
			MainMIDlet.setCurrentScreen(instance.getRiskScreen());
			sendFindWay(Integer.parseInt(npcMapid), Integer.valueOf(npcx),
					Integer.valueOf(npcy));
			return true;
		}

		return false;
	}

	/**
	 * Sends the map id as an int and x, y as single bytes through byteValue. For example, 200
	 * becomes -56, the same bits an unsigned byte read gives back as 200. Values above 255 lose
	 * their high bits.
	 */
	public static void sendFindWay(int mapid, Integer x, Integer y) {
		logicHandle.createProtocol((byte) 3, (byte) 4)
				.writeInt(mapid).writeByte(x.byteValue()).writeByte(
						y.byteValue()).send();
	}

	protected boolean onStopMapCollection(Object event, Object[] args) {
		if ("gathstop".equals(event)) {

			// "gathstop" stops SkillFrame's role timer task with id 5256448.
			SkillFrame.instance.stopRoleTimerTask(5256448);

			return true;
		}
		return false;
	}

	protected boolean onActivMessage(Object mess, Object[] eve) {

		// Acts only while acti is on the desktop. The rows come from acti_Data, which reply 4116
		// fills.
		Widget currentScr = MainMIDlet.getDesktopWidget("acti");
		if (currentScr == null) {
			return false;
		}

		if ("setc".equals(mess)) {
			String tag = ((ActionWidget) currentScr.getWidget("cyclb"))
					.getText();
			// The radio buttons in tmen are named "0" to "6". The current label's index picks the
			// one to preselect on the non-touch layouts.
			String index = getCylcName(tag);

			PopupBox channelChoseBox = (PopupBox) ((Screen) currentScr)
					.getBufferPopupBox("tmen");

			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {

				RadioButton rb = (RadioButton) channelChoseBox
						.getWidget(index);
				RadioGroup rg = (RadioGroup) channelChoseBox.getWidget("cycle");
				rg.setSelectedRadioButton(rb, true);
			}

			MainMIDlet.showPopupBox(channelChoseBox);

			return true;
		}

		else if ("set".equals(mess)) {

			// eve[0] is the day index 0–6 into acti_Data, and eve[1] the label shown. The list is
			// then refilled from that day's rows, so acti_Data must already be filled.
			int dayIndex = Integer.parseInt((String) eve[0]);
			String dayname = (String) eve[1];

			((ActionWidget) currentScr.getWidget("cyclb")).setText(dayname);

			List maillist = (List) UI.getCurrentScreen().getWidget("list");
			maillist.removeAllItems();
			for (int i = 0; i < acti_Data[dayIndex].length; i++) {

				maillist.addItem(acti_Data[dayIndex][i]);

			}

			return true;
		} else if ("show".equals(mess)) {
			// Details for a known activity id are shown from activHash. Otherwise the request is
			// sent, and reply 4117 caches the result and shows it.
			DataProvider selectD = (DataProvider) eve[0];
			int id = selectD.getIntValue("cid");
			if (activHash.containsKey(new Integer(id))) {

				showActiInfo(getActivDes((Module) activHash
						.get(new Integer(id))));
			} else {
				logicHandle.createProtocol((byte) 16, (byte) 21)
						.writeInt(id).send();
			}
			return true;
		}
		return false;
	}

	/**
	 * Maps a day label to a radio index string, for example "Thứ 5" gives "3". Any other text,
	 * including the first-day label set by showActivFrame, gives "0".
	 */
	protected String getCylcName(String name) {
		if ("Thứ 3".equals(name)) {
			return "1";
		} else if ("Thứ 4".equals(name)) {
			return "2";
		} else if ("Thứ 5".equals(name)) {
			return "3";
		} else if ("Thứ 6".equals(name)) {
			return "4";
		} else if ("Thứ 7".equals(name)) {
			return "5";
		} else if ("Chủ nhật".equals(name)) {
			return "6";
		} else {
			return "0";
		}
	}

	/**
	 * Makes Android show the task guide once, on the first enterMap. free() does not reset it.
	 */
	public boolean taskzyset = false;
	/**
	 * Index of the row that "showsme" focuses. It is also shown plus one as a day number: 0 shows
	 * "1".
	 */
	public static int indexDLJL = 0;

	/**
	 * Map id and NPC coordinates, kept as strings by "findw" on inff and parsed by "senf".
	 */
	protected String npcMapid;

	protected String npcx;

	protected String npcy;

	/**
	 * Activity details by id, filled by reply 4117 and created by showActivFrame.
	 */
	protected Hashtable activHash;

	/**
	 * The formation row picked with "chose". "setzf" sends its tag and does nothing while it is
	 * null.
	 */
	protected Module teamzfMod;

	/**
	 * Map versions model, loaded lazily by getMapVersion and written back by saveMapVersion.
	 */
	private PropertyModel mapVersions;

	/**
	 * Seven days of activity rows, filled by reply 4116 and read by "set".
	 */
	protected DataProvider[][] acti_Data;


	/** 任务指引 */
	public void updateTaskZyWindow() {
		// Rebuilds the guide list from Player.player.taskGuideVec on every call. It does nothing
		// until getRiskScreen has set taskZy.
		if (taskZy != null) {
			List list = (List) taskZy.getWidget("tasklt");
			list.removeAllItems();
			int size = Player.player.taskGuideVec.size();
			Widget guideWidget = null;
			ListItem listItems;
			ActionWidget listItem;
			// 自由安卓导航界面
			if(MainMIDlet.isAndroid()){
				for (int i = 0; i < size; i++) {
					Task task = (Task) Player.player.taskGuideVec.elementAt(i);
					if (task != null) {
						boolean taskAddFlag = false ;               //任务添加标志
						//是否处于完成状态
						boolean taskflag = false ;
						// Rows with optflag 0 are added but disabled. For others, the received
						// task's state picks the row template: "zyyfn" when it is "fin", "zywfn"
						// otherwise.
						int optflag = task.getInt("optflag");
						if (optflag != 0) {
							int taskId = task.getId();
							Task tempTask = (Task) Player.player.receiveTaskHash.get(new Integer(taskId));
							if(tempTask != null && "fin".equals(tempTask.getState()))
							   taskAddFlag = true ;
							if(tempTask != null && ("fin".equals(tempTask.getState())  || "nfin".equals(tempTask.getState())))
							   taskflag = true ;
						}
						listItem = (ActionWidget) UI.getControl(taskAddFlag? "zyyfn" : "zywfn");
						if(taskflag){
							// On the first pass, text1 keeps the task's plain text. Later rebuilds
							// start from text1, so the link markup written into "text" is not
							// wrapped a second time.
							String cont = task.getString("text");
							String cont1 = task.getString("text1");
							if("".equals(cont1)){
								cont1 = cont;
								task.set("text1", cont1);
							}
							int mapid  = task.getInt("mapid");
							int x = task.getInt("x");
							int y = task.getInt("y");
							// The link action carries the task's map id and coordinates, and the
							// map text is rendered as a blue link.
							String actions = new StringBuffer().append("findn(").append(mapid).append(",").append(x).append(",").append(y).toString();
							String mapname = StringUtil.combineXml(cont1, "a", new String[] {"href", actions, "ct", "cblue"});
							StringBuffer sb = new StringBuffer(mapname);
							sb.append("<br/>");
							Task taskadded = Player.player.getTask(task.getId());
							if (taskadded != null){
								String taskstate = taskadded.getString("state");
								if (!"fin".equals(taskstate)) {
									LinkedList listTemp = taskadded.getTaskTarget(); //任务目标
									LinkedList targetLujList = taskadded.getTaskLuj();//任务路径
									// For an unfinished task, each target is shown as name, done
									// count and total joined with "/", for example "Wolf3/10". It
									// becomes a link when a path entry has the same name, using
									// that entry's cmpid, cmpx and cmpy.
									for (LinkedListItem currentItem = listTemp.getFirst(); 
												currentItem != null; 
												currentItem = currentItem.getNext()) {
												Module module = (Module) currentItem;
												LinkedListItem ljitem;
												for(ljitem = targetLujList.getFirst(); ljitem != null; ljitem = ljitem.getNext()){
													Module moduleTemp = (Module) ljitem;
													if(module.getName().equals(moduleTemp.getName()))
														break;
												}
												String titleStr = new StringBuffer().append(module.getName()).append(module.getString("fnum")).append("/")
												                  					.append(module.getString("num")).toString();
												if(ljitem != null){
													Module ljItemTemp = (Module) ljitem;
													String action = new StringBuffer().append("findn(").append(ljItemTemp.getInt("cmpid")).append(",")
													                                                          .append(ljItemTemp.getInt("cmpx")).append(",")
													                                                          .append(ljItemTemp.getInt("cmpy")).toString();
													String ljObj = StringUtil.combineXml(titleStr, "a", new String[] {"href", action, "ct", "cblue"});
													sb.append(ljObj);
												}else{
													sb.append(new StringBuffer().append(module.getName()).append(module.getString("fnum")).append("/")
										                .append(module.getString("num")).toString());
												}
												sb.append("  ");
											}
									
								} else {
								   	// For a finished task, each finish-path entry adds a green map
								   	// link and a green NPC link, both pointing at the NPC's map
								   	// and tile.
								   	LinkedList listTemp = taskadded.getTaskFinTaskLuj();
									for (LinkedListItem currentItem = listTemp.getFirst(); 
												currentItem != null;
												currentItem = currentItem.getNext()) {
												Module module = (Module) currentItem;
												mapid = module.getInt("mapid");
												String mapName = module.getString("mname");
												module.getInt("npcid");
												String npcName = module.getString("nname");
												x = module.getInt("npcx");
												y = module.getInt("npcy");
												String action = new StringBuffer().append("findn(").append(mapid).append(",").append(x).append(",").append(y).toString();
												String mapN = StringUtil.combineXml(mapName, "a", new String[] {"href", action, "ct", "cgreen"});
												String npcP = StringUtil.combineXml(npcName, "a", new String[] {"href", action, "ct", "cgreen"});
												sb.append(mapN).append("<br/>").append(npcP).append("<br/>");
											}
								}
							}
							task.set("text", sb.toString());
						}
						// Each row's action is "taskfindways", which onInteractMessage turns into
						// a way-finding request from the row's mapid, x and y.
						listItems = (ListItem) list.addItem(task, listItem);
						listItems.setOnAction("taskfindways(this.datapd)");
						listItems.setEnabled(optflag != 0);
						if (optflag != 0 && guideWidget == null) {
							guideWidget = listItems;
						}
				}
			}

		//不是安卓
			}else {
				for (int i = 0; i < size; i++) {
					Task task = (Task) Player.player.taskGuideVec.elementAt(i);
					if (task != null) {
						boolean taskAddFlag = false ;               //任务添加标志
						int optflag = task.getInt("optflag");
						if (optflag != 0) {
							int taskId = task.getId();
							Task tempTask = (Task) Player.player.receiveTaskHash.get(new Integer(taskId));
							if(tempTask != null && "fin".equals(tempTask.getState()))
							   taskAddFlag = true ;
						}
						listItem = (ActionWidget) UI.getControl(taskAddFlag? "zyyfn" : "zywfn");
						listItems = (ListItem) list.addItem(task, listItem);
						listItems.setOnAction("taskfindways(this.datapd)");
						listItems.setEnabled(optflag != 0);
						if (optflag != 0 && guideWidget == null) {
							guideWidget = listItems;
						}
					}
				}
			}
			// The operation guide points at the first enabled row, and only while the guide frame
			// is visible.
			if (guideWidget != null && taskZy.isVisible()) {
				GuideFrame.instance.showOperateGuide(null, guideWidget, taskZy);
			}
		}
	}

	public void showTaskZyWindow() {
		// Needs both riskScreen and taskZy. The frame is shown only if it is not on the desktop
		// yet, and the list is then rebuilt.
		if (riskScreen != null && taskZy != null) {

			if (MainMIDlet.getDesktopWidget("tkzy") == null) {
				MainMIDlet.showAuto((Window) taskZy);
			}
			updateTaskZyWindow();
		}
	}


	/**
	 * Not gated on a screen. These tags come from taps on the map screen and its popups. Many of
	 * them act on selectPlayer, set by "actrl".
	 */
	protected boolean onInteractMessage(Object identifier, Object[] arguments) {
		// 更新任务指引
		if ("showtaskzy".equals(identifier)) {
			// "showtaskzy" is consumed even when the risk screen is absent; the guide is rebuilt
			// only when that screen is present.
			Widget widgetTemp = MainMIDlet.getDesktopWidget("risk");
			if (widgetTemp != null) {	
				showTaskZyWindow();
			}
			return true;
		}
		// 任务指引 点击一条进行处理
		if("taskfindways".equals(identifier)){
			Module module = (Module) arguments[0];
			sendFindWay(module.getInt("mapid"),new Integer(module.getInt("x")), new Integer(module.getInt("y")));
			return true;
		}
		//关闭任务指引
		if("taskzyclose".equals(identifier)){
			Widget widget = MainMIDlet.getDesktopWidget("tkzy");
			if (widget != null) {
				widget.remove();
			}
			return true;
		}
		
		
		/** 点击游戏地图活动人物 */
		if ("inac".equals(identifier)) {
            // Rebuilds the acrl list from nearPlayer, skipping entries with an empty name. The
            // left column shows the stall name when there is one, otherwise the player's name, and
            // the right column shows the grade.
            PopupBox activeRoleList = getRiskScreen().getBufferPopupBox(
                    "acrl");
            List roles = (List) activeRoleList.getWidget("rllt");
            roles.removeAllItems();
            if (nearPlayer != null) {
                int m = nearPlayer.size();
                for (int i = 0; i < m; i++) {
                    Player near = (Player) nearPlayer.elementAt(i);
                    if ("".equals(near.getName())) {
                        continue;
                    }
                    // In a faction battle, only players whose "fana" differs from the local
                    // player's are listed.
                    if (RiskScene.risk.isFactionBattle()) {
                        if (!near.getString("fana").equals(
                                Player.player.getString("fana"))) {
                            near.setValue("left", "".equals(near.getTanWei()) ? near.getName() : near.getTanWei());
                            near.setValue("right", near.getGrade());
                            roles.addItem(near);
                        }
                    } else {
                        near.setValue("left", "".equals(near.getTanWei()) ? near.getName() : near.getTanWei());
                        near.setValue("right", near.getGrade());
                        roles.addItem(near);
                    }
                }
            }
            if(MainMIDlet.is91Channel()) {
                Widget sj91cent = activeRoleList.getWidget("91cent");
                if(sj91cent!=null) {
                	sj91cent.setVisible(true);
                }
            }
            MainMIDlet.showPopupBox(activeRoleList);
            return true;
		}

		// 角色按钮
		if ("actrl".equals(identifier)) {
			// A player with a stall gets the batmu menu. One in battle gets acmn with "guanz"
			// shown and the team and pk options hidden. Otherwise acmn is used, and while the
			// local player is stalling, all four options are hidden.
			selectPlayer = (Player) arguments[0];
			PopupBox activeMenu = null;
			/** 有摊位 */
			if (!selectPlayer.getTanWei().equals("")) {
                activeMenu = getRiskScreen().getBufferPopupBox("batmu");
			} else {
			    if (selectPlayer.inBattle()) {
	                activeMenu = getRiskScreen().getBufferPopupBox("acmn");
	                String[] optionMenu = { "yqdw", "jrdw", "qcuo"};
	                String[] showMenu = { "guanz" };
	                MainFrame.instance.setWidgetVisible(activeMenu, showMenu,
	                        optionMenu);
	            } else {
	                activeMenu = getRiskScreen().getBufferPopupBox("acmn");
	                String[] optionMenu = { "yqdw", "jrdw", "qcuo" , "guanz"};
	                String[] shommenu = { "guanz"};
	                boolean flag = Player.player.isStall();
	                MainFrame.instance.setWidgetVisible(activeMenu, flag ? null : optionMenu, flag ? optionMenu : shommenu);
	            }
			    
			}
			
			MainMIDlet.showPopupBox(activeMenu);
			return true;
		}
		
		//查看摊位
		if("looktanwei".equals(identifier)) {
			// lookid records whose stall is being viewed. Reply 4135 compares it with the player's
			// own id to choose the viewing screen.
			Player.player.set("lookid",selectPlayer.getId());
			logicHandle.createProtocol((byte) 16, (byte) 39).writeInt(
					selectPlayer.getId()).send();
			return true;
		}

		// 邀请入队
		if ("ivteam".equals(identifier)) {
			if (selectPlayer == null) {
				return true;
			}
			// The invite and join requests both carry the picked player's id, and selectPlayer is
			// then cleared.
			logicHandle.createProtocol((byte) 16, (byte) 4)
					.writeInt(selectPlayer.getId()).send();
			selectPlayer = null;
			return true;
		}
		// 加入队伍
		if ("jnteam".equals(identifier)) {
			if (selectPlayer == null) {
				return true;
			}
			logicHandle.createProtocol((byte) 16, (byte) 3).writeInt(
					selectPlayer.getId()).send();
			selectPlayer = null;
			return true;
		}
		// 加入门派
		if ("jngang".equals(identifier)) {
			logicHandle.createProtocol((byte) 12, (byte) 4).writeInt(
					selectPlayer.getId()).send();
			selectPlayer = null;
			return true;
		}
		/** 切磋 */
		if ("bpk".equals(identifier)) {
			Widget widget = MainMIDlet.getDesktopWidget("acrl");
			if (widget != null) {
				widget.remove();
			}
			// The nearby list is closed before the sparring request starts.
			BattleFrame.battlePk(selectPlayer.getId());
			selectPlayer = null;
			return true;
		}

		// 加为好友
		if ("riskadd".equals(identifier)) {
			addFriend(selectPlayer.getId());
			selectPlayer = null;
			return true;
		}

		// 私聊
		if ("riskprv".equals(identifier)) {
			ChatFrame.instance.goTalkPriv(selectPlayer.getName());
			selectPlayer = null;
			return true;
		}
		// 发邮件
		if ("riskps".equals(identifier)) {
			if (selectPlayer != null) {
				// Shows the ckmes popup and keeps selectPlayer for the mail that follows.
				PopupBox box = riskScreen.getBufferPopupBox("ckmes");
				MainMIDlet.showPopupBox(box);
			}
			return true;
		}
		/** 查看成就 */
		if ("gameinfo".equals(identifier)) {
			seachORole(selectPlayer.getId());
			selectPlayer = null;
			return true;
		}
		
		/** 查看角色信息 */
		if ("roleinfo".equals(identifier)) {
			RoleFrame.instance.getShejiaoOther(selectPlayer.getId());
			selectPlayer = null;
			return true;
		}
		
		/** 加入战队 */
		if ("ribt".equals(identifier)) {
			NPCFrame.instance.joinBattleTeam("",selectPlayer.getId());
			selectPlayer = null;
			return true;
		}
		
		/** 观战 */
		if ("guanz".equals(identifier)) {
			// Unlike the other actions here, "guanz" keeps selectPlayer after sending the spectate
			// request.
			viewBattle(selectPlayer.getId());
			return true;
		}
		
		/** 小地图 */
		if ("minico".equals(identifier)) {
			// "minico" toggles the bmap window: if it is visible, it is removed and the map freed;
			// otherwise the map is built.
			Widget riskSc = MainMIDlet.getDesktopWidget("risk");
			Widget windows = ((Screen) riskSc).getBufferWidget("bmap");
			if (windows != null && windows.isVisible()) {
				windows.remove();
				RiskScene.risk.freerightTopMap();
				return true;
			}
			RiskScene.risk.initrightTopMap();
			return true;
		}

		/** 关闭 */
		if ("clbmap".equals(identifier)) {
			RiskScene.risk.freerightTopMap();
			return true;
		}
		/** 小地图点击寻路 */
		if ("findways".equals(identifier)) {
			// Rows of the small map carry mapid, x and y. The map window is closed before the
			// way-finding request is sent.
			Module module = (Module) arguments[0];
			if (module != null) {
				Widget widget = MainMIDlet.getDesktopWidget("bmap");
				if (widget != null) {
					widget.remove();
				}
				sendFindWay(module.getInt("mapid"),
						new Integer(module.getInt("x")), new Integer(module.getInt("y")));
			}
			return true;
		}
		/** 查看物品信息 */
		if ("cats".equals(identifier)) {
			String id = (String) arguments[0];
			String cate = (String) arguments[1];
			ItemFrame.instance.seachItemInfo(id, cate);
			return true;
		}

		//上
		if("playup".equals(identifier)){
			// The four movement tags send key event type 10 with direction values 1, 2, 8 and 4.
			// "playlose" sends type 11 with 1.
			RiskScene.risk.onKeyEvent(1,(byte) 10,1);
			return true;
		}
		//下
		if("playdown".equals(identifier)){
			RiskScene.risk.onKeyEvent(1,(byte) 10,2);
			return true;
		}
		//右
		if("playright".equals(identifier)){
			RiskScene.risk.onKeyEvent(1, (byte)10, 8);
			return true;
		}
		//左
		if("playleft".equals(identifier)){
			RiskScene.risk.onKeyEvent(1, (byte)10, 4);
			return true;
		}
		// 安卓技能
		if ("playlose".equals(identifier)) {
			RiskScene.risk.onKeyEvent(1, (byte)11, 1);
			return true;
		}
		
		if("showsme".equals(identifier)){
			// Opens dljl with a fresh provider, and the top text shows indexDLJL plus one as the
			// day number.
			Widget widget = MainMIDlet.showAuto("dljl", new DataProvider());
			TextArea ta = (TextArea) widget.getWidget("desc1");
			if(ta != null){
				ta.setText(new StringBuffer().append("Đăng nhập thành công! Hiên là ngày thứ ")
											  .append(RiskFrame.indexDLJL+1).toString());
			}
			List list = (List) widget.getWidget("dlist");
			list.removeAllItems();
			Widget widgetSelect = null;
			// Each row carries its index, left and right text. The row at indexDLJL is kept,
			// focused and its action fired as a tap would, so the screen opens on that row.
			for (int i = 0; i < showsmeMes.length; i++) {
				DataProvider data = new DataProvider();
				data.setValue("index", i);
				data.setValue("left", showsmeMes[i][0]);
				data.setValue("right", showsmeMes[i][1]);
				if(i == RiskFrame.indexDLJL){
					widgetSelect = list.addItem(data);
				}else{
					list.addItem(data);
				}
			}
			if (widgetSelect != null) {
				widgetSelect.requestFocus();
				widgetSelect.processActionEvent();
			}
			return true;
		}
		return false;
	}

	protected boolean onOperateMessage(Object identifier, Object[] arguments) {
		
		// 公用操作按钮
		if ("oprt".equals(identifier)) {
			
			// "oprt" shows the shared operation popup buffered on the risk screen.
			PopupBox activeMenu = getRiskScreen().getBufferPopupBox("opmn");
			MainMIDlet.showPopupBox(activeMenu);
			return true;
		}
		return false;
	}


	protected boolean onTeamMessage(Object messageId, Object[] arg) {
		// Acts only while the team screen is on the desktop. tmd holds zfnam, zftag and desc from
		// reply 4110.
		Widget tmWidget = MainMIDlet.getDesktopWidget("team");
		if (tmWidget == null)
			return false;
		DataProvider tmd = tmWidget.getDataProvider();
		if ("chgtm".equals(messageId)) {
			// "chgtm" reads inar from the current screen, not from tmWidget, so the team screen
			// must be the current one.
			ScrollPane scr = (ScrollPane) UI.getCurrentScreen().getWidget("inar");
			InlineWidget info = (InlineWidget) scr.getContainer().getChild();

			info.selectNextTab();
			return true;
		} else if ("fdtm".equals(messageId)) {
			logicHandle.createProtocol((byte) 16, (byte) 15).send();
			return true;
		} else if ("chsezf".equals(messageId)) {
			// Does nothing when the player knows no formations. The first row is the empty-tag
			// entry, followed by one row per formation tag with its Config name. The row matching
			// the current zftag is preselected.
			if (Player.player.getZhenf().size() == 0) {
				return true;
			}
			PopupBox zfwx = MainMIDlet.loadPopupBox("zfxz", new DataProvider());
			List list = (List) zfwx.getWidget("mlst");
			list.removeAllItems();
			Module item = new Module();
			item.set("txt", "Không");
			item.set("tag", "");
			list.addItem(item);
			for (int i = 0; i < Player.player.getZhenf().size(); i++) {
				String zf = (String) Player.player.getZhenf().elementAt(i);
				item = new Module();
				item.set("txt", Config.getZfName(zf));
				item.set("tag", zf);
				Widget wid = list.addItem(item);
				if (zf.equals(tmd.getValue("zftag"))) {
					((ActionWidget) wid).setSelected(true);
				}
			}
			MainMIDlet.showPopupBox(zfwx);
			return true;
		} else if ("chose".equals(messageId)) {
			// Keeps the picked formation and shows its description, or an empty one for the empty
			// tag, in the zfxz popup.
			this.teamzfMod = (Module) arg[0];
			String tag = teamzfMod.getString("tag");
			DataProvider kxinfo = MainMIDlet.getDesktopWidget("zfxz").getDataProvider();
			kxinfo.setValue("desc", tag.equals("") ? "" : UI.getMessage(tag + "_mes"));
			return true;
		} else if ("setzf".equals(messageId)) {
			// Needs a prior "chose". The tag is sent, and the team provider is updated at once
			// without waiting for a reply.
			if (this.teamzfMod == null) {
				return true;
			}
			String tag = teamzfMod.getString("tag");
			logicHandle.createProtocol((byte) 16, (byte) 40).writeUTF(tag).send();
			tmd.setValue("zfnam", Config.getZfName(tag) == null ? "" : Config.getZfName(tag));
			tmd.setValue("zftag", tag);
			tmd.setValue("desc", tag.equals("") ? "" : UI.getMessage(tag + "_mes"));
			return true;
		} else if ("setz".equals(messageId)) {
			Module mod = (Module) arg[0];
			String tag = mod.getString("tag");
			logicHandle.createProtocol((byte) 16, (byte) 40).writeUTF(tag).send();
			tmd.setValue("zfnam", Config.getZfName(tag) == null ? "" : Config.getZfName(tag));
			tmd.setValue("zftag", tag);
			return true;
		} else if ("ck".equals(messageId)) {
			Module mod = (Module) arg[0];
			String tag = mod.getString("tag");
			if (!tag.equals("")) {
				MainMIDlet.alert(UI.getMessage(tag + "_mes"), new String[] { "Quay lại" }, new String[] { "close" });
			}
			return true;
		} else if ("slmytm".equals(messageId)) {
			// Rows whose memb is 1 get no menu. Touch layouts show and enable items on the team
			// screen itself; other devices show the mytmmn popup. For the player's own row: away
			// offers return and leave, leader offers leave only, member offers away and leave. For
			// another member: info, chat and leave, plus apply and kick for a leader.
			selectPlayer = (Player) arg[0];
			if (selectPlayer.getInt("memb") == 1)
				return true;
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				String[] showmenu=null;
				String[] hidmenu=null;
				String[] enabe=null;
				String[] disEnabe=null;

				if (selectPlayer.getId() == Player.player.getId()) {
					if(Player.player.isAway()){
						showmenu=new String[]{"retntm"};
						hidmenu=new String[]{"awaytm"};
						enabe=new String[]{"leavtm","retntm"};
						disEnabe=new String[]{"rinftm", "prvtm","apptm", "kicktm","awaytm"};
					}else if (Player.player.isLeader()) {	//是主隊
						showmenu=null;
						hidmenu=new String[]{"retntm"};
						enabe=new String[]{"leavtm"};
						disEnabe=new String[]{"rinftm","prvtm", "apptm", "kicktm", "awaytm","retntm"};
					}else{
						showmenu=new String[]{"awaytm"};
						hidmenu=new String[]{"retntm"};
						enabe=new String[]{"leavtm","awaytm"};
						disEnabe=new String[]{"rinftm","prvtm","apptm", "kicktm","retntm"};
					}
				}else{
					if(Player.player.isAway()){
						showmenu=new String[]{"retntm"};
						hidmenu=new String[]{"awaytm"};
						enabe=new String[]{"rinftm","prvtm","awaytm","leavtm"};
						disEnabe=new String[]{"apptm","kicktm"};
					}else if (Player.player.isLeader()) {
						showmenu=new String[]{"awaytm"};
						hidmenu=new String[]{"retntm"};
						enabe=new String[]{"rinftm", "apptm","prvtm","kicktm","leavtm"};
						disEnabe=new String[]{"awaytm"};
					}else{
						showmenu=new String[]{"awaytm"};
						hidmenu=new String[]{"retntm"};
						enabe=new String[]{"rinftm","prvtm","leavtm"};
						disEnabe=new String[]{"apptm","kicktm","awaytm"};
					}
				}
				MainFrame.instance.setWidgetVisible(tmWidget, showmenu,hidmenu);
				MainFrame.instance.setWidgetEnabled(tmWidget,enabe, disEnabe);
			}else{
				PopupBox activeMenu = null;
				activeMenu = UI.getCurrentScreen().getBufferPopupBox("mytmmn");
				String[] showMenus = null, hideMenus = null;
				if (selectPlayer.getId() == Player.player.getId()) {
					if(Player.player.isAway()){
						showMenus=new String[]{"retntm","leavtm"};
						hideMenus=new String[]{"rinftm", "prvtm","apptm", "kicktm","awaytm"};
					}else if (Player.player.isLeader()) {	//是主隊
						showMenus=new String[]{"leavtm"};
						hideMenus=new String[]{"rinftm","prvtm", "apptm", "kicktm", "awaytm","retntm"};
					}else{
						showMenus=new String[]{"awaytm","leavtm"};
						hideMenus=new String[]{"rinftm","prvtm","apptm", "kicktm","retntm"};
					}
				}else{
					if(Player.player.isAway()){
						showMenus=new String[]{"rinftm","prvtm","leavtm"};
						hideMenus=new String[]{"awaytm","retntm","apptm", "kicktm"};
					}else if (Player.player.isLeader()) {
						showMenus=new String[]{"rinftm","prvtm","leavtm", "apptm", "kicktm"};
						hideMenus=new String[]{"awaytm","retntm"};
					}else{
						showMenus=new String[]{"rinftm","prvtm","leavtm"};
						hideMenus=new String[]{"awaytm","retntm","apptm", "kicktm"};
					}
				}
				MainFrame.instance.setWidgetVisible(activeMenu, showMenus, hideMenus);
				MainMIDlet.showPopupBox(activeMenu);
			}
			return true;
		} else if ("slfdtm".equals(messageId)) {
			// Touch layouts enable tminfo and jnteam on the screen; other devices show the fdtmmn
			// popup.
			selectPlayer = (Player) arg[0];
			if (selectPlayer == null) {
				return true;
			}
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				MainFrame.instance.setWidgetEnabled(tmWidget, new String[]{"tminfo", "jnteam"}, null);
			}else{
				PopupBox activeMenu = null;
				activeMenu = UI.getCurrentScreen().getBufferPopupBox("fdtmmn");
				MainMIDlet.showPopupBox(activeMenu);
			}
			return true;
		} else if ("apptm".equals(messageId)) {
			if (selectPlayer == null) {
				return true;
			}
			// "apptm" sends the picked member's id to the apply request.
			logicHandle.createProtocol((byte) 16, (byte) 16).writeInt(selectPlayer.getId()).send();
			return true;
		} else if ("kicktm".equals(messageId)) {
			if (selectPlayer == null) {
				return true;
			}
			// Kick and leave use the same command: "kicktm" sends the picked member's id, "leavtm"
			// the player's own id.
			logicHandle.createProtocol((byte) 16, (byte) 5).writeInt(selectPlayer.getId()).send();
			return true;
		} else if ("leavtm".equals(messageId)) {
			logicHandle.createProtocol((byte) 16, (byte) 5)
						.writeInt(Player.player.getId()).send();
			return true;
		} else if("awaytm".equals(messageId)){
			logicHandle.createProtocol((byte) 16, (byte) 17).send();
			return true;
		} else if("retntm".equals(messageId)){
			logicHandle.createProtocol((byte) 16, (byte) 19).send();
			return true;
		} else if ("tminfo".equals(messageId)) {
			if (selectPlayer == null) {
				return true;
			}
			logicHandle.createProtocol((byte) 16, (byte) 18).writeInt(selectPlayer.getId())
					.send();
			return true;
		} else if ("prvtm".equals(messageId)) {
			if (selectPlayer == null) {
				return true;
			}
			ChatFrame.instance.goTalkPriv(selectPlayer.getName());
			return true;
		} else if ("rinftm".equals(messageId)) {
			if (selectPlayer == null) {
				return true;
			}
			// "rinftm" opens RoleFrame's check menu.
			RoleFrame.instance.showCheckMenu();
			return true;
		} else if ("igameinfo".equals(messageId)) {
			if (selectPlayer == null) {
				return true;
			}
			this.seachORole(selectPlayer.getId());
			return true;
		} else if ("iroleinfo".equals(messageId)) {
			if (selectPlayer == null) {
				return true;
			}
			RoleFrame.instance.getShejiaoOther(selectPlayer.getId());
			return true;
		}

		return false;
	}

	protected boolean onSystemMenuMessage(Object messageId, Object[] arg) {
		if("exrlok".equals(messageId)){
			// Exit is refused while the player is flying (animation state BATT_FLY).
			if (Player.player.isAnimState(Player.BATT_FLY)){
				MainMIDlet.info(UI.getMessage("role_exit"));
				return true;
			}
			// The exit request is sent only when the player is not flying.
			logicHandle.createProtocol((byte) 2, (byte) 14).send();
 			return true;
		}
		return false;
	}

	/**
	 * Loads mapv.bprp on first use, or creates a blank model when it cannot be loaded. An unknown
	 * map name reads as version 0.
	 */
	public int getMapVersion(String mapName) {
		if (this.mapVersions == null)
			this.mapVersions = (PropertyModel) M.instance.getClientResource("mapv.bprp");
		if (this.mapVersions == null) {
			this.mapVersions = PropertyModel.createBlankModel("mapv.bprp");
		}
		return this.mapVersions.getInt(mapName, 0);
	}

	public void saveMapVersion(String mapName, int version) {
		// Writes only when the version changed. The whole model is serialized and saved back under
		// mapv.bprp.
		int oldVersion = getMapVersion(mapName);
		if (oldVersion != version) {
			this.mapVersions.set(mapName, version);
			M.instance.saveResourceToRms("mapv.bprp", this.mapVersions.serialize());
		}
	}

	/**
	 * Offers the packet to each area parser in order and stops at the first that returns true.
	 * procMapSucc comes first and takes every packet whose main command is 3.
	 */
	public boolean procSucc(Protocol pt) {
		if (procMapSucc(pt)) {
			return true;
		}
		if (procTeamSucc(pt)) {
			return true;
		}
		if (procActivSucc(pt)) {
			return true;
		}
		if (procRelationSucc(pt)) {
			return true;
		}
		if (procGangSucc(pt)) {
			return true;
		}
		if (procTradeSucc(pt)) {
			return true;
		}
		if (procTopListSucc(pt)) {
			return true;
		}
		if (procRechargeSucc(pt)) {
			return true;
		}

		return false;
	}


	private void enterMap() {
		// When a native Form is current, the text of its first item is handed to
		// ChatFrame.changeMess and the game canvas is made current again, so the map is drawn on
		// it.
		Displayable dis=EaMIDlet.getInstance().getDisplay().getCurrent();
		if(dis instanceof Form){
			Form fm=(Form) dis;
		    javax.microedition.lcdui.TextField field=(javax.microedition.lcdui.TextField) fm.get(0);
			String text= field.getString();
			System.out.println("text========="+text);
			ChatFrame.getInstance().changeMess = text;
			EaMIDlet.getInstance().getDisplay().setCurrent(EaMIDlet.getCanvas());
		}

		RiskScene risk =RiskScene.risk;

		// The local player is added and set as the board's player before addSelfPlayers adds the
		// rest of the own team.
		risk.addPlayer(Player.player); // 先加入自己

		// 先设置主玩家
		risk.getBoard().setPlayer(Player.player.getCharacter());
		risk.addSelfPlayers();

		Screen screen = getRiskScreen();

		MainMIDlet.setCurrentScreen(screen);

		Widget rik = screen.getWidget("rik");
		ActionWidget aw = (ActionWidget) rik;
		// The map widget rik is given the scene as its interaction listener, so taps on it reach
		// RiskScene.
		aw.setInteractionListener(RiskScene.INTERACTION_RISK, risk);

		// The layout must be current before rik's size is read, because that size becomes the
		// scene's view size and the board's screen size.
		UI.getCanvas().forceRevalidate();//先重新布置canvas

		RiskScene.RISK_SEEN_WIDTH = rik.getWidth();
		RiskScene.RISK_SEEN_HEIGHT = rik.getHeight();

		risk.getBoard().setScreenSize(RiskScene.RISK_SEEN_WIDTH, RiskScene.RISK_SEEN_HEIGHT);
		risk.getBoard().setCarmackBufferEnable(true);

		// After the board is set up, the expired cache is freed, loadRisk is cleared and
		// foregroundloading, which reply 767 set, is turned off.
		risk.getBoard().processPlayer();
		M.instance.freeExpiredCache();
		RiskScene.loadRisk=null;
		M.foregroundloading=false;
		
		//判断跟随情况
		boolean ishavePacth = RiskFrame.continueFindWay();
		if(ishavePacth && finwbox2 !=null && finwbox2.isVisible()){
			finwbox2.remove();
			if(MainMIDlet.isTouchSupport())
			   finwbox1 =MainMIDlet.showWindow("fnwy",null);
			else 
				finwbox1 =MainMIDlet.showPopupBox("fnwy",null);
		}

		// The pet head shows the attack pet's head animation, or none when there is no attack pet.
		if (instance.petHeadAniW != null)
			instance.petHeadAniW.setAnimationModel(Player.player.getAttPet() == null ? null : Player.player.getAttPet()
					.getGhostHead());
		RiskScene.risk.resetTopMap();

		if(MainMIDlet.isAndroid() && !taskzyset){
			taskzyset = true;
			this.showTaskZyWindow();
		}
	}


	/**
	 * Returns true for every packet whose cmdMain is 3, including codes without a case here, so
	 * later parsers never see them.
	 */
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
			// Starts a loading scene. Off the Android platform, the worker frame time is set to
			// 1000 during loading; case 762 sets it back to 50.
			String mess = pt.readUTF();
			RiskScene.loadRisk = new RiskScene();
			RiskScene.loadRisk.initLoadMap(mess);
			if (!MainMIDlet.isAndroidPlatform()) {
				Worker.setFrameDuration(1000);
			}
			break;
		case 761:
			// Two unsigned bytes give the player's new tile. Task 4369, TASK_REF_MAP, then makes
			// run() reset the board's paint buffer.
			amap = pt.readUByte();
			ax = pt.readUByte();
			Player.player.getCharacter().setTilePosition(amap, ax);
			Worker.instance.pushTask(this, 4369);
			break;
		case 762:
			// Ignored while the scene has no board. A count of 0 sets rand to 0, any other count
			// sets it to 3. Then the map is entered.
			if (RiskScene.risk.getBoard() == null)
				break;
			byte monstNum = pt.readByte();
			Player.player.setRand(monstNum == 0 ? 0 : 3);
			enterMap();
			Worker.setFrameDuration(50);
			break;
		case 763:
			// With no board yet, the board is requested by the map's name and the NPC data is not
			// read. Otherwise each NPC is read as an entity followed by its menu.
			if (RiskScene.risk.getBoard() == null) {
				logicHandle.createProtocol((byte) 3, (byte) 8).writeUTF(RiskScene.risk.getName()).send();
				break;
			}
			int num = pt.readByte();
			for (int i = 0; i < num; i++) {
				Entity entity = new Entity(pt.getInputStream(), "npc");
				entity.initMenu(pt.getInputStream());
				if (RiskScene.risk.getBoard() != null) {
					RiskScene.risk.addNpc(entity);
				}
			}
			break;
		case 764:
			Player.player.setRand(pt.readInt());
			break;
		case 767:// cho phep vao ban do
			// Tears down the old scene, cleans the cache (only expired entries on isNokia7370) and
			// empties nearPlayer before the new scene is read.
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
			// The scene data comes first in the packet and the player's column and row after it,
			// so the reads must stay in this order. Setting foregroundloading here is what
			// enterMap turns off.
			RiskScene risk = new RiskScene(pt.getInputStream());
			int col = pt.readUByte();
			int row = pt.readUByte();
			Player.player.stop();
			Player.player.getCharacter().getFirst().setTilePosition(col, row);
			RiskScene.risk = risk;
			Player.player.setBattleContnue();
			break;
		case 771:// tong hop roles 3*3
			// Each team block holds the leader id, the fly text, the path points and the members.
			// The first block is the local player's own team. A team is drawn when any of its path
			// points lies inside the screen tile bounds; the own team is always drawn.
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
					if (i == 0) {
						Player.player.calculateLeader = true;
						myLeaderId = leaderId;
						issend = true;
					}
					// Member fields are read even when the team is not drawn, so the stream stays
					// aligned for the next team.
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
							// A column or row of -1 means the character has no tile yet, so it is
							// placed at the first path point.
							if (player.getCharacter().getCol() == -1
									|| player.getCharacter().getRow() == -1) {
								player.getCharacter().setTilePosition(
										paths[0][0], paths[0][1]);
							}
							player.setState(state);
							// The first member becomes the team leader: its character chain is
							// reset and it is added to the scene. Each later member follows the
							// last character in that chain. A visible pet follows its owner.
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
							// Fly and fabao visuals are updated only when the value changed and
							// the player has an animation model.
							String oldFly = player.getString("flyf");
							AnimationModel playAni = player
									.getAnimationModel();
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
					// Other teams' leaders queue the path points to walk. The local player's own
					// movement is not driven from this packet.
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
				// The extra entries are plain players with id, name, grade, job, sex and stall
				// name. They go into the nearby list only and are not drawn.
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
				// The scene's player cache is cleared with the own-team set (true), then with all
				// drawn players (false).
				RiskScene.risk.clearPlayerCache(selfPlayers, true);
				RiskScene.risk.clearPlayerCache(curPlayers, false);
				// nearPlayer is replaced only after the whole packet parsed. If an exception is
				// logged, the old list stays.
				nearPlayer = nearTemp;
			} catch (Exception e) {
				Log.debug("riskFrame 3*3", e);
			}
			break;
		case 772:
			// A new route replaces any current one. Patrol moves and the old boxes are cleared,
			// the map names are queued in order, and the target tile is added last as
			// int[]{col,row}.
			Player.player.getCharacter().cleanPatrolMove();
			freeFind1Way();
			findWayVec = new Vector();
			short roadnum = pt.readShort();
			for (int i = 0; i < roadnum; i++) {
				String mapName = pt.readUTF();
				findWayVec.addElement(mapName);
			}
			int atox = pt.readUByte();
			int atoy = pt.readUByte();
			findWayVec.addElement(new int[] { atox, atoy });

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
			// Builds the NPC list popup only when the count is positive, using the ptst layout on
			// isNokiaN97 and isAndroid480 and splt elsewhere. Each row's action is
			// "senf(mapid,x,y)".
			int mapid = pt.readInt();
			short npcnum = pt.readShort();
			PopupBox box = null;
			List list = null;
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
				// The whole body is read into bytes, then reset() rewinds the stream so the same
				// bytes are parsed again as a DBoard. The raw bytes are also saved to storage
				// under the board id when that is enabled, and the map's version is then recorded.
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
		return pt.cmdMain == 3;
	}

	/**
	 * team
	 * 
	 * @param pt
	 * @return
	 */
	protected boolean procTeamSucc(Protocol pt) {
		// Team replies. Four codes only ask for the team list again through goScreenMessage.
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
			// Opens the team screen if needed and clears the picked member.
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
				// A solo team, with a member count of 1, is read but adds no rows. Bit value 2 in
				// state marks a member as temporarily away: state 3 gives 3&2 = 2, so even the
				// first member shows the away label. The first member without that bit gets the
				// leader label.
				if (memberCount > 1) {
					player.set("id", roleid);
					player.set("name", name);
					player.set("petid", petid);
					player.set("memb", memberCount);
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
			// Formation tag, name and description go to the screen's provider, which onTeamMessage
			// reads.
			String zhenftag = pt.readUTF();
			screen.getDataProvider().setValue(
					"zfnam",
					Config.getZfName(zhenftag) == null ? "" : Config
							.getZfName(zhenftag));
			screen.getDataProvider().setValue("zftag", zhenftag);
			screen.getDataProvider().setValue(
					"desc",
					zhenftag.equals("") ? "" : UI.getMessage(zhenftag
							+ "_mes"));

			// On isNokiaN97 and isAndroid480, every member and found-team action starts disabled
			// until a row is picked.
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				String[] optMenu = new String[] { "rinftm", "prvtm", "apptm","kicktm","awaytm","retntm","leavtm"};
				MainFrame.instance.setWidgetEnabled(screen, null, optMenu);
				String[] findmenu = new String[] { "tminfo", "jnteam" };
				MainFrame.instance.setWidgetEnabled(screen, null, findmenu);
			}
			return true;
		case 4111:
			screen = UI.getCurrentScreen();
			// Fills the found-team list of the current screen, whatever screen that is.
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
			if (widget == null) {
				return true;
			}
			List maillist = (List) widget.getWidget("list");
			maillist.removeAllItems();
			// Seven day blocks, each a short count followed by rows. Only day 0's rows go into the
			// list now; "set" shows the others from acti_Data.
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
			
			// On Android, the first day tab item z1 has its action fired, as a tap would.
			if(MainMIDlet.isAndroid()){
				ActionWidget pag0 = (ActionWidget) widget.getWidget("z1");
				pag0.processActionEvent();
			}
			return true;
		case 4117:
			Module mod = new Module();
			mod.init(pt.getInputStream(), "acti");
			// The parsed activity is cached by id before it is shown.
			activHash.put(new Integer(mod.getId()), mod);
			showActiInfo(getActivDes(mod));
			return true;
		case 4142:
			short sevnum = pt.readShort();
			// Each row is read as id, tag, left text and right text. All rows are read before the
			// screen is looked up or opened.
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
			// Resets the picked reward and asks for the reward list again.
			rewaID = 0;
			logicHandle.createProtocol((byte) 16, (byte) 46).send();
			return true;
		}
		return false;
	}

	/**
	 * Builds the markup shown in inff. The NPC line appears only when npcn is not empty, and its
	 * link action is findw(map,x,y), which onActivInfoMess handles.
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
		// On Android, inff is shown as a popup; elsewhere it becomes the current screen.
		DataProvider data = new DataProvider();
		data.setValue("desc", mes);
		if (MainMIDlet.isAndroid()) {
			MainMIDlet.showPopupBox("inff", data);
		} else {
			MainMIDlet.setCurrentScreen("inff", data);
		}
	}

	public boolean procError(Protocol pt) {
		switch (pt.combineCommand()) {
		case 3098:
			// This error code stops SkillFrame's role timer task 5256704.
			SkillFrame.instance.stopRoleTimerTask(5256704);

			return true;
		}
		return false;
	}

	/**
	 * Clears the widgets, frees the scene and its player cache, removes the countdown task and
	 * resets the static screen cache, so the next getRiskScreen builds everything afresh.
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


    /**
     * Only sets the widget fields to null. riskScreen is left as it is, so getRiskScreen would
     * return the cached screen without assigning these fields again; free() clears both.
     */
    public void freeWidget(){
    	miniMap=null;
        chatWidget=null;
        chatTaskWidget=null;
        chatSysWidget=null;
        rheadWidget=null;
        pheadWidget=null;
        mailureadWidget=null;
        bagFullWidget=null;
        roleHeadI=null;
        roleHPW=null;
        roleMPW=null;
        roleEXPW=null;
        roleLevel=null;
        petHeadAniW=null;
        petHPW=null;
        petMPW=null;
        petEXPW=null;
        petLevel=null;
        rolePos=null;
        bagFullImage=null;
        slmap=null;
        goRoleFo=null;
        goPetFo=null;
        taskZy=null;
        operateArea=null;
        operateBoard=null;
        operateRocker=null;
        operateBoardAlpha=null;
        operateRockerAlpha=null;
        chat_radio_widget=null;
        mapName=null;
        point=null;
        onlineMess=null;
        roleUpgrade=null;
        sevenShow=null;
        roleUpadd=null;
        roleUpadd1=null;
        petUpadd=null;
        petUpadd1=null;
        bzxdWidget=null;
    }
    public void viewBattle(int playerid) {
        logicHandle.createProtocol((byte) 9, (byte) 12).writeInt(playerid).send();
    }
    /**
     * A name-based add ignores null or empty names. The id-based overload below sends a different
     * command.
     */
    public void addFriend(String playerName) {
        if (playerName != null && !"".equals(playerName))
            logicHandle.createProtocol((byte) 16, (byte) 12).writeUTF(playerName).send();
    }

    public void addFriend(int roleId) {
        logicHandle.createProtocol((byte) 16, (byte) 1).writeInt(roleId).send();
    }

    public void addBlackFriend(String playerName) {
        if (playerName != null && !"".equals(playerName))
            logicHandle.createProtocol((byte) 16, (byte) 13).writeUTF(playerName).send();
    }

    public void addBlackFriend(int roleId) {
        logicHandle.createProtocol((byte) 16, (byte) 2).writeInt(roleId).send();
    }
    public void seachORole(int roleid) {
    	logicHandle.createProtocol((byte) 2, (byte) 11).writeInt(roleid).send();
    }
    /**
     * Which list the typed page number is for: "hy" for friends, "hmd" for the blacklist. Set by
     * "jump" and read by "onac".
     */
    String bufFlag;
    protected boolean procRelationSucc(Protocol pt) {
		switch(pt.combineCommand()){
		case 4095:{//重置倒计时任务，每分钟执行一次
			// A count of 0 or less only removes the old task. Otherwise task 4368 is pushed with
			// two 60000 ms values and the count, and the banner text is built at once.
			short time = pt.readShort();
			boolean ishave = Worker.instance.containTask(this, 4368);
			if (ishave) {
				Worker.instance.removeTask(this, 4368);
			}
			if (time <= 0) return true;
			Worker.instance.pushTask(this, 4368, 60000L, 60000L, time);
			RiskScene.timeCont = time;
			setREFTimeCont();
			return true;
		}
		case 4104:{//刷新好友列表
			Widget widget=MainMIDlet.getDesktopWidget("frdy");
			if(widget==null)return true;
			String tag = (widget.getDataProvider()).getStringValue("tag"); 
			 String[] showItem=null;
	         String[] hideItem=null;
			// On Android, the tab picks which row items each friend row shows, and whether the
			// extra items are enabled.
			if(MainMIDlet.isAndroid()){
				String[] disEnabledItemName = new String[]{"item9","item6","hmu0","hmu9"}; 

				if(friend_tag1.equals(tag)){
					showItem = new String[]{"item7"};
		            hideItem = new String[]{"item0","item1","item2","item8"};
					MainFrame.instance.setWidgetEnabled(widget, null,	disEnabledItemName);
				}else if(friend_tag2.equals(tag)){
					showItem = new String[]{"item8"};
		            hideItem = new String[]{"item0","item1","item2","item7"};
					MainFrame.instance.setWidgetEnabled(widget, null,	disEnabledItemName);
				}else{
					showItem = new String[]{"item0","item1","item2"};
		            hideItem = new String[]{"item7","item8"};
					MainFrame.instance.setWidgetEnabled(widget, disEnabledItemName,	null);
				}
			}
			
			List hyList=(List)widget.getWidget("hylt");
			// Both page shorts must be read before the row count, in this order.
			MainFrame.instance.toRegeneratePage(hyList, pt.readShort(), pt.readShort(), widget.getWidget("page"));
			int friendNum = pt.readShort();
			for (int i = 0; i < friendNum; i++) {
				Module module = new Module();
				module.set("id", pt.readInt());
				module.set("name", pt.readUTF());
				module.set("yhdu", pt.readInt());
				module.set("grade", pt.readShort());
				module.set("job", pt.readUTF());
				module.set("sex", pt.readUTF());
				module.set("online", pt.readByte());
				
				// On Android, the friend row shows closeness and level text. Elsewhere the name
				// carries an offline mark when the player is not online.
				if (MainMIDlet.isAndroid()) {
					module.setValue("left", module.getName());
					module.setValue("mid", "Độ thân thiết:" + module.getInt("yhdu"));
					module.setValue("right", "Cấp độ " + module.getGrade());

				}else{
					module.setValue("left", module.getName() + 
							(module.getByte("online") == 0 ? "(Offline)"
									: ""));
					module.setValue("mid", module.getInt("yhdu"));
					module.setValue("right", module.getGrade());
				}
				Widget item=hyList.addItem(module);
				if (MainMIDlet.isAndroid()) {
					((Chip) item.getWidget("icon")).setImage(getIconOrGray(module,	iconGaryHashTable));
					MainFrame.instance.setWidgetVisible(item, showItem, hideItem);
				}
			}
			// Adds the trailing "more" row that "sthylt" recognises with isMoreItem to ask for the
			// next page.
			MainFrame.instance.addListMoreItem(hyList);
			return true;
		}
		case 4105:{//删除好友
			Widget widget=MainMIDlet.getDesktopWidget("frdy");
			// Removes the row kept in selectModule by "sthylt" or "delfrid".
			if (widget!=null) {
				((List)widget.getWidget("hylt")).removeItem(this.selectModule);
				this.selectModule=null;
			}
			return true;
		}
		case 4106:{//刷新仇人列表	
			Widget widget=MainMIDlet.getDesktopWidget("frdy");
			if(widget==null)return true;
			List heList=(List)widget.getWidget("helt");
			MainFrame.instance.toRegeneratePage(heList, pt.readShort(), pt.readShort(), widget.getWidget("page"));
			String tag = (widget.getDataProvider()).getStringValue("tag"); 
			if (MainMIDlet.isAndroid()) {
				String[] disEnabledItemName = new String[]{"item9","item6","hmu0","hmu9"}; 

				if(friend_tag1.equals(tag))
					MainFrame.instance.setWidgetEnabled(widget, null,disEnabledItemName);
					else if(friend_tag2.equals(tag))
						MainFrame.instance.setWidgetEnabled(widget, null,disEnabledItemName);
						else
							MainFrame.instance.setWidgetEnabled(widget, disEnabledItemName,	null);
				
			}
			int heFriendNum = pt.readShort();
			for (int i = 0; i < heFriendNum; i++) {
				Module module = new Module();
				module.set("id", pt.readInt());
				module.set("name", pt.readUTF());
				module.set("job", pt.readUTF());
				module.set("grade", pt.readShort());
				module.set("sex", pt.readUTF());
				module.set("online", pt.readByte());
				// The icon name is built from "ui_" followed by the job and sex, the same name
				// getIconOrGray uses.
				module.set("icon", "ui_" + module.getString("job")
						+ module.getString("sex"));
				
					module.setValue("left", module.getName());
					module.setValue("mid", Config.jobName(module.getString("job")));
					if(MainMIDlet.isAndroid()){
						module.setValue("right", "Cấp độ :" + module.getGrade());
						
					}else {
						module.setValue("right",  module.getGrade());
					}
				Widget item = heList.addItem(module);
				if(MainMIDlet.isAndroid()){
					((Chip)item.getWidget("icon")).setImage(getIconOrGray(module,iconGaryHashTable));
				}

			}
			MainFrame.instance.addListMoreItem(heList);

			return true;
		}
		case 4107:{//玩家删除仇人
			Widget widget=MainMIDlet.getDesktopWidget("frdy");
			if (widget!=null) {
				((List)widget.getWidget("helt")).removeItem(this.selectModule);
				this.selectModule=null;
			}
			return true;
		}
		case 4108:{
			return true;
		}
		case 4109:{
			return true;
		}
		case 4125:	
		case 4129:{//刷新bsst界面的列表
			Widget widget=MainMIDlet.getDesktopWidget("bsst");
			if(widget==null)return true;
			List emlist=(List)widget.getWidget("list");
			// Page info comes first here too, then the rows, each with id, name, grade and job.
			MainFrame.instance.toRegeneratePage(emlist, pt.readShort(), pt.readShort(), widget.getWidget("page"));
			int size=pt.readShort();
			for(int i=0;i<size;i++){
				Module module = new Module();
				module.set("id", pt.readInt());
				module.set("name", pt.readUTF());
				module.set("grade", pt.readShort());
				module.set("job", pt.readUTF());
				
				
				module.setValue("left", module.getName());
				module.setValue("mid",module.getGrade() );
				module.setValue("right", Config.jobName(module.getString("job")));
				
				emlist.addItem(module);
			}
			MainFrame.instance.addListMoreItem(emlist);
			return true;
		}
		case 4128:{//更新选中项，失败时禁用相关按钮
			Widget widget=MainMIDlet.getDesktopWidget("bsst");	
			if (widget!=null) {
				// When the selected row could not be updated, the selection is dropped. On
				// isNokiaN97 and isAndroid480, the row actions item4 to item6 are then disabled.
				boolean flag=MainFrame.instance.updateSelectModuleNum(widget.getWidget("list"), selectModule, "", new Integer(0));
				if (!flag) {
					this.selectModule=null;
					if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
						MainFrame.instance.setWidgetEnabled(widget, null,new String[]{"item4","item5","item6"});
					}
				}
			}			
			return true;
		} 
		case 4144:{//刷新活跃度
			Widget widget=MainMIDlet.getDesktopWidget("hydf");
			if(widget==null)return true;
			DataProvider screenData=widget.getDataProvider();
			// Two lists are read in order. First the tasks with done and total counts (for example
			// "3/5"), then the overall value into "mhyd", then the rewards with their state.
			short listnum=pt.readShort();
			List list=(List)widget.getWidget("hydlist");
			list.removeAllItems();
			for(int i=0;i<listnum;i++){
				String name=pt.readUTF();
				short finv=pt.readShort();
				short finm=pt.readShort();
				String mes=pt.readUTF();
				DataProvider oneData=new DataProvider();
				oneData.setValue("name", name);
				oneData.setValue("left", name);
				oneData.setValue("right", new StringBuffer().append(finv).append("/").append(finm).toString());
				oneData.setValue("mes", mes);
				list.addItem(oneData);
			}
			screenData.setValue("mhyd", pt.readShort());
			short listnum1=pt.readShort();
			List listtemp=(List)widget.getWidget("jilist");
			listtemp.removeAllItems();
			for(int i=0;i<listnum1;i++){
				int id=pt.readInt();
				String name=pt.readUTF();
				byte state=pt.readByte();
				DataProvider oneData=new DataProvider();
				oneData.setValue("left", name);
				oneData.setValue("right", state==1?"Có thể nhận":state==2?"Đã nhận":"Chưa đạt được");
				oneData.setValue("id", id);
				oneData.setValue("name", name);
				oneData.setValue("state", state);
				listtemp.addItem(oneData);
			}
			return true;
		}
		case 4145:{//收到后再次发送请求
			logicHandle.createProtocol((byte) 16, (byte) 48).send();
			return true;
		}
		default:
			return false;
		}
	}


	protected boolean onFriendMessage(Object identifier, Object[] arguments) {
		// Acts only while frdy is on the desktop. curData's "tag" tells which tab is open.
		Widget widgetScreen = MainMIDlet.getDesktopWidget("frdy");
		if (widgetScreen == null) {
			return false;
		}
		DataProvider curData = widgetScreen.getDataProvider();
		if ("chag".equals(identifier)) {
			InlineWidget iner = (InlineWidget) ((ScrollPane) widgetScreen
					.getWidget("iner")).getContainer().getChild();
			iner.selectNextTab();
			return true;
		}
		// Each search clears the picked row, resets paging for its list and requests the first
		// page.
		if ("sthyou".equals(identifier)) {// 搜索好友
			selectModule = null;
			MainFrame.instance.resetPagePram((List) widgetScreen
					.getWidget("hylt"));
			logicHandle.createProtocol((byte) 16,
					(byte) 8).writeShort(
					MainFrame.instance.getCurPageBeq()).send();
			return true;
		}
		if ("sthmd".equals(identifier)) {// 搜索黑名单
			selectModule = null;
			MainFrame.instance.resetPagePram((List) widgetScreen
					.getWidget("helt"));
			logicHandle.createProtocol((byte) 16,
					(byte) 10).writeShort(
					MainFrame.instance.getCurPageBeq()).send();
			return true;
		}
		// Needs a row picked first. On Android the friends screen is removed; elsewhere "!back" is
		// called. Private chat then starts with that name.
		if ("schat".equals(identifier)) {// 密语
			if (MainMIDlet.isAndroid()) {
				widgetScreen.remove();
			} else {
				UI.callActionMethod(new Method("!back"));
			}
			ChatFrame.instance.setTalkPriv(selectModule.getName());
			return true;
		}
		if ("smail".equals(identifier)) {// 邮件
			// On Android, frdy is removed and the name goes to msed's provider when that screen is
			// open. Elsewhere "!back" is called and the name goes to the screen that becomes
			// current.
			if (MainMIDlet.isAndroid()) {
				widgetScreen.remove();
				Widget temp = MainMIDlet.getDesktopWidget("msed");
				if (temp != null) {
					temp.getDataProvider().setValue("snam",
							selectModule.getName());
				}
			} else {
				UI.callActionMethod(new Method("!back"));
				DataProvider maildata = UI.getCurrentScreen()
						.getDataProvider();
				maildata.setValue("snam", selectModule.getName());
			}
			return true;
		}
		if ("sthylt".equals(identifier)) {// 好友关系的好友选项
			String[] showItemName = null;
			String[] hideItemName = null;
			String[] disEnabledItemName = new String[] { "item9", "item6" };
			boolean prePage = MainFrame.instance.isExistencePageOfPrevious();
			boolean nextPage = MainFrame.instance.isExistencePageOfNext();
			boolean jumpPage = MainFrame.instance.isExistencePageOfJump();
			// Picking the "more" row asks for the next page and clears the selection instead of
			// showing a menu.
			if (MainFrame.instance.isMoreItem((Module) arguments[0])) {
				logicHandle.createProtocol((byte) 16,
						(byte) 8).writeShort(
						MainFrame.instance.getNextPageBeg()).send();
				selectModule = null;
				return true;
			}
			selectModule = (Module) arguments[0];
			Widget widget = null;
			// The menu target differs by layout: the screen itself on isNokiaN97 and isAndroid480,
			// the hymu popup with the row as its provider on Android, and the hymu popup
			// elsewhere.
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				widget = widgetScreen;
			} else if (MainMIDlet.isAndroid()) {
				PopupBox popupBox = ((Window) widgetScreen).getBufferPopupBox("hymu");
				popupBox.setDataProvider(selectModule);
				widget = popupBox;
				MainMIDlet.showPopupBox(popupBox);
			} else {
				PopupBox popupBox = ((Screen) widgetScreen).getBufferPopupBox("hymu");
				widget = popupBox;
				MainMIDlet.showPopupBox(popupBox);
			}

			if (curData.getStringValue("tag").equals(friend_tag1)) {
				showItemName = new String[] { prePage ? "item3" : null,
						nextPage ? "item4" : null, jumpPage ? "item5" : null, "item7" };
				hideItemName = new String[] { "item1", "item0", "item2",
						prePage ? null : "item3", nextPage ? null : "item4",
						jumpPage ? null : "item5", "item8", "item10", "item11", "item12" };
				MainFrame.instance.setWidgetEnabled(widget, null,
						disEnabledItemName);
			} else if (curData.getStringValue("tag").equals(friend_tag2)) {
				showItemName = new String[] { prePage ? "item3" : null,
						nextPage ? "item4" : null, jumpPage ? "item5" : null, "item8" };
				hideItemName = new String[] { "item1", "item0", "item2",
						prePage ? null : "item3", nextPage ? null : "item4",
						jumpPage ? null : "item5", "item6", "item7", "item10", "item11", "item12" };
				
				MainFrame.instance.setWidgetEnabled(widget, null,
						disEnabledItemName);
			} else {
				showItemName = new String[] { "item1", "item0", "item2",
						prePage ? "item3" : null, nextPage ? "item4" : null,
						jumpPage ? "item5" : null, "item6", "item9", "item10", "item11", "item12" };
				hideItemName = new String[] { prePage ? null : "item3",
						nextPage ? null : "item4", jumpPage ? null : "item5", "item7", "item8" };
				
			}
			// The same lists drive visibility and enablement, so every shown item is enabled and
			// every hidden one disabled.
			MainFrame.instance.setWidgetVisible(widget, showItemName,
					hideItemName);
			MainFrame.instance.setWidgetEnabled(widget, showItemName,
					hideItemName);
			return true;
		}
		if ("sthmdlt".equals(identifier)) {// 好友关系的黑名单菜单选项
			String tag = curData.getStringValue("tag");
			// Only the friends tab gives a blacklist menu. On the chat and mail tabs, hmu0 and
			// hmu9 are disabled instead.
			if (!friend_tag1.equals(tag) && !friend_tag2.equals(tag)) {
				String[] showItemName = null;
				String[] hideItemName = null;
				boolean prePage = MainFrame.instance
						.isExistencePageOfPrevious();
				boolean nextPage = MainFrame.instance.isExistencePageOfNext();
				boolean jumpPage = MainFrame.instance.isExistencePageOfJump();
				if (MainFrame.instance.isMoreItem((Module) arguments[0])) {
					logicHandle.createProtocol((byte) 16,
							(byte) 10).writeShort(
							MainFrame.instance.getNextPageBeg()).send();
					selectModule = null;
					return true;
				}
				selectModule = (Module) arguments[0];
				showItemName = new String[] { "hmu0", "hmu1", "hmu2", prePage ? "hmu3" : null,
						nextPage ? "hmu4" : null, jumpPage ? "hmu5" : null, "hmu9" };
				hideItemName = new String[] { prePage ? null : "hmu3",
						nextPage ? null : "hmu4", jumpPage ? null : "hmu5" };
				
				Widget widget = null;
				if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480() || MainMIDlet.isAndroid()) {
					widget = widgetScreen;
				} else {
					PopupBox popupBox = ((Screen) widgetScreen).getBufferPopupBox("hmdmu");
					widget = popupBox;
					MainMIDlet.showPopupBox(popupBox);
				}

				MainFrame.instance.setWidgetVisible(widget, showItemName,
						hideItemName);
				MainFrame.instance.setWidgetEnabled(widget, showItemName,
						hideItemName);
				return true;
			} else {
				MainFrame.instance.setWidgetEnabled(widgetScreen, null,
						new String[] { "hmu0", "hmu9" });
				return true;
			}
		}
		if ("addfrid".equals(identifier)) {// 加好友
			// Touch layouts read the name from the item9 field. Other devices open a temporary
			// 6-character field whose onChange, "addfridtx", sends it.
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid()
					|| MainMIDlet.isAndroid480()) {
				addFriend(((TextField) widgetScreen.getWidget("item9")).getText());
			} else {
				TextField textField = new TextField();
				textField.setMaxSize(6);
				textField.setOnChange("addfridtx(this)");
				textField.processActionEvent();
			}
			return true;
		}
		if ("addfridtx".equals(identifier)) {// 加好友
			TextField getTextField = (TextField) arguments[0];
			addFriend(getTextField.getText());
			return true;
		}
		if ("addhmd".equals(identifier)) {// 加黑名单
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid()
					|| MainMIDlet.isAndroid480()) {
				addBlackFriend(((TextField) widgetScreen.getWidget("hmu9")).getText());
			} else {
				TextField textField = new TextField();
				textField.setMaxSize(6);
				textField.setOnChange("addhmdtx(this)");
				textField.processActionEvent();
			}
			return true;
		}
		if ("addhmdtx".equals(identifier)) {// 加黑名单
			TextField getTextField = (TextField) arguments[0];
			addBlackFriend(getTextField.getText());
			return true;
		}
		if ("look".equals(identifier)) {// 查看
			// On Android, the tapped row is passed along and becomes the selection. Elsewhere the
			// row picked by "sthylt" is used.
			if ((MainMIDlet.isAndroid()) && (arguments[0] != null)) {
				selectModule = (Module) arguments[0];
			}
			if (selectModule != null) {
				RoleFrame.instance.showCheckMenu();
			}
			return true;
		}
		if ("igameinfo".equals(identifier)) {
			if (selectModule != null) {
				seachORole(selectModule.getId());
			}
			return true;
		}
		if ("iroleinfo".equals(identifier)) {
			if (selectModule != null) {
				RoleFrame.instance.getShejiaoOther(selectModule.getId());

			}
			return true;
		}
		if ("chat".equals(identifier)) {// 密语
			if ((MainMIDlet.isAndroid()) && (arguments[0] != null)) {
				selectModule = (Module) arguments[0];
			}
			if (selectModule != null) {
				ChatFrame.instance.goTalkPriv(selectModule.getName());
			}
			return true;
		}
		if ("delfrid".equals(identifier)) {// 删除好友
			if ((MainMIDlet.isAndroid()) && (arguments[0] != null)) {
				selectModule = (Module) arguments[0];
			}
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 16,
						(byte) 9).writeInt(
						selectModule.getId()).send();
			}
			return true;
		}
		if ("delhmd".equals(identifier)) {// 删除黑名单
			if (MainMIDlet.isAndroid()) {
				selectModule = (Module) arguments[0];
			}
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 16,
						(byte) 11).writeInt(
						selectModule.getId()).send();
			}
			return true;
		}

		if ("pgup".equals(identifier)) {
			String tag = (String) arguments[0];
			if ("hy".equals(tag)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 8).writeShort(
						MainFrame.instance.getPrePageBeg()).send();
				return true;
			}
			if ("hmd".equals(tag)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 10).writeShort(
						MainFrame.instance.getPrePageBeg()).send();
				return true;
			}
			return true;
		}
		if ("pgdw".equals(identifier)) {
			String tag = (String) arguments[0];
			if ("hy".equals(tag)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 8).writeShort(
						MainFrame.instance.getNextPageBeg()).send();
				return true;
			}
			if ("hmd".equals(tag)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 10).writeShort(
						MainFrame.instance.getNextPageBeg()).send();
				return true;
			}
			return true;
		}
		if ("jump".equals(identifier)) {
			// Remembers which list the page number is for, then opens input with 1 and the total
			// page count.
			bufFlag = (String) arguments[0];
			MainMIDlet.initInput("", 1, MainFrame.instance.getAllPage(), null,"Nh\u1eadp s\u1ed1 trang");
			return true;
		}
		if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
			return true;
		}
		if ("onac".equals(identifier)) {
			int inputNum = MainMIDlet.getInputNum();
			// A page that does not exist is ignored, but the tag is still consumed.
			if (MainFrame.instance.isExistencePageOfOk(inputNum)) {
				MainFrame.instance.currentPage = inputNum;
				if ("hy".equals(bufFlag)) {
					logicHandle.createProtocol((byte) 16,
							(byte) 8).writeShort(
							MainFrame.instance.getCurPageBeq()).send();
					return true;
				}
				if ("hmd".equals(bufFlag)) {
					logicHandle.createProtocol((byte) 16,
							(byte) 10).writeShort(
							MainFrame.instance.getCurPageBeq()).send();
					return true;
				}
			}

			return true;
		}

		if ("cgam".equals(identifier)) {
			// "cgam" closes the gam window and its icon cache.
			closeGam();
			return true;
		}
		// 队伍－－－－－－－－
		if ("addteam".equals(identifier)) {// 申请加入
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 16,
						(byte) 3).writeInt(
						selectModule.getId()).send();
			}
			return true;
		}
		if ("yqteam".equals(identifier)) {// 邀请入队
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 16,
						(byte) 4).writeInt(
						selectModule.getId()).send();
			}
			return true;
		}
		if ("addbt".equals(identifier) && selectModule != null) {
			// "addbt" asks NPCFrame to join the picked row's battle team.
			NPCFrame.instance.joinBattleTeam("", selectModule.getId());
		}
		return false;
	}


	/**
	 *  帮派     
	 * @return    boolean
	 */
	protected boolean onGangeManagerMessage(Object aTag, Object[] aParms) 
	{
		// cmd_my_gang
		
				if("exitgang".equals(aTag))//Exit the gang退出帮派会触发
				{
					// "exitgang" and "disgang" are handled before the screen check, so they work
					// from any screen. Exit uses the same command as "zcbp", which sends a
					// member's id instead of the player's own.
					logicHandle.createProtocol((byte) 12,(byte) 7).writeInt(Player.player.getId()).send();
					return true ;
				}
				if("disgang".equals(aTag))
				{
					logicHandle.createProtocol((byte) 12,(byte) 2).send();
					return true ;
				}
				
				
				Widget gangWidget = MainMIDlet.getDesktopWidget("gang");
				if(gangWidget == null)return false; 
				if("chag".equals(aTag))//Exchange bangpai
				{
					// Everything from here on needs the gang screen on the desktop.
					InlineWidget inWigedt= (InlineWidget)((ScrollPane)gangWidget.getWidget("iner")).getContainer().getChild();
					inWigedt.selectNextTab();//Display the next TAB page切换显示下一个TAB
					return true ;
					
				}
				if("xx".equals(aTag))
				{
					// Tab tags record the tab in selectGangTabItem, which picks the command for
					// paging. The "xx" tab hides the menu and page bar. "cy" and "sq" show them
					// and request their first page.
					this.selectModule = null;
					RiskFrame.selectGangTabItem ="xx";
					MainFrame.instance.setWidgetVisible(gangWidget, null,new String[]{"mu","page"});
					return true ;
				}
				if("cy".equals(aTag))
				{
					this.selectModule = null;
					RiskFrame.selectGangTabItem ="cy";
					MainFrame.instance.setWidgetVisible(gangWidget,new String[]{"mu","page"}, null);
					
					MainFrame.instance.resetPagePram((List)gangWidget.getWidget("cylt"));
					logicHandle.createProtocol((byte) 12,(byte) 3).writeShort(MainFrame.instance.getCurPageBeq()).send();
					return true ;
				}
				if("sq".equals(aTag))
				{
					this.selectModule = null;
					RiskFrame.selectGangTabItem ="sq";
					MainFrame.instance.setWidgetVisible(gangWidget,new String[]{"mu","page"}, null);
					
					MainFrame.instance.resetPagePram((List)gangWidget.getWidget("sqlt"));
					logicHandle.createProtocol((byte) 12,(byte) 15).writeShort(MainFrame.instance.getCurPageBeq()).send();
					return true ;
				}
				if("cymenu".equals(aTag))
				{
					// The "more" row asks for the next member page. Any other row becomes the
					// selection and opens cymu, where the paging items show only when that page
					// exists.
					if(MainFrame.instance.isMoreItem((Module)aParms[0]))
					{
						logicHandle.createProtocol((byte) 12,(byte) 3).writeShort(MainFrame.instance.getNextPageBeg()).send();
						this.selectModule =null;
					}else
					{
						this.selectModule =(Module)aParms[0];
						final PopupBox cymuPop = ((Screen)gangWidget).getBufferPopupBox("cymu");
						
						 String[] visibleStrings=null;
						 String[] invisibleString=null;
						if( !MainMIDlet.isNokiaN97()&& !MainMIDlet.isAndroid480())
						{
							
							 visibleStrings =
								 new String[]{MainFrame.instance.isExistencePageOfPrevious()?"it0":null,//is have previous page ?
										 			MainFrame.instance.isExistencePageOfNext()?"it1":null,		//is have next page ?
										 					MainFrame.instance.isExistencePageOfJump()?"it2":null,//is have go to page ?
														"it3","it4","it5","it6","it7"
													 };
							 invisibleString =
								 new String[]{MainFrame.instance.isExistencePageOfPrevious()?null:"it0",//is have no previous page?
										 		MainFrame.instance.isExistencePageOfNext()?null:"it1"	,		//is have no  next page?
										 				MainFrame.instance.isExistencePageOfJump()?null:"it2"//is have no go to page?
													 };
							 
						}else//n97 phone
						{
							
							 visibleStrings =
								 new String[]{
											"it3","it4","it5","it6","it7"
													 };
							 
						}
						 MainFrame.instance.setWidgetVisible(cymuPop, visibleStrings, invisibleString);
					
					 MainMIDlet.showPopupBox(cymuPop);
					}
					return true ;
				}
				if("sqmenu".equals(aTag))
				{
					if(MainFrame.instance.isMoreItem((Module)aParms[0]))
					{
						logicHandle.createProtocol((byte) 12,(byte) 15).writeShort(MainFrame.instance.getNextPageBeg()).send();
						this.selectModule =null;
					}else
					{
						this.selectModule =(Module)aParms[0];
						final PopupBox cymuPop = ((Screen)gangWidget).getBufferPopupBox("sqmu");
						
						 String[] visibleStrings=null;
						 String[] invisibleString=null;
						if( !MainMIDlet.isNokiaN97()&& !MainMIDlet.isAndroid480())
						{
							
							 visibleStrings =
								 new String[]{MainFrame.instance.isExistencePageOfPrevious()?"sq0":null,//is have previous page ?
										 			MainFrame.instance.isExistencePageOfNext()?"sq1":null,		//is have next page ?
										 					MainFrame.instance.isExistencePageOfJump()?"sq2":null//is have go to page ?
													 };
							 invisibleString =
								 new String[]{MainFrame.instance.isExistencePageOfPrevious()?null:"sq0",//is have no previous page?
										 		MainFrame.instance.isExistencePageOfNext()?null:"sq1"	,		//is have no  next page?
										 				MainFrame.instance.isExistencePageOfJump()?null:"sq2"//is have no go to page?
													 };
							 
						}
						MainFrame.instance.setWidgetVisible(cymuPop, visibleStrings, invisibleString);
						
					 MainMIDlet.showPopupBox(cymuPop);
					}
					return true ;
				}
				
				if(("pgup".equals(aTag))) //Previous page
				{
					 // Members use command 3; any tab other than "cy" pages with 15, the
					 // application list's command.
					 byte cmd= "cy".equals(RiskFrame.selectGangTabItem)?(byte) 3:(byte) 15;
					 logicHandle.createProtocol((byte) 12,cmd).writeShort(MainFrame.instance.getPrePageBeg()).send();
					 return true;
				}
				
				if(("pgdw".equals(aTag)))//Next page
				{
					 byte cmd= "cy".equals(RiskFrame.selectGangTabItem)?(byte) 3:(byte) 15;
					 logicHandle.createProtocol((byte) 12,cmd).writeShort(MainFrame.instance.getNextPageBeg()).send();
					 return true;
				}
				
				if(("jump".equals(aTag)))//Jump page
				{
					//show input keyboard
					MainMIDlet.initInput("", 1, MainFrame.instance.getAllPage(),null,"Nhập số trang");
					return true;
					
				}
				if(MainMIDlet.inputVirtualKeybordListener(aTag, aParms))
				{
					return true ;
				}
				if("onac".equals(aTag)) //page number entered on the virtual keyboard
				{
					// The typed page is sent without a check that it exists, unlike the friends
					// screen.
					int num = MainMIDlet.getInputNum();
					MainFrame.instance.currentPage = num;
					byte cmd= "cy".equals(RiskFrame.selectGangTabItem)?(byte) 3:(byte) 15;
					logicHandle.createProtocol((byte) 12,cmd).writeShort(MainFrame.instance.getCurPageBeq()).send();
					return true ;
				}
				if("cyif".equals(aTag))
				{
					if(this.selectModule != null)
					{
						RoleFrame.instance.showCheckMenu();
					}
					return true ;
				}
				if("igameinfo".equals(aTag))
				{
					if(this.selectModule != null)
					{
						// The gang screen's "igameinfo" sends its own gang command with the member
						// id, not the seachORole request used by the other screens.
						logicHandle.createProtocol((byte) 12,(byte) 9).writeInt(this.selectModule.getId()).send();
					}
					return true ;
				}
				if("iroleinfo".equals(aTag))
				{
					if(this.selectModule != null)
					{
						RoleFrame.instance.getShejiaoOther(this.selectModule.getId());
					}
					return true ;
				}
				//添加好友
				if("addhy".equals(aTag))
				{
					if(this.selectModule != null)
					{
						this.addFriend(this.selectModule.getId());
					}
					return true ;
				}
				if("pftk".equals(aTag))
				{
					if(this.selectModule != null)//打开封帮主popbox
					{
						
						final PopupBox testPop = ((Screen)gangWidget).getBufferPopupBox("pfmu");
						
						MainMIDlet.showPopupBox(testPop);
						
					}
					return true ;
				}
				if("rmzw".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						final PopupBox testPop = ((Screen)gangWidget).getBufferPopupBox("rmmu");
						MainMIDlet.showPopupBox(testPop);
					}
					return true ;
				}
				if("zcbp".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 7).writeInt(this.selectModule.getId()).send();
					}
					return true ;
				}				
				if("zqt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						// The post-change tags all send the member id, a title key and a post key,
						// for example "zq"/"bz" for "zqt", "zq"/"tz" for "rmzqt", and ""/"vboss"
						// for "rmhbz". The same two values are stored as protocol attributes, and
						// the listener is this frame, so reply 3080 can write them onto the
						// selected row.
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("zq").writeUTF("bz").setAttribute("tk", "zq").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}	
				if("bht".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("bh").writeUTF("bz").setAttribute("tk", "bh").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}
				if("xwt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("xw").writeUTF("bz").setAttribute("tk", "xw").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}
				if("qlt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("ql").writeUTF("bz").setAttribute("tk", "ql").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}	
				
				if("none".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("").writeUTF("bz").setAttribute("tk", "").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}	
				if("rmhbz".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("").writeUTF("vboss").setAttribute("tk", "").setAttribute("zw", "vboss").setListener(instance).send();
					}
					return true ;
				}	
				if("rmzqt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("zq").writeUTF("tz").setAttribute("tk", "zq").setAttribute("zw", "tz").setListener(instance).send();
					}
					return true ;
				}	
				if("rmbht".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("bh").writeUTF("tz").setAttribute("tk", "bh").setAttribute("zw", "tz").setListener(instance).send();
					}
					return true ;
				}
				if("rmxwt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("xw").writeUTF("tz").setAttribute("tk", "xw").setAttribute("zw", "tz").setListener(instance).send();
					}
					return true ;
				}
				if("rmqlt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("ql").writeUTF("tz").setAttribute("tk", "ql").setAttribute("zw", "tz").setListener(instance).send();
					}
					return true ;
				}	
				
				if("rmbz".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("").writeUTF("bz").setAttribute("tk", "").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}	
					

				if("pzsq".equals(aTag))
				{
					if(this.selectModule != null)
					{
						// Accept and reject use the same command with the application's sqid,
						// followed by 1 for accept and 0 for reject.
						logicHandle.createProtocol((byte) 12,(byte) 14).writeInt(this.selectModule.getInt("sqid")).writeByte(1).send();
						
					}
					return true ;
				}	
				if("jjsq".equals(aTag))
				{
					if(this.selectModule != null)
					{
						logicHandle.createProtocol((byte) 12,(byte) 14).writeInt(this.selectModule.getInt("sqid")).writeByte(0).send();
					}
					return true ;
				}
				if("qklb".equals(aTag))
				{
					logicHandle.createProtocol((byte) 12,(byte) 16).send();
					return true ;
				}
			
		return false ;
	}
	
	
	
	
	
	
	protected boolean onGangeListMessage(Object aTag, Object[] aParms) {
		
		// Acts only while the gang-list screen sqga is on the desktop.
		Widget gangWidget = MainMIDlet.getDesktopWidget("sqga");
		if(gangWidget == null)return false; 
		if("menu".equals(aTag))
		{
			if(MainFrame.instance.isMoreItem((Module)aParms[0]))
			{
				logicHandle.createProtocol((byte) 12,(byte) 11).writeShort(MainFrame.instance.getNextPageBeg()).send();
				this.selectModule =null;
			}else
			{
				 this.selectModule =(Module)aParms[0];
				
				 // On non-touch devices, the sqjb popup opens with its paging items shown only
				 // when that page exists. On touch layouts the row is only selected.
				 if( !MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid()&& !MainMIDlet.isAndroid480())
					{
					final PopupBox gangPop = ((Screen)gangWidget).getBufferPopupBox("sqjb");
					
					 gangPop.getWidget("it1").setVisible(MainFrame.instance.isExistencePageOfPrevious());
					 gangPop.getWidget("it2").setVisible(MainFrame.instance.isExistencePageOfNext());
					 gangPop.getWidget("it3").setVisible(MainFrame.instance.isExistencePageOfJump());
					
					 MainMIDlet.showPopupBox(gangPop);
					}
			}
			return true ;
		}
		if("pgup".equals(aTag))
		{
			logicHandle.createProtocol((byte) 12,(byte) 11).writeShort(MainFrame.instance.getPrePageBeg()).send();
			return true;
		}
		
		if("pgdw".equals(aTag))
		{
			logicHandle.createProtocol((byte) 12,(byte) 11).writeShort(MainFrame.instance.getNextPageBeg()).send();
			return true;
		}
		
		if("jump".equals(aTag))
		{
			MainMIDlet.initInput("", 1, MainFrame.instance.getAllPage(),null,"Nhập số trang");
			return true;
			
		}
		if(MainMIDlet.inputVirtualKeybordListener(aTag, aParms))
		{
			return true ;
		}
		if("onac".equals(aTag)) //page number entered on the virtual keyboard
		{
			// On the touch layouts, "onac" does nothing here.
			if( MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()|| MainMIDlet.isAndroid480())
			{
				return true;
			}else if( MainMIDlet.isAndroid240())
			{
				// On isAndroid240, the typed number fills srbp's text field when input is active,
				// instead of changing the page.
				Widget wiegetinp=MainMIDlet.getInputWidget();
				if(wiegetinp!=null)
				{
					int num = MainMIDlet.getInputNum();
					Widget  temp = MainMIDlet.getDesktopWidget("srbp");
					if(temp!=null)
					{
						TextField textField = ((TextField)temp.getWidget("txt"));
						textField.setText(""+num);	
					}
					
					
					return true;
				}
			}
			int num = MainMIDlet.getInputNum();
			MainFrame.instance.currentPage = num;
			
			logicHandle.createProtocol((byte) 12,(byte) 11).writeShort(MainFrame.instance.getCurPageBeq()).send();
			return true ;
		}
		
		if(("findbp".equals(aTag)))//search bp
		{
			
			// Touch layouts read the gang number from the screen's txt field. Other devices open
			// the srbp popup, whose "bpbh" opens the input.
			if( MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()|| MainMIDlet.isAndroid480())
			{
				TextField tf=(TextField)gangWidget.getWidget("txt");
				MainMIDlet.initInput("", 0, tf.getMaxSize(),tf,"Số hiệu bang phái");
			}else
			{
				MainMIDlet.showPopupBox("srbp",null);
			}
			
			
			return true;
		}
		
		if(("bpbh".equals(aTag)))//query bp number
		{
			PopupBox pb=UI.getTopPopupBox();///get top popbox
			TextField tf=(TextField)pb.getWidget("txt");
			MainMIDlet.initInput("", 0, tf.getMaxSize(),tf,"Số hiệu bang phái");
			return true;
		}
		
		if("srchok".equals(aTag))//query para send to server
		{
			// An empty number sends nothing. Any other text must parse as an int and is sent as
			// the gang number to look up.
			int mBPH=0;
			String num="";
			if( MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()|| MainMIDlet.isAndroid480())
			{
				ActionWidget aw=(ActionWidget)gangWidget.getWidget("txt");
				 num=aw.getText();
			}else
			{
				PopupBox pb=UI.getTopPopupBox();///get top popbox
				ActionWidget aw=(ActionWidget)pb.getWidget("txt");
				 num=aw.getText();
			}
			
			if(num!=null&&!"".equals(num))//null query
			{
				mBPH=Integer.parseInt(num);
			}else
			{
				return true ;
			}
			logicHandle.createProtocol((byte) 12,(byte) 17).writeInt(mBPH).send();
			return true ;
		}
		
		if("sqjoy".equals(aTag))//join gang
		{
			if(this.selectModule != null)
			{
				// "sqjoy" shows the jyif popup with the picked gang. "sqjybp" sends the join
				// request with that gang's id.
				MainMIDlet.showPopupBox( "jyif",this.selectModule);
				
			}
			return true ;
		}
		
		if("sqjybp".equals(aTag))
		{
			if(this.selectModule != null)
			{
					logicHandle.createProtocol((byte) 12,(byte) 12).writeInt(this.selectModule.getId()).send();
					
			}
			
			return true ;
		}
		return false ;
	}
	
	
	
	/**
	 * Information on the task帮派任务消息 
	 */
	 public boolean onGangWPTaskMessage(Object aTag, Object[] aParms) 
	 {
			// Acts only while wptk is on the desktop. Its member rows come from reply 3075, which
			// opens wptk when the gang screen's "cy" tab is not in use.
			Widget screen = MainMIDlet.getDesktopWidget("wptk");
			if(screen == null){
				return false;
			}
			
			if("menu".equals(aTag))
			{
				// The "more" row asks for the next page with the same command as the gang member
				// list.
				if(MainFrame.instance.isMoreItem((Module)aParms[0]))
				{
					logicHandle.createProtocol((byte) 12, (byte) 3).writeShort(MainFrame.instance.getNextPageBeg()).send();
					this.selectModule =null;
				}else
				{
					 this.selectModule =(Module)aParms[0];
					 final Widget wpTaskMenu;
					 
					 // Touch layouts label the task items on the screen. Other devices open the
					 // wpmn popup with its paging items set from the page flags.
					 if( MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()|| MainMIDlet.isAndroid480())
					{
						  wpTaskMenu = screen;
					}else{
						wpTaskMenu = screen = ((Screen)screen).getBufferPopupBox("wpmn");
						wpTaskMenu.getWidget("pgup").setVisible(MainFrame.instance.isExistencePageOfPrevious());
						wpTaskMenu.getWidget("pgdw").setVisible(MainFrame.instance.isExistencePageOfNext());
						wpTaskMenu.getWidget("jump").setVisible(MainFrame.instance.isExistencePageOfJump());
						MainMIDlet.showPopupBox((PopupBox)screen);
					}

					((ActionWidget)wpTaskMenu.getWidget("paos")).setText("Nhiệm vụ uỷ thác chạy thương "+this.psTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
					((ActionWidget)wpTaskMenu.getWidget("hus")).setText("Nhiệm vụ uỷ thác hộ tống "+this.hsTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
					
					// Both flags are cleared when a member is picked, so reply 3091 counts only a
					// request made after this pick.
					psTaskFlag = false;
					hsTaskFlag = false;
				}
				return true ;
			}
			if(("pgup".equals(aTag)))
			{
			logicHandle.createProtocol((byte) 12, (byte) 3).writeShort(MainFrame.instance.getPrePageBeg()).send();
			return true;
			}
				
			if(("pgdw".equals(aTag)))
			{
			logicHandle.createProtocol((byte) 12, (byte) 3).writeShort(MainFrame.instance.getNextPageBeg()).send();
			return true;
			}
				
			if(("jump".equals(aTag)))
			{
				//show input keyboard
				MainMIDlet.initInput("", 1, MainFrame.instance.getAllPage(), null,"Nhập số trang");
				return true;
			}
				
			if(MainMIDlet.inputVirtualKeybordListener(aTag, aParms))
			{
				return true ;
			}
				
			if("onac".equals(aTag)) //page number entered on the virtual keyboard
			{
				int num = MainMIDlet.getInputNum();
				MainFrame.instance.currentPage = num;
				logicHandle.createProtocol((byte) 12, (byte) 3).writeShort(MainFrame.instance.getCurPageBeq()).send();
				return true ;
			}
			
			if("wppstk".equals(aTag))//entrust a trading-run task
			{
				if(this.selectModule != null)
				{
					// Each entrust request sends the member id and "ps" or "hs". The matching flag
					// tells reply 3091 which counter to raise.
					logicHandle.createProtocol((byte) 12, (byte) 19).writeInt(this.selectModule.getId()).writeUTF("ps").send();
					psTaskFlag = true;
				}
				return true ;
			}
			
			if("wphstk".equals(aTag))//entrust an escort task
			{
				if(this.selectModule != null)
				{
					logicHandle.createProtocol((byte) 12, (byte) 19).writeInt(this.selectModule.getId()).writeUTF("hs").send();
					hsTaskFlag = true;
				}
				return true ;
			}
				
			
			return false ;
		}

	/**
	 * Selected tab 选中的TAB页
	 */
	protected static String selectPHBuf = "ps";
	
	
	/**
	 * Entrusted trading-run and escort counts, read from reply 3075. Reply 3091 raises them up to
	 * 6 and reply 3092 lowers them down to 0, and they are shown as "count/6", or with "、 " on
	 * Android.
	 */
	protected byte psTaskCount;//entrusted trading-run task count
	protected byte hsTaskCount;//escort task number
	
	/**
	 * Set by the request that reply 3091 or 3092 answers, so the reply knows which counter and
	 * which list to change.
	 */
	protected boolean psTaskFlag;
	protected boolean hsTaskFlag;
	/**
	 * Bag number the stall screen is showing. "chag" sets or cycles it, and "sell" records it on
	 * each stalled item.
	 */
	protected int packageID;//帮派配置数据包标识号
	/**
	 * Stall time read last in reply 4135 and sent with every buy request.
	 */
	protected long stallTime;//摆摊总的时间
	
	
	/**
	 * Shared banner text area for the countdown, created on the first call to setREFTimeCont.
	 */
	public static  TextArea timeContW;//time countdown


	
	public boolean onGangWPTaskCompleteInfoMessage(Object param1, Object[] params) {
		// Acts only while wpfn is on the desktop. Its ps and hs lists are filled by reply 3090.
		Widget widget = MainMIDlet.getDesktopWidget("wpfn");

		if (widget == null) {
			return false;
		}

		// 切换到下一个标签页
		if ("chag".equals(param1)) {
			InlineWidget iner = (InlineWidget) ((ScrollPane) widget
					.getWidget("iner")).getContainer().getChild();
			iner.selectNextTab();

			return true;
		}

		// 选择 ps 任务（触屏设备取单选列表中的选中项）
		if ("paos".equals(param1)) {
			
			// Touch layouts take the radio group's selected row. Other devices clear the
			// selection, leaving it to "menups" or "menuhs". The ps flag is set only when a row is
			// actually selected.
			selectPHBuf = "ps";
				
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid() || MainMIDlet.isAndroid480()) {
				RadioGroup group = (RadioGroup) widget.getWidget("pslt");
				RadioButton rb = group.getSelectedRadioButton();
				
				if(rb != null) {
					selectModule = (Module) rb.getDataProvider();	
				} else {
					selectModule = null;
				}				
			} else {
				selectModule = null;
			}
			
			
			psTaskFlag = selectModule != null;
			hsTaskFlag = false;
			return true;
		}

		// 选择 hs 任务（触屏设备取单选列表中的选中项）
		if ("hus".equals(param1)) {
			
			selectPHBuf = "hs";
			
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid() || MainMIDlet.isAndroid480()) {
				RadioGroup group = (RadioGroup) widget.getWidget("hslt");
				RadioButton rb = group.getSelectedRadioButton();
				
				if(rb != null) {
					selectModule = (Module) rb.getDataProvider();	
				} else {
					selectModule = null;
				}			
			} else {
				selectModule = null;
			}
			hsTaskFlag = selectModule != null;
			psTaskFlag = false;
			return true;
		}
		
		if("menups".equals(param1) || "menuhs".equals(param1)) {
			// A row picked in either list becomes the selection, and only its list's flag stays
			// set. Non-touch devices also show the wpmu popup.
			selectModule = (Module) params[0];		
			if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()) {
				MainMIDlet.showPopupBox(((Screen) widget)
					.getBufferPopupBox("wpmu"));
			}
			psTaskFlag = false;
			hsTaskFlag = false;
			if("menups".equals(param1)) {
				psTaskFlag = true;
			} 			
			if("menuhs".equals(param1)) {
				hsTaskFlag = true;
			}
			return true;
		}

		// 发送所选任务及其类型
		if ("cxwptk".equals(param1)) {
			// Sends the selected member's id with the list tag, "ps" or "hs", last chosen through
			// selectPHBuf.
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 12, (byte) 20)
						.writeInt(selectModule.getId()).writeUTF(selectPHBuf)
						.send();
			}

			return true;
		}

		return false;
	}

	protected boolean onGangUpgrateBuildMessage(Object param1, Object[] params) {
		// Acts only while bpjs, opened by reply 3102, is on the desktop. Its provider holds
		// list_buf, curTag, updateflag and the cost values.
		Widget widget = MainMIDlet.getDesktopWidget("bpjs");
		if(widget == null) {
			return false;
		}
		
		DataProvider dataProvider = widget.getDataProvider();
		
		if ("chagbuild".equals(param1)) {
			String buildFlag = dataProvider.getStringValue("updateflag");
			// A non-empty updateflag means a building is in progress, so the choice cannot change.
			// Otherwise the ptst popup lists every building in list_buf with its name and grade.
			if(!"".equals(buildFlag)) {
				MainMIDlet.info("C\u00f4ng tr\u00ecnh \u0111ang x\u00e2y d\u1ef1ng, kh\u00f4ng th\u1ec3 \u0111\u1ed5i");
			} else {				
				PopupBox popBox = MainMIDlet.loadPopupBox("ptst", dataProvider);
				((Text) popBox.getWidget("title")).setText("Ch\u1ecdn c\u00f4ng tr\u00ecnh");
				((Label) popBox.getWidget("ltme")).setText("T\u00ean c\u00f4ng tr\u00ecnh");
				((Label) popBox.getWidget("rtme")).setText("C\u1ea5p \u0111\u1ed9 c\u00f4ng tr\u00ecnh");
				List list = (List) popBox.getWidget("ptlt");
				LinkedList linkList = (LinkedList) dataProvider.getValue("list_buf");
				for (LinkedListItem item = linkList.getFirst(); item != null; item = item.getNext()) {
					Module module = (Module) item;
					module.set("left", Config.gangConfig(module.getString("tag")));
					module.set("right", module.getShort("grade"));
					list.addItem(module);
				}
				MainMIDlet.showPopupBox(popBox);
				
			}
			
			return true;
		}

		if ("upgrade".equals(param1)) {
			// Sends the current tag, then 0 when no build is in progress or 1 when one is.
			logicHandle.createProtocol((byte) 12, (byte) 29)
					.writeUTF(dataProvider.getStringValue("curTag"))
					.writeByte("".equals(dataProvider.getStringValue("updateflag")) ? 0 : 1).send();
			return true;
		}
				
		if ("stobj".equals(param1)) {
			// A picked building becomes the current tag, with its name and both costs, and the
			// popup is closed.
			Module module = (Module) params[0];
			dataProvider.setValue("curTag", module.getString("tag"));
			dataProvider.setValue("name", Config.gangConfig(module.getString("tag")));
			dataProvider.setValue("xhzj", module.getInt("xhzj"));
			dataProvider.setValue("xhwz", module.getInt("xhwz"));
			MainMIDlet.removePopupBox();
			if (MainMIDlet.isAndroid()) {
				((Text)widget.getWidget("name").getWidget("text")).setText(dataProvider.getStringValue("name"));
			}
			return true;
		}

		return false;
	}


	protected boolean procGangSucc(Protocol protocol){
		Widget widget;
		List list;
		int size;
		boolean flag;
		switch(protocol.combineCommand()){
		case 3071:
			// A value of 0 clears and hides the action-point line; any other value shows it.
			int xddian = protocol.readShort();
			if(bzxdWidget!=null){
				bzxdWidget.setText(xddian==0?"":("Lực hành động::"+xddian));
				bzxdWidget.setIndividuallyVisible(xddian!=0);
			}
			return true;
		case 3075:{//帮派成员列表
			flag = false;
			widget = MainMIDlet.getDesktopWidget("gang");
			// The gang screen is used only while its "cy" tab is selected and wptk is absent.
			if(widget!=null && "cy".equals(selectGangTabItem) && MainMIDlet.getDesktopWidget("wptk")==null){
				flag = true;
			}
			// The member list goes to the gang screen only while its "cy" tab is selected and the
			// "wptk" screen, which its request opens first, is not shown. Otherwise the rows fill
			// "wptk", which is opened if it is not already on the desktop.
			if(flag==false){
				widget = MainMIDlet.getDesktopWidget("wptk");
				if(widget==null){
					widget = MainMIDlet.showAuto("wptk",null);
				}
				flag = true;
			}
			if(flag){
				list = (List)widget.getWidget("cylt");
				// Two page shorts, then the count, then per row the id, name, level, post key and
				// branch key. The two task counts follow the rows.
				MainFrame.instance.toRegeneratePage(list, protocol.readShort(), protocol.readShort(), widget.getWidget("page"));
				size = protocol.readShort();
				Module temp ;
				String zhiwei ;
				String tang ;
				for(int i=0;i<size;i++){
					temp = new Module();
					temp.set("id", protocol.readInt());
					temp.setValue("left", protocol.readUTF());//名字
					temp.setValue("mid", protocol.readShort());//级别
					zhiwei = Config.gangConfig(protocol.readUTF());
					tang = Config.gangConfig(protocol.readUTF());
					if(MainMIDlet.isAndroid()){
						temp.setValue("right", zhiwei);//权限
						temp.setValue("four", tang);//权限
					}else{
						// Off Android, the right column joins the branch and the post. A branch
						// whose name is the empty-choice text "Không" contributes nothing.
						temp.setValue("right", ("Không".equals(tang)?"":tang)+zhiwei);//权限
					}
					list.addItem(temp);
				}
				psTaskCount = protocol.readByte();
				hsTaskCount = protocol.readByte();
				MainFrame.instance.addListMoreItem(list);
				if((MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()||MainMIDlet.isAndroid480()) && "wptk".equals(widget.name)){
					((ActionWidget)widget.getWidget("paos")).setText("Nhiệm vụ uỷ thác chạy thương "+psTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
					((ActionWidget)widget.getWidget("hus")).setText("Nhiệm vụ uỷ thác hộ tống "+hsTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
				}
			}
			return true;
		}
		case 3079:{//更新成员列表
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null && selectModule!=null){
				MainFrame.instance.updateSelectModuleNum(widget.getWidget("cylt"), selectModule, "", new Integer(0));
			}
			return true;
		}
		case 3080 :
			// Reads back the attributes stored on the request by the post-change tags and writes
			// them onto selectModule, which must still be the row that was changed.
			String tk =(String) protocol.getAttribute("tk");
			String zw =(String) protocol.getAttribute("zw");
			selectModule.set("pash", tk);
			selectModule.set("post", zw);
			String tkName = Config.gangConfig(tk);
			selectModule.setValue("right",(tkName.equals("Không")?"":tkName)+Config.gangConfig(zw));
			return true;
		case 3081 :{//弹出成员信息
			// The member details are shown as one text block in the qpif popup. The title is set
			// only off Android.
			PopupBox popupBox = MainMIDlet.loadPopupBox("qpif",null);
			if(MainMIDlet.isAndroid()==false){
				((Text)popupBox.getWidget("title")).setText("Thông tin thành viên");
			}
			Creature creature = new Creature();
			creature.set("id", protocol.readInt());
			creature.set("name", protocol.readUTF());
			creature.set("sex", protocol.readUTF());
			creature.set("job", protocol.readUTF());
			creature.set("bpgxz", protocol.readInt());
			creature.set("tbpgxz", protocol.readInt());
			creature.set("time", protocol.readUTF());
			creature.set("zhiwei", protocol.readUTF());
			creature.set("tang", protocol.readUTF());
			final StringBuffer strBuf = new StringBuffer();
			strBuf.append("Tên :"+creature.getName());
			strBuf.append("<br/>");
			strBuf.append("ID:"+creature.getId());
			strBuf.append("<br/>");
			strBuf.append("Giới tính:"+Config.SexName(creature.getSex()));
			strBuf.append("<br/>");
			strBuf.append("Môn phái:"+Config.jobName(creature.getJob()));
			strBuf.append("<br/>");
			strBuf.append("Cống hiến bang:"+creature.getInt("bpgxz")+"/"+creature.getInt("tbpgxz"));
			strBuf.append("<br/>");
			strBuf.append("Vào bang:"+creature.getString("time"));
			strBuf.append("<br/>");
			strBuf.append("Chức nghiệp:"+Config.gangConfig(creature.getString("zhiwei")));
			strBuf.append("<br/>");
			strBuf.append("Thuộc tính:"+Config.gangConfig(creature.getString("tang")));
			((TextArea)popupBox.getWidget("box")).setText(strBuf.toString());
			MainMIDlet.showPopupBox(popupBox);
			return true;
		}
		case 3083:{
			widget = MainMIDlet.getDesktopWidget("sqga");
			if(widget==null){
				widget = MainMIDlet.showAuto("sqga",null);
			}
			// Fills the gang list with id, name, grade, leader and member count, then adds the
			// "more" row.
			list = (List)widget.getWidget("bplt");
			MainFrame.instance.toRegeneratePage(list, protocol.readShort(), protocol.readShort(), widget.getWidget("page"));
			size = protocol.readShort();
			Module module ;
			for(int i=0;i<size;i++){
				module = new Module();
				module.set("id", protocol.readInt());
				module.set("name", protocol.readUTF());
				module.set("grade", protocol.readShort());
				module.set("boss", protocol.readUTF());
				module.set("num", protocol.readShort());
				module.setValue("left", module.getName());
				module.setValue("mid", module.getGrade());
				module.setValue("right", module.getInt("num"));
				list.addItem(module);
			}
			MainFrame.instance.addListMoreItem(list);
			return true;
		}
		case 3085 :{//本帮派信息
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null){
				// The gang details are parsed into a Module and bound to the gang screen's
				// widgets. Off the isNokiaN97 and isAndroid480 layouts, the menu and page bar are
				// hidden, as on the "xx" tab.
				Module module = new Module();
				module.init(protocol.getInputStream(), "gang");
				module.bind(widget, true);
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
				}else{
					MainFrame.instance.setWidgetVisible(widget, null, new String[]{"mu","page"});
				}
			}
			return true;
		}
		case 3086 :{//申请列表
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null && selectModule!=null){
				MainFrame.instance.updateSelectModuleNum(widget.getWidget("sqlt"), selectModule, "", new Integer(0));
			}
			return true;
		}
		case 3087:{//申请列表
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null){
				List sqlt = (List)widget.getWidget("sqlt");
				// Applications carry an sqid, used by accept and reject, before the player id.
				MainFrame.instance.toRegeneratePage(sqlt, protocol.readShort(), protocol.readShort(), widget.getWidget("page"));
				int size1 = protocol.readShort();
				Module temp;
				for(int i=0;i<size1;i++){
					temp = new Module();
					temp.set("sqid", protocol.readInt());
					temp.set("id", protocol.readInt());
					temp.set("name", protocol.readUTF());
					temp.set("grade", protocol.readShort());
					temp.set("sqname", protocol.readUTF());
					temp.setValue("left", temp.getName());
					temp.setValue("mid", temp.getGrade());
					temp.setValue("right", temp.getValue("sqname"));
					sqlt.addItem(temp);
				}
				MainFrame.instance.addListMoreItem(sqlt);
			}
			return true;
		}
		case 3088:{
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null){
				List list1 = (List)widget.getWidget("sqlt");
				list1.removeAllItems();
			}
			return true;
		}
		case 3089:{
			widget = MainMIDlet.getDesktopWidget("sqga");
			if(widget==null){
				widget = MainMIDlet.showAuto("sqga",null);
			}
			list = (List)widget.getWidget("bplt");
			list.removeAllItems();
			//跳过分页信息
			protocol.readShort();
			protocol.readShort();
			size = protocol.readShort();
			for(int i=0;i<size;i++){
				Module module = new Module();
				module.set("id", protocol.readInt());
				module.set("name", protocol.readUTF());
				module.set("grade", protocol.readShort());
				module.set("boss", protocol.readUTF());
				module.set("num", protocol.readShort());
				if(MainMIDlet.isAndroid()){
					module.setValue("left", module.getName());
					module.setValue("mid", module.getId());
					module.setValue("right", module.getInt("num"));
					module.setValue("four", module.getGrade());
				}else{
					module.setValue("left", module.getName());
					module.setValue("mid", module.getGrade());
					module.setValue("right", module.getInt("num"));
				}
				list.addItem(module);
			}
			return true;
		}
		case 3090: {
			selectModule = null;
			widget = MainMIDlet.getDesktopWidget("wpfn");
			if(widget==null){
				widget = MainMIDlet.showAuto("wpfn",null);
			}
			List tmpList;
			// Two blocks are read in fixed order, ps then hs, each a byte count followed by rows.
			String[] tempTag = {"ps","hs"};
			for(int i=0;i<tempTag.length;i++){
				tmpList = null;
				if("ps".equals(tempTag[i])){
					tmpList = (List)widget.getWidget("pslt");
				}else if("hs".equals(tempTag[i])){
					tmpList = (List)widget.getWidget("hslt");
				}
				tmpList.removeAllItems();
				int size1 = protocol.readByte();

				for(int j=0;j<size1;j++){
					Module temp = new Module();
					temp.set("id", protocol.readInt());
					temp.set("name", protocol.readUTF());
					temp.set("zhiwei", protocol.readUTF());
					temp.set("tang", protocol.readUTF());
					temp.set("count", protocol.readShort());
					temp.set("grade", protocol.readShort());
					temp.setValue("left", temp.getName());
					String tang = Config.gangConfig(temp.getString("tang"));
					temp.setValue("mid", ("Không".equals(tang)?"":tang)+Config.gangConfig(temp.getString("zhiwei")));
					temp.setValue("right", temp.getValue("count"));
					tmpList.addItem(temp);
				}
			}
			return true;
		}
		case 3091://报名接任务成功返回
			if(psTaskFlag){
				psTaskFlag = false ;
				// The count is raised only up to 6. For example, 5 becomes 6, and 6 stays 6. On
				// isNokiaN97 and isAndroid480 the current screen's label is refreshed; on Android,
				// wptk's label.
				if(psTaskCount<6){
					psTaskCount++;
				}
				widget = null ;
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
					widget = UI.getCurrentScreen();
				}else if(MainMIDlet.isAndroid()){
					widget = MainMIDlet.getDesktopWidget("wptk");
				}
				if(widget!=null){
					((ActionWidget)widget.getWidget("paos")).setText("Nhiệm vụ uỷ thác chạy thương "+psTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
				}
			}
			if(hsTaskFlag){
				hsTaskFlag = false ;
				if(hsTaskCount<6){
					hsTaskCount++;
				}
				widget = null ;
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
					widget = UI.getCurrentScreen();
				}else if(MainMIDlet.isAndroid()){
					widget = MainMIDlet.getDesktopWidget("wptk");
				}
				if(widget!=null){
					((ActionWidget)widget.getWidget("hus")).setText("Nhiệm vụ uỷ thác hộ tống "+hsTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
				}
			}
			return true ;
		case 3092:
			widget = MainMIDlet.getDesktopWidget("wpfn");
			flag = false ;
			if(psTaskFlag){
				psTaskFlag = false ;
				if(psTaskCount>0){
					psTaskCount--;
				}
				// wpfn must be open. The count is lowered down to 0, and the entrusted row is
				// refreshed; if that fails, the selection is dropped.
				flag = MainFrame.instance.updateSelectModuleNum(widget.getWidget("pslt"), selectModule, "", new Integer(0));
			}
			if(hsTaskFlag){
				hsTaskFlag = false ;
				if(hsTaskCount>0){
					hsTaskCount--;
				}
				flag = MainFrame.instance.updateSelectModuleNum(widget.getWidget("hslt"), selectModule, "", new Integer(0));
			}
			if(flag==false){
				selectModule = null ;
			}
			return true ;
		case 3099:{
			SkillFrame.instance.stopRoleTimerTask(5256704);
			return true ;
		}
		case 3101:{
			widget = MainMIDlet.getDesktopWidget("bpjs");
			// Closes the building screen: all popups on isNokiaN97 and isAndroid480, remove() on
			// Android, "!back" elsewhere.
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
				MainMIDlet.removeAllPopupBox();
			}else{
				if(widget!=null){
					if(MainMIDlet.isAndroid()){
						widget.remove();
					}else{
						UI.callActionMethod(new Method("!back"));
					}
				}
			}
			return true ;
		}
		case 3102 : {
			widget = MainMIDlet.getDesktopWidget("bpjs");
			DataProvider dataProvider;
			// When bpjs is not open, it is created with an empty list_buf. The rows read below are
			// added to the list_buf of whichever bpjs instance is found.
			if(widget==null){
				dataProvider = new DataProvider();
				dataProvider.setValue("list_buf", new LinkedList());
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
					widget = MainMIDlet.showPopupBox("bpjs",dataProvider);
				}else{
					widget = MainMIDlet.showAuto("bpjs",dataProvider);
				}
			}

			dataProvider = widget.getDataProvider();

			LinkedList linkList = (LinkedList)dataProvider.getValue("list_buf");

			byte number = protocol.readByte();
			Module module;
			for (int i = 0; i < number; i++) {
				module = new Module();
				module.set("tag", protocol.readUTF());
				module.set("xhzj", protocol.readInt());
				module.set("xhwz", protocol.readInt());
				module.set("grade", protocol.readShort());
				linkList.add(module);
			}
			// The current tag is also stored as updateflag, so a non-empty tag marks a build in
			// progress for "chagbuild" and "upgrade".
			String curTag = protocol.readUTF();
			dataProvider.setValue("curTag", curTag);
			dataProvider.setValue("updateflag", curTag);
			dataProvider.setValue("proc",protocol.readUTF());
			dataProvider.setValue("xyzj",protocol.readInt());
			dataProvider.setValue("xywz",protocol.readInt());
			String name = Config.gangConfig(curTag);
			dataProvider.setValue("name", name);
			if(MainMIDlet.isAndroid()){
				((Label)widget.getWidget("name").getWidget("text")).setText(name);
			}
			// When the current tag's name is the empty-choice text, the costs are left as they
			// are. Otherwise they are copied from the matching list_buf entry.
			if("Không".equals(name)){

			}else{
				Module temp ;
				for (LinkedListItem index = linkList.getFirst(); index != null; index = index.getNext()) {
					temp = (Module) index;
					if (curTag.equals(temp.getString("tag"))) {
						dataProvider.setValue("xhzj",temp.getString("xhzj"));
						dataProvider.setValue("xhwz",temp.getString("xhwz"));
						break;
					}
				}
			}
			return true ;
		}
		case 3105:{
			// Opens or refreshes bjbm with the gang funds, sets the amount field to 0 and resets
			// inputNum.
			inputNum = 0 ;
			widget = MainMIDlet.getDesktopWidget("bjbm");
			if(widget==null){
				widget = MainMIDlet.showPopupBox("bjbm",new DataProvider());
			}
			DataProvider widgetData = widget.getDataProvider();
			int zj = protocol.readInt();
			widgetData.setValue("bpzj", zj);
			widgetData.setValue("bmfi", 0);
			return true;
		}
		case 3106:{
			widget = MainMIDlet.getDesktopWidget("bjbm");
			if(widget!=null){
				widget.remove();
			}
			return true;
		}
		}
		return false;
	}

	protected boolean onTDLBScreen(Object identifier, Object[] arguments){
		return false ;

	}
	//成员列表界面的菜单操作
	protected boolean onSTListScreen(Object identifier, Object[] arguments){
		// Acts only while bsst is on the desktop. Player's "optionSTTag" picks the list: "wybs"
		// sends 0 with each page request, any other tag 1.
		final Widget widget = MainMIDlet.getDesktopWidget("bsst");
		if(widget==null){
			return false ;
		}
		if ("menu".equals(identifier)){
			if(MainFrame.instance.isMoreItem((Module)arguments[0])){
				String tag = (String) Player.player.getValue("optionSTTag");
				logicHandle.createProtocol((byte) 16, (byte) 29).writeByte("wybs".equals(tag)?0:1)
				.writeShort(MainFrame.instance.getNextPageBeg()).send();
				selectModule = null ;
				return true ;
			}
			selectModule = (Module) arguments[0];
			boolean previous = MainFrame.instance.isExistencePageOfPrevious();
			boolean next = MainFrame.instance.isExistencePageOfNext();
			boolean jump = MainFrame.instance.isExistencePageOfJump();
			// The extra item6 action is offered only when the tag is "tdlt".
			boolean zcsm ="tdlt".equals(Player.player.getValue("optionSTTag"));
			String[] showItem = null;
			String[] hideItem = null;
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				showItem = new String[]{"item4","item5",zcsm?"item6":null};
				hideItem = new String[]{zcsm?null:"item6"};
				MainFrame.instance.setWidgetEnabled(widget, showItem, hideItem);
			} else {
				final PopupBox popupBox = ((Screen) widget).getBufferPopupBox("stmu");
				MainMIDlet.showPopupBox(popupBox);
				showItem = new String[]{
						previous?"item1":null,
						next?"item2":null,
						jump?"item3":null,
						"item4",
						"item5",
						zcsm?"item6":null
				};
				hideItem = new String[]{
						previous?null:"item1",
						next?null:"item2",
						jump?null:"item3",
								zcsm?null:"item6"
				};

				MainFrame.instance.setWidgetVisible(popupBox,showItem,hideItem);
			}
			return true;
		}else if("pgup".equals(identifier)){
			String tag = (String) Player.player.getValue("optionSTTag");
			logicHandle.createProtocol((byte) 16, (byte) 29).writeByte("wybs".equals(tag)?0:1)
			.writeShort(MainFrame.instance.getPrePageBeg()).send();
		}else if("pgdw".equals(identifier)){
			String tag = (String) Player.player.getValue("optionSTTag");
			logicHandle.createProtocol((byte) 16, (byte) 29).writeByte("wybs".equals(tag)?0:1)
			.writeShort(MainFrame.instance.getNextPageBeg()).send();
		}else if("jump".equals(identifier)){
			MainMIDlet.initInput("",1,MainFrame.instance.getAllPage(),null,"Nhập số trang");
		} else if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
			return true;
		}else if ("onac".equals(identifier)){
			int inputNum = MainMIDlet.getInputNum();
			if (MainFrame.instance.isExistencePageOfOk(inputNum)) {
				String tag = (String) Player.player.getValue("optionSTTag");
				MainFrame.instance.currentPage  = inputNum ;
				logicHandle.createProtocol((byte) 16, (byte) 29).writeByte("wybs".equals(tag)?0:1)
				.writeShort(MainFrame.instance.getCurPageBeq()).send();
			}
		}
		else if("sliao".equals(identifier)){
			if(selectModule!=null){
				ChatFrame.instance.goTalkPriv(selectModule.getName());
			}
		}else if("lookinfo".equals(identifier)){//查看装备
			if(selectModule!=null){
				RoleFrame.instance.showCheckMenu();
			}
		}else if("igameinfo".equals(identifier)){
			if (selectModule!=null) {
				this.seachORole(selectModule.getId());
			}
		}else if("iroleinfo".equals(identifier)){
			if (selectModule!=null) {
				RoleFrame.instance.getShejiaoOther(selectModule.getId());
			}
		}else if("zcsm".equals(identifier)){
			if(selectModule!=null){
				logicHandle.createProtocol((byte) 16, (byte) 32).writeInt(selectModule.getId()).send();
			}
		}else{
			return false ;
		}
		return true ;
	}


	
	/**摆摊*/
    protected boolean onStallScreen(java.lang.Object id, java.lang.Object objData[]){
    	// Stall setup screen. selectModule is either an Itemz or a Ghost picked from one of the
    	// lists, and onacState separates a pet-price input (0) from a field input (1).
    	final Widget stall = MainMIDlet.getDesktopWidget("stal");
    	if(stall==null){
			return false;
		}
    	//切换行囊
    	if("chagbt".equals(id)){
    		InlineWidget iner = (InlineWidget)((ScrollPane)stall.getWidget("iner")).getContainer().getChild();
			iner.selectNextTab();
    		return true;
    	//选择物品菜单
    	}else if("wpmenu".equals(id)){
    		Itemz itemz = (Itemz)objData[0];
    		selectModule = itemz;
			//显示菜单
    		if(!itemz.isNull()){
        		PopupBox popupBox = ((Screen)stall).getBufferPopupBox("stmu");
        		// In the item menu, "fr" is always hidden, and "xj" is shown only while the player
        		// is not stalling.
        		String show[] = {Player.player.isStall() ? null : "xj"};
        		String hide[] = {"fr",Player.player.isStall() ? "xj":null};
        		MainFrame.instance.setWidgetVisible(popupBox, show, hide);

        		if(MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
        			((TextArea)popupBox.getWidget("desc")).setText(itemz.getItemFullDesc());
        		}
        		MainMIDlet.showPopupBox(popupBox);
        	}
    		return true;
    	}else if("cwmenu".equals(id)){
    		Ghost pet = (Ghost)objData[0];
    		selectModule = pet;
			String desc = "Không";
    		//显示菜单
    		if(!pet.isNull()){
    			desc = Itemz.getPetSimpleDesc(pet);
        		PopupBox popupBox = ((Screen)stall).getBufferPopupBox("stmu");
        		String show[] = {Player.player.isStall() ? null : "xj"};
        		String hide[] = {"fr",Player.player.isStall() ? "xj":null};
        		
        		MainFrame.instance.setWidgetVisible(popupBox, show, hide);
        		if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
        			((TextArea)popupBox.getWidget("desc")).setText(desc);
        		}
        		
        		MainMIDlet.showPopupBox(popupBox);
        	}
    		if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    			((TextArea)stall.getWidget("desc")).setText(desc);
    		}
    		return true;
    	//物品详细信息
    	}else if("desc".equals(id)){
    		if(selectModule == null){
    			return true;
    		}
    		if(selectModule instanceof Itemz){
    			ItemFrame.showFullInfo(((Itemz)selectModule).getItemFullDesc());
    		}else if(selectModule instanceof Ghost){
    			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    				ItemFrame.showFullInfo(Itemz.getPetSimpleDesc((Ghost)selectModule));
    			}else{
	    			//弹出宠物详细信息
	    			CreatureFrame.instance.showPetInfo((Ghost)selectModule, true);
    			}
    		}
    		
    		return true;
		//仓库菜单中的下架
    	}else if("shelf".equals(id)){
    		if(selectModule == null){
    			return true;
    		}
    		// Taking an item down returns it to the clone of the bag it came from ("packid") and
    		// empties its stall slot. Taking a pet down moves it from the stall list back to the
    		// pet clones.
    		if(selectModule instanceof Itemz){
    			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
    				((Text)stall.getWidget("wplb")).setText("");
    			}else{
    				Label wplb = (Label)stall.getWidget("wplb");
    				wplb.setText("");
    			}
    			
    			Itemz data = (Itemz)selectModule;
    			Player.player.getPackageClone(data.getInt("packid")).addItemz(data);
    			selectModule.setNull();
    		}else if(selectModule instanceof Ghost){
    			Ghost data = (Ghost)selectModule;
    			List list = (List)stall.getWidget("ptlist");
    			list.removeItem(data);
    			Player.player.addPetClone(data);
    		}
    		
    		return true;
		//选择待售物品菜单
    	}else if("inputitem".equals(id)){
    		if(selectModule == null){
    			return true;
    		}
    		if(selectModule instanceof Itemz){
    			Itemz itemz = (Itemz)selectModule;
    			Item items = (Item)itemz.getItem();
    			boolean unjaoy=false;
				// Tradability rules: prop and fmla items need cntra equal to 1, fb items need bind
				// equal to 0, and equipment needs both god and bind equal to 0. Any other module
				// stays untradable.
				if(items.isModule("prop")||items.isModule("fmla")){
					unjaoy=items.getByte("cntra")==1?true:false;
				}else if(items.isModule("fb")){
					unjaoy=(items.getByte("bind")==0)?true:false;
				}else if(items.isEqupItem()){
					 unjaoy=(items.getByte("god")==0&&items.getByte("bind")==0)?true:false;
				}
				if(!unjaoy){
					MainMIDlet.info(itemz.getItem().getName()+"Không thể giao dịch");
					return true;
				}
				// The quantity field starts at the full count, which is also its maximum size, and
				// the price field at 1.
				PopupBox popupBox = ((Screen)stall).getBufferPopupBox("iptnum");
    			TextField textField = (TextField)popupBox.getWidget("mcnum");
    			int initNum = itemz.getNumber();
    			textField.setMaxSize(initNum);
    			textField.setText(initNum+"");
    			
    			textField = (TextField)popupBox.getWidget("mcdj");
    			textField.setText("1");
    			MainMIDlet.showPopupBox(popupBox);
    		}else if(selectModule instanceof Ghost){
    			Ghost pet = (Ghost)selectModule;
    			// A pet in battle or being shown cannot be listed. Otherwise price input from 1 to
    			// Integer.MAX_VALUE opens, and its "onac" adds the pet.
    			if(pet.isBattle() || pet.isView()){
    				MainMIDlet.info("Chiến đấu hoặc có thú không thể bày bán");
    				return true;
    			}
    			MainMIDlet.initInput("",1,Integer.MAX_VALUE,null,"Nhập giá cả ");
    		}
    		return true;
    	} else if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480() || MainMIDlet.isAndroid240()){
    		// On these layouts, the quantity and price fields use input bound to the field.
    		// onacState 1 makes the following "onac" leave the value in the field instead of
    		// listing a pet.
    		if("salenum".equals(id)){
    			onacState=1;
    			MainMIDlet.initInput("",1,((Itemz)selectModule).getNumber(),UI.getTopPopupBox().getWidget("mcnum"),null);
    			return true;
    		}else if("saleprice".equals(id)){
    			onacState=1;
    			MainMIDlet.initInput("",1,Integer.MAX_VALUE,UI.getTopPopupBox().getWidget("mcdj"),"Nhập giá cả ");
    			return true;
    		}
    	} 
    	if(MainMIDlet.inputVirtualKeybordListener(id, objData)){
			return true;
		}else if("onac".equals(id)){
			// A price of 0 or less is refused before the state check.
			final int price = MainMIDlet.getInputNum();
			if(price<=0){
				MainMIDlet.info("Giá bán không thể là 0 hoặc số âm");
				return true;
			}
			
			if(onacState!=0){
				return true;
			}
			// The pet is cloned with its price into the stall list, then removed from the pet
			// popup list and from the player's pet clones.
			final Ghost tempPet = new Ghost();
			 selectModule.clone(tempPet);
			tempPet.set("price", price);
			List list = (List)stall.getWidget("ptlist");
			tempPet.set("left", tempPet.getName());
			list.addItem(tempPet);

			final PopupBox popupBox = (PopupBox)MainMIDlet.getDesktopWidget("ptst");
			list = (List)popupBox.getWidget("ptlt");
			list.removeItem(selectModule);
			Player.player.removePetClone((Ghost)selectModule);
			return true;
		}else if("sell".equals(id)){
			final Widget tempWidget;
			if(MainMIDlet.isAndroid()){
				tempWidget = MainMIDlet.getDesktopWidget("stmesl");
			}else{
				tempWidget = UI.getTopPopupBox();
			}
			// The quantity must be a positive number, and the price must parse to a positive
			// number. Both are read from stmesl on Android or from the top popup elsewhere.
			int number = Integer.parseInt(((TextField)tempWidget.getWidget("mcnum")).getText());
    		if(number<=0){
    			MainMIDlet.info("Số lượng vật phẩm không thể là 0 hoặc số âm");
    			return true;
    		}
    		final String price = ((TextField)tempWidget.getWidget("mcdj")).getText();
    		final int priceInt;
    		if(price == null || "".equals(price)){
    			priceInt = 0;
    		}else{
    			priceInt = Integer.parseInt(price);
    		}
    		if(priceInt<=0){
    			MainMIDlet.info("Giá bán không thể là 0 hoặc số âm");
    			return true;
    		}
			//获得空的物品项
    		List list = (List)stall.getWidget("wplist");
    		// Takes the first empty slot in list order. When all 25 are used, a full message is
    		// shown.
    		Widget objItem=null;
    		for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
    			Itemz temp = (Itemz)item.getDataProvider();
    			if(temp.isNull()){
    				objItem = item;
    				break;
    			}
    		}
    		if(objItem == null){
    			MainMIDlet.info("Vật phẩm đã đầy, không thể tiếp tục bày");
    		}else{
    			Itemz packItemz = (Itemz)selectModule;
    			//添加到排档物品
    			Itemz itemz = (Itemz)objItem.getDataProvider();
    			// The bag item is copied into the slot with its bag number, count and price, and
    			// the same count is taken off the bag clone.
    			packItemz.clone(itemz);
    			itemz.set("packid", packageID);
    			itemz.set("num", number);
    			itemz.set("price", priceInt);
				itemz.update();
    			Player.player.getPackageClone(packageID).subItemz(packItemz.getIndex(),packItemz.getCate(),packItemz.getItemId(), number,"Bày bán");
    			if(!MainMIDlet.isAndroid()){
    				String name = "";
    				if(!packItemz.isNull()){
    					name = packItemz.getItemName()+"x"+packItemz.getNumber();
    				}
    				Label gname = (Label)stall.getWidget("gname");
    				gname.setText(name);
    			}
    			packItemz.update();
    			// the bag popup the item was chosen from closes, as the other services' do
    			Widget popbox = MainMIDlet.getDesktopWidget("ppbp");
    			if (popbox != null) {
    				popbox.remove();
    			}
    		}
    		return true;
		//取消挂售
		}else if("giveback".equals(id)){
			// Leaving the stall without starting it drops the clones and the selection, then goes
			// back.
			onacState = 0;
			selectModule = null;
			Player.player.freePackageClone();
			Player.player.freePetClone();
			UI.callActionMethod(new Method("!back"));
    		return true;
		//摆摊物品菜单
    	}else if("mdes".equals(id)){
    		Itemz data = (Itemz)objData[0];
    		// Shows "name x count" for the picked stall slot, or an empty label for an empty slot.
    		selectModule = data;
    		String name = "";
    		if(data!=null&&!data.isNull()){
    			name = data.getItemName()+"x"+data.getNumber();
    		}
    		if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    			Text wplb = (Text)stall.getWidget("wplb");
    			wplb.setText(name);
    		}else{
    			Label wplb = (Label)stall.getWidget("wplb");
    			wplb.setText(name);
    		}
    		
    		return true;
    	}else if("fritem".equals(id)){
    		CreatureFrame.instance.showPopupPackage(1);
    		return true;
    	}else if("chag".equals(id)){
    		// With an argument, it is the bag id to show. Without one, the bag number cycles 0, 1,
    		// then 3 for VIP players or 0 otherwise, and 3 wraps to 0, so 1 goes to 3 (VIP) or 0.
    		// The matching pag tab is then fired.
    		if(objData.length>0){
    			int bagId= Integer.parseInt((String)objData[0]);
    			packageID= (short)bagId;
    			if(MainMIDlet.isAndroid()){
    				ItemFrame.instance.chageBagAndroid(bagId, 1, (List)stall.getWidget("pklist"));
    			}else{
    				ItemFrame.instance.chageBagPopup(bagId, 1);
    			}
    		}else{
    			packageID++;
    			if(packageID==2){
    				packageID=Player.player.isVip()?3:0;
    			}else if(packageID>3){
    				packageID=0;
    			}
				final ListItem pag0 = (ListItem)UI.getCurrentScreen().getWidget("pag"+packageID);
				pag0.processActionEvent();
    		}
    		return true;
    	}else if("menu".equals(id)){
    		Itemz curItemz=(Itemz)objData[0];
    		selectModule = curItemz;
    		// Stall slots open stmu with "fr" shown and "xj" hidden, and the item becomes the
    		// popup's provider.
    		if(!curItemz.isNull()){
    			//显示菜单
    			PopupBox popupBox = ((Screen)stall).getBufferPopupBox("stmu");
    			popupBox.setDataProvider(curItemz);
    			
    			String show[] = {"fr"};
    			String hide[] = {"xj"};

    			MainFrame.instance.setWidgetVisible(popupBox, show, hide);
    			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    				TextArea desc = (TextArea)popupBox.getWidget("desc");
    				desc.setText(curItemz.getItemFullDesc());
    			}
    			MainMIDlet.showPopupBox(popupBox);
			}
    		return true;
    	}else if("gdes".equals(id)){
    		Itemz data = (Itemz)objData[0];
    		selectModule = data;
    		String name = "";
    		if(data!=null&&!data.isNull()){
    			name = data.getItemName()+"x"+data.getNumber();
    		}
    		// "gdes" writes the picked item's "name x count" into the top popup's gname label.
    		Label gname = (Label)UI.getTopPopupBox().getWidget("gname");
    		gname.setText(name);
    		return true;
		//选择魔灵
    	}else if("frpet".equals(id)){
    		// Resets onacState so that the next "onac" lists a pet, then opens the pet picker
    		// popup.
    		onacState=0;
    		NPCFrame.instance.showPopupPetAttListScreen("Danh sách thú nuôi", "Tên thú nuôi", "Cấp thú nuôi", new DataProvider());
    		return true;
    	}else if("stobj".equals(id)){
			selectModule = (Ghost)objData[0];
			if(!selectModule.isNull()){
    			//显示菜单
    			PopupBox popupBox = ((Screen)stall).getBufferPopupBox("stmu");
    			
    			String show[] = {"fr"};
    			String hide[] = {"xj"};

    			MainFrame.instance.setWidgetVisible(popupBox, show, hide);
    			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    				TextArea desc = (TextArea)popupBox.getWidget("desc");
    				desc.setText(Itemz.getPetSimpleDesc((Ghost)selectModule));
    			}
    			MainMIDlet.showPopupBox(popupBox);
			}
			
			return true;
    	}else if("todayrd".equals(id)){
    		// Today's trade records start at page one. Reply 4139 fills the tdjy list.
    		MainFrame.instance.resetPagePram();
    		logicHandle.createProtocol((byte)16, (byte)43).writeShort(MainFrame.instance.getCurPageBeq()).send();
    		return true;
    	}else if("rdmenu".equals(id)){
    		PopupBox popupBox = ((Screen)stall).getBufferPopupBox("rdmu");
    		popupBox.getWidget("pgup").setVisible(MainFrame.instance.isExistencePageOfPrevious());
    		popupBox.getWidget("pgdw").setVisible(MainFrame.instance.isExistencePageOfNext());
    		popupBox.getWidget("jump").setVisible(MainFrame.instance.isExistencePageOfJump());
    		MainMIDlet.showAuto(popupBox);
    		return true;
    	}else if("pgup".equals(id)){
    		logicHandle.createProtocol((byte)16, (byte)43).writeShort(MainFrame.instance.getPrePageBeg()).send();
    		return true;
    	}else if("pgdw".equals(id)){
    		logicHandle.createProtocol((byte)16, (byte)43).writeShort(MainFrame.instance.getNextPageBeg()).send();
    		return true;
    	}else if("jump".equals(id)){
			// After the input opens, its txt field is capped at the page count and its confirm is
			// redirected to "inputpage", which reads the field text directly.
			MainMIDlet.initInput("",1,MainFrame.instance.getAllPage(),null,"Nhập số trang");
			final PopupBox popupBox = UI.getTopPopupBox();
			((TextField)popupBox.getWidget("txt")).setMaxSize(MainFrame.instance.allPage);
			Menu lfok = (Menu)popupBox.getWidget("lfok");
			lfok.setOnAction("inputpage");
			return true;
		}else if("inputpage".equals(id)){
			MainFrame.instance.currentPage = Integer.parseInt(((TextField)UI.getTopPopupBox().getWidget("txt")).getText());
			logicHandle.createProtocol((byte)16,(byte)43).writeShort((MainFrame.instance.getCurPageBeq())).send();
			return true;
		} else if("chutan".equals(id)){
			// The stall name must be non-empty.
			String twName = ((TextField)stall.getWidget("twna")).getText();
			if(twName == null || "".equals(twName)){
				MainMIDlet.info("Hãy nhập tên sạp hàng");
				return true;
			}
			final Protocol pt = logicHandle.createProtocol((byte)16,(byte)36);
			pt.writeUTF(twName);
			List list = (List)stall.getWidget("wplist");
			// Counts non-empty item slots and pets first, because the count is written before the
			// records. For example, 2 items and 1 pet write 3, then three records. A stall with
			// nothing in it is refused.
			int num = 0;
			for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
    			Itemz temp = (Itemz)item.getDataProvider();
    			if(!temp.isNull()){
    				num++;
    			}
    		}
			list = (List)stall.getWidget("ptlist");
			for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
    			Ghost temp = (Ghost)item.getDataProvider();
    			if(!temp.isNull()){
    				num++;
    			}
    		}
			if(num==0){
				MainMIDlet.info("Hãy cho vào vật phẩm hoặc thú nuô");
				return true;
			}
			pt.writeShort(num);
			
			list = (List)stall.getWidget("wplist");
			for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
				Itemz itemz = (Itemz)item.getDataProvider();
				if(!itemz.isNull()){
					// Each item record is the bag number, slot index, module, item id, count and
					// price.
					pt.writeByte(itemz.getInt("packid"));  /*背包编号*/
					pt.writeShort(itemz.getIndex());       /*物品在数据库的索引方便卖出时核对物品*/
					pt.writeUTF(itemz.getCate());          /*物品的模块*/
					pt.writeInt(itemz.getItemId());        /*物品模块ID表*/
					pt.writeShort(itemz.getNumber());      /*物品的数量 */
					pt.writeInt(itemz.getInt("price"));    /*卖的价格 */
				}
			}
			
			//魔灵
			list = (List)stall.getWidget("ptlist");
			for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
				Ghost pet = (Ghost)item.getDataProvider();
				if(!pet.isNull()){
					// Pet records use -1 for bag and index, "pet" as module, and a count of 1.
					pt.writeByte(-1);                       /*背包编号*/
					pt.writeShort(-1);                      /*物品在数据库的索引方便卖出时核对物品*/
					pt.writeUTF("pet");          			/*物品的模块*/
					pt.writeInt(pet.getId());               /*物品模块ID表*/
					pt.writeShort(1);                       /*物品的数量 */
					pt.writeInt(pet.getInt("price"));       /*卖的价格 */
				}
			}
			
			pt.send();
			return true;
		} else if("shoutan".equals(id)){
			// Closes the stall and drops the clones and selection without waiting for reply 4133.
			logicHandle.createProtocol((byte)16, (byte)37).send();
			Player.player.freePackageClone();
			Player.player.freePetClone();
			selectModule = null;
			onacState=0;
			return true;
		}
    	return false;
    }  


    /**
     * Process response of stall module.
     */
    protected boolean onViewStallMessage(Object identifier, Object[] arguments) {
        // Acts only while vwbt, someone else's stall, is the current screen.
        Screen screen = UI.getCurrentScreen();
        if (!"vwbt".equals(screen.name)) {
            return false;
        }
        if ("tabitem".equals(identifier)) {
            // The "xq" item is hidden on the item tab and shown on the pet tab. The selection
            // becomes that tab's selected radio row, if any.
            screen.getWidget("xq").setVisible(false);
            RadioButton rb = ((RadioGroup) screen.getWidget("imlist")).getSelectedRadioButton();
            if (rb != null) {
                selectModule = (Itemz) rb.getDataProvider();
            } else {
                selectModule = null;
            }
            return true;
        } else if ("tabpet".equals(identifier)) {
            screen.getWidget("xq").setVisible(true);
            RadioButton rb = ((RadioGroup) screen.getWidget("ptlist")).getSelectedRadioButton();
            if (rb != null) {
                selectModule = (Ghost) rb.getDataProvider();
            } else {
                selectModule = null;
            }
            return true;
        } else if ("chag".equals(identifier)) {
            selectModule = null;
            InlineWidget iner = (InlineWidget) ((ScrollPane) screen.getWidget("iner")).getContainer().getChild();
            iner.selectNextTab();
            return true;
        }
        /**
         * Process tabitem data changed.
         */
        else if ("mdes".equals(identifier)) {
            Itemz data = (Itemz) arguments[0];
            selectModule = data;
            // Non-touch layouts show the name with count and the price. The isNokiaN97 and
            // isAndroid480 layouts show the full description instead.
            if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
                String name = "";
                int price = 0;
                if (!data.isNull()) {
                    name = data.getItemName() + "x" + data.getNumber();
                    price = data.getInt("price");
                }
                ((Label) screen.getWidget("wpdes")).setText(name);
                ((Text) screen.getWidget("wpric")).setText(price + "");
            } else {
                String desc = "";
                if (!data.isNull()) {
                    desc = data.getItemFullDesc();
                }
                ((TextArea) screen.getWidget("desc")).setText(desc);
            }
            return true;
        } else if ("pdes".equals(identifier)) {
            Ghost data = (Ghost) arguments[0];
            selectModule = data;
            int price = 0;
            if (data != null && !data.isNull()) {
                price = data.getInt("price");
            }
            ((Text) screen.getWidget("ptpric")).setText(price + "");
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                String desc = "";
                if (data != null && !data.isNull()) {
                    desc = Itemz.getPetSimpleDesc(data);
                    CreatureFrame.instance.showPetInfo(data, true);
                }
                ((TextArea) screen.getWidget("desc")).setText(desc);
            }
            return true;
        } else if ("immenu".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            selectModule = itemz;
            if (!itemz.isNull()) {
                PopupBox popupBox = screen.getBufferPopupBox("buymu");
                MainMIDlet.showPopupBox(popupBox);
            }
            return true;
        } else if ("ptmenu".equals(identifier)) {
            Ghost ghost = (Ghost) arguments[0];
            selectModule = ghost;
            if (ghost != null && !ghost.isNull()) {
                PopupBox popupBox = screen.getBufferPopupBox("buymu");
                MainMIDlet.showPopupBox(popupBox);
            }
            return true;
        } else if ("desc".equals(identifier)) {
            if (selectModule == null) {
                return true;
            }
            if (selectModule instanceof Itemz) {
                ItemFrame.showFullInfo(((Itemz) selectModule).getItemFullDesc());
            } else if (selectModule instanceof Ghost) {
                CreatureFrame.instance.showPetInfo((Ghost) selectModule, true);
            }
            return true;
        } else if ("buy".equals(identifier)) {
            // Buying an item opens quantity input with the row's count as both numeric arguments.
            // A pet is bought at once, one unit, with index -1 and the pet's id.
            if (selectModule == null) {
                return true;
            }
            if (selectModule instanceof Itemz) {
                int maxNum = ((Itemz) selectModule).getNumber();
                MainMIDlet.initInput("", maxNum, maxNum, null, null);
            } else if (selectModule instanceof Ghost) {
                Protocol pt = logicHandle.createProtocol((byte) 16, (byte) 38);
                pt.writeInt(Player.player.getInt("lookid")).
                        writeLong(stallTime).
                        writeByte(-1).
                        writeInt(((Ghost) selectModule).getId()).
                        writeShort(1).
                        send();
            }
            return true;
        } else if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
            return true;
        } else if ("onac".equals(identifier)) {
            // The count must be between 1 and the slot's number. The request sends the viewed
            // player's id, stallTime, the slot index and the count.
            Itemz itemz = (Itemz) selectModule;
            int inputNum = MainMIDlet.getInputNum();
            if (inputNum <= 0 || inputNum > itemz.getNumber()) {
                return false;
            }
            Protocol pt = logicHandle.createProtocol((byte) 16, (byte) 38);
            pt.writeInt(Player.player.getInt("lookid")).
                    writeLong(stallTime).
                    writeByte(itemz.getIndex()).
                    writeShort(inputNum).send();
        }
        return false;
    }

    /* Xu ly du lieu server tra ve */
    protected boolean procTradeSucc(Protocol pt) {
        switch (pt.combineCommand()) {
            case 4135: //nhan bang hang nguoi khac ban
            {
                // When lookid is the player's own id, the player's own running stall is shown
                // read-only on stal: the name field is disabled, the add and start buttons are
                // hidden, and the stop button is shown.
                int lookid = Player.player.getInt("lookid");
                if (lookid == Player.player.getId()) {
                    Screen screen = UI.getCurrentScreen();
                    if (!"stal".equals(screen.name)) {
                        screen = MainMIDlet.setCurrentScreen("stal", Player.player);
                    }

                    ((ActionWidget) screen.getWidget("twna")).setEnabled(false);
                    ((ActionWidget) screen.getWidget("ipitm")).setVisible(false);
                    ((ActionWidget) screen.getWidget("ippet")).setVisible(false);
                    ((ActionWidget) screen.getWidget("ctan")).setVisible(false);
                    ((ActionWidget) screen.getWidget("stan")).setVisible(true);

                    String tmpBystallNm = pt.readUTF();
                    ((TextField) screen.getWidget("twna")).setText(tmpBystallNm);

                    List wpList = (List) screen.getWidget("wplist");
                    wpList.removeAllItems();
                    // Twenty-five empty slots are created first. Each item is then copied into the
                    // slot whose position equals its index, for example index 2 into the third
                    // slot.
                    for (int i = 0; i < 25; i++) {
                        wpList.addItem(new Itemz());
                    }
                    int size = pt.readByte();
                    for (int i = 0; i < size; i++) {
                        Itemz itemz = new Itemz();
                        itemz.init(pt.getInputStream(), "itmz");
                        itemz.set("price", pt.readInt());

                        Widget listItem = getSpecificItem(wpList, itemz.getIndex());
                        if (listItem != null) {
                            Itemz itemzTemp = (Itemz) listItem.getDataProvider();
                            itemz.clone(itemzTemp);
                            itemzTemp.update();
                        }
                    }

                    List ptList = (List) screen.getWidget("ptlist");
                    ptList.removeAllItems();
                    size = pt.readByte();
                    for (int i = 0; i < size; i++) {
                        Itemz itemz = new Itemz();
                        itemz.init(pt.getInputStream(), "itmz");
                        int price = pt.readInt();
                        // Every record is read, but only "pet" records become Ghost rows, each
                        // with its name and price.
                        if ("pet".equals(itemz.getCate())) {
                            Ghost ghost = new Ghost();
                            ghost.setNull(false);
                            itemz.getItem().clone(ghost.getCreature());
                            ghost.initCharacter();
                            ghost.set("left", ghost.getName());
                            ghost.set("price", price);
                            ptList.addItem(ghost);
                        }
                    }
                } else {
                    Screen screen = UI.getCurrentScreen();
                    if (!"vwbt".equals(screen.name)) {
                        screen = (Screen) MainMIDlet.showAuto("vwbt", Player.player);
                    }

                    String tmpBystallNm = pt.readUTF();
                    ((Text) screen.getWidget("name2")).setText(tmpBystallNm);
                    ((Text) screen.getWidget("ptpric")).setText("");
                    TextArea ta = (TextArea) screen.getWidget("desc");
                    if (ta != null) {
                        ta.setText("");
                    }

                    List wpList = (List) screen.getWidget("imlist");
                    wpList.removeAllItems();
                    //nokia &　 andoid480
                    if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
                        for (int i = 0; i < 25; i++) {
                            wpList.addItem(new Itemz());
                        }
                        int size = pt.readByte();
                        for (int i = 0; i < size; i++) {
                            Itemz itemz = new Itemz();
                            itemz.init(pt.getInputStream(), "itmz");
                            itemz.set("price", pt.readInt());
                            Widget listItem = getSpecificItem(wpList, itemz.getIndex());
                            if (listItem != null) {
                                Itemz itemzTemp = (Itemz) listItem.getDataProvider();
                                itemz.clone(itemzTemp);
                                itemzTemp.update();
                            }
                        }
                    } else {
                        int size = pt.readByte();
                        for (int i = 0; i < size; i++) {
                            Itemz itemz = new Itemz();
                            itemz.init(pt.getInputStream(), "itmz");
                            itemz.set("price", pt.readInt());
                            itemz.set("name", itemz.getItemName() + "x" + itemz.getNumber());
                            itemz.set("sepr", itemz.getInt("price"));
                            wpList.addItem(itemz);
                        }
                    }

                    List ptList = (List) screen.getWidget("ptlist");
                    ptList.removeAllItems();
                    int size = pt.readByte();
                    for (int i = 0; i < size; i++) {
                        Itemz itemz = new Itemz();
                        itemz.init(pt.getInputStream(), "itmz");
                        int price = pt.readInt();
                        if ("pet".equals(itemz.getCate())) {
                            Ghost ghost = new Ghost();
                            ghost.setNull(false);
                            itemz.getItem().clone(ghost.getCreature());
                            ghost.initCharacter();
                            ghost.set("left", ghost.getName());
                            ghost.set("price", price);
                            ptList.addItem(ghost);
                        }
                    }
                }
                // The stall time is the last field of the packet, read after both lists.
                stallTime = pt.readLong();
            }
            return true;
            case 4132: {
                // The stall has started: the stall screen is left, the clones and selection are
                // dropped, and the new state and stall name are stored.
                Player.player.getCharacter().cleanPatrolMove();
                Widget tmpWidget = MainMIDlet.getDesktopWidget("stal");
                if (tmpWidget != null) {
                    UI.callActionMethod(new Method("!back"));
                }
                Player.player.freePackageClone();
                Player.player.freePetClone();
                selectModule = null;
                onacState = 0;
                Player.player.setState(pt.readShort());
                Player.player.set("stanm", pt.readUTF());
            }
            return true;
            case 4133: {
                Widget tmpWidget = MainMIDlet.getDesktopWidget("stal");
                if (tmpWidget != null) {
                    UI.callActionMethod(new Method("!back"));
                }
                // The stall has ended: the screen is left and the stall name cleared.
                Player.player.setState(pt.readShort());
                Player.player.set("stanm", "");
            }
            return true;
            case 4134: {
                // Asks again for the stall being viewed, with the same lookid.
                Protocol cmd = logicHandle.createProtocol((byte) 16, (byte) 39);
                cmd.writeInt(Player.player.getInt("lookid")).send();
            }
            return true;
            case 4139:
            {
                // Reuses tdjy when it is open. Otherwise it is taken from the stall screen's
                // buffer and shown as a popup on Android or as the current screen elsewhere.
                Widget widget2 = MainMIDlet.getDesktopWidget("tdjy");
                if (widget2 == null) {
                    widget2 = MainMIDlet.getDesktopWidget("stal");
                    widget2 = ((Screen) widget2).getBufferWidget("tdjy");
                    if (MainMIDlet.isAndroid()) {
                        MainMIDlet.showPopupBox((PopupBox) widget2);
                    } else {
                        MainMIDlet.setCurrentScreen((Screen) widget2);
                    }
                }
                List list = (List) widget2.getWidget("tdrdlist");

                // phan trang
                MainFrame.instance.toRegeneratePage(
                        list,
                        pt.readShort(),
                        pt.readShort(),
                        widget2.getWidget("page"));

                // Touch layouts clear the list before filling it. Others keep the rows and show
                // the lfmu menu only when there is more than one page.
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid() || MainMIDlet.isAndroid480()) {
                    list.removeAllItems();
                } else {
                    ((Menu) widget2.getWidget("lfmu")).setVisible(MainFrame.instance.allPage > 1);
                }
                int size2 = pt.readShort();
                for (int i = 0; i < size2; ++i) {
                    Module module = new Module();
                    module.set("left", pt.readUTF());
                    module.set("mid", pt.readShort());
                    module.set("right", pt.readInt());
                    list.addItem(module);
                }

                MainFrame.instance.addListMoreItem(list);

            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first item widget after widget, or the list's first item when widget is null.
     * Non-item children are skipped, and null means there are no more items.
     */
    public Widget getNextItem(List list, Widget widget) {
        if (widget != null) {
            widget = widget.next;
        } else {
            widget = list.getFirstItemWidget();
        }

        for (; widget != null; widget = widget.next) {
            if (widget.isItem()) {
                return widget;
            }
        }
        return null;
    }

    // Returns the item widget at the given zero-based position, or null if there is none.
    public Widget getSpecificItem(List list, int idx) {
        // Worked case for idx 2: the first item makes idx 1, the second makes idx 0, the third
        // makes idx -1 and is returned. A negative idx returns the first item.
        Widget listitem = getNextItem(list, null);
        while (true) {
            if (listitem == null) {
                return null;
            }
            if (--idx <= -1) {
                return listitem;
            }

            listitem = getNextItem(list, listitem);
        }
    }

    protected void sendTopListProtocol(String flag, int starpage) {
        // Sends the ranking tag and the page start. Reply 4140 fills the matching ranking screen.
        logicHandle.createProtocol((byte) 16, (byte) 44)
                .writeUTF(flag)
                .writeShort(starpage)
                .send();
    }

    protected void setTopListItem(Widget widget, String topTag) {
        // Sets the four column headers for one of eight ranking tags. Any other tag leaves items
        // null, so the header loop at the end needs a known tag.
        if (widget == null || topTag == null) {
            return;
        }
        String[] items = null;
        if ("grade".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Môn phái "};
        } else if ("money".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Ngân lượng "};
        } else if ("day".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Tu vi "};
        } else if ("time".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Thời gian trò chơi "};
        } else if ("charm".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Độ hấp dẫn "};
        } else if ("fgrade".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên bang phái ", "Tên bang chủ ", "Cấp bang phái "};
        } else if ("fmoney".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên bang phái ", "Tên bang chủ ", "Vốn bang phái "};
        } else if ("pet".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên thú nuôi ", "Cấp thú nuôi ", "Yêu lực thú nuôi "};
        }

        // Gang rankings hide lkbu, xhzs and eggzs. Pet ranking shows lkbu only. The personal
        // rankings show all three.
        if ("fgrade".equals(topTag)
                || "fmoney".equals(topTag)) {
            MainFrame.instance.setWidgetVisible(
                    widget,
                    null,
                    new String[]{"lkbu", "xhzs", "eggzs"});
        } else {
            if ("pet".equals(topTag)) {
                MainFrame.instance.setWidgetVisible(
                        widget,
                        new String[]{"lkbu"},
                        new String[]{"xhzs", "eggzs"});
            } else {
                MainFrame.instance.setWidgetVisible(
                        widget,
                        new String[]{"lkbu", "xhzs", "eggzs"},
                        null);
            }
        }

        for (int i = 0; i < items.length; ++i) {
            Widget temp = widget.getWidget("item" + (i + 1));
            if (temp != null) {
                ((ActionWidget) temp).setText(items[i]);
            }
        }
    }

    /**
     * Process response of top list module.
     */
    protected boolean onTopListMessage(Object identifier, Object[] arguments) {
        // Acts only while pslt, gglt or petlt is the current screen.
        Screen screen = UI.getCurrentScreen();
        if ((!"pslt".equals(screen.name))
                && (!"gglt".equals(screen.name))
                && (!"petlt".equals(screen.name))) {
            return false;
        }

        if ("chag".equals(identifier)) {
            // With an argument, the tag is set and paging restarts. Without one, the tag cycles:
            // pslt goes grade, money, day, time, charm and back to grade; gglt switches between
            // fgrade and fmoney. Then the new tab's item is fired.
            if (arguments.length > 0) {
                topListTag = (String) arguments[0];
                MainFrame.instance.resetPagePram();
                sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());
            } else {
                if (("pslt").equals(screen.name)) {
                    if ("grade".equals(topListTag)) {
                        topListTag = "money";
                    } else if ("money".equals(topListTag)) {
                        topListTag = "day";
                    } else if ("day".equals(topListTag)) {
                        topListTag = "time";
                    } else if ("time".equals(topListTag)) {
                        topListTag = "charm";
                    } else if ("charm".equals(topListTag)) {
                        topListTag = "grade";
                    }
                } else if ("gglt".equals(screen.name)) {
                    if ("fgrade".equals(topListTag)) {
                        topListTag = "fmoney";
                    } else if ("fmoney".equals(topListTag)) {
                        topListTag = "fgrade";
                    }
                }
                ((ListItem) screen.getWidget(topListTag)).processActionEvent();
            }
            return true;
        } else if ("lookinfo".equals(identifier)) {
            // On pslt, a row only opens the pmenu popup. Other screens send the detail request
            // with the tag, the row id and a short. Pet rows send "right1" because their "right"
            // holds the owner name.
            topModule = (Module) arguments[0];
            if ("pslt".equals(screen.name)) {
                PopupBox box = screen.getBufferPopupBox("pmenu");
                MainMIDlet.showPopupBox(box);
                return true;
            }
            if (topListTag.equals("pet")) {
                logicHandle.createProtocol((byte) 16, (byte) 45).writeUTF(topListTag)
                        .writeInt(((Module) arguments[0]).getId())
                        .writeShort(((Module) arguments[0]).getShort("right1"))
                        .send();
            } else {
                logicHandle.createProtocol((byte) 16, (byte) 45).writeUTF(topListTag)
                        .writeInt(((Module) arguments[0]).getId())
                        .writeShort(((Module) arguments[0]).getShort("right"))
                        .send();
            }
            return true;
        } else if ("zsxh".equals(identifier)) {
            PopupBox box = screen.getBufferPopupBox("xhmenu");
            MainMIDlet.showPopupBox(box);
            return true;
        } else if ("zsegg".equals(identifier)) {
            PopupBox box = screen.getBufferPopupBox("eggmenu");
            MainMIDlet.showPopupBox(box);
            return true;
        }
        else if ("info".equals(identifier)) {

            if (topModule != null) {
                RoleFrame.instance.showCheckMenu();
            }
            return true;
        }
        else if ("igameinfo".equals(identifier)) {
            if (topModule != null) {
                // This detail request always sends "right", which reply 4140 fills with the
                // ranking value for every tag except "pet".
                logicHandle.createProtocol((byte) 16, (byte) 45)
                        .writeUTF(topListTag)
                        .writeInt(topModule.getId())
                        .writeShort(topModule.getShort("right"))
                        .send();
            }
            return true;
        }
        else if ("iroleinfo".equals(identifier)) {
            if (topModule != null) {
                RoleFrame.instance.getShejiaoOther(topModule.getId());
            }
            return true;
        } else if ("zs".equals(identifier)) {
            // Sends a gift to the ranked player last picked. arguments[1] must be a numeric
            // string, and topModule is cleared after sending.
            String tag = (String) arguments[0];
            int num = Integer.parseInt((String) arguments[1]);
            sendZengS(topModule.getId(), tag, num);
            return true;
        } else if ("seltphbtype".equals(identifier)) {
            PopupBox popupBox = screen.getBufferPopupBox("pspop");
            MainMIDlet.showPopupBox(popupBox);
            return true;
        } else if ("chags".equals(identifier)) {
            String seltTxt = (String) arguments[1];
            ((ActionWidget) screen.getWidget("phbty")).setText(MainFrame.deleteSpeStr(seltTxt, "Bảng xếp hạng"));
            topListTag = (String) arguments[0];
            sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());
            return true;
        }
        return false;
    }

    public void sendZengS(int id, String tag, int num) {
        logicHandle.createProtocol((byte) 16, (byte) 50)
                .writeInt(id)
                .writeUTF(tag)
                .writeInt(num)
                .send();
        topModule = null;
    }


    protected boolean procTopListSucc(Protocol pt) {
        switch (pt.combineCommand()) {
            case 4140: {

                Screen sp = UI.getCurrentScreen();
                List list = null;
                // The tag sent back picks the screen. pslt, gglt or petlt is opened when it is not
                // the current screen, and gglt also marks its tag item selected.
                topListTag = pt.readUTF();
                if ("grade".equals(topListTag) || "money".equals(topListTag)
                        || "day".equals(topListTag) || "time".equals(topListTag)
                        || "charm".equals(topListTag)) {
                    if (!"pslt".equals(sp.name)) {
                        sp = (Screen) MainMIDlet.showAuto("pslt", null);
                    }
                    list = (List) sp.getWidget("list");
                } else if ("fgrade".equals(topListTag) || "fmoney".equals(topListTag)) {
                    if (!"gglt".equals(sp.name)) {
                        sp = (Screen) MainMIDlet.showAuto("gglt", null);
                    }
                    list = (List) sp.getWidget("list");
                    ListItem item = (ListItem) sp.getWidget(topListTag);
                    item.setSelected(true);
                } else if ("pet".equals(topListTag)) {
                    if (!"petlt".equals(sp.name)) {
                        sp = (Screen) MainMIDlet.showAuto("petlt", null);
                    }
                    list = (List) sp.getWidget("list");
                }
                list.removeAllItems();
                // Page state comes from the two shorts before the rows.
                MainFrame.instance.initPage(pt.readShort(), pt.readShort());
                int size = pt.readShort();
                for (int i = 0; i < size; i++) {
                    Module item = new Module();
                    item.set("id", pt.readInt());
                    String uname = pt.readUTF();
                    short job = pt.readShort();
                    // Each ranking type carries extra fields that are read and skipped
                    if (topListTag.equals("grade")) {
                        // For each tag, the skipped fields must match the server's layout exactly,
                        // or every later row is read out of place.
                        pt.readShort();
                        pt.readUTF();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("money")) {
                        pt.readShort();
                        pt.readInt();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("day")) {
                        pt.readShort();
                        pt.readInt();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("time")) {
                        pt.readShort();
                        pt.readUTF();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("fgrade")) {
                        pt.readUTF();
                        pt.readShort();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("fmoney")) {
                        pt.readUTF();
                        pt.readInt();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("pet")) {
                        // A pet row shows "value.name", for example 5 and "Fox" give "5.Fox". The
                        // owner goes to "right" and the value to "right1" for the detail request.
                        pt.readShort();
                        pt.readUTF();
                        String boss = pt.readUTF();
                        item.set("left", job + "." + uname);
                        item.set("right", boss);
                        item.set("right1", job);
                    } else if (topListTag.equals("charm")) {
                        pt.readShort();
                        pt.readInt();
                        pt.readInt();
                        item.set("left", uname);
                        item.set("right", job);
                    }
                    list.addItem(item);
                }
                return true;
            }
            case 4141: {
                // The text is shown in an alert with a single close button.
                MainMIDlet.alert(pt.readUTF(), new String[] { "Quay lại" }, new String[] { "close" });
                return true;
            }
            default: {
                return false;
            }
        }
    }

    protected boolean procRechargeSucc(Protocol pt) {
        Screen sp;
        List list;
        switch (pt.combineCommand()) {
            case 5121: {
                // When paylt is not current, it is loaded with czDataProvider as its provider. On
                // screen devices its title drops the leading number.
                sp = UI.getCurrentScreen();
                if (!"paylt".equals(sp.name)) {
                    sp = MainMIDlet.loadScreen("paylt", czDataProvider);
                    if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
                        String title = czDataProvider.getStringValue("title");
                        ActionWidget aw = (ActionWidget) sp.getWidget("title");
                        aw.setText(title.substring(1));
                    }
                }
                DataProvider dp = sp.getDataProvider();
                list = (List) sp.getWidget("list");
                list.removeAllItems();
                // The desc, then each amount row with id, money, jyb, label and pram, which the
                // "brw" option splits.
                dp.setValue("desc", pt.readUTF());
                short len = pt.readShort();
                for (int i = 0; i < len; i++) {
                    DataProvider item = new DataProvider();
                    item.setValue("id", pt.readShort());
                    item.setValue("money", pt.readInt());
                    item.setValue("jyb", pt.readShort());
                    item.setValue("left", pt.readUTF());
                    item.setValue("pram", pt.readUTF());
                    list.addItem(item);
                }
                // For the "pop" option, an empty list or a device off the Android platform shows
                // desc in an alert instead of the screen.
                if ("pop".equals(dp.getStringValue("opt")) && (len <= 0 || !MainMIDlet.isAndroidPlatform())) {
                    MainMIDlet.alert(dp.getStringValue("desc"), new String[] { "Quay lại" }, new String[] { "close" });
                } else {
                    MainMIDlet.setCurrentScreen(sp);
                }
                return true;
            }
            case 5122: {
                return true;
            }
            case 5124: {
                // Fills the current screen's list with one label per row.
                sp = UI.getCurrentScreen();
                list = (List) sp.getWidget("list");
                list.removeAllItems();
                short len = pt.readShort();
                for (int i = 0; i < len; i++) {
                    Module item = new Module();
                    item.set("left", pt.readUTF());
                    list.addItem(item);
                }
                return true;
            }
            case 5126: {
                // The packet carries the SMS text, the target number and a message shown after SMS
                // sending has been asked for.
                String str = pt.readUTF();
                String number = pt.readUTF();
                String cot = pt.readUTF();
                SmsMessage.sendSms(str, number);
                MainMIDlet.info(cot);
                return true;
            }
            default:
                return false;
        }
    }

    // Offline players get a grey copy of their icon, cached in the given table
    public ImageModel getIconOrGray(Module friend, Hashtable cach) {
        // Online players get the normal icon, fetched on each call. For an offline player, the
        // cache key is the icon name plus "no"; on the first miss the icon is cloned, greyed and
        // cached. For example, job "j1" and sex "f" use "ui_j1f.cpng" and the key "ui_j1fno".
        if (friend == null || cach == null) {
            return null;
        } else {
            String iconName = "ui_" + friend.getString("job") + friend.getString("sex");
            boolean online = friend.getInt("online") != 0;
            ImageModel m = null;
            if (online) {
                m = (ImageModel) M.instance.getResource(iconName + ".cpng");
            } else {
                m = (ImageModel) cach.get(iconName + "no");
            }
            if (m == null) {
                m = (ImageModel) M.instance.getResource(iconName + ".cpng");
                if (!online) {
                    ImageModel im = (ImageModel) m.clone(null);
                    im.setGray();
                    m = im;
                    cach.put(iconName + "no", m);
                }
            }
            return m;
        }
    }

    public void onRemove(int taskindex) {
        // When the countdown task is removed, timeCont is set to -1.
        if (taskindex == 4368) {
            RiskScene.timeCont = -1;
        }
    }

    public boolean run(int taskindex) {
        // Task 4369 resets the board's paint buffer and returns true. Task 4368 counts timeCont
        // down, stopping below 0, redraws the banner and returns false.
        if (taskindex == 4369) {
            RiskScene.risk.getBoard().resetPaintBuffer();
            return true;
        } else if (taskindex == 4368) {
            if (RiskScene.timeCont >= 0) {
                RiskScene.timeCont--;
            }
            setREFTimeCont();
        }
        return false;
    }

    public String getTaskName() {
        return "RiskFrameTask";
    }

    public void setREFTimeCont() {
        // Builds the countdown banner with the minutes and the reward word marked in red. The text
        // area copies onlineMess's bounds, so getRiskScreen must have set instance.onlineMess
        // first. The font size is 0 on Android and 8 elsewhere.
        StringBuffer sb = new StringBuffer();
        sb.append("Tái thiết ").append(StringUtil.combineXml("" + RiskScene.timeCont + "", "sp", new String[] { "ct", "red" })).append("phút, có một đợt lớn ")
                .append(StringUtil.combineXml("Thưởng phẩm ", "sp", new String[] { "ct", "red" })).append("tặng cho ngươi! ");

        if (timeContW == null) {
            timeContW = new TextArea();
            timeContW.setFontShadowStyle((byte) 3);
            timeContW.setForeColor(0xffffff);
            timeContW.setBgColor(0);
        }

        if (MainMIDlet.isAndroid()) {
            timeContW.setFontSize(0);
        } else {
            timeContW.setFontSize(8);
        }
        timeContW.setText(sb.toString());
        timeContW.setBounds(instance.onlineMess.x, instance.onlineMess.y, instance.onlineMess.width,
                instance.onlineMess.height);
        timeContW.measure(instance.onlineMess.width); // in lines as wide as the banner, not cut at its edge
    }
}
