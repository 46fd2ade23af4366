package com.jaltanex.templates;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class T9SearchCanvas extends Canvas {
	/* default line height */
	private int padding = 1;
	
	/* spacing between lines */
	private int spacing = 1;
	
	/* font for the canvas to render in */
	private Font font = Font.getDefaultFont();

	/* background color of the canvas */
	private int backgroundColor = 0x585f9a;

	/* text color when not selected */
	private int textColor = 0xffffff;

	/* text color when selected */
	private int cursorTextColor = 0x000000;

	/* background color of rows without the cursor */
	private int rowColor = 0x00335e;
	
	/* background color of the row with the cursor */
	private int cursorColor = 0xffffff;

	/* width of border */
	private int lineGap = 1;
	
	/* one slot per list entry; only its length is used */
	private String[][] rows = null;
	
	/* list of selected indexes */
	public Vector selectedItems = new Vector();

	/* cached row offsets, filled in while painting */ 
	private int[] rowOffsets = null;
	
	/* cached row heights, filled in while painting */
	private int[] rowHeights = null;
	
	
	/* listener for this Canvas */
	private CallListener listener;
	
	/* currently selected index */
	public int selectedIndex = 0;

	/* cached number of items */
	private int itemCount;
	
	/* first visible index */
	private int firstVisible;
	
	/* number of visible items on the screen */
	private int visibleRows = 1;
	
	private int typedLength = 0;
	private int lastDigit = 2;
	private int matchStart = 0;
	private int matchEnd = 0;
	private String keySequence = "";
	private String prefix = "";

	/* constructor */
	public T9SearchCanvas(String title, Vector contacts,
				Display display) {
		setTitle(title);

		/* size the rows and cache the row count */
		setItemCount(contacts.size());
	
		/* update */
		repaint();
		
		/* calculate the number of visible rows */		
		int listHeight = getHeight();
		// Each row shows two text lines, the name and a phone number, so its height is two font
		// heights plus spacing and border.
		int rowHeight = (font.getHeight()*2) + spacing + lineGap;
		int rowCount = listHeight / rowHeight;

		/* DON'T LET THIS LIST BE ZERO SIZED FOR AN INSTANT */
		visibleRows = (rowCount > 0) ? rowCount : 1;
		repaint();

	}
	
	/* set a call listener object */
	public final void setListener(CallListener listener) {
		this.listener = listener;
	}

	/* handle key press */
	public final void keyPressed(int keyCode) {
		int gameAction = 1000;
		String keyName = "";
		
		try {
			gameAction = getGameAction(keyCode);
			keyName = getKeyName(keyCode).toUpperCase();
		} catch (Exception e) { /* do nothing */ }
	
		if (rows.length > 0) {
			// Only the digit keys 2 to 9 (character codes 0x32 to 0x39) feed the search; 0, 1, *
			// and # fall through to the other handlers.
			if ((keyCode > KEY_NUM1) && (keyCode <= KEY_NUM9)) {

				if (keyCode == KEY_NUM2)
				{
					lastDigit = 2;
				}
				else if (keyCode == KEY_NUM3)
				{
					lastDigit = 3;
				}
				else if (keyCode == KEY_NUM4)
				{
					lastDigit = 4;
				}
				else if (keyCode == KEY_NUM5)
				{
					lastDigit = 5;
				}
				else if (keyCode == KEY_NUM6)
				{
					lastDigit = 6;
				}
				else if (keyCode == KEY_NUM7)
				{
					lastDigit = 7;
				}
				else if (keyCode == KEY_NUM8)
				{
					lastDigit = 8;
				}
				else if (keyCode == KEY_NUM9)
				{
					lastDigit = 9;
				}
				else
				{
					return;
				}

				typedLength++;
				this.keySequence += lastDigit;
				applyKeyFilter();	
				repaint();

				return;
			}

			// Moving the cursor drops the current search; both directions wrap around at the ends
			// of the list.
			if (gameAction == UP) {
				clearSearch();
				
				try {
					if (selectedIndex > 0) {
						selectedIndex--;
					} else if(rows.length > 0) {
						selectedIndex = rows.length - 1;
					}
									
					ensureVisible();
					repaint();
				} catch(Exception e) { /* do nothing */ }
				return;
			}
			if (gameAction == DOWN) {
				clearSearch();
				
				try {
					if (selectedIndex < rows.length - 1) {
						selectedIndex++;
					} else if(rows.length > 0) {
						selectedIndex = 0;
					}					
					
					ensureVisible();
					repaint();
				} catch(Exception e) { /* do nothing */ }
				return;
			}
			 
			if	(keyName.startsWith("SEND") || keyName.startsWith("CALL")) {
				listener.onCallRequested(selectedIndex);
				return;
			} else if(gameAction == LEFT || keyName.startsWith("CLEAR")) {
				if (typedLength > 0)
				{
					typedLength--;
					keySequence = keySequence.substring(0, keySequence.length()-1);
				}

				if (typedLength == 0)
				{
					matchStart = 0;
					matchEnd = 0;
					selectedIndex = 0;
					prefix = "";
					setTitle(prefix);
					setSelectedIndex(selectedIndex);
					return;
				}

				if (prefix.length() > 0)
				{
					// Searches the whole list again for the shorter key sequence, so the cursor
					// goes to its first match and the next digit scans from there to the end.
					matchStart = 0;
					matchEnd = 0;
					lastDigit = keySequence.charAt(typedLength - 1) - '0';
					applyKeyFilter();
					setSelectedIndex(selectedIndex);
				}				
				return;
			} else if(keyName.startsWith("SELECT") || keyName.startsWith("MIDDLE") || keyName.startsWith("ENTER")) {
				// Selection is kept as a set of boxed row indexes, so pressing select again on the
				// same row removes it.
				Integer index = new Integer(selectedIndex);
				
				if(selectedItems.contains(index)) {
					selectedItems.removeElement(index);
				} else {
					selectedItems.addElement(index);				
				}
				clearSearch();				
				repaint();
				return;
			} else if(gameAction == RIGHT) {
				// change the default
				Contact con = (Contact) ContactsView.contacts.elementAt(selectedIndex);
				String def = con.kind;
				if (def.equals("M"))
				{
					con.kind ="H";
				}
				else if (def.equals("H"))
				{
					con.kind = "W";
				}
				else
				{
					con.kind = "M";
				}
				ContactsView.contacts.setElementAt(con,selectedIndex);
				
				repaint();
			}
		}
	
	}

	private void applyKeyFilter()
	{
		// Rows cover keys 2 to 9 with three letters each; 's' and 'z', the fourth letters of keys
		// 7 and 9, are added through char4 below.
		char [][] keyMap = { 	{'a','b','c'},			
					{'d','e','f'},
					{'g','h','i'},
					{'j','k','l'},
					{'m','n','o'},
					{'p','q','r'},
					{'t','u','v'},
					{'w','x','y'}
				   };
		
		char char1 = keyMap[lastDigit - 2][0];
		char char2 = keyMap[lastDigit - 2][1];
		char char3 = keyMap[lastDigit - 2][2];

		char char4 = char3;

		if (lastDigit == 7)
		{
			char4 = 's';
		}
		else if (lastDigit == 9)
		{
			char4 = 'z';
		}

		if ( (lastDigit >= 2) && (lastDigit <= 9))
		{
			int countChecked = 0;
			boolean matchFound = false;
			int currentIndex = matchStart;
			int size = ContactsView.contacts.size();
			int loopLimit = size;
			// When no earlier key has narrowed the range, the scan runs to the last contact;
			// otherwise it stays inside the rows that matched the previous prefix, so each digit
			// can only shrink the range.
			int tempEnd = (matchEnd != 0) ? matchEnd : size-1;
			matchEnd = tempEnd;		

			while ((currentIndex <= tempEnd) && (countChecked <= loopLimit))
			{
				Contact con = (Contact) ContactsView.contacts.elementAt(currentIndex);
				String name = con.name;
				char nameCharArray[] = name.toLowerCase().toCharArray();

				// Names shorter than the typed prefix pass this test but are then skipped by the
				// length check below, so they never become matches.
				if (name.length() < typedLength || nameCharArray[typedLength-1] == char1 ||
				nameCharArray[typedLength-1] == char2 ||
				nameCharArray[typedLength-1] == char3 ||
				nameCharArray[typedLength-1] == char4)
				{
					if (name.length() >= typedLength)
					{
						String partial = name.substring(0,typedLength);
						String match = "";
						String lower = partial.toLowerCase();

						for (int j = 0; j < lower.length(); j++)
						{
							if ( lower.charAt(j) == 'a' ||
							   lower.charAt(j) == 'b' ||
							   lower.charAt(j) == 'c' )
							{
								match += "2";
							}
	
							else if ( lower.charAt(j) == 'd' ||
							   lower.charAt(j) == 'e' ||
							   lower.charAt(j) == 'f' )
							{
								match += "3";
							}

							else if ( lower.charAt(j) == 'g' ||
							   lower.charAt(j) == 'h' ||
							   lower.charAt(j) == 'i' )
							{
								match += "4";
							}

							else if ( lower.charAt(j) == 'j' ||
							   lower.charAt(j) == 'k' ||
							   lower.charAt(j) == 'l' )
							{
								match += "5";
							}

							else if ( lower.charAt(j) == 'm' ||
							   lower.charAt(j) == 'n' ||
							   lower.charAt(j) == 'o' )
							{
								match += "6";
							}

							else if ( lower.charAt(j) == 'p' ||
							   lower.charAt(j) == 'q' ||
							   lower.charAt(j) == 'r' ||
					  		   lower.charAt(j) == 's' )
							{
								match += "7";
							}

							else if ( lower.charAt(j) == 't' ||
							   lower.charAt(j) == 'u' ||
							   lower.charAt(j) == 'v' )
							{
								match += "8";
							}

							else if ( lower.charAt(j) == 'w' ||
							   lower.charAt(j) == 'x' ||
							   lower.charAt(j) == 'y' ||
				 			   lower.charAt(j) == 'z')
							{
								match += "9";
							}
						 }

						if (match.equalsIgnoreCase(this.keySequence))
						{
							if (matchFound == false)
							{
								matchStart = currentIndex;
								prefix = name.substring(0,typedLength).toUpperCase();

							}

						matchEnd = currentIndex;
						matchFound = true;	
						}							
					}	
				}



				currentIndex++;
				countChecked++;
			}	

			// A digit that matches no contact is dropped again, so the key sequence always
			// describes the last prefix that matched something.
			if ((matchFound == false) && (typedLength > 0))
			{
			
				typedLength--;
				keySequence = keySequence.substring(0, keySequence.length()-1);

			}
			
			// Selection jumps to the first match; if nothing matched, matchStart is unchanged and
			// the cursor stays on the previous first match.
			selectedIndex = matchStart;
			
			ensureVisible();

			setTitle(prefix);
		}

	}
	
	public final void clearSearch() {
		matchStart = 0;
		matchEnd = 0;
		prefix = "";
		keySequence = "";
		typedLength = 0;
		setTitle(prefix);
	}

	/* size the rows to a new number of items and show the list from its top */
	public final void setItemCount(int count) {
		rows = new String[count][];
		rowOffsets = new int[count];
		rowHeights = new int[count];
		itemCount = count;
		firstVisible = 0;
	}

	/* paint the list */
	protected final void paint(Graphics g) {
		int yIndex = 0;
		
		/* clear the background */
		g.setColor(backgroundColor); 
		g.fillRect(0, 0, getWidth(), getHeight());
		
		/* reset the translation */
		g.translate(0, 0);
		yIndex = 0;
	    g.setFont(this.font);
	    
	    int start = firstVisible;
	    int end = firstVisible + visibleRows;

	    int deltaY = padding + lineGap + spacing;
	    
	    try {
		    int rowHeight = (font.getHeight()*2) + spacing + lineGap;

		    // If the visible window runs past the last contact, the array access throws and the
		    // exception ends painting for the remaining rows.
		    for(int i = start; i < end; i++) {
	    	    // Offsets and heights are recorded only for the rows painted in this pass.
	    	    rowOffsets[i] = yIndex;
	    	    rowHeights[i] = rowHeight;
	    		
	    	    /* go to the correct offset then draw */
		    	g.translate(0, yIndex);
		    	
		    	// Reset every row so the white-on-black colour of a marked row does not carry over
		    	// to the next one.
		    	cursorTextColor = 0x000000; 
		    	
				/* clear the space for the line */
		    	if(selectedItems.contains(new Integer(i))) {
					g.setColor(0x000000);
					cursorTextColor = 0x00ffffff;
				} else {
					g.setColor((i == selectedIndex) ? cursorColor : rowColor);
				}
				
				g.fillRect((lineGap + padding), (lineGap + padding), (getWidth() * padding * lineGap), rowHeight - lineGap);
				
				/* draw the text */
				g.setColor((i == selectedIndex) ? cursorTextColor : textColor);
				String name = ((Contact)ContactsView.contacts.elementAt(i)).name;
		        g.drawString(name != null ? name : "", deltaY, deltaY, Graphics.TOP | Graphics.LEFT);
		        g.setColor((i == selectedIndex) ? rowColor : 0xffd700);
		        g.drawString(((Contact)ContactsView.contacts.elementAt(i)).kind.equals("M") ? ((Contact)ContactsView.contacts.elementAt(i)).mobile+"(M)" : ((Contact)ContactsView.contacts.elementAt(i)).kind.equals("H") ? ((Contact)ContactsView.contacts.elementAt(i)).home+"(H)" : ((Contact)ContactsView.contacts.elementAt(i)).work+"(W)", deltaY, deltaY+font.getHeight(), Graphics.TOP | Graphics.LEFT);

		        /* go back to the original translation */
		    	g.translate(0, -yIndex);
		    	
		    	/* do this last! */
		    	yIndex = yIndex + rowHeight + padding;
			}
	    } catch(Exception e) { /* do nothing */ }
	    
	    /* reset the translation */
		g.translate(0, 0);
	}
	
	/* set the selected index */
	private void setSelectedIndex(int index) {
		/* bounds check and set */
		if (index >= 0 && index < itemCount) {
			selectedIndex = index;
			ensureVisible();
		} else {
			// An out-of-range index clears the cursor; ensureVisible then leaves the scroll
			// position alone.
			selectedIndex = -1;
		}
		
		repaint();
	}
	
	/* reposition the view so the selected index is visible */
	private void ensureVisible() {
		if (selectedIndex < 0) {
			return;
		} else if (selectedIndex < firstVisible) {
			firstVisible = selectedIndex;
		} else if ((selectedIndex - firstVisible + 1) > visibleRows) {
			// Scrolls just far enough that the selected row becomes the last visible row.
			firstVisible = selectedIndex - visibleRows + 1;
		}
	}
}
