/*
 * Connects the player's bag and equipment screens with the logic server through one shared
 * instance that handles both UI messages and server replies. UI messages go through onMessage,
 * first to goScreenMessage and then to onRolepackMessage, which acts only while the rlpg screen is
 * on the desktop. onRolepackMessage stores the tapped entry in selectItemz or selectItem, and
 * later menu actions build outgoing protocols from that selection and from packageID. In procSucc,
 * replies that carry item details are parsed into a fresh Item and shown in the first matching
 * open widget from a device-dependent candidate list, or else in the qpif popup. Replies that
 * change the bags update Player.player's packages, refresh the rlpg name, description and price
 * fields through updataPlayerGname, and recompute RiskScene.bagFull.
 */
package com.ea.product.frame;

import com.ea.engine.script.Script;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.ui.widget.Window;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

/**
 * Listens on two channels: MessageCallback for UI messages and ProtocolListener for server
 * replies. The constant interfaces add no behaviour shown here. All bag state lives in the three
 * instance fields below, so every caller must share one instance.
 */
public class ItemFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants, ProtocolConstants {
    /**
     * Set by getInstance on first use. The chag branch calls instance.chageBagNoClone rather than
     * this, so getInstance must have run before that branch is reached.
     */
    public static ItemFrame instance;
    /**
     * Copied from MainMIDlet.logicHandle once, when this class is initialized. Every request in
     * this class is built from this copy, so MainMIDlet.logicHandle must already hold the handle
     * at that moment.
     */
    public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

    /**
     * Index of the bag tab shown on rlpg, kept in 0..3 by the chag cycling. It is written as a
     * byte into the use, equip, drop and arrange requests. Tab 3 is gated by VIP checks in the
     * menu and chag branches.
     */
    protected short packageID;
    /**
     * Set by the menu branch, which clears selectItem at the same time. The puse, eequ, comp,
     * remov, dhzb and drop branches act on it, and eequ, remov and dhzb call it without a null
     * check, so a menu message must have come first.
     */
    protected Itemz selectItemz;
    /**
     * Set by the mene branch, which clears selectItemz. The ulod branch reads its type without a
     * null check, so mene must have come first.
     */
    protected Item selectItem;

    /**
     * Lazy singleton: the first call creates the object and every later call returns that same
     * object.
     */
    public static ItemFrame getInstance() {
        if (instance == null)
            instance = new ItemFrame();
        return instance;
    }

    /**
     * The first handler that returns true stops the chain, and a false result means neither
     * handler recognised the message.
     */
    public boolean onMessage(Object identifier, Object[] arguments) {
        if (goScreenMessage(identifier, arguments))
            return true;

        if (onRolepackMessage(identifier, arguments))
            return true;

        return false;
    }

    /**
     * Returns false only when widgetPmh is null, so the caller can try its next candidate. The
     * selection state of the pmhl child picks the buffered widget (lmenu or wmenu) and the pair of
     * name lists handed to MainFrame.instance.setWidgetVisible. The chosen widget's desc is filled
     * with the item's full description before it is shown.
     */
    public boolean showPmhInfoAndroid(Widget widgetPmh, Item item) {
        if (widgetPmh == null)
            return false;
        boolean buselect = ((ActionWidget) widgetPmh.getWidget("pmhl"))
                .isSelected();
        if (buselect) {
            Widget widget = isNetLook(widgetPmh, "lmenu", item);
            MainFrame.instance.setWidgetVisible(widget, new String[]{"wyyk"},
                    new String[]{"ckxq"});
            MainMIDlet.showAuto(widget);
        } else {
            Widget widget = isNetLook(widgetPmh, "wmenu", item);
            MainFrame.instance.setWidgetVisible(widget, new String[]{"escpm"},
                    new String[]{"gpetm"});
            MainMIDlet.showAuto(widget);
        }

        return true;
    }

    /**
     * Any source that is not a Window is cast to Screen, so other widget types throw
     * ClassCastException. The buffered widget must have a TextArea child named desc. The widget is
     * returned and not shown here, which leaves the caller in control of visibility.
     */
    public Widget isNetLook(Widget widsrc, String bufwName, Item item) {
        Widget widget = null;
        if (widsrc instanceof Window) {
            widget = ((Window) widsrc).getBufferWidget(bufwName);
        } else {
            widget = ((Screen) widsrc).getBufferWidget(bufwName);
        }
        ((TextArea) widget.getWidget("desc")).setText(item.getFullDesc());
        return widget;
    }

    /**
     * Prefers a widget already on the desktop under bufwName. If there is none, it asks MainMIDlet
     * for the buffered widget bufwName under widname and shows it, as a popup when it is a
     * PopupBox. Returns false only when neither step yields a widget, which lets procSucc move on
     * to its next candidate.
     */
    public boolean isNetLook(String widname, String bufwName, Item item) {
        Widget widget = MainMIDlet.getDesktopWidget(bufwName);
        if (widget == null) {
            widget = MainMIDlet.getBufferPopupBox(widname, bufwName);
            if (widget instanceof PopupBox) {
                MainMIDlet.showPopupBox((PopupBox) widget);
            } else {
                MainMIDlet.showAuto(widget);
            }
        }
        if (widget != null) {
            ((TextArea) widget.getWidget("desc")).setText(item.getFullDesc());
            return true;
        }
        return false;
    }

    /**
     * Unlike the overload above, this opens nothing: it fills desc only when widname is already on
     * the desktop, and otherwise returns false.
     */
    public boolean isNetLook(String widname, Item item) {
        Widget widget = MainMIDlet.getDesktopWidget(widname);
        if (widget != null) {
            ((TextArea) widget.getWidget("desc")).setText(item.getFullDesc());
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the combined command code and returns false for any code not handled below.
     * pagid and num are shared scratch variables across the cases. Each case must read the stream
     * fields in exact wire order, because every read moves the same input stream forward.
     */
    public boolean procSucc(Protocol pt) {
        short pagid;
        short num;
        switch (pt.combineCommand()) {
            // Equipment attribute update. The reply holds a short count, then for each entry an
            // int id, a short attribute count and that many tag/value pairs. Worn and pet
            // equipment are searched first, then the bags. In every case all pairs of an entry are
            // read, so the stream stays aligned for the next entry.
            case 0x03ff: {
                short equnum = pt.readShort();
                for (int i = 0; i < equnum; i++) {
                    int equid = pt.readInt();
                    short arrtNum = pt.readShort();
                    // getEqupByid returns null when the id is neither worn by the player nor on a
                    // pet, which sends the search on to the bags.
                    Item serItem = getEqupByid(equid);
                    if (serItem != null) {
                        for (int j = 0; j < arrtNum; j++) {
                            String tag = pt.readUTF();
                            serItem.set(tag, pt.getInputStream());
                        }
                        // Keeps RoleFrame's pequp cache in step with the changed Item.
                        RoleFrame.instance.updateToPackHash("pequp", serItem);
                    } else {
                        // getEquFromPag skips package 2, so equipment held only there falls
                        // through to the discard path.
                        Itemz itemz = getEquFromPag(equid);
                        if (itemz != null) {
                            for (int j = 0; j < arrtNum; j++) {
                                String tag = pt.readUTF();
                                itemz.getItem().set(tag, pt.getInputStream());
                            }
                            RoleFrame.instance.updateToPackHash("pequp",
                                    (Item) itemz.getItem());
                        } else {
                            // Not held here: its values are still read, typed by the equp
                            // template, so the next entry starts at its own id.
                            Item skipItem = new Item() {
                                // Resolves each tag through the equp model's attribute of the
                                // given name. It returns null when the model has no such attribute
                                // and otherwise the attribute's string form.
                                public String getTagStyle(String tag, String xmlatt) {
                                    Object att = getCuteXmlModel("equp").getAtt(tag, xmlatt);
                                    return att == null ? null : att.toString();
                                }
                            };
                            for (int j = 0; j < arrtNum; j++) {
                                String tag = pt.readUTF();
                                skipItem.set(tag, pt.getInputStream());
                            }
                        }
                    }
                }
                return true;
            }
            // No payload is read. The reply only triggers a refresh of the rlpg detail fields from
            // the widget that currently has focus.
            case 0x0402: {
                updataPlayerGname(MainMIDlet.getDesktopWidget("rlpg"));
                return true;
            }
            // Equipment detail, parsed with the equp model. On Android the targets are tried in
            // order: nbuy/bmen, tkrw/jlxx, scmg inside mbuy, the pmh screen, and finally the qpif
            // popup. The first target that accepts the text ends the case.
            case 0x0403: {
                Item itemequ = new Item();
                itemequ.init(pt.getInputStream(), "equp");
                if (MainMIDlet.isAndroid()) {
                    boolean shows = isNetLook("nbuy", "bmen", itemequ);
                    if (shows) {
                        return true;
                    }
                    shows = isNetLook("tkrw", "jlxx", itemequ);
                    if (shows) {
                        return true;
                    }
                    // When mbuy is open but scmg is not yet on the desktop, scmg is taken from
                    // mbuy's buffer (mbuy is cast to Screen) and shown before its desc is filled.
                    Widget widget2 = MainMIDlet.getDesktopWidget("mbuy");
                    if (widget2 != null) {
                        Widget widget = MainMIDlet.getDesktopWidget("scmg");
                        if (widget == null) {
                            widget = ((Screen) widget2).getBufferWidget("scmg");
                            MainMIDlet.showAuto(widget);
                        }
                        ((TextArea) widget.getWidget("desc")).setText(itemequ
                                .getFullDesc());
                        return true;
                    }
                    Widget widgetPmh = MainMIDlet.getDesktopWidget("pmh");
                    shows = showPmhInfoAndroid(widgetPmh, itemequ);
                    if (shows) {
                        return true;
                    }
                    showFullInfo(itemequ.getFullDesc());
                } else {
                    // On the two special device profiles only widgets that are already open are
                    // filled, tried in the order wdpm, llpm, mbuy, nbuy, tkrw, and the qpif popup
                    // is the fallback.
                    if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                        boolean shows = isNetLook("wdpm", itemequ);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("llpm", itemequ);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("mbuy", itemequ);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("nbuy", itemequ);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("tkrw", itemequ);
                        if (shows) {
                            return true;
                        }
                        showFullInfo(itemequ.getFullDesc());
                    } else {
                        // All other devices always get the qpif popup.
                        showFullInfo(itemequ.getFullDesc());
                    }
                }
                return true;
            }
            // The reply is a single UTF string, shown in an alert with one button that maps to the
            // close action.
            case 0x0404: {
                String compUtf = pt.readUTF();
                MainMIDlet.alert(compUtf, new String[]{"Quay lại"},
                        new String[]{"close"});
                return true;
            }

            // Prop detail, parsed with the prop model. It follows the same candidate chains as the
            // equipment case, with hydf tried as an extra target before the popup fallback on both
            // Android and the special devices.
            case 0x0502: {
                Item item = new Item();
                item.init(pt.getInputStream(), "prop");
                if (MainMIDlet.isAndroid()) {
                    boolean shows = isNetLook("nbuy", "bmen", item);
                    if (shows) {
                        return true;
                    }

                    shows = isNetLook("tkrw", "jlxx", item);
                    if (shows) {
                        return true;
                    }

                    Widget widget2 = MainMIDlet.getDesktopWidget("mbuy");
                    if (widget2 != null) {
                        Widget widget = MainMIDlet.getDesktopWidget("scmg");
                        if (widget == null) {
                            widget = ((Screen) widget2).getBufferWidget("scmg");
                            MainMIDlet.showAuto(widget);
                        }
                        ((TextArea) widget.getWidget("desc")).setText(item
                                .getFullDesc());
                        return true;
                    }

                    Widget widgetPmh = MainMIDlet.getDesktopWidget("pmh");
                    shows = showPmhInfoAndroid(widgetPmh, item);
                    if (shows) {
                        return true;
                    }

                    shows = isNetLook("hydf", item);
                    if (shows) {
                        return true;
                    }
                    showFullInfo(item.getFullDesc());
                } else {
                    if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                        boolean shows = isNetLook("wdpm", item);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("llpm", item);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("mbuy", item);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("nbuy", item);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("tkrw", item);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("hydf", item);
                        if (shows) {
                            return true;
                        }
                        showFullInfo(item.getFullDesc());
                    } else {
                        showFullInfo(item.getFullDesc());
                    }
                }
                return true;
            }

            // Replaces an entire package. Unlike the other bag cases, the package id comes in as a
            // short, and RoleFrame.initOnePack reads the rest of the package from the stream.
            case 0x06fd: {
                pagid = pt.readShort();
                com.ea.product.module.Package tempPack = RoleFrame.instance.initOnePack(pt, pagid);
                Player.player.setPackage(pagid, tempPack);
                return true;
            }
            // Item removal. Each entry holds a byte package id, a short slot index, a UTF
            // category, an int item id and a short count, in that order, and is passed with a
            // fixed reason string to subItemz. Both rlpg and nsell are refreshed because either
            // may be showing the bag.
            case 0x06fe: {
                num = pt.readShort();
                for (int i = 0; i < num; i++) {
                    short pagid1 = (short) pt.readByte();
                    short index = pt.readShort();
                    String cate = pt.readUTF();
                    int id = pt.readInt();
                    short number = pt.readShort();
                    Player.player.getPackage(pagid1).subItemz(index, cate, id,
                            number, "协议删除");
                }
                updataPlayerGname(MainMIDlet.getDesktopWidget("rlpg"));
                updataPlayerGname(MainMIDlet.getDesktopWidget("nsell"));
                // bagFull is recomputed after every removal batch, because freeing slots can
                // change it.
                RiskScene.bagFull = Player.player.ispagFull();
                return true;
            }
            // Item addition. Each entry starts with a byte flag and a byte package id. Flag 0
            // means a compact form that points to a module already cached in RoleFrame. Any other
            // flag means a full itmz record follows. Example: flag 0, cate prop, id 7, index 3,
            // count 5 gives new Itemz(3, prop, cached module, 5).
            case 0x06ff: {
                Itemz itemzGet = null;
                byte isfull;
                num = pt.readShort();
                for (int i = 0; i < num; i++) {
                    isfull = pt.readByte();
                    pagid = (short) pt.readByte();
                    // Cleared on each pass so that an entry can never reuse the previous entry's
                    // Itemz.
                    itemzGet = null;
                    if (isfull == 0) {
                        String cate = pt.readUTF();
                        int itemid = pt.readInt();
                        short index = pt.readShort();
                        short nnum = pt.readShort();
                        // getPackHash takes the module from RoleFrame's cache by category and id.
                        // The compact form holds no item data of its own.
                        Module mitem = RoleFrame.instance.getPackHash(cate,
                                itemid);
                        itemzGet = new Itemz(index, cate, mitem, nnum);
                    } else {
                        itemzGet = new Itemz();
                        itemzGet.init(pt.getInputStream(), "itmz");
                    }
                    Player.player.getPackage(pagid).addItemz(itemzGet);
                    // Registers the item in RoleFrame's cache, so a later compact entry with the
                    // same category and id can find it.
                    RoleFrame.instance.addToPackHash(itemzGet.getCate(),
                            (Item) itemzGet.getItem());
                }

                updataPlayerGname(MainMIDlet.getDesktopWidget("rlpg"));
                RiskScene.bagFull = Player.player.ispagFull();

                return true;
            }

            // Arrange reply. The byte id is compared with packageID, and the list is rebuilt from
            // the live package with filter 1 only when that package is the tab on screen.
            case 0x0702: {
                pagid = (short) pt.readByte();
                if (pagid == packageID) {
                    chageBagNoClone(pagid, 1);
                    updataPlayerGname(MainMIDlet.getDesktopWidget("rlpg"));
                }
                return true;
            }
            // Flag 1 while rlpg is the current screen disables the tab-3 list item and moves to
            // tab 0. Any other flag, or any other screen, leaves the UI unchanged.
            case 0x070b: {
                byte flag = pt.readByte();
                if (flag == 1) {
                    Screen screen = UI.getCurrentScreen();
                    if (("rlpg").equals(screen.name)) {
                        // packageID is set before pag0's action fires, so anything that reads it
                        // during that action already sees 0.
                        packageID = 0;
                        ((ListItem) screen.getWidget("pag3")).setEnabled(false);
                        ((ListItem) screen.getWidget("pag0"))
                                .processActionEvent();
                    }
                }
                return true;
            }

            // Detail for fb items, parsed with the fb model, using the same candidate chains as
            // the equipment case.
            case 0x1601: {
                Item itemfb = new Item();
                itemfb.init(pt.getInputStream(), "fb");
                if (MainMIDlet.isAndroid()) {
                    boolean shows = isNetLook("nbuy", "bmen", itemfb);
                    if (shows) {
                        return true;
                    }
                    shows = isNetLook("tkrw", "jlxx", itemfb);
                    if (shows) {
                        return true;
                    }
                    Widget widget2 = MainMIDlet.getDesktopWidget("mbuy");
                    if (widget2 != null) {
                        Widget widget = MainMIDlet.getDesktopWidget("scmg");
                        if (widget == null) {
                            widget = ((Screen) widget2).getBufferWidget("scmg");
                            MainMIDlet.showAuto(widget);
                        }
                        ((TextArea) widget.getWidget("desc")).setText(itemfb
                                .getFullDesc());
                        return true;
                    }
                    Widget widgetPmh = MainMIDlet.getDesktopWidget("pmh");
                    shows = showPmhInfoAndroid(widgetPmh, itemfb);
                    if (shows) {
                        return true;
                    }
                    showFullInfo(itemfb.getFullDesc());
                } else {
                    if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                        boolean shows = isNetLook("wdpm", itemfb);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("llpm", itemfb);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("mbuy", itemfb);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("nbuy", itemfb);
                        if (shows) {
                            return true;
                        }
                        shows = isNetLook("tkrw", itemfb);
                        if (shows) {
                            return true;
                        }
                        showFullInfo(itemfb.getFullDesc());
                    } else {
                        showFullInfo(itemfb.getFullDesc());
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A null frame is a no-op. With nothing focused, gname, desc and pric are all cleared. An
     * Itemz fills all three fields, with the name written as name, then x, then count: name Potion
     * with count 3 gives Potionx3. A plain Item fills only gname and desc and leaves pric
     * unchanged. Any other provider type changes nothing.
     */
    public void updataPlayerGname(Widget frame) {
        if (frame == null)
            return;
        Widget fw = frame.getFocusManager().getFocusedWidget();
        DataProvider frameData = frame.getDataProvider();
        if (fw == null) {
            if (frameData != null) {
                frameData.setValue("gname", "");
                frameData.setValue("desc", "");
                frameData.setValue("pric", "");
            }
            return;
        }
        DataProvider data = fw.getDataProvider();
        if (data != null && data instanceof Itemz) {
            Itemz itemz = (Itemz) data;
            String name = "";
            String desc = "";
            String itemprice = "";
            // An empty slot keeps the blank strings, so the fields are cleared rather than left
            // holding the previous item.
            if (!itemz.isNull()) {
                name = itemz.getItemName() + "x" + itemz.getNumber();
                desc = itemz.getItemSimpDesc();
                itemprice = itemz.getItemPrice();
            }
            if (frameData != null) {
                frameData.setValue("gname", name);
                frameData.setValue("desc", desc);
                frameData.setValue("pric", itemprice);
            }
        } else if (data != null && data instanceof Item) {
            Item itemz = (Item) data;
            String name = "";
            String desc = "";
            if (!itemz.isNull()) {
                name = itemz.getName();
                desc = itemz.getSimpleDesc();
            }
            if (frameData != null) {
                frameData.setValue("gname", name);
                frameData.setValue("desc", desc);
            }
        }
    }

    /**
     * Failure replies are never handled here: the method always returns false.
     */
    public boolean procError(Protocol pt) {
        return false;
    }

    /**
     * Resets to tab 0 and drops both selections, so no later action runs on a stale item.
     */
    public void initPackData() {
        packageID = 0;
        selectItemz = null;
        selectItem = null;
    }

    /**
     * react gotoScreen event
     */
    private boolean goScreenMessage(Object identifier, Object[] arguments) {
        // Only go messages that target ptst are handled here. For them arguments[0] is the screen
        // id and arguments[1] is the opttag.
        if (!"go".equals(identifier))
            return false;
        String screenId = (String) arguments[0];
        if ("ptst".equals(screenId)) {
            // The provider carries opttag and usestep into the pet list popup. useFeePropOption
            // later reads opttag back through the popup's DataProvider.
            DataProvider dataProvider = new DataProvider();
            dataProvider.setValue("opttag", (String) arguments[1]);
            dataProvider.setValue("usestep", "petlist");
            NPCFrame.instance.showPopupPetAttListScreen(
                    "Ch\u1ecdn th\u00fa nu\u00f4i ",
                    "T\u00ean th\u00fa nu\u00f4i ", "C\u1ea5p \u0111\u1ed9 ",
                    dataProvider);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the pet selection popup opened from a fee or prop item.
     *
     * @return true if the message was handled
     */
    public boolean useFeePropOption(Object identifier, Object[] arguments) {
        // Acts only when pths and ptlg are both absent, at least one of rlpg, risk or plst is on
        // the desktop, and the top popup is ptst. When the call comes from onRolepackMessage, rlpg
        // is already known to be present.
        if (MainMIDlet.getDesktopWidget("pths") != null
                || MainMIDlet.getDesktopWidget("ptlg") != null) {
            return false;
        }
        if (MainMIDlet.getDesktopWidget("rlpg") == null
                && MainMIDlet.getDesktopWidget("risk") == null
                && MainMIDlet.getDesktopWidget("plst") == null) {
            return false;
        }
        PopupBox popupBox = UI.getTopPopupBox();
        if (popupBox == null || !"ptst".equals(popupBox.name)) {
            return false;
        }
        if ("stobj".equals(identifier)) {
            DataProvider dataProvider = popupBox.getDataProvider();
            // With a Ghost as provider, the request carries the Ghost's id, the chosen Item's id
            // from arguments[0] and the Ghost's opttag2, after all popups are closed.
            if (dataProvider != null && dataProvider instanceof Ghost) {
                MainMIDlet.removeAllPopupBox();
                Item item = (Item) arguments[0];
                logicHandle.createProtocol((byte) 0x0d, (byte) 0x10)
                        .writeInt(((Ghost) dataProvider).getId())
                        .writeInt(item.getId())
                        .writeUTF(((Ghost) dataProvider).getString("opttag2"))
                        .send();
                // The pet clone is released right after the send, so any later use needs a fresh
                // clone.
                Player.player.freePetClone();
                return true;
            } else {
                if (dataProvider == null) // ptst of the mail/auction/chat pet pickers: not ours
                    return false;
                // Here arguments[0] is treated as the chosen Ghost, in contrast to the Item taken
                // in the Ghost-provider branch above.
                String opttag = dataProvider.getStringValue("opttag");
                // djd sends nothing at this point: it stores djd as the pet's opttag2 and opens
                // the skill-save list for that pet.
                if ("djd".equals(opttag)) {
                    Ghost pet = (Ghost) arguments[0];
                    pet.set("opttag2", "djd");
                    NPCFrame.instance.showPopupPetSaveSkillListScreen(pet,
                            "Ch\u1ecdn b\u1ea3o l\u01b0u k\u0129 n\u0103ng",
                            "T\u00ean k\u0129 n\u0103ng",
                            "Lo\u1ea1i", false);
                    return true;
                }
                // A non-empty opttag other than djd is sent together with the pet id. An empty
                // opttag consumes the message but sends nothing and leaves the popup open.
                if (!"".equals(opttag)) {
                    MainMIDlet.removeAllPopupBox();
                    Ghost pet = (Ghost) arguments[0];
                    logicHandle.createProtocol((byte) 0x0d, (byte) 0x11)
                            .writeInt(pet.getId())
                            .writeUTF(opttag).send();
                    Player.player.freePetClone();
                    return true;
                } else {
                    return true;
                }
            }
        } else if ("ptclose".equals(identifier)) {
            Player.player.freePackageClone();
            Player.player.freePetClone();
            return true;
        } else {
            return false;
        }
    }


    /**
     * react rolepack message
     *
     * @return true if the message was handled
     */
    protected boolean onRolepackMessage(Object identifier, Object[] arguments) {
        // The whole handler is inactive unless rlpg is on the desktop. currentDa is the screen's
        // own provider, which the gde and gdes branches write into.
        Widget currentScr = MainMIDlet.getDesktopWidget("rlpg");
        if (currentScr == null)
            return false;
        DataProvider currentDa = currentScr.getDataProvider();
        // The pet-picker messages get the first chance, so stobj and ptclose never reach the
        // branches below.
        if (useFeePropOption(identifier, arguments))
            return true;
        // mene: arguments[0] is a worn Item, or a Player. Both a Player and an empty Item consume
        // the message and do nothing else.
        if ("mene".equals(identifier)) {
            if (arguments[0] != null && arguments[0] instanceof Player) {
                return true;
            } else {
                Item item = (Item) arguments[0];
                if (item.isNull()) {
                    return true;
                }
                selectItemz = null;
                selectItem = item;
                // On the special devices the rpme menu shows only unl and carries the full
                // description. Elsewhere it shows mes and unl and leaves the description to the
                // gmes action.
                PopupBox menuBox = ((Screen) currentScr)
                        .getBufferPopupBox("rpme");
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                    menuBox.getWidget("use").setVisible(false);
                    menuBox.getWidget("equ").setVisible(false);
                    menuBox.getWidget("com").setVisible(false);
                    menuBox.getWidget("unl").setVisible(true);
                    menuBox.getWidget("dis").setVisible(false);
                    menuBox.getWidget("zdh").setVisible(false);
                    ((TextArea) menuBox.getWidget("desc")).setText(item
                            .getFullDesc());
                    MainMIDlet.showPopupBox(menuBox);
                } else {
                    menuBox.getWidget("mes").setVisible(true);
                    menuBox.getWidget("use").setVisible(false);
                    menuBox.getWidget("equ").setVisible(false);
                    menuBox.getWidget("com").setVisible(false);
                    menuBox.getWidget("unl").setVisible(true);
                    menuBox.getWidget("dis").setVisible(false);
                    menuBox.getWidget("arr").setVisible(false);
                    menuBox.getWidget("zdh").setVisible(false);
                    MainMIDlet.showPopupBox(menuBox);
                }
                return true;
            }
        } else if ("menu".equals(identifier)) {
            // A non-VIP player on tab 3 gets the vipmu popup, and the selection is not changed.
            if (packageID == 3 && !Player.player.isVip()) {
                MainMIDlet.showPopupBox(((Screen) currentScr)
                        .getBufferPopupBox("vipmu"));
                return true;
            }
            // arguments[0] must be an Itemz. The selection is replaced before any visibility work,
            // so even an empty slot becomes selectItemz.
            Itemz itemz = (Itemz) arguments[0];
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("rpme");
            selectItem = null;
            selectItemz = itemz;
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                // On the special devices an empty slot opens no menu, but the message still counts
                // as handled.
                if (!itemz.isNull()) {
                    String cate = itemz.getCate();
                    // pequp shows equ, com, dis and zdh. fb shows equ and dis. Every other
                    // category shows dis and, depending on the item, use. Each menu carries the
                    // full description with the count.
                    if ("pequp".equals(cate)) {
                        menuBox.getWidget("use").setVisible(false);
                        menuBox.getWidget("equ").setVisible(true);
                        menuBox.getWidget("com").setVisible(true);
                        menuBox.getWidget("unl").setVisible(false);
                        menuBox.getWidget("dis").setVisible(true);
                        menuBox.getWidget("zdh").setVisible(true);
                        ((TextArea) menuBox.getWidget("desc")).setText(itemz
                                .getItemFullDescAndroidNumber());
                        MainMIDlet.showPopupBox(menuBox);
                    } else if ("fb".equals(cate)) {
                        menuBox.getWidget("use").setVisible(false);
                        menuBox.getWidget("equ").setVisible(true);
                        menuBox.getWidget("com").setVisible(false);
                        menuBox.getWidget("unl").setVisible(false);
                        menuBox.getWidget("dis").setVisible(true);
                        menuBox.getWidget("zdh").setVisible(false);
                        ((TextArea) menuBox.getWidget("desc")).setText(itemz
                                .getItemFullDescAndroidNumber());
                        MainMIDlet.showPopupBox(menuBox);
                    } else {
                        // fmla always shows use. Other categories show it only when the Item
                        // reports getCanUse.
                        if ("fmla".equals(cate)) {
                            menuBox.getWidget("use").setVisible(true);
                        } else {
                            // The label switches with the flying state only for fly items.
                            boolean use = ((Item) itemz.getItem()).getCanUse();
                            if (use) {
                                ActionWidget acW = (ActionWidget) menuBox
                                        .getWidget("use");
                                if ("fly".equals(itemz.getItemType()) && Player.player.isFly()) {
                                    acW.setText("Thu h\u1ed3i");
                                } else {
                                    acW.setText("S\u1eed d\u1ee5ng");
                                }
                                acW.setVisible(true);
                            } else {
                                menuBox.getWidget("use").setVisible(false);
                            }
                        }
                        menuBox.getWidget("equ").setVisible(false);
                        menuBox.getWidget("com").setVisible(false);
                        menuBox.getWidget("unl").setVisible(false);
                        menuBox.getWidget("dis").setVisible(true);
                        menuBox.getWidget("zdh").setVisible(false);
                        ((TextArea) menuBox.getWidget("desc")).setText(itemz
                                .getItemFullDescAndroidNumber());
                        MainMIDlet.showPopupBox(menuBox);
                    }
                }
            } else {
                // On other devices an empty slot still opens the menu, with arr as the only
                // visible entry.
                if (itemz.isNull()) {
                    menuBox.getWidget("mes").setVisible(false);
                    menuBox.getWidget("use").setVisible(false);
                    menuBox.getWidget("equ").setVisible(false);
                    menuBox.getWidget("com").setVisible(false);
                    menuBox.getWidget("unl").setVisible(false);
                    menuBox.getWidget("dis").setVisible(false);
                    menuBox.getWidget("arr").setVisible(true);
                    menuBox.getWidget("zdh").setVisible(false);
                    MainMIDlet.showPopupBox(menuBox);
                } else {
                    String cate = itemz.getCate();
                    if ("pequp".equals(cate)) {
                        menuBox.getWidget("mes").setVisible(true);
                        menuBox.getWidget("use").setVisible(false);
                        menuBox.getWidget("equ").setVisible(true);
                        menuBox.getWidget("com").setVisible(true);
                        menuBox.getWidget("unl").setVisible(false);
                        menuBox.getWidget("dis").setVisible(true);
                        menuBox.getWidget("arr").setVisible(true);
                        menuBox.getWidget("zdh").setVisible(true);
                        MainMIDlet.showPopupBox(menuBox);
                    } else if ("fb".equals(cate)) {
                        menuBox.getWidget("mes").setVisible(true);
                        menuBox.getWidget("equ").setVisible(true);
                        menuBox.getWidget("dis").setVisible(true);
                        menuBox.getWidget("arr").setVisible(true);
                        menuBox.getWidget("use").setVisible(false);
                        menuBox.getWidget("com").setVisible(false);
                        menuBox.getWidget("unl").setVisible(false);
                        menuBox.getWidget("zdh").setVisible(false);
                        MainMIDlet.showPopupBox(menuBox);
                    } else {
                        menuBox.getWidget("mes").setVisible(true);
                        if ("fmla".equals(cate)) {
                            menuBox.getWidget("use").setVisible(true);
                        } else {
                            String type = itemz.getItemType();
                            boolean use = ((Item) itemz.getItem()).getCanUse();
                            if (use) {
                                ActionWidget acW = (ActionWidget) menuBox
                                        .getWidget("use");
                                if ("fly".equals(type)) {
                                    if (Player.player.isFly()) {
                                        acW.setText("Thu h\u1ed3i");
                                    } else {
                                        acW.setText("S\u1eed d\u1ee5ng");
                                    }
                                } else {
                                    acW.setText("S\u1eed d\u1ee5ng");
                                }
                                acW.setVisible(true);
                            } else {
                                menuBox.getWidget("use").setVisible(false);
                            }
                        }
                        menuBox.getWidget("equ").setVisible(false);
                        menuBox.getWidget("com").setVisible(false);
                        menuBox.getWidget("unl").setVisible(false);
                        menuBox.getWidget("dis").setVisible(true);
                        menuBox.getWidget("arr").setVisible(true);
                        menuBox.getWidget("zdh").setVisible(false);
                        MainMIDlet.showPopupBox(menuBox);
                    }
                }
            }
            return true;
        } else if ("chag".equals(identifier)) {
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                packageID = (short) id;
                instance.chageBagNoClone(id, 1);
            } else {
                // Without an argument the tab advances by one: from 2 it becomes 3, which stays 3
                // only if VIPPackageView returns true and otherwise wraps to 0. From 3 it becomes
                // 4, which wraps to 0.
                packageID++;
                if (packageID == 3) {
                    packageID = (short) (VIPPackageView() ? 3 : 0);
                } else if (packageID > 3) {
                    packageID = 0;
                }
                // The list is not rebuilt here; only the action of the matching pag list item is
                // fired.
                ListItem pag0 = (ListItem) currentScr.getWidget("pag"
                        + packageID);
                pag0.processActionEvent();
            }
            return true;
        } else if ("gde".equals(identifier)) {
            // gde: a Player argument, or an empty Item, leaves gname blank.
            String name = "";
            if (arguments[0] != null && arguments[0] instanceof Player) {
                currentDa.setValue("gname", name);
                return true;
            }
            Item data = (Item) arguments[0];
            if (!data.isNull())
                name = data.getName();
            currentDa.setValue("gname", name);
            return true;
        } else if ("gdes".equals(identifier)) {
            // gdes writes the name in the same name-x-count form as updataPlayerGname.
            Itemz data = (Itemz) arguments[0];
            String name = "";
            if (!data.isNull())
                name = data.getItemName() + "x" + data.getNumber();
            currentDa.setValue("gname", name);
            return true;
        } else if ("gmes".equals(identifier)) {
            // selectItemz wins when both selections are set. When neither is set the message is
            // still consumed.
            if (selectItemz != null) {
                showFullInfo(selectItemz.getItemFullDesc());
                return true;
            } else if (selectItem != null) {
                showFullInfo(selectItem.getFullDesc());
            }
            return true;
        } else if ("puse".equals(identifier)) {
            // An empty or missing selection sends nothing. fmla items go out as a separate request
            // with tab, slot index and id. Everything else goes through useItem, with ropet 0 and
            // the player's own id.
            if (selectItemz != null) {
                if (!selectItemz.isNull()) {
                    String cate = selectItemz.getCate();
                    if ("fmla".equals(cate)) {
                        logicHandle.createProtocol((byte) 0x06,
                                (byte) 0x0c).writeByte(packageID)
                                .writeShort((short) selectItemz.getIndex())
                                .writeInt(selectItemz.getItemId()).send();
                        return true;
                    }
                    useItem(packageID, selectItemz, (byte) 0, Player.player
                            .getId());
                }
            }
            return true;
        } else if ("eequ".equals(identifier)) {
            // fb items and all other items use different request codes but the same payload: tab,
            // slot index and item id.
            String cate = selectItemz.getCate();
            if ("fb".equals(cate)) {
                logicHandle
                        .createProtocol((byte) 0x16, (byte) 0x02)
                        .writeByte(packageID)
                        .writeShort(selectItemz.getIndex())
                        .writeInt(selectItemz.getItemId())
                        .send();
            } else {
                logicHandle
                        .createProtocol((byte) 0x04, (byte) 0x01)
                        .writeByte(packageID)
                        .writeShort(selectItemz.getIndex())
                        .writeInt(selectItemz.getItemId())
                        .send();
            }
            return true;
        } else if ("comp".equals(identifier)) {
            // The compare request is sent only for a non-empty slot.
            if (selectItemz != null && !selectItemz.isNull()) {
                sendEqupComper(selectItemz.getItemId(), selectItemz.getCate());
            }
            return true;
        } else if ("ulod".equals(identifier)) {
            // ulod works on selectItem, set by mene. fb sends a request with no payload. Any other
            // type is mapped to its slot name by Config.equpPos.
            String type = selectItem.getString("type");
            if ("fb".equals(type)) {
                logicHandle.createProtocol((byte) 0x16,
                        (byte) 0x03).send();
            } else {
                String apos = Config.equpPos(type);
                logicHandle.createProtocol((byte) 0x04,
                        (byte) 0x02).writeUTF(apos).send();
            }
            return true;
        } else if ("arra".equals(identifier)) {
            // Asks the server to arrange the current tab. The list is rebuilt when the matching
            // reply arrives in procSucc.
            logicHandle
                    .createProtocol((byte) 0x07, (byte) 0x02).writeByte(packageID)
                    .send();
            return true;
        } else if ("remov".equals(identifier)) {
            // arguments[0] must be the RadioGroup. With no button selected nothing is sent. The
            // cid read here is the value the dhzb branch stored on each entry.
            RadioGroup rg = (RadioGroup) arguments[0];
            RadioButton rb = rg.getSelectedRadioButton();
            if (rb != null) {
                int cid = rb.getDataProvider().getIntValue("cid");
                logicHandle.createProtocol((byte) 0x04,
                        (byte) 0x0a).writeInt(selectItemz.getItemId())
                        .writeInt(cid).send();
            }
            return true;

        } else if ("dhzb".equals(identifier)) {
            Item itemEqu = (Item) selectItemz.getItem();
            // An item whose hsxc byte is 0 gets the equdh_mes0 alert and no picker.
            if (itemEqu.getByte("hsxc") == 0) {
                MainMIDlet.alert(UI.getMessage("equdh_mes0"),
                        new String[]{"Quay lại"}, new String[]{"close"});
                return true;
            }
            PopupBox box = MainMIDlet.showPopupBox("zbdh", null);
            RadioGroup rg = (RadioGroup) box.getWidget("chli");
            // The chli group is cleared first so that entries from an earlier opening do not
            // remain.
            rg.removeAllItems();
            LinkedList list = itemEqu.getItemHunsx();
            for (LinkedListItem item = list.getFirst(); item != null; item = item
                    .getNext()) {
                Module mod = (Module) item;
                String tag = mod.getString("tag");
                int value = mod.getInt("value");
                // txt is the attribute's display name followed by its value, so tag name X with
                // value 12 gives X12. cid holds the module id that remov sends back.
                mod.setValue("txt", Config.attName(tag) + value);
                mod.setValue("cid", mod.getId());
                rg.addItem(mod);
            }
            return true;

        } else if (itemLose(identifier, arguments, selectItemz)) {
            return true;
        } else if ("conbuyvip".equals(identifier)) {
            // The tag and title are stored on the player before the request, because the request
            // sends the tag read back from the player.
            Player.player.set("tag", "mvip");
            Player.player.set("title", "Khu VIP");
            logicHandle.createProtocol((byte) 0x0e,
                    (byte) 0x09).writeUTF(Player.player.getString("tag"))
                    .send();
            return true;
        } else if ("pickall".equals(identifier)) {
            //全部捡起
            logicHandle.createProtocol((byte) 0x07, (byte) 0x0B).send();
            return true;
        }
        return false;
    }

    /**
     * Worn equipment is checked before pet equipment. Null means neither holds the id.
     */
    private Item getEqupByid(int id) {
        Item equItem = Player.player.getWearEquById(id);
        if (equItem != null)
            return equItem;
        equItem = Player.player.getPetEquById(id);
        if (equItem != null)
            return equItem;
        return null;
    }

    /**
     * Scans packages 0 to PACKAGE_NUM minus 1 for a pequp entry with this id, skipping index 2,
     * and returns the first match or null.
     */
    private Itemz getEquFromPag(int id) {
        for (int i = 0; i < Player.PACKAGE_NUM; i++) {
            if (i == 2)
                continue;
            Itemz tempItemz = Player.player.getPackage(i).findFormPack(
                    "pequp", id);
            if (tempItemz != null)
                return tempItemz;
        }
        return null;
    }

    /**
     * Sends the use request first: byte tab, short slot index, int item id, byte ropet, int target
     * id. If the item has a non-empty clesp script, the script then runs at once with
     * Player.player as its action handler, without waiting for any reply.
     */
    public void useItem(short pagid, Itemz itemz, byte ropet, int usedid) {
        int index = itemz.getIndex();
        int propid = itemz.getItemId();
        logicHandle
                .createProtocol((byte) 0x05, (byte) 0x01)
                .writeByte(pagid).writeShort(index).writeInt(propid)
                .writeByte(ropet).writeInt(usedid).send();
        String scriptContent = itemz.getItem().getString("clesp");
        if (!"".equals(scriptContent)) {
            Script script = new Script(itemz.getItemName(), scriptContent,
                    itemz.getItem());
            script.setActionHandler(Player.player);
            script.execute(false);
        }
    }

    /**
     * Sends the detail request that matches the category string. The id must be numeric or
     * parseInt throws. An unknown category sends nothing.
     */
    public void seachItemInfo(String id, String cate) {
        if ("prop".equals(cate)) {
            seachItemInfo(Integer.parseInt(id));
        } else if ("fmla".equals(cate)) {
            seachFmlaInfo(Integer.parseInt(id));
        } else if ("pequp".equals(cate) || "equp".equals(cate)) {
            seachEqupInfo(Integer.parseInt(id), cate);
        } else if ("pet".equals(cate) || "bpet".equals(cate)) {
            seachPetInfo(Integer.parseInt(id), cate);
        } else if ("fb".equals(cate)) {
            seachFbInfo(Integer.parseInt(id), cate);
        }
    }

    /**
     * Unlike the string overload, any category that is not prop, fmla or fb, pet included, is sent
     * as an equipment request.
     */
    public void seachItmInfo(Module item) {
        String cate = item.getType();
        if ("prop".equals(cate)) {
            seachItemInfo(item.getId());
        } else if ("fmla".equals(cate)) {
            seachFmlaInfo(item.getId());
        } else if ("fb".equals(cate)) {
            seachFbInfo(item.getId(), cate);
        } else {
            seachEqupInfo(item.getId(), cate);
        }
    }

    /**
     * Each seach method sends one request whose code depends on the category, holding the id and,
     * for all but prop and fmla, the category string.
     */
    public void seachFmlaInfo(int itemid) {
        logicHandle.createProtocol((byte) 0x06,
                (byte) 0x06).writeInt(itemid).send();
    }

    public void seachItemInfo(int itemid) {
        logicHandle.createProtocol((byte) 0x05,
                (byte) 0x02).writeInt(itemid).send();
    }

    public void seachEqupInfo(int equid, String cate) {
        logicHandle
                .createProtocol((byte) 0x04, (byte) 0x03).writeInt(equid)
                .writeUTF(cate).send();
    }

    /**
     * Sends the id and category as a compare request, using the same payload as the equipment
     * detail request but a different code.
     */
    public void sendEqupComper(int equid, String cate) {
        logicHandle
                .createProtocol((byte) 0x04, (byte) 0x04).writeInt(equid)
                .writeUTF(cate).send();
    }

    public void seachPetInfo(int petid, String cate) {
        logicHandle
                .createProtocol((byte) 0x0d, (byte) 0x0a).writeInt(petid)
                .writeUTF(cate).send();
    }

    public void seachFbInfo(int fbid, String cate) {
        logicHandle
                .createProtocol((byte) 0x16, (byte) 0x01).writeInt(fbid)
                .writeUTF(cate).send();
    }

    /**
     * Rebuilds the current screen's pali list from the live package, not a clone, so the list
     * shows the real Itemz objects. The screen must have a List named pali.
     */
    public void chageBagNoClone(int id, int filter) {
        Screen curn = UI.getCurrentScreen();
        com.ea.product.module.Package bag = Player.player.getPackage(id);
        LinkedList list = bag.getItemzs(filter);
        List pali = (List) curn.getWidget("pali");
        pali.removeAllItems();
        for (LinkedListItem item = list.getFirst(); item != null; item = item
                .getNext()) {
            pali.addItem((Itemz) item);
        }
    }

    /**
     * Same as chageBagNoClone, but the list is filled from getPackageClone, so changes made
     * through the list do not reach the live package.
     */
    public void chageBag(int id, int filter) {
        Screen curn = UI.getCurrentScreen();
        com.ea.product.module.Package bag = Player.player.getPackageClone(id);
        LinkedList list = bag.getItemzs(filter);
        List pali = (List) curn.getWidget("pali");
        pali.removeAllItems();
        for (LinkedListItem item = list.getFirst(); item != null; item = item
                .getNext()) {
            pali.addItem((Itemz) item);
        }
    }

    /**
     * Rebuilds the pali list inside the top popup from the package clone. A popup must be open.
     */
    public void chageBagPopup(int id, int filter) {
        PopupBox popbox = UI.getTopPopupBox();
        com.ea.product.module.Package bag = Player.player.getPackageClone(id);
        LinkedList list = bag.getItemzs(filter);
        List pali = (List) popbox.getWidget("pali");
        pali.removeAllItems();
        for (LinkedListItem item = list.getFirst(); item != null; item = item
                .getNext()) {
            pali.addItem((Itemz) item);
        }
    }

    /**
     * For a caller-supplied list, filled from the clone. A null list is a no-op.
     */
    public void chageBagAndroid(int id, int filter, List listWidget) {
        if (listWidget == null)
            return;
        com.ea.product.module.Package bag = Player.player.getPackageClone(id);
        LinkedList list = bag.getItemzs(filter);
        listWidget.removeAllItems();
        for (LinkedListItem item = list.getFirst(); item != null; item = item
                .getNext()) {
            listWidget.addItem((Itemz) item);
        }
    }

    /**
     * Like chageBagAndroid, but filled from the live package.
     */
    public void chageBagAndroidNoClone(int id, int filter, List listWidget) {
        if (listWidget == null)
            return;
        com.ea.product.module.Package bag = Player.player.getPackage(id);
        LinkedList list = bag.getItemzs(filter);
        listWidget.removeAllItems();
        for (LinkedListItem item = list.getFirst(); item != null; item = item
                .getNext()) {
            listWidget.addItem((Itemz) item);
        }
    }

    public boolean itemLose(Object identifier, Object[] arguments,
                            Itemz select) {
        // Virtual-keyboard messages are handled first, so they never reach the drop logic.
        if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
            return true;
        }
        // A stack of one goes straight to the confirm alert. A bigger stack first opens the number
        // input, passing the stack size twice. In both cases the alert's second action encodes the
        // count as loen(n).
        if ("loss".equals(identifier)) {
            int selectDropNum = select.getNumber();
            if (selectDropNum == 1) {
                MainMIDlet
                        .alert(UI.getMessage("item_loss",
                                        new String[]{select.getItemName()}),
                                new String[]{"Quay lại",
                                        "B\u1ecf "},
                                new String[]{"close", "loen("
                                        + selectDropNum + ")"});

            } else {
                MainMIDlet.initInput("", select.getNumber(),
                        select.getNumber(), null, null);
            }
            return true;
        } else if ("onac".equals(identifier)) {
            // onac: while an input widget is still active the message is consumed with nothing
            // else done. A number from 1 up to the stack size leads to the confirm alert. For a
            // stack of 5, input 3 gives loen(3), while 0 or 6 returns false. Popups are closed in
            // every case.
            int inputNum = MainMIDlet.getInputNum();
            ActionWidget inputW = MainMIDlet.getInputWidget();
            MainMIDlet.removeAllPopupBox();
            if (inputW != null) {
                return true;
            } else if (inputNum > 0 && inputNum <= select.getNumber()) {
                MainMIDlet.alert(UI.getMessage("item_loss",
                                new String[]{select.getItemName()}),
                        new String[]{"Quay lại", "B\u1ecf "},
                        new String[]{"close", "loen(" + inputNum + ")"});
                return true;
            }
            return false;

        } else if ("loen".equals(identifier)) {
            // The count comes in as a string in arguments[0]. The drop request carries the tab,
            // slot index, category, item id and that count.
            int inputNum = Integer.parseInt((String) arguments[0]);
            logicHandle.createProtocol((byte) 0x07,
                    (byte) 0x01).writeByte(packageID)
                    .writeShort(select.getIndex()).writeUTF(select.getCate())
                    .writeInt(select.getItemId()).writeShort(inputNum).send();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tab 3 is shown when it holds any non-empty Itemz, or when the player is VIP. A player who is
     * no longer VIP but still has items there keeps the tab.
     */
    public boolean VIPPackageView() {
        boolean vipShow = false;
        for (LinkedListItem item = Player.player.getPackage(3).getItemzs()
                .getFirst(); item != null; item = item.getNext()) {
            if (!((Itemz) item).isNull()) {
                vipShow = true;
                break;
            }
        }
        if (!vipShow) {
            vipShow = Player.player.isVip();
        }
        return vipShow;
    }

    /**
     * Opens the qpif popup with a fixed title and desc as its box text. It is static, so it can be
     * called without the instance.
     */
    public static void showFullInfo(String desc) {
        DataProvider data = new DataProvider();
        data.setValue("title", "Chi ti\u1ebft");
        data.setValue("box", desc);
        MainMIDlet.showPopupBox("qpif", data);
    }
}
