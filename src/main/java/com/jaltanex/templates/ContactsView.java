package com.jaltanex.templates;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.rms.RecordStore;

/**
 * Implements the main MIDlet class for the 1TouchContacts utility.
 */

public class ContactsView extends MIDlet implements CallListener,
		CommandListener {

	private Display display;

	public static Vector contacts = new Vector();
	private T9SearchCanvas listCanvas;

	private boolean firstNameFirst = true;
	private boolean registered = false;

	private TemplateEditor smsComposer = null;

	// Registration specific variables
	private String imei = null;
	private String platform = null;
	private String savedCode = null;
	private String expectedCode = null;
	private RecordStore recordStore = null;

	/**
	 * Accepts at most 5 digits. The entry must equal the checksum string exactly.
	 */
	private TextField codeField = new TextField("Enter Code: ", "", 5,
			TextField.NUMERIC);
	private StringItem userIdItem;
	private Form registerForm = new Form("");
	private boolean allMarked = false;
	private ContactList pimList;
	private int contactCount = 0;

	private String errorInfo = ""; // Stores information on error

	// Menu commands
	private static final Command exitCommand = new Command("Exit",
			Command.EXIT, 0);
	private static final Command smsCommand = new Command("SMS", Command.BACK, 0);
	private static final Command markCommand = new Command("Mark/Unmark",
			Command.SCREEN, 0);
	private static final Command markAllCommand = new Command(
			"Mark All/Unmark All", Command.SCREEN, 0);

	private static final Command sortCommand = new Command(
			"Sort (First/Last Name)", Command.SCREEN, 0);
	private static final Command refreshCommand = new Command("Refresh",
			Command.SCREEN, 0);
	private static final Command registerCommand = new Command("Register",
			Command.SCREEN, 0);
	private static final Command minimizeCommand = new Command("Minimize",
			Command.SCREEN, 0);
	private static final Command helpCommand = new Command("Help",
			Command.SCREEN, 0);
	private static final Command aboutCommand = new Command("About",
			Command.SCREEN, 0);
	private static final Command cancelCommand = new Command("Cancel",
			Command.EXIT, 0);
	private static final Command submitCodeCommand = new Command("Register",
			Command.BACK, 0);
	private static final Command smsNewCommand = new Command("SMS New Number",
			Command.SCREEN, 0);
	private static final Command continueCommand = new Command("Continue",
			Command.BACK, 0);
	private static final Command cancelNumberCommand = new Command("Cancel",
			Command.EXIT, 0);
	private TextField newNumberField = null;

	/**
	 * Public and static, so the canvas can read the detected key code.
	 */
	public static int selectKeyCode = -5; // Default key code for the
											// middle/select key
	private Alert infoAlert = new Alert("Info", "", null, AlertType.INFO);

	public ContactsView() {

		display = Display.getDisplay(this);

		// Determine whether the device supports PIM
		try {
			String supportedVersion;
			supportedVersion = System.getProperty("microedition.pim.version");
			// A null version property means the device has no PIM API.
			if (supportedVersion == null) {
				infoAlert
						.setString("This Phone is not compatible with 1TouchContacts!");
				infoAlert.setTimeout(2000);
				display.setCurrent(infoAlert, null);
				notifyDestroyed();
			}
		} catch (Exception E) {
			notifyDestroyed();
		}

		// Get the user identifier (IMEI etc) and determine whether the user has
		// been registered.
		try {

			// A missing platform property makes toLowerCase throw, and the empty catch below
			// swallows it, so platform and imei both stay null.
			platform = (System.getProperty("microedition.platform"))
					.toLowerCase();
			if (platform != null && platform.length() > 0) { // Is it possible
																// that platform
																// is null ???
				if (platform.startsWith("siemens")) {
					imei = System.getProperty("com.siemens.IMEI");
				}

				else if (platform.startsWith("samsung")) {
					imei = System.getProperty("com.samsung.imei");
				}

				else if (platform.startsWith("sonyericsson")) {
					imei = System.getProperty("com.sonyericsson.imei");
				}

				else if (platform.startsWith("motorola")) {
					imei = System.getProperty("IMEI");
					if (imei == null || imei.length() == 0) {
						imei = System.getProperty("com.motorola.IMEI");
					}
				}

				else if (platform.startsWith("nokia")) {
					imei = System.getProperty("phone.imei");
					if (imei == null || imei.length() == 0) {
						imei = System.getProperty("com.nokia.IMEI");
					}
					if (imei == null || imei.length() == 0) {
						imei = System.getProperty("com.nokia.mid.imei");
					}
				}

				else {
					// Keeps the first 9 characters of a name longer than 10, so a 15-character
					// name gives 9. A name of exactly 10 is used whole.
					if (platform.length() > 10) {
						imei = platform.substring(0, 9);
					} else {
						imei = platform;
					}
				}
			}
		} catch (Exception E) {
		}

		// Just in case the IMEI has not been extracted
		if (imei == null) {
			// Runs only when imei is null. An empty string from a property stays empty, so the
			// checksum step below is skipped.
			if (platform != null && platform.length() > 0) {
				if (platform.length() > 10) {
					imei = platform.substring(0, 9);
				} else {
					imei = platform;
				}
			}
		}

		// Open the record store
		openRegistrationStore();
		// Load the saved registration code
		if (recordStore != null) {
			loadSavedCode();
			closeRegistrationStore(); // Close the record store
		}
		// If the saved User ID generates the same key, then register
		// automatically
		if (imei != null && imei.length() > 0) {
			// The expected code comes only from imei. With no imei, expectedCode stays null, so
			// auto-registration can't match and a submitted code is always rejected.
			expectedCode = Checksum.checksum(imei);
			// savedCode is the last record in the "otc" store, so a newer saved code supersedes
			// older ones.
			if (expectedCode.equals(savedCode)) // A match! Register
				registered = true;
		}

		RecordStore rs = null;
		// Read the saved sort order
		try {

			// Must run before loadContacts, because readPimList builds each display name from
			// firstNameFirst. Any failure falls back to first-name order.
			rs = RecordStore.openRecordStore("otcsettings", true);
			if (rs.getNumRecords() == 0) { // Settings is empty - sort by
											// firstname as default
				firstNameFirst = true;
			} else {
				// Load the saved sort order
				byte[] b = new byte[rs.getRecordSize(1)];
				int len = rs.getRecord(1, b, 0);
				String s = new String(b, 0, len);
				// Record 1 holds "FIRSTNAME" or "LASTNAME". Any other content means last name
				// first.
				if (s.equals("FIRSTNAME")) {
					firstNameFirst = true;
				} else {
					firstNameFirst = false;
				}
			}
		} catch (Exception e) {
			firstNameFirst = true;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {

			}
		}

		// Load the contacts from the phone memory
		loadContacts();

		listCanvas.addCommand(markCommand);
		listCanvas.addCommand(markAllCommand);
		listCanvas.addCommand(smsNewCommand);
		listCanvas.addCommand(sortCommand);
		listCanvas.addCommand(refreshCommand);
		listCanvas.addCommand(registerCommand);
		listCanvas.addCommand(minimizeCommand);
		listCanvas.addCommand(helpCommand);
		listCanvas.addCommand(aboutCommand);
		listCanvas.addCommand(exitCommand);
		listCanvas.addCommand(smsCommand);

		// Set the command listener
		listCanvas.setCommandListener(this);

		// Show the list of contacts
		display.setCurrent(listCanvas);

		// Build the registration form
		userIdItem = new StringItem("User ID: ", imei);
		registerForm.append(userIdItem);
		registerForm.append(codeField);
		registerForm.addCommand(cancelCommand);
		registerForm.addCommand(submitCodeCommand);
		registerForm.setCommandListener(this);

		// Determine the key code for middle/select key
		for (int keycode = -50; keycode < 100; keycode++) {
			try {
				String keyname;
				keyname = listCanvas.getKeyName(keycode);
				keyname = keyname.toUpperCase();
				if (keyname.startsWith("SELECT") || keyname.startsWith("MIDDLE")
						|| keyname.startsWith("ENTER")) {
					selectKeyCode = keycode;
					break;
				}
			} catch (Exception e) { // Go to the next key code
			}
		}

	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyPaused();
	}

	/**
	 * Clears contacts, reads every contact list, sorts the result and builds a new canvas around
	 * the sorted vector. contacts is reassigned, so indexes from the canvas refer to the sorted
	 * order.
	 */
	private void loadContacts() {

		try {
			errorInfo = "";
			// Load the contacts from the phone memory

			if (contacts.size() > 0) { // Remove all previous entries
				contacts.removeAllElements();
			}
			contactCount = 0; // Reset contact count
			// When the device has no contact lists, the loop is skipped and the list is shown
			// empty.
			String[] names = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
			if (names.length != 0) {
				for (int index = 0; index < names.length; index++) {
					readPimList(names[index]);
				}
			}

			// Now sort the entries
			TemplateSorter.rawStrings = false;
			contacts = TemplateSorter.sort(contacts);
			listCanvas = new T9SearchCanvas("", contacts, display);
			listCanvas.setListener(this);

		} catch (Exception E) {

			// The list is still built, over what was read, so the MIDlet can start.
			listCanvas = new T9SearchCanvas("", contacts, display);
			listCanvas.setListener(this);
			infoAlert.setString(E.getMessage());
			infoAlert.setTimeout(2000);
			display.setCurrent(infoAlert, listCanvas);

		}

	}

	/**
	 * Opens a single PIM list. The name of the PIM list is given as a parameter
	 * and the method loops through the list, reading data from each contact
	 * into the contact variable.
	 */
	private void readPimList(String pimListName) {

		Enumeration entries;
		Contact currentContact;
		String contactName = "";
		String firstName = "";
		String lastName = "";
		boolean structured = false;

		try {
			pimList = (ContactList) PIM.getInstance().openPIMList(
					PIM.CONTACT_LIST, PIM.READ_ONLY, pimListName);
			entries = pimList.items();
		} catch (PIMException pime) {
			// A list that fails to open is skipped; the other lists are still read.
			closeContactList();
			return;
		}

		// Work out if we have a structured name field
		if (pimList.isSupportedField(javax.microedition.pim.Contact.NAME))
			structured = true;

		try {
			while (entries.hasMoreElements()) {

				contactName = "";
				String[] name = null; // Initialized only when we get an array
										// of names

				javax.microedition.pim.Contact contact = (javax.microedition.pim.Contact) entries
						.nextElement();
				// The structured NAME array is used when the list supports it. Otherwise the
				// single formatted name is read. A contact with no name value keeps an empty name.
				if (structured) {
					if (contact.countValues(javax.microedition.pim.Contact.NAME) > 0)
						name = contact
								.getStringArray(javax.microedition.pim.Contact.NAME,
										0);
				} else if (contact.countValues(javax.microedition.pim.Contact.FORMATTED_NAME) > 0) {
					contactName = contact.getString(
							javax.microedition.pim.Contact.FORMATTED_NAME, 0);
				}

				// The contact that first pushes the count past 20 is counted but not added.
				contactCount++;
				// Read only the first 20 contact for unregistered users
				if (registered != true && contactCount > 20) {
					break;
				}
				currentContact = new Contact();

				if (name != null) {

					// Store the name
					if (pimList
							.isSupportedArrayElement(
									javax.microedition.pim.Contact.NAME,
									javax.microedition.pim.Contact.NAME_FAMILY)) {
						// Array elements are read only when the list reports them as supported.
						lastName = name[javax.microedition.pim.Contact.NAME_FAMILY];
					}
					if (pimList
							.isSupportedArrayElement(
									javax.microedition.pim.Contact.NAME,
									javax.microedition.pim.Contact.NAME_GIVEN)) {
						firstName = name[javax.microedition.pim.Contact.NAME_GIVEN];
					}
					// Compose first/last format depending on user sortOrder
					// preference
					if (firstNameFirst) {
						// For example, given "Ann" and family "Lee", this gives "Ann Lee" in
						// first-name order and "Lee, Ann" in last-name order.
						if (firstName != null && firstName.length() > 0)
							contactName = firstName + " ";
						if (lastName != null && lastName.length() > 0)
							contactName += lastName;
					} else {
						if (lastName != null && lastName.length() > 0)
							contactName = lastName;
						if (firstName != null && firstName.length() > 0) {
							if (contactName.length() > 0)
								contactName += ", " + firstName;
							else
								contactName = firstName;
						}
					}
				}

				currentContact.name = contactName;
				// Read the first phone number of type mobile,home or work
				boolean kindChosen = false;

				// getAttributes is compared with == against a single attribute, so a number with
				// combined attributes (mobile plus preferred, say) falls through to the last
				// branch. A later number of the same type overwrites an earlier one. kind records
				// the first recognised type only.
				for (int index = 0; index < contact.countValues(javax.microedition.pim.Contact.TEL); index++) {

					if (contact.getAttributes(javax.microedition.pim.Contact.TEL,
							index) == javax.microedition.pim.Contact.ATTR_MOBILE) {
						currentContact.mobile = contact.getString(
								javax.microedition.pim.Contact.TEL, index);

						if (kindChosen == false) {
							currentContact.kind = "M";
							kindChosen = true;
						}
					} else if (contact.getAttributes(javax.microedition.pim.Contact.TEL,
							index) == javax.microedition.pim.Contact.ATTR_HOME) {
						currentContact.home = contact.getString(
								javax.microedition.pim.Contact.TEL, index);

						if (kindChosen == false) {
							currentContact.kind = "H";
							kindChosen = true;
						}
					} else if (contact.getAttributes(javax.microedition.pim.Contact.TEL,
							index) == javax.microedition.pim.Contact.ATTR_WORK) {
						currentContact.work = contact.getString(
								javax.microedition.pim.Contact.TEL, index);

						if (kindChosen == false) {
							currentContact.kind = "W";
							kindChosen = true;
						}
					} else { // In case the attribute is invalid, save as mobile
						currentContact.mobile = contact.getString(
								javax.microedition.pim.Contact.TEL, index);

					}
				}

				contacts.addElement(currentContact);
			}

		} catch (Exception e) {

			// An exception ends reading of this list only; its message is kept for the Register
			// info screen.
			errorInfo += e.getMessage();
		}

		closeContactList();
	}

	private void closeContactList() {
		if (pimList != null) {
			try {
				pimList.close();
			} catch (PIMException pime) {
			}
		}
		pimList = null;
	}

	// This method is invoked from T9SearchCanvas to request a call
	public final void onCallRequested(int selectedContactId) {

		// selectedContactId is an index into the sorted contacts vector. kind "M" picks mobile,
		// "H" picks home, anything else picks work.
		String destination = "";
		try {
			Contact selectedContact = (Contact) contacts
					.elementAt(selectedContactId);

			if (selectedContact.kind.equals("M"))
				destination = selectedContact.mobile;
			else if (selectedContact.kind.equals("H"))
				destination = selectedContact.home;
			else
				destination = selectedContact.work;

			platformRequest("tel:" + destination);

		} catch (ConnectionNotFoundException cnfe) {

			showInfo(cnfe.getMessage() + " " + destination);
		}
	}

	// Show information to user
	private void showInfo(String info) {
		Alert confirmAlert = new Alert("Info", info, null, AlertType.INFO);
		confirmAlert.setTimeout(3000);
		display.setCurrent(confirmAlert, listCanvas);
	}

	// Handle menu commands
	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			closeContactList();
			notifyDestroyed();
		} else if (c == smsCommand && contacts.size() > 0) { // an empty list has no one to send to

			// Create the SMS section
			if (smsComposer == null) {
				smsComposer = new TemplateEditor("Compose Message", display,
						listCanvas);
			} else {
				// One composer is reused, so its previous recipients and text are cleared first.
				smsComposer.numbers.removeAllElements();
				smsComposer.setString("");
			}
			// Add the phone numbers
			Contact selectedContact = (Contact) contacts.elementAt(listCanvas.selectedIndex);

			// If a multiple selection has been made, get all marked items
			if (listCanvas.selectedItems.size() != 0) {

				// Add all the selected items to smsRecipients list
				for (int index = 0; index < listCanvas.selectedItems.size(); index++) {

					// selectedItems holds Integer indexes into contacts. Marked items take
					// precedence over the highlighted contact.
					int itemIndex = ((Integer) listCanvas.selectedItems
							.elementAt(index)).intValue();
					Contact selContact = (Contact) contacts.elementAt(itemIndex);

					String correctPhone;
					if (selContact.kind.equals("M"))
						correctPhone = selContact.mobile;
					else if (selContact.kind.equals("H"))
						correctPhone = selContact.home;
					else
						correctPhone = selContact.work;

					// Add the current phone number to the SMS Composer
					smsComposer.numbers.addElement(correctPhone);
				}
			} else { // Add currently selected contact as the recipient

				String correctPhone;
				if (selectedContact.kind.equals("M"))
					correctPhone = selectedContact.mobile;
				else if (selectedContact.kind.equals("H"))
					correctPhone = selectedContact.home;
				else
					correctPhone = selectedContact.work;

				// Add the current phone number to the SMS Composer
				smsComposer.numbers.addElement(correctPhone);
			}

			// Display the SMS Composer
			display.setCurrent(smsComposer);
			// Marks are cleared once the recipients have been handed to the composer.
			selectAll(false);

		} else if (c == markCommand) { // Mark/Unmark the currently selected
										// item
			listCanvas.keyPressed(selectKeyCode);
		} else if (c == smsNewCommand) { // SMS to new number

			// A new field for each form, as an item belongs to one form; the last number typed is
			// shown again.
			newNumberField = new TextField("", newNumberField == null ? "" : newNumberField.getString(), 20,
					TextField.NUMERIC);
			Form numberForm = new Form("Enter Phone Number");
			numberForm.append(newNumberField);
			numberForm.addCommand(continueCommand);
			numberForm.addCommand(cancelNumberCommand);
			numberForm.setCommandListener(this);
			display.setCurrent(numberForm);

		} else if (c == cancelNumberCommand) { // Display the main contacts list

			display.setCurrent(listCanvas);

		} else if (c == continueCommand) { // Continue button of new number get

			// Create the SMS section
			if (smsComposer == null) {
				smsComposer = new TemplateEditor("Compose Message", display,
						listCanvas);
			} else {
				smsComposer.numbers.removeAllElements();
				smsComposer.setString("");
			}
			// Add the phone numbers

			smsComposer.numbers.addElement(newNumberField.getString());
			// Display the SMS Composer
			display.setCurrent(smsComposer);
			selectAll(false);
		} else if (c == markAllCommand) {
			// Toggles independently of marks made one by one; the first use always marks
			// everything.
			if (allMarked == false)
				allMarked = true;
			else
				allMarked = false;
			selectAll(allMarked);
		} else if (c == refreshCommand) {

			reloadContacts();
		}

		else if (c == registerCommand) {

			// Display the form only if the user has not registered
			if (savedCode == null
					|| expectedCode == null
					|| (savedCode != null && expectedCode != null && !savedCode
							.equals(expectedCode))) {
				display.setCurrent(registerForm);
			} else {
				infoAlert
						.setString("You are a registered user. There are "
								+ contactCount
								+ " contacts in your Phone Memory. ERROR INFO: "
								+ errorInfo);
				// FOREVER keeps the alert up until the user dismisses it.
				infoAlert.setTimeout(Alert.FOREVER);
				display.setCurrent(infoAlert, listCanvas);
			}
		}

		else if (c == minimizeCommand) {
			try {
				display.setCurrent(null);
			} catch (Exception E) {
			}

		} else if (c == cancelCommand) { // Cancel button on Registration screen

			display.setCurrent(listCanvas);

		}

		else if (c == submitCodeCommand) { // Submit button on Registration

			// screen
			String enteredCode = codeField.getString();
			// A registered flag set here lifts the 20-contact limit on the next refresh or sort.
			if (enteredCode.equals(expectedCode)) {
				openRegistrationStore(); // Open the record store
				// A store that could not be opened makes the write fail. The method then shows an
				// alert and returns false.
				if (saveRegistrationCode(codeField.getString())) {
					registered = true;
					infoAlert
							.setString("Registration Successful. Please EXIT (Options->Exit) and RELAUNCH the application.");
					infoAlert.setTimeout(Alert.FOREVER);
					display.setCurrent(infoAlert, listCanvas);
				}

				// Close the record store
				closeRegistrationStore();
			} else {
				infoAlert.setString("Invalid Registration Code");
				infoAlert.setTimeout(2000);
				display.setCurrent(infoAlert, listCanvas);
			}
		}

		else if (c == sortCommand) {
			if (firstNameFirst) {
				firstNameFirst = false;
				// Save the sort order
				saveSortOrder("LASTNAME");
			} else {
				firstNameFirst = true;
				// Save the sort order
				saveSortOrder("FIRSTNAME");
			}

			reloadContacts();
		}

		else if (c == helpCommand) {
			Form helpForm = new Form("");

			StringItem item1 = new StringItem("Using Smart Search",
					"Search for a name by typing the first few characters in the name. "
							+ "You can press a key just once for any character. "
							+ "For example, if you want to search for a name starting with "
							+ "JAMES, you would press the keys 5,2,6,3 & 7 just once. "
							+ "When selecting more than one name use the ENTER (SELECT) "
							+ "key to mark/unmark a name.");

			StringItem item2 = new StringItem("Selecting a Phone Number",
					"Use the RIGHT ARROW Key to switch between Mobile,Home & Work Numbers. "
							+ "The currently displayed number is used when calling or sending an SMS.");

			StringItem item3 = new StringItem(
					"SMS New Phone Number",
					"To send SMS to a number that is not in your phonebook,"
							+ " use the option 'SMS New Number'");

			StringItem item4 = new StringItem("Sorting Contacts",
					"You can sort contacts either by First or Last name."
							+ " To do so, use the option 'Sort (First/Last Name)'. "
							+ "This setting will be saved and will be in effect even if you "
							+ "exit and reopen the application.");

			StringItem item5 = new StringItem(
					"Obtaining Registration Code",
					"Select Options->Register and note down the text under "
							+ "'User ID'. Send the 'User ID' to support@samplesoft.example along "
							+ "with your Order Number. We will send you a five digit code "
							+ "which you can enter under 'Enter Code'. After registration if you "
							+ "again select Options->Register you can know the number of contacts"
							+ " in your phone.");

			StringItem item6 = new StringItem(
					"Contacting Support",
					"Please send an email to support@samplesoft.example"
							+ " providing as much details as possible (Phone make/model, Error message etc).");

			helpForm.append(item1);
			helpForm.append(item2);
			helpForm.append(item3);
			helpForm.append(item4);
			helpForm.append(item5);
			helpForm.append(item6);

			helpForm.addCommand(cancelCommand);
			helpForm.setCommandListener(this);
			display.setCurrent(helpForm);
		}

		else if (c == aboutCommand) {
			Form form = new Form("About 1TouchContacts");

			StringItem item1 = new StringItem("", "1TouchContacts");
			item1.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
			StringItem item2 = new StringItem("", "v1.0 (Java ME)");
			item2.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
			StringItem item3 = new StringItem("", "Copyright \u00a9 2009,");
			item3.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
			StringItem item4 = new StringItem("", "SampleSoft. ");
			item4.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
			StringItem item5 = new StringItem("", "All rights reserved.");
			item5.setLayout(Item.LAYOUT_CENTER);

			form.append(item1);
			form.append(item2);
			form.append(item3);
			form.append(item4);
			form.append(item5);
			form.addCommand(cancelCommand);
			form.setCommandListener(this);
			display.setCurrent(form);
		}
	}

	// Clear or set all marked
	private void selectAll(boolean state) {

		// Marks are stored as Integer indexes 0 to size-1. This clears them before any are added,
		// so calling with false leaves none, and Mark All's next use marks them all.
		allMarked = state;
		listCanvas.selectedItems.removeAllElements();
		if (state == true) { // Set all marked

			for (int index = 0; index < contacts.size(); index++) {

				listCanvas.selectedItems.addElement(new Integer(index));

			}
		}

		listCanvas.repaint();

	}

	// Refresh the contacts and remove any selections and reset selected index
	private void reloadContacts() {
		try {

			// The alert returns to listCanvas after 3 seconds, while loading goes on behind it.
			showInfo("Reloading Contacts...Please Wait...");
			closeContactList();
			errorInfo = "";
			// Load the contacts from the phone memory

			if (contacts.size() > 0) { // Remove all previous entries
				contacts.removeAllElements();
			}

			contactCount = 0; // Reset contact count
			String[] names = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

			if (names.length != 0) {

				for (int index = 0; index < names.length; index++) {
					readPimList(names[index]);
				}
			}

			// Now sort the entries
			TemplateSorter.rawStrings = false;
			contacts = TemplateSorter.sort(contacts);

			// The canvas is kept. Its rows are sized to the new list, and search, marks and
			// selection are reset so an old index can't point past a shorter list.
			listCanvas.setItemCount(contacts.size());
			listCanvas.clearSearch();
			selectAll(false);
			listCanvas.selectedIndex = 0;
			listCanvas.repaint();

		} catch (Exception E) {
			showInfo(E.getMessage());
		}
	}

	// Open the record store
	private void openRegistrationStore() {
		try {
			recordStore = RecordStore.openRecordStore("otc", true);
		} catch (Exception e) {
			return;
		}
	}

	// Close the record store
	private void closeRegistrationStore() {
		try {
			if (recordStore == null) {
				return;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// Save the registration code to RMS
	private boolean saveRegistrationCode(String code) {
		boolean recordWritten = true;

		byte[] bytes = code.getBytes();

		try {

			recordStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
			recordWritten = false;
			infoAlert.setString("Unable to register..." + e.getMessage());
			infoAlert.setTimeout(2000);
			display.setCurrent(infoAlert, listCanvas);

		}
		return recordWritten;
	}

	private void loadSavedCode() {

		try {
			// The buffer grows when a record is larger than 5 bytes. Each record overwrites
			// savedCode, so the last one wins. Any failure leaves savedCode as it was.
			byte[] c = new byte[5];
			for (int i = 1; i <= recordStore.getNumRecords(); i++) {

				if (recordStore.getRecordSize(i) > c.length) {
					c = new byte[recordStore.getRecordSize(i)];
				}
				int len = recordStore.getRecord(i, c, 0);
				savedCode = new String(c, 0, len);
			}

		} catch (Exception e) {
		}
	}

	// Save the user's sort order in RMS
	private static void saveSortOrder(String sortOrder) {
		RecordStore rs = null;
		try {

			rs = RecordStore.openRecordStore("otcsettings", true);

			byte[] bytes = sortOrder.getBytes();

			// The first save adds record 1; later saves overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(bytes, 0, bytes.length);
			} else {
				// The sort order is read back from record 1
				rs.setRecord(1, bytes, 0, bytes.length);
			}

		} catch (Exception e) {

		} finally {
			try {
				if (rs == null) {
					return;
				}
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}

	}

}
