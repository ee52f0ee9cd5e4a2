/*
 * Stand-in for javax.wireless.messaging.TextMessage of the Wireless Messaging API (WMA, JSR-120),
 * a device API no registry serves: a message whose payload is text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	public String getPayloadText();

	public void setPayloadText(String data);
}
