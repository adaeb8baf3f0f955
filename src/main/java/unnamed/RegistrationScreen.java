/*
 * Runs a multi-stage account registration screen driven by multi-tap key input. Stage 0 collects
 * username, password and confirmation, stage 1 collects email and birthdate, stage 2 shows a terms
 * page, stage 3 shows progress, and stage 242 shows an error page. Each key press goes through
 * handleKey into the focused T9Input, and then advanceCaret, moveCursorLeft or updateCaret keep
 * caretPosition, scrollOffsets and visibleLengths in step so that paint and drawField can draw a
 * scrolled window of each field with a blinking caret. prepare validates the current stage and
 * either moves forward or sets errorMessage, errorCode and stage 242, and dismissError later reads
 * errorCode to pick where to return. finishRegistration logs in through navigator once stage 3 is
 * reached, while showError maps result codes onto the error page.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

public final class RegistrationScreen extends BaseScreen
{

    /**
     * Field ids serve both as focusIndex values and as indexes into scrollOffsets and
     * visibleLengths. The username field uses id 0, so those arrays need five slots.
     */
    public static int PASSWORD_FIELD = 1;
    public static int CONFIRM_FIELD = 2;
    public static int BIRTHDATE_FIELD = 3;
    public static int EMAIL_FIELD = 4;
    public static String ageLimit;
    /**
     * Number of paint calls left before a revealed password character is masked again. handleKey
     * sets it to 10, and each stage-0 paint lowers it by one.
     */
    public int cursorTimer;
    /**
     * Screen state read by paint, prepare and dismissError: 0 and 1 are the input stages, 2 is the
     * terms page, 3 is account creation, and 242 is the error page.
     */
    public int stage;
    /**
     * Chosen together with stage 242 by prepare or showError, and read by dismissError to decide
     * which stage the error page returns to.
     */
    public int errorCode;
    /**
     * Masked strings hold one '*' per password character. The reveal strings hold the same stars
     * with one typed character left visible, and drawField picks the reveal string while the
     * matching show flag is set.
     */
    private String maskedPassword;
    private String passwordReveal;
    private String maskedConfirm;
    private String confirmReveal;
    private String errorMessage;
    public T9Input usernameField;
    public T9Input passwordInput;
    public T9Input confirmInput;
    public T9Input birthdateInput;
    public T9Input emailInput;
    /**
     * Id of the field that receives keys and shows the caret. It is always one of 0 or the four
     * field constants.
     */
    private int focusIndex;
    private boolean showPasswordReveal;
    private boolean showConfirmReveal;
    /**
     * Shared by every drawField call. The caret is drawn while the counter is 0 to 9, and at 10 it
     * is reset for that call. Because each drawn field adds one, the blink speed depends on how
     * many fields a frame draws.
     */
    private int cursorBlink;
    /**
     * Pixel distance from the left text edge of the focused box to the caret. It is computed by
     * updateCaret and used by drawField.
     */
    private int cursorOffset;
    /**
     * Character index of the caret in the focused field. advanceCaret and updateCaret clamp it to
     * the field's length, and it can drop no lower than 0.
     */
    private int caretPosition;
    /**
     * Full-screen text page used to draw stages 2, 3 and 242 in place of the input boxes.
     */
    private CreditsScreen form;
    public MainCanvas navigator;
    /**
     * Month, day and year strings, in that order, filled by isBirthdateValid. birthdateMillis and
     * isUnderAge read them, so they may only run after a validation that got past the split.
     */
    private String[] dateParts;
    /**
     * Until focus first enters the birthdate field, drawField shows the placeholder date string in
     * place of the field text.
     */
    private boolean birthdateEdited;
    /**
     * Cleared by finishRegistration, showError and reset.
     */
    public boolean requestPending;
    /**
     * Millisecond interval that isUnderAge subtracts from the current time to get the age cutoff.
     */
    private static long ageReference = 410248800000L;
    /**
     * Inserted into the stage-2 terms text through TextUtil.formatOne.
     */
    public static String termsUrl;
    /**
     * Per-field count of leading characters hidden when a field scrolls. The index is the field
     * id.
     */
    private int scrollOffsets[];
    /**
     * Per-field number of characters that fit in the box, from maxFittingLength with a 10-pixel
     * reserve. Birthdate text is never cut to this length when drawn.
     */
    private int visibleLengths[];

    public RegistrationScreen()
    {
        super();
        maskedPassword = "";
        passwordReveal = "";
        maskedConfirm = "";
        confirmReveal = "";
        errorMessage = "";
        cursorTimer = 0;
        cursorBlink = 0;
        caretPosition = 0;
        // Both fonts are set to the same light grey that paint uses for labels and boxes.
        fontMenu.setColor(0xffe3e3e3);
        fontLarge.setColor(0xffe3e3e3);
        usernameField = new T9Input(fontSmall);
        passwordInput = new T9Input(fontMenu);
        confirmInput = new T9Input(fontMenu);
        birthdateInput = new T9Input(fontSmall);
        emailInput = new T9Input(fontSmall);
        // Both password inputs start with uppercase set. Their caseMode is later kept equal to the
        // username's by handleHashKey.
        passwordInput.uppercase = true;
        confirmInput.uppercase = true;
        showPasswordReveal = false;
        showConfirmReveal = false;
        birthdateEdited = false;
        // Username and passwords are capped at 15 characters, email at 128, and birthdate at 10,
        // which is enough for a month/day/year string such as 12/31/1990.
        usernameField.maxLength = 15;
        passwordInput.maxLength = 15;
        confirmInput.maxLength = 15;
        emailInput.maxLength = 128;
        birthdateInput.maxLength = 10;
        stage = 0;
        // The shared page is sized once to the whole screen and reused by every non-input stage.
        form = new CreditsScreen();
        form.setSize(ScreenConfig.getWidth(), ScreenConfig.getHeight());
        // One slot per field id 0 to 4, all starting unscrolled.
        scrollOffsets = new int[5];
        visibleLengths = new int[5];
    }

    // Moves the focus to the previous field of the current stage
    public final void selectPrevious()
    {
        // In stage 0 focus steps from confirm to password to username. On the username field the
        // focus stays where it is, but the caret is still refreshed.
        if(stage == 0)
        {
            if(focusIndex == PASSWORD_FIELD)
            {
                focusIndex = 0;
                caretPosition = usernameField.length();
            } else
            if(focusIndex == CONFIRM_FIELD)
            {
                focusIndex = PASSWORD_FIELD;
                caretPosition = passwordInput.length();
            }
            // The caret was just put at the field end, so advanceCaret clamps it there and
            // recomputes the visible length and scroll before updateCaret measures the caret.
            advanceCaret();
            return;
        }
        if(stage == 1)
        {
            // Email is drawn above birthdate, so "previous" from birthdate leads to email.
            if(focusIndex == BIRTHDATE_FIELD)
            {
                focusIndex = EMAIL_FIELD;
                caretPosition = emailInput.length();
            }
            advanceCaret();
        }
    }

    // Moves the focus to the next field of the current stage
    public final void selectNext()
    {
        if(stage == 0)
        {
            if(focusIndex == 0)
            {
                focusIndex = PASSWORD_FIELD;
                caretPosition = passwordInput.length();
            } else
            if(focusIndex == PASSWORD_FIELD)
            {
                focusIndex = CONFIRM_FIELD;
                caretPosition = confirmInput.length();
            }
            advanceCaret();
            return;
        }
        if(stage == 1)
        {
            if(focusIndex == EMAIL_FIELD)
            {
                // Entering the birthdate field replaces its placeholder with the real, possibly
                // empty, text for good.
                birthdateEdited = true;
                focusIndex = BIRTHDATE_FIELD;
                caretPosition = birthdateInput.length();
            }
            advanceCaret();
        }
    }

    public final void paint()
    {
        int screenHeight = ScreenConfig.getHeight();
        int currentY;
        int nextY;
        // The clip is reset before the frame starts so that drawing covers the whole screen.
        canvas.resetClip();
        beginFrame();
        // currentY keeps the bottom of the title. The "abc" case indicator is drawn there, above
        // the first field.
        nextY = currentY = drawTitle();
        Renderer r = Renderer.getInstance();
        BitmapFont renderFont = r.getFont();
        int prevY;
        switch(stage)
        {
        case 0:
                // Input fields start at 17% of the screen height, so a 320-pixel screen places the
                // first label at y = 54. Each drawField result is added to reach the next field.
                prevY = 17 * screenHeight / 100;
                renderFont.setColor(0xffe3e3e3);
                canvas.graphics.setColor(0xffe3e3e3);
                prevY += drawField(prevY, 0, usernameField, JellyMIDlet.getString("bgui.enterusername"));
                canvas.setFont(fontMenu);
                canvas.graphics.setColor(0xffe3e3e3);
                prevY += drawField(prevY, PASSWORD_FIELD, passwordInput, JellyMIDlet.getString("bgui.enterpassword"));
                prevY += drawField(prevY, CONFIRM_FIELD, confirmInput, JellyMIDlet.getString("bgui.confirmpassword"));
                // The indicator font only turns large when a password field has focus and caseMode
                // is 1. handleHashKey keeps the password caseMode equal to the username's.
                if(passwordInput.caseMode == 1 && (focusIndex == PASSWORD_FIELD || focusIndex == CONFIRM_FIELD))
                    canvas.setFont(fontLarge);
                else
                    canvas.setFont(fontSmall);
                nextY = prevY;
                nextY += fontSmall.getLineSpacing();
                canvas.drawText(JellyMIDlet.getString("bgui.abc"), 5, currentY);
                canvas.setFont(fontLarge);
                canvas.drawText(JellyMIDlet.getString("bgui.uppercase"), 5, nextY);
                canvas.setFont(fontSmall);
                canvas.drawText(JellyMIDlet.getString("bgui.lowercase"), 5, nextY += 2 * padding);
                canvas.drawText(JellyMIDlet.getString("bgui.casechange"), 5, nextY += 2 * padding);
                canvas.setFont(renderFont);
                drawStatusBar();
                // count down how long the last typed password character stays visible
                if(showPasswordReveal || showConfirmReveal)
                {
                    // Because the count drops once per stage-0 paint, a revealed character stays
                    // visible for about 10 frames after the last key.
                    cursorTimer--;
                    if(cursorTimer <= 0)
                    {
                        cursorTimer = 0;
                        showPasswordReveal = false;
                        showConfirmReveal = false;
                    }
                }
                break;

            case 1:
            {
                // The email field is drawn at 17% of the height and its size is not added. The
                // birthdate field is placed at a fixed 30% instead, for example y = 96 on a
                // 320-pixel screen.
                prevY = 17 * screenHeight / 100;
                canvas.setFont(renderFont);
                canvas.graphics.setColor(0xffe3e3e3);
                drawField(prevY, EMAIL_FIELD, emailInput, JellyMIDlet.getString("bgui.enter_email"));
                prevY = 30 * screenHeight / 100;
                canvas.graphics.setColor(0xffe3e3e3);
                prevY += drawField(prevY, BIRTHDATE_FIELD, birthdateInput, JellyMIDlet.getString("bgui.enter_birthdate"));
                // The date format hint is drawn just below the birthdate box.
                canvas.drawText(JellyMIDlet.getString("bgui.date"), 5, prevY);
                drawStatusBar();
                break;
            }

            case 2:
                // The terms page is rebuilt on every paint. SELECT accepts it through prepare,
                // which then moves to stage 3.
                form.clear();
                form.centerText = true;
                form.addLine(TextUtil.formatOne(JellyMIDlet.getString("bgui.acctreg.confirmtext"), termsUrl));
                form.setSoftKey(SOFTKEY_SELECT, JellyMIDlet.getString("softkey.accept"));
                form.setSoftKey(SOFTKEY_BACK, JellyMIDlet.getString("softkey.decline"));
                form.title = JellyMIDlet.getString("bgui.acctreg");
                form.paint();
                return;

            case 3:
                form.clear();
                form.title = JellyMIDlet.getString("bgui.acctreg");
                form.centerText = true;
                form.addLine(JellyMIDlet.getString("bgui.acctreg.creating"));
                form.paint();
                // The progress bar is drawn full while finishRegistration waits and logs in.
                SplashCanvas.paintProgressBar(100);
                break;

            case 242:
                form.clear();
                form.centerText = true;
                // errorMessage and errorCode were set together by prepare or showError. Going back
                // is handled by dismissError.
                form.addLine(errorMessage);
                form.setSoftKey(SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                form.title = JellyMIDlet.getString("bgui.acctreg.errorpage");
                form.paint();
                return;
        }
    }

    // Draws a labelled input box and returns the vertical space it takes
    private int drawField(int y, int mode, T9Input input, String label)
    {
        // Layout: label at y, then a box padding plus one line below it that is line spacing + 4
        // pixels tall. For example, with spacing 12 and padding 2 the box starts at y + 14, is 16
        // pixels tall, and the method returns 16 + 16 = 32.
        int field_x = gap;
        int field_height = fontMenu.getLineSpacing();
        int used_height = field_height + 2 * padding;
        int field_y;
        int field_width;
        int text_x;
        int text_y;
        String text;
        canvas.drawText(label, field_x, y);
        field_y = y + (field_height + padding);
        field_height += 4;
        field_width = width - 2 * gap;
        canvas.graphics.drawRect(field_x, field_y, field_width, field_height);
        // The label color is saved before the black fill and restored afterwards, so the text and
        // caret are drawn in that color.
        int oldColor = canvas.graphics.getColor();
        canvas.graphics.setColor(0, 0, 0);
        canvas.graphics.fillRect(field_x, field_y, field_width, field_height);
        canvas.graphics.setColor(oldColor);
        used_height += field_height;
        // Password boxes never show the real text: they show the reveal string while the reveal
        // flag is set and the field is not empty, and otherwise the star mask.
        if(mode == PASSWORD_FIELD)
            if(showPasswordReveal && input.text.length() != 0)
                text = passwordReveal;
            else
                text = maskedPassword;
        else
        if(mode == CONFIRM_FIELD)
            if(showConfirmReveal && input.text.length() != 0)
                text = confirmReveal;
            else
                text = maskedConfirm;
        else
        if(mode == BIRTHDATE_FIELD && !birthdateEdited)
            text = JellyMIDlet.getString("bgui.date");
        else
            text = input.text;
        text_x = field_x + 2;
        text_y = field_y + 2;
        // The visible window drops scrollOffsets[mode] leading characters and then keeps at most
        // visibleLengths[mode] characters. Birthdate text skips that second cut.
        if(text.length() > 0)
        {
            if(scrollOffsets[mode] > 0)
                text = text.substring(scrollOffsets[mode]);
            if(mode != BIRTHDATE_FIELD && text.length() > visibleLengths[mode])
                text = text.substring(0, visibleLengths[mode]);
            canvas.drawText(text, text_x, text_y);
        }
        // Only the focused field gets a caret, which is 2 pixels wide and 90% of the box height.
        if(mode == focusIndex)
            if(cursorBlink >= 10)
                cursorBlink = 0;
            else
            {
                canvas.graphics.fillRect(text_x + cursorOffset, text_y - 1, 2, field_height * 9 / 10);
            }
        cursorBlink++;
        return used_height;
    }

    /**
     * Returns null for the birthdate id, the email id and any other id not listed.
     */
    public final String getFieldText(int fieldId)
    {
        if(fieldId == 0)
            return usernameField.text;
        if(fieldId == PASSWORD_FIELD)
            return passwordInput.text;
        if(fieldId == CONFIRM_FIELD)
            return confirmInput.text;
        else
            return null;
    }

    /**
     * Rebuilds the focused field as it is displayed (stars for passwords), clamps the caret, and
     * measures the pixel width of the windowed text up to the caret into cursorOffset.
     */
    private void updateCaret()
    {
        String text = "";
        if(focusIndex == 0)
            text = usernameField.text;
        else
        if(focusIndex == PASSWORD_FIELD)
            text = repeatChar('*', passwordInput.length());
        else
        if(focusIndex == CONFIRM_FIELD)
            text = repeatChar('*', confirmInput.length());
        else
        if(focusIndex == BIRTHDATE_FIELD)
            text = birthdateInput.text;
        else
        if(focusIndex == EMAIL_FIELD)
            text = emailInput.text;
        if(caretPosition > text.length())
            caretPosition = text.length();
        // Example: 20 characters, scroll 3, visible length 12. Because 17 > 12, the text becomes
        // substring(3, 15), the same window drawField shows.
        if(text.length() - scrollOffsets[focusIndex] > visibleLengths[focusIndex])
            text = text.substring(scrollOffsets[focusIndex], visibleLengths[focusIndex] + scrollOffsets[focusIndex]);
        // measured with the font drawField draws the field with
        BitmapFont font = focusIndex == PASSWORD_FIELD || focusIndex == CONFIRM_FIELD ? fontMenu : fontSmall;
        if(text.length() > 0)
        {
            // The caret index is taken relative to the window. When it sits at or past the window
            // end, the whole window width is used.
            if(caretPosition - scrollOffsets[focusIndex] < text.length())
                cursorOffset = font.getStringWidth(text.substring(0, caretPosition - scrollOffsets[focusIndex]));
            else
                cursorOffset = font.getStringWidth(text);
            return;
        } else
        {
            cursorOffset = 0;
            return;
        }
    }

    /**
     * Acts as a backspace: the caret and scroll move back, and then the last character of the
     * focused field is removed, whatever the caret position.
     */
    public final void moveCursorLeft()
    {
        caretPosition--;
        if(caretPosition < 0)
            caretPosition = 0;
        // scroll back when the caret reaches the left edge
        if(caretPosition < scrollOffsets[focusIndex] + 1)
            scrollOffsets[focusIndex] -= 3;
        if(scrollOffsets[focusIndex] < 0)
            scrollOffsets[focusIndex] = 0;
        if(focusIndex == 0)
        {
            if(usernameField.text.length() > 0)
                usernameField.setText(usernameField.text.substring(0, usernameField.text.length() - 1));
        } else
        if(focusIndex == PASSWORD_FIELD)
        {
            if(passwordInput.text.length() > 0)
            {
                passwordInput.setText(passwordInput.text.substring(0, passwordInput.text.length() - 1));
                // The mask is rebuilt so its star count matches the shortened password.
                maskedPassword = repeatChar('*', passwordInput.length());
            }
        } else
        if(focusIndex == CONFIRM_FIELD)
        {
            if(confirmInput.text.length() > 0)
            {
                confirmInput.setText(confirmInput.text.substring(0, confirmInput.text.length() - 1));
                maskedConfirm = repeatChar('*', confirmInput.length());
            }
        } else
        if(focusIndex == BIRTHDATE_FIELD)
        {
            if(birthdateInput.text.length() > 0)
                birthdateInput.setText(birthdateInput.text.substring(0, birthdateInput.text.length() - 1));
        } else
        if(focusIndex == EMAIL_FIELD)
            if(emailInput.text.length() > 0)
                emailInput.setText(emailInput.text.substring(0, emailInput.text.length() - 1));
        // The visible length is recomputed for the shorter text before the caret is measured
        // against it.
        visibleLengths[focusIndex] = maxFittingLength(focusIndex, 10);
        updateCaret();
    }

    /**
     * Flips caseMode between 0 and 1 for the username and copies it to both password inputs. Email
     * and birthdate keep their own mode.
     */
    public final void handleHashKey()
    {
        usernameField.caseMode = 1 - usernameField.caseMode;
        passwordInput.caseMode = usernameField.caseMode;
        confirmInput.caseMode = usernameField.caseMode;
    }

    // Number of characters of the field that fit on the screen minus the reserve
    private int maxFittingLength(int field, int reserve)
    {
        // Drops trailing characters until the pixel width fits the screen width minus reserve,
        // using the font the field is drawn with. Empty text has width 0 and returns 0.
        String text = "";
        if(field == PASSWORD_FIELD)
            text = repeatChar('*', passwordInput.length());
        if(field == CONFIRM_FIELD)
            text = repeatChar('*', confirmInput.length());
        else
        if(field == 0)
            text = usernameField.text;
        else
        if(field == BIRTHDATE_FIELD)
            text = birthdateInput.text;
        else
        if(field == EMAIL_FIELD)
            text = emailInput.text;
        // Password fields are measured with fontMenu and the others with fontSmall, the same split
        // drawField and updateCaret use.
        BitmapFont font = field == PASSWORD_FIELD || field == CONFIRM_FIELD ? fontMenu : fontSmall;
        do
        {
            int textWidth = font.getStringWidth(text);
            // For example, on a 240-pixel-wide screen with reserve 10, characters are dropped
            // until the text is at most 230 pixels wide.
            if(textWidth <= ScreenConfig.getWidth() - reserve)
                break;
            text = text.substring(0, text.length() - 1);
        } while(true);
        return text.length();
    }

    // Moves the caret one step right and scrolls the field if needed
    public final void advanceCaret()
    {
        // max is the length of the focused field, the highest index the caret may take.
        int max = 0;
        if(focusIndex == 0)
            max = usernameField.length();
        else
        if(focusIndex == PASSWORD_FIELD)
            max = passwordInput.length();
        else
        if(focusIndex == CONFIRM_FIELD)
            max = confirmInput.length();
        else
        if(focusIndex == BIRTHDATE_FIELD)
            max = birthdateInput.length();
        else
        if(focusIndex == EMAIL_FIELD)
            max = emailInput.length();
        caretPosition++;
        if(caretPosition > max)
            caretPosition = max;
        visibleLengths[focusIndex] = maxFittingLength(focusIndex, 10);
        // The field scrolls three characters when the caret is within two characters of the right
        // edge of the window and the text still runs past the window. Example: visible 12, scroll
        // 0, caret 11, length 20 gives 11 > 10 and 12 < 20, so scroll becomes 3.
        if(caretPosition - scrollOffsets[focusIndex] > visibleLengths[focusIndex] - 2 && visibleLengths[focusIndex] < max - scrollOffsets[focusIndex])
        {
            scrollOffsets[focusIndex] = scrollOffsets[focusIndex] + 3;
            visibleLengths[focusIndex] = maxFittingLength(focusIndex, 10);
        }
        updateCaret();
    }

    // Feeds a key press into the focused field
    public final void handleKey(int keyCode)
    {
        // cir is the field's own result: 0 leads to advanceCaret, 1 to moveCursorLeft, 2 to
        // updateCaret, and -1 leaves caret and masks as they are.
        int cir = 0;
        if(focusIndex == 0)
        {
            // '*' and '#' are not used in this field
            if(keyCode == 42 || keyCode == 35)
                return;
            // In the username field a cycled character is remapped: '.' becomes '_', ';' becomes
            // '1', and a space becomes '0'.
            cir = usernameField.handleKey(keyCode, caretPosition);
            if(cir == 2 && usernameField.text.length() > 0)
            {
                if(usernameField.text.charAt(caretPosition - 1) == '.')
                    inputChar('_');
                if(usernameField.text.charAt(caretPosition - 1) == ';')
                    inputChar('1');
                if(usernameField.text.charAt(caretPosition - 1) == ' ')
                    inputChar('0');
            }
            if(cir == 0 && usernameField.text.length() > 0)
            {
                // The caret is raised by one around the check so that the newly entered character
                // is read at caretPosition - 1. It is lowered again before advanceCaret moves it.
                caretPosition++;
                if(usernameField.text.charAt(caretPosition - 1) == ' ')
                    inputChar('0');
                caretPosition--;
            }
        } else
        if(focusIndex == PASSWORD_FIELD)
        {
            String text;
            int index;
            cir = passwordInput.handleKey(keyCode, caretPosition);
            if(cir == 0 || cir == 2)
            {
                showPasswordReveal = true;
                // A revealed password character stays visible for 10 paint calls, and typing in
                // either password field restarts this shared timer.
                cursorTimer = 10;
            }
            if(cir == 0 || cir == 2)
            {
                // The revealed index is the caret for a new character and the caret minus one for
                // a cycled one. For "abcd", index 0 gives "a***", index 2 gives "**c*", and index
                // 4 (the length) shows the last character, "***d".
                index = cir != 2 ? caretPosition : caretPosition - 1;
                text = passwordInput.text;
                if(index == 0)
                    passwordReveal = "" + text.charAt(index) + repeatChar('*', text.length() - 1);
                else
                if(index == passwordInput.text.length())
                    passwordReveal = repeatChar('*', index - 1) + text.charAt(index - 1);
                else
                    passwordReveal = repeatChar('*', index) + text.charAt(index) + repeatChar('*', (text.length() - index) - 1);
            }
            // Any result except -1 may have changed the length, so the full mask is rebuilt.
            if(cir != -1)
                maskedPassword = repeatChar('*', passwordInput.length());
        } else
        if(focusIndex == CONFIRM_FIELD)
        {
            String text;
            int index;
            cir = confirmInput.handleKey(keyCode, caretPosition);
            if(cir == 0 || cir == 2)
            {
                showConfirmReveal = true;
                cursorTimer = 10;
            }
            if(cir == 0 || cir == 2)
            {
                index = cir != 2 ? caretPosition : caretPosition - 1;
                text = confirmInput.text;
                if(index == 0)
                    confirmReveal = "" + text.charAt(index) + repeatChar('*', text.length() - 1);
                else
                if(index == confirmInput.text.length())
                    confirmReveal = repeatChar('*', index - 1) + text.charAt(index - 1);
                else
                    confirmReveal = repeatChar('*', index) + text.charAt(index) + repeatChar('*', (text.length() - index) - 1);
            }
            if(cir != -1)
                maskedConfirm = repeatChar('*', confirmInput.length());
        } else
        if(focusIndex == BIRTHDATE_FIELD)
        {
            // '*' and '#' are not used in this field
            if(keyCode == 42 || keyCode == 35)
                return;
            // For a new character the caret is raised so that the checks below read the just-typed
            // character at caretPosition - 1. It is lowered again before the final dispatch.
            if((cir = birthdateInput.handleKey(keyCode, caretPosition)) == 0)
                caretPosition++;
            // map the multi-tap letters and symbols back to digits
            if(cir != 1 && birthdateInput.text.length() > 0)
            {
                if(birthdateInput.text.charAt(caretPosition - 1) == '.')
                    inputChar('/');
                if(birthdateInput.text.charAt(caretPosition - 1) == ':')
                    inputChar('1');
                // The lowercase copy makes an uppercase letter map to its key's digit too, so "A"
                // becomes '2'. Only the characters listed here are replaced.
                if(birthdateInput.text.toLowerCase().charAt(caretPosition - 1) == 'a')
                    inputChar('2');
                if(birthdateInput.text.toLowerCase().charAt(caretPosition - 1) == 'd')
                    inputChar('3');
                if(birthdateInput.text.toLowerCase().charAt(caretPosition - 1) == 'g')
                    inputChar('4');
                if(birthdateInput.text.toLowerCase().charAt(caretPosition - 1) == 'j')
                    inputChar('5');
                if(birthdateInput.text.toLowerCase().charAt(caretPosition - 1) == 'm')
                    inputChar('6');
                if(birthdateInput.text.toLowerCase().charAt(caretPosition - 1) == 'p')
                    inputChar('7');
                if(birthdateInput.text.toLowerCase().charAt(caretPosition - 1) == 't')
                    inputChar('8');
                if(birthdateInput.text.toLowerCase().charAt(caretPosition - 1) == 'w')
                    inputChar('9');
                if(birthdateInput.text.charAt(caretPosition - 1) == ' ')
                    inputChar('0');
            }
            if(cir == 0)
                caretPosition--;
        } else
        if(focusIndex == EMAIL_FIELD)
        {
            cir = emailInput.handleKey(keyCode, caretPosition);
            // In the email field a cycled ',' becomes '-', '(' becomes '@', '/' becomes '_', ';'
            // becomes '+', '&' becomes '1', and a space becomes '0'.
            if(cir == 2 && emailInput.text.length() > 0)
            {
                if(emailInput.text.charAt(caretPosition - 1) == ',')
                    inputChar('-');
                if(emailInput.text.charAt(caretPosition - 1) == '(')
                    inputChar('@');
                if(emailInput.text.charAt(caretPosition - 1) == '/')
                    inputChar('_');
                if(emailInput.text.charAt(caretPosition - 1) == ';')
                    inputChar('+');
                if(emailInput.text.charAt(caretPosition - 1) == '&')
                    inputChar('1');
                if(emailInput.text.charAt(caretPosition - 1) == ' ')
                    inputChar('0');
            }
            if(cir == 0 && emailInput.text.length() > 0)
            {
                // As in the username branch, the caret is raised by one so that the new character
                // is read at caretPosition - 1, then restored.
                caretPosition++;
                if(emailInput.text.charAt(caretPosition - 1) == ' ')
                    inputChar('0');
                caretPosition--;
            }
        }
        // Result 0 moves the caret forward, 1 backspaces, and 2 only re-measures the caret,
        // because the character was changed in place.
        if(cir == 0)
            advanceCaret();
        else
        if(cir == 1)
            moveCursorLeft();
        else
        if(cir == 2)
            updateCaret();
    }

    // Sätter in vald char
    public final void inputChar(char c)
    {
        // The change happens at caretPosition in the focused field. handleKey calls this to
        // overwrite a just-entered character with its remapped one.
        if(focusIndex == 0)
        {
            usernameField.replaceChar(c, caretPosition);
            return;
        }
        if(focusIndex == PASSWORD_FIELD)
        {
            passwordInput.replaceChar(c, caretPosition);
            return;
        }
        if(focusIndex == CONFIRM_FIELD)
        {
            confirmInput.replaceChar(c, caretPosition);
            return;
        }
        if(focusIndex == EMAIL_FIELD)
        {
            emailInput.replaceChar(c, caretPosition);
            return;
        }
        if(focusIndex == BIRTHDATE_FIELD)
            birthdateInput.replaceChar(c, caretPosition);
    }

    // mask pass
    private String repeatChar(char c, int length)
    {
        // A length of zero or less gives an empty string.
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < length; i++)
            buf.append(c);

        return buf.toString();
    }

    public final void reset()
    {
        // Username, passwords, masks, email and birthdate are emptied. visibleLengths keeps its
        // old values, while scrollOffsets is replaced with fresh zeros.
        usernameField.clear();
        clearFields();
        emailInput.clear();
        birthdateInput.clear();
        scrollOffsets = new int[5];
        selectPrevious();
        clearLabels();
        // Stage and focus are forced to the username field after selectPrevious has run on the old
        // values.
        stage = 0;
        focusIndex = 0;
        // With the username empty, updateCaret sets caretPosition and cursorOffset to 0.
        updateCaret();
        birthdateEdited = false;
        requestPending = false;
    }

    public final void dismissError()
    {
        switch(stage)
        {
        // Backing out of stage 1 returns to stage 0 with the caret at the end of the username.
        case 1:
            focusIndex = 0;
            stage = 0;
            caretPosition = usernameField.length();
            advanceCaret();
            updateCaret();
            break;

        case 242:
            // Errors 0, 5, 6, 7, 8 and 10 return to the stage-0 fields, and errors 11, 13, 14 and
            // 99 return to stage 1. Error 12 leaves this screen through navigator. Any other code
            // stays on the error page.
            switch(errorCode)
            {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                stage = 0;
                break;

            case 11:
            case 13:
            case 14:
            case 99:
                stage = 1;
                break;

            case 12:
                navigator.showScreen(1);
                break;
            }
            break;
        }
    }

    public final void prepare()
    {
        if(stage == 0)
        {
            // Stage-0 checks run in order and the first match wins: all three fields empty gives
            // error 5, username equal to password gives 7, any field shorter than 4 gives 8, and a
            // password and confirmation that differ give 10. Errors 7 and 10 also clear both
            // password fields.
            if(usernameField.length() < 1 && passwordInput.length() < 1 && confirmInput.length() < 1)
            {
                errorMessage = JellyMIDlet.getString("bgui.acctreg.error.5");
                stage = 242;
                errorCode = 5;
            } else
            if(usernameField.text.equals(passwordInput.text))
            {
                clearFields();
                errorMessage = JellyMIDlet.getString("bgui.acctreg.error.7");
                stage = 242;
                errorCode = 7;
            } else
            if(usernameField.length() < 4 || passwordInput.length() < 4 || confirmInput.length() < 4)
            {
                errorMessage = JellyMIDlet.getString("bgui.acctreg.error.8");
                stage = 242;
                errorCode = 8;
            } else
            if(usernameField.length() < 1)
            {
                errorMessage = TextUtil.formatOne(JellyMIDlet.getString("bgui.acctreg.error.9"), JellyMIDlet.getString("username"));
                errorCode = 5;
                stage = 242;
            } else
            if(passwordInput.length() < 1)
            {
                errorMessage = TextUtil.formatOne(JellyMIDlet.getString("bgui.acctreg.error.9"), JellyMIDlet.getString("password"));
                errorCode = 5;
                stage = 242;
            } else
            if(!passwordInput.text.equals(confirmInput.text))
            {
                errorMessage = JellyMIDlet.getString("bgui.acctreg.error.10");
                clearFields();
                stage = 242;
                errorCode = 10;
            } else
            {
                // Only when every check passes does the screen move to stage 1 with focus on the
                // email field.
                stage = 1;
                focusIndex = EMAIL_FIELD;
            }
            // This runs after every stage-0 outcome. The caret starts from the email length, and
            // advanceCaret clamps it to whichever field has focus.
            caretPosition = emailInput.length();
            advanceCaret();
            updateCaret();
        } else
        if(stage == 1)
        {
            // Stage-1 checks in order: an invalid email gives 14 and clears the email and its
            // scroll, an invalid date gives 11, and an age under the limit gives 12. The last two
            // clear the birthdate.
            if(!isValidEmail(emailInput.text))
            {
                errorMessage = JellyMIDlet.getString("bgui.acctreg.error.14");
                emailInput.clear();
                scrollOffsets[EMAIL_FIELD] = 0;
                stage = 242;
                errorCode = 14;
            } else
            if(!isBirthdateValid())
            {
                errorMessage = JellyMIDlet.getString("bgui.acctreg.error.11");
                birthdateInput.clear();
                stage = 242;
                errorCode = 11;
            } else
                if(isUnderAge())
                {
                    errorMessage = JellyMIDlet.getString("bgui.acctreg.error.12");
                    birthdateInput.clear();
                    stage = 242;
                    errorCode = 12;
                } else
                {
                    stage = 2;
                }
            updateCaret();
        } else
        if(stage == 2)
            stage = 3;
    }

    public final void finishRegistration()
    {
        try
        {
            // If stage leaves 3 during the pause, for example through showError, no login
            // follows.
            Thread.sleep(500L);
        }
        catch(InterruptedException ignored) { }
        if(stage == 3)
        {
            System.out.println("successful acct creation");
            // The login uses the username and password as typed, together with the session's
            // version code.
            navigator.connection.login(usernameField.text, passwordInput.text, navigator.session.getVersionCode());
            requestPending = false;
            navigator.showScreen(2060);
        }
    }

    public final void showError(int code)
    {
        // 962 clears the username and both passwords and sets error 6 with focus on the username.
        // 972 clears the email and sets error 13 with focus on the email.
        if(code == 962)
        {
            usernameField.clear();
            clearFields();
            errorMessage = JellyMIDlet.getString("bgui.acctreg.error.6");
            stage = 242;
            errorCode = 6;
            focusIndex = 0;
            caretPosition = 0;
            updateCaret();
        } else
            if(code == 972)
            {
                emailInput.clear();
                scrollOffsets[EMAIL_FIELD] = 0;
                errorMessage = JellyMIDlet.getString("bgui.acctreg.error.13");
                stage = 242;
                errorCode = 13;
                focusIndex = EMAIL_FIELD;
                caretPosition = 0;
                updateCaret();
            }
        // This chain is separate from the one above but checks other codes: 973 sets error 0, 974
        // sets 12, and 980, 961 or 960 set 99 with the connection failure text. A code that is not
        // listed only clears requestPending.
        if(code == 973)
        {
            errorMessage = JellyMIDlet.getString("bgui.acctreg.incomplete");
            stage = 242;
            errorCode = 0;
            focusIndex = 0;
            caretPosition = 0;
            updateCaret();
        } else
            if(code == 974)
            {
                errorMessage = JellyMIDlet.getString("bgui.acctreg.error.12");
                stage = 242;
                errorCode = 12;
            } else
                if(code == 980 || code == 961 || code == 960)
                {
                    errorMessage = JellyMIDlet.getString("bgui.acctreg.connectfailure");
                    stage = 242;
                    errorCode = 99;
                }
        requestPending = false;
    }

    // Parses the birthdate as month/day/year and checks that it is a real past date
    private boolean isBirthdateValid()
    {
        // The text needs two '/' at different places: month before the first, day between them,
        // year after the last. An empty or non-numeric part, as in "1//90", makes Integer.parseInt
        // throw, and the date is invalid.
        dateParts = new String[3];
        if(birthdateInput.text.indexOf('/') == -1)
            return false;
        if(birthdateInput.text.indexOf('/') == birthdateInput.text.lastIndexOf('/'))
            return false;
        dateParts[0] = birthdateInput.text.substring(0, birthdateInput.text.indexOf('/'));
        dateParts[1] = birthdateInput.text.substring(birthdateInput.text.indexOf('/') + 1, birthdateInput.text.lastIndexOf('/'));
        dateParts[2] = birthdateInput.text.substring(birthdateInput.text.lastIndexOf('/') + 1);
        try
        {
            // A two-digit year is expanded with a pivot at 30: "30" becomes 2030, "31" becomes
            // 1931, and "90" becomes 1990.
            if(dateParts[2].length() == 2)
                if(Integer.parseInt(dateParts[2]) <= 30)
                    dateParts[2] = "20" + dateParts[2];
                else
                    dateParts[2] = "19" + dateParts[2];
            // After expansion the year must lie between 1850 and 3000, the month between 1 and 12,
            // and the day between 1 and that month's length.
            if(Integer.parseInt(dateParts[2]) < 1850 || Integer.parseInt(dateParts[2]) > 3000)
                return false;
            if(Integer.parseInt(dateParts[0]) < 1 || Integer.parseInt(dateParts[0]) > 12)
                return false;
            if(Integer.parseInt(dateParts[1]) < 1 || Integer.parseInt(dateParts[1]) > daysInMonth(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[2])))
                return false;
            // A date that birthdateMillis places after the current time is rejected.
            if(birthdateMillis() > System.currentTimeMillis())
                return false;
            // Length checks come after the numeric ones. A month or day must have 1 or 2 digits
            // and the year exactly 4, so "007/1/1990" and "1/1/990" fail.
            if(dateParts[0].length() < 1 || dateParts[0].length() > 2)
                return false;
            if(dateParts[1].length() < 1 || dateParts[1].length() > 2)
                return false;
            if(dateParts[2].length() < 4 || dateParts[2].length() > 4)
                return false;
            else
                return true;
        }
        catch(NumberFormatException e)
        {
            return false;
        }
    }

    private int daysInMonth(int month, int year)
    {
        // Returns -1 for a month outside 1 to 12. isBirthdateValid has already ruled that out
        // before calling.
        switch(month)
        {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            return 31;

        case 2:
            // A century year not divisible by 400 gives 28; other years follow the divisible-by-4
            // rule.
            if(year % 100 == 0 && year % 400 != 0)
                return 28;
            // For example, 1900 gives 28, 2000 gives 29, 2024 gives 29, and 2023 gives 28.
            return year % 4 != 0 ? 28 : 29;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        }
        return -1;
    }

    // Approximate epoch milliseconds of the parsed birthdate
    private long birthdateMillis()
    {
        // The year part is years since 1970 times a fixed per-year constant, so a year before 1970
        // gives a negative value.
        long millis = (Long.parseLong(dateParts[2]) - 1970L) * 31556926000L;
        // Starting at the parsed month, each case falls through to case 1 and adds a fixed amount
        // for every earlier month, then adds the day times 86400000. March 10 adds 2419200000 +
        // 2678400000 + 864000000 = 5961600000. A month outside 1 to 12 adds nothing.
        switch(Integer.parseInt(dateParts[0]))
        {
        case 12:
            millis += 2592000000L;
            // fall through

        case 11:
            millis += 2678400000L;
            // fall through

        case 10:
            millis += 2592000000L;
            // fall through

        case 9:
            millis += 2678400000L;
            // fall through

        case 8:
            millis += 2678400000L;
            // fall through

        case 7:
            millis += 2592000000L;
            // fall through

        case 6:
            millis += 2678400000L;
            // fall through

        case 5:
            millis += 2592000000L;
            // fall through

        case 4:
            millis += 2678400000L;
            // fall through

        case 3:
            millis += 2419200000L;
            // fall through

        case 2:
            millis += 2678400000L;
            // fall through

        case 1:
            millis += Long.parseLong(dateParts[1]) * 24L * 60L * 60L * 1000L;
            break;

        }
        return millis;
    }

    // True if the birthdate lies less than ageReference before now
    private boolean isUnderAge()
    {
        // The cutoff is now minus ageReference plus a fixed 29902000 ms. A birthdate after that
        // instant counts as under age.
        if(birthdateMillis() > (System.currentTimeMillis() - ageReference) + 29902000L)
            return true;
        else
            return false;
    }

    private boolean isValidEmail(String email)
    {
        if(email.indexOf('@') == -1 || email.indexOf('.') == -1)
            return false;
        for(int i = 0; i < email.length() - 1; i++)
        {
            if(email.charAt(i) == '.' && email.charAt(i + 1) == '.')
                return false;
            if(email.charAt(i) == '@' && email.charAt(i + 1) == '@')
                return false;
            if(email.charAt(i) == '@' && email.charAt(i + 1) == '.')
                return false;
        }

        if(email.indexOf('@') == 0 || email.indexOf('@') == email.length() - 1)
            return false;
        if(email.indexOf('.') == 0 || email.indexOf('.') == email.length() - 1)
            return false;
        return email.indexOf('@') == email.lastIndexOf('@');
    }

    /**
     * Clears only the two password inputs and their four display strings, so drawField shows empty
     * password boxes. The username is left as it is.
     */
    private void clearFields()
    {
        passwordInput.clear();
        confirmInput.clear();
        maskedPassword = "";
        passwordReveal = "";
        maskedConfirm = "";
        confirmReveal = "";
    }

}
