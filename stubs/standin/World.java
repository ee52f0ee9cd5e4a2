package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.*;

/**
 * Stand-in for the game server's world services: routes across the maps' portals, map
 * information and NPC lists for the world map, flag bookmarks and flying, quick use of potions on
 * the map, gathering, and the pushes of the map's banners (online progress, reward-reset
 * countdown), computed from the request and the role's state in GameServer.
 */
class World implements GameServer.Feature {

	public boolean command(GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, GameServer.Refused {
		GameServer.Rec r = g.cur.role;
		switch (cmd) {
		case 772: { // MAP_SEND_FINDW {int mapId, byte x, byte y} -> {short n, n x UTF map, u8 x, u8 y}
			GameServer.Rec to = mapById(g, in.readInt());
			int x = in.readUnsignedByte(), y = in.readUnsignedByte();
			List<String> route = route(g, (GameServer.Rec) r.get("_map"), to);
			out.writeShort(route.size());
			for (String name : route)
				out.writeUTF(name);
			out.write(new byte[] { (byte) x, (byte) y });
			return true;
		}
		case 520: { // ROLE_FLY_LIST {} -> {short n, n x (UTF city, u8 x, u8 y), short used, short max, used x (int slot, UTF map, u8 x, u8 y)}
			out.writeShort(g.maps.size());
			for (GameServer.Rec m : g.maps) {
				int[] at = landing(g, m);
				out.writeUTF(m.s("name"));
				out.write(new byte[] { (byte) at[0], (byte) at[1] });
			}
			GameServer.Rec[] flags = flags(r);
			List<Integer> used = new ArrayList<Integer>();
			for (int i = 0; i < flags.length; i++)
				if (flags[i] != null)
					used.add(i);
			out.writeShort(used.size());
			out.writeShort(flags.length);
			for (int i : used) {
				out.writeInt(i);
				out.writeUTF(flags[i].s("name"));
				out.write(new byte[] { (byte) flags[i].i("x"), (byte) flags[i].i("y") });
			}
			return true;
		}
		case 521: { // ROLE_FLY_SET {int slot, byte col, byte row} -> {int slot, UTF map, u8 x, u8 y}: a flag here
			int slot = in.readInt(), x = in.readUnsignedByte(), y = in.readUnsignedByte();
			GameServer.Rec[] flags = flags(r);
			if (slot < 0 || slot >= flags.length)
				throw new GameServer.Refused("No such flag slot");
			flags[slot] = new GameServer.Rec().put2("name", ((GameServer.Rec) r.get("_map")).s("name")).put2("x", x).put2("y", y);
			out.writeInt(slot);
			out.writeUTF(flags[slot].s("name"));
			out.write(new byte[] { (byte) x, (byte) y });
			return true;
		}
		case 522: { // ROLE_FLY_DEL {int slot, UTF map, byte x, byte y} -> {int slot}
			int slot = in.readInt();
			GameServer.Rec[] flags = flags(r);
			if (slot < 0 || slot >= flags.length || flags[slot] == null)
				throw new GameServer.Refused("That flag slot is empty");
			flags[slot] = null;
			out.writeInt(slot);
			return true;
		}
		case 773: { // MAP_FXQ_CS {int mapId, UTF map, byte x, byte y} -> {}; the flight: pushes of MAP_ENTRY
			in.readInt();
			GameServer.Rec m = g.mapNamed(in.readUTF());
			r.put2("_map", m).put2("_x", in.readUnsignedByte()).put2("_y", in.readUnsignedByte()).remove("_path");
			g.enterMap();
			return true;
		}
		case 1283: { // PROP_RISK_USE {int itemId} -> {}: one of that item from bag pages 0, 1 (3 with VIP); pushes 1790, 511
			int id = in.readInt();
			GameServer.Rec[][] b = Items.bag(g, r);
			for (int p = 0; p < b.length; p++)
				for (GameServer.Rec slot : b[p])
					if (slot != null && (p < 2 || p == 3 && r.i("_vip") != 0) && ((GameServer.Rec) slot.get("item")).i("id") == id) {
						GameServer.Rec item = (GameServer.Rec) slot.get("item");
						if (item.i("cnuse") != 1)
							throw new GameServer.Refused(item.s("name") + " không thể sử dụng");
						Items.lose(g, p, slot, 1);
						if ("hp".equals(item.s("type")))
							heal(g, r, 50);
						return true;
					}
			throw new GameServer.Refused("Không còn vật phẩm này");
		}
		case 1286: { // PROP_USE_RESTOR {} -> {}: HP potions from the bag until HP is full
			if (r.i("hp") >= r.i("maxhp"))
				throw new GameServer.Refused("Khí huyết đã đầy");
			GameServer.Rec[][] b = Items.bag(g, r);
			int used = 0;
			for (int p = 0; p < 2; p++)
				for (GameServer.Rec slot : b[p])
					for (; slot != null && r.i("hp") < r.i("maxhp") && slot.i("num") > 0 && "hp".equals(((GameServer.Rec) slot.get("item")).s("type")); used++) {
						Items.lose(g, p, slot, 1);
						heal(g, r, 50);
					}
			if (used == 0)
				throw new GameServer.Refused("Không còn bình máu");
			return true;
		}
		case 1545: { // SKILL_COLLECTION_FIRM {UTF tag} -> {}: a learned gathering skill on a map that has its resource
			GameServer.Rec l = Skills.life(r).get(in.readUTF());
			if (l == null || l.i("grade") == 0)
				throw new GameServer.Refused("Chưa học kĩ năng này");
			if (!"ga".equals(l.s("_kind")))
				throw new GameServer.Refused(l.s("name") + " không phải kĩ năng thu thập");
			if ((((GameServer.Rec) r.get("_map")).i("mpty") & (Integer) GATHER.get(l.s("tag"))[0]) == 0)
				throw new GameServer.Refused("Nơi này không thể " + l.s("name").toLowerCase());
			r.put("_gather", l);
			return true;
		}
		case 1544: { // SKILL_COLLECTION {UTF tag} -> {byte 1, int sld, byte more}: one gathered item into the bag
			GameServer.Rec l = (GameServer.Rec) r.get("_gather");
			if (l == null || !l.s("tag").equals(in.readUTF()))
				throw new GameServer.Refused("Chưa bắt đầu thu thập");
			Object[] what = GATHER.get(l.s("tag"));
			boolean room = true;
			try {
				Items.gain(g, -1, "prop", Items.prop(g, (String) what[1], (String) what[2], 0), 1);
			} catch (GameServer.Refused full) {
				room = false;
			}
			l.put("sld", Math.min(l.i("msld"), l.i("sld") + (room ? 1 : 0)));
			out.writeByte(1);
			out.writeInt(l.i("sld"));
			out.writeByte(room ? 1 : 0);
			return true;
		}
		case 774: { // MAP_INFO {UTF mapName} -> {UTF text}
			GameServer.Rec m = g.mapNamed(in.readUTF());
			List<GameServer.Rec> npcs = (List<GameServer.Rec>) m.get("_npcs");
			out.writeUTF(m.s("name") + ": " + npcs.size() + " NPC, " + m.i("_monsters") + " loại quái, cổng sang " + portalTo(m));
			return true;
		}
		case 775: { // MAP_NPC_LIST {UTF mapName} -> {int mapId, short n, n x (UTF name, u8 x, u8 y)}
			GameServer.Rec m = g.mapNamed(in.readUTF());
			List<GameServer.Rec> npcs = (List<GameServer.Rec>) m.get("_npcs");
			out.writeInt(m.i("id"));
			out.writeShort(npcs.size());
			for (GameServer.Rec n : npcs) {
				out.writeUTF(n.s("name"));
				out.write(new byte[] { (byte) n.i("mapx"), (byte) n.i("mapy") });
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * On the first position sync after ROLE_SELECT (the map screen is up): ROLE_NOTICE_ONLINE, the seven-day online progress (a new calendar day of
	 * entering counts one more day), and RELATION_TIME_CDOWN, the minutes to the daily reward reset
	 * at midnight.
	 */
	static void entered(GameServer g) throws IOException {
		final GameServer.Rec r = g.cur.role;
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
		if (r.i("_online") != today)
			r.put2("_online", today).put2("_days", r.i("_days") + 1);
		g.push(g.cur, 2, -16, new GameServer.Body() {
			public void write(DataOutputStream o) throws IOException {
				int days = r.i("_days");
				o.writeByte(days > 7 ? 1 : 0); // 0: the event runs, its button shows
				o.writeShort(7);
				for (int d = 1; d <= 7; d++) {
					o.writeUTF("Ngày " + d);
					o.writeByte(d < days ? 2 : d == days ? 1 : 0);
					o.writeUTF("Đăng nhập ngày thứ " + d + ": nhận " + d * 10 + " bạc và " + d + " bình máu.");
				}
			}
		});
		final int minutes = 24 * 60 - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE);
		g.push(g.cur, 16, -1, new GameServer.Body() {
			public void write(DataOutputStream o) throws IOException { o.writeShort(minutes); }
		});
	}

	static void heal(GameServer g, GameServer.Rec r, int hp) throws IOException {
		r.put("hp", Math.min(r.i("maxhp"), r.i("hp") + hp));
		Items.roleAttr(g, "hp");
	}

	/** Gathering skills: the map type bit (RiskScene.MAP_TYPE_*) where they work, the item they yield, its type. */
	static final Map<String, Object[]> GATHER = new HashMap<String, Object[]>();
	static {
		GATHER.put("dk", new Object[] { 1, "Quặng sắt", "ore" });
		GATHER.put("ht", new Object[] { 2, "Thảo dược", "herb" });
	}

	/** The role's flag slots (five), null where none is set. */
	static GameServer.Rec[] flags(GameServer.Rec r) {
		if (r.get("_flags") == null)
			r.put("_flags", new GameServer.Rec[5]);
		return (GameServer.Rec[]) r.get("_flags");
	}

	/** Where one arrives on a map: the tile a portal to it leads to, else its middle. */
	static int[] landing(GameServer g, GameServer.Rec m) {
		for (GameServer.Rec o : g.maps)
			if (portalTo(o).equals(m.s("name"))) {
				String[] a = o.s("_gomap").replaceAll("[^0-9,]", "").split(",");
				return new int[] { Integer.parseInt(a[a.length - 2]), Integer.parseInt(a[a.length - 1]) };
			}
		return new int[] { GameServer.COLS / 2, GameServer.ROWS / 2 };
	}

	static GameServer.Rec mapById(GameServer g, int id) throws GameServer.Refused {
		for (GameServer.Rec m : g.maps)
			if (m.i("id") == id)
				return m;
		throw new GameServer.Refused("No map " + id);
	}

	/** The map a map's portal leads to: the first argument of its gomap script. */
	static String portalTo(GameServer.Rec m) {
		String s = m.s("_gomap");
		return s.substring(s.indexOf('"') + 1, s.indexOf('"', s.indexOf('"') + 1));
	}

	/** The maps to pass through from one map to another by their portals, the first excluded. */
	static List<String> route(GameServer g, GameServer.Rec from, GameServer.Rec to) throws GameServer.Refused {
		Map<String, String> prev = new HashMap<String, String>();
		Deque<GameServer.Rec> queue = new ArrayDeque<GameServer.Rec>();
		prev.put(from.s("name"), null);
		queue.add(from);
		while (!queue.isEmpty() && !prev.containsKey(to.s("name"))) {
			GameServer.Rec m = queue.poll();
			String next = portalTo(m);
			if (!prev.containsKey(next)) {
				prev.put(next, m.s("name"));
				queue.add(g.mapNamed(next));
			}
		}
		if (!prev.containsKey(to.s("name")))
			throw new GameServer.Refused("No way to " + to.s("name"));
		LinkedList<String> route = new LinkedList<String>();
		for (String n = to.s("name"); !n.equals(from.s("name")); n = prev.get(n))
			route.addFirst(n);
		return route;
	}
}
