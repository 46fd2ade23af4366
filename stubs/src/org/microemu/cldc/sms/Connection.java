/*
 * Stand-in for the SMS network: MicroEmulator opens "sms://" URLs with this class. Each message
 * sent is written as one line on standard output: "SMS to ", the address, ": " and the text.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		return new Connection();
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Message type not supported: " + type);
		}
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("Connection closed");
		}
		Text text = (Text) msg;
		if (text.address == null) {
			throw new IllegalArgumentException("No address");
		}
		System.out.println("SMS to " + text.address + ": " + text.payload);
	}

	public void close() {
		closed = true;
	}

	private static final class Text implements TextMessage {

		private String address;
		private String payload;

		public void setAddress(String addr) {
			address = addr;
		}

		public void setPayloadText(String data) {
			payload = data;
		}
	}
}
