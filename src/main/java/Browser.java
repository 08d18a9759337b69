/*
 * Draws the open folder's listing from the Session and turns keys and commands into cursor moves,
 * selection marks and folder changes. Folder changes go through BookmarkStore.openFolder, which
 * rebuilds the Session's listing and repaints. All input is ignored while the session is locked.
 * Listing rows are drawn only in view 8200, but the path line, status line and progress box are
 * drawn in every view.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The main window: the bookmarks view of the open folder.
public final class Browser extends Canvas implements CommandListener {
    public static Browser instance;
    public Session session = new Session();
    /**
     * A non-null progressTitle makes paint draw the progress box over the listing, and
     * progressText is its optional second line.
     */
    public String progressTitle;
    public String progressText;
    private int view;
    final Command up = new Command(Util.getString(1001), Command.BACK, 1);
    final Command select = new Command(Util.getString(1002), Command.SCREEN, 2);
    final Command export = new Command(Util.getString(1003), Command.SCREEN, 3);
    final Command load = new Command(Util.getString(1004), Command.SCREEN, 4);
    final Command exit = new Command(Util.getString(1005), Command.EXIT, 5);

    public Browser() {
        addCommand(up);
        addCommand(select);
        addCommand(export);
        addCommand(load);
        addCommand(exit);
        setCommandListener(this);
    }

    public void repaintNow() {
        // serviceRepaints blocks until paint has run, so a caller on another thread sees the
        // screen updated when this returns.
        repaint();
        serviceRepaints();
    }

    public void lockInput(boolean repaint, Session session) {
        session.locked = true;
        if (repaint) repaintNow();
    }

    public void unlockInput(boolean repaint, Session session) {
        session.locked = false;
        if (repaint) repaintNow();
    }

    public void showView(int view) {
        this.view = view;
        // A cursor of -1 keeps the current cursor, while the listing is rebuilt and scrolled back
        // to its first row.
        session.refresh(-1, 0);
        Util.show(this);
    }

    protected void paint(Graphics g) {
        Session s = session;
        BookmarkStore store = Util.bookmarkStore;
        int width = getWidth();
        int height = g.getFont().getHeight();
        // One row goes to the path line and one to the status line, e.g. a 200 pixel canvas with a
        // 20 pixel font gives 8 rows.
        int rows = getHeight() / height - 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0);
        g.drawString(BookmarkStore.getFolderPath(s.currentFolder), 2, 0, Graphics.TOP | Graphics.LEFT);
        // Scrolls only as far as needed to keep the cursor shown: with 8 rows, cursor 10 and top
        // 0, top becomes max(0, 10-8+1) = 3, which puts the cursor on the last row.
        s.top = Math.max(Math.min(s.top, s.cursor), s.cursor - rows + 1);
        for (int i = s.top; view == 8200 && i < s.listing.size() && i < s.top + rows; i++) {
            Object[] entry = (Object[]) s.listing.elementAt(i);
            int y = (i - s.top + 1) * height;
            g.setColor(i == s.cursor ? 0x3060C0 : 0xFFFFFF);
            g.fillRect(0, y, width, height);
            g.setColor(i == s.cursor ? 0xFFFFFF : 0);
            // The selection holds Integer identity hash codes, and Integer compares by value, so a
            // new Integer finds the mark.
            boolean marked = store.selectionMode && store.selection.contains(new Integer(System.identityHashCode(entry)));
            g.drawString(Util.join(marked ? "* " : "", BookmarkStore.isFolder(entry) ? "+ " : "", (String) entry[1], "", ""), 2, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0);
        if (s.status != null) {
            g.drawString(s.status, 2, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (s.statusIcon != null) {
            g.drawImage(s.statusIcon, width - 2, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (progressTitle != null) {
            int y = getHeight() / 2 - height;
            g.setColor(0xFFFFE0);
            g.fillRect(4, y, width - 8, 2 * height);
            g.setColor(0);
            g.drawRect(4, y, width - 8, 2 * height);
            g.drawString(progressTitle, 8, y, Graphics.TOP | Graphics.LEFT);
            if (progressText != null) {
                // Newlines become spaces so the text stays on the box's one second row.
                g.drawString(progressText.replace('\n', ' '), 8, y + height, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Up and down move the cursor, fire marks in selection mode or opens a folder, right opens, left goes up.
    protected void keyPressed(int key) {
        Session s = session;
        if (s.locked) return;
        int action = getGameAction(key);
        s.status = null;
        if (action == UP && s.cursor > 0) {
            --s.cursor;
        } else if (action == DOWN && s.cursor < s.listing.size() - 1) {
            ++s.cursor;
        } else if (action == LEFT) {
            commandAction(up, this);
        } else if ((action == FIRE || action == RIGHT) && s.cursor < s.listing.size()) {
            Object[] entry = (Object[]) s.listing.elementAt(s.cursor);
            BookmarkStore store = Util.bookmarkStore;
            Integer id = new Integer(System.identityHashCode(entry));
            // In selection mode FIRE toggles the mark while RIGHT still opens a folder.
            // removeElement returns false when the id was not marked, and the id is then added.
            if (store.selectionMode && action == FIRE) {
                if (!store.selection.removeElement(id)) store.selection.addElement(id);
            } else if (BookmarkStore.isFolder(entry)) {
                // The selection is not cleared, so marks made in several folders add up to one
                // selection.
                store.openFolder(BookmarkStore.getFolderPath(entry), false, 0);
            }
        }
        repaint();
    }

    public void commandAction(Command command, Displayable displayable) {
        Session s = session;
        if (s.locked) return;
        if (command == up && s.currentFolder != null) {
            // Field 9 of the open folder's entry is the path it sits in, i.e. its parent. At the
            // root currentFolder is null, so up does nothing.
            Util.bookmarkStore.openFolder((String) s.currentFolder[9], false, 0);
        } else if (command == select) {
            Util.bookmarkStore.selectionMode = !Util.bookmarkStore.selectionMode;
            repaint();
        } else if (command == export || command == load) {
            Util.show(new FileDialog(command == export));
        } else if (command == exit) {
            // destroyApp saves the lists before the MIDlet tells the platform it has ended.
            Util.midlet.destroyApp(true);
            Util.midlet.notifyDestroyed();
        }
    }
}
