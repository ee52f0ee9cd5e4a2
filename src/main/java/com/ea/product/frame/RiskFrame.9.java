package com.ea.product.frame;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.ScrollPane;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.TextField;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.module.Module;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;

/**
 * Handles UI message tags for the gang screens and turns them into requests on logicHandle. Each
 * handler returns false when its screen is not on the desktop or the tag is not its own, so the
 * caller can pass the tag on.
 */
public class RiskFrame implements MessageCallback, ProtocolListener,FrameConstants ,Constants,ProtocolConstants,WorkerTask{

	public static RiskFrame instance;
	/**
	 * This is copied once when the class loads, so if MainMIDlet.logicHandle is replaced later
	 * this field still holds the earlier handle.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
	

	protected int inputNum=0;
	



	/**
	 * Only the tab handlers set this, to "xx", "cy" or "sq". It is static, so the choice is shared
	 * across instances and survives leaving the screen.
	 */
	protected static String selectGangTabItem = "xx";//bang phai  'xx'-tong quan  'cy'-thanh vien  'sq'-su quan
	/**
	 *  帮派     
	 * @return    boolean
	 */
	protected boolean onGangeManagerMessage(Object aTag, Object[] aParms) 
	{
		// cmd_my_gang
		
				if("exitgang".equals(aTag))//Exit the gang退出帮派会触发
				{
					// These two tags are checked before the "gang" widget lookup, so they still
					// send while that screen is absent.
					logicHandle.createProtocol((byte) 12,(byte) 7).writeInt(Player.player.getId()).send();
					return true ;
				}
				if("disgang".equals(aTag))
				{
					logicHandle.createProtocol((byte) 12,(byte) 2).send();
					return true ;
				}
				
				
				Widget gangWidget = MainMIDlet.getDesktopWidget("gang");
				if(gangWidget == null)return false; 
				if("chag".equals(aTag))//Exchange bangpai
				{
					// This assumes "iner" is a ScrollPane whose container child is an
					// InlineWidget; any other layout throws ClassCastException.
					InlineWidget inWigedt= (InlineWidget)((ScrollPane)gangWidget.getWidget("iner")).getContainer().getChild();
					inWigedt.selectNextTab();//Display the next TAB page切换显示下一个TAB
					return true ;
					
				}
				if("xx".equals(aTag))
				{
					// Clearing the selection makes every member action below a no-op until a row
					// is picked on the new tab.
					this.selectModule = null;
					RiskFrame.selectGangTabItem ="xx";
					// This tab hides "mu" and "page", while "cy" and "sq" show them.
					MainFrame.instance.setWidgetVisible(gangWidget, null,new String[]{"mu","page"});
					return true ;
				}
				if("cy".equals(aTag))
				{
					this.selectModule = null;
					RiskFrame.selectGangTabItem ="cy";
					MainFrame.instance.setWidgetVisible(gangWidget,new String[]{"mu","page"}, null);
					
					// The page state is reset before getCurPageBeq is read, so the request starts
					// from the reset page and not the previous tab's page.
					MainFrame.instance.resetPagePram((List)gangWidget.getWidget("cylt"));
					logicHandle.createProtocol((byte) 12,(byte) 3).writeShort(MainFrame.instance.getCurPageBeq()).send();
					return true ;
				}
				if("sq".equals(aTag))
				{
					this.selectModule = null;
					RiskFrame.selectGangTabItem ="sq";
					MainFrame.instance.setWidgetVisible(gangWidget,new String[]{"mu","page"}, null);
					
					MainFrame.instance.resetPagePram((List)gangWidget.getWidget("sqlt"));
					logicHandle.createProtocol((byte) 12,(byte) 15).writeShort(MainFrame.instance.getCurPageBeq()).send();
					return true ;
				}
				if("cymenu".equals(aTag))
				{
					// aParms[0] must be a Module. If it is the list's "more" row, the next page is
					// fetched and no popup opens.
					if(MainFrame.instance.isMoreItem((Module)aParms[0]))
					{
						logicHandle.createProtocol((byte) 12,(byte) 3).writeShort(MainFrame.instance.getNextPageBeg()).send();
						this.selectModule =null;
					}else
					{
						this.selectModule =(Module)aParms[0];
						final PopupBox cymuPop = ((Screen)gangWidget).getBufferPopupBox("cymu");
						
						 String[] visibleStrings=null;
						 String[] invisibleString=null;
						// Each paging item is named in exactly one of the two arrays, and the slot
						// in the other array is null. On N97 and Android480 the paging items are
						// left as they were and invisibleString stays null.
						if( !MainMIDlet.isNokiaN97()&& !MainMIDlet.isAndroid480())
						{
							
							 visibleStrings =
								 new String[]{MainFrame.instance.isExistencePageOfPrevious()?"it0":null,//is have previous page ?
										 			MainFrame.instance.isExistencePageOfNext()?"it1":null,		//is have next page ?
										 					MainFrame.instance.isExistencePageOfJump()?"it2":null,//is have go to page ?
														"it3","it4","it5","it6","it7"
													 };
							 invisibleString =
								 new String[]{MainFrame.instance.isExistencePageOfPrevious()?null:"it0",//is have no previous page?
										 		MainFrame.instance.isExistencePageOfNext()?null:"it1"	,		//is have no  next page?
										 				MainFrame.instance.isExistencePageOfJump()?null:"it2"//is have no go to page?
													 };
							 
						}else//n97 phone
						{
							
							 visibleStrings =
								 new String[]{
											"it3","it4","it5","it6","it7"
													 };
							 
						}
						 MainFrame.instance.setWidgetVisible(cymuPop, visibleStrings, invisibleString);
					
					 MainMIDlet.showPopupBox(cymuPop);
					}
					return true ;
				}
				if("sqmenu".equals(aTag))
				{
					if(MainFrame.instance.isMoreItem((Module)aParms[0]))
					{
						logicHandle.createProtocol((byte) 12,(byte) 15).writeShort(MainFrame.instance.getNextPageBeg()).send();
						this.selectModule =null;
					}else
					{
						this.selectModule =(Module)aParms[0];
						final PopupBox cymuPop = ((Screen)gangWidget).getBufferPopupBox("sqmu");
						
						 String[] visibleStrings=null;
						 String[] invisibleString=null;
						// On N97 and Android480 both arrays stay null when passed to
						// setWidgetVisible.
						if( !MainMIDlet.isNokiaN97()&& !MainMIDlet.isAndroid480())
						{
							
							 visibleStrings =
								 new String[]{MainFrame.instance.isExistencePageOfPrevious()?"sq0":null,//is have previous page ?
										 			MainFrame.instance.isExistencePageOfNext()?"sq1":null,		//is have next page ?
										 					MainFrame.instance.isExistencePageOfJump()?"sq2":null//is have go to page ?
													 };
							 invisibleString =
								 new String[]{MainFrame.instance.isExistencePageOfPrevious()?null:"sq0",//is have no previous page?
										 		MainFrame.instance.isExistencePageOfNext()?null:"sq1"	,		//is have no  next page?
										 				MainFrame.instance.isExistencePageOfJump()?null:"sq2"//is have no go to page?
													 };
							 
						}
						MainFrame.instance.setWidgetVisible(cymuPop, visibleStrings, invisibleString);
						
					 MainMIDlet.showPopupBox(cymuPop);
					}
					return true ;
				}
				
				if(("pgup".equals(aTag))) //Previous page
				{
					 // Any tab value other than "cy", including "xx", sends command 15.
					 byte cmd= "cy".equals(RiskFrame.selectGangTabItem)?(byte) 3:(byte) 15;
					 logicHandle.createProtocol((byte) 12,cmd).writeShort(MainFrame.instance.getPrePageBeg()).send();
					 return true;
				}
				
				if(("pgdw".equals(aTag)))//Next page
				{
					 byte cmd= "cy".equals(RiskFrame.selectGangTabItem)?(byte) 3:(byte) 15;
					 logicHandle.createProtocol((byte) 12,cmd).writeShort(MainFrame.instance.getNextPageBeg()).send();
					 return true;
				}
				
				if(("jump".equals(aTag)))//Jump page
				{
					//show input keyboard
					MainMIDlet.initInput("", 1, MainFrame.instance.getAllPage(),null,"Nhập số trang");
					return true;
					
				}
				// This runs before the "onac" branch, so any tag the virtual keyboard listener
				// accepts never reaches the branches below.
				if(MainMIDlet.inputVirtualKeybordListener(aTag, aParms))
				{
					return true ;
				}
				if("onac".equals(aTag)) //page number entered on the virtual keyboard
				{
					int num = MainMIDlet.getInputNum();
					// currentPage must be set first because getCurPageBeq is read from it right
					// after.
					MainFrame.instance.currentPage = num;
					byte cmd= "cy".equals(RiskFrame.selectGangTabItem)?(byte) 3:(byte) 15;
					logicHandle.createProtocol((byte) 12,cmd).writeShort(MainFrame.instance.getCurPageBeq()).send();
					return true ;
				}
				if("cyif".equals(aTag))
				{
					if(this.selectModule != null)
					{
						RoleFrame.instance.showCheckMenu();
					}
					return true ;
				}
				if("igameinfo".equals(aTag))
				{
					if(this.selectModule != null)
					{
						logicHandle.createProtocol((byte) 12,(byte) 9).writeInt(this.selectModule.getId()).send();
					}
					return true ;
				}
				if("iroleinfo".equals(aTag))
				{
					if(this.selectModule != null)
					{
						RoleFrame.instance.getShejiaoOther(this.selectModule.getId());
					}
					return true ;
				}
				//添加好友
				if("addhy".equals(aTag))
				{
					if(this.selectModule != null)
					{
						this.addFriend(this.selectModule.getId());
					}
					return true ;
				}
				if("pftk".equals(aTag))
				{
					if(this.selectModule != null)//打开封帮主popbox
					{
						
						final PopupBox testPop = ((Screen)gangWidget).getBufferPopupBox("pfmu");
						
						MainMIDlet.showPopupBox(testPop);
						
					}
					return true ;
				}
				if("rmzw".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						final PopupBox testPop = ((Screen)gangWidget).getBufferPopupBox("rmmu");
						MainMIDlet.showPopupBox(testPop);
					}
					return true ;
				}
				if("zcbp".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						// This is the same command as "exitgang", but it carries the selected
						// member's id instead of the player's own id.
						logicHandle.createProtocol((byte) 12,(byte) 7).writeInt(this.selectModule.getId()).send();
					}
					return true ;
				}				
				if("zqt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						// Both strings are written to the packet and also stored as "tk"/"zw"
						// attributes, with instance as listener, so the reply handler can see what
						// was requested. The tags from here to "rmbz" differ only in these two
						// strings.
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("zq").writeUTF("bz").setAttribute("tk", "zq").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}	
				if("bht".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("bh").writeUTF("bz").setAttribute("tk", "bh").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}
				if("xwt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("xw").writeUTF("bz").setAttribute("tk", "xw").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}
				if("qlt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("ql").writeUTF("bz").setAttribute("tk", "ql").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}	
				
				if("none".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						// This sends exactly the same packet as "rmbz".
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("").writeUTF("bz").setAttribute("tk", "").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}	
				if("rmhbz".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("").writeUTF("vboss").setAttribute("tk", "").setAttribute("zw", "vboss").setListener(instance).send();
					}
					return true ;
				}	
				if("rmzqt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("zq").writeUTF("tz").setAttribute("tk", "zq").setAttribute("zw", "tz").setListener(instance).send();
					}
					return true ;
				}	
				if("rmbht".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("bh").writeUTF("tz").setAttribute("tk", "bh").setAttribute("zw", "tz").setListener(instance).send();
					}
					return true ;
				}
				if("rmxwt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("xw").writeUTF("tz").setAttribute("tk", "xw").setAttribute("zw", "tz").setListener(instance).send();
					}
					return true ;
				}
				if("rmqlt".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("ql").writeUTF("tz").setAttribute("tk", "ql").setAttribute("zw", "tz").setListener(instance).send();
					}
					return true ;
				}	
				
				if("rmbz".equals(aTag))
				{
					if(this.selectModule != null)
					{
						
						logicHandle.createProtocol((byte) 12,(byte) 8).writeInt(this.selectModule.getId()).writeUTF("").writeUTF("bz").setAttribute("tk", "").setAttribute("zw", "bz").setListener(instance).send();
					}
					return true ;
				}	
					

				if("pzsq".equals(aTag))
				{
					if(this.selectModule != null)
					{
						// This sends the row's "sqid" value, not getId(). The trailing byte is 1
						// here and 0 in "jjsq".
						logicHandle.createProtocol((byte) 12,(byte) 14).writeInt(this.selectModule.getInt("sqid")).writeByte(1).send();
						
					}
					return true ;
				}	
				if("jjsq".equals(aTag))
				{
					if(this.selectModule != null)
					{
						logicHandle.createProtocol((byte) 12,(byte) 14).writeInt(this.selectModule.getInt("sqid")).writeByte(0).send();
					}
					return true ;
				}
				if("qklb".equals(aTag))
				{
					logicHandle.createProtocol((byte) 12,(byte) 16).send();
					return true ;
				}
			
		return false ;
	}
	
	
	
	
	
	
	protected boolean onGangeListMessage(Object aTag, Object[] aParms) {
		
		Widget gangWidget = MainMIDlet.getDesktopWidget("sqga");
		if(gangWidget == null)return false; 
		if("menu".equals(aTag))
		{
			if(MainFrame.instance.isMoreItem((Module)aParms[0]))
			{
				logicHandle.createProtocol((byte) 12,(byte) 11).writeShort(MainFrame.instance.getNextPageBeg()).send();
				this.selectModule =null;
			}else
			{
				 this.selectModule =(Module)aParms[0];
				
				 // On N97, Android and Android480 no popup opens, so this tag only records the
				 // selection.
				 if( !MainMIDlet.isNokiaN97()&&!MainMIDlet.isAndroid()&& !MainMIDlet.isAndroid480())
					{
					final PopupBox gangPop = ((Screen)gangWidget).getBufferPopupBox("sqjb");
					
					 gangPop.getWidget("it1").setVisible(MainFrame.instance.isExistencePageOfPrevious());
					 gangPop.getWidget("it2").setVisible(MainFrame.instance.isExistencePageOfNext());
					 gangPop.getWidget("it3").setVisible(MainFrame.instance.isExistencePageOfJump());
					
					 MainMIDlet.showPopupBox(gangPop);
					}
			}
			return true ;
		}
		if("pgup".equals(aTag))
		{
			logicHandle.createProtocol((byte) 12,(byte) 11).writeShort(MainFrame.instance.getPrePageBeg()).send();
			return true;
		}
		
		if("pgdw".equals(aTag))
		{
			logicHandle.createProtocol((byte) 12,(byte) 11).writeShort(MainFrame.instance.getNextPageBeg()).send();
			return true;
		}
		
		if("jump".equals(aTag))
		{
			MainMIDlet.initInput("", 1, MainFrame.instance.getAllPage(),null,"Nhập số trang");
			return true;
			
		}
		if(MainMIDlet.inputVirtualKeybordListener(aTag, aParms))
		{
			return true ;
		}
		if("onac".equals(aTag)) //page number entered on the virtual keyboard
		{
			// On N97, Android and Android480 a confirmed number does nothing here. On Android240
			// with an open input widget, the number goes into the search field of "srbp" and no
			// page is requested.
			if( MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()|| MainMIDlet.isAndroid480())
			{
				return true;
			}else if( MainMIDlet.isAndroid240())
			{
				Widget wiegetinp=MainMIDlet.getInputWidget();
				if(wiegetinp!=null)
				{
					int num = MainMIDlet.getInputNum();
					Widget  temp = MainMIDlet.getDesktopWidget("srbp");
					if(temp!=null)
					{
						TextField textField = ((TextField)temp.getWidget("txt"));
						textField.setText(""+num);	
					}
					
					
					return true;
				}
			}
			int num = MainMIDlet.getInputNum();
			MainFrame.instance.currentPage = num;
			
			logicHandle.createProtocol((byte) 12,(byte) 11).writeShort(MainFrame.instance.getCurPageBeq()).send();
			return true ;
		}
		
		if(("findbp".equals(aTag)))//search bp
		{
			
			// On these platforms the search field is on the screen itself. Elsewhere it lives in
			// the "srbp" popup, and "srchok" below reads from the same place.
			if( MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()|| MainMIDlet.isAndroid480())
			{
				TextField tf=(TextField)gangWidget.getWidget("txt");
				MainMIDlet.initInput("", 0, tf.getMaxSize(),tf,"Số hiệu bang phái");
			}else
			{
				MainMIDlet.showPopupBox("srbp",null);
			}
			
			
			return true;
		}
		
		if(("bpbh".equals(aTag)))//query bp number
		{
			PopupBox pb=UI.getTopPopupBox();///get top popbox
			TextField tf=(TextField)pb.getWidget("txt");
			MainMIDlet.initInput("", 0, tf.getMaxSize(),tf,"Số hiệu bang phái");
			return true;
		}
		
		if("srchok".equals(aTag))//query para send to server
		{
			int mBPH=0;
			String num="";
			if( MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()|| MainMIDlet.isAndroid480())
			{
				ActionWidget aw=(ActionWidget)gangWidget.getWidget("txt");
				 num=aw.getText();
			}else
			{
				// This assumes the top popup is the one holding "txt", normally "srbp".
				PopupBox pb=UI.getTopPopupBox();///get top popbox
				ActionWidget aw=(ActionWidget)pb.getWidget("txt");
				 num=aw.getText();
			}
			
			// A null or empty entry returns without sending anything.
			if(num!=null&&!"".equals(num))//null query
			{
				mBPH=Integer.parseInt(num);
			}else
			{
				return true ;
			}
			logicHandle.createProtocol((byte) 12,(byte) 17).writeInt(mBPH).send();
			return true ;
		}
		
		if("sqjoy".equals(aTag))//join gang
		{
			if(this.selectModule != null)
			{
				// The selected row is handed to the "jyif" popup. Confirming there sends "sqjybp"
				// with its id.
				MainMIDlet.showPopupBox( "jyif",this.selectModule);
				
			}
			return true ;
		}
		
		if("sqjybp".equals(aTag))
		{
			if(this.selectModule != null)
			{
					logicHandle.createProtocol((byte) 12,(byte) 12).writeInt(this.selectModule.getId()).send();
					
			}
			
			return true ;
		}
		return false ;
	}
	
	
	
	/**
	 * Information on the task帮派任务消息 
	 */
	 public boolean onGangWPTaskMessage(Object aTag, Object[] aParms) 
	 {
			Widget screen = MainMIDlet.getDesktopWidget("wptk");
			if(screen == null){
				return false;
			}
			
			if("menu".equals(aTag))
			{
				if(MainFrame.instance.isMoreItem((Module)aParms[0]))
				{
					// Paging here uses command 3, the same command as the "cy" tab.
					logicHandle.createProtocol((byte) 12, (byte) 3).writeShort(MainFrame.instance.getNextPageBeg()).send();
					this.selectModule =null;
				}else
				{
					 this.selectModule =(Module)aParms[0];
					 final Widget wpTaskMenu;
					 
					 // On N97, Android and Android480 the labels below are set on the screen
					 // itself. Elsewhere they are set on the "wpmn" popup after its paging items
					 // are updated.
					 if( MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()|| MainMIDlet.isAndroid480())
					{
						  wpTaskMenu = screen;
					}else{
						wpTaskMenu = screen = ((Screen)screen).getBufferPopupBox("wpmn");
						wpTaskMenu.getWidget("pgup").setVisible(MainFrame.instance.isExistencePageOfPrevious());
						wpTaskMenu.getWidget("pgdw").setVisible(MainFrame.instance.isExistencePageOfNext());
						wpTaskMenu.getWidget("jump").setVisible(MainFrame.instance.isExistencePageOfJump());
						MainMIDlet.showPopupBox((PopupBox)screen);
					}

					((ActionWidget)wpTaskMenu.getWidget("paos")).setText("Nhiệm vụ uỷ thác chạy thương "+this.psTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
					((ActionWidget)wpTaskMenu.getWidget("hus")).setText("Nhiệm vụ uỷ thác hộ tống "+this.hsTaskCount+(MainMIDlet.isAndroid()?"、 ":"/")+"6 ");
					
					// Both flags are cleared each time a row's menu opens and set only after a
					// request is sent. They therefore mark a request sent for the current
					// selection.
					psTaskFlag = false;
					hsTaskFlag = false;
				}
				return true ;
			}
			if(("pgup".equals(aTag)))
			{
			logicHandle.createProtocol((byte) 12, (byte) 3).writeShort(MainFrame.instance.getPrePageBeg()).send();
			return true;
			}
				
			if(("pgdw".equals(aTag)))
			{
			logicHandle.createProtocol((byte) 12, (byte) 3).writeShort(MainFrame.instance.getNextPageBeg()).send();
			return true;
			}
				
			if(("jump".equals(aTag)))
			{
				//show input keyboard
				MainMIDlet.initInput("", 1, MainFrame.instance.getAllPage(), null,"Nhập số trang");
				return true;
			}
				
			if(MainMIDlet.inputVirtualKeybordListener(aTag, aParms))
			{
				return true ;
			}
				
			if("onac".equals(aTag)) //page number entered on the virtual keyboard
			{
				int num = MainMIDlet.getInputNum();
				MainFrame.instance.currentPage = num;
				logicHandle.createProtocol((byte) 12, (byte) 3).writeShort(MainFrame.instance.getCurPageBeq()).send();
				return true ;
			}
			
			if("wppstk".equals(aTag))//entrust a trading-run task
			{
				if(this.selectModule != null)
				{
					// The id is followed by "ps" or "hs", which pick the task type. The matching
					// flag is set only when a row is selected.
					logicHandle.createProtocol((byte) 12, (byte) 19).writeInt(this.selectModule.getId()).writeUTF("ps").send();
					psTaskFlag = true;
				}
				return true ;
			}
			
			if("wphstk".equals(aTag))//entrust an escort task
			{
				if(this.selectModule != null)
				{
					logicHandle.createProtocol((byte) 12, (byte) 19).writeInt(this.selectModule.getId()).writeUTF("hs").send();
					hsTaskFlag = true;
				}
				return true ;
			}
				
			
			return false ;
		}

	/**
	 * Selected tab 选中的TAB页
	 */
	protected static String selectPHBuf = "ps";
	
	
	/**
	 * These are shown as count, separator and 6. A byte holds values from -128 to 127.
	 */
	protected byte psTaskCount;//entrusted trading-run task count
	protected byte hsTaskCount;//escort task number
	
	protected boolean psTaskFlag;
	protected boolean hsTaskFlag;
	
	
	protected Module selectModule;//currently selected list item
	protected int packageID;//帮派配置数据包标识号
	protected int onacState;
	protected long stallTime;//摆摊总的时间
	protected String topListTag;
	protected Module topModule;
	
	
	public static  TextArea timeContW;//time countdown
}
