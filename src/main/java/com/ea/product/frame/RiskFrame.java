package com.ea.product.frame;

import com.ea.engine.game._2d2.DData;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.ImageModel;
import com.ea.engine.model.M;
import com.ea.engine.model.PropertyModel;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.Window;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.world.Entity;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 冒险场景界面及其消息处理
 */
public class RiskFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants,  ProtocolConstants, WorkerTask {

	public static String[][] showsmeMes;

	public static RiskFrame instance                  = null;

	public static ProtocolHandle logicHandle          = MainMIDlet.logicHandle;

	/**
	 * Created on first call; every later call returns the same object.
	 */
	public static RiskFrame getInstance() {
		if (instance == null) {
			instance = new RiskFrame();
		}
		return instance;
	}

	private static Screen riskScreen;
	public static Entity currentEntity;

	protected Player selectPlayer;


	public static Vector findWayVec;

	public static Widget finwbox1,finwbox2;

	protected Vector nearPlayer;

	/**
	 * 清空点击寻路数据
	 */
	public static void freeWayVec() {
		if (findWayVec != null) {
			findWayVec.removeAllElements();
		}
	}

	/**
	 * 自动循环点击地图
	 */
	public static boolean continueFindWay() {
		if (findWayVec == null || findWayVec.size() == 0) {
			return false;
		}
		Object name = findWayVec.elementAt(0);
		if (name instanceof String) {
			// If the head entry names the current map, it is dropped and the rest is processed.
			// The result is true whatever the recursive call returns.
			if (name.equals(RiskScene.risk.getName())) { // 如果地图名相同
				findWayVec.removeElementAt(0);
				continueFindWay();
				return true;
			}
			// An unknown map name clears the whole route and shows a message instead of skipping
			// the entry.
			DData data = getMapNameData((String) name);
			if (data == null) {
				freeWayVec();
				MainMIDlet.info(UI.getMessage("findw_mes0"));
				return false;
			}
			RiskScene.risk.onPointerMove(data.col, data.row);
		} else {
			// Non-string entries are {col, row} pairs. When the character already stands there,
			// the route ends.
			int[] xy = (int[]) (int[]) name;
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
		// Scans the board row by row and returns the first non-null cell whose target map name
		// matches. mapname must not be null.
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
		// Nothing is done until the character has movement paths.
		if (findWayVec != null) {
			if (Player.player == null
					|| Player.player.getCharacter() == null
					|| Player.player.getCharacter().getMovePaths() == null) {
				return;
			}
			Widget widget = MainMIDlet.getDesktopWidget("fnwy");
			if (widget != null) { // 寻路窗体存在
				if (findWayVec.size() == 0) { // 寻路结束
					freeFind1Way();
					return;
				}
				Object name = findWayVec.elementAt(0);
				// Once the character stops, the window in finwbox1 is replaced by its buffered
				// "fnwy1" widget. This is a Window when touch is supported and a PopupBox
				// otherwise.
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
					finwbox1 = null;
					return;
				}
				// Coordinate entries are dropped here once reached. Map-name entries stay for
				// continueFindWay to handle.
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

	public AnimationModel point;

	/** 人物等级显示条*/
	public Widget roleUpgrade;
	/** 人物文字显示条*/
	public Widget sevenShow;
	/** 飞天包控件*/
	public Widget flybu;
	/** 包子星斗*/
	public Text bzxdWidget;

	/** 得到jar里面Risk.ui对应的Screen frame */
	public Screen getRiskScreen() {
		// Everything below runs only on the first call. Later calls return the cached static
		// screen without refreshing any widget fields.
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
			taskZy = riskScreen.getBufferWidget("tkzy");
			roleUpgrade = riskScreen.getWidget("roleupge");
			sevenShow = riskScreen.getWidget("sevshow");

			bzxdWidget =(Text) riskScreen.getWidget("bzxd");

			if (MainMIDlet.is91Channel()) {
				Widget sj91cent = riskScreen.getWidget("91cent");
				if (sj91cent != null) {
					sj91cent.setVisible(true);
				}
			}
			if (MainMIDlet.isAndroid()) {

				operateArea = riskScreen.getWidget("opte");
				operateBoard = (ImageModel) M.instance.getClientResource("ui_op_00.cpng");
				operateRocker = (ImageModel) M.instance.getClientResource("ui_op_10.cpng");
				// The transparent variants are separate clones, so the original board and rocker
				// images keep their own transparency.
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

				if(flybu!=null){
					// The fly button is shown only at grade 20 or higher. This is checked only
					// when the screen is first built.
					if(Player.player.getShort("grade")>=20){
						flybu.setVisible(true);
					}else{
						flybu.setVisible(false);
					}

				}

			}else if(MainMIDlet.isPlatFormCmcc()){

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
				// The pay key uses the channel up to its first dot. For example, "abc.def" gives
				// "mitems.abc", and a channel with no dot is used whole.
				String payChanel = "mitems."
						+ (MainMIDlet.CHANNEL.indexOf(".") == -1 ? MainMIDlet.CHANNEL : MainMIDlet.CHANNEL
						.substring(0, MainMIDlet.CHANNEL.indexOf(".")));
				String[] payChanelItem = null;
				Object channelItem = pay.get(payChanel);
				// A single string value is wrapped into a one-element array. If the key is absent,
				// the generic "mitems" list is used instead.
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
                        int quickNum = 1;
                        // Shortcut keys are picked by quickNum, which starts at 1, so index 0 is
                        // never used. quickNum ends at the number of pay items plus one, so there
                        // must be at most nine pay items to stay inside the ten usable entries.
                        int[] keyValue = { 0, 1024, 2048, 4096, 8192, 16384, 32768,
                                65536, 131072, 262144, 524288 };
                        for (int i = 0; i < payChanelItem.length; i++) {

                            DataProvider dataProvider = new DataProvider();
                            dataProvider.setValue("type", payChanelItem[i]);
                            // Each pay item key must map to at least two strings: the title at
                            // index 0 and the option at index 1.
                            String[] temp = pay.getStrings(payChanelItem[i]);
                            dataProvider.setValue("opt", temp[1]);

                            if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
                                temp[0]=MainFrame.deleteSpeStr(temp[0], "Nạp thẻ ");
                                dataProvider.setValue("title", temp[0]);
                                list.addItem(dataProvider).setDataProvider(dataProvider);
                            }else{
                                // On these platforms, titles are numbered to match their shortcut
                                // key, for example "1" plus the title.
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
                            // The "czjl" entry takes the next number after the pay items. For
                            // example, 3 pay items make it "4".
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
                            // Pads the list with blank rows so that the pay items, blanks, "czjl"
                            // and "fhsj" add up to 12 entries. For example, 3 pay items get 7
                            // blanks. With ten or more pay items, no blanks are added.
                            for (int i = payChanelItem.length+2; i < 12; i++) {
                                DataProvider dataProvider = new DataProvider();
                                list.addItem(dataProvider).setDataProvider(dataProvider);
                            }
                            list.add(fhsjItem);
                         }
                    }
				}
			}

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


			// The head widgets "rhead" and "phead" must exist in the screen, because their
			// children are read without a null check.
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

			// The click animation is loaded only on these platforms. Elsewhere "point" stays null.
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
		// Handlers are tried in this order and the first to return true consumes the message. Most
		// return false unless their own desktop window is open, so order only matters when two
		// open windows share an identifier: "menu" is handled by the "dljl" window before the
		// "rewa" window.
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
		if (ItemFrame.instance.useFeePropOption(identifier, arguments)) {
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
		return false;
	}
	/**
	 * Holds the last entered amount between the "onac" and "bzbm" messages, and starts at 0.
	 */
	protected int inputNum=0;
	protected DataProvider selectData;
	protected boolean onBangzbaomMessage(Object identifier, Object[] arguments) {
		final Widget widget = MainMIDlet.getDesktopWidget("bjbm");
		if(widget==null){
			return false;
		}
				if ("inpp".equals(identifier)) {
					DataProvider data=widget.getDataProvider();
					// The window must carry a data provider with a "bpzj" value.
					MainMIDlet.initInput("", 100000, data.getIntValue("bpzj"),
                            widget.getWidget("bmfi"), null);
					return true;
					} else if (MainMIDlet.inputVirtualKeybordListener(
                            identifier, arguments)) {
						return true;
					}else if ("onac".equals(identifier)) {
						inputNum=MainMIDlet.getInputNum();
						ActionWidget inputW = MainMIDlet.getInputWidget();
						if (inputW != null) {
							return true;
						}
						return true;
					}else if("bzbm".equals(identifier)){

						// Without touch, the amount is read from the text field. Empty or
						// non-numeric text throws NumberFormatException. With touch, the amount
						// captured at "onac" is sent.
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
	protected boolean ondeljlMessage(Object identifier, Object[] arguments) {
		Widget widget = MainMIDlet.getDesktopWidget("dljl");
		if(widget==null){
			return false;
		}
		if("menu".equals(identifier)){
			// A null row consumes the message without any change.
			DataProvider data = (DataProvider)arguments[0];
			if (data == null) {
				return true;
			}

            com.ea.engine.ui.widget.TextArea widgetDesc = (com.ea.engine.ui.widget.TextArea) widget.getWidget("desc");
			if (widgetDesc != null) {
				// showsmeMes must be filled and have a row for "index" with at least three
				// columns. Column 2 holds the description.
				widgetDesc.setText(showsmeMes[data.getIntValue("index")][2]);
			}
			return true;
		}else if("sech".equals(identifier)){
			// The argument must be a numeric string, or parseInt throws.
			int value =Integer.parseInt((String)arguments[0]);
			ItemFrame.instance.seachItemInfo(value);
			return true;
		}
		return false;
	}

	protected boolean onHYDMessage(Object identifier, Object[] arguments) {

		Widget widget = MainMIDlet.getDesktopWidget("hydf");
		if (widget == null) {
			return false;
		}

		if("chag".equals(identifier)){
			// Expects "inar" to be a ScrollPane whose container child is an InlineWidget. "chag"
			// moves to its next tab.
			InlineWidget iner = (InlineWidget)   ((ScrollPane) widget.getWidget("inar")).getContainer().getChild();
			iner.selectNextTab();

			return true;
		}
		else if ("hydmenu".equals(identifier)) {
			DataProvider oneData = (DataProvider) arguments[0];
			if (oneData == null) {
				return true;
			}
			// These platforms show the text in the "desc1" area. Others show an alert with a
			// single close button.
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

			// Kept so the later "cklb" and "lqlb" commands act on this row. Those commands do
			// nothing while it is null.
			selectData = (DataProvider) arguments[0];
			if (selectData == null) {
				return true;
			}
			int state = selectData.getIntValue("state");
			String[] shows = { "lqitem" };
			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()||MainMIDlet.isAndroid()){
				// "lqitem" is enabled or shown only when state is 1, and disabled or hidden
				// otherwise.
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
			logicHandle.createProtocol((byte) 16,
                    (byte) 49).writeInt(
					selectData.getIntValue("id")).send();
			return true;
		}

		return false;
	}
	/**
	 * Remembers the chosen reward id between "menu" and "sendrewa".
	 */
	protected int rewaID=0;
	public DataProvider czDataProvider;
	protected boolean onREWAMessage(Object identifier, Object[] arguments) {
		Widget widget = MainMIDlet.getDesktopWidget("rewa");
		if(widget==null){
			return false;
		}
		if("sendrewa".equals(identifier)){
			String name = ((TextField)arguments[0]).getText();
			logicHandle.createProtocol((byte) 16,
                    (byte) 47).writeInt(rewaID).writeUTF(name).send();
			return true;
		}else if("menu".equals(identifier)){
			DataProvider data=(DataProvider)arguments[0];
			// The id is stored as a string and must parse as an int.
			rewaID=Integer.parseInt(data.getStringValue("id"));
			String tag= data.getStringValue("tag");
			// For the "code" tag, up to 30 characters are asked for, and the field itself is
			// passed to "sendrewa". Other tags send at once with an empty string.
			if("code".equals(tag)){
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

}
