/*
 * Queues outgoing protocols, batches them into group protocols, frames and XOR-masks them for the
 * wire, and routes replies back to the listener that sent them. addProtocol puts a protocol in the
 * pending list and starts the single worker thread; the subclass's run loop calls sendLoop, which
 * takes up to maxGroupCount pending items, sends them through sendProtocol and then drops them
 * from the pending list. Sent protocols that carry a ptListener are stored in recvProtocols by
 * tid, and finishProtocol later matches replies by tid, copies the stored data into them and
 * passes them to processProtocol. The pending list is guarded by its own monitor, while the reply
 * table is guarded by this object's monitor.
 */
package com.ea.io.net;

import com.ea.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ABConnect implements Runnable{

	// ----------------------------------------------------------
	// 协议列表
	// ----------------------------------------------------------

	private Vector pendingProtocols = new Vector();
	/**
	 * Maps Integer tid to a sent Protocol awaiting a reply; only protocols with a ptListener are
	 * put here.
	 */
	protected Hashtable recvProtocols = new Hashtable(); 
	
	// ----------------------------------------------------------
	// 服务器URL
	// ----------------------------------------------------------
	
	public String serverURL;
	
	// ----------------------------------------------------------
	// 服务器名称
	// ----------------------------------------------------------
	
	public String name;
	
	// ----------------------------------------------------------
	// 回调函数
	// ----------------------------------------------------------
	
	public ConnectListener connectListener;
	
	/**
	 * 句柄
	 */
	public ProtocolHandle protocolHandle;
	
	// ----------------------------------------------------------
	// 数据流
	// ----------------------------------------------------------
	
	protected DataOutputStream dos = null;
	protected DataInputStream dis = null;
	
	// ----------------------------------------------------------
	// 常量类
	// ----------------------------------------------------------
	
	/** 重新连接次数 */
	public static final int RECONNECT_TIMES = 4;
	/** 超时 */
	public static final int TIMEOUT = 30*1000;
	
	/**
	 * writeProtocol writes this with writeInt, which is big-endian, so the frame opens with the
	 * same four bytes as START_TAGS; the mask in writeProtocol uses those bytes as its key.
	 */
	public static final int START_TAG = 0x3EA9BDF5;
	public static final byte[] START_TAGS = {(byte)0x3E,(byte)0xA9,(byte)0xBD,(byte)0xF5};
	
	public static final int PROXY_CMTYPE_CMWAP = 0;
	public static final int PROXY_CMTYPE_CMNET = 1;
	
	public static final int CON_PROTOCOL_HTTP = 0;
	public static final int CON_PROTOCOL_SOCKET = 1;
	
	public static final int CON_TYPE_DRCT = 0;
	public static final int CON_TYPE_AGENT = 1;
	public static final int CON_TYPE_SOCKET = 2;
	
	public static final String ERROR_NOSECURITY = "noSecurity";
	public static final String ERROR_RECONNECT = "reConnect";
	public static final String ERROR_NOCONNECT = "noConnect";
	public static final String ERROR_RECONNECTOUT = "reConnectout";
	public static final String ERROR_TIMEOUT = "timeout";
	public static final String ERROR_LACKCONNECT = "lackConnect";
	public static final String ERROR_SEND = "sendException";
	public static final String ERROR_RECEIVE = "receiveException";
	public static final String ERROR_DISCONNECT = "disconnect";
	public static final String ERROR_PROCESS = "process";
	
	/**
	 * Not locked anywhere in this class; the lock objects used here are pendingProtocols and this.
	 */
	protected Object sendLock = new Object();
	
	// ----------------------------------------------------------
	// 连接类型
	// ----------------------------------------------------------
	
	/** 连接类型 0 为直连 ，1 为代理，2 为socket */
	public int conType;

	// ----------------------------------------------------------
	// 接受数据加密类型
	// ----------------------------------------------------------
	
	public int receiveEncryType = ENCRY_TYPE2;

	/** 用于连接接收数据线程运行控制的标志 */
	protected boolean alive;
	
	/** 以毫秒计的最新一次发送时间 */
	private long lastSendTime;

	/**
	 * 每组最大协议数，0为无限制
	 */
	public int maxGroupCount;

	// ----------------------------------------------------------
	// 服务器URL分段下标
	// ----------------------------------------------------------

	public static final int HOST = 0;
	public static final int PORT = 1;
	public static final int SERVER = 2;
  public static final int HEADERDATA_LEN = 5;
  
	private byte[] headerData;
	
	// ----------------------------------------------------------
	// 判断是否阻塞中
	// ----------------------------------------------------------

	/**
	 * 连接中
	 */
	public boolean isConnecting() {
		// Holding the pending list's lock keeps the two emptiness checks together against
		// addProtocol and sendLoop; the Hashtable has its own lock.
		synchronized (pendingProtocols) {
			return !pendingProtocols.isEmpty()
					|| !recvProtocols.isEmpty() ;
		}
	}

	/**
	 * 是否有阻塞中的协议
	 */
	public boolean isBlock() {
		// Returns true as soon as any pending or awaiting-reply protocol reports isBlock.
		if (!isConnecting()) {
			return false;
		} else {
			synchronized (pendingProtocols) {
				int size = pendingProtocols.size();
				for (int i = 0; i < size; i++) {
					final Protocol rst = (Protocol) pendingProtocols
							.elementAt(i);
					if (rst.isBlock()) {
						return true;
					}
				}
				for (Enumeration elements = recvProtocols.elements(); elements
						.hasMoreElements();) {
					final Protocol rst = (Protocol) elements.nextElement();
					if (rst.isBlock()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	//---------------------------------------------------------------
	 // 创建连接
	//---------------------------------------------------------------
	public static final ABConnect createConnect(int conType){
		ABConnect connect = null;
		// Direct and agent types both build CHttp; the type is then stored through setConnectType
		// so the instance can tell the two apart.
		switch(conType){
			case ABConnect.CON_TYPE_DRCT:
				connect = new CHttp();
				break;
			case ABConnect.CON_TYPE_AGENT:
				connect = new CHttp();
				break;
			case ABConnect.CON_TYPE_SOCKET:
				connect = new CSocket();
				break;
		}
		connect.setConnectType(conType);
		return connect;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * 规定连接的类型
	 */
	public void setConnectType(int conType) {
		this.conType = conType;
	}
	
	public void setConnectListener(ConnectListener connectListener) {
		this.connectListener = connectListener;
	}
	
	public void setProtocolHandle(ProtocolHandle protocolHandle) {
		this.protocolHandle = protocolHandle;
	}

	// ----------------------------------------------------------
	// 服务器URL处理
	// ----------------------------------------------------------
	
	public void setServerURL(String serverURL) {
		if (serverURL.startsWith("http://")) {
			this.serverURL = serverURL.substring(7);
		} else {
			this.serverURL = serverURL;
		}
	}
	
	/**
	 * Splits into host, port and path by index. For "h:8080;a/p" the path is "/p" and the host
	 * part is "h:8080;a", which splits into host "h" and port ":8080;a", trimmed at the semicolon
	 * to ":8080", keeping the colon. A URL with no slash goes whole into the host slot, even if it
	 * has a port.
	 */
	public static String[] splitServerURL(String url){
		String[] strs = {"","",""};
		int index;
		if (( index = url.indexOf("/" ) ) != -1) {
			strs[SERVER] = url.substring(index);
			strs[HOST] = url.substring(0, index);
			if (( index = strs[HOST].indexOf(":") ) != -1) {
				strs[PORT] = strs[HOST].substring( index );
				strs[HOST] = strs[HOST].substring(0, index );
				//去掉可能有的 分号
				if (( index = strs[PORT].indexOf(";") )!= -1) {
					strs[PORT] = strs[PORT].substring(0,index );
				}
			}	
		}else{
			strs[HOST] = url;
		}
		return strs;
	}
	
	public void flush() {
		// Sends nothing itself; it only makes sure the worker thread runs so pending protocols get
		// drained.
		startThread();
	}

	
	public void setHeaderData(byte[] data){
		this.headerData = data;
	}
	
	public byte[] getHeaderData(){
		return headerData;
	}
	
	/**
	 * 最后一次发送经过的毫秒数
	 */
	public int getElapsedMillisecond() {
		// Counts from the time the last sendProtocol call began.
		return (int) (System.currentTimeMillis() - lastSendTime);
	}
	
	public boolean createConnection(){
		// Shuts down any open connection and clears both lists, then reports ERROR_NOCONNECT with
		// the connection name as a prefix and returns false. Since the condition is the constant 1
		// != 0, the first message is the one used.
		close();
		String msg = name;
		msg += (1 != 0
				? "Không thể kết nối đến server, tín hiệu mạng kém, vui lòng thử lại sau"
				: "无法连接服务器，您的网络信号较差，请换个环境或稍候再试");
		connectListener.onError(null, ABConnect.ERROR_NOCONNECT, msg);
		return false;
	}
	
	/**
	 * 添加一个协议到待处理列表中
	 */
	public void addProtocol(Protocol pt) {
		synchronized (pendingProtocols) {
			// For a protocol that must be unique within a send period, the first pending entry
			// that sameAs matches is removed. The new one is appended at the end instead of taking
			// the old one's place, so its order in the queue changes.
			if (pt.singleInSendPeriod) {
				int size = pendingProtocols.size();
				for (int i = 0; i < size; i++) {
					Protocol rst = (Protocol) pendingProtocols.elementAt(i);
					if (rst.sameAs(pt)) {
						pendingProtocols.removeElementAt(i);
						break;
					}
				}
			}
			pendingProtocols.addElement(pt);
		}
		// The listener and thread start are called outside the lock, after the protocol is already
		// visible to the worker.
		connectListener.onAdd(pt);
		startThread();
	}	
	
	// ----------------------------------------------------------
	// 接收线程
	// ----------------------------------------------------------

	/**
	 * 开始收发协议线程
	 */
	private synchronized void startThread() {
		// The alive check and set happen under this object's monitor, so at most one worker thread
		// starts until close clears the flag. A later addProtocol or flush then starts a new one.
		if (!alive) {
			alive = true;
			new Thread(this).start();
		}
	}
	
	public abstract void run();

	// ----------------------------------------------------------
	// 发送处理
	// ----------------------------------------------------------

	protected Protocol sendProtocol(Protocol send) throws Throwable {
		if (Log.infoEnable()) {
			Log.info(name + "发送 " + send.toFullString() + "("
					+ send.getSendSize() + " bytes)");
		}
		// The send time is recorded and the protocol registered before onSend, so a reply read
		// right after the write can find its entry. The base version always returns null.
		lastSendTime = System.currentTimeMillis();
		registerRecvProtocol(send);
		connectListener.onSend(send);
		return null;
	}

	protected Protocol sendLoop() throws Throwable {
		Protocol pt = nextGroupProtocol();
		if (pt == null)  return null ;
		// 发送异常只记录日志
		Protocol rst = null;
		// Only Exception is caught and logged, so the protocol is still removed below; other
		// Throwables such as Errors propagate to run and skip the removal.
		try {
			rst = sendProtocol(pt);
		}catch (Exception e) {
			Log.error("sendLoop ",e); 
		}
		// 发送结束，从待处理列表中删除
		synchronized (pendingProtocols) {
			// A group protocol is never in the pending list itself, so its sub-protocols are
			// removed one by one. A single protocol is removed directly.
			Protocol[] pts = pt.content.getSubProtocols();
				if (pts!=null){
					for(int i=0;i<pts.length;i++){
						pendingProtocols.removeElement(pts[i]);
					}
				} else {
					pendingProtocols.removeElement(pt);	
				}
		}
		return rst;
	}
	
	/**
	 * 取下一个组协议
	 */
	private Protocol nextGroupProtocol() {
		synchronized (pendingProtocols) {
			int size = pendingProtocols.size();
			if (size == 0)
				return null;
			// Works on a copy so the group is built from a fixed snapshot. For example, with 7
			// pending and maxGroupCount 3, the first 3 by queue order are grouped, and the other 4
			// wait for later rounds.
			Protocol[] pts = new Protocol[size];
			pendingProtocols.copyInto(pts);
			if (maxGroupCount != 0 && maxGroupCount < size) {
				Protocol[] pts1 = new Protocol[maxGroupCount];
				System.arraycopy(pts, 0, pts1, 0, maxGroupCount);
				pts = pts1;
			}
			Protocol pt;
			if (pts.length == 1) {
				pt = pts[0];
			} else {
				// Two or more items are wrapped by protocolHandle, which must be set before
				// sending more than one at a time.
				pt = protocolHandle.createGroupProtocol(pts);
			}
			return pt;
		}
	}
	
	protected void writeProtocol(Protocol pt) throws IOException{
		byte[] buf = pt.serialize();
		// The serialized bytes are masked in place with ENCRY_TYPE1, so pt's serialized buffer is
		// overwritten if serialize returns a shared array. Frame layout: start tag, optional
		// header bytes, payload length, masked payload.
		byte[] buf1 = encry(buf,START_TAGS,ENCRY_TYPE1);
		dos.writeInt(START_TAG);
		byte[] headData;
		if ((headData = getHeaderData()) != null ) {
			// The header has no length prefix, so the reader must know its size in advance.
			dos.write(headData);
		}
		dos.writeInt(buf1.length);
		dos.write(buf1);
	}
	
	// ----------------------------------------------------------
	// 关闭处理
	// ----------------------------------------------------------

	/**
	 * 收发停止
	 */
	public void close() {
		Log.info(name +" closing");
		// Clearing alive before closeConnect lets the worker loop see the stop. Pending and
		// awaiting-reply protocols are then dropped without listener callbacks.
		alive = false;
		closeConnect();
		pendingProtocols.removeAllElements();
		recvProtocols.clear();
		Log.info(name +" closed");
	}
	
	/**
	 * Empty hook for subclasses that hold streams or sockets.
	 */
	protected void closeConnect() {
	
	}
	
	// ----------------------------------------------------------
	// 解析处理
	// ----------------------------------------------------------

	/**
	 * 组协议处理结束
	 */
	protected void finishProtocol(Protocol pt) {
		try {
			Protocol[] subPt = pt.content.getSubProtocols();
			// Sub-protocols are processed in array order. One that throws is handled by
			// processProtocol's own catch, so later sub-protocols still run.
			if (pt.isGroupPt()&&subPt != null) {
				for (int i = 0, size = subPt.length; i < size; i++) {
					// 子协议若已注册在接收列表中，取出并转移其数据
					Protocol origin ;
					// When the tid was registered, the entry is removed first so a second reply
					// with the same tid is not matched again; transferFrom then copies the sent
					// protocol's state into the received one.
					if ( (origin = getRecvProtocol(subPt[i].tid)) != null) {
						removeRecvProtocol(subPt[i].tid);
						subPt[i].transferFrom(origin);
					}
					processProtocol(subPt[i]);
				}
			} else {
				Protocol origin ;
				if ( (origin = getRecvProtocol(pt.tid)) != null) {
					removeRecvProtocol(pt.tid);
					pt.transferFrom(origin);
				}
				processProtocol(pt);				
			}
		} catch (Exception ex) {
			connectListener.onError(ex, ABConnect.ERROR_PROCESS, pt.toCmdCode() + (1 != 0 ? "Tổ hợp lệnh dị thường" : "指令组处理异常"));
		}
	}

	/**
	 * 处理协议
	 */
	protected void processProtocol(Protocol clt) {
		try{
			//sid传给Handle
			protocolHandle.setSid(clt.sid);
			switch (clt.cmdType) {
			// -------------------------------------------
			// 客户端成功处理协议
			// -------------------------------------------
			case Protocol.CMDTYPE_SUCC_SIMPLE:
			case Protocol.CMDTYPE_SUCC:
				// The protocol's own listener gets the first chance; only if it is absent or
				// returns false does the default handle try, and a warning is logged if both
				// decline.
				if (clt.ptListener != null && clt.ptListener.procSucc(clt)) {
					return;
				}
				if (ProtocolHandle.defaultHandle.procSucc(clt)) {
					return;
				}
				if (Log.warnEnable()) {
					Log.warn("客户端未处理协议 " + clt);
				}
				return;
			// -------------------------------------------
			// 不需处理的协议
			// -------------------------------------------
			case Protocol.CMDTYPE_DONOTHING:
				return;	
			// -------------------------------------------
			// 处理重发指令		
			// -------------------------------------------
			
			case Protocol.CMDTYPE_RESEND:
				// The reply object is sent again through its own send path.
				clt.send();
				return ;
			// -------------------------------------------
			// 处理失败
			// -------------------------------------------
			default:
				// Failure codes follow the same order: own listener, then default handle; if both
				// decline, nothing else happens here.
				if (clt.ptListener != null && clt.ptListener.procError(clt)) {
					return;
				}
				if (ProtocolHandle.defaultHandle.procError(clt)) {
					return;
				}
		}		
		}catch (Exception ex) {
			connectListener.onError(ex, ABConnect.ERROR_PROCESS, clt.toCmdCode() + (1 != 0 ? "Lệnh dị thường" : "指令处理异常"));
		}finally{
			// Runs on every path, including the early returns and the catch, so onFinish fires
			// exactly once per processed protocol.
			connectListener.onFinish(clt);
		}
	}
	
	protected void endProtocol(Protocol pt) {
		if (Log.infoEnable()) {
			Log.info(name + "接收 " + pt.toFullString() + "("
					+ pt.getRecvSize() + " bytes)");
		}
		connectListener.onEnd(pt);
	}
	
	// ----------------------------------------------------------
	// 返回协议注册处理
	// ----------------------------------------------------------

	/**
	 * 注册发送协议
	 */
	private synchronized void registerRecvProtocol(Protocol pt) {
		// 打印未返回协议
		if (recvProtocols.size() != 0) {
			int count = recvProtocols.size();
			StringBuffer sb = new StringBuffer();
			for (Enumeration elms = recvProtocols.elements(); elms
					.hasMoreElements();) {
				sb.append(((Protocol) elms.nextElement()).toFullString())
						.append(" | ");
			}
			if (Log.infoEnable()) {
				Log.info(name+"协议有" + count + "个未返回:" + sb);
			}
		}
		
		// 注册发送协议
		Protocol[] groups;
		// For a group, each sub-protocol with a listener is registered by its own tid and the
		// group itself is not. A repeated tid replaces the older entry.
		if ( (groups = pt.content.getSubProtocols()) != null) {
			for (int i = 0 ; i < groups.length ; i++) {
				if (groups[i].ptListener != null) {
					recvProtocols.put(new Integer(groups[i].tid), groups[i]);
				}
			}
		} else { 
			if (pt.ptListener != null) {
				recvProtocols.put(new Integer(pt.tid), pt);
			}
		}		
	}

	/**
	 * 移除一个接收协议
	 */
	private synchronized void removeRecvProtocol(int tid) {
		recvProtocols.remove(new Integer(tid));
	}

	/**
	 * 根据tid取得接收协议
	 */
	private synchronized Protocol getRecvProtocol(int tid) {
		return  (Protocol) recvProtocols.get(new Integer(tid));
	}
	
	/**
	 * 加密数据（直接修改原数组）
	 * @param src 要加密的原始数据
	 * @param key 加密因子
	 * @param type 加密类型：-1 不加密，1 只加密偶数位，2 只加密奇数位，其他 所有数据加密
	 * @return 加密后的数据
	 */
	public static final byte[] encry(byte[] src,byte[] key ,int type){
		// Masks in place by XOR with key[i % key.length] and returns the same array, so applying
		// the same key and type again restores the data. Type 1 touches only even indices; for
		// i=0, 1, 2 it masks 0 and 2 and skips 1. Type 2 touches only odd indices, and any other
		// type masks every byte. An empty key leaves the data unchanged.
		if (type == ENCRY_NULL ) return src ;
		byte b;
		for (int i=0;i<src.length;i++){
			if (  ((i&1)!=1 || type!=1) 
					&& ((i&1)!=0 || type!=2) 
					&& key.length!=0 ){
				b = key[i%key.length];
				src[i] = (byte)(src[i] ^ b);
			}	
		}
		return src;
	}
	
	public static final int ENCRY_NULL = -1 ; 
	public static final int ENCRY_TYPE0 = 0 ; 
	public static final int ENCRY_TYPE1 = 1 ; 
	public static final int ENCRY_TYPE2 = 2 ; 
}
