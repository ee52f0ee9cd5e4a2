/*
 * Routes UI actions from four chat screens (private talk "rpri", normal talk "talk", chat log
 * "clog" and broadcast "rata") and handles incoming chat packets for a single shared frame.
 * onMessage offers each action to the screen handlers in a fixed order, and a handler declines
 * unless its screen widget is on the desktop. While the user composes, the draft is kept in
 * sendMessage and mirrored into Chat.chat's "mesc" value. On send, face codes and bracketed goods
 * names are rewritten and the text goes to logicHandle after a five-second rate check. procSucc
 * formats server messages into Chat's channel stores and appends the newest line to an open log
 * list.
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
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Chat;
import com.ea.product.module.Itemz;
import com.ea.product.world.BattleScene;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;
import com.ea.util.text.StringUtil;

import java.util.Enumeration;

/**
 * 聊天界面
 */
public class ChatFrame implements MessageCallback, ProtocolListener,
		FrameConstants, ProtocolConstants, Constants {

	/**
	 * Creates the instance lazily on the first call; later calls return the same object, so every
	 * screen shares the draft, recipient and rate-limit state.
	 */
	public static ChatFrame getInstance() {
		if (instance == null)
			instance = new ChatFrame();
		return instance;
	}

	/**
	 * The order matters because the handlers share identifiers such as "cbak", "setc", "menu" and
	 * "send": if more than one chat screen is present, the earliest handler in this chain takes
	 * the action. A handler that returns false, as "send" does on empty input, lets the later
	 * handlers see the same identifier.
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {
		// 聊天界面动作劫获

		if (onTalkPriScreen(identifier, arguments))// 私聊界面
			return true;
		if (onTalkScreen(identifier, arguments))// 普通界面
			return true;
		if (onTalkLogScreen(identifier, arguments))// 聊天记录
			return true;
		if (onTalkRadioScreen(identifier, arguments))// 喇叭界面
			return true;
		return false;
	}

	public boolean procSucc(Protocol pt) {
		// Picks the packet by its combined command; any other command returns false so another
		// listener can handle it.
		switch (pt.combineCommand()) {
		case 3839:// 接收到聊天信息
			// Fields are read in the server's order: channel tag, sender id, sender name and
			// message text, followed by two more strings that are read and discarded.
			String tag = pt.readUTF();
			int pid = pt.readInt();
			String pname = pt.readUTF();
			String mes = pt.readUTF();
			pt.readUTF();// 等级
			pt.readUTF();// 等阶
			// Each stored line is the channel prefix, then the player prefix, then the raw
			// message, then "<br/>", so every entry ends with its own line break.
			StringBuffer sb = new StringBuffer();
			sb.append(Chat.changeChannelMsg(tag));
			sb.append(Chat.changePlayerMsg(pid, pname, tag));
			sb.append(mes);
			sb.append("<br/>");
			String text = sb.toString();
			// The tag decides where a line goes. "ctask" goes only to the scrolling ring. "top"
			// goes to the ring and to the "systm" store. "cast" goes to the ring, "chall" and its
			// own tag. Any other tag goes to "chall", its own tag and the ring, and only this last
			// branch refreshes an open log list.
			if ("ctask".equals(tag)) {
				Chat.chat.addChatRingScroll(tag, text, (byte) 1);
			} else if ("top".equals(tag)) {
				Chat.chat.addChatRingScroll(tag, text, (byte) 1);
				Chat.addChatMsgBg("systm", pname, text, pid + "");// 系统消息不会弹出菜单
			} else if ("cast".equals(tag)) {
				Chat.chat.addChatRingScroll(tag, text, (byte) 1);
				Chat.addChatMsgBg("chall", pname, text, pid + "");
				Chat.addChatMsgBg(tag, pname, text, pid + "");
			} else {
				Chat.addChatMsgBg("chall", pname, text, pid + "");
				Chat.addChatMsgBg(tag, pname, text, pid + "");
				Chat.chat.addChatRingScroll(tag, text, (byte) 1);
				addMessageBackG(tag);
			}

			return true;
		case 3841:// 私聊消息的回复
			// The reply carries only the recipient id and two ignored strings. The line is rebuilt
			// from privatePlayName and sendMessage as they were when the message was sent. If the
			// send channel has since changed, nothing is read and the packet is still reported as
			// handled.
			if ("prvte".equals(Chat.chat.sendChannel)) {
				// 聊天信息管理
				int rid = pt.readInt();
				pt.readUTF();// 等级
				pt.readUTF();// 等阶
				// Registers the recipient with Chat before the line is stored.
				Chat.chat.addPlayername(privatePlayName);
				StringBuffer sb1 = new StringBuffer();
				sb1.append(Chat.changeChannelMsg("prvte")).append(
						Chat.changePlayerMsgTo(rid, privatePlayName,
								"prvte")).append(sendMessage);
				Chat.addChatMsgBg("chall", privatePlayName, sb1.toString(), rid
						+ "");
				Chat.addChatMsgBg("prvte", privatePlayName, sb1
						.toString(), rid + "");
				Chat.chat.addChatRingScroll("prvte", sb1.toString(),
						(byte) 1);
				addMessageBackG("prvte");
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * 添加消息
	 */
	protected void addMessageBackG(String tag) {
		// Appends the newest line only when the log screen is open and is showing either this tag
		// or "chall". For example, a "prvte" message updates a log viewing "chall" or "prvte", but
		// not one viewing "systm".
		Widget widget = MainMIDlet.getDesktopWidget("clog");
		if (widget != null) {
			if (tag.equals(Chat.chat.selectChannel)
					|| Chat.chat.selectChannel.equals("chall")) {
				updateChaneChannel(widget);
			}
		}
		// Calls a hook that returns at once in this class; because it is protected, a subclass can
		// give it work.
		upprateing();
	}

	protected void upprateing() {
		return;
	}

	/**
	 * 局部刷新频道
	 */
	protected void updateChaneChannel(Widget widget) {
		// Adds only the last entry of the selected channel's store instead of rebuilding the list.
		// It relies on the caller having just stored the new line. Each entry is a String[] of
		// name, text and player id.
		Object[] channelMes = Chat.getChannelMes(Chat
				.getChannelIndex(Chat.chat.selectChannel));
		List messageList = (List) widget.getWidget("chlog");
		String[] temp = (String[]) channelMes[channelMes.length - 1];
		DataProvider mesData = new DataProvider();
		mesData.setValue("pname", temp[0]);
		mesData.setValue("txt", temp[1]);
		mesData.setValue("pid", temp[2]);
		messageList.addItem(mesData);
	}

	public boolean procError(Protocol pt) {// 发送聊天信息出错
		// Returning false leaves send errors unhandled by this listener.
		return false;
	}

	protected boolean onTalkRadioScreen(Object identifier, Object[] arguments) {
		// Broadcast screen: it offers the same draft-building actions as the talk screens, but
		// "send" always posts to channel "top" with no recipient name.
		Widget current = MainMIDlet.getDesktopWidget("rata");
		if (current == null)
			return false;
		if ("puti".equals(identifier)) {// 道具
			// Keeps the text typed so far before the item popup opens, so the later "menu"
			// callback can append an item link to it; null becomes an empty string.
			sendMessage = (String) arguments[0];
			sendMessage = sendMessage == null ? "" : sendMessage;
			CreatureFrame.instance.showPopupPackage(1);// 玩家的创物物品便签
			return true;
		}
		if ("stobj".equals(identifier)) {// 宠物
			// A pet was picked. The popup closes, a pet link is built from the pet's "cid" and
			// name in green, and the link is appended to the draft saved by "putp". The whole
			// draft is then pushed back into the input field.
			MainMIDlet.removePopupBox();
			DataProvider petDat = (DataProvider) arguments[0];
			int cid = Integer.parseInt(petDat.getStringValue("cid"));
			String name = petDat.getStringValue("left");
			String tempMes = Chat.chat.getTalkMsg(cid, "pet", name, "green",
					sendMessage);
			sendMessage = sendMessage + tempMes;
			Chat.chat.setValue("mesc", sendMessage);
			return true;
		}
		if ("putp".equals(identifier)) {// 宠物列表
			sendMessage = (String) arguments[0];
			sendMessage = sendMessage == null ? "" : sendMessage;
			openChatList();
			return true;
		}
		if ("gdes".equals(identifier)) {
			// Shows the focused item's name and count with no separator, for example "Herb" and 5
			// give "Herbx5". A null or empty slot clears the label.
			Itemz data = (Itemz) arguments[0];
			String nameTemp = "";
			if (data != null && !data.isNull()) {
				nameTemp = data.getItemName() + "x" + data.getNumber();
			}
			((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
			return true;
		}
		if ("chag".equals(identifier)) {// 消息便签切换
			// With an argument, the bag tab is switched directly by id. Without one, the tabs
			// cycle. Tracing from 1, the next step is 2, which becomes 3 for VIP players and 0
			// otherwise, and from 3 the next step is 4, which wraps to 0. Non-VIP players
			// therefore alternate 0 and 1, and VIP players go 0, 1, 3, 0. The chosen "pag" widget
			// then fires its own action.
			if (arguments.length > 0) {
				int id = Integer.parseInt((String) arguments[0]);
				packageID = (short) id;
				ItemFrame.instance.chageBagNoClone(id, 1);
			} else {
				packageID++;
				if (packageID == 2) {
					packageID = Player.player.isVip() ? 3 : 0;// 如果vip就进游戏包裹中
				}
				if (packageID > 3) {
					packageID = 0;
				}
				ListItem pag0 = (ListItem) current.getWidget("pag" + packageID);
				pag0.processActionEvent();
			}
			return true;
		}
		if ("menu".equals(identifier)) {// 道具栏
			// An item was chosen from the bag. An empty slot only closes the popup; otherwise a
			// link built from the item's id, category, name and "color" is appended to the saved
			// draft.
			Itemz select = (Itemz) arguments[0];
			MainMIDlet.removePopupBox();
			if (select.isNull())
				return true;

			String tempMes = Chat.chat
					.getTalkMsg(select.getItemId(), select.getCate(), select
							.getItemName(), select.getItem().getString("color"),
							sendMessage);
			sendMessage = sendMessage + tempMes;
			Chat.chat.setValue("mesc", sendMessage);
			return true;
		}
		if ("face".equals(identifier)) {// 表情
			// arguments[0] is the current field text and arguments[1] is the chosen face entry,
			// whose "cid" is a code such as "#07". The code is appended only if detectTalkMessage
			// accepts the current length plus the added length.
			sendMessage = (String) arguments[0];
			sendMessage = sendMessage == null ? "" : sendMessage;
			DataProvider data = (DataProvider) arguments[1];
			String faceMes = data.getStringValue("cid");
			if (Chat.chat.detectTalkMessage(sendMessage.length(), faceMes
					.length())) {
				sendMessage = sendMessage.concat(faceMes);
				Chat.chat.setValue("mesc", sendMessage);
			}
			return true;
		}
		if ("send".equals(identifier)) {// 发送
			// Rejects null input and input that detectSendMessage reduces to an empty string,
			// showing the "chat_send_msg" notice.
			if (arguments[0] == null) {
				MainMIDlet.info(UI.getMessage("chat_send_msg"));
				return false;
			}
			String mesg = Chat.detectSendMessage((String) arguments[0]);
			if ("".equals(mesg)) {
				MainMIDlet.info(UI.getMessage("chat_send_msg"));
				return false;
			}
			// Face codes are converted before goods names, and both act on the checked text rather
			// than on the raw argument.
			sendMessage = changeFace(mesg, '#', 3);
			sendMessage = combin(sendMessage);
			chat_sendMessage("top", "", sendMessage);
			// Closes the broadcast screen by removing its widget on the Android path, or through
			// "!back" elsewhere.
			if (MainMIDlet.isAndroid())
				current.remove();
			else
				UI.callActionMethod(new Method("!back"));
			return true;
		}
		return false;
	}

	/**
	 * Splits the text at each '['. In every piece that contains a ']', the part before it is
	 * treated as a name and looked up in cacheGoodsList, whose entries are String[] with the name
	 * at [1] and the replacement at [2]. For example, "hi [Sword] ok" yields the pieces "hi " and
	 * "Sword] ok". If "Sword" is cached, the result is "hi " plus goods[2] plus " ok". Pieces that
	 * have no ']', an empty name or no match are put back with their '[', which the first piece
	 * never had.
	 */
	public String combin(String mes) {
		String tempname;
		StringBuffer sb = new StringBuffer();
		String contant[] = StringUtil.split(mes, '[');
		for (int i = 0; i < contant.length; i++) {
			int idx = contant[i].indexOf(']');
			if (idx == -1) {
				sb.append((i == 0) ? contant[i] : "[" + contant[i]);
			} else {
				tempname = contant[i].substring(0, idx);
				if (tempname.equals("") || tempname == null) {
					sb.append((i == 0) ? contant[i] : "[" + contant[i]);
					continue;
				}
				byte m = 0;
				int n = Chat.chat.cacheGoodsList.size();
				for (int j = 0; j < n; j++) {
					String[] goods = (String[]) Chat.chat.cacheGoodsList.get(j);
					if (tempname.equals(goods[1])) {
						sb.append(goods[2]).append(
								contant[i].substring(idx + 1,
										contant[i].length()));
						m = 1;
						// A matched cache entry is removed, so each cached entry replaces one
						// bracketed name at most. The break right after the removal keeps the loop
						// from running on shifted indexes.
						Chat.chat.cacheGoodsList.remove(j);
						break;
					}
				}
				if (m == 0)
					sb.append((i == 0) ? contant[i] : "[" + contant[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Name and id of the player on the log line most recently chosen through "mlog" or "menu". The
	 * private-chat, add-friend and team actions use them, and an empty value means no player.
	 */
	protected String pname = "";
	protected String pid = "";
	/**
	 * Index of the bag tab last shown in the item popup; the cycling in "chag" keeps it between 0
	 * and 3.
	 */
	protected int packageID;

	protected boolean onTalkLogScreen(Object identifier, Object[] arguments) {
		// Chat log screen: it switches the viewed channel, opens the per-line menu and runs the
		// player actions on the remembered pname and pid.
		Widget current = MainMIDlet.getDesktopWidget("clog");
		if (current == null)
			return false;
		if ("cbak".equals(identifier)) {
			UI.callActionMethod(new Method("!back"));
			return true;
		}
		// Goes back to the battle when one exists, and to the risk screen otherwise.
		if ("babc".equals(identifier)) {
			// 返回战场
			if (BattleScene.battle != null) {
				UI.callActionMethod(new Method("!back"));
			} else {
				RiskFrame.instance.getRiskScreen().setCurrent(); // 返回风险大陆
			}
			return true;
		}
		if ("setc".equals(identifier)) {// 选择频道
			// Changes the viewed channel, rebuilds the whole list and refreshes the "cltag"
			// binding.
			Chat.chat.selectChannel = (String) arguments[0];
			changeChannel(current);
			Chat.chat.update("cltag");
			// 4.8屏下，当前频道为 chall、prvte、systm 之外时，tbac 菜单项可见；否则不可见
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				if ("chall".equals(Chat.chat.selectChannel)
						|| "prvte".equals(Chat.chat.selectChannel)
						|| "systm"
								.equals(Chat.chat.selectChannel)) {
					Widget item = current.getWidget("tbac");
					item.setVisible(false);
				} else {
					Widget item = current.getWidget("tbac");
					item.setVisible(true);
				}
			}
			return true;
		}
		if ("chan".equals(identifier)) {// 选择发送频道
			// Opens the channel popup. Outside the two device checks, it first selects the radio
			// button named after the viewed channel.
			PopupBox channelChoseBox = ((Screen) current)
					.getBufferPopupBox("canl");
			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
				RadioButton rb = (RadioButton) channelChoseBox
						.getWidget(Chat.chat.selectChannel);
				RadioGroup rg = (RadioGroup) channelChoseBox.getWidget("chg");
				rg.setSelectedRadioButton(rb, true);
			}
			MainMIDlet.showPopupBox(channelChoseBox);
			return true;
		}
		if ("tabc".equals(identifier)) {// 去说话
			// Copies the viewed channel into the send channel, so the talk screen opens on the
			// channel the user was reading.
			Chat.chat.sendChannel = Chat.chat.selectChannel;
			goTalkScreen();
			return true;
		}
		if ("tapv".equals(identifier)) {// 私聊
			goTalkPriv(pname);
			return true;
		}
		if ("taad".equals(identifier)) {// 添加
			RiskFrame.instance.addFriend(pname);
			return true;
		}
		if ("titeam".equals(identifier)) {// 添加组队
			// Both team actions send the remembered player id as an int and do nothing when no
			// line owner is remembered.
			if (!"".equals(pid)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 4).writeInt(
						Integer.parseInt(pid)).send();
			}
			return true;
		}
		if ("jiteam".equals(identifier)) {// 加入组队
			if (!"".equals(pid)) {
				logicHandle.createProtocol((byte) 16,
						(byte) 3).writeInt(
						Integer.parseInt(pid)).send();
			}
			return true;
		}
		if ("chtbt".equals(identifier)) {// 敌方加入
			if (!"".equals(pid)) {
				NPCFrame.instance.joinBattleTeam("", Integer.parseInt(pid));
			}
			return true;
		}

		if ("mlog".equals(identifier)) {// 菜单栏
			// Focusing a line stores its owner's name and id without opening anything; a call with
			// no arguments changes nothing.
			if (arguments.length > 0) {
				DataProvider data = (DataProvider) arguments[0];
				if (data != null) {
					pname = (String) data.getValue("pname");
					pid = (String) data.getValue("pid");
				}
			} else {
				return true;
			}
			return true;
		}
		if ("menu".equals(identifier)) {
			// cont counts the menu groups that end up hidden. "tbac" is hidden for "chall",
			// "prvte" and "systm", and the player actions are hidden when the line has no name.
			// The popup opens only while cont is below 2. For example, a nameless line in "chall"
			// gives cont 2 and no menu. A null pname leaves the player items as they were.
			int cont = 0;
			if (arguments.length > 0) {
				DataProvider data = (DataProvider) arguments[0];
				PopupBox channelChoseBox = ((Screen) current)
						.getBufferPopupBox("clme");
				// 当前频道为 chall、prvte、systm 之外时，tbac 菜单项可见；否则不可见
				if ("chall".equals(Chat.chat.selectChannel)
						|| "prvte".equals(Chat.chat.selectChannel)
						|| "systm"
								.equals(Chat.chat.selectChannel)) {
					cont++;
					Widget item = channelChoseBox.getWidget("tbac");
					item.setVisible(false);
				} else {
					Widget item = channelChoseBox.getWidget("tbac");
					item.setVisible(true);
				}
				if (data != null) {
					pname = (String) data.getValue("pname");
					pid = (String) data.getValue("pid");
				}
				if (pname != null) {
					if ("".equals(pname)) {
						cont++;
						channelChoseBox.getWidget("tprv").setVisible(false);
						channelChoseBox.getWidget("tadd").setVisible(false);
						channelChoseBox.getWidget("titeam").setVisible(false);
						channelChoseBox.getWidget("jiteam").setVisible(false);
						channelChoseBox.getWidget("chtbt").setVisible(false);
					} else {
						channelChoseBox.getWidget("tprv").setVisible(true);
						channelChoseBox.getWidget("tadd").setVisible(true);
						channelChoseBox.getWidget("titeam").setVisible(true);
						channelChoseBox.getWidget("jiteam").setVisible(true);
						channelChoseBox.getWidget("chtbt").setVisible(true);
					}
				}
				if (cont < 2) {
					MainMIDlet.showPopupBox(channelChoseBox);
				}
			} else {
				return true;
			}
			return true;
		}

		return false;
	}

	/**
	 * 普通频道聊天界面动作劫获
	 */
	private boolean onTalkScreen(Object identifier, Object[] arguments) {
		// Normal talk screen: it composes and sends to Chat.chat.sendChannel, then returns to the
		// battle or the risk screen.
		Widget current = MainMIDlet.getDesktopWidget("talk");
		if (current == null)
			return false;
		if ("cbak".equals(identifier)) {// 返回
			UI.callActionMethod(new Method("!back"));
			return true;
		}
		if ("babc".equals(identifier)) {// 返回
			// 返回战场
			if (BattleScene.battle != null) {
				UI.callActionMethod(new Method("!back"));
				BattleScene.battle.backMenu();
			} else {
				RiskFrame.instance.getRiskScreen().setCurrent(); // 返回风险大陆
			}
			return true;
		}
		if ("chan".equals(identifier)) {// 选择频道
			// Opens the "annl" popup with the current send channel preselected, outside the two
			// device checks.
			PopupBox channelChoseBox = ((Screen) current)
					.getBufferPopupBox("annl");
			// nokia n97
			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
				RadioButton rb = (RadioButton) channelChoseBox
						.getWidget(Chat.chat.sendChannel);
				RadioGroup rg = (RadioGroup) channelChoseBox.getWidget("chg");
				rg.setSelectedRadioButton(rb, true);
			}
			MainMIDlet.showPopupBox(channelChoseBox);
			return true;
		}
		if ("setc".equals(identifier)) {// 选定频道
			// Choosing "prvte" moves to the private screen. Non-empty typed text is parked in
			// changeMess first so loadTalkScreen can restore it there. Other channels just refresh
			// the "chtag" binding.
			Chat.chat.sendChannel = (String) arguments[0];
			if ("prvte".equals(Chat.chat.sendChannel)) {
				// 私聊界面保存当前的聊天记录！！
				// 在loadPriv界面自动填信息
				String temp = ((TextField) current.getWidget("mesc")).getText();
				if (!"".equals(temp)) {
					changeMess = temp;
				}
				UI.callActionMethod(new Method("!back"));
				loadTalkScreen("rpri");
			} else {
				Chat.chat.update("chtag");
			}
			return true;
		}
		if ("puti".equals(identifier)) {// 道具
			sendMessage = (String) arguments[0];
			sendMessage = sendMessage == null ? "" : sendMessage;
			CreatureFrame.instance.showPopupPackage(1);// 玩家的创物物品便签
			return true;
		}
		if ("stobj".equals(identifier)) {// 宠物
			MainMIDlet.removePopupBox();
			DataProvider petDat = (DataProvider) arguments[0];
			int cid = Integer.parseInt(petDat.getStringValue("cid"));
			String name = petDat.getStringValue("left");
			String tempMes = Chat.chat.getTalkMsg(cid, "pet", name, "green",
					sendMessage);
			sendMessage = sendMessage + tempMes;
			Chat.chat.setValue("mesc", sendMessage);
			return true;
		}
		if ("putp".equals(identifier)) {// 宠物列表
			sendMessage = (String) arguments[0];
			sendMessage = sendMessage == null ? "" : sendMessage;
			openChatList();
			return true;
		}
		if ("gdes".equals(identifier)) {// 道具说明
			Itemz data = (Itemz) arguments[0];
			String nameTemp = "";
			if (data != null && !data.isNull()) {
				nameTemp = data.getItemName() + "x" + data.getNumber();
			}
			((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
			return true;
		}
		if ("chag".equals(identifier)) {// 消息便签切换
			if (arguments.length > 0) {
				int id = Integer.parseInt((String) arguments[0]);
				packageID = (short) id;
				ItemFrame.instance.chageBagNoClone(id, 1);
			} else {
				packageID++;
				if (packageID == 2) {
					packageID = Player.player.isVip() ? 3 : 0;// 如果vip就进游戏包裹中
				}
				if (packageID > 3) {
					packageID = 0;
				}
				ListItem pag0 = (ListItem) current.getWidget("pag" + packageID);
				pag0.processActionEvent();
			}
			return true;
		}
		if ("menu".equals(identifier)) {// 道具栏
			Itemz select = (Itemz) arguments[0];
			MainMIDlet.removePopupBox();
			if (select.isNull()) {
				// 道具类型不对
				return true;
			}
			String tempMes = Chat.chat
					.getTalkMsg(select.getItemId(), select.getCate(), select
							.getItemName(), select.getItem().getString("color"),
							sendMessage);
			sendMessage = sendMessage + tempMes;
			Chat.chat.setValue("mesc", sendMessage);

			return true;
		}
		if ("face".equals(identifier)) {// 表情
			sendMessage = (String) arguments[0];
			sendMessage = sendMessage == null ? "" : sendMessage;
			DataProvider data = (DataProvider) arguments[1];
			String faceMes = data.getStringValue("cid");
			if (Chat.chat.detectTalkMessage(sendMessage.length(), faceMes
					.length())) {
				sendMessage = sendMessage.concat(faceMes);
				Chat.chat.setValue("mesc", sendMessage);
			}
			return true;
		}
		if ("send".equals(identifier)) {// 发送消息
			// Same checks and conversions as the broadcast send; after handing the text to
			// chat_sendMessage, the screen closes.
			if (arguments[0] == null) {
				MainMIDlet.info(UI.getMessage("chat_send_msg"));
				return false;
			}
			String mesg = Chat.detectSendMessage((String) arguments[0]);
			if ("".equals(mesg)) {
				MainMIDlet.info(UI.getMessage("chat_send_msg"));
				return false;
			}
			sendMessage = changeFace(mesg, '#', 3);
			sendMessage = combin(sendMessage);
			chat_sendMessage(Chat.chat.sendChannel, "", sendMessage);

			sendChatBattleClose();
			return true;
		}
		return false;
	}

	/**
	 * 私聊界面动作劫获
	 * 
	 * @param identifier
	 *            动作标识
	 * @param arguments
	 *            参数
	 * @return true：成功劫获了动作;false：其他情况
	 */
	protected boolean onTalkPriScreen(Object identifier, Object[] arguments) {
		// Private talk screen: the same draft actions plus the recipient picker. Sending needs a
		// non-empty privatePlayName while the channel is "prvte".
		Widget current = MainMIDlet.getDesktopWidget("rpri");
		if (current == null)
			return false;
		if ("cbak".equals(identifier)) {// 返回
			UI.callActionMethod(new Method("!back"));
			return true;
		}
		if ("babc".equals(identifier)) {// 返回
			// 返回战场
			if (BattleScene.battle != null) {
				UI.callActionMethod(new Method("!back"));
				BattleScene.battle.backMenu();
			} else {
				RiskFrame.instance.getRiskScreen().setCurrent(); // 返回风险大陆
			}
			return true;
		}
		if ("chof".equals(identifier)) {// 去好友
			// Opens the friend frame on the first friend tab.
			RiskFrame.instance.showFriendFrame(RiskFrame.friend_tag1);
			return true;
		}
		if ("chan".equals(identifier)) {// 选择频道
			PopupBox channelChoseBox = ((Screen) current)
					.getBufferPopupBox("annl");
			// nokia n97
			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
				RadioButton rb = (RadioButton) channelChoseBox
						.getWidget(Chat.chat.sendChannel);
				RadioGroup rg = (RadioGroup) channelChoseBox.getWidget("chg");
				rg.setSelectedRadioButton(rb, true);
			}
			MainMIDlet.showPopupBox(channelChoseBox);
			return true;
		}
		if ("setc".equals(identifier)) {// 选择频道
			// Choosing any channel other than "prvte" moves back to the normal talk screen with
			// the typed text parked in changeMess. Choosing "prvte" only records the channel.
			Chat.chat.sendChannel = (String) arguments[0];
			if (!"prvte".equals(Chat.chat.sendChannel)) {
				// 私聊界面保存当前的聊天记录
				String temp = ((TextField) current.getWidget("mesc")).getText();
				if (!temp.equals("")) {
					changeMess = temp;
				}
				UI.callActionMethod(new Method("!back"));
				loadTalkScreen("talk");
			}
			return true;
		}
		if ("puti".equals(identifier)) {// 道具
			sendMessage = (String) arguments[0];
			sendMessage = sendMessage == null ? "" : sendMessage;
			CreatureFrame.instance.showPopupPackage(1);// 玩家的创物物品便签
			return true;
		}
		if ("stobj".equals(identifier)) {// 宠物
			MainMIDlet.removePopupBox();
			DataProvider petDat = (DataProvider) arguments[0];
			int cid = Integer.parseInt(petDat.getStringValue("cid"));
			String name = petDat.getStringValue("left");
			String tempMes = Chat.chat.getTalkMsg(cid, "pet", name, "green",
					sendMessage);
			sendMessage = sendMessage + tempMes;
			Chat.chat.setValue("mesc", sendMessage);
			return true;
		}
		if ("putp".equals(identifier)) {// 宠物列表
			sendMessage = (String) arguments[0];
			sendMessage = sendMessage == null ? "" : sendMessage;
			openChatList();
			return true;
		}
		if ("gdes".equals(identifier)) {// 道具说明
			Itemz data = (Itemz) arguments[0];
			String nameTemp = "";
			if (data != null && !data.isNull()) {
				nameTemp = data.getItemName() + "x" + data.getNumber();
			}
			((Label) UI.getTopPopupBox().getWidget("gname")).setText(nameTemp);
			return true;
		}
		if ("chag".equals(identifier)) {// 消息便签切换
			if (arguments.length > 0) {
				int id = Integer.parseInt((String) arguments[0]);
				packageID = (short) id;
				ItemFrame.instance.chageBagNoClone(id, 1);
			} else {
				packageID++;
				if (packageID == 2) {
					packageID = Player.player.isVip() ? 3 : 0;// 如果vip就进游戏包裹中
				}
				if (packageID > 3) {
					packageID = 0;
				}
				ListItem pag0 = (ListItem) current.getWidget("pag" + packageID);
				pag0.processActionEvent();
			}
			return true;
		}
		if ("menu".equals(identifier)) {// 道具栏
			Itemz select = (Itemz) arguments[0];
			MainMIDlet.removePopupBox();
			if (select.isNull()) {
				// 道具类型不对
				return true;
			}
			String tempMes = Chat.chat
					.getTalkMsg(select.getItemId(), select.getCate(), select
							.getItemName(), select.getItem().getString("color"),
							sendMessage);
			sendMessage = sendMessage + tempMes;
			Chat.chat.setValue("mesc", sendMessage);

			return true;
		}
		if ("face".equals(identifier)) {// 表情
			sendMessage = (String) arguments[0];
			sendMessage = sendMessage == null ? "" : sendMessage;
			DataProvider data = (DataProvider) arguments[1];
			String faceMes = data.getStringValue("cid");
			if (Chat.chat.detectTalkMessage(sendMessage.length(), faceMes
					.length())) {
				sendMessage = sendMessage.concat(faceMes);
				Chat.chat.setValue("mesc", sendMessage);
			}
			return true;
		}
		if ("sena".equals(identifier)) {
			// Fills the five recent-contact slots "na0" to "na4" from addNameArr in order, and
			// slots past the list's size get a fixed placeholder text.
			PopupBox talkname = ((Screen) current).getBufferPopupBox("prim");
			for (int i = 0; i < 5; i++) {
				ActionWidget temp = (ActionWidget) talkname.getWidget("na" + i);
				if (i >= Chat.chat.addNameArr.size()) {
					temp.setText("Người liên lạc gần đây");
				} else {
					temp.setText((String) Chat.chat.addNameArr.elementAt(i));
				}
			}
			MainMIDlet.showPopupBox(talkname);
			return true;
		}
		if ("sein".equals(identifier)) {// 输入
			// Builds a text field limited to 6 characters and fires its action right away; its
			// change expression routes the entered text to "seinc".
			TextField textField = new TextField();
			textField.setMaxSize(6);
			textField.setOnChange("seinc(this)");
			textField.processActionEvent();
			return true;
		}
		if ("seinc".equals(identifier)) {// 输入
			// Copies the entered text into the recipient field "cont".
			TextField getTextField = (TextField) arguments[0];
			Chat.chat.setValue("cont", ((ActionWidget) getTextField).getText());
			return true;
		}
		if ("set".equals(identifier)) {// 选定最近联系人
			// Puts the chosen recent contact into "cont"; an index past the list's end is ignored.
			int index = Integer.parseInt((String) arguments[0]);
			if (index >= Chat.chat.addNameArr.size()) {
				return true;
			}
			String name = (String) Chat.chat.addNameArr.elementAt(index);
			Chat.chat.setValue("cont", name);
			return true;
		}
		if ("send".equals(identifier)) {// 发送消息
			if (arguments[0] == null) {
				MainMIDlet.info(UI.getMessage("chat_send_msg"));
				return false;
			}
			String mesg = Chat.detectSendMessage((String) arguments[0]);
			if ("".equals(mesg)) {
				MainMIDlet.info(UI.getMessage("chat_send_msg"));
				return false;
			}
			// When the channel is "prvte", the recipient typed in arguments[1] replaces the stored
			// name. An empty recipient then stops the send with "chat_send_msg0".
			if (arguments.length > 1 && "prvte".equals(Chat.chat.sendChannel)) {
				privatePlayName = (String) arguments[1];
			}
			if ("".equals(privatePlayName)
					&& "prvte".equals(Chat.chat.sendChannel)) {
				MainMIDlet.info(UI.getMessage("chat_send_msg0"));
				return false;
			}
			sendMessage = changeFace(mesg, '#', 3);
			sendMessage = combin(sendMessage);
			chat_sendMessage(Chat.chat.sendChannel, privatePlayName,
					sendMessage);

			sendChatBattleClose();
			return true;
		}
		return false;
	}

	/** 上次发送消息的时间 */
	protected long sendTime = 0;

	/**
	 * 发送聊天信息
	 * 
	 * @param channel
	 *            频道
	 * @param name
	 *            玩家名字，只有私聊的时候有作用
	 * @param mess
	 *            消息内容
	 * @return true：发送消息;false：取消发送
	 */
	public boolean chat_sendMessage(String channel, String name, String mess) {
		// Allows one send per 5000 ms, counted from the last send that went through. For example,
		// a send at 10000 ms followed by one at 13000 ms gives an elapsed time of 3000, which is
		// rejected, and sendTime stays 10000. Because sendTime starts at 0, the first send always
		// passes.
		long elapsed = System.currentTimeMillis() - sendTime;
		if (elapsed < 5000) {
			MainMIDlet.info("Bạn nói nhanh quá, nghỉ chút đi!");
			return false;
		}
		sendTime = System.currentTimeMillis();
		// Writes the channel, the recipient name (empty outside private chat) and the text as UTF
		// strings, in that order.
		logicHandle.createProtocol((byte) 15,
				(byte) 1).writeUTF(channel).writeUTF(name)
				.writeUTF(mess).send();
		return true;
	}

	/**
	 * 发送信息后返回战场或风险大陆
	 */
	public void sendChatBattleClose() {
		// 返回战场
		if (BattleScene.battle != null) {
			// In battle this pops back one screen; otherwise it makes the risk screen current
			// directly.
			UI.callActionMethod(new Method("!back"));
		} else {
			RiskFrame.instance.getRiskScreen().setCurrent(); // 返回风险大陆
		}
	}

	/**
	 * At each marker it tries the leng characters starting there, so with '#' and 3 the text
	 * "hi#07" tests "#07". A non-null result from changePhizMsg replaces those characters and i
	 * jumps past them. When fewer than leng characters remain, the String constructor throws, the
	 * exception is swallowed, and the marker is copied as plain text.
	 */
	protected String changeFace(String str, char marker, int leng) {
		char chars[] = str.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == marker) {
				String face = null;
				try {
					face = Chat.changePhizMsg(new String(chars, i, leng));
				} catch (Exception e) {
				}
				if (face == null) {
					sb.append(c);
				} else {
					sb.append(face);
					i += leng - 1;
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 转到发言界面
	 */
	public void goTalkScreen() {
		// Picks the private screen only when the send channel is "prvte".
		if ("prvte".equals(Chat.chat.sendChannel)) {
			loadTalkScreen("rpri");
		} else {
			loadTalkScreen("talk");
		}
	}

	/**
	 * 转到私聊界面
	 */
	public void goTalkPriv(String prname) {
		// Forces the private channel and records the recipient before the screen is loaded, so
		// loadTalkScreen can fill "cont" from it.
		Chat.chat.sendChannel = "prvte";
		privatePlayName = prname;
		goTalkScreen();
	}

	/**
	 * 自动填充私聊界面名字栏目
	 */
	public void setTalkPriv(String prname) {
		// Sets the recipient and fills the name field without changing screens.
		privatePlayName = prname;
		Chat.chat.setValue("cont", privatePlayName);
	}

	/**
	 * 加载发言界面
	 */
	private void loadTalkScreen(String screenid) {
		// load screen

		sendMessage = changeMess;
		// The text parked by a channel switch becomes the draft and is cleared, so it is restored
		// only once.
		changeMess = "";
		Chat.chat.setValue("mesc", sendMessage);
		if ("rpri".equals(screenid)) {
			Chat.chat.setValue("cont", privatePlayName);
		}
		// The screen is bound to Chat.chat, and its face list is emptied and refilled on every
		// load so entries do not pile up. Its back button "talb" is then pointed at "babc" during
		// a battle and at "cbak" otherwise.
		Screen screen = MainMIDlet.setCurrentScreen(screenid, Chat.chat);
		List faceList = (List) screen.getWidget("cfac");
		faceList.removeAll();
		LinkedList list = getFaceList();
		for (LinkedListItem item = list.getFirst(); item != null; item = item
				.getNext()) {
			faceList.addItem((DataProvider) item);
		}
		((ActionWidget) screen.getWidget("talb"))
				.setOnAction(BattleScene.battle != null ? "babc" : "cbak");
	}

	/**
	 * 加载聊天记录界面
	 */
	public void loadTalkLogScreen() {
		// load screen
		Widget widget = MainMIDlet.loadAuto("clog", Chat.chat);

		// Shows the log screen before filling it through changeChannel, and then sets the back
		// button the same way loadTalkScreen does.
		MainMIDlet.showAuto(widget);
		changeChannel(widget);
		((ActionWidget) widget.getWidget("talb"))
				.setOnAction(BattleScene.battle != null ? "babc" : "cbak");
	}

	/**
	 * 加载私聊界面
	 */
	public void loadTalkPriChat() {
		// Reopens private chat with the last recipient, which may be empty.
		goTalkPriv(privatePlayName);
	}

	/**
	 * 加载喇叭聊天界面
	 */
	public void loadRadioTalkScreen() {
		// Clears the draft and sets the send channel to "map", a value that later talk screens
		// inherit; the broadcast send itself uses "top".
		sendMessage = "";
		Chat.chat.sendChannel = "map";
		Chat.chat.setValue("mesc", sendMessage);
		// load screen
		Widget chatRadio = MainMIDlet.loadAuto("rata", Chat.chat);
		List faceList = (List) chatRadio.getWidget("cfac");
		faceList.removeAll();
		LinkedList list = getFaceList();
		for (LinkedListItem item = list.getFirst(); item != null; item = item
				.getNext()) {
			faceList.addItem((DataProvider) item);
		}
		MainMIDlet.showAuto(chatRadio);
	}

	/**
	 * 改变频道
	 */
	public void changeChannel(Widget curnSc) {

		// Rebuilds the list from every stored line of the viewed channel and keeps the widget of
		// the last line added. An empty store leaves lastItemWidget null, which skips the scroll
		// and focus steps.
		Object[] channelMes = Chat.getChannelMes(Chat
				.getChannelIndex(Chat.chat.selectChannel));
		List messageList = (List) curnSc.getWidget("chlog");
		messageList.removeAll();
		Widget lastItemWidget = null;
		int n = channelMes.length;
		for (int i = 0; i < n; i++) {
			String[] temp = (String[]) channelMes[i];
			DataProvider mesData = new DataProvider();
			mesData.setValue("pname", temp[0]);
			mesData.setValue("txt", temp[1]);
			mesData.setValue("pid", temp[2]);// pid;
			lastItemWidget = messageList.addItem(mesData);
		}
		if (lastItemWidget != null) {
			// 设置滑动条置底
			UI.getCanvas().forceRevalidate();
			ScrollPane scrollPane = UI.findFirstScrollPaneParent(lastItemWidget);
			if (scrollPane != null) {
				scrollPane.bestScrollToChild(lastItemWidget, false);
			}
			// On Android240, focus on the last line is skipped; only the scroll is done. The focus
			// chooses the line (mlog); its menu (clme) opens on the user's own action on it.
			if(!MainMIDlet.isAndroid240()){
				lastItemWidget.requestFocus();
			}
		}
	}

	/**
	 * 打开宠物列表
	 */
	public void openPetList() {
		// Lists the pets from getPetClone with name, grade and id. The size check comes first
		// because the loop fetches one element before testing for more.
		PopupBox popupBox = MainMIDlet.loadPopupBox("ptst", null);
		((ActionWidget) popupBox.getWidget("title")).setText("Danh sách thú nuôi");
		((Label) popupBox.getWidget("ltme")).setText("Tên");
		((Label) popupBox.getWidget("rtme")).setText("Cấp độ ");
		List petList = (List) popupBox.getWidget("ptlt");
		if (Player.player.getPetClone().size() > 0) {
			Enumeration en = Player.player.getPetClone().elements();
			Ghost gho = (Ghost) en.nextElement();
			while (gho != null) {
				DataProvider data = new DataProvider();
				data.setValue("left", gho.getName());
				data.setValue("right", gho.getGrade());
				data.setValue("cid", gho.getId());
				petList.addItem(data);
				if (en.hasMoreElements()) {
					gho = (Ghost) en.nextElement();
				} else {
					gho = null;
				}
			}
		}
		MainMIDlet.showPopupBox(popupBox);
	}

	/**
	 * 打开宠物列表
	 */
	public void openChatList() {
		// Same popup as openPetList but filled from petHash; "putp" opens it, and "stobj" later
		// parses the chosen "cid".
		PopupBox popupBox = MainMIDlet.loadPopupBox("ptst", null);
		((ActionWidget) popupBox.getWidget("title")).setText("Danh sách thú nuôi");
		((Label) popupBox.getWidget("ltme")).setText("Tên");
		((Label) popupBox.getWidget("rtme")).setText("Cấp độ ");
		List petList = (List) popupBox.getWidget("ptlt");
		if (Player.player.petHash.size() > 0) {
			Enumeration en = Player.player.petHash.elements();
			Ghost gho = (Ghost) en.nextElement();
			while (gho != null) {
				DataProvider data = new DataProvider();
				data.setValue("left", gho.getName());
				data.setValue("right", gho.getGrade());
				data.setValue("cid", gho.getId());
				petList.addItem(data);
				if (en.hasMoreElements()) {
					gho = (Ghost) en.nextElement();
				} else {
					gho = null;
				}
			}
		}

		MainMIDlet.showPopupBox(popupBox);
	}

	protected LinkedList getFaceList() {
		// Builds Chat.FACE_NUMBER entries whose codes are "#" plus a two-digit index, for example
		// i = 7 gives "#07" with icon resource "face07.cpng". This three-character form matches
		// the '#' and length 3 that the send handlers pass to changeFace.
		LinkedList list = new LinkedList();
		for (int i = 0; i < Chat.FACE_NUMBER; i++) {
			DataProvider provider = new DataProvider();
			provider.setValue("cid", i < 10 ? "#0" + i : "#" + i);

			AModel amodel = M.instance
					.getResource("face"
							+ (i < 10 ? "0" + i : i + "")
							+ ".cpng");
			provider.setValue("icon", amodel);
			list.add(provider);
		}
		return list;
	}

	/** 逻辑服务器连接 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	/** 发送的信息内容 */
	protected String sendMessage = "";
	/** 切换发言界面时暂存的信息 */
	public String changeMess = "";

	/** 发送给谁的人名 */
	protected String privatePlayName = "";

	/**
	 * Shared frame that getInstance sets on its first call.
	 */
	public static ChatFrame instance;

}
