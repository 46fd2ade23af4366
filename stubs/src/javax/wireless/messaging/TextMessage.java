/*
 * Stand-in for the JSR-120 text message: see Message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	public void setPayloadText(String data);
}
