/*
 * Handles the player's pets: it reacts to UI action messages and to server protocol replies.
 * onMessage offers each identifier to goScreenMessage, onPetListMessage, onPetAttributeMessage and
 * the Android hook in that order, and stops at the first one that returns true. The list handler
 * acts only while the "plst" screen is on the desktop, and the attribute handler only while "ptif"
 * or "ptadt" is. Most user actions end in a logicHandle.createProtocol(...).send() request, and
 * procSucc applies replies to the Ghost objects in Player.player.petHash and refreshes whichever
 * screens are open. The fields curOptionPet, curItemz, curItem, packageID, filter and the static
 * widgetFlag carry selections from one message to the next, so an action such as "use" or "eequ"
 * depends on an earlier "ptltmenu" or "menu" having set them.
 */
package com.ea.product.frame;

import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.M;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.world.BattleScene;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.BooleanUtil;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

import java.util.Vector;

//宠物框架
public class CreatureFrame implements MessageCallback, ProtocolListener, ProtocolConstants, FrameConstants, Constants
{
	/**
	 * Public and static; getInstance creates it on first use and returns that same object on later
	 * calls.
	 */
	public static CreatureFrame instance;
	
	public static CreatureFrame getInstance()
	{
		if(instance == null)
		{
			instance = new CreatureFrame();
		}
		return instance;
	}

	/**
	 * Handler order decides ownership of shared identifiers. "chag", "gdes" and "menu" exist in
	 * both the list and the attribute handler, and the list handler claims them whenever "plst" is
	 * on the desktop. The result is false only when no handler claimed the identifier.
	 */
	public boolean onMessage(Object identifier, Object[] arguments)
	{
		if(goScreenMessage(identifier, arguments))
		{
			return true;
		}
		if(onPetListMessage(identifier, arguments))
		{
			return true;
		}
		if(onPetAttributeMessage(identifier, arguments))
		{
			return true;
		}
		if(onPetInfoMessageAndroid(identifier, arguments))
		{
			return true;
		}
		return false;
	}
	
	//android 使用
	protected boolean onPetInfoMessageAndroid(Object identifier, Object[] arguments)
	{
		// Always false here, so the chain ends unclaimed; being protected, it can be overridden by
		// a subclass.
		return false;
	}
	
	//屏幕跳转
	protected boolean goScreenMessage(Object identifier, Object[] arguments)
	{
		// Only "go" is handled. arguments[0] must be a String screen id, and an unknown id returns
		// false so the later handlers still get the message.
		if(!"go".equals(identifier))
		{
			return false;
		}
		
		// For "ptif", showPetInfo opens the unlocked view of curOptionPet and does nothing when no
		// pet is selected.
		String screenId = (String)arguments[0];
		if("plst".equals(screenId)) //宠物列表
		{
			// Passing a null pet makes showPetListWidget select the first owned pet, if there is
			// one.
			showPetListWidget("normal", null);
			return true;
		}
		else if("ptif".equals(screenId)) //宠物信息
		{
			//当前选择的宠物
			showPetInfo(curOptionPet, false);
			return true;
		}
		return false;
	}
	
	protected boolean onPetListMessage(Object identifier, Object[] arguments)
	{
		//宠物列表
		Widget widget = MainMIDlet.getDesktopWidget( "plst");
		// Without the pet list on the desktop, every identifier falls through to
		// onPetAttributeMessage. The widget variable is later pointed at the popup menu in
		// "ptltmenu".
		if(widget == null)
		{
			return false;
		}
		
		// Reached from the lock alert in "ptltmenu". The item is used with mode 0 and the player's
		// id, while "use" below passes mode 1 and the pet's id.
		if("usekzs".equals(identifier)) //使用空置束 打开
		{
			DataProvider data = checkPackagePetKZS();
			// A null result means no "kzs" item was found in any package the player can open; the
			// notice stays up for 3000 ms.
			if(data == null)
			{
				MainMIDlet.info( "H\u00e3y \u0111\u1ebfn th\u01b0\u01a1ng th\u00e0nh mua: \u0110\u00e1 m\u1edf r\u1ed9ng b\u1ea3ng th\u00fa nu\u00f4i", 3000); //"请到商城购买: 打开空置束",
				return true;
			}
			
			//使用空置束
			ItemFrame.instance.useItem((short)data.getIntValue("pkge"), (Itemz)data.getValue("datas"), (byte)0, Player.player.getId());
			return true;
		}
		else if("plbk".equals(identifier)) //宠物列表后退
		{
			//关闭宠物列表 后退
			UI.callActionMethod(new Method("!back"));
			
			//显示菜单
			if(BattleScene.battle != null)
			{
				// The back step runs first, and the battle menu is shown again only when a battle
				// scene exists.
				BattleScene.battle.showMenu();
			}
			return true;
		}
		else if("state".equals(identifier)) //是否出战 Battle
		{
			//正在选中宠物 判空
			if(curOptionPet == null || curOptionPet.isNull())
			{
				return true;
			}
			
			//宠物id
			int id = curOptionPet.getInt("id");
			//宠物状态
			byte petState = curOptionPet.getByte("batt");
			
			// Toggles only bit 0x01 of the local "batt" copy and leaves 0x02, which "show"
			// toggles, untouched; e.g. batt 2 becomes 3 and batt 3 becomes 2. The pet object is
			// not changed here. 3331 in procSucc, which equals 13*256+3, is where "batt" is
			// rewritten.
			if((petState&0x01) == 0) //出战
			{
				petState |= 0x01;
			}
			else //休息
			{
				petState &= ~0x01;
			}
			
			//宠物状态
			logicHandle.createProtocol((byte)13, (byte)3).writeInt(id).writeByte(petState).send();
			return true;
		}
		else if("show".equals(identifier)) //是否显示 Zshi
		{
			//正在选中宠物 判空
			if(curOptionPet == null || curOptionPet.isNull())
			{
				return true;
			}
			
			//宠物id
			int id = curOptionPet.getInt("id");
			//宠物状态
			byte petState = curOptionPet.getByte("batt");
			
			// Same toggle on bit 0x02; e.g. batt 1 becomes 3 and 3 becomes 1, and both branches
			// send the same request as "state".
			if((petState&0x02) == 0) //显示
			{
				petState |= 0x02;
			}
			else //休息
			{
				petState &= ~0x02;
			}
			
			//宠物状态
			logicHandle.createProtocol((byte)13, (byte)3).writeInt(id).writeByte(petState).send();
			return true;
		}
		else if("chname".equals(identifier)) //改名
		{
			//显示输入框
			TextField textField = new TextField();
			// Input is capped at 5 characters. The onChange script names changepetname(this), the
			// next branch, which casts arguments[0] to this TextField.
			textField.setMaxSize(5);
			textField.setOnChange("changepetname(this)");
			textField.processActionEvent();
			return true;
		}
		else if("changepetname".equals(identifier)) //改宠物名称
		{
			//宠物id
			int id = curOptionPet.getInt("id");
			//宠物名称
			String name = ((TextField)arguments[0]).getText();
			
			//改宠物名称
			logicHandle.createProtocol((byte)13, (byte)2).writeInt(id).writeUTF(name).send();
			return true;
		}
		else if("proppack".equals(identifier)) //打开装备包
		{
			//显示
			showPopupPackage(11);
			return true;
		}
		else if("rele".equals(identifier)) //申请放生
		{
			//提示
			MainMIDlet.alert( "X\u00e1c nh\u1eadn ph\u00f3ng sinh th\u00fa nu\u00f4i n\u00e0y kh\u00f4ng? ", new String[]{"X\u00e1c nh\u1eadn ", "Hu\u1ef7 "}, new String[]{"okrele", "close"}); 
			return true;
		}
		else if("okrele".equals(identifier)) //确定放生
		{
			// Reached from the alert's first button. Only the request is sent; procSucc case 3326
			// is what removes a pet and rebuilds the list.
			if(!curOptionPet.isNull())
			{
				//宠物id
				int id = curOptionPet.getInt("id");
				
				//放生
				logicHandle.createProtocol((byte)13, (byte)4).writeInt(id).send();
			}
			return true;
		}
		else if("ptltmenu".equals(identifier)) //弹出菜单
		{
			//选中宠物
			curOptionPet = (Ghost)arguments[0];
			// Sets the selected pet from the row's data, then builds show and hide tag sets for
			// the mode stored in widgetFlag.
			String[] showItemName = null;
			String[] hideItemName = null;
			if("normal".equals(widgetFlag))
			{
				// Defaults for an empty slot; an owned pet instead shows the opposite of its
				// current state, "xiux" while in battle and "shui" while shown.
				String fight = "chuz";
				String show = "zshi";
				if(!curOptionPet.isNull())
				{
					fight = curOptionPet.isBattle()?"xiux":"chuz";
					show = curOptionPet.isView()?"shui":"zshi";
				}
				
				showItemName = new String[]{"ptxx", fight, "sydj", "xgmc", show, "fscw"};
				// The hide set holds the other half of each toggle pair plus the warehouse
				// buttons. E.g. a pet in battle and shown gets fight "xiux" and show "shui", so
				// "chuz" and "zshi" are hidden.
				hideItemName = new String[]{fight.equals("chuz")?"xiux":"chuz", show.equals("zshi")?"shui":"zshi","ckcwu","save","pick"};
			}
			else if("savepet".equals(widgetFlag))
			{
				// Warehouse modes show only the view button and the save or take-out button.
				showItemName = new String[]{"ckcwu","save"};
				hideItemName = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw","pick"};
			}
			else if("pickpet".equals(widgetFlag))
			{
				showItemName = new String[]{"ckcwu","pick"};
				hideItemName = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw","save"};
			}
			else if("battlepet".equals(widgetFlag))
			{
				// Battle mode validates the pet and returns false on any refusal, after showing a
				// notice. That false lets the message pass on to the later handlers.
				if(curOptionPet == null || curOptionPet.isNull())
				{
					return false;
				}
				int id = curOptionPet.getId();
				if(BattleScene.battle.isZhed(id))
				{
					MainMIDlet.info("Th\u00fa nu\u00f4i n\u00e0y \u0111\u00e3 b\u1ecb s\u1eed d\u1ee5ng");
					return false;
				}
				if(curOptionPet.getInt("life") <= 0)
				{
					MainMIDlet.info("Tu\u1ed5i th\u1ecd b\u1eb1ng 0 kh\u00f4ng th\u1ec3 xu\u1ea5t chi\u1ebfn");
					return false;
				}
				// E.g. player grade 20 refuses a pet of grade 30 (20+10 <= 30) but passes grade
				// 29.
				if(Player.player.getInt("grade")+10 <= curOptionPet.getInt("grade"))
				{
					MainMIDlet.info("Th\u00fa nu\u00f4i l\u1edbn h\u01a1n nh\u00e2n v\u1eadt 10 c\u1ea5p kh\u00f4ng th\u1ec3 xu\u1ea5t chi\u1ebfn");
					return false;
				}
				// A "cary" requirement above the player's grade is refused, e.g. cary 25 against
				// grade 20.
				if(curOptionPet.getInt("cary") > Player.player.getInt("grade"))
				{
					MainMIDlet.info("C\u1ea5p th\u00fa nu\u00f4i mang theo l\u1edbn h\u01a1n c\u1ea5p nh\u00e2n v\u1eadt");
					return false;
				}
				//关闭宠物列表 后退
				UI.callActionMethod(new Method("!back"));
				BattleScene.battle.setPetAtt(curOptionPet.getId());
				return true;
			}
			
			//如果不是nokiaN97 并且当前选中的宠物不为空
			if(!"battlepet".equals(widgetFlag) && !MainMIDlet.isNokiaN97()&& !MainMIDlet.isAndroid480() && !curOptionPet.isNull())
			{
				// Layouts that are neither isNokiaN97 nor isAndroid480 get the buffered "popm"
				// popup for an owned pet, and the visibility calls below then apply to that popup.
				// Otherwise they apply to the list screen.
				PopupBox roleMenu = UI.getCurrentScreen().getBufferPopupBox("popm");
				widget = roleMenu;
				MainMIDlet.showPopupBox(roleMenu);
			}
			
			if(!"battlepet".equals(widgetFlag))
			{
				//显示隐藏控件
				MainFrame.instance.setWidgetVisible(widget, showItemName, hideItemName);
				//控件使能
				if(!curOptionPet.isNull())
				{
					// For an empty slot the same buttons are shown but disabled.
					MainFrame.instance.setWidgetEnabled(widget, showItemName, null);
				}
				else 
				{
					MainFrame.instance.setWidgetEnabled(widget, null, showItemName);
				}
			}
			
			//如果宠物已经锁定
			if(curOptionPet.getValue("lock").equals(BooleanUtil.TRUE_VALUE))
			{
				// Only the filler slots past the "peba" count carry lock TRUE (see
				// showPetListWidget), so choosing one offers to run "usekzs".
				MainMIDlet.alert( "C\u00f3 m\u1edf b\u1ea3ng th\u00fa nu\u00f4i kh\u00f4ng? ", new String[]{"M\u1edf ", "Hu\u1ef7 "}, new String[]{"usekzs", "close"}); 
			}
			
			return true;
		}
		else if("chag".equals(identifier))	 //切换包裹
		{
			// With an argument, the String is a package index that is stored in packageID, and the
			// bag switches with the current filter through chageBagNoClone.
			if(arguments.length > 0)
			{
				int id = Integer.parseInt((String)arguments[0]);
				packageID = (short)id;
				ItemFrame.instance.chageBagNoClone(id, filter);
			}
			else
			{
				// Without an argument, the pages cycle while skipping index 2: 0→1, 1→3 for VIP or
				// 0 otherwise, 3→0. The matching "pag" tab's action is then fired.
				packageID++;
				if(packageID == 2)
				{
					packageID = Player.player.isVip() ? 3:0;
				}
				else if(packageID > 3)
				{
					packageID = 0;
				}
				ListItem pag0 = (ListItem)UI.getCurrentScreen().getWidget("pag"+packageID);
				pag0.processActionEvent();
			}
			
			return true;
		}
		else if(("gdes").equals(identifier)) //物品悬浮
		{
			//物品
			curItemz = (Itemz)arguments[0];
			// The label shows name, "x" and count, e.g. an item "A" with 3 units reads "Ax3"; it
			// is blank for an empty slot.
			String name = "";
			if(curItemz != null && !curItemz.isNull())
			{
				name = curItemz.getItemName()+"x"+curItemz.getNumber();
			}
			((Label)UI.getTopPopupBox().getWidget("gname")).setText(name);
			return true;
		}
		else if(("menu").equals(identifier)) //物品弹出菜单
		{
			//物品
			curItemz = (Itemz)arguments[0];
			//判空
			if(!curItemz.isNull())
			{
				// arguments[0] must not be null, since isNull is called on it. The item popup
				// "prpmu" comes from the screen buffer, and isNokiaN97/isAndroid480 layouts also
				// fill its description.
				PopupBox ptMenu = UI.getCurrentScreen().getBufferPopupBox("prpmu");
				MainMIDlet.showPopupBox(ptMenu);
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
				{
					((TextArea)(TextArea)ptMenu.getWidget("desc")).setText(curItemz.getItemFullDesc());
				}
			}
			
			return true;
		}
		else if("desc".equals(identifier)) //介绍
		{
			if(curItemz != null && !curItemz.isNull())
			{
				//显示详细物品信息
				ItemFrame.showFullInfo(curItemz.getItemFullDesc());
				return true;
			}
			return true;
		}
		else if("use".equals(identifier)) //使用
		{
			// Uses the chosen package item on the selected pet, so curOptionPet must be set.
			// curItemz is then cleared until another item is picked.
			ItemFrame.instance.useItem((short)packageID, curItemz, (byte)1, curOptionPet.getInt("id"));
			MainMIDlet.removeAllPopupBox();
			curItemz = null;
			return true;
		}
		
		else if("viewmesg".equals(identifier)) //查看宠物信息
		{
			//根据宠物放入宠物信息界面
			showPetInfo(curOptionPet, true);
			return true;
		}
		else if("savepet".equals(identifier)) //保存宠物
		{
			// Sends the save request (7,8); 1800, which equals 7*256+8, is one of the procSucc
			// cases that drop the selected pet.
			if(curOptionPet == null)
			{
				return true;
			}
			//保存宠物
			logicHandle.createProtocol((byte)7, (byte)8).writeInt(curOptionPet.getId()).send();
			return true;
			
		}
		else if("pickpet".equals(identifier)) //取出宠物
		{
			// Sends the take-out request (7,7); 1799 equals 7*256+7.
			if(curOptionPet == null)
			{
				return true;
			}
			//取出宠物
			logicHandle.createProtocol((byte)7, (byte)7).writeInt(curOptionPet.getId()).send();
			return true;
		}
		//对于道具消除尖尖 加点 等等一些功能的使用
		else if(ItemFrame.instance.useFeePropOption(identifier, arguments)) 
		{
			return true;
		}
		// Reached when ItemFrame.useFeePropOption also declines the identifier, so
		// onPetAttributeMessage gets it next.
		return false;
	}
	
	//空置束
	protected DataProvider checkPackagePetKZS()
	{
		// Scans packages 0–2, plus 3 for VIP players, for items of type "kzs". The result holds
		// the item under "datas" and the package index under "pkge", and it is null when none is
		// found.
		DataProvider data = null;
		Itemz itemz = null;
		
		//遍历所有背包 看是否存在空置束
		for(int i=0; i<4; i++)
		{
			// Index 3 is the last one, so break and continue would act the same here.
			if(i == 3 && Player.player.isVip() == false)
			{
				break;
			}
			
			//包裹
			com.ea.product.module.Package pakge = Player.player.getPackage(i);
			if(pakge == null)
			{
				continue;
			}
			
			//包裹中的所有物品
			LinkedList list = pakge.getItemzs(1);
			for(LinkedListItem item = list.getFirst(); item != null; item = item.getNext())
			{
				Itemz temp = (Itemz)item;
				if("kzs".equals(temp.getItemType()))
				{
					// An item with cntra 0 is returned at once. Otherwise the first kzs seen is
					// kept, e.g. a kzs with cntra 1 in package 0 loses to one with cntra 0 in
					// package 1.
					if(temp.getItem().getInt("cntra") == 0) //绑定的
					{
						data = new DataProvider();
						data.setValue("datas", temp);
						data.setValue("pkge", i);
						return data;
					}
					
					if(itemz == null)
					{
						itemz = temp;
						data = new DataProvider();
						data.setValue("datas", temp);
						data.setValue("pkge", i);
					}
				}
			}
		}
		return data;
	}
	
	protected boolean onPetAttributeMessage(Object identifier, Object[] arguments)
	{
		//宠物基本信息
		Widget widgetScreen = MainMIDlet.getDesktopWidget( "ptif");
		// The "ptif" screen is preferred, with "ptadt" as a fallback; each branch below reads that
		// screen's widgets or data provider.
		if(widgetScreen == null)
		{
			widgetScreen = MainMIDlet.getDesktopWidget("ptadt");
		}
		if(widgetScreen == null)
		{
			return false;
		}
		
		if("ckyx".equals(identifier)) //潜力处理
		{
			//显示宠物潜力界面
			Ghost ghost = (Ghost)widgetScreen.getDataProvider();
			if(ghost == null || ghost.isNull())
			{
				return true;
			}
			// Request (13,20); 3348, which equals 13*256+20, opens the "yxck" popup with a name
			// and an animation.
			logicHandle.createProtocol((byte)13, (byte)20).writeInt(ghost.getId()).send();
			return true;
		}
		else if("cbak".equals(identifier)) //关闭 后退
		{
			UI.callActionMethod(new Method("!back"));
			return true;
		}
		else if("babc".equals(identifier)) //战斗中后退
		{
			// Inside a battle this is a plain back step; outside one, the risk screen is made
			// current instead.
			if(BattleScene.battle != null)
			{
				UI.callActionMethod(new Method("!back"));
			}
			else
			{
				RiskFrame.instance.getRiskScreen().setCurrent();
			}
			return true;
		}
		else if("cgif".equals(identifier)) //切换
		{
			// The tabbed content sits inside the "inar" scroll pane's container, and each call
			// moves to the next tab.
			InlineWidget info = (InlineWidget)((ScrollPane)widgetScreen.getWidget("inar")).getContainer().getChild();
			info.selectNextTab();
			return true;
		}
		else if("ptadpw".equals(identifier)) //加体力
		{
			//加
			distributionPoint("strth", true);
			return true;
		}
		else if("ptrdpw".equals(identifier)) //减体力
		{
			//减
			distributionPoint("strth", false);
			return true;
		}
		else if("ptadst".equals(identifier)) //加精神
		{
			//加
			distributionPoint("sprit", true);
			return true;
		}
		else if("ptrdst".equals(identifier)) //减精神
		{
			//减
			distributionPoint("sprit", false);
			return true;
		}
		else if("ptadht".equals(identifier)) //加灵力
		{
			//加
			distributionPoint("habit", true);
			return true;
		}
		else if("ptrdht".equals(identifier)) //减灵力
		{
			//减
			distributionPoint("habit", false);
			return true;
		}
		else if("ptaded".equals(identifier)) //加耐力
		{
			//加
			distributionPoint("endur", true);
			return true;
		}
		else if("ptrded".equals(identifier)) //减耐力
		{
			//减
			distributionPoint("endur", false);
			return true;
		}
		else if("ptadhg".equals(identifier)) //加敏捷
		{
			//加
			distributionPoint("agil", true);
			return true;
		}
		else if("ptrdhg".equals(identifier)) //减敏捷
		{
			//减
			distributionPoint("agil", false);
			return true;
		}
		else if("confpt".equals(identifier)) //确定加点
		{
			//五条属性
			Vector itemVec = new Vector(2, 2);
			String[] item = new String[]{"strth", "sprit", "habit", "endur", "agil"};
			// On Android the attribute texts are read from the "ptadt" screen rather than the
			// screen found above.
			if(MainMIDlet.isAndroid())
			{
				widgetScreen = MainMIDlet.getDesktopWidget("ptadt");
			}
			for(int i=0; i<item.length; i++)
			{
				String tag = item[i];
				Widget widget = widgetScreen.getWidget(tag);
				if(widget != null && (widget instanceof ActionWidget))
				{
					ActionWidget actionWidget = (ActionWidget)widget;
					int memoryValue = curOptionPet.getInt(tag);
					// The text must be a plain integer, since parseInt throws otherwise;
					// distributionPoint only ever writes numbers there.
					int showValue = Integer.parseInt(actionWidget.getText());
					if(showValue > memoryValue)
					{
						itemVec.addElement(tag);
						itemVec.addElement(new Integer(showValue-memoryValue));
					}
				}
			}
			
			//每条属性占两个元素：名称和增加值
			int size = itemVec.size()/2;
			// Request (13,1): pet id, a count byte, then each tag as UTF with its delta as a
			// short. E.g. strth 12 vs 10 and agil 8 vs 7 give count 2 with "strth",2,"agil",1.
			// Nothing is sent when no value rose.
			if(size > 0)
			{
				Protocol protocol = logicHandle.createProtocol((byte)13, (byte)1);
				protocol.writeInt(curOptionPet.getId());
				protocol.writeByte(size);
				for(int i=0; i<size; i++)
				{
					String tag = (String)itemVec.elementAt(i*2);
					int value = ((Integer)itemVec.elementAt(i*2+1)).intValue();
					protocol.writeUTF(tag);
					protocol.writeShort(value);
				}
				protocol.send();
			}
			return true;
		}
		else if("equip".equals(identifier)) //查看装备
		{
			//玩家装备
			curItem = (Item)arguments[0];
			
			//是否只是为了查看
			String flag = widgetScreen.getDataProvider().getStringValue("lookd");
			// "lookd" comes from showPetInfo: null for the editable view and "1" for the locked
			// one, where only details are shown.
			if(flag == null)
			{
				if(!curItem.isNull())
				{
					// Android shows the item text in an alert whose single button sends "ulod".
					if(MainMIDlet.isAndroid()) {
						MainMIDlet.alert(curItem.getFullDesc(), new String[]{"Th\u00e1o xu\u1ed1ng"}, new String[]{"ulod"});
						return true;
					}
					// Here "unl" is made visible through showPtPopupMenu(..., true), because the
					// slot already holds an item.
					if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
					{
						((Label)widgetScreen.getWidget("wpne")).setText(curItem.getName());
						//装备具体内容
						Widget widget = ((Screen)widgetScreen).getBufferWidget("ptmu");
						((TextArea)(TextArea)widget.getWidget("desc")).setText(curItem.getFullDesc());
						//弹出菜单
						showPtPopupMenu(widget, true);
					}
					else
					{
						//弹出菜单
						showPtPopupMenu(((Screen)widgetScreen).getBufferWidget("ptmu"), true);
					}
				}
				else
				{
					((Label)widgetScreen.getWidget("wpne")).setText("");
					//显示装备包
					showPopupPackage(3);
				}
			}
			else if("1".equals(flag))
			{
				if(!curItem.isNull())
				{
					//查看物品详细内容
					ItemFrame.showFullInfo(curItem.getFullDesc());
				}
			}
			return true;
		}
		else if("skit".equals(identifier)) //查看技能道具
		{
			//获得物品
			curItem = (Item)arguments[0];
			// Text is the skill description plus a lock line. The skill counts as locked when its
			// id equals the selected pet's "binds".
			if(!curItem.isNull())
			{
				StringBuffer desc = new StringBuffer();
				//技能描述
				desc.append(curItem.getSkillDesc());
				//绑定
				String tempStr = "Ch\u01b0a kho\u00e1";
				if(curOptionPet != null && !curOptionPet.isNull())
				{
					if(curOptionPet.getInt("binds") == curItem.getId())
					{
						tempStr = "\u0110\u00e3 kho\u00e1";
					}
				}
				desc.append(Item.getDescTag("Kho\u00e1", tempStr));
				MainMIDlet.alert(desc.toString(), new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
			}
			return true;
		}
		else if("menu".equals(identifier)) //查看物品菜单
		{
			//物品
			curItemz = (Itemz)arguments[0];
			//非空
			if(!curItemz.isNull())
			{
				// Reached only while "plst" is off the desktop. This opens the same "ptmu" popup
				// as "equip" but with "equ" visible, for a package item.
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
				{
					//柔区菜单内容
					Widget widget = ((Screen)widgetScreen).getBufferWidget("ptmu");
					((TextArea)(TextArea)widget.getWidget("desc")).setText(curItemz.getItemFullDesc());
					//弹出
					showPtPopupMenu(widget, false);
				}
				else
				{
					showPtPopupMenu(((Screen)widgetScreen).getBufferWidget("ptmu"), false);
				}
			}
			return true;
		}
		else if("chag".equals(identifier)) //切换包裹
		{
			// Same page cycle as the list handler's "chag", except that it switches bags through
			// chageBag.
			if(arguments.length > 0)
			{
				int id = Integer.parseInt((String)arguments[0]);
				packageID = (short)id;
				ItemFrame.instance.chageBag(id, filter);
			}
			else
			{
				packageID++;
				if(packageID == 2)
				{
					packageID = Player.player.isVip() ? 3:0;
				}
				else if(packageID > 3)
				{
					packageID = 0;
				}
				ListItem pag0 = (ListItem)UI.getCurrentScreen().getWidget("pag"+packageID);
				pag0.processActionEvent();
			}
			
			return true;
		}
		else if("gmes".equals(identifier)) //获得信息
		{
			// A picked package item takes priority over a picked equipment item.
			if(curItemz != null && !curItemz.isNull())
			{
				//全角信息
				ItemFrame.showFullInfo(curItemz.getItemFullDesc());
				return true;
			}
			else if(curItem != null && !curItem.isNull())
			{
				//全角信息
				ItemFrame.showFullInfo(curItem.getFullDesc());
				return true;
			}
			return true;
		}
		else if(("gdes").equals(identifier)) //物品悬浮
		{
			//物品
			Itemz data = (Itemz)arguments[0];
			String name = "";
			if(data != null && !data.isNull())
			{
				//物品名字
				name = data.getItemName()+"x"+data.getNumber();
			}
			((Label)UI.getTopPopupBox().getWidget("gname")).setText(name);
			return true;
		}
		else if("des".equals(identifier)) //悬浮描叙
		{
			//装备
			curItem = (Item)arguments[0];
			// Hovering updates the "wpne" name label, blank for an empty slot;
			// isNokiaN97/isAndroid480 layouts also open the full skill text with its lock state.
			String name = "";
			if(curItem != null && !curItem.isNull())
			{
				//名称
				name = curItem.getName();
			}
			((Label)widgetScreen.getWidget("wpne")).setText(name);
			
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
			{
				if(!curItem.isNull())
				{
					StringBuffer desc = new StringBuffer();
					//技能描述
					desc.append(curItem.getSkillDesc());
					String tempStr = "Ch\u01b0a kho\u00e1";
					if(curOptionPet != null && !curOptionPet.isNull())
					{
						if(curOptionPet.getInt("binds") == curItem.getId())
						{
							tempStr = "\u0110\u00e3 kho\u00e1";
						}
					}
					desc.append(Item.getDescTag("Kho\u00e1", tempStr));
					ItemFrame.showFullInfo(desc.toString());
				}
			}
			return true;
		}
		else if("eequ".equals(identifier)) //使用物品
		{
			//删除弹出框
			MainMIDlet.removeAllPopupBox();
			// Request (13,5): pet id, package byte, slot index short, item id int. 3333, which
			// equals 13*256+5, later marks curItemz empty.
			logicHandle.createProtocol((byte)13, (byte)5).
			writeInt(curOptionPet.getInt("id")).writeByte(packageID).
			writeShort(curItemz.getIndex()).writeInt(curItemz.getItemId()).send();
			return true;
		}
		else if("ulod".equals(identifier)) //卸下
		{
			//卸载宠物装备
			logicHandle.createProtocol((byte)13, (byte)6).writeInt(curOptionPet.getInt("id")).writeUTF(Config.equpPos(curItem.getType())).send();
			// The position string for the request comes from Config.equpPos on curItem's type;
			// 3334, which equals 13*256+6, later clears curItem.
			return true;
		}
		
		return false;
	}

	public boolean procSucc(Protocol pt)
	{
		// The switch runs on the reply's combined command; each listed case returns true and
		// anything else returns false. Reads within a case must follow the order the server writes
		// fields.
		switch(pt.combineCommand())
		{		
		// 1799 and 1800 equal 7*256+7 and 7*256+8, the take-out and save requests. Both detach the
		// character and empty the selected pet, so curOptionPet must still be set when they
		// arrive.
		case 1799:
			curOptionPet.setCharacter(null);
			curOptionPet.setNull();
			curOptionPet = null;
			return true;
		case 1800:
			//取成功
			curOptionPet.setCharacter(null);
			curOptionPet.setNull();
			curOptionPet = null;
			return true;
		// Layout: pet id int, short count, then that many skill id ints. For an unknown pet the
		// rest of the packet is left unread.
		case 3319: //删除宠物技能
		{
			//宠物id
			int petId = pt.readInt();
			//宠物去掉技能
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				int skillSize = pt.readShort();
				for(int i=0; i<skillSize; i++)
				{
					int skillId = pt.readInt();
					//删除技能
					pet.removePetSkill(skillId);
				}
			}
			return true;
		}
		// Each added skill is an Item read straight from the stream with the "skil" key.
		case 3320: //宠物增加技能
		{
			//宠物id
			int petId = pt.readInt();
			//宠物增加技能
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				int skillSize = pt.readShort();
				for(int i=0; i<skillSize; i++)
				{
					Item skillItem = new Item();
					skillItem.init(pt.getInputStream(), "skil");
					//增加技能
					pet.addPetSkill(skillItem);
				}
			}
			return true;
		}
		// Layout: pet id, equipment type UTF and a signed byte. 0 equips the item read from the
		// stream, -1 empties the slot and gives it the position's placeholder icon, and any other
		// value changes nothing.
		case 3321: //宠物装备
		{
			//宠物id
			int petId = pt.readInt();
			//宠物穿脱装备
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				String equipType = pt.readUTF();
				// Outside Android, the "wpne" label on the current screen is updated too, so that
				// screen must contain it.
				int undo = pt.readByte();
				String pos = Config.equpPos(equipType);
				Item item = pet.getPetEquip(pos);
				if(undo == 0)
				{
					//穿
					item.init(pt.getInputStream(), "equp");
					item.update();
					//穿装备
					if(!MainMIDlet.isAndroid())
					{
						//名称
						((Label)UI.getCurrentScreen().getWidget("wpne")).setText(item.getName());
					}
				}
				else if(undo == -1)
				{
					//脱
					item.setNull();
					item.set("icon", Config.equpPosImageName(pos));
					if(!MainMIDlet.isAndroid()) {
						//名称
						((Label)UI.getCurrentScreen().getWidget("wpne")).setText("");
					}
				}
			}
			return true;
		}
		case 3322: //宠物等级改变
		{
			// When MainFrame reports the packet as a battle one, nothing is read here. The same
			// check guards 3323, 3324, 3325 and 3327.
			if(MainFrame.instance.isBattleAddPt(pt))
			{
				return true;
			}
			
			//宠物id
			int petId = pt.readInt();
			//宠物等级
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				pet.updateGrade(pt);
			}
			return true;
		}
		case 3323: //宠物初始化
		{
			if(MainFrame.instance.isBattleAddPt(pt))
			{
				return true;
			}
			
			//宠物id
			int petId = pt.readInt();
			//宠物初始化
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				// The old "anmt" value is kept so that a changed look can be detected after init
				// replaces every field.
				String oldanmt = pet.getString("anmt");
				pet.init(pt.getInputStream(), "pet");
				String newanmt = pet.getString("anmt");
				pet.set("hp", pet.getInt("hp"));
				pet.set("maxhp", pet.getInt("maxhp"));
				pet.set("mp", pet.getInt("mp"));
				pet.set("maxmp", pet.getInt("maxmp"));
				pet.set("exp", pet.getLong("exp"));
				pet.set("mxexp", pet.getLong("mxexp"));
				pet.set("grade", pet.getInt("grade"));
				pet.set("qiane", pet.getShort("qiane"));
				
				
				//宠物信息窗口
				Widget widget2 = MainMIDlet.getDesktopWidget( "ptif");
				// A new look rebuilds the character's animation from a clone of the new model and
				// refreshes the head images.
				if(!oldanmt.equals(newanmt))
				{
					AnimationModel model = pet.getGhostNewAniModel();
					pet.getCharacter().setAnimationModel((AnimationModel)model.clone(null));
					pet.update("anmt");//更新头像
					pet.getGhostHeadNew(); //设置头像框的头像
				}
				
				//是否在宠物信息窗口
				if(widget2 != null)
				{
					//返回宠物列表
					UI.callActionMethod(new Method("!back") );
					// With the info screen open, the old view is popped and reopened unlocked with
					// the refreshed pet.
					showPetInfo(pet, false);
				}
			}
			return true;
		}
		case 3324: //宠物基本信息
		{
			if(MainFrame.instance.isBattleAddPt(pt))
			{
				return true;
			}
			
			//宠物id
			int petId = pt.readInt();
			//宠物信息
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				String oldanmt = pet.getString("anmt");
				// Layout: short count, then count pairs of tag UTF and value, where set reads the
				// value type itself.
				int size = pt.readShort();
				for(int i = 0; i<size; i++)
				{
					String tag = pt.readUTF();
					/*设置宠物属性*/
					pet.set(tag, pt.getInputStream());
				}
				String newanmt = pet.getString("anmt");
				if(!oldanmt.equals(newanmt))
				{
					AnimationModel model = pet.getGhostNewAniModel();
					pet.getCharacter().setAnimationModel((AnimationModel)model.clone(null));
					pet.update("anmt");//更新头像
					pet.getGhostHeadNew(); //设置头像框的头像
				}
			}
			return true;
			
		}
		case 3325: //宠物单项属性
		{
			if(MainFrame.instance.isBattleAddPt(pt))
			{
				return true;
			}
			
			//宠物id
			int petId = pt.readInt();
			//属性名称
			String tag = pt.readUTF();
			//宠物获得宠物
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				//属性值
				pet.set(tag, pt.getInputStream());
			}
			
			// An "anmt" update rebuilds the animation as in 3323, and an open info screen gets its
			// skill list redrawn.
			Widget widget = MainMIDlet.getDesktopWidget("ptif");
			if("anmt".equals(tag))
			{
				AnimationModel model = pet.getGhostNewAniModel();
				pet.getCharacter().setAnimationModel((AnimationModel)model.clone(null));
				pet.update("anmt");//更新头像
				pet.getGhostHeadNew(); //设置头像框的头像
			}
			//如果当前正在宠物信息栏中
			if(widget != null)
			{
				showPetSkillList((List)widget.getWidget("sklt"), pet);
			}
			return true;
		}
		case 3326: //宠物释放
		{
			//宠物id
			int petId = pt.readInt();
			//宠物释放
			Ghost pet =  getSpecificPet(petId);
			Player.player.removePet(pet);
			pet.setValue("anmt", null);
			// With the pet list open, popups close and the list is rebuilt in the same widgetFlag
			// mode, with the first pet selected again.
			if(MainMIDlet.getDesktopWidget("plst") != null)
			{
				//宠物列表重新显示
				MainMIDlet.removeAllPopupBox();
				UI.callActionMethod(new Method("!back"));
				showPetListWidget(widgetFlag, null);
			}
			return true;
		}
		case 3327://宠物掳获
		{
			// A captured pet is built straight from the stream and appended to the player's pets.
			if(MainFrame.instance.isBattleAddPt(pt))
			{
				return true;
			}
			
			//宠物初始化
			Ghost pet = new Ghost(pt.getInputStream(), "pet");
			
			//添加宠物
			Player.player.addPet(pet);
			return true;
		}
		case 3329:		//宠物  潜能
		{
			{
				final Widget petListWidget = MainMIDlet.getDesktopWidget("plst");
				// 3329 equals 13*256+1, the "confpt" request. No fields are read; only the
				// potential-point hint is refreshed from the selected pet's "qiane".
				if(petListWidget != null && petListWidget.getWidget("petadanm") != null && curOptionPet != null){
					//潜能点数量更新
					petListWidget.getWidget("petadanm").setIndividuallyVisible(curOptionPet.getShort("qiane")>0);
				}
				return true;
			}
		}
		case 3330: //宠物重新起名
		{
			//宠物id
			int petId = pt.readInt();
			//宠物改名
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				pet.set("name", pt.getInputStream());
			}
			return true;
		}
		// Layout: a byte count, then per pet an id int and the "batt" value read by set.
		case 3331: //宠物状态
		{
			//有几个宠物
			byte size = pt.readByte();
			//遍历所有宠物，更改状态
			for(int i=0; i<size; i++)
			{
				//宠物id
				int petId = pt.readInt();
				//宠物状态
				Ghost pet = getSpecificPet(petId);
				if(pet != null)
				{
					//改变对应宠物状态
					pet.set("batt", pt.getInputStream());
					Player.player.setPetState(pet);
					
					Widget widget = null;
					// Toggle buttons are refreshed only on Android or the isNokiaN97/isAndroid480
					// layouts, and only for the pet currently selected.
					if(MainMIDlet.isAndroid() || MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
					{
						widget = MainMIDlet.getDesktopWidget( "plst");
					}
					if(widget != null)
					{
						if(curOptionPet == pet) {
							setPetWidgetState(widget, pet);
						}
					}
				}
			}
			return true;
		}
		// 3333 and 3334 rely on curItemz and curItem set by "eequ" and "ulod".
		case 3333:
			//物品删除
			curItemz.setNull();
			return true;
		case 3334:
		{
			//玩家装备消失
			curItem = null;
			return true;
		}
		case 3335:
		{
			//升级界面
			byte flag = pt.readByte();
			// A flag of 1 refreshes the "pths" screen from the player's pets; any other value is
			// ignored. 3336 does the same for "ptlg".
			if(flag == 1)
			{
				//更新海升界面
				updateHSScreenList();
			}
			return true;
		}
		case 3336:
		{
			//升级界面
			byte flag = pt.readByte();
			if(flag == 1)
			{
				//更新海升界面
				updateLGScreenList();
			}
			return true;
		}
		case 3337: //结果
		{
			// The result text goes both into the screen data under "lgjg" and into its Text
			// widget.
			Widget widget = MainMIDlet.getDesktopWidget("ptlg");
			if(widget != null)
			{
				//编辑数据
				DataProvider curDataProvider = widget.getDataProvider();
				//是否lg成功
				String txt = pt.readUTF();
				curDataProvider.setValue("lgjg", txt);
				((Text)widget.getWidget("lgjg")).setText(txt);
			}
			return true;
		}
		case 3338: //结果详情
		{
			// Reads a whole pet, then a short count of equipment items, each stored at the
			// position derived from its type. The pet is then shown in the locked view.
			Ghost ghost = new Ghost(pt.getInputStream(), "pet");
			int petEquipNum = pt.readShort();
			for (int j = 0; j < petEquipNum; j++)
			{
				//装备
				Item tempequ = new Item();
				tempequ.init(pt.getInputStream(), "equp");
				
				String type = tempequ.getString("type");
				String apos = Config.equpPos(type);
				ghost.addPetEqu(apos, tempequ);
			}
			//显示
			showPetInfo(ghost, true);
			return true;
		}
		case 3348: //弹出宠物名称和外形
		{
			// The popup's Text and Animation are filled only when the "yxck" layout has them. The
			// look name plus ".anmt" selects the resource to clone.
			final String petName = pt.readUTF();
			final String petAnmt = pt.readUTF();
			
			final Widget popbox = MainMIDlet.showPopupBox("yxck", null);
			final Text text = (Text) popbox.getWidget("name");
			if(text != null)
			{
				text.setText(petName);
			}
			 
			final Animation ami = (Animation) popbox.getWidget("anmt");
			if(ami != null)
			{
				ami.setAnimationModel((AnimationModel)((AnimationModel) M.instance.getResource(petAnmt+".anmt")).clone(null));
			}
			return true;
		}
		}
		return false;
	}
	 //宠物信息 lockoption 是否锁定方案的操作
	public void showPetInfo(Ghost ghost, boolean lockOption)
	{
		// A null or empty pet shows nothing and leaves "lookd" unchanged.
		if(ghost == null || ghost.isNull())
		{
			return;
		}
		
		// The title action "talb" becomes "babc" during a battle and "cbak" otherwise.
		Screen petInfoScreen = (Screen)MainMIDlet.showAuto( "ptif", ghost);
		((ActionWidget)petInfoScreen.getWidget("talb")).setOnAction(BattleScene.battle != null?"babc":"cbak");
		List widgetList = (List)petInfoScreen.getWidget("sklt");
		showPetSkillList(widgetList, ghost);
		// lockOption is stored as "lookd" on the ghost, which "equip" reads back through the
		// screen's data provider.
		if(lockOption)
		{
			//锁定操作
			ghost.setValue("lookd", "1");
			// The ten add/sub buttons and the four other tagged widgets are both disabled and made
			// unfocusable.
			String[] disEnabledStr = new String[]{ "add0", "sub0", "add1", "sub1", "add2", "sub2", "add3", "sub3", "add4", "sub4", 
					 "badd", "bosom", "neckp", "hufu"};
			//锁定控件
			MainFrame.instance.setWidgetEnabled(petInfoScreen, null, disEnabledStr);
			MainFrame.instance.setWidgetFocusable(petInfoScreen, null, disEnabledStr);
		}
		else
		{
			ghost.setValue("lookd", null);
		}
	}

	public boolean procError(Protocol pt)
	{
		return false;
	}

	//ID寻找宠物
	protected Ghost getSpecificPet(int id)
	{
		// Linear search by id; the first match is returned, or null when the player owns no such
		// pet.
		int size = Player.player.petHash.size();
		for(int i=0; i<size; i++)
		{
			//找到相对应的宠物
			Ghost pet = (Ghost)Player.player.petHash.elementAt(i);
			if(pet.getId() == id)
			{
				return pet;
			}
		}
		return null;
	}
	
	/**
	 * The mode the list was opened in: "normal", "savepet", "pickpet" or "battlepet". "ptltmenu"
	 * and the 3326 reply read it.
	 */
	public static String widgetFlag;
	/**
	 * Set by showPetListWidget and "ptltmenu". Many branches and replies dereference it without a
	 * null check.
	 */
	protected Ghost curOptionPet; //当前选中的宠物
	public Widget showPetListWidget(String widgetFlag, Ghost pet)		//flag 从哪个界面进入宠物列表 normal,savepet,pickpet，battlepet
	{
		curOptionPet = null;
		// An existing list screen is reused, otherwise "plst" becomes the current screen.
		Widget petListWidget = MainMIDlet.getDesktopWidget("plst");
		curOptionPet = pet;
		int size = Player.player.petHash.size();
		// With no pet given, the first owned pet is selected; it stays null when the player has
		// none.
		if(curOptionPet == null && size > 0) {
			curOptionPet = (Ghost)Player.player.petHash.elementAt(0);
		}
		CreatureFrame.widgetFlag = widgetFlag;
		
		
		if(petListWidget == null)
		{
			petListWidget = MainMIDlet.setCurrentScreen("plst", null);
			
		}
		List petlist = (List)petListWidget.getWidget("petl");
		// Owned pets get lock FALSE and a head image in "hanmt", and the selected pet's row takes
		// focus.
		for(int i=0; i<size; i++)
		{
			Ghost creat = (Ghost)Player.player.petHash.elementAt(i);
			creat.setValue("lock", BooleanUtil.FALSE_VALUE);
			creat.setValue("hanmt", creat.getGhostHead());
			Widget actWidget = petlist.addItem(creat);
			if(curOptionPet == creat)
			{
				((ActionWidget)actWidget).requestFocus();
			}
		}
		// "peba" is the number of open slots. E.g. 3 pets with peba 5 give 3 pet rows, 2 empty
		// open rows and 3 locked rows, 8 in all.
		int petOnSize = Player.player.getInt("peba");
		for(int i = size; i<petOnSize; i++)
		{
			Ghost creat = new Ghost();
			creat.setValue("lock", BooleanUtil.FALSE_VALUE);
			petlist.addItem(creat);
		}
		// Locked filler rows fill the list up to index 7.
		for(int i=petOnSize; i<8; i++)
		{
			Ghost creat = new Ghost();
			creat.setValue("lock", BooleanUtil.TRUE_VALUE);
			petlist.addItem(creat);
		}
		
		// Android shows the "pets/peba" count and embeds the buffered info panel. That panel is
		// bound to the selected pet, and its skill list is drawn even when no pet is selected.
		if(MainMIDlet.isAndroid())
		{
			((Label)petListWidget.getWidget("ptnum")).setText(size+"/"+petOnSize);
			Widget petinfoWidget = ((Screen)petListWidget).getBufferWidget("ptif");
			((ScrollPane)petListWidget.getWidget("iner")).containerAdd(petinfoWidget);
			//邦定宠物数据
			if(curOptionPet != null)
			{
				curOptionPet.bind(petinfoWidget, true);
				
				setPetWidgetState(petinfoWidget, curOptionPet);
			}
			showPetSkillList((List)petinfoWidget.getWidget("sklt"), curOptionPet);
		}
		else
		{
			// Other layouts start with every action button hidden until a row is chosen.
			String[] hideItemName = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw","ckcwu","save","pick"};
			MainFrame.instance.setWidgetVisible(petListWidget, null, hideItemName);

			// Outside battle mode, the isNokiaN97/isAndroid480 layouts focus the first row and
			// fire its action straight away.
			if((MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) && !"battlepet".equals(widgetFlag))
			{
				ActionWidget acWidget = (ActionWidget)petlist.getFirstItemWidget();
				if(acWidget != null)
				{
					acWidget.requestFocus();
					acWidget.processActionEvent();
				}
			}
		}

		//有潜能点时显示提示
		if(petListWidget.getWidget("petadanm") != null && curOptionPet != null){
			petListWidget.getWidget("petadanm").setIndividuallyVisible(curOptionPet.getShort("qiane")>0);
		}
		
		return petListWidget;
	}
	
	public void distributionPoint(String tag, boolean added)
	{
		// Changes only the displayed texts on the current screen; the pet data stays the same
		// until "confpt" sends the difference.
		int realValue = curOptionPet.getInt(tag);
		int showValue = realValue;
		int qianeRealValue = curOptionPet.getInt("qiane");
		int qianeShowValue = qianeRealValue;
		Screen screen = UI.getCurrentScreen();
		Widget widget1 = screen.getWidget("qiane");
		// Nothing happens unless both the "qiane" widget and the attribute widget are
		// ActionWidgets on the current screen.
		if(widget1 != null && (widget1 instanceof ActionWidget))
		{
			ActionWidget qianeWidget = (ActionWidget)widget1;
			qianeShowValue = Integer.parseInt(qianeWidget.getText());
			
			Widget widget2 = screen.getWidget(tag);
			if(widget2 != null && (widget2 instanceof ActionWidget))
			{
				ActionWidget actionWidget = (ActionWidget)widget2;
				
				showValue = Integer.parseInt(actionWidget.getText());
				// An increase spends one displayed point. E.g. stored 10 with 3 points, added
				// twice, shows 12 and 1.
				if(added && qianeShowValue > 0)
				{
					qianeShowValue--;
					showValue++;
				}
				else if(!added && showValue > realValue)
				{
					// A decrease refunds only what was added, so a value never drops below the
					// stored one; three decreases from 12 stop at 10 with 3 points.
					qianeShowValue++;
					showValue--;
				}
				//显示
				qianeWidget.setText(qianeShowValue+"");
				actionWidget.setText(showValue+"");
			}
		}
	}
	
	/**
	 * The last filter given to showPackage; both "chag" handlers reuse it when switching bags.
	 */
	protected int filter = 1;
	public void showPopupPackage(int filter) 
	{
		//显示宠物包裹
		PopupBox packageScreen = MainMIDlet.loadPopupBox( "ppbp", null);
		//显示装备包裹
		MainMIDlet.showPopupBox(packageScreen);
		// The popup is loaded and shown first, so showPackage can fire a tab on it.
		showPackage(packageScreen, filter);
	}
	
	public void showPackage(Widget screenWidget, int filter)
	{
		String[] showItem = null;
		String[] hideItem = null;
		this.filter = filter;
		int pagNum = 0;
		// Filter 13 shows only page 2 and opens it. Other filters show pages 0 and 1, plus 3 for
		// VIP, and open page 0.
		if(filter == 13)
		{
			showItem = new String[]{"pag2"};
			hideItem = new String[]{"pag0", "pag1", "pag3"};
			pagNum = 2;
		}
		else
		{
			// The null entries stand for the VIP page, which appears in only one of the two arrays
			// depending on isVip.
			showItem = new String[]{"pag0", "pag1", Player.player.isVip()?"pag3":null};
			hideItem = new String[]{"pag2", Player.player.isVip()?null:"pag3"};
		}
		//显示隐藏
		MainFrame.instance.setWidgetVisible(screenWidget, showItem, hideItem);
		//相应包裹页
		ActionWidget pag = (ActionWidget)screenWidget.getWidget("pag" + pagNum);
		// Firing the tab's action loads the chosen page.
		pag.processActionEvent();
	}
	
	/**
	 * puton true shows "unl" and hides "equ", used for an equipped item; false does the reverse,
	 * used for a package item.
	 */
	public void showPtPopupMenu(Widget widget, boolean puton)
	{
		//装备或穿脱
		widget.getWidget("unl").setVisible(puton);
		//穿脱或卸下
		widget.getWidget("equ").setVisible(!puton);
		//弹
		MainMIDlet.showPopupBox((PopupBox)widget);
	}
	
	/**
	 * A null list does nothing; a null or empty pet leaves all 16 rows empty.
	 */
	public void showPetSkillList(List widgetList, Ghost pet)
	{
		if(widgetList == null)
			return;
		widgetList.removeAllItems();
		// In a scroll pane (pths, yshc, ptif) the 16 rows below show again from the first one.
		Widget pane = widgetList.getParentInstance(26);
		if (pane != null)
			((ScrollPane) pane).setYOffset(0);
		LinkedList petLinkList = new LinkedList();
		// -1 means no bound skill, so no skill is held back.
		int bindSkillId = -1;
		if(pet != null && !pet.isNull())
		{
			petLinkList = pet.getPetSkil();
			bindSkillId = pet.getInt("binds");
		}

		Item bindSkill = null;
		for (LinkedListItem litem = petLinkList.getFirst(); litem != null; litem = litem.getNext())
		{
			Item skil = (Item)litem;
			// Only the first skill whose id equals "binds" is held back; all other skills are
			// listed in order.
			if(bindSkill == null && bindSkillId != -1 && skil.getId() == bindSkillId)
			{
				bindSkill = skil;
			}
			else
			{
				widgetList.addItem(skil);
			}
		}
		
		// Pads the list to 16 rows and puts the held-back skill in the last one. E.g. 5 skills
		// with one bound give 4 rows, 11 empty rows, then the bound skill.
		int size = petLinkList.getLength();
		size = bindSkill == null? size: size-1;
		for (int i = size; i < 16; i++)
		{
			if(i == 15 && bindSkill != null)
			{
				widgetList.addItem(bindSkill);
			}
			else
			{
				widgetList.addItem(new Item());
			}

		}
	}
	
	/**
	 * Package item picked through "menu" or "gdes"; "use" and "eequ" read it.
	 */
	protected Itemz curItemz;
	/**
	 * Equipment or skill item picked through "equip", "skit" or "des"; "ulod" and "gmes" read it.
	 */
	protected Item curItem;
	/**
	 * Index of the package page in use (0, 1 or 3 when cycled, 2 for filter 13); it is sent with
	 * "eequ" and "use".
	 */
	protected int packageID;
	
	/**
	 * Holds the handle MainMIDlet.logicHandle had when this class was initialised; every request
	 * here is built on it.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	
	/**
	 * Refreshes the "pths" screen after a reply. "zc00" is the left ghost and "fc00" the right
	 * ghost, and both are matched by id against the player's pets.
	 */
	public void updateHSScreenList()
	{
		Widget widget = MainMIDlet.getDesktopWidget("pths");
		if(widget != null)
		{
			//编辑数据
			DataProvider curData = widget.getDataProvider();
			//左侧
			Ghost ghost = (Ghost)curData.getValue("zc00");
			// The left ghost must be present in the screen data, since its id is read without a
			// check.
			int petId = ghost.getId();
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				//本地空间置净
				pet.clone(ghost);
				
				List widgetList = (List)widget.getWidget("zc02");
				showPetSkillList(widgetList, pet);
			}
			
			//右侧
			Ghost fcPet = (Ghost)curData.getValue("fc00");
			// A right-side pet the player no longer owns is emptied on screen; an owned one goes
			// through the same clone call as the left side.
			petId = fcPet.getId();
			pet = getSpecificPet(petId);
			if(pet == null)
			{
				fcPet.setNull();
			}
			else
			{
				pet.clone(fcPet);
			}
			List widgetList = (List)widget.getWidget("fc02");
			showPetSkillList(widgetList, fcPet);
			
			// "fc01" is cleared, and on Android the right-side animation is removed.
			curData.setValue("fc01", "");
			if(MainMIDlet.isAndroid()) {
				Animation fcAniWidget = (Animation)widget.getWidget("fcan");
				fcAniWidget.setAnimationModel(null);
			}
		}
	}
	
	/**
	 * Same refresh for "ptlg", plus the attribute display and the result fields.
	 */
	public void updateLGScreenList()
	{
		Widget widget = MainMIDlet.getDesktopWidget("ptlg");
		if(widget != null)
		{
			//编辑数据
			DataProvider curData = widget.getDataProvider();
			//左侧
			Ghost ghost = (Ghost)curData.getValue("zc00");
			int petId = ghost.getId();
			Ghost pet = getSpecificPet(petId);
			if(pet != null)
			{
				//本地空间置净
				pet.clone(ghost);
			}
			// "zc03" shows the attribute named by "opttag", taken from the owned pet or else from
			// the screen's own copy.
			String attTag = curData.getStringValue("opttag");
			curData.setValue("zc03", pet != null ? pet.getString(attTag) : ghost.getString(attTag));
			
			//右侧
			Ghost fcPet = (Ghost)curData.getValue("fc00");
			petId = fcPet.getId();
			pet = getSpecificPet(petId);
			if(pet == null)
			{
				fcPet.setNull();
			}
			else
			{
				pet.clone(fcPet);
			}
			
			// "fc03", "fc01" and the result text are cleared, and the "xyfu" item is emptied, so
			// that screen data must hold an Itemz there.
			curData.setValue("fc03", "");
			curData.setValue("fc01", "");
			
			Itemz itemz =(Itemz)curData.getValue("xyfu");
			itemz.setNull();
			curData.setValue("lgjg", "");
			if(MainMIDlet.isAndroid()) {
				Animation fcAniWidget = (Animation)widget.getWidget("fcan");
				fcAniWidget.setAnimationModel(null);
			}
		}
	}
	
	//根据宠物状态显示出战/休息、显示/收回控件
	protected void setPetWidgetState(Widget widget, Ghost ghost)
	{
		//状态
		if(ghost != null && !ghost.isNull())
		{
			// Each toggle pair shows the action opposite to the current state. Null or empty pets
			// change nothing.
			String[] showItemName = new String[]{ghost.isBattle()?"xiux":"chuz", ghost.isView()?"shui":"zshi"};
			String[] hideItemName = new String[]{!ghost.isBattle()?"xiux":"chuz", !ghost.isView()?"shui":"zshi"};
			//显示隐藏
			MainFrame.instance.setWidgetVisible(widget, showItemName, hideItemName);
		}
	}
	
	/**
	 * Clears the three selections only; widgetFlag, packageID and filter keep their values.
	 */
	public void free()
	{
		curOptionPet = null;
		curItem = null;
		curItemz = null;
	}
}
