/*
 * Stand-in for the phone's contact store (JSR-75 PIM), which MicroEmulator lacks. It holds one
 * contact list: the plain text phone book whose path the system property "pim.phonebook" gives.
 */
package javax.microedition.pim;

public final class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static final PIM instance = new PIM();

	private PIM() {
	}

	public static PIM getInstance() {
		return instance;
	}

	/**
	 * Names the phone book file, or no list when no phone book is set.
	 */
	public String[] listPIMLists(int pimListType) {
		String path = System.getProperty("pim.phonebook");
		if (pimListType != CONTACT_LIST || path == null) {
			return new String[0];
		}
		return new String[] { path };
	}

	/**
	 * Reads the phone book file of that name. The system property "pim.access" set to "denied"
	 * stands for a user who refuses the MIDlet access to the contacts.
	 */
	public ContactList openPIMList(int pimListType, int mode, String name) throws PIMException {
		if ("denied".equals(System.getProperty("pim.access"))) {
			throw new SecurityException("Access to the contacts is denied");
		}
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("No list of type " + pimListType);
		}
		return new ContactList(name);
	}
}
