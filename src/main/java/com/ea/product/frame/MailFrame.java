/*
 * Handles the in-game mail screens as one shared singleton: a send screen ("msed"), a mail list
 * ("mlst"), a read screen ("mred") and a GM mail screen ("magm"). UI messages arrive through
 * onMessage and are passed to one handler per screen, and each handler ignores the message unless
 * its screen is on the desktop. Requests leave through logicHandle with main command 11 and a
 * subcommand byte, and procSucc applies the replies to the list and the screens. Mail list actions
 * share selectMailData. The send flow keeps four attachment slots in sendItem, sendPackid and
 * selectIndex, which initSendMail must set up before any send-screen action runs; a successful
 * send reply sets them back to null.
 */
package com.ea.product.frame;

import com.ea.engine.model.AModel;
import com.ea.engine.model.M;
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
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Creature;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.product.module.Mail;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.structure.LinkedList;

public class MailFrame implements MessageCallback, ProtocolListener,
		FrameConstants, ProtocolConstants, Constants {

	/**
	 * Created on the first getInstance call and reused after that; other frames are reached
	 * through their own static instance fields in the same way.
	 */
	public static MailFrame instance;
	/**
	 * Takes the value of MainMIDlet.logicHandle at the moment this class is initialized.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	public static MailFrame getInstance() {
		if (instance == null) {
			instance = new MailFrame();
		}

		return instance;
	}

	/**
	 * The four screen handlers run in a fixed order, and the first one that returns true consumes
	 * the message. Identifiers such as "sel", "gnam", "glost", "onac", "menu" and "semail" are
	 * used by more than one screen, so this order decides which open screen handles them.
	 * Returning false leaves the message to the caller.
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {

		if (onSendMailScreen(identifier, arguments))
			return true;

		if (onMailListScreen(identifier, arguments))
			return true;

		if (onMailReadScreen(identifier, arguments))
			return true;

		if (onMailGMScreen(identifier, arguments))
			return true;

		if ("mailhp".equals(identifier)) { // the unread-mail icon on the map opens the mailbox
			UI.callActionMethod(UI.parseMethod("go(mlst)", null));
			return true;
		}

		return false;
	}

	protected boolean onMailGMScreen(Object identifier, Object[] arguments) {
		Widget widget = MainMIDlet.getDesktopWidget("magm");

		if (widget == null)
			return false;

		if ("semail".equals(identifier)) {

			// The same check as the normal send: an empty message only shows the "mail_send_mes0"
			// text and sends nothing.
			String mesegs = ((ActionWidget) widget.getWidget("smes")).getText();

			if ("".equals(mesegs)) {

				MainMIDlet.info(UI.getMessage("mail_send_mes0"));

				return true;
			}

			// Uses the same subcommand and layout as the send in onSendMailScreen, addressed to
			// "GM", with both amounts and their paired fields at zero. The attachment count is 0,
			// so no item records follow.
			logicHandle.createProtocol((byte) 11, (byte) 1)
					.writeUTF("GM").writeUTF(mesegs).writeInt(0).writeInt(0)
					.writeInt(0).writeInt(0).writeShort(0).send();

			return true;

		} else if ("cgam".equals(identifier)) {

			RiskFrame.instance.closeGam();

			return true;
		}

		return false;
	}

	protected boolean onMailReadScreen(Object identifier, Object[] arguments) {
		// The data provider of this screen is the Mail that reply 2819 passes to showAuto, which
		// is why it is cast to Mail below.
		Widget currentScr = MainMIDlet.getDesktopWidget("mred");

		if (currentScr == null)
			return false;

		DataProvider da = currentScr.getDataProvider();

		if ("mess".equals(identifier)) {

			// selectModule is set only by this screen's "sel" branch, so an attachment must be
			// selected before "mess" can show it.
			String cate = selectModule.getCate();

			// A pet is shown through a new Ghost that receives a copy of the mail's creature data
			// and is initialized before display.
			if ("pet".equals(cate)) {

				Creature mailPet = (Creature) selectModule.getItem();

				Ghost gg = new Ghost();

				gg.setNull(false);

				mailPet.clone(gg.getCreature());

				gg.initCharacter();

				CreatureFrame.instance.showPetInfo(gg, true);

			} else {

				ItemFrame.showFullInfo(selectModule.getItemFullDesc());
			}

			return true;
		} else if ("mgpa".equals(identifier)) {

			// Sends the open mail's id with subcommand 7.
			logicHandle.createProtocol((byte) 11, (byte) 7)
					.writeInt(((Mail) da).getId()).send();

			return true;

		} else if ("glost".equals(identifier)) {

			da.setValue("gname", "");

			return true;

		} else if ("gnam".equals(identifier)) {

			if (arguments[0] != null && arguments[0] instanceof Itemz) {

				Itemz data = (Itemz) arguments[0];

				if (data.isNull())
					da.setValue("gname", "");
				else {

					// On these two device types the label gets rich text: a quantity tag, then
					// either the pet's simple description or the item's full description. A pet
					// also opens its info view. Other devices show just "name,number".
					if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {

						String cate = data.getCate();

						StringBuffer sb = new StringBuffer();

						sb.append(Item.getDescTag("Số lượng", data.getNumber()
								+ "")).append("<br/>");

						if ("pet".equals(cate)) {

							Creature mailPet = (Creature) data.getItem();

							Ghost gg = new Ghost();

							gg.setNull(false);

							mailPet.clone(gg.getCreature());

							gg.initCharacter();

							sb.append(Itemz.getPetSimpleDesc(gg));

							CreatureFrame.instance.showPetInfo(gg, true);

						} else {

							sb.append(data.getItemFullDesc());

						}

						da.setValue("gname", sb.toString());

					} else {

						da.setValue("gname", data.getItemName() + ","
								+ data.getNumber());
					}
				}
			}

			return true;

		} else if ("sel".equals(identifier)) {

			// The popup menu exists only on devices other than these two; on those two the message
			// is consumed and nothing else happens.
			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
				PopupBox menuBox = ((Screen) currentScr)
						.getBufferPopupBox("rmnu");

				Mail mail = (Mail) da;

				LinkedList packList = mail.getpacks();

				// With attachments, "mget" is always shown and "fmes" only when an Itemz was
				// selected. Without attachments, the menu opens only if one of the two silver
				// fields is above zero.
				if (packList.getLength() > 0) {

					if (arguments[0] != null && arguments[0] instanceof Itemz) {

						selectModule = (Itemz) arguments[0];

						menuBox.getWidget("fmes").setVisible(true);
						menuBox.getWidget("mget").setVisible(true);

					} else {

						menuBox.getWidget("fmes").setVisible(false);
						menuBox.getWidget("mget").setVisible(true);
					}

					MainMIDlet.showPopupBox(menuBox);

				} else {

					if (mail.getInt("fslver") > 0 || mail.getInt("sslver") > 0) {

						menuBox.getWidget("fmes").setVisible(false);
						menuBox.getWidget("mget").setVisible(true);

						MainMIDlet.showPopupBox(menuBox);
					}
				}
			}

			return true;

		}

		return false;
	}

	/**
	 * The mail-list row most recently chosen through "seml" or "menu". Read, delete, bounce and
	 * reply take its "mid" or "name", and replies update its icon or remove it. It is cleared when
	 * a page reloads and after delete replies.
	 */
	protected DataProvider selectMailData;

	protected boolean onMailListScreen(Object identifier, Object[] arguments) {
		Widget currentScr = MainMIDlet.getDesktopWidget("mlst");
		if (currentScr == null)
			return false;

		if ("read".equals(identifier)) {

			if (selectMailData == null)
				return true;

			// "mid" is stored as a string when the list is built in reply 2818, so it is parsed
			// back to an int before being written.
			logicHandle
					.createProtocol((byte) 11, (byte) 3)
					.writeInt(
							Integer.parseInt(selectMailData.getStringValue("mid")))
					.send();

			return true;
		}

		else if ("delo".equals(identifier)) {

			if (selectMailData == null)
				return true;

			logicHandle.createProtocol((byte) 11, (byte) 4)
					.writeInt(
							Integer.parseInt(selectMailData.getStringValue("mid")))
					.send();

			return true;
		}

		else if ("del".equals(identifier)) {

			// Sends subcommand 5 with no payload, whether or not a row is selected.
			logicHandle.createProtocol((byte) 11, (byte) 5).send();

			return true;
		}

		else if ("bnce".equals(identifier)) {

			if (selectMailData == null)
				return true;

			logicHandle.createProtocol((byte) 11,
					(byte) 6).writeInt(
					Integer.parseInt(selectMailData.getStringValue("mid")))
					.send();

			return true;

		} else if ("nextp".equals(identifier)) {

			// Page start offsets come from MainFrame's paging state.
			NPCFrame.instance.showMailList(MainFrame.instance.getNextPageBeg());

			return true;

		} else if ("privp".equals(identifier)) {

			NPCFrame.instance.showMailList(MainFrame.instance
					.getPrePageBeg());

			return true;

		} else if ("jumpp".equals(identifier)) {

			// The typed page number comes back through the "onac" branch below.
			MainMIDlet.initInput("", JUMP_NUMBER, MainFrame.instance
					.getAllPage(), null, "Nhập số trang");

			return true;

		} else if (MainMIDlet.inputVirtualKeybordListener(identifier,
				arguments)) {

			return true;

		} else if ("onac".equals(identifier)) {

			int inputNum = MainMIDlet.getInputNum();

			// A page number that isExistencePageOfOk rejects is ignored without any message.
			if (MainFrame.instance.isExistencePageOfOk(inputNum)) {

				MainFrame.instance.currentPage = inputNum;

				NPCFrame.instance.showMailList(MainFrame.instance
						.getCurPageBeq());
			}

			return true;
		}

		else if ("repl".equals(identifier)) {

			if (selectMailData == null)
				return true;

			NPCFrame.instance.showSendMail(selectMailData.getStringValue("name"));

			return true;
		}

		else if ("seml".equals(identifier)) {
			if (arguments[0] == null)
				return true;

			selectMailData = (DataProvider) arguments[0];

			// When the chosen row is the extra item that addListMoreItem appends in reply 2818,
			// the next page is loaded instead of treating the row as a mail.
			if (MainFrame.instance.isMoreItem(selectMailData))
				NPCFrame.instance.showMailList(MainFrame.instance
						.getNextPageBeg());

			return true;
		}

		else if ("menu".equals(identifier)) {
			if (arguments[0] == null)
				return true;

			selectMailData = (DataProvider) arguments[0];

			PopupBox menuBox = ((Screen) currentScr)
					.getBufferPopupBox("mmnu");

			// The previous, next and jump entries are shown or hidden according to MainFrame's
			// current paging state.
			menuBox.getWidget("priv").setVisible(
					MainFrame.instance.isExistencePageOfPrevious());

			menuBox.getWidget("next").setVisible(
					MainFrame.instance.isExistencePageOfNext());

			menuBox.getWidget("jump").setVisible(
					MainFrame.instance.isExistencePageOfJump());

			MainMIDlet.showPopupBox(menuBox);

			return true;
		}

		return false;
	}

	/**
	 * The bag currently shown in the send screen's item picker. It is copied into sendPackid for
	 * each slot, so an item can be sent with its bag number and returned to the same bag by
	 * "escb".
	 */
	protected int packageID = 0;

	/**
	 * Four attachment slots; a null entry or an entry whose isNull is true counts as empty.
	 */
	protected Itemz[] sendItem;
	/**
	 * The item being attached. "menu" fills it with a clone, "onac" or "pepu" puts it in a slot,
	 * and it is then set to null so that the slot keeps that object.
	 */
	protected Itemz selectItemz;
	protected int[] sendPackid;
	/**
	 * The slot chosen with "sel", or on Android the first empty slot.
	 */
	protected int selectIndex;
	protected int selectPetid;

	public void initSendMail() {
		packageID = 0;
		sendItem = new Itemz[4];
		sendPackid = new int[sendItem.length];
		selectItemz = new Itemz();
		selectIndex = 0;
	}

	protected boolean onSendMailScreen(Object identifier, Object[] arguments) {
		Widget currentScr = MainMIDlet.getDesktopWidget("msed");

		if (currentScr == null)
			return false;

		DataProvider da = currentScr.getDataProvider();

		if ("puti".equals(identifier)) {

			CreatureFrame.instance.showPopupPackage(12);

			return true;

		} else if ("gdes".equals(identifier)) {
			Itemz data = (Itemz) arguments[0];
			String nameTemp = "";

			if (data != null && !data.isNull()) {

				nameTemp = data.getItemName() + "x" + data.getNumber();
			}

			((Label) UI.getTopPopupBox().getWidget("gname"))
					.setText(nameTemp);

			return true;

		} else if ("chag".equals(identifier)) {

			if (arguments.length > 0) {

				int id = Integer.parseInt((String) arguments[0]);
				// Stored with a short cast; the tab switch itself is done by ItemFrame.chageBag.
				packageID = (short) id;
				ItemFrame.instance.chageBag(id, 12);

			} else {

				// With no argument the bag cycles. Bag 2 is skipped: it becomes 3 for a VIP player
				// and 0 otherwise. After 3 the cycle wraps to 0. For example, a non-VIP player
				// goes 0, 1, 0, while a VIP player goes 0, 1, 3, 0. Then the tab widget for that
				// bag fires its own action.
				packageID++;

				if (packageID == 2) {
					packageID = Player.player.isVip() ? 3 : 0;
				}

				if (packageID > 3)
					packageID = 0;

				ListItem pag0 = (ListItem) currentScr.getWidget("pag"
						+ packageID);

				pag0.processActionEvent();
			}

			return true;

		}

		else if ("menu".equals(identifier)) {
			Itemz itemz = (Itemz) arguments[0];

			if (itemz.isNull())
				return true;

			PopupBox menuBox = ((Screen) currentScr)
					.getBufferPopupBox("puit");

			// A clone is taken so that setting "num" later does not change the item shown in the
			// bag.
			selectItemz = (Itemz) itemz.clone(null);

			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480())
				((TextArea) menuBox.getWidget("desc")).setText(selectItemz
						.getItemFullDesc());

			MainMIDlet.showPopupBox(menuBox);

			return true;
		}

		else if ("itmes".equals(identifier)) {

			ItemFrame.showFullInfo(selectItemz.getItemFullDesc());

			return true;

		} else if ("zsyl".equals(identifier)) {

			// The amount is bound to the fslver widget, and "semail" reads it later as text;
			// "sfyl" below does the same for sslver.
			MainMIDlet.initInput("", 1, 100000000, currentScr
					.getWidget("fslver"), null);

			return true;
		} else if ("sfyl".equals(identifier)) {

			MainMIDlet.initInput("", 1, 100000000, currentScr
					.getWidget("sslver"), null);

			return true;
		} else if ("itpu".equals(identifier)) {

			// The quantity input gets the item's count as both of its numeric arguments.
			MainMIDlet.initInput("", selectItemz.getNumber(), selectItemz
					.getNumber(), null, null);

			return true;

		} else if (MainMIDlet.inputVirtualKeybordListener(identifier,
				arguments)) {

			return true;

		}

		else if ("onac".equals(identifier)) {

			int inputNum = MainMIDlet.getInputNum();

			ActionWidget inputW = MainMIDlet.getInputWidget();

			MainMIDlet.removeAllPopupBox();

			// When the input was bound to a widget, as with the silver fields, closing the popups
			// is all that is needed. Otherwise the number is the quantity for selectItemz.
			if (inputW != null)
				return true;

			if (MainMIDlet.isAndroid()) {

				// On Android the first empty slot is used instead of the one picked with "sel". If
				// all four slots are full, selectIndex keeps its previous value.
				for (int i = 0; i < sendItem.length; i++) {
					if (sendItem[i] == null || sendItem[i].isNull()) {
						selectIndex = i;
						break;
					}
				}
			}

			selectItemz.set("num", inputNum);

			sendPackid[selectIndex] = packageID;

			sendItem[selectIndex] = selectItemz;

			// The quantity is taken from the player's package clone, not from the real bag;
			// "mback" and a successful send free these clones.
			Player.player.getPackageClone(packageID).subItemz(
					selectItemz.getIndex(), selectItemz.getCate(),
					selectItemz.getItemId(), inputNum, "Cho vào hòm thư");

			// The slot's display Itemz "itm" + index receives a copy of the attachment and is
			// refreshed.
			Itemz temp = (Itemz) da.getValue("itm" + selectIndex);

			selectItemz.clone(temp);

			temp.update();

			da.setValue("gname", temp.getItemName() + ","
					+ temp.getNumber());

			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {

				StringBuffer sb = new StringBuffer();

				sb.append(Item.getDescTag("Số lượng", temp.getNumber() + ""))
						.append("<br/>").append(temp.getItemFullDesc());

				((TextArea) currentScr.getWidget("desc")).setText(sb.toString());

			}

			selectItemz = null;

			return true;
		}

		else if ("putp".equals(identifier)) {

			ChatFrame.instance.openPetList();

			return true;
		}

		else if ("stobj".equals(identifier)) {

			DataProvider data = (DataProvider) arguments[0];

			// Remembers the pet's "cid" for the "pems" and "pepu" branches that follow.
			selectPetid = data.getIntValue("cid");

			PopupBox menuBox = ((Screen) currentScr)
					.getBufferPopupBox("pupe");

			MainMIDlet.showPopupBox(menuBox);

			return true;
		}

		else if ("pems".equals(identifier)) {

			CreatureFrame.instance.showPetInfo(
					(Ghost) Player.player.getPetClone().get(
							new Integer(selectPetid)), true);

			return true;
		}

		else if ("pepu".equals(identifier)) {

			MainMIDlet.removeAllPopupBox();

			Ghost selectPet = (Ghost) Player.player.getPetClone().get(
					new Integer(selectPetid));

			selectPet = (Ghost) selectPet.clone(null);

			boolean isSame = false;

			// A pet already sitting in a slot, matched by id, cannot be attached twice.
			for (int i = 0; i < sendItem.length; i++) {
				if (sendItem[i] != null && !sendItem[i].isNull()) {

					if (sendItem[i].getCate().equals("pet")
							&& sendItem[i].getItemId() == selectPet.getId()) {

						isSame = true;
						break;
					}
				}
			}

			if (isSame) {

				MainMIDlet.info(UI.getMessage("mail_send_mes1"));

				return false;
			}

			if (MainMIDlet.isAndroid()) {

				for (int i = 0; i < sendItem.length; i++) {
					if (sendItem[i] == null || sendItem[i].isNull()) {
						selectIndex = i;
						break;
					}
				}
			}

			if (selectItemz == null)
				selectItemz = new Itemz();

			// The pet is removed from the pet clone map, so it no longer appears as a pet that can
			// be picked; "escb" puts it back.
			Player.player.getPetClone().remove(new Integer(selectPetid));

			selectItemz.set("cate", "pet");

			selectItemz.set("item", selectPet);

			selectItemz.set("num", 1);

			selectItemz.setNull(false);

			sendPackid[selectIndex] = packageID;

			sendItem[selectIndex] = selectItemz;

			Itemz temp = (Itemz) da.getValue("itm" + selectIndex);

			selectItemz.clone(temp);

			temp.update();

			da.setValue("gname", temp.getItemName() + ","
					+ temp.getNumber());

			// Devices other than these three get the pet's getPetMDesc text. The others get a
			// quantity tag followed by the full description.
			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid()
					&& !MainMIDlet.isAndroid480()) {

				da.setValue("desc", temp.getPetMDesc());

			} else {

				StringBuffer sb = new StringBuffer();

				sb.append(Item.getDescTag("Số lượng", temp.getNumber() + ""))
						.append("<br/>").append(temp.getItemFullDesc());

				da.setValue("desc", sb.toString());

			}

			selectItemz = null;

			return true;
		}

		else if ("mame".equals(identifier)) {

			// Shows the pet's info view or the item's full description for the slot selected by
			// "sel".
			String cate = sendItem[selectIndex].getCate();

			if ("pet".equals(cate)) {

				Ghost petGhost = (Ghost) sendItem[selectIndex].getItem();

				CreatureFrame.instance.showPetInfo(petGhost, true);

			} else {

				ItemFrame.showFullInfo(sendItem[selectIndex]
						.getItemFullDesc());
			}

			return true;
		}

		else if ("escb".equals(identifier)) {

			// Undoes an attachment. A pet goes back into the pet clone map under its id, and an
			// item goes back into the bag clone recorded for its slot. The slot and its display
			// are then cleared.
			String cate = sendItem[selectIndex].getCate();

			if ("pet".equals(cate)) {

				Ghost gho = (Ghost) sendItem[selectIndex].getItem();

				Player.player.getPetClone().put(new Integer(gho.getId()),
						gho.clone(null));
			} else {

				int bagid = sendPackid[selectIndex];

				Player.player.getPackageClone(bagid).addItemz(
						sendItem[selectIndex]);
			}

			sendItem[selectIndex] = null;

			Itemz temp = (Itemz) da.getValue("itm" + selectIndex);

			temp.setNull();

			da.setValue("gname", "");

			da.setValue("desc", "");

			selectItemz = new Itemz();

			return true;
		}

		else if ("cfrid".equals(identifier)) {

			RiskFrame.instance.showFriendFrame(RiskFrame.friend_tag2);

			return true;
		}

		else if ("glost".equals(identifier)) {

			da.setValue("gname", "");

			da.setValue("desc", "");

			return true;

		}

		else if ("gnam".equals(identifier)) {

			Itemz data = (Itemz) arguments[0];

			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {

				if (data.isNull()) {
					da.setValue("gname", "");
					da.setValue("desc", "");
				} else {
					da.setValue("gname", data.getItemName() + ","
							+ data.getNumber());

					da.setValue("desc", data.getItemFullDesc());
				}

				return true;
			}

			{

				if (data.isNull()) {

					da.setValue("gname", "");

					da.setValue("desc", "");

				} else {

					da.setValue("gname", data.getItemName() + ","
							+ data.getNumber());

					StringBuffer sb = new StringBuffer();

					sb
							.append(
									Item.getDescTag("Số lượng", data
											.getNumber()
											+ "")).append("<br/>").append(
									data.getItemFullDesc());

					da.setValue("desc", sb.toString());

				}

				return true;

			}

		}

		else if ("sel".equals(identifier)) {

			// The slot index arrives as a string. An empty slot opens the "nime" popup and a
			// filled slot opens "hame".
			selectIndex = Integer.parseInt((String) arguments[0]);

			Itemz tempz = sendItem[selectIndex];

			PopupBox menuBox = null;

			if (tempz == null || tempz.isNull()) {

				menuBox = ((Screen) currentScr).getBufferPopupBox("nime");

			} else {

				menuBox = ((Screen) currentScr).getBufferPopupBox("hame");
			}

			MainMIDlet.showPopupBox(menuBox);

			return true;

		} else if ("mback".equals(identifier)) {

			// Frees the package and pet clones before leaving; Android removes the screen, other
			// platforms go back.
			Player.player.freePackageClone();

			Player.player.freePetClone();

			if (MainMIDlet.isAndroid()) {
				currentScr.remove();
			} else {
				UI.callActionMethod(new Method("!back"));
			}

			return true;
		} else if ("semail".equals(identifier)) {

			String sendName = ((ActionWidget) currentScr.getWidget("snam"))
					.getText();

			String mesegs = ((ActionWidget) currentScr.getWidget("smes"))
					.getText();

			if (sendName == null || mesegs == null || "".equals(sendName)
					|| "".equals(mesegs)) {

				MainMIDlet.info(UI.getMessage("mail_send_mes0"));

				return true;
			}
			// 请输入我要送出的银两的具体数字
			String fslver = ((ActionWidget) currentScr.getWidget("fslver"))
					.getText();
			String sslver = ((ActionWidget) currentScr.getWidget("sslver"))
					.getText();

			// An empty amount field is sent as 0.
			int zsslver = "".equals(fslver) ? 0 : Integer.parseInt(fslver);
			int sfslver = "".equals(sslver) ? 0 : Integer.parseInt(sslver);

			int cont = 0;

			// Counts the non-null slots. "escb" sets a slot to null, so an undone attachment is
			// not counted.
			for (int i = 0; i < sendItem.length; i++) {
				if (sendItem[i] != null)
					cont++;
			}

			// Header order: recipient, message, fslver amount, 0, sslver amount, 0, then the
			// attachment count as a short. Each attachment then writes a bag byte, an index short,
			// the category, the item id and a quantity short.
			Protocol pt = logicHandle.createProtocol((byte) 11,
					(byte) 1).writeUTF(sendName).writeUTF(mesegs)
					.writeInt(zsslver).writeInt(0).writeInt(sfslver).writeInt(
							0).writeShort(cont);

			if (cont > 0) {
				for (int i = 0; i < sendItem.length; i++) {
					if (sendItem[i] != null) {

						String cate = sendItem[i].getCate();

						if ("pet".equals(cate)) {

							// A pet writes these fixed bag and index values, the category "pet",
							// the pet's id and a quantity of 1.
							pt.writeByte((byte) (0xFF));
							pt.writeShort((short) (0xFFFF));
							pt.writeUTF("pet");
							pt.writeInt(sendItem[i].getItemId());
							pt.writeShort(1);

						} else {
							pt.writeByte((byte) sendPackid[i]);
							pt.writeShort((short) sendItem[i].getIndex());
							pt.writeUTF(cate);
							pt.writeInt(sendItem[i].getItemId());
							pt.writeShort(sendItem[i].getNumber());

						}
					}
				}
			}

			pt.send();

			return true;

		}

		return false;
	}

	/**
	 * A read flag of 0 picks the unread icon; any other value picks the read icon, both loaded as
	 * ".cpng" resources.
	 */
	public AModel getMailRead(byte read) {

		String imgName = (read == 0 ? "ui_m_uread" : "ui_m_read")
				.concat(".cpng");

		return M.instance.getResource(imgName);
	}

	/**
	 * Replies are dispatched on the combined command. Any other command returns true only when its
	 * main command is 11, and false otherwise.
	 */
	public boolean procSucc(Protocol pt) {
		Widget widget;

		switch (pt.combineCommand()) {

		case 2815: {

			byte read = pt.readByte();

			// Only a value of 1 sets the unread flag; any other byte clears it.
			RiskScene.mailUread = (read == 1);

			return true;
		}

		case 2817:

			// A successful send drops all attachment state and the clones. Android removes the GM
			// and send screens; other platforms go back one step.
			sendItem = null;

			sendPackid = null;

			selectItemz = null;

			Player.player.freePackageClone();

			Player.player.freePetClone();

			if (MainMIDlet.isAndroid()) {
				RiskFrame.instance.closeGam();
				widget = MainMIDlet.getDesktopWidget("magm");
				if (widget != null)
					widget.remove();
				widget = MainMIDlet.getDesktopWidget("msed");
				if (widget != null)
					widget.remove();
			} else {
				UI.callActionMethod(new Method("!back"));
			}

			return true;

		case 2818: {

			widget = MainMIDlet.getDesktopWidget("mlst");

			if (widget != null) {
				// Rows from the previous page stop being valid, so the selection is cleared before
				// the list is rebuilt.
				selectMailData = null;
				List maillist = (List) widget.getWidget("mals");

				// Java evaluates arguments from left to right, so the two readShort calls consume
				// the two paging fields in stream order.
				MainFrame.instance.toRegeneratePage(maillist, pt
						.readShort(), pt.readShort(), widget.getWidget("page"));

				int mailnum = pt.readShort();

				for (int i = 0; i < mailnum; i++) {

					DataProvider listData = new DataProvider();

					// Each record holds an int id, a read-flag byte, a name and a time, and must
					// be read in that order.
					listData.setValue("mid", pt.readInt() + "");

					listData.setValue("icon", getMailRead(pt.readByte()));

					listData.setValue("name", pt.readUTF());

					listData.setValue("time", pt.readUTF());

					maillist.addItem(listData);
				}

				// Appends the extra row that the "seml" branch checks to load the next page.
				MainFrame.instance.addListMoreItem(maillist);

			}
			return true;
		}

		case 2819: {

			Mail curMail = new Mail();

			// Mail reads the rest of the reply from the stream. The row chosen by "read" is then
			// marked read; "read" returns early when nothing is selected.
			curMail.init(pt.getInputStream(), "mail");

			selectMailData.setValue("icon", getMailRead((byte) 1));

			MainMIDlet.showAuto("mred", curMail);

			return true;
		}

		case 2820:
		case 2822: {

			// On these two devices the row is removed in place; on others the current page is
			// requested again.
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				widget = MainMIDlet.getDesktopWidget("mlst");

				if (widget != null) {

					List maillist = (List) widget.getWidget("mals");

					maillist.removeItem(selectMailData);
				}

			} else {

				NPCFrame.instance.showMailList(MainFrame.instance
						.getCurPageBeq());
			}
			selectMailData = null;

			return true;
		}

		case 2821: {

			// On these two devices the whole list and the paging state are reset before the
			// current page is requested again.
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				widget = MainMIDlet.getDesktopWidget("mlst");

				if (widget != null) {

					List maillist = (List) widget.getWidget("mals");

					maillist.removeAllItems();

				}

				MainFrame.instance.resetPagePram();
			}
			selectMailData = null;

			NPCFrame.instance.showMailList(MainFrame.instance
					.getCurPageBeq());

			return true;
		}

		case 2823: {

			// Goes back first, then marks the selected row read in place or reloads the page,
			// depending on the device.
			UI.callActionMethod(new Method("!back"));

			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {

				selectMailData.setValue("icon", getMailRead((byte) 1));

			} else {
				NPCFrame.instance.showMailList(MainFrame.instance
						.getCurPageBeq());
			}

			return true;
		}

		default:

			return pt.cmdMain == 11;
		}

	}

	/**
	 * Error replies are never consumed here.
	 */
	public boolean procError(Protocol pt) {

		return false;
	}

	/**
	 * The attachment picked on the read screen's "sel" branch and shown by "mess".
	 */
	protected Itemz selectModule;

	/**
	 * Passed to MainMIDlet.initInput when the page-jump input opens.
	 */
	public static final int JUMP_NUMBER = 3;

}
