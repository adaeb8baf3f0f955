/*
 * Runs a three-field login form: username at focus index 0, password at 1, and a one-character
 * save-info checkbox at 2 drawn as a cross when its text is "x". handleKey passes each key to the
 * focused T9Input, whose result decides whether the cursor advances, the last character is deleted
 * or only the cursor is redrawn. Each text field keeps a scroll offset and visible character count
 * from fitTextLength, and updateCursor turns the cursor index into the pixel offset drawField
 * paints. The password draws as asterisks, with the just-typed character revealed until a
 * countdown run by paint ends.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

public final class LoginScreen extends BaseScreen{
	private T9Input usernameField;
	private T9Input passwordField;
	public T9Input saveInfoField;
    private String maskedPassword;
    private String revealedPassword;
	/**
	 * Pixel offset of the cursor from the start of the visible text, set by updateCursor and read
	 * by drawField.
	 */
	private int cursorX;

    private boolean revealPassword;
    public int blinkTimer = 0;

    /**
     * Advanced on every drawField call, three per paint; the cursor shows while it is below 10 and
     * is hidden for the call that resets it.
     */
    private int cursorBlink;
    private int cursorPos;
    public int focusIndex;

    /**
     * Slots 0 and 1 only, one per text field; the checkbox has no scroll or visible length.
     */
    private int[] fieldScroll;
    private int[] fieldVisibleLength;

    private static final int USERNAME_FIELD = 0;
    public static int PASSWORD_FIELD = 1;

    public LoginScreen(){
        cursorPos=0;
        cursorBlink=0;

        maskedPassword = "";
        revealedPassword = "";

        fontMenu.setColor(0xFFE3E3E3);
        fontLarge.setColor(0xFFE3E3E3);

        usernameField=new T9Input(fontSmall);
        passwordField = new T9Input(fontMenu);
        saveInfoField = new T9Input(fontLarge);

        passwordField.uppercase = true;
        revealPassword = false;

        usernameField.maxLength=15;
        passwordField.maxLength=15;

        saveInfoField.maxLength=1;

        fieldScroll = new int[2];
        fieldVisibleLength = new int[2];
    }
    
    /**
     * Moves focus up one field (checkbox to password, password to username, username stays) with
     * the cursor at the end of that field's text; moveCursorRight then only clamps it and
     * refreshes the visible length and scroll.
     */
    public final void selectPrevious() {
    	if(focusIndex == PASSWORD_FIELD) {
    		focusIndex = USERNAME_FIELD;
    		cursorPos = usernameField.length();    		
    	}else   
    	if(focusIndex == 2) {
    		focusIndex = PASSWORD_FIELD;
    		cursorPos = passwordField.length();
    	} else {
    		focusIndex = USERNAME_FIELD;;
    		cursorPos = usernameField.length();
    	}
    	
    	if(focusIndex!=2) {
    		moveCursorRight();
    	}
    	// The select softkey reads "select" on the checkbox and the login label on either text
    	// field.
    	if(focusIndex == 2) {
    		setSoftKey(SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
    	}else {
    		setSoftKey(SOFTKEY_SELECT, JellyMIDlet.getString("bgui.login"));
    	}
    }
    
    /**
     * Moves focus down one field; going from password to checkbox leaves cursorPos unchanged, and
     * the checkbox stays focused on further calls.
     */
    public final void selectNext() {
    	if(focusIndex==USERNAME_FIELD) {
    		focusIndex = PASSWORD_FIELD;        
    		cursorPos = passwordField.length();
    	}else 
    	if(focusIndex == PASSWORD_FIELD) {
    		focusIndex = 2;
    	}
   
    	if(focusIndex!=2) {
    		moveCursorRight();
    	}

    	if(focusIndex == 2) {
    		setSoftKey(SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
    	}else {
    		setSoftKey(SOFTKEY_SELECT, JellyMIDlet.getString("bgui.login"));
    	}
    }
    
    /**
     * Fire swaps between the two text fields; on the checkbox it does nothing.
     */
    public final void activateField(){    	
    	if(focusIndex==USERNAME_FIELD) {
    		selectNext();
    		return;
    	}
    	
    	if(focusIndex == PASSWORD_FIELD) {
    		selectPrevious();
    		return;
    	}
    }
    
    public final void paint()
    {
    	canvas.resetClip();
    	beginFrame();
        int passwordY;
        int saveInfoY;
        int abcY;
        int abcX;
        int caseY;

        int pos = drawTitle();

        BitmapFont font=Renderer.getInstance().getFont();
        font.setColor(0xFFE3E3E3);

        canvas.graphics.setColor(0xFFE3E3E3);
        pos += drawField(pos, USERNAME_FIELD,usernameField,JellyMIDlet.getString("bgui.enterusername"));
        canvas.graphics.setColor(0xffffff);
        canvas.graphics.drawLine(0, pos+5, ScreenConfig.getWidth(), pos+5);
        // Only the username row's height comes from drawField; the abc hint sits 4 paddings below
        // it and the password row 3 paddings below the hint.
        abcY= pos + 4*padding;
        passwordY= abcY+3*padding;

        drawField(passwordY,PASSWORD_FIELD,passwordField,JellyMIDlet.getString("bgui.enterpassword"));
        canvas.setFont(fontMenu);
        saveInfoY = passwordY + 6*padding;
        drawField(saveInfoY,2,saveInfoField,JellyMIDlet.getString("bgui.saveInfo"));

        if (passwordField.caseMode == 1 && focusIndex==PASSWORD_FIELD) {canvas.setFont(fontLarge);}
        else{canvas.setFont(fontSmall);}
        abcX = 5;
        canvas.drawText(JellyMIDlet.getString("bgui.abc"), abcX, abcY);

        caseY = saveInfoY + 7*padding;
        canvas.setFont(fontLarge);
        canvas.drawText(JellyMIDlet.getString("bgui.uppercase"), 5, caseY);
        canvas.setFont(fontSmall);
        canvas.drawText(JellyMIDlet.getString("bgui.lowercase"), 5, caseY+2*padding);
        canvas.drawText(JellyMIDlet.getString("bgui.casechange"), 5, caseY+4*padding);

        canvas.setFont(font);

        drawStatusBar();
	    
        // handleKey sets blinkTimer to 10, so a typed password character stays revealed for ten
        // paints before everything is masked again.
        if(revealPassword){
            blinkTimer--;
            if(blinkTimer <=0){
                blinkTimer=0;
                revealPassword = false;
            }
        }
    }

    /**
     * Returns the vertical space used, drop plus the padded box height. The checkbox puts its box
     * on the label's own line with the label shifted right of it; text fields put the box one line
     * below the label.
     */
    private int drawField(int pos, int fieldId, T9Input field, String description)
    {
    	int leftX = gap;
    	int fontHeight = fontMenu.getLineSpacing();
        int drop = padding*2+fontHeight;
    	
    	if(fieldId==2)
    		leftX += fontLarge.getStringWidth("x")+10;

        canvas.drawText(description, leftX, pos);

    	
    	if(fieldId!=2)
    		pos = pos+fontHeight+1*padding;
    	else
    		leftX -= fontLarge.getStringWidth("x")+10;
    	
    	// Boxes are four pixels taller than the menu font's line spacing whatever font the field
    	// draws with.
    	fontHeight=fontHeight+4;
    	int boxWidth = width - 2*gap;
    	
    	if(fieldId==2) {
    		boxWidth = fontLarge.getStringWidth("x")+3;
    	}
    	int lastColor = canvas.graphics.getColor();
    	if(fieldId == focusIndex) {
    		canvas.graphics.setColor(255, 255, 255);
    		canvas.graphics.drawRect(leftX-1, pos-1, boxWidth+2, fontHeight+2);
    	}
    	
    	canvas.graphics.setColor(0,0,0);
    	canvas.graphics.fillRect(leftX, pos, boxWidth, fontHeight);
    	canvas.graphics.setColor(lastColor);

    	if(fieldId==2) {
        	if(saveInfoField.text.equals("x")) {
        		canvas.graphics.setColor(255, 255, 255);
        		canvas.graphics.drawLine(leftX+1, pos+1, leftX+boxWidth-1, pos+fontHeight-1);
        		canvas.graphics.drawLine(leftX+boxWidth-1, pos+1, leftX+1, pos+fontHeight-1);    		
        		canvas.graphics.setColor(lastColor);
        	}
    	}

        BitmapFont oldFont=canvas.getFont();
    	if(fieldId==USERNAME_FIELD)
    		canvas.setFont(fontSmall);
    	else if(fieldId==PASSWORD_FIELD)
    		canvas.setFont(fontMenu);
    	else 
    		canvas.setFont(fontLarge);
    	
        String text;
    	if(fieldId==PASSWORD_FIELD)//password
        {
    		if(revealPassword && field.text.length() != 0)
    			text = revealedPassword;
    		else
                text= maskedPassword;
        }
        else
        {
    		text = field.text;
        }
    		
    	leftX +=2;
    	pos+=2;
        // The window starts at the scroll offset and is cut to the visible length: "abcdefghij"
        // with scroll 3 and length 5 draws "defgh".
        if(text.length()> 0 && fieldId != 2)
        {
        	if(fieldScroll[fieldId] > 0)
            	text = text.substring(fieldScroll[fieldId]);
        	if(text.length() > fieldVisibleLength[fieldId])
        		text = text.substring(0, fieldVisibleLength[fieldId]);
            canvas.drawText(text, leftX, pos);
        }
        
    	if(fieldId == focusIndex && focusIndex != 2  ) {
    		if(cursorBlink >= 10) {
    			cursorBlink = 0;
    		}else {
    	    	canvas.graphics.fillRect(leftX+cursorX, pos-1, 2, fontHeight*9/10);
    		}
    	}

        canvas.setFont(oldFont);
        cursorBlink++;
        return(drop + fontHeight);
    }
    
    public final String getFieldText(int fieldId){
        if(fieldId == USERNAME_FIELD)
            return usernameField.text;
        if(fieldId == PASSWORD_FIELD)
            return passwordField.text;
        return null;
    }

    /**
     * Ignored while the checkbox has focus. Setting the password makes both password strings all
     * asterisks, and the closing selectPrevious moves focus from password to username.
     */
    public final void setFieldText(int fieldId, String value){
    	if(focusIndex == 2) return;
        if(fieldId==USERNAME_FIELD)
        {
            usernameField.setText(value);
            fieldVisibleLength[USERNAME_FIELD]= fitTextLength(USERNAME_FIELD,10);
        }
        if(fieldId==PASSWORD_FIELD)
        {
            passwordField.setText(value);
            revealedPassword = repeatChar('*', passwordField.length());
            maskedPassword = repeatChar('*', passwordField.length());
            fieldVisibleLength[PASSWORD_FIELD]= fitTextLength(PASSWORD_FIELD,10);
        }
        selectPrevious();
        updateCursor();       
    }

    /**
     * Measures in the focused field's drawing font over the visible window: text "abcdefghij",
     * scroll 3, visible length 5 and cursorPos 6 give window "defgh" and cursorX the width of
     * "def"; a cursor past the window sits after its last character.
     */
    private void updateCursor()
    {
        String text;
    	if(this.focusIndex == USERNAME_FIELD) {
    		canvas.setFont(fontSmall);
    		text = usernameField.text;
    	}else {
    		// measured with the font drawField draws the password with
    		canvas.setFont(fontMenu);
    		text = repeatChar('*',passwordField.length());
    	}
    	if(text.length() - fieldScroll[focusIndex] > fieldVisibleLength[focusIndex])
    		text = text.substring(fieldScroll[focusIndex], fieldScroll[focusIndex] + fieldVisibleLength[focusIndex]);

    	if(text.length() >0) {
	    	if(cursorPos - fieldScroll[focusIndex] < text.length()) {
	    		cursorX = canvas.getFont().getStringWidth(text.substring(0, cursorPos - fieldScroll[focusIndex]));
	    	}else {
	    		cursorX = canvas.getFont().getStringWidth(text);
	    	}
    	}else {
    		cursorX = 0;
    	}
    }
    
    /**
     * Drops characters from the end until the text fits the screen width minus reserve pixels and
     * returns how many remain, measuring from the first character regardless of scroll; empty text
     * gives 0.
     */
    private int fitTextLength(int fieldId, int reserve) {
    	String text = "";
    	if(fieldId==PASSWORD_FIELD) {
    		text = repeatChar('*', passwordField.length());
    	}else
    	if(fieldId==USERNAME_FIELD) {
    		text = usernameField.text;
    	}
    	
    	BitmapFont font = fieldId == PASSWORD_FIELD ? fontMenu : fontSmall; // the fields' drawing fonts
    	while(font.getStringWidth(text) > (ScreenConfig.getWidth() - reserve) ) {
    		text = text.substring(0, text.length()-1);
    	}
    	return text.length();
    }
    
    /**
     * Acts as backspace: it also removes the last character of the focused field, not the one at
     * the cursor. With the checkbox focused only cursorPos changes.
     */
    public final void moveCursorLeft()
    {
    	cursorPos--;
    	if(cursorPos < 0) cursorPos = 0;
    	
    	if(focusIndex == 2) return;
    	// Scrolls back three once the cursor reaches the first visible position: scroll 6 with the
    	// cursor moved to 6 gives 3, never below 0.
    	if(cursorPos < fieldScroll[focusIndex] + 1 ) {
    		fieldScroll[focusIndex] -= 3;

    	}
    	if(fieldScroll[focusIndex] < 0 ) fieldScroll[focusIndex] = 0;
    	
    	if(focusIndex == USERNAME_FIELD) {
	    	if(usernameField.text.length() > 0)
	    		usernameField.setText(usernameField.text.substring(0, usernameField.text.length()-1));
    	}else {
    		if(passwordField.text.length() > 0) {
    	    	passwordField.setText(passwordField.text.substring(0, passwordField.text.length()-1));
	    		maskedPassword = repeatChar('*', passwordField.length());
    		}
    	}
    	
    	fieldVisibleLength[focusIndex]=fitTextLength(focusIndex,10);
    	updateCursor();    	
    }	
    
    public final void handleHashKey()
    {
    	passwordField.caseMode = 1-passwordField.caseMode;
    }
    
    /**
     * Advances the cursor, never past the text length, and scrolls forward three when it nears the
     * window's right edge with more text beyond: visible length 8, scroll 0, length 12 and cursor
     * 7 give 7 > 6 and 8 < 12, so scroll becomes 3.
     */
    public final void moveCursorRight()
    {
    	if(focusIndex == 2) return;
    	int max = focusIndex == USERNAME_FIELD ? usernameField.length() : passwordField.length(); 
    	cursorPos++;
    	
    	if(cursorPos > max) 
    		cursorPos = max;
    	
    	fieldVisibleLength[focusIndex]=fitTextLength(focusIndex,10);
    	
    	if(cursorPos - fieldScroll[focusIndex] > fieldVisibleLength[focusIndex]-2 && fieldVisibleLength[focusIndex] < max - fieldScroll[focusIndex]) {
    		fieldScroll[focusIndex] += 3;
        	fieldVisibleLength[focusIndex] = fitTextLength(focusIndex, 10);
    	}

    	updateCursor();
    }
    
    // key results: 0 advances the cursor, 1 deletes, 2 only redraws the cursor, -1 is ignored
    public final void handleKey(int key)
    {
    	if(focusIndex == 2) return;
    	
    	T9Input input;
    	int keyType;
    	if(focusIndex == USERNAME_FIELD) {
    		input = usernameField;
        	keyType = usernameField.handleKey(key, cursorPos);
        	// After a redraw result, a '.', ';' or ' ' before the cursor leads to commitChar with
        	// '_', '1' or '0'; each check rereads the text after the previous commit.
        	if(keyType == 2) {
        		if(input.text.length() > 0) {
        			if(input.text.charAt(cursorPos-1) == '.') commitChar('_');
        			if(input.text.charAt(cursorPos-1) == ';') commitChar('1');
        			if(input.text.charAt(cursorPos-1) == ' ') commitChar('0');
        		}
        	}
        	
        	// cursorPos is raised only for this check, so the character read sits at the old
        	// cursor index, and is restored before moveCursorRight advances it.
        	if(keyType == 0) {
        		if(input.text.length() > 0) {
        			cursorPos++;
        			if(input.text.charAt(cursorPos-1) == ' ') commitChar('0');
        			cursorPos--;
        		}
        	}
    	}else {
    		input = passwordField;
    		keyType = passwordField.handleKey(key, cursorPos);
    		
    		if(keyType == 0 || keyType == 2) {
    			revealPassword = true;
    			blinkTimer = 10;    			
    		}
    		
    		if(keyType == 0 || keyType == 2) {
    			// pos is the changed character's index, cursorPos - 1 after a redraw and cursorPos
    			// after an advance; all others show as '*', so "abcd" with pos 2 gives "**c*".
    			int pos = keyType == 2 ? cursorPos-1 : cursorPos;
    			String password = passwordField.text;
    			if(pos==0)
    				revealedPassword = password.charAt(pos) + repeatChar('*', password.length()-1);
    			else if(pos==passwordField.text.length()) {
    				revealedPassword = repeatChar('*', pos-1) + password.charAt(pos-1);
    			}else {
    				revealedPassword = repeatChar('*', pos) + password.charAt(pos) + repeatChar('*', password.length()-pos-1);
    			}
    		}
    		
    		if(keyType != -1)
        		maskedPassword = repeatChar('*', passwordField.length());
    	}
    	
    	if(keyType == 0)
    		moveCursorRight();
    	else if(keyType == 1)
            moveCursorLeft();
    	else if(keyType == 2)
            updateCursor();  
    }

    public final void commitChar(char character) {
    	if(this.focusIndex == USERNAME_FIELD) usernameField.replaceChar(character, cursorPos);
    	else
    		this.passwordField.replaceChar(character, cursorPos);
    }
    
    private String repeatChar(char character, int times) {
    	StringBuffer buffer = new StringBuffer();
    	for(int i=0; i < times; i++) buffer.append(character);
    	return buffer.toString();
    }
    
	/**
	 * Focus is forced to the username after selectPrevious and clearLabels, so it ends there
	 * whichever field had it before.
	 */
	public final void reset() {
		usernameField.clear();
		passwordField.clear();
		maskedPassword = "";
		revealedPassword = "";
		fieldVisibleLength[PASSWORD_FIELD] = fitTextLength(PASSWORD_FIELD, 10);
		fieldScroll[0] = 0;
		fieldScroll[1] = 0;
		fieldVisibleLength[0] = 0;
		fieldVisibleLength[1] = 0;
		selectPrevious();
		clearLabels();
		focusIndex = USERNAME_FIELD;
		updateCursor();
	}


}
