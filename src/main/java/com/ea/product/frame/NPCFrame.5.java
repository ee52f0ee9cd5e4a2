package com.ea.product.frame;

import com.ea.engine.script.Script;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Task;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

public class NPCFrame implements MessageCallback, ProtocolListener, FrameConstants,Constants, ProtocolConstants ,WorkerTask{
	/** 当前的逻辑网络句柄 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	protected int packageID;
	protected Itemz selectItemz;
	public Item selectItem;// 道具
	protected int filter_equ_op;
	protected Ghost selectPet;// 宠物

	
	private boolean onNpcSayScreen(Object sender,Object[] message){
		if("ntsay".equals(sender)){
			Script script = (Script)((DataProvider)message[0]).getValue("script");
			if(script!=null)
				script.resume();// 可能带入
			return true;
		}else if("slrply".equals(sender)){
			// With no current entity, the reply is consumed but ignored.
			if(RiskFrame.currentEntity !=null){
				Task task = (Task)message[1];
				// The reply is stored whatever the answer. The task is accepted only in state
				// "get" and delivered only in "over"; the script resumes either way.
				RiskFrame.currentEntity.replyValue = message[0];
				if("ok".equals(message[0])){
					if("get".equals(task.getState()))
						acceptTheTask(task);
					else if("over".equals(task.getState()))
						deliveryOfTasks(task);
				}
				if(task.getScript()!=null)
					task.getScript().resume();// 可能带入		
			}
			return true;
		}else if("nexit".equals(sender)){
			// A null payload means there is no dialog data and no script to stop.
			if(message[0]==null)
				return true;
			Script script = (Script)((DataProvider)message[0]).getValue("script");
			if(script!=null)
				script.exit();// 中断执行
			return true;
		}else if("npre".equals(sender)){
			ScrollPane scrollPane = (ScrollPane)message[0];
			if(scrollPane.hasPreviousPage())
				scrollPane.previousPage();
			// After paging, the buttons are refreshed so they show only where another page exists.
			updateNpcSayPreviousNextVisible(scrollPane.getParentInstance(7));
			return true;
		}else if("nnext".equals(sender)){
			ScrollPane scrollPane = (ScrollPane)message[0];
			if(scrollPane.hasNextPage())
				scrollPane.nextPage();
			updateNpcSayPreviousNextVisible(scrollPane.getParentInstance(7));
			return true;
		}
		return false;		
	}
	
	public void updateNpcSayPreviousNextVisible(Widget npcSay){
		// Only dialog widgets whose name contains "nsay" or "anst" have these buttons. Each button
		// is optional.
		if(npcSay==null ||(npcSay.name.indexOf("nsay")==-1&&npcSay.name.indexOf("anst")==-1))
			return;
		ScrollPane scrollPane = (ScrollPane)npcSay.getWidget("scll");
		Widget widget = npcSay.getWidget("nnext");
		if(widget!=null)
			npcSay.getWidget("nnext").setVisible(scrollPane.hasNextPage());
		
		widget = npcSay.getWidget("npre");
		if(widget!=null)
			npcSay.getWidget("npre").setVisible(scrollPane.hasPreviousPage());
	}

	private boolean onNpcPetHsScreen(Object sender, Object[] message) {
		// If this screen is not on the desktop, false lets the event fall through to other
		// handlers.
		Widget widget = MainMIDlet.getDesktopWidget("pths");
		if(widget==null)
			return false;		
		
		DataProvider dataProvider = widget.getDataProvider();
		
		if("adpet".equals(sender)){//添加宠物		
			if("zc".equals(message[0])){
				showPopupPetAttListScreen("Chọn thú nuôi", "Tên thú nuôi", "Cấp độ ",dataProvider);
				dataProvider.setValue("optype", "zc");
			}else if("fc".equals(message[0])){
				showPopupPetAttListScreen("Chọn thú nuôi", "Tên thú nuôi", "Cấp độ ",dataProvider);
				dataProvider.setValue("optype", "fc");
			}else if("skill".equals(message[0])){
				// A skill can be reserved only once a main pet has been chosen.
				Ghost zcPet = (Ghost)dataProvider.getValue("zc00");
				if(zcPet==null || zcPet.isNull()){
					MainMIDlet.info(UI.getMessage("peths_mes0"));
					return true;
				}				
				showPopupPetSaveSkillListScreen(zcPet, "Chọn bảo lưu kĩ năng", "Tên kĩ năng", "Loại", true);	
				dataProvider.setValue("optype", "skill");
			}			
			return true;
		}else if("stobj".equals(sender)){
			
			MainMIDlet.removePopupBox();
			String flag = dataProvider.getStringValue("optype");
			
			if("zc".equals(flag)){
				Ghost selectPet = (Ghost)message[0];// 修改就是同一只
				
				Ghost zcPet = (Ghost)dataProvider.getValue("zc00");
				// Before the main slot is overwritten, the pet in it goes back into the clone map
				// so it can be picked again. The chosen pet is then removed from the map, so one
				// pet can never fill both slots.
				if(!zcPet.isNull()){
					Ghost copyPet = new Ghost();
					zcPet.clone(copyPet);
					Player.player.getPetClone().put(new Integer(zcPet.getId()), copyPet);
				}			
				
				// The slot object is overwritten in place rather than replaced, so widgets bound
				// to "zc00" stay attached. The old pet must already be copied out above, or it
				// would be lost from the clone map.
				selectPet.clone(zcPet);// 复制进宠物
				
				if(MainMIDlet.isAndroid()){
					Animation zcAniWidget =(Animation) widget.getWidget("zcan");//宠物动画
					zcAniWidget.setAnimationModel(selectPet.getGhostAnimationModel());
				}
				
				List widgetList = (List)widget.getWidget("zc02");
				CreatureFrame.instance.showPetSkillList(widgetList, selectPet);

				dataProvider.setValue("zc01",selectPet.getName());// 名字
				Player.player.getPetClone().remove(new Integer(selectPet.getId()));
				
				// The reserved skill belonged to the previous main pet, so a new main pet always
				// clears it.
				Item item = (Item)dataProvider.getValue("zc03");
				item.setNull();
				dataProvider.setValue("zc04", "");
				
				zcPet.update();
			}else if("fc".equals(flag)){
				Ghost selectPet = (Ghost)message[0];// 修改就是同一只
				
				Ghost fcPet = (Ghost)dataProvider.getValue("fc00");	
				if(!fcPet.isNull()){
					Ghost copyPet = new Ghost();
					fcPet.clone(copyPet);
					Player.player.getPetClone().put(new Integer(copyPet.getId()), copyPet);
				}			
				
				selectPet.clone(fcPet);// 复制进宠物
				
				List widgetList = (List)widget.getWidget("fc02");
				CreatureFrame.instance.showPetSkillList(widgetList, fcPet);// 添加附加技能				
				
				dataProvider.setValue("fc01",selectPet.getName());// 名字
				if(MainMIDlet.isAndroid()){
					Animation zcAniWidget =(Animation) widget.getWidget("fcan");//宠物动画
					zcAniWidget.setAnimationModel(selectPet.getGhostAnimationModel());
				}				
				Player.player.getPetClone().remove(new Integer(selectPet.getId()));
				
				fcPet.update();
			}else if("skill".equals(flag)){
				Item selectItem = (Item)message[0];
				
				Item item = (Item)dataProvider.getValue("zc03");
				// A "cancel" entry in the list clears the reservation instead of copying an item.
				if("cancel".equals(selectItem.getStringValue("zylx"))){// 取消
					item.setNull();
					dataProvider.setValue("zc04","");
				}else{
					selectItem.clone(item);				
					item.update();
					dataProvider.setValue("zc04",selectItem.getName());
				}				
			}
			
			return true;
		}else if("nback".equals(sender)){// 后退
			// Leaving the screen drops the working pet copies that the selections above were
			// editing.
			Player.player.freePetClone();
			// Android removes the widget directly; other platforms go back through the "!back"
			// action.
			if(MainMIDlet.isAndroid())
				widget.remove();
			else
				UI.callActionMethod(new Method("!back"));
			
			return true;
		}else if("des".equals(sender)){
			Item item = (Item)message[0];
			if(widget.getWidget("desc")!=null)
				((Label)widget.getWidget("desc")).setText(item.getName());
			return true;
		}else if("metap".equals(sender)){// 传功
			Ghost zcPet = (Ghost)dataProvider.getValue("zc00");
			Ghost fcPet = (Ghost)dataProvider.getValue("fc00");
			if(zcPet==null || zcPet.isNull()){
				MainMIDlet.info(UI.getMessage("peths_mes0"));
				return true;
			}
			if(fcPet!=null&&!fcPet.isNull()){
				if(zcPet.getId() != fcPet.getId()){
			
					Protocol pt = logicHandle.createProtocol((byte)13,(byte)7);
					pt.writeInt(zcPet.getId());// 宝宝ID	
					pt.writeInt(fcPet.getId());// 宝宝被传Id
					
					Item item = (Item)dataProvider.getValue("zc03");
					// The flag byte is 1 when no skill is reserved, and only a 0 flag is followed
					// by the item id.
					if(item==null||item.isNull()){
						pt.writeByte(1);
					}else{
						pt.writeByte(0);
						pt.writeInt(item.getId());
					}				
					pt.send();
				}else{
					MainMIDlet.info(UI.getMessage("peths_mes2"));
				}
			}else{
				MainMIDlet.info(UI.getMessage("peths_mes1"));
			}
			
			return true;
		}else if("ptclose".equals(sender)){// 关闭弹出窗口
			MainMIDlet.removePopupBox();
			return true;
		}else if("skit".equals(sender)){
			Item item = (Item)message[0];
			if(!item.isNull()){
				((TextArea)widget.getWidget("desc1")).setText(item.getSkillDesc());
			}
			return true;
		}else if("skitf".equals(sender)){
			Item item = (Item)message[0];
			if(!item.isNull()){
				MainMIDlet.info(item.getSkillDesc());
			}
			return true;
		}

		
		return false;
	}
	
	private boolean onNpcPetLgScreen(Object sender, Object[] message) {
		Widget widget = MainMIDlet.getDesktopWidget("ptlg");
		if(widget==null)
			return false;		
		
		DataProvider dataProvider = widget.getDataProvider();
		if("adpet".equals(sender)){
			if("zc".equals(message[0])||"fc".equals(message[0])){
				dataProvider.setValue("optype", message[0]);
				showPopupPetAttListScreen("Chọn thú nuôi", "Tên thú nuôi", dataProvider.getStringValue("zc02"),dataProvider);
			}
			return true;
		}else if("stobj".equals(sender)){//宠物
			MainMIDlet.removePopupBox();
			String flag = dataProvider.getStringValue("optype");
			String attTag = dataProvider.getStringValue("opttag");
			Ghost selectPet = (Ghost)message[0];// 修改就是同一只
			if("zc".equals(flag)){
				Ghost zPet = (Ghost)dataProvider.getValue("zc00");				
				if(!zPet.isNull()){
					Ghost copyPet = new Ghost();
					zPet.clone(copyPet);
					Player.player.getPetClone().put(new Integer(copyPet.getId()), copyPet);
				}
				
				selectPet.clone(zPet);
				dataProvider.setValue("zc01",selectPet.getName());
				dataProvider.setValue("zc03",selectPet.getString(attTag));
				if(MainMIDlet.isAndroid()){
					Animation zcAniWidget =(Animation) widget.getWidget("zcan");//宠物动画
					zcAniWidget.setAnimationModel(selectPet.getGhostAnimationModel());
				}
				Player.player.getPetClone().remove(new Integer(selectPet.getId()));
				zPet.update();
			}else if("fc".equals(flag)){
				Ghost fPet = (Ghost)dataProvider.getValue("fc00");	
				if(!fPet.isNull()){
					Ghost copyPet = new Ghost();
					fPet.clone(copyPet);
					Player.player.getPetClone().put(new Integer(copyPet.getId()), copyPet);
				}
				selectPet.clone(fPet);
				dataProvider.setValue("fc01",selectPet.getName());
				dataProvider.setValue("fc03",selectPet.getString(attTag));
				if(MainMIDlet.isAndroid()){
					Animation zcAniWidget =(Animation) widget.getWidget("fcan");//宠物动画
					zcAniWidget.setAnimationModel(selectPet.getGhostAnimationModel());
				}
				Player.player.getPetClone().remove(new Integer(selectPet.getId()));
				fPet.update();
			}
			return true;		 
		}else if("nback".equals(sender)){// 后退
			Player.player.freePetClone();
			// This screen also edits package copies through "xyfu", so those are discarded as
			// well.
			Player.player.freePackageClone();
			if(MainMIDlet.isAndroid())
				widget.remove();
			else
				UI.callActionMethod(new Method("!back"));
			return true;
		}else if("adxyf".equals(sender)){
			// Kept in the field so later "chag" tab switches reopen packages with the same filter.
			filter_equ_op = 10;//打开限制
			CreatureFrame.instance.showPopupPackage(filter_equ_op);
			return true;
		} else if("chag".equals(sender)){// 包裹（点击包裹格子）
			if(message.length>0){// 打开包裹
				int id = Integer.parseInt((String)message[0]);
				packageID = (short)id;
				ItemFrame.instance.chageBag(id, filter_equ_op);				
			}else{
				// With no argument, the tabs cycle in order. Non-VIP players go 0, 1, 0; VIP
				// players go 0, 1, 3, 0, skipping 2.
				packageID++;						
				if(packageID==2){
					packageID = (short)(Player.player.isVip() ? 3 : 0);
				}
				if(packageID > 3)
					packageID = 0 ;
				
				PopupBox popup = UI.getTopPopupBox();
				ListItem pag0 = (ListItem)popup.getWidget("pag" + packageID);
				pag0.processActionEvent();
			}		
			return true;
		}else if("gdes".equals(sender)){
			Itemz data = (Itemz)message[0];
			String nameTemp = "";
			// A null or empty cell leaves the name label blank.
			if(data!=null&&!data.isNull()){
				nameTemp = data.getItemName()+"x"+data.getNumber();
			}
			((Label)UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
			return true;
		}else if("menu".equals(sender)){// （包裹）选定
			Itemz iz = (Itemz)message[0];
			// Picking an empty cell does nothing, and the popup stays open.
			if(iz.isNull())// 不放空
				return true;
			// Records the source package, which is needed to return the item later and to fill the
			// "lg" request.
			iz.set("pgidx", packageID);// 包裹下标
			Itemz zl = (Itemz)dataProvider.getValue("xyfu");			
			// Any xyfu already placed goes back to the package clone it came from, using its
			// stored "pgidx", before the new choice overwrites it.
			if(zl!=null&&!zl.isNull())
				Player.player.getPackageClone(zl.getInt("pgidx")).addItemz(zl);
			iz.clone(zl);
			
			zl.set("num",1);// 复制一个不会靠数量叠加的 xyfu
			zl.update();// 临时物品
			
			// Only one unit leaves the package clone, matching the single unit held in "xyfu".
			Player.player.getPackageClone(packageID).subItemz(iz.getIndex(),iz.getCate(),iz.getItemId(), 1, "宠物炼骨");// 修改Item，
			
			MainMIDlet.removePopupBox();
			return true;
					
		}else if("clac".equals(sender)){
			Ghost zPet = (Ghost)dataProvider.getValue("zc00");		
			if(zPet.isNull()){
				MainMIDlet.info(UI.getMessage("peths_mes0"));
				return true;
			}	
			Ghost fPet = (Ghost)dataProvider.getValue("fc00");
			if(fPet.isNull()){
				MainMIDlet.info(UI.getMessage("peths_mes1"));
				return true;
			}
			// Both pets must be set and must differ before any request is sent. The checks run in
			// order: main pet, second pet, then distinctness.
			if(zPet.getId() == fPet.getId()){
				MainMIDlet.info(UI.getMessage("petlg_mes1"));
				return true;
			}
			
			Itemz xyfuItem = (Itemz)dataProvider.getValue("xyfu");
			byte usexyf = (byte)0;
			if(!xyfuItem.isNull()) 
				usexyf = (byte)1;
			String opttag = dataProvider.getStringValue("opttag");
			Protocol pt = logicHandle.createProtocol((byte)13,(byte)9);
			pt.writeUTF(opttag);
			pt.writeInt(zPet.getId());
			pt.writeInt(fPet.getId());
			// Unlike "lg", this request sends only whether a xyfu item is used, without its
			// location.
			pt.writeByte(usexyf);
			pt.send();
			return true;
		}else if("lg".equals(sender)){
			Ghost zPet = (Ghost)dataProvider.getValue("zc00");			
			if(zPet.isNull()){
				MainMIDlet.info(UI.getMessage("peths_mes0"));
				return true;
			}	
			Ghost fPet = (Ghost)dataProvider.getValue("fc00");
			if(fPet.isNull()){
				MainMIDlet.info(UI.getMessage("peths_mes1"));
				return true;
			}
			if(zPet.getId() == fPet.getId()){
				MainMIDlet.info(UI.getMessage("petlg_mes1"));
				return true;
			}			
			String opttag = dataProvider.getStringValue("opttag");
			Protocol pt = logicHandle.createProtocol((byte)13,(byte)8);
			pt.writeUTF(opttag);
			pt.writeInt(zPet.getId());
			pt.writeInt(fPet.getId());
			Itemz xyf = (Itemz)dataProvider.getValue("xyfu");
			// The flag is 1 when a xyfu item is present. Only then do the package index byte, slot
			// short and item id int follow, which the receiver must read in that order.
			pt.writeByte(xyf.isNull() ? 0 :1);// 灵果
			if(!xyf.isNull()){
				pt.writeByte(xyf.getInt("pgidx"));
				pt.writeShort(xyf.getIndex());
				pt.writeInt(xyf.getItemId());
			}
			pt.send();
			return true;
		}else if("skit".equals(sender)){
			Itemz itemz = (Itemz)message[0];
			if(!itemz.isNull())
				MainMIDlet.info(itemz.getItemFullDesc());
			return true;
		}
		
		
		return false;
	}
	
}
