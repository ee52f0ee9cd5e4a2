package com.ea.product.frame;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

/**
 * NPC frame handlers for the equipment fusion and repair screens: they react
 * to button identifiers, move items between the player's packages and the
 * fusion slots, and update the matching screen widgets.
 */
public class NPCFrame
        implements MessageCallback, ProtocolListener, FrameConstants, Constants, ProtocolConstants, WorkerTask {

    /**
     * The handle is copied once when the class is initialised; later changes to
     * MainMIDlet.logicHandle are not seen here.
     */
    public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
    protected int packageID;
    protected Itemz selectItemz;
    public Item selectItem;
    protected int filter_equ_op;
    protected int putEquTag;
    protected Itemz[] sendItemz;
    protected int[] sendItemPackid;
    protected String putBackItem;

    /**
     * Handles button identifiers for the fusion screen. Returns false when the screen is not on
     * the desktop.
     */
    protected boolean onNpcEquFHScreen(Object identifier, Object[] arguments) {
        Widget currenScr = MainMIDlet.getDesktopWidget("zbfh");
        if (currenScr == null) {
            return false;
        }
        DataProvider currnSD = currenScr.getDataProvider();
        if ("fhzb".equals(identifier)) {
            // Slots 0 and 1 are required and share one message; slot 2 has its own message; slot 3
            // is optional.
            if (sendItemz[0] == null || sendItemz[0].isNull()) {
                MainMIDlet.info(UI.getMessage("equql_mes0"));
                return true;
            }
            if (sendItemz[1] == null || sendItemz[1].isNull()) {
                MainMIDlet.info(UI.getMessage("equql_mes0"));
                return true;
            }
            if (sendItemz[2] == null || sendItemz[2].isNull()) {
                MainMIDlet.info(UI.getMessage("equfh_mes0"));
                return true;
            }
            int mainid = sendItemz[0].getItemId();
            int subid = sendItemz[1].getItemId();
            // The same item id cannot fill both slot 0 and slot 1.
            if (mainid == subid) {
                MainMIDlet.info(UI.getMessage("equfh_mes3"));
                return true;
            }
            PopupBox box = MainMIDlet.getBufferPopupBox("zbfh", ("hzy"));
            RadioGroup rg = (RadioGroup) box.getWidget("chli");
            rg.removeAllItems();
            // them cac hon co the chuyen
            Item sendItem = (Item) sendItemz[1].getItem();
            int cont = 0;
            LinkedList list = sendItem.getItemHunsx();
            for (LinkedListItem item = list.getFirst(); item != null; item = item.getNext()) {
                Module mod = (Module) item;
                String tag = mod.getString("tag");
                int value = mod.getInt("value");
                byte can = mod.getByte("canm");
                if (can == 1) {
                    // The radio label is the attribute name followed directly by the value, with
                    // no separator.
                    mod.setValue("txt", (Config.attName(tag) + value));
                    mod.setValue("cid", mod.getId());
                    rg.addItem(mod);
                } else {
                    cont++;
                }
            }
            // When every attribute entry has canm other than 1 and their count equals hsxc,
            // nothing can be moved, so a message replaces the popup even though the radio group
            // was rebuilt.
            if (cont == sendItem.getByte("hsxc")) {
                MainMIDlet.info(UI.getMessage("equfh_mes2"));
            } else {
                MainMIDlet.showPopupBox(box);
            }
            return false;

        } else if ("tran".equals(identifier)) {
            RadioGroup rg = (RadioGroup) arguments[0];
            RadioButton rb = rg.getSelectedRadioButton();
            if (rb != null) {
                int cid = rb.getDataProvider().getIntValue("cid");
                // Field order is main id, sub id, chosen cid, then slot 2 as package byte, index
                // short, cate string and item id. The receiver reads these in this order.
                Protocol pt = logicHandle.createProtocol((byte) 4, (byte) 11);
                pt.writeInt(sendItemz[0].getItemId());
                pt.writeInt(sendItemz[1].getItemId());
                pt.writeInt(cid);
                pt.writeByte(sendItemPackid[2]);
                pt.writeShort(sendItemz[2].getIndex());
                pt.writeUTF(sendItemz[2].getCate());
                pt.writeInt(sendItemz[2].getItemId());
                // A flag byte of 1 ends the message; 0 is followed by slot 3 in the same layout as
                // slot 2.
                if (sendItemz[3] == null || sendItemz[2].isNull()) {
                    pt.writeByte(1);
                } else {
                    pt.writeByte(0);
                    pt.writeByte(sendItemPackid[3]);
                    pt.writeShort(sendItemz[3].getIndex());
                    pt.writeUTF(sendItemz[3].getCate());
                    pt.writeInt(sendItemz[3].getItemId());
                }
                pt.send();
                // After sending, the slot labels, the player's slot values and sendItemz are all
                // reset, so the screen starts empty for the next fusion.
                currnSD.setValue("zb01", "");
                currnSD.setValue("zb11", "");
                currnSD.setValue("zb21", "");
                currnSD.setValue("zb31", "");
                // xoa du lieu
                ((Itemz) Player.player.getValue("zb00")).setNull();
                ((Itemz) Player.player.getValue("zb10")).setNull();
                ((Itemz) Player.player.getValue("zb20")).setNull();
                ((Itemz) Player.player.getValue("zb30")).setNull();
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                    currnSD.setValue("desc", "");
                }
                if (MainMIDlet.isAndroid()) {
                    List hunlist = (List) currenScr.getWidget("zsxli");
                    hunlist.removeAllItems();
                    hunlist = (List) currenScr.getWidget("chli");
                    hunlist.removeAllItems();
                }
                sendItemz = new Itemz[4];
                // The package clones are dropped once the request is out.
                Player.player.freePackageClone();
            } else {
                MainMIDlet.info(UI.getMessage("equfh_mes1"));
            }
            return false;
        } else if ("cal".equals(identifier)) {
            // putBackItem is a slot key such as "zb20": the digit before the last character picks
            // the slot (2) and the label key swaps the last character for "1" ("zb21"). The key
            // needs at least two characters with a digit in that place, or substring or parseInt
            // throws.
            String id = putBackItem.substring(putBackItem.length() - 2, putBackItem.length() - 1);
            String text = (putBackItem.substring(0, putBackItem.length() - 1) + "1");
            int indexT = Integer.parseInt(id);
            // The slot item goes back to the package clone it was taken from, recorded in
            // sendItemPackid, before the slot is cleared.
            Player.player.getPackageClone(sendItemPackid[indexT]).addItemz(sendItemz[indexT]);
            ((Itemz) Player.player.getValue(putBackItem)).setNull();
            currnSD.setValue(text, "");
            sendItemz[indexT] = null;
            selectItemz.setNull();
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                currnSD.setValue("desc", "");
            }
            return true;
        } else if ("pute".equals(identifier)) {
            Itemz itemz = null;
            String tag = "";
            // putEquTag 0 to 3 maps to the value keys zb00 to zb30 and the label keys zb01 to
            // zb31. Any other value leaves itemz null and only closes the popups.
            if (putEquTag == 0) {
                itemz = (Itemz) Player.player.getValue("zb00");
                tag = "zb01";
            } else if (putEquTag == 1) {
                itemz = (Itemz) Player.player.getValue("zb10");
                tag = "zb11";
            } else if (putEquTag == 2) {
                itemz = (Itemz) Player.player.getValue("zb20");
                tag = "zb21";
            } else if (putEquTag == 3) {
                itemz = (Itemz) Player.player.getValue("zb30");
                tag = "zb31";
            }
            if (itemz != null) {
                selectItemz.clone(itemz);
                itemz.update();
                // An item already in the slot is returned to its package clone before being
                // replaced, so it is not lost from the clone.
                if (sendItemz[putEquTag] != null && !sendItemz[putEquTag].isNull()) {
                    Player.player.getPackageClone(sendItemPackid[putEquTag]).addItemz(sendItemz[putEquTag]);
                }
                // A slot always holds a count of 1, and exactly one unit is removed from the
                // current package clone.
                selectItemz.set("num", 1);
                sendItemz[putEquTag] = selectItemz;
                sendItemPackid[putEquTag] = packageID;
                currnSD.setValue(tag, selectItemz.getItemName());
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                    currnSD.setValue("desc", selectItemz.getItemFullDesc());
                }
                Player.player.getPackageClone(packageID).subItemz(selectItemz.getIndex(), selectItemz.getCate(), selectItemz.getItemId(), 1, "Trang bị phụ hồn ");
            }
            MainMIDlet.removeAllPopupBox();

            return false;
        } else if ("zbfh".equals(identifier)) {
            // Opening a slot resets the package cursor to 0. An unknown argument keeps the
            // previous filter and slot.
            packageID = 0;
            if ("put1".equals(arguments[0])) {// phi vu khi
                filter_equ_op = 4;
                putEquTag = 0;
            } else if ("put2".equals(arguments[0])) {// phi hon
                filter_equ_op = 4;
                putEquTag = 1;
            } else if ("fhz".equals(arguments[0])) { // phu hon
                filter_equ_op = 8;
                putEquTag = 2;
            } else if ("zhs".equals(arguments[0])) { // tran chi
                filter_equ_op = 9;
                putEquTag = 3;
            }
            CreatureFrame.instance.showPopupPackage(filter_equ_op);

            return true;
        } else if ("mess".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            // An empty slot only clears the description; no popup is shown.
            if (itemz.isNull()) {
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                    currnSD.setValue("desc", "");
                }
                return true;
            }
            // The slot key is stored here for the later "cal" step, which returns the item.
            putBackItem = (String) arguments[1];
            selectItemz = (Itemz) itemz.clone(null);
            PopupBox menuBox = ((Screen) currenScr).getBufferPopupBox("puit");
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                currnSD.setValue("desc", selectItemz.getItemFullDesc());
                ((TextArea) menuBox.getWidget("desc")).setText(selectItemz.getItemFullDesc());
            } else {
                menuBox.getWidget("mes").setVisible(true);
            }
            menuBox.getWidget("put").setVisible(false);
            menuBox.getWidget("cal").setVisible(true);
            MainMIDlet.showPopupBox(menuBox);
            return true;
        } else if ("menu".equals(identifier)) {
            //menu bang tui
            Itemz itemz = (Itemz) arguments[0];
            // Package items show "put" and hide "cal"; slot items ("mess") do the reverse.
            if (itemz.isNull()) {
                return true;
            }
            selectItemz = (Itemz) itemz.clone(null);
            if (selectItemz.isNull()) {
                return true;
            }
            PopupBox menuBox = ((Screen) currenScr).getBufferPopupBox("puit");
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                menuBox.getWidget("put").setVisible(true);
                menuBox.getWidget("cal").setVisible(false);
                ((TextArea) menuBox.getWidget("desc")).setText(selectItemz.getItemFullDesc());
            } else {
                menuBox.getWidget("mes").setVisible(true);
                menuBox.getWidget("put").setVisible(true);
                menuBox.getWidget("cal").setVisible(false);
            }
            MainMIDlet.showPopupBox(menuBox);
            return true;
        } else if ("gmes".equals(identifier)) {
            ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
            return true;
        } else if ("gdes".equals(identifier)) {
            Itemz data = (Itemz) arguments[0];
            String nameTemp = "";
            if (data != null && !data.isNull()) {
                nameTemp = data.getItemName() + "x" + data.getNumber();
            }
            ((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
            return true;
        } else if ("chag".equals(identifier)) {
            // With an argument the package is chosen directly; with none the cursor advances.
            // Non-VIP players cycle 0, 1, 0; VIP players cycle 0, 1, 3, 0, so package 2 is never
            // reached by cycling here.
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                this.packageID = (short) id;
                  ItemFrame.instance.chageBag(id,filter_equ_op);
            } else {
               //获得有背包数量
                packageID++;
                if (packageID == 2) {
                if(Player.player.isVip()){
                packageID=3;
                }else{
                        packageID = 0;
                }
            }
             //超过背包数量
            if(packageID>3){
                    packageID = 0;
                }
                ListItem pag0 = (ListItem) currenScr.getWidget("pag" + packageID);
                pag0.processActionEvent();
            }
            return true;
        } else if ("bzbfh".equals(identifier)) {
            // The package clones are released before leaving the screen.
            Player.player.freePackageClone();
            UI.callActionMethod(new Method("!back"));
            return true;
        }
        return false;
    }

    /**
     * Handles button identifiers for the repair screen. Returns false when the screen is not on
     * the desktop.
     */
    protected boolean onNpcEquRepScreen(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("zbxl");
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        if ("chag".equals(identifier)) {
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                this.packageID = (short) id;
                  ItemFrame.instance.chageBagNoClone(id,4);
            } else {
                // Cycling on this screen goes 0, 1, 2, 0 for non-VIP players and 0, 1, 2, 3, 0 for
                // VIP players.
                packageID++;
                if (packageID == 3) {
                    if(Player.player.isVip()){
                        packageID=3;
                    }else{
                    packageID = 0;
                    }
                } else {
                    if (packageID > 3) {
                        packageID = 0;
                    }
                }
                ListItem pag0 = (ListItem) currentScr.getWidget("pag" + packageID);
                pag0.processActionEvent();
            }
            return true;

        } else if ("gde".equals(identifier)) {
            String nameTemp = "";
            // A Player argument clears the name and stops; only Item arguments go further.
            if (arguments[0] != null && (arguments[0] instanceof Player)) {
                currentDa.setValue("gname", nameTemp);
                return true;
            }
            Item data = (Item) arguments[0];
            if (!data.isNull()) {
                nameTemp = data.getName();
            }

            currentDa.setValue("gname", nameTemp);

            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                String wear = "";
                if (!data.isNull()) {
                    // selectItem and selectItemz are kept mutually exclusive so that "orep" can
                    // tell which one to send.
                    selectItemz = null;
                    selectItem = data;
                    wear = data.getInt("wearcur") + "";
                } else {
                    selectItemz = null;
                    selectItem = null;
                }

                currentDa.setValue("wear", wear);
            }
            return true;
        } else if ("gdes".equals(identifier)) {
            Itemz data = (Itemz) arguments[0];
            String nameTemp = "";
            if (!data.isNull()) {
                nameTemp = data.getItemName() + "x" + data.getNumber();
            }
            currentDa.setValue("gname", nameTemp);
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                String wear = "";
                if (!data.isNull()) {
                    selectItem = null;
                    selectItemz = data;
                    wear = ((Item) data.getItem()).getInt("wearcur") + "";
                } else {
                    selectItem = null;
                    selectItemz = null;
                }
                currentDa.setValue("wear", wear);
            }
            return true;
        } else if ("mene".equals(identifier)) {
            if (arguments[0] != null && (arguments[0] instanceof Player)) {
                return true;
            }
            Item item = (Item) arguments[0];
            if (item.isNull()) {
                return true;
            }

            selectItemz = null;
            selectItem = item;
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("rpme");
            menuBox.getWidget("arep").setVisible(true);
            menuBox.getWidget("orep").setVisible(true);
            MainMIDlet.showPopupBox(menuBox);
            return true;
        } else if ("menu".equals(identifier)) {
            //menu bang tui
            Itemz itemz = (Itemz) arguments[0];
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("rpme");
            if (itemz.isNull()) {
                return true;
            }
            selectItem = null;
            selectItemz = itemz;
            // Package items offer only "orep"; "arep" is hidden.
            menuBox.getWidget("arep").setVisible(false);
            menuBox.getWidget("orep").setVisible(true);
            MainMIDlet.showPopupBox(menuBox);
            return true;

        } else if ("orep".equals(identifier)) {
            // dung 1 trang bi sua chua
            if (selectItem == null && selectItemz == null) {
                return true;
            }

            // selectItem wins when both are set. Otherwise the package item id is sent.
            int itemid = (selectItem == null) ? selectItemz.getItemId() : selectItem.getId();
            logicHandle.createProtocol((byte) 4, (byte) 8)
                    .writeInt(itemid)
                    .send();
            return true;
        } else if ("arep".equals(identifier)) {
            // This request carries no payload.
            logicHandle.createProtocol((byte) 4, (byte) 9)
                    .send();
            return true;
        }
        return false;
    }
}
