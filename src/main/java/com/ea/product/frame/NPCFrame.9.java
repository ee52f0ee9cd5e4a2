package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Animation;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Text;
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
import com.ea.product.world.Entity;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.BooleanUtil;
import com.ea.util.Log;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles server replies for NPC-driven screens. Each case must read fields in exactly the order
 * the server writes them, because every value comes from one sequential stream.
 */
public class NPCFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants, ProtocolConstants,
		WorkerTask {

	public static NPCFrame instance;

	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;


	protected Itemz selectItemz;

	public Item selectItem;

	protected String putBackItem;

	public Module selectCommodity;

	protected Vector ansVerc = new Vector();

	protected Hashtable ansSender = new Hashtable();

	long startTime = 0;

	protected Ghost selectPet;

	/**
	 * Slot count for the NPC package list. It stays 40 except on NokiaN97/Android480, where reply
	 * 3586 sets it to the real item count.
	 */
	public static int NPC_PACKAGE_NUM = 40;

	protected Module[] packItem;

	protected int beginIndex;

	/**
	 * Returns true when the command is handled here and false for any other command, so other
	 * listeners can try it.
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
			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
				Widget rep = MainMIDlet.getDesktopWidget("zbxl");
				if (rep != null) {
					String wear = "";
					// If both are set, selectItemz wins because it is assigned last.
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
			if (!MainMIDlet.isAndroid()) {
				ListItem pag0 = (ListItem) widget.getWidget("pag0");
				pag0.processActionEvent();
			}
			return true;
		case 1796:
			if (selectItemz != null) {
				selectItemz.setNull();
				selectItemz = null;
			}
			

			return true;

		case 1797:
			if (selectItemz != null) {
				selectItemz.setNull();
				selectItemz = null;
			}

			return true;
		case 1798:
			CreatureFrame.widgetFlag = "pickpet";
			tempS = UI.getCurrentScreen();
			if (!"plst".equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto("plst", null);
			}
			((Label) tempS.getWidget("name1")).setText("Kho thú nuôi");

			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
				MainFrame.instance.setWidgetVisible(tempS, new String[] { "ckcwu", "pick" }, new String[] { "ptxx",
					"chuz", "xiux", "sydj", "xgmc", "zshi", "shui", "fscw", "save" });
			}
			
			list = (List) tempS.getWidget("petl");
			list.removeAllItems();
			// The list always totals 8 entries: real pets, then open empty slots up to petOnSize,
			// then locked slots. For example, 2 pets with petOnSize 5 gives 2 pets, 3 open and 3
			// locked. If petOnSize is not above size, no open slots are added.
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
			for (int i = petOnSize; i < 8; i++) {
				Ghost creat = new Ghost();
				creat.setValue("lock", BooleanUtil.TRUE_VALUE);
				list.addItem(creat);
			}
			return true;
		case 1802:
			int money = pt.readInt();
			widget = MainMIDlet.getDesktopWidget("rdepot");
			((Text) widget.getWidget("mon")).setText(money + "");
			return true;
		case 3346:
			widget = MainMIDlet.getDesktopWidget("sjbb1");
			if (widget != null) {
				UI.callActionMethod(new Method("!back"));
			}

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
			widget = MainMIDlet.getDesktopWidget("yshc");
			if (widget != null) {
				screenData = widget.getDataProvider();
				((Itemz) screenData.getValue("zc00")).setNull();
				((Itemz) screenData.getValue("fc00")).setNull();
				((Itemz) screenData.getValue("wp00")).setNull();
				screenData.setValue("zc01", "");
				screenData.setValue("fc01", "");
				screenData.setValue("wp01", "");

				if (MainMIDlet.isAndroid()) {
					((Animation) widget.getWidget("zcan")).setAnimationModel(null);
					((Animation) widget.getWidget("fcan")).setAnimationModel(null);
				}

				Player.player.freePackageClone();
				Player.player.freePetClone();
			}
			return true;
		case 3578:
			// The icon string is read even when the NPC is unknown, so the stream stays aligned.
			npc = RiskScene.risk.getNpc(pt.readInt());
			str = pt.readUTF();
			if (npc != null) {
				npc.set("icon", str);
				npc.setTaskAnimal(str);
			}
			return true;
		case 3579:

			// Earlier questions are discarded before the new set is read.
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

				// Each entry is laid out as [size, topicID, text, choice...], so 4 choices give an
				// array of length 7.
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
				// Only the first question is shown here. Task 6309888 then ticks every 1000 ms,
				// measured from startTime.
				showQuestion((String[]) ansVerc.elementAt(0));
				Worker.instance.pushTask(this, 6309888, 0, 1000);
				startTime = System.currentTimeMillis();
			}
			return true;
		case 3580:
			npc = RiskScene.risk.getNpc(pt.readInt()); // npcic
			int menuItemId = pt.readInt();
			if (npc != null) {
				npc.delNpcMenuItemAndr(menuItemId);
			} else {
				Log.error("NPC_MENU_DELETE " + npc);
			}
			return true;
		case 3582:
			int npcic = pt.readInt();

			npc = RiskScene.risk.getNpc(npcic);
			if (npc != null) {
				npc.addNpcMenuItemAndr(pt.getInputStream());
			} else {
				Log.error("NPC_MENU_ADD " + npc);
			}
			return true;
		case 3586:
			if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) {
				num = pt.readShort();
				packItem = new Module[num];
				for (int i = 0; i < num; i++) {
					packItem[i] = new Module();
					packItem[i].init(pt.getInputStream(), "sitm");
					packItem[i].setValue("icolo", Item.getItemBgColor(packItem[i].getString("color")));
					// "sepr" is pnum followed directly by pnam, with no separator.
					String priString = packItem[i].getString("pnum").concat(packItem[i].getString("pnam"));
					packItem[i].setValue("sepr", priString);
				}
				NPC_PACKAGE_NUM = num;
				initNpcPagBuy(packItem);
			} else {
				num = pt.readShort();

				packItem = new Module[num];

				for (int i = 0; i < num; i++) {
					packItem[i] = new Module();
					packItem[i].init(pt.getInputStream(), "sitm");
				}
				// Other devices always pad to 40 slots, whatever the count received.
				NPC_PACKAGE_NUM = 40;
				initNpcPagBuy(packItem);
			}
			return true;
		case 3590:

			tag = Player.player.getString("tag");
			tempS = UI.getCurrentScreen();
			if (!tag.equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto(Player.player.getString("tag"), null);
			}
			list = (List) tempS.getWidget("list");
			// Java evaluates arguments left to right, so the two shorts reach toRegeneratePage in
			// stream order.
			MainFrame.instance.toRegeneratePage(list, pt.readShort(), pt.readShort(), tempS.getWidget("page"));
			num = pt.readShort();
			for (int i = 0; i < num; i++) {
				Module module = new Module();
				module.set("id", pt.readInt());
				// This string is unused but must be read to reach the next field.
				pt.readUTF();
				module.set("left", pt.readInt());
				module.set("mid", pt.readInt());
				module.set("right", pt.readUTF());
				list.addItem(module);

			}
			MainFrame.instance.addListMoreItem(list);
			return true;
		case 3591:
			if(!MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid480()) {
				// The page is re-requested with type 1 on the "bgol" screen and 0 elsewhere.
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
					String punit = module.getString("pnam");
					// This currency shows pnum as it is. Any other unit is split by
					// priceConversion into the "jy" and "yy" labels.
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
				// This trailing string is read only to keep the stream aligned.
				pt.readUTF();
				list.addItem(module);
			}
			return true;
		case 3596:
			tempS = UI.getCurrentScreen();
			list = (List) tempS.getWidget("pmls");
			boolean showFlag = MainFrame.instance.updateSelectModuleNum(list, selectCommodity, "mid", selectCommodity
					.getObject("mid"));

			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				((ActionWidget)tempS.getWidget("cxjy")).setEnabled(showFlag);
			}
			
			// The selection is dropped when updateSelectModuleNum reports false.
			if (!showFlag) {
				selectCommodity = null;
			}
			return true;
		case 3597:
			tempS = UI.getCurrentScreen();
			if ("psgm".equals(putBackItem) && !"psgm".equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto("psgm", Player.player);
			} else if ("psmc".equals(putBackItem) && !"psmc".equals(tempS.name)) {
				tempS = (Screen) MainMIDlet.showAuto("psmc", Player.player);
			}
			MainMIDlet.removeAllPopupBox();
			num = pt.readShort();
			list = (List) tempS.getWidget("list");
			list.removeAllItems();
			Module[] paItems = new Module[num];
			for (int i = 0; i < num; i++) {
				paItems[i] = new Module();
				paItems[i].init(pt.getInputStream(), "sitm");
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
			
			// On these devices items are added only here. The list is padded to NPC_PACKAGE_NUM,
			// and items beyond that count are not shown.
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
			// The total price and timer come after all item records.
			text = (Text) tempS.getWidget("tprice");
			text.setText(pt.readInt() + "");
			int time = pt.readInt();
			Player.player.set("timer", time);
			text = (Text) tempS.getWidget("ftime");
			text.setText(resolveTime(time));
			// Each screen gets its own countdown task id, so 3598 and 3599/3601 can each stop the
			// right one.
			if ("psgm".equals(tempS.name)) {
				Worker.instance.pushTask(this, 5261056, 0, 1000);
			} else if ("psmc".equals(tempS.name)) {
				Worker.instance.pushTask(this, 5261312, 0, 1000);
			}
			return true;
		case 3598:
			// The timer is stopped before the list is requested again, so the old countdown does
			// not keep running.
			Worker.instance.removeTask(this, 5261056);
			requestRunBusinessList();
			return true;

		case 3599:
			Worker.instance.removeTask(this, 5261312);
			requestRunBusinessList();
			return true;

		case 3600:
			return true;

		case 3601:
			Worker.instance.removeTask(this, 5261312);
			requestRunBusinessList();
			return true;

		case 4354:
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
			// Each member record is read as id, name, grade, job and score. "left", "mid" and
			// "right" repeat name, grade and job name for the list row.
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
			widget = MainMIDlet.getDesktopWidget("marit");
			if (widget != null) {
				UI.callActionMethod(new Method("!back"));
			}
			return true;
		case 4358:
		case 4361:
		case 4362:
			// All three replies lead to the same request (17, 2).
			logicHandle.createProtocol((byte) 17, (byte) 2).send();
			return true;
		case 4359:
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
				// State 0 and 1 each have their own label. Any other value gets the third label.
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
			num = pt.readShort();
			widget = MainMIDlet.getDesktopWidget("jszb");
			if(widget!=null){
				text = (Text)widget.getWidget("hours");
				text.setText(num+"gi\u1edd ");
			}
			return true;
		case 5631:
			int fbid = pt.readInt();
			short attnum = pt.readShort();
			
			Itemz itemz = getFabaoFromPag(fbid);
			if(itemz != null && !itemz.isNull()) {
				// Each attribute is a tag followed by its value, and that value is read straight
				// from the stream by the item.
				for(int i = 0;i < attnum;i++) {
					 tag = pt.readUTF();
					 itemz.getItem().set(tag, pt.getInputStream());
				}
				
				RoleFrame.instance.updateToPackHash("fb", (Item) itemz.getItem());
				
				getFabaoFromPag(fbid);
				
			}else {
				// not in the packages: the fabao held by the player
				Item fbitem = Player.player.getFbItem();
				// Attributes are read only when the held fabao has this id. Otherwise they are
				// left unread.
				if(fbitem != null && !fbitem.isNull() && fbid == fbitem.getId()) {
					for(int i = 0;i < attnum;i++) {
						 tag = pt.readUTF();
						fbitem.set(tag, pt.getInputStream());
					}
				}
				RoleFrame.instance.updateToPackHash("fb", fbitem);
			}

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
	 * Searches packages 0, 1 and 3 for a "fb" entry with this id, skipping package 2. Returns the
	 * first match, or null if none is found.
	 */
	private Itemz getFabaoFromPag(int id) {
		for(int  i =0;i < 4;i++) {
			if(i == 2)continue;
			Itemz tempItemz = Player.player.getPackage(i).findFormPack("fb", id);
			if(tempItemz != null) {
				return tempItemz;
			}
		}

		return null;
	}
}
