package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

public class NPCFrame implements
                        MessageCallback,
                        ProtocolListener,
                        FrameConstants,
                        Constants,
                        ProtocolConstants,
                        WorkerTask{
    /**
     * This shares the single protocol handle from MainMIDlet and is read once when the class
     * loads.
     */
    public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

    /**
     * packageID is the bag page being shown. selectItemz is the item waiting for confirmation,
     * sendsdItemz is the item placed in the slot, and sendsdPackageid is where that item came from
     * (-2 for a pet).
     */
    protected int packageID = 0;
    protected Itemz selectItemz;
    protected Itemz sendsdItemz;
    protected int sendsdPackageid = 0;

    protected Ghost selectPet;

//宠物合成
protected boolean onPetYaoh(Object action, Object[] objects) {
        // Returning false means the action was not handled here, which happens whenever the pet
        // fusion screen is not open.
        Widget desktop = MainMIDlet.getDesktopWidget("yshc");
        if(desktop ==null){
            return false;
        }
        DataProvider curDataProvider = desktop.getDataProvider();
    
        if("nback".equals(action)){
            // Leaving drops the working copies of pets and bags, which discards every slot change
            // that was not sent.
            Player.player.freePetClone();
            Player.player.freePackageClone();

            if(MainMIDlet.isAndroid()){
                desktop.remove();
            }else{
            	UI.callActionMethod(new Method("!back"));
            }
            return true;
        }

        //添加pet
        if("adpet".equals(action)){
            String optype = (String)objects[0];
            final DataProvider data = new DataProvider();
            showPopupPetAttListScreen("Chọn thú nuôi ","Tên thú nuôi ","Cấp độ ",data);
            data.setValue("optype",optype);
            return true;
        }

        //添加物件
        if("stobj".equals(action)){
            Widget popuplist 		= MainMIDlet.getDesktopWidget("ptst");
            if(popuplist!=null){
                String optype			= popuplist.getDataProvider().getStringValue("optype");
            	// optype "zc" selects the main-pet widgets (zc00, zc01, zc02, zcan); any other
            	// value selects the secondary ones.
            	Itemz ghostItemz	= (Itemz)curDataProvider.getValue(optype.equals("zc")? "zc00" : "fc00");
                Ghost selectPet  	= (Ghost)objects[0];	
                // A pet already in the chosen slot is put back into the pet working copy before
                // the slot is overwritten.
                if(!ghostItemz.isNull()){
                    Ghost temp = (Ghost)ghostItemz.getItem();
                    Player.player.getPetClone().put(new Integer(temp.getId()), temp);
                }
                Itemz itemTemp  = new Itemz( (short)0 , "pet", selectPet, (short)1 );
                itemTemp.clone(ghostItemz);
                ghostItemz.update();
                

        		List widgetList							= (List)desktop.getWidget(optype.equals("zc")? "zc02" : "fc02");
                CreatureFrame.instance.showPetSkillList(widgetList,selectPet);
                
                curDataProvider.setValue(optype.equals("zc")? "zc01" : "fc01", selectPet.getName());
                //从玩家PET中删除
                Player.player.getPetClone().remove(new Integer(selectPet.getId()));

                if(MainMIDlet.isAndroid()){
                    Animation zcAniWidget	= (Animation)desktop.getWidget(optype.equals("zc") ? "zcan" : "fcan");
                    zcAniWidget.setAnimationModel(selectPet.getGhostAnimationModel());
                }
            }

            MainMIDlet.removePopupBox();
            return true;
        }

        //描述
        if("des".equals(action)){
            Item item = (Item)objects[0];
            if(!item.isNull()){
                if(desktop.getWidget("desc")!=null)
                	((Label)desktop.getWidget("desc")).setText(item.getName());
            }
            return true;
        }

        //描述(物件名称和数量)
        if("gdes".equals(action)){
            String  gname = "";
            Itemz data 			= (Itemz)objects[0];
            if(data!=null && !data.isNull())
            	gname 				= new StringBuffer().append(data.getItemName()).append("x").append(data.getNumber()).toString();
            ((Label)UI.getTopPopupBox().getWidget("gname")).setText(gname);
            return true;
        }

        //添加包裹物件
        if("addp".equals(action)){
            CreatureFrame.instance.showPopupPackage(18);
            return true;
        }

        //切换包裹
        if("chag".equals(action)){
            if(objects.length>0 ){
                int pag = Integer.parseInt((String)objects[0]);
                // The page number is cast to short before it is stored.
                packageID = (short)pag;
                ItemFrame.instance.chageBag(pag,18);
            }else{
                packageID ++;
                // Cycles the bag page. Page 2 is never shown: VIP players jump to 3 and others
                // wrap to 0, so the order is 0,1,3,0 for VIP and 0,1,0,1 otherwise. Anything above
                // 3 also wraps to 0.
                if(packageID ==2){
                    packageID = Player.player.isVip() ? 3 : 0 ;
                }
                if(packageID>3){
                    packageID = 0;
                }
                ListItem pag0 = (ListItem)desktop.getWidget("pag"+packageID);
                pag0.processActionEvent();
            }
            return true;
        }

        //点击物件
        if("menu".equals(action)){

            
            Itemz itemz = (Itemz)objects[0];
            if(itemz.isNull()){
                return true;
            }
            // This works on a one-unit clone, so only a single unit moves into the slot and leaves
            // the bag, even from a stack.
            Itemz itemzClone = (Itemz)itemz.clone(null);
            itemzClone.set("num",1);
            Itemz itemztemp = (Itemz)curDataProvider.getValue("wp00");
            // Whatever already sits in the material slot goes back to the current bag copy before
            // the new item overwrites it.
            if(!itemztemp.isNull()){
                Itemz item = (Itemz)itemztemp.clone(null);
                Player.player.getPackageClone(packageID).addItemz(item);
            }
            itemzClone.clone(itemztemp);
            itemztemp.update();

            //删除
            Player.player.getPackageClone(packageID).subItemz(itemzClone.getIndex(), itemzClone.getCate(), itemzClone.getItemId(),1, "Yêu thú hợp thành ");

             curDataProvider.setValue("wp01", itemzClone.getItemName());
            MainMIDlet.removePopupBox();
            return true;
        }

        //合成
        if("hcyao".equals(action)){
        	// The checks run in the order main pet, secondary pet, material, and only the first
        	// empty slot is reported.
        	Itemz zcItemz	= (Itemz)curDataProvider.getValue("zc00");
            if(zcItemz.isNull()){
            	MainMIDlet.info( "Hãy cho vào thú chính" );
                return true;
            }
            Itemz fcItemz	= (Itemz)curDataProvider.getValue("fc00");
            if(fcItemz.isNull()){
            	MainMIDlet.info( "Hãy cho vào thú phụ " );
                return true;
            }
            Itemz wpItemz	= (Itemz)curDataProvider.getValue("wp00");
            if(wpItemz.isNull()){
            	MainMIDlet.info( "Hãy cho vào yêu hoá thạch" );
                return true;
            }
            // Request field order: main pet id, secondary pet id, bag page, material index,
            // material id.
            logicHandle.createProtocol((byte)13, (byte)19).
            							writeInt(zcItemz.getItemId()).writeInt(fcItemz.getItemId()).
            							writeShort((short)packageID).writeShort((short)wpItemz.getIndex()).
            							writeInt((short)wpItemz.getItemId()).send();
            return true;
        }

        if("skit".equals(action)){
            Item item = (Item)objects[0];
            if(!item.isNull()){
            	((TextArea)desktop.getWidget("desc1")).setText(item.getSkillDesc());
            }
            return true;
        }

        if("skitf".equals(action)){
            Item item = (Item)objects[0];
            if(!item.isNull()){
            	MainMIDlet.info(item.getSkillDesc());
            }
            return true;
        }



        return false;
    }

    //解锁装备
    protected boolean onSafbZbunlock(Object action,Object[] params){
        Widget desktop = MainMIDlet.getDesktopWidget("jszb");

        if(desktop==null){
            return false;
        }

        // "pequp" means equipment is being unlocked, and any other tag means a pet is being
        // unlocked. This choice steers "frzb", "sdac1" and the request type.
        String optype = desktop.getDataProvider().getStringValue("tag");


        if("jszbb".equals(action)){
            Player.player.freePackageClone();
            Player.player.freePetClone();

            if(!MainMIDlet.isAndroid()){
            	UI.callActionMethod(new Method("!back"));
            }
            return true;
        }

        if("mess".equals(action)){
            Itemz itemz = (Itemz)desktop.getDataProvider().getValue("zb00");
            if(itemz.isNull()){
                return true;
            }
            // Android shows the full text in a popup, Android480 and N97 put it in the screen's
            // "desc" area, and other devices use the popup.
            if(MainMIDlet.isAndroid()){
                ItemFrame.showFullInfo(itemz.getItemFullDesc());
            }else if(MainMIDlet.isAndroid480()||MainMIDlet.isNokiaN97()){
            	((TextArea)desktop.getWidget("desc")).setText(itemz.getItemFullDesc());
            }else{
            	 ItemFrame.showFullInfo(itemz.getItemFullDesc());
            }
            return true;
        }


        //切换
        if( "frzb".equals(action)){
            if("pequp".equals(optype)){
                CreatureFrame.instance.showPopupPackage(17);
            }else {
                ChatFrame.instance.openPetList();
            }
            return true;
        }

        //切换包裹
        if( "chag".equals(action)){
            if(params.length>0 ){
                int pag = Integer.parseInt((String)params[0]);
                packageID = (short)pag;
                ItemFrame.instance.chageBag(pag,17);
            }else{
                packageID ++;
                if(packageID ==2){
                    packageID = Player.player.isVip() ? 3 : 0 ;
                }
                if(packageID>3){
                    packageID = 0;
                }
                ListItem pag0 = (ListItem)desktop.getWidget("pag"+packageID);
                pag0.processActionEvent();
            }
            return true;
        }

        //点击物件
        if("menu".equals(action)){

            Itemz itemz = (Itemz)params[0];
            if(itemz.isNull()){
                return true;
            }
            selectItemz = (Itemz)itemz.clone(null);
            if(selectItemz.isNull()){
                return true;

            }
            // Most devices reuse the screen's buffered popup and rebind its button to "putsd".
            // Android, Android480 and N97 use an alert with the same action instead.
            if(!MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()&&!MainMIDlet.isNokiaN97()){
                PopupBox 	popupBox 	= ((Screen)desktop).getBufferPopupBox("jszbm");
                ActionWidget acwidget 	= (ActionWidget)popupBox.getWidget("bus");
                acwidget.setOnAction("putsd");
                MainMIDlet.showPopupBox(popupBox);
            }else{
                MainMIDlet.alert(selectItemz.getItemFullDesc(), new String[]{"Cho vào"}, new String[]{"putsd"});
            }
            return true;
        }

        //信息
        if("infos".equals(action)){
            MainMIDlet.alert(selectItemz.getItemFullDesc(), new String[]{"Quay lại"}, new String[]{"close"});
            return true;
        }

        //描述(物件名称)
        if("gdes".equals(action)){
            Itemz itemz = (Itemz)params[0];
            String name = "";
            if(!itemz.isNull()){
                name = itemz.getItemName();
            }
            ((Label)UI.getTopPopupBox().getWidget("gname")).setText(name);
            return true;
        }

        //确认放入装备
        if("putsd".equals(action)){
            //删除玩家身上的物件，放到临时item里.
            Itemz itemz = (Itemz)desktop.getDataProvider().getValue("zb00");
            if(itemz!=null ){
                selectItemz.clone(itemz);
                itemz.update();
                
                // An item already waiting in the slot goes back to the bag page it came from
                // before it is replaced, so it is not lost from the working copy.
                if(sendsdItemz !=null && !sendsdItemz.isNull()){
                    Player.player.getPackageClone(sendsdPackageid).addItemz(sendsdItemz);

                }
     
                selectItemz.set("num",1);
                sendsdItemz =  selectItemz;
                // Records the source page so the item can be returned later and the request names
                // the right bag.
                sendsdPackageid = packageID;
                Player.player.getPackageClone(packageID).subItemz(selectItemz.getIndex(), selectItemz.getCate(), selectItemz.getItemId(),1, "Giải khóa trang bị Pet ");

                String name = "";
                if(!itemz.isNull()){
                    name = itemz.getItemName();
                }
                Text temp = ((Text)desktop.getWidget("zb01"));
                if(temp!=null){
                      temp.setText(name);
                }
              
            }

            Widget popbox = MainMIDlet.getDesktopWidget("ppbp");
            if(popbox!=null){
                popbox.remove();
            }

            logicHandle.createProtocol((byte)21, (byte)2).
            												writeUTF(optype).writeShort(sendsdPackageid).writeShort(sendsdItemz.getIndex()).
            												writeInt(sendsdItemz.getItemId()).send();

            return true;
        }

        if("stobj".equals(action)){
            DataProvider dp 	= (DataProvider)params[0];
            int selectPetid		= dp.getIntValue("cid");

            // The pet is cloned and wrapped as a one-unit "pet" entry, so later changes do not
            // touch the entry in the pet list.
            Ghost petItem 		= (Ghost)Player.player.getPetClone().get(new Integer(selectPetid));
            petItem = (Ghost)petItem.clone(null);
            petItem.setNull(false);
            selectItemz = new Itemz();
            selectItemz.set("cate","pet");
            selectItemz.set("item",petItem);
            selectItemz.set("num",1);
            selectItemz.setNull(false);


            if(!MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()&&!MainMIDlet.isNokiaN97()){
                PopupBox 	popupBox  = ((Screen)desktop).getBufferPopupBox("jszbm");
                ActionWidget acwidget = (ActionWidget)popupBox.getWidget("bus");
                acwidget.setOnAction("putpet");
                MainMIDlet.showPopupBox(popupBox);
            }else{
                MainMIDlet.alert(selectItemz.getItemFullDesc(), new String[]{"Cho vào"}, new String[]{"putpet"});
            }

            return true;
        }

         //确认装备装Pet
        if("putpet".equals(action)){
            //删除玩家身上的物件，放到临时item里
            Itemz itemz = (Itemz)desktop.getDataProvider().getValue("zb00");
            if(itemz!=null){
                selectItemz.clone(itemz);
                itemz.update();
                
                if(sendsdItemz!=null && !sendsdItemz.isNull()){
                    Player.player.addPetClone((Ghost)sendsdItemz.getItem());
                }
                
                selectItemz.set("num",1);
                sendsdItemz = selectItemz;
                // -2 marks the slot's source as the pet list rather than a bag page, so "sdac1"
                // sends -2 as the package.
                sendsdPackageid = -2;
                // Takes the pet out of the working pet list while it sits in the slot. It is
                // restored through addPetClone if it gets replaced.
                Player.player.removePetClone((Ghost)(((Ghost)selectItemz.getItem()).clone(null)));

                String name = "";
                if(!itemz.isNull()){
                    name = itemz.getItemName();
                }
                Text temp = ((Text)desktop.getWidget("zb01"));
                if(temp!=null){
                     temp.setText(name);
                }
            }

            
            Widget popbox = MainMIDlet.getDesktopWidget("ptst");
            if(popbox!=null){
                popbox.remove();
            }

            // For a pet both shorts are -2, because sendsdPackageid was just set to -2; the pet id
            // follows as an int.
            logicHandle.createProtocol((byte)21, (byte)2).writeUTF(optype).writeShort(-2).
            		writeShort(sendsdPackageid).writeInt(sendsdItemz.getItemId()).send();
            return true;
        }
        

        //确认解锁
        if("sdac1".equals(action)){
        	Itemz itemz = (Itemz)desktop.getDataProvider().getValue("zb00");
            if(itemz.isNull()){
            	MainMIDlet.info("pequp".equals(optype) ? "Hãy cho trang bị vào." : "Hãy cho vào thú nuôi");
                return true;
            }

            // The index field is only real for "pequp" and "fb"; every other type sends -2.
            // sendsdItemz must have been set by "putsd" or "putpet" before this point.
            logicHandle.createProtocol((byte)21, (byte)3).
            writeUTF(optype).writeShort(sendsdPackageid).
				writeShort("pequp".equals(optype)|| "fb".equals(optype)? sendsdItemz.getIndex() : -2).writeInt(sendsdItemz.getItemId()).send();
            ((Itemz)desktop.getDataProvider().getValue("zb00")).setNull();

            Text text01 = (Text)desktop.getWidget("zb01");
            if(text01!=null){
                text01.setText("");
            }
            // Clears the pending item so the next placement does not hand it back to a bag as
            // though it were still in the slot.
            initSafeZbsd();
            
            Player.player.freePackageClone();
            Player.player.freePetClone();
            return true;
        }

               

        return false;
    }

    /**
     * Resets the bag page and the pending slot state to their starting values.
     */
    protected void initSafeZbsd(){
        packageID				= 0;
        selectItemz 		= null;
        sendsdItemz 		= null;
        sendsdPackageid = 0;
    }

    
}
