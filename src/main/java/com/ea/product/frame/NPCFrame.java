/*
 * Handles player actions and server replies for NPC service screens: depot storage, NPC buying and
 * selling, equipment and fabao refining, pet fusion and bone refining, item and pet locking, task
 * hand-in, NPC quizzes, battle teams and mall trading. onMessage passes each UI action down a
 * chain of per-screen handlers. Each handler declines unless its own screen is showing, so shared
 * action names such as chag, menu, gdes and onac reach the right screen. Most actions stage items
 * in package or pet clones and then send a request. procSucc reads the replies by combined command
 * number and refills the widgets. Shared fields such as packageID, selectItemz, sendItemz and
 * selectCommodity carry the selection from a click to the later reply, and the Worker callbacks in
 * run drive the countdowns.
 */
package com.ea.product.frame;
import com.ea.engine.script.Script;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Button;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.Worker;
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
import com.ea.product.module.Task;
import com.ea.product.world.Entity;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.BooleanUtil;
import com.ea.util.Log;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes screen commands for NPC services and answers server replies. Most branches send a request
 * whose reply fills the screen later, so the state set here must stay until that reply arrives.
 *
 * NPC frame handlers for the equipment fusion and repair screens: they react
 * to button identifiers, move items between the player's packages and the
 * fusion slots, and update the matching screen widgets.
 *
 * Handles the NPC equipment digest ("zbxh") and alchemy ("zblj") screens. Items are staged in
 * sendItemz slots and removed from the package clone until sent or cancelled.
 *
 * NPC相关业务
 *
 * Handles server replies for NPC-driven screens. Each case must read fields in exactly the order
 * the server writes them, because every value comes from one sequential stream.
 *
 * 功能：NPC对话处理上下文
 * 包括：仓库存取，
 * 购买，出售。
 */
public class NPCFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants, ProtocolConstants,
        WorkerTask {

    /**
     * The single shared handler. getInstance fills it on first use, and code in this class reaches
     * it again through setListener(instance) and NPCFrame.instance in procSucc.
     */
    public static NPCFrame instance;


    /**
     * Creates the handler on the first call and returns that same object on every later call.
     */
    public static NPCFrame getInstance() {
        if (instance == null) {
            instance = new NPCFrame();
        }
        return instance;
    }

    /**
     * Read once from MainMIDlet.logicHandle when this class is initialised, because a static field
     * initialiser runs only once. A later reassignment of MainMIDlet.logicHandle is not seen here.
     * Every request in this class is built from this handle with createProtocol.
     */
    public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;


    /**
     * The bag the player is currently browsing. It is sent as the source bag of the selected item.
     * The stepping branch of most chag handlers goes 0, 1, then 3 for VIP players or back to 0, so
     * it skips 2. The psmc menu sets it to 2 directly, and a chag argument can set any value.
     */
    protected int packageID;
    //选择的装备或道具
    protected Itemz selectItemz;
    /**
     * selectItem is the worn item picked on the repair screen. The field above it, selectItemz, is
     * the last package item clicked: refining screens keep a clone there, while the depot, sale
     * and repair screens keep the list's own object. The repair handlers clear one of the two
     * whenever they set the other, so orep sends the id of whichever is set.
     */
    public Item selectItem;// 道具
    //显示行囊时显示的内容：鉴定魔石，修理，打造等
    protected int filter_equ_op;
    //放入装备的类型
    protected int putEquTag;
    /**
     * Items staged in the slots of the current refining screen, indexed by putEquTag.
     * goScreenMessage allocates it with one entry per slot: 1 for zblj, fbtl and fblh, 2 for zbxh,
     * 3 for zbql and 4 for zbfh. An entry is null, or set to null, while its slot is empty, and it
     * is replaced by a fresh array after a send.
     */
    protected Itemz[] sendItemz;
    /**
     * The source bag of each staged slot, with the same length as sendItemz. When a slot is
     * cancelled or replaced, its item goes back into this bag's clone rather than into whichever
     * bag is open now.
     */
    protected int[] sendItemPackid;
    /**
     * On refining screens, this holds the data key of the slot whose info popup was opened, such
     * as zb10; cal derives the slot digit and the label key from it. The business screens reuse it
     * to hold psgm or psmc, so reply 3597 knows which screen to show.
     */
    protected String putBackItem;
    /**
     * The goods or list row last chosen on the NPC shop, mall, business and task-reward screens.
     * The onac handlers and replies 3591 and 3596 read it after the player confirms a count.
     */
    public Module selectCommodity;  //物品 商品
    /**
     * The id of the NPC menu entry that opened the current shop or business list. It is sent with
     * the buy, sale and list requests and set back to 0 when those screens close.
     */
    protected int menuID;
    /**
     * Set from System.currentTimeMillis when the first quiz question appears. The answer packet
     * sends the number of milliseconds elapsed since then.
     */
    long startTime = 0;
    /**
     * The item or pet staged on the lock or unlock screen. For a pet, sendsdPackageid below is -2
     * and the pet is removed from the pet clone instead of from a bag clone.
     */
    protected Itemz sendsdItemz;
    protected int sendsdPackageid;
    /**
     * The team member row chosen on marit. The member actions return early while it is null.
     * Opening marit clears it, and menu sets it only for rows other than the player's own.
     */
    protected DataProvider playerData;
    /**
     * The pet chosen for the upgrade flow on sjbb and sjbb1. paybb sends its id, and reply 3346
     * removes it from the pet clone.
     */
    protected Ghost selectPet;// 宠物

    /**
     * Stops at the first handler that returns true. Most handlers first look for their own screen
     * on the desktop or as the current screen, so identical identifiers are routed by which screen
     * is open. When two such screens are open together, the handler earlier in this chain takes
     * the action. Returns false when no handler takes it.
     */
    public boolean onMessage(Object identifier, Object[] arguments) {
        // goScreenMessage takes only the go identifier, so placing it first hides no screen
        // action.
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
        // Fabao screen fblh, with one slot: sendItemz[0], shown through zb00 and zb01 on the
        // player data. pute stages a fabao and shows its level and the getFabaoNhV value. nhfb
        // sends request (22,5) with its bag, cell and id. The slot stays filled after sending, and
        // reply 5631 refreshes the level, value and description from the updated item.
        Widget currentScr = MainMIDlet.getDesktopWidget("fblh");
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        // Releases the package clones built while staging, then goes back to the previous screen.
        if ("lhback".equals(identifier)) {
            Player.player.freePackageClone();
            UI.callActionMethod(new Method("!back"));
            return true;
        }
        // With an argument, jumps to that bag and redraws the popup with the current
        // filter_equ_op. Without one, steps to the next bag and clicks its pagN tab, whose action
        // redraws the list. From 1 the step goes to 3 for VIP players or 0 for others, and
        // anything past 3 wraps to 0.
        if ("chag".equals(identifier)) {
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                packageID = (short) id;
                ItemFrame.instance.chageBag(id, filter_equ_op);
            } else {
                packageID++;
                // Bag 2 is skipped here, and bag 3 is offered only to VIP players.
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
        // Opens the package popup on bag 0 with filter 19. filter_equ_op keeps that value, so
        // later chag calls in the popup list the same kind of item.
        if ("fbnh".equals(identifier)) {
            packageID = 0;
            filter_equ_op = 19;
            CreatureFrame.instance.showPopupPackage(filter_equ_op);
            return true;
        }

        // Shows the focused cell as name x count, for example a stack of 3 as the name followed by
        // x3, in the top popup's gname label. An empty or null cell clears the label.
        if ("gdes".equals(identifier)) {
            Itemz data = (Itemz) arguments[0];
            String nameTemp = "";
            if (data != null && !data.isNull()) {
                nameTemp = data.getItemName() + "x" + data.getNumber();
            }
            ((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
            return true;
        }

        // Info on an item: clones it into selectItemz and opens puit with cal (take out) shown and
        // put hidden. On isNokiaN97 or isAndroid480 builds the full description goes into both the
        // screen's desc and the popup's text area, in place of the mes button.
        if ("mess".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            if (itemz.isNull()) {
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
        // A click on a bag item. Cloning it means later edits to selectItemz, such as the count of
        // 1 set in pute, never touch the bag entry itself. puit then opens with put shown and cal
        // hidden.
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
        // Stages selectItemz in slot 0. It is copied into the zb00 object that the screen shows,
        // any item already staged returns to its source bag clone, and one unit is taken from the
        // current bag clone. A stack of 5 therefore shows 4 in the bag and 1 in the slot.
        if ("pute".equals(identifier)) {
            Itemz itemz = (Itemz) Player.player.getValue("zb00");
            if (itemz != null) {
                selectItemz.clone(itemz);
                itemz.update();
                if (sendItemz[0] != null && !sendItemz[0].isNull()) {
                    Player.player.getPackageClone(sendItemPackid[0]).addItemz(sendItemz[0]);
                }
                // The count is set to 1 before storing, matching the single unit that subItemz
                // removes below.
                selectItemz.set("num", 1);
                sendItemz[0] = selectItemz;
                sendItemPackid[0] = packageID;
                Player.player.getPackageClone(packageID).subItemz(selectItemz.getIndex(), selectItemz.getCate(), selectItemz.getItemId(), 1, "Ngưng hóa pháp bảo ");
                currentDa.setValue("zb01", selectItemz.getItemName());
                // Example: a level 3 fabao shows fblel 3 and fbxwz 1403, from getFabaoNhV(3).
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
        // Returns the slot 0 item to the bag it came from, then empties the slot, its name, level,
        // value and description, and the selection.
        if ("cal".equals(identifier)) {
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
        // Sends the staged fabao's bag, cell index and item id. Nothing is cleared here, so the
        // slot still shows the fabao while the reply is awaited.
        if ("nhfb".equals(identifier)) {
            if (sendItemz[0] != null && !sendItemz[0].isNull()) {
                Protocol pt = logicHandle.createProtocol((byte) 22, (byte) 5);
                pt.writeByte(sendItemPackid[0]);
                pt.writeShort(sendItemz[0].getIndex());
                pt.writeInt(sendItemz[0].getItemId());
                pt.send();
                return true;
            } else {
                MainMIDlet.info(UI.getMessage("Hãy cho vào pháp bảo"));
            }
            return true;
        }
        return false;
    }

    /**
     * The value shown for a fabao of a given level: 50 + 450*level + (level*level - level)/2, or 0
     * from level 15 upward. Level 0 gives 50, level 3 gives 50 + 1350 + 3 = 1403, and level 14
     * gives 50 + 6300 + 91 = 6441.
     */
    protected int getFabaoNhV(int level) {
        if (level >= 15) {
            return 0;
        }
        return 50 + level * 450 + (level * level - level) / 2;
    }

    /**
     * Fabao screen fbtl, with the same one-slot staging as fblh. Here the value shown is
     * getFbLjValue of the fabao level, and tlfb sends request (22,4). After sending it empties the
     * slot, allocates a fresh sendItemz and releases the package clones without waiting for a
     * reply.
     */
    protected boolean onFbTl(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("fbtl");
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        // Discards the package clones so bag views drop the staged changes, then goes back.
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
        // Opens the package popup on bag 0 with filter 19, the same filter fblh uses.
        if ("fbtl".equals(identifier)) {
            packageID = 0;
            filter_equ_op = 19;
            CreatureFrame.instance.showPopupPackage(filter_equ_op);
            return true;
        }

        if ("mess".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            if (itemz.isNull()) {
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
        // Stages slot 0 exactly as fblh does. Only the tlz value differs: 80 for a fabao at level
        // 9 or below, and 160 above that.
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
            Player.player.getPackageClone(sendItemPackid[0]).addItemz(sendItemz[0]);
            sendItemz[0] = null;
            currentDa.setValue("zb01", "");
            currentDa.setValue("tlz", "");
            currentDa.setValue("desc", "");
            ((Itemz) Player.player.getValue("zb00")).setNull();
            selectItemz.setNull();
            return true;
        }
        // On success the screen, zb00, the staging array and the clones are all reset right after
        // the send. A second press therefore finds an empty slot and shows the message instead.
        if ("tlfb".equals(identifier)) {
            if (sendItemz[0] != null && !sendItemz[0].isNull()) {
                Protocol pt = logicHandle.createProtocol((byte) 22, (byte) 4);
                pt.writeByte(sendItemPackid[0]);
                pt.writeShort(sendItemz[0].getIndex());
                pt.writeInt(sendItemz[0].getItemId());
                pt.send();
                currentDa.setValue("zb01", "");
                currentDa.setValue("tlz", "");
                currentDa.setValue("desc", "");
                ((Itemz) Player.player.getValue("zb00")).setNull();
                // A fresh one-slot array, so the next pute starts from an empty slot 0 with no
                // item left to return.
                sendItemz = new Itemz[1];
                Player.player.freePackageClone();
            } else {
                MainMIDlet.info(UI.getMessage("Hãy cho vào pháp bảo"));
            }
            return true;
        }
        return false;
    }

    /**
     * 80 for items at level 9 or below, and 160 from level 10 upward.
     */
    protected int getFbLjValue(int itemlevel) {
        return itemlevel <= 9 ? 80 : 160;

    }


//宠物合成
protected boolean onPetYaoh(Object action, Object[] objects) {
        // Pet fusion screen yshc. The main pet (zc00), the secondary pet (fc00) and a material
        // item (wp00) are each held as an Itemz in the screen data. Staged pets leave the pet
        // clone and the staged material leaves a bag clone until hcyao sends request (13,19) with
        // all three. Reply 3347, which is 13*256+19, then empties the screen and releases both
        // clones.
        Widget desktop = MainMIDlet.getDesktopWidget("yshc");
        if(desktop ==null){
            return false;
        }
        DataProvider curDataProvider = desktop.getDataProvider();
    
        // Releases the pet and package clones, then closes. On Android the screen is a popup and
        // is removed; on other builds the previous screen is restored.
        if("nback".equals(action)){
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
            // optype is zc or fc. It is stored in the new popup's own data rather than in this
            // screen's data, and stobj reads it back from the ptst popup to decide which slot the
            // chosen pet fills.
            String optype = (String)objects[0];
            final DataProvider data = new DataProvider();
            showPopupPetAttListScreen("Chọn thú nuôi ","Tên thú nuôi ","Cấp độ ",data);
            data.setValue("optype",optype);
            return true;
        }

        //添加物件
        if("stobj".equals(action)){
            // Places the chosen pet. A pet already in the slot goes back into the pet clone, the
            // new pet is wrapped in an Itemz and copied into the slot, and its skills are listed.
            // It is then removed from the pet clone, which the chooser is built from, so it cannot
            // also be picked for the other slot.
            Widget popuplist 		= MainMIDlet.getDesktopWidget("ptst");
            if(popuplist!=null){
                String optype			= popuplist.getDataProvider().getStringValue("optype");
            	Itemz ghostItemz	= (Itemz)curDataProvider.getValue(optype.equals("zc")? "zc00" : "fc00");
                Ghost selectPet  	= (Ghost)objects[0];	
                if(!ghostItemz.isNull()){
                    Ghost temp = (Ghost)ghostItemz.getItem();
                    Player.player.getPetClone().put(new Integer(temp.getId()), temp);
                }
                // The pet is wrapped as cate pet with a count of 1, so it fits the same Itemz slot
                // type as the material.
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
            // Shows only the hovered item's name, and only when the layout has a desc label.
            Item item = (Item)objects[0];
            if(!item.isNull()){
                if(desktop.getWidget("desc")!=null)
                	((Label)desktop.getWidget("desc")).setText(item.getName());
            }
            return true;
        }

        //描述(物件名称和数量)
        if("gdes".equals(action)){
            // The focused cell as name x count, written into the top popup's gname label. A null
            // or empty cell clears it.
            String  gname = "";
            Itemz data 			= (Itemz)objects[0];
            if(data!=null && !data.isNull())
            	gname 				= new StringBuffer().append(data.getItemName()).append("x").append(data.getNumber()).toString();
            ((Label)UI.getTopPopupBox().getWidget("gname")).setText(gname);
            return true;
        }

        //添加包裹物件
        if("addp".equals(action)){
            // Opens the package popup for the material slot with filter 18. The chag branch below
            // uses the same fixed filter.
            CreatureFrame.instance.showPopupPackage(18);
            return true;
        }

        //切换包裹
        if("chag".equals(action)){
            // Switches bags for the material popup. The filter is always 18 here, so it does not
            // depend on filter_equ_op.
            if(objects.length>0 ){
                int pag = Integer.parseInt((String)objects[0]);
                packageID = (short)pag;
                ItemFrame.instance.chageBag(pag,18);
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

            
            // Stages one unit of the clicked item as the material. pgidx records its bag, so that
            // a replacement can return it and hcyao can send that bag index.
            Itemz itemz = (Itemz)objects[0];
            if(itemz.isNull()){
                return true;
            }
            Itemz itemzClone = (Itemz)itemz.clone(null);
            itemzClone.set("num",1);
            itemzClone.set("pgidx", packageID);
            Itemz itemztemp = (Itemz)curDataProvider.getValue("wp00");
            // Whatever already sits in the material slot goes back to the bag copy it came from
            // before the new item overwrites it.
            if(!itemztemp.isNull()){
                Itemz item = (Itemz)itemztemp.clone(null);
                Player.player.getPackageClone(itemztemp.getInt("pgidx")).addItemz(item);
            }
            // Copying into the existing wp00 object, rather than storing a new one, keeps the
            // screen data's reference the same. update then refreshes it.
            itemzClone.clone(itemztemp);
            itemztemp.update();

            //删除
            Player.player.getPackageClone(packageID).subItemz(itemzClone.getIndex(), itemzClone.getCate(), itemzClone.getItemId(),1, "Yêu thú hợp thành ");

             // Only the name is shown. The item was already removed from the bag clone above.
             curDataProvider.setValue("wp01", itemzClone.getItemName());
            MainMIDlet.removePopupBox();
            return true;
        }

        //合成
        if("hcyao".equals(action)){
        	// Checks the main pet, the secondary pet and the material in that order, and reports
        	// the first one missing. The request carries both pet ids, then the material's bag,
        	// cell and id.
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
            logicHandle.createProtocol((byte)13, (byte)19).
            							writeInt(zcItemz.getItemId()).writeInt(fcItemz.getItemId()).
            							writeShort((short)wpItemz.getInt("pgidx")).writeShort((short)wpItemz.getIndex()).
            							writeInt((short)wpItemz.getItemId()).send();
            return true;
        }

        // Focusing a skill row puts its description in desc1. skitf below shows the same text in
        // an info box instead.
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
        // Unlock screen jszb. The tag data is pequp for equipment; any other tag goes the pet way
        // in frzb. putsd or putpet stages one item or pet into zb00 and sends request (21,2)
        // straight away; 5378 in procSucc, which is 21*256+2, fills the hours text on this screen.
        // sdac1 sends (21,3) to unlock and then resets the staging fields.
        Widget desktop = MainMIDlet.getDesktopWidget("jszb");

        if(desktop==null){
            return false;
        }

        String optype = desktop.getDataProvider().getStringValue("tag");


        // Releases both clones. Only non-Android builds issue a back action from here.
        if("jszbb".equals(action)){
            Player.player.freePackageClone();
            Player.player.freePetClone();

            if(!MainMIDlet.isAndroid()){
            	UI.callActionMethod(new Method("!back"));
            }
            return true;
        }

        // Shows the staged item's full text in a separate info view on Android and on builds
        // without text areas. On isAndroid480 or isNokiaN97 it goes into the screen's desc text
        // area instead.
        if("mess".equals(action)){
            Itemz itemz = (Itemz)desktop.getDataProvider().getValue("zb00");
            if(itemz.isNull()){
                return true;
            }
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
            // pequp opens the package popup with filter 17. Any other tag opens the pet list
            // through ChatFrame, and the chosen pet comes back as stobj.
            if("pequp".equals(optype)){
                CreatureFrame.instance.showPopupPackage(17);
            }else {
                ChatFrame.instance.openPetList();
            }
            return true;
        }

        //切换包裹
        if( "chag".equals(action)){
            // The jump branch always redraws with filter 17. The stepping branch uses the same 0,
            // 1, 3-or-0 cycle as the other screens.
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

            // A clicked bag item is kept as a clone in selectItemz, and the player is asked to
            // confirm. The buffered jszbm popup is shared with the pet path, so its bus button is
            // rewired to putsd each time before showing.
            Itemz itemz = (Itemz)params[0];
            if(itemz.isNull()){
                return true;
            }
            selectItemz = (Itemz)itemz.clone(null);
            if(selectItemz.isNull()){
                return true;

            }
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
            // Shows selectItemz's text with a single button wired to close.
            MainMIDlet.alert(selectItemz.getItemFullDesc(), new String[]{"Quay lại"}, new String[]{"close"});
            return true;
        }

        //描述(物件名称)
        if("gdes".equals(action)){
            // Shows only the name, without the count that the refining screens add.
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
            // Confirms equipment. A previously staged item returns to its bag clone, one unit
            // leaves the current bag clone, and sendsdItemz with sendsdPackageid record the new
            // one. The zb01 text shows its name, the ppbp package popup is closed, and the (21,2)
            // request carries the tag, bag, cell and id.
            if(itemz!=null ){
                selectItemz.clone(itemz);
                itemz.update();
                
                if(sendsdItemz !=null && !sendsdItemz.isNull()){
                    Player.player.getPackageClone(sendsdPackageid).addItemz(sendsdItemz);

                }
     
                selectItemz.set("num",1);
                sendsdItemz =  selectItemz;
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

        // A pet chosen from the list is cloned out of the pet clone, marked non-null and wrapped
        // in a new Itemz with cate pet and a count of 1. The same confirmation popup and the same
        // zb00 slot therefore serve both pets and items. The confirm button is rewired to putpet.
        if("stobj".equals(action)){
            DataProvider dp 	= (DataProvider)params[0];
            int selectPetid		= dp.getIntValue("cid");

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
            // Stages a pet. A previously staged pet goes back into the pet clone, the new one is
            // removed from it, and sendsdPackageid becomes -2 so later requests know the source is
            // the pet list, not a bag.
            if(itemz!=null){
                selectItemz.clone(itemz);
                itemz.update();
                
                if(sendsdItemz!=null && !sendsdItemz.isNull()){
                    Player.player.addPetClone((Ghost)sendsdItemz.getItem());
                }
                
                selectItemz.set("num",1);
                sendsdItemz = selectItemz;
                sendsdPackageid = -2;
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

            logicHandle.createProtocol((byte)21, (byte)2).writeUTF(optype).writeShort(-2).
            		writeShort(sendsdPackageid).writeInt(sendsdItemz.getItemId()).send();
            return true;
        }
        

        //确认解锁
        if("sdac1".equals(action)){
        	// Unlocking needs something in zb00. The cell field is the item's index for the pequp
        	// and fb tags and -2 for pets. After sending, zb00, its label, the staging fields and
        	// both clones are reset at once, without waiting for the reply.
        	Itemz itemz = (Itemz)desktop.getDataProvider().getValue("zb00");
            if(itemz.isNull()){
            	MainMIDlet.info("pequp".equals(optype) ? "Hãy cho trang bị vào." : "Hãy cho vào thú nuôi");
                return true;
            }

            logicHandle.createProtocol((byte)21, (byte)3).
            writeUTF(optype).writeShort(sendsdPackageid).
				writeShort("pequp".equals(optype)|| "fb".equals(optype)? sendsdItemz.getIndex() : -2).writeInt(sendsdItemz.getItemId()).send();
            ((Itemz)desktop.getDataProvider().getValue("zb00")).setNull();

            Text text01 = (Text)desktop.getWidget("zb01");
            if(text01!=null){
                text01.setText("");
            }
            initSafeZbsd();
            
            Player.player.freePackageClone();
            Player.player.freePetClone();
            return true;
        }

               

        return false;
    }

    /**
     * Clears the lock and unlock staging, so a newly opened sdzb or jszb starts on bag 0 with
     * nothing selected. It is called when either screen opens and after each lock or unlock
     * request.
     */
    protected void initSafeZbsd(){
        packageID				= 0;
        selectItemz 		= null;
        sendsdItemz 		= null;
        sendsdPackageid = 0;
    }


    /**
     * Lock screen sdzb. It stages items and pets the same way jszb does, but putsd and putpet only
     * stage and send nothing. sdac1 needs a staged item and at least 50000 slver, then opens the
     * sdsj duration popup. sdac2 sends (21,1) with the chosen duration and resets everything.
     */
    protected boolean onSafeZbLock(Object identifier,Object[] arguments){
        Widget topsdzb = MainMIDlet.getDesktopWidget("sdzb");
        if(topsdzb == null)
            return false;
        // tag is pequp for equipment; any other value selects the pet path, and it goes first in
        // the lock request.
        String tag = topsdzb.getDataProvider().getStringValue(
                "tag");
        if ("sdzbb".equals(identifier)) {
            Player.player.freePackageClone();
            Player.player.freePetClone();
            if(!MainMIDlet.isAndroid())
                UI.callActionMethod(new Method("!back"));
            return true;
        }
        // pequp opens the package popup with filter 16, and other tags open the pet list.
        if ("frzb".equals(identifier)) {
            if ("pequp".equals(tag))
                CreatureFrame.instance.showPopupPackage(16);
            else
                ChatFrame.instance.openPetList();
            return true;
        }
        if ("chag".equals(identifier)) {
            if(arguments.length > 0){
                int id = Integer.parseInt((String)arguments[0]);
                packageID = (short)id;
                ItemFrame.instance.chageBag(id,16);
            }else{
                packageID++;
                if(packageID == 2)
                    packageID = Player.player.isVip() ? 3 : 0;

                if (packageID > 3)
                    packageID = 0;
                ListItem pag0 = (ListItem) topsdzb.getWidget("pag" + packageID);
                pag0.processActionEvent();
            }

            return true;
        }
        // On Android, isAndroid480 and isNokiaN97 builds the description goes into an alert whose
        // single button sends putsd. Other builds rewire the buffered sdzbm popup's bus button to
        // putsd.
        if ("menu".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            if(itemz.isNull())
                return true;
            selectItemz = (Itemz)itemz.clone(null);
            if(selectItemz.isNull())
                return true;
            if(MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                MainMIDlet.alert(selectItemz.getItemFullDesc(), new String[]{"Cho vào"},  new String[] { "putsd" });
            }else{

                PopupBox box = ((Screen) topsdzb).getBufferPopupBox("sdzbm");
                ActionWidget acwidget = (ActionWidget)box.getWidget("bus");
                acwidget.setOnAction("putsd");
                MainMIDlet.showPopupBox(box);
            }
            return true;
        }
        if ("infos".equals(identifier)) {
            MainMIDlet.alert(selectItemz.getItemFullDesc(), new String[]{"Quay lại"},  new String[] { "close" });
            return true;
        }
        if ("gdes".equals(identifier)) {
            Itemz itemz = (Itemz)arguments[0];
            String name = "";
			if (itemz==null) {
				name = "";
			}else if(!itemz.isNull())
                name = itemz.getItemName();
            ((Label) UI.getTopPopupBox().getWidget("gname")).setText(
                    name);
            return true;
        }
        // Stages without sending anything. The request waits until sdac2 is pressed with a
        // duration chosen.
        if ("putsd".equals(identifier)) {
            Itemz itemz = (Itemz) topsdzb.getDataProvider().getValue(
                    "zb00");
            if (itemz != null) {
                selectItemz.clone(itemz);
                itemz.update();
                if(sendsdItemz != null && !sendsdItemz.isNull())
                    Player.player.getPackageClone(sendsdPackageid).addItemz(sendsdItemz);
                selectItemz.set("num",1);
                sendsdItemz = selectItemz;
                sendsdPackageid = packageID;
                Player.player.getPackageClone(packageID).subItemz(selectItemz.getIndex(),
                        selectItemz.getCate(),selectItemz.getItemId(),1,"Khóa trang bị Pet ");
                String name = "";
                if(!itemz.isNull())
                    name = itemz.getItemName();
                Text text = (Text) topsdzb.getWidget("zb01");
                if(text != null)
                    text.setText(name);
            }
            Widget popbox = MainMIDlet.getDesktopWidget("ppbp");
            if(popbox != null){
                popbox.remove();
            }
            return true;
        }
        // The chosen pet is cloned from the pet clone and wrapped as a cate pet Itemz with a count
        // of 1, then confirmed through putpet.
        if ("stobj".equals(identifier)) {
            int selectPetid = ((DataProvider)arguments[0]).getIntValue("cid");
            Ghost petItem = (Ghost) Player.player.getPetClone().get(new Integer(selectPetid));
            petItem = (Ghost)petItem.clone(null);
            petItem.setNull(false);
            selectItemz = new Itemz();
            selectItemz.set("cate", "pet");
            selectItemz.set("item", petItem);
            selectItemz.set("num",1);
            selectItemz.setNull(false);
            if(MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                MainMIDlet.alert(selectItemz.getItemFullDesc(), new String[]{"Cho vào"},  new String[] { "putpet" });
            }else{
                PopupBox box = ((Screen) topsdzb).getBufferPopupBox("sdzbm");
                ActionWidget acwidget = (ActionWidget)box.getWidget("bus");
                acwidget.setOnAction("putpet");
                MainMIDlet.showPopupBox(box);
            }
            return true;
        }
        // A previously staged pet returns to the pet clone before the new one is removed from it,
        // so at most one pet is away from the list at a time.
        if ("putpet".equals(identifier)) {
            Itemz itemz = (Itemz) topsdzb.getDataProvider().getValue(
                    "zb00");
            if (itemz != null) {
                selectItemz.clone(itemz);
                itemz.update();
                if(sendsdItemz != null && !sendsdItemz.isNull())
                    Player.player.addPetClone((Ghost)sendsdItemz.getItem());
                selectItemz.set("num",1);
                sendsdItemz = selectItemz;
                // -2 marks the pet list as the source instead of a package
                sendsdPackageid = -2;
                Player.player.removePetClone((Ghost)((Ghost)selectItemz.getItem()).clone(null));
                String name = "";
                if(!itemz.isNull())
                    name = itemz.getItemName();
                Text text = (Text) topsdzb.getWidget("zb01");
                if(text != null)
                    text.setText(name);
            }
            Widget popbox = MainMIDlet.getDesktopWidget("ptst");
            if(popbox != null){
                popbox.remove();
            }
            return true;
        }


        // Shows the staged item's text in an info view, or in the desc text area on isAndroid480
        // and isNokiaN97.
        if ("mess".equals(identifier)) {
            Itemz itemz = (Itemz) topsdzb.getDataProvider().getValue(
                    "zb00");
            if(itemz.isNull())
                return true;
            if(MainMIDlet.isAndroid()){
                ItemFrame.showFullInfo(itemz.getItemFullDesc());
            }else{
                if(MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                    ((TextArea) topsdzb.getWidget("desc")).setText(itemz.getItemFullDesc());
                }else{
                    ItemFrame.showFullInfo(itemz.getItemFullDesc());
                }
            }
            return true;
        }
        // Validation happens before the duration popup, so the popup only opens with something
        // staged and enough silver.
        if ("sdac1".equals(identifier)) {
            Itemz itemz = (Itemz) topsdzb.getDataProvider().getValue(
                    "zb00");
            if (itemz.isNull()) {
                MainMIDlet.info("pequp".equals(tag) ? "Hãy cho trang bị vào."
                        : "Hãy cho vào thú nuôi");
                return true;
            }
            // Exactly 50000 passes; 49999 shows the message and stops.
            if(Player.player.getInt("slver") < 50000){
                MainMIDlet.info("Ng\u00e2n l\u01b0\u1ee3ng nh\u1ecf h\u01a1n 50000, kh\u00f4ng th\u1ec3 kho\u00e1");
                return true;
            }
            // On Android the lock screen itself was opened as a popup box, so sdsj is fetched
            // through the PopupBox type; on other builds it comes from the Screen.
            PopupBox menuBox = null;
            if(MainMIDlet.isAndroid())
                menuBox = ((PopupBox) topsdzb).getBufferPopupBox("sdsj");
            else
                menuBox = ((Screen) topsdzb).getBufferPopupBox("sdsj");
            // Radio layouts reset the choice to the button named 3 each time the popup opens, so
            // the default duration is 3.
            if(MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                RadioButton rb = (RadioButton)((RadioGroup)menuBox.getWidget("dxlb")).getWidget("7");
                rb.setSelected(false);
                rb = (RadioButton)((RadioGroup)menuBox.getWidget("dxlb")).getWidget("15");
                rb.setSelected(false);
                rb = (RadioButton)((RadioGroup)menuBox.getWidget("dxlb")).getWidget("30");
                rb.setSelected(false);
                rb = (RadioButton)((RadioGroup)menuBox.getWidget("dxlb")).getWidget("3");
                rb.setSelected(true);
            }
            MainMIDlet.showPopupBox(menuBox);
            return true;
        }
        // Uses sendsdItemz directly rather than zb00, so it needs a putsd or putpet since the
        // screen opened.
        if ("sdac2".equals(identifier)) {
            if(sendsdItemz == null || sendsdItemz.isNull()){
                MainMIDlet.info("pequp".equals(tag) ? "Hãy cho trang bị vào."
                        : "Hãy cho vào thú nuôi");
                return true;
            }

            // The duration starts at 3. On radio layouts it is the selected button's name (one of
            // 3, 7, 15 or 30), elsewhere the first argument; Byte.parseByte turns the text 15 into
            // 15.
            PopupBox menuBox = (PopupBox)MainMIDlet.getDesktopWidget("sdsj");
            byte name = 3;
            if(MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                RadioButton rb = ((RadioGroup)menuBox.getWidget("dxlb")).getSelectedRadioButton();
                name = Byte.parseByte(rb.name);
            }else{
                name = Byte.parseByte((String)arguments[0]);
            }

            // Request (21,1) carries the tag, the source bag (-2 for a pet), the cell index for
            // pequp and fb or -2 otherwise, the item or pet id, and the duration byte.
            logicHandle.createProtocol((byte) 21,
                    (byte) 1).writeUTF(tag).writeShort(sendsdPackageid).writeShort("pequp".equals(tag) || "fb".equals(tag) ? sendsdItemz
                            .getIndex() : -2).writeInt(sendsdItemz.getItemId()).writeByte(name).send();
            ((Itemz) topsdzb.getDataProvider().getValue(
                    "zb00")).setNull();
            Text text01 = (Text) topsdzb.getWidget("zb01");
            if(text01 != null)
                text01.setText("");
            initSafeZbsd();
            Player.player.freePackageClone();
            Player.player.freePetClone();
            return true;
        }


		return false;
    }

	/**
	 * Battle team screen marit. leave and disso send (17,4) and (17,5); replies 4356 and 4357,
	 * which are 17*256+4 and 17*256+5, go back from marit. Member actions need playerData, which
	 * menu sets when another member's row is chosen. ulead and eteam send (17,6) and (17,10) with
	 * that member's id, and replies 4358 and 4362 ask for the team list again.
	 */
	protected boolean onBattleTeamMessage(Object identifier,Object[] arguments){
        Widget marit = MainMIDlet.getDesktopWidget("marit");
        if(marit == null)
            return false;

		if ("leave".equals(identifier)) {
            logicHandle.createProtocol((byte) 17, (byte) 4)
                    .send();
            return true;
        }
        if ("disso".equals(identifier)) {
            logicHandle.createProtocol((byte) 17, (byte) 5)
                    .send();
            return true;
        }
        DataProvider data = null;
        // The member actions return quietly when no other member has been chosen.
        if ("info".equals(identifier)) {
            if (playerData == null)
                return true;
            RoleFrame.instance.showCheckMenu();
            return true;
        }
        if ("igameinfo".equals(identifier)) {
            if (playerData != null)
                RiskFrame.getInstance().seachORole(
                        playerData.getIntValue("playerid"));
            return true;
        }
        if ("iroleinfo".equals(identifier)) {
            if (playerData != null)
                RoleFrame.instance.getShejiaoOther(playerData
                        .getIntValue("playerid"));
            return true;
        }

        if ("prvtm".equals(identifier)) {
            if (playerData == null)
                return true;
            ChatFrame.instance.goTalkPriv(playerData.getStringValue("playername"));
            return true;
        }
        if ("ulead".equals(identifier)) {
            if (playerData == null)
                return true;
            logicHandle.createProtocol((byte) 17, (byte) 6)
                    .writeInt(playerData.getIntValue("playerid")).send();
            return true;
        }
        if ("eteam".equals(identifier)) {
            if (playerData == null)
                return true;
            logicHandle.createProtocol((byte) 17, (byte) 10)
                    .writeInt(playerData.getIntValue("playerid")).send();
            return true;
        }
        TextField tf;
        // Invites the name typed in yqmz. Null or empty text sends nothing.
        if ("inv".equals(identifier)) {
            tf = (TextField)marit.getWidget("yqmz");
            if(tf != null && tf.getText() != null && !"".equals(tf.getText()))
                joinBattleTeam(tf.getText(), -1);
            return true;
        }
        // Builds a detached TextField limited to 6 characters and fires its action. The entered
        // text comes back through onChange as invadds, with the field as the argument.
        if("invadd".equals(identifier)){
            TextField textField = new TextField();
            textField.setMaxSize(6);
            textField.setOnChange("invadds(this)");
            textField.processActionEvent();
            return true;
        }
        if ("invadds".equals(identifier)) {
            tf = (TextField)arguments[0];
            if(tf != null && tf.getText() != null && !"".equals(tf.getText()))
                joinBattleTeam(tf.getText(), -1);
            return true;
        }
        // Focusing a row only shows that member's score in prscr.
        if ("smenu".equals(identifier)) {
            data = (DataProvider) arguments[0];
            Text prscr = (Text) marit.getWidget("prscr");
            if(prscr != null)
                prscr.setText(data.getStringValue("scroe"));
            return true;
        }
        // For the player's own row all four actions are hidden or disabled. For another member,
        // the leader (teamid equal to the player's id) gets all four actions, and other players
        // get only info and privs. isAndroid480 and isNokiaN97 builds enable or disable buttons on
        // the screen; other builds toggle entries in the mamenu popup.
        if ("menu".equals(identifier)) {
            int leadID = marit.getDataProvider().getIntValue("teamid");

            data = (DataProvider) arguments[0];
            int selectPlayerid = data.getIntValue("playerid");

            Text prscr = (Text) marit.getWidget("prscr");
            if(prscr != null)
                prscr.setText(data.getStringValue("scroe"));

            String[] show = null;
            String[] disshow = null;
            // The own-row branch returns before playerData is assigned, so an earlier choice of
            // another member stays in playerData.
            if(Player.player.getId() == selectPlayerid){
                show = null;
                disshow = new String[] { "info", "privs","ulead","tteam"};

                if(MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                    MainFrame.instance.setWidgetEnabled(marit, show,disshow);
                }else{
                    PopupBox box = ((Screen) marit).getBufferPopupBox("mamenu");
                    MainFrame.instance.setWidgetVisible(box, show,disshow);
                    MainMIDlet.showPopupBox(box);
                }
                return true;
            }else{
                playerData = data;
                if(leadID == Player.player.getId()){
                    show = new String[] { "info", "privs","ulead","tteam"};
                    disshow = null;
                }else{
                    show = new String[] { "info", "privs"};
                    disshow = new String[] { "ulead","tteam"};
                }
            }

            if(MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                MainFrame.instance.setWidgetEnabled(marit, show,disshow);
            }else{
                PopupBox box = ((Screen) marit).getBufferPopupBox("mamenu");
                MainFrame.instance.setWidgetVisible(box, show,disshow);
                MainMIDlet.showPopupBox(box);
            }
            return true;
        }


		return false;
    }

    /**
     * Request (17,3) with a name and a player id. Callers in this class pass -1 for the id, so the
     * name is the only real value.
     */
    public void joinBattleTeam(String name, int playerid) {
        logicHandle.createProtocol((byte) 17, (byte) 3)
                .writeUTF(name).writeInt(playerid).send();
    }


	
	/**
	 * Questions not yet answered, each a String array of time, question id, question text, then
	 * the choices. Reply 3579 fills it, and chansw takes questions from the head.
	 */
	protected Vector ansVerc = new Vector();
	/**
	 * The answers collected so far, keyed by question id. They are sent and cleared after the last
	 * question.
	 */
	protected Hashtable ansSender = new Hashtable();
	
	/** 根据命令跳屏幕 */
	protected boolean goScreenMessage(Object identifier, Object arguments[]) {
		// Handles go with a screen id as arguments[0]. Each branch prepares data and opens a
		// screen, or sends the request whose reply opens it. Some ids read more arguments, such as
		// the tag and title for bsst and mbuy or the grade for prli and agst.
		if(!"go".equals(identifier)) {
			return false;
		}
		String screenId = (String) arguments[0];
		// Resets paging and asks for the first page with (12,11).
		if ("sqga".equals(screenId)) {
			MainFrame.instance.resetPagePram();
			logicHandle.createProtocol((byte) 12, (byte) 11)
					.writeShort(MainFrame.instance.getCurPageBeq())
					.send();
			return true;
		}

		if ("cgpt".equals(screenId)) {// 更改帮派宗旨
			// A detached TextField limited to 60 characters. When it is triggered, its onChange
			// passes the text to onProcessTextFieldScreen as sltextfield with chagbppost, which
			// sends (12,24) with a leading 0.
			TextField textField = new TextField();
			textField.setMaxSize(60);
			textField.setOnChange("sltextfield(chagbppost,this)");
			textField.processActionEvent();
			return true;
		}

		if ("cgam".equals(screenId)) {// 更改帮派口号
			TextField textField = new TextField();
			textField.setMaxSize(60);
			textField.setOnChange("sltextfield(chagbpaim,this)");
			textField.processActionEvent();
			return true;
		}

		if ("crga".equals(screenId)) {// 创建帮派
			// Limited to 5 characters. The text goes out as createbp, request (12,1).
			TextField textField = new TextField();
			textField.setMaxSize(5);
			textField.setOnChange("sltextfield(createbp,this)");
			textField.processActionEvent();

			return true;
		}
		// Nothing opens here; only (12,30) is sent.
		if ("bpjs".equals(screenId)) {
			logicHandle.createProtocol((byte) 12, (byte) 30).send();
			return true;
		}
		if ("pths".equals(screenId)) {// 宝宝合成
			// This screen uses empty Ghost objects for zc00 and fc00, not Itemz as yshc does, and
			// an empty Item zc03 for the kept skill. The skill lists below are drawn from these
			// empty pets, so both start blank.
			DataProvider dataProvider = new DataProvider();
			dataProvider.setValue("zc00", new Ghost());
			dataProvider.setValue("fc00", new Ghost());
			dataProvider.setValue("zc03", new Item());
			dataProvider.setValue("zc01", "");
			dataProvider.setValue("fc01", "");
			dataProvider.setValue("zc04", "");
			dataProvider.setValue("mon", "10000");
			dataProvider.setValue("desc", "");
			dataProvider.setValue("opttag", "grade");
			
			Widget hsScreen = null;
			// Android shows the screen as a popup and needs Animation holders for the two pets.
			// Other builds replace the current screen.
			if(MainMIDlet.isAndroid()) {
				dataProvider.setValue("zcan", new Animation());
				dataProvider.setValue("fcan", new Animation());
				hsScreen = MainMIDlet.showPopupBox("pths", dataProvider);
			} else {
				hsScreen = MainMIDlet.setCurrentScreen("pths", dataProvider);
			}
			List widgetList = (List) hsScreen.getWidget("zc02");
			CreatureFrame.instance.showPetSkillList(widgetList, (Ghost)dataProvider.getValue("zc00"));

			widgetList = (List) hsScreen.getWidget("fc02");
			CreatureFrame.instance.showPetSkillList(widgetList, (Ghost)dataProvider.getValue("fc00"));
			return true;
		}
		if ("ptlg".equals(screenId)) {// 宝宝炼骨
			// arguments[1..3] are the title, the attribute caption and the attribute tag, passed
			// in that order to showPetLGScreen.
			showPetLGScreen((String)arguments[1],(String)arguments[2],(String)arguments[3]);
			return true;
		}
		if ("wptk".equals(screenId)) {
			MainFrame.instance.resetPagePram();
			// opened first, so that its member list (3075) goes to it and not to the members tab of the gang screen it leaves
			MainMIDlet.showAuto("wptk", null);
			logicHandle.createProtocol((byte) 12, (byte) 3)
					.writeShort(MainFrame.instance.getCurPageBeq()).send();
			return true;
		}
		if ("wpfn".equals(screenId)) {
			logicHandle.createProtocol((byte) 12, (byte) 18).send();
			return true;
		}
		// (6,2) and the other one-line branches below only send a request, and the reply handling
		// opens the screen.
		if ("scst".equals(screenId)) {
			logicHandle.createProtocol((byte) 6, (byte) 2).send();
			return true;
		}
		if ("tdlb".equals(screenId)) {
			RiskFrame.instance.selectModule = null;
			RiskFrame.instance.showGam(screenId);
			return true;
		}
		if ("bsst".equals(screenId)) {
			RiskFrame.instance.selectModule = null;
			// 共用1个协议，需要进行区分。
			String optionSTTag = (String) arguments[1];
			// The tag comes from arguments[1] and arguments[2] becomes the title. tdlt asks with
			// (16,0x21), and other tags with (16,0x1d) plus a byte that is 0 for wybs and 1
			// otherwise.
			Player.player.setValue("optionSTTag", optionSTTag);
			MainFrame.instance.resetPagePram();// 重置页面。

			Widget widget = MainMIDlet.showAuto("bsst", null);
			((Text) widget.getWidget("title")).setText((String) arguments[2]);
			if ("tdlt".equals(optionSTTag)) {
				logicHandle.createProtocol((byte) 16, (byte) 0x21)
						.writeShort(MainFrame.instance.getCurPageBeq()).send();
			} else {
				logicHandle.createProtocol((byte) 16, (byte) 0x1d)
						.writeByte("wybs".equals(optionSTTag) ? 0 : 1)
						.writeShort(MainFrame.instance.getCurPageBeq()).send();
			}
			return true;
		}
		if ("zbql".equals(screenId)) // 3装备去除-气炼
		{
			// Three refining slots, zb00 to zb20, with their name labels, price and desc, live on
			// the player's data, which serves as this screen's data. sendItemz and sendItemPackid
			// get three matching entries.
			Player.player.setValue("zb00", new Itemz());
			Player.player.setValue("zb10", new Itemz());
			Player.player.setValue("zb20", new Itemz());

			Player.player.setValue("zb01", "");
			Player.player.setValue("zb11", "");
			Player.player.setValue("zb21", "");
			Player.player.setValue("price", "");
			Player.player.setValue("desc", "");
			sendItemz = new Itemz[3];
			sendItemPackid = new int[3];
			MainMIDlet.showAuto(screenId, Player.player);
			return true;
		}
		if ("zblj".equals(screenId)) // 1装备雕刻
		{
			// One slot with its name, price and desc; the staging arrays get one entry.
			Player.player.setValue("zb00", new Itemz());
			Player.player.setValue("zb01", "");
			Player.player.setValue("price", "");
			Player.player.setValue("desc", "");
			sendItemz = new Itemz[1];
			sendItemPackid = new int[1];
			MainMIDlet.showAuto(screenId, Player.player);
			return true;
		}
		if ("zbxh".equals(screenId)) // 2装备转化
		{
			// Two slots, zb00 and zb10, with two-entry staging arrays.
			Player.player.setValue("zb00", new Itemz());
			Player.player.setValue("zb10", new Itemz());

			Player.player.setValue("zb01", "");
			Player.player.setValue("zb11", "");
			Player.player.setValue("price", "");
			Player.player.setValue("desc", "");
			sendItemz = new Itemz[2];
			sendItemPackid = new int[2];
			MainMIDlet.showAuto(screenId, Player.player);
			return true;
		}
		if ("zbfh".equals(screenId)) // 4装备魂化
		{
			// Four slots, zb00 to zb30, with four-entry staging arrays. This screen has no price
			// field.
			Player.player.setValue("zb00", new Itemz());
			Player.player.setValue("zb10", new Itemz());
			Player.player.setValue("zb20", new Itemz());
			Player.player.setValue("zb30", new Itemz());

			Player.player.setValue("zb01", "");
			Player.player.setValue("zb11", "");
			Player.player.setValue("zb21", "");
			Player.player.setValue("zb31", "");
			Player.player.setValue("desc", "");
			sendItemz = new Itemz[4];
			sendItemPackid = new int[4];
			MainMIDlet.showAuto(screenId, Player.player);
			return true;
		}
		// pag3 is visible only to VIP players, and clicking pag0 loads the first bag.
		if ("zbxl".equals(screenId)) {
			Widget xlScreen = MainMIDlet.setCurrentScreen("zbxl", Player.player);
			xlScreen.getWidget("pag3").setVisible(Player.player.isVip());
			ListItem pag0 = (ListItem)xlScreen.getWidget("pag0");
			pag0.processActionEvent();
			return true;
		}
		// Opens an empty mail editor.
		if ("msed".equals(screenId)) {
			showSendMail("");
			return true;
		}
		// The list screen opens empty, and (11,2) asks for the first page.
		if ("mlst".equals(screenId)) {
			MainMIDlet.showAuto(screenId, new DataProvider());
			MainFrame.instance.resetPagePram();
			showMailList(MainFrame.instance.getCurPageBeq());
			return true;
		}
		if ("xfxx".equals(screenId)) {
			logicHandle.createProtocol((byte) 6, (byte) 10).send();
			return true;
		}
		if ("fcsk".equals(screenId)) // 封测刷卡送道具
		{
			logicHandle.createProtocol((byte) 6, (byte) 13).send();
			return true;
		}
		if ("nsell".equals(screenId)) // NPC出售
		{
			// Opens the sale screen on bag 0 with no selection; pag3 is disabled for non-VIP
			// players and pag0 is clicked to fill the list.
			packageID = 0;
			selectItemz = null;
			Widget saleScreen = null ;
			if(MainMIDlet.isAndroid()) {
				saleScreen = MainMIDlet.showPopupBox("nsell", Player.player);
			} else {
				saleScreen = MainMIDlet.setCurrentScreen("nsell", Player.player);
			}

			ListItem pag3 = (ListItem) saleScreen.getWidget("pag3");
			pag3.setEnabled(Player.player.isVip());
			
			ListItem pag0 = (ListItem)saleScreen.getWidget("pag0");
			pag0.processActionEvent();
			return true;
		}
		if ("sdepot".equals(screenId)) // 存仓库
		{
			// Same setup as nsell, but the store screen is always a popup.
			packageID = 0;
			selectItemz = null;
			Widget widget = MainMIDlet.showPopupBox("sdepot", Player.player);
			((ListItem) widget.getWidget("pag3")).setEnabled(Player.player.isVip());
			ListItem pag0 = (ListItem)widget.getWidget("pag0");
			pag0.processActionEvent();
			return true;
		}
		if ("rdepot".equals(screenId)) {// 取仓库
			// Nothing opens yet. (7,3) asks for bag 0 of the depot, and reply 1795, which is
			// 7*256+3, shows rdepot.
			packageID = 0;
			selectItemz = null;
			logicHandle.createProtocol((byte) 7, (byte) 3)
					.writeByte(packageID).send();
			return true;
		}
		if ("savepet".equals(screenId)) // 宠物存入
		{
			// Lists the player's pets with the name1 label set to a fixed caption.
			Widget widget = CreatureFrame.instance.showPetListWidget("savepet", null);
			Label label = (Label) widget.getWidget("name1");
			label.setText("Thú nuôi của tôi");
			return true;
		}
		// Reply 1798, which is 7*256+6, fills the pet depot list.
		if ("pickpet".equals(screenId)) // 宠物取出
		{
			// NOTE: 协议中不需传递任何参数。
			logicHandle.createProtocol((byte) 7, (byte) 6).send();
			return true;
		}
		if ("sgol".equals(screenId)) {// 金币转元宝
			// num is capped at the player's jyb, the same limit that salenum uses.
			Screen screen = (Screen) MainMIDlet.showAuto(screenId, Player.player);
			((TextField) screen.getWidget("num")).setMaxSize(Player.player.getInt("jyb"));
			return true;
		}
		if ("silv".equals(screenId)) {// 仙晶转元宝
			// prce is capped at the player's slver.
			Screen screen = (Screen) MainMIDlet.showAuto(screenId, Player.player);
			((TextField) screen.getWidget("prce")).setMaxSize(Player.player.getInt("slver"));
			return true;
		}
		if ("bgol".equals(screenId)) {// 购买金币，显示金币商城列表
			// Clears the selection, records tag bgol for reply 3590 and asks for the first page of
			// list type 1. bilv below uses type 0.
			selectCommodity = null;
			Player.player.set("tag", "bgol");
			MainFrame.instance.resetPagePram();// 重置页面。

			logicHandle.createProtocol((byte) 14, (byte) 6).writeByte(1)
					.writeShort(MainFrame.instance.getCurPageBeq()).send();
			return true;
		}
		if ("bilv".equals(screenId)) {// 购买钻石，显示钻石商城列表
			selectCommodity = null;
			Player.player.set("tag", "bilv");
			MainFrame.instance.resetPagePram();// 重置页面。

			logicHandle.createProtocol((byte) 14, (byte) 6).writeByte(0)
					.writeShort(MainFrame.instance.getCurPageBeq()).send();
			return true;
		}
		if ("mbuy".equals(screenId)) {// 商城购买物品或宠物或坐骑
			// The tag picks which mall list is requested, and it is kept on the player because
			// reply 3593 and onMallBuyMessage read it later.
			String tag = (String) arguments[1];
			Player.player.set("tag", tag);// 用于切换页面进行判断。

			// 去掉标题开头的数字
			String title = (String) arguments[2];
			// A title such as 3Mounts is shown as Mounts. Only one leading digit is removed.
			if (title != null && !title.equals("")) {
				char ch = title.charAt(0);
				if (Character.isDigit(ch)) {
					title = title.substring(1);
				}
			}
			Player.player.set("title", title);
			logicHandle.createProtocol((byte) 14, (byte) 9).writeUTF(tag).send();
			return true;
		}
		if ("mbsy".equals(screenId)) // 商城购买神翼
		{
			// Reply 3595, which is 14*256+11, fills the mbsy list.
			logicHandle.createProtocol((byte) 14, (byte) 0xB).send();
			return true;
		}

		if ("psgm".equals(screenId)) // 金币寄卖
		{
			// putBackItem tells reply 3597 which screen to show, and arguments[1] becomes menuID
			// for the list request.
			putBackItem = screenId;
			menuID = Integer.parseInt((String) arguments[1]);
			requestRunBusinessList();
			return true;
		}

		if ("psmc".equals(screenId)) // 商城寄卖
		{
			putBackItem = screenId;
			menuID = Integer.parseInt((String) arguments[1]);

			requestRunBusinessList();
			return true;
		}
		if ("sjbb".equals(screenId)) // 宠物升阶
		{
			// Lists every pet in the pet clone with its getPetIntegral value, or a fixed text when
			// the value is 0. selectPet is overwritten on every pass, so after the loop it holds
			// the last pet if that pet has a value and null otherwise.
			selectPet = null;
			Widget widget = MainMIDlet.showPopupBox("sjbb", null);
			List petList = (List) widget.getWidget("ptst");
			if (petList != null) {
				petList.removeAll();
				int size = Player.player.getPetClone().size();
				for (int i = 0; i < size; i++) {
					Ghost pet = (Ghost) Player.player.getPetClone().elementAt(i);
					pet.setValue("left", pet.getName());
					int temp = getPetIntegral(pet);
					if (temp == 0) {
						selectPet = null;
						pet.setValue("right", "Không thể đổi");
					} else {
						selectPet = pet;
						pet.setValue("right", temp + "");
					}
					petList.addItem(pet);
				}
			}
			return true;
		}
		if ("crarena".equals(screenId)) // 竞技场数量
		{
			// A 6-character entry sent as creatarena, request (17,1).
			TextField textField = new TextField();
			textField.setMaxSize(6);
			textField.setOnChange("sltextfield(creatarena,this)");
			textField.processActionEvent();
			return true;
		}
		if ("marit".equals(screenId)) {
			// Clears the member selection, opens marit with empty data and asks for the team with
			// (17,2); reply 4354 fills it.
			playerData = null;
			MainMIDlet.showAuto("marit", new DataProvider());
			logicHandle.createProtocol((byte) 17, (byte) 2).send();
			return true;
		}
		
		if ("prli".equals(screenId)) // 排行榜
		{
			// arguments[1] is the grade as text and is sent as a byte; reply 4359 fills the list.
			MainMIDlet.showAuto("prli", new DataProvider());
			String grade = (String) arguments[1];
			logicHandle.createProtocol((byte) 17, (byte) 7)
					.writeByte(Byte.parseByte(grade)).send();
			return true;
		}
		if ("agst".equals(screenId)) { // 竞技场
			// Reply 4360 fills the arena list.
			MainMIDlet.showAuto("agst", new DataProvider());
			String grade = (String) arguments[1];
			logicHandle.createProtocol((byte) 17, (byte) 8)
					.writeByte(Byte.parseByte(grade)).send();
			return true;
		}

		if ("bjbm".equals(screenId)) {// 家族报名
			// Only sends (12,33).
			logicHandle.createProtocol((byte) 12, (byte) 33).send();
			return true;
		}
		
		/** 安全区域处理 */
		if ("sdzb".equals(screenId)) { // 存放到安全区域
			// Opens a fresh lock screen: staging cleared, zb00 empty and the tag from
			// arguments[1]. The pequp tag fills the texts and button for equipment; any other tag
			// fills them for pets.
			initSafeZbsd();
			String tag = (String) arguments[1];
			DataProvider data = new DataProvider();
			data.setValue("zb00", new Itemz());
			data.setValue("tag", tag);
			
			Widget pobox = null;
			if(MainMIDlet.isAndroid()) {
				pobox = MainMIDlet.showPopupBox(screenId, data);
			} else {
				pobox = MainMIDlet.setCurrentScreen(screenId, data);
			}

			if ("pequp".equals(tag)) {
				data.setValue("title", "Khoá trang bị ");
				TextArea ta = (TextArea) pobox.getWidget("desc");
				if (ta != null) {
					ta.setText(UI.getMessage("safely_pequp"));
				}
				((Button) (pobox.getWidget("fran"))).setText("Cho vào trang bị ");
			} else {
				data.setValue("title", "Khoá thú nuôi");
				TextArea ta = (TextArea) pobox.getWidget("desc");
				if (ta != null) {
					ta.setText(UI.getMessage("safely_pet"));
				}
				((Button) (pobox.getWidget("fran"))).setText("Cho vào thú nuôi");
			}

			return true;
		}
		if ("jszb".equals(screenId)) { // 解锁安全区域
			// Same setup as sdzb, without the desc explanation text.
			initSafeZbsd();
			String tag = (String) arguments[1];
			DataProvider data = new DataProvider();
			data.setValue("zb00", new Itemz());
			data.setValue("tag", tag);
			
			Widget pobox = null;
			if(MainMIDlet.isAndroid()) {
				pobox = MainMIDlet.showPopupBox(screenId, data);
			} else {
				pobox = MainMIDlet.setCurrentScreen(screenId, data);
			}

			if ("pequp".equals(tag)) {
				data.setValue("title", "Mở khoá trang bị ");
				((Button) (pobox.getWidget("fran"))).setText("Cho vào trang bị ");
			} else {
				data.setValue("title", "Mở khoá thú nuôi");
				((Button) (pobox.getWidget("fran"))).setText("Cho vào thú nuôi ");
			}
			return true;
		}
		if ("yshc".equals(screenId)) { // 游神合成
			// Empty main, secondary and material slots with blank names. packageID starts at 0 for
			// the material popup.
			DataProvider data = new DataProvider();
			data.setValue("zc00", new Itemz());
			data.setValue("fc00", new Itemz());
			data.setValue("wp00", new Itemz());
			
			data.setValue("zc01", "");
			data.setValue("fc01", "");
			data.setValue("wp01", "");
			packageID = 0;
			
			if(MainMIDlet.isAndroid()) {
				data.setValue("zcan", new Animation());
				data.setValue("fcan", new Animation());
				MainMIDlet.showPopupBox("yshc", data);
			} else {
				MainMIDlet.setCurrentScreen("yshc", data);
			}
			return true;
		}
		if ("fbtl".equals(screenId)) { // 法宝退炼
			// One-slot fabao screen with name, tlz and desc cleared.
			Player.player.setValue("zb00", new Itemz());
			Player.player.setValue("zb01", "");
			Player.player.setValue("tlz", "");
			Player.player.setValue("desc", "");
			sendItemz = new Itemz[1];
			sendItemPackid = new int[1];
			MainMIDlet.showAuto(screenId, Player.player);
			return true;
		}
		if ("fblh".equals(screenId)) { // 法宝洗炼
			// One-slot fabao screen with name, level, value and desc cleared.
			Player.player.setValue("zb00", new Itemz());
			Player.player.setValue("zb01", "");
			Player.player.setValue("fblel", "");
			Player.player.setValue("fbxwz", "");
			Player.player.setValue("desc", "");
			sendItemz = new Itemz[1];
			sendItemPackid = new int[1];
			MainMIDlet.showAuto(screenId, Player.player);
			return true;
		}

		return false;
	}

	/**
	 * The exchange value of a pet in the upgrade list. It is 0 for psrc cmst or tbao. Otherwise it
	 * is (grade + cary) divided by 10 for gbao, 5 for bbao and 3 for all others, and at least 1. A
	 * gbao pet with grade 40 and cary 5 gives 45/10 = 4; a plain pet with grade 2 and cary 0 gives
	 * 0, which is raised to 1.
	 */
	public int getPetIntegral(Ghost pet) {
		String psrc = pet.getString("psrc");
		if ("cmst".equals(psrc) || "tbao".equals(psrc)) {
			return 0;
		}
		int value = 3; // 普通宝宝
		if ("gbao".equals(psrc)) {
			value = 10; // 高级
		} else if ("bbao".equals(psrc)) {
			value = 5; // 变异
		}
		int valueend = (pet.getInt("grade") + pet.getInt("cary")) / value;
		valueend = valueend <= 0 ? 1 : valueend;
		return valueend;
	}
	
	public void showTDLBFrame() {
		// The apprentice list (reply 4129) fills the "bsst" screen, so it opens there as "tdlt".
		goScreenMessage("go", new Object[] { "bsst", "tdlt", "Đồ đệ của tôi" });
	}
	
	/**
	 * Arena list agst. menu on a row asks for that role with (17,11).
	 */
	protected boolean onAgainstMessage(Object identifier, Object[] arguments){
		Widget widget = MainMIDlet.getDesktopWidget("agst");
		if (widget == null) {
			return false;
		}
		if ("menu".equals(identifier)) {// 竞技场右键
			DataProvider data = (DataProvider) arguments[0];
			if (data == null) {
				return true;// 防止从其他页面打开而出错。
			}
			int roleid = data.getIntValue("roleid");
			logicHandle.createProtocol((byte) 17, (byte) 11).writeInt(roleid).send();
			return true;
		}
		return false;
	}
	
	/**
	 * The sjbb popup. Closing it releases the pet clone its list came from. slbb keeps the chosen
	 * pet and opens sjbb1 with that pet as its data.
	 */
	protected boolean onPetSJMessage(Object identifier, Object[] arguments){
		Widget widget = MainMIDlet.getDesktopWidget("sjbb");
		if (widget == null) {
			return false;
		}
		if ("sjbbclose".equals(identifier)) {
			selectPet = null;
			Player.player.freePetClone();// 必须，当关闭时，将复制体释放掉。
			MainMIDlet.removePopupBox();
			return true;
		}
		if ("slbb".equals(identifier)) {
			selectPet = (Ghost) arguments[0];
			MainMIDlet.setCurrentScreen("sjbb1", selectPet);
			return true;
		}
		return false;
	}
	
	/**
	 * sjbb1: paybb sends (13,0x12) with the chosen pet. Reply 3346, which is 13*256+18, closes
	 * sjbb1 and rebuilds the sjbb list without that pet.
	 */
	protected boolean onPetSJ1Message(Object identifier, Object arguments[]) {
		Widget widget = MainMIDlet.getDesktopWidget("sjbb1");
		if (widget == null) {
			return false;
		}
		if ("paybb".equals(identifier)) {
			if (selectPet != null) {
				logicHandle.createProtocol((byte) 13, (byte) 0x12).writeInt(selectPet.getId())
						.send();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Quiz popup anst. chansw records one answer and shows the next question, and after the last
	 * answer it sends them all in a single request.
	 */
	protected boolean onNpcAnswerScreen(Object identifier, Object arguments[]) {
		Widget ansWidget = MainMIDlet.getDesktopWidget("anst");
		if (ansWidget == null) {
			return false;
		}
		if ("chansw".equals(identifier)) {// 提交答案
			// The current popup is removed before the next one is shown, so only one anst is open
			// at a time.
			ansWidget.remove();
			int id = Integer.parseInt((String) arguments[0]);
			String answ = String.valueOf(arguments[1]);
			ansSender.put(new Integer(id), answ);
			// The question being answered is always the head of ansVerc, so the head is dropped.
			// The id in the arguments is used only as the map key.
			ansVerc.removeElementAt(0);
			if (ansVerc.size() < 1) {
				// Request (14,0x10) carries the elapsed milliseconds since the first question, the
				// answer count, then each id and answer. Hashtable order is not defined, but each
				// answer travels with its id. Reply 3600, which is 14*256+16, needs no handling.
				Protocol pt = logicHandle.createProtocol((byte) 14, (byte) 0x10);
				long useTime = System.currentTimeMillis() - startTime;
				pt.writeLong(useTime);
				pt.writeShort(ansSender.size());
				Enumeration enu = ansSender.keys();
				while (enu.hasMoreElements()) {
					Integer keys = (Integer) enu.nextElement();
					String name = (String) ansSender.get(keys);
					pt.writeInt(keys);
					pt.writeUTF(name);
				}
				ansSender.clear();
				ansVerc.removeAllElements();
				// Stops the countdown started by reply 3579; 6309888 is TASK_NPC_ANSWER, 0x604800.
				Worker.instance.removeTask(this, 6309888);
				pt.send();
			} else {
				showQuestion((String[]) (String[]) ansVerc.elementAt(0));
			}
			return true;
		}
		if ("npre".equals(identifier)) {
			// Turns the page when possible, then updates the arrow buttons to match the new
			// position.
			ScrollPane scrollPane = (ScrollPane) arguments[0];
			if (scrollPane.hasPreviousPage()) {
				scrollPane.previousPage();
			}
			updateNpcSayPreviousNextVisible(scrollPane.getParentInstance(7));
			return true;
		}
		if ("nnext".equals(identifier)) {
			ScrollPane scrollPane = (ScrollPane) arguments[0];
			if (scrollPane.hasNextPage()) {
				scrollPane.nextPage();
			}
			updateNpcSayPreviousNextVisible(scrollPane.getParentInstance(7));
			return true;
		}
		return false;
	}


	
	/**
	 * NPC dialog actions. ntsay and nexit carry the dialog's data, whose script is resumed or
	 * stopped. slrply answers a task prompt.
	 */
	private boolean onNpcSayScreen(Object sender,Object[] message){
		if("ntsay".equals(sender)){
			Script script = (Script)((DataProvider)message[0]).getValue("script");
			if(script!=null)
				script.resume();// 可能带入
			return true;
		}else if("slrply".equals(sender)){
			// message[0] is the reply and message[1] the task. The reply is stored on the NPC
			// entity. An ok on a task in state get accepts it, and an ok on a task in state over
			// hands it in. The task script resumes whatever the reply was.
			if(RiskFrame.currentEntity !=null){
				Task task = (Task)message[1];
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
			// nexit can arrive without data, and then there is no script to stop.
			if(message[0]==null)
				return true;
			Script script = (Script)((DataProvider)message[0]).getValue("script");
			if(script!=null)
				script.exit();// 中断执行
			return true;
		}else if("npre".equals(sender)){
			// The same paging as in onNpcAnswerScreen, for the plain dialog.
			ScrollPane scrollPane = (ScrollPane)message[0];
			if(scrollPane.hasPreviousPage())
				scrollPane.previousPage();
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
	
	/**
	 * Acts only on widgets whose name contains nsay or anst. Each of the nnext and npre buttons is
	 * optional in the layout; when present it is shown exactly when the scroll pane has a page in
	 * that direction.
	 */
	public void updateNpcSayPreviousNextVisible(Widget npcSay){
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

	/**
	 * Pet fusion screen pths: the main pet in zc00, the secondary pet in fc00, and an optional
	 * skill of the main pet to keep in zc03. metap sends (13,7) with both pet ids and the skill.
	 * Pets placed in the slots are taken out of the pet clone, and nback releases it.
	 */
	private boolean onNpcPetHsScreen(Object sender, Object[] message) {
		Widget widget = MainMIDlet.getDesktopWidget("pths");
		if(widget==null)
			return false;		
		
		DataProvider dataProvider = widget.getDataProvider();
		
		// optype tells stobj which of the three lists the next choice came from.
		if("adpet".equals(sender)){//添加宠物		
			if("zc".equals(message[0])){
				showPopupPetAttListScreen("Chọn thú nuôi", "Tên thú nuôi", "Cấp độ ",dataProvider);
				dataProvider.setValue("optype", "zc");
			}else if("fc".equals(message[0])){
				showPopupPetAttListScreen("Chọn thú nuôi", "Tên thú nuôi", "Cấp độ ",dataProvider);
				dataProvider.setValue("optype", "fc");
			}else if("skill".equals(message[0])){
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
			
			// The list is closed first, and optype, set when the list was opened, decides which
			// slot the choice fills.
			MainMIDlet.removePopupBox();
			String flag = dataProvider.getStringValue("optype");
			
			if("zc".equals(flag)){
				Ghost selectPet = (Ghost)message[0];// 修改就是同一只
				
				Ghost zcPet = (Ghost)dataProvider.getValue("zc00");
				// A pet already in the main slot goes back into the pet clone as a fresh copy
				// under its id, before the new pet overwrites the slot object.
				if(!zcPet.isNull()){
					Ghost copyPet = new Ghost();
					zcPet.clone(copyPet);
					Player.player.getPetClone().put(new Integer(zcPet.getId()), copyPet);
				}			
				
				selectPet.clone(zcPet);// 复制进宠物
				
				if(MainMIDlet.isAndroid()){
					Animation zcAniWidget =(Animation) widget.getWidget("zcan");//宠物动画
					zcAniWidget.setAnimationModel(selectPet.getGhostAnimationModel());
				}
				
				List widgetList = (List)widget.getWidget("zc02");
				CreatureFrame.instance.showPetSkillList(widgetList, selectPet);

				dataProvider.setValue("zc01",selectPet.getName());// 名字
				Player.player.getPetClone().remove(new Integer(selectPet.getId()));
				
				// Changing the main pet drops any kept skill, because that skill came from the old
				// pet's list.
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
				// The cancel row added by showPopupPetSaveSkillListScreen has zylx cancel and
				// clears the kept skill. Any other row is copied into zc03.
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
			// Releases the pet clone, then closes the popup on Android or goes back elsewhere.
			Player.player.freePetClone();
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
			// Needs both pets, and they must be different. The flag byte is 1 when no skill is
			// kept; otherwise it is 0 followed by the skill id.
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
	
	/**
	 * Pet bone refining screen ptlg. Two pets go into zc00 and fc00 and an optional helper item
	 * into xyfu. opttag names the pet attribute being refined, and each slot shows the chosen
	 * pet's value of it. clac sends (13,9) with a flag for the helper item, and lg sends (13,8)
	 * with the flag followed by the item's bag, cell and id.
	 */
	private boolean onNpcPetLgScreen(Object sender, Object[] message) {
		Widget widget = MainMIDlet.getDesktopWidget("ptlg");
		if(widget==null)
			return false;		
		
		DataProvider dataProvider = widget.getDataProvider();
		if("adpet".equals(sender)){
			// The chooser's right column is captioned with the attribute name that showPetLGScreen
			// stored in zc02.
			if("zc".equals(message[0])||"fc".equals(message[0])){
				dataProvider.setValue("optype", message[0]);
				showPopupPetAttListScreen("Chọn thú nuôi", "Tên thú nuôi", dataProvider.getStringValue("zc02"),dataProvider);
			}
			return true;
		}else if("stobj".equals(sender)){//宠物
			MainMIDlet.removePopupBox();
			String flag = dataProvider.getStringValue("optype");
			// attTag is the screen's opttag, for example hpzz, and zc03 or fc03 shows that
			// attribute of the chosen pet.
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
				// A pet already in the slot returned to the pet clone above; this line shows the
				// new pet's value of the refined attribute.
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
			// Releases both clones, since this screen stages both pets and a helper item.
			Player.player.freePetClone();
			Player.player.freePackageClone();
			if(MainMIDlet.isAndroid())
				widget.remove();
			else
				UI.callActionMethod(new Method("!back"));
			return true;
		}else if("adxyf".equals(sender)){
			// filter_equ_op becomes 10 so that later chag calls in the popup keep showing helper
			// items.
			filter_equ_op = 10;//打开限制
			CreatureFrame.instance.showPopupPackage(filter_equ_op);
			return true;
		} else if("chag".equals(sender)){// 包裹（点击包裹格子）
			if(message.length>0){// 打开包裹
				int id = Integer.parseInt((String)message[0]);
				packageID = (short)id;
				ItemFrame.instance.chageBag(id, filter_equ_op);				
			}else{
				packageID++;						
				if(packageID==2){
					packageID = (short)(Player.player.isVip() ? 3 : 0);
				}
				if(packageID > 3)
					packageID = 0 ;
				
				// Here the bag tabs belong to the top popup, not to the ptlg screen.
				PopupBox popup = UI.getTopPopupBox();
				ListItem pag0 = (ListItem)popup.getWidget("pag" + packageID);
				pag0.processActionEvent();
			}		
			return true;
		}else if("gdes".equals(sender)){
			Itemz data = (Itemz)message[0];
			String nameTemp = "";
			if(data!=null&&!data.isNull()){
				nameTemp = data.getItemName()+"x"+data.getNumber();
			}
			((Label)UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
			return true;
		}else if("menu".equals(sender)){// （包裹）选定
			// Stages one unit as the helper item. The previous helper returns to its bag, pgidx on
			// the clicked item records its bag, and one unit is taken from the bag clone.
			Itemz iz = (Itemz)message[0];
			if(iz.isNull())// 不放空
				return true;
			iz.set("pgidx", packageID);// 包裹下标
			Itemz zl = (Itemz)dataProvider.getValue("xyfu");			
			if(zl!=null&&!zl.isNull())
				Player.player.getPackageClone(zl.getInt("pgidx")).addItemz(zl);
			iz.clone(zl);
			
			zl.set("num",1);// 复制一个不会靠数量叠加的 xyfu
			zl.update();// 临时物品
			
			Player.player.getPackageClone(packageID).subItemz(iz.getIndex(),iz.getCate(),iz.getItemId(), 1, "宠物炼骨");// 修改Item，
			
			MainMIDlet.removePopupBox();
			return true;
					
		}else if("clac".equals(sender)){
			// Same checks as lg: both pets present and different. usexyf is 1 when a helper item
			// is staged.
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
			
			// Only the flag is sent here, not the helper item's location.
			Itemz xyfuItem = (Itemz)dataProvider.getValue("xyfu");
			byte usexyf = (byte)0;
			if(!xyfuItem.isNull()) 
				usexyf = (byte)1;
			String opttag = dataProvider.getStringValue("opttag");
			Protocol pt = logicHandle.createProtocol((byte)13,(byte)9);
			pt.writeUTF(opttag);
			pt.writeInt(zPet.getId());
			pt.writeInt(fPet.getId());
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
			// The byte is 1 when a helper item is staged, followed by its bag, cell and id; 0 ends
			// the packet.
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


    /**
     * Four-slot screen zbfh. Slots 0 and 1 take equipment (filter 4), slot 2 a filter 8 item and
     * slot 3 a filter 9 item. fhzb checks slots 0 to 2 and that the two equipment ids differ, then
     * lists the transferable attributes of slot 1's item. tran sends (4,11) with the chosen
     * attribute id.
     */
    protected boolean onNpcEquFHScreen(Object identifier, Object[] arguments) {
        Widget currenScr = MainMIDlet.getDesktopWidget("zbfh");
        if (currenScr == null) {
            return false;
        }
        DataProvider currnSD = currenScr.getDataProvider();
        if ("fhzb".equals(identifier)) {
            // Slots 0, 1 and 2 must be filled; slot 3 is optional.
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
            if (mainid == subid) {
                MainMIDlet.info(UI.getMessage("equfh_mes3"));
                return true;
            }
            // The attribute popup is rebuilt on every fhzb. Only entries with canm 1 are added,
            // each with txt made from Config.attName of the tag plus the value and cid from its
            // id.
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
                    mod.setValue("txt", (Config.attName(tag) + value));
                    mod.setValue("cid", mod.getId());
                    rg.addItem(mod);
                } else {
                    cont++;
                }
            }
            // When every counted attribute is non-movable, for example hsxc 3 with all three at
            // canm 0, an info message appears instead of the popup.
            if (cont == sendItem.getByte("hsxc")) {
                MainMIDlet.info(UI.getMessage("equfh_mes2"));
            } else {
                MainMIDlet.showPopupBox(box);
            }
            return false;

        } else if ("tran".equals(identifier)) {
            // The packet holds both equipment ids, the chosen attribute id, slot 2's bag, cell,
            // cate and id, then a byte 1 when slot 3 is absent, or 0 followed by slot 3's
            // location. Afterwards the labels, slot objects and Android lists are cleared and the
            // clones released.
            RadioGroup rg = (RadioGroup) arguments[0];
            RadioButton rb = rg.getSelectedRadioButton();
            if (rb != null) {
                int cid = rb.getDataProvider().getIntValue("cid");
                Protocol pt = logicHandle.createProtocol((byte) 4, (byte) 11);
                pt.writeInt(sendItemz[0].getItemId());
                pt.writeInt(sendItemz[1].getItemId());
                pt.writeInt(cid);
                pt.writeByte(sendItemPackid[2]);
                pt.writeShort(sendItemz[2].getIndex());
                pt.writeUTF(sendItemz[2].getCate());
                pt.writeInt(sendItemz[2].getItemId());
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
                Player.player.freePackageClone();
            } else {
                MainMIDlet.info(UI.getMessage("equfh_mes1"));
            }
            return false;
        } else if ("cal".equals(identifier)) {
            // A putBackItem such as zb20 gives the slot digit 2 and the label key zb21. The item
            // returns to its bag, and the slot object and label are cleared.
            String id = putBackItem.substring(putBackItem.length() - 2, putBackItem.length() - 1);
            String text = (putBackItem.substring(0, putBackItem.length() - 1) + "1");
            int indexT = Integer.parseInt(id);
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
            // putEquTag picks the slot object and its label key, from zb00 and zb01 up to zb30 and
            // zb31.
            Itemz itemz = null;
            String tag = "";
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
                if (sendItemz[putEquTag] != null && !sendItemz[putEquTag].isNull()) {
                    Player.player.getPackageClone(sendItemPackid[putEquTag]).addItemz(sendItemz[putEquTag]);
                }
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
            // The open-package action picks the slot and filter: put1 and put2 choose slots 0 and
            // 1 with filter 4, fhz slot 2 with filter 8, and zhs slot 3 with filter 9.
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
            if (itemz.isNull()) {
                if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                    currnSD.setValue("desc", "");
                }
                return true;
            }
            // arguments[1] is the slot's data key, kept in putBackItem for cal.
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
            // Releases the clones so staged items are dropped, then goes back.
            Player.player.freePackageClone();
            UI.callActionMethod(new Method("!back"));
            return true;
        }
        return false;
    }

    /**
     * Repair screen zbxl. gde and mene concern worn equipment (Item), while gdes and menu concern
     * bag items (Itemz). orep sends (4,8) for one item and arep (4,9) for all. Replies 1032 and
     * 1033, which are 4*256+8 and 4*256+9, refresh the wear text from the current selection.
     */
    protected boolean onNpcEquRepScreen(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("zbxl");
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        if ("chag".equals(identifier)) {
            // Nothing is staged on this screen, so bags are shown without clones, with filter 4.
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                this.packageID = (short) id;
                  ItemFrame.instance.chageBagNoClone(id,4);
            } else {
                // This stepping goes 0, 1, 2, then 3 for VIP players or 0 for others, and wraps
                // after 3.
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
            // An argument of type Player carries no item, so the name is cleared and nothing else
            // happens.
            if (arguments[0] != null && (arguments[0] instanceof Player)) {
                currentDa.setValue("gname", nameTemp);
                return true;
            }
            Item data = (Item) arguments[0];
            if (!data.isNull()) {
                nameTemp = data.getName();
            }

            currentDa.setValue("gname", nameTemp);

            // isNokiaN97 and isAndroid480 builds show the wear value and track the selection here,
            // so that a repair reply can refresh it.
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                String wear = "";
                if (!data.isNull()) {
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

            // A worn item offers both repair all and repair one.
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
            // A bag item offers only the single repair. selectItemz keeps the list's own object,
            // not a clone.
            PopupBox menuBox = ((Screen) currentScr).getBufferPopupBox("rpme");
            if (itemz.isNull()) {
                return true;
            }
            selectItem = null;
            selectItemz = itemz;
            menuBox.getWidget("arep").setVisible(false);
            menuBox.getWidget("orep").setVisible(true);
            MainMIDlet.showPopupBox(menuBox);
            return true;

        } else if ("orep".equals(identifier)) {
            // dung 1 trang bi sua chua
            if (selectItem == null && selectItemz == null) {
                return true;
            }

            // Uses selectItem's id when it is set, otherwise the bag item's id.
            int itemid = (selectItem == null) ? selectItemz.getItemId() : selectItem.getId();
            logicHandle.createProtocol((byte) 4, (byte) 8)
                    .writeInt(itemid)
                    .send();
            return true;
        } else if ("arep".equals(identifier)) {
            // Request (4,9) has no fields.
            logicHandle.createProtocol((byte) 4, (byte) 9)
                    .send();
            return true;
        }
        return false;
    }


	
	/**
	 * Two-slot screen zbxh. Slot 0 holds the equipment (filter 4), with a price from getEquXH of
	 * its grade, and slot 1 a filter 7 item. xhzb sends (4,7) with the equipment's id and slot 1's
	 * bag, cell, cate and id, then clears everything.
	 */
	protected boolean onNpcEquXHScreen(Object identifier, Object[] arguments) {
		Widget currentScr= MainMIDlet.getDesktopWidget("zbxh");
		if(currentScr==null) return false;
		DataProvider currentDa = currentScr.getDataProvider();
		//返回
		if ("bzbxh".equals(identifier)){
			Player.player.freePackageClone();
			UI.callActionMethod(new Method("!back"));
			return true;
		}
		
		//消化装备
		else if ("xhzb".equals(identifier)) 
		{
			// The protocol is created before the checks; when a check fails it is simply never
			// sent.
			Protocol pt = logicHandle.createProtocol((byte) 4, (byte) 7);
			if(sendItemz[0]==null||sendItemz[0].isNull()){
				MainMIDlet.info(UI.getMessage("equql_mes0"));
				return true;
			}

			// Only the equipment id is sent for slot 0, while slot 1 also sends its location.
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
			sendItemz = new Itemz[2];
			Player.player.freePackageClone();
			return true;
		}

		//将装备放入消化框内
		else if ("pute".equals(identifier)) {
			// putEquTag 0 picks zb00 and zb01, and 1 picks zb10 and zb11.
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
				
				// Only the equipment slot sets a price. Grade 10 gives 10*10*15 = 1500.
				if(putEquTag==0){
					int value = getEquXH(selectItemz.getItem().getInt("grade"));
					currentDa.setValue("price", value+"");
				}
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
			// putBackItem zb00 gives slot 0, which also clears the price; zb10 gives slot 1 and
			// the label zb11.
			String id = putBackItem.substring(putBackItem.length()-2,putBackItem.length()-1);
			if("0".equals(id))currentDa.setValue("price", "");
			String text = putBackItem.substring(0,putBackItem.length()-1)+"1";
			currentDa.setValue(text, "");
			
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

			//显示属性
		} else if ("mess".equals(identifier)) {
			Itemz itemz = (Itemz)arguments[0];
			
			if(itemz.isNull()){
				if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480())currentDa.setValue("desc", "");
				return true;	
			}
			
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
				// put stages the equipment with filter 4; xhz stages slot 1 with filter 7.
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
		// 15 times the grade squared: grade 4 gives 240 and grade 10 gives 1500.
		return itemlevel*itemlevel*15;
	}
	/**
	 * One-slot screen zblj. zblj opens the package with filter 4, and pute stages the equipment
	 * and shows getEquLj of its grade. ljzb sends (4,6) with bag, cell and id, then clears the
	 * slot and releases the clones.
	 */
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
			// Nothing is sent without a staged item; the message is shown instead.
			if(sendItemz[0]==null||sendItemz[0].isNull()){
				MainMIDlet.info(UI.getMessage("equql_mes0"));
				return true;
			}
			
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
			sendItemz = new Itemz[1];
			Player.player.freePackageClone();

			return true;
			//取消放入
		}else if("cal".equals(identifier)){
			// Returns the item to its source bag clone and clears the slot, the labels and the
			// selection.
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
			// Staging here follows the one-slot pattern: any earlier item goes back, one unit is
			// taken from the bag clone.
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
				// Grade 10 shows 100 - 20 = 80.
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
			// Slot 0 is always the target, with filter 4 and bag 0.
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
		// The grade squared minus twice the grade: grade 10 gives 80 and grade 20 gives 360.
		return itemlevel*itemlevel-itemlevel*2;
	}


    /**
     * Three-slot screen zbql. Slot 0 is the equipment (filter 14, price from getEquQlValue), slot
     * 1 a filter 5 item, and slot 2 an optional filter 6 item. qlzb sends (4,5).
     */
    protected boolean onNpcEqpQLScreen(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("zbql");//下面的背包选择界面
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        // The jump branch redraws with the current filter, and the stepping branch uses the 0, 1,
        // 3-or-0 cycle.
        if ("chag".equals(identifier)) {
            //是打开背包菜单 的 按钮
            if (arguments.length > 0) {
                int id = Integer.parseInt((String) arguments[0]);
                packageID = (short) id;
                ItemFrame.instance.chageBag(id, filter_equ_op);//打开装备面板
            } else {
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
            ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
            return true;
        }
        //双击道具,选择
        if ("gdes".equals(identifier)) {
            Itemz data = (Itemz) arguments[0];
            String nameTemp = "";
            if (data != null && !data.isNull()) {
                nameTemp = data.getItemName() + "x" + data.getNumber();
            }
            Label label = (Label) UI.getTopPopupBox().getWidget("gname");
            label.setText(nameTemp);
            return true;
        }
        // putEquTag selects zb00, zb10 or zb20 and its label.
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
                if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
                    currentDa.setValue("desc", selectItemz.getItemFullDesc());//描述
                }
                if (putEquTag == 0) {//装备必刷新价格
                    int value = getEquQlValue(selectItemz.getItem().getInt("grade"));
                    currentDa.setValue("price", value+"");
                    // When the equipment goes in and slot 1 is still null, slot 1 is filled
                    // automatically. It takes the first prop of type qlz found in bags 0 and 1,
                    // and in bag 3 for VIP players; bag 2 is skipped. One unit leaves that bag
                    // clone. cal sets a slot to null, so this also happens after slot 1 was
                    // cancelled.
                    if(sendItemz[1] == null) {
                        //自动填充满启灵卷
                        boolean isfind = false;
                        Itemz temp = (Itemz) Player.player.getValue("zb10");
                        int tempPackageId = 0;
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
            // A putBackItem such as zb10 gives slot digit 1 and label zb11. Slot 0 also clears the
            // price.
            String id = putBackItem.substring(putBackItem.length()-2, putBackItem.length()-1);
            if("0".equals(id)) {
                currentDa.setValue("price", "");
            }
            String text = putBackItem.substring(0, putBackItem.length()-1) + "1";
            currentDa.setValue(text, "");
            int indexT = Integer.parseInt(id);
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
        // The packet holds the equipment id and slot 1's bag, cell, cate and id, then 0 followed
        // by slot 2's location when it is staged, or 1 when it is not.
        if ("qlzb".equals(identifier)) {
            // 装备启灵请求
            Protocol pt = logicHandle.createProtocol((byte) 4,
                    (byte) 5);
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
            // A fresh three-slot array and released clones, reset right after the send.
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
            // put picks slot 0 with filter 14, qlz slot 1 with filter 5, and bhs slot 2 with
            // filter 6.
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
            Player.player.freePackageClone();
            UI.callActionMethod(new Method("!back"));
            return true;
        }
        return false;
    }

    /** 装备启灵价格根据等级计算 **/
    protected int getEquQlValue(int itemLevel) {
        // 67 per grade: grade 10 gives 670.
        return 67 * itemLevel;
    }

    /**
     * NPC sale screen nsell. Items are sold straight from the real bags, with no clone. gdes shows
     * price and description. gsel opens number input that starts at and is capped by the stack
     * size. onac sends (14,4) with the NPC id, bag, cell, cate, id and count.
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
                // Bags are shown without clones with filter 1, since nothing is staged on this
                // screen.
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
            // Rows on this screen are bag items, so the argument is read as Itemz.
            DataProvider data = (DataProvider) arguments[0];
            String itemprice = ((Itemz) data).getItemPrice();
            currentDa.setValue("pric", itemprice);
            currentDa.setValue("desc", ((Itemz) data).getItemFullDesc());
            if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
                // 刷新比较按钮
                selectItemz = (Itemz) data;
                if(!selectItemz.isNull()) {
                    String cate = ((Itemz) data).getCate();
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
            // Only equipment can be compared, and the menu hides com for other items.
            if (selectItemz == null || selectItemz.isNull()) {
                return true;
            }
            ItemFrame.instance.sendEqupComper(selectItemz.getItemId(), selectItemz.getCate());
            return true;
        }
        // inputVirtualKeybordListener gets the first chance at input events; onac below is reached
        // only when it declines.
        if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
            return true;
        }
        /** 出售物品 **/
        if ("onac".equals(identifier)) {// 确认按钮
            // A count of zero or less leaves the input open and sends nothing.
            int inputNum = MainMIDlet.getInputNum();
            if (inputNum <= 0) {
                return true;
            }
            MainMIDlet.getDesktopWidget(INPUT_NUM_FRAME).remove(); // the input closes on OK
            logicHandle.createProtocol((byte) 14,
                    (byte) 4)
                    .writeInt(RiskFrame.currentEntity.getId()).writeByte(
                    packageID).writeShort(selectItemz.getIndex())
                    .writeUTF(selectItemz.getCate()).writeInt(
                    selectItemz.getItemId()).writeShort(inputNum).send();
            return true;
        }
        if ("gsel".equals(identifier)) {// 确认按钮
            // With a stack of 7 the input starts at 7 and cannot exceed 7.
            MainMIDlet.initInput("", selectItemz.getNumber(), selectItemz.getNumber(),
                    null, null);
            return true;
        }
        // Any action that ItemFrame.itemLose takes for the selected item ends here.
        if (ItemFrame.instance.itemLose(identifier, arguments, selectItemz)) {
            return true;
        }
        if ("menu".equals(identifier)) {
            // Keeps the list's own object in selectItemz and shows com only for equipment.
            DataProvider data = (DataProvider) arguments[0];
            Itemz itemz = (Itemz) data;
            if (itemz.isNull()) {
                return true;
            }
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
     *
     * Slot count for the NPC package list. It stays 40 except on NokiaN97/Android480, where reply
     * 3586 sets it to the real item count.
     */
    public static int NPC_PACKAGE_NUM = 40;
    /**
     * The full goods list of the open NPC shop or mall, from reply 3586 or 3593. flipPag shows
     * NPC_PACKAGE_NUM rows of it, starting at beginIndex * NPC_PACKAGE_NUM.
     */
    protected Module[] packItem;//道具展示
    /**
     * The page number into packItem. cpag switches it between 0 and 1, and list replies reset it
     * to 0.
     */
    protected int beginIndex;


    /**
     * NPC shop nbuy, filled by reply 3586 after a buy menu entry sends (14,2). onac sends (14,3)
     * with the NPC id, menuID, goods type, id and count. gbuy asks for a count from 1 with
     * Integer.MAX_VALUE as the upper limit.
     */
    protected boolean onNpcBuyScreen(Object identifier, Object[] arguments) {
        Widget currentScr = MainMIDlet.getDesktopWidget("nbuy");
        if (currentScr == null) {
            return false;
        }
        DataProvider currentDa = currentScr.getDataProvider();
        // 切页操作
        if ("cpag".equals(identifier)) {
            // Paging needs packItem to be set. Up to NPC_PACKAGE_NUM (40) goods fit on one
            // page, so nothing flips.
            if (packItem.length <= NPC_PACKAGE_NUM) {
                return true;
            }
            // Moves from page 0 to page 1, and from page 1 back to 0.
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
            // Empties and drops the goods array so neither the list nor the selection carries into
            // the next shop.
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
                // The price text is pnum followed by pnam.
                priString = item.getString("pnum").concat(
                        item.getString("pnam"));
                itemname = item.getName();
            }
            selectCommodity = item;
            currentDa.setValue("pice", priString);
            currentDa.setValue("gname", itemname);
            // isNokiaN97 and isAndroid480 builds load the full info at once and enable com only
            // for equipment types.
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
            // A count of zero or less keeps the input open and sends nothing.
            int inputNum = MainMIDlet.getInputNum();
            if (inputNum <= 0) {
                return true;
            }
            MainMIDlet.getDesktopWidget(INPUT_NUM_FRAME).remove(); // the input closes on OK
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
            // Keeps the row and shows com in the bmen popup only for equipment.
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
        // NPC menu choice slmenu with a kind and an entry: flag, cscpt, scpt, talk, buy, pm or
        // task. Requests use RiskFrame.currentEntity, the NPC being talked to.
        if (!"slmenu".equals(identifier)) {
            return false;
        }
        if ("flag".equals(arguments[0])) {// 夺旗
            // The flag request carries the NPC's id, and the player keeps it before the flag
            // screen is prepared.
            DataProvider menuItem = (DataProvider) arguments[1];
            Entity npc = (Entity) menuItem
                    .getValue("npc");
            logicHandle.createProtocol((byte) 12,
                    (byte) 26)
                    .writeInt(npc.getId())
                    .send();
            Player.player.set("npcId", npc.getId()); // read back with getInt (SkillFrame)
            SkillFrame.instance.rolePullTheFlagReady();//进入夺旗界面
            return true;
        }
        if ("cscpt".equals(arguments[0])) {
            // Runs the script stored on the entry, passing false.
            DataProvider dataProvider = (DataProvider) arguments[1];
            Script script = (Script) dataProvider.getValue("cscpt");
            script.execute(false);
            return true;
        }
        // 执行脚本
        if ("scpt".equals(arguments[0])) {
            // Asks the server to run entry id at the current NPC with (14,5). Without a current
            // NPC nothing is sent.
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
            // Runs the NPC's own script, when it has one.
            if (RiskFrame.currentEntity != null
                    && RiskFrame.currentEntity.getScript() != null) {
                RiskFrame.currentEntity.getScript().execute(false);
            }
            return true;
        }
        // 通过菜单购买
        if ("buy".equals(arguments[0])) {
            // Keeps the entry in menuID for the later buy request (14,3) and sends (14,2). Reply
            // 3586, which is 14*256+2, opens the shop.
            menuID = ((DataProvider) arguments[1]).getIntValue("id");
            logicHandle.createProtocol((byte) 14,
                    (byte) 2).writeInt(
                    RiskFrame.currentEntity.getId()).writeInt(menuID).send();
            return true;
        }
        // 点击私聊
        if ("pm".equals(arguments[0])) {
            // The private-message menu is rebuilt on every use from the two constant arrays.
            PopupBox box = MainMIDlet.loadPopupBox("dxlt", null);
            List list = (List) box.getWidget("nmenu");
            // NPC_PM_ACTION is read at the same index as NPC_PM_MENU, so it needs at least as many
            // entries.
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
            task.executeScript();
            // The task's script runs first. The server gets (14,5) only when the task is nfin and
            // has no script.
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


    public void showSendMail(String name) {
        // Opens the mail editor with the given recipient, empty text, both amounts 0 and four
        // empty attachment slots, itm0 to itm3.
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

    /**
     * Worker task ids: the buy-business countdown 0x504700 (5261056), the sale-business countdown
     * 0x504800 (5261312) and the quiz timer 0x604800 (6309888). The code in this class uses the
     * decimal values.
     */
    public static final int MALL_PS_BUY_REFRESH_TIME = 0x504700;
    public static final int MALL_PS_SALE_REFRESH_TIME = 0x504800;
    public static final int TASK_NPC_ANSWER = 0x604800;

    /** 打开邮件列表 */
    public void showMailList(int startIndex) {
        // Request (11,2) with the first row index of the wanted page.
        logicHandle.createProtocol((byte) 11, (byte) 2)
                .writeShort(startIndex).send();
    }

    /**
     * Opens ptlg with the refined attribute's tag as opttag and its caption in zc02 and fc02. Both
     * pets and the helper item start empty, and lgmy starts at 10000.
     */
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
        // Android shows the screen as a popup with two Animation holders; other builds replace the
        // current screen.
        if(MainMIDlet.isAndroid()) {
            dataProvider.setValue("zcan", new Animation());
            dataProvider.setValue("fcan", new Animation());
            MainMIDlet.showPopupBox("ptlg", dataProvider);
        } else {
            MainMIDlet.setCurrentScreen("ptlg", dataProvider);
        }
    }


	/**
	 * Reply dispatcher. Returns true for the codes listed and false for any other. Many codes
	 * equal main*256+sub of a request sent in this class, for example 1795 = 7*256+3 for the depot
	 * list request.
	 */
	public boolean procSucc(Protocol pt) {
		Text text;
		List list;
		Screen tempS;
		Widget widget;
		Entity npc;
		DataProvider data;
		DataProvider framedata;
		DataProvider screenData;
		short num;
		int size;

		String str;
		String tag;
		String playername;
		String teamname;
		short grade;
		Label lable;

		switch (pt.combineCommand()) {
		case 1032:
		case 1033:
			// Repair replies only matter on isNokiaN97 and isAndroid480 builds, which show the
			// wear value. When both selections are set, selectItemz wins because it is read last.
			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
				Widget rep = MainMIDlet.getDesktopWidget("zbxl");
				if (rep != null) {
					String wear = "";
					if (selectItem != null) {
						wear = selectItem.getInt("wearcur") + "";
					}

					if (selectItemz != null) {
						wear = ((Item) selectItemz.getItem()).getInt("wearcur") + "";
					}

					
					rep.getDataProvider().setValue("wear", wear);
					
				}
			}
			return true;
		case 1795:
			// Reuses an open rdepot or opens it. 25 empty cells are added first, then each
			// received item is copied into the cell whose index matches; a received index with no
			// matching cell is skipped. The depot's money follows the items.
			widget = MainMIDlet.getDesktopWidget("rdepot");
			if (widget == null) {
				widget = MainMIDlet.showPopupBox("rdepot", Player.player);
			}
			list = (List) widget.getWidget("pali");
			// fill the depot with empty slots first
			for (int i = 0; i < 25; i++) {
				Itemz itemz = new Itemz();
				list.addItem(itemz);
			}
			// The item count comes before the items, and each item is read with the itmz layout.
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				Itemz itemz = new Itemz();
				itemz.init(pt.getInputStream(), "itmz");
				Widget listItem = RiskFrame.instance.getSpecificItem(list, itemz.getIndex());
				if (listItem != null) {
					Itemz objItemz = (Itemz) listItem.getDataProvider();
					itemz.clone(objItemz);
					objItemz.update();
				}
			}
			((Text) widget.getWidget("mon")).setText(pt.readInt() + "");
			// Non-Android builds click pag0 after the list is filled.
			if (!MainMIDlet.isAndroid()) {
				ListItem pag0 = (ListItem) widget.getWidget("pag0");
				pag0.processActionEvent();
			}
			return true;
		case 1796:
			// Reply 1796 (7*256+4) follows an item taken out. The selection is cleared, and
			// outitem sends only while selectItemz is non-null, so a second press sends nothing.
			if (selectItemz != null) {
				selectItemz.setNull();
				selectItemz = null;
			}
			

			return true;

		case 1797:
			// Reply 1797 (7*256+5) follows an item stored, and clears the selection in the same
			// way.
			if (selectItemz != null) {
				selectItemz.setNull();
				selectItemz = null;
			}

			return true;
		case 1798:
			// Pet depot list. The first count is the pets stored. Empty unlocked slots follow up
			// to petOnSize, then locked slots up to PET_DEPOT_MAXNUM. With 2 pets, 5 open and a
			// maximum of 10, the list shows 2 pets, 3 empty slots and 5 locked ones.
			CreatureFrame.widgetFlag = "pickpet";
			tempS = UI.getCurrentScreen();
			if (!"plst".equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto("plst", null);
			}
			((Label) tempS.getWidget("name1")).setText("Kho thú nuôi");

			// isNokiaN97 and isAndroid480 builds show only the depot buttons on the shared plst
			// screen.
			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
				MainFrame.instance.setWidgetVisible(tempS, new String[] { "ckcwu", "pick" }, new String[] { "ptxx",
					"chuz", "xiux", "sydj", "xgmc", "zshi", "shui", "fscw", "save" });
			}
			
			list = (List) tempS.getWidget("petl");
			list.removeAllItems();
			size = pt.readShort();
			for (int i = 0; i < size; i++) {
				Ghost pet = new Ghost(pt.getInputStream(), "pet");
				pet.setValue("lock", BooleanUtil.FALSE_VALUE);
				list.addItem(pet);
			}
			int petOnSize = pt.readShort();
			for (int i = size; i < petOnSize; i++) {
				Ghost creat = new Ghost();
				creat.setValue("lock", BooleanUtil.FALSE_VALUE);
				list.addItem(creat);
			}
			for (int i = petOnSize; i < Player.PET_DEPOT_MAXNUM; i++) {
				Ghost creat = new Ghost();
				creat.setValue("lock", BooleanUtil.TRUE_VALUE);
				list.addItem(creat);
			}
			return true;
		case 1802:
			// Reply 1802 (7*256+10) updates the money text on rdepot.
			int money = pt.readInt();
			widget = MainMIDlet.getDesktopWidget("rdepot");
			((Text) widget.getWidget("mon")).setText(money + "");
			return true;
		case 3346:
			// After a pet upgrade, sjbb1 is closed and the pet leaves the pet clone.
			widget = MainMIDlet.getDesktopWidget("sjbb1");
			if (widget != null) {
				UI.callActionMethod(new Method("!back"));
			}

			// selectPet is the pet sent by paybb.
			Player.player.removePetClone(selectPet);

			widget = MainMIDlet.getDesktopWidget("sjbb");
			if (widget != null) {
				list = (List) widget.getWidget("ptst");
				list.removeAllItems();
				size = Player.player.getPetClone().size();
				for (int i = 0; i < size; i++) {
					Ghost pet = (Ghost) Player.player.getPetClone().elementAt(i);
					pet.setValue("left", pet.getName());

					list.addItem(pet);
				}
			}
			return true;
		case 3347:
			// Fusion done: all three slots, names, skill lists and animations are emptied and both
			// clones released, so the next fusion starts blank.
			widget = MainMIDlet.getDesktopWidget("yshc");
			if (widget != null) {
				screenData = widget.getDataProvider();
				((Itemz) screenData.getValue("zc00")).setNull();
				((Itemz) screenData.getValue("fc00")).setNull();
				((Itemz) screenData.getValue("wp00")).setNull();
				screenData.setValue("zc01", "");
				screenData.setValue("fc01", "");
				screenData.setValue("wp01", "");
				((List) widget.getWidget("zc02")).removeAllItems();
				((List) widget.getWidget("fc02")).removeAllItems();

				if (MainMIDlet.isAndroid()) {
					((Animation) widget.getWidget("zcan")).setAnimationModel(null);
					((Animation) widget.getWidget("fcan")).setAnimationModel(null);
				}

				Player.player.freePackageClone();
				Player.player.freePetClone();
			}
			return true;
		case 3578:
			// Sets an NPC's icon and task marker from a string. Unknown NPC ids are ignored, but
			// the string is still read.
			npc = RiskScene.risk.getNpc(pt.readInt());
			str = pt.readUTF();
			if (npc != null) {
				npc.set("icon", str);
				npc.setTaskAnimal(str);
			}
			return true;
		case 3579:

			// Quiz data. The first short (size) is the time given to each question, then sd
			// questions follow, each an id, text and choice count with that many choices. Every
			// question array starts with the same time. A non-empty set shows the first question,
			// starts the countdown task and records startTime.
			ansVerc.removeAllElements();
			ansSender.clear();
			size = pt.readShort();
			short chosNum = 0;
			int topicID;
			int sd = pt.readShort();
			for (int i = 0; i < sd; i++) {
				topicID = pt.readInt();

				str = pt.readUTF();

				chosNum = pt.readShort();

				// Three leading entries (time, id, text) plus the choices: 4 choices make an array
				// of 7.
				String[] qusAr = new String[chosNum + 3];
				qusAr[0] = size + "";
				qusAr[1] = topicID + "";
				qusAr[2] = str;

				for (int j = 0; j < chosNum; j++) {
					qusAr[j + 3] = pt.readUTF();
				}
				ansVerc.addElement(qusAr);

			}
			if (ansVerc.size() > 0) {
				showQuestion((String[]) ansVerc.elementAt(0));
				// The countdown is run by the Worker; run lowers the popup's time on each call.
				Worker.instance.pushTask(this, 6309888, 0, 1000);
				startTime = System.currentTimeMillis();
			}
			return true;
		case 3580:
			// Removes one menu entry from the NPC. An unknown NPC is only logged, and its menu id
			// has already been read.
			npc = RiskScene.risk.getNpc(pt.readInt()); // npcic
			int menuItemId = pt.readInt();
			if (npc != null) {
				npc.delNpcMenuItemAndr(menuItemId);
			} else {
				Log.error("NPC_MENU_DELETE " + npc);
			}
			return true;
		case 3582:
			// Adds a menu entry read from the stream to the NPC. An unknown NPC is logged and the
			// rest is not read.
			int npcic = pt.readInt();

			npc = RiskScene.risk.getNpc(npcic);
			if (npc != null) {
				npc.addNpcMenuItemAndr(pt.getInputStream());
			} else {
				Log.error("NPC_MENU_ADD " + npc);
			}
			return true;
		case 3586:
			// isNokiaN97 and isAndroid480 builds give each row a background colour and a combined
			// price text, and set the page size to the goods count, so all goods fit on one page.
			// Other builds keep 40 per page.
			if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
				num = pt.readShort();
				packItem = new Module[num];
				for (int i = 0; i < num; i++) {
					packItem[i] = new Module();
					packItem[i].init(pt.getInputStream(), "sitm");
					packItem[i].setValue("icolo", Item.getItemBgColor(packItem[i].getString("color")));
					String priString = packItem[i].getString("pnum").concat(packItem[i].getString("pnam"));
					packItem[i].setValue("sepr", priString);
				}
				// With 55 goods on these builds, flipPag then shows all 55 rows on page 0.
				NPC_PACKAGE_NUM = num;
				initNpcPagBuy(packItem);
			} else {
				num = pt.readShort();

				packItem = new Module[num];

				for (int i = 0; i < num; i++) {
					packItem[i] = new Module();
					packItem[i].init(pt.getInputStream(), "sitm");
				}
				NPC_PACKAGE_NUM = 40;
				initNpcPagBuy(packItem);
			}
			return true;
		case 3590:

			// The list screen is the one named by the player's tag (bgol or bilv), opened if it
			// isn't current. The first two shorts are the paging values.
			tag = Player.player.getString("tag");
			tempS = UI.getCurrentScreen();
			if (!tag.equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto(Player.player.getString("tag"), null);
			}
			list = (List) tempS.getWidget("list");
			MainFrame.instance.toRegeneratePage(list, pt.readShort(), pt.readShort(), tempS.getWidget("page"));
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				Module module = new Module();
				module.set("id", pt.readInt());
				// The second field of each row is read and discarded to keep the stream in step.
				pt.readUTF();
				module.set("left", pt.readInt());
				module.set("mid", pt.readInt());
				module.set("right", pt.readUTF());
				list.addItem(module);

			}
			MainFrame.instance.addListMoreItem(list);
			return true;
		case 3591:
			// Builds without text areas re-request the current page. The others update the chosen
			// row's count with the number stored as attribute inpt by
			// onMallBuyGoldOrSliverMessage.
			if(!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480()) {
				int type = "bgol".equals(UI.getCurrentScreen().name) ? 1 : 0;
				logicHandle.createProtocol((byte) 14,
						(byte) 6).writeByte(type).writeShort(
						MainFrame.instance.getCurPageBeq()).send();
			}else {
				MainFrame.instance.updateSelectModuleNum(UI.getCurrentScreen().getWidget("list"), selectCommodity,
						"mid", pt.getAttribute("inpt"));
			}
			return true;
		case 3593:
			tempS = UI.getCurrentScreen();
			if (!"mbuy".equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto("mbuy", Player.player);
			}
			list = (List) tempS.getWidget("pali");
			list.removeAllItems();
			// Builds without text areas keep the list in packItem and page it from 0. The others
			// add rows directly and disable com and buys until a row is focused.
			if(!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480()) {
				num = pt.readShort();
				packItem = new Module[num];
				for (int i = 0; i < num; i++) {
					packItem[i] = new Module();
					packItem[i].init(pt.getInputStream(), "sitm");
				}
				beginIndex = 0;
				flipPag(tempS, "pali");
			}else {
				MainFrame.instance.setWidgetEnabled(tempS, null, new String[] {"com", "buys" });
				num = pt.readShort();
				for (int i = 0; i < num; i++) {
					Module module = new Module();
					module.init(pt.getInputStream(), "sitm");
					Widget tempWidget = list.addItem(module);
					// When pnam equals the fixed unit text, pnum is shown whole in jy. Otherwise
					// priceConversion splits it across jy and yy.
					String punit = module.getString("pnam");
					if("Kim nguyên".equals(punit)){
						lable = (Label)tempWidget.getWidget("jy");
						lable.setText(module.getString("pnum"));
						
					}else{
						int price[] = priceConversion(module.getInt("pnum"));
						lable = (Label)tempWidget.getWidget("jy");
						lable.setText(price[0] + "");
						
						lable = (Label)tempWidget.getWidget("yy");
						lable.setText(price[1] + "");
					}
					
				
				}
			}
			return true;
		case 3595:
			// The player's own business list; the revoke button starts disabled until a row is
			// chosen.
			tempS = UI.getCurrentScreen();
			if (!"mbsy".equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto("mbsy", null);
			}
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				((ActionWidget)tempS.getWidget("cxjy")).setEnabled(false);
			}
			
			list = (List) tempS.getWidget("pmls");
			list.removeAllItems();
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				Module module = new Module();
				module.set("id", pt.readInt());
				module.set("left", pt.readUTF());
				module.set("mid", pt.readInt());
				module.set("right", pt.readInt());
				// The last field of each row is read and discarded.
				pt.readUTF();
				list.addItem(module);
			}
			return true;
		case 3596:
			// After a revoke, the chosen row's count is updated. When updateSelectModuleNum
			// returns false, the selection is dropped and, on isNokiaN97 and isAndroid480 builds,
			// revoke stays disabled.
			tempS = UI.getCurrentScreen();
			list = (List) tempS.getWidget("pmls");
			boolean showFlag = MainFrame.instance.updateSelectModuleNum(list, selectCommodity, "mid", selectCommodity
					.getObject("mid"));

			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				((ActionWidget)tempS.getWidget("cxjy")).setEnabled(showFlag);
			}
			
			if (!showFlag) {
				selectCommodity = null;
			}
			return true;
		case 3597:
			// putBackItem chooses which business screen to show when neither is current.
			tempS = UI.getCurrentScreen();
			if ("psgm".equals(putBackItem) && !"psgm".equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto("psgm", Player.player);
			} else if ("psmc".equals(putBackItem) && !"psmc".equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto("psmc", Player.player);
			}
			// Popups are closed before the list is rebuilt.
			MainMIDlet.removeAllPopupBox();
			num = pt.readShort();
			list = (List) tempS.getWidget("list");
			list.removeAllItems();
			Module[] paItems = new Module[num];
			for (int i = 0; i < num; i++) {
				paItems[i] = new Module();
				paItems[i].init(pt.getInputStream(), "sitm");
				// isNokiaN97 and isAndroid480 builds add rows with their price, and on psgm also
				// the row's num over 100.
				if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
					Widget tempWidget = list.addItem(paItems[i]);
					if ("psgm".equals(putBackItem)) {
						lable = (Label) tempWidget.getWidget("yp");
						lable.setText(paItems[i].getString("pnum"));
						lable = (Label) tempWidget.getWidget("sy");
						lable.setText(paItems[i].getString("num") + "/100");
					} else {
						lable = (Label) tempWidget.getWidget("yp");
						lable.setText(paItems[i].getString("pnum"));
					}
				}
			}
			
			// Other builds pad the list with empty rows up to NPC_PACKAGE_NUM. With 3 rows and 40
			// slots, 37 empty rows follow.
			if(!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480()) {
				// pad the list with empty slots up to the package size
				for (int i = 0; i < NPC_PACKAGE_NUM; i++) {
					if (i >= paItems.length) {
						list.addItem(new Module());
					} else {
						list.addItem(paItems[i]);
					}

				}
			}
			// The total price comes after the rows, then the remaining time.
			text = (Text) tempS.getWidget("tprice");
			text.setText(pt.readInt() + "");
			// The time is stored on the player, because the countdown task reads and lowers it
			// there each run. resolveTime splits it by 60 for display.
			int time = pt.readInt();
			Player.player.set("timer", time);
			text = (Text) tempS.getWidget("ftime");
			text.setText(resolveTime(time));
			// The countdown started matches the screen: 5261056 for psgm and 5261312 for psmc.
			if ("psgm".equals(tempS.name)) {
				Worker.instance.pushTask(this, 5261056, 0, 1000);
			} else if ("psmc".equals(tempS.name)) {
				Worker.instance.pushTask(this, 5261312, 0, 1000);
			}
			return true;
		case 3598:
			// Reply 3598 (14*256+14), after a buy, stops the psgm countdown and asks for a fresh
			// list.
			Worker.instance.removeTask(this, 5261056);
			requestRunBusinessList();
			return true;

		case 3599:
			// Reply 3599 (14*256+15), after a sale, does the same for psmc.
			Worker.instance.removeTask(this, 5261312);
			requestRunBusinessList();
			return true;

		case 3600:
			return true;

		case 3601:
			// Reply 3601 (14*256+17), after selling everything, also stops the psmc countdown and
			// reloads the list.
			Worker.instance.removeTask(this, 5261312);
			requestRunBusinessList();
			return true;

		case 4354:
			// Reads the team name, the leader's id (stored as teamid for the menu rules), the
			// members (id, name, grade, job code and score) and one more score shown in pscre.
			// Nothing is read when marit is not open.
			widget = MainMIDlet.getDesktopWidget("marit");
			if (widget == null)
				return true;
			framedata = widget.getDataProvider();
			String batTeamName = pt.readUTF();
			int batTeamLeader = pt.readInt();
			framedata.setValue("teamid", batTeamLeader);
			list = (List) widget.getWidget("mlist");
			list.removeAllItems();
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				data = new DataProvider();
				int playerid = pt.readInt();
				playername = pt.readUTF();
				grade = pt.readShort();
				str = pt.readUTF();
				int scroe = pt.readInt();
				data.setValue("playerid", playerid);
				data.setValue("playername", playername);
				data.setValue("grade", grade);
				data.setValue("scroe", scroe + "");
				data.setValue("left", playername);
				data.setValue("mid", grade);
				data.setValue("right", Config.jobName(str));
				list.addItem(data);
			}
			// Read after the members, so it must stay after the loop.
			int preScroe = pt.readInt();
			
			text = (Text) widget.getWidget("btname");
			if(null != text){
				text.setText(batTeamName);
			}
			
			text = (Text) widget.getWidget("pscre");
			if(null != text){
				text.setText(preScroe+"");
			}
			return true;
		case 4355:
			return true;
		case 4356:
		case 4357:
			// Replies 4356 and 4357 follow leave and dissolve; marit is closed when it is open.
			widget = MainMIDlet.getDesktopWidget("marit");
			if (widget != null) {
				UI.callActionMethod(new Method("!back"));
			}
			return true;
		case 4358:
		case 4361:
		case 4362:
			// Replies 4358, 4361 and 4362 ask again for the team with (17,2), so reply 4354
			// redraws the list.
			logicHandle.createProtocol((byte) 17, (byte) 2).send();
			return true;
		case 4359:
			// Ranking rows hold a team name and score.
			widget = MainMIDlet.getDesktopWidget("prli");
			if (widget == null)
				return true;
			list = (List) widget.getWidget("list");
			list.removeAllItems();
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				teamname = pt.readUTF();
				int score = pt.readInt();
				data = new DataProvider();
				data.setValue("left", teamname);
				data.setValue("right", score);
				list.addItem(data);
			}
			return true;
		case 4360:
			// Arena rows hold a name, role id and state byte.
			widget = MainMIDlet.getDesktopWidget("agst");
			if (widget == null)
				return true;
			list = (List) widget.getWidget("list");
			list.removeAllItems();
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				String tname = pt.readUTF();
				int roleid = pt.readInt();
				byte sate = pt.readByte();
				data = new DataProvider();
				StringBuffer sb = new StringBuffer();
				// State 0, 1 and any other value each pick one of three fixed texts, shown in
				// brackets after the name.
				sb.append(tname).append("(").append(
						(sate == 0 ? "Ch\u01b0a b\u1eaft \u0111\u1ea7u "
								: (sate == 1 ? "\u0110ang chi\u1ebfn \u0111\u1ea5u " : "\u0110\u00e3 k\u1ebft th\u00fac ")))
						.append(")");
				data.setValue("left", sb.toString());
				data.setValue("roleid", roleid);
				list.addItem(data);
			}
			return true;
		case 5378:
			// Reply 5378 (21*256+2) follows the jszb staging request and sets the hours text.
			num = pt.readShort();
			widget = MainMIDlet.getDesktopWidget("jszb");
			if(widget!=null){
				text = (Text)widget.getWidget("hours");
				text.setText(num+"gi\u1edd ");
			}
			return true;
		case 5631:
			// Fabao attribute update: the id and the count of tag and value pairs.
			int fbid = pt.readInt();
			short attnum = pt.readShort();
			
			// The fabao is looked up in the bags first; each pair is read into the item under its
			// tag, then the item is stored through updateToPackHash.
			Itemz itemz = getFabaoFromPag(fbid);
			if(itemz != null && !itemz.isNull()) {
				for(int i = 0;i < attnum;i++) {
					 tag = pt.readUTF();
					 itemz.getItem().set(tag, pt.getInputStream());
				}
				
				RoleFrame.instance.updateToPackHash("fb", (Item) itemz.getItem());
				
				getFabaoFromPag(fbid);
				
			}else {
				// not in the packages: the fabao held by the player
				Item fbitem = Player.player.getFbItem();
				// Otherwise the player's equipped fabao is updated when its id matches. When
				// neither matches, the pairs stay unread.
				if(fbitem != null && !fbitem.isNull() && fbid == fbitem.getId()) {
					for(int i = 0;i < attnum;i++) {
						 tag = pt.readUTF();
						fbitem.set(tag, pt.getInputStream());
					}
				}
				RoleFrame.instance.updateToPackHash("fb", fbitem);
			}

			// An open fblh screen is refreshed from zb00, which then shows the new level, the
			// matching getFabaoNhV value and the description.
			Widget currentScr = MainMIDlet.getDesktopWidget("fblh");
			if(currentScr != null) {
				Itemz itemz00 = (Itemz)Player.player.getValue("zb00");
				DataProvider currentDa = currentScr.getDataProvider();
				currentDa.setValue("fblel", itemz00.getItem().getInt("level"));
				currentDa.setValue("fbxwz", NPCFrame.instance.getFabaoNhV(itemz00.getItem().getInt("level")));
				currentDa.setValue("desc", itemz00.getItemFullDesc());
				
			}
			
			return true;
		default:
			return false;
		}

	}
	
	/**
	 * Searches bags 0 to PACKAGE_NUM-1, skipping 2, for an fb item with this id. Returns the real
	 * bag entry, not a clone, or null.
	 */
	private Itemz getFabaoFromPag(int id) {
		for(int  i =0;i < Player.PACKAGE_NUM;i++) {
			if(i == 2)continue;
			Itemz tempItemz = Player.player.getPackage(i).findFormPack("fb", id);
			if(tempItemz != null) {
				return tempItemz;
			}
		}

		return null;
	}


	/**
	 * arr is one ansVerc entry. The popup shows the NPC's animation and name, the time, the
	 * question id and the text.
	 */
	public void showQuestion(String[] arr) {
		DataProvider dp = new DataProvider();
		dp.setValue("anmt", RiskFrame.currentEntity.getAnimationModel().clone(null));
		dp.setValue("taker", RiskFrame.currentEntity.getName());
		dp.setValue("time", arr[0]);
		dp.setValue("ansid", arr[1]);
		dp.setValue("mess", arr[2]);
		PopupBox pb = MainMIDlet.showPopupBox("anst", dp);
		List meLi = (List) pb.getWidget("meli");
		meLi.removeAllItems();
		// entries from index 3 on are the answer choices
		for (int i = 3; i < arr.length; i++) {
			ListItem li = (ListItem) meLi.addItem(new DataProvider());
			li.setText(arr[i]);
			li.setOnAction("chansw(" + arr[1] + "," + arr[i] + ")");
		}
		// Focus does not wrap around from the last choice to the first.
		pb.getFocusManager().setLoop(false);
	}

	/**
	 * Returns false for every error reply.
	 */
	public boolean procError(Protocol pt) {
		return false;
	}

	/**
	 * Splits a count by 60 and pads the remainder to two digits: 125 gives 2, then 05, each
	 * followed by a fixed unit text.
	 */
	public String resolveTime(int sum) {
		int i = sum / 60;
		int b = sum % 60;
		return "" + i + "ph\u00fat " + (b < 10 ? "0" : "") + b + "gi\u00e2y ";
	}

	/**
	 * Opens nbuy, as a popup on Android, and shows page 0 of packItem.
	 */
	public void initNpcPagBuy(Module[] sellItem) {
		Widget desktop = null;
		if (MainMIDlet.isAndroid()) {
			desktop = MainMIDlet.showPopupBox("nbuy",Player.player);
		} else {
			desktop = MainMIDlet.setCurrentScreen("nbuy",Player.player);
		}
		beginIndex = 0;
		flipPag(desktop, "pali");
	}

	/**
	 * Clears the list and adds NPC_PACKAGE_NUM rows from packItem starting at beginIndex *
	 * NPC_PACKAGE_NUM, padding with empty Modules. With 55 goods and 40 per page, page 1 shows
	 * goods 40 to 54 and 25 empty rows.
	 */
	public void flipPag(Widget desktop, String puopName) {
		List packList = (List) desktop.getWidget(puopName);
		packList.removeAllItems();
		for (int i = 0; i < NPC_PACKAGE_NUM; i++) {
			if (beginIndex * NPC_PACKAGE_NUM + i >= packItem.length) {
				packList.addItem(new Module());
			} else {
				packList.addItem(packItem[beginIndex * NPC_PACKAGE_NUM + i]);
			}
		}
	}

	/**
	 * Pet chooser ptst over the pet clone. Any null caption skips the popup entirely.
	 */
	public void showPopupPetAttListScreen(String title, String leftTitle,
			String rigthTitle, DataProvider openDP) {
		if (title == null || leftTitle == null || rigthTitle == null)
			return;

		PopupBox box = MainMIDlet.loadPopupBox("ptst", openDP);

		((ActionWidget) box.getWidget("title")).setText(title);
		((Label) box.getWidget("ltme")).setText(leftTitle);
		((Label) box.getWidget("rtme")).setText(rigthTitle);
		List petList = (List) box.getWidget("ptlt");

		// opttag comes from the caller's data and decides what the right column shows.
		String opttag = openDP.getStringValue("opttag");

		int num = Player.player.getPetClone().size();
		for (int i = 0; i < num; i++) {

			Ghost ghost = (Ghost) Player.player.getPetClone().elementAt(i);
			ghost.setValue("left", ghost.getName());
			// For the six listed tags the right column shows that attribute of each pet; otherwise
			// it shows the grade.
			if ("sdzz".equals(opttag) || "wgzz".equals(opttag) || "fgzz".equals(opttag) ||
				"hpzz".equals(opttag) || "wfzz".equals(opttag) || "ffzz".equals(opttag)) {
				ghost.setValue("right", ghost.getString(opttag));
			} else {
				ghost.setValue("right", ghost.getGrade());
			}
			petList.addItem(ghost);
		}

		MainMIDlet.showPopupBox(box);
	}

	/**
	 * Skill chooser built from the pet's skills. Any null caption skips it.
	 */
	public void showPopupPetSaveSkillListScreen(Ghost ghost, String title,
			String leftTitle, String rigthTitle, boolean needAddNull) {
		if (title == null || leftTitle == null || rigthTitle == null)
			return;

		PopupBox box = MainMIDlet.loadPopupBox("ptst", ghost);

		((ActionWidget) box.getWidget("title")).setText(title);
		((Label) box.getWidget("ltme")).setText(leftTitle);
		((Label) box.getWidget("rtme")).setText(rigthTitle);
		List petList = (List) box.getWidget("ptlt");

		// The right column takes one of two fixed texts, the second when zylx is bdjn.
		for(LinkedListItem item = ghost.getPetSkil().getFirst();item != null;item = item.getNext()) {
			Item tp = (Item)item;
			tp.setValue("left", tp.getName());
			String zylx = tp.getString("zylx");
			String s = "Ch\u1ee7 \u0111\u1ed9ng";
			if ("bdjn".equals(zylx)) {
				s = "B\u1ecb \u0111\u1ed9ng";
			}
			tp.setValue("right", s);
			petList.addItem(tp);
		}
		// needAddNull adds a final row with zylx cancel, which the pths handler reads as clearing
		// the kept skill.
		if (needAddNull) {
			Item tp = new Item();
			tp.setValue("left", "Kh\u00f4ng");
			tp.setValue("zylx", "cancel");
			petList.addItem(tp);
		}

		MainMIDlet.showPopupBox(box);
	}

	/**
	 * True when any target of the task is of type equp or pequp.
	 */
	private boolean checkSjItem(Task tk) {
		LinkedList dst = tk.getTaskTarget();
		for(LinkedListItem item = dst.getFirst();item != null;item = item.getNext()) {
			Module tt = (Module)item;
			String type = tt.getType();
			if ("equp".equals(type) || "pequp".equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any target of the task is of type bpet.
	 */
	protected boolean checkSjPet(Task tk) {
		LinkedList dst = tk.getTaskTarget();
		for(LinkedListItem item = dst.getFirst();item != null;item = item.getNext()) {
			Module tt = (Module)item;
			String type = tt.getType();
			if ("bpet".equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the task has at least one optional reward.
	 */
	protected boolean checkSTAward(Task tk) {
		LinkedList dst = tk.getTaskOptionalReward();
		if (dst.getFirst() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Hands in a task that the player holds, when the given task's state is over or the held one's
	 * is fin. The data carries the task, a tbuf list for the items and pets handed in, and reward
	 * id 0. Item targets are asked for first, then pet targets, then the reward choice. Each later
	 * screen continues the chain, and the last step is turnedOverToTheTask.
	 */
	public void deliveryOfTasks(Task curTask) {
		Task tk = Player.player.getTask(curTask.getId());
		if (tk == null) {
			MainMIDlet.info("B\u1ea1n ch\u01b0a nh\u1eadn nhi\u1ec7m v\u1ee5 n\u00e0y");
			return;
		}

		if ("over".equals(curTask.getString("state")) ||
			"fin".equals(tk.getString("state"))) {
			DataProvider dp = new DataProvider();
			dp.setValue("task", tk);
			dp.setValue("tbuf", new LinkedList());
			dp.setValue("awid", new Integer(0));
			// Only one step starts here; the item screen's payitem goes on to pets and rewards.
			if (checkSjItem(tk)) {
				showDeliverItemTaskScreen(dp);
				return;
			}
			if (checkSjPet(tk)) {
				if (MainMIDlet.isAndroid()) {
					showDeliverPetListTaskTouchScreen(dp);
				} else {
					showDeliverPetListTaskScreen(dp);
				}

				return;
			}
			if (checkSTAward(tk)) {
				showSelectTaskRewardTaskScreen(dp);
				return;
			}
			turnedOverToTheTask(dp);
		}
	}

	/**
	 * Touch-free builds use the shared pet chooser, marked sjcw so its choice is routed to the
	 * hand-in flow.
	 */
	protected void showDeliverPetListTaskScreen(DataProvider openDP) {
		openDP.setValue("opttag", "sjcw");
		showPopupPetAttListScreen("Ch\u1ecdn th\u00fa nu\u00f4i", "T\u00ean th\u00fa nu\u00f4i",
				"C\u1ea5p th\u00fa nu\u00f4i", openDP);
	}

	/**
	 * Android shows the pypt popup directly; the first pet is selected so paypet always has a pet
	 * when the list isn't empty.
	 */
	protected void showDeliverPetListTaskTouchScreen(DataProvider openDP) {
		boolean t = false;
		openDP.setValue("opttag", "sjcw");
		PopupBox box = MainMIDlet.showPopupBox("pypt", openDP);
		List petList = (List) box.getWidget("ptst");

		int num = Player.player.getPetClone().size();
		for (int i = 0; i < num; i++) {
			Ghost ghost = (Ghost) Player.player.getPetClone().elementAt(i);
			ghost.setValue("left", ghost.getName());
			petList.addItem(ghost);
			// the first pet is preselected and its description shown
			if (!t) {
				t = true;
				openDP.setValue("pet", ghost);
				TextArea desc = (TextArea) box.getWidget("desc");
				desc.setText(Itemz.getPetSimpleDesc(ghost));
			}
		}
	}
	
	/**
	 * Acts only on the risk scene with the ptst chooser on top, and only for its sjcw list. A pet
	 * choice opens the pypt hand-in screen.
	 */
	private boolean onDeliverPetListTaskScreen(Object key, Object[] params) {
		Screen desk = UI.getCurrentScreen();
		if (!"risk".equals(desk.name)) {return false;}
		PopupBox currentPopBox = UI.getTopPopupBox();
		// Other ptst choosers, such as the fusion ones, fall through to their own handlers.
		if (currentPopBox == null || !"ptst".equals(currentPopBox.name)) {return false;}
		if ("stobj".equals(key)) {
			DataProvider dataProvider = currentPopBox.getDataProvider();
			if (dataProvider == null) {return false;}
			String opttag = dataProvider.getStringValue("opttag");
			if (!"sjcw".equals(opttag)) {return false;}
			Ghost pet = (Ghost) params[0];
			dataProvider.setValue("pet", pet);
			showDeliverPetTaskScreen(dataProvider);
			return true;
		} else if ("ptclose".equals(key)) {
			Player.player.freePackageClone();
			Player.player.freePetClone();
			return true;
		}
		return false;
	}
	
	/**
	 * pypt opens with the pet as its data, then is rebound to the whole hand-in data so paypet can
	 * read task and tbuf.
	 */
	private void showDeliverPetTaskScreen(DataProvider dataProvider) {
		if (dataProvider == null) {return;}
		Ghost pet = (Ghost) dataProvider.getValue("pet");
		if (pet == null) {return;}
		Screen payPetScreen = (Screen) MainMIDlet.showAuto("pypt", pet);
		payPetScreen.setDataProvider(dataProvider);
	}

	/**
	 * pypt hand-in. paypet adds the pet to tbuf and continues to the reward choice or the hand-in.
	 */
	private boolean onDeliverPetTaskScreen(Object key, Object[] params) {
		Widget neobbw = MainMIDlet.getDesktopWidget("pypt");
		if (neobbw == null) {return false;}
		// Android also handles closing and choosing another pet inside pypt.
		if (MainMIDlet.isAndroid()) {
			if ("ptclose".equals(key)) {
				Player.player.freePackageClone();
				Player.player.freePetClone();
				return true;
			} else if ("seltpet".equals(key)) {
				DataProvider dataProvider = neobbw.getDataProvider();
				String opttag = dataProvider.getStringValue("opttag");
				if (!"sjcw".equals(opttag)) {return false;}
				Ghost pet = (Ghost) params[0];
				dataProvider.setValue("pet", pet);
				TextArea desc = (TextArea) neobbw.getWidget("desc");
				desc.setText(Itemz.getPetSimpleDesc(pet));
				return true;
			}
		}
		if ("paypet".equals(key)) {
			DataProvider dataProvider = neobbw.getDataProvider();
			// Other builds go back and close a popup before continuing.
			if (!MainMIDlet.isAndroid()) {
				UI.callActionMethod(new Method("!back"));
				MainMIDlet.removePopupBox();
			}
			Ghost pet = (Ghost) dataProvider.getValue("pet");
			((LinkedList) dataProvider.getValue("tbuf")).add(pet);
			// The task is looked up again among the player's tasks before checking for rewards.
			int taskId = ((Task) dataProvider.getValue("task")).getId();
			Task tk = Player.player.getTask(taskId);
			if (checkSTAward(tk)) {
				showSelectTaskRewardTaskScreen(dataProvider);
				return true;
			}
			turnedOverToTheTask(dataProvider);
			return true;
		}
		return false;
	}

	/**
	 * Five empty hand-in cells, it01 to it05. pag3 shows only for VIP players, and pag0 is clicked
	 * to show bag 0.
	 */
	protected void showDeliverItemTaskScreen(DataProvider curDp) {
		curDp.setValue("info", "");
		curDp.setValue("it01", new Itemz());
		curDp.setValue("it02", new Itemz());
		curDp.setValue("it03", new Itemz());
		curDp.setValue("it04", new Itemz());
		curDp.setValue("it05", new Itemz());

		// Package data is prepared before the popup lists the bags.
		ItemFrame.instance.initPackData();
		Widget o = MainMIDlet.showPopupBox("pypp", curDp);
		ListItem pop = (ListItem) o.getWidget("pag3");
		pop.setVisible(Player.player.isVip());
		pop = (ListItem) o.getWidget("pag0");
		pop.processActionEvent();
	}

	/**
	 * Item hand-in popup pypp and its item menus.
	 */
	protected boolean onDeliverItemTaskScreen(Object key, Object[] params) {
		Widget neobbw = MainMIDlet.getDesktopWidget("pypp");
		if (neobbw == null) {return false;}
		// While pypp is on top it takes every action and returns true even for unknown keys. When
		// the sjmu menu or an alert is on top, only the item actions run.
		PopupBox topBox = UI.getTopPopupBox();
		if ("pypp".equals(topBox.name)) {
			DataProvider dataProvider = topBox.getDataProvider();
			if ("payitem".equals(key)) {
				int tkid = ((Task) dataProvider.getValue("task")).getId();
				Task tk = Player.player.getTask(tkid);
				if (checkSjPet(tk)) {
					if (MainMIDlet.isAndroid()) {
						showDeliverPetListTaskTouchScreen(dataProvider);
					} else {
						showDeliverPetListTaskScreen(dataProvider);
					}
					return true;
				}
				if (checkSTAward(tk)) {
					showSelectTaskRewardTaskScreen(dataProvider);
					return true;
				}
				turnedOverToTheTask(dataProvider);
				return true;
			} else if ("chag".equals(key)) {
				if (params.length > 0) {
					int index = Integer.parseInt((String) params[0]);
					packageID = (short) index;
					ItemFrame.instance.chageBagPopup(index, 1);
				} else {
					// cycle to the next bag; bag 3 is only available to VIP players
					packageID++;
					if (packageID == 3) {
						packageID = Player.player.isVip() ? 3 : 0;
					} else if (packageID > 3) {
						packageID = 0;
					}
					ListItem pop = (ListItem) neobbw.getWidget("pag" + packageID);
					pop.processActionEvent();
				}
				return true;
			} else if ("gdes".equals(key)) {
				Itemz itemDesZ = (Itemz) params[0];
				String nameTemp = "";
				if (!itemDesZ.isNull()) {
					nameTemp = itemDesZ.getItemName() + "x"
							+ itemDesZ.getNumber();
				}
				((Label) neobbw.getWidget("info")).setText(nameTemp);
				return true;
			} else if ("menu".equals(key)
					|| "mine".equals(key)) {
				// menu is for a bag item to hand in and mine for one already in a cell; an empty
				// cell does nothing.
				Itemz itemz = (Itemz)params[0];
				if (itemz.isNull()) {
					return true;
				}
				// Android版本
				if (MainMIDlet.isAndroid()) {
					// Android uses an alert whose button passes the popup back as sjsect or
					// loseit. The alert's data is the item.
					if("menu".equals(key)){
						PopupBox  meagPox=MainMIDlet.alert(itemz.getItemFullDesc(), new String[]{"V\u1eadt ph\u1ea9m giao n\u1ed9p"}, new String[]{"sjsect(#pypp)"});
						meagPox.setDataProvider(itemz);
					}else if("mine".equals(key)){
						PopupBox  meagPox=MainMIDlet.alert(itemz.getItemFullDesc(), new String[]{"B\u1ecf l\u1ea1i h\u00e0nh trang"}, new String[]{"loseit(#pypp)"});
						meagPox.setDataProvider(itemz);
					}
				} else if(MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
					// isAndroid480 and isNokiaN97 builds show the description and only the
					// matching action, tm2 or tm3.
					PopupBox sjmuPopbox = ((PopupBox) neobbw).getBufferPopupBox("sjmu");
					((TextArea) sjmuPopbox.getWidget("desc")).setText(itemz.getItemFullDesc());
					if ("menu".equals(key)) {
						((ListItem) sjmuPopbox.getWidget("tm2")).setVisible(true);
						((ListItem) sjmuPopbox.getWidget("tm3")).setVisible(false);
					} else {
						((ListItem) sjmuPopbox.getWidget("tm2")).setVisible(false);
						((ListItem) sjmuPopbox.getWidget("tm3")).setVisible(true);
					}
					sjmuPopbox.setDataProvider(itemz);
					MainMIDlet.showPopupBox(sjmuPopbox);
				} else {
					PopupBox sjmuPopbox = ((PopupBox) neobbw).getBufferPopupBox("sjmu");
					if ("menu".equals(key)) {
						((ListItem) sjmuPopbox.getWidget("tm1")).setVisible(true);
						((ListItem) sjmuPopbox.getWidget("tm2")).setVisible(true);
						((ListItem) sjmuPopbox.getWidget("tm3")).setVisible(false);
					} else {
						((ListItem) sjmuPopbox.getWidget("tm1")).setVisible(true);
						((ListItem) sjmuPopbox.getWidget("tm2")).setVisible(false);
						((ListItem) sjmuPopbox.getWidget("tm3")).setVisible(true);
					}
					sjmuPopbox.setDataProvider(itemz);
					MainMIDlet.showPopupBox(sjmuPopbox);
				}
				return true;
			} else if ("sjwpback".equals(key)) {
				// Leaving releases both clones and removes pypp.
				Player.player.freePackageClone();
				Player.player.freePetClone();
				neobbw.remove();
				return true;
			}
			return true;
		} else if ("sjmu".equals(topBox.name) || "alert".equals(topBox.name)) {
			// The menu or alert carries the clicked item as its data.
			Itemz itemz = (Itemz) topBox.getDataProvider();
			if("xxinfo".equals(key)){
				ItemFrame.showFullInfo(itemz.getItemFullDesc());
				return true;
			}else if ("sjsect".equals(key)) {
				// Moves the whole stack into the first free cell. The cell gets a copy with pkid
				// set to the source bag and is added to tbuf, and the full count leaves the bag
				// clone. When all five cells are used, only a message is shown.
				PopupBox temp = (PopupBox) params[0];
				Itemz pagitemz = searchPopupBoxPYPPFreeItemzTag(temp.getDataProvider());
				if(pagitemz == null){
					MainMIDlet.info("B\u1ea3ng v\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea7y");
					return true;
				}
				itemz.clone(pagitemz);
				((LinkedList)temp.getDataProvider().getValue("tbuf")).add(pagitemz);
				// remember the source bag so the item can be returned there
				pagitemz.set("pkid", packageID);
				Player.player.getPackageClone(packageID)
						.subItemz(itemz.getIndex(),itemz.getCate(),itemz.getItemId(), itemz.getNumber(),
								"Tr\u1ea3 nhi\u1ec7m v\u1ee5 ");
				pagitemz.update();
				return true;
			}else if("loseit".equals(key)){
				// Takes a cell's item back: it leaves tbuf, the cell is emptied, and a copy
				// returns to the bag recorded in pkid.
				Itemz lostItemz = new Itemz();
				itemz.clone(lostItemz);
				LinkedList list = ((LinkedList)((PopupBox) params[0]).getDataProvider().getValue("tbuf"));
				list.remove(itemz);
				itemz.setNull();
				Player.player.getPackageClone(lostItemz.getInt("pkid")).addItemz(lostItemz);
				lostItemz.update();
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * The first empty cell among it01 to it05, in that order, or null when all five hold items.
	 */
	public Itemz searchPopupBoxPYPPFreeItemzTag(DataProvider dp) {
		String[] itds = new String[]{
				"it01", "it02","it03", "it04","it05",
		};
		for(int i=0;i<itds.length;i++){
			Itemz itemz = (Itemz)dp.getValue(itds[i]);
			if (itemz.isNull()) {return itemz;}
		}
		return null;
	}

	/**
	 * Lists the task's optional rewards in tkrw; each row is a reward module.
	 */
	protected void showSelectTaskRewardTaskScreen(DataProvider openDP) {
		PopupBox pb = MainMIDlet.loadPopupBox("tkrw", openDP);
		MainMIDlet.showPopupBox(pb);

		Task tk = (Task) openDP.getValue("task");
		Task task = Player.player.getTask(tk.getId());
		List list = (List) pb.getWidget("rwlt");
		LinkedList entrys = task.getTaskOptionalReward();

		for(LinkedListItem item = entrys.getFirst();item != null;item = item.getNext()) {
			list.addItem((Module)item);
		}
	}

	/**
	 * Reward choice tkrw. selectrw stores the chosen reward's awid in the hand-in data and hands
	 * in. Without a choice nothing is sent, though Android still closes its popups.
	 */
	private boolean onSelectTaskRewardTaskScreen(Object key, Object[] params) {
		Widget neobbw = MainMIDlet.getDesktopWidget("tkrw");
		if (neobbw == null) {return false;}
		DataProvider curDataProvider = neobbw.getDataProvider();
		// des on isNokiaN97 and isAndroid480 builds only records the selection; other builds show
		// name x num.
		if ("des".equals(key)) {
			selectCommodity = (Module) params[0];
			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()){
			}else{
				String txt = "";
				if (selectCommodity == null || selectCommodity.isNull()) {
				} else {
					txt = selectCommodity.getName() + "x"+ selectCommodity.getInt("num") + "";
				}
				((Label) neobbw.getWidget("rwif")).setText(txt);
			}
			return true;
		} else if ("look".equals(key)) {
			selectCommodity = (Module) params[0];
			ItemFrame.instance.seachItemInfo("" + selectCommodity.getId(),selectCommodity.getType());
			return true;
		} else if ("selectrw".equals(key)) {
			if(MainMIDlet.isAndroid()){
				MainMIDlet.removeAllPopupBox();
			}
			if (selectCommodity == null || selectCommodity.isNull()) {
				return true;
			}
			curDataProvider.setValue("awid", selectCommodity.getInt("awid"));
			turnedOverToTheTask(curDataProvider);
			return true;
		} else if ("szrwjlback".equals(key)) {
			Player.player.freePackageClone();
			Player.player.freePetClone();
			return true;
		}
		return false;
	}

	// sends the request to accept the task
	public void acceptTheTask(Task task) {
		// Null or empty tasks are ignored. Otherwise (8,1) is sent with the task id.
		if (task == null || task.isNull()) {return;}
		logicHandle.createProtocol((byte) 8, (byte) 1)
				.writeInt(task.getIntValue("id")).send();
	}


	/**
	 * 任务对话结果操作
	 * 交任务
	 */
	protected void turnedOverToTheTask(DataProvider dataProvider){
		// Packet (8,4) holds the task id, a count byte, each entry, then the reward id. A pet
		// entry is -1, -1, pet and the pet id; an item entry is its pkid, cell, cate and id. Two
		// items with no reward give count 2, two item entries and reward 0.
		Task task = (Task)dataProvider.getValue("task");
		if (task == null) {
			return;
		}
		int taskId = task.getIntValue("id");
		Protocol pt = logicHandle.createProtocol((byte) 8, (byte) 4);
		pt.writeInt(taskId);
		LinkedList taskList = (LinkedList) dataProvider.getValue("tbuf");
		int taskAimSize = 0;
		// A null or empty tbuf sends a count of 0 and no entries.
		if (taskList != null && !taskList.isEmpty()) {
			taskAimSize = taskList.getLength();

		}
		pt.writeByte(taskAimSize);
		for (LinkedListItem currentItem = taskList == null ? null : taskList.getFirst(); currentItem != null; currentItem = currentItem.getNext()) {
			Module item = (Module) currentItem;
			if (item instanceof Ghost) {
				pt.writeByte(-1);
				pt.writeShort(-1);
				pt.writeUTF("pet");
				pt.writeInt(item.getId());
			} else {
				pt.writeByte(item.getByte("pkid"));
				Itemz itemz = (Itemz) item;
				pt.writeShort(itemz.getIndex());
				pt.writeUTF(itemz.getCate());
				pt.writeInt(itemz.getItemId());
			}
		}
		int rewardId = dataProvider.getIntValue("awid");
		pt.writeInt(rewardId);
		pt.send();
		// Runs right after the send, without waiting for a reply. The package and pet clones are
		// released, the hand-in popup closed and the player is set to no-battle.
		Player.player.freePackageClone();
		Player.player.freePetClone();
		Widget pypp = MainMIDlet.getDesktopWidget("pypp");
		if (pypp != null) {
			pypp.remove();
		}
		Player.player.setNoBattle();
	}
	/**
	 * sltextfield with a command and a field. createbp sends (12,1), chagbppost and chagbpaim send
	 * (12,24) with byte 0 or 1, and creatarena sends (17,1).
	 */
	private boolean onProcessTextFieldScreen(Object identifier,Object[] arguments){
		if(!"sltextfield".equals(identifier))
			return false;
		//创建帮派
		if("createbp".equals(arguments[0])){
			TextField getTextField = (TextField)arguments[1];
			logicHandle.createProtocol((byte) 12, (byte) 1).writeUTF(((ActionWidget)getTextField).getText()).send();
			return true;
		}else if("chagbppost".equals(arguments[0])){
			TextField getTextField = (TextField)arguments[1];
			logicHandle.createProtocol((byte) 12, (byte) 24).writeByte(0).writeUTF(((ActionWidget)getTextField).getText()).send();
			return true;
		}else if("chagbpaim".equals(arguments[0])){
			TextField getTextField = (TextField)arguments[1];
			logicHandle.createProtocol((byte) 12, (byte) 24).writeByte(1).writeUTF(((ActionWidget)getTextField).getText()).send();
			return true;
		}
		//创建门派
		else if("creatarena".equals(arguments[0])){
			TextField getTextField = (TextField)arguments[1];
			logicHandle.createProtocol((byte) 17, (byte) 1).writeUTF(((ActionWidget)getTextField).getText()).send();
			return true;
		}
		// Any sltextfield action is consumed, even with an unknown command.
		return true;
	}
	//----------------------------------------------------------------------------------------
	protected boolean onDeportSaveMessage(Object identifier,Object[] arguments){
		// Depot store popup sdepot over the real bags. saveitem sends (7,5) with the bag and cell,
		// and reply 1797, which is 7*256+5, clears selectItemz. savemoney, and onac on some
		// builds, send (7,9) with an amount.
		Widget screenWidget = MainMIDlet.getDesktopWidget("sdepot");
		if (screenWidget == null) {
			return false;
		}
		if ("swjclose".equals(identifier)) {

			return true;
			//选中物品
		}else if("gdes".equals(identifier)){
			// The focused cell becomes the selection. gname is a Text on isNokiaN97 and
			// isAndroid480 builds and a Label elsewhere.
			selectItemz = (Itemz)arguments[0];
			String nameTemp = "";
			if(selectItemz != null && !selectItemz.isNull())
				nameTemp = new StringBuffer().append(selectItemz.getItemName()).append("x").append(selectItemz.getNumber()).toString();
			//N97,平板版本
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
				((Text)screenWidget.getWidget("gname")).setText(nameTemp);
			else
				((Label)screenWidget.getWidget("gname")).setText(nameTemp);

			return true;
		}else if("seltitems".equals(identifier)){
			// An alert with the item's text and a button that sends saveitem.
			selectItemz= (Itemz)arguments[0];
			if(selectItemz.isNull())
				return true;
			MainMIDlet.alert(selectItemz.getItemFullDescAndroidNumber(),new String[]{"G\u1eedi v\u1eadt ph\u1ea9m"},new String[]{"saveitem"});
			return true;
		}
		else if("chag".equals(identifier)){
			// Changing bags drops the selection, so saveitem cannot send a cell from the previous
			// bag.
			selectItemz = null;
			if(arguments.length > 0){
				//直接跳到某个包
				int id = Integer.parseInt((String)arguments[0]);
				packageID = (short)id;
				ItemFrame.instance.chageBagNoClone(id, 1);
			}else{
				packageID ++ ;
				if(packageID == 2){
					packageID = (Player.player.isVip())?3:0;
				}else {
					if(packageID > 3)
						packageID = 0;
				}
				ListItem pag0 = (ListItem)screenWidget.getWidget("pag"+packageID);
				pag0.processActionEvent();
			}
			return true;
		}else if("smenu".equals(identifier)){
			//需要弹出一个popu管理
			PopupBox menuPopbox = ((PopupBox)screenWidget).getBufferPopupBox("sdemu");
			// The sdemu menu hides its info and save entries for an empty cell.
			Itemz  data = (Itemz)arguments[0];
			selectItemz = data ;
			//没有数据不显示
			menuPopbox.getWidget("mesg").setVisible(!data.isNull());
			menuPopbox.getWidget("save").setVisible(!data.isNull());
			MainMIDlet.showPopupBox(menuPopbox);
			return true;
		}else if("mesg".equals(identifier)){
			//显示详细属性
			if(selectItemz != null && !selectItemz.isNull())
				ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
			return true;
		}else if("saveitem".equals(identifier)){
			//物品存仓库
			if (selectItemz != null && !selectItemz.isNull())
				logicHandle.createProtocol((byte) 7, (byte) 5).writeByte(packageID).writeShort(selectItemz.getIndex()).send();
			return true;
		}else if("saveslver".equals(identifier)){
			//银两存入
			MainMIDlet.initInput("", 1, Player.player.getInt("slver"), screenWidget.getWidget("cryl"), null);
			// The silver amount is typed into cryl, between 1 and the player's slver.
			return true;
		}else if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments)){
			return true;
		}
		//虚拟键盘确定,非N97,非安卓版本处理
		else if("onac".equals(identifier)){
			// Only builds without Android or text areas send from onac; on the others onac does
			// nothing here.
			if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()){
				int num = MainMIDlet.getInputNum();
				if(num > 0){
					logicHandle.createProtocol((byte) 7, (byte) 9).writeInt(num).send();
				}
			}
			return true;
		}
		else if("savemoney".equals(identifier)){//存入银两
			ActionWidget widget = (ActionWidget)screenWidget.getWidget("cryl");
			String slver = ((TextField)widget).getText();
			// Empty, zero or negative text sends nothing.
			if(slver ==null || "".equals(slver) || Integer.parseInt(slver) <= 0)
				return true;

			// The field is set back to 0 before the request goes out.
			widget.setText("0");
			//给服务器发请求啦
			logicHandle.createProtocol((byte) 7, (byte) 9).writeInt(Integer.parseInt(slver)).send();
			return true;
		}

		return false ;
	}

	//-----------------------------------------------仓库管理窗口---------
	/**
	 * 包括领出物品，领出银两
	 * @param identifier
	 * @param arguments
	 * @return
	 */
	private boolean onDeportOutMessage(Object identifier,Object[] arguments){
		// Depot take-out popup rdepot. outitem sends (7,4) with the bag and cell, and reply 1796
		// clears the selection. outmoney and pickmoney send (7,10), and reply 1802 updates the
		// money text.
		Widget screenWidget = MainMIDlet.getDesktopWidget("rdepot");
		if(screenWidget == null)
			return false;

		if("gdes".equals(identifier)){
			selectItemz = (Itemz)arguments[0];
			String nameTemp = "";
			if(selectItemz != null && !selectItemz.isNull())
				nameTemp = new StringBuffer().append(selectItemz.getItemName()).append("x").append(selectItemz.getNumber()).toString();
			//N97,平板版本
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
				((Text)screenWidget.getWidget("gname")).setText(nameTemp);
			else
				((Label)screenWidget.getWidget("gname")).setText(nameTemp);

			return true;
		}else if("rmenu".equals(identifier)){

			// An empty cell opens nothing. Builds without text areas show the rdemu menu; others
			// show an alert with a take-out button.
			Itemz data = (Itemz)arguments[0];
			selectItemz = data ;
			if(selectItemz == null || selectItemz.isNull())
				return true;
			if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()){

				PopupBox menuPopbox = ((PopupBox)screenWidget).getBufferPopupBox("rdemu");
				menuPopbox.setDataProvider(data);
				//没有数据不显示
				menuPopbox.getWidget("desc").setVisible(!data.isNull());
				menuPopbox.getWidget("pick").setVisible(!data.isNull());
				MainMIDlet.showPopupBox(menuPopbox);
			}else{

				MainMIDlet.alert(selectItemz.getItemFullDescAndroidNumber(),new String[]{"L\u1ea5y v\u1eadt ph\u1ea9m"},new String[]{"outitem"});
			}
			return true;
		}else if("desc".equals(identifier)){
			//显示详细属性
			if(selectItemz != null && !selectItemz.isNull())
				ItemFrame.showFullInfo(selectItemz.getItemFullDesc());
			return true;
		}else if("seltoutitem".equals(identifier)){
			// Same alert as rmenu, reached from a direct selection.
			selectItemz= (Itemz)arguments[0];
			if(selectItemz.isNull())
				return true;
			MainMIDlet.alert(selectItemz.getItemFullDescAndroidNumber(),new String[]{"L\u1ea5y v\u1eadt ph\u1ea9m"},new String[]{"outitem"});
			return true;
		}else if("outitem".equals(identifier)){
			//物品从仓库拿
			if(selectItemz != null && !selectItemz.isNull())
				logicHandle.createProtocol((byte) 7, (byte) 4).writeByte(packageID).writeShort(selectItemz.getIndex()).send();

			return true;
		}//--------------------------------------------银币领出----------
		else if("outmoney".equals(identifier)){
			// The amount is capped at the depot money currently shown in mon.
			MainMIDlet.initInput("", 1, Integer.parseInt(((Text)screenWidget.getWidget("mon")).getText()), screenWidget.getWidget("ckqc"),null);
			return true;
		}else if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments)){
			return true;
		}
		//虚拟键盘确定,非N97,非安卓版本处理
		else if("onac".equals(identifier)){
			// As on the store popup, only builds without Android or text areas send from onac.
			if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()){
				int num = MainMIDlet.getInputNum();
				if(num > 0){
					logicHandle.createProtocol((byte) 7, (byte) 10).writeInt(num).send();
				}
			}
			return true;
		}
		else if("pickmoney".equals(identifier)){
			// Empty, zero or negative text sends nothing, and the field resets to 0 before the
			// request.
			ActionWidget widget = (ActionWidget)screenWidget.getWidget("ckqc");
			String slver = ((TextField)widget).getText();
			if(slver ==null || "".equals(slver) || Integer.parseInt(slver) <= 0)
				return true;

			widget.setText("0");
			//给服务器发请求啦
			logicHandle.createProtocol((byte) 7, (byte) 10).writeInt(Integer.parseInt(slver)).send();
			return true;
		}
		return false ;
	}

	/**
	 * 出售金币页面
	 * @param identifier
	 * @param arguments
	 * @return
	 */
	private boolean onMallSaleGoldMessage(Object identifier,Object[] arguments){
		// Gold sale screen sgol, with price and quantity entry, a total and a fee, and sale
		// sending the order.
		Screen screen = UI.getCurrentScreen();
		if(!"sgol".equals(screen.name))//出售金币
			return false ;
		// Input events go to the virtual keyboard first.
		if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments))
			return true ;
		if("saleprice".equals(identifier)){//单价输入
			//输入单价，不能超过输入框最大限制值
			TextField textField = (TextField)screen.getWidget("prce");
			// The price input is capped at the max size set on prce.
			MainMIDlet.initInput("", 1, textField.getMaxSize(), textField,"Nh\u1eadp \u0111\u01a1n gi\u00e1");
			return true ;
		}else if("salenum".equals(identifier)){
			//拥有最大的金币量
			MainMIDlet.initInput("", 1, Player.player.getInt("jyb"), screen.getWidget("num"),null);
			// Quantity is capped at the player's jyb.
			return true ;
		}else if("count".equals(identifier) || "onac".equals(identifier)){
			//现实自动计算总价
			String priceText = ((TextField)screen.getWidget("prce")).getText();
			// A null field counts as 0.
			String numText = ((TextField)screen.getWidget("num")).getText();
			priceText = priceText == null ? "0" : priceText;
			numText = numText == null ? "0" : numText ;
			int price = Integer.parseInt(priceText);
			int number = Integer.parseInt(numText);
			// Total is price*number and the fee is total/50: price 30 and quantity 100 give 3000
			// and 60.
			int totalPrice = price * number ;
			((Text)screen.getWidget("tprce")).setText(new StringBuffer().append(totalPrice).append("").toString());
			((Text)screen.getWidget("fee")).setText(new StringBuffer().append(totalPrice/50).append("").toString());//给出服务费用
			return true ;
		}else if("sale".equals(identifier)){//提交信息
			// Gold orders carry a leading 1.
			sendOrder(screen, 1);
			return true ;
		}
		return false ;
	}

	/**
	 * Sends the screen's price and quantity as command 14/8, shared by the gold screen (leading
	 * byte 1) and the silver one (0). An empty or unparsable field sends nothing.
	 */
	private void sendOrder(Screen screen, int gold) {
		int price;
		int number;
		try {
			price = Integer.parseInt(((TextField)screen.getWidget("prce")).getText());
			number = Integer.parseInt(((TextField)screen.getWidget("num")).getText());
		} catch (NumberFormatException e) {
			return ;
		}
		// Request (14,8) holds the gold flag, the price and the quantity, in that order.
		logicHandle.createProtocol((byte) 14, (byte) 8).writeByte(gold).writeInt(price).writeInt(number).send();
	}

	/**
	 * Silver screen silv: the same total and fee math as sgol, and buy sends the order with a
	 * leading 0.
	 */
	private boolean onMallSaleSilverMessage(Object identifier,Object[] arguments){
		Screen screen = UI.getCurrentScreen();
		if(!"silv".equals(screen.name))
			return false ;
		if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments))
			return true ;
		// onac recomputes the total as well, so it refreshes after each confirmed input.
		if("count".equals(identifier) || "onac".equals(identifier)){
			//现实自动计算总价
			String priceText = ((TextField)screen.getWidget("prce")).getText();
			String numText = ((TextField)screen.getWidget("num")).getText();
			priceText = priceText == null ? "0" : priceText;
			numText = numText == null ? "0" : numText ;
			// A non-number in either field makes parseInt throw here; only sendOrder catches that
			// case.
			int price = Integer.parseInt(priceText);
			int number = Integer.parseInt(numText);
			int totalPrice = price * number ;
			((Text)screen.getWidget("tprce")).setText(new StringBuffer().append(totalPrice).append("").toString());
			((Text)screen.getWidget("fee")).setText(new StringBuffer().append(totalPrice/50).append("").toString());//给出服务费用
			return true ;
		}else if("buy".equals(identifier)){//提交信息
			// Silver orders carry a leading 0.
			sendOrder(screen, 0);
			return true ;
		}else if("buyprice".equals(identifier)){//单价输入
			//输入银币，不能超过拥有的银币
			MainMIDlet.initInput("", 1, Player.player.getInt("slver"), screen.getWidget("prce"),"\u0110\u01a1n gi\u00e1 c\u1ea7n mua");
			return true ;
		}else if("buynum".equals(identifier)){
			// The quantity has no upper limit beyond Integer.MAX_VALUE.
			MainMIDlet.initInput("",1, Integer.MAX_VALUE, screen.getWidget("num"), null);
			return true ;
		}
		return false ;
	}

	/**
	 * 购买金币或者银币页面过度响应
	 * @param identifier
	 * @param arguments
	 * @return
	 */
	protected boolean onMallBuyGoldOrSliverMessage(Object identifier,Object[] arguments){
		// Gold and silver list screens bgol and bilv, list type 1 or 0. selt on the more row loads
		// the next page. buy caps the count, and onac sends (14,7) with the count also kept as
		// attribute inpt, which reply 3591 reads back.
		Screen screen = UI.getCurrentScreen();
		if(!"bgol".equals(screen.name)  && !"bilv".equals(screen.name))
			return false ;
		// Choosing the more row requests the next page instead of selecting goods.
		if("selt".equals(identifier)){
			selectCommodity = (Module)arguments[0];
			if(MainFrame.instance.isMoreItem(selectCommodity)){//下一批
				logicHandle.createProtocol((byte) 14, (byte) 6). writeByte("bgol".equals(screen.name)?1:0).writeShort(MainFrame.instance.getNextPageBeg()).send();
			}
			return true;
		}else if("menu".equals(identifier)){
			selectCommodity = (Module)arguments[0];
			//功能选项,购买按钮,向前一页,向后一页
			PopupBox popBox = screen.getBufferPopupBox("bmen");
			// Page up and down entries appear only when such a page exists.
			popBox.getWidget("pgup").setVisible(MainFrame.instance.isExistencePageOfPrevious());
			popBox.getWidget("pgdw").setVisible(MainFrame.instance.isExistencePageOfNext());
			MainMIDlet.showPopupBox(popBox);
			return true;
		}else if("pgup".equals(identifier)){//向前一页
			logicHandle.createProtocol((byte) 14, (byte) 6). writeByte("bgol".equals(screen.name)?1:0).writeShort(MainFrame.instance.getPrePageBeg()).send();
			return true;
		}else if("pgdw".equals(identifier)){//向后一页
			logicHandle.createProtocol((byte) 14, (byte) 6). writeByte("bgol".equals(screen.name)?1:0).writeShort(MainFrame.instance.getNextPageBeg()).send();
			return true;
		}else if("buy".equals(identifier)){//往弹出虚拟键盘去处理
			// Nothing opens for rows that can't be bought or for the more row.
			if(!MainFrame.instance.isBuyItem(selectCommodity) || MainFrame.instance.isMoreItem(selectCommodity)){
				return true;
			}
			int maxInputNum = 0;
			//如果是购买金币验证
			if("bgol".equals(screen.name)){
				// For gold the cap is silver divided by the unit price left, then capped at mid.
				// Silver 10000 and left 300 give 33, and mid 20 lowers that to 20. For silver the
				// cap is the silver itself, capped at mid.
				maxInputNum = (Player.player.getInt("slver")/selectCommodity.getInt("left"));
				if(maxInputNum > selectCommodity.getInt("mid"))
					maxInputNum = selectCommodity.getInt("mid");
			}else{
				maxInputNum = Player.player.getInt("slver");
				if(maxInputNum > selectCommodity.getInt("mid"))
					maxInputNum = selectCommodity.getInt("mid");
			}
			MainMIDlet.initInput("", 1, maxInputNum, null, null);
			return true;
		}else if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments)){
			return true ;
		}else if("onac".equals(identifier)){
			int input = MainMIDlet.getInputNum();
			// The listener is this instance, so reply 3591 comes back to procSucc with the
			// attribute attached.
			logicHandle.createProtocol((byte) 14, (byte) 7). writeInt(selectCommodity.getId()).writeInt(input).setAttribute("inpt", new StringBuffer().append("").append(input).toString()).setListener(instance).send();
		}
		return false ;
	}

	/**
	 * 商城购买页面响应
	 */
	protected boolean onMallBuyMessage(Object identifier,Object[] arguments){
		// Mall goods screen mbuy. It pages packItem like the NPC shop, describes goods, and onac
		// sends (14,10) with the player's tag, the goods type, id and count.
		Screen screen = UI.getCurrentScreen();
		if(!"mbuy".equals(screen.name))
			return false ;
		// Paging needs more than NPC_PACKAGE_NUM goods and switches between two pages.
		if("cpag".equals(identifier)){
			// Paging happens only when there are more than NPC_PACKAGE_NUM (40) items. beginIndex
			// toggles between 0 and 1.
			if(packItem.length <= NPC_PACKAGE_NUM)
				return true ;
			if(beginIndex >= 1){
				beginIndex = 0 ;
			}else{
				beginIndex ++ ;
			}
			flipPag(screen, "pali");
			return true;
		}else if("nbak".equals(identifier)){
			// Leaving clears the goods array and the selection before going back.
			selectCommodity = null ;
			if(packItem != null){
				for(int i = 0 ; i < packItem.length ; i ++)
					packItem[i] = null ;
			}
			packItem = null ;
			beginIndex = 0 ;
			menuID = 0 ;
			UI.callActionMethod(new Method("!back"));
			return true;
		}else if("gdes".equals(identifier)){

			//描述信息
			selectCommodity = (Module)arguments[0];
			// Two amounts, either the whole price or the result of priceConversion.
			String priceUnit = "";
			int price [] = new int []{0,0};
			String  itemname = "";
			// Builds without text areas write the name and a price text. Amounts of 0 are left out
			// of that text.
			if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()){
				if(!selectCommodity.isNull()){
					priceUnit = selectCommodity.getString("pnam");
					int priceTemp = selectCommodity.getInt("pnum");
					if("\u91d1\u5143".equals(priceUnit))
						price[0] = priceTemp ;
					else//从铜钱中分出金币数量
						price = priceConversion(priceTemp);
					itemname = selectCommodity.getName();
				}
				((Label)screen.getWidget("gname")).setText(itemname);
				// With amounts 123 and 45 the text is 123 and the first unit, then 45 and the
				// second; with 0 and 45 only the second part shows.
				String text = new StringBuffer().append((price[0]>0?new StringBuffer().append(price[0]).append("Kim nguy\u00ean").toString():"")).append((price[1]>0?new StringBuffer().append(price[1]).append("B\u1ea1c nguy\u00ean").toString():"")).toString();
				((Text)screen.getWidget("pice")).setText(text);
			}else{
				// isNokiaN97 and isAndroid480 builds load the full info and enable com only for
				// equipment; an empty row clears desc and disables both buttons.
				if(!selectCommodity.isNull()){
					priceUnit = selectCommodity.getString("pnam");
					int priceTemp = selectCommodity.getInt("pnum");
					if("\u91d1\u5143".equals(priceUnit))
						price[0] = priceTemp ;
					else//从铜钱中分出金币数量
						price = priceConversion(priceTemp);

					//判断是否有比较装备
					if("pequp".equals(selectCommodity.getType()) || "equp".equals(selectCommodity.getType())){
						MainFrame.instance.setWidgetEnabled(screen, new String[]{"com","buys"},null);
					}else{
						MainFrame.instance.setWidgetEnabled(screen, new String[]{"buys"},new String[]{"com"});
					}
					ItemFrame.instance.seachItmInfo(selectCommodity);
				}else{
					TextArea textarea = (TextArea)screen.getWidget("desc");
					textarea.setText("");
					MainFrame.instance.setWidgetEnabled(screen, null,new String[]{"com","buys"});
				}
			}
			return true;
		}else if("gmes".equals(identifier)){
			//显示详细描述
			if(selectCommodity != null && !selectCommodity.isNull())
				ItemFrame.instance.seachItmInfo(selectCommodity);
			return true;
		}else if("comp".equals(identifier)){
			//比较装备
			if(selectCommodity != null && !selectCommodity.isNull())
				ItemFrame.instance.sendEqupComper(selectCommodity.getId(), selectCommodity.getType());
			return true;
		}else if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments)){
			return true;
		}else if("onac".equals(identifier)){
			//购买数量，响应虚拟键盘
			int inputNum = MainMIDlet.getInputNum();
			if(inputNum <= 0)
				return true;
			// The tag stored by go mbuy tells the server which mall list the goods came from.
			logicHandle.createProtocol((byte) 14, (byte) 10).writeUTF(Player.player.getString("tag")).writeUTF(selectCommodity.getType()).writeInt(selectCommodity.getId()).writeShort(inputNum).send();
			return true;
		}else if("gbuy".equals(identifier)){
			// The count starts at 1 with Integer.MAX_VALUE as the upper limit.
			MainMIDlet.initInput("", 1, Integer.MAX_VALUE, null,null);
			return true;
		}else if("menu".equals(identifier)){
			//弹出选项
			selectCommodity = (Module)arguments[0];
			if(selectCommodity.isNull())
				return true ;
			// com appears only for equipment.
			PopupBox menuBox = screen.getBufferPopupBox("mmen");
			String type = selectCommodity.getType();
			if("pequp".equals(type) || "equp".equals(type)){
				menuBox.getWidget("com").setVisible(true);
			}else{
				menuBox.getWidget("com").setVisible(false);
			}
			MainMIDlet.showPopupBox(menuBox);
			return true;
		}
		return false ;
	}


    /**
     * Player's business list mbsy. menu selects a row and revo sends (14,12) with its id; reply
     * 3596 updates the row.
     */
    private boolean onMallMyBusinessMessage(Object identifier, Object[] arguments) {
        Screen screen = UI.getCurrentScreen();
        if (!"mbsy".equals(screen.name)) {
            return false;
        }

        // isNokiaN97 and isAndroid480 builds enable the revoke button; other builds open the mbmu
        // menu.
        if ("menu".equals(identifier)) {
            selectCommodity = (Module) arguments[0];
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                ActionWidget btn = (ActionWidget) screen.getWidget("cxjy");
                btn.setEnabled(true);
            } else {
                PopupBox box = screen.getBufferPopupBox("mbmu");
                MainMIDlet.showPopupBox(box);
            }
            return true;

        } else if ("revo".equals(identifier)) {
            // revo does nothing until a row has been chosen.
            if (selectCommodity != null) {
                logicHandle.createProtocol((byte) 14, (byte) 12).writeInt(selectCommodity.getId()).send();
            }
            return true;
        }
        return false;
    }

    /**
     * Business buy screen psgm. des shows price and name x num, buy asks for a count up to the
     * row's num, and onac sends (14,14) with the NPC id, menuID, type, id and count.
     */
    protected boolean onNpcPSBuyItemMessage(Object identifier, Object[] arguments) {
        Widget sgreen = MainMIDlet.getDesktopWidget("psgm");
        if (sgreen == null) {
            return false;
        }
        if ("nbak".equals(identifier)) {
            selectCommodity = null;
            menuID = 0;
            UI.callActionMethod(new Method("!back"));
            return true;

        } else if ("des".equals(identifier)) {
            // An empty row clears both texts.
            Module inmodule = (Module) arguments[0];
            String price = "";
            String desc = "";
            if (!inmodule.isNull()) {
                price = inmodule.getInt("pnum") + "";
                desc = inmodule.getName() + "x" + inmodule.getInt("num");
            }
            Text text = (Text) sgreen.getWidget("price");
            if (text != null) {
                text.setText(price);
            }
            if (MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()) {
                TextArea ta = (TextArea) sgreen.getWidget("desc");
                if (ta != null) {
                    ta.setText(desc);
                }
            } else {
                Label ta = (Label) sgreen.getWidget("desc");
                if (ta != null) {
                    ta.setText(desc);
                }
            }
            return true;

        } else if ("buy".equals(identifier)) {
            // The input opens only for rows with num above 0; 5 in stock caps the count at 5.
            selectCommodity = (Module) arguments[0];
            if (selectCommodity == null) {
                return true;
            }
            if (!selectCommodity.isNull()) {
                if (selectCommodity.getInt("num") > 0) {
                    MainMIDlet.initInput("", 1, selectCommodity.getInt("num"), null, null);
                }
            }
            return true;
        } else if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
            return true;

        } else if ("onac".equals(identifier)) {

            // A count of zero or less sends nothing.
            int inputNum = MainMIDlet.getInputNum();
            if (inputNum > 0) {
                logicHandle.createProtocol((byte) 14, (byte) 14).writeInt(RiskFrame.currentEntity.getId())
                        .writeInt(menuID).writeUTF(selectCommodity.getType()).writeInt(selectCommodity.getId())
                        .writeShort(inputNum).send();
            }
            return true;

        }
        return false;
    }

    /**
     * Business sale screen psmc. sale opens the bag popup with filter 13. menu on a row opens
     * psme, saleallitem sends (14,17), and onac sends (14,15) with the row as a bag item.
     */
    protected boolean onNpcPSSaleItemMessage(Object identifier, Object[] arguments) {
        Screen screen = UI.getCurrentScreen();
        if (!"psmc".equals(screen.name)) {
            return false;
        }

        if ("nbak".equals(identifier)) {
            selectCommodity = null;
            menuID = 0;
            UI.callActionMethod(new Method("!back"));
            return true;

        } else if ("des".equals(identifier)) {	// 物品的描述
            Module inmodule = (Module) arguments[0];
            String price = "";
            String desc = "";
            if (!inmodule.isNull()) {
                price = inmodule.getInt("pnum") + "";
                desc = inmodule.getName();
            }
            Text text = (Text) screen.getWidget("price");
            if (text != null) {
                text.setText(price);
            }
            ((Label) screen.getWidget("desc")).setText(desc);
            return true;

        } else if ("sale".equals(identifier)) {	// 出售道具
            // 0x0d is filter 13; chag below reuses it.
            filter_equ_op = 0x0d;//装备 项列表
            CreatureFrame.instance.showPopupPackage(filter_equ_op);
            return true;

        } else if ("chag".equals(identifier)) {	//换包裹
            // Only the jump form is handled, and it uses the real bags with the current filter.
            if (arguments.length > 0) {
                int bagId = Integer.parseInt((String) arguments[0]);
                packageID = (short) bagId;
                ItemFrame.instance.chageBagNoClone(bagId, filter_equ_op);
            }
            return true;

        } else if ("gdes".equals(identifier)) {	//道具信息弹窗
            Itemz goods = (Itemz) arguments[0];
            String nameTemp = "";
            if (goods != null && !goods.isNull()) {
                nameTemp = goods.getItemName() + "x" + goods.getNumber();
            }
            Label text = (Label) UI.getTopPopupBox().getWidget("gname");
            text.setText(nameTemp);
            return true;

        } else if ("menu".equals(identifier)) {

            // The sale request sends bag 2 for this row, set here before the menu opens.
            packageID = 2;
            selectCommodity = (Module) arguments[0];
            if (selectCommodity == null) {
                return true;
            }
            if (!selectCommodity.isNull()) {
                if (selectCommodity.getInt("num") > 0) {
                    PopupBox menuBox = screen.getBufferPopupBox("psme");
                    MainMIDlet.showPopupBox(menuBox);
                }
            }
            return true;
        } else if ("saleallitem".equals(identifier)) { // 一键出售
            // (14,17) carries only the NPC id and menuID.
            logicHandle.createProtocol((byte) 14, (byte) 17).writeInt(RiskFrame.currentEntity.getId()).writeInt(menuID)
                    .send();
            return true;
        } else if ("onac".equals(identifier)) {	//选择数量之后确认
            // Sends the row's full num as the count, read from the selection as an Itemz.
            logicHandle.createProtocol((byte) 14, (byte) 15).writeInt(RiskFrame.currentEntity.getId()).writeInt(menuID)
                    .writeByte(packageID).writeShort(((Itemz) selectCommodity).getIndex())
                    .writeUTF(((Itemz) selectCommodity).getCate()).writeInt(((Itemz) selectCommodity).getItemId())
                    .writeShort(selectCommodity.getInt("num")).send();
            return true;
        }

        return false;
    }

    /**
     * (14,13) with the NPC id and menuID. Reply 3597 shows psgm or psmc according to putBackItem.
     */
    protected void requestRunBusinessList() {
        logicHandle.createProtocol((byte) 14, (byte) 13).writeInt(RiskFrame.currentEntity.getId()).writeInt(menuID)
                .send();
    }

    /**
     * Unregisters the task id from the Worker.
     */
    public void onRemove(int taskID) {
        Worker.instance.removeTask(this, taskID);
    }

    /**
     * Worker callback. 5261056 and 5261312 count the player's timer down and refresh the ftime
     * text; below 0 they request a fresh list and return true. 6309888 lowers the quiz popup's
     * time and submits an empty answer once it drops below 1. A missing screen also returns true.
     */
    public boolean run(int taskID) {
        boolean remove = false;
        int time;
        DataProvider data = null;
        Widget widget = null;
        switch (taskID) {

            case 5261056:
                widget = MainMIDlet.getDesktopWidget("psgm");
                if (widget == null) {
                    return true;
                }

                // Both countdowns share the player's timer value, set by reply 3597.
                time = Player.player.getInt("timer");
                time--;
                // With a timer of 0 the next run takes it to -1, which requests the list and
                // reports removal.
                if (time < 0) {
                    requestRunBusinessList();
                    remove = true;
                } else {
                    Player.player.set("timer", time);
                    Text text = (Text) widget.getWidget("ftime");
                    text.setText(resolveTime(time));
                }
                break;

            case 5261312:
                widget = MainMIDlet.getDesktopWidget("psmc");
                if (widget == null) {
                    return true;
                }
                time = Player.player.getInt("timer");
                time--;
                if (time < 0) {
                    requestRunBusinessList();
                    remove = true;
                } else {
                    Player.player.set("timer", time);
                    Text text = (Text) widget.getWidget("ftime");
                    text.setText(resolveTime(time));
                }
                break;
            case 6309888:
                widget = MainMIDlet.getDesktopWidget("anst");
                if (widget == null) {
                    return true;
                }
                data = widget.getDataProvider();
                // The time is kept as text in the popup's data and parsed on each run.
                time = Integer.parseInt(data.getStringValue("time"));
                time--;
                data.setValue("time", time);
                if (time < 1) {
                    // An empty answer goes through the normal chansw path, so the next question
                    // appears, or everything is sent after the last one.
                    onNpcAnswerScreen("chansw", new String[]{data.getStringValue("ansid"), ""});
                }
                break;
            default:
                break;
        }
        // Only an expired business countdown sets this to true.
        return remove;
    }

    /**
     * Name reported to the Worker for these tasks.
     */
    public String getTaskName() {
        return "NPCFrameTask";
    }

    /**
     * Drops pending questions and answers.
     */
    public void free() {
        ansVerc.removeAllElements();
        ansSender.clear();
    }

    /**
     * Returns two amounts. A money value of zero or less gives {0, 0}.
     */
    public int[] priceConversion(int money) {
        int[] moneys = new int[2];
        moneys[0] = 0;
        moneys[1] = 0;
        if (money <= 0) {
            return moneys;
        }
        // isPlatFormCmcc builds put the whole value in the second amount: 12345 gives {0, 12345}.
        if (MainMIDlet.isPlatFormCmcc()) {
            moneys[1] = money;
            return moneys;
        } else {
            // Other builds split by 100: 12345 gives {123, 45}.
            moneys[0] = money / 100; // 元
            moneys[1] = money % 100; // 分
            return moneys;
        }
    }
}
