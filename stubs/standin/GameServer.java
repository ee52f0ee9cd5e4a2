package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the game's servers, which are not rebuilt: the logon server (accounts, area list)
 * and the logic server of each area (roles, world entry, maps, nearby players, resources). One
 * plain HTTP program on 127.0.0.1 speaks the client's wire format (XOR-framed records in groups,
 * tid echoed, the session id in every record, error replies -4 {UTF message}) and keeps its state
 * in memory. Records are written field by field in the order of the client's own templates, read
 * from modl.pack on the classpath. Start: java -cp target/classes standin.GameServer 8765
 */
public class GameServer implements HttpHandler {
	static final int TAG = 0x3EA9BDF5;
	static final byte[] KEY = { 0x3E, (byte) 0xA9, (byte) 0xBD, (byte) 0xF5 };
	static final int COLS = 30, ROWS = 30, ROLE_MAX = 3;

	/** A record: template tags plus the stand-in's own fields, which start with "_". */
	static class Rec extends HashMap<String, Object> {
		Rec put2(String k, Object v) { put(k, v); return this; }
		int i(String k) { Object v = get(k); return v == null ? 0 : ((Number) v).intValue(); }
		String s(String k) { Object v = get(k); return v == null ? "" : v.toString(); }
	}

	static class Session {
		int sid; Rec acct; Rec role; long seen;
		List<byte[]> pushes = new ArrayList<byte[]>();
		List<byte[]> first = new ArrayList<byte[]>(); // pushes that go right before the reply of their request
	}

	static class Refused extends Exception {
		Refused(String m) { super(m); }
	}

	interface Body { void write(DataOutputStream o) throws IOException; }

	/** The commands of one feature; false when a command is not its own. */
	interface Feature { boolean command(GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused; }

	/** Each feature's commands, asked in turn for what the switch in command() does not handle. */
	final List<Feature> features = new ArrayList<Feature>();

	final String self;
	final Map<String, List<String[]>> templates = new HashMap<String, List<String[]>>();
	final Map<String, Rec> accounts = new HashMap<String, Rec>();
	final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	final Map<Integer, Rec> roles = new LinkedHashMap<Integer, Rec>();
	final Map<Integer, Rec> pets = new HashMap<Integer, Rec>(); // none yet: 771 sends pet id -1
	final List<Rec> areas = new ArrayList<Rec>(), maps = new ArrayList<Rec>();
	final Random random = new Random();
	int nextId = 100;
	Session cur; // the session of the request being handled

	GameServer(int port) throws IOException {
		self = "127.0.0.1:" + port;
		loadTemplates();
		areas.add(new Rec().put2("id", 1).put2("name", "Area 1").put2("adss", self));
		areas.add(new Rec().put2("id", 2).put2("name", "Area 2").put2("adss", self));
		features.add(new Pets());
		features.add(new Skills());
		features.add(new Hero());
		features.add(new Activities());
		features.add(new Npcs());
		features.add(new Items());
		features.add(new Market());
		features.add(new Letters());
		features.add(new World());
		features.add(new Battles());
		features.add(new Social());
		features.add(new Gangs());
		maps.add(map(1, "map1", "map2", 20, 10, 5, 10));
		maps.add(map(2, "map2", "map1", 2, 10, 18, 10));
		maps.get(1).put("mpty", 8); // MAP_TYPE_STALL: map2 is a market, stalls are allowed there
		maps.get(1).put("mpty", maps.get(1).i("mpty") | 3); // and has ore and herbs to gather (MAP_TYPE_MINING | MAP_TYPE_LOGGING)
		Market.menu(((List<Rec>) maps.get(0).get("_npcs")).get(0)); // the trade services on NPC 1
		Items.menu(((List<Rec>) maps.get(0).get("_npcs")).get(0)); // the warehouse and equipment services on NPC 1
		Social.menu(((List<Rec>) maps.get(0).get("_npcs")).get(0)); // master/apprentice and arena lists on NPC 1
		Pets.menu(((List<Rec>) maps.get(0).get("_npcs")).get(0)); // the pet services on NPC 1
		Skills.menu(((List<Rec>) maps.get(0).get("_npcs")).get(0)); // the skill services on NPC 1
	}

	/** A blank map with one NPC, a portal at (pc,pr) to (tx,ty) on map "to", and three monsters. */
	Rec map(int id, String name, String to, int pc, int pr, int tx, int ty) {
		Rec npc = new Rec().put2("id", 500 + id).put2("name", "NPC " + id).put2("anmt", "").put2("icon", "")
				.put2("chan", "left").put2("grade", 1).put2("mapx", 8).put2("mapy", 6).put2("_menu", Npcs.menu(id));
		return new Rec().put2("id", id).put2("name", name).put2("mapv", 1).put2("mpty", 0).put2("mnmp", "mm_" + name)
				.put2("_npcs", Collections.singletonList(npc)).put2("_monsters", 3)
				.put2("_portal", new int[] { pc, pr }).put2("_gomap", "gomap(\"" + to + "\"," + tx + "," + ty + ")");
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static GameServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		GameServer server = new GameServer(port);
		http.createContext("/", server);
		http.start();
		System.out.println("stand-in listening on 127.0.0.1:" + port);
		return server;
	}

	// ---- templates: modl.pack (a PackageModel of <xmlId>.cxml CuteXmlModels) ----

	void loadTemplates() throws IOException {
		InputStream in = GameServer.class.getResourceAsStream("/modl.pack");
		if (in == null)
			throw new IOException("modl.pack is not on the classpath");
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(readAll(in)));
		skipFrameHeader(d);
		d.readInt(); // table length
		int n = d.readShort(), prev = 0;
		String[] names = new String[n];
		int[] ends = new int[n];
		for (int i = 0; i < n; i++) {
			names[i] = d.readUTF();
			ends[i] = d.readInt();
		}
		for (int i = 0; i < n; i++) {
			byte[] entry = new byte[ends[i] - prev];
			d.readFully(entry);
			prev = ends[i];
			if (names[i].endsWith(".cxml"))
				templates.put(names[i].substring(0, names[i].length() - 5), parseCxml(entry));
		}
	}

	static void skipFrameHeader(DataInputStream d) throws IOException {
		d.readInt(); // type
		d.readInt(); // frame length
		d.readUTF(); // id
		d.skipBytes(3); // version, mode0, mode
	}

	/** CuteXmlModel body: tag names, attribute names, then per tag its attributes; 3 ends. */
	static List<String[]> parseCxml(byte[] frame) throws IOException {
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(frame));
		skipFrameHeader(d);
		String[] tags = new String[d.readByte()];
		for (int i = 0; i < tags.length; i++)
			tags[i] = d.readUTF();
		String[] atts = new String[d.readByte()];
		for (int i = 0; i < atts.length; i++)
			atts[i] = d.readUTF();
		List<String[]> fields = new ArrayList<String[]>();
		for (int tok = d.readShort(); tok != 3; tok = d.readShort()) {
			if ((tok & 0xF000) != 0x1000)
				continue;
			String[] f = { tags[tok - 0x1000], null, null, null }; // tag, type, parm, state
			for (int k = d.readByte(); k > 0; k--) {
				String att = atts[d.readShort() - 0x2000], v = d.readUTF();
				int at = Arrays.asList("type", "parm", "state").indexOf(att);
				if (at >= 0)
					f[at + 1] = v;
			}
			fields.add(f);
		}
		return fields;
	}

	/** The one record writer: the fields of template xmlId, in its order, from the values of r. */
	void writeRec(DataOutputStream o, String xmlId, Map<String, Object> r) throws IOException {
		List<String[]> t = templates.get(xmlId);
		if (t == null)
			throw new IOException("modl.pack has no " + xmlId + ".cxml");
		for (String[] f : t) {
			Object v = r.get(f[0]);
			String type = f[1];
			long n = v instanceof Number ? ((Number) v).longValue() : 0;
			if ("byte".equals(type) || "ubyte".equals(type))
				o.writeByte((int) n);
			else if ("short".equals(type))
				o.writeShort((int) n);
			else if ("int".equals(type))
				o.writeInt((int) n);
			else if ("long".equals(type))
				o.writeLong(n);
			else if ("string".equals(type))
				o.writeUTF(v == null ? "" : v.toString());
			else if (type.startsWith("."))
				o.write(resource(v == null ? type : v + type));
			else if ("grup".equals(type)) { // short n, n rows of template parm, or of the types it lists ("string,int": string0, int1)
				List<Map<String, Object>> rows = v == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) v;
				if (f[2].indexOf(',') > 0 && !templates.containsKey(f[2])) {
					List<String[]> t2 = new ArrayList<String[]>();
					String[] ts = f[2].split(",");
					for (int k = 0; k < ts.length; k++)
						t2.add(new String[] { ts[k] + k, ts[k], null, null });
					templates.put(f[2], t2);
				}
				o.writeShort(rows.size());
				for (Map<String, Object> row : rows)
					writeRec(o, f[2], row);
			} else if (f[3] == null || Integer.valueOf(1).equals(r.get(f[3]))) {
				// a nested record: without parm the type names the tag holding the nested id
				String id = f[2] == null ? String.valueOf(r.get(type)) : type;
				writeRec(o, id, (Map<String, Object>) v);
			}
		}
	}

	// ---- resources: the file on the classpath, else a blank of its type ----

	byte[] resource(String id) throws IOException {
		InputStream in = GameServer.class.getResourceAsStream("/" + id);
		if (in != null)
			return readAll(in);
		String ext = id.substring(id.lastIndexOf('.') + 1);
		for (Rec m : maps)
			if (id.equals(m.s("name") + ".bord"))
				return board(m);
		if ("cpng".equals(ext)) {
			byte[] idat = deflate(new byte[5]);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.write(ihdr());
			o.writeInt(idat.length);
			o.write(idat);
			return frame("CPNG", "CEND", id, b.toByteArray());
		}
		if ("png".equals(ext)) { // StandardPngModel: int length, PNG file
			byte[] png = png();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			new DataOutputStream(b).writeInt(png.length);
			b.write(png);
			return b.toByteArray();
		}
		// empty animation (8 actions, as the role animations have, of one empty frame), pattern, template, properties, pack
		String[][] blanks = { { "anmt", "ANMT", "AEND", "0000000000000000000000000000000000000008"
				+ new String(new char[8]).replace("\0", "01ff000000000000000000010000") + "0001000000010000000000000000" },
				{ "patn", "PATN", "PEND", "0000" }, { "cxml", "CXML", "CEND", "00000003" }, { "bprp", "SPRP", "SEND", "00000000" },
				{ "pack", "PACK", "PEND", "000000000000" }, { "bxml", "BXML", "BEND", "" } };
		for (String[] k : blanks)
			if (k[0].equals(ext))
				return frame(k[1], k[2], id, hex(k[3]));
		if ("bord".equals(ext))
			return board(new Rec().put2("name", id.substring(0, id.length() - 5)));
		return null;
	}

	/** A blank DBoard: 16px tiles, no images, only a walkable collision layer, and the portal. */
	byte[] board(Rec m) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF(m.s("name"));
		o.write(new byte[] { 0, 16, 16 }); // unused, tile width, tile height
		o.writeShort(COLS);
		o.writeShort(ROWS);
		o.writeShort(0); // images
		o.writeShort(1); // map layers
		o.writeInt(1129270355); // DMap.TAG_COLLISION
		o.write(new byte[COLS * ROWS]);
		o.write(new byte[5]); // image clips, building templates, buildings, animations, characters
		int[] p = (int[]) m.get("_portal");
		if (p == null) {
			o.write(new byte[2]); // data templates, data
		} else {
			o.writeByte(1);
			o.writeByte(1); // DData.TYPE_GOMAP
			o.writeUTF(m.s("_gomap"));
			o.write(new byte[] { 1, 0, (byte) p[0], (byte) p[1] }); // one datum: template 0 at col,row
		}
		return frame("BORD", "BEND", m.s("name") + ".bord", b.toByteArray());
	}

	/** AModel frame: type, length of the whole frame, UTF id, version 1, cache level 2, mode 0. */
	static byte[] frame(String type, String end, String id, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeBytes(type);
		o.writeInt(17 + id.getBytes("UTF-8").length + body.length);
		o.writeUTF(id);
		o.write(new byte[] { 1, 2, 0 });
		o.write(body);
		o.writeBytes(end);
		return b.toByteArray();
	}

	static byte[] ihdr() {
		return hex("00000001000000010806000000"); // 1x1 RGBA, 13 bytes
	}

	static byte[] png() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(hex("89504e470d0a1a0a"));
		chunk(b, "IHDR", ihdr());
		chunk(b, "IDAT", deflate(new byte[5]));
		chunk(b, "IEND", new byte[0]);
		return b.toByteArray();
	}

	static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
		DataOutputStream o = new DataOutputStream(b);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	static byte[] deflate(byte[] data) {
		Deflater z = new Deflater(9);
		z.setInput(data);
		z.finish();
		byte[] out = new byte[64];
		int n = z.deflate(out);
		return Arrays.copyOf(out, n);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	// ---- transport: one POST = one framed record (a group or a single one) each way ----

	public synchronized void handle(HttpExchange ex) throws IOException {
		byte[] req = readAll(ex.getRequestBody());
		cur = null;
		List<byte[]> out = new ArrayList<byte[]>();
		try {
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(req));
			if (d.readInt() != TAG)
				throw new IOException("bad start tag");
			int n = d.readInt();
			if (8 + n != req.length) { // 5 header bytes came first
				d.skipBytes(1);
				n = d.readInt();
			}
			byte[] rec = new byte[n];
			d.readFully(rec);
			for (int i = 0; i < n; i += 2)
				rec[i] ^= KEY[i % 4];
			List<DataInputStream> records = new ArrayList<DataInputStream>();
			split(new DataInputStream(new ByteArrayInputStream(rec)), records);
			for (DataInputStream r : records) {
				byte[] reply = serve(r);
				if (cur != null) {
					out.addAll(cur.first);
					cur.first.clear();
				}
				out.add(reply);
			}
		} catch (IOException e) {
			System.out.println("bad request: " + e);
		}
		if (cur != null) {
			cur.seen = System.currentTimeMillis();
			out.addAll(cur.pushes);
			cur.pushes.clear();
		}
		byte[] body = out.size() == 1 ? out.get(0) : group(out);
		for (int i = 1; i < body.length; i += 2)
			body[i] ^= KEY[i % 4];
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(TAG);
		o.writeInt(body.length);
		o.write(body);
		ex.sendResponseHeaders(200, b.size());
		ex.getResponseBody().write(b.toByteArray());
		ex.close();
	}

	/** Flattens a group into its records, each left positioned at its start. */
	static void split(DataInputStream d, List<DataInputStream> into) throws IOException {
		byte[] head = new byte[20];
		d.readFully(head);
		byte[] content = new byte[new DataInputStream(new ByteArrayInputStream(head, 16, 4)).readInt()];
		d.readFully(content);
		if (head[0] != -1) {
			byte[] all = Arrays.copyOf(head, 20 + content.length);
			System.arraycopy(content, 0, all, 20, content.length);
			into.add(new DataInputStream(new ByteArrayInputStream(all)));
			return;
		}
		DataInputStream c = new DataInputStream(new ByteArrayInputStream(content));
		for (int k = c.readInt(); k > 0; k--)
			split(c, into);
	}

	static byte[] group(List<byte[]> records) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(records.size());
		for (byte[] r : records)
			o.write(r);
		return record(-1, -1, -1, -1, -1, -1, b.toByteArray());
	}

	/** Protocol record: type main sub version, int rid, int sid, short tid, short time, int L, content. */
	static byte[] record(int type, int main, int sub, int rid, int sid, int tid, byte[] content) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.write(new byte[] { (byte) type, (byte) main, (byte) sub, (byte) (type == -1 ? -1 : 1) });
		o.writeInt(rid);
		o.writeInt(sid);
		o.writeShort(tid);
		o.writeShort((int) System.currentTimeMillis());
		o.writeInt(content.length);
		o.write(content);
		return b.toByteArray();
	}

	byte[] serve(DataInputStream in) throws IOException {
		in.readByte();
		int main = in.readByte(), sub = in.readByte();
		in.readByte();
		int rid = in.readInt(), sid = in.readInt(), tid = in.readShort();
		in.readShort();
		in.readInt();
		cur = sessions.get(sid);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int type = 0;
		try {
			command(main * 256 + sub, in, new DataOutputStream(b));
		} catch (Exception e) { // Refused, or a request shorter or odder than its command reads
			type = -4;
			b.reset();
			new DataOutputStream(b).writeUTF(e instanceof Refused ? e.getMessage() : "Bad request: " + e);
		}
		System.out.println("(" + main + "," + sub + ") tid " + tid + " sid " + sid + (type == 0 ? "" : " refused: " + new String(b.toByteArray(), 2, b.size() - 2, "UTF-8")));
		return record(type, main, sub, rid, cur == null ? sid : cur.sid, tid, b.toByteArray());
	}

	/** A push (tid 0) that rides on the session's next response. */
	void push(Session s, int main, int sub, Body body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		body.write(new DataOutputStream(b));
		s.pushes.add(record(0, main, sub, s.role == null ? 0 : s.role.i("id"), s.sid, 0, b.toByteArray()));
	}

	/** A push that goes right before the reply of the request being handled, for a reply case that reads what it set. */
	void pushFirst(Session s, int main, int sub, Body body) throws IOException {
		push(s, main, sub, body);
		s.first.add(s.pushes.remove(s.pushes.size() - 1));
	}

	// ---- commands: (main,sub) as the client's ProtocolConstants; the client code is the authority ----

	void command(int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		if (cmd != 259 && cmd != 260 && cmd != 261 && cmd != 262 && cmd != 513 && cmd != 25345 && cmd != 25867 && cur == null)
			throw new Refused("Hãy đăng nhập trước");
		if (cmd >> 8 == 3 && cur.role == null)
			throw new Refused("Hãy chọn nhân vật trước");
		switch (cmd) {
		case 259: { // SYSTEM_LOGIN {UTF account, UTF password} -> {int userId}
			Rec a = accounts.get(in.readUTF());
			if (a == null || !a.s("pass").equals(in.readUTF()))
				throw new Refused("Sai tài khoản hoặc mật khẩu");
			login(a, out);
			break;
		}
		case 260: { // SYSTEM_LOGON (register) {UTF account, UTF password} -> {int userId}
			String name = in.readUTF(), pass = in.readUTF();
			if (name.length() == 0 || pass.length() == 0)
				throw new Refused("Tài khoản và mật khẩu không được để trống");
			if (accounts.containsKey(name))
				throw new Refused("Tài khoản " + name + " đã tồn tại");
			Rec a = new Rec().put2("id", nextId++).put2("name", name).put2("pass", pass);
			accounts.put(name, a);
			login(a, out);
			break;
		}
		case 262: { // SYSTEM_PASSWORD_REP {UTF account, UTF old, UTF new} -> {}
			Rec a = accounts.get(in.readUTF());
			if (a == null || !a.s("pass").equals(in.readUTF()))
				throw new Refused("Sai tài khoản hoặc mật khẩu");
			String pass = in.readUTF();
			if (pass.length() == 0)
				throw new Refused("Mật khẩu mới không được để trống");
			a.put("pass", pass);
			break;
		}
		case 261: // SYSTEM_AREALIST {} -> {short n, n x area}
			out.writeShort(areas.size());
			for (Rec a : areas)
				writeRec(out, "area", a);
			break;
		case 513: { // ROLE_LIST {int logonSid, int areaId} -> {short max, short n, n x srle}
			cur = sessions.get(in.readInt());
			if (cur == null)
				throw new Refused("Hãy đăng nhập trước");
			cur.acct.put("_area", in.readInt());
			roleList(out);
			break;
		}
		case 514: { // ROLE_CREATE {UTF job, UTF sex, UTF head, UTF clot, UTF name} -> {}, push 513
			Rec r = new Rec().put2("job", in.readUTF()).put2("sex", in.readUTF()).put2("head", in.readUTF())
					.put2("clot", in.readUTF()).put2("name", in.readUTF().trim());
			if (r.s("name").length() == 0)
				throw new Refused("Hãy nhập tên nhân vật");
			for (Rec o : roles.values())
				if (o.s("name").equals(r.s("name")))
					throw new Refused("Tên " + r.s("name") + " đã có người dùng");
			if (myRoles().size() >= ROLE_MAX)
				throw new Refused("Mỗi tài khoản có tối đa " + ROLE_MAX + " nhân vật");
			Rec m = maps.get(0);
			r.put2("id", nextId++).put2("wea", "").put2("shin", "").put2("fbxx", "").put2("flyf", "").put2("stanm", "")
					.put2("grade", 1).put2("hp", 100).put2("maxhp", 100).put2("mp", 50).put2("maxmp", 50).put2("exp", 0L)
					.put2("mxexp", 100L).put2("slver", 100000).put2("jyb", 50).put2("_acct", cur.acct).put2("_area", cur.acct.get("_area")).put2("_map", m)
					.put2("_x", 5).put2("_y", 10);
			roles.put(r.i("id"), r);
			push(cur, 2, 1, new Body() {
				public void write(DataOutputStream o) throws IOException { roleList(o); }
			});
			break;
		}
		case 532: // ROLE_DELL {int roleId} -> {} (the client asks for the list again)
			roles.remove(myRole(in.readInt()).i("id"));
			break;
		case 516: { // ROLE_SELECT {int roleId, int sid} -> {}, pushes 508, 767, 760, 763, 762
			final Rec r = myRole(in.readInt());
			for (Session s : sessions.values())
				if (s.role == r)
					s.role = null; // a role is in the world once: an older session loses it
			cur.role = r;
			push(cur, 2, -4, new Body() {
				public void write(DataOutputStream o) throws IOException {
					o.write(new byte[2]);
					Pets.of(GameServer.this, r); // a new role's starter pets and pet slots (peba)
					Skills.of(GameServer.this, r); // a new role's skills and vitality (huol)
					Hero.of(r); // a new role's points and fighting values
					writeRec(o, "role", r);
					Skills.entry(GameServer.this, r, o); // heart methods, skills
					Pets.entry(GameServer.this, r, o);
					Items.writeCarried(GameServer.this, o, r); // worn and carried items, the four bag pages
					o.write(new byte[2]); // no tasks
					Skills.lifeEntry(GameServer.this, r, o); // life skills
					o.write(new byte[2]); // no formations
				}
			});
			Skills.keys(this, r); // ROLE_GET_KEY: the shortcut keys
			enterMap();
			Letters.notice(this, r); // MAIL_UNREAD
			r.put("_entered", 1); // World: the map's banners go with the first position sync
			Hero.entered(this, r); // ROLE_SETTING_GET, ROLE_GET_DISTURB
			break;
		}
		case 526: // ROLE_EXIT {} -> {}: the role leaves the world (and its team), with what was still to be pushed to it there
			Social.leaveTeam(cur.role);
			cur.role = null;
			cur.pushes.clear();
			break;
		case 776: { // MAP_GETMAPDATA {UTF mapName} -> DBoard; then NPCs and monsters again
			Rec m = mapNamed(in.readUTF());
			out.write(board(m));
			pushNpcsAndMonsters(m);
			break;
		}
		case 769: { // MAP_ENTRY {int mapId, UTF mapName, byte x, byte y, byte version} -> {}, pushes
			in.readInt();
			Rec m = mapNamed(in.readUTF());
			cur.role.put2("_map", m).put2("_x", in.readUnsignedByte()).put2("_y", in.readUnsignedByte()).remove("_path");
			enterMap();
			break;
		}
		case 768: { // MAP_SYN_COORDINATE {int mapId, byte k, k x (u8 x, u8 y), byte col, byte row} -> {}
			Rec r = cur.role;
			if (r.remove("_entered") != null) {
				World.entered(this); // ROLE_NOTICE_ONLINE, RELATION_TIME_CDOWN, once the map screen is up
				Battles.resume(this); // and the battle it was in, if it runs still
			}
			int mapId = in.readInt(), k = in.readByte();
			int[][] path = new int[k][];
			for (int i = 0; i < k; i++)
				path[i] = new int[] { in.readUnsignedByte(), in.readUnsignedByte() };
			int col = in.readByte(), row = in.readByte();
			if (mapId != ((Rec) r.get("_map")).i("id"))
				break;
			if (k > 0)
				r.put2("_path", path).put2("_x", path[k - 1][0]).put2("_y", path[k - 1][1]);
			if (col != -1)
				r.put2("_x", col & 0xFF).put2("_y", row & 0xFF);
			System.out.println(r.s("name") + " is at " + r.i("_x") + "," + r.i("_y") + " on map " + mapId);
			break;
		}
		case 771: { // MAP_GET_RANGE_PLAYER {byte x0, y0, x1, y1, byte flag} -> teams, then the rest
			int x0 = in.readUnsignedByte(), y0 = in.readUnsignedByte(), x1 = in.readUnsignedByte(), y1 = in.readUnsignedByte();
			List<Rec> near = new ArrayList<Rec>(), far = new ArrayList<Rec>(), changed = new ArrayList<Rec>();
			near.add(cur.role);
			// A role whose stall name changed since the asker's last list (a team mate too) goes once among
			// the rest, with its stall name: the asker's client drops it from the map and then asks (2,15) again.
			Map<Integer, String> was = (Map<Integer, String>) cur.role.get("_stanms"), now = new HashMap<Integer, String>();
			cur.role.put("_stanms", now);
			for (Session s : sessions.values()) {
				Rec r = s.role;
				if (s == cur || r == null || r.get("_map") != cur.role.get("_map") || s.seen < System.currentTimeMillis() - 30000)
					continue;
				String before = was == null ? null : was.get(r.i("id"));
				now.put(r.i("id"), r.s("stanm"));
				if (before != null && !before.equals(r.s("stanm")))
					changed.add(r);
				(r.i("_x") >= x0 && r.i("_x") <= x1 && r.i("_y") >= y0 && r.i("_y") <= y1 && !changed.contains(r) ? near : far).add(r);
			}
			// Each team once, the asker's first, with its members in team order (the leader first):
			// the asker's whole team on the map, as it walks after its leader, another team's members
			// near; an away member (Social "_away") walks as a team of its own.
			List<List<Rec>> teams = new ArrayList<List<Rec>>();
			List<Rec> placed = new ArrayList<Rec>();
			for (Rec r : near)
				if (!placed.contains(r)) {
					List<Rec> t = new ArrayList<Rec>();
					for (Rec m : r.get("_away") != null ? Collections.singletonList(r) : Social.team(r))
						if ((near.contains(m) || far.contains(m) && teams.isEmpty() && !changed.contains(m)) && (m == r || m.get("_away") == null))
							t.add(m);
					placed.addAll(t);
					teams.add(t);
				}
			far.removeAll(placed);
			out.writeByte(teams.size());
			for (List<Rec> t : teams) {
				Rec r = t.get(0);
				int[][] path = r == cur.role || r.get("_path") == null ? new int[][] { { r.i("_x"), r.i("_y") } } : (int[][]) r.get("_path");
				out.writeInt(r.i("id"));
				out.writeUTF(r.s("flyf"));
				out.writeByte(path.length);
				for (int[] p : path)
					out.write(new byte[] { (byte) p[0], (byte) p[1] });
				out.writeByte(t.size()); // members: role id, pet id (-1: none), state
				for (Rec m : t) {
					out.writeInt(m.i("id"));
					out.writeInt(Pets.shown(this, m));
					out.writeShort(m.i("_state") | (m.get("_away") == null ? 0 : 2)); // bit 2: away from the team, 4: in a battle (Battles)
				}
			}
			out.writeByte(far.size());
			for (Rec r : far) {
				out.writeInt(r.i("id"));
				out.writeUTF(r.s("name"));
				out.writeShort(r.i("grade"));
				out.writeUTF(r.s("job"));
				out.writeUTF(r.s("sex"));
				out.writeUTF(r.s("stanm"));
			}
			break;
		}
		case 527: { // ROLE_GETSIMPLEDATA {int id} -> srle
			Rec r = roles.get(in.readInt());
			if (r == null)
				throw new Refused("No such role");
			writeRec(out, "srle", r);
			break;
		}
		case 3343: { // PET_GETSIMPLEDATA {int id} -> spet
			Rec p = pets.get(in.readInt());
			if (p == null)
				throw new Refused("No such pet");
			writeRec(out, "spet", p);
			break;
		}
		case 25867: { // RESOURCE_SINGLEGET {UTF resourceId, UTF definitionTag} -> the framed model
			String id = in.readUTF();
			byte[] res = resource(id);
			if (res == null)
				throw new Refused("No resource " + id);
			out.write(res);
			break;
		}
		case 25345: // OTHER_ERRORLOG {UTF line} -> {}
			System.out.println("client log: " + in.readUTF());
			break;
		default:
			for (Feature f : features)
				if (f.command(this, cmd, in, out))
					return;
			throw new Refused("The stand-in does not handle (" + (cmd >> 8) + "," + (byte) cmd + ")");
		}
	}

	void login(Rec a, DataOutputStream out) throws IOException {
		cur = new Session();
		do
			cur.sid = random.nextInt(Integer.MAX_VALUE - 1) + 1;
		while (sessions.containsKey(cur.sid));
		cur.acct = a;
		sessions.put(cur.sid, cur);
		out.writeInt(a.i("id"));
	}

	List<Rec> myRoles() {
		List<Rec> l = new ArrayList<Rec>();
		for (Rec r : roles.values())
			if (r.get("_acct") == cur.acct && Objects.equals(r.get("_area"), cur.acct.get("_area")))
				l.add(r);
		return l;
	}

	Rec myRole(int id) throws Refused {
		for (Rec r : myRoles())
			if (r.i("id") == id)
				return r;
		throw new Refused("No such role");
	}

	void roleList(DataOutputStream o) throws IOException {
		List<Rec> l = myRoles();
		o.writeShort(ROLE_MAX);
		o.writeShort(l.size());
		for (Rec r : l)
			writeRec(o, "srle", r);
	}

	Rec mapNamed(String name) throws Refused {
		for (Rec m : maps)
			if (m.s("name").equals(name))
				return m;
		throw new Refused("No map " + name);
	}

	/** MAP_CARRY {map, u8 col, u8 row}, MAP_BANNER {UTF text}, then the map's NPCs and monsters. */
	void enterMap() throws IOException {
		final Rec r = cur.role, m = (Rec) r.get("_map");
		push(cur, 3, -1, new Body() {
			public void write(DataOutputStream o) throws IOException {
				writeRec(o, "map", m);
				o.write(new byte[] { (byte) r.i("_x"), (byte) r.i("_y") });
			}
		});
		push(cur, 3, -8, new Body() { // MAP_BANNER: the loading screen's text
			public void write(DataOutputStream o) throws IOException { o.writeUTF(m.s("name")); }
		});
		pushNpcsAndMonsters(m);
	}

	/** MAP_NPC_MENU {byte n, n x (npc, its menu items: Npcs.writeMenu)}, MAP_MONST_GET {byte count}. */
	void pushNpcsAndMonsters(final Rec m) throws IOException {
		push(cur, 3, -5, new Body() {
			public void write(DataOutputStream o) throws IOException {
				List<Rec> npcs = (List<Rec>) m.get("_npcs");
				o.writeByte(npcs.size());
				for (Rec n : npcs) {
					writeRec(o, "npc", n);
					Npcs.writeMenu(GameServer.this, o, n);
				}
			}
		});
		push(cur, 3, -6, new Body() {
			public void write(DataOutputStream o) throws IOException { o.writeByte(m.i("_monsters")); }
		});
		if (cur.role.get("_rand") != null) // MAP_BATTLE_RAND {int %}: the role's own encounter rate (as an item sets it)
			push(cur, 3, -4, new Body() {
				public void write(DataOutputStream o) throws IOException { o.writeInt(cur.role.i("_rand")); }
			});
	}
}
