package com.ea.product;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player for the jobs that pass between two roles: it speaks the client's wire format
 * (network.md §2) to the stand-in from the test, one request a POST, and keeps the session id the
 * replies carry. Replies are read as records: {type, main, sub, body}.
 */
public class SecondClient {
	private static final int TAG = 0x3EA9BDF5;
	private static final byte[] KEY = { 0x3E, (byte) 0xA9, (byte) 0xBD, (byte) 0xF5 };
	public int sid, userId, roleId;
	private int tid = 1;

	public static class Reply {
		public int type, main, sub;
		public DataInputStream body;
	}

	/** Registers an account, joins the area's logic session and enters the world with a new role. */
	public SecondClient(String account, String roleName) throws IOException {
		userId = send(1, 4, new Object[] { account, "pw" }).get(0).body.readInt();
		send(2, 1, new Object[] { Integer.valueOf(sid), Integer.valueOf(1) });
		for (Reply r : send(2, 2, new Object[] { "ty", "m", "01", "01", roleName }))
			if (r.main == 2 && r.sub == 1) { // the role list: short max, short n, the new account's one srle, which starts with its id
				r.body.readInt();
				roleId = r.body.readInt();
			}
		send(2, 4, new Object[] { Integer.valueOf(roleId), Integer.valueOf(sid) });
	}

	/** Sends one request, fields written as their types (String UTF, Integer int, Byte byte, Short short); returns every record of the reply. */
	public List<Reply> send(int main, int sub, Object[] fields) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		DataOutputStream c = new DataOutputStream(content);
		for (Object f : fields) {
			if (f instanceof String)
				c.writeUTF((String) f);
			else if (f instanceof Byte)
				c.writeByte(((Byte) f).intValue());
			else if (f instanceof Short)
				c.writeShort(((Short) f).intValue());
			else
				c.writeInt(((Integer) f).intValue());
		}
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(rec);
		r.write(new byte[] { 0, (byte) main, (byte) sub, 1 });
		r.writeInt(roleId != 0 ? roleId : userId);
		r.writeInt(sid);
		r.writeShort(++tid);
		r.writeShort(0);
		r.writeInt(content.size());
		r.write(content.toByteArray());
		byte[] body = rec.toByteArray();
		for (int i = 0; i < body.length; i += 2)
			body[i] ^= KEY[i % 4];
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + Game.PORT + "/").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		DataOutputStream o = new DataOutputStream(http.getOutputStream());
		o.writeInt(TAG);
		o.writeInt(body.length);
		o.write(body);
		o.close();
		DataInputStream in = new DataInputStream(http.getInputStream());
		in.readInt();
		byte[] reply = new byte[in.readInt()];
		in.readFully(reply);
		for (int i = 1; i < reply.length; i += 2)
			reply[i] ^= KEY[i % 4];
		List<Reply> out = new ArrayList<Reply>();
		read(new DataInputStream(new ByteArrayInputStream(reply)), out);
		if (out.get(0).type != 0)
			throw new IOException("refused: " + out.get(0).body.readUTF());
		return out;
	}

	private void read(DataInputStream d, List<Reply> out) throws IOException {
		Reply r = new Reply();
		r.type = d.readByte();
		r.main = d.readByte();
		r.sub = d.readByte();
		d.readByte();
		d.readInt();
		int s = d.readInt();
		d.readInt(); // tid, time
		byte[] content = new byte[d.readInt()];
		d.readFully(content);
		r.body = new DataInputStream(new ByteArrayInputStream(content));
		if (r.type == -1) {
			for (int n = r.body.readInt(); n > 0; n--)
				read(r.body, out);
			return;
		}
		sid = s;
		out.add(r);
	}
}
