/*
 * Drives the player's task screens and handles the server's task messages. UI actions reach
 * onMessage, which tries screen navigation, a direct "findn" path request, list-screen actions and
 * then info-screen actions; the first handler that returns true ends the chain. Server replies
 * reach procSucc, keyed by the combined command, and update Player.player's tasks and guide tasks,
 * the "tklt" list widgets and the RiskFrame guide window. The chosen task is kept in
 * curSelectTask: the list clicks set it, and the share, "retk" and path-finding actions read it.
 */
package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Module;
import com.ea.product.module.Task;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

public class TaskFrame implements MessageCallback, ProtocolListener, ProtocolConstants, FrameConstants, Constants{
	/**
	 * Created on first use by getInstance; procSucc's 2047 branch sends "findn" back through
	 * onMessage via this field.
	 */
	public static TaskFrame instance;
	/**
	 * Read from MainMIDlet.logicHandle once, at class initialization, so a later change to that
	 * field is not seen here.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	
	/**
	 * Cleared by each initTask, and by any 2047 reply that removes a task while "tklt" is on the
	 * desktop, even a task other than this one.
	 */
	protected Task curSelectTask;
	/**
	 * Set by initTask so that only the first "kjtab" after opening the list sends sendKjTask.
	 */
	protected boolean fistGoFrame = false;
	
	public static TaskFrame getInstance() {
		if (instance == null) {
			instance = new TaskFrame();
		}
		return instance;
	}
	
	public boolean onMessage(Object identifier, Object[] arguments){
		if (goScreenMessage(identifier, arguments))
			return true;		
		// Arguments arrive as text, so {"3","10","20"} becomes map 3 at point (10,20); text that
		// is not a number throws NumberFormatException out of onMessage.
		if ("findn".equals(identifier)){
			int mapid = Integer.parseInt((String) arguments[0]);
			int x     = Integer.parseInt((String) arguments[1]);
			int y     = Integer.parseInt((String) arguments[2]);
			RiskFrame.sendFindWay(mapid, new Integer(x), new Integer(y));	
			return true;
		}
		if (onTaskListMessage(identifier, arguments))
			return true;
		if (onTaskInfoMessage(identifier, arguments))
			return true;
		return false;
	}
	
	/**
	 * Sends command main 8, sub 5 with a single int 0; procSucc's 2053 case fills "kjlt" only
	 * while "kjbu" is selected.
	 */
	public void sendKjTask(){
		logicHandle.createProtocol((byte)8, (byte)5)
					.writeInt(0)
					.send();
	}

	
	/**
	 * Rebuilds "yjlt" from Player.player.receiveTaskHash each time, storing the display text on
	 * each Task as "left" (name) and "right" (state text from Config.taskState).
	 */
	public void initTask(){
		curSelectTask = null;
		fistGoFrame = true;

		Widget taskScreen = MainMIDlet.showAuto("tklt", new DataProvider());
		List tasklist = (List) taskScreen.getWidget("yjlt");
		tasklist.removeAllItems();
		int taskNum = Player.player.receiveTaskHash.size();
		for(int i = 0; i < taskNum; i ++){
			Task task = (Task) Player.player.receiveTaskHash.elementAt(i);
			task.setValue("left", task.getName());
			task.setValue("right", Config.taskState(task.getString("state")));
			tasklist.addItem(task);
		}
		
		// On Android the first entry is focused and its action is fired, so its details show
		// without a tap; an empty list skips this.
		if (MainMIDlet.isAndroid()){
			ActionWidget actionItem = (ActionWidget)tasklist.getFirstItemWidget();
			if (actionItem != null) {
				actionItem.requestFocus();
				actionItem.processActionEvent();
			}
		}
	}
	
	/**
	 * Handled cases return true; the two breaks in 2053 fall through to the last line, where a
	 * main command of 8 still counts as consumed.
	 */
	public boolean procSucc(Protocol pt) {
		int taskId;
		Task task;
		switch(pt.combineCommand()){
			case 2043:
				{
					// Fields must be read in this order to match the message; x and y are unsigned
					// bytes, so 0 to 255.
					String content = pt.readUTF();
					String name = pt.readUTF();
					int mapId = pt.readInt();
					int x = pt.readUByte();
					int y = pt.readUByte();
					taskId = pt.readInt();
					String taskType = pt.readUTF();
					byte optionFlag = pt.readByte();

					// On these devices the message becomes a guide task, not a popup, and the
					// guide window is redrawn only when addSpecialGuideTask returns true.
					if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
					{
						Task taskTemp = new Task();
						taskTemp.set("id", taskId);
						taskTemp.set("text", content);
						taskTemp.set("mapid", mapId);
						taskTemp.set("x", x);
						taskTemp.set("y", y);
						taskTemp.set("zzty", taskType);
						taskTemp.set("optflag", optionFlag);
						
						boolean result = Player.player.addSpecialGuideTask(taskTemp);
						if(result)
							RiskFrame.instance.updateTaskZyWindow();								
						return true;	
					}

					// A flag of 0 shows nothing. If an "ntif" popup is already on the desktop the
					// new one is dropped, so only one shows at a time.
					if(optionFlag != 0){
						Widget taskfin = MainMIDlet.getDesktopWidget("ntif");
						
						if(taskfin != null)
							return true;
						
						DataProvider data = new DataProvider();
						
						data.setValue("mess", content);
						
						Widget widget = MainMIDlet.loadPopupBox("ntif", data);
						
						ActionWidget acwidget = (ActionWidget)widget.getWidget("bunam");
						
						acwidget.setText(name);
						
						// For map 3 at (10,20) the button action becomes "findn(3,10,20)", which
						// onMessage turns into RiskFrame.sendFindWay.
						acwidget.setOnAction("findn(" + mapId + "," + x + "," + y + ")");
						
						MainMIDlet.showAuto(widget);
					}
					return true;
				}
					
				case 2045:
					task = new Task();
					// The task body is parsed straight from the protocol stream, so nothing may be
					// read from pt before init.
					task.init(pt.getInputStream(), "task");					
					Player.player.addTask(task);
					if(MainMIDlet.isAndroid() || MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
					{
						Task tempTask = task.getQuicklyTask();
						boolean result = Player.player.addSpecialGuideTask(tempTask);
						if(result)
							RiskFrame.instance.updateTaskZyWindow();						
					}
					
					return true;
					
				// A progress update changes only a task the player holds. The guide entry is
				// refreshed only when searchGuideTask already finds one, so progress never adds a
				// new guide entry.
				case 2046:
					taskId = pt.readInt();
					task = Player.player.getTask(taskId);
					
					if (task != null) {	
						String targetType = pt.readUTF();
						int targetId = pt.readInt();
						int targetNum = pt.readInt();						
						task.setTaskTargetNum(targetType, targetId, targetNum);						
						if(MainMIDlet.isAndroid() || MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
						{
							Task tempTask = task.getQuicklyTask();
							Task zhiyTask = Player.player.searchGuideTask(taskId);
							if (zhiyTask != null) {
								Player.player.addSpecialGuideTask(tempTask);
								RiskFrame.instance.updateTaskZyWindow();
							}
						}
					}
					
					return true;

					
				case 2047:
					taskId = pt.readInt();
					task = Player.player.getTask(taskId);
					String taskState = pt.readUTF();
					if (task != null) {
						// "over" and "none" remove the task from the player and from the open
						// list; any other state is just stored on the task.
						if ("over".equals(taskState) || "none".equals(taskState)) {
							Player.player.removeTask(task);
							
							Widget curWidget = MainMIDlet.getDesktopWidget("tklt");
							if (curWidget != null) {
								List tasklist = (List) curWidget.getWidget("yjlt");
								tasklist.removeItem(task);
								curSelectTask = null;
								if (MainMIDlet.isAndroid())
								((TextArea)curWidget.getWidget("yjdesc")).setText("");
							}
						}else {
							task.set("state", taskState);
						}
						
						if(MainMIDlet.isAndroid() || MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
						{
							// Guide entries change only while the guide window exists and already
							// holds this task: a removed task drops its entry, and any other state
							// replaces it with a fresh quick task whose text is the quick task
							// name.
							if(RiskFrame.instance.taskZy != null){								
								Task taskTemp = Player.player.searchGuideTask(taskId);
								if (taskTemp != null) {
									if ("over".equals(taskState) || "none".equals(taskState)) {
										Player.player.removeGuideTask(taskTemp);
									} 
									else {
										taskTemp = task.getQuicklyTask();
										if(taskTemp != null)
										{
											Player.player.addSpecialGuideTask(taskTemp);
											taskTemp.set("text", task.getQuicklyTaskName());
										}
									}
									RiskFrame.instance.updateTaskZyWindow();
								}
							}
						}
						// On Android, a finished task starts path finding back to its NPC
						if (MainMIDlet.isAndroid()){						
							// Also requires RiskScene.selfCache to hold fewer than two entries and
							// no guide process to be running; the NPC map and point come from the
							// first module of getTaskFinTaskLuj.
							if("fin".equals(taskState) && RiskScene.selfCache.size() < 2){			
								LinkedList taskJrwpath = task.getTaskFinTaskLuj();
								if (taskJrwpath != null)
								  if (taskJrwpath.getFirst() != null && !GuideFrame.getInstance().guideProcess){
									Module module = (Module)taskJrwpath.getFirst();
									int mapid = module.getInt("mapid");
									int x     = module.getInt("npcx");
									int y     = module.getInt("npcy");
									String[] args = {""+mapid, ""+x, ""+y};
									instance.onMessage("findn", args);
								  }
							}
						}						
						
						// Elsewhere, ask the player whether to find the way back
						if(!MainMIDlet.isAndroid() && "fin".equals(taskState)){
							// The alert's second button runs "close", so declining leaves the task
							// as it is.
							LinkedList taskJrwpath = task.getTaskFinTaskLuj();
							if (taskJrwpath != null)
							  if (taskJrwpath.getFirst() != null && !GuideFrame.getInstance().guideProcess){
								Module module = (Module)taskJrwpath.getFirst();
								int mapid = module.getInt("mapid");
								int x     = module.getInt("npcx");
								int y     = module.getInt("npcy");
								StringBuffer sb = new StringBuffer();
								sb.append(task.getName()).append("Nhiệm vụ đã hoàn thành, có tìm đường về trả nhiệm vụ không?");
								PopupBox box = MainMIDlet.getAlert(sb.toString(), 
										new String[] { "Tìm đường", "Quay lại" },
										new String[] { "findn("+mapid+","+x+","+y+")" , "close"});
								RiskFrame.instance.getRiskScreen().addPopup(box);
							  }
						}
					}
				
					return true;
					
				// 2049, 2050, 2051 and 2058 are consumed without reading their bodies.
				case 2049:
					return true;
					
				case 2050:
					return true;
					
				case 2051:
					return true;
					
				case 2052:
					Player.player.setBattleContnue();
					return true;
					
				// If the list screen is closed or "kjbu" is not selected, the body is left unread
				// and the final return decides the result.
				case 2053:				
					Widget taskScreen = MainMIDlet.getDesktopWidget("tklt"); 
					if (taskScreen == null) 
						break;				
					ListItem rb = (ListItem)taskScreen.getWidget("kjbu");
					if (!rb.isSelected())
						break;
					List taskkjlist = (List) taskScreen.getWidget("kjlt");
					taskkjlist.removeAllItems();
					// The count is a signed byte, so at most 127 tasks are read; a negative count
					// leaves the list empty.
					int size = pt.readByte();
					for (int i = 0; i < size; i ++){
						Task task1 = new Task();
						task1.init(pt.getInputStream(), "task");
						
						task1.setValue("left", task1.getName());
						// Unlike "yjlt", the right column here shows the task grade, not its
						// state.
						task1.setValue("right", task1.getGrade());
						
						taskkjlist.addItem(task1);
					}
					
					if (MainMIDlet.isAndroid()){
						ActionWidget actionItem = (ActionWidget)taskkjlist.getFirstItemWidget();
						if (actionItem != null) {
							actionItem.requestFocus();
							actionItem.processActionEvent();
						}
					}
					
					return true;
					
				case 2058:
					return true;
			}
		
			return pt.cmdMain == 8;
		}	
	
	/**
	 * Errors are never consumed, so the caller's other listeners or default handling still see
	 * them.
	 */
	public boolean procError(Protocol pt) {
		return false;
	}

	/**
	 * "tkif" shows the info screen bound to curSelectTask, which is null if nothing was chosen
	 * since the last initTask.
	 */
	protected boolean goScreenMessage(Object identifier, Object[] arguments) {
		if (!"go".equals(identifier))
			return false;
		String screenId = (String) arguments[0];

		if ("tklt".equals(screenId)) {
			initTask();
			
			return true;	
			
		} else if ("tkif".equals(screenId)) {
			
			MainMIDlet.showAuto(screenId, curSelectTask);
			
			return true;
			
		} 
		 
		
		return false;
	}

	protected boolean onTaskListMessage(Object identifier, Object[] arguments) {
		// Every list action needs "tklt" on the desktop; otherwise false lets onTaskInfoMessage
		// try the message.
		Widget widget = MainMIDlet.getDesktopWidget("tklt");
		if (widget == null) 
			return false;
		if ("chag".equals(identifier)){
        	// Moves the tab view inside the "inar" scroll pane to its next tab.
        	InlineWidget info = (InlineWidget)((ScrollPane) widget.getWidget("inar")).getContainer().getChild();
			info.selectNextTab();
			return true;
		} 
		if ("yjtk".equals(identifier)) {
			curSelectTask = (Task) arguments[0];
			
			MainMIDlet.showPopupBox(((Screen) widget).getBufferPopupBox("ppyj"));
			
			return true;
			
		} else if ("kjtk".equals(identifier)) {
			curSelectTask = (Task) arguments[0];
		
			MainMIDlet.showPopupBox(((Screen) widget).getBufferPopupBox("ppkj"));
			
			return true;
			
		} else if ("sharetk".equals(identifier)) {
			// With no selection, or a null task, nothing is sent but the message still counts as
			// handled.
			if (curSelectTask == null || curSelectTask.isNull()){}
			else{
				logicHandle.createProtocol((byte)8, (byte)2)
							.writeInt(curSelectTask.getId())
							.send();
			}

			return true;
			
		} else if ("retk".equals(identifier)) {
			
			if (curSelectTask == null || curSelectTask.isNull()){}
			else{
				logicHandle.createProtocol((byte)8, (byte)3)
							.writeInt(curSelectTask.getId())
							.send();
			}
			return true;
		} else if ("menu".equals(identifier)) {
			// Chooses the popup from the name of the visible tab; any other tab name shows
			// nothing.
			InlineWidget info = (InlineWidget)((ScrollPane) widget.getWidget("inar")).getContainer().getVisibleChildWidget();
			if ("yjtk".equals(info.name)) {
				PopupBox popupBox = ((Screen) widget).getBufferPopupBox("ppyj");
				MainMIDlet.showPopupBox(popupBox);
			} else if ("kjtk".equals(info.name)) {
				PopupBox popupBox = ((Screen) widget).getBufferPopupBox("ppkj");
				MainMIDlet.showPopupBox(popupBox);
			}
			return true;
			
		} else if ("findpth".equals(identifier)) {
			if (curSelectTask == null || curSelectTask.isNull()){}
			else{
				// On Android the list widget is removed; elsewhere the RiskFrame screen is made
				// current before the path request goes out.
				if (MainMIDlet.isAndroid()){
					widget = MainMIDlet.getDesktopWidget("tklt");
					if (widget != null){
						widget.remove();	
					}
				} else {
					MainMIDlet.setCurrentScreen(RiskFrame.instance.getRiskScreen());
				}

				LinkedList linkedList = curSelectTask.getTaskJieTaskLuj();
				// Only the first step of the path list is used, and its map id with the NPC point
				// gives the destination.
				LinkedListItem currentItem = linkedList.getFirst();
				if(currentItem != null){
					Module module = (Module)currentItem;
					int mapid = module.getInt("mapid");
					int x     = module.getInt("npcx");
					int y     = module.getInt("npcy");
					RiskFrame.sendFindWay(mapid, new Integer(x), new Integer(y));	
				}
			}
			return true;
		} else if ("kjtab".equals(identifier)) {
			if (fistGoFrame){
				sendKjTask();
				fistGoFrame = false;
			}
			return true;		
		} 
		return false;
	}
	
	/**
	 * Falls back to "tklt" so "findw" and "fbfly" also work from the list screen when "tkif" is
	 * not open.
	 */
	private boolean onTaskInfoMessage(Object identifier, Object[] arguments) {		
		Widget widget = MainMIDlet.getDesktopWidget("tkif");
		if (widget == null) {
			widget = MainMIDlet.getDesktopWidget("tklt");
		}
		if (widget == null) 
			return false;
		// Works like "findn" but leaves the task screens first, in the same way as "findpth".
		if ("findw".equals(identifier)){
			if (MainMIDlet.isAndroid()){
				widget = MainMIDlet.getDesktopWidget("tklt");
				if (widget != null){
					widget.remove();	
				}
			} else {
				MainMIDlet.setCurrentScreen(RiskFrame.instance.getRiskScreen());
			}
			int mapid = Integer.parseInt((String) arguments[0]);
			int x     = Integer.parseInt((String) arguments[1]);
			int y     = Integer.parseInt((String) arguments[2]);
			
			RiskFrame.sendFindWay(mapid, new Integer(x), new Integer(y));	
			return true;

		} 
		 // Sends the map id parsed from the first argument as command main 8, sub 10.
		 if("fbfly".equals(identifier)){
			int mapid = Integer.parseInt((String) arguments[0]);
			logicHandle.createProtocol((byte)8, (byte)10)
						.writeInt(mapid)
						.send();			
			return true;
		}
		return false;
	}
}
