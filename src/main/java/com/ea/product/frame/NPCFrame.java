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
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import java.util.Hashtable;
import java.util.Vector;

public class NPCFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants, ProtocolConstants,
        WorkerTask {

    public static NPCFrame instance;


    /**
     * The instance is created on the first call and reused after that.
     */
    public static NPCFrame getInstance() {
        if (instance == null) {
            instance = new NPCFrame();
        }
        return instance;
    }

    /**
     * This copies the reference when the class is initialised. A later reassignment of
     * MainMIDlet.logicHandle is not seen here.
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
    public Module selectCommodity;  //物品 商品
    protected int menuID;
    protected Vector ansVerc = new Vector<String>();
    protected Hashtable ansSender = new Hashtable<String, String>();
    long startTime = 0;
    protected Itemz sendsdItemz;
    protected int sendsdPackageid;
    protected DataProvider playerData;
    protected Ghost selectPet;

    /**
     * Each handler is tried in turn and the first one that returns true consumes the message. Most
     * handlers return false when their own screen is not on the desktop, which lets them share
     * identifiers such as "chag", "mess" and "cal". If two of those screens are open together, the
     * earlier handler in this list takes the shared message.
     */
    public boolean onMessage(Object identifier, Object[] arguments) {
        if (goScreenMessage(identifier, arguments)) {
            return true;
        }
        if (onProcessTextFieldScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcMenuAct(identifier, arguments)) {
            return true;
        }
        if (onNpcAnswerScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcSayScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcBuyScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcSaleScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcEquRepScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcEqpQLScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcEquLJScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcEquXHScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcEquFHScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcPetHsScreen(identifier, arguments)) {
            return true;
        }
        if (onNpcPetLgScreen(identifier, arguments)) {
            return true;
        }
        if (onDeliverPetListTaskScreen(identifier, arguments)) {
            return true;
        }
        if (onDeliverPetTaskScreen(identifier, arguments)) {
            return true;
        }
        if (onDeliverItemTaskScreen(identifier, arguments)) {
            return true;
        }
        if (onSelectTaskRewardTaskScreen(identifier, arguments)) {
            return true;
        }
        if (onDeportSaveMessage(identifier, arguments)) {
            return true;
        }
        if (onDeportOutMessage(identifier, arguments)) {
            return true;
        }
        if (onMallSaleGoldMessage(identifier, arguments)) {
            return true;
        }
        if (onMallSaleSilverMessage(identifier, arguments)) {
            return true;
        }
        if (onMallBuyGoldOrSliverMessage(identifier, arguments)) {
            return true;
        }
        if (onMallBuyMessage(identifier, arguments)) {
            return true;
        }
        if (onMallMyBusinessMessage(identifier, arguments)) {
            return true;
        }
        if (onNpcPSBuyItemMessage(identifier, arguments)) {
            return true;
        }
        if (onNpcPSSaleItemMessage(identifier, arguments)) {
            return true;
        }
        if (onPetSJMessage(identifier, arguments)) {
            return true;
        }

        if (onPetSJ1Message(identifier, arguments)) {
            return true;
        }

        if (onBattleTeamMessage(identifier, arguments)) {
            return true;
        }
        if (onAgainstMessage(identifier, arguments)) {
            return true;
        }

        if (onSafeZbLock(identifier, arguments)) {
            return true;
        }
        if (onSafbZbunlock(identifier, arguments)) {
            return true;
        }
        if (onPetYaoh(identifier, arguments)) {
            return true;
        }
        //法宝套理处理
        if (onFbTl(identifier, arguments)) {
            return true;
        }
        if (onFbNh(identifier, arguments)) {
            return true;
        }
        return false;
    }

    //法宝处理
    protected boolean onFbNh(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("fblh");
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        if ("lhback".equals(identifier)) {
            // Leaving the screen releases the package clone that "pute" and "cal" edit.
            Player.player.freePackageClone();
            UI.callActionMethod(new Method("!back"));
            return true;
        }
        if ("chag".equals(identifier)) {
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                // The cast truncates to short range. A non-numeric argument makes parseInt throw a
                // NumberFormatException before packageID changes.
                packageID = (short) id;
                ItemFrame.instance.chageBag(id, filter_equ_op);
            } else {
                // With no argument the bag tab cycles forward. Bag 2 is always skipped: VIP
                // players go 0→1→3→0 and others go 0→1→0. The second check wraps anything past 3
                // back to 0.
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
        if ("fbnh".equals(identifier)) {
            packageID = 0;
            // This filter is stored so later "chag" bag switches reuse it through chageBag.
            filter_equ_op = 19;
            CreatureFrame.instance.showPopupPackage(filter_equ_op);
            return true;
        }

        if ("gdes".equals(identifier)) {
            Itemz data = (Itemz) arguments[0];
            String nameTemp = "";
            if (data != null && !data.isNull()) {
                // The label text is "<name>x<count>" and stays empty when no item is given.
                nameTemp = data.getItemName() + "x" + data.getNumber();
            }
            ((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
            return true;
        }

        if ("mess".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            // Tapping an empty slot does nothing besides that inline clear.
            if (itemz.isNull()) {
                // On these two device types the description is shown inline in "desc" rather than
                // behind the "mes" button, so an empty slot must blank it.
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                    currentDa.setValue("desc", "");
                }
                return true;
            }
            // Later steps such as "gmes", "pute" and "cal" act on this clone, not on the slot's
            // own Itemz.
            selectItemz = (Itemz) itemz.clone(null);
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("puit");
            if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
                menuBox.getWidget("mes").setVisible(true);
            } else {
                currentDa.setValue("desc", selectItemz.getItemFullDesc());
                ((TextArea) menuBox.getWidget("desc")).setText(selectItemz.getItemFullDesc());
            }
            // This popup only inspects an item: put is hidden and cal is shown. The "menu" popup
            // does the opposite.
            menuBox.getWidget("put").setVisible(false);
            menuBox.getWidget("cal").setVisible(true);
            MainMIDlet.showPopupBox(menuBox);
            return true;
        }
        if ("menu".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            // An empty slot opens no menu.
            if (itemz.isNull()) {
                return true;
            }
            selectItemz = (Itemz) itemz.clone(null);
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("puit");
            if (selectItemz.isNull()) {
                return true;
            }
            if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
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
        if ("gmes".equals(identifier)) {
            ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
            return true;
        }
        if ("pute".equals(identifier)) {
            // Stages one unit of the selected item in the "zb00" slot. Any item already staged is
            // first returned to the package it came from, so only one item is staged at a time.
            // The removal is done on the player's package clone. sendItemz and sendItemPackid must
            // already hold at least one element.
            Itemz itemz = (Itemz) Player.player.getValue("zb00");
            if (itemz != null) {
                selectItemz.clone(itemz);
                itemz.update();
                if (sendItemz[0] != null && !sendItemz[0].isNull()) {
                    Player.player.getPackageClone(sendItemPackid[0]).addItemz(sendItemz[0]);
                }
                // The staged copy always carries a count of 1, matching the single unit subtracted
                // from the package below.
                selectItemz.set("num", 1);
                sendItemz[0] = selectItemz;
                sendItemPackid[0] = packageID;
                Player.player.getPackageClone(packageID).subItemz(selectItemz.getIndex(), selectItemz.getCate(), selectItemz.getItemId(), 1, "Ngưng hóa pháp bảo ");
                currentDa.setValue("zb01", selectItemz.getItemName());
                // The displayed value comes from the item's level through getFabaoNhV.
                int value = getFabaoNhV(selectItemz.getItem().getInt("level"));
                currentDa.setValue("fblel", selectItemz.getItem().getInt("level"));
                currentDa.setValue("fbxwz", value + "");
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                    currentDa.setValue("desc", selectItemz.getItemFullDesc());
                }
            }
            MainMIDlet.removeAllPopupBox();
            return true;
        }
        if ("cal".equals(identifier)) {
            // Undoes "pute" by giving the staged item back to its source package and blanking
            // every field the screen shows.
            Player.player.getPackageClone(sendItemPackid[0]).addItemz(sendItemz[0]);
            sendItemz[0] = null;
            currentDa.setValue("zb01", "");
            currentDa.setValue("fblel", "");
            currentDa.setValue("fbxwz", "");
            currentDa.setValue("desc", "");
            ((Itemz) Player.player.getValue("zb00")).setNull();
            selectItemz.setNull();
            return true;
        }
        // Request layout: package id as a byte, slot index as a short, then item id as an int. The
        // staged item and fields stay as they are after sending.
        if ("nhfb".equals(identifier)) {
            if (sendItemz[0] != null && !sendItemz[0].isNull()) {
                Protocol pt = logicHandle.createProtocol((byte) 22, (byte) 5);
                pt.writeByte(sendItemPackid[0]);
                pt.writeShort(sendItemz[0].getIndex());
                pt.writeInt(sendItemz[0].getItemId());
                pt.send();
                return true;
            } else {
                // Only reached when nothing is staged, and then no request is sent.
                MainMIDlet.info(UI.getMessage("Hãy cho vào pháp bảo"));
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 0 from level 15 upward; below that it is 50 + 450·level + (level² − level)/2. Level
     * 3 gives 50 + 1350 + 3 = 1403 and level 14 gives 6441. Since level² − level is always even,
     * the division never drops a remainder.
     */
    protected int getFabaoNhV(int level) {
        if (level >= 15) {
            return 0;
        }
        return 50 + level * 450 + (level * level - level) / 2;
    }

    protected boolean onFbTl(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("fbtl");
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        if ("bfbtl".equals(identifier)) {
            Player.player.freePackageClone();
            UI.callActionMethod(new Method("!back"));
            return true;
        }
        if ("chag".equals(identifier)) {
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                packageID = (short) id;
                ItemFrame.instance.chageBag(id, filter_equ_op);
            } else {
                packageID++;
                // Same tab cycle as in onFbNh: bag 2 is skipped, going to 3 for VIP players and to
                // 0 otherwise.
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
        if ("fbtl".equals(identifier)) {
            packageID = 0;
            filter_equ_op = 19;
            CreatureFrame.instance.showPopupPackage(filter_equ_op);
            return true;
        }

        if ("mess".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            if (itemz.isNull()) {
                // Clears the inline description on the two device types that show it in place.
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                    currentDa.setValue("desc", "");
                }
                return true;
            }
            selectItemz = (Itemz) itemz.clone(null);
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("puit");
            if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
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
        if ("gdes".equals(identifier)) {
            Itemz data = (Itemz) arguments[0];
            String nameTemp = "";
            if (data != null && !data.isNull()) {
                nameTemp = data.getItemName() + "x" + data.getNumber();
            }
            ((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
            return true;
        }
        if ("menu".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            if (itemz.isNull()) {
                return true;
            }
            selectItemz = (Itemz) itemz.clone(null);
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("puit");
            if (selectItemz.isNull()) {
                return true;
            }
            if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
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
        if ("gmes".equals(identifier)) {
            ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
            return true;
        }
        // Same staging as in onFbNh, but the value shown comes from getFbLjValue.
        if ("pute".equals(identifier)) {
            Itemz itemz = (Itemz) Player.player.getValue("zb00");
            if (itemz != null) {
                selectItemz.clone(itemz);
                itemz.update();
                if (sendItemz[0] != null && !sendItemz[0].isNull()) {
                    Player.player.getPackageClone(sendItemPackid[0]).addItemz(sendItemz[0]);
                }
                selectItemz.set("num", 1);
                sendItemz[0] = selectItemz;
                sendItemPackid[0] = packageID;
                Player.player.getPackageClone(packageID).subItemz(selectItemz.getIndex(), selectItemz.getCate(), selectItemz.getItemId(), 1, "Thí luyện pháp bảo ");
                currentDa.setValue("zb01", selectItemz.getItemName());
                int value = getFbLjValue(selectItemz.getItem().getInt("level"));
                currentDa.setValue("tlz", value + "");
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                    currentDa.setValue("desc", selectItemz.getItemFullDesc());
                }
            }
            MainMIDlet.removeAllPopupBox();
            return true;
        }
        if ("cal".equals(identifier)) {
            // Returns the staged item to its source package and clears the fields this screen
            // shows.
            Player.player.getPackageClone(sendItemPackid[0]).addItemz(sendItemz[0]);
            sendItemz[0] = null;
            currentDa.setValue("zb01", "");
            currentDa.setValue("tlz", "");
            currentDa.setValue("desc", "");
            ((Itemz) Player.player.getValue("zb00")).setNull();
            selectItemz.setNull();
            return true;
        }
        if ("tlfb".equals(identifier)) {
            if (sendItemz[0] != null && !sendItemz[0].isNull()) {
                // Same layout as the request in onFbNh but with a different second type byte.
                // Unlike there, the local staging is cleared straight after sending.
                Protocol pt = logicHandle.createProtocol((byte) 22, (byte) 4);
                pt.writeByte(sendItemPackid[0]);
                pt.writeShort(sendItemz[0].getIndex());
                pt.writeInt(sendItemz[0].getItemId());
                pt.send();
                currentDa.setValue("zb01", "");
                currentDa.setValue("tlz", "");
                currentDa.setValue("desc", "");
                ((Itemz) Player.player.getValue("zb00")).setNull();
                // The new one-element array drops the sent item, so a following "cal" or "pute"
                // does not return it to a package.
                sendItemz = new Itemz[1];
                // The package clone is released because the staged removal has now been sent.
                Player.player.freePackageClone();
            } else {
                // Only reached when nothing is staged, and then no request is sent.
                MainMIDlet.info(UI.getMessage("Hãy cho vào pháp bảo"));
            }
            return true;
        }
        return false;
    }

    /**
     * Level 9 and below yields 80; any higher level yields 160.
     */
    protected int getFbLjValue(int itemlevel) {
        return itemlevel <= 9 ? 80 : 160;

    }
}
