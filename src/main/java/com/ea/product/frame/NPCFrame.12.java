package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import java.util.Hashtable;
import java.util.Vector;

public class NPCFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants, ProtocolConstants, WorkerTask {

    public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;//事务处理对象
    protected int packageID;
    protected int filter_equ_op; //装备筛选操作(出售)
    public Module selectCommodity; //出售物品的Commodity
    protected int menuID;
    protected Vector ansVerc = new Vector();
    protected Hashtable ansSender = new Hashtable();

    private boolean onMallMyBusinessMessage(Object identifier, Object[] arguments) {
        Screen screen = UI.getCurrentScreen();
        // Returns false when another screen is current, so other handlers can take the message.
        if (!"mbsy".equals(screen.name)) {
            return false;
        }

        if ("menu".equals(identifier)) {
            selectCommodity = (Module) arguments[0];
            // On these devices a button is enabled instead of showing the action menu.
            if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
                ActionWidget btn = (ActionWidget) screen.getWidget("cxjy");
                btn.setEnabled(true);
            } else {
                PopupBox box = screen.getBufferPopupBox("mbmu");
                MainMIDlet.showPopupBox(box);
            }
            return true;

        } else if ("revo".equals(identifier)) {
            // Withdrawal is only requested when something has been selected.
            if (selectCommodity != null) {
                logicHandle.createProtocol((byte) 14, (byte) 12).writeInt(selectCommodity.getId()).send();
            }
            return true;
        }
        return false;
    }

    protected boolean onNpcPSBuyItemMessage(Object identifier, Object[] arguments) {
        Widget sgreen = MainMIDlet.getDesktopWidget("psgm");
        if (sgreen == null) {
            return false;
        }
        if ("nbak".equals(identifier)) {
            // Clears the selection and menu id before leaving, so the next visit starts without
            // stale state.
            selectCommodity = null;
            menuID = 0;
            UI.callActionMethod(new Method("!back"));
            return true;

        } else if ("des".equals(identifier)) {
            Module inmodule = (Module) arguments[0];
            String price = "";
            String desc = "";
            // An empty module clears the price and description fields instead of leaving the
            // previous item's text.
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
            selectCommodity = (Module) arguments[0];
            if (selectCommodity == null) {
                return true;
            }
            if (!selectCommodity.isNull()) {
                if (selectCommodity.getInt("num") > 0) {
                    // The quantity input is limited to 1 through the stock count, and it only
                    // opens when stock is positive.
                    MainMIDlet.initInput("", 1, selectCommodity.getInt("num"), null, null);
                }
            }
            return true;
        } else if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
            return true;

        } else if ("onac".equals(identifier)) {

            // Nothing is sent for a zero quantity. The order uses the commodity and menuID that
            // were current when the input was opened.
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
            filter_equ_op = 0x0d;//装备 项列表
            CreatureFrame.instance.showPopupPackage(filter_equ_op);
            return true;

        } else if ("chag".equals(identifier)) {	//换包裹
            if (arguments.length > 0) {
                // A non-numeric argument throws NumberFormatException. The bag id is kept as a
                // short.
                int angs = Integer.parseInt((String) arguments[0]);
                packageID = (short) angs;
                ItemFrame.instance.chageBagNoClone(angs, filter_equ_op);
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

            // Resets the bag to 2 on every item selection, so a bag picked earlier through "chag"
            // does not carry over.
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
            logicHandle.createProtocol((byte) 14, (byte) 17).writeInt(RiskFrame.currentEntity.getId()).writeInt(menuID)
                    .send();
            return true;
        } else if ("onac".equals(identifier)) {	//选择数量之后确认
            // Sells the count held in the item's "num" value, using the bag chosen by "chag" or
            // the default 2 set by "menu". The selected commodity must be an Itemz here.
            logicHandle.createProtocol((byte) 14, (byte) 15).writeInt(RiskFrame.currentEntity.getId()).writeInt(menuID)
                    .writeByte(packageID).writeShort(((Itemz) selectCommodity).getIndex())
                    .writeUTF(((Itemz) selectCommodity).getCate()).writeInt(((Itemz) selectCommodity).getItemId())
                    .writeShort(selectCommodity.getInt("num")).send();
            return true;
        }

        return false;
    }

    protected void requestRunBusinessList() {
        logicHandle.createProtocol((byte) 14, (byte) 13).writeInt(RiskFrame.currentEntity.getId()).writeInt(menuID)
                .send();
    }

    public void onRemove(int taskID) {
        Worker.instance.removeTask(this, taskID);
    }

    /**
     * Each call runs one tick of the countdown selected by taskID. The returned flag is true once
     * a shop countdown has passed zero, and true at once if the screen the task updates is no
     * longer on the desktop.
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

                // The shop countdown lives in the player's "timer" value. A value of 0 is still
                // shown. Only the tick that would make it -1 requests a fresh list, and that -1 is
                // never stored. For example, timer 1 shows 0, and the next tick sends the request.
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
                // This countdown is kept as a string in the screen's data provider. Once it drops
                // below 1, the question is answered with the stored ansid and an empty answer. The
                // returned flag stays false in this case.
                time = Integer.parseInt(data.getStringValue("time"));
                time--;
                data.setValue("time", time);
                if (time < 1) {
                    onNpcAnswerScreen("chansw", new String[]{data.getStringValue("ansid"), ""});
                }
                break;
            default:
                break;
        }
        return remove;
    }

    public String getTaskName() {
        return "NPCFrameTask";
    }

    public void free() {
        ansVerc.removeAllElements();
        ansSender.clear();
    }

    /**
     * Returns {0, 0} for zero or negative amounts. On CMCC the whole amount goes in the second
     * slot. Elsewhere the amount is split by 100, so 1234 gives {12, 34}.
     */
    public int[] priceConversion(int money) {
        int[] moneys = new int[2];
        moneys[0] = 0;
        moneys[1] = 0;
        if (money <= 0) {
            return moneys;
        }
        if (MainMIDlet.isPlatFormCmcc()) {
            moneys[1] = money;
            return moneys;
        } else {
            moneys[0] = money / 100; // 元
            moneys[1] = money % 100; // 分
            return moneys;
        }
    }
}
