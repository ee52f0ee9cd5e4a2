/*
 * Runs the in-game tutorial guides by reacting to message identifiers sent from popups and
 * screens. A guide begins with "go" and a guide key, then walks through a chain of popups and
 * hands each step to SkillFrame, BattleFrame, RoleFrame or the current BattleScene. The
 * guideProcess flag marks a guide as running. procSucc acts on a server reply only while the flag
 * is set, so guide 3's "gdxxjn" sets it before sending its request. onMessage tries "guideAction"
 * and then each guide's handler in turn, stopping at the first handler that claims the identifier.
 */
package com.ea.product.frame;

import com.ea.engine.ui.widget.Widget;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.world.BattleScene;
import com.ea.product.world.Player;
import com.ea.util.MessageCallback;

public class GuideFrame implements MessageCallback, ProtocolListener, FrameConstants, Constants,
		ProtocolConstants {

	/**
	 * Stays null until the first getInstance call creates it. Later calls return that same object.
	 */
	public static GuideFrame instance;

	/**
	 * Reads MainMIDlet.logicHandle once, when this class is initialized, so a later assignment to
	 * that field is not seen here.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	/**
	 * True while a guide is running. procSucc ignores every reply while it is false.
	 */
	public boolean guideProcess;

	public static GuideFrame getInstance() {
		if (instance == null) {
			instance = new GuideFrame();
		}
		return instance;
	}

	/**
	 * An identifier claimed by an earlier handler never reaches a later one, so identifiers must
	 * stay distinct across guides. A false return leaves the message for the caller to pass on.
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {
		if ("guideAction".equals(identifier)) {
			operateGuideOver();
			return true;
		}
		if (goGuideMessage(identifier, arguments)) {
			return true;
		}
		if (onGuide2Message(identifier, arguments)) {
			return true;
		}
		if (onGuide3Message(identifier, arguments)) {
			return true;
		}
		if (onGuide4Message(identifier, arguments)) {
			return true;
		}
		if (onGuide5Message(identifier, arguments)) {
			return true;
		}
		if (onGuide6Message(identifier, arguments)) {
			return true;
		}
		if (onGuide7Message(identifier, arguments)) {
			return true;
		}
		return false;
	}

	/**
	 * arguments must be non-null and hold at least one element, or arguments[0] throws. Guides 3
	 * and 4 do not set the flag here. Guide 4 opens its popup only when a battle exists, yet it
	 * still claims the message.
	 */
	protected boolean goGuideMessage(Object identifier, Object[] arguments) {
		if (!"go".equals(identifier)) {
			return false;
		}
		if ("guid2".equals(arguments[0])) {
			setGuideProcess(true);
			MainMIDlet.showPopupBox("guid21", null);
			return true;
		}
		if ("guid3".equals(arguments[0])) {
			MainMIDlet.showPopupBox("guid31", null);
			return true;
		}
		if ("guid4".equals(arguments[0])) {
			if (BattleScene.battle != null) {
				BattleScene.battle.setGuide(true);
				MainMIDlet.showPopupBox("guid41", null);
			}
			return true;
		}
		if ("guid5".equals(arguments[0])) {
			setGuideProcess(true);
			MainMIDlet.showPopupBox("guid51", null);
			return true;
		}
		if ("guid6".equals(arguments[0])) {
			setGuideProcess(true);
			MainMIDlet.showPopupBox("guid61", null);
			return true;
		}
		if ("guid7".equals(arguments[0])) {
			setGuideProcess(true);
			MainMIDlet.showPopupBox("guid71", null);
			return true;
		}
		return false;
	}

	protected boolean onGuide2Message(Object identifier, Object[] arguments) {
		if ("gdmn1".equals(identifier)) {
			MainMIDlet.showPopupBox("guid22", null);
			return true;
		}
		if ("gdmn2".equals(identifier)) {
			MainMIDlet.showPopupBox("guid23", null);
			return true;
		}
		if ("gdmn3".equals(identifier)) {
			MainMIDlet.showPopupBox("guid24", null);
			return true;
		}
		if ("gdrlif".equals(identifier)) {
			// Opens the "rlif" screen for Player.player before the next popup is shown.
			MainMIDlet.showAuto("rlif", Player.player);

			MainMIDlet.showPopupBox("guid25", null);
			return true;
		}
		if ("gdupgrd".equals(identifier)) {
			// Guide 2 ends here. The flag is cleared and request 2/5 is sent with an empty body.
			setGuideProcess(false);
			logicHandle.createProtocol((byte) 2, (byte) 5).send();
			return true;
		}
		return false;
	}

	protected boolean onGuide3Message(Object identifier, Object[] arguments) {
		if ("gdxxjn".equals(identifier)) {
			// The flag must be set before the send, because procSucc drops the reply whenever the
			// flag is false.
			setGuideProcess(true);
			logicHandle.createProtocol((byte) 6, (byte) 10).setListener(this)
					.send();
			return true;
		}
		if ("gdmm1".equals(identifier)) {
			// Passes the "stud" study step to SkillFrame with the argument "0".
			SkillFrame.instance.onSkillStudyMessage("stud", new String[] { "0" });

			MainMIDlet.showPopupBox("guid33", null);
			return true;
		}
		if ("gdxxxf".equals(identifier)) {
			SkillFrame.instance.onSkillStudyMessage("stuxf", null);
			// the step learns what gdmm1's heart method dialog offers: the dialog goes with it
			Widget alert = MainMIDlet.getDesktopWidget(POP_SYSTEM_ALERT);
			if (alert != null) {
				alert.remove();
			}
			return true;
		}
		return false;
	}

	protected boolean onGuide4Message(Object identifier, Object[] arguments) {
		if ("gduskil".equals(identifier)) {
			// Expects BattleScene.battle and the buffered "rome" widget to exist, since neither is
			// checked for null here.
			BattleFrame.instance.getBattleScreen().getBufferWidget("rome").remove();
			BattleScene.battle.showSkilScreen();
			MainMIDlet.showPopupBox("guid42", null);
			return true;
		}
		if ("gduesk".equals(identifier)) {
			BattleFrame.instance.setGuidSkillB();
			MainMIDlet.showPopupBox("guid43", null);
			return true;
		}
		if ("gdskiatt".equals(identifier)) {
			if (BattleScene.battle != null) {
				// Sends the battle the same key event that "gdpatt" sends.
				BattleScene.battle.onKeyEvent(0, (byte) 10, 16);
			}
			// The next guide popup appears only when the player has an attacking pet; else the
			// guide ends here.
			if (Player.player.getAttPet() != null) {
				MainMIDlet.showPopupBox("guid44", null);
			} else if (BattleScene.battle != null) {
				BattleScene.battle.setGuide(false);
			}
			return true;
		}
		if ("gdatt".equals(identifier)) {
			BattleFrame.instance.getBattleScreen().getBufferWidget("peme").remove();
			// After the "peme" widget is removed, the battle goes back to CHOOSE_STATE so the
			// player can pick an action.
			BattleScene.battle.setState(BattleScene.CHOOSE_STATE);

			MainMIDlet.showPopupBox("guid45", null);
			return true;
		}

		if ("gdpatt".equals(identifier)) {
			// Guide 4's last step sends the key event first and then releases the battle's guide
			// mode.
			BattleScene.battle.onKeyEvent(0, (byte) 10, 16);
			BattleScene.battle.setGuide(false);
			return true;
		}
		return false;
	}

	protected boolean onGuide5Message(Object identifier, Object[] arguments) {
		if ("gd52".equals(identifier)) {
			MainMIDlet.showPopupBox("guid52", null);
			return true;
		}
		if ("gd53".equals(identifier)) {
			MainMIDlet.showPopupBox("guid53", null);
			return true;
		}
		if ("gdskil".equals(identifier)) {
			// Opens SkillFrame's "skll" screen before the popup that explains it.
			SkillFrame.instance.goScreenMessage("go", new String[] { "skll" });
			MainMIDlet.showPopupBox("guid54", null);
			return true;
		}
		if ("gd55".equals(identifier)) {
			SkillFrame.instance.onSkillMessage("menu", new String[] { "rosk" });
			MainMIDlet.showPopupBox("guid55", null);
			return true;
		}
		// "use" comes here only when no frame before this one took it (SkillFrame does on the
		// skill screen), so guide 5's last popup ends it with "guideAction". Guide 6 ends at
		// "gd64e" and guide 7 ends at "gobg".
		if ("use".equals(identifier)) {
			SkillFrame.instance.onSkillMessage("use", null);
			setGuideProcess(false);
			return true;
		}

		return false;
	}

	protected boolean onGuide6Message(Object identifier, Object[] arguments) {
		if ("gd62".equals(identifier)) {
			MainMIDlet.showPopupBox("guid62", null);
			return true;
		}
		if ("gd63".equals(identifier)) {
			MainMIDlet.showPopupBox("guid63", null);
			return true;
		}
		if ("gd64".equals(identifier)) {
			MainMIDlet.showPopupBox("guid64", null);
			return true;
		}
		if ("gd64e".equals(identifier)) {
			// Guide 6 ends by opening RoleFrame's "rlpg" screen and clearing the flag.
			RoleFrame.instance.goScreenMessage("go", new String[] { "rlpg" });
			setGuideProcess(false);
			return true;
		}
		return false;
	}

	protected boolean onGuide7Message(Object identifier, Object[] arguments) {
		if ("gd72".equals(identifier)) {
			MainMIDlet.showPopupBox("guid72", null);
			return true;
		}
		if ("gd73".equals(identifier)) {
			MainMIDlet.showPopupBox("guid73", null);
			return true;
		}
		if ("gd74".equals(identifier)) {
			MainMIDlet.showPopupBox("guid74", null);
			return true;
		}
		if ("gobg".equals(identifier)) {
			// Request 2/23 carries seven bytes in a fixed order: four 80s, one 60, then two 1s.
			Protocol pt = logicHandle.createProtocol((byte) 2,
					(byte) 23);
			pt.writeByte(80).writeByte(80).writeByte(80).writeByte(80);
			pt.writeByte(60);
			pt.writeByte(1).writeByte(1);
			pt.send();
			setGuideProcess(false);
			// Removes the "opmn" desktop widget if it is open. If it is absent, nothing more
			// happens.
			Widget wid = MainMIDlet.getDesktopWidget("opmn");
			if (wid != null) {
				wid.remove();
			}
			return true;
		}
		return false;
	}

	/**
	 * With the flag set, command 1546 clears the flag first, then lets SkillFrame handle the
	 * reply, then shows guide 3's next popup. Every other command returns false.
	 */
	public boolean procSucc(Protocol pt) {
		if (!guideProcess) {
			return false;
		}
		switch (pt.combineCommand()) {
		case 1546: {
			setGuideProcess(false);
			SkillFrame.instance.procSucc(pt);
			MainMIDlet.showPopupBox("guid32", null);
			return true;
		}
		}

		return false;
	}

	/**
	 * Errors are never claimed here, so a failed guide request leaves guideProcess as it was.
	 */
	public boolean procError(Protocol pt) {
		return false;
	}

	public void setGuideProcess(boolean guideProcess) {
		this.guideProcess = guideProcess;
	}

	public void showOperateGuide(String content, Widget referWidget,
			Widget removeReferWidget) {

	}
	/**
	 * "guideAction", a guide popup's "Bỏ qua": the guide ends there, as at its last step, and guide
	 * 4's hold on the battle's round timer ends with it.
	 */
	public void operateGuideOver() {
		setGuideProcess(false);
		if (BattleScene.battle != null) {
			BattleScene.battle.setGuide(false);
		}
	}
}
