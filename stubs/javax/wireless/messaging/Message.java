/*
 * Stand-in for javax.wireless.messaging.Message of the Wireless Messaging API (WMA, JSR-120), a
 * device API no registry serves. Only the members the client and the stand-in connection use.
 */
package javax.wireless.messaging;

public interface Message {

	/** The destination, as given to Connector.open, e.g. "sms://+84900000000". */
	public String getAddress();

	public void setAddress(String address);
}
