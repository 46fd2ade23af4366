/*
 * Reads every phone-book list on the device into a shared vector of contacts, sorts it and shows
 * it on a search canvas from which the user calls or texts the number picked for each contact.
 * constructorMainApp does the setup in order: it checks for PIM support, derives a device ID,
 * reads a stored registration code and the sort setting from record stores, loads contacts, then
 * attaches the menu commands to the canvas and builds the register form. commandAction routes the
 * menu commands of the canvas and of every form built here; the SMS, mark, refresh and sort
 * branches all work on the contacts vector and the canvas's selectedItems. startApp and the exit
 * command each build a config table for the ad manager class, guarded by static flags so each of
 * those two flows starts at most once. Whether the stored code matches decides how many contacts
 * are loaded.
 */
package com.jaltanex.otc;

import java.util.Enumeration;
import java.util.Hashtable;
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
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.rms.RecordStore;

import com.jaltanex.templates.CallListener;
import com.jaltanex.templates.Checksum;
import com.jaltanex.templates.T9SearchCanvas;
import com.jaltanex.templates.TemplateEditor;
import com.jaltanex.templates.TemplateSorter;

/**
 * The MIDlet and the single listener for this app's screens: the canvas reports call requests
 * through onCallRequested, and every form here sends its commands to commandAction.
 */
public class ContactsView extends MIDlet implements CallListener, CommandListener {

    private Display display;

    /**
     * Starts as the same Vector object held by the templates ContactsView, so both names share one
     * list until a sort result is assigned to this field.
     */
    public static Vector contacts = com.jaltanex.templates.ContactsView.contacts;
    /**
     * Replaced by each loadContacts call; reloadContacts keeps the existing one and only resets
     * its count, search, marks and focus.
     */
    private T9SearchCanvas contactCanvas;

    /**
     * True gives names as "First Last", false as "Last, First"; saved as FIRSTNAME or LASTNAME in
     * the otcsettings store.
     */
    private boolean sortByFirstName;
    /**
     * While false, loadPIMList stops after 20 contacts in total; set at startup when the stored
     * code matches, or after a successful submit.
     */
    private boolean registered;
    private TemplateEditor composeBox;
    private String imei;
    private String platform;
    /**
     * The last record read from the otc store at startup; it is not updated by a submit in the
     * same session.
     */
    private String savedRegistrationCode;
    /**
     * Computed by Checksum from the device ID; stays null when no ID was found, so no entered code
     * can match.
     */
    private String expectedRegistrationCode;
    private RecordStore recordStore;
    private TextField codeField;
    private StringItem userIdItem;
    private Form registerForm;

    /**
     * Mirrors the state of Mark All so the command toggles; markAll also writes it, so SMS sending
     * resets it to false.
     */
    private boolean allMarked;

    /**
     * The list open during loadPIMList, held in a field so closePIMList can close it on any exit
     * path; null between loads.
     */
    private ContactList pimList;
    /**
     * Counts contacts read from all lists in one load and is reset only by loadContacts or
     * reloadContacts, including the one that ends an unregistered load.
     */
    private int contactCount;
    /**
     * Gathers exception messages from loadPIMList during one load and is shown in the alert for
     * registered users.
     */
    private String errorLog;

    /**
     * commandAction compares commands by identity, so the two Cancel commands and the two Register
     * commands lead to different branches despite sharing labels.
     */
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 0);
    private static final Command smsCommand = new Command("SMS", Command.BACK, 0);
    private static final Command markCommand = new Command("Mark/Unmark", Command.SCREEN, 0);
    private static final Command markAllCommand = new Command("Mark All/Unmark All", Command.SCREEN, 0);
    private static final Command sortCommand = new Command("Sort (First/Last Name)", Command.SCREEN, 0);
    private static final Command refreshCommand = new Command("Refresh", Command.SCREEN, 0);
    private static final Command registerCommand = new Command("Register", Command.SCREEN, 0);
    private static final Command minimizeCommand = new Command("Minimize", Command.SCREEN, 0);
    private static final Command helpCommand = new Command("Help", Command.SCREEN, 0);
    private static final Command aboutCommand = new Command("About", Command.SCREEN, 0);
    private static final Command cancelCommand = new Command("Cancel", Command.EXIT, 0);
    private static final Command submitRegisterCommand = new Command("Register", Command.BACK, 0);
    private static final Command smsNewNumberCommand = new Command("SMS New Number", Command.SCREEN, 0);
    private static final Command continueCommand = new Command("Continue", Command.BACK, 0);
    private static final Command cancelSmsCommand = new Command("Cancel", Command.EXIT, 0);

    private TextField phoneNumberField;
    /**
     * Replaced at startup by the first key code whose name matches a select key; the Mark command
     * passes it to the canvas as if that key were pressed.
     */
    public static int selectKeyCode = -5;
    private Alert alert;

    /**
     * Rebuilt before each ad manager is created; vservMidlet holds the MIDlet handed to that
     * manager.
     */
    static Hashtable configHashTable;
    static MIDlet vservMidlet;

    /**
     * Set once and never cleared in this class, so the start flow and the end flow each begin at
     * most once per run.
     */
    static boolean isStartInstanceRunning;
    static boolean isEndInstanceRunning;

    /**
     * Empty hook that startApp calls once the ad manager's startMainApp flag is set.
     */
    public void startMainApp() {
    }

    /**
     * Empty hook that pauseApp calls once the ad manager's startMainApp flag is set.
     */
    public void pauseMainApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyPaused();
    }

    /**
     * Builds the contact vector from every contact list on the device, sorts it and creates a new
     * canvas over it. Any exception shows an alert that returns to a canvas over what was read.
     */
    private void loadContacts() {
        try {
            errorLog = "";
            // Emptying the shared vector first keeps a reload from adding duplicates of every
            // contact.
            if (contacts.size() > 0) {
                contacts.removeAllElements();
            }
            contactCount = 0;
            String[] pimLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

            // With no lists the vector stays empty and the canvas is built over nothing.
            if (pimLists.length != 0) {
                for (int i = 0; i < pimLists.length; i++) {
                    loadPIMList(pimLists[i]);
                }
            }
            // The vector is sorted in place, and this must run before the canvas is built with it.
            TemplateSorter.rawStrings = false;
            contacts = TemplateSorter.sort(contacts);
            contactCanvas = new T9SearchCanvas("", contacts, display);
            contactCanvas.setListener(this);
        } catch (Exception e) {
            // The canvas is still built on failure because constructorMainApp adds commands to it
            // right after this returns.
            contactCanvas = new T9SearchCanvas("", contacts, display);
            contactCanvas.setListener(this);
            alert.setString(e.getMessage());
            alert.setTimeout(2000);
            display.setCurrent(alert, contactCanvas);
        }
    }

    /**
     * Opens one named list read-only, turns each entry into a templates Contact with a display
     * name and up to three numbers, and appends it. Failing to open the list skips it without a
     * message; a failure partway keeps the contacts already appended and records the message in
     * errorLog.
     */
    private void loadPIMList(String listName) {
        Enumeration items = null;
        boolean supportsCompoundNames = false;
        try {
            pimList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
            items = pimList.items();
        } catch (PIMException ex) {
            closePIMList();
            return;
        }

        PIMItem item = null;
        String name = "";
        String lastName = "";
        String firstName = "";
        String[] compoundName = null;

        // The compound NAME field is used whenever the list supports it; FORMATTED_NAME is read
        // only when it does not.
        if (pimList.isSupportedField(Contact.NAME)) {
            supportsCompoundNames = true;
        }

        try {
            while (items.hasMoreElements()) {
                name = "";
                compoundName = null;
                item = (Contact) items.nextElement();
                // a contact with no name value keeps an empty name
                if (supportsCompoundNames) {
                    if (item.countValues(Contact.NAME) > 0) {
                        compoundName = item.getStringArray(Contact.NAME, Contact.ATTR_NONE);
                    }
                } else if (item.countValues(Contact.FORMATTED_NAME) > 0) {
                    name = item.getString(Contact.FORMATTED_NAME, Contact.ATTR_NONE);
                }

                // Counted before the cutoff, so for an unregistered user the 21st contact raises
                // the count to 21 and stops before being appended; a later list then stops at its
                // first entry, keeping the total at 20.
                contactCount++;
                // unregistered copies only load the first contacts
                if (!registered && contactCount > 20) {
                    break;
                }
                com.jaltanex.templates.Contact contact = new com.jaltanex.templates.Contact();
                if (compoundName != null) {
                    // The name array is indexed by the NAME_FAMILY and NAME_GIVEN constants, read
                    // only when the list supports that element.
                    if (pimList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
                        lastName = compoundName[Contact.NAME_FAMILY];
                    }
                    if (pimList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
                        firstName = compoundName[Contact.NAME_GIVEN];
                    }
                    // Example: given "Ann" and family "Lee" give "Ann Lee" here and "Lee, Ann" in
                    // the other branch; given "Ann" alone gives "Ann " with a trailing space here
                    // and "Ann" in the other branch.
                    if (sortByFirstName) {
                        if (firstName != null && firstName.length() > 0) {
                            name = firstName + " ";
                        }
                        if (lastName != null && lastName.length() > 0) {
                            name += lastName;
                        }
                    } else {
                        if (lastName != null && lastName.length() > 0) {
                            name = lastName;
                        }
                        if (firstName != null && firstName.length() > 0) {
                            if (name.length() > 0) {
                                name += ", " + firstName;
                            } else {
                                name = firstName;
                            }
                        }
                    }
                }
                contact.name = name;
                // kind comes from the first number tagged mobile, home or work, whichever
                // appears first. A later number of the same type replaces the stored number but
                // not the preference.
                boolean kindChosen = false;
                // Attributes are compared with ==, so only a number tagged with exactly one of the
                // three attributes matches a branch; any other combination reaches the last
                // branch.
                for (int i = 0; i < item.countValues(Contact.TEL); i++) {
                    if (item.getAttributes(Contact.TEL, i) == Contact.ATTR_MOBILE) {
                        contact.mobile = item.getString(Contact.TEL, i);
                        if (!kindChosen) {
                            contact.kind = "M";
                            kindChosen = true;
                        }
                    } else if (item.getAttributes(Contact.TEL, i) == Contact.ATTR_HOME) {
                        contact.home = item.getString(Contact.TEL, i);
                        if (!kindChosen) {
                            contact.kind = "H";
                            kindChosen = true;
                        }
                    } else if (item.getAttributes(Contact.TEL, i) == Contact.ATTR_WORK) {
                        contact.work = item.getString(Contact.TEL, i);
                        if (!kindChosen) {
                            contact.kind = "W";
                            kindChosen = true;
                        }
                    } else {
                        // Numbers with other tags overwrite the mobile number without choosing
                        // kind.
                        contact.mobile = item.getString(Contact.TEL, i);
                    }
                }
                // Appended even with an empty name or no numbers.
                contacts.addElement(contact);
            }
        } catch (Exception e) {
            // The first failure ends the loop for this list; the list is still closed below.
            errorLog += e.getMessage();
        }

        closePIMList();
    }

    /**
     * Close errors are ignored and the field is always cleared, so a second call does nothing.
     */
    private void closePIMList() {
        if (pimList != null) {
            try {
                pimList.close();
            } catch (PIMException pimException) {
            }
        }
        pimList = null;
    }

    /**
     * Dials the number matching the contact's kind. Any type other than M or H falls
     * through to the work number.
     */
    public final void onCallRequested(int contactIndex) {
        String numberToCall = "";
        try {
            // contactIndex must be a valid index into contacts, the same vector the canvas was
            // built over.
            com.jaltanex.templates.Contact selectedContact = (com.jaltanex.templates.Contact) contacts.elementAt(contactIndex);
            if (selectedContact.kind.equals("M")) {
                numberToCall = selectedContact.mobile;
            } else if (selectedContact.kind.equals("H")) {
                numberToCall = selectedContact.home;
            } else {
                numberToCall = selectedContact.work;
            }

            // The tel: URL asks the device to place the call; if the request cannot be handled,
            // the message and the number are shown instead.
            platformRequest("tel:" + numberToCall);
        } catch (ConnectionNotFoundException e) {
            showInfo(e.getMessage() + " " + numberToCall);
        }
    }

    /**
     * Shows a three-second alert that then returns to the contact canvas.
     */
    private void showInfo(String info) {
        Alert infoAlert = new Alert("Info", info, null, AlertType.INFO);
        infoAlert.setTimeout(3000);
        display.setCurrent(infoAlert, contactCanvas);
    }

    /**
     * Dispatches on the identity of the command, whatever screen sent it.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            // The list is closed before the end flow starts; a repeated exit while that flow is
            // running does nothing more.
            vservMidlet = this;
            closePIMList();
            if (isEndInstanceRunning) {
                return;
            }
            isEndInstanceRunning = true;
            // The end flow uses the staticAd_end.txt template; the other entries match the start
            // flow's table.
            configHashTable = new Hashtable<String, String>();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");
            VservManager vservManager = new VservManager(vservMidlet, configHashTable);
            vservManager.showAtEnd();
        } else if (c == smsCommand && contacts.size() > 0) { // an empty list has no one to send to
            // The compose editor is built once and reused; its numbers and text are cleared so
            // nothing carries over from the last message.
            if (composeBox == null) {
                composeBox = new TemplateEditor("Compose Message", display, contactCanvas);
            } else {
                composeBox.numbers.removeAllElements();
                composeBox.setString("");
            }

            // Read up front but used only when nothing is marked.
            com.jaltanex.templates.Contact selectedContact = (com.jaltanex.templates.Contact) contacts.elementAt(contactCanvas.selectedIndex);
            String numberForSMS;
            // Marks take precedence over focus: with marks on indices 2 and 5, two numbers are
            // added in mark order and the focused contact is ignored.
            if (contactCanvas.selectedItems.size() != 0) {
                for (int i = 0; i < contactCanvas.selectedItems.size(); i++) {
                    //get the index of each selected contact
                    int selectedIndex = ((Integer) contactCanvas.selectedItems.elementAt(i)).intValue();
                    selectedContact = (com.jaltanex.templates.Contact) contacts.elementAt(selectedIndex);
                    // Same kind rule as onCallRequested: M picks mobile, H home, anything else
                    // work.
                    if (selectedContact.kind.equals("M")) {
                        numberForSMS = selectedContact.mobile;
                    } else if (selectedContact.kind.equals("H")) {
                        numberForSMS = selectedContact.home;
                    } else {
                        numberForSMS = selectedContact.work;
                    }
                    composeBox.numbers.addElement(numberForSMS);
                }
            } else {
                if (selectedContact.kind.equals("M")) {
                    numberForSMS = selectedContact.mobile;
                } else if (selectedContact.kind.equals("H")) {
                    numberForSMS = selectedContact.home;
                } else {
                    numberForSMS = selectedContact.work;
                }

                composeBox.numbers.addElement(numberForSMS);
            }
            display.setCurrent(composeBox);
            // Marks are cleared after the editor is shown, so the next SMS starts from the focused
            // contact.
            markAll(false);
        } else if (c == markCommand) {
            contactCanvas.keyPressed(selectKeyCode);
        } else if (c == smsNewNumberCommand) {
            // A new field for each form, as an item belongs to one form; the previously entered
            // number is still shown the next time.
            phoneNumberField = new TextField("", phoneNumberField == null ? "" : phoneNumberField.getString(), 20,
                    TextField.NUMERIC);
            Form enterNumberForm = new Form("Enter Phone Number");
            enterNumberForm.append(phoneNumberField);
            enterNumberForm.addCommand(continueCommand);
            enterNumberForm.addCommand(cancelSmsCommand);
            enterNumberForm.setCommandListener(this);
            display.setCurrent(enterNumberForm);
        } else if (c == cancelSmsCommand) {
            display.setCurrent(contactCanvas);
        } else if (c == continueCommand) {
            if (composeBox == null) {
                composeBox = new TemplateEditor("Compose Message", display, contactCanvas);
            } else {
                composeBox.numbers.removeAllElements();
                composeBox.setString("");
            }
            composeBox.numbers.addElement(phoneNumberField.getString());
            display.setCurrent(composeBox);
            markAll(false);
        } else if (c == markAllCommand) {
            if (!allMarked) {
                allMarked = true;
            } else {
                allMarked = false;
            }
            markAll(allMarked);
        } else if (c == refreshCommand) {
            reloadContacts();
        } else if (c == registerCommand) {
            // savedRegistrationCode is read only at startup, so after registering in this session
            // the register form still appears until the app is relaunched.
            if (savedRegistrationCode != null && expectedRegistrationCode != null && savedRegistrationCode.equals(expectedRegistrationCode)) {
                alert.setString("You are a registered user. There are " + contactCount + " contacts in your Phone Memory. "
                        + "ERROR INFO: " + errorLog);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert, contactCanvas);
            } else {
                display.setCurrent(registerForm);
            }
        } else if (c == minimizeCommand) {
            // In MIDP, a null displayable asks the device to send the application to the
            // background.
            try {
                display.setCurrent(null);
            } catch (Exception e) {
            }

        } else if (c == cancelCommand) {
            display.setCurrent(contactCanvas);
        } else if (c == submitRegisterCommand) {
            // An expected code of null never equals the entered text, so without a device ID every
            // code is rejected.
            if (codeField.getString().equals(expectedRegistrationCode)) {
                openRecordStore();
                if (saveRegistration(codeField.getString())) {
                    // Takes effect on the next Refresh or Sort, which then load all contacts.
                    registered = true;
                    alert.setString("Registration Successful. Please EXIT (Options->Exit) and RELAUNCH the application.");
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert, contactCanvas);
                }
                // The store is closed whether or not the save worked.
                closeRecordStore();
            } else {
                alert.setString("Invalid Registration Code");
                alert.setTimeout(2000);
                display.setCurrent(alert, contactCanvas);
            }
        } else if (c == sortCommand) {
            // Toggles and saves the setting, then reloads, because display names are built in the
            // chosen format only while contacts are read.
            if (sortByFirstName) {
                sortByFirstName = false;
                saveSortSetting("LASTNAME");
            } else {
                sortByFirstName = true;
                saveSortSetting("FIRSTNAME");
            }

            reloadContacts();
        } else if (c == helpCommand) {
            // The help and about forms use cancelCommand, which returns to the canvas.
            Form helpForm = new Form("");

            StringItem usingSmartSearchItem = new StringItem("Using Smart Search", "Search for a name by typing the first few "
                    + "characters in the name. You can press a key just once for any character. For example, if you want to "
                    + "search for a name starting with JAMES, you would press the keys 5,2,6,3 & 7 just once. When selecting "
                    + "more than one name use the ENTER (SELECT) key to mark/unmark a name.");
            StringItem selectingPhoneNumberItem = new StringItem("Selecting a Phone Number",
                    "Use the RIGHT ARROW Key to switch between Mobile,Home & Work Numbers. The currently displayed number is used "
                    + "when calling or sending an SMS.");
            StringItem smsNewNumberItem = new StringItem("SMS New Phone Number",
                    "To send SMS to a number that is not in your phonebook, use the option 'SMS New Number'");
            StringItem sortingContactsItem = new StringItem("Sorting Contacts",
                    "You can sort contacts either by First or Last name. To do so, use the option 'Sort (First/Last Name)'. "
                    + "This setting will be saved and will be in effect even if you exit and reopen the application.");
            StringItem obtainingRegCode = new StringItem("Obtaining Registration Code", "Select Options->Register and note down "
                    + "the text under 'User ID'. Send the 'User ID' to support@appvendor along with your Order Number. We "
                    + "will send you a five digit code which you can enter under 'Enter Code'. After registration if you again"
                    + " select Options->Register you can know the number of contacts in your phone.");
            StringItem contactingSupport = new StringItem("Contacting Support", "Please send an email to support@appvendor.example "
                    + "providing as much details as possible (Phone make/model, Error message etc).");

            helpForm.append(usingSmartSearchItem);
            helpForm.append(selectingPhoneNumberItem);
            helpForm.append(smsNewNumberItem);
            helpForm.append(sortingContactsItem);
            helpForm.append(obtainingRegCode);
            helpForm.append(contactingSupport);
            helpForm.addCommand(cancelCommand);
            helpForm.setCommandListener(this);
            display.setCurrent(helpForm);
        } else if (c == aboutCommand) {
            Form aboutForm = new Form("About QuickContacts");

            StringItem productName = new StringItem("", "QuickContacts");
            productName.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            StringItem versionNumber = new StringItem("", "v1.0 (Java ME)");
            versionNumber.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            StringItem copyright = new StringItem("", "Copyright \u00A9 2009,");
            copyright.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            StringItem company = new StringItem("", "AppVendor. ");
            company.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            StringItem allRightsReserved = new StringItem("", "All rights reserved.");
            allRightsReserved.setLayout(Item.LAYOUT_CENTER);

            aboutForm.append(productName);
            aboutForm.append(versionNumber);
            aboutForm.append(copyright);
            aboutForm.append(company);
            aboutForm.append(allRightsReserved);
            aboutForm.addCommand(cancelCommand);
            aboutForm.setCommandListener(this);
            display.setCurrent(aboutForm);
        }
    }

    /**
     * Clears all marks and, if requested, marks every index from 0 to size-1 of the current
     * vector. Mark All's next use then does the opposite.
     */
    private void markAll(boolean mark) {
        allMarked = mark;
        contactCanvas.selectedItems.removeAllElements();
        if (mark) {
            for (int i = 0; i < contacts.size(); i++) {
                // Stores Integer indices, the same form the SMS branch unwraps.
                contactCanvas.selectedItems.addElement(new Integer(i));
            }
        }
        contactCanvas.repaint();
    }

    /**
     * Same load as loadContacts but keeps the existing canvas, clears the marks and moves focus
     * back to the first entry.
     */
    private void reloadContacts() {
        try {
            // The info alert goes up first; after its timeout it returns to the canvas.
            showInfo("Reloading Contacts...Please Wait...");
            // Closes any list left open before reading again.
            closePIMList();
            errorLog = "";
            if (contacts.size() > 0) {
                contacts.removeAllElements();
            }
            contactCount = 0;
            String[] pimLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
            if (pimLists.length != 0) {
                for (int i = 0; i < pimLists.length; i++) {
                    loadPIMList(pimLists[i]);
                }
            }

            TemplateSorter.rawStrings = false;
            contacts = TemplateSorter.sort(contacts);
            // The canvas is told the new count.
            contactCanvas.setItemCount(contacts.size());
            contactCanvas.clearSearch();
            markAll(false);
            contactCanvas.selectedIndex = 0;
            contactCanvas.repaint();
        } catch (Exception e) {
            // A failure leaves the vector with what was read before the error.
            showInfo(e.getMessage());
        }
    }

    /**
     * Opens or creates the otc store; a failed open leaves the field as it was, and
     * saveRegistration's catch then reports the error.
     */
    private void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("otc", true);
        } catch (Exception ex) {
        }
    }

    /**
     * The field is not cleared, so it may still refer to a closed store.
     */
    private void closeRecordStore() {
        try {
            if (recordStore == null) {
                return;
            }

            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Each success appends a new record, so the store can hold several codes; loadRegistrationCode
     * keeps the last one it reads.
     */
    private boolean saveRegistration(String registrationCode) {
        byte[] codeByteArray = registrationCode.getBytes();
        try {
            recordStore.addRecord(codeByteArray, 0, codeByteArray.length);
            return true;
        } catch (Exception ex) {
            alert.setString("Unable to register..." + ex.getMessage());
            alert.setTimeout(2000);
            display.setCurrent(alert, contactCanvas);
        }

        return false;
    }

    /**
     * Reads record IDs 1 up to the record count, growing the buffer for records longer than five
     * bytes. Each record replaces savedRegistrationCode, so the last readable one wins; any
     * exception ends the scan and keeps the code read so far.
     */
    private void loadRegistrationCode() {
        try {
            byte[] codeByteArray = new byte[5];
            int len = 0;
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                if (recordStore.getRecordSize(i) > codeByteArray.length) {
                    codeByteArray = new byte[recordStore.getRecordSize(i)];
                }
                len = recordStore.getRecord(i, codeByteArray, 0);
                this.savedRegistrationCode = new String(codeByteArray, 0, len);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes to record 1 so that there is only ever one sort record; errors are ignored, so the
     * choice may last only in memory for this run.
     */
    private static void saveSortSetting(String sortSetting) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("otcsettings", true);
            byte[] sortSettingByteArray = sortSetting.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(sortSettingByteArray, 0, sortSettingByteArray.length);
            } else {
                // the setting is kept in the first record, which is also the one read at startup
                recordStore.setRecord(1, sortSettingByteArray, 0, sortSettingByteArray.length);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Forwards the pause only after the ad manager has set its startMainApp flag.
     */
    public void pauseApp() {
        if (VservManager.startMainApp == false) {
            return;
        }
        pauseMainApp();
    }

    /**
     * Resets every field to its default on each call, then runs the startup sequence; the order
     * matters because loadPIMList reads registered and sortByFirstName, and commands can only be
     * added once the canvas exists.
     */
    public void constructorMainApp() {
        sortByFirstName = true;
        registered = false;
        composeBox = null;
        imei = null;
        platform = null;
        savedRegistrationCode = null;
        expectedRegistrationCode = null;
        recordStore = null;
        codeField = new TextField("Enter Code: ", "", 5, TextField.NUMERIC);
        registerForm = new Form("");
        allMarked = false;
        contactCount = 0;
        errorLog = "";
        phoneNumberField = null;
        alert = new Alert("Info", "", null, AlertType.INFO);
        display = Display.getDisplay(this);

        try {
            // A null PIM version means the device has no PIM API; the app then shows a notice and
            // enters the end flow without loading contacts.
            String pimVersion = System.getProperty("microedition.pim.version");
            if (pimVersion == null) {
                alert.setString("This Phone is not compatible with QuickContacts!");
                alert.setTimeout(2000);
                display.setCurrent(alert, null);

                vservMidlet = this;
                if (isEndInstanceRunning) {
                    return;
                }
                isEndInstanceRunning = true;
                configHashTable = new Hashtable<String, String>();
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                configHashTable.put("viewMandatory", "true");
                configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                configHashTable.put("showAds", "true");
                VservManager vservManager = new VservManager(vservMidlet, configHashTable);
                vservManager.showAtEnd();
                return;
            }
        } catch (Exception ex) {

            // Any exception during the PIM check takes the same end path.
            vservMidlet = this;
            if (isEndInstanceRunning) {
                return;
            }
            isEndInstanceRunning = true;
            configHashTable = new Hashtable<String, String>();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");
            VservManager vservManager = new VservManager(vservMidlet, configHashTable);
            vservManager.showAtEnd();

            return;
        }
        try {
            // The device ID comes from a vendor-specific system property chosen by the platform
            // name prefix; for unknown platforms a name longer than ten characters gives its first
            // nine, so a 12-character name yields 9 characters, while a 10-character name is kept
            // whole.
            platform = System.getProperty("microedition.platform");
            platform = platform.toLowerCase();
            if (platform != null && platform.length() > 0) {
                if (platform.startsWith("siemens")) {
                    imei = System.getProperty("com.siemens.IMEI");
                } else if (platform.startsWith("samsung")) {
                    imei = System.getProperty("com.samsung.imei");
                } else if (platform.startsWith("sonyericsson")) {
                    imei = System.getProperty("com.sonyericsson.imei");
                } else if (platform.startsWith("motorola")) {
                    imei = System.getProperty("IMEI");
                    if (imei == null || imei.length() == 0) {
                        imei = System.getProperty("com.motorola.IMEI");
                    }
                } else if (platform.startsWith("nokia")) {
                    imei = System.getProperty("phone.imei");
                    if (imei == null || imei.length() == 0) {
                        imei = System.getProperty("com.nokia.IMEI");
                    }
                    if (imei == null || imei.length() == 0) {
                        imei = System.getProperty("com.nokia.mid.imei");
                    }

                } else if (platform.length() > 10) {
                    imei = platform.substring(0, 9);
                } else {
                    imei = platform;
                }

            }
        } catch (Exception e) {
        }

        // Used when the vendor property was missing: the same platform-name rule supplies the ID.
        if (imei == null && platform != null && platform.length() > 0) {
            if (platform.length() > 10) {
                imei = platform.substring(0, 9);
            } else {
                imei = platform;
            }
        }

        // The stored code must be read before the comparison below.
        openRecordStore();
        if (recordStore != null) {
            loadRegistrationCode();
            closeRecordStore();
        }

        // registered becomes true only when the code stored from an earlier run matches the
        // checksum of this ID.
        if (imei != null && imei.length() > 0) {
            expectedRegistrationCode = Checksum.checksum(imei);
            if (expectedRegistrationCode.equals(savedRegistrationCode)) {
                registered = true;
            }
        }

        //load sort setting from persistent storage
        RecordStore recordStore = null;
        // First-name sorting is the default when the store is empty or cannot be read; only the
        // exact text FIRSTNAME in record 1 selects it otherwise.
        try {
            recordStore = RecordStore.openRecordStore("otcsettings", true);
            if (recordStore.getNumRecords() == 0) {
                sortByFirstName = true;
            } else {
                byte[] sortSettingByteArray = new byte[recordStore.getRecordSize(1)];
                int len = recordStore.getRecord(1, sortSettingByteArray, 0);
                String sortSetting = new String(sortSettingByteArray, 0, len);
                if (sortSetting.equals("FIRSTNAME")) {
                    sortByFirstName = true;
                } else {
                    sortByFirstName = false;
                }
            }
        } catch (Exception e) {
            sortByFirstName = true;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        // Runs after registered and sortByFirstName are set, since loading reads both.
        loadContacts();

        // loadContacts always leaves a canvas, so these calls have an object to work on.
        contactCanvas.addCommand(markCommand);
        contactCanvas.addCommand(markAllCommand);
        contactCanvas.addCommand(smsNewNumberCommand);
        contactCanvas.addCommand(sortCommand);
        contactCanvas.addCommand(refreshCommand);
        contactCanvas.addCommand(registerCommand);
        contactCanvas.addCommand(minimizeCommand);
        contactCanvas.addCommand(helpCommand);
        contactCanvas.addCommand(aboutCommand);
        contactCanvas.addCommand(exitCommand);
        contactCanvas.addCommand(smsCommand);
        contactCanvas.setCommandListener(this);


        display.setCurrent(contactCanvas);
        // Shows the device ID the user must quote to get a code; it may be null when none was
        // found.
        userIdItem = new StringItem("User ID: ", imei);
        registerForm.append(userIdItem);
        registerForm.append(codeField);
        registerForm.addCommand(cancelCommand);
        registerForm.addCommand(submitRegisterCommand);
        registerForm.setCommandListener(this);
        // Asks the canvas for the name of every code from -50 to 99 and takes the first whose name
        // starts with SELECT, MIDDLE or ENTER; codes with no name raise an exception and are
        // skipped, and the default stays if none match.
        for (int i = -50; i < 100; i++) {
            try {
                String keyName = contactCanvas.getKeyName(i).toUpperCase();
                if (keyName.startsWith("SELECT") || keyName.startsWith("MIDDLE") || keyName.startsWith("ENTER")) {
                    selectKeyCode = i;
                    break;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The startApp() method should contain the actions we want the MIDlet to execute when started.
     */
    protected void startApp() {
        // Once the manager's flag is set, a restart only calls the empty startMainApp hook.
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }
        // Only the first call builds the start config; later calls before the flag is set return
        // at once.
        if (isStartInstanceRunning) {
            return;
        }
        isStartInstanceRunning = true;
        configHashTable = new Hashtable<String, String>();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");

        // The manager receives this MIDlet and the table and starts the start-of-app flow.
        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtStart();
    }
}
