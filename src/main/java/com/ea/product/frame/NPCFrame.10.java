package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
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
import com.ea.product.module.Task;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

public class NPCFrame implements MessageCallback, ProtocolListener, FrameConstants,
		Constants,ProtocolConstants,WorkerTask {

	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	protected int packageID;

	/**
	 * arr holds the time at 0, the answer id at 1 and the message at 2, followed by the choices.
	 * Each choice's action embeds the answer id and the choice text as they are.
	 * RiskFrame.currentEntity must be set.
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
		// Focus stops at the first and last choice instead of wrapping.
		pb.getFocusManager().setLoop(false);
	}

	public boolean procError(Protocol pt) {
		return false;
	}

	/**
	 * Splits seconds into minutes and zero-padded seconds. For example, 125 gives 2 and 05.
	 */
	public String resolveTime(int sum) {
		int i = sum / 60;
		int b = sum % 60;
		return "" + i + "ph\u00fat " + (b < 10 ? "0" : "") + b + "gi\u00e2y ";
	}

	public static int NPC_PACKAGE_NUM = 40;

	protected Module[] packItem;
	protected int beginIndex;

	/**
	 * Starts at the first page. The pages come from packItem, which must already be set. Android
	 * shows a popup, other platforms a full screen.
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
	 * Always fills exactly NPC_PACKAGE_NUM slots for page beginIndex. Slots past the end of
	 * packItem get an empty Module, so the grid keeps its size. With 50 items, page 1 shows
	 * indices 40 to 49 and ten blanks.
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

	
	public Module selectCommodity;

	public void showPopupPetAttListScreen(String title, String leftTitle,
			String rigthTitle, DataProvider openDP) {
		if (title == null || leftTitle == null || rigthTitle == null)
			return;

		PopupBox box = MainMIDlet.loadPopupBox("ptst", openDP);

		((ActionWidget) box.getWidget("title")).setText(title);
		((Label) box.getWidget("ltme")).setText(leftTitle);
		((Label) box.getWidget("rtme")).setText(rigthTitle);
		List petList = (List) box.getWidget("ptlt");

		String opttag = (String) openDP.getStringValue("opttag");

		int num = Player.player.getPetClone().size();
		for (int i = 0; i < num; i++) {

			Ghost ghost = (Ghost) Player.player.getPetClone().elementAt(i);
			ghost.setValue("left", ghost.getName());
			// Only these six tags show the pet attribute of the same name in the right column.
			// Every other tag shows the grade.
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

	public void showPopupPetSaveSkillListScreen(Ghost ghost, String title,
			String leftTitle, String rigthTitle, boolean needAddNull) {
		if (title == null || leftTitle == null || rigthTitle == null)
			return;

		PopupBox box = MainMIDlet.loadPopupBox("ptst", ghost);

		((ActionWidget) box.getWidget("title")).setText(title);
		((Label) box.getWidget("ltme")).setText(leftTitle);
		((Label) box.getWidget("rtme")).setText(rigthTitle);
		List petList = (List) box.getWidget("ptlt");

		for(LinkedListItem item = ghost.getPetSkil().getFirst();item != null;item = item.getNext()) {
			Item tp = (Item)item;
			tp.setValue("left", tp.getName());
			String zylx = tp.getString("zylx");
			String s = "Ch\u1ee7 \u0111\u1ed9ng";
			// Skills whose zylx is bdjn get the second label, all others the first.
			if ("bdjn".equals(zylx)) {
				s = "B\u1ecb \u0111\u1ed9ng";
			}
			tp.setValue("right", s);
			petList.addItem(tp);
		}
		// The extra entry carries zylx "cancel", so a handler can tell it apart from a real skill.
		if (needAddNull) {
			Item tp = new Item();
			tp.setValue("left", "Kh\u00f4ng");
			tp.setValue("zylx", "cancel");
			petList.addItem(tp);
		}

		MainMIDlet.showPopupBox(box);
	}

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

	protected boolean checkSTAward(Task tk) {
		LinkedList dst = tk.getTaskOptionalReward();
		if (dst.getFirst() != null) {
			return true;
		}
		return false;
	}

	/**
	 * A task is handed in only if the player holds it and either the passed task is "over" or the
	 * player's own copy is "fin". The steps run in a fixed order: item targets, then pet targets,
	 * then the optional reward, then the hand-in itself. Each later screen picks up the chain
	 * again from the shared data provider.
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
			// awid stays 0 unless a reward is chosen in the reward screen. tbuf collects every
			// item and pet handed over along the way.
			dp.setValue("awid", new Integer(0));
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

	protected void showDeliverPetListTaskScreen(DataProvider openDP) {
		openDP.setValue("opttag", "sjcw");
		showPopupPetAttListScreen("Ch\u1ecdn th\u00fa nu\u00f4i", "T\u00ean th\u00fa nu\u00f4i",
				"C\u1ea5p th\u00fa nu\u00f4i", openDP);
	}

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
	 * The ptst popup is shared by several pet lists. Only the one opened with opttag "sjcw", on
	 * the risk screen, is treated as pet delivery here.
	 */
	private boolean onDeliverPetListTaskScreen(Object key, Object[] params) {
		Screen desk = UI.getCurrentScreen();
		if (!"risk".equals(desk.name)) {return false;}
		PopupBox currentPopBox = UI.getTopPopupBox();
		if (currentPopBox == null || !"ptst".equals(currentPopBox.name)) {return false;}
		if ("stobj".equals(key)) {
			DataProvider dataProvider = currentPopBox.getDataProvider();
			if (dataProvider == null) {return false;}
			String opttag = (String) dataProvider.getStringValue("opttag");
			if (!"sjcw".equals(opttag)) {return false;}
			Ghost pet = (Ghost) params[0];
			dataProvider.setValue("pet", pet);
			showDeliverPetTaskScreen(dataProvider);
			return true;
		} else if ("ptclose".equals(key)) {
			// Every way out of the delivery flow releases the package and pet clones.
			Player.player.freePackageClone();
			Player.player.freePetClone();
			return true;
		}
		return false;
	}
	
	private void showDeliverPetTaskScreen(DataProvider dataProvider) {
		if (dataProvider == null) {return;}
		Ghost pet = (Ghost) dataProvider.getValue("pet");
		if (pet == null) {return;}
		Screen payPetScreen = (Screen) MainMIDlet.showAuto("pypt", pet);
		payPetScreen.setDataProvider(dataProvider);
	}

	/**
	 * ptclose and seltpet are handled only on Android. paypet is handled on every platform.
	 */
	private boolean onDeliverPetTaskScreen(Object key, Object[] params) {
		Widget neobbw = MainMIDlet.getDesktopWidget("pypt");
		if (neobbw == null) {return false;}
		if (MainMIDlet.isAndroid()) {
			if ("ptclose".equals(key)) {
				Player.player.freePackageClone();
				Player.player.freePetClone();
				return true;
			} else if ("seltpet".equals(key)) {
				DataProvider dataProvider = neobbw.getDataProvider();
				String opttag = (String) dataProvider.getStringValue("opttag");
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
			// On other platforms the pet screen and its popup are closed before the hand-in
			// continues.
			if (!MainMIDlet.isAndroid()) {
				UI.callActionMethod(new Method("!back"));
				MainMIDlet.removePopupBox();
			}
			Ghost pet = (Ghost) dataProvider.getValue("pet");
			((LinkedList) dataProvider.getValue("tbuf")).add(pet);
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
	 * The five empty slots cap how many items can be handed over. Triggering pag0 opens the first
	 * bag. Bag 3 is shown only to VIP players.
	 */
	protected void showDeliverItemTaskScreen(DataProvider curDp) {
		curDp.setValue("info", "");
		curDp.setValue("it01", new Itemz());
		curDp.setValue("it02", new Itemz());
		curDp.setValue("it03", new Itemz());
		curDp.setValue("it04", new Itemz());
		curDp.setValue("it05", new Itemz());

		ItemFrame.instance.initPackData();
		Widget o = MainMIDlet.showPopupBox("pypp", curDp);
		ListItem pop = (ListItem) o.getWidget("pag3");
		pop.setVisible(Player.player.isVip());
		pop = (ListItem) o.getWidget("pag0");
		pop.processActionEvent();
	}

	protected boolean onDeliverItemTaskScreen(Object key, Object[] params) {
		Widget neobbw = MainMIDlet.getDesktopWidget("pypp");
		if (neobbw == null) {return false;}
		PopupBox topBox = UI.getTopPopupBox();
		// While pypp is on top, every key counts as handled, including keys no branch matches.
		if ("pypp".equals(topBox.name)) {
			DataProvider dataProvider = (DataProvider) topBox.getDataProvider();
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
					// From bag 2, a non-VIP player goes to 0 and a VIP player goes to 3. From bag
					// 3 the cycle wraps to 0.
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
				Itemz itemz = (Itemz)params[0];
				if (itemz.isNull()) {
					return true;
				}
				// Android版本
				if (MainMIDlet.isAndroid()) {
					if("menu".equals(key)){
						PopupBox  meagPox=MainMIDlet.alert(itemz.getItemFullDesc(), new String[]{"V\u1eadt ph\u1ea9m giao n\u1ed9p"}, new String[]{"sjsect(#pypp)"});
						meagPox.setDataProvider(itemz);
					}else if("mine".equals(key)){
						PopupBox  meagPox=MainMIDlet.alert(itemz.getItemFullDesc(), new String[]{"B\u1ecf l\u1ea1i h\u00e0nh trang"}, new String[]{"loseit(#pypp)"});
						meagPox.setDataProvider(itemz);
					}
				} else if(MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97()){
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
				Player.player.freePackageClone();
				Player.player.freePetClone();
				return true;
			}
			return true;
		} else if ("sjmu".equals(topBox.name) || "alert".equals(topBox.name)) {
			Itemz itemz = (Itemz) topBox.getDataProvider();
			if("xxinfo".equals(key)){
				ItemFrame.showFullInfo(itemz.getItemFullDesc());
				return true;
			}else if ("sjsect".equals(key)) {
				PopupBox temp = (PopupBox) params[0];
				Itemz pagitemz = searchPopupBoxPYPPFreeItemzTag(temp.getDataProvider());
				// At most five items can be handed over at once.
				if(pagitemz == null){
					MainMIDlet.info("B\u1ea3ng v\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea7y");
					return true;
				}
				// The chosen item is copied into the first free slot and recorded in tbuf. Its
				// pkid remembers the source bag. Then it is removed from that bag's clone.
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
				// This reverses sjsect. The slot's item is copied out, dropped from tbuf and
				// cleared, then added back to the bag clone recorded in its pkid.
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
	 * Returns the first empty slot, checked in order it01 to it05, or null when all five are
	 * filled. Every key must hold an Itemz, as set up in showDeliverItemTaskScreen.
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
	 * des stores the selection, but on N97 and Android480 no label is filled. selectrw with no
	 * selection hands nothing in, though on Android it still closes all popups.
	 */
	private boolean onSelectTaskRewardTaskScreen(Object key, Object[] params) {
		Widget neobbw = MainMIDlet.getDesktopWidget("tkrw");
		if (neobbw == null) {return false;}
		DataProvider curDataProvider = neobbw.getDataProvider();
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
			// The chosen reward's awid replaces the default 0.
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
		// A null or empty task sends nothing. Otherwise the request carries only the task id as an
		// int.
		if (task == null || task.isNull()) {return;}
		logicHandle.createProtocol((byte) 8, (byte) 1)
				.writeInt(task.getIntValue("id")).send();
	}

}
