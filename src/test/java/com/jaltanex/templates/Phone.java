package com.jaltanex.templates;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless mode, as the host starts it, on a phone book of the
 * test's own, and works its screens as a user would: keys, menu commands by their labels, what a
 * canvas paints, and what the host and the SMS network stand-in print.
 */
public final class Phone {

	public static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SEND = -10;

	private static final File home;
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		try {
			home = Files.createTempDirectory("phone").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// the record stores live under the user's home
		System.setProperty("user.home", home.getPath());
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
	}

	private Phone() {
	}

	/** Writes the phone book, one contact a line, that the contact store stand-in reads. */
	public static void book(String... contacts) throws IOException {
		File file = new File(home, "phonebook.txt");
		OutputStream out = new FileOutputStream(file);
		out.write(String.join("\n", contacts).getBytes(StandardCharsets.UTF_8));
		out.close();
		System.setProperty("pim.phonebook", file.getPath());
	}

	/** Starts the MIDlet on the phone profile with no saved records, and returns its first screen. */
	public static Displayable start(String midlet) throws Exception {
		delete(new File(home, ".microemulator"));
		return restart(midlet);
	}

	/** Starts the MIDlet again, keeping the record stores of the last run. */
	public static Displayable restart(String midlet) throws Exception {
		launch("--device", "stubs/device.xml", midlet);
		for (int i = 0; i < 100 && current() == null; i++) {
			Thread.sleep(50);
		}
		return current();
	}

	/** Starts the MIDlet on MicroEmulator's default device, which reports no PIM version. */
	public static void startWithoutPim(String midlet) {
		// the emulator leaves the last device's properties set
		System.clearProperty("microedition.pim.version");
		launch(midlet);
	}

	private static void launch(String... args) {
		List<String> all = new ArrayList<String>();
		all.add("--usesystemclassloader");
		all.add("--rms");
		all.add("file");
		for (String arg : args) {
			all.add(arg);
		}
		Headless.main(all.toArray(new String[0]));
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Waits until the host has handled what was asked of it, and returns the screen shown. */
	public static Displayable settled() throws InterruptedException {
		final Object done = new Object();
		synchronized (done) {
			Display.getDisplay(midlet()).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(5000);
		}
		return current();
	}

	public static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/** Chooses the menu command of that label on the screen shown. */
	public static Displayable press(String label) throws Exception {
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(screen)) {
			if (((Command) command).getLabel().equals(label)) {
				((CommandListener) listener.invoke(screen)).commandAction((Command) command, screen);
				return settled();
			}
		}
		throw new AssertionError("No command " + label + " on " + screen);
	}

	/** The text that the canvas draws, in order. */
	public static List<String> painted(Canvas canvas) throws Exception {
		final List<String> texts = new ArrayList<String>();
		Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(canvas, new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
			}

			public void setColor(int rgb) {
			}

			public void setFont(Font font) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}
		});
		return texts;
	}

	/** Waits until standard output holds the text, and returns and forgets all printed so far. */
	public static String printed(String expected) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (printed) {
				String text = new String(printed.toByteArray(), StandardCharsets.UTF_8);
				if (text.contains(expected) || i == 99) {
					printed.reset();
					return text;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
