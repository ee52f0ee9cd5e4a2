/*
 * Keeps chat state for a game client: it formats chat markup, stores recent messages per channel,
 * and drives three scrolling or timed text areas plus a broadcast banner. Messages enter through
 * addChatRingScroll, which puts them in one of four caches and sets a state byte. Each *Run method
 * is then called every tick to drain its cache into a TextArea and move it, and the matching *Draw
 * method paints that area clipped to a RiskFrame.instance widget box. The *_show_fise fields act
 * as two-step cycles: 1 means "load the next batch or close", and 2 means "showing". The static
 * helpers build tag strings with StringUtil.combineXml, and they reach instance state through the
 * shared chat object.
 */
package com.ea.product.module;

import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.TextArea;
import com.ea.product.MainMIDlet;
import com.ea.product.frame.RiskFrame;
import com.ea.util.Log;
import com.ea.util.graphics.GraphicsUtil;
import com.ea.util.structure.ArrayList;
import com.ea.util.structure.LinkedHashtable;
import com.ea.util.structure.Ring;
import com.ea.util.text.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 聊天
 * 
 */
public class Chat extends Module {
	/**
	 * Shared instance used by every static helper such as addChatMsgBg, getChannelMes and
	 * addChatMsgBgAndroid to reach the per-channel rings.
	 */
	public static Chat chat = new Chat();

	// 当前聊天频道
	public String sendChannel = Chat.CHANNEL_MAP;
	/**
	 * Both channel fields are only read here through getUserDefinedValue, which turns them into
	 * display names for the "chtag" and "cltag" properties.
	 */
	public String selectChannel = Chat.CHANNEL_WORLD;

	// 表情数字
	public static final int FACE_NUMBER = 23;

	/**
	 * 发言最大长度
	 */
	public static final int TALK_MAX_SIZE = 40;

	// 物品缓存列表
	public ArrayList cacheGoodsList = null;

	/**
	 * Holds pending text for the scrolling chat line, the task line, the broadcast banner and the
	 * system ticker. Each cache is emptied by its own *Run method.
	 */
	private ArrayList cacheChatScroll = null,// 聊天消息缓存组
			cacheTaskMes = null,// 任务消息缓存
			cacheHornMes = null,// 广播消息缓存
			cacheSysMes = null;// 系统消息缓存

	/**
	 * 每个频道保存的最大消息数
	 */
	private static final int MAX_CHAT_NUM = 30;

	/**
	 * 聊天滚动消息绘制组件
	 */
	private TextArea chatRWidget,
	// 任务消息
			taskRWidget,
			// 跑马灯消息
			sysWidget;

	/*
	 * 主要是现实聊天消息头像跟名字。
	 */
	private Ring[] chatRing;

	/**
	 * Order matters: getChannelIndex returns positions in this array, and chatRing has one Ring
	 * per entry at the same index, so there are 7 entries for 7 rings.
	 */
	public static final String[] TAB_CHAT_CHANNEL = {
			// 综合
			Chat.CHANNEL_CHATALL,
			// 地图
			Chat.CHANNEL_MAP,
			// 世界
			Chat.CHANNEL_WORLD,
			// 战盟
			Chat.CHANNEL_GANG,
			// 队伍（状态）
			Chat.CHANNEL_TEAM,
			// 私聊
			Chat.CHANNEL_PRIVATE,
			// 系统
			Chat.CHANNEL_SYS, };

	// 各频道滚动显示开关（0 为显示）
	public static int chat_world;
	/**
	 * As static ints these flags start at 0, so every channel scrolls until a flag is set to a
	 * nonzero value; CHANNEL_CHATALL has no flag and never reaches the scroll cache.
	 */
	public static int chat_map;
	public static int chat_fact;
	public static int chat_team;
	public static int chat_priv;
	public static int chat_sys;


	/**
	 * Builds every cache and widget up front, so the *Run and *Draw methods need not create them.
	 * All four text areas share the same shadow style and white-on-black colours.
	 */
	public Chat() {
		// 初始化消息组
		cacheGoodsList = new ArrayList();
		cacheChatScroll = new ArrayList();
		cacheTaskMes = new ArrayList();
		cacheHornMes = new ArrayList();
		cacheSysMes = new ArrayList();

		// 初始化控件
		chatRWidget = new TextArea();
		chatRWidget.setFontShadowStyle((byte) 3);
		chatRWidget.setForeColor(0xffffff);
		chatRWidget.setBgColor(0x000000);

		taskRWidget = new TextArea();
		taskRWidget.setFontShadowStyle((byte) 3);
		taskRWidget.setForeColor(0xffffff);
		taskRWidget.setBgColor(0x000000);

		sysWidget = new TextArea();
		sysWidget.setFontShadowStyle((byte) 3);
		sysWidget.setForeColor(0xffffff);
		sysWidget.setBgColor(0x000000);

		// 喇叭消息
		texhornT = new TextArea();
		texhornT.setFontShadowStyle((byte) 3);
		texhornT.setForeColor(0xffffff);
		texhornT.setBgColor(0x000000);

		// Recent private-chat names, limited to SAVE_PLAYER_NUM by addPlayername.
		addNameArr = new Vector();
		// 初始化头像背景消息（每个频道一个）
		chatRing = new Ring[7];
		for (int i = 0; i < chatRing.length; i++) {
			// Each channel ring is built with capacity MAX_CHAT_NUM (30).
			chatRing[i] = new Ring(MAX_CHAT_NUM);
		}
	}

	/**
	 * Unknown properties fall through to Module's own lookup.
	 */
	public Object getUserDefinedValue(String property) {
		if ("chtag".equals(property)) {
			return Config.chatChannelName(sendChannel);
		} else if ("cltag".equals(property)) {
			return Config.chatChannelName(selectChannel);
		} else
			return super.getUserDefinedValue(property);
	}

	/**
	 * 检测发送的信息长度是否超标
	 * 
	 * @param megLength
	 * @param detectLength
	 */
	public boolean detectTalkMessage(int megLength, int detectLength) {
		// 长度超过最大值
		if (megLength + detectLength > TALK_MAX_SIZE) {
			// Tells the player why the text was refused; callers only see false.
			MainMIDlet.info(UI.getMessage("chat_detect_msg"));
			// Example: a 35-character message plus a 6-character item tag gives 41, which is over
			// 40, so it is rejected.
			return false;
		}
		return true;
	}
	
	/***
	 * 检测发送消息，过滤尖括号
	 * @param msg
	 * @return
	 */
	public static final String detectSendMessage(String msg) {
		// Drops every '<' and '>' so that typed text cannot open or close a markup tag, then
		// trims. Example: " <b>hi " becomes "bhi".
		StringBuffer message = new StringBuffer();
		char[] valueChars = msg.toCharArray();
		for (int i = 0; i < valueChars.length; i++) {
			char c = valueChars[i];
			// 过滤尖括号，有标签语意
			if (c != '<' && c != '>') {
				message.append(c);
			}
		}
		return message.toString().trim();
	}

	/**
	 * 替换表情消息
	 * 
	 * @param phizIdx
	 * @return
	 */
	public static String changePhizMsg(String phizIdx) {
		// Drops the first character and parses the rest as a face number. Text that is not numeric
		// throws NumberFormatException from parseInt.
		String name = phizIdx.substring(1);
		int temp = Integer.parseInt(name);
		// Only faces 0 to FACE_NUMBER-1 (0..22) are accepted. Example: "x5" gives face5.cpng
		// wrapped in an img tag, while "x23" returns null.
		if (!(temp < 0 || temp > FACE_NUMBER - 1)) {
			if (name == null) {
				return null;
			}
			name = new StringBuffer().append("face").append(name).append(".cpng").toString();
			StringBuffer sb = new StringBuffer();
			sb.append(StringUtil.combineXml(null, "img", new String[] { "src", name }));

			return sb.toString();
		}
		return null;
	}

	/**
	 * 替换物品发言消息
	 * 
	 * @param id
	 * @param cate
	 * @param name
	 * @param color
	 * @param mesC
	 * @return
	 */
	public String getTalkMsg(int id, String cate, String name, String color, String mesC) {
		// The bracketed name is what appears in the input box. The full link markup is kept aside
		// in cacheGoodsList as {id, name, markup}, so it can be matched by name later.
		String temp = "[".concat(name).concat("]");
		// Uses the bracketed length, because that is what gets added to the typed message.
		if (detectTalkMessage(mesC.length(), temp.length())) {
			String[] goods = new String[3];
			goods[0] = id + "";
			goods[1] = name;
			goods[2] = changeGoodsMsg("" + id, name, cate, color);
			cacheGoodsList.add(goods);
			return temp;
		} else
			return "";
	}

	/* **************************聊天消息（start）****************** */

	/**
	 * 发送频道（CHANNEL_MAP,CHANNEL_WORLD,CHANNEL_TEAM）
	 */
	private static final String CHANNEL_MAP = "map", CHANNEL_WORLD = "world", CHANNEL_TEAM = "group",
			// 帮会
			CHANNEL_GANG = "factn",
			// 综合
			CHANNEL_CHATALL = "chall", CHANNEL_PRIVATE = "prvte",
			// 系统消息
			CHANNEL_SYS = "systm",
			// cast
			CHANNEL_CAST = "cast";

	/**
	 * 处理物品信息
	 * 
	 * @param goodsId
	 * @param goodsName
	 * @param cate
	 * @param color
	 */
	private final String changeGoodsMsg(String goodsId, String goodsName, String cate, String color) {
		// Example: id "12", cate "w" and color "3" give href "cats(12,w)" and attribute ct="c3"
		// around the text "[name]".
		String action = new StringBuffer().append("cats(").append(goodsId).append(",").append(cate).append(")")
				.toString();
		return StringUtil.combineXml("[".concat(goodsName).concat("]"), "a", new String[] {
				"href", action, "ct", new StringBuffer().append("c").append(color).toString() });
	}

	/**
	 * 频道名称的转换
	 * 
	 * @param channel
	 * @return
	 */
	public static String changeChannelMsg(String channel) {
		// The cast channel is shown under the system channel's name. The colour attribute is the
		// channel id plus "c", for example "worldc".
		StringBuffer sb = new StringBuffer();
		if (CHANNEL_CAST.equals(channel)) {
			channel = CHANNEL_SYS;
		}
		String channelName = "[".concat(Config.chatChannelName(channel)).concat("]");
		sb.append(StringUtil.combineXml(channelName, "sp", new String[] { "ct",
				new StringBuffer().append(channel).append("c").toString() }));
		return sb.toString();
	}

	public static String changePlayerMsg(int rid, String name, String channel) {
		// A null or empty name gives an empty prefix, so the message shows without a speaker.
		if (name != null && !name.equals("")) {
			StringBuffer sb = new StringBuffer();
			String nameTemp = StringUtil.combineXml(name, "sp", new String[] { "ct",
					ORAGE_COLOR });
			// 私聊
			if (channel.equals(CHANNEL_PRIVATE)) {
				// Private messages end the name with a fixed phrase instead of a colon.
				sb.append(nameTemp).append("n\u00f3i v\u1edbi b\u1ea1n:");
			} else {
				sb.append(nameTemp).append(":");
			}
			return sb.toString();
		} else
			return "";
	}

	public static String changePlayerMsgTo(int rid, String name, String channel) {
		// Used for private messages the player sent: a fixed phrase comes before the highlighted
		// name and another follows it, and the channel argument is not read.
		if (name != null && !name.equals("")) {
			StringBuffer sb = new StringBuffer();
			String nameTemp = StringUtil.combineXml(name, "sp", new String[] { "ct",
					ORAGE_COLOR });
			// 私聊
			sb.append("B\u1ea1n v\u1edbi ").append(nameTemp).append("n\u00f3i:");
			return sb.toString();
		} else
			return "";
	}

	/**
	 * 重新组织聊天消息表
	 * 
	 * @return
	 */
	public static void addChatMsgBg(String tag, String name, String msg, String rid) {
		// Stores {name, msg, rid}. addChatMsgBgAndroid stores six-element arrays in the same
		// rings, so readers must expect either layout.
		chat.chatRing[getChannelIndex(tag)].addElement(new String[] { name, msg, rid });
	}

	private static LinkedHashtable privaNameHash;

	/**
	 * Created lazily on first use and keyed by player name.
	 */
	public static LinkedHashtable getPrivaName() {
		if (privaNameHash == null)
			privaNameHash = new LinkedHashtable();
		return privaNameHash;
	}

	public static void putPrivaname(String name, String icon) {
		getPrivaName().put(name, new String[] { name, icon });

	}

	public static void addChatMsgBgAndroid(String tag, String name, String msg, String srctext, String icon,
			String icon1, String pid) {
		// Element layout: {name, msg, srctext, icon, icon1, pid}. The tag is mapped with
		// getChannelIndex, so an unknown tag lands in ring 0.
		chat.chatRing[getChannelIndex(tag)].addElement(new String[] { name, msg, srctext, icon, icon1, pid });
	}

	/**
	 * 聊天频道
	 * 
	 * @param str
	 * @return
	 */
	public static int getChannelIndex(String str) {
		// Cast messages share the system channel's ring.
		if (CHANNEL_CAST.equals(str)) {
			str = CHANNEL_SYS;
		}
		for (int i = 0; i < TAB_CHAT_CHANNEL.length; i++) {
			if (TAB_CHAT_CHANNEL[i].equals(str)) {
				return i;
			}
		}
		// Unknown channels fall back to index 0, the combined channel.
		return 0;
	}

	/**
	 * 取得频道消息
	 * 
	 * @param index
	 * @return
	 */
	 public static  Object[] getChannelMes(int index){
		 // index must be 0..6, the positions of TAB_CHAT_CHANNEL.
		 return chat.chatRing[index].getAllElement();
	 }

	/**
	 * 加入消息队列
	 * 
	 * @param tag
	 * @param mes
	 * @param state
	 */
	public void addChatRingScroll(String tag, String mes, byte state) {
		// Sets the state byte for whichever display gets the text, so the matching *Run method
		// starts working on its next call.
		if (CHANNEL_CAST.equals(tag)) {
			cacheSysMes.add(mes);
			sysState = state;
		} else if ("ctask".equals(tag)) {
			cacheTaskMes.add(mes);
			taskState = state;
		} else if ("top".equals(tag)) {
			cacheHornMes.add(mes);
			hornState = state;
		} else if ((chat_world == 0 && CHANNEL_WORLD.equals(tag))
				|| (chat_map == 0 && CHANNEL_MAP.equals(tag))
				|| (chat_fact == 0 && CHANNEL_GANG.equals(tag))
				|| (chat_team == 0 && CHANNEL_TEAM.equals(tag))
				|| (chat_priv == 0 && CHANNEL_PRIVATE.equals(tag))
				|| (chat_sys == 0 && CHANNEL_SYS.equals(tag))) {
			cacheChatScroll.add(mes);
			chatState = state;
		}

	}

	// ////////////******************************显示聊天****************************************///////////////////////
	private byte chatState = CHAT_STATE_CLOSE;
	private byte taskState = CHAT_STATE_CLOSE;
	private byte hornState = CHAT_STATE_CLOSE;
	/**
	 * CLOSE stops a display. chatRun treats any nonzero state as active, while the task, horn and
	 * system loops act only on NORMAL.
	 */
	public static final byte CHAT_STATE_CLOSE = 0;
	public static final byte CHAT_STATE_NORMAL = 1;
	public static final byte CHAT_ROLL_SPEED = 4;// 滚动速度

	/**
	 * offY and offX are the scroll position of the chat text, set by setTex and moved by chatRun.
	 */
	int offY;

	int offX;

	/**
	 * 1 means the next batch should be loaded, and 2 means the text is scrolling.
	 */
	private int chat_show_fise = 1;

	/**
	 * 聊天框渲染
	 * 
	 * @param g
	 */
	public void chatDraw(Graphics g) {
		switch (chatState) {
		case CHAT_STATE_CLOSE:
			break;
		default:
			// Paints nothing between batches or before the frame's chat box exists.
			if (chat_show_fise != 2 || chatRWidget == null || RiskFrame.instance.chatWidget == null) {
				break;
			}
			if (!MainMIDlet.isAndroid480()) {
				GraphicsUtil.drawTransRect(g, 0x3f000000, RiskFrame.instance.chatWidget.x,
						RiskFrame.instance.chatWidget.y, RiskFrame.instance.chatWidget.width,
						RiskFrame.instance.chatWidget.height);
			}
			// The caller's clip is saved and restored, so later drawing is not limited to the chat
			// box.
			int x = g.getClipX(), y = g.getClipY(), width = g.getClipWidth(), height = g
			.getClipHeight();
			g.setClip(RiskFrame.instance.chatWidget.x, RiskFrame.instance.chatWidget.y, RiskFrame.instance.chatWidget.width,
					RiskFrame.instance.chatWidget.height);

			// Local copies keep both translate calls using the same values even if chatRun changes
			// the fields in between.
			final int offX = this.offX, offY = this.offY;
			g.translate(offX, offY);
			chatRWidget.paintChildrenImpl(g);
			g.translate(-offX, -offY);
			g.setClip(x, y, width, height);
			break;
		}
	}

	/**
	 * 聊天控制
	 * 
	 */
	public void chatRun() {
		try {
			switch (chatState) {
			case CHAT_STATE_CLOSE:
				break;
			default:
				if (cacheChatScroll != null && RiskFrame.instance.chatWidget != null && chatRWidget != null) {
					if (chat_show_fise == 1) {
						// 如果没有消息
						if (cacheChatScroll.size() <= 0) {
							chatState = CHAT_STATE_CLOSE;
						} else {
							StringBuffer sb = new StringBuffer();
							Object obj[] = cacheChatScroll.toArray();
							// All queued messages are joined into one block and removed from the
							// cache, so they scroll up together.
							for (int i = 0; i < obj.length; i++) {
								cacheChatScroll.remove(obj[i]);
								sb.append(obj[i].toString());
							}
							setTex(sb.toString());
							chat_show_fise = 2;
						}
					} else if (chat_show_fise == 2 && chatRWidget != null) {
						// The text moves up 4 pixels per tick.
						offY -= CHAT_ROLL_SPEED;
					}
					// Example: a box at y=100 with height 60 starts the text at offY=160. If the
					// text is 60 high, it has scrolled out once 160-4n+60 < 100, which is at tick
					// 31; then the next batch is loaded.
					if (offY + chatRWidget.height < RiskFrame.instance.chatWidget.y) {
						chat_show_fise = 1;
					}
					break;
				} else {
					break;
				}
			}
		} catch (Exception e) {
			Log.error(new StringBuffer().append("chatRun ").append(cacheChatScroll).append(",").append(
					RiskFrame.instance.chatWidget).append(",").append(chatRWidget).toString(), e);
		}
	}

	public void setTex(String mes) {
		if (MainMIDlet.isAndroid()) {
			// On Android the font size is set before the text, so measure uses that size.
			chatRWidget.setFontSize(0);
		}
		chatRWidget.setText(mes);

		int height = RiskFrame.instance.chatWidget.height;
		// Starts the text just below the box so it scrolls in from the bottom.
		offY = RiskFrame.instance.chatWidget.y + height;

		offX = RiskFrame.instance.chatWidget.x;
		chatRWidget.setBounds(RiskFrame.instance.chatWidget.x, offY, RiskFrame.instance.chatWidget.width, height);
		// Measures at the box width so lines wrap to fit; the height used by chatRun's exit test
		// comes from this layout.
		chatRWidget.measure(RiskFrame.instance.chatWidget.width);
	}

	// ///////////////////////////任务聊天滚动//////////////////////////
	private int numbe = 0;

	private int task_show_fise = 1;

	/**
	 * 任务框渲染
	 * 
	 * @param g
	 */
	public void taskDraw(Graphics g) {
		switch (taskState) {
		case CHAT_STATE_NORMAL:
			// Task text is drawn in place without scrolling, clipped to the frame's task box.
			if (task_show_fise != 2 || RiskFrame.instance.chatTaskWidget == null || taskRWidget == null) {
				break;
			}

			if (!MainMIDlet.isAndroid480()) {
				GraphicsUtil.drawTransRect(g, 0x3f000000, RiskFrame.instance.chatTaskWidget.x,
						RiskFrame.instance.chatTaskWidget.y, RiskFrame.instance.chatTaskWidget.width,
						RiskFrame.instance.chatTaskWidget.height);
			}
			int x = g.getClipX();
			int y = g.getClipY();
			int width = g.getClipWidth();
			int height = g.getClipHeight();
			g.setClip(RiskFrame.instance.chatTaskWidget.x, RiskFrame.instance.chatTaskWidget.y,
					RiskFrame.instance.chatTaskWidget.width, RiskFrame.instance.chatTaskWidget.height);
			taskRWidget.paintImpl(g);
			g.setClip(x, y, width, height);
			break;
		}
	}

	/**
	 * 任务消息控制
	 * 
	 */
	public void taskTalkRun() {
		try {
			switch (taskState) {
			case CHAT_STATE_NORMAL:
				if (cacheTaskMes == null) {
					break;
				}
				if (task_show_fise == 1) {
					// 如果没有聊天消息
					if (cacheTaskMes.size() <= 0) {
						numbe = 0;
						taskState = CHAT_STATE_CLOSE;
					} else {
						StringBuffer sb = new StringBuffer();
						Object obj[] = cacheTaskMes.toArray();
						// Joins and removes all queued task messages, as chatRun does.
						for (int i = 0; i < obj.length; i++) {
							cacheTaskMes.remove(obj[i]);
							sb.append(obj[i].toString());
						}
						taskRWidget.setText(sb.toString());
						taskRWidget.setBounds(RiskFrame.instance.chatTaskWidget.x, RiskFrame.instance.chatTaskWidget.y,
								RiskFrame.instance.chatTaskWidget.width, RiskFrame.instance.chatTaskWidget.height);
						// Measured with unlimited width so the text stays on one line.
						taskRWidget.measure(Integer.MAX_VALUE);
						numbe = 0;
						task_show_fise = 2;
					}
				} else if (task_show_fise == 2) {
					numbe += 1;
				}
				// Each batch stays for 20 ticks; then the cycle goes back to 1, which loads more
				// or closes the display.
				if (numbe >= 20) {
					task_show_fise = 1;
				}
				break;
			case CHAT_STATE_CLOSE:
				break;
			}
		} catch (Exception e) {
			Log.error(new StringBuffer().append("taskTalkRun ").append(cacheTaskMes).append(",").append(taskRWidget).toString(), e);
		}
	}

	private int horn_show_fise = 1;

	/**
	 * Time in milliseconds when the current broadcast was shown.
	 */
	private long horn_cont = 0;

	/**
	 * 大喇叭渲染
	 * 
	 * @param g
	 */
	public void chatHornDraw(Graphics g) {
		switch (hornState) {
		case CHAT_STATE_NORMAL:
			if (horn_show_fise != 2) {
				break;
			}
			if ((RiskFrame.instance.chat_radio_widget == null)) {
				break;
			}

			// The background box and the painted text are skipped on Android and the Nokia N97,
			// where chatHornRun writes into the frame's own widget instead.
			if (!MainMIDlet.isAndroid() && !MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
				GraphicsUtil.drawTransRect(g, 0x3f000000, RiskFrame.instance.chat_radio_widget.x,
						RiskFrame.instance.chat_radio_widget.y, RiskFrame.instance.chat_radio_widget.width,
						RiskFrame.instance.chat_radio_widget.height);
			}
			if (!MainMIDlet.isAndroid() && !MainMIDlet.isNokiaN97())
				texhornT.paintImpl(g);
			break;
		}
	}

	TextArea texhornT;

	/**
	 * 大喇叭控制
	 * 
	 */
	public void chatHornRun() {
		try {
			switch (hornState) {
			case CHAT_STATE_NORMAL:
				if (cacheHornMes == null) {
					break;
				}

				// Broadcasts are shown one at a time: only the oldest queued message is taken each
				// cycle.
				if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid()) {
					if (horn_show_fise == 1) {
						// 如果没有聊天消息
						if (cacheHornMes.size() <= 0) {
							hornState = CHAT_STATE_CLOSE;
						} else {
							StringBuffer sb = new StringBuffer();
							Object obj[] = cacheHornMes.toArray();
							String message = obj[0].toString();
							cacheHornMes.remove(obj[0]);
							sb.append(message);
							texhornT.setText(sb.toString());
							texhornT.setBounds(RiskFrame.instance.chat_radio_widget.x, RiskFrame.instance.chat_radio_widget.y,
									RiskFrame.instance.chat_radio_widget.width, RiskFrame.instance.chat_radio_widget.height);
							texhornT.measure(RiskFrame.instance.chat_radio_widget.width);
							horn_show_fise = 2;
							horn_cont = System.currentTimeMillis();
						}
					}
				} else {
					if (horn_show_fise == 1) {
						// On these devices the frame widget itself is hidden when the queue runs
						// dry.
						if (cacheHornMes.isEmpty()) {
							hornState = CHAT_STATE_CLOSE;
							RiskFrame.instance.chat_radio_widget.setVisible(false);
						} else {
							StringBuffer sb = new StringBuffer();
							Object obj[] = cacheHornMes.toArray();
							String message = obj[0].toString();
							cacheHornMes.remove(obj[0]);
							sb.append(message);
							if (MainMIDlet.isAndroid()) {
								((TextArea) RiskFrame.instance.chat_radio_widget.getWidget("txt")).setFontSize(0);
								((TextArea) RiskFrame.instance.chat_radio_widget.getWidget("txt")).setText(sb.toString());
							} else {
								((TextArea) RiskFrame.instance.chat_radio_widget).setText(sb.toString());
							}
							RiskFrame.instance.chat_radio_widget.setVisible(true);
							horn_show_fise = 2;
							horn_cont = System.currentTimeMillis();
						}
					}
				}

				// 显示超过 10 分钟或有新消息时切换下一条
				if (System.currentTimeMillis() - horn_cont >= 600000L) {
					horn_show_fise = 1;
				} else if (cacheHornMes.size() > 0) {
					horn_show_fise = 1;
				}
				break;
			case CHAT_STATE_CLOSE:
				break;
			}
		} catch (Exception e) {
			Log.error(new StringBuffer().append("chatHornRun ").append(cacheHornMes).append(",").append(
					RiskFrame.instance.chat_radio_widget).append(",").append(texhornT).toString(), e);
		}
	}

	private byte sysState = CHAT_STATE_CLOSE;
	private int sys_show_fise = 1;// 系统跑马灯

	/**
	 * 系统渲染
	 * 
	 * @param g
	 */
	public void chatSysdraw(Graphics g) {
		switch (sysState) {
		case CHAT_STATE_NORMAL:
			if (sys_show_fise != 2 || RiskFrame.instance.chatSysWidget == null || sysWidget == null) {
				break;
			}

			if (!MainMIDlet.isAndroid480()) {
				GraphicsUtil.drawTransRect(g, 0x3f000000, RiskFrame.instance.chatSysWidget.x,
						RiskFrame.instance.chatSysWidget.y, RiskFrame.instance.chatSysWidget.width,
						RiskFrame.instance.chatSysWidget.height);
			}
			int x = g.getClipX();
			int y = g.getClipY();
			int width = g.getClipWidth();
			int height = g.getClipHeight();
			g.setClip(RiskFrame.instance.chatSysWidget.x, RiskFrame.instance.chatSysWidget.y,
					RiskFrame.instance.chatSysWidget.width, RiskFrame.instance.chatSysWidget.height);
			// Shifts the ticker sideways by syscOffx so it appears to move from right to left
			// inside the system box.
			g.translate(syscOffx, 0);
			sysWidget.paintImpl(g);
			g.translate(-syscOffx, 0);
			g.setClip(x, y, width, height);
			break;
		}
	}

	/**
	 * Horizontal offset of the ticker text, moved by chatSysRun.
	 */
	private int syscOffx;

	/**
	 * 系统消息控制
	 * 
	 */
	public void chatSysRun() {
		try {
			switch (sysState) {
			case CHAT_STATE_NORMAL:
				if (cacheSysMes == null) {
					break;
				}
				if (sys_show_fise == 1) {
					// 如果没有聊天消息
					if (cacheSysMes.size() <= 0) {
						sysState = CHAT_STATE_CLOSE;
					} else {
						StringBuffer sb = new StringBuffer();
						Object obj[] = cacheSysMes.toArray();
						for (int i = 0; i < obj.length; i++) {
							cacheSysMes.remove(obj[i]);
							sb.append(obj[i].toString());
						}
						sysWidget.setText(sb.toString());
						// Starts the ticker just past the right edge of the box.
						syscOffx = RiskFrame.instance.chatSysWidget.width + RiskFrame.instance.chatSysWidget.x;
						// Width comes from the large system font, so the bounds fit one unwrapped
						// line.
						Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
						int length = font.stringWidth(sb.toString());
						sysWidget.setBounds(0, RiskFrame.instance.chatSysWidget.y, length,
								RiskFrame.instance.chatSysWidget.height);
						sysWidget.measure(length);
						sys_show_fise = 2;
					}
				} else if (sys_show_fise == 2 && sysWidget != null) {
					// The ticker moves left 5 pixels per tick.
					syscOffx -= 5;
				}
				// Example: a box at x=10 with width 200 and text 300 wide starts at 210. It is
				// gone once 210-5n+300 < 10, which is at tick 101; then the next batch loads or
				// the ticker closes.
				if (syscOffx + sysWidget.width < RiskFrame.instance.chatSysWidget.x) {
					sys_show_fise = 1;
				}
				break;
			case CHAT_STATE_CLOSE:
				break;
			}
		} catch (Exception e) {
			Log.error(new StringBuffer().append("chatSysRun ").append(cacheSysMes).append(",").append(sysWidget).append(",").append(
					RiskFrame.instance.chatSysWidget).toString(), e);
		}
	}

	/**
	 * 缓存最近点名的5个人
	 * @param name
	 */
	public void addPlayername(String name) {
		// Null or empty names are ignored.
		if (name == null || "".equals(name)) {
			return;
		}
		boolean isSame = false;
		// A name already in the list is not added again and keeps its place; its position is not
		// refreshed.
		for (int i = 0; i < SAVE_PLAYER_NUM; i++) {
			if (addNameArr.size() == 0) {
				isSame = false;
				break;
			}
			if (i >= addNameArr.size()) {
				break;
			}
			String tname = (String) addNameArr.elementAt(i);
			if (tname.equals(name)) {
				isSame = true;
				break;
			}
		}
		if (isSame)
			return;
		// With five names A..E stored, adding F removes A first, so the list stays at five with
		// the newest last.
		if (addNameArr.size() + 1 > SAVE_PLAYER_NUM) {
			addNameArr.removeElementAt(0);
		}
		addNameArr.addElement(name);
	}
	public Vector addNameArr;
	public static final int SAVE_PLAYER_NUM = 5;
	private static final String ORAGE_COLOR = "orage";

	/* **************************聊天消息（end）****************** */
	public Module clone(Module target) {
		// Makes a new Chat when no target is given, so Module's clone fills in a fresh instance.
		Module module = target;
		if (module == null)
			module = new Chat();
		return super.clone(module);
	}
}
