package com.ea.product;

import com.ea.engine.ui.widget.List;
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

/** Jobs 4-6 and the world of issue 7: create and delete a role, enter the map, walk, see another player. */
public class RoleListTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/** On the role list: the empty slot's form, a job, a name, "create"; waits for the new role's row. */
	static void create(String job, String name) throws Exception {
		final List lt = (List) Game.widget("lt");
		Game.tap(lt.getFirstItemWidget());
		Game.tap(job);
		Game.type("name", name);
		Game.tap("rme");
		Game.await("the new role in the list", () -> !((Player) lt.getFirstItemWidget().getDataProvider()).isNull());
	}

	@Test
	public void createAndDeleteARole() throws Exception {
		StartTest.register(Game.account("del"), "pw");
		Game.tap("ar0");
		Game.awaitScreen("rllt");
		create("sn", "Gone" + System.currentTimeMillis() % 10000);
		final List lt = (List) Game.widget("lt");
		Game.tap(lt.getFirstItemWidget());
		assertEquals("sn", ((Player) lt.getFirstItemWidget().getDataProvider()).getString("job"));
		Game.act("dlrl");
		Game.await("the role gone from the list", () -> ((Player) lt.getFirstItemWidget().getDataProvider()).isNull());
	}

	@Test
	public void enterTheMapWalkAndSeeAnotherPlayer() throws Exception {
		Game.inWorld();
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
	}
}
