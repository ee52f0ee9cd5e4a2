package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.Window;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Module;
import com.ea.product.module.Task;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;
import com.ea.util.text.StringUtil;
import java.util.Vector;

public class RiskFrame implements MessageCallback, ProtocolListener,
		FrameConstants, Constants,ProtocolConstants, WorkerTask {

	public Widget taskZy;  //任务指引
	public Widget mapName;  //地图名字
	public static String[][] showsmeMes;
	public static int indexDLJL;
	/** 任务指引 */
	public void updateTaskZyWindow() {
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
						int optflag = task.getInt("optflag");
						if (optflag != 0) {
							int taskId = task.getId();
							Task tempTask = (Task) Player.player.receiveTaskHash.get(new Integer(taskId));
							// An optflag of 0 skips this lookup, so such tasks keep the "zywfn"
							// icon, never get their text rebuilt, and are added disabled.
							if(tempTask != null && "fin".equals(tempTask.getState()))
							   taskAddFlag = true ;
							// Text is rebuilt only for received tasks whose state is "fin" or
							// "nfin"; taskAddFlag above is set for "fin" alone.
							if(tempTask != null && ("fin".equals(tempTask.getState())  || "nfin".equals(tempTask.getState())))
							   taskflag = true ;
						}
						listItem = (ActionWidget) UI.getControl(taskAddFlag? "zyyfn" : "zywfn");
						if(taskflag){
							String cont = task.getString("text");
							String cont1 = task.getString("text1");
							// text1 keeps the task's original text, because line 128 overwrites
							// "text" with generated markup; without this copy every refresh would
							// wrap the previous markup again.
							if("".equals(cont1)){
								cont1 = cont;
								task.set("text1", cont1);
							}
							int mapid  = task.getInt("mapid");
							int x = task.getInt("x");
							int y = task.getInt("y");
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
									for (LinkedListItem currentItem = listTemp.getFirst(); 
												currentItem != null; 
												currentItem = currentItem.getNext()) {
												Module module = (Module) currentItem;
												LinkedListItem ljitem;
												// Finds the path entry whose name equals the
												// target's name; when none matches, ljitem ends as
												// null and the target is shown as plain text.
												for(ljitem = targetLujList.getFirst(); ljitem != null; ljitem = ljitem.getNext()){
													Module moduleTemp = (Module) ljitem;
													if(module.getName().equals(moduleTemp.getName()))
														break;
												}
												// Progress label, e.g. name "Wolf", fnum "3" and num
												// "10" give "Wolf3/10".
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
						listItems = (ListItem) list.addItem(task, listItem);
						listItems.setOnAction("taskfindways(this.datapd)");
						listItems.setEnabled(optflag != 0);
						// The first enabled item becomes the operation-guide target, and it is
						// shown only while the window is visible.
						if (optflag != 0 && guideWidget == null) {
							guideWidget = listItems;
						}
				}
			}

		//不是安卓
			}else {
				// Outside Android only the icon and the enabled state are set; task text is left
				// as it is.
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
			if (guideWidget != null && taskZy.isVisible()) {
				GuideFrame.instance.showOperateGuide(null, guideWidget, taskZy);
			}
		}
	}

	public void showTaskZyWindow() {
		if (riskScreen != null && taskZy != null) {

			// Shows the window only if "tkzy" is not already on the desktop, then refreshes its
			// contents either way.
			if (MainMIDlet.getDesktopWidget("tkzy") == null) {
				MainMIDlet.showAuto((Window) taskZy);
			}
			updateTaskZyWindow();
		}
	}
	


	public static ProtocolHandle logicHandle;
	static {
		logicHandle = MainMIDlet.logicHandle;
	}

	private static Screen riskScreen;
	protected Player selectPlayer;
	protected Vector nearPlayer;   //附近玩家列表


	/**
	 * Dispatches by identifier; returning true means the message was handled, false lets other
	 * handlers try.
	 */
	protected boolean onInteractMessage(Object identifier, Object[] arguments) {
		// 更新任务指引
		if ("showtaskzy".equals(identifier)) {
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
                    // In a faction battle only players whose "fana" differs from the own player's
                    // are listed.
                    if (RiskScene.risk.isFactionBattle()) {
                        if (!near.getString("fana").equals(
                                Player.player.getString("fana"))) {
                            // The left label shows the stall name when there is one, otherwise the
                            // player name.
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
			// Kept for the follow-up menu actions; most of them clear it after use, while "guanz",
			// "looktanwei" and "riskps" leave it set.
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
	                // When the own player is at a stall, optionMenu moves to the second argument
	                // and the first is null.
	                MainFrame.instance.setWidgetVisible(activeMenu, flag ? null : optionMenu, flag ? optionMenu : shommenu);
	            }
			    
			}
			
			MainMIDlet.showPopupBox(activeMenu);
			return true;
		}
		
		//查看摊位
		if("looktanwei".equals(identifier)) {
			// "lookid" is recorded before the request for that player's stall is sent.
			Player.player.set("lookid",selectPlayer.getId());
			logicHandle.createProtocol((byte) 16, (byte) 39).writeInt(
					selectPlayer.getId()).send();
			return true;
		}

		// 邀请入队
		if ("ivteam".equals(identifier)) {
			// A click with no selected player is consumed without sending anything.
			if (selectPlayer == null) {
				return true;
			}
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
			viewBattle(selectPlayer.getId());
			return true;
		}
		
		/** 小地图 */
		if ("minico".equals(identifier)) {
			Widget riskSc = MainMIDlet.getDesktopWidget("risk");
			// Toggles the small map: a visible "bmap" is removed and freed, otherwise it is
			// created.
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
			Module module = (Module) arguments[0];
			if (module != null) {
				// The big map is closed before pathfinding starts.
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
			// The third argument carries the direction: 1 up, 2 down, 8 right, 4 left.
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
			// Uses event type 11 where the direction handlers use 10.
			RiskScene.risk.onKeyEvent(1, (byte)11, 1);
			return true;
		}
		
		if("showsme".equals(identifier)){
			Widget widget = MainMIDlet.showAuto("dljl", new DataProvider());
			TextArea ta = (TextArea) widget.getWidget("desc1");
			if(ta != null){
				// indexDLJL is zero-based, so an index of 2 is shown as day 3.
				ta.setText(new StringBuffer().append("Đăng nhập thành công! Hiên là ngày thứ ")
											  .append(RiskFrame.indexDLJL+1).toString());
			}
			List list = (List) widget.getWidget("dlist");
			list.removeAllItems();
			Widget widgetSelect = null;
			// Each showsmeMes row gives the left text in column 0 and the right text in column 1.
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
			// Only the row at indexDLJL is focused and has its action fired; an index outside the
			// rows selects nothing.
			if (widgetSelect != null) {
				widgetSelect.requestFocus();
				widgetSelect.processActionEvent();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true only for "oprt", which opens the shared operation menu.
	 */
	protected boolean onOperateMessage(Object identifier, Object[] arguments) {
		
		// 公用操作按钮
		if ("oprt".equals(identifier)) {
			
			PopupBox activeMenu = getRiskScreen().getBufferPopupBox("opmn");
			MainMIDlet.showPopupBox(activeMenu);
			return true;
		}
		return false;
	}

}
