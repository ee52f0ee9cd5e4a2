package com.ea.product.frame;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Creature;
import com.ea.product.module.Module;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

public class RiskFrame implements MessageCallback, ProtocolListener,FrameConstants,Constants,ProtocolConstants,WorkerTask {
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	public Text bzxdWidget ;//行动力显示

	protected int inputNum = 0;

	protected static String selectGangTabItem = "xx" ;
	protected byte psTaskCount ;
	protected byte hsTaskCount ;
	protected boolean psTaskFlag ;
	protected boolean hsTaskFlag ;
	protected Module selectModule ;

	/**
	 * Handles one gang reply from the server and returns true when its combined command is one of
	 * the cases below, false otherwise. Each case reads the stream in the order the server writes
	 * it, so reads must not be reordered, added or dropped.
	 */
	protected boolean procGangSucc(Protocol protocol){
		Widget widget;
		List list;
		int size;
		boolean flag;
		switch(protocol.combineCommand()){
		case 3071:
			int xddian = protocol.readShort();
			if(bzxdWidget!=null){
				// A value of 0 hides the action-point label and clears its text.
				bzxdWidget.setText(xddian==0?"":("Lực hành động::"+xddian));
				bzxdWidget.setIndividuallyVisible(xddian!=0);
			}
			return true;
		case 3075:{//帮派成员列表
			flag = false;
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null && "cy".equals(selectGangTabItem)){
				flag = true;
			}
			// The member list goes to the gang screen only while its "cy" tab is selected.
			// Otherwise the rows fill the "wptk" screen, which is opened if it is not already on
			// the desktop.
			if(flag==false){
				widget = MainMIDlet.getDesktopWidget("wptk");
				if(widget==null){
					widget = MainMIDlet.showAuto("wptk",null);
				}
				flag = true;
			}
			if(flag){
				list = (List)widget.getWidget("cylt");
				MainFrame.instance.toRegeneratePage(list, protocol.readShort(), protocol.readShort(), widget.getWidget("page"));
				size = protocol.readShort();
				Module temp ;
				String zhiwei ;
				String tang ;
				for(int i=0;i<size;i++){
					temp = new Module();
					temp.set("id", protocol.readInt());
					temp.setValue("left", protocol.readUTF());//名字
					temp.setValue("mid", protocol.readShort());//级别
					zhiwei = Config.gangConfig(protocol.readUTF());
					tang = Config.gangConfig(protocol.readUTF());
					// On Android the position and hall fill two separate columns. Elsewhere they
					// share one column, with the hall text dropped when it maps to "Không".
					if(MainMIDlet.isAndroid()){
						temp.setValue("right", zhiwei);//权限
						temp.setValue("four", tang);//权限
					}else{
						temp.setValue("right", ("Không".equals(tang)?"":tang)+zhiwei);//权限
					}
					list.addItem(temp);
				}
				// These two task counters come after the last member row, so they can only be read
				// once the whole list has been read.
				psTaskCount = protocol.readByte();
				hsTaskCount = protocol.readByte();
				MainFrame.instance.addListMoreItem(list);
				if((MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()||MainMIDlet.isAndroid480()) && "wptk".equals(widget.name)){
					((ActionWidget)widget.getWidget("paos")).setText("Nhiệm vụ uỷ thác chạy thương "+psTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
					((ActionWidget)widget.getWidget("hus")).setText("Nhiệm vụ uỷ thác hộ tống "+hsTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
				}
			}
			return true;
		}
		case 3079:{//更新成员列表
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null && selectModule!=null){
				MainFrame.instance.updateSelectModuleNum(widget.getWidget("cylt"), selectModule, "", new Integer(0));
			}
			return true;
		}
		case 3080 :
			// This case reads from protocol attributes, not the stream, and writes to selectModule
			// with no null check, so a member must already be selected.
			String tk =(String) protocol.getAttribute("tk");
			String zw =(String) protocol.getAttribute("zw");
			selectModule.set("pash", tk);
			selectModule.set("post", zw);
			String tkName = Config.gangConfig(tk);
			selectModule.setValue("right",(tkName.equals("Không")?"":tkName)+Config.gangConfig(zw));
			return true;
		case 3081 :{//弹出成员信息
			PopupBox popupBox = MainMIDlet.loadPopupBox("qpif",null);
			if(MainMIDlet.isAndroid()==false){
				((Text)popupBox.getWidget("title")).setText("Thông tin thành viên");
			}
			Creature creature = new Creature();
			creature.set("id", protocol.readInt());
			creature.set("name", protocol.readUTF());
			creature.set("sex", protocol.readUTF());
			creature.set("job", protocol.readUTF());
			creature.set("bpgxz", protocol.readInt());
			creature.set("tbpgxz", protocol.readInt());
			creature.set("time", protocol.readUTF());
			creature.set("zhiwei", protocol.readUTF());
			creature.set("tang", protocol.readUTF());
			final StringBuffer strBuf = new StringBuffer();
			strBuf.append("Tên :"+creature.getName());
			strBuf.append("<br/>");
			strBuf.append("ID:"+creature.getId());
			strBuf.append("<br/>");
			strBuf.append("Giới tính:"+Config.SexName(creature.getSex()));
			strBuf.append("<br/>");
			strBuf.append("Môn phái:"+Config.jobName(creature.getJob()));
			strBuf.append("<br/>");
			strBuf.append("Cống hiến bang:"+creature.getInt("bpgxz")+"/"+creature.getInt("tbpgxz"));
			strBuf.append("<br/>");
			strBuf.append("Vào bang:"+creature.getString("time"));
			strBuf.append("<br/>");
			strBuf.append("Chức nghiệp:"+Config.gangConfig(creature.getString("zhiwei")));
			strBuf.append("<br/>");
			strBuf.append("Thuộc tính:"+Config.gangConfig(creature.getString("tang")));
			((TextArea)popupBox.getWidget("box")).setText(strBuf.toString());
			MainMIDlet.showPopupBox(popupBox);
			return true;
		}
		case 3083:{
			widget = MainMIDlet.getDesktopWidget("sqga");
			if(widget==null){
				widget = MainMIDlet.showAuto("sqga",null);
			}
			list = (List)widget.getWidget("bplt");
			// The two shorts before the row count are paging data, consumed here by
			// toRegeneratePage.
			MainFrame.instance.toRegeneratePage(list, protocol.readShort(), protocol.readShort(), widget.getWidget("page"));
			size = protocol.readShort();
			Module module ;
			for(int i=0;i<size;i++){
				module = new Module();
				module.set("id", protocol.readInt());
				module.set("name", protocol.readUTF());
				module.set("grade", protocol.readShort());
				module.set("boss", protocol.readUTF());
				module.set("num", protocol.readShort());
				module.setValue("left", module.getName());
				module.setValue("mid", module.getGrade());
				module.setValue("right", module.getInt("num"));
				list.addItem(module);
			}
			MainFrame.instance.addListMoreItem(list);
			return true;
		}
		case 3085 :{//本帮派信息
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null){
				Module module = new Module();
				module.init(protocol.getInputStream(), "gang");
				module.bind(widget, true);
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
				}else{
					MainFrame.instance.setWidgetVisible(widget, null, new String[]{"mu","page"});
				}
			}
			return true;
		}
		case 3086 :{//申请列表
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null && selectModule!=null){
				MainFrame.instance.updateSelectModuleNum(widget.getWidget("sqlt"), selectModule, "", new Integer(0));
			}
			return true;
		}
		case 3087:{//申请列表
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null){
				List sqlt = (List)widget.getWidget("sqlt");
				MainFrame.instance.toRegeneratePage(sqlt, protocol.readShort(), protocol.readShort(), widget.getWidget("page"));
				int size1 = protocol.readShort();
				Module temp;
				for(int i=0;i<size1;i++){
					temp = new Module();
					temp.set("sqid", protocol.readInt());
					temp.set("id", protocol.readInt());
					temp.set("name", protocol.readUTF());
					temp.set("grade", protocol.readShort());
					temp.set("sqname", protocol.readUTF());
					temp.setValue("left", temp.getName());
					temp.setValue("mid", temp.getGrade());
					temp.setValue("right", temp.getValue("sqname"));
					sqlt.addItem(temp);
				}
				MainFrame.instance.addListMoreItem(sqlt);
			}
			return true;
		}
		case 3088:{
			widget = MainMIDlet.getDesktopWidget("gang");
			if(widget!=null){
				List list1 = (List)widget.getWidget("sqlt");
				list1.removeAllItems();
			}
			return true;
		}
		case 3089:{
			widget = MainMIDlet.getDesktopWidget("sqga");
			if(widget==null){
				widget = MainMIDlet.showAuto("sqga",null);
			}
			list = (List)widget.getWidget("bplt");
			list.removeAllItems();
			//跳过分页信息
			protocol.readShort();
			// These two paging shorts are read and thrown away to keep the stream aligned. This
			// list is rebuilt from empty and gets no "more" row.
			protocol.readShort();
			// Unlike 3083, on Android the middle column shows the gang id and the fourth column
			// shows the grade.
			size = protocol.readShort();
			for(int i=0;i<size;i++){
				Module module = new Module();
				module.set("id", protocol.readInt());
				module.set("name", protocol.readUTF());
				module.set("grade", protocol.readShort());
				module.set("boss", protocol.readUTF());
				module.set("num", protocol.readShort());
				if(MainMIDlet.isAndroid()){
					module.setValue("left", module.getName());
					module.setValue("mid", module.getId());
					module.setValue("right", module.getInt("num"));
					module.setValue("four", module.getGrade());
				}else{
					module.setValue("left", module.getName());
					module.setValue("mid", module.getGrade());
					module.setValue("right", module.getInt("num"));
				}
				list.addItem(module);
			}
			return true;
		}
		case 3090: {
			selectModule = null;
			widget = MainMIDlet.getDesktopWidget("wpfn");
			if(widget==null){
				widget = MainMIDlet.showAuto("wpfn",null);
			}
			List tmpList;
			String[] tempTag = {"ps","hs"};
			// The "ps" list is always filled before the "hs" list, and each one is preceded by a
			// one-byte row count, so the count is at most 127 rows.
			for(int i=0;i<tempTag.length;i++){
				tmpList = null;
				if("ps".equals(tempTag[i])){
					tmpList = (List)widget.getWidget("pslt");
				}else if("hs".equals(tempTag[i])){
					tmpList = (List)widget.getWidget("hslt");
				}
				tmpList.removeAllItems();
				int size1 = protocol.readByte();

				for(int j=0;j<size1;j++){
					Module temp = new Module();
					temp.set("id", protocol.readInt());
					temp.set("name", protocol.readUTF());
					temp.set("zhiwei", protocol.readUTF());
					temp.set("tang", protocol.readUTF());
					temp.set("count", protocol.readShort());
					temp.set("grade", protocol.readShort());
					temp.setValue("left", temp.getName());
					String tang = Config.gangConfig(temp.getString("tang"));
					temp.setValue("mid", ("Không".equals(tang)?"":tang)+Config.gangConfig(temp.getString("zhiwei")));
					temp.setValue("right", temp.getValue("count"));
					tmpList.addItem(temp);
				}
			}
			return true;
		}
		case 3091://报名接任务成功返回
			// Only the task type whose flag was set when the request went out is counted. The
			// count stops at 6, matching the "/6" in the button text.
			if(psTaskFlag){
				psTaskFlag = false ;
				if(psTaskCount<6){
					psTaskCount++;
				}
				widget = null ;
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
					widget = UI.getCurrentScreen();
				}else if(MainMIDlet.isAndroid()){
					widget = MainMIDlet.getDesktopWidget("wptk");
				}
				if(widget!=null){
					((ActionWidget)widget.getWidget("paos")).setText("Nhiệm vụ uỷ thác chạy thương "+psTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
				}
			}
			if(hsTaskFlag){
				hsTaskFlag = false ;
				if(hsTaskCount<6){
					hsTaskCount++;
				}
				widget = null ;
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
					widget = UI.getCurrentScreen();
				}else if(MainMIDlet.isAndroid()){
					widget = MainMIDlet.getDesktopWidget("wptk");
				}
				if(widget!=null){
					((ActionWidget)widget.getWidget("hus")).setText("Nhiệm vụ uỷ thác hộ tống "+hsTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
				}
			}
			return true ;
		case 3092:
			widget = MainMIDlet.getDesktopWidget("wpfn");
			flag = false ;
			if(psTaskFlag){
				psTaskFlag = false ;
				// The count never drops below 0. If both flags are set, only the result of the
				// "hs" list update decides whether the selection is kept.
				if(psTaskCount>0){
					psTaskCount--;
				}
				flag = MainFrame.instance.updateSelectModuleNum(widget.getWidget("pslt"), selectModule, "", new Integer(0));
			}
			if(hsTaskFlag){
				hsTaskFlag = false ;
				if(hsTaskCount>0){
					hsTaskCount--;
				}
				flag = MainFrame.instance.updateSelectModuleNum(widget.getWidget("hslt"), selectModule, "", new Integer(0));
			}
			// The selection is cleared when no list entry was updated.
			if(flag==false){
				selectModule = null ;
			}
			return true ;
		case 3099:{
			SkillFrame.instance.stopRoleTimerTask(5256704);
			return true ;
		}
		case 3101:{
			widget = MainMIDlet.getDesktopWidget("bpjs");
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
				MainMIDlet.removeAllPopupBox();
			}else{
				if(widget!=null){
					if(MainMIDlet.isAndroid()){
						widget.remove();
					}else{
						UI.callActionMethod(new Method("!back"));
					}
				}
			}
			return true ;
		}
		case 3102 : {
			widget = MainMIDlet.getDesktopWidget("bpjs");
			DataProvider dataProvider;
			// The "list_buf" list is created only when the screen is first opened. Later 3102
			// replies append to the same list instead of replacing it.
			if(widget==null){
				dataProvider = new DataProvider();
				dataProvider.setValue("list_buf", new LinkedList());
				if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
					widget = MainMIDlet.showPopupBox("bpjs",dataProvider);
				}else{
					widget = MainMIDlet.showAuto("bpjs",dataProvider);
				}
			}

			dataProvider = widget.getDataProvider();

			LinkedList linkList = (LinkedList)dataProvider.getValue("list_buf");

			byte number = protocol.readByte();
			Module module;
			for (int i = 0; i < number; i++) {
				module = new Module();
				module.set("tag", protocol.readUTF());
				module.set("xhzj", protocol.readInt());
				module.set("xhwz", protocol.readInt());
				module.set("grade", protocol.readShort());
				linkList.add(module);
			}
			String curTag = protocol.readUTF();
			dataProvider.setValue("curTag", curTag);
			dataProvider.setValue("updateflag", curTag);
			dataProvider.setValue("proc",protocol.readUTF());
			dataProvider.setValue("xyzj",protocol.readInt());
			dataProvider.setValue("xywz",protocol.readInt());
			String name = Config.gangConfig(curTag);
			dataProvider.setValue("name", name);
			if(MainMIDlet.isAndroid()){
				((Label)widget.getWidget("name").getWidget("text")).setText(name);
			}
			// The current entry's costs are looked up only when its tag maps to a real name. They
			// are stored as strings and taken from the first matching tag.
			if("Không".equals(name)){

			}else{
				Module temp ;
				for (LinkedListItem index = linkList.getFirst(); index != null; index = index.getNext()) {
					temp = (Module) index;
					if (curTag.equals(temp.getString("tag"))) {
						dataProvider.setValue("xhzj",temp.getString("xhzj"));
						dataProvider.setValue("xhwz",temp.getString("xhwz"));
						break;
					}
				}
			}
			return true ;
		}
		case 3105:{
			// A fresh sign-up popup starts from zero input, with "bmfi" reset to 0 and the amount
			// from the server kept as "bpzj".
			inputNum = 0 ;
			widget = MainMIDlet.getDesktopWidget("bjbm");
			if(widget==null){
				widget = MainMIDlet.showPopupBox("bjbm",new DataProvider());
			}
			DataProvider widgetData = widget.getDataProvider();
			int zj = protocol.readInt();
			widgetData.setValue("bpzj", zj);
			widgetData.setValue("bmfi", 0);
			return true;
		}
		case 3106:{
			widget = MainMIDlet.getDesktopWidget("bjbm");
			if(widget!=null){
				widget.remove();
			}
			return true;
		}
		}
		return false;
	}

	protected boolean onTDLBScreen(Object identifier, Object[] arguments){
		return false ;

	}
	//成员列表界面的菜单操作
	protected boolean onSTListScreen(Object identifier, Object[] arguments){
		final Widget widget = MainMIDlet.getDesktopWidget("bsst");
		if(widget==null){
			return false ;
		}
		if ("menu".equals(identifier)){
			// Tapping the trailing "more" row asks for the next page and clears the selection. The
			// first byte is 0 for the "wybs" tag and 1 for any other tag.
			if(MainFrame.instance.isMoreItem((Module)arguments[0])){
				String tag = Player.player.getString("optionSTTag");
				logicHandle.createProtocol((byte) 16, (byte) 29).writeByte("wybs".equals(tag)?0:1)
				.writeShort(MainFrame.instance.getNextPageBeg()).send();
				selectModule = null ;
				return true ;
			}
			selectModule = (Module) arguments[0];
			boolean previous = MainFrame.instance.isExistencePageOfPrevious();
			boolean next = MainFrame.instance.isExistencePageOfNext();
			boolean jump = MainFrame.instance.isExistencePageOfJump();
			// "zcsm" reads the tag with getValue, unlike the getString calls used for paging. The
			// matching menu item shows only on the "tdlt" list.
			boolean zcsm ="tdlt".equals(Player.player.getValue("optionSTTag"));
			String[] showItem = null;
			String[] hideItem = null;
			// On these devices the menu items are enabled in place. Elsewhere a popup menu is
			// shown, and its paging items follow which pages exist.
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
				showItem = new String[]{"item4","item5",zcsm?"item6":null};
				hideItem = new String[]{zcsm?null:"item6"};
				MainFrame.instance.setWidgetEnabled(widget, showItem, hideItem);
			} else {
				final PopupBox popupBox = ((Screen) widget).getBufferPopupBox("stmu");
				MainMIDlet.showPopupBox(popupBox);
				showItem = new String[]{
						previous?"item1":null,
						next?"item2":null,
						jump?"item3":null,
						"item4",
						"item5",
						zcsm?"item6":null
				};
				hideItem = new String[]{
						previous?null:"item1",
						next?null:"item2",
						jump?null:"item3",
								zcsm?null:"item6"
				};

				MainFrame.instance.setWidgetVisible(popupBox,showItem,hideItem);
			}
			return true;
		}else if("pgup".equals(identifier)){
			String tag = Player.player.getString("optionSTTag");
			logicHandle.createProtocol((byte) 16, (byte) 29).writeByte("wybs".equals(tag)?0:1)
			.writeShort(MainFrame.instance.getPrePageBeg()).send();
		}else if("pgdw".equals(identifier)){
			String tag = Player.player.getString("optionSTTag");
			logicHandle.createProtocol((byte) 16, (byte) 29).writeByte("wybs".equals(tag)?0:1)
			.writeShort(MainFrame.instance.getNextPageBeg()).send();
		}else if("jump".equals(identifier)){
			MainMIDlet.initInput("",1,MainFrame.instance.getAllPage(),null,"Nhập số trang");
		} else if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
			return true;
		}else if ("onac".equals(identifier)){
			// This local value shadows the inputNum field. The page request is sent only when the
			// entered page number is valid.
			int inputNum = MainMIDlet.getInputNum();
			if (MainFrame.instance.isExistencePageOfOk(inputNum)) {
				String tag = Player.player.getString("optionSTTag");
				MainFrame.instance.currentPage  = inputNum ;
				logicHandle.createProtocol((byte) 16, (byte) 29).writeByte("wybs".equals(tag)?0:1)
				.writeShort(MainFrame.instance.getCurPageBeq()).send();
			}
		}
		else if("sliao".equals(identifier)){
			if(selectModule!=null){
				ChatFrame.instance.goTalkPriv(selectModule.getName());
			}
		}else if("lookinfo".equals(identifier)){//查看装备
			if(selectModule!=null){
				RoleFrame.instance.showCheckMenu();
			}
		}else if("igameinfo".equals(identifier)){
			if (selectModule!=null) {
				this.seachORole(selectModule.getId());
			}
		}else if("iroleinfo".equals(identifier)){
			if (selectModule!=null) {
				RoleFrame.instance.getShejiaoOther(selectModule.getId());
			}
		}else if("zcsm".equals(identifier)){
			if(selectModule!=null){
				logicHandle.createProtocol((byte) 16, (byte) 32).writeInt(selectModule.getId()).send();
			}
		}else{
			// Unknown identifiers return false. Every matched branch returns true, even when it
			// does nothing because no member is selected.
			return false ;
		}
		return true ;
	}
}
