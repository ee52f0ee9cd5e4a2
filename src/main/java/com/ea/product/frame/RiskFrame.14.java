package com.ea.product.frame;

import com.ea.engine.model.ImageModel;
import com.ea.engine.model.M;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Module;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import com.ea.util.SmsMessage;
import com.ea.util.text.StringUtil;
import java.util.Hashtable;

public class RiskFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants, ProtocolConstants,
        WorkerTask {

    public static TextArea timeContW;

    protected boolean procTopListSucc(Protocol pt) {
        switch (pt.combineCommand()) {
            case 4140: {

                Screen sp = UI.getCurrentScreen();
                List list = null;
                topListTag = pt.readUTF();
                if ("grade".equals(topListTag) || "money".equals(topListTag)
                        || "day".equals(topListTag) || "time".equals(topListTag)
                        || "charm".equals(topListTag)) {
                    if (!"pslt".equals(sp.name)) {
                        sp = (Screen) MainMIDlet.showAuto("pslt", null);
                    }
                    list = (List) sp.getWidget("list");
                } else if ("fgrade".equals(topListTag) || "fmoney".equals(topListTag)) {
                    if (!"gglt".equals(sp.name)) {
                        sp = (Screen) MainMIDlet.showAuto("gglt", null);
                    }
                    list = (List) sp.getWidget("list");
                    ListItem item = (ListItem) sp.getWidget(topListTag);
                    item.setSelected(true);
                } else if ("pet".equals(topListTag)) {
                    if (!"petlt".equals(sp.name)) {
                        sp = (Screen) MainMIDlet.showAuto("petlt", null);
                    }
                    list = (List) sp.getWidget("list");
                }
                list.removeAllItems();
                MainFrame.instance.initPage(pt.readShort(), pt.readShort());
                int size = pt.readShort();
                for (int i = 0; i < size; i++) {
                    Module item = new Module();
                    item.set("id", pt.readInt());
                    String uname = pt.readUTF();
                    short job = pt.readShort();
                    // Each ranking type carries extra fields that are read and skipped
                    if (topListTag.equals("grade")) {
                        pt.readShort();
                        pt.readUTF();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("money")) {
                        pt.readShort();
                        pt.readInt();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("day")) {
                        pt.readShort();
                        pt.readInt();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("time")) {
                        pt.readShort();
                        pt.readUTF();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("fgrade")) {
                        pt.readUTF();
                        pt.readShort();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("fmoney")) {
                        pt.readUTF();
                        pt.readInt();
                        item.set("left", uname);
                        item.set("right", job);
                    } else if (topListTag.equals("pet")) {
                        pt.readShort();
                        pt.readUTF();
                        String boss = pt.readUTF();
                        item.set("left", job + "." + uname);
                        item.set("right", boss);
                        item.set("right1", job);
                    } else if (topListTag.equals("charm")) {
                        pt.readShort();
                        pt.readInt();
                        pt.readInt();
                        item.set("left", uname);
                        item.set("right", job);
                    }
                    list.addItem(item);
                }
                return true;
            }
            case 4141: {
                MainMIDlet.alert(pt.readUTF(), new String[] { "Quay lại" }, new String[] { "close" });
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public static RiskFrame instance;

    public DataProvider czDataProvider;

    protected String topListTag;

    protected boolean procRechargeSucc(Protocol pt) {
        Screen sp;
        List list;
        switch (pt.combineCommand()) {
            case 5121: {
                sp = UI.getCurrentScreen();
                if (!"paylt".equals(sp.name)) {
                    sp = MainMIDlet.loadScreen("paylt", czDataProvider);
                    if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
                        String title = czDataProvider.getStringValue("title");
                        ActionWidget aw = (ActionWidget) sp.getWidget("title");
                        aw.setText(title.substring(1));
                    }
                }
                DataProvider dp = sp.getDataProvider();
                list = (List) sp.getWidget("list");
                list.removeAllItems();
                dp.setValue("desc", pt.readUTF());
                short len = pt.readShort();
                for (int i = 0; i < len; i++) {
                    DataProvider item = new DataProvider();
                    item.setValue("id", pt.readShort());
                    item.setValue("money", pt.readInt());
                    item.setValue("jyb", pt.readShort());
                    item.setValue("left", pt.readUTF());
                    item.setValue("pram", pt.readUTF());
                    list.addItem(item);
                }
                if ("pop".equals(dp.getStringValue("opt")) && (len <= 0 || !MainMIDlet.isAndroidPlatform())) {
                    MainMIDlet.alert(dp.getStringValue("desc"), new String[] { "Quay lại" }, new String[] { "close" });
                } else {
                    MainMIDlet.setCurrentScreen(sp);
                }
                return true;
            }
            case 5122: {
                return true;
            }
            case 5124: {
                sp = UI.getCurrentScreen();
                list = (List) sp.getWidget("list");
                list.removeAllItems();
                short len = pt.readShort();
                for (int i = 0; i < len; i++) {
                    Module item = new Module();
                    item.set("left", pt.readUTF());
                    list.addItem(item);
                }
                return true;
            }
            case 5126: {
                String str = pt.readUTF();
                String number = pt.readUTF();
                String cot = pt.readUTF();
                SmsMessage.sendSms(str, number);
                MainMIDlet.info(cot);
                return true;
            }
            default:
                return false;
        }
    }

    // Offline players get a grey copy of their icon, cached in the given table
    public ImageModel getIconOrGray(Module job, Hashtable cach) {
        if (job == null || cach == null) {
            return null;
        } else {
            String atlas = "ui_" + job.getString("job") + job.getString("sex");
            boolean hasHead = job.getInt("online") != 0;
            ImageModel m = null;
            if (hasHead) {
                m = (ImageModel) M.instance.getResource(atlas + ".cpng");
            } else {
                m = (ImageModel) cach.get(atlas + "no");
            }
            if (m == null) {
                m = (ImageModel) M.instance.getResource(atlas + ".cpng");
                if (!hasHead) {
                    ImageModel im = (ImageModel) m.clone(null);
                    im.setGray();
                    m = im;
                    cach.put(atlas + "no", m);
                }
            }
            return m;
        }
    }

    public void onRemove(int taskindex) {
        if (taskindex == 4368) {
            RiskScene.timeCont = -1;
        }
    }

    public boolean run(int taskindex) {
        if (taskindex == 4369) {
            RiskScene.risk.getBoard().resetPaintBuffer();
            return true;
        } else if (taskindex == 4368) {
            if (RiskScene.timeCont >= 0) {
                RiskScene.timeCont--;
            }
            setREFTimeCont();
        }
        return false;
    }

    public String getTaskName() {
        return "RiskFrameTask";
    }

    public void setREFTimeCont() {
        StringBuffer sb = new StringBuffer();
        sb.append("Tái thiết ").append(StringUtil.combineXml("" + RiskScene.timeCont + "", "sp", new String[] { "ct", "red" })).append("phút, có một đợt lớn ")
                .append(StringUtil.combineXml("Thưởng phẩm ", "sp", new String[] { "ct", "red" })).append("tặng cho ngươi! ");

        if (timeContW == null) {
            timeContW = new TextArea();
            timeContW.setFontShadowStyle((byte) 3);
            timeContW.setForeColor(0xffffff);
            timeContW.setBgColor(0);
        }

        if (MainMIDlet.isAndroid()) {
            timeContW.setFontSize(0);
        } else {
            timeContW.setFontSize(8);
        }
        timeContW.setText(sb.toString());
        timeContW.setBounds(instance.onlineMess.x, instance.onlineMess.y, instance.onlineMess.width,
                instance.onlineMess.height);
        timeContW.measure(Integer.MAX_VALUE);
    }
}
