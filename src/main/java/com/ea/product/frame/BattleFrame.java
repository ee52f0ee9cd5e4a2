/*
 * Runs the battle screen and answers the battle protocols sent by the server. procSucc reads a
 * battle-start message and fills two nine-slot teams. It swaps the teams so that the local or
 * watched player's side comes first. It then lays out the battle screen, copies its geometry into
 * BattleScene statics, and installs a new BattleScene as BattleScene.battle. onMessage passes each
 * UI message to three handlers in turn (battle menu, item use, skill use); each handler returns
 * false unless its own screen or popup is showing. The fields skill and useProp hold the last
 * entry whose description was shown, and the "ueske" and "usepe" confirm actions later use that
 * entry.
 */
package com.ea.product.frame;

import com.ea.engine.core.EaMIDlet;
import com.ea.engine.model.M;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.Widget;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.world.BattleScene;
import com.ea.product.world.Entity;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Single shared handler: getInstance creates it lazily, and the widget fields below point into the
 * cached battle screen until free or freeWidget clears them.
 */
public class BattleFrame implements MessageCallback,ProtocolListener,
	ProtocolConstants,Constants,FrameConstants{
	
	public static BattleFrame instance;
	
	/**
	 * Copied from MainMIDlet.logicHandle when this class initializes; the requests sent by
	 * "backview" and battlePk go through it.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	public static final int AUTO_BATTTLE_CONT = 20;
	
	public static int BATTLE_CONT = 0;
	public static int lastchose = 0;// 记录最近的一次选择，取消就使用
	public static int lastchoseType = 0;
	public static int lastRoleChoseType = 0;
	public static int lastRoleChoseIndex = 0;
	public static Item latRoleskil = null;
	public static int lastPetChoseType = 0;
	public static int lastPetChoseIndex = 0;
	public static Item latPetskil = null;
	
	public static BattleFrame getInstance(){
		if(instance == null){
			instance = new BattleFrame();
		}
		return instance;
	}
	
	/**
	 * Kept static, so every call to getBattleScreen reuses one loaded screen until free sets it
	 * back to null.
	 */
	private static Screen battleScreen;
	
	/**
	 * References into the "rhead" and "phead" parts of the battle screen, filled once when
	 * getBattleScreen first loads it.
	 */
	public Widget roleWidght;
	public Widget petWidght;
	public Widget roleHeadI;
	public Widget roleHPW;
	public Widget roleMPW;
	public Widget roleEXPW;
	public Widget roleLevel;
	
	public Animation petHeadAniW;
	public Widget petHPW;
	public Widget petMPW;
	public Widget petEXPW;
	public Widget petLevel;
	
	public Widget viewBattle;
	
	/**
	 * On the platforms checked in getBattleScreen, this is a container holding an "nqval" label;
	 * on all others it is itself a Text, and setNuqVal relies on that split.
	 */
	public Widget battleNq;
	public Image nqImage;
	public Widget battleNqVal;
	public Widget battleNqRect;
	
	/**
	 * The last non-empty skill shown by "gdes"; "ueske" uses it and then clears it.
	 */
	protected Item skill;
	
	/**
	 * Returns the battle screen. It loads the screen on the first call and otherwise binds a fresh
	 * data provider onto the cached screen.
	 */
	public Screen getBattleScreen(){
		DataProvider batData = new DataProvider();
		// These platforms show short-key slots, so each key gets an empty Item under "sk" plus the
		// key; procSucc later copies the usable skills into these slots.
		if (MainMIDlet.isNokiaN97()
				|| MainMIDlet.isAndroid() || MainMIDlet.isAndroid480()) {
			for (int i = 0; i < SkillFrame.shortKeys.length; i++) {
				batData.setValue("sk" + SkillFrame.shortKeys[i], new Item());
			}
		}
		// First load only: widget lookups are cached here, and the optional
		// "radd"/"radd1"/"padd"/"padd1" widgets are hidden when the layout contains them.
		if(battleScreen == null){
			battleScreen = MainMIDlet.loadScreen("batl",batData);
			roleWidght = battleScreen.getWidget("rhead");
			roleHeadI = roleWidght.getWidget("hanmt");
			roleHPW = roleWidght.getWidget("hpc");
			roleMPW = roleWidght.getWidget("mpc");
			roleEXPW = roleWidght.getWidget("expc");
			roleLevel = roleWidght.getWidget("levc");
			
			if(roleWidght.getWidget("radd")!=null)
				roleWidght.getWidget("radd").setIndividuallyVisible(false);
			if(roleWidght.getWidget("radd1")!=null)
				roleWidght.getWidget("radd1").setIndividuallyVisible(false);
			
			petWidght = battleScreen.getWidget("phead");
			petHeadAniW = (Animation)petWidght.getWidget("hanmt");
			petHPW = petWidght.getWidget("hpc");
			petMPW = petWidght.getWidget("mpc");
			petEXPW = petWidght.getWidget("expc");
			petLevel = petWidght.getWidget("levc");
			
			if(petWidght.getWidget("padd")!=null)
				petWidght.getWidget("padd").setIndividuallyVisible(false);
			if(petWidght.getWidget("padd1")!=null)
				petWidght.getWidget("padd1").setIndividuallyVisible(false);
			
			viewBattle = battleScreen.getWidget("viback");
			battleNq = battleScreen.getWidget("nuq");
			// Only these platforms load the anger image and the label and rect children; setNuqVal
			// uses the same platform test.
			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480() || MainMIDlet.isAndroid()){
				nqImage = M.instance.getResource("ui_nqt.cpng").getImage();
				battleNqVal = battleNq.getWidget("nqval");
				battleNqRect = battleNq.getWidget("nqrect");
			}
		}else{
			// Rebinding replaces the short-key items with the new empty ones built above, so the
			// old slot contents do not carry over into the next battle.
			batData.bind(battleScreen,true);
		}
		return battleScreen;
	}
	
	/**
	 * Tries the battle-menu handler first, then item use, then skill use; the first handler to
	 * return true stops the chain.
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {
		if (onBatlMessage(identifier, arguments))
			return true;
		if(onPropUseMessage(identifier, arguments))
			return true;
		if(onSkillUseMessage(identifier, arguments))
			return true;
		return false;
	}

	 /**
	 * 使用技能的消息
	 */
	protected boolean onSkillUseMessage(Object identifier, Object[] arguments) {
		// Acts only while the skill popup "baus" is on the desktop; otherwise it returns false so
		// the message can reach other handlers.
		Widget currentScr = MainMIDlet.getDesktopWidget("baus");
		if(currentScr == null)
			return false;
		// Back: closes the popup and returns to the battle menu, or to the risk screen when no
		// battle exists.
		if("paba".equals(identifier)){
			UI.callActionMethod(new Method("!back"));
			if (BattleScene.battle != null)
				BattleScene.battle.showMenu();
			else
				RiskFrame.instance.getRiskScreen().setCurrent();
			return true;
		}
		// Shows the description of the highlighted skill. An empty slot clears the text but leaves
		// the remembered skill as it was.
		if("gdes".equals(identifier)){
			Item data = (Item) arguments[0];
			String desc = "";
			// An empty Item keeps desc as "", so the description area is blanked.
			if(!data.isNull())
				desc = data.getSkillDesc();
			currentScr.getDataProvider().setValue("desc",desc);
			if(!data.isNull())
				skill = data;
			return true;
		}
		// arguments[0] is the chosen entry; its provider is the skill Item itself, so it is cast
		// directly.
		if("uesk".equals(identifier)){
			DataProvider data = (DataProvider)arguments[0];
			Item skil = (Item)data;
			// useskiljudge returns true when the skill must not be used; in that case the message
			// counts as handled and nothing changes.
			boolean isuse = useskiljudge(skil);
			if(isuse)
				return true;
			BattleScene.battle.setSkill(skil);
			UI.callActionMethod(new Method("!back"));
			BattleScene.battle.setState(BattleScene.SKILL_STATE);
			return true;
		}
		// Confirm action: uses the skill remembered by "gdes", resets the soft keys, and then
		// forgets the skill so that a second confirm with nothing selected is blocked.
		if("ueske".equals(identifier)){
			boolean isuse = useskiljudge(skill);
			if(isuse)
				return true;
			BattleScene.battle.setSkill(skill);
			UI.callActionMethod(new Method("!back"));
			BattleScene.battle.batSoftR(true);
			BattleScene.battle.setState(BattleScene.SKILL_STATE);
			skill = null;
			return true;
		}
		return false;
	}
	/**
	 * 指导员点击直接使用技能
	 */
	public void setGuidSkillB(){
		// Takes the skill chosen by the guide and runs the same steps as the "ueske" confirm,
		// without the usability check.
		Item skill = BattleScene.battle.getGuidSkil();
		BattleScene.battle.setSkill(skill);
		UI.callActionMethod(new Method("!back"));
		BattleScene.battle.batSoftR(true);
		BattleScene.battle.setState(BattleScene.SKILL_STATE);
		skill = null;
	}

	public void removeSkillProp() {

	}
	
	/**
	 * Returns true when the skill must not be used: null or empty, or refused for the acting side.
	 * getOPerObject 0 checks the role and 1 checks the pet; any other value lets the skill
	 * through.
	 */
	protected boolean useskiljudge(Item skill){
		if(skill == null||skill.isNull()){
			return true;
		}
		// 判断是否可以使用技能
		if(BattleScene.battle.getOPerObject() == 0){
			// Refusal shows an info message and blocks the skill.
			if(!BattleScene.battle.roleCanuseSkill(skill)){
				MainMIDlet.info("Kĩ năng không thể sử dụng");
				return true;
			}
		}else if(BattleScene.battle.getOPerObject() == 1){
			if(!BattleScene.battle.petCanuseSkill(skill)){
				MainMIDlet.info("Kĩ năng không thể sử dụng");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 使用道具的消息处理
	 */
	 protected boolean onPropUseMessage(Object identifier, Object[] arguments) {
		 // Acts only while the item popup "baup" is on the desktop.
		 Widget currentScr = MainMIDlet.getDesktopWidget("baup");
		if(currentScr == null)
			return false;
		// Back works as it does in the skill handler: the popup closes, then the battle menu
		// shows, or the risk screen when there is no battle.
		if("paba".equals(identifier)){
			UI.callActionMethod(new Method("!back"));
			if (BattleScene.battle != null)
				BattleScene.battle.showMenu();
			else
				RiskFrame.instance.getRiskScreen().setCurrent();
			return true;
		}else if("gdes".equals(identifier)){
			// The description adds a line with the item's count; the entry is remembered only when
			// it is not empty.
			Itemz data = (Itemz) arguments[0];
			String desc = "";
			if(!data.isNull()){
				desc = data.getItemSimpDesc();
				StringBuffer sb = new StringBuffer();
				sb.append(desc).append("<br/>").append(Item.getDescTag("Số lượng",data.getNumber()+""));
				desc = sb.toString();
			}
			currentScr.getDataProvider().setValue("desc",desc);
			if(!data.isNull())
				useProp = data;
			return true;
		}else if("chag".equals(identifier)){
			if(arguments.length > 0){
				int id = Integer.parseInt((String)arguments[0]);
				packageID = (short)id;
				ItemFrame.instance.chageBag(id,2);
			}else{
				// Tab cycle without an argument: 0 goes to 1, 1 goes to 2 and jumps to 3, and 3 is
				// kept only when VIPPackageView is true, otherwise it becomes 0. From 3, the next
				// value is 4, which wraps to 0, so tab 2 is never reached here.
				packageID++;
				if(packageID == 2){
					packageID = 3;
				}
				if(packageID == 3){
					packageID = ItemFrame.instance.VIPPackageView()?(short)3:(short)0;
				}else if(packageID > 3){
					packageID = 0;
				}
				// Firing the tab's own action event makes it run its normal selection handling for
				// the new index.
				ListItem pag0 = (ListItem)currentScr.getWidget("pag"+packageID);
				pag0.processActionEvent();
			}
			return true;
		}else if("usep".equals(identifier)){
			DataProvider data = (DataProvider)arguments[0];
			Itemz itemz = (Itemz)data;
			boolean canuse = usePropjudge(itemz);
			if(canuse)
				return true;
			BattleScene.battle.setProp(packageID,itemz);
			UI.callActionMethod(new Method("!back"));
			BattleScene.battle.setState(BattleScene.PROP_STATE);
			return true;
		}else if("usepe".equals(identifier)){
			// Confirm action: the tab comes from the remembered item's "packageID" value, not from
			// the current packageID, and the remembered item is cleared afterwards.
			boolean canuse = usePropjudge(useProp);
			if(canuse)
				return true;
			BattleScene.battle.setProp((short)useProp.getInt("packageID"),useProp);
			UI.callActionMethod(new Method("!back"));
			BattleScene.battle.batSoftR(true);
			BattleScene.battle.setState(BattleScene.PROP_STATE);
			useProp = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true to block the item: nothing selected, or the item grade is above the player's
	 * "grade". For example, a grade 30 item with a grade 25 player is refused.
	 */
	protected boolean usePropjudge(Itemz itemz){
		if(itemz == null||itemz.isNull()){
			MainMIDlet.info("Hãy chọn vật phẩm");
			return true;
		}
		if(itemz.getItemGrade()>Player.player.getInt("grade")){
			MainMIDlet.info("Cấp đạo cụ này lớn hơn  cấp nhân vật");
			return true;
		}
		return false;
	}
	
	/**
	 * The last non-empty item shown by "gdes", used by "usepe".
	 */
	protected Itemz useProp;
	/**
	 * Index of the bag tab currently shown, set by "chag" and passed along by "usep".
	 */
	public short packageID;
	
	/**
	 * 战斗消息处理
	 */
	protected boolean onBatlMessage(Object identifier, Object[] arguments){
		// Handles messages only while "batl" is the current screen and a battle exists.
		String screenId = UI.getCurrentScreen().name;
		if(!"batl".equals(screenId))
			return false;
		if(BattleScene.battle == null)
			return false;
		// An entry of the role or pet menu closes that menu, so the target choice on "bat" gets the keys.
		if(",att,uskil,uprop,catch,prote,call,defe,flee,zdzd,".indexOf(","+identifier+",") >= 0)
			MainMIDlet.removePopupBox();
		// Sends a request with main command 9 and sub command 13 and no payload.
		if("backview".equals(identifier)){
			logicHandle.createProtocol((byte) 9, (byte) 13).send();
			return true;
		}else if("usek".equals(identifier)){
			if (BattleScene.battle != null && BattleScene.battle.isView())
				return true;
			Widget roleMenu = MainMIDlet.getDesktopWidget("rome");
			if(roleMenu == null)
				return true;
			// If battleShortKey refuses, the method returns false, so onMessage goes on to the
			// item and skill handlers, which do nothing unless their popups are open.
			int key = Integer.parseInt((String) arguments[0]);
			boolean canuse = battleShortKey(key);
			if (!canuse)
				return false;
			// Most platforms close the popup; N97 and Android480 instead reset the soft keys and
			// remove the buffered "rome" widget. Plain Android takes the first path.
			if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480())
				MainMIDlet.removePopupBox();
			else{
				BattleScene.battle.batSoftR(true);
				instance.getBattleScreen().getBufferWidget("rome").remove();
			}
			return true;
		}else if("opback".equals(identifier)){
			// Going back only changes state while the battle is in a menu state.
			if (BattleScene.battle.isMenuState()) {
				BattleScene.battle.setState(BattleScene.MENU_STATE);
				BattleScene.battle.batSoftR(false);
			}
			return true;
		}else if("att".equals(identifier)){
			BattleScene.battle.setState(BattleScene.CHOOSE_STATE);
			return true;
		}else if("uskil".equals(identifier)){
			BattleScene.battle.showSkilScreen();
			return true;
		}else if("uprop".equals(identifier)){
			BattleScene.battle.showPorpScreen();
			return true;
		}else if("catch".equals(identifier)){
			BattleScene.battle.setState(BattleScene.CATCHPET_STATE);
			BattleScene.battle.batSoftR(true);
			return true;
		}else if("prote".equals(identifier)){
			BattleScene.battle.setState(BattleScene.PROTECT_STATE);
			BattleScene.battle.batSoftR(true);
			return true;
		}else if("call".equals(identifier)){
			CreatureFrame.instance.showPetListWidget("battlepet",null);
			return true;
		}else if("defe".equals(identifier)){
			BattleScene.battle.setDefense();
			return true;
		}else if("flee".equals(identifier)){
			BattleScene.battle.setEscAp();
			return true;
		}else if("qxzd".equals(identifier)){
			BattleScene.battle.cancelAtt();
			return true;
		}else if("zdzd".equals(identifier)){
			BattleScene.battle.setMenuActionAutoBattle();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Prepares the client for a battle: frees any earlier battle scene, stops every cached
	 * player's character and a role timer task, and pauses patrol movement when both player flags
	 * are set.
	 */
	public void initBeginBattle(){
		Player.player.setBattleContnue();
		if(BattleScene.battle!=null)
			BattleScene.battle.comBattleFree();
		Player tem=null;
		Enumeration values = RiskScene.selfCache.elements();
		while(values.hasMoreElements()){
			tem = (Player)values.nextElement();
			if(tem.getCharacter()!=null)
				tem.getCharacter().stop();
		}
		SkillFrame.instance.stopRoleTimerTask(5256704);
		if (Player.player.isClose()&& Player.player.isZdxl())
			Player.player.getCharacter().pausePatrolMove();
		// If a text-entry Form is showing, its first item must be a TextField. That text is saved
		// into ChatFrame.changeMess, and the display goes back to the canvas so the battle can
		// draw.
		Displayable disp = EaMIDlet.getInstance().getDisplay().getCurrent();
		if(disp instanceof Form){
			Form form = (Form)disp;
			String text = ((TextField)form.get(0)).getString();
			ChatFrame.getInstance().changeMess=text;
			EaMIDlet.getInstance().getDisplay().setCurrent(EaMIDlet.getCanvas());
		}
	}
	
	/**
	 * Reads fields in exactly the order the server writes them; reading one out of order would
	 * shift every later value. Any command not listed here returns true only when its main command
	 * is 9.
	 */
	public boolean procSucc(Protocol pt){
		switch(pt.combineCommand()){
			// 2298 and 2303 share one path. Only 2298 carries a round number; 2303 starts at round
			// 1.
			case 2298:
			case 2303:{
				System.out.println("进入战斗");
				initBeginBattle();
				short round = 1;
				if(pt.combineCommand()==2298){
					round = pt.readShort();
				}
				// A single byte of 0 marks a single battle, which later calls cloneSingBattle.
				byte single = pt.readByte();
				boolean initSingle = (single == 0);
				//解析固定的战斗位置
				Entity[] oneTeam = new Entity[9];
				// Each entry carries a position, a kind mark (0 player, 1 pet, 2 monster) and the
				// entity's own data. Positions 0 to 8 go to the first team, and higher ones go to
				// the second team at slot pos%9. For example, pos 11 lands in twoTeam[2] with
				// battlePos 11.
				Entity[] twoTeam = new Entity[9];
				short batNum = pt.readShort();
				// A mark outside 0 to 2 matches no case, and nothing more is read for that entry.
				for(int i=0;i<batNum;i++){
					System.out.println("batNum==="+batNum);
					short pos = pt.readShort();
					System.out.println("pos==="+pos);
					byte mark = pt.readByte();
					System.out.println("mark==="+mark);
					switch(mark){
						case 0:{
							System.out.println("玩家");
							if(pos/9== 0){
								oneTeam[pos%9] = new Player(pt.getInputStream(),"brle",true);
								oneTeam[pos%9].battlePos = pos;
							}else{
								twoTeam[pos%9] = new Player(pt.getInputStream(),"brle",true);
								twoTeam[pos%9].battlePos = pos;
							}
							break;
						}
						case 1:{
							System.out.println("宠物");
							if(pos/9== 0){
								oneTeam[pos%9] = new Ghost(pt.getInputStream(),"bpet");
								oneTeam[pos%9].battlePos = pos;
							}else{
								twoTeam[pos%9] = new Ghost(pt.getInputStream(),"bpet");
								twoTeam[pos%9].battlePos = pos;
							}
							break;
						}
						case 2:{
							System.out.println("怪物");
							if(pos/9== 0){
								oneTeam[pos%9] = new Ghost(pt.getInputStream(),"mnst");
								oneTeam[pos%9].battlePos = pos;
							}else{
								twoTeam[pos%9] = new Ghost(pt.getInputStream(),"mnst");
								twoTeam[pos%9].battlePos = pos;
							}
							break;
						}
					}
				}
				//环境参数
				String zftag1 = pt.readUTF();
				// The two strings are passed to initBattleZf per side, so they are swapped
				// together with the teams.
				String zftag2 = pt.readUTF();
				
				//判断左场和右场。
				Entity[] oneTeamEnd = new Entity[9];
				// ischange stays true unless a Player in the first team has the local player's id.
				// For example, if the local player is at pos 12, it sits in the second team,
				// ischange is true, and that team becomes oneTeamEnd.
				Entity[] twoTeamEnd = new Entity[9];
				boolean ischange = true;
				int i,length;
				for(i=0,length=oneTeam.length;i<length;i++){
					if(oneTeam[i]==null){
						continue;
					}
					if(!(oneTeam[i] instanceof Player))
						continue;
					else{
						if(oneTeam[i].getId() == Player.player.getId()){
							ischange = false;
							break;
						}else{
							continue;
						}
					}
				}
					// After the swap, the local player's side is always the first team handed to
					// BattleScene.
					oneTeamEnd = (ischange?twoTeam:oneTeam);
					twoTeamEnd = (ischange?oneTeam:twoTeam);
					String zf1End = (ischange?zftag2:zftag1);
					String zf2End = (ischange?zftag1:zftag2);
					
				// The screen must be current before its widgets are measured below.
				Screen battleScreen = getBattleScreen();// 得到widget
				MainMIDlet.setCurrentScreen(battleScreen);
				DataProvider batData = battleScreen.getDataProvider();
				// Refills the short-key slots: every slot is cleared first, then each key with a
				// skill id gets a copy of a usable skill.
				if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid() || MainMIDlet.isAndroid480()) {
					if (batData != null) {
						for (int i1 = 0; i1 < SkillFrame.shortKeys.length; i1++) {
							((Item) batData.getValue("sk"
									+ SkillFrame.shortKeys[i1])).setNull();
						}
						Item skill;
						Item skid;
						Item itemfb;
						int fblevel;
						byte canus;
						short skilGrade;
						Integer skillid;
						// A key with no skill id, or id 0, leaves its slot empty.
						for (int i1 = 0; i1 < SkillFrame.shortKeys.length; i1++) {
							skillid = (Integer) SkillFrame.batttshortkey
									.get(new Integer(
											SkillFrame.shortKeys[i1]));
							if (skillid == null || skillid.intValue() == 0)
								continue;
							// A learned skill wins. Otherwise an fb skill is accepted only when an
							// fb item exists and the skill's "grade" is at most the item's
							// "level": grade 5 with level 3 is dropped, and grade 3 with level 5
							// is kept.
							skill = (Item) Player.player.studySkill
									.get(skillid);
							if (skill == null) {
								skill = Player.player
										.getFbSkillById(skillid);
								if (skill != null) {
									itemfb = Player.player.getFbItem();
									if (itemfb == null || itemfb.isNull()) {
										skill = null;
									} else {
										fblevel = itemfb.getInt("level");
										skilGrade = skill.getShort("grade");
										if (skilGrade > fblevel) {
											skill = null;
										}
									}
								}
							}
							if (skill != null) {

								// Skills whose "caus" is 0 are left out of the slots.
								canus = skill.getByte("caus");
								if (canus == 0)
									continue;
								skid = ((Item) batData.getValue(
										"sk"
												+ SkillFrame.shortKeys[i1]));
								// The skill's values are copied into the existing slot Item, which
								// is then updated, so the object the screen is bound to stays the
								// same.
								skill.clone(skid);
								skid.update();
							}
						}
					}
				}
				ActionWidget battleWidget = (ActionWidget)battleScreen.getWidget("bat");
				// Revalidates the layout so the sizes and positions read next match the current
				// screen.
				UI.getCanvas().forceRevalidate();
				BattleScene.BATTLE_WIDTH = battleWidget.getWidth();
				BattleScene.BATTLE_HEIGHT = battleWidget.getHeight();
				Widget rountArr = battleScreen.getWidget("baro");
				// The round and timer anchors are widget centres. For example, x 10 and width 40
				// give 10 + 20 = 30.
				BattleScene.BATTLE_ROUND_X = rountArr.x + (rountArr.width>>1);
				BattleScene.BATTLE_ROUND_Y = rountArr.y + (rountArr.height>>1);
				Widget timeArr = battleScreen.getWidget("bati");
				BattleScene.BATTLE_TIME_X = timeArr.x + (timeArr.width>>1);
				BattleScene.BATTLE_TIME_Y = timeArr.y + (timeArr.height>>1);
				// 怒气
				if(null != battleNq){
					// Shows the player's current "anger" value before the scene starts.
					setNuqVal(Player.player.getInt("anger")+"");
				}
				// The scene is fully set up (teams, single-battle copy, menu state, input
				// listener, dimmed map, tasks) before it is published as BattleScene.battle, so
				// code that checks for a battle never sees one that is half built.
				BattleScene bs = new BattleScene(initSingle,round);
				bs.setView(false);
				bs.initBattleTeam(oneTeamEnd,twoTeamEnd,ischange);
				bs.initBattleZf(zf1End,zf2End);
				if(initSingle){
					bs.cloneSingBattle();
				}
				bs.setState(BattleScene.MENU_STATE);
				//为战斗地图绑定处理输入事件
				battleWidget.setInteractionListener(BattleScene.INTERACTION_BATTLE,bs);
				// Hides the map characters and lays a translucent mask over the map while the
				// battle is shown.
				RiskScene.risk.getBoard().setCharactersVisible(false);
				RiskScene.risk.getBoard().setTransparenceMaskEnable(0x5F000000);
				bs.initBattleTask();
				BattleScene.battle = bs;
				return true;
			}
			// Spectating: the entity list has the same layout as above, but the side swap uses the
			// watched role's id and there is no single flag.
			case 2316:{
				// 观战
				initBeginBattle();
				// This id takes the place of the local player's id when choosing which team goes
				// first.
				int viewId = pt.readInt();
				short round = pt.readShort();
				short batNum = pt.readShort();
				Entity[] oneTeam = new Entity[9];
				Entity[] twoTeam = new Entity[9];
				for(int i=0;i<batNum;i++){
					short pos = pt.readShort();
					byte mark = pt.readByte();
					switch(mark){
						case 0:{
							if(pos/9== 0){
								oneTeam[pos%9] = new Player(pt.getInputStream(),"brle",true);
								oneTeam[pos%9].battlePos = pos;
							}else{
								twoTeam[pos%9] = new Player(pt.getInputStream(),"brle",true);
								twoTeam[pos%9].battlePos = pos;
							}
							break;
						}
						case 1:{
							if(pos/9== 0){
								oneTeam[pos%9] = new Ghost(pt.getInputStream(),"bpet");
								oneTeam[pos%9].battlePos = pos;
							}else{
								twoTeam[pos%9] = new Ghost(pt.getInputStream(),"bpet");
								twoTeam[pos%9].battlePos = pos;
							}
							break;
						}
						case 2:{
							if(pos/9== 0){
								oneTeam[pos%9] = new Ghost(pt.getInputStream(),"mnst");
								oneTeam[pos%9].battlePos = pos;
							}else{
								twoTeam[pos%9] = new Ghost(pt.getInputStream(),"mnst");
								twoTeam[pos%9].battlePos = pos;
							}
							break;
						}
					}
				}
				String zftag1 = pt.readUTF();
				String zftag2 = pt.readUTF();
				
				//判断左场和右场。
				Entity[] oneTeamEnd = new Entity[9];
				Entity[] twoTeamEnd = new Entity[9];
				boolean ischange = true;
				for(int i=0;i<oneTeam.length;i++){
					if(oneTeam[i]!=null && oneTeam[i] instanceof Player
							&& oneTeam[i].getId() == viewId){
						ischange = false;
						break;
					}
				}
				oneTeamEnd = (ischange?twoTeam:oneTeam);
				twoTeamEnd = (ischange?oneTeam:twoTeam);
				String zf1End = (ischange?zftag2:zftag1);
				String zf2End = (ischange?zftag1:zftag2);
				
				Screen battleScreen = getBattleScreen();
				MainMIDlet.setCurrentScreen(battleScreen);
				ActionWidget battleWidget = (ActionWidget)battleScreen.getWidget("bat");
				UI.getCanvas().forceRevalidate();
				BattleScene.BATTLE_WIDTH = battleWidget.getWidth();
				BattleScene.BATTLE_HEIGHT = battleWidget.getHeight();
				Widget rountArr = battleScreen.getWidget("baro");
				BattleScene.BATTLE_ROUND_X = rountArr.x + (rountArr.width>>1);
				BattleScene.BATTLE_ROUND_Y = rountArr.y + (rountArr.height>>1);
				Widget timeArr = battleScreen.getWidget("bati");
				BattleScene.BATTLE_TIME_X = timeArr.x + (timeArr.width>>1);
				BattleScene.BATTLE_TIME_Y = timeArr.y + (timeArr.height>>1);
				// Spectated battles are never single, are marked as viewing, and start in the wait
				// state without short keys or anger.
				BattleScene bs = new BattleScene(false,round);
				bs.setView(true);
				bs.initBattleTeam(oneTeamEnd,twoTeamEnd,ischange);
				bs.initBattleZf(zf1End,zf2End);
				bs.setState(BattleScene.WAIT_STATE);
				battleWidget.setInteractionListener(BattleScene.INTERACTION_BATTLE,bs);
				RiskScene.risk.getBoard().setCharactersVisible(false);
				RiskScene.risk.getBoard().setTransparenceMaskEnable(0x5F000000);
				bs.initBattleTask();
				BattleScene.battle = bs;
				return true;
			}
			// Ends only a non-single battle, after dropping its queued protocols.
			case 2299:{
				if(BattleScene.battle!=null&&!BattleScene.battle.isSingle()){
					BattleScene.battle.removePtAll();
					BattleScene.battle.setBattleEnd(true);
				}
				return true;
			}
			// Replaces any queued protocols with this one.
			case 2300:{
				if(BattleScene.battle!=null){
					BattleScene.battle.removePtAll();
					BattleScene.battle.addPtVec(new Protocol[]{pt});
				}
				return true;
			}
			// Passes the stream straight to the battle for it to read.
			case 2301:{
				if(BattleScene.battle!=null)
					BattleScene.battle.synop(pt.getInputStream());
				return true;
			}
			// Appends this protocol to the battle's queue without dropping earlier ones.
			case 2302:{
				if(BattleScene.battle!=null){
					BattleScene.battle.addPtVec(new Protocol[]{pt});
				}
				return true;
			}
			// Consumed with no action.
			case 2305:{
				
				return true;
			}
			// The anger value is read even when no battle exists, but it is shown only during a
			// battle.
			case 2296:{
				int value = pt.readInt();
				if(BattleScene.battle!=null){
					if(null != battleNq){
						setNuqVal(value+"");
					}
				}
				return true;
			}
			// Both commands end any running battle, single or not, after clearing its queue.
			case 2297:
			case 2317:{
				if(BattleScene.battle!=null){
					BattleScene.battle.removePtAll();
					BattleScene.battle.setBattleEnd(true);
				}
				return true;
			}
		
		}
		return pt.cmdMain == 9;
	}
	
	/**
	 * Writes the anger value to a Text on most platforms, or to the "nqval" label on the platforms
	 * set up in getBattleScreen.
	 */
	public void setNuqVal(String value) {
		if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480() && !MainMIDlet.isAndroid()) {
			((Text) battleNq).setText(value);
		} else {
			((Label) battleNq.getWidget("nqval")).setText(value);
		}

	}
	
	/**
	 * Protocol errors are never consumed here.
	 */
	public boolean procError(Protocol pt) {

		return false;
	}
	
	/**
	 * Returns true and puts the battle into skill state when the key maps to a usable skill;
	 * otherwise it shows a message and returns false.
	 */
	public boolean battleShortKey(int key){
		// A missing mapping or id 0 means the key is unassigned.
		Integer skillid = (Integer)SkillFrame.batttshortkey.get(new Integer(key));
		if(skillid==null||skillid.intValue()==0){
			MainMIDlet.info(UI.getMessage("shortkey_msg2"));
			return false;
		}
		Item skill = (Item)Player.player.studySkill.get(skillid);
		Item fbItem = Player.player.getFbItem();
		// fb skills are used only when an fb item exists and its "level" is at least the skill's
		// "grade", the same rule procSucc applies when filling slots.
		if(skill == null && fbItem != null){
			Item skillFB = Player.player.getFbSkillById(skillid);
			if(skillFB != null && fbItem.getInt("level") >= skillFB.getShort("grade"))
				skill = skillFB;
			else
				skill = null;
		}
		if(skill == null){
			MainMIDlet.info(UI.getMessage("shortkey_msg2"));
			return false;
		}
		// "caus" of 0 marks a skill that cannot be used in battle.
		byte canus = skill.getByte("caus");
		if(canus == 0){
			MainMIDlet.info(UI.getMessage("shortkey_msg3"));
			return false;
		}
		// Only the role side gets the extra usability check here; for any other acting side the
		// skill goes straight through.
		if(BattleScene.battle.getOPerObject()==0){
			if(!BattleScene.battle.roleCanuseSkill(skill)){
				MainMIDlet.info(UI.getMessage("shortkey_msg3"));
				return false;
			}
		}
		BattleScene.battle.setSkill(skill);
		BattleScene.battle.setState(BattleScene.SKILL_STATE);
		return true;
	}
	
	/**
	 * Sends a request with main command 9 and sub command 10 carrying the target role id.
	 */
	public static void battlePk(int role_id){
		logicHandle.createProtocol((byte) 9, (byte) 10).writeInt(role_id).send();
	}
	
	/**
	 * Dropping the cached screen makes the next getBattleScreen reload it and look up the widgets
	 * again.
	 */
	public void free() {
		freeWidget();
		battleScreen = null;
	}
	
	/**
	 * Clears the remembered skill and item and the head and bar widget references.
	 */
	public void freeWidget(){
		skill = null;
		useProp = null;
		roleWidght = null;
		petWidght = null;
		roleHeadI = null;
		roleHPW = null;
		roleMPW = null;
		roleEXPW = null;
		roleLevel = null;
		petHeadAniW = null;
		petHPW = null;
		petMPW = null;
		petEXPW = null;
		petLevel = null;
	}
	
}
