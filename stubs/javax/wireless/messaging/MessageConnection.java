/*
 * Stand-in for javax.wireless.messaging.MessageConnection of the Wireless Messaging API (WMA,
 * JSR-120), a device API no registry serves. Connector.open("sms://...") returns one
 * (org.microemu.cldc.sms.Connection). Nothing is sent: each message given to send is kept in SENT,
 * in order, for a test or the log to read.
 */
package javax.wireless.messaging;

import java.util.Vector;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	public static final String TEXT_MESSAGE = "text";

	/**
	 * Every TextMessage sent so far, oldest first, with its address and text. Shared by all
	 * connections; this package is always loaded by the emulator's own class loader, so the
	 * client and a test see the same list.
	 */
	public static final Vector SENT = new Vector();

	/** A new message of the given type (only TEXT_MESSAGE), addressed to this connection. */
	public Message newMessage(String type);

	public void send(Message msg) throws java.io.IOException;
}
