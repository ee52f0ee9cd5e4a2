package com.ea.product.frame;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Button;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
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
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes screen commands for NPC services and answers server replies. Most branches send a request
 * whose reply fills the screen later, so the state set here must stay until that reply arrives.
 */
public class NPCFrame implements MessageCallback, ProtocolListener, FrameConstants,
		Constants, ProtocolConstants, WorkerTask {
	
	/**
	 * This copies the handle once, when the class loads. If MainMIDlet.logicHandle is replaced
	 * later, this field keeps the old one.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	protected int packageID;
	protected Itemz selectItemz;
	/**
	 * Works in step with sendItemPackid. Each equipment screen resizes both arrays to its number
	 * of item slots.
	 */
	protected Itemz sendItemz[];
	protected int sendItemPackid[];
	protected String putBackItem;
	public Module selectCommodity;
	protected int menuID;
	
	/**
	 * Queue of questions still to be answered. Each element is a String[], and the head is the
	 * question on screen.
	 */
	protected Vector ansVerc = new Vector();
	/**
	 * Answers keyed by question id. A repeated id overwrites the earlier answer, so the count sent
	 * is the number of distinct ids.
	 */
	protected Hashtable ansSender = new Hashtable();
	
	long startTime = 0;
	
	protected DataProvider playerData;
	protected Ghost selectPet;
	
	/** 根据命令跳屏幕 */
	protected boolean goScreenMessage(Object identifier, Object arguments[]) {
		// Returns false for any identifier other than "go", and for an unknown screen id, so other
		// handlers can try. arguments[0] must be a String.
		if(!"go".equals(identifier)) {
			return false;
		}
		String screenId = (String) arguments[0];
		if ("sqga".equals(screenId)) {
			// The page counter is reset before it is read, so the list always starts at the first
			// page.
			MainFrame.instance.resetPagePram();
			logicHandle.createProtocol((byte) 12, (byte) 11)
					.writeShort(MainFrame.instance.getCurPageBeq())
					.send();
			return true;
		}

		if ("cgpt".equals(screenId)) {// 更改帮派宗旨
			TextField textField = new TextField();
			textField.setMaxSize(60);
			textField.setOnChange("sltextfield(chagbppost,this)");
			// Opens text input at once. The entered text goes to the sltextfield callback under
			// the given tag.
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
			TextField textField = new TextField();
			// A guild name is limited to 5 characters; the motto and slogan fields allow 60.
			textField.setMaxSize(5);
			textField.setOnChange("sltextfield(createbp,this)");
			textField.processActionEvent();

			return true;
		}
		if ("bpjs".equals(screenId)) {
			logicHandle.createProtocol((byte) 12, (byte) 30).send();
			return true;
		}
		if ("pths".equals(screenId)) {// 宝宝合成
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
			// Android shows this as a popup and other platforms as a full screen. The slot
			// animations only exist on Android.
			if(MainMIDlet.isAndroid()) {
				dataProvider.setValue("zcan", new Animation());
				dataProvider.setValue("fcan", new Animation());
				hsScreen = MainMIDlet.showPopupBox("pths", dataProvider);
			} else {
				hsScreen = MainMIDlet.setCurrentScreen("pths", dataProvider);
			}
			// Passing the blank Ghost clears both skill lists until real pets are chosen.
			List widgetList = (List) hsScreen.getWidget("zc02");
			CreatureFrame.instance.showPetSkillList(widgetList, (Ghost)dataProvider.getValue("zc00"));

			widgetList = (List) hsScreen.getWidget("fc02");
			CreatureFrame.instance.showPetSkillList(widgetList, (Ghost)dataProvider.getValue("fc00"));
			return true;
		}
		if ("ptlg".equals(screenId)) {// 宝宝炼骨
			showPetLGScreen((String)arguments[1],(String)arguments[2],(String)arguments[3]);
			return true;
		}
		if ("wptk".equals(screenId)) {
			MainFrame.instance.resetPagePram();
			logicHandle.createProtocol((byte) 12, (byte) 3)
					.writeShort(MainFrame.instance.getCurPageBeq()).send();
			return true;
		}
		if ("wpfn".equals(screenId)) {
			logicHandle.createProtocol((byte) 12, (byte) 18).send();
			return true;
		}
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
			Player.player.setValue("optionSTTag", optionSTTag);
			MainFrame.instance.resetPagePram();// 重置页面。

			Widget widget = MainMIDlet.showAuto("bsst", null);
			((Text) widget.getWidget("title")).setText((String) arguments[2]);
			// "tdlt" uses its own request; the others send 0 for "wybs" and 1 for any other tag.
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
			Player.player.setValue("zb00", new Itemz());
			Player.player.setValue("zb10", new Itemz());
			Player.player.setValue("zb20", new Itemz());

			Player.player.setValue("zb01", "");
			Player.player.setValue("zb11", "");
			Player.player.setValue("zb21", "");
			Player.player.setValue("price", "");
			Player.player.setValue("desc", "");
			// One slot per equipment item here: 3 for this screen, 1 for engraving, 2 for
			// conversion and 4 for soul fusion. "zbN0" holds the item and "zbN1" its text.
			sendItemz = new Itemz[3];
			sendItemPackid = new int[3];
			MainMIDlet.showAuto(screenId, Player.player);
			return true;
		}
		if ("zblj".equals(screenId)) // 1装备雕刻
		{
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
		if ("zbxl".equals(screenId)) {
			Widget xlScreen = MainMIDlet.setCurrentScreen("zbxl", Player.player);
			// The fourth bag page is hidden for non-VIP players here, while the sell and depot
			// screens keep it shown but disabled.
			xlScreen.getWidget("pag3").setVisible(Player.player.isVip());
			ListItem pag0 = (ListItem)xlScreen.getWidget("pag0");
			// Selecting the first bag page loads its contents.
			pag0.processActionEvent();
			return true;
		}
		if ("msed".equals(screenId)) {
			showSendMail("");
			return true;
		}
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
			packageID = 0;
			selectItemz = null;
			Widget widget = MainMIDlet.showPopupBox("sdepot", Player.player);
			((ListItem) widget.getWidget("pag3")).setEnabled(Player.player.isVip());
			ListItem pag0 = (ListItem)widget.getWidget("pag0");
			pag0.processActionEvent();
			return true;
		}
		if ("rdepot".equals(screenId)) {// 取仓库
			packageID = 0;
			selectItemz = null;
			// Always asks for package 0, because packageID is reset just above.
			logicHandle.createProtocol((byte) 7, (byte) 3)
					.writeByte(packageID).send();
			return true;
		}
		if ("savepet".equals(screenId)) // 宠物存入
		{
			Widget widget = CreatureFrame.instance.showPetListWidget("savepet", null);
			Label label = (Label) widget.getWidget("name1");
			label.setText("Thú nuôi của tôi");
			return true;
		}
		if ("pickpet".equals(screenId)) // 宠物取出
		{
			// NOTE: 协议中不需传递任何参数。
			logicHandle.createProtocol((byte) 7, (byte) 6).send();
			return true;
		}
		if ("sgol".equals(screenId)) {// 金币转元宝
			Screen screen = (Screen) MainMIDlet.showAuto(screenId, Player.player);
			((TextField) screen.getWidget("num")).setMaxSize(Player.player.getInt("jyb"));
			return true;
		}
		if ("silv".equals(screenId)) {// 仙晶转元宝
			Screen screen = (Screen) MainMIDlet.showAuto(screenId, Player.player);
			((TextField) screen.getWidget("prce")).setMaxSize(Player.player.getInt("slver"));
			return true;
		}
		if ("bgol".equals(screenId)) {// 购买金币，显示金币商城列表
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
			String tag = (String) arguments[1];
			Player.player.set("tag", tag);// 用于切换页面进行判断。

			// 去掉标题开头的数字
			String title = (String) arguments[2];
			// Strips only one leading digit. For example, "3Mount" becomes "Mount" and "12X"
			// becomes "2X". A null or empty title is stored as it is.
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
			logicHandle.createProtocol((byte) 14, (byte) 0xB).send();
			return true;
		}

		if ("psgm".equals(screenId)) // 金币寄卖
		{
			putBackItem = screenId;
			// The argument must be a decimal integer, or parseInt throws NumberFormatException.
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
			selectPet = null;
			Widget widget = MainMIDlet.showPopupBox("sjbb", null);
			List petList = (List) widget.getWidget("ptst");
			if (petList != null) {
				petList.removeAll();
				// Each pet gets its name on the left and its score on the right, or a notice if it
				// cannot be exchanged. After the loop, selectPet depends only on the last pet in
				// the clone list.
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
			TextField textField = new TextField();
			textField.setMaxSize(6);
			textField.setOnChange("sltextfield(creatarena,this)");
			textField.processActionEvent();
			return true;
		}
		if ("marit".equals(screenId)) {
			playerData = null;
			MainMIDlet.showAuto("marit", new DataProvider());
			logicHandle.createProtocol((byte) 17, (byte) 2).send();
			return true;
		}
		
		if ("prli".equals(screenId)) // 排行榜
		{
			MainMIDlet.showAuto("prli", new DataProvider());
			String grade = (String) arguments[1];
			logicHandle.createProtocol((byte) 17, (byte) 7)
					.writeByte(Byte.parseByte(grade)).send();
			return true;
		}
		if ("agst".equals(screenId)) { // 竞技场
			MainMIDlet.showAuto("agst", new DataProvider());
			String grade = (String) arguments[1];
			logicHandle.createProtocol((byte) 17, (byte) 8)
					.writeByte(Byte.parseByte(grade)).send();
			return true;
		}

		if ("bjbm".equals(screenId)) {// 家族报名
			logicHandle.createProtocol((byte) 12, (byte) 33).send();
			return true;
		}
		
		/** 安全区域处理 */
		if ("sdzb".equals(screenId)) { // 存放到安全区域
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

			// Any tag other than "pequp" is treated as the pet version.
			if ("pequp".equals(tag)) {
				// The title is set after the screen is shown, so it reaches the widgets through
				// the DataProvider.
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
			DataProvider data = new DataProvider();
			data.setValue("zc00", new Itemz());
			data.setValue("fc00", new Itemz());
			data.setValue("wp00", new Itemz());
			
			data.setValue("zc01", "");
			data.setValue("fc01", "");
			data.setValue("wp01", "");
			// Resets the bag page so item slots are filled from the first package.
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
	 * Pets from "cmst" or "tbao" score 0, meaning they cannot be exchanged. Otherwise the score is
	 * (grade + cary) divided by 10 for "gbao", 5 for "bbao" or 3 for others, with integer division
	 * and a minimum of 1. For example, grade 20 and cary 4 give 2 as "gbao" and 8 as a normal pet.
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
	
	/**
	 * The page is reset before the request so the list opens at its first page.
	 */
	public void showTDLBFrame() {
		MainFrame.instance.resetPagePram();
		MainMIDlet.showAuto("tdlb", null);
		logicHandle.createProtocol((byte) 16, (byte) 0x21)
	   			.writeShort(MainFrame.instance.getCurPageBeq()).send();
	}
	
	protected boolean onAgainstMessage(Object identifier, Object[] arguments){
		// Handles nothing unless the arena screen is on the desktop.
		Widget widget = MainMIDlet.getDesktopWidget("agst");
		if (widget == null) {
			return false;
		}
		if ("menu".equals(identifier)) {// 竞技场右键
			DataProvider data = (DataProvider) arguments[0];
			if (data == null) {
				// The message is still consumed, so no other handler acts on it.
				return true;// 防止从其他页面打开而出错。
			}
			int roleid = data.getIntValue("roleid");
			logicHandle.createProtocol((byte) 17, (byte) 11).writeInt(roleid).send();
			return true;
		}
		return false;
	}
	
	protected boolean onPetSJMessage(Object identifier, Object[] arguments){
		Widget widget = MainMIDlet.getDesktopWidget("sjbb");
		if (widget == null) {
			return false;
		}
		if ("sjbbclose".equals(identifier)) {
			selectPet = null;
			// The clone list built when the upgrade screen opens is freed only here.
			Player.player.freePetClone();// 必须，当关闭时，将复制体释放掉。
			return true;
		}
		if ("slbb".equals(identifier)) {
			selectPet = (Ghost) arguments[0];
			MainMIDlet.setCurrentScreen("sjbb1", selectPet);
			return true;
		}
		return false;
	}
	
	protected boolean onPetSJ1Message(Object identifier, Object arguments[]) {
		Widget widget = MainMIDlet.getDesktopWidget("sjbb1");
		if (widget == null) {
			return false;
		}
		if ("paybb".equals(identifier)) {
			// With no pet chosen the message is still consumed but nothing is sent.
			if (selectPet != null) {
				logicHandle.createProtocol((byte) 13, (byte) 0x12).writeInt(selectPet.getId())
						.send();
			}
			return true;
		}
		return false;
	}
	
	protected boolean onNpcAnswerScreen(Object identifier, Object arguments[]) {
		Widget ansWidget = MainMIDlet.getDesktopWidget("anst");
		if (ansWidget == null) {
			return false;
		}
		if ("chansw".equals(identifier)) {// 提交答案
			// The question dialog is closed before the next one is shown or the answers are sent.
			// arguments[0] must be a decimal id.
			ansWidget.remove();
			int id = Integer.parseInt((String) arguments[0]);
			String answ = String.valueOf(arguments[1]);
			ansSender.put(new Integer(id), answ);
			// The head is the question just answered. The queue must not be empty here, or
			// removeElementAt throws.
			ansVerc.removeElementAt(0);
			if (ansVerc.size() < 1) {
				Protocol pt = logicHandle.createProtocol((byte) 14, (byte) 0x10);
				// Elapsed time is measured from startTime, which must be set when the quiz starts.
				long useTime = System.currentTimeMillis() - startTime;
				pt.writeLong(useTime);
				pt.writeShort(ansSender.size());
				// Hashtable order is unspecified, so each answer is written right after its id
				// rather than in question order.
				Enumeration enu = ansSender.keys();
				while (enu.hasMoreElements()) {
					Integer keys = (Integer) enu.nextElement();
					String name = (String) ansSender.get(keys);
					pt.writeInt(keys);
					pt.writeUTF(name);
				}
				// Both collections are cleared and the quiz task is removed before sending, so a
				// late tick cannot act on a finished quiz.
				ansSender.clear();
				ansVerc.removeAllElements();
				Worker.instance.removeTask(this, 6309888);
				pt.send();
			} else {
				showQuestion((String[]) (String[]) ansVerc.elementAt(0));
			}
			return true;
		}
		if ("npre".equals(identifier)) {
			ScrollPane scrollPane = (ScrollPane) arguments[0];
			if (scrollPane.hasPreviousPage()) {
				scrollPane.previousPage();
			}
			// Button visibility is refreshed even when the page did not move, so it still matches
			// the pane at its first or last page.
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
}
