import java.io.IOException;

import javax.microedition.midlet.MIDlet;

// The start: reads the lists from the RMS and shows the bookmarks of the root folder.
public final class BookmarksMIDlet extends MIDlet {
    protected void startApp() {
        Util.midlet = this;
        Util.bookmarkStore = new BookmarkStore();
        Util.speedDials = Util.loadList(2);
        Util.fillSpeedDials();
        Util.searchEngines = Util.loadList(3);
        Browser.instance = new Browser();
        Dialogs.homeScreen = Browser.instance;
        Util.bookmarkStore.openFolder("/", true, 0);
        Browser.instance.showView(8200);
    }

    protected void pauseApp() {
    }

    // Keeps what changed since the last save.
    protected void destroyApp(boolean unconditional) {
        try {
            Util.saveList(Util.bookmarkStore.entries, false);
            Util.saveList(Util.speedDials, false);
            Util.saveList(Util.searchEngines, false);
        } catch (IOException e) {
            Dialogs.showError(e.getMessage());
        }
    }
}
