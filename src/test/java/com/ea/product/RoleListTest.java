package com.ea.product;

import com.ea.engine.ui.widget.ActionWidget;
import com.ea.engine.ui.widget.List;
import com.ea.engine.ui.widget.RadioButton;
import com.ea.engine.ui.widget.Widget;
import com.ea.product.world.Player;
import com.ea.product.world.RiskScene;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Create and delete a role, enter the map, walk, see another player. */
public class RoleListTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/** On the role list: the first empty slot's form, a job, a name, "create"; waits for the new role's row. */
	static void create(String job, String name) throws Exception {
		final List lt = (List) Game.widget("lt");
		int i = 0;
		while (!((Player) row(lt, i).getDataProvider()).isNull())
			i++;
		final int slot = i;
		focusRow(lt, slot);
		Game.tap(job);
		Game.type("name", name);
		Game.tap("rme");
		Game.await("the new role in the list", () -> !((Player) row(lt, slot).getDataProvider()).isNull());
	}

	/** Row i of the role list. */
	static Widget row(List lt, int i) {
		Widget w = lt.getFirstItemWidget();
		while (i-- > 0)
			w = w.next;
		return w;
	}

	/** A finger on the first row, then the pad down to row i. */
	static void focusRow(List lt, int i) throws Exception {
		Game.tap(row(lt, 0));
		while (i-- > 0)
			Game.key(Canvas.DOWN);
	}

	/** On the role list: the named role of row i enters the world ("Vào"), and its map is shown. */
	static void enter(final int i, final String name) throws Exception {
		final List lt = (List) Game.widget("lt");
		Game.await("the role " + name + " in the list", () -> name.equals(((Player) row(lt, i).getDataProvider()).getName()));
		focusRow(lt, i);
		Game.softKey(true);
		Game.awaitScreen("risk");
		Game.await("the map of " + name, () -> RiskScene.risk != null && RiskScene.risk.getBoard() != null && name.equals(Player.player.getName()));
	}

	/** "Thoát nhân vật" on the map's menu: the role list again, the map freed. */
	static void leave() throws Exception {
		SocialTest.menu("opexrl");
		Game.awaitScreen("rllt");
		assertEquals(null, RiskScene.risk);
	}

	/** Leaving the world shows the role list again, where another role is made and enters, then the first again. */
	@Test
	public void leaveTheWorldAndEnterAgain() throws Exception {
		String first = "One" + System.currentTimeMillis() % 1000, other = "Two" + System.currentTimeMillis() % 1000;
		accountWithARole("wj", first);
		enter(0, first);
		leave();
		create("ty", other);
		enter(1, other);
		leave();
		enter(0, first);
		leave(); // out of the world, as the other tests start
	}

	/** A new account's role list, with one role of that job and name made on it. */
	static List accountWithARole(String job, String name) throws Exception {
		StartTest.register(Game.account("r"), "pw");
		Game.tap("ar0");
		Game.awaitScreen("rllt");
		create(job, name);
		return (List) Game.widget("lt");
	}

	@Test
	public void createAndDeleteARole() throws Exception {
		final List lt = accountWithARole("sn", "Gone" + System.currentTimeMillis() % 100);
		Game.tap(lt.getFirstItemWidget());
		assertEquals("sn", ((Player) lt.getFirstItemWidget().getDataProvider()).getString("job"));
		Game.act("dlrl");
		Game.await("the role gone from the list", () -> ((Player) lt.getFirstItemWidget().getDataProvider()).isNull());
	}

	/** Taps act on what is under the finger: the role list's second row (not the focused first), the sex and the school at the screen's right edge. */
	@Test
	public void tapsChooseTheRowAndTheRadioButtonUnderTheFinger() throws Exception {
		final List lt = accountWithARole("wj", "Tap" + System.currentTimeMillis() % 1000);
		Game.awaitScreen("rllt"); // the new list laid out
		Game.tap(row(lt, 1));
		assertEquals("Tạo", ((ActionWidget) Game.widget("rme")).getText());
		Game.tap("f");
		Game.tap("ym");
		assertTrue(((RadioButton) Game.widget("ym")).isSelected() && !((RadioButton) Game.widget("wj")).isSelected());
		assertTrue(((RadioButton) Game.widget("f")).isSelected() && !((RadioButton) Game.widget("m")).isSelected());
		Game.await("the choice shown", () -> Game.fills(Game.widget("wj")).isEmpty() && !Game.fills(Game.widget("ym")).isEmpty());
		String name = "Ym" + (100000 + System.currentTimeMillis() % 100000); // 8 characters typed, 6 kept
		Game.type("name", name);
		Game.tap("rme");
		Game.await("the second role", () -> !((Player) row(lt, 1).getDataProvider()).isNull());
		java.util.Map<String, Object> r = HeroTest.roleById(((Player) row(lt, 1).getDataProvider()).getId());
		assertEquals(name.substring(0, 6), r.get("name"));
		assertEquals("ym", r.get("job"));
		assertEquals("f", r.get("sex"));
	}

	/** A name already taken is refused, and the form still works: a school tapped then is the empty row's. */
	@Test
	public void aTakenNameIsRefusedAndTheFormStillChanges() throws Exception {
		final String name = "Dup" + System.currentTimeMillis() % 1000;
		final List lt = accountWithARole("wj", name);
		Game.awaitScreen("rllt"); // the new list laid out
		Game.tap(row(lt, 1));
		Game.type("name", name);
		Game.tap("rme");
		MarketTest.shows("Tên " + name + " đã có người dùng");
		Game.tap("ym");
		Game.await("the school on the empty row", () -> "ym".equals(((Player) row(lt, 1).getDataProvider()).getString("job")));
	}

	@Test
	public void enterTheMapWalkAndSeeAnotherPlayer() throws Exception {
		NpcTest.inWorld(); // no encounter: a step that meets monsters stops the walk, and the battle would stay for the next test
		Widget host = Game.widget("rik");
		assertTrue(host.isVisible());
		final int col = Player.player.getCharacter().getCol();
		Game.hold(Canvas.RIGHT, 1000);
		Game.await("a step to the right", () -> Player.player.getCharacter().getCol() > col);

		SecondClient other = new SecondClient(Game.account("b"), "Bee" + System.currentTimeMillis() % 10000);
		// the stand-in holds where the first role walked, and shows it to the second player
		Game.await("the first role near the second", () -> {
			SecondClient.Reply r = other.send(3, 3, new Object[] { (byte) 0, (byte) 0, (byte) 29, (byte) 29, (byte) 0 }).get(0);
			for (int teams = r.body.readByte(); teams > 0; teams--) {
				int id = r.body.readInt();
				r.body.readUTF();
				int steps = r.body.readByte();
				int x = 0;
				for (int k = 0; k < steps; k++) {
					x = r.body.readUnsignedByte();
					r.body.readUnsignedByte();
				}
				r.body.skipBytes(1 + 10);
				if (id == Player.player.getId())
					return x > col;
			}
			return false;
		});
		other.send(3, 0, new Object[] { Integer.valueOf(1), (byte) 0, (byte) 6, (byte) 10 });
		Field f = RiskScene.class.getDeclaredField("playerCache");
		f.setAccessible(true);
		Game.await("the second player on the first client's map", () -> ((Hashtable) f.get(RiskScene.risk)).containsKey(Integer.valueOf(other.roleId)));
		leave(); // out of the world, as the other tests start
	}
}
