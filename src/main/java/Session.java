import java.util.Vector;

import javax.microedition.lcdui.Image;

// What the browser window shows: the open folder, its listing, the cursor and the status line.
public final class Session {
    public int fileSystemIndex;
    public Object[] currentFolder;
    public Vector listing = new Vector();
    public int cursor;
    public int top;
    public boolean locked;
    public String status;
    public Image statusIcon;

    public void showStatus(String text, String detail, Image icon) {
        status = detail != null ? Util.concat(text, detail) : text;
        statusIcon = icon;
        Browser.instance.repaintNow();
    }

    // Lists the open folder again; a cursor below 0 keeps the cursor, top is the first row shown.
    public void refresh(int cursor, int top) {
        String path = BookmarkStore.getFolderPath(currentFolder);
        Vector entries = Util.bookmarkStore.entries;
        listing = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            if (path.equals(((Object[]) entries.elementAt(i))[9])) {
                listing.addElement(entries.elementAt(i));
            }
        }
        if (cursor >= 0) {
            this.cursor = cursor;
        }
        this.cursor = Math.max(0, Math.min(this.cursor, listing.size() - 1));
        this.top = top;
        Browser.instance.repaintNow();
    }
}
