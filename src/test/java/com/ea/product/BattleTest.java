package com.ea.product;

import com.ea.engine.game._2d2.DCharacter;
import com.ea.engine.ui.UI;
import com.ea.product.world.BattleScene;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Battles. */
public class BattleTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		if (!Game.screen("risk"))
			WorldTest.enterWorld();
	}
	/** A role worn down by the earlier battles is replaced by a fresh one; it has been through the novice guide's battle steps (guides 4, 5). */
	@org.junit.Before
	public void strongEnough() throws Exception {
		if (roleInt("hp") < 50)
			WorldTest.enterWorld();
		role(roleId()).put("_guide4", 1);
		role(roleId()).put("_guide5", 1);
	}

	/** Leaves the client on the map: a battle a failed test left is fled, popups closed. */
	@org.junit.After
	public void backToMap() throws Exception {
		for (int i = 0; i < 3 && BattleScene.battle != null; i++) {
			if (BattleScene.iszidong)
				Game.act("qxzd");
			Game.act(BattleScene.battle.isView() ? "backview" : "flee");
			Game.act("flee");
			try {
				awaitMap();
			} catch (AssertionError e) {
			}
		}
		Game.onWorker(() -> Player.player.setRand(0));
		closePopups();
	}

	/** Walks on the map with the encounter rate at 100 % (push 764 as a server sets it) until a battle starts. */
	static void meetMonsters() throws Exception {
		Game.awaitScreen("risk");
		Game.onWorker(() -> Player.player.setRand(100));
		for (int i = 0; i < 120 && !Game.screen("batl"); i++) // up to 20 s more if a request crossed the last battle's start
			Game.key(i / 4 % 2 == 0 ? Canvas.RIGHT : Canvas.LEFT);
		Game.onWorker(() -> Player.player.setRand(0));
		Game.awaitScreen("batl");
		Game.widget("rome");
		Game.await("the battle", () -> BattleScene.battle != null);
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The stand-in's battle feature and roles, to check what it holds. */
	static standin.Battles battles() throws Exception {
		for (Object f : (java.util.List) field(Game.server, "features"))
			if (f instanceof standin.Battles)
				return (standin.Battles) f;
		return null;
	}

	static java.util.Map role(int id) throws Exception {
		return (java.util.Map) ((java.util.Map) field(Game.server, "roles")).get(id);
	}

	/** The end of a battle comes on the stand-in's polls after the last round (up to two of them, some seconds each). */
	static void awaitMap() throws Exception {
		try {
			Game.awaitScreen("risk");
		} catch (AssertionError e) {
			Game.awaitScreen("risk");
		}
	}

	static int roleId() {
		return Player.player.getId();
	}

	/** An encounter opens the battle; attacks bring the monsters down and the battle back to the map with the exp won. */
	@Test
	public void encounterThenAttackUntilWon() throws Exception {
		toMap("map1");
		meetMonsters();
		assertTrue(battles().inBattle(roleId()));
		long exp = Player.player.getLong("exp");
		for (int round = 0; round < 30 && !Game.screen("risk"); round++) {
			int before = battles().enemyHp(roleId());
			Game.tap("att");
			Game.key(Canvas.FIRE);
			Game.await("the round played", () -> battles().enemyHp(roleId()) < before || !battles().inBattle(roleId()));
			Game.await("the menu or the map", () -> UI.getDesktopWidget("rome") != null || Game.screen("risk"));
		}
		awaitMap();
		assertTrue(!battles().inBattle(roleId()));
		Game.await("the exp won", () -> Player.player.getLong("exp") > exp);
		assertEquals(role(roleId()).get("exp"), Player.player.getLong("exp"));
	}

	/** By touch and with the pad: a tap on the front-row monster plays the round; so does FIRE after the pad has moved the target away and back. */
	@Test
	public void targetByTouchThenWithThePad() throws Exception {
		toMap("map1");
		meetMonsters();
		int before = battles().enemyHp(roleId());
		Game.tap("att");
		int[] y = (int[]) field(BattleScene.battle, "teamPosY"), x = (int[]) field(BattleScene.battle, "twoTeamPosX");
		Game.tap(x[0], y[0] - ((Integer) field(BattleScene.battle, "monsterH")).intValue() / 2); // slot 9, the front row
		Game.await("the round played", () -> battles().enemyHp(roleId()) < before || !battles().inBattle(roleId()));
		Game.widget("rome"); // the next round
		int next = battles().enemyHp(roleId());
		Game.tap("att");
		Game.key(Canvas.LEFT); // to the empty back row, and back
		Game.key(Canvas.RIGHT);
		Game.key(Canvas.FIRE);
		Game.await("the round played", () -> battles().enemyHp(roleId()) < next || !battles().inBattle(roleId()));
	}

	/** Takes the map's portal script to the named map, as stepping on the portal would. */
	static void toMap(String name) throws Exception {
		if (name.equals(((java.util.Map) role(roleId()).get("_map")).get("name")))
			return;
		Game.onWorker(() -> Player.player.onMessage("gomap", new Object[] { name, Integer.valueOf(10), Integer.valueOf(10) }));
		Game.await("the map " + name, () -> name.equals(((java.util.Map) role(roleId()).get("_map")).get("name")));
		Game.awaitScreen("risk");
		Thread.sleep(1500);
	}

	/** Defending lets a round pass without hitting the monsters, which hit back less. */
	@Test
	public void defendPlaysARound() throws Exception {
		toMap("map1");
		meetMonsters();
		int enemies = battles().enemyHp(roleId()), hp = ((Number) role(roleId()).get("hp")).intValue();
		Game.tap("defe");
		Game.await("the round played", () -> ((Number) role(roleId()).get("hp")).intValue() < hp);
		Game.widget("rome");
		assertEquals(enemies, battles().enemyHp(roleId()));
		fleeToMap();
	}

	/** Fleeing from slower monsters ends the battle without exp. */
	static void fleeToMap() throws Exception {
		long exp = ((Number) role(roleId()).get("exp")).longValue();
		Game.tap("flee");
		awaitMap();
		assertTrue(!battles().inBattle(roleId()));
		assertEquals(exp, ((Number) role(roleId()).get("exp")).longValue());
	}

	/** Guide 4: the guide holds the first battle's round timer, and its "Bỏ qua" lets the timer run again. */
	@Test
	public void guideSkipLetsTheRoundTimerRun() throws Exception {
		role(roleId()).remove("_guide4");
		toMap("map1");
		meetMonsters();
		Game.widget("gduskil");
		Game.softKey(false);
		Game.await("the guide left", () -> UI.getDesktopWidget("gduskil") == null);
		int time = (Integer) field(BattleScene.battle, "time");
		Game.await("the timer counting", () -> (Integer) field(BattleScene.battle, "time") < time);
		fleeToMap();
	}

	/** Guide 4 gone through to its end (no fighting pet, as on a new role: the skill attack is the last step): the next round's timer runs. */
	@Test
	public void guideToItsEndLetsTheRoundTimerRun() throws Exception {
		role(roleId()).remove("_guide4");
		toMap("map1");
		if (Player.player.getAttPet() != null) { // a pet called into an earlier battle fights still: it rests
			PetTest.menu("opplst", "go(plst)");
			NpcTest.choose("petl", d -> d == Player.player.getAttPet());
			PetTest.tapInPopup("xiux");
			Game.await("no pet fighting", () -> Player.player.getAttPet() == null);
			PetTest.backToMap();
		}
		Game.await("the first position sync", () -> role(roleId()).get("_entered") == null); // which would bring the client into its battle anew
		meetMonsters();
		Game.tap("gduskil");
		Game.tap("gduesk");
		Game.tap("gdskiatt");
		Game.await("the guide left", () -> UI.getDesktopWidget("gdskiatt") == null);
		Game.widget("rome"); // the next round
		int time = (Integer) field(BattleScene.battle, "time");
		Game.await("the timer counting", () -> (Integer) field(BattleScene.battle, "time") < time);
		fleeToMap();
	}

	@Test
	public void fleeEndsTheBattle() throws Exception {
		toMap("map1");
		meetMonsters();
		fleeToMap();
	}

	/**
	 * Monsters met on the step before the portal stop the walk there (a walk
	 * as a tap on the map and the route's walk start it, onPointerMove); the battle shows on this
	 * map, and after it the portal takes the role on.
	 */
	@Test
	public void monstersBeforeThePortal() throws Exception {
		toMap("map1");
		int[] portal = (int[]) ((java.util.Map) role(roleId()).get("_map")).get("_portal");
		Game.onWorker(() -> Player.player.setRand(0));
		Game.onWorker(() -> RiskScene.risk.onPointerMove(portal[0] - 2, portal[1]));
		Game.await("two tiles before the portal", () -> Player.player.getCharacter().getCol() == portal[0] - 2
				&& Player.player.getCharacter().getRow() == portal[1] && Player.player.getCharacter().isStoped());
		Game.onWorker(() -> Player.player.setRand(100));
		Game.onWorker(() -> RiskScene.risk.onPointerMove(portal[0], portal[1]));
		Game.awaitScreen("batl");
		Game.onWorker(() -> Player.player.setRand(0));
		fleeToMap();
		assertEquals("map1", ((java.util.Map) role(roleId()).get("_map")).get("name"));
		assertEquals("map1", RiskScene.risk.getName());
		Game.onWorker(() -> RiskScene.risk.onPointerMove(portal[0], portal[1]));
		Game.await("map2", () -> "map2".equals(((java.util.Map) role(roleId()).get("_map")).get("name")));
		Game.awaitScreen("risk");
	}

	/** On map2 the client plays the battle itself and reports its end with BATTLE_SINGLE_OVER. */
	@Test
	public void singleBattlePlayedByTheClient() throws Exception {
		toMap("map2");
		meetMonsters();
		assertTrue(BattleScene.battle.isSingle());
		long exp = ((Number) role(roleId()).get("exp")).longValue();
		for (int round = 0; round < 30 && !Game.screen("risk"); round++) {
			Game.tap("att");
			Game.key(Canvas.FIRE);
			Game.await("the menu or the map", () -> UI.getDesktopWidget("rome") != null || Game.screen("risk"));
		}
		awaitMap();
		Game.await("the report", () -> !battles().inBattle(roleId()));
		assertEquals(exp + 10, ((Number) role(roleId()).get("exp")).longValue());
		Game.await("the exp on the client", () -> Player.player.getLong("exp") == exp + 10);
		toMap("map1");
	}

	static String message() {
		com.ea.engine.ui.widget.Widget w = UI.getDesktopWidget("mesg");
		return w instanceof com.ea.engine.ui.widget.Label ? ((com.ea.engine.ui.widget.Label) w).getText() : null;
	}

	static int roleInt(String tag) throws Exception {
		return ((Number) role(roleId()).get(tag)).intValue();
	}

	/** The role's battler in the client's battle. */
	static com.ea.product.world.Entity battler() {
		for (int pos = 0; pos < 2 * BattleScene.TEAM_MORE; pos++) {
			com.ea.product.world.Entity e = BattleScene.battle.getPosEnt(pos);
			if (e != null && e.getId() == roleId() && e.isModule("brle"))
				return e;
		}
		return null;
	}

	/** A shortcut key with no skill says so; a skill from the list heals the role for its mp, its name shown over the role. */
	@Test
	public void skillFromTheList() throws Exception {
		toMap("map1");
		meetMonsters();
		Game.act("usek(1)");
		Game.await("the message", () -> "Phím tắt chưa gán kĩ năng".equals(message()));
		Thread.sleep(2500);
		int mp = roleInt("mp");
		Game.tap("uskil");
		Game.awaitScreen("baus");
		Game.key(Canvas.FIRE);
		Game.awaitScreen("batl");
		Game.key(Canvas.FIRE);
		Game.await("the skill's mp", () -> roleInt("mp") == mp - 10);
		java.lang.reflect.Field name = com.ea.product.world.Entity.class.getDeclaredField("skillName");
		name.setAccessible(true);
		Game.await("the skill's name over the role", () -> name.get(battler()) != null);
		Game.widget("rome");
		fleeToMap();
	}

	/** On map2, where the client plays the battle, "Hồi xuân" (a "cure" skill) heals the role and costs its mp. */
	@Test
	public void skillInASingleBattle() throws Exception {
		toMap("map2");
		meetMonsters();
		com.ea.product.world.Entity me = BattleScene.battle.getPosEnt(0); // the role's place, its numbers the client's own
		Game.onWorker(() -> me.set("hp", me.getMaxHp() - 50));
		int hp = me.getCurrentHp(), mp = me.getCurrentMp();
		Game.tap("uskil");
		Game.awaitScreen("baus");
		Game.key(Canvas.FIRE);
		Game.awaitScreen("batl");
		Game.key(Canvas.FIRE);
		Game.await("the heal and its mp", () -> me.getCurrentHp() > hp && me.getCurrentMp() == mp - 10);
		Game.widget("rome");
		fleeToMap();
		toMap("map1");
	}

	/** Using an item with none chosen says so; the potion, shown in the battle bag with its count and chosen there, is used on the role. */
	@Test
	public void useAnItem() throws Exception {
		toMap("map1");
		meetMonsters();
		Game.tap("uprop");
		Game.awaitScreen("baup");
		Game.tap("usepe");
		Game.await("the message", () -> "Hãy chọn vật phẩm".equals(message()));
		Thread.sleep(2500);
		int potions = SocialTest.bagCount(role(roleId()), "Bình máu");
		assertEquals(String.valueOf(potions), HeroTest.rowText("pali", 0, "num1")); // the potion's cell shows how many
		NpcTest.choose("pali", d -> "Bình máu".equals(((com.ea.product.module.Itemz) d).getItemName()));
		Game.awaitScreen("batl");
		Game.key(Canvas.FIRE);
		Game.await("the potion used", () -> SocialTest.bagCount(role(roleId()), "Bình máu") == potions - 1);
		Game.widget("rome");
		fleeToMap();
	}

	/** Catching with every pet slot taken says so, and back leaves the target choice. */
	@Test
	public void catchWithThePetSlotsFull() throws Exception {
		toMap("map1");
		meetMonsters();
		Game.tap("catch");
		Game.key(Canvas.FIRE);
		Game.await("the message", () -> "Bảng thú không đủ ".equals(message()));
		Thread.sleep(2500);
		Game.softKey(false);
		Game.widget("rome");
		fleeToMap();
	}

	/** The stand-in's record of the monster of that name in the role's battle. */
	static java.util.Map monster(String name) throws Exception {
		for (Object f : (java.util.List) field(((java.util.Map) field(battles(), "battles")).get(roleId()), "fighters"))
			if (name.equals(((java.util.Map) field(f, "rec")).get("name")))
				return (java.util.Map) field(f, "rec");
		return null;
	}

	/** With a pet slot free, the wolf cub at half its hp is caught: it leaves the battle, and joins the pets after it. */
	@Test
	public void catchTheCub() throws Exception {
		toMap("map1");
		int slots = Player.player.petHash.size() + 1;
		role(roleId()).put("peba", slots);
		Game.onWorker(() -> Player.player.set("peba", slots));
		meetMonsters();
		monster("Sói con").put("hp", 1);
		Game.tap("catch");
		Game.key(Canvas.FIRE);
		Game.await("the catch sent", () -> UI.getDesktopWidget("rome") == null);
		Game.widget("rome");
		assertNull("the cub gone from the battle", BattleScene.battle.getPosEnt(9));
		fleeToMap();
		Game.await("the cub among the pets", () -> Player.player.petHash.size() == slots);
	}

	/** Protecting the role itself says it cannot. */
	@Test
	public void protectOneself() throws Exception {
		toMap("map1");
		meetMonsters();
		Game.tap("prote");
		Game.key(Canvas.FIRE);
		Game.await("the message", () -> "Bảo hộ không thể là bản thân".equals(message()));
		Thread.sleep(2500);
		Game.softKey(false);
		Game.widget("rome");
		fleeToMap();
	}

	/** A pet from the list joins the battle behind the role and protects it for a round; then role and pet flee. */
	@Test
	public void summonAPet() throws Exception {
		toMap("map1");
		meetMonsters();
		Game.tap("call");
		Game.awaitScreen("plst");
		Game.key(Canvas.FIRE);
		Game.awaitScreen("batl");
		Game.await("the pet in the battle", () -> BattleScene.battle != null && BattleScene.battle.isPetBattle());
		Game.widget("rome");
		Game.tap("defe");
		Game.widget("peme");
		Game.tap("prote");
		Game.key(Canvas.FIRE);
		Game.await("the round played", () -> UI.getDesktopWidget("peme") == null);
		Game.widget("rome");
		Game.tap("flee");
		Game.widget("peme");
		Game.tap("flee");
		awaitMap();
		assertTrue(!battles().inBattle(roleId()));
	}

	/** Auto-battle repeats the last attack each round with its box showing; cancelling brings the menu back. */
	@Test
	public void autoBattleThenCancel() throws Exception {
		toMap("map1");
		meetMonsters();
		int full = battles().enemyHp(roleId());
		Game.tap("att");
		Game.key(Canvas.FIRE);
		Game.widget("rome");
		int once = battles().enemyHp(roleId());
		assertTrue(once < full);
		Game.tap("zdzd");
		Game.await("an auto round", () -> battles().enemyHp(roleId()) < once);
		Game.widget("zdba");
		assertTrue(((com.ea.engine.ui.widget.TextArea) Game.widget("desc")).getText().startsWith("Tự động chiến đấu"));
		Game.tap("qxzd");
		Game.widget("rome");
		assertTrue(!BattleScene.iszidong);
		fleeToMap();
	}

	/** In closed-door training with auto fight, auto battle plays its rounds (it looks at each monster's type). */
	@Test
	public void autoBattleInTraining() throws Exception {
		toMap("map1");
		Game.act("oprt");
		Game.tap("opbgxl");
		Game.tap("zdxg"); // no patrol
		Game.tap("setbgxl");
		Game.await("in training", () -> Player.player.isClose() && Player.player.isZdbz());
		try {
			meetMonsters();
			int full = battles().enemyHp(roleId());
			Game.tap("zdzd");
			Game.await("an auto round", () -> battles().enemyHp(roleId()) < full || !battles().inBattle(roleId()));
		} finally {
			Game.onWorker(() -> Player.player.setClose((byte) 0)); // training over, as push 499 ends it
		}
	}

	/** Patrol in closed-door training, its legs walked back and forth: a battle met halfway, and after it the patrol goes on to the end it was walking to. */
	@Test
	public void patrolGoesOnItsWayAfterABattle() throws Exception {
		toMap("map1");
		Game.onWorker(() -> Player.player.setRand(0)); // the only battle is the one met here
		Game.act("oprt");
		Game.tap("opbgxl");
		Game.tap("setbgxl"); // patrol, as ticked
		DCharacter c = Player.player.getCharacter();
		try {
			Game.await("patrolling", () -> Player.player.isClose() && Player.player.isZdxl() && !c.isStoped());
			Thread.sleep(1000); // a few legs walked, each end turned at
			int[][] met = new int[2][];
			Game.await("a battle halfway", () -> {
				Game.onWorker(() -> {
					java.util.Vector paths = c.getMovePaths();
					if (met[0] == null && !c.isStoped() && paths.size() == 1) { // on the leg's last tile
						met[0] = new int[] { c.getCol(), c.getRow() };
						met[1] = (int[]) paths.lastElement();
						c.getCharacterListener().onMessage(DCharacter.SUFFER_ENEMY, null);
						c.stop();
					}
				});
				return met[0] != null;
			});
			Game.awaitScreen("batl");
			java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
			Thread watch = new Thread(() -> {
				while (seen.isEmpty()) {
					if (c.getCol() != met[0][0] || c.getRow() != met[0][1])
						seen.add(c.getCol() + "," + c.getRow());
					Thread.yield(); // the watch shares the processor with the emulator
				}
			});
			watch.setDaemon(true);
			watch.start();
			fleeToMap();
			Game.await("the patrol going on", () -> !seen.isEmpty());
			assertEquals(met[1][0] + "," + met[1][1], seen.get(0));
		} finally {
			Game.onWorker(() -> { // training over, as push 499 ends it
				Player.player.setClose((byte) 0);
				c.cleanPatrolMove();
			});
		}
	}

	interface Body {
		void write(java.io.DataOutputStream o) throws Exception;
	}

	/** A second player on the stand-in, who sends its requests through the stand-in's own handling (the test drives one client). */
	static class Other {
		int sid, roleId;

		String account = Game.account("duel");

		Other() throws Exception {
			String name = "D" + (System.currentTimeMillis() % 100000);
			login(4);
			BattleTest.call(sid, 2, 2, o -> { o.writeUTF("ty"); o.writeUTF("m"); o.writeUTF("01"); o.writeUTF(""); o.writeUTF(name); });
			for (Object e : ((java.util.Map) field(Game.server, "roles")).values())
				if (name.equals(((java.util.Map) e).get("name")))
					roleId = ((Number) ((java.util.Map) e).get("id")).intValue();
			enter();
		}

		/** Registers (1,4) or logs in (1,3) on a new session, and asks for the role list. */
		void login(int sub) throws Exception {
			byte[] r = BattleTest.call(0, 1, sub, o -> { o.writeUTF(account); o.writeUTF("pw"); });
			sid = new java.io.DataInputStream(new java.io.ByteArrayInputStream(r, 8, 4)).readInt();
			BattleTest.call(sid, 2, 1, o -> { o.writeInt(sid); o.writeInt(1); });
		}

		/** Enters the world with its role. */
		void enter() throws Exception {
			BattleTest.call(sid, 2, 4, o -> { o.writeInt(roleId); o.writeInt(sid); });
			java.util.Map me = role(roleId()); // it walks up to the client's role: MAP_SYN_COORDINATE
			BattleTest.call(sid, 3, 0, o -> { o.writeInt(((Number) ((java.util.Map) me.get("_map")).get("id")).intValue()); o.writeByte(0);
				o.writeByte(((Number) me.get("_x")).intValue()); o.writeByte(((Number) me.get("_y")).intValue()); });
		}

		/** Whether the stand-in holds a push (main, sub) for its session's next response. */
		boolean pushed(int main, int sub) throws Exception {
			for (Object p : (java.util.List) field(((java.util.Map) field(Game.server, "sessions")).get(sid), "pushes"))
				if (((byte[]) p)[1] == main && ((byte[]) p)[2] == sub)
					return true;
			return false;
		}

		byte[] call(int main, int sub, Body body) throws Exception {
			return BattleTest.call(sid, main, sub, body);
		}

		/** Keeps it among the players the stand-in lists as nearby. */
		void seen() throws Exception {
			Object session = ((java.util.Map) field(Game.server, "sessions")).get(sid);
			java.lang.reflect.Field f = session.getClass().getDeclaredField("seen");
			f.setAccessible(true);
			f.setLong(session, System.currentTimeMillis());
		}

		/** The client's nearby player of this role, once the client knows it (and its battle state). */
		Player near(boolean inBattle) throws Exception {
			Player[] p = { null };
			for (int i = 0; i < 2 && p[0] == null; i++) // the client learns of it on its next polls, some seconds apart
				try {
					near(inBattle, p);
				} catch (AssertionError e) {
				}
			near(inBattle, p);
			return p[0];
		}

		void near(boolean inBattle, Player[] p) throws Exception {
			Game.await("the other player nearby", () -> {
				seen();
				if (BattleScene.battle != null && !BattleScene.battle.isView() && UI.getDesktopWidget("rome") != null)
					Game.act("flee"); // a monster met on the way
				java.util.Vector v = (java.util.Vector) field(com.ea.product.frame.RiskFrame.instance, "nearPlayer");
				for (int i = 0; v != null && i < v.size(); i++)
					if (((Player) v.elementAt(i)).getId() == roleId && ((Player) v.elementAt(i)).inBattle() == inBattle)
						p[0] = (Player) v.elementAt(i);
				return p[0] != null;
			});
		}
	}

	static byte[] call(int sid, int main, int sub, Body body) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		body.write(new java.io.DataOutputStream(b));
		java.lang.reflect.Method record = standin.GameServer.class.getDeclaredMethod("record", int.class, int.class, int.class, int.class, int.class, int.class, byte[].class);
		record.setAccessible(true);
		byte[] req = (byte[]) record.invoke(null, 0, main, sub, 0, sid, 1, b.toByteArray());
		java.lang.reflect.Method serve = standin.GameServer.class.getDeclaredMethod("serve", java.io.DataInputStream.class);
		serve.setAccessible(true);
		synchronized (Game.server) {
			return (byte[]) serve.invoke(Game.server, new java.io.DataInputStream(new java.io.ByteArrayInputStream(req)));
		}
	}

	/** Picks a player in the map's player list (acrl), as its row would. */
	static void choosePlayer(Player p) throws Exception {
		Game.act("inac");
		Game.widget("acrl");
		com.ea.util.Method m = new com.ea.util.Method("actrl");
		m.setArguments(new Object[] { p });
		Game.onWorker(() -> com.ea.engine.ui.UI.callActionMethod(m));
		Game.widget("acmn");
		Thread.sleep(300); // laid out on the next frame
	}

	static void closePopups() throws Exception {
		while (UI.getTopPopupBox() != null)
			Game.act("close");
	}

	/** A duel with a nearby player; each round waits for both, and fleeing ends it for both. */
	@Test
	public void duelAnotherPlayer() throws Exception {
		toMap("map1");
		Game.onWorker(() -> Player.player.setRand(0)); // no encounter while it comes
		Other other = new Other();
		choosePlayer(other.near(false));
		Game.tap("qcuo");
		Game.awaitScreen("batl");
		Game.widget("rome");
		assertTrue(battles().inBattle(other.roleId));
		int hp = ((Number) role(other.roleId).get("hp")).intValue();
		Game.tap("att");
		Game.key(Canvas.FIRE);
		assertEquals(hp, ((Number) role(other.roleId).get("hp")).intValue());
		other.call(9, 8, o -> o.writeByte(0));
		Game.await("the round", () -> ((Number) role(other.roleId).get("hp")).intValue() < hp);
		Game.widget("rome");
		Game.tap("flee");
		other.call(9, 8, o -> o.writeByte(0));
		awaitMap();
		assertTrue(!battles().inBattle(roleId()) && !battles().inBattle(other.roleId));
		closePopups();
	}

	/** A duel in which the other role falls ends for both. */
	@Test
	public void duelUntilTheOtherFalls() throws Exception {
		toMap("map1");
		Game.onWorker(() -> Player.player.setRand(0));
		Other other = new Other();
		choosePlayer(other.near(false));
		Game.tap("qcuo");
		Game.awaitScreen("batl");
		Game.widget("rome");
		role(other.roleId).put("hp", 1);
		Game.tap("att");
		Game.key(Canvas.FIRE);
		other.call(9, 8, o -> o.writeByte(0));
		awaitMap();
		assertTrue(!battles().inBattle(other.roleId));
		closePopups();
	}

	/** A player who logs in again during a monster battle gets it back on the new session (BATTLE_RETURN_BATTLE) and plays it on there. */
	@Test
	public void backInTheBattleAfterLoggingInAgain() throws Exception {
		Other other = new Other();
		other.call(9, 1, o -> { });
		other.login(3);
		other.enter();
		assertTrue(other.pushed(9, -6));
		other.call(9, 2, o -> { o.writeByte(0); o.writeByte(9); });
		assertTrue(other.pushed(9, -2));
	}

	/** Watching a nearby player's battle, and leaving it. */
	@Test
	public void watchAnotherPlayersBattle() throws Exception {
		toMap("map1");
		Game.onWorker(() -> Player.player.setRand(0));
		Other other = new Other();
		other.call(9, 1, o -> { });
		assertTrue(battles().inBattle(other.roleId));
		choosePlayer(other.near(true));
		Game.tap("guanz");
		Game.awaitScreen("batl");
		Game.await("the battle watched", () -> BattleScene.battle != null && BattleScene.battle.isView());
		assertEquals(1, battles().watchers(other.roleId));
		assertTrue(Game.widget("viback").isVisible());
		Game.tap("viback");
		awaitMap();
		assertEquals(0, battles().watchers(other.roleId));
		closePopups();
	}
}
