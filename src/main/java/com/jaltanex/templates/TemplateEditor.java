/*
 * Composes a text message of up to 160 characters and runs the screens around it: a favourites
 * list, boxes to add and edit templates, a delete confirmation, a help page and a number entry
 * form. Every screen sends its commands to the single commandAction, which tells them apart by the
 * identity of the static Command objects and then picks the next screen. The favourites canvas and
 * the two template boxes are built on first use and then reused, so the canvas keeps its loaded
 * templates between visits. Numbers confirmed in the form collect in numbers, and Send passes them
 * with the text to SmsSender before going back to returnScreen.
 */
package com.jaltanex.templates;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Use this class when constructing a new text message
 */
public final class TemplateEditor extends TextBox implements CommandListener {

////////////////////////////////// STATIC SCREEN COMMANDS //////////////////////////////////
	
	private static final Command cancelCommand = new Command("Cancel", Command.EXIT, 0);
	/**
	 * The type (BACK, EXIT, SCREEN) only hints to the device where to place each command;
	 * commandAction goes by object identity, not by label or type.
	 */
	private static final Command sendCommand = new Command("Send", Command.BACK, 0);
	private static final Command favoritesCommand = new Command("Favorites", Command.SCREEN, 0);
	
	/**
	 * Several commands share a label such as "Cancel" but are distinct objects, so each one leads
	 * to a different screen.
	 */
	private static final Command cancelListCommand = new Command("Cancel", Command.EXIT, 0);
	private static final Command insertCommand = new Command("Insert", Command.BACK, 0);
	private static final Command addNewCommand = new Command("Add New", Command.SCREEN, 0);
	private static final Command editCommand = new Command("Edit", Command.SCREEN, 0);
	private static final Command deleteCommand = new Command("Delete", Command.SCREEN, 0);
	private static final Command addTextCommand = new Command("Add", Command.BACK, 0);
	private static final Command saveCommand = new Command("Save", Command.BACK, 0);
	private static final Command cancelEditCommand = new Command("Cancel", Command.EXIT, 0);
	private static final Command markCommand = new Command("Mark/Unmark", Command.SCREEN, 0);
	private static final Command helpCommand = new Command("Help", Command.SCREEN, 0);

	private static final Command addNumberCommand = new Command("Add Number", Command.SCREEN, 0);
	private static final Command confirmAddNumberCommand = new Command("Add", Command.BACK, 0);
	private static final Command cancelNumberCommand = new Command("Cancel", Command.EXIT, 0);
	
	private static final Command yesCommand = new Command("Yes", Command.BACK, 0);
	private static final Command noCommand = new Command("No", Command.EXIT, 0);
	

////////////////////////////////////// VARIABLES //////////////////////////////////////
	
	private Display display;
	/**
	 * Shown after Send or Cancel; the editor never leaves this screen by any other route.
	 */
	private Displayable returnScreen;
	/**
	 * Recipients for Send, one entry per confirmed number form; nothing in this class removes
	 * entries, so they build up over the editor's life.
	 */
	public Vector numbers = new Vector();
	
	/**
	 * Built on the first Favorites command and kept, so its constructor loads templates from the
	 * store only once.
	 */
	private TemplateListCanvas templateList = null;
	/**
	 * Reused between uses; the add box is emptied and the edit box refilled each time before it is
	 * shown.
	 */
	private TextBox addTextBox = null;
	private TextBox editTextBox = null;
	/**
	 * Replaced on each Add Number, with the last entered text carried over as the new field's
	 * starting value.
	 */
	private TextField numberField = null;
	
////////////////////////////////////// CONSTRUCTOR //////////////////////////////////////
	
	/**
	 * Constructor
	 * @param title Title
	 * @param display Display reference
	 * @param returnScreen Screen shown after sending or cancelling
	 */
	public TemplateEditor(String title, Display display, Displayable returnScreen) {
		
		// The device may allow fewer than 160 characters; getMaxSize reports the real limit used
		// by Insert.
		super(title, "", 160, TextField.ANY);
        this.display = display;
        this.returnScreen = returnScreen;
        addCommand(cancelCommand);
        addCommand(sendCommand);
        addCommand(favoritesCommand);
        addCommand(addNumberCommand);
        // One listener serves this box and every screen it creates, so each of their commands must
        // be handled in commandAction.
        setCommandListener(this);
	}
	
	////////////////////////////// COMMAND LISTENER //////////////////////////////
	
    public final void commandAction(Command c, Displayable s) {
        
    	if (c == cancelCommand) display.setCurrent(returnScreen);
    	else if (c == favoritesCommand) {
    		// First visit: the canvas reads the stored templates and gets all list commands routed
    		// here.
    		if (templateList == null) {
    			templateList = new TemplateListCanvas("Select Favorites", display);
    			templateList.addCommand(cancelListCommand);
    			templateList.addCommand(insertCommand);
    			templateList.addCommand(markCommand);
    			templateList.addCommand(addNewCommand);
    			templateList.addCommand(editCommand);
    			templateList.addCommand(deleteCommand);
    			templateList.addCommand(helpCommand);
    			templateList.setCommandListener(this);
    		}
    		else { 
    			// Later visits clear the typed filter and any old marks, so Insert uses only marks
    			// made on this visit.
    			templateList.resetSearch();
    			if (templateList.markedItems.size() > 0) templateList.markedItems.removeAllElements();
    		}
    		display.setCurrent(templateList);
    	}
    	else if (c == addNumberCommand) {
    		// a new field for each form, as an item belongs to one form
    		numberField = new TextField("", numberField == null ? "" : numberField.getString(), 20, TextField.NUMERIC);
    		// A new form each time, holding the new field.
    		Form numberScreen = new Form("Add New Number");
    		numberScreen.append(numberField);
    		numberScreen.addCommand(confirmAddNumberCommand);
    		numberScreen.addCommand(cancelNumberCommand);
    		numberScreen.setCommandListener(this);
    		display.setCurrent(numberScreen);
    	}
    	else if (c == sendCommand) {
    		// Passes the current text and every collected number, then leaves at once for
    		// returnScreen.
    		SmsSender sender = new SmsSender();
    		sender.sendMessage(getString(), numbers);
    		display.setCurrent(returnScreen);
    	}
	    else if (c == insertCommand) {
	    	
	    	// Marked templates are joined in marking order, each followed by a space; with marks
	    	// [2, 0] the result is template 2, a space, template 0 and a space.
	    	StringBuffer selectedTemplate = new StringBuffer();
	    	String originalText = getString();
	    	
	    	// insert the selected template
	            for (int i = 0; i < templateList.markedItems.size(); i++) {
		    		// markedItems holds Integer positions in the canvas's sorted template list.
		    		int id = ((Integer) templateList.markedItems.elementAt(i)).intValue();
		            selectedTemplate.append(templateList.getTemplate(id));
		            selectedTemplate.append(" ");
    		}
    		// what passes the message's size is cut off, as the box takes no more
    		String text = originalText + selectedTemplate.toString();
    		// For example, 150 characters of text plus a 20-character insert keeps only the first
    		// 160 when the box allows 160.
    		setString(text.length() > getMaxSize() ? text.substring(0, getMaxSize()) : text);
    		display.setCurrent(this);
    	}
	    else if (c == addNewCommand) {
	    	if (addTextBox == null) {
	    		// Templates may hold 256 characters, more than the message box, which is why
	    		// Insert truncates.
	    		addTextBox = new TextBox("", "", 256, TextField.ANY);
	    		addTextBox.addCommand(addTextCommand);
	    		addTextBox.addCommand(cancelEditCommand);
	    		addTextBox.setCommandListener(this);
	    	}
	    	else addTextBox.setString("");
	    	display.setCurrent(addTextBox);
	    }
	    else if ((c == editCommand) && (templateList.getItemCount() > 0)) { // an empty list has none to edit
	    	if (editTextBox == null) {
	    		// The box is filled from the template at the canvas selection; Save later finds
	    		// the stored record again by that text.
	    		editTextBox = new TextBox("", templateList.getTemplate(templateList.selectedIndex), 256, TextField.ANY);
	    		editTextBox.addCommand(saveCommand);
	    		editTextBox.addCommand(cancelEditCommand);
	    		editTextBox.setCommandListener(this);
	    	}
	    	else editTextBox.setString(templateList.getTemplate(templateList.selectedIndex));
	    	display.setCurrent(editTextBox);
	    }
	    else if (c == deleteCommand) {
	    	// The alert stays up until Yes or No is chosen, since its timeout is FOREVER.
	    	Alert confirmDelete = new Alert("Confirm Delete", "Do you really wish to delete this message?", null, AlertType.CONFIRMATION);
	    	confirmDelete.addCommand(yesCommand);
	    	confirmDelete.addCommand(noCommand);
	    	confirmDelete.setCommandListener(this);
	    	confirmDelete.setTimeout(Alert.FOREVER);
	    	// Because the alert has its own commands and listener, the Yes and No branches below
	    	// decide the screen that follows it.
	    	display.setCurrent(confirmDelete, this);
	    }
	    else if (c == yesCommand) {
	    	// Removes the template at the canvas selection from both the store and the list.
	    	templateList.deleteTemplate();
	    	display.setCurrent(templateList);
	    }
	    else if (c == noCommand) {
	    	display.setCurrent(templateList);
	    }
	    else if (c == cancelListCommand) display.setCurrent(this);
	    else if (c == addTextCommand) {
	    	// Stores the text and re-sorts the list, so the new template appears in its sorted
	    	// place.
	    	templateList.addTemplate(addTextBox.getString());
	    	display.setCurrent(templateList);
	    }
	    else if (c == saveCommand) {
	    	// Replaces the selected template's stored text and re-sorts the list.
	    	templateList.updateTemplate(editTextBox.getString());
	    	display.setCurrent(templateList);
	    }
	    else if (c == cancelEditCommand) display.setCurrent(templateList);
	    else if (c == markCommand) templateList.keyPressed(ContactsView.selectKeyCode);
	    else if (c == helpCommand) {
	    	Form help = new Form("");
	    	help.append(new StringItem("Help", "Search for a message by typing the first few characters in the message. You can press a key just once for any character. For example, if you want to search for the word HOW, you would press the keys 4, 6 & 9 just once. Using the ENTER (SELECT) key 'Mark' the messages in the order in which you want them. Then select Options->Insert to add the selected favorites to your message."));
	    	// This reuses the list's Cancel command, so leaving help returns to the message box,
	    	// not to the list.
	    	help.addCommand(cancelListCommand);
	    	help.setCommandListener(this);
	    	display.setCurrent(help);
	    }
	    else if (c == cancelNumberCommand) display.setCurrent(this);
	    else if (c == confirmAddNumberCommand) {
	    	// Any text is added, even an empty string or a repeated number.
	    	numbers.addElement(numberField.getString());
	    	display.setCurrent(this);
	    }
    }
}
