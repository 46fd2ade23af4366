// Stand-in for the ad SDK that starts and ends the otc MIDlet; it shows no ad.
package com.jaltanex.otc;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

	/** Set once the start flow has handed over to the MIDlet. */
	public static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	/** Starts the MIDlet's own application at once, where the SDK would first show its ad. */
	public void showAtStart() {
		startMainApp = true;
		((ContactsView) midlet).constructorMainApp();
		((ContactsView) midlet).startMainApp();
	}

	/** Ends the MIDlet at once, where the SDK would first show its ad. */
	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
