/*
 * Runs the shared contact-list tests against this package's MIDlet.
 */
package com.jaltanex.templates;

public class ContactsViewTest extends ContactListJobs {

	protected String newLaunch() {
		return "com.jaltanex.templates.ContactsView";
	}
}
