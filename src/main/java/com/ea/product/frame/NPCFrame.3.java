package com.ea.product.frame;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Itemz;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;

public class NPCFrame implements MessageCallback,ProtocolListener, FrameConstants,Constants,ProtocolConstants,WorkerTask {

    /**
     * Copied once when the class is initialised, so a later reassignment of MainMIDlet.logicHandle
     * is not seen here.
     */
    public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

    protected int packageID;
    protected Itemz selectItemz;
    protected Itemz sendsdItemz;
    protected int sendsdPackageid;
    protected DataProvider playerData;

    /**
     * Handles the lock actions while the "sdzb" widget is on the desktop. It returns false when
     * that widget is absent, so the caller can try another handler. It returns true once an
     * identifier is handled. The "tag" value switches the prompts and the protocol fields between
     * the equipment ("pequp") and pet variants.
     */
    protected boolean onSafeZbLock(Object identifier,Object[] arguments){
        Widget topsdzb = MainMIDlet.getDesktopWidget("sdzb");
        if(topsdzb == null)
            return false;
        String tag = topsdzb.getDataProvider().getStringValue(
                "tag");
        if ("sdzbb".equals(identifier)) {
            // Dropping both clones discards any removal that was staged but not yet sent.
            Player.player.freePackageClone();
            Player.player.freePetClone();
            if(!MainMIDlet.isAndroid())
                UI.callActionMethod(new Method("!back"));
            return true;
        }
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
                // The cast keeps only the low 16 bits, which matches the writeShort used when this
                // id is sent in "sdac2".
                packageID = (short)id;
                ItemFrame.instance.chageBag(id,16);
            }else{
                // Cycling order: a non-VIP player goes 0, 1, 0; a VIP player goes 0, 1, 3, 0.
                // Index 2 is always skipped, and anything above 3 wraps to 0.
                packageID++;
                if(packageID == 2)
                    packageID = Player.player.isVip() ? 3 : 0;

                if (packageID > 3)
                    packageID = 0;
                // Switches bags by firing the tab's own action, so a "pag" widget must exist for
                // each of 0, 1 and 3.
                ListItem pag0 = (ListItem) topsdzb.getWidget("pag" + packageID);
                pag0.processActionEvent();
            }

            return true;
        }
        if ("menu".equals(identifier)) {
            Itemz itemz = (Itemz) arguments[0];
            if(itemz.isNull())
                return true;
            // Works on a copy so the package entry is untouched until "putsd" stages it.
            selectItemz = (Itemz)itemz.clone(null);
            if(selectItemz.isNull())
                return true;
            if(MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                MainMIDlet.alert(selectItemz.getItemFullDesc(), new String[]{"Cho vào"},  new String[] { "putsd" });
            }else{

                // This buffered popup is shared with "stobj", so its "bus" button must be
                // retargeted every time it is shown.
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
			// A null item shows an empty name instead of failing.
			if (itemz==null) {
				name = "";
			}else if(!itemz.isNull())
                name = itemz.getItemName();
            ((Label) UI.getTopPopupBox().getWidget("gname")).setText(
                    name);
            return true;
        }
        if ("putsd".equals(identifier)) {
            Itemz itemz = (Itemz) topsdzb.getDataProvider().getValue(
                    "zb00");
            if (itemz != null) {
                selectItemz.clone(itemz);
                itemz.update();
                // Only one item is staged at a time. The previous one goes back to its own package
                // before sendsdPackageid is overwritten below.
                if(sendsdItemz != null && !sendsdItemz.isNull())
                    Player.player.getPackageClone(sendsdPackageid).addItemz(sendsdItemz);
                // Exactly one unit is locked, whatever the stack size.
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
            // The popup is closed even when slot "zb00" is missing.
            Widget popbox = MainMIDlet.getDesktopWidget("ppbp");
            if(popbox != null){
                popbox.remove();
            }
            return true;
        }
        if ("stobj".equals(identifier)) {
            int selectPetid = ((DataProvider)arguments[0]).getIntValue("cid");
            // The pet is looked up in the clone list by its "cid" and copied, so the list entry is
            // not changed here.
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
        if ("putpet".equals(identifier)) {
            Itemz itemz = (Itemz) topsdzb.getDataProvider().getValue(
                    "zb00");
            if (itemz != null) {
                selectItemz.clone(itemz);
                itemz.update();
                // Returns the previously staged pet to the pet clone list before the new one is
                // staged.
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


        if ("mess".equals(identifier)) {
            Itemz itemz = (Itemz) topsdzb.getDataProvider().getValue(
                    "zb00");
            // An empty slot is ignored.
            if(itemz.isNull())
                return true;
            if(MainMIDlet.isAndroid()){
                ItemFrame.showFullInfo(itemz.getItemFullDesc());
            }else{
                // On these two platforms the text goes into the screen's "desc" area instead of a
                // separate view.
                if(MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                    ((TextArea) topsdzb.getWidget("desc")).setText(itemz.getItemFullDesc());
                }else{
                    ItemFrame.showFullInfo(itemz.getItemFullDesc());
                }
            }
            return true;
        }
        if ("sdac1".equals(identifier)) {
            Itemz itemz = (Itemz) topsdzb.getDataProvider().getValue(
                    "zb00");
            if (itemz.isNull()) {
                MainMIDlet.info("pequp".equals(tag) ? "Hãy cho trang bị vào."
                        : "Hãy cho vào thú nuôi");
                return true;
            }
            // The "slver" value must be at least 50000 before the popup opens.
            if(Player.player.getInt("slver") < 50000){
                MainMIDlet.info("Ng\u00e2n l\u01b0\u1ee3ng nh\u1ecf h\u01a1n 50000, kh\u00f4ng th\u1ec3 kho\u00e1");
                return true;
            }
            PopupBox menuBox = null;
            // On Android "sdzb" is a PopupBox; elsewhere it is a Screen.
            if(MainMIDlet.isAndroid())
                menuBox = ((PopupBox) topsdzb).getBufferPopupBox("sdsj");
            else
                menuBox = ((Screen) topsdzb).getBufferPopupBox("sdsj");
            if(MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                // Resets the radio group so the "3" button is the default each time the popup
                // opens.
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
        if ("sdac2".equals(identifier)) {
            // "sdzb" must have a staged item; slot "zb00" alone is not enough.
            if(sendsdItemz == null || sendsdItemz.isNull()){
                MainMIDlet.info("pequp".equals(tag) ? "Hãy cho trang bị vào."
                        : "Hãy cho vào thú nuôi");
                return true;
            }

            PopupBox menuBox = (PopupBox)MainMIDlet.getDesktopWidget("sdsj");
            byte name = 3;
            if(MainMIDlet.isAndroid() || MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
                RadioButton rb = ((RadioGroup)menuBox.getWidget("dxlb")).getSelectedRadioButton();
                // The button name is parsed as a byte, so names outside -128..127 would throw.
                name = Byte.parseByte(rb.name);
            }else{
                name = Byte.parseByte((String)arguments[0]);
            }

            // Sends tag, source id (-2 for pets), item index (only for "pequp" or "fb", otherwise
            // -2), item id and the chosen byte.
            logicHandle.createProtocol((byte) 21,
                    (byte) 1).writeUTF(tag).writeShort(sendsdPackageid).writeShort("pequp".equals(tag) || "fb".equals(tag) ? sendsdItemz
                            .getIndex() : -2).writeInt(sendsdItemz.getItemId()).writeByte(name).send();
            ((Itemz) topsdzb.getDataProvider().getValue(
                    "zb00")).setNull();
            Text text01 = (Text) topsdzb.getWidget("zb01");
            if(text01 != null)
                text01.setText("");
            // After sending, the slot and its label are cleared. The clones are then freed so the
            // packages and pets are rebuilt from the real data.
            initSafeZbsd();
            Player.player.freePackageClone();
            Player.player.freePetClone();
            return true;
        }


		return false;
    }

	/**
	 * Team actions for the "marit" widget. It returns false when that widget is absent. The
	 * opcodes under type 17 are 3 join, 4 leave, 5 "disso", 6 "ulead" and 10 "eteam".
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
        // Actions aimed at another member use playerData, which only "menu" sets. Until then they
        // do nothing and still report handled.
        DataProvider data = null;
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
        if ("inv".equals(identifier)) {
            tf = (TextField)marit.getWidget("yqmz");
            // Null or empty text sends nothing.
            if(tf != null && tf.getText() != null && !"".equals(tf.getText()))
                joinBattleTeam(tf.getText(), -1);
            return true;
        }
        if("invadd".equals(identifier)){
            // The typed text, at most 6 characters, comes back through "invadds" as arguments[0].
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
        if ("smenu".equals(identifier)) {
            data = (DataProvider) arguments[0];
            Text prscr = (Text) marit.getWidget("prscr");
            if(prscr != null)
                prscr.setText(data.getStringValue("scroe"));
            return true;
        }
        if ("menu".equals(identifier)) {
            int leadID = marit.getDataProvider().getIntValue("teamid");

            data = (DataProvider) arguments[0];
            int selectPlayerid = data.getIntValue("playerid");

            Text prscr = (Text) marit.getWidget("prscr");
            if(prscr != null)
                prscr.setText(data.getStringValue("scroe"));

            String[] show = null;
            String[] disshow = null;
            // Selecting your own row hides or disables all four actions and leaves playerData at
            // the previous selection.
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
                // Only the team leader ("teamid" equal to the player's id) gets "ulead" and
                // "tteam".
                if(leadID == Player.player.getId()){
                    show = new String[] { "info", "privs","ulead","tteam"};
                    disshow = null;
                }else{
                    show = new String[] { "info", "privs"};
                    disshow = new String[] { "ulead","tteam"};
                }
            }

            // These two platforms toggle enabled state on the screen itself; the others toggle
            // visibility inside the buffered "mamenu" popup.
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
     * Joining by name passes -1 as the player id.
     */
    public void joinBattleTeam(String name, int playerid) {
        logicHandle.createProtocol((byte) 17, (byte) 3)
                .writeUTF(name).writeInt(playerid).send();
    }

}
