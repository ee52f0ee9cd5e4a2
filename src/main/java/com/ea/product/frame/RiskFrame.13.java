package com.ea.product.frame;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.Menu;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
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
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

public class RiskFrame
        implements MessageCallback, ProtocolListener, FrameConstants, Constants, ProtocolConstants, WorkerTask {

    /**
     * This copies the handle once, when the class is initialised; a later reassignment of
     * MainMIDlet.logicHandle is not seen here.
     */
    public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

    protected int inputNum = 0;

    protected Module selectModule;

    protected int onacState;

    /**
     * Taken from the last long of a 4135 stall listing and echoed back in every buy request.
     */
    protected long stallTime;

    /**
     * Process response of stall module.
     */
    protected boolean onViewStallMessage(Object identifier, Object[] arguments) {
        Screen screen = UI.getCurrentScreen();
        if (!"vwbt".equals(screen.name)) {
            return false;
        }
        if ("tabitem".equals(identifier)) {
            screen.getWidget("xq").setVisible(false);
            RadioButton rb = ((RadioGroup) screen.getWidget("imlist")).getSelectedRadioButton();
            if (rb != null) {
                selectModule = (Itemz) rb.getDataProvider();
            } else {
                selectModule = null;
            }
            return true;
        } else if ("tabpet".equals(identifier)) {
            screen.getWidget("xq").setVisible(true);
            RadioButton rb = ((RadioGroup) screen.getWidget("ptlist")).getSelectedRadioButton();
            if (rb != null) {
                selectModule = (Ghost) rb.getDataProvider();
            } else {
                selectModule = null;
            }
            return true;
        } else if ("chag".equals(identifier)) {
            selectModule = null;
            InlineWidget iner = (InlineWidget) ((ScrollPane) screen.getWidget("iner")).getContainer().getChild();
            iner.selectNextTab();
            return true;
        }
        /**
         * Process tabitem data changed.
         */
        else if ("mdes".equals(identifier)) {
            Itemz data = (Itemz) arguments[0];
            selectModule = data;
            if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
                String name = "";
                int price = 0;
                // An empty slot shows a blank name and a price of 0 instead of reading its fields.
                if (!data.isNull()) {
                    name = data.getItemName() + "x" + data.getNumber();
                    price = data.getInt("price");
                }
                ((Label) screen.getWidget("wpdes")).setText(name);
                ((Text) screen.getWidget("wpric")).setText(price + "");
            } else {
                String desc = "";
                if (!data.isNull()) {
                    desc = data.getItemFullDesc();
                }
                ((TextArea) screen.getWidget("desc")).setText(desc);
            }
            return true;
        } else if ("pdes".equals(identifier)) {
            Ghost data = (Ghost) arguments[0];
            selectModule = data;
            int price = 0;
            // A null or empty pet shows a price of 0 and leaves the description blank.
            if (data != null && !data.isNull()) {
                price = data.getInt("price");
            }
            ((Text) screen.getWidget("ptpric")).setText(price + "");
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                String desc = "";
                if (data != null && !data.isNull()) {
                    desc = Itemz.getPetSimpleDesc(data);
                    CreatureFrame.instance.showPetInfo(data, true);
                }
                ((TextArea) screen.getWidget("desc")).setText(desc);
            }
            return true;
        } else if ("immenu".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            selectModule = itemz;
            if (!itemz.isNull()) {
                PopupBox popupBox = screen.getBufferPopupBox("buymu");
                MainMIDlet.showPopupBox(popupBox);
            }
            return true;
        } else if ("ptmenu".equals(identifier)) {
            Ghost ghost = (Ghost) arguments[0];
            selectModule = ghost;
            if (ghost != null && !ghost.isNull()) {
                PopupBox popupBox = screen.getBufferPopupBox("buymu");
                MainMIDlet.showPopupBox(popupBox);
            }
            return true;
        } else if ("desc".equals(identifier)) {
            // Nothing is selected yet, so the message is consumed without action.
            if (selectModule == null) {
                return true;
            }
            if (selectModule instanceof Itemz) {
                ItemFrame.showFullInfo(((Itemz) selectModule).getItemFullDesc());
            } else if (selectModule instanceof Ghost) {
                CreatureFrame.instance.showPetInfo((Ghost) selectModule, true);
            }
            return true;
        } else if ("buy".equals(identifier)) {
            if (selectModule == null) {
                return true;
            }
            if (selectModule instanceof Itemz) {
                // The stack size is passed as both the starting and the maximum input, so the
                // quantity prompt opens on the full stack. The request itself is sent later, on
                // "onac".
                int maxNum = ((Itemz) selectModule).getNumber();
                MainMIDlet.initInput("", maxNum, maxNum, null, null);
            } else if (selectModule instanceof Ghost) {
                // Pets are bought whole and straight away: slot byte -1, the pet id, and quantity
                // 1.
                Protocol pt = logicHandle.createProtocol((byte) 16, (byte) 38);
                pt.writeInt(Player.player.getInt("lookid")).
                        writeLong(stallTime).
                        writeByte(-1).
                        writeInt(((Ghost) selectModule).getId()).
                        writeShort(1).
                        send();
            }
            return true;
        } else if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
            return true;
        } else if ("onac".equals(identifier)) {
            // This assumes an item was selected; only items go through the quantity prompt.
            Itemz itemz = (Itemz) selectModule;
            int inputNum = MainMIDlet.getInputNum();
            // The quantity must be from 1 to the stack size; anything else sends nothing.
            if (inputNum <= 0 || inputNum > itemz.getNumber()) {
                return false;
            }
            Protocol pt = logicHandle.createProtocol((byte) 16, (byte) 38);
            pt.writeInt(Player.player.getInt("lookid")).
                    writeLong(stallTime).
                    writeByte(itemz.getIndex()).
                    writeShort(inputNum).send();
        }
        return false;
    }

    /* Xu ly du lieu server tra ve */
    protected boolean procTradeSucc(Protocol pt) {
        // Every branch must read the fields in the order the server writes them; skipping a read
        // shifts every later field.
        switch (pt.combineCommand()) {
            case 4135: //nhan bang hang nguoi khac ban
            {
                int lookid = Player.player.getInt("lookid");
                // lookid equal to the player's own id means the listing is the player's own stall;
                // otherwise it is another player's stall, shown on "vwbt".
                if (lookid == Player.player.getId()) {
                    Screen screen = UI.getCurrentScreen();
                    if (!"stal".equals(screen.name)) {
                        screen = MainMIDlet.setCurrentScreen("stal", Player.player);
                    }

                    ((ActionWidget) screen.getWidget("twna")).setEnabled(false);
                    ((ActionWidget) screen.getWidget("ipitm")).setVisible(false);
                    ((ActionWidget) screen.getWidget("ippet")).setVisible(false);
                    ((ActionWidget) screen.getWidget("ctan")).setVisible(false);
                    ((ActionWidget) screen.getWidget("stan")).setVisible(true);

                    String tmpBystallNm = pt.readUTF();
                    ((TextField) screen.getWidget("twna")).setText(tmpBystallNm);

                    List wpList = (List) screen.getWidget("wplist");
                    wpList.removeAllItems();
                    // There are 25 fixed slots. Each incoming item is placed by its own index, so
                    // an index of 25 or more finds no slot and is dropped.
                    for (int i = 0; i < 25; i++) {
                        wpList.addItem(new Itemz());
                    }
                    int size = pt.readByte();
                    for (int i = 0; i < size; i++) {
                        Itemz itemz = new Itemz();
                        itemz.init(pt.getInputStream(), "itmz");
                        itemz.set("price", pt.readInt());

                        Widget listItem = getSpecificItem(wpList, itemz.getIndex());
                        if (listItem != null) {
                            Itemz itemzTemp = (Itemz) listItem.getDataProvider();
                            // The parsed item is copied into the slot's existing data provider, so
                            // the list widget keeps its object and only needs update().
                            itemz.clone(itemzTemp);
                            itemzTemp.update();
                        }
                    }

                    List ptList = (List) screen.getWidget("ptlist");
                    ptList.removeAllItems();
                    size = pt.readByte();
                    // Every entry is read even when it is not a pet, to keep the stream aligned;
                    // only "pet" entries are added.
                    for (int i = 0; i < size; i++) {
                        Itemz itemz = new Itemz();
                        itemz.init(pt.getInputStream(), "itmz");
                        int price = pt.readInt();
                        if ("pet".equals(itemz.getCate())) {
                            Ghost ghost = new Ghost();
                            // The ghost is marked non-null before the creature data is copied in
                            // and initialised.
                            ghost.setNull(false);
                            itemz.getItem().clone(ghost.getCreature());
                            ghost.initCharacter();
                            ghost.set("left", ghost.getName());
                            ghost.set("price", price);
                            ptList.addItem(ghost);
                        }
                    }
                } else {
                    Screen screen = UI.getCurrentScreen();
                    if (!"vwbt".equals(screen.name)) {
                        screen = (Screen) MainMIDlet.showAuto("vwbt", Player.player);
                    }

                    String tmpBystallNm = pt.readUTF();
                    ((Text) screen.getWidget("name2")).setText(tmpBystallNm);
                    ((Text) screen.getWidget("ptpric")).setText("");
                    TextArea ta = (TextArea) screen.getWidget("desc");
                    if (ta != null) {
                        ta.setText("");
                    }

                    List wpList = (List) screen.getWidget("imlist");
                    wpList.removeAllItems();
                    //nokia &　 andoid480
                    if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
                        for (int i = 0; i < 25; i++) {
                            wpList.addItem(new Itemz());
                        }
                        int size = pt.readByte();
                        for (int i = 0; i < size; i++) {
                            Itemz itemz = new Itemz();
                            itemz.init(pt.getInputStream(), "itmz");
                            itemz.set("price", pt.readInt());
                            Widget listItem = getSpecificItem(wpList, itemz.getIndex());
                            if (listItem != null) {
                                Itemz itemzTemp = (Itemz) listItem.getDataProvider();
                                itemz.clone(itemzTemp);
                                itemzTemp.update();
                            }
                        }
                    } else {
                        // On these devices items are appended in arrival order, not by slot, and
                        // carry a ready-made "name" and "sepr" for display.
                        int size = pt.readByte();
                        for (int i = 0; i < size; i++) {
                            Itemz itemz = new Itemz();
                            itemz.init(pt.getInputStream(), "itmz");
                            itemz.set("price", pt.readInt());
                            itemz.set("name", itemz.getItemName() + "x" + itemz.getNumber());
                            itemz.set("sepr", itemz.getInt("price"));
                            wpList.addItem(itemz);
                        }
                    }

                    List ptList = (List) screen.getWidget("ptlist");
                    ptList.removeAllItems();
                    int size = pt.readByte();
                    for (int i = 0; i < size; i++) {
                        Itemz itemz = new Itemz();
                        itemz.init(pt.getInputStream(), "itmz");
                        int price = pt.readInt();
                        if ("pet".equals(itemz.getCate())) {
                            Ghost ghost = new Ghost();
                            ghost.setNull(false);
                            itemz.getItem().clone(ghost.getCreature());
                            ghost.initCharacter();
                            ghost.set("left", ghost.getName());
                            ghost.set("price", price);
                            ptList.addItem(ghost);
                        }
                    }
                }
                // The stall time comes after both lists, so it must be read last.
                stallTime = pt.readLong();
            }
            return true;
            case 4132: {
                // The stall session ends here. Clones, selection and onacState are cleared before
                // the new state (short) and stall name (UTF) are read.
                Player.player.getCharacter().cleanPatrolMove();
                Widget tmpWidget = MainMIDlet.getDesktopWidget("stal");
                if (tmpWidget != null) {
                    UI.callActionMethod(new Method("!back"));
                }
                Player.player.freePackageClone();
                Player.player.freePetClone();
                selectModule = null;
                onacState = 0;
                Player.player.setState(pt.readShort());
                Player.player.set("stanm", pt.readUTF());
            }
            return true;
            case 4133: {
                Widget tmpWidget = MainMIDlet.getDesktopWidget("stal");
                if (tmpWidget != null) {
                    UI.callActionMethod(new Method("!back"));
                }
                // Only the state is read here; the stall name is blanked.
                Player.player.setState(pt.readShort());
                Player.player.set("stanm", "");
            }
            return true;
            case 4134: {
                // This answers by requesting the listing for the stall currently looked at.
                Protocol cmd = logicHandle.createProtocol((byte) 16, (byte) 39);
                cmd.writeInt(Player.player.getInt("lookid")).send();
            }
            return true;
            case 4139:
            {
                Widget widget2 = MainMIDlet.getDesktopWidget("tdjy");
                // If the record view is not on the desktop, it is taken from the "stal" screen's
                // buffer. It opens as a popup on Android and as a full screen elsewhere.
                if (widget2 == null) {
                    widget2 = MainMIDlet.getDesktopWidget("stal");
                    widget2 = ((Screen) widget2).getBufferWidget("tdjy");
                    if (MainMIDlet.isAndroid()) {
                        MainMIDlet.showPopupBox((PopupBox) widget2);
                    } else {
                        MainMIDlet.setCurrentScreen((Screen) widget2);
                    }
                }
                List list = (List) widget2.getWidget("tdrdlist");

                // phan trang
                MainFrame.instance.toRegeneratePage(
                        list,
                        pt.readShort(),
                        pt.readShort(),
                        widget2.getWidget("page"));

                // These devices clear the list on every page. Elsewhere items accumulate, and the
                // menu shows only when there is more than one page.
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid() || MainMIDlet.isAndroid480()) {
                    list.removeAllItems();
                } else {
                    ((Menu) widget2.getWidget("lfmu")).setVisible(MainFrame.instance.allPage > 1);
                }
                int size2 = pt.readShort();
                for (int i = 0; i < size2; ++i) {
                    // Each record is a UTF, a short and an int, shown in the left, mid and right
                    // columns.
                    Module module = new Module();
                    module.set("left", pt.readUTF());
                    module.set("mid", pt.readShort());
                    module.set("right", pt.readInt());
                    list.addItem(module);
                }

                MainFrame.instance.addListMoreItem(null);

            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first item widget after the given one, or the first in the list when given null,
     * skipping non-item children.
     */
    public Widget getNextItem(List list, Widget widget) {
        if (widget != null) {
            widget = widget.next;
        } else {
            widget = list.getFirstItemWidget();
        }

        for (; widget != null; widget = widget.next) {
            if (widget.isItem()) {
                return widget;
            }
        }
        return null;
    }

    // Returns the item widget at the given zero-based position, or null if there is none.
    public Widget getSpecificItem(List list, int idx) {
        Widget listitem = getNextItem(list, null);
        while (true) {
            if (listitem == null) {
                return null;
            }
            // An idx of 0 returns the first item, and so does any negative idx.
            if (--idx <= -1) {
                return listitem;
            }

            listitem = getNextItem(list, listitem);
        }
    }

    protected String topListTag;

    protected Module topModule;

    protected void sendTopListProtocol(String flag, int starpage) {
        logicHandle.createProtocol((byte) 16, (byte) 44)
                .writeUTF(flag)
                .writeShort(starpage)
                .send();
    }

    /**
     * Sets the four column headers and shows or hides the row buttons. Guild lists hide all three,
     * the pet list keeps only "lkbu", and the others show all.
     */
    protected void setTopListItem(Widget widget, String topTag) {
        if (widget == null || topTag == null) {
            return;
        }
        String[] items = null;
        if ("grade".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Môn phái "};
        } else if ("money".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Ngân lượng "};
        } else if ("day".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Tu vi "};
        } else if ("time".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Thời gian trò chơi "};
        } else if ("charm".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên ", "Cấp độ ", "Độ hấp dẫn "};
        } else if ("fgrade".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên bang phái ", "Tên bang chủ ", "Cấp bang phái "};
        } else if ("fmoney".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên bang phái ", "Tên bang chủ ", "Vốn bang phái "};
        } else if ("pet".equals(topTag)) {
            items = new String[]{"Xếp hạng ", "Tên thú nuôi ", "Cấp thú nuôi ", "Yêu lực thú nuôi "};
        }

        if ("fgrade".equals(topTag)
                || "fmoney".equals(topTag)) {
            MainFrame.instance.setWidgetVisible(
                    widget,
                    null,
                    new String[]{"lkbu", "xhzs", "eggzs"});
        } else {
            if ("pet".equals(topTag)) {
                MainFrame.instance.setWidgetVisible(
                        widget,
                        new String[]{"lkbu"},
                        new String[]{"xhzs", "eggzs"});
            } else {
                MainFrame.instance.setWidgetVisible(
                        widget,
                        new String[]{"lkbu", "xhzs", "eggzs"},
                        null);
            }
        }

        for (int i = 0; i < items.length; ++i) {
            // Headers map to widgets item1 to item4; a missing widget is skipped.
            Widget temp = widget.getWidget("item" + (i + 1));
            if (temp != null) {
                ((ActionWidget) temp).setText(items[i]);
            }
        }
    }

    /**
     * Process response of top list module.
     */
    protected boolean onTopListMessage(Object identifier, Object[] arguments) {
        Screen screen = UI.getCurrentScreen();
        if ((!"pslt".equals(screen.name))
                && (!"gglt".equals(screen.name))
                && (!"petlt".equals(screen.name))) {
            return false;
        }

        if ("chag".equals(identifier)) {
            // With a tag, paging is reset and the first page of that list is requested.
            if (arguments.length > 0) {
                topListTag = (String) arguments[0];
                MainFrame.instance.resetPagePram();
                sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());
            } else {
                // Without a tag, the list advances to the next one: player lists cycle grade,
                // money, day, time, charm and back; guild lists alternate fgrade and fmoney. On
                // the pet screen the tag stays the same.
                if (("pslt").equals(screen.name)) {
                    if ("grade".equals(topListTag)) {
                        topListTag = "money";
                    } else if ("money".equals(topListTag)) {
                        topListTag = "day";
                    } else if ("day".equals(topListTag)) {
                        topListTag = "time";
                    } else if ("time".equals(topListTag)) {
                        topListTag = "charm";
                    } else if ("charm".equals(topListTag)) {
                        topListTag = "grade";
                    }
                } else if ("gglt".equals(screen.name)) {
                    if ("fgrade".equals(topListTag)) {
                        topListTag = "fmoney";
                    } else if ("fmoney".equals(topListTag)) {
                        topListTag = "fgrade";
                    }
                }
                ((ListItem) screen.getWidget(topListTag)).processActionEvent();
            }
            return true;
        } else if ("lookinfo".equals(identifier)) {
            topModule = (Module) arguments[0];
            if ("pslt".equals(screen.name)) {
                // On the player list, a row opens a menu instead of sending a request at once; the
                // row is kept in topModule for the menu actions.
                PopupBox box = screen.getBufferPopupBox("pmenu");
                MainMIDlet.showPopupBox(box);
                return true;
            }
            // Pet rows carry their value in "right1"; other lists use "right".
            if (topListTag.equals("pet")) {
                logicHandle.createProtocol((byte) 16, (byte) 45).writeUTF(topListTag)
                        .writeInt(((Module) arguments[0]).getId())
                        .writeShort(((Module) arguments[0]).getShort("right1"))
                        .send();
            } else {
                logicHandle.createProtocol((byte) 16, (byte) 45).writeUTF(topListTag)
                        .writeInt(((Module) arguments[0]).getId())
                        .writeShort(((Module) arguments[0]).getShort("right"))
                        .send();
            }
            return true;
        } else if ("zsxh".equals(identifier)) {
            PopupBox box = screen.getBufferPopupBox("xhmenu");
            MainMIDlet.showPopupBox(box);
            return true;
        } else if ("zsegg".equals(identifier)) {
            PopupBox box = screen.getBufferPopupBox("eggmenu");
            MainMIDlet.showPopupBox(box);
            return true;
        }
        else if ("info".equals(identifier)) {

            if (topModule != null) {
                RoleFrame.instance.showCheckMenu();
            }
            return true;
        }
        else if ("igameinfo".equals(identifier)) {
            if (topModule != null) {
                logicHandle.createProtocol((byte) 16, (byte) 45)
                        .writeUTF(topListTag)
                        .writeInt(topModule.getId())
                        .writeShort(topModule.getShort("right"))
                        .send();
            }
            return true;
        }
        else if ("iroleinfo".equals(identifier)) {
            if (topModule != null) {
                RoleFrame.instance.getShejiaoOther(topModule.getId());
            }
            return true;
        } else if ("zs".equals(identifier)) {
            String tag = (String) arguments[0];
            // A quantity that is not a number throws NumberFormatException.
            int num = Integer.parseInt((String) arguments[1]);
            sendZengS(topModule.getId(), tag, num);
            return true;
        } else if ("seltphbtype".equals(identifier)) {
            PopupBox popupBox = screen.getBufferPopupBox("pspop");
            MainMIDlet.showPopupBox(popupBox);
            return true;
        } else if ("chags".equals(identifier)) {
            // arguments[0] is the new tag and arguments[1] is its label text, shown without the
            // prefix "Bảng xếp hạng".
            String seltTxt = (String) arguments[1];
            ((ActionWidget) screen.getWidget("phbty")).setText(MainFrame.deleteSpeStr(seltTxt, "Bảng xếp hạng"));
            topListTag = (String) arguments[0];
            sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());
            return true;
        }
        return false;
    }

    public void sendZengS(int id, String tag, int num) {
        logicHandle.createProtocol((byte) 16, (byte) 50)
                .writeInt(id)
                .writeUTF(tag)
                .writeInt(num)
                .send();
        // The row is cleared after the gift is sent, so the row actions do nothing until a new row
        // is chosen.
        topModule = null;
    }
}
