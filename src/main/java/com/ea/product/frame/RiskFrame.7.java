package com.ea.product.frame;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.ImageModel;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Chip;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Text;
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
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public class RiskFrame implements MessageCallback, ProtocolListener,FrameConstants, Constants,ProtocolConstants,WorkerTask{
	public static ProtocolHandle logicHandle=MainMIDlet.logicHandle;
	public Widget miniMap;
    public Widget chatWidget;
    public Widget chatTaskWidget;
    public Widget chatSysWidget;
    public Widget rheadWidget;
    public Widget pheadWidget;
    public Widget mailureadWidget;
    public Widget bagFullWidget;
    public Widget roleHeadI;
    public Widget roleHPW;
    public Widget roleMPW;
    public Widget roleEXPW;
    public Widget roleLevel;
    public Widget roleUpadd;
    public Widget roleUpadd1;
    public Animation petHeadAniW;
    public Widget petHPW;
    public Widget petMPW;
    public Widget petEXPW;
    public Widget petLevel;
    public Widget petUpadd;
    public Widget petUpadd1;
    public Widget rolePos;
    public Image bagFullImage;
    public Widget slmap;
    public Widget goRoleFo;
    public Widget goPetFo;
    public Widget taskZy;
    public Widget mapName;
    public Widget onlineMess;
    public Widget operateArea;
    public ImageModel operateBoard;
    public ImageModel operateRocker;
    public ImageModel operateBoardAlpha;
    public ImageModel operateRockerAlpha;
    public Widget chat_radio_widget;
    public AnimationModel point;
    public Widget roleUpgrade;
    public Widget sevenShow;
    public Text bzxdWidget;
    /**
     * Drops every widget and image reference held by the frame; each must be rebuilt before it is
     * used again.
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
    public void addFriend(String playerName) {
        // Null or empty names send nothing. Name lookups use subcommand 12, while the id overload
        // uses 1.
        if (playerName != null && !"".equals(playerName))
            logicHandle.createProtocol((byte) 16, (byte) 12).writeUTF(playerName).send();
    }

    public void addFriend(int roleId) {
        logicHandle.createProtocol((byte) 16, (byte) 1).writeInt(roleId).send();
    }

    public void addBlackFriend(String playerName) {
        // Same rule as addFriend; by name uses 13, by id uses 2.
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
     * Cache handed to getIconOrGray for the row icons in both friend lists.
     */
    public Hashtable iconGaryHashTable = new Hashtable();
    
    public static String friend_tag1 ="chat";
    public static String friend_tag2 ="fmail";
    
    protected Module selectModule;
    String bufFlag;
    /**
     * Handles the friend, enemy, bsst-list and activity replies. Returning true means the command
     * was handled here, false means another handler must take it. Fields are read in a fixed order
     * per command, so any read added or moved must match the server layout.
     */
    protected boolean procRelationSucc(Protocol pt) {
		switch(pt.combineCommand()){
		case 4095:{//重置倒计时任务，每分钟执行一次
			short time = pt.readShort();
			// Any running countdown task 4368 is removed first, so at most one instance ever runs.
			boolean ishave = Worker.instance.containTask(this, 4368);
			if (ishave) {
				Worker.instance.removeTask(this, 4368);
			}
			// A zero or negative time only cancels the countdown; timeCont is left untouched.
			if (time <= 0) return true;
			// Runs first after one minute, then every minute, with the server time passed through.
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
			// showItem and hideItem stay null off Android; they are only used inside the Android
			// branches below.
			if(MainMIDlet.isAndroid()){
				String[] disEnabledItemName = new String[]{"item9","item6","hmu0","hmu9"}; 

				// The tag picks which action items each row shows. An unknown or missing tag falls
				// back to the full set with the disabled items enabled again.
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
			// Java evaluates arguments left to right, so the first readShort is always the first
			// paging value; both must be read before the entry count.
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
			// Called after all rows are added so the "more" item ends up after them.
			MainFrame.instance.addListMoreItem(hyList);
			return true;
		}
		case 4105:{//删除好友
			Widget widget=MainMIDlet.getDesktopWidget("frdy");
			if (widget!=null) {
				((List)widget.getWidget("hylt")).removeItem(this.selectModule);
				this.selectModule=null;
			}
			return true;
		}
		case 4106:{//刷新仇人列表	
			Widget widget=MainMIDlet.getDesktopWidget("frdy");
			// When the window is closed the payload is left unread and the command still counts as
			// handled.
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
				// Enemy entries carry job before grade and sex, unlike friend entries, so the two
				// loops cannot share parsing.
				module.set("job", pt.readUTF());
				module.set("grade", pt.readShort());
				module.set("sex", pt.readUTF());
				module.set("online", pt.readByte());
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
		// Both commands share this payload layout and fill the same list.
		case 4129:{//刷新bsst界面的列表
			Widget widget=MainMIDlet.getDesktopWidget("bsst");
			if(widget==null)return true;
			List emlist=(List)widget.getWidget("list");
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
				// If the selected entry can no longer be updated, the selection is dropped. Items
				// 4 to 6 are disabled only on the two listed device types.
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
			short listnum=pt.readShort();
			List list=(List)widget.getWidget("hydlist");
			// Both lists are emptied first because this reply replaces their contents rather than
			// appending a page.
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
			// The total score sits between the two lists in the stream, so it must be read here.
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
				// State 1 can be claimed and 2 is claimed; any other value shows as not reached.
				oneData.setValue("right", state==1?"Có thể nhận":state==2?"Đã nhận":"Chưa đạt được");
				oneData.setValue("id", id);
				oneData.setValue("name", name);
				oneData.setValue("state", state);
				listtemp.addItem(oneData);
			}
			return true;
		}
		case 4145:{//收到后再次发送请求
			// Sends a fresh request on receipt and handles nothing else.
			logicHandle.createProtocol((byte) 16, (byte) 48).send();
			return true;
		}
		default:
			return false;
		}
	}
}
