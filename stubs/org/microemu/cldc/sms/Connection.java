/*
 * Stand-in for the sms:// protocol of the Wireless Messaging API (WMA, JSR-120), which
 * MicroEmulator 2.0.4 does not have. Its ConnectorImpl opens a scheme by loading the class
 * org.microemu.cldc.<scheme>.Connection and calling open(name) on it (ClosedConnection), so
 * Connector.open("sms://<number>") returns this MessageConnection. send() keeps the message in
 * MessageConnection.SENT and prints it; nothing leaves the machine.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		Text m = new Text();
		m.setAddress(address);
		return m;
	}

	public void send(Message msg) throws IOException {
		SENT.addElement(msg);
		System.out.println("SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
	}

	public void close() {
	}

	/** The text message newMessage hands out. */
	static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
