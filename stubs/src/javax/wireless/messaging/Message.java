/*
 * Stand-in for the JSR-120 message, which MicroEmulator lacks; the SMS network stand-in is
 * org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {

	public void setAddress(String addr);
}
