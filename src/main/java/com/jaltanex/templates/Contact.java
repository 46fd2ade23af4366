package com.jaltanex.templates;

/**
 * One entry of the contact list: the shown name, its three numbers and the type of the number
 * shown, "M", "H" or "W".
 */
public class Contact {

	public String name;
	public String mobile = "";
	public String home = "";
	public String work = "";
	/**
	 * kind picks which number is dialled or messaged. M picks mobile, H picks home, and any other
	 * value picks work.
	 */
	public String kind = "M";

	public Contact() {
	}
}
