package com.ea.product.frame;

import com.ea.engine.script.Script;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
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
import com.ea.product.module.Module;
import com.ea.product.module.Task;
import com.ea.product.world.Entity;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

/**
 * NPC相关业务
 *
 */
public class NPCFrame implements MessageCallback,
        ProtocolListener, FrameConstants, Constants, ProtocolConstants, WorkerTask {

    /**
     * Copied once when the class initialises; a later change to MainMIDlet.logicHandle is not seen
     * here.
     */
    public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

    // =======================================
    /**
     * 道具回购相关数据
     */
    protected int packageID;
    protected Itemz selectItemz;//选中的物品
    protected int filter_equ_op;
    protected int putEquTag;
    protected Itemz[] sendItemz;
    protected int[] sendItemPackid;
    protected String putBackItem;

    /**
     * Handles the equipment slots screen; returns false when the "zbql" widget is not on the
     * desktop, so other handlers can try the event. sendItemz, sendItemPackid and putEquTag are
     * indexed by slot: 0 equipment, 1 scroll, 2 protection stone.
     */
    protected boolean onNpcEqpQLScreen(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("zbql");//下面的背包选择界面
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        if ("chag".equals(identifier)) {
            //是打开背包菜单 的 按钮
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                // The (short) cast keeps only the low 16 bits; the ids used here fit unchanged.
                packageID = (short) id;
                ItemFrame.instance.chageBag(id, filter_equ_op);//打开装备面板
            } else {
                // Cycles through packages 0, 1 and 3, skipping 2. A VIP goes 0→1→3→0 (3+1 exceeds
                // 3 and wraps). Anyone else goes 0→1→0.
                packageID++;
                if (packageID == 2) {
                    packageID = Player.player.isVip() ? 3 : 0;
                }
                if (packageID > 3) {
                    packageID = 0;
                }
                ListItem pag0 = (ListItem) currentScr.getWidget("pag" + packageID);
                pag0.processActionEvent();
            }
            return true;
        }
        //查看物品完整信息
        if ("gmes".equals(identifier)) {
            // selectItemz must already be set by "mess" or "menu".
            ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
            return true;
        }
        //双击道具,选择
        if ("gdes".equals(identifier)) {
            Itemz data = (Itemz) arguments[0];
            String nameTemp = "";
            // A null or empty item shows an empty name. Otherwise name and count are joined, e.g.
            // a stack of 3 shows "<name>x3".
            if (data != null && !data.isNull()) {
                nameTemp = data.getItemName() + "x" + data.getNumber();
            }
            Label label = (Label) UI.getTopPopupBox().getWidget("gname");
            label.setText(nameTemp);
            return true;
        }
        if ("pute".equals(identifier)) {//点击装备位置
            Itemz itemz = null;
            String tag = "";
            if (putEquTag == 0) {//被启灵的装备
                itemz = (Itemz) Player.player.getValue("zb00");
                tag = "zb01";
            } else if (putEquTag == 1) {//启灵卷
                itemz = (Itemz) Player.player.getValue("zb10");
                tag = "zb11";
            } else if (putEquTag == 2) {//保护石
                itemz = (Itemz) Player.player.getValue("zb20");
                tag = "zb21";
            }
            if (itemz != null) {
                // The slot object at zb00/zb10/zb20 is refreshed from the selection so the slot
                // widget redraws.
                selectItemz.clone(itemz);//交换数据
                itemz.update();//强制刷新一下
                // 先回退原先的道具！
                if (sendItemz[putEquTag] != null && !sendItemz[putEquTag].isNull()) {
                    Player.player.getPackageClone(sendItemPackid[putEquTag]).addItemz(sendItemz[putEquTag]);//数量一般是1
                }
                // 记录添加的道具,然后,从背包扣除
                selectItemz.set("num", 1);// 首先设置为1
                sendItemz[putEquTag] = selectItemz;
                sendItemPackid[putEquTag] = packageID;
                Player.player.getPackageClone(packageID).subItemz(selectItemz.getIndex(),
                        selectItemz.getCate(), selectItemz.getItemId(), 1, "Trang bị khởi linh ");//减掉
                currentDa.setValue(tag, selectItemz.getItemName());//名字
                // The description field only exists on the N97 and Android480 layouts.
                if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
                    currentDa.setValue("desc", selectItemz.getItemFullDesc());//描述
                }
                if (putEquTag == 0) {//装备必刷新价格
                    int value = getEquQlValue(selectItemz.getItem().getInt("grade"));
                    currentDa.setValue("price", value+"");
                    // The scroll is auto-filled only when slot 1 was never set (null). A slot
                    // emptied with setNull is left alone.
                    if(sendItemz[1] == null) {
                        //自动填充满启灵卷
                        boolean isfind = false;
                        Itemz temp = (Itemz) Player.player.getValue("zb10");
                        int tempPackageId = 0;
                        // Scans packages 0, 1 and, for a VIP, 3, taking the first "qlz" prop
                        // found. It takes one unit, the same as a manual placement.
                        for (int i = 0; i < 4; i++) {
                            if (i == 2 || (i == 3 && !Player.player.isVip())) {
                                continue;
                            }
                            Itemz findTemp = Player.player.getPackageClone(i).findFormPack("prop", "qlz");
                            if(findTemp != null) {
                                findTemp.clone(temp);
                                tempPackageId = i;
                                isfind = true;
                                break;
                            }
                        }
                        if(isfind) {
                            temp.set("num", 1);
                            temp.update();
                            sendItemz[1] = temp;
                            sendItemPackid[1] = tempPackageId;
                            Player.player.getPackageClone(tempPackageId).subItemz(temp.getIndex(), temp.getCate(),
                                    temp.getItemId(), 1, "装备启灵2");
                            currentDa.setValue("zb11", temp.getItemName());
                        }
                    }
                }
            }
            MainMIDlet.removeAllPopupBox();
            return true;
        }
        //取消道具(取回来)
        if ("cal".equals(identifier)) {
            // putBackItem is a slot key such as "zb10", so its second-to-last character is the
            // slot index ("1") and swapping the last character gives the display key ("zb11"). It
            // must have been set by "mess" before "cal" arrives.
            String id = putBackItem.substring(putBackItem.length()-2, putBackItem.length()-1);
            // Only slot 0 sets the price, so only removing it clears the price.
            if("0".equals(id)) {
                currentDa.setValue("price", "");
            }
            String text = putBackItem.substring(0, putBackItem.length()-1) + "1";
            currentDa.setValue(text, "");
            int indexT = Integer.parseInt(id);
            // The item goes back to the package it was taken from, which sendItemPackid recorded
            // when it was placed.
            Player.player.getPackageClone(sendItemPackid[indexT]).addItemz(sendItemz[indexT]);//取回来
            sendItemz[indexT] = null;
            selectItemz.setNull();
            Itemz itemz = (Itemz) Player.player.getValue(putBackItem);
            itemz.setNull();
            if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
                currentDa.setValue("desc", "");
            }
            return true;
        }
        //选择具体的某一个物品(双击或者单机)
        if ("mess".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            if (itemz.isNull()) {
                if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
                    currentDa.setValue("desc", "");
                }
                return true;
            }
            // A copy is kept, so setting "num" to 1 later does not change the item shown in the
            // package list.
            selectItemz = (Itemz) itemz.clone(null);
            putBackItem = (String) arguments[1];
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("puit");//放入装备的界面
            //如果不是N97,显示tips;
            if (!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480()) {
                menuBox.getWidget("mes").setVisible(true);
            } else {
                currentDa.setValue("desc", selectItemz.getItemFullDesc());
                ((TextArea) menuBox.getWidget("desc")).setText(selectItemz.getItemFullDesc());
            }
            menuBox.getWidget("put").setVisible(false);
            menuBox.getWidget("cal").setVisible(true);
            MainMIDlet.showPopupBox(menuBox);
            return true;
        }
        if ("qlzb".equals(identifier)) {
            // 装备启灵请求
            Protocol pt = logicHandle.createProtocol((byte) 4,
                    (byte) 5);
            // The equipment check runs before anything is written, and the scroll check runs
            // before the scroll fields. Returning early leaves the created protocol unsent.
            if (sendItemz[0] == null||sendItemz[0].isNull()) {
                MainMIDlet.info(UI.getMessage("equql_mes0"));
                return true;
            }
            pt.writeInt(sendItemz[0].getItemId());// 主装备ITEMID
            if(sendItemz[1] == null||sendItemz[1].isNull()) {
                MainMIDlet.info(UI.getMessage("equql_mes1"));
                return true;
            }
            pt.writeByte(sendItemPackid[1]);// 启灵卷放在哪个包裹
            pt.writeShort(sendItemz[1].getIndex());
            pt.writeUTF(sendItemz[1].getCate());
            pt.writeInt(sendItemz[1].getItemId());
            //是否存在保护石
            if (sendItemz[2] != null&&!sendItemz[2].isNull()) {
                pt.writeByte(0);
                pt.writeByte(sendItemPackid[2]);
                pt.writeShort(sendItemz[2].getIndex());
                pt.writeUTF(sendItemz[2].getCate());
                pt.writeInt(sendItemz[2].getItemId());
            } else {
                pt.writeByte(1);
            }
            pt.send();
            // 恢复数据
            currentDa.setValue("zb01", "");
            currentDa.setValue("zb11", "");
            currentDa.setValue("zb21", "");
            currentDa.setValue("price", "");
            currentDa.setValue("desc", "");
            ((Itemz)Player.player.getValue("zb00")).setNull();
            ((Itemz)Player.player.getValue("zb10")).setNull();
            ((Itemz)Player.player.getValue("zb20")).setNull();
            // Resetting to nulls lets the scroll auto-fill run again on the next equipment
            // placement. sendItemPackid is not cleared; each placement overwrites its entry.
            sendItemz = new Itemz[3];
            Player.player.freePackageClone();
            return true;
        }
        if ("menu".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            if (itemz.isNull()) {
                return true;
            }
            selectItemz = (Itemz) itemz.clone(null);
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("puit");//放入装备的界面
            if (selectItemz.isNull()) {
                return true;
            }
            //如果不是N97,显示tips;
            if (!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480()) {
                menuBox.getWidget("mes").setVisible(true);
                menuBox.getWidget("put").setVisible(true);
                menuBox.getWidget("cal").setVisible(false);
            } else {
                menuBox.getWidget("put").setVisible(true);
                menuBox.getWidget("cal").setVisible(false);
                ((TextArea) menuBox.getWidget("desc")).setText(selectItemz.getItemFullDesc());
            }
            MainMIDlet.showPopupBox(menuBox);
            return true;
        }
        if ("zbql".equals(identifier)) {
            //是打开背包菜单(包裹选择)
            packageID = 0;
            // packageID restarts at 0 on each open. An unmatched argument keeps the previous
            // filter and slot.
            if ("put".equals(arguments[0])) {// 被启灵的装备
                filter_equ_op = 14;
                putEquTag = 0;
            } else if ("qlz".equals(arguments[0])) {// 启灵卷
                filter_equ_op = 5;
                putEquTag = 1;
            } else if ("bhs".equals(arguments[0])) {// 保护石
                filter_equ_op = 6;
                putEquTag = 2;
            }
            CreatureFrame.instance.showPopupPackage(filter_equ_op);
            return true;
        }
        if ("bzbql".equals(identifier)) {
            // Leaving the screen releases the package clones that placements were taken from.
            Player.player.freePackageClone();
            UI.callActionMethod(new Method("!back"));
            return true;
        }
        return false;
    }

    /** 装备启灵价格根据等级计算 **/
    protected int getEquQlValue(int itemLevel) {
        // A grade 10 item costs 67 × 10 = 670.
        return 67 * itemLevel;
    }

    /**
     * Handles the NPC sell screen; returns false when "nsell" is not shown.
     */
    protected boolean onNpcSaleScreen(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("nsell");
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        // 包裹切换
        if ("chag".equals(identifier)) {

            // 是打开背包菜单 的 按钮
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                packageID = (short) id;
                // The sell screen uses the no-clone variant, so it works on the live package data.
                ItemFrame.instance.chageBagNoClone(id, 1);
            } else {
                packageID++;
                if (packageID == 2) {
                    packageID = Player.player.isVip() ? 3 : 0;
                }

                if (packageID > 3) {
                    packageID = 0;
                }
                ListItem pag0 = (ListItem) currentScr.getWidget("pag"
                        + packageID);
                pag0.processActionEvent();
            }
            return true;
        }

        /** 出售选中物品显示 **/
        if ("gdes".equals(identifier)) {
            DataProvider data = (DataProvider) arguments[0];
            String itemprice = ((Itemz) data).getItemPrice();
            currentDa.setValue("pric", itemprice);
            currentDa.setValue("desc", ((Itemz) data).getItemFullDesc());
            if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
                // 刷新比较按钮
                selectItemz = (Itemz) data;
                if(!selectItemz.isNull()) {
                    String cate = ((Itemz) data).getCate();
                    // Compare is enabled only for the equipment categories "pequp" and "equp".
                    if ("pequp".equals(cate) || "equp".equals(cate)) {
                        MainFrame.instance.setWidgetEnabled(currentScr, new String[]{"com", "sel", "los"}, null);
                    } else {
                        MainFrame.instance.setWidgetEnabled(currentScr, new String[]{"sel", "los"}, new String[]{"com"});
                    }
                } else {
                    MainFrame.instance.setWidgetEnabled(currentScr, null, new String[]{"com", "sel", "los"});
                }

            }
            return true;
        }
        if ("gmes".equals(identifier)) {
            ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
            return true;
        }
        // 比较装备
        if ("comp".equals(identifier)) {
            if (selectItemz == null || selectItemz.isNull()) {
                return true;
            }
            ItemFrame.instance.sendEqupComper(selectItemz.getItemId(), selectItemz.getCate());
            return true;
        }
        // The virtual keyboard gets the event before "onac", so its own events are consumed here.
        if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
            return true;
        }
        /** 出售物品 **/
        if ("onac".equals(identifier)) {// 确认按钮
            int inputNum = MainMIDlet.getInputNum();
            // A zero or negative amount from the input box sends nothing.
            if (inputNum <= 0) {
                return true;
            }
            // Sells inputNum units of the selected item. Fields in order: NPC id, package, index,
            // category, item id, count.
            logicHandle.createProtocol((byte) 14,
                    (byte) 4)
                    .writeInt(RiskFrame.currentEntity.getId()).writeByte(
                    packageID).writeShort(selectItemz.getIndex())
                    .writeUTF(selectItemz.getCate()).writeInt(
                    selectItemz.getItemId()).writeShort(inputNum).send();
            return true;
        }
        if ("gsel".equals(identifier)) {// 确认按钮
            // The input is opened with the stack size, so the amount is tied to what the player
            // holds.
            MainMIDlet.initInput("", selectItemz.getNumber(), selectItemz.getNumber(),
                    null, null);
            return true;
        }
        // itemLose is offered the event before "menu" and consumes its own identifiers.
        if (ItemFrame.instance.itemLose(identifier, arguments, selectItemz)) {
            return true;
        }
        if ("menu".equals(identifier)) {
            DataProvider data = (DataProvider) arguments[0];
            Itemz itemz = (Itemz) data;
            if (itemz.isNull()) {
                return true;
            }
            // Unlike the slots screen, the selection here is the list item itself, not a copy.
            selectItemz = itemz;
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("smen");
            String cate = itemz.getCate();
            if ("pequp".equals(cate) || "equp".equals(cate)) {
                menuBox.getWidget("com").setVisible(true);
            } else {
                menuBox.getWidget("com").setVisible(false);
            }
            MainMIDlet.showPopupBox(menuBox);
            return true;
        }
        return false;
    }

    // =======================================
    /**
     * 道具购买相关数据
     */
    public static int NPC_PACKAGE_NUM = 40;
    protected Module[] packItem;//道具展示
    public Module selectCommodity;//选中的物品
    protected int beginIndex;
    protected int menuID;


    /**
     * Handles the NPC buy screen; returns false when "nbuy" is not shown.
     */
    protected boolean onNpcBuyScreen(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("nbuy");
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        // 切页操作
        if ("cpag".equals(identifier)) {
            // Paging needs packItem to be set. Fewer than NPC_PACKAGE_NUM (40) goods fit on one
            // page, so nothing flips.
            if (packItem.length < NPC_PACKAGE_NUM) {
                return true;
            }
            // beginIndex toggles between 0 and 1, so there are at most two pages.
            if (beginIndex >= 1) {
                beginIndex = 0;
            } else {
                beginIndex++;
            }
            flipPag(currentScr, "pali");
            return true;
        }
        //返回
        if ("nbak".equals(identifier)) {
            UI.callActionMethod(new Method("!back"));// 不删除数据
            selectCommodity = null;
            // Entries are cleared before the array is dropped. menuID and the page are reset so
            // the next NPC starts fresh.
            if (packItem != null) {
                for (int i = 0; i < packItem.length; i++) {
                    packItem[i] = null;
                }
            }
            packItem = null;
            beginIndex = 0;
            menuID = 0;
            return true;
        }
        /** 选中某个物品显示 **/
        if ("gdes".equals(identifier)) {
            Module item = (Module) arguments[0];
            String priString = "";
            String itemname = "";
            if (!item.isNull()) {
                // The price text is the "pnum" value followed directly by "pnam".
                priString = item.getString("pnum").concat(
                        item.getString("pnam"));
                itemname = item.getName();
            }
            selectCommodity = item;
            currentDa.setValue("pice", priString);
            currentDa.setValue("gname", itemname);
            if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
                // 刷新比较按钮
                if (selectCommodity.isNull()) {
                    currentDa.setValue("desc", "");
                    MainFrame.instance.setWidgetEnabled(currentScr, null, new String[]{"com", "buy"});
                } else {
                    ItemFrame.instance.seachItmInfo(selectCommodity);
                    if ("pequp".equals(item.getType()) || "equp".equals(item.getType())) {
                        MainFrame.instance.setWidgetEnabled(currentScr, new String[]{"com", "buy"}, null);
                    } else {
                        MainFrame.instance.setWidgetEnabled(currentScr, new String[]{"buy"}, new String[]{"com"});
                    }
                }
            }
            return true;
        }
        // 完整信息
        if ("gmes".equals(identifier)) {
            ItemFrame.instance.seachItmInfo(selectCommodity);
            return true;
        }
        // 比较装备
        if ("comp".equals(identifier)) {
            if (selectCommodity == null || selectCommodity.isNull()) {
                return true;
            }
            ItemFrame.instance.sendEqupComper(selectCommodity.getId(), selectCommodity.getType());
            return true;
        }
        if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
            return true;
        }

        /** 购买物品 **/
        if ("onac".equals(identifier)) {// 确认按钮
            int inputNum = MainMIDlet.getInputNum();
            if (inputNum <= 0) {
                return true;
            }
            // menuID is the one stored when the "buy" menu action opened this shop.
            logicHandle.createProtocol((byte) 14,
                    (byte) 3).writeInt(
                    RiskFrame.currentEntity.getId()).writeInt(menuID)
                    .writeUTF(selectCommodity.getType())
                    .writeInt(selectCommodity.getId()).writeShort(inputNum)
                    .send();
            return true;
        }
        if ("gbuy".equals(identifier)) {// 确认按钮
            // 请求购买道具
            MainMIDlet.initInput("", 1, Integer.MAX_VALUE, null, null);
            return true;
        }
        if ("menu".equals(identifier)) {
            Module item = (Module) arguments[0];
            if (item.isNull()) {
                return true;
            }
            selectCommodity = item;
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("bmen");
            String type = item.getType();
            if ("pequp".equals(type) || "equp".equals(type)) {
                menuBox.getWidget("com").setVisible(true);
            } else {
                menuBox.getWidget("com").setVisible(false);
            }
            MainMIDlet.showPopupBox(menuBox);
            return true;
        }
        return false;
    }

    /** Menu菜单操作请求 **/
    protected boolean onNpcMenuAct(Object identifier, Object[] arguments) {
        if (!"slmenu".equals(identifier)) {
            return false;
        }
        if ("flag".equals(arguments[0])) {// 夺旗
            DataProvider menuItem = (DataProvider) arguments[1];
            Entity npc = (Entity) menuItem
                    .getValue("npc");
            logicHandle.createProtocol((byte) 12,
                    (byte) 26)
                    .writeInt(npc.getId())
                    .send();
            // The flag NPC id is kept on the player for the flag screen that opens next.
            Player.player.setValue("npcId", npc.getId());
            SkillFrame.instance.rolePullTheFlagReady();//进入夺旗界面
            return true;
        }
        if ("cscpt".equals(arguments[0])) {
            DataProvider dataProvider = (DataProvider) arguments[1];
            Script script = (Script) dataProvider.getValue("cscpt");
            script.execute(false);
            return true;
        }
        // 执行脚本
        if ("scpt".equals(arguments[0])) {
            // Nothing is sent without a current NPC, but the event still counts as handled.
            if (RiskFrame.currentEntity != null) {

                logicHandle.createProtocol((byte) 14,
                        (byte) 5).writeInt(
                        RiskFrame.currentEntity.getId()).writeInt(
                        ((DataProvider) arguments[1]).getIntValue("id")).send();
            }
            return true;
        }
        // 通过菜单对话
        if ("talk".equals(arguments[0])) {
            if (RiskFrame.currentEntity != null
                    && RiskFrame.currentEntity.getScript() != null) {
                RiskFrame.currentEntity.getScript().execute(false);
            }
            return true;
        }
        // 通过菜单购买
        if ("buy".equals(arguments[0])) {
            // Kept so the buy request in onNpcBuyScreen refers to the same menu.
            menuID = ((DataProvider) arguments[1]).getIntValue("id");
            logicHandle.createProtocol((byte) 14,
                    (byte) 2).writeInt(
                    RiskFrame.currentEntity.getId()).writeInt(menuID).send();
            return true;
        }
        // 点击私聊
        if ("pm".equals(arguments[0])) {
            PopupBox box = MainMIDlet.loadPopupBox("dxlt", null);
            List list = (List) box.getWidget("nmenu");
            // NPC_PM_MENU and NPC_PM_ACTION are parallel. The action array needs at least as many
            // entries as the menu.
            for (int i = 0; i < NPC_PM_MENU.length; i++) {
                DataProvider data = new DataProvider();
                data.setValue("txt", NPC_PM_MENU[i]);
                ListItem listitem =(ListItem)list.addItem(data);
                listitem.setOnAction(NPC_PM_ACTION[i]);
            }
            MainMIDlet.showPopupBox(box);
            return true;
        }
        // 点击任务
        if ("task".equals(arguments[0])) {
            DataProvider dataProvider = (DataProvider) arguments[1];
            Task task = (Task) dataProvider.getValue("task");
            // The task's script runs first. The server request is the fallback only for a task in
            // state "nfin" that has no script.
            task.executeScript();
            if ("nfin".equals(task.getString("state"))) {
                if (task.script == null) {
                    if (RiskFrame.currentEntity != null) {
                        logicHandle
                                .createProtocol(
                                (byte) 14,
                                (byte) 5)
                                .writeInt(RiskFrame.currentEntity.getId())
                                .writeInt(
                                ((DataProvider) arguments[1])
                                .getIntValue("id"))
                                .send();
                    }
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Opens mail to name with an empty message and four empty attachment slots. initSendMail runs
     * before the screen is shown.
     */
    public void showSendMail(String name) {
        DataProvider mailData = new DataProvider();
        mailData.setValue("snam", name);
        mailData.setValue("mesegs", "");
        mailData.setValue("fslver", "0");
        mailData.setValue("sslver", "0");
        mailData.setValue("itm0", new Itemz());
        mailData.setValue("itm1", new Itemz());
        mailData.setValue("itm2", new Itemz());
        mailData.setValue("itm3", new Itemz());
        MailFrame.instance.initSendMail();
        MainMIDlet.showAuto("msed", mailData);
    }

    public static final int MALL_PS_BUY_REFRESH_TIME = 0x504700;
    public static final int MALL_PS_SALE_REFRESH_TIME = 0x504800;
    public static final int TASK_NPC_ANSWER = 0x604800;

    /** 打开邮件列表 */
    public void showMailList(int startIndex) {
        // startIndex is sent with writeShort.
        logicHandle.createProtocol((byte) 11, (byte) 2)
                .writeShort(startIndex).send();
    }

    public void showPetLGScreen(String title, String attName, String tag) {
        DataProvider dataProvider = new DataProvider();
        dataProvider.setValue("opttag", tag);
        dataProvider.setValue("title", title);
        dataProvider.setValue("zc00", new Ghost());
        dataProvider.setValue("fc00", new Ghost());
        dataProvider.setValue("xyfu", new Itemz());
        dataProvider.setValue("zc01", "");
        dataProvider.setValue("zc02", attName);
        dataProvider.setValue("zc03", "");
        dataProvider.setValue("fc01", "");
        dataProvider.setValue("fc02", attName);
        dataProvider.setValue("fc03", "");
        dataProvider.setValue("lgmy", "10000");
        dataProvider.setValue("lgjg", "");
        // Android shows this as a popup with two Animation entries. Other platforms get it as a
        // full screen.
        if(MainMIDlet.isAndroid()) {
            dataProvider.setValue("zcan", new Animation());
            dataProvider.setValue("fcan", new Animation());
            MainMIDlet.showPopupBox("ptlg", dataProvider);
        } else {
            MainMIDlet.setCurrentScreen("ptlg", dataProvider);
        }
    }
}
