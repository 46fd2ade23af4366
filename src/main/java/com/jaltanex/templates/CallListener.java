/*
 * Callback through which the search canvas passes its cursor index when a send or call key is
 * pressed.
 */
package com.jaltanex.templates;

public interface CallListener {
	public void onCallRequested(int index);
}
