/*
 * Models one network command: a 16-byte header of type, main and sub command, version, rid, sid
 * and tid, followed by a Content body that holds either raw fields or, for group commands, a list
 * of sub-protocols. ProtocolHandle builds instances, and the write* helpers fill the body. send()
 * then gets a fresh tid from the handle and queues the protocol on the handle's connection, and
 * doWrite/serialize turn it into bytes. On receipt, doRead/deserialize rebuild header and body,
 * and the read* helpers take fields from the body in the order they were written. Listener,
 * blocking flag, priority and attributes travel with the object but are not written by doWrite.
 */
package com.ea.io.net;

import com.ea.util.Log;
import com.ea.util.structure.Attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Protocol {
	/**
	 * 16 bytes: four single-byte command fields, rid and sid as ints, tid as a short, and a
	 * trailing short carrying the low 16 bits of the send time.
	 */
	public static final int LEN_HEADER = 1 + 1 + 1 + 1 + 4 + 4 + 2 + 2;

	public static final byte CMDTYPE_SUCC = 0; // 服务端返回处理成功
	public static final byte CMDTYPE_GROUP = -1; // 组协议
	public static final byte CMDTYPE_DONOTHING = -2; // do nothing
	public static final byte CMDTYPE_RESEND = -3; // 重发请求
	public static final byte CMDTYPE_ERROR_TIP = -4; // 服务端返回处理失败并给出提示
	public static final byte CMDTYPE_ERROR = -5; // 服务端返回处理失败
	public static final byte CMDTYPE_SUCC_SIMPLE = -10; // 服务端返回处理成功,简单请求

	public static final byte CMDGROUP_NULL = -1; // 无效协议或空协议

	public byte cmdType;
	public byte cmdMain;
	public byte cmdSub;
	public byte version;
	public int rid;
	public int sid;
	public short tid;
	public long sendTime; // 当前系统时间，发送协议时设置
	public boolean singleInSendPeriod =false; // 是一发送周期内的唯一协议	
	// 内容
	public Content content = new Content();

	public ProtocolHandle protocolHandle;
	public ProtocolListener ptListener;
	/**
	 * Read by isBlock(); for a group protocol with sub-protocols, their flags decide instead.
	 */
	private boolean block = true; // 是否阻塞

	private Attribute attributes; // 协议附带属性

	Protocol() {
	}

	/**
	 * Copies command fields, ids, blocking flag, priority and handle; tid, listener and attributes
	 * stay at their defaults and the body starts empty.
	 */
	Protocol(Protocol pt) {
		this.cmdType = pt.cmdType;
		this.cmdMain = pt.cmdMain;
		this.cmdSub = pt.cmdSub;
		this.version = pt.version;

		this.rid = pt.rid;
		this.sid = pt.sid;
		this.block = pt.block;
		this.priority = pt.priority;
		this.protocolHandle = pt.protocolHandle;
	}

	Protocol(DataInputStream dis) throws IOException {
		doRead(dis);
	}

	/**
	 * Every header field except the type becomes CMDGROUP_NULL, so rid, sid and tid read as -1,
	 * and the given array becomes the body's sub-protocol list.
	 */
	Protocol(Protocol[] cmds) {
		this.cmdType = CMDTYPE_GROUP;
		this.cmdMain = CMDGROUP_NULL;
		this.cmdSub = CMDGROUP_NULL;
		this.version = CMDGROUP_NULL;
		this.rid = CMDGROUP_NULL;
		this.sid = CMDGROUP_NULL;
		this.tid = CMDGROUP_NULL;
		this.content.setSubProtocols(cmds);
	}

	Protocol(byte cmdType, byte cmdMain, byte cmdSub, byte ver, int rid, int sid, short tid) {
		this.cmdType = cmdType;
		this.cmdMain = cmdMain;
		this.cmdSub = cmdSub;
		this.version = ver;
		this.rid = rid;
		this.sid = sid;
		this.tid = tid;
	}

	/**
	 * Reads the header in the same order doWrite writes it; the final short (send-time bits) is
	 * consumed and dropped so the stream is left at the start of the body.
	 */
	public void readHeader(DataInputStream dis) throws IOException {
		cmdType = dis.readByte();
		cmdMain = dis.readByte();
		cmdSub = dis.readByte();
		version = dis.readByte();
		rid = dis.readInt();
		sid = dis.readInt();
		tid = dis.readShort();
		dis.readShort();

	}

	public void doRead(DataInputStream dis) throws IOException {
		// 读取头部
		readHeader(dis);

		// 读取内容
		content.setIncludeProtocol(isGroupPt());
		content.doRead(dis);

	}

	public void doWrite(DataOutputStream dos) throws IOException {
		dos.writeByte(cmdType);
		dos.writeByte(cmdMain);
		dos.writeByte(cmdSub);
		dos.writeByte(version);
		dos.writeInt(rid);
		dos.writeInt(sid);
		dos.writeShort(tid);
		// sendTime is refreshed on every write, but only its low 16 bits reach the wire, e.g.
		// 70000 ms is written as 70000 - 65536 = 4464.
		sendTime = System.currentTimeMillis();
		dos.writeShort((short) sendTime);
		content.doWrite(dos);
	}

	/**
	 * Writes into an in-memory buffer and returns its bytes; an exception from doWrite propagates,
	 * while one from closing is ignored because the buffer already holds the data.
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			doWrite(dos);
		} finally {
			try {
				dos.close();
			} catch (IOException e) {
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Overwrites this instance's header and body from data; an array shorter than the header makes
	 * the DataInputStream reads throw EOFException.
	 */
	public void deserialize(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			doRead(dis);
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The header length is fixed, so only the body's count differs between the send and receive
	 * sizes.
	 */
	public int getSendSize() {
		return LEN_HEADER + content.getSendSize();
	}

	public int getRecvSize() {
		return LEN_HEADER + content.getRecvSize();
	}

	/**
	 * Default priority; the copy constructor carries it over but it is not written to the wire.
	 */
	public static final byte NORMAL = 2;
	public byte priority = NORMAL; // 优先级

	public void setPriority(byte pr) {
		this.priority = pr;
	}

	/**
	 * Equal when type, main, sub and version all match, compared through toCmdString; ids and tid
	 * are ignored, and unlike sameAs the version counts.
	 */
	protected boolean theSameTo(Protocol pt) { // 只判断CMD
		return this.toCmdString().equals(pt.toCmdString());
	}

	/**
	 * A group with a sub-protocol array blocks if any member blocks, so an empty array gives
	 * false; a group without an array, like any other protocol, uses its own flag.
	 */
	public boolean isBlock() {
		Protocol[] protocols = content.getSubProtocols();
		if (isGroupPt() && protocols != null) {
			for (Protocol pt : protocols) {
				if (pt.block) { // 组协议中有需要阻塞的，肯定要阻塞
					return true;
				}
			}
			return false;
		} else { // 不是组协议
			return block;
		}
	}

	public Protocol setBlock(boolean block) {
		this.block = block;
		return this;
	}

	public Protocol setVersion(byte version) {
		this.version = version;
		return this;
	}

	public Protocol setListener(ProtocolListener ptListener) {
		this.ptListener = ptListener;
		return this;
	}

	public Protocol setAttribute(Object key, Object value) {
		if (attributes == null) {
			attributes = new Attribute();
		}
		attributes.setObjectValue(key, value);
		return this;
	}

	public Object getAttribute(Object key) {
		return attributes.getObjectValue(key);
	}

	/**
	 * Shares rather than copies listener, handle and attribute map, so if pt already had
	 * attributes, later setAttribute calls on either protocol are seen by both.
	 */
	public void transferFrom(Protocol pt) {
		this.ptListener = pt.ptListener;
		this.protocolHandle = pt.protocolHandle;

		this.attributes = pt.attributes;
	}

	/**
	 * Compact id such as 3x7x1 for cmdMain 3, cmdSub 7, version 1; it prefixes every read/write
	 * error log.
	 */
	public String toCmdCode() {
		return new StringBuffer().append(cmdMain).append("x").append(cmdSub).append("x").append(version).toString();
	}

	public String toCmdString() {
		return new StringBuffer("cmd ").append(cmdType).append(" ").append(cmdMain).append(" ").append(cmdSub)
				.append(" ").append(version).toString();
	}

	public String toHeaderString() {
		return new StringBuffer().append(toCmdString()).append(" ").append(rid).append(" ").append(sid).append(" ")
				.append(tid).toString();
	}

	public String toString() {
		return new StringBuffer().append(toHeaderString()).append(" ").append(content).toString();
	}

	/**
	 * Matches on type, main and sub command only; version, ids and tid are ignored.
	 */
	public boolean sameAs(Protocol pt) {
		if (cmdType == pt.cmdType && cmdMain == pt.cmdMain && cmdSub == pt.cmdSub)
			return true;
		return false;

	}

	/**
	 * Sub-protocols are printed with toString, so nested groups show only one level of members.
	 */
	public String toFullString() { // 包含所有子协议
		StringBuffer buf = new StringBuffer(toString());
		Protocol[] pts = null;
		if ((pts = content.getSubProtocols()) != null) {
			int len = pts.length;
			for (int i = 0; i < len; i++) {
				buf.append("\n **").append(pts[i]);
			}
		}
		return buf.toString();
	}

	/**
	 * Packs the two signed bytes as cmdMain*256 + cmdSub, e.g. cmdMain 3 and cmdSub -2 give 768 -
	 * 2 = 766; distinct byte pairs always give distinct values.
	 */
	public int combineCommand() {
		return (cmdMain << 8) + cmdSub;
	}

	/**
	 * For a group with sub-protocols, true if any member has the given main/sub pair; otherwise
	 * compares against this protocol's own pair. Type and version play no part.
	 */
	public boolean containProtocol(byte cmdMain, byte cmdSub) {
		Protocol[] protocols = content.getSubProtocols();
		if (isGroupPt() && protocols != null) {
			int length = protocols.length;
			for (int i = 0; i < length; i++) {
				if ((cmdMain << 8) + cmdSub == protocols[i].combineCommand()) {
					return true;
				}
			}
			return false;
		} else {
			if ((cmdMain << 8) + cmdSub == this.combineCommand()) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean isGroupPt() {
		if (cmdType == CMDTYPE_GROUP) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs protocolHandle and its connection to be set. Holding the handle's lock across tid
	 * assignment and queueing makes protocols sent through one handle enter the queue in the order
	 * their tids were assigned.
	 */
	public Protocol send() {
		synchronized (this.protocolHandle) {
			this.protocolHandle.onSend(this);
			this.protocolHandle.getConnect().addProtocol(this);
		}
		return this;
	}

	// 读取数据，使用内部封装的输入流
	public DataInputStream getInputStream() {
		return content.ois;
	}

	/**
	 * Fills buf completely from the body; if the body runs out, the error is logged and buf keeps
	 * only what was read.
	 */
	public void readBytes(byte[] buf) {
		try {
			content.ois.readFully(buf);
		} catch (IOException e) {
			Log.error(toCmdCode() + " readBytes", e);
		}
	}

	/**
	 * Read helpers never throw: a failure is logged with toCmdCode and a sentinel comes back, -1
	 * for numbers and null for strings.
	 */
	public byte readByte() {
		try {
			return content.ois.readByte();
		} catch (IOException e) {
			Log.error(toCmdCode() + " readByte", e);
		}
		return -1;
	}

	public int readUByte() {
		try {
			return content.ois.readUnsignedByte();
		} catch (IOException e) {
			Log.error(toCmdCode() + " readUByte", e);
		}
		return -1;
	}

	public short readShort() {
		try {
			return content.ois.readShort();
		} catch (IOException e) {
			Log.error(toCmdCode() + " readShort", e);
		}
		return -1;

	}

	public int readInt() {
		try {
			return content.ois.readInt();
		} catch (IOException e) {
			Log.error(toCmdCode() + " readInt", e);
		}
		return -1;
	}

	public long readLong() {
		try {
			return content.ois.readLong();
		} catch (IOException e) {
			Log.error(toCmdCode() + " readLong", e);
		}
		return -1;
	}

	public String readUTF() {
		try {
			return content.ois.readUTF();
		} catch (IOException e) {
			Log.error(toCmdCode() + " readUTF", e);
		}
		return null;
	}

	// 写入数据，使用内部封装的输出流
	public DataOutputStream getOutputStream() {
		return content.oos;
	}

	/**
	 * Write helpers append to the body in call order, log instead of throwing, and return this so
	 * calls can be chained; the reader must use the same order and types.
	 */
	public Protocol writeBytes(byte[] buf) {
		try {
			content.oos.write(buf);
		} catch (IOException e) {
			Log.error(toCmdCode() + " writeBytes", e);
		}
		return this;
	}

	/**
	 * Only the low 8 bits of v are written.
	 */
	public Protocol writeByte(int v) {
		try {
			content.oos.writeByte(v);
		} catch (IOException e) {
			Log.error(toCmdCode() + " writeByte", e);
		}
		return this;

	}

	/**
	 * Only the low 16 bits of v are written.
	 */
	public Protocol writeShort(int v) {
		try {
			content.oos.writeShort(v);
		} catch (IOException e) {
			Log.error(toCmdCode() + " writeShort", e);
		}
		return this;

	}

	public Protocol writeInt(int v) {
		try {
			content.oos.writeInt(v);
		} catch (IOException e) {
			Log.error(toCmdCode() + " writeInt", e);
		}
		return this;

	}

	public Protocol writeLong(long v) {
		try {
			content.oos.writeLong(v);
		} catch (IOException e) {
			Log.error(toCmdCode() + " writeLong", e);
		}
		return this;

	}

	public Protocol writeUTF(String v) {
		try {
			content.oos.writeUTF(v);
		} catch (IOException e) {
			Log.error(toCmdCode() + " writeUTF", e);
		}
		return this;

	}

}
