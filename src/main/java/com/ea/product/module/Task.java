/*
 * Builds task text and navigation hints from the child groups of a task module, and loads the
 * task's script on demand over the network. getScript sends a request when no script is held, and
 * procSucc later receives the reply, installs it through setScript and runs it. The text builders
 * walk several child lists, pair targets with path entries by name, and emit links whose href
 * holds a findw or fbfly call with map and coordinate values. getQuicklyTask reuses these lists to
 * pick a single destination and returns it in a new Task that serves only as a holder.
 */
package com.ea.product.module;

import com.ea.engine.script.Script;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.frame.FrameConstants;
import com.ea.product.frame.ProtocolConstants;
import com.ea.product.frame.RiskFrame;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;
import com.ea.util.text.StringUtil;

public class Task extends Module implements ProtocolConstants, FrameConstants, Constants, ProtocolListener {

	/**
	 * Set once when the class is initialised, so a later change to MainMIDlet.logicHandle does not
	 * reach this field.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	/**
	 * Stays null until procSucc handles the script reply, so it is null right after the first
	 * request is sent.
	 */
	public Script script;

	public String getState() {
		return getString("state");
	}

	/**
	 * Returns null whenever no script is held yet, and each such call sends another request
	 * carrying the id and current state.
	 */
	public Script getScript() {
		if (script == null) {
			logicHandle.createProtocol((byte) 8, (byte) 8)
					.writeInt(getId()).writeUTF(getState()).setListener(this)
					.send();
		}
		return script;
	}

	/**
	 * A null scriptContent clears the script only when one already exists. Any other input builds
	 * a new Script whose action handler is RiskFrame.currentEntity as it stands at this moment.
	 */
	public void setScript(String scriptContent) {
		if (script != null && scriptContent == null) {
			script.setActionHandler(null);
			script = null;
		} else {
			script = new Script(getName(), scriptContent, this);
			script.setActionHandler(RiskFrame.currentEntity);
		}
	}

	/**
	 * On the first call getScript only sends the request and returns null, so nothing runs here;
	 * the script runs later from procSucc once the reply arrives.
	 */
	public void executeScript() {
		Script script = getScript();
		if (script != null) {
			script.execute(false);
		}
	}

	public LinkedList getTaskJieTaskLuj() {
		return ((Group) getModule("jpos")).getModules();
	}

	public LinkedList getTaskFinTaskLuj() {
		return ((Group) getModule("fpos")).getModules();
	}

	public LinkedList getTaskLuj() {
		return ((Group) getModule("tkpt")).getModules();
	}

	public LinkedList getTaskTarget() {
		return ((Group) getModule("dsts")).getModules();
	}

	public LinkedList getTaskFixedReward() {
		return ((Group) getModule("awds")).getModules();
	}

	public LinkedList getTaskOptionalReward() {
		return ((Group) getModule("awdc")).getModules();
	}

	/**
	 * Writes one linked line per entry in the jpos list, showing the map name in blue and the NPC
	 * name in green, with both links pointing to the same findw(mapid,x,y action. The description
	 * appears only when that list is empty.
	 */
	public String getTaskKeJieInfo() {
		StringBuffer msgBuf = new StringBuffer();
		msgBuf.append(getName()).append("<br/>");
		
		boolean flag = false;
		LinkedList listTemp = getTaskJieTaskLuj();
		for (LinkedListItem currentItem = listTemp.getFirst(); currentItem != null; currentItem = currentItem.getNext()) {
			Module module = (Module) currentItem;
			int mapid = module.getInt("mapid");
			String mapName = module.getString("mname");
			module.getInt("npcid");
			String npcName = module.getString("nname");
			int x = module.getInt("npcx");
			int y = module.getInt("npcy");

			String action = new StringBuffer().append("findw(").append(mapid).append(",").append(x).append(",").append(y).toString();
			String mapN = StringUtil.combineXml(mapName, "a", new String[] {
					"href", action, "ct", "cblue" });
			String npcP = StringUtil.combineXml(npcName, "a", new String[] {"href", action, "ct", "cgreen" });
			msgBuf.append(mapN).append("của").append(npcP).append("đang đợi ngươi, mau lên.").append("<br/>");
			flag = true;
		}
		if(!flag) {
		    msgBuf.append("[Miêu tả]:").append(getString("desc")).append("<br/>");
		}
		return msgBuf.toString();
	}
	
	/**
	 * Sections are built in a fixed order: targets, description, hand-in path, fixed rewards,
	 * optional rewards, then an optional beacon link.
	 */
	public String getTaskDetailedInfo() {
		StringBuffer msgBuf = new StringBuffer();
		// 任务名
		msgBuf.append(getName()).append("<br/>");

		// 任务目标
		msgBuf.append("[Mục tiêu nhiệm vụ]:");
		LinkedList targetList = getTaskTarget();
		LinkedList targetLujList = getTaskLuj();
		for (LinkedListItem currentItem = targetList.getFirst(); currentItem != null; currentItem = currentItem.getNext()) {
			Module module = (Module) currentItem;

			// Scans the tkpt list for the first entry whose name matches this target. If the loop
			// ends without a match, ljitem is null and the target is written as plain text.
			LinkedListItem ljitem;
			for (ljitem = targetLujList.getFirst(); ljitem != null; ljitem = ljitem.getNext()) {
				Module  moduleTemp = (Module) ljitem;
				if(module.getName().equals(moduleTemp.getName())) {
					break;
				}
			}
			
			// Joins name, fnum and num with no separator, so a target "Wolf" with fnum "3" and num
			// "10" gives "Wolf3/10".
			String titleStr = new StringBuffer().append(module.getName())
												.append(module.getString("fnum"))
												.append("/").append(module.getString("num")).toString();
			if(ljitem != null) {
				Module ljItemTemp = (Module) ljitem;
				String action = new StringBuffer().append("findw(").append(ljItemTemp.getInt("cmpid"))
						.append(",").append(ljItemTemp.getInt("cmpx"))
						.append(",").append(ljItemTemp.getInt("cmpy")).toString();
				String ljObj = StringUtil.combineXml(titleStr, "a", new String[] {"href", action, "ct", "cgreen" });
				msgBuf.append(ljObj);
			} else {
				msgBuf.append(new StringBuffer().append(module.getName())
						.append(module.getString("fnum"))
						.append("/").append(module.getString("num")).toString());
			}
			msgBuf.append("  ");
		}
		msgBuf.append("<br/>");

		// 任务描述
		msgBuf.append("[Miêu tả]:").append(getString("desc")).append("<br/>");
		msgBuf.append("<br/>");
		
		// 交任务路径
		msgBuf.append("[Trả nhiệm vụ]:");
		LinkedList listTemp = getTaskFinTaskLuj();
		for (LinkedListItem currentItem = listTemp.getFirst(); currentItem!= null; currentItem = currentItem.getNext()) {
			Module module = (Module) currentItem;
			int mapid = module.getInt("mapid");
			String mapName = module.getString("mname");
			module.getInt("npcid");
			String npcName = module.getString("nname");
			int x = module.getInt("npcx");
			int y = module.getInt("npcy");

			String action = new StringBuffer().append("findw(").append(mapid).append(",").append(x).append(",").append(y).toString();
			String mapN = StringUtil.combineXml(mapName, "a", new String[] {"href", action, "ct", "cblue" });
			String npcP = StringUtil.combineXml(npcName, "a", new String[] {"href", action, "ct", "cgreen" });
			msgBuf.append(mapN).append("của").append(npcP);
		}
		
		msgBuf.append("<br/>");
		
		msgBuf.append("[Phần thưởng]:");
		LinkedList fixedRedardList = getTaskFixedReward();
		// fFlag stays false until the first reward is written, so the separator goes only between
		// rewards: two rewards A x2 and B x1 give "Ax2、 Bx1".
		boolean fFlag = false;
		for (LinkedListItem currentItem = fixedRedardList.getFirst(); currentItem != null; currentItem = currentItem.getNext()) {
			Module module = (Module) currentItem;
			if(!fFlag) {
				fFlag = true;
			} else if (fFlag) {
				msgBuf.append("、 ");
			}
			msgBuf.append(module.getName()).append("x").append(module.getInt("num"));
		}
		
		msgBuf.append("<br/>");
		LinkedList optionalRedardList = getTaskOptionalReward();
		// The optional-reward heading is written only when the list has at least one entry, but
		// the loop below still runs and writes nothing when the list is empty.
		if(optionalRedardList.getLength() > 0) {
		    msgBuf.append("[Chọn phần thưởng]： ");
		}
		fFlag = false;
		for (LinkedListItem currentItem = optionalRedardList.getFirst(); currentItem != null; currentItem = currentItem.getNext()) {
			Module module = (Module) currentItem;
			if(!fFlag) {
				fFlag = true;
			} else if (fFlag) {
				msgBuf.append("、 ");
			}
			msgBuf.append(module.getName()).append("x").append(module.getInt("num"));
		}
		
		byte beac = getByte("beac");
		// Any nonzero beac adds a link whose fbfly action carries this task's id.
		if (beac != 0) {
			String action = new StringBuffer().append("fbfly(").append(getId())
					.append(")").toString();
			msgBuf.append(StringUtil.combineXml("Cờ dẫn đường dịch chuyển",
					"a", new String[] { "href", action, "ct", "rwdb" }))
					.append("<br/>");
		}
		
		return msgBuf.toString();
	}

	/**
	 * Picks a destination in priority order. In the "fin" state it uses the first fpos entry.
	 * Otherwise it uses the first target with fnum below num that has a matching tkpt path, and
	 * failing that the first jpos entry. A "fin" task with an empty fpos list falls through to the
	 * later checks.
	 */
	public Task getQuicklyTask() {
		Task taskObj = null;
		LinkedList linkedList = null;
		Module moduleTemp = null;
		if ("fin".equals(getState())) {
			linkedList = getTaskFinTaskLuj();
			if (linkedList != null) {
				moduleTemp = (Module)linkedList.getFirst();
			}
		}
		
		if (moduleTemp == null) {
			LinkedList taskTargetList = getTaskTarget();
			if (taskTargetList != null) {
				for (LinkedListItem currentItem = taskTargetList.getFirst(); currentItem != null; currentItem = currentItem.getNext()) {
					Module module = (Module) currentItem;
					// A target with fnum 10 and num 10 counts as finished and is skipped, while
					// one with fnum 3 and num 10 is looked up.
					if (module.getInt("fnum") < module.getInt("num")) {
						taskObj = getSpecialTaskObjLuj(module.getName());
						if(taskObj != null) {
							return taskObj;
						}
					}
				}
			}
		}
		
		if (moduleTemp == null) {
			linkedList = getTaskJieTaskLuj();
			if(linkedList != null) {
				moduleTemp = (Module)linkedList.getFirst();
			}
		} 
		
		if (moduleTemp != null) {
			// The returned Task carries only id, mapid, x, y and text, and is not a copy of this
			// task.
			taskObj = new Task();
			taskObj.set("id", getId());
			taskObj.set("mapid", moduleTemp.getInt("mapid"));
			taskObj.set("x", moduleTemp.getInt("npcx"));
			taskObj.set("y", moduleTemp.getInt("npcy"));
			taskObj.set("text", getQuicklyTaskName());
		} 
		
		return taskObj;
	}

	/**
	 * Returns null for a null name or when no tkpt entry shares the name. Otherwise it takes the
	 * position from the entry's cmpid, cmpx and cmpy values.
	 */
	private Task getSpecialTaskObjLuj(String targetName) {
		if (targetName == null) {
			return null;
		}
		Task taskObjLuj = null;
		Module taskTempLuj = null;
		LinkedList listTemp = getTaskLuj();
		if (listTemp != null) {
			for (LinkedListItem currentItem = listTemp.getFirst(); currentItem != null; 
					currentItem = currentItem.getNext()) {
				Module currentModule = (Module) currentItem;
				if(targetName.equals(currentModule.getName())) {
					taskTempLuj = currentModule;
					break;
				}
			}
		}
		
		if (taskTempLuj != null) {
			taskObjLuj = new Task();
			taskObjLuj.set("id", getId());
			taskObjLuj.set("mapid", taskTempLuj.getInt("cmpid"));
			taskObjLuj.set("x", taskTempLuj.getInt("cmpx"));
			taskObjLuj.set("y", taskTempLuj.getInt("cmpy"));
			taskObjLuj.set("text", getQuicklyTaskName());
		}
		
		return taskObjLuj;
	}
	
	public String getQuicklyTaskName() {
		StringBuffer sb = new StringBuffer();
		// The state code is passed through Config.taskState and shown in square brackets after the
		// name.
		sb.append(getName()).append("[").append(Config.taskState(getState())).append("]");
		return sb.toString();
	}

	public String getTaskZhuzhiType() {
		return getString("zzty");
	}

	/**
	 * Changes only the first target whose type and id both match, and does nothing when none match
	 * or when targetType is null.
	 */
	public void setTaskTargetNum(String targetType, int targetId, int targetNum) {
		if(targetType == null) {
			return;
		}
		LinkedList targetList = getTaskTarget();
		for (LinkedListItem currentItem = targetList.getFirst(); currentItem != null; currentItem = currentItem.getNext()) {
			Module module = (Module) currentItem;
			if(targetType.equals(module.getType()) && targetId == module.getInt("id")) {
				module.set("fnum", targetNum);
				return;
			}
		}
	}
	
	/**
	 * Returning false leaves error replies unhandled here, so script stays null and a later
	 * getScript call asks again.
	 */
	public boolean procError(Protocol pt) {
		return false;
	}

	public boolean procSucc(Protocol pt) {
		switch (pt.combineCommand()) {
		// 2056 equals 8 * 256 + 8.
		case 2056:
			// script content response
			setScript(pt.readUTF());
			executeScript();
			return true;
		}
		return false;
	}

	// "desc" yields the detailed task info
	public Object getUserDefinedValue(String property) {
		if("desc".equals(property)) {
			return getTaskDetailedInfo();
		}
		return super.getUserDefinedValue(property);
	}
	
	// CLONE-------------------------------------------------------
	public Module clone(Module target) {
		Module module = target;
		if (module == null) {
			module = new Task();
		}
		return super.clone(module);
	}

}
