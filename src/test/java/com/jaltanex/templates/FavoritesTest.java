/*
 * Tests the favourite messages list reached from the SMS composer, on a book holding one contact.
 * open() walks SMS then Favorites and keeps both screens, add() types each text into the Add New
 * box and expects to return to the same list, and restart() relaunches the MIDlet and reopens
 * both. Most tests add favourites, act, check the painted rows, then restart to show the change
 * was stored across launches.
 */
package com.jaltanex.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/**
 * The favourites in the SMS composer, reached as a user does: SMS from the contact list, then
 * Favorites.
 */
public class FavoritesTest {

	private static final String MIDLET = "com.jaltanex.templates.ContactsView";

	private TemplateEditor composer;
	private TemplateListCanvas favorites;

	@Before
	public void start() throws Exception {
		Phone.book("Ann;Lee;mobile:5550101");
		Phone.start(MIDLET);
		open();
	}

	/**
	 * The order matters: Favorites is a composer command, so SMS must come first.
	 */
	private void open() throws Exception {
		composer = (TemplateEditor) Phone.press("SMS");
		favorites = (TemplateListCanvas) Phone.press("Favorites");
	}

	private void restart() throws Exception {
		Phone.restart(MIDLET);
		open();
	}

	private void add(String... texts) throws Exception {
		for (String text : texts) {
			((TextBox) Phone.press("Add New")).setString(text);
			assertSame(favorites, Phone.press("Add"));
		}
	}

	private List<String> shown() throws Exception {
		return Phone.painted(favorites);
	}

	private void keys(int... codes) {
		for (int code : codes) {
			favorites.keyPressed(code);
		}
	}

	@Test
	public void favoritesOpenEmptyThenShowTheSavedOnesSortedIgnoringCase() throws Exception {
		// The list starts empty, and Edit with nothing to edit stays on it.
		assertEquals(Arrays.asList(), shown());
		assertSame(favorites, Phone.press("Edit"));
		add("call me", "Busy now", "at home");
		restart();
		// Order ignores case: "Busy now" sits between "at home" and "call me", although uppercase
		// B would come before both under plain character order.
		assertEquals(Arrays.asList("at home", "Busy now", "call me"), shown());
	}

	@Test
	public void addNewShowsTheTextInItsSortedPlaceAndKeepsIt() throws Exception {
		add("call me", "at home");
		add("Busy now");
		assertEquals(Arrays.asList("at home", "Busy now", "call me"), shown());
		restart();
		assertEquals(Arrays.asList("at home", "Busy now", "call me"), shown());
	}

	@Test
	public void editReplacesTheSelectedFavorite() throws Exception {
		add("Busy now", "call me", "at home");
		// Down focuses index 1, which is "Busy now" in sorted order, not the second text added.
		keys(Phone.DOWN);
		TextBox editor = (TextBox) Phone.press("Edit");
		assertEquals("Busy now", editor.getString());
		editor.setString("Zoom later");
		assertSame(favorites, Phone.press("Save"));
		// The edited text is sorted again, so "Zoom later" moves to the end.
		assertEquals(Arrays.asList("at home", "call me", "Zoom later"), shown());
		restart();
		assertEquals(Arrays.asList("at home", "call me", "Zoom later"), shown());
	}

	@Test
	public void deleteAsksAndRemovesTheSelectedFavoriteOnYes() throws Exception {
		add("Busy now", "call me", "at home");
		keys(Phone.DOWN);
		Phone.press("Delete");
		assertSame(favorites, Phone.press("No"));
		assertEquals(Arrays.asList("at home", "Busy now", "call me"), shown());
		assertEquals("Do you really wish to delete this message?", ((Alert) Phone.press("Delete")).getString());
		assertSame(favorites, Phone.press("Yes"));
		assertEquals(Arrays.asList("at home", "call me"), shown());
		restart();
		assertEquals(Arrays.asList("at home", "call me"), shown());
	}

	@Test
	public void smartSearchOverTheFavorites() throws Exception {
		add("Busy now", "call me", "at home");
		// Keys 2 and 8 match "at home" as AT; 7 then gives BUS, which only "Busy now" at index 1
		// matches. The next 2 matches no one and is dropped, and LEFT returns to AT.
		keys('2', '8');
		assertEquals(0, favorites.selectedIndex);
		assertEquals("AT", favorites.getTitle());
		keys('7');
		assertEquals(1, favorites.selectedIndex);
		assertEquals("BUS", favorites.getTitle());
		keys('2');
		assertEquals("BUS", favorites.getTitle());
		keys(Phone.LEFT);
		assertEquals(0, favorites.selectedIndex);
		assertEquals("AT", favorites.getTitle());
		keys(Phone.LEFT, Phone.LEFT);
		assertEquals(0, favorites.selectedIndex);
		assertEquals("", favorites.getTitle());
	}

	@Test
	public void insertAppendsTheMarkedFavoritesInTheOrderMarked() throws Exception {
		composer.setString("Hi, ");
		add("Busy now", "call me", "at home");
		// SELECT marks "call me" at index 2, then Mark/Unmark marks "at home" at index 0, so marks
		// are kept in the order made, not list order.
		keys(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.UP);
		Phone.press("Mark/Unmark");
		assertEquals(Arrays.asList(2, 0), favorites.markedItems);
		keys('2');
		assertSame(composer, Phone.press("Insert"));
		// Each marked favourite is appended with a trailing space in marking order; the search
		// typed just before Insert does not change what is inserted.
		assertEquals("Hi, call me at home ", composer.getString());
		assertSame(favorites, Phone.press("Favorites"));
		// Reopening shows the marks and the search title cleared.
		assertTrue(favorites.markedItems.isEmpty());
		assertEquals("", favorites.getTitle());
	}

	@Test
	public void insertCutsTheMessageAtTheComposersSize() throws Exception {
		composer.setString("Hi, ");
		StringBuffer favorite = new StringBuffer();
		// Grows in 13-character chunks until at least 170, ending at 182, so "Hi, " plus the
		// favourite exceeds the composer's 160 characters and is cut there.
		while (favorite.length() < 170) {
			favorite.append("running late ");
		}
		add(favorite.toString());
		keys(Phone.SELECT);
		assertSame(composer, Phone.press("Insert"));
		assertEquals(("Hi, " + favorite).substring(0, 160), composer.getString());
	}

	@Test
	public void marksFollowTheirFavoritesWhenOthersAreAddedOrDeleted() throws Exception {
		add("Busy now", "call me");
		// Marks "call me" at index 1; adding "at home" moves it to index 2 and the mark follows.
		// Up then focuses "Busy now", which is deleted, and Insert still yields only "call me ".
		keys(Phone.DOWN, Phone.SELECT);
		add("at home");
		assertEquals(Arrays.asList(2), favorites.markedItems);
		keys(Phone.UP);
		Phone.press("Delete");
		Phone.press("Yes");
		assertSame(composer, Phone.press("Insert"));
		assertEquals("call me ", composer.getString());
	}

	@Test
	public void helpShowsTheHelpTextAndCancelReturnsToTheComposer() throws Exception {
		// Help opened from the favourites list returns to the composer on Cancel, not to the list.
		StringItem help = (StringItem) ((Form) Phone.press("Help")).get(0);
		assertTrue(help.getText().startsWith("Search for a message by typing"));
		assertSame(composer, Phone.press("Cancel"));
	}
}
