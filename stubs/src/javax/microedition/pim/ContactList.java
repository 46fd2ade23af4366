/*
 * Stand-in for the JSR-75 contact list: see PIM. It reads a plain text phone book, one contact
 * a line: given name;family name;then numbers, each tagged mobile, home, work or other, as in
 * "Ann;Lee;mobile:5550101;home:5550102". Blank lines and lines starting with '#' are skipped. A
 * contact with neither name has no NAME value, as on a phone.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public final class ContactList {

	private final Vector contacts = new Vector();

	ContactList(String path) throws PIMException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() > 0 && !line.startsWith("#")) {
						contacts.addElement(new Entry(line.split(";", -1)));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new PIMException("Cannot read the phone book " + path + ": " + e.getMessage());
		}
	}

	public Enumeration items() throws PIMException {
		return contacts.elements();
	}

	public boolean isSupportedField(int field) {
		return field == Contact.NAME || field == Contact.TEL;
	}

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
		return stringArrayField == Contact.NAME
				&& (arrayElement == Contact.NAME_FAMILY || arrayElement == Contact.NAME_GIVEN);
	}

	public void close() throws PIMException {
	}

	private static final class Entry implements Contact {

		private final String[] name = new String[5];
		private final Vector numbers = new Vector();
		private final Vector types = new Vector();

		Entry(String[] parts) throws PIMException {
			name[NAME_GIVEN] = parts[0].trim();
			name[NAME_FAMILY] = parts.length > 1 ? parts[1].trim() : "";
			for (int i = 2; i < parts.length; i++) {
				int colon = parts[i].indexOf(':');
				String tag = parts[i].substring(0, colon + 1).trim();
				int type;
				if (tag.equals("mobile:")) {
					type = ATTR_MOBILE;
				} else if (tag.equals("home:")) {
					type = ATTR_HOME;
				} else if (tag.equals("work:")) {
					type = ATTR_WORK;
				} else if (tag.equals("other:")) {
					type = ATTR_OTHER;
				} else {
					throw new PIMException("Number without a known tag: " + parts[i]);
				}
				numbers.addElement(parts[i].substring(colon + 1).trim());
				types.addElement(new Integer(type));
			}
		}

		public String getString(int field, int index) {
			if (field == TEL) {
				return (String) numbers.elementAt(index);
			}
			throw new IllegalArgumentException("Field not supported: " + field);
		}

		public String[] getStringArray(int field, int index) {
			if (field != NAME) {
				throw new IllegalArgumentException("Field not supported: " + field);
			}
			if (countValues(NAME) == 0) {
				throw new IndexOutOfBoundsException("No name stored");
			}
			return name;
		}

		public int countValues(int field) {
			if (field == NAME) {
				return name[NAME_GIVEN].length() + name[NAME_FAMILY].length() > 0 ? 1 : 0;
			}
			return field == TEL ? numbers.size() : 1;
		}

		public int getAttributes(int field, int index) {
			return ((Integer) types.elementAt(index)).intValue();
		}
	}
}
