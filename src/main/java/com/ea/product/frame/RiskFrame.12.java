package com.ea.product.frame;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.Menu;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

public class RiskFrame
implements MessageCallback,ProtocolListener,FrameConstants,Constants,ProtocolConstants,WorkerTask{
	
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	
	protected Module selectModule;
	
	protected int packageID;				//当前选中行囊
	
	protected int onacState;				//挂售状态
	
	/**摆摊*/
    protected boolean onStallScreen(java.lang.Object id, java.lang.Object objData[]){
    	// Handles every action id from the stall screen. It returns false only when the stall
    	// widget is not on the desktop or the id is not recognised; every handled id returns true,
    	// even when it stops early with a message.
    	final Widget stall = MainMIDlet.getDesktopWidget("stal");
    	if(stall==null){
			return false;
		}
    	//切换行囊
    	if("chagbt".equals(id)){
    		InlineWidget iner = (InlineWidget)((ScrollPane)stall.getWidget("iner")).getContainer().getChild();
			iner.selectNextTab();
    		return true;
    	//选择物品菜单
    	}else if("wpmenu".equals(id)){
    		Itemz itemz = (Itemz)objData[0];
    		selectModule = itemz;
			//显示菜单
    		if(!itemz.isNull()){
        		PopupBox popupBox = ((Screen)stall).getBufferPopupBox("stmu");
        		// While the player is already stalling, "xj" is hidden; otherwise it is shown.
        		// "fr" is always hidden in this menu.
        		String show[] = {Player.player.isStall() ? null : "xj"};
        		String hide[] = {"fr",Player.player.isStall() ? "xj":null};
        		MainFrame.instance.setWidgetVisible(popupBox, show, hide);

        		if(MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
        			((TextArea)popupBox.getWidget("desc")).setText(itemz.getItemFullDesc());
        		}
        		MainMIDlet.showPopupBox(popupBox);
        	}
    		return true;
    	}else if("cwmenu".equals(id)){
    		Ghost pet = (Ghost)objData[0];
    		selectModule = pet;
			String desc = "Không";
    		//显示菜单
    		if(!pet.isNull()){
    			desc = Itemz.getPetSimpleDesc(pet);
        		PopupBox popupBox = ((Screen)stall).getBufferPopupBox("stmu");
        		String show[] = {Player.player.isStall() ? null : "xj"};
        		String hide[] = {"fr",Player.player.isStall() ? "xj":null};
        		
        		MainFrame.instance.setWidgetVisible(popupBox, show, hide);
        		if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
        			((TextArea)popupBox.getWidget("desc")).setText(desc);
        		}
        		
        		MainMIDlet.showPopupBox(popupBox);
        	}
    		if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    			((TextArea)stall.getWidget("desc")).setText(desc);
    		}
    		return true;
    	//物品详细信息
    	}else if("desc".equals(id)){
    		// With nothing selected, detail, unshelve and list actions do nothing.
    		if(selectModule == null){
    			return true;
    		}
    		if(selectModule instanceof Itemz){
    			ItemFrame.showFullInfo(((Itemz)selectModule).getItemFullDesc());
    		}else if(selectModule instanceof Ghost){
    			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    				ItemFrame.showFullInfo(Itemz.getPetSimpleDesc((Ghost)selectModule));
    			}else{
	    			//弹出宠物详细信息
	    			CreatureFrame.instance.showPetInfo((Ghost)selectModule, true);
    			}
    		}
    		
    		return true;
		//仓库菜单中的下架
    	}else if("shelf".equals(id)){
    		if(selectModule == null){
    			return true;
    		}
    		if(selectModule instanceof Itemz){
    			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
    				((Text)stall.getWidget("wplb")).setText("");
    			}else{
    				Label wplb = (Label)stall.getWidget("wplb");
    				wplb.setText("");
    			}
    			
    			Itemz data = (Itemz)selectModule;
    			// Unshelving returns the item to the bag clone named by its own "packid", then
    			// empties the stall slot.
    			Player.player.getPackageClone(data.getInt("packid")).addItemz(data);
    			selectModule.setNull();
    		}else if(selectModule instanceof Ghost){
    			Ghost data = (Ghost)selectModule;
    			List list = (List)stall.getWidget("ptlist");
    			list.removeItem(data);
    			Player.player.addPetClone(data);
    		}
    		
    		return true;
		//选择待售物品菜单
    	}else if("inputitem".equals(id)){
    		if(selectModule == null){
    			return true;
    		}
    		if(selectModule instanceof Itemz){
    			Itemz itemz = (Itemz)selectModule;
    			Item items = (Item)itemz.getItem();
    			boolean unjaoy=false;
				// An item can be sold only if it passes its module's rule: prop/fmla need cntra 1,
				// fb needs bind 0, equipment needs god 0 and bind 0. Any other module stays
				// unsellable.
				if(items.isModule("prop")||items.isModule("fmla")){
					unjaoy=items.getByte("cntra")==1?true:false;
				}else if(items.isModule("fb")){
					unjaoy=(items.getByte("bind")==0)?true:false;
				}else if(items.isEqupItem()){
					 unjaoy=(items.getByte("god")==0&&items.getByte("bind")==0)?true:false;
				}
				if(!unjaoy){
					MainMIDlet.info(itemz.getItem().getName()+"Không thể giao dịch");
					return true;
				}
				PopupBox popupBox = ((Screen)stall).getBufferPopupBox("iptnum");
    			TextField textField = (TextField)popupBox.getWidget("mcnum");
    			int initNum = itemz.getNumber();
    			// The quantity is capped at the stack size and starts at the full stack; the unit
    			// price starts at 1.
    			textField.setMaxSize(initNum);
    			textField.setText(initNum+"");
    			
    			textField = (TextField)popupBox.getWidget("mcdj");
    			textField.setText("1");
    			MainMIDlet.showPopupBox(popupBox);
    		}else if(selectModule instanceof Ghost){
    			Ghost pet = (Ghost)selectModule;
    			if(pet.isBattle() || pet.isView()){
    				MainMIDlet.info("Chiến đấu hoặc có thú không thể bày bán");
    				return true;
    			}
    			// The pet price accepts 1 up to Integer.MAX_VALUE and comes back through "onac".
    			MainMIDlet.initInput("",1,Integer.MAX_VALUE,null,"Nhập giá cả ");
    		}
    		return true;
    	} else if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480() || MainMIDlet.isAndroid240()){
    		if("salenum".equals(id)){
    			onacState=1;
    			MainMIDlet.initInput("",1,((Itemz)selectModule).getNumber(),UI.getTopPopupBox().getWidget("mcnum"),null);
    			return true;
    		}else if("saleprice".equals(id)){
    			onacState=1;
    			MainMIDlet.initInput("",1,Integer.MAX_VALUE,UI.getTopPopupBox().getWidget("mcdj"),"Nhập giá cả ");
    			return true;
    		}
    	} 
    	// The virtual keyboard listener sees the id first; when it consumes it, none of the
    	// branches below run.
    	if(MainMIDlet.inputVirtualKeybordListener(id, objData)){
			return true;
		}else if("onac".equals(id)){
			final int price = MainMIDlet.getInputNum();
			if(price<=0){
				MainMIDlet.info("Giá bán không thể là 0 hoặc số âm");
				return true;
			}
			
			// A nonzero state means the input was the sale quantity or price set up by
			// "salenum"/"saleprice", not a pet price, so no pet is listed. The price check above
			// still runs first.
			if(onacState!=0){
				return true;
			}
			// The stall list gets a copy of the pet carrying the price and its name as the "left"
			// label. The original is then removed from the pet popup list and from the player's
			// pet clone.
			final Ghost tempPet = new Ghost();
			 selectModule.clone(tempPet);
			tempPet.set("price", price);
			List list = (List)stall.getWidget("ptlist");
			tempPet.set("left", tempPet.getName());
			list.addItem(tempPet);

			final PopupBox popupBox = (PopupBox)MainMIDlet.getDesktopWidget("ptst");
			list = (List)popupBox.getWidget("ptlt");
			list.removeItem(selectModule);
			Player.player.removePetClone((Ghost)selectModule);
			return true;
		}else if("sell".equals(id)){
			final Widget tempWidget;
			if(MainMIDlet.isAndroid()){
				tempWidget = MainMIDlet.getDesktopWidget("stmesl");
			}else{
				tempWidget = UI.getTopPopupBox();
			}
			int number = Integer.parseInt(((TextField)tempWidget.getWidget("mcnum")).getText());
    		if(number<=0){
    			MainMIDlet.info("Số lượng vật phẩm không thể là 0 hoặc số âm");
    			return true;
    		}
    		final String price = ((TextField)tempWidget.getWidget("mcdj")).getText();
    		final int priceInt;
    		// An empty price field counts as 0, so the positive-price check below rejects it.
    		if(price == null || "".equals(price)){
    			priceInt = 0;
    		}else{
    			priceInt = Integer.parseInt(price);
    		}
    		if(priceInt<=0){
    			MainMIDlet.info("Giá bán không thể là 0 hoặc số âm");
    			return true;
    		}
			//获得空的物品项
    		List list = (List)stall.getWidget("wplist");
    		Widget objItem=null;
    		for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
    			Itemz temp = (Itemz)item.getDataProvider();
    			if(temp.isNull()){
    				objItem = item;
    				break;
    			}
    		}
    		if(objItem == null){
    			MainMIDlet.info("Vật phẩm đã đầy, không thể tiếp tục bày");
    		}else{
    			Itemz packItemz = (Itemz)selectModule;
    			//添加到排档物品
    			Itemz itemz = (Itemz)objItem.getDataProvider();
    			// The slot takes a copy of the bag item with its own bag, quantity and price. The
    			// same quantity is then taken out of the player's bag clone, not the bag itself.
    			packItemz.clone(itemz);
    			itemz.set("packid", packageID);
    			itemz.set("num", number);
    			itemz.set("price", priceInt);
				itemz.update();
    			Player.player.getPackageClone(packageID).subItemz(packItemz.getIndex(),packItemz.getCate(),packItemz.getItemId(), number,"Bày bán");
    			if(!MainMIDlet.isAndroid()){
    				String name = "";
    				// The label is built after the subtraction, so it shows the remaining count,
    				// or is empty once the stack is used up.
    				if(!packItemz.isNull()){
    					name = packItemz.getItemName()+"x"+packItemz.getNumber();
    				}
    				Label gname = (Label)stall.getWidget("gname");
    				gname.setText(name);
    			}
    			packItemz.update();
    		}
    		return true;
		//取消挂售
		}else if("giveback".equals(id)){
			onacState = 0;
			selectModule = null;
			// Leaving the stall drops the bag and pet clones that the staging steps changed, and
			// resets the selection and input state.
			Player.player.freePackageClone();
			Player.player.freePetClone();
			UI.callActionMethod(new Method("!back"));
    		return true;
		//摆摊物品菜单
    	}else if("mdes".equals(id)){
    		Itemz data = (Itemz)objData[0];
    		selectModule = data;
    		String name = "";
    		if(data!=null&&!data.isNull()){
    			name = data.getItemName()+"x"+data.getNumber();
    		}
    		if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    			Text wplb = (Text)stall.getWidget("wplb");
    			wplb.setText(name);
    		}else{
    			Label wplb = (Label)stall.getWidget("wplb");
    			wplb.setText(name);
    		}
    		
    		return true;
    	}else if("fritem".equals(id)){
    		CreatureFrame.instance.showPopupPackage(1);
    		return true;
    	}else if("chag".equals(id)){
    		if(objData.length>0){
    			int id3= Integer.parseInt((String)objData[0]);
    			// The parsed bag number is narrowed to short before it is stored as the current
    			// bag.
    			packageID= (short)id3;
    			if(MainMIDlet.isAndroid()){
    				ItemFrame.instance.chageBagAndroid(id3, 1, (List)stall.getWidget("pklist"));
    			}else{
    				ItemFrame.instance.chageBagPopup(id3, 1);
    			}
    		}else{
    			// With no argument the bag index steps forward: 0→1, then 1→2 becomes 3 for a VIP
    			// and 0 otherwise, and anything past 3 wraps to 0. A non-VIP player cycles 0,1 and
    			// a VIP cycles 0,1,3, so bag 2 is never picked here.
    			packageID++;
    			if(packageID==2){
    				packageID=Player.player.isVip()?3:0;
    			}else if(packageID>3){
    				packageID=0;
    			}
				final ListItem pag0 = (ListItem)UI.getCurrentScreen().getWidget("pag"+packageID);
				pag0.processActionEvent();
    		}
    		return true;
    	}else if("menu".equals(id)){
    		Itemz curItemz=(Itemz)objData[0];
    		selectModule = curItemz;
    		if(!curItemz.isNull()){
    			//显示菜单
    			PopupBox popupBox = ((Screen)stall).getBufferPopupBox("stmu");
    			popupBox.setDataProvider(curItemz);
    			
    			String show[] = {"fr"};
    			String hide[] = {"xj"};

    			MainFrame.instance.setWidgetVisible(popupBox, show, hide);
    			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    				TextArea desc = (TextArea)popupBox.getWidget("desc");
    				desc.setText(curItemz.getItemFullDesc());
    			}
    			MainMIDlet.showPopupBox(popupBox);
			}
    		return true;
    	}else if("gdes".equals(id)){
    		Itemz data = (Itemz)objData[0];
    		selectModule = data;
    		String name = "";
    		if(data!=null&&!data.isNull()){
    			name = data.getItemName()+"x"+data.getNumber();
    		}
    		Label gname = (Label)UI.getTopPopupBox().getWidget("gname");
    		gname.setText(name);
    		return true;
		//选择魔灵
    	}else if("frpet".equals(id)){
    		onacState=0;
    		NPCFrame.instance.showPopupPetAttListScreen("Danh sách thú nuôi", "Tên thú nuôi", "Cấp thú nuôi", new DataProvider());
    		return true;
    	}else if("stobj".equals(id)){
			selectModule = (Ghost)objData[0];
			if(!selectModule.isNull()){
    			//显示菜单
    			PopupBox popupBox = ((Screen)stall).getBufferPopupBox("stmu");
    			
    			String show[] = {"fr"};
    			String hide[] = {"xj"};

    			MainFrame.instance.setWidgetVisible(popupBox, show, hide);
    			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
    				TextArea desc = (TextArea)popupBox.getWidget("desc");
    				desc.setText(Itemz.getPetSimpleDesc((Ghost)selectModule));
    			}
    			MainMIDlet.showPopupBox(popupBox);
			}
			
			return true;
    	}else if("todayrd".equals(id)){
    		MainFrame.instance.resetPagePram();
    		logicHandle.createProtocol((byte)16, (byte)43).writeShort(MainFrame.instance.getCurPageBeq()).send();
    		return true;
    	}else if("rdmenu".equals(id)){
    		PopupBox popupBox = ((Screen)stall).getBufferPopupBox("rdmu");
    		popupBox.getWidget("pgup").setVisible(MainFrame.instance.isExistencePageOfPrevious());
    		popupBox.getWidget("pgdw").setVisible(MainFrame.instance.isExistencePageOfNext());
    		popupBox.getWidget("jump").setVisible(MainFrame.instance.isExistencePageOfJump());
    		MainMIDlet.showAuto(popupBox);
    		return true;
    	}else if("pgup".equals(id)){
    		logicHandle.createProtocol((byte)16, (byte)43).writeShort(MainFrame.instance.getPrePageBeg()).send();
    		return true;
    	}else if("pgdw".equals(id)){
    		logicHandle.createProtocol((byte)16, (byte)43).writeShort(MainFrame.instance.getNextPageBeg()).send();
    		return true;
    	}else if("jump".equals(id)){
			MainMIDlet.initInput("",1,MainFrame.instance.getAllPage(),null,"Nhập số trang");
			final PopupBox popupBox = UI.getTopPopupBox();
			((TextField)popupBox.getWidget("txt")).setMaxSize(MainFrame.instance.allPage);
			Menu lfok = (Menu)popupBox.getWidget("lfok");
			lfok.setOnAction("inputpage");
			return true;
		}else if("inputpage".equals(id)){
			// The typed page must be stored before the page start is computed for the request.
			MainFrame.instance.currentPage = Integer.parseInt(((TextField)UI.getTopPopupBox().getWidget("txt")).getText());
			logicHandle.createProtocol((byte)16,(byte)43).writeShort((MainFrame.instance.getCurPageBeq())).send();
			return true;
		} else if("chutan".equals(id)){
			String twName = ((TextField)stall.getWidget("twna")).getText();
			if(twName == null || "".equals(twName)){
				MainMIDlet.info("Hãy nhập tên sạp hàng");
				return true;
			}
			// Stall-open message: stall name, record count, then per record the bag number (byte),
			// index (short), module (UTF), item id (int), quantity (short) and price (int).
			final Protocol pt = logicHandle.createProtocol((byte)16,(byte)36);
			pt.writeUTF(twName);
			List list = (List)stall.getWidget("wplist");
			int num = 0;
			for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
    			Itemz temp = (Itemz)item.getDataProvider();
    			if(!temp.isNull()){
    				num++;
    			}
    		}
			list = (List)stall.getWidget("ptlist");
			for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
    			Ghost temp = (Ghost)item.getDataProvider();
    			if(!temp.isNull()){
    				num++;
    			}
    		}
			if(num==0){
				MainMIDlet.info("Hãy cho vào vật phẩm hoặc thú nuô");
				return true;
			}
			// The count written here must equal the number of records that follow. Both lists are
			// walked again below with the same isNull filter so the two always agree.
			pt.writeShort(num);
			
			list = (List)stall.getWidget("wplist");
			for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
				Itemz itemz = (Itemz)item.getDataProvider();
				if(!itemz.isNull()){
					pt.writeByte(itemz.getInt("packid"));  /*背包编号*/
					pt.writeShort(itemz.getIndex());       /*物品在数据库的索引方便卖出时核对物品*/
					pt.writeUTF(itemz.getCate());          /*物品的模块*/
					pt.writeInt(itemz.getItemId());        /*物品模块ID表*/
					pt.writeShort(itemz.getNumber());      /*物品的数量 */
					pt.writeInt(itemz.getInt("price"));    /*卖的价格 */
				}
			}
			
			//魔灵
			list = (List)stall.getWidget("ptlist");
			for(Widget item =getNextItem(list,null);item!=null;item =getNextItem(list,item)){
				Ghost pet = (Ghost)item.getDataProvider();
				if(!pet.isNull()){
					// Pets reuse the item record layout with bag and index set to -1, module "pet"
					// and quantity 1.
					pt.writeByte(-1);                       /*背包编号*/
					pt.writeShort(-1);                      /*物品在数据库的索引方便卖出时核对物品*/
					pt.writeUTF("pet");          			/*物品的模块*/
					pt.writeInt(pet.getId());               /*物品模块ID表*/
					pt.writeShort(1);                       /*物品的数量 */
					pt.writeInt(pet.getInt("price"));       /*卖的价格 */
				}
			}
			
			pt.send();
			return true;
		} else if("shoutan".equals(id)){
			// After the close-stall request the local staging state is cleared the same way as on
			// "giveback".
			logicHandle.createProtocol((byte)16, (byte)37).send();
			Player.player.freePackageClone();
			Player.player.freePetClone();
			selectModule = null;
			onacState=0;
			return true;
		}
    	return false;
    }  
	
	
}
