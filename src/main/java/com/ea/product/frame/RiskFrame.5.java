package com.ea.product.frame;

import com.ea.engine.core.EaMIDlet;
import com.ea.engine.model.M;
import com.ea.engine.model.PropertyModel;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Module;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Handles team and system-menu messages, map version records, protocol replies and entering the
 * map scene. Every handler returns true when it takes the message or protocol and false to let the
 * caller try others.
 */
public class RiskFrame implements FrameConstants, Constants, MessageCallback, ProtocolListener, ProtocolConstants, WorkerTask {

	public static RiskFrame instance;

	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	protected Player selectPlayer;

	protected Module teamzfMod;

	private PropertyModel mapVersions;
	
	//跟隨之狀態
	public static Widget finwbox1, finwbox2;

	public boolean taskzyset = false;

	/**
	 * Returns false without handling anything when the "team" desktop widget is absent. A known
	 * message id returns true even when a guard stops it early.
	 */
	protected boolean onTeamMessage(Object messageId, Object[] arg) {
		Widget tmWidget = MainMIDlet.getDesktopWidget("team");
		if (tmWidget == null)
			return false;
		DataProvider tmd = tmWidget.getDataProvider();
		if ("chgtm".equals(messageId)) {
			ScrollPane scr = (ScrollPane) UI.getCurrentScreen().getWidget("inar");
			InlineWidget info = (InlineWidget) scr.getContainer().getChild();

			info.selectNextTab();
			return true;
		} else if ("fdtm".equals(messageId)) {
			logicHandle.createProtocol((byte) 16, (byte) 15).send();
			return true;
		} else if ("chsezf".equals(messageId)) {
			// With no formations, no popup opens.
			if (Player.player.getZhenf().size() == 0) {
				return true;
			}
			PopupBox zfwx = MainMIDlet.loadPopupBox("zfxz", new DataProvider());
			List list = (List) zfwx.getWidget("mlst");
			list.removeAllItems();
			Module item = new Module();
			// The first entry, with an empty tag, stands for no formation. An empty tag always
			// gets an empty description.
			item.set("txt", "Không");
			item.set("tag", "");
			list.addItem(item);
			for (int i = 0; i < Player.player.getZhenf().size(); i++) {
				String zf = (String) Player.player.getZhenf().elementAt(i);
				item = new Module();
				item.set("txt", Config.getZfName(zf));
				item.set("tag", zf);
				Widget wid = list.addItem(item);
				// Only formation entries are checked against the stored "zftag", so the empty
				// entry is never preselected.
				if (zf.equals(tmd.getValue("zftag"))) {
					((ActionWidget) wid).setSelected(true);
				}
			}
			MainMIDlet.showPopupBox(zfwx);
			return true;
		} else if ("chose".equals(messageId)) {
			this.teamzfMod = (Module) arg[0];
			String tag = teamzfMod.getString("tag");
			DataProvider kxinfo = MainMIDlet.getDesktopWidget("zfxz").getDataProvider();
			kxinfo.setValue("desc", tag.equals("") ? "" : UI.getMessage(tag + "_mes"));
			return true;
		} else if ("setzf".equals(messageId)) {
			// "setzf" needs an earlier "chose" to have stored a module; otherwise nothing is sent.
			if (this.teamzfMod == null) {
				return true;
			}
			String tag = teamzfMod.getString("tag");
			logicHandle.createProtocol((byte) 16, (byte) 40).writeUTF(tag).send();
			// A null name is stored as "" so the field never holds null.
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
			selectPlayer = (Player) arg[0];
			if (selectPlayer.getInt("memb") == 1)
				return true;
			// On these devices the team widget's own items are shown, hidden, enabled or disabled
			// in place. Other devices get the "mytmmn" popup with items shown or hidden.
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				String[] showmenu=null;
				String[] hidmenu=null;
				String[] enabe=null;
				String[] disEnabe=null;

				// Menus depend on whether the selected member is the local player, then on away
				// state, then on leadership; away is checked before leader.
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
			logicHandle.createProtocol((byte) 16, (byte) 16).writeInt(selectPlayer.getId()).send();
			return true;
		} else if ("kicktm".equals(messageId)) {
			if (selectPlayer == null) {
				return true;
			}
			// Kick and leave use the same command; leaving sends the local player's id as the
			// target.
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
			// Exit is refused while the player is in animation state 6.
			if (Player.player.isAnimState(6)){
				MainMIDlet.info(UI.getMessage("role_exit"));
				return true;
			}
			logicHandle.createProtocol((byte) 2, (byte) 14).send();
 			return true;
		}
		return false;
	}

	/**
	 * Loads lazily. If no stored resource exists, a blank model is made so saveMapVersion always
	 * has one to write. An unknown map reads as 0.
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
		// This call also initialises mapVersions before it is written below.
		int oldVersion = getMapVersion(mapName);
		// RMS is written only when the version changes; saving 0 for an unknown map writes
		// nothing.
		if (oldVersion != version) {
			this.mapVersions.set(mapName, version);
			M.instance.saveResourceToRms("mapv.bprp", this.mapVersions.serialize());
		}
	}

	/**
	 * The first handler that returns true ends dispatch, so the order of these calls decides which
	 * handler gets a shared protocol.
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


	/**
	 * If a Form is on screen, its first item is cast to TextField. That text is handed to the chat
	 * frame and the canvas is restored before the scene is built.
	 */
	private void enterMap() {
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

		// The own player is added and bound to the board before addSelfPlayers, so the board has
		// its main player first.
		risk.addPlayer(Player.player); // 先加入自己

		// 先设置主玩家
		risk.getBoard().setPlayer(Player.player.getCharacter());
		risk.addSelfPlayers();

		Screen screen = getRiskScreen();

		MainMIDlet.setCurrentScreen(screen);

		Widget rik = screen.getWidget("rik");
		ActionWidget aw = (ActionWidget) rik;
		aw.setInteractionListener(1, risk);

		// Layout must be revalidated before reading the "rik" size; otherwise the board can get a
		// stale width and height.
		UI.getCanvas().forceRevalidate();//先重新布置canvas

		RiskScene.RISK_SEEN_WIDTH = rik.getWidth();
		RiskScene.RISK_SEEN_HEIGHT = rik.getHeight();

		risk.getBoard().setScreenSize(RiskScene.RISK_SEEN_WIDTH, RiskScene.RISK_SEEN_HEIGHT);
		risk.getBoard().setCarmackBufferEnable(true);

		risk.getBoard().processPlayer();
		M.instance.freeExpiredCache();
		RiskScene.loadRisk=null;
		M.foregroundloading=false;
		
		//判断跟随情况
		boolean ishavePacth = RiskFrame.continueFindWay();
		// The follow box is swapped for the "fnwy" box only when path following continues and the
		// old box is showing. Touch devices get a window and others a popup.
		if(ishavePacth && finwbox2 !=null && finwbox2.isVisible()){
			finwbox2.remove();
			if(MainMIDlet.isTouchSupport())
			   finwbox1 =MainMIDlet.showWindow("fnwy",null);
			else 
				finwbox1 =MainMIDlet.showPopupBox("fnwy",null);
		}

		if (instance.petHeadAniW != null)
			instance.petHeadAniW.setAnimationModel(Player.player.getAttPet() == null ? null : Player.player.getAttPet()
					.getGhostHead());
		RiskScene.risk.resetTopMap();

		// taskzyset limits the task window to the first map entry of this instance on Android.
		if(MainMIDlet.isAndroid() && !taskzyset){
			taskzyset = true;
			this.showTaskZyWindow();
		}
	}

}
