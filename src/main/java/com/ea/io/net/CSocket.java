package com.ea.io.net;

import com.ea.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Socket transport (CON_TYPE_SOCKET). Each batch goes out framed as in CHttp (START_TAG, length,
 * record XOR-ed with type 1) and one reply frame (START_TAG, length, record XOR-ed with
 * receiveEncryType) is read back. The connection to socket://host:port stays open between
 * batches; a path in serverURL is ignored. It is opened again when a send finds it closed.
 */
public class CSocket extends ABConnect {

	private StreamConnection connection = null;

	CSocket() {
	}

	public boolean createConnection() {
		String[] hostPart = ABConnect.splitServerURL(serverURL);
		String url = "socket://" + hostPart[HOST] + hostPart[PORT];
		if (Log.infoEnable()) {
			Log.info(name + " socket " + url);
		}
		// At most RECONNECT_TIMES attempts; a SecurityException gives up at once.
		for (int i = RECONNECT_TIMES; --i >= 0;) {
			try {
				connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
				dos = connection.openDataOutputStream();
				dis = connection.openDataInputStream();
				return true;
			} catch (SecurityException ex) {
				close();
				connectListener.onError(ex, ERROR_NOSECURITY, name+(true?"Không có quyền hạn kết nối đến mạng này<br/>Vui lòng đăng nhập lại game sau đó chọn liên kết cho phép":"无此网络连接权限<br/>请重新进入游戏后选择允许网络连接"));
				return false;
			} catch (Exception ex2) {
				closeConnect();
				connectListener.onError(ex2, ERROR_RECONNECT, name+(true?"Không thể kết nối đến server, đang thử kết nối lại":"无法连接服务器，正在尝试重新连接"));
			}
		}
		return super.createConnection();
	}

	public void run() {
		alive = true;
		// Sends what is pending, one batch per pass, until nothing is left or a send fails.
		while (alive) {
			try {
				Thread.sleep(200);
				Protocol pro = sendLoop();
				if (pro != null) {
					endProtocol(pro);
				} else {
					alive = false;
				}
			} catch (Throwable e) {
				Log.error(name + " socket send failed", e);
				alive = false;
			}
		}
	}

	protected Protocol sendProtocol(Protocol pro) throws Throwable {
		super.sendProtocol(pro);
		if (connection == null && !createConnection())
			throw new Throwable("no connection to " + serverURL);
		try {
			writeProtocol(pro);
			dos.flush();
		} catch (Exception e) {
			close();
			connectListener.onError(e, ERROR_SEND, name+(true?"Thông tin gửi đi dị thường,vui lòng kiểm tra lại đường mạng hoặc thử kết nối lại":"发送数据异常,请检查网络或尝试重新连接"));
			return null;
		}
		int tag;
		try {
			tag = dis.readInt();
		} catch (Exception e) {
			closeConnect();
			if (alive)
				connectListener.onError(e, ERROR_DISCONNECT, name+(true?"Kết nối đến server đã bị ngắt, vui lòng thử lại":"服务器连接已断开,请稍候再试"));
			return null;
		}
		try {
			if (tag != START_TAG) {
				// The stream is out of step: drop the reply and the connection.
				closeConnect();
				return null;
			}
			int size = dis.readInt();
			if (size < 0) {
				throw new IOException("invalid data size " + size);
			}
			byte[] data = new byte[size];
			dis.readFully(data);
			Protocol protocol = new Protocol(new DataInputStream(
					new ByteArrayInputStream(encry(data, START_TAGS, receiveEncryType))));
			finishProtocol(protocol);
			return protocol;
		} catch (Exception e) {
			closeConnect();
			connectListener.onError(e, ERROR_RECEIVE, name+(true?"Nhận dữ liệu dị thường, vui lòng kết nối lại":"接收数据异常,请尝试重新连接"));
			return null;
		}
	}

	protected void closeConnect() {
		try {
			if (dis != null) {
				dis.close();
			}
			if (dos != null) {
				dos.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
			Log.error(name + " socket close", e);
		}
		dis = null;
		dos = null;
		connection = null;
	}
}
