/*
 * A single shared instance keeps one int in the first record of the "SNAPRMS" record store, plus
 * up to four avatar sprites for drawing. loadValue and saveValue each open the store, work on that
 * record and close it again. When the store cannot be opened, or a save fails, the value is kept
 * only in fallbackValue. setAvatar fills a slot from an image resource, and drawAvatar paints it
 * with the Graphics passed to setGraphics, which must have been supplied first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class SaveStore {
    private static SaveStore instance;
    private String storeName;
    private RecordStore store;
    /**
     * -1 means no fallback has been kept, so a failed save of -1 later loads as 0.
     */
    public int fallbackValue;
    private Graphics graphics;
    /**
     * Four slots, indexed 0 to 3; each sprite is cut into 49 by 49 frames.
     */
    private Sprite[] avatars;
    
    private SaveStore() {
        this.storeName = "SNAPRMS";
        this.fallbackValue = -1;
        this.avatars = new Sprite[4];
    }
    
    public static final SaveStore getInstance() {
        if (SaveStore.instance == null) {
            SaveStore.instance = new SaveStore();
        }
        return SaveStore.instance;
    }
    
    public final boolean openStore() {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public final int loadValue() {
        if (this.openStore()) {
            try {
                // An empty store loads as 0; a read error is swallowed and also yields 0, through
                // the return after this block.
                if (this.store.getNumRecords() == 0) {
                    return 0;
                }
                final byte[] record = this.store.getRecord(1);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                final int value = dataInputStream.readInt();
                dataInputStream.close();
                return value;
            }
            catch (Exception ex) {}
            finally {
                // Each call opens the store, so each closes it again.
                try {
                    this.store.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
        else {
            // The fallback is only consulted when the store will not open; an open store with an
            // unreadable record still gives 0.
            if (this.fallbackValue != -1) {
                return this.fallbackValue;
            }
            return 0;
        }
        return 0;
    }
    
    public final void saveValue(final int value) {
        if (this.openStore()) {
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(value);
                dataOutputStream.close();
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                // Record 1 is overwritten when any record exists; otherwise a first record is
                // added.
                if (this.store.getNumRecords() > 0) {
                    this.store.setRecord(1, byteArray, 0, byteArray.length);
                }
                else {
                    this.store.addRecord(byteArray, 0, byteArray.length);
                }
            }
            catch (Exception ex) {
                this.fallbackValue = value;
            }
            finally {
                // Each call opens the store, so each closes it again.
                try {
                    this.store.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
        else {
            this.fallbackValue = value;
        }
    }
    
    public final void setGraphics(final Graphics graphics) {
        // A null argument is ignored, so the previous context stays in use.
        if (graphics != null) {
            this.graphics = graphics;
        }
    }
    
    /**
     * Type 1 loads the image for avatarId, or 0.png when it is -1, and type 0 loads the bot image.
     * Any other type loads nothing, so the slot keeps its earlier sprite, which then gets the
     * frame, or the call returns false if the slot is empty.
     */
    public final boolean setAvatar(final int slot, final int frame, final int type, final int avatarId) throws Exception {
        // debugStatus records how far the call got, so after a failure the last value set shows
        // where it stopped.
        MainCanvas.debugStatus = "am.add one";
        if (slot < 0 || slot >= 4) {
            MainCanvas.debugStatus = "am.add two";
            throw new Exception();
        }
        if (frame > 3 || frame < 0) {
            MainCanvas.debugStatus = "am.add three";
            throw new Exception();
        }
        MainCanvas.debugStatus = "am.add four";
        switch (type) {
            case 1: {
                if (avatarId == -1) {
                    MainCanvas.debugStatus = "am.add five";
                    this.avatars[slot] = new Sprite(Image.createImage("/res/avatars/0.png"), 49, 49);
                }
                else {
                    MainCanvas.debugStatus = "am.add six";
                    this.avatars[slot] = new Sprite(Image.createImage("/res/avatars/" + avatarId + ".png"), 49, 49);
                }
                MainCanvas.debugStatus = "am.add seven";
                break;
            }
            case 0: {
                this.avatars[slot] = new Sprite(Image.createImage("/res/avatars/bot.png"), 49, 49);
                break;
            }
        }
        MainCanvas.debugStatus = "am.add eight";
        if (this.avatars[slot] != null) {
            MainCanvas.debugStatus = "am.add nine";
            this.avatars[slot].setFrame(frame);
            return true;
        }
        MainCanvas.debugStatus = "am.add ten";
        return false;
    }
    
    /**
     * Needs a loaded slot and the Graphics from setGraphics; an empty or out-of-range slot throws.
     */
    public final void drawAvatar(final int slot, final int x, final int y) throws Exception {
        if (slot < 0 || slot >= 4 || this.avatars[slot] == null) {
            throw new Exception();
        }
        this.avatars[slot].setPosition(x, y);
        this.avatars[slot].paint(this.graphics);
    }
    
    public final void setAvatarFrame(final int slot, final int frame) throws Exception {
        if (slot < 0 || slot >= 4 || this.avatars[slot] == null) {
            throw new Exception();
        }
        if (frame > 3 || frame < 0) {
            throw new Exception();
        }
        this.avatars[slot].setFrame(frame);
    }
    
    public final void clearAvatar(final int slot) {
        // slot must be 0 to 3; outside that range the array access throws
        // ArrayIndexOutOfBoundsException.
        this.avatars[slot] = null;
    }
}
