package com.jaltanex.otc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.jaltanex.templates.ContactListJobs;
import com.jaltanex.templates.Phone;

/**
 * Runs every contact-list job against the otc MIDlet, and adds one check for phones without PIM.
 */
public class ContactsViewTest extends ContactListJobs {

	protected String newLaunch() {
		// The phone starts each launch in a new VM, with these unset. Set, they tell that a MIDlet
		// ran before and so that the emulator, which the MIDlet's class needs, is up.
		if (VservManager.startMainApp) {
			VservManager.startMainApp = false;
			ContactsView.isStartInstanceRunning = false;
			ContactsView.isEndInstanceRunning = false;
		}
		return "com.jaltanex.otc.ContactsView";
	}

	@Test
	public void aPhoneWithoutPimIsToldItIsNotCompatibleAndTheMidletEnds() throws Exception {
		Phone.startWithoutPim(newLaunch());
		// alert is private, so the test reads it by reflection.
		Field alert = ContactsView.class.getDeclaredField("alert");
		alert.setAccessible(true);
		assertTrue(((Alert) alert.get(ContactsView.vservMidlet)).getString()
				.startsWith("This Phone is not compatible with"));
		// A null MIDlet context means the MIDlet has ended.
		assertNull(MIDletBridge.getMIDletContext(ContactsView.vservMidlet));
	}
}
