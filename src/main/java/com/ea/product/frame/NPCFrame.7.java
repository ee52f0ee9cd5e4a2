package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Itemz;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

/**
 * Handles the NPC equipment digest ("zbxh") and alchemy ("zblj") screens. Items are staged in
 * sendItemz slots and removed from the package clone until sent or cancelled.
 */
public class NPCFrame implements MessageCallback , ProtocolListener
, FrameConstants, Constants, ProtocolConstants, WorkerTask {
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	//当前背包编号
	protected int packageID;
	//选择的装备或道具
	protected Itemz selectItemz;

	//显示行囊时显示的内容：鉴定魔石，修理，打造等
	protected int filter_equ_op;
	//放入装备的类型
	protected int putEquTag;

	protected Itemz [] sendItemz;
	protected int [] sendItemPackid;
	
	protected String putBackItem;
	
	protected boolean onNpcEquXHScreen(Object identifier, Object[] arguments) {
		Widget currentScr= MainMIDlet.getDesktopWidget("zbxh");
		if(currentScr==null) return false;
		DataProvider currentDa = currentScr.getDataProvider();
		//返回
		if ("bzbxh".equals(identifier)){
			// Slot edits were made on the package clone, so the clone is released on leaving the
			// screen.
			Player.player.freePackageClone();
			UI.callActionMethod(new Method("!back"));
			return true;
		}
		
		//消化装备
		else if ("xhzb".equals(identifier)) 
		{
			Protocol pt = logicHandle.createProtocol((byte) 4, (byte) 7);
			// The send order is the wire format. Slot 0 writes only the item id, and slot 1 writes
			// package byte, index short, category string and item id int. Both slots must be
			// filled before send.
			if(sendItemz[0]==null||sendItemz[0].isNull()){
				MainMIDlet.info(UI.getMessage("equql_mes0"));
				return true;
			}

			pt.writeInt(sendItemz[0].getItemId());
		
			if(sendItemz[1]==null||sendItemz[1].isNull()){
				MainMIDlet.info(UI.getMessage("equxh_mes0"));
				return true;
			}
			pt.writeByte(sendItemPackid[1]);
			pt.writeShort(sendItemz[1].getIndex());
			pt.writeUTF(sendItemz[1].getCate());
			pt.writeInt(sendItemz[1].getItemId());
			pt.send();
			
			//清空
			currentDa.setValue("zb01", "");
			currentDa.setValue("zb11", "");
			currentDa.setValue("price", "");
			currentDa.setValue("desc", "");
			
			((Itemz)Player.player.getValue("zb00")).setNull();
			((Itemz)Player.player.getValue("zb10")).setNull();
			// Starts a fresh two-slot array so the next digest begins empty. sendItemPackid is
			// kept and overwritten on the next put.
			sendItemz = new Itemz[2];
			Player.player.freePackageClone();
			return true;
		}

		//将装备放入消化框内
		else if ("pute".equals(identifier)) {
			Itemz itemz = null;
			String tag = "";
			if(putEquTag==0){
				itemz = (Itemz)Player.player.getValue("zb00");
				tag = "zb01";
			}else if(putEquTag==1){
				itemz = (Itemz)Player.player.getValue("zb10");
				tag = "zb11";
			}
			
			if(itemz!=null){
				selectItemz.clone(itemz);
				itemz.update();
				//若存在上次放入的装备，则先将其还回到行囊中去
				if(sendItemz[putEquTag]!=null&&!sendItemz[putEquTag].isNull()){
					Player.player.getPackageClone(sendItemPackid[putEquTag]).addItemz(sendItemz[putEquTag]);
				}
				//将选中的装备从随身中扣去，并显示出来
				selectItemz.set("num", 1);
				sendItemz[putEquTag] = selectItemz;
				sendItemPackid[putEquTag] = packageID;
				Player.player.getPackageClone(sendItemPackid[putEquTag]).subItemz
					(sendItemz[putEquTag].getIndex(), sendItemz[putEquTag].getCate(), sendItemz[putEquTag].getItemId(), 1,"Trang b\u1ecb t\u1ee5c h\u1ed3n ");
				currentDa.setValue(tag, selectItemz.getItemName());
				
				if(putEquTag==0){
					int value = getEquXH(selectItemz.getItem().getInt("grade"));
					currentDa.setValue("price", value+"");
				}
				// On these devices the description is shown inline on the screen instead of
				// through the "mes" button.
				if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480())currentDa.setValue("desc", selectItemz.getItemFullDesc());
			}
			MainMIDlet.removeAllPopupBox();
			return true;
			//显示完整信息
		} else if ("gmes".equals(identifier)){
			ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
			return true;
			
		} 
		//获取焦点
		else if ("gdes".equals(identifier)) {
			// An empty or null cell clears the name label instead of showing "x0".
			Itemz data = (Itemz)arguments[0];
			String nameTemp = "";
			if (data == null || data.isNull()) {
				nameTemp = "";
			}else{
				nameTemp = data.getItemName() + "x" + data.getNumber();
			}
			((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
			return true;
		
		//取消放入
		}else if("cal".equals(identifier)){
			// putBackItem is a slot key such as "zb10". The second-to-last character is the slot
			// index, and swapping the last character for "1" gives the label key. For example,
			// "zb10" gives id "1" and text "zb11", while "zb00" gives "0" and "zb01". Only slot 0
			// shows a price, so only it clears "price".
			String id = putBackItem.substring(putBackItem.length()-2,putBackItem.length()-1);
			if("0".equals(id))currentDa.setValue("price", "");
			String text = putBackItem.substring(0,putBackItem.length()-1)+"1";
			currentDa.setValue(text, "");
			
			// Depends on "mess" having set putBackItem and on sendItemPackid still holding the
			// package the item was taken from.
			int indexT = Integer.parseInt(id);
			Player.player.getPackageClone(sendItemPackid[indexT]).addItemz(sendItemz[indexT]);
			((Itemz)Player.player.getValue(putBackItem)).setNull();
			sendItemz[indexT] = null;
			selectItemz.setNull();
			
			currentDa.setValue("desc","");
			return true;
		}
		//选择背包的操作
		else if ("chag".equals(identifier)) {
			if(arguments.length>0){
				int id = Integer.parseInt(((String)arguments[0]));
				// The id is narrowed to short before being stored, so ids past the short range
				// would wrap.
				packageID = (short)id;
				ItemFrame.instance.chageBag(id, filter_equ_op);
			}else{
				packageID++;
				// Cycles the bag tabs in the order 0, 1, then 3 for VIP or back to 0 otherwise.
				// Bag 2 is never reached by cycling, and 4 wraps to 0.
				if(packageID ==2)packageID = Player.player.isVip()?3:0;
				if(packageID>3)packageID = 0;
				ListItem pag0 = (ListItem)currentScr.getWidget("pag"+packageID);
				pag0.processActionEvent();
			}
			return true;

			//显示属性
		} else if ("mess".equals(identifier)) {
			Itemz itemz = (Itemz)arguments[0];
			
			if(itemz.isNull()){
				if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480())currentDa.setValue("desc", "");
				return true;	
			}
			
			// The popup works on a copy, so later setNull or num changes do not touch the listed
			// item.
			selectItemz = (Itemz)itemz.clone(null);
						
			putBackItem = (String)arguments[1];
			
			PopupBox menuBox = ((Screen)currentScr).getBufferPopupBox("puit");
			if (!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480())menuBox.getWidget("mes").setVisible(true);
			else {
				currentDa.setValue("desc", selectItemz.getItemFullDesc());
				((TextArea)menuBox.getWidget("desc")).setText(selectItemz.getItemFullDesc());
			}
			menuBox.getWidget("put").setVisible(false);
			menuBox.getWidget("cal").setVisible(true);
			MainMIDlet.showPopupBox(menuBox);
			return true;
			//显示操作菜单
		} else if ("menu".equals(identifier)) {
			Itemz itemz = (Itemz)arguments[0];
			if (itemz.isNull()) return true;
			//将物品指向选择的物品
			selectItemz = (Itemz)itemz.clone(null);

			PopupBox menuBox = ((Screen)currentScr).getBufferPopupBox("puit");
			if (selectItemz.isNull()) return true;
			
			
			if (!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480()){
				menuBox.getWidget("mes").setVisible(true);
				menuBox.getWidget("put").setVisible(true);
				menuBox.getWidget("cal").setVisible(false);
			}
			else{
				menuBox.getWidget("put").setVisible(true);
				menuBox.getWidget("cal").setVisible(false);
				((TextArea)menuBox.getWidget("desc")).setText(selectItemz.getItemFullDesc());
			}
			MainMIDlet.showPopupBox(menuBox);
			return true;

		} else if ("zbxh".equals(identifier)) {
				// "put" fills slot 0 with filter 4, and "xhz" fills slot 1 with filter 7. Any
				// other argument keeps the previous slot and filter.
				packageID = 0;
				if ("put".equals(arguments[0])) {
					filter_equ_op = 4;
					putEquTag = 0;
				}else if ("xhz".equals(arguments[0])) {
					filter_equ_op = 7;
					putEquTag = 1;
				}
				CreatureFrame.instance.showPopupPackage(filter_equ_op);
				return true;
		}
		return false;
	}
	/**
	 * 获取装备消化价格
	 */
	protected int getEquXH(int itemlevel){
		// Digest price grows with the square of grade. For example, grade 4 gives 4*4*15 = 240.
		return itemlevel*itemlevel*15;
	}
	protected boolean onNpcEquLJScreen(Object identifier, Object[] arguments) {
		Widget currentScr= MainMIDlet.getDesktopWidget("zblj");
		if(currentScr==null) return false;
		DataProvider currentDa = currentScr.getDataProvider();
		//返回
		if ("bzblj".equals(identifier)){
			Player.player.freePackageClone();
			UI.callActionMethod(new Method("!back"));
			return true;
		}
		
		//炼金装备
		else if ("ljzb".equals(identifier)) {
			if(sendItemz[0]==null||sendItemz[0].isNull()){
				MainMIDlet.info(UI.getMessage("equql_mes0"));
				return true;
			}
			
			// The alchemy request sends package byte, index short and item id int, in that order.
			Protocol pt = logicHandle.createProtocol((byte) 4, (byte) 6);
			pt.writeByte(sendItemPackid[0]);
			pt.writeShort(sendItemz[0].getIndex());
			pt.writeInt(sendItemz[0].getItemId());
			pt.send();
			
			//清空
			currentDa.setValue("zb01", "");
			currentDa.setValue("price", "");
			currentDa.setValue("desc", "");
			((Itemz)Player.player.getValue("zb00")).setNull();
			// The alchemy screen uses a single slot, so the array is rebuilt with length 1.
			sendItemz = new Itemz[1];
			Player.player.freePackageClone();

			return true;
			//取消放入
		}else if("cal".equals(identifier)){
			Player.player.getPackageClone(sendItemPackid[0]).addItemz(sendItemz[0]);
			sendItemz[0] = null;
			currentDa.setValue("zb01", "");
			currentDa.setValue("price", "");
			currentDa.setValue("desc", "");
			((Itemz)Player.player.getValue("zb00")).setNull();
			selectItemz.setNull();

			return true;
			//将装备放入炼金框内
		}else if ("pute".equals(identifier)) {
			Itemz itemz = (Itemz)Player.player.getValue("zb00");
			if(itemz!=null){
				selectItemz.clone(itemz);
				itemz.update();
				//若存在上次放入的装备，则先将其还回到行囊中去
				if(sendItemz[0]!=null&&!sendItemz[0].isNull()){
					Player.player.getPackageClone(sendItemPackid[0]).addItemz(sendItemz[0]);
				}
				//将选中的装备从随身中扣去，并显示出来
				selectItemz.set("num", 1);
				sendItemz[0] = selectItemz;
				sendItemPackid[0] = packageID;
				Player.player.getPackageClone(packageID).subItemz
					(selectItemz.getIndex(), selectItemz.getCate(), selectItemz.getItemId(), 1,"Trang b\u1ecb luy\u1ec7n kim ");
				currentDa.setValue("zb01", selectItemz.getItemName());
				int value = getEquLj(selectItemz.getItem().getInt("grade"));
				currentDa.setValue("price", value+"");
				if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480())currentDa.setValue("desc", selectItemz.getItemFullDesc());

			}
			MainMIDlet.removeAllPopupBox();
			return true;
			//选择背包的操作
		} else if ("chag".equals(identifier)) {
			if(arguments.length>0){
				int id = Integer.parseInt(((String)arguments[0]));
				packageID = (short)id;
				ItemFrame.instance.chageBag(id, filter_equ_op);
			}else{
				packageID++;
				if(packageID ==2)packageID = Player.player.isVip()?3:0;
				if(packageID>3)packageID = 0;
				ListItem pag0 = (ListItem)currentScr.getWidget("pag"+packageID);
				pag0.processActionEvent();
			}
			return true;

		}else if ("gmes".equals(identifier)) {
			ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
			return true;
			//获取焦点
		} else if ("gdes".equals(identifier)) {
			Itemz data = (Itemz)arguments[0];
			String nameTemp = "";
			if (data == null || data.isNull()) {
				nameTemp = "";
			}else{
				nameTemp = data.getItemName() + "x" + data.getNumber();
			}
			((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
			return true;
			//显示属性
		} else if ("mess".equals(identifier)) {
			Itemz itemz = (Itemz)arguments[0];
			
			if(itemz.isNull()){
				if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480())currentDa.setValue("desc", "");
				return true;	
			}
			selectItemz = (Itemz)itemz.clone(null);
						
			PopupBox menuBox = ((Screen)currentScr).getBufferPopupBox("puit");
			if (!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480())menuBox.getWidget("mes").setVisible(true);
			else{
				currentDa.setValue("desc", selectItemz.getItemFullDesc());
				((TextArea)menuBox.getWidget("desc")).setText(selectItemz.getItemFullDesc());
			}
			menuBox.getWidget("put").setVisible(false);
			menuBox.getWidget("cal").setVisible(true);
			MainMIDlet.showPopupBox(menuBox);
			return true;
			//显示操作菜单
		} else if ("menu".equals(identifier)) {
			Itemz itemz = (Itemz)arguments[0];
			if (itemz.isNull()) return true;
			//将物品指向选择的物品
			selectItemz = (Itemz)itemz.clone(null);

			PopupBox menuBox = ((Screen)currentScr).getBufferPopupBox("puit");
			if (selectItemz.isNull()) return true;
								
			if (!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480()){
				menuBox.getWidget("mes").setVisible(true);
				menuBox.getWidget("put").setVisible(true);
				menuBox.getWidget("cal").setVisible(false);
			}
			else{
				menuBox.getWidget("put").setVisible(true);
				menuBox.getWidget("cal").setVisible(false);
				((TextArea)menuBox.getWidget("desc")).setText(selectItemz.getItemFullDesc());
			}
			MainMIDlet.showPopupBox(menuBox);
			return true;
		} else if ("zblj".equals(identifier)) {
			packageID = 0;
			filter_equ_op = 4;
			CreatureFrame.instance.showPopupPackage(filter_equ_op);
			return true;
		}
		return false;
	}
	/**
	 * 获取装备炼金价格
	 */
	protected int getEquLj(int itemlevel){
		// Alchemy price is grade squared minus twice the grade. For example, grade 5 gives 25 - 10
		// = 15.
		return itemlevel*itemlevel-itemlevel*2;
	}
}
