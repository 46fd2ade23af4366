/*
 * Shows the stored message templates as a scrolling list on a Canvas, loaded from a RecordStore in
 * the comparator's case-insensitive order and kept sorted after each change. Typing keypad digits
 * narrows a search in which each digit stands for its letters, moving the selection to the first
 * template whose start spells those digits and showing the matched text as the title. Up and down
 * move the selection with wrap-around, and the select key marks templates in an order that
 * TemplateEditor later uses to insert them. Adding, editing and deleting write to the store first,
 * then change the in-memory list, re-sort it and move the marks to their templates' new positions.
 * The list, the marks, the selection, the search range and the per-row arrays are state shared by
 * these methods and sized to the template count.
 */
package com.jaltanex.templates;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Custom Canvas class for line-item lists
 */
public final class TemplateListCanvas extends Canvas {
	
///////////////////////////////////////////////////////////////////////////////////////////////////
	
	// LIST PARAMETERS
	private int margin = 1;
	/**
	 * A row is font height plus padding plus spacing high, and the same height sets how many rows
	 * fit.
	 */
	private int padding = 1;
	private Font font = Font.getDefaultFont();
	/**
	 * Colours are 0xRRGGBB values passed to Graphics.setColor.
	 */
	private int backgroundColor = 0x585F9A;
	private int itemTextColor = 0xFFFFFF;
	private int selectedTextColor = 0x000000;
	private int itemBackground = 0x335E;
	private int selectedBackground = 0xFFFFFF;
	private int spacing = 1;

	// ARRAYS FOR STORING LINE ITEM INFORMATION
	private String[][] rows = null;
	/**
	 * Set to -1 when selectItem gets an index outside the list.
	 */
	public int selectedIndex = 0; // public because it is read by TemplateEditor
	/**
	 * Integer positions in templates, in the order they were marked; they must be remapped
	 * whenever templates is reordered.
	 */
	public Vector markedItems = new Vector();
	/**
	 * Display order: the comparator's order on load, then TemplateSorter's order after each add or
	 * edit.
	 */
	private Vector templates = new Vector();
	
	/**
	 * Filled in by paint for each drawn row; recreated to the template count whenever the count
	 * changes.
	 */
	private int[] rowOffsets = null;
	private int[] rowHeights = null;
	/**
	 * Kept equal to templates.size() through setItemCount.
	 */
	private int itemCount;
	
	// VIEWPORT
	private int firstVisible;
	/**
	 * Index of the top drawn row and the number of rows that fit, at least one.
	 */
	private int visibleRows = 1;
	
	// FILTER
	private int keyCount = 0;
	/**
	 * keyCount always equals the length of typedPrefix, and keyDigit is the digit last applied to
	 * the search.
	 */
	private int keyDigit = 2;
	/**
	 * Range of templates that matched the previous digits; a searchEnd of 0 is read as unset and
	 * widened to the last index.
	 */
	private int searchStart = 0;
	private int searchEnd = 0;
	private String typedPrefix = "";
	/**
	 * Upper-cased start of the first match, shown as the canvas title.
	 */
	private String filterText = "";

	// RECORDSTORE INFORMATION
	private RecordStore recordStore = null;
    /**
     * The store is created on first open if it does not yet exist.
     */
    private String recordStoreName = "otctemplates";

///////////////////////////////////////////////////////////////////////////////////////////////////
    
	/**
	 * Constructor
	 * @param title Title
	 * @param display Display reference
	 */
	public TemplateListCanvas(String title, Display display) {
        
		super();
        setTitle(title);
        // The templates must be loaded first, since the arrays and item count are sized from them.
        loadTemplates();
        rows = new String[templates.size()][];
        rowOffsets = new int[rows.length];
        rowHeights = new int[rows.length];
        setItemCount(templates.size());
        // For example, a height of 200 with a font 18 high gives 200 / (18 + 1 + 1) = 10 rows.
        int h = getHeight() / (font.getHeight() + padding + spacing);
        visibleRows = (h > 0) ? h : 1;
        repaint();
    }
	
	//////////////////////////////////////////////////////////////////////////////////////////////
    // RECORDSTORE METHODS
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private void openStore() {
    	
    	try {
    		// A failure leaves recordStore as it was, so the callers' later store calls throw
    		// inside their own try blocks.
    		recordStore = RecordStore.openRecordStore(recordStoreName, true);
    	}
    	catch (Exception e) { }
    }
    
    private void closeStore() {
    	
    	try {
    		if (recordStore == null) return;
    		recordStore.closeRecordStore();
    	}
    	catch (Exception e) { }
    }
    
    /**
     * Adds a template to the RecordStore
     * @param t Template text
     */
    public final boolean addTemplate(String t) {
    	
    	try {
    		// Text is stored with the platform default charset, the same one used to decode
    		// records on load.
    		byte bytes[] = t.getBytes();
    		openStore();
    		// The record is written before the list changes, so a failed store write leaves the
    		// list as it was.
    		recordStore.addRecord(bytes, 0, bytes.length);
    		templates.addElement(t);
    		
    		// sort the templates; the marks follow theirs
    		Vector marked = markedTemplates();
            // TemplateSorter's flag is static and shared; without true its partition would cast
            // these Strings to Contact.
            TemplateSorter.rawStrings = true;
            templates = TemplateSorter.sort(templates);
            remark(marked);
            
    		// resize arrays
    	    rows = new String[templates.size()][];
    	    rowOffsets = new int[rows.length];
    	    rowHeights = new int[rows.length];
    		
    		// adjust item count
    		setItemCount(templates.size());
    		return(true);
    	}
    	catch (Exception e) {
    		return(false);
    	}
    	finally {
    		closeStore();
    	}
    }
    
    /**
     * Replaces the text of the selected template
     * @param newTemplateText New template text
     */
    public final boolean updateTemplate(String newTemplateText) {
    	
    	try {
    		byte[] bytes = newTemplateText.getBytes();
            openStore();
            // Records are walked in lower-cased text order, and a record's position in that walk
            // is used as its index in templates, which is ordered by lower-cased text as well.
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, new RecordNameComparator(), false); 
            
            // retrieve the right record
            int counter = 0;
            // Remains -1 only when the store holds no records, and then false is returned.
            int id = -1;
            String selectedTemplateName = getTemplate(selectedIndex);
            while (enumeration.hasNextElement()) {
                counter++;
                id = enumeration.nextRecordId();
                String templateName = new String(recordStore.getRecord(id));
                // Matches the exact text, so among equal texts the first one in the walk is taken.
                if (templateName.equals(selectedTemplateName)) break;
            }         
            
            // update the record and the template list
            if (id >= 0) {
            	// setRecord replaces the bytes but keeps the record id.
            	recordStore.setRecord(id, bytes, 0, bytes.length);
        		// The new string is placed before the marks are captured, so an edited template
        		// keeps its mark after the re-sort.
        		templates.setElementAt(newTemplateText, counter - 1);
        		
        		// sort the templates; the marks follow theirs
        		Vector marked = markedTemplates();
                TemplateSorter.rawStrings = true;
                templates = TemplateSorter.sort(templates);
                remark(marked);
                
                // The count is unchanged, so the row arrays keep their size.
                repaint();
                return(true);
            }
            else {
            	return(false);
            }
    	}
		
    	catch (Exception e) {
    		return(false);
    	}
    	finally {
    		closeStore();
    	}
    }
    
    /**
     * Deletes the selected template
     */
    public final boolean deleteTemplate() {
    	
    	try {
            openStore();
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, new RecordNameComparator(), false); 
            
            // retrieve the right record
            int counter = 0;
            int id = -1;
            String selectedTemplateName = getTemplate(selectedIndex);
            while (enumeration.hasNextElement()) {
                counter++;
                id = enumeration.nextRecordId();
                String templateName = new String(recordStore.getRecord(id));
                if (templateName.equals(selectedTemplateName)) break;
            }         
            
            // if the id is valid, delete the record with that id
            if (id >= 0) {
            	recordStore.deleteRecord(id);
            	// Marks are captured before removal, so the removed template's string is not found
            	// in remark and loses its mark.
            	Vector marked = markedTemplates();
        		templates.removeElementAt(counter - 1);
        		remark(marked);
            	
            	// resize arrays
        	    rows = new String[templates.size()][];
        	    rowOffsets = new int[rows.length];
        	    rowHeights = new int[rows.length];
        		
        		// adjust item count, and keep the selection on the list when its last row goes
        		setItemCount(templates.size());
        		// For example, with five templates and the last (4) selected, deleting leaves
        		// four, and the selection moves to 3; a selection at 0 stays where it is.
        		if ((selectedIndex > 0) && (selectedIndex >= itemCount)) selectItem(itemCount - 1);
        	    repaint();
            }
            else return(false);
    	}
    	catch (Exception e) {
    		return(false);
    	}
    	finally {
    		closeStore();
    	}
    	
    	return(true);
    }
    
    /**
     * The marked templates themselves, in the order they were marked
     */
    private Vector markedTemplates() {
    	// Turns the marked positions into the template strings themselves, keeping their marking
    	// order.
    	Vector marked = new Vector();
    	for (int i = 0; i < markedItems.size(); i++) {
    		marked.addElement(templates.elementAt(((Integer) markedItems.elementAt(i)).intValue()));
    	}
    	return(marked);
    }
    
    /**
     * Marks the given templates again where they now stand; one no longer listed loses its mark
     * @param marked Templates as markedTemplates returned them
     */
    private void remark(Vector marked) {
    	markedItems.removeAllElements();
    	for (int i = 0; i < marked.size(); i++) {
    		for (int j = 0; j < templates.size(); j++) {
    			// Compares by identity, so among equal texts the mark returns to the very String
    			// object that was marked, not to an equal copy.
    			if (templates.elementAt(j) == marked.elementAt(i)) {
    				markedItems.addElement(new Integer(j));
    				break;
    			}
    		}
    	}
    }
    
    /**
	 * Loads the templates from the RecordStore, sorted by the record comparator
	 */
	private void loadTemplates() {
		
		try {
			openStore();
            // Records come back sorted by RecordNameComparator; an error stops loading and keeps
            // the templates read so far.
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, new RecordNameComparator(), false); 
            
			while (enumeration.hasNextElement()) {
				String templateName = new String(enumeration.nextRecord());
				templates.addElement(templateName);
			}
		}
		catch (Exception e) { }
		finally {
			closeStore();
			repaint();
		}
    }
	
	public final String getTemplate(int id) {
		String templateText;
		// An index outside the list makes elementAt throw; the empty string is returned only for a
		// null entry.
		if ((templateText = (String) templates.elementAt(id)) != null) return(templateText);
		else return("");
	}
	
	/**
	 * Retrieve smart-highlighted filtered records based on key presses
	 */
	protected final void keyPressed(int keyCode) {
		
		// 1000 is not a game action, so when getGameAction fails none of the action branches below
		// match.
		int action = 1000;
		String keyName = "";
		try {
			action = getGameAction(keyCode);
			keyName = getKeyName(keyCode).toUpperCase();
		}
		catch (Exception e) { }
		
		// With an empty list, every key is ignored.
		if (rows.length > 0) {
			
			// 2,3,4,5,6,7,8,9
			if ((keyCode > '1') && (keyCode <= '9')) {
				if (keyCode == '2') keyDigit = 2;
				else if (keyCode == '3') keyDigit = 3;
				else if (keyCode == '4') keyDigit = 4;
				else if (keyCode == '5') keyDigit = 5;
				else if (keyCode == '6') keyDigit = 6;
				else if (keyCode == '7') keyDigit = 7;
				else if (keyCode == '8') keyDigit = 8;
				else if (keyCode == '9') keyDigit = 9;
				else return;
			
				// The digit is appended before filtering; if it leads to no match, filterByKey
				// drops it again.
				keyCount++;
				typedPrefix += String.valueOf(keyDigit);
				
				filterByKey();
				repaint();
			}
			
			// up
			else if (action == UP) {
				// Moving clears the search; at the top the selection wraps to the last template.
				resetSearch();
				try {
	            if (selectedIndex > 0) selectedIndex--;
	            else if (templates.size() > 0) selectedIndex = templates.size() - 1;
	        	ensureVisible();
	        	repaint();
				}
				catch (Exception ex) { }
			}
			
			// down
			else if (action == DOWN) {
				resetSearch();
				try {
					// At the last row the selection wraps to the first.
					if (selectedIndex < rows.length - 1) selectedIndex++;
		            else if (templates.size() > 0) selectedIndex = 0;
		        	ensureVisible();
		        	repaint();
				}
				catch (Exception ex) { }
			}
			
			// manage the filter
			else if ((action == LEFT) || (keyName.startsWith("CLEAR"))) {
				
				// LEFT or CLEAR removes the last typed digit, as in "469" becoming "46".
				if (keyCount > 0) {
					keyCount--;
					typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1);
				}
				// With no digits left, the title is cleared and the first template is selected.
				if (keyCount == 0) {
					searchStart = 0;
					searchEnd = 0;
					selectedIndex = 0;
					filterText = "";
					setTitle(filterText);
					selectItem(selectedIndex);
					return;
				}
				
				else if (filterText.length() > 0) {
					// Searches all templates again for the shorter digit sequence, so selection goes
					// to its first match.
					searchStart = 0;
					searchEnd = 0;
					// filterByKey checks the letter at position keyCount against keyDigit, so
					// keyDigit must be the last remaining digit, as 6 for "46".
					keyDigit = typedPrefix.charAt(keyCount - 1) - '0';
					filterByKey();
					selectItem(selectedIndex);
					return;
				}
			}
			
			// mark a template
			else if ((keyName.startsWith("SELECT")) || (keyName.startsWith("MIDDLE")) ||
					(keyName.startsWith("ENTER"))) {
				// Integer compares by value, so contains and removeElement find an earlier mark of
				// this row; a new mark goes at the end and fixes its insert order.
				Integer index = new Integer(selectedIndex);
				if (markedItems.contains(index)) markedItems.removeElement(index);
				else markedItems.addElement(index);
				resetSearch();
				repaint();
			}
		}
	}
	
	////////////////////////////// TEXT MANIPULATION AND FILTERING //////////////////////////////
	
	/**
	 * Filters the templates by the digit sequence in typedPrefix and stores the matched text in filterText
	 */
	private void filterByKey() {
		// The letters on each keypad key; prefixes[keyDigit - 2] gives the set for that digit.
		String ch2 = "abc";
		String ch3 = "def";
		String ch4 = "ghi";
		String ch5 = "jkl";
		String ch6 = "mno";
		String ch7 = "pqrs";
		String ch8 = "tuv";
		String ch9 = "wxyz";
		char[][] prefixes = new char[][] { ch2.toCharArray(), ch3.toCharArray(),
				ch4.toCharArray(), ch5.toCharArray(), ch6.toCharArray(), ch7.toCharArray(),
				ch8.toCharArray(), ch9.toCharArray() };
		char key1 = prefixes[keyDigit - 2][0];
		char key2 = prefixes[keyDigit - 2][1];
		char key3 = prefixes[keyDigit - 2][2];
		// Only keys 7 and 9 have a fourth letter; for the others key4 repeats key3.
		char key4 = key3;
		if (keyDigit == 7) key4 = 's';
		else if (keyDigit == 9) key4 = 'z';
		
		// validate the key selection and process the search
		if ((keyDigit >= 2) && (keyDigit <= 9)) {
			
			boolean foundAtLeastOne = false;
			String template = "";
			char[] templateChars = null;
			int totalSearch = templates.size();
			// searchEnd of 0 means no narrower range yet, so the search runs to the last template.
			if (searchEnd == 0) searchEnd = totalSearch - 1;
			
			int tempSearchStart = searchStart;
			int tempSearchEnd = searchEnd;
			int searchRunner = 0;
			// Only the range matched by the previous digits is searched, yet each entry in it is
			// still checked on its own.
			for (int i = searchStart; i <= searchEnd; i++) {
				
				if (searchRunner > totalSearch) break;
				else searchRunner++;
			
				// extract the prefix or return
				template = (String) templates.elementAt(i);
				templateChars = template.toLowerCase().toCharArray();
				// A quick reject: the template must be long enough and carry one of the key's
				// letters at the newest position.
				if (template.length() >= keyCount) {
					if (templateChars[keyCount - 1] != key1) {
						if (templateChars[keyCount - 1] != key2) {
							if (templateChars[keyCount - 1] != key3) {
								if (templateChars[keyCount - 1] != key4) continue;
							}
						}
					}
				}
				else continue;
						
				String subString = template.substring(0, keyCount);
				String calculatedKey = "";
				String subStringLower = subString.toLowerCase();
				// Each letter becomes its key digit, so "How" gives "469"; other characters add
				// nothing, which makes the key shorter and unable to match.
				for (int j = 0; j < subStringLower.length(); j++) {
					if ((subStringLower.charAt(j) == 'a') || (subStringLower.charAt(j) == 'b') || (subStringLower.charAt(j) == 'c')) calculatedKey += "2";
					else if ((subStringLower.charAt(j) == 'd') || (subStringLower.charAt(j) == 'e') || (subStringLower.charAt(j) == 'f')) calculatedKey += "3";
					else if ((subStringLower.charAt(j) == 'g') || (subStringLower.charAt(j) == 'h') || (subStringLower.charAt(j) == 'i')) calculatedKey += "4";
					else if ((subStringLower.charAt(j) == 'j') || (subStringLower.charAt(j) == 'k') || (subStringLower.charAt(j) == 'l')) calculatedKey += "5";
					else if ((subStringLower.charAt(j) == 'm') || (subStringLower.charAt(j) == 'n') || (subStringLower.charAt(j) == 'o')) calculatedKey += "6";
					else if ((subStringLower.charAt(j) == 'p') || (subStringLower.charAt(j) == 'q') || (subStringLower.charAt(j) == 'r') ||
							(subStringLower.charAt(j) == 's')) calculatedKey += "7";
					else if ((subStringLower.charAt(j) == 't') || (subStringLower.charAt(j) == 'u') || (subStringLower.charAt(j) == 'v')) calculatedKey += "8";
					else if ((subStringLower.charAt(j) == 'w') || (subStringLower.charAt(j) == 'x') || (subStringLower.charAt(j) == 'y') ||
							(subStringLower.charAt(j) == 'z')) calculatedKey += "9";
				}
				// The first match sets the range start and the title, as "HOW" for a template
				// starting "how"; each later match moves the range end.
				if (calculatedKey.equalsIgnoreCase(typedPrefix)) {
					if (foundAtLeastOne == false) {
						tempSearchStart = i;
						filterText = template.substring(0, keyCount).toUpperCase();
					}
					foundAtLeastOne = true;
					tempSearchEnd = i;
				}
			}
			// Left as it was when nothing matched.
			searchEnd = tempSearchEnd;
			
			// if the filter was unsuccessful, revert to the last valid filter
			if ((foundAtLeastOne == false) && (keyCount > 0)) {
				keyCount--;
				typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1);
			}
			
			// ensure that the filtered result is visible in the list
			searchStart = tempSearchStart;
			// The selection moves to the first match, or stays at the start of the previous range.
			selectedIndex = tempSearchStart;
			ensureVisible();
			setTitle(filterText);
		}
	}
	
	/**
	 * Resets the smart-highlighting filter
	 */
	public final void resetSearch() {
		// The selection and keyDigit are left unchanged.
		searchStart = 0;
		searchEnd = 0;
		filterText = "";
		typedPrefix = "";
		keyCount = 0;
		setTitle(filterText);
	}
		
	/**
	 * Paint the list of templates
	 */
    protected final void paint(Graphics g) {
    	
    	// clear the display
    	g.setColor(backgroundColor);
    	// Clears the whole canvas before drawing the rows.
    	g.fillRect(0, 0, getWidth(), getHeight());
    	g.translate(0, 0);

    	// paint each visible item on the canvas
    	int offset = 0;
    	g.setFont(font);
    	int first = firstVisible;
        // Rows firstVisible up to visibleRows are drawn; when fewer templates remain, the first
        // index outside the list throws and the catch ends the drawing.
        int last = firstVisible + visibleRows;
        int inset = margin + spacing + padding;
		try {
        	int anchor = Graphics.LEFT | Graphics.TOP;
        	// Each row is h high and the next one starts h + margin lower; with a font 18 high,
        	// rows start at 0, 21 and 42.
        	int h = font.getHeight() + padding + spacing; 
	    	for (int i = first; i < last; i++) {
				
	    		rowOffsets[i] = offset;
	    		rowHeights[i] = h;
	    		
				g.translate(0, offset);
	    		// A marked row is black with white text when selected; an unmarked selected row is
	    		// white with black text; other rows use the item colours with white text.
	    		selectedTextColor = 0x000000;
	    		if (markedItems.contains(new Integer(i))) {
					g.setColor(0x000000);
					selectedTextColor = 0xffffff;
	    		}
	    		else g.setColor((i == selectedIndex) ? selectedBackground : itemBackground);
	    		// With margin and spacing both 1, the fill spans the full canvas width.
	    		g.fillRect(margin + spacing, margin + spacing, getWidth() * margin * spacing, h - spacing);

	    		g.setColor((i == selectedIndex) ? selectedTextColor : itemTextColor);
	            g.drawString(getTemplate(i), inset, inset, anchor);
	            // Undoing the translate keeps each row's offset measured from the top.
	            g.translate(0, -offset);
	            offset += h + margin;
	    	}
		}
		catch (Exception ex) { }
	    g.translate(0, 0);
    }

    /**
     * @return Number of templates listed
     */
    public final int getItemCount() {
        return(itemCount);
    }

    /**
     * Sets the total number of items and automatically repaints the display 
     * @param n Number of items
     */
    private void setItemCount(int n) {
        itemCount = n;
        repaint();
    }

    /**
     * Selects the requested item
     * @param index Index of the item, or an out-of-range value to clear the selection
     */
    private void selectItem(int index) {
        // A valid index becomes the selection and is scrolled into view.
        if ((index >= 0) && (index < itemCount)) {
            selectedIndex = index;
            ensureVisible();
        }
        else selectedIndex = -1;
        repaint();
    }
    
    private void ensureVisible() {
    	// Scrolls as little as needed: with 10 rows, first row 0 and selection 12, the first row
    	// becomes 3; selecting 2 after that makes it 2.
    	if (selectedIndex >= 0) {
            if (selectedIndex < firstVisible) firstVisible = selectedIndex;
            else if (selectedIndex - firstVisible + 1 > visibleRows) firstVisible = selectedIndex - visibleRows + 1;
        }
    }
}
