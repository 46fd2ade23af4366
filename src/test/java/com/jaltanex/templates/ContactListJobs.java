/*
 * Tests the contact-list MIDlet on a simulated phone, shared by the two MIDlets whose subclasses
 * name them. Before each test a five-contact book is loaded and the named MIDlet started, and the
 * resulting canvas is kept in list. Tests then drive it with raw key codes through keys() or with
 * command labels through Phone.press, and read results from the static ContactsView.contacts, the
 * painted rows, or the canvas fields. Some tests load a new book and start or refresh again, so
 * assertions always reflect the most recent load.
 */
package com.jaltanex.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * The contact-list jobs, which both MIDlets do on the same canvas and composer: each test starts
 * the MIDlet that the subclass names on a phone book of five contacts, listed out of order.
 */
public abstract class ContactListJobs {

	/**
	 * Canvas from the latest start; keys() and painted rows use it, so a test that restarts and
	 * then presses keys must reassign it, as the sort test does.
	 */
	protected T9SearchCanvas list;

	/** Names the MIDlet to start, after resetting what a new launch of the phone's VM resets. */
	protected abstract String newLaunch();

	@Before
	public void start() throws Exception {
		// Carl comes first although he sorts third, Dan has only an "other" number and Eve has
		// none, so sorting and the default number type are both exercised.
		Phone.book("Carl;Moe;work:5550301", "Ann;Lee;mobile:5550101;home:5550102;work:5550103",
				"Bob;Kay;home:5550201;mobile:5550202", "Dan;Orr;other:5550401", "Eve;Ng");
		list = (T9SearchCanvas) Phone.start(newLaunch());
	}

	/**
	 * Reads the static list, so it reflects whichever start or Refresh ran last; the result prints
	 * as a bracketed list, for example "[Ann Lee, Bob Kay]".
	 */
	protected static String names() {
		Vector contacts = ContactsView.contacts;
		String[] names = new String[contacts.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((Contact) contacts.elementAt(i)).name;
		}
		return Arrays.asList(names).toString();
	}

	/**
	 * Sends codes straight to the canvas without going through Phone; digit keys are passed as
	 * their char values, so '2' arrives as 50.
	 */
	private void keys(int... codes) {
		for (int code : codes) {
			list.keyPressed(code);
		}
	}

	@Test
	public void startShowsTheFirstTwentyContactsSortedWithTheShownNumberTagged() throws Exception {
		// Rows alternate between a name and its shown number tagged with its type; Dan's "other"
		// number is tagged M, and Eve, with no number, shows just "(M)".
		assertEquals(Arrays.asList("Ann Lee", "5550101(M)", "Bob Kay", "5550201(H)", "Carl Moe", "5550301(W)",
				"Dan Orr", "5550401(M)", "Eve Ng", "(M)"), Phone.painted(list).subList(0, 10));

		// Twenty contacts Namea to Namet with mobiles 5550010 to 5550029, followed by Abe Fox and
		// Al Fox, who would sort first. Because element 0 is still Namea Doe, the cap of twenty is
		// applied in book order before sorting.
		String[] book = new String[22];
		for (int i = 0; i < 20; i++) {
			book[i] = "Name" + (char) ('a' + i) + ";Doe;mobile:55500" + (10 + i);
		}
		book[20] = "Abe;Fox;mobile:5550001";
		book[21] = "Al;Fox;mobile:5550002";
		Phone.book(book);
		Phone.start(newLaunch());
		assertEquals(20, ContactsView.contacts.size());
		assertEquals("Namea Doe", ((Contact) ContactsView.contacts.elementAt(0)).name);

		// A contact with empty first and last names gets the empty string as its name and sorts
		// ahead of Ann.
		Phone.book("Eve;Ng;mobile:5550501", ";;mobile:5550999", "Ann;Lee;mobile:5550101");
		Phone.start(newLaunch());
		assertEquals("[, Ann Lee, Eve Ng]", names());
	}

	@Test
	public void aUserWhoDeniesAccessToTheContactsGetsAnEmptyList() throws Exception {
		// Set for this test only; the finally clears it so later tests in the same VM get their
		// contacts.
		System.setProperty("pim.access", "denied");
		try {
			Phone.start(newLaunch());
			assertTrue(Phone.settled() instanceof T9SearchCanvas);
			assertEquals(0, ContactsView.contacts.size());
			// With no contacts, SMS keeps the user on the list instead of opening the composer.
			assertTrue(Phone.press("SMS") instanceof T9SearchCanvas);
		} finally {
			System.clearProperty("pim.access");
		}
	}

	@Test
	public void smartSearchMovesToTheFirstMatchAndDropsKeysThatMatchNoOne() {
		// Keys 2, 6, 2 spell B-O-B on the keypad, so focus moves to Bob at index 1. Adding 9
		// matches no one, so it is dropped and the title stays BOB. LEFT removes the last key,
		// leaving 2, 6, which first matches Ann as AN.
		keys('2', '6', '2');
		assertEquals(1, list.selectedIndex);
		assertEquals("BOB", list.getTitle());
		keys('9');
		assertEquals(1, list.selectedIndex);
		assertEquals("BOB", list.getTitle());
		keys(Phone.LEFT);
		assertEquals(0, list.selectedIndex);
		assertEquals("AN", list.getTitle());
		keys('6');
		assertEquals("ANN", list.getTitle());
		keys(Phone.LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals(0, list.selectedIndex);
		assertEquals("", list.getTitle());
	}

	@Test
	public void upAndDownWrapAtBothEnds() {
		// Up from the first of five contacts wraps to index 4, and Down from there wraps back to
		// 0.
		keys(Phone.UP);
		assertEquals(4, list.selectedIndex);
		keys(Phone.DOWN);
		assertEquals(0, list.selectedIndex);
		keys(Phone.DOWN);
		assertEquals(1, list.selectedIndex);
	}

	@Test
	public void rightSwitchesTheShownNumber() throws Exception {
		// Right cycles Ann's shown number through mobile, home and work and back; row 1 is the
		// first contact's number.
		keys(Phone.RIGHT);
		assertEquals("5550102(H)", Phone.painted(list).get(1));
		keys(Phone.RIGHT);
		assertEquals("5550103(W)", Phone.painted(list).get(1));
		keys(Phone.RIGHT);
		assertEquals("5550101(M)", Phone.painted(list).get(1));
	}

	@Test
	public void markAndUnmarkOneOrAll() throws Exception {
		// Mark/Unmark acts on the focused row, so it clears the mark that SELECT just set on Bob.
		keys(Phone.DOWN, Phone.SELECT);
		assertEquals(Arrays.asList(1), list.selectedItems);
		Phone.press("Mark/Unmark");
		assertTrue(list.selectedItems.isEmpty());
		Phone.press("Mark All/Unmark All");
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), list.selectedItems);
		Phone.press("Mark All/Unmark All");
		assertTrue(list.selectedItems.isEmpty());
	}

	@Test
	public void sendKeyCallsTheShownNumber() throws Exception {
		// Bob's shown number is his home number, so the call goes to 5550201 and not to his mobile
		// 5550202.
		keys(Phone.DOWN, Phone.SEND);
		assertTrue(Phone.printed("tel:").contains("the following URL: tel:5550201"));
	}

	@Test
	public void smsGoesToTheMarkedOrFocusedContactsAndAddedNumbers() throws Exception {
		// Marks Ann at index 0 and Carl at index 2; the composer gets their shown numbers in list
		// order.
		keys(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		TemplateEditor composer = (TemplateEditor) Phone.press("SMS");
		assertEquals(Arrays.asList("5550101", "5550301"), composer.numbers);
		((TextField) ((Form) Phone.press("Add Number")).get(0)).setString("5550999");
		assertSame(composer, Phone.press("Add"));
		((TextField) ((Form) Phone.press("Add Number")).get(0)).setString("5550888");
		assertSame(composer, Phone.press("Add"));
		composer.setString("See you at 8");
		Phone.printed("");
		assertSame(list, Phone.press("Send"));
		String sent = Phone.printed("sms://5550888");
		assertTrue(sent, sent.contains("SMS to sms://5550101: See you at 8\n"));
		assertTrue(sent, sent.contains("SMS to sms://5550301: See you at 8\n"));
		assertTrue(sent, sent.contains("SMS to sms://5550999: See you at 8\n"));
		assertTrue(sent, sent.contains("SMS to sms://5550888: See you at 8\n"));
		// Splitting on the prefix yields one more piece than there are occurrences, so this checks
		// for exactly four messages.
		assertEquals(4, sent.split("SMS to ").length - 1);

		// The same composer comes back with its text and added numbers cleared and the marks gone,
		// so only the focused contact, Carl at index 2, is addressed.
		assertSame(composer, Phone.press("SMS"));
		assertEquals(Arrays.asList("5550301"), composer.numbers);
		assertEquals("", composer.getString());
	}

	@Test
	public void smsToANewNumberOrCancel() throws Exception {
		((TextField) ((Form) Phone.press("SMS New Number")).get(0)).setString("5550777");
		TemplateEditor composer = (TemplateEditor) Phone.press("Continue");
		assertEquals(Arrays.asList("5550777"), composer.numbers);
		assertSame(list, Phone.press("Cancel"));
		Phone.press("SMS New Number");
		assertSame(list, Phone.press("Cancel"));
	}

	@Test
	public void sortByLastNameIsKeptForTheNextStart() throws Exception {
		// Pressing once switches to last-name order and name format, the choice survives a
		// restart, and pressing again restores first-name order.
		Phone.press("Sort (First/Last Name)");
		String byLastName = "[Kay, Bob, Lee, Ann, Moe, Carl, Ng, Eve, Orr, Dan]";
		assertEquals(byLastName, names());
		list = (T9SearchCanvas) Phone.restart(newLaunch());
		assertEquals(byLastName, names());
		Phone.press("Sort (First/Last Name)");
		assertEquals("[Ann Lee, Bob Kay, Carl Moe, Dan Orr, Eve Ng]", names());
	}

	@Test
	public void refreshReloadsThePhoneBook() throws Exception {
		// Amy replaces Ann and Fay is added; Up from index 0 wrapping to 5 shows the canvas took
		// the new length of six.
		Phone.book("Carl;Moe;work:5550301", "Amy;Lee;mobile:5550111", "Bob;Kay;home:5550201", "Dan;Orr", "Eve;Ng",
				"Fay;Poe;mobile:5550601");
		Phone.press("Refresh");
		assertEquals("[Amy Lee, Bob Kay, Carl Moe, Dan Orr, Eve Ng, Fay Poe]", names());
		assertEquals("5550111", ((Contact) ContactsView.contacts.elementAt(0)).mobile);
		keys(Phone.UP);
		assertEquals(5, list.selectedIndex);
		assertTrue(Phone.painted(list).contains("Fay Poe"));
	}

	@Test
	public void refreshClearsTheMarksSoSmsGoesToTheFocusedContactOnly() throws Exception {
		// Up twice from index 0 wraps to Dan at index 3 and marks him; the new book has only two
		// contacts, so that mark cannot survive.
		keys(Phone.UP, Phone.UP, Phone.SELECT);
		Phone.book("Ann;Lee;mobile:5550101", "Bob;Kay;home:5550201");
		Phone.press("Refresh");
		// Refresh leaves a screen whose OK returns to the list, and SMS then goes only to Ann,
		// showing focus is back at index 0.
		assertSame(list, Phone.press("OK"));
		assertEquals(Arrays.asList("5550101"), ((TemplateEditor) Phone.press("SMS")).numbers);
	}

	@Test
	public void registerShowsTheUserIdAndRefusesAWrongCode() throws Exception {
		Form form = (Form) Phone.press("Register");
		assertEquals("User ID: ", ((StringItem) form.get(0)).getLabel());
		assertEquals("microemul", ((StringItem) form.get(0)).getText());
		((TextField) form.get(1)).setString("00000");
		assertEquals("Invalid Registration Code", ((Alert) Phone.press("Register")).getString());
	}

	@Test
	public void minimizeLeavesTheMidletRunningOnItsList() throws Exception {
		MIDlet running = Phone.midlet();
		assertSame(list, Phone.press("Minimize"));
		assertSame(running, Phone.midlet());
	}

	@Test
	public void helpAndAboutReturnOnCancelAndExitEndsTheMidlet() throws Exception {
		assertTrue(Phone.press("Help") instanceof Form);
		assertSame(list, Phone.press("Cancel"));
		assertTrue(Phone.press("About") instanceof Form);
		assertSame(list, Phone.press("Cancel"));
		MIDlet running = Phone.midlet();
		Phone.press("Exit");
		assertNotSame(running, Phone.midlet());
		assertFalse(Phone.midlet() instanceof ContactsView);
	}

	/**
	 * Storing a favourite through the composer must not disturb the contact order on the next
	 * Refresh.
	 */
	@Test
	public void contactsStaySortedOnRefreshAfterAFavouriteIsAdded() throws Exception {
		Phone.press("SMS");
		Phone.press("Favorites");
		((TextBox) Phone.press("Add New")).setString("On my way");
		Phone.press("Add");
		Phone.press("Cancel");
		Phone.press("Cancel");
		Phone.press("Refresh");
		assertEquals("[Ann Lee, Bob Kay, Carl Moe, Dan Orr, Eve Ng]", names());
	}
}
