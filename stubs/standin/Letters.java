package standin;

import standin.GameServer.Rec;
import standin.GameServer.Refused;
import standin.GameServer.Session;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Stand-in for the game server's mail (module 11) and chat (15,1): mail between roles with text,
 * silver (fslver, given with the mail; sslver, paid by the taker to the sender), bag items and
 * pets; mail to "GM" is kept apart; chat lines go as CHAT_BROADCAST 3839 to the roles of the
 * channel (world: all; map: the same map; factn: the same gang; group: the same team), a whisper
 * to its one target, a loudspeaker line ("top") to all for one horn item.
 */
public class Letters implements GameServer.Feature {
	static final int PAGE = 6;
	/** Mail written to the GM: {from, desc}. */
	final List<Rec> gm = new ArrayList<Rec>();

	/** The role's mailbox, newest first. */
	static List<Rec> box(Rec role) {
		List<Rec> l = (List<Rec>) role.get("_mail");
		if (l == null)
			role.put("_mail", l = new ArrayList<Rec>());
		return l;
	}

	/** MAIL_UNREAD 2815 {byte 1 unread / 0 none} to the role's sessions. */
	static void notice(GameServer g, Rec role) throws IOException {
		boolean unread = false;
		for (Rec m : box(role))
			unread |= m.i("_read") == 0;
		final int b = unread ? 1 : 0;
		for (Session s : Market.sessions(g, role))
			g.push(s, 11, -1, new GameServer.Body() {
				public void write(DataOutputStream o) throws IOException { o.writeByte(b); }
			});
	}

	static Rec mail(GameServer g, Rec role, int id) throws Refused {
		for (Rec m : box(role))
			if (m.i("id") == id)
				return m;
		throw new Refused("Thư không còn nữa");
	}

	static Rec roleNamed(GameServer g, String name) throws Refused {
		for (Rec r : g.roles.values())
			if (r.s("name").equals(name))
				return r;
		throw new Refused("Không có người chơi " + name);
	}

	public boolean command(final GameServer g, int cmd, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		final Rec me = g.cur == null ? null : g.cur.role;
		if (me == null)
			return false;
		switch (cmd) {
		case 11 * 256 + 1: { // MAIL_SEND {UTF to, UTF text, int fslver, int, int sslver, int, short n, n x slot} -> {}
			String name = in.readUTF(), text = in.readUTF();
			int fslver = in.readInt();
			in.readInt();
			int sslver = in.readInt();
			in.readInt();
			int n = in.readShort();
			if ("GM".equals(name)) {
				gm.add(new Rec().put2("from", me.s("name")).put2("desc", text));
				return true;
			}
			Rec to = roleNamed(g, name);
			if (to == me)
				throw new Refused("Không thể gửi thư cho chính mình");
			if (fslver < 0 || sslver < 0)
				throw new Refused("Số bạc không hợp lệ");
			Market.afford(me, "slver", fslver);
			List<Rec> pack = new ArrayList<Rec>();
			for (int i = 0; i < n; i++) {
				int bag = in.readByte(), slot = in.readShort();
				String cate = in.readUTF();
				int id = in.readInt(), num = in.readShort();
				Rec item = bag < 0 ? Market.Stock.takePet(g, me, id) : (Rec) Market.Stock.take(g, bag, slot, num).get("item");
				pack.add(new Rec().put2("index", i).put2("cate", cate).put2("num", num).put2("item", item).put2(cate, item));
			}
			Market.pay(g, me, "slver", fslver);
			box(to).add(0, new Rec().put2("id", g.nextId++).put2("from", me.s("name")).put2("time", new SimpleDateFormat("dd/MM HH:mm").format(new Date()))
					.put2("desc", text).put2("fslver", fslver).put2("sslver", sslver).put2("pack", pack).put2("_from", me));
			notice(g, to);
			return true;
		}
		case 11 * 256 + 2: { // MAIL_LIST {short page} -> {short cur, short all, short n, n x (int id, byte read, UTF from, UTF time)}
			List<Rec> l = box(me);
			int all = Math.max(1, (l.size() + PAGE - 1) / PAGE), page = Math.max(1, Math.min(in.readShort(), all));
			l = l.subList((page - 1) * PAGE, Math.min(l.size(), page * PAGE));
			out.writeShort(page);
			out.writeShort(all);
			out.writeShort(l.size());
			for (Rec m : l) {
				out.writeInt(m.i("id"));
				out.writeByte(m.i("_read"));
				out.writeUTF(m.s("from"));
				out.writeUTF(m.s("time"));
			}
			return true;
		}
		case 11 * 256 + 3: { // MAIL_READ {int id} -> mail
			Rec m = mail(g, me, in.readInt());
			g.writeRec(out, "mail", m);
			if (m.i("_read") == 0) {
				m.put("_read", 1);
				notice(g, me);
			}
			return true;
		}
		case 11 * 256 + 4: // MAIL_DEL_ONE {int id} -> {}
			box(me).remove(mail(g, me, in.readInt()));
			return true;
		case 11 * 256 + 5: // MAIL_NOBAG_DEL {} -> {}: every mail with nothing attached
			for (Iterator<Rec> i = box(me).iterator(); i.hasNext();) {
				Rec m = i.next();
				if (((List<Rec>) m.get("pack")).isEmpty() && m.i("fslver") == 0 && m.i("sslver") == 0)
					i.remove();
			}
			return true;
		case 11 * 256 + 6: { // MAIL_BOUNCE {int id} -> {}: back to its sender, from me
			Rec m = mail(g, me, in.readInt());
			Rec from = (Rec) m.get("_from");
			if (from == null || !g.roles.containsValue(from))
				throw new Refused("Không thể trả lại thư này");
			box(me).remove(m);
			box(from).add(0, m.put2("from", me.s("name")).put2("_from", me).put2("_read", 0));
			notice(g, from);
			return true;
		}
		case 11 * 256 + 7: { // MAIL_GET {int id} -> {}: attachments into my bag, silver moved
			Rec m = mail(g, me, in.readInt());
			List<Rec> pack = (List<Rec>) m.get("pack");
			int items = 0, free = 0;
			for (Rec z : pack)
				if (!"pet".equals(z.s("cate")))
					items++;
			Rec[][] bag = Items.bag(g, me);
			for (int p = 0; p < 2; p++)
				for (Rec s : bag[p])
					if (s == null)
						free++;
			if (items > free)
				throw new Refused("Hành trang đã đầy");
			Market.afford(me, "slver", m.i("sslver"));
			for (Rec z : pack)
				if ("pet".equals(z.s("cate")))
					Market.Stock.givePet(g, me, (Rec) z.get("item"));
				else
					Items.gain(g, -1, z.s("cate"), (Rec) z.get("item"), z.i("num"));
			if (m.i("sslver") > 0) {
				Market.pay(g, me, "slver", m.i("sslver"));
				Rec from = (Rec) m.get("_from");
				if (from != null)
					Market.pay(g, from, "slver", -m.i("sslver"));
			}
			if (m.i("fslver") > 0)
				Market.pay(g, me, "slver", -m.i("fslver"));
			pack.clear();
			m.put2("fslver", 0).put2("sslver", 0).put2("_read", 1);
			return true;
		}
		case 15 * 256 + 1: { // CHAT_SEND_MESSAGE {UTF channel, UTF name, UTF text} -> {} ({int rid, UTF, UTF} for prvte)
			final String tag = in.readUTF(), name = in.readUTF(), text = in.readUTF();
			List<Session> to = new ArrayList<Session>();
			if ("prvte".equals(tag)) {
				Rec r = roleNamed(g, name);
				to = Market.sessions(g, r);
				if (to.isEmpty())
					throw new Refused(name + " không trực tuyến");
				out.writeInt(r.i("id"));
				out.writeUTF("" + r.i("grade"));
				out.writeUTF("");
			} else {
				if ("top".equals(tag))
					horn(g, me);
				if ("factn".equals(tag) && me.get("_gang") == null)
					throw new Refused("Bạn chưa có bang");
				for (Session s : g.sessions.values())
					if (s.role != null && ("map".equals(tag) ? s.role.get("_map") == me.get("_map")
							: "factn".equals(tag) ? s.role.get("_gang") == me.get("_gang")
							: "group".equals(tag) ? Social.team(me).contains(s.role) : true))
						to.add(s);
			}
			for (Session s : to)
				g.push(s, 15, -1, new GameServer.Body() {
					public void write(DataOutputStream o) throws IOException {
						o.writeUTF(tag);
						o.writeInt(me.i("id"));
						o.writeUTF(me.s("name"));
						o.writeUTF(text);
						o.writeUTF("");
						o.writeUTF("");
					}
				});
			return true;
		}
		}
		return false;
	}

	/** A loudspeaker line costs one horn (a prop of type "horn") from bag page 0 or 1. */
	static void horn(GameServer g, Rec me) throws IOException, Refused {
		Rec[][] bag = Items.bag(g, me);
		for (int p = 0; p < 2; p++)
			for (Rec s : bag[p])
				if (s != null && "horn".equals(((Rec) s.get("item")).s("type"))) {
					Items.lose(g, p, s, 1);
					return;
				}
		throw new Refused("Bạn không có loa");
	}
}
