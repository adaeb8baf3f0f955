/*
 * Keeps a queue of pending pop-up dialogs, shows one at a time, and maps the two softkeys to
 * actions by dialog type. showPrompt picks softkey labels for a type and enqueueDialog stores the
 * entry. Each paint() call dequeues the next entry only when the message panel is hidden and no
 * text entry is active. handleKey either feeds the ChatInput text-entry mode (state 1 or 2) or
 * runs the action for the current dialog. Almost every action ends in clearCurrent(), which hides
 * the panel so that the next paint can take the next entry. messenger and mainScreen are public
 * fields that callers assign, and the Send action and the dialog actions call them.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Queue-based dialog manager. paint() pulls the next dialog from the queue and
 * draws the softkey bar; handleKey() acts on the softkeys.
 */
public final class DialogManager {

    // state: 0=idle, 1=compose mode, 2=reply mode
    private int state;
    /**
     * Recipient used when Send is pressed in reply mode (state 2). It is set by startMessage() or by
     * accepting a type-0 dialog.
     */
    private String pendingAddress;

    private Object[] current;     // [type, text, extra, leftText, rightText]
    private SyncQueue queue;
    private BitmapFont font;

    public MessengerClient messenger;
    public MainCanvas mainScreen;

    /**
     * Key codes come from ScreenConfig when the class is initialised; handleKey compares incoming
     * codes with these values.
     */
    public static final int SOFTKEY_LEFT = ScreenConfig.leftSoftKey;
    public static final int SOFTKEY_RIGHT = ScreenConfig.rightSoftKey;

    private static DialogManager instance;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static final DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    private DialogManager() {
        MessagePanel.getInstance();
        font = new BitmapFont(2, 200, 200, 200);
        queue = new SyncQueue();
    }

    public final void showMessage(int msgType, String message) {
        showPrompt(msgType, message, null);
    }

    /**
     * Types without a case (for example 19) keep empty labels on both softkeys.
     */
    public final void showPrompt(int msgType, String message, Object extra) {
        String right = "";
        String left = "";

        // pre-processing: drop queued dialogs that the new one replaces
        if (msgType == 16 || msgType == 17) {
            // A new type 16 or 17 drops every queued or showing 17, and a new 21 drops earlier
            // 21s, so no more than one of each waits.
            removeByType(17);
        }
        if (msgType == 21) {
            removeByType(21);
        }

        switch (msgType) {
            case 0:
            case 7:
                left = JellyMIDlet.getString("softkey.reply");
                right = JellyMIDlet.getString("softkey.close");
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 21:
                left = JellyMIDlet.getString("softkey.ok");
                break;
            case 5:
            case 6:
            case 20:
                right = JellyMIDlet.getString("softkey.decline");
                left = JellyMIDlet.getString("softkey.accept");
                break;
            case 8:
            case 9:
            case 11:
                left = JellyMIDlet.getString("softkey.ok");
                right = JellyMIDlet.getString("softkey.cancel");
                break;
            default:
                break;
        }

        enqueueDialog(msgType, message, extra, left, right);
    }

    public final void enqueueDialog(int msgType, String message, Object extra, String left, String right) {
        // Type 8 (leave confirmation) is not queued at all while confirmLeave is off.
        if (msgType == 8 && !PauseMenu.getInstance().confirmLeave) {
            return;
        }

        Object[] dialog = new Object[5];
        dialog[0] = new Integer(msgType);
        dialog[1] = message;
        dialog[2] = extra;
        dialog[3] = left;
        dialog[4] = right;
        queue.enqueue(dialog);
    }

    /**
     * Hiding the panel is what lets paint() dequeue the next entry, so a new dialog will not
     * appear unless this runs.
     */
    public final void clearCurrent() {
        current = null;
        MessagePanel msgPanel = MessagePanel.getInstance();
        msgPanel.hide();
    }

    /**
     * Removes incoming challenge dialogs (types 5 and 20). It runs after one challenge has been
     * accepted, so stale ones do not follow.
     */
    public final void clearTransient() {
        removeByType(5);
        removeByType(20);
    }

    public final void removeByType(int msgType) {
        // Rebuilds the queue without the matching entries and keeps the order of the rest.
        SyncQueue newQueue = new SyncQueue();

        synchronized (queue) {
            // Counts down, as every pass dequeues one entry and so shrinks queue.size().
            for (int i = queue.size(); i > 0; i--) {
                Object[] dialog = (Object[]) queue.dequeue();
                int type = ((Integer) dialog[0]).intValue();
                if (type != msgType) {
                    newQueue.enqueue(dialog);
                }
            }
            queue = newQueue;
        }

        // The showing dialog is not in the queue, so it is checked separately.
        if (current != null && ((Integer) current[0]).intValue() == msgType) {
            clearCurrent();
        }
    }

    /**
     * Text-entry mode takes priority, so no dialog reacts to keys while the ChatInput panel is in
     * use.
     */
    public final void handleKey(int keyCode) {
        ChatInput panel = ChatInput.getInstance();

        // compose/reply mode
        if (state == 1 || state == 2) {
            if (keyCode == SOFTKEY_LEFT) {
                // Send on blank text does nothing and leaves the panel open, which matches paint()
                // hiding the Send label in that case.
                if (panel.getText().trim().length() < 1) {
                    return;
                }
                if (panel.getText() != null && panel.getText().trim().length() > 0) {
                    if (state == 1) {
                        // Compose mode (state 1) sends with no recipient, and reply mode (state 2)
                        // sends to pendingAddress.
                        messenger.sendRaw(panel.getText());
                    } else {
                        messenger.sendRawTo(panel.getText(), pendingAddress);
                    }
                }
                panel.reset();
                state = 0;
                clearCurrent();
                return;
            }
            if (keyCode == SOFTKEY_RIGHT) {
                panel.reset();
                state = 0;
                clearCurrent();
                return;
            }
            // Any other key is typed into the input panel.
            panel.keyPressed(keyCode);
            return;
        }

        // dialog mode
        if (current != null) {
            // Auto-unboxing of the type stored at index 0.
            switch ((Integer) current[0]) {
                case 0:
                    if (keyCode == SOFTKEY_LEFT) {
                        panel.setPanelWidth(ScreenConfig.getWidth(), ScreenConfig.getHeight());
                        panel.setClosedY(ScreenConfig.getHeight() - 16);
                        panel.open();
                        // For type 0 the extra field holds the sender, which becomes the reply
                        // recipient.
                        pendingAddress = (String) current[2];
                        state = 2;
                        clearCurrent();
                    } else if (keyCode == SOFTKEY_RIGHT) {
                        clearCurrent();
                    }
                    return;

                case 1:
                case 2:
                case 3:
                case 4:
                    if (keyCode == SOFTKEY_LEFT) {
                        clearCurrent();
                    }
                    return;

                case 5: {
                    // Extra is "from$handle"; for example, "a1$b2" gives from "a1" for accepting
                    // and handle "b2" for declining. A missing '$' makes substring throw.
                    String data = (String) current[2];
                    String from = data.substring(0, data.indexOf("$"));
                    String handle = data.substring(data.indexOf("$") + 1);
                    if (keyCode == SOFTKEY_LEFT) {
                        messenger.acceptChallenge(from);
                        mainScreen.showScreen(2065);
                        mainScreen.challengePending = false;
                        clearTransient();
                        clearCurrent();
                    } else if (keyCode == SOFTKEY_RIGHT) {
                        messenger.denyChallenge(handle);
                        clearCurrent();
                    }
                    return;
                }

                case 6:
                    if (keyCode == SOFTKEY_LEFT) {
                        // Type 6 offers a contact: Accept adds it, and Decline removes it both
                        // from the local list and through the messenger.
                        messenger.addContact((String) current[2]);
                        clearCurrent();
                    } else if (keyCode == SOFTKEY_RIGHT) {
                        System.out.println("********************************");
                        System.out.println("********************************");
                        System.out.println("********************************");
                        System.out.println("removing [" + (String) current[2] + "]");
                        String removeHandle = (String) current[2];
                        System.out.println("buddyname.indexof=" + removeHandle.indexOf('@'));
                        if (removeHandle.indexOf('@') != -1) {
                            // The local list is matched by the part before '@' (for example,
                            // "abc@def" gives "abc"), while removeContact still gets the full
                            // string.
                            removeHandle = removeHandle.substring(0, removeHandle.indexOf('@'));
                        }
                        System.out.println("removing [" + (String) current[2] + "]");
                        if (mainScreen.removeBuddyByName(removeHandle)) {
                            mainScreen.showScreen(15);
                        }
                        messenger.removeContact((String) current[2]);
                        clearCurrent();
                    }
                    return;

                case 7:
                    if (keyCode == SOFTKEY_LEFT) {
                        panel.setPanelWidth(ScreenConfig.getWidth(), ScreenConfig.getHeight());
                        panel.setClosedY(ScreenConfig.getHeight() - 16);
                        panel.open();
                        // Opens compose mode with no recipient; pendingAddress is left as it was
                        // and is not used in state 1.
                        state = 1;
                        clearCurrent();
                    } else if (keyCode == SOFTKEY_RIGHT) {
                        clearCurrent();
                    }
                    return;

                case 8:
                    if (keyCode == SOFTKEY_LEFT) {
                        // Drops queued 16 and 17 notices before leaving the game, so they do not
                        // show after the leave.
                        removeByType(16);
                        removeByType(17);
                        mainScreen.session.leaveGame();
                        clearCurrent();
                    } else if (keyCode == SOFTKEY_RIGHT) {
                        clearCurrent();
                    }
                    return;

                case 9:
                    if (keyCode == SOFTKEY_LEFT) {
                        mainScreen.session.confirmQuestion();
                        clearCurrent();
                    } else if (keyCode == SOFTKEY_RIGHT) {
                        clearCurrent();
                    }
                    return;

                case 10:
                    if (keyCode == SOFTKEY_LEFT) {
                        mainScreen.showScreen(3);
                        clearCurrent();
                    }
                    return;

                case 11:
                    if (keyCode == SOFTKEY_LEFT) {
                        String handle = (String) current[2];
                        mainScreen.removeBuddyByName(handle);
                        mainScreen.showScreen(15);
                        clearCurrent();
                    } else if (keyCode == SOFTKEY_RIGHT) {
                        clearCurrent();
                    }
                    return;

                case 12:
                    if (keyCode == SOFTKEY_LEFT) {
                        mainScreen.showScreen(15);
                        clearCurrent();
                    }
                    return;

                case 13:
                    if (keyCode == SOFTKEY_LEFT) {
                        mainScreen.showScreen(15);
                        clearCurrent();
                    }
                    return;

                case 14:
                    if (keyCode == SOFTKEY_LEFT) {
                        mainScreen.showScreen(3);
                        clearCurrent();
                    }
                    return;

                case 15:
                    if (keyCode == SOFTKEY_LEFT) {
                        // Empties the queue before returning to the main menu, so nothing queued
                        // shows up there.
                        queue.clear();
                        clearCurrent();
                        mainScreen.returnToMainMenu();
                        mainScreen.session.close();
                    }
                    return;

                case 16:
                    if (keyCode == SOFTKEY_LEFT) {
                        clearCurrent();
                    }
                    return;

                case 17:
                case 18:
                case 21:
                    if (keyCode == SOFTKEY_LEFT) {
                        clearCurrent();
                    }
                    return;

                case 19:
                    // Any key dismisses type 19, which also has no softkey labels.
                    clearCurrent();
                    return;

                case 20: {
                    // Extra is "handle$x$N$h1$h2...$" with a single-digit N. For "A$x$2$B$C$":
                    // handle is "A", handles starts as "2$B$C$", count is 2, and the loop yields B
                    // and C. Each listed handle must end with '$'.
                    String data = (String) current[2];
                    String handle = data.substring(0, data.indexOf("$"));
                    data.substring(data.indexOf("$") + 1);
                    String rest = data.substring(data.indexOf("$") + 1);
                    String handles = rest.substring(rest.indexOf("$") + 1);
                    int count = handles.charAt(0) - '0';
                    String[] allHandles = new String[count];
                    for (int i = 0; i < count; i++) {
                        handles = handles.substring(handles.indexOf("$") + 1);
                        allHandles[i] = handles.substring(0, handles.indexOf("$"));
                    }
                    if (keyCode == SOFTKEY_LEFT) {
                        messenger.sendChallengeN(handle, count);
                        mainScreen.showScreen(2065);
                        mainScreen.challengePending = false;
                        clearTransient();
                        clearCurrent();
                    } else if (keyCode == SOFTKEY_RIGHT) {
                        messenger.denyChallengeAll(allHandles, count);
                        clearCurrent();
                    }
                    return;
                }

                default:
                    return;
            }
        }
    }

    public final boolean hasPending() {
        // True while a dialog is showing or queued, or while text entry is active.
        if (current != null || queue.size() > 0 || state == 1 || state == 2) {
            return true;
        }
        return false;
    }

    /**
     * Enters reply mode for a given address directly, without a type-0 dialog.
     */
    public final void startMessage(String address) {
        ChatInput panel = ChatInput.getInstance();
        panel.setPanelWidth(ScreenConfig.getWidth(), ScreenConfig.getHeight());
        panel.setClosedY(ScreenConfig.getHeight() - 16);
        panel.open();
        pendingAddress = address;
        state = 2;
    }

    public final void startCompose() {
        ChatInput panel = ChatInput.getInstance();
        panel.setPanelWidth(ScreenConfig.getWidth(), ScreenConfig.getHeight());
        panel.setClosedY(ScreenConfig.getHeight() - 16);
        panel.open();
        state = 1;
    }

    public final void paint() {
        Renderer renderer = Renderer.getInstance();
        MessagePanel msgPanel = MessagePanel.getInstance();
        ChatInput panel = ChatInput.getInstance();

        String left = "";
        String right = "";

        // Because the panel stays visible until clearCurrent(), only one dialog is ever on screen,
        // and none is taken while text entry is active.
        if (!msgPanel.isVisible() && queue.size() > 0 && state == 0) {
            current = (Object[]) queue.dequeue();
            msgPanel.setText((String) current[1]);
            msgPanel.show();
        }

        // discard type-8 dialogs while leave confirmation is disabled
        if (current != null && ((Integer) current[0]).intValue() == 8
                && !PauseMenu.getInstance().confirmLeave) {
            // The next entry replaces the discarded type 8 on the panel, and nothing else is drawn
            // this frame. With none queued the panel is hidden, so the next paint can dequeue again.
            if (queue.size() > 0) {
                current = (Object[]) queue.dequeue();
                msgPanel.setText((String) current[1]);
            } else {
                clearCurrent();
            }
            return;
        }

        // Panel animation and chat input are drawn before the softkey bar, so the bar stays on
        // top.
        if (msgPanel.isVisible()) {
            msgPanel.update();
        }
        if (panel.isOpen()) {
            panel.paint();
        }

        // determine softkey labels
        if (current != null && state == 0) {
            // In dialog mode the labels come from the entry, as showPrompt or the caller chose
            // them.
            right = (String) current[4];
            left = (String) current[3];
        } else if (state == 2 || state == 1) {
            // In text mode Cancel is always shown, but Send appears only once the text has a
            // non-blank character.
            right = JellyMIDlet.getString("softkey.cancel");
            if (panel.getText().trim().length() >= 1) {
                left = JellyMIDlet.getString("softkey.send");
            }
        }

        if (current != null || queue.size() > 0 || state == 2 || state == 1) {
            Graphics g = renderer.graphics;
            GraphicsState clip = renderer.getClip();
            // Clips to a 17-pixel strip at the bottom; on a 320-pixel-high screen that covers rows
            // 303 to 319, with the labels drawn at y 307.
            g.setClip(0, ScreenConfig.getHeight() - 16 - 1, ScreenConfig.getWidth(), 17);
            renderer.graphics.setColor(0, 0, 0);
            renderer.graphics.fillRect(0, ScreenConfig.getHeight() - 16 - 1, ScreenConfig.getWidth(), 17);
            renderer.setFont(font);
            // The right label is right-aligned one pixel from the edge by subtracting its measured
            // width.
            renderer.drawText(right, ScreenConfig.getWidth() - font.getStringWidth(right) - 1, ScreenConfig.getHeight() - 16 + 3);
            renderer.drawText(left, 1, ScreenConfig.getHeight() - 16 + 3);
            // Restores the clip saved before the bar, so later drawing is not limited to the
            // strip.
            renderer.setClipRect(clip);
        }
    }
}
