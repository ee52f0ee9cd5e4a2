/*
 * Factory and sequencer for protocols that share one type, version, rid and sid. createProtocol
 * stamps these values onto new protocols and links them back to the handle, and onSend, called
 * from Protocol.send, advances a per-handle tid so each outgoing protocol carries a new number.
 * The handle is bound to one ABConnect at a time, and each side points at the other. As a
 * ProtocolListener, it passes procSucc/procError on to registered listeners in order until one
 * handles the protocol.
 */
package com.ea.io.net;

import com.ea.util.MathUtil;

import java.util.Vector;

public class ProtocolHandle implements ProtocolListener {
	/**
	 * Built with the no-argument constructor, so its name is null and type, version, ids and tid
	 * are all zero.
	 */
	public static final ProtocolHandle defaultHandle = new ProtocolHandle(); // 默认实例

	private String name;
	private byte cmdType;
	private byte version;
	private int rid;
	private int sid;
	private short tid; // 当前tid

	private ABConnect connect;
	// 使用Vector，确保同步
	private final Vector listeners = new Vector();

	private ProtocolHandle() {
	}

	private ProtocolHandle(String name, byte cmdType, byte version, int rid, int sid) {
		this.name = name;
		this.cmdType = cmdType;
		this.version = version;
		this.rid = rid;
		this.sid = sid;
		// 初始tid为1到1000之间的随机值
		this.tid = (short) (MathUtil.nextInt(1000) + 1);
	}

	/**
	 * 产生一个ProtocolHandle，其创建的协议均使用给定的rid、sid。
	 */
	public static ProtocolHandle createProtocolHandle(String name, byte cmdType, byte version, int rid, int sid) {
		return new ProtocolHandle(name, cmdType, version, rid, sid);
	}

	public Protocol createProtocol(byte cmdMain, byte cmdSub) {
		// The protocol holds the handle's current tid only until send(), when onSend gives it the
		// next one.
		Protocol pt = new Protocol(cmdType, cmdMain, cmdSub, version, getRid(), getSid(), tid);
		pt.protocolHandle = this;
		return pt;
	}

	/**
	 * 根据Template创建协议对象
	 * 
	 * @param origin
	 * @return
	 */
	public Protocol createProtocol(Protocol origin) {
		// Keeps origin's handle, command fields and flags but takes rid and sid from this handle;
		// the body starts empty.
		Protocol cpy = new Protocol(origin);
		cpy.rid = this.rid;
		cpy.sid = this.sid;
		return cpy;
	}

	protected synchronized void onSend(Protocol cmd) {
		tid++;
		// tid grows by one per send; once it reaches 32767 it restarts from a new random value
		// rather than wrapping to negative numbers.
		if (tid >= Short.MAX_VALUE) {
			tid = (short) (MathUtil.nextInt(1000) + 1); // 达到上限后重新随机起始值
		}
		cmd.tid = tid;
	}

	/**
	 * 创建组协议。所有组协议均使用CMDTYPE_GROUP类型，cmdMain为CMDGROUP_NULL，cmdSub为CMDGROUP_NULL。
	 * 
	 * @return 返回包含给定子协议的组协议
	 */
	public Protocol createGroupProtocol(Protocol[] cmds) {
		// This method gives the group no handle, so protocolHandle must be set before send().
		return new Protocol(cmds);
	}

	public void setConnect(ABConnect connect) {
		// The connection learns of this handle before the field is assigned.
		connect.setProtocolHandle(this); // 双向绑定
		this.connect = connect;
	}

	public void removeConnect(ABConnect connect) {
		// Unbinds the given connection and clears this handle's link whether or not that
		// connection was the current one.
		connect.setProtocolHandle(null);
		this.connect = null;
	}

	public ABConnect getConnect() {
		return connect;
	}

	public void closeConnect() {
		if (this.connect != null) {
			this.connect.close();
		}
	}

	/**
	 * 加入一个ProtocolListener，各ProtocolListener会接收到广播消息。
	 * 
	 * @param ptListener
	 * @return 是否加入成功，无法重复加入同一个对象的引用
	 */
	public boolean pushProtocol(ProtocolListener ptListener) {
		// contains compares with equals, so a listener equal to one already registered is also
		// rejected.
		if (!listeners.contains(ptListener)) {
			listeners.addElement(ptListener);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 从队列中删除一个ProtocolListener。
	 * 
	 * @param ptListener
	 * @return 是否删除成功，如该ProtocolListener为空或队列中不存在该ProtocolListener则删除失败
	 */
	public boolean removeProtocol(ProtocolListener ptListener) {
		return listeners.removeElement(ptListener);
	}

	public String getName() {
		return name;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public int getRid() {
		return rid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public int getSid() {
		return sid;
	}

	// ProtocolListener-----------------------------------------------

	/**
	 * 由前至后依次通知各ProtocolListener，有一个处理成功即停止
	 */
	public boolean procError(Protocol pt) {
		// The size is read on every pass, so listeners added during dispatch are still reached;
		// registration order decides who handles first.
		for (int i = 0; i < listeners.size(); i++) {
			ProtocolListener ptListener = (ProtocolListener) listeners.elementAt(i);
			if (ptListener.procError(pt)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 由前至后依次通知各ProtocolListener，有一个处理成功即停止
	 */
	public boolean procSucc(Protocol pt) {
		for (int i = 0; i < listeners.size(); i++) {
			ProtocolListener ptListener = (ProtocolListener) listeners.elementAt(i);
			if (ptListener.procSucc(pt)) {
				return true;
			}
		}
		return false;
	}
	// ProtocolListener-----------------------------------------------

}
