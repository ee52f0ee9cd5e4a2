package com.ea.product.frame;

import com.ea.engine.script.Script;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.List;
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
import com.ea.product.module.Item;
import com.ea.product.module.Module;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;
import com.ea.util.MessageCallback;
import com.ea.util.Method;
import com.ea.util.text.StringUtil;

/**
 * <p>Description: 【风险】类</p>
 * @see FrameConstants
 * @see Script
 */
public class RiskFrame implements MessageCallback, ProtocolListener,
    FrameConstants, Constants, ProtocolConstants, WorkerTask {
  /**
   * 唯一实例
   */
  public static RiskFrame instance;
  /**
   * 协议处理器
   */
  public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;
  /**
   * 寻路的WINDOW窗体
   */
  public static Widget finwbox1, finwbox2;
  /**
   * 输入处理数字
   */
  protected int inputNum = 0;
  /**
   * 充值数据提供器
   */
  public DataProvider czDataProvider;

  /**
   * 组织 页签
   */
  protected static String selectGangTabItem = "xx";

  /**
   * 排行榜标签
   */
  protected String topListTag;

  /**
   * 排行榜模块
   */
  protected Module topModule;

  //-----------------------------------------------------------------------------
  //---------------------------风险地图事件处理方法------------------------------
  //-----------------------------------------------------------------------------

  /**
   * 处理bgxl窗体消息
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onBGXLMessage(Object identifier, Object[] arguments) {
    Widget widget = MainMIDlet.getDesktopWidget("bgxl");
    if (widget == null) {
      return false;
    }
    if ("setrhp".equals(identifier)) {
      // The bounds given here must keep each value within byte range, because setbgxl reads these
      // fields back with Byte.parseByte.
      MainMIDlet.initInput("", 1, 99, widget.getWidget("rolehpv"), null);
      return true;
    }
    if ("setrmp".equals(identifier)) {
      MainMIDlet.initInput("", 1, 99, widget.getWidget("rolempv"), null);
      return true;
    }
    if ("setphp".equals(identifier)) {
      MainMIDlet.initInput("", 1, 99, widget.getWidget("pethpv"), null);
      return true;
    }
    if ("setpmp".equals(identifier)) {
      MainMIDlet.initInput("", 1, 99, widget.getWidget("petmpv"), null);
      return true;
    }
    if ("setpzc".equals(identifier)) {
      MainMIDlet.initInput("", 1, 99, widget.getWidget("petzcv"), null);
      return true;
    }
    if (MainMIDlet.inputVirtualKeybordListener(identifier, arguments)) {
      return true;
    }
    if ("onac".equals(identifier)) {
      ActionWidget inputW = MainMIDlet.getInputWidget();
      if (inputW != null) {
        return true;
      }
      return true;
    }
    if ("setbgxl".equals(identifier)) {
      Protocol pt = logicHandle.createProtocol((byte) 2, (byte) 23);
      ActionWidget actWidget = (ActionWidget) widget.getWidget("rolehp");
      TextField inputNum = (TextField) widget.getWidget("rolehpv");
      // Builds seven bytes whose order must match what the receiver of (2, 23) reads: role hp,
      // role mp, pet hp, pet mp, pet zc, then the zdxg and zdbz flags. An unchecked option is sent
      // as -1.
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("rolemp");
      inputNum = (TextField) widget.getWidget("rolempv");
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("pethp");
      inputNum = (TextField) widget.getWidget("pethpv");
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("petmp");
      inputNum = (TextField) widget.getWidget("petmpv");
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("petzc");
      inputNum = (TextField) widget.getWidget("petzcv");
      pt.writeByte(actWidget.isSelected() ?
                   Byte.parseByte(((ActionWidget) inputNum).getText()) : -1);
      actWidget = (ActionWidget) widget.getWidget("zdxg");
      pt.writeByte(actWidget.isSelected() ? 1 : -1);
      actWidget = (ActionWidget) widget.getWidget("zdbz");
      pt.writeByte(actWidget.isSelected() ? 1 : -1);
      pt.send();
      return true;
    }
    return false;
  }

  /**
   * 输入充值卡号和充值密码
   * @param identifier
   * @param arguments
   */
  private boolean onRechargeNumberAndPsdMessage(Object identifier,
      Object[] arguments) {
    Widget screen = null;
    // On Nokia N97 and both Android variants the recharge form is shown as a popup box, so it is
    // looked up there. Elsewhere it is the current screen.
    if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()) {
      screen = UI.getCurrentScreen();
    } else {
      screen = UI.getTopPopupBox();
    }

    // Only the rech form handles recharge. Any other top widget leaves the message unhandled.
    if (screen != null && "rech".equals(screen.name)) {
      if ("recharge".equals(identifier)) {
        DataProvider dataProvider = screen.getDataProvider();
        String cardNumber = ((TextField) screen.getWidget("num")).getText();
        String psd = ((TextField) screen.getWidget("psd")).getText();
        // Empty fields are reported before the form is closed, so the user can still correct them.
        if (cardNumber == null || "".equals(cardNumber)) {
          MainMIDlet.info("Số thẻ nạp không thể để trống");
          return true;
        }
        if (psd == null || "".equals(psd)) {
          MainMIDlet.info("Mật khẩu thẻ nạp không thể để trống");
          return true;
        }
        // The form is closed before sending, and the way it is closed must match how it was found
        // above.
        if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()) {
          UI.callActionMethod(new Method("!back"));
        } else {
          screen.remove();
        }
        // Field order for (20, 2): channel type, item id as a short, money as an int, card number,
        // password.
        logicHandle.createProtocol((byte) 20, (byte) 2).writeUTF(
            dataProvider.getStringValue("type")).writeShort(dataProvider.
            getIntValue("id")).writeInt(dataProvider.getIntValue("money")).
            writeUTF(cardNumber).writeUTF(psd).send();
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * 选择支付方式
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  public boolean onRechargeZcfsMessage(Object identifier, Object[] arguments) {

    return false;
  }

  /**
   * 对充值列表项进行处理
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRechargeListMessage(Object identifier,
                                          Object[] arguments) {
    Widget screen = UI.getCurrentScreen();
    if ("paylt".equals(screen.name)) {
      DataProvider dataProvider = screen.getDataProvider();
      if ("select".equals(identifier)) {
        // arguments[0] carries the picked entry. The list's title, type and opt are copied onto it
        // so the next form or request sees them.
        DataProvider tempData = (DataProvider) arguments[0];
        tempData.setValue("title", dataProvider.getStringValue("title"));
        tempData.setValue("type", dataProvider.getStringValue("type"));
        String option = dataProvider.getStringValue("opt");
        tempData.setValue("opt", option);
        if ("scn".equals(option)) {
          if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {
            screen = (Screen) MainMIDlet.showAuto("rech", tempData);
            Text titleText = (Text) screen.getWidget("title");
            titleText.setText(titleText.getText().substring(1));
          } else {
            screen = MainMIDlet.showPopupBox("rech", tempData);
          }
          // The desc template takes the money and then the jyb value, in that order.
          String desc = StringUtil.format(dataProvider.getStringValue("desc"),
                                          new String[] {
                                          tempData.getStringValue("money"),
                                          tempData.getStringValue("jyb")});
          ((TextArea) screen.getWidget("box")).setText(desc);
        }
        else if ("brw".equals(option)) {
          String[] prams = StringUtil.split(tempData.getStringValue("pram"), '|');
          for (int i = 0; i < prams.length; i++) {
            String[] detail = StringUtil.split(prams[i], ":=");
            if ("url".equals(detail[0])) {
              MainMIDlet.platformRequestUrl("http://" + detail[1]);
              return true;
            }
          }
          return true;
        }
        else if ("clt".equals(option)) {
          // Confirming calls hfcz with the paylt data. The second button only closes the alert.
          MainMIDlet.alert(StringUtil.format(dataProvider.getStringValue("desc"),
                                             new String[] {
                                             tempData.getStringValue("money"),
                                             tempData.getStringValue("jyb")}),
                           new String[] {"Xác nhận", "Quay lại"},
                           new String[] {"hfcz(#paylt.datapd)", "close"});
        }
        else if ("sms".endsWith(option)) {
          logicHandle.createProtocol((byte) 20, (byte) 6).
              writeUTF(tempData.getStringValue("money")).writeUTF(MainMIDlet.
              getPhoneNum()).send();

        }
        else if ("pop".endsWith(option)) {
          // czDataProvider holds the channel chosen in onRechargeChannelMessage, so this branch
          // expects a channel to have been picked first.
          if ("dxyhk".equals(czDataProvider.getStringValue("type"))) {
            logicHandle.createProtocol((byte) 20, (byte) 7).
                writeUTF(tempData.getStringValue("money")).writeUTF(
                    MainMIDlet.getPhoneNum()).send();
          }
        }
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * 充值频道的点击事件
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRechargeChannelMessage(Object identifier,
                                             Object[] arguments) {
    Screen screen = UI.getCurrentScreen();
    // Channel clicks are handled only while the risk screen is current.
    if (!"risk".equals(screen.name)) {
      return false;
    }
    else {
      if ("cz".equals(identifier)) {
        // Keeps the chosen channel for later list handling. A null entry consumes the message
        // without sending anything.
        czDataProvider = (DataProvider) arguments[0];
        if (czDataProvider == null) {
          return true;
        }
        System.out.println("====>" + czDataProvider.getStringValue("type"));
        logicHandle.createProtocol((byte) 20, (byte) 1).
            writeUTF(czDataProvider.getStringValue("type")).send(); //发送支付方式的协议
        return true;
      }
    }
    return false;
  }

  /**
   * 风险地图快捷键处理
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRiskShortKey(Object identifier, Object[] arguments) {
    if ("shrm".equals(identifier)) {
      // Both flags hold 0 or 1 and each is inverted on its own. If they differ, they stay
      // opposite: hpmp 1 and map 0 become 0 and 1.
      RiskScene.isOpenHpMp = (RiskScene.isOpenHpMp == 0) ? 1 : 0;
      RiskScene.isOpenMap = (RiskScene.isOpenMap == 0) ? 1 : 0;
      // Stored in user properties and saved, so the choice outlives this session.
      MainMIDlet.userProperty.set("uhmp", RiskScene.isOpenHpMp);
      MainMIDlet.userProperty.set("umap", RiskScene.isOpenMap);
      MainMIDlet.saveSettings();
      return true;
    }
    if ("snrn".equals(identifier)) {
      RiskScene.risk.showRoleNpcName();
      RiskScene.risk.showRoleAnmt();
      MainMIDlet.userProperty.set("oname", RiskScene.isOpenName);
      MainMIDlet.userProperty.set("oname", RiskScene.isOpenAnmt);
      MainMIDlet.saveSettings();
      return true;
    }
    return false;
  }

  //-----------------------------------------------------------------------------
  //---------------------------风险地图NPC方法------------------------------
  //-----------------------------------------------------------------------------
  /**
   * NPC列表处理事件
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRiskNpcList(Object identifier, Object[] arguments) {
    PopupBox curPopupBox = UI.getTopPopupBox();
    if (curPopupBox != null && "npcl".equals(curPopupBox.name)) {
      if ("findnpc".equals(identifier)) {
        DataProvider data = (DataProvider) arguments[0];
        int mapid = data.getIntValue("mapid");
        // Boxed because sendFindWay takes Integer coordinates.
        Integer x = new Integer(data.getIntValue("x"));
        Integer y = new Integer(data.getIntValue("y"));
        sendFindWay(mapid, x, y); //发送自动寻路协议
        return true;
      }
      return false;
    }
    return false;
  }

  //-----------------------------------------------------------------------------
  //---------------------------人物属性,道具栏方法------------------------------
  //-----------------------------------------------------------------------------
  /**
   * 使用道具
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onRiskUseProp(Object identifier, Object[] arguments) {
    PopupBox curPopupBox = UI.getTopPopupBox();
    if (curPopupBox != null && "uspop".equals(curPopupBox.name)) {
      if ("uspr".equals(identifier)) {
        // A non-Module argument, including null, sends a bare (5, 6) request instead of using an
        // item.
        if (arguments[0] != null && arguments[0] instanceof Module) {
          Item temp = (Item) ( (Module) arguments[0]).getValue("item");
          riskUseprop(temp);
        }
        else {
          logicHandle.createProtocol((byte) 5, (byte) 6).
              send();
        }
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * 风险使用道具
   * @param riskItem Item
   */
  protected void riskUseprop(Item riskItem) {
    int porpId = riskItem.getId();
    // The server is told about the use first. The item's clesp script then runs locally with the
    // player as its action handler.
    logicHandle.createProtocol((byte) 5, (byte) 3)
        .writeInt(porpId).send();
    String scriptContent = riskItem.getString("clesp");
    // An item with an empty script only sends the request.
    if (!"".equals(scriptContent)) {
      Script script = new Script(riskItem.getName(),
                                 scriptContent, riskItem);
      script.setActionHandler(Player.player);
      script.execute(false);
    }
  }

  //-----------------------------------------------------------------------------
  //---------------------------世界地图方法------------------------------
  //-----------------------------------------------------------------------------


  /**
   * 世界地图事件处理
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onWorldMapMessage(Object identifier, Object[] arguments) {
    Widget currentScr = MainMIDlet.getDesktopWidget("wmap");
    if (currentScr == null) {
      return false;
    }
    if ("wmpb".equals(identifier)) { //返回按钮
      // The world map is freed before navigating back so it does not stay loaded.
      RiskScene.risk.freeWorldMap();
      UI.callActionMethod(new Method("!back"));
      return true;
    }
    if ("menu".equals(identifier)) { //菜单按钮
      PopupBox box = ( (Screen) currentScr).getBufferPopupBox("menu");
      MainMIDlet.showPopupBox(box);
      return true;
    }
    if ("mapm".equals(identifier)) { //弹出菜单($menu)上的"标记"菜单
      logicHandle.createProtocol((byte) 3, (byte) 6).writeUTF(
          RiskScene.risk.getCurrtElName()).send();
      return true;
    }
    if ("findw".equals(identifier)) { //弹出菜单($menu)上的"寻路"菜单
      logicHandle.createProtocol((byte) 3, (byte) 7).
          writeUTF(RiskScene.risk.getCurrtElName()).send();
      return true;
    }
    if ("senf".equals(identifier)) { //弹出寻路确认后，发送寻路请求
      // The confirm passes map id, x and y as strings in that order.
      int mapid = Integer.parseInt( (String) arguments[0]);
      Integer mapx = Integer.valueOf( (String) arguments[1]);
      Integer mapy = Integer.valueOf( (String) arguments[2]);
      // The map is freed and the risk screen restored before the path request is sent.
      RiskScene.risk.freeWorldMap();
      MainMIDlet.setCurrentScreen(instance.getRiskScreen());
      sendFindWay(mapid, mapx, mapy); //发送寻路协议
      return true;
    }

    return false;
  }

  //-----------------------------------------------------------------------------
  //--------------------------- 清除NPC方法-------------------------------------
  //-----------------------------------------------------------------------------

  /**
   * 确保消除WINDOW
   */
  public static void removeWindowNpc() {
    MainMIDlet.removeAllPopupBox();
    // Checked before removeAllWindow, which would also remove tkzy and lose the fact that it was
    // open.
    Widget widget = MainMIDlet.getDesktopWidget("tkzy");
    boolean isadd = (widget != null);
    MainMIDlet.removeAllWindow();
    if (isadd) { //关闭前有tkzy窗口时，重新显示该窗口
      instance.showTaskZyWindow();
    }
  }

  /**
   * 清除寻路
   */
  public static void freeFind1Way() {
    // Both boxes are removed and their fields nulled so later checks see no find-way window. The
    // stored path is cleared as well.
    if (finwbox1 != null) {
      finwbox1.remove();
    }
    finwbox1 = null;
    if (finwbox2 != null) {
      finwbox2.remove();
    }
    finwbox2 = null;
    freeWayVec();
  }

  /**
   * 寻路WINDOW事件处理
   * @param identifier Object
   * @param arguments Object[]
   * @return boolean
   */
  protected boolean onFindWayMessage(Object identifier, Object[] arguments) {
    if ("efind".equals(identifier)) {
      freeFind1Way();
      if (RiskScene.risk != null) { //停止玩家寻路
        RiskScene.risk.stopPlayer();
      }
      return true;
    }
    if ("cfind".equals(identifier)) {
      // Only the team leader may continue a path. Anyone else has the search stopped.
      if (!Player.player.isLeader()) { //如果不是队长不继续寻路
        freeFind1Way();
        if (RiskScene.risk != null) { //停止玩家寻路
          RiskScene.risk.stopPlayer();
        }
        return true;
      }
      // Relies on finwbox2 being shown whenever cfind arrives.
      finwbox2.remove();
      finwbox2 = null; //清除寻路缓冲窗体
      // The wait window is shown only when a further path segment exists.
      boolean ishavePacth = continueFindWay(); //继续寻路
      if (ishavePacth) { //如果有路径，显示缓冲窗口
        // Touch devices get a window; other devices get a popup box.
        if (MainMIDlet.isTouchSupport()) {
          finwbox1 = MainMIDlet.showWindow("fnwy", null);
        } else {
          finwbox1 = MainMIDlet.showPopupBox("fnwy", null);
        }
      }
      return true;
    }
    return false;
  }

  //-----------------------------------------------------------------------------
  //---------------------------帮会分页方法------------------------------
  //-----------------------------------------------------------------------------
  public void showFactionFrame() {
    // "xx" marks that no tab is selected yet.
    selectGangTabItem = "xx"; //初始状态没有选中分页
    MainFrame.instance.resetPagePram(); //恢复页签
    MainMIDlet.showAuto("gang", null); //显示布署好的帮会窗体
    // Requests the gang data with an argument of 0 after the window is shown.
    logicHandle.createProtocol((byte) 12, (byte) 13).writeInt(
        0).send();
  }

  //-----------------------------------------------------------------------------
  //---------------------------排行榜方法----------------------------------------
  //-----------------------------------------------------------------------------
  public void showTopListFrame() {
    // The ranking always opens on the grade tab with no module selected.
    topListTag = "grade";
    topModule = null;
    Widget widget = MainMIDlet.showAuto("pslt", null);
    MainFrame.instance.resetPagePram( (List) widget.getWidget("list")); //恢复页签
    // Android sets the tab items and requests the page directly. N97 and Android480 only request
    // it. Other devices fire the grade list item's action instead.
    if (MainMIDlet.isAndroid()) {
      ((ActionWidget) widget.getWidget("phbty")).setText("Cấp độ cá nhân");
      setTopListItem(widget, topListTag);
      sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());
    } else if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()) {
      ((ActionWidget) widget.getWidget("phbty")).setText("Cấp độ cá nhân");
      sendTopListProtocol(topListTag, MainFrame.instance.getCurPageBeq());
    }
    else {
      ListItem listItem = (ListItem) widget.getWidget(topListTag);
      listItem.processActionEvent();
    }
  }
}
