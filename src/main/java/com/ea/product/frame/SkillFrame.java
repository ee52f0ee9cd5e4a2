/*
 * Runs the skill screens: combat and other learned skills with their shortcut keys, life skills
 * with their formula lists and production, and the "xf" and "bp" study screens, plus the progress
 * bars for production, gathering and flag pulling. UI messages come in through onMessage, which
 * tries a chain of screen handlers; each handler declines unless its screen is open and it knows
 * the identifier. Requests go out on logicHandle, and the replies arrive in procSucc keyed by
 * combineCommand(). The handlers and the replies share the selection fields (selectSkill,
 * selectModule, formulaModule, bpskill, xf_tag, level, skillTag, formulaTag). Timed progress runs
 * as Worker tasks that call back into run, which sends a completion request once its gauge reaches
 * 100.
 */
package com.ea.product.frame;

import com.ea.engine.model.AModel;
import com.ea.engine.model.ImageModel;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.FocusManager;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Button;
import com.ea.engine.ui.widget.Gauge;
import com.ea.engine.ui.widget.InlineWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.ListItem;
import com.ea.engine.ui.widget.PopupBox;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.RadioGroup;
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
import com.ea.product.module.Config;
import com.ea.product.module.Item;
import com.ea.product.module.Module;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One object receives UI messages, server replies and Worker ticks, and all three paths read and
 * write the same selection fields. A reply is therefore applied to whatever is selected when it
 * arrives, not to what was selected when the request went out.
 */
public class SkillFrame implements MessageCallback ,ProtocolListener
,FrameConstants ,ProtocolConstants, Constants,WorkerTask
{
	/**
	 * Public and non-final, so it can be assigned directly as well as filled by getInstance.
	 */
	public static SkillFrame instance;
	/**
	 * Creates the shared instance on the first call and returns the same object on every later
	 * call.
	 */
	public static SkillFrame getInstance ()
	{
		if (instance == null)
		{
			instance=new SkillFrame ();
		}
		return instance;
	}


    /**
     * Copied from MainMIDlet.logicHandle once, at class initialisation; if that field is
     * reassigned later, this one keeps the earlier handle.
     */
    public static ProtocolHandle logicHandle=MainMIDlet.logicHandle;
    /**
     * Worker task ids passed to pushTask, containTask and removeTask; run switches on them, so the
     * three values must stay distinct.
     */
    public static final int SKILL_WORK_TASK_MAKE=0x503400;
    public static final int SKILL_WORK_TASK_INMAP=0x503500;
    public static final int GANG_WORK_TASK_PULL_FLAG=0x503600;//拔旗
    public SkillFrame ()
	{
	}
	/**
	 * Handlers are tried in a fixed order and the first one that returns true consumes the
	 * message. Several of them accept the same identifiers ("gdes", "mes", "menu", "study"), so
	 * when more than one of their screens is open the earlier handler wins: skll before xfxx
	 * before fcsk.
	 */
	public boolean onMessage (Object identifier, Object[] arguments)
	{
		if (goScreenMessage (identifier, arguments))
			return true;
				
		if (onSkillMessage (identifier, arguments))
		{
			return true;
		}
		
		if (onLifeSkillStudyList(identifier, arguments))
		{
			return true;
		}
		
		if (onProduceList(identifier, arguments))
		{
			return true;
		}
		
		if (onProduceGoods(identifier, arguments))
		{
			return true;
		}
		
		
		if (onSkillStudyMessage (identifier, arguments))
		{
			return true;
		}
	
		
		if (onBpSkillStudyMessage (identifier, arguments))
		{
			return true;
		}
		
		
		return false;
	}
	
	/**
	 * Handles only "go" with the screen id "skll". Any other screen id returns false, so the
	 * message keeps moving down the chain and on to other frames.
	 */
	public boolean goScreenMessage (Object identifier,  Object[] arguments)
	{
		if (!"go".equals (identifier))
		{
			return false;
		}

		String screenId=(String) arguments [0];

		// ****************打开武功页面
		if ("skll".equals (screenId))
		{
			// Clears the selections left from an earlier visit, so "use", "set" and "rosk" do
			// nothing until a new skill is picked.
			selectSkill=null;
			selectModule = null;
			Widget screen=MainMIDlet.showAuto ("skll", Player.player);
			List list=(List) screen.getWidget ("scil");
			// Fills the production-skill list with a name column, a grade column and a right
			// column built as "sld/msld", for example "35/100".
			Enumeration enumersLive=Player.player.productionSkillHash.elements ();
			while (enumersLive.hasMoreElements ())
			{
				Module module = (Module) enumersLive.nextElement ();
				if ( module == null)
				{
					break;
				}
				module.setValue ("left", module.getName ());
				module.setValue ("mid", module.getGrade ());
				module.setValue ("right",module.getString("sld")+"/"+module.getString("msld") );
				
				list.addItem (module);
			}
			
			
			List listo=(List) screen.getWidget ("others");
			// The second list keeps only items whose "caus" byte is non-zero and whose type is
			// "fq", "bp" or "qt"; every other learned item is skipped.
			Enumeration enumers=Player.player.studySkill.elements ();
			while (enumers.hasMoreElements ())
			{
				Item temp = (Item) enumers.nextElement ();
				if ( temp == null)
				{
					break;
				}
				byte canus=temp.getByte ("caus");
				if (canus==0)
				{
					continue;
				}
				
				String type=temp.getString("type");
				if (!"fq".equals(type)&&!"bp".equals(type)&&!"qt".equals(type))
				{
					continue;
				}
				temp.setValue ("left", temp.getName ());
				temp.setValue ("right", temp.getGrade ());
				listo.addItem (temp);
			}
			//引导状态下，焦点聚焦到第一个技能上
			if (GuideFrame.getInstance().guideProcess)
			{
				FocusManager fm=screen.getCurrentFocusManager ();
				Button butsk00=(Button) screen.getWidget ("sk00");
				fm.requestFocus (butsk00);
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * The fcsk item last picked through "gdes" or "menu". "study" and "mes" act on it, 1549 clears
	 * it when the list is rebuilt, and 1550 raises its grade.
	 */
	protected Item bpskill;
	/**
	 * Active only while the "fcsk" screen is on the desktop; otherwise it returns false and lets
	 * the chain continue.
	 */
	protected boolean onBpSkillStudyMessage (Object idObject,  Object[] arguments)
	{
		Widget widget = MainMIDlet.getDesktopWidget ("fcsk");
		if (widget == null)
		{
			return false;
		}
		DataProvider data=widget.getDataProvider ();
		if ("gdes".equals (idObject))//////描述
		{
			
			final Item item=(Item) arguments [0];
			bpskill=item;
			data.setValue ("suoxll", item.getValue ("suoxll"));
			data.setValue ("suoexp", item.getValue ("suoexp"));
			data.setValue ("suobg", item.getValue ("suobg"));
			
			// Grade 0 enables "study" and disables "upgra"; any other grade does the reverse. For
			// example, grade 3 enables "upgra" only.
			if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480())
			{
				String[] vis = new String[]{bpskill.getInt("grade")==0?"study":"upgra"};
				String[] disvis = new String[]{bpskill.getInt("grade")==0?"upgra":"study"};
				MainFrame.instance.setWidgetEnabled(widget,vis, disvis);
				data.setValue ("desc", bpskill.getSkillDesc ());
			}
			return true;
		}
		else if ("menu".equals (idObject))//////////菜单
		{
			
			final Item item=(Item) arguments [0];			
			bpskill=item;
			PopupBox menu=MainMIDlet.getBufferPopupBox (widget , "menu");
			// The popup menu shows one entry, chosen by grade in the same way, for example "study"
			// for grade 0.
			String[] vis = new String[]{bpskill.getInt("grade")==0?"study":"upgra"};
			String[] disvis = new String[]{bpskill.getInt("grade")==0?"upgra":"study"};
			MainFrame.instance.setWidgetVisible(menu,vis, disvis);
			MainMIDlet.showPopupBox (menu);
			return true;
		}
		else if ("study".equals (idObject))/////学习
		{
			if(bpskill==null)
			{	
				return true;
			}
			
			// Sends request (6,14) with the selected item's id. Nothing on the screen changes
			// here; the screen updates when the reply is handled.
			logicHandle.createProtocol ((byte) 6, (byte) 14).writeInt (bpskill.getId()).send ();
			return true;
		}
		else if ("mes".equals (idObject))///详情
		{
			if(bpskill==null)
			{
				return true;
			}
			MainMIDlet.alert (bpskill.getSkillDesc () , new String[]{"Quay lại"}, new String[]{"close"});
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * Selected xf tag and its current level, sent together by "stuxf". An empty tag means no xf
	 * entry is chosen.
	 */
	protected String xf_tag="";
	protected int level=0;
	/**
	 * Skill picked on the skll screen and used by "use", "set" and "rosk".
	 */
	protected Item selectSkill;
	/**
	 * Life skill picked through "sclb", "des" or "sitem". The reply handlers 1539 and 1543 write
	 * into it.
	 */
	protected Module selectModule;
	/**
	 * Formula picked through "selectpf". "produ", "mesg" and reply 1543 read it.
	 */
	protected Module formulaModule;
	/**
	 * Active only while the "xfxx" screen is on the desktop. The "stud" and "gpri" entries select
	 * a row of xf_studyexp, while "gdes" and "mes" select a plain skill and clear xf_tag.
	 */
	public boolean onSkillStudyMessage (Object idObject,  Object[] arguments)
	{
		Widget widget = MainMIDlet.getDesktopWidget ("xfxx");
		if (widget == null)
		{
			return false;
		}
		DataProvider currentDa = widget.getDataProvider ();
		//////////点击学习
		if ("stuxf".equals (idObject))
		{
			// xf_tag is cleared by "gdes" and "mes", so a study request goes out only after "stud"
			// or "gpri" has picked a row.
			if ("".equals(xf_tag))
			return true;
			
			// Sends request (6,11) with the tag and the level looked up at selection time. Reply
			// 1547 then refreshes both values.
			logicHandle.createProtocol ((byte) 6, (byte) 11).writeUTF (xf_tag).writeInt(level).send ();
			return true;
		}
		
		//////////选择内功
		else if ("stud".equals (idObject))
		{
			// The argument is a decimal index into xf_studyexp, which reply 1546 fills. Text that
			// is not a number throws NumberFormatException, and an index past the table throws an
			// array bounds error.
			int index=Integer.parseInt((String) arguments [0]);
			
			xf_tag=(String) xf_studyexp [index][0];
			level=0;
			// Copies the current level from the player's xf_stru row with the same tag. If no row
			// matches, level stays 0.
			for (int i = 0; i < Player.player.xf_stru.length; i++) 
			{
				String tagTemp = (String) Player.player.xf_stru[i][0];
				if (tagTemp.equals(xf_tag)) 
				{
					level = (Integer) Player.player.xf_stru[i][1];
					break;
				}
			}
			
			// getXfDesc reads xf_stru at this same index, so the text matches the chosen row only
			// while xf_studyexp and xf_stru list the tags in the same order. The alert's button
			// sends "stuxf" back into this handler.
			MainMIDlet.alert (getXfDesc(index), new String[]{"Học"}, new String[]{"stuxf"});
			return true;
		}
		
		/////////选择内功
		else if ("gpri".equals (idObject))
		{
			int index=Integer.parseInt((String) arguments [0]);
			// Shows the name, the exp value and the price value from the chosen row. Both numbers
			// were stored as strings by 1546 or 1547.
			currentDa.setValue ("gname", Config.xinfName ((String) xf_studyexp [index][0]));
			currentDa.setValue ("stexp", xf_studyexp [index][1]);
			currentDa.setValue ("stpri", xf_studyexp [index][2]);
			
			xf_tag=(String) xf_studyexp [index][0];

			level=0;
			for (int i = 0; i < Player.player.xf_stru.length; i++) 
			{
				String tagTemp = (String) Player.player.xf_stru[i][0];
				if (tagTemp.equals(xf_tag)) 
				{
					level = (Integer) Player.player.xf_stru[i][1];
					break;
				}
			}
			
			// On isNokiaN97 the description goes into the screen and the learn button is made
			// visible. On isAndroid480 the description is shown in the buffered "xfme" popup with
			// its learn button visible.
			if(MainMIDlet.isNokiaN97())
			{
				currentDa.setValue ("desc",getXfDesc(index));
				MainFrame.instance.setWidgetVisible(widget,new String[]{"stuxf"},null);
			}
			else if (MainMIDlet.isAndroid480()) 
			{
				PopupBox box = MainMIDlet.getBufferPopupBox ("xfxx","xfme");
				box.getWidget("stuxf").setVisible(true);
				((TextArea)box.getWidget("mess")).setText(getXfDesc(index));
				MainMIDlet.showPopupBox(box);
			}
			return true;
		}
		
		/////////选择内功
		else if ("gdes".equals (idObject))
		{
			
			final Item item=(Item) arguments [0];
			if(item.isNull())
			{
				return true;
			}
			String gname="";
			if(!item.isNull())
			gname=item.getName();
			currentDa.setValue ("gname", gname);
			
			// A plain skill is not an xf entry, so the tag is cleared and the learn button is
			// hidden; "stuxf" then sends nothing.
			xf_tag="";
			if(MainMIDlet.isNokiaN97())
			{
				String desc="";
				if(!item.isNull())
				desc=item.getSkillDesc();
				currentDa.setValue ("desc", desc);
				MainFrame.instance.setWidgetVisible(widget,null,new String[]{"stuxf"});
			}
			else if (MainMIDlet.isAndroid480()) 
			{
				String desc="";
				if(!item.isNull())
					desc=item.getSkillDesc();
				PopupBox box = MainMIDlet.getBufferPopupBox ("xfxx","xfme");
				box.getWidget("stuxf").setVisible(false);
				((TextArea)box.getWidget("mess")).setText(desc);
				MainMIDlet.showPopupBox(box);
			}
			
			return true;
		}
		
		/////////////描述内功
		else if ("mes".equals (idObject))
		{
			// Clearing the tag here also keeps a later "stuxf" from sending a request for an entry
			// that is no longer shown.
			xf_tag="";
			final Item item=(Item) arguments [0];
			if(!item.isNull())
			{
			MainMIDlet.alert (item.getSkillDesc () , new String[]{"Quay lại"}, new String[]{"close"});
			}
			return true;
		}
		
		return false;
	}
	/**
	 * Tag of the life skill picked through "sclb"; it is sent with formula-list, gather and forget
	 * requests.
	 */
	protected String skillTag="";//技能
	/**
	 * Formula type picked through "seltftype". It is empty until then, and "sclb" resets it.
	 */
	protected String formulaTag="";//配方
	/**
	 * Copy of skillTag taken when gathering starts. Gather ticks and reply 1544 use this copy, so
	 * they stay on the gathered skill even if skillTag changes in the meantime.
	 */
	protected String skillTagTemp="";
	/**
	 * Active only while the "skll" screen is on the desktop.
	 */
	public boolean onSkillMessage (Object identifier, Object[] arguments)
	{
		Widget widget = MainMIDlet.getDesktopWidget ("skll");
		if (widget == null)
		{
			return false;
		}
		DataProvider currentDa=widget.getDataProvider ();
		
		////////////////**********************************属性
		if ("cgsk".equals (identifier))
		{
			// Moves the inline widget inside the "inar" scroll pane to its next tab.
			ScrollPane scroll = (ScrollPane) widget.getWidget ("inar");
			final InlineWidget skinfo = (InlineWidget) scroll.getContainer ().getChild ();
			skinfo.selectNextTab ();
			return true;
		}
		
		////////////////////////////选择武功
		else 
		if ("odes".equals (identifier))
		{
			selectSkill =(Item) arguments[0];
			currentDa.setValue("odes", selectSkill.getSkillDesc () ); 
		    return true;
		}
		
		else if ("gxfi".equals (identifier))
		{
			// The argument is a widget name with a two-character prefix, and substring(2) keeps
			// the number. For example, "xf3" gives index 3, which is passed to getXfDesc.
			int id =Integer.parseInt(((String) arguments [0]).substring(2));
			String mes=getXfDesc(id);
			currentDa.setValue("desc",mes);
		    return true;
		}
		//使用武功	

		else if ("use".equals (identifier))
		{
			if(selectSkill==null)
			{
				return true;
			}

			// Sends request (6,1) with the selected skill's id.
			logicHandle.createProtocol ((byte) 6, (byte) 1).writeInt (selectSkill.getId ()).send ();
			return true;
		}

		/////////设置快捷键菜单
		else if ("setk".equals (identifier))
		{
			PopupBox  skey=((Screen)widget ).getBufferPopupBox ("skey");
			MainMIDlet.showPopupBox (skey);
			return true;
		}
		
		//////////////////////设置快捷键
		else if ("set".equals (identifier))
		{
			// The key is not checked against shortKeys. A key outside that array is stored in the
			// map but never sent, because the request below lists only the keys in shortKeys.
			Integer key = Integer.valueOf((String) arguments [0]);
			
			// selectSkill is set by "odes", "gdes" or "tjsk"; with none, no key is bound.
			if(selectSkill==null)
			{
				return true;
			}
			// A "caus" byte of 0 refuses the binding with the shortkey_msg0 text; the "bdjn" and
			// "huic" values of "zylx" are refused with shortkey_msg1.
			byte canus=selectSkill.getByte("caus");
            if (canus == 0)
            {
            	MainMIDlet.alert (UI.getMessage ("shortkey_msg0") , new String[]{"Quay lại"}, new String[]{"close"});
				return true;
            }
            
            String zylx=selectSkill.getString("zylx");
            if("bdjn".equals(zylx)||"huic".equals(zylx))
            {
            	MainMIDlet.alert (UI.getMessage ("shortkey_msg1") , new String[]{"Quay lại"}, new String[]{"close"});
				return true;
            }
            
            String type=selectSkill.getString("type");
            // For "fb" skills, the binding is refused when the player's fb item level is below the
            // skill's grade. With no fb item, or a null-marked one, the check is skipped.
            if("fb".equals(type))
            {
            	Item itemfb=Player.player.getFbItem();
            	if (itemfb!=null&&!itemfb.isNull()&&itemfb.getInt("level")<selectSkill.getShort("grade"))
            	{
            		MainMIDlet.alert (UI.getMessage ("shortkey_msg0") , new String[]{"Quay lại"}, new String[]{"close"});
    				return true;  
            	}
            }
            
              
            // The binding is stored locally before the request is sent, so "shok" shows it even if
            // the server rejects it.
            batttshortkey.put(key, new Integer( selectSkill.getId() ));
            
            // Sends the whole table rather than the one change: a count, then a key and skill id
            // for each key in shortKeys, with 0 for an unbound key. For example, with only key 3
            // bound to id 101, it writes 4, then 1,0 3,101 7,0 9,0.
            Protocol pt = logicHandle.createProtocol ((byte) 2, (byte) 22);   
	        pt.writeShort (shortKeys.length);
	        for (int i = 0; i < shortKeys.length; i++) 
	        {
	        	pt.writeInt(shortKeys[i] );
	        	Integer skiid = (Integer)batttshortkey.get(new Integer(shortKeys[i]));
	        	if (skiid == null)
				{
					pt.writeInt(0);
				}else
				{
					pt.writeInt(skiid);
				}
	        }
	        pt.send ();
       	
			return true;
		}

		///////显示快捷菜单
		else if ("shok".equals (identifier))
		{
			// Builds one line per key in shortKeys, in array order, joined by "<br/>" with none
			// after the last line. The skill name comes from studySkill, or failing that from
			// getFbSkillById. An unbound key, an id of 0 or an id that cannot be found shows the
			// same "none" text.
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<shortKeys.length;i++)
			{
				sb.append("Phím số ") ;
				sb.append(shortKeys[i]);
				sb.append(":");
				
				Integer skiid = (Integer)batttshortkey.get(new Integer(shortKeys[i]));
				if (skiid == null || skiid.intValue() == 0) 
				{
					sb.append("Không");
				}else
				{
					Item skill = null;
					if (Player.player.studySkill.containsKey(skiid)) 
					{
						skill = (Item) Player.player.studySkill.get(skiid);
					}else
					{
						skill = Player.player.getFbSkillById(skiid);
					}
					sb.append(skill == null ? "Không" : skill.getName());
				}
				
				if (i < shortKeys.length - 1)
				{
					sb.append ("<br/>");
				}
			}
			MainMIDlet.alert (sb.toString() , new String[]{"Quay lại"}, new String[]{"close"});
			return true;
		}
		
		///////////////////////// 描述武功
		else if ("gdes".equals (identifier))
		{
			// Unlike "odes", this writes the description into "desc"; it also makes the item the
			// skill used by "use" and "set".
			selectSkill=null;
			final Item selectData=(Item) arguments [0];
			selectSkill = selectData;
			currentDa.setValue ("desc", selectData.getSkillDesc ());
			return true;
		}

		/////////////////////////////菜单
		else if ("menu".equals (identifier))
		{
			// Only "rosk" opens its popup, and only while a non-null skill is selected. Every
			// other menu name is consumed without any effect.
			String menuName = (String) arguments [0];
			if ("rosk".equals (menuName))//////忘记
			{
				if (selectSkill == null
				|| selectSkill.isNull ())
				{
					return true;
				}
				
				PopupBox  menuBox=((Screen)widget ).getBufferPopupBox (menuName);				
				MainMIDlet.showPopupBox (menuBox);	
				return true;
			}
			return true;
		}
		
		////////////////////////**********************生活技能
		else if ("sclb".equals (identifier))
		{
			// Picking a life skill clears the formula selection, the formula type and the paging.
			// The four tags below open a local menu with only their own entry visible, and the
			// gathering tags dk and ht their own menu. Any other tag asks the server, which
			// answers with 1540.
			formulaModule=null;
			selectModule =(Module) arguments[0];
			skillTag = selectModule.getString("tag");
			formulaTag = "";
			// 重置界面跳转信息
			MainFrame.instance.resetPagePram();
            
			if ("sl".equals(skillTag)) //////锻造
			{
				// The same buffered "scme" popup is reused for each tag, so each branch sets all
				// four entries; otherwise entries made visible for an earlier tag would still
				// show.
				PopupBox  menuBox=((Screen)widget).getBufferPopupBox ("scme");
				((ActionWidget)menuBox.getWidget("sl")).setVisible (true);
				((ActionWidget)menuBox.getWidget("fm")).setVisible (false);
				((ActionWidget)menuBox.getWidget("ck")).setVisible (false);
				((ActionWidget)menuBox.getWidget("pr")).setVisible (false);
				MainMIDlet.showPopupBox (menuBox);
				return true;
			}
			else if ("fm".equals(skillTag))  ///匠师知心
			{
				PopupBox  menuBox=((Screen)widget).getBufferPopupBox ("scme");
				((ActionWidget)menuBox.getWidget("fm")).setVisible (true);
				((ActionWidget)menuBox.getWidget("sl")).setVisible (false);
				((ActionWidget)menuBox.getWidget("ck")).setVisible (false);
				((ActionWidget)menuBox.getWidget("pr")).setVisible (false);
				MainMIDlet.showPopupBox (menuBox);
				return true;
				
			}
			else if ("ck".equals(skillTag))  ////绛帐神量
			{
				PopupBox  menuBox=((Screen)widget).getBufferPopupBox ("scme");
				((ActionWidget)menuBox.getWidget("ck")).setVisible (true);
				((ActionWidget)menuBox.getWidget("sl")).setVisible (false);
				((ActionWidget)menuBox.getWidget("fm")).setVisible (false);
				((ActionWidget)menuBox.getWidget("pr")).setVisible (false);
				MainMIDlet.showPopupBox (menuBox);
				return true;
				
			}
			else if ("pr".equals(skillTag)) ////防身之法
			{
				PopupBox  menuBox=((Screen)widget).getBufferPopupBox ("scme");
				((ActionWidget)menuBox.getWidget("pr")).setVisible (true);
				((ActionWidget)menuBox.getWidget("ck")).setVisible (false);
				((ActionWidget)menuBox.getWidget("sl")).setVisible (false);
				((ActionWidget)menuBox.getWidget("fm")).setVisible (false);
				MainMIDlet.showPopupBox (menuBox);
				return true;
				
			}
			else if ("dk".equals(skillTag) || "ht".equals(skillTag)) ////采集
			{
				// Tags "dk" and "ht" open the "scga" popup, whose entries lead to "gather".
				MainMIDlet.showPopupBox (((Screen)widget).getBufferPopupBox ("scga"));
				return true;
			}
			logicHandle.createProtocol ((byte) 6, (byte) 4).writeUTF (skillTag).send ();
			return true;
		}
		
		///////////////////////////////采集
		else if ("gather".equals (identifier))
		{
			// While a gather task is already running, the request is not sent again.
			if(Worker.instance.containTask (this,SKILL_WORK_TASK_INMAP))
			{
				return true;
			}
			// The tag is frozen here for the ticks in run and for reply 1544.
			skillTagTemp=skillTag;
			logicHandle.createProtocol ((byte) 6, (byte) 9).writeUTF (skillTagTemp).send ();
			return true;
		}
		
		////////////////////////////////选技能配方
		else if ("makepr".equals (identifier))
		{
			// Requests the first page again with an empty formula type, starting from the page
			// position the paging helper currently holds.
			sendSkillFormulaList(skillTag,"",MainFrame.instance.getCurPageBeq());
			return true;
		}
		
		/////////////////////////////选择配方类型
		else if ("seltftype".equals (identifier))
		{
			// The two arguments come from the action string set in reply 1540: the skill tag
			// first, then the data of the picked entry, whose "tag" becomes formulaTag.
			DataProvider dataPro=(DataProvider) arguments [1];
			formulaTag =dataPro.getStringValue ("tag");	
			sendSkillFormulaList((String)arguments [0], formulaTag,MainFrame.instance.getCurPageBeq());
			return true;
		}
		
		/////////////////////////////////遗忘技能
		else if ("forgetskill".equals (identifier))
		{
			// Sends request (2,12) with the life-skill tag, not with selectSkill.
			logicHandle.createProtocol ((byte) 2, (byte) 12).writeUTF (skillTag).send ();
			return true;
		}
		
		/////////////////////////////////讲解说明
		else if ("jxdes".equals (identifier))
		{
			currentDa.setValue("descjx", "");
			return true;
		}
		
		////////////////////////////////讲解选择技能
		else if ("tjsk".equals (identifier))
		{
			// A Player argument clears both the selection and the text. A null or null-marked item
			// clears only the text and leaves selectSkill unchanged.
			if(arguments[0] instanceof Player)
			{
				selectSkill=null;
				currentDa.setValue("descjx", "");
			}
			else
			{
				Item item = (Item) arguments [0];
				if (item == null ||item.isNull ())
				{
					currentDa.setValue("descjx", "");  
				}else
				{
					selectSkill=item;
					currentDa.setValue("descjx", item.getSkillDesc ());  
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the xf text from xf_stru[id]: a heading only for index 0, then the name from
	 * Config.xinfName, a line break, a level line and the UI message keyed by the tag. An id
	 * outside xf_stru throws.
	 */
	public static final String getXfDesc (int id)
	{
		StringBuffer sb = new StringBuffer ();
		String tag = (String) Player.player.xf_stru[id][0];
		if(id==0)
		{
			sb.append ("Tâm pháp chính:");
		}
		sb.append (Config.xinfName(tag));
		sb.append ("<br/>");
		sb.append (Item.getDescTag ("Cấp độ", Player.player.xf_stru[id][1]));
		
		sb.append(UI.getMessage (tag));
	
		return sb.toString ();
	}
	
	
	/**
	 * 功能：选择生活技能的技能内容界面
	 */
	protected boolean onLifeSkillStudyList(Object identifier, Object[] arguments)
	{
		// Active only while the "scst" screen is on the desktop.
		Widget widget = MainMIDlet.getDesktopWidget("scst");
		if(widget == null)
		{
			return false;
		}

		if("des".equals(identifier))
		{
			selectModule = (Module) arguments[0];
			((Text) widget.getWidget("pslver")).setText(selectModule.getStringValue("slver"));
            ((Text) widget.getWidget("pexp")).setText(selectModule.getStringValue("exp"));
            
            // On these platforms the description shows "sld/msld" (for example "12/50"), then a
            // line break, then the UI message keyed "lifeskill_" plus the tag. For the tag "sl"
            // that key is "lifeskill_sl".
            if(MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid()||MainMIDlet.isAndroid480())
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Độ thành thạo： ").append(selectModule.getInt("sld")).append("/").append(selectModule.getInt("msld"));   
                    sb.append("<br/>");
                    sb.append(UI.getMessage("lifeskill_" + selectModule.getString("tag")));
                    TextArea ta = (TextArea)widget.getWidget("desc");
                    if(ta != null)
                    {
                        ta.setText(sb.toString());
                    }
                    byte lv = (byte) selectModule.getIntValue("grade");
                    // A grade of 0 or below offers "study"; a higher grade offers "upgra". Two of
                    // the platforms enable or disable the entries, while isAndroid shows or hides
                    // them.
                    final String[] enabledItem = new String[] {lv <= 0 ? "study" : "upgra"};
                    final String[] disEnabledItem = new String[] {lv > 0 ? "study" : "upgra"};
                    if(MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()){
                        MainFrame.instance.setWidgetEnabled(widget, enabledItem, disEnabledItem);
                    }else if (MainMIDlet.isAndroid()){
                    	MainFrame.instance.setWidgetVisible(widget, enabledItem, disEnabledItem);
                    }
                }
            return true;
		}

		////////////菜单
		else if ("sitem".equals (identifier))
		{
			selectModule =(Module) arguments[0];
			PopupBox  popupBox=((Screen)widget ).getBufferPopupBox (  "scmu");
			
			byte lv = (byte) selectModule.getIntValue("grade");
			final String[] showItem = new String[] {lv <= 0 ? "study" : "upgra"};
			final String[] hideItem = new String[] {lv > 0 ? "study" : "upgra"};
			MainFrame.instance.setWidgetVisible(popupBox, showItem, hideItem);
                        

			MainMIDlet.showPopupBox (popupBox);	
			return true;
		}
		
		//////////技能描述
		else if ("detail".equals (identifier))
		{
			if(selectModule != null)
			{
				MainMIDlet.info(selectModule.getStringValue("desc"));
			}
			return true;
		}
		
		////////////学习或升级
		else if ("study".equals (identifier ) || "upgrage".equals(identifier))
		{
			// "study" and "upgrage" send the same request (6,3) with the tag, so the client does
			// not tell them apart. Reply 1539 writes into selectModule, so selectModule must still
			// be this module when that reply arrives.
			if(selectModule != null)
			{
				logicHandle.createProtocol((byte) 6, (byte) 3).writeUTF(selectModule.getStringValue("tag")).send();
			}
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * 功能：制作配方列表
	 */
	protected boolean onProduceList(Object identifier, Object[] arguments)
	{
		// Checks the current screen's name rather than looking on the desktop, so this handler
		// declines whenever "sclt" is not the screen in front.
		Screen screen = UI.getCurrentScreen();
		if(!"sclt".equals(screen.name))
		{
			return false;
		}

		////////选择制作配方
		if ("selectpf".equals (identifier))
		{
			formulaModule =(Module) arguments[0]; 
			// On most platforms, picking a formula opens a menu whose page buttons are shown only
			// when that page exists. On isNokiaN97 and isAndroid480 a pick acts at once: the
			// "more" entry loads the next page, and any other entry requests the formula details.
			if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {	
			
				PopupBox  popupBox=screen.getBufferPopupBox (  "scmu");
				popupBox.getWidget("pgup").setVisible (MainFrame.instance.isExistencePageOfPrevious());
				popupBox.getWidget("pgdw").setVisible (MainFrame.instance.isExistencePageOfNext());		
				popupBox.getWidget("jump").setVisible (MainFrame.instance.isExistencePageOfJump());
				MainMIDlet.showPopupBox (popupBox);
			}
			else 
			{
				if (MainFrame.instance.isMoreItem(formulaModule))
				{
					// 加翻页
					sendSkillFormulaList(skillTag, formulaTag, MainFrame.instance.getNextPageBeg());
				}
				else 
				{
					//看详情
					ItemFrame.instance.seachFmlaInfo (formulaModule.getId());
				}
			}
			return true;
		}
		
		///////制作详情菜单
		else if ("mesg".equals (identifier))
		{
			ItemFrame.instance.seachFmlaInfo (formulaModule.getId());
			return true;
		}
		
		////////制作某件物品
		else if ("produ".equals (identifier))
		{
			if(formulaModule == null)
			{
				return true;
			}
			// Opens "prgd" with formulaModule as its data. For each component i it fills the
			// widgets "cl"+i and "nm"+i when they exist, so components beyond the layout's slots
			// are not shown. The count reads "num/pknum0", for example "2/5".
			Screen nscreen=(Screen)MainMIDlet.showAuto("prgd", formulaModule); 
			((ActionWidget) nscreen.getWidget("name")).setText(formulaModule.getName());
	        LinkedList list = (LinkedList)formulaModule.getValue("clist");
			int i=0;
	        for(LinkedListItem citem = list.getFirst (); citem != null; citem = citem.getNext (),i++)
	        {
	        	Module tempModule = (Module) citem;
	        	Text tx = (Text)nscreen.getWidget(new String("cl"+i));
	        	if (tx != null)
	        	{
	        		tx.setText(tempModule.getName());
	        	}
	        	tx = (Text)nscreen.getWidget(new String("nm"+i));
	        	if (tx != null)
	        	{
	        		tx.setText(tempModule.getString("num")+"/"+tempModule.getString("pknum0"));	
	        	}
	        }
	        
	        // With a "flag" of 0 the quality choice is hidden. Otherwise pj0 is selected and
	        // remembered in rdBtonBuf, which "selt" and the make tick compare by reference.
	        if(formulaModule.getByte("flag")==0)
	        {
	        	 ((Text )nscreen.getWidget("cllv")).setVisible(false);
	        	 ((RadioGroup) nscreen.getWidget("group")).setVisible(false);
	        }
	        else
	        {
	        	RadioGroup rg = ((RadioGroup) nscreen.getWidget("group"));
	        	RadioButton rb = (RadioButton) nscreen.getWidget("pj0");
	        	rg.setSelectedRadioButton(rb, true );	  
	        	rdBtonBuf = rb;
	        }
	        
	        ((TextField) nscreen.getWidget("scnum")).setText("1");
	        
			return true;
		}
		////////////////////////上一页
		else if ("pgup".equals (identifier))
		{
			if(MainFrame.instance.isExistencePageOfPrevious())
			{
				sendSkillFormulaList(skillTag, formulaTag, MainFrame.instance.getPrePageBeg());
			}		
			return true;
		}
		////////////////////////下一页
		else if ("pgdw".equals (identifier))
		{
			if(MainFrame.instance.isExistencePageOfNext())
			{
				sendSkillFormulaList(skillTag, formulaTag, MainFrame.instance.getNextPageBeg());
			}
			return true;
		}
		
		////////////////////////////跳转页
		else if ("jump".equals (identifier))
		{
			// Opens number input for a page between 1 and the page count. The value is read back
			// under "onac".
			MainMIDlet.initInput("",1, MainFrame.instance.getAllPage(), null,"Nhập số trang");	
			return true;
		}
		
		// 输入键盘
		if(MainMIDlet.inputVirtualKeybordListener(identifier,arguments)){
			return true;
		} else if("onac".equals(identifier)){
			// 确定
			int inputNum = MainMIDlet.getInputNum();
			// A value outside 1..allPage is ignored. For example, with 5 pages an input of 7 sends
			// nothing.
			if(inputNum > 0 && inputNum <= MainFrame.instance.allPage){
				MainFrame.instance.currentPage = inputNum;
				sendSkillFormulaList(skillTag, formulaTag, MainFrame.instance.getCurPageBeq());
			}
			return true;
		}
		
		return false;
	}
	
	// 发送生活技能配方列表请求界面
	public void sendSkillFormulaList(String skiltag,String formtag,int pagenum){
		logicHandle.createProtocol ((byte) 6, (byte) 5).writeUTF(skiltag).writeUTF (formtag).writeShort(pagenum).send ();
	}
	
	/**
	 * The quality radio button last applied. It is set by "produ" and "selt", and run maps it to
	 * the index sent with a make request.
	 */
	RadioButton rdBtonBuf;
	// 选择配方等级
	protected void processUpdateSelectPj()
	{
		Screen screen = UI.getCurrentScreen();
		RadioGroup rg = ((RadioGroup) screen.getWidget("group"));
		RadioButton rb = rg.getSelectedRadioButton();
		((TextField) screen.getWidget("scnum")).setText("1");
		Module module = (Module)screen.getDataProvider();
		int jj = 0;
		if (rb != null)
		{
			if ("pj0".equals(rb.name)) 
			{
				jj = 0;
			}
			else if ("pj1".equals(rb.name)) 
			{
				jj = 1;			
			}
			else if ("pj2".equals(rb.name)) 
			{
				jj = 2;
			}
		}
		
		LinkedList list = (LinkedList)module.getValue("clist");
		int i=0;
        for(LinkedListItem citem = list.getFirst (); citem != null; citem = citem.getNext (),i++)
        {
           	final Module tempModule = (Module) citem;
           	Text tx = (Text)screen.getWidget(new String("nm"+i));
           	if (tx != null)
           	{
           		int flag=tempModule.getInt("flag");
           		String strValue="0";
           		if(flag==1)
           		strValue = tempModule.getString("pknum"+jj);
           		else
           		strValue=tempModule.getString("pknum0");
           		
	        	tx.setText(tempModule.getString("num") + "/" + strValue);
	        }
        }
	}
	
	
	/**
	 * 功能：制作某件物品
	 */
	private boolean onProduceGoods (Object identifier,  Object[] arguments)
	{
		// Active only while "prgd" is the current screen.
		Screen screen = UI.getCurrentScreen();
		if(!"prgd".equals(screen.name))
		{
			return false;
		}
		
		//数量
		if ("scnumber".equals (identifier))
		{
			TextField tf =((TextField) screen.getWidget("scnum"));
			// Input is bounded by the text field's maximum size and is written back into that
			// field.
			MainMIDlet.initInput("", 1, tf.getMaxSize(),tf,null);
			return true;
		}
	
		if (MainMIDlet.inputVirtualKeybordListener(identifier,arguments))
		{
			return true;
		}
		/////////////选择不同材料构成
        else if ("selt".equals (identifier))
		{
            RadioGroup rg = ((RadioGroup) screen.getWidget("group"));
			RadioButton rb = rg.getSelectedRadioButton();
			// Recomputes only when the selected radio button actually changed.
			if (rdBtonBuf != rb) 
			{
				rdBtonBuf = rb;
				processUpdateSelectPj();
			}
			return true;
		}
		
	    ///////////////////////////制作
		else if ("produce".equals (identifier))
		{
			final DataProvider dataProvider = UI.getCurrentScreen ().getDataProvider ();
			TextField tf =((TextField) screen.getWidget("scnum"));
			// Text that is not a number throws NumberFormatException; 0 or a negative value shows
			// the info message and stops here.
			int inputNum = Integer.parseInt(tf.getText());
			if(inputNum <= 0)
			{
				MainMIDlet.info("Số lượng sản xuất vật phẩm hiện tại là 0, không thể sản xuất");
				return true;
			}

			int curgauge = 0;
			int maxgauge = 100;
			// The values go into the screen's data, which the "stpr" popup shares. Reply 1543
			// reads curnum and maxnum from formulaModule, so they meet only while the screen's
			// data is formulaModule, as "produ" passes it.
			dataProvider.setValue ("curgauge", curgauge); 
			dataProvider.setValue ("maxgauge", maxgauge);
			dataProvider.setValue ("curnum", 0);
			dataProvider.setValue ("maxnum", inputNum);
			dataProvider.setValue ("numb", "0/"+inputNum);
			PopupBox popupBox = MainMIDlet.showPopupBox ("stpr", dataProvider);
			
			((Gauge) popupBox.getWidget ("gaug")).setValue (curgauge,  maxgauge);
			((Gauge) popupBox.getWidget ("gaug")).setText ("0");
			((ActionWidget) popupBox.getWidget ("name")).setText (dataProvider.getStringValue ("name"));
			//进度
			Worker.instance.pushTask (this, SKILL_WORK_TASK_MAKE, 0L, 160L);
		    return true;
		}
		
		////////////////////////////停止制作
		else if ("stop".equals (identifier))
		{
			// Stops the tick, closes the popup and restores the counts for the current quality
			// choice.
			Worker.instance.removeTask (this, SKILL_WORK_TASK_MAKE);
			MainMIDlet.removePopupBox();
			processUpdateSelectPj();
			return true;
		}
		return false;
	}
	
	/**
	 * One row per xf entry: tag, exp and price, the last two stored as strings. Reply 1546
	 * rebuilds it and reply 1547 updates one row.
	 */
	protected Object[][] xf_studyexp;
	/**
	 * Each case reads its fields in the exact order the reply writes them; any mismatch shifts
	 * every read that follows. Returns false for commands it does not know.
	 */
	public boolean procSucc (final Protocol pt)
	{
		switch (pt.combineCommand ())
		{
		
		// 已学技能列表
		case 1535:
		{
			// Adds each learned skill under its id; an id that is already present is replaced.
			short num=pt.readShort();
			for(int i=0;i<num;i++)
			{
				Item tempSkill=new Item();
				tempSkill.init(pt.getInputStream (), "skil");
				Player.player.studySkill.put(new Integer(tempSkill.getId()), tempSkill);
			}
			return true;
		}
			
		case 1538:
		{
			//获取生活技能列表
			Widget screen =  MainMIDlet.showAuto("scst", Player.player);
			// Reads a byte count, then that many modules, each listed with a name column and a
			// grade column.
			List list = ((List)screen.getWidget("nlist"));
			byte size = pt.readByte();
			Module[] module = new Module[size];
			for(int i = 0; i < size; i++)
			{
				module[i] = new Module();
				module[i].init(pt.getInputStream( ), "pskil");
				module[i].setValue ("left", module[i].getStringValue("name"));
				module[i].setValue ("right", module[i].getStringValue("grade"));
				list.addItem (module[i]);
			}
				
			return true;
		}
		
		case 1539:
		{
			//升级技能
			Widget screen =  MainMIDlet.getDesktopWidget("scst");
			// Expects "scst" to be open and selectModule to be set. The reply is applied to
			// selectModule and its labels, then passed to addProSkill.
			Module pskill = new Module();
			pskill.init(pt.getInputStream(), "pskil");
			pskill.clone (selectModule);
			selectModule.setValue ("left", selectModule.getStringValue("name"));
			selectModule.setValue ("right", selectModule.getStringValue("grade"));
			
			((Text) screen.getWidget("pslver")).setText(selectModule.getStringValue("slver"));
			((Text) screen.getWidget("pexp")).setText(selectModule.getStringValue("exp"));

			Player.player.addProSkill (pskill);
			
			return true;
		}
		
		// 配方类型菜单
		case 1540:
		{
			PopupBox popupBox = null;
			// On isNokiaE62 the type list reuses the current screen's "scmu" popup; on every other
			// platform a "dxlt" popup is opened. The list is cleared before it is refilled.
			if (MainMIDlet.isNokiaE62())
			{
				popupBox = UI.getCurrentScreen().getBufferPopupBox("scmu");
				MainMIDlet.showPopupBox(popupBox);
			}
			else
			{
				popupBox = MainMIDlet.showPopupBox("dxlt", null);
			}
			List list = (List)popupBox.getWidget("nmenu");
			list.removeAllItems();
			int size = pt.readShort();
			for (int i=0; i<size; i++)
			{
				DataProvider temp = new DataProvider();
				String tag = pt.readUTF();
				String name = pt.readUTF();
				temp.setValue("tag", tag);
				temp.setValue("name", name);
				temp.setValue("txt", name);
				ListItem listItem = (ListItem)list.addItem(temp);
				// The action embeds the skillTag current at this moment. For example, with "xy" it
				// reads "seltftype(xy,this.datapd)", which "seltftype" later unpacks.
				listItem.setOnAction("seltftype("+skillTag+",this.datapd)");
			}
			// Adds a final forget entry whose action is handled by "forgetskill".
			DataProvider tempData = new DataProvider();
			tempData.setValue("txt", "Quên kĩ năng");
			ListItem listItem = (ListItem)list.addItem(tempData);
			listItem.setOnAction("forgetskill");
			return true;
		}
		
		//配方列表
		case 1541:
		{
			Screen screen = UI.getCurrentScreen();
			if(!"sclt".equals(screen.name))
			{
				// Switches to "sclt" when the list arrives while another screen is current.
				screen = MainMIDlet.setCurrentScreen ("sclt", null);
		    }
			List list = (List)screen.getWidget("list");
			// Java evaluates arguments from left to right, so the first short read is passed
			// before the second.
			MainFrame.instance.toRegeneratePage(list, pt.readShort(), pt.readShort(), screen.getWidget("pag"));
			
			int size = pt.readShort();
			for (int i=0; i<size; i++)
			{
				// Reads each formula as: id, name, icon, the "hlz" cost, a component count, then
				// each component as name, icon, count and flag. A component with flag 1 has three
				// per-quality counts; any other flag has one.
				Module temp = new Module();
				temp.set("id", pt.readInt());
				temp.set("name", pt.readUTF ());
				temp.set("icon",pt.readUTF ());
				temp.set("hlz",pt.readShort ());//活力开销
				int tempSize=pt.readByte();
				LinkedList clist = new LinkedList();
				for(int j=0;j<tempSize;j++)
				{
					Module ttempp = new Module();
					ttempp.set("name", pt.readUTF ());
					ttempp.set("icon",pt.readUTF ());
					ttempp.set("num",pt.readByte ());
					byte flag=pt.readByte();
					ttempp.set("flag", flag);
					if(flag==1)
					{
						for(int k=0;k<3;k++)
						{
							ttempp.set("pknum"+k,pt.readShort ());
						}
					}
					else
					{
						ttempp.set("pknum0",pt.readShort ());
					}
					clist.add(ttempp);
				}
				temp.setValue("clist", clist);
				
				// The formula's own flag follows the same rule, with three or one "pjnum" values,
				// and decides whether "produ" offers the quality choice.
				byte pjFlag=pt.readByte();
				temp.set("flag", pjFlag);
				if(pjFlag==1)
				{
					for(int j=0;j<3;j++)
					{
						temp.set("pjnum"+j,pt.readShort ());
					}
				}
				else
				{
					temp.set("pjnum0",pt.readShort ());
				}				
				temp.setValue ("left", temp.getValue ("name"));
				temp.setValue ("right", temp.getValue ("hlz"));
				list.addItem (temp);
				
			}
			
			// Adds the trailing "more" entry that isMoreItem recognises in "selectpf".
			MainFrame.instance.addListMoreItem(list);
			
			return true;
		}
		
		//更多配方组成
		case 1542:
		{
			Item itemfmla=new Item ();		
			itemfmla.init(pt.getInputStream (), "fmla");
			// Each isNetLook or showPmhInfoAndroid call returns true when it has shown the item,
			// and the first one that does ends the case. If none does, the full description is
			// shown on its own.
			if (MainMIDlet.isAndroid()) 
			{
				boolean shows=ItemFrame.instance.isNetLook("nbuy", "bmen", itemfmla);
				if (shows)
				{
					return true;
				}
				shows=ItemFrame.instance.isNetLook("tkrw", "jlxx", itemfmla);
				if (shows)
				{
					return true;
				}
				
				// When "mbuy" is open, the description goes into its "scmg" widget, which is taken
				// from that screen's buffer and shown first if it is not already on the desktop.
				Widget widget2=MainMIDlet.getDesktopWidget("mbuy");
				if(widget2!=null)
				{
					Widget widget=MainMIDlet.getDesktopWidget("scmg");
					if(widget==null)
					{
						widget=((Screen)widget2).getBufferWidget("scmg");
						MainMIDlet.showAuto(widget);
					}
					((TextArea)widget.getWidget("desc")).setText(itemfmla.getFullDesc());
					return true;
				}
				
				
				//////////拍卖行
				Widget widgetPmh=MainMIDlet.getDesktopWidget("pmh");
				shows=ItemFrame.instance.showPmhInfoAndroid( widgetPmh,  itemfmla);
				if (shows)
				{
					return true;
				}
				
				
				ItemFrame.showFullInfo(itemfmla.getFullDesc());
			}
			else if (MainMIDlet.isNokiaN97()||MainMIDlet.isAndroid480()) 
			{
				boolean shows=ItemFrame.instance.isNetLook("wdpm", itemfmla);
				if (shows)
				{
					return true;
				}
				
				shows=ItemFrame.instance.isNetLook("llpm", itemfmla);
				if (shows)
				{
					return true;
				}
				
				shows=ItemFrame.instance.isNetLook("mbuy", itemfmla);
				if (shows)
				{
					return true;
				}
				shows=ItemFrame.instance.isNetLook("nbuy", itemfmla);
				if (shows)
				{
					return true;
				}
				
				shows=ItemFrame.instance.isNetLook("tkrw", itemfmla);
				if (shows)
				{
					return true;
				}
				
				shows=ItemFrame.instance.isNetLook("sclt", itemfmla);
				if (shows)
				{
					return true;
				}
				
				ItemFrame.showFullInfo(itemfmla.getFullDesc());
			}
			else
			{
				ItemFrame.showFullInfo(itemfmla.getFullDesc());
			}
			return true;
		}
		
		
		//制作配方物品
		case 1543:
		{
			// A flag of 1 brings a new "sld" for selectModule, and its right label is rebuilt, for
			// example "36/100".
			byte SLDchange = pt.readByte();
			if(SLDchange==1)
			{
				selectModule.set("sld", pt.readInt());
				selectModule.setValue ("right",selectModule.getInt("sld") +"/"+selectModule.getInt("msld"));
			}
			
			Screen screen = UI.getCurrentScreen();
			// The rest of the reply is read only while "prgd" is current; otherwise the case
			// returns with those fields unread.
			if(!"prgd".equals(screen.name))
			{
				return true;
			}
            
			// Each updated component is matched to formulaModule's list by name. The description
			// string is read and discarded.
			final int tempSize = pt.readByte();
			LinkedList clist = (LinkedList)formulaModule.getValue("clist");
			for(int j = 0 ; j < tempSize; j++)
			{
				String name= pt.readUTF ();
				pt.readUTF ();// 名字描述
				Module ttempp = null;
				for (LinkedListItem citem = clist.getFirst (); citem != null;citem = citem.getNext()) 
				{
					if (name.equals(((Module)citem).getName()))
					{
						ttempp = (Module)citem;
						break;
					}
				}
				if (ttempp != null)
				{
				ttempp.set("num",pt.readByte ());
				byte flag = pt.readByte();
				ttempp.set("flag", flag);
				if(flag == 1)
				{
					for(int k = 0; k < 3; k++)
					{
						ttempp.set("pknum"+k,pt.readShort ());
					}
				}
				else
				{
					ttempp.set("pknum0",pt.readShort ());
				}
				}
			}
			
			// Counts one finished item. For example, with maxnum 3 the replies move the counter
			// through "1/3" and "2/3"; the third reply closes the popup, stops the make task and
			// restores the counts. Between items curgauge goes back to 0, so the next tick in run
			// starts the bar again.
			int curnum=formulaModule.getIntValue ("curnum");
			int maxnum=formulaModule.getIntValue ("maxnum");
			if(curnum < maxnum)
			{
				curnum ++;
				if(curnum >= maxnum)
				{
					curnum = maxnum;
					MainMIDlet.removePopupBox();
					Worker.instance.removeTask (SkillFrame.this, SKILL_WORK_TASK_MAKE);
				    processUpdateSelectPj();
				}
				else
				{
					formulaModule.setValue ("curnum",curnum);
					formulaModule.setValue ("numb",curnum+"/"+maxnum);
					formulaModule.setValue ("curgauge",0);
					((Gauge) UI.getTopPopupBox ().getWidget ("gaug")).setText ("0");
				}
			}
			
			return true;
		}
		
		// 采集熟练度变化及采集结束
		case 1544:
		{
			// The new "sld" belongs to the module tagged skillTagTemp, not to the current
			// skillTag.
			byte SLDchange = pt.readByte();
			if(SLDchange==1)
			{
				Module modle=Player.player.getProSkill(skillTagTemp);
				int sldu=pt.readInt();
				modle.set("sld", sldu);
				modle.setValue ("right",modle.getInt("sld") +"/"+modle.getInt("msld"));
			}
			
			// A type of 0 ends gathering. Any other value resets the shared gauge to 0, so the
			// gather tick runs another round.
			int flagType = pt.readByte();
			if(flagType==0)
			{
				stopRoleTimerTask(SKILL_WORK_TASK_INMAP);
			}
			
			// After stopRoleTimerTask the gauge is null-marked, so this reset is skipped.
			Module gauge = (Module) Player.player.getValue("gauge");
			if(gauge!=null&&! gauge.isNull())
			{
				gauge.set("dqjd", 0);
				gauge.set("dqcd", 0);
			}
			
			return true;
		}
		
		// 开始采集
		case 1545:
		{
			// Starts the gather progress only while the "skll" screen is on the desktop.
			if(MainMIDlet.getDesktopWidget("skll")!=null)
			{
				roleCollectionReady();
			}
			return true;
		}
		
		//xf
		case 1546:
		{
			// Rebuilds the table from the reply. Row 0 is then copied into the player's "stexp"
			// and "stpri", so the reply must carry at least one row.
			int size=pt.readShort();
			xf_studyexp=new Object[size][3];
			for(int i=0;i<size;i++)
			{
				String xftag=pt.readUTF();
				int xyexp=pt.readInt();
				int xyprice=pt.readInt();
				xf_studyexp [i][0]=xftag;
				xf_studyexp [i][1]=xyexp+"";
				xf_studyexp [i][2]=xyprice+"";
			}
			
			Player.player.setValue ("stexp",xf_studyexp [0][1]);
			Player.player.setValue ("stpri",xf_studyexp [0][2]);
			
			Widget widgetStudy = MainMIDlet.showAuto ("xfxx", Player.player);
			if(MainMIDlet.isAndroid480() || MainMIDlet.isNokiaN97())
			{
				ActionWidget acWid = (ActionWidget)widgetStudy.getWidget("xf0");
				if(acWid != null)
				{
					acWid.requestFocus();
				}
			}
			
			return true;
			
		}
		case 1547:
		{
			
			 String xftag=pt.readUTF();
			 int curlevel=pt.readInt();
			 int nexp=pt.readInt();
			 int nprice=pt.readInt();
			 // If the tag is not in the table, index stays 0, and row 0 is what gets shown and
			 // refreshed.
			 int index=0; //跳转到相应Xf
			 for(int i=0;i<xf_studyexp.length;i++ )
			 {
				 if(xf_studyexp [i][0].equals (xftag))
				 {
					 xf_studyexp [i][1]=nexp+"";
					 xf_studyexp [i][2]=nprice+"";
					 index=i;
					 break;
				 }
			 }
			 for(int i=0;i<Player.player.xf_stru.length;i++)
			 {
				 if(Player.player.xf_stru[i][0].equals (xftag))
				 {
					 Player.player.xf_stru[i][1]=new Integer(curlevel);
					 break;
				 }
			 }
	    	 // Keeping the new level and tag means a following "stuxf" requests the next level of
	    	 // the same entry.
	    	 level=curlevel;
			 xf_tag=xftag;
			 Player.player.setValue ("stexp",xf_studyexp [index][1]);
			 Player.player.setValue ("stpri",xf_studyexp [index][2]);
			 Player.player.update ("xf"+index );
			 Widget widget=MainMIDlet.getDesktopWidget ("xfxx");
			 if(widget!=null)
			 {
				 // While "xfxx" is open, the icons of this entry's skills whose "caus" is 1 are
				 // recovered, and the description is rebuilt.
				 for(int i=0;i<Player.player.xf_skilid[index].length;i++)
				 {
					int id=Player.player.xf_skilid[index][i];
					Item item=(Item)Player.player.studySkill .get(new Integer(id));
					if(item.getByte("caus")==1)
					{
						AModel amodel = item.getIcon ();
						((ImageModel)amodel).recover();
					}
				 }
				 
				 widget.getDataProvider().setValue("desc", getXfDesc(index));
				 
			 }
			
			return true;
		}
        /** **********************研读秘方********************************** */
		case 1548:
		{
			int id=pt.readInt();
			String tag=pt.readUTF();
			RoleFrame.instance.putStudyFmla(id, tag);
			return true;
		}
		
		case 1549:
		{
			int playerbg=pt.readInt();
			Player.player.setValue("plbg",playerbg);
			// The list is rebuilt below, so the old selection is dropped.
			bpskill=null;
			Widget widget = MainMIDlet.showAuto("fcsk", Player.player);
			List list = (List)widget.getWidget("nlist");
			list.removeAllItems ();
			
			short num=pt.readShort();
			
			
			for(int i=0;i<num;i++ )
			{
				// Each entry is a skill record followed by three ints, which are kept on the item
				// for "gdes".
				Item skil=new Item();
				skil.init(pt.getInputStream (), "skil");
				int suoxll=pt.readInt();
				int suoexp=pt.readInt();
				int suobg=pt.readInt();
				
				skil.setValue("left", skil.getName ());
				skil.setValue("right", skil.getGrade ());
				skil.setValue("suoxll",suoxll);
				skil.setValue("suoexp", suoexp);
				skil.setValue("suobg", suobg);
				
				list.addItem (skil);
				
			}
		
			return true;
		}
		case 1550:
		{
			// Expects bpskill to still be the item that "study" sent. Its grade goes up by one and
			// its three values are replaced.
			int playerbg=pt.readInt();
			int suoxll=pt.readInt();
			int suoexp=pt.readInt();
			int suobg=pt.readInt();
			
			bpskill.setValue("suoxll", suoxll);
			bpskill.setValue("suoexp", suoexp);
			bpskill.setValue("suobg", suobg);
			bpskill.set("grade", bpskill.getShort("grade")+1);
			bpskill.setValue("right", bpskill.getGrade ());
			
			Widget widget=MainMIDlet.getDesktopWidget("fcsk" );
			if(widget!=null)
			{
				DataProvider data=widget.getDataProvider ();
				data.setValue("suoxll", suoxll);
				data.setValue("suoexp", suoexp);
				data.setValue("suobg", suobg);
				data.setValue("plbg", playerbg);
				
			}
			
			return true;
		}

		default:
			return false;
		}
	}
	
	/**
	 * Errors are never handled here; returning false leaves them to others.
	 */
	public boolean procError (final Protocol pt)
	{
		return false;
	}
	//设置显示进度参数	
	public void setTimerModule()
	{
		
		Module gauge = (Module) Player.player.getValue("gauge");
		if(gauge==null)
		{
			gauge=new Module();
			Player.player.setValue("gauge",gauge);
		}
		Player.player.drawCollBar=true;
		gauge.setNull(false);
		gauge.set("w", 50);
		gauge.set("h", 5);
		gauge.set("wk", 18077);
		gauge.set("jdt",65535);
		gauge.set("ds", 41193);
		gauge.set("dqjd", 0);
		gauge.set("dqcd", 0);
	}
	
	// 开始采集进度
	private void roleCollectionReady()
	{
		if(Worker.instance.containTask (this,SKILL_WORK_TASK_INMAP))
		{
			return;
		}
		UI.callActionMethod(new Method("!back"));
		if(!MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480() && !MainMIDlet.isNokiaN97())
		{
			MainMIDlet.showPopupBox("gath", null);
		}
		else
		{
			MainMIDlet.showWindow("gath", null);
		}
		setTimerModule();
		Worker.instance.pushTask (this, SKILL_WORK_TASK_INMAP, 0L, 160L);
	}
	
	// 开始拔旗进度
	public void rolePullTheFlagReady()
	{
		PopupBox popupBox = new PopupBox();
		popupBox.name = "createnullpop";
		MainMIDlet.showPopupBox(popupBox);
		setTimerModule();
		// The flag tick adds 1 per call, so the bar takes 100 ticks to fill, against 50 for
		// gathering.
		Worker.instance.pushTask (this, GANG_WORK_TASK_PULL_FLAG, 0L, 100L);
	}
	
	//停止定时任务
	public void stopRoleTimerTask(int timerId)
	{
		Player.player.drawCollBar=false;
		Worker.instance.removeTask (this, timerId);
					
		Module module = (Module) Player.player.getValue("gauge");
		if(module!=null&&!module.isNull())
			module.setNull();
		
		Widget widget = MainMIDlet.getDesktopWidget("gath");
		if(widget != null)
		{
			widget.remove();
		}
		widget = MainMIDlet.getDesktopWidget("createnullpop");
		if(widget != null)
		{
			widget.remove();
		}
	}
	
	@Override
	public void onRemove(int taskID) {
		
	}
	/**
	 * Returns true only when the production screen has gone (make task) or when the flag gauge
	 * reaches 100; every other tick returns false.
	 */
	@Override
	public boolean run(int taskId) {
		Module module;
		int curPro;
		switch(taskId){
			//锻造制作进度
		case SKILL_WORK_TASK_MAKE:
		{
			Screen screen = UI.getCurrentScreen();
			if(!"prgd".equals(screen.name))
			{
				return true;
			}
			final Widget proPopBox = MainMIDlet.getDesktopWidget ("stpr");
			if(proPopBox != null)
			{
				final DataProvider dataProvider = proPopBox.getDataProvider();
				int curgauge = dataProvider.getIntValue ("curgauge");
				int maxgauge = dataProvider.getIntValue ("maxgauge");
				// Adds 2 per tick, so the bar fills in 50 ticks and then holds at its maximum
				// until reply 1543 resets curgauge.
				if (curgauge < maxgauge)
				{
					curgauge += 2;
					
					if(curgauge >= maxgauge)
					{
						//发送请求制成功，进度条100
						curgauge = maxgauge;
						Module module1 = (Module) screen.getDataProvider();
						// Sends quality index 0 when the formula has no choice. Otherwise it sends
						// 1, 2 or 3 for pj0, pj1 or pj2, matched by reference to rdBtonBuf; this
						// is one higher than the 0..2 used in processUpdateSelectPj.
						int selectIdx = 0;
						if(module1.getInt("flag") == 1)
						{
							RadioButton rb0 = (RadioButton) screen.getWidget("pj0");
							RadioButton rb1 = (RadioButton) screen.getWidget("pj1");
							RadioButton rb2 = (RadioButton) screen.getWidget("pj2");
							if(rb0 == rdBtonBuf)
							{
								selectIdx = 1;
							}
							else if(rb1 == rdBtonBuf)
							{
								selectIdx = 2;
							}
							else if(rb2 == rdBtonBuf)
							{
								selectIdx = 3;
							}
							
						}
						logicHandle.createProtocol ((byte) 6, (byte) 7).writeInt(module1.getId()).writeByte(selectIdx).send ();
					}

					dataProvider.setValue ("curgauge", curgauge);
					((Gauge) proPopBox.getWidget ("gaug")).setValue (curgauge,  maxgauge);
					((Gauge) proPopBox.getWidget ("gaug")).setText (curgauge + "");
				}
			}
			return false;
		}
		case SKILL_WORK_TASK_INMAP:
		{
			module=(Module) Player.player.getValue("gauge");
            if(module!=null&&!module.isNull())
            {
            	 curPro=module.getInt("dqjd");
            	 // At 100 the finish request carries skillTagTemp. The percentage then stops
            	 // changing, so the request goes out once per round. The filled length is
            	 // curPro*w/100; for example, 50 with a width of 50 gives 25.
            	 if(curPro<100)
                 {
            		 curPro+=2;
                     if(curPro>=100)
                     {
                    	 curPro=100;
                    	 //发给服务器完成ok信息
                    	 logicHandle.createProtocol ((byte) 6, (byte) 8).writeUTF (skillTagTemp).send ();
                     }
                     module.set("dqjd",curPro);
                     int w=module.getInt("w");
                     module.set("dqcd", curPro*w/100);                     
                 }
            }            
			return false;
		}
		//拔旗所用进度条
		case GANG_WORK_TASK_PULL_FLAG:
		{
			
			module=(Module) Player.player.getValue("gauge");
            if(module!=null&&!module.isNull())
            {
            	 curPro=module.getInt("dqjd");
            	 if(curPro<100)
                 {
            		 curPro+=1;
                     if(curPro>=100)
                     {
                    	 curPro=100;
                     }
                     module.set("dqjd",curPro);
                     int w=module.getInt("w");
                     module.set("dqcd", curPro*w/100); 
                     if(curPro==100)
                     {
                    	 // Sends the player's "npcId" once the bar is full.
                    	 logicHandle.createProtocol((byte) 12, (byte) 27).writeInt(Player.player.getInt("npcId")).send ();
                    	 return true;
                     }
                 }
            }            
			return false;
		}
		}
		return false;
	}
	
	@Override
	public String getTaskName() {
		return "SkillFrameWork";
	}
	/**
	 * The keys that can be bound; this order sets both the send order in "set" and the lines of
	 * "shok".
	 */
	public static final int[] shortKeys = {1,3,7,9};
	/**
	 * Static map from an Integer key to an Integer skill id, shared by every instance and changed
	 * by "set".
	 */
	public static Hashtable batttshortkey = new Hashtable();
}
