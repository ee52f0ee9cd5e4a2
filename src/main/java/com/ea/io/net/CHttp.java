/*
 * Sends one protocol per HTTP POST and reads back one framed reply, going either straight to
 * serverURL or through agentAddress with the real host in the X-Online-Host header. run calls
 * sendLoop over and over and passes each non-null Protocol to endProtocol. Each sendProtocol call
 * opens a new connection with createConnection, writes the request, and waits for the status code
 * while a shared static Timer watches for a timeout. It then reads START_TAG, a size and the
 * payload. closeConnect runs after every pass of run and closes the streams, the connection and
 * the timer.
 */
package com.ea.io.net;

import com.ea.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class CHttp
		extends
ABConnect {
	
	/**
	 * Shared by all instances; cancelTimer sets it to null, and sendProtocol creates a new one
	 * when it is needed.
	 */
	private static Timer timer		= new Timer();
	private HttpConnection connection = null;
	
	private static String agentAddress = "10.0.0.172:80";
	
	/**
	 * Each element is a String[2] holding a key and a value; createConnection applies them in the
	 * order they were added. It stays null until the first addRequestProperty call.
	 */
	private Vector requestProperties;

	CHttp() {
	}

	public static void setAgentAddress(String agentAddress) {
		CHttp.agentAddress = agentAddress;
	}
	
	public void addRequestProperty(String key,String value)
	{
		if(requestProperties == null) requestProperties = new Vector();
		requestProperties.addElement(new String[]{key,value});
	}

	public boolean createConnection() {
		if (Log.infoEnable()) {
			Log.info(name + (conType == CON_TYPE_DRCT ? "直连" : "代理连") + serverURL);
		}
		// Tries up to RECONNECT_TIMES opens. A SecurityException returns false at once, while any
		// other exception closes and tries again; when every attempt fails, the result comes from
		// super.createConnection().
		for (int i = RECONNECT_TIMES; --i >= 0;) {
			try {
				if (CON_TYPE_DRCT == conType) {
					this.connection = (HttpConnection) Connector.open("http://"
							+ serverURL, Connector.READ_WRITE, true);
					this.connection.setRequestMethod("POST");
					connection.setRequestProperty("Connection", "close");
				} else if (CON_TYPE_AGENT == conType) {
					// The connection goes to agentAddress plus hostPart[SERVER], and X-Online-Host
					// carries hostPart[HOST] + hostPart[PORT].
					String[] hostPart = ABConnect.splitServerURL(serverURL);
					this.connection = (HttpConnection) Connector.open("http://"
							+ agentAddress + hostPart[SERVER],
							Connector.READ_WRITE, true);
					connection.setRequestProperty("X-Online-Host", hostPart[HOST]
							+ hostPart[PORT]);
					this.connection.setRequestMethod("POST");
					connection.setRequestProperty("Connection", "close");
				}
				// Caller headers are set after the defaults, so a caller-supplied "Connection"
				// value is set after "close".
				if(this.requestProperties != null)
				{
					int l = this.requestProperties.size();
					for(int j = 0 ;j < l ;j ++)
					{
						String[] kv = (String[])this.requestProperties.elementAt(j);
						connection.setRequestProperty(kv[0], kv[1]);
					}
				}
				return true;
			} catch (SecurityException ex) {
				this.close();
				connectListener.onError(ex,ERROR_NOSECURITY, name+(true?"Không có quyền hạn kết nối đến mạng này<br/>Vui lòng đăng nhập lại game sau đó chọn liên kết cho phép":"无此网络连接权限<br/>请重新进入游戏后选择允许网络连接"));
				return false;
			} catch (Exception ex2) {
				this.close();
				connectListener.onError(ex2,ERROR_RECONNECT, name+(true?"Không thể kết nối đến server, đang thử kết nối lại":"无法连接服务器，正在尝试重新连接"));
			}
		}
		return super.createConnection();
	}

	public void run() {
		this.alive = true;
		// i is the remaining failure budget. It starts at 4, drops by one for each failed send and
		// goes back to 4 after a success. Five failures in a row take it from 4 to -1, and the
		// next pass reports ERROR_RECONNECTOUT and leaves the loop.
		for (int i = 4; alive;) {
			try {
				if (i < 0) {
					// 多次失败
					connectListener.onError(null,ERROR_RECONNECTOUT, name+(true?"Nhiều lần thử kết nối thất bại, vui lòng kiểm tra lại mạng hoặc đổi mạng mới":"多次尝试连接仍失败，请检查网络或尝试更换连接方式"));
					break;
				}
				Thread.sleep(200); 
				try {
					Protocol pro = this.sendLoop();
					if (pro != null)
					{
						i = 4;
						this.endProtocol(pro); 
					}
					else
					{
						// A null Protocol from sendLoop ends the loop quietly, without using up
						// the failure budget.
						alive = false;
					}
				} catch (Exception e1) {
					i--;
					Log.error(name + "发送失败，正在重新连接", e1);
				} catch (Throwable e2) {
					Log.error(this.name + "发送严重异常", e2);
					break;
				}
			} catch (Exception e) {
				Log.error("CHttp.run", e);
			} finally {
				// Runs after every pass, including the break paths, so no connection outlives a
				// single send.
				closeConnect();
			}
		}
	}

	protected Protocol sendProtocol(Protocol pro) throws Throwable {
		super.sendProtocol(pro);
		if (!createConnection())
			throw new Throwable("无法建立与服务器连接");
		try {
			if (Log.innerDebugEnable())
				Log.innerDebug(name + "获取输出流");
			// Stored in the dos field so that closeConnect can close it later.
			dos = ((OutputConnection) connection).openDataOutputStream();
			if (Log.innerDebugEnable())
				Log.innerDebug(name + "写协议数据");
			writeProtocol(pro);
			if (Log.innerDebugEnable())
				Log.innerDebug(name + "输出流完成");
		} catch (Exception e) {
			this.close();
			connectListener.onError(e,ERROR_SEND, name+(true?"Thông tin gửi đi dị thường,vui lòng kiểm tra lại đường mạng hoặc thử kết nối lại":"发送数据异常,请检查网络或尝试重新连接"));
			return null;
		}
		
		int tag;
		try {
			if (Log.innerDebugEnable())
				Log.innerDebug(name + "开始读http状态码");
			// If getResponseCode blocks, this reports a timeout after 30 s. After a response,
			// cancelTimer cancels the timer, and the next request makes a new one.
			// Connections share the timer, so making, scheduling and cancelling it hold the class lock.
			synchronized (CHttp.class) {
				if (timer == null) {
					timer = new Timer();
				}
				// 超时后报错并取消计时器
				timer.schedule(new TimerTask() {
					public final void run() {
						CHttp.this.connectListener.onError(null, ERROR_TIMEOUT, CHttp.this.name
								+(true?"Kết nối quá lâu, không chọn được kết nối phù hợp":"联网超时，因为选择了不匹配的连接方式"));
						CHttp.cancelTimerOf(CHttp.this);
					}
				}, TIMEOUT);
			}
			// Blocks until the server answers; the status code is only logged, not checked.
			int respCode = connection.getResponseCode();
			cancelTimer();
			if (Log.innerDebugEnable())
				Log.innerDebug(name + "http状态码" + respCode);
			dis = ((InputConnection) connection).openDataInputStream();
			tag = dis.readInt();
			if (Log.innerDebugEnable())
				Log.innerDebug(name + "读到"
						+ ((tag == START_TAG) ? "正确" : "错误")
						+ "数据头" + tag);
		} catch (Exception e) {
			// Failures that happen after alive has been cleared are not reported.
			if (this.alive)
				connectListener.onError(e, ERROR_DISCONNECT, name+(true?"Kết nối đến server đã bị ngắt, vui lòng thử lại":"服务器连接已断开,请稍候再试"));
			return null;
		}
		ByteArrayInputStream bais = null;
		DataInputStream tdis = null;
		try {
			if (tag != START_TAG) {
				 return null;
			}
			int size = dis.readInt();
			long length = connection.getLength();
			// The size must not be negative and, when the length is known, must fit after the 8
			// bytes of tag and size already read; for example, a length of 108 allows a size of up
			// to 100.
			if (size < 0 || (length >= 0 && size > length - 8)) {
				throw new IOException("invalid data size " + size);
			}
			 
			byte temp[] = readData(dis, size);
			// The payload passes through encry with START_TAGS and receiveEncryType before it is
			// parsed as a Protocol.
			temp = encry(temp, START_TAGS, receiveEncryType);
			bais = new ByteArrayInputStream(temp);
			tdis = new DataInputStream(bais);
			if (Log.innerDebugEnable()) {
				Log.innerDebug(name + "读数据成功");
			}

			Protocol protocol = new Protocol(tdis);
			 this.finishProtocol(protocol); 
			if (Log.innerDebugEnable()) {
				Log.innerDebug(
						this.name
								+ "协议执行成功");
			}
			return protocol;
		} catch (Exception e) {
			connectListener.onError(e, ERROR_RECEIVE, name+(true?"Nhận dữ liệu dị thường, vui lòng kết nối lại":"接收数据异常,请尝试重新连接"));
			return null;
		} finally {
			if (tdis != null) {
				try {
					tdis.close();
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
		}
	}

	private static void cancelTimerOf(CHttp connection) {
		cancelTimer();
	}

	/**
	 * Reads exactly size bytes in chunks of at most 8192; a read that returns 0 or -1 throws. For
	 * a size of 20000 the reads are 8192, 8192 and 3616; a size of 0 returns an empty array
	 * without reading.
	 */
	private static byte[] readData(DataInputStream in, int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[Math.min(size, 8192)];
		int readed = 0;
		while (readed != size) {
			int currRead = in.read(chunk, 0, Math.min(chunk.length, size - readed));
			if (currRead > 0) {
				out.write(chunk, 0, currRead);
				readed += currRead;
			} else {
				throw new IOException("data truncated " + readed + "/" + size);
			}
		}
		return out.toByteArray();
	}

	// 取消并释放超时计时器
	private static synchronized void cancelTimer() {
		// Holds the same class lock as the scheduling block in sendProtocol. The timer is set to
		// null because a cancelled Timer cannot take new tasks, so the next request creates a
		// fresh one.
		if (timer == null) {
			return;
		}
		timer.cancel();
		timer = null;
	}

	protected void closeConnect() {
		// Streams close first, then the connection, then the timer; an exception in one close
		// skips the steps after it.
		try {
			if(dis != null)
			{
				dis.close();
				dis = null;
			}
			if(dos != null)
			{
				dos.close();
				dos = null;
			}
			if(connection != null)
			{
				connection.close();
				connection = null;
			}
			cancelTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
