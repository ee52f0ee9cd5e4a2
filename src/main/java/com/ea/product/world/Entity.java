/*
 * Represents a creature in the game world and puts it on the map, in its NPC menu and in battle.
 * The stream constructor reads the creature's data and places its DCharacter on the tile map.
 * initMenu reads the menu entries into npcMenuItem, and showNpcMenu turns them into a popup. The
 * scripts behind those entries call back into onScriptAction, which shows dialogs, sends protocol
 * messages and plays animations, using Worker tasks that finish in run(int). In battle, per-round
 * fields are reset, and each frame runBattle_eff steps the head of the battle_effect queue while
 * drawBattle_eff paints the same entry.
 */
package com.ea.product.world;

import com.ea.engine.game._2d2.CharacterListener;
import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.M;
import com.ea.engine.script.Script;
import com.ea.engine.script.ScriptActionHandler;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.Window;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.frame.FrameConstants;
import com.ea.product.frame.GuideFrame;
import com.ea.product.frame.NPCFrame;
import com.ea.product.frame.ProtocolConstants;
import com.ea.product.frame.RiskFrame;
import com.ea.product.module.Creature;
import com.ea.product.module.Task;
import com.ea.util.Log;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.graphics.GraphicsUtil;
import com.ea.util.structure.LinkedHashtable;
import com.ea.util.text.StringUtil;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ScriptActionHandler for menu scripts, MessageCallback for the "stepnpc" message and
 * WorkerTask for the timed animation follow-ups in run(int).
 */
public class Entity extends Creature implements ScriptActionHandler,MessageCallback,
		ProtocolConstants,FrameConstants,Constants,ProtocolListener,CharacterListener,WorkerTask{
	/**
	 * Task ids passed to Worker.pushTask by the "anmtplay" and "anmtplays" script actions and
	 * matched again in run(int).
	 */
	public static final int TASK_ANMT_PLAY=0x2000;
	public static final int TASK_ANMT_PLAY1=0x2001;
	/**
	 * Loaded once when the class is initialized and drawn under every entity in paintSelf.
	 */
	public static final Image shadow = M.instance.getClientResource("shdw.cpng").getImage();
	/**
	 * Captured from MainMIDlet.logicHandle when the class is initialized; every protocol this
	 * class sends is built through it.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	protected DCharacter character;
	/**
	 * initCharacter reads the NPC animation model through this reference.
	 */
	protected Creature creature=this;
	private Script script;
	protected boolean isNull;
	private PopupBox npcMenu;
	
	/**
	 * Read and cleared by onSayScriptAction and onGuideScriptAction, then returned as the result
	 * of the say or guide action; an empty string stands in for null.
	 */
	public Object replyValue;
	public static final int RISK_STAND=0x0000;
	public static final int RISK_MOVE=0x0001;
	public static final int BATT_FATT=0x0002;
	public static final int BATT_DEFEND=0x0003;
	public static final int BATT_ATT=0x0004;
	public static final int BATT_MSG=0x0005;
	public static final int BATT_RELIVE=0x0009;
	/**
	 * Head icon drawn above the name in paintSelf; null means no icon.
	 */
	private AnimationModel taskNpcAnimal;
	/**
	 * Each Vector is one menu entry: [0] tag String, [1] Integer id, [2] text. Task entries add
	 * [3] Integer task id, [4] task name and [5] task state. Talk and cscpt entries add [3] script
	 * text. addMenuItem builds these and the menu builders read them by index.
	 */
	Vector[] npcMenuItem;
	/**
	 * When true, isLeader reports false without asking the character.
	 */
	public boolean calculateLeader;
	/**
	 * Message from the last "anmtplay" action, alerted when TASK_ANMT_PLAY runs.
	 */
	private String anmtMessage;
	/**
	 * Creates the DCharacter up front so accessors that don't null-check, such as getX or
	 * isLeader, work on any Entity.
	 */
	public Entity(){
		character=new DCharacter();
	}

	/**
	 * Any failure in reading or placing is logged rather than thrown, so the entity can come out
	 * only partly initialized.
	 */
	public Entity(DataInputStream dis,String tag){
		this();
		try {
			init(dis,tag);
			initCharacter();
		} catch (Exception e) {
			Log.error("Entity<init> "+getName(),e);
		}
	}
	/**
	 * Uses the NPC animation model only if the character has none yet. The shared model gets the
	 * character as callback listener and the character keeps a clone of it. Direction byte 4 is
	 * used when "chan" is "left", and 8 for any other value.
	 */
	public void initCharacter(){
		if(character==null)return;
		try {
			character.setName(getName());
			character.setThroughAble(false);
			if(character.getAnimationModel()==null){
				AnimationModel model=(AnimationModel)creature.getNpcAnimationModel();
				model.setCallbackListener(character);
				character.setAnimationModel((AnimationModel)model.clone(null));
			}
			character.setTilePosition(getInt("mapx"),getInt("mapy"));
			character.setCurDire("left".equals(getString("chan"))?(byte)4:(byte)8);
			character.setCharacterListener(this);
		} catch (Exception e) {
			Log.error("Entity.initCharacter "+getName(),e);
		}
	}
	
	/**
	 * Reads a signed count byte and then that many entries. A negative count makes the array
	 * allocation throw, which is logged and leaves npcMenuItem unchanged. The task icon is then
	 * refreshed from the "icon" property.
	 */
	public synchronized void initMenu(DataInputStream dis){
		try {
			byte itemCount=dis.readByte();
			npcMenuItem=addMenuItem(itemCount,dis);
			setTaskAnimal(getString("icon"));
		} catch (Exception e) {
		Log.error(getName()+",Entity.initMenu",e);
		}
	}
	/**
	 * Reads one more entry and appends it by building a larger array, so npcMenuItem must already
	 * be set by initMenu. A read failure is logged and the old array kept.
	 */
	public synchronized void addNpcMenuItemAndr(DataInputStream dis){//npc 的头上追加menu
		try {
			Vector[] temp=addMenuItem((byte)1,dis);
			Vector[] tempEnd=new Vector[npcMenuItem.length+temp.length];
			System.arraycopy(npcMenuItem,0,tempEnd,0,npcMenuItem.length);
			System.arraycopy(temp,0,tempEnd,npcMenuItem.length,temp.length);
			npcMenuItem=tempEnd;
			
		} catch (Exception e) {
			Log.error("Entity.addmiand",e);
		}
	}
	/**
	 * Removes the first entry whose id (element 1) matches. For ids [3,7,9], removing 7 gives
	 * index 1, copies [3] and then [9] into a two-slot array. An unknown id leaves the array as it
	 * is.
	 */
	public synchronized void delNpcMenuItemAndr(int menuItemId){//npc 的头上删除menu
		int index=-1;
		for(int i=0;i<npcMenuItem.length;i++){
			int npcid=(Integer)(npcMenuItem[i].elementAt(1));
			if(npcid==menuItemId){
				index=i;
				break;
			}
		}
		if(index==-1){
			return;
		}
		Vector[] tempEnd=new Vector[npcMenuItem.length-1];
		System.arraycopy(npcMenuItem,0,tempEnd,0,index);
		System.arraycopy(npcMenuItem,index+1,tempEnd,index,npcMenuItem.length-index-1);
		npcMenuItem=tempEnd;
	}
	

	
	/**
	 * An empty state clears the icon, while "ques" and "sigh" each install a clone of their client
	 * animation. Any other value leaves the current icon in place.
	 */
	public void setTaskAnimal(String taskState){
		try {
			if("".equals(taskState)){
				if(taskNpcAnimal!=null){
					taskNpcAnimal=null;
				}
				return;
			}
			if("ques".equals(taskState)){
				AnimationModel question=(AnimationModel)M.instance.getClientResource("question.anmt");
				taskNpcAnimal=(AnimationModel)question.clone(null);
			}else if("sigh".equals(taskState)){
				AnimationModel sigh=(AnimationModel)M.instance.getClientResource("sigh.anmt");
				taskNpcAnimal=(AnimationModel)sigh.clone(null);
			}
		} catch (Exception e) {
			Log.error("setTaskAnimal",e);
		}
	}
	/**
	 * Menu for non-Android builds: every entry, of any tag, goes into the "nmenu" list of a fresh
	 * "pplt" popup. An exception stops the loop at entry j and is logged with that index.
	 */
	private synchronized void getNpeMenuPop(){
	if(npcMenu!=null)npcMenu=null;
		npcMenu=MainMIDlet.loadPopupBox("pplt",new DataProvider());
		npcMenu.setCleanUpWhenRemoved(false);
		int j=0;
		try {
			for (j = 0; j < npcMenuItem.length; j++) {
				addMenuItemJava(npcMenuItem[j]);
			}
		} catch (Exception e) {
			Log.error("getNpeMenuPop-->"+npcMenuItem+","+j+"  ",e);
		}
	}
	/**
	 * Android popup layout from the tag counts: talk entries count for neither tasks nor options.
	 * Only tasks gives "pplt2", only options gives "pplt3", and neither gives "pplt1". Both kinds
	 * keep the plain "pplt" box. For example, tags [talk, task, task] give taskcont 2 and cont 0,
	 * so "pplt2".
	 */
	private synchronized void getNpeMenuPop(Vector[] vec){
		int talkcont=0;
		int taskcont=0;
		int cont=0;
		for(int i=0;i<vec.length;i++){
			Vector temp=vec[i];
			String itemtag =(String)temp.elementAt(0);
			if("talk".equals(itemtag)){
				talkcont+=1;
			}
			else if("task".equals(itemtag)){
				taskcont+=1;
			}else {
				cont+=1;
			}
		}
		if(npcMenu!=null) npcMenu=null;
		String buffname="";
		if(taskcont>0&&cont==0){
			buffname="pplt2";
		}else if(taskcont==0&&cont>0){
			buffname="pplt3";
		} else if(taskcont==0&&cont==0){
			buffname="pplt1";
		}else {
			buffname="";
		}
		PopupBox box=MainMIDlet.loadPopupBox("pplt", new DataProvider());
		if("".equals(buffname)){
			npcMenu = box;
		}else{
			DataProvider data = new DataProvider();
			npcMenu = MainMIDlet.getBufferPopupBox(box,buffname);
			data.bind(npcMenu,true);
		}
		npcMenu.setCleanUpWhenRemoved(false);
	}
	/**
	 * Reads each entry as an int id, UTF text and UTF tag, then the fields for that tag: for
	 * "task" an int id and two UTF strings, for "talk" and "cscpt" one UTF script. The read order
	 * must match the stream exactly, or every later field is misread. Other tags carry no extra
	 * fields.
	 */
	private Vector[] addMenuItem(byte cont, DataInputStream dis)
		throws Exception {
		Vector[] temp = new Vector[cont];
		for (int i = 0; i < cont; i++) {
			temp[i]=new Vector();
			int id = dis.readInt();
			String txt = dis.readUTF();
			String itemTag = dis.readUTF();
			temp[i].addElement(itemTag);
			temp[i].addElement(new Integer(id));
			temp[i].addElement(txt);
			if ("task".equals(itemTag)) {
				int taskid = dis.readInt();
				String taskname=dis.readUTF();
				String taskState = dis.readUTF();
				temp[i].addElement(new Integer(taskid));
				temp[i].addElement(taskname);
				temp[i].addElement(taskState);
			}else if("talk".equals(itemTag)){
				String content=dis.readUTF();
				temp[i].addElement(content);
			}else if("cscpt".equals(itemTag)){
				String content=dis.readUTF();
				temp[i].addElement(content);
			}
		}
		return temp;
	}
	/**
	 * Android row builder. Task entries go into "nmenu" and the new ListItem is returned so
	 * showNpcMenu can guide to the first one. A talk entry adds no row and only replaces the field
	 * script. cscpt and any other tag go into "omenu", and those calls return null.
	 */
	private synchronized Widget addMenuItemAnd(Vector ver)
	throws Exception {
	String taskState = null;
	List tasklist=(List)npcMenu.getWidget("nmenu");
	List optlist = (List) npcMenu.getWidget("omenu");
	DataProvider menuItem = new DataProvider();
	int id=((Integer)ver.elementAt(1)).intValue();
	menuItem.setValue("id", id);
	menuItem.setValue("txt",(String)ver.elementAt(2));
	menuItem.setValue("npc", this);
	String itemTag =(String)ver.elementAt(0);
	if ("task".equals(itemTag)) {
		Task task=new Task();
		task.set("id", ((Integer)ver.elementAt(3)).intValue());
		taskState=(String)ver.elementAt(5);
		task.set("name", (String)ver.elementAt(4));
		task.set("state", taskState);
		task.setNull(false);
		menuItem.setValue("task", task);
		String name = (String)ver.elementAt(4);
		// Only tasks whose state is not "over" get their name wrapped in the colored span, so
		// finished tasks show plain text and the other icon.
		if(!"over".equals(taskState)){
			name = StringUtil.combineXml((String) ver.elementAt(4),
					"sp", new String[] { "ct", "tgree" });
		}
		menuItem.setValue("txt",name);
		menuItem.setValue("icon", "over".equals(taskState)?"ui_npcm_wh.cpng":"ui_npcm_gt.cpng");
		ListItem listitem=(ListItem)tasklist.addItem(menuItem);
		listitem.id = id;
		listitem.setOnAction("slmenu(" + itemTag + ",this.datapd)");
		return listitem;
	} else if ("talk".equals(itemTag)) {
		String content =(String)ver.elementAt(3);
		// Stores the talk script in the field; onSayScriptAction compares against getScript() to
		// send this script's say into the open menu on Android.
		script = new Script(getName(), content, this);
		script.setActionHandler(this);
		return null;
	} else if ("cscpt".equals(itemTag)) {
		String content =(String)ver.elementAt(3);
		// A local variable shadows the field, so a cscpt entry never replaces the talk script;
		// each row carries its own Script in its data.
		Script script = new Script(getName(), content, this);
		script.setActionHandler(this);
		menuItem.setValue("cscpt", script);
	}
	ListItem listitem=(ListItem)optlist.addItem(menuItem);
	listitem.id = id;
	listitem.setOnAction("slmenu(" + itemTag + ",this.datapd)");
	return null;
}
	
	/**
	 * Unlike the Android builder, talk entries also become rows here, and all rows share the
	 * "nmenu" list.
	 */
	private void addMenuItemJava(Vector ver){
		String taskState = null;
		List list = (List)npcMenu.getWidget("nmenu");
		DataProvider menuItem = new DataProvider();
		int id=((Integer)ver.elementAt(1)).intValue();
		menuItem.setValue("id", id);
		menuItem.setValue("txt",(String)ver.elementAt(2));
		menuItem.setValue("npc", this);
		String itemTag =(String)ver.elementAt(0);
		if ("task".equals(itemTag)) {
			Task task=new Task();
			task.set("id", ((Integer)ver.elementAt(3)).intValue());
			task.set("name", (String)ver.elementAt(4));
			taskState=(String)ver.elementAt(5);
			task.set("state", taskState);
			task.setNull(false);
			menuItem.setValue("task", task);
			menuItem.setValue("icon", "over".equals(taskState)?"ui_npcm_wh.cpng":"ui_npcm_gt.cpng");
		} else if ("talk".equals(itemTag)) {
			String content =(String)ver.elementAt(3);
			script = new Script(getName(), content, this);
			script.setActionHandler(this);
		} else if ("cscpt".equals(itemTag)) {
			String content =(String)ver.elementAt(3);
			Script script = new Script(getName(), content, this);
			script.setActionHandler(this);
			menuItem.setValue("cscpt", script);
		}
		ListItem listitem=(ListItem)list.addItem(menuItem);
		listitem.id = id;
		listitem.setOnAction("slmenu(" + itemTag + ",this.datapd)");
	}
	/**
	 * Removes only the row in the built popup, looked up by id; npcMenuItem keeps the entry, so
	 * the next rebuild shows it again. Requires npcMenu to be built.
	 */
	public void delMenuItem(int menuItemId){
		List list=(List)npcMenu.getWidget("nmenu");
		Widget widget=list.getWidget(menuItemId);
		if(widget!=null)widget.remove();
	}
	public void setCharacter(DCharacter character) {
		this.character = character;
	}
	public DCharacter getCharacter() {
		return character;
	}
	public Creature getCreature() {
		return creature;
	}
	public Script getScript() {
		return script;
	}
	public void stop(){
		if(character!=null)character.stop();
	}

	public boolean isLeader() {
		if(calculateLeader)return false;
		return character.isLeader();
	}
	public void ignoreDireMove(int x,int y){
		character.ignoreDireMoveLinearTo(x,y);
	}
	
	public void removeFromBorad(){
		getCharacter().removeSelf();
	}
	
	/**
	 * Drawing is relative to the character's origin: the shadow is centered there and the name
	 * sits one character height above. The task icon is advanced one step on every paint, so it
	 * animates at the paint rate.
	 */
	public boolean paintSelf(Graphics g) {
		GraphicsUtil.drawRegion(g, shadow, 0, 0, 0, Graphics.HCENTER
				| Graphics.VCENTER);
		GraphicsUtil.drawRimString(g, getName(), 0, -character.getHeight(),Graphics.BOTTOM|Graphics.HCENTER,0xffffff,0,MainMIDlet.isAndroid()?60:40);
		if(taskNpcAnimal!=null){
			taskNpcAnimal.run();
			taskNpcAnimal.draw(g,0,-character.getHeight());
		}
		return false;
	}

   
	/**
	 * Routes each script action by its identifier string. Only "say" and "guide" return a value;
	 * every other action, known or not, returns null.
	 */
	public Object onScriptAction(Script script, Object identifier,
			Object[] arguments) {
		if ("say".equals(identifier)) {
			
			// A failing say is logged and yields null instead of stopping the caller.
			Object onSayScriptAction=null;
			try {
				onSayScriptAction=onSayScriptAction(script, identifier, arguments);
			} catch (Exception e) {
				Log.error(getName()+" onSayScriptAction("+script+","+identifier+","+StringUtil.convertString(arguments)+")", e);
			}
			return onSayScriptAction;
		} else if ("guide".equals(identifier)) {
			return onGuideScriptAction(script, identifier, arguments);
		}else if("guidentask".equals(identifier)){
			return null;
		}else if("gettask".equals(identifier)){
			NPCFrame.instance.acceptTheTask((Task)script.getCarrier());
			return null;
		}else if("paytask".equals(identifier)){
			NPCFrame.instance.deliveryOfTasks((Task)script.getCarrier());
			return null;
		}else if("replytask".equals(identifier)){
			// Sends the task reply on protocol (8,9): the carrier task's id, then the first
			// argument as text.
			logicHandle.createProtocol((byte)8,(byte)9)
						.writeInt(((Task)script.getCarrier()).getId())
						.writeUTF((String)arguments[0])
						.send();

			return null;
		}else if("go".equals(identifier)){
			// Rebuilds the call as text and runs it as a UI method; arguments [1, "x"], joined by
			// commas, become "go(1,x)".
			String data="go("+StringUtil.combin(arguments,",")+")";
			Method method=UI.parseMethod(data, null);
			UI.callActionMethod(method);
			return null;
		}else if("sendpt".equals(identifier)){
			// The first two arguments are the protocol's two header bytes. The rest are written in
			// order, Integers as ints and anything else as its toString text: [14, 5, 7, "a"]
			// gives createProtocol(14,5), writeInt(7), writeUTF("a").
			Protocol protocol=logicHandle.createProtocol(((Integer)arguments[0]).byteValue(),((Integer)arguments[1]).byteValue());
			for(int i=2;i<arguments.length;i++){

				if(arguments[i] instanceof Integer){
					protocol.writeInt((Integer)arguments[i]);
				}else{
					protocol.writeUTF(arguments[i].toString());
				}
			}
			protocol.send();
			return null;
		}else if("selnmenu".equals(identifier)){
			logicHandle.createProtocol(		(byte)14,
											(byte)5)
											.writeInt(((Integer)arguments[0]).intValue())
											.writeInt(((Integer)arguments[1]).intValue())
											.send();
			return null;
		}else if("onmess".equals(identifier)){
			UI.callActionMethod(UI.parseMethod((String)arguments[0], null));
			return null;
		}else if("anmtplay".equals(identifier)){
			// Arguments are the resource name, a duration and a message. If the model is missing,
			// a non-empty message is alerted at once. Otherwise the popup plays for the duration
			// and TASK_ANMT_PLAY shows the message afterwards.
			AnimationModel model=(AnimationModel)M.instance.getResource((String)arguments[0]);
			int duration=((Integer)arguments[1]).intValue();
			anmtMessage=(String)arguments[2];
			if(model==null){
				if(!"".equals(anmtMessage)&&anmtMessage!=null){
					MainMIDlet.alert(anmtMessage,new String[]{"Quay l\u1ea1i"},new String[]{"close"});
				}
			}else{
			PopupBox box=MainMIDlet.loadPopupBox("anmtp", null);
			box.setDuration(duration);
			((Animation)box.getWidget("anmt")).setAnimationModel(model);
			MainMIDlet.showPopupBox(box);
			Worker.instance.pushTask(this, TASK_ANMT_PLAY, duration);
			}
			return null;
		}else if("anmtplays".equals(identifier)){
			// Plays only while the "risk" widget is on the desktop. When the given player id is
			// the local player's and "rlpg" is open, it goes back first. The "anmtps" window is
			// closed by TASK_ANMT_PLAY1 after the duration.
			AnimationModel model=(AnimationModel)M.instance.getResource((String)arguments[0]);
			if(model!=null)model.setAction(0);
			int duration=((Integer)arguments[1]).intValue();
			int playerid = ((Integer)arguments[2]).intValue();
			boolean iswon = playerid==Player.player.getId();
			Widget widget = MainMIDlet.getDesktopWidget("risk");
			if(widget==null)return null;
			if(iswon){
				Widget widgetBg = MainMIDlet.getDesktopWidget("rlpg");
				if(widgetBg!=null){
					UI.callActionMethod(new Method("!back"));
				}
			}
			if(model!=null){
				Window window = MainMIDlet.loadWindow("anmtps", null);
				((Animation)window.getWidget("anmt")).setAnimationModel(model);
				MainMIDlet.showWindow(window);
				Worker.instance.pushTask(this, TASK_ANMT_PLAY1, duration);
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Accepts either one argument (the text alone) or four: speaker, text, animation and reply
	 * options. An empty speaker means this NPC's name, and "{rl.name}" is replaced with the
	 * player's name. The animation is a clone of this NPC's model for "", a blank model for " ", a
	 * clone of the player's model for "{rl.cht}", and otherwise the named ".anmt" resource, or
	 * none if it is missing.
	 */
	private Object onSayScriptAction(Script script, Object identifier,
			Object[] arguments) {
		if (arguments.length == 1)
			arguments = new Object[] { "", (String) arguments[0], "", "" };
		String talker = (String) arguments[0];
		if ("".equals(talker))
			talker = getName();
		else if(talker.indexOf("{rl.name}")!=-1){
			talker=StringUtil.replace(talker,"{rl.name}",Player.player.getName());
		}
		String content = (String) arguments[1];
		String amt = (String) arguments[2];
		AnimationModel amtModel = null;
		if ("".equals(amt))
			amtModel = (AnimationModel) getAnimationModel().clone(null);
		else if ((" ".equals(amt)))
			amtModel = AnimationModel.createBlankModel(null);
		else if("{rl.cht}".equals(amt)){
			amtModel = (AnimationModel) Player.player.getAnimationModel().clone(null);
		}else{
			AnimationModel res=(AnimationModel)M.instance.getResource(amt+".anmt");
			if(res!=null)
				amtModel=(AnimationModel)res.clone(null);
		}
		String[] items = null;
		// Options are '|'-separated, each "action=label" or a bare label with a null action:
		// "a=Yes|No" gives actions [a, null] and labels [Yes, No].
		if ("".equals(arguments[3]))
			 items = new String[0];
		else
			items = StringUtil.split((String) arguments[3], '|');
		String[] labels = new String[items.length];
		String[] actions = new String[items.length];
		int m = items.length;
		String[] split;
		for (int i = 0; i < m; i++) {
			split = StringUtil.split(items[i], '=');
			if (split.length == 2) {
				actions[i] =  split[0];
				labels[i] = split[1];
			} else {
				actions[i] = null;
				labels[i] = split[0];
			}
		}
		DataProvider sayProvider = new DataProvider();
		sayProvider.setValue("taker", talker);
		sayProvider.setValue("anmt", amtModel);
		sayProvider.setValue("mess", content);
		sayProvider.setValue("script", script);
		PopupBox sayDialog = MainMIDlet.loadPopupBox("nsay", null);
		// A dialog with options uses the buffered layout named after the option count, e.g.
		// "nsay2" for two replies.
		if (actions.length != 0)
			sayDialog = sayDialog.getBufferPopupBox(new StringBuffer().append(
					"nsay").append(actions.length).toString());

		// On Android, this NPC's own talk script writes into the menu popup that is already
		// showing, so no new popup is opened and the script is not paused below.
		boolean isAndroidSay = MainMIDlet.isAndroid() && script == getScript();
		if (isAndroidSay) {
			DataProvider npcMenuDataProvider = npcMenu.getDataProvider();
			if(npcMenuDataProvider != null){
			npcMenuDataProvider.setValue("taker", talker);
			npcMenuDataProvider.setValue("anmt", amtModel);
			npcMenuDataProvider.setValue("mess", content);
			npcMenuDataProvider.setValue("script", script);
			}
			
			sayDialog = npcMenu;
		} else {
			sayProvider.bind(sayDialog, true);
		}

		List list = (List) sayDialog.getWidget("meli");
		Widget guideWidget = null;
		if (list != null) {
			// Rows are rebuilt on every say. Each row's data is the script carrier cast to Task,
			// and its action is "slrply(action,this.datapd)". The first row becomes the guide
			// target.
			list.removeAllItems();
			for (int i = 0; i<actions.length; i++) {
				ListItem listitem = (ListItem) list.addItem((Task) script
						.getCarrier());
				listitem.setText(labels[i]);
				listitem.setOnAction("slrply(" + actions[i] + ",this.datapd)");
				if (guideWidget == null)
					guideWidget = listitem;
			}
		}
		if(sayDialog.getWidget("nnext")!=null){
			TextArea mess=(TextArea)sayDialog.getWidget("mess");
			if(mess!=null){
				mess.setHalfWordEnable(false);
			}
		}
		sayDialog.getFocusManager().setLoop(false);
		if (!isAndroidSay) {
			RiskFrame.removeWindowNpc();
			RiskFrame.freeFind1Way();
			MainMIDlet.showPopupBox(sayDialog);
		}
		UI.getCanvas().forceRevalidate();
		NPCFrame.instance.updateNpcSayPreviousNextVisible(sayDialog);

		// With no reply rows, the guide falls back to the "ntsay" widget if the layout has one.
		if (guideWidget == null) {
			Widget ntsay = sayDialog.getWidget("ntsay");
			if (ntsay != null)
				guideWidget = ntsay;
		}
		if (guideWidget != null)
			GuideFrame.instance.showOperateGuide(null, guideWidget,sayDialog);
		if (!isAndroidSay)
			script.pause();
		// Hands back the stored reply and clears it so the same reply is never returned twice.
		Object replyValue = this.replyValue;
		this.replyValue = null;
		return (replyValue == null) ? "" : replyValue;

	}
	
	/**
	 * Always reads four arguments: popup tag, text, animation and options. The animation rules
	 * match say, except there is no "{rl.cht}" case and the lookup goes through client resources.
	 * Rows share guideProvider and run "ntguide(action,this.datapd)". The dialog is always shown
	 * and the script paused.
	 */
	private Object onGuideScriptAction(Script script, Object identifier,
			Object[] arguments) {
		String screenTag = (String) arguments[0];
		String content = (String) arguments[1];
		
		String amt = (String) arguments[2];
		AnimationModel amtModel = null;
		if ("".equals(amt))
			amtModel = (AnimationModel) getAnimationModel().clone(null);
		else if ((" ".equals(amt)))
			amtModel = AnimationModel.createBlankModel(null);
		else {
			AnimationModel m = (AnimationModel) M.instance
					.getClientResource(amt + ".anmt");
			if (m != null)
				amtModel = (AnimationModel) m.clone(null);
		}
		String[] items = null;
		if ("".equals(arguments[3]))
			items = new String[0];
		else
			items = StringUtil.split((String) arguments[3], '|');
		String[] labels = new String[items.length];
		String[] actions = new String[items.length];
		int m = items.length;
		String[] split;
		for (int i = 0; i < m; i++) {
			split = StringUtil.split(items[i], '=');
			if (split.length == 2) {
				actions[i] = split[0];
				labels[i] = split[1];
			} else {
				actions[i] = null;
				labels[i] = split[0];
			}
		}
		DataProvider guideProvider = new DataProvider();
		guideProvider.setValue("anmt", amtModel);
		guideProvider.setValue("mess", content);
		guideProvider.setValue("script", script);
		PopupBox guideDialog = MainMIDlet.loadPopupBox(screenTag, null);

		guideProvider.bind(guideDialog, true);

		List list = (List) guideDialog.getWidget("meli");
		Widget guideWidget = null;
		if (list != null) {
			list.removeAllItems();
			for (int i = 0; i < actions.length; i++) {
				ListItem listitem = (ListItem) list.addItem(guideProvider);
				listitem.setText(labels[i]);
				listitem.setOnAction("ntguide(" + actions[i]
						+ ",this.datapd)");
				if (guideWidget == null)
					guideWidget = listitem;
			}
		}
		MainMIDlet.showPopupBox(guideDialog);

		if (guideWidget != null)
			GuideFrame.instance.showOperateGuide(null, guideWidget,guideDialog);
		script.pause();
		Object replyValue = this.replyValue;
		this.replyValue = null;
		return (replyValue == null) ? "" : replyValue;
	}
	
	/**
	 * Only "stepnpc" is handled; it opens the NPC menu and reports the message as consumed.
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {
		if("stepnpc".equals(identifier)){
			showNpcMenu();
		return true;
		}
		return false;
	}
	/**
	 * Clears the NPC window and path search first, then does nothing more while a battle is
	 * running. Android builds the popup, adds rows with the first task as guide target, and runs
	 * the talk script so its say lands in that popup. Other builds use the plain menu. The entity
	 * is recorded as RiskFrame.currentEntity only when a popup exists.
	 */
	public synchronized void showNpcMenu(){
		RiskFrame.removeWindowNpc();
		RiskFrame.freeFind1Way();
		Widget guideWidget = null;
	try {
		if(BattleScene.battle!=null)return;

		if(MainMIDlet.isAndroid()){
			try {
				getNpeMenuPop(npcMenuItem);
			} catch (Exception e) {
				Log.error("sNmAnd1:"+npcMenuItem+",",e);
			}
			try {
				if(npcMenuItem!=null){
					for(int j=0;j<npcMenuItem.length;j++){
						Widget menuItem = addMenuItemAnd(npcMenuItem[j]);
						if(menuItem!=null && guideWidget==null)guideWidget=menuItem;
					}
				}
			} catch (Exception e) {
				Log.error("sNmAnd2:"+npcMenuItem+",",e);
			}
			if(getScript()!=null)getScript().execute(false);
		}else{
			getNpeMenuPop();
		}
		if(npcMenu!=null){
			RiskFrame.currentEntity=this;
			MainMIDlet.showPopupBox(npcMenu);
			if(guideWidget != null)
				GuideFrame.instance.showOperateGuide(null, guideWidget,npcMenu);
		}
	} catch (Exception e)  {
		Log.error("Entity.showNpcMenu",e);
	}
	}

	public boolean isAnimState(int state) {
		return false;
	}
	public void setBattState(int state){
		
	}
	public AnimationModel getAnimationModel() {
		return character.getAnimationModel();
	}
	/**
	 * A non-null model is set only after clearing the current one; a null model is passed straight
	 * through.
	 */
	public void setAnimationModel(AnimationModel ani) {
		if(ani!=null)character.setAnimationModel(null);
		character.setAnimationModel(ani);
	}
	public int getX() {
		return character.getX();
	}
	public int getY() {
		return character.getY();
	}
	/**
	 * battFatt and zdOpt rest at -1 and the other counters at 0. initBattRoudVa resets the
	 * per-round group and initBattBegin the whole set.
	 */
	public  boolean battIsOK=false;
    public  int battlePos;
    public  int battFatt=-1;
    public  int battDef=0;
    public  int[] battProt;
	public  int fhasCatch=0;
    public  int battExit=0;
    public  int battCall;
    public  int battFJ=0;
    public int battfjHP=0;
    public int baohuOpt=0;//行保护的方法
    public int fangyuOpt=0;
    public int buzuoOpt=0;
    public int fuhOpt=0;//行复活的方法
    public int stopOpt=0;//行沉默的方法
    public int hulOpt=0;//行护理的方法
    public int zdOpt=-1;//行中毒
    public int qpOpt=0;
    public int ysOpt=0;//行隐身
    public int zxOpt=0;

    public int isfh=0;

    /**
     * Per-round reset: action choices, protection list and revive flag return to their resting
     * values, while statuses that last a whole battle are kept.
     */
    public void initBattRoudVa(){
	    battFatt=-1;
	    battDef=0;
	    battExit=0;//逃跑
	    battCall=0;
	    battFJ=0;
	    battfjHP=0;
	    battProt=null;
	    baohuOpt=0;//行保护的方法
	    fangyuOpt=0;
	    buzuoOpt=0;
	    isfh=0;
    }
    
    
    //初始
    public void initBattBegin(){
	    // Start-of-battle reset: the round reset plus the lasting statuses and all four effect
	    // vectors. Those vectors are shared with clones, so the clones are cleared too.
	    initBattRoudVa();
	    fhasCatch=0;
	    fuhOpt=0;//行复活的方法
	    stopOpt=0;//行沉默法
	    hulOpt=0;//行护理法
	    zdOpt=-1;//行中毒
	    qpOpt=0;
	    ysOpt=0;//行隐身
	    zxOpt=0;
	    wabAttEff.removeAllElements();
	    hotEffect.removeAllElements();
	    useHotEffect.removeAllElements();
	    bdSkilEffect.removeAllElements();
    }

    /**
     * Appends a protected position by copying into a longer array: null becomes [5], and adding 8
     * then gives [5,8].
     */
    public void setProt(int baohPos){
	    int[] temp;
		if(battProt==null){
			temp=new int[1];
			temp[0]=baohPos;
		}else{
			temp=new int[1+battProt.length];
			System.arraycopy(battProt,0,temp,0,battProt.length);
			temp[temp.length-1]=baohPos;
		}
		battProt=temp;
    }
    
    public  void setIsDead(boolean isdead){
	    this.isdead=isdead;
    }
    boolean isdead=false;
    public  boolean isshow=false;//是否要绘制
    public AnimationModel catchamt;
    public int catchamtDx,catchamtDy;
    /**
     * Queue of pending battle effects, each a String[] of at least three fields: [0] kind ("hp" or
     * other), [1] a number as text, [2] attack state (ATT_STATE_HIT or ATT_STATE_BLOW).
     */
    public  Vector battle_effect;
    public String[] effs;
    public final static byte ATT_STATE_HIT        = 0;
    public final static byte ATT_STATE_BLOW       = 1;
    /**
     * Replaces the whole queue with one entry and hides the effect. It drops the number models and
     * effs so the next runBattle_eff starts the new entry from scratch.
     */
    public void setBattle_eff(String[] battle_eff){
    	if(battle_effect==null)battle_effect=new Vector();
    	this.setShowBattle_eff(false);
		this.numBattleModel1=null;
		this.numBattleModel=null;
		this.numBattleModel2=null;
		effs=null;
    	battle_effect.removeAllElements();
    	battle_effect.addElement(battle_eff);
    }
	
	
	/**
	 * Empties the queue and number models but leaves isshow and effs alone.
	 */
	public boolean flushEff(){
		if(battle_effect!=null)battle_effect.removeAllElements();
		this.numBattleModel1=null;
		this.numBattleModel=null;
		this.numBattleModel2=null;

		return true;
	}

    /**
     * A null or empty name keeps the previous catch animation.
     */
    public void setCatchAmt(String amt){
        if(amt!=null&&!"".equals(amt)){
		    AnimationModel temp=(AnimationModel)M.instance.getClientResource(amt);
		    this.catchamt=(AnimationModel)temp.clone(null);
        }
    }
   
    /**
     * Called each frame while shown. A new head entry is only recorded in effs on the first call,
     * and later calls step its animation. "hp" with 0 plays the miss animation, a positive value
     * the ba_gj1 number and a negative one ba_gj2 with the absolute value. Other kinds use ba_eff
     * with the raw text. When the animation ends, the entry is dropped and display hidden. For
     * example ["hp","-35","0"] runs runBattleAttNum1("35").
     */
    public void runBattle_eff(){
    	if(!isshow)return;
    	if(catchamt!=null){
    		if(!catchamt.actionIsOver())
    		catchamt.run();
    	}
    	if(battle_effect!=null){
    		if(battle_effect.size()>0){
    		String[] effTemp=(String[])battle_effect.elementAt(0);
    		// Compares array identity, so an entry with the same contents as the previous one
    		// still counts as new.
    		if(effTemp == effs){
    		if(effs!=null){
	    		int value=Integer.parseInt(effs[1]);
	    		boolean isRunover=false;
	    		if("hp".equals(effs[0])){
	    			if(value==0){
	    				isRunover=battleWmzRun();
	    			}else if(value>0){
	    				isRunover=runBattleAttNum(value+"");
	    			}else{
	    				value=Math.abs(value);
	    				isRunover=runBattleAttNum1(value+"");
	    			}
	    		}else{
	    			isRunover=runBattleAttNum2(effs[1]);
	    		}
	    		if(isRunover){
		    		battle_effect.removeElementAt(0);
		    		this.setShowBattle_eff(false);
	    		}
    		}
    		}else{
    			effs=effTemp;
    		}
    		}
    	}
    }
    public  void setShowBattle_eff(boolean isshow){
    	this.isshow=isshow;
    }
    private LinkedHashtable effshow;
    public void addEffshow(String name,AnimationModel ani){
    	if(effshow==null)effshow=new LinkedHashtable();
    	effshow.put(name, ani);
    }
    /**
     * Creates the table on demand, so removing a name works even before anything was added.
     */
    public void removeEffshow(String name){
    	if(effshow==null)effshow=new LinkedHashtable();
    	effshow.remove(name);
    }
    public void drawEffect(Graphics g){
    	if(effshow==null)return;
    	Enumeration en=effshow.keys();
    	while (en.hasMoreElements()) {
			String key=(String)en.nextElement();
			AnimationModel ani=(AnimationModel)effshow.get(key);
			ani.draw(g, getX(), getY());
		}
    }
    /**
     * Steps every effect once and drops each one whose action has finished.
     */
    public void runEffect(){
    	if(effshow==null)return;
    	Enumeration en=effshow.keys();
    	while (en.hasMoreElements()) {
			String key=(String)en.nextElement();
			AnimationModel ani=(AnimationModel)effshow.get(key);
			ani.run();
			if(ani.actionIsOver())effshow.remove(key);
		}
    }
    private ActionWidget skillName;
    private int skillnamecont;
    /**
     * Clones the bubble template, "btalkr" for battlePos below 9 and "btalkl" otherwise, at
     * 120x80. For the low positions it sits left of the catch anchor, by 130 on Android or 80
     * elsewhere, and 35 higher off Android. An empty name clears it, and build failures are
     * logged.
     */
    public void setSkilName(String name){
    	if(name!=null&&!name.equals("")){
            Widget aWidget=UI.getControl(battlePos<9?"btalkr":"btalkl");
            TextArea textAr=null;
			try {
				skillName=(ActionWidget)aWidget.clone(null);
				
				skillName.setSize(120, 80);
				if(MainMIDlet.isAndroid()){
					skillName.setPosition(battlePos<9?catchamtDx-130:catchamtDx, catchamtDy-getCharacter().getHeight());
				}else{
					skillName.setPosition(battlePos<9?catchamtDx-80:catchamtDx, catchamtDy-getCharacter().getHeight()-35);
				}
				textAr=(TextArea)skillName.getWidget("txt");
				textAr.setText(name);
				textAr.measure(skillName);
				skillnamecont=0;
			} catch (Exception e) {
				Log.error("sSkilN1:"+aWidget);
				Log.error("sSkilN2:"+skillName);
				Log.error("sSkilN3:"+textAr);
			}
    	}else{
    		skillName=null;
    	}
    }
    /**
     * Paints for 10 calls. The 11th clears the name and moves the counter to 11, so later calls
     * paint nothing until a new name resets it to 0.
     */
    public void drawSkilName(Graphics g){
    	if(skillName==null)return;
    	if(skillnamecont<10){
    		skillName.paintImpl(g);
    		skillnamecont++;
    	}else if(skillnamecont==10){
    		this.setSkilName("");
    		skillnamecont++;
    	}
    }
    
    private ActionWidget talkWidget;
    private int talkMesCont;
    /**
     * Same bubble placement as setSkilName but without a try block, and the text lasts 15 paint
     * calls in drawTalk.
     */
    public void setTalkMes(String mes){
    	if(mes!=null&&!"".equals(mes)){
            Widget aWidget=UI.getControl(battlePos<9?"btalkr":"btalkl");
            talkWidget=(ActionWidget)aWidget.clone(null);
            talkWidget.setSize(120, 80);
            if(MainMIDlet.isAndroid()){
				talkWidget.setPosition(battlePos<9?catchamtDx-130:catchamtDx, catchamtDy-getCharacter().getHeight());
			}else{
				talkWidget.setPosition(battlePos<9?catchamtDx-80:catchamtDx, catchamtDy-getCharacter().getHeight()-35);
			}
            TextArea texar=(TextArea)talkWidget.getWidget("txt");
            texar.setText(mes);
            texar.measure(talkWidget);
            talkMesCont = 0;
    	}else{
    		talkWidget = null;
    	}
    }
    
    public void drawTalk(Graphics g){
    	if(talkWidget==null)return;
    	if(talkMesCont<15){
    		talkWidget.paintImpl(g);
    		talkMesCont++;
    	}else if(talkMesCont==15){
    		this.setTalkMes("");
    		talkMesCont++;
    	}
    }
    
    /**
     * Paints the entry recorded by runBattle_eff. A blow state adds the burst image 20 px above
     * the character, then the number model that matches the same value rules is drawn.
     */
    public void drawBattle_eff(Graphics g){
    	if(!isshow)return;
    	if(catchamt!=null){
    		catchamt.draw(g,catchamtDx,catchamtDy);
    	}
    	if(battle_effect!=null){
    		if(battle_effect.size()>0){
	    		if(effs!=null){
	    			int state=Integer.parseInt(effs[2]);
	    			if(state == ATT_STATE_BLOW){
	    				int y=getY() - getCharacter().getHeight() - 20 ;
            			GraphicsUtil.drawRegion(g, BattleScene.att_bao, 0,getX(), y, Graphics.HCENTER|Graphics.VCENTER);
	    			}
		    		int value=Integer.parseInt(effs[1]);
		    		if("hp".equals(effs[0])){
		    			if(value==0){
		    				paintBattleWmz(g);
		    			}else if(value>0){
		    				paintBattleAttNum(g);
		    			}else{
		    				value=Math.abs(value);
			    			paintBattleAttNum1(g);
		    			}
		    		}else{
		    			paintBattleAttNum2(g,effs[1]);
		    		}

	    		}
    		}
    	}
    }
    /**
     * The name sits above the top edge of the battle animation: 15 px above for monsters and 25 px
     * for everything else. Monsters, pets ("pet", "spet", "bpet") and all other creatures each get
     * their own text colors.
     */
    public void paintBattleNameHp(Graphics g,int x,int y){
    	
    	int finalY= Math.abs(getCharacter().getAnimationModel().data.top);
    if(isModule("mnst")){
    	int tempfinalY=y-finalY-15;
    	 GraphicsUtil.drawRimString(g,this.getName(), x, tempfinalY, Graphics.TOP|Graphics.HCENTER,  0x130000, 0x16d6ff,MainMIDlet.isAndroid()?60:40);
    }else{
    	int tempfinalY=y-finalY-25;
        // pets
         if(isModule("pet")||isModule("spet")||isModule("bpet")){
             GraphicsUtil.drawRimString(g,this.getName(), x, tempfinalY, Graphics.TOP|Graphics.HCENTER,  0x3a7104, 0xd6fc62,MainMIDlet.isAndroid()?60:40);
         }else{
     	 GraphicsUtil.drawRimString(g,this.getName(), x, tempfinalY, Graphics.TOP|Graphics.HCENTER,  0x11436, 0xfdfefa,MainMIDlet.isAndroid()?60:40);
         }
    }
    }
    /**
     * Places the bar 5 px above the top edge of the battle animation.
     */
    public void paintBattleHp(Graphics g,int x,int y){
    	int finalY= Math.abs(getCharacter().getAnimationModel().data.top);
    	int tempfinalY=y-finalY-5;
    	paintBattleHp(g,x,tempfinalY,getCurrentHp(),getMaxHp());
    }
    /**
     * A 30x7 grey frame holds a red 28 px track with a yellow fill for the current value: 50 of
     * 200 hp gives 50*28/200 = 7 px. Any value at or above max fills all 28 px. Zero or less shows
     * 1 px, and other small results are raised to 2. The graphics color is restored at the end.
     */
    private void paintBattleHp(Graphics g,int x,int y,int curhp,int maxhp){
    	int oldcolor=g.getColor();
        g.setColor(0xbfbeb1);
        int w=30;
        int finalx=(x-(w>>1));
        int h=7;
        g.fillRect(finalx, y, w, h);
        int width=w-2;
        g.setColor(0xe60011);
        g.fillRect(finalx+1, y+1, width, h-2);
        int dw=curhp>=maxhp?width:(curhp*width)/maxhp;
        if(curhp<=0){
        	dw=1;
        }else if(dw<=2){
        	dw=2;
        }
        g.setColor(0xffd329);
        g.fillRect(finalx+1, y+1, dw, h-2);
        g.setColor(0x3e012e);
        g.drawRect(finalx+1, y+1, width-1, h-3);

        g.setColor(oldcolor);
    }
    
    private AnimationModel att_miss;
    public void paintBattleWmz(Graphics g){
    	if(att_miss!=null)att_miss.draw(g);
    }
    
    /**
     * Builds the miss animation on first use, 20 px above the character at the catch anchor. It
     * returns true, and forgets the animation, on the frame it finishes.
     */
    public boolean battleWmzRun(){
    	if(att_miss==null){
    		AnimationModel temp=(AnimationModel)M.instance.getClientResource("ba_wmz.anmt");
    		att_miss=(AnimationModel)temp.clone(null);
    		att_miss.setPosition(catchamtDx, catchamtDy-getCharacter().getHeight()-20);
    	}
    	att_miss.run();
    	if(att_miss.actionIsOver()){
    		att_miss=null;
    		return true;
    	}
    	return false;
    }
    private AnimationModel numBattleModel;//+num
    public void paintBattleAttNum(Graphics g){
    	if(numBattleModel!=null)numBattleModel.draw(g);
    }
    
    /**
     * The number is set only when the model is created, so later calls ignore num until the run
     * ends and the model is cleared.
     */
    public boolean runBattleAttNum(String num){
    	if(numBattleModel==null){
    		AnimationModel temp=(AnimationModel)M.instance.getClientResource("ba_gj1.anmt");
    		temp.setElementPattern("1234567890", 7);//to draw
    		numBattleModel=(AnimationModel)temp.clone(null,true);
    		numBattleModel.setElementPosition(catchamtDx, catchamtDy-getCharacter().getHeight());
    		numBattleModel.setElementValue(num);
    	}
    	numBattleModel.run();
    	if(numBattleModel.actionIsOver()){
    		numBattleModel=null;
    		return true;
    	}
    	return false;
    }
    
    private AnimationModel numBattleModel1;//-num
    public void paintBattleAttNum1(Graphics g){
    	if(numBattleModel1!=null)numBattleModel1.draw(g);
    }
    
    /**
     * Unlike the other number models, this one is positioned at the entity's own x and y rather
     * than at the catch anchor.
     */
    public boolean runBattleAttNum1(String num){
    	if(numBattleModel1==null){
    		AnimationModel temp=(AnimationModel)M.instance.getClientResource("ba_gj2.anmt");
    		temp.setElementPattern("1234567890", 7);//to draw
    		numBattleModel1=(AnimationModel)temp.clone(null,true);
    		numBattleModel1.setElementPosition(getX(), getY()-getCharacter().getHeight());
    		numBattleModel1.setElementValue(num);
    	}
    	numBattleModel1.run();
    	if(numBattleModel1.actionIsOver()){
    		numBattleModel1=null;
    		return true;
    	}
    	return false;
    }
    
    private AnimationModel numBattleModel2;
    /**
     * The num argument is not used; the text was fixed when runBattleAttNum2 built the model.
     */
    public void paintBattleAttNum2(Graphics g,String num){
    	if(numBattleModel2!=null)numBattleModel2.draw(g);
    }
    
    /**
     * Its digit pattern also includes '+' and '-', so signed text from non-hp effects can be
     * shown.
     */
    public boolean runBattleAttNum2(String num){
    	if(numBattleModel2==null){
    		AnimationModel temp=(AnimationModel)M.instance.getClientResource("ba_eff.anmt");
    		temp.setElementPattern("1234567890+-", 7);//to draw
    		numBattleModel2=(AnimationModel)temp.clone(null,true);
    		numBattleModel2.setElementPosition(catchamtDx,	catchamtDy-getCharacter().getHeight());
			numBattleModel2.setElementValue(num);
    	}
    	numBattleModel2.run();
    	if(numBattleModel2.actionIsOver()){
    		numBattleModel2=null;
    		return true;
    	}
    	return false;
    }
    
    
    /**
     * After storing the value, an hp or mp change refreshes the matching combined key ("cbhp" or
     * "cbmp").
     */
    public void set(String property,int value){
    	super.set(property, value);
    	if("maxhp".equals(property)||"hp".equals(property))update("cbhp");
    	else if("maxmp".equals(property)||"mp".equals(property))update("cbmp");
    }
    public void set(String property,long value){
    	super.set(property, value);
    	if("mxexp".equals(property)||"exp".equals(property))update("cbexp");
    }

	
	/**
	 * The "cb" keys join two stored properties for display: hp 120 and maxhp 300 give "120／300",
	 * using the full-width slash.
	 */
	public Object getUserDefinedValue(String property) {
		if("cbhp".equals(property))return getCombinationValue("hp","maxhp");
		else if("cbmp".equals(property))return getCombinationValue("mp","maxmp");
		else if("cbexp".equals(property)) return getCombinationValue("exp", "mxexp");
		else if("cbhuol".equals(property) )return getCombinationValue("huol", "huolm");
		return super.getUserDefinedValue(property);
	}
	
	/**
	 * Returns null if either value is missing, so no half-filled pair is shown.
	 */
	public Object getCombinationValue(String property1,String property2){
		Object firstObj=super.getUserDefinedValue(property1);
		Object secondObj=super.getUserDefinedValue(property2);
		if(firstObj==null||secondObj==null)return null;
		else return new StringBuffer().append(firstObj).append("／").append(secondObj).toString();
	}
	
	public boolean procError(Protocol pt) {
		return false;
	}

	public boolean procSucc(Protocol pt) {
		return false;
	}

	/**
	 * Fills target, or a new Entity when target is null. battProt and the four effect Vectors are
	 * copied by reference, so changes made through either entity show in both. Entity fields not
	 * listed here are not copied by this method.
	 */
	public Entity clone(Entity target){
		Entity entity = target;
		if(entity==null)entity=new Entity();
		super.clone(entity);
		entity.battlePos=battlePos;
		entity.battFatt=battFatt;
		entity.battDef=battDef;
		entity.battProt=battProt;
		entity.fhasCatch=fhasCatch;
		entity.battExit=battExit;
		entity.battFJ=battFJ;
		entity.wabAttEff=wabAttEff;
		entity.hotEffect=hotEffect;
		entity.useHotEffect=useHotEffect;
		entity.bdSkilEffect=bdSkilEffect;
		return entity;
	}
	
	public Vector wabAttEff=new Vector();
	public Vector hotEffect=new Vector();
	public Vector useHotEffect=new Vector();
	public Vector bdSkilEffect=new Vector();

	/**
	 * Clears three of the effect lists but keeps bdSkilEffect, which only initBattBegin clears.
	 */
	public void freeEffect(){
		wabAttEff.removeAllElements();
		hotEffect.removeAllElements();
		useHotEffect.removeAllElements();
	}
	public void initSingleBSkill(){
	}

	public int getLevel(){
		return getInt("grade");
	}
	/**
	 * Negative values are reported as 0.
	 */
	public int getXiuWei(){
		return getInt("xiuw")<0?0:getInt("xiuw");
	}
	/**
	 * Hidden only when "idis" is exactly 1.
	 */
	public boolean isShowInMenu(){
		byte idis=getByte("idis");
		if(idis==1) return false;
		return true;
	}
	
	public void onRemove(int taskindex) {
		
	}
	/**
	 * Worker callback for the two animation tasks: TASK_ANMT_PLAY alerts the stored message if it
	 * is non-empty, and TASK_ANMT_PLAY1 closes the "anmtps" window if it is still open. Both
	 * return true, and any other id returns false.
	 */
	public boolean run(int taskindex) {
		if(taskindex==TASK_ANMT_PLAY){
			if(!"".equals(anmtMessage)&&anmtMessage!=null){
				MainMIDlet.alert(anmtMessage, 
					new String[]{"Quay l\u1ea1i"}, 
					new String[]{"close"}
				);
			}
			return true;
		}else if(taskindex==TASK_ANMT_PLAY1){
			Window windows = (Window)MainMIDlet.getDesktopWidget("anmtps");
			if(windows!=null){
				windows.remove();
			}
			return true;
		}
		
		return false;
	}
	public String getTaskName() {
		return "EntityTask "+getName();
	}

}
