package com.ea.util;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsMessage extends Thread {
	private final String address;
	private final String body;

	public SmsMessage(String address, String body) {
		this.address = address;
		this.body = body;
	}
	
	public void run() {
		MessageConnection c = null;
		try {
			final String uri = new StringBuffer("sms://").append(address).toString();
			c = (MessageConnection)Connector.open(uri);
			final TextMessage m = (TextMessage)c.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setPayloadText(body);
			c.send(m);
		} catch (Exception ex) {
			// Failures are only logged, so the caller gets no result.
			Log.error("SmsMessage.run", ex);
		} finally {
			// Closing runs even when sending failed, and errors from close are ignored.
			try {
				if (c != null) { c.close(); }
			} catch (Exception ignore) {}
		}
	}
	
	public static void sendSms(String address, String body) {
		final SmsMessage sms = new SmsMessage(address, body);
		sms.start();
	} 
}
