package com.jaltanex.templates;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContactsViewTest extends ContactListJobs {

	protected String midlet() {
		return "com.jaltanex.templates.ContactsView";
	}

	@Test
	public void contactsStaySortedOnRefreshAfterAFavouriteIsAdded() throws Exception {
		Phone.press("SMS");
		Phone.press("Favorites");
		Phone.press("Add New");
		((javax.microedition.lcdui.TextBox) Phone.current()).setString("On my way");
		Phone.press("Add");
		Phone.press("Cancel");
		Phone.press("Cancel");
		Phone.press("Refresh");
		assertEquals("[Ann Lee, Bob Kay, Carl Moe, Dan Orr, Eve Ng]", names());
	}
}
