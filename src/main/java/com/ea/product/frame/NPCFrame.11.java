package com.ea.product.frame;

import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Itemz;
import com.ea.product.module.Module;
import com.ea.product.module.Task;
import com.ea.product.world.Ghost;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

/**
 *功能：NPC对话处理上下文
 * 包括：仓库存取，
 * 购买，出售。
 */
public class NPCFrame implements MessageCallback,ProtocolListener,FrameConstants,Constants,ProtocolConstants,WorkerTask{
	public static NPCFrame instance;
	public static ProtocolHandle logicHandle =  MainMIDlet.logicHandle;
	protected int packageID ;
	protected Itemz selectItemz ;
	public Module selectCommodity ;//选中的道具/物品
	protected int menuID ;
	//购买仓库
	public static int NPC_PACKAGE_NUM = 40;
	protected Module[] packItem ;
	protected int beginIndex ;

	/**
	 * 任务对话结果操作
	 * 交任务
	 */
	protected void turnedOverToTheTask(DataProvider dataProvider){
		Task task = (Task)dataProvider.getValue("task");
		if (task == null) {
			return;
		}
		int taskId = task.getIntValue("id");
		Protocol pt = logicHandle.createProtocol((byte) 8, (byte) 4);
		pt.writeInt(taskId);
		LinkedList taskList = (LinkedList) dataProvider.getValue("tbuf");
		int taskAimSize = 0;
		if (taskList != null && !taskList.isEmpty()) {
			taskAimSize = taskList.getLength();

		}
		// Zero when the list is null or empty. The loop below then writes no records.
		pt.writeByte(taskAimSize);
		for (LinkedListItem currentItem = taskList == null ? null : taskList.getFirst(); currentItem != null; currentItem = currentItem.getNext()) {
			Module item = (Module) currentItem;
			// A pet entry has no package slot, so it is sent as package -1, index -1, category
			// "pet" and the pet's id. Every other entry is read as an Itemz.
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
		// released and the player is set to no-battle.
		Player.player.freePackageClone();
		Player.player.freePetClone();
		Player.player.setNoBattle();
	}
	/**
	 * Returns false only when the identifier is not "sltextfield". Any other first argument
	 * returns true, even when nothing is sent.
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
			// Command 12/24 is shared by both edits. The leading byte selects which text is
			// changed: 0 here, 1 in the next branch.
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
		return true;
	}
	//----------------------------------------------------------------------------------------
	protected boolean onDeportSaveMessage(Object identifier,Object[] arguments){
		Widget screenWidget = MainMIDlet.getDesktopWidget("sdepot");
		if (screenWidget == null) {
			return false;
		}
		if ("swjclose".equals(identifier)) {

			return true;
			//选中物品
		}else if("gdes".equals(identifier)){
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
			selectItemz= (Itemz)arguments[0];
			if(selectItemz.isNull())
				return true;
			MainMIDlet.alert(selectItemz.getItemFullDescAndroidNumber(),new String[]{"G\u1eedi v\u1eadt ph\u1ea9m"},new String[]{"saveitem"});
			return true;
		}
		else if("chag".equals(identifier)){
			selectItemz = null;
			if(arguments.length > 0){
				//直接跳到某个包
				int id = Integer.parseInt((String)arguments[0]);
				// The parsed id is cast to short, so values outside the short range wrap (70000
				// becomes 4464). A non-numeric string throws NumberFormatException.
				packageID = (short)id;
				ItemFrame.instance.chageBagNoClone(id, 1);
			}else{
				// Cycles through the packages. A non-VIP player cycles 0, 1, 0. A VIP player
				// cycles 0, 1, 3, 0. Package 2 is always skipped.
				packageID ++ ;
				if(packageID == 2){
					packageID = (Player.player.isVip())?3:0;
				}else {
					if(packageID > 3)
						packageID = 0;
				}
				ListItem pag0 = (ListItem)screenWidget.getWidget("pag"+packageID);
				// Fires the tab's own action, so switching packages goes through the same path as
				// tapping the tab.
				pag0.processActionEvent();
			}
			return true;
		}else if("smenu".equals(identifier)){
			//需要弹出一个popu管理
			PopupBox menuPopbox = ((PopupBox)screenWidget).getBufferPopupBox("sdemu");
			// arguments[0] is dereferenced without a null check, so the caller must pass an Itemz.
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
			return true;
		}else if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments)){
			return true;
		}
		//虚拟键盘确定,非N97,非安卓版本处理
		else if("onac".equals(identifier)){
			// On N97 and Android builds this confirmation sends nothing. Only other builds deposit
			// from the keyboard result.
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
			// Null, empty and non-positive amounts are ignored. Text that is not a number throws
			// NumberFormatException.
			if(slver ==null || "".equals(slver) || Integer.parseInt(slver) <= 0)
				return true;

			((ActionWidget)widget).setText("0");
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
		// Withdrawal counterpart of the deposit handler, bound to the "rdepot" screen.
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

			Itemz data = (Itemz)arguments[0];
			selectItemz = data ;
			if(selectItemz == null || selectItemz.isNull())
				return true;
			// N97 and Android480 builds show an alert with the full description instead of the
			// popup menu.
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
			// The withdrawal limit is read from the "mon" text. That text must be numeric or
			// parseInt throws.
			MainMIDlet.initInput("", 1, Integer.parseInt(((Text)screenWidget.getWidget("mon")).getText()), screenWidget.getWidget("ckqc"),null);
			return true;
		}else if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments)){
			return true;
		}
		//虚拟键盘确定,非N97,非安卓版本处理
		else if("onac".equals(identifier)){
			if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()){
				int num = MainMIDlet.getInputNum();
				if(num > 0){
					// Command 7/10 withdraws silver, while 7/9 deposits it.
					logicHandle.createProtocol((byte) 7, (byte) 10).writeInt(num).send();
				}
			}
			return true;
		}
		else if("pickmoney".equals(identifier)){
			ActionWidget widget = (ActionWidget)screenWidget.getWidget("ckqc");
			String slver = ((TextField)widget).getText();
			if(slver ==null || "".equals(slver) || Integer.parseInt(slver) <= 0)
				return true;

			((ActionWidget)widget).setText("0");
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
		Screen screen = UI.getCurrentScreen();
		if(!"sgol".equals(screen.name))//出售金币
			return false ;
		if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments))
			return true ;
		if("saleprice".equals(identifier)){//单价输入
			//输入单价，不能超过输入框最大限制值
			TextField textField = (TextField)screen.getWidget("prce");
			// The upper bound passed is the field's maximum size.
			MainMIDlet.initInput("", 1, textField.getMaxSize(), textField,"Nh\u1eadp \u0111\u01a1n gi\u00e1");
			return true ;
		}else if("salenum".equals(identifier)){
			//拥有最大的金币量
			MainMIDlet.initInput("", 1, Player.player.getInt("jyb"), screen.getWidget("num"),null);
			return true ;
		}else if("count".equals(identifier) || "onac".equals(identifier)){
			//现实自动计算总价
			String priceText = ((TextField)screen.getWidget("prce")).getText();
			String numText = ((TextField)screen.getWidget("num")).getText();
			// Only null is replaced by "0". An empty string still makes parseInt throw.
			priceText = priceText == null ? "0" : priceText;
			numText = numText == null ? "0" : numText ;
			int price = Integer.parseInt(priceText);
			int number = Integer.parseInt(numText);
			// This is an int product, so large inputs overflow. For example, 100000 × 30000
			// exceeds Integer.MAX_VALUE.
			int totalPrice = price * number ;
			((Text)screen.getWidget("tprce")).setText(new StringBuffer().append(totalPrice).append("").toString());
			((Text)screen.getWidget("fee")).setText(new StringBuffer().append(totalPrice/50).append("").toString());//给出服务费用
			return true ;
		}else if("sale".equals(identifier)){//提交信息
			int price = Integer.parseInt(((TextField)screen.getWidget("prce")).getText());
			int number = Integer.parseInt(((TextField)screen.getWidget("num")).getText());
			// Command 14/8 is shared with the silver screen. The leading byte is 1 for this screen
			// and 0 for the silver one.
			logicHandle.createProtocol((byte) 14, (byte) 8).writeByte(1).writeInt(price).writeInt(number).send();
			return true ;
		}
		return false ;
	}

	private boolean onMallSaleSilverMessage(Object identifier,Object[] arguments){
		Screen screen = UI.getCurrentScreen();
		if(!"silv".equals(screen.name))
			return false ;
		if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments))
			return true ;
		if("count".equals(identifier) || "onac".equals(identifier)){
			//现实自动计算总价
			String priceText = ((TextField)screen.getWidget("prce")).getText();
			String numText = ((TextField)screen.getWidget("num")).getText();
			priceText = priceText == null ? "0" : priceText;
			numText = numText == null ? "0" : numText ;
			int price = Integer.parseInt(priceText);
			int number = Integer.parseInt(numText);
			int totalPrice = price * number ;
			((Text)screen.getWidget("tprce")).setText(new StringBuffer().append(totalPrice).append("").toString());
			((Text)screen.getWidget("fee")).setText(new StringBuffer().append(totalPrice/50).append("").toString());//给出服务费用
			return true ;
		}else if("buy".equals(identifier)){//提交信息
			int price = Integer.parseInt(((TextField)screen.getWidget("prce")).getText());
			int number = Integer.parseInt(((TextField)screen.getWidget("num")).getText());
			logicHandle.createProtocol((byte) 14, (byte) 8).writeByte(0).writeInt(price).writeInt(number).send();
			return true ;
		}else if("buyprice".equals(identifier)){//单价输入
			//输入银币，不能超过拥有的银币
			MainMIDlet.initInput("", 1, Player.player.getInt("slver"), screen.getWidget("prce"),"\u0110\u01a1n gi\u00e1 c\u1ea7n mua");
			return true ;
		}else if("buynum".equals(identifier)){
			// The quantity has no upper bound here.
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
		Screen screen = UI.getCurrentScreen();
		// Serves both the gold screen and the silver screen. Paging requests send byte 1 for
		// "bgol" and 0 for "bilv".
		if(!"bgol".equals(screen.name)  && !"bilv".equals(screen.name))
			return false ;
		if("selt".equals(identifier)){
			selectCommodity = (Module)arguments[0];
			// Selecting the "more" row requests the next page instead of choosing an item.
			if(MainFrame.instance.isMoreItem(selectCommodity)){//下一批
				logicHandle.createProtocol((byte) 14, (byte) 6). writeByte("bgol".equals(screen.name)?1:0).writeShort(MainFrame.instance.getNextPageBeg()).send();
			}
			return true;
		}else if("menu".equals(identifier)){
			selectCommodity = (Module)arguments[0];
			//功能选项,购买按钮,向前一页,向后一页
			PopupBox popBox = screen.getBufferPopupBox("bmen");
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
			// Buying is ignored for rows that cannot be bought and for the "more" row.
			if(!MainFrame.instance.isBuyItem(selectCommodity) || MainFrame.instance.isMoreItem(selectCommodity)){
				return true;
			}
			int maxInputNum = 0;
			//如果是购买金币验证
			if("bgol".equals(screen.name)){
				// The gold limit is silver divided by the unit price, capped at "mid". For
				// example, 1000 silver at 30 each allows 33.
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
			// The entered amount is stored as the "inpt" attribute, and this frame is registered
			// to receive the reply. This branch still returns false.
			logicHandle.createProtocol((byte) 14, (byte) 7). writeInt(selectCommodity.getId()).writeInt(input).setAttribute("inpt", new StringBuffer().append("").append(input).toString()).setListener(instance).send();
		}
		return false ;
	}

	/**
	 * 商城购买页面响应
	 */
	protected boolean onMallBuyMessage(Object identifier,Object[] arguments){
		Screen screen = UI.getCurrentScreen();
		if(!"mbuy".equals(screen.name))
			return false ;
		if("cpag".equals(identifier)){
			// Paging happens only when there are at least NPC_PACKAGE_NUM (40) items. beginIndex
			// toggles between 0 and 1.
			if(packItem.length < NPC_PACKAGE_NUM)
				return true ;
			if(beginIndex >= 1){
				beginIndex = 0 ;
			}else{
				beginIndex ++ ;
			}
			flipPag(screen, "pali");
			return true;
		}else if("nbak".equals(identifier)){
			// Drops every reference and resets the paging and menu state before going back.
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
			String priceUnit = "";
			int price [] = new int []{0,0};
			String  itemname = "";
			// Other builds show the name and a price text. N97 and Android480 builds toggle the
			// compare and buy buttons and load the item info.
			if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()){
				if(!selectCommodity.isNull()){
					priceUnit = selectCommodity.getString("pnam");
					int priceTemp = selectCommodity.getInt("pnum");
					// Prices in this unit go straight into price[0]. Any other price is split by
					// priceConversion into the two parts shown.
					if("\u91d1\u5143".equals(priceUnit))
						price[0] = priceTemp ;
					else//从铜钱中分出金币数量
						price = priceConversion(priceTemp);
					itemname = selectCommodity.getName();
				}
				((Label)screen.getWidget("gname")).setText(itemname);
				// Each part is shown only when it is above zero, so a price of zero gives empty
				// text.
				String text = new StringBuffer().append((price[0]>0?new StringBuffer().append(price[0]).append("Kim nguy\u00ean").toString():"")).append((price[1]>0?new StringBuffer().append(price[1]).append("B\u1ea1c nguy\u00ean").toString():"")).toString();
				((Text)screen.getWidget("pice")).setText(text);
			}else{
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
			// Non-positive quantities are ignored.
			if(inputNum <= 0)
				return true;
			// Command 14/10 sends the player tag, the item type and id, and the quantity as a
			// short.
			logicHandle.createProtocol((byte) 14, (byte) 10).writeUTF(Player.player.getString("tag")).writeUTF(selectCommodity.getType()).writeInt(selectCommodity.getId()).writeShort(inputNum).send();
			return true;
		}else if("gbuy".equals(identifier)){
			MainMIDlet.initInput("", 1, Integer.MAX_VALUE, null,null);
			return true;
		}else if("menu".equals(identifier)){
			//弹出选项
			selectCommodity = (Module)arguments[0];
			if(selectCommodity.isNull())
				return true ;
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

}
