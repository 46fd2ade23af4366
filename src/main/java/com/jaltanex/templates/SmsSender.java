/*
 * Sends one SMS text to each number in a list on a background thread. sendMessage stores the text
 * and recipients in fields and starts a thread running run, which opens one message connection,
 * builds one text message, then readdresses and sends it for each normalized number before closing
 * the connection.
 */
package com.jaltanex.templates;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	private String message;
	private Vector recipients=new Vector();

	public SmsSender() {
	}

	public final void run() {
		StringBuffer connBuff=new StringBuffer(20);
		connBuff.append("sms://:");
		connBuff.append("5000");
		String addr = connBuff.toString();
		MessageConnection conn = null;

		StringBuffer buff = null;
		TextMessage txtMsg;
		try {
			conn = (MessageConnection) Connector.open(addr);
			Message msg = conn.newMessage(MessageConnection.TEXT_MESSAGE);
			txtMsg = (TextMessage) msg;
			txtMsg.setPayloadText(message);

			// An empty vector sends nothing, but the connection is still opened and closed.
			for (int i = 0; i < recipients.size(); i++) {
				try {
					buff = new StringBuffer("sms://");
					buff.append(normalizeNumber((String) recipients.elementAt(i)));
					addr = buff.toString();
					// The same message object is reused, and only its destination changes for each
					// recipient.
					msg.setAddress(addr);
					conn.send(msg);
				} catch (Exception e) {
					// a failure for one recipient does not stop the others
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs after success or failure, since it sits outside the try.
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final void sendMessage(String mess, Vector rec) {
		message = mess;
		recipients = rec;
		Thread senderThread = new Thread(this);
		senderThread.start();

	}

	// keeps digits, and a '+' only as the first character
	private static String normalizeNumber(String number) {
		String normalizedPhoneNumber="";
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// For example, "+1 (555) 12-34" becomes "+15551234".
			if (c >= '0' && c <= '9' || i == 0 && c == '+') {
				normalizedPhoneNumber = normalizedPhoneNumber + number.charAt(i);
			}
		}

		return normalizedPhoneNumber;
	}

}
