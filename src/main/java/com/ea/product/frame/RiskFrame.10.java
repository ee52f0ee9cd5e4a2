package com.ea.product.frame;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.Text;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Config;
import com.ea.product.module.Module;
import com.ea.util.MessageCallback;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

public class RiskFrame implements MessageCallback, ProtocolListener,
		FrameConstants, Constants, ProtocolConstants, WorkerTask {
	
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	
	/* 当前所选任务类型（"ps" 或 "hs"） */
	protected static String selectPHBuf = "ps";
	
	protected boolean psTaskFlag;
	protected boolean hsTaskFlag;
	
	/* 选择模块 */
	protected Module selectModule;
	
	/**
	 * Returns false when the "wpfn" widget is absent or the message is not one handled here; true
	 * once a message is handled.
	 */
	public boolean onGangWPTaskCompleteInfoMessage(Object param1, Object[] params) {
		Widget widget = MainMIDlet.getDesktopWidget("wpfn");

		if (widget == null) {
			return false;
		}

		// 切换到下一个标签页
		if ("chag".equals(param1)) {
			InlineWidget iner = (InlineWidget) ((ScrollPane) widget
					.getWidget("iner")).getContainer().getChild();
			iner.selectNextTab();

			return true;
		}

		// 选择 ps 任务（触屏设备取单选列表中的选中项）
		if ("paos".equals(param1)) {
			
			// selectPHBuf is static, so the type chosen here is shared by every RiskFrame and is
			// also what a later "cxwptk" sends.
			selectPHBuf = "ps";
				
			// Only these devices read the radio list; on others selectModule is cleared and the
			// flag stays false until a "menups" or "menuhs" message sets it.
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid() || MainMIDlet.isAndroid480()) {
				RadioGroup group = (RadioGroup) widget.getWidget("pslt");
				RadioButton rb = group.getSelectedRadioButton();
				
				if(rb != null) {
					selectModule = (Module) rb.getDataProvider();	
				} else {
					selectModule = null;
				}				
			} else {
				selectModule = null;
			}
			
			
			psTaskFlag = selectModule != null;
			hsTaskFlag = false;
			return true;
		}

		// 选择 hs 任务（触屏设备取单选列表中的选中项）
		if ("hus".equals(param1)) {
			
			selectPHBuf = "hs";
			
			if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid() || MainMIDlet.isAndroid480()) {
				RadioGroup group = (RadioGroup) widget.getWidget("hslt");
				RadioButton rb = group.getSelectedRadioButton();
				
				if(rb != null) {
					selectModule = (Module) rb.getDataProvider();	
				} else {
					selectModule = null;
				}			
			} else {
				selectModule = null;
			}
			hsTaskFlag = selectModule != null;
			psTaskFlag = false;
			return true;
		}
		
		if("menups".equals(param1) || "menuhs".equals(param1)) {
			// params[0] must be a Module. selectPHBuf is left unchanged, so "cxwptk" sends the
			// type last set by "paos" or "hus".
			selectModule = (Module) params[0];		
			if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()) {
				MainMIDlet.showPopupBox(((Screen) widget)
					.getBufferPopupBox("wpmu"));
			}
			psTaskFlag = false;
			hsTaskFlag = false;
			if("menups".equals(param1)) {
				psTaskFlag = true;
			} 			
			if("menuhs".equals(param1)) {
				hsTaskFlag = true;
			}
			return true;
		}

		// 发送所选任务及其类型
		if ("cxwptk".equals(param1)) {
			// With no module chosen, nothing is sent.
			if (selectModule != null) {
				logicHandle.createProtocol((byte) 12, (byte) 20)
						.writeInt(selectModule.getId()).writeUTF(selectPHBuf)
						.send();
			}

			return true;
		}

		return false;
	}

	protected boolean onGangUpgrateBuildMessage(Object param1, Object[] params) {
		Widget widget = MainMIDlet.getDesktopWidget("bpjs");
		if(widget == null) {
			return false;
		}
		
		DataProvider dataProvider = widget.getDataProvider();
		
		if ("chagbuild".equals(param1)) {
			String buildFlag = dataProvider.getStringValue("updateflag");
			// A non-empty update flag blocks picking another building; only a notice is shown.
			if(!"".equals(buildFlag)) {
				MainMIDlet.info("C\u00f4ng tr\u00ecnh \u0111ang x\u00e2y d\u1ef1ng, kh\u00f4ng th\u1ec3 \u0111\u1ed5i");
			} else {				
				PopupBox popBox = MainMIDlet.loadPopupBox("ptst", dataProvider);
				((Text) popBox.getWidget("title")).setText("Ch\u1ecdn c\u00f4ng tr\u00ecnh");
				((Label) popBox.getWidget("ltme")).setText("T\u00ean c\u00f4ng tr\u00ecnh");
				((Label) popBox.getWidget("rtme")).setText("C\u1ea5p \u0111\u1ed9 c\u00f4ng tr\u00ecnh");
				List list = (List) popBox.getWidget("ptlt");
				// list_buf must hold Module items; each one gets its "left" and "right" values set
				// before it is added to the list.
				LinkedList linkList = (LinkedList) dataProvider.getValue("list_buf");
				for (LinkedListItem item = linkList.getFirst(); item != null; item = item.getNext()) {
					Module module = (Module) item;
					module.set("left", Config.gangConfig(module.getString("tag")));
					module.set("right", module.getShort("grade"));
					list.addItem(module);
				}
				MainMIDlet.showPopupBox(popBox);
				
			}
			
			return true;
		}

		if ("upgrade".equals(param1)) {
			logicHandle.createProtocol((byte) 12, (byte) 29)
					.writeUTF(dataProvider.getStringValue("curTag"))
					.writeByte("".equals(dataProvider.getStringValue("updateflag")) ? 0 : 1).send();
			return true;
		}
				
		if ("stobj".equals(param1)) {
			Module module = (Module) params[0];
			dataProvider.setValue("curTag", module.getString("tag"));
			dataProvider.setValue("name", Config.gangConfig(module.getString("tag")));
			dataProvider.setValue("xhzj", module.getInt("xhzj"));
			dataProvider.setValue("xhwz", module.getInt("xhwz"));
			MainMIDlet.removePopupBox();
			// The name text is refreshed here only on Android; on other devices it is not updated
			// in this handler.
			if (MainMIDlet.isAndroid()) {
				((Text)widget.getWidget("name").getWidget("text")).setText(dataProvider.getStringValue("name"));
			}
			return true;
		}

		return false;
	}
}
