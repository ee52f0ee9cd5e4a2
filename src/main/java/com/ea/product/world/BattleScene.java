/*
 * Runs one turn-based battle on the client. It places both teams on a fixed grid, counts down each
 * round's command window, and turns menu and target choices into battle command protocols. It then
 * plays back the action records that come back. Replies from the server, or in single mode from
 * SingleBattle, are queued by addPtVec; the main worker tick dequeues them in WAIT_STATE, reads
 * one record at a time with doOneInfo and animates it through runProcess. Positions 0–8 are
 * oneTeam and 9–17 twoTeam, mirrored across 9 when ischange is set, and a pet sits four slots
 * after its owner.
 */
package com.ea.product.world;

import com.ea.engine.core.EaConstants;
import com.ea.engine.core.InteractionListener;
import com.ea.engine.model.AnimationModel;
import com.ea.engine.model.M;
import com.ea.engine.model.PatternModel;
import com.ea.engine.ui.DataProvider;
import com.ea.engine.ui.UI;
import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.Label;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.Screen;
import com.ea.engine.ui.widget.TextArea;
import com.ea.engine.ui.widget.Widget;
import com.ea.engine.worker.Worker;
import com.ea.engine.worker.WorkerTask;
import com.ea.io.net.Protocol;
import com.ea.io.net.ProtocolHandle;
import com.ea.io.net.ProtocolListener;
import com.ea.product.Constants;
import com.ea.product.MainMIDlet;
import com.ea.product.frame.BattleFrame;
import com.ea.product.frame.FrameConstants;
import com.ea.product.frame.ItemFrame;
import com.ea.product.frame.MainFrame;
import com.ea.product.frame.ProtocolConstants;
import com.ea.product.frame.RiskFrame;
import com.ea.product.module.Config;
import com.ea.product.module.Item;
import com.ea.product.module.Itemz;
import com.ea.util.Log;
import com.ea.util.graphics.GraphicsUtil;
import com.ea.util.structure.LinkedHashtable;
import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene is itself the worker task for the main tick and both countdowns, the interaction
 * listener for keys and pointer, and a protocol listener whose two callbacks report nothing as
 * handled.
 */
public class BattleScene
		implements Constants, FrameConstants, WorkerTask, ProtocolConstants,
		InteractionListener, ProtocolListener {
	/**
	 * Captured from MainMIDlet when the class loads; the command protocols of this scene are built
	 * on it, some through MainMIDlet.logicHandle directly.
	 */
	public static ProtocolHandle logicHandle = MainMIDlet.logicHandle;

	/**
	 * The live scene that other frames reach through this static; battleFree sets it back to null.
	 */
	public static BattleScene battle = null;

	public static final int INTERACTION_BATTLE = 1;

	/**
	 * Static, so once the constructor raises it to 72 on Android every later scene keeps the
	 * faster speed; setTeamOne, setTeamTwo and callPet apply it to every fighter they place.
	 */
	public static byte FIGHT_MOVE_SPEED = 48;

	/**
	 * Two x columns for oneTeam: index 0 for slots 0–3 and index 1 for slots 4–7; twoTeamPosX has
	 * the same layout on the other side.
	 */
	private int[] oneTeamPosX;
	private int[] twoTeamPosX;
	/**
	 * Four row y values shared by both teams; a slot's row is its index modulo 4.
	 */
	private int[] teamPosY;
	/**
	 * Team centre points (x, y of the second row), used for formation animations and the group
	 * skill animation magMu.
	 */
	private int[] teamOneCent;
	private int[] teamTwoCent;
	/**
	 * Nine-slot team arrays indexed by battle position (twoTeam by position minus 9); slot 8 is
	 * never filled by setTeamOne or setTeamTwo and every team loop skips it.
	 */
	private Entity[] oneTeam;
	private Entity[] twoTeam;

	/**
	 * Pixel offset between a target and the spot an attacker walks to, and the step length of an
	 * escape attempt.
	 */
	private final int TP_BATTLE_DISTANCE = 40;

	/**
	 * Inner ids the Worker passes back to run and onRemove; each tells which of the scene's tasks
	 * is ticking.
	 */
	private static final int TIME_TASK_BATTLEMAIN = 0;
	public static final int TIME_TASK_TIME40 = 1;
	public static final int TIME_TASK_TIME5 = 2;
	public static final int TIME_TASK_BATTLEEND = 3;

	private static final int TIME40 = 40;

	/**
	 * Only three one-second ticks, used while iszidong is set, against TIME40 for a manual round.
	 */
	private static final int TIME5 = 3;

	/**
	 * Seconds left in the current countdown; -1 hides the counter in paint and keeps onRemove from
	 * issuing default commands.
	 */
	private int time = TIME40;

	/**
	 * Round number drawn at the top; the constructor starts it at the id it is given and roundOver
	 * adds one per round.
	 */
	public int round = 1;

	private boolean issingle = false;

	/**
	 * Set by roundOver; the next main tick flushes effects and calls roundInit, which reopens the
	 * menu.
	 */
	private boolean haveshowmenu = false;

	/**
	 * Size of each team array and the first twoTeam position; a server position p maps to
	 * twoTeam[p - 9] when p is 9 or more.
	 */
	public static final int TEAM_MORE = 9;

	/**
	 * Static layout values that initBattlePos reads in the constructor, so they need their screen
	 * values before a scene is built; the round and time positions only take effect the first time
	 * initPng loads their patterns.
	 */
	public static int BATTLE_WIDTH = 0;

	public static int BATTLE_HEIGHT = 0;

	public static int BATTLE_ROUND_X = 0;

	public static int BATTLE_ROUND_Y = 0;

	public static int BATTLE_TIME_X = 0;

	public static int BATTLE_TIME_Y = 0;

	/**
	 * Current input or playback phase; see setState for what each value triggers.
	 */
	private int state = 0;

	public static final int MENU_STATE = 0;

	public static final int CHOOSE_STATE = 1;

	public static final int WAIT_STATE = 2;

	public static final int ANIM_STATE = 3;

	public static final int CATCHPET_STATE = 4;

	public static final int PROTECT_STATE = 5;

	public static final int PROP_STATE = 6;

	public static final int SKILL_STATE = 7;

	/**
	 * The role's command is chosen and a living pet still has to choose; WAIT_STATE follows once
	 * the pet has acted.
	 */
	public static final int WAIT_STATE_2 = 8;

	/**
	 * Last command built for the role and for the pet; in single mode role_pt is kept unsent until
	 * the pet's command is ready so both go to SingleBattle together.
	 */
	private Protocol role_pt;
	private Protocol pet_pt;

	/**
	 * Cursor over battle positions: 0–7 for oneTeam, 9–16 for twoTeam; paint draws the hand
	 * animation above it in the choose states.
	 */
	private int choose_index;
	/**
	 * Slot of the player's own role in oneTeam, found by setTeamOne; its pet is always at this
	 * index plus 4.
	 */
	private int current_role_index = 1;

	/**
	 * Which fighter the open menu commands: 0 for the role, 1 for the pet; most command setters
	 * branch on it.
	 */
	private int role_pet_ope;

	/**
	 * Skill or prop picked from the menu for the current round; a picked prop is subtracted from
	 * the package clone in setProp and roundInit adds it back unless a PROP_USE record cleared the
	 * field.
	 */
	private Item roleskill;
	private short rolepageid;
	private Itemz roleprop;

	private Item petSkill;
	private short petpageid;
	private Itemz petprop;

	/**
	 * Catches by this role that succeeded in this battle, added to the pet count when
	 * catchPetJudge checks capacity.
	 */
	private int catchPetNum = 0;

	public Vector catchPetVec;

	public Vector singleBprop;

	/**
	 * Static flag for repeated automatic commands; it survives between scenes until cancelAtt,
	 * setView or the 20-round limit in run clears it.
	 */
	public static boolean iszidong = false;

	private boolean isEndBattle = false;

	private final int monsterW = 50;
	private int monsterH;

	/**
	 * While set, the 40-second countdown stops falling and showSkilScreen records the first skill
	 * as guideSkill.
	 */
	private boolean isGuide = false;
	private Item guideSkill;

	private boolean isView = false;

	/**
	 * Non-null only while a ZH (call pet) record plays; callPet waits for it to finish, and paint
	 * draws it at the pet slot.
	 */
	private AnimationModel callPet;

	/**
	 * Hand cursor, shared by all scenes and loaded once by initPng.
	 */
	private static AnimationModel choose;

	/**
	 * Static images and patterns loaded once by initPng and kept for later battles.
	 */
	public static PatternModel time_pic;

	public static PatternModel boutNum;

	public static Image ready_ok;

	public static Image att_bao;

	public static PatternModel batHpnu;

	public void setGuide(boolean bool) {
		isGuide = bool;
	}

	public void setBattleEnd(boolean bool) {
		isEndBattle = bool;
	}

	public Item getGuidSkil() {
		return guideSkill;
	}

	/**
	 * Switches spectator mode. Entering it hides the ch1 and ch2 widgets, stops automatic play and
	 * its popup, resets BATTLE_CONT and shows viewBattle; leaving it shows ch1 and ch2 and hides
	 * viewBattle.
	 */
	public void setView(boolean isV) {
		isView = isV;
		Widget ch1 = BattleFrame.getInstance().getBattleScreen()
				.getWidget("ch1");
		Widget ch2 = BattleFrame.getInstance().getBattleScreen()
				.getWidget("ch2");
		if (isView) {
			if (ch1 != null) {
				ch1.setVisible(false);
			}
			if (ch2 != null) {
				ch2.setVisible(false);
			}
			iszidong = false;
			if (zidongbox != null) {
				zidongbox.remove();
				zidongbox = null;
			}
			// The automatic-play popup comes from the screen's buffer and is taken off the screen
			// only if it is showing.
			Widget box = BattleFrame.instance.getBattleScreen().getBufferWidget(
					"zdba");
			if (box.isVisible()) {
				box.remove();
			}
			BattleFrame.BATTLE_CONT = 0;
			BattleFrame.instance.viewBattle.setVisible(true);
		} else {
			if (ch1 != null) {
				ch1.setVisible(true);
			}
			if (ch2 != null) {
				ch2.setVisible(true);
			}
			BattleFrame.instance.viewBattle.setVisible(false);
		}
	}

	public boolean isView() {
		return isView;
	}

	/**
	 * True from doOneInfo until runProcess finishes that record; the main tick starts the next
	 * record only while it is false.
	 */
	private boolean isdoing = false;

	/**
	 * Sets the move speed for the platform, then lays out the grid and loads shared images; the id
	 * becomes the starting round number.
	 */
	public BattleScene(boolean single, short id) {
		if (MainMIDlet.isAndroid()) {
			FIGHT_MOVE_SPEED = 72;
		}
		this.issingle = single;
		isEndBattle = false;
		this.round = id;
		initBattlePos();
		initPng();
	}

	/**
	 * Derives grid coordinates from the battle area. For example, with a 240×320 area on a
	 * platform that is neither Android nor N97: x = 80 and the gap is 50, so oneTeamPosX = [210,
	 * 160], twoTeamPosX = [30, 80], the rows are 300/5 = 60 apart at [120, 180, 240, 300], and
	 * monsterH = 60. It also resets per-battle queues and counters.
	 */
	public void initBattlePos() {
		int x = BATTLE_WIDTH / 3;
		int columnGap = 50;
		if (MainMIDlet.isAndroid()) {
			columnGap = 150;
		} else if (MainMIDlet.isNokiaN97()) {
			columnGap = 60;
		} else {
			columnGap = 50;
		}

		oneTeamPosX = new int[2];
		// oneTeam stands on the right: its slots 0–3 sit one gap further right than slots 4–7;
		// twoTeam mirrors this on the left third.
		oneTeamPosX[0] = BATTLE_WIDTH - x + columnGap;
		oneTeamPosX[1] = BATTLE_WIDTH - x;
		twoTeamPosX = new int[2];
		twoTeamPosX[0] = x - columnGap;
		twoTeamPosX[1] = x;
		teamPosY = new int[4];
		if (MainMIDlet.isAndroid()) {
			// Android reserves 80 pixels of height instead of 20 before dividing the rows.
			teamPosY[0] = (BATTLE_HEIGHT - 80) / 5 * 2;
			teamPosY[1] = (BATTLE_HEIGHT - 80) / 5 * 3;
			teamPosY[2] = (BATTLE_HEIGHT - 80) / 5 * 4;
			teamPosY[3] = (BATTLE_HEIGHT - 80) / 5 * 5;
		} else {
			teamPosY[0] = (BATTLE_HEIGHT - 20) / 5 * 2;
			teamPosY[1] = (BATTLE_HEIGHT - 20) / 5 * 3;
			teamPosY[2] = (BATTLE_HEIGHT - 20) / 5 * 4;
			teamPosY[3] = (BATTLE_HEIGHT - 20) / 5 * 5;
		}

		teamOneCent = new int[2];
		// Centres sit halfway between a team's two columns; in the 240-wide example they are (185,
		// 180) and (55, 180).
		teamOneCent[0] = BATTLE_WIDTH - x + (columnGap >> 1);
		teamOneCent[1] = teamPosY[1];
		teamTwoCent = new int[2];
		teamTwoCent[0] = x - (columnGap >> 1);
		teamTwoCent[1] = teamPosY[1];
		monsterH = (BATTLE_HEIGHT - 20) / 5;
		// Hides the back soft key and creates fresh queues, so nothing from an earlier battle is
		// replayed.
		batSoftR(false);
		ptVector = new Vector();
		calledPet = new LinkedHashtable();
		catchPetNum = 0;
		catchPetVec = new Vector();
		singleBprop = new Vector();
		zhbattlepos = 0;
	}

	/**
	 * Starts the per-frame main task, and then, unless spectating, a countdown ticking once a
	 * second. The countdown is three seconds when BATTLE_CONT shows automatic play is running,
	 * otherwise forty.
	 */
	public void initBattleTask() {
		Worker.instance.pushTask(this, TIME_TASK_BATTLEMAIN);
		if (isView()) {
			return;
		}
		if (BattleFrame.BATTLE_CONT > 0) {
			time = TIME5;
			Worker.instance.pushTask(this, TIME_TASK_TIME5, 0L, 1000L, TIME5);
		} else {
			time = TIME40;
			Worker.instance.pushTask(this, TIME_TASK_TIME40, 0L, 1000L, TIME40);
		}
	}

	/**
	 * Single mode: the client's own battle engine plays the rounds on copies of the player's role,
	 * its pet and the enemies.
	 */
	public void cloneSingBattle() {
		SingleBattle.cloneBattler(twoTeam, oneTeam[current_role_index],
				oneTeam[current_role_index + 4]);
	}

	/**
	 * Loads each shared resource only while its static is null, so the first scene sets the round
	 * and time positions for all later ones.
	 */
	public void initPng() {
		if (att_bao == null) {
			att_bao = M.instance.getClientResource("ba_bj_s.cpng").getImage();
		}

		if (ready_ok == null) {
			ready_ok = M.instance.getClientResource("ba_ok.cpng").getImage();
		}

		if (choose == null) {
			choose = (AnimationModel) M.instance
					.getClientResource("hand.anmt");
		}

		if (boutNum == null) {
			boutNum = (PatternModel) M.instance
					.getClientResource("ba_hh.patn");
			boutNum.setPosition(BATTLE_ROUND_X, BATTLE_ROUND_Y);
			boutNum.setAnchor(Graphics.HCENTER | Graphics.VCENTER);
		}

		if (time_pic == null) {
			time_pic = (PatternModel) M.instance
					.getClientResource("ba_sj.patn");
			time_pic.setPosition(BATTLE_TIME_X, BATTLE_TIME_Y);
			time_pic.setAnchor(Graphics.HCENTER | Graphics.VCENTER);
		}

		if (batHpnu == null) {
			batHpnu = (PatternModel) M.instance
					.getClientResource("ri_lel.patn");
		}
	}

	/**
	 * Drops the call animation and oneTeam's formation animation; the static images stay loaded.
	 */
	public void freePng() {
		callPet = null;
		teamOneZf = null;
	}

	/**
	 * setTeamOne and setTeamTwo need the grid from initBattlePos first; isChange mirrors every
	 * position read from battle records across 9.
	 */
	public void initBattleTeam(Entity[] oneTeam, Entity[] twoTeam,
			boolean isChange) {
		setTeamOne(oneTeam);
		setTeamTwo(twoTeam);
		ischange = isChange;
	}

	private AnimationModel teamOneZf;
	private AnimationModel teamTwozf;

	/**
	 * An empty tag means that side has no formation. Each animation is cloned so its frame state
	 * belongs to this scene.
	 */
	public void initBattleZf(String tag1, String tag2) {
		if (!"".equals(tag1)) {
			AnimationModel temp = (AnimationModel) M.instance
					.getClientResource(Config.getzfAniName(tag1) + ".anmt");
			teamOneZf = (AnimationModel) temp.clone(null);
		}
		if (!"".equals(tag2)) {
			AnimationModel temp = (AnimationModel) M.instance
					.getClientResource(Config.getzfAniName(tag2) + ".anmt");
			teamTwozf = (AnimationModel) temp.clone(null);
		}
	}

	/**
	 * Formation animations are drawn at the team centres beneath the fighters, since paint calls
	 * this before the teams.
	 */
	public void paintZf(Graphics g) {
		if (teamOneZf != null) {
			teamOneZf.draw(g, teamOneCent[0], teamOneCent[1]);
		}
		if (teamTwozf != null) {
			teamTwozf.draw(g, teamTwoCent[0], teamTwoCent[1]);
		}
	}

	/**
	 * Copies the slots into a fresh nine-slot array and places each entity on its column and row,
	 * facing direction 4. Slot i goes to column i < 4 ? 0 : 1 and row i % 4, so slot 5 lands at
	 * (oneTeamPosX[1], teamPosY[1]).
	 */
	public void setTeamOne(Entity[] oneteam) {
		this.oneTeam = new Entity[TEAM_MORE];
		for (int i = 0; i < TEAM_MORE; i++) {
			// Slot 8 is left empty; the caller's array is read at indexes 0–7 only.
			if (i == TEAM_MORE - 1) {
				continue;
			}
			if (oneteam[i] == null) {
				continue;
			}
			this.oneTeam[i] = oneteam[i];
			int posX = (i) < 4 ? oneTeamPosX[0] : oneTeamPosX[1];
			this.oneTeam[i].getCharacter().setMoveSpeed(FIGHT_MOVE_SPEED,
					FIGHT_MOVE_SPEED);
			this.oneTeam[i].getCharacter().setPosition(posX, teamPosY[i % 4]);
			this.oneTeam[i].getCharacter().setCurDire((byte) 4);
			this.oneTeam[i].getCharacter().setCharacterListener(null);
			// The home spot is kept in catchamtDx/Dy so protectors can walk to it and back in
			// commonAtt.
			this.oneTeam[i].catchamtDx = posX;
			this.oneTeam[i].catchamtDy = teamPosY[i % 4];
			// Entities whose module is not "mnst" and that start with no hp begin in the dead pose
			// (8 for a Player, otherwise 7).
			if (!this.oneTeam[i].isModule("mnst")) {
				if (this.oneTeam[i].getCurrentHp() <= 0) {
					battleDead(this.oneTeam[i]);
				}
			}
			// The own role is the slot whose id matches Player.player and whose module is "brle";
			// if none matches, current_role_index keeps its earlier value (1 at first).
			if (this.oneTeam[i].getId() == Player.player.getId()
					&& this.oneTeam[i].isModule("brle")) {
				current_role_index = i;
			}
		}

		// The pet already on the field is entered into calledPet with its hp and mp so isZhed
		// reports it, and the pet head widget shows the attached pet.
		if (this.oneTeam[current_role_index + 4] != null) {
			int id = this.oneTeam[current_role_index + 4].getId();
			calledPet.put(new Integer(id), new int[] {
					this.oneTeam[current_role_index + 4].getCurrentHp(),
					this.oneTeam[current_role_index + 4].getCurrentMp() });
			BattleFrame.instance.petHeadAniW
					.setAnimationModel(Player.player.getAttPet() == null ? null
							: Player.player.getAttPet().getGhostHead());
		}

		// In single mode the player's own objects are reset for a local battle and cloned with the
		// slot entity; battlePos is saved and restored around each clone so the slot keeps its
		// grid position.
		if (issingle) {
			int batpos = oneTeam[current_role_index].battlePos;
			Player.player.initBattBegin();
			Player.player.initSingleBSkill();
			Player.player.clone(oneTeam[current_role_index]);
			oneTeam[current_role_index].battlePos = batpos;

			if (oneTeam[current_role_index + 4] != null) {
				batpos = oneTeam[current_role_index + 4].battlePos;
				Player.player.getAttPet().initBattBegin();
				Player.player.getAttPet().initSingleBSkill();
				Player.player.getAttPet().clone(
						oneTeam[current_role_index + 4]);
				oneTeam[current_role_index + 4].battlePos = batpos;
			}
		}
	}

	/**
	 * Same placement as setTeamOne but on the left side, facing direction 8; each entity also gets
	 * its battle start values, and in single mode its skills for SingleBattle.
	 */
	public void setTeamTwo(Entity[] twoteam) {
		this.twoTeam = new Entity[TEAM_MORE];
		for (int i = 0; i < TEAM_MORE; i++) {
			if (i == TEAM_MORE - 1) {
				continue;
			}
			if (twoteam[i] == null) {
				continue;
			}
			this.twoTeam[i] = twoteam[i];
			int posX = i < 4 ? twoTeamPosX[0] : twoTeamPosX[1];
			this.twoTeam[i].getCharacter().setMoveSpeed(FIGHT_MOVE_SPEED,
					FIGHT_MOVE_SPEED);
			this.twoTeam[i].getCharacter().setPosition(posX, teamPosY[i % 4]);
			this.twoTeam[i].getCharacter().setCurDire((byte) 8);
			this.twoTeam[i].getCharacter().setCharacterListener(null);
			this.twoTeam[i].catchamtDx = posX;
			this.twoTeam[i].catchamtDy = teamPosY[i % 4];
			this.twoTeam[i].initBattBegin();
			if (issingle) {
				this.twoTeam[i].initSingleBSkill();
			}
			if (!this.twoTeam[i].isModule("mnst")) {
				if (this.twoTeam[i].getCurrentHp() <= 0) {
					battleDead(this.twoTeam[i]);
				}
			}
		}
	}

	/**
	 * Handles the end of a countdown or end task. A 40-second countdown that reached 0 with
	 * automatic play off closes the role menu and issues a default attack for the role, then for a
	 * living pet. A three-second countdown that reached 0 in automatic play repeats the last
	 * commands. The end task frees the scene.
	 */
	public void onRemove(int taskInnerId) {
		if (taskInnerId == TIME_TASK_TIME40 && time == 0 && iszidong == false) {
			// Setting time to -1 first stops this handling from running twice and hides the
			// counter.
			time = -1;
			Worker.instance.removeTask(this, TIME_TASK_TIME40);

			BattleFrame.instance.getBattleScreen().getBufferWidget("rome")
					.remove();
			// time1Battle acts for whichever fighter role_pet_ope names, so it is set before each
			// call.
			role_pet_ope = 0;
			time1Battle();
			if (isPetBattle()) {
				BattleFrame.instance.getBattleScreen().getBufferWidget("peme")
						.remove();
				role_pet_ope = 1;
				time1Battle();
			}
		}

		if (taskInnerId == TIME_TASK_TIME5 && time == 0 && iszidong == true) {
			time = -1;
			Worker.instance.removeTask(this, TIME_TASK_TIME5);
			BattleFrame.instance.getBattleScreen().getBufferWidget("rome")
					.remove();
			setMenuActionAutoBattle();
		}

		if (taskInnerId == TIME_TASK_BATTLEEND) {
			battleFree();
		}
	}

	/**
	 * Called once per task tick with that task's inner id. Animations advance on every call
	 * whatever the id. Countdown ids lower time, the main id drives the fighters and the playback,
	 * and the end id waits for queued records to run out. It returns true only on the two end
	 * paths.
	 */
	public boolean run(int taskInnerId) {
		if (choose != null) {
			choose.run();
		}
		if (callPet != null) {
			callPet.run();
		}
		if (magMu != null) {
			magMu.run();
		}

		if (teamOneZf != null) {
			teamOneZf.run();
		}
		if (teamTwozf != null) {
			teamTwozf.run();
		}

		// The manual countdown stands still while the guide is active.
		if (taskInnerId == TIME_TASK_TIME40 && time > 0 && isGuide == false) {
			time--;
		}

		if (taskInnerId == TIME_TASK_TIME5 && time > 0) {
			time--;
		}

		// Outside the isClose case, automatic play stops itself after 20 automatic rounds: the
		// popup goes, the counter resets and the three-second countdown is removed.
		if (Player.player != null && (!Player.player.isClose())
				&& iszidong == true && BattleFrame.BATTLE_CONT >= 20) {
			Screen widget = ((Screen) MainMIDlet.getDesktopWidget("batl"));
			widget.getBufferWidget("zdba").remove();
			BattleFrame.BATTLE_CONT = 0;
			time = -1;
			Worker.instance.removeTask(this, TIME_TASK_TIME5);
			iszidong = false;
			zidongbox = null;
		}

		if (taskInnerId == TIME_TASK_BATTLEMAIN) {
			if (oneTeam != null) {
				for (int i = 0; i < TEAM_MORE; i++) {
					if (i == TEAM_MORE - 1) {
						continue;
					}
					if (oneTeam[i] != null) {
						oneTeam[i].getCharacter().run();
						oneTeam[i].runEffect();
					}
				}
			}

			if (twoTeam != null) {
				for (int i = 0; i < TEAM_MORE; i++) {
					if (i == TEAM_MORE - 1) {
						continue;
					}
					if (twoTeam[i] != null) {
						twoTeam[i].getCharacter().run();
						twoTeam[i].runEffect();
					}
				}
			}

			// After roundOver, every fighter's effects are flushed; initBattle_ef always returns
			// true, so roundInit runs on this same tick.
			if (haveshowmenu == true) {
				boolean cleanO = initBattle_ef(oneTeam);
				boolean cleanT = initBattle_ef(twoTeam);
				if (cleanO == true && cleanT == true) {
					roundInit();
					haveshowmenu = false;
				}
			}

			// Action records are played one at a time: the next is read only when the previous
			// one's animation has finished and records remain in doatt.
			if (isdoing == false && doatt != null && donum > 0) {
				doOneInfo(doatt);
				donum--;
			}

			// attPos is the acting position read by doOneInfo; any exception while animating is
			// logged so the tick keeps running.
			if (state == ANIM_STATE && attPos != -1) {
				try {
					runProcess();
				} catch (Exception e) {
					Log.error("runPro", e);
				}
			}

			if (oneTeam != null) {
				for (int i = 0; i < oneTeam.length; i++) {
					if (oneTeam[i] != null) {
						oneTeam[i].runBattle_eff();
					}
				}
			}

			if (twoTeam != null) {
				for (int i = 0; i < twoTeam.length; i++) {
					if (twoTeam[i] != null) {
						twoTeam[i].runBattle_eff();
					}
				}
			}

			// Queued replies are taken one per tick and only in WAIT_STATE, so a new action list
			// never starts while one is still animating.
			if (ptVector.size() > 0 && state == WAIT_STATE) {
				Protocol proTemp = getFirstPt();
				if (proTemp != null) {
					// battle events queued from the server
					switch (proTemp.combineCommand()) {

					case 2300:
						roundOver(proTemp.getInputStream());
						break;

					case 2302:
						setState(ANIM_STATE);
						runinfo(proTemp.getInputStream());
						break;

					case 2315:
						singleBattOver(proTemp.getInputStream());
						break;

					default:
						break;
					}
				}
			}
		}

		// A requested end clears the pending records and schedules the end task with a 1 ms delay;
		// the end task calls battleEnd on its first tick with no records left.
		if (isEndBattle) {
			donum = 0;
			Worker.instance.pushTask(this, TIME_TASK_BATTLEEND, 1L, 1L);
			isEndBattle = false;
			return true;
		}

		if (taskInnerId == TIME_TASK_BATTLEEND) {
			if (donum == 0) {
				battleEnd();
				return true;
			}
		}

		return false;
	}

	public String getTaskName() {
		return "BattleSceneTask";
	}

	/**
	 * Returns to the map screen. On Android it removes the "rpri" widget; it shows the map
	 * characters again, refreshes the task window on the listed platforms, replays protocols that
	 * arrived during the battle and marks each cached player as out of battle. Any exception is
	 * logged and the rest is skipped.
	 */
	public void battleEnd() {
		try {
			time = -1;
			haveshowmenu = false;
			if (MainMIDlet.isAndroid()) {
				Widget widget = MainMIDlet.getDesktopWidget("rpri");
				if (widget != null) {
					widget.remove();
				}
			}
			if (("batl").equals(UI.getCurrentScreen().name)) {
				MainMIDlet.setCurrentScreen(RiskFrame.instance.getRiskScreen());
			}
			RiskScene.risk.getBoard().setCharactersVisible(true);
			RiskScene.risk.getBoard().setTransparenceMaskEnable(0);
			if (MainMIDlet.isAndroid() || MainMIDlet.isNokiaN97()
					|| MainMIDlet.isAndroid480()) {
				try {
					RiskFrame.instance.updateTaskZyWindow();
				} catch (Exception e) {
					Log.error("battleEnd update", e);
				}
			}
			reduceProtocol();
			Enumeration values = RiskScene.selfCache.elements();
			while (values.hasMoreElements()) {
				Player player = (Player) values.nextElement();
				if (player != null) {
					player.setBattleOver();
				}
			}
		} catch (Exception e) {
			Log.error("battleEnd", e);
		}
	}

	/**
	 * Flushes effects on every non-null fighter; callers may pass either team.
	 */
	public boolean initBattle_ef(Entity[] leri) {

		for (int i = 0; i < leri.length; i++) {
			if (leri[i] != null) {
				leri[i].flushEff();
			}
		}
		return true;
	}

	/**
	 * Protocols buffered in MainFrame.battVect during the battle are handed to the default handler
	 * in arrival order, then the buffer is emptied.
	 */
	public static void reduceProtocol() {
		if (MainFrame.instance.battVect.size() > 0) {
			for (int i = 0; i < MainFrame.instance.battVect.size(); i++) {
				Protocol pt = (Protocol) MainFrame.instance.battVect
						.elementAt(i);
				ProtocolHandle.defaultHandle.procSucc(pt);
			}
			MainFrame.instance.battVect.removeAllElements();
		}
	}

	/**
	 * Removes the main tick and both countdowns; the end task is not removed here.
	 */
	public void removeTask() {
		Worker.instance.removeTask(this, TIME_TASK_BATTLEMAIN);
		Worker.instance.removeTask(this, TIME_TASK_TIME40);
		Worker.instance.removeTask(this, TIME_TASK_TIME5);
	}

	/**
	 * Leaves the battle at once: the same screen restore as battleEnd without the platform task
	 * refresh and the cached players, followed directly by battleFree.
	 */
	public void comBattleFree() {
		time = -1;
		haveshowmenu = false;
		if (MainMIDlet.isAndroid()) {
			Widget widget = MainMIDlet.getDesktopWidget("rpri");
			if (widget != null) {
				widget.remove();
			}
		}
		if (("batl").equals(UI.getCurrentScreen().name)) {
			MainMIDlet.setCurrentScreen(RiskFrame.instance.getRiskScreen());
		}
		RiskScene.risk.getBoard().setCharactersVisible(true);
		RiskScene.risk.getBoard().setTransparenceMaskEnable(0);
		reduceProtocol();
		battleFree();
	}

	/**
	 * Releases the scene. A role left with no hp triggers RiskFrame.freeFind1Way; guide state, the
	 * player's look and package clone, the record type and all tasks are reset; both teams and the
	 * static battle reference are cleared; patrol movement resumes when both isClose and isZdxl
	 * are set.
	 */
	public void battleFree() {

		if (oneTeam != null) {
			if (oneTeam[current_role_index] != null) {
				if (oneTeam[current_role_index].getCurrentHp() <= 0) {
					RiskFrame.freeFind1Way();
				}
			}
		}
		setGuide(false);
		guideSkill = null;
		Player.player.getCharacter().recover();
		Player.player.resetGhostYs();
		freePng();
		Player.player.freePackageClone();
		BATTLE_INFO_INDEX = -1;
		removeTask();
		oneTeam = null;
		twoTeam = null;
		BattleScene.battle = null;
		if (Player.player.isClose() && Player.player.isZdxl()) {
			Player.player.getCharacter().continuePatrolMove();
		}
	}

	/**
	 * Copies whatever bytes remain in the single-mode result into a non-blocking (9, 11) protocol,
	 * sends it, then schedules the end task.
	 */
	public void singleBattOver(DataInputStream dis) {
		try {
			Protocol endpt = MainMIDlet.logicHandle.createProtocol(
					(byte) 9, (byte) 11).setBlock(false);
			int leng = dis.available();
			byte[] end = new byte[leng];
			dis.read(end);
			endpt.writeBytes(end);
			endpt.send();
			Worker.instance.pushTask(this, TIME_TASK_BATTLEEND, 1L, 1L);
		} catch (Exception e) {
			Log.error("单机战斗结束", e);
		}
	}

	/**
	 * Marks the entity at the given position as ready; paintTeamOne draws the ready image over
	 * such Players until runinfo clears the marks.
	 */
	public void synop(DataInputStream dis) {
		short posTemp = 0;
		short pos = 0;
		try {
			pos = dis.readShort();
			posTemp = pos;
			// Mirroring swaps the two sides: server position 2 becomes 11 and 10 becomes 1.
			if (ischange) {
				pos = (short) (pos >= TEAM_MORE ? pos - TEAM_MORE : (pos + TEAM_MORE));
			}
			Entity temp = getPosEnt(pos);
			if (temp != null) {
				temp.battIsOK = true;
			} else {
				Log.error("Nhận được thao tác đồng bộ :" + posTemp + "," + pos
						+ "," + ischange + "," + issingle);
			}
		} catch (Exception e) {
			Log.error("Đồng bộ thất bại :" + e.toString() + "  " + posTemp + "  "
					+ pos + "  " + ischange + "  " + issingle);
		}
	}

	/**
	 * Prepares the next round. Props still held because no PROP_USE record arrived are returned to
	 * their package clone. "mnst" entities with no hp leave twoTeam, the round's commands are
	 * dropped, the countdown matching iszidong restarts, and the menu opens. The props must be
	 * returned before setState(MENU_STATE), which clears them.
	 */
	public void roundInit() {
		if (roleprop != null) {
			Player.player.getPackageClone(rolepageid).addItemz(roleprop);
		}

		if (petprop != null) {
			Player.player.getPackageClone(petpageid).addItemz(petprop);
		}

		// Only "mnst" entities are removed when dead; others stay in place in their dead pose and
		// can be revived by later records.
		for (int i = 0; i < twoTeam.length; i++) {
			if (twoTeam[i] == null) {
				continue;
			}
			if (twoTeam[i].isModule("mnst")) {
				if (twoTeam[i].getCurrentHp() <= 0) {
					twoTeam[i] = null;
				}
			}
		}

		callPetId = 0;
		role_pt = null;
		pet_pt = null;

		if (iszidong == true) {
			Worker.instance.removeTask(this, TIME_TASK_TIME5);
			time = TIME5;
			Worker.instance.pushTask(this, TIME_TASK_TIME5, 0L, 1000L, TIME5);
		} else {
			Worker.instance.removeTask(this, TIME_TASK_TIME40);
			time = TIME40;
			Worker.instance.pushTask(this, TIME_TASK_TIME40, 0L, 1000L, TIME40);
		}

		setState(MENU_STATE);
	}

	/**
	 * Reads the round's closing stats: a count, then per entry a position short and hp, max hp, mp
	 * and max mp ints. A fighter dropping to 0 hp plays its death (monsters also fly off the
	 * side); a dead fighter whose hp comes back is put back on its home spot with battle state 9.
	 */
	public void roundOver(DataInputStream dis) {
		try {
			short num = dis.readShort();
			Log.debug(round + "Kết thúc vòng đấu:" + num);
			for (int i = 0; i < num; i++) {
				short pos = dis.readShort();
				int hp = dis.readInt();
				int maxhp = dis.readInt();
				int mp = dis.readInt();
				int maxmp = dis.readInt();
				Entity temp = null;
				if (ischange) {
					pos = (short) (pos >= TEAM_MORE ? pos - TEAM_MORE
							: (pos + TEAM_MORE));
				}
				temp = getPosEnt(pos);
				if (temp != null) {
					if (hp <= 0) {
						// battleDead yields 8 for a Player and 7 for anything else; the pose is
						// set only if it is not already playing.
						if (!temp.isAnimState(battleDead(temp))) {
							if (temp.isModule("mnst")) {
								// A dead "mnst" moves to its own screen edge and off the top: for
								// a 40-pixel-wide twoTeam entity the target is (20, -10), for
								// oneTeam (BATTLE_WIDTH - 20, -10).
								int ebdistance = temp.battlePos >= TEAM_MORE ? (temp
										.getAnimationModel().getWidth() / 2)
										: (BATTLE_WIDTH - temp
												.getAnimationModel().getWidth() / 2);
								temp.ignoreDireMove(ebdistance, -10);
							}
							temp.setBattState(battleDead(temp));
						}
					} else {
						if (temp.getCurrentHp() <= 0 && hp > 0) {
							if (temp.isAnimState(battleDead(temp))) {
								int[] xypos = getXYpos(temp.battlePos);
								if (temp.getCharacter().getY() != xypos[1]) {
									temp.getCharacter().setPosition(xypos[0],
											xypos[1]);
								}
								temp.setBattState(9);
							}
						}
					}
					// The stats are written after the pose is chosen, because the revive test
					// reads the old hp.
					temp.set("hp", hp);
					temp.set("maxhp", maxhp);
					temp.set("mp", mp);
					temp.set("maxmp", maxmp);
					temp.initBattRoudVa();
				}
			}
		} catch (Exception e) {
			Log.error("Kết thúc vòng đấu thất bại", e);
		} finally {
			// In finally, so the round count advances and the menu reopens even when reading fails
			// partway.
			round++;
			haveshowmenu = true;
		}
	}

	/**
	 * Keeps the stream and its record count for the main tick, clears every ready mark, and starts
	 * the first record now; later records are read by run once each one's animation ends.
	 */
	public void runinfo(DataInputStream dis) {
		try {
			doatt = dis;
			donum = dis.readShort();

			for (int i = 0; i < oneTeam.length; i++) {
				if (oneTeam[i] != null) {
					oneTeam[i].battIsOK = false;
				}
			}
			for (int i = 0; i < twoTeam.length; i++) {
				if (twoTeam[i] != null) {
					twoTeam[i].battIsOK = false;
				}
			}
			if (donum > 0) {
				doOneInfo(dis);
				donum--;
			}
		} catch (Exception e) {
			Log.error("runinfo", e);
		}
	}

	/**
	 * Compares both coordinates exactly, so a walk is finished only when the entity stands on the
	 * target pixel.
	 */
	public boolean isAttFinalPos(Entity ent, int x, int y) {
		return ent.getX() == x && ent.getY() == y;
	}

	/**
	 * Advances the current record's animation by one tick through the handler for its type. A type
	 * with no handler ends at once, and so does a record whose attacker was dropped. After the
	 * last record ends the scene returns to WAIT_STATE so the next queued reply can run.
	 */
	public void runProcess() {
		if (attEntity == null) {
			isdoing = false;
			if (donum == 0 && doatt != null) {
				attEntity = null;
				setState(WAIT_STATE);
			}
			return;
		}

		boolean isEnd = false;

		if (BATTLE_INFO_INDEX == COMMON_ATTK) {
			isEnd = commonAtt();
		} else if (BATTLE_INFO_INDEX == TP) {
			isEnd = escAtt();
		} else if (BATTLE_INFO_INDEX == BZ) {
			isEnd = catchPet();
		} else if (BATTLE_INFO_INDEX == ZH) {
			isEnd = callPet();
		} else if (BATTLE_INFO_INDEX == PROP_USE) {
			isEnd = propRun();
		} else if (BATTLE_INFO_INDEX == MFGJ_SKILL) {
			isEnd = macgRun();
		} else if (BATTLE_INFO_INDEX == FZJN_SKILL) {
			isEnd = fzRun();
		} else if (BATTLE_INFO_INDEX == EFFECT_GETHP) {
			isEnd = effectRun();
		} else if (BATTLE_INFO_INDEX == CS_FH) {
			isEnd = csfhrun();
		} else {
			isEnd = true;
		}

		// A finished record frees the main tick for the next one; WAIT_STATE is set only when no
		// records remain.
		if (isEnd) {
			isdoing = false;
			if (donum == 0 && doatt != null) {
				attEntity = null;
				setState(WAIT_STATE);
			}
		}
	}

	/**
	 * Waits until the entity is in its dead pose, then puts it back on its home spot (through its
	 * own team array) and sets battle state 9. Any exception ends the record.
	 */
	public boolean csfhrun() {
		try {
			if (attEntity.isAnimState(battleDead(attEntity))) {
				int[] xypos = getXYpos(attEntity.battlePos);
				if (attEntity.getCharacter().getY() != xypos[1]) {
					if (attEntity.battlePos < TEAM_MORE) {
						oneTeam[attEntity.battlePos].getCharacter()
								.setPosition(xypos[0], xypos[1]);
					} else {
						twoTeam[attEntity.battlePos - TEAM_MORE].getCharacter()
								.setPosition(xypos[0], xypos[1]);
					}
				}
				attEntity.setBattState(9);
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.error("csfhrun:", e);
		}
		return true;
	}

	/**
	 * Lets queued hp or mp effects play first and reports not done while any remain or one is
	 * showing; then a fighter left without hp plays its death.
	 */
	public boolean effectRun() {

		try {
			if (attEntity.battle_effect != null
					&& attEntity.battle_effect.size() > 0) {
				attEntity.setShowBattle_eff(true);
				return false;
			}

			if (attEntity.isshow) {
				return false;
			}

			if (attEntity.getCurrentHp() <= 0) {

				if (attEntity.isModule("mnst")) {
					int ebdistance = attEntity.battlePos >= TEAM_MORE ? (attEntity
							.getAnimationModel().getWidth() / 2) : (BATTLE_WIDTH - attEntity
							.getAnimationModel().getWidth() / 2);
					attEntity.ignoreDireMove(ebdistance, -10);
				}
				attEntity.setBattState(battleDead(attEntity));
			}
		} catch (Exception e) {
			Log.error("effectRun:", e);
		}
		return true;
	}

	/**
	 * Puts the caster into battle state 5, shows the effect on every target, and when the caster's
	 * action ends resets the caster and drops each target's attached animation.
	 */
	public boolean fzRun() {
		try {
			if (!attEntity.isAnimState(5)) {
				attEntity.setBattState(5);
				return false;
			}
			for (int i = 0; i < fattEntity.length; i++) {
				fattEntity[i].setShowBattle_eff(true);
			}

			if (attEntity.getAnimationModel().actionIsOver()) {

				attEntity.setBattState(0);
				for (int i = 0; i < fattEntity.length; i++) {
					fattEntity[i].setShowBattle_eff(false);
					fattEntity[i].catchamt = null;
				}

				return true;
			}
		} catch (Exception e) {
			Log.error("fzRun:", e);
			return true;
		}
		return false;
	}

	/**
	 * Group animation for a multi-target skill, drawn by paint at the centre of the targets' team.
	 */
	private AnimationModel magMu;

	/**
	 * Makes macgRun apply its hp changes on one tick only while the cast animation keeps running.
	 */
	boolean setOnce = false;

	/**
	 * Plays a skill record. Once the caster is in state 5, every target shows its effect; on the
	 * first such tick each hp change is applied and shown, and targets that drop to 0 play their
	 * death. When the cast action ends, the group animation is dropped and the targets are reset.
	 */
	public boolean macgRun() {
		try {
			if (!attEntity.isAnimState(5)) {
				attEntity.setBattState(5);
				return false;
			}
			for (int i = 0; i < fattEntity.length; i++) {
				fattEntity[i].setShowBattle_eff(true);
			}

			if (setOnce == false) {
				for (int i = 0; i < fattEntity.length; i++) {
					// Targets in twoTeam take battle state 2 during the cast and go back to 0
					// afterwards.
					if (fattPos[i][0] >= TEAM_MORE) {
						fattEntity[i].setBattState(2);
					}
					fattEntity[i].setBattle_eff(new String[] {
							"hp",
							new StringBuffer().append(fattPosHp[i]).append("")
									.toString(),
							new StringBuffer().append(fattPos[i][1]).append("")
									.toString() });

					// The received value is added to current hp, so a negative value is damage:
					// 100 hp with -30 leaves 70.
					fattEntity[i].set("hp", fattEntity[i].getCurrentHp()
							+ fattPosHp[i]);

					if (fattEntity[i].getCurrentHp() <= 0) {
						if (fattEntity[i].isModule("mnst")) {
							fattEntity[i].setBattState(1);
							int ebdistance = fattEntity[i].battlePos >= TEAM_MORE ? (fattEntity[i]
									.getAnimationModel().getWidth() / 2)
									: (BATTLE_WIDTH - fattEntity[i]
											.getAnimationModel().getWidth() / 2);
							fattEntity[i].ignoreDireMove(ebdistance, -10);
						}
						fattEntity[i].setBattState(battleDead(fattEntity[i]));
					}
				}
				setOnce = true;
			}

			if (attEntity.getAnimationModel().actionIsOver()) {
				setOnce = false;
				magMu = null;
				attEntity.setBattState(0);
				for (int i = 0; i < fattEntity.length; i++) {
					if (fattEntity[i] == null) {
						continue;
					}
					if (fattPos[i][0] >= TEAM_MORE) {
						fattEntity[i].setBattState(0);
					}
					fattEntity[i].setShowBattle_eff(false);

					fattEntity[i].catchamt = null;
				}

				return true;
			}
		} catch (Exception e) {
			Log.error("macgRun:", e);
			return true;
		}
		return false;
	}

	/**
	 * Plays the caster's state 5 to the end of its action, then resets it; the prop's effect comes
	 * from other records.
	 */
	public boolean propRun() {
		try {
			if (!attEntity.isAnimState(5)) {
				attEntity.setBattState(5);
				return false;
			}
			if (attEntity.getAnimationModel().actionIsOver()) {
				attEntity.setBattState(0);
				return true;
			}
		} catch (Exception e) {
			Log.error("propRun:", e);
			return true;
		}
		return false;
	}

	/**
	 * Waits for the call animation to end, then on success places petCall in the caller's pet
	 * slot. That slot is the caller's raw position plus 4, mirrored when ischange: raw 2 becomes
	 * 6, then 15, so the pet goes into twoTeam[6] facing direction 8. petCall and the animation
	 * are cleared whether the call succeeded or not.
	 */
	public boolean callPet() {
		if (callPet == null) {
			return false;
		}

		try {
			if (callPet.actionIsOver()) {
				attEntity.setBattState(0);

				if (success == 1) {
					int tempPos = fattPos[0][0];
					int[] posXY = null;
					if (ischange) {
						int atemps = tempPos + 4;
						atemps = atemps >= TEAM_MORE ? atemps - TEAM_MORE
								: (atemps + TEAM_MORE);
						posXY = getXYpos(atemps);
						if (atemps < TEAM_MORE) {
							// zhbattlepos keeps the replaced pet's battlePos; -1 means the slot
							// was empty and the slot's own index is used.
							if (zhbattlepos == -1) {
								zhbattlepos = atemps;
							}
							oneTeam[atemps] = petCall;
							oneTeam[atemps].getCharacter().setCurDire((byte) 4);
							oneTeam[atemps].getCharacter().setMoveSpeed(
									FIGHT_MOVE_SPEED, FIGHT_MOVE_SPEED);
							oneTeam[atemps].getCharacter().setPosition(
									posXY[0], posXY[1]);
							oneTeam[atemps].battlePos = zhbattlepos;
							oneTeam[atemps].catchamtDx = posXY[0];
							oneTeam[atemps].catchamtDy = posXY[1];
							oneTeam[atemps].getCharacter()
									.setCharacterListener(null);
						} else {
							if (zhbattlepos == -1) {
								zhbattlepos = atemps - TEAM_MORE;
							}
							twoTeam[atemps - TEAM_MORE] = petCall;
							twoTeam[atemps - TEAM_MORE].getCharacter()
									.setCurDire((byte) 8);
							twoTeam[atemps - TEAM_MORE]
									.getCharacter()
									.setMoveSpeed(FIGHT_MOVE_SPEED,
											FIGHT_MOVE_SPEED);
							twoTeam[atemps - TEAM_MORE].getCharacter()
									.setPosition(posXY[0], posXY[1]);
							twoTeam[atemps - TEAM_MORE].battlePos = zhbattlepos;
							twoTeam[atemps - TEAM_MORE].catchamtDx = posXY[0];
							twoTeam[atemps - TEAM_MORE].catchamtDy = posXY[1];
							twoTeam[atemps - TEAM_MORE].getCharacter()
									.setCharacterListener(null);
						}
					} else {
						int atemps = tempPos + 4;
						posXY = getXYpos(atemps);
						if (zhbattlepos == -1) {
							zhbattlepos = atemps;
						}
						if (atemps < TEAM_MORE) {
							oneTeam[atemps] = petCall;
							oneTeam[atemps].getCharacter().setCurDire((byte) 4);
							oneTeam[atemps].getCharacter().setMoveSpeed(
									FIGHT_MOVE_SPEED, FIGHT_MOVE_SPEED);
							oneTeam[atemps].getCharacter().setPosition(
									posXY[0], posXY[1]);
							oneTeam[atemps].battlePos = zhbattlepos;
							oneTeam[atemps].catchamtDx = posXY[0];
							oneTeam[atemps].catchamtDy = posXY[1];
							oneTeam[atemps].getCharacter()
									.setCharacterListener(null);
						} else {
							twoTeam[atemps - TEAM_MORE] = petCall;
							twoTeam[atemps - TEAM_MORE].getCharacter()
									.setCurDire((byte) 8);
							twoTeam[atemps - TEAM_MORE]
									.getCharacter()
									.setMoveSpeed(FIGHT_MOVE_SPEED,
											FIGHT_MOVE_SPEED);
							twoTeam[atemps - TEAM_MORE].getCharacter()
									.setPosition(posXY[0], posXY[1]);
							twoTeam[atemps - TEAM_MORE].battlePos = zhbattlepos;
							twoTeam[atemps - TEAM_MORE].catchamtDx = posXY[0];
							twoTeam[atemps - TEAM_MORE].catchamtDy = posXY[1];
							twoTeam[atemps - TEAM_MORE].getCharacter()
									.setCharacterListener(null);
						}
					}
				}
				petCall = null;
				callPet = null;
				return true;
			}
		} catch (Exception e) {
			Log.error("callPet:", e);
			return true;
		}
		return false;
	}

	/**
	 * Puts the target into battle state 2 and waits for its catch animation. A result flag of 0
	 * keeps the target and resets it; any other value removes it from twoTeam.
	 */
	public boolean catchPet() {
		try {
			if (!fattEntity[0].isAnimState(2)) {
				fattEntity[0].setBattState(2);
				return false;
			}

			if (fattEntity[0].catchamt.actionIsOver()) {
				fattEntity[0].setShowBattle_eff(false);
				// The flag comes from the BZ record in doOneInfo and is the same one counted into
				// catchPetNum.
				if (fattPos[0][1] == 0) {
					fattEntity[0].setBattState(0);
					fattEntity[0].catchamt = null;
				} else {
					twoTeam[fattPos[0][0] - TEAM_MORE] = null;
				}
				return true;
			}
		} catch (Exception e) {
			Log.error("catchPet:" + e.toString());
			return true;
		}
		return false;
	}

	/**
	 * Plays an escape record. With success 0 the fighter walks the two-point path out and back,
	 * then stands; otherwise it walks a single point and, once there, is removed from its team and
	 * attEntity is cleared.
	 */
	public boolean escAtt() {
		try {
			if (success == 0) {
				if (common_cont >= movePath.length) {
					return true;
				}

				if (isAttFinalPos(attEntity, movePath[common_cont][0],
						movePath[common_cont][1])) {
					common_cont++;

					if (common_cont >= movePath.length) {
						attEntity.setBattState(0);
						return true;
					}

					attEntity.setBattState(1);
					attEntity.ignoreDireMove(movePath[common_cont][0],
							movePath[common_cont][1]);
				}
				return false;
			}

			else {
				if (!isAttFinalPos(attEntity, movePath[0][0], movePath[0][1])) {
					return false;
				}

				if (attPos < TEAM_MORE) {
					oneTeam[attPos] = null;
				} else {
					twoTeam[attPos - TEAM_MORE] = null;
				}
				attEntity = null;
			}
		} catch (Exception e) {
			Log.error("escAtt:", e);
		}
		return true;
	}

	/**
	 * common_cont indexes movePath and the target list during an attack; baoh_cont indexes the
	 * current target's protectors.
	 */
	private int common_cont;
	private int baoh_cont;

	/**
	 * baoh_get is set once a protector is walking in; baoh_get1 once it is walking back; the two
	 * Temp fields hold the protected target and the protector.
	 */
	private boolean baoh_get = false;
	private boolean baoh_get1 = false;
	private Entity baohFattTemp;
	private Entity baohAttTemp;

	/**
	 * Plays an attack record a tick at a time. The attacker walks to each target's stand-off
	 * point, fights it, and returns along movePath. Per target it waits for the walk, protectors,
	 * the attack pose (state 4) and the end of the attacker's action. The target's hp change is
	 * applied then, and the walk to the next point begins. The last point of the path is the
	 * attacker's own spot.
	 */
	public boolean commonAtt() {
		try {
			if (common_cont >= movePath.length) {
				return true;
			}

			if (!isAttFinalPos(attEntity, movePath[common_cont][0],
					movePath[common_cont][1])) {
				return false;
			}

			// At the last point the attacker stands down; if a counter-attack took its hp, it dies
			// here.
			if (common_cont >= movePath.length - 1) {
				attEntity.setBattState(0);
				if (attEntity.getCurrentHp() <= 0) {
					if (attEntity.isModule("mnst")) {
						int ebdistance = attEntity.battlePos >= TEAM_MORE ? (attEntity
								.getAnimationModel().getWidth() / 2)
								: (BATTLE_WIDTH - attEntity.getAnimationModel()
										.getWidth() / 2);
						attEntity.ignoreDireMove(ebdistance, -10);
					}
					attEntity.setBattState(battleDead(attEntity));
				}

				return true;
			}

			// One tick is spent entering the attack pose before target reactions start.
			if (!attEntity.isAnimState(4)) {
				attEntity.setBattState(4);
				return false;
			}
			Entity fattTemp = fattEntity[common_cont];

			if (fattTemp.battProt == null) {
				// A target flagged by an FY record (battDef 1) shows state 3 while alive; 2 marks
				// that it is showing until the hit lands.
				if (fattTemp.battDef == 1) {
					if (fattTemp.getCurrentHp() > 0) {
						fattTemp.setBattState(3);
					}
					fattTemp.battDef = 2;
				}

				// A counter-attack (battFJ 1) adds battfjHP to the attacker's hp right away and
				// shows it; 2 keeps it from being applied again.
				if (fattTemp.battFJ == 1) {
					fattTemp.setBattState(4);
					attEntity.setBattle_eff(new String[] {
							"hp",
							new StringBuffer().append(fattTemp.battfjHP)
									.append("").toString(), "-1" });
					attEntity.setShowBattle_eff(true);
					int hp = attEntity.getCurrentHp() + fattTemp.battfjHP;
					attEntity.set("hp", hp);
					fattTemp.battFJ = 2;
				} else {
					// battFatt 0, set by doOneInfo for targets not defending, plays the hit pose
					// once; 1 marks it as playing, -1 as done.
					if (fattTemp.battFatt == 0) {
						if (fattTemp.battFJ == 0) {
							fattTemp.setBattState(2);
						}
						fattTemp.battFatt = 1;
					}
				}

				// The hit lands when the attacker's action ends: the target's hp changes, its pose
				// is reset and the change is shown with the record's flag byte.
				if (attEntity.getAnimationModel().actionIsOver()) {
					int hp = fattTemp.getCurrentHp() + fattPosHp[common_cont];
					fattTemp.set("hp", hp);
					if (fattTemp.battDef == 2) {
						if (fattTemp.getCurrentHp() > 0) {
							fattTemp.setBattState(0);
						}
						fattTemp.battDef = 1;
					}
					if (fattTemp.battFatt == 1) {
						fattTemp.setBattState(0);
						fattTemp.battFatt = -1;
					}

					fattTemp.setBattle_eff(new String[] {
							"hp",
							new StringBuffer().append(fattPosHp[common_cont])
									.append("").toString(),
							new StringBuffer().append("")
									.append(fattPos[common_cont][1]).toString() });
					fattTemp.setShowBattle_eff(true);

					if (fattTemp.getCurrentHp() <= 0) {
						if (fattTemp.isModule("mnst")) {
							int ebdistance = fattTemp.battlePos >= TEAM_MORE ? (fattTemp
									.getAnimationModel().getWidth() / 2)
									: (BATTLE_WIDTH - fattTemp
											.getAnimationModel().getWidth() / 2);
							fattTemp.ignoreDireMove(ebdistance, -10);
						}

						fattTemp.setBattState(battleDead(fattTemp));
					}

					// Advancing before the walk means the last target sends the attacker to
					// movePath's final point, its own spot.
					common_cont++;
					attEntity.setBattState(1);
					attEntity.ignoreDireMove(movePath[common_cont][0],
							movePath[common_cont][1]);
				}
				return false;
			}

			else {
				// a protector steps in front of the target, then returns
				if (!baoh_get) {
					// Each protector of the target, in battProt order, walks to the target's home
					// spot; its entry is overwritten with -1 once taken.
					baohFattTemp = fattTemp;
					baohAttTemp = getPosEnt(fattTemp.battProt[baoh_cont]);
					baohAttTemp.ignoreDireMove(fattTemp.catchamtDx,
							fattTemp.catchamtDy);
					fattTemp.battProt[baoh_cont] = -1;
					baoh_get = true;
				}

				// When the protector arrives it plays state 3 to the end of the action, then walks
				// back to its own home spot.
				if (baoh_get && baohFattTemp == fattTemp) {
					if (isAttFinalPos(baohAttTemp, fattTemp.catchamtDx,
							fattTemp.catchamtDy)) {
						if (baohAttTemp.isAnimState(3)) {
							if (baohAttTemp.getAnimationModel().actionIsOver()) {
								baohAttTemp.ignoreDireMove(baohAttTemp.catchamtDx, baohAttTemp.catchamtDy);
								baoh_get1 = true;
							}
						} else {
							baohAttTemp.setBattState(3);
						}
					}
				}

				// Back home, the protector stands, or plays its death if it has no hp left, and
				// the next protector is taken. After the last one battProt is cleared, and the
				// normal hit on this target runs on the following ticks.
				if (baoh_get1) {
					if (isAttFinalPos(baohAttTemp, baohAttTemp.catchamtDx,
							baohAttTemp.catchamtDy)) {

						if (baohAttTemp.getCurrentHp() <= 0) {
							baohAttTemp
									.setBattState(battleDead(baohAttTemp));
						} else {
							baohAttTemp.setBattState(0);
						}

						baoh_get = false;
						baoh_get1 = false;
						baohAttTemp = null;
						baohFattTemp = null;

						if (baoh_cont >= fattTemp.battProt.length - 1) {
							fattTemp.battProt = null;
							baoh_cont = 0;
						} else {
							baoh_cont++;
						}
					}
				}
				return false;
			}
		} catch (Exception e) {
			Log.error("commonAtt:", e);
		}
		return true;
	}

	int callPetId;

	Ghost petCall;

	/**
	 * Acting position of the current record after mirroring; paint draws the acting side's team
	 * last, on top.
	 */
	int attPos;

	/**
	 * Per-target [position, flag] pairs and hp changes of the current record; for ZH the single
	 * pair holds the caller's raw position.
	 */
	int[][] fattPos;
	int[] fattPosHp;

	/**
	 * Points the attacker walks through in commonAtt and escAtt, one [x, y] pair each.
	 */
	int[][] movePath;
	Entity attEntity;
	Entity[] fattEntity;
	private boolean ischange;

	/**
	 * battlePos given to a newly called pet, chosen in doOneInfo and completed in callPet.
	 */
	int zhbattlepos;

	/**
	 * Result byte of the current TP or ZH record.
	 */
	byte success;

	/**
	 * Reads one action record: a type byte and then fields that depend on the type. It stores the
	 * acting entity, targets and paths in fields for runProcess. Every position is mirrored when
	 * ischange is set. A missing entity is logged rather than thrown, and any other failure is
	 * logged with the state read so far.
	 */
	public void doOneInfo(DataInputStream dis) {
		int attposSrc = 0;
		String sklName = "";
		try {
			boolean iscsfh = false;
			isdoing = true;
			attPos = 0;
			// Kept in a static so runProcess, battleFree and the error log see the type of the
			// record in progress.
			BATTLE_INFO_INDEX = dis.readByte();
			switch (BATTLE_INFO_INDEX) {

			case COMMON_ATTK:
				attPos = dis.readShort();
				attposSrc = attPos;

				// Per target: position short, flag byte, hp change int, counter flag byte and
				// counter hp int; the skill name follows all targets.
				short fattNum = dis.readShort();
				fattPos = new int[fattNum][2];
				fattPosHp = new int[fattNum];
				int[][] fanji = new int[fattNum][2];
				for (int i = 0; i < fattNum; i++) {
					fattPos[i][0] = dis.readShort();
					fattPos[i][1] = dis.readByte();

					fattPosHp[i] = dis.readInt();

					fanji[i][0] = dis.readByte();
					fanji[i][1] = dis.readInt();
				}

				sklName = dis.readUTF();
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
					for (int i = 0; i < fattPos.length; i++) {
						fattPos[i][0] = fattPos[i][0] >= TEAM_MORE ? fattPos[i][0]
								- TEAM_MORE
								: (fattPos[i][0] + TEAM_MORE);
					}
				}

				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					// Each stand-off point is 40 pixels in front of the target on the other team's
					// side: a twoTeam target at (30, 120) gives (70, 120), and a oneTeam target at
					// (210, 120) gives (170, 120). The extra last point brings the attacker home.
					movePath = new int[fattNum + 1][2];
					for (int i = 0; i < fattNum; i++) {
						int[] xyTemp = getXYpos(fattPos[i][0]);
						movePath[i][0] = fattPos[i][0] < TEAM_MORE ? xyTemp[0]
								- TP_BATTLE_DISTANCE : xyTemp[0]
								+ TP_BATTLE_DISTANCE;
						movePath[i][1] = xyTemp[1];
					}

					movePath[fattNum][0] = attEntity.getX();
					movePath[fattNum][1] = attEntity.getY();

					fattEntity = new Entity[fattNum];
					for (int i = 0; i < fattNum; i++) {
						fattEntity[i] = getPosEnt(fattPos[i][0]);
						if (fattEntity[i] != null) {
							// The hit pose is queued only for targets that are not defending; the
							// counter data is copied to every target found.
							if (fattEntity[i].battDef == 0) {
								fattEntity[i].battFatt = 0;
							}
							fattEntity[i].battFJ = fanji[i][0];
							fattEntity[i].battfjHP = fanji[i][1];
						} else {
							Log.error("Nhận được thao tác đồng bộ dInfo COMMON_ATTK fatt:"
									+ fattEntity[i]
									+ ","
									+ attposSrc
									+ ","
									+ attPos
									+ "," + issingle + "," + ischange + "," + fattPos[i][0] + "," + sklName);
						}
					}
					attEntity.setSkilName(sklName);
					break;
				} else {
					Log.error("Nhận được thao tác đồng bộ dInfo COMMON_ATTK att:" + attEntity
							+ "," + attposSrc + "," + attPos + "," + issingle + "," + ischange);
				}
				break;

			// The prop record carries the user's and the target's positions only. Clearing
			// roleprop and petprop here keeps roundInit from returning the used props to the
			// package.
			case PROP_USE:
				attPos = dis.readShort();
				attposSrc = attPos;
				fattPos = new int[1][2];
				fattPos[0][0] = dis.readShort();
				fattPos[0][1] = 0;

				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
					fattPos[0][0] = fattPos[0][0] >= TEAM_MORE ? fattPos[0][0]
							- TEAM_MORE : (fattPos[0][0] + TEAM_MORE);
				}

				attEntity = getPosEnt(attPos);
				if (attEntity == null) {
					Log.error("捕获dInfo PROP_USE att:" + attEntity + "," + attposSrc
							+ "," + attPos + "," + issingle + "," + ischange);
				}
				roleprop = null;
				petprop = null;
				break;

			// Carries a list of tag, value pairs; each becomes a shown effect. An "hp" value is
			// added to hp clamped at the maximum, with negative current hp counted as 0: hp -5,
			// +30, max 100 gives 30.
			case EFFECT_GETHP:
				attPos = dis.readShort();
				attposSrc = attPos;
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}

				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					short effNum = dis.readShort();
					String[] effArr = new String[effNum * 3];
					for (int i = 0; i < effNum; i++) {
						String tag = dis.readUTF();
						int vual = dis.readInt();
						effArr[i * 3] = tag;
						effArr[i * 3 + 1] = new StringBuffer().append(vual)
								.append("").toString();
						effArr[i * 3 + 2] = "-1";

						if ("hp".equals(tag)) {
							int curHp = attEntity.getCurrentHp() < 0 ? 0
									: attEntity.getCurrentHp();
							int endHp = (curHp + vual) < attEntity.getMaxHp() ? (curHp + vual)
									: attEntity.getMaxHp();
							attEntity.set("hp", endHp);
						} else if ("mp".equals(tag)) {
							if ((attEntity.getCurrentMp() + vual) < attEntity
									.getMaxMp()) {
								attEntity.set("mp", attEntity.getCurrentMp()
										+ vual);
							}
						}
					}
					attEntity.setBattle_eff(effArr);
					break;
				} else {
					Log.error("捕获dInfo EFFECT_GETHP att:" + attEntity + "," + attposSrc
							+ "," + attPos + "," + issingle + ","
							+ ischange);
				}
				break;

			// Names a skill and its animation, then lists target positions; each target found gets
			// the animation attached for fzRun to show.
			case FZJN_SKILL:
				attPos = dis.readShort();
				attposSrc = attPos;
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}
				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					sklName = dis.readUTF();
					String sklAnmt = dis.readUTF();
					short num = dis.readShort();
					fattPos = new int[num][2];
					fattEntity = new Entity[num];
					for (int i = 0; i < num; i++) {
						fattPos[i][0] = dis.readShort();
						if (ischange) {
							fattPos[i][0] = fattPos[i][0] >= TEAM_MORE ? fattPos[i][0]
									- TEAM_MORE
									: (fattPos[i][0] + TEAM_MORE);
						}

						fattPos[i][1] = 0;
						fattEntity[i] = getPosEnt(fattPos[i][0]);
						if (fattEntity[i] != null) {
							fattEntity[i].setCatchAmt(sklAnmt + ".anmt");
						} else {
							Log.error("捕获dInfo FZJN_SKILL fatt:" + fattEntity[i] + ","
									+ attposSrc + "," + attPos + "," + issingle
									+ "," + ischange + "," + fattPos[i][0] + "," + sklName);
						}
					}

					attEntity.setSkilName(sklName);
					break;
				} else {
					Log.error("捕获dInfo FZJN_SKILL att:" + attEntity + "," + attposSrc
							+ "," + attPos + "," + issingle + ","
							+ ischange + "," + sklName);
				}
				break;

			// Like FZJN_SKILL, but each target also has a flag byte and an hp change that macgRun
			// applies. A single target gets the animation on itself; several targets share one
			// group animation drawn at their team's centre.
			case MFGJ_SKILL:
				attPos = dis.readShort();
				attposSrc = attPos;
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}

				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					sklName = dis.readUTF();

					String sklAnmt = dis.readUTF();
					short num = dis.readShort();
					fattPos = new int[num][2];
					fattPosHp = new int[num];
					fattEntity = new Entity[num];
					for (int i = 0; i < num; i++) {
						fattPos[i][0] = dis.readShort();

						if (ischange) {
							fattPos[i][0] = fattPos[i][0] >= 9 ? fattPos[i][0]
									- 9 : fattPos[i][0] + 9;
						}

						fattPos[i][1] = dis.readByte();

						fattPosHp[i] = dis.readInt();
						fattEntity[i] = getPosEnt(fattPos[i][0]);
						if (fattEntity[i] != null) {
							if (num == 1) {
								fattEntity[i].setCatchAmt(sklAnmt + ".anmt");
								fattEntity[i].setShowBattle_eff(true);
							}
						} else {
							Log.error("捕获dInfo MFGJ_SKILL fatt:" + fattEntity[i]
									+ "," + attposSrc + "," + attPos + ","
									+ issingle + "," + ischange + ","
									+ fattPos[i][0] + "," + sklName);
						}
					}

					if (num > 1) {
						magMu = (AnimationModel) ((AnimationModel) M.instance
								.getClientResource(sklAnmt + ".anmt"))
								.clone(null);
					}
					attEntity.setSkilName(sklName);
					break;
				} else {
					Log.error("捕获dInfo MFGJ_SKILL att:" + attEntity + "," + attposSrc
							+ "," + attPos + "," + issingle + ","
							+ ischange + "," + sklName);
				}
				break;

			// Carries the caller's position and a success byte. On success the caller's pet slot
			// (position plus 4) is emptied and its battlePos noted; the new pet is read from the
			// stream, or in single mode taken from the player's attached pet. The player's own
			// call also refreshes the attached pet and records its hp and mp in calledPet. callPet
			// places the pet after the animation.
			case ZH:
				attPos = dis.readShort();
				success = dis.readByte();
				attposSrc = attPos;

				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}

				// The raw, unmirrored position is stored; callPet and paint mirror it themselves.
				fattPos = new int[1][1];
				fattPos[0][0] = attposSrc;

				int pos = attPos + 4;

				if (success == 1) {
					if (!issingle) {
						petCall = new Ghost(dis, "bpet");
					}

					int removePetId = -1;
					if (pos < TEAM_MORE) {
						if (oneTeam[pos] != null) {
							removePetId = oneTeam[pos].getId();
							zhbattlepos = oneTeam[pos].battlePos;
							oneTeam[pos] = null;
						} else {
							zhbattlepos = -1;
						}

						if (attPos == current_role_index) {
							Player.player.refreshAttPet(removePetId, callPetId);
							Player.player.getAttPet().getCharacter()
									.setCurDire((byte) 4);
						}

						if (issingle) {
							Player.player.getAttPet().initBattBegin();
							Player.player.getAttPet().initSingleBSkill();
							petCall = Player.player.getAttPet();
						}

						if (petCall != null) {
							if (attPos == current_role_index) {
								calledPet.put(new Integer(callPetId), new int[] {
										petCall.getCurrentHp(),
										petCall.getCurrentMp() });
							}
							petCall.getCharacter().setCurDire((byte) 4);
						} else {
							Log.error("捕获dInfo ZH petCall1:" + petCall + ","
									+ issingle + "," + ischange);
						}
					} else {
						if (twoTeam[pos - TEAM_MORE] != null) {
							zhbattlepos = twoTeam[pos - TEAM_MORE].battlePos;
							twoTeam[pos - TEAM_MORE] = null;
						} else {
							zhbattlepos = -1;
						}
						if (petCall != null) {
							petCall.getCharacter().setCurDire((byte) 8);
						} else {
							Log.error("捕获dInfo ZH petCall2:" + petCall + ","
									+ issingle + "," + ischange);
						}
					}

					if (petCall != null) {
						petCall.getCharacter().setCharacterListener(null);
					}

					BattleFrame.instance.petHeadAniW
							.setAnimationModel(Player.player.getAttPet() == null ? null
									: Player.player.getAttPet().getGhostHead());
					RiskFrame.instance.petHeadAniW
							.setAnimationModel(Player.player.getAttPet() == null ? null
									: Player.player.getAttPet().getGhostHead());

					// A remembered pet skill is dropped so that repeated pet commands fall back to
					// attacking the first living enemy.
					if (BattleFrame.latPetskil != null) {
						BattleFrame.lastPetChoseType = 2;
						BattleFrame.lastPetChoseIndex = getChoseIndex(TEAM_MORE);
						BattleFrame.latPetskil = null;
					}
				}

				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					attEntity.setBattState(5);
				} else {
					Log.error("捕获dInfo ZH att:" + attEntity + "," + attposSrc
							+ "," + attPos + "," + issingle + ","
							+ ischange);
				}

				callPet = (AnimationModel) ((AnimationModel) M.instance
						.getClientResource("ba_call.anmt")).clone(null);
				break;

			// Carries the catcher, the target and a result flag; the target gets the catch
			// animation for catchPet to play.
			case BZ:
				attPos = dis.readShort();
				attposSrc = attPos;
				fattPos = new int[1][2];
				fattPos[0][0] = dis.readShort();
				fattPos[0][1] = dis.readByte();

				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
					fattPos[0][0] = fattPos[0][0] >= TEAM_MORE ? fattPos[0][0]
							- TEAM_MORE : (fattPos[0][0] + TEAM_MORE);
				}
				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					fattEntity = new Entity[1];
					fattEntity[0] = getPosEnt(fattPos[0][0]);
					if (fattEntity[0] != null) {
						fattEntity[0].setCatchAmt("ba_catch.anmt");
						fattEntity[0].setShowBattle_eff(true);
						// A success by the player's own role raises catchPetNum, which counts
						// against pet capacity for later catches in this battle.
						if (attPos == current_role_index && fattPos[0][1] == 1) {
							catchPetNum++;
						}
					} else {
						Log.error("捕获dInfo BZ fatt:" + fattEntity[0] + ","
								+ attposSrc + "," + attPos + "," + issingle + ","
								+ ischange + "," + fattPos[0][0]);
					}
					break;
				} else {
					Log.error("捕获dInfo BZ att:" + attEntity + "," + attposSrc + ","
							+ attPos + "," + issingle + ","
							+ ischange);
				}
				break;

			// Carries the fleeing fighter and a success byte. Failure walks 40 pixels away from
			// the other team and back; success walks 80 pixels and leaves. A oneTeam fighter at x
			// 210 fails via (250) back to 210, or succeeds by walking to 290.
			case TP:
				attPos = dis.readShort();
				attposSrc = attPos;
				success = dis.readByte();

				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}
				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					if (success == 0) {
						movePath = new int[2][2];
						int curx = attEntity.getX();
						movePath[0][0] = (attPos < TEAM_MORE ? curx
								+ TP_BATTLE_DISTANCE : curx
								- TP_BATTLE_DISTANCE);
						movePath[0][1] = attEntity.getY();
						movePath[1][0] = curx;
						movePath[1][1] = attEntity.getY();
					} else {
						movePath = new int[1][2];
						movePath[0][0] = attEntity.getX()
								+ (2 * (attPos < TEAM_MORE ? TP_BATTLE_DISTANCE
										: -TP_BATTLE_DISTANCE));
						movePath[0][1] = attEntity.getY();
					}

					break;
				} else {
					Log.error("捕获dInfo TP att:" + attEntity + "," + attposSrc + ","
							+ attPos + "," + issingle + ","
							+ ischange);
				}
				break;
			// Carries the protector, the protected target and an hp change. The protector is
			// registered on the target for commonAtt, and the change is added to the protector's
			// hp at once; baoh_cont restarts at the first protector.
			case BH:
				attPos = dis.readShort();
				attposSrc = attPos;
				fattPos = new int[1][2];
				fattPos[0][0] = dis.readShort();
				fattPos[0][1] = 0;

				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
					fattPos[0][0] = fattPos[0][0] >= TEAM_MORE ? fattPos[0][0]
							- TEAM_MORE : (fattPos[0][0] + TEAM_MORE);
				}

				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					fattPosHp = new int[1];
					fattPosHp[0] = dis.readInt();
					fattEntity = new Entity[1];
					fattEntity[0] = getPosEnt(fattPos[0][0]);
					if (fattEntity[0] != null) {
						fattEntity[0].setProt(attPos);
						attEntity.set("hp", attEntity.getCurrentHp()
								+ fattPosHp[0]);
					} else {
						Log.error("捕获dInfo BH fatt:" + fattEntity[0] + "," + attposSrc
								+ "," + attPos + "," + issingle + ","
								+ ischange + "," + fattPos[0][0]);
					}
				} else {
					Log.error("捕获dInfo BH att:" + attEntity + "," + attposSrc + ","
							+ attPos + "," + issingle + ","
							+ ischange);
				}

				baoh_cont = 0;
				break;
			// Marks the fighter as defending; commonAtt shows its defence pose when it is hit.
			case FY:
				attPos = dis.readShort();
				attposSrc = attPos;
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}

				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					attEntity.battDef = 1;
					break;
				} else {
					Log.error("捕获dInfo FY att:" + attEntity + "," + attposSrc + ","
							+ attPos + "," + issingle + ","
							+ ischange);
				}
				break;

			// Puts the fighter into its dead pose if it is not already in it; iscsfh keeps
			// attEntity set below so csfhrun can raise it.
			case CS_FH:
				attPos = dis.readShort();
				attposSrc = attPos;
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}

				attEntity = getPosEnt(attPos);
				if (!attEntity.isAnimState(battleDead(attEntity))) {
					attEntity.setBattState(battleDead(attEntity));
				}
				iscsfh = true;
				break;

			// Adds named effect animations to the fighter, each a clone of the loaded model; the
			// name "eff_yin" also makes the character translucent (120).
			case EFFECT_ANMI_SHOW:
				attPos = dis.readShort();
				attposSrc = attPos;
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}

				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					short num = dis.readShort();
					for (int i = 0; i < num; i++) {
						String aniname = dis.readUTF();
						if ("eff_yin".equals(aniname)) {
							attEntity.getCharacter().setTransparence(120, true);
						}
						AnimationModel ani = (AnimationModel) M.instance
								.getClientResource(aniname + ".anmt");
						attEntity.addEffshow(aniname, (AnimationModel) ani.clone(null));
					}
					break;
				} else {
					Log.error("捕获dInfo EFFECT_ANMI_SHOW att:" + attEntity + ","
							+ attposSrc + "," + attPos + "," + issingle + ","
							+ ischange);
				}
				break;

			// Removes named effect animations; removing "eff_yin" also restores the character's
			// look.
			case EFFECT_ANMI_DIS:
				attPos = dis.readShort();
				attposSrc = attPos;
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}

				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					short num = dis.readShort();
					for (int i = 0; i < num; i++) {
						String aniname = dis.readUTF();
						if ("eff_yin".equals(aniname)) {
							attEntity.getCharacter().recover();
						}
						attEntity.removeEffshow(aniname);
					}
					break;
				} else {
					Log.error("捕获dInfo EFFECT_ANMI_DIS att:" + attEntity + ","
							+ attposSrc + "," + attPos + "," + issingle + ","
							+ ischange);
				}
				break;

			// Shows a message line over the fighter.
			case NPC_TALK:
				attPos = dis.readShort();
				attposSrc = attPos;
				String mes = dis.readUTF();
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}
				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					attEntity.setTalkMes(mes);
					break;
				} else {
					Log.error("捕获dInfo NPC_TALK att:" + attEntity + "," + attposSrc
							+ "," + attPos + "," + issingle + ","
							+ ischange);
				}

				break;

			// Sets one named value on the fighter directly.
			case HPMP_SET:
				attPos = dis.readShort();

				String tag = dis.readUTF();
				int value = dis.readInt();
				if (ischange) {
					attPos = attPos >= TEAM_MORE ? attPos - TEAM_MORE
							: (attPos + TEAM_MORE);
				}
				attEntity = getPosEnt(attPos);
				if (attEntity != null) {
					attEntity.setValue(tag, value);
					break;
				} else {
					Log.error("捕获dInfo HPMP_SET att:" + attEntity + "," + attposSrc
							+ "," + attPos + "," + issingle + ","
							+ ischange);
				}
			default:
				break;
			}

			// A fighter with no hp is not animated for this record, except for CS_FH, which exists
			// to raise it.
			if (attEntity != null) {
				if (attEntity.getCurrentHp() <= 0) {
					if (iscsfh == false) {
						attEntity = null;
					}
				}
			}

			// Attack and escape records start their walk here: any effects are flushed, state 1 is
			// set, and the fighter heads for the first path point.
			if (BATTLE_INFO_INDEX == COMMON_ATTK || BATTLE_INFO_INDEX == TP) {
				common_cont = 0;
				if (attEntity != null) {
					attEntity.flushEff();
					attEntity.setBattState(1);
					attEntity.ignoreDireMove(movePath[common_cont][0],
							movePath[common_cont][1]);
				}
			}
		} catch (Exception ex) {
			// -1 means the type byte itself could not be read.
			if (BATTLE_INFO_INDEX == -1) {
				Log.error("dInfo1->" + BATTLE_INFO_INDEX + ".." + battle + " , "
						+ Player.player.inBattle() + " , ");
			} else {
				Log.error("dInfo1->" + BATTLE_INFO_INDEX + ".." + attposSrc + "," + attPos + "," + issingle + "," + ischange);
				Log.error("dInfo2->" + attEntity + " , " + fattEntity + " , "
						+ sklName);
			}
			Log.error("doOneInfo", ex);
		}
	}

	public static byte BATTLE_INFO_INDEX = -1;

	public static final byte COMMON_ATTK = 0;

	public static final byte PROP_USE = 1;

	public static final byte EFFECT_GETHP = 2;

	public static final byte FZJN_SKILL = 3;

	public static final byte MFGJ_SKILL = 6;

	public static final byte TP = 8;

	public static final byte BZ = 9;

	public static final byte BH = 10;

	public static final byte FY = 11;

	public static final byte ZH = 12;

	public static final byte CS_FH = 13;

	public static final byte EFFECT_ANMI_SHOW = 14;

	public static final byte EFFECT_ANMI_DIS = 15;

	public static final byte NPC_TALK = 16;

	public static final byte HPMP_SET = 17;

	/**
	 * Stream of the reply being played and the number of its records still unread.
	 */
	private DataInputStream doatt;
	private int donum;

	/**
	 * WAIT_STATE_2 also counts as a menu state, since the pet still has to choose.
	 */
	public boolean isMenuState() {
		return (!(state == WAIT_STATE || state == ANIM_STATE));
	}

	/**
	 * Handles key events of type 10 only. Spectators can send the (9, 13) protocol with code 64.
	 * In a choose state the codes move the cursor, confirm the target through the judge for the
	 * state, or return to the menu.
	 */
	public boolean onKeyEvent(int innerId, byte type, int keyCode) {
		if (type == 10) {

			if (isView()) {
				switch (keyCode) {
				case 64:
					logicHandle.createProtocol((byte) 9, (byte) 13).send();
					break;
				default:
					break;
				}
				return false;
			}

			switch (state) {
			case CHOOSE_STATE:
			case CATCHPET_STATE:
			case PROTECT_STATE:
			case PROP_STATE:
			case SKILL_STATE:
				switch (keyCode) {

				// Stepping back cycles 0–7 on oneTeam and 9–16 on twoTeam: from 0 it wraps to 7,
				// and from 9 to 16.
				case 1:
				case 2048:
					if (choose_index <= 8) {
						choose_index--;
						if (choose_index < 0) {
							choose_index = 7;
						}
					} else {
						choose_index--;
						if (choose_index <= 8) {
							choose_index = 16;
						}
					}
					break;

				// Stepping forward wraps the same way: 7 goes to 0 and 16 to 9.
				case 2:
				case 131072:
					if (choose_index <= 8) {
						choose_index++;
						if (choose_index > 7) {
							choose_index = 0;
						}
					} else {
						choose_index++;
						if (choose_index > 16) {
							choose_index = 9;
						}
					}
					break;

				// switch between the front and back row
				case 4:
				case 8:
				case 8192:
				case 32768:
					if (choose_index <= 8) {
						if (choose_index >= 4) {
							choose_index -= 4;
						} else {
							choose_index += 4;
						}
					} else {
						if (choose_index >= 13) {
							choose_index -= 4;
						} else {
							choose_index += 4;
						}
					}
					break;

				// confirm the selected target
				case 16:
				// Each judge issues the command itself and returns false when the target is
				// refused, leaving the cursor where it is; a plain attack needs only an occupied
				// slot.
				case 32:
				case 16384:
					if (state == CATCHPET_STATE) {
						boolean isjudge = catchPetJudge();
						if (!isjudge) {
							return false;
						}
					} else if (state == PROTECT_STATE) {
						boolean isjudge = defendJudge();
						if (!isjudge) {
							return false;
						}
					} else if (state == PROP_STATE) {
						boolean isjudge = propJudge();
						if (!isjudge) {
							return false;
						}
					} else if (state == SKILL_STATE) {
						boolean isjudge = skillJudge();
						if (!isjudge) {
							return false;
						}
					} else {
						Entity[] temp = null;
						int index = 0;
						if (choose_index <= 8) {
							temp = oneTeam;
							index = choose_index;
						} else {
							temp = twoTeam;
							index = choose_index - 9;
						}

						if (temp[index] == null) {
							return false;
						}
						setAttack();
					}
					batSoftR(false);
					break;

				// Code 64 cancels the choice and reopens the menu.
				case 64:
					setState(MENU_STATE);
					batSoftR(false);
					break;

				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		// While a target is chosen the keys are the scene's: reported as used, so that the pad
		// does not move the focus off the battle and FIRE comes back to it.
		return state == CHOOSE_STATE || state >= CATCHPET_STATE && state <= SKILL_STATE;
	}

	/**
	 * Returns true, after showing a message, when the target breaks the rule in usb: "own" allows
	 * only the acting fighter's own slot (the role's, or role plus 4 for the pet), and "frien"
	 * forbids that slot. Other values allow any target.
	 */
	public boolean itemUseObje(String usb, int index) {
		if ("own".equals(usb)) {
			if (getOPerObject() == 0 && index != current_role_index) {
				MainMIDlet.info("Thao tác này chỉ có thể chọn bản thân");
				return true;
			} else if (getOPerObject() == 1
					&& index != current_role_index + 4) {
				MainMIDlet.info("Thao tác này chỉ có thể chọn bản thân");
				return true;
			}
		} else if ("frien".equals(usb)) {
			if (getOPerObject() == 0 && index == current_role_index) {
				MainMIDlet.info("Thao tác này chỉ có thể chọn bản thân");
				return true;
			} else if (getOPerObject() == 1
					&& index == current_role_index + 4) {
				MainMIDlet.info("Thao tác này chỉ có thể chọn bản thân");
				return true;
			}
		}
		return false;
	}

	/**
	 * A prop's "useob" takes precedence over a skill's; the result is empty when both are null.
	 */
	public String getUseObject(Itemz prop, Item skill) {
		String useOb = "";
		if (prop != null) {
			useOb = prop.getItem().getString("useob");
		} else {
			if (skill != null) {
				useOb = skill.getString("useob");
			}
		}
		return useOb;
	}

	/**
	 * Turns a tap of type 21 into a slot and confirms it as key 16 would; the cursor's current
	 * side decides which team is hit-tested. In the 240×320 example, a tap at (170, 150) while on
	 * oneTeam lies in column 1 (between 135 and 185) and row 1 (first row line above 150 is 180),
	 * so the cursor moves to slot 5.
	 */
	public boolean onPointerEvent(int innerId, byte type, int x, int y) {
		if (type == 21) {
			if (isView()) {
				return false;
			}
			// Taps above the top row's sprite height or below the bottom row are ignored.
			if (y < teamPosY[0] - monsterH || y > teamPosY[3]) {
				return false;
			}
			int[] posx = new int[2];
			boolean isxcross = false;
			int xIndex = 0;
			if (choose_index < 9) {
				posx[0] = oneTeamPosX[0] + 25;
				posx[1] = oneTeamPosX[1] - 25;
				isxcross = x > posx[0] || x < posx[1];
				if (!isxcross) {
					xIndex = x > posx[1] && x < oneTeamPosX[1] + 25 ? 1 : 0;
				}
			} else {
				posx[0] = twoTeamPosX[0] - 50;
				posx[1] = twoTeamPosX[1] + 25;
				isxcross = x < posx[0] || x > posx[1];
				if (!isxcross) {
					xIndex = x > posx[0] && x < twoTeamPosX[0] + 25 ? 0 : 1;
				}
			}
			if (isxcross) {
				return false;
			}

			int yIndex = 0;
			for (int i = 0; i < teamPosY.length; i++) {
				if (y < teamPosY[i]) {
					yIndex = i;
					break;
				}
			}

			if (choose_index < 9) {
				choose_index = xIndex * 4 + yIndex;
			} else {
				choose_index = 9 + xIndex * 4 + yIndex;
			}

			onKeyEvent(0, (byte) 10, 16);
		}
		return false;
	}

	/**
	 * Records the new state and runs its entry step: MENU clears the round's picks and shows the
	 * menu, and each choose state places the cursor on a default target. In spectator mode every
	 * input state becomes WAIT_STATE with no entry step. The finally block stores the state even
	 * when the entry step throws.
	 */
	public void setState(int stae) {
		try {
			if (isView()) {
				switch (stae) {
				case MENU_STATE:
				case CHOOSE_STATE:
				case CATCHPET_STATE:
				case PROTECT_STATE:
				case PROP_STATE:
				case SKILL_STATE:
					stae = WAIT_STATE;
					break;
				default:
					break;
				}
				this.state = stae;
				return;
			}
			switch (stae) {
			case MENU_STATE:
				// oneBoundFree runs before showMenu so the new menu starts with no skill or prop
				// picked.
				oneBoundFree();
				showMenu();
				break;

			case CHOOSE_STATE:
				choose_index = getChoseIndex(TEAM_MORE);
				batSoftR(true);
				break;

			case CATCHPET_STATE:
				choose_index = getChoseIndex(TEAM_MORE);
				break;

			case PROTECT_STATE:
				choose_index = getChoseIndex(0);
				break;

			// The prop's "useob" value decides where the cursor starts, through setChooseIndex.
			case PROP_STATE:
				Itemz prop = null;
				if (getOPerObject() == 0) {
					prop = roleprop;
				} else {
					prop = petprop;
				}
				Item propI = (Item) prop.getItem();
				String usb = propI.getString("useob");
				setChooseIndex(usb);
				break;

			case SKILL_STATE:
				Item skil = null;
				if (getOPerObject() == 0) {
					skil = roleskill;
				} else {
					skil = petSkill;
				}
				if (skil != null) {
					usb = skil.getString("useob");
					setChooseIndex(usb);
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			Log.error("setState:" + stae + " ", e);
		} finally {
			this.state = stae;
		}
	}

	/**
	 * "enemy" starts on the first living enemy, "own" on the acting fighter's slot, and any other
	 * value on the first living ally.
	 */
	public void setChooseIndex(String usb) {
		if ("enemy".equals(usb)) {
			choose_index = getChoseIndex(TEAM_MORE);
		} else {
			if ("frien".equals(usb)) {
				choose_index = getChoseIndex(0);
			} else if ("own".equals(usb)) {
				int index = getOPerObject() == 0 ? current_role_index
						: current_role_index + 4;
				choose_index = index;
			} else {
				choose_index = getChoseIndex(0);
			}
		}
	}

	public void oneBoundFree() {
		roleskill = null;
		roleprop = null;
		rolepageid = 0;

		petSkill = null;
		petprop = null;
		petpageid = 0;
	}

	/**
	 * The role can still act this round while no role command has been built.
	 */
	public boolean roleCanDoHp() {
		return role_pt == null;
	}

	/**
	 * The pet can act only while its slot holds a fighter with hp.
	 */
	public boolean petCanDoHp() {
		return oneTeam[current_role_index + 4] != null
				&& oneTeam[current_role_index + 4].getCurrentHp() > 0;
	}

	public void backMenu() {
	}

	private Widget zidongbox;

	/**
	 * In automatic play it shows the popup with the rounds left before the 20-round stop (none
	 * when isClose) instead of a menu. Otherwise it opens the role menu until the role has a
	 * command, then the pet menu for a living pet.
	 */
	public void showMenu() {
		if (isView()) {
			return;
		}
		if (iszidong == true) {
			if (zidongbox == null) {
				zidongbox = BattleFrame.instance.getBattleScreen()
						.getBufferWidget("zdba");
				if (zidongbox.isVisible()) {
					zidongbox.remove();
				}

				BattleFrame.instance.getBattleScreen()
						.addPopup(zidongbox);
			}

			if (!zidongbox.isVisible()) {
				zidongbox.setVisible(true);
			}

			if (Player.player.isClose()) {
				((TextArea) zidongbox.getWidget("desc")).setText(UI.getMessage(
						"batt_zdro1", null));
			} else {
				((TextArea) zidongbox.getWidget("desc")).setText(UI.getMessage(
						"batt_zdro", new Object[] { new StringBuffer()
								.append(20 - BattleFrame.BATTLE_CONT).append(
										"").toString() }));
			}
			return;
		}

		if (roleCanDoHp()) {
			role_pet_ope = 0;
			initRoleMenu();
			return;
		}

		if (petCanDoHp()) {
			role_pet_ope = 1;
			initPetMenu();
			return;
		}
	}

	public int getOPerObject() {
		return role_pet_ope;
	}

	/**
	 * The prop is stored for the fighter named by role_pet_ope together with its package page; its
	 * "num" is set to 1, the quantity one command uses.
	 */
	public void setProp(short pagid, Itemz prop) {
		if (getOPerObject() == 0) {
			rolepageid = pagid;
			roleprop = prop;

			roleprop.set("num", 1);
		} else {
			petpageid = pagid;
			petprop = prop;

			petprop.set("num", 1);
		}
	}

	public void setSkill(Item skil) {
		if (getOPerObject() == 0) {
			roleskill = skil;
		} else {
			petSkill = skil;
		}
	}

	/**
	 * Both checks only reject null.
	 */
	public boolean roleCanuseSkill(Item skil) {
		if (skil == null) {
			return false;
		}
		return true;
	}

	public boolean petCanuseSkill(Item skil) {
		if (skil == null) {
			return false;
		}
		return true;
	}

	/**
	 * On Android, the other fighter's menu and an already visible copy are removed before the
	 * popup is added.
	 */
	private void initRoleMenu() {
		if (MainMIDlet.isAndroid()) {
			Widget roleMenu = BattleFrame.instance.getBattleScreen()
					.getBufferWidget("peme");
			if (roleMenu.isVisible()) {
				roleMenu.remove();
			}
		}
		Widget roleMenu = BattleFrame.instance.getBattleScreen()
				.getBufferWidget("rome");
		if (MainMIDlet.isAndroid()) {
			if (roleMenu.isVisible()) {
				roleMenu.remove();
			}
		}
		BattleFrame.instance.getBattleScreen().addPopup(roleMenu);
	}

	private void initPetMenu() {
		if (MainMIDlet.isAndroid()) {
			Widget roleMenu = BattleFrame.instance.getBattleScreen()
					.getBufferWidget("rome");
			if (roleMenu.isVisible()) {
				roleMenu.remove();
			}
		}
		Widget petMenu = BattleFrame.instance.getBattleScreen()
				.getBufferWidget("peme");
		if (MainMIDlet.isAndroid()) {
			if (petMenu.isVisible()) {
				petMenu.remove();
			}
		}
		BattleFrame.instance.getBattleScreen().addPopup(petMenu);
	}

	/**
	 * Shows or hides the "vbac" widget on whichever screen is current.
	 */
	public void batSoftR(boolean ishow) {
		Widget widget = UI.getCurrentScreen().getWidget("vbac");
		if (widget != null) {
			widget.setVisible(ishow);
		}
	}

	/**
	 * Draws the map below, the round as two digits (7 as "07"), and, unless spectating, the
	 * countdown and head panels. Formations come next, then both teams with the acting side on
	 * top, the cursor, call and group animations, and finally names, talk and chat on top of
	 * everything.
	 */
	public void paint(int innerId, Graphics g, int x, int y) {

		g.setFont(EaConstants.DEFAULT_FONT);

		RiskScene.risk.getBoard().paint(g);

		if (boutNum != null) {
			boutNum.draw(g,
					round >= 10 ? new StringBuffer().append(round).append("")
							.toString() : new StringBuffer().append("0").append(
							round).toString());
		}
		if (this.isView() == false) {
			if (time >= 0) {
				if (time_pic != null) {
					time_pic.draw(g,
							time >= 10 ? new StringBuffer().append(time)
									.append("").toString() : new StringBuffer()
									.append("0").append(time).toString());
				}
			}
			paintRolePetHead(g);
			paintNuqiRect(g);
		}

		paintZf(g);
		// attPos below 9 means oneTeam is acting, so its fighters are drawn over twoTeam's.
		if (attPos < TEAM_MORE) {
			paintTeamTwo(g);
			paintTeamOne(g);
		} else {
			paintTeamOne(g);
			paintTeamTwo(g);
		}
		switch (state) {
		case CATCHPET_STATE:
		case PROTECT_STATE:
		case PROP_STATE:
		case SKILL_STATE:
		case CHOOSE_STATE:
			int[] posxy = getXYpos(choose_index);
			choose.draw(g, posxy[0], posxy[1] - 20);
			break;

		default:
			break;
		}

		// The call animation appears on the caller's pet slot: raw position mirrored when
		// ischange, plus 4.
		if (callPet != null) {
			int temppos = fattPos[0][0];

			if (ischange) {
				temppos = fattPos[0][0] >= TEAM_MORE ? fattPos[0][0]
						- TEAM_MORE : fattPos[0][0] + TEAM_MORE;
			}

			temppos += 4;
			int[] posxy = getXYpos(temppos);
			callPet.draw(g, posxy[0], posxy[1]);
		}

		// The group animation is drawn on the centre of the first target's team, the opposite team
		// when ischange.
		if (magMu != null) {
			int[] posxy = null;
			if (ischange) {
				posxy = fattEntity[0].battlePos < TEAM_MORE ? teamTwoCent
						: teamOneCent;
			} else {
				posxy = fattEntity[0].battlePos < TEAM_MORE ? teamOneCent
						: teamTwoCent;
			}
			magMu.draw(g, posxy[0], posxy[1]);
		}

		paintTeamOT(g);
		RiskScene.risk.paintChatMessage(g);
	}

	/**
	 * Draws the "nuqi" panel only on N97 and the two Android builds; its number is parsed from the
	 * label's text, and the bar width passes 150 where the hp bars pass the maximum.
	 */
	public void paintNuqiRect(Graphics g) {

		if(!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480() && !MainMIDlet.isAndroid()) {
			return;
		}

		if (BattleFrame.instance.battleNq != null) {
			BattleFrame.instance.battleNq.paint(g);
		}

		if (BattleFrame.instance.battleNqVal != null
				&& BattleFrame.instance.battleNqRect != null) {
			int curnq = Integer
					.parseInt(((Label) BattleFrame.instance.battleNqVal)
							.getText());
			int nqRectW = BattleFrame.instance.nqImage.getWidth();
			GraphicsUtil.drawRegion(g, BattleFrame.instance.nqImage, 0, 0,
					RiskScene.getImageWidght(curnq, 150L, nqRectW),
					BattleFrame.instance.nqImage.getHeight(),
					0,
					BattleFrame.instance.battleNqRect.getDisplayX(),
					BattleFrame.instance.battleNqRect.getDisplayY(),
					Graphics.LEFT | Graphics.TOP);

			PatternModel pattern = ((Label) BattleFrame.instance.battleNqVal)
					.getPattern();
			pattern.draw(g, new StringBuffer().append(curnq).append("")
					.toString(), BattleFrame.instance.battleNqVal
					.getDisplayX()
					+ (BattleFrame.instance.battleNqVal.width >> 1),
					BattleFrame.instance.battleNqVal.getDisplayY()
					+ (BattleFrame.instance.battleNqVal.height >> 1),
					Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	/**
	 * Draws the role's head, hp, mp, exp and level panel. If the player has an attached pet and
	 * the map's pet head widget exists, it also draws the pet's bars. The pet's current values
	 * come from its battle slot, using 1 when the slot is empty; its maximums come from the
	 * attached pet.
	 */
	public void paintRolePetHead(Graphics g) {
		if (oneTeam == null) {
			return;
		}
		if (BattleFrame.instance.roleWidght != null
				&& oneTeam[current_role_index] != null) {
			BattleFrame.instance.roleWidght.paint(g);
			if (Player.player.headImage != null) {
				GraphicsUtil.drawRegion(
						g,
						Player.player.headImage,
						0,
						BattleFrame.instance.roleHeadI.getDisplayX()
								+ (BattleFrame.instance.roleHeadI.getWidth() >> 1),
						BattleFrame.instance.roleHeadI.getDisplayY()
								+ (BattleFrame.instance.roleHeadI.getHeight() >> 1),
						Graphics.HCENTER | Graphics.VCENTER);
			}

			// //////Hp//////////

			int hpMax = (BattleFrame.instance.roleHPW.getWidth());
			int curHp = oneTeam[current_role_index].getCurrentHp();
			int curMaxHp = oneTeam[current_role_index].getMaxHp();
			GraphicsUtil.drawRegion(
					g,
					RiskScene.roleHpI,
					0,
					0,
					RiskScene.getImageWidght(curHp, curMaxHp, hpMax),
					RiskScene.roleHpI.getHeight(),
					0,
					BattleFrame.instance.roleHPW.getDisplayX(),
					BattleFrame.instance.roleHPW.getDisplayY(),
					Graphics.LEFT | Graphics.TOP);

			// //////Mp////////
			int mpw = (BattleFrame.instance.roleMPW.getWidth());
			int curmp = oneTeam[current_role_index].getCurrentMp();
			int curMaxMp = oneTeam[current_role_index].getMaxMp();
			GraphicsUtil.drawRegion(
					g,
					RiskScene.roleMpI,
					0,
					0,
					RiskScene.getImageWidght(curmp, curMaxMp, mpw),
					RiskScene.roleMpI.getHeight(),
					0,
					BattleFrame.instance.roleMPW.getDisplayX(),
					BattleFrame.instance.roleMPW.getDisplayY(),
					Graphics.LEFT | Graphics.TOP);

			// //////exp////////
			int expw = (BattleFrame.instance.roleEXPW.getWidth());
			long curexp = Player.player.getCurrentExp();
			long curMaxexp = Player.player.getMaxExp();
			GraphicsUtil.drawRegion(
					g,
					RiskScene.roleExpI,
					0,
					0,
					RiskScene.getImageWidght(curexp, curMaxexp, expw),
					RiskScene.roleExpI.getHeight(),
					0,
					BattleFrame.instance.roleEXPW.getDisplayX(),
					BattleFrame.instance.roleEXPW.getDisplayY(),
					Graphics.LEFT | Graphics.TOP);

			// //////Level////////
			PatternModel pattern = ((Label) BattleFrame.instance.roleLevel)
					.getPattern();
			if (pattern != null) {
				pattern.draw(g, new StringBuffer().append(
						Player.player.getCurrentGrade()).append("").toString(),
						BattleFrame.instance.roleLevel.getDisplayX()
								+ (BattleFrame.instance.roleLevel.width >> 1),
						BattleFrame.instance.roleLevel.getDisplayY()
								+ (BattleFrame.instance.roleLevel.height >> 1),
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		if (Player.player.getAttPet() == null
				|| RiskFrame.instance.pheadWidget == null) {
			return;
		}

		int curHp = oneTeam[current_role_index + 4] == null ? 1
				: oneTeam[current_role_index + 4].getCurrentHp();
		int curmp = oneTeam[current_role_index + 4] == null ? 1
				: oneTeam[current_role_index + 4].getCurrentMp();

		BattleFrame.instance.petWidght.paint(g);

		// //////Hp//////////
		int hpMax = (BattleFrame.instance.petHPW.getWidth());
		int curMaxHp = Player.player.getAttPet().getMaxHp();
		GraphicsUtil.drawRegion(
				g,
				RiskScene.petHpI,
				0,
				0,
				RiskScene.getImageWidght(curHp, curMaxHp, hpMax),
				RiskScene.petHpI.getHeight(),
				0,
				BattleFrame.instance.petHPW.getDisplayX(),
				BattleFrame.instance.petHPW.getDisplayY(),
				Graphics.LEFT | Graphics.TOP);

		// //////Mp////////
		int mpw = (BattleFrame.instance.petMPW.getWidth());
		int curMaxMp = Player.player.getAttPet().getMaxMp();
		GraphicsUtil.drawRegion(
				g,
				RiskScene.petMpI,
				0,
				0,
				RiskScene.getImageWidght(curmp, curMaxMp, mpw),
				RiskScene.petMpI.getHeight(),
				0,
				BattleFrame.instance.petMPW.getDisplayX(),
				BattleFrame.instance.petMPW.getDisplayY(),
				Graphics.LEFT | Graphics.TOP);

		// //////exp////////
		int expw = (BattleFrame.instance.petEXPW.getWidth());
		long curexp = Player.player.getAttPet().getCurrentExp();
		long curMaxexp = Player.player.getAttPet().getMaxExp();
		GraphicsUtil.drawRegion(
				g,
				RiskScene.petExpI,
				0,
				0,
				RiskScene.getImageWidght(curexp, curMaxexp, expw),
				RiskScene.petExpI.getHeight(),
				0,
				BattleFrame.instance.petEXPW.getDisplayX(),
				BattleFrame.instance.petEXPW.getDisplayY(),
				Graphics.LEFT | Graphics.TOP);

		// //////Level////////
		PatternModel pattern = ((Label) BattleFrame.instance.petLevel)
				.getPattern();
		if (pattern != null) {
			pattern.draw(g, new StringBuffer().append(
					Player.player.getAttPet().getCurrentGrade()).append(
					"").toString(),
					BattleFrame.instance.petLevel.getDisplayX()
							+ (BattleFrame.instance.petLevel.width >> 1),
					BattleFrame.instance.petLevel.getDisplayY()
							+ (BattleFrame.instance.petLevel.height >> 1),
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Converts a battle position to its home pixel. Positions 0–8 use oneTeam's columns with
	 * column index % 8 < 4 ? 0 : 1 and row index % 4; positions above 8 subtract one first, so 9
	 * maps to twoTeam column 0, row 0, and 13 to column 1, row 0.
	 */
	public int[] getXYpos(int index) {
		int[] tempPosX = index <= 8 ? oneTeamPosX : twoTeamPosX;
		int posX = index <= 8 ? (index % 8 < 4 ? tempPosX[0] : tempPosX[1])
				: ((index - 1) % 8 < 4 ? tempPosX[0] : tempPosX[1]);
		int posY = index <= 8 ? (index % 4) : ((index - 1) % 4);
		return new int[] { posX, teamPosY[posY] };
	}

	/**
	 * Confirms a protect target: it must be a living fighter other than the acting one. In
	 * automatic play a refused target turns into an attack; otherwise a message is shown.
	 */
	public boolean defendJudge() {
		Entity temp = getPosEnt(choose_index);
		if (temp == null || temp.getCurrentHp() <= 0) {
			if (iszidong == true) {
				setAttack();
			} else {
				MainMIDlet.info("Chọn vị trí trống hoặc đã chết");
			}
			return false;
		}
		if (getOPerObject() == 0 && choose_index == current_role_index) {
			if (iszidong == true) {
				setAttack();
			} else {
				MainMIDlet.info("Bảo hộ không thể là bản thân");
			}
			return false;
		} else if (getOPerObject() == 1
				&& choose_index == current_role_index + 4) {
			if (iszidong == true) {
				setAttack();
			} else {
				MainMIDlet.info("Bảo hộ không thể là bản thân");
			}
			return false;
		}
		setLastChoseIndex();
		setDefend();
		return true;
	}

	/**
	 * Sends a protect command (9, 6) with the fighter byte and the target's battlePos. A role with
	 * a living pet sends now (unless single) and opens the pet menu; otherwise the round's
	 * commands go out and the counter is hidden.
	 */
	public void setDefend() {
		int index = getChosePos(choose_index);
		switch (role_pet_ope) {

		case 0:
			BattleFrame.lastRoleChoseType = 2;
			// The repeat memory becomes an attack on position 9, so automatic play does not repeat
			// protection.
			BattleFrame.lastRoleChoseIndex = TEAM_MORE;
			oneTeam[current_role_index].baohuOpt = 1;

			role_pt = logicHandle.createProtocol((byte) 9,
					(byte) 6).writeByte(0).writeByte(index)
					.setBlock(false);

			if (isPetBattle()) {
				if (!issingle) {
					role_pt.send();
				}
				setState(WAIT_STATE_2);
				showMenu();
			} else {
				if (issingle) {
					sendSingleRP(role_pt, null);
				} else {
					role_pt.send();
				}
				setState(WAIT_STATE);
				time = -1;
			}
			break;

		case 1:
			BattleFrame.lastPetChoseType = 2;
			BattleFrame.lastPetChoseIndex = TEAM_MORE;
			oneTeam[current_role_index + 4].baohuOpt = 1;

			pet_pt = MainMIDlet.logicHandle.createProtocol((byte) 9,
					(byte) 6).writeByte(1).writeByte((byte) index)
					.setBlock(false);

			// In single mode the role's held command and the pet's go to SingleBattle together.
			if (issingle) {
				sendSingleRP(role_pt, pet_pt);
			} else {
				pet_pt.send();
			}
			setState(WAIT_STATE);
			time = -1;
			break;
		}
	}

	/**
	 * Sends a (9, 9) command with only the fighter byte, and steps the menus like the other
	 * commands; the repeat memory becomes an attack on position 9.
	 */
	public void setEscAp() {
		switch (role_pet_ope) {
		case 0:
			BattleFrame.lastRoleChoseType = 2;
			BattleFrame.lastRoleChoseIndex = TEAM_MORE;
			role_pt = logicHandle.createProtocol((byte) 9,
					(byte) 9).writeByte(0).setBlock(false);

			if (isPetBattle()) {
				if (!issingle) {
					role_pt.send();
				}
				setState(WAIT_STATE_2);
				showMenu();
			} else {
				if (issingle) {
					sendSingleRP(role_pt, null);
				} else {
					role_pt.send();
				}
				setState(WAIT_STATE);
				time = -1;
			}
			break;

		case 1:
			BattleFrame.lastPetChoseType = 2;
			BattleFrame.lastPetChoseIndex = TEAM_MORE;
			pet_pt = MainMIDlet.logicHandle.createProtocol((byte) 9,
					(byte) 9).writeByte(1).setBlock(false);

			if (issingle) {
				sendSingleRP(role_pt, pet_pt);
			} else {
				pet_pt.send();
			}
			setState(WAIT_STATE);
			time = -1;
			break;
		}
	}

	/**
	 * Only the role can call a pet. The (9, 7) command carries the pet id, which callPetId keeps
	 * for the ZH record that refreshes the attached pet.
	 */
	public void setPetAtt(int petid) {
		switch (role_pet_ope) {
		case 0:
			BattleFrame.lastRoleChoseType = 2;
			BattleFrame.lastRoleChoseIndex = TEAM_MORE;

			role_pt = logicHandle.createProtocol((byte) 9,
					(byte) 7).writeInt(petid).setBlock(false);

			callPetId = petid;

			if (isPetBattle()) {
				if (!issingle) {
					role_pt.send();
				}
				setState(WAIT_STATE_2);
				showMenu();
			} else {
				if (issingle) {
					sendSingleRP(role_pt, null);
				} else {
					role_pt.send();
				}
				setState(WAIT_STATE);
				time = -1;
			}
			break;
		}
	}

	/**
	 * Sends a (9, 8) command with the fighter byte and marks the fighter's fangyuOpt for single
	 * mode; type 8 makes setRepeat repeat it.
	 */
	public void setDefense() {
		switch (role_pet_ope) {
		case 0:
			BattleFrame.lastRoleChoseType = 8;
			oneTeam[current_role_index].fangyuOpt = 1;

			role_pt = logicHandle.createProtocol((byte) 9,
					(byte) 8).writeByte(0).setBlock(false);

			if (isPetBattle()) {
				if (!issingle) {
					role_pt.send();
				}
				setState(WAIT_STATE_2);
				showMenu();
			} else {
				if (issingle) {
					sendSingleRP(role_pt, null);
				} else {
					role_pt.send();
				}
				setState(WAIT_STATE);
				time = -1;
			}
			break;

		case 1:
			BattleFrame.lastPetChoseType = 8;
			oneTeam[current_role_index + 4].fangyuOpt = 1;

			pet_pt = MainMIDlet.logicHandle.createProtocol((byte) 9,
					(byte) 8).writeByte(1).setBlock(false);

			if (issingle) {
				sendSingleRP(role_pt, pet_pt);
			} else {
				pet_pt.send();
			}
			setState(WAIT_STATE);
			time = -1;
			break;
		}
	}

	/**
	 * Remembers the cursor for repeated commands; for the pet only while the pet is alive.
	 */
	private void setLastChoseIndex() {
		if (getOPerObject() == 0) {
			BattleFrame.lastRoleChoseIndex = choose_index;
		} else {
			if (isPetBattle()) {
				BattleFrame.lastPetChoseIndex = choose_index;
			}
		}
	}

	/**
	 * Returns the battlePos of the slot under the cursor. An empty slot moves choose_index to the
	 * first living slot of that side before reading, so callers see the corrected cursor.
	 */
	private byte getChosePos(int choseIndex) {
		if (choseIndex < 9) {
			if (oneTeam[choose_index] == null) {
				choose_index = getChoseIndex(0);
			}
			return (byte) oneTeam[choose_index].battlePos;
		} else {
			if (twoTeam[choose_index - 9] == null) {
				choose_index = getChoseIndex(TEAM_MORE);
			}
			return (byte) twoTeam[choose_index - 9].battlePos;
		}
	}

	/**
	 * Sends an attack (9, 2) with the fighter byte and target battlePos, and remembers it as type
	 * 2 for repetition.
	 */
	public void setAttack() {
		setLastChoseIndex();

		int index = getChosePos(choose_index);
		switch (role_pet_ope) {
		case 0:
			BattleFrame.lastRoleChoseType = 2;
			role_pt = logicHandle.createProtocol((byte) 9,
					(byte) 2).writeByte(0).writeByte((byte) index)
					.setBlock(false);

			if (isPetBattle()) {
				if (!issingle) {
					role_pt.send();
				}
				setState(WAIT_STATE_2);
				showMenu();
			} else {
				if (issingle) {
					sendSingleRP(role_pt, null);
				} else {
					role_pt.send();
				}
				time = -1;
				setState(WAIT_STATE);
			}
			break;

		case 1:
			BattleFrame.lastPetChoseType = 2;
			pet_pt = MainMIDlet.logicHandle.createProtocol((byte) 9,
					(byte) 2).writeByte(1).writeByte((byte) index)
					.setBlock(false);

			if (issingle) {
				sendSingleRP(role_pt, pet_pt);
			} else {
				pet_pt.send();
			}
			time = -1;
			setState(WAIT_STATE);
			break;
		}
	}

	/**
	 * Confirms a catch target. The role needs at least 10 mp, and the target must be a living
	 * "mnst" whose "cbz" byte is not 0. Its "cgrad" must not exceed the player's grade, and owned
	 * pets plus this battle's catches must stay under "peba". In automatic play a refusal turns
	 * into a repeated skill (with isClose and isZdbz) or an attack.
	 */
	public boolean catchPetJudge() {
		getChosePos(choose_index);
		setLastChoseIndex();

		Entity ent = twoTeam[choose_index - 9];
		if (oneTeam[current_role_index].getCurrentMp() < 10) {
			if (iszidong == true) {
				if (Player.player.isClose() && Player.player.isZdbz()) {
					setSkillRepeatBattle();
				} else {
					setAttack();
				}
			} else {
				MainMIDlet.info("Ma pháp nhân vật không đủ ");
			}
			return false;
		}

		if (ent != null && ent.getCurrentHp() > 0) {
			if (!ent.getCreature().isModule("mnst")) {
				if (iszidong == true) {
					if (Player.player.isClose() && Player.player.isZdbz()) {
						setSkillRepeatBattle();
					} else {
						setAttack();
					}
				} else {
					MainMIDlet.info("Không phải quái vật");
				}
				return false;
			}

			if (ent.getCreature().getByte("cbz") == 0) {
				if (iszidong == true) {
					if (Player.player.isClose() && Player.player.isZdbz()) {
						setSkillRepeatBattle();
					} else {
						setAttack();
					}
				} else {
					MainMIDlet.info("Không thể bị bắt");
				}
				return false;
			}

			if (ent.getCreature().getShort("cgrad") > Player.player
					.getInt("grade")) {
				if (iszidong == true) {
					if (Player.player.isClose() && Player.player.isZdbz()) {
						setSkillRepeatBattle();
					} else {
						setAttack();
					}
				} else {
					MainMIDlet.info("Cấp quái cao hơn cấp bản thân");
				}
				return false;
			}

			// With 4 owned pets, 1 catch this battle and a limit of 5, the sum reaches the limit
			// and the catch is refused.
			if (Player.player.petHash.size() + catchPetNum >= Player.player
					.getInt("peba")) {
				if (iszidong == true) {
					if (Player.player.isClose() && Player.player.isZdbz()) {
						setSkillRepeatBattle();
					} else {
						setAttack();
					}
				} else {
					MainMIDlet.info("Bảng thú không đủ ");
				}
				return false;
			}
		} else {
			if (iszidong == true) {
				if (Player.player.isClose() && Player.player.isZdbz()) {
					setSkillRepeatBattle();
				} else {
					setAttack();
				}
			} else {
				MainMIDlet.info("Quái vật trống và ít máu");
			}
			return false;
		}
		setCatchPet();
		return true;
	}

	/**
	 * Only the role can catch. The (9, 5) command carries the target's battlePos, and buzuoOpt
	 * marks it for SingleBattle.
	 */
	public void setCatchPet() {
		int index = getChosePos(choose_index);
		switch (role_pet_ope) {
		case 0:
			BattleFrame.lastRoleChoseType = 5;
			oneTeam[current_role_index].buzuoOpt = 1;
			role_pt = logicHandle.createProtocol((byte) 9,
					(byte) 5).writeByte((byte) index).setBlock(false);

			if (isPetBattle()) {
				if (!issingle) {
					role_pt.send();
				}
				setState(WAIT_STATE_2);
				showMenu();
			} else {
				if (issingle) {
					sendSingleRP(role_pt, null);
				} else {
					role_pt.send();
				}
				setState(WAIT_STATE);
				time = -1;
			}
			break;
		}
	}

	/**
	 * Confirms a prop target: the slot must be occupied and pass the prop's "useob" rule, and a
	 * prop of type "cs" may not be used on a oneTeam fighter whose module is "bpet" or "pet".
	 */
	public boolean propJudge() {
		Itemz prop = null;
		if (getOPerObject() == 0) {
			prop = roleprop;
		} else {
			prop = petprop;
		}

		Entity[] temp = null;
		int index = 0;
		if (choose_index <= 8) {
			temp = oneTeam;
			index = choose_index;
		} else {
			temp = twoTeam;
			index = choose_index - 9;
		}

		if (temp[index] == null) {
			return false;
		}
		String usb = ((Item) prop.getItem()).getString("useob");
		if (itemUseObje(usb, index)) {
			return false;
		}
		String propType = prop.getItemType();
		if ("cs".equals(propType)) {
			if (oneTeam[index].isModule("bpet")
					|| oneTeam[index].isModule("pet")) {
				MainMIDlet.info("Đạo cụ trùng sinh không thể dùng cho thú nuôi");
				return false;
			}
		}
		setProp();
		return true;
	}

	/**
	 * Takes one of the prop out of the package clone at once. The (9, 4) command carries page,
	 * slot index, item id and target battlePos. The repeat memory becomes an attack on position 9,
	 * so props are never repeated.
	 */
	public void setProp() {
		int index = getChosePos(choose_index);
		switch (role_pet_ope) {
		case 0:
			BattleFrame.lastRoleChoseType = 2;
			BattleFrame.lastRoleChoseIndex = TEAM_MORE;
			Player.player
					.getPackageClone(rolepageid)
					.subItemz(
							roleprop.getIndex(),
							roleprop.getCate(),
							roleprop.getItemId(),
							1,
							"Người sử dụng đạo cụ chiến đấu  ");

			role_pt = logicHandle
					.createProtocol((byte) 9, (byte) 4)
					.writeByte(0).writeShort(rolepageid)
					.writeShort(roleprop.getIndex())
					.writeInt(roleprop.getItemId()).writeShort((short) index)
					.setBlock(false);

			if (isPetBattle()) {
				if (!issingle) {
					role_pt.send();
				}
				setState(WAIT_STATE_2);
				showMenu();
			} else {
				if (issingle) {
					sendSingleRP(role_pt, null);
				} else {
					role_pt.send();
				}
				setState(WAIT_STATE);
				time = -1;
			}
			break;

		case 1:
			BattleFrame.lastPetChoseType = 2;
			BattleFrame.lastPetChoseIndex = TEAM_MORE;
			Player.player
					.getPackageClone(petpageid)
					.subItemz(
							petprop.getIndex(),
							petprop.getCate(),
							petprop.getItemId(),
							1,
							"战斗使用道具人 ");
			pet_pt = logicHandle
					.createProtocol((byte) 9, (byte) 4)
					.writeByte(1).writeShort(petpageid)
					.writeShort(petprop.getIndex()).writeInt(petprop.getItemId())
					.writeShort((short) index).setBlock(false);

			if (issingle) {
				sendSingleRP(role_pt, pet_pt);
			} else {
				pet_pt.send();
			}
			setState(WAIT_STATE);
			time = -1;
			break;
		}
	}

	/**
	 * Picks a target for the role's chosen skill without opening the cursor and stores it as the
	 * repeat choice; it returns true when no valid target exists, after showing why. For "reliv"
	 * skills a non-Player ally is swapped for the result of getRelvJudge.
	 */
	public boolean setRepetSkill() {
		if (roleskill == null) {
			return false;
		}

		Item skill = roleskill;
		String usb = skill.getString("useob");
		String skillType = skill.getString("zylx");
		boolean issend = false;
		int choseTemp;
		if (usb.equals("enemy")) {
			choseTemp = getChoseIndex(TEAM_MORE);
			if (!twoTeam[choseTemp - 9].isModule("mnst")
					&& "Quỷ mị triền thân".equals(skill.getName())) {
				MainMIDlet.info("Kĩ năng này chỉ có thể sử dụng với quái vật");
				issend = true;
			}
		} else if (usb.equals("own")) {
			choseTemp = current_role_index;
		} else if (usb.equals("frien")) {
			choseTemp = getChoseIndexNo();

			if (choseTemp == -1) {
				issend = true;
				MainMIDlet.info("Thao tác này không thể tiến hành");
			}

			if (!issend) {
				if ("reliv".equals(skillType)) {
					if (!(oneTeam[choseTemp] instanceof Player)) {
						choseTemp = getRelvJudge(oneTeam);
						if (choseTemp == -1) {
							issend = true;
							MainMIDlet.info("Kĩ năng hồi sinh chỉ có thể sử dụng cho người");
						}
					}
				}
			}
		} else {
			choseTemp = getChoseIndex(0);

			if ("reliv".equals(skillType)) {
				if (!(oneTeam[choseTemp] instanceof Player)) {
					choseTemp = getRelvJudge(oneTeam);
					if (choseTemp == -1) {
						issend = true;
						MainMIDlet.info("Kĩ năng hồi sinh chỉ có thể sử dụng cho người");
					}
				}
			}
		}

		if (!issend) {
			BattleFrame.latRoleskil = skill;
			BattleFrame.lastRoleChoseIndex = choseTemp;
			BattleFrame.lastRoleChoseType = 3;
		}
		return issend;
	}

	/**
	 * Returns the first occupied slot that is not a Player, or -1.
	 */
	private int getRelvJudge(Entity[] ent) {
		int tempindex = -1;
		for (int i = 0; i < ent.length; i++) {
			if (ent[i] != null) {
				if (!(ent[i] instanceof Player)) {
					tempindex = i;
					break;
				}
			}
		}
		return tempindex;
	}

	/**
	 * Confirms a skill target: the slot must be occupied, a skill with that exact name may only
	 * target "mnst" entities, the "useob" rule must pass, and "reliv" skills need a Player.
	 */
	public boolean skillJudge() {
		Item skill = null;
		if (getOPerObject() == 0) {
			skill = roleskill;
		} else {
			skill = petSkill;
		}

		Entity[] temp = null;
		int index = 0;
		if (choose_index <= 8) {
			temp = oneTeam;
			index = choose_index;
		} else {
			temp = twoTeam;
			index = choose_index - 9;
		}

		if (temp[index] == null) {
			return false;
		}
		if (!temp[index].isModule("mnst")
				&& "Quỷ mị triền thân".equals(skill.getName())) {
			MainMIDlet.info("Kĩ năng này chỉ có thể sử dụng với quái vật");
			return false;
		}

		String usb = skill.getString("useob");
		if (itemUseObje(usb, index)) {
			return false;
		}
		String skillType = skill.getString("zylx");
		if ("reliv".equals(skillType)) {
			if (!(temp[index] instanceof Player)) {
				MainMIDlet.info("Kĩ năng hồi sinh chỉ có thể sử dụng cho người");
				return false;
			}
		}
		setLastChoseIndex();
		setSkill();
		return true;
	}

	/**
	 * Sends a skill command (9, 3) with the fighter byte, skill id and target battlePos, and
	 * stores the skill for repetition.
	 */
	public void setSkill() {
		int index = getChosePos(choose_index);
		switch (role_pet_ope) {
		case 0:
			BattleFrame.latRoleskil = roleskill;
			BattleFrame.lastRoleChoseType = 3;
			role_pt = logicHandle.createProtocol((byte) 9,
					(byte) 3).writeByte(0).writeInt(roleskill.getId())
					.writeShort((short) index).setBlock(false);

			if (isPetBattle()) {
				if (!issingle) {
					role_pt.send();
				}
				setState(WAIT_STATE_2);
				showMenu();
			} else {
				if (issingle) {
					sendSingleRP(role_pt, null);
				} else {
					role_pt.send();
				}
				setState(WAIT_STATE);
				time = -1;
			}
			break;

		case 1:
			BattleFrame.latPetskil = petSkill;
			BattleFrame.lastPetChoseType = 3;
			pet_pt = logicHandle.createProtocol((byte) 9,
					(byte) 3).writeByte(1).writeInt(petSkill.getId())
					.writeShort((short) index).setBlock(false);
			if (issingle) {
				sendSingleRP(role_pt, pet_pt);
			} else {
				pet_pt.send();
			}
			setState(WAIT_STATE);
			time = -1;
			break;
		}
	}

	/**
	 * Opens the prop window. Builds other than N97 and the two Android ones select the first page
	 * and enable the VIP page by package rights. Those three instead list items from packages 0, 1
	 * and 3 (3 only for VIP), each named with an "x" and its count, such as "namex5".
	 */
	public void showPorpScreen() {
		Widget propUse = MainMIDlet.showAuto("baup", new DataProvider());
		if (!MainMIDlet.isAndroid() && !MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid480()) {

			ActionWidget pag0 = (ActionWidget) propUse.getWidget("pag0");
			pag0.processActionEvent();
			((ActionWidget) propUse.getWidget("pag3"))
					.setEnabled(ItemFrame.instance.VIPPackageView());
			BattleFrame.instance.packageID = 0;
		} else {
			List propList = (List) propUse.getWidget("pali");
			propList.removeAll();
			for (int i = 0; i < 4; i++) {
				if (i == 2) {
					continue;
				}
				if (i == 3 && !Player.player.isVip()) {
					continue;
				}
				LinkedList list = Player.player.getPackageClone(i).getItemzs(2);
				for (LinkedListItem item = list.getFirst(); item != null; item = item
						.getNext()) {
					Itemz itemz = (Itemz) item;
					if (!itemz.isNull()) {
						itemz
								.set("name", new StringBuffer().append(
										itemz.getItemName()).append("x")
										.append(itemz.getNumber()).toString());
						itemz.set("grade", itemz.getItemGrade());
						itemz.set("packageID", i);
						propList.addItem(itemz);
					}
				}
			}
			if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480()||MainMIDlet.isAndroid240()) {
				Widget widget = propList.getFirstItemWidget();
				if (widget != null) {
					widget.requestFocus();
					widget.processActionEvent();
				}
			}
		}
	}

	/**
	 * Opens the skill window with the role's or the attached pet's skills; builds other than N97
	 * and the two Android ones pad the list with empty items up to 30.
	 */
	public void showSkilScreen() {
		Widget skillUse = MainMIDlet.showAuto("baus", new DataProvider());
		List skilList = (List) skillUse.getWidget("pali");
		skilList.removeAllItems();
		int size = 0;
		if (getOPerObject() == 0) {
			LinkedHashtable link = Player.player.getSkillShow();
			size = link.size();
			for (int i = 0; i < size; i++) {
				skilList.addItem((Item) link.elementAt(i));
			}
			if (isGuide) {
				guideSkill = (Item) link.elementAt(0);
			}
		} else {
			Ghost pet = Player.player.getAttPet();
			if (pet != null) {
				LinkedHashtable link = pet.getPetSkilShow();
				size = link.size();
				for (int i = 0; i < size; i++) {
					skilList.addItem((Item) link.elementAt(i));
				}
			}
		}
		if (!MainMIDlet.isNokiaN97() && !MainMIDlet.isAndroid() && !MainMIDlet.isAndroid480()) {
			if (size < 30) {
				for (int i = size; i < 30; i++) {
					skilList.addItem(new Item());
				}
			}
		}
		if (MainMIDlet.isNokiaN97() || MainMIDlet.isAndroid480() ||MainMIDlet.isAndroid240()) {
			Widget widget = skilList.getFirstItemWidget();
			if (widget != null) {
				widget.requestFocus();
				widget.processActionEvent();
			}
		}
	}

	/**
	 * Single mode: the round's commands are played by SingleBattle instead of the server. Its
	 * action records are queued as a server's would be, then the round's hp/mp or, once a side is
	 * down, the battle's end (2315), which singleBattOver reports with BATTLE_SINGLE_OVER.
	 */
	private void sendSingleRP(Protocol pt1, Protocol pt2) {
		// Protect and defense flags are snapshotted per fighter, with 0 for a missing pet.
		Entity role = oneTeam[current_role_index];
		Entity pet = oneTeam[current_role_index + 4];
		int[] baohuOpt = { role.baohuOpt, pet == null ? 0 : pet.baohuOpt };
		int[] fangyuOpt = { role.fangyuOpt, pet == null ? 0 : pet.fangyuOpt };
		Protocol[] r = SingleBattle.do_one_bount(role, pet, twoTeam,
				new Protocol[] { pt1, pt2 }, baohuOpt, fangyuOpt, role.buzuoOpt);
		addPtVec(new Protocol[] { r[0], r[2] != null ? r[2] : r[1] });
	}

	/**
	 * Both callbacks leave every protocol unhandled.
	 */
	public boolean procError(Protocol pt) {
		return false;
	}

	public boolean procSucc(Protocol pt) {
		return false;
	}

	/**
	 * Drawing order for names and talk: row by row from the top, and across each row twoTeam
	 * column 0, twoTeam column 1, oneTeam column 1, oneTeam column 0, which is left to right on
	 * screen.
	 */
	private int[] pos_index = new int[] { 9, 13, 4, 0, 10, 14, 5, 1, 11, 15, 6, 2, 12, 16, 7, 3 };

	public void paintTeamOT(Graphics g) {
		if (oneTeam == null || twoTeam == null) {
			return;
		}

		for (int i = 0; i < pos_index.length; i++) {
			int pos = pos_index[i];
			Entity ent = getPosEnt(pos);
			if (ent == null) {
				continue;
			}
			ent.drawSkilName(g);
			ent.drawTalk(g);
		}
	}

	/**
	 * Draws each oneTeam fighter with its name, hp bar (not when spectating), effects and, for
	 * Players marked by synop, the ready image 70 pixels above (90 on Android).
	 */
	public void paintTeamOne(Graphics g) {
		if (oneTeam == null) {
			return;
		}
		for (int i = 0; i < TEAM_MORE; i++) {
			if (i == TEAM_MORE - 1) {
				continue;
			}
			if (oneTeam[i] == null) {
				continue;
			}
			oneTeam[i].getCharacter().paint(g);
			oneTeam[i].paintBattleNameHp(g, oneTeam[i].getX(), oneTeam[i]
					.getY());
			
			if(!isView()) {
				oneTeam[i].paintBattleHp(g, oneTeam[i].getX(), oneTeam[i].getY());
			}
			oneTeam[i].drawBattle_eff(g);
			oneTeam[i].drawEffect(g);

			if (oneTeam[i] instanceof Player && oneTeam[i].battIsOK) {
				if (MainMIDlet.isAndroid()) {
					GraphicsUtil.drawRegion(g, ready_ok, 0, oneTeam[i].getX(),
							oneTeam[i].getY() - 90, Graphics.BOTTOM
									| Graphics.HCENTER);
				} else {
					GraphicsUtil.drawRegion(g, ready_ok, 0, oneTeam[i].getX(),
							oneTeam[i].getY() - 70, Graphics.BOTTOM
									| Graphics.HCENTER);
				}

			}
		}
	}

	/**
	 * twoTeam's hp bar is drawn under the sprite, and its name 10 pixels higher than on oneTeam.
	 */
	public void paintTeamTwo(Graphics g) {
		if (twoTeam == null) {
			return;
		}
		for (int i = 0; i < TEAM_MORE; i++) {
			if (i == TEAM_MORE - 1) {
				continue;
			}
			if (twoTeam[i] == null) {
				continue;
			}
			
			twoTeam[i].paintBattleHp(g, twoTeam[i].getX(), twoTeam[i].getY() - 3);
			twoTeam[i].getCharacter().paint(g);
			twoTeam[i].paintBattleNameHp(g, twoTeam[i].getX(), twoTeam[i]
					.getY() - 10);
			twoTeam[i].drawBattle_eff(g);
			twoTeam[i].drawEffect(g);
		}
	}

	/**
	 * Returns startIndex plus the first living slot of that side, skipping slot 8; it returns 0,
	 * not startIndex, when no slot qualifies.
	 */
	private int getChoseIndex(int startIndex) {
		Entity[] temp = startIndex < TEAM_MORE ? oneTeam : twoTeam;
		int pos = 0;
		int n = temp.length;
		int i = 0;
		for (; i < n; i++) {
			if (i == temp.length - 1) {
				continue;
			}
			if (temp[i] != null) {
				if (temp[i].getCurrentHp() > 0) {
					pos = startIndex + i;
					break;
				}
			}
		}
		return pos;
	}

	/**
	 * Returns the first living oneTeam slot other than the role's. pos is reset to -1 after each
	 * slot that fails, so -1 comes back when there is none.
	 */
	private int getChoseIndexNo() {
		int pos = 0;
		int n = oneTeam.length;
		int i = 0;
		for (; i < n; i++) {
			if (i == oneTeam.length - 1) {
				continue;
			}

			if (oneTeam[i] != null) {
				if (oneTeam[i].getCurrentHp() > 0) {
					if (i != current_role_index) {
						pos = i;
						break;
					}
				}
			}
			pos = -1;

		}
		return pos;
	}

	public boolean isPetBattle() {
		if (oneTeam[current_role_index + 4] != null) {
			if (oneTeam[current_role_index + 4].getCurrentHp() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replies waiting to be played; filled from network or single-mode calls and drained by the
	 * main tick, hence the synchronized access.
	 */
	private Vector ptVector;

	public synchronized void removePtAll() {
		ptVector.removeAllElements();
	}

	public synchronized void addPtVec(Protocol[] prs) {
		for (int i = 0; i < prs.length; i++) {
			if (prs[i] != null) {
				ptVector.addElement(prs[i]);
			}
		}
	}

	/**
	 * Takes the oldest reply, so replies play in arrival order.
	 */
	private synchronized Protocol getFirstPt() {
		if (ptVector.size() <= 0) {
			return null;
		}

		Protocol proTemp = (Protocol) ptVector.elementAt(0);
		ptVector.removeElement(proTemp);

		return proTemp;
	}

	public boolean isSingle() {
		return issingle;
	}

	/**
	 * No bounds check: a position of 18 or more, or a negative one, throws.
	 */
	public Entity getPosEnt(int pos) {
		return pos < TEAM_MORE ? oneTeam[pos] : twoTeam[pos - TEAM_MORE];
	}

	/**
	 * Dead pose number: 8 for Player entities, 7 for all others.
	 */
	public static int battleDead(Entity ent) {
		return ent instanceof Player ? 8 : 7;
	}

	/**
	 * Ids of pets called in this battle, with their hp and mp when they were called; isZhed checks
	 * membership.
	 */
	public LinkedHashtable calledPet;

	public boolean isZhed(int id) {
		return calledPet.containsKey(new Integer(id));
	}

	/**
	 * Stops automatic play; if the menu is open, the 40-second countdown restarts and the menu
	 * shows again.
	 */
	public void cancelAtt() {
		Worker.instance.removeTask(battle, TIME_TASK_TIME5);
		iszidong = false;
		if (zidongbox != null) {
			zidongbox.remove();
			zidongbox = null;
		}
		BattleFrame.BATTLE_CONT = 0;
		if (state == MENU_STATE) {
			time = TIME40;
			Worker.instance.pushTask(this, TIME_TASK_TIME40, 0L, 1000L, TIME40);
			showMenu();
		}
	}

	/**
	 * Repeats the role's last command, then the pet's if it is alive, closing the pet menu first.
	 */
	public void setMenuActionAutoBattle() {
		role_pet_ope = 0;
		setAutoAtt();
		if (isPetBattle()) {
			BattleFrame.instance.getBattleScreen().getBufferWidget("peme")
					.remove();
			role_pet_ope = 1;
			setRepeat();
		}
	}

	/**
	 * Starts or continues automatic play: the manual countdown stops, this round's picks are
	 * dropped, and the automatic round counter rises. If it had reached Integer.MAX_VALUE it is
	 * reset to 1 and becomes 2.
	 */
	public void setAutoAtt() {
		if (iszidong != true) {
			Worker.instance.removeTask(this, TIME_TASK_TIME40);
		}
		time = -1;
		roleskill = null;
		roleprop = null;

		petSkill = null;
		petprop = null;

		iszidong = true;
		BattleFrame.BATTLE_CONT = BattleFrame.BATTLE_CONT >= Integer.MAX_VALUE ? 1
				: BattleFrame.BATTLE_CONT;
		BattleFrame.BATTLE_CONT++;
		setRepeat();
	}

	/**
	 * Default command when the countdown runs out: attack the first living enemy and close any
	 * open windows.
	 */
	public void time1Battle() {
		choose_index = getChoseIndex(TEAM_MORE);
		setAttack();
		batSoftR(false);
		removOpenWindow();
	}

	/**
	 * Repeats the role's last skill, or attacks the first living enemy when none is stored. With
	 * isClose and isZdbz in automatic play, the target comes from the skill's "useob" ("frown" is
	 * treated like "frien"); otherwise the remembered target is kept unless its slot emptied.
	 */
	public void setSkillRepeatBattle() {
		boolean canuse = roleCanuseSkill(BattleFrame.latRoleskil);
		if (!canuse) {
			BattleFrame.latRoleskil = null;
		}

		if (BattleFrame.latRoleskil == null) {
			choose_index = getChoseIndex(TEAM_MORE);
			BattleFrame.lastRoleChoseIndex = choose_index;
			setAttack();
		} else {
			Entity[] temp = null;
			int index = 0;
			if (iszidong && Player.player.isClose() && Player.player.isZdbz()) {

				String usb = BattleFrame.latRoleskil.getString("useob");
				if ("own".equals(usb)) {
					choose_index = current_role_index;
				} else if ("frown".equals(usb)) {
					choose_index = getChoseIndex(0);
				} else if ("frien".equals(usb)) {
					choose_index = getChoseIndex(0);
				} else {
					choose_index = getChoseIndex(TEAM_MORE);
				}
			} else {
				if (choose_index <= 8) {
					temp = oneTeam;
					index = choose_index;

					if (temp[index] == null) {
						String usb = BattleFrame.latRoleskil.getString("useob");
						if ("own".equals(usb)) {
							choose_index = current_role_index;
						} else {
							choose_index = getChoseIndex(0);
						}
					}
				} else {
					temp = twoTeam;
					index = choose_index - 9;

					if (temp[index] == null) {
						choose_index = getChoseIndex(TEAM_MORE);
					}
				}
			}

			setSkill(BattleFrame.latRoleskil);
			setLastChoseIndex();
			setSkill();
		}
	}

	/**
	 * Replays the acting fighter's remembered command type: 2 attack, 3 skill, 5 catch, 8 defense;
	 * 0 becomes an attack on the first living enemy.
	 */
	public void setRepeat() {
		switch (role_pet_ope) {
		case 0:
			// With isClose and isZdbz, a "mnst" of type "by" or "bb" in twoTeam turns the role's
			// command into a catch on it, and the previous choice is saved in lastchose. If "mnst"
			// entities remain but none of those types, the saved choice is restored.
			if (iszidong && Player.player.isClose() && Player.player.isZdbz()) {
				boolean setrepe = false;
				for (int i = 0; i < twoTeam.length; i++) {
					if (twoTeam[i] != null) {
						if (twoTeam[i].isModule("mnst")) {
							if (twoTeam[i].getType().equals("by")
									|| twoTeam[i].getType().equals("bb")) {
								if (BattleFrame.lastRoleChoseType != PROTECT_STATE) {
									BattleFrame.lastchose = BattleFrame.lastRoleChoseIndex;
									BattleFrame.lastchoseType = BattleFrame.lastRoleChoseType;
								}
								BattleFrame.lastRoleChoseIndex = i + TEAM_MORE;
								BattleFrame.lastRoleChoseType = PROTECT_STATE;
								setrepe = false;
								break;
							} else {
								setrepe = true;
							}
						}
					}
				}

				if (setrepe && BattleFrame.lastchoseType != 0) {
					BattleFrame.lastRoleChoseIndex = BattleFrame.lastchose;
					BattleFrame.lastRoleChoseType = BattleFrame.lastchoseType;
					BattleFrame.lastchose = 0;
					BattleFrame.lastchoseType = 0;
				}
			}

			// The remembered target is reused as is; the commands themselves move it if that slot
			// has emptied.
			choose_index = BattleFrame.lastRoleChoseIndex;
			if (BattleFrame.lastRoleChoseType == 0) {
				choose_index = getChoseIndex(TEAM_MORE);
				BattleFrame.lastRoleChoseType = 2;
			}
			BattleFrame.lastRoleChoseIndex = choose_index;
			// repeat the last chosen action: 2 attack, 3 skill, 5 catch, 8 defense
			switch (BattleFrame.lastRoleChoseType) {
			case 2:
				setAttack();
				break;
			case 3:
				setSkillRepeatBattle();
				break;
			case 5:
				catchPetJudge();
				break;
			case 8:
				setDefense();
				break;
			default:
				break;
			}
			batSoftR(false);
			break;

		// The pet repeats attack, skill or defense; a stored pet skill is kept only while
		// petCanuseSkill accepts it.
		case 1:
			choose_index = BattleFrame.lastPetChoseIndex;
			if (BattleFrame.lastPetChoseType == 0) {
				choose_index = getChoseIndex(TEAM_MORE);
				BattleFrame.lastPetChoseType = 2;
			}
			BattleFrame.lastPetChoseIndex = choose_index;
			switch (BattleFrame.lastPetChoseType) {
			case 2:
				setAttack();
				break;
			case 3:
				boolean canuse = petCanuseSkill(BattleFrame.latPetskil);
				if (!canuse) {
					BattleFrame.latPetskil = null;
				}
				if (BattleFrame.latPetskil == null) {
					choose_index = getChoseIndex(TEAM_MORE);
					BattleFrame.lastPetChoseIndex = choose_index;
					setAttack();
				} else {
					Entity[] temp = null;
					int index = 0;
					if (choose_index <= 8) {
						temp = oneTeam;
						index = choose_index;

						if (temp[index] == null) {
							String usb = BattleFrame.latPetskil
									.getString("useob");
							if ("own".equals(usb)) {
								choose_index = current_role_index + 4;
							} else {
								choose_index = getChoseIndex(0);
							}
						}
					} else {
						temp = twoTeam;
						index = choose_index - 9;

						if (temp[index] == null) {
							choose_index = getChoseIndex(TEAM_MORE);
						}
					}

					setSkill(BattleFrame.latPetskil);
					setLastChoseIndex();
					setSkill();
				}
				break;
			case 8:
				setDefense();
				break;
			default:
				break;
			}
			batSoftR(false);
			break;
		}
	}

	/**
	 * On Android only, closes the prop, skill and "plst" windows if they are open.
	 */
	protected void removOpenWindow() {
		if (MainMIDlet.isAndroid()) {
			Widget widget = MainMIDlet.getDesktopWidget("baup");
			if(widget != null) {
				widget.remove();
			}
			widget = MainMIDlet.getDesktopWidget("baus");
			if(widget != null) {
				widget.remove();
			}
			widget = MainMIDlet.getDesktopWidget("plst");
			if(widget != null) {
				widget.remove();
			}
		}
	}
}
